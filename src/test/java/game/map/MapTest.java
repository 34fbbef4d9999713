/*
 * Checks the map package against hand-built data: a class-level setup serializes a resource bundle
 * and two maps into files beside the compiled test classes, the tests load them through
 * ResourceSet, Actor and MapView, and teardown unloads MapView before deleting the files. MapView
 * is static, so a map loaded by one test stays loaded for the next; drawFills unloads first so
 * each render starts from its own map. The fill test installs a proxy Device so MicroEmulator
 * images can be created without starting the emulator.
 */
package game.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

import app.resources.GameUtil;

/**
 * Writes a tiny bundle (/res/maptest.bin) and maps (/res/ks/map_90.bin, map_91.bin with style 91)
 * onto the test class path and removes them afterwards, so the game's own data is neither needed
 * nor shadowed.
 */
public class MapTest {

    /**
     * The directory that holds the compiled test classes, taken from MapTest's code source; files
     * written under it load as class-path resources.
     */
    private static File root;
    /**
     * writeData addresses these entries by index, FILES[0] to FILES[5], and removeData deletes
     * each of them, so the order must match the writes.
     */
    private static final String[] FILES = {"res/maptest.bin", "res/ks/map_90.bin", "res/ks/mapImgsDic.bin", "res/ks/mapStyle_90.bin",
            "res/ks/map_91.bin", "res/ks/mapStyle_91.bin"};

    @BeforeClass
    public static void writeData() throws Exception {
        // Converting the code-source URI to a File assumes the test classes sit in a directory,
        // not in a jar.
        root = new File(MapTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeUTF("a.png");
        out.writeShort(2);                  // animation 0: one action of two frames; 1: no actions
        out.writeByte(1);
        out.writeByte(2);
        out.writeByte(2);                   // frame 0 lasts 2 ticks, one part 4x6 at (-2, -6)
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(0); out.writeShort(0); out.writeShort(4); out.writeShort(6);
        // With the 4 x 6 part at offset (-2, -6), the sprite bounds come out as left -2, top -6,
        // right -2 + 4 = 2 and bottom -6 + 6 = 0, the values bundleLoadsAnimationAndText asserts.
        out.writeShort(-2); out.writeShort(-6);
        out.writeByte(0);
        out.writeByte(1);                   // frame 1 lasts 1 tick, no parts
        out.writeByte(0);
        out.writeByte(0);
        // The object table holds a single entry, so object ids 1 and 5 lie past its end and -1
        // before its start.
        out.writeShort(1);                  // object 0 shows animation 0
        out.writeShort(0);
        // A text table of two strings, so getText(1, false) yields "one".
        out.writeShort(2);
        out.writeUTF("zero");
        out.writeUTF("one");
        write(FILES[0], bytes.toByteArray());
        // 3 columns x 2 rows of 16 px, base layer only, column-major: (1,0) = 5, (1,1) = 9
        write(FILES[1], new byte[]{0, 0, 0, 0, 0, 90, 0, 16, 0, 16, 0, 3, 0, 2, 1, 1, 0, 5, 9, 1, 1, 0, 0});
        write(FILES[2], new byte[]{0, 0});
        write(FILES[3], new byte[]{0, 0, 0, 0});
        // 2 x 1 tiles of 16 px in style 91: overlay (0,0) = entry 1, top layer (1,0) = entry 2
        write(FILES[4], new byte[]{0, 0, 0, 0, 0, 91, 0, 16, 0, 16, 0, 2, 0, 1, 6, 1, 0, 0, 2, 0, 0});
        bytes.reset();
        out.writeShort(2);                  // fills of 8 x 16 px, 0x128000 and 0x349000: low halves past 0x7FFF
        // The test expects 0xFF128000, so the reader must join 0x12 and 0x8000 without
        // sign-extending the low half, which reads back as a negative short.
        out.writeShort(-1); out.writeShort(0x12); out.writeShort(0x8000); out.writeShort(8); out.writeShort(16);
        out.writeByte(0);
        out.writeShort(-1); out.writeShort(0x34); out.writeShort(0x9000); out.writeShort(8); out.writeShort(16);
        out.writeByte(0);
        out.writeShort(0);
        write(FILES[5], bytes.toByteArray());
    }

    /**
     * Creates any missing parent directories and replaces an existing file of the same name.
     */
    private static void write(String name, byte[] data) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    @AfterClass
    public static void removeData() {
        // Unloads the map first so MapView no longer holds data from the files about to be
        // deleted.
        MapView.unload();
        for (int i = 0; i < FILES.length; i++) {
            new File(root, FILES[i]).delete();
        }
    }

    @Test
    public void spritePlaysActionOnceUntilFinishedAndDone() {
        // The three calls step the sprite from playing to finished, in mode 1, and then to done;
        // the asserts fix that order.
        Actor sprite = new Actor(new ResourceSet("maptest.bin", false), (short) 0);
        sprite.setPlaying(false);
        assertFalse(sprite.isFinished());
        sprite.setPlaying(false);
        assertEquals(1, sprite.mode);
        assertTrue(sprite.isFinished());
        assertFalse(sprite.isDone());
        sprite.setPlaying(false);
        assertTrue(sprite.isDone());
        assertEquals(1, sprite.mode);
    }

    @Test
    public void bundleLoadsAnimationAndText() {
        ResourceSet set = new ResourceSet("maptest.bin", false);
        assertEquals("imgs_maptest/", set.mapBundle.getDirPath());
        assertEquals("one", set.textTable.getText(1, false));
        Actor sprite = new Actor(set, 0);
        assertEquals(0, sprite.getId());
        assertEquals(1, sprite.getCount());
        assertEquals(-2, sprite.boundLeft);
        assertEquals(-6, sprite.boundTop);
        assertEquals(2, sprite.boundRight);
        assertEquals(0, sprite.boundBottom);
    }

    @Test
    public void unknownIdsGiveEmptySprites() {
        ResourceSet set = new ResourceSet("maptest.bin", false);
        Actor[] sprites = {new Actor(set, (short) -1), new Actor(set, (short) 1), new Actor(set, 5)};
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].setPlaying(false);
            assertEquals(0, sprites[i].getCount());
            assertTrue(sprites[i].isFinished());
            assertTrue(sprites[i].isDone());
        }
    }

    @Test
    public void mapAnswersTerrain() {
        MapView.loadMap(90, new Vector(), new Vector(), new Vector(), null);
        // Coordinates are in 1/256 pixel: (20, 4) px is column 1, row 0, giving 5; (31, 31) is
        // column 1, row 1, giving 9; x = 47 is still in column 2, while x = 48 lies past the three
        // columns and gives -1.
        assertEquals(5, MapView.getTerrain(20 << 8, 4 << 8));
        assertEquals(9, MapView.getTerrain(31 << 8, 31 << 8));
        assertEquals(1, MapView.getTerrain(47 << 8, 0));
        assertEquals(-1, MapView.getTerrain(48 << 8, 0));
    }

    /**
     * The colours MapView draws on a white 32 x 16 screen at the two fills and at the right half of
     * tile (0,0), which no fill covers.
     */
    private static int[] drawFills(int mode) {
        MapView.unload();
        MapView.setRenderMode(mode);
        MapView.loadMap(91, new Vector(), new Vector(), new Vector(), null);
        // Map 91 is 2 x 1 tiles of 16 px, 32 x 16 in all, so centring on (16, 8) lines the map up
        // exactly with the 32 x 16 screen.
        MapView.centerOn(16, 8);
        MapView.refresh();
        Image screen = Image.createImage(32, 16);
        MapView.drawMap(screen.getGraphics(), new Vector(), new Vector(), new Vector(), null);
        int[] rgb = new int[3];
        // The samples hit x = 4 in the first 8 px fill at tile (0,0), x = 20 in the second fill at
        // tile (1,0), and x = 12, the uncovered right half of tile (0,0).
        screen.getRGB(rgb, 0, 1, 4, 8, 1, 1);
        screen.getRGB(rgb, 1, 1, 20, 8, 1, 1);
        screen.getRGB(rgb, 2, 1, 12, 8, 1, 1);
        return rgb;
    }

    /** In MicroEmulator's J2SE images, without starting the emulator. */
    @Test
    public void fillTilesKeepTheirColourInTheBufferedAndTheDirectMode() {
        // A white background colour on the display gives fresh images white pixels, which direct
        // mode leaves showing where nothing is drawn.
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setBackgroundColor(new Color(0xFFFFFF));
        display.setForegroundColor(new Color(0));
        final J2SEFontManager fonts = new J2SEFontManager();
        // The proxy answers only getDeviceDisplay and getFontManager; any other Device method
        // returns null.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                return m.getName().equals("getDeviceDisplay") ? display : m.getName().equals("getFontManager") ? fonts : null;
            }
        }));
        // Set to the same 32 x 16 size as the image drawFills renders into.
        GameUtil.width = 32;
        GameUtil.height = 16;
        int[] buffered = drawFills(2);
        assertEquals(0xFF128000, buffered[0]);
        assertEquals(0xFF349000, buffered[1]);
        assertEquals("the buffer is cleared to the map's fill colour", 0xFF000000, buffered[2]);
        int[] direct = drawFills(0);
        assertEquals(0xFF128000, direct[0]);
        assertEquals(0xFF349000, direct[1]);
        assertEquals("direct mode draws the layers alone", 0xFFFFFFFF, direct[2]);
    }
}

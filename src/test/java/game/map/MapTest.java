package game.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writes a tiny bundle (/res/maptest.bin) and map (/res/ks/map_90.bin) onto the test class path
 * and removes them afterwards, so the game's own data is neither needed nor shadowed.
 */
public class MapTest {

    private static File root;
    private static final String[] FILES = {"res/maptest.bin", "res/ks/map_90.bin", "res/ks/mapImgsDic.bin", "res/ks/mapStyle_90.bin"};

    @BeforeClass
    public static void writeData() throws Exception {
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
        out.writeShort(-2); out.writeShort(-6);
        out.writeByte(0);
        out.writeByte(1);                   // frame 1 lasts 1 tick, no parts
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(1);                  // object 0 shows animation 0
        out.writeShort(0);
        out.writeShort(2);
        out.writeUTF("zero");
        out.writeUTF("one");
        write(FILES[0], bytes.toByteArray());
        // 3 columns x 2 rows of 16 px, base layer only, column-major: (1,0) = 5, (1,1) = 9
        write(FILES[1], new byte[]{0, 0, 0, 0, 0, 90, 0, 16, 0, 16, 0, 3, 0, 2, 1, 1, 0, 5, 9, 1, 1, 0, 0});
        write(FILES[2], new byte[]{0, 0});
        write(FILES[3], new byte[]{0, 0, 0, 0});
    }

    private static void write(String name, byte[] data) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    @AfterClass
    public static void removeData() {
        MapView.unload();
        for (int i = 0; i < FILES.length; i++) {
            new File(root, FILES[i]).delete();
        }
    }

    @Test
    public void spritePlaysActionOnceUntilFinishedAndDone() {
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
        assertEquals(5, MapView.getTerrain(20 << 8, 4 << 8));
        assertEquals(9, MapView.getTerrain(31 << 8, 31 << 8));
        assertEquals(1, MapView.getTerrain(47 << 8, 0));
        assertEquals(-1, MapView.getTerrain(48 << 8, 0));
    }
}

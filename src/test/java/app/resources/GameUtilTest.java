/*
 * Exercises GameUtil's key mapping, its pixel-width text wrapping with the emulator's font, and a
 * save built with its write overloads, stored in the record store and read back with matching read
 * calls. Proxies for MicroEmulator's device and emulator are installed once before any test runs.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.util.MemoryRecordStoreManager;

public class GameUtilTest {

    /** MicroEmulator's font metrics and an in-memory record store, without starting the emulator. */
    @BeforeClass
    public static void setUpEmulator() {
        // The proxy answers only getFontManager; any other Device call returns null, and a call
        // with a primitive return type would throw NullPointerException when that null is unboxed.
        DeviceFactory.setDevice((Device) answering(Device.class, "getFontManager", new J2SEFontManager()));
        MIDletBridge.setMicroEmulator((MicroEmulator) answering(MicroEmulator.class, "getRecordStoreManager", new MemoryRecordStoreManager()));
    }

    /**
     * Matches calls by name alone, so every overload of the named method returns result;
     * Proxy.newProxyInstance rejects a type that is not an interface.
     */
    private static Object answering(Class type, final String method, final Object result) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                return m.getName().equals(method) ? result : null;
            }
        });
    }

    @Test
    public void keysMapToTheCodesTheHandlersRead() throws Exception {
        // The raw codes GameCanvas assigns.
        for (int d = 0; d <= 9; d++) {
            // Sets the public static fields key0 to key9 by reflection to the character codes '0'
            // to '9', e.g. key6 becomes 54.
            GameUtil.class.getField("key" + d).setInt(null, '0' + d);
        }
        GameUtil.keyUp = -1;
        GameUtil.keyDown = -2;
        GameUtil.keyLeft = -3;
        GameUtil.keyRight = -4;
        GameUtil.keyFire = -5;
        GameUtil.keySoftLeft = -6;
        GameUtil.keySoftRight = -7;
        int[] raw = {-1, -4, -2, -3, -5, -6, -7, '2', '6', '8', '4', '5', '0', 'a'};
        // Directions, fire and the soft keys map to 0 to 6, a digit d maps to 10 plus d (so '6'
        // gives 16), and an unassigned code such as 'a' gives -1.
        int[] codes = {0, 1, 2, 3, 4, 5, 6, 12, 16, 18, 14, 15, 10, -1};
        for (int i = 0; i < raw.length; i++) {
            assertEquals("raw " + raw[i], codes[i], GameUtil.mapKey(raw[i]));
        }
    }

    @Test
    public void longChineseLineBreaksBetweenCharactersAndAtTheSeparator() {
        String line = "穿过在路上的星星也能获得能量，去获得星星把能量槽充满吧。启动星能加速器的时候能量会不断的消耗。";
        // The '|' separator forces a break before the final character, and no line may pass 100
        // pixels.
        String[] lines = GameUtil.wrapText(line + "|吧", '|', 100);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length - 1; i++) {
            assertTrue(GameUtil.font.stringWidth(lines[i]) <= 100);
            joined.append(lines[i]);
            if (joined.length() < line.length()) {
                // The line is full: one more character would not fit.
                assertTrue(GameUtil.font.stringWidth(lines[i] + line.charAt(joined.length())) > 100);
            }
        }
        assertTrue(lines.length > 3);
        // Joining the lines gives back the text exactly, with nothing dropped or added at a break.
        assertEquals(line, joined.toString());
        assertEquals("吧", lines[lines.length - 1]);
        assertEquals(0, GameUtil.wrapText("", '|', 100).length);
    }

    @Test
    public void saveSurvivesTheRecordStoreRoundTrip() throws Exception {
        // The in-memory store starts empty, so this name reads as absent until it is first saved.
        assertNull(GameUtil.loadRecord("sheep"));
        int[][][] cups = {{{1, 2}, {3}}, {}};
        short[][] levels = {{5, -6}, {}};
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // The reads below follow the same order and types, since the bytes come back in sequence
        // from one stream.
        GameUtil.write(true, out);
        GameUtil.write(cups, out);
        GameUtil.write((short) 7, out);
        GameUtil.write(levels, out);
        GameUtil.write(300, out);
        GameUtil.saveRecord("sheep", new byte[]{0});
        // A second save replaces the first.
        GameUtil.saveRecord("sheep", buffer.toByteArray());

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameUtil.loadRecord("sheep")));
        assertTrue(GameUtil.readBoolean(in));
        assertTrue(Arrays.deepEquals(cups, GameUtil.read(new int[0][][], in)));
        assertEquals(7, GameUtil.readShort(in));
        assertTrue(Arrays.deepEquals(levels, GameUtil.read(new short[0][], in)));
        assertEquals(300, GameUtil.readInt(in));
        // End of stream here shows the reads consumed exactly the bytes the writes produced.
        assertEquals(-1, in.read());
    }
}

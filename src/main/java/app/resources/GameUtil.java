package app.resources;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 通用工具：屏幕与按键、随机数、文字与图像绘制、资源读取和存档。
 */
public final class GameUtil {

    /** Screen size the layouts use; GameCanvas sets it and initDisplay caps it to clipWidth × clipHeight. */
    public static int width;
    public static int height;
    /** Design size 240 × 320, capped to the real screen by GameCanvas. */
    public static int clipWidth = 240;
    public static int clipHeight = 320;
    /** {x, y, w, h} of the design area. */
    public static short[] clipRect;
    /** The application is in the background (between hideNotify and showNotify). */
    public static boolean paused;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight;

    /** Raw device key codes, set by GameCanvas; mapKey turns them into the game's codes. */
    public static int key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, keyStar, keyPound;
    public static int keyUp, keyDown, keyLeft, keyRight, keyFire, keySoftLeft, keySoftRight;

    private static MIDlet midlet;
    private static Random rand = new Random();

    private GameUtil() {
    }

    public static void initDisplay(MIDlet m, Canvas c, int w, int h) {
        midlet = m;
        width = w;
        height = h;
        fontHeight = font.getHeight();
    }

    /**
     * Game codes: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 left soft key, 6 right soft key, 10 + d
     * for digit d, 20 star, 21 pound, -1 any other key.
     */
    public static int mapKey(int raw) {
        if (raw == keyUp) {
            return 0;
        } else if (raw == keyRight) {
            return 1;
        } else if (raw == keyDown) {
            return 2;
        } else if (raw == keyLeft) {
            return 3;
        } else if (raw == keyFire) {
            return 4;
        } else if (raw == keySoftLeft) {
            return 5;
        } else if (raw == keySoftRight) {
            return 6;
        }
        int[] digits = {key0, key1, key2, key3, key4, key5, key6, key7, key8, key9};
        for (int d = 0; d < digits.length; d++) {
            if (raw == digits[d]) {
                return 10 + d;
            }
        }
        if (raw == keyStar) {
            return 20;
        } else if (raw == keyPound) {
            return 21;
        }
        return -1;
    }

    public static void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    /** 0 to n - 1. */
    public static int random(int n) {
        return (rand.nextInt() >>> 1) % n;
    }

    /** lo to hi - 1. */
    public static int randomInt(int lo, int hi) {
        return lo + random(hi - lo);
    }

    /** count different values from lo to hi inclusive, in random order. */
    public static byte[] randomOrder(byte lo, byte hi, byte count) {
        byte[] pool = new byte[hi - lo + 1];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = (byte) (lo + i);
        }
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            int j = i + random(pool.length - i);
            byte v = pool[j];
            pool[j] = pool[i];
            pool[i] = v;
            result[i] = v;
        }
        return result;
    }

    /** Both bounds inclusive. */
    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Colours are plain RGB values. */
    public static int getColor(int i) {
        return i;
    }

    /** 0: the entry draws from a map image; 1 (negative id): the entry is a solid colour. */
    public static short getResType(short resId) {
        return (short) (resId < 0 ? 1 : 0);
    }

    /**
     * Replaces each of the first n values by its rank: 0 for the largest, equal values ranked in
     * index order.
     */
    public static void sortValues(int[] a, int n) {
        int[] values = new int[n];
        System.arraycopy(a, 0, values, 0, n);
        for (int i = 0; i < n; i++) {
            int rank = 0;
            for (int j = 0; j < n; j++) {
                if (values[j] > values[i] || values[j] == values[i] && j < i) {
                    rank++;
                }
            }
            a[i] = rank;
        }
    }

    /** Sorts rows lo..hi (inclusive) ascending by column 0, then column 1. */
    public static void sortRows(int[][] rows, int lo, int hi) {
        for (int i = lo + 1; i <= hi; i++) {
            int[] row = rows[i];
            int j = i - 1;
            while (j >= lo && (rows[j][0] > row[0] || rows[j][0] == row[0] && rows[j][1] > row[1])) {
                rows[j + 1] = rows[j];
                j--;
            }
            rows[j + 1] = row;
        }
    }

    /** Splits at sep; empty parts are kept. */
    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Splits at sep, then breaks each part into lines no wider than maxW in font. A line may break
     * between any two characters (the texts have no spaces); an empty part gives an empty line and
     * an empty text no line.
     */
    public static String[] wrapText(String s, char sep, int maxW) {
        if (s.length() == 0) {
            return new String[0];
        }
        String[] parts = split(s, sep);
        Vector lines = new Vector();
        for (int p = 0; p < parts.length; p++) {
            String part = parts[p];
            int start = 0;
            do {
                int end = start;
                // At least one character per line, even when it is wider than maxW.
                while (end < part.length() && (end == start || font.substringWidth(part, start, end + 1 - start) <= maxW)) {
                    end++;
                }
                lines.addElement(part.substring(start, end));
                start = end;
            } while (start < part.length());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /**
     * Draws the region (sx, sy, w, h) of img with its top left at (dx, dy). The part of the region
     * outside the image is left out.
     */
    public static void drawRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int transform) {
        if (img == null) {
            return;
        }
        if (sx < 0) {
            dx -= sx;
            w += sx;
            sx = 0;
        }
        if (sy < 0) {
            dy -= sy;
            h += sy;
            sy = 0;
        }
        if (sx + w > img.getWidth()) {
            w = img.getWidth() - sx;
        }
        if (sy + h > img.getHeight()) {
            h = img.getHeight() - sy;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Text in font. An anchor without a vertical part is taken as TOP, one without a horizontal
     * part as LEFT.
     */
    public static void drawText(Graphics g, String s, int x, int y, int rgb, int anchor) {
        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setFont(font);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    /** Text in rgb with a one-pixel outline in outlineRgb. */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int rgb, int outlineRgb, int anchor) {
        drawText(g, s, x - 1, y, outlineRgb, anchor);
        drawText(g, s, x + 1, y, outlineRgb, anchor);
        drawText(g, s, x, y - 1, outlineRgb, anchor);
        drawText(g, s, x, y + 1, outlineRgb, anchor);
        drawText(g, s, x, y, rgb, anchor);
    }

    /** Text inside clip {x, y, w, h}; the previous clip is restored afterwards. */
    public static void drawTextClipped(Graphics g, String s, int x, int y, int rgb, int anchor, short[] clip) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        drawText(g, s, x, y, rgb, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws value with digit glyphs from a strip: digit d is the digitW × digitH cell at (srcX + d ×
     * digitW, srcY). At least minDigits digits (zero padded), gap pixels apart. The anchor places
     * the whole number (LEFT, HCENTER or RIGHT; TOP, VCENTER or BOTTOM).
     */
    public static void drawNumber(Graphics g, int x, int y, int srcX, int srcY, Image digits, int digitW, int digitH, int value, int minDigits, int gap, int anchor) {
        int n = 1;
        for (int v = value / 10; v > 0; v /= 10) {
            n++;
        }
        if (n < minDigits) {
            n = minDigits;
        }
        int total = n * digitW + (n - 1) * gap;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= total / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= digitH;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= digitH / 2;
        }
        for (int i = n - 1; i >= 0; i--) {
            drawRegion(g, digits, x + i * (digitW + gap), y, srcX + value % 10 * digitW, srcY, digitW, digitH, 0);
            value /= 10;
        }
    }

    /** The image stored in pack as name + ".png", or null if there is none. */
    public static Image loadImage(String name, ImagePack pack) {
        byte[] data = pack.loadFile(new StringBuffer().append(name).append(".png").toString());
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /** A classpath resource, or null if there is none. */
    public static DataInputStream openStream(String path) {
        InputStream is = GameUtil.class.getResourceAsStream(path);
        if (is == null) {
            return null;
        }
        return new DataInputStream(is);
    }

    /**
     * length bytes of a classpath resource from offset on (length -1: up to its end), or null if
     * it can't be read.
     */
    public static byte[] readBytes(String path, int offset, int length) {
        InputStream is = GameUtil.class.getResourceAsStream(path);
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            byte[] all = out.toByteArray();
            if (length < 0) {
                length = all.length - offset;
            }
            byte[] result = new byte[length];
            System.arraycopy(all, offset, result, 0, length);
            return result;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /** The game's data files ship unencoded, so there is nothing to decode. */
    public static void decodeInPlace(byte[] data) {
    }

    public static byte readByte(DataInputStream in) throws IOException {
        return in.readByte();
    }

    public static short readShort(DataInputStream in) throws IOException {
        return in.readShort();
    }

    public static int readInt(DataInputStream in) throws IOException {
        return in.readInt();
    }

    public static boolean readBoolean(DataInputStream in) throws IOException {
        return in.readBoolean();
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    public static void write(boolean v, DataOutputStream out) throws IOException {
        out.writeBoolean(v);
    }

    public static void write(short v, DataOutputStream out) throws IOException {
        out.writeShort(v);
    }

    public static void write(int v, DataOutputStream out) throws IOException {
        out.writeInt(v);
    }

    /** Arrays are written as their length followed by their elements, row by row. */
    public static void write(short[] v, DataOutputStream out) throws IOException {
        out.writeInt(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeShort(v[i]);
        }
    }

    public static void write(short[][] v, DataOutputStream out) throws IOException {
        out.writeInt(v.length);
        for (int i = 0; i < v.length; i++) {
            write(v[i], out);
        }
    }

    public static void write(int[][] v, DataOutputStream out) throws IOException {
        out.writeInt(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeInt(v[i].length);
            for (int j = 0; j < v[i].length; j++) {
                out.writeInt(v[i][j]);
            }
        }
    }

    public static void write(int[][][] v, DataOutputStream out) throws IOException {
        out.writeInt(v.length);
        for (int i = 0; i < v.length; i++) {
            write(v[i], out);
        }
    }

    /** Reads an array written by write; the first argument only selects its type. */
    public static short[] read(short[] type, DataInputStream in) throws IOException {
        short[] v = new short[in.readInt()];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readShort();
        }
        return v;
    }

    public static short[][] read(short[][] type, DataInputStream in) throws IOException {
        short[][] v = new short[in.readInt()][];
        for (int i = 0; i < v.length; i++) {
            v[i] = read(v[i], in);
        }
        return v;
    }

    public static int[][] read(int[][] type, DataInputStream in) throws IOException {
        int[][] v = new int[in.readInt()][];
        for (int i = 0; i < v.length; i++) {
            v[i] = new int[in.readInt()];
            for (int j = 0; j < v[i].length; j++) {
                v[i][j] = in.readInt();
            }
        }
        return v;
    }

    public static int[][][] read(int[][][] type, DataInputStream in) throws IOException {
        int[][][] v = new int[in.readInt()][][];
        for (int i = 0; i < v.length; i++) {
            v[i] = read(v[i], in);
        }
        return v;
    }

    /** Stores data as the single record of the record store name. */
    public static void saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /** The record saveRecord stored, or null if there is none. */
    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() == 0) {
                return null;
            }
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}

/*
 * Reads a glyph font resource: three shorts for glyph width, height and count, then the packed
 * bitmaps of every glyph, then a UTF string listing the characters in glyph order. load turns that
 * string into a table from each character to its position.
 */
package app.resources;

import java.io.DataInputStream;

/**
 * 字体表加载器。从数据文件读取字形点阵，并记录每个字符在字符表中的序号。
 */
public final class FontTable {

    /** 字符到其在字符表中序号的映射。 */
    private static java.util.Hashtable charIndex;

    /** 字形宽度。 */
    private static int glyphWidth;
    /** 字形高度。 */
    private static int glyphHeight;
    /** 每个字形占用的字节数。 */
    private static int glyphBytes;

    /** 全部字形的点阵数据。 */
    private static byte[] glyphData;

    /** 字形数量。 */
    private static int glyphCount;

    public static void load(String res) {
        String charList = null;

        try {
            DataInputStream in = GameUtil.openStream(res);

            glyphWidth = in.readShort();
            glyphHeight = in.readShort();
            glyphCount = in.readShort();
            // Bits round up to whole bytes. A 12x12 glyph is 144 bits, so 18 bytes; an 11x11 glyph
            // is 121 bits, and (121+7)/8 = 16 bytes.
            glyphBytes = (glyphWidth * glyphHeight + 7) / 8;
            charIndex = new java.util.Hashtable(glyphCount);
            int len = glyphCount * glyphBytes;
            glyphData = new byte[len];

            for (int i = 0; i < len; ++i) {
                glyphData[i] = in.readByte();
            }

            charList = in.readUTF();
            in.close();
        } catch (Exception e) {
        }

        // Any exception before readUTF leaves charList null, so no characters are indexed.
        if (charList != null) {
            char[] chars = charList.toCharArray();

            // A character listed twice keeps its later position, because put replaces the earlier
            // entry.
            for (short index = 0; index < chars.length; ++index) {
                charIndex.put(new Character(chars[index]), new Short(index));
            }
        }
    }
}

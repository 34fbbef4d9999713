package game.map;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import app.resources.GameUtil;
import app.resources.ImagePack;
import javax.microedition.lcdui.Image;

/**
 * A resource bundle, /res/&lt;name&gt;.bin, with its images in /res/imgs_&lt;name&gt;/ (mapBundle). The
 * file is big-endian (DataInputStream): u16 image count and that many UTF image file names; u16
 * animation count and that many animations (the ids of the short Actor constructor); u16 object
 * count and that many s16 animation ids (the ids of the int Actor constructor, -1 = none); u16
 * text count and that many UTF texts. An animation is a u8 action count and the actions; an action
 * a u8 frame count and the frames; a frame a u8 duration in ticks, a u8 part count and the parts;
 * a part u16 image index, s16 srcX, srcY, srcW, srcH, s16 dx, dy (top left relative to the
 * sprite's anchor) and a u8 Sprite.TRANS_* transform. Animations are decoded into tileBundle and
 * images created into imageBundle the first time they are used; clear() empties these caches.
 */
public final class ResourceSet {

    public ResourceSet(String file, boolean compressed) {
        name = file.endsWith(".bin") ? file.substring(0, file.length() - 4) : file;
        this.compressed = compressed;
        mapBundle = new ImagePack(this);
        data = GameUtil.readBytes(new StringBuffer().append("/res/").append(file).toString(), 0, -1);
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            imageNames = new String[dis.readUnsignedShort()];
            for (int i = 0; i < imageNames.length; i++) {
                imageNames[i] = dis.readUTF();
            }
            // Only where each animation starts is kept; skipAnimation walks the same layout as
            // readAnimation.
            animOffsets = new int[dis.readUnsignedShort()];
            for (int i = 0; i < animOffsets.length; i++) {
                animOffsets[i] = data.length - dis.available();
                skipAnimation(dis);
            }
            objectAnims = new short[dis.readUnsignedShort()];
            for (int i = 0; i < objectAnims.length; i++) {
                objectAnims[i] = dis.readShort();
            }
            String[] texts = new String[dis.readUnsignedShort()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
            }
            textTable.texts = texts;
        } catch (Exception e) {
            new StringBuffer().append("[==fail to load ").append(file).append(e).append("==]").toString();
            e.printStackTrace();
        }
    }

    private static void skipAnimation(DataInputStream dis) throws IOException {
        for (int action = dis.readUnsignedByte(); action > 0; action--) {
            for (int frame = dis.readUnsignedByte(); frame > 0; frame--) {
                dis.readUnsignedByte();
                dis.skipBytes(15 * dis.readUnsignedByte());
            }
        }
    }

    /**
     * Returns [action][frame] arrays of {duration, left, top, right, bottom, then per part image,
     * srcX, srcY, srcW, srcH, dx, dy, transform}, or null for an id the file has no actions for.
     * The box is the union of the parts as drawn, so a transform of 4..7 swaps width and height.
     */
    final short[][][] getAnimation(short id) {
        Integer key = new Integer(id);
        short[][][] anim = (short[][][]) tileBundle.get(key);
        if (anim != null || animOffsets == null || id < 0 || id >= animOffsets.length) {
            return anim;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, animOffsets[id], data.length - animOffsets[id]));
            anim = new short[dis.readUnsignedByte()][][];
            for (int a = 0; a < anim.length; a++) {
                anim[a] = new short[dis.readUnsignedByte()][];
                for (int f = 0; f < anim[a].length; f++) {
                    short duration = (short) dis.readUnsignedByte();
                    short[] frame = anim[a][f] = new short[5 + 8 * dis.readUnsignedByte()];
                    frame[0] = duration;
                    for (int p = 5; p < frame.length; p += 8) {
                        frame[p] = (short) dis.readUnsignedShort();
                        for (int k = 1; k < 7; k++) {
                            frame[p + k] = dis.readShort();
                        }
                        frame[p + 7] = (short) dis.readUnsignedByte();
                        int w = frame[p + 7] >= 4 ? frame[p + 4] : frame[p + 3];
                        int h = frame[p + 7] >= 4 ? frame[p + 3] : frame[p + 4];
                        if (p == 5 || frame[p + 5] < frame[1]) {
                            frame[1] = frame[p + 5];
                        }
                        if (p == 5 || frame[p + 6] < frame[2]) {
                            frame[2] = frame[p + 6];
                        }
                        if (p == 5 || frame[p + 5] + w > frame[3]) {
                            frame[3] = (short) (frame[p + 5] + w);
                        }
                        if (p == 5 || frame[p + 6] + h > frame[4]) {
                            frame[4] = (short) (frame[p + 6] + h);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (anim.length == 0) {
            return null;
        }
        tileBundle.put(key, anim);
        return anim;
    }

    /** The animation id that object id stands for, or -1. */
    final short getObjectAnim(int id) {
        return (objectAnims == null || id < 0 || id >= objectAnims.length) ? -1 : objectAnims[id];
    }

    /** The image of the image list at index, or null if its file is missing. */
    final Image getImage(int index) {
        Integer key = new Integer(index);
        Image image = (Image) imageBundle.get(key);
        if (image != null || imageNames == null || index < 0 || index >= imageNames.length) {
            return image;
        }
        byte[] b = mapBundle.loadFile(imageNames[index]);
        if (b == null) {
            return null;
        }
        image = Image.createImage(b, 0, b.length);
        imageBundle.put(key, image);
        return image;
    }

    /** The file name without ".bin"; images come from /res/imgs_&lt;name&gt;/. */
    public String name;

    public boolean compressed;

    public ImagePack mapBundle;

    /** Decoded animations by id. */
    public Hashtable tileBundle = new Hashtable();

    /** Images by index into the image list. */
    public Hashtable imageBundle = new Hashtable();

    /** This format has no palettes, so nothing is put here; it is cleared with the other caches. */
    public Hashtable paletteBundle = new Hashtable();

    public TextTable textTable = new TextTable();

    private byte[] data;

    private String[] imageNames;

    private int[] animOffsets;

    private short[] objectAnims;
}

package game.map;

import java.io.DataInputStream;
import java.io.IOException;

import app.resources.GameUtil;
import app.resources.ImagePack;
import javax.microedition.lcdui.Image;

/**
 * One entry of /res/ks/mapImgsDic.bin: the file name of a tile image (a string, GameUtil.readString)
 * in the scene bundle's image pack. The image itself is created only when a map style asks for it.
 */
public final class MapImage {

    public MapImage(Image image) {
        this.image = image;
    }

    public void load(DataInputStream dis) throws IOException {
        fileName = GameUtil.readString(dis);
    }

    /** Leaves the image null if the pack has no such file. */
    public void loadImage(ImagePack ip) {
        byte[] b = ip.loadFile(fileName);
        if (b != null) {
            image = Image.createImage(b, 0, b.length);
        }
    }

    /** Null until loadImage has found the file. */
    public Image getImage() {
        return image;
    }

    public void unload() {
        image = null;
    }

    private String fileName;

    private Image image;
}

/*
 * Serves image files for one resource directory under /res/imgs_<name>/. A constructor reads the
 * pack index, which maps each file name to an offset, a length and a pack number. loadFile first
 * looks for a standalone file of that name. Otherwise it slices the entry out of its pack file,
 * reading and caching the whole pack on first use. Files from a compressed set go through
 * GameUtil.decodeInPlace before they are returned.
 */
package app.resources;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * 图像资源管理器。读取文件索引，按需从资源包中取出文件，并缓存已读入的资源包。
 */
public final class ImagePack {

    public ImagePack(game.map.ResourceSet resourceSet) {
        fileNames = new Vector();
        imagesIndex = null;
        filesIndex = null;
        packs = null;
        loadedFlags = null;
        filePath = null;
        compressed = false;
        fileName = "";
        info = resourceSet;
        // The directory prefix "imgs_<name>/" and the file prefix "<name>_" combine into index
        // paths such as /res/imgs_<name>/<name>_filePacks.bin.
        filePath = new StringBuffer().append("imgs_").append(this.info.name).append("/").toString();
        compressed = this.info.compressed;
        fileName = new StringBuffer().append(this.info.name).append("_").toString();
        readIndex(new StringBuffer().append("/res/").append(filePath).append(fileName).append("filePacks.bin").toString());
        resetPackFlags();
    }

    /**
     * Builds the same paths from subDir with no ResourceSet; data from this set is never decoded.
     */
    public ImagePack(String subDir, boolean bool) {
        fileNames = new Vector();
        imagesIndex = null;
        filesIndex = null;
        packs = null;
        loadedFlags = null;
        filePath = null;
        compressed = false;
        fileName = "";
        info = null;
        fileName = new StringBuffer().append(subDir).append("_").toString();
        filePath = new StringBuffer().append("imgs_").append(subDir).append("/").toString();
        compressed = false;
        readIndex(new StringBuffer().append("/res/").append(filePath).append(fileName).append("filePacks.bin").toString());
        resetPackFlags();
    }

    /**
     * Index layout: pack count, total file count, then for each pack its file count followed by
     * name, offset and length per file. imagesIndex holds three ints per file (offset, length,
     * pack). A name's position in fileNames times 3 locates its entry. If the stream can't be
     * opened, the arrays stay null.
     */
    private void readIndex(String resPath) {
        DataInputStream is = GameUtil.openStream(resPath);
        if (is == null) {
            return;
        }
        // Names are cleared before entries are appended, so each name's position lines up with the
        // triple written at that position times 3.
        fileNames.removeAllElements();
        try {
            int index = 0;
            short packCount = GameUtil.readShort(is);
            imagesIndex = new int[GameUtil.readShort(is) * 3];
            filesIndex = new int[packCount];
            packs = new byte[packCount][];
            loadedFlags = new boolean[packCount];
            for (int packIdx = 0; packIdx < packCount; packIdx++) {
                int cumulativeSize = 0;
                // The per-pack count is read first; a count of 0 adds no files but still leaves a
                // pack slot.
                for (short fileCount = GameUtil.readShort(is); fileCount-- > 0;) {
                    String key = GameUtil.readString(is);
                    imagesIndex[index++] = GameUtil.readInt(is);
                    imagesIndex[index] = GameUtil.readInt(is);
                    cumulativeSize += imagesIndex[index];
                    index++;
                    imagesIndex[index++] = packIdx;
                    fileNames.addElement(key);
                }
                // Sum of the lengths of this pack's files.
                filesIndex[packIdx] = cumulativeSize;
            }
        } catch (Exception e) {
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the "imgs_<name>/" prefix, without the leading /res/.
     */
    public final String getDirPath() {
        return filePath;
    }

    private void resetPackFlags() {
        if (loadedFlags == null) {
            return;
        }
        for (int idx = 0; idx < loadedFlags.length; idx++) {
            loadedFlags[idx] = false;
        }
    }

    /**
     * Lookup order: a standalone file /res/<dir>/<relPath> wins, then the name's index entry. The
     * result is null if neither exists or the pack can't be read. A duplicated name resolves to
     * its first entry, because indexOf searches from the start.
     */
    public final byte[] loadFile(String relPath) {
        byte[] rawData = GameUtil.readBytes(new StringBuffer().append("/res/").append(filePath).append(relPath).toString(), 0, -1);
        if (rawData != null) {
            if (compressed) {
                GameUtil.decodeInPlace(rawData);
            }
            return rawData;
        }

        int entryIdx = fileNames.indexOf(relPath);
        // This branch is also taken when the index never loaded, since fileNames is then empty.
        if (entryIdx < 0) {
            return null;
        }

        int offset = imagesIndex[entryIdx * 3];
        int fileLen = imagesIndex[entryIdx * 3 + 1];
        int packIdx = imagesIndex[entryIdx * 3 + 2];

        // Each call copies the slice into a new array, so decoding never alters the cached pack.
        if (packs[packIdx] != null) {
            byte[] result = new byte[fileLen];
            System.arraycopy(packs[packIdx], offset, result, 0, fileLen);
            if (compressed) {
                GameUtil.decodeInPlace(result);
            }
            return result;
        }

        // Pack files are named <name>_aep<packIdx>.bin in the same directory; the whole pack stays
        // in packs for later calls.
        byte[] loaded = GameUtil.readBytes(new StringBuffer().append("/res/").append(filePath).append(fileName).append("aep").append(packIdx).append(".bin").toString(), 0, -1);
        if (loaded != null) {
            packs[packIdx] = loaded;
            byte[] extracted = new byte[fileLen];
            System.arraycopy(loaded, offset, extracted, 0, fileLen);
            rawData = extracted;
        }

        // If the pack file could not be read, rawData is still null here and null is returned.
        if (rawData != null) {
            if (compressed) {
                GameUtil.decodeInPlace(rawData);
            }
            return rawData;
        }
        return rawData;
    }
    private Vector fileNames;
    private int imagesIndex[];
    private int filesIndex[];
    private byte packs[][];
    private boolean loadedFlags[];
    private String filePath;
    private boolean compressed;
    private String fileName;
    private game.map.ResourceSet info;
}

/*
 * Loads a tile map with its object lists, tile styles and images from resource files into static
 * state, then scrolls and paints it. loadMap must run first because centerOn reads the tile and
 * map sizes it sets. centerOn places the view and, on its first call after start or unload, sizes
 * and creates the off-screen buffers that refresh and drawMap use in modes 1 and 2. scrollToward
 * moves the view, refresh paints newly exposed tiles into a wrap-around buffer, and drawMap copies
 * the visible window to the screen; in mode 0 drawMap instead paints tiles straight to the screen.
 * In mode 2, markDirty and redrawDirty keep a second buffer in which changed regions get their
 * tiles and actors repainted.
 */
package game.map;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import app.resources.Callback;
import app.resources.GameUtil;
import app.resources.ImagePack;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static and the constructor is private, so the class holds one map view at a
 * time.
 */
public final class MapView implements Callback {
    /**
     * Offsets saved by centerOn and at the start of scrollToward; scrollToward compares them with
     * the new offsets to report whether the view moved.
     */
    private static int prevOffsetX = 0;
    private static int prevOffsetY = 0;
    /**
     * Map pixel shown at the screen's top-left corner, kept within the map by clampOffset.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;
    /**
     * Wrap-around tile cache: map pixel (px, py) is stored at (px % bufferWidth, py %
     * bufferHeight), so scrolling only needs the newly exposed tiles repainted.
     */
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    /**
     * Buffer size in pixels, always a whole number of tiles (visibleCols * tileWidth); set once by
     * centerOn.
     */
    public static int bufferWidth = 0;
    public static int bufferHeight = 0;
    /**
     * Set this before the first centerOn, which creates only the buffers the current mode needs.
     */
    private static int renderMode = 1;     // 0: direct, 1: tile buffer, 2: tile buffer with dirty-rect back buffer
    /**
     * Dirty flags indexed [column][row], counted from the first tile column and row on screen
     * rather than from a buffer position.
     */
    private static boolean[][] dirtyGrid = null;
    /**
     * When false, markDirty does nothing and returns false.
     */
    public static boolean dirtyTracking = false;
    /**
     * Mode 2 only: a copy of the tile cache with actors painted over it; drawMap blits from this
     * instead of bufferImage.
     */
    private static Image backBufferImage = null;
    private static Graphics backBufferGraphics = null;
    /**
     * Guards the one-time sizing and buffer creation in centerOn; cleared by unload.
     */
    private static boolean initialized = false;
    public static int tileCols = 0;
    public static int tileRows = 0;
    /**
     * Tiles needed to cover the screen at any offset: the screen size in tiles plus one for a
     * partly shown tile, or the whole map when the map is smaller than the screen.
     */
    private static int visibleCols = 0;
    private static int visibleRows = 0;
    /**
     * Tile size in pixels, overwritten from each map resource.
     */
    public static short tileHeight = 16;
    public static short tileWidth = 16;
    /**
     * Map size in pixels: tileCols * tileWidth and tileRows * tileHeight.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Bit 0x1 selects the base layer, 0x2 the overlay, 0x4 the top layer, and 0x8, 0x10 and 0x20
     * the three object lists; only the selected parts appear in the map data.
     */
    private static byte layerFlags = 0;
    /**
     * Colour painted under every tile and over the whole buffer on a full redraw.
     */
    private static int fillColor = 0;
    private static short mapStyleId = 0;
    /**
     * Column-major tile bytes: tile (col, row) is at col * tileRows + row, e.g. col 3, row 5 with
     * 20 rows gives 65. In the code shown, only getTerrain reads the base layer.
     */
    private static byte[] baseLayer = null;
    /**
     * Overlay and top layers hold 0 for an empty cell, or v > 0 to select style entry v - 1; they
     * are painted in that order.
     */
    private static byte[] overlayLayer = null;
    private static byte[] topLayer = null;
    /**
     * Shared image dictionary, loaded once and kept across loadMap calls until unload.
     */
    private static MapImage[] mapImages = null;
    /**
     * Six shorts per style entry: image or resource id, source x, source y, width, height, and a
     * paint position value passed to drawRegion.
     */
    private static short[] styleTable = null;
    /**
     * Replacement dictionary index for each dictionary image, taken from the map, or -1 for none.
     */
    private static short[] imageRemap = null;
    /**
     * Merged rectangles from addDirtyRect for the current redrawDirty pass, each {left, top,
     * right, bottom} in map pixels with right and bottom exclusive.
     */
    private static Vector dirtyRects = new Vector();
    /**
     * Preallocated storage for those rectangles, reused on every pass; one pass can hold at most
     * 400.
     */
    private static int[][] dirtyRectBuffer = new int[400][4];
    private static int dirtyRectCount = 0;
    /**
     * How far the focus may drift from the screen centre before scrollToward snaps the view: 20
     * pixels on a 240-wide screen, else 10.
     */
    public static final int scrollMargin = (GameUtil.width == 240 ? 20 : 10);
    /**
     * Tile range painted into the buffer by the last refresh, used to find only the newly exposed
     * columns and rows.
     */
    private static int lastStartCol;
    private static int lastEndCol;
    private static int lastStartRow;
    private static int lastEndRow;
    /**
     * Set by centerOn and unload; makes the next refresh repaint the whole buffer.
     */
    private static boolean fullRedraw = false;

    private MapView() {
    }

    /**
     * drawMap and refresh read the mode on every call, but buffers are created only by the first
     * centerOn after start or unload.
     */
    public static void setRenderMode(final int mode) {
        renderMode = mode;
    }

    public static int getOffsetX() {
        return offsetX;
    }

    public static int getOffsetY() {
        return offsetY;
    }

    /**
     * Clears the three vectors and fills them with short[8] object records, and replaces the
     * static layers, style table and remap table. Each resource is read on its own; an exception
     * in one is printed and loading goes on with whatever was read.
     */
    public static void loadMap(final int objectType, final Vector terrainObjects, final Vector freeObjects, final Vector topObjects, final ImagePack ip) {
        // Any null list makes the call a no-op, leaving the previous map in place.
        if (terrainObjects == null || freeObjects == null || topObjects == null) {
            return;
        }
        terrainObjects.removeAllElements();
        freeObjects.removeAllElements();
        topObjects.removeAllElements();
        int i = 0;
        DataInputStream dis = null;
        final String dicName = new StringBuffer().append("/res/").append("ks").append("/").append("mapImgsDic").append(".bin").toString();
        // The dictionary is read only when not cached, so later maps reuse the same MapImage
        // objects and their loaded images.
        if (MapView.mapImages == null) {
            try {
                dis = GameUtil.openStream(dicName);
                // A count, then one MapImage record per entry, each read by its own load method.
                MapView.mapImages = new MapImage[GameUtil.readShort(dis)];
                for (i = 0; i < MapView.mapImages.length; ++i) {
                    (MapView.mapImages[i] = new MapImage(null)).load(dis);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException ex) {
                    }
                    dis = null;
                }
            }
        }
        // Map file order: fill colour (int), style id, tileWidth, tileHeight, columns, rows, layer
        // flag byte, then the layers and object lists the flags select, then the image remap
        // pairs.
        final String mapName = new StringBuffer().append("/res/").append("ks").append("/").append("map").append("_").append(objectType).append(".bin").toString();
        try {
            dis = GameUtil.openStream(mapName);
            MapView.fillColor = GameUtil.readInt(dis);
            MapView.mapStyleId = GameUtil.readShort(dis);
            MapView.tileWidth = GameUtil.readShort(dis);
            MapView.tileHeight = GameUtil.readShort(dis);
            MapView.tileCols = GameUtil.readShort(dis);
            MapView.tileRows = GameUtil.readShort(dis);
            MapView.mapWidth = MapView.tileCols * MapView.tileWidth;
            MapView.mapHeight = MapView.tileRows * MapView.tileHeight;
            MapView.layerFlags = GameUtil.readByte(dis);
            // Layers are read with columns outermost, which gives the column-major order that
            // getLayerValue and getTerrain index by.
            if ((MapView.layerFlags & 0x1) != 0x0) {
                MapView.baseLayer = new byte[MapView.tileCols * MapView.tileRows];
                int counter = 0;
                for (int x = 0; x < MapView.tileCols; ++x) {
                    for (int y = 0; y < MapView.tileRows; ++y) {
                        MapView.baseLayer[counter++] = GameUtil.readByte(dis);
                    }
                }
            }
            if ((MapView.layerFlags & 0x2) != 0x0) {
                MapView.overlayLayer = new byte[MapView.tileCols * MapView.tileRows];
                int counter = 0;
                for (int x = 0; x < MapView.tileCols; ++x) {
                    for (int y = 0; y < MapView.tileRows; ++y) {
                        MapView.overlayLayer[counter++] = GameUtil.readByte(dis);
                    }
                }
            }
            if ((MapView.layerFlags & 0x4) != 0x0) {
                MapView.topLayer = new byte[MapView.tileCols * MapView.tileRows];
                int counter = 0;
                for (int x = 0; x < MapView.tileCols; ++x) {
                    for (int y = 0; y < MapView.tileRows; ++y) {
                        MapView.topLayer[counter++] = GameUtil.readByte(dis);
                    }
                }
            }
            // Object entries: dic, id, centre x, centre y, group, type, param, angle
            if ((MapView.layerFlags & 0x8) != 0x0) {
                final short objNum = GameUtil.readShort(dis);
                for (int s = 0; s < objNum; ++s) {
                    // Tile coordinates are unsigned bytes (0..255) and become the tile's centre
                    // pixel, e.g. x2 = 3 with 16-pixel tiles gives 3 * 16 + 8 = 56.
                    final int x2 = GameUtil.readByte(dis) & 0xFF;
                    final int y2 = GameUtil.readByte(dis) & 0xFF;
                    final short tempGroup = GameUtil.readShort(dis);
                    final short objDic = GameUtil.readShort(dis);
                    final short objID = GameUtil.readShort(dis);
                    final short objType = GameUtil.readShort(dis);
                    final short objParam = GameUtil.readShort(dis);
                    final byte angle = GameUtil.readByte(dis);
                    // The angle byte is widened to short with its sign kept.
                    terrainObjects.addElement(new short[]{objDic, objID, (short)(x2 * MapView.tileWidth + MapView.tileWidth / 2),
                            (short)(y2 * MapView.tileHeight + MapView.tileHeight / 2), tempGroup, objType, objParam, angle});
                }
            }
            if ((MapView.layerFlags & 0x10) != 0x0) {
                final short objNum = GameUtil.readShort(dis);
                for (int s = 0; s < objNum; ++s) {
                    final int x2 = GameUtil.readByte(dis) & 0xFF;
                    final int y2 = GameUtil.readByte(dis) & 0xFF;
                    final short tempGroup = GameUtil.readShort(dis);
                    final short objDic = GameUtil.readShort(dis);
                    final short objID = GameUtil.readShort(dis);
                    final short objType = GameUtil.readShort(dis);
                    final short objParam = GameUtil.readShort(dis);
                    final byte angle = GameUtil.readByte(dis);
                    freeObjects.addElement(new short[]{objDic, objID, (short)(x2 * MapView.tileWidth + MapView.tileWidth / 2),
                            (short)(y2 * MapView.tileHeight + MapView.tileHeight / 2), tempGroup, objType, objParam, angle});
                }
            }
            if ((MapView.layerFlags & 0x20) != 0x0) {
                final short objNum = GameUtil.readShort(dis);
                for (int m = 0; m < objNum; ++m) {
                    final int x2 = GameUtil.readByte(dis) & 0xFF;
                    final int y2 = GameUtil.readByte(dis) & 0xFF;
                    final short tempGroup = GameUtil.readShort(dis);
                    final short objDic = GameUtil.readShort(dis);
                    final short objID = GameUtil.readShort(dis);
                    final short objType = GameUtil.readShort(dis);
                    final short objParam = GameUtil.readShort(dis);
                    final byte angle = GameUtil.readByte(dis);
                    topObjects.addElement(new short[]{objDic, objID, (short)(x2 * MapView.tileWidth + MapView.tileWidth / 2),
                            (short)(y2 * MapView.tileHeight + MapView.tileHeight / 2), tempGroup, objType, objParam, angle});
                }
            }
            // Each remap pair is (source image, destination image), both indexes into the
            // dictionary.
            final short pairNum = GameUtil.readShort(dis);
            final short[][] mapRemapData = new short[pairNum][2];
            for (int p = 0; p < pairNum; ++p) {
                mapRemapData[p][0] = GameUtil.readShort(dis);
                mapRemapData[p][1] = GameUtil.readShort(dis);
            }
            // Rebuilt for every map, so remaps from an earlier map do not carry over.
            MapView.imageRemap = new short[MapView.mapImages.length];
            for (int p = 0; p < MapView.imageRemap.length; ++p) {
                MapView.imageRemap[p] = -1;
            }
            for (int p = 0; p < mapRemapData.length; ++p) {
                final short imageSource = mapRemapData[p][0];
                final short imageDest = mapRemapData[p][1];
                // Pairs naming an index outside the dictionary are ignored; a later pair for the
                // same source overwrites an earlier one.
                if (imageSource >= 0 && imageSource < MapView.imageRemap.length && imageDest >= 0 && imageDest < MapView.imageRemap.length) {
                    MapView.imageRemap[imageSource] = imageDest;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex2) {
                }
                dis = null;
            }
        }
        short[] mapStyleKeys = null;
        // The style resource is chosen by the style id read from the map.
        final String styleName = new StringBuffer().append("/res/").append("ks").append("/").append("mapStyle").append("_").append(MapView.mapStyleId).append(".bin").toString();
        try {
            dis = GameUtil.openStream(styleName);
            // Entry count times six shorts; the sixth field is stored as an unsigned byte
            // (0..255).
            MapView.styleTable = new short[GameUtil.readShort(dis) * 6];
            int index = 0;
            for (int j = 0; j < MapView.styleTable.length / 6; ++j) {
                MapView.styleTable[index++] = GameUtil.readShort(dis);
                MapView.styleTable[index++] = GameUtil.readShort(dis);
                MapView.styleTable[index++] = GameUtil.readShort(dis);
                MapView.styleTable[index++] = GameUtil.readShort(dis);
                MapView.styleTable[index++] = GameUtil.readShort(dis);
                MapView.styleTable[index++] = (short)(GameUtil.readByte(dis) & 0xFF);
            }
            // Then the list of dictionary image ids this style uses.
            mapStyleKeys = new short[GameUtil.readShort(dis)];
            for (int k = 0; k < mapStyleKeys.length; ++k) {
                mapStyleKeys[k] = GameUtil.readShort(dis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex3) {
                }
            }
        }
        // Replaces the first key equal to each remapped source with its destination, so the
        // destination image is the one loaded. The loop is skipped if either table failed to load.
        for (int p = 0; MapView.imageRemap != null && mapStyleKeys != null && p < MapView.imageRemap.length; ++p) {
            if (MapView.imageRemap[p] >= 0) {
                for (int s2 = 0; s2 < mapStyleKeys.length; ++s2) {
                    if (mapStyleKeys[s2] == p) {
                        mapStyleKeys[s2] = MapView.imageRemap[p];
                        break;
                    }
                }
            }
        }
        // Nothing is loaded if the dictionary or the key list is missing.
        if (MapView.mapImages == null || mapStyleKeys == null) {
            return;
        }
        for (int m = 0; m < mapStyleKeys.length; ++m) {
            final int imageID = mapStyleKeys[m];
            // Ids out of range, ids with no dictionary entry, and ids whose getImage() already
            // returns an image are skipped, so an image used by several maps is loaded only once.
            if (MapView.mapImages == null || imageID < 0 || imageID >= MapView.mapImages.length || MapView.mapImages[imageID] == null || MapView.mapImages[imageID].getImage() != null) {
                new StringBuffer().append("error img ID ").append(imageID).toString();
            } else {
                MapView.mapImages[imageID].loadImage(ip);
            }
        }
    }

    /**
     * Returns the remapped dictionary index for exch, or exch unchanged when there is no table,
     * the index is out of range, or its entry is -1.
     */
    private static int remapImage(final int exch) {
        return (MapView.imageRemap == null || exch < 0 || exch >= MapView.imageRemap.length || MapView.imageRemap[exch] < 0) ? exch : MapView.imageRemap[exch];
    }

    /**
     * Puts map pixel (x, y) at the screen centre, clamped to the map, and forces a full buffer
     * repaint on the next refresh.
     */
    public static void centerOn(final int x, final int y) {
        MapView.offsetX = x - GameUtil.width / 2;
        MapView.offsetY = y - GameUtil.height / 2;
        clampOffset();
        // Matching previous offsets means the next scrollToward measures movement from here.
        MapView.prevOffsetX = MapView.offsetX;
        MapView.prevOffsetY = MapView.offsetY;
        MapView.fullRedraw = true;
        // One-time setup; tile sizes and map size must already be set by loadMap.
        if (!MapView.initialized) {
            MapView.initialized = true;
            // A map narrower than the screen needs only its own columns.
            if (GameUtil.width > tileWidth * tileCols) {
                MapView.visibleCols = MapView.tileCols;
            }
            else {
                // A screen w pixels wide that starts mid-tile can touch ceil(w / tile) + 1
                // columns: 240 / 16 = 15 exactly gives 16, while 250 gives 15 + 2 = 17.
                MapView.visibleCols = GameUtil.width / tileWidth + ((GameUtil.width % tileWidth == 0) ? 1 : 2);
            }
            bufferWidth = tileWidth * MapView.visibleCols;
            if (GameUtil.height > tileHeight * tileRows) {
                MapView.visibleRows = MapView.tileRows;
            }
            else {
                MapView.visibleRows = GameUtil.height / tileHeight + ((GameUtil.height % tileHeight == 0) ? 1 : 2);
            }
            bufferHeight = tileHeight * MapView.visibleRows;
            // Modes 1 and 2 both need the tile cache; an existing image is reused.
            if (MapView.renderMode == 2 || MapView.renderMode == 1) {
                if (MapView.bufferImage == null) {
                    MapView.bufferImage = Image.createImage(MapView.bufferWidth, MapView.bufferHeight);
                }
                MapView.bufferGraphics = MapView.bufferImage.getGraphics();
            }
            if (MapView.renderMode == 2) {
                // Mode 2 adds the dirty grid and a back buffer of the same size.
                MapView.dirtyGrid = new boolean[MapView.visibleCols][MapView.visibleRows];
                if (MapView.backBufferImage == null) {
                    MapView.backBufferImage = Image.createImage(MapView.bufferWidth, MapView.bufferHeight);
                }
                MapView.backBufferGraphics = MapView.backBufferImage.getGraphics();
            }
        }
    }

    /**
     * Drops layers, buffers, images and tables and resets the flags, so the next loadMap rereads
     * the dictionary and the next centerOn recomputes sizes and recreates the buffers.
     */
    public static void unload() {
        baseLayer = null;
        overlayLayer = null;
        topLayer = null;
        bufferImage = null;
        bufferGraphics = null;
        backBufferImage = null;
        backBufferGraphics = null;
        if (mapImages != null) {
            for (int i = 0; i < mapImages.length; ++i) {
                if (mapImages[i] != null) {
                    mapImages[i].unload();
                }
                mapImages[i] = null;
            }
            mapImages = null;
        }
        styleTable = null;
        imageRemap = null;
        fullRedraw = true;
        initialized = false;
    }

    /**
     * Marks every cell clean; acts only in mode 2.
     */
    public static void clearDirty() {
        if (renderMode != 2) {
            return;
        }
        if (dirtyGrid != null) {
            for (int i = 0; i < dirtyGrid.length; ++i) {
                for (int j = 0; j < dirtyGrid[i].length; ++j) {
                    dirtyGrid[i][j] = false;
                }
            }
        }
    }

    /**
     * Flags the grid cells under the map pixel rectangle (x1, y1)-(x2, y2), both ends inclusive,
     * and returns whether any part fell inside the buffered area.
     */
    public static boolean markDirty(final int x1, final int y1, final int x2, final int y2) {
        if (!dirtyTracking || renderMode != 2) {
            return false;
        }
        // The buffered area starts at the offset rounded down to whole tiles and spans bufferWidth
        // by bufferHeight.
        int bufferStartX = MapView.offsetX / tileWidth;
        bufferStartX *= tileWidth;
        int bufferStartY = MapView.offsetY / tileHeight;
        bufferStartY *= tileHeight;
        // Because bufferWidth is a multiple of tileWidth, adding tileWidth - 1 and rounding down
        // leaves start + bufferWidth.
        int bufferEndX = bufferStartX + bufferWidth + tileWidth - 1;
        bufferEndX /= tileWidth;
        bufferEndX *= tileWidth;
        int bufferEndY = bufferStartY + bufferHeight + tileHeight - 1;
        bufferEndY /= tileHeight;
        bufferEndY *= tileHeight;
        // A rectangle fully outside that area marks nothing.
        if (x2 < bufferStartX || x1 > bufferEndX || y2 < bufferStartY || y1 > bufferEndY) {
            return false;
        }
        final int dirtyStartX = Math.max(bufferStartX, x1);
        final int dirtyEndX = Math.min(bufferEndX, x2);
        final int dirtyStartY = Math.max(bufferStartY, y1);
        final int dirtyEndY = Math.min(bufferEndY, y2);
        // Cells are counted from the first buffered tile. With offsetX 70 and 16-pixel tiles,
        // startI is 4, and x from 100 to 130 covers tiles 6 to 8, i.e. grid columns 2 to 4.
        final int startI = bufferStartX / tileWidth;
        final int startJ = bufferStartY / tileHeight;
        for (int i = dirtyStartX / tileWidth; i <= dirtyEndX / tileWidth; ++i) {
            for (int j = dirtyStartY / tileHeight; j <= dirtyEndY / tileHeight; ++j) {
                // Cells at or past visibleCols or visibleRows, such as the tile at bufferEndX
                // itself, are dropped.
                if (i - startI >= 0 && i - startI < visibleCols && j - startJ >= 0 && j - startJ < visibleRows) {
                    dirtyGrid[i - startI][j - startJ] = true;
                }
            }
        }
        return true;
    }

    /**
     * In mode 2, turns the dirty cells on screen into merged rectangles. For each one it copies
     * the tiles from the cache into the back buffer and repaints the overlapping actors there,
     * clipped to the rectangle; drawMap then shows the back buffer.
     */
    public static void redrawDirty(final Vector terrainObjects, final Vector freeObjects, final Vector topObjects, final int[][] order) {
        if (renderMode != 2) {
            return;
        }
        // Rectangles from the previous pass are discarded and the 400-slot storage is reused from
        // the start.
        dirtyRects.removeAllElements();
        MapView.dirtyRectCount = 0;
        // Screen edges inside the wrap-around buffer, computed as in drawMap.
        int startOffsetX = offsetX % bufferWidth;
        int startOffsetY = offsetY % bufferHeight;
        int endOffsetX = (offsetX + GameUtil.width) % bufferWidth;
        int endOffsetY = (offsetY + GameUtil.height) % bufferHeight;
        // Offset rounded down to a multiple of the buffer size, with its end rounded up to whole
        // tiles; used below to place each rectangle in buffer coordinates.
        int oldBufferStartX = MapView.offsetX / bufferWidth;
        oldBufferStartX *= bufferWidth;
        int oldBufferStartY = MapView.offsetY / bufferHeight;
        oldBufferStartY *= bufferHeight;
        int oldBufferEndX = oldBufferStartX + bufferWidth + tileWidth - 1;
        oldBufferEndX /= tileWidth;
        oldBufferEndX *= tileWidth;
        int oldBufferEndY = oldBufferStartY + bufferHeight + tileHeight - 1;
        oldBufferEndY /= tileHeight;
        oldBufferEndY *= tileHeight;
        // Picks the tile ranges the screen covers: one when the screen does not wrap in the
        // buffer, two when it wraps on one axis, four when it wraps on both.
        if (endOffsetX > startOffsetX) {
            if (endOffsetY > startOffsetY) {
                addDirtyRect(startOffsetX / tileWidth, startOffsetY / tileHeight, endOffsetX / tileWidth, endOffsetY / tileHeight);
            }
            else {
                addDirtyRect(startOffsetX / tileWidth, 0, endOffsetX / tileWidth, MapView.visibleRows - 1 - startOffsetY / tileHeight);
                addDirtyRect(startOffsetX / tileWidth, MapView.visibleRows - startOffsetY / tileHeight, endOffsetX / tileWidth, MapView.visibleRows - 1);
            }
        }
        else if (endOffsetY > startOffsetY) {
            addDirtyRect(0, startOffsetY / tileHeight, MapView.visibleCols - 1 - startOffsetX / tileWidth, endOffsetY / tileHeight);
            addDirtyRect(MapView.visibleCols - startOffsetX / tileWidth, startOffsetY / tileHeight, MapView.visibleCols - 1, endOffsetY / tileHeight);
        }
        else {
            addDirtyRect(0, 0, MapView.visibleCols - 1 - startOffsetX / tileWidth, MapView.visibleRows - 1 - startOffsetY / tileHeight);
            addDirtyRect(MapView.visibleCols - startOffsetX / tileWidth, MapView.visibleRows - startOffsetY / tileHeight, MapView.visibleCols - 1, MapView.visibleRows - 1);
            addDirtyRect(MapView.visibleCols - startOffsetX / tileWidth, 0, MapView.visibleCols - 1, MapView.visibleRows - 1 - startOffsetY / tileHeight);
            addDirtyRect(0, MapView.visibleRows - startOffsetY / tileHeight, MapView.visibleCols - 1 - startOffsetX / tileWidth, MapView.visibleRows - 1);
        }
        // Holds the rectangle's buffer x and y and its width and height; it drives the tile copy
        // and is passed to each actor's paint call.
        final short[] tempRect = new short[4];
        for (int i = 0; i < dirtyRects.size(); ++i) {
            final int[] dirtyRect = (int[])dirtyRects.elementAt(i);
            tempRect[0] = (short)(dirtyRect[0] % bufferWidth);
            tempRect[1] = (short)(dirtyRect[1] % bufferHeight);
            tempRect[2] = (short)(dirtyRect[2] - dirtyRect[0]);
            tempRect[3] = (short)(dirtyRect[3] - dirtyRect[1]);
            // Restores the tile background for the rectangle before actors are drawn over it.
            GameUtil.drawRegion(backBufferGraphics, bufferImage, tempRect[0], tempRect[1], tempRect[0], tempRect[1], tempRect[2], tempRect[3], 0);
            // Actors overlapping the rectangle are repainted in this order: terrain objects, free
            // objects, then top objects in the sequence given by order.
            for (int j = 0; j < terrainObjects.size(); ++j) {
                final Actor actor = (Actor)terrainObjects.elementAt(j);
                // Positions are shifted right by 8 to get pixels, as getTerrain does.
                final int x = actor.posX >> 8;
                final int y = actor.posY >> 8;
                // The overlap test treats the actor's bounds as offsets from its position and uses
                // strict comparisons, so an actor that only touches an edge is skipped.
                if (x + actor.boundLeft < dirtyRect[2] && x + actor.boundRight > dirtyRect[0] && y + actor.boundTop < dirtyRect[3] && y + actor.boundBottom > dirtyRect[1]) {
                    final int xOff = x - dirtyRect[0];
                    final int yOff = y - dirtyRect[1];
                    int tempDirtyRectStartX = 0;
                    int tempDirtyRectStartY = 0;
                    // Maps the rectangle's left edge into the buffer: past the end takes the
                    // modulo, before the start adds one buffer width, otherwise subtracts the
                    // start. E.g. with a 256-pixel buffer and offsetX 300 the start is 256, and a
                    // left edge of 320 lands at 64.
                    if (dirtyRect[0] >= oldBufferEndX) {
                        tempDirtyRectStartX = dirtyRect[0] % bufferWidth;
                    }
                    else if (dirtyRect[0] < oldBufferStartX) {
                        tempDirtyRectStartX = dirtyRect[0] - oldBufferStartX + bufferWidth;
                    }
                    else {
                        tempDirtyRectStartX = dirtyRect[0] - oldBufferStartX;
                    }
                    if (dirtyRect[1] >= oldBufferEndY) {
                        tempDirtyRectStartY = dirtyRect[1] % bufferHeight;
                    }
                    else if (dirtyRect[1] < oldBufferStartY) {
                        tempDirtyRectStartY = dirtyRect[1] - oldBufferStartY + bufferHeight;
                    }
                    else {
                        tempDirtyRectStartY = dirtyRect[1] - oldBufferStartY;
                    }
                    // The actor is drawn at its offset from the rectangle's corner, measured from
                    // that buffer position.
                    actor.paint(backBufferGraphics, tempDirtyRectStartX + xOff, tempDirtyRectStartY + yOff, tempRect);
                }
            }
            // Same placement steps for free objects.
            for (int j = 0; j < freeObjects.size(); ++j) {
                final Actor actor = (Actor)freeObjects.elementAt(j);
                final int x = actor.posX >> 8;
                final int y = actor.posY >> 8;
                if (x + actor.boundLeft < dirtyRect[2] && x + actor.boundRight > dirtyRect[0] && y + actor.boundTop < dirtyRect[3] && y + actor.boundBottom > dirtyRect[1]) {
                    final int xOff = x - dirtyRect[0];
                    final int yOff = y - dirtyRect[1];
                    int tempDirtyRectStartX = 0;
                    int tempDirtyRectStartY = 0;
                    if (dirtyRect[0] >= oldBufferEndX) {
                        tempDirtyRectStartX = dirtyRect[0] % bufferWidth;
                    }
                    else if (dirtyRect[0] < oldBufferStartX) {
                        tempDirtyRectStartX = dirtyRect[0] - oldBufferStartX + bufferWidth;
                    }
                    else {
                        tempDirtyRectStartX = dirtyRect[0] - oldBufferStartX;
                    }
                    if (dirtyRect[1] >= oldBufferEndY) {
                        tempDirtyRectStartY = dirtyRect[1] % bufferHeight;
                    }
                    else if (dirtyRect[1] < oldBufferStartY) {
                        tempDirtyRectStartY = dirtyRect[1] - oldBufferStartY + bufferHeight;
                    }
                    else {
                        tempDirtyRectStartY = dirtyRect[1] - oldBufferStartY;
                    }
                    actor.paint(backBufferGraphics, tempDirtyRectStartX + xOff, tempDirtyRectStartY + yOff, tempRect);
                }
            }
            for (int j = 0; j < topObjects.size(); ++j) {
                // Top objects are visited through order, so order needs at least one row per
                // element of topObjects, with the element index in column 4.
                final Actor actor = (Actor)topObjects.elementAt(order[j][4]);
                final int x = actor.posX >> 8;
                final int y = actor.posY >> 8;
                if (x + actor.boundLeft < dirtyRect[2] && x + actor.boundRight > dirtyRect[0] && y + actor.boundTop < dirtyRect[3] && y + actor.boundBottom > dirtyRect[1]) {
                    final int xOff = x - dirtyRect[0];
                    final int yOff = y - dirtyRect[1];
                    int tempDirtyRectStartX = 0;
                    int tempDirtyRectStartY = 0;
                    if (dirtyRect[0] >= oldBufferEndX) {
                        tempDirtyRectStartX = dirtyRect[0] % bufferWidth;
                    }
                    else if (dirtyRect[0] < oldBufferStartX) {
                        tempDirtyRectStartX = dirtyRect[0] - oldBufferStartX + bufferWidth;
                    }
                    else {
                        tempDirtyRectStartX = dirtyRect[0] - oldBufferStartX;
                    }
                    if (dirtyRect[1] >= oldBufferEndY) {
                        tempDirtyRectStartY = dirtyRect[1] % bufferHeight;
                    }
                    else if (dirtyRect[1] < oldBufferStartY) {
                        tempDirtyRectStartY = dirtyRect[1] - oldBufferStartY + bufferHeight;
                    }
                    else {
                        tempDirtyRectStartY = dirtyRect[1] - oldBufferStartY;
                    }
                    actor.paint(backBufferGraphics, tempDirtyRectStartX + xOff, tempDirtyRectStartY + yOff, tempRect);
                }
            }
        }
    }

    /**
     * Gathers the dirty cells in the inclusive grid range into rectangles, clears them, and adds
     * each rectangle in map pixels to dirtyRects.
     */
    private static void addDirtyRect(final int sia, final int sja, final int eia, final int eja) {
        // First visible tile, used to turn grid cells back into map pixels.
        final int startI = offsetX / tileWidth;
        final int startJ = offsetY / tileHeight;
        final int sai = GameUtil.clamp(sia, 0, MapView.visibleCols - 1);
        final int eai = GameUtil.clamp(eia, 0, MapView.visibleCols - 1);
        final int saj = GameUtil.clamp(sja, 0, MapView.visibleRows - 1);
        final int eaj = GameUtil.clamp(eja, 0, MapView.visibleRows - 1);
        // Row-major scan; each dirty cell not yet absorbed into a rectangle starts a new one.
        for (int j = saj; j <= eaj; ++j) {
            for (int i = sai; i <= eai; ++i) {
                if (dirtyGrid[i][j]) {
                    // Extend right along the first row, then down while each row stays at least as wide
                    boolean startStable = true;
                    // endMeetNoDirty becomes the last column of the run on the first row;
                    // endColStable walks down one row at a time.
                    int endMeetNoDirty = i;
                    int endColStable = j;
                    int endRow;
                    while (true) {
                        int tempEndMeetNoDirty;
                        // Counts consecutive dirty cells from column i on the current row; it
                        // starts at i - 1, so a clean cell at i gives an end before i.
                        for (tempEndMeetNoDirty = i - 1; tempEndMeetNoDirty + 1 <= eai && dirtyGrid[tempEndMeetNoDirty + 1][endColStable]; ++tempEndMeetNoDirty) {}
                        if (startStable) {
                            endMeetNoDirty = tempEndMeetNoDirty;
                            startStable = false;
                        }
                        else if (tempEndMeetNoDirty < endMeetNoDirty) {
                            // Ends at the first row whose run is shorter than the first row's. A
                            // longer run is accepted, but the rectangle keeps the first row's
                            // width, e.g. runs ending at columns 5, 6 and 3 on three rows give
                            // columns i..5 over the first two rows.
                            endRow = endColStable - 1;
                            break;
                        }
                        // The last row of the range also ends the rectangle.
                        if (endColStable + 1 > eaj) {
                            endRow = endColStable;
                            break;
                        }
                        ++endColStable;
                    }
                    // Stored in map pixels with exclusive right and bottom edges.
                    dirtyRectBuffer[MapView.dirtyRectCount][0] = startI * tileWidth + i * tileWidth;
                    dirtyRectBuffer[MapView.dirtyRectCount][1] = startJ * tileHeight + j * tileHeight;
                    dirtyRectBuffer[MapView.dirtyRectCount][2] = startI * tileWidth + (endMeetNoDirty + 1) * tileWidth;
                    dirtyRectBuffer[MapView.dirtyRectCount][3] = startJ * tileHeight + (endRow + 1) * tileHeight;
                    // The vector holds a reference to the reused slot, not a copy.
                    dirtyRects.addElement(dirtyRectBuffer[MapView.dirtyRectCount]);
                    ++MapView.dirtyRectCount;
                    // Clearing the covered cells stops later scan steps from emitting them again;
                    // cells outside the rectangle on accepted rows stay dirty and start rectangles
                    // of their own.
                    for (int row = j; row <= endRow; ++row) {
                        for (int col = i; col <= endMeetNoDirty; ++col) {
                            dirtyGrid[col][row] = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shifts the position right by 8 to get pixels and returns the raw base-layer byte of that
     * tile, or -1 outside the map. E.g. x = 12800 is pixel 50, which is tile column 3 with
     * 16-pixel tiles.
     */
    public static byte getTerrain(final int x, final int y) {
        final int px = x >> 8;
        final int py = y >> 8;
        if (px < 0 || px >= MapView.mapWidth || py < 0 || py >= MapView.mapHeight) {
            return -1;
        }
        return MapView.baseLayer[px / tileWidth * tileRows + py / tileHeight];
    }

    /**
     * In modes 1 and 2, copies the visible window from the buffer to the screen; otherwise paints
     * overlay and top tiles straight to it. Actors are drawn here only in modes 0 and 1, and
     * drawObjects casts each element to Actor, so the vectors must hold Actors rather than the
     * short[] records loadMap writes.
     */
    public static void drawMap(final Graphics graphics, final Vector terrainObjects, final Vector freeObjects, final Vector topObjects, final int[][] order) {
        if (renderMode == 2 || renderMode == 1) {
            // Screen edges in buffer coordinates; when an end is not past its start, the window
            // wraps on that axis.
            int startOffsetX = offsetX % bufferWidth;
            int startOffsetY = offsetY % bufferHeight;
            int endOffsetX = (offsetX + GameUtil.width) % bufferWidth;
            int endOffsetY = (offsetY + GameUtil.height) % bufferHeight;
            // Splits the copy at the wrap seam. With buffer width 256, screen 240 and offsetX 100,
            // start is 100 and end is 84, so 156 columns come from buffer x 100 to screen x 0 and
            // 84 from buffer x 0 to screen x 156.
            if (endOffsetX > startOffsetX) {
                if (endOffsetY > startOffsetY) {
                    blitBuffer(graphics, startOffsetX, startOffsetY, GameUtil.width, GameUtil.height, 0, 0);
                }
                else {
                    blitBuffer(graphics, startOffsetX, startOffsetY, GameUtil.width, GameUtil.height - endOffsetY, 0, 0);
                    blitBuffer(graphics, startOffsetX, 0, GameUtil.width, endOffsetY, 0, GameUtil.height - endOffsetY);
                }
            }
            else if (endOffsetY > startOffsetY) {
                blitBuffer(graphics, startOffsetX, startOffsetY, GameUtil.width - endOffsetX, GameUtil.height, 0, 0);
                blitBuffer(graphics, 0, startOffsetY, endOffsetX, GameUtil.height, GameUtil.width - endOffsetX, 0);
            }
            else {
                // Wrapping on both axes sends the four corner pieces of the buffer to the four
                // quarters of the screen.
                blitBuffer(graphics, startOffsetX, startOffsetY, GameUtil.width - endOffsetX, GameUtil.height - endOffsetY, 0, 0);
                blitBuffer(graphics, startOffsetX, 0, GameUtil.width - endOffsetX, endOffsetY, 0, GameUtil.height - endOffsetY);
                blitBuffer(graphics, 0, startOffsetY, endOffsetX, GameUtil.height - endOffsetY, GameUtil.width - endOffsetX, 0);
                blitBuffer(graphics, 0, 0, endOffsetX, endOffsetY, GameUtil.width - endOffsetX, GameUtil.height - endOffsetY);
            }
            // Mode 1 draws actors over the copied tiles; in mode 2 they are already in the back
            // buffer.
            if (renderMode == 1) {
                drawObjects(graphics, offsetX, offsetY, terrainObjects, null);
                drawObjects(graphics, offsetX, offsetY, freeObjects, null);
                drawObjects(graphics, offsetX, offsetY, topObjects, order);
                return;
            }
        }
        else {
            // Direct mode walks every tile row and column touching the screen and skips those
            // outside the map.
            int layerValue = 0;
            int translateX = offsetX;
            int translateY = offsetY;
            final int startCol = translateX / tileWidth;
            final int startRow = translateY / tileHeight;
            // The end is inclusive, so a partly shown last tile is drawn.
            final int endCol = (translateX + GameUtil.width) / tileWidth;
            final int endRow = (translateY + GameUtil.height) / tileHeight;
            int index;
            int x;
            int y = startRow * tileHeight;
            for (int i = startRow; i <= endRow; ++i) {
                if (i < 0 || i >= tileRows) {
                    y += tileHeight;
                    continue;
                }
                x = startCol * tileWidth;
                for (int col = startCol; col <= endCol; ++col) {
                    if (col < 0 || col >= tileCols) {
                        x += tileWidth;
                        continue;
                    }
                    // The overlay tile is drawn first, then the top tile over it; a value of 0
                    // draws nothing.
                    if ((layerFlags & 0x2) != 0x0) {
                        layerValue = getLayerValue((byte)2, col, i);
                        if (layerValue > 0) {
                            --layerValue;
                            // Style entry v - 1 starts at index (v - 1) * 6, e.g. v = 3 reads
                            // styleTable[12..17].
                            index = layerValue * 6;
                            short resID = MapView.styleTable[index];
                            final short srcX = MapView.styleTable[index + 1];
                            final short srcY = MapView.styleTable[index + 2];
                            final short srcWidth = MapView.styleTable[index + 3];
                            final short srcHeight = MapView.styleTable[index + 4];
                            final short paintPosition = MapView.styleTable[index + 5];
                            final short resType = GameUtil.getResType(resID);
                            // Type 1 from GameUtil.getResType paints a solid rectangle whose
                            // colour has srcX in the high 16 bits and srcY in the low 16; type 0
                            // draws the image region.
                            if (resType == 1) {
                                // Precedence gives srcX << 16 | (srcY & 0xFFFF), e.g. srcX 0x00FF
                                // and srcY 0x8000 give 0x00FF8000.
                                GameUtil.fillRect(graphics, x - translateX, y - translateY, srcWidth, srcHeight, srcX << 16 | srcY & 0xFFFF);
                            }
                            else if (resType == 0) {
                                GameUtil.drawRegion(graphics, MapView.mapImages[resID].getImage(), x - translateX, y - translateY, srcX, srcY, srcWidth, srcHeight, paintPosition);
                            }
                            else {
                                // Any other type leaves the tile unpainted.
                                new StringBuffer().append("Error resType:").append(resType).toString();
                            }
                        }
                    }
                    if ((layerFlags & 0x4) != 0x0) {
                        layerValue = getLayerValue((byte)4, col, i);
                        if (layerValue > 0) {
                            --layerValue;
                            index = layerValue * 6;
                            short resID = MapView.styleTable[index];
                            final short srcX = MapView.styleTable[index + 1];
                            final short srcY = MapView.styleTable[index + 2];
                            final short srcWidth = MapView.styleTable[index + 3];
                            final short srcHeight = MapView.styleTable[index + 4];
                            final short paintPosition = MapView.styleTable[index + 5];
                            final short resType = GameUtil.getResType(resID);
                            if (resType == 1) {
                                // Addition gives the same colour as the overlay's OR, since the
                                // low 16 bits of srcX << 16 are zero.
                                GameUtil.fillRect(graphics, x - translateX, y - translateY, srcWidth, srcHeight, (srcX << 16) + (srcY & 0xFFFF));
                            }
                            else if (resType == 0) {
                                GameUtil.drawRegion(graphics, MapView.mapImages[resID].getImage(), x - translateX, y - translateY, srcX, srcY, srcWidth, srcHeight, paintPosition);
                            }
                            else {
                                new StringBuffer().append("Error resType:").append(resType).toString();
                            }
                        }
                    }
                    x += tileWidth;
                }
                y += tileHeight;
            }
            // Objects are drawn after all tiles, top objects last.
            drawObjects(graphics, translateX, translateY, terrainObjects, null);
            drawObjects(graphics, translateX, translateY, freeObjects, null);
            drawObjects(graphics, translateX, translateY, topObjects, order);
        }
    }

    /**
     * Paints into the wrap-around cache only the tile columns and rows that came into view since
     * the last call, or the whole cache after centerOn or unload; in mode 2 the painted area is
     * also marked dirty.
     */
    public static void refresh() {
        if (renderMode != 2 && renderMode != 1) {
            return;
        }
        final int bufferStartX = offsetX / tileWidth;
        final int bufferStartY = offsetY / tileHeight;
        // Last column shown is the first plus the screen width rounded up in tiles, capped at the
        // map edge; with 240 pixels and 16-pixel tiles, a start of 4 gives 19.
        int bufferEndX = bufferStartX + (GameUtil.width + tileWidth - 1) / tileWidth;
        if (bufferEndX >= tileCols) {
            bufferEndX = tileCols - 1;
        }
        int bufferEndY = bufferStartY + (GameUtil.height + tileHeight - 1) / tileHeight;
        if (bufferEndY >= tileRows) {
            bufferEndY = tileRows - 1;
        }
        // A full redraw clears the cache to fillColor, paints every visible tile and, in mode 2,
        // copies the result to the back buffer.
        if (fullRedraw) {
            GameUtil.fillRect(bufferGraphics, 0, 0, bufferWidth, bufferHeight, fillColor);
            fullRedraw = false;
            drawTiles(bufferGraphics, bufferStartX, bufferStartY, bufferEndX, bufferEndY);
            if (renderMode == 2) {
                GameUtil.drawRegion(backBufferGraphics, bufferImage, 0, 0, 0, 0, bufferImage.getWidth(), bufferImage.getHeight(), 0);
                markDirty(bufferStartX * tileWidth, bufferStartY * tileHeight, (bufferEndX + 1) * tileWidth, (bufferEndY + 1) * tileHeight);
            }
            // Recording the range here means the column and row checks below find nothing new.
            lastStartCol = bufferStartX;
            lastStartRow = bufferStartY;
            lastEndCol = bufferEndX;
            lastEndRow = bufferEndY;
        }
        // Columns are handled before rows; corner tiles exposed by a diagonal move fall in both
        // ranges and are painted twice.
        if (lastStartCol != bufferStartX) {
            int startIndex = 0;
            int endIndex = 0;
            // Moving right paints from the old last column + 1 to the new last; moving left paints
            // from the new first to the old first - 1. E.g. old range 3..18 with new start 4 and
            // end 19 paints only column 19.
            if (lastStartCol < bufferStartX) {
                startIndex = lastEndCol + 1;
                endIndex = bufferEndX;
            }
            else {
                startIndex = bufferStartX;
                endIndex = lastStartCol - 1;
            }
            drawTiles(bufferGraphics, startIndex, bufferStartY, endIndex, bufferEndY);
            if (renderMode == 2) {
                markDirty(startIndex * tileWidth, bufferStartY * tileHeight, (endIndex + 1) * tileWidth, (bufferEndY + 1) * tileHeight);
            }
            lastStartCol = bufferStartX;
            lastEndCol = bufferEndX;
        }
        // Same rule for rows, spanning the current column range.
        if (lastStartRow != bufferStartY) {
            int startIndex = 0;
            int endIndex = 0;
            if (lastStartRow < bufferStartY) {
                startIndex = lastEndRow + 1;
                endIndex = bufferEndY;
            }
            else {
                startIndex = bufferStartY;
                endIndex = lastStartRow - 1;
            }
            drawTiles(bufferGraphics, bufferStartX, startIndex, bufferEndX, endIndex);
            if (renderMode == 2) {
                markDirty(bufferStartX * tileWidth, startIndex * tileHeight, (bufferEndX + 1) * tileWidth, (endIndex + 1) * tileHeight);
            }
            lastStartRow = bufferStartY;
            lastEndRow = bufferEndY;
        }
    }

    /**
     * Paints the inclusive tile range into the wrap-around buffer at positions taken modulo the
     * buffer size, so tile column c lands at (c * tileWidth) % bufferWidth.
     */
    private static void drawTiles(final Graphics graphics, final int xStart, final int yStart, final int xEnd, final int yEnd) {
        int layerValue = 0;
        int index = 0;
        final int startCol = GameUtil.clamp(xStart, 0, tileCols);
        final int endCol = GameUtil.clamp(xEnd, 0, tileCols);
        final int startRow = GameUtil.clamp(yStart, 0, tileRows);
        final int endRow = GameUtil.clamp(yEnd, 0, tileRows);
        // Starting position in the cache, e.g. row 20 with 16-pixel tiles and a 256-pixel buffer
        // lands at 320 % 256 = 64.
        int y = startRow * tileHeight % bufferHeight;
        for (int i = startRow; i <= endRow; ++i) {
            if (i < 0 || i >= tileRows) {
                continue;
            }
            int x = startCol * tileWidth % bufferWidth;
            for (int col2 = startCol; col2 <= endCol; ++col2) {
                if (col2 < 0 || col2 >= tileCols) {
                    continue;
                }
                // Clears the cell first, so the tile that used to occupy this wrapped position
                // does not show through.
                GameUtil.fillRect(graphics, x, y, tileWidth, tileHeight, fillColor);
                if ((layerFlags & 0x2) != 0x0) {
                    layerValue = getLayerValue((byte)2, col2, i);
                    if (layerValue > 0) {
                        --layerValue;
                        index = layerValue * 6;
                        final short resID = MapView.styleTable[index];
                        final short srcX = MapView.styleTable[index + 1];
                        final short srcY = MapView.styleTable[index + 2];
                        final short srcWidth = MapView.styleTable[index + 3];
                        final short srcHeight = MapView.styleTable[index + 4];
                        final short paintPosition = MapView.styleTable[index + 5];
                        final short resType = GameUtil.getResType(resID);
                        if (resType == 1) {
                            GameUtil.fillRect(graphics, x, y, srcWidth, srcHeight, srcX << 16 | srcY & 0xFFFF);
                        }
                        else if (resType == 0) {
                            // Image ids go through the map's remap table before drawing; an id
                            // outside the dictionary leaves the cell showing fillColor.
                            final int imageID = remapImage(resID);
                            if (MapView.mapImages != null && imageID >= 0 && imageID < MapView.mapImages.length) {
                                GameUtil.drawRegion(graphics, MapView.mapImages[imageID].getImage(), x, y, srcX, srcY, srcWidth, srcHeight, paintPosition);
                            }
                        }
                        else {
                            new StringBuffer().append("Error resType:").append(resType).toString();
                        }
                    }
                }
                if ((layerFlags & 0x4) != 0x0) {
                    layerValue = getLayerValue((byte)4, col2, i);
                    if (layerValue > 0) {
                        --layerValue;
                        index = layerValue * 6;
                        final short resID = MapView.styleTable[index];
                        final short srcX = MapView.styleTable[index + 1];
                        final short srcY = MapView.styleTable[index + 2];
                        final short srcWidth = MapView.styleTable[index + 3];
                        final short srcHeight = MapView.styleTable[index + 4];
                        final short paintPosition = MapView.styleTable[index + 5];
                        final short resType = GameUtil.getResType(resID);
                        if (resType == 1) {
                            GameUtil.fillRect(graphics, x, y, srcWidth, srcHeight, (srcX << 16) + (srcY & 0xFFFF));
                        }
                        else if (resType == 0) {
                            GameUtil.drawRegion(graphics, MapView.mapImages[remapImage(resID)].getImage(), x, y, srcX, srcY, srcWidth, srcHeight, paintPosition);
                        }
                        else {
                            new StringBuffer().append("Error resType:").append(resType).toString();
                        }
                    }
                }
                // Wraps x back to the buffer's left edge instead of taking a modulo for each tile.
                if ((x += tileWidth) >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            if ((y += tileHeight) >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }

    /**
     * Draws each non-null actor with the view offset; when order is given, element order[i][4] is
     * drawn at step i, so order sets the painting sequence.
     */
    private static void drawObjects(final Graphics graphics, final int offsetX, final int offsetY, final Vector objectSet, final int[][] order) {
        if (order != null) {
            for (int i = 0; i < objectSet.size(); ++i) {
                final Actor actor = (Actor)objectSet.elementAt(order[i][4]);
                if (actor != null) {
                    actor.draw(graphics, offsetX, offsetY);
                }
            }
            return;
        }
        for (int i = 0; i < objectSet.size(); ++i) {
            final Actor actor = (Actor)objectSet.elementAt(i);
            if (actor != null) {
                actor.draw(graphics, offsetX, offsetY);
            }
        }
    }

    /**
     * Returns the tile byte as 0..255 from the layer whose flag value is given (1, 2 or 4), or -1
     * for a position outside the map or any other layer value.
     */
    private static int getLayerValue(final byte layer, final int x, final int y) {
        if (x < 0 || x >= MapView.tileCols || y < 0 || y >= MapView.tileRows) {
            return -1;
        }
        if (layer == 1) {
            return MapView.baseLayer[x * MapView.tileRows + y] & 0xFF;
        }
        if (layer == 2) {
            return MapView.overlayLayer[x * MapView.tileRows + y] & 0xFF;
        }
        if (layer == 4) {
            return MapView.topLayer[x * MapView.tileRows + y] & 0xFF;
        }
        return -1;
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that buffer point
     * (sx, sy) lands on (dx, dy); the clip stays set after the call.
     */
    private static void blitBuffer(final Graphics graphics, final int sx, final int sy, final int width, final int height, final int dx, final int dy) {
        if (graphics == null) {
            return;
        }
        graphics.setClip(dx, dy, width, height);
        if (1 == renderMode) {
            graphics.drawImage(bufferImage, dx - sx, dy - sy, 0);
        }
        if (2 == renderMode) {
            graphics.drawImage(backBufferImage, dx - sx, dy - sy, 0);
        }
    }

    /**
     * Moves the view so that (focusX, focusY) stays near the screen centre and returns true if
     * either offset changed after clamping.
     */
    public static boolean scrollToward(final int focusX, final int focusY) {
        MapView.prevOffsetX = MapView.offsetX;
        MapView.prevOffsetY = MapView.offsetY;
        final int hcx = GameUtil.width / 2;
        final int hcy = GameUtil.height / 2;
        // Beyond scrollMargin the view jumps so the focus sits exactly at the margin; inside it,
        // the offset moves one eighth of the gap per call. With centre 120 and margin 20, a gap of
        // 30 snaps to 20, a gap of 12 moves 1 pixel, and a gap under 8 moves nothing because the
        // division truncates.
        if (focusX - MapView.offsetX > hcx) {
            if (focusX - MapView.offsetX - hcx > MapView.scrollMargin) {
                MapView.offsetX = focusX - hcx - MapView.scrollMargin;
            }
            else {
                MapView.offsetX += (focusX - MapView.offsetX - hcx) / 8;
            }
        }
        else if (focusX - MapView.offsetX < hcx) {
            // Mirror case for a focus left of centre; the division truncates toward zero here too.
            if (focusX - MapView.offsetX - hcx < -MapView.scrollMargin) {
                MapView.offsetX = focusX - hcx + MapView.scrollMargin;
            }
            else {
                MapView.offsetX += (focusX - MapView.offsetX - hcx) / 8;
            }
        }
        // The vertical axis follows the same rules.
        if (focusY - MapView.offsetY > hcy) {
            if (focusY - MapView.offsetY - hcy > MapView.scrollMargin) {
                MapView.offsetY = focusY - hcy - MapView.scrollMargin;
            }
            else {
                MapView.offsetY += (focusY - MapView.offsetY - hcy) / 8;
            }
        }
        else if (focusY - MapView.offsetY < hcy) {
            if (focusY - MapView.offsetY - hcy < -MapView.scrollMargin) {
                MapView.offsetY = focusY - hcy + MapView.scrollMargin;
            }
            else {
                MapView.offsetY += (focusY - MapView.offsetY - hcy) / 8;
            }
        }
        clampOffset();
        if (MapView.prevOffsetX == MapView.offsetX && MapView.prevOffsetY == MapView.offsetY) {
            return false;
        }
        return true;
    }

    /**
     * Keeps the view inside the map, with offsetX in 0..mapWidth - width and offsetY likewise.
     */
    private static void clampOffset() {
        if (MapView.offsetX < 0) {
            MapView.offsetX = 0;
        }
        // This check runs after the lower bound, so a map narrower than the screen ends with a
        // negative offset, e.g. mapWidth 200 with a 240-pixel screen gives -40.
        if (MapView.offsetX > MapView.mapWidth - GameUtil.width) {
            MapView.offsetX = MapView.mapWidth - GameUtil.width;
        }
        if (MapView.offsetY < 0) {
            MapView.offsetY = 0;
        }
        if (MapView.offsetY > MapView.mapHeight - GameUtil.height) {
            MapView.offsetY = MapView.mapHeight - GameUtil.height;
        }
    }

}

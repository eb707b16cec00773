/*
 * Loads one layer record from /layer.dat and draws a scrolling tile map through an off-screen
 * buffer that wraps in both directions. load must run before draw. The first load creates the
 * static buffer that every TileMap shares, and each load marks the map for a full redraw. draw
 * works out the visible tile range, repaints only columns and rows newly exposed since the last
 * call, then copies the buffer to the screen. Both cell layers use one tileset image, cached
 * statically by id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap {

    private static Image2 bufferImage;
    private static Graphics2 bufferGraphics;
    private Image2[] tileImages;
    private int[] tileCols;
    public int tileWidth;
    public int tileHeight;
    private int tileImageId;
    private int tileImage2Id;
    private int viewX0;
    private int viewY0;
    private int viewX1;
    private int viewY1;
    /**
     * Two 64-bit masks read from the layer record and exposed to callers.
     */
    public long spriteMaskLow;
    public long spriteMaskHigh;
    public int cols;
    public int rows;
    public byte[] tileIndices;
    /**
     * Two cell layers in row-major order. In each entry, bit 15 is flipX, bit 14 is flipY and the
     * low 10 bits are the tile index; -1 means empty.
     */
    private short[][] cells;
    private boolean needsFullRedraw;
    public int layer;
    /**
     * The last tileset loaded, kept so that maps with the same image id skip reloading.
     */
    private static Image2 cachedTile = null;
    private static int cachedTileId = -1;

    public TileMap(int layer) {
        this.layer = layer;
    }

    public final void load() throws IOException {
        DataInputStream dis = XTools.openResource("/layer.dat");
        // The header is a layer count followed by one int offset per layer. Layer n starts
        // offsets[n-1] bytes past the header, and layer 0 starts right after it.
        int layerCount = dis.readUnsignedShort();
        int[] offsets = new int[layerCount];
        for (int i = 0; i < layerCount; i++) {
            offsets[i] = dis.readInt();
        }
        if (layer > 0) {
            dis.skip(offsets[layer - 1]);
        }
        spriteMaskLow = dis.readLong();
        spriteMaskHigh = dis.readLong();
        tileImageId = dis.readUnsignedByte();
        tileImage2Id = dis.readUnsignedByte();
        cols = dis.readUnsignedShort();
        rows = dis.readUnsignedShort();
        tileWidth = dis.readUnsignedByte();
        tileHeight = dis.readUnsignedByte();
        // The whole of cell layer 0 is read, then the whole of layer 1.
        cells = new short[2][cols * rows];
        for (int i = 0; i < cells[0].length; i++) {
            cells[0][i] = dis.readShort();
        }
        for (int i = 0; i < cells[1].length; i++) {
            cells[1][i] = dis.readShort();
        }
        tileIndices = new byte[cols * rows];
        for (int i = 0; i < tileIndices.length; i++) {
            tileIndices[i] = dis.readByte();
        }
        dis.close();

        tileImages = new Image2[cells.length];
        tileCols = new int[tileImages.length];
        if (cachedTileId != tileImageId) {
            cachedTile = Image2.load(new StringBuffer().append("/").append(Game.getString(tileImageId)).toString());
            cachedTileId = tileImageId;
        }
        tileImages[0] = cachedTile;
        tileCols[0] = tileImages[0].getWidth() / tileWidth;
        // Both layers must share one tileset; otherwise the error is reported and tileImages[1]
        // stays null.
        if (tileImage2Id == tileImageId) {
            tileImages[1] = tileImages[0];
            tileCols[1] = tileCols[0];
        } else {
            XTools.showError("title error. tileImage2Id != tileImageId", new IllegalArgumentException());
        }

        if (bufferImage == null) {
            int screenW = Input.screenWidth();
            int screenH = Input.screenHeight();
            // The buffer is the screen size rounded up, plus at least one spare tile. For example,
            // screen 240 with 16-pixel tiles gives (240+31)/16 = 16 tiles, so 256 pixels. It is
            // sized once, from the first map loaded.
            int bufW = ((screenW + (tileWidth << 1) - 1) / tileWidth) * tileWidth;
            int bufH = ((screenH + (tileHeight << 1) - 1) / tileHeight) * tileHeight;
            bufferImage = Image2.create(bufW, bufH);
            bufferGraphics = bufferImage.getGraphics();
        }

        needsFullRedraw = true;

        // Cells pointing past the tileset are emptied. For example, a 128x64 image of 16-pixel
        // tiles has 32 tiles, so index 40 becomes -1.
        int maxTileIdx = tileCols[0] * (tileImages[0].getHeight() / tileHeight);
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                short entry;
                if ((entry = cells[i][j]) != -1 && (entry & 0x3FF) >= maxTileIdx) {
                    cells[i][j] = -1;
                }
            }
        }
    }

    public final void draw(Graphics2 g, int x, int y) {
        int bufW = bufferImage.getWidth();
        int bufH = bufferImage.getHeight();
        int screenW = Input.screenWidth();
        int screenH = Input.screenHeight();

        // The shift by 4 converts pixels to 16-pixel tiles; x 100 gives column 6.
        int startCol = x >> 4;
        int startRow = y >> 4;
        int endCol = (x + screenW) >> 4;
        int endRow = (y + screenH) >> 4;
        if (endCol >= cols) {
            endCol = cols - 1;
        }
        if (endRow >= rows) {
            endRow = rows - 1;
        }
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }

        // The first draw after load repaints the whole visible range into the buffer.
        if (needsFullRedraw) {
            needsFullRedraw = false;
            redrawRegion(startCol, startRow, endCol, endRow);
            viewX0 = startCol;
            viewY0 = startRow;
            viewX1 = endCol;
            viewY1 = endRow;
        } else {
            if (viewX0 != startCol || viewX1 != endCol) {
                int redrawStartCol;
                int redrawEndCol;
                // When scrolling left, columns startCol to viewX0-1 are repainted; otherwise
                // columns viewX1+1 to endCol are. For example, a view moving from 6..21 to 5..20
                // repaints column 5.
                if (viewX0 >= startCol && viewX1 >= endCol) {
                    redrawStartCol = startCol;
                    redrawEndCol = viewX0 - 1;
                } else {
                    redrawStartCol = viewX1 + 1;
                    redrawEndCol = endCol;
                }
                redrawRegion(redrawStartCol, startRow, redrawEndCol, endRow);
                viewX0 = startCol;
                viewX1 = endCol;
            }

            // Rows are handled the same way, over the updated column range.
            if (viewY0 != startRow || viewY1 != endRow) {
                int redrawStartRow;
                int redrawEndRow;
                if (viewY0 >= startRow && viewY1 >= endRow) {
                    redrawStartRow = startRow;
                    redrawEndRow = viewY0 - 1;
                } else {
                    redrawStartRow = viewY1 + 1;
                    redrawEndRow = endRow;
                }
                redrawRegion(startCol, redrawStartRow, endCol, redrawEndRow);
                viewY0 = startRow;
                viewY1 = endRow;
            }
        }

        // The buffer wraps around in both directions, so it is copied in up to four pieces.
        int srcX = x % bufW;
        int srcY = y % bufH;
        // Example: bufW 256, screenW 240 and x 100 give srcX 100 and wrapX 84. The first piece is
        // 156 pixels wide from buffer x 100, and the second is 84 pixels from buffer x 0.
        int wrapX = (x + screenW) % bufW;
        int wrapY = (y + screenH) % bufH;
        // wrapX greater than srcX means the view does not cross the buffer's right edge.
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                drawTile(g, srcX, srcY, screenW, screenH, 0, 0);
            } else {
                drawTile(g, srcX, srcY, screenW, screenH - wrapY, 0, 0);
                drawTile(g, srcX, 0, screenW, wrapY, 0, screenH - wrapY);
            }
        } else if (wrapY > srcY) {
            drawTile(g, srcX, srcY, screenW - wrapX, screenH, 0, 0);
            drawTile(g, 0, srcY, wrapX, screenH, screenW - wrapX, 0);
        } else {
            drawTile(g, srcX, srcY, screenW - wrapX, screenH - wrapY, 0, 0);
            drawTile(g, srcX, 0, screenW - wrapX, wrapY, 0, screenH - wrapY);
            drawTile(g, 0, srcY, wrapX, screenH - wrapY, screenW - wrapX, 0);
            drawTile(g, 0, 0, wrapX, wrapY, screenW - wrapX, screenH - wrapY);
        }
    }

    /**
     * Copies one rectangle of the buffer to the screen at (dstX, dstY).
     */
    private static void drawTile(Graphics2 g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        g.drawRegion(bufferImage, srcX, srcY, w, h, false, false, dstX, dstY, 20);
    }

    /**
     * Paints tiles into the buffer at positions taken modulo the buffer size, so each map cell
     * always lands in the same buffer slot. Positions use a 16-pixel shift, while the step between
     * tiles uses tileWidth.
     */
    private void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
        int bufW = bufferImage.getWidth();
        int bufH = bufferImage.getHeight();
        int startTileX = (startCol << 4) % bufW;
        for (int layer = 0; layer < cells.length; layer++) {
            for (int row = startRow; row <= endRow; row++) {
                // Rows past the map end are skipped; columns rely on draw's clamping.
                if (row >= rows) {
                    continue;
                }
                int dstX = startTileX;
                int dstY;
                if ((dstY = (row << 4) % bufH) >= bufH) {
                    dstY -= bufH;
                }
                for (int col = startCol; col <= endCol; col++) {
                    short entry;
                    // An empty cell paints nothing, leaving whatever that buffer slot already
                    // held, but still advances dstX to keep columns aligned.
                    if ((entry = cells[layer][row * cols + col]) == -1) {
                        dstX += tileWidth;
                        if (dstX >= bufW) {
                            dstX -= bufW;
                        }
                        continue;
                    }
                    boolean flipX = (entry & 0x8000) != 0;
                    boolean flipY = (entry & 0x4000) != 0;
                    short tileIdx;
                    // Converts the tile index to source pixels. For example, index 19 with 8 tiles
                    // per row gives srcX 48 and srcY 32.
                    int srcX = ((tileIdx = (short) (entry & 0x3FF)) % tileCols[layer]) << 4;
                    int srcY = (tileIdx / tileCols[layer]) << 4;
                    bufferGraphics.drawRegion(tileImages[layer], srcX, srcY, tileWidth, tileHeight, flipX, flipY, dstX, dstY, 20);
                    dstX += tileWidth;
                    if (dstX >= bufW) {
                        dstX -= bufW;
                    }
                }
            }
        }
    }
}

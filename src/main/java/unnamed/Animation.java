/*
 * Parses animation data and draws it from a sprite sheet, using three tables: source rectangles in
 * the image, part sets that place those rectangles with offsets and flip bits, and sequences whose
 * entries point at part sets. Both constructors feed the stream to readFrames. readFrames fills
 * the tables and then precomputes a bounding box for each sequence, overall bounds, and a
 * per-sequence count taken from the high bits of each entry. The image comes either from the
 * shared static cache, keyed by an id read from the stream, or from a per-instance load. draw
 * blits one part set clipped to the image size.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Animation {

    /**
     * Shared image cache indexed by the id read in the stream constructor, so an image is loaded
     * once and reused by every Animation with the same id; ids must be below 72.
     */
    public static Image2[] images = new Image2[72];
    private int animId;
    private int imageIndex;
    /**
     * Four shorts per rectangle: x, y, width and height inside the source image.
     */
    private short[] frameRects;
    /**
     * One array per part set, with four shorts per part: rectangle index, flip bits (bit 0
     * horizontal, bit 1 vertical), x offset and y offset from the anchor.
     */
    private short[][] frameParts;
    /**
     * Each entry keeps a part-set index in its low 10 bits and a count in its upper 6 bits.
     */
    public short[][] frameSeqs;
    /**
     * Two bytes per sequence, each the high byte of one of the two shorts that follow the sequence
     * entries.
     */
    private byte[] frameFlags;
    public Image2 image;
    public short width;
    public  short height;
    private String imagePath;
    private short[] frameMinX;
    private short[] frameMinY;
    private short[] frameMaxX;
    private short[] frameMaxY;
    private short[] partCount;
    /**
     * Start at the opposite extremes so the first sequence's box replaces them; with no sequences
     * they keep these values.
     */
    private short boundsMinX = 32767;
    private short boundsMinY = 32767;
    private short boundsMaxX = -32768;
    private short boundsMaxY = -32768;

    /**
     * The animId argument is ignored, because the id is read from the stream. A failed read is
     * passed to XTools.showError, and the object is left partly built.
     */
    public Animation(int animId, DataInputStream dis) {
        try {
            this.animId = dis.readUnsignedShort();
            imageIndex = this.animId;
            if (images[imageIndex] == null) {
                String imgPath = Game.getString(this.animId);
                images[imageIndex] = Image2.load(new StringBuffer().append("/").append(imgPath).toString());
            }
            width = (short) images[imageIndex].getWidth();
            height = (short) images[imageIndex].getHeight();
            readFrames(dis);
        } catch (IOException e) {
            XTools.showError("Animation(int,DataInputStream) throw exption.", e);
        }
    }

    /**
     * The own image is loaded only when loadImage is set. Otherwise image stays null and draw uses
     * the shared cache slot at imageIndex.
     */
    public Animation(String baseName, int unusedIndex, boolean loadImage) {
        // Reads "<baseName>.bin", whose first field is a UTF image name; the image path is that
        // name with ".png" appended and no leading "/" added.
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(baseName);
            sb.append(".bin");
            DataInputStream dis = XTools.openResource(sb.toString());
            String name = dis.readUTF();
            readFrames(dis);
            dis.close();
            sb.delete(0, sb.length());
            sb.append(name);
            sb.append(".png");
            imagePath = sb.toString();

	    if (loadImage) {
            image = Image2.load(imagePath);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
	    }
        } catch (IOException e) {
            XTools.showError("Animation() init error.", e);
        }
    }

    /**
     * Stream layout: an int count of rectangles, then a byte count of part sets, then a byte count
     * of sequences, each followed by its records.
     */
    private void readFrames(DataInputStream dis) throws IOException {
        int rectCount = dis.readInt();
        frameRects = new short[rectCount * 4];
        for (int i = 0; i < rectCount; i++) {
            frameRects[i * 4] = (short) dis.readInt();
            frameRects[i * 4 + 1] = (short) dis.readInt();
            frameRects[i * 4 + 2] = (short) dis.readInt();
            frameRects[i * 4 + 3] = (short) dis.readInt();
        }

        int partSetCount = dis.readUnsignedByte();
        frameParts = new short[partSetCount][];
        for (int i = 0; i < partSetCount; i++) {
            // Each part-set record starts with two bytes that are skipped.
            dis.skipBytes(2);
            int partsInSet = dis.readUnsignedByte();
            frameParts[i] = new short[partsInSet * 4];
            for (int j = 0; j < partsInSet * 4; j++) {
                frameParts[i][j] = dis.readShort();
            }
        }

        int seqCount = dis.readUnsignedByte();
        frameSeqs = new short[seqCount][];
        frameFlags = new byte[seqCount * 2];
        for (int i = 0; i < seqCount; i++) {
            // Each sequence record starts with one byte that is skipped.
            dis.skipBytes(1);
            int seqLen = dis.readUnsignedByte();
            frameSeqs[i] = new short[seqLen];
            for (int j = 0; j < frameSeqs[i].length; j++) {
                // low byte first
                int val = dis.readUnsignedByte() + (dis.readUnsignedByte() << 8);
                // Example: bytes 0x05 then 0x04 give 0x0405, which names part set 5 (0x0405 &
                // 0x3FF) with a count of 1 (0x0405 >> 10).
                frameSeqs[i][j] = (short) val;
            }
            // Only the high byte of each short is kept; the low byte is dropped.
            short flags = dis.readShort();
            frameFlags[i * 2] = (byte) (flags >> 8);
            flags = dis.readShort();
            frameFlags[i * 2 + 1] = (byte) (flags >> 8);
        }

        frameMinX = new short[frameSeqs.length];
        frameMaxX = new short[frameSeqs.length];
        frameMinY = new short[frameSeqs.length];
        frameMaxY = new short[frameSeqs.length];
        for (int i = 0; i < frameSeqs.length; i++) {
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int j = 0; j < frameSeqs[i].length; j++) {
                frameMinX[i] = 0;
                frameMaxX[i] = 0;
                frameMinY[i] = 0;
                frameMaxY[i] = 0;
                // Only the low 10 bits select the part set; the upper bits are the count summed
                // later.
                int frameIdx = frameSeqs[i][j] & 0x3FF;
                short[] partSet = frameParts[frameIdx];
                for (int k = 0; k < partSet.length; k += 4) {
                    int partIdx = (partSet[k] & 0xFFFF) * 4;
                    int flipBits = partSet[k + 1] & 0xFFFF;
                    short pw = frameRects[partIdx + 2];
                    short ph = frameRects[partIdx + 3];
                    if (pw > 0 && ph > 0) {
                        boolean flipX = (flipBits & 1) != 0;
                        boolean flipY = (flipBits & 2) != 0;
                        // A flipped part's offset marks its right or bottom edge. For example,
                        // offset 10 with width 6 and flipX spans 4 to 10.
                        int partX = 0 + partSet[k + 2];
                        int partY = 0 + partSet[k + 3];
                        if (flipX) {
                            partX -= pw;
                        }
                        if (flipY) {
                            partY -= ph;
                        }
                        int right = partX + pw;
                        int bottom = partY + ph;
                        if (partX < minX) {
                            minX = partX;
                        }
                        if (right > maxX) {
                            maxX = right;
                        }
                        if (partY < minY) {
                            minY = partY;
                        }
                        if (bottom > maxY) {
                            maxY = bottom;
                        }
                    }
                }
            }
            frameMinX[i] = (short) minX;
            frameMaxX[i] = (short) maxX;
            frameMinY[i] = (short) minY;
            frameMaxY[i] = (short) maxY;
            // Grow the overall bounds to cover this sequence's box.
            if (minX < boundsMinX) {
                boundsMinX = (short) minX;
            }
            if (maxX > boundsMaxX) {
                boundsMaxX = (short) maxX;
            }
            if (minY < boundsMinY) {
                boundsMinY = (short) minY;
            }
            if (maxY > boundsMaxY) {
                boundsMaxY = (short) maxY;
            }
        }

        // partCount sums the upper 6 bits of every entry. For example, entries 0x0405 and 0x0C02
        // give 1 + 3 = 4.
        partCount = new short[frameSeqs.length];
        for (int i = 0; i < frameSeqs.length; i++) {
            short total = 0;
            for (int j = 0; j < frameSeqs[i].length; j++) {
                total = (short) (total + ((frameSeqs[i][j] & 0xFFFF) >> 10));
            }
            partCount[i] = total;
        }
    }

    /**
     * seqIdx indexes frameParts directly, choosing a part set rather than a sequence. (x, y) is
     * the anchor, and the flip arguments mirror the whole drawing around it. The instance image
     * wins over the cache slot.
     */
    public final void draw(Graphics2 g, int x, int y, boolean flipX, boolean flipY, int seqIdx) {
        Image2 img = null;
        if (image == null) {
            img = images[imageIndex];
        } else {
            img = image;
        }

        short[] parts = frameParts[seqIdx];
        for (int i = 0; i < parts.length; i += 4) {
            int partIdx = (parts[i] & 0xFFFF) * 4;
            int flipBits = parts[i + 1] & 0xFFFF;
            short px = frameRects[partIdx];
            short py = frameRects[partIdx + 1];
            short pw = frameRects[partIdx + 2];
            short ph = frameRects[partIdx + 3];
            // Clip rectangles that run past the image edge. For example, with width 64, px 60 and
            // pw 8, pw becomes 4.
            if (px + pw > width) {
                pw = (short) (width - px);
            }
            if (py + ph > height) {
                ph = (short) (height - py);
            }
            if (pw > 0 && ph > 0) {
                boolean pFlipX = (flipBits & 1) != 0;
                boolean pFlipY = (flipBits & 2) != 0;
                // XOR lets a whole-animation flip cancel a part's own flip.
                pFlipX ^= flipX;
                pFlipY ^= flipY;
                // Under a whole flip, offsets are mirrored around the anchor.
                int drawX = flipX ? (x - parts[i + 2]) : (x + parts[i + 2]);
                int drawY = flipY ? (y - parts[i + 3]) : (y + parts[i + 3]);
                if (pFlipX) {
                    drawX -= pw;
                }
                if (pFlipY) {
                    drawY -= ph;
                }
                // Parts are culled only horizontally, against the screen width; vertical position
                // is not checked.
                if (drawX + pw >= 0 && drawX < Input.screenWidth()) {
                    g.drawRegion(img, px, py, pw, ph, pFlipX, pFlipY, drawX, drawY, 20);
                }
            }
        }
    }

    /**
     * Per-sequence top edge computed in readFrames.
     */
    public final int getFrameMinY(int frameIdx) {
        return frameMinY[frameIdx];
    }

    /**
     * The overall bounds cover every sequence, as computed in readFrames.
     */
    public final int getMinX() {
        return boundsMinX;
    }

    public final int getMinY() {
        return boundsMinY;
    }

    public final int getMaxX() {
        return boundsMaxX;
    }

    public final int getMaxY() {
        return boundsMaxY;
    }
}

/*
 * Supplies one cached font for measuring and drawing: either the MIDP system font, whose glyph
 * height is found by rendering sample text off-screen, or a bitmap font read from /bf.dat and
 * /bm.dat. For the bitmap font, stringToBytes maps each character to a one- or two-byte code
 * through the /bm.dat table, and drawString then plots the matching /bf.dat bitmap pixel by pixel.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class XFont {

    private static Font defaultFont = Font.getFont(0, 0, 8);

    private static XFont instance;

    private static boolean useSystemFont = true;

 private Font font;

 private int glyphTop;

 private int glyphBottom;

 private int glyphHeight;

 private static byte[] fontLargeData;

 private static byte[] fontMapData;

 private static final int[] bitMasks = new int[]{128, 64, 32, 16, 8, 4, 2, 1};

    public static void setUseSystemFont(boolean value) {
        XFont.useSystemFont = value;
    }

    /**
     * The system/bitmap choice is made once; later setUseSystemFont calls do not change an
     * existing instance.
     */
    public static XFont getInstance() {
        if (XFont.instance == null) {
            if (useSystemFont) {
                instance = new XFont(defaultFont);
            } else {
                fontLargeData = XTools.readBytes("/bf.dat");
                fontMapData = XTools.readBytes("/bm.dat");
                instance = new XFont(null);
            }
        }
        return instance;
    }

    private XFont(Font font) {
        this.font = font;

        if (font != null) {
            measureGlyphs(font);
        }

    }

    protected final Font getFont() {
        return font;
    }

    public final boolean hasSystemFont() {
        return font != null;
    }

    /**
     * Draws sample text at the top-left of a 100×100 image, treats the bottom-right pixel as
     * background, and records the first and last rows containing any other pixel. If nothing is
     * drawn, both stay -1 and the height is 1; on any error, rows 0 to 11 are assumed (height 12).
     */
    private void measureGlyphs(Font font) {
        try {
            int top = -1;
            int bottom = -1;
            int[] buffer = new int[10000];
            Image image = Image.createImage(100, 100);
            Graphics graphics = image.getGraphics();
            graphics.setFont(font);
            graphics.setColor(16711680);
            graphics.drawString("我是谁", 0, 0, 20);
            image.getRGB(buffer, 0, 100, 0, 0, 100, 100);
            int bgColor = buffer[buffer.length - 1];

            for (int y = 0; y < 100; ++y) {
                for (int x = 0; x < 100; ++x) {
                    if (buffer[y * 100 + x] != bgColor) {
                        if (top == -1) {
                            top = y;
                        }
                        bottom = y;
                    }
                }
            }

            glyphTop = top;
            glyphBottom = bottom;
            glyphHeight = glyphBottom - glyphTop + 1;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            glyphTop = 0;
            glyphBottom = 11;
            glyphHeight = glyphBottom - glyphTop + 1;
        }
    }

    public final int getLineHeight() {
        return hasSystemFont() ? glyphHeight : 12;
    }

    protected final int getGlyphTop() {
        return hasSystemFont() ? glyphTop : 0;
    }

    public final int getStringWidth(String str) {
        if (hasSystemFont()) {
            return font.stringWidth(str);
        }
        int width = 0;
        for (int i = 0; i < str.length(); ++i) {
            width += getCharWidth(str.charAt(i));
        }
        return width;
    }

    public final int getCharWidth(char c) {
        if (hasSystemFont()) {
            return font.charWidth(c);
        }
        int width = 0;
        // Bitmap widths: any character above 0x7F counts 12 pixels, ASCII 6, plus a one-pixel gap,
        // so 'A' gives 7 and '口' gives 13, matching drawString's advances.
        if ((c >> 8) != 0 || (c & 128) != 0) {
            width += 12;
        } else {
            width += 6;
        }
        ++width;
        return width;
    }

    /**
     * A byte above 127 starts a two-byte glyph; any other byte is one ASCII glyph. Each glyph is
     * followed by a one-pixel gap and drawn in g's current color. Nothing is drawn if
     * stringToBytes returns null.
     */
    public static void drawString(Graphics g, String str, int x, int y) {
        if (XTools.isBlank(str)) {
            str = "";
        }
        byte[] bytes = stringToBytes(str);
        int offset = 0;
        if (bytes != null) {
            int i = 0;
            while (i < bytes.length - 1) {
                if ((bytes[i] & 255) > 127) {
                    byte highByte = bytes[i];
                    byte lowByte = bytes[i + 1];
                    // 字体库中的汉字 1字节 = 8bit
                    // 1:左边像素为有效显示     0:左边像素为非有效显示
                    int index = ((highByte & 255) - 161) * 94 * 24 + ((lowByte & 255) - 161) * 24;
                    // Double-byte glyphs take 24 bytes each and start 3060 bytes into the data.
                    // Example: codes 161, 162 give (0 * 94 + 1) * 24 + 3060 = 3084.
                    index += 12 * 255;
                    int step;
                    // A code past the end draws nothing and consumes one byte, advancing 6 pixels;
                    // a negative index also draws nothing but consumes both bytes and advances 12.
                    if (index > fontLargeData.length - 1) {
                        // 不存在这个字符字模
                        step = 1;
                    } else {
                        if (index >= 0) {
                            // 每个汉字12行，每行2字节（8 + 4 像素）
                            for (int h = 0; h < 12; h++) {
                                byte bits = fontLargeData[index++];
                                for (int w = 0; w < 8; w++) {
                                    if ((bits & bitMasks[w]) == bitMasks[w]) {
                                        drawPixel(g, x + offset + w, y + h);
                                    }
                                }
                                bits = fontLargeData[index++];
                                for (int w = 0; w < 4; w++) {
                                    if ((bits & bitMasks[w]) == bitMasks[w]) {
                                        drawPixel(g, x + offset + 8 + w, y + h);
                                    }
                                }
                            }
                        }

                        step = 2;
                    }

                    if (step == 1) {
                        offset += 6;
                    } else {
                        offset += 12;
                    }
                    i += step;
                } else {
                    drawAsciiChar(g, bytes[i], x + offset, y);
                    offset += 6;
                    i++;
                }
                offset++;
            }

            // The loop stops one byte early so bytes[i + 1] stays in range; a lone final byte is
            // drawn here as ASCII.
            if (i == bytes.length - 1) {
                drawAsciiChar(g, bytes[bytes.length - 1], x + offset, y);
            }
        }
    }

    private static void drawAsciiChar(Graphics g, byte ascii, int x, int y) {
        int code = ascii & 255;

        // Only codes 33 to 126 have bitmaps; space and control bytes draw nothing, though the
        // caller still advances. Only the top 6 bits of each row byte are used; 'A' (65) starts at
        // byte 780.
        if (code >= 33 && code <= 126) {
            // 每个字符12字节，每行1字节，共12行
            int index = code * 12;

            for (int h = 0; h < 12; h++) {
                byte bits = fontLargeData[index++];
                for (int w = 0; w < 6; w++) {
                    if ((bits & bitMasks[w]) == bitMasks[w]) {
                        drawPixel(g, x + w, y + h);
                    }
                }
            }
        }
    }

    private static void drawPixel(Graphics g, int x, int y) {
        g.drawLine(x, y, x, y);
    }

    /**
     * /bm.dat begins with 256 big-endian two-byte offsets, one per character high byte. Each
     * offset points at a block whose first byte counts three-byte entries: low byte, then the two
     * code bytes emitted. ASCII is copied as one byte, a newline twice, and an unmatched character
     * emits nothing.
     */
    private static final byte[] stringToBytes(String s) {
        try {
            char[] blockOffsets = new char[256];
            byte[] block = new byte[768];
            System.arraycopy(fontMapData, 0, block, 0, 256 * 2);
            int i = 0;
            for (int offset = 0; i < 256; offset += 2) {
                blockOffsets[i] = (char) (((block[offset] & 255) << 8) + (block[offset + 1] & 255));
                ++i;
            }
            int length = 0;
            // Each character emits at most two bytes, so twice the length always fits; the result
            // is then trimmed to the bytes actually used.
            byte[] buffer = new byte[(length = s.length()) << 1];
            int index = 0;
            char c;
            for (int charIndex = 0; charIndex < length; ++charIndex) {
                char highByte = (char) ((c = s.charAt(charIndex)) >> 8);
                byte lowByte = (byte) c;

                if (highByte == 0 && (lowByte & 128) == 0) {
                    buffer[index++] = lowByte;
                    if (lowByte == 10) {
                        buffer[index++] = lowByte;
                    }
                    continue;
                }

                i = blockOffsets[highByte];
                System.arraycopy(fontMapData, i, block, 0, block.length);

                for (int end = (block[0] & 255) * 3 + 1, entry = 1; entry < end; entry += 3) {
                    if (block[entry] == lowByte) {
                        buffer[index++] = block[++entry];
                        buffer[index++] = block[++entry];
                        break;
                    }
                }
            }
            byte[] result = new byte[index];
            for (i = 0; i < index; i++) {
                result[i] = buffer[i];
            }

            return result;
        } catch (Exception e) {
            XTools.showError("XFont.str2bytes(String) throw exception.", e);
        }
        return null;
    }

}

/*
 * Text layout, drawing and small array helpers. Text carries inline markup: '|' or '\n' ends a
 * line, '##' restores the first palette color, and '#' plus six hex digits sets a color. wrapText
 * and getTextWidth skip markup when measuring, while drawColoredText acts on it, so wrapped lines
 * keep their codes and can be drawn one at a time. The remaining helpers read and write
 * length-prefixed arrays, resample a byte bitmap by nearest neighbour, and copy, fill, search or
 * sort arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TextUtil extends XTools {

    /**
     * Measured once, when the class is first initialised, from the XFont singleton; XFont caches
     * its first instance, so its system/bitmap choice must already be set by then.
     */
    public static int chineseCharWidth = XFont.getInstance().getStringWidth("口");

    public static int lineHeight = XFont.getInstance().getLineHeight();

    /**
     * Starts as the first palette color; drawColoredText overwrites it with the color left active
     * after each markup code.
     */
    public static int defaultColor = Colors.colors[0];

    /**
     * Splits on '|' and '\n', then breaks again wherever the summed character widths of the
     * current graphics font exceed width. Markup stays inside the returned pieces and adds no
     * width. Widths below 20 are raised to 20.
     */
    public static String[] wrapText(String text, int width) {
        if (width < 20) {
            width = 20;
        }

        ObjectList strList = new ObjectList(text.length());
        int currWidth = 0;
        int startPos = 0;
        XFont font = Input.getGraphics().getFont();

        for (int i = 0; i < text.length(); i++) {
            char c;

            if ((c = text.charAt(i)) == '|' || c == '\n') {
                strList.add(text.substring(startPos, i));
                startPos = i;
                startPos++;
                currWidth = 0;
                continue;
            }

            // Skips the markup: '##' is two characters and a color code is '#' plus six; the
            // loop's own i++ covers the '#'.
            if (c == '#') {
                if (text.charAt(i + 1) == '#') {
                    i++;
                } else {
                    i += 6;
                }

                continue;
            }

            currWidth += font.getCharWidth(c);
            // The overflowing character starts the next line: i-- makes the loop measure it again
            // with currWidth reset. Example with width 20 and 12-pixel characters: the second
            // character brings the sum to 24, so the first character forms a line and the second
            // begins the next.
            if (currWidth > width) {
                strList.add(text.substring(startPos, i));
                startPos = i;
                i--;
                currWidth = 0;
            }
        }

        // The tail after the last break is always added, so empty text yields one empty string and
        // a trailing separator yields a final empty line.
        strList.add(text.substring(startPos));
        String[] strings = new String[strList.size()];
        strList.copyTo(strings);
        return strings;
    }

    /**
     * Measures the whole text as a single line: separators and markup add nothing, and no wrapping
     * is applied.
     */
    public static int getTextWidth(String text) {
        XFont font = Input.getGraphics().getFont();
        int result = 0;

        for (int i = 0; i < text.length(); i++) {
            char c;
            if ((c = text.charAt(i)) == '|' || c == '\n') {
                continue;
            }

            if (c == '#') {
                if (text.charAt(i + 1) == '#') {
                    i++;
                } else {
                    i += 6;
                }

                continue;
            }

            result += font.getCharWidth(c);
        }

        return result;
    }

    /**
     * Advances x by each drawn character's width; markup codes change the color instead of being
     * drawn, and the last color set stays on g after the call.
     */
    public static void drawColoredText(Graphics2 g, String text, int x, int y, int anchor) {
        int offset = 0;

        for (int i = 0; i < text.length(); i++) {
            char c;
            if ((c = text.charAt(i)) != '#') {
                // Saved because the shadow pass replaces the color; each glyph is drawn one pixel
                // right and down in the second palette color, then in this color on top.
                int originalColor = g.getColor();
                // 绘制阴影
                g.setColor(Colors.colors[1]);
                g.drawChar(c, x + offset + 1, y + 1, 6);
                // 绘制原文字体
                g.setColor(originalColor);
                g.drawChar(c, x + offset, y, 6);
                offset += g.getFont().getCharWidth(c);
                continue;
            }

            if (text.charAt(i + 1) == '#') {
                g.setColor(Colors.colors[0]);
                i++;
            } else {
                // The six characters after '#' are parsed in base 16, e.g. "#00ff00" gives 65280;
                // i then skips them.
                g.setColor(Integer.parseInt(text.substring(i + 1, i + 7), 16));
                i += 6;
            }

            defaultColor = g.getColor();
        }

    }

    /**
     * Format: unsigned 16-bit count, then that many signed 16-bit values; a count of 0 gives an
     * empty array.
     */
    public static short[] readShortArray2(DataInputStream stream) throws IOException {
        short[] result = new short[stream.readUnsignedShort()];

        for (int i = 0; i < result.length; i++) {
            result[i] = stream.readShort();
        }

        return result;
    }

    /**
     * Jagged matrix with an unsigned 16-bit row count and an unsigned 16-bit length before each
     * row; writeShortMatrix writes 32-bit counts instead, so its output is read by
     * readIntShortMatrix.
     */
    public static short[][] readShortMatrix(DataInputStream stream) throws IOException {
        short[][] matrix = new short[stream.readUnsignedShort()][];

        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = new short[stream.readUnsignedShort()];

            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = stream.readShort();
            }
        }

        return matrix;
    }

    public static String[] readStringArray(DataInputStream stream) throws IOException {
        String[] result = new String[stream.readUnsignedShort()];

        for (int i = 0; i < result.length; i++) {
            result[i] = stream.readUTF();
        }

        return result;
    }

    /**
     * Nearest-neighbour scaling of a row-major byte bitmap into a row-major int array. Two
     * stepping passes first fill yMap and xMap with the source row and column that each
     * destination row and column samples. Bytes are widened with their sign.
     */
    public static int[] resampleBitmap(byte[] src, int srcWidth, int srcHeight, int destWidth, int destHeight) {
        int[] yMap = new int[destHeight];
        int[] xMap = new int[destWidth];
        int srcY = 0;
        int destY = 0;
        int srcYSum = 0;
        int destYSum = 0;
        // Each step adds its own size to each sum, and an index advances whenever its sum passes
        // the larger size. Example src 2, dest 4: writes yMap[0]=0 twice, then yMap[1]=0,
        // yMap[2]=1, yMap[3]=1, so each source row serves two destination rows.
        int maxHeight = srcHeight > destHeight ? srcHeight : destHeight;
        for (int step = 0; step <= maxHeight; step++) {
            yMap[destY] = srcY;
            srcYSum += srcHeight;
            destYSum += destHeight;
            if (srcYSum > maxHeight) {
                srcYSum -= maxHeight;
                srcY++;
            }
            if (destYSum > maxHeight) {
                destYSum -= maxHeight;
                destY++;
            }
        }

        int srcX = 0;
        int destX = 0;
        int srcXSum = 0;
        int destXSum = 0;
        int maxWidth = srcWidth > destWidth ? srcWidth : destWidth;
        for (int step = 0; step <= maxWidth; step++) {
            xMap[destX] = srcX;
            srcXSum += srcWidth;
            destXSum += destWidth;
            if (srcXSum > maxWidth) {
                srcXSum -= maxWidth;
                srcX++;
            }
            if (destXSum > maxWidth) {
                destXSum -= maxWidth;
                destX++;
            }
        }

        int[] dest = new int[destWidth * destHeight];
        int position = 0;
        int srcRowStart = 0;
        int lastY = -1;

        for (int y = 0; y < destHeight; y++) {
            // A row mapping to the same source row as the previous one is copied from the previous
            // destination row instead of sampled again; lastY starts at -1, so row 0 is always
            // sampled.
            if (lastY == yMap[y]) {
                System.arraycopy(dest, position - destWidth, dest, position, destWidth);
            } else {
                int column = 0;
                // 采样数据偏移量：本行映射到的源行
                srcRowStart = yMap[y] * srcWidth;

                for (int x = 0; x < destWidth; x++) {
                    dest[position + column] = src[srcRowStart + xMap[x]];
                    column++;
                }
            }

            lastY = yMap[y];
            position += destWidth;
        }

        return dest;
    }

    /**
     * Allocates new rows with each source row's own length, so jagged shapes are kept and later
     * writes to the copy leave data unchanged.
     */
    public static short[][] copyShortMatrix(short[][] data) {
        short[][] copy = new short[data.length][0];

        for (int i = 0; i < copy.length; i++) {
            copy[i] = new short[data[i].length];

            for (int j = 0; j < copy[i].length; j++) {
                copy[i][j] = data[i][j];
            }
        }

        return copy;
    }

    public static boolean[][] copyBoolMatrix(boolean[][] data) {
        boolean[][] copy = new boolean[data.length][0];

        for (int i = 0; i < copy.length; i++) {
            copy[i] = new boolean[data[i].length];

            for (int j = 0; j < copy[i].length; j++) {
                copy[i][j] = data[i][j];
            }
        }

        return copy;
    }

    /**
     * Zeroes every element in place and returns the same array so the call can be chained.
     */
    public static int[] clearIntArray(int[] data, int value) {
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }

        return data;
    }

    public static byte[][] fillByteMatrix(byte[][] data, int value) {
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                data[i][j] = -1;
            }
        }

        return data;
    }

    public static byte[] fillByteArray(byte[] data, int value) {
        for (int i = 0; i < data.length; i++) {
            data[i] = -1;
        }

        return data;
    }

    public static boolean[] clearBoolArray(boolean[] data, boolean value) {
        for (int i = 0; i < data.length; i++) {
            data[i] = false;
        }

        return data;
    }

    /**
     * Reads the layout writeShortMatrix writes: a 32-bit row count, then for each row a 32-bit
     * length and its shorts.
     */
    public static short[][] readIntShortMatrix(DataInputStream stream) throws IOException {
        short[][] matrix = new short[stream.readInt()][0];

        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = new short[stream.readInt()];

            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = stream.readShort();
            }
        }

        return matrix;
    }

    public static void writeShortMatrix(DataOutputStream stream, short[][] matrix) throws IOException {
        stream.writeInt(matrix.length);

        for (int i = 0; i < matrix.length; i++) {
            stream.writeInt(matrix[i].length);

            for (int j = 0; j < matrix[i].length; j++) {
                stream.writeShort(matrix[i][j]);
            }
        }

    }

    /**
     * Counterpart of writeBoolMatrix: 32-bit row count, then per row a 32-bit length and one byte
     * per boolean.
     */
    public static boolean[][] readBoolMatrix(DataInputStream stream) throws IOException {
        boolean[][] matrix = new boolean[stream.readInt()][0];

        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = new boolean[stream.readInt()];

            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = stream.readBoolean();
            }
        }

        return matrix;
    }

    public static void writeBoolMatrix(DataOutputStream stream, boolean[][] matrix) throws IOException {
        stream.writeInt(matrix.length);

        for (int i = 0; i < matrix.length; i++) {
            stream.writeInt(matrix[i].length);

            for (int j = 0; j < matrix[i].length; j++) {
                stream.writeBoolean(matrix[i][j]);
            }
        }

    }

    /**
     * Returns the first index holding 0; when no element is 0 the result is also 0.
     */
    public static int indexOfZero(int[] ints, int value) {
        for (int i = 0; i < ints.length; i++) {
            if (ints[i] == 0) {
                return i;
            }
        }

        return 0;
    }

    public static int indexOfNegativeOne(byte[] data, int value) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == -1) {
                return i;
            }
        }
        return 0;
    }

    /**
     * An empty array returns true, since no element fails the test.
     */
    public static boolean isAllZero(short[] data, int value) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a new array one shorter, keeping elements before index and shifting later ones left.
     * Example: {5, 6, 7} at index 1 gives {5, 7}. An empty array throws
     * NegativeArraySizeException.
     */
    public static byte[] removeByteAt(byte[] data, int index) {
        byte[] result = new byte[data.length - 1];

        for (int i = 0; i < result.length; i++) {
            if (i < index) {
                result[i] = data[i];
            } else {
                result[i] = data[i + 1];
            }
        }

        return result;
    }

    public static boolean containsShort(int value, short[] data) {
        for (int i = 0; i < data.length; i++) {
            if (value == data[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * In-place bubble sort, ascending by signed value, so -1 sorts before 0; each outer pass moves
     * the largest remaining value to position j. Example: {3, -1, 2} becomes {-1, 2, 3}.
     */
    public static byte[] sortBytes(byte[] data) {
        for (int j = data.length - 1; j > 0; j--) {
            for (int i = 0; i < j; i++) {
                if (data[i] > data[i + 1]) {
                    byte temp = data[i];
                    data[i] = data[i + 1];
                    data[i + 1] = temp;
                }
            }
        }

        return data;
    }

}

/*
 * Builds a text entry by copying a name, a label and an x/y offset out of parallel static tables
 * chosen by type. The static arrays must be filled before any Message is constructed, and fullText
 * becomes a copy of the label.
 */
package unnamed;

public class Message {

    public int index;
    public String text;
    private String label;
    public short offsetX;
    public short offsetY;
    public String fullText;
    public static String[] typeOneNames;
    public static String[] typeTwoNames;
    public static short[] typeOneWidths;
    public static short[] typeTwoWidths;
    public static short[] typeTwoHeights;
    public static short[] typeZeroHeights;
    public static short[] typeTwoOffsetX;
    public static short[] typeTwoOffsetY;
    public static short[] typeTwoAdvance;
    public static String[] typeZeroNames;
    public static String[] typeZeroLabels;
    public static short[] typeZeroAdvance;
    public static short[] typeZeroOffsetX;
    public static short[] typeZeroOffsetY;
    public static short[] typeZeroExtra;
    public static short[] typeOneExtra;
    public static String[] labelSetE;
    public static String[] labelSetF;
    public static String[] labelSetG;
    public static short[] typeOneAdvance;
    public static short[] typeOneOffsetX;
    public static short[] typeOneOffsetY;
    public static short[] typeTwoExtra;
    public static short[] typeOneWidthsExtra;

    /**
     * Type 0 reads the typeZero tables, type 1 reads labelSetF/labelSetG and typeOne offsets, and
     * any other type reads typeOneNames/typeTwoNames with typeTwo offsets. Only type 1 stores
     * index. A null label makes fullText "null".
     */
    public Message(int type, int index) {
        StringBuffer buf = new StringBuffer();
        if (type == 0) {
            text = typeZeroNames[index];
            label = typeZeroLabels[index];
            offsetX = typeZeroOffsetX[index];
            offsetY = typeZeroOffsetY[index];
        } else if (type == 1) {
            text = labelSetF[index];
            label = labelSetG[index];
            offsetX = typeOneOffsetX[index];
            offsetY = typeOneOffsetY[index];
            this.index = index;
        } else {
            text = typeOneNames[index];
            label = typeTwoNames[index];
            offsetX = typeTwoOffsetX[index];
            offsetY = typeTwoOffsetY[index];
        }
        buf.append(label);
        fullText = buf.toString();
    }

    /**
     * Leaves every field at its default.
     */
    public Message() {
    }
}

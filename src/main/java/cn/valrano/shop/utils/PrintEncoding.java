/*
 * Builds short ESC/POS control sequences as strings whose chars carry the command bytes. The
 * encoding later applied to the print text must turn each of these chars into the byte of the same
 * value.
 */
package cn.valrano.shop.utils;

/**
 * ESC/POS commands as strings, to be put into a print text before it is encoded.
 */
public class PrintEncoding {

    private static final char ESC = 0x1B;
    private static final char GS = 0x1D;

    /**
     * ESC a n: 0 left, 1 centre, 2 right.
     */
    public static String getAlignCmd(int align) {
        return "" + ESC + 'a' + (char) align;
    }

    /**
     * ESC E n: 0 turns bold on, any other value turns it off.
     */
    public static String getFontBoldCmd(int mode) {
        return "" + ESC + 'E' + (char) (mode == 0 ? 1 : 0);
    }

    /**
     * ESC - n: underline on or off.
     */
    public static String getUnderlineCmd(boolean underline) {
        return "" + ESC + '-' + (char) (underline ? 1 : 0);
    }

    /**
     * GS ! n: width factor - 1 in the high nibble, height factor - 1 in the low one (0 normal,
     * 17 double, 34 triple, ...).
     */
    public static String getFontSizeCmd(int size) {
        // size is cast straight to a char, so 17 sends byte 0x11: twice as wide and twice as tall.
        return "" + GS + '!' + (char) size;
    }

    /**
     * GS V 66 n: feed to the cutter and cut.
     */
    public static String getCutPaperCmd() {
        // 66 selects the feed-then-cut form of GS V, and the final 0 adds no feed beyond the
        // cutting position.
        return "" + GS + 'V' + (char) 66 + (char) 0;
    }
}

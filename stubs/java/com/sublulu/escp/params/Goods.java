package com.sublulu.escp.params;

/**
 * Stand-in for the ESC/POS template library's goods column: its title, the goods map key it shows,
 * its width in bytes and its alignment (0 left, 1 centre, 2 right).
 */
public class Goods {
    public String name;
    public String variable;
    public int width;
    public int format;

    public String getName() {
        return name;
    }

    public String getVariable() {
        return variable;
    }

    public int getWidth() {
        return width;
    }

    public int getFormat() {
        return format;
    }
}

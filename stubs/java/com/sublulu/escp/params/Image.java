package com.sublulu.escp.params;

/**
 * Stand-in for the ESC/POS template library's image element.
 */
public class Image {
    public String path;
    public int format;
    public int line;

    public String getPath() {
        return path;
    }

    public int getFormat() {
        return format;
    }

    public int getLine() {
        return line;
    }
}

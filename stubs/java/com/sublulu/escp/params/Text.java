/*
 * Plain field holder: each getter only returns its field.
 */
package com.sublulu.escp.params;

/**
 * Stand-in for the ESC/POS template library's text element.
 */
public class Text {
    public String text;
    public int format;
    public boolean bold;
    public boolean underline;
    public int size;
    public int line;

    public String getText() {
        return text;
    }

    public int getFormat() {
        return format;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderline() {
        return underline;
    }

    public int getSize() {
        return size;
    }

    public int getLine() {
        return line;
    }
}

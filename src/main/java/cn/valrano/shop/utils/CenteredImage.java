/*
 * Views a bitmap through a horizontally centered window of a given width and reports each pixel as
 * dark or light by luminance.
 */
package cn.valrano.shop.utils;

import android.graphics.Bitmap;

public class CenteredImage {
    private Bitmap image;
    private int width;

    public CenteredImage(Bitmap bitmap, int width) {
        image = bitmap;
        this.width = width;
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public boolean isBlack(int x, int y) {
        // Example: bitmap width 100 and window 80 give offset 10; pixels outside the bitmap count
        // as light, and luminance below 128 as dark.
        int newX = x + (image.getWidth() - width) / 2;
        if (newX < 0 || newX >= image.getWidth() ||
                y < 0 || y >= image.getHeight()) {
            return false;
        }
        int color = image.getPixel(newX, y);
        int c = (int)(((color >> 16) & 0xff) * 0.3
                + ((color >> 8) & 0xff) * 0.59
                + (color & 0xff) * 0.11);
        return c < 128;
    }
}

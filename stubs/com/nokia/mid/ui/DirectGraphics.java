// Replacement for the Nokia UI API's DirectGraphics, on the MIDP 2.0 API: pixels in
// format 4444 (ARGB, 4 bits each), flips and rotations, and ARGB colours.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void setARGBColor(int argb)
    {
        g.setColor(argb & 0xFFFFFF);
    }

    /** Reads pixels of the image that this Graphics draws on. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
    {
        Image image = ((DisplayGraphics) g).getImage();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 16 & 0xF000) | (p >>> 12 & 0xF00) | (p >>> 8 & 0xF0) | (p >>> 4 & 0xF));
            }
        }
    }

    /**
     * Draws width x height pixels; manipulation rotates counter-clockwise by 90, 180 or 270
     * degrees, then flips.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format)
    {
        int turns = (manipulation & 0x1FF) / 90 % 4;
        int w = turns % 2 == 0 ? width : height;
        int h = turns % 2 == 0 ? height : width;
        int[] argb = new int[w * h];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int c = ((p & 0xF000) * 0x11000 | (p & 0xF00) * 0x1100 | (p & 0xF0) * 0x110 | (p & 0xF) * 0x11);
                if (!transparency) {
                    c |= 0xFF000000;
                }
                int tx = col;
                int ty = row;
                for (int t = 0; t < turns; t++) {
                    int old = tx;
                    tx = ty;
                    ty = (t % 2 == 0 ? width : height) - 1 - old;
                }
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    tx = w - 1 - tx;
                }
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    ty = h - 1 - ty;
                }
                argb[ty * w + tx] = c;
            }
        }
        // An image, not drawRGB: the host's drawRGB ignores the translation, the clip and alpha.
        g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}

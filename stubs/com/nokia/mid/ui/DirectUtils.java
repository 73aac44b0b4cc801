// Replacement for the Nokia UI API's DirectUtils, on the MIDP 2.0 API.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    /** Decodes the image data into a mutable image, so that it can be drawn on and read back. */
    public static Image createImage(byte[] data, int offset, int length)
    {
        Image decoded = Image.createImage(data, offset, length);
        Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
        Graphics g = image.getGraphics();
        // drawRGB replaces the white pixels a mutable image starts with; the host's mutable
        // images have no alpha channel, so transparent pixels come back opaque.
        int[] argb = new int[decoded.getWidth() * decoded.getHeight()];
        decoded.getRGB(argb, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight());
        g.drawRGB(argb, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight(), false);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}

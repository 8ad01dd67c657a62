/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only what the game calls. Flipped images are drawn through MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    /**
     * Rotation values in manipulation are ignored here, unlike Nokia's DirectGraphics, which also
     * rotates.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform = Sprite.TRANS_NONE;
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        if(h && v)
            transform = Sprite.TRANS_ROT180;
        else
        if(h)
            transform = Sprite.TRANS_MIRROR;
        else
        if(v)
            transform = Sprite.TRANS_MIRROR_ROT180;
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}

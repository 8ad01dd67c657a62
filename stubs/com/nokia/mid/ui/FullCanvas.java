/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only what the game calls. A FullCanvas is a MIDP 2.0 Canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}

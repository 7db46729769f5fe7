// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, written for this
// project because no package registry serves the Nokia UI API. Built on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws through the given Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}

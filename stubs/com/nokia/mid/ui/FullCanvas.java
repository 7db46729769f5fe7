// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, written for this
// project because no package registry serves the Nokia UI API. Built on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

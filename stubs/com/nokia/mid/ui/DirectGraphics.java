// Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, written for this
// project because no package registry serves the Nokia UI API. Built on MIDP 2.0: only
// drawImage with flips and rotations, the one member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the image flipped and then rotated counter-clockwise as the manipulation says
     * (FLIP_* and ROTATE_* ORed together); the anchor places the result.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation),
                x, y, anchor);
    }

    /** The Sprite.TRANS_* value for a manipulation. */
    static int transform(int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        int ccw = manipulation & 0x1FFF;
        // A vertical flip is a mirror turned 180 degrees; Sprite turns clockwise.
        int cw = ((v ? 180 : 0) + 360 - ccw % 360) % 360;
        if (h != v) {
            return cw == 0 ? Sprite.TRANS_MIRROR : cw == 90 ? Sprite.TRANS_MIRROR_ROT90
                    : cw == 180 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_MIRROR_ROT270;
        }
        return cw == 0 ? Sprite.TRANS_NONE : cw == 90 ? Sprite.TRANS_ROT90
                : cw == 180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_ROT270;
    }
}

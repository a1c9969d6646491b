// Stand-in for the phone maker's UI extension (no registry serves it): only the drawImage the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** manipulation 90 and 270 turn the image counter-clockwise by that many degrees. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

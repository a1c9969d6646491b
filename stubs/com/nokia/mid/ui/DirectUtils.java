// Stand-in for the phone maker's UI extension (no registry serves it): wraps a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                // Unlike the Nokia API, 180 and the flip flags draw unturned here.
                if (manipulation == 90)
                    transform = Sprite.TRANS_ROT270;
                else if (manipulation == 270)
                    transform = Sprite.TRANS_ROT90;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}

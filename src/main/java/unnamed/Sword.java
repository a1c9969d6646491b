package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the screen, makes it current and starts its thread.
 */
public final class Sword extends MIDlet {
    public GameScreen screen;

    /** The screen is made once; a resumed MIDlet shows it again. */
    protected final void startApp() {
        if (screen != null) {
            Display.getDisplay(this).setCurrent(screen);
            return;
        }
        screen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(screen);
        screen.start();
    }

    protected final void pauseApp() {
    }

    /** Saves a game in progress and ends the MIDlet. */
    public final void destroyApp(boolean unconditional) {
        screen.stopGame();
        notifyDestroyed();
    }

    public final void wap(String url) {
        try {
            platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Opens a page of the game centre; its address is the JAD property Wap-page. */
    public final void wap(int page) {
        wap(getAppProperty("Wap-" + page));
    }
}

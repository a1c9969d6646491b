package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator, in-process and headless, and plays it by keys. */
final class Play {
    final Sword midlet;
    final GameScreen screen;

    Play() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "320", "240", "unnamed.Sword", "--propertiesjad", "Sword.jad"});
        midlet = (Sword) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> midlet.screen != null);
        screen = midlet.screen;
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to 10 s for c. */
    static boolean waitFor(Condition c) {
        for (int i = 0; i < 500 && !c.holds(); i++)
            sleep(20);
        return c.holds();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases key once the game has taken it (or after a few frames). */
    void press(int key) {
        screen.keyPressed(key);
        for (int i = 0; i < 25 && GameScreen.keyPending; i++)
            sleep(20);
        screen.keyReleased(key);
        sleep(150);
    }

    /** From the logo to the title menu (state 60, menu shown), sound off. */
    void toTitleMenu() {
        waitFor(() -> screen.state == 9);
        press(-7);
        waitFor(() -> screen.state == 60 && screen.scrollOffset == -1);
        press(53);
        press(53);
    }
}

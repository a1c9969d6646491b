package unnamed;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import QQForum.QQForum_2;

/** Runs the real MIDlet in MicroEmulator, in-process and headless, and plays it by keys. */
final class Play {
    /** The physical keys that the turned picture makes the game's up, down, left and right. */
    static final int UP = -4, DOWN = -3, LEFT = -1, RIGHT = -2, OK = -6, BACK = -7, FIVE = 53;
    private static Play last;
    final Sword midlet;
    final GameScreen screen;
    final GameCanvas game;

    Play() {
        if (last != null)
            last.screen.exitRequested = true;
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "320", "240", "unnamed.Sword", "--propertiesjad", "Sword.jad"});
        midlet = (Sword) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> midlet.screen != null);
        screen = midlet.screen;
        // The memory record stores outlive a MIDlet run (ending one saves its game): each test
        // starts without a save.
        for (int i = 0; i < 2; i++) {
            try {
                RecordStore.deleteRecordStore(i == 0 ? "sword_save" : "sword_score");
            } catch (RecordStoreException e) {
                // none made yet
            }
        }
        game = screen.game;
        last = this;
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

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses key and releases it once the game has taken it or changed state (or after 0.5 s). */
    void press(int key) {
        int state = screen.state;
        byte gameState = game.gameState;
        screen.keyPressed(key);
        for (int i = 0; i < 100 && GameScreen.keyPending && screen.state == state && game.gameState == gameState; i++)
            sleep(5);
        screen.keyReleased(key);
        sleep(130);
    }

    /** Holds key until next holds and the screen it leads to has run a few frames. */
    void hold(int key, Condition next) {
        screen.keyPressed(key);
        waitFor(next);
        sleep(200);
        screen.keyReleased(key);
    }

    /** The team's names, slot by slot. */
    String team() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < game.teamMonsters.length; i++)
            s.append(game.teamMonsters[i].name).append(',');
        return s.toString();
    }

    /** Leaves the arena's lobby and paints the world, which throws where a sprite is missing. */
    void leaveArena() {
        press(BACK);
        game.worldView.paint(GameCanvas.screenGraphics);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++)
            press(key);
    }

    boolean ended() {
        return waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** From the logo to the title menu (state 60, options shown), sound off. */
    Play toTitleMenu() {
        waitFor(() -> screen.state == 9);
        press(BACK);
        waitFor(() -> screen.state == 60 && screen.scrollOffset == -1);
        press(FIVE);
        press(FIVE);
        return this;
    }

    /** Chooses title option n. */
    void option(int n) {
        press(RIGHT, (n - game.optionIndex + 8) % 8);
        press(FIVE);
    }

    /** A new game (no save yet), in the world. */
    Play newGame() {
        toTitleMenu().option(0);
        waitFor(() -> screen.state == 30 && game.gameState == -10);
        return this;
    }

    /** Chooses world menu entry n. */
    void worldMenu(int n) {
        press(OK);
        press(DOWN, n);
        press(FIVE);
    }

    /** The arena's lobby with the stand-in's players. */
    Play arena() {
        worldMenu(1);
        waitFor(() -> game.arena.state == 0 && game.arena.playersLoaded);
        return this;
    }

    /** Logs in through the stand-in's login form, as a player fills it. */
    void login(String nick) {
        QQForum_2 forum = game.arena.forum;
        waitFor(() -> forum.isInForumBBS());
        forum.nameField.setString(nick);
        forum.commandAction(forum.ok, forum.page);
        waitFor(() -> game.arena.loggedIn);
    }

    /** From the lobby, challenges row with the first count owned monsters (at most 2)
     * and waits for the battle's end. */
    void challenge(int row, int count) {
        press(UP, game.cursorRow);
        press(DOWN, row);
        press(FIVE);
        press(DOWN);
        press(FIVE);
        for (int i = 0; i < count; i++) {
            if (i > 0)
                press(DOWN);
            press(FIVE);
            press(DOWN, i);
            press(OK);
        }
        press(OK);
        waitFor(() -> game.gameState == -15 || game.gameState == -16);
    }
}

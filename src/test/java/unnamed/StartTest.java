/*
 * Real-MIDlet tests from the logo (state 0) through the music prompt (state 9) to the title (state
 * 60), with its intro scroll and sliding options, then the pause screen (state 98), turning the
 * picture with key 32, and the exit option.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Start, music prompt, title splash, pause, orientation and exit, through the real MIDlet. */
public class StartTest {
    /**
     * Reports whether any pixel in the rectangle has a non-black colour; masking with 0xFFFFFF
     * ignores alpha.
     */
    private static boolean drawn(Image img, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) != 0)
                return true;
        return false;
    }

    @Test
    public void logoReachesMusicPromptWithSoftKeyLabels() {
        Play p = new Play();
        assertEquals(0, p.screen.state);
        assertTrue(Play.waitFor(() -> p.screen.state == 9));
        assertEquals("是否开始音乐?", p.screen.message);
        Play.sleep(200);
        // After 200 ms the two areas, at the bottom right and top right of the back buffer, must
        // hold drawn labels.
        assertTrue(drawn(p.screen.backBufferImage, 200, 300, 40, 20));
        assertTrue(drawn(p.screen.backBufferImage, 214, 2, 24, 12));
    }

    @Test
    public void promptOkTurnsSoundOnAndLoadsTheTitle() {
        Play p = new Play();
        Play.waitFor(() -> p.screen.state == 9);
        p.press(Play.OK);
        assertTrue(Play.waitFor(() -> p.screen.state == 60));
        // A non-null arena shows loadGame ran; the title then offers 8 options, continue first.
        assertNotNull("loadGame initialized the game", p.game.arena);
        assertTrue((Boolean) Play.field(p.screen, "soundEnabled"));
        assertEquals("继续游戏", p.game.options[0]);
        assertEquals(8, p.game.options.length);
    }

    @Test
    public void splashWaitsForScrollThenSlidesInAndCyclesOptions() {
        Play p = new Play();
        Play.waitFor(() -> p.screen.state == 9);
        p.press(Play.BACK);
        assertFalse((Boolean) Play.field(p.screen, "soundEnabled"));
        Play.waitFor(() -> p.screen.state == 60);
        // scrollOffset -1 marks the intro scroll finished; FIVE before that is ignored, the first
        // FIVE after it ends the intro and the next slides the options in.
        assertTrue(p.screen.scrollOffset != -1);
        p.press(Play.FIVE);
        assertFalse("keys wait for the scroll", p.screen.introDone);
        Play.waitFor(() -> p.screen.scrollOffset == -1);
        p.press(Play.FIVE);
        assertTrue(p.screen.introDone);
        p.press(Play.FIVE);
        assertTrue(p.screen.slideX >= 160);
        // Options wrap both ways: LEFT from 0 gives 7 and RIGHT gives 0 again; UP acts as LEFT and
        // DOWN as RIGHT.
        p.press(Play.LEFT);
        assertEquals(7, p.game.optionIndex);
        p.press(Play.RIGHT);
        assertEquals(0, p.game.optionIndex);
        p.press(Play.UP);
        assertEquals(7, p.game.optionIndex);
        p.press(Play.DOWN, 2);
        assertEquals(1, p.game.optionIndex);
    }

    @Test
    public void phonePauseAndResumeShowTheSameScreenPausedAndZeroResumes() {
        Play p = new Play().toTitleMenu();
        // Showing another displayable hides the screen, which enters the paused state 98; pauseApp
        // and startApp show the same screen, FIVE leaves it paused and key 48 resumes to the
        // title.
        Display.getDisplay(p.midlet).setCurrent(new Form("call"));
        assertTrue(Play.waitFor(() -> p.screen.state == 98));
        p.midlet.pauseApp();
        p.midlet.startApp();
        assertSame(p.screen, p.midlet.screen);
        assertTrue(Play.waitFor(() -> p.screen.isShown()));
        assertEquals(98, p.screen.state);
        p.press(Play.FIVE);
        assertEquals(98, p.screen.state);
        p.press(48);
        assertEquals(60, p.screen.state);
    }

    @Test
    public void spaceTurnsThePictureTheOtherWay() {
        Play p = new Play().toTitleMenu();
        p.option(3);
        // A 4x4 red mark at the back buffer's top left appears at (319, 0) of the 320x240 picture
        // first, then at (0, 239) after key 32; leftHanded is true after the first turn and false
        // after the second.
        Image shown = Image.createImage(320, 240);
        for (int turn = 0; turn < 2; turn++) {
            Play.waitFor(() -> p.screen.pageDrawn == 1);
            p.screen.backBufferGraphics.setColor(0xFF0000);
            p.screen.backBufferGraphics.fillRect(0, 0, 4, 4);
            p.screen.paint(shown.getGraphics());
            int[] px = new int[1];
            if (turn == 0)
                shown.getRGB(px, 0, 1, 319, 0, 1, 1);
            else
                shown.getRGB(px, 0, 1, 0, 239, 1, 1);
            assertEquals(0xFF0000, px[0] & 0xFFFFFF);
            p.press(32);
            assertEquals(turn == 0, p.screen.leftHanded);
        }
    }

    @Test
    public void exitOptionEndsTheMidlet() {
        Play p = new Play().toTitleMenu();
        // Option 7 sets exitRequested and the MIDlet ends.
        p.option(7);
        assertTrue(p.ended());
        assertTrue(p.screen.exitRequested);
    }
}

/*
 * Tests of the title's sub-pages, each marked by the screen's private subState: sound 2, help 3,
 * about 4, more games 6 and the banner 7, opened by title option or by BACK and mostly closed by
 * BACK.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Help, about, sound, more games and the recommended-games banner, from the title menu. */
public class TitlePagesTest {
    @Test
    public void helpPagesTurnAndWrapBothWays() {
        Play p = new Play().toTitleMenu();
        p.option(3);
        assertEquals(3, Play.field(p.screen, "subState"));
        assertEquals("【按键】", p.game.items[0]);
        Play.waitFor(() -> p.screen.pageDrawn == 1);
        assertEquals("26 lines at 11 a page", 3, p.screen.pageCount);
        p.press(Play.LEFT);
        assertEquals(2, p.screen.pageIndex);
        p.press(Play.DOWN);
        assertEquals(0, p.screen.pageIndex);
        p.press(Play.RIGHT);
        assertEquals(1, p.screen.pageIndex);
        Play.waitFor(() -> p.screen.pageDrawn == 1);
        assertEquals(11, p.game.pageOffset);
        p.press(Play.BACK);
        assertEquals(0, Play.field(p.screen, "subState"));
    }

    @Test
    public void aboutFitsOnePage() {
        Play p = new Play().toTitleMenu();
        p.option(4);
        assertEquals(4, Play.field(p.screen, "subState"));
        assertEquals("【关于】", p.game.items[0]);
        Play.waitFor(() -> p.screen.pageDrawn == 1);
        assertEquals(1, p.screen.pageCount);
        // With a single page, RIGHT stays on page 0.
        p.press(Play.RIGHT);
        assertEquals(0, p.screen.pageIndex);
        p.press(Play.BACK);
        assertEquals(0, Play.field(p.screen, "subState"));
    }

    @Test
    public void soundOptionTogglesLabel() {
        Play p = new Play().toTitleMenu();
        p.option(2);
        assertTrue((Boolean) Play.field(p.screen, "soundEnabled"));
        // The sound label in menuTexts[4][5] switches along with soundEnabled.
        assertEquals("声音：开", BattleAssets.menuTexts[4][5]);
        p.press(Play.FIVE);
        assertFalse((Boolean) Play.field(p.screen, "soundEnabled"));
        assertEquals("声音：关", BattleAssets.menuTexts[4][5]);
    }

    @Test
    public void moreGamesBackReturnsAndOkOpensTheGameCentre() {
        Play p = new Play().toTitleMenu();
        p.option(6);
        assertEquals(6, Play.field(p.screen, "subState"));
        p.press(Play.BACK);
        assertEquals(0, Play.field(p.screen, "subState"));
        // Back on the title, FIVE reopens the highlighted more-games page and OK ends the MIDlet.
        p.press(Play.FIVE);
        p.press(Play.OK);
        assertTrue(p.ended());
    }

    @Test
    public void bannerCyclesAdvancesAndDownloads() {
        Play p = new Play().toTitleMenu();
        // BACK from the title opens the banner with 13 images; LEFT from index 0 wraps to 2 and
        // RIGHT returns to 0, and without a key the timer moves it on to 1.
        p.press(Play.BACK);
        assertEquals(7, Play.field(p.screen, "subState"));
        assertEquals(13, p.screen.images.length);
        assertNotNull(p.screen.images[12]);
        assertEquals("N73", p.screen.termStr);
        p.press(Play.LEFT);
        assertEquals(2, p.screen.bannerIndex);
        p.press(Play.RIGHT);
        assertEquals(0, p.screen.bannerIndex);
        assertTrue("the timer bar moves on", Play.waitFor(() -> p.screen.bannerIndex == 1));
        p.press(Play.BACK);
        assertEquals(0, Play.field(p.screen, "subState"));
        // A second BACK reopens the banner, and OK ends the MIDlet.
        p.press(Play.BACK);
        p.press(Play.OK);
        assertTrue(p.ended());
    }
}

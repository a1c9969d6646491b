/*
 * Title option 5 opens the forum's BBS (gameState 120) and makes its page the display's current
 * screen; the forum's back command hands the display to the game screen again at title state 60.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import QQForum.QQForum_2;

/** The forum from the title. */
public class ForumTest {
    @Test
    public void titleOptionShowsTheBbsAndBack() {
        Play p = new Play().toTitleMenu();
        p.option(5);
        QQForum_2 forum = p.game.arena.forum;
        assertTrue(forum.isInForumBBS());
        assertEquals(120, p.game.gameState);
        // Display changes happen on another thread, so both switches are polled for.
        assertTrue(Play.waitFor(() -> Display.getDisplay(p.midlet).getCurrent() == forum.page));
        forum.commandAction(forum.back, forum.page);
        assertFalse(forum.isInForumBBS());
        assertTrue(Play.waitFor(() -> Display.getDisplay(p.midlet).getCurrent() == p.screen));
        assertEquals(60, p.screen.state);
    }
}

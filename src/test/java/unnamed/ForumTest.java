package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import QQForum.QQForum_2;

/** The arena against the community stand-in, and the forum from the title. */
public class ForumTest {
    @Test
    public void loggedOutListThenLoginAndUploadChangeTheNextReply() {
        Play p = new Play().newGame();
        PkArenaScreen a = p.game.arena;
        a.initForum();
        a.loadPlayerInfo();
        assertTrue(Play.waitFor(() -> a.playersLoaded));
        assertEquals(7, a.players.length);
        assertFalse(a.loggedIn);
        assertFalse(a.forum.uploadUserData(300, "u1001", 200, 1, "0&0&2", "00", "", a));
        a.forum.enterPage(17);
        p.login("hero");
        assertTrue(a.forum.uploadUserData(300, "u1001", 200, 1, "0&0&2", "0100", "", a));
        a.needReload = true;
        a.loadPlayerInfo();
        assertTrue(Play.waitFor(() -> a.playersLoaded && a.players.length == 8));
        assertEquals("hero", a.players[5].nickName);
        assertEquals(300, a.players[5].score);
        assertEquals("1&0&0", a.players[5].dataKey);
        assertEquals(1, a.userInfo.win);
    }

    @Test
    public void titleOptionShowsTheBbsAndBack() {
        Play p = new Play().toTitleMenu();
        p.option(5);
        QQForum_2 forum = p.game.arena.forum;
        assertTrue(forum.isInForumBBS());
        assertEquals(120, p.game.gameState);
        assertTrue(Play.waitFor(() -> Display.getDisplay(p.midlet).getCurrent() == forum.page));
        forum.commandAction(forum.back, forum.page);
        assertFalse(forum.isInForumBBS());
        assertTrue(Play.waitFor(() -> Display.getDisplay(p.midlet).getCurrent() == p.screen));
        assertEquals(60, p.screen.state);
    }
}

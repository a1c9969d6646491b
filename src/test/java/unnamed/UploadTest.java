/*
 * Plays the game through the Play helper, pressing keys and logging in to the forum, and checks
 * how PkArenaScreen uploads a battle result or a score, keeps the stored score, and offers a
 * challenge left pending in the forum BBS. Forum replies come on a thread of their own, so states
 * that depend on them are polled with Play.waitFor rather than asserted right after a key press.
 * Each test builds a fresh game with new Play().newGame().
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

import QQForum.InfoListener;
import QQForum.QQForum_2;

/** Battle upload, the score upload dialog, the forum's pending challenge and the stored score. */
public class UploadTest {
    /**
     * Challenges an opponent and answers the login that the first upload asks for. It then checks
     * the upload step, a reward of a tenth of coinReward in item slot 56, that loadScore brings
     * back a score zeroed by hand, and that a second upload is refused with the repeat notice.
     */
    @Test
    public void battleUploadAsksForLoginThenUploadsOnceAndLeavingBringsBackTheWorldTeam() {
        Play p = new Play().newGame();
        String team = p.team();
        PkArenaScreen a = p.arena().game.arena;
        p.challenge(5, 2);
        // -15 is also the state the forum test waits for once its challenge is won.
        assertEquals(-15, p.game.gameState);
        p.press(Play.FIVE);
        p.press(Play.FIVE);
        assertTrue(a.forum.isInForumBBS());
        p.login("hero");
        assertEquals("the canvas lost the display", 98, p.screen.state);
        p.press(48);
        p.press(Play.FIVE);
        assertEquals((byte) 4, Play.field(a, "uploadStep"));
        assertEquals(2, a.uploadState);
        assertEquals(a.coinReward / 10, p.game.itemCounts[56]);
        int score = a.totalScore;
        // Zeroing totalScore first means the equality after loadScore can only hold if the value
        // was read back from storage.
        a.totalScore = 0;
        a.loadScore();
        assertEquals(score, a.totalScore);
        p.press(Play.FIVE);
        p.press(Play.FIVE);
        p.press(Play.FIVE);
        assertEquals("战绩已成功上传，请不要重复上传。", p.game.dialog.text);
        p.press(Play.BACK);
        p.press(Play.BACK);
        assertEquals(-127, p.game.gameState);
        p.press(48);
        // The forum's uploadUserData adds one win when the opponent uid is a listed player, so
        // userInfo shows that win once the list of eight players reloads.
        assertTrue(Play.waitFor(() -> a.playersLoaded && a.players.length == 8));
        assertEquals(1, a.userInfo.win);
        // After a second challenge, leaving the arena must restore the team held before any
        // battle.
        p.challenge(0, 1);
        p.press(Play.FIVE);
        p.leaveArena();
        assertEquals(team, p.team());
    }

    /**
     * Opens the score upload from the world menu, backing out of the title dialog once first. It
     * then logs in through the forum form and expects state -10 with a dialog showing.
     */
    @Test
    public void scoreUploadDialogLogsInUploadsAndReturns() {
        Play p = new Play().newGame();
        PkArenaScreen a = p.game.arena;
        p.worldMenu(2);
        assertEquals(6, a.state);
        assertTrue(a.dialogText.startsWith("您当前称号为道玄,积分"));
        p.press(Play.BACK);
        assertEquals(-10, p.game.gameState);
        p.worldMenu(2);
        // The user-info reply comes on its own thread, so OK is pressed only after waiting for it.
        Play.waitFor(() -> a.userInfo != null);
        p.press(Play.OK);
        p.login("hero");
        assertEquals("the forum pages do not pause the arena", 30, p.screen.state);
        p.press(Play.OK);
        assertEquals((byte) 4, Play.field(a, "uploadStep"));
        p.press(Play.OK);
        assertEquals(-10, p.game.gameState);
        assertTrue(p.game.dialog.visible);
    }

    /**
     * Challenges the seventh BBS entry while logged out and checks that no prompt follows. After
     * logging in and leaving the BBS again, the pending challenge is offered, and accepting it
     * starts a battle against that player.
     */
    @Test
    public void forumChallengeIsOfferedOnReturn() {
        Play p = new Play().newGame();
        PkArenaScreen a = p.game.arena;
        p.worldMenu(3);
        QQForum_2 forum = a.forum;
        assertTrue(forum.isInForumBBS());
        assertEquals(99, p.game.gameState);
        ((List) forum.page).setSelectedIndex(6, true);
        forum.commandAction(forum.challenge, forum.page);
        forum.commandAction(forum.back, forum.page);
        assertTrue("logged out: the lobby", Play.waitFor(() -> a.state == 0 && a.phase == 2 && a.playersLoaded));
        assertFalse(p.game.showChallengePrompt);
        p.press(Play.BACK);
        p.worldMenu(2);
        p.press(Play.OK);
        p.login("hero");
        p.press(Play.BACK);
        p.worldMenu(3);
        forum.commandAction(forum.back, forum.page);
        assertTrue(Play.waitFor(() -> p.game.showChallengePrompt));
        assertEquals("您对空空发起的挑战还未结束，是否立刻开始？", a.promptText);
        p.press(Play.OK);
        assertEquals(3, a.state);
        assertEquals(3, a.phase);
        assertEquals("空空", a.challenger.nickName);
        p.press(Play.FIVE);
        p.press(Play.OK);
        p.press(Play.OK);
        assertTrue("no opponents: won at once", Play.waitFor(() -> p.game.gameState == -15));
    }

    /**
     * Drops the user-info reply while phase is 2 and checks that the arena still reaches state 0
     * with the busy message shown.
     */
    @Test
    public void noUserInfoAfterTheForumShowsBusyInTime() {
        Play p = new Play().newGame().arena();
        PkArenaScreen a = p.game.arena;
        // QQForum_2's constructor keeps only the display and canvas, so the key codes, size and
        // offset given here have no effect.
        a.forum = new QQForum_2(p.midlet, Display.getDisplay(p.midlet), p.screen, -6, -7, 240, 320, 0, 0, "") {
            public void getUserInfoRemote(InfoListener l) {
                // the reply to the request made on leaving the forum pages is lost
                if (a.phase != 2)
                    super.getUserInfoRemote(l);
            }
        };
        p.press(Play.BACK);
        p.worldMenu(3);
        a.forum.commandAction(a.forum.back, a.forum.page);
        assertTrue(Play.waitFor(() -> a.state == 0 && p.game.dialog.visible));
        assertEquals("网络繁忙，请稍后刷新重试！", p.game.dialog.text);
    }
}

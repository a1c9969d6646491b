/*
 * End-to-end arena tests that drive the real MIDlet through Play by key presses. The path runs
 * from the world (gameState -10) into the lobby (gameState -127, arena state 0), the player menu
 * (state 1), details (state 2) and team choice (state 3) with its picker (gameState 45), then the
 * battle and its result (-15 won, -16 lost). Each test expects the same seven listed players, so
 * the row numbers pressed below pick known opponents.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** World -> arena -> details -> team choice -> picker -> challenge -> battle -> result -> lobby. */
public class ArenaTest {
    @Test
    public void lobbyListsPlayersScrollsReloadsAndLeaves() {
        Play p = new Play().newGame().arena();
        PkArenaScreen a = p.game.arena;
        assertEquals(-127, p.game.gameState);
        assertEquals(7, a.players.length);
        assertEquals("无名", a.players[0].nickName);
        assertEquals(4, a.rankData[0][2]);
        assertEquals("小白", a.players[5].nickName);
        assertEquals(1, a.rankData[5][2]);
        assertEquals(2, a.rankData[5][1]);
        assertEquals(0, a.rankData[6][2]);
        // Seven DOWNs from row 0 stop at the last row, 6, instead of wrapping, and the list
        // scrolls to start at row 2.
        p.press(Play.DOWN, 7);
        assertEquals(6, p.game.cursorRow);
        assertEquals(2, p.game.scrollTop);
        // Key 48 reloads the list and puts the cursor back on row 0; the reload completes
        // asynchronously, hence the wait.
        p.press(48);
        assertTrue(Play.waitFor(() -> a.state == 0 && a.playersLoaded));
        assertEquals(0, p.game.cursorRow);
        p.press(Play.BACK);
        assertEquals(-10, p.game.gameState);
    }

    @Test
    public void menuOpensDetailsOfTheHighlightedPlayer() {
        Play p = new Play().newGame().arena();
        PkArenaScreen a = p.game.arena;
        // The first FIVE opens the menu for the highlighted row, the second takes its first entry,
        // the details of row 0.
        p.press(Play.FIVE);
        assertEquals(1, a.state);
        p.press(Play.FIVE);
        assertEquals(2, a.state);
        assertEquals("无名", a.opponentNick);
        assertEquals("60", a.winRecord);
        assertEquals("20", a.loseRecord);
        // Five DOWNs stop on row 3, the last row of the details.
        p.press(Play.DOWN, 5);
        assertEquals(3, p.game.cursorRow);
        p.press(Play.BACK);
        assertEquals(1, a.state);
        // The menu's third entry closes it back to the lobby.
        p.press(Play.DOWN, 2);
        p.press(Play.FIVE);
        assertEquals(0, a.state);
    }

    /**
     * Asserts that a dialog is shown whose text begins with message, then dismisses it with FIVE.
     */
    private static void refused(Play p, String message) {
        assertTrue(p.game.dialog.visible);
        assertTrue(p.game.dialog.text, p.game.dialog.text.startsWith(message));
        p.press(Play.FIVE);
    }

    @Test
    public void teamChoiceRefusesWhatCannotFight() {
        Play p = new Play().newGame().arena();
        PkArenaScreen a = p.game.arena;
        // Row 5 is chosen, then the menu's second entry, which leads to team choice.
        p.press(Play.DOWN, 5);
        p.press(Play.FIVE);
        p.press(Play.DOWN);
        p.press(Play.FIVE);
        assertEquals(3, a.state);
        // OK with an empty list is refused; FIVE then opens the picker and OK puts owned monster 0
        // in slot 0.
        p.press(Play.OK);
        refused(p, "配置列表不能为空");
        p.press(Play.FIVE);
        assertEquals(45, p.game.gameState);
        p.press(Play.OK);
        assertEquals(-127, p.game.gameState);
        assertEquals(0, a.slotIds[0]);
        assertEquals(1, a.monsterCount);
        // Choosing the monster already in the team is refused and leaves the picker open.
        p.press(Play.DOWN);
        p.press(Play.FIVE);
        p.press(Play.OK);
        refused(p, "该妖兽已出战");
        assertEquals(45, p.game.gameState);
        // Zeroing stats[24] of monster 1 and stats[0] of monster 2 makes each refused with its own
        // message.
        p.game.ownedMonsters[1].stats[24] = 0;
        p.game.ownedMonsters[2].stats[0] = 0;
        p.press(Play.DOWN);
        p.press(Play.OK);
        refused(p, "寿命为0");
        p.press(Play.DOWN);
        p.press(Play.OK);
        refused(p, "妖兽生命为0");
        p.press(Play.BACK);
        assertEquals(-127, p.game.gameState);
        assertEquals(3, a.state);
        // With stats[24] restored, monster 1 joins as the second member.
        p.game.ownedMonsters[1].stats[24] = 100;
        p.press(Play.FIVE);
        p.press(Play.DOWN);
        p.press(Play.OK);
        assertEquals(2, a.monsterCount);
        // With two monsters chosen, the next step is refused with a message naming level 10, and
        // with owned slot 0 emptied OK is refused for having no monster.
        p.press(Play.RIGHT);
        p.press(Play.FIVE);
        refused(p, "您现在的排行榜等级不足10级");
        p.game.ownedMonsters[0] = null;
        p.press(Play.OK);
        refused(p, "您没有妖兽");
    }

    @Test
    public void wonBattleShowsTheRewardAndMayBeGivenUp() {
        Play p = new Play().newGame().arena();
        PkArenaScreen a = p.game.arena;
        Monster own = p.game.ownedMonsters[0];
        // Challenging row 5 with one monster ends in a win; the team is backed up in savedMonsters
        // and replaced by the chosen monster alone.
        p.challenge(5, 1);
        assertNotNull("the team is backed up", a.savedMonsters);
        assertEquals(1, a.monsterNum);
        assertEquals("火狐", p.game.opponentMonsters[0].name);
        assertEquals(1, p.game.opponentMonsters[0].side);
        assertEquals(own.name, p.game.teamMonsters[0].name);
        assertEquals(-1, p.game.teamMonsters[1].typeId);
        assertEquals(-15, p.game.gameState);
        assertFalse(p.game.opponentMonsters[0].isAlive());
        // On this win the coin reward and total score both equal the reward.
        assertEquals("level 0 against level 1", 150, a.reward);
        assertEquals(a.reward, a.coinReward);
        assertEquals(a.reward, a.totalScore);
        // BACK brings up the upload prompt (uploadState 1); OK declines it and returns to the
        // world with the backed-up team restored.
        p.press(Play.BACK);
        assertEquals(1, a.uploadState);
        p.press(Play.OK);
        assertEquals(-10, p.game.gameState);
        assertEquals("the team is restored", "青蛇", p.game.teamMonsters[2].name);
    }

    @Test
    public void lostBattlesReturnToTheLobbyAndLeavingBringsBackTheWorldTeam() {
        Play p = new Play().newGame();
        String team = p.team();
        p.arena();
        // Two losses against row 0, first with two monsters then with one; each result screen
        // returns to the lobby on FIVE.
        for (int count = 2; count > 0; count--) {
            p.challenge(0, count);
            assertEquals(-16, p.game.gameState);
            assertTrue(p.game.opponentMonsters[0].isAlive());
            p.press(Play.FIVE);
            assertEquals(-127, p.game.gameState);
            assertEquals(0, p.game.arena.state);
        }
        // Leaving paints the world, which throws where a sprite is missing, and the team must
        // equal the one from before the arena.
        p.leaveArena();
        assertEquals(-10, p.game.gameState);
        assertEquals(team, p.team());
    }

    @Test
    public void noReplyInTimeShowsBusyThenZeroReloads() {
        Play p = new Play().newGame().arena();
        PkArenaScreen a = p.game.arena;
        // With the list cleared and a timeout of 0, markStateTime starts a wait that runs out at
        // once, so the busy dialog appears in the lobby.
        a.clearPlayers();
        a.timeout = 0;
        a.markStateTime();
        assertTrue(Play.waitFor(() -> a.state == 0 && p.game.dialog.visible));
        assertEquals("网络繁忙，请稍后刷新重试！", p.game.dialog.text);
        p.press(Play.FIVE);
        p.press(Play.DOWN);
        p.press(Play.FIVE);
        // Key 48 then reloads the list, which arrives this time.
        p.press(48);
        assertTrue(Play.waitFor(() -> a.state == 0 && a.playersLoaded));
        p.press(Play.BACK);
        assertEquals(-10, p.game.gameState);
    }
}

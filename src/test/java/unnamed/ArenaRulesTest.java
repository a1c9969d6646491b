/*
 * Unit tests of PkArenaScreen's arithmetic and encoding, run directly on a GameCanvas and arena
 * built with null arguments rather than through key presses. They cover the score-to-level table,
 * the reward by level gap, rank titles, the hex codec, the monster record round trip, loading an
 * opponent team from hex, and team-size tiers. JUnit makes a new instance per test, so each test
 * gets fresh game and arena fields.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import QQForum.PlayerInfo;

/** The rules the arena's jobs rest on. */
public class ArenaRulesTest {
    private final GameCanvas game = new GameCanvas(null);
    private final PkArenaScreen arena = new PkArenaScreen(game, null);

    @Test
    public void levelsFollowTheScoreTable() {
        // Scores below levelExp(2) are level 1 and levelOf clamps at 60, even for
        // Integer.MAX_VALUE.
        assertEquals(300, arena.levelExp((byte) 1));
        assertEquals(475, arena.levelExp((byte) 2));
        assertEquals(1, arena.levelOf(0));
        assertEquals(1, arena.levelOf(474));
        assertEquals(2, arena.levelOf(475));
        assertEquals(59, arena.levelOf(130394));
        assertEquals(60, arena.levelOf(130395));
        assertEquals(60, arena.levelOf(Integer.MAX_VALUE));
    }

    @Test
    public void rewardShrinksWithTheLevelGap() {
        arena.challenger = new PlayerInfo();
        arena.level = 10;
        // Pairs of opponent level and expected reward at own level 10: a gap of up to 4 either way
        // gives 170, a gap of 5 gives 50, 10 gives 30 and 50 gives 0. The score is set to the
        // exact threshold, so levelOf returns that level.
        int[][] opponentLevelAndReward = {{10, 170}, {14, 170}, {6, 170}, {15, 50}, {20, 30}, {60, 0}};
        for (int i = 0; i < opponentLevelAndReward.length; i++) {
            arena.challenger.score = arena.levelExp((byte) opponentLevelAndReward[i][0]);
            assertEquals(opponentLevelAndReward[i][1], arena.calcReward());
        }
        arena.level = 60;
        arena.challenger.score = arena.levelExp((byte) 60);
        assertEquals(0, arena.calcReward());
    }

    @Test
    public void rankTitlesByLevel() {
        // Each entry of lastLevels is the highest level still bearing the title beside it; level 6
        // already has the second title and 60 a title past the list.
        assertEquals("道玄", arena.rankTitle(0));
        assertEquals("散人", arena.rankTitle(arena.levelExp((byte) 6)));
        assertEquals("道尊", arena.rankTitle(arena.levelExp((byte) 40)));
        assertEquals("元道天尊", arena.rankTitle(arena.levelExp((byte) 60)));
        String[] titles = {"道玄", "散人", "真人", "道宗", "道尊"};
        byte[] lastLevels = {5, 15, 25, 37, 54};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], arena.rankTitle(arena.levelExp(lastLevels[i])));
    }

    @Test
    public void hexRoundTrip() {
        // Two lowercase digits per byte: -1 is ff and 16 is 10.
        assertEquals("ff0010", PkArenaScreen.toHex(new byte[]{-1, 0, 16}));
        assertArrayEquals(new byte[]{-1, 0, 16}, PkArenaScreen.fromHex("ff0010"));
        // An odd-length string drops its trailing half digit, so "ff0" gives one byte.
        assertArrayEquals(new byte[]{-1}, PkArenaScreen.fromHex("ff0"));
    }

    @Test
    public void monsterRecordRoundTrip() {
        Monster m = new Monster(3, 12);
        m.grade = 2;
        m.teamFlag = 1;
        m.stats[24] = 42;
        m.stats[23] = -1;
        m.dataBlocks[1][2] = 7;
        m.extraBlock[1] = 9;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        arena.writeMonster(bo, m);
        Monster back = new Monster();
        // The record is read into a fresh Monster; status comes back 0 and the name is that of
        // type 3, though the test never set one on m.
        arena.readMonster(new ByteArrayInputStream(bo.toByteArray()), back);
        assertEquals(3, back.typeId);
        assertEquals(0, back.status);
        assertEquals(2, back.grade);
        assertEquals(1, back.teamFlag);
        assertArrayEquals(m.stats, back.stats);
        assertEquals(7, back.dataBlocks[1][2]);
        assertEquals(9, back.extraBlock[1]);
        assertEquals("雷鹰", back.name);
    }

    @Test
    public void loadMonstersCapsTheCountAndDropsEmptySlots() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The count byte 6 claims more records than follow; of the four written, three are
        // non-empty, which sets monsterNum.
        bo.write(6);
        arena.writeMonster(bo, new Monster(1, 3));
        arena.writeMonster(bo, new Monster());
        arena.writeMonster(bo, new Monster(2, 3));
        arena.writeMonster(bo, new Monster(4, 3));
        arena.loadMonsters(PkArenaScreen.toHex(bo.toByteArray()));
        assertEquals(3, arena.monsterNum);
        // The empty record keeps slot 1 and type 2 stays in slot 2, so slots are not compacted.
        assertEquals(-1, game.opponentMonsters[1].typeId);
        assertEquals(2, game.opponentMonsters[2].typeId);
        // An empty string leaves the last result while opponentMonsters is set; with it null,
        // monsterNum becomes -1 and a new array starts with an empty slot 0.
        arena.loadMonsters("");
        assertEquals("kept while opponentMonsters is set", 3, arena.monsterNum);
        game.opponentMonsters = null;
        arena.loadMonsters("");
        assertEquals(-1, arena.monsterNum);
        assertEquals(-1, game.opponentMonsters[0].typeId);
    }

    @Test
    public void tierRaisesTheTeamSizeWithTheLevel() {
        // Below level 10 the team holds 2 with cap 10, from 10 it holds 3 with cap 20, from 20 it
        // holds 4, and a lower level later does not shrink it.
        arena.level = 9;
        arena.updateTier();
        assertEquals(2, arena.maxMonsters);
        assertEquals(10, arena.levelCap);
        arena.level = 10;
        arena.updateTier();
        assertEquals(3, arena.maxMonsters);
        assertEquals(20, arena.levelCap);
        arena.level = 20;
        arena.updateTier();
        assertEquals(4, arena.maxMonsters);
        arena.level = 1;
        arena.updateTier();
        assertEquals("never lowered", 4, arena.maxMonsters);
    }
}

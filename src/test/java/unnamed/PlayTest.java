/*
 * Real-MIDlet tests of the new game with its tip page, the world menu's sound toggle and return to
 * title, continuing a saved game, the prompt before a new game overwrites a save, and the message
 * dialog closing by key or by its countdown.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** New game, continue, erase prompt, the world and its menu, messages. */
public class PlayTest {
    @Test
    public void newGameShowsATipAndReachesTheWorld() {
        Play p = new Play().toTitleMenu();
        StringBuffer tip = new StringBuffer();
        p.press(Play.RIGHT);
        // The key is held rather than pressed so the tip screen (state 21) can be read before
        // release; the poll checks that each wrapped line plus 2 px fits wrapWidth and joins the
        // lines.
        p.screen.keyPressed(Play.FIVE);
        assertTrue(Play.waitFor(() -> {
            StringBuffer[] lines = p.screen.wrappedLines;
            tip.setLength(0);
            if (p.screen.state != 21 || lines == null)
                return false;
            for (int i = 0; i < lines.length; i++) {
                assertTrue(GameScreen.font.stringWidth(lines[i].toString()) + 2 <= p.game.wrapWidth);
                tip.append(lines[i]);
            }
            return true;
        }));
        p.screen.keyReleased(Play.FIVE);
        // The joined lines equal a whole tip, so wrapping splits the text without adding or
        // dropping characters.
        assertTrue(java.util.Arrays.asList(p.game.getStrings("tips")).contains(tip.toString()));
        assertTrue(Play.waitFor(() -> p.screen.state == 30 && p.game.gameState == -10));
        assertNull(p.screen.wrappedLines);
        assertEquals("火狐", p.game.teamMonsters[0].name);
        assertEquals(5, p.game.teamMonsters[2].stats[17]);
        assertEquals(-1, p.game.teamMonsters[3].typeId);
        assertNotNull(p.game.ownedMonsters[2]);
        assertNull(p.game.ownedMonsters[3]);
        assertFalse(p.game.dialog.visible);
        assertTrue("a new game replaces the save", p.game.query(2, null, 1)[0] != -1);
    }

    @Test
    public void worldMenuShutsTogglesSoundAndReturnsToTitle() {
        Play p = new Play().newGame();
        p.press(Play.OK);
        // menuOpen is private and is read by reflection through Play.field.
        assertTrue((Boolean) Play.field(p.game, "menuOpen"));
        // toTitleMenu answered the music prompt with BACK; world entry 5 switches the label on and
        // a further FIVE switches it off again.
        assertEquals("sound was turned off at the prompt", "声音：关", p.game.menuItems[5]);
        p.press(Play.FIVE);
        assertFalse((Boolean) Play.field(p.game, "menuOpen"));
        p.worldMenu(5);
        assertEquals("声音：开", p.game.menuItems[5]);
        p.press(Play.FIVE);
        assertEquals("声音：关", p.game.menuItems[5]);
        p.press(Play.BACK);
        // World entry 4 returns to the title, where the highlighted option is the continue entry.
        p.worldMenu(4);
        assertTrue(Play.waitFor(() -> p.screen.state == 60));
        assertEquals("继续游戏", p.game.options[p.game.optionIndex]);
    }

    @Test
    public void continueBringsBackTheSavedGame() {
        Play p = new Play().newGame();
        // These edits are made before entry 4 saves and leaves; nulling ownedMonsters afterwards
        // proves continue reloads them from the save.
        p.game.ownedMonsters[1].stats[17] = 9;
        p.game.teamMonsters[0].stats[24] = 7;
        p.game.addItem(56, 3);
        p.worldMenu(4);
        Play.waitFor(() -> p.screen.state == 60);
        p.game.ownedMonsters = null;
        p.option(0);
        assertTrue(Play.waitFor(() -> p.screen.state == 30 && p.game.gameState == -10));
        assertEquals(9, p.game.ownedMonsters[1].stats[17]);
        assertEquals("石龟", p.game.ownedMonsters[1].name);
        assertEquals(7, p.game.teamMonsters[0].stats[24]);
        assertEquals(3, p.game.itemCounts[56]);
    }

    @Test
    public void newGameOverASaveAsksFirstAndItsAnswerActsOnce() {
        Play p = new Play().newGame();
        p.game.ownedMonsters[0].stats[17] = 9;
        p.worldMenu(4);
        Play.waitFor(() -> p.screen.state == 60);
        // Option 1 over a save opens the prompt (state 20); hold keeps the key down until the next
        // state is reached.
        p.option(1);
        assertEquals(20, p.screen.state);
        assertEquals("存储将消除，确定吗?", p.screen.message);
        p.hold(Play.BACK, () -> p.screen.state == 60);
        assertEquals("no banner", 0, Play.field(p.screen, "subState"));
        p.option(1);
        p.hold(Play.OK, () -> p.screen.state == 30 && p.game.gameState == -10);
        assertFalse((Boolean) Play.field(p.game, "menuOpen"));
        // stats[17] is back at the new game's 5, not the 9 set before saving, so the save was
        // replaced.
        assertEquals(5, p.game.ownedMonsters[0].stats[17]);
    }

    @Test
    public void messageShutsOnAKeyOrWhenItsTimeRunsOut() {
        Play p = new Play().newGame();
        // OK shuts only the message; later, a messageTicks of 3 lets the message close on its own
        // countdown.
        p.game.showMessage("测试", 0);
        assertTrue(p.game.dialog.visible);
        p.press(Play.OK);
        assertFalse(p.game.dialog.visible);
        assertFalse("the key only shut the message", (Boolean) Play.field(p.game, "menuOpen"));
        p.game.showMessage("测试", 0);
        p.game.messageTicks = 3;
        assertTrue(Play.waitFor(() -> !p.game.dialog.visible));
    }
}

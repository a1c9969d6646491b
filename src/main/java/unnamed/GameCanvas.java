/*
 * Holds one play session and draws it: each frame, update() advances timers and the work of the
 * current gameState, update(int) sends the latest key to the same state, and drawGame paints that
 * state with helpers that all draw on the shared screenGraphics. Sprite sheets and text tables are
 * read from resources into SpriteData and string arrays. query writes and reads the saved game in
 * a record store. A battle runs as initBattle, then stepBattle each frame until one side has no
 * living monster, and then the result states -15 and -16, which the arena handles.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The play session and the drawing helpers. gameState: 14 loading, -10 the world, 45 the monster
 * picker, -127 the arena, 99 the arena while following a forum visit, 120 the forum's pages have
 * the display, 50 a battle, -15 a battle won, -16 a battle lost.
 */
public final class GameCanvas {
    /**
     * Colours are 0xRRGGBB values for Graphics.setColor: FILL is the panel background, FRAME the
     * outlines and solid bars, TEXT the text, and SHADOW the text shadows and the backgrounds of
     * rows and bars.
     */
    static final int FILL = 0x332A1E;
    static final int FRAME = 0xB39D70;
    static final int TEXT = 0xFFFFC5;
    static final int SHADOW = 0x442713;
    private static final Random random = new Random();

    /**
     * Every drawing helper writes through this static Graphics, so it must be set before drawGame
     * or any draw call runs.
     */
    public static Graphics screenGraphics;
    public GameScreen screen;
    public PkArenaScreen arena;
    public WorldView worldView;
    public Dialog dialog;
    /**
     * Counts down once per update(); when it reaches zero the dialog closes. showMessage sets it
     * to 40 frames.
     */
    public int messageTicks;
    /**
     * While this is true, update(int) only lets confirm accept the challenge or -7 dismiss it, and
     * drawGame shows arena.promptText with both soft keys over the current state.
     */
    public boolean showChallengePrompt;

    public byte gameState;
    /**
     * The state the monster picker (45) returns to once the arena leaves its state 4.
     */
    public byte prevGameState;
    public int phase;
    public int key;

    public String[] options;
    public int optionIndex;
    public int choice;
    public int selection;
    public String[] items;
    public short pageOffset;
    public int listStart = 10;
    public int wrapWidth = 200;

    public String[] menuItems;
    public int menuIndex;
    private boolean menuOpen;
    /**
     * Grid and list cursor. scrollTop is the first visible list row, and savedCol/savedRow hold
     * one copy made by saveCursor.
     */
    public byte cursorCol;
    public byte cursorRow;
    public byte scrollTop;
    public byte savedCol;
    public byte savedRow;
    public byte hintState;

    /**
     * Owned monsters are packed from index 0, because countOwned stops at the first null. The team
     * and opponent arrays hold four non-null entries, with typeId -1 marking an empty slot.
     */
    public Monster[] ownedMonsters;
    public Monster[] teamMonsters;
    public Monster[] opponentMonsters;
    public byte[][] opponentSlots;
    public short[] itemCounts;
    public byte pickedIndex;
    public Monster pickedMonster;
    public byte rankResult;
    /**
     * Grows by one per update() and drives the animation frame of living monsters.
     */
    private int animTick;
    /**
     * battleTicks counts frames up to 8 between strikes. battleTurn runs from 0 to 7: values 0 to
     * 3 are team slots and 4 to 7 are opponent slots.
     */
    private int battleTicks;
    private int battleTurn;
    private String lastAction = "";

    public int readOffset;

    /**
     * Indexed by a monster's quality, stats[13], which runs from 0 to 3.
     */
    public final int[] qualityColors = {0xFFFFFF, 0x33FF33, 0x3399FF, 0xCC66FF};
    public final String[] qualityNames = {"普通", "优秀", "稀有", "传说"};
    public final String[] statNames = {"生命", "攻击", "防御", "速度"};
    /**
     * Stat slots in the same order as statNames: max HP, attack, defence, speed.
     */
    public final int[] statIndices = {1, 2, 3, 4};
    /** [number of monsters on a side][slot] = x, y within that side's half of the screen */
    public final int[][][] battlePositions = {
            {},
            {{120, 70}},
            {{70, 70}, {170, 70}},
            {{45, 70}, {120, 70}, {195, 70}},
            {{35, 50}, {90, 95}, {150, 50}, {205, 95}}
    };

    public GameCanvas(GameScreen screen) {
        this.screen = screen;
    }

    /** Once, from GameScreen.loadGame. */
    public final void initialize() {
        // The arena draws on the back buffer rather than on screenGraphics.
        arena = new PkArenaScreen(this, screen.backBufferGraphics);
        // Text is drawn in the font that GameScreen.wrapText measures.
        screen.backBufferGraphics.setFont(GameScreen.font);
    }

    /** Back to the title. */
    public final void reset() {
        // Shows the title menu (row 0) with the first entry lit, and drops any pending key.
        options = BattleAssets.menuTexts[0];
        optionIndex = 0;
        screen.resetIntro();
        screen.playMusic(0);
        refreshMenu();
    }

    public static final int randomInt(int n) {
        // The >>> 1 clears the sign bit, so the result is always in 0..n-1 even when nextInt is
        // negative. n must be positive, or % throws ArithmeticException.
        return (random.nextInt() >>> 1) % n;
    }

    public final void changeState(byte state) {
        // Clears the list cursor and the scroll so the new state's list opens at the top.
        // cursorCol is left as it was.
        gameState = state;
        cursorRow = 0;
        scrollTop = 0;
    }

    /** The forum's BBS takes the display. */
    public final void setActive(boolean active) {
        // Only false has an effect: it sets up the forum, gives it state 120, and opens page 0.
        // Calling it with true does nothing.
        if (!active) {
            arena.initForum();
            gameState = 120;
            arena.forum.enterPage(0);
        }
    }

    public final void refreshMenu() {
        // Clearing keyPending drops a key that has not been handled yet.
        GameScreen.keyPending = false;
    }

    public final void openHelp() {
        items = getStrings("help");
    }

    public final void openAbout() {
        items = getStrings("about");
    }

    /** The UTF-8 lines of /data/<name>.txt. */
    public final String[] getStrings(String name) {
        Vector lines = new Vector();
        try {
            // Splits on '\n' only, so a '\r' before it stays at the end of the line. "a\nb" gives
            // {"a","b"} and "a\n" gives {"a"}. Any failure, including a missing file (a null from
            // readResource), is caught, and the lines read so far are returned, which may be an
            // empty array.
            String s = new String(readResource("/data/" + name + ".txt"), "UTF-8");
            int start = 0;
            for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', start)) {
                lines.addElement(s.substring(start, i));
                start = i + 1;
            }
            if (start < s.length())
                lines.addElement(s.substring(start));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    public final byte[] readResource(String path) {
        try {
            // Copies the stream in 1 KB chunks until read returns -1. Any exception, a missing
            // resource included, gives null.
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n = in.read(buf); n > 0; n = in.read(buf))
                bo.write(buf, 0, n);
            in.close();
            return bo.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private int readShort(byte[] raw) {
        // Reads a big-endian, sign-extended short at readOffset and moves the shared cursor 2
        // bytes on. For example, 0xFF 0xFE reads as -2. Parsers chain through readOffset, so it
        // must be reset to 0 before a new buffer is parsed.
        int v = (short) ((raw[readOffset] << 8) | (raw[readOffset + 1] & 255));
        readOffset += 2;
        return v;
    }

    /** count, then x, y, w, h of each module, as big-endian shorts from readOffset on */
    public final short[][] parseModules(byte[] raw) {
        short[][] modules = new short[readShort(raw)][4];
        for (int i = 0; i < modules.length; i++)
            for (int j = 0; j < 4; j++)
                modules[i][j] = (short) readShort(raw);
        return modules;
    }

    /** count, then per row a length and that many values */
    public final short[][] parseTable(byte[] raw) {
        // Example: the shorts 2, 3, a, b, c, 0 give two rows, {a,b,c} and {}.
        short[][] rows = new short[readShort(raw)][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[readShort(raw)];
            for (int j = 0; j < rows[i].length; j++)
                rows[i][j] = (short) readShort(raw);
        }
        return rows;
    }

    /** Sheet /data/sprite/<slot>.data with its image, once per slot. */
    public final void loadSprites(int slot) {
        // A loaded image marks the slot as done. The three tables are read in the order they
        // appear in the .data file, sharing readOffset, which is reset first.
        if (SpriteData.images[slot] != null)
            return;
        byte[] raw = readResource("/data/sprite/" + slot + ".data");
        readOffset = 0;
        SpriteData.modules[slot] = parseModules(raw);
        SpriteData.frames[slot] = parseTable(raw);
        SpriteData.sequences[slot] = parseTable(raw);
        SpriteData.images[slot] = screen.loadImage("/data/sprite/" + slot + ".png");
    }

    public final void unloadSprite(int slot) {
        // Clearing all four entries makes the next loadSprites read the sheet again.
        SpriteData.images[slot] = null;
        SpriteData.modules[slot] = null;
        SpriteData.frames[slot] = null;
        SpriteData.sequences[slot] = null;
    }

    public final void loadMonsterSprite(int typeId) {
        loadSprites(typeId);
    }

    /** Moves optionIndex one step back for left/up in choice, on for right/down, wrapping in count. */
    public final void moveOption(int count, int first, int reserved, int step, int reserved2) {
        // Choice codes -3/-1 step back and -4/-2 step on. Example with count 3, first 0, step 1:
        // index 0 stepping back gives -1, which wraps to 2; index 2 stepping on gives 3, which
        // wraps to 0.
        if (choice == -3 || choice == -1)
            optionIndex -= step;
        else if (choice == -4 || choice == -2)
            optionIndex += step;
        if (optionIndex < first)
            optionIndex = first + count - 1;
        if (optionIndex >= first + count)
            optionIndex = first;
    }

    /**
     * The saved game: part 1 the owned monsters, 2 the team, 3 the item counts. op 4 writes the
     * current game, op 1 reads part back; {-1} means there is none.
     */
    public final byte[] query(int part, byte[] data, int op) {
        RecordStore rs = null;
        try {
            // The store is created if missing. Part n is record n, because record ids start at 1.
            rs = RecordStore.openRecordStore("sword_save", true);
            if (op == 4) {
                ByteArrayOutputStream items = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(items);
                // Each item count is written as two bytes, so 64 counts take 128 bytes.
                for (int i = 0; i < itemCounts.length; i++)
                    out.writeShort(itemCounts[i]);
                byte[][] parts = {writeMonsters(ownedMonsters), writeMonsters(teamMonsters), items.toByteArray()};
                for (int i = 0; i < parts.length; i++) {
                    // Records that already exist are overwritten and missing ones are appended, so
                    // the three parts keep ids 1, 2 and 3.
                    if (rs.getNumRecords() > i)
                        rs.setRecord(i + 1, parts[i], 0, parts[i].length);
                    else
                        rs.addRecord(parts[i], 0, parts[i].length);
                }
                return parts[0];
            }
            // A part past the last record, or any store error, falls through to the {-1} marker
            // below.
            if (rs.getNumRecords() >= part)
                return rs.getRecord(part);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The store is closed on every path, including after a write.
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new byte[]{-1};
    }

    private byte[] writeMonsters(Monster[] ms) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The first byte is the array length; then each monster follows. Null slots are written as
        // blank monsters, so a reader still finds as many entries as the count says.
        bo.write(ms.length);
        for (int i = 0; i < ms.length; i++)
            arena.writeMonster(bo, ms[i] == null ? new Monster() : ms[i]);
        return bo.toByteArray();
    }

    public final void addItem(int id, int n) {
        itemCounts[id] += n;
    }

    public final Monster copyMonster(Monster m) {
        Monster c = new Monster();
        c.typeId = m.typeId;
        c.status = m.status;
        c.grade = m.grade;
        c.teamFlag = m.teamFlag;
        c.side = m.side;
        c.slotIndex = m.slotIndex;
        c.name = m.name;
        // Stats go through pack and unpack, so each one is cut to a 16-bit short: 70000 would come
        // back as 4464. Position and frame are not copied, and each source block must be no longer
        // than the new monster's block.
        c.stats = unpackStats(packStats(m.stats));
        for (int i = 0; i < 3; i++)
            System.arraycopy(m.dataBlocks[i], 0, c.dataBlocks[i], 0, m.dataBlocks[i].length);
        System.arraycopy(m.extraBlock, 0, c.extraBlock, 0, m.extraBlock.length);
        return c;
    }

    /** 39 stats as big-endian shorts. */
    public final byte[] packStats(int[] stats) {
        // 39 stats at 2 bytes each, high byte first.
        byte[] b = new byte[78];
        for (int i = 0; i < 39; i++) {
            b[i * 2] = (byte) (stats[i] >> 8);
            b[i * 2 + 1] = (byte) stats[i];
        }
        return b;
    }

    public final int[] unpackStats(byte[] b) {
        int[] stats = new int[39];
        for (int i = 0; i < 39; i++)
            stats[i] = (short) ((b[i * 2] << 8) | (b[i * 2 + 1] & 255));
        return stats;
    }

    public final String monsterTitle(Monster m) {
        return qualityNames[m.stats[13]];
    }

    /** rankResult: the highest level in the team (k 0) or among the owned monsters (k 1). */
    public final void calcRank(int k) {
        // Null entries are skipped. Levels are held in a byte.
        Monster[] ms = k == 0 ? teamMonsters : ownedMonsters;
        rankResult = 0;
        for (int i = 0; i < ms.length; i++) {
            if (ms[i] != null && ms[i].stats[17] > rankResult)
                rankResult = (byte) ms[i].stats[17];
        }
    }

    public final void closeArena() {
        // Drops the two sheets the arena uses, so they are loaded again on the next visit.
        unloadSprite(97);
        unloadSprite(99);
        opponentMonsters = null;
    }

    public final void resumeGame() {
        gameState = -10;
        menuOpen = false;
        worldView.resetView();
    }

    private void openArena() {
        // Sheet 97 is loaded here, and closeArena unloads it.
        loadSprites(97);
        arena.initForum();
        arena.loadScore();
        arena.loadPlayerInfo();
        gameState = -127;
    }

    public final void enterBattle() {
        gameState = 50;
        arena.syncMonsters();
    }

    /** Places and readies the own side, then the opponents. */
    public final void initBattle() {
        // The number of filled team slots picks the row of battlePositions. Filled monsters are
        // packed into slots 0, 1, and so on. Example: with team slots 0 and 2 filled, count is 2,
        // and they stand at (70,70) and (170,70) as battle slots 0 and 1.
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (teamMonsters[i].typeId != -1)
                count++;
        }
        int slot = 0;
        for (int i = 0; i < 4; i++) {
            Monster m = teamMonsters[i];
            if (m.typeId == -1)
                continue;
            m.side = 0;
            m.slotIndex = (byte) slot;
            m.setPosition(battlePositions[count][slot][0], battlePositions[count][slot][1]);
            m.initSprite();
            m.prepareBattle();
            loadMonsterSprite(m.typeId);
            slot++;
        }
        // Readies the opponent side after the team.
        arena.initMonsters();
        battleTurn = 0;
        battleTicks = 0;
        lastAction = "";
    }

    /**
     * Every 8 frames the next living monster strikes the first living one opposite; once a side
     * has none alive, the battle ends (won when the opponents have none).
     */
    private void stepBattle() {
        Monster[][] sides = {teamMonsters, opponentMonsters};
        // Strikes happen only while both sides still have a living monster.
        if (firstAlive(teamMonsters) != null && firstAlive(opponentMonsters) != null) {
            if (++battleTicks < 8)
                return;
            battleTicks = 0;
            Monster attacker;
            int side;
            // Skips dead or empty slots. The loop ends because both sides hold a living monster.
            // Example: if battleTurn is 3 and team slot 3 is dead, opponent slot 0 (turn 4)
            // strikes and the next turn is 5.
            do {
                side = battleTurn / 4;
                attacker = sides[side][battleTurn % 4];
                battleTurn = (battleTurn + 1) % 8;
            } while (!attacker.isAlive());
            Monster target = firstAlive(sides[1 - side]);
            // Damage is attack minus half the target's defence, at least 1. Attack 20 against
            // defence 9 gives 20-4=16; attack 8 against defence 16 gives 0, which is raised to 1.
            // HP stops at 0.
            int damage = Math.max(1, attacker.stats[2] - target.stats[3] / 2);
            target.stats[0] = Math.max(0, target.stats[0] - damage);
            lastAction = attacker.name + "攻击" + target.name + "，伤害" + damage;
            return;
        }
        // The battle is over: the old wrapped text is cleared, a win adds the reward to the total
        // score and recomputes the level from it plus rankBonus, and a loss goes to -16.
        screen.wrappedLines = null;
        if (firstAlive(opponentMonsters) == null) {
            arena.reward = arena.calcReward();
            arena.coinReward = (short) arena.reward;
            arena.totalScore += arena.reward;
            arena.level = arena.levelOf(arena.totalScore + screen.rankBonus);
            gameState = -15;
        } else {
            gameState = -16;
        }
    }

    private static Monster firstAlive(Monster[] ms) {
        for (int i = 0; i < ms.length; i++) {
            // A blank Monster() has stats[0] at 0, so empty slots count as dead.
            if (ms[i].isAlive())
                return ms[i];
        }
        return null;
    }

    public final void update() {
        animTick++;
        // Only a positive count is decremented, and the dialog closes on the frame it reaches
        // zero.
        if (messageTicks > 0 && --messageTicks == 0 && dialog != null)
            dialog.close();
        switch (gameState) {
            case -10:
                worldView.update();
                break;
            case -127:
            case 99:
                arena.tick();
                arena.checkChallenge();
                break;
            case 120:
                // Control goes back to the arena, as state 99, once the forum reports it is in its
                // BBS.
                if (arena.forum.isInForumBBS())
                    gameState = 99;
                break;
            case 50:
                stepBattle();
                break;
        }
    }

    /**
     * k is not read; the key comes from GameScreen.lastKey. A visible dialog takes the key and
     * closes, and the challenge prompt comes before the state's own handling.
     */
    public final void update(int k) {
        updateKeyState();
        if (dialog != null && dialog.visible) {
            dialog.close();
            return;
        }
        if (showChallengePrompt) {
            if (isConfirmPressed()) {
                showChallengePrompt = false;
                arena.phase = 3;
                arena.startChallenge();
            } else if (key == -7) {
                showChallengePrompt = false;
            }
            return;
        }
        switch (gameState) {
            case -10:
                updateWorld();
                break;
            case -127:
            case 99:
                arena.handleKey(key);
                break;
            case 45:
                // Ten visible rows, the same number drawPicker shows. The picked monster follows
                // the cursor on every key.
                moveListCursor(countOwned(), 10);
                pickedIndex = cursorRow;
                pickedMonster = ownedMonsters[cursorRow];
                // Soft keys go to the arena as its state 4. If the arena leaves that state, the
                // picker returns to the previous state.
                if (key == -6 || key == -7) {
                    arena.state = 4;
                    arena.handleKey(key);
                    if (arena.state != 4)
                        gameState = prevGameState;
                }
                break;
            case -15:
                arena.handleUploadKey(key);
                break;
            case -16:
                arena.exitBattle(key);
                break;
        }
    }

    private int countOwned() {
        int n = 0;
        // Counts up to the first null.
        while (n < ownedMonsters.length && ownedMonsters[n] != null)
            n++;
        return n;
    }

    /** F1 opens the world menu; in it: back, arena, score upload, forum, title, sound. */
    private void updateWorld() {
        if (!menuOpen) {
            // Key -6 only opens the menu; every other key is ignored while it is closed.
            if (key == -6) {
                menuOpen = true;
                screen.updateSoundLabel();
                menuItems = BattleAssets.menuTexts[4];
                menuIndex = 0;
            }
            return;
        }
        if (key == -7) {
            menuOpen = false;
        } else if (key == -1 && menuIndex > 0) {
            menuIndex--;
        } else if (key == -2 && menuIndex < menuItems.length - 1) {
            menuIndex++;
        } else if (isConfirmPressed()) {
            menuOpen = false;
            switch (menuIndex) {
                case 1:
                    openArena();
                    break;
                case 2:
                    // The upload mode is 1 when the arena level is 60 or more, otherwise 2.
                    arena.showScoreUpload((byte) (arena.level >= 60 ? 1 : 2));
                    break;
                case 3:
                    openArena();
                    // The arena is set up first, then the forum takes over the display.
                    setActive(false);
                    break;
                case 4:
                    // Saves the current game before the screen moves to its state 61.
                    query(0, null, 4);
                    screen.state = 61;
                    break;
                case 5:
                    screen.toggleSound();
                    // The menu stays open so the relabelled sound entry can be seen;
                    // updateSoundLabel set that label when the menu opened.
                    menuOpen = true;
                    break;
            }
        }
    }

    public final void updateKeyState() {
        key = GameScreen.lastKey;
        GameScreen.keyPending = false;
    }

    public final boolean isConfirmPressed() {
        // Confirm is the left soft key (-6), fire (-5) or the 5 key.
        return key == -6 || key == -5 || key == Canvas.KEY_NUM5;
    }

    /** Up and down move cursorRow within count, keeping it among the visible rows. */
    public final void moveListCursor(int count, int visible) {
        if (key == -1 && cursorRow > 0)
            cursorRow--;
        else if (key == -2 && cursorRow < count - 1)
            cursorRow++;
        // Keeps the cursor within the window. Example with 10 visible rows: the cursor moving down
        // to row 10 makes scrollTop 1.
        if (cursorRow < scrollTop)
            scrollTop = cursorRow;
        if (cursorRow >= scrollTop + visible)
            scrollTop = (byte) (cursorRow - visible + 1);
    }

    public final void clampScroll() {
        if (scrollTop > cursorRow)
            scrollTop = cursorRow;
        if (scrollTop < 0)
            scrollTop = 0;
    }

    /** Left/right move cursorCol by stepX within cols, up/down cursorRow by stepY within rows, wrapping. */
    public final void moveGridCursor(int cols, int rows, int reserved, int stepX, int stepY) {
        // Adding cols before the % keeps the result non-negative while stepX is at most cols.
        // Example with 4 columns: column 0 moved left gives 3.
        if (key == -3)
            cursorCol = (byte) ((cursorCol - stepX + cols) % cols);
        else if (key == -4)
            cursorCol = (byte) ((cursorCol + stepX) % cols);
        else if (key == -1)
            cursorRow = (byte) ((cursorRow - stepY + rows) % rows);
        else if (key == -2)
            cursorRow = (byte) ((cursorRow + stepY) % rows);
    }

    public final void saveCursor() {
        savedCol = cursorCol;
        savedRow = cursorRow;
    }

    public final void restoreCursor() {
        cursorCol = savedCol;
        cursorRow = savedRow;
    }

    public final void showMessage(String text, int type) {
        // The dialog is created on first use, and it shows for 40 frames.
        if (dialog == null)
            dialog = new Dialog();
        dialog.show(text);
        messageTicks = 40;
    }

    public final void drawGame(Graphics g) {
        // The state's view is drawn first, then the dialog and then the challenge prompt on top of
        // it.
        switch (gameState) {
            case -10:
                worldView.paint(g);
                if (menuOpen)
                    drawPopupMenu(120, 60, 30);
                break;
            case -127:
            case 99:
            case 120:
                // The arena states get a fully cleared 240×320 screen before the arena paints.
                fillRect(0, 0, 240, 320);
                arena.paint();
                break;
            case 45:
                drawPicker();
                break;
            case 50:
                drawBattle();
                break;
            case -15:
                arena.drawResult();
                break;
            case -16:
                arena.drawLose();
                break;
        }
        if (dialog != null && dialog.visible)
            drawDialog(dialog.text, 8, -140);
        if (showChallengePrompt) {
            drawDialog(arena.promptText, 8, -140);
            drawLeftSoftKey();
            drawRightSoftKey();
        }
    }

    private void drawPicker() {
        fillRect(0, 0, 240, 320);
        drawTitleBar();
        drawStyledText(1, "选择妖兽", 120, 5, 17);
        int owned = countOwned();
        for (int i = scrollTop; i < owned && i < scrollTop + 10; i++) {
            // Rows are 26 px high from y 40. Example: with scrollTop 2, row 5 is drawn at y 118.
            // Names are coloured by quality, and anchor 24 right-aligns the level at x 220.
            int y = 40 + (i - scrollTop) * 26;
            if (i == cursorRow)
                drawHighlight(true, 10, y, 220, 24);
            screenGraphics.setColor(qualityColors[ownedMonsters[i].stats[13]]);
            drawText(screenGraphics, ownedMonsters[i].name, 20, y + 4, 20);
            drawStyledText(1, ownedMonsters[i].stats[17] + "级", 220, y + 4, 24);
        }
        drawLeftSoftKey();
        drawRightSoftKey();
    }

    private void drawBattle() {
        fillRect(0, 0, 240, 320);
        // Opponents are drawn in the top half and the team 160 px lower; the order here differs
        // from stepBattle's.
        Monster[][] sides = {opponentMonsters, teamMonsters};
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 4; i++) {
                Monster m = sides[s][i];
                if (m.typeId == -1)
                    continue;
                int y = m.y + s * 160;
                // Sprites are drawn 16 px up and left of the monster's point, with the name 34 px
                // above and a 40 px HP bar 22 px below. Only living monsters animate.
                drawMonsterSprite(m.typeId, m.x - 16, y - 16, m.isAlive(), 0);
                drawStyledText(1, m.name, m.x, y - 34, 17);
                drawProgressBar(m.x - 20, y + 22, 40, m.stats[1], m.stats[0], 4);
            }
        }
        drawStyledText(1, lastAction, 120, 152, 17);
    }

    public static final void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    /** style 3 white, others the panel text colour; both with a shadow. */
    public final void drawStyledText(int style, String s, int x, int y, int anchor) {
        // The shadow is drawn 1 px down and right, under the text.
        screenGraphics.setColor(SHADOW);
        screenGraphics.drawString(s, x + 1, y + 1, anchor);
        screenGraphics.setColor(style == 3 ? 0xFFFFFF : TEXT);
        screenGraphics.drawString(s, x, y, anchor);
    }

    /** A box with the wrapped text, margin px in from the sides and -offset px from the top. */
    public final void drawDialog(String text, int margin, int offset) {
        // Example with margin 8 and offset -140: text wraps at 208 px, and the box is at (8, 140),
        // 224 px wide. Two lines make it 52 px high, with text starting at x 16.
        StringBuffer[] lines = screen.wrapText(text, 240 - margin * 4);
        drawHighlight(false, margin, -offset, 240 - margin * 2, lines.length * 20 + 12);
        for (int i = 0; i < lines.length; i++)
            drawStyledText(1, lines[i].toString(), margin * 2, -offset + 6 + i * 20, 20);
    }

    public final void drawHighlight(boolean lit, int x, int y, int w, int h) {
        screenGraphics.setColor(lit ? 0x6B5636 : FILL);
        screenGraphics.fillRect(x, y, w, h);
        drawBox(x, y, w, h);
    }

    public final void drawBox(int x, int y, int w, int h) {
        screenGraphics.setColor(FRAME);
        // Drawing w-1 by h-1 makes the outline cover exactly the w×h area that fillRect fills.
        screenGraphics.drawRect(x, y, w - 1, h - 1);
    }

    public final void drawRowBox(int x, int y, int w, int h) {
        screenGraphics.setColor(SHADOW);
        screenGraphics.fillRect(x, y, w, h);
        drawBox(x, y, w, h);
    }

    public final void fillRect(int x, int y, int w, int h) {
        screenGraphics.setColor(FILL);
        screenGraphics.fillRect(x, y, w, h);
    }

    public final void drawTitleBar() {
        drawRowBox(0, 0, 240, 30);
    }

    public final void drawBar(int x, int y, int w, int h) {
        screenGraphics.setColor(FRAME);
        screenGraphics.fillRect(x, y, w, h);
    }

    public final void drawHint(String s) {
        // Anchor 33 is HCENTER|BOTTOM, so the hint is centred just above y 296.
        drawStyledText(1, s, 120, 296, 33);
    }

    /** The hint bar from (x, y) to the bottom corner opposite, filled or framed. */
    public final void drawHint(boolean filled, int x, int y) {
        screenGraphics.setColor(FRAME);
        // The width 240 - 2x leaves equal margins on both sides; the bar runs down to the bottom
        // edge.
        if (filled)
            screenGraphics.fillRect(x, y, 240 - x * 2, 320 - y);
        else
            screenGraphics.drawRect(x, y, 240 - x * 2, 320 - y);
    }

    public final void drawHintAt(String s, int y, int x) {
        // Lines wrap at 236 px and are centred at 120 + x, 20 px apart.
        StringBuffer[] lines = screen.wrapText(s, 236);
        for (int i = 0; i < lines.length; i++)
            drawText(screenGraphics, lines[i].toString(), 120 + x, y + i * 20, 17);
    }

    public final void drawScrollArrows(int x, int y, int dy, boolean up, boolean down) {
        screenGraphics.setColor(TEXT);
        // Each arrow is a 12-px-wide triangle whose base lies dy above (up) or below (down) y,
        // pointing away from it.
        if (up)
            screenGraphics.fillTriangle(x, y - dy - 6, x - 6, y - dy, x + 6, y - dy);
        if (down)
            screenGraphics.fillTriangle(x, y + dy + 6, x - 6, y + dy, x + 6, y + dy);
    }

    /** menuItems in a box centred on x from y, rowHeight a row, menuIndex lit. */
    public final void drawPopupMenu(int x, int y, int rowHeight) {
        // The box is 120 px wide, and the lit row sits 4 px inside it.
        drawHighlight(false, x - 60, y, 120, menuItems.length * rowHeight + 8);
        for (int i = 0; i < menuItems.length; i++) {
            if (i == menuIndex)
                drawHighlight(true, x - 56, y + 4 + i * rowHeight, 112, rowHeight);
            drawStyledText(1, menuItems[i], x, y + 8 + i * rowHeight, 17);
        }
        drawLeftSoftKey();
        drawRightSoftKey();
    }

    /** Corner marks of length n around a 44 px slot at (x, y). */
    public final void drawCursor(int n, int x, int y) {
        screenGraphics.setColor(0xFFFF00);
        for (int c = 0; c < 4; c++) {
            // Bit 0 of c picks the right edge and bit 1 the bottom edge, and the marks point
            // inward. Example with n 6: the bottom-right corner at (x+44, y+44) draws lines to
            // x+38 and y+38.
            int cx = x + (c & 1) * 44;
            int cy = y + (c >> 1) * 44;
            int dx = (c & 1) == 0 ? n : -n;
            int dy = (c >> 1) == 0 ? n : -n;
            screenGraphics.drawLine(cx, cy, cx + dx, cy);
            screenGraphics.drawLine(cx, cy, cx, cy + dy);
        }
    }

    public final void drawProgress(int value, int max) {
        // A full-width 8 px bar near the bottom of the screen.
        drawProgressBar(20, 296, 200, max, value, 8);
    }

    public final void drawProgressBar(int x, int y, int w, int max, int value, int h) {
        screenGraphics.setColor(SHADOW);
        screenGraphics.fillRect(x, y, w, h);
        screenGraphics.setColor(0xDF0024);
        // Max(1, max) avoids dividing by zero, and the fill never passes w. Example: w 40, max 90,
        // value 45 gives a 20 px fill.
        screenGraphics.fillRect(x, y, w * Math.min(value, max) / Math.max(1, max), h);
        // The frame is drawn 1 px outside the bar.
        drawBox(x - 1, y - 1, w + 2, h + 2);
    }

    public final void drawList(int x, int y, int rows) {
        // Shows up to rows items from pageOffset on, 22 px apart, and stops at the end of items.
        for (int i = 0; i < rows && pageOffset + i < items.length; i++)
            drawStyledText(1, items[pageOffset + i], x, y + i * 22, 20);
    }

    public final void drawLeftSoftKey() {
        screenGraphics.setColor(TEXT);
        // leftHanded swaps the corners: 确定 goes top-left instead of bottom-right, and 返回 goes
        // bottom-left instead of top-right.
        if (screen.leftHanded)
            drawText(screenGraphics, "确定", 2, 2, 20);
        else
            drawText(screenGraphics, "确定", 238, 318, 40);
    }

    public final void drawRightSoftKey() {
        screenGraphics.setColor(TEXT);
        if (screen.leftHanded)
            drawText(screenGraphics, "返回", 2, 318, 36);
        else
            drawText(screenGraphics, "返回", 238, 2, 24);
    }

    /** Frame frame of sheet, each module of it drawn turned by transform. */
    public final void drawAnimFrame(int sheet, int transform, int x, int y, int frame) {
        Image img = SpriteData.images[sheet];
        short[] f = SpriteData.frames[sheet][frame];
        // Each frame row is triples of module index, dx and dy; a trailing incomplete triple is
        // skipped.
        for (int i = 0; i + 2 < f.length; i += 3) {
            short[] m = SpriteData.modules[sheet][f[i]];
            // Transform 1 is drawn as Sprite.TRANS_MIRROR; other values are passed through as
            // Sprite transform constants.
            screenGraphics.drawRegion(img, m[0], m[1], m[2], m[3], transform == 1 ? Sprite.TRANS_MIRROR : transform, x + f[i + 1], y + f[i + 2], 20);
        }
    }

    public final void drawMonsterSprite(int typeId, int x, int y, boolean anim, int transform) {
        // The sheet is loaded on first use, and only a living monster gets a frame from animTick;
        // otherwise frame 0 is drawn.
        loadSprites(typeId);
        drawAnimFrame(typeId, transform, x, y, anim ? SpriteData.frameIndex(animTick, typeId, 0) : 0);
    }
}

package unnamed;

/**
 * One monster. stats: 0 HP, 1 max HP, 2 attack, 3 defence, 4 speed, 13 quality, 17 level,
 * 23 battle slot, 24 lifespan. typeId and status -1 mark an empty slot.
 */
public final class Monster {
    public byte typeId = -1;
    public byte status = -1;
    public byte grade;
    public byte teamFlag;
    public byte side;
    public byte slotIndex;
    public String name = "";
    public int[] stats = new int[39];
    public byte[][] dataBlocks = new byte[3][4];
    public byte[] extraBlock = new byte[2];
    public int x;
    public int y;
    public int frame;

    public Monster() {
    }

    /** A new monster of a type from BattleAssets at a level, whole. */
    public Monster(int type, int level) {
        typeId = (byte) type;
        status = 0;
        stats[17] = level;
        stats[24] = 100;
        refreshStats();
        prepareBattle();
    }

    public final boolean isAlive() {
        return stats[0] > 0;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void initSprite() {
        frame = 0;
    }

    public final void prepareBattle() {
        stats[0] = stats[1];
    }

    /** A record holds the monster whole. */
    public final void prepareSave() {
        stats[0] = stats[1];
    }

    /** Name, quality and the values that grow with the level, from the type table. */
    public final void refreshStats() {
        if (typeId < 0)
            return;
        short[] base = BattleAssets.monsterTypes[typeId];
        name = BattleAssets.monsterNames[typeId];
        for (int i = 0; i < 4; i++)
            stats[i + 1] = base[i] + base[i] * stats[17] / 10;
        stats[13] = base[4];
    }
}

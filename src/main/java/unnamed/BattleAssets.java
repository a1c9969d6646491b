package unnamed;

/**
 * Text tables and the monster type table.
 */
public final class BattleAssets {
    /** Row 0 the title menu, row 4 the world menu (index 5 is relabelled by updateSoundLabel). */
    public static String[][] menuTexts = {
            {"继续游戏", "新游戏", "声音", "游戏帮助", "关于", "QQ社区", "更多精彩", "退出游戏"},
            {}, {}, {},
            {"返回游戏", "斗兽场", "上传积分", "论坛", "主菜单", "声音：开"}
    };

    public static final String[] monsterNames = {
            "火狐", "石龟", "青蛇", "雷鹰", "木灵", "冰狼", "岩熊", "风蝠"
    };

    /** Per type: base max HP, attack, defence, speed, quality (0..3). */
    public static final short[][] monsterTypes = {
            {60, 14, 6, 12, 0}, {90, 8, 14, 4, 0}, {55, 12, 8, 14, 1}, {70, 16, 8, 16, 1},
            {80, 10, 12, 8, 2}, {75, 18, 10, 12, 2}, {120, 16, 16, 6, 3}, {65, 20, 6, 18, 3}
    };
}

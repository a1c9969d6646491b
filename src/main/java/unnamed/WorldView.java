/*
 * Draws the team screen: a background, the title bar, then one boxed row per team slot whose
 * typeId is not -1, with an animated sprite, a name coloured by quality and a level. The
 * constructor and resetView load the sprites of occupied slots, update advances the frame counter,
 * and paint passes that counter to SpriteData.frameIndex to pick each sprite's frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The world: the player's team with sprite, name and level.
 */
public final class WorldView {
    private final GameCanvas game;
    /**
     * Tick passed to SpriteData.frameIndex, which takes it modulo the length of sequence 0 of the
     * monster's slot.
     */
    private int frame;

    public WorldView(GameCanvas game) {
        this.game = game;
        resetView();
    }

    /** Reloads the team's sprites. */
    public final void resetView() {
        for (int i = 0; i < game.teamMonsters.length; i++) {
            // A typeId of -1 marks an empty slot, which has no sprite to load.
            if (game.teamMonsters[i].typeId != -1)
                game.loadMonsterSprite(game.teamMonsters[i].typeId);
        }
    }

    public final void update() {
        frame++;
    }

    public final void paint(Graphics g) {
        g.setColor(GameCanvas.FILL);
        g.fillRect(0, 0, 240, 320);
        game.drawTitleBar();
        game.drawStyledText(1, "我的妖兽", 120, 5, 17);
        for (int i = 0; i < game.teamMonsters.length; i++) {
            Monster m = game.teamMonsters[i];
            if (m.typeId == -1)
                continue;
            // Rows are 64 px apart and 58 px tall: slot 0 at y 40, slot 3 at y 232.
            int y = 40 + i * 64;
            game.drawRowBox(12, y, 216, 58);
            game.loadMonsterSprite(m.typeId);
            game.drawAnimFrame(m.typeId, 0, 20, y + 5, SpriteData.frameIndex(frame, m.typeId, 0));
            // stats[13] indexes qualityColors, so it must lie within that array's range.
            g.setColor(game.qualityColors[m.stats[13]]);
            GameCanvas.drawText(g, m.name, 80, y + 8, 20);
            game.drawStyledText(1, m.stats[17] + "级", 80, y + 32, 20);
        }
        game.drawHint("按左软键打开菜单");
    }
}

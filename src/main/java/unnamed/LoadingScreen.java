package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Loads on a thread of its own. Mode 3 loads the game's assets; mode 1 starts a new game (the old
 * save is replaced); mode 2 continues the saved game, or starts a new one when there is none.
 */
public final class LoadingScreen implements Runnable {
    private final GameCanvas game;
    private final int mode;

    public LoadingScreen(GameCanvas game, int mode) {
        this.game = game;
        this.mode = mode;
        new Thread(this).start();
    }

    public final void run() {
        if (mode == 3) {
            game.screen.loadGame();
            return;
        }
        game.ownedMonsters = new Monster[8];
        game.teamMonsters = new Monster[4];
        game.itemCounts = new short[64];
        if (mode == 2 && game.query(1, null, 1)[0] != -1) {
            loadSave();
        } else {
            // A new game starts with the first three types, each in a team slot.
            for (int i = 0; i < 4; i++) {
                game.teamMonsters[i] = new Monster();
                if (i < 3) {
                    game.ownedMonsters[i] = new Monster(i, 5);
                    game.teamMonsters[i] = game.copyMonster(game.ownedMonsters[i]);
                    game.teamMonsters[i].teamFlag = 1;
                }
            }
            game.query(0, null, 4);
        }
        game.worldView = new WorldView(game);
        game.dialog = new Dialog();
        game.arena.loadScore();
        // The key that chose the game is taken, so it does not act again in the world.
        game.refreshMenu();
        game.phase = 3;
    }

    /** Part 1 the owned monsters, part 2 the team, part 3 the item counts. */
    private void loadSave() {
        ByteArrayInputStream owned = new ByteArrayInputStream(game.query(1, null, 1));
        ByteArrayInputStream team = new ByteArrayInputStream(game.query(2, null, 1));
        int n = owned.read();
        for (int i = 0; i < n; i++) {
            Monster m = new Monster();
            game.arena.readMonster(owned, m);
            if (m.typeId != -1)
                game.ownedMonsters[i] = m;
        }
        n = team.read();
        for (int i = 0; i < n; i++) {
            game.teamMonsters[i] = new Monster();
            game.arena.readMonster(team, game.teamMonsters[i]);
        }
        try {
            DataInputStream items = new DataInputStream(new ByteArrayInputStream(game.query(3, null, 1)));
            for (int i = 0; i < game.itemCounts.length; i++)
                game.itemCounts[i] = items.readShort();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

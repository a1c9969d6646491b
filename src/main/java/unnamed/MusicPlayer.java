package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays /sound/<track>.mid in a loop through MMAPI.
 */
public final class MusicPlayer {
    public int currentTrack = -1;
    private Player player;

    /** True if the track started; false where there is no audio device. */
    public final boolean play(int track) {
        stop();
        currentTrack = track;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + track + ".mid"), "audio/midi");
            player.setLoopCount(-1);
            player.start();
            return true;
        } catch (Exception e) {
            player = null;
            return false;
        }
    }

    public final boolean stop() {
        if (player != null)
            player.close();
        player = null;
        return false;
    }

    /** Restarts a player that stopped while music should play. */
    public final void update(boolean playing) {
        try {
            if (playing && player != null && player.getState() != Player.STARTED)
                player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

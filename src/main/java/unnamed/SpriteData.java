package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loaded sprite sheets by slot: 0..69 monsters (67 and 69 the player figures), 88, 95 the
 * title, 97 the arena, 99 the challenge (PK).
 */
public final class SpriteData {
    public static Image[] images = new Image[100];
    /** per slot: x, y, w, h of each module */
    public static short[][][] modules = new short[100][][];
    /** per slot: per frame, module, dx, dy triples */
    public static short[][][] frames = new short[100][][];
    /** per slot: per sequence, frame indices */
    public static short[][][] sequences = new short[100][][];

    public static final int frameIndex(int tick, int slot, int seq) {
        short[] s = sequences[slot][seq];
        return s[tick % s.length];
    }
}

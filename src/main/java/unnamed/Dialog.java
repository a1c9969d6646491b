package unnamed;

/**
 * The message shown over the screen until a key or GameCanvas.messageTicks runs out.
 */
public final class Dialog {
    public String text = "";
    public boolean visible;

    public final void show(String text) {
        this.text = text;
        visible = true;
    }

    public final void close() {
        visible = false;
    }
}

package Engine;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the game's screens. GameCanvas shows one at a time and hands it keys, ticks and paints.
 */
public abstract class Widget {
    public GameCanvas canvas = GameCanvas.instance;
    /**
     * A countdown the screens set in onFocus and count down in onTick; at zero they apply
     * the sound setting.
     */
    public int soundDelay;

    public abstract void render(Graphics g);

    /**
     * Loads the screen's images; called as it is shown.
     */
    public abstract void loadImages();

    /**
     * Releases the screen's images; called as it is left.
     */
    public abstract void releaseImages();

    public abstract void onKey(int key);

    public abstract void onTick();

    public void onFocus(boolean focused) {
    }

    /**
     * The game action of the key now passed to onKey, or that key code where it has none.
     */
    protected int getGameAction() {
        return canvas.gameAction;
    }
}

/*
 * Starts the game. On the first start it loads the parameter store into GameCanvas and turns a
 * load failure into a state-change failure, then builds the canvas; every start makes the canvas
 * current.
 */
package Engine;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ParamLoader;

public final class Midlet extends MIDlet {
    public static Midlet instance;
    public GameCanvas canvas;

    protected void startApp() throws MIDletStateChangeException {
        instance = this;
        // A later startApp on this same MIDlet keeps the canvas it already built, together with
        // its state.
        if (canvas == null) {
            GameCanvas.store = new ParamLoader();
            try {
                GameCanvas.store.load();
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

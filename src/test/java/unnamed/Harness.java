package unnamed;

import Engine.GameCanvas;
import Engine.Midlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, with its timer stopped: the tests press
 * keys and tick by hand, and every tick also paints the current screen.
 */
public abstract class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, POUND = '#';

    static GameCanvas canvas;
    private static Graphics screen;

    @BeforeClass
    public static void startMidlet() {
        if (Midlet.instance == null) {
            Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "Engine.Midlet"});
        }
        attach();
    }

    /** Starts the MIDlet again in the same emulator, as after closing it; its record stores stay. */
    static void restartMidlet() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private static void attach() {
        canvas = Midlet.instance.canvas;
        canvas.stopTimer();
        screen = Image.createImage(240, 320).getGraphics();
    }

    static void tick(int times) {
        for (int i = 0; i < times; i++) {
            canvas.tick();
            try {
                Method paint = GameCanvas.class.getDeclaredMethod("paint", Graphics.class);
                paint.setAccessible(true);
                paint.invoke(canvas, screen);
            } catch (Exception e) {
                throw new AssertionError("paint failed on " + current(), e);
            }
        }
    }

    /** Presses each key, with a tick after each. */
    static void key(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            tick(1);
        }
    }

    /** Waits until the display has handled what was asked of it, such as a new current screen. */
    static void settle() {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Midlet.instance).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The text now in the shared text panel: a dialog line, a message or a popup. */
    static String panelText() {
        return ((String) get(GraphicsUtil.textPanel, "text")).trim();
    }

    static Object current() {
        return get(canvas, "current");
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the target, or a static field where the target is a class. */
    private static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** From wherever the game is, back to the title screen's cover. */
    static void toTitle() {
        canvas.startGame();
        tick(2);
    }

    /** 开始游戏 from the title menu, through the intro panel and the opening dialog, onto the map. */
    static void newGame() {
        toTitle();
        key(SOFT1, FIRE);
        tick(1);
        key(FIRE);
        for (int i = 0; i < 10 && current() == canvas.mapScreen && !get(canvas.mapScreen, "mode").equals(0); i++) {
            key(FIRE);
        }
        tick(1);
    }

    /** Picks entry index of the title menu, counted down from the top, and confirms it. */
    static void titleMenu(int index) {
        toTitle();
        key(SOFT1);
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the map with the selector on the ward, into the ward with no random events. */
    static void enterQuietWard() {
        GameCanvas.store.eventChance = 0;
        GameCanvas.store.emergencyChance = 0;
        set(canvas.mapScreen, "selectedSlot", 3);
        key(FIRE);
        tick(1);
    }

    static int occupiedBeds() {
        int n = 0;
        for (int i = 0; i < 9; i++) {
            if (canvas.cells[i].health != -1) {
                n++;
            }
        }
        return n;
    }
}

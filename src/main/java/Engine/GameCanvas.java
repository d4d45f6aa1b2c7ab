package Engine;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.HelpForm;
import unnamed.ItemShopScene;
import unnamed.MapScene;
import unnamed.MapScreen;
import unnamed.MapScreen2;
import unnamed.MusicPlayer;
import unnamed.NurseScreen;
import unnamed.ParamLoader;
import unnamed.PlayerStats;
import unnamed.SkillScreen;
import unnamed.SplashScreen;
import unnamed.StageData;
import unnamed.TextTable;
import unnamed.TitleScreen;

/**
 * The full-screen canvas: holds the screens and the game's state, shows one screen at a time and
 * drives it with a timer at 15 ticks a second.
 */
public final class GameCanvas extends Canvas {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Random random = new Random();
    public static ParamLoader store;
    public static GameCanvas instance;

    public TitleScreen titleScreen;
    public MapScreen2 mapScreen;
    public NurseScreen wardScreen;
    public MapScene statusScreen;
    public SkillScreen skillScreen;
    public ItemShopScene itemShopScreen;
    public MapScreen rankScreen;

    public StageData data = new StageData();
    public PlayerStats[] cells = new PlayerStats[9];
    public Clock date = new Clock();
    public MusicPlayer music = new MusicPlayer();
    /**
     * The bed being treated.
     */
    public int selectedIndex;

    int gameAction;
    private Widget current;
    private Timer timer = new Timer();

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        // Each screen takes this canvas as it is made, so they can reach one another at once.
        titleScreen = new TitleScreen();
        mapScreen = new MapScreen2();
        wardScreen = new NurseScreen();
        statusScreen = new MapScene();
        skillScreen = new SkillScreen();
        itemShopScreen = new ItemShopScene();
        rankScreen = new MapScreen();
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new PlayerStats();
        }
        showWidget(new SplashScreen());
        timer.schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, 0, 1000 / 15);
    }

    /**
     * What the timer runs each tick. Ticks, keys and paints take turns, so a screen is never
     * painted while another replaces it.
     */
    public synchronized void tick() {
        current.onTick();
        repaint();
    }

    public void stopTimer() {
        timer.cancel();
    }

    public void showWidget(Widget widget) {
        if (current != null) {
            current.releaseImages();
        }
        widget.loadImages();
        widget.onFocus(true);
        current = widget;
    }

    public void startGame() {
        showWidget(titleScreen);
    }

    /**
     * Shows the help (true) or about (false) form; its Back returns here.
     */
    public void showInfoScreen(boolean help) {
        HelpForm form = new HelpForm(TextTable.gameMenuItems[help ? 4 : 3], help);
        form.midlet = Midlet.instance;
        form.gameCanvas = this;
        Display.getDisplay(Midlet.instance).setCurrent(form);
    }

    protected synchronized void paint(Graphics g) {
        current.render(g);
    }

    public synchronized void keyPressed(int keyCode) {
        gameAction = getGameAction(keyCode);
        if (gameAction == 0) {
            gameAction = keyCode;
        }
        current.onKey(keyCode);
    }
}

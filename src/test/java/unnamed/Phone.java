package unnamed;

import java.util.concurrent.Callable;

import launcher.GameMidlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet headless in MicroEmulator, in this JVM (each test class gets its own JVM
 * and in-memory RMS), and drives GameScreen with key presses as the phone delivers them.
 */
public abstract class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected static GameScreen game;

    @BeforeClass
    public static void startPhone() throws Exception {
        if (game != null) {
            return;
        }
        Headless.main(new String[]{"--appclassloader", "system", "launcher.GameMidlet"});
        waitFor("the game screen", new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.instance != null && MenuPanel.game != null && MenuPanel.game.isShown();
            }
        }, 20000);
        game = MenuPanel.game;
    }

    public static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Holds the key for about three game ticks. */
    public static void press(int keyCode) throws Exception {
        hold(keyCode, 240);
    }

    public static void hold(int keyCode, long millis) throws Exception {
        game.keyPressed(keyCode);
        Thread.sleep(millis);
        game.keyReleased(keyCode);
        Thread.sleep(80);
    }

    /** Picks the entry at index with the arrow keys and fire. */
    public static void choose(MenuPanel menu, int index) throws Exception {
        for (int i = 0; menu.selected != index; i++) {
            if (i > 20) {
                fail("entry " + index + " not reached");
            }
            press(DOWN);
        }
        press(FIRE);
    }

    public static boolean midletRunning() {
        return MIDletBridge.getMIDletContext(GameMidlet.instance) != null;
    }

    /** The top panel, or null when none is shown. */
    public static MenuPanel topPanel() {
        return game.dialogs.size() == 0 ? null : (MenuPanel) game.dialogs.lastElement();
    }

    /** Waits until the top panel is active, with the given lines. */
    public static MenuPanel waitForMenu(final int lineCount) throws Exception {
        waitFor("a menu of " + lineCount + " lines", new Callable<Boolean>() {
            public Boolean call() {
                MenuPanel top = topPanel();
                return top != null && top.state == 2 && top.lines != null && top.lines.length == lineCount;
            }
        }, 10000);
        return topPanel();
    }
}

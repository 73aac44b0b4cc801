package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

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

    /** Waits for the title, opens the main menu with a key unless it is open, and returns it. */
    public static MenuPanel mainMenu() throws Exception {
        waitFor("the title", new Callable<Boolean>() {
            public Boolean call() {
                return game.gameState == 0 && game.introStep == 2 && game.fadeStep >= 15;
            }
        }, 15000);
        waitForGame();
        if (topPanel() == null) {
            press(FIRE);
        }
        return waitForMenu(game.getMainMenuItems().length);
    }

    public static Form waitForForm() throws Exception {
        waitFor("a form", new Callable<Boolean>() {
            public Boolean call() {
                return game.display.getCurrent() instanceof Form;
            }
        }, 5000);
        return (Form) game.display.getCurrent();
    }

    public static void waitForGame() throws Exception {
        waitFor("the game", new Callable<Boolean>() {
            public Boolean call() {
                return game.display.getCurrent() == game && game.isShown();
            }
        }, 5000);
        // showNotify clears the keys, so a key pressed before it is lost.
        Thread.sleep(200);
    }

    /** Field menu, return to the main menu, confirm. */
    public static void returnToTitle() throws Exception {
        choose(fieldMenu(), 5);
        waitForMessage();
        press(FIRE);
        waitFor("the title", new Callable<Boolean>() {
            public Boolean call() {
                return game.gameState == 0;
            }
        }, 5000);
    }

    /** From the title: the first main-menu entry and, with no user record, easy or hard. */
    public static void newGame(int difficultyEntry) throws Exception {
        choose(mainMenu(), 0);
        if (difficultyEntry >= 0) {
            choose(waitForMenu(2), difficultyEntry);
        }
        waitFor("the stage", new Callable<Boolean>() {
            public Boolean call() {
                return game.gameState == 1 && !game.loading && game.player != null;
            }
        }, 10000);
    }

    /** Opens the field menu with the left soft key. */
    public static MenuPanel fieldMenu() throws Exception {
        waitForNoPanel();
        press(LEFT_SOFT);
        return waitForMenu(game.getFieldMenuItems().length);
    }

    public static void waitForNoPanel() throws Exception {
        waitFor("no panel", new Callable<Boolean>() {
            public Boolean call() {
                return topPanel() == null;
            }
        }, 5000);
    }

    /** Waits for a message panel and returns its text. */
    public static String waitForMessage() throws Exception {
        waitFor("a message", new Callable<Boolean>() {
            public Boolean call() {
                return game.activeMenu != null && game.activeMenu.state == 2;
            }
        }, 5000);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game.activeMenu.lines.length; i++) {
            text.append(game.activeMenu.lines[i]);
        }
        return text.toString();
    }

    /** Backs out of every panel, waiting out timed messages. */
    public static void closePanels() throws Exception {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(300);
            MenuPanel top = topPanel();
            if (top == null) {
                return;
            }
            if (top.state == 2 && (top != game.activeMenu || top.messageTimer == -1)) {
                press(RIGHT_SOFT);
            }
        }
        fail("panels left open");
    }

    /** Closes event dialogs and messages until none is left. */
    public static void dismissPanels() throws Exception {
        for (int i = 0; i < 40 && (topPanel() != null || game.currentDialog != null || game.focusTileX != -1); i++) {
            press(FIRE);
        }
    }

    /** Walks one tile in the direction of the key (or turns to face a blocked tile). */
    public static void step(int keyCode) throws Exception {
        hold(keyCode, 330);
    }

    /** Holds the key until the player stands on the tile. */
    public static void walkTo(int keyCode, final int tileX, final int tileY) throws Exception {
        game.keyPressed(keyCode);
        try {
            waitFor("tile " + tileX + "," + tileY, new Callable<Boolean>() {
                public Boolean call() {
                    return game.player.tileX == tileX && game.player.tileY == tileY;
                }
            }, 10000);
        } finally {
            game.keyReleased(keyCode);
        }
        Thread.sleep(200);
    }

    /** Faces and strikes adjacent enemies, or walks toward the nearest, until the condition holds. */
    public static void fight(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out fighting until " + what);
            }
            Actor me = game.player;
            Actor nearest = null;
            for (int i = 0; game.actors != null && i < game.actors.size(); i++) {
                Actor a = (Actor) game.actors.elementAt(i);
                if (a.side != me.side && a.mode != 3 && (nearest == null || distance(me, a) < distance(me, nearest))) {
                    nearest = a;
                }
            }
            if (nearest == null) {
                Thread.sleep(100);
                continue;
            }
            int dx = nearest.tileX - me.tileX;
            int dy = nearest.tileY - me.tileY;
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            if (distance(me, nearest) == 1) {
                hold(key, 90);
                press(FIRE);
            } else {
                step(key);
            }
        }
    }

    static int distance(Actor a, Actor b) {
        return Math.abs(a.tileX - b.tileX) + Math.abs(a.tileY - b.tileY);
    }

    /** Waits until the MIDlet has ended. */
    public static void waitForExit() throws Exception {
        waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getMIDletContext(GameMidlet.instance) == null;
            }
        }, 5000);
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

/*
 * Checks the combat rules of the shared game through its public fields: experience and drops are
 * read back from stats[6], money, GameScreen.items and activeMenu after onEnemyKilled, and health
 * bars are found by drawing into an off-screen image. All tests use the single enemy built once in
 * play(). JUnit does not fix their order, so each test sets every field it reads before acting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules that fighting rests on: experience by level gap, drop tables, and whose health bars show. */
public class RulesTest extends Phone {
    static Actor enemy;

    @BeforeClass
    public static void play() throws Exception {
        newGame(1);
        dismissPanels();
        enemy = Actor.create((byte) 0, (byte) 1, 1, 1);
        // The enemy is only passed to onEnemyKilled and drawStatus, so it is kept out of
        // game.actors.
        game.actors.removeElement(enemy);
        enemy.level = 1;
        enemy.expValue = 50;
    }

    /**
     * Returns the experience gained from one kill by a player of the given level. The test expects
     * 50 at level 2, 30 at level 4 and 1 at level 7 for this level-1 enemy worth 50.
     */
    static int experienceAtLevel(int level) {
        game.player.level = (short) level;
        // Zeroed first, so the returned value counts only this kill.
        game.stats[6] = 0;
        // Reset on each call because the drop test replaces drop table 0.
        game.dropTables[0] = new short[]{5, 30, 110};
        game.onEnemyKilled(enemy);
        return game.stats[6];
    }

    @Test
    public void experienceShrinksWithTheLevelGap() {
        assertEquals(50, experienceAtLevel(2));
        assertEquals(30, experienceAtLevel(4));
        assertEquals(1, experienceAtLevel(7));
    }

    @Test
    public void theDropTableGivesGoldOrAnItemAndAFullBagSaysSo() throws Exception {
        game.money = 0;
        game.dropTables[0] = new short[]{5, 30, 110};
        game.onEnemyKilled(enemy);
        // With {5, 30, 110} and money starting at 0, the kill must add more than 5 and at most 30.
        assertTrue(game.money > 5 && game.money <= 30);
        // An empty bag of six null slots, so the dropped item lands in slot 0.
        GameScreen.items = new byte[6][];
        game.dropTables[0] = new short[]{5, 30, -1, 8, 2, 100};
        game.onEnemyKilled(enemy);
        assertEquals(8, GameScreen.items[0][0]);
        assertEquals(2, GameScreen.items[0][2]);
        // Fills the five other slots, so the bag is full before the next kill.
        for (int i = 1; i < 6; i++) {
            GameScreen.items[i] = GameScreen.createItem(13, 1);
        }
        // Cleared so that the assertion below shows this kill opened a panel.
        game.activeMenu = null;
        game.onEnemyKilled(enemy);
        assertNotNull(game.activeMenu);
        // Still six items with slot 5 unchanged: the drop was neither added nor swapped in.
        assertEquals(6, game.countItems(GameScreen.items));
        assertEquals(13, GameScreen.items[5][0]);
    }

    /**
     * True when drawStatus paints at least one pure red pixel. The black background cannot give a
     * false match, and the mask ignores alpha.
     */
    static boolean drawsRed(Actor actor) {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        actor.setPosition(0, 0);
        actor.drawStatus(g, 10, 20);
        int[] pixels = new int[40 * 40];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 40);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0xFF0000) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void healthBarsShowOnThePlayersSideOrWhileEnemyHpIsShown() {
        game.enemyHpTicks = -1000;
        assertTrue(drawsRed(game.player));
        assertFalse(drawsRed(enemy));
        game.enemyHpTicks = 1000;
        assertTrue(drawsRed(enemy));
    }
}

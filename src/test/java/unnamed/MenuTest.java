/*
 * Drives the menus and field panels of one running GameScreen through tests that JUnit runs in
 * name order, each starting where the previous one left the screen. a_ to c_ work on the title and
 * its records, d_ starts a stage, and e_ to k_ use the field menu, shops and saving. l_ returns to
 * the title and m_ continues the save. openGrid, waitFor, waitForNoMessage and cast build on
 * Phone's key presses and waits.
 */
package unnamed;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The main-menu and in-game panels, in order, from the title through a saved and continued game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

    @Test
    public void a_continueWithoutASaveSaysSoAndReturnsToTheMenu() throws Exception {
        MenuPanel menu = mainMenu();
        // Clearing the active menu makes waitForMessage wait for a new message rather than accept
        // one already shown.
        game.activeMenu = null;
        // With no save, entry 2 (Continue) only shows a message: the game stays in state 0 and the
        // same six-entry menu comes back.
        choose(menu, 2);
        waitForMessage();
        assertEquals(0, game.gameState);
        assertSame(menu, waitForMenu(6));
    }

    @Test
    public void b_optionsAreStoredByOkAndLeftByBack() throws Exception {
        // Entry 3 opens a three-line settings menu whose entry 2 shows the options form.
        choose(mainMenu(), 3);
        MenuPanel settings = waitForMenu(3);
        choose(settings, 2);
        Form form = waitForForm();
        // Unchecking option 0 and pressing OK clears soundFlags[0] and writes the settings record,
        // whose first byte is expected to be 6.
        game.optionsGroup.setSelectedIndex(0, false);
        game.commandAction(new Command("", Command.OK, 2), form);
        assertFalse(GameScreen.soundFlags[0]);
        assertEquals(6, GameScreen.readRecord("settings", 1)[0]);
        // Setting the flag back in memory and reloading proves the cleared value came from the
        // record.
        GameScreen.soundFlags[0] = true;
        GameScreen.loadSettings();
        assertFalse(GameScreen.soundFlags[0]);
        waitForGame();
        // FIRE on the still-selected entry 2 reopens the form.
        press(FIRE);
        form = waitForForm();
        game.optionsGroup.setSelectedIndex(1, false);
        // BACK discards the change: option 1 is unchecked in the form, yet soundFlags[1] stays
        // true.
        game.commandAction(new Command("", Command.BACK, 0), form);
        assertTrue(GameScreen.soundFlags[1]);
        waitForGame();
        // Closes the settings menu; c_ closes the main menu still under it.
        press(RIGHT_SOFT);
    }

    @Test
    public void c_startOverAsksFirstThenDeletesEverySave() throws Exception {
        press(RIGHT_SOFT);
        waitForNoPanel();
        // A user record and a stage record, with the stage count reloaded, give the main menu a
        // seventh entry.
        GameScreen.writeRecord("saveuser", new byte[]{1});
        GameScreen.writeRecord("XYJ_No", new byte[]{2});
        game.loadUnlockedStages("XYJ_No");
        MenuPanel menu = mainMenu();
        assertEquals(7, menu.lines.length);
        // Entry 1 asks first; RIGHT_SOFT declines and the user record survives.
        choose(menu, 1);
        waitForMessage();
        press(RIGHT_SOFT);
        assertTrue(game.recordStoreExists("saveuser"));
        // Asked again, FIRE confirms: saveuser is deleted, and both the unlocked-stage count and
        // the stage record's first byte go from 2 back to 1.
        choose(waitForMenu(7), 1);
        waitForMessage();
        press(FIRE);
        assertFalse(game.recordStoreExists("saveuser"));
        assertEquals(1, GameScreen.unlockedStages);
        assertEquals(1, GameScreen.readRecord("XYJ_No", 1)[0]);
    }

    @Test
    public void d_statusShowsThePlayerAndScrolls() throws Exception {
        press(FIRE);
        // With the user record gone the menu has six entries again; entry 0 offers two
        // difficulties, of which entry 1 is picked.
        choose(waitForMenu(6), 0);
        choose(waitForMenu(2), 1);
        waitFor("the stage", new Callable<Boolean>() {
            public Boolean call() {
                return game.gameState == 1 && !game.loading;
            }
        }, 10000);
        // Clears the opening event dialogs so the left soft key reaches the field menu.
        dismissPanels();
        choose(fieldMenu(), 0);
        MenuPanel status = waitForMenu(game.getStatusLines(game.player).length);
        // HP sits between the line's third character and its first '/', e.g. "HP60/60" yields
        // "60".
        assertEquals("" + game.player.hp, status.lines[0].substring(2, status.lines[0].indexOf('/')));
        // In the status panel DOWN scrolls by one line.
        press(DOWN);
        assertEquals(1, status.scrollTop);
        // The first RIGHT_SOFT closes the status panel, the second the field menu.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitForNoPanel();
    }

    @Test
    public void e_itemsAreUsedEquippedAndDropped() throws Exception {
        byte[] weapon = GameScreen.createItem(8, 1);
        GameScreen.items[1] = weapon;
        // HP 1 makes the heal visible.
        game.player.hp = 1;
        // The bag grid (menuId 11) shows the selected item's description in its sub-panel, which
        // follows DOWN.
        MenuPanel grid = openGrid(1, 11);
        assertArrayEquals(GameScreen.getItemDescription(GameScreen.items[0]), grid.subMenu.lines);
        press(DOWN);
        assertArrayEquals(GameScreen.getItemDescription(weapon), grid.subMenu.lines);
        press(UP);
        // Using the slot-0 item from its one-entry menu heals half of maxHp and leaves a count of
        // 1 in byte 3; with maxHp 60, HP goes from 1 to 31.
        press(FIRE);
        choose(waitForMenu(1), 0);
        assertEquals(1 + game.player.maxHp / 2, game.player.hp);
        assertEquals(1, GameScreen.items[0][3]);
        waitForNoPanel();
        openGrid(1, 11);
        press(DOWN);
        press(FIRE);
        // Entry 0 equips the weapon: slot 1 then holds an item whose byte 0 is 7, and attack
        // becomes stats[3] plus the weapon's byte 1.
        choose(waitForMenu(2), 0);
        assertSame(weapon, game.equipSlots[0]);
        assertEquals(7, GameScreen.items[1][0]);
        assertEquals(game.stats[3] + weapon[1], game.player.attack);
        waitForNoPanel();
        openGrid(1, 11);
        press(DOWN);
        press(FIRE);
        // Entry 1 drops the item and empties the slot.
        choose(waitForMenu(2), 1);
        assertNull(GameScreen.items[1]);
        waitForNoPanel();
        // With slot 0 emptied, entry 1 shows only a message, so the panel stack holds that single
        // panel; the potion is put back afterwards.
        byte[] potion = GameScreen.items[0];
        GameScreen.items[0] = null;
        game.activeMenu = null;
        choose(fieldMenu(), 1);
        waitForMessage();
        assertEquals(1, game.dialogs.size());
        GameScreen.items[0] = potion;
        waitForNoPanel();
    }

    /** Opens the field menu's entry and waits for the grid it opens, checking the grid's menuId. */
    static MenuPanel openGrid(int entry, int menuId) throws Exception {
        choose(fieldMenu(), entry);
        // Takes the top panel right after choosing and waits on that instance, so a panel opened
        // later cannot pass for it.
        MenuPanel grid = topPanel();
        waitFor("the grid", grid);
        assertEquals(menuId, grid.menuId);
        return grid;
    }

    static void waitFor(String what, final MenuPanel panel) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            public Boolean call() {
                // State 2 is the state waitForMenu treats as active.
                return panel.state == 2;
            }
        }, 5000);
    }

    static void waitForNoMessage() throws Exception {
        waitFor("the message to close", new Callable<Boolean>() {
            public Boolean call() {
                // Done when no menu is active or the active one has reached state 3.
                return game.activeMenu == null || game.activeMenu.state == 3;
            }
        }, 5000);
    }

    @Test
    public void f_magicIsLearntSetAndCast() throws Exception {
        // One point in stats[7] lets '7' raise the selected magic once; the second '7', on the
        // next magic, finds no point left.
        game.stats[7] = 1;
        openGrid(2, 12);
        press('7');
        assertEquals(1, game.magicLevels[0]);
        assertEquals(0, game.stats[7]);
        press(RIGHT);
        press('7');
        assertEquals(0, game.magicLevels[1]);
        press(LEFT);
        // FIRE makes the selected magic the quick magic (1-based) and shows a message.
        press(FIRE);
        assertEquals(1, game.quickMagic);
        waitForNoMessage();
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitForNoPanel();
        short mp = game.player.mp;
        // '9' casts the quick magic: move speed becomes 6 and 3 MP are spent.
        press('9');
        assertEquals(6, Actor.moveSpeed);
        assertEquals(mp - 3, game.player.mp);
        // Cutting the remaining duration ends the effect within 600 ms, restoring speed 4.
        game.magicDuration = 200;
        Thread.sleep(600);
        assertEquals(4, Actor.moveSpeed);
        game.player.mp = 0;
        game.activeMenu = null;
        // With no MP the cast shows a message and spends nothing.
        press('9');
        waitForMessage();
        assertEquals(0, game.player.mp);
        waitForNoMessage();
    }

    @Test
    public void g_eachMagicDoesItsWork() throws Exception {
        for (int i = 0; i < 7; i++) {
            game.magicLevels[i] = 1;
        }
        // Magic 2 summons one side-5 actor with strategy 1 and HP equal to stats[1].
        cast(2);
        assertEquals(1, game.countActors(5, -1, (byte) 0));
        Actor summon = game.findActors(5, -1, (byte) 0)[0];
        assertEquals(1, summon.strategy);
        assertEquals(game.stats[1], summon.hp);
        game.activeMenu = null;
        // Magic 4 is refused with a message while a summon is out.
        cast(4);
        waitForMessage();
        assertEquals(1, game.countActors(5, -1, (byte) 0));
        waitForNoMessage();
        cast(5);
        assertTrue(game.enemyHpTicks > 380);
        // Magic 7 sets damagePercent 150 and buff 3 until its duration runs out.
        cast(7);
        assertEquals(150, game.damagePercent);
        assertEquals(3, game.player.buff);
        game.magicDuration = 0;
        Thread.sleep(300);
        assertEquals(100, game.damagePercent);
        // HP 0 with mode 3 makes the game remove the summon, leaving room for magic 6, whose
        // summon shares actor type 0's frames.
        summon.hp = 0;
        summon.mode = 3;
        waitFor("the summon to go", new Callable<Boolean>() {
            public Boolean call() {
                return game.countActors(5, -1, (byte) 0) == 0;
            }
        }, 5000);
        cast(6);
        assertEquals(1, game.countActors(5, -1, (byte) 0));
        assertSame(game.actorTypes[0].frames, game.findActors(5, -1, (byte) 0)[0].frames);
        Actor enemy = Actor.create((byte) 0, (byte) 1, game.player.tileX, game.player.tileY + 1);
        game.actorGrid[enemy.tileX][enemy.tileY] = enemy;
        // Magic 3 puts the enemy below the player into mode 2 with buff 4; blows end it within 50
        // attacks, and 10000 HP keep the enemy alive meanwhile.
        cast(3);
        assertEquals(2, enemy.mode);
        assertEquals(4, enemy.buff);
        enemy.hp = 10000;
        for (int i = 0; i < 50 && enemy.mode == 2; i++) {
            game.attack(game.player, enemy);
        }
        assertEquals(0, enemy.mode);
        cast(3);
        assertEquals(2, enemy.mode);
        // The same mode also ends when its duration is cut to 0.
        game.magicDuration = 0;
        Thread.sleep(300);
        assertEquals(0, enemy.mode);
        // Removes the enemy from the actor list and the grid so later tests do not meet it.
        game.actors.removeElement(enemy);
        game.actorGrid[enemy.tileX][enemy.tileY] = null;
    }

    static void cast(int magic) throws Exception {
        // Refills MP to stats[2] so every cast can pay.
        game.player.mp = game.stats[2];
        game.quickMagic = magic;
        press('9');
    }

    @Test
    public void h_eachSkillHitsItsTiles() throws Exception {
        // Four points learn all four skills, one row at a time.
        game.stats[7] = 4;
        openGrid(3, 13);
        for (int i = 0; i < 4; i++) {
            press('7');
            press(DOWN);
        }
        assertArrayEquals(new byte[]{1, 1, 1, 1}, game.skillLevels);
        press(FIRE);
        assertEquals(1, game.quickSkill);
        waitForNoMessage();
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitForNoPanel();
        final Vector hits = new Vector();
        // Records every byte[] added, i.e. each attack's list of x, y and third-byte triples,
        // while still queuing it.
        game.pendingAttacks = new Vector() {
            public synchronized void addElement(Object o) {
                if (o instanceof byte[]) {
                    hits.addElement(o);
                }
                super.addElement(o);
            }
        };
        walkTo(UP, 3, 1);
        walkTo(RIGHT, 13, 1);
        int x = game.player.tileX;
        int y = game.player.tileY;
        // Facing 0 aims down, toward rows y+1 onward; y is 1 here, so row 0 is the one above.
        game.player.facing = 0;
        for (int skill = 1; skill <= 4; skill++) {
            game.player.mp = game.stats[2];
            game.quickSkill = skill;
            press('7');
        }
        // Skill 1 hits (x, y+1) with third byte 3; skill 2 hits the same tile with 1; skill 3 hits
        // three tiles in a column; skill 4 hits eight tiles (24 bytes).
        assertEquals(4, hits.size());
        assertArrayEquals(new byte[]{(byte) x, (byte) (y + 1), 3}, (byte[]) hits.elementAt(0));
        assertArrayEquals(new byte[]{(byte) x, (byte) (y + 1), 1}, (byte[]) hits.elementAt(1));
        assertArrayEquals(new byte[]{(byte) x, (byte) (y + 1), 1, (byte) x, (byte) (y + 2), 1, (byte) x, (byte) (y + 3), 1},
                (byte[]) hits.elementAt(2));
        byte[] sweep = (byte[]) hits.elementAt(3);
        assertEquals(24, sweep.length);
        assertArrayEquals(new byte[]{(byte) x, 0, 1}, new byte[]{sweep[3], sweep[4], sweep[5]});
        assertArrayEquals(new byte[]{(byte) (x + 2), (byte) y, 1}, new byte[]{sweep[21], sweep[22], sweep[23]});
        walkTo(LEFT, 3, 1);
    }

    @Test
    public void i_theShopsBuyAndSell() throws Exception {
        walkTo(DOWN, 3, 7);
        MenuPanel menu = fieldMenu();
        // On (3, 7) the field menu has two entries and shop type 1; entry 0 opens a shop of
        // starterItems over the HUD panel.
        assertEquals(2, menu.lines.length);
        assertEquals(1, GameScreen.shopType);
        choose(menu, 0);
        MenuPanel shop = topPanel();
        waitFor("the drugstore", shop);
        assertSame(GameScreen.starterItems, shop.items);
        assertTrue(game.dialogs.contains(game.hudPanel));
        game.money = 1000;
        int count = game.countItems(GameScreen.items);
        int potions = GameScreen.items[0][3];
        // With 1000 money FIRE buys starterItems[0] at its price (status 2); with 0 money the next
        // item is refused (status 4).
        press(FIRE);
        assertEquals(2, shop.status);
        assertEquals(1000 - GameScreen.getItemPrice(GameScreen.starterItems[0]), game.money);
        game.money = 0;
        press(DOWN);
        press(FIRE);
        assertEquals(4, shop.status);
        assertEquals(potions + 1, GameScreen.items[0][3]);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitForNoPanel();
        walkTo(RIGHT, 6, 7);
        choose(fieldMenu(), 1);
        assertEquals(2, GameScreen.shopType);
        MenuPanel sell = topPanel();
        waitFor("the bag to sell from", sell);
        byte[] item = GameScreen.items[0];
        press(FIRE);
        // Selling from the bag at (6, 7) pays half the price, e.g. 15 for an item priced 30, and
        // takes one potion back.
        assertEquals(GameScreen.getItemPrice(item) / 2, game.money);
        assertEquals(potions, GameScreen.items[0][3]);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitForNoPanel();
        game.money = 100000;
        choose(fieldMenu(), 0);
        shop = topPanel();
        waitFor("the weapon shop", shop);
        assertSame(GameScreen.shopItems, shop.items);
        // Six purchases fill the six-slot bag and leave status 3.
        for (int i = 0; i < 6; i++) {
            press(FIRE);
        }
        assertEquals(3, shop.status);
        assertEquals(6, game.countItems(GameScreen.items));
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitForNoPanel();
        walkTo(UP, 6, 5);
    }

    @Test
    public void j_helpFromTheFunctionMenuAndBack() throws Exception {
        choose(fieldMenu(), 4);
        // Entry 4 opens a three-entry function menu; its entry 2 shows help, which BACK leaves.
        choose(waitForMenu(3), 2);
        game.commandAction(new Command("", Command.BACK, 0), waitForForm());
        waitForGame();
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitForNoPanel();
    }

    /**
     * Static, so values saved by k_ reach m_, since JUnit makes a new instance for each test
     * method.
     */
    static byte[][] savedItems;
    static int savedX, savedY, savedStep, savedMoney, savedActors;

    @Test
    public void k_saveWritesTheStageAndTheUserRecord() throws Exception {
        // Set just before saving so m_ can see magic levels restored.
        game.magicLevels[6] = 3;
        choose(fieldMenu(), 4);
        choose(waitForMenu(3), 0);
        assertNotNull(GameScreen.readRecord("savegame", 1));
        assertNotNull(GameScreen.readRecord("saveuser", 1));
        savedItems = new byte[6][];
        for (int i = 0; i < 6; i++) {
            // Clones each slot so later changes to the bag cannot alter the snapshot.
            savedItems[i] = GameScreen.items[i] == null ? null : (byte[]) GameScreen.items[i].clone();
        }
        savedX = game.player.tileX;
        savedY = game.player.tileY;
        savedStep = game.eventStep;
        savedMoney = game.money;
        // Side-5 summons are left out of the count compared with the loaded actor list.
        savedActors = game.actors.size() - game.countActors(5, -1, (byte) 0);
        waitForNoPanel();
    }

    @Test
    public void l_returnToTheMainMenuAsksFirst() throws Exception {
        // Entry 5 asks first; RIGHT_SOFT declines, back to the six-entry field menu, and the stage
        // stays in state 1.
        choose(fieldMenu(), 5);
        waitForMessage();
        press(RIGHT_SOFT);
        waitForMenu(6);
        press(RIGHT_SOFT);
        waitForNoPanel();
        assertEquals(1, game.gameState);
        returnToTitle();
    }

    @Test
    public void m_continueRestoresTheSavedGame() throws Exception {
        // An empty bag makes the comparison show the items came from the save.
        GameScreen.items = new byte[6][];
        choose(mainMenu(), 2);
        waitFor("the stage", new Callable<Boolean>() {
            public Boolean call() {
                return game.gameState == 1 && !game.loading && game.player != null;
            }
        }, 10000);
        assertEquals(1, game.levelNumber);
        assertEquals(savedX, game.player.tileX);
        assertEquals(savedY, game.player.tileY);
        assertEquals(savedStep, game.eventStep);
        assertEquals(savedMoney, game.money);
        assertEquals(savedActors, game.actors.size());
        assertEquals(3, game.magicLevels[6]);
        for (int i = 0; i < 6; i++) {
            assertArrayEquals(savedItems[i], GameScreen.items[i]);
        }
        // The loaded player is also placed in the actor grid at its saved tile.
        assertSame(game.player, game.getActorAt(savedX, savedY));
    }
}

/*
 * Plays stage 1 on one running GameScreen through tests run in name order, each continuing from
 * the last. They cover an easy new game, the opening events, walking, the exit to map 2 and back,
 * fighting to a level-up and the clear, a second new game from the user record, the potion keys,
 * regeneration and game over. fight and walkTo move the player, onLevel tells when a map change
 * has finished, and findEffect looks up a sprite among the effects.
 */
package unnamed;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Stage 1 played from a new game to its clear, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Phone {

    static Callable<Boolean> onLevel(final int level) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // A map change is finished when the level matches, no action is pending, no
                // fade-out runs and the actor grid exists.
                return game.levelNumber == level && game.pendingAction == 0 && !game.fadeOut && game.actorGrid != null;
            }
        };
    }

    @Test
    public void a_newGameAsksTheDifficultyAndEasyDoublesTheStart() throws Exception {
        // Difficulty entry 0 gives these start values; f_ later sees stats[1] rise from 60 to 62.
        newGame(0);
        assertEquals(8, game.difficulty);
        assertEquals(60, game.stats[1]);
        assertEquals(50, game.stats[3]);
        assertEquals(800, game.money);
        assertEquals(8, GameScreen.items[0][3]);
        assertEquals(3, game.player.tileX);
        assertEquals(5, game.player.tileY);
        assertEquals(9, game.getActorAt(4, 8).side);
    }

    @Test
    public void b_eventsShowADialogMoveTheCameraAndShowAMessage() throws Exception {
        waitFor("the opening dialog", new Callable<Boolean>() {
            public Boolean call() {
                return game.currentDialog != null && game.currentDialog.state == 2;
            }
        }, 5000);
        // Only the first two characters of texts 32 and 33 are compared.
        assertEquals(GameScreen.getText(32).substring(0, 2), game.currentDialog.lines[0].substring(0, 2));
        // FIRE advances the dialog until it ends or the camera gets a focus tile.
        while (game.currentDialog != null && game.focusTileX == -1) {
            press(FIRE);
        }
        waitFor("the camera on the drugstore", new Callable<Boolean>() {
            public Boolean call() {
                // Either the camera reaches (4, 8) or the next dialog has already opened.
                return game.focusTileX == 4 && game.isCameraAt(4, 8) || game.currentDialog != null;
            }
        }, 5000);
        waitFor("the message", new Callable<Boolean>() {
            public Boolean call() {
                return game.currentDialog != null && game.currentDialog.state == 2;
            }
        }, 5000);
        assertEquals(-1, game.focusTileX);
        assertTrue(game.currentDialog.lines[0].startsWith(GameScreen.getText(33).substring(0, 2)));
        dismissPanels();
    }

    @Test
    public void c_arrowsWalkTileByTileAndWallsAndNpcsBlock() throws Exception {
        walkTo(LEFT, 2, 5);
        // However long UP is held, the player stops on row 1, and the camera settles at y 0.
        hold(UP, 2000);
        assertEquals(1, game.player.tileY);
        Thread.sleep(1000);
        assertEquals(0, game.cameraY);
        walkTo(RIGHT, 8, 1);
        // Going down from (8, 1), the player stops on row 2.
        hold(DOWN, 1200);
        assertEquals(2, game.player.tileY);
    }

    @Test
    public void d_anExitLeadsToMap2AndBack() throws Exception {
        walkTo(RIGHT, 9, 2);
        walkTo(DOWN, 9, 5);
        // Holding RIGHT at (9, 5) leads into map 2 at (2, 3); LEFT there leads back to (13, 5).
        game.keyPressed(RIGHT);
        waitFor("map 2", onLevel(2), 15000);
        game.keyReleased(RIGHT);
        assertEquals(2, game.player.tileX);
        assertEquals(3, game.player.tileY);
        Thread.sleep(500);
        // Map 2 is centred: seven 16-pixel columns in 128 pixels give (128 − 112) / 2 = 8.
        assertEquals((128 - 7 * 16) / 2, game.cameraX);
        game.keyPressed(LEFT);
        waitFor("map 1", onLevel(1), 15000);
        game.keyReleased(LEFT);
        assertEquals(13, game.player.tileX);
        assertEquals(5, game.player.tileY);
    }

    @Test
    public void e_strikingAnEnemyToDeathLeavesASoulAndGivesExperience() throws Exception {
        game.keyPressed(RIGHT);
        waitFor("map 2", onLevel(2), 15000);
        game.keyReleased(RIGHT);
        final int enemies = game.countActors(1, -1, (byte) 1);
        final short exp = game.stats[6];
        // Fights until one side-1 enemy is gone; that kill gives 6 experience and leaves an effect
        // with the soul sprite's frames.
        fight("an enemy is beaten", new Callable<Boolean>() {
            public Boolean call() {
                return game.countActors(1, -1, (byte) 1) < enemies;
            }
        });
        assertEquals(exp + 6, game.stats[6]);
        assertNotNull("a rising soul", findEffect(game.soulSprite));
    }

    @Test
    public void f_enoughExperienceRaisesTheLevel() throws Exception {
        final short level = game.stats[0];
        // One point below the threshold, so the next kill raises the level; stats[7] becomes 2 and
        // stats[1] becomes 62.
        game.stats[6] = (short) (game.expToNextLevel() - 1);
        fight("the level rises", new Callable<Boolean>() {
            public Boolean call() {
                return game.stats[0] > level;
            }
        });
        assertEquals(level + 1, game.player.level);
        assertEquals(2, game.stats[7]);
        assertEquals(62, game.stats[1]);
    }

    @Test
    public void g_beatingEveryEnemyOfMap2ClearsTheStage() throws Exception {
        fight("the last enemy is beaten", new Callable<Boolean>() {
            public Boolean call() {
                return game.countActors(1, -1, (byte) 1) == 0;
            }
        });
        waitFor("the closing dialog", new Callable<Boolean>() {
            public Boolean call() {
                return game.currentDialog != null && game.currentDialog.state == 2;
            }
        }, 5000);
        // After the last kill, FIRE is pressed up to 30 times to end the closing dialog and the
        // stage.
        for (int i = 0; i < 30 && game.gameState == 1; i++) {
            press(FIRE);
        }
        waitFor("the stage menu", new Callable<Boolean>() {
            public Boolean call() {
                MenuPanel top = topPanel();
                return game.gameState == 0 && top != null && top.menuId == 2;
            }
        }, 10000);
        // The title opens the stage menu (menuId 2), with two stages unlocked and recorded and a
        // user record written.
        assertEquals(2, GameScreen.unlockedStages);
        assertEquals(2, GameScreen.readRecord("XYJ_No", 1)[0]);
        assertNotNull(GameScreen.readRecord("saveuser", 1));
        press(RIGHT_SOFT);
        // With that record the main menu has seven entries.
        assertEquals(7, game.getMainMenuItems().length);
    }

    @Test
    public void h_aNewGameAfterTheClearStartsFromTheUserRecord() throws Exception {
        // -1 skips the difficulty menu, which appears only without a user record; the level 2
        // reached is kept.
        newGame(-1);
        assertEquals(2, game.stats[0]);
        assertEquals(2, game.player.level);
    }

    @Test
    public void i_keys1And3DrinkTheLargestPotionUpToTheMaximum() throws Exception {
        dismissPanels();
        GameScreen.items[1] = GameScreen.createItem(1, 4);
        GameScreen.items[2] = GameScreen.createItem(4, 2);
        game.player.hp = 10;
        // '1' heals half of maxHp from slot 0 and costs one of its 8, e.g. HP 10 becomes 41 with
        // maxHp 62.
        press('1');
        assertEquals(10 + game.player.maxHp / 2, game.player.hp);
        assertEquals(7, GameScreen.items[0][3]);
        waitForNoPanel();
        game.player.hp = game.player.maxHp;
        // At full HP, '1' uses nothing.
        press('1');
        assertEquals(7, GameScreen.items[0][3]);
        game.player.mp = 0;
        // '3' restores a quarter of stats[2] in MP and empties slot 2.
        press('3');
        assertEquals(game.stats[2] / 4, game.player.mp);
        assertEquals(null, GameScreen.items[2]);
        waitForNoPanel();
    }

    @Test
    public void j_hpAndMpComeBackSlowly() throws Exception {
        // One below each maximum; both must climb exactly back to stats[1] and stats[2] within 25
        // s.
        game.player.hp = (short) (game.stats[1] - 1);
        game.player.mp = (short) (game.stats[2] - 1);
        waitFor("regeneration", new Callable<Boolean>() {
            public Boolean call() {
                return game.player.hp == game.stats[1] && game.player.mp == game.stats[2];
            }
        }, 25000);
    }

    @Test
    public void k_atZeroHpTheGameIsOverAndReturnsToTheTitle() throws Exception {
        // Damage equal to the current HP ends the game: pending action 11 without a fade, then the
        // title.
        game.dealDamage(game.player, game.player.hp);
        waitFor("the game-over text", new Callable<Boolean>() {
            public Boolean call() {
                return game.pendingAction == 11 && !game.fadeOut;
            }
        }, 10000);
        waitFor("the title", new Callable<Boolean>() {
            public Boolean call() {
                return game.gameState == 0 && game.pendingAction == 0;
            }
        }, 10000);
        newGame(-1);
        // The next new game starts at full HP.
        assertEquals(game.stats[1], game.player.hp);
    }

    static Actor findEffect(Actor sprite) {
        for (int i = 0; i < game.effects.size(); i++) {
            Actor effect = (Actor) game.effects.elementAt(i);
            // Matches on the shared frames array, returning null when the sprite is null or no
            // effect uses its frames.
            if (sprite != null && effect.frames == sprite.frames) {
                return effect;
            }
        }
        return null;
    }
}

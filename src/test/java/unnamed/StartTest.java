/*
 * Walks the start of the program in name order: the logo gives way to the splash, FIRE opens a
 * six-line main menu, Help opens a form that BACK leaves, and Exit ends the program. Exit must run
 * last.
 */
package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Phone {

    @Test
    public void a_logoThenSplashThenMainMenu() throws Exception {
        assertNotNull(game.logoSprite);
        waitFor("the splash", new Callable<Boolean>() {
            public Boolean call() {
                // The splash counts as shown once introStep is 2 and the fade has reached step 15.
                return game.introStep == 2 && game.fadeStep >= 15;
            }
        }, 15000);
        // The logo sprite is released once the splash takes over.
        assertTrue(game.logoSprite == null && game.splashSprite != null);
        press(FIRE);
        assertEquals(6, waitForMenu(6).lines.length);
    }

    @Test
    public void b_helpOpensItsFormAndBackReturns() throws Exception {
        choose(waitForMenu(6), 4);
        game.commandAction(new Command("", Command.BACK, 0), waitForForm());
        waitForGame();
    }

    @Test
    public void c_exitEndsTheProgram() throws Exception {
        choose(waitForMenu(6), 5);
        waitForExit();
    }
}

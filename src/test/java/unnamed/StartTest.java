package unnamed;

import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends Phone {

    @Test
    public void logoThenSplashThenMainMenu() throws Exception {
        assertNotNull(game.logoSprite);
        waitFor("the splash", new Callable<Boolean>() {
            public Boolean call() {
                return game.introStep == 2 && game.fadeStep >= 15;
            }
        }, 15000);
        press(FIRE);
        assertEquals(6, waitForMenu(6).lines.length);
    }
}

package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class ErrorFormTest extends Phone {

    @Test
    public void aThrowingGameLoopShowsTheErrorFormWhoseExitEndsTheProgram() throws Exception {
        game.dialogs = null;
        waitFor("the error form", new Callable<Boolean>() {
            public Boolean call() {
                return game.display.getCurrent() instanceof Form;
            }
        }, 5000);
        game.commandAction(new Command("", Command.EXIT, 4), game.display.getCurrent());
        waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return !midletRunning();
            }
        }, 5000);
        assertFalse(midletRunning());
    }
}

/*
 * Nulls the panel stack, waits for the form that then appears, sends it EXIT and waits for the
 * MIDlet to end.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class ErrorFormTest extends Phone {

    @Test
    public void aThrowingGameLoopShowsTheErrorFormWhoseExitEndsTheProgram() throws Exception {
        game.dialogs = null;
        game.commandAction(new Command("", Command.EXIT, 4), waitForForm());
        waitForExit();
    }
}

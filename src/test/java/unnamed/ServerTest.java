package unnamed;

import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.GameServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Upload, download and stage download against the server stand-in, reached through the proxy setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest extends Phone {
    static GameServer server;
    static String code;
    static byte[] uploaded;

    @BeforeClass
    public static void startServer() throws Exception {
        // Java's HTTP client sends requests for plain http URLs to this proxy, so they reach the
        // local server whatever host the game names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "17070");
        server = new GameServer(17070, Paths.get("stubs/stages"));
    }

    @AfterClass
    public static void stopServer() {
        // Null when the constructor failed or when test e has already stopped the server.
        if (server != null) {
            server.stop();
        }
    }

    static MenuPanel settingsMenu() throws Exception {
        MenuPanel main = mainMenu();
        // The settings entry is counted from the end of the main menu's lines, not from the start.
        choose(main, main.lines.length - 3);
        return waitForMenu(3);
    }

    /** Waits for the server's answer, which replaces the status message, and returns its text. */
    static String serverAnswer() throws Exception {
        waitFor("the server's answer", new Callable<Boolean>() {
            public Boolean call() {
                // A menu in state 2 with no pending action and no loading is taken as the answer
                // being on screen. The 15000 ms limit covers the network round trip.
                return game.pendingAction == 0 && !game.loading && game.activeMenu != null && game.activeMenu.state == 2;
            }
        }, 15000);
        return waitForMessage();
    }

    @Test
    public void a_uploadWithoutAUserRecordSaysThereIsNone() throws Exception {
        game.activeMenu = null;
        // No saveuser record exists yet, so upload only shows a message and pendingAction stays 0:
        // no request is sent.
        choose(settingsMenu(), 0);
        waitForMessage();
        assertEquals(0, game.pendingAction);
        closePanels();
    }

    @Test
    public void b_uploadTellsTheCodeOfTheStoredRecord() throws Exception {
        newGame(1);
        dismissPanels();
        // A marker value that test c checks after downloading this record.
        game.stats[0] = 5;
        uploaded = game.saveUserData();
        GameScreen.writeRecord("saveuser", uploaded);
        returnToTitle();
        game.activeMenu = null;
        choose(settingsMenu(), 0);
        // The server makes codes with nextInt(1000000), from 0 to 999999, hence at most six
        // digits.
        Matcher digits = Pattern.compile("[0-9]{1,6}").matcher(serverAnswer());
        assertTrue(digits.find());
        code = digits.group();
        closePanels();
    }

    static Form downloadForm() throws Exception {
        choose(settingsMenu(), 1);
        return waitForForm();
    }

    @Test
    public void c_downloadStoresTheRecordOfTheCodeAndANewGameStartsFromIt() throws Exception {
        // Deleted first, so after a download saveuser exists only if the server returned a record.
        GameScreen.deleteRecordStore("saveuser");
        // A one-byte game save that a successful download must remove.
        GameScreen.writeRecord("savegame", new byte[]{1});
        Form form = downloadForm();
        // An empty password is refused without any request, leaving pendingAction at 0.
        game.passwordField.setString("");
        game.commandAction(new Command("", Command.OK, 3), form);
        assertEquals(0, game.pendingAction);
        form = downloadForm();
        // A six-digit code other than the stored one, so the server has no record for it and
        // saveuser is not written.
        game.passwordField.setString(code.equals("999999") ? "999998" : "999999");
        game.activeMenu = null;
        game.commandAction(new Command("", Command.OK, 3), form);
        serverAnswer();
        assertFalse(game.recordStoreExists("saveuser"));
        closePanels();
        form = downloadForm();
        game.passwordField.setString(code);
        game.activeMenu = null;
        game.commandAction(new Command("", Command.OK, 3), form);
        serverAnswer();
        assertArrayEquals(uploaded, GameScreen.readRecord("saveuser", 1));
        assertFalse(game.recordStoreExists("savegame"));
        closePanels();
        // Starts from the downloaded record: stats[0] of 5 shows it is the one uploaded in test b.
        newGame(-1);
        assertEquals(5, game.stats[0]);
        dismissPanels();
        returnToTitle();
    }

    @Test
    public void d_aDownloadedStageIsInstalledAndPlayed() throws Exception {
        // Writes a record with value 2, which loadUnlockedStages reads to make the stage menu
        // offer stage 2.
        GameScreen.writeRecord("XYJ_No", new byte[]{2});
        game.loadUnlockedStages("XYJ_No");
        choose(mainMenu(), 3);
        MenuPanel stages = waitForMenu(1);
        assertEquals(2, stages.menuId);
        game.activeMenu = null;
        // FIRE asks for stage 2. The server takes the stage number from request bytes 9 and 10, so
        // 0 and 2 give 2, and it sends the file 2.swk from the stage folder.
        press(FIRE);
        serverAnswer();
        assertEquals(2, game.stageNumber);
        closePanels();
        newGame(-1);
        // A map 10 wide and two text entries are what the test expects after the downloaded stage
        // is installed.
        assertEquals(10, game.mapWidth);
        assertEquals(2, GameScreen.textTable.length);
        dismissPanels();
        returnToTitle();
    }

    @Test
    public void e_withTheServerDownEachRequestSaysTheNetworkIsBusy() throws Exception {
        // Cleared so that stopServer does not stop it again.
        server.stop();
        server = null;
        game.activeMenu = null;
        choose(settingsMenu(), 0);
        // The message from the failed upload. The download and stage requests below must show the
        // same text.
        String busy = serverAnswer();
        closePanels();
        Form form = downloadForm();
        game.passwordField.setString("1");
        game.activeMenu = null;
        game.commandAction(new Command("", Command.OK, 3), form);
        assertEquals(busy, serverAnswer());
        closePanels();
        press(FIRE);
        choose(waitForMenu(7), 3);
        game.activeMenu = null;
        press(FIRE);
        assertEquals(busy, serverAnswer());
        // The failed stage download leaves stage 2 from test d selected.
        assertEquals(2, game.stageNumber);
    }
}

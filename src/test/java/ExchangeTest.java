/*
 * Before all tests a free port is picked, the stub server is started as a separate Java process,
 * and the phone is started with a JAD whose Ghost-Server property points at that port. transfer
 * walks the menu to the send or get page, starts the transfer and waits for the game menu's loader
 * thread to end, so loadDone and loadStep are final. One test sends a run, fetches it back and
 * races it as a ghost; the other checks an empty name, a track with nothing to send and a stopped
 * server.
 */
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// Sends and gets ghosts through the stub ghost server on a free port of this machine.
public class ExchangeTest {
    static int port;
    static Process server;

    @BeforeClass
    public static void startServerAndPhone() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        startServer();
        File jad = File.createTempFile("racer", ".jad");
        try (FileWriter out = new FileWriter(jad)) {
            // Read by GameMenu.open as the base of every transfer URL.
            out.write("Ghost-Server: http://localhost:" + port + "/ghost\n");
        }
        Phone.start("--propertiesjad", jad.getPath());
    }

    static void startServer() throws Exception {
        // Runs the server source file directly with the same Java installation, sharing this
        // process's console.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GhostServer.java", "" + port).inheritIO().start();
        // Blocks until a connection succeeds, so no test starts before the server listens.
        Phone.waitFor(() -> {
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    // opens page 4 (send) or 5 (get) on the given track and starts the transfer
    static GameMenu transfer(int page, int track, String name) throws Exception {
        Phone.menu();
        // Four RIGHT presses reach the send entry of the main menu; one more reaches get.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        if (page == 5)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.screen(HelpCanvas.class);
        // RIGHT steps the track up by one with wrap-around, so this ends within six presses.
        while (midlet.track != track)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // Pass null when no name box is expected: the name is already stored, or this is the get
        // page.
        if (name != null) {
            Phone.screen(TextBox.class).setString(name);
            Phone.command();
        }
        GameMenu menu = Phone.screen(GameMenu.class);
        // The transfer is over only when the loader thread has terminated; loadDone read earlier
        // may still change.
        Phone.waitFor(() -> menu.loader != null && menu.loader.getState() == Thread.State.TERMINATED);
        return menu;
    }

    @Test
    public void sentGhostComesBackAndRacesInGhostRace() throws Exception {
        midlet app = (midlet) Phone.app;
        int length = app.readLevelValue(0);
        char[] frames = new char[length];
        byte[] lateral = new byte[length];
        for (int i = 0; i < length; i++)
            frames[i] = (char) (2 * i);
        // A best of 300 with ghost time -1, so track 1 starts with an own run and no ghost.
        midlet.saveGhostRecord(1, frames, lateral, frames, lateral, 300, -1);
        // An empty name forces the name box on the first send.
        midlet.playerName.setLength(0);
        assertTrue(transfer(4, 1, "Max").loadDone);
        Phone.press(Phone.FIRE);
        // The stub returns the run just sent, so track 1 now holds a ghost named Max with time
        // 300.
        assertTrue(transfer(5, 1, null).loadDone);
        Phone.press(Phone.FIRE);
        HelpCanvas records = Phone.screen(HelpCanvas.class);
        assertEquals(1, midlet.helpPage);
        assertTrue(records.lines.contains("  Ghost Max 300"));
        midlet.loadGhostRecord(1, frames, lateral, false, false);
        assertEquals(300, GameMenu.ghostTime);
        assertEquals(300, GameMenu.bestFinish);
        // Sample 20 is one of the tenths that were sent, so its value 40 survives the trip
        // exactly.
        assertEquals(40, frames[20]);
        Phone.press(Phone.FIRE);
        Phone.menu();
        // Key path to a ghost race on track 1, as the raceMode check below confirms.
        Phone.press(Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.FIRE);
        Phone.screen(GameMenu.class);
        assertEquals(2, midlet.raceMode);
        Phone.press(Phone.FIRE);
        GameCanvas race = Phone.screen(GameCanvas.class);
        Phone.waitFor(() -> race.screenState == 1);
        assertTrue(GameCanvas.ghostActive);
        assertEquals("Max", midlet.ghostName.toString());
        // The first SOFT1 asks for confirmation and the second leaves the race.
        Phone.press(Phone.SOFT1);
        Phone.waitFor(() -> race.confirmPending);
        Phone.press(Phone.SOFT1);
    }

    @Test
    public void failedTransfersEndInTheFailureText() throws Exception {
        midlet.playerName.setLength(0);
        Phone.menu();
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.screen(HelpCanvas.class);
        Phone.press(Phone.FIRE);
        // A name of one space is trimmed to empty, so the page returns with no name stored.
        Phone.screen(TextBox.class).setString(" ");
        Phone.command();
        Phone.screen(HelpCanvas.class);
        assertEquals(0, midlet.playerName.length());
        // Any key other than LEFT, RIGHT or FIRE goes back to the main menu.
        Phone.press(Phone.SOFT1);

        // Track 6 has no saved run, so sendGhost returns before connecting; the name is still
        // stored, because the box comes first.
        GameMenu nothingToSend = transfer(4, 6, "Ann");
        assertFalse(nothingToSend.loadDone);
        assertEquals(2, nothingToSend.loadStep);
        assertEquals("Ann", midlet.playerName.toString());
        Phone.press(Phone.FIRE);

        // Waiting for the process to exit makes sure the port no longer answers.
        server.destroy();
        server.waitFor();
        GameMenu noServer = transfer(5, 6, null);
        assertFalse(noServer.loadDone);
        assertEquals(2, noServer.loadStep);
        Phone.press(Phone.FIRE);
        // Restarted so that tests running after this one still reach a server.
        startServer();
    }
}

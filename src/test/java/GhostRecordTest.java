/*
 * Stores paths of known values through midlet.saveGhostRecord and reads them back through
 * loadGhostRecord on tracks 4 and 5. Only every tenth sample is kept, and loading fills the frames
 * between by linear interpolation. The first stored pair is the downloaded ghost and the second
 * the own run, selected by loadGhostRecord's last flag. The other tests check an unsaved track and
 * the records page.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class GhostRecordTest {
    static char[] ownFrames = new char[25];
    static byte[] ownLateral = new byte[25];
    static char[] ghostFrames = new char[25];
    static byte[] ghostLateral = new byte[25];

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        for (int i = 0; i < 25; i++) {
            // Own frames follow 100 + i², so samples 10 and 20 are 200 and 500 and the values
            // between them are not on a straight line.
            ownFrames[i] = (char) (100 + i * i);
            ownLateral[i] = (byte) (i - 10);
            ghostFrames[i] = (char) (50 + 2 * i);
            ghostLateral[i] = (byte) (10 - i);
        }
    }

    @Test
    public void ownRunRoundTripsWithInterpolationBetweenSamples() {
        midlet.ghostName.setLength(0);
        // Ghost time -1 means no ghost is stored.
        midlet.saveGhostRecord(4, ownFrames, ownLateral, ghostFrames, ghostLateral, 500, -1);
        char[] frames = new char[25];
        byte[] lateral = new byte[25];
        midlet.loadGhostRecord(4, frames, lateral, false, false);
        assertEquals(25, GameMenu.ghostLength);
        assertEquals(-1, GameMenu.ghostTime);
        assertEquals(500, GameMenu.bestFinish);
        assertEquals(ownFrames[10], frames[10]);
        assertEquals(ownFrames[20], frames[20]);
        // Frame 13 is interpolated: 200 + 3/10 · (500 - 200) = 290, not ownFrames[13] = 269;
        // lateral goes from 0 to 10, giving 3.
        assertEquals(290, frames[13]);
        assertEquals(3, lateral[13]);
    }

    @Test
    public void downloadedGhostIsTheFirstPairAndTheOwnRunTheSecond() {
        midlet.ghostName.setLength(0);
        midlet.ghostName.append("Zed");
        // Stores a ghost time of 400 under the name Zed beside an own best of 500.
        midlet.saveGhostRecord(5, ownFrames, ownLateral, ghostFrames, ghostLateral, 500, 400);
        char[] frames = new char[25];
        byte[] lateral = new byte[25];
        midlet.loadGhostRecord(5, frames, lateral, false, false);
        assertEquals(400, GameMenu.ghostTime);
        // With the last flag false the ghost pair is read, e.g. ghostFrames[20] = 90.
        assertEquals(ghostFrames[20], frames[20]);
        assertEquals(ghostLateral[10], lateral[10]);
        midlet.loadGhostRecord(5, frames, lateral, false, true);
        assertEquals(ownFrames[20], frames[20]);
        assertEquals(ownLateral[10], lateral[10]);
        assertEquals("Zed", midlet.ghostName.toString());
    }

    @Test
    public void placeholderSlotReadsAsNoTime() {
        // Track 6 is never saved here, so both times read as -1000.
        midlet.loadGhostRecord(6, null, null, true, false);
        assertEquals(-1000, GameMenu.bestFinish);
        assertEquals(-1000, GameMenu.ghostTime);
    }

    @Test
    public void recordsPageListsSavedTimesAndGhosts() {
        midlet.ghostName.setLength(0);
        midlet.ghostName.append("Kim");
        midlet.saveGhostRecord(2, ownFrames, ownLateral, ghostFrames, ghostLateral, 777, 654);
        Phone.menu();
        // RIGHT then FIRE opens records page 1.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        HelpCanvas records = Phone.screen(HelpCanvas.class);
        assertEquals(1, midlet.helpPage);
        // "Valley 2" is track 2's name; an unsaved track such as "Winter 2" shows "-".
        assertTrue(records.lines.contains("Valley 2 777"));
        assertTrue(records.lines.contains("  Ghost Kim 654"));
        assertTrue(records.lines.contains("Winter 2 -"));
        Phone.press(Phone.FIRE);
        Phone.menu();
    }
}

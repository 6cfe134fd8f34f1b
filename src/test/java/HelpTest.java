/*
 * Opens help page 12 and checks its key lines, then page 32 and checks that the record store size
 * is listed.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class HelpTest {
    @Test
    public void helpPagesShowControlsAndStoreSize() {
        Phone.start();
        // Key path from the main menu to page 12.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        HelpCanvas help = Phone.screen(HelpCanvas.class);
        assertEquals(12, midlet.helpPage);
        assertTrue(help.lines.contains("UP: Gas"));
        assertTrue(help.lines.contains("SELECT: Turbo"));
        assertTrue(help.lines.contains("1: Manual gas"));
        Phone.press(Phone.FIRE);
        Phone.menu();
        // Key path to page 32.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        help = Phone.screen(HelpCanvas.class);
        assertEquals(32, midlet.helpPage);
        assertTrue(midlet.storeSize > 0);
        assertTrue(help.lines.contains("Store bytes: " + midlet.storeSize));
    }
}

/*
 * Walks each submenu from the main menu and back, then switches sound and music on. The flags are
 * read from record 1 of the rms_ghosts store and checked to be restored by a new midlet. Finally
 * the game is left through the menu.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
    @Test
    public void menuWalksEverySubmenuAndKeepsSettings() throws Exception {
        Phone.start();
        MenuCanvas menu = (MenuCanvas) Phone.current();
        // The shown label is taken from the menu table row of the current level, at entry selected
        // + 1.
        assertEquals("Play", MenuCanvas.labels[menu.menuTable[menu.menuLevel][menu.selected + 1]]);
        Phone.press(Phone.FIRE);
        assertEquals(1, menu.menuLevel);
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(0, menu.menuLevel);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(3, menu.menuLevel);
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(0, menu.menuLevel);
        assertEquals(2, menu.selected);
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        assertEquals(5, menu.menuLevel);
        Phone.press(Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertTrue(midlet.soundEnabled);
        assertTrue(midlet.musicEnabled);
        // Opened without creating, so the settings must already be stored: byte 0 holds sound and
        // byte 1 holds music.
        RecordStore store = RecordStore.openRecordStore("rms_ghosts", false);
        byte[] settings = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, settings[0]);
        assertEquals(1, settings[1]);
        midlet.soundEnabled = false;
        midlet.musicEnabled = false;
        // The statics are cleared first, so the true values can only come from the store read by
        // the new midlet.
        new midlet();
        assertTrue(midlet.soundEnabled);
        assertTrue(midlet.musicEnabled);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(0, menu.menuLevel);
        assertEquals(3, menu.selected);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.FIRE);
        assertEquals(4, menu.menuLevel);
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(0, menu.menuLevel);
        Phone.press(Phone.LEFT, Phone.FIRE);
        // Leaving the game has taken effect once the MIDlet has no context.
        Phone.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(Phone.app) == null);
    }
}

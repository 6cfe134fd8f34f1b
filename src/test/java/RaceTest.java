/*
 * Plays one race end to end through simulated key presses: it enables sound and music, steers the
 * menus into a race, checks the race screen's setup, opens and dismisses a confirmation, waits for
 * the race to end, checks the results, then starts a second race.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class RaceTest {
    @Test
    public void raceAgainstNamedRacersRunsPastTheFinish() {
        Phone.start();
        midlet.soundEnabled = true;
        midlet.musicEnabled = true;
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        Phone.screen(GameMenu.class);
        Phone.press(Phone.FIRE);
        GameCanvas race = Phone.screen(GameCanvas.class);
        Phone.waitFor(() -> race.screenState == 1);
        // One layer row per racer plus one extra row is expected.
        assertEquals(GameMenu.RACERS + 1, GameCanvas.layers.length);
        assertTrue(race.menuOpen);
        assertNotNull(GameCanvas.players);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> race.animTick > 20);
        Phone.press(Phone.SOFT1);
        Phone.waitFor(() -> race.confirmPending);
        assertTrue(race.menuOpen);
        Phone.press(Phone.SOFT2);
        Phone.waitFor(() -> !race.menuOpen);
        assertFalse(race.confirmPending);
        Phone.waitFor(() -> race.gameOver);
        Phone.hold(Phone.FIRE, 3);
        GameMenu results = Phone.screen(GameMenu.class);
        assertTrue(midlet.showResults);
        assertTrue(GameCanvas.layers[0][15] >= 1);
        assertEquals(race.finishTick, GameMenu.lastFinish);
        Phone.press(Phone.FIRE);
        GameCanvas again = Phone.screen(GameCanvas.class);
        // The second race must get a new canvas, not reuse the finished one.
        assertNotSame(race, again);
        Phone.waitFor(() -> again.screenState == 1);
        Phone.press(Phone.SOFT1);
        Phone.waitFor(() -> again.confirmPending);
        Phone.press(Phone.SOFT1);
        Phone.menu();
    }
}

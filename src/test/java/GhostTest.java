/*
 * Drives two time trials on track 1. The first has no ghost; its finish becomes the best and is
 * stored as the own run. The second replays that run as racer 1. At animTick 40 and 80 the race
 * menu is opened and the ghost's tile is checked against the stored frames. The second run then
 * finishes slower, and both the in-memory and the stored best must keep the first time.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class GhostTest {
    @Test
    public void timeTrialReplaysTheSavedRunAsRacerOne() {
        Phone.start();
        // Three FIRE presses choose the time trial.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.screen(GameMenu.class);
        Phone.press(Phone.FIRE);
        GameCanvas first = Phone.screen(GameCanvas.class);
        Phone.waitFor(() -> first.screenState == 1);
        assertFalse(GameCanvas.ghostActive);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> first.gameOver);
        // FIRE held for three frames leaves the finished race.
        Phone.hold(Phone.FIRE, 3);
        Phone.screen(GameMenu.class);
        int best = GameMenu.lastFinish;
        assertEquals(best, GameMenu.bestFinish);

        midlet app = (midlet) Phone.app;
        int length = app.readLevelValue(0);
        char[] frames = new char[length];
        // The last flag true loads the own run into frames, the path the ghost replays.
        midlet.loadGhostRecord(1, frames, new byte[length], false, true);
        assertEquals(GameMenu.lastFinish, GameMenu.bestFinish);

        Phone.press(Phone.FIRE);
        GameCanvas second = Phone.screen(GameCanvas.class);
        Phone.waitFor(() -> second.screenState == 1);
        assertTrue(GameCanvas.ghostActive);
        Phone.press(Phone.FIRE);
        for (int stop : new int[] {40, 80}) {
            Phone.waitFor(() -> second.animTick >= stop);
            Phone.press(Phone.SOFT2);
            Phone.waitFor(() -> second.menuOpen);
            // the ghost moved in the frame before animTick last went up
            int tick = second.animTick - 1;
            // The ghost is row 1; dividing its column 4 distance by 32 gives its tile.
            int tile = GameCanvas.layers[1][4] / 32;
            // frames[t] is the tick at which the run reached tile t, so the ghost's tile is the
            // first whose tick is not below the current one.
            assertTrue(frames[tile] >= tick);
            assertTrue(frames[tile - 1] < tick);
            Phone.press(Phone.FIRE);
        }
        // DOWN is held for 40 frames so this run finishes after the first.
        Phone.hold(Phone.DOWN, 40);
        Phone.waitFor(() -> second.gameOver);
        Phone.hold(Phone.FIRE, 3);
        Phone.screen(GameMenu.class);
        assertTrue(GameMenu.lastFinish > best);
        // A slower finish must replace neither the best in memory nor the one stored.
        assertEquals(best, GameMenu.bestFinish);
        midlet.loadGhostRecord(1, null, null, true, false);
        assertEquals(best, GameMenu.bestFinish);
    }
}

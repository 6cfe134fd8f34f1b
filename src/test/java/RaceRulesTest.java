/*
 * Opens a mode 1 race on track 1 and leaves it in its menu, then calls GameCanvas methods directly
 * on racer rows arranged by place. Each test moves the player to a tile of a given kind and checks
 * speed, lives, jump and crash state, fork lanes, collisions, place, or how the tracks load. place
 * resets state that one test leaves for the next.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// Rules of the race, checked on a paused race that the program set up (mode 1, first track).
public class RaceRulesTest {
    static GameCanvas race;
    static int[][] layers;

    @BeforeClass
    public static void openPausedRace() {
        Phone.start();
        // Key path to a mode 1 race, which has the player plus five racers.
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        Phone.screen(GameMenu.class);
        Phone.press(Phone.FIRE);
        race = Phone.screen(GameCanvas.class);
        Phone.waitFor(() -> race.screenState == 1);
        // The race must be sitting in its menu before the tests change its state.
        assertTrue(race.menuOpen);
        layers = GameCanvas.layers;
    }

    // puts every racer far apart, then the player at tile and lateral position with speed
    static void place(int tile, int lateral, int speed) {
        for (int i = 0; i < layers.length; i++) {
            layers[i][0] = -1;
            layers[i][3] = 128;
            // Rows sit 4 tiles (128 units) apart, so no racer touches another unless a test moves
            // it.
            layers[i][4] = 32 * (tile + 4 * i);
            layers[i][10] = 0;
        }
        layers[0][3] = lateral;
        layers[0][2] = speed;
        layers[0][5] = 0;
        // Cleared so a crash or a pause left by an earlier test doesn't change the result.
        race.invulnTimer = 0;
        race.deathCountdown = false;
    }

    static int tileOf(int kind) {
        // Returns the first tile of the given kind; a track without one fails the test.
        for (int i = 0; i < race.levelWidthTiles; i++)
            if (race.levelTiles[i] == kind)
                return i;
        throw new AssertionError("no tile " + kind);
    }

    @Test
    public void forkLanesFollowTheirOwnTiles() {
        int[] fork = race.branchTable[0];
        // Lateral 60 puts the player in lane 0 of the fork (column 1 reads 0), and 200 in lane 1.
        place(fork[0], 60, 0);
        assertEquals(fork[0], race.resolveTile(fork[0], true, 0));
        assertEquals(0, layers[0][0]);
        assertEquals(0, layers[0][1]);
        assertEquals(fork[1], race.resolveTile(fork[1], true, 0));
        // In lane 0 tile fork[2] leads to fork[3], while in lane 1 fork[1] leads to fork[2]; at
        // fork[3] column 0 goes back to -1.
        assertEquals(fork[3], race.resolveTile(fork[2], true, 0));
        assertEquals(-1, layers[0][0]);
        place(fork[0], 200, 0);
        race.resolveTile(fork[0], true, 0);
        assertEquals(1, layers[0][1]);
        assertEquals(fork[2], race.resolveTile(fork[1], true, 0));
        assertEquals(0, layers[0][0]);
        assertEquals(fork[3], race.resolveTile(fork[3], true, 0));
        assertEquals(-1, layers[0][0]);
    }

    @Test
    public void collisionCountsOnlyRacersJustAheadAndAlongside() {
        place(50, 100, 0);
        layers[1][4] = layers[0][4] + 10;
        layers[1][3] = 130;
        // Racer 1 is 10 units ahead and 30 to the side, so it counts; 90 to the side, 32 ahead, or
        // 10 behind each give -1.
        assertEquals(22, race.checkCollision(0));
        layers[1][3] = 190;
        assertEquals(-1, race.checkCollision(0));
        layers[1][3] = 100;
        layers[1][4] = layers[0][4] + 32;
        assertEquals(-1, race.checkCollision(0));
        layers[1][4] = layers[0][4] - 10;
        assertEquals(-1, race.checkCollision(0));
    }

    @Test
    public void slowingObjectTakesAQuarterAndFiresOncePerTile() {
        int tile = tileOf(16);
        place(tile, 128, 100);
        race.eventFlags = 0;
        race.updateEntity(0);
        // Speed 100 loses a quarter to 75; on the same tile it drops again to 56 (75 · 3/4 =
        // 56.25), but event bit 0 is set only the first time.
        assertEquals(75, layers[0][2]);
        assertEquals(1, race.eventFlags & 1);
        race.eventFlags = 0;
        race.updateEntity(0);
        assertEquals(56, layers[0][2]);
        assertEquals(0, race.eventFlags & 1);
    }

    @Test
    public void lifeObjectGivesOneLifePerTile() {
        int tile = tileOf(18);
        place(tile, 170, 10);
        int lives = race.lives;
        race.updateEntity(0);
        race.updateEntity(0);
        // Two updates on the same tile give only one extra life.
        assertEquals(lives + 1, race.lives);
    }

    @Test
    public void obstacleCrashesAboveSpeed170AndStopsBelow() {
        int tile = tileOf(14);
        // At speed 300 the obstacle starts the crash countdown and leaves the speed alone; at 150
        // it stops the player, centres it at 128 and starts invulnerability.
        place(tile, 64, 300);
        race.updateEntity(0);
        assertTrue(race.deathCountdown);
        assertEquals(300, layers[0][2]);
        place(tile, 64, 150);
        race.updateEntity(0);
        assertFalse(race.deathCountdown);
        assertEquals(0, layers[0][2]);
        assertEquals(128, layers[0][3]);
        assertTrue(race.invulnTimer > 0);
    }

    @Test
    public void heightStepLaunchesAJump() {
        int tile = tileOf(7);
        place(tile - 1, 128, 512);
        // 20 units into the tile before the step at speed 512, one update sets column 10 to 1 and
        // column 13 to 24; two tiles past the step, column 10 stays 0.
        layers[0][4] += 20;
        race.updateEntity(0);
        assertEquals(1, layers[0][10]);
        assertEquals(24, layers[0][13]);
        place(tile + 2, 128, 512);
        race.updateEntity(0);
        assertEquals(0, layers[0][10]);
    }

    @Test
    public void placeCountsTheRacersAhead() {
        place(100, 128, 0);
        layers[1][4] = 32 * 90;
        // Rows 1 and 2 are moved behind the player, which leaves rows 3 to 5 ahead, so the place
        // is 3 + 1 = 4; column 9 is the player's tile.
        layers[2][4] = 32 * 95;
        race.updateProgress();
        assertEquals(4, GameCanvas.racePlace);
        assertEquals(100, layers[0][9]);
    }

    @Test
    public void everyShippedTrackLoadsToTheLengthItsHeaderGives() {
        midlet app = (midlet) Phone.app;
        for (int i = 0; i < 6; i++) {
            race.ghostFrames = null;
            // Loads each of the six levels by its 0-based index.
            race.loadLevel(i);
            assertEquals(app.readLevelValue(i), race.levelLength);
            assertTrue(race.levelLength >= race.levelWidthTiles + 18);
            // Every track has at least 18 tiles more than its width, ends in a tile of kind 10,
            // and has one fork and two signs.
            assertEquals(10, race.levelTiles[race.levelWidthTiles - 1]);
            assertEquals(1, race.branchTable.length);
            assertEquals(2, race.signTable.length);
        }
        race.ghostFrames = null;
        // Restores the level of the current track so the race matches midlet.track again.
        race.loadLevel(midlet.track - 1);
    }
}

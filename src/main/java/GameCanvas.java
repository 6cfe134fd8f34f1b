/*
 * Simulates and draws a pseudo-3D road race: each racer is a row of the layers table, and each
 * road tile is a byte of levelTiles indexing lookupTable (offset 128) for curve, hill, lane edges
 * and roadside object. Key and command handlers record input; handleInput, updateVelocity and
 * updateEntity move the player, moveEnemy and replayGhost the others, and updateProgress ranks all
 * racers along the main route, with branches remapped by resolveTile from loadLevel's branchTable.
 * paint projects the next seven tiles through the scanline tables and overlays racers, player,
 * effects and HUD. strings must be loaded before construction; a level and the sprite tables
 * before updates or painting.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Both screens, the loading bar and the race view, are drawn by paint according to screenState,
 * while commands and keys only set flags that the update methods read later.
 */
public class GameCanvas extends Canvas implements CommandListener {
    public static final int SIZE_UNIT = 8;

    /**
     * floorY leaves 54 pixels for the 27-pixel header above the road and the 27-pixel strip below
     * it; the scanline tables depend on floorY, so they must be rebuilt after it changes.
     */
    protected void sizeChanged(int w, int h) {
        this.screenWidth = w;
        this.viewHeight = h;
        this.viewWidth = this.screenWidth;
        this.floorY = this.viewHeight - (24 + 30);
        initScanlines();
    }

    private final int FONT_ROW = 12;
    public static final int STATE_MENU = 3;
    public static final int STATE_PLAY = 6;
    /**
     * Player pose table indexed by the pose from readInput (0 to 19): columns 0 to 4 give image
     * slot and source x, y, width and height; column 5 is an overlay image slot or negative for
     * none, 6 to 9 its source region and 10 to 11 its offset from the sprite.
     */
    public static short[][] playerSprites = null;
    static final int ACTION_IDLE = 4;
    static final int ACTION_MOVE = 1;
    static final int ACTION_JUMP = 11;
    static final int TILE_PX = 16;
    static final int ACTION_NONE = 0;
    static final int STAGE_COUNT = 10;
    static final int SPEED_LOW = 6;
    static final int SIGHT_RANGE = 32;
    Command startCommand;
    public static final int MAX_LIVES = 8;
    static final int TILE_EMPTY = 32;
    /**
     * Number of projected rows; the scan arrays are always 192 long, so this must not exceed 192,
     * and paint starts at row visibleRows - 2 because it also reads row sx + 1.
     */
    int visibleRows = 192;
    public static final int LEVEL_START = 0;
    public static final int LAYER_COUNT = 14;
    static final int MAX_PARTICLES = 10;
    static final int SCORE_BASE = 0;
    static final int SCORE_STEP = 10;
    /**
     * walkFrame steps through these six entries, so each of the three 10-pixel arrow frames of
     * images[9] shows for two painted frames.
     */
    static final int[] FRAME_TABLE = {0, 0, 1, 1, 2, 2};
    static final int FRAMES_PER_STEP = 6;
    static final int SKY_SHADE_A = 85;
    static final int COLOR_BLUE = 102;
    static final int COLOR_DARK = 51;
    static final int COLOR_LIGHT = 68;
    /**
     * Opaque black, used to fill from the far end of the road down to floorY before the road
     * slices are painted over it.
     */
    public int fgColor = -16777216;
    public static final int KEY_FIRE = 1;
    private static final int MENU_ROWS = 15;
    private static final int BAR_HEIGHT = 11;
    public static final int SPLASH_DELAY = 15;
    /**
     * Art table for roadside objects and racers: columns 0 to 4 give image slot, source x, source
     * y, width and height, and column 5 the half-width used in the object hit test of
     * updateEntity.
     */
    static byte[][] tileData = null;
    /**
     * One row per racer, row 0 the player and row 1 the racer that replayGhost drives. As the code
     * uses them: 0 branch index or -1, 1 branch lane, 2 speed, 3 lateral position, 4 distance (32
     * per tile), 5 sixteenths of a distance unit, 6 target lateral position, 7 avoidance hold, 8
     * acceleration, 9 tile mapped onto the main route, 10 airborne flag, 11 rising flag, 12
     * height, 13 jump peak, 14 name index, 15 finishing place.
     */
    static int[][] layers;
    public static final int KEY_LEFT = 7;
    Command optionCommand;
    /**
     * Number of music slots walked by playTrack and releaseMedia; loadMusic fills slots 0 to 2.
     */
    static int playerCount = 3;
    public static final int KEY_RIGHT = 9;
    public static final int KEY_UP = 4;
    public static final int KEY_DOWN = 5;
    /**
     * Maps pressDuration (capped at 15 by handleInput) to a lean step 0 to 3, so a held left or
     * right key leans further the longer it is held: two calls at step 0, two at 1, two at 2, then
     * 3.
     */
    static final int[] actionTable = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Four tile indices per branch from the level file: start tile, tile where lane 1 jumps, tile
     * it jumps to (also where lane 0 jumps), and the tile lane 0 jumps to, reaching which ends the
     * branch.
     */
    int[][] branchTable;
    /**
     * Screen positions of falling effect dots; paint moves and draws only the first sprayCount
     * entries, and loadLevel scatters all of them.
     */
    int[][] sprayPositions = new int[13][2];
    public static final int KEY_SOFT = 2;
    static final int FULL_WIDTH = 612;
    static final int PLAYFIELD_HEIGHT = 515;
    static final int DEFAULT_SPEED = 100;
    public static int panelWidth = 176;
    int groundLevel;
    int scrollWidth;
    /**
     * Tile type table indexed by 128 plus a signed level byte. As used: 0 curve, 1 hill height, 2
     * and 3 left and right edge of the first lane at a tile's near end, 4 and 5 the same at its
     * far end, 6 to 9 the second lane likewise (6 is -1 when there is none), 10 object lateral
     * position, 11 object art index, or -127 for wall-marked tiles, or -2 for two posts with a
     * bar.
     */
    static short[][] lookupTable = null;
    /**
     * Horizontal center, in pixels, of the texture window drawTexturedSlice cuts from images[8]; a
     * band is drawn only while its half-width plus height stays below it.
     */
    static int spreadY;
    private final int startLives = 16;
    private final int MAX_SPEED = 20;
    private final int TURBO_ACCELERATION = 4;
    private final int TURBO_SPEED_BONUS = 200;
    static final int CHECKPOINT = 17;
    /**
     * Art offset for racers by how many tiles ahead they are (rowIdx): 0 for the nearest two,
     * rising to 3 from the sixth on; enemyFrames switches roadside objects to the next art entry
     * from the fourth tile ahead.
     */
    int[] playerFrames = new int[]{0, 0, 1, 2, 2, 3, 3, 3, 3, 3};
    int[] enemyFrames = new int[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 1};
    static final int ATTACK_RANGE = 100;
    public static final int PAUSE_ITEM = 10;
    public static final int ROW_COUNT = 12;
    public static final int COLUMN_COUNT = 13;
    public static final int ITEM_GRID = 11;
    public static byte[][] sprites;
    int hudY = 40;
    public static final int DIFF_EASY = 0;
    public static final int DIFF_HARD = 1;
    private int lastSoundTile = 0;
    /**
     * Particle slots sharing one index across ttl, frame, velocity, x and y: a slot is free when
     * its ttl is -1 and is moved and drawn while its ttl is 0 or more.
     */
    private int[] particleTtl = new int[20];
    private int[] particleFrame = new int[20];
    private int[] particleVel = new int[20];
    private int[] particleX = new int[20];
    private int[] particleY = new int[20];
    /**
     * Rows 0 and 1 give the source x and y inside images[0] for each particle frame, rows 2 and 3
     * its width and height.
     */
    public static byte[][] particleSprites;
    /**
     * Half-width of every racer in lateral units, used in racer and object overlap tests and when
     * clamping racers to lane edges.
     */
    int collisionRadius = 22;
    static boolean ghostActive = false;
    boolean sprayEnabled = true;
    Display display = null;
    int levelLength;
    /**
     * Per-row projection tables filled by initScanlines: scanY is the screen y of a row, scanX the
     * road half-width in pixels there, and scanHeight a copy of scanX used as the height of posts
     * and wall faces.
     */
    int[] scanX;
    int[] scanHeight;
    int[] scanY;
    boolean pauseRequested = false;
    boolean confirmPending = false;
    int landingTimer = 0;
    int lastAirborne = 0;
    /**
     * Per-tile tracks: recordFrames and recordLateral are written by recordTile as the player
     * drives, and loadLevel copies them into ghostFrames and ghostLateral for replayGhost; lateral
     * values are stored divided by 8.
     */
    public byte[] ghostLateral;
    public byte[] recordLateral;
    public char[] ghostFrames;
    public char[] recordFrames;
    int floorY;
    int viewWidth;
    int viewHeight;
    /**
     * Three HUD panels cut from images[14]: row 0 is the source x, row 1 the width, row 2 the
     * height; column 0 is the clock panel, 1 the place panel, 2 the speed panel.
     */
    byte[][] hudRects = {{0, 18, 41}, {18, 23, 17}, {19, 20, 19}};
    int walkFrame = 0;
    boolean showLeftArrow = false;
    boolean showRightArrow = false;
    int heldKey;
    /**
     * Counts handleInput calls with the same heldKey; keyReleased sets lastKey to a value
     * different from heldKey so the next call resets the count to 0.
     */
    int pressDuration = 0;
    int lastKey;
    boolean keyHeld = false;
    int coinCount = 0;
    int edgeColor;
    /**
     * -1 for none, 0 for the start command or raw key -1, 1 for the other command or raw key -4;
     * handleSoftKey acts on it and resets it to -1.
     */
    public int pendingCommand = -1;
    boolean moveLeft = false;
    private static Random random = new Random();
    int loadProgress = 0;
    int loadMax = 11;
    int levelWidthTiles;
    boolean gameOver = false;
    /**
     * In mode 1 updateVelocity accelerates whenever no key is held; in mode 0 only UP accelerates.
     * GAME_A selects 0 and GAME_B selects 1.
     */
    int gasMode = 1;
    public static String[] strings = null;
    static Image[] images;
    boolean deathCountdown = false;
    int deathFrame = 0;
    midlet midletRef;
    boolean menuOpen = true;
    static Player[] players = null;
    /**
     * Per image set, an id for each image slot: non-negative ids load the resource /id.png,
     * negative ids load the negated id through midletRef.loadImage.
     */
    public static byte[][] imageIds;
    int flameFrame = 0;
    /**
     * Clip height of the turbo flame for each flameFrame; iconOffsetY shifts images[12] up by 0 or
     * 9 so the clip shows one of two stacked frames, and iconOffsetX is the flame's x offset for
     * player poses 0 to 9.
     */
    int[] drawOffsetX = new int[]{9, 16};
    int[] iconOffsetX = new int[]{-5, -5, -4, -1, 4, 4, -5, -5, -5, -5};
    int[] iconOffsetY = new int[]{0, 9};
    int iconH = 4;
    /**
     * Detail settings changed by lowerDetail and raiseDetail: rainDensity sets band height in
     * drawTexturedSlice, fillThreshold the slice height above which drawSlice uses triangles, and
     * stepLimit the band height of drawSlice's rectangle path.
     */
    static int rainDensity = 3;
    static int fillThreshold = 3;
    static int stepLimit = 3;
    boolean gasRequest = false;
    /**
     * Blink frames after a respawn; respawn refuses to run while this is positive, and paint
     * counts it down once per drawn frame.
     */
    int invulnTimer = 0;
    boolean moveRight = false;
    boolean repaintNeeded = false;
    boolean offRoad = false;
    int sprayCount = 0;
    int sprayDrift = 5;
    int sprayTrend = -1;
    /**
     * Sound events for playEvents: 1 hit on object 12, 2 extra life, 4 finish, 8 crash, 0x10
     * turbo; only the lowest set bit is played, then all bits are cleared.
     */
    int eventFlags = 0;
    /**
     * 0 shows the loading bar, 1 the race; paint draws nothing for any other value.
     */
    int screenState = 0;
    Thread gameThread = null;
    int animTick = 0;
    /**
     * -1 until the player first passes the last tile, then the animTick of that moment, set once
     * so later steps past the line do not change it.
     */
    int finishTick = -1;
    /**
     * Background offset in 1/1024 pixels, wrapped by drawBackground into one image width.
     */
    int bgScroll = 0;
    byte[] levelTiles = null;
    /**
     * Tile indices of the player's tile and the next seven along the route, refilled on each
     * paint; cumulativeX and cumulativeY hold the summed curve and hill offsets at each of those
     * tiles.
     */
    int[] tileIndex = new int[8];
    int turboTime = 0;
    int lives = 0;
    /**
     * Tiles where the last extra life and the last object-12 effect were triggered, so each fires
     * once per tile however many steps the player spends there.
     */
    int lastBonusTile = -1;
    /**
     * Player's place, recomputed by updateProgress and drawn as a glyph in the bottom strip.
     */
    static int racePlace = 1;
    boolean vibrateRequest = false;
    /**
     * Set to 10 on a crash; a new crash vibration is only requested while it is 0.
     */
    int vibrateTimer = 0;
    boolean running = false;
    int screenWidth;
    int[] cumulativeY = new int[8];
    /**
     * Corner buffers shared by paint, drawSlice and drawTexturedSlice: index 0 far-left, 1
     * far-right, 2 near-right, 3 near-left of the slice being drawn.
     */
    public static int[] sliceX = new int[4];
    public static int[] sliceY = new int[4];
    int[] cumulativeX = new int[8];
    /**
     * Next finishing place handed out by updateEntity when a racer first passes the last tile.
     */
    int nextPlace = 1;
    /**
     * Index into signTable of the sign paint shows while showSign is set; loadLevel sets it to 0
     * only when the level has signs.
     */
    int currentSign = -1;
    boolean showSign = false;
    /**
     * Three values per sign read by loadLevel; paint uses column 0 as an index into sprites.
     */
    int[][] signTable;
    boolean brakeRequest = false;

    /**
     * Takes the whole screen, installs two commands labeled by strings[0] and strings[1], so
     * strings must already be loaded, builds the scanline tables and starts a RaceThread given
     * this canvas and the midlet, with running set first.
     */
    public GameCanvas(midlet midletRef) {
        this.midletRef = midletRef;
        setFullScreenMode(true);
        this.screenWidth = getWidth();
        this.viewHeight = getHeight();
        MenuCanvas.labels = null;
        this.startCommand = new Command(strings[0], Command.EXIT, 1);
        this.optionCommand = new Command(strings[1], Command.ITEM, 1);
        addCommand(this.startCommand);
        addCommand(this.optionCommand);
        setCommandListener(this);
        this.display = Display.getDisplay(midletRef);
        this.viewWidth = this.screenWidth;
        this.floorY = this.viewHeight - (24 + 30);
        initScanlines();
        this.gameThread = new RaceThread(this, midletRef);
        this.running = true;
        this.gameThread.start();
    }

    /**
     * Moves each live particle sideways by its velocity and upward by the velocity's magnitude,
     * then counts its ttl down; the ttl of 6 set by spawnParticles gives seven moves before the
     * slot reaches -1 and is free again.
     */
    public void updateParticles() {
        for (int i = this.particleTtl.length - 1; i >= 0; i--) {
            if (this.particleTtl[i] >= 0) {
                this.particleX[i] += this.particleVel[i];
                this.particleY[i] -= this.particleVel[i] < 0 ? -this.particleVel[i] : this.particleVel[i];
                this.particleTtl[i]--;
            }
        }
    }

    /**
     * Steers and accelerates one computer racer, skipped while airborne or past the last tile.
     * Speed rises by its acceleration less a random part of half of it, capped at 515, and the
     * lateral target follows the curves of the next five tiles. An object on the fifth tile that
     * overlaps the racer makes it aim for the roomier side; random swerves occur one call in 128.
     * The lateral move is at most speed/16 + 1 and is undone if it runs into another racer.
     */
    public void moveEnemy(int layerIndex) {
        if (layers[layerIndex][10] > 0)
            return;
        int oldX = layers[layerIndex][3];
        int lookahead = 5;
        int tileIdx = layers[layerIndex][4] / 32;

        if (tileIdx <= levelWidthTiles) {
            // randomInt needs a non-zero bound, so column 8 must be at least 2 here.
            layers[layerIndex][2] += layers[layerIndex][8] - randomInt(layers[layerIndex][8] / 2);
            layers[layerIndex][2] = Math.min(PLAYFIELD_HEIGHT, layers[layerIndex][2]);
            int slopeSum = 0;
            for (int k = 0; k < lookahead; k++) {
                tileIdx = resolveTile(tileIdx + 1, false, layerIndex);
                slopeSum += lookupTable[128 + levelTiles[tileIdx]][0];
            }
            int bodyRadius = 6;
            int turnAround = 0;
            // Target shift is the summed curve times half the speed: curves 1, 1, 0, 2, 1 (sum 5)
            // at speed 200 move the target by 500 units.
            layers[layerIndex][6] += slopeSum * layers[layerIndex][2] / 2;
            int ti = 128 + levelTiles[tileIdx];
            int blocked = 0;
            // Interval overlap test: the union of the racer's span (radius 22) and the object's
            // span (half-width 6) is no wider than their combined width exactly when the two spans
            // touch.
            if (lookupTable[ti][11] >= 0 &&
                    Math.max(layers[layerIndex][3] + collisionRadius, lookupTable[ti][10] + bodyRadius) -
                    Math.min(layers[layerIndex][3] - collisionRadius, lookupTable[ti][10] - bodyRadius) <=
                    2 * (bodyRadius + collisionRadius)) {
                turnAround = 1;
                // Column 7 set to 5 suppresses random swerves for the next five unblocked calls,
                // counting down in the check below.
                layers[layerIndex][7] = lookahead;
                blocked = 1;
            }
            if (randomInt(128) == 0) {
                turnAround = 1;
            }
            if (layers[layerIndex][7] > 0 && blocked == 0) {
                turnAround = 0;
                layers[layerIndex][7]--;
            }
            // Use the second lane when the tile has one and the enemy is past its left edge.
            short tileLeft = lookupTable[ti][6];
            short tileRight = lookupTable[ti][7];
            if (tileLeft == -1 || layers[layerIndex][3] <= tileLeft) {
                tileLeft = lookupTable[ti][2];
                tileRight = lookupTable[ti][3];
            }
            // Shrinking the lane by the racer radius keeps targets inside the road for the racer's
            // whole body.
            tileLeft += collisionRadius;
            tileRight -= collisionRadius;
            if (turnAround != 0) {
                // More room on the left than on the right puts the target in the leftmost quarter
                // of the lane: edges 30 and 130 give a target from 32 to 56; otherwise the mirror
                // case on the right.
                if (layers[layerIndex][3] - tileLeft > tileRight - layers[layerIndex][3]) {
                    layers[layerIndex][6] = tileLeft + 2 + randomInt((tileRight - tileLeft) / 4);
                } else {
                    layers[layerIndex][6] = tileRight - 2 - randomInt((tileRight - tileLeft) / 4);
                }
            } else {
                // Without a swerve, a target outside the narrowed lane is pulled 10 units inside
                // the edge it crossed.
                if (layers[layerIndex][6] < tileLeft) {
                    layers[layerIndex][6] = tileLeft + 10;
                }
                if (layers[layerIndex][6] > tileRight) {
                    layers[layerIndex][6] = tileRight - 10;
                }
            }
            int diff = layers[layerIndex][6] - layers[layerIndex][3];
            // Lateral step grows with speed: speed 320 allows at most 320/16 + 1 = 21 units per
            // call.
            int step = layers[layerIndex][2] / TILE_PX + 1;
            if (diff > 0) {
                layers[layerIndex][3] += Math.min(diff, step);
            } else {
                layers[layerIndex][3] = Math.max(-step, diff) + layers[layerIndex][3];
            }
            if (checkCollision(layerIndex) >= 0) {
                layers[layerIndex][3] = oldX;
            }
        }
    }

    /**
     * Drops the image, ghost, record and tile arrays and, when sound is enabled, stops,
     * deallocates and closes each player, ignoring failures; because ghostFrames becomes null, the
     * next loadLevel creates fresh, empty record arrays.
     */
    final void releaseMedia() {
        images = null;
        this.ghostFrames = null;
        this.ghostLateral = null;
        this.recordFrames = null;
        this.recordLateral = null;
        this.levelTiles = null;
        // Players are only closed here when sound is enabled, but the players array is cleared in
        // both cases.
        if (midlet.soundEnabled) {
            for (int i = GameCanvas.playerCount; --i >= 0; ) {
                try {
                    if (players[i] != null) {
                        if (players[i].getState() == Player.STARTED) {
                            players[i].stop();
                        }
                        if (players[i].getState() == Player.PREFETCHED) {
                            players[i].deallocate();
                        }
                        players[i].close();
                        players[i] = null;
                    }
                } catch (Exception e) {
                }
            }
        }
        GameCanvas.players = null;
    }

    /**
     * Only records which command was chosen; handleSoftKey acts on it later.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.startCommand) {
            this.pendingCommand = 0;
        } else {
            this.pendingCommand = 1;
        }
    }

    /**
     * The start command first opens the menu and asks for confirmation, and a second one while
     * confirmation is pending requests a pause and clears running; the other command cancels
     * confirmation and toggles the menu. Once the game is over either command closes the menu and
     * clears running.
     */
    public void handleSoftKey() {
        if (this.pendingCommand == 0) {
            if (!this.confirmPending) {
                this.menuOpen = true;
                this.confirmPending = true;
            } else {
                this.pauseRequested = true;
                this.running = false;
            }
        } else {
            this.confirmPending = false;
            this.menuOpen = !this.menuOpen;
        }
        if (this.gameOver) {
            this.menuOpen = false;
            this.running = false;
        }
        this.pendingCommand = -1;
    }

    /**
     * Chooses the player pose that paint draws, later checks overriding earlier ones: landing
     * poses for five calls after touching down, steering poses 1 to 5 left and 6 to 9 right, 10
     * for DOWN, and during a death countdown poses 11 to 15. It also resets and sets moveLeft and
     * moveRight for the arrow drawing.
     */
    public int readInput() {
        this.moveLeft = false;
        this.moveRight = false;
        int spriteIndex = ACTION_NONE;
        // Touching down is seen as the airborne flag having been positive on the previous call but
        // not now.
        if (this.lastAirborne > 0 && layers[0][10] <= 0) {
            this.landingTimer = 6;
        }
        if (this.landingTimer > 0) {
            this.landingTimer--;
        }
        // landingTimer 6 is decremented at once, so values 5, 4, 3, 2, 1 give poses 19, 19, 18,
        // 18, 17.
        if (this.landingTimer > 0) {
            spriteIndex = 17 + this.landingTimer / 2;
        }
        if (this.keyHeld) {
            switch (getGameAction(this.heldKey)) {
                case LEFT:
                    this.moveLeft = true;
                    spriteIndex = 1 + actionTable[this.pressDuration];
                    // The fullest left lean alternates between poses 4 and 5 every two ticks.
                    if (spriteIndex == 4 && this.animTick % 4 >= 2) {
                        spriteIndex++;
                    }
                    break;
                case RIGHT:
                    this.moveRight = true;
                    spriteIndex = 6 + actionTable[this.pressDuration];
                    break;
                case DOWN:
                    spriteIndex = 10;
                    break;
                default:
                    break;
            }
        }
        if (this.deathCountdown) {
            // deathFrame 0 to 8 gives poses 11 to 15; on the ninth call the countdown ends, speed
            // is zeroed and the player respawns.
            spriteIndex = 11 + this.deathFrame / 2;
            this.deathFrame++;
            if (this.deathFrame >= 9) {
                this.deathCountdown = false;
                this.deathFrame = 0;
                layers[0][2] = 0;
                respawn();
            }
        }
        // Saved for the landing test on the next call.
        this.lastAirborne = layers[0][10];
        return spriteIndex;
    }

    /**
     * Moves racer 1 along the recorded run: from its current tile it advances tile by tile while
     * animTick is past the recorded frame, setting the lateral position to 8 times the stored
     * value, and stops at the first tile not yet reached at this tick or at levelWidthTiles + 10.
     * Branches go through resolveTile with state updates, so the ghost joins and leaves them like
     * a driven racer.
     */
    public void replayGhost() {
        int tileIndex = layers[1][4] / 32;
        do {
            layers[1][3] = 8 * ghostLateral[tileIndex];
            layers[1][5] = 0;
            // ghostFrames holds the frame at which the recorded run reached each tile; unrecorded
            // tiles hold 65535 and are never passed.
            if (this.animTick <= ghostFrames[tileIndex]) {
                tileIndex = resolveTile(tileIndex, true, 1);
                tileIndex = Math.min(levelWidthTiles + 10, tileIndex);
                layers[1][4] = tileIndex * 32;
                return;
            }
            tileIndex++;
            tileIndex = resolveTile(tileIndex, true, 1);
            tileIndex = Math.min(levelWidthTiles + 10, tileIndex);
            layers[1][4] = tileIndex * 32;
        } while (tileIndex < levelWidthTiles + 10);
    }

    /**
     * Stores the current frame and lateral position / 8 for the player's tile; repeated calls on
     * the same tile overwrite it, so each entry holds the last frame spent there. The char and
     * byte casts wrap frames above 65535 and lateral values outside -1024 to 1023.
     */
    public void recordTile() {
        int tileIndex = layers[0][4] / 32;
        this.recordFrames[tileIndex] = (char) this.animTick;
        this.recordLateral[tileIndex] = (byte) (layers[0][3] / 8);
    }

    /**
     * Starts player i, or with -1 only checks the players. A player found started is stopped and
     * false is returned without starting anything, so a request during music only silences it.
     * Prefetched players other than i are closed and recreated through loadMusic, then player i is
     * moved through realize and prefetch to start. Returns true when nothing was stopped and no
     * exception occurred; playEvents plays tones only on true.
     */
    public boolean playTrack(int i) {
        try {
            for (int idx = GameCanvas.playerCount; --idx >= 0; ) {
                if (players[idx].getState() == Player.STARTED) {
                    players[idx].stop();
                    return false;
                }
                if (i != idx && players[idx].getState() == Player.PREFETCHED) {
                    players[idx].close();
                    players[idx] = null;
                    loadMusic();
                }
            }
            if (i >= 0) {
                if (players[i].getState() == Player.UNREALIZED) {
                    players[i].realize();
                }
                if (players[i].getState() == Player.REALIZED) {
                    players[i].prefetch();
                }
                if (players[i].getState() == Player.PREFETCHED) {
                    players[i].start();
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Opening the menu when the canvas is hidden stops handleInput from acting until FIRE or a
     * command closes it.
     */
    public void hideNotify() {
        this.menuOpen = true;
    }

    /**
     * Raw codes -1 and -4 become pending commands without game action mapping, and codes whose
     * mapping throws are ignored. With the menu open only FIRE matters and closes it; during play
     * the key becomes heldKey and its hold count restarts at 0.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == -1) {
            this.pendingCommand = 0;
            return;
        } else if (keyCode == -4) {
            this.pendingCommand = 1;
            return;
        }
        // -99999 marks a failed mapping.
        int gameAction = -99999;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (gameAction == -99999)
            return;
        if (this.menuOpen) {
            this.keyHeld = false;
            if (gameAction == FIRE) {
                this.confirmPending = false;
                this.menuOpen = !this.menuOpen;
            }
        } else {
            this.pressDuration = 0;
            this.heldKey = keyCode;
            this.keyHeld = true;
        }
    }

    /**
     * heldKey + 1 never equals heldKey, so the next handleInput resets pressDuration.
     */
    public void keyReleased(int keyCode) {
        this.keyHeld = false;
        this.lastKey = this.heldKey + 1;
    }

    /**
     * Maps a tile index onto the racer's route. Off a branch (column 0 below 0) the index is
     * unchanged, but with updateState a racer on a branch start tile (branchTable column 0) joins
     * that branch and picks lane 0 or 1 by its lateral position. On a branch, lane 1 jumps from
     * tile column 1 to column 2, lane 0 jumps from column 2 to column 3, and reaching column 3
     * ends the branch.
     */
    public int resolveTile(int tileIndex, boolean updateState, int layerIndex) {
        if (layers[layerIndex][0] < 0) {
            if (updateState) {
                // Every branch is scanned from the last to the first; if several share a start
                // tile, the lowest index wins because it is assigned last.
                int start = branchTable.length;
                while (--start >= 0) {
                    if (branchTable[start][0] == tileIndex) {
                        layers[layerIndex][0] = start;
                        // Lane 0 when the lateral position is at or left of the midpoint between
                        // the first lane's right edge and the second lane's left edge on the
                        // racer's current tile, lane 1 otherwise.
                        if (layers[layerIndex][3] <= (lookupTable[128 + levelTiles[layers[layerIndex][4] / 32]][3] + lookupTable[128 + levelTiles[layers[layerIndex][4] / 32]][6]) / 2) {
                            layers[layerIndex][1] = 0;
                        } else {
                            layers[layerIndex][1] = 1;
                        }
                    }
                }
            }
        } else {
            int pathId = layers[layerIndex][0];
            // With branch 100, 120, 140, 180: lane 1 at tile 120 continues at 140, lane 0 at tile
            // 140 continues at 180, and reaching 180 with updateState ends the branch.
            if (tileIndex == this.branchTable[pathId][1] && layers[layerIndex][1] != 0) {
                tileIndex = branchTable[pathId][2];
            } else if (tileIndex == this.branchTable[pathId][2] && layers[layerIndex][1] == 0) {
                tileIndex = this.branchTable[pathId][3];
            }
            if (updateState && tileIndex == this.branchTable[pathId][3]) {
                layers[layerIndex][0] = -1;
            }
        }
        return tileIndex;
    }

    /**
     * Draws value as digit glyphs cut from images[7], 11 pixels wide at a 12-pixel pitch,
     * rightmost first. Once the remaining value is 0 every further place uses glyph 10 instead of
     * 0, so 42 in five places draws glyph 10 three times, then 4 and 2, while 0 still shows one 0.
     * withLabel first draws glyph 10 as a prefix.
     */
    public void drawDigits(int x, int y, int value, int digits, Graphics g, boolean withLabel) {
        int leadingZero = LEVEL_START;
        if (withLabel) {
            g.setClip(x, y, 11, 15);
            g.drawImage(images[7], x - 110, y, Graphics.TOP | Graphics.LEFT);
            x += 12;
        }
        for (int i = digits; --i >= 0; ) {
            g.setClip(x + i * 12, y, 11, 15);
            g.drawImage(images[7], x + i * 12 - 11 * (value % 10 + leadingZero), y, Graphics.TOP | Graphics.LEFT);
            value /= 10;
            if (value == 0)
                leadingZero = 10;
        }
    }

    /**
     * Fills the perspective tables for rows 0 (nearest, at floorY) up to visibleRows - 1. With 192
     * rows, row 0 gives scanY = floorY and scanX = panelWidth/2 = 88; row 191 gives scanY = floorY
     * - 54 and scanX = 26, since 1400*192/16255 truncates to 16 and 1600*192/16255 to 18. scanX is
     * based on panelWidth, not the screen width.
     */
    public void initScanlines() {
        this.scanY = null;
        this.scanX = null;
        this.scanHeight = null;
        this.scanY = new int[192];
        this.scanX = new int[192];
        this.scanHeight = new int[192];
        int row = 0;
        while (row < visibleRows) {
            this.scanY[row] = this.floorY - (70 - 1400 * visibleRows / (65 * row + 20 * visibleRows));
            this.scanX[row] = panelWidth / 2 - (80 - 1600 * visibleRows / (65 * row + 20 * visibleRows));
            this.scanHeight[row] = this.scanX[row];
            row++;
        }
    }

    /**
     * Applies heldKey once per call unless the menu is open, counting how long the same key stays
     * held, up to 15. UP and DOWN only set requests for updateVelocity, GAME_A and GAME_B choose
     * the gas mode, LEFT and RIGHT shift the player when on the ground, and FIRE spends a life on
     * 300 turbo frames when no turbo runs, or requests a pause after the finish.
     */
    final void handleInput() {
        if (this.menuOpen)
            return;
        if (this.heldKey == this.lastKey) {
            this.pressDuration++;
        } else {
            this.pressDuration = 0;
        }
        this.lastKey = this.heldKey;
        if (this.pressDuration > 15) {
            this.pressDuration = 15;
        }
        int savedX = layers[0][3];
        switch (getGameAction(this.heldKey)) {
            case UP:
                this.gasRequest = true;
                break;
            case LEFT:
                if (layers[0][10] <= 0) {
                    // Sideways step = speed*pd/(64 + 32*pd) + (612 - speed)/32: at speed 300 and
                    // pd 4 that is 1200/192 = 6 plus 312/32 = 9, so 15 units; the move is undone
                    // when another racer is in the way.
                    layers[0][3] -= layers[0][2] * this.pressDuration / (64 + 32 * this.pressDuration) + (612 - layers[0][2]) / 32;
                    if (checkCollision(0) >= 0) {
                        layers[0][3] = savedX;
                    }
                }
                break;
            case RIGHT:
                if (layers[0][10] <= 0) {
                    layers[0][3] += layers[0][2] * this.pressDuration / (64 + 32 * this.pressDuration) + (612 - layers[0][2]) / 32;
                    if (checkCollision(0) >= 0) {
                        layers[0][3] = savedX;
                    }
                }
                break;
            case DOWN:
                this.brakeRequest = true;
                break;
            case GAME_A:
                this.gasMode = 0;
                break;
            case GAME_B:
                this.gasMode = 1;
                break;
            case FIRE:
                if (this.turboTime <= 0 && this.lives > 0) {
                    this.eventFlags |= 0x10;
                    this.lives--;
                    this.turboTime += ATTACK_RANGE * 3;
                }
                if (this.gameOver) {
                    this.pauseRequested = true;
                    this.running = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * In gas mode 1 the gas is on whenever no key is held. On the ground, gas adds acceleration
     * minus speed/128, at least 1 (acceleration 6 at speed 400 adds 3), capped at 612, or with
     * turbo 4 more up to 812; braking removes an eighth (400 becomes 350). Both requests are
     * cleared on every call, airborne or not, so each lasts one call.
     */
    final void updateVelocity() {
        switch (this.gasMode) {
            case 1:
                if (!this.keyHeld) {
                    this.gasRequest = true;
                }
                break;
            default:
                break;
        }
        if (layers[0][10] <= 0) {
            if (this.gasRequest) {
                if (this.turboTime <= 0) {
                    layers[0][2] += Math.max(layers[0][8] - layers[0][2] / 128, 1);
                    layers[0][2] = Math.min(layers[0][2], 612);
                } else {
                    layers[0][2] += Math.max(layers[0][8] + TURBO_ACCELERATION - layers[0][2] / 128, 1);
                    layers[0][2] = Math.min(layers[0][2], 612 + TURBO_SPEED_BONUS);
                }
            } else if (this.brakeRequest) {
                layers[0][2] -= layers[0][2] / 8;
                if (layers[0][2] < 0) {
                    layers[0][2] = 0;
                }
            }
        }
        this.gasRequest = false;
        this.brakeRequest = false;
    }

    /**
     * State 0 draws the loading bar; state 1 draws one race frame only when repaintNeeded is set:
     * the header, the road view translated 27 pixels down, then the bottom strip at 27 + floorY,
     * and a status overlay while the menu is open or the game is over.
     */
    protected void paint(Graphics g) {
        switch (this.screenState) {
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                MenuCanvas.drawLabel(g, strings[2], Font.getDefaultFont(), this.screenWidth, this.viewHeight, Font.getDefaultFont().getHeight());
                g.setColor(-256);
                // Bar width is loadProgress/loadMax of the screen, so with loadMax 11 eleven steps
                // fill it.
                g.fillRect(0, this.viewHeight / 2, this.loadProgress * this.screenWidth / this.loadMax, 3);
                break;
            case 1: {
                if (!this.repaintNeeded)
                    return;
                // Each update must set repaintNeeded again, or the next paint draws nothing.
                this.repaintNeeded = false;
                g.drawImage(MenuCanvas.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(128, 128, 128);
                g.drawLine(0, 26, this.screenWidth - 1, 26);
                g.setClip(0, 2, this.hudRects[1][0], this.hudRects[2][0]);
                g.drawImage(images[14], 0 - this.hudRects[0][0], 2, Graphics.TOP | Graphics.LEFT);
                drawDigits(2 + this.hudRects[1][0], 5, this.animTick, 5, g, false);
                g.setClip(0, 0, this.screenWidth, this.viewHeight);
                // Remaining lives appear as icons 8 pixels apart, starting 17 pixels right of the
                // screen center.
                for (int h = 0; h < this.lives; h++) {
                    g.drawImage(images[5], 17 + this.screenWidth / 2 + 8 * h, 2, Graphics.TOP | Graphics.LEFT);
                }
                g.translate(0, 27);
                g.setClip(0, 0, this.screenWidth, this.viewHeight);
                int spriteX = layers[0][3];
                int highestEnemyX = 0;
                int lowestEnemyX = this.viewWidth;
                int highestEnemySy = 0;
                int lowestEnemySy = 0;
                int highestIdx = -1;
                int lowestIdx = -1;
                boolean hasWall = false;
                boolean needsClip = false;
                int wallStart = -1;
                int wallEnd = -1;
                int baseTile = layers[0][4] / 32;
                int tileFraction = layers[0][4] % 32;
                int accX = 0;
                int accY = 0;
                this.cumulativeX[0] = 0;
                this.cumulativeY[0] = 0;
                // Previews the route without changing state, so a branch the player is already on
                // is followed but a branch start ahead is not yet taken.
                this.tileIndex[0] = baseTile;
                for (int ci = 1; ci <= 7; ci++) {
                    this.tileIndex[ci] = resolveTile(this.tileIndex[ci - 1] + 1, false, 0);
                }
                // Accumulated curve offsets of the tiles ahead, scaled for the part of the first tile already passed.
                for (int ci = 1; ci <= this.cumulativeX.length - 1; ci++) {
                    accX += lookupTable[128 + levelTiles[this.tileIndex[ci]]][0];
                    accY += lookupTable[128 + levelTiles[this.tileIndex[ci]]][1];
                    if (ci == 1) {
                        // With 8 of 32 units of the first tile passed, its offsets are cut by a
                        // quarter, so the view bends smoothly as the player moves through it.
                        accX -= accX * tileFraction / 32;
                        accY -= accY * tileFraction / 32;
                    }
                    this.cumulativeX[ci] = accX;
                    this.cumulativeY[ci] = accY;
                }
                // sx is the farthest row drawn; rowIdx, how many tiles ahead that row lies, is
                // (fraction + 190)/32, so 5 at fraction 0 and 6 from fraction 2 on.
                int sx = this.visibleRows - 2;
                int rowIdx = (layers[0][4] + sx) / 32 - baseTile;
                // needsClip means the player is inside a wall-marked tile; hasWall, wallStart and
                // wallEnd mark the first and last wall-marked tiles among the six ahead.
                if (lookupTable[128 + levelTiles[this.tileIndex[0]]][11] == -127) {
                    needsClip = true;
                    hasWall = true;
                    wallStart = 0;
                    wallEnd = 0;
                }
                for (int ci = 1; ci <= 6; ci++) {
                    if (lookupTable[128 + levelTiles[this.tileIndex[ci]]][11] == -127) {
                        if (!hasWall) {
                            hasWall = true;
                            wallStart = ci;
                            wallEnd = ci;
                        } else {
                            wallEnd = ci;
                        }
                    }
                }
                // Outside walls: background, then fgColor from the far road end (no lower than
                // groundLevel) down to floorY, and a black band where the first wall-marked tile
                // ahead begins, when it is in view.
                if (!needsClip) {
                    drawBackground(g);
                    g.setColor(this.fgColor);
                    int fy = Math.min(this.scanY[sx + 1] + this.cumulativeY[rowIdx + 1], this.groundLevel);
                    g.fillRect(0, fy, this.viewWidth, this.floorY - fy);
                    if (hasWall) {
                        int topY = 32 * wallStart - layers[0][4] % 32;
                        if (topY <= sx) {
                            g.setColor(0);
                            g.fillRect(0, this.scanY[topY] + this.cumulativeY[wallStart] - this.scanHeight[topY], this.viewWidth, this.scanHeight[topY]);
                        }
                    }
                } else {
                    // Inside a wall the view starts black, and background shows only through the
                    // opening of the first tile after the wall span, when that tile is within the
                    // six drawn.
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, this.viewWidth, this.floorY);
                    if (wallEnd < 6) {
                        int topY = Math.max(32 * (wallEnd + 1) - layers[0][4] % 32, 0);
                        if (topY <= sx) {
                            g.setClip(0, this.scanY[topY] + this.cumulativeY[wallEnd + 1] - this.scanHeight[topY], this.viewWidth, this.scanHeight[topY]);
                            drawBackground(g);
                            g.setColor(this.fgColor);
                            int fgy = Math.min(this.scanY[sx + 1] + this.cumulativeY[rowIdx + 1], this.groundLevel);
                            g.fillRect(0, fgy, this.viewWidth, this.floorY - fgy);
                            g.setClip(0, 0, this.viewWidth, this.floorY);
                        }
                    }
                }
                // Draw the road from the far end towards the viewer, one tile slice at a time.
                while (sx >= 0) {
                    int tIndex = (layers[0][4] + sx) / 32 - baseTile;
                    int tileI = this.tileIndex[tIndex];
                    int index = 128 + levelTiles[tileI];
                    // bands is this tile's nearest row. With the player at distance 70 (6 into
                    // tile 2), row 190 lies in tile 8 whose rows start at 186; for the player's
                    // own tile bands comes out -6, so it is clamped to 0 and skip records the 6
                    // hidden rows.
                    int bands = sx - (layers[0][4] + sx) % 32;
                    int skip = 0;
                    if (bands < 0) {
                        skip = -bands;
                        bands = 0;
                    }
                    // Alternating tile shades 85 and 102, or 51 and 68 inside the wall span,
                    // darkened by 4 per tile beyond the second: 102 six tiles ahead becomes 78.
                    int checkerColor = 85;
                    if (tileI % 2 == 0) {
                        checkerColor = 102;
                    }
                    if (hasWall && tIndex >= wallStart && tIndex <= wallEnd) {
                        checkerColor = 51;
                        if (tileI % 2 == 0) {
                            checkerColor = 68;
                        }
                    }
                    if (rowIdx > 2) {
                        checkerColor -= 4 * rowIdx;
                    }
                    // Opaque gray with the shade in all three channels.
                    int groundColor = -16777216 + checkerColor + (checkerColor << 8) + (checkerColor << 16);
                    sliceY[0] = this.scanY[sx + 1] + this.cumulativeY[rowIdx + 1];
                    sliceY[1] = sliceY[0];
                    sliceY[2] = this.scanY[bands] + this.cumulativeY[rowIdx];
                    sliceY[3] = sliceY[2];
                    // At a row, 256 lateral units span 2*scanX pixels, with the player's own
                    // lateral position at the screen middle plus the summed curve offset; at row 0
                    // with scanX 88, a point 64 units right of the player lands 44 pixels right of
                    // center.
                    sliceX[0] = this.screenWidth / 2 - this.scanX[sx + 1] + 2 * this.scanX[sx + 1] * (lookupTable[index][4] - spriteX + 128) / 256 + this.cumulativeX[rowIdx + 1];
                    sliceX[1] = sliceX[0] + 2 * this.scanX[sx + 1] * (lookupTable[index][5] - lookupTable[index][4]) / 256;
                    sliceX[3] = this.screenWidth / 2 - this.scanX[bands] + 2 * this.scanX[bands] * (lookupTable[index][2] - spriteX + 128) / 256 + this.cumulativeX[rowIdx];
                    sliceX[2] = sliceX[3] + 2 * this.scanX[bands] * (lookupTable[index][3] - lookupTable[index][2]) / 256;
                    int leftEdgeX2 = sliceX[3];
                    int rightEdgeX = sliceX[2];
                    int leftEdgeX = sliceX[0];
                    int rightEdgeX2 = sliceX[1];
                    // Inside a wall span, tracks the rightmost near-left corner and the leftmost
                    // near-right corner of the tiles, used below to black out the area beside the
                    // opening.
                    if (needsClip && tIndex > wallStart && tIndex <= wallEnd) {
                        if (highestEnemyX <= sliceX[3]) {
                            highestEnemyX = sliceX[3];
                            highestEnemySy = sliceY[3];
                            highestIdx = tIndex;
                        }
                        if (lookupTable[index][6] < 0 && lowestEnemyX >= sliceX[2]) {
                            lowestEnemyX = sliceX[2];
                            lowestEnemySy = sliceY[3];
                            lowestIdx = tIndex;
                        }
                    }
                    drawTexturedSlice(g, groundColor);
                    // Road edges get a 2-pixel line on each side, red on even tiles and white on
                    // odd ones.
                    this.edgeColor = -65536;
                    if (tileI % 2 == 1) {
                        this.edgeColor = -1;
                    }
                    g.setColor(this.edgeColor);
                    g.drawLine(sliceX[0], sliceY[0], sliceX[3], sliceY[3]);
                    g.drawLine(sliceX[0] + 1, sliceY[0], sliceX[3] + 1, sliceY[3]);
                    g.drawLine(sliceX[1] - 2, sliceY[0], sliceX[2] - 2, sliceY[3]);
                    g.drawLine(sliceX[1] - 1, sliceY[0], sliceX[2] - 1, sliceY[3]);
                    // A second lane is drawn the same way, and its right corners replace the first
                    // lane's for the wall drawing below.
                    if (lookupTable[index][6] >= 0) {
                        sliceX[0] = this.screenWidth / 2 - this.scanX[sx + 1] + 2 * this.scanX[sx + 1] * (lookupTable[index][8] - spriteX + 128) / 256 + this.cumulativeX[rowIdx + 1];
                        sliceX[1] = sliceX[0] + 2 * this.scanX[sx + 1] * (lookupTable[index][9] - lookupTable[index][8]) / 256;
                        sliceX[3] = this.screenWidth / 2 - this.scanX[bands] + 2 * this.scanX[bands] * (lookupTable[index][6] - spriteX + 128) / 256 + this.cumulativeX[rowIdx];
                        sliceX[2] = sliceX[3] + 2 * this.scanX[bands] * (lookupTable[index][7] - lookupTable[index][6]) / 256;
                        rightEdgeX = sliceX[2];
                        rightEdgeX2 = sliceX[1];
                        drawTexturedSlice(g, groundColor);
                        this.edgeColor = -65536;
                        if (tileI % 2 == 1) {
                            this.edgeColor = -1;
                        }
                        g.setColor(this.edgeColor);
                        g.drawLine(sliceX[0], sliceY[0], sliceX[3], sliceY[3]);
                        g.drawLine(sliceX[0] + 1, sliceY[0], sliceX[3] + 1, sliceY[3]);
                        g.drawLine(sliceX[1] - 2, sliceY[0], sliceX[2] - 2, sliceY[3]);
                        g.drawLine(sliceX[1] - 1, sliceY[0], sliceX[2] - 1, sliceY[3]);
                        if ((needsClip || tIndex > wallStart && tIndex <= wallEnd) && lowestEnemyX >= sliceX[2]) {
                            lowestEnemyX = sliceX[2];
                            lowestEnemySy = sliceY[3];
                            lowestIdx = tIndex;
                        }
                    } else {
                        // Single-lane tiles get a white center stripe 20 lateral units wide on
                        // every third tile.
                        if (tileI % 3 == 0) {
                            int mx = lookupTable[index][4] + lookupTable[index][5] >> 1;
                            int mx2 = lookupTable[index][2] + lookupTable[index][3] >> 1;
                            sliceX[0] = this.screenWidth / 2 - this.scanX[sx + 1] + 2 * this.scanX[sx + 1] * (mx - 10 - spriteX + 128) / 256 + this.cumulativeX[rowIdx + 1];
                            sliceX[1] = this.screenWidth / 2 - this.scanX[sx + 1] + 2 * this.scanX[sx + 1] * (mx + 10 - spriteX + 128) / 256 + this.cumulativeX[rowIdx + 1];
                            sliceX[2] = this.screenWidth / 2 - this.scanX[bands] + 2 * this.scanX[bands] * (mx2 + 10 - spriteX + 128) / 256 + this.cumulativeX[rowIdx];
                            sliceX[3] = this.screenWidth / 2 - this.scanX[bands] + 2 * this.scanX[bands] * (mx2 - 10 - spriteX + 128) / 256 + this.cumulativeX[rowIdx];
                            drawSlice(g, -1);
                        }
                        // Restores the first lane's right corners, which the stripe overwrote.
                        sliceX[1] = rightEdgeX2;
                        sliceX[2] = rightEdgeX;
                    }
                    if (lookupTable[index][11] >= 0) {
                        // Skips the object on the player's own tile once the player has moved into
                        // it, since bands was clamped there.
                        if (tileI * 32 >= layers[0][4] + bands) {
                            int artId = lookupTable[index][11] + this.enemyFrames[rowIdx];
                            int idx = this.screenWidth / 2 - this.scanX[bands] + 2 * this.scanX[bands] * (lookupTable[index][10] - spriteX + 128) / 256 + this.cumulativeX[rowIdx] - tileData[artId][3] / 2;
                            int idx2 = sliceY[2] - tileData[artId][4];
                            g.setClip(0, 0, this.viewWidth, this.floorY);
                            g.drawRegion(images[tileData[artId][0]], tileData[artId][1], tileData[artId][2], tileData[artId][3], tileData[artId][4], 0, idx, idx2, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        switch (lookupTable[index][11]) {
                            // Wall-marked tiles: side pieces (art 30 or 31) on every fourth tile
                            // at the left edge and the outer right edge, raised by scanHeight,
                            // plus art 28 or 29 at the object position when the tile has a second
                            // lane.
                            case -127:
                                if (tileI % 4 == 0) {
                                    for (int side = 0; side < 2; side++) {
                                        if (tileI * 32 >= layers[0][4] + bands) {
                                            int artId = 30 + this.enemyFrames[rowIdx];
                                            short midx = lookupTable[index][2];
                                            if (side == 1) {
                                                if (lookupTable[index][6] >= 0) {
                                                    midx = lookupTable[index][7];
                                                } else {
                                                    midx = lookupTable[index][3];
                                                }
                                            }
                                            int px = this.screenWidth / 2 - this.scanX[bands] + 2 * this.scanX[bands] * (midx - spriteX + 128) / 256 + this.cumulativeX[rowIdx];
                                            if (side == 1) {
                                                px -= tileData[artId][3];
                                            }
                                            int py = this.scanY[bands] + this.cumulativeY[rowIdx] - tileData[artId][4] - this.scanHeight[bands];
                                            g.setClip(0, 0, this.viewWidth, this.floorY);
                                            g.drawRegion(images[tileData[artId][0]], tileData[artId][1], tileData[artId][2], tileData[artId][3], tileData[artId][4], 0, px, py, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }
                                if (lookupTable[index][6] >= 0 && tileI * 32 >= layers[0][4] + bands) {
                                    int artId = 28 + this.enemyFrames[rowIdx];
                                    int idx = this.screenWidth / 2 - this.scanX[bands] + 2 * this.scanX[bands] * (lookupTable[index][10] - spriteX + 128) / 256 + this.cumulativeX[rowIdx] - tileData[artId][3] / 2;
                                    int idx2 = sliceY[2] - tileData[artId][4];
                                    g.setClip(0, 0, this.viewWidth, this.floorY);
                                    g.drawRegion(images[tileData[artId][0]], tileData[artId][1], tileData[artId][2], tileData[artId][3], tileData[artId][4], 0, idx, idx2, Graphics.TOP | Graphics.LEFT);
                                }
                                g.setClip(0, 0, this.viewWidth, this.floorY);
                                break;
                            case -2: {
                                g.setColor(100, 100, 0);
                                // Post width is a twentieth of the road half-width and post height
                                // scanHeight; the white bar across the top is an eighth of that
                                // high.
                                int barW = this.scanX[bands] / 20;
                                int barH = this.scanHeight[bands];
                                g.fillRect(leftEdgeX2 - barW, sliceY[3] - barH, barW, barH);
                                g.fillRect(rightEdgeX, sliceY[3] - barH, barW, barH);
                                g.setColor(255, 255, 255);
                                g.fillRect(leftEdgeX2, sliceY[3] - barH, rightEdgeX - leftEdgeX2, barH / 8);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Racers on this tile: ix is the row of the racer's distance inside the tile,
                    // less the rows hidden by skip, and its height above the road is scaled by
                    // scanY[ix]/scanY[0].
                    for (int ci = 1; ci < layers.length; ci++) {
                        if (tileI == layers[ci][4] / 32) {
                            int ix = bands + layers[ci][4] % 32 - skip;
                            if (ix < this.visibleRows && ix >= 0) {
                                int artId = 4 + this.playerFrames[rowIdx];
                                // Racer 1 uses a different sprite set when ghostActive is set,
                                // the same flag that excludes it from collisions.
                                if (ci == 1 && ghostActive) {
                                    artId += 4;
                                }
                                int px = this.screenWidth / 2 - this.scanX[ix] + 2 * this.scanX[ix] * (layers[ci][3] - spriteX + 128) / 256 + this.cumulativeX[rowIdx] - tileData[artId][3] / 2;
                                int py = this.scanY[ix] + this.cumulativeY[rowIdx] - tileData[artId][4] - layers[ci][12] * this.scanY[ix] / this.scanY[0];
                                if (setClipIfVisible(px, py, tileData[artId][3], tileData[artId][4], g)) {
                                    g.drawImage(images[tileData[artId][0]], px - tileData[artId][1], py - tileData[artId][2], Graphics.TOP | Graphics.LEFT);
                                    g.setClip(0, 0, this.viewWidth, this.floorY);
                                    // Labels racers with enemy names in race mode 1 and with the
                                    // ghost name in any other non-zero mode.
                                    if (midlet.raceMode != 0) {
                                        g.setColor(255, 255, 255);
                                        if (midlet.raceMode == 1) {
                                            g.drawString(GameMenu.enemyNames[layers[ci][14]], px + tileData[artId][3] / 2, py, Graphics.BOTTOM | Graphics.HCENTER);
                                        } else {
                                            g.drawString(midlet.ghostName.toString(), px + tileData[artId][3] / 2, py, Graphics.BOTTOM | Graphics.HCENTER);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    g.setClip(0, 0, this.viewWidth, this.floorY);
                    // Inside a wall, the area beside the last wall tile's far edge and everything
                    // below the next tile's near edge are blacked out; nearer slices then paint
                    // over the lower part.
                    if (needsClip) {
                        if (tIndex == wallEnd) {
                            g.setColor(0);
                            g.fillRect(0, 0, leftEdgeX, sliceY[0]);
                            g.fillRect(rightEdgeX2, 0, this.viewWidth - rightEdgeX2, sliceY[0]);
                        }
                        if (wallEnd < 6 && tIndex == wallEnd + 1) {
                            g.setColor(0);
                            g.fillRect(0, sliceY[2], this.viewWidth, this.floorY - sliceY[2]);
                        }
                    }
                    // Draws the face of the wall span at its first tile: black openings between
                    // the road edges and the tracked edges, a light gray band half of scanHeight
                    // above the opening, and gray blocks beside the road.
                    if (hasWall && !needsClip && tIndex == wallStart) {
                        g.setColor(0);
                        int wallPX = this.scanHeight[bands] - (sliceY[3] - highestEnemySy);
                        if (wallPX > 0 && highestEnemyX - leftEdgeX2 > 0) {
                            g.fillRect(leftEdgeX2, sliceY[3] - this.scanHeight[bands], highestEnemyX - leftEdgeX2, wallPX);
                        }
                        int wallPX2 = this.scanHeight[bands] - (sliceY[3] - lowestEnemySy);
                        int wallPW = -lowestEnemyX + rightEdgeX;
                        if (wallPX2 > 0 && wallPW > 0) {
                            g.fillRect(lowestEnemyX, sliceY[3] - this.scanHeight[bands], wallPW, wallPX2);
                        }
                        g.setColor(200, 200, 200);
                        g.fillRect(0, sliceY[3] - this.scanHeight[bands] - this.scanHeight[bands] / 2, this.viewWidth, this.scanHeight[bands] / 2);
                        if (leftEdgeX2 > 0) {
                            g.fillRect(0, sliceY[3] - this.scanHeight[bands], leftEdgeX2, this.scanHeight[bands]);
                        }
                        g.fillRect(rightEdgeX, sliceY[3] - this.scanHeight[bands], this.viewWidth - rightEdgeX, this.scanHeight[bands]);
                    }
                    // Blacks the corners from the screen top down to the tracked edges, and moves
                    // the tracked edges out to this slice's road edges.
                    if (needsClip) {
                        g.setClip(0, 0, this.viewWidth, this.floorY);
                        g.setColor(0);
                        if (highestIdx <= wallEnd) {
                            int fillH = highestEnemySy;
                            if (fillH > 0 && (highestEnemyX - leftEdgeX2 > 0 || rowIdx == 0)) {
                                highestEnemyX = leftEdgeX2;
                                g.fillRect(0, 0, highestEnemyX, fillH + 1);
                            }
                        }
                        if (lowestIdx <= wallEnd) {
                            int fillH = lowestEnemySy;
                            if (fillH > 0 && (-lowestEnemyX + rightEdgeX > 0 || rowIdx == 0)) {
                                lowestEnemyX = rightEdgeX;
                                g.fillRect(lowestEnemyX, 0, this.viewWidth - lowestEnemyX, fillH + 1);
                            }
                        }
                    }
                    // The next slice starts just below this one's nearest row, one tile nearer.
                    sx = bands - 1;
                    rowIdx--;
                }
                // Pose first, then a small bounce: on the ground, off-road raises the sprite 2
                // pixels with chance 20/128, on road 1 pixel with chance 5/100; turbo lifts it 6
                // more.
                int index0 = readInput();
                short widthC = playerSprites[index0][3];
                int yOffset = layers[0][12];
                if (yOffset == 0) {
                    if (this.offRoad) {
                        if (randomInt(128) < 20) {
                            yOffset += 2;
                        }
                    } else if (randomInt(100) < 5) {
                        yOffset++;
                    }
                }
                if (this.turboTime > 0) {
                    yOffset += FRAMES_PER_STEP;
                }
                if (this.invulnTimer > 0) {
                    this.invulnTimer--;
                }
                // Blink the player while invulnerable after a respawn.
                if (this.invulnTimer % 8 < 5) {
                    int px = this.screenWidth / 2 - playerSprites[index0][3] / 2;
                    int py = this.floorY - yOffset - playerSprites[index0][4];
                    g.setClip(0, 0, this.viewWidth, this.floorY);
                    g.drawRegion(images[playerSprites[index0][0]], playerSprites[index0][1], playerSprites[index0][2], playerSprites[index0][3], playerSprites[index0][4], 0, px, py, Graphics.TOP | Graphics.LEFT);
                    if (playerSprites[index0][5] >= 0) {
                        g.drawRegion(images[playerSprites[index0][5]], playerSprites[index0][6], playerSprites[index0][7], playerSprites[index0][8], playerSprites[index0][9], 0, px + playerSprites[index0][10], py + playerSprites[index0][11], Graphics.TOP | Graphics.LEFT);
                    }
                    // The turbo flame exists only for poses 0 to 9, the range of iconOffsetX.
                    if (index0 < 10 && this.turboTime > 0) {
                        int iy = py + (playerSprites[index0][4] - this.iconH);
                        if (setClipIfVisible(px + this.iconOffsetX[index0], iy, images[12].getWidth(), this.drawOffsetX[this.flameFrame], g)) {
                            g.drawImage(images[12], px + this.iconOffsetX[index0], iy - this.iconOffsetY[this.flameFrame], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if (this.showLeftArrow || this.showRightArrow) {
                    int tilePy = this.floorY - 10;
                    // The arrow on the side being steered into is raised to just below the top of
                    // the player sprite; the right arrow uses the strip's second 10-pixel row.
                    if (this.moveLeft && this.showLeftArrow || this.moveRight && !this.showLeftArrow) {
                        tilePy = this.floorY - playerSprites[index0][4] + 3;
                    }
                    if (this.showLeftArrow) {
                        g.setClip(this.screenWidth / 2 - widthC / 2 - 10 + 1, tilePy, 10, 10);
                        g.drawImage(images[9], this.screenWidth / 2 - widthC / 2 + 1 - 10 - 10 * FRAME_TABLE[this.walkFrame], tilePy, Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.showRightArrow) {
                        g.setClip(this.screenWidth / 2 + widthC / 2 - 1, tilePy, 10, 10);
                        g.drawImage(images[9], this.screenWidth / 2 + widthC / 2 - 1 - 10 * FRAME_TABLE[this.walkFrame], tilePy - 10, Graphics.TOP | Graphics.LEFT);
                    }
                    this.walkFrame++;
                    if (this.walkFrame >= FRAME_TABLE.length) {
                        this.walkFrame = 0;
                    }
                }
                g.setClip(0, 0, this.viewWidth, this.floorY);
                g.setColor(0, 255, 0);
                int pi = this.particleTtl.length;
                // Particles are cut from images[0] by their frame's source offset, width and
                // height.
                while (--pi >= 0) {
                    if (this.particleTtl[pi] >= 0) {
                        if (setClipIfVisible(this.particleX[pi], this.particleY[pi], particleSprites[2][this.particleFrame[pi]], particleSprites[3][this.particleFrame[pi]], g)) {
                            g.drawImage(images[0], this.particleX[pi] - particleSprites[0][this.particleFrame[pi]], this.particleY[pi] - particleSprites[1][this.particleFrame[pi]], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if (!needsClip) {
                    g.setClip(0, 0, this.viewWidth, this.floorY);
                    if (this.sprayEnabled) {
                        // Tracks 3 and 4 ((track - 1)/2 == 1) let dots fall nearly straight;
                        // elsewhere they drift left as they fall and respawn over a wider x range
                        // to cover the drift. Dots leaving the bottom or left edge restart at the
                        // top.
                        if ((midlet.track - 1) / 2 != 1) {
                            int sp = this.sprayCount;
                            while (--sp >= 0) {
                                g.drawImage(images[11], sprayPositions[sp][0] -= this.sprayDrift + sp % 2, sprayPositions[sp][1] += this.sprayDrift + sp % 2, Graphics.TOP | Graphics.LEFT);
                                if (sprayPositions[sp][1] > this.floorY || sprayPositions[sp][0] < -5) {
                                    sprayPositions[sp][1] = -1;
                                    sprayPositions[sp][0] = randomInt(this.viewWidth + this.floorY);
                                }
                            }
                        } else {
                            int sp = this.sprayCount;
                            while (--sp >= 0) {
                                g.drawImage(images[11], sprayPositions[sp][0] -= sp % 2, sprayPositions[sp][1] += this.sprayDrift + sp % 2, Graphics.TOP | Graphics.LEFT);
                                if (sprayPositions[sp][1] > this.floorY || sprayPositions[sp][0] < -5) {
                                    sprayPositions[sp][1] = -1;
                                    sprayPositions[sp][0] = randomInt(this.viewWidth);
                                }
                            }
                        }
                    }
                }
                // Sign sprite centered horizontally at hudY, cut from its image by the sprites
                // table's offsets and size.
                if (this.showSign) {
                    int sprIndex = this.signTable[this.currentSign][0];
                    g.setClip(this.viewWidth / 2 - sprites[sprIndex][3] / 2, this.hudY, sprites[sprIndex][3], sprites[sprIndex][4]);
                    g.drawImage(images[sprites[sprIndex][0]], this.viewWidth / 2 - sprites[sprIndex][3] / 2 - sprites[sprIndex][1], this.hudY - sprites[sprIndex][2], Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, 0, this.viewWidth, this.floorY);
                g.translate(0, -27);
                g.setClip(0, 0, this.viewWidth, this.floorY);
                // Bottom strip, 27 pixels tall below floorY: header image, a red track line and a
                // marker per racer.
                g.translate(0, 27 + this.floorY);
                g.setClip(0, 0, this.screenWidth, 27);
                g.drawImage(MenuCanvas.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(128, 128, 128);
                g.drawLine(0, 0, this.screenWidth - 1, 0);
                g.setColor(255, 0, 0);
                g.drawLine(0, 4, this.viewWidth, 4);
                int layerIdx = layers.length;
                while (--layerIdx >= 0) {
                    // Marker x is progress along the level scaled to the view: mapped tile 50 of
                    // 200 on a 176-pixel view gives 44, a 7-pixel square from 41. The player's red
                    // marker is drawn last, on top.
                    int markerX = Math.min(layers[layerIdx][9], this.levelWidthTiles) * this.viewWidth / this.levelWidthTiles;
                    g.setColor(0, 0, 230);
                    if (layerIdx == 0) {
                        g.setColor(-65536);
                    }
                    g.fillRect(markerX - 3, 1, 7, 7);
                }
                if (!this.menuOpen) {
                    g.setClip(6, 27 - this.hudRects[2][1], this.hudRects[1][1], this.hudRects[2][1]);
                    g.drawImage(images[14], 6 - this.hudRects[0][1], 27 - this.hudRects[2][1], Graphics.TOP | Graphics.LEFT);
                    drawIcon(g, 12 + this.hudRects[1][1], 27 - 15 - 1 - 2, racePlace);
                    g.setClip(this.viewWidth - this.hudRects[1][2], 27 - this.hudRects[2][2], this.hudRects[1][2], this.hudRects[2][2]);
                    g.drawImage(images[14], this.viewWidth - this.hudRects[1][2] - this.hudRects[0][2], 27 - this.hudRects[2][2], Graphics.TOP | Graphics.LEFT);
                    // Speed readout scaled so 612 shows 270 and the turbo top of 812 shows 358.
                    drawDigits(this.viewWidth - 33 - 4 - this.hudRects[1][2], 10, 270 * layers[0][2] / 612, 3, g, false);
                }
                g.setClip(0, 0, this.viewWidth, this.floorY);
                g.translate(0, -(27 + this.floorY));
                // The status overlay is drawn only while the menu is open or after the finish.
                if (!this.menuOpen && !this.gameOver)
                    break;
                g.setClip(0, 0, this.screenWidth, this.viewHeight);
                drawStatus(g);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills the quadrilateral in sliceX/sliceY. Slices taller than fillThreshold use two
     * triangles; shorter ones with positive far width use stepLimit-tall rectangles whose left
     * edge and width are interpolated from far to near, or, under stepLimit, one rectangle at the
     * averaged left edge and width. Here aL + aR >> 1 means (aL + aR) >> 1, since + binds tighter
     * than >>.
     */
    public static final void drawSlice(Graphics g, int color) {
        int h = sliceY[2] - sliceY[0];
        if (h > fillThreshold) {
            g.setColor(color);
            g.fillTriangle(sliceX[0], sliceY[0], sliceX[1], sliceY[1], sliceX[3], sliceY[3]);
            g.fillTriangle(sliceX[3], sliceY[3], sliceX[1], sliceY[1], sliceX[2], sliceY[2]);
        } else {
            int aL = sliceX[0];
            int bL = sliceX[1] - aL;
            int aR = sliceX[3];
            int bR = sliceX[2] - aR;
            int aY = sliceY[0];
            int bY = bL + bR >> 1;
            if (bL > 0) {
                g.setColor(color);
                if (h >= stepLimit) {
                    for (int i = 0; i <= h; i += stepLimit) {
                        g.fillRect(aL + (aR - aL) * i / h, aY + i, bL + (bR - bL) * i / h, stepLimit < h - i ? stepLimit : h - i + 1);
                    }
                    return;
                }
                g.fillRect(aL + aR >> 1, aY, bY + 1, h + 1);
            }
        }
    }

    /**
     * Paints the slice with bands from images[8]: each band's left edge is interpolated between
     * the far and near left corners, and its source is a window of twice the half-width centered
     * on x = spreadY. Band height is 1 + h/(1 + h/rainDensity), so a 30-row slice with rainDensity
     * 3 uses 3-row bands. Nothing is drawn for zero height or non-positive far width.
     */
    private static final void drawTexturedSlice(Graphics g, int color) {
        int h = sliceY[2] - sliceY[0];
        int aL = sliceX[0];
        int bL = sliceX[1] - aL;
        int aR = sliceX[3];
        int bR = sliceX[2] - aR;
        int aY = sliceY[0];
        if (bL > 0 && h > 0) {
            int bandH = 1 + h / (1 + h / rainDensity);
            int i = 0;
            while (i < h) {
                int cL = aL + (aR - aL) * i / h;
                // The shift applies to the whole interpolated width, giving the half-width.
                int cR = bL + (bR - bL) * i / h >> 1;
                int bH = bandH < h - i ? bandH : h - i;
                if (cR + bH < spreadY) {
                    g.drawRegion(images[8], spreadY - cR, cR, 2 * cR, bH, 0, cL, aY + i, Graphics.TOP | Graphics.LEFT);
                }
                i += bandH;
            }
        }
    }

    /**
     * Centered message over the road: the confirmation text while a confirmation is pending in the
     * menu, the menu text otherwise, and strings[5] during play; drawn black at two diagonal
     * offsets, then green on top. While the menu is open the two command labels go in the bottom
     * corners.
     */
    public void drawStatus(Graphics g) {
        StringBuffer buf = new StringBuffer("");
        if (this.menuOpen) {
            if (this.confirmPending) {
                buf.append(strings[3]);
            } else {
                buf.append(strings[4]);
            }
        } else {
            buf.append(strings[5]);
        }
        g.setColor(0, 0, 0);
        for (int dx = -1; dx < 2; dx++) {
            if (dx != 0) {
                g.drawString(buf.toString(), this.viewWidth / 2 + dx, this.floorY / 2 + dx, Graphics.HCENTER | Graphics.TOP);
            }
        }
        g.setColor(0, 255, 0);
        g.drawString(buf.toString(), this.viewWidth / 2, this.floorY / 2, Graphics.HCENTER | Graphics.TOP);
        if (this.menuOpen) {
            g.drawString(strings[0], 0, this.viewHeight, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(strings[1], this.screenWidth, this.viewHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Draws glyph variant from the 11-pixel digit strip images[7], used for the race place.
     */
    private void drawIcon(Graphics g, int x, int y, int variant) {
        g.setClip(x, y, 11, 15);
        g.drawImage(images[7], x - 11 * variant, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Advances one racer by its speed in steps of at most one tile (512 sixteenths), so speed 612
     * moves 512 and then 100; the loop always runs at least once. Each step handles the finish,
     * blocking by a racer ahead, branch remapping, the player's jumps, roadside objects, the
     * curve's sideways push and lane edges, then stores lateral position and speed and records the
     * tile for the player.
     */
    public void updateEntity(int layerIndex) {
        boolean stepped = true;
        if (layerIndex == 0) {
            this.offRoad = false;
        }
        int stepSize = layers[layerIndex][2];
        // Move in steps of at most 512 sub-units so collisions are not skipped.
        while (stepSize > 0 || stepped) {
            stepped = false;
            int curPos = layers[layerIndex][4];
            int tcurr = curPos / 32;
            int curSpeed = layers[layerIndex][2];
            int curY = layers[layerIndex][3];
            if (tcurr > this.levelWidthTiles) {
                if (layerIndex == 0) {
                    this.turboTime = 0;
                    this.gameOver = true;
                    if (this.finishTick == -1) {
                        this.finishTick = this.animTick;
                        this.eventFlags |= 4;
                    }
                }
                // Column 15 is given a place only while negative, so each racer gets one place.
                if (layers[layerIndex][15] < 0) {
                    layers[layerIndex][15] = this.nextPlace++;
                }
                // Past the last tile speed is quartered each step, and beyond levelWidthTiles + 10
                // this becomes the final step.
                layers[layerIndex][2] /= 4;
                curSpeed = layers[layerIndex][2];
                if (tcurr > this.levelWidthTiles + 10) {
                    stepSize = 0;
                }
            }
            int subx = layers[layerIndex][5];
            int savedY = curY;
            // Position in sixteenths of a distance unit: distance * 16 plus the remainder in
            // column 5.
            int startPos = curPos * 16 + subx;
            int movedPos = startPos + Math.min(stepSize, 512);
            stepSize -= 512;
            layers[layerIndex][4] = movedPos / 16;
            layers[layerIndex][5] = movedPos % 16;
            int collAt = checkCollision(layerIndex);
            // Blocked by a racer ahead: the position is set from the returned distance, the
            // remaining travel is dropped and speed halves.
            if (collAt >= 0) {
                int blockedPos = startPos + collAt;
                layers[layerIndex][4] = blockedPos / 16;
                layers[layerIndex][5] = blockedPos % 16;
                stepSize = 0;
                curSpeed /= 2;
            }
            int prevTile = layers[layerIndex][4] / 32;
            int newTile = resolveTile(prevTile, true, layerIndex);
            int tileIdx = 128 + levelTiles[newTile];
            // Player only: while airborne, height climbs by 1, or 3 while below half the peak,
            // until it passes the peak; it then falls the same way, and reaching below 0 lands it
            // at 0 and clears the airborne flag.
            if (layerIndex == 0) {
                if (layers[layerIndex][10] > 0) {
                    if (layers[layerIndex][11] > 0) {
                        layers[layerIndex][12]++;
                        if (layers[layerIndex][12] < layers[layerIndex][13] / 2) {
                            layers[layerIndex][12] += 2;
                        }
                        if (layers[layerIndex][12] > layers[layerIndex][13]) {
                            layers[layerIndex][11] = 0;
                        }
                    } else {
                        layers[layerIndex][12]--;
                        if (layers[layerIndex][12] < layers[layerIndex][13] / 2) {
                            layers[layerIndex][12] -= 2;
                        }
                        if (layers[layerIndex][12] < 0) {
                            layers[layerIndex][12] = 0;
                            layers[layerIndex][10] = 0;
                        }
                    }
                }
                // A jump starts when the hill value grows by more than 3 from the step's starting
                // tile: peak = speed/128 * drop, so speed 512 over a drop of 5 gives 20, and below
                // speed 128 the peak is 0.
                int drop = -lookupTable[128 + levelTiles[tcurr]][1] + lookupTable[tileIdx][1];
                if (drop > 3) {
                    layers[layerIndex][10] = 1;
                    layers[layerIndex][13] = curSpeed / 128 * drop;
                    layers[layerIndex][12] = 0;
                    layers[layerIndex][11] = 1;
                }
            }
            // Keeps the distance in step with a branch jump: the offset inside the tile stays
            // while the tile number changes.
            layers[layerIndex][4] += (newTile - prevTile) * 32;
            if (lookupTable[tileIdx][11] >= 0) {
                byte halfWidth = tileData[lookupTable[tileIdx][11]][5];
                // Same interval overlap test as moveEnemy, using the object's half-width from
                // tileData column 5.
                if (Math.max(curY + collisionRadius, lookupTable[tileIdx][10] + halfWidth) -
                        Math.min(curY - collisionRadius, lookupTable[tileIdx][10] - halfWidth) <=
                        2 * (halfWidth + collisionRadius)) {
                    short spId = lookupTable[tileIdx][11];
                    // Hitting object 12 throws particles from its projected screen position and
                    // sets sound bit 1, once per tile.
                    if (layerIndex == 0 && spId == 12 && this.lastSoundTile != newTile) {
                        int tileX = this.screenWidth / 2 - this.scanX[0] + 2 * this.scanX[0] * (lookupTable[tileIdx][10] - curY + 128) / 256 + this.cumulativeX[0] - tileData[spId][3] / 2;
                        this.eventFlags |= 1;
                        spawnParticles(tileX, this.floorY - tileData[spId][4], curSpeed);
                        this.lastSoundTile = newTile;
                    }
                    // Object effects: 12 cuts speed by a quarter, 16 pushes the racer sideways by
                    // curve * speed / 30, 20 grants one extra life per tile, and any other object
                    // counts as a crash.
                    switch (spId) {
                        case 12:
                            curSpeed = 3 * curSpeed / 4;
                            break;
                        case 16:
                            curY -= lookupTable[tileIdx][0] * curSpeed / 30;
                            break;
                        case 20:
                            if (this.lastBonusTile != newTile) {
                                this.lives++;
                                this.eventFlags |= 2;
                                this.lastBonusTile = newTile;
                            }
                            break;
                        default:
                            if (this.vibrateTimer == 0) {
                                this.vibrateRequest = true;
                                this.eventFlags |= 8;
                                this.vibrateTimer = 10;
                            }
                            // A player crash above speed 170 starts the death countdown and keeps
                            // the current speed; readInput finishes it.
                            if (layerIndex == 0 && !this.deathCountdown && curSpeed > 170) {
                                this.deathCountdown = true;
                                break;
                            }
                            // Otherwise the racer stops; a computer racer jumps to its lateral
                            // target, and the player respawns unless blinking or already dying.
                            curSpeed = 0;
                            if (layerIndex != 0) {
                                curY = layers[layerIndex][6];
                                break;
                            }
                            if (layerIndex == 0 && !this.deathCountdown && respawn()) {
                                curY = layers[layerIndex][3];
                            }
                            break;
                    }
                }
            }
            // Curve push: lateral position drops by curve * speed / 90, so curve 3 at speed 450
            // moves 15 units.
            int nY = curY - lookupTable[tileIdx][0] * curSpeed / 90;
            boolean closeU = nY - collisionRadius < lookupTable[tileIdx][2];
            boolean closeB = nY + collisionRadius > lookupTable[tileIdx][3];
            boolean closeU2 = nY - collisionRadius < lookupTable[tileIdx][6];
            boolean closeB2 = nY + collisionRadius > lookupTable[tileIdx][7];
            // Edge handling runs when the racer touches a first-lane edge and either touches a
            // second-lane edge or the tile has no second lane.
            if ((closeU || closeB) && (closeU2 || closeB2 || lookupTable[tileIdx][6] == -1)) {
                int dU2 = Math.abs(nY - lookupTable[tileIdx][3]);
                int dU2R = Math.abs(nY - lookupTable[tileIdx][6]);
                // dU2 and dU2R are the distances to the first lane's right edge and the second
                // lane's left edge; when the lanes meet at one value and the racer is left of it,
                // the first lane wins the tie.
                if (lookupTable[tileIdx][3] == lookupTable[tileIdx][6] && nY < lookupTable[tileIdx][3]) {
                    dU2--;
                }
                boolean wall = lookupTable[tileIdx][11] == -127;
                if (lookupTable[tileIdx][6] != -1 && (dU2 >= dU2R || lookupTable[tileIdx][6] == -1)) {
                    if (closeU2) {
                        nY = lookupTable[tileIdx][6] + collisionRadius;
                        curSpeed -= curSpeed / 8;
                    } else if (closeB2) {
                        // Wall-marked edges hold the racer at the edge and cost an eighth of
                        // speed; if the step began on a tile that is not wall-marked, it stops
                        // instead, and the player respawns unless blinking or dying.
                        if (wall) {
                            nY = lookupTable[tileIdx][7] - collisionRadius;
                            if (layerIndex == 0) {
                                this.showRightArrow = true;
                            }
                            curSpeed -= curSpeed / 8;
                            if (lookupTable[128 + levelTiles[curPos / 32]][11] != -127) {
                                curSpeed = 0;
                                if (layerIndex == 0 && !this.deathCountdown && respawn()) {
                                    nY = layers[layerIndex][3];
                                }
                            }
                        } else {
                            // Non-wall edges let the racer run up to 100 units past the edge,
                            // marked offRoad for the player, losing a 32nd of speed per step above
                            // speed 100.
                            nY = Math.min(nY, lookupTable[tileIdx][7] - collisionRadius + 100);
                            if (layerIndex == 0) {
                                this.offRoad = true;
                            }
                            if (curSpeed > 100) {
                                curSpeed -= curSpeed / 32;
                            }
                        }
                    }
                } else if (closeU) {
                    if (wall) {
                        if (layerIndex == 0) {
                            this.showLeftArrow = true;
                        }
                        nY = lookupTable[tileIdx][2] + collisionRadius;
                        curSpeed -= curSpeed / 8;
                        if (lookupTable[128 + levelTiles[curPos / 32]][11] != -127) {
                            curSpeed = 0;
                            if (layerIndex == 0 && !this.deathCountdown && respawn()) {
                                nY = layers[layerIndex][3];
                            }
                        }
                    } else {
                        nY = Math.max(lookupTable[tileIdx][2] + collisionRadius - 100, nY);
                        if (layerIndex == 0) {
                            this.offRoad = true;
                        }
                        if (curSpeed > 100) {
                            curSpeed -= curSpeed / 32;
                        }
                    }
                } else if (closeB) {
                    if (lookupTable[tileIdx][6] == -1 && !wall) {
                        nY = Math.min(nY, lookupTable[tileIdx][3] - collisionRadius + 100);
                        if (layerIndex == 0) {
                            this.offRoad = true;
                        }
                        if (curSpeed > 100) {
                            curSpeed -= curSpeed / 32;
                        }
                    } else {
                        nY = lookupTable[tileIdx][3] - collisionRadius;
                        if (wall) {
                            if (layerIndex == 0) {
                                this.showRightArrow = true;
                            }
                            if (lookupTable[128 + levelTiles[curPos / 32]][11] != -127) {
                                curSpeed = 0;
                                if (layerIndex == 0 && !this.deathCountdown && respawn()) {
                                    nY = layers[layerIndex][3];
                                }
                            }
                        }
                        curSpeed -= curSpeed / 8;
                    }
                }
            }
            layers[layerIndex][3] = nY;
            // The sideways move is undone if it would overlap a racer just ahead.
            if (checkCollision(layerIndex) >= 0) {
                layers[layerIndex][3] = savedY;
            }
            layers[layerIndex][2] = curSpeed;
            if (layerIndex == 0) {
                recordTile();
            }
        }
    }

    /**
     * Raises both slice settings for coarser drawing, capped at 7 and 16.
     */
    public void lowerDetail() {
        // Larger rainDensity makes taller texture bands and larger fillThreshold sends more slices
        // down drawSlice's rectangle path, so fewer primitives are drawn.
        rainDensity++;
        rainDensity = Math.min(rainDensity, 7);
        fillThreshold++;
        fillThreshold = Math.min(fillThreshold, 16);
    }

    /**
     * Lowers both settings for finer drawing, to at least 2 and 0.
     */
    public void raiseDetail() {
        rainDensity--;
        rainDensity = Math.max(rainDensity, 2);
        fillThreshold--;
        fillThreshold = Math.max(fillThreshold, 0);
    }

    /**
     * Reads one level from the /lev.bin resource: a table of 3-byte offsets, then at the level's
     * offset the run count, levelWidthTiles, levelLength, run-length tiles, branch table and sign
     * table, all as base-100 digit bytes. Read errors are swallowed, keeping whatever was read. It
     * then frees all particles, scatters the spray dots and rewrites object ids 0, 14 and 22 in
     * lookupTable for the current track group.
     */
    public void loadLevel(int level) {
        int tileCount = 0;
        DataInputStream in = null;
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream("/lev.bin"));
            byte[] buf = new byte[4];
            // The file starts with a 3-byte offset per level, followed by the level records.
            if (level > 0) {
                midlet.skipFully(in, 3 * level);
            }
            in.readFully(buf, 0, 3);
            // Offsets are stored low digit first (b0 + 100*b1 + 10000*b2) and count from the file
            // start; 3*(level+1) bytes were already read, so for level 2 an offset of 340 skips
            // 331 more.
            midlet.skipFully(in, buf[0] + 100 * buf[1] + 10000 * buf[2] - (level + 1) * 3);
            in.readFully(buf, 0, 2);
            // Header values are stored high digit first: bytes 1 and 25 give 125.
            int runCount = buf[0] * 100 + buf[1];
            in.readFully(buf, 0, 3);
            this.levelWidthTiles = 10000 * buf[0] + 100 * buf[1] + buf[2];
            in.readFully(buf, 0, 3);
            this.levelLength = 10000 * buf[0] + 100 * buf[1] + buf[2];
            this.levelTiles = new byte[this.levelLength];
            // The record arrays are created once and kept between levels; recordFrames 65535 and
            // recordLateral 127 mark tiles not reached.
            if (this.ghostFrames == null) {
                this.ghostFrames = new char[this.levelLength];
                this.recordFrames = new char[this.levelLength];
                this.recordLateral = new byte[this.levelLength];
                for (int i = 0; i < this.levelLength; i++) {
                    this.recordFrames[i] = '\uffff';
                    this.recordLateral[i] = 127;
                }
                this.ghostLateral = new byte[this.levelLength];
            }
            // Every load copies the current record into the ghost arrays, so the ghost replays
            // whatever recordTile last stored.
            for (int i = 0; i < this.levelLength; i++) {
                this.ghostFrames[i] = this.recordFrames[i];
                this.ghostLateral[i] = this.recordLateral[i];
            }
            // Run-length encoded tiles: repeat count, pattern length, pattern bytes.
            for (int run = 0; run < runCount; run++) {
                in.readFully(buf, 0, 2);
                byte repeat = buf[0];
                byte len = buf[1];
                byte[] pattern = new byte[len];
                in.readFully(pattern, 0, len);
                // repeat and len are signed bytes; values above 127 read as negative and produce
                // no tiles.
                for (int r = 0; r < repeat; r++) {
                    for (int j = 0; j < len; j++) {
                        this.levelTiles[tileCount++] = pattern[j];
                    }
                }
            }
            in.readFully(buf, 0, 1);
            byte pathCount = buf[0];
            this.branchTable = new int[pathCount][4];
            for (int p = 0; p < pathCount; p++) {
                for (int c = 0; c < 4; c++) {
                    in.readFully(buf, 0, 2);
                    int value = buf[0] * 100 + buf[1];
                    this.branchTable[p][c] = value;
                }
            }
            in.readFully(buf, 0, 1);
            byte signCount = buf[0];
            this.signTable = new int[signCount][3];
            // currentSign stays -1 for levels without signs.
            if (signCount > 0) {
                this.currentSign = 0;
            }
            for (int e = 0; e < signCount; e++) {
                for (int c = 0; c < 3; c++) {
                    in.readFully(buf, 0, 2);
                    int value = buf[0] * 100 + buf[1];
                    this.signTable[e][c] = value;
                }
            }
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }

        // -1 marks every particle slot free for spawnParticles.
        for (int p = this.particleTtl.length - 1; p >= 0; p--) {
            this.particleTtl[p] = -1;
        }

        // Tracks 3 and 4 make the spray dots drift by 1 instead of 5.
        if ((midlet.track - 1) / 2 == 1) {
            this.sprayDrift = 1;
        }

        if (this.sprayEnabled) {
            int s = this.sprayPositions.length;
            while (--s >= 0) {
                this.sprayPositions[s][0] = randomInt(this.viewWidth);
                this.sprayPositions[s][1] = randomInt(this.floorY);
            }
        }

        for (int t = 0; t < lookupTable.length; t++) {
            short obstacle = lookupTable[t][11];
            // Track groups: tracks 1 and 2 use object 0, 3 and 4 object 22, 5 and 6 object 14, and
            // other tracks leave the table as it is. lookupTable is edited in place, so the swap
            // carries over to later loads.
            if (obstacle == 0 || obstacle == 14 || obstacle == 22) {
                switch ((midlet.track - 1) / 2) {
                    case 0:
                        lookupTable[t][11] = 0;
                        break;
                    case 1:
                        lookupTable[t][11] = 22;
                        break;
                    case 2:
                        lookupTable[t][11] = 14;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns 0 to bound - 1 from the remainder of a random int, negated when negative. bound must
     * be non-zero, since % 0 throws ArithmeticException.
     */
    static final int randomInt(int bound) {
        int nb = random.nextInt() % bound;
        if (nb < 0) {
            nb = -nb;
        }

        return nb;
    }

    /**
     * A failed resource load leaves the slot's previous image in place.
     */
    public void loadImage(int slot, int set) {
        if (imageIds[set][slot] >= 0) {
            try {
                images[slot] = Image.createImage("/" + Integer.toString(imageIds[set][slot]) + ".png");
            } catch (Exception e) {
            }
        } else {
            images[slot] = this.midletRef.loadImage(Integer.toString(-1 * imageIds[set][slot]) + ".png");
        }

    }

    /**
     * Refuses while invulnTimer is positive and returns false; otherwise starts 32 blink frames
     * and centers the player in a lane of its current tile: the first lane when there is no second
     * one or the player is at or left of the first lane's right edge, the second lane otherwise.
     * Callers use a true result to take the new lateral position.
     */
    boolean respawn() {
        if (this.invulnTimer > 0) {
            return false;
        } else {
            this.invulnTimer = 32;
            int irespawn = layers[0][4] / 32;
            if (lookupTable[128 + levelTiles[irespawn]][6] == -1) {
                layers[0][3] = (lookupTable[128 + levelTiles[irespawn]][2] + lookupTable[128 + levelTiles[irespawn]][3]) / 2;
            } else if (layers[0][3] <= lookupTable[128 + levelTiles[irespawn]][3]) {
                layers[0][3] = (lookupTable[128 + levelTiles[irespawn]][2] + lookupTable[128 + levelTiles[irespawn]][3]) / 2;
            } else {
                layers[0][3] = (lookupTable[128 + levelTiles[irespawn]][6] + lookupTable[128 + levelTiles[irespawn]][7]) / 2;
            }

            return true;
        }
    }

    /**
     * Wraps bgScroll into 0 to 1024*scrollWidth - 1 and tiles images[13] horizontally, scrollWidth
     * pixels apart: one copy shifted left by bgScroll/1024 pixels and up to two more while they
     * start inside viewWidth. scrollWidth must be positive, as it is a divisor.
     */
    public void drawBackground(Graphics g) {
        this.bgScroll = (this.bgScroll + 1024 * this.scrollWidth) % (1024 * this.scrollWidth);
        g.drawImage(images[13], -this.bgScroll / 1024, 0, Graphics.TOP | Graphics.LEFT);
        int x = this.scrollWidth - this.bgScroll / 1024;
        if (x < this.viewWidth) {
            g.drawImage(images[13], x, 0, Graphics.TOP | Graphics.LEFT);
        }

        x = x + this.scrollWidth;
        if (x < this.viewWidth) {
            g.drawImage(images[13], x, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Vibration wins: with music enabled and a vibration requested, the display vibrates for 400
     * ms and sounds wait. Otherwise, with sound enabled, only the lowest set event bit is played:
     * tones for bits 1 and 8, only when playTrack(-1) reports nothing was playing, and music
     * players 1, 2 and 0 for bits 2, 4 and 0x10. All bits are then cleared.
     */
    void playEvents() {
        if (midlet.musicEnabled && this.vibrateRequest) {
            try {
                this.display.vibrate(400);
            } catch (Exception e) {
            }

            this.vibrateRequest = false;
        } else if (midlet.soundEnabled) {
            if (this.eventFlags != 0) {
                if ((this.eventFlags & 1) != 0) {
                    if (this.playTrack(-1)) {
                        try {
                            Manager.playTone(65, 40, 100);
                        } catch (Exception e) {
                        }
                    }
                } else if ((this.eventFlags & 2) != 0) {
                    this.playTrack(1);
                } else if ((this.eventFlags & 4) != 0) {
                    this.playTrack(2);
                } else if ((this.eventFlags & 8) != 0) {
                    if (this.playTrack(-1)) {
                        try {
                            Manager.playTone(45, 40, 100);
                        } catch (Exception e) {
                        }
                    }
                } else if ((this.eventFlags & 0x10) != 0) {
                    this.playTrack(0);
                }

                this.eventFlags = 0;
            }

        }
    }

    /**
     * Returns false when the rectangle lies entirely outside the road view (0 to viewWidth, 0 to
     * floorY); otherwise clips to the rectangle intersected with that view, so the caller can draw
     * one frame out of a larger image.
     */
    public boolean setClipIfVisible(int x, int y, int w, int h, Graphics g) {
        if (x < this.viewWidth && x + w > 0) {
            if (y < this.floorY && y + h > 0) {
                g.setClip(x, y, w, h);
                g.clipRect(0, 0, this.viewWidth, this.floorY);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Creates and realizes any missing music player: slot 1 from /skok.mid, 2 from /h.mid, 0 from
     * /turbo.mid; the first failure skips the remaining slots.
     */
    public void loadMusic() {
        try {
            if (players[1] == null) {
                players[1] = Manager.createPlayer(this.getClass().getResourceAsStream("/skok.mid"), "audio/midi");
                players[1].realize();
            }

            if (players[2] == null) {
                players[2] = Manager.createPlayer(this.getClass().getResourceAsStream("/h.mid"), "audio/midi");
                players[2].realize();
            }

            if (players[0] == null) {
                players[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/turbo.mid"), "audio/midi");
                players[0].realize();
            }
        } catch (Exception e) {
        }

    }

    // Returns how far the layer may advance before touching the nearest racer just ahead, or -1.
    public int checkCollision(int layerIndex) {
        int pos = layers[layerIndex][4];
        int x = layers[layerIndex][3];
        int other = layers.length;
        while (--other >= 0) {
            // Racer 1 is excluded when ghostActive is set.
            if (other != layerIndex && (!ghostActive || other != 1)) {
                // Only racers 1 to 31 distance units ahead count, and they must be within 44
                // lateral units (twice collisionRadius); a racer 10 units ahead yields 22.
                int gap = layers[other][4] - pos;
                if (gap >= 1 && gap < 32
                        && Math.max(x + collisionRadius, layers[other][3] + collisionRadius) - Math.min(x - collisionRadius, layers[other][3] - collisionRadius) <= 2 * (collisionRadius + collisionRadius)) {
                    return 32 - gap;
                }
            }
        }
        return -1;
    }

    /**
     * Fills up to seven free slots (ttl -1) with particles placed randomly inside the art box of
     * object 12, moving at speed/16 + 1 (speed 320 gives 21), alternating between right and left,
     * each starting with ttl 6.
     */
    public void spawnParticles(int x, int y, int speed) {
        int remaining = 6;

        for (int p = 0; p < this.particleTtl.length; p++) {
            if (this.particleTtl[p] == -1) {
                remaining--;
                this.particleX[p] = x + randomInt(tileData[12][3]);
                this.particleY[p] = y + randomInt(tileData[12][4]);
                this.particleFrame[p] = randomInt(particleSprites[0].length);
                this.particleVel[p] = speed / 16 + 1;
                if (remaining % 2 == 0) {
                    this.particleVel[p] *= -1;
                }

                this.particleTtl[p] = 6;
            }

            if (remaining < 0) {
                break;
            }
        }

    }

    // Maps each racer's tile onto the main route and counts the racers ahead of the player.
    public void updateProgress() {
        int playerPos = 0;

        for (int l = 0; l < layers.length; l++) {
            int path = layers[l][0];
            if (path < 0) {
                layers[l][9] = layers[l][4] / 32;
            } else {
                int tile = layers[l][4] / 32;
                // Lane 0 covers branch tiles b0 to b2 before jumping to b3, so that stretch is
                // stretched over b0 to b3: with branch 100, 120, 140, 180, tile 130 maps to 100 +
                // 30 * 80 / 40 = 160.
                if (layers[l][1] == 0) {
                    layers[l][9] = this.branchTable[path][0] + (tile - this.branchTable[path][0]) * (this.branchTable[path][3] - this.branchTable[path][0]) / (this.branchTable[path][2] - this.branchTable[path][0]);
                } else {
                    // Lane 1 covers b0 to b1, then b2 to b3; tiles past b1 are shifted back by the
                    // jump and the 60-tile path is scaled to 80, so tile 150 becomes 130 and maps
                    // to 100 + 30 * 80 / 60 = 140.
                    if (tile > this.branchTable[path][1]) {
                        tile -= this.branchTable[path][2] - this.branchTable[path][1];
                    }

                    int rel = tile - this.branchTable[path][0];
                    layers[l][9] = this.branchTable[path][0] + rel * (this.branchTable[path][3] - this.branchTable[path][0]) / (this.branchTable[path][3] - this.branchTable[path][0] - this.branchTable[path][2] + this.branchTable[path][1]);
                }
            }

            // Places are counted only until the player passes the last tile; the player's row
            // comes first, resetting the place to 1, and each later racer with more progress moves
            // the player one place back.
            if (layers[0][4] / 32 < this.levelWidthTiles) {
                if (l == 0) {
                    racePlace = 1;
                    playerPos = layers[l][9] * 32 + layers[l][4] % 32;
                } else if (layers[l][9] * 32 + layers[l][4] % 32 > playerPos) {
                    ++racePlace;
                }
            }
        }

    }

}

/*
 * Screen shown before each race and while a ghost is sent or fetched; the constructor hands this
 * canvas to a GameMenuThread, and keyPressed only ever clears running to end the screen. startRace
 * builds the racer rows in GameCanvas.layers when FIRE is pressed. sendGhost posts the best stored
 * run of midlet.track to the Ghost-Server URL, and getGhost fetches the server's ghost and saves
 * it beside the own run. Both swallow every exception and set loadDone only on success. paint
 * shows the transfer state, the last results or the chosen race, with a scrolling hint underneath.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameMenu extends Canvas {
    /**
     * Number of named opponents: a mode 1 race gets RACERS + 1 rows, and startRace copies this
     * many names from strings 34 onward.
     */
    static final int RACERS = 5;
    /**
     * 1 marks the transfer screen, set by HelpCanvas.startTransfer; any other value gives the
     * race-start or results view.
     */
    public static int mode = 0;
    /**
     * Set to helpPage - 4, so 0 means send and 1 means get; paint shows labels[4 +
     * selectedAction].
     */
    public static int selectedAction = 0;
    /**
     * Static, so the scroll position carries over to the next instance; paint resets it once the
     * hint has passed.
     */
    public static int scrollOffset = 0;
    /**
     * -1000 means no ghost; the records page lists a ghost only when this is above 0.
     */
    public static int ghostTime = -1000;
    /**
     * Negative means no saved run: sendGhost then returns without connecting, and the records page
     * prints "-".
     */
    public static int bestFinish = -1000;
    public static int lastFinish = -1;
    public static int ghostLength = 0;
    public static String[] enemyNames = new String[RACERS];
    midlet app;
    Thread loader = null;
    /**
     * While true, keys on the transfer screen are ignored, so the screen can't be closed
     * mid-transfer.
     */
    boolean loading = false;
    boolean loadDone = false;
    /**
     * Until loadDone, paint shows strings[11 + loadStep]; a failed transfer ends with loadStep 2,
     * which shows strings[13].
     */
    int loadStep = 0;
    boolean running = true;
    boolean continueAvailable = false;
    /**
     * Read after setFullScreenMode, so it is the full-screen width that the hint strip scrolls
     * across.
     */
    int viewWidth;
    Font font = Font.getDefaultFont();

    public GameMenu(midlet app) {
        this.app = app;
        setFullScreenMode(true);
        this.viewWidth = getWidth();
        // The hint is drawn right-anchored at scrollOffset + viewWidth, so at -viewWidth its right
        // edge sits at x = 0 and the text starts fully off screen.
        scrollOffset = -this.viewWidth;
        // Started last, after every field the thread can reach has been set.
        new GameMenuThread(this, app).start();
    }

    /**
     * Mode 0: FIRE builds the start grid and goes on to the race, any other key to the menu. Mode
     * 1: a key ends the transfer screen once the loader is done.
     */
    protected void keyPressed(int keyCode) {
        if (mode == 1) {
            if (!this.loading)
                this.running = false;
            return;
        }
        // startRace runs before running is cleared, so the layers are ready before the screen
        // ends; every key, FIRE or not, ends it.
        if (getGameAction(keyCode) == FIRE)
            startRace();
        this.running = false;
    }

    // Row 0 is the player; modes 0 and 2 add the ghost row, mode 1 the named racers ahead of it.
    void startRace() {
        // raceMode 1 gives 6 rows (player plus 5 racers); every other mode gives 2.
        int rows = midlet.raceMode == 1 ? RACERS + 1 : 2;
        GameCanvas.layers = new int[rows][16];
        for (int i = 0; i < rows; i++) {
            // -1 is the value resolveTile leaves outside a fork.
            GameCanvas.layers[i][0] = -1;
            // Column 3 is the lateral position (128 is the centre): even rows start at 78 and odd
            // rows at 178, so neighbours start on opposite sides.
            GameCanvas.layers[i][3] = i % 2 == 0 ? 78 : 178;
            // Column 4 is the distance along the track, 32 per tile; with 6 rows racer i starts
            // 48·i ahead (racer 5 at 240), while the player and the ghost both start at 0.
            GameCanvas.layers[i][4] = rows > 2 ? 48 * i : 0;
            // 6 for the player; rows 1 to 5 get 3 + i % 3, which is 4, 5, 3, 4, 5.
            GameCanvas.layers[i][8] = i == 0 ? 6 : 3 + i % 3;
            // Row i gets i - 1, so rows 1 to 5 get 0 to 4, the index range of enemyNames; the
            // player also gets 0.
            GameCanvas.layers[i][14] = Math.max(i - 1, 0);
            // The results view prints the player's value of this column.
            GameCanvas.layers[i][15] = -1;
        }
        for (int i = 0; i < RACERS; i++)
            enemyNames[i] = GameCanvas.strings[34 + i];
        this.continueAvailable = true;
    }

    HttpConnection open(String method) throws Exception {
        // The server base comes from the application property Ghost-Server; the track number, 1 to
        // 6, is the only query parameter.
        HttpConnection c = (HttpConnection) Connector.open(this.app.getAppProperty("Ghost-Server") + "?track=" + midlet.track);
        c.setRequestMethod(method);
        return c;
    }

    // sends the own best run of the chosen track, every tenth sample of its path
    void sendGhost() {
        try {
            // Tracks are 1-based and levels 0-based, so track 1 reads level 0; n is the track
            // length and the size of the path arrays.
            int n = this.app.readLevelValue(midlet.track - 1);
            char frames[] = new char[n];
            byte lateral[] = new byte[n];
            // With the last flag true this loads the own run, not the downloaded ghost, and sets
            // bestFinish.
            midlet.loadGhostRecord(midlet.track, frames, lateral, false, true);
            // No saved run, so nothing is sent and loadDone stays false.
            if (bestFinish < 0)
                return;
            HttpConnection c = open(HttpConnection.POST);
            DataOutputStream out = c.openDataOutputStream();
            // Wire layout, read back in the same order by getGhost: time, name, sample count, then
            // one char and one byte per sample.
            out.writeInt(bestFinish);
            out.writeUTF(midlet.playerName.toString());
            // One sample per tenth frame, rounded up: for n = 25 the count is 3, for j = 0, 10 and
            // 20, which matches the loop below.
            out.writeInt((n + 9) / 10);
            for (int j = 0; j < n; j += 10) {
                out.writeChar(frames[j]);
                out.writeByte(lateral[j]);
            }
            out.close();
            // Only an HTTP 200 reply counts as done; any exception skips this line and leaves
            // loadDone as it was.
            this.loadDone = c.getResponseCode() == HttpConnection.HTTP_OK;
            c.close();
        } catch (Exception e) {
        }
    }

    // gets the fastest ghost of the chosen track and stores it beside the own path
    void getGhost() {
        try {
            HttpConnection c = open(HttpConnection.GET);
            // Any other status closes the connection without reading, so loadDone stays false.
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                DataInputStream in = c.openDataInputStream();
                int time = in.readInt();
                StringBuffer name = new StringBuffer(in.readUTF());
                int count = in.readInt();
                char frames[] = new char[count];
                byte lateral[] = new byte[count];
                for (int j = 0; j < count; j++) {
                    frames[j] = in.readChar();
                    lateral[j] = in.readByte();
                }
                in.close();
                // The own run is reloaded at full track length so that it can be stored again
                // beside the downloaded ghost.
                int n = this.app.readLevelValue(midlet.track - 1);
                char own[] = new char[n];
                byte ownLateral[] = new byte[n];
                midlet.loadGhostRecord(midlet.track, own, ownLateral, false, true);
                // Saves the own full path with the downloaded sampled path, both finish times, the
                // track length and the ghost's name.
                midlet.saveGhostRecordSampled(midlet.track, own, ownLateral, frames, lateral, bestFinish, time, n, name);
                // Success depends on the save setting no error, not only on the HTTP reply.
                this.loadDone = !midlet.hasError;
            }
            c.close();
        } catch (Exception e) {
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        MenuCanvas.drawBackground(g, w, h);
        g.setFont(this.font);
        g.setColor(0xFFFFFF);
        int y = 32;
        int fh = this.font.getHeight();
        String hint = GameCanvas.strings[7];
        if (mode == 1) {
            // While the transfer runs the hint follows loadStep (loadStep 0 gives strings[11]);
            // once loadDone is set it shows strings[14].
            hint = GameCanvas.strings[this.loadDone ? 14 : 11 + this.loadStep];
            g.drawString(MenuCanvas.labels[4 + selectedAction], 4, y, Graphics.TOP | Graphics.LEFT);
            // Track names start at label 16, so tracks 1 to 6 use labels 16 to 21.
            g.drawString(MenuCanvas.labels[15 + midlet.track], 4, y + fh, Graphics.TOP | Graphics.LEFT);
        } else if (midlet.showResults) {
            // Lines: the player's column 15 value, the last finish and the best finish, then the
            // error text if there is one.
            g.drawString(GameCanvas.strings[8] + GameCanvas.layers[0][15], 4, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameCanvas.strings[9] + lastFinish, 4, y + fh, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameCanvas.strings[10] + bestFinish, 4, y + 2 * fh, Graphics.TOP | Graphics.LEFT);
            if (midlet.hasError)
                g.drawString(midlet.errorMessage.toString(), 4, y + 3 * fh, Graphics.TOP | Graphics.LEFT);
        } else {
            // Names the race mode about to start.
            g.drawString(MenuCanvas.labels[6 + midlet.raceMode], 4, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(MenuCanvas.labels[15 + midlet.track], 4, y + fh, Graphics.TOP | Graphics.LEFT);
        }
        // the hint ends at the right edge of a view-wide strip that scrolls in from the left
        if (scrollOffset > this.font.stringWidth(hint))
            scrollOffset = -this.viewWidth;
        g.setColor(MenuCanvas.YELLOW);
        // Drawn right-anchored, so scrollOffset + viewWidth is the right edge of the text.
        g.drawString(hint, scrollOffset + this.viewWidth, h - 27 - fh, Graphics.TOP | Graphics.RIGHT);
    }
}

/*
 * Text pages chosen by midlet.helpPage: 1 lists each track's best time and ghost, 4 and 5 are the
 * send and get pages, 12 lists the keys, and 13 and 32 show fixed strings, with 32 adding the
 * store size. buildLines fills lines, which paint draws one line per font height. On pages 4 and
 * 5, keyPressed changes the track and rebuilds the page, or starts a transfer. Sending with no
 * name stored first shows a name box, whose command returns through commandAction. startTransfer
 * puts GameMenu into transfer mode and shows it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class HelpCanvas extends Canvas implements CommandListener {
    // row 0: label of each action, row 1: the game action GameCanvas.handleInput reads
    public static int[][] keyTable = {
            {22, 23, 24, 25, 26, 27, 28},
            {UP, DOWN, LEFT, RIGHT, FIRE, GAME_A, GAME_B}
    };
    public static int helpSide = 0;
    midlet app;
    Vector lines = new Vector();
    Font font = Font.getDefaultFont();

    public HelpCanvas(midlet app) {
        this.app = app;
        setFullScreenMode(true);
        buildLines();
    }

    // the page's text, chosen by midlet.helpPage
    void buildLines() {
        // Cleared so that rebuilding after a track change replaces the page rather than appending
        // to it.
        lines.removeAllElements();
        switch (midlet.helpPage) {
        case 1:
            for (int t = 1; t <= 6; t++) {
                // Null arrays with the third flag true fill only GameMenu.bestFinish and
                // ghostTime; each track overwrites them, so they are read straight after.
                midlet.loadGhostRecord(t, null, null, true, false);
                // A negative best shows "-": an unsaved track reads -1000, giving lines such as
                // "Winter 2 -".
                lines.addElement(MenuCanvas.labels[15 + t] + " " + (GameMenu.bestFinish < 0 ? "-" : "" + GameMenu.bestFinish));
                if (GameMenu.ghostTime > 0)
                    lines.addElement("  " + GameCanvas.strings[15] + midlet.ghostName + " " + GameMenu.ghostTime);
            }
            break;
        case 4:
        case 5:
            lines.addElement("< " + MenuCanvas.labels[15 + midlet.track] + " >");
            lines.addElement(GameCanvas.strings[16]);
            // Only the send page shows the stored player name.
            if (midlet.helpPage == 4)
                lines.addElement(GameCanvas.strings[19] + midlet.playerName);
            break;
        case 12:
            // One row per key name, taking its label from row 0 of keyTable, e.g. "UP: Gas".
            for (int i = 0; i < MenuCanvas.keyNames.length; i++)
                lines.addElement(MenuCanvas.keyNames[i] + ": " + MenuCanvas.labels[keyTable[0][i]]);
            lines.addElement(MenuCanvas.labels[29]);
            break;
        case 13:
            for (int i = 22; i < 28; i++)
                lines.addElement(GameCanvas.strings[i]);
            break;
        case 32:
            for (int i = 28; i < 34; i++)
                lines.addElement(GameCanvas.strings[i]);
            lines.addElement(GameCanvas.strings[20] + midlet.storeSize);
            lines.addElement(GameCanvas.strings[21] + midlet.storeAvailable);
            break;
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        MenuCanvas.drawBackground(g, w, h);
        g.setFont(this.font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.size(); i++)
            g.drawString((String) lines.elementAt(i), 4, 30 + i * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        // Page 32 takes label 14 as its title; every other page uses its own number as the label
        // index.
        int title = midlet.helpPage == 32 ? 14 : midlet.helpPage;
        MenuCanvas.drawLabel(g, MenuCanvas.labels[title], this.font, w, h, this.font.getHeight());
    }

    /**
     * On the transfer pages LEFT and RIGHT pick the track and FIRE starts the transfer, asking for
     * the player's name before the first send; any other key returns to the main menu.
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (midlet.helpPage == 4 || midlet.helpPage == 5) {
            if (action == LEFT || action == RIGHT) {
                // Cycles through tracks 1 to 6: RIGHT gives track % 6 + 1 (6 becomes 1), and LEFT
                // adds 4 first, stepping back one (1 becomes (1 + 4) % 6 + 1 = 6).
                midlet.track = (midlet.track + (action == LEFT ? 4 : 0)) % 6 + 1;
                buildLines();
                repaint();
                return;
            }
            if (action == FIRE) {
                // The name box appears only when sending with no name stored; it accepts up to 12
                // characters.
                if (midlet.helpPage == 4 && midlet.playerName.length() == 0) {
                    TextBox box = new TextBox(GameCanvas.strings[17], "", 12, TextField.ANY);
                    box.addCommand(new Command(GameCanvas.strings[18], Command.OK, 1));
                    box.setCommandListener(this);
                    Display.getDisplay(this.app).setCurrent(box);
                } else {
                    startTransfer();
                }
                return;
            }
        }
        // Reached by every other key on every page, including all keys on pages other than 4 and
        // 5.
        this.app.showScreen(midlet.SCREEN_MENU);
    }

    // an empty name goes back to the page without sending
    public void commandAction(Command command, Displayable displayable) {
        // Trimmed, so a name of only spaces counts as empty and nothing is stored.
        String name = ((TextBox) displayable).getString().trim();
        if (name.length() == 0) {
            Display.getDisplay(this.app).setCurrent(this);
            return;
        }
        // playerName is empty here, since the box is only shown when it is, so appending sets the
        // whole name.
        midlet.playerName.append(name);
        // The name is saved before the transfer starts, so it is kept even if the transfer fails.
        midlet.saveSettings();
        startTransfer();
    }

    void startTransfer() {
        // Set before showScreen, so the game menu opens in transfer mode.
        GameMenu.mode = 1;
        // Page 4 gives 0 (send) and page 5 gives 1 (get).
        GameMenu.selectedAction = midlet.helpPage - 4;
        midlet.transferCount++;
        this.app.showScreen(midlet.SCREEN_GAME_MENU);
    }
}

/*
 * Shows a splash and then the main menu on a full-screen canvas. The constructor starts one thread
 * that loads images and data and shows the splash for up to 5 s or until a key is pressed. It then
 * polls every 50 ms: keyPressed only records the key, and the thread applies it through
 * handleInput, slides scrollImage in and repaints. handleInput moves through the menuTable levels.
 * Choosing an action sets pendingAction and clears running, after which the thread drops the
 * images and opens the chosen screen. drawLabel and drawBackground are static and need no
 * instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends Canvas {

	static final int STATE_NONE = 0;
	final static int STATE_LOADING = 3;
	static final int STATE_MENU = 2;
	final static int STATE_SPLASH = 1;
	static final int STATE_INFO = 4;	
	/**
	 * Set by a key press in any state, including loading, which is what cuts the splash wait
	 * short.
	 */
	public static boolean anyKeyPressed = false;

	public static final int NONE = -1;
	public static final int RED = 0xFFFF0000;
	public static final int YELLOW = 0xFFFFFF00;
	public static final int BLACK = 0xFF000000;
	public static final int MARGIN = 20;

	static Image splashImage = null;
	/**
	 * Built by loadImages from the splash and used by drawBackground.
	 */
	static Image headerImage = null;	
	int pendingAction;
	boolean running = true;
	
	boolean loaded = false;
	int fontHeight;
	int screenWidth;
	int screenHeight;
	int selected;
	Image scrollImage = null;
	midlet midlet;
	/**
	 * Set by FIRE; the thread then resets scrollX so the scroll image slides in again for the new
	 * level.
	 */
	boolean redraw = true;
	/**
	 * Starts at 1 - scrollImage width and rises by 5 each tick until clamped to 0. A 176-pixel
	 * image starts at -175 and arrives after 35 ticks.
	 */
	int scrollX;
	/**
	 * Row index into menuTable; selected is the 0-based item within that row.
	 */
	int menuLevel;
	int state = STATE_NONE;
	Thread animThread;
	boolean keyPending;
	int lastKeyCode;

	Font font;
	boolean ready = false ;
	public static String[] labels = null;
	public static String[] keyNames;
	
	public static byte[] keyMap = new byte[] {
			16, 17, 18,
			19, 20, 21
	};

	byte optionCodes[] = new byte[] {
		27, 0, 3, 2, 28, 10, 11
	};
	
	public void releaseImages() {
		splashImage = null;
		scrollImage = null;
	}

	public void keyPressed(int keyCode) {
		anyKeyPressed = true;
		if (state != STATE_MENU)
			return;
		// The sentinel marks that getGameAction threw, as it does for an invalid key code, so such
		// keys are dropped.
		int action = -99999;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {}

		if (action == -99999)
			return;
		
		// A second key before the next 50 ms poll overwrites this one, so only the latest key is
		// handled.
		lastKeyCode = keyCode;
		keyPending = true;
	}
	
	public MenuCanvas(midlet app) {
		font = Font.getDefaultFont();
		midlet.hasError = false;
		midlet = app;
		
		setFullScreenMode(true);
		this.fontHeight = font.getHeight();
		screenWidth = getWidth();
		screenHeight = getHeight();

		// keyNames is static, so it is built only once. The game actions in HelpCanvas.keyTable[1]
		// are mapped to key codes and then to device key names.
		if (keyNames == null) {
			keyNames = new String[HelpCanvas.keyTable[0].length];
			for (int i = 0; i < HelpCanvas.keyTable[0].length; i++) {
				keyNames[i] = getKeyName(getKeyCode(HelpCanvas.keyTable[1][i] ));
				
			}
		}
		
		animThread = new Thread() {
			public void run() {
				// The NONE state paints "Please Wait" while the images and data load.
				state = STATE_NONE;
				repaint();
				serviceRepaints();
				
				midlet.refreshStoreSize();
				loadImages();

				state = STATE_SPLASH;
				repaint();
				serviceRepaints();
				
				// show the splash for up to 5 seconds or until a key is pressed
				for (int i = 0; i < 50; i++) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
					if (anyKeyPressed) {
						break;
					}
				}
				state = STATE_MENU;
				while (running) {
					try {						
						Thread.sleep(50);
					} catch (Exception e) {
					}
					if (keyPending) {
						keyPending= false;
						handleInput();
					}					

					if (redraw) {
						redraw = false;
						scrollX = -scrollImage.getWidth() + 1;
					}
					repaint();
					serviceRepaints();
					if (scrollX < 0)
					scrollX += 5;
					
					if (scrollX > 0)
						scrollX = 0;
				}

				// Back in the NONE state before the images are released, so paint no longer
				// touches splashImage or scrollImage.
				state = STATE_NONE;
				
				releaseImages();
				repaint();
				serviceRepaints();

				// pendingAction is set by handleInput together with running = false: 0 opens
				// help page 32, 1 quits, 2 starts the game, 3 opens the helpPage set earlier, 4
				// opens help 12 or 13 depending on helpSide.
				switch (pendingAction) {
				case 1:
					try {
						midlet.quit();
					} catch (Exception e) {
					}
					break;
				case 0:
					midlet.helpPage = 32;
					midlet.showScreen(midlet.SCREEN_HELP);
					break;
				case 3:
					midlet.showScreen(midlet.SCREEN_HELP);
					break;

				case 4:
					if (HelpCanvas.helpSide == 1)
						midlet.helpPage = 12;
					else
						midlet.helpPage = 13;

					midlet.showScreen(midlet.SCREEN_HELP);
					break;
					
				case 2:				
					midlet.showResults = false;
					GameMenu.mode = 0;					
					midlet.showScreen(midlet.SCREEN_GAME_MENU);
					break;
				}
			}
		};
		animThread.start();
	}

	public void loadImages() {
		try {
			splashImage = Image.createImage("/splash.png");
			scrollImage = Image.createImage("/napisy.png");
			// The header is the top 27 pixels of the splash, drawn top-anchored into a
			// 27-pixel-high image; if any image fails to load, the rest are skipped silently.
			headerImage = Image.createImage(splashImage.getWidth(), 27);
			headerImage.getGraphics().drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
		}
		// These two calls sit outside the try, so text and data still load when an image fails.
		midlet.loadTextResources();
		midlet.loadBinaryData();
	}

		public void handleInput() {
		// LEFT and RIGHT wrap within the row's item count. In level 0 (7 items), LEFT on item 0
		// gives 6 and RIGHT on item 6 gives 0.
		switch (getGameAction(lastKeyCode)) {
		case Canvas.LEFT:
			selected--;
			if (selected < 0)
				selected = menuTable[menuLevel][0] - 1;
			break;
		case Canvas.RIGHT:
			selected++;
			if (selected > menuTable[menuLevel][0] - 1)
				selected = 0;
			break;

		case Canvas.FIRE:
			redraw = true;
			switch (menuLevel) {
			case 0:
				switch (selected) {
				// Items 0, 2 and 3 open sublevels 1, 3 and 2. Items 1, 4 and 5 leave for a help
				// page, and item 6 quits.
				case 0:
					menuLevel = 1;
					selected = 0;
					break;

				case 1:
					midlet.helpPage = 1;
					pendingAction = 3;
					running = false;
					break;
					
				case 2:
					menuLevel = 3;
					selected = 0;
					break;
					
				case 3:
					menuLevel = 2;
					selected = 0;
					break;
					
				case 4:
					midlet.helpPage = 4;
					pendingAction = 3;
					running = false;
					break;
					
				case 5:
					midlet.helpPage = 5;
					pendingAction = 3;
					running = false;
					break;
					
				case 6:
					pendingAction = 1;
					running = false;
					break;
				}
				break;

			case 1:
				// The last item of each submenu goes back. Levels 2 and 3 return with selected on
				// the level-0 item that opened them (3 and 2).
				if (selected == menuTable[menuLevel][0] - 1) {
					selected = 0;
					menuLevel = 0;
				} else {
					// The first three items set raceMode to their index, and then the level list
					// (level 4) opens.
					switch(selected) {
					case 0:
						midlet.raceMode = 0;
						break;
					case 1:
						midlet.raceMode = 1;
						break;
					case 2:
						midlet.raceMode = 2;
						break;
					}
					selected = 0;
					menuLevel = 4;
				}
				break;
				
			case 2:
				if (selected == menuTable[menuLevel][0] - 1) {
					selected = 3;
					menuLevel = 0;
				} else if(selected ==  0) {
					// Levels 5 and 6 are two-item rows that preselect the current setting: item 0
					// when it is enabled, item 1 when it is not.
					menuLevel = 5;
					selected = 1;
					if (midlet.soundEnabled) selected = 0;
				} else {
					menuLevel = 6;
					selected = 1;
					if (midlet.musicEnabled) selected = 0;
				}
				break;
				case 3:
				if (selected == menuTable[menuLevel][0] - 1) {
					selected = 2;
					menuLevel = 0;
				} else {
					if (selected == 2) {
						pendingAction = 0;
						running = false;

					} else if (selected == 0) {
						HelpCanvas.helpSide = 1;
						pendingAction = 4;
						running = false;
					} else if (selected == 1) {
						HelpCanvas.helpSide = 0;
						pendingAction = 4;
						running = false;
					}
				}
				break;

			case 4:
				if (selected == menuTable[menuLevel][0] - 1) {
					selected = 0;
					menuLevel = 0;
				} else {					
					// The level list maps item 0..5 to track 1..6, which the game later
					// halves into image set 0..2.
					midlet.track = selected + 1;
					pendingAction = 2;
					running = false;							
				}
				break;
				
			case 5:
				switch(selected) {
				case 0:
					midlet.soundEnabled = true;
					break;
				case 1:
					midlet.soundEnabled = false;
					break;
				}
				// Settings are saved on each choice. The menu returns to level 2 on the item that
				// opened this row: 0 for sound, 1 for music.
				midlet.saveSettings();
				menuLevel = 2;
				selected = 0;
				break;
			case 6:
				switch(selected) {
				case 0:
					midlet.musicEnabled = true;
					break;
				case 1:
					midlet.musicEnabled = false;
					break;
				}
				midlet.saveSettings();
				menuLevel = 2;
				selected = 1;
				break;
			}
			break;

		}
	}

	// first entry of each row is the item count, the rest are label indices
	byte[][] menuTable = {
			{ 7, 0, 1, 2, 3, 4, 5, 15 },
			{ 4, 6, 7, 8, 9 },
			{ 3, 10, 11, 9 },
			{ 4, 12, 13, 14, 9 },
			{7,16,17,18,19,20, 21, 9},		
			{ 2, 30, 31 },
			{ 2, 30, 31 }
	};
	
	/**
	 * The LOADING and INFO states draw nothing here.
	 */
	public void paint(Graphics g) {
		switch (state) {
		case STATE_NONE:
			g.setColor(0x0);
			g.fillRect(0, 0, getWidth(), getHeight());
			drawLabel(g, "Please Wait", font, screenWidth, screenHeight, this.fontHeight);
			break;
		case STATE_SPLASH:				
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case STATE_MENU:
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			if (menuLevel > 0) {
				// Clips to a MARGIN-high band above the label line. The image is drawn
				// MARGIN*(menuLevel-1) higher, so level 3 shows its third 20-pixel strip in that
				// band.
				g.setClip(this.scrollX, screenHeight - 1 * fontHeight - (fontHeight - font.getBaselinePosition()) - MARGIN, scrollImage.getWidth(), MARGIN);
				g.drawImage(scrollImage,	this.scrollX, screenHeight - 1 * fontHeight - (fontHeight - font.getBaselinePosition()) - MARGIN
										- MARGIN * (menuLevel - 1), Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
			}

			// Uses selected + 1 because entry 0 of each row is the item count.
			drawLabel(g, labels[menuTable[menuLevel][selected + 1]], font, 
					screenWidth, screenHeight, this.fontHeight);

			// The arrows alternate red and yellow every 250 ms of the system clock.
			if (System.currentTimeMillis() % 500 < 250)
				g.setColor(RED);
			else
				g.setColor(YELLOW);
			g.drawString("<", 5, screenHeight - (this.fontHeight/2),  Graphics.BASELINE | Graphics.LEFT);
			g.drawString(">", screenWidth - 5, screenHeight
					- (this.fontHeight/2),  Graphics.BASELINE | Graphics.RIGHT);
			
			break;
		}
	}
	
	/**
	 * Centres the label and draws its first character red at the left edge, with the rest yellow,
	 * right-aligned to the label's end. With a 176-pixel screen and 100-pixel text, xp is 38 and
	 * the text ends at 138. Text wider than the screen starts at 0.
	 */
	public static void drawLabel(Graphics g, String label, Font font, int screenWidth, int screenHeight, int fontHeight) {
			g.setColor(RED);
			int endTextWidth = font.stringWidth(label);
			int xp = Math.max((screenWidth - endTextWidth) / 2, 0);
			g.drawSubstring(label, 0, 1, xp, screenHeight - (fontHeight/2), Graphics.BASELINE | Graphics.LEFT);
			g.setColor(YELLOW);
			g.drawSubstring(label, 1, label.length() - 1, xp + endTextWidth, screenHeight - (fontHeight/2),Graphics.BASELINE | Graphics.RIGHT);
	}

	/**
	 * Keeps the size used by paint and drawLabel in step after the canvas is resized.
	 */
	public void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;		
	}
	
	/**
	 * Fills black and draws the header as a top strip ending at y 27 and again as a strip ending
	 * at h. A grey frame sits between them: with h = 208 it runs from y 27 down to 181.
	 */
	public static void drawBackground(Graphics g, int w, int h) {		
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.drawImage(headerImage, 0, 27, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(headerImage, 0, h, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(128, 128, 128);
		g.drawRect(0, 27, w - 1, h - 54);				
	}
}

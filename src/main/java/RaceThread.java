import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Loads the track's images, sound and level, runs the race loop at about 55 ms per frame, then
 * stores a faster run and picks the next screen.
 */
class RaceThread extends Thread {
   private final midlet app;
   private final GameCanvas owner;

   RaceThread(GameCanvas canvas, midlet app) {
      this.owner = canvas;
      this.app = app;
   }

   public void run() {
      this.owner.screenState = 0;
      this.owner.repaint();
      this.owner.serviceRepaints();
      GameCanvas.images = new Image[15];

      for(int i = 0; i < GameCanvas.images.length; ++i) {
         // The same image set index, (track - 1) / 2, also picks fgColor below, so both
         // must change together.
         this.owner.loadImage(i, (midlet.track - 1) / 2);
         this.owner.loadProgress = i;
         this.owner.repaint();
         this.owner.serviceRepaints();
      }

      // Players are created once and kept for later races, and only while sound is on.
      if (GameCanvas.players == null && midlet.soundEnabled) {
         try {
            GameCanvas.players = new Player[GameCanvas.playerCount];
         } catch (Exception e) {
         }

         this.owner.loadMusic();
      }

      // images[8] and images[13] must be non-null here; a failed load throws and ends this thread.
      GameCanvas.spreadY = GameCanvas.images[8].getHeight() - 1;
      switch((midlet.track - 1) / 2) {
      case 0:
      default:
         break;
      case 1:
         this.owner.fgColor = -2432028;
         break;
      case 2:
         this.owner.fgColor = -12582912;
      }

      this.owner.scrollWidth = GameCanvas.images[13].getWidth();
      this.owner.groundLevel = GameCanvas.images[13].getHeight();
      this.owner.loadLevel(midlet.track - 1);
      // The last argument selects which stored run fills ghostFrames: the downloaded ghost in
      // ghost race (mode 2), the own best run otherwise.
      midlet.loadGhostRecord(midlet.track, this.owner.ghostFrames, this.owner.ghostLateral, false, midlet.raceMode != 2);
      GameCanvas.ghostActive = false;

      // Every place starts unassigned. Places still negative at game over are filled in
      // afterwards.
      for(int i = 0; i < GameCanvas.layers.length; ++i) {
         GameCanvas.layers[i][15] = -1;
      }

      // Mode 1 never shows a ghost. Mode 2 needs a downloaded time and mode 0 an own best.
      if (midlet.raceMode == 2) {
         if (GameMenu.ghostTime > 0) {
            GameCanvas.ghostActive = true;
         }
      } else if (midlet.raceMode == 0 && GameMenu.bestFinish > 0) {
         GameCanvas.ghostActive = true;
      }

      this.owner.screenState = 1;
      long lastFrame = System.currentTimeMillis();

      while(this.owner.running) {
         long frameStart = System.currentTimeMillis();

         try {
            // keep the frame period near 55 ms
            Thread.sleep(Math.max(0L, Math.min(55L, 55L - System.currentTimeMillis() + lastFrame)));
         } catch (Exception e) {
         }

         // The next sleep counts from here. For example, 20 ms of work leaves a 35 ms sleep, and
         // 55 ms or more leaves none.
         lastFrame = System.currentTimeMillis();
         if (this.owner.pendingCommand >= 0) {
            this.owner.handleSoftKey();
         }

         if (this.owner.keyHeld) {
            this.owner.handleInput();
         }

         if (!this.owner.menuOpen) {
            this.owner.playEvents();
            this.owner.updateVelocity();
            int firstEnemy = 0;
            if (GameCanvas.ghostActive) {
               // The ghost takes layer 1, so the enemy loop below stops before it.
               ++firstEnemy;
               this.owner.replayGhost();
            }

            // Walks layers from the last down to firstEnemy + 1; layer 0 is updated separately
            // below and layer 1 is skipped here when the ghost replay already handled it.
            for(int layer = GameCanvas.layers.length - 1; layer > firstEnemy; --layer) {
               this.owner.moveEnemy(layer);
               this.owner.updateEntity(layer);
            }

            this.owner.updateParticles();
            this.owner.showLeftArrow = false;
            this.owner.showRightArrow = false;
            this.owner.updateEntity(0);
            if (this.owner.finishTick < 0) {
               ++this.owner.animTick;
            }

            if (this.owner.turboTime > 0) {
               --this.owner.turboTime;
            }

            if (this.owner.vibrateTimer > 0) {
               --this.owner.vibrateTimer;
            }

            // flameFrame alternates between 0 and 1.
            ++this.owner.flameFrame;
            if (this.owner.flameFrame > 1) {
               this.owner.flameFrame = 0;
            }

            // Every 8th animTick, sprayCount drifts by sprayTrend (-1, 0 or 1) and is clamped
            // to 0..sprayPositions.length; a roll of 0 or 1 out of 30 sets the drift to -1, a roll
            // of 2 sets it to +1.
            if (this.owner.animTick % 8 == 0) {
               this.owner.sprayCount += this.owner.sprayTrend;
               this.owner.sprayCount = Math.max(0, Math.min(this.owner.sprayCount, this.owner.sprayPositions.length));
               int roll = GameCanvas.randomInt(30);
               if (roll < 2) {
                  this.owner.sprayTrend = -1;
               }

               if (roll == 2) {
                  this.owner.sprayTrend = 1;
               }
            }

            this.owner.recordTile();
            this.owner.updateProgress();
            // Column is the player's x divided by 32, e.g. x = 100 gives column 3; levelTiles
            // values are offset by 128 to index lookupTable, so they must lie in -128..127.
            int column = GameCanvas.layers[0][4] / 32;
            int tileIndex = 128 + this.owner.levelTiles[column];
            this.owner.bgScroll += GameCanvas.lookupTable[tileIndex][0] * GameCanvas.layers[0][2];
            this.owner.showSign = false;
            // currentSign advances at most one entry per frame once the column passes that entry's
            // end; showSign holds only while column is in [start, end) of the current entry.
            if (this.owner.currentSign >= 0 && this.owner.currentSign < this.owner.signTable.length) {
               if (this.owner.signTable[this.owner.currentSign][2] < column) {
                  ++this.owner.currentSign;
               }

               if (this.owner.currentSign < this.owner.signTable.length && column >= this.owner.signTable[this.owner.currentSign][1] && column < this.owner.signTable[this.owner.currentSign][2]) {
                  this.owner.showSign = true;
               }
            }
         }

         this.owner.repaintNeeded = true;
         this.owner.repaint();
         this.owner.serviceRepaints();
         // A frame finishing in under 65 ms raises the detail and a slower one lowers
         // it, so the load adapts to device speed every frame.
         if (System.currentTimeMillis() - frameStart < 65L) {
            this.owner.raiseDetail();
         } else {
            this.owner.lowerDetail();
         }
      }

      for(int i = 1; i < this.owner.levelLength; ++i) {
         if (this.owner.recordFrames[i] == '\uffff') {
            this.owner.recordFrames[i] = this.owner.recordFrames[i - 1];
         }

         if (this.owner.recordLateral[i] == 127) {
            this.owner.recordLateral[i] = this.owner.recordLateral[i - 1];
         }
      }

      // The ghost record and bestFinish are updated only when no best exists (negative) or this
      // finish is faster.
      if (this.owner.finishTick > 0) {
         if (GameMenu.bestFinish < 0 || this.owner.finishTick < GameMenu.bestFinish) {
            // With a downloaded ghost present, it is reloaded into ghostFrames so the save keeps
            // it as the first pair next to the new run.
            if (GameMenu.ghostTime > 0) {
               midlet.loadGhostRecord(midlet.track, this.owner.ghostFrames, this.owner.ghostLateral, false, false);
            }

            midlet.saveGhostRecord(midlet.track, this.owner.recordFrames, this.owner.recordLateral, this.owner.ghostFrames, this.owner.ghostLateral, this.owner.finishTick, GameMenu.ghostTime);
            GameMenu.bestFinish = this.owner.finishTick;
         }

         // lastFinish is set on every finish, even one slower than the best.
         GameMenu.lastFinish = this.owner.finishTick;
      }

      this.owner.releaseMedia();
      // Only a finished game goes to the results screen. Leaving the race early returns to the
      // main menu.
      if (this.owner.gameOver) {
         // Gives every layer still marked -1 a place from nextPlace, which increments for each
         // one.
         for(int i = 0; i < GameCanvas.layers.length; ++i) {
            if (GameCanvas.layers[i][15] < 0) {
               GameCanvas.layers[i][15] = this.owner.nextPlace++;
            }
         }

         midlet.showResults = true;
         GameMenu.mode = 0;
         this.app.loadTextResources();
         this.app.showScreen(midlet.SCREEN_GAME_MENU);
      } else {
         this.app.showScreen(midlet.SCREEN_MENU);
      }
   }
}

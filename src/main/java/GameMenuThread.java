/**
 * Drives a game menu screen from its own thread. In mode 1 with a nonzero transferCount it first
 * starts a loader thread that sends or fetches a ghost according to selectedAction. It then
 * scrolls and repaints the menu every 100 ms until owner.running is false, and finally opens the
 * next screen chosen by mode and selectedAction. The loader and the loop both write the static
 * scrollOffset, so each write holds the GameMenu class lock.
 */
class GameMenuThread extends Thread {
   final GameMenu owner;
   private final midlet app;

   GameMenuThread(GameMenu menu, midlet app) {
      this.owner = menu;
      this.app = app;
   }

   public void run() {
      switch(GameMenu.mode) {
      case 0:
      default:
         break;
      case 1:
         // The loader thread runs alongside this animation loop; loading tells the menu that a
         // transfer is in progress.
         if (midlet.transferCount != 0) {
            this.owner.loader = new Thread() {
               public void run() {
                  owner.loading = true;
                  switch(GameMenu.selectedAction) {
                  case 0:
                     owner.loadStep = 0;
                     owner.sendGhost();
                     break;
                  case 1:
                     owner.loadStep = 1;
                     owner.getGhost();
                  }

                  owner.loading = false;
                  synchronized (GameMenu.class) {
                     // Restarts the scroll one view width back once the transfer ends. Taking the
                     // same lock as the += below keeps either update from being lost.
                     GameMenu.scrollOffset = -owner.viewWidth;
                  }
                  if (!owner.loadDone) {
                     owner.loadStep = 2;
                  }

               }
            };
            this.owner.loader.start();
         }
      }

      while(this.owner.running) {
         try {
            // About ten ticks a second at +2 each, so scrollOffset grows by roughly 20 per second,
            // minus repaint time.
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         synchronized (GameMenu.class) {
            GameMenu.scrollOffset += 2;
         }
         this.owner.repaint();
         this.owner.serviceRepaints();
      }

      switch(GameMenu.mode) {
      case 0:
         if (this.owner.continueAvailable) {
            this.app.showScreen(midlet.SCREEN_RACE);
            return;
         }

         this.app.showScreen(midlet.SCREEN_MENU);
         break;
      case 1:
         if (GameMenu.selectedAction == 1) {
            midlet.helpPage = 1;
            this.app.showScreen(midlet.SCREEN_HELP);
         } else {
            this.app.showScreen(midlet.SCREEN_MENU);
         }
      }

   }
}

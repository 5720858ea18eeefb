/*
 * Runs the game loop on its own thread and turns device keys into game input. run() calls
 * SkiJumpMidlet.tick() and then repaints, once about every 83 ms, for as long as running is set
 * and paused is not. paint() hands all drawing to SkiJumpMidlet. keyPressed stores a bit mask in
 * lastAction and forwards the key to SkiJumpMidlet. Ticks and keyPressed both lock the canvas, so
 * a key is never handled in the middle of a tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static int lastAction;
   /**
    * This is static so that the static pause() can set it without an instance; start() does not
    * clear it.
    */
   private static volatile boolean paused;
   private volatile boolean running;

   public GameCanvas() {
      setFullScreenMode(true);
   }

   public final void start() {
      running = true;
      (new Thread(this)).start();
   }

   public final void resume() {
      paused = false;
   }

   public static final void pause() {
      paused = true;
   }

   public final void stop() {
      running = false;
   }

   public final void run() {
      while(running) {
         long started = System.currentTimeMillis();
         if(!paused) {
            synchronized(this) {
               SkiJumpMidlet.tick();
            }

            repaint();
            serviceRepaints();
         }

         try {
            // Sleeps for whatever is left of an 83 ms frame, but at least 1 ms; for example, a 30
            // ms tick sleeps for 53 ms.
            Thread.sleep(Math.max(83 - (System.currentTimeMillis() - started), 1));
         } catch (InterruptedException e) {
            ;
         }
      }

   }

   protected final void paint(Graphics g) {
      SkiJumpMidlet.paint(g);
   }

   protected final synchronized void keyPressed(int keyCode) {
      lastAction = gameAction(keyCode);
      // Codes -6 and -7 act as the two soft buttons; GameHost.soft(0) and soft(1) send exactly
      // these codes.
      if(keyCode == -6) {
         SkiJumpMidlet.handlePointer(0);
      } else if(keyCode == -7) {
         SkiJumpMidlet.handlePointer(1);
      } else {
         SkiJumpMidlet.handleKey(keyCode);
      }

   }

   protected final void keyReleased(int keyCode) {
      // Any release clears the action, even while another key is still held down.
      lastAction = 0;
   }

   // bit flags: 1 up, 2 down, 4 left, 8 right, 16 fire
   public static final int gameAction(int key) {
      switch(key) {
      case KEY_NUM2:
         return 1;
      case KEY_NUM8:
         return 2;
      case KEY_NUM4:
         return 4;
      case KEY_NUM6:
         return 8;
      case KEY_NUM5:
         return 16;
      default:
         break;
      }

      switch(SkiJumpMidlet.canvas.getGameAction(key)) {
      case UP:
         return 1;
      case DOWN:
         return 2;
      case LEFT:
         return 4;
      case RIGHT:
         return 8;
      case FIRE:
         return 16;
      default:
         return 0;
      }
   }
}

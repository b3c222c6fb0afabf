/*
 * MIDlet entry point that measures the screen, builds the puzzle engine and the splash screen, and
 * passes pause and resume to the logo drawer, the engine and PuzzleCanvas.paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CubyQ extends MIDlet {
   private static PuzzleCanvas engine;
   private boolean paused;
   public static CubyQ instance;

   public CubyQ() {
      instance = this;
      // Runs first so PlatformJ's screen size and offsets are set before the engine and splash are
      // built.
      PlatformJ.detectPlatform();
      engine = new PuzzleCanvas(this);
      Display.getDisplay(this);
      paused = false;
      new splashCanvas(this, engine);
     }

   public void startApp() {
      // A resume that follows a pause restarts the logo drawing and the engine.
      if (paused) {
         GmodeLogo2Midp.resume();
         engine.onResume();
        }
      paused = false;
      if (PuzzleCanvas.paused) {
         PuzzleCanvas.paused = false;
        }
     }

   public void pauseApp() {
      paused = true;
      // Clears the logo's drawn flags so it is painted in full on return.
      GmodeLogo2Midp.resume();
      engine.onPause();
      PuzzleCanvas.paused = true;
     }

   public void destroyApp(boolean flag) { // Called when the player quits.
     }

   // Leave our application.
   public void quit() {
      destroyApp(false);
      notifyDestroyed();
     }
}

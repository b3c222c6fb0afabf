/*
 * Entry points for drawing the loading logo over GmodeLogo's shared state. draw records the
 * Graphics translation on its first call and centres on the screen. It then stores progress
 * through set and either paints the splash and bar once each after the retries run out, or paints
 * the background while they last. It returns 1 when it drew something. clear and clear2 black out
 * the whole screen and keep the caller's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GmodeLogo2Midp extends GmodeLogo {
   /**
    * Stays 0 until the first draw records the translation and centre.
    */
   private static int initialized = 0;
   // эмуляция смещение позиции на большие экраны
   private static int savedTranslateX;
   /**
    * Translation seen on the first draw; clear restores it rather than the one in force when clear
    * is called.
    */
   private static int savedTranslateY;
   // для восстановления изображения.
   private static int redrawFlag;

   public static void clear(Graphics g) {
      // для логотипа
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // Resets translation and clip to the full screen so the fill covers every pixel.
      g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
      g.setClip(0, 0, PlatformJ.screenWidth, PlatformJ.screenHeight);
      g.setColor(0x000000);
      g.fillRect(0, 0, PlatformJ.screenWidth, PlatformJ.screenHeight);
      // Restores the saved translation and then the caller's clip.
      g.translate(savedTranslateX, savedTranslateY);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
     }

   public static void clear2(Graphics g,Canvas canvas) {
      // для логотипа
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // Same steps as clear.
      g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
      g.setClip(0, 0, PlatformJ.screenWidth, PlatformJ.screenHeight);
      g.setColor(0x000000);
      g.fillRect(0, 0, PlatformJ.screenWidth, PlatformJ.screenHeight);
      g.translate(savedTranslateX, savedTranslateY);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
     }
    public static int draw(Graphics g, int current, int total) {
      return draw(g, current, total, null);
     }

   public static int draw(Graphics g, int current, int total, MIDlet logoMIDlet) {
      // Each call counts one attempt, so by the sixth call at the latest retryCount passes 5 and
      // the splash path runs.
      retryLoad();
      boolean drawn = false;
      if (initialized == 0) {
         savedTranslateX = g.getTranslateX();
         savedTranslateY = g.getTranslateY();
         setCenter(PlatformJ.screenWidth, PlatformJ.screenHeight);
         logoDrawn = false;
         initialized = 1;
        }
      set(current, total);
      if (logoDrawn && progressDrawn) {
         // восстановление смещения для больших экранов
         g.translate(PlatformJ.offsetX - g.getTranslateX(), PlatformJ.offsetY - g.getTranslateY());
        }
      if (retryCount > 5) {
         // попытки исчерпаны: рисуются заставка и прогресс
         if (logoDrawn == false) {
            // Receives the centre as width and height; drawSplash doubles them back.
            drawSplash(g, centerX, centerY, logoMIDlet);
           }
         if (progressDrawn == false) {
            drawProgressBar(g);
            drawn = true;
           }
        }
      else {
         // попытки не исчерпаны: следующая только после периода времени
         if (System.currentTimeMillis() > nextRetryTime) {
            retryLoad();
           }
         if (!logoReady) {
            drawBackground(g, centerX, centerY);
            drawn = true;
           }
        }

      return drawn ? 1 : 0;
     }

   public static void draw(Graphics g, MIDlet displayableMIDlet) {
      draw(g, -1, -1, displayableMIDlet);
     }

   public static void draw(Graphics g) {
      draw(g, -1, -1);
     }

   public static void set(int current, int total) {
      // -1 leaves a value unchanged, so draw(g) with -1, -1 alters nothing.
      if (total != -1) {
         GmodeLogo2Midp.progressTotal = total;
        }
      if (current != -1) {
         if (GmodeLogo2Midp.progressValue != current) {
            GmodeLogo2Midp.progressValue = current;
            // отметка в false перерисовывает изображение
            progressDrawn = false;
           }
        }
     }

   public static void resume() {
      // Also clears the drawn flags through GmodeLogo.resume so the next draw repaints.
      redrawFlag = 1;
      GmodeLogo.resume();
     }

   public static void setRedrawFlag(int flag) {
      redrawFlag = flag;
     }

   public static int getRedrawFlag() {
      return redrawFlag;
     }

   public static void setCounter(int count) {
      // Unlike set, this marks the bar for repainting even when the count is unchanged.
      progressValue = count;
      progressDrawn = false;
     }

   public static int getCounter() {
      return progressValue;
     }

}

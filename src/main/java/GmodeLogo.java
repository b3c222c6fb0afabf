import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Draws a loading splash and a progress bar from static state shared with GmodeLogo2Midp.
 * retryLoad counts attempts and sets the time of the next one. Once more than five are counted,
 * GmodeLogo2Midp draws the splash and bar. logoDrawn and progressDrawn record what has been
 * painted so it is not painted again each frame, and resume clears them.
 */
public class GmodeLogo {

   private static int[] logoRuns = new int[0];

   static int centerX;
   static int centerY;
   static int progressTotal;
   static int progressValue;

   static boolean logoDrawn = false;
   static boolean progressDrawn = false;

   static int retryCount = 0;
   static long nextRetryTime = 0L;
   static boolean logoReady = false;
   private static Image logoImage;

   GmodeLogo() {
     }

   static void retryLoad() {
      // Stops once six attempts are counted.
      if (retryCount > 5)
         return;
      boolean ok = false;
      retryCount++;
      logoImage = null;
      // The loop body returns on its first pass, so a call adds one to retryCount and schedules
      // the next attempt 1000 ms ahead (i = 1).
      for (int i = 1; i <= 9; i++) {
         ok = true;
         if (ok) {
            nextRetryTime = System.currentTimeMillis() + i * 1000;
            logoReady = false;
            return;
           }
        }
      retryCount++;
     }

   static void resume() {
      logoDrawn = false;
      progressDrawn = false;
      logoReady = false;
    }

   /**
    * Halves its arguments, so passing the screen size gives its centre: 240x320 yields 120, 160.
    */
   static void setCenter(int centerX, int centerY) {
      GmodeLogo.centerX = centerX / 2;
      GmodeLogo.centerY = centerY / 2;
     }

   static void drawBackground(Graphics graphics, int width, int height) {
     }

   static void drawSplash(Graphics g, int width, int height, MIDlet logoMIDlet) {
      // GmodeLogo2Midp passes centerX and centerY as width and height, which is why sizes below
      // are doubled back to the full screen.
      int translateX = g.getTranslateX();
      int translateY = g.getTranslateY();
      // Undoes the current translation so drawing uses screen coordinates.
      g.translate(0 - translateX, 0 - translateY);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, width << 1, height << 1);

      try {
         g.setColor(0xFF0000);
         g.drawString("Загрузка...", centerX, centerY + 15, Graphics.HCENTER | Graphics.TOP);
         logoImage = null;
      }
      catch (Exception ex) {
      }
      int fg = 0x44ABD1;
      g.setColor(fg);
      // Rows start 56 px left of centre and 8 px below it.
      int x = width - 7 * 8;
      int y = height + 8;
      int[] data = logoRuns;
      int p = 0;
      for (; p < data.length; p++) {
         int dx;
         // Each entry packs a gap and a run: 773 (0x0305) starts 3 px after the previous run's end
         // and draws 5 px; -1 ends the row.
         while ((dx = data[p]) != -1) {
            int x1 = x + dx / 256;
            int x2 = x1 + dx % 256;
            g.drawLine(x1, y, x2 - 1, y);
            x = x2;
            p++;
         }
         x = width - 7 * 8;
         y++;
      }

      Font font = Font.getDefaultFont();
      int nameX = width;
      // The name goes at bottom centre, one font height from the edge; the version goes top right,
      // 8 px in.
      int nameY = (height << 1) - font.getHeight();

      int versionX = (width << 1) - 8;
      int versionY = 2;

      drawAppProperty(g, nameX, nameY, logoMIDlet, "MIDlet-Name", 0xFF00, 0x44, Graphics.TOP | Graphics.HCENTER);
      drawAppProperty(g, versionX, versionY, logoMIDlet, "MIDlet-Version", 0xFF0000, 0x44, Graphics.TOP | Graphics.RIGHT);
      logoDrawn = true;
     }

   private static void drawAppProperty(Graphics g, int x, int y, MIDlet logoMIDlet, String key, int color, int colorBG, int anchor) {
      // Draws nothing without a MIDlet or when the property is absent; the text gets a 1 px shadow
      // in colorBG first.
      if (logoMIDlet == null) return;
      String value;
      if ((value = logoMIDlet.getAppProperty(key)) == null) return;
      g.setColor(colorBG);
      g.drawString(value, x + 1, y + 1, anchor);
      g.setColor(color);
      g.drawString(value, x, y, anchor);
     }

   static void drawProgressBar(Graphics g) {
      // progressTotal must be non-zero. Example: value 30 of 120 gives 25%; on a 240 px screen the
      // bar is 220 wide and the fill is 220*25/100-1 = 54.
      int percent = progressValue * 100 / progressTotal;

      int x = centerX;
      int y = centerY - 1;
      g.setColor(0x664444);
      g.fillRect(10, y, (x << 1) - 20, 3);
      g.setColor(0x4488AA);
      g.drawRect(9, y, (x << 1) - 20, 3);
      g.setColor(0xFF4488);
      g.fillRect(10, y + 1, ((x << 1) - 20) * percent / 100 - 1, 2);
      progressDrawn = true;
     }
}

/*
 * Base for a canvas game loop that draws into an off-screen image the size of the screen, which
 * renderFrame copies to the display. run calls mainProgram forever, pads each pass to at least 100
 * ms, waits while Canvas.paused is set, then requests garbage collection. Helpers read resources
 * into byte arrays, build images from a split format, and busy-wait.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GmodeSystemJ extends Canvas implements Runnable {
   private Image buffer;
   static final int fontHeight;
   static final int lineSpacing;
   Graphics bufferGraphics;
   static Font defaultFont;

   static {
      defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = defaultFont.getHeight();
      // Line height used for text: font height plus 8 px.
      lineSpacing = fontHeight + 8;
     }

   GmodeSystemJ() {
      // PlatformJ.detectPlatform must have run first so the screen size is set.
      buffer = Image.createImage(PlatformJ.screenWidth, PlatformJ.screenHeight);
      bufferGraphics = buffer.getGraphics();
     }

   void onResume() {
     }

   void onPause() {
     }

   public void run() {
      while (true) {
         long startTime = System.currentTimeMillis();
         mainProgram();
         long time = System.currentTimeMillis() - startTime;
         // Example: a 30 ms pass sleeps 70 ms more.
         if (time < 100) {
            try {
               Thread.sleep(100 - time);
              }
            catch (InterruptedException ex) {
              }
           }
         // paused is Canvas's static flag; the loop yields until it is cleared.
         while (paused) {
            Thread.yield();
           }
         System.gc();
        }
     }

   public void mainProgram() {
     }

   final protected void renderFrame(Graphics aG) {
      aG.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
     }

   public byte[] readResource(String name) {
      try {
         // A missing resource gives a null stream; the exception it causes is caught and null is
         // returned.
         InputStream res = this.getClass().getResourceAsStream(name);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         int i;
         for (i = res.read(); i >= 0; i = res.read()) {
            bos.write(i);
           }
         res.close();
         return bos.toByteArray();
        }
      catch (Exception ex) {
        }
      return null;
     }

   static Image readImage(InputStream stream, byte[] buffer1, byte[] buffer2) {
      try {
         // Reads two big-endian 16-bit values: where the data goes in buffer2 and how many bytes
         // follow.
         int offset = (stream.read() << 8) + stream.read();
         int length = (stream.read() << 8) + stream.read();
         new DataInputStream(stream).readFully(buffer1, 0, length);
         // The first offset bytes of buffer2 are kept as they are. Example: offset 10 and length
         // 200 copy buffer1[0..199] to buffer2[10..209], and the image is decoded from 210 bytes.
         for (int i = offset; i < offset + length; i++) {
            buffer2[i] = buffer1[i - offset];
           }
         return Image.createImage(buffer2, 0, offset + length);
        }
      catch (Exception ex) {
        }
      return null;
     }

   final void delay(int delay) {
      // Each 50 ms asked for becomes one busy wait of just over 10 ms; delay(500) runs ten.
      delay /= 50;
      for (int i = delay; i > 0; i--) {
         long currentTime = System.currentTimeMillis();
         while (!hasElapsed(currentTime, 10)) {
           }
        }
     }

   static boolean hasElapsed(long startTime, int timeInterval) {
      // True only once strictly more than timeInterval ms have passed.
      return System.currentTimeMillis() - startTime > timeInterval;
     }

   static long currentTime() {
      return System.currentTimeMillis();
     }
}

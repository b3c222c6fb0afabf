/*
 * Full-screen base canvas that hands painting to a subclass's renderFrame and keeps key state in
 * one static bit mask, keypadState. Pressed and repeated keys set the bit that keyToAction picks,
 * and released keys clear it. getKeypadState returns the mask directly, and getDeviceState returns
 * it only for the matching device type. Every key callback runs under this canvas's lock.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {

   /**
    * Raw codes of the left and right soft keys; keyToAction maps them to bits 17 and 18.
    */
   private static int leftSoftKeyCode = -6; // 0xFFFFFFFA
   private static int rightSoftKeyCode = -7; // =0xFFFFFFF9

   static boolean paused = false;
   static int keypadState = 0;
   /**
    * getDeviceState hands out the key mask only when asked for this type.
    */
   static int deviceType = 3;

   Canvas() {
      setFullScreenMode(true);
    }

   // подклассы должны переопределить его как protected
   protected abstract void renderFrame(Graphics graphics);

   protected void paint(Graphics aG) {
      renderFrame(aG);
     }

   public static int getKeypadState() {
      return keypadState;
     }

   protected synchronized void keyPressed(int i) {
      // Example: KEY_NUM5 maps to 5, so keypadState gains 32 and keeps it until the key is
      // released.
      int code = keyToAction(i);
      // Unmapped keys give -1 and are ignored; 1 << -1 would set the sign bit.
      if (code >= 0) keypadState |= 1 << code;
      onKeyPressedHook();
     }

   protected synchronized void keyReleased(int i) {
      int code = keyToAction(i);
      keypadState &= ~(1 << code);
      onKeyReleasedHook();
     }

   protected synchronized void keyRepeated(int i) {
      int code = keyToAction(i);
      if (code >= 0) keypadState |= 1 << code;
      onKeyRepeatedHook();
     }

   private  synchronized void onKeyPressedHook() {
     }

   private  synchronized void onKeyReleasedHook() {
     }

   private synchronized void onKeyRepeatedHook() {
     }

   // код клавиши -> номер бита в keypadState
   protected final synchronized int keyToAction(int code) {
      int key = -1;
      // Code 0 gets its own bit, 22; -8, -10 and -12 below map to -1 explicitly, so they skip the
      // game-action lookup.
      if (code == 0) key = 22;
      else if (code == KEY_NUM1) key = 1;
      else if (code == KEY_NUM2) key = 2;
      else if (code == KEY_NUM3) key = 3;
      else if (code == KEY_NUM4) key = 4;
      else if (code == KEY_NUM5) key = 5;
      else if (code == KEY_NUM6) key = 6;
      else if (code == KEY_NUM7) key = 7;
      else if (code == KEY_NUM8) key = 8;
      else if (code == KEY_NUM9) key = 9;
      else if (code == KEY_STAR) key = 10;
      else if (code == KEY_NUM0) key = 0;
      else if (code == KEY_POUND) key = 11;
      else if (code == leftSoftKeyCode) key = 17;  // 0xFFFFFFFA-SK1
      else if (code == rightSoftKeyCode) key = 18; // 0xFFFFFFF9-SK2
      else if (code == -8) key = -1;
      else if (code == -10) key = -1;
      else if (code == -12) key = -1;
      else {
         int i;
         // Other codes fall back to their game action: FIRE and 0 (no game action) both give bit
         // 16, and the four directions give bits 12 to 15.
         if ((i = getGameAction(code)) == FIRE) key = 16;
         else if (i == 0) key = 16;
         else if (i == Canvas.UP) key = 12;
         else if (i == Canvas.DOWN) key = 15;
         else if (i == Canvas.LEFT) key = 13;
         else if (i == Canvas.RIGHT) key = 14;
       }

      return key;
     }

   public static int getDeviceState(int device_type) {
      // прямое сравнение
      // не может управлять одновременно 2 или более portable device
      if (device_type == deviceType)
         return keypadState;
      return 0;
     }

   /**
    * serviceRepaints blocks until the queued repaint has been painted, so the frame is on screen
    * when this returns.
    */
   public void repaint2() {
      repaint();
      serviceRepaints();
     }
}

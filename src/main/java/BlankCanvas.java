/*
 * Empty full-screen canvas; PlatformJ builds one to read the screen size.
 */
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas {
   BlankCanvas() { }
   protected final void renderFrame(Graphics g) { }
}

/*
 * Full-screen pause screen showing a prompt and an OK label at bottom left. The left soft key, or
 * a tap in the bottom-left corner, clears the pause flag, restores the game state and shows the
 * return screen again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class pause extends javax.microedition.lcdui.Canvas{
  private Displayable returnScreen;
  /**
   * Starts true; cleared when play resumes.
   */
  public static boolean pause = true;

  public pause(Displayable m) {
    returnScreen = m;
    setFullScreenMode(true);
  }

  protected final synchronized void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0xFFFFFF);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString("Пауза: жми OK", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
      g.drawString("OK", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
  }

  protected final synchronized void keyPressed(int code){
      if (code == -6) {
        pause=false;
        ((PuzzleCanvas)returnScreen).restoreState();
        Display.getDisplay(CubyQ.instance).setCurrent(returnScreen);
      }
  }

  protected final void pointerPressed(int x, int y) {
    // Only the bottom-left 50x30 px area responds.
    if(x < 50 && y > getHeight() - 30){
      keyPressed(-6);
      System.out.println("pointerPressed left softKey");
    }
  }
}

/*
 * Full-screen promotional canvas that, while shown, sets PuzzleCanvas.inMoreGame and has the sound
 * player released. The soft keys are handled in both forms, and taps in the bottom corners stand
 * in for them.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Promotional screen; standalone is true when there is no screen to go back to, and the Displayable
 * form returns to the game.
 */
public final class moreGame extends javax.microedition.lcdui.Canvas{
  /**
   * Loaded on the first paint and kept for later paints.
   */
  private transient Image logoImage;// лого
  private transient Image leftCornerImage;
  private transient Image rightCornerImage;
  private transient Image centerButtonImage;
  private boolean standalone = true;
  private Displayable ret;
  public moreGame() {
    setFullScreenMode(true);
    PuzzleCanvas.inMoreGame = true;
    GameSound.releasePlayer();
  }
  public moreGame(Displayable m) {
    this();
    standalone = false;
    ret = m;
  }

  protected final synchronized void paint(Graphics g) {
    try {
      if(standalone) {
        // The standalone form loads and draws only this image, at the top-left corner.
        if(logoImage == null)
          logoImage = Image.createImage("/gp/203.png");
        g.drawImage(logoImage, 0, 0, 0);
        return;
      }
      // If any image is missing, all four are loaded again.
      if(logoImage==null || leftCornerImage==null || rightCornerImage==null || centerButtonImage == null) {
        logoImage = Image.createImage("/gp/204.png");//лого
        leftCornerImage = Image.createImage("/gp/200.png");//левыйнижнийугол
        rightCornerImage = Image.createImage("/gp/201.png");//правыйнижнийугол
        centerButtonImage = Image.createImage("/gp/202.png");//центрнижнийкнопка
      }
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.drawImage(logoImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);//лого
      // The button's top edge sits 33 px above the bottom.
      g.drawImage(centerButtonImage, getWidth()/2, getHeight()-33, Graphics.TOP | Graphics.HCENTER);//центрнижнийкнопка
      g.drawImage(rightCornerImage, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);//правыйнижнийугол
      g.drawImage(leftCornerImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);//левыйнижнийугол
    } catch (Exception e) {
      // A failed load is printed, and the screen keeps whatever was drawn before it.
      e.printStackTrace();
    }
  }

  protected final synchronized void keyPressed(int code){
    System.out.println(code);
    if(standalone){
      // -6 and -7 are the left and right soft-key codes that Canvas also uses.
      if (code == -6) {
        Jump2WapThread jt =new Jump2WapThread(true);
        jt.start();
      }
      if (code == -7) {
        CubyQ.instance.quit();
      }
    }else{
        if (code == -6) {
          Jump2WapThread jt =new Jump2WapThread(true);
          jt.start();
        }
      if (code == -7) {
        // Cleared before the return screen is shown again.
        PuzzleCanvas.inMoreGame = false;
        Display.getDisplay(CubyQ.instance).setCurrent(ret);
        if(PuzzleCanvas.soundEnabled)
          GameSound.playBgm(12, -1);//bg
      }
    }
  }
  protected final void pointerPressed(int x, int y) {
    // Taps within 50 px of a side and 30 px of the bottom act as that soft key.
    if(x < 50 && y > getHeight() - 30){
      keyPressed(-6);
      System.out.println("pointerPressed left softKey");
    }
    else if(x > getWidth() - 50 && y > getHeight() - 30){
       keyPressed(-7);
       System.out.println("pointerPressed right softKey");
     }
  }

}

/**
 * Thread that starts a DelayedQuit, asks the platform to open a fixed web address, and, when
 * quitAfterJump is set, also quits after one more second.
 */
public class Jump2WapThread extends Thread {
   private  boolean quitAfterJump = false;

   public  Jump2WapThread(boolean quitAfterJump) {
      this.quitAfterJump = quitAfterJump;
     }

   public void run()  {
      try {
         new Thread(new DelayedQuit(this)).start();
         CubyQ.instance.platformRequest("http://wap.games.example/gamecms/go/jpgd");
         if (this.quitAfterJump) {
            sleep(1000L);        
            CubyQ.instance.quit();
           }
        }
      catch (Exception e) {
        }
     }
}

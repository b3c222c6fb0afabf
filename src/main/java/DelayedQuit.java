/**
 * Runnable that waits 500 ms and then quits through CubyQ.instance; its argument is never read.
 */
final class DelayedQuit implements Runnable {
   DelayedQuit(Jump2WapThread thread) { }
   public final void run() {
      try {
         Thread.sleep(500L);
         CubyQ.instance.quit();
        } catch (InterruptedException ex) {
           ex.printStackTrace();
          }
     }
}

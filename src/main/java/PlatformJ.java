/**
 * Holds screen size, centring offsets and soft-key count, all filled by detectPlatform. It
 * measures a BlankCanvas and centres a 240x320 area: 360x640 gives offsets 60 and 160, while
 * offsetY stays 0 at heights up to 320. The Platform property, or T720 when absent, sets
 * softKeyNum to 1 if it contains a listed name, else 2.
 */
public class PlatformJ {

   static int screenWidth;
   static int screenHeight;
   static int offsetX;
   static int offsetY;
   public static int softKeyNum;

   private static String platformName;
   private static final String[] knownPlatforms = {
                              "Nokia7650",
                              };

   PlatformJ() {
      detectPlatform();
     }

   static void detectPlatform() {
      Canvas c = new BlankCanvas();
      String str = System.getProperty("Platform");
      if (str == null) str = "T720";
      screenWidth = c.getWidth();
      screenHeight = c.getHeight();
      offsetX = (screenWidth - 240) / 2;
      System.gc();
      if (screenHeight > 320) {
         offsetY = (screenHeight - 320) / 2;
        }
      else {
         offsetY = 0;
        }
      // по умолчанию 2
      softKeyNum = 2;
      platformName = str;
      if (platformName == null) return;
      for (int i = 0; i < knownPlatforms.length; i++) {
         if (platformName.indexOf(knownPlatforms[i]) >= 0) {
            softKeyNum = 1;
            return;
           }
        }
     }
}

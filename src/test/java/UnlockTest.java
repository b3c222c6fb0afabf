/*
 * Starts with Легко finished and Расширенный at its last level, 40, and clears that level in two
 * rounds of pushes. It checks that hardUnlocked is set and saved as the fourth byte, and that the
 * result screen's right soft key opens Тайна's browser.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Clearing Расширенный's last level with Легко complete unlocks Тайна and offers it. */
public class UnlockTest {
    @Test
    public void lastLevelUnlocksSecretMode() throws Exception {
        Phone.start(11, 40, 0);
        Phone.openBrowser(1);
        Phone.press(Phone.LEFT);
        assertEquals(40, Phone.game("currentLevel"));
        Phone.play();
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitState(2);
        // One stone remains after the first push, so the level is not cleared yet.
        assertEquals(1, Phone.game("stonesLeft"));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        Phone.waitState(4);
        Phone.press(Phone.FIRE);
        Phone.waitState(8);
        assertTrue(Phone.flag("hardUnlocked"));
        assertArrayEquals(new byte[]{0, 11, 41, 1}, Phone.progress());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(7);
        assertEquals(2, Phone.game("levelIndex"));
        assertEquals(1, Phone.game("currentLevel"));
    }
}

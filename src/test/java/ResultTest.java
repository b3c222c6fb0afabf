/*
 * Clears Легко's last level twice. From the result screen (state 8), the right soft key leads to
 * the next mode's browser and FIRE leads back to the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** After a mode's last level the result screen offers the next mode or the title. */
public class ResultTest {
    private static void clearLastEasyLevel() throws Exception {
        Phone.openBrowser(0);
        // LEFT from level 1 wraps to the highest unlocked level, 10.
        Phone.press(Phone.LEFT);
        assertEquals(10, Phone.game("currentLevel"));
        Phone.play();
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitState(4);
        Phone.press(Phone.FIRE);
        Phone.waitState(8);
    }

    @Test
    public void resultScreenGoesToNextModeOrTitle() throws Exception {
        Phone.start(10, 1, 0);
        clearLastEasyLevel();
        assertEquals(11, Phone.game("maxLevelA"));
        // Finishing Легко alone leaves hardUnlocked false.
        assertFalse(Phone.flag("hardUnlocked"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(7);
        assertEquals(1, Phone.game("levelIndex"));
        assertEquals(1, Phone.game("currentLevel"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(12);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
        clearLastEasyLevel();
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        assertFalse(Phone.flag("inGame"));
    }
}

/*
 * With saved progress 3, 1, 0, checks four things: the mode list cycles over two entries, the
 * browser cycles over the unlocked levels, re-entering the browser starts again at level 1, and
 * FIRE starts that level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The mode list skips the locked Тайна, the level browser wraps within the unlocked levels. */
public class ModeLevelTest {
    @Test
    public void chooseModeBrowseWrapAndStartLevel() throws Exception {
        Phone.start(3, 1, 0);
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.game("levelIndex"));
        Phone.press(Phone.DOWN);
        // DOWN from index 1 wraps to 0, passing over the locked index 2.
        assertEquals(0, Phone.game("levelIndex"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.game("levelIndex"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(7);
        assertEquals(1, Phone.game("currentLevel"));
        // RIGHT wraps from 3 back to 1, so maxLevelA 3 bounds the browser.
        for (int level : new int[]{2, 3, 1}) {
            Phone.press(Phone.RIGHT);
            assertEquals(level, Phone.game("currentLevel"));
        }
        Phone.press(Phone.LEFT);
        assertEquals(3, Phone.game("currentLevel"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(12);
        Phone.press(Phone.FIRE);
        Phone.waitState(7);
        assertEquals(1, Phone.game("currentLevel"));
        Phone.press(Phone.FIRE);
        // Starting a level passes through states 14 and 5 before play state 2.
        Phone.waitFor(() -> Phone.state() == 14);
        Phone.waitFor(() -> Phone.state() == 5);
        Phone.waitState(2);
        assertEquals(3, Phone.cell(4, 4));
    }
}

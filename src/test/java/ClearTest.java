import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A cleared level is saved and select goes on to the next level. */
public class ClearTest {
    @Test
    public void clearedLevelIsSavedAndNextLevelStarts() throws Exception {
        Phone.start(false);
        Phone.level(1);
        // Right then fire pushes the stone onto the goal. The level is then cleared and reaches
        // state 4.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitState(4);
        // The bytes are the sound flag and the three modes' reached levels; Легко's has moved to
        // 2.
        assertArrayEquals(new byte[]{0, 2, 1, 0}, Phone.progress());
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        assertEquals(2, Phone.game("currentLevel"));
        assertEquals(7, Phone.cell(4, 7));
    }
}

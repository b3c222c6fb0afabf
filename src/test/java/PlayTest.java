/*
 * Plays level 1 of Легко: a step down and back, a turn to the right, and a push that empties cell
 * (4,4) and leaves no stones.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The player walks and turns, and a push slides the stone onto the goal. */
public class PlayTest {
    @Test
    public void walkTurnAndPushStoneOntoGoal() throws Exception {
        Phone.start(false);
        Phone.level(1);
        Phone.press(Phone.DOWN);
        assertEquals(5, Phone.game("playerRow"));
        Phone.press(Phone.UP);
        assertEquals(4, Phone.game("playerRow"));
        Phone.press(Phone.RIGHT);
        assertEquals(3, Phone.game("facing"));
        assertEquals(3, Phone.game("playerCol"));
        Phone.press(Phone.FIRE);
        // Either state 13 or state 4 ends the wait; the board is checked the same way in both.
        Phone.waitFor(() -> Phone.state() == 13 || Phone.state() == 4);
        assertEquals(0, Phone.cell(4, 4));
        assertEquals(0, Phone.game("stonesLeft"));
    }
}

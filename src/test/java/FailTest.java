import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A stone lost in a hole fails; select replays the level, back goes to the menu. */
public class FailTest {
    private static void loseStoneInHole() throws Exception {
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.FIRE);
        Phone.waitState(6);
    }

    @Test
    public void failReplayAndBack() throws Exception {
        // Легко progress 3 makes level 3 reachable from the browser.
        Phone.start(3, 1, 0);
        Phone.level(3);
        loseStoneInHole();
        // Fire on the fail screen replays the level, putting the board and the player back at the
        // start.
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        assertEquals(3, Phone.cell(4, 3));
        assertEquals(6, Phone.game("playerCol"));
        loseStoneInHole();
        // Soft right on the fail screen leaves for the main menu, which also ends the game.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
        assertFalse(Phone.flag("inGame"));
    }
}

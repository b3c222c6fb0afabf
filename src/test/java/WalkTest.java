/*
 * Walks level 5 and checks facing and position after each key; a key toward a blocked cell only
 * turns the player.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Walking: water, holes, blocks and walls stop the player; arrows and goals do not. */
public class WalkTest {
    private static void step(int key, int facing, int row, int col) throws Exception {
        Phone.press(key);
        assertEquals(facing, Phone.game("facing"));
        assertEquals(row, Phone.game("playerRow"));
        assertEquals(col, Phone.game("playerCol"));
    }

    @Test
    public void blockedByWaterHoleBlockWallNotByArrowGoal() throws Exception {
        Phone.start(5, 1, 0);
        Phone.level(5);
        // The keys set these facing codes: 0 for down, 1 for up, 2 for left and 3 for right.
        step(Phone.LEFT, 2, 3, 2);
        step(Phone.UP, 1, 3, 2);
        step(Phone.DOWN, 0, 3, 2);
        step(Phone.RIGHT, 3, 3, 3);
        step(Phone.RIGHT, 3, 3, 4);
        step(Phone.RIGHT, 3, 3, 4);
    }
}

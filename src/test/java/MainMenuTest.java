/*
 * Walks the title carousel both ways, then opens the first item into the mode list and returns.
 * Finally it checks that back on the title raises the exit prompt, overlay 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The title menu steps through its items, opens them, and back asks to exit. */
public class MainMenuTest {
    @Test
    public void stepsThroughItemsOpensAndAsksToExit() throws Exception {
        Phone.start(false);
        for (int item : new int[]{4, 5, 6, 7, 9, 0}) {
            Phone.press(Phone.RIGHT);
            assertEquals(item, Phone.game("menuChoice"));
        }
        // LEFT from item 0 wraps to the last item, 9.
        Phone.press(Phone.LEFT);
        assertEquals(9, Phone.game("menuChoice"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.game("overlayMode"));
    }
}

/*
 * Exercises the in-game menu choices in turn, using playerRow to tell whether the level kept or
 * lost the player's step. Resume keeps row 5, and restart restores row 4 after a confirm. Settings
 * returns to the menu with inGame still set, and Главное меню leaves the game after a confirm.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Back while playing opens the in-game menu: resume, restart, settings, title. */
public class InGameMenuTest {
    @Test
    public void resumeRestartSettingsAndTitle() throws Exception {
        Phone.start(false);
        Phone.level(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
        assertTrue(Phone.flag("inGame"));
        assertEquals(1, Phone.game("menuChoice"));
        // Only the first six slots are compared; the five items are followed by -1.
        int[] items = Arrays.copyOf((int[]) Phone.get("PuzzleCanvas", null, "visibleItems"), 6);
        assertArrayEquals(new int[]{1, 2, 5, 6, 8, -1}, items);
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        assertEquals(5, Phone.game("playerRow"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
        Phone.choose(2, Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Restart asks first through overlay 4, and the left soft key confirms it.
        assertEquals(4, Phone.game("overlayMode"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(2);
        assertEquals(4, Phone.game("playerRow"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
        Phone.choose(5, Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(15);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
        assertTrue(Phone.flag("inGame"));
        Phone.choose(8, Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Leaving for the title asks first through overlay 2.
        assertEquals(2, Phone.game("overlayMode"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.state() == 10 && !Phone.flag("inGame"));
    }
}

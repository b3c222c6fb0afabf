/*
 * Has the host pause and resume the MIDlet, which then shows the pause screen in state 110; that
 * screen's left soft key returns to play. This is checked once mid-level and once after a visit to
 * the promo screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The host pauses and resumes the MIDlet; the pause screen's OK returns to the game. */
public class PauseTest {
    private static void pauseAndResume() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor(() -> Phone.showing("pause"));
        assertEquals(110, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.showing("PuzzleCanvas"));
        assertEquals(2, Phone.state());
    }

    @Test
    public void pauseScreenReturnsToTheLevelAlsoAfterMoreGames() throws Exception {
        Phone.start(false);
        Phone.level(1);
        Phone.press(Phone.DOWN);
        pauseAndResume();
        // Row 5, from the DOWN before the pause, becomes 4: the position survived and keys still
        // work.
        Phone.press(Phone.UP);
        assertEquals(4, Phone.game("playerRow"));

        Phone.toTitle();
        Phone.choose(4, Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.showing("moreGame"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
        Phone.choose(0, Phone.LEFT);
        Phone.level(1);
        pauseAndResume();
    }
}

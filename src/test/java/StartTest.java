/*
 * Boots and answers the sound prompt with sound on, then waits for the logo effect to start. On
 * the title menu it checks that sound is on, oldBGM is 12 with its player started, and the first
 * item is chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Title, sound prompt, logo animation, loading, main menu with the title music. */
public class StartTest {
    @Test
    public void soundOnReachesMainMenuWithTitleMusic() throws Exception {
        Phone.boot();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("splashCanvas", null, "showLogoEffect")));
        Phone.waitState(10);
        assertEquals(true, Phone.get("PuzzleCanvas", null, "soundEnabled"));
        assertEquals(12, Phone.get("GameSound", null, "oldBGM"));
        Object player = Phone.get("GameSound", null, "player");
        assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) player).getState());
        assertEquals(0, Phone.game("menuChoice"));
        // HelpTest reads helpTitles[4], so at least five titles are needed.
        assertTrue(((Object[]) Phone.get("PuzzleCanvas", null, "helpTitles")).length >= 5);
    }
}

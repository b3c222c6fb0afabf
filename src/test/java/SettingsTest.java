/*
 * Toggles Звук with FIRE and RIGHT, checking the saved record after each, then confirms Сброс. The
 * reset returns progress to 1, 1, 0 and keeps the sound flag. When reached from the in-game menu,
 * Сброс opens no prompt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Звук toggles and is saved; Сброс resets the progress, and is greyed during a game. */
public class SettingsTest {
    @Test
    public void toggleSoundResetProgressAndNoResetInGame() throws Exception {
        Phone.start(5, 3, 0);
        Phone.choose(5, Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(15);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("soundEnabled"));
        assertArrayEquals(new byte[]{1, 5, 3, 0}, Phone.progress());
        Phone.press(Phone.RIGHT);
        // The record bytes are the sound flag, then maxLevelA, maxLevelB and maxLevelC, in the
        // order Phone.saveProgress writes them.
        assertArrayEquals(new byte[]{0, 5, 3, 0}, Phone.progress());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(3, Phone.game("overlayMode"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(10);
        assertArrayEquals(new byte[]{0, 1, 1, 0}, Phone.progress());

        Phone.choose(0, Phone.RIGHT);
        Phone.level(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
        Phone.choose(5, Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(15);
        Phone.press(Phone.DOWN, Phone.FIRE);
        // No overlay appears and the state is still 15: the reset is ignored during a game.
        assertEquals(0, Phone.game("overlayMode"));
        assertEquals(15, Phone.state());
    }
}

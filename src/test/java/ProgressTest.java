import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Saved progress is loaded at start; the sound prompt's choice wins over the saved flag. */
public class ProgressTest {
    @Test
    public void savedProgressLoadsAndPromptChoiceWins() throws Exception {
        Phone.boot();
        // Progress is saved with sound on, yet answering the prompt with soft right turns sound
        // off.
        Phone.saveProgress(true, 4, 7, 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
        assertEquals(false, Phone.flag("soundEnabled"));
        assertEquals(4, Phone.game("maxLevelA"));
        assertEquals(7, Phone.game("maxLevelB"));
        assertEquals(2, Phone.game("maxLevelC"));
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        // With the third byte set Тайна is offered, so two downs reach mode 2 instead of wrapping.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.game("levelIndex"));
    }
}

/*
 * Walks the exit confirmation from the title menu. The Выход item and the back key both raise
 * overlay 1, and the left soft key cancels it. Confirming shows the standalone promo screen, whose
 * right soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Выход and back ask first; cancel stays, the promo screen's right soft quits. */
public class ExitTest {
    @Test
    public void exitPromptCancelThenPromoQuits() throws Exception {
        Phone.start(false);
        Phone.choose(9, Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.game("overlayMode"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.game("overlayMode"));
        assertEquals(10, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.game("overlayMode"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.showing("moreGame"));
        assertEquals(true, Phone.get("moreGame", Phone.current(), "standalone"));
        Object game = Phone.midlet();
        Phone.press(Phone.SOFT_RIGHT);
        // The quit shows up as the emulator's current MIDlet no longer being the captured object.
        Phone.waitFor(() -> Phone.midlet() != game);
    }
}

/*
 * Visits the promo screen twice from the title menu with sound on. Its right soft key returns to
 * the menu with the music player started again. Its left soft key ends the MIDlet, after the
 * emulator reports the link it was asked to open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The promo screen returns to the menu and its music, or opens the link and quits. */
public class MoreGamesTest {
    @Test
    public void promoReturnsOrOpensLinkAndQuits() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // Collects each emulator message as title plus text for the final check.
        Message.addListener((level, title, text, throwable) -> messages.add(title + " " + text));
        Phone.start(true);
        Phone.choose(4, Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.showing("moreGame"));
        assertEquals(true, Phone.get("PuzzleCanvas", null, "inMoreGame"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.showing("PuzzleCanvas"));
        assertEquals(false, Phone.get("PuzzleCanvas", null, "inMoreGame"));
        assertEquals(Player.STARTED, ((Player) Phone.get("GameSound", null, "player")).getState());

        // menuChoice is still the promo item, so FIRE reopens it.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.showing("moreGame"));
        Object game = Phone.midlet();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.midlet() != game);
        assertTrue(messages.toString(), messages.toString().contains("http://wap.games.example/gamecms/go/jpgd"));
    }
}

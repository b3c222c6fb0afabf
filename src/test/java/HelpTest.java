/*
 * Opens help section 2 from the help list, scrolls it, and goes back with the selection kept. It
 * then checks that the Об игре item shows the fifth help title. Each screen is left with the right
 * soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help list opens a section that scrolls; Об игре shows the fifth section. */
public class HelpTest {
    @Test
    public void helpListPageScrollAndAbout() throws Exception {
        Phone.start(false);
        // Read before navigating, so the expected headers come from the game's own table.
        String[] titles = (String[]) Phone.get("PuzzleCanvas", null, "helpTitles");
        Phone.choose(6, Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 9 && Phone.game("menuMode") == 1);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.game("selectedItem"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.game("menuMode") == 3);
        assertEquals(titles[2], Phone.get("PuzzleCanvas", null, "headerText"));
        // The section has more than ten lines, so one DOWN can move the selection off 0.
        assertTrue(Phone.game("itemCount") > 10);
        Phone.press(Phone.DOWN);
        assertTrue(Phone.game("selectedItem") > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.game("menuMode") == 1);
        assertEquals(2, Phone.game("selectedItem"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);

        Phone.choose(7, Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // Об игре opens state 100 directly, not the list in state 9.
        Phone.waitState(100);
        assertEquals(titles[4], Phone.get("PuzzleCanvas", null, "headerText"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
    }
}

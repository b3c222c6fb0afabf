/*
 * Drives the menus by pointer taps on hit rectangles the game stores, checking that each tap does
 * what the matching key does.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Taps on the prompt's corner, the title arrows and item, mode, option and help rows. */
public class TouchTest {
    private static void tapBox(String field, int row) throws Exception {
        // Rows are read as left, top, right, bottom at indexes 1-4, and the tap goes to the
        // centre; for example, {0,10,20,50,40} gives (30,30).
        int[] box = ((int[][]) Phone.get("PuzzleCanvas", Phone.current(), field))[row];
        Phone.tap((box[1] + box[3]) / 2, (box[2] + box[4]) / 2);
    }

    private static int hit(String field) {
        return ((Number) Phone.get("PuzzleCanvas", Phone.current(), field)).intValue();
    }

    @Test
    public void tapsActAsKeys() throws Exception {
        Phone.boot();
        // The bottom-right corner of the 240x320 screen answers the prompt like the right soft
        // key, leaving sound off.
        Phone.tap(235, 315);
        Phone.waitState(10);
        assertEquals(false, Phone.flag("soundEnabled"));
        int y = (hit("hitTop") + hit("hitBottom")) / 2;
        // A tap just past hitRightX steps to the next item, 4; a tap just past hitLeft steps back
        // to 0.
        Phone.tap(hit("hitRightX") + 2, y);
        assertEquals(4, Phone.game("menuChoice"));
        Phone.tap(hit("hitLeft") + 2, y);
        assertEquals(0, Phone.game("menuChoice"));
        // The span between hitRight and hitRightX is the item itself, which opens like FIRE.
        Phone.tap((hit("hitRight") + hit("hitRightX")) / 2, y);
        Phone.waitState(12);
        tapBox("levelHitBoxes", 1);
        Phone.waitState(7);
        assertEquals(1, Phone.game("levelIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(12);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);

        Phone.choose(5, Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(15);
        // Row 0 of the options toggles sound on.
        tapBox("optionHitBoxes", 0);
        assertEquals(true, Phone.flag("soundEnabled"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
        Phone.choose(6, Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 9 && Phone.game("menuMode") == 1);
        tapBox("listHitBoxes", 1);
        Phone.waitFor(() -> Phone.game("menuMode") == 3);
        assertEquals(((String[]) Phone.get("PuzzleCanvas", null, "helpTitles"))[1], Phone.get("PuzzleCanvas", null, "headerText"));
    }
}

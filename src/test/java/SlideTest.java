/*
 * Checks block movement on three levels through board cells after a push. Each test ends with
 * Phone.toTitle, so the next one can start from the title menu in any order.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pushing: a block slides until stopped and hands on its slide, turns on arrows, falls in holes, floods water. */
public class SlideTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(5, 1, 0);
    }

    /**
     * The wait ends as soon as the state leaves 3, the value it holds while the push is under way.
     */
    private static void pushAndSettle() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() != 3);
    }

    @Test
    public void blockSlidesToWallHandingOnToTheBlockItHits() throws Exception {
        Phone.level(5);
        pushAndSettle();
        assertEquals(2, Phone.state());
        // Column 2 after the push is empty at rows 4, 6 and 7 and holds 2 at rows 5 and 8, with
        // play back in state 2.
        assertEquals(0, Phone.cell(4, 2));
        assertEquals(2, Phone.cell(5, 2));
        assertEquals(0, Phone.cell(6, 2));
        assertEquals(0, Phone.cell(7, 2));
        assertEquals(2, Phone.cell(8, 2));
        Phone.toTitle();
    }

    @Test
    public void arrowTurnsStoneOntoGoalThenHoleSwallowsBlock() throws Exception {
        Phone.level(2);
        Phone.press(Phone.RIGHT);
        pushAndSettle();
        Phone.waitState(4);
        assertEquals(0, Phone.game("stonesLeft"));
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        // FIRE after clearing level 2 goes straight into level 3.
        assertEquals(3, Phone.game("currentLevel"));
        pushAndSettle();
        assertEquals(2, Phone.state());
        for (int row = 4; row < 7; row++) {
            assertEquals(0, Phone.cell(row, 6));
        }
        // Rows 4 to 6 of column 6 are emptied, and row 7 of that column ends with value 4.
        assertEquals(4, Phone.cell(7, 6));
        Phone.toTitle();
    }

    @Test
    public void blockInWaterFloodsConnectedWaterAndSweepsNeighbours() throws Exception {
        Phone.level(4);
        pushAndSettle();
        Phone.waitState(2);
        int[][] cleared = {{4, 6}, {5, 6}, {6, 6}, {6, 5}, {6, 4}, {6, 3}, {5, 4}, {3, 6}};
        for (int[] c : cleared) {
            assertEquals(c[0] + "," + c[1], 0, Phone.cell(c[0], c[1]));
        }
        // These cells lie outside the cleared area and keep their values.
        assertEquals(3, Phone.cell(4, 3));
        assertEquals(10, Phone.cell(4, 10));
        Phone.toTitle();
    }
}

/*
 * Reaches three failure cases on levels 2 and 4 of Легко, each ending in fail state 6. Saved
 * progress of 4 Легко levels lets Phone.level reach them.
 */
import org.junit.BeforeClass;
import org.junit.Test;

/** Failing: a block sliding back into the player, a stone in water, a flood reaching the player. */
public class FailRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(4, 1, 0);
    }

    /**
     * Back from the fail screen returns to the title menu. Each test needs that as its starting
     * point, since JUnit fixes no test order.
     */
    private static void fails() throws Exception {
        Phone.waitState(6);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10);
    }

    @Test
    public void blockTurnedBackByArrowReachesPlayer() throws Exception {
        Phone.level(2);
        Phone.press(Phone.LEFT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.FIRE);
        fails();
    }

    @Test
    public void stoneLostInWater() throws Exception {
        Phone.level(4);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        fails();
    }

    @Test
    public void floodReachesPlayer() throws Exception {
        Phone.level(4);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN,
                Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        fails();
    }
}

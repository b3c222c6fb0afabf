/*
 * Checks the engine Canvas's key-to-action table, and that keypadState gains and loses one bit per
 * held key.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The key codes' bits in Canvas.keypadState, as the game screens read them. */
public class KeyMappingTest {
    @Test
    public void keysMapToTheirBitsAndReleaseClearsOnlyTheirOwn() throws Exception {
        Phone.boot();
        Object engine = Phone.get("CubyQ", null, "engine");
        Class<?> canvas = Phone.midlet().getClass().getClassLoader().loadClass("Canvas");
        Method action = canvas.getDeclaredMethod("keyToAction", int.class);
        action.setAccessible(true);
        int[][] bits = {{-5, 0x10000}, {53, 0x20}, {-6, 0x20000}, {-7, 0x40000}, {-1, 0x1000}, {50, 0x4},
            {-2, 0x8000}, {56, 0x100}, {-3, 0x2000}, {52, 0x10}, {-4, 0x4000}, {54, 0x40}, {0, 1 << 22}};
        for (int[] bit : bits) {
            // keyToAction returns a bit index and the shift turns it into the mask; for example,
            // -6 gives 17, and 1 << 17 = 0x20000.
            assertEquals("key " + bit[0], bit[1], 1 << (Integer) action.invoke(engine, bit[0]));
        }
        // A code outside the table yields -1.
        assertEquals(-1, action.invoke(engine, -8));

        Method press = canvas.getDeclaredMethod("keyPressed", int.class);
        Method release = canvas.getDeclaredMethod("keyReleased", int.class);
        press.setAccessible(true);
        release.setAccessible(true);
        press.invoke(engine, -6);
        press.invoke(engine, 53);
        // The bits of both held keys are combined: 0x20000 | 0x20 = 0x20020.
        assertEquals(0x20020, ((Number) Phone.get("Canvas", null, "keypadState")).intValue());
        release.invoke(engine, -6);
        // Releasing -6 clears only its own bit, so 0x20 from the still-held key 53 remains.
        assertEquals(0x20, ((Number) Phone.get("Canvas", null, "keypadState")).intValue());
        assertEquals(0, canvas.getMethod("getDeviceState", int.class).invoke(null, 1));
        release.invoke(engine, 53);
    }
}

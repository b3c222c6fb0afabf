/*
 * Checks by reflection that SpriteCanvas.createCharacterCommand packs six values into one short.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** SpriteCanvas.createCharacterCommand packs its fields into 16 bits. */
public class CharacterCommandTest {
    private static Method pack;

    private static short command(int state, boolean lock, int type, boolean base, boolean standby, int number) throws Exception {
        return (Short) pack.invoke(null, state, lock, type, base, standby, number);
    }

    @Test
    public void packsFieldsIntoTheirBits() throws Exception {
        Phone.boot();
        pack = Phone.midlet().getClass().getClassLoader().loadClass("SpriteCanvas").getMethod("createCharacterCommand",
                int.class, boolean.class, int.class, boolean.class, boolean.class, int.class);
        // The expected values put state in bits 13-15, lock in bit 12, type in bits 10-11, base in
        // bit 9, standby in bit 8 and number in bits 0-7. Here 0xA000 + 0x1000 + 0x800 + 0x100 +
        // 0x7F = 0xB97F. The third case shows that overlong values lose their high bits: 8 becomes
        // 0, 4 becomes 0 and 0x1FF becomes 0xFF.
        assertEquals((short) 0xB97F, command(5, true, 2, false, true, 0x7F));
        assertEquals((short) 0x0E00, command(0, false, 3, true, false, 0));
        assertEquals((short) 0x00FF, command(8, false, 4, false, false, 0x1FF));
    }
}

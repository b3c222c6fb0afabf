/**
 * Packs character command fields into a 16-bit short, masking each to its width: state 5, type 2,
 * number 7 and no flags give 0xA807, negative as a short.
 */
public abstract class SpriteCanvas extends Canvas {

   // биты: состояние 13-15, блокировка 12, тип 10-11, база 9, ожидание 8, номер 0-7
   public static short createCharacterCommand(int charState, boolean lockActions, int type, boolean updateBasePosition, boolean forceStandby, int number) {
      int command;
      command = (charState & 7) << 13;
      command |= lockActions ? 4096 : 0;
      command |= (type & 3) << 10;
      command |= updateBasePosition ? 512 : 0;
      command |= forceStandby ? 256 : 0;
      command |= number & 0xFF;
      return (short)command;
     }
}

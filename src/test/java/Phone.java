import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in headless MicroEmulator, as the phone does, and presses its keys. Each test
 * class gets its own JVM, so one game runs per class.
 */
final class Phone {
    /**
     * These are the key codes the game maps; soft and navigation keys are negative (see
     * KeyMappingTest).
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * This is how many milliseconds waitFor allows before failing.
     */
    static final int TIMEOUT = 60000;

    private Phone() {
    }

    /** Starts the game and waits for the sound prompt. */
    static void boot() throws Exception {
        // The screen is 240×320. TouchTest's prompt-corner tap depends on that size.
        Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclasspath", "target/classes", "CubyQ"});
        waitFor(() -> midlet() != null && current() != null && current().getClass().getName().equals("splashCanvas"));
        // The splash canvas shows first, and showTitle turning false means the sound prompt is up.
        waitFor(() -> Boolean.FALSE.equals(get("splashCanvas", current(), "showTitle")));
    }

    /** Boots, answers the sound prompt and waits for the main menu. */
    static void start(boolean sound) throws Exception {
        boot();
        // Soft left answers yes to sound and soft right no. State 10 is the main menu.
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitState(10);
    }

    /** Boots with this progress saved (sound off), answers the prompt with sound off, waits for the main menu. */
    static void start(int a, int b, int c) throws Exception {
        boot();
        // The progress has to be written before the prompt is answered, because answering loads
        // it.
        saveProgress(false, a, b, c);
        press(SOFT_RIGHT);
        waitState(10);
    }

    /** Writes record store "clear" as saveProgress does; call it before the prompt is answered. */
    static void saveProgress(boolean sound, int a, int b, int c) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("clear", true);
        // Four bytes: the sound flag, then the reached level of each of the three modes.
        byte[] data = {(byte) (sound ? 1 : 0), (byte) a, (byte) b, (byte) c};
        // progress() reads record 1, so this must be the store's first record.
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    static byte[] progress() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("clear", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    static boolean showing(String className) {
        return current() != null && current().getClass().getName().equals(className);
    }

    /** A static or instance field of a game class, read through the MIDlet's class loader. */
    static Object get(String className, Object target, String field) {
        try {
            Field f = midlet().getClass().getClassLoader().loadClass(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }

    static int game(String field) {
        // Number lets a byte, short or int field be read alike.
        return ((Number) get("PuzzleCanvas", null, field)).intValue();
    }

    static boolean flag(String field) {
        return (Boolean) get("PuzzleCanvas", null, field);
    }

    static int state() {
        return game("state");
    }

    static int cell(int row, int col) {
        // The board is indexed row first.
        return ((byte[][]) get("PuzzleCanvas", null, "board"))[row][col];
    }

    /** Player position and facing, and the state; a walk or a push changes it. */
    private static String pose() {
        // A change in any of these shows that the key was acted on.
        return state() + "," + game("boardX") + "," + game("boardY") + "," + game("facing");
    }

    /**
     * Holds the key until the game has acted on it (or 400 ms for keys that change nothing at once),
     * releases it and lets a few frames pass.
     */
    static void press(int key) throws Exception {
        // Only the game canvas has a pose, so other screens always get the full 400 ms.
        boolean game = showing("PuzzleCanvas");
        String before = game ? pose() : null;
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end && (!game || before.equals(pose()))) {
            Thread.sleep(5);
        }
        display().keyReleased(key);
        // This lets the game see the release and redraw before the next key.
        Thread.sleep(250);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        // The 400 ms hold matches the longest hold of press.
        Thread.sleep(400);
        display().pointerReleased(x, y);
        Thread.sleep(250);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Boolean.TRUE.equals also treats a null result as not yet met.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the game is in the state and has passed the frame that skips the first key. */
    static void waitState(int state) throws Exception {
        waitFor(() -> showing("PuzzleCanvas") && state() == state);
        // The 300 ms covers the frame that skips the first key, so the next press is not lost.
        Thread.sleep(300);
    }

    /** From play: the in-game menu, Главное меню, confirmed; waits for the title menu. */
    static void toTitle() throws Exception {
        press(SOFT_RIGHT);
        waitState(10);
        // Item 8 is Главное меню. Fire asks, and soft left confirms.
        choose(8, DOWN);
        press(FIRE);
        press(SOFT_LEFT);
        waitFor(() -> state() == 10 && !flag("inGame"));
        Thread.sleep(300);
    }

    /** Steps the menu with the key until the item is chosen. */
    static void choose(int item, int key) throws Exception {
        // At most 12 presses are made, so an item missing from the menu fails instead of looping.
        for (int i = 0; i < 12 && game("menuChoice") != item; i++) {
            press(key);
        }
        if (game("menuChoice") != item) {
            throw new AssertionError("menu item " + item + " not reached");
        }
    }

    /** From the title menu: level n of Легко, started. */
    static void level(int n) throws Exception {
        openBrowser(0);
        // The browser opens on level 1 and each right is one level on. An n past the unlocked
        // levels wraps around.
        for (int i = 1; i < n; i++) {
            press(RIGHT);
        }
        play();
    }

    /** From the main menu: Играть, the mode, then level 1 of it in the level browser. */
    static void openBrowser(int mode) throws Exception {
        press(FIRE);
        waitState(12);
        // Mode 0 is Легко and mode 1 is Расширенный.
        for (int i = 0; i < mode; i++) {
            press(DOWN);
        }
        press(FIRE);
        // State 7 is the level browser.
        waitState(7);
    }

    /** From the level browser: starts the level shown and waits until it can be played. */
    static void play() throws Exception {
        press(FIRE);
        // State 2 is play.
        waitState(2);
    }
}

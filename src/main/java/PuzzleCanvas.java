/*
 * Runs a grid puzzle in which the player walks a 10 by 12 board and pushes blocks that keep
 * sliding until something stops them, together with its menus, help pages, options and saved
 * progress. PuzzleCanvas works as a frame-driven state machine: mainProgram is called once per
 * frame and switches on state, while setState does each state's entry drawing and soft-key choice
 * and zeroes subStep and subPhase, the two gates most screens use to skip input on their first
 * frame and to paint their full view once. Play runs from the level picker through the intro
 * reveal to handleMove, which walks the player or hands a push to slideBlock; slideBlock,
 * handleTileHit and floodFill resolve whatever the block meets and choose the next state. All game
 * data sits in static fields shared by every method, drawing goes to the inherited bufferGraphics
 * before repaint2, and the unlock counters and sound flag persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

 /**
  * Extends GmodeSystemJ, which supplies the bufferGraphics, keypadState, defaultFont, fontHeight,
  * paused flag and the delay, hasElapsed, currentTime and repaint2 helpers that every method below
  * draws, waits and times through.
  */
 final class PuzzleCanvas extends GmodeSystemJ {
    /**
     * Set from the constructor's argument; handlePendingInput and onResume pass it to
     * Display.getDisplay to swap screens.
     */
    private static CubyQ midlet;
    private static Random random = new Random();
    /**
     * One past the last level number of each set. drawLevelCleared ends a set once currentLevel
     * reaches its cap and adjustLevel wraps back to 1 there, so sets 0, 1 and 2 hold levels 1 to
     * 10, 1 to 40 and 1 to 10.
     */
    private static byte[] levelCaps = new byte[]{11, 41, 11};
    /**
     * Only used to derive boardTop below.
     */
    private static int cellSize = 22;
    /**
     * (byte)(320 - 22 - 38 - 200) is 60: the HUD fills rows 0 to 59, the board of ten 20-pixel
     * rows fills 60 to 259, and the cellBackground strip starts at 260. Every board drawing call
     * adds this offset to a cell's row * 20.
     */
    private static byte boardTop = (byte) (320 - cellSize - 38 - 200);
    /**
     * Headings drawn by drawBackground: entry 0 for set selection (state 12), entry 1 for options
     * (state 15).
     */
    private static String[] titles = new String[]{"Выбор уровня", "Настройки" };
    /**
     * Indexed by menuChoice 0 to 9. The state 10 switch in mainProgram gives each index its
     * action, and itemEnabled decides which ones the menu currently offers.
     */
    private static String[] menuItems = new String[]{"Играть", "В игру",
            "Перезапуск", "选择关卡",
            "Еще игры", "Настройки", "Помощь" ,
            "Об игре", "Главное меню", "Выход"};
    /**
     * Entry 0 is joined with an onOffLabels entry to form the sound line; entry 1 labels the
     * progress reset.
     */
    private static String[] optionLabels = new String[]{"Звук: ", "Сброс"};
    /**
     * Entry 0 is shown while soundEnabled is true, entry 1 otherwise.
     */
    private static String[] onOffLabels = new String[]{"включен", "выключен"};
    /**
     * One fill colour per level set, indexed by levelIndex; it goes behind the board, the intro
     * reveal and the failure disc.
     */
    private static int[] bgColors = new int[]{4951161, 9005943, 6778271};
    /**
     * Title and body pairs for dialog modes 1, 2 and 3 at indices 0-1, 2-3 and 4-5; an empty body
     * makes the box one line shorter. Mode 4 sets its own text inside handlePendingInput.
     */
    private static String[] dialogTexts = new String[]{"要退出游戏吗？", "",
                                                       "В главное меню", "Ты уверен?",
                                                       "Сброс игры", "Удалить прогресс?"};
    /**
     * Indexed by levelIndex; drawLevelSelect lists all three and dims entry 2 while set 2 is
     * locked.
     */
    private static String[] difficultyNames = new String[]{"Легко", "Расширенный", "Тайна"};
    /**
     * Index 0 is drawn over the intro reveal, 1 over the clear flash and on the result screen, 2
     * on the result screen when finishing a set has just unlocked set 2, and 3 is the empty second
     * result line.
     */
    private static String[] messages = new String[]{"Старт", "Уровень пройден!",
                                                    "Доступен секретный режим!" ,""};
    /**
     * Indexed by softKeyIdx. drawButtons reads these only to skip a blank label; the caption it
     * shows is a row of buttonTxt.png, and index k lands on row k - 1, so this order must follow
     * the image.
     */
    private static String[] softKeyLabels = new String[]{" ", "退出", "Старт",
                                                         "是", "否", "选择",
                                                         "返回", "菜单", "推",
                                                         "首页", "重试", "继续",
                                                         "首页", "Расширенный", "Тайна"};
    /**
     * Set to TOP | LEFT during loading and used as the anchor for nearly every sprite draw.
     */
    private static int imageAnchor;
    /**
     * Current screen number read by mainProgram; written only by setState, which also resets
     * subStep and subPhase.
     */
    private static byte state;
    /**
     * One-based level number in the current set. playLevel builds the file name from it and
     * drawHud shows it as two digit sprites.
     */
    private static byte currentLevel;
    /**
     * Index into menuItems under the main-menu cursor; always an enabled item after
     * nextEnabledItem or a touch on a drawn row.
     */
    private static int menuChoice;
    /**
     * Level set 0, 1 or 2. It picks the level-file prefix, the tile art row in tileSets, the
     * background colour, the cap in levelCaps and which maxLevel counter applies.
     */
    private static int levelIndex;
    /**
     * True from the end of a level intro (state 5) until the player returns to state 0, to the
     * picker from the menu, or to the next set. It switches the main menu between the title layout
     * and the in-game list, and it blocks the progress reset.
     */
    private static boolean inGame;
    /**
     * Highlighted option: 0 is the sound line, 1 the reset line.
     */
    private static int optionIndex;
    /**
     * Highest unlocked level of set 0, with maxLevelB and maxLevelC for sets 1 and 2. They start
     * at 1, 1 and 0, so set 2 stays locked until both other sets are finished; a counter rises by
     * one only when its highest unlocked level is cleared, reaching the cap once the set is done.
     */
    private static byte maxLevelA;
    private static byte maxLevelB;
    private static byte maxLevelC;
    /**
     * Tile codes indexed [row][column]. 0 is an empty walkable cell; 2 and 3 are pushable blocks,
     * with 3s counted in stonesLeft; 5 is water; 6 to 9 are arrows that turn a sliding block; 4
     * and 10 pulse and consume blocks; 11 marks the player start in a file; 1 and the board edge
     * stop a slide.
     */
    private static byte[][] board = new byte[10][12];
    /**
     * Raw level bytes, two cells per byte, as unpacked by parseLevelData.
     */
    private static byte[] levelData = new byte[60];
    /**
     * Flood step per cell while water spreads; 0 means not reached. Cleared by parseLevelData and
     * again before every flood.
     */
    private static byte[][] floodMap = new byte[10][12];
    /**
     * Counters advanced by tickAnimation: [0] cycles 0 to 4 for code 10 cells, [1] rises and falls
     * between 0 and 4 for code 4 cells.
     */
    private static byte[] pulseFrame = new byte[2];
    /**
     * True while pulseFrame[1] is counting up.
     */
    private static boolean pulseUp;
    /**
     * boardY and boardX are the player sprite's pixel position relative to the board's top-left
     * corner: row * 20 and column * 20 when standing, moved 5 pixels per step while walking.
     * boardTop is added only when drawing.
     */
    private static int boardY;
    private static int boardX;
    /**
     * playerCol and playerRow are the player's grid cell; they change only after a walk animation
     * finishes.
     */
    private static byte playerCol;
    private static byte playerRow;
    /**
     * 0 down, 1 up, 2 left, 3 right, 4 the pose used on failure. The sprite index is facing * 2 +
     * animStep / 4, so each facing owns two of the ten playerFrames and facing 4 uses frames 8 and
     * 9.
     */
    private static byte facing;
    /**
     * Walk frame counter. Math.max(1, (animStep + 1) % 8) cycles 1 to 7, so animStep / 4 selects
     * frame 0 for 1 to 3 and frame 1 for 4 to 7.
     */
    private static int animStep = 0;
    /**
     * Alternates 0 and 1 so the cursor switches between uiSprites[4] and uiSprites[5].
     */
    private static int blinkFrame = 0;
    /**
     * blockY and blockX are the sliding block's pixel position, in the same board-relative space
     * as boardX and boardY.
     */
    private static int blockY;
    private static int blockX;
    /**
     * Grid cell of the block being pushed; slideBlock moves it along with the block.
     */
    private static byte targetCol;
    private static byte targetRow;
    private static byte pushDir;
    /**
     * Set after an arrow turns a block so the next state 3 frame slides it even when a block or
     * code 1 lies ahead; slideBlock clears it on entry.
     */
    private static boolean pushed;
    /**
     * Number of code 3 cells in the loaded level, lowered by one each time a 3 is scored on code
     * 10.
     */
    private static byte stonesLeft;
    /**
     * Deepest flood step found, which is the number of frames the flood animation runs.
     */
    private static byte floodLevel;
    /**
     * Time of the last pulse or blink step. Every 200 pacing check compares against it, so a
     * redraw triggered in one place also delays the next pulse elsewhere.
     */
    private static long lastTick = 0;
    /**
     * Set when finishing a set unlocks set 2; the result screen then shows messages[2] and its
     * back key starts set 2 instead of set 1.
     */
    private static boolean hardUnlocked;
    /**
     * Which of the ten menuItems can be selected; setState(10) rebuilds it from inGame on every
     * entry to the menu.
     */
    private static boolean[] itemEnabled = new boolean[10];
    /**
     * Indices of the enabled items in menu order, ended by -1 so drawing loops can stop early.
     */
    private static int[] visibleItems = new int[10];
    private static int visibleCount;
    /**
     * Position of menuChoice inside visibleItems, found by scrollMenu.
     */
    private static int selectedSlot;
    /**
     * First visibleItems slot shown in the in-game list.
     */
    private static int scrollOffset;
    /**
     * Input gate of the current state: 0 on entry, and most states only raise it to 1 on their
     * first frame and read keys from the next one, so a key still down from the previous screen is
     * not taken again.
     */
    private static int subStep;
    /**
     * Draw gate of the current state: 0 means the whole screen must be painted; the drawing method
     * then sets 1 and later frames only repaint or redraw what changes.
     */
    private static int subPhase;
    /**
     * Open confirmation dialog: 0 none, 1 exit to the moreGame screen, 2 back to state 0, 3 wipe
     * progress, 4 restart the current level. While non-zero, states 0, 10 and 15 pass every key to
     * handlePendingInput.
     */
    private static int overlayMode;
    /**
     * Left and right soft-key indices chosen by setSoftKeys and drawn by drawButtons.
     */
    private static int[] softKeyIdx = new int[2];
    /**
     * 27 sprites read in order from CubyQ1.jah; index 0 is replaced by title.png in loadImages, 14
     * to 23 are the HUD digits.
     */
    private static Image[] uiSprites;
    /**
     * Ten player sprites, two per facing value, from CubyQ2.jah.
     */
    private static Image[] playerFrames;
    /**
     * Twelve images from CubyQ2.jah: 0 to 4 animate code 10, 5 to 9 animate code 4, 10 is water
     * and 11 the flood splash.
     */
    private static Image[] tileImages;
    /**
     * tileSets[levelIndex][slot] holds each set's own art; slots come from mapTileImage, and slot
     * 1 also covers the board in the clear flash.
     */
    private static Image[][] tileSets;
    /**
     * Text of the open dialog box, filled when its first frame draws.
     */
    private String dialogTitle = "";
    private String dialogBody = "";
    /**
     * State to return to after a pause, kept by onPause and used by restoreState.
     */
    private int  savedState;
    /**
     * Raised when the exit dialog is confirmed, when the moreGame screen is opened from the menu,
     * and on entering state 120.
     */
    static boolean exitRequested = false;
    /**
     * While true, onPause neither releases sound nor enters the pause state.
     */
    static boolean inMoreGame = false;
    static boolean soundEnabled;
    /**
     * helpTexts[i] is the body that belongs to helpTitles[i]; an entry stays null when no <FORM>
     * body follows its title.
     */
    private static String[] helpTexts = null;
    /**
     * Wrapped lines of the open help or about page, built by wrapText.
     */
    private static Vector textLines = null;
    private static String[] helpTitles = null;
    /**
     * Help browser stage: 0 builds the title list, 1 browses it, 2 opens a page, 3 scrolls the
     * page, 4 leaves help.
     */
    private static int menuMode = 0;
    private static String headerText;
    private static int itemCount;
    /**
     * Cursor in the help title list (mode 1) and first shown line of an open page (mode 3 and
     * state 100); itemCount is the matching total.
     */
    private static int selectedItem;
    /**
     * Images that <IMG>n</IMG> tags in the help text name by n, 0 to 10.
     */
    private Image[] helpImages;
    /**
     * Title list cursor saved while a page is open, restored when mode 0 rebuilds the list.
     */
    private int lastSelected;
    /**
     * The four exit-dialog images are loaded together the first time drawButtons needs them and
     * then kept.
     */
    private static Image lockImage = null;
    private static Image lockOpenImage = null;
    private static Image lockBackImage = null;
    private static Image lockTopImage = null;
    /**
     * Canvas size captured in the constructor; the exit art is placed with these.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Checkerboard colours: A where column plus row is even, B where it is odd, the rule
     * drawPlayfield, drawCell and the flood redraw all follow.
     */
    private static int cellColorA = 14735247;
    private static int cellColorB = 10332512;
    /**
     * Screen-sized image holding titleBackground with the header image; drawBackground copies it
     * first for every menu screen.
     */
    private Image backBuffer;
    private Image titleBackground;
    /**
     * The framed 60-pixel strip built in loadImages; drawHud uses it as the HUD background.
     */
    private Image helpBackground;
    private Image formImage;
    private Image buttonImage;
    /**
     * Strip image tiled under the board by drawPlayfield.
     */
    private Image cellBackground;
    /**
     * Touch rectangles of the left and right arrows on the title layout, recomputed each time
     * drawMainMenu paints it; pointerPressed pads them outward.
     */
    private int hitLeft;
    private int hitTop;
    private int hitRight;
    private int hitBottom;
    private int hitRightX;
    private int hitRightY;
    private int hitRightEnd;
    private int hitRightBottom;
    /**
     * Rows of {value, left, top, right, bottom} filled while the matching screen draws, so
     * pointerPressed tests exactly what was last painted; a row stays null until drawn.
     */
    private int[][] menuHitBoxes;
    private int[][] listHitBoxes;
    private int[][] levelHitBoxes;
    private int[][] optionHitBoxes;

    /**
     * Records the canvas size and the MIDlet, then enters state 1 so the next mainProgram call
     * loads every resource.
     */
    PuzzleCanvas(final MIDlet m) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        midlet = (CubyQ) m;
        setState(1);
    }

    /**
     * Called once per frame; each case handles one screen. After acting on a key, most cases spin
     * until getDeviceState reports no key, redrawing the blink meanwhile, so a held key acts once.
     */
    public final void mainProgram() {
        switch (state) {
            case 0:
                // keypadState is refreshed from the device here, and each key test below reads
                // these bits.
                keypadState = Canvas.getDeviceState(Canvas.deviceType);
                inGame = false;
                // An open dialog takes every key until it closes.
                if (overlayMode != 0) {
                    handlePendingInput(keypadState);
                    break;
                }
                switch (subStep) {
                    // subStep 0 only arms the input for the next frame.
                    case 0:
                        subStep++;
                        break;
                    case 1:
                        // This bit opens the exit dialog after the key is released.
                        if ((keypadState & 0x40000) != 0) {
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                Thread.yield();
                            }
                            overlayMode = 1;
                            subPhase = 0;
                            setSoftKeys(3, 4);
                            return;
                        }
                        // None of the select bits (0x10000, 0x20, 0x20000) held means nothing to
                        // act on here.
                        if ((keypadState & 0x10000) == 0 && (keypadState & 0x20) == 0 && (keypadState & 0x20000) == 0) {
                            break;
                        }
                        while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                            Thread.yield();
                        }
                        setState(10);
                        menuChoice = 0;
                        scrollOffset = 0;
                        return;
                    default:
                        break;
                }
                // Every break above lands here, including the first frame's, so state 0 passes to
                // the main menu at once unless a dialog is open.
                setState(10);
                return;
            // Loading: shows the logo while reading both image packs and the help text, then
            // enters the main menu and builds the menu art.
            case 1: {
                byte loaded = 0;
                // Arrays are sized to match the counts read from the packs below.
                helpImages = new Image[11];
                inGame = false;
                uiSprites = new Image[27];
                playerFrames = new Image[10];
                tileImages = new Image[12];
                tileSets = new Image[3][8];
                imageAnchor = Graphics.TOP | Graphics.LEFT;
                bufferGraphics.setFont(defaultFont);
                soundEnabled = true;
                levelIndex = 0;
                // Defaults that stay in place when loadProgress finds no saved record.
                maxLevelA = 1;
                maxLevelB = 1;
                maxLevelC = 0;
                loadProgress();
                // Provisional title-menu flags; setState(10) rebuilds all ten on entry anyway.
                itemEnabled[0] = true;
                itemEnabled[1] = false;
                itemEnabled[2] = false;
                itemEnabled[3] = false;
                itemEnabled[5] = true;
                itemEnabled[6] = true;
                itemEnabled[8] = false;
                itemEnabled[9] = true;
                subStep = 0;
                subPhase = 0;
                overlayMode = 0;
                hardUnlocked = false;
                setSoftKeys(0, 0);
                // Undoes any translation so the black fill covers the whole physical screen.
                bufferGraphics.translate(0 - bufferGraphics.getTranslateX(), 0 - bufferGraphics.getTranslateY());
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, PlatformJ.screenWidth, PlatformJ.screenHeight);
                // Repeats the count-0 logo frame, 100 apart through drawLogoFrame, while
                // GmodeLogo.retryCount is below 5.
                while (GmodeLogo.retryCount < 5) {
                    drawLogoFrame(0);
                }
                // Two scratch buffers for readImage, shared by all images in both packs.
                byte[] buffer = new byte[20480];
                byte[] buffer2 = new byte[20480];
                try {
                    // Each readImage call takes the next image in the stream, so counts and order
                    // must match the pack. loaded rises once per image so the logo shows progress:
                    // 27 here plus 10, 12 and 24 below make 73.
                    InputStream stream = getClass().getResourceAsStream("/CubyQ1.jah");
                    for (byte i = 0; i < 27; i++) {
                        uiSprites[i] = readImage(stream, buffer, buffer2);
                        drawLogoFrame(++loaded);
                    }
                    stream.close();
                } catch (Exception ignored) {
                }
                System.gc();
                try {
                    InputStream stream = getClass().getResourceAsStream("/CubyQ2.jah");
                    for (byte i = 0; i < 10; i++) {
                        playerFrames[i] = readImage(stream, buffer, buffer2);
                        drawLogoFrame(++loaded);
                    }
                    for (byte i = 0; i < 12; i++) {
                        tileImages[i] = readImage(stream, buffer, buffer2);
                        drawLogoFrame(++loaded);
                    }
                    // The pack stores the tile sets interleaved by slot: slot 0 of sets 0, 1 and
                    // 2, then slot 1 of sets 0, 1 and 2, and so on, the order this nesting reads.
                    for (byte i = 0; i < 8; i++) {
                        for (byte j = 0; j < 3; j++) {
                            tileSets[j][i] = readImage(stream, buffer, buffer2);
                            drawLogoFrame(++loaded);
                        }
                    }
                    stream.close();
                } catch (Exception ignored) {
                }
                System.gc();
                // Help text names these by number: 0 to 3 and 6 to 9 are set 0 tile slots, 4 and 5
                // are tileImages[9] and [10], and 10 is tileImages[4].
                helpImages[0] = tileSets[0][0];
                helpImages[1] = tileSets[0][1];
                helpImages[2] = tileSets[0][2];
                helpImages[3] = tileSets[0][3];
                helpImages[4] = tileImages[9];
                helpImages[5] = tileImages[10];
                helpImages[6] = tileSets[0][4];
                helpImages[7] = tileSets[0][5];
                helpImages[8] = tileSets[0][6];
                helpImages[9] = tileSets[0][7];
                helpImages[10] = tileImages[4];
                // Split help.txt into <TITLE> headings and their <FORM> bodies
                String helpText = readTextResource("help.txt");
                int pos = 0;
                // The title search stops once indexOf finds no further <TITLE> and pos becomes -1.
                while (pos >= 0) {
                    pos = helpText.indexOf("<TITLE>", pos);
                    int titleEnd = helpText.indexOf("</TITLE>", pos);
                    if (pos >= 0) {
                        int imgStart;
                        String title;
                        // A title whose <IMG> tag opens before </TITLE> keeps only the text after
                        // </IMG>.
                        if ((imgStart = helpText.indexOf("<IMG>", pos)) >= 0 && imgStart < titleEnd) {
                            helpText.substring(imgStart + "<IMG>".length(), helpText.indexOf("</IMG>", pos + "</IMG>".length()));
                            title = helpText.substring(helpText.indexOf("</IMG>", imgStart) + "</IMG>".length(), titleEnd);
                        } else {
                            title = helpText.substring(pos + "<TITLE>".length(), helpText.indexOf("</TITLE>", titleEnd));
                        }
                        if (title != null) {
                            // helpTitles grows by one entry per title by copying into a new array
                            // one longer.
                            if (helpTitles == null) {
                                (helpTitles = new String[1])[0] = new String(title);
                            } else {
                                String[] copy = new String[helpTitles.length];
                                for (int i = 0; i < helpTitles.length; i++) {
                                    copy[i] = new String(helpTitles[i]);
                                }
                                helpTitles = null;
                                helpTitles = new String[copy.length + 1];
                                for (int i = 0; i < copy.length; i++) {
                                    helpTitles[i] = new String(copy[i]);
                                }
                                helpTitles[copy.length] = new String(title);
                                System.gc();
                            }
                        }
                        // Resuming at titleEnd moves the next search past this title.
                        pos = titleEnd;
                    }
                }
                // Second pass pairs each title with a <FORM> body. A body is taken only when it
                // starts after this title's </TITLE> and ends before the next <TITLE> (or there is
                // none); otherwise the entry stays null.
                helpTexts = new String[helpTitles.length];
                int from = 0;
                for (int i = 0; i < helpTitles.length; i++) {
                    int titleEnd = helpText.indexOf("</TITLE>", from);
                    int nextTitle = helpText.indexOf("<TITLE>", titleEnd);
                    int formStart = helpText.indexOf("<FORM>", titleEnd);
                    int formEnd = helpText.indexOf("</FORM>", titleEnd);
                    if (formStart < formEnd && formStart > titleEnd
                            && (formEnd < nextTitle && nextTitle >= 0 || nextTitle < 0)) {
                        helpTexts[i] = helpText.substring(formStart + "<FORM>".length(), formEnd);
                    }
                    // Starts the next pair at the following title; it is -1 only after the last
                    // one.
                    from = nextTitle;
                }
                System.gc();
                // With every image read, loaded + 1 is 74, the total that drawLogoFrame passes to
                // GmodeLogo2Midp.draw, so the bar ends full.
                drawLogoFrame(loaded + 1);
                delay(300);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, PlatformJ.screenWidth, PlatformJ.screenHeight);
                // From here on drawing happens in a 240-pixel-wide area centred on the screen; the
                // black fill first clears the logo.
                bufferGraphics.translate((PlatformJ.screenWidth - 240) / 2, 0);
                // setState(10) only prepares the menu lists, so loadImages still builds backBuffer
                // and buttonImage before the first menu frame draws.
                setState(10);
                loadImages();
                return;
            }
            case 2:
                // Play input is handled entirely by handleMove.
                handleMove();
                return;
            // One push step: the block at targetRow and targetCol may slide in pushDir. Every case
            // that cannot slide returns to play after one redraw and a 150 pause.
            case 3: {
                byte nextCol;
                byte nextRow;
                // pushDir: 0 down, 1 up, 2 left, 3 right. 4, set by playLevel and at the board's
                // edge, means no push.
                switch (pushDir) {
                    case 0:
                        nextCol = targetCol;
                        nextRow = (byte) (targetRow + 1);
                        if (nextRow >= 10) {
                            setState(2);
                            drawBoardUpdate();
                            delay(150);
                            return;
                        }
                        break;
                    case 1:
                        nextCol = targetCol;
                        nextRow = (byte) (targetRow - 1);
                        if (nextRow < 0) {
                            setState(2);
                            drawBoardUpdate();
                            delay(150);
                            return;
                        }
                        break;
                    case 2:
                        nextCol = (byte) (targetCol - 1);
                        nextRow = targetRow;
                        if (nextCol < 0) {
                            setState(2);
                            drawBoardUpdate();
                            delay(150);
                            return;
                        }
                        break;
                    case 3:
                        nextCol = (byte) (targetCol + 1);
                        nextRow = targetRow;
                        if (nextCol >= 12) {
                            setState(2);
                            drawBoardUpdate();
                            delay(150);
                            return;
                        }
                        break;
                    default:
                        setState(2);
                        drawBoardUpdate();
                        delay(150);
                        return;
                }
                // nowTile is the cell the push aims at; only codes 2 and 3 can be moved.
                final byte nowTile = board[targetRow][targetCol];
                final byte tempTile = board[nextRow][nextCol];
                switch (nowTile) {
                    case 2:
                    case 3:
                        // A direct push into a code 1, 2 or 3 neighbour does nothing. After an
                        // arrow turn (pushed true) slideBlock runs anyway and settles the contact
                        // itself, which is how a turned block strikes another block.
                        if (!pushed && (tempTile == 1 || tempTile == 2 || tempTile == 3)) {
                            setState(2);
                            drawBoardUpdate();
                            delay(150);
                            return;
                        }
                        slideBlock(nowTile);
                        return;
                    default:
                        break;
                }
                setState(2);
                drawBoardUpdate();
                delay(150);
                return;
            }
            case 4:
                drawLevelCleared();
                return;
            // First frame paints the HUD and board; the next one marks the game as running and
            // starts play.
            case 5:
                switch (subStep) {
                    case 0:
                        subStep++;
                        break;
                    case 1:
                        inGame = true;
                        setState(2);
                        return;
                    default:
                        break;
                }
                switch (subPhase) {
                    case 0:
                        drawHud();
                        drawPlayfield();
                        subPhase++;
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                // Failure screen, waiting for replay or exit.
                animateCircle();
                break;
            case 7:
                // Level picker for the chosen set.
                adjustLevel();
                return;
            case 8:
                // Result screen after the last level of a set.
                drawResultScreen();
                return;
            // Help browser, stepped by menuMode.
            case 9:
                switch (menuMode) {
                    case 0:
                        headerText = "Помощь";
                        subPhase = 0;
                        // The list cursor returns to the title that was last opened.
                        selectedItem = lastSelected;
                        itemCount = helpTitles.length;
                        setSoftKeys(5, 6);
                        drawHelpMenu();
                        menuMode = 1;
                        return;
                    case 1:
                        // Up bits move the cursor with wraparound: from the first title it jumps
                        // to the last.
                        if ((keypadState & 0x1000) != 0 || (keypadState & 4) != 0) {
                            if (selectedItem > 0) {
                                selectedItem--;
                            } else if (selectedItem == 0) {
                                selectedItem = helpTitles.length - 1;
                            }
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawHelpMenu();
                                    lastTick = currentTime();
                                }
                            }
                            return;
                        }
                        // Down bits wrap the other way: from the last title back to 0.
                        if ((keypadState & 0x8000) != 0 || (keypadState & 0x100) != 0) {
                            if (selectedItem < helpTitles.length - 1) {
                                selectedItem++;
                            } else if (selectedItem == helpTitles.length - 1) {
                                selectedItem = 0;
                            }
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawHelpMenu();
                                    lastTick = currentTime();
                                }
                            }
                            return;
                        }
                        // Leaving is deferred to mode 4 on the next frame; a select bit opens the
                        // highlighted page through mode 2.
                        if ((keypadState & 0x40000) != 0) {
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawHelpMenu();
                                    lastTick = currentTime();
                                }
                            }
                            menuMode = 4;
                        } else if ((keypadState & 0x10000) != 0 || (keypadState & 0x20) != 0 || (keypadState & 0x20000) != 0) {
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawHelpMenu();
                                    lastTick = currentTime();
                                }
                            }
                            menuMode = 2;
                        }
                        // Redraws only when the blink timer fires, keeping idle frames cheap.
                        if (tickAnimation()) {
                            blinkFrame = (blinkFrame + 1) % 2;
                            drawHelpMenu();
                            return;
                        }
                        break;
                    case 2:
                        headerText = helpTitles[selectedItem];
                        subPhase = 0;
                        // Lines wrap at 200 minus one line height with no break characters, so a
                        // line splits after its last fitting character.
                        wrapText(helpTexts[selectedItem], defaultFont, 200 - defaultFont.getHeight(), "");
                        setSoftKeys(0, 6);
                        lastSelected = selectedItem;
                        // From here selectedItem is the first visible line of the page, starting
                        // at the top.
                        selectedItem = 0;
                        itemCount = textLines.size();
                        drawHelpPage();
                        menuMode = 3;
                        return;
                    case 3:
                        // Lines scroll one per frame while an up or down bit is held, bounded to 0
                        // through itemCount - 10; a page of 10 lines or fewer does not scroll.
                        setSoftKeys(0, 6);
                        if ((keypadState & 0x1000) != 0 || (keypadState & 4) != 0) {
                            if (selectedItem > 0) {
                                selectedItem--;
                            }
                            if (hasElapsed(lastTick, 200)) {
                                blinkFrame = (blinkFrame + 1) % 2;
                                drawHelpPage();
                                lastTick = currentTime();
                            }
                            return;
                        }
                        if ((keypadState & 0x8000) != 0 || (keypadState & 0x100) != 0) {
                            if (selectedItem < itemCount - 10) {
                                selectedItem++;
                            }
                            if (hasElapsed(lastTick, 200)) {
                                blinkFrame = (blinkFrame + 1) % 2;
                                drawHelpPage();
                                lastTick = currentTime();
                            }
                            return;
                        }
                        if ((keypadState & 0x40000) != 0) {
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawHelpPage();
                                    lastTick = currentTime();
                                }
                            }
                            // Back returns to mode 0, which rebuilds the title list at
                            // lastSelected and frees the wrapped lines.
                            menuMode = 0;
                            textLines = null;
                            System.gc();
                        } else if (((keypadState & 0x20) != 0 || (keypadState & 0x10000) != 0 || (keypadState & 0x20000) != 0)
                                && hasElapsed(lastTick, 200)) {
                            blinkFrame = (blinkFrame + 1) % 2;
                            drawHelpPage();
                            lastTick = currentTime();
                        }
                        // Blinks the page at the 200 pace while it stays open.
                        if (hasElapsed(lastTick, 200) && textLines != null) {
                            blinkFrame = (blinkFrame + 1) % 2;
                            drawHelpPage();
                            lastTick = currentTime();
                            System.gc();
                            return;
                        }
                        break;
                    case 4:
                        // Cleared so the next visit to help starts by building the list.
                        menuMode = 0;
                        setState(10);
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                // Main menu: title layout when inGame is false, scrolling list during a game.
                keypadState = Canvas.getDeviceState(Canvas.deviceType);
                if (overlayMode != 0) {
                    handlePendingInput(keypadState);
                    break;
                }
                switch (subStep) {
                    case 0:
                        subStep++;
                        break;
                    case 1:
                        if ((keypadState & 0x40000) != 0) {
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawMainMenu();
                                    lastTick = currentTime();
                                }
                            }
                            // During a game back resumes play; on the title layout it opens the
                            // exit dialog.
                            if (inGame) {
                                setState(2);
                                drawHud();
                                drawPlayfield();
                                return;
                            }
                            overlayMode = 1;
                            subPhase = 0;
                            setSoftKeys(3, 4);
                            return;
                        }
                        if ((keypadState & 0x10000) != 0 || (keypadState & 0x20) != 0 || (keypadState & 0x20000) != 0) {
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawMainMenu();
                                    lastTick = currentTime();
                                }
                            }
                            // Actions by menuChoice: 0 set selection, 1 resume, 2 restart dialog,
                            // 3 level 1 of the current set in the picker, 4 moreGame screen, 5
                            // options, 6 help, 7 about page, 8 dialog back to state 0, 9 exit
                            // dialog.
                            switch (menuChoice) {
                                case 0:
                                    setState(12);
                                    levelIndex = 0;
                                    return;
                                case 1:
                                    setState(2);
                                    drawHud();
                                    drawPlayfield();
                                    return;
                                case 2:
                                    overlayMode = 4;
                                    subPhase = 0;
                                    setSoftKeys(3, 4);
                                    return;
                                case 3:
                                    // Leaving for the picker ends the game in progress, so the
                                    // menu returns in the title layout.
                                    inGame = false;
                                    setState(7);
                                    currentLevel = 1;
                                    playLevel(currentLevel);
                                    drawHud();
                                    drawPlayfield();
                                    return;
                                case 4:
                                    exitRequested = true;
                                    Display.getDisplay(CubyQ.instance).setCurrent(new moreGame(this));
                                    return;
                                case 5:
                                    optionIndex = 0;
                                    setState(15);
                                    return;
                                case 6:
                                    setState(9);
                                    return;
                                case 7:
                                    setState(100);
                                    return;
                                case 8:
                                    overlayMode = 2;
                                    subPhase = 0;
                                    setSoftKeys(3, 4);
                                    return;
                                case 9:
                                    overlayMode = 1;
                                    subPhase = 0;
                                    setSoftKeys(3, 4);
                                    return;
                                default:
                                    break;
                            }
                            return;
                        }
                        // On the title screen (inGame false) left and right step through the
                        // items; in the list layout, up and down do.
                        if ((keypadState & 0x1000) != 0 && inGame || (keypadState & 4) != 0 && inGame
                                || (keypadState & 0x2000) != 0 && !inGame || (keypadState & 0x10) != 0 && !inGame) {
                            // nextEnabledItem skips disabled items and wraps; scrollMenu then
                            // keeps the new choice inside the 10-row window.
                            menuChoice = nextEnabledItem(menuChoice, 0);
                            scrollMenu(0);
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawMainMenu();
                                    lastTick = currentTime();
                                }
                            }
                            return;
                        }
                        if ((keypadState & 0x8000) != 0 && inGame || (keypadState & 0x100) != 0 && inGame
                                || (keypadState & 0x4000) != 0 && !inGame || (keypadState & 0x40) != 0 && !inGame) {
                            menuChoice = nextEnabledItem(menuChoice, 1);
                            scrollMenu(1);
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawMainMenu();
                                    lastTick = currentTime();
                                }
                            }
                            return;
                        }
                        break;
                    default:
                        break;
                }
                // Blink redraw when no key acted this frame.
                if (tickAnimation()) {
                    blinkFrame = (blinkFrame + 1) % 2;
                    drawMainMenu();
                }
                return;
            case 12:
                // Level set selection.
                keypadState = Canvas.getDeviceState(Canvas.deviceType);
                switch (subStep) {
                    case 0:
                        subStep++;
                        break;
                    case 1:
                        if ((keypadState & 0x40000) != 0) {
                            playSound(1, 1);
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawLevelSelect();
                                    lastTick = currentTime();
                                }
                            }
                            // Back returns to the menu with the cursor on item 0 and the list
                            // scrolled to the top.
                            setState(10);
                            menuChoice = 0;
                            scrollOffset = 0;
                            return;
                        }
                        if ((keypadState & 0x10000) != 0 || (keypadState & 0x20) != 0 || (keypadState & 0x20000) != 0) {
                            playSound(1, 1);
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawLevelSelect();
                                    lastTick = currentTime();
                                }
                            }
                            // Select starts level 1 of the chosen set in the level picker.
                            currentLevel = 1;
                            playLevel(currentLevel);
                            setState(7);
                            drawHud();
                            drawPlayfield();
                            delay(200);
                            return;
                        }
                        if ((keypadState & 0x1000) != 0 || (keypadState & 4) != 0) {
                            playSound(0, 1);
                            // With set 2 unlocked the cursor cycles through three sets. Otherwise
                            // (levelIndex + 3 - 2) % 2 equals (levelIndex + 1) % 2, which toggles
                            // 0 and 1: from 0 it gives 1, from 1 it gives 0.
                            if (maxLevelC > 0) {
                                levelIndex = (levelIndex + 3 - 1) % 3;
                            }
                            else{
                                levelIndex = (levelIndex + 3 - 2) % 2;
                            }
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawLevelSelect();
                                    lastTick = currentTime();
                                }
                            }
                            return;
                        }
                        if ((keypadState & 0x8000) != 0 || (keypadState & 0x100) != 0) {
                            playSound(0, 1);
                            // Forward runs modulo 3 once set 2 is open, else modulo 2, so the
                            // locked set is never reached by keys.
                            if (maxLevelC > 0) {
                                levelIndex = (levelIndex + 1) % 3;
                            } else {
                                levelIndex = (levelIndex + 1) % 2;
                            }
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawLevelSelect();
                                    lastTick = currentTime();
                                }
                            }
                            return;
                        }
                        break;
                    default:
                        break;
                }
                if (tickAnimation()) {
                    blinkFrame = (blinkFrame + 1) % 2;
                    drawLevelSelect();
                }
                return;
            case 13:
                // Level-clear flash: the first frame paints it, the next plays three cues 500, 500
                // and 800 apart and moves to the cleared screen.
                switch (subStep) {
                    case 0:
                        subStep++;
                        break;
                    case 1:
                        playSound(8, 1);
                        delay(500);
                        playSound(8, 1);
                        delay(500);
                        playSound(8, 1);
                        delay(800);
                        setState(4);
                        return;
                    default:
                        break;
                }
                flashTiles();
                return;
            case 14:
                // The reveal runs on the first frame and loads currentLevel itself; the next frame
                // moves to state 5.
                switch (subStep) {
                    case 0:
                        subStep++;
                        break;
                    case 1:
                        setState(5);
                        return;
                    default:
                        break;
                }
                animateIntro();
                return;
            case 15:
                // Options screen: select acts on the highlighted option, up and down toggle the
                // highlight, and left or right also flip sound while option 0 is highlighted.
                keypadState = Canvas.getDeviceState(Canvas.deviceType);
                if (overlayMode != 0) {
                    handlePendingInput(keypadState);
                    break;
                }
                switch (subStep) {
                    case 0:
                        subStep++;
                        break;
                    case 1:
                        if ((keypadState & 0x40000) != 0) {
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawOptionsMenu();
                                    lastTick = currentTime();
                                }
                            }
                            setState(10);
                            return;
                        }
                        if ((keypadState & 0x10000) != 0 || (keypadState & 0x20) != 0 || (keypadState & 0x20000) != 0) {
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawOptionsMenu();
                                    lastTick = currentTime();
                                }
                            }
                            // The toggle is saved at once. Turning sound off releases the player,
                            // so the confirmation cue only plays when sound was just turned on.
                            switch (optionIndex) {
                                case 0:
                                    soundEnabled = !soundEnabled;
                                    saveProgress();
                                    if (!soundEnabled) {
                                        GameSound.releasePlayer();
                                    }
                                    playSound(12, 1);
                                    break;
                                case 1:
                                    // The reset dialog opens only outside a game; drawOptionsMenu
                                    // greys the line to match.
                                    if (!inGame) {
                                        overlayMode = 3;
                                        subPhase = 0;
                                        setSoftKeys(3, 4);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((keypadState & 0x1000) != 0 || (keypadState & 4) != 0) {
                            // (optionIndex + 2 - 1) % 2 toggles between the two options the same
                            // way the down key does.
                            optionIndex = (optionIndex + 2 - 1) % 2;
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawOptionsMenu();
                                    lastTick = currentTime();
                                }
                            }
                            return;
                        }
                        if ((keypadState & 0x8000) != 0 || (keypadState & 0x100) != 0) {
                            optionIndex = (optionIndex + 1) % 2;
                            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                                if (hasElapsed(lastTick, 200)) {
                                    blinkFrame = (blinkFrame + 1) % 2;
                                    drawOptionsMenu();
                                    lastTick = currentTime();
                                }
                            }
                            return;
                        }
                        // Only a left or right bit with option 0 highlighted reaches the sound
                        // toggle below.
                        if ((keypadState & 0x2000) == 0 && (keypadState & 0x10) == 0 && (keypadState & 0x4000) == 0 && (keypadState & 0x40) == 0
                                || optionIndex != 0) {
                            break;
                        }
                        while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                            if (hasElapsed(lastTick, 200)) {
                                blinkFrame = (blinkFrame + 1) % 2;
                                drawOptionsMenu();
                                lastTick = currentTime();
                            }
                        }
                        soundEnabled = !soundEnabled;
                        saveProgress();
                        if (!soundEnabled) {
                            GameSound.releasePlayer();
                        }
                        playSound(12, 1);
                        return;
                    default:
                        break;
                }
                if (tickAnimation()) {
                    blinkFrame = (blinkFrame + 1) % 2;
                    drawOptionsMenu();
                }
                return;
            case 100:
                // About page: the view setState(100) prepared from help entry 4, scrolled like
                // help mode 3 and left with the 0x40000 bit.
                drawHelpPage();
                if ((keypadState & 0x1000) != 0 || (keypadState & 4) != 0) {
                    if (selectedItem > 0) {
                        selectedItem--;
                    }
                    if (hasElapsed(lastTick, 200)) {
                        blinkFrame = (blinkFrame + 1) % 2;
                        lastTick = currentTime();
                    }
                    return;
                }
                if ((keypadState & 0x8000) != 0 || (keypadState & 0x100) != 0) {
                    if (selectedItem < itemCount - 10) {
                        selectedItem++;
                    }
                    if (hasElapsed(lastTick, 200)) {
                        blinkFrame = (blinkFrame + 1) % 2;
                        lastTick = currentTime();
                    }
                    return;
                }
                if ((keypadState & 0x40000) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        if (hasElapsed(lastTick, 200)) {
                            blinkFrame = (blinkFrame + 1) % 2;
                            drawHelpPage();
                            lastTick = currentTime();
                        }
                    }
                    menuMode = 0;
                    textLines = null;
                    setState(10);
                }
                repaint2();
                return;
            case 110:
                // Pause (110) and exit (120) need no per-frame work; showNotify and the pause
                // screen move on from 110.
                return;
            case 120:
                return;
            default:
                break;
        }
    }

    /**
     * Full board repaint: fills the area under the HUD with the set colour, lays the 20-pixel
     * checkerboard, draws each tile by code, tiles the strip under the board, then the player and
     * the soft keys.
     */
    private void drawPlayfield() {
        bufferGraphics.setColor(bgColors[levelIndex]);
        bufferGraphics.fillRect(0, boardTop, 240, 320 - boardTop);
        // A fresh screen-sized checker image is built on every call; its first 12 columns by 16
        // rows of cells are coloured, covering the 240-pixel width.
        final Image checkImg = Image.createImage(getWidth(), getHeight());
        final Graphics cg = checkImg.getGraphics();
        cg.setColor(cellColorA);
        cg.fillRect(0, 0, checkImg.getWidth(), checkImg.getHeight());
        cg.setColor(cellColorB);
        for (int cy = 0; cy < 16; cy++) {
            // Colour B goes where column plus row is odd: even rows start at column 1, odd rows at
            // column 0.
            int startCx = (cy % 2 == 0) ? 1 : 0;
            for (int cx = startCx; cx < 12; cx += 2) {
                cg.fillRect(cx * 20, cy * 20, 20, 20);
            }
        }
        bufferGraphics.drawImage(checkImg, 0, boardTop, 0);
        for (byte i = 0; i < 10; i++) {
            for (byte j = 0; j < 12; j++) {
                // Codes 1 to 3 and 6 to 9 use the set's art through mapTileImage, 4 and 10 their
                // pulsing images, 5 the water image; 0 and 11 leave the checker showing.
                switch (board[i][j]) {
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        bufferGraphics.drawImage(tileSets[levelIndex][mapTileImage(board[i][j])], j * 20, i * 20 + boardTop, imageAnchor);
                        break;
                    case 4:
                    case 10:
                        drawCell(j, i);
                        break;
                    case 5:
                        bufferGraphics.drawImage(tileImages[10], j * 20, i * 20 + boardTop, imageAnchor);
                        break;
                }
            }
        }
        // Tiles cellBackground across the strip under the board, two rows deep from boardTop +
        // 200.
        for (int y = 0; y < getWidth(); y++) {
            bufferGraphics.drawImage(cellBackground, cellBackground.getWidth() * y, boardTop + 200, 0);
            bufferGraphics.drawImage(cellBackground, cellBackground.getWidth() * y, boardTop + 200 + cellBackground.getHeight(), 0);
        }
        bufferGraphics.drawImage(playerFrames[(facing * 2) + (animStep / 4)], boardX, boardY + boardTop, imageAnchor);
        drawButtons();
        repaint2();
    }

    // Redraws only the animated cells, the moving block and the player
    private void drawBoardUpdate() {
        // Only in play and push does this redraw also advance the pulse counters.
        if (state == 2 || state == 3) {
            tickAnimation();
        }
        // drawCell paints only code 4 and 10 cells, so this sweep refreshes just the pulsing ones.
        for (byte i = 0; i < 10; i++) {
            for (byte j = 0; j < 12; j++) {
                drawCell(j, i);
            }
        }
        // Checker colour of the player's cell: A when column plus row is even, B when odd.
        if (playerCol % 2 == 0 && playerRow % 2 == 0) {
            bufferGraphics.setColor(cellColorA);
        } else if (playerCol % 2 == 1 && playerRow % 2 == 0) {
            bufferGraphics.setColor(cellColorB);
        } else if (playerCol % 2 == 1 && playerRow % 2 == 1) {
            bufferGraphics.setColor(cellColorA);
        } else if (playerCol % 2 == 0 && playerRow % 2 == 1) {
            bufferGraphics.setColor(cellColorB);
        }
        // While a block slides, the target cell is cleared and the block is redrawn at its pixel
        // position blockX/blockY.
        if (state == 3) {
            if (targetCol % 2 == 0 && targetRow % 2 == 0) {
                bufferGraphics.setColor(cellColorA);
            } else if (targetCol % 2 == 1 && targetRow % 2 == 0) {
                bufferGraphics.setColor(cellColorB);
            } else if (targetCol % 2 == 1 && targetRow % 2 == 1) {
                bufferGraphics.setColor(cellColorA);
            } else if (targetCol % 2 == 0 && targetRow % 2 == 1) {
                bufferGraphics.setColor(cellColorB);
            }
            bufferGraphics.fillRect(targetCol * 20, targetRow * 20 + boardTop, 20, 20);
            switch (board[targetRow][targetCol]) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                    bufferGraphics.fillRect(blockX, blockY + boardTop, 20, 20);
                    bufferGraphics.drawImage(tileSets[levelIndex][mapTileImage(board[targetRow][targetCol])], blockX, blockY + boardTop, imageAnchor);
                    break;
                case 5:
                    bufferGraphics.drawImage(tileImages[10], blockX, blockY + boardTop, imageAnchor);
                    break;
                default:
                    break;
            }
        }
        // Repaints the player's cell by its code before the sprite is drawn over it.
        switch (board[playerRow][playerCol]) {
            case 0:
                bufferGraphics.fillRect(playerCol * 20, playerRow * 20 + boardTop, 20, 20);
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
                bufferGraphics.fillRect(playerCol * 20, playerRow * 20 + boardTop, 20, 20);
                bufferGraphics.drawImage(tileSets[levelIndex][mapTileImage(board[playerRow][playerCol])], playerCol * 20, playerRow * 20 + boardTop, imageAnchor);
                break;
            case 4:
            case 10:
                drawCell(playerCol, playerRow);
                break;
            case 5:
                bufferGraphics.drawImage(tileImages[10], playerCol * 20, playerRow * 20 + boardTop, imageAnchor);
                break;
            default:
                break;
        }
        // Clears the sprite's rectangle before drawing, since while walking the sprite straddles
        // two cells.
        int width = playerFrames[(facing * 2) + (animStep / 4)].getWidth();
        int height = playerFrames[(facing * 2) + (animStep / 4)].getHeight();
        bufferGraphics.fillRect(boardX, boardY + boardTop, width, height);
        bufferGraphics.drawImage(playerFrames[(facing * 2) + (animStep / 4)], boardX, boardY + boardTop, imageAnchor);
        drawButtons();
        repaint2();
    }

    /**
     * Repaints one cell only when it holds code 10 or 4, in its checker colour with the current
     * pulse frame: tileImages[0] to [4] for 10, tileImages[5] to [9] for 4. Other codes are left
     * alone, so callers can sweep the whole board each frame.
     */
    private void drawCell(final byte x, final byte y) {
        if (x % 2 == 0 && y % 2 == 0) {
            bufferGraphics.setColor(cellColorA);
        } else if (x % 2 == 1 && y % 2 == 0) {
            bufferGraphics.setColor(cellColorB);
        }
        if (x % 2 == 1 && y % 2 == 1) {
            bufferGraphics.setColor(cellColorA);
        } else if (x % 2 == 0 && y % 2 == 1) {
            bufferGraphics.setColor(cellColorB);
        }
        if (board[y][x] == 10) {
            bufferGraphics.fillRect(x * 20, y * 20 + boardTop, 20, 20);
            bufferGraphics.drawImage(tileImages[pulseFrame[0]], x * 20, y * 20 + boardTop, imageAnchor);
        } else if (board[y][x] == 4) {
            bufferGraphics.fillRect(x * 20, y * 20 + boardTop, 20, 20);
            bufferGraphics.drawImage(tileImages[5 + pulseFrame[1]], x * 20, y * 20 + boardTop, imageAnchor);
        }
    }

    /**
     * Repaints the 60-pixel HUD, clipped to it: the framed strip, the level label and a two-digit
     * level number. In the level picker (state 7) it adds sprites showing that another unlocked
     * level lies above or that several are unlocked; elsewhere a sound on or off icon.
     */
    private void drawHud() {
        final int labelWidth = uiSprites[7].getWidth();
        final int labelHeight = uiSprites[7].getHeight();
        final int digitWidth = uiSprites[14].getWidth();
        boolean drawLeftPlus = false;
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, 240, boardTop);
        bufferGraphics.fillRect(0, 0, 240, boardTop);
        bufferGraphics.drawImage(helpBackground, 0, 0, imageAnchor);
        bufferGraphics.drawImage(uiSprites[7], 40 + 2, 8, imageAnchor);
        // Digit sprites start at uiSprites[14]; level 27 draws sprites 16 and 21.
        bufferGraphics.drawImage(uiSprites[14 + (currentLevel / 10)], ((labelWidth - (digitWidth * 2)) / 2) + 40, labelHeight + 2 + 7, imageAnchor);
        bufferGraphics.drawImage(uiSprites[14 + (currentLevel % 10)], ((labelWidth - (digitWidth * 2)) / 2) + digitWidth + 2 + 40, labelHeight + 2 + 7, imageAnchor);
        if (state == 7) {
            switch (levelIndex) {
                case 0:
                    // uiSprites[9] appears only while a higher unlocked level exists, for example
                    // currentLevel 3 with maxLevelA 5.
                    if (currentLevel < maxLevelA) {
                        bufferGraphics.drawImage(uiSprites[9], labelWidth + 20 + ((240 - labelWidth - uiSprites[9].getWidth()) / 2), labelHeight + 2, imageAnchor);
                    }
                    // Sprites 8, 10 and 11 appear once more than one level of the set is unlocked.
                    if (maxLevelA > 1) {
                        drawLeftPlus = true;
                    }
                    break;
                case 1:
                    if (currentLevel < maxLevelB) {
                        bufferGraphics.drawImage(uiSprites[9], labelWidth + 20 + ((240 - labelWidth - uiSprites[9].getWidth()) / 2), labelHeight + 2, imageAnchor);
                    }
                    if (maxLevelB > 1) {
                        drawLeftPlus = true;
                    }
                    break;
                case 2:
                    if (currentLevel < maxLevelC) {
                        bufferGraphics.drawImage(uiSprites[9], labelWidth + 20 + ((240 - labelWidth - uiSprites[9].getWidth()) / 2), labelHeight + 2, imageAnchor);
                    }
                    if (maxLevelC > 1) {
                        drawLeftPlus = true;
                    }
                    break;
            }
            if (drawLeftPlus) {
                bufferGraphics.drawImage(uiSprites[8], labelWidth + 20 + ((240 - labelWidth - uiSprites[8].getWidth()) / 2), 8, imageAnchor);
                bufferGraphics.drawImage(uiSprites[10], 20 + 2, labelHeight + 2 + 8, imageAnchor);
                bufferGraphics.drawImage(uiSprites[11], labelWidth + 60 - uiSprites[11].getWidth(), labelHeight + 2 + 8, imageAnchor);
            }
        } else {
            if (soundEnabled) {
                final int hx = uiSprites[12].getWidth();
                final int hy = uiSprites[12].getHeight();
                bufferGraphics.drawImage(uiSprites[12], ((240 - 20) - (hx) - 4), (boardTop - hy) / 2 + 4, imageAnchor);
            } else {
                final int hx = uiSprites[13].getWidth();
                final int hy = uiSprites[13].getHeight();
                bufferGraphics.drawImage(uiSprites[13], ((240 - 20) - (hx) - 4), (boardTop - hy) / 2 + 4, imageAnchor);
            }
        }
        // Restores the full-area clip for the callers' next draws.
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Level-clear effect: over six rounds each row gets two random uncovered cells painted with
     * tile slot 1, so 6 × 2 = 12 picks cover every cell of the 12-column row. messages[1] is
     * redrawn on top after each round.
     */
    private void flashTiles() {
        switch (subPhase) {
            case 0:
                boolean tryFlash[][] = new boolean[10][12];
                drawPlayfield();
                for (byte i = 0; i < 10; i++) {
                    for (byte j = 0; j < 12; j++) {
                        tryFlash[i][j] = false;
                    }
                }
                for (byte k = 0; k < 6; k++) {
                    for (byte i = 0; i < 10; i++) {
                        byte j;
                        // Draws columns until an uncovered one comes up; each round still has at
                        // least two uncovered cells, so the loop ends. While paused it sleeps
                        // instead of drawing.
                        while (true) {
                            if (paused) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception ignored) {
                                }
                                continue;
                            }
                            // The remainder lies between -11 and 11, so its absolute value is a
                            // column 0 to 11.
                            j = (byte) Math.abs(random.nextInt() % 12);
                            if (!tryFlash[i][j]) {
                                break;
                            }
                        }
                        bufferGraphics.drawImage(tileSets[levelIndex][1], j * 20, i * 20 + boardTop, imageAnchor);
                        tryFlash[i][j] = true;
                        while (true) {
                            if (paused) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception ignored) {
                                }
                                continue;
                            }
                            j = (byte) Math.abs(random.nextInt() % 12);
                            if (!tryFlash[i][j]) {
                                break;
                            }
                        }
                        bufferGraphics.drawImage(tileSets[levelIndex][1], j * 20, i * 20 + boardTop, imageAnchor);
                        tryFlash[i][j] = true;
                    }
                    drawOutlinedText(messages[1], (240 - defaultFont.stringWidth(messages[1])) / 2 + 1, (320 - defaultFont.getHeight()) / 2, 255, 16777215, imageAnchor);
                    repaint2();
                    delay(100);
                }
                subPhase++;
                break;
        }
    }

    /**
     * Waits on the cleared screen. The back bit is ignored; a select bit goes to the result screen
     * when the set is finished, otherwise to the next level's intro.
     */
    private void drawLevelCleared() {
        keypadState = Canvas.getDeviceState(Canvas.deviceType);
        switch (subStep) {
            case 0:
                subStep++;
                break;
            case 1:
                if ((keypadState & 0x40000) != 0) {
                    return;
                }
                if ((keypadState & 0x10000) == 0 && (keypadState & 0x20) == 0 && (keypadState & 0x20000) == 0) {
                    break;
                }
                playSound(1, 1);
                while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                    Thread.yield();
                }
                // currentLevel was already raised past the cleared level, so clearing level 10 of
                // set 0 gives 11, which equals that set's cap.
                if (currentLevel >= levelCaps[levelIndex]) {
                    // Set 2 unlocks only the first time both other sets are complete: maxLevelA 11
                    // and maxLevelB 41 mean every level there was cleared.
                    if (maxLevelA == levelCaps[0] && maxLevelB == levelCaps[1] && maxLevelC == 0) {
                        maxLevelC = 1;
                        hardUnlocked = true;
                        saveProgress();
                    }
                    setState(8);
                    return;
                }
                setState(14);
                return;
        }
        switch (subPhase) {
            case 0:
                for (byte i = 0; i < 10; i++) {
                    for (byte j = 0; j < 12; j++) {
                        bufferGraphics.drawImage(tileSets[levelIndex][1], j * 20, i * 20 + boardTop, imageAnchor);
                    }
                }
                drawOutlinedText(messages[1], (240 - defaultFont.stringWidth(messages[1])) / 2 + 1, (320 - defaultFont.getHeight()) / 2, 255, 16777215, imageAnchor);
                drawButtons();
                repaint2();
                subPhase++;
                break;
        }
    }

    /**
     * After a finished set: back starts level 1 of set 2 when it was just unlocked, otherwise of
     * set 1, in the level picker; a select bit goes to state 0.
     */
    private void drawResultScreen() {
        keypadState = Canvas.getDeviceState(Canvas.deviceType);
        switch (subStep) {
            case 0:
                subStep++;
                break;
            case 1:
                if ((keypadState & 0x40000) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    if (hardUnlocked) {
                        hardUnlocked = false;
                        levelIndex = 2;
                    } else {
                        levelIndex = 1;
                    }
                    inGame = false;
                    currentLevel = 1;
                    playLevel(currentLevel);
                    setState(7);
                    drawHud();
                    drawButtons();
                    drawPlayfield();
                    return;
                }
                if ((keypadState & 0x10000) == 0 && (keypadState & 0x20) == 0 && (keypadState & 0x20000) == 0) {
                    break;
                }
                playSound(1, 1);
                while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                    Thread.yield();
                }
                hardUnlocked = false;
                setState(0);
                return;
        }
        switch (subPhase) {
            case 0:
                bufferGraphics.setColor(90, 222, 214);
                bufferGraphics.fillRect(0, 0, 240, 320);
                bufferGraphics.drawImage(titleBackground, 0, 0, 0);
                int spriteX = (240 - uiSprites[25].getWidth()) / 2;
                bufferGraphics.drawImage(uiSprites[25], spriteX, 2, imageAnchor);
                spriteX = (240 - uiSprites[26].getWidth()) / 2;
                bufferGraphics.drawImage(uiSprites[26], spriteX, 2 + uiSprites[25].getHeight(), imageAnchor);
                // The first message line depends on the unlock; the second line is the empty
                // messages[3] either way.
                if (hardUnlocked) {
                    int x = (240 - defaultFont.stringWidth(messages[2])) / 2 + 1;
                    int y = 2 + uiSprites[25].getHeight() + uiSprites[26].getHeight();
                    drawOutlinedText(messages[2], x, y, 16711680, 16776960, imageAnchor);
                    x = (240 - defaultFont.stringWidth(messages[3])) / 2 + 1;
                    y = y + fontHeight;
                    drawOutlinedText(messages[3], x, y, 16711680, 16776960, imageAnchor);
                } else {
                    int x = (240 - defaultFont.stringWidth(messages[1])) / 2 + 1;
                    int y = 2 + uiSprites[25].getHeight() + uiSprites[26].getHeight();
                    drawOutlinedText(messages[1], x, y, 16711680, 16776960, imageAnchor);
                    x = (240 - defaultFont.stringWidth(messages[3])) / 2 + 1;
                    y = y + fontHeight;
                    drawOutlinedText(messages[3], x, y, 16711680, 16776960, imageAnchor);
                }
                drawButtons();
                repaint2();
                subPhase++;
                break;
        }
    }

    /**
     * Draws the main menu in one of two layouts chosen by inGame, then the soft keys.
     */
    private void drawMainMenu() {
        final int aw = uiSprites[6].getWidth();
        int y = uiSprites[1].getHeight() + 4;
        switch (subPhase) {
            case 0:
                bufferGraphics.drawImage(uiSprites[0], 0, 0, imageAnchor);
                subPhase++;
            case 1:
                // inGame marks that a game is in progress. The menu then shows a scrolling
                // list of up to 10 entries; otherwise it shows one item with left and right
                // arrows.
                if (inGame) {
                    drawBackground();
                    // A scroll bar appears only with more than 10 visible items: unit splits the
                    // track into move + 1 positions, so with bw 200 and move 2 the thumb is 66
                    // tall and sits 66 lower per scroll step.
                    int move = visibleCount - 10;
                    int bw = 320 - (uiSprites[1].getHeight() + 4 + lineSpacing);
                    if (move > 0) {
                        int x = 236 - uiSprites[6].getWidth();
                        int ty = 320 - bw - lineSpacing;
                        bufferGraphics.setColor(9, 97, 93);
                        bufferGraphics.fillRect(x, ty, 4, bw);
                        int unit = (bw - 2) / (move + 1);
                        x = x + 1;
                        ty = ty + 1 + scrollOffset * unit;
                        bufferGraphics.setColor(65535);
                        bufferGraphics.fillRect(x, ty, 2, unit);
                    }
                    y = y + 12;
                    bufferGraphics.setColor(0xFFFFFF);
                    for (int i = 0; i < 10; i++) {
                        bufferGraphics.setColor(0xffffff);
                        // visibleItems ends with -1, which stops the list early.
                        int idx = visibleItems[i + scrollOffset];
                        if (idx < 0) {
                            break;
                        }
                        if (idx == menuChoice) {
                            bufferGraphics.drawImage(uiSprites[4 + blinkFrame], aw + 2, y, imageAnchor);
                        }
                        if (idx == 4) {
                            bufferGraphics.setColor(255, 0, 0);
                        }
                        int w = defaultFont.stringWidth(menuItems[0]);
                        if (menuHitBoxes == null) {
                            menuHitBoxes = new int[10][];
                        }
                        // Every row's hit box uses the width of menuItems[0], centred on the
                        // screen.
                        menuHitBoxes[i] = new int[]{idx, (240 - w) >> 1, y, ((240 - w) >> 1) + w, y + fontHeight};
                        bufferGraphics.drawString(menuItems[idx], (240 - defaultFont.stringWidth(menuItems[idx])) >> 1, y, imageAnchor);
                        y += fontHeight + 2;
                    }
                } else {
                    bufferGraphics.drawImage(uiSprites[0], 0, 0, imageAnchor);
                    // The arrows are placed from half the width of one fixed label, so they and
                    // their touch zones stay put whatever item is shown.
                    int offset = Font.getDefaultFont().stringWidth("Еще игры") >> 1;
                    hitLeft = getWidth() / 2 - offset - 10 - uiSprites[10].getWidth();
                    hitTop = getHeight() - 68;
                    hitRight = uiSprites[10].getWidth() + hitLeft;
                    hitBottom = uiSprites[10].getHeight() + hitTop;
                    hitRightX = getWidth() / 2 + offset + 10;
                    hitRightY = getHeight() - 68;
                    hitRightEnd = uiSprites[11].getWidth() + hitRightX;
                    hitRightBottom = uiSprites[11].getHeight() + hitRightY;
                    bufferGraphics.drawImage(uiSprites[10], getWidth() / 2 - offset - 10 - uiSprites[10].getWidth(), getHeight() - 68 + 2, imageAnchor);
                    bufferGraphics.drawImage(uiSprites[11], getWidth() / 2 + offset + 10, getHeight() - 68 + 2, imageAnchor);
                    int color = 0xff;
                    int strColor = 0xffffff;
                    // Item 4 is drawn in its own colours here, as the list layout paints idx 4
                    // red.
                    if (menuItems[menuChoice].equals("Еще игры")) {
                        color = 8974045;
                        strColor = 0xFF0000;
                    }
                    drawOutlinedText(menuItems[menuChoice], getWidth() / 2, getHeight() - 68, color, strColor, Graphics.HCENTER | Graphics.TOP);
                }
                drawButtons();
                repaint2();
                break;
        }
    }

    /**
     * Lists the three sets with the blink cursor on levelIndex; set 2 is dimmed while maxLevelC is
     * 0. levelHitBoxes rows are refreshed on every draw for touch.
     */
    private void drawLevelSelect() {
        final int aw = uiSprites[6].getWidth();
        int y = uiSprites[1].getHeight() + 4;
        switch (subPhase) {
            case 0:
                drawBackground();
                subPhase++;
            case 1:
                drawBackground();
                y = y + 2;
                bufferGraphics.setColor(0xffffff);
                for (int i = 0; i < 3; i++) {
                    int w = defaultFont.stringWidth(difficultyNames[0]);
                    if (levelHitBoxes == null) {
                        levelHitBoxes = new int[3][];
                    }
                    levelHitBoxes[i] = new int[]{i, (240 - w) >> 1, y, ((240 - w) >> 1) + w, y + fontHeight};
                    if (i == levelIndex) {
                        bufferGraphics.drawImage(uiSprites[4 + blinkFrame], aw + 2, y, imageAnchor);
                    }
                    if (i == 2) {
                        if (maxLevelC <= 0) {
                            bufferGraphics.setColor(128, 128, 10);
                        } else {
                            bufferGraphics.setColor(0xffffff);
                        }
                        bufferGraphics.drawString(difficultyNames[i], (240 - defaultFont.stringWidth(difficultyNames[i])) >> 1, y, imageAnchor);
                    } else {
                        bufferGraphics.drawString(difficultyNames[i], (240 - defaultFont.stringWidth(difficultyNames[i])) >> 1, y, imageAnchor);
                        // y advances only after sets 0 and 1, since set 2 is the last row.
                        y += fontHeight + 2;
                    }
                }
                drawButtons();
                repaint2();
                break;
        }
    }

    /**
     * Two rows drawn 52 pixels lower than other menus: the sound line, then reset, grey during a
     * game. The cursor moves down one line height plus 2 per optionIndex.
     */
    private void drawOptionsMenu() {
        int y = uiSprites[1].getHeight() + 4;
        switch (subPhase) {
            case 0:
                drawBackground();
                subPhase++;
            case 1:
                drawBackground();
                y += 52;
                // The shift has lower precedence than the subtraction, so left is (240 - width) >>
                // 1, the centred position of the reset text.
                int left = 240 - defaultFont.stringWidth(optionLabels[1]) >> 1;
                int w = defaultFont.stringWidth(helpTitles[0]);
                if (optionHitBoxes == null) {
                    optionHitBoxes = new int[optionLabels.length][];
                }
                optionHitBoxes[0] = new int[]{0, left, y, left + w, y + fontHeight};
                optionHitBoxes[1] = new int[]{1, left, y + fontHeight + 2, left + w, y + (fontHeight << 1) + 2};
                bufferGraphics.setColor(0xffffff);
                String mus;
                if (soundEnabled) {
                    mus = optionLabels[0] + onOffLabels[0];
                } else {
                    mus = optionLabels[0] + onOffLabels[1];
                }
                bufferGraphics.drawString(mus, (240 - defaultFont.stringWidth(mus)) >> 1, y, imageAnchor);
                y += fontHeight + 2;
                if (inGame) {
                    bufferGraphics.setColor(128, 128, 128);
                } else {
                    bufferGraphics.setColor(0xffffff);
                }
                String opt = optionLabels[1];
                bufferGraphics.drawString(opt, (240 - defaultFont.stringWidth(opt)) >> 1, y, imageAnchor);
                int x = uiSprites[6].getWidth() + 2;
                y = uiSprites[1].getHeight() + 4 + 2 + optionIndex * (fontHeight + 2);
                bufferGraphics.drawImage(uiSprites[4 + blinkFrame], x, y + 50, imageAnchor);
                drawButtons();
                repaint2();
                break;
        }
    }

    /**
     * Common backdrop: backBuffer plus a heading for the current state. Help shows its own heading
     * in list modes and the open title while a page is shown.
     */
    private void drawBackground() {
        bufferGraphics.drawImage(backBuffer, 0, 0, 0);
        switch (state) {
            case 9:
                bufferGraphics.setColor(0xff);
                if (menuMode != 3 && menuMode != 2) {
                    drawTitleText("Помощь", 13097727, 1783629, 120, 8, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                drawTitleText(helpTitles[lastSelected], 13097727, 1783629, 120, 8, Graphics.HCENTER | Graphics.TOP);
                return;
            case 10:
                bufferGraphics.drawImage(titleBackground, 0, 0, imageAnchor);
                return;
            case 12: {
                bufferGraphics.setColor(0xff);
                int x = (240 - defaultFont.stringWidth(titles[0])) >> 1;
                drawTitleText(titles[0], 13097727, 1783629, x, 8, imageAnchor);
                return;
            }
            case 15: {
                bufferGraphics.setColor(0xff);
                int x = (240 - defaultFont.stringWidth(titles[1])) >> 1;
                drawTitleText(titles[1], 13097727, 1783629, x, 8, imageAnchor);
                return;
            }
            case 100:
                drawTitleText("Об игре", 13097727, 1783629, 120, 8, Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }

    /**
     * Level picker: back returns to set selection, select plays currentLevel through the intro,
     * and right or left step through the unlocked levels with wraparound, reloading the board
     * preview each time.
     */
    private void adjustLevel() {
        keypadState = Canvas.getDeviceState(Canvas.deviceType);
        switch (subStep) {
            case 0:
                subStep++;
                return;
            case 1:
                if ((keypadState & 0x40000) != 0) {
                    playSound(1, 1);
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    setState(12);
                    levelIndex = 0;
                    return;
                }
                if ((keypadState & 0x10000) != 0 || (keypadState & 0x20) != 0 || (keypadState & 0x20000) != 0) {
                    playSound(1, 1);
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    setState(14);
                    return;
                }
                if ((keypadState & 0x4000) != 0 || (keypadState & 0x40) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    currentLevel++;
                    switch (levelIndex) {
                        case 0:
                            // Right wraps past the highest unlocked level: with maxLevelA 3, level
                            // 3 becomes 4 % 4 = 0 and then 1. The cap check covers a finished set:
                            // maxLevelA 11 lets level 10 become 11, which also wraps to 1.
                            currentLevel %= maxLevelA + 1;
                            break;
                        case 1:
                            currentLevel %= maxLevelB + 1;
                            break;
                        default:
                            currentLevel %= maxLevelC + 1;
                    }
                    if (currentLevel <= 0) {
                        currentLevel = 1;
                    } else if (currentLevel >= levelCaps[levelIndex]) {
                        currentLevel = 1;
                    }
                    playLevel(currentLevel);
                    refreshBoard();
                    delay(200);
                    return;
                }
                if ((keypadState & 0x2000) != 0 || (keypadState & 0x10) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    currentLevel--;
                    // Left below 1 jumps to the highest unlocked level, held below the cap:
                    // maxLevelA 11 gives 10.
                    if (currentLevel <= 0) {
                        switch (levelIndex) {
                            case 0:
                                currentLevel = maxLevelA;
                                break;
                            case 1:
                                currentLevel = maxLevelB;
                                break;
                            default:
                                currentLevel = maxLevelC;
                        }
                        if (currentLevel >= levelCaps[levelIndex]) {
                            currentLevel = (byte) (levelCaps[levelIndex] - 1);
                        }
                    }
                    playLevel(currentLevel);
                    refreshBoard();
                    delay(200);
                    return;
                }
                break;
            default:
        }
    }

    /**
     * Repaints HUD and board only while the state is still on its first draw.
     */
    private void refreshBoard() {
        switch (subPhase) {
            case 0:
                drawHud();
                drawPlayfield();
                break;
        }
    }

    /**
     * Level start: loads currentLevel, then reveals the board over the set colour in six rounds of
     * two random cells per row, as flashTiles does, drawing each cell's tile or the player, with
     * messages[0] on top. A 1000 pause ends it.
     */
    private void animateIntro() {
        // Tracks which cells of each row have already been revealed.
        boolean[][] tryFlash = new boolean[10][12];
        switch (subPhase) {
            case 0:
                playLevel(currentLevel);
                for (byte i = 0; i < 10; i++) {
                    for (byte j = 0; j < 12; j++) {
                        tryFlash[i][j] = false;
                    }
                }
                drawHud();
                for (byte k = 0; k < 6; k++) {
                    for (byte i = 0; i < 10; i++) {
                        byte j;
                        while (true) {
                            if (paused) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception ignored) {
                                }
                                continue;
                            }
                            j = (byte) Math.abs(random.nextInt() % 12);
                            if (!tryFlash[i][j]) {
                                break;
                            }
                        }
                        bufferGraphics.setColor(bgColors[levelIndex]);
                        bufferGraphics.fillRect(j * 20, i * 20 + boardTop, 20, 20);
                        // The player's cell shows the sprite instead of its tile.
                        if (i == playerRow && j == playerCol) {
                            bufferGraphics.drawImage(playerFrames[(facing * 2) + (animStep / 4)], boardX, boardY + boardTop, imageAnchor);
                        } else {
                            switch (board[i][j]) {
                                case 1:
                                case 2:
                                case 3:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    bufferGraphics.drawImage(tileSets[levelIndex][mapTileImage(board[i][j])], j * 20, i * 20 + boardTop, imageAnchor);
                                    break;
                                case 4:
                                case 10:
                                    drawCell(j, i);
                                    break;
                                case 5:
                                    bufferGraphics.drawImage(tileImages[10], j * 20, i * 20 + boardTop, imageAnchor);
                                    break;
                            }
                        }
                        tryFlash[i][j] = true;
                        while (true) {
                            if (paused) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception ignored) {
                                }
                                continue;
                            }
                            j = (byte) Math.abs(random.nextInt() % 12);
                            if (!tryFlash[i][j]) {
                                break;
                            }
                        }
                        bufferGraphics.setColor(bgColors[levelIndex]);
                        bufferGraphics.fillRect(j * 20, i * 20 + boardTop, 20, 20);
                        if (i == playerRow && j == playerCol) {
                            bufferGraphics.drawImage(playerFrames[(facing * 2) + (animStep / 4)], boardX, boardY + boardTop, imageAnchor);
                        } else {
                            switch (board[i][j]) {
                                case 1:
                                case 2:
                                case 3:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    bufferGraphics.drawImage(tileSets[levelIndex][mapTileImage(board[i][j])], j * 20, i * 20 + boardTop, imageAnchor);
                                    break;
                                case 4:
                                case 10:
                                    drawCell(j, i);
                                    break;
                                case 5:
                                    bufferGraphics.drawImage(tileImages[10], j * 20, i * 20 + boardTop, imageAnchor);
                                    break;
                            }
                        }
                        tryFlash[i][j] = true;
                    }
                    drawOutlinedText(messages[0], (240 - defaultFont.stringWidth(messages[0])) / 2 + 1, (320 - defaultFont.getHeight()) / 2, 255, 16777215, imageAnchor);
                    repaint2();
                    delay(100);
                }
                delay(1000);
                repaint2();
                subPhase++;
                break;
        }
    }

    /**
     * Failure screen: select replays the current level through the intro, back goes to state 0;
     * otherwise the player sprite keeps animating inside a disc under the banner.
     */
    private void animateCircle() {
        keypadState = Canvas.getDeviceState(Canvas.deviceType);
        switch (subStep) {
            case 0:
                subStep++;
                break;
            case 1:
                if ((keypadState & 0x10000) != 0 || (keypadState & 0x20) != 0 || (keypadState & 0x20000) != 0) {
                    playSound(1, 1);
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    playLevel(currentLevel);
                    setState(14);
                    return;
                }
                if ((keypadState & 0x40000) != 0) {
                    playSound(1, 1);
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    setState(0);
                    return;
                }
                break;
        }
        // The frame counter advances every frame; the disc and sprite are redrawn only when
        // tickAnimation fires.
        animStep = Math.max(1, (animStep + 1) % 8);
        int w = playerFrames[(facing * 2) + (animStep / 4)].getWidth();
        int h = playerFrames[(facing * 2) + (animStep / 4)].getHeight();
        switch (subPhase) {
            case 0:
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
                int bannerX = (240 - uiSprites[24].getWidth()) / 2;
                bufferGraphics.drawImage(uiSprites[24], bannerX, 15, imageAnchor);
                drawButtons();
                subPhase++;
            case 1:
                int wx = (240 - playerFrames[(facing * 2) + (animStep / 4)].getWidth()) / 2;
                int wy = 15 + uiSprites[24].getHeight();
                // swy centres the sprite in the space between the banner and 240 - lineSpacing.
                int swy = wy + (240 - wy - lineSpacing) / 2 - h / 2;
                if (tickAnimation()) {
                    bufferGraphics.setColor(bgColors[levelIndex]);
                    // The disc is twice the sprite's size and centred on it, covering the previous
                    // frame.
                    bufferGraphics.fillArc(wx - w / 2, swy - h / 2, w * 2, h * 2, 0, 360);
                    bufferGraphics.drawImage(playerFrames[(facing * 2) + (animStep / 4)], wx, swy, imageAnchor);
                }
                repaint2();
                break;
        }
    }

    /**
     * Handles the open dialog: each mode checks its two keys and acts after release; with no
     * deciding key it draws the box on the first frame and keeps repainting.
     */
    private void handlePendingInput(final int keys) {
        switch (overlayMode) {
            case 0:
                return;
            case 1:
                // In the exit dialog 0x20000 cancels and 0x40000 confirms; modes 2 to 4 use the
                // opposite pair.
                if ((keys & 0x20000) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    overlayMode = 0;
                    subStep = 0;
                    subPhase = 0;
                    // Cancelling restores the soft keys of the screen underneath.
                    switch (state) {
                        case 0:
                            playSound(12, 1);
                            setSoftKeys(2, 1);
                            return;
                        case 10:
                            setSoftKeys(5, 1);
                            playSound(12, 1);
                            return;
                    }
                    return;
                }
                if ((keys & 0x40000) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    exitRequested = true;
                    // Confirming exit raises exitRequested and shows a moreGame screen.
                    Display.getDisplay(midlet).setCurrent(new moreGame());
                    return;
                }
                break;
            case 2:
                if ((keys & 0x40000) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    overlayMode = 0;
                    subStep = 0;
                    subPhase = 0;
                    setSoftKeys(5, 6);
                    return;
                }
                if ((keys & 0x20000) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    overlayMode = 0;
                    // state 0 clears inGame and passes straight on to the main menu, so the game
                    // ends and the menu comes back in the title layout with the cursor reset.
                    setState(0);
                    overlayMode = 0;
                    subStep = 0;
                    subPhase = 0;
                    menuChoice = 0;
                    scrollOffset = 0;
                    return;
                }
                break;
            case 3:
                if ((keys & 0x40000) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    overlayMode = 0;
                    subStep = 0;
                    subPhase = 0;
                    setSoftKeys(5, 6);
                    return;
                }
                if ((keys & 0x20000) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    // Wiping progress puts the unlock counters back to their first-run values and
                    // saves them.
                    maxLevelA = 1;
                    maxLevelB = 1;
                    maxLevelC = 0;
                    saveProgress();
                    overlayMode = 0;
                    setState(0);
                    return;
                }
            case 4:
                dialogTitle = "Сначала";
                dialogBody = "Переиграть?";
                if ((keys & 0x40000) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    overlayMode = 0;
                    subStep = 0;
                    subPhase = 0;
                    setSoftKeys(5, 6);
                    return;
                }
                if ((keys & 0x20000) != 0) {
                    while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                        Thread.yield();
                    }
                    // Restart replays currentLevel through the intro, and animateIntro reloads the
                    // level file.
                    setState(14);
                    overlayMode = 0;
                    setSoftKeys(5, 6);
                    return;
                }
                break;
        }
        int h = 0;
        // The box is drawn once per dialog, on its first frame.
        switch (subPhase) {
            case 0:
                switch (overlayMode) {
                    case 1:
                        dialogTitle = dialogTexts[0];
                        dialogBody = dialogTexts[1];
                        break;
                    case 2:
                        dialogTitle = dialogTexts[2];
                        dialogBody = dialogTexts[3];
                        break;
                    case 3:
                        dialogTitle = dialogTexts[4];
                        dialogBody = dialogTexts[5];
                        break;
                }
                drawBackground();
                if (defaultFont.stringWidth(dialogTitle) > 0) {
                    h = fontHeight;
                }
                if (defaultFont.stringWidth(dialogBody) > 0) {
                    h += fontHeight;
                }
                // The box is 6 pixels wider than the longer line and 8 taller than its lines; an
                // empty body adds no line. A 100-pixel title with fontHeight 16 and no body gives
                // a 106 by 24 box at x 67.
                int w = Math.max(defaultFont.stringWidth(dialogTitle), defaultFont.stringWidth(dialogBody)) + 6;
                h += 8;
                int x = (240 - w) / 2;
                bufferGraphics.setColor(175, 238, 232);
                bufferGraphics.fillRect(x, 160, w, h);
                bufferGraphics.setColor(94, 221, 208);
                bufferGraphics.fillRect(x + 1, 161, w - 2, h - 2);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(dialogTitle, x + 3, 165, imageAnchor);
                bufferGraphics.drawString(dialogBody, x + 3, 165 + fontHeight, imageAnchor);
                // In mode 1 drawButtons paints the full-screen exit art over this box.
                drawButtons();
                subPhase++;
            case 1:
                repaint2();
                break;
        }
    }

    /**
     * One logo frame: progress count against a total of 74, then a 100 pause.
     */
    private void drawLogoFrame(final int count) {
        GmodeLogo2Midp.draw(bufferGraphics, count, 74);
        repaint2();
        delay(100);
    }

    /**
     * Play input: back opens the menu with item 1, the resume action, selected; a direction bit
     * turns the player and, if the neighbour cell is walkable, walks there; a select bit starts a
     * push toward the facing side.
     */
    private void handleMove() {
        keypadState = Canvas.getDeviceState(Canvas.deviceType);
        if ((keypadState & 0x40000) != 0) {
            playSound(1, 1);
            while (Canvas.getDeviceState(Canvas.deviceType) != 0) {
                Thread.yield();
            }
            setState(10);
            menuChoice = 1;
            scrollOffset = 0;
            return;
        }
        // Direction bits are read only while no select bit is held; a select bit skips to the push
        // setup at the end.
        if ((keypadState & 0x10000) == 0 && (keypadState & 0x20) == 0 && (keypadState & 0x20000) == 0) {
            if ((keypadState & 0x8000) != 0 || (keypadState & 0x100) != 0) {
                facing = 0;
                animStep = Math.max(1, (animStep + 1) % 8);
                // At the board edge the player only turns and the view redraws.
                if (playerRow == 9) {
                    drawBoardUpdate();
                    delay(150);
                    return;
                }
                int tempTile = board[playerRow + 1][playerCol];
                // Walkable codes are 0, 6, 7, 8, 9 and 10; anything else only turns the player in
                // place.
                if (tempTile != 0 && tempTile != 6 && tempTile != 10 && tempTile != 7 && tempTile != 9 && tempTile != 8) {
                    drawBoardUpdate();
                    delay(150);
                    return;
                }
                // Four 5-pixel steps 150 apart move the sprite one 20-pixel cell; keys are not
                // read meanwhile.
                for (byte i = 0; i < 4; i++) {
                    boardY += 5;
                    drawBoardUpdate();
                    delay(150);
                }
                // The grid cell changes only after the animation, so the redraws above still treat
                // the old cell as the player's.
                playerRow++;
                return;
            }
            if ((keypadState & 0x1000) != 0 || (keypadState & 4) != 0) {
                facing = 1;
                animStep = Math.max(1, (animStep + 1) % 8);
                if (playerRow == 0) {
                    drawBoardUpdate();
                    delay(150);
                    return;
                }
                int tempTile = board[playerRow - 1][playerCol];
                if (tempTile != 0 && tempTile != 6 && tempTile != 10 && tempTile != 7 && tempTile != 9 && tempTile != 8) {
                    drawBoardUpdate();
                    delay(150);
                    return;
                }
                for (byte i = 0; i < 4; i++) {
                    boardY -= 5;
                    drawBoardUpdate();
                    delay(150);
                }
                playerRow--;
                return;
            }
            if ((keypadState & 0x2000) != 0 || (keypadState & 0x10) != 0) {
                facing = 2;
                animStep = Math.max(1, (animStep + 1) % 8);
                if (playerCol == 0) {
                    drawBoardUpdate();
                    delay(150);
                    return;
                }
                int tempTile = board[playerRow][playerCol - 1];
                if (tempTile != 0 && tempTile != 6 && tempTile != 10 && tempTile != 7 && tempTile != 9 && tempTile != 8) {
                    drawBoardUpdate();
                    delay(150);
                    return;
                }
                for (byte i = 0; i < 4; i++) {
                    boardX -= 5;
                    drawBoardUpdate();
                    delay(150);
                }
                playerCol--;
                return;
            }
            if ((keypadState & 0x4000) != 0 || (keypadState & 0x40) != 0) {
                facing = 3;
                animStep = Math.max(1, (animStep + 1) % 8);
                if (playerCol == 11) {
                    drawBoardUpdate();
                    delay(150);
                    return;
                }
                final int tempTile = board[playerRow][playerCol + 1];
                if (tempTile != 0 && tempTile != 6 && tempTile != 10 && tempTile != 7 && tempTile != 9 && tempTile != 8) {
                    drawBoardUpdate();
                    delay(150);
                    return;
                }
                for (byte i = 0; i < 4; i++) {
                    boardX += 5;
                    drawBoardUpdate();
                    delay(150);
                }
                playerCol++;
                return;
            }
            // Idle: redraws pulsing cells and advances the player's frame on the animation beat.
            if (tickAnimation()) {
                for (byte i = 0; i < 10; i++) {
                    for (byte j = 0; j < 12; j++) {
                        drawCell(j, i);
                    }
                }
                int wx = playerFrames[(facing * 2) + (animStep / 4)].getWidth();
                int wy = playerFrames[(facing * 2) + (animStep / 4)].getHeight();
                if (playerCol % 2 == 0 && playerRow % 2 == 0) {
                    bufferGraphics.setColor(cellColorA);
                } else if (playerCol % 2 == 1 && playerRow % 2 == 0) {
                    bufferGraphics.setColor(cellColorB);
                } else if (playerCol % 2 == 1 && playerRow % 2 == 1) {
                    bufferGraphics.setColor(cellColorA);
                } else if (playerCol % 2 == 0 && playerRow % 2 == 1) {
                    bufferGraphics.setColor(cellColorB);
                }
                bufferGraphics.fillRect(boardX, boardY + boardTop, wx, wy);
                // animStep advances between clearing and drawing, so the idle sprite alternates
                // frames.
                animStep = Math.max(1, (animStep + 1) % 8);
                bufferGraphics.drawImage(playerFrames[(facing * 2) + (animStep / 4)], boardX, boardY + boardTop, imageAnchor);
                drawButtons();
                repaint2();
            }
            return;
        }
        // Enters state 3 before setting the target. At an edge pushDir stays 4, so nothing is
        // pushed.
        animStep = Math.max(1, (animStep + 1) % 8);
        setState(3);
        pushDir = 4;
        switch (facing) {
            case 0:
                if (playerRow != 9) {
                    blockY = boardY + 20;
                    blockX = boardX;
                    targetCol = playerCol;
                    targetRow = (byte) (playerRow + 1);
                    pushDir = 0;
                }
                break;
            case 1:
                if (playerRow != 0) {
                    blockY = boardY - 20;
                    blockX = boardX;
                    targetCol = playerCol;
                    targetRow = (byte) (playerRow - 1);
                    pushDir = 1;
                }
                break;
            case 2:
                if (playerCol != 0) {
                    blockY = boardY;
                    blockX = boardX - 20;
                    targetCol = (byte) (playerCol - 1);
                    targetRow = playerRow;
                    pushDir = 2;
                }
                break;
            case 3:
                if (playerCol != 11) {
                    blockY = boardY;
                    blockX = boardX + 20;
                    targetCol = (byte) (playerCol + 1);
                    targetRow = playerRow;
                    pushDir = 3;
                }
                break;
        }
        playSound(9, 1);
    }

    /**
     * Moves the block at targetRow and targetCol one cell at a time in pushDir until something
     * stops it. Water, code 4 and code 10 end the slide through handleTileHit or the flood; an
     * arrow turns it and returns so the next frame resumes; a hit block takes over the motion; the
     * player in the way fails the level; code 1 or the edge stops it.
     */
    private void slideBlock(byte tile) {
        int iDirX = 0, iDirY = 0, iTileX = 0, iTileY = 0;
        pushed = false;
        // Pixel step per animation frame and cell step per move for each pushDir.
        switch (pushDir) {
            case 0:
                iDirX = 0;
                iDirY = 5;
                iTileX = 0;
                iTileY = 1;
                break;
            case 1:
                iDirX = 0;
                iDirY = -5;
                iTileX = 0;
                iTileY = -1;
                break;
            case 2:
                iDirX = -5;
                iDirY = 0;
                iTileX = -1;
                iTileY = 0;
                break;
            case 3:
                iDirX = 5;
                iDirY = 0;
                iTileX = 1;
                iTileY = 0;
                break;
        }
        while (true) {
            if (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                continue;
            }
            byte nextTile;
            // Leaving the grid counts as code 1, so the block stops at the edge.
            if (targetCol + iTileX < 12 && targetCol + iTileX >= 0 && targetRow + iTileY < 10 && targetRow + iTileY >= 0) {
                // Sliding into the player fails the level at once.
                if (targetCol + iTileX == playerCol && targetRow + iTileY == playerRow) {
                    playSound(7, 1);
                    playFailAnim();
                    setState(6);
                    return;
                }
                nextTile = board[targetRow + iTileY][targetCol + iTileX];
            } else {
                nextTile = 1;
            }
            switch (nextTile) {
                case 0:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10: {
                    // Three 5-pixel steps followed by a snap to the next cell's exact position
                    // move the block one 20-pixel cell.
                    for (byte i = 0; i < 3; i++) {
                        blockY += iDirY;
                        blockX += iDirX;
                        drawBoardUpdate();
                        delay(150);
                    }
                    switch (pushDir) {
                        case 0:
                            blockY = (targetRow * 20) + 20;
                            break;
                        case 1:
                            blockY = (targetRow * 20) - 20;
                            break;
                        case 2:
                            blockX = (targetCol * 20) - 20;
                            break;
                        case 3:
                            blockX = (targetCol * 20) + 20;
                            break;
                    }
                    drawBoardUpdate();
                    delay(150);
                    // Codes 4 and 10 end the push inside handleTileHit, which also picks the next
                    // state.
                    if (handleTileHit(nextTile)) {
                        return;
                    }
                    if (nextTile == 5) {
                        // The block fell into water: flood the connected water cells step by step
                        final byte floodCol = (byte) (targetCol + iTileX);
                        final byte floodRow = (byte) (targetRow + iTileY);
                        // Step 1 is the water cell the block fell into; floodFill numbers the
                        // connected water cells from 2 outward, and maxStep becomes the largest
                        // number written.
                        byte maxStep = 0;
                        int fail = 0;
                        floodLevel = 1;
                        playSound(6, 1);
                        for (byte i = 0; i < 10; i++) {
                            for (byte j = 0; j < 12; j++) {
                                floodMap[i][j] = 0;
                            }
                        }
                        floodMap[floodRow][floodCol] = floodLevel;
                        floodLevel = floodFill(floodCol, floodRow, (byte) (floodLevel + 1));
                        for (byte i = 0; i < 10; i++) {
                            for (byte j = 0; j < 12; j++) {
                                if (maxStep < floodMap[i][j]) {
                                    maxStep = floodMap[i][j];
                                }
                            }
                        }
                        floodLevel = maxStep;
                        // One frame per step: splash images go on that step's cells and their four
                        // neighbours, then those cells are emptied. A neighbour of code 1 or 10
                        // survives and is redrawn; any other neighbour becomes 0. The player or a
                        // code 3 next to a flooded cell marks the flood as failing.
                        for (byte step = 1; step <= floodLevel; step++) {
                            while (paused) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception ignored) {
                                }
                            }
                            int touched = 0;
                            if (tickAnimation()) {
                                for (byte i = 0; i < 10; i++) {
                                    for (byte j = 0; j < 12; j++) {
                                        drawCell(j, i);
                                    }
                                }
                            }
                            if (state == 6) {
                                facing = 4;
                                animStep = Math.max(1, (animStep + 1) % 8);
                            }
                            // The player is redrawn each frame so the splashes never hide it.
                            bufferGraphics.drawImage(playerFrames[(facing * 2) + (animStep / 4)], boardX, boardY + boardTop, imageAnchor);
                            for (byte i = 0; i < 10; i++) {
                                for (byte j = 0; j < 12; j++) {
                                    if (step == floodMap[i][j]) {
                                        bufferGraphics.drawImage(tileImages[11], j * 20, i * 20 + boardTop, imageAnchor);
                                        if (j + 1 < 12) {
                                            bufferGraphics.drawImage(tileImages[11], (j + 1) * 20, i * 20 + boardTop, imageAnchor);
                                        }
                                        if (j - 1 >= 0) {
                                            bufferGraphics.drawImage(tileImages[11], (j - 1) * 20, i * 20 + boardTop, imageAnchor);
                                        }
                                        if (i + 1 < 10) {
                                            bufferGraphics.drawImage(tileImages[11], j * 20, (i + 1) * 20 + boardTop, imageAnchor);
                                        }
                                        if (i - 1 >= 0) {
                                            bufferGraphics.drawImage(tileImages[11], j * 20, (i - 1) * 20 + boardTop, imageAnchor);
                                        }
                                    }
                                }
                            }
                            drawHud();
                            repaint2();
                            delay(100);
                            bufferGraphics.setColor(bgColors[levelIndex]);
                            for (byte i = 0; i < 10; i++) {
                                for (byte j = 0; j < 12; j++) {
                                    if (step == floodMap[i][j]) {
                                        // The flooded cell itself always becomes 0 and is painted
                                        // in its checker colour.
                                        board[i][j] = 0;
                                        if (j % 2 == 0 && i % 2 == 0) {
                                            bufferGraphics.setColor(cellColorA);
                                        } else if (j % 2 == 1 && i % 2 == 0) {
                                            bufferGraphics.setColor(cellColorB);
                                        }
                                        if (j % 2 == 1 && i % 2 == 1) {
                                            bufferGraphics.setColor(cellColorA);
                                        } else if (j % 2 == 0 && i % 2 == 1) {
                                            bufferGraphics.setColor(cellColorB);
                                        }
                                        bufferGraphics.fillRect(j * 20, i * 20 + boardTop, 20, 20);
                                        if (j + 1 < 12) {
                                            if (j + 1 == playerCol && i == playerRow) {
                                                touched = 1;
                                            } else if (board[i][j + 1] == 3) {
                                                touched = 1;
                                            }
                                            if (board[i][j + 1] == 1) {
                                                bufferGraphics.drawImage(tileSets[levelIndex][1], 20 * (j + 1), i * 20 + boardTop, imageAnchor);
                                            } else if (board[i][j + 1] == 10) {
                                                drawCell((byte) (j + 1), i);
                                            } else {
                                                board[i][j + 1] = 0;
                                                if ((j + 1) % 2 == 0 && i % 2 == 0) {
                                                    bufferGraphics.setColor(cellColorA);
                                                } else if ((j + 1) % 2 == 1 && i % 2 == 0) {
                                                    bufferGraphics.setColor(cellColorB);
                                                }
                                                if ((j + 1) % 2 == 1 && i % 2 == 1) {
                                                    bufferGraphics.setColor(cellColorA);
                                                } else if ((j + 1) % 2 == 0 && i % 2 == 1) {
                                                    bufferGraphics.setColor(cellColorB);
                                                }
                                                bufferGraphics.fillRect((j + 1) * 20, i * 20 + boardTop, 20, 20);
                                            }
                                        }
                                        if (j - 1 >= 0) {
                                            if (j - 1 == playerCol && i == playerRow) {
                                                touched = 1;
                                            } else if (board[i][j - 1] == 3) {
                                                touched = 1;
                                            }
                                            if (board[i][j - 1] == 1) {
                                                bufferGraphics.drawImage(tileSets[levelIndex][1], 20 * (j - 1), i * 20 + boardTop, imageAnchor);
                                            } else if (board[i][j - 1] == 10) {
                                                drawCell((byte) (j - 1), i);
                                            } else {
                                                board[i][j - 1] = 0;
                                                if ((j - 1) % 2 == 0 && i % 2 == 0) {
                                                    bufferGraphics.setColor(cellColorA);
                                                } else if ((j - 1) % 2 == 1 && i % 2 == 0) {
                                                    bufferGraphics.setColor(cellColorB);
                                                }
                                                if ((j - 1) % 2 == 1 && i % 2 == 1) {
                                                    bufferGraphics.setColor(cellColorA);
                                                } else if ((j - 1) % 2 == 0 && i % 2 == 1) {
                                                    bufferGraphics.setColor(cellColorB);
                                                }
                                                bufferGraphics.fillRect((j - 1) * 20, i * 20 + boardTop, 20, 20);
                                            }
                                        }
                                        if (i + 1 < 10) {
                                            if (j == playerCol && i + 1 == playerRow) {
                                                touched = 1;
                                            } else if (board[i + 1][j] == 3) {
                                                touched = 1;
                                            }
                                            if (board[i + 1][j] == 1) {
                                                bufferGraphics.drawImage(tileSets[levelIndex][1], j * 20, 20 * (i + 1) + boardTop, imageAnchor);
                                            } else if (board[i + 1][j] == 10) {
                                                drawCell(j, (byte) (i + 1));
                                            } else {
                                                board[i + 1][j] = 0;
                                                if (j % 2 == 0 && (i + 1) % 2 == 0) {
                                                    bufferGraphics.setColor(cellColorA);
                                                } else if (j % 2 == 1 && (i + 1) % 2 == 0) {
                                                    bufferGraphics.setColor(cellColorB);
                                                }
                                                if (j % 2 == 1 && (i + 1) % 2 == 1) {
                                                    bufferGraphics.setColor(cellColorA);
                                                } else if (j % 2 == 0 && (i + 1) % 2 == 1) {
                                                    bufferGraphics.setColor(cellColorB);
                                                }
                                                bufferGraphics.fillRect(j * 20, (i + 1) * 20 + boardTop, 20, 20);
                                            }
                                        }
                                        if (i - 1 >= 0) {
                                            if (j == playerCol && i - 1 == playerRow) {
                                                touched = 1;
                                            } else if (board[i - 1][j] == 3) {
                                                touched = 1;
                                            }
                                            if (board[i - 1][j] == 1) {
                                                bufferGraphics.drawImage(tileSets[levelIndex][1], j * 20, 20 * (i - 1) + boardTop, imageAnchor);
                                            } else if (board[i - 1][j] == 10) {
                                                drawCell(j, (byte) (i - 1));
                                            } else {
                                                board[i - 1][j] = 0;
                                                if (j % 2 == 0 && (i - 1) % 2 == 0) {
                                                    bufferGraphics.setColor(cellColorA);
                                                } else if (j % 2 == 1 && (i - 1) % 2 == 0) {
                                                    bufferGraphics.setColor(cellColorB);
                                                }
                                                if (j % 2 == 1 && (i - 1) % 2 == 1) {
                                                    bufferGraphics.setColor(cellColorA);
                                                } else if (j % 2 == 0 && (i - 1) % 2 == 1) {
                                                    bufferGraphics.setColor(cellColorB);
                                                }
                                                bufferGraphics.fillRect(j * 20, (i - 1) * 20 + boardTop, 20, 20);
                                            }
                                        }
                                    }
                                }
                            }
                            // A touch at any step fails the level, but only after the whole flood
                            // has played.
                            if (touched == 1) {
                                fail = 1;
                                facing = 4;
                            }
                        }
                        if (fail != 0) {
                            playFailAnim();
                            setState(6);
                        }
                        // A code 3 block lost in the water fails the level too, since it can no
                        // longer be scored.
                        if (tile == 3) {
                            playFailAnim();
                            setState(6);
                        }
                        return;
                    }
                    // A passable cell: the block's code moves with it, so board always holds the
                    // block where it sits.
                    board[targetRow][targetCol] = 0;
                    targetCol += iTileX;
                    targetRow += iTileY;
                    board[targetRow][targetCol] = tile;
                    int iTurnX = 0;
                    int iTurnY = 0;
                    boolean redirect = false;
                    // Arrow tiles turn the block into a new direction
                    switch (nextTile) {
                        case 6:
                            iTurnY = -1;
                            pushDir = 1;
                            redirect = true;
                            break;
                        case 7:
                            iTurnY = 1;
                            pushDir = 0;
                            redirect = true;
                            break;
                        case 8:
                            iTurnX = 1;
                            pushDir = 3;
                            redirect = true;
                            break;
                        case 9:
                            iTurnX = -1;
                            pushDir = 2;
                            redirect = true;
                            break;
                    }
                    // After a turn, a code 2 or 3 block in the new direction becomes the target
                    // and is pushed on the next frame; otherwise the same block continues. pushed
                    // lets state 3 move it even against an obstacle, where slideBlock then settles
                    // the contact.
                    if (redirect) {
                        if (targetCol + iTurnX >= 0 && targetCol + iTurnX < 12 && targetRow + iTurnY >= 0 && targetRow + iTurnY < 10
                                && (board[targetRow + iTurnY][targetCol + iTurnX] == 2 || board[targetRow + iTurnY][targetCol + iTurnX] == 3)) {
                            targetCol += iTurnX;
                            targetRow += iTurnY;
                            blockY += iTurnY * 20;
                            blockX += iTurnX * 20;
                        }
                        pushed = true;
                        playSound(10, 1);
                        return;
                    }
                    continue;
                }
                // The moving block stops behind the one it hit, and that block carries on in the
                // same direction; tile takes its code so its next move writes the right value.
                case 2:
                case 3:
                    blockX += iTileX * 20;
                    blockY += iTileY * 20;
                    targetCol += iTileX;
                    targetRow += iTileY;
                    tile = board[targetRow][targetCol];
                    playSound(7, 1);
                    continue;
                // Code 1, the edge, or any other code: the slide ends and play resumes.
                default:
                    playSound(7, 1);
                    delay(250);
                    setState(2);
                    return;
            }
        }
    }

    /**
     * Called after the block's pixels reached the next cell but before targetRow and targetCol
     * move, so it reads and empties the cell the block left; the hit cell keeps its code. On code
     * 4 the block is lost: a 3 fails the level, a 2 resumes play. On code 10 a 3 is scored with a
     * ring effect and a 2 vanishes. Other codes return false.
     */
    private boolean handleTileHit(final byte tile) {
        final byte stone = board[targetRow][targetCol];
        board[targetRow][targetCol] = 0;
        if (tile == 4) {
            playSound(5, 1);
            delay(100);
            drawPlayfield();
            delay(400);
            if (stone == 3) {
                playFailAnim();
                setState(6);
            } else if (stone == 2) {
                setState(2);
            }
            return true;
        } else if (tile == 10) {
            if (stone == 3) {
                playSound(8, 1);
                // Ring radius in grows 8, 11, 14, 17, 20 while out trails one frame behind, so
                // each frame shows a new ring and the previous one.
                byte in = 8;
                byte out = 0;
                for (byte i = 0; i < 5; i++) {
                    while (paused) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception ignored) {
                        }
                    }
                    // Grid cell under the block's pixels; the 3 × 3 redraw window is clamped at
                    // the top and left, and the j < 10 and k < 12 test clips the other sides.
                    final byte by = (byte) (blockY / 20);
                    byte y = (byte) (by - 1);
                    if (y < 0) {
                        y = 0;
                    }
                    final byte bx = (byte) (blockX / 20);
                    byte x = (byte) (bx - 1);
                    if (x < 0) {
                        x = 0;
                    }
                    bufferGraphics.setColor(bgColors[levelIndex]);
                    for (byte j = y; j < y + 3; j++) {
                        for (byte k = x; k < x + 3; k++) {
                            if (j < 10 && k < 12) {
                                switch (board[j][k]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        bufferGraphics.drawImage(tileSets[levelIndex][mapTileImage(board[j][k])], k * 20, j * 20 + boardTop, imageAnchor);
                                        break;
                                    case 4:
                                    case 10:
                                        drawCell(k, j);
                                        break;
                                    case 5:
                                        bufferGraphics.drawImage(tileImages[10], k * 20, j * 20 + boardTop, imageAnchor);
                                        break;
                                    default:
                                        bufferGraphics.fillRect(k * 20, j * 20 + boardTop, 20, 20);
                                        break;
                                }
                            }
                        }
                    }
                    bufferGraphics.drawImage(playerFrames[(facing * 2) + (animStep / 4)], boardX, boardY + boardTop, imageAnchor);
                    if (i < 4) {
                        switch (i) {
                            case 0:
                                bufferGraphics.setColor(0xff0000);
                                break;
                            case 1:
                                bufferGraphics.setColor(0xff8000);
                                break;
                            case 2:
                                bufferGraphics.setColor(0xffff00);
                                break;
                            case 3:
                                bufferGraphics.setColor(0xffffff);
                                break;
                        }
                        bufferGraphics.drawArc(blockX + 10 - in, blockY + 10 + boardTop - in, in * 2, in * 2, 0, 360);
                        bufferGraphics.drawArc(blockX + 10 - in - 1, blockY + 10 + boardTop - in - 1, in * 2 + 2, in * 2 + 2, 0, 360);
                        bufferGraphics.drawArc(blockX + 10 - in - 2, blockY + 10 + boardTop - in - 2, in * 2 + 4, in * 2 + 4, 0, 360);
                    }
                    if (i > 0) {
                        switch (i) {
                            case 1:
                                bufferGraphics.setColor(0xff0000);
                                break;
                            case 2:
                                bufferGraphics.setColor(0xff8000);
                                break;
                            case 3:
                                bufferGraphics.setColor(0xffff00);
                                break;
                            case 4:
                                bufferGraphics.setColor(0xffffff);
                                break;
                        }
                        bufferGraphics.drawArc(blockX + 10 - out, blockY + 10 + boardTop - out, out * 2, out * 2, 0, 360);
                        bufferGraphics.drawArc(blockX + 10 - out - 1, blockY + 10 + boardTop - out - 1, out * 2 + 2, out * 2 + 2, 0, 360);
                        bufferGraphics.drawArc(blockX + 10 - out - 2, blockY + 10 + boardTop - out - 2, out * 2 + 4, out * 2 + 4, 0, 360);
                    }
                    // The buffer is translated to centre the 240 by 320 area, so these fills
                    // blacken the margins left of 0, right of 240 and below 320.
                    final int wd = (PlatformJ.screenWidth - 240) / 2;
                    final int ht = (PlatformJ.screenHeight - 320) / 2;
                    bufferGraphics.setColor(0x000000);
                    bufferGraphics.fillRect(0 - wd, 0, wd, PlatformJ.screenHeight - ht);
                    bufferGraphics.fillRect(240, 0, wd, PlatformJ.screenHeight - ht);
                    bufferGraphics.fillRect(0 - wd, 320, PlatformJ.screenWidth, ht);
                    repaint2();
                    out = in;
                    in += 3;
                    delay(50);
                }
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(0, 0, 240, 320);
                drawHud();
                drawPlayfield();
                stonesLeft--;
                delay(800);
                // In set 0 a single scored 3 clears the level; in sets 1 and 2 every counted 3
                // must be scored.
                if (stonesLeft > 0 && levelIndex != 0) {
                    setState(2);
                } else {
                    drawBoardUpdate();
                    facing = 0;
                    switch (levelIndex) {
                        case 0:
                            // The unlock counter rises only when this was the highest unlocked
                            // level, so replaying an earlier level unlocks nothing.
                            if (maxLevelA <= currentLevel) {
                                maxLevelA++;
                            }
                            break;
                        case 1:
                            if (maxLevelB <= currentLevel) {
                                maxLevelB++;
                            }
                            break;
                        case 2:
                            if (maxLevelC <= currentLevel) {
                                maxLevelC++;
                            }
                            break;
                    }
                    saveProgress();
                    // currentLevel moves on before the flash; drawLevelCleared compares it with
                    // the cap and animateIntro loads it.
                    currentLevel++;
                    setState(13);
                }
            } else if (stone == 2) {
                delay(100);
                drawPlayfield();
                setState(2);
                delay(200);
            }
            return true;
        }
        return false;
    }

    /**
     * Advances both pulse counters at most once per 200 since lastTick and reports whether it did,
     * so callers redraw only then.
     */
    private boolean tickAnimation() {
        if (hasElapsed(lastTick, 200)) {
            pulseFrame[0]++;
            pulseFrame[0] %= 5;
            if (pulseUp) {
                pulseFrame[1]++;
                if (pulseFrame[1] >= 4) {
                    pulseUp = false;
                }
            } else {
                pulseFrame[1]--;
                if (pulseFrame[1] <= 0) {
                    pulseUp = true;
                }
            }

            lastTick = currentTime();
            return true;
        }
        return false;
    }

    /**
     * Labels water (code 5) cells reachable from (x, y) by step: a neighbour gets dist when
     * unlabelled or labelled higher, and recursion continues from each changed one with dist + 1,
     * so each cell ends with the smallest step found. Returns the largest label in this branch, or
     * dist - 1, the label of (x, y), when nothing changed. Water in columns 3, 4 and 5 of a row,
     * entered at column 3, gets 1, 2, 3.
     */
    private byte floodFill(final byte x, final byte y, final byte dist) {
        byte maxDist = dist;
        byte maxDone = dist;
        final boolean[] through = new boolean[4];
        final byte[] done = new byte[4];
        for (byte i = 0; i < 4; i++) {
            through[i] = false;
            done[i] = 0;
        }

        if ((x + 1 < 12)) {
            if (board[y][x + 1] == 5) {
                if (floodMap[y][x + 1] == 0) {
                    floodMap[y][x + 1] = dist;
                    through[0] = true;
                } else if (floodMap[y][x + 1] > dist) {
                    floodMap[y][x + 1] = dist;
                    through[0] = true;
                }
            }
        }
        if ((x - 1 >= 0)) {
            if (board[y][x - 1] == 5) {
                if (floodMap[y][x - 1] == 0) {
                    floodMap[y][x - 1] = dist;
                    through[1] = true;
                } else if (floodMap[y][x - 1] > dist) {
                    floodMap[y][x - 1] = dist;
                    through[1] = true;
                }
            }
        }
        if ((y + 1 < 10)) {
            if (board[y + 1][x] == 5) {
                if (floodMap[y + 1][x] == 0) {
                    floodMap[y + 1][x] = dist;
                    through[2] = true;
                } else if (floodMap[y + 1][x] > dist) {
                    floodMap[y + 1][x] = dist;
                    through[2] = true;
                }
            }
        }
        if ((y - 1 >= 0)) {
            if (board[y - 1][x] == 5) {
                if (floodMap[y - 1][x] == 0) {
                    floodMap[y - 1][x] = dist;
                    through[3] = true;
                } else if (floodMap[y - 1][x] > dist) {
                    floodMap[y - 1][x] = dist;
                    through[3] = true;
                }
            }
        }
        if (!(through[0] || through[1] || through[2] || through[3])) {
            return (byte) (dist - 1);
        }
        if (through[0]) {
            done[0] = floodFill((byte) (x + 1), y, (byte) (dist + 1));
        }
        if (through[1]) {
            done[1] = floodFill((byte) (x - 1), y, (byte) (dist + 1));
        }
        if (through[2]) {
            done[2] = floodFill(x, (byte) (y + 1), (byte) (dist + 1));
        }
        if (through[3]) {
            done[3] = floodFill(x, (byte) (y - 1), (byte) (dist + 1));
        }
        for (byte i = 0; i < 4; i++) {
            if (!through[i]) {
                continue;
            }
            if (maxDone < done[i]) {
                maxDone = done[i];
            }
        }
        if (maxDone > maxDist) {
            maxDist = maxDone;
        }
        return maxDist;
    }

    /**
     * Ten frames of the facing 4 pose, 150 apart, before the failure screen.
     */
    private void playFailAnim() {
        facing = 4;
        for (byte i = 0; i < 10; i++) {
            animStep = Math.max(1, (animStep + 1) % 8);
            drawBoardUpdate();
            delay(150);
        }
    }

    /**
     * Resets the player and animation to defaults and loads level levelNum of the current set. The
     * file name is the set prefix plus a three-digit number: level 7 of set 1 is b007.cqm, level
     * 12 of set 0 bb012.cqm.
     */
    private void playLevel(final byte levelNum) {
        playerCol = 1;
        playerRow = 1;
        boardY = 1 * 20;
        boardX = 1 * 20;
        facing = 0;
        animStep = 0;
        // 4 means no push is pending.
        pushDir = 4;
        pulseFrame[0] = 0;
        pulseFrame[1] = 0;
        pulseUp = true;
        String fileName;
        switch (levelIndex) {
            case 0:
                fileName = "bb";
                break;
            case 1:
                fileName = "b";
                break;
            default:
                fileName = "be";
        }
        if (levelNum < 10) {
            fileName = fileName + "00";
        } else if (levelNum < 100) {
            fileName = fileName + "0";
        }
        fileName = fileName + String.valueOf(levelNum) + ".cqm";
        parseLevelData(fileName);
        pushed = false;
    }

    /**
     * Unpacks 60 bytes into the 10 × 12 board: row i uses bytes i * 6 to i * 6 + 5, the high
     * nibble for the even column and the low nibble for the odd one. Byte 7 holding 0x3B gives
     * board[1][2] = 3 and board[1][3] = 11. Code 3 cells are counted and code 11 moves the player
     * start there.
     */
    private void parseLevelData(final String res) {
        levelData = readResource(res);
        stonesLeft = 0;
        for (byte i = 0; i < 10; i++) {
            for (byte j = 0; j < 12; j++) {
                if (j % 2 == 0) {
                    board[i][j] = (byte) ((levelData[((i * (12 / 2)) + j / 2)] & 0xf0) >> 4);
                } else {
                    board[i][j] = (byte) ((levelData[((i * (12 / 2)) + j / 2)] & 0x0f));
                }
                switch (board[i][j]) {
                    case 3:
                        stonesLeft++;
                        break;
                    case 11:
                        playerCol = j;
                        playerRow = i;
                        boardY = i * 20;
                        boardX = j * 20;
                        break;
                }
                floodMap[i][j] = 0;
            }
        }
        // Empties the start cell so it is walkable; without a code 11 this is the default cell (1,
        // 1) set by playLevel.
        board[playerRow][playerCol] = 0;
    }

    /**
     * Stores the sound flag and the three unlock counters as one record in the clear store, a
     * boolean then three bytes, the order loadProgress reads. Errors are swallowed, so progress is
     * then simply not kept.
     */
    private static void saveProgress() {
        try {
            final RecordStore rs = RecordStore.openRecordStore("clear", true);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundEnabled);
            dos.writeByte(maxLevelA);
            dos.writeByte(maxLevelB);
            dos.writeByte(maxLevelC);
            dos.flush();
            final byte[] data = baos.toByteArray();
            // getNextRecordID 1 means the store holds no record yet, so the first save adds record
            // 1 and later saves overwrite it.
            if (rs.getNextRecordID() == 1) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            dos.close();
            baos.close();
        } catch (final Exception rse) {
        }
        System.gc();
    }

    /**
     * Reads record 1 of the clear store in save order; when the store is absent the exception
     * leaves the defaults set before the call. The saved sound flag is then replaced by
     * splashCanvas.enableSoundEffect.
     */
    private static void loadProgress() {
        try {
            final RecordStore rs = RecordStore.openRecordStore("clear", false);
            final ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            final DataInputStream dis = new DataInputStream(bais);
            soundEnabled = dis.readBoolean();
            maxLevelA = dis.readByte();
            maxLevelB = dis.readByte();
            maxLevelC = dis.readByte();
            rs.closeRecordStore();
            dis.close();
            bais.close();
        } catch (final Exception rse) {
        }
        System.gc();
        soundEnabled = splashCanvas.enableSoundEffect;
    }


    /**
     * Draws the text four times, one pixel left, right, up and down, in color1, then once in place
     * in color2, giving a one-pixel outline.
     */
    private void drawOutlinedText(final String text, final int x, final int y,
                                  final int color1, final int color2, final int anchor) {
        bufferGraphics.setColor(color1);
        bufferGraphics.drawString(text, x + 1, y, anchor);
        bufferGraphics.drawString(text, x - 1, y, anchor);
        bufferGraphics.drawString(text, x, y + 1, anchor);
        bufferGraphics.drawString(text, x, y - 1, anchor);
        bufferGraphics.setColor(color2);
        bufferGraphics.drawString(text, x, y, anchor);
    }

    /**
     * On show: zeroes the gates and keys so the current state repaints fully and ignores stale
     * input. State 1 resumes the logo; state 110 switches the display to a pause screen bound to
     * this canvas.
     */
    final void onResume() {
        subStep = 0;
        subPhase = 0;
        keypadState = 0;
        switch (state) {
            case 1:
                GmodeLogo2Midp.resume();
                break;
        }
        if (state == 110) {
            Display.getDisplay(midlet).setCurrent(new pause(this));
        }
    }

    /**
     * Returns to the state saved by onPause while keeping the soft keys currently shown, which
     * setState would otherwise replace with those of the restored state.
     */
    public final void restoreState() {
        final int left = softKeyIdx[0];
        final int right = softKeyIdx[1];
        setState(savedState);
        softKeyIdx[0] = left;
        softKeyIdx[1] = right;
    }

    /**
     * Runs on hide. It stores the state to return to, except when already paused, and enters pause
     * state 110 unless the promo screen is showing.
     */
    final void onPause() {
        // Skipping this when already paused keeps a second hide from making state 110 its own
        // return target.
        if (state != 110) {
            savedState = state;
        }
        if (!inMoreGame) {
            GameSound.releasePlayer();
            setState(110);
        }
    }

    @Override
    protected final void showNotify() {
        // paused holds the busy loops in slideBlock, the flood and the reveal effects, which sleep
        // 100 at a time while it is true.
        paused = false;
        onResume();
    }

    @Override
    protected final void hideNotify() {
        paused = true;
        onPause();
    }

    private static void setSoftKeys(final int left, final int right) {
        softKeyIdx[0] = left;
        softKeyIdx[1] = right;
    }

    /**
     * Moves the menu cursor to the neighbouring enabled item in direction 0 (back) or 1
     * (forward), wrapping at the ends. It returns current if nothing is found.
     */
    private static int nextEnabledItem(final int current, final int direction) {
        // Callers pass menuChoice as current, so meeting menuChoice again is what turns an end
        // clamp into a wrap. Back from 1 in the in-game list: 0 is disabled, so idx and i jump to
        // 9 and the next pass returns 8. Forward from 9 on the title list: the clamp keeps 9,
        // equal to menuChoice, which becomes 0, enabled.
        int idx = current;
        switch (direction) {
            case 0:
                for (int i = current; i >= 0; i--) {
                    idx = Math.max(idx - 1, 0);
                    if (idx == menuChoice) {
                        idx = 9;
                    }
                    if (itemEnabled[idx]) {
                        return idx;
                    }
                    if (!itemEnabled[0] && idx == 0) {
                        i = 9;
                        idx = 9;
                    }
                }
                break;
            case 1:
                for (int i = current; i < 10; i++) {
                    idx = Math.min(idx + 1, 9);
                    if (idx == menuChoice) {
                        idx = 0;
                    }
                    if (itemEnabled[idx]) {
                        return idx;
                    }
                    if (!itemEnabled[idx] && idx == 9) {
                        i = 0;
                        idx = 0;
                    }
                }
                break;
        }
        return current;
    }

    /**
     * Enters a state: does the entry work for state1 (sounds, soft keys, first draws, menu
     * rebuilds), then records it and zeroes subStep and subPhase so the state starts from its
     * first frame.
     */
    private void setState(final int state1) {
        switch (state1) {
            case 0:
                playSound(12, 1);
                setSoftKeys(2, 1);
                break;
            case 2:
                drawHud();
                drawPlayfield();
                setSoftKeys(8, 7);
                break;
            case 3:
                // animStep 7 shows the second frame of the facing pair during the push.
                animStep = 7;
                setSoftKeys(0, 0);
                drawHud();
                drawPlayfield();
                break;
            case 4:
                drawHud();
                drawPlayfield();
                setSoftKeys(11, 0);
                break;
            case 5:
                setSoftKeys(8, 7);
                break;
            case 6:
                playSound(3, 1);
                setSoftKeys(10, 9);
                break;
            case 7:
                drawHud();
                drawPlayfield();
                setSoftKeys(5, 6);
                break;
            case 8:
                playSound(2, 1);
                // The right label follows the back key's destination: label 14 matches
                // difficultyNames[2] and label 13 matches difficultyNames[1].
                if (hardUnlocked) {
                    setSoftKeys(9, 14);
                } else {
                    setSoftKeys(9, 13);
                }
                break;
            case 9:
                GameSound.releasePlayer();
                setSoftKeys(5, 6);
                break;
            case 10:
                // inGame selects which menu items are reachable: in-game items versus
                // title-screen items.
                if (inGame) {
                    itemEnabled[0] = false;
                    itemEnabled[1] = true;
                    itemEnabled[2] = true;
                    itemEnabled[3] = false;
                    itemEnabled[4] = false;
                    itemEnabled[5] = true;
                    itemEnabled[6] = true;
                    itemEnabled[7] = false;
                    itemEnabled[8] = true;
                    itemEnabled[9] = false;
                } else {
                    itemEnabled[0] = true;
                    itemEnabled[1] = false;
                    itemEnabled[2] = false;
                    itemEnabled[3] = false;
                    itemEnabled[4] = true;
                    itemEnabled[5] = true;
                    itemEnabled[6] = true;
                    itemEnabled[7] = true;
                    itemEnabled[8] = false;
                    itemEnabled[9] = true;
                }
                // Collects the enabled indices in order, then ends the list with -1 for the
                // drawing loop.
                visibleCount = 0;
                for (int i = 0; i < 10; i++) {
                    if (itemEnabled[i]) {
                        visibleItems[visibleCount] = i;
                        visibleCount++;
                    }
                }
                // The -1 sentinel needs visibleItems to have one more slot than the enabled
                // count; at most 7 of the 10 flags are set.
                visibleItems[visibleCount] = -1;
                if (inGame) {
                    setSoftKeys(5, 6);
                } else {
                    setSoftKeys(5, 1);
                    playSound(12, -1);
                }
                break;
            case 12:
                GameSound.releasePlayer();
                setSoftKeys(5, 6);
                break;
            case 13:
                setSoftKeys(0, 0);
                break;
            case 14:
                playSound(4, 1);
                setSoftKeys(0, 0);
                break;
            case 15:
                setSoftKeys(5, 6);
                break;
            // The about page is help entry 4, wrapped like a help page and shown from its first
            // line.
            case 100:
                selectedItem = 4;
                headerText = helpTitles[selectedItem];
                subPhase = 0;
                wrapText(helpTexts[selectedItem], defaultFont, 200 - defaultFont.getHeight(), "");
                setSoftKeys(0, 6);
                selectedItem = 0;
                itemCount = textLines.size();
                menuMode = 3;
                break;
            case 110:
                // The pause screen is painted once on entry; nothing redraws it while in state
                // 110.
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawString("按确定键继续", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                bufferGraphics.drawString("确定", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 120:
                exitRequested = true;
                break;
        }
        // state changes only after the entry work, so drawHud inside setState(7) still sees the
        // old state; that is why callers entering state 7 call drawHud again afterwards.
        state = (byte) state1;
        subStep = 0;
        subPhase = 0;
    }

    /**
     * Maps a board code to a tile-set slot: 1 to 3 keep their number, arrows 6, 7, 9 and 8 take
     * slots 4, 5, 6 and 7; other codes give -1, which callers avoid by switching on the code
     * first.
     */
    private static byte mapTileImage(final byte tile) {
        int img;
        switch (tile) {
            case 1:
                img = 1;
                break;
            case 2:
                img = 2;
                break;
            case 3:
                img = 3;
                break;
            case 6:
                img = 4;
                break;
            case 7:
                img = 5;
                break;
            case 8:
                img = 7;
                break;
            case 9:
                img = 6;
                break;
            default:
                img = -1;
                break;
        }
        return (byte) img;
    }

    /**
     * Keeps the selected entry inside the 10-row window: moving back scrolls up when the selection
     * is above the first shown slot, moving forward scrolls down when its slot index reaches 10.
     * Nothing happens with fewer than 10 visible entries.
     */
    private static void scrollMenu(final int direction) {
        final int maxScroll = visibleCount - 10;
        if (maxScroll < 0) {
            return;
        }
        for (int i = 0; i < visibleCount; i++) {
            if (visibleItems[i] == menuChoice) {
                selectedSlot = i;
                break;
            }
        }
        switch (direction) {
            case 0:
                if (selectedSlot < scrollOffset) {
                    scrollOffset = Math.max(scrollOffset - 1, 0);
                }
                break;
            case 1:
                if (selectedSlot + 1 > 10) {
                    scrollOffset = Math.min(scrollOffset + 1, maxScroll);
                }
                break;
        }
    }

    /**
     * Draws both soft-key captions from buttonImage, clipped to a 29-pixel band 5 pixels above the
     * bottom corners. Shifting the image up by index × 29 puts row index - 1 in the band, so index
     * 1 shows the top row; blank labels are skipped. While the exit dialog is open it also
     * releases sound and paints the full-screen exit art.
     */
    private void drawButtons() {
        int buttonWidth = buttonImage.getWidth();
        if ((softKeyLabels[softKeyIdx[0]] != " ") || !softKeyLabels[softKeyIdx[0]].equals(" ")) {
            bufferGraphics.setClip(4, (getHeight() - 29) - 5, buttonWidth, 29);
            bufferGraphics.drawImage(buttonImage, 4, getHeight() - softKeyIdx[0] * 29 - 5, Graphics.TOP | Graphics.LEFT);
        }
        if ((softKeyLabels[softKeyIdx[1]] != " ") || !softKeyLabels[softKeyIdx[1]].equals(" ")) {
            bufferGraphics.setClip((getWidth() - buttonWidth) - 4, (getHeight() - 29) - 5, buttonWidth, 29);

            bufferGraphics.drawImage(buttonImage, getWidth() - 4, getHeight() - softKeyIdx[1] * 29 - 5, Graphics.TOP | Graphics.RIGHT);
        }
        bufferGraphics.setClip(0, 0, getWidth(), getHeight());
        if (1 == overlayMode) {
            GameSound.releasePlayer();
            Graphics g = bufferGraphics;
            try {
                // The four images are loaded together on first use and kept for later dialogs.
                if (lockImage == null || lockOpenImage == null || lockBackImage == null || lockTopImage == null) {
                    lockOpenImage = Image.createImage("/gp/200.png");
                    lockBackImage = Image.createImage("/gp/201.png");
                    lockImage = Image.createImage("/gp/202.png");
                    lockTopImage = Image.createImage("/gp/130.png");
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(lockImage, screenWidth / 2, screenHeight - 33, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(lockTopImage, screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawImage(lockOpenImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(lockBackImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            } catch (final Exception exception) {
                exception.printStackTrace();
            }
            return;
        }
    }

    private static void playSound(final int id, final int repeat) {
        if (soundEnabled) {
            GameSound.playBgm(id, repeat);
        }
    }

    // Reads a UTF-16 text resource; a FF FE mark selects little-endian, anything else big-endian
    private String readTextResource(final String resurl) {
        String text = null;
        final StringBuffer buffer = new StringBuffer();
        DataInputStream ds = null;
        try {
            ds = new DataInputStream(this.getClass().getResourceAsStream(resurl));
            final int u1 = ds.read();
            final int u2 = ds.read();
            // Only FF FE as the first two bytes selects little-endian order for the pairs that
            // follow.
            boolean notBE = !(u1 == 0xff && u2 == 0xfe);
            int i1;
            while ((i1 = ds.read()) >= 0) {
                int i2 = ds.read();
                if (notBE) {
                    // Carriage returns are dropped, so line breaks reach wrapText as a bare
                    // newline.
                    if ((char) ((i1 & 255) << 8 | i2 & 255) != '\r') {
                        buffer.append((char) (((i1 & 255) << 8 | i2 & 255)));
                    }
                } else {
                    if ((char) ((i2 & 255) << 8 | i1 & 255) != '\r') {
                        buffer.append((char) (((i2 & 255) << 8 | i1 & 255)));
                    }
                }
            }
            ds.close();
            ds = null;
            // On any read error the method returns null.
            text = buffer.toString();
        } catch (final Exception ex) {
            if (ds != null) {
                try {
                    ds.close();
                } catch (final Exception ignored) {
                }
            }
        }
        System.gc();
        return text;
    }

    /**
     * Splits aFullText into textLines, each no wider than aWidth in aFont. A run of <IMG> tags at
     * the start becomes a line of its own; otherwise a line ends at a newline when the text before
     * it fits, or at the longest fitting prefix. A newline left at the start after a break is
     * dropped.
     */
    private static void wrapText(final String aFullText, final Font aFont, final int aWidth, final String wordBreak) {
        textLines = new Vector();
        String fullText = aFullText;
        String currentWord;
        int step = 1;
        try {
            while (!fullText.equals("")) {
                int imgTagLength = countImgTags(fullText);
                if (imgTagLength != 0) {
                    currentWord = fullText.substring(0, imgTagLength);
                    textLines.addElement(currentWord);
                    if (imgTagLength == fullText.length())
                    {
                        fullText = "";
                        continue;
                    }
                    fullText = fullText.substring(imgTagLength);
                    if (fullText.substring(0, 1).equals("\n")) {
                        fullText = fullText.substring(1);
                    }
                    continue;
                }
                int returnPoint = fullText.indexOf("\n");
                if (returnPoint > 0) {
                    final String aSub = fullText.substring(0, returnPoint - 1);
                    if (aFont.stringWidth(aSub) >= aWidth) {
                        returnPoint = -1;
                    }
                }
                // The search starts from the previous line length (step) and walks one character
                // at a time, down while the prefix is too wide and up while one more character
                // still fits. With 10-pixel characters and width 185 it settles on 18, since 180
                // fits and 190 does not.
                if (returnPoint == -1) {
                    if (step > fullText.length()) {
                        returnPoint = fullText.length();
                    } else {
                        int sub = 1;
                        returnPoint = step;
                        final String tempText = fullText.substring(0, returnPoint);
                        if (aFont.stringWidth(tempText) > aWidth) {
                            sub = -1;
                        }

                        if (returnPoint < fullText.length()) {
                            while (aFont.stringWidth(fullText.substring(0, returnPoint)) > aWidth || aFont.stringWidth(fullText.substring(0, returnPoint + 1)) <= aWidth) {
                                returnPoint += sub;
                                if (returnPoint == fullText.length()) {
                                    break;
                                }
                            }
                        }
                    }

                    // With break characters given, the cut moves back to the last one; if none
                    // occurs the original cut stands.
                    if (!wordBreak.equals("")) {
                        int tempReturn = returnPoint;
                        if (returnPoint < fullText.length()) {
                            boolean breakOnWord = false;
                            do {
                                final String aChar = fullText.substring(returnPoint - 1, returnPoint);
                                if (wordBreak.indexOf(aChar) != -1) {
                                    breakOnWord = true;
                                    break;
                                }
                                --returnPoint;
                            } while (returnPoint != 0);

                            if (!breakOnWord) {
                                returnPoint = tempReturn;
                            }
                        }
                    }
                }

                step = returnPoint;
                currentWord = fullText.substring(0, returnPoint);
                textLines.addElement(currentWord);
                if (returnPoint == fullText.length()) {
                    fullText = "";
                    continue;
                }
                fullText = fullText.substring(returnPoint);
                if (fullText.substring(0, 1).equals("\n")) {
                    fullText = fullText.substring(1);
                }
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
            System.out.println("getSubsection:" + ex);
        }
    }

    /**
     * Draws up to 10 help titles centred, with the blink cursor on selectedItem and listHitBoxes
     * rows for touch, each box measured with the first title's width.
     */
    private void drawHelpMenu() {
        final int aw = uiSprites[6].getWidth();
        int y = uiSprites[1].getHeight() + 4;
        switch (subPhase) {
            case 0:
                drawBackground();
                bufferGraphics.setColor(0xff);
                bufferGraphics.drawString(headerText, (240 - defaultFont.stringWidth(headerText)) >> 1, 10, imageAnchor);
                subPhase++;
            case 1:
                drawBackground();
                y = y + 2;
                bufferGraphics.setColor(0xffffff);
                int rowCount = itemCount > 10 ? 10 : itemCount;
                for (int i = 0; i < rowCount; i++) {
                    bufferGraphics.drawString(helpTitles[i],
                            (240 - defaultFont.stringWidth(helpTitles[i])) >> 1, y + i * (fontHeight + 2), imageAnchor);
                    int w = defaultFont.stringWidth(helpTitles[0]);
                    int x = (240 - w) >> 1;
                    if (listHitBoxes == null) {
                        listHitBoxes = new int[rowCount][];
                    }
                    listHitBoxes[i] = new int[]{i, x, y + i * (fontHeight + 2), x + w, (y + i * (fontHeight + 2)) + fontHeight};
                }
                bufferGraphics.drawImage(uiSprites[4 + blinkFrame], 2 + aw, y + (selectedItem * (fontHeight + 2)), imageAnchor);
                drawButtons();
                repaint2();
                break;
        }
    }

    /**
     * Draws 10 wrapped lines from textLines starting at selectedItem, with inline help images, and
     * a scroll bar when the page has more than 10 lines.
     */
    private void drawHelpPage() {
        final int aw = uiSprites[6].getWidth();
        int y = uiSprites[1].getHeight() + 4;
        switch (subPhase) {
            case 0:
                drawBackground();
                bufferGraphics.setColor(0xff);
                bufferGraphics.drawString(headerText, (240 - defaultFont.stringWidth(headerText)) >> 1, 9, imageAnchor);
                subPhase++;
            case 1:
                drawBackground();
                y = y + 1;
                bufferGraphics.setColor(0xffffff);
                int rowCount = itemCount > 10 ? 10 : itemCount;
                for (int i = 0; i < rowCount; i++) {
                    String text = (String) textLines.elementAt(i + selectedItem);
                    int nextX = y + i * (fontHeight + 1);
                    int posX = aw + 2;
                    int start = 0, offset = 0;
                    boolean isText = false;
                    // A line that begins with a newline is drawn from its second character.
                    if (text.indexOf("\n") == 0) {
                        ++start;
                    }
                    // Lines may mix text with <IMG>n</IMG> references to help images
                    while (start < text.length()) {
                        int tag = text.indexOf("<IMG>", start);
                        if (tag < 0) {
                            if (isText) {
                                bufferGraphics.drawString(text.substring(start), posX + offset, nextX, imageAnchor);
                            }
                            start = text.length();
                            continue;
                        }
                        // Text before a tag is drawn first and offset advances past it plus 2
                        // pixels.
                        if (start < tag) {
                            bufferGraphics.drawString(text.substring(start, tag), posX + offset, nextX, imageAnchor);
                            offset += defaultFont.stringWidth(text.substring(start, tag)) + 2;
                            start = tag;
                            continue;
                        }
                        // Draws helpImages[n] for <IMG>n</IMG> when the first slash after the tag
                        // is the one in </IMG>, then continues after the closing tag; later text
                        // on the line is drawn because isText is now set.
                        if (start == tag) {
                            int end = text.indexOf("</IMG>", tag);
                            if (text.indexOf("/", tag + "<IMG>".length()) <= 0
                                    || text.indexOf("/", tag + "<IMG>".length()) >= end) {
                                int number = Integer.parseInt(text.substring(tag + "<IMG>".length(), end));
                                bufferGraphics.drawImage(helpImages[number], posX + offset, nextX, imageAnchor);
                                offset += helpImages[number].getWidth() + 2;
                            }
                            start = end + "</IMG>".length();
                            isText = true;
                        }
                    }
                    // A line with no tag is drawn whole here, since the loop above draws nothing
                    // for it.
                    if (isText == false)bufferGraphics.drawString((String) textLines.elementAt(i + selectedItem), aw + 2, y + i * (fontHeight + 1), imageAnchor);
                }
                // With bh 200 and a 14-line page, move is 4: track is 200 - 198 % 5 = 197, the
                // thumb is (197 - 2) / 5 = 39 tall, and it sits at yAxis + 1 + 39 × selectedItem.
                int move = itemCount - 10;
                int bh = 320 - (uiSprites[1].getHeight() + 4) - (16 * 2);
                if (move > 0) {
                    int xAxis = 240 - 4 - (uiSprites[6].getWidth());
                    int yAxis = 320 - bh - (16 * 2);
                    int track = bh - (bh - 2) % (move + 1);
                    bufferGraphics.setColor(9, 97, 93);
                    bufferGraphics.fillRect(xAxis, yAxis, 4, track);
                    int divided = (track - 2) / (move + 1);
                    xAxis++;
                    int ts = yAxis + 1 + selectedItem * divided;
                    bufferGraphics.setColor(65535);
                    bufferGraphics.fillRect(xAxis, ts, 2, divided);
                }
                drawButtons();
                repaint2();
                break;
        }
    }

    // Length of the <IMG>...</IMG> tags at the start of the text
    private static int countImgTags(final String aFullText) {
        // "<IMG>3</IMG><IMG>4</IMG>text" gives 24, two 12-character tags; text that does not start
        // with <IMG> gives 0.
        int length = 0;
        String tempText = new String(aFullText);
        int finalEnd = 0;
        int begin = 0;
        while (begin >= 0 && (begin = tempText.indexOf("<IMG>", finalEnd)) == 0) {
            if (finalEnd < begin) {
                finalEnd = begin;
                continue;
            }
            if (finalEnd == begin) {
                final int end = tempText.indexOf("</IMG>", begin) + "</IMG>".length();
                length += end;
                tempText = tempText.substring(end);
                finalEnd = 0;
            }
        }
        return length;
    }

    /**
     * Loads menu art and builds helpBackground, a screen-wide 60-pixel framed strip cut from 7 × 7
     * pieces of form.png, then backBuffer as the title background with the header image. A load
     * failure is printed and leaves the later images null.
     */
    private void loadImages() {
        try {
            backBuffer = Image.createImage(getWidth(), getHeight());
            titleBackground = Image.createImage("/other/bg.png");
            formImage = Image.createImage("/other/form.png");
            cellBackground = Image.createImage("/other/cbg.png");
            int fw = getWidth();
            // Build the header frame strip from 7x7 pieces of form.png
            final Image formImg = Image.createImage(7, 7);
            final Image bgImg = Image.createImage(fw, 60);
            final Graphics formGr = formImg.getGraphics();
            final Graphics bgGr = bgImg.getGraphics();
            final int bw = fw / 7;
            bgGr.setColor(16361310);
            bgGr.fillRect(0, 0, fw, 60);
            formGr.setColor(16361310);
            formGr.fillRect(0, 0, 7, 7);
            // Top and bottom edges use the pieces at x 49 and 56 of form.png, repeated fw / 7
            // times: 34 tiles, 238 pixels, at width 240.
            for (int nowX = 0; nowX < bw; nowX++) {
                formGr.drawImage(formImage, -49, 0, 0);
                bgGr.drawImage(formImg, nowX * 7, 0, 0);
                formGr.drawImage(formImage, -56, 0, 0);
                bgGr.drawImage(formImg, nowX * 7, 53, 0);
            }
            formGr.fillRect(0, 0, 7, 7);
            // Left and right edges use the pieces at x 35 and 42; eight tiles cover rows 0 to 55.
            for (int nowY = 0; nowY < 8; nowY++) {
                formGr.drawImage(formImage, -35, 0, 0);
                bgGr.drawImage(formImg, 0, nowY * 7, 0);
                formGr.drawImage(formImage, -42, 0, 0);
                bgGr.drawImage(formImg, fw - 7, nowY * 7, 0);
            }
            // Corners use the pieces at 14, 21, 0 and 7 for top-left, top-right, bottom-left and
            // bottom-right; the scratch tile and target corner are filled first so transparent
            // parts do not keep what was there.
            formGr.fillRect(0, 0, 7, 7);
            formGr.drawImage(formImage, -14, 0, 0);
            bgGr.fillRect(0, 0, 7, 7);
            bgGr.drawImage(formImg, 0, 0, 0);
            formGr.fillRect(0, 0, 7, 7);
            formGr.drawImage(formImage, -21, 0, 0);
            bgGr.fillRect(fw - 7, 0, 7, 7);
            bgGr.drawImage(formImg, fw - 7, 0, 0);
            formGr.fillRect(0, 0, 7, 7);
            formGr.drawImage(formImage, 0, 0, 0);
            bgGr.fillRect(0, 53, 7, 7);
            bgGr.drawImage(formImg, 0, 53, 0);
            formGr.fillRect(0, 0, 7, 7);
            formGr.drawImage(formImage, -7, 0, 0);
            bgGr.fillRect(fw - 7, 53, 7, 7);
            bgGr.drawImage(formImg, fw - 7, 53, 0);
            helpBackground = bgImg;
            buttonImage = Image.createImage("/other/buttonTxt.png");
            final Graphics g = backBuffer.getGraphics();
            g.drawImage(titleBackground, 0, 0, 0);
            g.drawImage(Image.createImage("/other/biaotik.png"), getWidth() / 2, 3, Graphics.TOP | Graphics.HCENTER);
            // Replaces the first packed sprite with title.png, the art drawMainMenu shows on the
            // title layout.
            uiSprites[0] = Image.createImage("/other/title.png");
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the heading at row 8 with a one-pixel shadow below and to the right.
     */
    private void drawTitleText(final String string, final int textColor, final int boldColor, final int x, final int y, final int imageAnchor) {
        bufferGraphics.setColor(1783629);
        bufferGraphics.drawString(string, x, 8 + 1, imageAnchor);
        bufferGraphics.drawString(string, x + 1, 8, imageAnchor);
        bufferGraphics.drawString(string, x + 1, 8 + 1, imageAnchor);
        bufferGraphics.setColor(13097727);
        bufferGraphics.drawString(string, x, 8, imageAnchor);
    }


    /**
     * Touch support: a hit sets the selection and ORs the key bit for keyToAction(KEY_NUM5) into
     * keypadState, imitating a select press.
     */
    protected final void pointerPressed(final int x, final int y) {
        System.out.println("pointer x=" + x + " " + "pointer y=" + y);
        switch (state) {
            case 0:
                return;
            case 9:
                // In the help list a tap on a row picks that title and acts as select.
                if (listHitBoxes != null && menuMode == 1) {
                    for (int i = 0; i < listHitBoxes.length; i++) {
                        if (listHitBoxes[i] != null) {
                            if (x > listHitBoxes[i][1] && x < listHitBoxes[i][3]) {
                                if (y > listHitBoxes[i][2] && y < listHitBoxes[i][4]) {
                                    selectedItem = listHitBoxes[i][0];
                                    keypadState |= 1 << keyToAction(KEY_NUM5);
                                    System.out.println("helpMenuOK");
                                    break;
                                }
                            }
                        }
                    }
                }
                if (menuMode == 3) {
                    // On an open page, taps in the upper or lower half of the text area set the
                    // bits keyToAction gives for KEY_NUM2 or KEY_NUM8.
                    if (x < getWidth() - 30 && y > 30 && y < getHeight() / 2) {
                        keypadState |= 1 << keyToAction(KEY_NUM2);
                        return;
                    }
                    if (x < getWidth() - 30 && y > getHeight() / 2 && y < getHeight() - 30) {
                        keypadState |= 1 << keyToAction(KEY_NUM8);
                    }
                }
                break;
            case 10:
                if (!inGame) {
                    // On the title layout the arrow zones are padded 10 pixels outward and 5
                    // vertically; the gap between the arrows acts as select.
                    if (x > hitLeft - 10 && x < hitRight) {
                        if (y > hitTop - 5 && y < hitBottom + 5) {
                            menuChoice = nextEnabledItem(menuChoice, 0);
                            System.out.println("mMenuL");
                        }
                    }
                    if (x > hitRightX && x < hitRightEnd + 10) {
                        if (y > hitRightY - 5 && y < hitRightBottom + 5) {
                            menuChoice = nextEnabledItem(menuChoice, 1);
                            System.out.println("mMenuR");
                        }
                    }
                    if (x > hitRight && x < hitRightX && y > hitTop - 10 && y < hitRightBottom + 10) {
                        keypadState |= 1 << keyToAction(KEY_NUM5);
                        System.out.println("mainMenuOK");
                        return;
                    }
                } else {
                    // In the list layout a tap on a drawn row picks that item and acts as select.
                    if (menuHitBoxes != null) {
                        for (int i = 0; i < menuHitBoxes.length; i++) {
                            if (menuHitBoxes[i] != null) {
                                if (x > menuHitBoxes[i][1] && x < menuHitBoxes[i][3]) {
                                    if (y > menuHitBoxes[i][2] && y < menuHitBoxes[i][4]) {
                                        menuChoice = menuHitBoxes[i][0];
                                        keypadState |= 1 << keyToAction(KEY_NUM5);
                                        System.out.println("MenuOK");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 12:
                if (levelHitBoxes != null) {
                    for (int i = 0; i < levelHitBoxes.length; i++) {
                        if (levelHitBoxes[i] != null) {
                            if (x > levelHitBoxes[i][1] && x < levelHitBoxes[i][3]) {
                                if (y > levelHitBoxes[i][2] && y < levelHitBoxes[i][4]) {
                                    // The last set row responds only once set 2 is unlocked;
                                    // otherwise the tap does nothing.
                                    if (maxLevelC > 0 || i != levelHitBoxes.length - 1) {
                                        levelIndex = levelHitBoxes[i][0];
                                        keypadState |= 1 << keyToAction(KEY_NUM5);
                                        System.out.println("selLevelOK");
                                        break;
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            case 15:
                if (optionHitBoxes != null) {
                    for (int i = 0; i < optionHitBoxes.length; i++) {
                        if (optionHitBoxes[i] != null) {
                            if (x > optionHitBoxes[i][1] && x < optionHitBoxes[i][3]) {
                                if (y > optionHitBoxes[i][2] && y < optionHitBoxes[i][4]) {
                                    // A tap on an option row highlights it and acts as select.
                                    optionIndex = optionHitBoxes[i][0];
                                    keypadState |= 1 << keyToAction(KEY_NUM5);
                                    System.out.println("optionMenuOK");
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case 100:
                return;
            case 110:
                return;
            case 120:
                return;
            default:
                break;
        }
    }

    /**
     * Clears every key bit on release, including any set by a tap.
     */
    protected final void pointerReleased(final int x, final int y) {
        keypadState = 0;
    }
}

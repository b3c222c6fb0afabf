/*
 * Shows a start-up sequence on a full-screen canvas and then hands the screen to the game canvas
 * passed in. The constructor loads images and a MIDI player, makes the canvas current and starts a
 * thread whose run method drives three phases in order: a title held for 1600 ms, then a sound
 * prompt repainted every 200 ms until keyPressed (directly or through pointerPressed) clears
 * isSoundAsk, then a logo animation that steps curState through the 34 rows of StateList. paint
 * chooses what to draw from the showTitle, isSoundAsk and showLogoEffect flags, which run and
 * keyPressed change, and passes the animation to drawLogo. When run ends, its finally block
 * pauses, releases resources through clear and, if the player is gone, shows nextDisplayable and
 * starts it on a new thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * 此类为游戏启动动画界面。
 * 
 * 
 */
public class splashCanvas extends Canvas implements Runnable {
    /**
     * 是否进入了新场景
     */
    public static boolean isEnd = false;

    /**
     * 主Mid类
     */
    private MIDlet midlet = null;

    /**
     * 屏幕宽度和高度
     */
    private int width;
    /**
     * Read again on every pass of run's two loops, so paint and pointerPressed use the size from
     * the latest pass.
     */
    private int height;

    /**
     * 显示时间
     */
    public static int sleeptime = 40;

    /**
     * 关联游戏界面
     */
    private Displayable nextDisplayable;

    /**
     * 图象资源
     */
    private Image gTitle, gStar, gSoundAsk, g202, g200, g201, imgBg;
    /**
     * Frames logo0 to logo5; drawLogo indexes this array by the image code in a StateList row, so
     * codes 0 to 5 are valid.
     */
    private Image[] logoImg;
    /**
     * Drawn by drawLogo for wave marker 18 (waveFrame[0]); imgLogoDisp2 is drawn for marker -2.
     */
    private Image imgLogoDisp1 = null;
    private Image imgLogoDisp2 = null;

    /**
     * 声音资源
     */
    private Player player;

    /**
     * 当前显示状态字
     */
    private int curState = 0;

    /**
     * 是否显示标题界面
     */
    private boolean showTitle = true;

    /**
     * 软件左右键名字代码
     */
    private int lsoft = -6;
    /**
     * Key codes compared in keyPressed: lsoft accepts sound and rsoft declines it; pointerPressed
     * sends the same codes for taps on the bottom corners.
     */
    private int rsoft = -7;

    /**
     * 声音选择界面
     */
    private boolean isSoundAsk = true;

    /**
     * 是否播放声音
     */
    public static boolean enableSoundEffect = false;

    /**
     * 是否显示logo动画
     */
    public static boolean showLogoEffect = true;

    /**
     * 动画显示的x轴坐标集合
     */
    private int[] xPos = {-52, 0, 52};

    /**
     * 动画显示的y轴坐标集合
     */
    private int[] yPos = {16, 14, 5, 1, -3, -2, 2};

    /**
     * 状态5时使用的帧标记：18为logo51，15为logo5，-2为logo52，0为不绘制
     */
    private int[] waveFrame = {18, 15, -2, 0};

    /**
     * 动画状态序列表
     */
    private int[][] StateList = {{2, yPos[6], 0, yPos[6], 1, yPos[6], 500},
            {2, yPos[2], 0, yPos[2], 1, yPos[2], sleeptime},
            {2, yPos[1], 0, yPos[1], 1, yPos[1], sleeptime},
            {2, yPos[0], 0, yPos[0], 1, yPos[0], sleeptime, 2},

            {-1, waveFrame[0], -1, waveFrame[0], -1, waveFrame[0], sleeptime},
            {-1, waveFrame[0], 5, waveFrame[0], -1, waveFrame[0], sleeptime},
            {-1, waveFrame[0], 5, waveFrame[1], -1, waveFrame[0], sleeptime},
            {-1, waveFrame[0], 5, waveFrame[2], -1, waveFrame[0], sleeptime},
            {-1, waveFrame[0], 5, waveFrame[3], -1, waveFrame[0], sleeptime},
            {-1, waveFrame[0], 5, waveFrame[0], -1, waveFrame[0], sleeptime},
            {-1, waveFrame[0], 5, waveFrame[1], 5, waveFrame[0], sleeptime, 1},
            {-1, waveFrame[0], 5, waveFrame[2], 5, waveFrame[1], sleeptime},
            {5, waveFrame[0], 5, waveFrame[3], 5, waveFrame[2], sleeptime},
            {5, waveFrame[1], 5, waveFrame[0], 5, waveFrame[3], sleeptime},
            {5, waveFrame[2], 5, waveFrame[1], 5, waveFrame[0], sleeptime},
            {5, waveFrame[3], 5, waveFrame[2], 5, waveFrame[1], sleeptime},
            {5, waveFrame[0], 5, waveFrame[3], 5, waveFrame[2], sleeptime},
            {5, waveFrame[1], 5, waveFrame[0], 5, waveFrame[3], sleeptime},

            {5, waveFrame[2], 2, yPos[0], 5, waveFrame[0], sleeptime},
            {5, waveFrame[3], 2, yPos[1], 5, waveFrame[1], sleeptime},
            {5, waveFrame[0], 2, yPos[2], 5, waveFrame[2], sleeptime},
            {5, waveFrame[1], 2, yPos[3], 5, waveFrame[3], sleeptime},
            {5, waveFrame[2], 2, yPos[4], 5, waveFrame[0], sleeptime},
            {5, waveFrame[3], 2, yPos[5], 5, waveFrame[1], sleeptime},

            {3, yPos[0], 2, yPos[6], 5, waveFrame[2], sleeptime},
            {3, yPos[1], 2, yPos[6], 5, waveFrame[3], sleeptime},
            {3, yPos[2], 2, yPos[6], 5, waveFrame[0], sleeptime},
            {3, yPos[3], 2, yPos[6], 5, waveFrame[1], sleeptime},
            {3, yPos[4], 2, yPos[6], 5, waveFrame[2], sleeptime},
            {3, yPos[5], 2, yPos[6], 5, waveFrame[3], sleeptime},

            {4, yPos[0], 2, yPos[6], 3, yPos[6], sleeptime},
            {4, yPos[1], 2, yPos[6], 3, yPos[6], sleeptime},
            {4, yPos[2], 2, yPos[6], 3, yPos[6], sleeptime},
            {4, yPos[6], 2, yPos[6], 3, yPos[6], 1000},
    };

    /**
     * 以下是控制状态机的变量
     */
    // 当前是否在处理中 使用volatile 避免编译器的优化
    private volatile Thread t = null;
    /**
     * End time in ms of the previous animation frame; 0 means no frame has finished yet, which
     * skips the pacing check on the first frame.
     */
    private long lastFrameTime = 0;

    /**
     * Scratch x coordinate, rewritten by drawLogo for each of the three slots.
     */
    private int x_offset;

    /**
     * Horizontal nudge per slot, added only to imgLogoDisp1 and imgLogoDisp2: slot 0 stays put,
     * slots 1 and 2 move 1 pixel left.
     */
    private int[] x_Wave = {0, -1, -1};

    /**
     * parent supplies the Display and the class that loads the sound; m is shown when the sequence
     * ends and must be a PuzzleCanvas, because run casts it to start it on a thread.
     */
    public splashCanvas(final MIDlet parent, Displayable m) {

        // Set before reading the size so that getWidth and getHeight report the full-screen area.
        this.setFullScreenMode(true);
        midlet = parent;
        nextDisplayable = m;
        // 获取当前屏幕宽度和高度
        width = getWidth();
        height = getHeight();

        // Images and the player must exist before the thread starts, since its first repaint draws
        // gTitle and its first animation frame calls playSound.
        initRes();

        // 初始化声音文件
        initSound();

        // The canvas becomes current before the thread starts, so the first repaint in run targets
        // the visible screen.
        Display.getDisplay(midlet).setCurrent(splashCanvas.this);
        // 启动线程
        t = new Thread(splashCanvas.this);
        t.start();
    }

    /**
     * Loads every image from the /gp resource folder; a failed load jumps to the empty catch,
     * leaving that image and all later ones null.
     */
    public void initRes() {
        try {
            gTitle = Image.createImage("/gp/title.png");
            gStar = Image.createImage("/gp/gstar.png");
            gSoundAsk = Image.createImage("/gp/soundask.png");
            g202 = Image.createImage("/gp/202.png");
            g200 = Image.createImage("/gp/200.png");
            g201 = Image.createImage("/gp/201.png");
            imgBg = Image.createImage("/gp/bg.png");
            logoImg = new Image[6];

            // Files logo0.png to logo5.png fill logoImg in index order.
            for (int i = 0; i < 6; i++) {
                logoImg[i] = Image.createImage("/gp/logo" + i + ".png");
            }

            imgLogoDisp1 = Image.createImage("/gp/logo51.png");
            imgLogoDisp2 = Image.createImage("/gp/logo52.png");

        } catch (Exception e) {
        }
    }

    /**
     * 响应按键-开始
     */
    public void keyPressed(int rawCode) {

        // Only the sound prompt reacts to keys; other codes, and any key after the choice, are
        // ignored. Either choice clears isSoundAsk, which ends run's prompt loop within about 200
        // ms.
        if (isSoundAsk) {
            if (rawCode == lsoft) {
                enableSoundEffect = true;
                showLogoEffect = true;
                isSoundAsk = false;
            } else if (rawCode == rsoft) {
                enableSoundEffect = false;
                showLogoEffect = true;
                isSoundAsk = false;
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        // Each tap box reaches 5 pixels past its corner image; e.g. on a 240 by 320 screen with a
        // 40 by 20 g200, x from 1 to 44 and y from 296 to 319 count as lsoft.
        if (x > 0 && x < g200.getWidth() + 5 && y > height - g200.getHeight() - 5
                && y < height) {
            this.keyPressed(lsoft);
        } else if (x > width - g201.getWidth() - 5 && x < width
                && y > height - g201.getHeight() - 5 && y < height) {
            this.keyPressed(rsoft);
        }

    }

    /*
     * 绘制函数重载Canvas 方法
     */

    public void paint(Graphics g) {
        // 设置剪切区域
        g.setClip(0, 0, width, height);

        // Flags are checked in the order run clears them; when all three are false only a black
        // screen is drawn.
        if (showTitle) {
            g.setColor(0x0);
            g.fillRect(0, 0, width, height);
            g.drawImage(gTitle, width>>1, ( height)>>2, Graphics.VCENTER
                    | Graphics.HCENTER);
            g.drawImage(gStar, width>>1, height >> 1, Graphics.TOP
                    | Graphics.HCENTER);
        } else if (isSoundAsk) {
            // 清屏
            g.setColor(0x0);
            g.fillRect(0, 0, width, height);
            g.drawImage(gTitle, width>>1, height>>2, Graphics.VCENTER
                    | Graphics.HCENTER);
            g.drawImage(gStar, width>>1, height >> 1, Graphics.TOP
                    | Graphics.HCENTER);
            // 声音选择
            g.drawImage(gSoundAsk, width>>1, height - g200.getHeight()
                    - g202.getHeight() - 15, Graphics.BOTTOM
                    | Graphics.HCENTER);
            // The prompt ends 15 pixels and g202 ends 10 pixels above the height of g200, keeping
            // both clear of the corner images drawn 2 pixels from the edges.
            g.drawImage(g202, width>>1, height - g200.getHeight() - 10,
                    Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(g200, 0, height - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(g201, width - 2, height - 2, Graphics.BOTTOM
                    | Graphics.RIGHT);
        } else if (showLogoEffect) {
            drawLogo(g);
        } else {
            // 清屏
            g.setColor(0x0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    /*
     * 控制线程函数
     * 
     */
    public synchronized void StopThread() {
        // Only clears the thread reference, holding the canvas lock.
        if (t != null) {
            t = null;
        }
    }

    public void run() {
        try {

            // 标题显示
            if (showTitle) {
                // serviceRepaints blocks until paint has run, so the 1600 ms hold starts once the
                // title is on screen.
                repaint();
                this.serviceRepaints();
                Thread.sleep(1600);
                showTitle = false;
            }
            // 声音选择状态
            while (isSoundAsk) {
                width = getWidth();
                height = getHeight();
                    // 重绘画面
                    repaint();
                    // 等待画面重绘完毕
                    this.serviceRepaints();
                    Thread.sleep(200);

            }

            // 动画播放状态
            while (showLogoEffect) {
                // 重新获取屏幕字高
                width = getWidth();
                height = getHeight();

                // 如果是第一帧，开始播放背景音乐
                if (curState == 0) {
                    // curState is 0 only on the first pass, so playSound runs once, either
                    // starting the music or discarding the player if sound was declined.
                    playSound();
                }
                // 画面绘制
                    // 重绘画面
                    repaint();
                    // 等待画面重绘完毕
                    this.serviceRepaints();
                    // Column 6 is the row's hold time in ms: 500 for the first row, 1000 for the
                    // last and sleeptime for the rest, as sleeptime stood when this canvas was
                    // built; with 40 that is about 2.8 s in total.
                    Thread.sleep(StateList[curState][6]);

                    curState++;
                    // Sleeps out the rest of sleeptime if the previous frame ended less than that
                    // long ago; e.g. with 40 ms and a 25 ms gap it sleeps 15 ms. The gap already
                    // includes the row's hold time.
                    if (lastFrameTime != 0) {
                        long delta = System.currentTimeMillis() - lastFrameTime;
                        if (delta < sleeptime)
                            Thread.sleep(sleeptime - delta);
                    }
                    lastFrameTime = System.currentTimeMillis();

                // After the last row the loop ends with curState equal to StateList.length.
                if (curState >= StateList.length) {
                    showLogoEffect = false;
                }
            }

        } catch (Exception e) {
        } finally {
            this.StopThread();
            // Reached after a normal end or any swallowed exception; with no next screen the
            // canvas stays current and keeps its resources.
            if (nextDisplayable != null) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // isEnd turns true after the 1500 ms pause and before clear releases the
                // resources.
                isEnd = true;
                this.clear();
                // clear leaves player set only if stop or close threw, so the game screen appears
                // only after that release succeeds.
                if (player == null) {
                    // 显示游戏操作界面
                    Display.getDisplay(midlet).setCurrent(nextDisplayable);
                    // The cast throws unless nextDisplayable is a PuzzleCanvas.
                    new Thread((PuzzleCanvas) nextDisplayable).start();
                }
            }
        }

    }

    /*
     * 声音初始化
     * 
     */

    public void initSound() {
        // 只调用一次
        try {
            // Loads the MIDI file through the MIDlet's class and realizes it now, so playSound
            // only has to start it; a failure is swallowed and can leave player null.
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream(
                    "/gp/sound.mid"), "audio/midi");
            player.realize();
            // 获得音量控制对象
            VolumeControl vc = (VolumeControl) player
                    .getControl("VolumeControl");
            if (vc != null) {
                // Volume levels run from 0 to 100, so 60 is a little above half.
                vc.setLevel(60);
            }
        } catch (Exception e) {
        }
    }

    /*
     * 播放声音
     * 
     */

    public void playSound() {
        // 只调用一次，且当设置声音为true时，开始播放背景音乐
        try {
            // Declining sound stops, closes and drops the player here, so clear later skips the
            // release and run can switch screens.
            if (!enableSoundEffect) {
                player.stop();
                player.close();
                player = null;
            } else {
                // A player that failed to load is null; returning skips the start call.
                if (player == null)
                    return;
                player.start();
            }
        } catch (Exception e) {
        }

    }

    /*
     * 释放图象
     * 
     */

    public void clear() {
        // Drops every image reference so the images can be collected once the splash is replaced.
        gTitle = null;
        gStar = null;
        gSoundAsk = null;
        g202 = null;
        g200 = null;
        g201 = null;
        imgBg = null;
        logoImg = null;
        imgLogoDisp1 = null;
        imgLogoDisp2 = null;
        // Stops and closes the player before dropping it; if either call throws MediaException,
        // player keeps its value.
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (MediaException e) {
            }

        }
    }

    /**
     * Draws StateList row curState as three slots at x offsets -52, 0 and 52 from the centre. Slot
     * i uses column 2i as an image code (-1 empty, 3 and 4 also pin the slot left or right, 5
     * selects wave mode) and column 2i+1 as a y offset from the middle or, in wave mode, a
     * waveFrame marker.
     */
    public void drawLogo(Graphics g) {
        // 设置剪切区域
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        // 清屏
        g.setColor(0x0);
        // Fill and background use the clip size, which paint set to the full width and height.
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        // 背景
        g
                .drawImage(imgBg, g.getClipWidth() >> 1, g.getClipHeight() >> 1,
                        Graphics.VCENTER | Graphics.HCENTER);

        // i << 1 is 2i, the first column of slot i's pair.
        for (int i = 0; i < 3; i++) {
            if (StateList[curState][i << 1] != -1) {
                x_offset = xPos[i];
                if (StateList[curState][i << 1] == 3) {
                    x_offset = xPos[0];
                } else if (StateList[curState][i << 1] == 4) {
                    x_offset = xPos[2];
                }

                // Example: width 240, slot 2 with code 1 and offset 5 draws logoImg[1] centred at
                // x 172 and y height/2 + 5.
                x_offset = x_offset + (width >> 1);

                // 保持画面居中
                if (StateList[curState][i << 1] == 5) {
                    // Marker 18 draws imgLogoDisp1 with its top 30 pixels above the middle, 15
                    // draws logoImg[5] centred, -2 draws imgLogoDisp2 31 pixels up, and 0 matches
                    // nothing, leaving the slot blank for that frame.
                    if (StateList[curState][(i << 1) + 1] == waveFrame[0]) {
                        
                        g.drawImage(imgLogoDisp1,
                                x_offset + x_Wave[i],
                                (height >> 1) - 30,
                                Graphics.TOP | Graphics.HCENTER);
                    } else if (StateList[curState][(i << 1) + 1] == waveFrame[1]) {
                        
                        g.drawImage(logoImg[StateList[curState][(i << 1)]],
                                x_offset,
                                (height >> 1),
                                Graphics.VCENTER | Graphics.HCENTER);
                    } else if (StateList[curState][(i << 1) + 1] == waveFrame[2]) {
                        
                        g.drawImage(imgLogoDisp2,
                                x_offset + x_Wave[i],
                                (height >> 1) - 31,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    g.drawImage(logoImg[StateList[curState][(i << 1)]],
                            x_offset,
                            (height >> 1)
                                    + StateList[curState][(i << 1) + 1],
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }
}

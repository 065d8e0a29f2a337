/*
 * Runs a timed match-three puzzle on a full-screen MIDP canvas, with logo, music choice, title,
 * help, about, pause, result and ranking screens chosen by the field screen. A thread started by
 * the constructor loops in run(): it steps the current screen's state, sleeps frameDelay
 * milliseconds and requests a repaint. paint() draws the screen and also advances some animations.
 * Key events change shared fields through keyPressed and its helpers, and the loop and paint then
 * act on them. On the board a move marks runs, advanceClearing removes them, dropTiles and
 * refillColumns refill the columns, and settleBoard lands tiles, then cascades, banks the score or
 * reshuffles.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The loop thread, paint and key events all share the instance fields below without locking. Most
 * counters, such as frameIndex and subFrame, mean different things on different screens.
 */
public final class PuzzleCanvas extends Canvas implements Runnable {
    /**
     * Values used: -1 logo, 0 music choice, 1 title, 2 game board, 4 help, 5 about, 6 pause, 7
     * result, 8 ranking. Values 10 to 13 are loading screens that run() resolves into another
     * screen.
     */
    byte screen;                  // 当前界面
    /**
     * Only loading screen 10 reads this. It unloads group stage, then loads and shows stage + 1.
     * startGame sets it to 1, so the title group gives way to game group 2.
     */
    byte stage;                   // 界面切换时要卸载的资源组
    private short screenWidth;    // 屏幕宽度
    private short screenHeight;   // 屏幕高度
    private boolean running;      // 运行中
    private boolean musicOn;      // 音乐开关
    private boolean bgmPlaying;   // 时间不足的警示音乐播放中
    /**
     * There is only ever one player. loadMusic stops and closes the previous player before
     * creating the next, so any playMusic call cuts off whatever was sounding.
     */
    private static InputStream midiStream; // 音乐流
    private static Player player;          // 当前音乐播放器
    /**
     * Callers index this array with fixed numbers. Index 8 loops while bgmPlaying is set, and
     * index 0 is looped when entering the title.
     */
    private static final String[] soundFiles = new String[] { "/sound/1.mid", "/sound/2.mid", "/sound/3.mid", "/sound/4.mid", "/sound/5.mid", "/sound/6.mid", "/sound/7.mid", "/sound/8.mid", "/sound/9.mid", "/sound/10.mid", "/sound/11.mid", "/sound/12.mid", "/sound/13.mid", "/sound/14.mid" };
    private Random random = new Random(); // 随机数
    private Image logoImage;          // LOGO图片
    private Image logoFlashImage;     // LOGO闪烁图
    private Image musicImage;         // 音乐界面图
    private Image musicKnobImage;     // 音乐开关按钮
    private Image onOffImage;         // 开关提示图
    private Image titleImage;         // 标题界面图
    private Image easyMenuImage;      // 菜单-简单模式
    private Image hardMenuImage;      // 菜单-困难模式
    private Image instMenuImage;      // 菜单-操作说明
    private Image musicOnMenuImage;   // 菜单-音乐开
    private Image endScoreImage;      // 菜单-排行榜
    private Image musicOffMenuImage;  // 菜单-音乐关
    private Image aboutMenuImage;     // 菜单-关于
    private Image exitMenuImage;      // 菜单-退出
    private Image nextImage1;         // 操作说明-下一页图1
    private Image nextImage2;         // 操作说明-下一页图2
    private Image rabbitImage;        // 兔子图
    private Image storyTalkImage;     // 故事对话框
    private Image howToPlay2Image;    // 操作说明2
    private Image howToPlayImage;     // 操作说明1
    private Image introImage;         // 说明页背景
    private Image aboutGpImage;       // 关于说明图
    private Image gameTalkImage;      // 游戏说明对话框
    private Image storyImage;         // 说明页-故事图
    private Image backgroundImage;    // 游戏背景图
    private Image besomImage;         // 道具-扫帚
    private Image clockImage;         // 道具-闹钟
    private Image keyImage;           // 道具-钥匙
    private Image waterGunImage;      // 道具-水枪
    private Image besomActiveImage;   // 道具激活图-扫帚
    private Image clockActiveImage;   // 道具激活图-闹钟
    private Image keyActiveImage;     // 道具激活图-钥匙
    private Image waterGunActiveImage;// 道具激活图-水枪
    private Image goodImage;          // 好耶图
    private Image loseImage;          // 失败图
    private Image signImage;          // 标记图
    private Image hedgehogImage;      // 刺猬图
    private Image selectImage;        // 选中框图
    private Image aboutGpPopupImage;  // 关于-介绍弹窗
    private Image miniScoreImage;     // 小分数面板
    private Image lockImage;          // 锁定标记
    private Image undoLockImage;      // 解锁标记
    private Image gameStartImage;     // 游戏开始提示图
    private Image bigScoreImage;      // 大分数字图1
    private Image bigScore2Image;     // 大分数字图2
    /**
     * Seven tile types, 0 to 6, loaded from /res/0.png to /res/6.png. Type 6 is the special tile:
     * hasMatch and markMatches never start a run from it, and only markSpecialTiles clears it.
     */
    private Image[] tileImages;       // 栅格方块图
    /**
     * Six entries indexed by tile type. fillBoard and spawnTiles never lock a type 6 tile, which
     * keeps the index within 0 to 5.
     */
    private Image[] tileOverlayImages; // 锁定方块图
    /**
     * Six frames. Board cells show them during clear frames 7 to 12, and the time bonus flight
     * shows them for flyFrame 1 to 6.
     */
    private Image[] disappearImages;   // 消除动画图
    /**
     * Each image is a strip of ten digit glyphs, 0 to 9 from left to right, each one tenth of the
     * strip's width. A digit is drawn by clipping to one glyph cell and shifting the strip left.
     */
    private Image[] scoreDigitImages;  // 分数数字
    private Image[] magicBottleImages; // 魔法瓶
    private Image[] bigBesomImages;    // 大扫帚动画
    private Image[] waterImages;       // 水花效果
    private Image[] animationImages;   // 消除时的角色动画
    /**
     * Indexed 0 to 9 by fixed positions in paint. Entry 5 is a digit strip, and entry 6 is drawn
     * beside the chosen option.
     */
    private Image[] endImages;         // 结束画面的元素
    private Image[] addTimeFlyImages;  // 加时飞行
    /**
     * Loaded by the constructor and by groups 2, 4 and 5, but no unload group clears it, so it
     * stays loaded across screens.
     */
    Image backButtonImage;             // 返回图标
    private boolean animating;         // 加时效果中
    private boolean gameOver;          // 是否是游戏结束的状态
    private boolean restartOnKey;      // 结束后按键重新开局
    /**
     * Seven flags that paint checks in index order, drawing only the first one set: 0 key, 1
     * besom, 2 magic bottle, 3 water gun, 4 full-time glow, 5 thousand-point popup, 6
     * five-hundred-point popup.
     */
    private boolean[] activeEffects;   // 道具与特效开关
    private boolean propSelectMode;    // 是否进入道具选择模式
    private boolean startOverlay;      // 开始提示显示中
    private boolean clearPending;      // 消除特效中
    private boolean refillPending;     // 下落中
    private boolean paused;            // 是否处于暂停状态
    private boolean cursorVisible;     // 是否显示指针
    /**
     * 0: the cursor is free and blinks. 1: a tile is picked and the next direction swaps it. 2:
     * the board is busy clearing, falling or reshuffling, and the move keys change nothing.
     */
    private byte selectState;          // 当前选中状态
    private byte cursorCol;            // 列
    private byte cursorRow;            // 行
    /**
     * While screen is -1 this counts logo ticks. After that it holds the title menu choice 0 to 6
     * and keeps it during play: 0 gives the slower time drain and no special tiles, 1 the faster
     * drain with special tiles and more locks.
     */
    private byte menuIndex;            // 菜单索引
    private byte optionIndex;          // 当前菜单选项
    /**
     * Reused per screen. On screen 0 it is the y of the music image, on screens 1 and 8 a blink
     * toggle, on screen 4 the help page 0 to 2, and on screen 2 the reshuffle step 1 to 13, where
     * 0 means no reshuffle is running.
     */
    private byte frameIndex;           // 动画帧索引
    /**
     * Reused as the step counter of whichever effect, popup or loss delay is running, and as a
     * blink toggle on screens 4 and 7. Starting any effect resets it to 0.
     */
    private byte subFrame;             // 动画子帧
    private byte sparkleFrame;         // 瓶子闪烁帧
    private byte flyFrame;             // 加时飞行帧
    private byte comboLevel;           // 连击轮数
    /**
     * Type -1 marks an empty cell after clearing, and type 6 a special tile. [1] is 1 while the
     * cell is marked for clearing, [2] counts its clear frames 0 to 12, [3] is its pixel y, which
     * trails row * cellHeight while falling, and [4] is 1 when the cell is locked.
     */
    private short[][][] grid;          // [0]方块类型 [1]消除标记状态 [2]消除动画帧 [3]Y坐标 [4]锁定
    private byte cellWidth;            // 方块宽度
    private byte cellHeight;           // 方块高度
    private byte specialTileCount;     // 特殊方块数量
    private byte lockedCount;          // 锁定方块数量
    /**
     * Besides pacing the loop, the value 120 marks normal play. run() only drains time at 120, so
     * effects and animations that set 70, 80, 25, 130 or 140 also stop the clock.
     */
    private short frameDelay;          // 帧间隔(ms)
    private short barWidth;            // 遮挡条宽
    /**
     * Height of the black bar that paint draws up from the board's bottom edge. During a reshuffle
     * it grows in fifths until it covers the board, then shrinks back.
     */
    private short barHeight;           // 遮挡条高
    private short clipHeight;          // 主界面剪切高度
    private byte selectedProp;         // 已选道具类型
    /**
     * Points per tile type for the current move, summed into subtotal. settleBoard zeroes it once
     * the move is banked.
     */
    private short[] scoreByType;       // 各类方块分数
    /**
     * A short, so it holds values up to 32767. Paint shows it as six digits with leading zeros.
     */
    private short score;               // 总分
    private short subtotal;            // 当前小计
    /**
     * Grows only during the first clear of a move, while comboLevel is 1. It is paid as comboBonus
     * * (comboLevel - 1) once the cascades end.
     */
    private short comboBonus;          // 连击累计分
    /**
     * lastHundred, lastHalfK and lastKilo hold the multiple of 100, 500 and 1000 that score last
     * passed. settleBoard compares score against them, so each sound or popup fires once per step.
     */
    private short lastHundred;         // 上次百分提示阈值
    private short lastHalfK;           // 上次500分阈值
    private short lastKilo;            // 上次1000分阈值
    private short clearPoints;         // 本局消除得分
    private byte gamesPlayed;          // 已玩轮数
    /**
     * Kept in hundredths and capped at 11400. The loop drains timeDecrement on each normal tick,
     * each finished clear adds 500, and the round ends when timeLeft / 100 reaches 0.
     */
    private short timeLeft;            // 剩余时间
    private byte targetCol;            // 水枪目标横向索引
    private byte targetRow;            // 水枪目标纵向索引
    private short waterX;              // 洒水效果X坐标
    /**
     * Index 0 counts keys and index 1 besoms. beginRound gives one of each, and run() adds one to
     * each after about 300000 ms of summed frame delays.
     */
    private byte[] propCounts;         // 各道具剩余数量
    /**
     * One count per tile type 0 to 5. markMatches adds one per type per pass, not per tile, and
     * the besom adds one for the type it clears.
     */
    private byte[] clearCounts;        // 各类方块消除次数统计
    private boolean blink;             // 闪烁开关
    private long lastFrameTime;        // 上次帧时间(ms)
    private short flyX;                // 加时飞行X坐标
    private int ticks;                 // 计时
    /**
     * beginRound sets 30 on menu entry 0 and 48 on entry 1. Without bonuses a full bottle of 11400
     * drops below 100, ending the round, after 377 or 236 normal ticks.
     */
    private byte timeDecrement;        // 每帧扣时
    private Font largeFont;            // 标题字体（大）
    private Font smallFont;            // 正文字体（小）
    RecordStoreHelper scoreStore;      // 排行
    /**
     * Filled by getRecords when the ranking screen opens. Paint reads [n][1] as the score text.
     */
    String[][] rankings;               // 排名数据
    /**
     * The effect fields describe a character animation picked at random when a clear finishes.
     * drawEffect advances effectStep every five paints and clears effectPlaying at the end.
     */
    boolean effectPlaying;             // 特效播放中
    int effectType;                    // 特效类型
    int effectStep;                    // 特效当前步
    int effectTick;                    // 特效计时

    /**
     * Only the logo images and the back button load here; everything else loads later by group.
     * The thread starts last, after the fields it reads exist, and it does not start if a logo
     * image throws while loading.
     */
    public PuzzleCanvas(Display display) {
        this.screen = -1;
        this.stage = -1;
        this.running = false;
        this.musicOn = true;
        this.frameDelay = 100;
        this.scoreStore = new RecordStoreHelper("RECORD");
        this.tileImages = new Image[7];
        this.tileOverlayImages = new Image[6];
        this.disappearImages = new Image[6];
        this.scoreDigitImages = new Image[2];
        this.magicBottleImages = new Image[5];
        this.bigBesomImages = new Image[2];
        this.waterImages = new Image[5];
        this.animationImages = new Image[13];
        this.endImages = new Image[10];
        this.addTimeFlyImages = new Image[2];
        this.menuIndex = 0;
        this.activeEffects = new boolean[7];
        this.scoreByType = new short[6];
        this.propCounts = new byte[2];
        this.clearCounts = new byte[6];
        this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Full-screen mode is set before the size is read, so the width and height cover the whole
        // display.
        this.setFullScreenMode(true);
        this.screenWidth = (short)this.getWidth();
        this.screenHeight = (short)this.getHeight();
        try {
            this.logoImage = Image.createImage("/res/logo/logo.png");
            this.logoFlashImage = Image.createImage("/res/logo/logo_flash.png");
            if (this.backButtonImage == null) {
                this.backButtonImage = loadImage("/res/help/back.png");
            }
            this.running = true;
            new Thread(this).start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The remainder lies between -(bound - 1) and bound - 1, so its absolute value is in 0 to
     * bound - 1. For example, nextRandom(3) gives 0, 1 or 2.
     */
    private int nextRandom(final int bound) {
        return Math.abs(this.random.nextInt() % bound);
    }

    /**
     * Draws the screen selected by screen. On screen 2 it also advances the flight, key, besom,
     * bottle and popup animations and starts or stops the low-time music, so the number of paints
     * affects their pace.
     */
    protected final void paint(final Graphics graphics) {
        if (this.screen == -1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // Here menuIndex counts logo ticks. The flash image shows for the first two ticks,
            // then the plain logo until run() leaves the logo screen.
            if (this.menuIndex < 2) {
                graphics.drawImage(this.logoFlashImage, (this.screenWidth - this.logoImage.getWidth()) / 2, (this.screenHeight - this.logoImage.getHeight()) / 2, 0);
            }
            else {
                graphics.drawImage(this.logoImage, (this.screenWidth - this.logoFlashImage.getWidth()) / 2, (this.screenHeight - this.logoFlashImage.getHeight()) / 2, 0);
            }
        }
        else if (this.screen == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.onOffImage, 133, 139, 0);
            // run() moves frameIndex between 102 and 111 in steps of 3, so this image bobs up and
            // down.
            graphics.drawImage(this.musicImage, 11, this.frameIndex, 0);
            if (this.musicOn) {
                graphics.drawImage(this.musicKnobImage, 137, 162, 0);
            }
            else {
                graphics.drawImage(this.musicKnobImage, 175, 162, 0);
            }
        }
        else if (this.screen == 1) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.titleImage, 0, 0, 0);
            // Only the highlighted entry's image is drawn over the title. Entry 4 shows the on or
            // off version, depending on musicOn.
            if (this.menuIndex == 0) {
                graphics.drawImage(this.easyMenuImage, 97, 270, 0);
            }
            else if (this.menuIndex == 1) {
                graphics.drawImage(this.hardMenuImage, 97, 270, 0);
            }
            else if (this.menuIndex == 2) {
                graphics.drawImage(this.instMenuImage, 97, 270, 0);
            }
            else if (this.menuIndex == 3) {
                graphics.drawImage(this.endScoreImage, 97, 270, 0);
            }
            else if (this.menuIndex == 4 && this.musicOn) {
                graphics.drawImage(this.musicOnMenuImage, 97, 270, 0);
            }
            else if (this.menuIndex == 4 && !this.musicOn) {
                graphics.drawImage(this.musicOffMenuImage, 97, 270, 0);
            }
            else if (this.menuIndex == 5) {
                graphics.drawImage(this.aboutMenuImage, 97, 270, 0);
            }
            else if (this.menuIndex == 6) {
                graphics.drawImage(this.exitMenuImage, 97, 270, 0);
            }
        }
        else if (this.screen == 2) {
            // The board screen is clipped to clipHeight, which beginRound sets and settleBoard
            // restores to screenHeight.
            graphics.setClip(0, 0, this.screenWidth, this.clipHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.backgroundImage, 0, 0, 0);
            // Cell i, j sits at x = 2 + i * (cellWidth + 4) and y = 2 + grid[i][j][3] + 4 * j.
            // With 30-pixel cells, column 2 starts at x 70.
            for (int i = 0; i < this.grid.length; ++i) {
                for (int j = 0; j < this.grid[i].length; ++j) {
                    // Unmarked tiles, and marked tiles in clear frames 0 to 6, are drawn whole.
                    // Frames 7 to 12 switch to disappearImages[0] to [5].
                    if (this.grid[i][j][0] >= 0 && (this.grid[i][j][1] <= 0 || this.grid[i][j][2] - 7 < 0)) {
                        graphics.drawImage(this.tileImages[this.grid[i][j][0]], 2 + i * this.cellWidth + 4 * i, 2 + this.grid[i][j][3] + 4 * j, 0);
                    }
                    else if (this.grid[i][j][1] > 0) {
                        // 消除动画的后半段
                        graphics.drawImage(this.disappearImages[this.grid[i][j][2] - 7], i * this.cellWidth + 4 * i, this.grid[i][j][3] + 4 * j, 0);
                    }
                    // A locked tile gets the locked overlay and the lock icon until its clear
                    // passes frame 6.
                    if (this.grid[i][j][0] >= 0 && this.grid[i][j][4] == 1 && (this.grid[i][j][1] == 0 || this.grid[i][j][2] < 7)) {
                        graphics.drawImage(this.tileOverlayImages[this.grid[i][j][0]], 2 + i * this.cellWidth + 4 * i, 2 + this.grid[i][j][3] + 4 * j, 0);
                        graphics.drawImage(this.lockImage, 2 + i * this.cellWidth + 4 * i, 2 + this.grid[i][j][3] + 4 * j, 0);
                    }
                    // During a cascade, cells that are fading out also get the sign image.
                    if (this.grid[i][j][1] > 0 && this.grid[i][j][2] - 7 >= 0 && this.comboLevel > 1) {
                        graphics.drawImage(this.signImage, i * this.cellWidth + 4 * i, this.grid[i][j][3] + 4 * j, 0);
                    }
                }
            }
            // run() blinks cursorVisible, so the frame flashes while nothing is picked.
            if (this.cursorVisible) {
                graphics.drawImage(this.selectImage, this.cursorCol * (this.cellWidth + 4), this.cursorRow * (this.cellHeight + 4), 0);
            }
            if (this.startOverlay) {
                graphics.drawImage(this.gameStartImage, 66, 92, 0);
            }
            // 连击加分
            if (this.comboLevel >= 2) {
                // The cascade bonus comboBonus * (comboLevel - 1) is centred in a 194-pixel area.
                // With a bonus of 30 and glyphs 8 wide, x = (194 - 16) / 2 = 89, and the digits
                // follow at 9-pixel steps.
                for (int k = 0; k < Integer.toString(this.comboBonus * (this.comboLevel - 1)).length(); ++k) {
                    final short comboX = (short)((194 - Integer.toString(this.comboBonus * (this.comboLevel - 1)).length() * (this.scoreDigitImages[0].getWidth() / 10)) / 2);
                    final short comboY = (short)((228 - this.scoreDigitImages[0].getHeight()) / 2);
                    final short digitWidth = (short)(this.scoreDigitImages[0].getWidth() / 10);
                    final short digit = (short)Integer.valueOf(Integer.toString(this.comboBonus * (this.comboLevel - 1)).substring(k, k + 1)).intValue();
                    graphics.setClip(comboX + (digitWidth + 1) * k, comboY, digitWidth, this.scoreDigitImages[0].getHeight());
                    // The strip is shifted left by digit * digitWidth so that glyph digit lands in
                    // the clip. Digit 3 at x 89 is drawn with the strip at 89 - 24 = 65.
                    graphics.drawImage(this.scoreDigitImages[0], comboX + (digitWidth + 1) * k - digit * digitWidth, comboY, 0);
                }
            }
            // 各类方块消除次数（三位数）
            for (byte b = 0; b < this.clearCounts.length; ++b) {
                final byte digitWidth = (byte)(this.scoreDigitImages[1].getWidth() / 10);
                final byte digitHeight = (byte)this.scoreDigitImages[1].getHeight();
                graphics.setClip(214, 37 + b * 11, digitWidth, digitHeight);
                graphics.drawImage(this.scoreDigitImages[1], 214 - digitWidth * (this.clearCounts[b] / 100 % 10), 37 + b * 11, 0);
                graphics.setClip(214 + digitWidth + 1, 37 + b * 11, digitWidth, digitHeight);
                graphics.drawImage(this.scoreDigitImages[1], 214 + digitWidth + 1 - digitWidth * (this.clearCounts[b] / 10 % 10), 37 + b * 11, 0);
                graphics.setClip(214 + digitWidth * 2 + 2, 37 + b * 11, digitWidth, digitHeight);
                graphics.drawImage(this.scoreDigitImages[1], 214 + digitWidth * 2 + 2 - digitWidth * (this.clearCounts[b] % 10), 37 + b * 11, 0);
            }
            // 总分（六位数）
            for (byte j = 0; j < 6; ++j) {
                int n5 = 1;
                for (byte b2 = 0; b2 < 5 - j; ++b2) {
                    n5 *= 10;
                }
                final byte b3 = (byte)(this.scoreDigitImages[0].getWidth() / 10);
                final byte b4 = (byte)(this.score / n5 % 10);
                graphics.setClip(2 + (b3 + 1) * j, 300, b3, this.scoreDigitImages[0].getHeight());
                graphics.drawImage(this.scoreDigitImages[0], 2 + (b3 + 1) * j - b4 * b3, 300, 0);
            }
            // The digit loops above leave the clip set to the last glyph, so it is reset before
            // the overlays are drawn.
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.miniScoreImage, 200, 36, 0);
            // Low-time music starts once, when timeLeft / 100 is exactly 30, and stops if a time
            // bonus lifts it above 30. While it plays, bgmPlaying makes other sounds hold off so
            // they do not replace it.
            if (this.musicOn && !this.bgmPlaying && this.timeLeft / 100 == 30) {
                this.playMusic(PuzzleCanvas.soundFiles[8], -1);
                this.bgmPlaying = true;
            }
            else if (this.bgmPlaying && this.timeLeft / 100 > 30) {
                this.stopMusic();
                this.bgmPlaying = false;
            }
            if (this.propCounts[0] > 0) {
                graphics.drawImage(this.keyImage, 10, 232, 0);
            }
            if (this.propCounts[1] > 0) {
                graphics.drawImage(this.besomImage, 44, 228, 0);
            }
            // In prop selection, the chosen prop's highlighted icon is drawn over the plain one.
            if (this.propSelectMode) {
                if (this.selectedProp == 0) {
                    graphics.drawImage(this.keyActiveImage, 9, 231, 0);
                }
                if (this.selectedProp == 1) {
                    graphics.drawImage(this.besomActiveImage, 43, 230, 0);
                }
            }
            graphics.drawImage(this.magicBottleImages[0], 204, 110, 0);
            if (this.blink) {
                graphics.drawImage(this.magicBottleImages[1], 204, 110, 0);
            }
            // The clip starts at y = 224 - timeLeft / 100, so more of the fill image shows as time
            // grows. At 11400 it starts at y 110, and at 5700 at y 167.
            graphics.setClip(204, 224 - this.timeLeft / 100, 100, 114);
            graphics.drawImage(this.magicBottleImages[2], 204, 110, 0);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The glow flag is recomputed on every paint from the time, so it turns off by itself
            // once time drains below full.
            if (this.timeLeft >= 11400 && !this.startOverlay) {
                this.activeEffects[4] = true;
            }
            else {
                this.activeEffects[4] = false;
            }
            // Only the first set flag in index order is drawn and stepped. A later popup keeps its
            // flag set and waits until the flags before it clear, for example while the full-time
            // glow shows.
            if (this.activeEffects[0]) {
                this.drawKeyEffect(graphics);
            }
            else if (this.activeEffects[1]) {
                this.drawBesomEffect(graphics);
            }
            else if (this.activeEffects[2]) {
                this.drawMagicBottle(graphics);
            }
            else if (this.activeEffects[3]) {
                this.drawWaterGun(graphics);
            }
            else if (this.activeEffects[4]) {
                this.drawGlowEffect(graphics);
            }
            else if (this.activeEffects[5]) {
                this.drawKiloPopup(graphics);
            }
            else if (this.activeEffects[6]) {
                this.drawHalfKiloPopup(graphics);
            }
            if (this.gameOver && !this.startOverlay) {
                graphics.drawImage(this.loseImage, (this.screenWidth - this.loseImage.getWidth()) / 2, 90, 0);
            }
            // This is the time bonus flight started by advanceClearing. The sprite moves right 20
            // pixels per 60 ms from flyX 96 and stops at 193, then disappearImages play as
            // flyFrame counts from 1 to 6.
            if (this.animating) {
                final long currentTimeMillis = System.currentTimeMillis();
                if (this.flyFrame == 0) {
                    graphics.drawImage(this.addTimeFlyImages[this.subFrame], this.flyX, 166, 0);
                }
                if (this.flyFrame > 0) {
                    graphics.drawImage(this.disappearImages[this.flyFrame - 1], 200, 158, 0);
                }
                // Steps are timed against the clock rather than per paint. advanceClearing sets
                // lastFrameTime to 0, so the first paint steps at once.
                if (currentTimeMillis - this.lastFrameTime >= 60L) {
                    if (this.flyX >= 193) {
                        ++this.flyFrame;
                    }
                    // From 96 the sprite reaches 196 after five steps and is then pulled back to
                    // 193. flyFrame first increments on the step where flyX is already at least
                    // 193.
                    this.flyX = (short)((this.flyX < 193) ? (this.flyX + 20) : 193);
                    this.subFrame = (byte)((this.subFrame == 0) ? 1 : 0);
                    this.lastFrameTime = currentTimeMillis;
                }
                // After six flyFrame steps the bonus of 500, five pixels of bottle, is added and
                // capped at 11400; a full bottle starts the glow. Clearing animating also lets
                // settleBoard go on.
                if (this.flyFrame >= this.disappearImages.length) {
                    this.timeLeft += 500;
                    if (this.timeLeft >= 11400) {
                        this.timeLeft = 11400;
                        this.activeEffects[4] = true;
                        this.sparkleFrame = 0;
                    }
                    this.animating = false;
                }
            }
            // When no character animation is running, the idle frame 0 is drawn.
            if (this.effectPlaying) {
                this.drawEffect(graphics);
            }
            else {
                graphics.drawImage(this.animationImages[0], 164, 228, 0);
            }
            graphics.setColor(0);
            // The bar's top is the board's bottom minus barHeight, so the bar grows upward. With 7
            // rows of 30-pixel cells the bottom is 2 + 7 * 34 = 240, and a full bar of 242 starts
            // at y -2.
            graphics.fillRect(0, 2 + this.grid[0].length * (4 + this.cellHeight) - this.barHeight, this.barWidth, this.barHeight);
        }
        else if (this.screen == 6) {
            graphics.drawImage(this.endImages[0], 0, 0, 0);
            graphics.drawImage(this.endImages[1], 110, 93, 0);
            graphics.drawImage(this.endImages[7], 100, 127, 0);
            graphics.drawImage(this.endImages[8], 100, 169, 0);
            if (this.musicOn) {
                graphics.drawImage(this.musicOnMenuImage, 100, 146, 0);
            }
            else {
                graphics.drawImage(this.musicOffMenuImage, 100, 146, 0);
            }
            // The score is drawn without leading zeros from strip entry 5, centred by its digit
            // count.
            final byte b6 = (byte)Integer.toString(this.score).length();
            final byte b7 = (byte)(this.endImages[5].getWidth() / 10);
            for (byte k = 0; k < b6; ++k) {
                final byte b8 = (byte)Integer.valueOf(Integer.toString(this.score).substring(k, k + 1)).intValue();
                graphics.setClip((this.screenWidth - b6 * b7) / 2 + k * b7 + 2, 111, b7, this.endImages[5].getHeight());
                graphics.drawImage(this.endImages[5], (this.screenWidth - b6 * b7) / 2 + k * b7 + 2 - b8 * b7, 111, 0);
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.backButtonImage, this.screenWidth - this.backButtonImage.getWidth(), this.screenHeight - this.backButtonImage.getHeight(), 0);
            // The marker follows optionIndex (0 resume, 1 music toggle, 2 back to title), matching
            // how confirm handles screen 6.
            if (this.optionIndex == 0) {
                graphics.drawImage(this.endImages[6], 85, 128, 0);
            }
            else if (this.optionIndex == 1) {
                graphics.drawImage(this.endImages[6], 85, 147, 0);
            }
            else if (this.optionIndex == 2) {
                graphics.drawImage(this.endImages[6], 85, 170, 0);
            }
        }
        else if (this.screen == 7) {
            graphics.drawImage(this.endImages[0], 0, 0, 0);
            graphics.drawImage(this.endImages[1], 110, 86, 0);
            graphics.drawImage(this.endImages[2], 100, 118, 0);
            graphics.drawImage(this.endImages[9], 100, 154, 0);
            graphics.drawImage(this.endImages[3], 100, 175, 0);
            final byte b9 = (byte)Integer.toString(this.score).length();
            final byte b10 = (byte)(this.endImages[5].getWidth() / 10);
            for (byte k = 0; k < b9; ++k) {
                final byte b11 = (byte)Integer.valueOf(Integer.toString(this.score).substring(k, k + 1)).intValue();
                graphics.setClip((this.screenWidth - b9 * b10) / 2 + k * b10 + 2, 103, b10, this.endImages[5].getHeight());
                graphics.drawImage(this.endImages[5], (this.screenWidth - b9 * b10) / 2 + k * b10 + 2 - b11 * b10, 103, 0);
            }
            // 总消除次数
            short n7 = 0;
            for (byte k = 0; k < this.clearCounts.length; ++k) {
                n7 += this.clearCounts[k];
            }
            final byte b13 = (byte)Integer.toString(n7).length();
            for (byte k = 0; k < b13; ++k) {
                final byte b14 = (byte)Integer.valueOf(Integer.toString(n7).substring(k, k + 1)).intValue();
                graphics.setClip((this.screenWidth - b13 * b10) / 2 + k * b10 + 2, 137, b10, this.endImages[5].getHeight());
                graphics.drawImage(this.endImages[5], (this.screenWidth - b13 * b10) / 2 + k * b10 + 2 - b14 * b10, 137, 0);
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Option 0 restarts the game and option 1 returns to the title, as confirm handles
            // them on screen 7.
            if (this.optionIndex == 0) {
                graphics.drawImage(this.endImages[6], 85, 155, 0);
            }
            else if (this.optionIndex == 1) {
                graphics.drawImage(this.endImages[6], 85, 176, 0);
            }
        }
        else if (this.screen == 4) {
            // frameIndex is the help page. On pages 0 and 1, subFrame alternates the two next
            // images; run() toggles it each tick.
            graphics.drawImage(this.introImage, 0, 0, 0);
            if (this.frameIndex == 0) {
                graphics.drawImage(this.storyImage, 95, 70, 0);
                graphics.drawImage(this.storyTalkImage, 30, 95, 0);
                graphics.drawImage(this.rabbitImage, 170, 220, 0);
                if (this.subFrame == 0) {
                    graphics.drawImage(this.nextImage1, 187, 60, 0);
                }
                else if (this.subFrame == 1) {
                    graphics.drawImage(this.nextImage2, 187, 60, 0);
                }
            }
            else if (this.frameIndex == 1) {
                graphics.drawImage(this.gameTalkImage, 95, 70, 0);
                graphics.drawImage(this.howToPlayImage, 30, 95, 0);
                graphics.drawImage(this.hedgehogImage, 170, 240, 0);
                if (this.subFrame == 0) {
                    graphics.drawImage(this.nextImage1, 187, 60, 0);
                }
                else if (this.subFrame == 1) {
                    graphics.drawImage(this.nextImage2, 187, 60, 0);
                }
            }
            else if (this.frameIndex == 2) {
                graphics.drawImage(this.gameTalkImage, 95, 70, 0);
                graphics.drawImage(this.howToPlay2Image, 30, 95, 0);
                graphics.drawImage(this.rabbitImage, 170, 220, 0);
            }
            graphics.drawImage(this.backButtonImage, this.screenWidth - this.backButtonImage.getWidth(), this.screenHeight - this.backButtonImage.getHeight(), 0);
        }
        else if (this.screen == 5) {
            graphics.drawImage(this.introImage, 0, 0, 0);
            graphics.drawImage(this.aboutGpPopupImage, 95, 70, 0);
            graphics.drawImage(this.aboutGpImage, 30, 95, 0);
            graphics.drawImage(this.rabbitImage, 170, 220, 0);
            graphics.drawImage(this.backButtonImage, this.screenWidth - this.backButtonImage.getWidth(), this.screenHeight - this.backButtonImage.getHeight(), 0);
        }
        else if (this.screen == 8) {
            // Only the first entry equal to score is highlighted, and only while frameIndex
            // is 0, so it blinks.
            boolean highlightPending = true;
            graphics.setColor(4342338);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setFont(this.largeFont);
            // The outline is 231,57,0 and the fill 255,189,0.
            drawOutlinedString(graphics, "排行榜", this.screenWidth / 2, 4, 231, 57, 0, 255, 189, 0);
            graphics.setFont(this.smallFont);
            for (int rank = 0; rank < this.rankings.length; ++rank) {
                graphics.setColor(16777215);
                graphics.drawString("No." + (rank + 1) + ":", 40, 50 + rank * (this.smallFont.getHeight() + 3), 0);
                if (highlightPending && this.frameIndex == 0 && Integer.valueOf(this.rankings[rank][1]).intValue() == this.score) {
                    graphics.setColor(231, 57, 0);
                    highlightPending = false;
                }
                else {
                    graphics.setColor(16760064);
                }
                // Scores are right-aligned at x 180. rankings[n][1]
                // must parse as an integer for the highlight test above.
                graphics.drawString(this.rankings[rank][1] + " 分", 180, 50 + rank * (this.smallFont.getHeight() + 3), Graphics.RIGHT | Graphics.TOP);
            }
            graphics.drawImage(this.backButtonImage, this.screenWidth - this.backButtonImage.getWidth(), this.screenHeight - this.backButtonImage.getHeight(), 0);
        }
        else if (this.screen == 10 || this.screen == 11 || this.screen == 12) {
            this.drawLoading(graphics);
        }
    }

    /**
     * Each pass steps the current screen, runs the garbage collector, sleeps frameDelay ms and
     * requests a repaint. Any exception escapes the while loop and ends the thread, which stops
     * all screen updates.
     */
    public final void run() {
        try {
            while (this.running) {
                if (this.screen == -1) {
                    // Once menuIndex has counted to 8, groups 0 and 1 are loaded and the music
                    // screen opens. menuIndex is reset so the title menu later opens on its first
                    // entry.
                    if (this.menuIndex >= 8) {
                        this.loadImages((byte)0);
                        this.loadImages((byte)1);
                        this.menuIndex = 0;
                        this.screen = 0;
                        this.frameIndex = 102;
                        this.subFrame = 0;
                    }
                    else {
                        ++this.menuIndex;
                    }
                }
                else if (this.screen == 0) {
                    // subFrame is the direction: frameIndex rises by 3 from 102 to 111, then falls
                    // back to 102.
                    if (this.subFrame == 0) {
                        if (this.frameIndex < 110) {
                            this.frameIndex += 3;
                        }
                        else {
                            this.subFrame = 1;
                        }
                    }
                    else if (this.subFrame == 1) {
                        if (this.frameIndex > 102) {
                            this.frameIndex -= 3;
                        }
                        else {
                            this.subFrame = 0;
                        }
                    }
                }
                else if (this.screen == 1) {
                    if (this.frameIndex == 0) {
                        this.frameIndex = 1;
                    }
                    else {
                        this.frameIndex = 0;
                    }
                }
                else if (this.screen == 4) {
                    if (this.subFrame == 0) {
                        this.subFrame = 1;
                    }
                    else {
                        this.subFrame = 0;
                    }
                }
                else if (this.screen == 2) {
                    // Board logic runs only in live play; pause, game over and the start prompt
                    // freeze it.
                    if (!this.paused && !this.gameOver && !this.startOverlay) {
                        if (this.selectState == 0) {
                            this.cursorVisible = !this.cursorVisible;
                        }
                        else if (this.selectState == 1) {
                            this.cursorVisible = true;
                        }
                        else if (this.selectState == 2) {
                            this.cursorVisible = false;
                        }
                        // advanceClearing runs before settleBoard, so a clear that finishes this
                        // tick has its columns refilled and starts falling on the same tick.
                        if (this.clearPending) {
                            this.advanceClearing();
                        }
                        if (this.refillPending) {
                            this.settleBoard();
                        }
                        if (this.propSelectMode) {
                            this.cursorVisible = true;
                        }
                        if (this.activeEffects[5] || this.activeEffects[6]) {
                            this.cursorVisible = false;
                        }
                        // The reshuffle steps once per tick at delay 25. Steps 1 to 5 raise the
                        // bar in fifths, 6 refills the hidden board, 7 waits 350 ms, and 8 to 12
                        // lower the bar. With 7 rows of 34-pixel pitch the heights are 51, 98,
                        // 145, 192 and 242.
                        if (this.frameIndex == 1) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5);
                        }
                        else if (this.frameIndex == 2) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 2);
                        }
                        else if (this.frameIndex == 3) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 3);
                        }
                        else if (this.frameIndex == 4) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 4);
                        }
                        else if (this.frameIndex == 5) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight));
                        }
                        else if (this.frameIndex == 6) {
                            // Boards are redrawn until one has no ready-made run and at least one
                            // legal swap.
                            do {
                                this.fillBoard();
                            } while (this.hasMatch() || !this.hasPossibleMove());
                        }
                        else if (this.frameIndex == 7) {
                            Thread.sleep(350L);
                        }
                        else if (this.frameIndex == 8) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 4);
                        }
                        else if (this.frameIndex == 9) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 3);
                        }
                        else if (this.frameIndex == 10) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 2);
                        }
                        else if (this.frameIndex == 11) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5);
                        }
                        else if (this.frameIndex == 12) {
                            this.barHeight = 0;
                        }
                        // frameIndex 0 means no reshuffle is running, so only a running sequence
                        // advances.
                        if (this.frameIndex >= 12) {
                            this.frameIndex = 0;
                            this.frameDelay = 120;
                            this.selectState = 0;
                        }
                        else if (this.frameIndex > 0) {
                            ++this.frameIndex;
                        }
                        // On the first tick the water gun finds the lowest special tile (rightmost
                        // on that row), and with none the effect ends at once.
                        if (this.activeEffects[3]) {
                            // subFrame steps for the water gun: 0 picks the target, 1 while the
                            // jet travels left, 3 to 13 spray, and 14 clears the special tiles.
                            // When no target exists, 25 skips all of this.
                            if (this.subFrame == 0) {
                                this.targetCol = -1;
                                this.targetRow = -1;
                                // 从最后一行、最后一列开始查找特殊方块
                                for (byte b = (byte)(this.grid[0].length - 1); b >= 0; --b) {
                                    for (byte n = (byte)(this.grid.length - 1); n >= 0; --n) {
                                        if (this.grid[n][b][0] == 6) {
                                            this.targetCol = n;
                                            this.targetRow = b;
                                            break;
                                        }
                                    }
                                    if (this.targetCol >= 0 && this.targetRow >= 0) {
                                        break;
                                    }
                                }
                                if (this.targetCol == -1 || this.targetRow == -1) {
                                    this.subFrame = 25;
                                    this.propSelectMode = false;
                                    this.activeEffects[3] = false;
                                    this.frameDelay = 120;
                                }
                            }
                            if (this.subFrame < 14) {
                                ++this.subFrame;
                            }
                            else if (this.subFrame < 20) {
                                this.specialTileCount = 0;
                                this.propSelectMode = false;
                                this.activeEffects[3] = false;
                                this.markSpecialTiles();
                            }
                            // While subFrame is below 3 it is held at 1, and waterX moves one cell
                            // width left per tick. When it reaches the target cell's centre it
                            // snaps there and moves on to step 3.
                            if (this.subFrame < 3) {
                                this.subFrame = 1;
                                if (this.waterX > 2 + this.targetCol * this.cellWidth + 2 * this.targetCol + this.cellWidth / 2) {
                                    this.waterX -= this.cellWidth;
                                }
                                if (this.waterX <= 2 + this.targetCol * this.cellWidth + 2 * this.targetCol + this.cellWidth / 2) {
                                    this.waterX = (short)(2 + this.targetCol * this.cellWidth + 2 * this.targetCol + this.cellWidth / 2);
                                    this.subFrame = 3;
                                }
                            }
                        }
                        // Prop selection also holds the clock, as does any delay other than 120.
                        if (this.frameDelay == 120 && this.timeLeft / 100 > 0 && !this.propSelectMode) {
                            this.timeLeft -= this.timeDecrement;
                        }
                        // At 30 or less the bottle blinks each tick, and it stays lit while the
                        // delay is not 120.
                        if (this.timeLeft / 100 <= 30) {
                            this.blink = !this.blink;
                        }
                        else {
                            this.blink = false;
                        }
                        if (this.timeLeft / 100 <= 30 && this.frameDelay != 120) {
                            this.blink = true;
                        }
                        if (this.activeEffects[2]) {
                            this.blink = false;
                        }
                        // ticks sums the delays slept; once it passes 300000, each prop gains one
                        // and the sum restarts.
                        if (this.ticks > 300000) {
                            this.ticks = 0;
                            for (byte b2 = 0; b2 < this.propCounts.length; ++b2) {
                                ++this.propCounts[b2];
                            }
                        }
                        else {
                            this.ticks += this.frameDelay;
                        }
                        // The round ends only once. gameOver then takes the run() loop out of the
                        // play branch, and the branch below counts subFrame up to 6 before keys
                        // are accepted.
                        if (this.timeLeft / 100 <= 0 && !this.gameOver) {
                            if (this.musicOn) {
                                this.playMusic(PuzzleCanvas.soundFiles[12], 1);
                            }
                            this.cursorVisible = false;
                            this.gameOver = true;
                            this.repaint();
                        }
                    }
                    else if (this.gameOver) {
                        if (this.subFrame < 6) {
                            ++this.subFrame;
                        }
                        if (this.frameIndex == 1) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5);
                        }
                        else if (this.frameIndex == 2) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 2);
                        }
                        else if (this.frameIndex == 3) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 3);
                        }
                        else if (this.frameIndex == 4) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 4);
                        }
                        else if (this.frameIndex == 5) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight));
                        }
                        else if (this.frameIndex == 6) {
                            this.beginRound();
                        }
                        else if (this.frameIndex == 7) {
                            Thread.sleep(350L);
                        }
                        else if (this.frameIndex == 8) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 4);
                        }
                        else if (this.frameIndex == 9) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 3);
                        }
                        else if (this.frameIndex == 10) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5 * 2);
                        }
                        else if (this.frameIndex == 11) {
                            this.barHeight = (short)(4 + this.grid[0].length * (4 + this.cellHeight) / 5);
                        }
                        else if (this.frameIndex == 12) {
                            this.barHeight = 0;
                        }
                        else if (this.frameIndex == 13) {
                            this.gameOver = false;
                            this.frameIndex = 0;
                        }
                        if (this.frameIndex > 0) {
                            ++this.frameIndex;
                        }
                    }
                }
                else if (this.screen == 7) {
                    if (this.subFrame == 0) {
                        this.subFrame = 1;
                    }
                    else if (this.subFrame == 1) {
                        this.subFrame = 0;
                    }
                }
                else if (this.screen == 8) {
                    if (this.frameIndex == 0) {
                        this.frameIndex = 1;
                    }
                    else if (this.frameIndex == 1) {
                        this.frameIndex = 0;
                    }
                }
                else if (this.screen == 13) {
                    this.repaint();
                    this.unloadImages((byte)1);
                    this.loadImages((byte)5);
                    this.screen = 5;
                }
                else if (this.screen == 11) {
                    this.repaint();
                    this.unloadImages((byte)1);
                    this.loadImages((byte)4);
                    this.screen = 4;
                }
                else if (this.screen == 12) {
                    this.repaint();
                    this.unloadAllScreens();
                    this.loadImages((byte)1);
                    this.screen = 1;
                }
                else if (this.screen == 10) {
                    this.repaint();
                    this.unloadImages(this.stage);
                    this.loadImages((byte)(this.stage + 1));
                    this.screen = (byte)(this.stage + 1);
                    // Entering the game builds the first board only after the game images are
                    // loaded, because beginRound takes the cell size from tileImages[0].
                    if (this.screen == 2) {
                        this.beginRound();
                    }
                }
                System.gc();
                Thread.sleep(this.frameDelay);
                this.repaint();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads one group and skips fields already set, so a partly loaded group only has its gaps
     * filled. Groups are 0 music screen, 1 title, 2 board with its pause and result screens, 4
     * help and 5 about; other values load nothing. A file that cannot be read leaves its field
     * null.
     */
    private void loadImages(final byte group) {
        switch (group) {
            case 0: {
                if (this.musicImage == null) {
                    this.musicImage = loadImage("/res/logo/music.png");
                }
                if (this.musicKnobImage == null) {
                    this.musicKnobImage = loadImage("/res/logo/music_right.png");
                }
                if (this.onOffImage == null) {
                    this.onOffImage = loadImage("/res/logo/on_off.png");
                }
                break;
            }
            case 1: {
                if (this.titleImage == null) {
                    this.titleImage = loadImage("/res/title/titleImage.png");
                }
                if (this.easyMenuImage == null) {
                    this.easyMenuImage = loadImage("/res/title/menu_easy.png");
                }
                if (this.hardMenuImage == null) {
                    this.hardMenuImage = loadImage("/res/title/menu_hard.png");
                }
                if (this.instMenuImage == null) {
                    this.instMenuImage = loadImage("/res/title/menu_inst.png");
                }
                if (this.endScoreImage == null) {
                    this.endScoreImage = loadImage("/res/title/end_score.png");
                }
                if (this.musicOnMenuImage == null) {
                    this.musicOnMenuImage = loadImage("/res/title/menu_musicon.png");
                }
                if (this.musicOffMenuImage == null) {
                    this.musicOffMenuImage = loadImage("/res/title/menu_musicoff.png");
                }
                if (this.aboutMenuImage == null) {
                    this.aboutMenuImage = loadImage("/res/title/menu_about.png");
                }
                if (this.exitMenuImage == null) {
                    this.exitMenuImage = loadImage("/res/title/menu_exit.png");
                }
                break;
            }
            case 2: {
                if (this.backButtonImage == null) {
                    this.backButtonImage = loadImage("/res/help/back.png");
                }
                if (this.selectImage == null) {
                    this.selectImage = loadImage("/res/select.png");
                }
                if (this.backgroundImage == null) {
                    this.backgroundImage = loadImage("/res/backImage.png");
                }
                if (this.besomImage == null) {
                    this.besomImage = loadImage("/res/prop/props_besom.png");
                }
                if (this.clockImage == null) {
                    this.clockImage = loadImage("/res/prop/props_clock.png");
                }
                if (this.keyImage == null) {
                    this.keyImage = loadImage("/res/prop/props_key.png");
                }
                if (this.waterGunImage == null) {
                    this.waterGunImage = loadImage("/res/prop/props_watergun.png");
                }
                if (this.besomActiveImage == null) {
                    this.besomActiveImage = loadImage("/res/prop/props_besom1.png");
                }
                if (this.clockActiveImage == null) {
                    this.clockActiveImage = loadImage("/res/prop/props_clock1.png");
                }
                if (this.keyActiveImage == null) {
                    this.keyActiveImage = loadImage("/res/prop/props_key1.png");
                }
                if (this.waterGunActiveImage == null) {
                    this.waterGunActiveImage = loadImage("/res/prop/props_watergun1.png");
                }
                if (this.miniScoreImage == null) {
                    this.miniScoreImage = loadImage("/res/score_mini.png");
                }
                if (this.gameStartImage == null) {
                    this.gameStartImage = loadImage("/res/game_start.png");
                }
                if (this.goodImage == null) {
                    this.goodImage = loadImage("/res/prop/good.png");
                }
                if (this.loseImage == null) {
                    this.loseImage = loadImage("/res/lose.png");
                }
                if (this.musicOnMenuImage == null) {
                    this.musicOnMenuImage = loadImage("/res/title/menu_musicon.png");
                }
                if (this.musicOffMenuImage == null) {
                    this.musicOffMenuImage = loadImage("/res/title/menu_musicoff.png");
                }
                if (this.lockImage == null) {
                    this.lockImage = loadImage("/res/lock.png");
                }
                if (this.undoLockImage == null) {
                    this.undoLockImage = loadImage("/res/undo_lock.png");
                }
                if (this.signImage == null) {
                    this.signImage = loadImage("/res/sign.png");
                }
                if (this.bigScoreImage == null) {
                    this.bigScoreImage = loadImage("/res/BIGscore.png");
                }
                if (this.bigScore2Image == null) {
                    this.bigScore2Image = loadImage("/res/BIGscore2.png");
                }
                // Tile types 0 to 6 come from /res/0.png to /res/6.png, and the locked overlays
                // for types 0 to 5 come from /res/7.png to /res/12.png.
                for (byte b2 = 0; b2 < this.tileImages.length; ++b2) {
                    if (this.tileImages[b2] == null) {
                        this.tileImages[b2] = loadImage("/res/" + b2 + ".png");
                    }
                }
                for (byte b3 = 0; b3 < this.tileOverlayImages.length; ++b3) {
                    if (this.tileOverlayImages[b3] == null) {
                        this.tileOverlayImages[b3] = loadImage("/res/" + (b3 + 7) + ".png");
                    }
                }
                for (byte b4 = 0; b4 < this.disappearImages.length; ++b4) {
                    if (this.disappearImages[b4] == null) {
                        this.disappearImages[b4] = loadImage("/res/disappear/" + b4 + ".png");
                    }
                }
                for (byte b5 = 0; b5 < this.scoreDigitImages.length; ++b5) {
                    if (this.scoreDigitImages[b5] == null) {
                        this.scoreDigitImages[b5] = loadImage("/res/score" + b5 + ".png");
                    }
                }
                for (byte b6 = 0; b6 < this.magicBottleImages.length; ++b6) {
                    if (this.magicBottleImages[b6] == null) {
                        this.magicBottleImages[b6] = loadImage("/res/prop/magic_bottle" + (b6 + 1) + ".png");
                    }
                }
                for (byte b7 = 0; b7 < this.bigBesomImages.length; ++b7) {
                    if (this.bigBesomImages[b7] == null) {
                        this.bigBesomImages[b7] = loadImage("/res/prop/bigbesom" + b7 + ".png");
                    }
                }
                for (byte b8 = 0; b8 < this.waterImages.length; ++b8) {
                    if (this.waterImages[b8] == null) {
                        this.waterImages[b8] = loadImage("/res/prop/water" + b8 + ".png");
                    }
                }
                for (byte b9 = 0; b9 < this.endImages.length; ++b9) {
                    if (this.endImages[b9] == null) {
                        this.endImages[b9] = loadImage("/res/end/" + b9 + ".png");
                    }
                }
                for (byte b10 = 0; b10 < this.addTimeFlyImages.length; ++b10) {
                    if (this.addTimeFlyImages[b10] == null) {
                        this.addTimeFlyImages[b10] = loadImage("/res/AddTime/fly_" + b10 + ".png");
                    }
                }
                for (byte b11 = 0; b11 < this.animationImages.length; ++b11) {
                    if (this.animationImages[b11] == null) {
                        this.animationImages[b11] = loadImage("/res/donghua/d" + b11 + ".png");
                    }
                }
                break;
            }
            case 4: {
                if (this.backButtonImage == null) {
                    this.backButtonImage = loadImage("/res/help/back.png");
                }
                if (this.rabbitImage == null) {
                    this.rabbitImage = loadImage("/res/help/rabbit.png");
                }
                if (this.storyTalkImage == null) {
                    this.storyTalkImage = loadImage("/res/help/story_talk.png");
                }
                if (this.howToPlayImage == null) {
                    this.howToPlayImage = loadImage("/res/help/howtoplay.png");
                }
                if (this.howToPlay2Image == null) {
                    this.howToPlay2Image = loadImage("/res/help/howtoplay2.png");
                }
                if (this.introImage == null) {
                    this.introImage = loadImage("/res/help/introImage.png");
                }
                if (this.hedgehogImage == null) {
                    this.hedgehogImage = loadImage("/res/help/hedgehog.png");
                }
                if (this.gameTalkImage == null) {
                    this.gameTalkImage = loadImage("/res/help/game_talk.png");
                }
                if (this.storyImage == null) {
                    this.storyImage = loadImage("/res/help/story.png");
                }
                if (this.nextImage1 == null) {
                    this.nextImage1 = loadImage("/res/help/next1.png");
                }
                if (this.nextImage2 == null) {
                    this.nextImage2 = loadImage("/res/help/next2.png");
                }
                break;
            }
            case 5: {
                if (this.backButtonImage == null) {
                    this.backButtonImage = loadImage("/res/help/back.png");
                }
                if (this.introImage == null) {
                    this.introImage = loadImage("/res/help/introImage.png");
                }
                if (this.rabbitImage == null) {
                    this.rabbitImage = loadImage("/res/help/rabbit.png");
                }
                if (this.aboutGpImage == null) {
                    this.aboutGpImage = loadImage("/res/help/aboutGP.png");
                }
                if (this.aboutGpPopupImage == null) {
                    this.aboutGpPopupImage = loadImage("/res/help/about_gp.png");
                }
                break;
            }
        }
    }

    /**
     * Drops one group's references so the images can be collected. A field shared by two groups is
     * cleared by either of them.
     */
    private void unloadImages(final byte group) {
        switch (group) {
            case 0: {
                this.musicImage = null;
                this.musicKnobImage = null;
                this.onOffImage = null;
                break;
            }
            case 1: {
                this.titleImage = null;
                this.easyMenuImage = null;
                this.hardMenuImage = null;
                this.instMenuImage = null;
                this.musicOnMenuImage = null;
                this.musicOffMenuImage = null;
                this.endScoreImage = null;
                this.aboutMenuImage = null;
                this.exitMenuImage = null;
                break;
            }
            case 2: {
                this.lockImage = null;
                this.selectImage = null;
                this.backgroundImage = null;
                this.besomImage = null;
                this.clockImage = null;
                this.keyImage = null;
                this.waterGunImage = null;
                this.besomActiveImage = null;
                this.clockActiveImage = null;
                this.keyActiveImage = null;
                this.waterGunActiveImage = null;
                this.miniScoreImage = null;
                this.gameStartImage = null;
                this.goodImage = null;
                this.loseImage = null;
                this.musicOnMenuImage = null;
                this.musicOffMenuImage = null;
                this.undoLockImage = null;
                this.signImage = null;
                this.bigScoreImage = null;
                this.bigScore2Image = null;
                for (byte b2 = 0; b2 < this.tileImages.length; ++b2) {
                    this.tileImages[b2] = null;
                }
                for (byte b3 = 0; b3 < this.tileOverlayImages.length; ++b3) {
                    this.tileOverlayImages[b3] = null;
                }
                for (byte b4 = 0; b4 < this.disappearImages.length; ++b4) {
                    this.disappearImages[b4] = null;
                }
                for (byte b5 = 0; b5 < this.scoreDigitImages.length; ++b5) {
                    this.scoreDigitImages[b5] = null;
                }
                for (byte b6 = 0; b6 < this.magicBottleImages.length; ++b6) {
                    this.magicBottleImages[b6] = null;
                }
                for (byte b7 = 0; b7 < this.bigBesomImages.length; ++b7) {
                    this.bigBesomImages[b7] = null;
                }
                for (byte b8 = 0; b8 < this.waterImages.length; ++b8) {
                    this.waterImages[b8] = null;
                }
                for (byte b9 = 0; b9 < this.endImages.length; ++b9) {
                    this.endImages[b9] = null;
                }
                for (byte b10 = 0; b10 < this.addTimeFlyImages.length; ++b10) {
                    this.addTimeFlyImages[b10] = null;
                }
                for (byte b11 = 0; b11 < this.animationImages.length; ++b11) {
                    this.animationImages[b11] = null;
                }
                break;
            }
            case 4: {
                this.rabbitImage = null;
                this.storyTalkImage = null;
                this.howToPlayImage = null;
                this.howToPlay2Image = null;
                this.introImage = null;
                this.gameTalkImage = null;
                this.storyImage = null;
                this.nextImage1 = null;
                this.nextImage2 = null;
                this.hedgehogImage = null;
                break;
            }
            case 5: {
                this.introImage = null;
                this.hedgehogImage = null;
                this.rabbitImage = null;
                this.aboutGpImage = null;
                this.aboutGpPopupImage = null;
                break;
            }
        }
    }

    /**
     * Clears every group. Screen 12 calls this before reloading the title group, so whatever
     * screen it came from, only title images and the back button remain.
     */
    private void unloadAllScreens() {
        this.unloadImages((byte)0);
        this.unloadImages((byte)1);
        this.unloadImages((byte)4);
        this.unloadImages((byte)5);
        this.unloadImages((byte)2);
    }

    /**
     * When the file cannot be read, this prints the path and returns null. Callers keep the null
     * field, so the next load of the group tries the file again.
     */
    private static Image loadImage(final String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (IOException ex) {
            System.out.println("\u65e0\u6cd5load:" + path);
        }
        return image;
    }

    /**
     * Resets the game-wide counters and asks run() to switch from the title group (stage 1) to the
     * game group through loading screen 10. beginRound fills the board later, once the tile images
     * are loaded.
     */
    private void startGame() {
        this.stage = 1;
        this.screen = 10;
        this.gamesPlayed = 0;
        this.gameOver = false;
        this.clearPoints = 0;
        this.score = 0;
        this.subtotal = 0;
        this.lastHundred = 0;
        this.lastHalfK = 0;
        this.lastKilo = 0;
        this.frameIndex = 0;
        this.frameDelay = 120;
        // The board has six columns and seven rows, with six shorts per cell indexed as described
        // on grid.
        this.allocGrid(6, 7);
        for (byte b = 0; b < this.propCounts.length; ++b) {
            this.propCounts[b] = 0;
        }
    }

    /**
     * Starts a round. The cell size comes from tile image 0, so group 2 must be loaded first. The
     * board is refilled until it has no ready match and at least one move; then the round counters
     * reset, the start prompt shows and the time is full.
     */
    private void beginRound() {
        this.setCellSize((byte)this.tileImages[0].getWidth(), (byte)this.tileImages[0].getHeight());
        while (true) {
            this.fillBoard();
            if (!this.hasMatch() && this.hasPossibleMove()) {
                break;
            }
        }
        this.setCursor((byte)0, (byte)0);
        this.effectPlaying = false;
        this.startOverlay = true;
        this.paused = false;
        this.propSelectMode = false;
        this.refillPending = false;
        this.animating = false;
        this.comboBonus = 0;
        this.score = 0;
        this.subtotal = 0;
        this.lastHundred = 0;
        this.lastHalfK = 0;
        this.lastKilo = 0;
        this.cursorVisible = false;
        this.selectState = 0;
        this.waterX = 0;
        this.sparkleFrame = 0;
        this.lastFrameTime = 0L;
        this.ticks = 0;
        // The bar spans the board: 2 + 6 * (30 + 4) = 206 pixels with 30-pixel cells.
        this.barWidth = (short)(2 + this.grid.length * (this.cellWidth + 4));
        this.clipHeight = this.screenHeight;
        // Each round raises gamesPlayed, which raises the special and locked tile limits in
        // fillBoard up to a cap of five.
        ++this.gamesPlayed;
        this.timeLeft = 11400;
        for (byte b = 0; b < this.scoreByType.length; ++b) {
            this.scoreByType[b] = 0;
        }
        for (byte b2 = 0; b2 < this.propCounts.length; ++b2) {
            this.propCounts[b2] = 1;
        }
        for (byte b3 = 0; b3 < this.activeEffects.length; ++b3) {
            this.activeEffects[b3] = false;
        }
        for (byte b4 = 0; b4 < this.clearCounts.length; ++b4) {
            this.clearCounts[b4] = 0;
        }
        this.bgmPlaying = false;
        // menuIndex still holds the title entry that started the game, 0 or 1, because only those
        // entries call startGame and nothing on the board changes it.
        if (this.menuIndex == 1) {
            this.timeDecrement = 48;
        }
        else if (this.menuIndex == 0) {
            this.timeDecrement = 30;
        }
        this.effectTick = 0;
        this.effectStep = 0;
    }

    private void allocGrid(final int columns, final int rows) {
        this.grid = new short[columns][rows][6];
    }

    private void setCellSize(final byte cellWidth, final byte cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    private void setCursor(final byte cursorCol, final byte cursorRow) {
        this.cursorCol = cursorCol;
        this.cursorRow = cursorRow;
    }

    /**
     * Gives every cell a random type, resets its clear state and places it at its resting y.
     * Special tiles appear only when menuIndex is not 0 and while specialTileCount is at most
     * maxSpecial, so up to maxSpecial + 1 of them; locks follow the same rule with maxLocked. On
     * the first round with menuIndex 1, maxSpecial is 2 and maxLocked is 3.
     */
    private void fillBoard() {
        this.lockedCount = 0;
        this.specialTileCount = 0;
        byte maxSpecial = (this.gamesPlayed < 6) ? this.gamesPlayed : (byte)5;
        byte maxLocked = (byte)(1 + maxSpecial);
        if (this.menuIndex == 1) {
            ++maxLocked;
            ++maxSpecial;
        }
        for (int col = 0; col < this.grid.length; ++col) {
            for (int row = 0; row < this.grid[col].length; ++row) {
                // 简单模式与特殊方块已满时不产生特殊方块
                final int typeCount = (this.specialTileCount <= maxSpecial && this.menuIndex != 0) ? this.tileImages.length : (this.tileImages.length - 1);
                // Masking off the sign bit keeps the value non-negative, so the type is 0 to
                // typeCount - 1.
                this.grid[col][row][0] = (short)((this.random.nextInt() & 0x7fffffff) % typeCount);
                if (this.grid[col][row][0] == 6) {
                    ++this.specialTileCount;
                }
                this.grid[col][row][1] = 0;
                this.grid[col][row][2] = 0;
                this.grid[col][row][3] = (short)(row * this.cellHeight);
                this.grid[col][row][4] = 0;
                // random.nextInt() % 5 is negative for negative values, so 4 comes only from
                // non-negative ones. About one cell in ten is locked, and never a special tile.
                if (this.lockedCount <= maxLocked && this.grid[col][row][0] != 6 && this.random.nextInt() % 5 == 4) {
                    this.grid[col][row][4] = 1;
                    ++this.lockedCount;
                }
            }
        }
        this.clearPending = false;
    }

    /**
     * Fills the top count cells of a column after dropTiles has pushed the surviving tiles down.
     * It uses the same type, special and lock limits as fillBoard, and keeps adding to the
     * board-wide counts.
     */
    private void spawnTiles(final byte col, final byte count) {
        byte maxSpecial = (this.gamesPlayed < 6) ? this.gamesPlayed : (byte)5;
        byte maxLocked = (byte)(1 + maxSpecial);
        if (this.menuIndex == 1) {
            ++maxLocked;
            ++maxSpecial;
        }
        // New tiles start stacked above the board, count rows above their slots. With 2 new tiles
        // and cell height 30, row 0 starts at -60 and row 1 at -30.
        for (byte row = 0; row < count; ++row) {
            final int typeCount = (this.specialTileCount <= maxSpecial && this.menuIndex != 0) ? this.tileImages.length : (this.tileImages.length - 1);
            this.grid[col][row][0] = (short)((this.random.nextInt() & 0x7fffffff) % typeCount);
            if (this.grid[col][row][0] == 6) {
                ++this.specialTileCount;
            }
            this.grid[col][row][1] = 0;
            this.grid[col][row][2] = 0;
            // 新方块从屏幕上方落下
            this.grid[col][row][3] = (short)((row - count) * this.cellHeight);
            this.grid[col][row][4] = 0;
            if (this.lockedCount <= maxLocked && this.grid[col][row][0] != 6 && this.random.nextInt() % 5 == 4) {
                this.grid[col][row][4] = 1;
                ++this.lockedCount;
            }
        }
    }

    /**
     * Adds a cleared tile's points to its type's total and recomputes subtotal. pointsFor runs
     * twice per tile, so at comboLevel 1 comboBonus grows by 10 for a plain tile and 20 for a
     * locked one, while the tile scores 5 or 10. Empty cells and type 6 have no case and add
     * nothing.
     */
    private void scoreTile(final byte col, final byte row) {
        switch (this.grid[col][row][0]) {
            case 0: {
                this.scoreByType[0] += this.pointsFor((byte)this.grid[col][row][4]);
                this.clearPoints += this.pointsFor((byte)this.grid[col][row][4]);
                break;
            }
            case 1: {
                this.scoreByType[1] += this.pointsFor((byte)this.grid[col][row][4]);
                this.clearPoints += this.pointsFor((byte)this.grid[col][row][4]);
                break;
            }
            case 2: {
                this.scoreByType[2] += this.pointsFor((byte)this.grid[col][row][4]);
                this.clearPoints += this.pointsFor((byte)this.grid[col][row][4]);
                break;
            }
            case 3: {
                this.scoreByType[3] += this.pointsFor((byte)this.grid[col][row][4]);
                this.clearPoints += this.pointsFor((byte)this.grid[col][row][4]);
                break;
            }
            case 4: {
                this.scoreByType[4] += this.pointsFor((byte)this.grid[col][row][4]);
                this.clearPoints += this.pointsFor((byte)this.grid[col][row][4]);
                break;
            }
            case 5: {
                this.scoreByType[5] += this.pointsFor((byte)this.grid[col][row][4]);
                this.clearPoints += this.pointsFor((byte)this.grid[col][row][4]);
                break;
            }
        }
        this.subtotal = 0;
        for (byte type = 0; type < this.scoreByType.length; ++type) {
            this.subtotal += this.scoreByType[type];
        }
    }

    /**
     * Swaps only the types; position, lock and clear fields stay with the cell. If either cell is
     * locked nothing changes, so a swap involving a lock never produces a match.
     */
    private void swapCells(final byte col1, final byte row1, final byte col2, final byte row2) {
        if (this.grid[col1][row1][4] == 1 || this.grid[col2][row2][4] == 1) {
            return;
        }
        final short type = this.grid[col1][row1][0];
        this.grid[col1][row1][0] = this.grid[col2][row2][0];
        this.grid[col2][row2][0] = type;
    }

    /**
     * Tests a swap and always undoes it, so the board is unchanged whichever value is returned.
     */
    private boolean trySwapCells(final byte col1, final byte row1, final byte col2, final byte row2) {
        this.swapCells(col1, row1, col2, row2);
        if (this.hasMatch()) {
            this.swapCells(col1, row1, col2, row2);
            return true;
        }
        this.swapCells(col1, row1, col2, row2);
        return false;
    }

    /**
     * Tries every cell against each of its neighbours and stops at the first swap that makes a run
     * of three. Each pair is tried from both sides.
     */
    private boolean hasPossibleMove() {
        for (byte col = 0; col < this.grid.length; ++col) {
            for (byte row = 0; row < this.grid[col].length; ++row) {
                if (row - 1 >= 0 && this.trySwapCells(col, row, col, (byte)(row - 1))) {
                    return true;
                }
                if (row + 1 < this.grid[col].length && this.trySwapCells(col, row, col, (byte)(row + 1))) {
                    return true;
                }
                if (col - 1 >= 0 && this.trySwapCells(col, row, (byte)(col - 1), row)) {
                    return true;
                }
                if (col + 1 < this.grid.length && this.trySwapCells(col, row, (byte)(col + 1), row)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks all special tiles for clearing and starts the clear animation as a match does.
     * selectState becomes 2 only if a special tile was found.
     */
    private void markSpecialTiles() {
        for (byte b = 0; b < this.grid.length; ++b) {
            for (byte b2 = 0; b2 < this.grid[b].length; ++b2) {
                if (this.grid[b][b2][0] == 6) {
                    this.selectState = 2;
                    this.grid[b][b2][1] = 1;
                }
            }
        }
        this.cursorVisible = false;
        this.clearPending = true;
        this.frameDelay = 70;
        this.animating = false;
    }

    /**
     * Picks random cells until one is not special, then marks every tile of that type, locked or
     * not, and counts one clear for the type. Marking leaves types unchanged until advanceClearing
     * finishes, so the later read of the picked cell still names the cleared type.
     */
    private void clearRandomType() {
        int pickedCol;
        int pickedRow;
        do {
            pickedCol = (this.random.nextInt() & 0x7fffffff) % this.grid.length;
            pickedRow = (this.random.nextInt() & 0x7fffffff) % this.grid[0].length;
        } while (this.grid[pickedCol][pickedRow][0] == 6);
        for (byte col = 0; col < this.grid.length; ++col) {
            for (byte row = 0; row < this.grid[col].length; ++row) {
                if (this.grid[col][row][0] == this.grid[pickedCol][pickedRow][0]) {
                    this.selectState = 2;
                    this.grid[col][row][1] = 1;
                }
            }
        }
        ++this.clearCounts[this.grid[pickedCol][pickedRow][0]];
        this.cursorVisible = false;
        this.clearPending = true;
        this.frameDelay = 70;
        this.animating = false;
    }

    /**
     * Reports whether any non-special tile starts a run of three or more to the right or
     * downwards. Every run has a first cell and the scan visits each cell, so no run is missed.
     */
    private boolean hasMatch() {
        for (byte col = 0; col < this.grid.length; ++col) {
            for (byte row = 0; row < this.grid[col].length; ++row) {
                if (this.grid[col][row][0] != 6) {
                    int runAcross = 1;
                    int runDown = 1;
                    while (col + runAcross < this.grid.length && this.grid[col][row][0] == this.grid[col + runAcross][row][0]) {
                        ++runAcross;
                    }
                    while (row + runDown < this.grid[0].length && this.grid[col][row][0] == this.grid[col][row + runDown][0]) {
                        ++runDown;
                    }
                    if (runAcross >= 3 || runDown >= 3) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Marks every cell in horizontal and vertical runs of three or more and notes which types
     * matched. Cells inside a longer run are marked again when the scan starts from them, which
     * only sets the flag again. Empty cells (type -1) never start or extend a run.
     */
    private boolean markMatches() {
        boolean found = false;
        final boolean[] clearedTypes = { false, false, false, false, false, false };
        for (byte col = 0; col < this.grid.length; ++col) {
            for (byte row = 0; row < this.grid[col].length; ++row) {
                if (this.grid[col][row][0] != 6) {
                    byte runAcross = 1;
                    byte runDown = 1;
                    while (this.grid[col][row][0] >= 0 && col + runAcross < this.grid.length && this.grid[col][row][0] == this.grid[col + runAcross][row][0]) {
                        ++runAcross;
                    }
                    while (this.grid[col][row][0] >= 0 && row + runDown < this.grid[0].length && this.grid[col][row][0] == this.grid[col][row + runDown][0]) {
                        ++runDown;
                    }
                    if (runAcross >= 3) {
                        this.markRun(col, row, col + runAcross, row);
                        found = true;
                        // clearedTypes counts a type once per call, however many runs of it there
                        // were.
                        clearedTypes[this.grid[col][row][0]] = true;
                    }
                    if (runDown >= 3) {
                        this.markRun(col, row, col, row + runDown);
                        found = true;
                        clearedTypes[this.grid[col][row][0]] = true;
                    }
                }
            }
        }
        this.countClearedTypes(clearedTypes);
        return found;
    }

    /**
     * endCol or endRow is exclusive, so markRun(1, 2, 4, 2) marks columns 1, 2 and 3 of row 2. It
     * also starts the clear animation at delay 70.
     */
    private void markRun(final int startCol, final int startRow, final int endCol, final int endRow) {
        if (startCol == endCol) {
            for (int row = startRow; row < endRow; ++row) {
                this.grid[startCol][row][1] = 1;
            }
        }
        else if (startRow == endRow) {
            for (int col = startCol; col < endCol; ++col) {
                this.grid[col][startRow][1] = 1;
            }
        }
        this.cursorVisible = false;
        this.clearPending = true;
        this.frameDelay = 70;
        this.animating = false;
    }

    /**
     * Steps each marked cell's clear frame: a cell below 12 advances one frame, and a cell already
     * at 12 is removed. Cells marked together reach 12 on the same tick and leave in one pass,
     * after which the columns are compacted and refilled.
     */
    private void advanceClearing() {
        boolean soundPending = true;
        byte finished = 0;
        for (byte col = 0; col < this.grid.length; ++col) {
            for (byte row = 0; row < this.grid[col].length; ++row) {
                if (this.grid[col][row][1] > 0) {
                    if (this.grid[col][row][2] < 12) {
                        if (this.grid[col][row][2] < 7) {
                            this.cursorVisible = true;
                        }
                        ++this.grid[col][row][2];
                        // At most one sound plays per pass, when the first cell reaches frame 6;
                        // the row's parity picks between two files.
                        if (this.musicOn && soundPending && !this.bgmPlaying && this.grid[col][row][2] - 6 == 0) {
                            this.playMusic(PuzzleCanvas.soundFiles[5 + row % 2], 1);
                            soundPending = false;
                        }
                    }
                    else {
                        // finished counts the cells removed in this pass, and scoring starts with
                        // the third. When a lone run of three is cleared one tile scores; with a
                        // run of four, two tiles score.
                        if (++finished > 2) {
                            // Scoring must come before the type and lock are reset below, because
                            // scoreTile reads the type and pointsFor reads the lock.
                            this.scoreTile(col, row);
                        }
                        this.grid[col][row][0] = -1;
                        this.grid[col][row][1] = 0;
                        this.grid[col][row][2] = 0;
                        if (this.grid[col][row][4] == 1) {
                            --this.lockedCount;
                        }
                        this.grid[col][row][4] = 0;
                        this.clearPending = false;
                        // animating starts the time bonus flight in paint and holds settleBoard
                        // until the bonus has been added.
                        this.animating = true;
                        if (!this.effectPlaying) {
                            this.effectPlaying = true;
                            this.effectType = this.nextRandom(3);
                            this.effectStep = 0;
                            this.effectTick = 0;
                        }
                        // Every removed cell resets the flight, so a pass gives one flight and one
                        // 500 bonus however many tiles went.
                        this.lastFrameTime = 0L;
                        this.flyX = 96;
                        this.subFrame = 0;
                        this.flyFrame = 0;
                    }
                }
            }
        }
        if (!this.clearPending) {
            this.dropTiles();
            this.refillColumns();
            this.refillPending = true;
        }
    }

    /**
     * Compacts each column downward. Scanning from the bottom, each empty cell takes the nearest
     * tile above it together with that tile's current y and lock, so the tile falls from where it
     * was drawn. All empty cells end up at the top.
     */
    private void dropTiles() {
        for (int i = 0; i < this.grid.length; ++i) {
            for (int j = this.grid[0].length - 1; j > 0; --j) {
                if (this.grid[i][j][0] == -1) {
                    for (int n = j - 1; n >= 0; --n) {
                        if (this.grid[i][n][0] >= 0) {
                            this.grid[i][j][0] = this.grid[i][n][0];
                            this.grid[i][j][3] = this.grid[i][n][3];
                            this.grid[i][j][4] = this.grid[i][n][4];
                            this.grid[i][n][0] = -1;
                            this.grid[i][n][4] = 0;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the empty cells at the top of each column, which dropTiles left together, and spawns
     * that many new tiles there.
     */
    private void refillColumns() {
        for (byte col = 0; col < this.grid.length; ++col) {
            byte empty = 0;
            while (empty < this.grid[0].length && this.grid[col][empty][0] == -1) {
                ++empty;
            }
            if (empty > 0) {
                this.spawnTiles(col, empty);
            }
        }
    }

    /**
     * Moves each tile 15 pixels per tick toward row * cellHeight at delay 25. Once all have landed
     * and the time flight is over, it either marks a cascade or ends the move: subtotal and the
     * combo bonus go into score, then a reshuffle starts if no move is left, or a popup if a
     * threshold was passed.
     */
    private void settleBoard() {
        boolean landed = true;
        for (byte col = 0; col < this.grid.length; ++col) {
            for (byte row = 0; row < this.grid[0].length; ++row) {
                if (this.grid[col][row][3] < row * this.cellHeight) {
                    // A tile spawned 60 pixels above its slot lands after four ticks (-45, -30,
                    // -15, 0); the check below snaps any overshoot.
                    this.grid[col][row][3] += 15;
                    landed = false;
                }
                if (this.grid[col][row][3] > row * this.cellHeight) {
                    this.grid[col][row][3] = (short)(row * this.cellHeight);
                }
            }
        }
        if (!landed) {
            this.frameDelay = 25;
        }
        if (landed && !this.animating) {
            // lastHundred is rounded down to the hundred: a score of 230 sets it to 200, so the
            // next sound needs 300.
            if (this.score - this.lastHundred >= 100) {
                this.lastHundred = (short)(this.score / 100 * 100);
                if (this.musicOn && !this.bgmPlaying) {
                    this.playMusic(PuzzleCanvas.soundFiles[7], 1);
                }
            }
            this.refillPending = false;
            this.frameDelay = 120;
            // A new run after landing is a cascade. comboLevel rises, so the cascade's tiles add
            // nothing to comboBonus.
            if (this.markMatches()) {
                this.selectState = 2;
                ++this.comboLevel;
            }
            else {
                this.score += this.subtotal;
                // The move's points are paid once, so the next move sums them from zero.
                this.subtotal = 0;
                for (byte type = 0; type < this.scoreByType.length; ++type) {
                    this.scoreByType[type] = 0;
                }
                // For example, with comboBonus 20 and two cascades (comboLevel 3) the move pays an
                // extra 40.
                this.score += this.comboBonus * (this.comboLevel - 1);
                this.comboBonus = 0;
                this.comboLevel = 1;
                this.clipHeight = 0;
                if (!this.hasPossibleMove()) {
                    this.frameIndex = 1;
                    this.frameDelay = 25;
                    this.selectState = 2;
                }
                else {
                    this.selectState = 0;
                    // The thousand check comes first and also moves lastHalfK, so one step never
                    // shows both popups. A score of 1230 sets both to 1000; a later 1510 triggers
                    // the 500 popup and sets lastHalfK to 1500.
                    if (this.score - this.lastKilo >= 1000) {
                        this.activeEffects[5] = true;
                        this.lastHalfK = (this.lastKilo = (short)(this.score / 1000 * 1000));
                        this.subFrame = 0;
                    }
                    else if (this.score - this.lastHalfK >= 500) {
                        this.activeEffects[6] = true;
                        this.lastHalfK = (short)(this.score / 500 * 500);
                        this.subFrame = 0;
                    }
                }
                this.clipHeight = this.screenHeight;
            }
        }
    }

    /**
     * Centres a fixed text in the large font on a black screen, for loading screens 10, 11 and 12.
     */
    private void drawLoading(final Graphics graphics) {
        final String s = "\u8b80\u53d6\u4e2d...";
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16777215);
        graphics.setFont(this.largeFont);
        graphics.drawString(s, (this.screenWidth - this.largeFont.stringWidth(s)) / 2, this.screenHeight / 2, 0);
    }

    /**
     * Plays one of three character sequences chosen by effectType, showing each step for five
     * paints (effectTick 0 to 4). Sequence 0 has seven steps and the others five, and each ends on
     * images 11 and 12. Then effectPlaying clears and paint returns to the idle frame.
     */
    private void drawEffect(final Graphics graphics) {
        switch (this.effectType) {
            case 0: {
                switch (this.effectStep) {
                    case 0: {
                        graphics.drawImage(this.animationImages[0], 164, 228, 0);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(this.animationImages[1], 164, 228, 0);
                        break;
                    }
                    case 2: {
                        graphics.drawImage(this.animationImages[2], 164, 228, 0);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(this.animationImages[3], 164, 228, 0);
                        break;
                    }
                    case 4: {
                        graphics.drawImage(this.animationImages[4], 164, 228, 0);
                        break;
                    }
                    case 5: {
                        graphics.drawImage(this.animationImages[11], 166, 246, 0);
                        break;
                    }
                    case 6: {
                        graphics.drawImage(this.animationImages[12], 166, 246, 0);
                        break;
                    }
                }
                ++this.effectTick;
                if (this.effectTick > 4) {
                    this.effectTick = 0;
                    ++this.effectStep;
                }
                if (this.effectStep > 6) {
                    this.effectStep = 0;
                    this.effectPlaying = false;
                }
                break;
            }
            case 1: {
                switch (this.effectStep) {
                    case 0: {
                        graphics.drawImage(this.animationImages[5], 164, 232, 0);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(this.animationImages[6], 164, 232, 0);
                        break;
                    }
                    case 2: {
                        graphics.drawImage(this.animationImages[7], 164, 232, 0);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(this.animationImages[11], 166, 246, 0);
                        break;
                    }
                    case 4: {
                        graphics.drawImage(this.animationImages[12], 166, 246, 0);
                        break;
                    }
                }
                ++this.effectTick;
                if (this.effectTick > 4) {
                    this.effectTick = 0;
                    ++this.effectStep;
                }
                if (this.effectStep > 4) {
                    this.effectStep = 0;
                    this.effectPlaying = false;
                }
                break;
            }
            case 2: {
                switch (this.effectStep) {
                    case 0: {
                        graphics.drawImage(this.animationImages[8], 164, 232, 0);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(this.animationImages[9], 164, 232, 0);
                        break;
                    }
                    case 2: {
                        graphics.drawImage(this.animationImages[10], 164, 232, 0);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(this.animationImages[11], 166, 246, 0);
                        break;
                    }
                    case 4: {
                        graphics.drawImage(this.animationImages[12], 166, 246, 0);
                        break;
                    }
                }
                ++this.effectTick;
                if (this.effectTick > 4) {
                    this.effectTick = 0;
                    ++this.effectStep;
                }
                if (this.effectStep > 4) {
                    this.effectStep = 0;
                    this.effectPlaying = false;
                }
                break;
            }
        }
    }

    /**
     * For six paints, shows each locked tile with the unlock mark and a key. On the sixth it uses
     * up a key, removes every lock, resets lockedCount and returns to delay 120.
     */
    private void drawKeyEffect(final Graphics graphics) {
        for (int i = 0; i < this.grid.length; ++i) {
            for (int j = 0; j < this.grid[i].length; ++j) {
                if (this.grid[i][j][4] == 1) {
                    graphics.drawImage(this.tileOverlayImages[this.grid[i][j][0]], 2 + i * this.cellWidth + 4 * i, 2 + this.grid[i][j][3] + 4 * j, 0);
                    graphics.drawImage(this.undoLockImage, 2 + i * this.cellWidth + 4 * i, 2 + this.grid[i][j][3] + 4 * j, 0);
                    graphics.drawImage(this.keyImage, 2 + i * this.cellWidth + 4 * i + this.cellWidth / 2, 2 + this.grid[i][j][3] + 4 * j, 0);
                }
            }
        }
        ++this.subFrame;
        if (this.subFrame > 5) {
            --this.propCounts[0];
            this.propSelectMode = false;
            this.activeEffects[0] = false;
            this.frameDelay = 120;
            this.lockedCount = 0;
            for (int k = 0; k < this.grid.length; ++k) {
                for (int l = 0; l < this.grid[k].length; ++l) {
                    this.grid[k][l][4] = 0;
                }
            }
        }
    }

    /**
     * Alternates the two broom images for six paints, then uses up a besom and calls
     * clearRandomType, which starts a clear at delay 70. The 130 set here keeps the clock stopped
     * meanwhile.
     */
    private void drawBesomEffect(final Graphics graphics) {
        this.frameDelay = 130;
        graphics.drawImage(this.bigBesomImages[this.subFrame % 2], 61, 79, 0);
        ++this.subFrame;
        if (this.subFrame >= 6) {
            --this.propCounts[1];
            this.propSelectMode = false;
            this.activeEffects[1] = false;
            this.clearRandomType();
        }
    }

    /**
     * Adds 200 to timeLeft on each of ten paints, up to 2000 in all and capped at 11400, flashing
     * the bottle on even steps. A full bottle at the end starts the glow.
     */
    private void drawMagicBottle(final Graphics graphics) {
        if (this.subFrame % 2 == 0) {
            graphics.drawImage(this.magicBottleImages[1], 200, 110, 0);
        }
        ++this.subFrame;
        this.timeLeft += 200;
        if (this.timeLeft > 11400) {
            this.timeLeft = 11400;
        }
        if (this.subFrame >= 10) {
            this.propSelectMode = false;
            this.activeEffects[2] = false;
            this.frameDelay = 120;
            if (this.timeLeft >= 11400) {
                this.activeEffects[4] = true;
                this.sparkleFrame = 0;
                this.frameDelay = 100;
            }
        }
    }

    /**
     * Draws the jet along the target row: the gun at the right, a stream of waterImages[1] copies
     * one per pixel from waterX to 199, and the jet head at waterX. From step 3 on, the splash
     * cycles through waterImages 2 to 4.
     */
    private void drawWaterGun(final Graphics graphics) {
        if (this.subFrame > 0) {
            graphics.drawImage(this.waterGunImage, 205, 4 + this.targetRow * (this.cellHeight + 2) + 2 * this.targetRow, 0);
            graphics.drawImage(this.goodImage, this.screenWidth / 2, this.screenHeight / 2, 0);
            for (int i = this.waterX; i < 200; ++i) {
                graphics.drawImage(this.waterImages[1], i, 14 + this.targetRow * (this.cellHeight + 2) + 2 * this.targetRow, 0);
            }
            graphics.drawImage(this.waterImages[0], 205 - this.waterImages[0].getWidth() + 2, 8 + this.targetRow * (this.cellHeight + 2) + 2 * this.targetRow, 0);
            graphics.drawImage(this.waterImages[2], this.waterX - 11, 5 + this.targetRow * (this.cellHeight + 2) + 2 * this.targetRow, 0);
        }
        if (this.subFrame > 2) {
            graphics.drawImage(this.waterImages[this.subFrame % 3 + 2], this.waterX - 11, 5 + this.targetRow * (this.cellHeight + 2) + 2 * this.targetRow, 0);
        }
    }

    /**
     * Shown while paint finds the bottle full. sparkleFrame cycles 0 to 6 and picks bottle image 3
     * or 4 by parity. It sets delay 120, so time keeps draining and the glow ends once the bottle
     * drops below full.
     */
    private void drawGlowEffect(final Graphics graphics) {
        this.frameDelay = 120;
        graphics.drawImage(this.magicBottleImages[1], 204, 110, 0);
        graphics.drawImage(this.magicBottleImages[this.sparkleFrame % 2 + 3], 200, 104, 0);
        ++this.sparkleFrame;
        if (this.sparkleFrame >= 7) {
            this.sparkleFrame = 0;
        }
    }

    /**
     * Flashes the score in the big digits, swapping between two digit sets each step until step 5
     * and then holding the second. After nine paints (subFrame 0 to 8) the flag clears. Digits are
     * centred using the chosen image's glyph width.
     */
    private void drawKiloPopup(final Graphics graphics) {
        this.frameDelay = 140;
        Image image;
        if (this.subFrame % 2 == 0) {
            image = this.bigScore2Image;
        }
        else {
            image = this.bigScoreImage;
        }
        if (this.subFrame > 5) {
            image = this.bigScore2Image;
        }
        final byte b = (byte)Integer.toString(this.score).length();
        final short n = (short)((this.screenWidth - image.getWidth() / 10 * b) / 2);
        final short n2 = (short)((this.screenHeight - image.getHeight()) / 2);
        for (byte b2 = 0; b2 < b; ++b2) {
            int n3 = 1;
            // n3 is 10 to the power of the number of digits to the right, so the digits of 1500
            // read 1, 5, 0, 0.
            for (byte b3 = 0; b3 < b - 1 - b2; ++b3) {
                n3 *= 10;
            }
            final byte b4 = (byte)(image.getWidth() / 10);
            final byte b5 = (byte)(this.score / n3 % 10);
            graphics.setClip(n + (b4 + 1) * b2, n2, b4, image.getHeight());
            graphics.drawImage(image, n + (b4 + 1) * b2 - b5 * b4, n2, 0);
        }
        if (this.subFrame < 8) {
            ++this.subFrame;
        }
        else {
            this.activeEffects[5] = false;
            this.frameDelay = 120;
        }
    }

    /**
     * Works like drawKiloPopup but runs for twelve paints and swaps to the small digit strip at
     * steps 0, 3 and 6. Layout uses the big strip's size, and the y offset lines up the bottoms of
     * both strips.
     */
    private void drawHalfKiloPopup(final Graphics graphics) {
        this.frameDelay = 130;
        Image image = this.bigScoreImage;
        if (this.subFrame == 0 || this.subFrame == 3 || this.subFrame == 6) {
            image = this.scoreDigitImages[0];
        }
        final byte b = (byte)Integer.toString(this.score).length();
        final short n = (short)((this.screenWidth - this.bigScoreImage.getWidth() / 10 * b) / 2);
        final short n2 = (short)((this.screenHeight - this.bigScoreImage.getHeight()) / 2 + this.bigScoreImage.getHeight() - image.getHeight());
        for (byte b2 = 0; b2 < b; ++b2) {
            int n3 = 1;
            for (byte b3 = 0; b3 < b - 1 - b2; ++b3) {
                n3 *= 10;
            }
            final byte b4 = (byte)(image.getWidth() / 10);
            final byte b5 = (byte)(this.score / n3 % 10);
            graphics.setClip(n + (b4 + 1) * b2, n2, b4, image.getHeight());
            graphics.drawImage(image, n + (b4 + 1) * b2 - b5 * b4, n2, 0);
        }
        if (this.subFrame < 11) {
            ++this.subFrame;
        }
        else {
            this.activeEffects[6] = false;
            this.frameDelay = 120;
        }
    }

    /**
     * Returns 5 for a plain tile and 10 for a locked one. During the first clear of a move
     * (comboLevel 1) it also adds that amount to comboBonus, so cascades add nothing to it.
     */
    private short pointsFor(final byte locked) {
        if (locked == 0) {
            if (this.comboLevel == 1) {
                this.comboBonus += 5;
            }
            return 5;
        }
        if (this.comboLevel == 1) {
            this.comboBonus += 10;
        }
        return 10;
    }

    /**
     * clearedTypes is indexed by tile type, 0 to 5.
     */
    private void countClearedTypes(final boolean[] clearedTypes) {
        for (byte type = 0; type < clearedTypes.length; ++type) {
            if (clearedTypes[type]) {
                ++this.clearCounts[type];
            }
        }
    }

    /**
     * Moves from the lost board to the result screen, stopping any music and selecting option 0.
     */
    private void showGameOver() {
        this.stopMusic();
        this.bgmPlaying = false;
        this.optionIndex = 0;
        this.subFrame = 0;
        this.frameDelay = 180;
        this.screen = 7;
    }

    /**
     * Draws the text in the outline colour at the eight one-pixel offsets around (x, y), then in
     * the fill colour on top. x is the horizontal centre.
     */
    private static void drawOutlinedString(final Graphics graphics, final String s, final int x, final int y, final int outlineRed, final int outlineGreen, final int outlineBlue, final int red, final int green, final int blue) {
        graphics.setColor(outlineRed, outlineGreen, outlineBlue);
        graphics.drawString(s, x - 1, y, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(s, x + 1, y, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(s, x - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(s, x, y - 1, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(s, x + 1, y - 1, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(s, x - 1, y + 1, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(s, x, y + 1, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(s, x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(red, green, blue);
        graphics.drawString(s, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * While the start prompt shows, any key only dismisses it and starts the clock at delay 120.
     * After a loss, keys count only once subFrame has reached 6 and no sequence is running.
     * Otherwise the key code picks an action.
     */
    public final void keyPressed(int keyCode) {
        if (this.screen == 2 && this.startOverlay && !this.gameOver) {
            this.startOverlay = false;
            this.paused = false;
            this.frameDelay = 120;
            this.stopMusic();
            return;
        }
        if (this.screen == 2 && this.gameOver && this.frameIndex == 0 && this.subFrame >= 6 && this.restartOnKey) {
            this.frameIndex = 1;
            this.frameDelay = 25;
            this.repaint();
            return;
        }
        if (this.screen == 2 && this.gameOver && this.frameIndex == 0 && this.subFrame >= 6 && !this.restartOnKey) {
            this.showGameOver();
            return;
        }
        // Negative codes are folded into positive ones before matching, so a code and its negation
        // act the same.
        final int abs = Math.abs(keyCode);
        if (abs == 6) {
            this.fireKey();
        }
        else if (abs == 7) {
            this.onMenuKey();
        }
        // The nested tests map codes to actions: 5 or keypad 5 confirms, 1 or keypad 2 moves up, 2
        // or keypad 8 down, 3 or keypad 4 left, and 4 or keypad 6 right. Codes 6 and 7 were
        // handled above and fall through to the final return.
        if (abs != 5 && abs != Canvas.KEY_NUM5) {
            if (abs != 1 && abs != Canvas.KEY_NUM2) {
                if (abs != 2 && abs != Canvas.KEY_NUM8) {
                    if (abs != 3 && abs != Canvas.KEY_NUM4) {
                        if (abs != 4 && abs != Canvas.KEY_NUM6) {
                            if (abs == Canvas.KEY_NUM1) {
                                return;
                            }
                            if (abs == Canvas.KEY_NUM3) {
                                return;
                            }
                            if (abs == Canvas.KEY_NUM7) {
                                return;
                            }
                            // Keypad 9 sets selectState to 0 whatever its value, which drops a
                            // picked tile.
                            if (abs == Canvas.KEY_NUM9) {
                                this.selectState = 0;
                                return;
                            }
                            if (abs == Canvas.KEY_STAR) {
                                // Star toggles prop selection only when a prop is in stock, no
                                // prop effect is running and the board is not busy.
                                if ((this.propCounts[0] > 0 || this.propCounts[1] > 0) && !this.activeEffects[0] && !this.activeEffects[1] && !this.activeEffects[2] && !this.activeEffects[3] && this.selectState != 2) {
                                    this.propSelectMode = !this.propSelectMode;
                                    if (this.propSelectMode && this.musicOn && !this.bgmPlaying) {
                                        this.playMusic(PuzzleCanvas.soundFiles[9], 1);
                                    }
                                    // 选中第一个还有剩余的道具
                                    this.selectedProp = 0;
                                    // This loop ends because the guard above ensures at least one
                                    // count is positive.
                                    while (this.propCounts[this.selectedProp] <= 0) {
                                        ++this.selectedProp;
                                    }
                                    return;
                                }
                            }
                            else if (abs == Canvas.KEY_POUND && !this.paused && !this.startOverlay && !this.gameOver && !this.activeEffects[0] && !this.activeEffects[1] && !this.activeEffects[2] && !this.activeEffects[3] && this.propSelectMode) {
                                if (this.musicOn && !this.bgmPlaying) {
                                    this.playMusic(PuzzleCanvas.soundFiles[11], 1);
                                }
                                // selectedProp is used directly as the activeEffects index: 0 runs
                                // drawKeyEffect and 1 runs drawBesomEffect.
                                this.activeEffects[this.selectedProp] = true;
                                this.subFrame = 0;
                                this.frameDelay = 80;
                                // For the water gun, the jet starts one cell to the right of the
                                // last column's centre; with 30-pixel cells that is x 207.
                                if (this.activeEffects[3]) {
                                    this.waterX = (short)(2 + (this.grid.length - 1) * this.cellWidth + 2 * (this.grid.length - 1) + this.cellWidth / 2 + this.cellWidth);
                                    this.frameDelay = 70;
                                }
                            }
                            return;
                        }
                        this.moveRight();
                        return;
                    }
                    this.moveLeft();
                    return;
                }
                this.moveDown();
                return;
            }
            this.moveUp();
            return;
        }
        this.confirm();
    }

    /**
     * Code 6 confirms only on the title, board, pause and result screens.
     */
    private void fireKey() {
        if (this.screen == 1 || this.screen == 2 || this.screen == 6 || this.screen == 7) {
            this.confirm();
        }
    }

    /**
     * On help, about and ranking this returns to the title through loading screen 12. On the board
     * it pauses into screen 6, and on screen 6 it resumes. Game images stay loaded while paused,
     * so neither direction needs a loading screen.
     */
    private void onMenuKey() {
        if (this.screen != 4 && this.screen != 5 && this.screen != 8) {
            if (this.screen == 2 && !this.gameOver) {
                this.paused = true;
                this.optionIndex = 0;
                this.screen = 6;
            }
            else if (this.screen == 6) {
                this.paused = false;
                this.screen = 2;
            }
            return;
        }
        this.screen = 12;
        this.repaint();
    }

    /**
     * Acts on the current screen: it leaves the music screen for the title with looping music,
     * runs the chosen title entry, picks or activates on the board, and handles the pause and
     * result options.
     */
    private void confirm() {
        if (this.screen == 0) {
            this.screen = 1;
            this.frameIndex = 0;
            this.frameDelay = 100;
            if (this.musicOn) {
                this.playMusic(PuzzleCanvas.soundFiles[0], -1);
            }
            this.repaint();
        }
        else if (this.screen == 1) {
            if (this.menuIndex == 0) {
                this.startGame();
            }
            else if (this.menuIndex == 1) {
                this.startGame();
            }
            else if (this.menuIndex == 2) {
                this.screen = 11;
                this.frameIndex = 0;
                this.repaint();
            }
            else if (this.menuIndex == 3) {
                // Rankings are read when the screen opens, so a score added later shows the next
                // time it opens.
                this.rankings = this.scoreStore.getRecords();
                this.screen = 8;
            }
            else if (this.menuIndex == 4) {
                this.musicOn = !this.musicOn;
                if (this.musicOn) {
                    this.playMusic(PuzzleCanvas.soundFiles[0], -1);
                }
                else {
                    this.stopMusic();
                }
            }
            else if (this.menuIndex == 5) {
                this.screen = 13;
                this.repaint();
            }
            else if (this.menuIndex == 6) {
                GameMidlet.exitApp();
            }
        }
        else if (this.screen == 2) {
            // Ignored while paused, before the start, after the loss and while a prop effect runs.
            // In prop selection it activates the prop; otherwise it toggles between picking the
            // tile under the cursor and dropping it.
            if (!this.paused && !this.startOverlay && !this.gameOver && !this.activeEffects[0] && !this.activeEffects[1] && !this.activeEffects[2] && !this.activeEffects[3]) {
                if (this.propSelectMode) {
                    if (this.musicOn && !this.bgmPlaying) {
                        this.playMusic(PuzzleCanvas.soundFiles[11], 1);
                    }
                    this.activeEffects[this.selectedProp] = true;
                    this.subFrame = 0;
                    this.frameDelay = 80;
                    if (this.activeEffects[3]) {
                        this.waterX = (short)(2 + (this.grid.length - 1) * this.cellWidth + 2 * (this.grid.length - 1) + this.cellWidth / 2 + this.cellWidth);
                        this.frameDelay = 70;
                    }
                }
                else if (this.selectState == 0) {
                    this.selectState = 1;
                    if (this.musicOn && !this.bgmPlaying) {
                        this.playMusic(PuzzleCanvas.soundFiles[2], 1);
                    }
                }
                else if (this.selectState == 1) {
                    this.selectState = 0;
                }
            }
        }
        else if (this.screen == 6) {
            if (this.optionIndex == 0) {
                this.paused = false;
                this.screen = 2;
            }
            else if (this.optionIndex == 1) {
                // Music stops first and bgmPlaying is cleared, so paint can start the low-time
                // track again if music is turned back on.
                this.stopMusic();
                this.musicOn = !this.musicOn;
                this.bgmPlaying = false;
            }
            else if (this.optionIndex == 2) {
                if (this.musicOn) {
                    this.playMusic(PuzzleCanvas.soundFiles[0], -1);
                }
                this.screen = 12;
                this.frameDelay = 100;
            }
        }
        else if (this.screen == 7) {
            if (this.musicOn) {
                this.playMusic(PuzzleCanvas.soundFiles[0], -1);
            }
            if (this.optionIndex == 0) {
                this.startGame();
            }
            else if (this.optionIndex == 1) {
                this.screen = 12;
                this.frameDelay = 100;
                // The score is added under a fixed name when leaving for the title; restarting
                // with option 0 does not add it.
                this.scoreStore.addEntry("a", this.score);
            }
        }
    }

    /**
     * On the music screen this chooses on, and on the title it moves the highlight back, wrapping
     * from 0 to 6. On the board it cycles props in prop selection, moves the cursor when nothing
     * is picked, or tries the swap with the left neighbour when a tile is picked.
     */
    private void moveLeft() {
        if (this.screen == 0) {
            this.musicOn = true;
        }
        else if (this.screen == 1) {
            if (this.menuIndex == 0) {
                this.menuIndex = 6;
            }
            else {
                --this.menuIndex;
            }
        }
        else if (this.screen == 2 && !this.paused && !this.gameOver && !this.activeEffects[0] && !this.activeEffects[1] && !this.activeEffects[2] && !this.activeEffects[3] && !this.activeEffects[5] && !this.activeEffects[6]) {
            // The do-while skips props with no stock and wraps between 0 and 1.
            if (this.propSelectMode) {
                do {
                    --this.selectedProp;
                    if (this.selectedProp < 0) {
                        this.selectedProp = 1;
                    }
                } while (this.propCounts[this.selectedProp] <= 0);
                if (this.musicOn && !this.bgmPlaying) {
                    this.playMusic(PuzzleCanvas.soundFiles[10], 1);
                }
            }
            else if (this.cursorCol > 0) {
                if (this.selectState == 0) {
                    this.setCursor((byte)(this.cursorCol - 1), this.cursorRow);
                    if (this.musicOn && !this.bgmPlaying) {
                        this.playMusic(PuzzleCanvas.soundFiles[1], 1);
                    }
                }
                else if (this.selectState == 1) {
                    // A swap that makes a run is kept: the board becomes busy and the cursor moves
                    // with the tile. A swap that makes none is undone and the pick dropped. With a
                    // locked tile swapCells does nothing, so markMatches finds no run and the move
                    // fails.
                    this.comboLevel = 1;
                    this.swapCells(this.cursorCol, this.cursorRow, (byte)(this.cursorCol - 1), this.cursorRow);
                    if (this.markMatches()) {
                        this.selectState = 2;
                        this.setCursor((byte)(this.cursorCol - 1), this.cursorRow);
                        if (this.musicOn && !this.bgmPlaying) {
                            this.playMusic(PuzzleCanvas.soundFiles[3], 1);
                        }
                    }
                    else {
                        this.swapCells(this.cursorCol, this.cursorRow, (byte)(this.cursorCol - 1), this.cursorRow);
                        this.selectState = 0;
                        if (this.musicOn && !this.bgmPlaying) {
                            this.playMusic(PuzzleCanvas.soundFiles[4], 1);
                        }
                    }
                }
            }
            else if (this.musicOn && !this.bgmPlaying) {
                this.playMusic(PuzzleCanvas.soundFiles[1], 1);
            }
        }
    }

    /**
     * Mirrors moveLeft: music off, title highlight forward with a wrap from 6 to 0, and on the
     * board the right neighbour.
     */
    private void moveRight() {
        if (this.screen == 0) {
            this.musicOn = false;
        }
        else if (this.screen == 1) {
            if (this.menuIndex == 6) {
                this.menuIndex = 0;
            }
            else {
                ++this.menuIndex;
            }
        }
        else if (this.screen == 2 && !this.paused && !this.gameOver && !this.activeEffects[0] && !this.activeEffects[1] && !this.activeEffects[2] && !this.activeEffects[3] && !this.activeEffects[5] && !this.activeEffects[6]) {
            if (this.propSelectMode) {
                do {
                    ++this.selectedProp;
                    if (this.selectedProp > 1) {
                        this.selectedProp = 0;
                    }
                } while (this.propCounts[this.selectedProp] <= 0);
                if (this.musicOn && !this.bgmPlaying) {
                    this.playMusic(PuzzleCanvas.soundFiles[10], 1);
                }
            }
            else if (this.cursorCol < this.grid.length - 1) {
                if (this.selectState == 0) {
                    this.setCursor((byte)(this.cursorCol + 1), this.cursorRow);
                    if (this.musicOn && !this.bgmPlaying) {
                        this.playMusic(PuzzleCanvas.soundFiles[1], 1);
                    }
                }
                else if (this.selectState == 1) {
                    this.comboLevel = 1;
                    this.swapCells(this.cursorCol, this.cursorRow, (byte)(this.cursorCol + 1), this.cursorRow);
                    if (this.markMatches()) {
                        if (this.musicOn && !this.bgmPlaying) {
                            this.playMusic(PuzzleCanvas.soundFiles[3], 1);
                        }
                        this.selectState = 2;
                        this.setCursor((byte)(this.cursorCol + 1), this.cursorRow);
                    }
                    else {
                        if (this.musicOn && !this.bgmPlaying) {
                            this.playMusic(PuzzleCanvas.soundFiles[4], 1);
                        }
                        this.swapCells(this.cursorCol, this.cursorRow, (byte)(this.cursorCol + 1), this.cursorRow);
                        this.selectState = 0;
                    }
                }
            }
            else if (this.musicOn && !this.bgmPlaying) {
                this.playMusic(PuzzleCanvas.soundFiles[1], 1);
            }
        }
    }

    /**
     * Pages back on help, moves the pause highlight up and selects the restart option on the
     * result screen. On the board it moves or swaps upward; unlike the sideways moves, it does
     * nothing during prop selection.
     */
    private void moveUp() {
        if (this.screen == 4) {
            if (this.frameIndex > 0) {
                --this.frameIndex;
            }
        }
        else if (this.screen == 2) {
            if (!this.paused && !this.gameOver && !this.propSelectMode && !this.activeEffects[0] && !this.activeEffects[1] && !this.activeEffects[2] && !this.activeEffects[3] && !this.activeEffects[5] && !this.activeEffects[6]) {
                if (this.cursorRow > 0) {
                    if (this.selectState == 0) {
                        // comboLevel is reset here on plain cursor moves, whereas the sideways
                        // moves reset it at the swap.
                        this.comboLevel = 1;
                        this.setCursor(this.cursorCol, (byte)(this.cursorRow - 1));
                        if (this.musicOn && !this.bgmPlaying) {
                            this.playMusic(PuzzleCanvas.soundFiles[1], 1);
                        }
                    }
                    else if (this.selectState == 1) {
                        this.swapCells(this.cursorCol, this.cursorRow, this.cursorCol, (byte)(this.cursorRow - 1));
                        if (this.markMatches()) {
                            this.selectState = 2;
                            this.setCursor(this.cursorCol, (byte)(this.cursorRow - 1));
                            if (this.musicOn && !this.bgmPlaying) {
                                this.playMusic(PuzzleCanvas.soundFiles[3], 1);
                            }
                        }
                        else {
                            this.swapCells(this.cursorCol, this.cursorRow, this.cursorCol, (byte)(this.cursorRow - 1));
                            this.selectState = 0;
                            if (this.musicOn && !this.bgmPlaying) {
                                this.playMusic(PuzzleCanvas.soundFiles[4], 1);
                            }
                        }
                    }
                }
                else if (this.musicOn && !this.bgmPlaying) {
                    this.playMusic(PuzzleCanvas.soundFiles[1], 1);
                }
            }
        }
        else if (this.screen == 6) {
            if (this.optionIndex > 0) {
                --this.optionIndex;
            }
        }
        else if (this.screen == 7) {
            this.optionIndex = 0;
        }
    }

    /**
     * Mirrors moveUp: next help page up to 2, pause highlight down to 2, result option 1, and on
     * the board the tile below.
     */
    private void moveDown() {
        if (this.screen == 4) {
            if (this.frameIndex < 2) {
                ++this.frameIndex;
            }
        }
        else if (this.screen == 2) {
            if (!this.paused && !this.gameOver && !this.propSelectMode && !this.activeEffects[0] && !this.activeEffects[1] && !this.activeEffects[2] && !this.activeEffects[3] && !this.activeEffects[5] && !this.activeEffects[6]) {
                if (this.cursorRow < this.grid[0].length - 1) {
                    if (this.selectState == 0) {
                        this.comboLevel = 1;
                        this.setCursor(this.cursorCol, (byte)(this.cursorRow + 1));
                        if (this.musicOn && !this.bgmPlaying) {
                            this.playMusic(PuzzleCanvas.soundFiles[1], 1);
                        }
                    }
                    else if (this.selectState == 1) {
                        this.swapCells(this.cursorCol, this.cursorRow, this.cursorCol, (byte)(this.cursorRow + 1));
                        if (this.markMatches()) {
                            this.selectState = 2;
                            this.setCursor(this.cursorCol, (byte)(this.cursorRow + 1));
                            if (this.musicOn && !this.bgmPlaying) {
                                this.playMusic(PuzzleCanvas.soundFiles[3], 1);
                            }
                        }
                        else {
                            this.swapCells(this.cursorCol, this.cursorRow, this.cursorCol, (byte)(this.cursorRow + 1));
                            this.selectState = 0;
                            if (this.musicOn && !this.bgmPlaying) {
                                this.playMusic(PuzzleCanvas.soundFiles[4], 1);
                            }
                        }
                    }
                }
                else if (this.musicOn && !this.bgmPlaying) {
                    this.playMusic(PuzzleCanvas.soundFiles[1], 1);
                }
            }
        }
        else if (this.screen == 6) {
            if (this.optionIndex < 2) {
                ++this.optionIndex;
            }
        }
        else if (this.screen == 7) {
            this.optionIndex = 1;
        }
    }

    /**
     * Stops and closes the shared player and its stream. Any exception is ignored, including the
     * one raised while no player exists yet.
     */
    private void stopMusic() {
        try {
            PuzzleCanvas.player.stop();
            PuzzleCanvas.player.close();
            PuzzleCanvas.midiStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Creates a fresh player for the file and starts it. A loop count of -1 repeats until stopped,
     * and 1 plays once. Failures print a message and leave no sound.
     */
    private void playMusic(final String name, final int loopCount) {
        this.loadMusic(name);
        try {
            PuzzleCanvas.player.prefetch();
            PuzzleCanvas.player.setLoopCount(loopCount);
            PuzzleCanvas.player.start();
        }
        catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * The stream comes from the class path and the player is created for MIDI content. Failures
     * are ignored here and surface in playMusic.
     */
    private void loadMusic(final String name) {
        this.stopMusic();
        try {
            PuzzleCanvas.midiStream = this.getClass().getResourceAsStream(name);
            PuzzleCanvas.player = Manager.createPlayer(PuzzleCanvas.midiStream, "audio/midi");
        }
        catch (Exception ex) {}
    }

    /**
     * Called when the canvas is shown again; it resumes a board that hideNotify paused. A game
     * paused by the menu key is on screen 6 and is left paused.
     */
    public final void showNotify() {
        if (this.screen == 2) {
            this.paused = false;
        }
    }

    /**
     * Pauses play when the canvas is hidden, which freezes the board branch of run().
     */
    public final void hideNotify() {
        if (this.screen == 2) {
            this.paused = true;
        }
    }
}

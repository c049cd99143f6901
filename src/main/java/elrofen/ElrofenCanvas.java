/*
 * Runs the game's screen: it draws every screen, reads the keys and keeps the save-slot list and
 * the MIDI music. The constructor reads the slot list from the RMS store "t0", loads the logo,
 * sets DrawUtil.screenState to the logo state and starts a thread that calls repaint without
 * pause. paint drops calls that come sooner than 30 ms after the last one, then calls renderState,
 * which picks the screen by DrawUtil.screenState. The title screens (sound prompt, main menu,
 * intro scroll, load, help and about) are drawn here, and the other states hand off to the
 * GameResources instance in game. keyPressed routes keys by the same state and by overlay flags.
 * Each timed step compares System.currentTimeMillis with a stored timestamp during painting, so
 * nothing moves forward unless frames are being drawn.
 */
package elrofen;

import app.sprite.GameResources;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class ElrofenCanvas extends Canvas implements Runnable {

    private final int selectedSlot = 56;
    
    private final int margin = 2;
    
    private final int spacingB = 3;
    
    private final int keyCode3 = 52;
    
    private final int keyCode6 = 54;
    
    private final int spacingY = 4;
    
    private final int buttonHeight = 50;
    
    private final int startState = 1;
    
    /**
     * Text drawn while DrawUtil.loadingPending is set, both on the title menu and, through paint,
     * over any other screen.
     */
    private String loadingText = "載入中……";
    public static final int STATE_BATTLE = 1;
    /** 音樂開關，1为打开，0为关闭。*/
    byte soundOn = 1;
    public static final int MAIN_MENU = 3;
    // 当前游戏会话的游戏引擎实例
    GameResources game;
    // 开场动画的帧计时
    long animTimestamp;
    // 是否正在播放开场字幕
    private boolean showIntro;
    private long timer;
    public int animFrame;
    private final int gameState;
    private final int indexA;
    private final int indexC;
    private final int indexD;
    public static final int STATE_SAVE = 8;
    public static final int STATE_LOAD = 9;

    private boolean dirtyFlag;
    // 标题画面顶部的背景图块
    Image backgroundImage;
    /**
     * Built at field initialisation with this canvas as its Runnable, so the loop in run only
     * starts once the constructor calls start.
     */
    Thread gameThread = new Thread(this);
    private boolean showExitConfirm;

    /**
     * 开场动画在 logo 图片中使用的各个区域：{0, x, y, w, h}
     */
    short logoRegions[][];
    /**
     * 开场动画的各帧：每三个数为 {logoRegions 的序号, x 偏移, y 偏移}
     */
    short animSequence[][];
    /**
     * Set by OK on the main menu so the selected button is drawn pressed, and cleared when the
     * chosen action runs 200 ms later in renderState.
     */
    private boolean keyOkPressed = false; // 按 OK 鍵
    public static final int STATE_MENU = 2;
    public static final int STATE_TITLE = 3;
    public static final int STATE_SHOP = 4;
    public static final int STATE_COMBINE = 5;
    public static final int STATE_GAME_OVER = 6;
    public static final int STATE_LOGO = 7;
    /**
     * Only read while DrawUtil.screenState is STATE_TITLE; key 7 in handleMenuKey always sets it
     * back to 0.
     */
    private int screenMode = 0; // 当前界面模式: 0-菜单,1-读档,2-帮助,3-关于
    /**
     * Indexes menuItems, and up and down keys wrap it at both ends, so it stays in
     * 0..menuItems.length-1.
     */
    private int menuSelection; // 菜单项选择使用的下标变量
    /**
     * Row index into helpText, changed by up and down on the help screen and wrapped at both ends.
     */
    int helpPage = 0; 
    long pressTime;
    long loadStart;
    /**
     * Only written by setVolume and returned by getVolume.
     */
    private int volumeLevel = 0;
    /**
     * Direction key held on the map: renderState repeats its step every frame until
     * handleKeyRelease sets it to -101, a value no case matches.
     */
    private int lastKey;
    private long optionPressTime;
    public static final int STATE_MAP = 0;
    /**
     * Start of the last drawn frame, used by paint to drop calls that come sooner than 30 ms
     * apart.
     */
    long lastPaintStart;
    private int keySelection;

    String saveName;
    // 音樂播放器實例
    private Player midiPlayer = null;
    // 开场字幕开始滚动的时间
    private long introStartTime;
    /**
     * Set at the start of each drawn frame, so the fps figure shown after rendering is based on
     * the time spent drawing that frame.
     */
    long lastPaintMillis;
    long frameStart;
    int tileWidth = 16;
    int tileHeight = 16;
    Font menuFont = Font.getFont(0, 1, 8);
    private Image menuImage;
    int startX;
    int startY;
    Image logoImage;
    Image aboutImage;

    /**
     * True from start-up until the first yes or no answer in keyPressed; while set, the title
     * shows the sound question and the menu is hidden.
     */
    private boolean showSoundPrompt = true;
    private String soundPrompt = "是否播放聲音";
    private boolean hintVisible;
    private long hintStartTime;
    RecordStore recordStore;

    /**
     * When true, paint prints the frame rate and the heap use in kilobytes at the top left.
     */
    boolean showFps = false; //是否显示帧数

    // 帮助文本
    String[][] helpText = {
        {"《泰爾之咒》是一款角色扮", "演類遊戲，以羅西尼著名歌", "劇《威廉泰爾》為題材改編", "講述主角營救父親反抗暴政", "的故事。", "操作說明：", "方向鍵或數字鍵2，4，6，", " 8：行走/移動選項 ", "確定鍵或數位鍵5：確定", "/調查", "功能左鍵： 打開菜單", "功能右鍵：取消/返回", "數字鍵0：切換聲音開關"},
        {"遊戲規則：", "遊戲中，玩家將扮演主角和", "同伴們展開冒險，通過方向", "鍵在地圖上行動，觸發一個", "個劇情和任務戰勝一個個對", "手，最終目的當然是打倒魔", "王。遊戲的戰鬥系統為回合", "制，在戰鬥中全滅敵人便可", "取得勝利，獲得經驗和金錢", "而若全部人物生命值為0則", "為遊戲失敗。"}
    };
    // 读档界面中选定存档后开始载入
    private boolean loadingStarted = false;
    // 菜单文本
    String[] menuItems = {"退出", "關於", "幫助", "繼續", "開始"};

    long frameTimestamp;
    boolean paused;

    //开场滚动字幕
    String[] introLines = {"泰爾地區獨立之前，是",
                "由哈夫斯帝國下的幾大",
                "貴族割據統治的，其中",
                "勢力最大的是朱寧根家",
                "他們中間有不少施行暴",
                "政的惡劣行政官，而管",
                "轄泰爾地區的格斯勒總",
                "督就是其中之一，轄區",
                "內的民眾正處於水深火", "熱之中。"};
    // 开场动画开始的时间
    long logoStartTime;

    /**
     * The save-slot records are read and the logo image is loaded before the thread starts, so the
     * first frames of the logo animation already have their image.
     */
    public ElrofenCanvas() {
        gameState = 1;
        indexA = 0;
        indexD = 2;
        indexC = 3;
        // Starts on the last entry, "開始", which is drawn at the top of the menu.
        menuSelection = menuItems.length - 1;
        // Raises the shared line height to at least 17 pixels; the soft-key labels and the help
        // rows are placed with it.
        if (DrawUtil.lineHeight < 17) {
            DrawUtil.lineHeight = 17;
        }
        logoRegions = new short[][] {
            new short[] {0, 144, 31, 24, 24},
            new short[] {0, 144, 0, 31, 31},
            new short[] {0, 144, 55, 25, 25},
            new short[] {0, 144, 80, 25, 25},
            new short[] {0, 0, 0, 144, 75},
            new short[] {0, 0, 75, 144, 75},
            new short[] {0, 176, 0, 144, 75},
            new short[] {0, 289, 128, 13, 16},
            new short[] {0, 144, 105, 32, 39},
            new short[] {0, 302, 115, 24, 29},
            new short[] {0, 176, 75, 47, 21},
            new short[] {0, 176, 75, 102, 21},
            new short[] {0, 176, 75, 125, 21},
            new short[] {0, 302, 75, 24, 29},
            new short[] {0, 177, 96, 125, 21},
        };
        // Rows run in order, one per 100 ms; rows later than the tenth draw two or three regions
        // at once by chaining triples.
        animSequence = new short[][] {
            new short[] {0, 0, 0},
            new short[] {1, 0, 0},
            new short[] {2, 0, 0},
            new short[] {2, -28, -17},
            new short[] {2, -56, 0},
            new short[] {3, -56, 0},
            new short[] {2, -56, 0},
            new short[] {4, -49, 7},
            new short[] {5, -49, 7},
            new short[] {6, -49, 7},
            new short[] {6, -49, 7, 7, -122, 62},
            new short[] {6, -49, 7, 8, -123, 62},
            new short[] {6, -49, 7, 9, -123, 62},
            new short[] {6, -49, 7, 9, -123, 62, 10, -88, 69},
            new short[] {6, -49, 7, 9, -123, 62, 11, -60, 69},
            new short[] {6, -49, 7, 9, -123, 62, 12, -49, 69},
            new short[] {6, -49, 7, 13, -123, 62, 14, -48, 69},
            new short[] {6, -49, 7, 9, -123, 62, 12, -49, 69},
        };
        // Fills DrawUtil.selectedSaveSlot and DrawUtil.slotFilled, which the load screen needs.
        loadSaveRecords();
        logoImage = DrawUtil.loadImage("logo");
        DrawUtil.screenState = STATE_LOGO;
        gameThread.start();
        logoStartTime = System.currentTimeMillis();
    }

    /**
     * The load screen is drawn through the title branch of renderState, so only screenMode changes
     * here.
     */
    private void showLoadScreen() {
        screenMode = 1;
    }
    
    /**
     * Does nothing if a player already exists, so stopMusic must null the field before a new track
     * can be made. If creating the player fails, the error is printed and midiPlayer stays null.
     */
    private void loadMusic(String name) {
        if (midiPlayer != null) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/res/" + name + ".mid");
            this.midiPlayer = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 makes the MMAPI player repeat the track without end until it is
            // stopped.
            this.midiPlayer.setLoopCount(-1);
        } catch (IOException e) {
            System.out.println(e + "建立聲音錯誤");
        } catch (MediaException e) {
            System.out.println(e + "建立聲音錯誤");
        }
    }

    /**
     * Called from paint once per drawn frame. After the screen for the current state, it draws a
     * short-lived label near the player when hintVisible is set.
     */
    public void renderState(Graphics graphics) {
        frameTimestamp = System.currentTimeMillis();
        // Clears any clip left by the last frame's clipped image draws.
        graphics.setClip(0, 0, getWidth(), getHeight());
        // DrawUtil.screenState selects the screen, and its values match the STATE_ constants, from
        // 0 for the map through 7 for the logo.
        switch (DrawUtil.screenState) {
        case STATE_MAP:
            if (game != null) {
                game.paintMap(graphics);
            }
            if (game != null) {
                game.paintTransition(graphics);
            }
            // 按住方向键时持续行走
            if (game != null && !game.transitionPending) {
                // The second argument of applyAction uses the same direction numbers as
                // DrawUtil.heroFacing: down 0, up 1, left 2, right 3.
                switch (lastKey) {
                case 1: //up
                case KEY_NUM2:
                    game.applyAction(0, 1);
                    break;
                case 2: //down
                case KEY_NUM8:
                    game.applyAction(0, 0);
                    break;
                case 3: //left
                case KEY_NUM4:
                    game.applyAction(0, 2);
                    break;
                case 4: //right
                case KEY_NUM6:
                    game.applyAction(0, 3);
                    break;
                }
            }
            break;
        case STATE_BATTLE:
            // The battle, game menu, shop and combine states read game without a null check, so
            // game must have been created before screenState is set to one of them.
            game.paintBattle(graphics);
            break;
        case STATE_MENU:
            game.paintGameMenu(graphics);
            break;
        case STATE_TITLE:
            if (screenMode == 1) {
                // 读档界面绘制
                drawBackground(graphics);
                drawSaveSlots(graphics);
                // Soft-key labels: "選擇" at the bottom left, and "返回" placed two character widths
                // plus one pixel in from the right edge.
                DrawUtil.drawStrokedText(graphics, "選擇", DrawUtil.colorBlack, DrawUtil.colorWhite, 1, 320
                                         - DrawUtil.lineHeight, 0);
                DrawUtil.drawStrokedText(graphics, "返回", DrawUtil.colorBlack, DrawUtil.colorWhite, 240
                                         - DrawUtil.charWidth * 2 - 1, 320
                                         - DrawUtil.lineHeight, 0);
            } else if (screenMode == 0) {
                // 菜单界面绘制
                graphics.setClip(0, 0, 240, 320);
                // Clears to black, then draws the top 240x162 part of the menu image at y 25; the
                // button images sit below that area in the same image.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                DrawUtil.drawImageClipped(graphics, menuImage, 0, 0, 240, 162, 0, 25);
                // 开始新游戏时的载入提示
                if (DrawUtil.loadingPending) {
                    // The loading text is drawn on every frame until 100 ms after loadStart. Then
                    // the menu images are released, the new game is built, music starts, and the
                    // return skips the rest of the title drawing for that frame.
                    graphics.setClip(0, 0, 240, 320);
                    DrawUtil.drawStrokedTextAnchored(graphics, loadingText, DrawUtil.colorBlack, DrawUtil.colorWhite,
                                                     120
                                                     - soundPrompt.length() * (DrawUtil.cellWidth + 2) / 2, 280);
                    if (System.currentTimeMillis() - loadStart > 100) {
                        clearMenuImages();
                        startNewGame();
                        DrawUtil.loadingPending = false;
                        showIntro = false;
                        playMusicTrack();
                        return;
                    }
                }
                // Once the sound question has been answered, the menu is drawn only while no load
                // is pending and the intro is not running.
                if (!showSoundPrompt) {
                    if (!DrawUtil.loadingPending && !showIntro) {
                        // Buttons go up the screen as the index grows and shift right on odd
                        // indices. For example, index 0 ("退出") lands at (21, 250) and index 4
                        // ("開始") at (21, 190).
                        int menuLeft = 21;
                        int menuBottom = 250;
                        int colStep = 28;
                        int rowStep = 15;
                        for (int idx = 0; idx < menuItems.length; idx++) {
                            drawMenuItem(graphics, menuLeft + colStep * (idx % 2), menuBottom - idx * rowStep,
                                         0, idx);
                        }
                        // The selected button is drawn again on top, in image column 2 while OK is
                        // pressed and column 1 otherwise.
                        if (keyOkPressed) {
                            drawMenuItem(graphics, menuLeft + colStep * (menuSelection % 2), menuBottom
                                         - menuSelection * rowStep, 2, menuSelection);
                        } else {
                            drawMenuItem(graphics, menuLeft + colStep * (menuSelection % 2), menuBottom
                                         - menuSelection * rowStep, 1, menuSelection);
                        }
                    }
                    // 开场字幕
                    if (showIntro) {
                        // The intro lines scroll over the menu area, and drawIntroLines itself
                        // sets loadingPending once they have scrolled past.
                        drawIntroLines(graphics);
                    }

                    // 按下确定 200 毫秒后执行所选菜单项
                    if (keyOkPressed
                        && (System.currentTimeMillis() - optionPressTime > 200)) {
                        // The index decides the action: the last entry starts the intro, the one
                        // before it opens the load screen, 1 opens about (screenMode 3), 2 opens
                        // help (screenMode 2), and 0 calls MIDlet1.exitApp.
                        keyOkPressed = false;
                        if (menuSelection == menuItems.length - 1) {
                            /*开始游戏-开场字幕*/
                            showIntro = true;
                            introStartTime = System.currentTimeMillis();
                            return;
                        } else if (menuSelection == menuItems.length - 2) {
                            showLoadScreen();
                            return;
                        } else if (menuSelection == 1) {
                            screenMode = 3;
                        } else if (menuSelection == 2) {
                            screenMode = 2;
                        } else if (menuSelection == 0) {
                            MIDlet1.exitApp();
                        }
                    }
                } else {
                    /*游戏启动时询问是否播放声音*/
                    graphics.setClip(0, 0, 240, 320);
                    // The sound question is centred from its character count around x 120, with
                    // "是" on the left soft key and "否" on the right.
                    DrawUtil.drawStrokedTextAnchored(graphics, soundPrompt, DrawUtil.colorBlack, DrawUtil.colorWhite,
                                                     120
                                                     - soundPrompt.length() * (DrawUtil.cellWidth + 2) / 2,
                                                     280);
                    DrawUtil.drawStrokedText(graphics, "是", DrawUtil.colorBlack, DrawUtil.colorWhite, 10, 320
                                             - DrawUtil.lineHeight - 10, 0);
                    DrawUtil.drawStrokedText(graphics, "否", DrawUtil.colorBlack, DrawUtil.colorWhite, 240
                                             - DrawUtil.lineHeight - 10, 320 - DrawUtil.lineHeight - 10,
                                             0);
                }
            } else if (screenMode == 3) {
                // 关于界面绘制
                drawBackground(graphics);
                // The about image is loaded on first use; clearMenuImages drops it again when a
                // game starts.
                if (aboutImage == null) {
                    try {
                        aboutImage = Image.createImage("/res/about.png");
                    } catch (IOException e) {
                    }
                }
                graphics.drawImage(aboutImage, 120 - aboutImage.getWidth() / 2,
                                   160 - aboutImage.getHeight() / 2, 0);
                DrawUtil.drawStrokedText(graphics, "返回", DrawUtil.colorBlack, DrawUtil.colorWhite, 240
                                         - DrawUtil.charWidth * 2 - 1, 320 - DrawUtil.lineHeight, 0);
            } else if (screenMode == 2) {
                // 帮助界面绘制
                drawBackground(graphics);
                // Each string of the current help page is drawn on its own row,
                // DrawUtil.lineHeight apart, starting at (2, 2).
                graphics.setColor(DrawUtil.colorWhite);
                for (int i = 0; i < helpText[helpPage].length; i++) {
                    graphics.drawString(helpText[helpPage][i], 2, 2 + i
                                        * DrawUtil.lineHeight, 0);
                }
                DrawUtil.drawStrokedText(graphics, "返回", DrawUtil.colorBlack, DrawUtil.colorWhite, 240
                                         - DrawUtil.charWidth * 2 - 1, 320 - DrawUtil.lineHeight, 0);
            }
            break;
        case STATE_SHOP:
            game.drawShopMenu(graphics);
            break;
        case STATE_COMBINE:
            game.paintCombine(graphics);
            break;
        case STATE_GAME_OVER:
            // 游戏失败界面绘制
            drawBackground(graphics);
            // The text is centred around x 120 using half its length times DrawUtil.cellWidth.
            String text = "遊戲失敗";
            DrawUtil.drawStrokedTextAnchored(graphics, text, DrawUtil.colorRed, DrawUtil.colorWhite, 120
                                             - text.length() * DrawUtil.cellWidth / 2, 160);
            break;
        case STATE_LOGO:
            renderIntroAnimation(graphics);
            break;
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (hintVisible) {
            // The label stays up for 50 ms after hintStartTime and is then hidden. Its position
            // shifts with heroFacing: facing 0 puts it 32 px right and 16 px below the player's
            // pixel position, facing 1 puts it 16 px right at the same y, before the camera
            // offsets are added.
            if (System.currentTimeMillis() - hintStartTime < 50) {
                String label = String.valueOf(5);
                int labelX = game.player.getPixelX() + (2 - DrawUtil.heroFacing) * 16 + GameResources.cameraOffsetX;
                int labelY = game.player.getPixelY() + (1 - DrawUtil.heroFacing)
                             * 16 + GameResources.cameraOffsetY;
                graphics.drawString(label, labelX, labelY,
                                    DrawUtil.textAnchor);
            } else {
                hintVisible = false;
            }
        }
    }
    
    /**
     * Draws one main-menu button from the strip at y 162 of the menu image, where state picks the
     * 79-pixel column: 0 normal, 1 selected, 2 pressed. The label is then centred on it, yellow
     * when selected and a darker yellow otherwise.
     */
    private void drawMenuItem(Graphics graphics, int x, int y, int state, int index) {
        // 菜单按钮在 menu 图片中的尺寸
        int itemWidth = 79;
        int itemHeight = 33;
        DrawUtil.drawImageClipped(graphics, menuImage, state * itemWidth, 162, itemWidth, itemHeight, x,
                            y);
        int color = 0xA1A70A;
        if (index == menuSelection) {
            color = 0xFFFF00;
        }
        // Centring assumes 12 pixels per character. For "開始", x gains (79 - 24) / 2 = 27, and y
        // gains (33 - 12) / 2 + 15 = 25.
        DrawUtil.drawStrokedTextAnchored(graphics, menuItems[index], color, 0, x
                                         + (itemWidth - menuItems[index].length() * 12) / 2, y
                                         + (itemHeight - 12) / 2 + 15);
    }

    /**
     * Draws the current logo frame on white, moves to the next row every 100 ms and stays on the
     * last row. After 4000 ms from logoStartTime it drops the logo and goes to the title menu.
     * With 18 rows, the last one is reached after about 1.7 s and held until then.
     */
    public void renderIntroAnimation(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        // Each frame row is read in triples of {logoRegions index, x offset, y offset}. The
        // sprite is centred on (170, 120), using its width for x and its height for y. Example:
        // {0, 0, 0} uses {0, 144, 31, 24, 24} and lands at (170 - 12, 120 - 12) = (158, 108).
        for (int i = 0; i < animSequence[animFrame].length; i += 3) {
            // The fifth argument, 0, goes to the remainder parameter of drawImageClipped.
            drawImageClipped(graphics, logoImage, logoRegions[animSequence[animFrame][i]][1],
                             logoRegions[animSequence[animFrame][i]][2],
                             logoRegions[animSequence[animFrame][i]][3],
                             logoRegions[animSequence[animFrame][i]][4], 0, 170
                             - logoRegions[animSequence[animFrame][i]][3] / 2
                             + animSequence[animFrame][i + 1], 120
                             - logoRegions[animSequence[animFrame][i]][4] / 2
                             + animSequence[animFrame][i + 2]);
        }
        if (System.currentTimeMillis() - animTimestamp > 100) {
            // The frame index stops at the last row instead of wrapping, so the final picture
            // stays on screen.
            if (animFrame + 1 < animSequence.length) {
                animFrame++;
            }
            animTimestamp = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - logoStartTime > 4000L) {
            // The logo image is released before returnToMenu loads the menu images.
            logoImage = null;
            returnToMenu();
        }
    }

    /**
     * Scrolls introLines upward at one pixel per 100 ms inside a 55-pixel strip starting at y 250.
     * Line i sits at 300 + 20i minus the offset. After 5000 ms the offset is 50, so the first line
     * is at y 250. Once the offset passes 200 (a little over 20 s), the intro ends and the load
     * starts.
     */
    private void drawIntroLines(Graphics graphics) {
        graphics.setClip(0, 250, 240, 55);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < introLines.length; i++) {
            graphics.drawString(introLines[i], 10, 300 + 20 * i - (int) (100L * (System
                    .currentTimeMillis() - introStartTime) / 10000L), 0);
        }
        graphics.setClip(0, 0, 176, 208);
        // 字幕滚完后开始载入新游戏
        if (100L * (System.currentTimeMillis() - introStartTime) / 10000L > 200) {
            // Hands over to the loading branch in renderState, which builds the game 100 ms after
            // loadStart.
            DrawUtil.loadingPending = true;
            showIntro = false;
            loadStart = System.currentTimeMillis();
            return;
        }
    }

    private void drawBackground(Graphics graphics) {
        // Fills the lower half with a teal colour and tiles the k2 image fifteen times at 16-pixel
        // steps across the top.
        graphics.setColor(2, 102, 87);
        graphics.fillRect(0, 160, 240, 160);

        // k2 is loaded only if clearMenuImages has dropped it.
        if (backgroundImage == null) {
            backgroundImage = DrawUtil.loadImage("k2");
        }
        for (int i = 0; i < 15; i++) {
            graphics.drawImage(backgroundImage, i * 16, 0, 0);
        }
    }

    public int getVolume() {
        return volumeLevel;
    }
 
    /**
     * Builds a fresh GameResources, loads map "0-0", places the player and switches to the map
     * state. It runs on the paint thread while the loading text is on screen.
     */
    private void startNewGame() {
        // Asks for garbage collection before the new engine is allocated, since the menu images
        // were just dropped.
        System.gc();
        game = new GameResources(this);
        game.initState();
        game.loadMap("0-0", 0);
        game.player.setAction(0, 3, 0);
        // Because storyValues[0] is set to 0 just before the test, the branch that places the
        // player at (128, 96) and calls setupNewGame is the one taken.
        GameResources.storyValues[0] = 0;
        if (GameResources.storyValues[0] == 0) {
            game.player.setPixelX(128);
            game.player.setPixelY(96);
            game.markPlayerCell(128, 96);
            game.setupNewGame();
        } else {
            game.player.setPixelX(100);
            game.player.setPixelY(100);
            game.markPlayerCell(startX, startY);
        }
        // Set last, so the map branch of renderState only sees a game that is fully set up.
        DrawUtil.screenState = STATE_MAP;
    }

    /**
     * Opens the RMS store "t0", creating it if opening the existing one fails. If it has no
     * records, it adds 2n+1 zeroed records of n+1 bytes each, where n is
     * DrawUtil.slotFilled.length; for n = 3 that is 7 records of 4 bytes. Otherwise record 1 is
     * read as one byte for selectedSaveSlot followed by n bytes of slot flags. Store errors are
     * caught without a message, and the store is closed at the end.
     */
    public void loadSaveRecords() {
        try {
            recordStore = RecordStore.openRecordStore("t0", false);
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
        // RMS存储打开失败则创建一个
        if (recordStore == null) {
            // The second attempt passes true, so RMS creates the store when it does not exist.
            try {
                recordStore = RecordStore.openRecordStore("t0", true);
            } catch (RecordStoreFullException e) {
            } catch (RecordStoreNotFoundException e) {
            } catch (RecordStoreException e) {
            }
        }
        try {
            // 没有纪录时写入空白纪录
            if (recordStore.getNumRecords() < 1) {
                // All bytes are 0, so on a new store every slot reads as empty.
                byte[] record = new byte[DrawUtil.slotFilled.length + 1];
                for (int i = 0; i < DrawUtil.slotFilled.length * 2 + 1; i++) {
                    recordStore.addRecord(record, 0, record.length);
                }
            } else {
                byte[] record = null;
                try {
                    // 读取RMS里第一条记录
                    record = recordStore.getRecord(1);
                } catch (RecordStoreException e) {
                }
                // 将读取到的数据放进一个字节流里再放进数据流
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                try {
                    // The byte layout here (selected slot, then one flag per slot) must match
                    // however record 1 is written.
                    DrawUtil.selectedSaveSlot = dataStream.readByte();
                    for (int i = 0; i < DrawUtil.slotFilled.length; i++) {
                        DrawUtil.slotFilled[i] = dataStream.readByte();
                    }
                    dataStream.close();
                } catch (IOException e) {
                }
            }
        } catch (RecordStoreFullException e1) {
        } catch (RecordStoreNotOpenException e1) {
        } catch (RecordStoreException e1) {
        }
        // 关闭RMS存储
        if (recordStore != null) {
            // The store is closed right after reading, so any later save has to open it again.
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    // 作为返回主菜单的操作，本函数要执行菜单界面的各项恢复操作
    public void returnToMenu() {
        // Resets the title to the main menu and drops the engine so it can be collected. The menu
        // and k2 images are reloaded because clearMenuImages drops them when a game starts, and
        // any music is stopped.
        screenMode = 0;
        game = null;
        System.gc();
        DrawUtil.screenState = STATE_TITLE;
        menuImage = DrawUtil.loadImage("menu");
        backgroundImage = DrawUtil.loadImage("k2");
        showExitConfirm = false;
        stopMusic();
    }

    /**
     * Checks run in a fixed order, so earlier conditions win. The logo ignores every key, and key
     * 0 toggles sound everywhere except the logo and title. A map transition blocks input, and
     * game over returns to the menu on any key. The sound question and the exit overlay come next,
     * then the per-state handlers, then dialog text. Only then do the keys move the player on the
     * map.
     */
    protected void keyPressed(int keyCode) {
        // Taking the absolute value lets key codes compare against the small numbers 1 to 7 used
        // in the cases below whatever their sign.
        int key = Math.abs(keyCode);
        if (DrawUtil.screenState == STATE_LOGO) {
            // 开场动画期间不响应按键
            return;
        } else if (key == KEY_NUM0 && DrawUtil.screenState != STATE_LOGO && DrawUtil.screenState != STATE_TITLE) {
            // Flips between 1 and 0; playMusicTrack itself checks soundOn, so the order of these
            // two steps matters.
            soundOn = (byte) (1 - soundOn);
            if (soundOn == 0) {
                stopMusic();
            } else {
                playMusicTrack();
            }
            return;
        } else if (DrawUtil.screenState == STATE_MAP && game.transitionPending) {
            return;
        } else if (DrawUtil.screenState == STATE_GAME_OVER) {
            // 游戏失败后按任意键返回菜单
            returnToMenu();
            return;
        } else if (showSoundPrompt) {
            // 游戏启动时询问是否播放声音
            if (key == 5 || key == 6 || key == KEY_NUM5) {
                // Keys 5, 6 and KEY_NUM5 answer yes and key 7 answers no; any other key leaves the
                // question up.
                showSoundPrompt = false;
                soundOn = 1;
            } else if (key == 7) {
                soundOn = 0;
                showSoundPrompt = false;
            }
            return;
        } else if (showExitConfirm) {
            // 询问是否返回菜单
            if (key == 5 || key == 6 || key == KEY_NUM5) {
                // Confirming the exit overlay goes straight to the title, and returnToMenu also
                // clears the flag.
                returnToMenu();
            } else if (key == 7) {
                showExitConfirm = false;
            }
            return;
        } else if (DrawUtil.screenState == STATE_BATTLE) {
            game.handleBattleKey(key);
            return;
        } else if (DrawUtil.screenState == STATE_MENU) {
            game.handleGameMenuKey(key);
            return;
        } else if (DrawUtil.screenState == STATE_TITLE) {
            // 处于游戏主菜单状态
            handleMenuKey(key);
            return;
        } else if (DrawUtil.screenState == STATE_SHOP) {
            game.handleShopKey(key);
            return;
        } else if (DrawUtil.screenState == STATE_COMBINE) {
            game.handleCombineKey(key);
            return;
        } else if (game.dialogPending) {
            game.updateDialogText();
            return;
        }
        // 以下为处于地图上操作时
        lastKey = key;
        // The key is stored in lastKey first so renderState keeps walking while it is held. Right
        // reuses the left action with -1 as its third argument, the same pairing used in
        // handleKeyRelease and setVolume.
        switch (key) {
        case 1: //up
        case KEY_NUM2:
            // heroFacing numbers are down 0, up 1, left 2 and right 3; handleKeyRelease and
            // setVolume read them back.
            DrawUtil.heroFacing = 1;
            game.player.setAction(4, 0, 0);
            break;
        case 2: //down
        case KEY_NUM8:
            DrawUtil.heroFacing = 0;
            game.player.setAction(3, 0, 0);
            break;
        case 3: //left
        case KEY_NUM4:
            DrawUtil.heroFacing = 2;
            game.player.setAction(5, 0, 0);
            break;
        case 4: //right
        case KEY_NUM6:
            DrawUtil.heroFacing = 3;
            game.player.setAction(5, 0, -1);
            break;
        case 5: //fire
        case KEY_NUM5:
            // The centre key goes to the engine's selection handler; soft key 6 opens the game
            // menu and soft key 7 raises the exit question, each only in the map state.
            game.handleSelection();
            break;
        case 6:
            if (DrawUtil.screenState == STATE_MAP) {
                game.openGameMenu();
            }
            break;
        case 7:
            if (DrawUtil.screenState == STATE_MAP) {
                showExitConfirm = true;
            }
            break;
        }
    }

    protected void keyReleased(int keyCode) {
        handleKeyRelease();
    }

    /**
     * Handles title keys for the menu, help and load screens, picked by screenMode. While the
     * intro is scrolling, any key skips it and starts the load.
     */
    private void handleMenuKey(int key) {
        // 字幕播放中按任意键直接开始载入
        if (showIntro) {
            DrawUtil.loadingPending = true;
            showIntro = false;
            loadStart = System.currentTimeMillis();
            return;
        }
        switch (key) {
        case 1: //up
        case KEY_NUM2:
            // Up adds one to menuSelection because higher indices are drawn higher on screen, but
            // it subtracts one on the load screen, where slots are listed downward.
            if (screenMode == 2) {
                // 显示帮助界面时
                helpPage--;
                if (helpPage < 0) {
                    helpPage = helpText.length - 1;
                }
            } else if (screenMode == 1) {
                // 显示读档界面时
                DrawUtil.selectedSaveSlot--;
                if (DrawUtil.selectedSaveSlot < 0) {
                    DrawUtil.selectedSaveSlot = (byte) (DrawUtil.slotFilled.length - 1);
                }
            } else {
                // 默认为主菜单状态
                menuSelection++;
                // Wrapping keeps the index inside menuItems; going past "開始" at the top comes back
                // to "退出" at the bottom.
                if (menuSelection > menuItems.length - 1) {
                    menuSelection = 0;
                }
            }
            break;
        case 2: //down
        case KEY_NUM8:
            if (screenMode == 2) {
                helpPage++;
                if (helpPage > helpText.length - 1) {
                    helpPage = 0;
                }
            } else if (screenMode == 1) {
                DrawUtil.selectedSaveSlot++;
                if (DrawUtil.selectedSaveSlot > DrawUtil.slotFilled.length - 1) {
                    DrawUtil.selectedSaveSlot = 0;
                }
            } else {
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = menuItems.length - 1;
                }
            }
            break;
        case 5: //确定
        case 6:
        case KEY_NUM5:
            if (screenMode == 1) {
                // A load only starts when the chosen slot's flag is 1; drawSaveSlots then carries
                // out the load 100 ms later.
                if (DrawUtil.slotFilled[DrawUtil.selectedSaveSlot] == 1) {
                    // 选定的存档中有记录，开始载入
                    loadingStarted = true;
                    loadStart = System.currentTimeMillis();
                }
            } else if (screenMode == 0) {
                // The action itself waits for renderState, so the pressed button can be seen for
                // 200 ms first.
                keyOkPressed = true;
                optionPressTime = System.currentTimeMillis();
            }
            break;
        case 7: //返回菜单
            // Key 7 returns to the main menu from help, about and the load screen alike.
            screenMode = 0;
            break;
        }
        return;
    }

    /**
     * Also clears loadingStarted, so a load already under way cannot run again after the images
     * are gone.
     */
    private void clearMenuImages() {
        // 释放内存中的Image对象，以防占用过多内存
        menuImage = null;
        backgroundImage = null;
        loadingStarted = false;
        aboutImage = null;
    }

    protected void paint(Graphics graphics) {
        // 两次绘制至少间隔 30 毫秒
        if (System.currentTimeMillis() - lastPaintStart < 30) {
            // The run loop asks for a repaint every millisecond, so most calls end here and the
            // drawing rate is set by this 30 ms gap.
            return;
        }
        lastPaintMillis = System.currentTimeMillis();
        lastPaintStart = System.currentTimeMillis();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(DrawUtil.font);
        renderState(graphics);
        // The exit question is drawn after the state's own screen so it lies on top of it.
        if (showExitConfirm) {
            graphics.setClip(0, 0, 240, 320);
            DrawUtil.drawStrokedTextAnchored(graphics, "是否返回菜單", DrawUtil.colorCream, DrawUtil.colorBlack, 77, 160);
            DrawUtil.drawStrokedText(graphics, "是", DrawUtil.colorBlack, DrawUtil.colorWhite, 10, 320
                                     - DrawUtil.lineHeight - 10, 0);
            DrawUtil.drawStrokedText(graphics, "否", DrawUtil.colorBlack, DrawUtil.colorWhite, 240
                                     - DrawUtil.lineHeight - 10, 320 - DrawUtil.lineHeight - 10, 0);
        }
        if (showFps) {
            graphics.setClip(0, 0, 240, 320);
            // Adding 1 ms keeps the division from dividing by zero when drawing takes under a
            // millisecond.
            graphics.drawString("fps:" + (1000L / (System.currentTimeMillis() - lastPaintMillis + 1L)), 0, 0, 0);
            graphics.drawString("Use M:"
                                + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L)
                                + " k  Total:" + Runtime.getRuntime().totalMemory() / 1024L, 0, 20,
                                0);
        }
        if (DrawUtil.screenState != STATE_TITLE) {
            // Outside the title, the loading text is drawn at mid-screen over whatever the state
            // drew.
            if (DrawUtil.loadingPending) {
                graphics.setClip(0, 0, 240, 320);
                DrawUtil.drawStrokedTextAnchored(graphics, loadingText, DrawUtil.colorBlack, DrawUtil.colorWhite,
                                                 120
                                                 - soundPrompt.length() * (DrawUtil.cellWidth + 2) / 2,
                                                 160);
            }
        }
    }

    private void playMusicTrack() {
        // Returns early while sound is off, so the player is not created until sound is switched
        // on.
        if (0 == soundOn) {
            return;
        }
        try {
            // loadMusic reuses an existing player, so this only starts it if it is not already
            // playing. Any failure, including a player that could not be made, is caught and
            // printed.
            loadMusic("1");
            if (midiPlayer.getState() != Player.STARTED) {
                midiPlayer.prefetch();
                midiPlayer.start();
            }
        } catch (Exception e) {
            System.out.println("error in playMusic" + e);
        }
    }

    /**
     * Passes through to the engine's follower update, so game must exist.
     */
    public void updateGame() {
        game.snapFollowers();
    }

    public void handleKeyRelease() {
        if (DrawUtil.screenState == STATE_MAP) {
            // Each direction is set to its standing action: the first argument follows the
            // heroFacing numbers, and right again uses left with -1.
            switch (lastKey) {
            case 1: //up
            case KEY_NUM2:
                game.player.setAction(1, 3, 0);
                break;
            case 2: //down
            case KEY_NUM8:
                game.player.setAction(0, 3, 0);
                break;
            case 3: //left
            case KEY_NUM4:
                game.player.setAction(2, 3, 0);
                break;
            case 4: //right
            case KEY_NUM6:
                game.player.setAction(2, 3, -1);
                break;
            }
        }
        // -101 matches no case in renderState, so walking stops until the next direction key.
        lastKey = -101;
    }

    public void run() {
        // Runs for the app's whole life with a 1 ms sleep; an interrupt is ignored and the loop
        // goes on.
        while (true) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
            repaint();
        }
    }

    /**
     * With 0, the hero is also set to the standing animation for the facing held in
     * DrawUtil.heroFacing, so game must already exist.
     */
    public void setVolume(int volume) {
        // Only the value 0 touches the player; any other value is simply stored.
        if (volume == 0) {
            volumeLevel = volume;
            if (DrawUtil.heroFacing == 3) {
                game.player.setAction(2, 3, -1);
            } else {
                game.player.setAction(DrawUtil.heroFacing, 3, 0);
            }
        } else {
            volumeLevel = volume;
        }
    }

    /**
     * Draws only the width-by-height region at (srcX, srcY) of the image by clipping to the target
     * rectangle and shifting the whole image. For region {0, 144, 31, 24, 24} at (158, 108), the
     * clip is 158..182 by 108..132 and the image is drawn at (14, 77), so source pixel (144, 31)
     * falls on (158, 108).
     */
    public void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int remainder, int destX
                                 , int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(image, destX - srcX, destY - srcY, 0);
    }

    /**
     * Draws one 100x30 box per slot, 40 pixels apart from y 32, outlining the selected one in red
     * and labelling each "空" or with its number. It also carries out a pending load once 100 ms
     * have passed since loadStart.
     */
    public void drawSaveSlots(Graphics graphics) {
        for (int i = 0; i < DrawUtil.slotFilled.length; i++) {
            if (i == DrawUtil.selectedSaveSlot) {
                graphics.setColor(DrawUtil.colorRed);
            } else {
                graphics.setColor(DrawUtil.colorWhite);
            }
            graphics.drawRect(60, 32 + i * 40, 100, 30);
            if (DrawUtil.slotFilled[i] == 0) {
                DrawUtil.drawStrokedTextAnchored(graphics, "空", DrawUtil.colorWhite, DrawUtil.colorBlack, 100, 50
                                                 + i * 40);
            } else {
                DrawUtil.drawStrokedTextAnchored(graphics, "記錄 " + (i + 1), DrawUtil.colorWhite, DrawUtil.colorBlack,
                                                 100, 50 + i * 40);
            }
        }
        if (loadingStarted) {
            String text = null;
            graphics.setClip(0, 0, 240, 320);
            if (System.currentTimeMillis() - loadStart > 100) {
                loadingStarted = false;
                // Map "0-3" is loaded with 1 as its second argument. Only if loadMap returns true
                // are the menu images dropped and the player set to its standing action.
                game = new GameResources(this);
                if (game.loadMap("0-3", 1)) {
                    clearMenuImages();
                    game.player.setAction(0, 3, 0);
                }
                // Music is started whether or not the map loaded.
                playMusicTrack();
            } else {
                text = "載入中……";
                // Until the 100 ms pass, the loading text is shown just above the soft-key labels,
                // centred on its character count.
                DrawUtil.drawStrokedTextAnchored(graphics, text, DrawUtil.colorWhite, DrawUtil.colorBlack, 120
                                                 - DrawUtil.cellWidth * text.length() / 2, 320
                                                 - DrawUtil.lineHeight - 41);
            }
        }
    }

    /**
     * Stops, deallocates and closes the player, then nulls the field so the next loadMusic builds
     * a new one; errors are printed and otherwise ignored.
     */
    public void stopMusic() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
            }
        } catch (Exception e) {
            System.out.println("error in stopMusic" + e);
        }
    }
}

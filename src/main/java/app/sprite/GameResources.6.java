package app.sprite;

import app.anim.Role;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import elrofen.DrawUtil;
import elrofen.ElrofenCanvas;

/**
 * Holds the script interpreter state, shop menu drawing and keyframe playback for a stage.
 */
public class GameResources {
    private final byte blockSize;
    private final byte actionCount;
    private final int cellSize;
    private boolean cameraLocked;
    private boolean actionDone;
    boolean commandPending;
    boolean dialogPending;
    private byte[] itemCounts;
    private byte[] equipCounts;
    public boolean encounterPending;
    long encounterStartTime;
    /**
     * Tokens of the current script command. Index 0 is the opcode, and the rest are its arguments,
     * mostly parsed as ints.
     */
    private String[] commandArgs;
    private boolean isNameSet;
    short[][] layerTiles;
    private int currentLevel;
    private byte[] aliveFlags;
    short[][] charStats;
    private final int[][][] bossTable;
    private int[][] cachedStats;
    Image iconImage;
    Image[] cornerImages;
    private Image[] cachedImages;
    private byte cardCount;
    private byte actionIndex2;
    short[][] animFrames2;
    short[][] bodyTable;
    short[] frameTable;
    int frameHeight;
    String currentText;
    int dialogX;
    int dialogY;
    private byte tileWidth;
    private Role[] units2;
    /**
     * Static, so values written by "d" are shared by every instance.
     */
    public static int[] expTable;
    private int[][] actionTable;
    private int gold;
    private int commandPos;
    int currentStage;
    public static int cameraX2 = 0;
    public static int cameraY2;
    /**
     * Bit flags per stage, toggled by "v" and "0". Entry 8 is written directly by "v" when its
     * first argument is not "0".
     */
    short[] ageTable;
    int textX;
    int textY;
    ElrofenCanvas canvas;
    private AnimPlayer[] actorPool;
    short[][] animTable;
    short[][][] animFrames3;
    int elapsedTicks2;
    /**
     * With maxValue, these hold the x positions of the two "m" title lines. elapsedTicks2 holds
     * the phase.
     */
    int elapsedTicks;
    int maxValue;
    int scrollOffset2;
    private String tag = "t0";
    private int activeIndex;
    private int actionIndex;
    private int anchorY;
    int currentRound;
    String pendingSubScene;
    private byte[][] groupTable;
    int bufferSize;
    byte bufferState;
    int menuIndex;
    int animFrameIndex;
    long animStartTime;
    String[] itemNames2;
    private String commandText;
    private String[] menuLabels;
    String[] equipNames;
    private long eventTime;
    private int callDepth;
    private int cursorY;
    short[][] equipTable;
    private int[] breakpoints;

    // stage-script command dispatch

    public void runScriptStep(Graphics graphics) {
        if (commandArgs[0].equals("b")) {
            currentLevel = Integer.parseInt(commandArgs[1]);
            parseCommand();
        } else if (commandArgs[0].equals("c")) {
            // Script flow rule: a command that finishes calls parseCommand() to move on. A command
            // that is still waiting returns without it, so it runs again next frame. This is a
            // conditional jump. When currentLevel is 9 the check is skipped. Otherwise a mismatch
            // drops the rest of this script and starts the next text of units2[activeIndex], or
            // resets to idle if there is none.
            if (this.currentLevel != 9 && expTable[this.currentLevel] != Integer.parseInt(commandArgs[1])) {
                this.actionDone = false;
                this.commandPos = 0;
                if (this.activeIndex <= 0) {
                    this.callDepth = 0;
                    this.activeIndex = 0;
                    this.actionIndex = 0;
                } else {
                    this.actionIndex++;
                    if (this.actionIndex < this.units2[this.activeIndex].getMaxStrings()) {
                        parseCommand(this.activeIndex, this.units2[this.activeIndex].getText(this.actionIndex));
                    } else {
                        this.callDepth = 0;
                        this.activeIndex = 0;
                        this.actionIndex = 0;
                    }
                }
                // This early return also skips the camera follow at the end of the method for this
                // frame.
                return;
            } else {
                parseCommand();
            }
        } else if (commandArgs[0].equals("u")) {
            // Both bounds are inclusive. For arguments 2 and 5, the values 2 through 5 continue
            // and anything else abandons the script, as "c" does.
            if (expTable[this.currentLevel] >= Integer.parseInt(commandArgs[1]) && expTable[this.currentLevel] <= Integer.parseInt(commandArgs[2])) {
                parseCommand();
            } else {
                this.actionDone = false;
                this.commandPos = 0;
                if (this.activeIndex <= 0) {
                    this.callDepth = 0;
                    this.activeIndex = 0;
                    this.actionIndex = 0;
                } else {
                    this.actionIndex++;
                    if (this.actionIndex < this.units2[this.activeIndex].getMaxStrings()) {
                        parseCommand(this.activeIndex, this.units2[this.activeIndex].getText(this.actionIndex));
                    } else {
                        this.callDepth = 0;
                        this.activeIndex = 0;
                        this.actionIndex = 0;
                    }
                }
                return;
            }
        } else if (commandArgs[0].equals("d")) {
            expTable[this.currentLevel] = Integer.parseInt(commandArgs[1]);
            parseCommand();
        } else if (commandArgs[0].equals("z")) {
            Role aRole = this.units2[Integer.parseInt(commandArgs[1])];
            this.units2[Integer.parseInt(commandArgs[1])] = this.units2[Integer.parseInt(commandArgs[2])];
            this.units2[Integer.parseInt(commandArgs[2])] = aRole;
            parseCommand();
        } else if (commandArgs[0].equals("l")) {
            setupSlots(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]), Integer.parseInt(commandArgs[3]), Integer.parseInt(commandArgs[4]), Integer.parseInt(commandArgs[5]), Integer.parseInt(commandArgs[6]));
        } else if (commandArgs[0].equals("m")) {
            graphics.setClip(0, 0, 240, 320);
            DrawUtil.drawStrokedTextAnchored(graphics, new StringBuffer(String.valueOf(commandArgs[1])).append("：").toString(), DrawUtil.colorGreen, DrawUtil.colorBlack, this.elapsedTicks, 140);
            DrawUtil.drawStrokedTextAnchored(graphics, commandArgs[2], DrawUtil.colorGreen, DrawUtil.colorBlack, this.maxValue, 180);
            // elapsedTicks2 steps through 0 → 1 → 2 → 3 → 0. Line one slides right, line two
            // slides left, both hold for 2000 ms, then both slide out. From the start values -50
            // and 250, 17 frames of 8 px give 86 (> 80) and 114 (< 120).
            if (this.elapsedTicks2 == 0) {
                this.elapsedTicks += 8;
                if (this.elapsedTicks > 80) {
                    this.elapsedTicks2 = 1;
                }
            } else if (this.elapsedTicks2 == 1) {
                this.maxValue -= 8;
                if (this.maxValue < 120) {
                    this.elapsedTicks2 = 2;
                    this.eventTime = System.currentTimeMillis();
                }
            } else if (this.elapsedTicks2 == 2) {
                if (System.currentTimeMillis() - this.eventTime > 2000) {
                    this.elapsedTicks2 = 3;
                }
            } else if (this.elapsedTicks2 == 3) {
                this.elapsedTicks += 8;
                this.maxValue -= 8;
                if (this.maxValue < -50) {
                    // These restore the start positions for the next "m" command.
                    this.elapsedTicks = -50;
                    this.maxValue = 250;
                    this.elapsedTicks2 = 0;
                    // The final title goes back to the menu without advancing the script.
                    if (commandArgs[1].equals("泰爾之歌")) {
                        this.canvas.returnToMenu();
                        return;
                    }
                    parseCommand();
                }
            }
        } else if (commandArgs[0].equals("n")) {
            int i = (int) (System.currentTimeMillis() - this.eventTime);
            int i2 = 9;
            int i3 = 10;
            // The text scrolls 380 px over 12 s. At 6000 ms i4 is 190, so the first chunk is at y
            // 130 and each further chunk is 20 px lower.
            int i4 = (i * 380) / 12000;
            // The text is cut into 9 chunks of 10 chars, and the last chunk takes everything from
            // char 80 on. commandArgs[1] must therefore hold at least 80 chars, or substring
            // throws.
            for (int i5 = 0; i5 < i2; i5++) {
                if (i5 == i2 - 1) {
                    DrawUtil.drawStrokedTextAnchored(graphics, commandArgs[1].substring(i5 * i3, commandArgs[1].length()), DrawUtil.colorCream, DrawUtil.colorBlack, 10, 320 - i4 + (i5 * 20));
                } else {
                    DrawUtil.drawStrokedTextAnchored(graphics, commandArgs[1].substring(i5 * i3, i3 * (i5 + 1)), DrawUtil.colorCream, DrawUtil.colorBlack, 10, 320 - i4 + (i5 * 20));
                }
            }
            if (System.currentTimeMillis() - this.eventTime > 12000) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("o")) {
            this.cameraLocked = true;
            if (scrollTo(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]))) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("p")) {
            if (tryActivateSkill(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]))) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("j")) {
            setUnitStance(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]));
            parseCommand();
        } else if (commandArgs[0].equals("q")) {
            setGridValue(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]), Integer.parseInt(commandArgs[3]), Integer.parseInt(commandArgs[4]));
            parseCommand();
        } else if (commandArgs[0].equals("r")) {
            this.cameraLocked = true;
            if (isCameraCentered()) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("a")) {
            graphics.setClip(0, 0, 240, 320);
            DrawUtil.drawStrokedText(graphics, commandArgs[1], DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 3), 0);
            if (commandArgs[2].length() / DrawUtil.charsPerLine > 0) {
                // anchorY selects a page of charsPerLine chars, shown as two half-width lines.
                // With charsPerLine 20 and a 45-char body, page 1 shows chars 20–29 and 30–39.
                // Page 2 has only 5 chars, so it takes the one-line branch.
                if (this.anchorY < commandArgs[2].length() / DrawUtil.charsPerLine) {
                    DrawUtil.drawStrokedText(graphics, commandArgs[2].substring(this.anchorY * DrawUtil.charsPerLine, (this.anchorY * DrawUtil.charsPerLine) + (DrawUtil.charsPerLine / 2)), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 2), 0);
                    DrawUtil.drawStrokedText(graphics, commandArgs[2].substring((this.anchorY * DrawUtil.charsPerLine) + (DrawUtil.charsPerLine / 2), (this.anchorY + 1) * DrawUtil.charsPerLine), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - DrawUtil.lineHeight, 0);
                } else if (commandArgs[2].substring(this.anchorY * DrawUtil.charsPerLine, commandArgs[2].length()).length() / (DrawUtil.charsPerLine / 2) > 0) {
                    DrawUtil.drawStrokedText(graphics, commandArgs[2].substring(this.anchorY * DrawUtil.charsPerLine, (this.anchorY * DrawUtil.charsPerLine) + (DrawUtil.charsPerLine / 2)), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 2), 0);
                    DrawUtil.drawStrokedText(graphics, commandArgs[2].substring((this.anchorY * DrawUtil.charsPerLine) + (DrawUtil.charsPerLine / 2), commandArgs[2].length()), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - DrawUtil.lineHeight, 0);
                } else {
                    DrawUtil.drawStrokedText(graphics, commandArgs[2].substring(this.anchorY * DrawUtil.charsPerLine, commandArgs[2].length()), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 2), 0);
                }
            } else if (commandArgs[2].length() > DrawUtil.charsPerLine / 2) {
                DrawUtil.drawStrokedText(graphics, commandArgs[2].substring(0, DrawUtil.charsPerLine / 2), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 2), 0);
                DrawUtil.drawStrokedText(graphics, commandArgs[2].substring(DrawUtil.charsPerLine / 2, commandArgs[2].length()), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - DrawUtil.lineHeight, 0);
            } else {
                DrawUtil.drawStrokedText(graphics, commandArgs[2], DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 2), 0);
            }
            // The 50 ms delay keeps a key press from the previous frame from closing the dialog at
            // once. This branch never advances the script itself.
            if (System.currentTimeMillis() - this.eventTime > 50) {
                this.dialogPending = true;
            }
        } else if (commandArgs[0].equals("event")) {
            parseCommand();
        } else if (commandArgs[0].equals("e")) {
            setPendingIndex(Integer.parseInt(commandArgs[1]));
            parseCommand();
        } else if (commandArgs[0].equals("f")) {
            this.cameraLocked = false;
            // Script coordinates are in tiles and are turned into pixels here.
            if (moveRoleTo(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]) * this.tileWidth, Integer.parseInt(commandArgs[3]) * this.tileWidth)) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("1")) {
            this.cameraLocked = false;
            // Units are moved in index order only until one reports arrival. The script then
            // advances, and the later units in the range are not moved this frame.
            for (int i6 = Integer.parseInt(commandArgs[1]); i6 <= Integer.parseInt(commandArgs[2]); i6++) {
                if (moveRoleTo(i6, Integer.parseInt(commandArgs[3]) * this.tileWidth, Integer.parseInt(commandArgs[4]) * this.tileWidth)) {
                    parseCommand();
                    break;
                }
            }
        } else if (commandArgs[0].equals("g")) {
            this.units2[(byte) Integer.parseInt(commandArgs[1])].setAction(Integer.parseInt(commandArgs[2]), Integer.parseInt(commandArgs[3]), Integer.parseInt(commandArgs[4]));
            // parseCommand here runs only when isNameSet is already true.
            if (this.isNameSet) {
                parseCommand();
                this.isNameSet = true;
            }
        } else if (commandArgs[0].equals("h")) {
            if (System.currentTimeMillis() - this.eventTime > Integer.parseInt(commandArgs[1]) * 1000) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("i")) {
            // encounterPending makes this run once. The unread rest of the script is kept in
            // pendingSubScene, and commandPos restarts at 0.
            if (!this.encounterPending) {
                this.encounterPending = true;
                this.encounterStartTime = System.currentTimeMillis();
                this.currentText = commandArgs[1];
                this.dialogX = Integer.parseInt(commandArgs[2]);
                this.dialogY = Integer.parseInt(commandArgs[3]);
                this.pendingSubScene = this.commandText.substring(this.commandPos, this.commandText.length());
                this.commandPos = 0;
            }
        } else if (commandArgs[0].equals("t")) {
            if (drawFadeOut(graphics)) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("v")) {
            if (commandArgs[1].equals("0")) {
                // XOR toggles the bit, so running the same "v" command twice restores the flag.
                // The short cast keeps only bits 0–15.
                this.ageTable[this.currentStage] = (short) (this.ageTable[this.currentStage] ^ (1 << Integer.parseInt(commandArgs[2])));
                // Only bits 0–2 also index aliveFlags, charStats and bossTable. Higher bits are
                // plain flags.
                if (Integer.parseInt(commandArgs[2]) < 3) {
                    if ((this.ageTable[this.currentStage] & (1 << Integer.parseInt(commandArgs[2]))) > 0) {
                        this.aliveFlags[Integer.parseInt(commandArgs[2])] = 1;
                        // charStats[n][0] is the row of bossTable[n] this unit currently sits on.
                        // The gain is the difference between the row given by charStats[0][0] and
                        // the unit's own row. The unit is then moved to that row, so the
                        // difference is applied once.
                        this.charStats[Integer.parseInt(commandArgs[2])][25] += (this.bossTable[Integer.parseInt(commandArgs[2])][this.charStats[0][0]][1] - this.bossTable[Integer.parseInt(commandArgs[2])][this.charStats[Integer.parseInt(commandArgs[2])][0]][1]);
                        this.charStats[Integer.parseInt(commandArgs[2])][26] += (this.bossTable[Integer.parseInt(commandArgs[2])][this.charStats[0][0]][2] - this.bossTable[Integer.parseInt(commandArgs[2])][this.charStats[Integer.parseInt(commandArgs[2])][0]][2]);
                        this.charStats[Integer.parseInt(commandArgs[2])][2] = this.charStats[Integer.parseInt(commandArgs[2])][25];
                        this.charStats[Integer.parseInt(commandArgs[2])][3] = this.charStats[Integer.parseInt(commandArgs[2])][26];
                        // Column i7 of bossTable maps to charStats column i7 + 3. A column missing
                        // on either side throws and is skipped by the empty catch, leaving that
                        // stat unchanged.
                        for (int i7 = 3; i7 < this.bossTable[Integer.parseInt(commandArgs[2])].length; i7++) {
                            try {
                                this.charStats[Integer.parseInt(commandArgs[2])][4 + i7 + -1] += (this.bossTable[Integer.parseInt(commandArgs[2])][this.charStats[0][0]][i7] - this.bossTable[Integer.parseInt(commandArgs[2])][this.charStats[Integer.parseInt(commandArgs[2])][0]][i7]);
                            } catch (Exception e) {
                            }
                        }
                        this.charStats[Integer.parseInt(commandArgs[2])][0] = this.charStats[0][0];
                    } else {
                        clearCell(Integer.parseInt(commandArgs[2]));
                        this.aliveFlags[Integer.parseInt(commandArgs[2])] = 0;
                        // With slot 1 empty, slot 2 takes slot 1's cached values.
                        if (this.aliveFlags[1] == 0) {
                            this.cachedStats[2][0] = this.cachedStats[1][0];
                            this.cachedStats[2][1] = this.cachedStats[1][1];
                        }
                    }
                }
            } else {
                this.ageTable[8] = (short) (this.ageTable[8] ^ (1 << Integer.parseInt(commandArgs[2])));
            }
            parseCommand();
        } else if (commandArgs[0].equals("0")) {
            for (int i8 = Integer.parseInt(commandArgs[1]); i8 <= Integer.parseInt(commandArgs[2]); i8++) {
                this.ageTable[this.currentStage] = (short) (this.ageTable[this.currentStage] ^ (1 << i8));
            }
            parseCommand();
        } else if (commandArgs[0].equals("w")) {
            if (moveSprite(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]), Integer.parseInt(commandArgs[3]))) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("x")) {
            this.cameraLocked = false;
            if (drawFadeOut2(graphics)) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("y")) {
            moveUnitTo(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]), Integer.parseInt(commandArgs[3]));
            parseCommand();
        } else if (commandArgs[0].equals("2")) {
            this.actorPool[4].moveX(-1);
            this.units2[0].setPixelX(this.units2[0].getPixelX() - 1);
            // Unit 0 and actor 4 move left 1 px per frame until unit 0 is left of x 40.
            if (40 > this.units2[0].getPixelX()) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("3")) {
            setMode(Integer.parseInt(commandArgs[1]));
        } else if (commandArgs[0].equals("k")) {
            String str = "";
            if (Integer.parseInt(commandArgs[1]) == 0) {
                String stringBuffer = new StringBuffer("得到").append(Integer.parseInt(commandArgs[3])).append("個 ").append(this.itemNames2[Integer.parseInt(commandArgs[2])]).toString();
                DrawUtil.drawStrokedTextAnchored(graphics, stringBuffer, DrawUtil.colorWhite, DrawUtil.colorBlack, (240 - (stringBuffer.length() * DrawUtil.cellWidth)) / 2, 160);
                // dialogPending is set right after, so the count is added on the first frame only
                // while the message keeps being drawn. The byte cast wraps past 127.
                if (!this.dialogPending) {
                    this.itemCounts[Integer.parseInt(commandArgs[2])] = (byte) (this.itemCounts[Integer.parseInt(commandArgs[2])] + Integer.parseInt(commandArgs[3]));
                }
            } else {
                String stringBuffer2 = new StringBuffer("得到").append(Integer.parseInt(commandArgs[3])).append("個 ").append(this.equipNames[Integer.parseInt(commandArgs[2])]).toString();
                DrawUtil.drawStrokedTextAnchored(graphics, stringBuffer2, DrawUtil.colorWhite, DrawUtil.colorBlack, (240 - (stringBuffer2.length() * DrawUtil.cellWidth)) / 2, 160);
                if (!this.dialogPending) {
                    this.equipCounts[Integer.parseInt(commandArgs[2])] = (byte) (this.equipCounts[Integer.parseInt(commandArgs[2])] + Integer.parseInt(commandArgs[3]));
                }
            }
            this.dialogPending = true;
        } else if (commandArgs[0].equals("4")) {
            // Centring assumes a 6-char message whatever the amount's length.
            DrawUtil.drawStrokedTextAnchored(graphics, new StringBuffer("得到").append(commandArgs[1]).append("金幣").toString(), DrawUtil.colorWhite, DrawUtil.colorBlack, (240 - (6 * DrawUtil.cellWidth)) / 2, 160);
            if (!this.dialogPending) {
                this.gold += Integer.parseInt(commandArgs[1]);
                this.dialogPending = true;
            }
        } else if (commandArgs[0].equals("5")) {
            loadGoodsImages();
        }
        if (this.commandPending) {
            // Keeps unit currentRound at screen position (100, 100). A unit at pixelX 340 gives
            // cameraX2 = -240.
            cameraX2 = -(this.units2[this.currentRound].getPixelX() - 100);
            cameraY2 = -(this.units2[this.currentRound].getPixelY() - 100);
        }
    }

    // shop menu rendering

    public void drawShopMenu(Graphics graphics) {
        for (int size = 0; size < this.frameTable.length / 3; size++) {
            // frameTable holds triples (bodyTable row, x, y). Each piece is centred on x, y, one
            // pixel further left.
            DrawUtil.drawImageClipped(graphics, this.cornerImages[this.bodyTable[this.frameTable[size * 3]][0]], this.bodyTable[this.frameTable[size * 3]][1], this.bodyTable[this.frameTable[size * 3]][2], this.bodyTable[this.frameTable[size * 3]][3], this.bodyTable[this.frameTable[size * 3]][4], (this.frameTable[(size * 3) + 1] - (this.bodyTable[this.frameTable[size * 3]][3] / 2)) - 1, this.frameTable[(size * 3) + 2] - (this.bodyTable[this.frameTable[size * 3]][4] / 2));
        }
        graphics.setClip(0, 0, 240, 320);
        byte b = 0;
        int i = 6;
        for (int size2 = 0; size2 < this.menuLabels.length; size2++) {
            graphics.setColor(DrawUtil.colorWhite);
            if (size2 == this.menuIndex) {
                graphics.setColor(DrawUtil.colorCream);
            }
            // Labels form a right-hand column with 17 px spacing. The selected one is drawn in
            // cream.
            graphics.drawString(this.menuLabels[size2], 240 - (DrawUtil.charWidth * 3) - 8, 39 + (size2 * 17), DrawUtil.textAnchor);
        }
        graphics.setColor(DrawUtil.colorWhite);
        if (this.menuIndex == 4) {
            // cardCount is 1-based, and 0 means nothing is selected. The price shown is half of
            // column 8.
            if (this.cardCount > 0) {
                graphics.drawString(new StringBuffer(String.valueOf(this.animFrames2[this.cardCount - 1][8] / 2)).append("G").toString(), this.textX, this.textY, DrawUtil.textAnchor);
            }
            drawItemGroup(graphics, 6, 0, 0, 2);
        } else if (this.menuIndex == 5) {
            // actionIndex2 is 1-based, and 0 hides the price. The price shown is half of column 7.
            if (this.actionIndex2 > 0) {
                graphics.drawString(new StringBuffer(String.valueOf(this.equipTable[this.actionIndex2 - 1][7] / 2)).append("G").toString(), this.textX, this.textY, DrawUtil.textAnchor);
            }
            drawUnitList(graphics, 6, this.frameHeight, 1);
        } else if (this.menuIndex == 3) {
            graphics.drawString(new StringBuffer(String.valueOf(this.gold)).append("G").toString(), this.textX, this.textY, DrawUtil.textAnchor);
            for (int size3 = 0; size3 < this.groupTable[this.bufferState].length; size3++) {
                graphics.setClip(0, 0, 240, 320);
                // Scrolling window of 7 rows (offsets 0–6). With bufferSize 9, b is 3, rows 3–9
                // are shown, and the cursor sits on the bottom row.
                if (this.bufferSize > i) {
                    b = (byte) (this.bufferSize - i);
                }
                if (this.bufferSize == size3) {
                    graphics.setColor(DrawUtil.colorCream);
                    // The highlight is filled before the row's text so the text stays on top.
                    graphics.fillRect(6, 7 + ((size3 - b) * this.frameHeight), 118, 19);
                }
                if (size3 - b <= i && size3 >= b) {
                    // An even bufferState lists items (itemNames2, animFrames2). An odd one lists
                    // equipment (equipNames, equipTable).
                    if ((this.bufferState + 1) % 2 == 1) {
                        DrawUtil.drawStrokedTextAnchored(graphics, this.itemNames2[this.groupTable[this.bufferState][size3]], DrawUtil.colorCream, DrawUtil.colorBlack, 30, 25 + (this.frameHeight * (size3 - b)));
                        DrawUtil.drawStrokedTextAnchored(graphics, new StringBuffer(String.valueOf(this.animFrames2[this.groupTable[this.bufferState][size3]][8])).append("金").toString(), DrawUtil.colorCream, DrawUtil.colorBlack, 90, 25 + (this.frameHeight * (size3 - b)));
                        short s = this.animFrames2[this.groupTable[this.bufferState][size3]][0];
                        // Items whose column 0 is 3, 4 or 5 use the second 13 px icon at x 154.
                        // All others use x 141.
                        int i2 = (s <= 2 || s >= 6) ? 0 : 1;
                        if (size3 == this.bufferSize) {
                            drawItemStats(graphics, this.animFrames2[this.groupTable[this.bufferState][size3]][1]);
                        }
                        DrawUtil.drawImageClipped(graphics, this.iconImage, (i2 * 13) + 141, 0, 13, 20, 10, 8 + (this.frameHeight * (size3 - b)));
                    } else {
                        DrawUtil.drawStrokedTextAnchored(graphics, this.equipNames[this.groupTable[this.bufferState][size3]], DrawUtil.colorCream, DrawUtil.colorBlack, 30, 25 + (this.frameHeight * (size3 - b)));
                        DrawUtil.drawStrokedTextAnchored(graphics, new StringBuffer(String.valueOf(this.equipTable[this.groupTable[this.bufferState][size3]][7])).append("金").toString(), DrawUtil.colorCream, DrawUtil.colorBlack, 90, 25 + (this.frameHeight * (size3 - b)));
                        if (size3 == this.bufferSize) {
                            drawUnitInfo(this.groupTable[this.bufferState][size3], graphics);
                        }
                        // The icon is the slice of iconImage between breakpoints[t - 1] and
                        // breakpoints[t]. This needs equipTable[..][0] ≥ 1.
                        DrawUtil.drawImageClipped(graphics, this.iconImage, this.breakpoints[this.equipTable[this.groupTable[this.bufferState][size3]][0] - 1], 0, this.breakpoints[this.equipTable[this.groupTable[this.bufferState][size3]][0]] - this.breakpoints[this.equipTable[this.groupTable[this.bufferState][size3]][0] - 1], 20, 10, 8 + (this.frameHeight * (size3 - b)));
                    }
                }
            }
        } else {
            graphics.drawString(new StringBuffer(String.valueOf(this.gold)).append("G").toString(), this.textX, this.textY, DrawUtil.textAnchor);
            graphics.drawString("你要買些什麼？", 20, 320 - DrawUtil.lineHeight - this.scrollOffset2, 0);
        }
    }

    // keyframe animation playback; returns true once the last frame has been shown

    private boolean playFrameAnimation(Graphics graphics, int aseArg, int unused, int aswArg, int aslArg, int aselArg) {
        // A frame is a list of triples (animTable row, x offset, y offset). Each part is centred
        // on its offset plus aslArg.
        for (int i = 0; i < this.animFrames3[aseArg][this.animFrameIndex].length / 3; i++) {
            // Images load lazily by the name "s" + id and stay cached for later frames.
            if (this.cachedImages[this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][0]] == null) {
                this.cachedImages[this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][0]] = DrawUtil.loadImage(new StringBuffer("s").append(this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][0]).toString());
            }
            // animTable rows longer than 5 entries go through drawImageRegion.
            if (this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]].length > 5) {
                DrawUtil.drawImageRegion(graphics, this.cachedImages[this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][0]], this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][1], this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][2], this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][3], this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][4], aslArg + this.animFrames3[aseArg][this.animFrameIndex][(i * 3) + 1] + (-(this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][3] / 2)), (this.animFrames3[aseArg][this.animFrameIndex][(i * 3) + 2] - (this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][4] / 2)) + aselArg, 0);
            } else {
                DrawUtil.drawImageClipped(graphics, this.cachedImages[this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][0]], this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][1], this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][2], this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][3], this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][4], aslArg + this.animFrames3[aseArg][this.animFrameIndex][(i * 3) + 1] + (-(this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][3] / 2)), this.animFrames3[aseArg][this.animFrameIndex][(i * 3) + 2] - (this.animTable[this.animFrames3[aseArg][this.animFrameIndex][i * 3]][4] / 2));
            }
        }
        // A frame stays up until more than aswArg ms have passed since animStartTime. The caller
        // sets animStartTime before the first frame.
        if (System.currentTimeMillis() - this.animStartTime <= aswArg) {
            return false;
        }
        this.animFrameIndex++;
        // After the last frame the index wraps to 0 and true is returned once.
        if (this.animFrameIndex > this.animFrames3[aseArg].length - 1) {
            this.animFrameIndex = 0;
            return true;
        }
        this.animStartTime = System.currentTimeMillis();
        return false;
    }
}

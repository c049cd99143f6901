/*
 * Runs a tile-map role-playing game on a 240x320 MIDP screen: it loads maps and data tables from
 * /res resources, runs a small script language, plays grid-based turn battles, drives the item,
 * equipment, skill, shop and combine menus, and saves to RecordStore slots. Each screen has its
 * own paint and key-handler methods, and screens change when code writes DrawUtil.screenState (1
 * battle, 2 game menu, 4 shop, 5 combine, 6 after a lost battle, 0 when a menu, battle or script
 * ends). parseCommand reads one "name(arg,...)" command into commandArgs, and runScriptStep
 * executes it once per map frame, calling parseCommand again when it finishes. Battle, script and
 * menu code share fields such as charStats, enemyStats, commandArgs, commandPos and
 * selectedItemNo, so each screen relies on what the previous step left set. The constructor loads
 * the data tables; initState, loadMap and setupNewGame must run before the map is drawn or moved
 * on.
 */
package app.sprite;

import app.anim.Role;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import elrofen.ElrofenCanvas;
import javax.microedition.lcdui.Graphics;
import elrofen.DrawUtil;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class GameResources {
    private final int screenWidth;
    private final int screenHeight;
    private final int halfWidth;
    private final int halfHeight;
    private final int tileSize;
    private final int fontHeight;
    private final int lineHeight;
    private final byte stateLogo;
    private final byte stateMenu;
    private final byte stateMap;
    private final byte stateBattle;
    private final byte stateDialog;
    private final byte stateShop;
    private final byte stateStatus;
    private final byte stateItem;
    private final byte stateEquip;
    private final byte stateSkill;
    private final byte stateSave;
    private final byte stateLoad;
    private final byte stateOption;
    private final byte stateHelp;
    private final byte stateAbout;
    private final byte stateExit;
    private final byte stateLoading;
    private final byte stateGameOver;
    private final byte stateEnding;
    private final byte stateEvent;
    private final byte stateTransfer;
    private final byte stateNaming;
    private final byte stateInn;
    private final byte stateFormation;
    private final byte stateSystem;
    private final byte statePause;
    private final int keyUp;
    private final int keyDown;
    private final int keyLeft;
    private final int keyRight;
    private final int keyFire;
    private final int keyNum0;
    private final int keyNum1;
    private final int keyNum2;
    private final int keyNum3;
    private final int keyNum4;
    private final int keyNum5;
    private final int keyNum6;
    private final int keyNum7;
    private final int keyNum8;
    private final int keyNum9;
    private final int keyStar;
    private final int keyPound;
    private final int softKeyLeft;
    private final int softKeyRight;
    private final int keyClear;
    private final int menuX;
    private final int menuY;
    private final int menuWidth;
    private final int colorBlack;
    private final int colorWhite;
    private final int colorRed;
    private final int colorGreen;
    private final int colorBlue;
    private final int colorYellow;
    private final int colorGray;
    private final int colorDarkBlue;
    private final int colorBorder;
    private final int colorBackground;
    private final int colorHighlight;
    private final int colorShadow;
    private final int colorText;
    private final int colorTitle;
    private final int colorHp;
    private final int colorMp;
    private final int colorExp;
    private final int colorGold;
    private final int colorMenu;
    private final int colorCursor;
    private final int colorFrame;
    private final int colorPanel;
    private final int colorDisabled;
    private final int colorSelected;
    private final int colorWarning;
    private final int colorDamage;
    private final int colorHeal;
    private final int colorOutline;
    private final int colorWindow;
    private byte[] saveBuffer;
    int cameraX;
    int cameraY;
    int mapWidth;
    int mapHeight;
    public static Image[] tileImages;
    private Role[] partyRoles;
    private boolean paused;
    private boolean soundEnabled;
    boolean inMenu;
    boolean inDialog;
    boolean inShop;
    private boolean gameOver;
    private boolean loading;
    private boolean saving;
    private boolean scrolling;
    private boolean fading;
    private boolean shaking;
    private boolean flashing;
    private boolean autoBattle;
    boolean showMap;
    private boolean keyHeld;
    private boolean keyReleased;
    boolean dialogDone;
    private boolean eventRunning;
    boolean moving;
    private boolean blocked;
    private int dialogIndex;
    private byte[] eventFlags;
    private byte[] switchFlags;
    private byte direction;
    private boolean[] chestOpened;
    byte partySize;
    public boolean running;
    long lastFrameTime;
    public boolean exitRequested;
    private int encounterSteps;
    private String[] dialogLines;
    private boolean dialogWaiting;
    short[][] mapLayers;
    private short[][] collisionMap;
    byte[][] mapData;
    byte[][] eventMap;
    int mapId;
    private int previousMapId;
    int playerX;
    int playerY;
    private int targetX;
    private long timerStart;
    private int targetY;
    private int scrollX;
    private int scrollY;
    private int shakeOffset;
    private long battleStartTime;
    int battleTurn;
    int battleState;
    int targetIndex;
    int selectedSkill;
    int selectedItem;
    private int damageValue;
    private long messageTime;
    int effectFrame;
    private int[] damageNumbers;
    short[][] enemyGroups;
    int enemyCount;
    public Role[] battleRoles;
    private int experienceGained;
    private byte[][] enemyData;
    private byte[] dropItems;
    byte cursorIndex;
    short[][] itemData;
    short[] itemPrices;
    private int[][] shopStock;
    int[] equipment;
    private final int[][][] animationFrames;
    private int[][] skillLevels;
    int[] learnedSkills;
    private int[] statBonuses;
    short questProgress;
    int menuCursor;
    int menuScroll;
    public static Image[] fontImages;
    private Image windowImage;
    Image faceImage;
    Image[] effectImages;
    private Image mapBuffer;
    private Image titleImage;
    Image battleBackground;
    private Image[] iconImages;
    private byte menuState;
    private byte subMenuState;
    private byte shopMode;
    private byte itemMode;
    private byte equipSlot;
    private byte saveSlot;
    private byte optionIndex;
    private byte formationIndex;
    private byte messageSpeed;
    private final int[] levelTable;
    short[][] npcData;
    private int npcCount;
    short[][] eventData;
    short[] eventQueue;
    int eventIndex;
    int eventStep;
    int eventTimer;
    String messageText;
    int messageX;
    int messageY;
    private byte choiceIndex;
    private byte choiceCount;
    private byte weather;
    private static byte volumeLevel;
    private byte transferType;
    private Role[] summonedRoles;
    private String[] helpLines;
    private byte helpPage;
    private byte fadeStep;
    private byte fadeMode;
    private int[][] teleportPoints;
    private byte shopType;
    private String[][] npcDialogs;
    private int npcTalking;
    private byte blinkCounter;
    private int animationTick;
    private static String[] jobNames;
    private int textScroll;
    private int textLength;
    private byte[][] tileAttributes;
    private byte[][] tileAnimations;
    private byte[][] enemyFormations;
    private byte[][] treasureData;
    byte[] partyOrder;
    int partyLeader;
    short[] inventory;
    public static int currentMusic = 0;
    public static int nextMusic;
    short[] keyItems;
    short[] equipItems;
    final byte[] statusIcons;
    int touchX;
    int touchY;
    short[][] monsterStats;
    short[][] monsterSkills;
    short[][][] battleAnimations;
    short[][][] spriteFrames;
    int battleRewardExp;
    int battleRewardGold;
    int battleResult;
    int escapeRate;
    private int loadProgress;
    private int loadTotal;
    private int loadStep;
    long saveTime;
    private int saveSlotCount;
    int gameState;
    String mapName;
    private byte[][] saveSlots;
    int previousState;
    byte vehicle;
    int storyProgress;
    short[][] doorData;
    int doorCount;
    long playTimeStart;
    private int playTimeSeconds;
    private String[] menuItems;
    private String[] battleCommands;
    private String[] optionLabels;
    private int[] optionValues;
    private String[] statusLabels;
    private String[] equipLabels;
    String[] skillDescriptions;
    private String confirmText;
    String titleText;
    String[] enemyNames;
    String[] roleNames;
    final String[] slotLabels;
    private String yesText;
    private String noText;
    private String[] itemDescriptions;
    String[] spellNames;
    String[] questNames;
    private byte questIndex;
    String[] tipTexts;
    short maxItems;
    private long lastKeyTime;
    private int keyRepeatCount;
    private int heldKey;
    private int pressedKey;
    short[][] shopItems;
    int shopItemCount;
    private int[] keyStates;

    static {
        // Ten story variables shared by every instance; scripts read and write them through
        // storyVarIndex, and initState replaces the array with a fresh one.
        storyValues = new int[10];
        // Labels for stats, status effects, special effects and elements
        attributeNames = new String[]{"HP", "MP", "\u653b\u64ca", "\u9632\u79a6", "\u654f\u6377", "\u7cbe\u795e", "\u6bd2",
                "\u778e\u76f2", "\u9ebb\u75f9", "\u6c89\u9ed8", "\u6230\u9b25\u4e0d\u80fd", "\u91cd\u64ca",
                "\u53bb\u8655\u7570\u5e38\u72c0\u614b", "\u53ec\u559a", "\u5fa9\u6d3b", "\u5077\u76dc",
                "\u66ab\u505c\u4e00\u56de\u5408", "\u5438\u8840", "\u9632\u79a6\u7121\u8996",
                "\u9b54\u6cd5\u50b7\u5bb3\u5438\u6536", "\u7269\u7406\u50b7\u5bb3\u5438\u6536",
                "\u56de\u5fa9\u6548\u679c\u589e\u52a0", "\u64ca\u9b54\u6cd5\u6548\u679c\u589e\u52a0",
                "\u5168\u9b54\u6cd5\u6548\u679c\u589e", "\u7570\u5e38\u514d\u75ab", "\u98a8", "\u706b", "\u5730",
                "\u96fb", "\u51b0"};
    }

    /**
     * Fixes the layout constants, builds the fixed lookup tables and empty working arrays, and
     * ends by reading /res/data.bin. Because of that order, skillData, itemTable, equipTable,
     * enemyBaseStats and comboTable exist when the constructor returns, and initState can size the
     * item and equipment counts from them.
     */
    public GameResources(ElrofenCanvas canvas) {
        this.canvas = canvas;
        // The drawing code below uses the literals 240, 320, 120 and 160 directly, so changing
        // these four fields alone moves nothing on screen.
        screenWidth = 240;
        screenHeight = 320;
        halfWidth = 120;
        halfHeight = 160;
        tileSize = 16;
        fontHeight = 16;
        lineHeight = 17;
        margin = 10;
        // Screen state codes, each distinct, from 0 to 25; the methods below switch screens by
        // writing literal values into DrawUtil.screenState rather than reading these fields.
        stateLogo = 7;
        stateMenu = 3;
        stateMap = 0;
        stateBattle = 1;
        stateDialog = 5;
        stateShop = 4;
        stateStatus = 2;
        stateItem = 8;
        stateEquip = 9;
        stateSkill = 10;
        stateSave = 11;
        stateLoad = 12;
        stateOption = 13;
        stateHelp = 14;
        stateAbout = 15;
        stateExit = 16;
        stateLoading = 17;
        stateGameOver = 6;
        stateEnding = 18;
        stateEvent = 19;
        stateTransfer = 20;
        stateNaming = 21;
        stateInn = 22;
        stateFormation = 23;
        stateSystem = 24;
        statePause = 25;
        // Negative codes for the four directions, fire, the two soft keys and clear; the key
        // handlers below test the small codes 1 (up), 2 (down), 3 (left), 4 (right), 5 (confirm)
        // and 7 (back) together with keypad digits instead.
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyFire = -5;
        // These are the character codes of '0' to '9', '*' and '#'; the handlers compare against
        // 50, 52, 53, 54 and 56, which are '2', '4', '5', '6' and '8'.
        keyNum0 = 48;
        keyNum1 = 49;
        keyNum2 = 50;
        keyNum3 = 51;
        keyNum4 = 52;
        keyNum5 = 53;
        keyNum6 = 54;
        keyNum7 = 55;
        keyNum8 = 56;
        keyNum9 = 57;
        keyStar = 42;
        keyPound = 35;
        softKeyLeft = -6;
        softKeyRight = -7;
        keyClear = -8;
        // Menu origin and width; the menu drawing below places its text through margin, textX and
        // textY instead.
        menuX = 10;
        menuY = 10;
        menuWidth = 220;
        // Colours are 0xRRGGBB values; the painting code takes its colours from DrawUtil, so these
        // fields only document the palette.
        colorBlack = 0x000000;
        colorWhite = 0xFFFFFF;
        colorRed = 0xFF0000;
        colorGreen = 0x00FF00;
        colorBlue = 0x0000FF;
        colorYellow = 0xFFFF00;
        colorGray = 0x808080;
        colorDarkBlue = 0x000080;
        colorBorder = 0xC0C0C0;
        colorBackground = 0x000040;
        colorHighlight = 0xFFFFFF;
        colorShadow = 0x404040;
        colorText = 0xFFFFFF;
        colorTitle = 0xFFFF00;
        colorHp = 0xFF0000;
        colorMp = 0x0000FF;
        colorExp = 0x00FF00;
        colorGold = 0xFFCC00;
        colorMenu = 0x000080;
        colorCursor = 0xFFFF00;
        colorFrame = 0xC0C0C0;
        colorPanel = 0x000040;
        colorDisabled = 0x808080;
        colorSelected = 0xFFFF00;
        colorWarning = 0xFF8000;
        colorDamage = 0xFF0000;
        colorHeal = 0x00FF00;
        colorOutline = 0x000000;
        colorWindow = 0x000080;
        // Final arrays must be assigned in the constructor; they are created empty here and never
        // grow.
        animationFrames = new int[0][][];
        levelTable = new int[0];
        statusIcons = new byte[0];
        slotLabels = new String[0];
        bgmVolume = 100;
        typeId = 0;
        configValue = 0;
        configByte = 0;
        modeByte = 0;
        presetCode = 0;
        presetIndex = 0;
        kindTwenty = 20;
        hasSaved = 0;
        nullFlag = 0;
        elementCount = 0;
        blockSize = 16;
        cellBorder = 1;
        frameCount = 0;
        viewWidth = 240;
        viewHeight = 320;
        actionCount = 9;
        frameStep = 1;
        fixedMode = 0;
        fixedLayer = 0;
        fixedKind = 0;
        fixedStep = 0;
        // Stage numbers index mapNames; stage 5 ("0-1") is one that checkEncounter skips.
        mapNames = new String[] {"0-0", "", "", "", "", "0-1"};
        // One background number per stage: startScriptedBattle and startRandomBattle load the
        // image "mf" followed by battleBackIds[currentStage], so this array needs an entry for
        // every stage index that can become current.
        battleBackIds = new byte[] {0, 0, 0, 0, 0, 1};
        // setupNewGame sets equipCounts to 1 at each of these 1-based equipment numbers, so
        // equipment 1 to 4 start in the bag.
        startEquipIds = new int[] {1, 2, 3, 4};
        // Per member and level: experience needed, max HP, max MP, then the stats 4 to 7.
        memberLevelTable = new int[][][] {
            {{0, 80, 0, 12, 5, 10, 3}, {30, 95, 0, 15, 7, 12, 4}, {80, 110, 0, 18, 9, 14, 5}, {160, 125, 0, 21, 11, 16, 6}, {32767, 140, 0, 24, 13, 18, 7}},
            {{0, 60, 30, 6, 3, 8, 12}, {30, 70, 38, 7, 4, 9, 15}, {80, 80, 46, 8, 5, 10, 18}, {160, 90, 54, 9, 6, 11, 21}, {32767, 100, 62, 10, 7, 12, 24}},
            {{0, 100, 0, 14, 8, 7, 2}, {30, 118, 0, 17, 10, 8, 3}, {80, 136, 0, 20, 12, 9, 4}, {160, 154, 0, 23, 14, 10, 5}, {32767, 172, 0, 26, 16, 11, 6}}};
        // Indexed by unit 1's level minus one. drawSkillList lists that many skill slots, so level
        // 3 shows 3 slots. applyBattleRewards announces a new skill when the count changes from
        // the previous level; at level 3 it names skillNames[3 - 1] = skillNames[2]. Levels 2 and
        // 4 add nothing. The array has five entries, so a unit-1 level above 5 would read past the
        // end.
        skillCountByLevel = new int[] {2, 2, 3, 3, 4};
        // Shop stocks for command 3(n): even n lists item indexes, odd n equipment indexes.
        shopStockLists = new byte[][] {{0, 1, 2, 3}, {0, 1, 2, 3, 4, 5, 15, 39}};
        // Equipment type per slot and member: melee weapon, ranged weapon, ammunition, armour.
        slotEquipTypes = new byte[][] {{1, 2, 3, 8}, {4, 2, 3, 9}, {1, 6, 7, 8}};
        // Pixel x edges of the equipment icon strips in the "goods" image: type t (1-based) spans
        // breakpoints[t - 1] up to breakpoints[t], 14 px wide, so type 3 is drawn from x 28 to 42.
        // Every equipment type used here must stay between 1 and 9.
        breakpoints = new int[] {0, 14, 28, 42, 56, 70, 84, 98, 112, 126};
        // animFrames indexes of the five battle command buttons, in selectedCommand order.
        // startMemberTurn rewrites entry 2 as 3 plus the acting member so that button shows who
        // acts, and startRandomBattle restores all five values.
        commandAnims = new int[] {1, 2, 3, 6, 7};
        // Names for party rows 0 to 2; the order must match the rows of charStats, inParty and
        // memberLevelTable, since messages index all of them with the same number.
        unitNames = new String[] {"主角", "法師", "戰士"};
        // Order matters: handleGameMenuKey treats listCursor 0 as the item list, 1 as equipment, 2
        // as skills, 3 as save and 4 as load.
        mainMenuLabels = new String[] {"物品", "裝備", "技能", "保存", "讀取"};
        // Equipment-page actions: subCursor 0 moves into the slot rows, 1 runs autoEquipBest, 2
        // moves into the slot rows in unequip mode. Its length is also where slot positions begin
        // inside subCursor, so slot s sits at subCursor 3 + s.
        actionNames = new String[] {"裝備", "最強", "卸下"};
        // Equipment page: one-character labels of stats 4..7 under the portrait, and the level,
        // experience, HP and MP (stat columns captionColumns) at the top.
        statLabels = new String[] {"攻", "防", "敏", "精"};
        captionList = new String[] {"等級", "經驗", "HP", "MP"};
        captionColumns = new int[] {0, 1, 2, 3};
        // Two lines drawn in the top right corner of the item list (drawItemList mode 0) and of
        // the equipment pick list.
        hintLines = new String[] {"確定", "返回"};
        // Shop options 0..2: buy, sell items, sell equipment.
        menuLabels = new String[] {"買東西", "賣物品", "賣裝備"};
        // Item categories 1..6 (itemTable[i][0] - 1): restore, cure, materials, misc, key
        // items (not for sale), permanent stat rise.
        itemCategoryNames = new String[] {"恢復", "解除", "材料", "雜物", "重要物品", "提升"};
        // Skill target types 1..4 (skillData[i][0] - 1).
        targetNames = new String[] {"我方單體", "我方全體", "敵方單體", "敵方全體"};
        // One source rectangle {cornerImages index, x, y, width, height}: the 240x160 region at
        // the top left of image "k".
        menuPieces = new short[][] {{0, 0, 0, 240, 160}};
        // One frame triple {menuPieces row 0, x 121, y 80}. The piece is centred with one extra
        // pixel to the left, so it lands at x 121 - 120 - 1 = 0 and y 80 - 80 = 0, covering the
        // upper half of the screen.
        frameTable = new short[] {0, 121, 80};
        // Source rectangles in battleImage ("fb"); drawFrame reads entries 1 to 4 as x, y, width,
        // height. None has more than five entries, so drawFrame always draws them through
        // drawImageClipped.
        battleHudPieces = new short[][] {{0, 0, 0, 240, 40}, {0, 0, 40, 40, 30}, {0, 40, 40, 44, 34}, {0, 0, 70, 16, 8}};
        // animFrames[anim][frame] is a list of {battleHudPieces row, x, y} triples centred on x,
        // y. Anim 0 is the HUD band: piece 0, 240x40, centred at (120, 300), covers y 280 to 320.
        // The command buttons use frames 1 (up) and 2 (pressed), anim 8 is the command cursor, 9
        // and 10 sit beside the HP and MP digits, and anims 3 + member are also drawn as frame 0
        // when that member cannot use the weapon command.
        animFrames = new short[][][] {{{0, 120, 300}}, {{1, 24, 300}, {1, 24, 300}, {1, 24, 302}},
            {{1, 71, 300}, {1, 71, 300}, {1, 71, 302}}, {{2, 118, 300}, {1, 118, 300}, {1, 118, 302}},
            {{2, 118, 300}, {1, 118, 300}, {1, 118, 302}}, {{2, 118, 300}, {1, 118, 300}, {1, 118, 302}},
            {{1, 165, 300}, {1, 165, 300}, {1, 165, 302}}, {{2, 212, 300}, {1, 212, 300}, {1, 212, 302}},
            {{2, 24, 300}, {2, 24, 300}}, {{3, 8, 4}}, {{3, 8, 4}}};
        // Effect pieces {image "s"+n, x, y, w, h, mirrored}, and per effect its frames of piece triples.
        effectPieces = new short[][] {{0, 0, 0, 32, 32, 0}, {1, 0, 0, 32, 32, 0}};
        // Every one of the 22 effects gets a single frame with one part at offset (0, 0): effect 0
        // uses piece 1 (image "s1"), the others piece 0 ("s0"). With one frame, playEffect reports
        // the effect finished as soon as frameMillis have passed.
        effectFrames = new short[22][][];
        for (int n = 0; n < 22; n++) effectFrames[n] = new short[][] {{(short) (n == 0 ? 1 : 0), 0, 0}};
        // Grid cells of the three scripted-battle enemies; startScriptedBattle overwrites them,
        // and runEnemyTurn reads them to put an enemy back on its row after it lunges.
        enemyCells = new byte[] {5, 6, 7};
        random = new Random();
        // One byte per party row: 1 means the member is in the party. Menus, battle turns, saving
        // and drawing all skip rows that are not 1.
        inParty = new byte[3];
        // Party roles 0 to 2; loadMap fills them from roleTemplates or reuses existing ones, and
        // player is always memberRoles[0].
        memberRoles = new Role[3];
        // At most three enemies per battle; null marks an empty slot, and resetBattle clears all
        // three.
        enemyUnits = new Role[3];
        // Row 1 caches the player's pixel position and row 3 unit 1's. When the player enters a
        // new tile, checkEncounter copies row 1 to row 0 and row 3 to row 2, and paintMap walks
        // unit 1 toward row 0 and unit selectedSlot toward row 2, so followers trail one tile
        // behind.
        trailPositions = new int[4][2];
        // Party pixel positions read from a save by readSaveRecord; loadMap mode 1 places each
        // party unit there.
        savedPositions = new short[3][2];
        // Each member's last command starts as defend (1), which keeps no target mask, so the
        // first attack or weapon uses the member's default mask (stat 33 or 35).
        lastCommands = new int[][] {{1, 0, 0}, {1, 0, 0}, {1, 0, 0}};
        // Defence that enemy physical hits subtract in calcDamage. startMemberTurn resets it to
        // stat 5 each turn and the defend command doubles it, so the doubling lasts until that
        // member's next turn.
        memberDefence = new short[3];
        // Images "k" and "k2", loaded by openGameMenu or openShop and released by closeGameMenu or
        // closeShop.
        cornerImages = new Image[2];
        // Indexed by the image number in effectPieces column 0, so every image number there must
        // stay below effectPieces.length.
        cachedImages = new Image[effectPieces.length];
        // Slot 0 holds the command name and slots 1 to 15 its arguments; a command with more than
        // 15 arguments would overflow it.
        commandArgs = new String[16];
        // Battle log filled by addLog during applyBattleRewards; logCount is the number of lines
        // held.
        messages = new String[16];
        // Read by the battle screen before any battle sets them: the party acts first, a random
        // battle can be fled, and the texts start empty.
        isPartyTurn = true;
        canEscape = true;
        statusText = "";
        damageSuffix = "";
        caption = "";
        // Entries 0 and 1 are the chosen ingredient indexes and entry 2 the resulting item index,
        // all 0-based.
        combineItems = new int[3];
        // One byte per stage; handleSelection sets bit n when a once-per-stage event with number n
        // runs.
        flagBits = new byte[mapNames.length];
        // Continuing a saved game skips initState, and readSaveRecord fills these in place.
        pendingRoleToggles = new short[mapNames.length];
        stageRoleBits = new short[mapNames.length];
        // Columns: 0 level, 1 experience, 2 HP, 3 MP, 4 attack power, 5 defence, 6 hit and
        // critical base, 7 skill power, 9 critical bonus, 10 to 13 status chances, 16 and 17
        // absorb divisors, 18 heal bonus, 19 and 20 skill damage bonus, 21 element mask, 23 hit
        // outcome, 24 damage taken, 25 max HP, 26 max MP, 27 to 30 equipped items, 31 status bits,
        // 32 buff bits, 33 melee mask, 34 ranged power, 35 ranged mask.
        charStats = new short[3][36];
        // The battle grid is 5 columns by 3 rows, 15 cells numbered row by row; a target mask uses
        // bit row * 5 + col. topRowMask 0x1F covers bits 0 to 4 (row 0), bottomRowMask 0x7C00 bits
        // 10 to 14 (row 2).
        gridCols = 5;
        gridRows = 3;
        topRowMask = 0x1F;
        bottomRowMask = 0x7C00;
        // With cells 40 px wide from (20, 90), the grid spans x 20 to 220 and y 90 to 210.
        cellSize = 40;
        gridX = 20;
        gridY = 90;
        // Pixels scrollTo moves the camera per call on each axis.
        cameraSpeed = 4;
        // In unitLayer, bit 5 (value 32) marks a cell holding a party mask whose bits 0 to 2 name
        // the members on it; cells without that bit hold a single unit slot plus one.
        partyMaskBit = 5;
        // equipTable column 4 holds an equipment's effect code and column 5 its amount or chance.
        equipEffectColumn = 4;
        // Party row that paintMap walks toward trailPositions row 2.
        selectedSlot = 2;
        // All bits set, so drawSkillList lists every skill slot the level allows.
        availableMask = -1;
        // Row height in the shop buy list and the sell-equipment list.
        listRowHeight = 20;
        // Point where prices, gold and the selected entry's cost are drawn.
        textX = 120;
        textY = 60;
        bottomMargin = 4;
        // Start positions of the two lines of the "m" title command: the first line enters from
        // the left, the second from the right.
        titleTopX = -50;
        titleBottomX = 250;
        // Must stay last: loading fills the tables used by everything else, and it runs after all
        // the fixed arrays above exist.
        loadDataTables("/res/data.bin");
    }

    // Key input and menu cursors, the slot and item helpers, the attack and tile-event logic,
    // and the drawing of frames.
   private final int bgmVolume;
   /**
    * Tile window written by paintMap and scanned by resolveTileEvent. paintMap sets it twice; the
    * second pass leaves the window with a five-tile margin, so collision checks after drawing
    * cover that wider area.
    */
   int visibleColEnd;
   int visibleRowEnd;
   int visibleColStart;
   /**
    * Set on a save confirm; while set, handleGameMenuKey ignores every key, and paintGameMenu
    * clears it after running the save.
    */
   private boolean isConfirmed;
   private boolean inSubMenu;
   /**
    * Set once an item of a usable category has been picked from the item list; the next confirm on
    * the main menu applies it to activeRole.
    */
   private boolean choosingItemTarget;
   private boolean choosingSkillTarget;
   /**
    * While set, confirming on a slot row unequips it instead of opening the pick list.
    */
   boolean unequipMode;
   /**
    * Shared by drawFadeOut, which counts it up, and drawFadeIn, which counts it down.
    */
   byte fadeBandStep;
   /**
    * Set when a map link or script transfer starts the circular wipe; paintTransition clears it
    * when the wipe has opened again.
    */
   public boolean transitionPending;
   long transitionStartTime;
   /**
    * Per-row and per-column multipliers used by setScrollOffset to derive camera offsets.
    */
   int spriteIndex;
   int frameDelay;
   short[][] extraTable;
   private String[] textLines;
   /**
    * Highlighted row of the main menu, 0 to mainMenuLabels.length - 1.
    */
   private byte listCursor;
   /**
    * Link and arrival point kept between resolveTileEvent and paintTransition, which loads the map
    * and places the player there.
    */
   int targetLinkIndex;
   int arrivalX;
   int arrivalY;
   int counter;
   short[][] battleHudPieces;
   short[][][] animFrames;
   /**
    * Time of the last save or load confirm; paintGameMenu measures its 300 ms delay and 1300 ms
    * message from it.
    */
   long actionTime;
   private String[] mainMenuLabels;
   private String infoText;
   private String damageSuffix;
   private String[] messages;
   int equipEffectColumn;

   private void updateViewport(int x, int y, int width, int height) {
   }

   /**
    * Callers must keep logCount below 16, the length of messages. After a won battle, paintBattle
    * shows messages[logCount - 1] and each confirm press lowers logCount, so the lines appear
    * newest first.
    */
   private void addLog(String line) {
      // logCount is the next free index and therefore the count of lines stored.
      this.messages[this.logCount] = line;
      ++this.logCount;
   }

   /**
    * menuScreen values: 0 main menu, 1 item list, 2 skill list, 4 save slots, 5 load slots, 10
    * equipment page of activeRole, 20 equipment pick list for one slot. Keys: 1 or 50 up, 2 or 56
    * down, 5, 6 or 53 confirm, 7 back.
    */
   public void handleGameMenuKey(int key) {
      // All keys are ignored while isConfirmed is set. 50, 56 and 53 are the MIDP keypad codes for
      // '2', '8' and '5'. menuScreen selects the screen that the keys act on.
      if (!this.isConfirmed) {
         switch (key) {
            case 1:
            case 50:
               switch (this.menuScreen) {
                  case 0:
                     if (this.inSubMenu) {
                        // While a member is being chosen, up and down cycle activeRole through
                        // rows whose inParty entry is 1.
                        this.prevSlot();
                     } else {
                        // Wraps from the first row to the last, so pressing up at 0 lands on 4.
                        --this.listCursor;
                        if (this.listCursor < 0) {
                           this.listCursor = (byte)(this.mainMenuLabels.length - 1);
                        }

                     }
                     break;
                  case 1:
                     // itemCursor and skillCursor stop at the ends. listCursor, subCursor,
                     // equipListCursor and DrawUtil.selectedSaveSlot wrap around.
                     if (this.itemCursor > 0) {
                        --this.itemCursor;
                     }
                     break;
                  case 2:
                     if (this.skillCursor > 0) {
                        --this.skillCursor;
                     }
                     break;
                  case 4:
                  case 5:
                     // The save cursor wraps over all slots in DrawUtil.slotFilled, which is also
                     // what drawSaveSlots draws.
                     DrawUtil.selectedSaveSlot = (byte)(DrawUtil.selectedSaveSlot - 1);
                     if (DrawUtil.selectedSaveSlot < 0) {
                        DrawUtil.selectedSaveSlot = (byte)(DrawUtil.slotFilled.length - 1);
                     }
                     break;
                  case 10:
                     // Once the cursor has moved past the action names it walks the equipment
                     // slots; otherwise it wraps among the three actions.
                     if (this.subCursor >= this.actionNames.length) {
                        this.retreatSlot();
                     } else {
                        --this.subCursor;
                        if (this.subCursor < 0) {
                           this.subCursor = (byte)(this.actionNames.length - 1);
                        }
                     }
                     break;
                  case 20:
                     // equipRowCount is the row count drawEquipList found on the last paint, so
                     // the wrap matches what was drawn.
                     --this.equipListCursor;
                     if (this.equipListCursor < 0) {
                        this.equipListCursor = (byte)(this.equipRowCount - 1);
                     }
               }
               break;
            case 2:
            case 56:
               switch (this.menuScreen) {
                  case 0:
                     if (this.inSubMenu) {
                        this.nextSlot();
                     } else {
                        ++this.listCursor;
                        if (this.listCursor > this.mainMenuLabels.length - 1) {
                           this.listCursor = 0;
                        }
                     }
                     break;
                  case 1:
                     // itemListRows is written by drawItemList while painting, so the limit is the
                     // row count of the last painted list.
                     if (this.itemCursor < this.itemListRows - 1) {
                        ++this.itemCursor;
                     }
                     break;
                  case 2:
                     if (this.skillCursor < this.menuRows - 1) {
                        ++this.skillCursor;
                     }
                     break;
                  case 4:
                  case 5:
                     DrawUtil.selectedSaveSlot = (byte)(DrawUtil.selectedSaveSlot + 1);
                     if (DrawUtil.selectedSaveSlot > DrawUtil.slotFilled.length - 1) {
                        DrawUtil.selectedSaveSlot = 0;
                     }
                     break;
                  case 10:
                     if (this.subCursor >= this.actionNames.length) {
                        this.advanceSlot();
                     } else {
                        ++this.subCursor;
                        if (this.subCursor >= this.actionNames.length) {
                           this.subCursor = 0;
                        }
                     }
                     break;
                  case 20:
                     ++this.equipListCursor;
                     if (this.equipListCursor > this.equipRowCount - 1) {
                        this.equipListCursor = 0;
                     }
               }
               break;
            case 5:
            case 6:
            case 53:
               switch (this.menuScreen) {
                  case 0:
                     // The first confirm on equipment opens member selection; the second opens the
                     // equipment page for the member chosen.
                     if (this.listCursor == 1) {
                        if (!this.inSubMenu) {
                           this.inSubMenu = true;
                        } else {
                           this.menuScreen = 10;
                        }
                     } else if (this.listCursor == 0) {
                        // While a slot is being chosen, confirm applies the entry to activeRole and
                        // clears both flags.
                        if (this.choosingItemTarget) {
                           this.applyItemEffect(this.activeRole, this.selectedItemNo - 1, 0, 1);
                           this.choosingItemTarget = false;
                           this.inSubMenu = false;
                           this.menuScreen = 1;
                           return;
                        }

                        // Without a pending item the confirm just opens the item list.
                        this.menuScreen = 1;
                     } else if (this.listCursor == 2) {
                        if (this.choosingSkillTarget) {
                           this.applySupportSkill(this.activeRole);
                           this.choosingSkillTarget = false;
                           this.inSubMenu = false;
                           this.menuScreen = 2;
                           return;
                        }

                        // Screen 2 opens only when inParty[1] is 1.
                        if (this.inParty[1] == 1) {
                           this.menuScreen = 2;
                        }
                     } else if (this.listCursor == 3) {
                        // Opens the save slots; the actual save waits for a confirm on that
                        // screen.
                        this.menuScreen = 4;
                        this.noop();
                     } else if (this.listCursor == 4) {
                        this.menuScreen = 5;
                        this.noop();
                     }
                     break;
                  case 1:
                     // Only entries of type 0 or 5 (column 0 minus 1) lead to slot selection.
                     // selectedItemNo is used as a 1-based index.
                     if (this.itemTable[this.selectedItemNo - 1][0] - 1 == 0 || this.itemTable[this.selectedItemNo - 1][0] - 1 == 5) {
                        this.menuScreen = 0;
                        this.inSubMenu = true;
                        this.choosingItemTarget = true;
                     }
                     break;
                  case 2:
                     // Only ally skills (type code below 2) can be cast from the menu, and only
                     // when unit 1's MP covers the cost in column 9; enemy-target skills do
                     // nothing here.
                     if (this.skillData[this.chosenSkill][0] - 1 < 2 && this.charStats[1][3] >= this.skillData[this.chosenSkill][9]) {
                        this.menuScreen = 0;
                        this.inSubMenu = true;
                        this.choosingSkillTarget = true;
                     }
                     break;
                  case 4:
                     // The save runs inside paintGameMenu once 300 ms have passed since
                     // actionTime.
                     this.isConfirmed = true;
                     this.actionTime = System.currentTimeMillis();
                     break;
                  case 5:
                     // Only a filled slot starts a load; paintGameMenu then calls loadMap in mode
                     // 1 after 300 ms.
                     if (DrawUtil.slotFilled[DrawUtil.selectedSaveSlot] == 1) {
                        this.isReady = true;
                     }

                     this.actionTime = System.currentTimeMillis();
                     break;
                  case 10:
                     // In unequip mode, confirm unequips slot subCursor - actionNames.length.
                     // Entries 0 and 2 move the cursor into the slot part, and entry 2 also turns
                     // unequipMode on.
                     if (this.unequipMode) {
                        // Slot index is subCursor minus the three action rows, so subCursor 4
                        // unequips slot 1.
                        this.unequipItem(this.subCursor - this.actionNames.length);
                     } else if (this.subCursor != 0 && this.subCursor != 2) {
                        if (this.subCursor >= this.actionNames.length) {
                           // Outside unequip mode, confirming on a slot row opens the pick list
                           // for that slot.
                           this.menuScreen = 20;
                        } else if (this.subCursor == 1) {
                           // Entry 1 equips the highest-numbered matching equipment in every slot
                           // of activeRole.
                           this.autoEquipBest();
                        }
                     } else {
                        if (this.subCursor == 2) {
                           this.unequipMode = true;
                        }

                        // Moves the cursor onto slot 0, the first position after the action rows.
                        this.subCursor = (byte)this.actionNames.length;
                     }
                     break;
                  case 20:
                     // selectedEquipNo is the 1-based equipment number drawEquipList marked under
                     // the cursor; 0 makes equipItem do nothing. The screen stays on the pick list
                     // afterwards.
                     this.equipItem(this.selectedEquipNo, this.subCursor - this.actionNames.length);
               }
               break;
            case 7:
               switch (this.menuScreen) {
                  case 0:
                     // Back unwinds one level at a time: pending entry, pending skill, slot
                     // selection, then closeGameMenu.
                     if (this.choosingItemTarget) {
                        this.choosingItemTarget = false;
                     } else if (this.choosingSkillTarget) {
                        this.choosingSkillTarget = false;
                     } else if (this.inSubMenu) {
                        this.inSubMenu = false;
                     } else {
                        this.closeGameMenu();
                     }
                     break;
                  case 1:
                  case 4:
                  case 5:
                     this.menuScreen = 0;
                     break;
                  case 2:
                     this.menuScreen = 0;
                     break;
                  case 10:
                     // Back from a slot row returns to the action rows and leaves unequip mode.
                     if (this.subCursor >= this.actionNames.length) {
                        this.subCursor = 0;
                        this.unequipMode = false;
                     } else {
                        this.menuScreen = 0;
                     }
                     break;
                  case 20:
                     // Clearing the cursor and selection keeps the slot detail on the equipment
                     // page from showing the entry last highlighted in the list.
                     this.menuScreen = 10;
                     this.equipListCursor = 0;
                     this.selectedEquipNo = 0;
               }
         }

      }
   }

   /**
    * The recursion stops only on a slot whose inParty entry is 1, so at least one entry must be
    * 1.
    */
   private void nextSlot() {
      ++this.activeRole;
      if (this.activeRole > this.inParty.length - 1) {
         this.activeRole = 0;
      }

      if (this.inParty[this.activeRole] != 1) {
         this.nextSlot();
      }

   }

   /**
    * Same walk as nextSlot in the other direction, wrapping from slot 0 to the last one; it also
    * needs at least one inParty entry equal to 1.
    */
   private void prevSlot() {
      --this.activeRole;
      if (this.activeRole < 0) {
         this.activeRole = (byte)(this.inParty.length - 1);
      }

      if (this.inParty[this.activeRole] != 1) {
         this.prevSlot();
      }

   }

   /**
    * Each call blacks out a band 10 px taller from the top, always 240 px wide. The call that
    * finds fadeBandStep at 21 paints 220 px and returns true, which is the 22nd call from 0.
    * fadeBandStep must be 0 again before another fade.
    */
   public boolean drawFadeOut(Graphics g) {
      g.setColor(DrawUtil.colorBlack);
      g.fillRect(0, 0, 240, 10 * (this.fadeBandStep + 1));
      if (this.fadeBandStep++ > 20) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Adds sign times equipTable[itemId - 1][equipEffectColumn + 1] to the stat chosen by the code e
    * = equipTable[itemId - 1][equipEffectColumn] - 1. itemId is 1-based. e 0..5 maps to stat 2 + e,
    * e 6..9 to stat e + 4 (10..13), e 11 to stat 9, and e 19..23 to stat e - 4 (15..19). Any other
    * code changes nothing.
    */
   private void applyEquipBonus(int itemId, int sign) {
      // Example: equipTable column 4 of 3 gives e = 2, so with column 5 at 5 and sign 1, stat 2 +
      // 2 = 4 of activeRole grows by 5; unequipping with sign -1 takes the 5 back.
      if (this.equipTable[itemId - 1][this.equipEffectColumn] - 1 == 11) {
         this.charStats[this.activeRole][9] = (short)(this.charStats[this.activeRole][9] + sign * this.equipTable[itemId - 1][this.equipEffectColumn + 1]);
      } else if (this.equipTable[itemId - 1][this.equipEffectColumn] - 1 >= 6 && this.equipTable[itemId - 1][this.equipEffectColumn] - 1 <= 9) {
         this.charStats[this.activeRole][10 + this.equipTable[itemId - 1][this.equipEffectColumn] - 7] = (short)(this.charStats[this.activeRole][10 + this.equipTable[itemId - 1][this.equipEffectColumn] - 7] + sign * this.equipTable[itemId - 1][this.equipEffectColumn + 1]);
      } else if (this.equipTable[itemId - 1][this.equipEffectColumn] - 1 >= 0 && this.equipTable[itemId - 1][this.equipEffectColumn] - 1 <= 5) {
         this.charStats[this.activeRole][2 + this.equipTable[itemId - 1][this.equipEffectColumn] - 1] = (short)(this.charStats[this.activeRole][2 + this.equipTable[itemId - 1][this.equipEffectColumn] - 1] + sign * this.equipTable[itemId - 1][this.equipEffectColumn + 1]);
      } else if (this.equipTable[itemId - 1][this.equipEffectColumn] - 1 >= 19 && this.equipTable[itemId - 1][this.equipEffectColumn] - 1 <= 23) {
         this.charStats[this.activeRole][16 + this.equipTable[itemId - 1][this.equipEffectColumn] - 1 - 20] = (short)(this.charStats[this.activeRole][16 + this.equipTable[itemId - 1][this.equipEffectColumn] - 1 - 20] + sign * this.equipTable[itemId - 1][this.equipEffectColumn + 1]);
      } else if (this.equipTable[itemId - 1][this.equipEffectColumn] - 1 >= 25 && this.equipTable[itemId - 1][this.equipEffectColumn] - 1 <= 29) {
         // Codes 25 to 29 flip bit e - 25 of the element mask in stat 21 with XOR, so code 28
         // flips bit 3, and calling with sign -1 flips it back.
         this.charStats[this.activeRole][21] = (short)(this.charStats[this.activeRole][21] ^ 1 << this.equipTable[itemId - 1][this.equipEffectColumn] - 1 - 25);
      }

   }

   /**
    * Mode 2 builds fresh party roles from templates; the player is then put on pixel (x, y), and
    * its tile in unitLayer is set to 1.
    */
   private void enterMapAt(String name, int x, int y) {
      this.loadMap(name, 2);
      this.player.setPixelX(x);
      this.player.setPixelY(y);
      this.unitLayer[y / 16][x / 16] = 1;
   }

   /**
    * Only col and row are read: the camera offsets become their negated products with frameDelay
    * and spriteIndex.
    */
   private void setScrollOffset(int unused1, String unused2, int col, int row, int unused3, int unused4) {
      cameraOffsetX = -(col * this.frameDelay);
      cameraOffsetY = -(row * this.spriteIndex);
   }

   // Applies the pending damage to every living enemy; true when none is left alive.
   private boolean resolveDamage() {
      boolean allDefeated = true;

      // Empty slots and slots already at 0 HP are skipped, so they never keep allDefeated false.
      for(int index = 0; index < this.enemyUnits.length; ++index) {
         if (this.enemyUnits[index] != null && this.enemyStats[index][1] > 0) {
            // Field 25 is the outcome performAttacks left: 1 hit, 2 miss, 3 critical. Only hits
            // and criticals subtract the pending damage in field 24 from HP in field 1.
            if (this.enemyStats[index][25] == 1 || this.enemyStats[index][25] == 3) {
               this.enemyStats[index][1] -= this.enemyStats[index][24];
            }

            // Both fields are cleared so a later call cannot apply the same damage again,
            // including calls made for poison ticks.
            this.enemyStats[index][24] = 0;
            this.enemyStats[index][25] = 0;
            if (this.enemyStats[index][1] > 0) {
               allDefeated = false;
            }
         }
      }

      // applyBattleRewards sets battleOver; phase 2 with battleOver makes paintBattle show the
      // reward log instead of the next turn.
      if (allDefeated) {
         this.applyBattleRewards();
         this.battlePhase = 2;
      }

      return allDefeated;
   }

   /**
    * Works out the acting member's attack on every enemy under targetMask without touching HP:
    * field 24 receives damage, field 25 the outcome (1 hit, 2 miss, 3 critical) and field 26 new
    * status bits; resolveDamage applies them later. mode 0 is a weapon attack with a hit roll
    * against power minus defence; mode 1 always hits and uses the chosen skill.
    */
   private void performAttacks(int power, int mode) {
      int[] statusBonus = new int[4];
      short critBonus = 0;
      this.damageSuffix = "";

      for(int target = 0; target < this.enemyUnits.length; ++target) {
         // Only targets whose column 23 mask shares a bit with targetMask are attacked. Null
         // slots are skipped.
         if (this.enemyUnits[target] != null && (this.targetMask & this.enemyStats[target][23]) > 0) {
            // Example: stat 6 of 12 against enemy field 4 of 20 gives 82, halved to 41 when status
            // bit 1 (value 2) of stat 31 is set. The roll, Math.abs(nextInt() % 100), lies in 0 to
            // 99.
            int hitChance = 90 + this.charStats[this.actingMember][6] - this.enemyStats[target][4];
            if ((this.charStats[this.actingMember][31] & 2) > 0) {
               hitChance /= 2;
            }

            if (mode == 1 || Math.abs(this.random.nextInt() % 100) < hitChance) {
               if (mode == 0) {
                  short defense = this.enemyStats[target][3];
                  // Buff bit value 2 in stat 32 makes this attack ignore the enemy's defence in
                  // field 3.
                  if ((this.charStats[this.actingMember][32] & 2) > 0) {
                     defense = 0;
                  }

                  // The element bit is enemy field 13 minus 1 in the member's mask. Power 50
                  // against defence 20 gives 30 * 1 * (95 to 104) / 100 = 28 to 31 normally, and
                  // 30 * 2 * (95 to 104) / 100 = 57 to 62 on an element match. Power below defence
                  // gives a negative value that the minimum of 1 below replaces.
                  if ((this.charStats[this.actingMember][21] & 1 << this.enemyStats[target][13] - 1) > 0) {
                     this.enemyStats[target][24] = (short)((power - defense) * (power / 100 + 2) * (Math.abs(this.random.nextInt()) % 10 + 95) / 100);
                     this.damageSuffix = "\u5143\u7d20\u76f8\u514b";
                  } else {
                     this.enemyStats[target][24] = (short)((power - defense) * (power / 100 + 1) * (Math.abs(this.random.nextInt()) % 10 + 95) / 100);
                  }

                  this.enemyStats[target][25] = 1;
               } else if (this.skillData[this.chosenSkill][0] > 2) {
                  int weakMask = 0;
                  if (this.skillData[this.chosenSkill][2] - 1 >= 25) {
                     weakMask |= 1 << this.skillData[this.chosenSkill][2] - 1 - 25;
                  }

                  if (this.skillData[this.chosenSkill][6] > 0) {
                     if (this.skillData[this.chosenSkill][5] - 1 >= 6 && this.skillData[this.chosenSkill][5] - 1 <= 9) {
                        statusBonus[this.skillData[this.chosenSkill][5] - 6 - 1] = this.skillData[this.chosenSkill][6];
                     }

                     if (this.skillData[this.chosenSkill][5] - 1 == 11) {
                        critBonus = this.skillData[this.chosenSkill][6];
                     }
                  }

                  // Example: skill power 20 times cost 8 over (1 + enemy field 5 of 4) gives 32;
                  // with stat 19 at 25 on a type 3 skill that grows by 32 * 25 / 100 = 8 to 40.
                  this.enemyStats[target][24] = (short)(this.charStats[this.actingMember][7] * this.skillData[this.chosenSkill][9] / (1 + this.enemyStats[target][5]));
                  if (this.skillData[this.chosenSkill][0] - 1 == 2 && this.charStats[this.actingMember][19] > 0) {
                     this.enemyStats[target][24] += this.enemyStats[target][24] * this.charStats[this.actingMember][19] / 100;
                  } else if (this.skillData[this.chosenSkill][0] - 1 == 3 && this.charStats[this.actingMember][20] > 0) {
                     this.enemyStats[target][24] += this.enemyStats[target][24] * this.charStats[this.actingMember][20] / 100;
                  }

                  // A match on either the skill's element bit or the member's element mask raises
                  // the damage by half, so 40 becomes 60.
                  if ((weakMask & 1 << this.enemyStats[target][13] - 1) > 0 || (this.charStats[this.actingMember][21] & 1 << this.enemyStats[target][13] - 1) > 0) {
                     this.enemyStats[target][24] = (short)(this.enemyStats[target][24] * 3 / 2);
                     this.damageSuffix = "\u5143\u7d20\u76f8\u514b";
                  }

                  this.enemyStats[target][25] = 1;
               }

               // Critical chance in percent is stat 6 / 5 + stat 9 + critBonus: stat 6 of 15 with
               // stat 9 of 2 gives 5%. A critical doubles field 24 and marks outcome 3.
               if (Math.abs(this.random.nextInt() % 100) < this.charStats[this.actingMember][6] / 5 + this.charStats[this.actingMember][9] + critBonus) {
                  this.enemyStats[target][24] *= 2;
                  this.enemyStats[target][25] = 3;
               }

               // Every landed attack deals at least 1.
               if (this.enemyStats[target][24] <= 0) {
                  this.enemyStats[target][24] = 1;
               }

               // Status bits 0 to 3 of field 26. Member 1 rolls stat 10 + status plus the skill's
               // bonus; other members roll their weapon's chance in equipTable column 5, and only
               // for the status numbered column 4 minus 7, from slot 27 with command 0 or slot 29
               // with command 2. Column 4 of 8 gives status 1 (bit value 2).
               for(int status = 0; status < 4; ++status) {
                  if (this.actingMember == 1) {
                     if (Math.abs(this.random.nextInt() % 100) < this.charStats[this.actingMember][10 + status] + statusBonus[status]) {
                        this.enemyStats[target][26] |= 1 << status;
                     }
                  } else if (this.selectedCommand == 0) {
                     if (this.charStats[this.actingMember][27] > 0 && status == this.equipTable[this.charStats[this.actingMember][27] - 1][4] - 1 - 6 && Math.abs(this.random.nextInt() % 100) < this.equipTable[this.charStats[this.actingMember][27] - 1][5]) {
                        this.enemyStats[target][26] |= 1 << status;
                     }
                  } else if (this.selectedCommand == 2 && this.charStats[this.actingMember][29] > 0 && status == this.equipTable[this.charStats[this.actingMember][29] - 1][4] - 1 - 6 && Math.abs(this.random.nextInt() % 100) < this.equipTable[this.charStats[this.actingMember][29] - 1][5]) {
                     this.enemyStats[target][26] |= 1 << status;
                  }
               }
            } else {
               // A missed target gets outcome 2 and keeps whatever damage value it had.
               this.enemyStats[target][25] = 2;
            }
         }
      }

   }

   // Checks what role roleIndex runs into when moved by (x, y): 0 for nothing, 1 for a block,
   // 100 for a map link, 5 + index for another role, and tile event codes otherwise.
   public int resolveTileEvent(int roleIndex, int y, int x, int extra) {
      // Arguments arrive as y before x, and extra is unused. unitLayer holds role index + 1, where
      // 0 means empty.
      int roleAt = this.unitLayer[y / 16][x / 16] - 1;
      // Only role numbers from 0 to DrawUtil.lineLimit count as a unit in the target cell; larger
      // values fall through to the rectangle scans.
      if (roleAt >= 0 && roleAt < DrawUtil.lineLimit + 1) {
         // Roles past the NPC list exist only while their bit in stageRoleBits[currentStage] is
         // set. Otherwise the whole check ends here with 0.
         if (roleAt >= this.memberRoles.length && (this.stageRoleBits[this.currentStage] & 1 << roleAt) < 1) {
            return 0;
         }

         if (roleIndex == 0 && roleAt > 0 && roleAt < this.memberRoles.length) {

         }

         // For the player, a unit in the target cell ends the check at once with 5 plus its
         // number, before any block or link test.
         if (roleIndex == 0) {
            return 5 + roleAt;
         }
      }

      // The mover's collision rectangle is its current frame rectangle shifted by the new pixel
      // position (x, y) passed in.
      int left = this.mapUnits[roleIndex].getCurrentRectX() + x;
      int top = this.mapUnits[roleIndex].getCurrentRectY() + y;
      int width = this.mapUnits[roleIndex].getCurrentRectWidth();
      int height = this.mapUnits[roleIndex].getCurrentRectHeight();

      int row;
      int col;
      // Only rows visibleRowStart..visibleRowEnd - 1 and columns visibleColStart..visibleColEnd - 1
      // are scanned. Within one cell the block, link and role tests run in that order, and the
      // first match wins.
      for(row = this.visibleRowStart; row < this.visibleRowEnd; ++row) {
         for(col = this.visibleColStart; col < this.visibleColEnd; ++col) {
            // charLayer holds actorPool index + 1. A piece blocks only while its block flag is
            // above 0, and its block rect is placed at the cell origin using tileWidth and
            // tileHeight as cell size.
            if (this.charLayer[row][col] > 0
                    && this.actorPool[this.charLayer[row][col] - 1].getCurrentFrame().getBlockFlag() > 0
                    && rectsOverlap(left, top, width, height, this.actorPool[this.charLayer[row][col] - 1].getCurrentFrame().getBlockX() + col * this.tileWidth, this.actorPool[this.charLayer[row][col] - 1].getCurrentFrame().getBlockY() + row * this.tileHeight, this.actorPool[this.charLayer[row][col] - 1].getCurrentFrame().getBlockWidth(), this.actorPool[this.charLayer[row][col] - 1].getCurrentFrame().getBlockHeight())) {
               return 1;
            }

            // Event tiles are ignored while scriptRunning is set. Roles above 2 skip the rest of
            // the cell.
            if (this.accentColor[row][col] != 0 && !this.scriptRunning) {
               if (roleIndex > 2) {
                  continue;
               }

               if (rectsOverlap(left, top, width, height, col * 16, row * 16, 16, 16)) {
                  if (this.accentColor[row][col] <= -100 && this.accentColor[row][col] >= -122 && roleIndex == 0) {
                     // Values -100..-122 are link indices 0..22, so -103 selects links[3]. Columns
                     // 1 and 2 give the target tile, column 3 the storyValues[0] needed, and column
                     // 4 the message. A locked link still blocks.
                     int link = Math.abs(this.accentColor[row][col]) - Math.abs(-100);
                     // Link columns 1 and 2 are tile coordinates, so tile 5 becomes pixel 80.
                     int targetX = Integer.parseInt(this.links[link][1]) * 16;
                     int targetY = Integer.parseInt(this.links[link][2]) * 16;
                     // A locked link shows its message through a script "a" command, so
                     // scriptRunning becomes true until that dialog ends.
                     if (storyValues[0] < Integer.parseInt(this.links[link][3])) {
                        this.parseCommand(0, "a(\u7cfb\u7d71," + this.links[link][4] + ")");
                        return 1;
                     }

                     // Starts the circular wipe; paintTransition later loads the map named in
                     // links[link][0] in mode 0 and places the player at the arrival point.
                     this.transitionPending = true;
                     this.transitionStartTime = System.currentTimeMillis();
                     this.targetLinkIndex = link;
                     this.arrivalX = targetX;
                     this.arrivalY = targetY;
                     return 100;
                  }

                  // Other negative codes are plain walls, including -123 to -127, which
                  // showTileMarkers outlines in colours.
                  if (this.accentColor[row][col] < 0) {
                     return 1;
                  }
               }
            }

            if (roleIndex == 0 && this.unitLayer[row][col] > 1) {
               int other = this.unitLayer[row][col] - 1;
               // Only roles 3 and up collide here, and only while visible in
               // stageRoleBits[currentStage]. Their rect is offset by their pixel position.
               if ((roleIndex >= 3 || other >= 3) && other <= this.mapUnits.length - 1 && rectsOverlap(left, top, width, height, this.mapUnits[other].getCurrentRectX() + this.mapUnits[other].getPixelX(), this.mapUnits[other].getCurrentRectY() + this.mapUnits[other].getPixelY(), this.mapUnits[other].getCurrentRectWidth(), this.mapUnits[other].getCurrentRectHeight()) && (this.stageRoleBits[this.currentStage] & 1 << other) >= 1) {
                  return 5 + other;
               }
            }
         }
      }

      // Non-player roles and any running script get 0 here; only the player can trigger tile
      // events.
      if (roleIndex != 0 || this.scriptRunning) {
         return 0;
      } else {
         for(row = this.visibleRowStart; row < this.visibleRowEnd; ++row) {
            for(col = this.visibleColStart; col < this.visibleColEnd; ++col) {
               if (this.accentColor[row][col] != 0 && rectsOverlap(left, top, width, height, col * 16, row * 16, 16, 16)) {
                  // Codes above 50 come back unchanged; codes 1 to 50 become 199 + code, so 1
                  // returns 200, which tryMove and handleSelection turn into event 0.
                  if (this.accentColor[row][col] > 50) {
                     return this.accentColor[row][col];
                  }

                  if (this.accentColor[row][col] > 0 && roleIndex == 0) {
                     return 199 + this.accentColor[row][col];
                  }
               }
            }
         }

         return 0;
      }
   }

   // Reads the first two "(n)" numbers of text into eventTriggers[index].
   private void parseEventTrigger(int index, String text) {
      // Example: "b(3)(5)" stores {3, 5}; tryMove then runs event index when storyValues[3] equals
      // 5. Text with fewer than two bracketed numbers leaves the missing entries unchanged, and a
      // non-number inside brackets throws NumberFormatException.
      int start = 0;
      int count = 0;

      for(int pos = 0; pos < text.length(); ++pos) {
         if (text.substring(pos, pos + 1).equals("(")) {
            start = pos + 1;
         } else if (text.substring(pos, pos + 1).equals(")")) {
            this.eventTriggers[index][count] = Integer.parseInt(text.substring(start, pos));
            start = pos + 1;
            ++count;
            if (count == 2) {
               return;
            }
         }
      }

   }

   private void releaseImages() {
      // mapImages is static, so this empties it for every instance, and it stays null
      // afterwards.
      for(int index = 0; index < mapImages.length; ++index) {
         if (mapImages[index] != null) {
            mapImages[index] = null;
         }
      }

      mapImages = null;
      System.gc();
   }

   /**
    * Each triple in animFrames[anim][frame] names a battleHudPieces row and a point; the piece is
    * centred on that point, shifted right by slot * 47 and by (x, y). The command cursor (anim 8)
    * therefore moves 47 px per selectedCommand step.
    */
   private void drawFrame(Graphics g, int anim, int frame, int slot, int x, int y) {
      int slotWidth = 47;

      for(int part = 0; part < this.animFrames[anim][frame].length / 3; ++part) {
         short piece = this.animFrames[anim][frame][part * 3];
         if (this.battleHudPieces[piece].length > 5) {
            DrawUtil.drawImageRegion(g, this.battleImage, this.battleHudPieces[piece][1], this.battleHudPieces[piece][2], this.battleHudPieces[piece][3], this.battleHudPieces[piece][4], this.animFrames[anim][frame][part * 3 + 1] - this.battleHudPieces[piece][3] / 2 + slot * slotWidth + x, this.animFrames[anim][frame][part * 3 + 2] - this.battleHudPieces[piece][4] / 2 + y, 0);
         } else {
            DrawUtil.drawImageClipped(g, this.battleImage, this.battleHudPieces[piece][1], this.battleHudPieces[piece][2], this.battleHudPieces[piece][3], this.battleHudPieces[piece][4], this.animFrames[anim][frame][part * 3 + 1] - this.battleHudPieces[piece][3] / 2 + slot * slotWidth + x, this.animFrames[anim][frame][part * 3 + 2] - this.battleHudPieces[piece][4] / 2 + y);
         }
      }

   }
    private final byte typeId;
    public boolean wipeOpening;
    private byte[][] stateTable;
    private byte[][] valueTable;
    private String[] statLabels;
    private String[] captionList;
    private int[] captionColumns;

    /**
     * Draws the in-game menu screen chosen by menuScreen over a panel. On screens 4 and 5 it also
     * performs the save and the load once 300 ms have passed since the confirm, so those actions
     * happen during painting, not in the key handler.
     */
    public void paintGameMenu(Graphics g) {
        int unitListTop = 20;
        int pageId = 6;
        g.setClip(0, 0, 240, 320);
        // Fills the lower half with the panel colour (2, 102, 87); the framed top half comes from
        // frameTable below.
        g.setColor(2, 102, 87);
        g.fillRect(0, 160, 240, 160);
        // each frame entry is {part, x, y}
        for (int i = 0; i < frameTable.length / 3; i++) {
            int idx = i * 3;
            short part = frameTable[idx];
            // A menuPieces row is {image index, srcX, srcY, width, height}. The part is centred on
            // the frame point, e.g. width 20 at x 100 is drawn from 89.
            DrawUtil.drawImageClipped(g, cornerImages[menuPieces[part][0]], menuPieces[part][1], menuPieces[part][2],
                    menuPieces[part][3], menuPieces[part][4], frameTable[idx + 1] - menuPieces[part][3] / 2 - 1,
                    frameTable[idx + 2] - menuPieces[part][4] / 2);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(DrawUtil.colorWhite);
        switch (menuScreen) {
            case 0://主選單
                for (int i = 0; i < mainMenuLabels.length; i++) {
                    g.setColor(DrawUtil.colorWhite);
                    if (listCursor == i && !inSubMenu) {
                        g.setColor(DrawUtil.colorCream);
                    }
                    // Labels sit in a right-aligned column two characters wide: x = 240 - margin -
                    // 2 * charWidth.
                    g.drawString(mainMenuLabels[i], 240 - margin - DrawUtil.charWidth * 2, margin + DrawUtil.lineHeight * i, 0);
                }
                g.setColor(DrawUtil.colorWhite);
                // Gold is drawn at textX, textY, the same point item and equipment prices use on
                // other screens.
                g.drawString(gold + "", textX, textY, DrawUtil.textAnchor);
                for (int i = 0; i < inParty.length; i++) {
                    if (inParty[i] == 1) {
                        int rowHeight = 50;
                        int rowTop = 20;
                        g.setClip(0, 0, 240, 320);
                        // Each present member gets a block 50 px tall starting at y 20 + 50 *
                        // slot, so slot 2 starts at 120.
                        g.drawString("等級      " + charStats[i][0], 44, 3 + rowHeight * i + rowTop, DrawUtil.textAnchor);
                        g.drawString("HP", 44, 18 + rowHeight * i + rowTop, DrawUtil.textAnchor);
                        g.drawString("MP", 44, 33 + rowHeight * i + rowTop, DrawUtil.textAnchor);
                        // Current HP over max HP, from columns 2 and 25; MP below uses columns 3
                        // and 26.
                        g.drawString(charStats[i][2] + "/" + charStats[i][25], 69, 18 + rowHeight * i + rowTop, DrawUtil.textAnchor);
                        g.drawString(charStats[i][3] + "/" + charStats[i][26], 69, 33 + rowHeight * i + rowTop, DrawUtil.textAnchor);
                        if (activeRole == i && inSubMenu) {
                            if (choosingItemTarget) {
                                // selectedItemNo is 1-based here, so it must be at least 1 whenever
                                // choosingItemTarget is set.
                                g.drawString("已選擇物品" + itemNames[selectedItemNo - 1], margin,
                                        320 - DrawUtil.lineHeight * 2 - bottomMargin, 0);
                                g.drawString("是否給" + unitNames[activeRole] + "使用", margin,
                                        320 - DrawUtil.lineHeight - bottomMargin, 0);
                            } else if (choosingSkillTarget) {
                                g.drawString("已選擇技能" + skillNames[chosenSkill], margin,
                                        320 - DrawUtil.lineHeight * 2 - bottomMargin, 0);
                                g.drawString("是否給" + unitNames[activeRole] + "使用", margin,
                                        320 - DrawUtil.lineHeight - bottomMargin, 0);
                            } else {
                                // Shows the same critical percentage performAttacks rolls against,
                                // before any skill bonus.
                                g.drawString("重擊率 " + (charStats[activeRole][6] / 5 + charStats[activeRole][9]), margin,
                                        320 - DrawUtil.lineHeight * 2 - bottomMargin, 0);
                            }
                            // The member being chosen is drawn with action 3, the others with
                            // action 0.
                            memberRoles[i].drawActionAt(g, 23, 55 + 44 * i, 3, 0);
                        } else {
                            memberRoles[i].drawActionAt(g, 23, 55 + 44 * i, 0, 0);
                        }
                    }
                }
                break;
            case 1:
                // Item list with six rows in mode 0, which adds the hint lines, the selected price
                // and the item's stats.
                drawItemList(g, pageId, 0, 0, 0);
                break;
            case 2:
                // Skill list with five rows in mode 0, which adds the target type and attribute of
                // the highlighted skill.
                drawSkillList(g, 5, 0, 0);
                break;
            case 4://儲存
                drawSaveSlots(g);
                if (isConfirmed || System.currentTimeMillis() - actionTime < 1300L) {
                    g.setClip(0, 0, 240, 320);
                    // The save runs once after a 300 ms delay, and isConfirmed is cleared right
                    // after it. The done message stays until 1300 ms have passed.
                    if (System.currentTimeMillis() - actionTime > 300L) {
                        if (isConfirmed) saveToRecordStore();
                        isConfirmed = false;
                        String str = "保存完畢";
                        // The text is centred on x 120, assuming each character is charWidth
                        // wide.
                        DrawUtil.drawStrokedTextAnchored(g, str, DrawUtil.colorWhite, DrawUtil.colorBlack,
                                120 - DrawUtil.charWidth * str.length() / 2, 320 - DrawUtil.lineHeight - bottomMargin);
                    } else {
                        String str = "保存中……";
                        DrawUtil.drawStrokedTextAnchored(g, str, DrawUtil.colorWhite, DrawUtil.colorBlack,
                                120 - DrawUtil.charWidth * str.length() / 2, 320 - DrawUtil.lineHeight - bottomMargin);
                    }
                }
                break;
            case 5:
                drawSaveSlots(g);
                // A load from an empty slot never sets isReady, so nothing is drawn beyond the
                // slots.
                if (this.isReady) {
                    g.setClip(0, 0, 240, 320);
                    if (System.currentTimeMillis() - actionTime > 300L) {
                        this.isReady = false;
                        // Mode 1 makes loadMap read the save record first; on failure it returns
                        // false and the current map stays loaded.
                        loadMap("", 1);
                    } else {
                        String str = "載入中……";
                        DrawUtil.drawStrokedTextAnchored(g, str, DrawUtil.colorWhite, DrawUtil.colorBlack,
                                120 - DrawUtil.charWidth * str.length() / 2, 320 - DrawUtil.lineHeight - bottomMargin);
                    }
                }
                break;
            case 10:
                g.setClip(0, 0, 240, 320);
                // Stats 4 to 7 of activeRole beside the portrait, one row 18 px apart.
                for (int i = 0; i < statLabels.length; i++) {
                    g.drawString(statLabels[i], 12, 92 + 18 * i, DrawUtil.textAnchor);
                    g.drawString("" + charStats[activeRole][i + 4], 29, 92 + 18 * i, DrawUtil.textAnchor);
                }

                for (int i = 0; i < actionNames.length; i++) {
                    g.setColor(DrawUtil.colorWhite);
                    if (subCursor == i)
                        g.setColor(DrawUtil.colorCream);
                    g.drawString(actionNames[i], 240 - margin - DrawUtil.charWidth * 2, margin + i * DrawUtil.lineHeight, 0);
                }

                g.setColor(DrawUtil.colorWhite);
                for (int i = 0; i < captionList.length; i++) {
                    g.drawString(captionList[i], 48, margin + i * (DrawUtil.lineHeight - 3) - 2, 0);
                    g.drawString("" + charStats[activeRole][captionColumns[i]], 80, margin + i * (DrawUtil.lineHeight - 3) - 2, 0);
                }

                // equipment slots
                for (int i = 0; i < slotEquipTypes[activeRole].length; i++) {
                    g.setClip(0, 0, 240, 320);
                    // The slot under the cursor gets an 8x8 marker, and if it holds equipment its
                    // stats and its price (column 7) are shown.
                    if (subCursor == i + actionNames.length) {
                        g.fillRect(122, 85 + i * (DrawUtil.lineHeight - 1), 8, 8);
                        if (charStats[activeRole][27 + i] - 1 >= 0) {
                            drawEquipStats(charStats[activeRole][27 + i] - 1, g);
                            g.drawString(equipTable[charStats[activeRole][27 + i] - 1][7] + "  ", textX, textY, DrawUtil.textAnchor);
                        }
                    }
                    // Equipment numbers are 1-based, so the name is equipNames[number - 1].
                    if (charStats[activeRole][27 + i] > 0 && slotEquipTypes[activeRole][i] > 0)
                        g.drawString(equipNames[charStats[activeRole][27 + i] - 1], 83, 90 + i * DrawUtil.lineHeight, DrawUtil.textAnchor);
                    // The slot's icon is the breakpoints strip of its slot type, drawn at x 65
                    // beside the row.
                    if (slotEquipTypes[activeRole][i] != 0)
                        DrawUtil.drawImageClipped(g, iconImage,
                                breakpoints[slotEquipTypes[activeRole][i] - 1], 0,
                                breakpoints[slotEquipTypes[activeRole][i]] - breakpoints[slotEquipTypes[activeRole][i] - 1], 20,
                                65, 74 + i * 17);
                }

                g.setClip(0, 0, 240, 320);
                memberRoles[activeRole].drawActionAt(g, 27, 66, 3, 0);
                break;
            case 20:
                for (int i = 0; i < hintLines.length; i++) {
                    g.drawString(hintLines[i], 240 - DrawUtil.charWidth * 2 - margin, margin + i * DrawUtil.lineHeight, 0);
                }
                // Six rows spaced 20 px, filtered to the slot type of the slot subCursor points
                // at.
                drawEquipList(g, pageId, unitListTop, 0);
                break;
            default:
                break;
        }
    }

    // Circular wipe shown while switching scenes: closes, loads the new scene, then opens again
    public void paintTransition(Graphics g) {
        // The wipe has two phases, with wipeOpening as the phase flag: false while the black arc
        // closes over the screen, true while it opens again. Both phases must end with wipeOpening
        // false so the next transition starts by closing.
        if (this.transitionPending) {
            g.setClip(0, 0, 240, 320);
            // Both phases time from transitionStartTime, which is reset when the new scene is
            // loaded.
            int elapsed = (int) (System.currentTimeMillis() - transitionStartTime);
            g.setColor(0);
            if (!wipeOpening) {
                // The arc sweeps 360 degrees per 1000 ms, so 500 ms covers half the circle; the
                // 440x400 ellipse from (-110, -40) reaches past every corner of the screen.
                g.fillArc(-110, -40, 440, 400, 0, elapsed * 360 / 1000);
                // The scene is switched only after 1100 ms, so the screen has stayed fully black
                // for 100 ms. The switch runs once, because wipeOpening flips here.
                if (elapsed > 1100) {
                    wipeOpening = true;
                    // When scriptRunning is set, the target is transferMapName with mode 2 and the
                    // pending sub-scene command is run. Otherwise the target is the first entry of
                    // the chosen link, with mode 0.
                    if (scriptRunning) {
                        loadMap(transferMapName, 2);
                        parseCommand(0, pendingSubScene);
                    } else {
                        loadMap(links[targetLinkIndex][0], 0);
                    }
                    // The arrival point is the link's tile in pixels, or the values from the
                    // script's "i" command.
                    player.setPixelX(arrivalX);
                    player.setPixelY(arrivalY);
                    snapFollowers();
                    transitionStartTime = System.currentTimeMillis();
                } else if (elapsed > 900) {
                    // From 900 ms on, loadingPending is set; checkEncounter rolls no battle while
                    // it is set, and loadMap clears it.
                    DrawUtil.loadingPending = true;
                }
            } else {
                // The opening arc shrinks from 360 to 0 degrees over 1000 ms and is clamped at 0
                // for the remaining 100 ms.
                int angle = 360 - elapsed * 360 / 1000;
                if (angle < 0) {
                    angle = 0;
                }
                g.fillArc(-110, -40, 440, 400, 0, angle);
                if (elapsed > 1100) {
                    this.transitionPending = false;
                    wipeOpening = false;
                    if (scriptRunning) {
                        // A script transfer resumes with the command after the one that was queued
                        // in pendingSubScene.
                        parseCommand();
                    }
                }
            }
        }
    }

    /**
     * Holds the state of one battle screen. paintBattle() draws it and also moves the battle on: it
     * advances timers, resolves attacks and runs the chosen command, so every frame can change state.
     */
    private final int configValue;
    private final byte configByte;
    private final byte modeByte;
    int auxValue;
    boolean showingEnemySkill;
    int pressFrames;
    private long cursorBlinkTime;
    int gridRows;
    private byte[][] spareTable;
    private byte[][] auxTable;
    short[][][] groupData;
    int auxCounter;

    /* 渲染方法 */
    public void paintBattle(Graphics g) {
        int offsetX = 0;
        int offsetY = 0;
        int enemyShake = 0;
        if (this.damageDealt) {
            int elapsed = (int) (System.currentTimeMillis() - this.effectStartTime);
            // Shake in pixels is elapsed % 100 / (20 + elapsed / 10): 2 px at 50 ms, 1 px at 150
            // ms, and always 0 from 800 ms on, when the divisor exceeds 99.
            offsetY = offsetX = elapsed % 100 / (20 + elapsed / 10);
        } else if (this.enemyShaking) {
            int elapsed = (int) (System.currentTimeMillis() - this.effectStartTime);
            enemyShake = elapsed % 100 / (20 + elapsed / 10);
        }
        int baseY = 60;
        // The background is drawn twice: as is, and with transform 2 right after it at x equal to
        // the image width.
        DrawUtil.drawImageClipped(g, this.backImage, 0, 0, 240, this.backImage.getHeight(), offsetX, baseY + offsetY);
        DrawUtil.drawImageRegion(g, this.backImage, 0, 0, this.backImage.getWidth(), this.backImage.getHeight(), offsetX + this.backImage.getWidth(), baseY + offsetY, 2);
        g.setClip(0, 0, 240, 320);
        // During the enemies' turn runEnemyTurn drives everything above the shared drawing; it
        // returns true only after the battle was lost, and the rest of this frame is then skipped.
        if (this.isPartyTurn) {
            if (this.battlePhase == 1) {
                // 目標格子
                g.setColor(DrawUtil.colorBlue);
                // For each enemy the grid outline is drawn and cells in its mask (field 23) are
                // filled while it is alive, so occupied cells appear solid blue.
                for (int enemy = 0; enemy < this.enemyUnits.length; ++enemy) {
                    if (this.enemyUnits[enemy] != null) {
                        for (int row = 0; row < this.gridRows; ++row) {
                            for (int col = 0; col < this.gridCols; ++col) {
                                g.drawRect(this.gridX + col * this.cellSize, this.gridY + row * this.cellSize, this.cellSize, this.cellSize);
                                if (this.enemyStats[enemy][1] > 0 && ((this.enemyStats[enemy][23] & 1 << row * this.gridCols + col) > 0)) {
                                    g.fillRect(this.gridX + col * this.cellSize, this.gridY + row * this.cellSize, this.cellSize, this.cellSize);
                                }
                            }
                        }
                    }
                }
                // The cells the player is aiming at are outlined on top in the accent colour.
                g.setColor(DrawUtil.accentColor);
                for (int row = 0; row < this.gridRows; ++row) {
                    for (int col = 0; col < this.gridCols; ++col) {
                        if ((this.targetMask & 1 << row * this.gridCols + col) > 0) {
                            g.drawRect(this.gridX + col * this.cellSize, this.gridY + row * this.cellSize, this.cellSize, this.cellSize);
                        }
                    }
                }
            } else if (this.battlePhase == 2) {
                // After victory the bar and the newest remaining log line are shown until the key
                // presses run out.
                if (this.battleOver) {
                    g.setClip(0, 0, 240, 320);
                    this.drawBottomBar(g);
                    if (this.logCount - 1 >= 0) {
                        DrawUtil.drawStrokedTextAnchored(g, this.messages[this.logCount - 1], DrawUtil.colorCream, DrawUtil.colorBlack, 10, this.gridY + 52);
                    }
                } else if (System.currentTimeMillis() - this.effectStartTime > 1500L) {
                    this.battlePhase = 0;
                    this.saveUnitState(this.actingMember);
                    if (!this.resolveDamage()) {
                        this.startMemberTurn(++this.actingMember);
                    }
                }
            }
        } else if (this.runEnemyTurn()) return;

        // Set by attackTarget while an enemy skill plays; the screen below the grid is blanked
        // first.
        if (this.enemyAttacking) {
            g.setColor(DrawUtil.colorBlack);
            g.fillRect(0, this.gridY, 240, this.gridY + 100);
            if (this.canEscape) {
                // The enemy's skill comes from stat 8, stored 1-based. Only skill type 1 plays
                // effect 7; any other type ends the attack at once. The enemy cell is taken from
                // encounterCells here, and from commandArgs[actingEnemy + 4] in the else branch.
                // Cell 7 maps to col 7 % 5 = 2 and row 7 / 5 = 1.
                if (this.skillData[this.enemyStats[this.actingEnemy][8] - 1][0] != 1 || this.playEffect(g, 7, 0, 100, this.gridX + this.encounterCells[this.chosenIndex][this.actingEnemy] % this.gridCols * this.cellSize, this.gridY + this.encounterCells[this.chosenIndex][this.actingEnemy] / this.gridCols * this.cellSize)) {
                    this.enemyAttacking = false;
                    this.showingEnemySkill = true;
                    // The attacker steps 10 px down; runEnemyTurn puts it back on its grid row
                    // after 1000 ms.
                    enemyUnits[actingEnemy].setPixelY(enemyUnits[actingEnemy].getPixelY() + 10);
                }
            } else if (this.skillData[this.enemyStats[this.actingEnemy][8] - 1][0] != 1 || this.playEffect(g, 7, 0, 100, this.gridX + Integer.parseInt(this.commandArgs[this.actingEnemy + 4]) % this.gridCols * this.cellSize, this.gridY + Integer.parseInt(this.commandArgs[this.actingEnemy + 4]) / this.gridCols * this.cellSize)) {
                this.enemyAttacking = false;
                this.showingEnemySkill = true;
                enemyUnits[actingEnemy].setPixelY(enemyUnits[actingEnemy].getPixelY() + 10);
            }
        }
        g.setClip(0, 0, 240, 320);
        for (int enemy = 0; enemy < this.enemyUnits.length; ++enemy) {
            if (this.enemyUnits[enemy] != null && this.enemyStats[enemy][1] > 0) {
                // An enemy with pending damage is drawn with the enemyShake offset; otherwise its
                // status bits shifted left by 4 go as the last argument.
                if (this.enemyStats[enemy][24] > 0) {
                    this.enemyUnits[enemy].drawCurrentAt(g, enemyShake, enemyShake, 4);
                } else {
                    this.enemyUnits[enemy].drawCurrentAt(g, 0, 0, this.enemyStats[enemy][26] << 4);
                }
                int textX = 0;
                int textY = 0;
                // The number rises 1 px every 30 ms from effectStartTime.
                if (this.enemyStats[enemy][25] > 0) {
                    g.setClip(0, 0, 240, 320);
                    // The number is anchored at the centre of the enemy's lowest set cell. With
                    // gridCols 5 and cellSize 40, mask 0b1000 gives cell 3, so x = 140 and y = 20.
                    for (int cell = 0; cell < 15; ++cell) {
                        if ((this.enemyStats[enemy][23] >> cell & 1) == 1) {
                            textX = cell % this.gridCols * this.cellSize + this.cellSize / 2;
                            textY = cell / this.gridCols * this.cellSize + this.cellSize / 2;
                            break;
                        }
                    }
                    g.setColor(DrawUtil.colorRed);
                    // The element text is chosen by the acting member's mask even when redrawing
                    // older results.
                    if ((this.charStats[this.actingMember][21] & 1 << this.enemyStats[enemy][13] - 1) > 0) {
                        this.damageSuffix = "元素相克";
                    }
                    if (this.enemyStats[enemy][25] == 1) {
                        DrawUtil.drawStrokedTextAnchored(g, new StringBuffer().append(this.enemyStats[enemy][24]).append(this.damageSuffix).toString(), DrawUtil.colorCream, DrawUtil.colorBlack, textX, textY + this.gridY - (int) ((System.currentTimeMillis() - this.effectStartTime) / 30L));
                    } else if (this.enemyStats[enemy][25] == 3) {
                        DrawUtil.drawStrokedTextAnchored(g, new StringBuffer().append("必殺").append(this.enemyStats[enemy][24]).append(this.damageSuffix).toString(), DrawUtil.colorCream, DrawUtil.colorBlack, textX, textY + this.gridY - (int) ((System.currentTimeMillis() - this.effectStartTime) / 30L));
                    } else {
                        DrawUtil.drawStrokedTextAnchored(g, "未擊中", DrawUtil.colorCream, DrawUtil.colorBlack, textX, textY + this.gridY - (int) ((System.currentTimeMillis() - this.effectStartTime) / 30L));
                    }
                }
                g.setColor(DrawUtil.accentColor);
                // Status bits 0 to 3 of stat 26 map to attributeNames[6] to attributeNames[9],
                // spaced 16 px apart.
                for (int status = 0; status < 4; ++status) {
                    if ((this.enemyStats[enemy][26] & 1 << status) > 0) {
                        for (int cell = 0; cell < 15; ++cell) {
                            if ((this.enemyStats[enemy][23] >> cell & 1) == 1) {
                                textX = cell % this.gridCols * this.cellSize + this.cellSize / 2;
                                textY = cell / this.gridCols * this.cellSize + this.cellSize / 2;
                                break;
                            }
                        }
                        g.setClip(0, 0, 240, 320);
                        if (textY + this.gridY - 10 > 50) {
                            g.drawString(attributeNames[status + 6], textX - 30 + status * 16, textY + this.gridY, DrawUtil.textAnchor);
                        } else {
                            g.drawString(attributeNames[status + 6], textX - 30 + status * 16, textY + this.gridY - 10, DrawUtil.textAnchor);
                        }
                    }
                }
            }
        }
        // Enemy skill effects by skill number minus 1: 13 plays effect 20, 14 or 19 effect 6, 16
        // or 21 effect 9, and 0 to 12 the effect with the same index; each dims the grid first
        // with drawGrid.
        if (this.showingEnemySkill) {
            if (this.enemyStats[this.actingEnemy][8] - 1 == 13) {
                this.drawGrid(g);
                if (this.playEffect(g, 20, 0, 100, 120, this.gridY + 60)) {
                    this.showingEnemySkill = false;
                }
            } else if (this.enemyStats[this.actingEnemy][8] - 1 == 14 || this.enemyStats[this.actingEnemy][8] - 1 == 19) {
                this.drawGrid(g);
                if (this.playEffect(g, 6, 0, 100, 120, this.gridY + 60)) {
                    this.showingEnemySkill = false;
                }
            } else if (this.enemyStats[this.actingEnemy][8] - 1 == 16 || this.enemyStats[this.actingEnemy][8] - 1 == 21) {
                this.drawGrid(g);
                if (this.playEffect(g, 9, 0, 100, 120, this.gridY + 60)) {
                    this.showingEnemySkill = false;
                }
            } else if (this.enemyStats[this.actingEnemy][8] - 1 < 13 && this.enemyStats[this.actingEnemy][8] - 1 >= 0) {
                this.drawGrid(g);
                if (this.playEffect(g, this.enemyStats[this.actingEnemy][8] - 1, 0, 100, 120, this.gridY + 60)) {
                    this.showingEnemySkill = false;
                }
            }
        } else if (this.showingAttackHit) {
            // A physical hit plays effect 4 at the attacker's first cell, except enemy type 23,
            // whose hit plays effect 11 across the dimmed grid.
            if (this.enemyStats[this.actingEnemy][22] != 23) {
                int xPos = 0;
                int yPos = 0;
                for (int cell = 0; cell < 15; ++cell) {
                    if ((this.enemyStats[this.actingEnemy][23] >> cell & 1) == 1) {
                        xPos = cell % this.gridCols * this.cellSize + this.cellSize / 2;
                        yPos = cell / this.gridCols * this.cellSize + this.cellSize / 2;
                        break;
                    }
                }
                if (this.playEffect(g, 4, 0, 100, xPos, yPos)) {
                    this.showingAttackHit = false;
                }
            } else {
                this.drawGrid(g);
                if (this.playEffect(g, 11, 0, 100, 120, this.gridY + 60)) {
                    this.showingAttackHit = false;
                }
            }
        }
        // HUD band first, so faces, numbers and buttons draw over it.
        this.drawFrame(g, 0, 0, 0, offsetX, offsetY);
        int slotWidth = 65;
        int slotY = 20;
        // Party slots are 65 px apart on the HUD; absent members leave their slot empty.
        for (int idx = 0; idx < this.inParty.length; ++idx) {
            if (this.inParty[idx] == 1) {
                // Faces come from the "face" image, one 16x16 row per member.
                DrawUtil.drawImageClipped(g, this.faceIcons, 0, 16 * idx, 16, 16, offsetX + 1 + slotWidth * idx, offsetY + 1 + slotY);
                this.drawFrame(g, 9, 0, 0, offsetX + 20 + slotWidth * idx, offsetY + 2 + slotY);
                // HP on the upper line and MP 8 px lower, through drawNumber's 6x7 digits.
                this.drawNumber(g, this.charStats[idx][2], 38 + slotWidth * idx, offsetY + 2 + slotY);
                this.drawNumber(g, this.charStats[idx][3], 38 + slotWidth * idx, offsetY + 10 + slotY);
                this.drawFrame(g, 10, 0, 0, offsetX + 20 + slotWidth * idx, offsetY + 10 + slotY);
                g.setClip(0, 0, 240, 320);
                g.setColor(DrawUtil.colorCream);
                // Field 23 is the outcome of the last enemy attack: 1 damage, 2 miss, 3 critical;
                // runEnemyTurn clears it after 1000 ms.
                if (this.charStats[idx][23] == 1) {
                    g.drawString(new StringBuffer().append("-").append(this.charStats[idx][24]).toString(), slotWidth * idx + 20, offsetY + 40 + slotY, DrawUtil.textAnchor);
                } else if (this.charStats[idx][23] == 2) {
                    g.drawString("未擊中", slotWidth * idx + 20, offsetY + 40 + slotY, DrawUtil.textAnchor);
                } else if (this.charStats[idx][23] == 3) {
                    g.drawString(new StringBuffer().append("爆擊 ").append(this.charStats[idx][24]).toString(), slotWidth * idx + 20, offsetY + 40 + slotY, DrawUtil.textAnchor);
                }
                // Status bits 0 to 4 of stat 31 use attributeNames[6] to attributeNames[10]. Bit 5
                // uses its own single character.
                for (int status = 0; status < 6; ++status) {
                    if ((this.charStats[idx][31] & 1 << status) > 0) {
                        g.setColor(DrawUtil.accentColor);
                        if (status < 5) {
                            g.drawString(attributeNames[status + 6], offsetX + slotWidth * idx + status * 10, offsetY + 30 + slotY, DrawUtil.textAnchor);
                        } else {
                            g.drawString("停", offsetX + slotWidth * idx + status * 10, offsetY + 30 + slotY, DrawUtil.textAnchor);
                        }
                    }
                }
            }
        }
        // Pulling effectStartTime back by 2000 ms once an effect finishes makes the 1500 ms wait
        // of phase 2, or the 1000 ms wait of phase 14, pass on the next frame.
        if (this.isPartyTurn && !this.battleOver) {
            if (this.actingMember == 1 && this.selectedCommand == 2) {
                if (this.battlePhase == 2 || this.battlePhase == 14) {
                    int xPos = 0;
                    int yPos = 0;
                    // Type 0 (one ally) plays effect 0 on targetMember; type 1 (all allies) plays
                    // effect 0 on present members and stops the loop at the first that finishes.
                    if (this.skillData[this.chosenSkill][0] - 1 != 0) {
                        if (this.skillData[this.chosenSkill][0] - 1 == 1) {
                            for (int j = 0; j < this.inParty.length; ++j) {
                                if (this.inParty[j] == 1 && this.playEffect(g, 0, 0, 100, 55 * j + 8, yPos)) {
                                    this.effectStartTime -= 2000L;
                                    break;
                                }
                            }
                        } else if (this.skillData[this.chosenSkill][0] - 1 == 2) {
                            // Finds the bottom-most row with a target bit and takes the first
                            // targeted cell in it as the effect position.
                            for (int i = this.gridRows - 1; i >= 0; --i) {
                                for (int j = 0; j < this.gridCols; ++j) {
                                    if ((this.targetMask & 1 << i * this.gridCols + j) > 0) {
                                        xPos = j * this.cellSize + this.gridX;
                                        yPos = i * this.cellSize + this.gridY;
                                        break;
                                    }
                                }
                                if (yPos != 0) {
                                    break;
                                }
                            }
                            if (this.playEffect(g, this.chosenSkill, 0, 100, xPos, yPos)) {
                                this.effectStartTime -= 2000L;
                            }
                        } else {
                            // All-enemy skills draw ten copies of the effect in a band across the
                            // grid, every second copy left out for skill 12.
                            for (int zz = 0; zz < 10; ++zz) {
                                if ((this.chosenSkill != 12 || zz % 2 != 1) && (this.playEffect(g, this.chosenSkill, 0, 100, -20 + zz * 18, this.gridY + 60 + zz % 3 * 20) && System.currentTimeMillis() - this.effectStartTime > 7000L)) {
                                    this.effectStartTime -= 2000L;
                                }
                            }
                        }
                    } else if (this.playEffect(g, 0, 0, 100, 55 * this.targetMember + 8, 20)) {
                        this.effectStartTime -= 2000L;
                    }
                }
            } else if (this.battlePhase == 2) {
                int firstCell = 1;
                for (int jj = 0; jj < 16; ++jj) {
                    if ((this.targetMask & 1 << jj) > 0) {
                        firstCell = jj;
                        break;
                    }
                }
                int effectId = 16;
                if (this.selectedCommand == 0) {
                    if (this.actingMember == 0) {
                        if (this.charStats[this.actingMember][33] > 1) {
                            effectId = 16;
                        } else {
                            effectId = 17;
                        }
                    } else if (this.actingMember == 0) {
                        effectId = 17;
                    } else if (this.charStats[this.actingMember][33] > 1) {
                        effectId = 16;
                    } else {
                        effectId = 18;
                    }
                } else if (this.selectedCommand == 2) {
                    if (this.actingMember == 0) {
                        effectId = 19;
                    } else {
                        effectId = 19;
                        // A ranged attack with a wide mask (stat 35 above 1) plays effect 19 on
                        // every targeted cell besides the first.
                        if (this.charStats[this.actingMember][35] > 1) {
                            for (int zz = 0; zz < 16; ++zz) {
                                if ((this.targetMask & 1 << zz) > 0 && this.playEffect(g, 19, 0, 200, this.gridX + zz % this.gridCols * this.cellSize, this.gridY + zz / this.gridCols * this.cellSize)) {
                                    this.effectStartTime -= 2000L;
                                }
                            }
                        } else {
                            effectId = 19;
                        }
                    }
                }
                if (this.playEffect(g, effectId, 0, 200, this.gridX + firstCell % this.gridCols * this.cellSize, this.gridY + firstCell / this.gridCols * this.cellSize)) {
                    this.effectStartTime -= 2000L;
                }
            }
            // The command cursor shows for the first 400 ms of every 800 ms cycle.
            if (System.currentTimeMillis() - this.cursorBlinkTime < 400L) {
                this.drawFrame(g, 8, 0, this.selectedCommand, offsetX, offsetY);
            } else if (System.currentTimeMillis() - this.cursorBlinkTime > 800L) {
                this.cursorBlinkTime = System.currentTimeMillis();
            }
        }
        // A pressed button shows frame 2; the command runs on the fourth frame after the press,
        // when pressFrames was already 3.
        for (int yy = 0; yy < this.commandAnims.length; ++yy) {
            if (this.selectedCommand == yy && this.commandPressed) {
                this.drawFrame(g, this.commandAnims[yy], 2, 0, offsetX, offsetY);
                if (this.pressFrames++ > 2) {
                    this.commandPressed = false;
                    // Attack reuses the last mask only when the previous command was also attack;
                    // otherwise the melee mask from stat 33 is used.
                    if (this.selectedCommand == 0) {
                        if (this.lastCommands[this.actingMember][0] != this.selectedCommand) {
                            this.targetMask = this.charStats[this.actingMember][33];
                        } else {
                            this.targetMask = (short) this.lastCommands[this.actingMember][2];
                        }
                        this.battlePhase = 1;
                    } else if (this.selectedCommand == 1) {
                        this.charStats[this.actingMember][32] |= 1;
                        this.memberDefence[this.actingMember] = (short) (this.charStats[this.actingMember][5] * 2);
                        this.lastCommands[this.actingMember][0] = this.selectedCommand;
                        this.startMemberTurn(++this.actingMember);
                        this.battlePhase = 0;
                    } else if (this.selectedCommand == 2) {
                        if (this.charStats[this.actingMember][28] >= 1 && this.charStats[this.actingMember][29] >= 1) {
                            if (this.actingMember == 1 && (this.charStats[this.actingMember][31] & 8) > 0) {
                                this.statusText = "沉默中";
                            } else if (this.actingMember == 1) {
                                this.battlePhase = 10;
                            } else {
                                if (this.lastCommands[this.actingMember][0] != this.selectedCommand) {
                                    this.targetMask = this.charStats[this.actingMember][35];
                                } else {
                                    this.targetMask = (short) this.lastCommands[this.actingMember][2];
                                }
                                this.battlePhase = 1;
                            }
                        } else {
                            this.statusText = "缺乏武器彈藥";
                        }
                    } else if (this.selectedCommand == 3) {
                        this.battlePhase = 11;
                    } else if (this.selectedCommand == 4) {
                        this.lastCommands[this.actingMember][0] = this.selectedCommand;
                        // Flee succeeds with a chance of |stat 6 - enemy field 4| + 50 percent;
                        // stat 6 of 12 against 20 gives 58%.
                        if (this.canEscape) {
                            if (Math.abs(this.charStats[this.actingMember][6] - this.enemyStats[this.actingEnemy][4]) + 50 > Math.abs(this.random.nextInt() % 100)) {
                                this.resetBattle();
                                return;
                            }
                            this.startMemberTurn(++this.actingMember);
                            this.statusText = "逃跑失敗";
                        } else {
                            this.statusText = "無法逃跑";
                        }
                    }
                    this.pressFrames = 0;
                }
            } else {
                this.drawFrame(g, this.commandAnims[yy], 1, 0, offsetX, offsetY);
            }
        }

        // 战斗屏下方的文字与提示
        g.setClip(0, 0, 240, 320);
        g.setColor(DrawUtil.accentColor);
        // Texts longer than ten characters are drawn higher with DrawUtil.textAnchor; shorter ones
        // at (32, 212) with anchor 0.
        if (this.statusText.length() > 10) {
            g.drawString(this.statusText, 10 + offsetX, 172 + offsetY, DrawUtil.textAnchor);
        } else {
            g.drawString(this.statusText, 32 + offsetX, 212 + offsetY, 0);
        }

        // 選擇目標提示
        if (this.isPartyTurn) {
            g.setClip(0, 0, 240, 320);
            g.setColor(DrawUtil.colorCream);
            // Frames the acting member's face.
            g.drawRect(offsetX + 1 + slotWidth * this.actingMember, offsetY + 1 + slotY, 16, 16);
            g.setColor(DrawUtil.accentColor);
            // The member's weapon button is shown disabled when slot 28 or 29 is empty or member 1
            // is silenced.
            if (this.charStats[this.actingMember][28] < 1 || this.charStats[this.actingMember][29] < 1 || this.actingMember == 1 && (this.charStats[this.actingMember][31] & 8) > 0) {
                this.drawFrame(g, 3 + this.actingMember, 0, 0, offsetX, offsetY);
            }
            // Frame 7 marks flight as unavailable, as in scripted battles.
            if (!this.canEscape) {
                this.drawFrame(g, 7, 0, 0, offsetX, offsetY);
            }
            g.setClip(0, 0, 240, 320);
            if (this.battlePhase == 13) {
                // selectedItemNo is 1-based. A fallen target is skipped unless the item's type
                // (itemData[..][1] - 1) is 14.
                if (this.charStats[this.targetMember][2] < 1 && this.itemTable[this.selectedItemNo - 1][1] - 1 != 14) {
                    this.stepTargetMember(1);
                }
                g.setClip(0, 0, 240, 320);
                g.drawRect(slotWidth * this.targetMember, 1 + slotY, 16, 15);
            } else if (this.battlePhase == 14) {
                g.setClip(0, 0, 240, 320);
                // After 1000 ms the item or support skill takes effect; a skill whose type is not
                // 0 heals every living member, then the next member acts.
                if (System.currentTimeMillis() - this.effectStartTime > 1000L) {
                    if (this.selectedCommand == 2) {
                        if (this.skillData[this.chosenSkill][0] - 1 != 0) {
                            for (int j = 0; j < this.inParty.length; ++j) {
                                if (this.inParty[j] == 1 && this.charStats[j][2] > 0) {
                                    this.applySupportSkill(j);
                                }
                            }
                        } else {
                            this.applySupportSkill(this.targetMember);
                        }
                    } else {
                        this.applyItemEffect(this.targetMember, this.selectedItemNo - 1, 1, 1);
                    }
                    this.startMemberTurn(++this.actingMember);
                    this.battlePhase = 0;
                } else {
                    // Preview amount is max HP times skill column 3 over 100: 80 HP with 30 gives
                    // 24, and stat 18 of 50 raises that to 36. It is shown only for healing
                    // skills, whose column 2 is 1.
                    int calc = this.charStats[this.targetMember][25] * this.skillData[this.chosenSkill][3] / 100;
                    if (this.skillData[this.chosenSkill][0] - 1 < 2 && this.charStats[this.actingMember][18] > 0) {
                        calc += calc * this.charStats[this.actingMember][18] / 100;
                    }

                    if (this.selectedCommand == 2 && this.skillData[this.chosenSkill][2] - 1 == 0) {
                        if (this.skillData[this.chosenSkill][0] - 1 != 0) {
                            for (int j = 0; j < this.inParty.length; ++j) {
                                if (this.inParty[j] == 1 && this.charStats[j][2] > 0) {
                                    g.drawString(new StringBuffer().append("+").append(calc).toString(), 55 * j, 55, DrawUtil.textAnchor);
                                }
                            }
                        } else {
                            g.drawString(new StringBuffer().append("+").append(calc).toString(), 55 * this.targetMember, 55, DrawUtil.textAnchor);
                        }
                    }
                }
            }
        }
        // The list screens draw last, over the bar, so nothing else covers them.
        if (this.battlePhase == 11) {
            this.drawBottomBar(g);
            this.drawItemList(g, 4, 20, this.gridY - 25, 1);
        } else {
            if (this.battlePhase == 12) return;
            if (this.battlePhase == 10) {
                this.drawBottomBar(g);
                this.drawSkillList(g, 4, 1, this.gridY - 10 - 25);
            }
        }
    }
    private final byte presetCode;
    private final byte presetIndex;
    String[] targetNames;

    private int selectedSlot;
    private int availableMask;
    private int skillTotal;

    private String[] hintLines;
    String[] itemCategoryNames;

    /**
     * Uses the map as backdrop; the button frames are shifted up 285 px, so frames placed near y
     * 300 in animFrames land near the top.
     */
    public void paintCombine(Graphics graphics) {
        paintMap(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawGrid(graphics);
        drawItemList(graphics, 4, 0, 30, 2);
        drawFrame(graphics, 8, 0, 0, 20, -285);
        drawFrame(graphics, 8, 0, 0, 100, -285);
        drawFrame(graphics, 6, 0, 0, -86, -285);
        drawFrame(graphics, 6, 0, 0, -6, -285);
        graphics.setClip(0, 0, 240, 320);
        // combineStep steps through the combine prompt: 0 and 1 ask for materials, 2 waits for
        // confirm, 3 shows the result. Each chosen material's frame is redrawn highlighted.
        if (combineStep == 0) {
            DrawUtil.drawStrokedTextAnchored(graphics, "請選擇材料1", DrawUtil.colorBlack, DrawUtil.colorWhite, 10, 310);
        } else if (combineStep == 1) {
            DrawUtil.drawStrokedTextAnchored(graphics, "請選擇材料2", DrawUtil.colorBlack, DrawUtil.colorWhite, 10, 310);
            drawFrame(graphics, 6, 1, 0, -86, -285);
        } else if (combineStep == 2) {
            DrawUtil.drawStrokedTextAnchored(graphics, "按確定鍵合成", DrawUtil.colorBlack, DrawUtil.colorWhite, 10, 310);
            drawFrame(graphics, 6, 1, 0, -86, -285);
            drawFrame(graphics, 6, 1, 0, -6, -285);
        } else if (combineStep == 3) {
            DrawUtil.drawStrokedTextAnchored(graphics, "得到物品" + itemNames[combineItems[2]], DrawUtil.colorBlack, DrawUtil.colorWhite, 10, 310);
        }
    }
    /**
     * Draws items with a count above 0, one row each, and as side effects sets selectedItemNo to
     * the item under itemCursor and itemListRows to the row count. mode 0 is the game menu, mode 1
     * battle (item types 1 and 2 only), mode 2 the shop sell list and combine. Once itemCursor
     * exceeds maxRows the window shows rows itemCursor - maxRows to itemCursor, so with 6 rows and
     * cursor 8 it shows rows 2 to 8; up to maxRows + 1 rows are drawn.
     */
    private void drawItemList(Graphics graphics, int maxRows, int x, int y, int mode) {
        int count = 0;
        int lineHeight = DrawUtil.lineHeight;
        int left = 12 + x;
        int rowIndex = 0;
        int visibleStart = 0;
        int visibleEnd = visibleStart + maxRows;

        if (mode == 0) {
            for (int i = 0; i < hintLines.length; i++) {
                graphics.drawString(hintLines[i], 240 - margin - DrawUtil.charWidth * 2, margin + DrawUtil.lineHeight * i, Graphics.TOP | Graphics.LEFT);
            }
        }

        for (int i = 0; i < itemCounts.length; i++) {
            // in mode 1 only item types 1 and 2 are listed; the others still take a row index
            if (mode == 1 && itemTable[i][0] != 1 && itemTable[i][0] != 2) {
                rowIndex++;
                count++;
                continue;
            }
            if (itemCounts[i] > 0) {
                graphics.setClip(0, 0, 240, 320);

                if (itemCursor > maxRows) {
                    visibleEnd = itemCursor;
                    visibleStart = itemCursor - maxRows;
                }

                if (itemCursor == rowIndex) {
                    selectedItemNo = (byte) (i + 1); // 用來顯示描述
                    if (mode == 0) {
                        graphics.drawString(itemTable[i][8] + "  ", textX, textY, DrawUtil.textAnchor);
                    }
                }

                if (rowIndex >= visibleStart && rowIndex <= visibleEnd) {
                    int iconType = 0;
                    // Item types 3 to 5 use the second 13 px icon at x 154 in "goods"; all others
                    // the one at x 141.
                    if (itemTable[i][0] > 2 && itemTable[i][0] < 6) {
                        iconType = 1;
                    }

                    if (itemCursor == rowIndex) {
						DrawUtil.drawStrokedTextAnchored(graphics, itemNames[i] + " " + itemCounts[i],
								DrawUtil.colorCream, DrawUtil.colorBlack, left + 30,
								y + 23 + rowIndex * lineHeight - visibleStart * lineHeight);
					} else {
						DrawUtil.drawStrokedTextAnchored(graphics, itemNames[i] + " " + itemCounts[i],
								DrawUtil.colorWhite, DrawUtil.colorBlack, left + 30,
								y + 23 + rowIndex * lineHeight - visibleStart * lineHeight);
					}

                    DrawUtil.drawImageClipped(graphics, iconImage, 13 * iconType + 141, 0, 13, 20, left,
                            y + 10 + rowIndex * lineHeight - visibleStart * lineHeight);
                }
                rowIndex++;
            }
        }

        // itemListRows ends up as the number of rows listed. In mode 1 the skipped item types are
        // subtracted back out.
        itemListRows = rowIndex;
        if (mode == 1) itemListRows = rowIndex - count;

        // selectedItemNo holds the selected item index plus one, so 0 means none. It is not cleared
        // at the start of a call, so it keeps the earlier value when no row matches.
        int selectedIndex = selectedItemNo - 1;
        if (selectedIndex >= 0 && (mode == 0 || mode == 2)) {
            drawItemStats(graphics, selectedIndex);
        }
    }
    /**
     * First line: category name, attribute name and amount (a percentage for category 1) from
     * columns 0 to 2; second line: the second effect from columns 4 and 5. Codes are 1-based, so
     * column 0 of 1 with column 1 of 1 and column 2 of 30 shows the first category,
     * attributeNames[0] and "30%".
     */
    private void drawItemStats(Graphics graphics, int index) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(DrawUtil.colorWhite);

        if (itemTable[index][2] > 0) {
            if (itemTable[index][0] == 1) {
                graphics.drawString(itemCategoryNames[itemTable[index][0] - 1] +
                                attributeNames[itemTable[index][1] - 1] +
                                itemTable[index][2] + "%", 10,
                        320 - DrawUtil.lineHeight * 2 - margin - bottomMargin,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(itemCategoryNames[itemTable[index][0] - 1] +
                                attributeNames[itemTable[index][1] - 1] +
                                itemTable[index][2], 10,
                        320 - DrawUtil.lineHeight * 2 - margin - bottomMargin,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (itemTable[index][0] == 2) {
                graphics.drawString(itemCategoryNames[itemTable[index][0] - 1] +
                                attributeNames[itemTable[index][1] - 1], 10,
                        320 - DrawUtil.lineHeight * 2 - margin - bottomMargin,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(itemCategoryNames[itemTable[index][0] - 1], 10,
                        320 - DrawUtil.lineHeight * 2 - margin - bottomMargin,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // Only a positive amount in column 5 adds the second line, matching the second pass of
        // applyItemEffect.
        if (itemTable[index][5] > 0) {
            graphics.drawString(attributeNames[itemTable[index][4] - 1] +
                            itemTable[index][5], 10,
                    320 - DrawUtil.lineHeight - margin - bottomMargin,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * Lists unit 1's skill slots allowed by its level and present in availableMask, sets
     * chosenSkill to the slot under skillCursor and menuRows to the number listed. In mode 0 the
     * highlighted skill's target type and attribute appear at the bottom.
     */
    private void drawSkillList(Graphics graphics, int visibleRows, int mode, int yOffset) {
        int slotCount = skillTotal = skillCountByLevel[charStats[1][0] - 1];
        int row = 0;
        int lineHeight = DrawUtil.lineHeight;
        int visibleStart = 0;
        int visibleEnd = visibleStart + visibleRows;

        for (int slot = 0; slot < slotCount; slot++) {
            graphics.setColor(DrawUtil.colorWhite);
            // A slot missing from availableMask takes no row, so later skills move up.
            if ((availableMask & (1 << slot)) <= 0) continue;

            if (skillCursor > visibleRows) {
                visibleEnd = skillCursor;
                visibleStart = skillCursor - visibleRows;
            }

            if (row >= visibleStart && row <= visibleEnd) {
                if (skillCursor == row) {
                    chosenSkill = (byte) slot;
                    if (mode == 0) {
                        // Skill column 0 is the 1-based target type, column 2 the attribute code
                        // and column 9 the MP cost.
                        graphics.drawString(targetNames[skillData[slot][0] - 1], 10, 320 - DrawUtil.lineHeight * 2 - bottomMargin, Graphics.TOP | Graphics.LEFT);
                        if (skillData[slot][2] > 0) {
                            graphics.drawString(attributeNames[skillData[slot][2] - 1], 10, 320 - DrawUtil.lineHeight - bottomMargin, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    graphics.setColor(DrawUtil.colorCream);
                }

                graphics.drawString(skillNames[slot], 25, 10 + row * lineHeight - visibleStart * lineHeight + yOffset, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("MP" + skillData[slot][9], 75, 10 + row * lineHeight - visibleStart * lineHeight + yOffset, Graphics.TOP | Graphics.LEFT);
            }
            row++;
        }
        // menuRows is the number of available slots.
        menuRows = row;
    }

    public void paintMap(Graphics graphics) {
        // The camera follows the player unless a script locked it or runScriptStep is following
        // another unit.
        if (!cameraLocked && !cameraFollowsUnit) {
            cameraOffsetX = -(player.getPixelX() - 120);
            cameraOffsetY = -(player.getPixelY() - 160);
            // The camera offset is the negative of the player's pixel position, shifted so the
            // player sits at the screen centre (120, 160). It is then clamped so the map, 16
            // pixels per column and row, always covers the 240x320 screen. Example: with
            // mapCols 30 the map is 480 pixels wide, so cameraOffsetX stays between -240 and 0.
            if (cameraOffsetX + 16 * mapCols < 240) cameraOffsetX = -16 * mapCols + 240;
            else if (cameraOffsetX > 0) cameraOffsetX = 0;
            if (cameraOffsetY + 16 * mapRows < 320) cameraOffsetY = -16 * mapRows + 320;
            else if (cameraOffsetY > 0) cameraOffsetY = 0;
        }

        // Only the tiles under the screen are drawn, with one extra column and row for partly
        // visible tiles. Example: tileWidth 16 and cameraOffsetX -40 give columns 2 up to, but not
        // including, 18, clamped to the map width.
        visibleColStart = -cameraOffsetX / tileWidth;
        if (visibleColStart < 0) visibleColStart = 0;

        visibleRowStart = -cameraOffsetY / tileHeight;
        if (visibleRowStart < 0) visibleRowStart = 0;

        visibleColEnd = visibleColStart + 240 / tileWidth + 1;
        if (visibleColEnd > mapCols) visibleColEnd = mapCols;

        visibleRowEnd = visibleRowStart + 320 / tileHeight + 1;
        if (visibleRowEnd > mapRows) visibleRowEnd = mapRows;

        try {
            graphics.setClip(0, 0, 240, 320);
            // Ground pieces come from mapObjects through spriteLayer; an exception ends this layer
            // for the frame and is printed.
            for (int row = visibleRowStart; row < visibleRowEnd; row++)
                for (int col = visibleColStart; col < visibleColEnd; col++)
                    if (spriteLayer[row][col] != 0)
                        mapObjects[spriteLayer[row][col] - 1].draw(graphics, col * tileWidth + cameraOffsetX, row * tileHeight + cameraOffsetY);
        } catch (Exception e) {
            // Printing and carrying on lets the object and unit layers still draw.
            System.out.println("error in drawMap0" + e);
        }

        // the object layer is scanned with a margin of five tiles around the screen
        visibleColStart = -cameraOffsetX / tileWidth - 5;
        if (visibleColStart < 0) visibleColStart = 0;

        visibleRowStart = -cameraOffsetY / tileHeight - 5;
        if (visibleRowStart < 0) visibleRowStart = 0;

        visibleColEnd = visibleColStart + 23;
        if (visibleColEnd > mapCols) visibleColEnd = mapCols;

        visibleRowEnd = visibleRowStart + 30;
        if (visibleRowEnd > mapRows) visibleRowEnd = mapRows;

        // Objects and units are drawn row by row, so things on lower rows overlap those above
        // them.
        for (int row = visibleRowStart; row < visibleRowEnd; row++) {
            for (int col = visibleColStart; col < visibleColEnd; col++) {
                if (charLayer[row][col] != 0) {
                    graphics.setClip(0, 0, 240, 320);
                    int x = col * tileWidth + cameraOffsetX;
                    int y = row * tileHeight + cameraOffsetY;
                    AnimPlayer actor = actorPool[charLayer[row][col] - 1];
                    // Actors draw at their tile origin with mode 1.
                    actor.render(graphics, x, y, 1);
                }
                if (unitLayer[row][col] >= 1) {
                    // caseData keeps the low seven bits. If the bit for partyMaskBit is set, they
                    // are a mask of units on this tile; otherwise they are a single 1-based unit
                    // index.
                    int caseData = unitLayer[row][col] & 0x7f;
                    if ((unitLayer[row][col] & (1 << partyMaskBit)) > 0) {
                        // draw the units on this tile ordered by their y position
                        int[] sortIdx = {0, 1, 2};
                        for (int i = 0; i < inParty.length; i++) {
                            if (inParty[i] == 1 && (caseData & (1 << i)) > 0) {
                                for (int j = i + 1; j < inParty.length; j++) {
                                    if ((caseData & (1 << j)) > 0 && mapUnits[sortIdx[i]].getPixelY() > mapUnits[sortIdx[j]].getPixelY()) {
                                        int temp = sortIdx[i];
                                        sortIdx[i] = sortIdx[j];
                                        sortIdx[j] = temp;
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < inParty.length; i++) {
                            if (inParty[sortIdx[i]] == 1 && (caseData & (1 << i)) > 0) {
                                drawMapUnit(graphics, sortIdx[i] + 1);
                            }
                        }
                    } else {
                        // A unit hidden by its stage bit skips the rest of this cell.
                        if (!drawMapUnit(graphics, caseData)) continue;
                    }
                }
            }
        }
        // Debug overlay: outlines every wall tile, colouring codes -127 to -123.
        if (DrawUtil.showTileMarkers) {
            graphics.setClip(0, 0, 240, 320);
            for (int y = 0; y < mapRows; y++)
                for (int x = 0; x < mapCols; x++)
                    if (accentColor[y][x] < 0) {
                        if (accentColor[y][x] == -127) graphics.setColor(DrawUtil.colorRed);
                        else if (accentColor[y][x] == -126) graphics.setColor(DrawUtil.colorGreen);
                        else if (accentColor[y][x] == -125) graphics.setColor(DrawUtil.colorBlue);
                        else if (accentColor[y][x] == -124) graphics.setColor(DrawUtil.colorCream);
                        else if (accentColor[y][x] == -123) graphics.setColor(DrawUtil.colorBlack);
                        graphics.drawRect(cameraOffsetX + x * tileWidth, cameraOffsetY + y * tileHeight, 16, 16);
                    }
        }

        // The script step runs after all map drawing, so dialog and titles appear on top.
        if (scriptRunning) {
            graphics.setClip(0, 0, 240, 320);
            runScriptStep(graphics);
        } else {
            // Outside a script step, roles follow path entries while their bit in
            // stageRoleBits[currentStage] is set.
            if ((stageRoleBits[currentStage] & 2) >= 1) moveRoleTo(1, trailPositions[0][0], trailPositions[0][1]);
            if ((stageRoleBits[currentStage] & (1 << selectedSlot)) >= 1) moveRoleTo(selectedSlot, trailPositions[2][0], trailPositions[2][1]);
        }
    }
    /**
     * Digits come from the "num" image, 6x7 each, stacked vertically, so digit d is at y 7 * d. Up
     * to three digits are drawn right-aligned in 18 px with leading zeros left out: 57 draws 5 at
     * x + 6 and 7 at x + 12. Values of 1000 and above show only their last three digits.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y) {
        if (digitImage == null) digitImage = DrawUtil.loadImage("num");
        int ones = value % 10;
        int tens = (value % 100) / 10;
        int hundreds = (value % 1000) / 100;
        if (value > 99) DrawUtil.drawImageClipped(graphics, digitImage, 0, 7 * hundreds, 6, 7, x, y);
        if (value > 9) DrawUtil.drawImageClipped(graphics, digitImage, 0, 7 * tens, 6, 7, 6 + x, y);
        DrawUtil.drawImageClipped(graphics, digitImage, 0, 7 * ones, 6, 7, 12 + x, y);
    }


    private boolean drawMapUnit(Graphics graphics, int index) {
        // index is 1-based. The call returns false only when the unit's bit in
        // stageRoleBits[currentStage] is clear. Index 0 draws nothing but still returns true.
        if (index >= 1 && (stageRoleBits[currentStage] & (1 << (index - 1))) < 1) return false;
        // Only when drawCurrent reports true: in a script this marks the animation done; outside a
        // script unit 1 calls canvas.setVolume(0); otherwise the unit gets its idle action for
        // lastDirection.
        if (index > 0 && mapUnits[index - 1].drawCurrent(graphics, index - 1)) {
            if (scriptRunning) scriptAnimDone = true;
            if (!scriptRunning && index == 1) canvas.setVolume(0);
            else {
                int delay = 1;
                // lastDirection picks the next action. For lastDirection 1 and 2, the first three
                // units get the opposite action number to the later ones. lastDirection 3 passes -1
                // as the last argument. Any other lastDirection leaves the action unchanged.
                if (mapUnits[index - 1].getLastDirection() == 1) {
                    if (index - 1 < 3) mapUnits[index - 1].setAction(1, delay, 0);
                    else mapUnits[index - 1].setAction(2, delay, 0);
                } else if (mapUnits[index - 1].getLastDirection() == 0) {
                    mapUnits[index - 1].setAction(0, delay, 0);
                } else if (mapUnits[index - 1].getLastDirection() == 2) {
                    if (index - 1 < 3) mapUnits[index - 1].setAction(2, delay, 0);
                    else mapUnits[index - 1].setAction(1, delay, 0);
                } else if (mapUnits[index - 1].getLastDirection() == 3) {
                    if (index - 1 < 3) mapUnits[index - 1].setAction(2, delay, -1);
                    else mapUnits[index - 1].setAction(1, delay, -1);
                }
            }
        }
        return true;
    }

    private boolean scriptAnimDone;
    short[][] menuPieces;
    short[] frameTable;
    int listRowHeight;
    String transferMapName;
    short[][] effectPieces;
    short[][][] effectFrames;
    /**
     * With titleBottomX, these hold the x positions of the two "m" title lines. titlePhase holds
     * the phase.
     */
    int titleTopX;
    int titleBottomX;
    String pendingSubScene;
    private String[] menuLabels;

    // stage-script command dispatch

    public void runScriptStep(Graphics graphics) {
        if (commandArgs[0].equals("b")) {
            // The chosen index is what c, u and d then test or write in storyValues.
            storyVarIndex = Integer.parseInt(commandArgs[1]);
            parseCommand();
        } else if (commandArgs[0].equals("c")) {
            // Script flow rule: a command that finishes calls parseCommand() to move on. A command
            // that is still waiting returns without it, so it runs again next frame. This is a
            // conditional jump. When storyVarIndex is 9 the check is skipped. Otherwise a mismatch
            // drops the rest of this script and starts the next text of mapUnits[activeIndex], or
            // resets to idle if there is none.
            if (this.storyVarIndex != 9 && storyValues[this.storyVarIndex] != Integer.parseInt(commandArgs[1])) {
                this.scriptRunning = false;
                this.commandPos = 0;
                if (this.activeIndex <= 0) {
                    this.mapEventIndex = 0;
                    this.activeIndex = 0;
                    this.talkTextIndex = 0;
                } else {
                    this.talkTextIndex++;
                    if (this.talkTextIndex < this.mapUnits[this.activeIndex].getMaxStrings()) {
                        parseCommand(this.activeIndex, this.mapUnits[this.activeIndex].getText(this.talkTextIndex));
                    } else {
                        this.mapEventIndex = 0;
                        this.activeIndex = 0;
                        this.talkTextIndex = 0;
                    }
                }
                return;
            } else {
                parseCommand();
            }
        } else if (commandArgs[0].equals("u")) {
            // Inclusive range test: arguments 3 and 5 pass for values 3, 4 and 5.
            if (storyValues[this.storyVarIndex] >= Integer.parseInt(commandArgs[1]) && storyValues[this.storyVarIndex] <= Integer.parseInt(commandArgs[2])) {
                parseCommand();
            } else {
                this.scriptRunning = false;
                this.commandPos = 0;
                if (this.activeIndex <= 0) {
                    this.mapEventIndex = 0;
                    this.activeIndex = 0;
                    this.talkTextIndex = 0;
                } else {
                    this.talkTextIndex++;
                    if (this.talkTextIndex < this.mapUnits[this.activeIndex].getMaxStrings()) {
                        parseCommand(this.activeIndex, this.mapUnits[this.activeIndex].getText(this.talkTextIndex));
                    } else {
                        this.mapEventIndex = 0;
                        this.activeIndex = 0;
                        this.talkTextIndex = 0;
                    }
                }
                return;
            }
        } else if (commandArgs[0].equals("d")) {
            storyValues[this.storyVarIndex] = Integer.parseInt(commandArgs[1]);
            parseCommand();
        } else if (commandArgs[0].equals("z")) {
            // Swaps two entries of mapUnits, so later commands address each unit by the other's
            // number.
            Role aRole = this.mapUnits[Integer.parseInt(commandArgs[1])];
            this.mapUnits[Integer.parseInt(commandArgs[1])] = this.mapUnits[Integer.parseInt(commandArgs[2])];
            this.mapUnits[Integer.parseInt(commandArgs[2])] = aRole;
            parseCommand();
        } else if (commandArgs[0].equals("l")) {
            // Three unit template numbers followed by their three grid positions; the script
            // resumes when resetBattle ends the battle.
            startScriptedBattle(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]), Integer.parseInt(commandArgs[3]), Integer.parseInt(commandArgs[4]), Integer.parseInt(commandArgs[5]), Integer.parseInt(commandArgs[6]));
        } else if (commandArgs[0].equals("m")) {
            graphics.setClip(0, 0, 240, 320);
            DrawUtil.drawStrokedTextAnchored(graphics, new StringBuffer(String.valueOf(commandArgs[1])).append("：").toString(), DrawUtil.colorGreen, DrawUtil.colorBlack, this.titleTopX, 140);
            DrawUtil.drawStrokedTextAnchored(graphics, commandArgs[2], DrawUtil.colorGreen, DrawUtil.colorBlack, this.titleBottomX, 180);
            // titlePhase steps through 0 → 1 → 2 → 3 → 0. Line one slides right, line two
            // slides left, both hold for 2000 ms, then both slide out. From the start values -50
            // and 250, 17 frames of 8 px give 86 (> 80) and 114 (< 120).
            if (this.titlePhase == 0) {
                this.titleTopX += 8;
                if (this.titleTopX > 80) {
                    this.titlePhase = 1;
                }
            } else if (this.titlePhase == 1) {
                this.titleBottomX -= 8;
                if (this.titleBottomX < 120) {
                    this.titlePhase = 2;
                    this.eventTime = System.currentTimeMillis();
                }
            } else if (this.titlePhase == 2) {
                if (System.currentTimeMillis() - this.eventTime > 2000) {
                    this.titlePhase = 3;
                }
            } else if (this.titlePhase == 3) {
                this.titleTopX += 8;
                this.titleBottomX -= 8;
                if (this.titleBottomX < -50) {
                    this.titleTopX = -50;
                    this.titleBottomX = 250;
                    this.titlePhase = 0;
                    // A title whose first argument equals this literal returns to the menu instead
                    // of continuing the script.
                    if (commandArgs[1].equals("泰爾之歌")) {
                        this.canvas.returnToMenu();
                        return;
                    }
                    parseCommand();
                }
            }
        } else if (commandArgs[0].equals("n")) {
            // The text is drawn in nine pieces of 10 characters, the last taking the rest, so it
            // must be at least 80 characters long or substring throws.
            int scrollElapsed = (int) (System.currentTimeMillis() - this.eventTime);
            int chunkCount = 9;
            int chunkLength = 10;
            // The text scrolls 380 px over 12 s. At 6000 ms scrollDistance is 190, so the first
            // chunk is at y 130 and each further chunk is 20 px lower.
            int scrollDistance = (scrollElapsed * 380) / 12000;
            for (int i5 = 0; i5 < chunkCount; i5++) {
                if (i5 == chunkCount - 1) {
                    DrawUtil.drawStrokedTextAnchored(graphics, commandArgs[1].substring(i5 * chunkLength, commandArgs[1].length()), DrawUtil.colorCream, DrawUtil.colorBlack, 10, 320 - scrollDistance + (i5 * 20));
                } else {
                    DrawUtil.drawStrokedTextAnchored(graphics, commandArgs[1].substring(i5 * chunkLength, chunkLength * (i5 + 1)), DrawUtil.colorCream, DrawUtil.colorBlack, 10, 320 - scrollDistance + (i5 * 20));
                }
            }
            if (System.currentTimeMillis() - this.eventTime > 12000) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("o")) {
            // Scrolls until the camera shows column args[1], row args[2] at the top left, then
            // continues; the lock stays until the script ends or an f, 1 or x command clears it.
            this.cameraLocked = true;
            if (scrollTo(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]))) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("p")) {
            // Actor numbers are 1-based into actorPool; the script waits until setPlayState
            // reports true.
            if (playMapActor(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]))) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("j")) {
            // Sets a unit's stance at once and continues the same frame.
            setUnitStance(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]));
            parseCommand();
        } else if (commandArgs[0].equals("q")) {
            // Grid type 0 writes the ground layer, 1 the actor layer; row comes before column.
            setGridValue(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]), Integer.parseInt(commandArgs[3]), Integer.parseInt(commandArgs[4]));
            parseCommand();
        } else if (commandArgs[0].equals("r")) {
            this.cameraLocked = true;
            if (scrollToPlayer()) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("a")) {
            graphics.setClip(0, 0, 240, 320);
            // The speaker name from args[1] sits on the line above the two text lines.
            DrawUtil.drawStrokedText(graphics, commandArgs[1], DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 3), 0);
            if (commandArgs[2].length() / DrawUtil.charsPerLine > 0) {
                // dialogPage selects a page of charsPerLine chars, shown as two half-width lines.
                // With charsPerLine 20 and a 45-char body, page 1 shows chars 20–29 and 30–39.
                // Page 2 has only 5 chars, so it takes the one-line branch.
                if (this.dialogPage < commandArgs[2].length() / DrawUtil.charsPerLine) {
                    DrawUtil.drawStrokedText(graphics, commandArgs[2].substring(this.dialogPage * DrawUtil.charsPerLine, (this.dialogPage * DrawUtil.charsPerLine) + (DrawUtil.charsPerLine / 2)), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 2), 0);
                    DrawUtil.drawStrokedText(graphics, commandArgs[2].substring((this.dialogPage * DrawUtil.charsPerLine) + (DrawUtil.charsPerLine / 2), (this.dialogPage + 1) * DrawUtil.charsPerLine), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - DrawUtil.lineHeight, 0);
                } else if (commandArgs[2].substring(this.dialogPage * DrawUtil.charsPerLine, commandArgs[2].length()).length() / (DrawUtil.charsPerLine / 2) > 0) {
                    DrawUtil.drawStrokedText(graphics, commandArgs[2].substring(this.dialogPage * DrawUtil.charsPerLine, (this.dialogPage * DrawUtil.charsPerLine) + (DrawUtil.charsPerLine / 2)), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 2), 0);
                    DrawUtil.drawStrokedText(graphics, commandArgs[2].substring((this.dialogPage * DrawUtil.charsPerLine) + (DrawUtil.charsPerLine / 2), commandArgs[2].length()), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - DrawUtil.lineHeight, 0);
                } else {
                    DrawUtil.drawStrokedText(graphics, commandArgs[2].substring(this.dialogPage * DrawUtil.charsPerLine, commandArgs[2].length()), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 2), 0);
                }
            } else if (commandArgs[2].length() > DrawUtil.charsPerLine / 2) {
                DrawUtil.drawStrokedText(graphics, commandArgs[2].substring(0, DrawUtil.charsPerLine / 2), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 2), 0);
                DrawUtil.drawStrokedText(graphics, commandArgs[2].substring(DrawUtil.charsPerLine / 2, commandArgs[2].length()), DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - DrawUtil.lineHeight, 0);
            } else {
                DrawUtil.drawStrokedText(graphics, commandArgs[2], DrawUtil.colorWhite, DrawUtil.colorBlack, 0, 320 - (DrawUtil.lineHeight * 2), 0);
            }
            // updateDialogText acts only once dialogPending is set, so a press within 50 ms of the
            // command appearing is ignored.
            if (System.currentTimeMillis() - this.eventTime > 50) {
                this.dialogPending = true;
            }
        } else if (commandArgs[0].equals("event")) {
            parseCommand();
        } else if (commandArgs[0].equals("e")) {
            // From here on the end of runScriptStep keeps that unit at screen point (100, 100).
            followWithCamera(Integer.parseInt(commandArgs[1]));
            parseCommand();
        } else if (commandArgs[0].equals("f")) {
            this.cameraLocked = false;
            // Tile coordinates become pixels through tileWidth for both axes; the walk resumes
            // each frame until moveRoleTo reports arrival.
            if (moveRoleTo(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]) * this.tileWidth, Integer.parseInt(commandArgs[3]) * this.tileWidth)) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("1")) {
            this.cameraLocked = false;
            // Walks units args[1] to args[2]; as soon as any one arrives the command ends, and
            // units after it in the range are not stepped on that frame.
            for (int i6 = Integer.parseInt(commandArgs[1]); i6 <= Integer.parseInt(commandArgs[2]); i6++) {
                if (moveRoleTo(i6, Integer.parseInt(commandArgs[3]) * this.tileWidth, Integer.parseInt(commandArgs[4]) * this.tileWidth)) {
                    parseCommand();
                    break;
                }
            }
        } else if (commandArgs[0].equals("g")) {
            this.mapUnits[(byte) Integer.parseInt(commandArgs[1])].setAction(Integer.parseInt(commandArgs[2]), Integer.parseInt(commandArgs[3]), Integer.parseInt(commandArgs[4]));
            // parseCommand here runs only when scriptAnimDone is already true.
            if (this.scriptAnimDone) {
                parseCommand();
                this.scriptAnimDone = true;
            }
        } else if (commandArgs[0].equals("h")) {
            // eventTime is set by every parseCommand, so "h(2)" waits two seconds after this
            // command was read.
            if (System.currentTimeMillis() - this.eventTime > Integer.parseInt(commandArgs[1]) * 1000) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("i")) {
            // transitionPending makes this run once. The unread rest of the script is kept in
            // pendingSubScene, and commandPos restarts at 0.
            if (!this.transitionPending) {
                this.transitionPending = true;
                this.transitionStartTime = System.currentTimeMillis();
                this.transferMapName = commandArgs[1];
                this.arrivalX = Integer.parseInt(commandArgs[2]);
                this.arrivalY = Integer.parseInt(commandArgs[3]);
                this.pendingSubScene = this.commandText.substring(this.commandPos, this.commandText.length());
                this.commandPos = 0;
            }
        } else if (commandArgs[0].equals("t")) {
            // Needs fadeBandStep at 0 to cover the screen in 22 calls.
            if (drawFadeOut(graphics)) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("v")) {
            if (commandArgs[1].equals("0")) {
                this.stageRoleBits[this.currentStage] = (short) (this.stageRoleBits[this.currentStage] ^ (1 << Integer.parseInt(commandArgs[2])));
                // Only bits 0–2 also index inParty, charStats and memberLevelTable. Higher bits are
                // plain flags.
                if (Integer.parseInt(commandArgs[2]) < 3) {
                    if ((this.stageRoleBits[this.currentStage] & (1 << Integer.parseInt(commandArgs[2]))) > 0) {
                        this.inParty[Integer.parseInt(commandArgs[2])] = 1;
                        // charStats[n][0] is the row of memberLevelTable[n] this unit currently
                        // sits on. The gain is the difference between the row given by
                        // charStats[0][0] and the unit's own row. The unit is then moved to that
                        // row, so the difference is applied once.
                        this.charStats[Integer.parseInt(commandArgs[2])][25] += (this.memberLevelTable[Integer.parseInt(commandArgs[2])][this.charStats[0][0]][1] - this.memberLevelTable[Integer.parseInt(commandArgs[2])][this.charStats[Integer.parseInt(commandArgs[2])][0]][1]);
                        this.charStats[Integer.parseInt(commandArgs[2])][26] += (this.memberLevelTable[Integer.parseInt(commandArgs[2])][this.charStats[0][0]][2] - this.memberLevelTable[Integer.parseInt(commandArgs[2])][this.charStats[Integer.parseInt(commandArgs[2])][0]][2]);
                        this.charStats[Integer.parseInt(commandArgs[2])][2] = this.charStats[Integer.parseInt(commandArgs[2])][25];
                        this.charStats[Integer.parseInt(commandArgs[2])][3] = this.charStats[Integer.parseInt(commandArgs[2])][26];
                        // Column i7 of memberLevelTable maps to charStats column i7 + 1. A column
                        // missing on either side throws and is skipped by the empty catch, leaving
                        // that stat unchanged.
                        for (int i7 = 3; i7 < this.memberLevelTable[Integer.parseInt(commandArgs[2])][0].length; i7++) {
                            try {
                                this.charStats[Integer.parseInt(commandArgs[2])][4 + i7 - 3] += (this.memberLevelTable[Integer.parseInt(commandArgs[2])][this.charStats[0][0]][i7] - this.memberLevelTable[Integer.parseInt(commandArgs[2])][this.charStats[Integer.parseInt(commandArgs[2])][0]][i7]);
                            } catch (Exception e) {
                            }
                        }
                        this.charStats[Integer.parseInt(commandArgs[2])][0] = this.charStats[0][0];
                    } else {
                        // Leaving clears the member's map cell and party flag; without unit 1,
                        // unit 2 follows trail row 1, the player's own spot.
                        clearCell(Integer.parseInt(commandArgs[2]));
                        this.inParty[Integer.parseInt(commandArgs[2])] = 0;
                        if (this.inParty[1] == 0) {
                            this.trailPositions[2][0] = this.trailPositions[1][0];
                            this.trailPositions[2][1] = this.trailPositions[1][1];
                        }
                    }
                }
            } else {
                // Any first argument other than "0" toggles the bit in stageRoleBits[8], whatever
                // the current stage.
                this.stageRoleBits[8] = (short) (this.stageRoleBits[8] ^ (1 << Integer.parseInt(commandArgs[2])));
            }
            parseCommand();
        } else if (commandArgs[0].equals("0")) {
            // Toggles every bit from args[1] to args[2] inclusive.
            for (int i8 = Integer.parseInt(commandArgs[1]); i8 <= Integer.parseInt(commandArgs[2]); i8++) {
                this.stageRoleBits[this.currentStage] = (short) (this.stageRoleBits[this.currentStage] ^ (1 << i8));
            }
            parseCommand();
        } else if (commandArgs[0].equals("w")) {
            // Steps one move per frame toward the tile until moveSprite reports arrival.
            if (moveSprite(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]), Integer.parseInt(commandArgs[3]))) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("x")) {
            this.cameraLocked = false;
            // After a full fade out fadeBandStep is 22, so the fade in takes 23 calls, from 230 px
            // down to 10 px, and leaves it at -1.
            if (drawFadeIn(graphics)) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("y")) {
            // Puts unit args[1] straight onto column args[2], row args[3].
            placeUnitAt(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]), Integer.parseInt(commandArgs[3]));
            parseCommand();
        } else if (commandArgs[0].equals("2")) {
            // Slides actor 4 and unit 0 left one pixel per frame until unit 0 is left of x 40.
            this.actorPool[4].moveX(-1);
            this.mapUnits[0].setPixelX(this.mapUnits[0].getPixelX() - 1);
            if (40 > this.mapUnits[0].getPixelX()) {
                parseCommand();
            }
        } else if (commandArgs[0].equals("3")) {
            // Opens shop stock list n; closeShop resumes the script.
            openShop(Integer.parseInt(commandArgs[1]));
        } else if (commandArgs[0].equals("k")) {
            if (Integer.parseInt(commandArgs[1]) == 0) {
                // The first frame adds the count while dialogPending is still false; after that
                // only the message is drawn until updateDialogText clears the flag and moves on.
                String itemMessage = new StringBuffer("得到").append(Integer.parseInt(commandArgs[3])).append("個 ").append(this.itemNames[Integer.parseInt(commandArgs[2])]).toString();
                DrawUtil.drawStrokedTextAnchored(graphics, itemMessage, DrawUtil.colorWhite, DrawUtil.colorBlack, (240 - (itemMessage.length() * DrawUtil.cellWidth)) / 2, 160);
                if (!this.dialogPending) {
                    this.itemCounts[Integer.parseInt(commandArgs[2])] = (byte) (this.itemCounts[Integer.parseInt(commandArgs[2])] + Integer.parseInt(commandArgs[3]));
                }
            } else {
                String equipMessage = new StringBuffer("得到").append(Integer.parseInt(commandArgs[3])).append("個 ").append(this.equipNames[Integer.parseInt(commandArgs[2])]).toString();
                DrawUtil.drawStrokedTextAnchored(graphics, equipMessage, DrawUtil.colorWhite, DrawUtil.colorBlack, (240 - (equipMessage.length() * DrawUtil.cellWidth)) / 2, 160);
                if (!this.dialogPending) {
                    this.equipCounts[Integer.parseInt(commandArgs[2])] = (byte) (this.equipCounts[Integer.parseInt(commandArgs[2])] + Integer.parseInt(commandArgs[3]));
                }
            }
            this.dialogPending = true;
        } else if (commandArgs[0].equals("4")) {
            // The gold is added once, on the first frame, for the same reason.
            DrawUtil.drawStrokedTextAnchored(graphics, new StringBuffer("得到").append(commandArgs[1]).append("金幣").toString(), DrawUtil.colorWhite, DrawUtil.colorBlack, (240 - (6 * DrawUtil.cellWidth)) / 2, 160);
            if (!this.dialogPending) {
                this.gold += Integer.parseInt(commandArgs[1]);
                this.dialogPending = true;
            }
        } else if (commandArgs[0].equals("5")) {
            // closeCombine resumes the script when the player backs out.
            openCombine();
        }
        if (this.cameraFollowsUnit) {
            // Keeps unit cameraUnitIndex at screen position (100, 100). A unit at pixelX 340 gives
            // cameraOffsetX = -240.
            cameraOffsetX = -(this.mapUnits[this.cameraUnitIndex].getPixelX() - 100);
            cameraOffsetY = -(this.mapUnits[this.cameraUnitIndex].getPixelY() - 100);
        }
    }

    // shop menu rendering

    public void drawShopMenu(Graphics graphics) {
        for (int size = 0; size < this.frameTable.length / 3; size++) {
            // frameTable holds triples (menuPieces row, x, y). Each piece is centred on x, y, one
            // pixel further left.
            DrawUtil.drawImageClipped(graphics, this.cornerImages[this.menuPieces[this.frameTable[size * 3]][0]], this.menuPieces[this.frameTable[size * 3]][1], this.menuPieces[this.frameTable[size * 3]][2], this.menuPieces[this.frameTable[size * 3]][3], this.menuPieces[this.frameTable[size * 3]][4], (this.frameTable[(size * 3) + 1] - (this.menuPieces[this.frameTable[size * 3]][3] / 2)) - 1, this.frameTable[(size * 3) + 2] - (this.menuPieces[this.frameTable[size * 3]][4] / 2));
        }
        graphics.setClip(0, 0, 240, 320);
        // b is the first visible buy row, and i the last row offset in the window.
        byte b = 0;
        int i = 6;
        for (int size2 = 0; size2 < this.menuLabels.length; size2++) {
            graphics.setColor(DrawUtil.colorWhite);
            if (size2 == this.menuIndex) {
                graphics.setColor(DrawUtil.colorCream);
            }
            graphics.drawString(this.menuLabels[size2], 240 - (DrawUtil.charWidth * 3) - 8, 39 + (size2 * 17), DrawUtil.textAnchor);
        }
        graphics.setColor(DrawUtil.colorWhite);
        if (this.menuIndex == 4) {
            // selectedItemNo is 1-based, and 0 means nothing is selected. The price shown is half
            // of column 8.
            if (this.selectedItemNo > 0) {
                graphics.drawString(new StringBuffer(String.valueOf(this.itemTable[this.selectedItemNo - 1][8] / 2)).append("G").toString(), this.textX, this.textY, DrawUtil.textAnchor);
            }
            drawItemList(graphics, 6, 0, 0, 2);
        } else if (this.menuIndex == 5) {
            // selectedEquipNo is 1-based, and 0 hides the price. The price shown is half of column
            // 7.
            if (this.selectedEquipNo > 0) {
                graphics.drawString(new StringBuffer(String.valueOf(this.equipTable[this.selectedEquipNo - 1][7] / 2)).append("G").toString(), this.textX, this.textY, DrawUtil.textAnchor);
            }
            drawEquipList(graphics, 6, this.listRowHeight, 1);
        } else if (this.menuIndex == 3) {
            graphics.drawString(new StringBuffer(String.valueOf(this.gold)).append("G").toString(), this.textX, this.textY, DrawUtil.textAnchor);
            for (int size3 = 0; size3 < this.shopStockLists[this.shopStockIndex].length; size3++) {
                graphics.setClip(0, 0, 240, 320);
                // Scrolling window of 7 rows (offsets 0–6). With buyCursor 9, b is 3, rows 3–9
                // are shown, and the cursor sits on the bottom row.
                if (this.buyCursor > i) {
                    b = (byte) (this.buyCursor - i);
                }
                if (this.buyCursor == size3) {
                    graphics.setColor(DrawUtil.colorCream);
                    graphics.fillRect(6, 7 + ((size3 - b) * this.listRowHeight), 118, 19);
                }
                if (size3 - b <= i && size3 >= b) {
                    // An even shopStockIndex lists items (itemNames, itemTable). An odd one lists
                    // equipment (equipNames, equipTable).
                    if ((this.shopStockIndex + 1) % 2 == 1) {
                        DrawUtil.drawStrokedTextAnchored(graphics, this.itemNames[this.shopStockLists[this.shopStockIndex][size3]], DrawUtil.colorCream, DrawUtil.colorBlack, 30, 25 + (this.listRowHeight * (size3 - b)));
                        DrawUtil.drawStrokedTextAnchored(graphics, new StringBuffer(String.valueOf(this.itemTable[this.shopStockLists[this.shopStockIndex][size3]][8])).append("金").toString(), DrawUtil.colorCream, DrawUtil.colorBlack, 90, 25 + (this.listRowHeight * (size3 - b)));
                        short s = this.itemTable[this.shopStockLists[this.shopStockIndex][size3]][0];
                        // Item types 3 to 5 use the second icon, like drawItemList.
                        int i2 = (s <= 2 || s >= 6) ? 0 : 1;
                        if (size3 == this.buyCursor) {
                            drawItemStats(graphics, this.shopStockLists[this.shopStockIndex][size3]);
                        }
                        DrawUtil.drawImageClipped(graphics, this.iconImage, (i2 * 13) + 141, 0, 13, 20, 10, 8 + (this.listRowHeight * (size3 - b)));
                    } else {
                        DrawUtil.drawStrokedTextAnchored(graphics, this.equipNames[this.shopStockLists[this.shopStockIndex][size3]], DrawUtil.colorCream, DrawUtil.colorBlack, 30, 25 + (this.listRowHeight * (size3 - b)));
                        DrawUtil.drawStrokedTextAnchored(graphics, new StringBuffer(String.valueOf(this.equipTable[this.shopStockLists[this.shopStockIndex][size3]][7])).append("金").toString(), DrawUtil.colorCream, DrawUtil.colorBlack, 90, 25 + (this.listRowHeight * (size3 - b)));
                        if (size3 == this.buyCursor) {
                            drawEquipStats(this.shopStockLists[this.shopStockIndex][size3], graphics);
                        }
                        DrawUtil.drawImageClipped(graphics, this.iconImage, this.breakpoints[this.equipTable[this.shopStockLists[this.shopStockIndex][size3]][0] - 1], 0, this.breakpoints[this.equipTable[this.shopStockLists[this.shopStockIndex][size3]][0]] - this.breakpoints[this.equipTable[this.shopStockLists[this.shopStockIndex][size3]][0] - 1], 20, 10, 8 + (this.listRowHeight * (size3 - b)));
                    }
                }
            }
        } else {
            graphics.drawString(new StringBuffer(String.valueOf(this.gold)).append("G").toString(), this.textX, this.textY, DrawUtil.textAnchor);
            graphics.drawString("你要買些什麼？", 20, 320 - DrawUtil.lineHeight - this.bottomMargin, 0);
        }
    }

    // keyframe animation playback; returns true once the last frame has been shown

    private boolean playEffect(Graphics graphics, int effectIndex, int unused, int frameMillis, int centerX, int centerY) {
        // A frame is a list of triples (effectPieces row, x offset, y offset). Each part is centred
        // on its offset plus centerX.
        for (int i = 0; i < this.effectFrames[effectIndex][this.animFrameIndex].length / 3; i++) {
            if (this.cachedImages[this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][0]] == null) {
                this.cachedImages[this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][0]] = DrawUtil.loadImage(new StringBuffer("s").append(this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][0]).toString());
            }
            // effectPieces rows longer than 5 entries go through drawImageRegion.
            if (this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]].length > 5) {
                DrawUtil.drawImageRegion(graphics, this.cachedImages[this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][0]], this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][1], this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][2], this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][3], this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][4], centerX + this.effectFrames[effectIndex][this.animFrameIndex][(i * 3) + 1] + (-(this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][3] / 2)), (this.effectFrames[effectIndex][this.animFrameIndex][(i * 3) + 2] - (this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][4] / 2)) + centerY, 0);
            } else {
                DrawUtil.drawImageClipped(graphics, this.cachedImages[this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][0]], this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][1], this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][2], this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][3], this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][4], centerX + this.effectFrames[effectIndex][this.animFrameIndex][(i * 3) + 1] + (-(this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][3] / 2)), this.effectFrames[effectIndex][this.animFrameIndex][(i * 3) + 2] - (this.effectPieces[this.effectFrames[effectIndex][this.animFrameIndex][i * 3]][4] / 2));
            }
        }
        // A frame stays up until more than frameMillis ms have passed since animStartTime. The
        // caller sets animStartTime before the first frame.
        if (System.currentTimeMillis() - this.animStartTime <= frameMillis) {
            return false;
        }
        // animFrameIndex and animStartTime are shared by every effect, so each call that finds the
        // time passed advances the same index whichever effect it draws.
        this.animFrameIndex++;
        if (this.animFrameIndex > this.effectFrames[effectIndex].length - 1) {
            this.animFrameIndex = 0;
            return true;
        }
        this.animStartTime = System.currentTimeMillis();
        return false;
    }

    private final int kindTwenty;
    private final int hasSaved;
    private final int nullFlag;
    private byte[] enemyCells;
    int enemyTarget;
    boolean showingAttackHit;
    boolean enemyAttacking;
    boolean byteFlag;
    boolean commandPressed;
    private boolean enemyShaking;
    private boolean damageDealt;
    short[][] layerTiles;
    private int storyVarIndex;
    private long effectStartTime;
    int gridCols;
    int topRowMask;
    int bottomRowMask;
    private long lastEventTime;
    private int[] combineItems;
    int combineStep;
    private byte itemCursor;
    private byte chosenSkill;
    private byte equipListCursor;
    private byte selectedEquipNo;
    private final int[] startEquipIds;
    private int itemListRows;
    int margin;
    private int menuRows;
    int textX;
    int textY;
    int titlePhase;
    int bottomMargin;
    int cameraUnitIndex;
    long animStartTime;
    public static String[] attributeNames;
    private byte logCount;
    short lastHp;
    private int equipRowCount;
    private int[] breakpoints;

    /**
     * Darkens the grid area with black lines: vertical lines every 3 px from gridY - 30 to gridY +
     * 120, and lines every 3 px falling 10 px across the width.
     */
    private void drawGrid(Graphics g) {
        int j1 = 3;
        g.setColor(DrawUtil.colorBlack);
        int k = 120;
        for (int j = 0; j < 240; j += j1) g.drawLine(j, gridY - 30, j, (gridY + k));

        for (int j = gridY; j < (gridY + k) + 20; j += j1) g.drawLine(0, j - 30, 240, j - 20);

    }

    /**
     * filterMode 0 lists only entries whose type (column 0) matches the slotEquipTypes entry for
     * the current submenu. equipListCursor is the selected visible row, and once it passes listRows
     * rows the window scrolls so it ends on that row. rowSpacing is the row height.
     */
    private void drawEquipList(Graphics g, int listRows, int rowSpacing, int filterMode) {
        int idx = 0;
        int firstVisibleRow = 0;
        int lastVisible = firstVisibleRow + listRows;
        for (int j = 0; j < equipCounts.length; j++) {
            boolean showUnit;
            { if (filterMode == 0) showUnit = slotEquipTypes[activeRole][subCursor - actionNames.length] == equipTable[j][0]; else showUnit = true;
            }
            if (equipCounts[j] > 0 && showUnit) {
                if (equipListCursor > listRows) {
                    lastVisible = equipListCursor;
                    firstVisibleRow = equipListCursor - listRows;
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(DrawUtil.colorWhite);
                if (equipListCursor == idx) {
                    // Stored 1-based so that 0 means no selection, which makes drawEquipStats get
                    // -1 and draw nothing.
                    selectedEquipNo = (byte) (j + 1);
                    if (filterMode == 0) g.drawString((new StringBuffer()).append(equipTable[j][7]).append("  ").toString(), textX, textY, DrawUtil.textAnchor);
                    g.setColor(DrawUtil.colorCream);
                }
                if (idx >= firstVisibleRow && idx <= lastVisible) {
                    g.drawString((new StringBuffer()).append(equipNames[j]).append(" ").append(equipCounts[j]).toString(), 40, 28 + idx * rowSpacing - firstVisibleRow * rowSpacing, DrawUtil.textAnchor);
                    // Icon types are 1-based, and each icon's width is the gap between
                    // neighbouring breakpoints entries.
                    DrawUtil.drawImageClipped(g, iconImage, breakpoints[equipTable[j][0] - 1], 0, breakpoints[equipTable[j][0]] - breakpoints[equipTable[j][0] - 1], 20, 15, 15 + idx * rowSpacing - firstVisibleRow * rowSpacing);
                }
                idx++;
            }
        }

        equipRowCount = idx;
        g.setColor(DrawUtil.colorWhite);
        // selectedEquipNo is not cleared per call, so when no row sits under the cursor the
        // previous selection's stats stay shown.
        drawEquipStats(selectedEquipNo - 1, g);
    }

    /**
     * A negative index draws nothing. The first line shows column 1 with one label, or another
     * label for types 8 and 9; the second line shows column 5 percent of attributeNames[column 4 -
     * 1] when column 5 is positive.
     */
    private void drawEquipStats(int equipIndex, Graphics g) {
        if (equipIndex >= 0) {
            String powerText = (new StringBuffer()).append("\u653B\u64CA\u529B ").append(equipTable[equipIndex][1]).toString();
            if (equipTable[equipIndex][0] == 8 || equipTable[equipIndex][0] == 9) powerText = (new StringBuffer()).append("\u9632\u79A6\u529B ").append(equipTable[equipIndex][1]).toString();
            else
            if (equipTable[equipIndex][3] <= 1);
            g.setClip(0, 0, 240, 320);
            String effectText = "";
            if (equipTable[equipIndex][5] > 0) effectText = (new StringBuffer()).append("\u9644\u5E36").append(equipTable[equipIndex][5]).append("%\u7684").append(attributeNames[equipTable[equipIndex][4] - 1]).toString();
            g.drawString(powerText, 10, (320 - DrawUtil.lineHeight * 2) - margin - bottomMargin, 0);
            g.drawString(effectText, 10, (320 - DrawUtil.lineHeight) - margin - bottomMargin, 0);
        }
    }

    /**
     * Applies enemy skill skillIdx to member from: calcDamage with l = 1 gives the damage, then
     * skill column 6 is the percent chance of its extra effect unless immunity (buff value 4)
     * blocks it. HP falls by the damage and stops at 0.
     */
    private void attackTarget(int from, int skillIdx) {
        enemyAttacking = true;
        charStats[from][24] = calcDamage(from, actingEnemy, 0, 1, skillIdx);
        if (Math.abs(random.nextInt() % 100) < skillData[skillIdx][6]) if ((charStats[from][32] & 4) > 0) {
            caption = (new StringBuffer()).append(unitNames[from]).append("\u7570\u5E38\u514D\u75AB").toString();
        } else {
            int statusIdx = skillData[skillIdx][5] - 1;
            // Codes 6 to 10 set status bits 0 to 4 of stat 31; code 10 also sets HP to 0.
            if (statusIdx >= 6 && statusIdx <= 10) {
                charStats[from][31] |= 1 << statusIdx - 6;
                caption = (new StringBuffer()).append(unitNames[from]).append(attributeNames[statusIdx]).toString();
                if (statusIdx == 10) charStats[from][2] = 0;
            } else
            if (statusIdx == 16) {
                // Code 16 sets bit 5 (value 32), which startMemberTurn consumes to skip that
                // member's next turn.
                charStats[from][31] |= 1 << statusIdx - 11;
                caption = (new StringBuffer()).append(unitNames[from]).append("\u66AB\u505C\u4E00\u56DE\u5408").toString();
            } else
            if (statusIdx == 11) {
                // Code 11 doubles the damage already worked out.
                charStats[from][24] *= 2;
                caption = "\u96D9\u500D\u50B7\u5BB3";
            } else
            if (statusIdx == 15) {
                caption = "\u5077\u5F9740\u91D1";
            } else
            if (statusIdx == 17) {
                // Code 17 heals the acting enemy by the damage dealt.
                enemyStats[actingEnemy][1] += charStats[from][24];
                caption = (new StringBuffer()).append("\u5438\u5F97").append(charStats[from][24]).append("\u8840").toString();
            } else
            if (statusIdx == 18) {
                // Status 18 recomputes with k = 1, which leaves out the target's memberDefence
                // term.
                charStats[from][24] = calcDamage(from, actingEnemy, 1, 1, skillIdx);
                caption = "\u9632\u79A6\u7121\u6548";
            }
        }
        // Runs after every effect, so a doubled or recomputed value is what is subtracted.
        charStats[from][2] -= charStats[from][24];
        if (charStats[from][2] < 0) charStats[from][2] = 0;
    }

    /**
     * Picks a random present member with at least 1 HP by retrying; at least one such member must
     * exist or the recursion never ends.
     */
    private int pickAliveUnit() {
        int j = Math.abs(random.nextInt() % inParty.length);
        if (inParty[j] == 0 || charStats[j][2] < 1) j = pickAliveUnit();
        return j;
    }

    /**
     * Type code 2 (one enemy target) hits a random living member; type code 3 hits every present
     * member, fallen or not. The status text then names the enemy, the skill and the last caption.
     */
    private void performEnemyAction(int skillIdx) {
        if (skillData[skillIdx][0] - 1 == 2) {
            enemyTarget = pickAliveUnit();
            attackTarget(enemyTarget, skillIdx);
        } else
        if (skillData[skillIdx][0] - 1 == 3) {
            for (int i = 0; i < inParty.length; i++)
                if (inParty[i] == 1) attackTarget(i, skillIdx);

        } else if (skillData[skillIdx][0] - 1 == 1) {
        }
        statusText = (new StringBuffer()).append(enemyNameList[enemyStats[actingEnemy][22]]).append("\u4F7F\u7528").append(
                skillNames[skillIdx]).append(" ").append(caption).toString();
    }

    /**
     * Fills from gridY down in white, cream or red depending on the current effect frame; the
     * height of gridY + 90 runs past the bottom of the screen.
     */
    private void drawBottomBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (animFrameIndex == 0) g.setColor(DrawUtil.colorWhite); else if (animFrameIndex == 1) g.setColor(DrawUtil.colorCream); else g.setColor(DrawUtil.colorRed);
        g.fillRect(0, gridY, 240, gridY + 90);
    }

    /**
     * Keys: 3 or 52 left, 4 or 54 right, 1 or 50 up, 2 or 56 down, 5 or 53 confirm, 7 back. What
     * they do depends on battlePhase: commands in 0, target cells in 1, skill list in 10, item
     * list in 11, party target in 13.
     */
    public void handleBattleKey(int keyCode) {
        switch (keyCode) {

            case 3: // '\003'
            case 52: // '4'
                if (isPartyTurn) {
                    if (battlePhase == 0) {
                        selectedCommand--;
                        // selectedCommand wraps within 0..4.
                        if (selectedCommand < 0) selectedCommand = 4;
                        break;
                    }
                    if (battlePhase == 1) {
                        // targetMask holds three rows of gridCols bits. Left is blocked when a set
                        // bit sits in column 0 of any row; with gridCols = 5 those are bits 0, 5
                        // and 10.
                        if ((targetMask & 1) == 0 && (targetMask & 1 << gridCols) == 0 && (targetMask & 1 << gridCols * 2) == 0) targetMask >>= 1;
                        break;
                    }
                    if (battlePhase != 13) break;
                    stepTargetMember(-1);
                }
                break;

            case 5: // '\005'
            case 53: // '5'
                if (battleOver) {
                    // After the battle ends, logCount counts presses, and the battle resets when
                    // it falls below 1.
                    logCount--;
                    if (logCount < 1) {
                        logCount = 0;
                        resetBattle();
                    }
                    break;
                }
                if (!isPartyTurn)                 break;
                if (battlePhase == 0) {
                    commandPressed = true;
                    break;
                }
                if (battlePhase == 1) {
                    // The attack starts here: the result is rolled now and applied by paintBattle
                    // after the effect.
                    effectStartTime = System.currentTimeMillis();
                    battlePhase = 2;
                    animStartTime = System.currentTimeMillis();
                    // Member 1's command 2 pays the skill's MP and casts with stat 4 in skill
                    // mode; other members fire with ranged power stat 34 and use one of slot 29's
                    // items, or empty the slot when none are left.
                    if (selectedCommand == 2) if (actingMember == 1) {
                        charStats[actingMember][3] -= skillData[chosenSkill][9];
                        performAttacks(charStats[actingMember][4], 1);
                    } else {
                        performAttacks(charStats[actingMember][34], 0);
                        if (equipCounts[charStats[actingMember][29] - 1] > 0) equipCounts[charStats[actingMember][29] - 1]--; else
                            charStats[actingMember][29] = 0;
                    } else {
                        performAttacks(charStats[actingMember][4], 0);
                    }
                    enemyShaking = true;
                    break;
                }
                if (battlePhase == 11) {
                    battlePhase = 13;
                    break;
                }
                if (battlePhase == 10) {
                    // With enough MP, enemy-target skills go to the target grid with the
                    // remembered mask if the same skill was used last, else the skill's column 10
                    // mask; ally skills go to party targeting. Too little MP does nothing.
                    if (charStats[actingMember][3] >= skillData[chosenSkill][9]) if (skillData[chosenSkill][0] > 2) {
                        if (lastCommands[actingMember][0] == selectedCommand && lastCommands[actingMember][1] == skillCursor)
                            targetMask = (short) lastCommands[actingMember][2]; else
                            targetMask = skillData[chosenSkill][10];
                        battlePhase = 1;
                    } else {
                        battlePhase = 13;
                    }
                    break;
                }
                // Confirming a party target starts the 1000 ms apply delay of phase 14.
                if (battlePhase == 13) {
                    effectStartTime = System.currentTimeMillis();
                    battlePhase = 14;
                }
                break;

            case 1: // '\001'
            case 50: // '2'
                if (isPartyTurn) {
                    if (battlePhase == 1) {
                        // Up shifts the mask one row up unless a target sits in row 0: cell 7
                        // becomes cell 2.
                        if ((targetMask & topRowMask) == 0) targetMask >>= gridCols;
                    } else
                    if (battlePhase == 11) {
                        if (itemCursor > 0) itemCursor--;
                    } else
                    if (battlePhase == 10 && skillCursor > 0) {
                        skillCursor--;
                    }
                }
                break;

            case 2: // '\002'
            case 56: // '8'
                if (isPartyTurn) if (battlePhase == 1) {
                    // Down shifts one row down unless a target sits in row 2.
                    if ((bottomRowMask & targetMask) == 0) targetMask <<= gridCols;
                } else
                if (battlePhase == 11) {
                    if (itemCursor < itemListRows - 1) itemCursor++;
                } else
                if (battlePhase == 10 && skillCursor < menuRows - 1) skillCursor++;
                break;

            case 4: // '\004'
            case 54: // '6'
                if (isPartyTurn) {
                    if (battlePhase == 0) {
                        selectedCommand++;
                        if (selectedCommand > 4) selectedCommand = 0;
                        break;
                    }
                    if (battlePhase == 1) {
                        // Right is blocked by a set bit in the last column of any row, e.g. bits
                        // 4, 9 and 14 with gridCols = 5.
                        if ((targetMask & 1 << gridCols - 1) == 0 && (targetMask & 1 << 2 * gridCols - 1) == 0 && (targetMask & 1 << 3 * gridCols - 1) == 0) targetMask <<= 1;
                        break;
                    }
                    if (battlePhase != 13) break;
                    stepTargetMember(1);
                }
                break;

            case 7: // '\007'
                // Back from any party phase returns to command choice, except from 12, which
                // returns to the item list.
                if (!battleOver) {
                    if (isPartyTurn) {
                        if (battlePhase == 12) {
                            battlePhase = 11;
                            break;
                        }
                        if (battlePhase != 0) battlePhase = 0;
                        break;
                    }
                    // Back during the enemies' turn ends the battle through resetBattle.
                    resetBattle();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears battle state first, then sets screen state 6.
     */
    private void loseBattle() {
        resetBattle();
        DrawUtil.screenState = 6;
    }

    // Reads the next "name(arg,arg,...)" command of the script, starting at commandPos.
    private void parseCommand(int j, String s) {
        // Releases held keys and marks the script running before reading. Callers set commandPos
        // first: most rely on it being 0, setupNewGame starts at 10. Example: "a(x,hi)" leaves
        // commandArgs[0] "a", [1] "x", [2] "hi" and commandPos just after ")". Each comma ends an
        // argument, so arguments cannot contain commas or parentheses.
        canvas.handleKeyRelease();
        scriptRunning = true;
        System.out.println((new StringBuffer()).append("\u7576\u524D\u60C5\u666F").append(storyValues[storyVarIndex]).append("____").append(commandPos).append(" ").append(s).toString());
        eventTime = System.currentTimeMillis();
        commandText = s;
        int i = 0;
        int k = 0;
        int l = 1;
        if (commandPos >= s.length()) {
            scriptRunning = false;
            commandPos = 0;
            return;
        }
        // If no ")" follows, commandPos stays where it was and the arguments are only partly
        // replaced.
        for (k = commandPos; k < s.length(); k++) {
            if (s.substring(k, k + 1).equals("(")) {
                i = k + 1;
                commandArgs[0] = s.substring(commandPos, k);
                continue;
            }
            if (s.substring(k, k + 1).equals(",")) {
                commandArgs[l] = s.substring(i, k);
                i = k + 1;
                l++;
                continue;
            }
            if (s.substring(k, k + 1).equals(")")) {
                commandArgs[l] = s.substring(i, k);
                commandPos = k + 1;
                System.out.println((new StringBuffer()).append("cmd0 ").append(commandArgs[0]).toString());
                return;
            }
        }

    }

    /**
     * mapRows and mapCols are static, so these report the last map loaded by any instance.
     */
    public static int getMapRows() {
        return mapRows;
    }

    public int getMapImageCount() {
        return mapImageCount;
    }

    public boolean isParsing() {
        return scriptRunning;
    }

    public String[] getMapImageNames() {
        return mapImageNames;
    }

    public static int getMapColumns() {
        return mapCols;
    }

    /**
     * One enemy's turn in three phases: 0 picks and performs the action, 1 waits 1000 ms and
     * checks for defeat, 2 waits until 1600 ms and then hands over to applyStatusEffects for the
     * next enemy. A dead or empty slot passes on at once.
     */
    private boolean runEnemyTurn() {
        if (enemyUnits[actingEnemy] != null && enemyStats[actingEnemy][1] > 0) {
            if (battlePhase == 0) {
                // An enemy that is not silenced (status value 8), has HP below field 10 and wins a
                // field 11 percent roll uses its special skill from field 12, stored 1-based.
                if ((enemyStats[actingEnemy][26] & 8) < 1 && enemyStats[actingEnemy][1] < enemyStats[actingEnemy][10] && enemyStats[actingEnemy][11] > Math.abs(random.nextInt()) % 100) performEnemyAction(enemyStats[actingEnemy][12] - 1); else {
                    int k = Math.abs(random.nextInt()) % 100;
                    // A silenced enemy always attacks physically; otherwise field 7 is the percent
                    // chance of a physical attack, and the rest use the skill in field 8.
                    if ((enemyStats[actingEnemy][26] & 8) > 0 || enemyStats[actingEnemy][7] > k) {
                        enemyTarget = pickAliveUnit();
                        // k = 0 and l = 0 force the physical formula with the target's
                        // memberDefence.
                        charStats[enemyTarget][24] = calcDamage(enemyTarget, actingEnemy, 0, 0, 0);
                        if (charStats[enemyTarget][24] > 0) {
                            charStats[enemyTarget][2] -= charStats[enemyTarget][24];
                            if (charStats[enemyTarget][2] < 0) charStats[enemyTarget][2] = 0;
                        }
                        enemyUnits[actingEnemy].setPixelY(enemyUnits[actingEnemy].getPixelY() + 10);
                        showingAttackHit = true;
                    } else {
                        performEnemyAction(enemyStats[actingEnemy][8] - 1);
                    }
                }
                battlePhase = 1;
                effectStartTime = System.currentTimeMillis();
                // lastHp keeps the target's HP after the action.
                lastHp = charStats[enemyTarget][2];
            } else
            if (battlePhase == 1) {
                long turnElapsed = System.currentTimeMillis() - effectStartTime;
                boolean partyDown = true;
                for (int i = 0; i < inParty.length; i++)
                    if (inParty[i] == 1 && charStats[i][2] > 0) partyDown = false;

                if (partyDown) {
                    loseBattle();
                    return true;
                }
                // Phase 1 waits 1000 ms, and phase 2 ends 1600 ms after the action, before the next
                // action and status effects.
                if (turnElapsed > 1000L) {
                    // Returns the enemy to its grid row after the 10 px lunge: scripted enemies
                    // from enemyCells, random ones from the chosen encounter group.
                    if (scriptedBattle) enemyUnits[actingEnemy].setPixelY(gridY + enemyCells[actingEnemy] / gridCols * cellSize); else
                        enemyUnits[actingEnemy].setPixelY(gridY + encounterCells[chosenIndex][actingEnemy] / gridCols * cellSize);
                    battlePhase = 2;
                    damageDealt = false;
                    // Clears every member's damage display before the next enemy acts.
                    for (int h = 0; h < inParty.length; h++) {
                        charStats[h][24] = 0;
                        charStats[h][23] = 0;
                    }

                }
            } else
            if (System.currentTimeMillis() - effectStartTime > 1600L) {
                // Back to phase 0 for the next enemy, which applyStatusEffects selects.
                battlePhase = 0;
                applyStatusEffects();
            }
        } else {
            applyStatusEffects();
        }
        return false;
    }

    /**
     * Only units beyond the party on stage 5: a roll of 0 to 6 where 0 to 3 set that stance and 4
     * to 6 leave it unchanged.
     */
    public void randomizeStance(int j) {
        if (j > 2 && currentStage == 5) {
            mapUnits[j].setStanceRoll(Math.abs(random.nextInt() % 7));
            if (mapUnits[j].getStanceRoll() == 0) setUnitStance(j, 0); else
            if (mapUnits[j].getStanceRoll() == 1) setUnitStance(j, 1); else
            if (mapUnits[j].getStanceRoll() == 2) setUnitStance(j, 2); else
            if (mapUnits[j].getStanceRoll() == 3) setUnitStance(j, 3);
        }
    }

    /**
     * Steps 0 and 1 take two ingredients from selectedItemNo (1-based), step 2 combines them, and
     * step 3 shows the result.
     */
    public void handleCombineKey(int keyCode) {
        switch (keyCode) {

            case 1: // '\001'
            case 50: // '2'
                if (combineStep < 2 && itemCursor > 0) itemCursor--;
                break;

            case 2: // '\002'
            case 56: // '8'
                if (combineStep < 2 && itemCursor < itemListRows - 1) itemCursor++;
                break;

            case 5: // '\005'
            case 53: // '5'
                if (combineStep == 0) {
                    // Ingredient indexes come from selectedItemNo, which drawItemList set for the
                    // row under the cursor.
                    combineItems[0] = selectedItemNo - 1;
                    combineStep = 1;
                    break;
                }
                if (combineStep == 1) {
                    combineStep = 2;
                    combineItems[1] = selectedItemNo - 1;
                    break;
                }
                if (combineStep == 2) {
                    // Both ingredients must be held, and are used up whether or not a recipe matches.
                    if (itemCounts[combineItems[0]] < (combineItems[0] == combineItems[1] ? 2 : 1) || itemCounts[combineItems[1]] < 1) break;
                    itemCounts[combineItems[0]]--;
                    itemCounts[combineItems[1]]--;
                    // Recipes match in order: the first ingredient against column 1 and the second
                    // against column 3, both 1-based, and column 0 is the result. A row {12, 3, ?,
                    // 5, ?} turns items 2 then 4 into item 11; picking them the other way round
                    // does not match.
                    for (int j = 0; j < comboTable.length; j++)
                        if (combineItems[0] == comboTable[j][1] - 1 && combineItems[1] == comboTable[j][3] - 1) {
                            combineItems[2] = comboTable[j][0] - 1;
                            itemCounts[comboTable[j][0] - 1]++;
                            combineStep = 3;
                            return;
                        }

                    // Without a matching recipe the result is item index 48, so itemTable needs at
                    // least 49 entries.
                    combineItems[2] = 48;
                    itemCounts[combineItems[2]]++;
                    combineStep = 3;
                    break;
                }
                // Confirming on the result screen starts over with the first ingredient.
                if (combineStep == 3) combineStep = 0;
                break;

            case 7: // '\007'
                if (combineStep == 3) {
                    combineStep = 0;
                    break;
                }
                if (combineStep > 0) {
                    combineStep--;
                    break;
                }
                // Backing out at the first step closes the combine screen and resumes the script.
                closeCombine();
                // fall through

            case 3: // '\003'
            case 4: // '\004'
            case 6: // '\006'
            default:
                break;
        }
    }

    /**
     * startMemberTurn restores these three values at the member's next turn, so the cursor and
     * mask start where they were left.
     */
    private void saveUnitState(int i) {
        lastCommands[i][0] = selectedCommand;
        lastCommands[i][1] = skillCursor;
        lastCommands[i][2] = targetMask;
    }

    /**
     * i is the target row in charStats, j the attacker row in enemyStats, k = 1 leaves out the
     * memberDefence term, l = 0 forces the physical formula, l = 1 uses the skill formula only for
     * skills whose column 1 is 1, and i1 is the skill index.
     */
    private short calcDamage(int i, int j, int k, int l, int i1) {
        int nTemp = 0;
        int rndRange = 90;
        int percent = 1;
        // An enemy whose status value 2 is set loses 50 points of hit chance.
        if ((enemyStats[actingEnemy][26] & 2) > 0) nTemp = 50;
        // Miss when the roll exceeds 90 + enemy field 4 - member stat 6 - nTemp: field 4 of 10
        // against stat 6 of 12 misses on 89 to 99, 11%; with the lowered hit it misses on 39 to
        // 99.
        if (Math.abs(random.nextInt() % 100) > -nTemp + ((rndRange + enemyStats[j][4]) - charStats[i][6])) {
            charStats[i][23] = 2;
            return 0;
        }
        // Critical chance is enemy field 4 / 5 percent and doubles the result.
        if (Math.abs(random.nextInt() % 100) < enemyStats[j][4] / 5) {
            percent = 2;
            charStats[i][23] = 3;
        }
        short totalDamage;
        // Skill formula: enemy field 5 times skill column 9 over (member stat 7 + 1), times
        // percent; 10 * 12 / (4 + 1) gives 24.
        if (l != 0 && (l != 1 || skillData[i1][1] - 1 == 0)) {
            totalDamage = (short) ((enemyStats[j][5] * skillData[i1][9]) / (charStats[i][7] + 1) * percent);
            if (charStats[actingMember][16] != 0) {
                // Slots 16 and 17 of actingMember take away 1/n of the damage, e.g. 40 with n = 4
                // leaves 30.
                statusText = (new StringBuffer()).append(unitNames[actingMember]).append("\u5438\u6536").append(totalDamage / charStats[actingMember][16]).toString();
                totalDamage -= totalDamage / charStats[actingMember][16];
            }
        } else {
            charStats[i][23] = 1;
            // Integer division keeps (1 + attack/100) at 1 until attack reaches 100. Attack 50
            // against memberDefence 20 gives 30 * 95..104 / 100, so 28..31.
            if (k == 1) totalDamage = (short) ((enemyStats[j][2] * (1 + enemyStats[j][2] / 100) * (95 + Math.abs(random.nextInt()) % 10)) / 100 * percent); else
                totalDamage = (short) (((enemyStats[j][2] - memberDefence[i]) * (1 + enemyStats[j][2] / 100) * (95 + Math.abs(random.nextInt()) % 10)) / 100 * percent);
            if (charStats[actingMember][17] != 0) {
                statusText = (new StringBuffer()).append(unitNames[actingMember]).append("\u5438\u6536").append(totalDamage / charStats[actingMember][17]).toString();
                totalDamage -= totalDamage / charStats[actingMember][17];
            }
        }
        // A non-positive result becomes 1 without setting damageDealt, so the screen does not
        // shake.
        if (totalDamage > 0) damageDealt = true; else totalDamage = 1;
        return totalDamage;
    }

    /**
     * Needs initState and loadMap to have run, since it writes equipCounts and itemCounts and
     * moves player and mapUnits[1].
     */
    public void setupNewGame() {
        // startEquipIds entries are 1-based indexes into equipCounts.
        for (int i = 0; i < startEquipIds.length; i++) equipCounts[startEquipIds[i] - 1] = 1;

        // Equipment 16 and 40 (indexes 15 and 39) start at 20 each.
        equipCounts[15] = 20;
        equipCounts[39] = 20;
        itemCounts[0] = 5;
        itemCounts[1] = 5;
        // Parsing of eventScripts[1] starts at character 10, not 0.
        commandPos = 10;
        parseCommand(0, eventScripts[1]);
        // Action 8 for the two starting units.
        player.setAction(8, 0, 0);
        mapUnits[1].setAction(8, 0, 0);
        // Tiles (7, 9) and (8, 9), so they start side by side.
        placeUnitAt(0, 7, 9);
        placeUnitAt(1, 8, 9);
    }

	/**
	 * Static, so a map load in any instance changes them for all.
	 */
	private static byte mapRows;
	private static byte mapCols;
	final byte[] battleBackIds;
	/**
	 * Per stage, bits XORed into stageRoleBits when that stage is next entered, then cleared.
	 */
	short[] pendingRoleToggles; //
	/**
	 * Per stage, bit n set means unit n is present: it is drawn, it collides, and it follows the
	 * trail.
	 */
	short[] stageRoleBits; //
	short[][] charStats; //

	/**
	 * Row per equipment: column 0 type, 1 power, 3 target mask, 4 effect code, 5 amount or chance,
	 * 7 price.
	 */
	short[][] equipTable; //
	/**
	 * Row per skill: column 0 target type, 1 formula flag, 2 attribute code, 3 heal percent, 5 and
	 * 6 extra effect and chance, 9 MP cost, 10 target mask.
	 */
	short[][] skillData; //
	/**
	 * Row per item: column 0 category, 1 and 2 first effect, 4 and 5 second effect, 8 price.
	 */
	short[][] itemTable; //
	/**
	 * Fields: 1 HP, 2 attack, 3 defence, 4 hit, 5 skill power, 6 shape, 7 physical chance, 8
	 * skill, 10 to 12 special skill rule, 13 element, 14 experience, 15 gold, 16 to 19 two drops
	 * with chances, 22 type, 23 cell mask, 24 pending damage, 25 outcome, 26 status bits.
	 */
	private short[][] enemyStats; // 布阵人物数据
	/**
	 * Row per recipe: column 0 result and columns 1 and 3 the ingredients, all 1-based.
	 */
	short[][] comboTable; //
	short[][] savedPositions;
	private int[][] trailPositions;
	int[] commandAnims;
	byte[][] encounterGroups; // 敌人配置及出现权重
	byte[][] encounterCells; // 敌人布阵位置

	private static String[] mapImageNames;
	/**
	 * Per event {story variable index, value} read from its "b" name; 8 and 9 in the first entry
	 * mark inspect events instead.
	 */
	private int[][] eventTriggers;

	/**
	 * Indexed by charLayer value minus one.
	 */
	private AnimPlayer[] actorPool;
	/**
	 * Indexed by spriteLayer value minus one.
	 */
	private SpriteSlice[] mapObjects;
	/**
	 * Indexed by role number minus one; loadMap drops entries below DrawUtil.lineLimit after
	 * placing units.
	 */
	private Role[] roleTemplates;

	/**
	 * One byte per stage of once-per-stage event bits.
	 */
	byte[] flagBits;
	private byte[] itemCounts;
	private byte[] equipCounts;
	String[] equipNames;
	String[] enemyNameList;
	String[] itemNames;
	String[] skillNames;
	private String[] eventScripts;
	/**
	 * Per link: target map name, target tile x, target tile y, needed storyValues[0] and the
	 * locked message.
	 */
	private String[][] links;
	public static Image[] mapImages;
	/**
	 * Stage names in stage order; loadMap finds the current stage by matching a name here.
	 */
	final String[] mapNames;
	private int gold; //
	int cursor;

	private byte[] inParty; // 角色存活标记
	ElrofenCanvas canvas;
	private RecordStore recordStore;
	/**
	 * RecordStore name used by both saveToRecordStore and readSaveRecord.
	 */
	private String tag = "t0";

	int gridY; // 布阵区域顶部坐标
	int cellSize;
	int gridX;
	/**
	 * Per unit, whether moveRoleTo has finished the x axis and is walking along y.
	 */
	private boolean[] xMoveDone; //
	/**
	 * Set by startScriptedBattle; resetBattle clears it and resumes the script.
	 */
	private boolean scriptedBattle; //
	private byte sceneState; //
	byte shopStockIndex; //
	/**
	 * False in scripted battles, which disables fleeing and selects enemyCells over
	 * encounterCells.
	 */
	private boolean canEscape; //
	private int talkTextIndex; //
	private int activeIndex; //
	private final byte elementCount; //
	short[][] enemyBaseStats; //
	/**
	 * Screen of the game menu; see handleGameMenuKey for the values.
	 */
	private int menuScreen; //
	private final byte blockSize; //
	private final byte cellBorder;//
	private final byte frameCount;
	private final int viewWidth;
	private final int viewHeight;
	private byte linkCount;
	private byte mapImageCount;
	private byte actorCount;
	private byte eventCount;
	private Role[] enemyUnits; //
	public Role[] memberRoles; //
	/**
	 * Row of encounterGroups picked by the last random battle.
	 */
	int chosenIndex; //
	public Role player;
	/**
	 * Slots 0 to 2 hold the party and later slots the map's units, in the order loadMap met them.
	 */
	private Role[] mapUnits; //
	/**
	 * Actor layer: actorPool index plus one, 0 for none.
	 */
	private byte[][] charLayer;
	/**
	 * Unit layer: a party mask or a unit slot plus one, 0 for none.
	 */
	private byte[][] unitLayer;
	/**
	 * Ground layer: mapObjects index plus one, 0 for none.
	 */
	private byte[][] spriteLayer;
	/**
	 * Tile codes: 0 free, -100 to -122 links, other negatives walls, 1 to 50 events, above 50
	 * returned as is.
	 */
	private byte[][] accentColor;
	/**
	 * Story variables indexed by storyVarIndex; storyValues[0] gates links and party handling.
	 */
	public static int[] storyValues; //
	int visibleRowStart; //
	private long lastTick;
	Image iconImage; //
	private Image faceIcons; //
	private Image battleImage; //
	private Image backImage; //
	private byte elementType; //
	private byte npcTextCount; //
	Image[] cornerImages; //
	private byte mapUnitCount; //
	private boolean scriptRunning;
	private boolean isReady;

	/**
	 * Index into mapNames of the loaded map, -1 before the first map of a new game.
	 */
	int currentStage; // 当前地图编号
	/**
	 * Tile size read from the map file; layer cells map to pixels through it.
	 */
	private byte tileWidth;
	private byte tileHeight;
	Random random; // 随机数

	private int nextUnitSlot;
	int delayTime;
	int stepCounter;

	/*
	 * 跟随角色同步到主角坐标
	 */

	public void snapFollowers() {
		if (inParty[1] == 1) {
			mapUnits[1].setPixelX(memberRoles[0].getPixelX()); //
			mapUnits[1].setPixelY(memberRoles[0].getPixelY());
		}
		if (inParty[2] == 1) {
			// When storyValues[0] is 11 to 13, the third follower is memberRoles[2] rather than
			// mapUnits[2].
			if (!(storyValues[0] >= 11 && storyValues[0] <= 13)) {
				mapUnits[2].setPixelX(memberRoles[0].getPixelX());
				mapUnits[2].setPixelY(memberRoles[0].getPixelY());
			} else {
				memberRoles[2].setPixelX(memberRoles[0].getPixelX());
				memberRoles[2].setPixelY(memberRoles[0].getPixelY());
			}
		}

		// Marks each present member's cell and caches trail positions from where they now stand.
		for (int j = 0; j < this.inParty.length; j++) {
			if (this.inParty[j] == 1) {
				markOccupied(j);
			} else {
				continue;
			}
			cacheTrailPosition(j);
		}
		// Trail rows 0 and 2 get the fresh cached positions, so both follower targets start at the
		// player's spot.
		trailPositions[0][0] = trailPositions[1][0]; //
		trailPositions[0][1] = trailPositions[1][1];
		if (inParty[1] == 1) {
			trailPositions[2][0] = trailPositions[3][0]; //
			trailPositions[2][1] = trailPositions[3][1];
		} else {
			trailPositions[2][0] = trailPositions[3][0]; //
			trailPositions[2][1] = trailPositions[3][1];
		} //
		// Speed 4 for both followers after the snap.
		memberRoles[1].setMoveSpeed(4);
		memberRoles[2].setMoveSpeed(4);
	}

	/*
	 * 重置状态并加载界面图片
	 */
	public void openGameMenu() {
		this.isReady = false;
		this.sceneState = 0;
		if (this.cornerImages[0] == null) {
			this.cornerImages[0] = DrawUtil.loadImage("k");
			this.cornerImages[1] = DrawUtil.loadImage("k2");
			this.iconImage = DrawUtil.loadImage("goods");
		}
		DrawUtil.screenState = 2;
	}

	/**
	 * 加载物品与 fb 图片
	 */
	private void openCombine() { //
		iconImage = DrawUtil.loadImage("goods");
		battleImage = DrawUtil.loadImage("fb");
		DrawUtil.screenState = 5;
	}

	/**
	 * 按指定的角色与位置布置战场
	 * 
	 * @param unit0
	 * @param unit1
	 * @param unit2
	 * @param pos0
	 * @param pos1
	 * @param pos2
	 */
	public void startScriptedBattle(int unit0, int unit1, int unit2, int pos0, int pos1,
			int pos2) { //
		// Places up to three enemies on chosen grid positions. Stops the script first; resetBattle
		// later resumes it.
		this.scriptRunning = false; //
		this.scriptedBattle = true;
		iconImage = DrawUtil
				.loadImage("goods");
		battleImage = DrawUtil.loadImage("fb");
		backImage = DrawUtil.loadImage("mf" + battleBackIds[this.currentStage]);
		faceIcons = DrawUtil
				.loadImage("face");
		DrawUtil.screenState = 1;
		int[] unitIds = { unit0, unit1, unit2 }; //
		int[] positions = { pos0, pos1, pos2 };
		enemyStats = new short[3][27]; //
		// The members' defence that enemy hits meet, before their first turn sets it.
		for (int m = 0; m < memberDefence.length; m++) memberDefence[m] = charStats[m][5];
		for (int j = 0; j < unitIds.length; j++) {
			// Only ids above lineLimit are placed. The role is copied from roleTemplates[id - 1], u
			// picks the enemyBaseStats row, and u is kept in field 22. Lower ids leave the slot marked
			// -1 in field 22.
			int u = unitIds[j] - DrawUtil.lineLimit - 1;
			if (u >= 0) {
				this.enemyUnits[j] = new Role();
				cursor++;
				this.enemyUnits[j].copyFrom(roleTemplates[unitIds[j] - 1], 0,
						0); //
				for (int k = 0; k < this.enemyBaseStats[j].length; k++) {
					enemyStats[j][k] = this.enemyBaseStats[u][k];
				}
				enemyStats[j][22] = (short) u;
				// Positions run row by row over a grid 5 cells wide. Position 7 is column 2, row
				// 1, so the unit lands at gridX + 2 * cellSize and gridY + cellSize.
				enemyUnits[j].setPixelX(gridX + positions[j]
						% gridCols * cellSize);
				enemyUnits[j].setPixelY(gridY + positions[j]
						/ gridCols * cellSize);
				// runEnemyTurn puts a scripted enemy back on its row from enemyCells.
				enemyCells[j] = (byte) positions[j];
				// Field 6 packs a 3x3 shape, three bits per row; its rows move to bits 0 to 2, 5
				// to 7 and 10 to 12 of the 5-column grid, so the third shape row lands at cell 10.
				// Shifting by position - 10 moves that corner to the position: shape 0x1C0 becomes
				// bits 10 to 12, and position 7 shifts right by 3 to cells 7, 8 and 9.
				int temp = (7 & enemyStats[j][6])
						+ ((0x38 & enemyStats[j][6]) << 2)
						+ ((0x1c0 & enemyStats[j][6]) << 4);
				if (positions[j] <= 10) { //
					enemyStats[j][23] = (short) (temp >> (10 - positions[j]));
				} else { //
					enemyStats[j][23] = (short) (temp << (positions[j] - 10));
				} //
			} else {
				enemyStats[j][22] = -1; //
			}
		}
		// Scripted battles cannot be fled.
		this.canEscape = false;
	}

	/**
	 * 按权重随机抽取一组敌人配置并布置战场
	 */
	public void startRandomBattle() { //
		// Releases held keys, restores the command button animations and loads the battle images
		// before rolling the encounter.
		canvas.handleKeyRelease();
		commandAnims[0] = 1;
		commandAnims[1] = 2;
		commandAnims[2] = 3;
		commandAnims[3] = 6;
		commandAnims[4] = 7; //
		int weightSum = 0; //

		System.gc();
		iconImage = DrawUtil
				.loadImage("goods");
		battleImage = DrawUtil.loadImage("fb");
		backImage = DrawUtil.loadImage("mf" + battleBackIds[this.currentStage]);
		faceIcons = DrawUtil
				.loadImage("face");
		DrawUtil.screenState = 1;
		// The roll lies in 0 to 99 and is compared with the running sum of weights below.
		int roll = Math.abs(random.nextInt()) % 100; //
		enemyStats = new short[3][27]; //
		for (int m = 0; m < memberDefence.length; m++) memberDefence[m] = charStats[m][5];
		for (int i = 0; i < encounterGroups.length; i++) {
			// Weighted pick: the last column of each encounterGroups row is its weight, and the first
			// row whose running total exceeds the roll wins. With weights 30, 50 and 20, a roll of
			// 45 picks row 1, because 30 <= 45 < 80. If the weights add up to no more than the
			// roll, no row is picked. chosenIndex then keeps its old value and every unit field
			// stays zero.
			weightSum += encounterGroups[i][DrawUtil.encounterRowLength - 1]; // 最后一列为权重
			if (weightSum > roll) {
				for (int j = 0; j < encounterGroups[i].length - 1; j++) { //
					int u = encounterGroups[i][j] - DrawUtil.lineLimit - 1;
					if (u >= 0) { //
						this.enemyUnits[j] = new Role();
						cursor++;
						this.enemyUnits[j].copyFrom(roleTemplates[encounterGroups[i][j]
								- 1], 0, 0); //
						for (int k = 0; k < this.enemyBaseStats[j].length; k++) {
							enemyStats[j][k] = this.enemyBaseStats[u][k];//
						}
						enemyStats[j][22] = (short) u;
						enemyUnits[j].setPixelX(gridX
								+ encounterCells[i][j] % gridCols
								* cellSize);
						enemyUnits[j].setPixelY(gridY + encounterCells[i][j]
								/ gridCols * cellSize);
						int temp = (7 & enemyStats[j][6])
								+ ((0x38 & enemyStats[j][6]) << 2)
								+ ((0x1c0 & enemyStats[j][6]) << 4);
						if (encounterCells[i][j] <= 10) {
							enemyStats[j][23] = (short) (temp >> (10 - encounterCells[i][j]));
						} else {
							enemyStats[j][23] = (short) (temp << (encounterCells[i][j] - 10));
						}
					} else {
						enemyStats[j][22] = -1; //
					}
				} // 记住选中的配置
				chosenIndex = i; //
				break;
			}
		}
	}

	/**
	 * 转换当前模式场景
	 */
	public void openShop(int mode) {
		// shopStockLists has two lists here, so mode must be 0 (items) or 1 (equipment).
		shopStockIndex = (byte) mode;
		buyCursor = 0;
		this.scriptRunning = false;
		if (this.cornerImages[0] == null) { //
			this.cornerImages[0] = DrawUtil.loadImage("k");
			this.cornerImages[1] = DrawUtil.loadImage("k2");
			this.iconImage = DrawUtil.loadImage("goods");
		}
		DrawUtil.screenState = 4; //
	}

	// 判断两个矩形是否相交

	public static final boolean rectsOverlap(int rect1x, int rect1y,
			int rect1w, int rect1h, int rect2x, int rect2y, int rect2w,
			int rect2h) {
		// Edges count as touching: (0, 0, 16, 16) and (16, 0, 16, 16) overlap because 16 >= 16.
		// Any width or height of 0 or less never overlaps.
		if (rect1w > 0 && rect1h > 0 && rect2w > 0 && rect2h > 0) {
			if (rect2y + rect2h >= rect1y && rect1y + rect1h >= rect2y
					&& rect2x + rect2w >= rect1x && rect1x + rect1w >= rect2x) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// 将单位向目标格移动一步，到达目标时返回 true
	public boolean moveSprite(int index, int targetTileX, int targetTileY) {
		// Steps unit index toward tile (targetTileX, targetTileY), one move per call, x before y;
		// a 0 target means that axis is ignored. Direction codes: 3 right, 2 left, 0 down, 1 up.
		Role sprite = this.mapUnits[index];
		// The unit's cell is cleared before moving and set to index + 1 afterwards, without the
		// party mask that markOccupied would use.
		this.unitLayer[sprite.getPixelY() / 16][sprite
				.getPixelX() / 16] = 0;
		int pixelX = targetTileX * 16;
		int pixelY = targetTileY * 16;
		// Moving right or down snaps to the target once reached or passed; moving left or up snaps
		// only after passing it.
		if (pixelX != 0 && pixelX > sprite.getPixelX()) {
			sprite.move(3);
			if (sprite.getPixelX() >= pixelX) {
				sprite.setPixelX(pixelX);
			}
		} else if (pixelX != 0 && pixelX < sprite.getPixelX()) {
			sprite.move(2);
			if (sprite.getPixelX() < pixelX) {
				sprite.setPixelX(pixelX);
			}
		} else if (pixelY != 0 && pixelY > sprite.getPixelY()) {
			sprite.move(0);
			if (sprite.getPixelY() >= pixelY) {
				sprite.setPixelY(pixelY);
			}
		} else if (pixelY != 0 && pixelY < sprite.getPixelY()) {
			sprite.move(1);
			if (sprite.getPixelY() < pixelY) {
				sprite.setPixelY(pixelY);
			}
		} //
		this.unitLayer[sprite.getPixelY() / 16][sprite
				.getPixelX() / 16] = (byte) (index + 1);
		// Arrival means every non-zero target equals the current pixel position.
		if ((pixelY == 0 || pixelY == sprite.getPixelY())
				&& (pixelX == 0 || pixelX == sprite.getPixelX())) {
			return true;
		}
		return false;
	}

	public void onIdle() {

	}

	/**
	 * 从存档中读取数据，返回存档所在地图名
	 */
	private String readSaveRecord() {
		// Reads the record of the selected save slot, record 2 + slot, in the order
		// saveToRecordStore wrote it, and returns the map name of the saved stage or null when the
		// store or record is missing.
		DataInputStream dataIn = null;
		try {
			this.recordStore = RecordStore.openRecordStore(tag, false);
		} catch (RecordStoreFullException e1) {
			e1.printStackTrace();
			return null;
		} catch (RecordStoreNotFoundException e1) {
			e1.printStackTrace();
			return null;
		} catch (RecordStoreException e1) {
			e1.printStackTrace();
			return null;
		}
		byte[] data;
		try {
			// The store is closed right after reading, and also when the read fails.
			data = this.recordStore.getRecord(2 + DrawUtil.selectedSaveSlot);
			this.recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			try {
				this.recordStore.closeRecordStore();
			} catch (RecordStoreException e2) {
			}
			return null; //
		}
		ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
		dataIn = new DataInputStream(byteIn);
		try {
			// An IOException partway through leaves the fields read so far changed and the rest as
			// they were.
			this.currentStage = dataIn.readInt(); //
			for (int i = 0; i < this.inParty.length; i++) { //
				for (int j = 0; j < this.charStats[i].length; j++) {
					this.charStats[i][j] = dataIn.readShort();
				}
				this.savedPositions[i][0] = dataIn.readShort();
				this.savedPositions[i][1] = dataIn.readShort(); //
			}
			for (int i = 0; i < this.itemCounts.length; i++) {
				this.itemCounts[i] = dataIn.readByte(); //
			}
			for (int i = 0; i < this.equipCounts.length; i++) { //
				this.equipCounts[i] = dataIn.readByte(); //
			}
			for (int i = 0; i < this.storyValues.length; i++) {
				this.storyValues[i] = dataIn.readInt();
			}
			for (int i = 0; i < this.stageRoleBits.length; i++) {
				this.stageRoleBits[i] = dataIn.readShort();
			} //
			for (int i = 0; i < this.pendingRoleToggles.length; i++) {
				this.pendingRoleToggles[i] = dataIn.readShort();
			}
			for (int i = 0; i < this.flagBits.length; i++) {
				this.flagBits[i] = dataIn.readByte();
			} //
			// Only rows 0 and 2 are restored. snapFollowers() overwrites them from rows 1 and 3.
			this.trailPositions[0][0] = dataIn.readInt();
			this.trailPositions[0][1] = dataIn.readInt();
			this.trailPositions[2][0] = dataIn.readInt();
			this.trailPositions[2][1] = dataIn.readInt();
			this.gold = dataIn.readInt();
			for (int i = 0; i < this.inParty.length; i++) {
				this.inParty[i] = dataIn.readByte();
			}
		} catch (IOException e) {
		}
		// Resets the menu screen and returns to the map state; loadMap then uses the returned
		// name.
		this.menuScreen = 0; //
		DrawUtil.screenState = 0;
		this.sceneState = 0;
		// 地图编号对应当前地图名称
		return this.mapNames[this.currentStage];
	} //

	/**
	 * 读取技能、物品、装备等数据表
	 */
	private void loadDataTables(String resourcePath) {
		// File layout: five byte counts (skills, items, combos, equipment, enemy types), then
		// skill names and rows of 11 shorts, item names and rows of 9, equipment names and rows of
		// 10, enemy names and rows of 22, and combo rows of 5. Counts are signed bytes, so each
		// table holds at most 127 entries.
		InputStream is = this.getClass().getResourceAsStream(resourcePath);
		DataInputStream dataIn = new DataInputStream(is);
		try {
			byte skillCount = dataIn.readByte();
			this.skillData = new short[skillCount][11];
			byte itemCount = dataIn.readByte();
			this.itemTable = new short[itemCount][9];
			byte comboCount = dataIn.readByte();
			this.comboTable = new short[comboCount][5]; //
			byte equipCount = dataIn.readByte(); //
			this.equipTable = new short[equipCount][10];
			byte enemyTypeCount = dataIn.readByte(); //
			this.enemyBaseStats = new short[enemyTypeCount][22]; //

			this.equipCounts = new byte[equipCount];
			this.itemCounts = new byte[itemCount];
			this.skillNames = new String[skillCount]; //
			for (int i = 0; i < skillCount; i++) {
				this.skillNames[i] = dataIn.readUTF();
			}

			for (int i = 0; i < skillCount; i++) {
				for (int j = 0; j < this.skillData[i].length; j++) {
					this.skillData[i][j] = dataIn.readShort();
				}
			}
			this.itemNames = new String[itemCount];
			for (int i = 0; i < itemCount; i++) {
				this.itemNames[i] = dataIn.readUTF();
			}
			for (int i = 0; i < itemCount; i++) {
				for (int j = 0; j < this.itemTable[i].length; j++) {
					this.itemTable[i][j] = dataIn.readShort();
				}
			}
			this.equipNames = new String[equipCount]; //
			for (int i = 0; i < equipCount; i++) {
				this.equipNames[i] = dataIn.readUTF();
				// Equipment counts start at 2 here, but initState creates fresh counts.
				this.equipCounts[i] = 2;
			}
			for (int i = 0; i < equipCount; i++) { //
				for (int j = 0; j < this.equipTable[i].length; j++) {
					this.equipTable[i][j] = dataIn.readShort(); //
				}
			}
			this.enemyNameList = new String[enemyTypeCount];
			for (int i = 0; i < enemyTypeCount; i++) {
				this.enemyNameList[i] = dataIn.readUTF();
			}
			for (int i = 0; i < enemyTypeCount; i++) {
				for (int j = 0; j < this.enemyBaseStats[i].length; j++) {
					this.enemyBaseStats[i][j] = dataIn.readShort(); //
				}
			}
			for (int i = 0; i < comboCount; i++) {
				for (int j = 0; j < this.comboTable[i].length; j++) {
					this.comboTable[i][j] = dataIn.readShort(); //
				}
			}
			dataIn.close();
		} catch (Exception e) {
			// Any failure is printed, leaving the tables filled up to that point.
			e.printStackTrace();
		}
	}

	// 加载地图文件，mode 为 1 时先从存档读取地图名
	public boolean loadMap(String mapName, int mode) {
		// Mode 0 follows a link, mode 1 loads the selected save, mode 2 is a script transfer or a
		// fresh start. Map file order: role mask, size, tile size, counts, image names, actors,
		// ground pieces, four bytes per cell, events, unit texts, links, stage flags, encounter
		// groups and cells.
		System.gc(); // GC
		// lastStage is -1 after initState, which marks a new game below, and otherwise carries
		// party bits from the old stage.
		int lastStage = this.currentStage;
		if (mode == 1) {
			mapName = this.readSaveRecord();
			if (mapName == null) {
				return false;
			}
		}
		this.nextUnitSlot = 0;
		InputStream is = this.getClass().getResourceAsStream(
				"/res/" + mapName + ".map");
		DataInputStream dataIn = new DataInputStream(is);
		try {
			// The long's bit n selects template n from npc.bin.
			this.loadRoles("/res/npc.bin", dataIn.readLong());
			mapCols = dataIn.readByte();
			mapRows = dataIn.readByte();
			this.tileWidth = dataIn.readByte();
			this.tileHeight = dataIn.readByte();
			this.spriteLayer = new byte[mapRows][mapCols];
			this.charLayer = new byte[mapRows][mapCols]; //
			this.unitLayer = new byte[mapRows][mapCols];
			this.accentColor = new byte[mapRows][mapCols]; //
			// Unit slot 2 of the old map may be reused for the party below.
			Role keptThirdUnit = null;
			if (this.mapUnits != null && this.mapUnits[2] != null) { //
				keptThirdUnit = this.mapUnits[2];
			}
			this.mapImageCount = dataIn.readByte();
			this.actorCount = dataIn.readByte();
			this.mapUnitCount = dataIn.readByte();
			// Sized for the party slots plus every unit placed on the map.
			this.mapUnits = new Role[mapUnitCount + this.memberRoles.length];
			this.xMoveDone = new boolean[mapUnitCount + this.memberRoles.length]; //
			// The first memberRoles.length slots of mapUnits are kept for the party, so map units start
			// right after them.
			this.nextUnitSlot += this.memberRoles.length;
			mapImageNames = new String[this.mapImageCount];
			mapImages = new Image[this.mapImageCount];
			for (int i = 0; i < this.mapImageCount; i++) {
				mapImageNames[i] = dataIn.readUTF();
			}
			this.actorPool = new AnimPlayer[this.actorCount];
			for (int i = 0; i < this.actorCount; i++) {
				this.actorPool[i] = new AnimPlayer(); //
				this.actorPool[i].load(dataIn);
			}
			this.elementType = dataIn.readByte();
			this.mapObjects = new SpriteSlice[this.elementType];
			for (int i = 0; i < this.elementType; i++) {
				this.mapObjects[i] = new SpriteSlice(); //
				this.mapObjects[i].load(dataIn);
			}
			// 用于预绘制的临时画布
			Graphics graphics = Image.createImage(1, 1).getGraphics();
			for (int i = 0; i < mapRows; i++) { // 行
				for (int j = 0; j < mapCols; j++) { // 列
					// Per cell, in this order: tile code, unit byte, actor byte, ground byte.
					this.accentColor[i][j] = dataIn.readByte(); //
					this.unitLayer[i][j] = dataIn.readByte();
					// Values 1 to 3 stay in the cell as they are. A larger value n copies
					// roleTemplates[n - 1] into the next free slot, sets its templateId to n - 1, and
					// rewrites the cell to slot + 1. After this, unitLayer cells hold unit slots +
					// 1.
					if (this.unitLayer[i][j] > 3) { // 大于 3 的是地图上的 NPC
						try {
							this.mapUnits[this.nextUnitSlot] = new Role(); //
							this.mapUnits[this.nextUnitSlot].copyFrom(
									roleTemplates[this.unitLayer[i][j] - 1], i,
									j);
						} catch (Exception e) {

						}
						this.mapUnits[this.nextUnitSlot].setTemplateId( //
								(byte) (this.unitLayer[i][j] - 1));
						this.mapUnits[this.nextUnitSlot].setPlayMode(3); //
						this.unitLayer[i][j] = (byte) (this.nextUnitSlot + 1);
						this.nextUnitSlot++; //
					}
					// 角色层
					this.charLayer[i][j] = dataIn.readByte(); //
					// 精灵层
					this.spriteLayer[i][j] = dataIn.readByte(); //
					// Every used ground piece and actor is drawn once onto a 1x1 image while
					// loading.
					if (this.spriteLayer[i][j] != 0) {
						this.mapObjects[this.spriteLayer[i][j] - 1].draw(graphics, 0,
								0);
					}
					if (this.charLayer[i][j] != 0) {
						this.actorPool[this.charLayer[i][j] - 1].drawAll(graphics);
					}
				}
			}
			// Loading is finished here, so loadingPending is cleared before the events are read.
			DrawUtil.loadingPending = false;
			this.releaseImages();
			// Event names starting with "b" carry their trigger numbers; others leave
			// eventTriggers at {0, 0}.
			this.eventCount = dataIn.readByte();
			eventScripts = new String[this.eventCount];
			this.eventTriggers = new int[this.eventCount][2]; //
			for (int i = 0; i < this.eventCount; i++) {
				eventScripts[i] = dataIn
						.readUTF(); //
				// Names starting with "b" pass at most their first 15 characters to
				// parseEventTrigger.
				if (eventScripts[i].substring(0, 1).equals("b")) {
					if (eventScripts[i].length() > 15) {
						this.parseEventTrigger(i, eventScripts[i].substring(0, 15));
					} else {
						this.parseEventTrigger(
								i,
								(eventScripts[i]));
					}
				}
			}
			// Each text block attaches to the unit in cell (row, column), so that cell must hold a
			// unit.
			this.npcTextCount = dataIn.readByte();
			for (int i = 0; i < this.npcTextCount; i++) { // 提示字符串
				byte textRow = dataIn.readByte(); //
				byte textCol = dataIn.readByte(); //
				byte textCount = dataIn.readByte();
				this.mapUnits[this.unitLayer[textRow][textCol] - 1]
						.setMaxStrings(textCount);
				for (int j = 0; j < textCount; j++) { //
					this.mapUnits[this.unitLayer[textRow][textCol] - 1].addText(dataIn
							.readUTF());
				}
			}
			// Five strings per link; see links for their meaning.
			this.linkCount = dataIn.readByte();
			this.links = new String[this.linkCount][5];
			for (int i = 0; i < this.linkCount; i++) {
				for (int j = 0; j < this.links[i].length; j++) {
					this.links[i][j] = dataIn.readUTF();
				}
			}
			// Stage flags from the file apply only when the stage has no bits yet.
			short initialStageFlags = dataIn.readShort();
			for (int i = 0; i < this.mapNames.length; i++) {
				if (!this.mapNames[i].equals(mapName)) {
					continue;
				}
				this.currentStage = i; //
				// A first visit takes the file's flags; pending toggles are applied on every
				// entry.
				if (this.stageRoleBits[this.currentStage] == 0) { //
					this.stageRoleBits[this.currentStage] = initialStageFlags; //
				}
				this.stageRoleBits[this.currentStage] = (short) (this.stageRoleBits[this.currentStage] ^ this.pendingRoleToggles[this.currentStage]); //
				this.pendingRoleToggles[this.currentStage] = 0;
				break;
			}
			this.scriptRunning = false;
			this.activeIndex = 0; //
			this.talkTextIndex = 0; //
			// mapUnits was just reallocated and map units fill it from index memberRoles.length. So
			// whenever memberRoles is non-empty, slot 0 is empty here.
			if (this.mapUnits[0] == null || mode == 2) {
				for (int i = 0; i < memberRoles.length; i++) {
					// Existing party roles are reused only outside mode 2 and once storyValues[0] is
					// at least 8. Below 11, slot 2 keeps the unit that was in mapUnits[2] before the
					// reload.
					if (memberRoles[i] != null && mode != 2
							&& storyValues[0] >= 8) {
						if (i == 2 && keptThirdUnit != null && storyValues[0] < 11) { //
							this.mapUnits[i] = keptThirdUnit;
						} else {
							this.mapUnits[i] = memberRoles[i];
						}
					} else {
						this.mapUnits[i] = new Role();
						this.mapUnits[i].copyFrom(roleTemplates[i], 0, 0);
						memberRoles[i] = this.mapUnits[i]; // 初始角色
						this.mapUnits[i].setActionIndex(0);
						this.mapUnits[i].setMoveSpeed(DrawUtil.partyMoveSpeed); //
						this.mapUnits[i].setPlayMode(3);
					}
				}
				this.player = this.memberRoles[0]; // 标识当前角色
			}

			// Encounter groups: unit numbers followed by a weight.
			byte size = dataIn.readByte();
			// Each row holds encounterRowLength - 1 unit ids followed by a weight. The matching
			// encounterCells row gives each unit's grid position.
			this.encounterGroups = new byte[size][DrawUtil.encounterRowLength]; //
			for (int i = 0; i < size; i++) { //
				for (int j = 0; j < DrawUtil.encounterRowLength; j++) { //
					this.encounterGroups[i][j] = dataIn.readByte();
				}
			}
			size = dataIn.readByte();
			this.encounterCells = new byte[size][DrawUtil.encounterRowLength - 1]; //
			for (int i = 0; i < size; i++) { //
				for (int j = 0; j < DrawUtil.encounterRowLength - 1; j++) { //
					this.encounterCells[i][j] = dataIn.readByte();
				}
			}
			// Must run after the party slots above are filled. Positions come from savedPositions as
			// read by readSaveRecord.
			if (mode == 1) { // 从存档恢复角色坐标
				for (int i = 0; i < this.inParty.length; i++) {
					this.mapUnits[i].setPixelX(this.savedPositions[i][0]);
					this.mapUnits[i].setPixelY(this.savedPositions[i][1]); //
					this.markOccupied(i);
				}
			}
			// Templates below lineLimit are dropped after loading. startScriptedBattle and startRandomBattle
			// only read roleTemplates at indexes of lineLimit or more.
			for (int i = 0; i < DrawUtil.lineLimit; i++) {
				if (roleTemplates[i] != null) {
					roleTemplates[i] = null;
				}
			}
			System.gc();
			dataIn.close();
			// A map name not in mapNames leaves currentStage at -1; it is then treated as stage 0.
			if (this.currentStage < 0) { //
				this.currentStage = 0;
			}
			// A new game (no previous stage, mode 0) starts with members 0 and 1 active. It also
			// sets the low three bits of this stage's stageRoleBits entry to 3.
			if (lastStage < 0 && mode == 0) { //
				this.inParty[0] = 1; //
				this.inParty[1] = 1; //
				this.inParty[2] = 0;
				this.stageRoleBits[this.currentStage] &= ~7; //
				this.stageRoleBits[this.currentStage] |= 2; //
				this.stageRoleBits[this.currentStage] |= 1; //
				return true; //
			} else if (lastStage != this.currentStage
					&& (mode == 0 || mode == 2)) {
				// Moving between stages keeps which party bits (0 to 2) were set on the stage left
				// behind.
				this.stageRoleBits[this.currentStage] &= ~7; //
				this.stageRoleBits[this.currentStage] |= this.stageRoleBits[lastStage] & 7; //
			} //
		} catch (IOException e) {
			// A read failure is printed and loading still returns true.
			e.printStackTrace();
			DrawUtil.loadingPending = false;
			System.out.println("error in loadMap"); //
		}
		DrawUtil.loadingPending = false; //
		return true;
	}
   private final byte actionCount;
   private final byte frameStep;
   int subState;
   public static Image[] roleImages;
   private boolean nearNpc;
   private boolean isPartyTurn;
   private boolean cameraLocked;
   boolean cameraFollowsUnit;
   private boolean battleOver;
   private byte activeRole;
   private String[] commandArgs;
   short[][] layerData;
   int actingMember;
   private int selectedCommand;
   private int actingEnemy;
   private int battlePhase;
   private int stepsSinceBattle;
   private byte[][] slotEquipTypes;
   short[] memberDefence;
   private int[][] lastCommands;
   private final int[][][] memberLevelTable;
   private String[] unitNames;
   short targetMask;
   private Image[] cachedImages;
   private byte subCursor;
   private byte selectedItemNo;
   private byte skillCursor;
   private int commandPos;
   short[] dropTable;
   public static int cameraOffsetX = 0;
   public static int cameraOffsetY;
   int tickCount;
   int stepCount;
   int frameCounter;
   int delayCounter;
   int animFrameIndex;
   private int cameraSpeed;
   private String[] actionNames;
   private String statusText;
   String caption;
   public static String[] roleImageNames;
   private String actionMessage;
   private String commandText;
   private long eventTime;
   private int mapEventIndex;
   private int targetMember;
   private int roundCounter;

   /**
    * npc.bin holds an image count, image names, a role count and each role prefixed by its byte
    * size. Java uses only the low six bits of a long shift distance, so role 64 shares bit 0 of
    * the mask with role 0.
    */
   private void loadRoles(String rolesPath, long mask) {
      InputStream input = this.getClass().getResourceAsStream(rolesPath);
      DataInputStream stream = new DataInputStream(input);

      try {
         // Old role images are dropped before the new list is read.
         byte imageCount = stream.readByte();
         if (roleImages != null) {
            for (int i = 0; i < roleImages.length; i++) {
               roleImages[i] = null;
            }
         }

         roleImages = new Image[imageCount];
         roleImageNames = new String[imageCount];

         for (int i = 0; i < imageCount; i++) {
            roleImageNames[i] = stream.readUTF();
         }

         // roleTemplates is replaced, so templates from the previous map are gone.
         int roleCount = stream.readInt();
         this.roleTemplates = new Role[roleCount];

         for (int i = 0; i < roleCount; i++) {
            // The size prefix lets unselected roles be skipped without parsing them.
            int size = stream.readInt();
            // roles whose bit in the mask is clear are skipped
            if ((mask & 1L << i) == 0L) {
               stream.skip(size);
            } else {
               this.roleTemplates[i] = new Role();
               this.roleTemplates[i].load(stream);
            }
         }

         stream.close();
      } catch (Exception e) {
         System.out.println(e + "error in ROLEMANAGE.loadRole");
      }
   }

   private void noop() {
   }

   /**
    * Loads map image index by the name read from the map file.
    */
   public static void loadImage(int index) {
      mapImages[index] = DrawUtil.loadImage(mapImageNames[index]);
   }

   /**
    * Moves the camera cameraSpeed px per call toward showing column, row at the top left: going
    * from 0 to column 3 (-48) takes 12 calls. Returns true when both axes have arrived.
    */
   private boolean scrollTo(int column, int row) {
      int targetX = -16 * column;
      int targetY = -16 * row;
      if (cameraOffsetX < targetX) {
         cameraOffsetX += this.cameraSpeed;
         if (cameraOffsetX >= targetX) {
            cameraOffsetX = targetX;
         }
      } else if (cameraOffsetX > targetX) {
         cameraOffsetX -= this.cameraSpeed;
         if (cameraOffsetX <= targetX) {
            cameraOffsetX = targetX;
         }
      }

      if (cameraOffsetY < targetY) {
         cameraOffsetY += this.cameraSpeed;
         if (cameraOffsetY >= targetY) {
            cameraOffsetY = targetY;
         }
      } else if (cameraOffsetY > targetY) {
         cameraOffsetY -= this.cameraSpeed;
         if (cameraOffsetY <= targetY) {
            cameraOffsetY = targetY;
         }
      }

      return cameraOffsetX == targetX && cameraOffsetY == targetY ? true : false;
   }

   public boolean scrollToPlayer() {
      // scrollTo takes the column first: the hero ends up near screen position (100, 100).
      return this.scrollTo((this.player.getPixelX() - 100) / this.tileWidth, (this.player.getPixelY() - 100) / this.tileHeight);
   }

   /**
    * Percent 0 or less never passes; 100 or more always passes.
    */
   private boolean rollChance(int percent) {
      return Math.abs(this.random.nextInt() % 100) < percent ? true : false;
   }

   /**
    * Reads the next command of the current commandText. At the end of the text it stops the
    * script, releases the camera, resets the talk state and returns the screen to state 0, which
    * the two-argument parseCommand does not do.
    */
   private void parseCommand() {
      this.eventTime = System.currentTimeMillis();
      int argStart = 0;
      int argIndex = 1;
      // An ended script also clears cameraFollowsUnit and cameraLocked, giving camera control back
      // to paintMap.
      if (this.commandPos >= this.commandText.length()) {
         this.scriptRunning = false;
         this.cameraFollowsUnit = false;
         this.mapEventIndex = 0;
         this.talkTextIndex = 0;
         this.commandPos = 0;
         this.cameraLocked = false;
         DrawUtil.screenState = 0;
      } else {
         // reads one "name(arg,arg,...)" command starting at commandPos
         for (int pos = this.commandPos; pos < this.commandText.length(); pos++) {
            if (this.commandText.substring(pos, pos + 1).equals("(")) {
               argStart = pos + 1;
               this.commandArgs[0] = this.commandText.substring(this.commandPos, pos);
            } else if (this.commandText.substring(pos, pos + 1).equals(",")) {
               this.commandArgs[argIndex] = this.commandText.substring(argStart, pos);
               argStart = pos + 1;
               argIndex++;
            } else if (this.commandText.substring(pos, pos + 1).equals(")")) {
               this.commandArgs[argIndex] = this.commandText.substring(argStart, pos);
               this.commandPos = pos + 1;
               System.out.println("cmd0 " + this.commandArgs[0]);
               break;
            }
         }
      }
   }

   /**
    * subCursor counts the action names first, then the item slots. It wraps back to the first item
    * slot and skips slots whose count in slotEquipTypes[rowIndex] is below 1, so at least one slot
    * in that row must be positive or the recursion never stops.
    */
   private void advanceSlot() {
      this.subCursor++;
      if (this.subCursor >= this.slotEquipTypes[0].length + this.actionNames.length) {
         this.subCursor = (byte)this.actionNames.length;
      }

      if (this.slotEquipTypes[this.activeRole][this.subCursor - this.actionNames.length] < 1) {
         this.advanceSlot();
      }
   }

   /**
    * Steps actingEnemy through 0..2. After unit 2 it wraps to 0 and starts the other side's turn
    * from index 0. Units with no HP, and a paralysed unit on a 30% roll, are skipped by recursing
    * to the next unit. Each set flag overwrites statusText, so only the last one is shown.
    */
   private void applyStatusEffects() {
      // Moves to the next enemy slot and wraps to the party's turn after slot 2.
      this.actingEnemy++;
      if (this.actingEnemy > 2) {
         this.actingEnemy = 0;
         this.isPartyTurn = true;
         this.startMemberTurn(0);
      } else {
         this.caption = "";
         if (this.enemyStats[this.actingEnemy][1] > 0) {
            if ((this.enemyStats[this.actingEnemy][26] & 1) > 0) {
               // Poison takes 10 HP; resolveDamage then checks whether the enemies are all down.
               this.enemyStats[this.actingEnemy][1] = (short)(this.enemyStats[this.actingEnemy][1] - 10);
               this.statusText = this.enemyNameList[this.enemyStats[this.actingEnemy][22]] + "被毒掉 10點血";
               this.resolveDamage();
            }

            if ((this.enemyStats[this.actingEnemy][26] & 2) > 0) {
               this.statusText = this.enemyNameList[this.enemyStats[this.actingEnemy][22]] + "命中降低50%";
            }

            if ((this.enemyStats[this.actingEnemy][26] & 4) > 0) {
               this.statusText = this.enemyNameList[this.enemyStats[this.actingEnemy][22]] + "麻痹有30%概率 暫停一回";
               if (Math.abs(this.random.nextInt() % 100) < 30) {
                  // Paralysis skips this enemy's turn by moving on to the next.
                  this.applyStatusEffects();
               }
            }

            if ((this.enemyStats[this.actingEnemy][26] & 8) > 0) {
               this.statusText = this.enemyNameList[this.enemyStats[this.actingEnemy][22]] + "沉默中 不能使用魔法";
            }
         } else {
            this.applyStatusEffects();
         }
      }
   }

   /**
    * commandAnims[2] is set to 3 + side, e.g. 4 for side 1. Once the side index passes the last
    * inParty entry, the round ends and everything resets to side 0. Absent members and members
    * with no HP are skipped by recursion.
    */
   private void startMemberTurn(int actingMember) {
      this.actingMember = actingMember;
      this.commandAnims[2] = 3 + this.actingMember;
      // Past the last party row the enemies' round begins.
      if (this.actingMember > this.inParty.length - 1) {
         this.actingMember = 0;
         this.isPartyTurn = false;
         this.animFrameIndex = 0;
         this.commandAnims[2] = 3;
         // The enemies' round starts with slot 0's status effects.
         this.actingEnemy = -1;
         this.applyStatusEffects();
      } else {
         if (this.inParty[this.actingMember] != 1 || this.charStats[this.actingMember][2] <= 0) {
            this.startMemberTurn(++this.actingMember);
            return;
         }

         // Restores the member's previous command, skill cursor and target mask.
         this.selectedCommand = this.lastCommands[actingMember][0];
         this.skillCursor = (byte)this.lastCommands[actingMember][1];
         this.targetMask = (short)this.lastCommands[actingMember][2];
         // Defence goes back to stat 5, undoing last turn's defend.
         this.memberDefence[actingMember] = this.charStats[actingMember][5];
         this.statusText = "輪到" + this.unitNames[this.actingMember];
         // Poison takes 10 HP at the start of the member's turn, floored at 0.
         if ((this.charStats[this.actingMember][31] & 1) > 0) {
            this.charStats[this.actingMember][2] -= 10;
            if (this.charStats[this.actingMember][2] < 0) {
               this.charStats[this.actingMember][2] = 0;
            }

            this.statusText = this.unitNames[this.actingMember] + "被毒掉 10點血";
         }

         if ((this.charStats[this.actingMember][31] & 2) > 0) {
            this.statusText = this.unitNames[this.actingMember] + "命中降低";
         }

         if ((this.charStats[this.actingMember][31] & 4) > 0) {
            this.statusText = this.unitNames[this.actingMember] + "麻痹";
            if (Math.abs(this.random.nextInt() % 100) < 30) {
               this.startMemberTurn(++this.actingMember);
               return;
            }
         }

         if ((this.charStats[this.actingMember][31] & 8) > 0) {
            this.statusText = this.unitNames[this.actingMember] + "沉默中";
         }

         // Status value 32 is consumed: the member loses this turn and the bit is cleared.
         if ((this.charStats[this.actingMember][31] & 32) > 0) {
            this.statusText = this.unitNames[this.actingMember] + "被網住";
            this.charStats[this.actingMember][31] ^= 32;
            this.startMemberTurn(++this.actingMember);
            return;
         }

         // The defend buff (value 1) lasts only until this point.
         if (0 < (this.charStats[this.actingMember][32] & 1)) {
            this.charStats[this.actingMember][32] ^= 1;
         }

         // Buff values 8 or 16 heal a tenth of max HP, capped: 70 of 80 becomes 78.
         if (0 < (this.charStats[this.actingMember][32] & 8) || 0 < (this.charStats[this.actingMember][32] & 16)) {
            if (this.charStats[this.actingMember][2] < this.charStats[this.actingMember][25]) {
               this.charStats[this.actingMember][2] += this.charStats[this.actingMember][25] / 10;
               this.statusText = this.unitNames[this.actingMember] + "再生";
               if (this.charStats[this.actingMember][2] > this.charStats[this.actingMember][25]) {
                  this.charStats[this.actingMember][2] = this.charStats[this.actingMember][25];
               }
            }
         }

         this.actionMessage = "";
      }
   }

   /**
    * Wraps in either direction. Slots that are absent, or have no HP, are skipped unless column 1
    * of itemTable[selectedItemNo - 1] is 15. At least one slot must qualify or the recursion never
    * stops.
    */
   private void stepTargetMember(int step) {
      this.targetMember += step;
      if (step > 0) {
         if (this.targetMember > this.inParty.length - 1) {
            this.targetMember = 0;
         }
      } else if (this.targetMember < 0) {
         this.targetMember = this.inParty.length - 1;
      }

      if (this.inParty[this.targetMember] != 1
         || this.charStats[this.targetMember][2] <= 0 && this.itemTable[this.selectedItemNo - 1][1] - 1 != 14) {
         this.stepTargetMember(step);
      }
   }

   /**
    * Mirror of advanceSlot going backwards, wrapping to the last slot; it also needs at least one
    * positive slot type for activeRole.
    */
   private void retreatSlot() {
      this.subCursor--;
      if (this.subCursor < this.actionNames.length) {
         this.subCursor = (byte)(this.slotEquipTypes[0].length - 1 + this.actionNames.length);
      }

      if (this.slotEquipTypes[this.activeRole][this.subCursor - this.actionNames.length] < 1) {
         this.retreatSlot();
      }
   }

   /**
    * Direction codes: 0 down, 1 up, 2 left, 3 right. The walking action is set only when it
    * differs, so an animation already playing is not restarted. Party units and others use actions
    * 4 and 5 the other way round, and right also passes -1. Then the direction is stored and
    * tryMove makes the step.
    */
   public boolean applyAction(int index, int direction) {
      switch (direction) {
         case 0:
            if (this.mapUnits[index].getActionIndex() != 3) {
               this.mapUnits[index].setAction(3, 1, 0);
            }
            break;
         case 1:
            if (index >= 0 && index < 3) {
               if (this.mapUnits[index].getActionIndex() != 3 + 1) {
                  this.mapUnits[index].setAction(3 + 1, 1, 0);
               }
            } else if (this.mapUnits[index].getActionIndex() != 3 + 2) {
               this.mapUnits[index].setAction(3 + 2, 1, 0);
            }
            break;
         case 2:
            if (index >= 0 && index < 3) {
               if (this.mapUnits[index].getActionIndex() != 3 + 2) {
                  this.mapUnits[index].setAction(3 + 2, 1, 0);
               }
            } else if (this.mapUnits[index].getActionIndex() != 3 + 1) {
               this.mapUnits[index].setAction(3 + 1, 1, 0);
            }
            break;
         case 3:
            if (index >= 0 && index < 3) {
               if (this.mapUnits[index].getActionIndex() != 3 + 2) {
                  this.mapUnits[index].setAction(3 + 2, 1, -1);
               }
            } else if (this.mapUnits[index].getActionIndex() != 3 + 1) {
               this.mapUnits[index].setAction(3 + 1, 1, -1);
            }
      }

      // The direction is stored for every unit; tryMove stores it again for the player.
      this.mapUnits[index].setLastDirection(direction);
      return this.tryMove(index, direction);
   }

   /**
    * Only acts when the unit crosses into a new 16-pixel tile. The chance is stepsSinceBattle / 2
    * percent, and stepsSinceBattle grows by one per tile, so after 20 tiles the chance is 10%.
    * After an encounter it restarts at 1. The listed stages never roll.
    */
   private void checkEncounter(int index) {
      if (index == 0) {
         // Runs only when the player has entered a new tile compared with its cached trail
         // position.
         if (this.trailPositions[1][0] / 16 != this.player.getPixelX() / 16 || this.trailPositions[1][1] / 16 != this.player.getPixelY() / 16) {
            this.trailPositions[0][0] = this.trailPositions[1][0];
            this.trailPositions[0][1] = this.trailPositions[1][1];
            this.nearNpc = false;
            if (!DrawUtil.loadingPending
               && !this.scriptRunning
               && this.currentStage != 5
               && this.currentStage != 15
               && this.currentStage != 26
               && this.currentStage != 6
               && this.currentStage != 7
               && this.currentStage != 8
               && this.currentStage != 14
               && this.currentStage != 21
               && this.currentStage != 22
               && this.currentStage != 16
               && this.currentStage != 17
               && this.currentStage != 27
               && this.currentStage != 28
               && this.currentStage != 29
               && this.currentStage != 30
               && this.currentStage != 31
               && this.currentStage != 36
               && Math.abs(this.random.nextInt()) % 100 < this.stepsSinceBattle / 2) {
               this.startRandomBattle();
               this.stepsSinceBattle = 0;
            }

            this.stepsSinceBattle++;
         }

         // Without unit 1, unit 2's trail follows the player's steps instead.
         if (this.inParty[1] == 0 && (this.trailPositions[3][0] / 16 != this.player.getPixelX() / 16 || this.trailPositions[3][1] / 16 != this.player.getPixelY() / 16)) {
            this.trailPositions[2][0] = this.trailPositions[3][0];
            this.trailPositions[2][1] = this.trailPositions[3][1];
         }
      } else if (index == 1 && (this.trailPositions[3][0] / 16 != this.mapUnits[1].getPixelX() / 16 || this.trailPositions[3][1] / 16 != this.mapUnits[1].getPixelY() / 16)) {
         this.trailPositions[2][0] = this.trailPositions[3][0];
         this.trailPositions[2][1] = this.trailPositions[3][1];
      }
   }

   /**
    * Drops the menu images and asks for garbage collection.
    */
   public void closeGameMenu() {
      this.cornerImages[0] = null;
      this.cornerImages[1] = null;
      this.iconImage = null;
      DrawUtil.screenState = 0;
      this.iconImage = null;
      System.gc();
   }

   /**
    * Ends any battle: clears phases, images and enemies and restores the party; a scripted battle
    * also resumes its script with the next command.
    */
   public void resetBattle() {
      this.actingMember = 0;
      this.battleOver = false;
      this.battlePhase = 0;

      for (int i = 0; i < this.cachedImages.length; i++) {
         if (this.cachedImages[i] != null) {
            this.cachedImages[i] = null;
         }
      }

      this.canEscape = true;

      for (int i = 0; i < this.inParty.length; i++) {
         if (this.inParty[i] == 1) {
            // & -32 clears buff bits 0 to 4 (defend, ignore defence, immunity, both regeneration
            // bits) and keeps higher bits.
            this.charStats[i][32] = (short)(this.charStats[i][32] & -32);
            this.charStats[i][31] = 0;
            // Fallen members come back with 1 HP.
            if (this.charStats[i][2] <= 0) {
               this.charStats[i][2] = 1;
               this.isPartyTurn = true;
            }
         }
      }

      this.battleImage = null;
      this.backImage = null;
      DrawUtil.screenState = 0;
      this.faceIcons = null;

      for (int i = 0; i < this.enemyUnits.length; i++) {
         this.enemyUnits[i] = null;
      }

      this.cursor = 0;
      // The script continues from the command after the battle command.
      if (this.scriptedBattle) {
         this.scriptRunning = true;
         this.scriptedBattle = false;
         this.parseCommand();
      }

      this.statusText = "";
      System.gc();
   }

   /**
    * Drops the combine images and resumes the script.
    */
   private void closeCombine() {
      this.battleImage = null;
      this.iconImage = null;
      this.scriptRunning = true;
      this.parseCommand();
   }

   /**
    * Drops the shop images, returns to the map state and resumes the script.
    */
   private void closeShop() {
      this.cornerImages[0] = null;
      this.cornerImages[1] = null;
      this.iconImage = null;
      System.gc();
      DrawUtil.screenState = 0;
      this.scriptRunning = true;
      this.parseCommand();
   }

   /**
    * Requires memberLevelTable to have at least three rows, each with seven values in entry 0.
    * These fill columns 1..7 of each member's stats.
    */
   public void initState() {
      // -1 tells loadMap that no stage has been played, which starts the new-game party setup.
      this.currentStage = -1;
      this.pendingRoleToggles = new short[this.mapNames.length];
      this.stageRoleBits = new short[this.mapNames.length];
      storyValues = new int[10];
      this.equipCounts = new byte[this.equipTable.length];
      this.itemCounts = new byte[this.itemTable.length];
      this.charStats = new short[3][36];

      for (int i = 0; i < this.charStats.length; i++) {
         this.charStats[i][0] = 1;
         this.charStats[i][33] = 1;

         for (int stat = 1; stat < 8; stat++) {
            this.charStats[i][stat] = (short)this.memberLevelTable[i][0][stat - 1];
         }
      }

      // Max HP and MP are set to the first memberLevelTable entries.
      this.charStats[0][25] = 80;
      this.charStats[1][25] = 60;
      this.charStats[2][25] = 100;
      this.charStats[1][26] = 30;
      // Unit 1 starts with equipment number 2 recorded in slots 28 and 29.
      this.charStats[1][28] = 2;
      this.charStats[1][29] = 2;
   }

   /**
    * A target of 0 means that axis is ignored. While xMoveDone[index] is false the role moves along
    * x; once it is true the role moves along y. The flag is reset to false on arrival, so the next
    * call starts with x again.
    */
   public boolean moveRoleTo(int index, int targetX, int targetY) {
      // Call once per frame until it returns true.
      boolean arrived = false;
      Role role = this.mapUnits[index];
      // moves along x first, then along y; xMoveDone marks which axis is active
      if (!this.xMoveDone[index]) {
         if (targetX != 0 && targetX > role.getPixelX()) {
            // A blocked step switches axes, so a role stuck on x tries y next.
            if (!this.applyAction(index, 3)) {
               this.xMoveDone[index] = true;
            }

            if (role.getPixelX() >= targetX) {
               role.setPixelX(targetX);
               this.xMoveDone[index] = true;
            }
         } else if (targetX != 0 && targetX < role.getPixelX()) {
            if (!this.applyAction(index, 2)) {
               this.xMoveDone[index] = true;
            }

            if (role.getPixelX() <= targetX) {
               role.setPixelX(targetX);
               this.xMoveDone[index] = true;
            }
         } else if (role.getPixelX() == targetX) {
            this.xMoveDone[index] = true;
         } else if (targetX == 0) {
            this.xMoveDone[index] = true;
         }
      } else if (targetY != 0 && targetY > role.getPixelY()) {
         if (!this.applyAction(index, 0)) {
            this.xMoveDone[index] = false;
         }

         if (role.getPixelY() >= targetY) {
            role.setPixelY(targetY);
            this.xMoveDone[index] = false;
         }
      } else if (targetY != 0 && targetY < role.getPixelY()) {
         if (!this.applyAction(index, 1)) {
            this.xMoveDone[index] = false;
         }

         if (role.getPixelY() <= targetY) {
            role.setPixelY(targetY);
            this.xMoveDone[index] = false;
         }
      } else if (role.getPixelY() == targetY) {
         this.xMoveDone[index] = false;
      } else if (targetY == 0) {
         this.xMoveDone[index] = false;
      }

      // Arrival resets the axis flag for the next walk.
      if ((targetY == 0 || targetY == role.getPixelY()) && (targetX == 0 || targetX == role.getPixelX())) {
         this.xMoveDone[index] = false;
         arrived = true;
      }

      return arrived;
   }

   /**
    * Clears the unit's cell, moves it, and asks resolveTileEvent what it ran into. 0 keeps the
    * move; 100 keeps it while a link transition starts; event codes from 200 run a triggered
    * script; anything else steps back, and units 5 to 99 become the talk target. Returns true only
    * for a free move.
    */
   public boolean tryMove(int index, int direction) {
      // opposite direction, used to step back when blocked
      int backDirection = 0;
      switch (direction) {
         case 0:
            backDirection = 1;
            break;
         case 1:
            backDirection = 0;
            break;
         case 2:
            backDirection = 3;
            break;
         case 3:
            backDirection = 2;
      }

      // The player's facing is stored here as well, so handleSelection and drawMapUnit read it.
      if (index == 0) {
         this.mapUnits[index].setLastDirection(direction);
      }

      boolean result;
      try {
         // The position is cached before moving, so followers aim at the tile just left.
         this.cacheTrailPosition(index);
         this.clearCell(index);
         this.mapUnits[index].move(direction);
         // resolveTileEvent takes y before x.
         int tileEvent = this.resolveTileEvent(index, this.mapUnits[index].getPixelY(), this.mapUnits[index].getPixelX(), direction);
         // A free step resets party speed to 4, may start a random battle, and marks the new cell.
         if (tileEvent == 0) {
            if (index < this.memberRoles.length) {
               this.mapUnits[index].setMoveSpeed(4);
            }

            this.checkEncounter(index);
            this.markOccupied(index);
            result = true;
         } else if (tileEvent == 100) {
            this.markOccupied(index);
            result = false;
         } else if (tileEvent == -50) {
            result = false;
         } else {
            if (index == 0 && tileEvent >= 200 && !this.scriptRunning) {
               this.mapEventIndex = tileEvent - 200;
               // The event runs only when its first value is neither 8 nor 9 and its second value
               // equals storyValues at the first value. Otherwise the step counts as a normal move.
               if (this.eventTriggers[this.mapEventIndex][0] != 8
                  && this.eventTriggers[this.mapEventIndex][0] != 9
                  && this.eventTriggers[this.mapEventIndex][1] == storyValues[this.eventTriggers[this.mapEventIndex][0]]) {
                  this.parseCommand(this.mapEventIndex, this.eventScripts[this.mapEventIndex]);
               } else {
                  if (index < this.memberRoles.length) {
                     this.mapUnits[index].setMoveSpeed(4);
                  }

                  this.checkEncounter(index);
               }

               this.markOccupied(index);
               return false;
            }

            // Steps back to the previous position and marks it again.
            this.mapUnits[index].move(backDirection);
            this.markOccupied(index);
            // A unit with texts next to a party unit becomes the talk target for handleSelection.
            if (tileEvent >= 5 && tileEvent < 100 && index < this.memberRoles.length && this.mapUnits[tileEvent - 5].getMaxStrings() > 0 && !this.scriptRunning) {
               this.nearNpc = true;
               this.activeIndex = tileEvent - 5;
            }

            result = false;
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(e + "error roleMove");
         result = false;
      }

      return result;
   }
    private final byte fixedMode;
    private final byte fixedLayer;
    private final byte fixedKind;
    private final byte fixedStep;
    /**
     * Set once a dialog or gain message has been shown long enough; updateDialogText clears it on
     * the next confirm.
     */
    public boolean dialogPending;
    private long timestamp;
    byte partyMaskBit;
    private int[] skillCountByLevel;
    private Image digitImage;
    int cursorX;
    private int menuIndex2;
    /**
     * Page of the current dialog text, reset to 0 when the dialog ends.
     */
    private int dialogPage;
    /**
     * Shop stock lists, indexed by shopStockIndex; even lists items, odd lists equipment.
     */
    private byte[][] shopStockLists;
    int buyCursor;
    int menuIndex;

    /**
     * Writes the same fields, in the same order, that readSaveRecord reads.
     */
    private void saveToRecordStore() {
        try {
            // A failed open leaves recordStore as before; the writes below then fail and are
            // printed.
            recordStore = RecordStore.openRecordStore(tag, true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(currentStage);
            for (int i = 0; i < inParty.length; i++) {
                for (int j = 0; j < charStats[i].length; j++) {
                    dos.writeShort(charStats[i][j]);
                }
                // Positions are taken from mapUnits slots 0 to 2, present or not.
                dos.writeShort(mapUnits[i].getPixelX());
                dos.writeShort(mapUnits[i].getPixelY());
            }
            for (int i = 0; i < itemCounts.length; i++) dos.writeByte(itemCounts[i]);
            for (int i = 0; i < equipCounts.length; i++) dos.writeByte(equipCounts[i]);
            for (int i = 0; i < storyValues.length; i++) dos.writeInt(storyValues[i]);
            for (int i = 0; i < stageRoleBits.length; i++) dos.writeShort(stageRoleBits[i]);
            for (int i = 0; i < pendingRoleToggles.length; i++) dos.writeShort(pendingRoleToggles[i]);
            for (int i = 0; i < flagBits.length; i++) dos.writeByte(flagBits[i]);
            dos.writeInt(trailPositions[0][0]);
            dos.writeInt(trailPositions[0][1]);
            dos.writeInt(trailPositions[2][0]);
            dos.writeInt(trailPositions[2][1]);
            dos.writeInt(gold);
            for (int i = 0; i < inParty.length; i++) dos.writeByte(inParty[i]);
        } catch (IOException e) {
        }
        byte[] data = baos.toByteArray();
        // setRecord only replaces records that exist, so records 1 and 2 + slot must already be in
        // the store; otherwise a RecordStoreException is printed and nothing is saved.
        try {
            // Record 1 holds the current slot and the slot-used table; slot data goes to record 2 + slot.
            byte[] header = new byte[1 + DrawUtil.slotFilled.length];
            header[0] = DrawUtil.selectedSaveSlot;
            DrawUtil.slotFilled[DrawUtil.selectedSaveSlot] = 1;
            for (int i = 0; i < DrawUtil.slotFilled.length; i++) header[1 + i] = DrawUtil.slotFilled[i];
            // Record 1 holds the slot just saved followed by the used-slot table.
            recordStore.setRecord(1, header, 0, header.length);
            recordStore.setRecord(2 + DrawUtil.selectedSaveSlot, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when dialogPending is set; otherwise the press is ignored.
     */
    public void updateDialogText() {
        if (dialogPending) {
            dialogPending = false;
            if (commandArgs[0].equals("a")) {
                // dialogPage is the line chunk of commandArgs[2] being shown. Example with
                // charsPerLine 10: 30 chars advance after chunk 2, and 25 chars also advance after
                // chunk 2, since the partial tail is the third chunk. Text shorter than one line
                // advances at once.
                if (commandArgs[2].length() / DrawUtil.charsPerLine > 0 && commandArgs[2].length() % DrawUtil.charsPerLine == 0
                        && dialogPage >= commandArgs[2].length() / DrawUtil.charsPerLine - 1) {
                    parseCommand();
                    dialogPage = 0;
                } else if (commandArgs[2].length() / DrawUtil.charsPerLine >= 1
                        && dialogPage < commandArgs[2].length() / DrawUtil.charsPerLine) {
                    dialogPage++;
                } else {
                    parseCommand();
                    dialogPage = 0;
                }
            } else {
                parseCommand();
            }
        }
    }

    /**
     * Talks to the unit marked by tryMove, or inspects the tile under the player for an event.
     */
    public void handleSelection() {
        if (nearNpc) {
            parseCommand(activeIndex, mapUnits[activeIndex].getText(talkTextIndex));
        } else {
            // Tests the player's own tile; event tiles return 200 or more.
            int skillId = resolveTileEvent(0, mapUnits[0].getPixelY(), mapUnits[0].getPixelX(), 0);
            if (skillId >= 200 && !scriptRunning) {
                mapEventIndex = skillId - 200;
                // Type 9 events fire once per stage. Bit eventTriggers[..][1] in
                // flagBits[currentStage] records that the event ran, so it must be 0..7. Type 8
                // events fire every time.
                if (eventTriggers[mapEventIndex][0] == 9 && (flagBits[currentStage] & (byte) (1 << eventTriggers[mapEventIndex][1])) == 0) {
                    flagBits[currentStage] |= 1 << eventTriggers[mapEventIndex][1];
                    parseCommand(mapEventIndex, eventScripts[mapEventIndex]);
                } else if (eventTriggers[mapEventIndex][0] == 8) {
                    parseCommand(mapEventIndex, eventScripts[mapEventIndex]);
                } else {
                    // Other event types run only when stepped on, so inspecting them shows a
                    // default message.
                    parseCommand(0, "a( ,什麼也沒發現)");
                }
            }
        }
    }

    public boolean isValidPosition(int col, int row, int dir, int speed) {
        return true;
    }

    private void setUnitStance(int index, int stance) {
        // Actions 1 and 2 are swapped between party members (0..2) and other units, so both sides
        // face each other. Stance 3 passes -1 as the third argument. Any stance, even an unlisted
        // one, is stored through setLastDirection.
        switch (stance) {
            case 0:
                mapUnits[index].setAction(0, 3, 0);
                break;
            case 1:
                if (index >= 0 && index < 3) mapUnits[index].setAction(1, 3, 0);
                else mapUnits[index].setAction(2, 3, 0);
                break;
            case 2:
                if (index >= 0 && index < 3) mapUnits[index].setAction(2, 3, 0);
                else mapUnits[index].setAction(1, 3, 0);
                break;
            case 3:
                if (index >= 0 && index < 3) mapUnits[index].setAction(2, 3, -1);
                else mapUnits[index].setAction(1, 3, -1);
                break;
        }
        mapUnits[index].setLastDirection(stance);
    }

    /**
     * The unit stays followed until the script ends.
     */
    public boolean followWithCamera(int idx) {
        cameraFollowsUnit = true;
        cameraUnitIndex = idx;
        return true;
    }

    /**
     * Row 1 follows the player and row 3 follows unit 1.
     */
    private void cacheTrailPosition(int index) {
        if (index == 0) {
            trailPositions[1][0] = player.getPixelX();
            trailPositions[1][1] = player.getPixelY();
            // trailPositions[3] follows unit 1, or the player while unit 1 is down.
            if (inParty[1] == 0) {
                trailPositions[3][0] = player.getPixelX();
                trailPositions[3][1] = player.getPixelY();
            }
        } else if (index == 1) {
            trailPositions[3][0] = mapUnits[1].getPixelX();
            trailPositions[3][1] = mapUnits[1].getPixelY();
        }
    }

    /**
     * Marks unit 0's current cell; x and y are not read.
     */
    public void markPlayerCell(int x, int y) {
        markOccupied(0);
    }

    /**
     * Grid type 0 is the ground layer, 1 the actor layer; other types do nothing.
     */
    private void setGridValue(int gridType, int row, int col, int val) {
        if (gridType == 0) spriteLayer[row][col] = (byte) val;
        else if (gridType == 1) charLayer[row][col] = (byte) val;
    }

    private void showMessage(int tick, String s) {
    }

    /**
     * Moves unit index to tile (destCol, destRow) at once, clearing its old cell only when that
     * lies inside the map.
     */
    private void placeUnitAt(int index, int destCol, int destRow) {
        try {
            if (mapUnits[index].getPixelY() / 16 < mapRows && mapUnits[index].getPixelX() / 16 < mapCols) {
                clearCell(index);
            }
        } catch (Exception e) {
        }
        mapUnits[index].setPixelX(destCol * 16);
        mapUnits[index].setPixelY(destRow * 16);
        markOccupied(index);
    }

    // Party members (0..2) set their own bit plus the layer bit; other units store index + 1.
    private void markOccupied(int index) {
        byte offset = 0;
        byte centralUnit = (byte) (index + 1);

        // Example with partyMaskBit 5: member 1 ORs 32 | 2 = 34 into its cell, and member 0
        // joining the same cell makes it 35.
        if (index >= 0 && index <= 2) {
            offset = (byte) (offset | 1 << this.partyMaskBit);
            offset = (byte) (offset | 1 << index);
            unitLayer[mapUnits[index].getPixelY() / tileHeight][mapUnits[index].getPixelX() / tileWidth] = (byte) (unitLayer[mapUnits[index].getPixelY()
                    / tileHeight][mapUnits[index].getPixelX() / tileWidth] | offset);
        } else {
            unitLayer[mapUnits[index].getPixelY() / tileHeight][mapUnits[index].getPixelX() / tileWidth] = centralUnit;
        }
    }

    private void clearSlot(int xpos, int ypos) {
    }

    /**
     * Actor numbers are 1-based.
     */
    private boolean playMapActor(int index, int skillIndex) {
        return actorPool[index - 1].setPlayState((byte) 0);
    }

    /**
     * menuIndex 0 to 2 picks an option, confirm adds 3 to open buy (3), sell items (4) or sell
     * equipment (5), and back subtracts 3 or closes the shop.
     */
    public void handleShopKey(int keyCode) {
        switch (keyCode) {
            case 1:
            case 50:
                // Options wrap; the buy list below stops at its ends.
                if (menuIndex < 3) {
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = 2;
                    break;
                }

                if (menuIndex == 3) {
                    buyCursor--;
                    if (buyCursor < 0) buyCursor = 0;
                    break;
                }

                if (menuIndex == 5) {
                    if (equipListCursor > 0) equipListCursor--;
                    break;
                }

                if (menuIndex == 4 && itemCursor > 0) itemCursor--;
                break;

            case 2:
            case 56:
                if (menuIndex < 3) {
                    menuIndex++;
                    if (menuIndex > 2) menuIndex = 0;
                    break;
                }

                if (menuIndex == 3) {
                    buyCursor++;
                    if (buyCursor > shopStockLists[shopStockIndex].length - 1) buyCursor = shopStockLists[shopStockIndex].length - 1;
                    break;
                }

                if (menuIndex == 5) {
                    if (equipListCursor < equipRowCount - 1) equipListCursor++;
                    break;
                }

                if (menuIndex == 4 && itemCursor < itemListRows - 1) itemCursor++;
                break;

            case 5:
            case 53:
                // Entering a list keeps its previous cursor.
                if (menuIndex < 3) {
                    menuIndex += 3;
                    break;
                }

                if (menuIndex == 3) {
                    // Even shopStockIndex lists items, priced at itemTable[..][8]. Odd
                    // shopStockIndex lists equipment, priced at equipTable[..][7], and equipment of
                    // type 3 or 7 is bought in lots of 20. Nothing happens when gold is short.
                    if ((shopStockIndex + 1) % 2 == 1) {
                        if (gold >= itemTable[shopStockLists[shopStockIndex][buyCursor]][8]) {
                            itemCounts[shopStockLists[shopStockIndex][buyCursor]]++;
                            gold -= itemTable[shopStockLists[shopStockIndex][buyCursor]][8];
                        }
                    } else if (gold >= equipTable[shopStockLists[shopStockIndex][buyCursor]][7]) {
                        if (equipTable[shopStockLists[shopStockIndex][buyCursor]][0] == 3 || equipTable[shopStockLists[shopStockIndex][buyCursor]][0] == 7) {
                            equipCounts[shopStockLists[shopStockIndex][buyCursor]] += 20;
                        } else {
                            equipCounts[shopStockLists[shopStockIndex][buyCursor]]++;
                        }
                        gold -= equipTable[shopStockLists[shopStockIndex][buyCursor]][7];
                    }
                    break;
                }

                if (menuIndex == 4) {
                    // Items of category 4, and anything that has run out, cannot be sold. Sales
                    // return half the price, rounded down, so a price of 15 gives 7.
                    if (itemTable[selectedItemNo - 1][0] - 1 == 4 || itemCounts[selectedItemNo - 1] <= 0) return;
                    itemCounts[selectedItemNo - 1]--;
                    gold += itemTable[selectedItemNo - 1][8] / 2;
                } else if (menuIndex == 5 && equipCounts[selectedEquipNo - 1] > 0) {
                    // selectedEquipNo must be at least 1 here, as set by drawEquipList while
                    // painting.
                    equipCounts[selectedEquipNo - 1]--;
                    gold += equipTable[selectedEquipNo - 1][7] / 2;
                }
                break;

            case 7:
                // Back from a list returns to its option; back from the options closes the shop.
                if (menuIndex >= 3) {
                    menuIndex -= 3;
                    break;
                }
                closeShop();
                break;
        }
    }

    /**
     * Slots are 100x30 boxes 40 px apart from y 32; the selected one is outlined red.
     */
    private void drawSaveSlots(Graphics g) {
        for (int i = 0; i < DrawUtil.slotFilled.length; i++) {
            if (i == DrawUtil.selectedSaveSlot) {
                g.setColor(DrawUtil.colorRed);
            } else {
                g.setColor(DrawUtil.colorWhite);
            }
            g.drawRect(60, 32 + 40 * i, 100, 30);
            if (DrawUtil.slotFilled[i] == 0) {
                DrawUtil.drawStrokedTextAnchored(g, "空", DrawUtil.colorWhite, DrawUtil.colorBlack, 100, 50 + 40 * i);
            } else {
                DrawUtil.drawStrokedTextAnchored(g, "記錄 " + (i + 1), DrawUtil.colorWhite, DrawUtil.colorBlack, 100, 50 + 40 * i);
            }
        }
    }

    /**
     * Centred at x 120, y 160, assuming cellWidth per character.
     */
    public void drawCenteredText(Graphics pg, String s) {
        DrawUtil.drawStrokedTextAnchored(pg, s, DrawUtil.colorWhite, DrawUtil.colorBlack,
                120 - DrawUtil.cellWidth * s.length() / 2, 160);
    }

    private void clearCell(int i) {
        byte blocker;
        // Clear only this member's bit while another party bit remains; otherwise zero the cell,
        // layer bit included. Example with partyMaskBit 3, members 0 and 1 on one cell (0b1011):
        // clearing 0 leaves 0b1010; clearing 1 then gives 2 == 1 << 1, so the cell becomes 0.
        if (i >= 0 && i <= 2 && ((blocker = unitLayer[mapUnits[i].getPixelY() / tileHeight][mapUnits[i].getPixelX() / tileWidth])
                & ~(1 << this.partyMaskBit)) > 0 && (blocker ^ 1 << this.partyMaskBit) != 1 << i) {
            unitLayer[mapUnits[i].getPixelY() / tileHeight][mapUnits[i].getPixelX() / tileWidth] = (byte) (unitLayer[mapUnits[i].getPixelY()
                    / tileHeight][mapUnits[i].getPixelX() / tileWidth] & ~(1 << i));
        } else {
            unitLayer[mapUnits[i].getPixelY() / tileHeight][mapUnits[i].getPixelX() / tileWidth] = 0;
        }
    }

    /**
     * Applies the item's first effect (columns arg and arg + 1), then calls itself with layer 2
     * for the second effect (columns 4 and 5), which also uses up one item. Callers pass layer 0
     * or 1, and both lead to exactly one decrement.
     */
    private void applyItemEffect(int owner, int itemId, int layer, int arg) {
        // Effect codes are 1-based in the table, so i is the code minus one.
        int i = itemTable[itemId][arg] - 1;

        // Categories 1 and 2 restore or cure: codes 0 and 1 restore HP or MP by a percent of the
        // maximum, capped; 30 on 80 max HP gives 24.
        if (itemTable[itemId][0] - 1 < 2) {
            if (i < 2) {
                charStats[owner][2 + i] += charStats[owner][25 + i] * itemTable[itemId][arg + 1] / 100;
                if (charStats[owner][2 + i] > charStats[owner][25 + i]) charStats[owner][2 + i] = charStats[owner][25 + i];
            } else if (i >= 6 && i <= 9) {
                // -2 << (i - 6) clears status bits 0 to i - 6: code 8 (i = 8) gives -8, clearing
                // bits 0 to 2.
                charStats[owner][31] = (short) (charStats[owner][31] & -2 << i - 6);
            } else if (i == 12) {
                charStats[owner][31] = 0;
            } else if (i == 20) {
                charStats[owner][2] = charStats[owner][25];
            }
        }

        // Category 6 raises a maximum permanently: codes 0 and 1 raise max HP or MP, codes 2 to 5
        // raise stats 4 to 7.
        if (itemTable[itemId][0] - 1 == 5) {
            short value = itemTable[itemId][arg + 1];
            if (i >= 0 && i <= 1) charStats[owner][25 + i] += value;
            else if (i >= 2 && i <= 5) charStats[owner][4 + i - 2] += value;
        }

        // The second pass sees layer 2 and ends the recursion.
        if (layer < 2) {
            applyItemEffect(owner, itemId, 2, 4);
        } else {
            itemCounts[itemId]--;
        }
    }

    /**
     * Replaces whatever slot holds for activeRole; itemId is 1-based and 0 does nothing.
     */
    private void equipItem(short itemId, int slot) {
        if (itemId > 0) {
            unequipItem(slot);
            charStats[activeRole][27 + slot] = itemId;

            // Slot 0 sets the melee mask and adds to attack, slots 1 and 2 add to ranged power
            // (slot 2 also sets the ranged mask), slot 3 adds to defence.
            if (slot == 0) {
                charStats[activeRole][33] = equipTable[itemId - 1][3];
                charStats[activeRole][4] += equipTable[itemId - 1][1];
            } else if (slot == 1) {
                charStats[activeRole][34] += equipTable[itemId - 1][1];
            } else if (slot == 2) {
                charStats[activeRole][35] = equipTable[itemId - 1][3];
                charStats[activeRole][34] += equipTable[itemId - 1][1];
            } else if (slot == 3) {
                charStats[activeRole][5] += equipTable[itemId - 1][1];
            }

            // The effect column bonus is added after the base value, and one piece leaves the bag.
            applyEquipBonus(itemId, 1);
            equipCounts[itemId - 1]--;
        }
    }

    public boolean drawFadeIn(Graphics pg) {
        pg.setColor(DrawUtil.colorBlack);
        // The black band shrinks 10 px per call. Example: starting at 3, heights are 40, 30, 20,
        // 10, and true comes on the fourth call, leaving fadeBandStep at -1.
        pg.fillRect(0, 0, 240, 10 * (fadeBandStep + 1));
        if (fadeBandStep-- < 1) return true;
        return false;
    }

    /**
     * Gives experience and gold for every placed enemy, rolls each enemy's two drops, revives
     * fallen members at 1 HP without experience, and levels up the others. Log lines are added
     * through addLog.
     */
    private void applyBattleRewards() {
        battleOver = true;
        int totalExp = 0;
        int totalGold = 0;

        // Slots with type -1 were never placed and give nothing.
        for (int i = 0; i < enemyStats.length; i++) {
            if (enemyStats[i] == null || enemyStats[i][22] < 0) continue;

            totalExp += enemyStats[i][14];
            totalGold += enemyStats[i][15];

            // Each drop is an item number with its own percent chance.
            if (rollChance(enemyStats[i][17])) {
                addLog("得到 " + itemNames[enemyStats[i][16] - 1]);
                itemCounts[enemyStats[i][16] - 1]++;
            }

            if (rollChance(enemyStats[i][19])) {
                addLog("得到 " + itemNames[enemyStats[i][18] - 1]);
                itemCounts[enemyStats[i][18] - 1]++;
            }
        }

        if (totalGold > 0) {
            addLog("得到金幣 " + totalGold);
            gold += totalGold;
        }

        // Members are handled from the last row to the first.
        for (int i = inParty.length - 1; i >= 0; i--) {
            if (inParty[i] != 1) continue;

            if (charStats[i][2] <= 0) {
                charStats[i][2] = 1;
            } else {
                addLog(unitNames[i] + "得到" + totalExp + "點經驗");
                charStats[i][1] = (short) (charStats[i][1] + totalExp);
                int charLevel = charStats[i][0] - 1;

                // The level-up search finds the last memberLevelTable row whose exp threshold is at
                // or below the new exp. Example: thresholds 0, 100, 250, 500 at level 1 with 300
                // exp gives targetLevel 2, so the unit reaches level 3.
                if (charLevel + 1 >= memberLevelTable[i].length || charStats[i][1] < memberLevelTable[i][charLevel + 1][0]) continue;

                // Starts at the last row, so experience past every threshold reaches the top
                // level.
                short targetLevel = (short) (memberLevelTable[i].length - 1);
                for (int k = charLevel; k < memberLevelTable[i].length; k++) {
                    if (charStats[i][1] < memberLevelTable[i][k][0]) {
                        targetLevel = (short) (k - 1);
                        break;
                    }
                    if (charStats[i][1] == memberLevelTable[i][k][0]) {
                        targetLevel = (short) k;
                        break;
                    }
                }

                // Max HP and MP grow by the table difference, and both are refilled.
                charStats[i][25] = (short) (charStats[i][25] + (memberLevelTable[i][targetLevel][1] - memberLevelTable[i][charLevel][1]));
                charStats[i][26] = (short) (charStats[i][26] + (memberLevelTable[i][targetLevel][2] - memberLevelTable[i][charLevel][2]));
                charStats[i][2] = charStats[i][25];
                charStats[i][3] = charStats[i][26];

                // Columns 3 and up of a memberLevelTable row map onto charStats 4 and up.
                for (int k = 3; k < memberLevelTable[i][0].length; k++) {
                    if (k == 4) System.out.println("k==" + k);
                    charStats[i][4 + k - 3] = (short) (charStats[i][4 + k - 3] + (memberLevelTable[i][targetLevel][k] - memberLevelTable[i][charLevel][k]));
                }

                // Levels are 1-based, so row 2 gives level 3.
                charStats[i][0] = (short) (targetLevel + 1);
                addLog(unitNames[i] + "升為" + charStats[i][0] + "級");

                // Unit 1 learns a new action only when its skillCountByLevel entry changes between
                // the previous level and the new one.
                if (i == 1 && skillCountByLevel[charStats[i][0] - 1] != skillCountByLevel[charStats[i][0] - 2]) {
                    addLog(unitNames[i] + "學會" + skillNames[skillCountByLevel[charStats[i][0] - 1] - 1]);
                }
            }
        }

        if (logCount == 0) System.out.println("");
    }

    /**
     * Reverses equipItem for activeRole: removes the effect bonus, returns the piece to the bag
     * and subtracts its power; the slot is then emptied.
     */
    private void unequipItem(int slot) {
        short equippedId = charStats[activeRole][27 + slot];

        if (equippedId > 0) {
            applyEquipBonus(equippedId, -1);
            equipCounts[equippedId - 1]++;

            if (slot == 0) {
                charStats[activeRole][4] -= equipTable[equippedId - 1][1];
            } else if (slot == 1) {
                charStats[activeRole][34] -= equipTable[equippedId - 1][1];
            } else if (slot == 2) {
                charStats[activeRole][34] -= equipTable[equippedId - 1][1];
            } else if (slot == 3) {
                charStats[activeRole][5] -= equipTable[equippedId - 1][1];
            }
        }

        // An empty slot is written as 0 as well.
        charStats[activeRole][27 + slot] = 0;
    }

    private void resetSlot(int i, int j, int k) {
    }

    private void applySupportSkill(int target) {
        // chosenSkill selects the skill row. Its cost in column 9 is always paid from unit 1's
        // charStats[1][3], whoever the target is.
        charStats[1][3] = (short) (charStats[1][3] - skillData[chosenSkill][9]);

        // Code 0 heals by max HP times column 3 percent.
        if (skillData[chosenSkill][2] - 1 == 0) {
            charStats[target][2] += charStats[target][25] * skillData[chosenSkill][3] / 100;

            // The heal is max HP times the skill's percent. Attackers with a positive
            // charStats[..][18] add that percent of it before the cap, as the battle preview shows.
            if (skillData[chosenSkill][0] - 1 < 2 && charStats[actingMember][18] > 0) {
                charStats[target][2] += charStats[target][25] * skillData[chosenSkill][3] / 100
                        * charStats[actingMember][18] / 100;
            }

            if (charStats[target][2] > charStats[target][25]) {
                charStats[target][2] = charStats[target][25];
            }
        } else if (skillData[chosenSkill][2] - 1 == 6) {
            charStats[target][31] = (short) (charStats[target][31] & ~1);
        } else if (skillData[chosenSkill][2] - 1 == 24) {
            charStats[target][31] = 0;
        }

        // Skill 9 sets buff value 16 on targetMember, which startMemberTurn turns into
        // regeneration.
        if (chosenSkill == 9) {
            charStats[targetMember][32] |= 0x10;
        }
    }

    /**
     * Equips, in each usable slot of activeRole, the highest-numbered owned equipment of the
     * slot's type. It never goes down: with items 3 and 7 owned and item 3 equipped, item 7 is
     * taken; with 7 equipped nothing changes.
     */
    private void autoEquipBest() {
        for (int slot = 0; slot < slotEquipTypes[activeRole].length; slot++) {
            if (slotEquipTypes[activeRole][slot] <= 0) continue;

            for (int i = equipCounts.length - 1; i >= 0; i--) {
                if (equipCounts[i] <= 0) continue;

                // Scanning downward stops at the currently equipped number, so only higher numbers
                // replace it.
                if (i <= charStats[activeRole][27 + slot] - 1) break;

                if (equipTable[i][0] == slotEquipTypes[activeRole][slot]) {
                    equipItem((short) (i + 1), slot);
                    break;
                }
            }
        }
    }
}

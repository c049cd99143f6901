package app.sprite;

import app.anim.Role;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import elrofen.ElrofenCanvas;

/**
 * Shared game state kept in one object. Fields without a modifier can be read and written by any
 * class in app.sprite.
 */
public class GameResources {
    private final int screenWidth;
    private final int screenHeight;
    private final int halfWidth;
    private final int halfHeight;
    private final int tileSize;
    private final int fontHeight;
    private final int lineHeight;
    private final int margin;
    /**
     * These are instance finals, not static constants, so each one must be assigned exactly once
     * in every constructor.
     */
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
    int frameCount;
    /**
     * Static, so a new array assigned here replaces the tiles for every GameResources instance.
     */
    public static Image[] tileImages;
    private Role[] partyRoles;
    private boolean paused;
    private boolean soundEnabled;
    boolean inBattle;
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
    int gold;
    int stepCount;
    private int encounterSteps;
    private String[] dialogLines;
    private boolean dialogWaiting;
    private Role[] enemies;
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
    int actorIndex;
    int targetIndex;
    int selectedCommand;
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
    byte[] itemCounts;
    short[][] itemData;
    short[] itemPrices;
    private int[][] shopStock;
    int[] equipment;
    /**
     * Only the array reference is final; its frames can still be overwritten in place.
     */
    private final int[][][] animationFrames;
    private String[] itemNames;
    private int[][] skillLevels;
    int[] learnedSkills;
    short[][] skillData;
    private int[] statBonuses;
    short questProgress;
    int menuCursor;
    int menuScroll;
    /**
     * Static like tileImages, so every instance draws from the same font images.
     */
    public static Image[] fontImages;
    private Image backgroundImage;
    private Image windowImage;
    private Image cursorImage;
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
    /**
     * Only the reference is final; the table entries stay writable.
     */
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
    /**
     * Static, so the volume lasts as long as the class stays loaded and is shared by all
     * instances.
     */
    private static byte volumeLevel;
    private byte transferType;
    private Role[] summonedRoles;
    private String[] helpLines;
    private byte helpPage;
    public static int[] expTable;
    private byte fadeStep;
    private byte fadeMode;
    /**
     * Shared across instances like volumeLevel; setting it on one object changes it for all.
     */
    private static byte difficulty;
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
    /**
     * The explicit 0 matches the default value that nextMusic also starts with.
     */
    public static int currentMusic = 0;
    public static int nextMusic;
    short[] keyItems;
    short[] equipItems;
    /**
     * The reference cannot change, but individual icon bytes can.
     */
    final byte[] statusIcons;
    int touchX;
    int touchY;
    ElrofenCanvas canvas;
    private Animation[] animations;
    public Role player;
    private Sprite[] sprites;
    short[][] monsterStats;
    short[][] monsterSkills;
    short[][][] battleAnimations;
    short[][][] spriteFrames;
    int battleRewardExp;
    int battleRewardGold;
    int battleResult;
    int escapeRate;
    private RecordStore recordStore;
    /**
     * RecordStore names are case-sensitive. Renaming this makes records already saved under "t0"
     * unreachable through this field.
     */
    private String recordStoreName = "t0";
    Random random;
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
    public static String[] elementNames;
    String[] enemyNames;
    String[] roleNames;
    /**
     * Fixed reference only; label strings in the array may still be replaced.
     */
    final String[] slotLabels;
    public static String[] skillNames;
    private String yesText;
    private String noText;
    private String[] itemDescriptions;
    String[] spellNames;
    String[] questNames;
    private String[] mapNames;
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
        // Runs once when the class is initialised, before any instance exists. Holds 10 entries,
        // indices 0 to 9, and every level reads 0 until it is filled.
        expTable = new int[10];
        // Labels for stats, status effects, special effects and elements
        skillNames = new String[]{"HP", "MP", "\u653b\u64ca", "\u9632\u79a6", "\u654f\u6377", "\u7cbe\u795e", "\u6bd2",
                "\u778e\u76f2", "\u9ebb\u75f9", "\u6c89\u9ed8", "\u6230\u9b25\u4e0d\u80fd", "\u91cd\u64ca",
                "\u53bb\u8655\u7570\u5e38\u72c0\u614b", "\u53ec\u559a", "\u5fa9\u6d3b", "\u5077\u76dc",
                "\u66ab\u505c\u4e00\u56de\u5408", "\u5438\u8840", "\u9632\u79a6\u7121\u8996",
                "\u9b54\u6cd5\u50b7\u5bb3\u5438\u6536", "\u7269\u7406\u50b7\u5bb3\u5438\u6536",
                "\u56de\u5fa9\u6548\u679c\u589e\u52a0", "\u64ca\u9b54\u6cd5\u6548\u679c\u589e\u52a0",
                "\u5168\u9b54\u6cd5\u6548\u679c\u589e", "\u7570\u5e38\u514d\u75ab", "\u98a8", "\u706b", "\u5730",
                "\u96fb", "\u51b0"};
    }
}

package app.sprite;

import app.anim.Role;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import elrofen.DrawUtil;
import elrofen.GameCanvas;

public class GameResources {
   private final byte blockSize;
   private final byte cellBorder;
   private final byte actionCount;
   private final byte frameStep;
   int subState;
   public static Image[] mapTiles;
   private Role[] partyMembers;
   private boolean inBattle;
   private boolean canEscape;
   private boolean hasEncounter;
   private boolean enabled;
   private boolean cameraLocked;
   private boolean actionDone;
   boolean commandPending;
   private boolean battleOver;
   private byte[] itemCounts;
   private byte[] equipCounts;
   private byte rowIndex;
   private boolean[] slotDone;
   private String[] commandArgs;
   private Role[] units;
   short[][] layerData;
   private short[][] animTable2;
   int cursor;
   int attackerSide;
   private int battleMode;
   private int activeUnit2;
   private int battlePhase;
   private int armorIndex;
   public Role[] buttons;
   private byte[][] bestItemIds;
   private byte[] aliveFlags;
   short[][] charStats;
   short[] enemyHp;
   private int[][] enemyTable;
   int[] battleCounters;
   private final int[][][] bossTable;
   private String[] unitNames;
   private int[][] cachedStats;
   short attackPower2;
   public static Image[] battleImages;
   private Image backgroundImage;
   private Image battleImage;
   Image iconImage;
   Image[] cornerImages;
   private Image backImage;
   private Image[] cachedImages;
   private byte subCursor;
   private byte cardCount;
   private byte actionCursor;
   short[][] animFrames2;
   private byte tileHeight;
   private byte tileWidth;
   private Role[] units2;
   private String[] actionNames2;
   public static int[] expTable;
   private int[][] eventTriggers;
   private int commandPos;
   private static String[] elementNames;
   private byte[][] caseLayer;
   int currentStage;
   short[] dropTable;
   public static int cameraX2 = 0;
   public static int cameraY2;
   short[] turnCounts;
   short[] ageTable;
   int tickCount;
   int stepCount;
   GameCanvas canvas;
   public Role player;
   private String currentScript = "t0";
   Random random;
   private int activeIndex;
   private int actionIndex;
   int frameCounter;
   int delayCounter;
   int animFrameIndex;
   private int cameraSpeed;
   private String[] actionNames;
   String[] descriptionList;
   private String statusText;
   String caption;
   public static String[] roleImageNames;
   final String[] gridKeys;
   private String actionMessage;
   private String commandText;
   private long eventTime;
   private int callDepth;
   private int lastSlot;
   private int roundCounter;
   short[][] equipTable;

   /**
    * Reads an image count byte, that many UTF image names, a role count int, then for each role a
    * size int followed by its data. Only roles whose bit is set in mask are built; Java reduces
    * the shift to i mod 64, so roles past index 63 reuse bit i - 64.
    */
   private void loadRoles(String path, long mask) {
      InputStream input = this.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(input);

      try {
         byte imageCount = stream.readByte();
         // Old tile entries are nulled before the array is replaced, so the previous images can be
         // collected.
         if (mapTiles != null) {
            for (int i = 0; i < mapTiles.length; i++) {
               mapTiles[i] = null;
            }
         }

         mapTiles = new Image[imageCount];
         roleImageNames = new String[imageCount];

         for (int i = 0; i < imageCount; i++) {
            roleImageNames[i] = stream.readUTF();
         }

         int roleCount = stream.readInt();
         this.partyMembers = new Role[roleCount];

         for (int i = 0; i < roleCount; i++) {
            int size = stream.readInt();
            // roles whose bit in the mask is clear are skipped
            if ((mask & 1L << i) < 1L) {
               // Skipping exactly size bytes keeps the next role's size int aligned, so one
               // skipped role doesn't break the rest of the file.
               stream.skip(size);
            } else {
               this.partyMembers[i] = new Role();
               this.partyMembers[i].load(stream);
            }
         }

         stream.close();
      } catch (Exception e) {
         System.out.println(e + "error in ROLEMANAGE.loadRole");
      }
   }

   private void noop() {
   }

   public static void loadImage(int index) {
      battleImages[index] = DrawUtil.loadImage(elementNames[index]);
   }

   /**
    * Moves the camera at most cameraSpeed pixels per axis per call and clamps on arrival, so it
    * never overshoots. Returns true only once both axes match. For example, column 3 gives targetX
    * -48, and at speed 8 that takes 6 calls from 0.
    */
   private boolean scrollTo(int column, int row) {
      int targetX = -16 * column;
      int targetY = -16 * row;
      if (cameraX2 < targetX) {
         cameraX2 += this.cameraSpeed;
         if (cameraX2 >= targetX) {
            cameraX2 = targetX;
         }
      } else if (cameraX2 > targetX) {
         cameraX2 -= this.cameraSpeed;
         if (cameraX2 <= targetX) {
            cameraX2 = targetX;
         }
      }

      if (cameraY2 < targetY) {
         cameraY2 += this.cameraSpeed;
         if (cameraY2 >= targetY) {
            cameraY2 = targetY;
         }
      } else if (cameraY2 > targetY) {
         cameraY2 -= this.cameraSpeed;
         if (cameraY2 <= targetY) {
            cameraY2 = targetY;
         }
      }

      return cameraX2 == targetX && cameraY2 == targetY ? true : false;
   }

   public boolean isCameraCentered() {
      return this.scrollTo((this.player.getPixelY() - 100) / this.tileHeight, (this.player.getPixelX() - 100) / this.tileWidth);
   }

   /**
    * nextInt() % 100 lies in -99..99, so abs gives 0..99. For example, percent 30 is true for 30
    * of the 100 values.
    */
   private boolean rollChance(int percent) {
      return Math.abs(this.random.nextInt() % 100) < percent ? true : false;
   }

   /**
    * A command has the form "name(arg,arg)". For example, "walk(3,4)" sets commandArgs to "walk",
    * "3", "4" and moves commandPos past the ")". If no ")" follows, commandPos is unchanged. Once
    * commandPos reaches the end of the text, the script state is reset instead.
    */
   private void parseCommand() {
      this.eventTime = System.currentTimeMillis();
      int argStart = 0;
      int argIndex = 1;
      if (this.commandPos >= this.commandText.length()) {
         this.actionDone = false;
         this.commandPending = false;
         this.callDepth = 0;
         this.actionIndex = 0;
         this.commandPos = 0;
         this.cameraLocked = false;
         DrawUtil.paddingBase = 0;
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
    * slot and skips slots whose count in bestItemIds[rowIndex] is below 1, so at least one slot in
    * that row must be positive or the recursion never stops.
    */
   private void advanceSlot() {
      this.subCursor++;
      if (this.subCursor >= this.bestItemIds[0].length + this.actionNames.length) {
         this.subCursor = (byte)this.actionNames.length;
      }

      if (this.bestItemIds[this.rowIndex][this.subCursor - this.actionNames.length] < 1) {
         this.advanceSlot();
      }
   }

   /**
    * Steps activeUnit2 through 0..2. After unit 2 it wraps to 0 and starts the other side's turn
    * from index 0. Units with no HP, and a paralysed unit on a 30% roll, are skipped by recursing
    * to the next unit. Each set flag overwrites statusText, so only the last one is shown.
    */
   private void applyStatusEffects() {
      this.activeUnit2++;
      if (this.activeUnit2 > 2) {
         this.activeUnit2 = 0;
         this.enabled = true;
         this.runEnemyTurn(0);
      } else {
         this.caption = "";
         if (this.animTable2[this.activeUnit2][1] > 0) {
            if ((this.animTable2[this.activeUnit2][26] & 1) > 0) {
               this.animTable2[this.activeUnit2][1] = (short)(this.animTable2[this.activeUnit2][1] - 10);
               this.statusText = this.descriptionList[this.animTable2[this.activeUnit2][22]] + "被毒掉 10點血";
               this.resolveDamage();
            }

            if ((this.animTable2[this.activeUnit2][26] & 2) > 0) {
               this.statusText = this.descriptionList[this.animTable2[this.activeUnit2][22]] + "命中降低50%";
            }

            if ((this.animTable2[this.activeUnit2][26] & 4) > 0) {
               this.statusText = this.descriptionList[this.animTable2[this.activeUnit2][22]] + "麻痹有30%概率 暫停一回";
               if (Math.abs(this.random.nextInt() % 100) < 30) {
                  this.applyStatusEffects();
               }
            }

            if ((this.animTable2[this.activeUnit2][26] & 8) > 0) {
               this.statusText = this.descriptionList[this.animTable2[this.activeUnit2][22]] + "沉默中 不能使用魔法";
            }
         } else {
            this.applyStatusEffects();
         }
      }
   }

   /**
    * battleCounters[2] is set to 3 + side, e.g. 4 for side 1. Once the side index passes the last
    * aliveFlags entry, the round ends and everything resets to side 0. Absent members and members
    * with no HP are skipped by recursion.
    */
   private void runEnemyTurn(int attackerSide) {
      this.attackerSide = attackerSide;
      this.battleCounters[2] = 3 + this.attackerSide;
      if (this.attackerSide > this.aliveFlags.length - 1) {
         this.attackerSide = 0;
         this.enabled = false;
         this.animFrameIndex = 0;
         this.battleCounters[2] = 3;
      } else {
         if (this.aliveFlags[this.attackerSide] != 1 || this.charStats[this.attackerSide][2] <= 0) {
            this.runEnemyTurn(++this.attackerSide);
         }

         this.battleMode = this.enemyTable[attackerSide][0];
         this.actionCursor = (byte)this.enemyTable[attackerSide][1];
         this.attackPower2 = (short)this.enemyTable[attackerSide][2];
         this.enemyHp[attackerSide] = this.charStats[attackerSide][5];
         this.statusText = "輪到" + this.unitNames[this.attackerSide];
         if ((this.charStats[this.attackerSide][31] & 1) > 0) {
            // Poison takes 10 HP and is clamped at 0, so HP never goes negative here.
            this.charStats[this.attackerSide][2] -= 10;
            if (this.charStats[this.attackerSide][2] < 0) {
               this.charStats[this.attackerSide][2] = 0;
            }

            this.statusText = this.unitNames[this.attackerSide] + "被毒掉 10點血";
         }

         if ((this.charStats[this.attackerSide][31] & 2) > 0) {
            this.statusText = this.unitNames[this.attackerSide] + "命中降低";
         }

         if ((this.charStats[this.attackerSide][31] & 4) > 0) {
            this.statusText = this.unitNames[this.attackerSide] + "麻痹";
            if (Math.abs(this.random.nextInt() % 100) < 30) {
               this.runEnemyTurn(++this.attackerSide);
            }
         }

         if ((this.charStats[this.attackerSide][31] & 8) > 0) {
            this.statusText = this.unitNames[this.attackerSide] + "沉默中";
         }

         if ((this.charStats[this.attackerSide][31] & 32) > 0) {
            this.statusText = this.unitNames[this.attackerSide] + "被網住";
            // Bit 32 is toggled off here, so it costs exactly one turn.
            this.charStats[this.attackerSide][31] ^= 32;
            this.runEnemyTurn(++this.attackerSide);
         }

         if (0 < (this.charStats[this.attackerSide][32] & 1)) {
            this.charStats[this.attackerSide][32] ^= 1;
         }

         // Regeneration adds one tenth of column 25 and is capped at column 25. For example, with
         // a cap of 80, HP 75 rises to 80, not 83.
         if (0 < (this.charStats[this.attackerSide][32] & 8) || 0 < (this.charStats[this.attackerSide][32] & 16)) {
            if (this.charStats[this.attackerSide][2] < this.charStats[this.attackerSide][25]) {
               this.charStats[this.attackerSide][2] += this.charStats[this.attackerSide][25] / 10;
               this.statusText = this.unitNames[this.attackerSide] + "再生";
               if (this.charStats[this.attackerSide][2] > this.charStats[this.attackerSide][25]) {
                  this.charStats[this.attackerSide][2] = this.charStats[this.attackerSide][25];
               }
            }
         }

         this.actionMessage = "";
      }
   }

   /**
    * Wraps in either direction. Slots that are absent, or have no HP, are skipped unless column 1
    * of animFrames2[cardCount - 1] is 15. At least one slot must qualify or the recursion never
    * stops.
    */
   private void stepTurnIndex(int step) {
      this.lastSlot += step;
      if (step > 0) {
         if (this.lastSlot > this.aliveFlags.length - 1) {
            this.lastSlot = 0;
         }
      } else if (this.lastSlot < 0) {
         this.lastSlot = this.aliveFlags.length - 1;
      }

      if (this.aliveFlags[this.lastSlot] != 1
         || this.charStats[this.lastSlot][2] <= 0 && this.animFrames2[this.cardCount - 1][1] - 1 != 14) {
         this.stepTurnIndex(step);
      }
   }

   /**
    * This is the reverse of advanceSlot. It wraps to the last item slot and has the same
    * precondition that at least one slot in the row is positive.
    */
   private void retreatSlot() {
      this.subCursor--;
      if (this.subCursor < this.actionNames.length) {
         this.subCursor = (byte)(this.bestItemIds[0].length - 1 + this.actionNames.length);
      }

      if (this.bestItemIds[this.rowIndex][this.subCursor - this.actionNames.length] < 1) {
         this.retreatSlot();
      }
   }

   /**
    * The action is only set when it differs from the current one, so repeated steps don't restart
    * the animation. Directions 1 and 2 use actions 4 and 5 for indices 0..2 and the reverse for
    * other indices.
    */
   private boolean applyAction(int index, int direction) {
      switch (direction) {
         case 0:
            if (this.units2[index].getActionIndex() != 3) {
               this.units2[index].setAction(3, 1, 0);
            }
            break;
         case 1:
            if (index >= 0 && index < 3) {
               if (this.units2[index].getActionIndex() != 3 + 1) {
                  this.units2[index].setAction(3 + 1, 1, 0);
               }
            } else if (this.units2[index].getActionIndex() != 3 + 2) {
               this.units2[index].setAction(3 + 2, 1, 0);
            }
            break;
         case 2:
            if (index >= 0 && index < 3) {
               if (this.units2[index].getActionIndex() != 3 + 2) {
                  this.units2[index].setAction(3 + 2, 1, 0);
               }
            } else if (this.units2[index].getActionIndex() != 3 + 1) {
               this.units2[index].setAction(3 + 1, 1, 0);
            }
            break;
         case 3:
            if (index >= 0 && index < 3) {
               if (this.units2[index].getActionIndex() != 3 + 2) {
                  this.units2[index].setAction(3 + 2, 1, -1);
               }
            } else if (this.units2[index].getActionIndex() != 3 + 1) {
               this.units2[index].setAction(3 + 1, 1, -1);
            }
      }

      this.units2[index].setEnergy(direction);
      return this.tryMove(index, direction);
   }

   /**
    * Only acts when the unit crosses into a new 16-pixel tile. The chance is armorIndex / 2
    * percent, and armorIndex grows by one per tile, so after 20 tiles the chance is 10%. After an
    * encounter it restarts at 1. The listed stages never roll.
    */
   private void checkEncounter(int index) {
      if (index == 0) {
         if (this.cachedStats[1][0] / 16 != this.player.getPixelX() / 16 || this.cachedStats[1][1] / 16 != this.player.getPixelY() / 16) {
            this.cachedStats[0][0] = this.cachedStats[1][0];
            this.cachedStats[0][1] = this.cachedStats[1][1];
            this.inBattle = false;
            if (!DrawUtil.dirty
               && !this.actionDone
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
               && Math.abs(this.random.nextInt()) % 100 < this.armorIndex / 2) {
               this.pickRewardSlots();
               this.armorIndex = 0;
            }

            this.armorIndex++;
         }

         if (this.aliveFlags[1] == 0 && (this.cachedStats[3][0] / 16 != this.player.getPixelX() / 16 || this.cachedStats[3][1] / 16 != this.player.getPixelY() / 16)) {
            this.cachedStats[2][0] = this.cachedStats[3][0];
            this.cachedStats[2][1] = this.cachedStats[3][1];
         }
      } else if (index == 1 && (this.cachedStats[3][0] / 16 != this.units2[1].getPixelX() / 16 || this.cachedStats[3][1] / 16 != this.units2[1].getPixelY() / 16)) {
         this.cachedStats[2][0] = this.cachedStats[3][0];
         this.cachedStats[2][1] = this.cachedStats[3][1];
      }
   }

   public void releaseImages2() {
      this.cornerImages[0] = null;
      this.cornerImages[1] = null;
      this.iconImage = null;
      DrawUtil.paddingBase = 0;
      this.iconImage = null;
      System.gc();
   }

   public void resetBattle() {
      this.attackerSide = 0;
      this.battleOver = false;
      this.battlePhase = 0;

      for (int i = 0; i < this.cachedImages.length; i++) {
         if (this.cachedImages[i] != null) {
            this.cachedImages[i] = null;
         }
      }

      this.canEscape = true;

      for (int i = 0; i < this.aliveFlags.length; i++) {
         if (this.aliveFlags[i] == 1) {
            // & -32 clears the low five bits of column 32 and keeps the rest.
            this.charStats[i][32] = (short)(this.charStats[i][32] & -32);
            this.charStats[i][31] = 0;
            // Members left at 0 HP come back with 1 HP.
            if (this.charStats[i][2] <= 0) {
               this.charStats[i][2] = 1;
               this.enabled = true;
            }
         }
      }

      this.battleImage = null;
      this.backImage = null;
      DrawUtil.paddingBase = 0;
      this.backgroundImage = null;

      for (int i = 0; i < this.units.length; i++) {
         this.units[i] = null;
      }

      this.cursor = 0;
      if (this.hasEncounter) {
         this.actionDone = true;
         this.hasEncounter = false;
         this.parseCommand();
      }

      this.statusText = "";
      System.gc();
   }

   private void restartScene() {
      this.battleImage = null;
      this.iconImage = null;
      this.actionDone = true;
      this.parseCommand();
   }

   private void reloadScene() {
      this.cornerImages[0] = null;
      this.cornerImages[1] = null;
      this.iconImage = null;
      System.gc();
      DrawUtil.paddingBase = 0;
      this.actionDone = true;
      this.parseCommand();
   }

   /**
    * Requires bossTable to have at least three rows, each with seven values in entry 0. These fill
    * columns 1..7 of each member's stats.
    */
   public void initState() {
      this.currentStage = -1;
      this.turnCounts = new short[this.gridKeys.length];
      this.ageTable = new short[this.gridKeys.length];
      expTable = new int[10];
      this.equipCounts = new byte[this.equipTable.length];
      this.itemCounts = new byte[this.animFrames2.length];
      this.charStats = new short[3][36];

      for (int i = 0; i < this.charStats.length; i++) {
         this.charStats[i][0] = 1;
         this.charStats[i][33] = 1;

         for (int stat = 1; stat < 8; stat++) {
            this.charStats[i][stat] = (short)this.bossTable[i][0][stat - 1];
         }
      }

      this.charStats[0][25] = 80;
      this.charStats[1][25] = 60;
      this.charStats[2][25] = 100;
      this.charStats[1][26] = 30;
      this.charStats[1][28] = 2;
      this.charStats[1][29] = 2;
   }

   /**
    * A target of 0 means that axis is ignored. While slotDone[index] is false the role moves along
    * x; once it is true the role moves along y. The flag is reset to false on arrival, so the next
    * call starts with x again.
    */
   public boolean moveRoleTo(int index, int targetX, int targetY) {
      boolean arrived = false;
      Role role = this.units2[index];
      // moves along x first, then along y; slotDone marks which axis is active
      if (!this.slotDone[index]) {
         if (targetX != 0 && targetX > role.getPixelX()) {
            if (!this.applyAction(index, 3)) {
               this.slotDone[index] = true;
            }

            if (role.getPixelX() >= targetX) {
               role.setPixelX(targetX);
               this.slotDone[index] = true;
            }
         } else if (targetX != 0 && targetX < role.getPixelX()) {
            if (!this.applyAction(index, 2)) {
               this.slotDone[index] = true;
            }

            if (role.getPixelX() <= targetX) {
               role.setPixelX(targetX);
               this.slotDone[index] = true;
            }
         } else if (role.getPixelX() == targetX) {
            this.slotDone[index] = true;
         } else if (targetX == 0) {
            this.slotDone[index] = true;
         }
      } else if (targetY != 0 && targetY > role.getPixelY()) {
         if (!this.applyAction(index, 0)) {
            this.slotDone[index] = false;
         }

         if (role.getPixelY() >= targetY) {
            role.setPixelY(targetY);
            this.slotDone[index] = false;
         }
      } else if (targetY != 0 && targetY < role.getPixelY()) {
         if (!this.applyAction(index, 1)) {
            this.slotDone[index] = false;
         }

         if (role.getPixelY() <= targetY) {
            role.setPixelY(targetY);
            this.slotDone[index] = false;
         }
      } else if (role.getPixelY() == targetY) {
         this.slotDone[index] = false;
      } else if (targetY == 0) {
         this.slotDone[index] = false;
      }

      if ((targetY == 0 || targetY == role.getPixelY()) && (targetX == 0 || targetX == role.getPixelX())) {
         this.slotDone[index] = false;
         arrived = true;
      }

      return arrived;
   }

   /**
    * Opposite pairs are 0 and 1, and 2 and 3.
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

      if (index == 0) {
         this.units2[index].setEnergy(direction);
      }

      boolean result;
      try {
         this.cacheUnitStats(index);
         // The unit's cell is cleared before it moves and marked again afterwards on every path
         // except -50, so the occupancy grid tracks the unit's final position.
         this.clearCell(index);
         this.units2[index].move(direction);
         // Codes: 0 means free, 100 means refused in place, -50 means refused without re-marking,
         // 200 and above is an event index plus 200, and 5..99 is a unit index plus 5.
         int tileEvent = this.resolveTileEvent(index, this.units2[index].getPixelY(), this.units2[index].getPixelX(), direction);
         if (tileEvent == 0) {
            if (index < this.buttons.length) {
               this.units2[index].setMoveSpeed(4);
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
            if (index == 0 && tileEvent >= 200 && !this.actionDone) {
               this.callDepth = tileEvent - 200;
               // The event runs only when its first value is neither 8 nor 9 and its second value
               // equals expTable at the first value. Otherwise the step counts as a normal move.
               if (this.eventTriggers[this.callDepth][0] != 8
                  && this.eventTriggers[this.callDepth][0] != 9
                  && this.eventTriggers[this.callDepth][1] == expTable[this.eventTriggers[this.callDepth][0]]) {
                  this.runEvent(this.callDepth, this.actionNames2[this.callDepth]);
               } else {
                  if (index < this.buttons.length) {
                     this.units2[index].setMoveSpeed(4);
                  }

                  this.checkEncounter(index);
               }

               this.markOccupied(index);
               return false;
            }

            // When blocked, the unit steps back the opposite way, so its position is unchanged.
            this.units2[index].move(backDirection);
            this.markOccupied(index);
            if (tileEvent >= 5 && tileEvent < 100 && index < this.buttons.length && this.units2[tileEvent - 5].getMaxStrings() > 0 && !this.actionDone) {
               this.inBattle = true;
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
}

package app.sprite;

import java.util.Random;

import app.anim.Role;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import elrofen.DrawUtil;

// Key input and menu cursors, the slot and item helpers, the attack and tile-event logic,
// and the drawing of frames.
// Used here, declared elsewhere in the class:
//   private void applyItemEffect(int, int, int, int)
//   private void equipItem(short, int)
//   private void unequipItem(int)
//   private void applyPassiveSkill(int)
//   private void parseCommand(int, String)
//   private void noop()
//   private void advanceSlot()
//   private void retreatSlot()
//   private void autoEquipBest()
//   public void releaseImages2()
//   private void applyBattleRewards()
//   private void loadMap(String, int)
//   private boolean rectsOverlap(int, int, int, int, int, int, int, int)
public class GameResources {
   private final byte cellBorder;
   private final byte actionCount;
   private final int bgmVolume;
   int isBattle;
   int isShop;
   int forLoopGuard;
   int doOpFlag;
   boolean byteFlag;
   private boolean isReady;
   private boolean actionDone;
   private boolean isConfirmed;
   private boolean inSubMenu;
   private boolean isFlying;
   private boolean isHidden;
   boolean flipped;
   private int lastSlot2;
   private byte slotIndex;
   byte currentState;
   public boolean encounterPending;
   long encounterStartTime;
   int spriteIndex;
   int frameDelay;
   private Role[] enemies;
   short[][] extraTable;
   private short[][] animTable;
   int attackerSide;
   private int battleMode;
   private int battlePhase;
   private long lastEventTime;
   public Role[] npcs;
   private byte[] aliveFlags;
   short[][] charStats;
   private String[] textLines;
   short attackPower2;
   public static Image[] battleImages;
   private Image battleImage;
   private byte listCursor;
   private byte subCursor;
   private byte colCursor;
   private byte cardCount;
   private byte actionCursor;
   private byte padding;
   private byte borderWidth;
   private byte actionIndex2;
   short[][] animFrames2;
   private int itemCount;
   int encounterIndex;
   int dialogX;
   int dialogY;
   private byte isBattle2;
   private byte forLoopGuard2;
   private Role[] roles;
   public static int[] progress;
   private int[][] actionTable;
   private String[][] links;
   private int menuRows;
   private byte[][] charLayer;
   private byte[][] caseLayer;
   private byte[][] accentColor;
   int currentStage;
   short[] dropTable;
   public static int cameraX2 = 0;
   public static int cameraY2;
   short[] ageTable;
   int counter;
   public Role player;
   private AnimPlayer[] actorPool;
   short[][] doorTable;
   short[][][] animFrames;
   private String tag = "t0";
   Random random;
   private int intFlag;
   long actionTime;
   short[][] skillData;
   private String[] itemNames;
   private String[] actionNames;
   private String infoText;
   private String battleMessage;
   private String[] itemNames3;
   private byte debugMode;
   private int cursorY;
   short[][] itemEffects;
   int dropCount;

   private void updateViewport(int x, int y, int width, int height) {
   }

   private void addLog(String line) {
      // debugMode is the next free index and therefore the count of lines stored.
      this.itemNames3[this.debugMode] = line;
      ++this.debugMode;
   }

   public void handleKey(int key) {
      // All keys are ignored while isConfirmed is set. 50, 56 and 53 are the MIDP keypad codes for
      // '2', '8' and '5'. lastSlot2 selects the screen that the keys act on.
      if (!this.isConfirmed) {
         switch (key) {
            case 1:
            case 50:
               switch (this.lastSlot2) {
                  case 0:
                     if (this.inSubMenu) {
                        this.prevSlot();
                     } else {
                        --this.listCursor;
                        if (this.listCursor < 0) {
                           this.listCursor = (byte)(this.itemNames.length - 1);
                        }

                     }
                     break;
                  case 1:
                     // colCursor and actionCursor stop at the ends. listCursor, subCursor,
                     // borderWidth and DrawUtil.flag wrap around.
                     if (this.colCursor > 0) {
                        --this.colCursor;
                     }
                     break;
                  case 2:
                     if (this.actionCursor > 0) {
                        --this.actionCursor;
                     }
                     break;
                  case 4:
                  case 5:
                     DrawUtil.flag = (byte)(DrawUtil.flag - 1);
                     if (DrawUtil.flag < 0) {
                        DrawUtil.flag = (byte)(DrawUtil.buffer.length - 1);
                     }
                     break;
                  case 10:
                     // A subCursor at or past actionNames.length is in the slot part, where up and
                     // down change the slot.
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
                     --this.borderWidth;
                     if (this.borderWidth < 0) {
                        this.borderWidth = (byte)(this.cursorY - 1);
                     }
               }
               break;
            case 2:
            case 56:
               switch (this.lastSlot2) {
                  case 0:
                     if (this.inSubMenu) {
                        this.nextSlot();
                     } else {
                        ++this.listCursor;
                        if (this.listCursor > this.itemNames.length - 1) {
                           this.listCursor = 0;
                        }
                     }
                     break;
                  case 1:
                     if (this.colCursor < this.itemCount - 1) {
                        ++this.colCursor;
                     }
                     break;
                  case 2:
                     if (this.actionCursor < this.menuRows - 1) {
                        ++this.actionCursor;
                     }
                     break;
                  case 4:
                  case 5:
                     DrawUtil.flag = (byte)(DrawUtil.flag + 1);
                     if (DrawUtil.flag > DrawUtil.buffer.length - 1) {
                        DrawUtil.flag = 0;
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
                     ++this.borderWidth;
                     if (this.borderWidth > this.cursorY - 1) {
                        this.borderWidth = 0;
                     }
               }
               break;
            case 5:
            case 6:
            case 53:
               switch (this.lastSlot2) {
                  case 0:
                     // Entry 1 opens slot selection on the first confirm and screen 10 on the
                     // second.
                     if (this.listCursor == 1) {
                        if (!this.inSubMenu) {
                           this.inSubMenu = true;
                        } else {
                           this.lastSlot2 = 10;
                        }
                     } else if (this.listCursor == 0) {
                        // While a slot is being chosen, confirm applies the entry to slotIndex and
                        // clears both flags.
                        if (this.isFlying) {
                           this.applyItemEffect(this.slotIndex, this.cardCount - 1, 0, 1);
                           this.isFlying = false;
                           this.inSubMenu = false;
                           this.lastSlot2 = 1;
                           return;
                        }

                        this.lastSlot2 = 1;
                     } else if (this.listCursor == 2) {
                        if (this.isHidden) {
                           this.applyPassiveSkill(this.slotIndex);
                           this.isHidden = false;
                           this.inSubMenu = false;
                           this.lastSlot2 = 2;
                           return;
                        }

                        // Screen 2 opens only when aliveFlags[1] is 1.
                        if (this.aliveFlags[1] == 1) {
                           this.lastSlot2 = 2;
                        }
                     } else if (this.listCursor == 3) {
                        this.lastSlot2 = 4;
                        this.noop();
                     } else if (this.listCursor == 4) {
                        this.lastSlot2 = 5;
                        this.noop();
                     }
                     break;
                  case 1:
                     // Only entries of type 0 or 5 (column 0 minus 1) lead to slot selection.
                     // cardCount is used as a 1-based index.
                     if (this.animFrames2[this.cardCount - 1][0] - 1 == 0 || this.animFrames2[this.cardCount - 1][0] - 1 == 5) {
                        this.lastSlot2 = 0;
                        this.inSubMenu = true;
                        this.isFlying = true;
                     }
                     break;
                  case 2:
                     if (this.skillData[this.padding][0] - 1 < 2) {
                        this.lastSlot2 = 0;
                        this.inSubMenu = true;
                        this.isHidden = true;
                     }
                     break;
                  case 4:
                     // From here on every key is ignored while isConfirmed stays set.
                     this.isConfirmed = true;
                     this.actionTime = System.currentTimeMillis();
                     break;
                  case 5:
                     if (DrawUtil.buffer[DrawUtil.flag] == 1) {
                        this.isReady = true;
                     }

                     this.actionTime = System.currentTimeMillis();
                     break;
                  case 10:
                     // In flipped mode, confirm unequips slot subCursor - actionNames.length.
                     // Entries 0 and 2 move the cursor into the slot part, and entry 2 also turns
                     // flipped on.
                     if (this.flipped) {
                        this.unequipItem(this.subCursor - this.actionNames.length);
                     } else if (this.subCursor != 0 && this.subCursor != 2) {
                        if (this.subCursor >= this.actionNames.length) {
                           this.lastSlot2 = 20;
                        } else if (this.subCursor == 1) {
                           this.autoEquipBest();
                        }
                     } else {
                        if (this.subCursor == 2) {
                           this.flipped = true;
                        }

                        this.subCursor = (byte)this.actionNames.length;
                     }
                     break;
                  case 20:
                     this.equipItem((short)this.actionIndex2, this.subCursor - this.actionNames.length);
               }
               break;
            case 7:
               switch (this.lastSlot2) {
                  case 0:
                     // Back unwinds one level at a time: pending entry, pending skill, slot
                     // selection, then releaseImages2.
                     if (this.isFlying) {
                        this.isFlying = false;
                     } else if (this.isHidden) {
                        this.isHidden = false;
                     } else if (this.inSubMenu) {
                        this.inSubMenu = false;
                     } else {
                        this.releaseImages2();
                     }
                     break;
                  case 1:
                  case 4:
                  case 5:
                     this.lastSlot2 = 0;
                     break;
                  case 2:
                     this.lastSlot2 = 0;
                     break;
                  case 10:
                     if (this.subCursor >= this.actionNames.length) {
                        this.subCursor = 0;
                        this.flipped = false;
                     } else {
                        this.lastSlot2 = 0;
                     }
                     break;
                  case 20:
                     this.lastSlot2 = 10;
                     this.borderWidth = 0;
                     this.actionIndex2 = 0;
               }
         }

      }
   }

   /**
    * The recursion stops only on a slot whose aliveFlags entry is 1, so at least one entry must be
    * 1.
    */
   private void nextSlot() {
      ++this.slotIndex;
      if (this.slotIndex > this.aliveFlags.length - 1) {
         this.slotIndex = 0;
      }

      if (this.aliveFlags[this.slotIndex] != 1) {
         this.nextSlot();
      }

   }

   /**
    * Same rule as nextSlot, moving backwards.
    */
   private void prevSlot() {
      --this.slotIndex;
      if (this.slotIndex < 0) {
         this.slotIndex = (byte)(this.aliveFlags.length - 1);
      }

      if (this.aliveFlags[this.slotIndex] != 1) {
         this.prevSlot();
      }

   }

   /**
    * Each call blacks out a band 10 px taller from the top, always 240 px wide. The call that
    * finds currentState at 21 paints 220 px and returns true, which is the 22nd call from 0.
    * currentState must be 0 again before another fade.
    */
   public boolean drawFadeOut(Graphics g) {
      g.setColor(DrawUtil.colorBlack);
      g.fillRect(0, 0, 240, 10 * (this.currentState + 1));
      if (this.currentState++ > 20) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Adds sign times itemEffects[itemId - 1][dropCount + 1] to the stat chosen by the code e =
    * itemEffects[itemId - 1][dropCount] - 1. itemId is 1-based. e 0..5 maps to stat 2 + e, e 6..9
    * to stat e + 4 (10..13), e 11 to stat 9, and e 19..23 to stat e - 4 (15..19). Any other code
    * changes nothing.
    */
   private void applySkillBonus(int itemId, int sign) {
      if (this.itemEffects[itemId - 1][this.dropCount] - 1 == 11) {
         this.charStats[this.slotIndex][9] = (short)(this.charStats[this.slotIndex][9] + sign * this.itemEffects[itemId - 1][this.dropCount + 1]);
      } else if (this.itemEffects[itemId - 1][this.dropCount] - 1 >= 6 && this.itemEffects[itemId - 1][this.dropCount] - 1 <= 9) {
         this.charStats[this.slotIndex][10 + this.itemEffects[itemId - 1][this.dropCount] - 7] = (short)(this.charStats[this.slotIndex][10 + this.itemEffects[itemId - 1][this.dropCount] - 7] + sign * this.itemEffects[itemId - 1][this.dropCount + 1]);
      } else if (this.itemEffects[itemId - 1][this.dropCount] - 1 >= 0 && this.itemEffects[itemId - 1][this.dropCount] - 1 <= 5) {
         this.charStats[this.slotIndex][2 + this.itemEffects[itemId - 1][this.dropCount] - 1] = (short)(this.charStats[this.slotIndex][2 + this.itemEffects[itemId - 1][this.dropCount] - 1] + sign * this.itemEffects[itemId - 1][this.dropCount + 1]);
      } else if (this.itemEffects[itemId - 1][this.dropCount] - 1 >= 19 && this.itemEffects[itemId - 1][this.dropCount] - 1 <= 23) {
         this.charStats[this.slotIndex][16 + this.itemEffects[itemId - 1][this.dropCount] - 1 - 20] = (short)(this.charStats[this.slotIndex][16 + this.itemEffects[itemId - 1][this.dropCount] - 1 - 20] + sign * this.itemEffects[itemId - 1][this.dropCount + 1]);
      } else if (this.itemEffects[itemId - 1][this.dropCount] - 1 >= 25 && this.itemEffects[itemId - 1][this.dropCount] - 1 <= 29) {
         // Codes 25..29 flip bit e - 25 of stat 21 with XOR and ignore sign, so a second call with
         // the same item clears what the first one set.
         this.charStats[this.slotIndex][21] = (short)(this.charStats[this.slotIndex][21] ^ 1 << this.itemEffects[itemId - 1][this.dropCount] - 1 - 25);
      }

   }

   private void showCursorAt(String name, int x, int y) {
      this.loadMap(name, 2);
      this.player.setPixelX(x);
      this.player.setPixelY(y);
      // Tiles are 16 px, so x 40 and y 70 mark cell [4][2]. Value 1 stands for role 0.
      this.caseLayer[y / 16][x / 16] = 1;
   }

   private void setScrollOffset(int unused1, String unused2, int col, int row, int unused3, int unused4) {
      // frameDelay and spriteIndex act as the cell width and height, so col 3 with frameDelay 16
      // gives -48.
      cameraX2 = -(col * this.frameDelay);
      cameraY2 = -(row * this.spriteIndex);
   }

   // Applies the pending damage to every living enemy; true when none is left alive.
   private boolean resolveDamage() {
      boolean allDefeated = true;

      for(int index = 0; index < this.enemies.length; ++index) {
         // Column 1 is hit points. Enemies already at 0 or below are skipped and never count as
         // alive, so an empty or fully beaten list returns true and pays the rewards.
         if (this.enemies[index] != null && this.animTable[index][1] > 0) {
            // Only results 1 and 3 subtract. Damage and result are cleared in every case, and hit
            // points may drop below zero.
            if (this.animTable[index][25] == 1 || this.animTable[index][25] == 3) {
               this.animTable[index][1] -= this.animTable[index][24];
            }

            this.animTable[index][24] = 0;
            this.animTable[index][25] = 0;
            if (this.animTable[index][1] > 0) {
               allDefeated = false;
            }
         }
      }

      if (allDefeated) {
         this.applyBattleRewards();
         this.battlePhase = 2;
      }

      return allDefeated;
   }

   private void performAttacks(int power, int mode) {
      int[] statusBonus = new int[4];
      short critBonus = 0;

      for(int target = 0; target < this.enemies.length; ++target) {
         // Only targets whose column 23 mask shares a bit with attackPower2 are attacked. Null
         // slots are skipped.
         if (this.enemies[target] != null && (this.attackPower2 & this.animTable[target][23]) > 0) {
            // Hit chance in percent is 90 + attacker stat 6 - target column 4, e.g. 90 + 10 - 20 =
            // 80. It is halved to 40 when attacker stat 31 has bit value 2. The roll below gives
            // 0..99, and mode 1 skips it.
            int hitChance = 90 + this.charStats[this.attackerSide][6] - this.animTable[target][4];
            if ((this.charStats[this.attackerSide][31] & 2) > 0) {
               hitChance /= 2;
            }

            if (mode == 1 || Math.abs(this.random.nextInt() % 100) < hitChance) {
               if (mode == 0) {
                  short defense = this.animTable[target][3];
                  if ((this.charStats[this.attackerSide][32] & 2) > 0) {
                     defense = 0;
                  }

                  // Physical damage is (power - defense) * (power / 100 + 1) * (95..104) / 100.
                  // The middle factor is one higher when the attacker's stat 21 has the bit for
                  // the target's 1-based element in column 13. Example: power 150 and defense 50
                  // give 190..208, or 285..312 with that bit. Element 0 shifts by -1, which Java
                  // masks to bit 31.
                  if ((this.charStats[this.attackerSide][21] & 1 << this.animTable[target][13] - 1) > 0) {
                     this.animTable[target][24] = (short)((power - defense) * (power / 100 + 2) * (Math.abs(this.random.nextInt()) % 10 + 95) / 100);
                     this.battleMessage = "\u5143\u7d20\u76f8\u514b";
                  } else {
                     this.animTable[target][24] = (short)((power - defense) * (power / 100 + 1) * (Math.abs(this.random.nextInt()) % 10 + 95) / 100);
                  }

                  this.animTable[target][25] = 1;
               } else if (this.skillData[this.padding][0] > 2) {
                  int weakMask = 0;
                  if (this.skillData[this.padding][2] - 1 >= 25) {
                     weakMask |= 1 << this.skillData[this.padding][2] - 1 - 25;
                  }

                  if (this.skillData[this.padding][6] > 0) {
                     if (this.skillData[this.padding][5] - 1 >= 6 && this.skillData[this.padding][5] - 1 <= 9) {
                        statusBonus[this.skillData[this.padding][5] - 6 - 1] = this.skillData[this.padding][6];
                     }

                     if (this.skillData[this.padding][5] - 1 == 11) {
                        critBonus = this.skillData[this.padding][6];
                     }
                  }

                  // Skill damage is attacker stat 7 times skill column 9, divided by 1 + target
                  // column 5. Example: 40 * 5 / 10 = 20. Skill types 3 and 4 add stat 19 or stat
                  // 20 as a percent, so 50 turns 20 into 30. An element match then multiplies by
                  // 3/2, giving 45.
                  this.animTable[target][24] = (short)(this.charStats[this.attackerSide][7] * this.skillData[this.padding][9] / (1 + this.animTable[target][5]));
                  if (this.skillData[this.padding][0] - 1 == 2 && this.charStats[this.attackerSide][19] > 0) {
                     this.animTable[target][24] += this.animTable[target][24] * this.charStats[this.attackerSide][19] / 100;
                  } else if (this.skillData[this.padding][0] - 1 == 3 && this.charStats[this.attackerSide][20] > 0) {
                     this.animTable[target][24] += this.animTable[target][24] * this.charStats[this.attackerSide][20] / 100;
                  }

                  if ((weakMask & 1 << this.animTable[target][13] - 1) > 0 || (this.charStats[this.attackerSide][21] & 1 << this.animTable[target][13] - 1) > 0) {
                     this.animTable[target][24] = (short)(this.animTable[target][24] * 3 / 2);
                     this.battleMessage = "\u5143\u7d20\u76f8\u514b";
                  }

                  this.animTable[target][25] = 1;
               }

               // Critical chance in percent is stat 6 / 5 + stat 9 + the bonus from skill code 12.
               // A critical doubles the damage and marks result 3.
               if (Math.abs(this.random.nextInt() % 100) < this.charStats[this.attackerSide][6] / 5 + this.charStats[this.attackerSide][9] + critBonus) {
                  this.animTable[target][24] *= 2;
                  this.animTable[target][25] = 3;
               }

               // A hit always deals at least 1, so defense above power can never raise hit points
               // in resolveDamage.
               if (this.animTable[target][24] <= 0) {
                  this.animTable[target][24] = 1;
               }

               // Status bits 0..3 in column 26 are only ORed in, so earlier statuses stay. Side 1
               // rolls its stats 10..13 plus the skill bonus. Other sides roll the item in stat 27
               // (battle mode 0) or stat 29 (battle mode 2); its effect code at [4] minus 7 picks
               // the status and [5] is the chance.
               for(int status = 0; status < 4; ++status) {
                  if (this.attackerSide == 1) {
                     if (Math.abs(this.random.nextInt() % 100) < this.charStats[this.attackerSide][10 + status] + statusBonus[status]) {
                        this.animTable[target][26] |= 1 << status;
                     }
                  } else if (this.battleMode == 0) {
                     if (this.charStats[this.attackerSide][27] > 0 && status == this.itemEffects[this.charStats[this.attackerSide][27] - 1][4] - 1 - 6 && Math.abs(this.random.nextInt() % 100) < this.itemEffects[this.charStats[this.attackerSide][27] - 1][5]) {
                        this.animTable[target][26] |= 1 << status;
                     }
                  } else if (this.battleMode == 2 && this.charStats[this.attackerSide][29] > 0 && status == this.itemEffects[this.charStats[this.attackerSide][29] - 1][4] - 1 - 6 && Math.abs(this.random.nextInt() % 100) < this.itemEffects[this.charStats[this.attackerSide][29] - 1][5]) {
                     this.animTable[target][26] |= 1 << status;
                  }
               }
            } else {
               // A miss leaves column 24 as it is and marks result 2, which resolveDamage clears
               // without subtracting.
               this.animTable[target][25] = 2;
            }
         }
      }

   }

   // Checks what role roleIndex runs into when moved by (x, y): 0 for nothing, 1 for a block,
   // 100 for a map link, 5 + index for another role, and tile event codes otherwise.
   public int resolveTileEvent(int roleIndex, int y, int x, int extra) {
      // Arguments arrive as y before x, and extra is unused. caseLayer holds role index + 1, where
      // 0 means empty.
      int roleAt = this.caseLayer[y / 16][x / 16] - 1;
      if (roleAt >= 0 && roleAt < DrawUtil.lineLimit + 1) {
         // Roles past the NPC list exist only while their bit in ageTable[currentStage] is set.
         // Otherwise the whole check ends here with 0.
         if (roleAt >= this.npcs.length && (this.ageTable[this.currentStage] & 1 << roleAt) < 1) {
            return 0;
         }

         if (roleIndex == 0 && roleAt > 0 && roleAt < this.npcs.length) {

         }

         if (roleIndex == 0) {
            return 5 + roleAt;
         }
      }

      int left = this.roles[roleIndex].getCurrentRectX() + x;
      int top = this.roles[roleIndex].getCurrentRectY() + y;
      int width = this.roles[roleIndex].getCurrentRectWidth();
      int height = this.roles[roleIndex].getCurrentRectHeight();

      int row;
      int col;
      // Only rows doOpFlag..isShop - 1 and columns forLoopGuard..isBattle - 1 are scanned. Within
      // one cell the block, link and role tests run in that order, and the first match wins.
      for(row = this.doOpFlag; row < this.isShop; ++row) {
         for(col = this.forLoopGuard; col < this.isBattle; ++col) {
            // charLayer holds actorPool index + 1. A piece blocks only while its frame rect x is
            // above 0, and that rect is placed at the cell origin using forLoopGuard2 and
            // isBattle2 as cell size.
            if (this.charLayer[row][col] > 0
                    && this.actorPool[this.charLayer[row][col] - 1].getCurrentFrame().getCurrentRectX() > 0
                    && rectsOverlap(left, top, width, height, this.actorPool[this.charLayer[row][col] - 1].getCurrentFrame().getRange() + col * this.forLoopGuard2, this.actorPool[this.charLayer[row][col] - 1].getCurrentFrame().getCurrentInfoD() + row * this.isBattle2, this.actorPool[this.charLayer[row][col] - 1].getCurrentFrame().getActionIndex(), this.actorPool[this.charLayer[row][col] - 1].getCurrentFrame().getCurrentInfoA())) {
               return 1;
            }

            // Event tiles are ignored while actionDone is set. Roles above 2 skip the rest of the
            // cell.
            if (this.accentColor[row][col] != 0 && !this.actionDone) {
               if (roleIndex > 2) {
                  continue;
               }

               if (rectsOverlap(left, top, width, height, col * 16, row * 16, 16, 16)) {
                  if (this.accentColor[row][col] <= -100 && this.accentColor[row][col] >= -122 && roleIndex == 0) {
                     // Values -100..-122 are link indices 0..22, so -103 selects links[3]. Columns
                     // 1 and 2 give the target tile, column 3 the progress[0] needed, and column 4
                     // the message. A locked link still blocks.
                     int link = Math.abs(this.accentColor[row][col]) - Math.abs(-100);
                     int targetX = Integer.parseInt(this.links[link][1]) * 16;
                     int targetY = Integer.parseInt(this.links[link][2]) * 16;
                     if (progress[0] < Integer.parseInt(this.links[link][3])) {
                        this.parseCommand(0, "a(\u7cfb\u7d71," + this.links[link][4] + ")");
                        return 1;
                     }

                     this.encounterPending = true;
                     this.encounterStartTime = System.currentTimeMillis();
                     this.encounterIndex = link;
                     this.dialogX = targetX;
                     this.dialogY = targetY;
                     return 100;
                  }

                  if (this.accentColor[row][col] < 0) {
                     return 1;
                  }
               }
            }

            if (roleIndex == 0 && this.caseLayer[row][col] > 1) {
               int other = this.caseLayer[row][col] - 1;
               // Only roles 3 and up collide here, and only while visible in
               // ageTable[currentStage]. Their rect is offset by their pixel position.
               if ((roleIndex >= 3 || other >= 3) && other <= this.roles.length - 1 && rectsOverlap(left, top, width, height, this.roles[other].getCurrentRectX() + this.roles[other].getPixelX(), this.roles[other].getCurrentRectY() + this.roles[other].getPixelY(), this.roles[other].getCurrentRectWidth(), this.roles[other].getCurrentRectHeight()) && (this.ageTable[this.currentStage] & 1 << other) >= 1) {
                  return 5 + other;
               }
            }
         }
      }

      // Positive tile codes come from a second pass, so blocks and links anywhere in the window
      // take precedence.
      if (roleIndex != 0 || this.actionDone) {
         return 0;
      } else {
         for(row = this.doOpFlag; row < this.isShop; ++row) {
            for(col = this.forLoopGuard; col < this.isBattle; ++col) {
               if (this.accentColor[row][col] != 0 && rectsOverlap(left, top, width, height, col * 16, row * 16, 16, 16)) {
                  // Values above 50 are returned as they are, and 1..50 as 199 + value, e.g. 7
                  // gives 206. The byte range caps them at 127.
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

   // Reads the first two "(n)" numbers of text into actionTable[index].
   private void parseCoordPair(int index, String text) {
      // For example, "a(3)(7)x" stores 3 and 7, and text after the second ")" is skipped. With
      // fewer than two pairs the remaining entries keep their values. Text between the brackets
      // must parse as an int.
      int start = 0;
      int from = 0;
      int count = 0;

      for(int pos = from; pos < text.length(); ++pos) {
         if (text.substring(pos, pos + 1).equals("(")) {
            start = pos + 1;
         } else if (text.substring(pos, pos + 1).equals(")")) {
            this.actionTable[index][count] = Integer.parseInt(text.substring(start, pos));
            start = pos + 1;
            int next = start;
            ++count;
            if (count == 2) {
               return;
            }
         }
      }

   }

   private void releaseImages() {
      // battleImages is static, so this empties it for every instance, and it stays null
      // afterwards.
      for(int index = 0; index < battleImages.length; ++index) {
         if (battleImages[index] != null) {
            battleImages[index] = null;
         }
      }

      battleImages = null;
      System.gc();
   }

   private void drawFrame(Graphics g, int anim, int frame, int slot, int x, int y) {
      int slotWidth = 47;

      // Frames are (piece, x, y) triples, and a trailing partial triple is ignored. Each piece is
      // centred on its point, with slots 47 px apart. Example: width 20, height 10 at (30, 40) in
      // slot 1 with x = y = 0 starts at (67, 35).
      for(int part = 0; part < this.animFrames[anim][frame].length / 3; ++part) {
         short piece = this.animFrames[anim][frame][part * 3];
         if (this.doorTable[piece].length > 5) {
            DrawUtil.drawImageRegion(g, this.battleImage, this.doorTable[piece][1], this.doorTable[piece][2], this.doorTable[piece][3], this.doorTable[piece][4], this.animFrames[anim][frame][part * 3 + 1] - this.doorTable[piece][3] / 2 + slot * slotWidth + x, this.animFrames[anim][frame][part * 3 + 2] - this.doorTable[piece][4] / 2 + y, 0);
         } else {
            DrawUtil.drawImageClipped(g, this.battleImage, this.doorTable[piece][1], this.doorTable[piece][2], this.doorTable[piece][3], this.doorTable[piece][4], this.animFrames[anim][frame][part * 3 + 1] - this.doorTable[piece][3] / 2 + slot * slotWidth + x, this.animFrames[anim][frame][part * 3 + 2] - this.doorTable[piece][4] / 2 + y);
         }
      }

   }
}

package app.sprite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.anim.Role;
import elrofen.DrawUtil;

public class GameResources {
    private final byte fixedMode;
    private final byte fixedLayer;
    private final byte fixedKind;
    private final byte fixedStep;
    private boolean inBattle;
    private boolean actionDone;
    boolean commandPending;
    boolean dialogPending;
    private boolean battleOver;
    private byte[] itemCounts;
    private byte[] equipCounts;
    private byte activeRole;
    byte currentState;
    private String[] commandArgs;
    short[][] layerData;
    private short[][] animTable2;
    int attackerSide;
    private long timestamp;
    private byte[][] bestItemIds;
    private byte[] aliveFlags;
    byte layerIndex;
    short[][] charStats;
    private final int[][][] bossTable;
    private String[] unitNames;
    private int[][] cachedStats;
    private int[] classIds;
    private Image cursorImage;
    private byte colCursor;
    private byte cardCount;
    private byte padding;
    private byte borderWidth;
    private byte actionIndex2;
    short[][] animFrames2;
    private int animDelay;
    private byte tileHeight;
    private byte tileWidth;
    private static byte mapRows;
    private Role[] units2;
    private String[] actionNames2;
    public static int[] expTable;
    private static byte difficulty;
    private int[][] actionTable;
    private int gold;
    private byte[][] goToLayer;
    private byte[][] charLayer;
    private byte[][] caseLayer;
    byte[] flagBits;
    int currentStage;
    short[] ageTable;
    short[] bonusBits;
    int cursorX;
    public Role player;
    private Actor[] actorPool;
    private RecordStore recordStore;
    private String tag = "t0";
    private int menuIndex2;
    private int activeIndex;
    private int actionIndex;
    private int anchorY;
    int currentRound;
    private byte[][] groupTable;
    int bufferSize;
    byte bufferState;
    int menuIndex;
    short[][] skillData;
    String[] itemNames2;
    String[] actionNames3;
    private byte debugMode;
    String[] equipNames;
    private int callDepth;
    private int lastSlot;
    private int cursorY;
    short[][] equipTable;

    private void saveToRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore(tag, true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The write order below is the save layout. A loader must read the same fields in the same
        // order and with the same widths.
        try {
            dos.writeInt(currentStage);
            // For each party slot: every charStats short, then the unit's pixel position.
            for (int i = 0; i < aliveFlags.length; i++) {
                for (int j = 0; j < charStats[i].length; j++) {
                    dos.writeShort(charStats[i][j]);
                }
                dos.writeShort(units2[i].getPixelX());
                dos.writeShort(units2[i].getPixelY());
            }
            for (int i = 0; i < itemCounts.length; i++) dos.writeByte(itemCounts[i]);
            for (int i = 0; i < equipCounts.length; i++) dos.writeByte(equipCounts[i]);
            for (int i = 0; i < expTable.length; i++) dos.writeInt(expTable[i]);
            for (int i = 0; i < ageTable.length; i++) dos.writeShort(ageTable[i]);
            for (int i = 0; i < bonusBits.length; i++) dos.writeShort(bonusBits[i]);
            for (int i = 0; i < flagBits.length; i++) dos.writeByte(flagBits[i]);
            dos.writeInt(cachedStats[0][0]);
            dos.writeInt(cachedStats[0][1]);
            dos.writeInt(cachedStats[2][0]);
            dos.writeInt(cachedStats[2][1]);
            dos.writeInt(gold);
            for (int i = 0; i < aliveFlags.length; i++) dos.writeByte(aliveFlags[i]);
        } catch (IOException e) {
        }
        byte[] data = baos.toByteArray();
        try {
            // Record 1 holds the current slot and the slot-used table; slot data goes to record 2 + slot.
            byte[] header = new byte[1 + DrawUtil.buffer.length];
            header[0] = DrawUtil.flag;
            DrawUtil.buffer[DrawUtil.flag] = 1;
            for (int i = 0; i < DrawUtil.buffer.length; i++) header[1 + i] = DrawUtil.buffer[i];
            recordStore.setRecord(1, header, 0, header.length);
            recordStore.setRecord(2 + DrawUtil.flag, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public void updateDialogText() {
        if (dialogPending) {
            dialogPending = false;
            if (commandArgs[0].equals("a")) {
                // anchorY is the line chunk of commandArgs[2] being shown. Example with
                // charsPerLine 10: 30 chars advance after chunk 2, and 25 chars also advance after
                // chunk 2, since the partial tail is the third chunk. Text shorter than one line
                // advances at once.
                if (commandArgs[2].length() / DrawUtil.charsPerLine > 0 && commandArgs[2].length() % DrawUtil.charsPerLine == 0
                        && anchorY >= commandArgs[2].length() / DrawUtil.charsPerLine - 1) {
                    advanceScript();
                    anchorY = 0;
                } else if (commandArgs[2].length() / DrawUtil.charsPerLine >= 1
                        && anchorY < commandArgs[2].length() / DrawUtil.charsPerLine) {
                    anchorY++;
                } else {
                    advanceScript();
                    anchorY = 0;
                }
            } else {
                advanceScript();
            }
        }
    }

    public void handleSelection() {
        if (inBattle) {
            parseCommand(activeIndex, units2[activeIndex].getCommand(actionIndex));
        } else {
            int skillId = resolveTileEvent(0, units2[0].getPixelY(), units2[0].getPixelX(), 0);
            if (skillId >= 200 && !actionDone) {
                callDepth = skillId - 200;
                // Type 9 events fire once per stage. Bit actionTable[..][1] in
                // flagBits[currentStage] records that the event ran, so it must be 0..7. Type 8
                // events fire every time.
                if (actionTable[callDepth][0] == 9 && (flagBits[currentStage] & (byte) (1 << actionTable[callDepth][1])) == 0) {
                    flagBits[currentStage] |= (byte) (1 << actionTable[callDepth][1]);
                    parseCommand(callDepth, actionNames2[callDepth]);
                } else if (actionTable[callDepth][0] == 8) {
                    parseCommand(callDepth, actionNames2[callDepth]);
                } else {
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
        // one, is stored through setEnergy.
        switch (stance) {
            case 0:
                units2[index].setAction(0, 3, 0);
                break;
            case 1:
                if (index >= 0 && index < 3) units2[index].setAction(1, 3, 0);
                else units2[index].setAction(2, 3, 0);
                break;
            case 2:
                if (index >= 0 && index < 3) units2[index].setAction(2, 3, 0);
                else units2[index].setAction(1, 3, 0);
                break;
            case 3:
                if (index >= 0 && index < 3) units2[index].setAction(2, 3, -1);
                else units2[index].setAction(1, 3, -1);
                break;
        }
        units2[index].setEnergy(stance);
    }

    public boolean setPendingIndex(int idx) {
        commandPending = true;
        currentRound = idx;
        return true;
    }

    private void cacheUnitStats(int index) {
        if (index == 0) {
            cachedStats[1][0] = player.getPixelX();
            cachedStats[1][1] = player.getPixelY();
            // cachedStats[3] follows unit 1, or the player while unit 1 is down.
            if (aliveFlags[1] == 0) {
                cachedStats[3][0] = player.getPixelX();
                cachedStats[3][1] = player.getPixelY();
            }
        } else if (index == 1) {
            cachedStats[3][0] = units2[1].getPixelX();
            cachedStats[3][1] = units2[1].getPixelY();
        }
    }

    public void onCursorMove(int x, int y) {
        markOccupied(0);
    }

    private void setGridValue(int gridType, int row, int col, int val) {
        if (gridType == 0) goToLayer[row][col] = (byte) val;
        else if (gridType == 1) charLayer[row][col] = (byte) val;
    }

    private void showMessage(int tick, String s) {
    }

    private void moveUnitTo(int index, int destCol, int destRow) {
        try {
            // The old cell is cleared only when the current pixel position lies inside the map;
            // any exception from the lookup is ignored.
            if (units2[index].getPixelY() / 16 < mapRows && units2[index].getPixelX() / 16 < difficulty) {
                clearCell(index);
            }
        } catch (Exception e) {
        }
        // Tile coordinates become pixels at 16 per tile.
        units2[index].setPixelX(destCol * 16);
        units2[index].setPixelY(destRow * 16);
        markOccupied(index);
    }

    // Party members (0..2) set their own bit plus the layer bit; other units store index + 1.
    private void markOccupied(int index) {
        byte offset = 0;
        byte centralUnit = (byte) (index + 1);

        if (index >= 0 && index <= 2) {
            offset = (byte) (offset | 1 << this.layerIndex);
            offset = (byte) (offset | 1 << index);
            // Party members (0..2) OR their bits into the cell, so several can share it. Any other
            // unit overwrites the whole cell with index + 1.
            caseLayer[units2[index].getPixelY() / tileHeight][units2[index].getPixelX() / tileWidth] = (byte) (caseLayer[units2[index].getPixelY()
                    / tileHeight][units2[index].getPixelX() / tileWidth] | offset);
        } else {
            caseLayer[units2[index].getPixelY() / tileHeight][units2[index].getPixelX() / tileWidth] = centralUnit;
        }
    }

    private void clearSlot(int xpos, int ypos) {
    }

    private boolean tryActivateSkill(int index, int skillIndex) {
        return actorPool[index - 1].activate((byte) 0);
    }

    public void handleKeyPress(int keyCode) {
        switch (keyCode) {
            // Each game code is paired with a numeric keypad code: 50, 56 and 53 are the '2', '8'
            // and '5' keys.
            case 1:
            case 50:
                // Top-level options 0..2 wrap around. The submenus clamp their own cursors
                // instead.
                if (menuIndex < 3) {
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = 2;
                    break;
                }

                if (menuIndex == 3) {
                    bufferSize--;
                    if (bufferSize < 0) bufferSize = 0;
                    break;
                }

                if (menuIndex == 5) {
                    if (borderWidth > 0) borderWidth--;
                    break;
                }

                if (menuIndex == 4 && colCursor > 0) colCursor--;
                break;

            case 2:
            case 56:
                if (menuIndex < 3) {
                    menuIndex++;
                    if (menuIndex > 2) menuIndex = 0;
                    break;
                }

                if (menuIndex == 3) {
                    bufferSize++;
                    if (bufferSize > groupTable[bufferState].length - 1) bufferSize = groupTable[bufferState].length - 1;
                    break;
                }

                if (menuIndex == 5) {
                    if (borderWidth < cursorY - 1) borderWidth++;
                    break;
                }

                if (menuIndex == 4 && colCursor < animDelay - 1) colCursor++;
                break;

            case 5:
            case 53:
                // Fire moves from top option 0..2 into submenu 3..5; key 7 moves back, or reloads
                // the scene from the top level.
                if (menuIndex < 3) {
                    menuIndex += 3;
                    break;
                }

                if (menuIndex == 3) {
                    // Even bufferState lists items, priced at animFrames2[..][8]. Odd bufferState
                    // lists equipment, priced at equipTable[..][7], and equipment of type 3 or 7
                    // is bought in lots of 20. Nothing happens when gold is short.
                    if ((bufferState + 1) % 2 == 1) {
                        if (gold >= animFrames2[groupTable[bufferState][bufferSize]][8]) {
                            itemCounts[groupTable[bufferState][bufferSize]]++;
                            gold -= animFrames2[groupTable[bufferState][bufferSize]][8];
                        }
                    } else if (gold >= equipTable[groupTable[bufferState][bufferSize]][7]) {
                        if (equipTable[groupTable[bufferState][bufferSize]][0] == 3 || equipTable[groupTable[bufferState][bufferSize]][0] == 7) {
                            equipCounts[groupTable[bufferState][bufferSize]] += 20;
                        } else {
                            equipCounts[groupTable[bufferState][bufferSize]]++;
                        }
                        gold -= equipTable[groupTable[bufferState][bufferSize]][7];
                    }
                    break;
                }

                if (menuIndex == 4) {
                    // Items of category 4 cannot be sold. Sales return half the price, rounded
                    // down, so a price of 15 gives 7.
                    if (animFrames2[cardCount - 1][0] - 1 == 4) return;
                    itemCounts[cardCount - 1]--;
                    gold += animFrames2[cardCount - 1][8] / 2;
                } else if (menuIndex == 5) {
                    equipCounts[actionIndex2 - 1]--;
                    gold += equipTable[actionIndex2 - 1][7] / 2;
                }
                break;

            case 7:
                if (menuIndex >= 3) {
                    menuIndex -= 3;
                    break;
                }
                reloadScene();
                break;
        }
    }

    private void drawSaveSlots(Graphics g) {
        for (int i = 0; i < DrawUtil.buffer.length; i++) {
            if (i == DrawUtil.flag) {
                g.setColor(DrawUtil.colorRed);
            } else {
                g.setColor(DrawUtil.colorWhite);
            }
            // Slot i occupies a box at y 32 + 40i with its label at y 50 + 40i; the current slot
            // is drawn red.
            g.drawRect(60, 32 + 40 * i, 100, 30);
            if (DrawUtil.buffer[i] == 0) {
                DrawUtil.drawStrokedTextAnchored(g, "空", DrawUtil.colorWhite, DrawUtil.colorBlack, 100, 50 + 40 * i);
            } else {
                DrawUtil.drawStrokedTextAnchored(g, "記錄 " + (i + 1), DrawUtil.colorWhite, DrawUtil.colorBlack, 100, 50 + 40 * i);
            }
        }
    }

    public void drawCenteredText(Graphics pg, String s) {
        DrawUtil.drawStrokedTextAnchored(pg, s, DrawUtil.colorWhite, DrawUtil.colorBlack,
                120 - DrawUtil.cellWidth * s.length() / 2, 160);
    }

    private void clearCell(int i) {
        byte blocker;
        // Clear only this member's bit while another party bit remains; otherwise zero the cell,
        // layer bit included. Example with layerIndex 3, members 0 and 1 on one cell (0b1011):
        // clearing 0 leaves 0b1010; clearing 1 then gives 2 == 1 << 1, so the cell becomes 0.
        if (i >= 0 && i <= 2 && ((blocker = caseLayer[units2[i].getPixelY() / tileHeight][units2[i].getPixelX() / tileWidth])
                & ~(1 << this.layerIndex)) > 0 && (blocker ^ 1 << this.layerIndex) != 1 << i) {
            caseLayer[units2[i].getPixelY() / tileHeight][units2[i].getPixelX() / tileWidth] = (byte) (caseLayer[units2[i].getPixelY()
                    / tileHeight][units2[i].getPixelX() / tileWidth] & ~(1 << i));
        } else {
            caseLayer[units2[i].getPixelY() / tileHeight][units2[i].getPixelX() / tileWidth] = 0;
        }
    }

    private void applyItemEffect(int owner, int itemId, int layer, int arg) {
        int i = animFrames2[itemId][arg] - 1;

        // Categories 0 and 1 restore. Effects 0/1 add a percentage of max HP/MP (charStats 25/26),
        // capped at the max. Example: max 200 and amount 30 give +60.
        if (animFrames2[itemId][0] - 1 < 2) {
            if (i < 2) {
                charStats[owner][2 + i] += charStats[owner][25 + i] * animFrames2[itemId][arg + 1] / 100;
                if (charStats[owner][2 + i] > charStats[owner][25 + i]) charStats[owner][2 + i] = charStats[owner][25 + i];
            } else if (i >= 6 && i <= 9) {
                // -2 << (i - 6) clears status bits 0 through i - 6. Example: i = 7 clears bits 0
                // and 1.
                charStats[owner][31] = (short) (charStats[owner][31] & -2 << i - 6);
            } else if (i == 12) {
                charStats[owner][31] = 0;
            } else if (i == 20) {
                charStats[owner][2] = charStats[owner][25];
            }
        }

        // Category 5 raises a stat permanently: effects 0..1 raise max HP/MP, and 2..5 raise
        // charStats 4..7.
        if (animFrames2[itemId][0] - 1 == 5) {
            short value = animFrames2[itemId][arg + 1];
            if (i >= 0 && i <= 1) charStats[owner][25 + i] += value;
            else if (i >= 2 && i <= 5) charStats[owner][4 + i - 2] += value;
        }

        // The first call applies the effect at column arg, then recurses once for the effect
        // stored at column 4. Only the layer-2 call decrements the count, so one use costs exactly
        // one item.
        if (layer < 2) {
            applyItemEffect(owner, itemId, 2, 4);
        } else {
            itemCounts[itemId]--;
        }
    }

    private void equipItem(short itemId, int slot) {
        if (itemId > 0) {
            // Unequip first so the old item's bonuses are removed and it returns to stock before
            // the new bonuses are added.
            unequipItem(slot);
            charStats[activeRole][27 + slot] = itemId;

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

            applySkillBonus(itemId, 1);
            // equipCounts holds unequipped stock only; equipping takes one out and unequipItem
            // puts it back.
            equipCounts[itemId - 1]--;
        }
    }

    public boolean drawFadeOut2(Graphics pg) {
        pg.setColor(DrawUtil.colorBlack);
        // The black band shrinks 10 px per call. Example: starting at 3, heights are 40, 30, 20,
        // 10, and true comes on the fourth call, leaving currentState at -1.
        pg.fillRect(0, 0, 240, 10 * (currentState + 1));
        if (currentState-- < 1) return true;
        return false;
    }

    private void applyBattleRewards() {
        battleOver = true;
        int totalExp = 0;
        int totalGold = 0;
        int droppedItemA = -1;
        int droppedItemB = -1;

        for (int i = 0; i < animTable2.length; i++) {
            // Empty entries and entries with a negative column 22 give no reward.
            if (animTable2[i] == null || animTable2[i][22] < 0) continue;

            totalExp += animTable2[i][14];
            totalGold += animTable2[i][15];

            if (totalGold > 0) {
                addLog("得到金幣 " + totalGold);
                gold += totalGold;
            }

            if (rollChance(animTable2[i][17])) {
                addLog("得到 " + itemNames2[animTable2[i][16] - 1]);
                itemCounts[animTable2[i][16] - 1]++;
            }

            if (rollChance(animTable2[i][19])) {
                addLog("得到 " + itemNames2[animTable2[i][18] - 1]);
                itemCounts[animTable2[i][18] - 1]++;
            }
        }

        int numAlive = 0;
        for (int i = 0; i < aliveFlags.length; i++) {
            if (aliveFlags[i] == 1) numAlive++;
        }

        for (int i = aliveFlags.length - 1; i >= 0; i--) {
            if (aliveFlags[i] != 1) continue;

            // A fallen member is revived at 1 HP and gets no experience.
            if (charStats[i][2] <= 0) {
                charStats[i][2] = 1;
            } else {
                addLog(unitNames[i] + "得到" + totalExp + "點經驗");
                charStats[i][1] = (short) (charStats[i][1] + totalExp);
                int charLevel = charStats[i][0] - 1;

                // The level-up search finds the last bossTable row whose exp threshold is at or
                // below the new exp. Example: thresholds 0, 100, 250, 500 at level 1 with 300 exp
                // gives targetLevel 2, so the unit reaches level 3.
                if (charLevel >= bossTable[i].length || charStats[i][1] < bossTable[i][charLevel + 1][0]) continue;

                short targetLevel = 0;
                for (int k = charLevel; k < bossTable[i].length; k++) {
                    if (charStats[i][1] < bossTable[i][k][0]) {
                        targetLevel = (short) (k - 1);
                        break;
                    }
                    if (charStats[i][1] == bossTable[i][k][0]) {
                        targetLevel = (short) k;
                        break;
                    }
                }

                // Gains are row differences, so skipping several levels at once still adds each
                // level's growth exactly once. HP and MP are then refilled to the new maxima.
                charStats[i][25] = (short) (charStats[i][25] + (bossTable[i][targetLevel][1] - bossTable[i][charLevel][1]));
                charStats[i][26] = (short) (charStats[i][26] + (bossTable[i][targetLevel][2] - bossTable[i][charLevel][2]));
                charStats[i][2] = charStats[i][25];
                charStats[i][3] = charStats[i][26];

                // Columns 3 and up of a bossTable row map onto charStats 4 and up.
                for (int k = 3; k < bossTable[i][0].length; k++) {
                    if (k == 4) System.out.println("k==" + k);
                    charStats[i][4 + k - 3] = (short) (charStats[i][4 + k - 3] + (bossTable[i][targetLevel][k] - bossTable[i][charLevel][k]));
                }

                charStats[i][0] = (short) (targetLevel + 1);
                addLog(unitNames[i] + "升為" + charStats[i][0] + "級");

                // Unit 1 learns a new action only when its classIds entry changes between the
                // previous level and the new one.
                if (i == 1 && classIds[charStats[i][0] - 1] != classIds[charStats[i][0] - 2]) {
                    addLog(unitNames[i] + "學會" + actionNames3[classIds[charStats[i][0] - 1] - 1]);
                }
            }
        }

        if (debugMode == 0) System.out.println("");
    }

    private void unequipItem(int slot) {
        short equippedId = charStats[activeRole][27 + slot];

        if (equippedId > 0) {
            applySkillBonus(equippedId, -1);
            equipCounts[equippedId - 1]++;

            // This reverses the additions made in equipItem. Indices 33 and 35, which equipItem
            // overwrites, are left unchanged here.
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

        charStats[activeRole][27 + slot] = 0;
    }

    private void resetSlot(int i, int j, int k) {
    }

    private void applyPassiveSkill(int target) {
        // padding selects the skill row. Its cost in column 9 is always paid from unit 1's
        // charStats[1][3], whoever the target is.
        charStats[1][3] = (short) (charStats[1][3] - skillData[padding][9]);

        if (skillData[padding][2] - 1 == 0) {
            charStats[target][2] += charStats[target][25] * skillData[padding][3] * skillData[padding][9];

            // Attackers with a positive charStats[..][18] add a second, percentage-boosted heal
            // before the cap.
            if (skillData[padding][0] - 1 < 2 && charStats[attackerSide][18] > 0) {
                charStats[target][2] += charStats[target][25] * skillData[padding][3] * skillData[padding][9]
                        * (100 + charStats[attackerSide][18]) / 100;
            }

            if (charStats[target][2] > charStats[target][25]) {
                charStats[target][2] = charStats[target][25];
            }
        } else if (skillData[padding][2] - 1 == 6) {
            charStats[target][31] = (short) (charStats[target][31] & ~1);
        } else if (skillData[padding][2] - 1 == 24) {
            charStats[target][31] = 0;
        }

        if (padding == 9) {
            charStats[lastSlot][32] |= 0x10;
        }
    }

    private void autoEquipBest() {
        for (int slot = 0; slot < bestItemIds[activeRole].length; slot++) {
            if (bestItemIds[activeRole][slot] <= 0) continue;

            // Scanning stops once it reaches the currently equipped id or lower, so only a
            // higher-id item of the wanted type replaces the current one.
            for (int i = equipCounts.length - 1; i >= 0; i--) {
                if (equipCounts[i] <= 0) continue;

                if (i <= charStats[activeRole][27 + slot] - 1) break;

                if (equipTable[i][0] == bestItemIds[activeRole][slot]) {
                    equipItem((short) (i + 1), slot);
                    break;
                }
            }
        }
    }
}

package app.sprite;

import java.util.Random;

import app.anim.Role;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import elrofen.DrawUtil;
import elrofen.ElrofenCanvas;

public class GameResources {

    private final int kindTwenty;
    private final byte cellBorder;
    private final byte actionCount;
    private final int hasSaved;
    private final int nullFlag;
    private byte[] paletteIds;
    int activeUnit;
    boolean actionTaken;
    boolean fresh;
    boolean byteFlag;
    boolean isAnimating;
    private boolean hasEncounter;
    private boolean attackPending;
    private boolean enabled;
    private boolean actionDone;
    private boolean battleOver;
    private boolean damageDealt;
    private byte[] itemCounts;
    private byte[] equipCounts;
    private byte selectedIndex;
    private String[] commandArgs;
    private Role[] units;
    short[][] layerTiles;
    private short[][] animTable2;
    byte[][] enemyRowOffsets;
    private int currentLevel;
    int attackerSide;
    private int battleMode;
    private int activeUnit2;
    private int battlePhase;
    private long lastTickTime;
    int battleBgId;
    int gridCols;
    int bitMask;
    int maskValue;
    int gridTop;
    private long lastEventTime;
    int chosenIndex;
    private int[] bonusValues;
    short[][] comboTable;
    int bossIndex;
    private byte[][] stageTable;
    private byte[] aliveFlags;
    short[][] charStats;
    short[] enemyHp;
    private int[][] enemyTable;
    private final int[][][] bossTable;
    private String[] unitNames;
    short selectMask;
    private Image battleImage;
    Image iconImage;
    private byte subCursor;
    private byte colCursor;
    private byte cardCount;
    private byte actionCursor;
    private byte padding;
    private byte borderWidth;
    private byte actionIndex2;
    private final int[] costTable;
    private int animDelay;
    int fontOffset;
    private static byte modeValue;
    private byte actionType;
    private Role[] units2;
    private String[] actionNames2;
    public static int[] expTable;
    private static byte levelValue;
    private int commandPos;
    private static String[] elementNames;
    private int menuRows;
    int currentStage;
    int textX;
    int textY;
    ElrofenCanvas canvas;
    public Role player;
    int elapsedTicks2;
    int scrollOffset2;
    private String tag = "t0";
    Random random;
    int currentRound;
    short[][] skillData;
    int animFrameIndex;
    long animStartTime;
    private String[] actionNames;
    String[] descriptionList;
    private String statusText;
    String caption;
    public static String[] skillNames;
    private String commandText;
    String[] actionNames3;
    private byte debugMode;
    String[] equipNames;
    short lastHp;
    private long eventTime;
    private int cursorY;
    short[][] equipTable;
    private int[] frameOffsets;

    private void drawGrid(Graphics g) {
        int j1 = 3;
        g.setColor(DrawUtil.colorBlack);
        int k = 120;
        for (int j = 0; j < 240; j += j1) g.drawLine(j, gridTop - 30, j, (gridTop + k));

        for (int j = gridTop; j < (gridTop + k) + 20; j += j1) g.drawLine(0, j - 30, 240, j - 20);

    }

    /**
     * filterMode 0 lists only entries whose type (column 0) matches the stageTable entry for the
     * current submenu. borderWidth is the selected visible row, and once it passes k rows the
     * window scrolls so it ends on that row. k1 is the row height.
     */
    private void drawUnitList(Graphics g, int k, int k1, int filterMode) {
        int idx = 0;
        int j1 = 0;
        int lastVisible = j1 + k;
        int nameX = 0;
        for (int j = 0; j < equipCounts.length; j++) {
            boolean showUnit;
            { if (filterMode == 0) showUnit = stageTable[selectedIndex][subCursor - actionNames.length] == equipTable[j][0]; else showUnit = true;
            }
            if (equipCounts[j] > 0 && showUnit) {
                if (borderWidth > k) {
                    lastVisible = borderWidth;
                    j1 = borderWidth - k;
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(DrawUtil.colorWhite);
                if (borderWidth == idx) {
                    // Stored 1-based so that 0 means no selection, which makes drawUnitInfo get -1
                    // and draw nothing.
                    actionIndex2 = (byte) (j + 1);
                    if (filterMode == 0) g.drawString((new StringBuffer()).append(equipTable[j][7]).append("  ").toString(), textX, textY, DrawUtil.textAnchor);
                    g.setColor(DrawUtil.colorCream);
                }
                if (idx >= j1 && idx <= lastVisible) {
                    g.drawString((new StringBuffer()).append(equipNames[j]).append(" ").append(equipCounts[j]).toString(), 40, 28 + idx * k1 - j1 * k1, DrawUtil.textAnchor);
                    // Icon types are 1-based, and each icon's width is the gap between
                    // neighbouring frameOffsets entries.
                    DrawUtil.drawImageClipped(g, iconImage, frameOffsets[equipTable[j][0] - 1], 0, frameOffsets[equipTable[j][0]] - frameOffsets[equipTable[j][0] - 1], 20, 15, 15 + idx * k1 - j1 * k1);
                }
                idx++;
            }
        }

        cursorY = idx;
        int j2 = actionIndex2 - 1;
        g.setColor(DrawUtil.colorWhite);
        drawUnitInfo(j2, g);
    }

    private void drawUnitInfo(int j, Graphics g) {
        if (j >= 0) {
            String s6[] = {
                    "\u5730\u9762\u653B\u64CA", "\u5730\u9762\u7A7A\u4E2D\u653B\u64CA", "\u7A7A\u4E2D\u653B\u64CA"
            };
            String s7 = (new StringBuffer()).append("\u653B\u64CA\u529B ").append(equipTable[j][1]).toString();
            // Types 8 and 9 show the second label instead of the first.
            if (equipTable[j][0] == 8 || equipTable[j][0] == 9) s7 = (new StringBuffer()).append("\u9632\u79A6\u529B ").append(equipTable[j][1]).toString();
            else
            if (equipTable[j][3] <= 1);
            g.setClip(0, 0, 240, 320);
            String s8 = "";
            // Column 5 is a percent chance and column 4 a 1-based skill id.
            if (equipTable[j][5] > 0) s8 = (new StringBuffer()).append("\u9644\u5E36").append(equipTable[j][5]).append("%\u7684").append(skillNames[equipTable[j][4] - 1]).toString();
            g.drawString(s7, 10, (320 - DrawUtil.lineHeight * 2) - fontOffset - scrollOffset2, 0);
            g.drawString(s8, 10, (320 - DrawUtil.lineHeight) - fontOffset - scrollOffset2, 0);
        }
    }

    /**
     * Damage goes into slot 24 first so the status branches below can double it (11) or drain it
     * into the enemy (17) before it is subtracted from HP (slot 2) at the end.
     */
    private void attackTarget(int from, int skillIdx) {
        fresh = true;
        charStats[from][24] = calcDamage(from, activeUnit2, 0, 1, skillIdx);
        // Status lands when a 0..99 roll is under the skill's percent in column 6; bit 4 of slot
        // 32 blocks every status, but the damage is still applied.
        if (Math.abs(random.nextInt() % 100) < skillData[skillIdx][6]) if ((charStats[from][32] & 4) > 0) {
            caption = (new StringBuffer()).append(unitNames[from]).append("\u7570\u5E38\u514D\u75AB").toString();
        } else {
            int statusIdx = skillData[skillIdx][5] - 1;
            if (statusIdx >= 6 && statusIdx <= 10) {
                int statIdx = statusIdx;
                // Statuses 6..10 map to bits 0..4 of slot 31 (shift binds looser than minus), e.g.
                // status 8 sets bit 2, value 4. Status 10 also zeroes HP.
                charStats[from][31] |= 1 << statIdx - 6;
                caption = (new StringBuffer()).append(unitNames[from]).append(skillNames[statusIdx]).toString();
                if (statusIdx == 10) charStats[from][2] = 0;
            } else
            if (statusIdx == 16) {
                int statIdx = statusIdx;
                // Status 16 sets bit 5 (value 32) of slot 31.
                charStats[from][31] |= 1 << statIdx - 11;
                caption = (new StringBuffer()).append(unitNames[from]).append("\u66AB\u505C\u4E00\u56DE\u5408").toString();
            } else
            if (statusIdx == 11) {
                charStats[from][24] *= 2;
                caption = "\u96D9\u500D\u50B7\u5BB3";
            } else
            if (statusIdx == 15) {
                caption = "\u5077\u5F9740\u91D1";
            } else
            if (statusIdx == 17) {
                animTable2[activeUnit2][1] += charStats[from][24];
                caption = (new StringBuffer()).append("\u5438\u5F97").append(charStats[from][24]).append("\u8840").toString();
            } else
            if (statusIdx == 18) {
                // Status 18 recomputes with k = 1, which leaves out the target's enemyHp term.
                charStats[from][24] = calcDamage(from, activeUnit2, 1, 1, skillIdx);
                caption = "\u9632\u79A6\u7121\u6548";
            }
        }
        charStats[from][2] -= charStats[from][24];
        // HP never goes below 0.
        if (charStats[from][2] < 0) charStats[from][2] = 0;
    }

    /**
     * Retries recursively until it hits a unit with a nonzero alive flag and HP of at least 1, so
     * at least one such unit must exist or the recursion never ends. The abs of a remainder keeps
     * the index in 0..length-1.
     */
    private int pickAliveUnit() {
        int j = Math.abs(random.nextInt() % aliveFlags.length);
        if (aliveFlags[j] == 0 || charStats[j][2] < 1) j = pickAliveUnit();
        return j;
    }

    /**
     * Column 0 of skillData is a 1-based target type: 3 hits one random living unit, 4 hits every
     * flagged unit, 2 does nothing here.
     */
    private void performEnemyAction(int skillIdx) {
        if (skillData[skillIdx][0] - 1 == 2) {
            activeUnit = pickAliveUnit();
            attackTarget(activeUnit, skillIdx);
        } else
        if (skillData[skillIdx][0] - 1 == 3) {
            for (int i = 0; i < aliveFlags.length; i++)
                if (aliveFlags[i] == 1) attackTarget(i, skillIdx);

        } else if (skillData[skillIdx][0] - 1 == 1) {
        }
        // caption comes from the last attackTarget call, so with target type 4 only the last
        // unit's result is shown.
        statusText = (new StringBuffer()).append(descriptionList[animTable2[activeUnit2][22]]).append("\u4F7F\u7528").append(
                actionNames3[skillIdx]).append(" ").append(caption).toString();
    }

    private void drawBottomBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (animFrameIndex == 0) g.setColor(DrawUtil.colorWhite); else if (animFrameIndex == 1) g.setColor(DrawUtil.colorCream); else g.setColor(DrawUtil.colorRed);
        g.fillRect(0, gridTop, 240, gridTop + 90);
    }

    /**
     * Keys 1..7 and the digits '2', '4', '5', '6', '8' share cases, so arrow keys and keypad
     * digits act the same.
     */
    public void handleKeyPress2(int keyCode) {
        switch (keyCode) {

            case 3: // '\003'
            case 52: // '4'
                if (enabled) {
                    if (battlePhase == 0) {
                        battleMode--;
                        // battleMode wraps within 0..4.
                        if (battleMode < 0) battleMode = 4;
                        break;
                    }
                    if (battlePhase == 1) {
                        // selectMask holds three rows of gridCols bits. Left is blocked when a set
                        // bit sits in column 0 of any row; with gridCols = 4 those are bits 0, 4
                        // and 8.
                        if ((selectMask & 1) == 0 && (selectMask & 1 << gridCols) == 0 && (selectMask & 1 << gridCols * 2) == 0) selectMask >>= 1;
                        break;
                    }
                    if (battlePhase != 13) break;
                    stepTurnIndex(-1);
                }
                break;

            case 5: // '\005'
            case 53: // '5'
                if (battleOver) {
                    // After the battle ends, debugMode counts presses, and the battle resets when
                    // it falls below 1.
                    debugMode--;
                    if (debugMode < 1) {
                        debugMode = 0;
                        resetBattle();
                    }
                    break;
                }
                if (!enabled)                 break;
                if (battlePhase == 0) {
                    isAnimating = true;
                    break;
                }
                if (battlePhase == 1) {
                    lastTickTime = System.currentTimeMillis();
                    battlePhase = 2;
                    animStartTime = System.currentTimeMillis();
                    if (battleMode == 2) if (attackerSide == 1) {
                        charStats[attackerSide][3] -= skillData[padding][9];
                        performAttacks(charStats[attackerSide][4], 1);
                    } else {
                        performAttacks(charStats[attackerSide][34], 0);
                        // Mode 2 spends skill points for side 1 and an item for side 0. The item
                        // slot in column 29 is 1-based, and it is cleared only when its count is
                        // already 0.
                        if (equipCounts[charStats[attackerSide][29] - 1] > 0) equipCounts[charStats[attackerSide][29] - 1]--; else
                            charStats[attackerSide][29] = 0;
                    } else {
                        performAttacks(charStats[attackerSide][4], 0);
                    }
                    attackPending = true;
                    break;
                }
                if (battlePhase == 11) {
                    battlePhase = 13;
                    break;
                }
                if (battlePhase == 10) {
                    // The menu advances only when points in slot 3 cover the cost in column 9.
                    // Target types above 2 go to target selection, all others straight to phase
                    // 13.
                    if (charStats[attackerSide][3] >= skillData[padding][9]) if (skillData[padding][0] > 2) {
                        // Reuses the mask kept by saveUnitState only when the same mode and menu
                        // row are chosen again.
                        if (enemyTable[attackerSide][0] == battleMode && enemyTable[attackerSide][1] == actionCursor)
                            selectMask = (short) enemyTable[attackerSide][2]; else
                            selectMask = skillData[padding][10];
                        battlePhase = 1;
                    } else {
                        battlePhase = 13;
                    }
                    break;
                }
                if (battlePhase == 13) {
                    lastTickTime = System.currentTimeMillis();
                    battlePhase = 14;
                }
                break;

            case 1: // '\001'
            case 50: // '2'
                if (enabled) {
                    if (battlePhase == 1) {
                        if ((selectMask & bitMask) == 0) selectMask >>= gridCols;
                    } else
                    if (battlePhase == 11) {
                        if (colCursor > 0) colCursor--;
                    } else
                    if (battlePhase == 10 && actionCursor > 0) {
                        actionCursor--;
                    }
                }
                break;

            case 2: // '\002'
            case 56: // '8'
                if (enabled) if (battlePhase == 1) {
                    if ((maskValue & selectMask) == 0) selectMask <<= gridCols;
                } else
                if (battlePhase == 11) {
                    if (colCursor < animDelay - 1) colCursor++;
                } else
                if (battlePhase == 10 && actionCursor < menuRows - 1) actionCursor++;
                break;

            case 4: // '\004'
            case 54: // '6'
                if (enabled) {
                    if (battlePhase == 0) {
                        battleMode++;
                        if (battleMode > 4) battleMode = 0;
                        break;
                    }
                    if (battlePhase == 1) {
                        // Right is blocked by a set bit in the last column of any row, e.g. bits
                        // 3, 7 and 11 with gridCols = 4.
                        if ((selectMask & 1 << gridCols - 1) == 0 && (selectMask & 1 << 2 * gridCols - 1) == 0 && (selectMask & 1 << 3 * gridCols - 1) == 0) selectMask <<= 1;
                        break;
                    }
                    if (battlePhase != 13) break;
                    stepTurnIndex(1);
                }
                break;

            case 7: // '\007'
                if (!battleOver) {
                    if (enabled) {
                        if (battlePhase == 12) {
                            battlePhase = 11;
                            break;
                        }
                        if (battlePhase != 0) battlePhase = 0;
                        break;
                    }
                    resetBattle();
                }
                break;

            default:
                break;
        }
    }

    private void endBattle() {
        resetBattle();
        DrawUtil.screenState = 6;
    }

    // Reads the next "name(arg,arg,...)" command of the script, starting at commandPos.
    private void parseCommand(int j, String s) {
        canvas.refresh();
        actionDone = true;
        System.out.println((new StringBuffer()).append("\u7576\u524D\u60C5\u666F").append(expTable[currentLevel]).append("____").append(commandPos).append(" ").append(s).toString());
        eventTime = System.currentTimeMillis();
        commandText = s;
        int i = 0;
        int k = 0;
        int l = 1;
        // At the end of the text the script is over: isParsing() turns false and the position goes
        // back to 0.
        if (commandPos >= s.length()) {
            actionDone = false;
            commandPos = 0;
            return;
        }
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

    public static int getMode() {
        return modeValue;
    }

    public int getPhase() {
        return actionType;
    }

    public boolean isParsing() {
        return actionDone;
    }

    public String[] getUnitNameList() {
        return elementNames;
    }

    public static int getLevel() {
        return levelValue;
    }

    /**
     * Returns true only when the battle ended. A missing or dead enemy skips straight to status
     * effects.
     */
    private boolean runEnemyTurn() {
        if (units[activeUnit2] != null && animTable2[activeUnit2][1] > 0) {
            if (battlePhase == 0) {
                // An enemy without flag 8, with HP under its column 10 threshold, uses its 1-based
                // column 12 skill with column 11 percent chance.
                if ((animTable2[activeUnit2][26] & 8) < 1 && animTable2[activeUnit2][1] < animTable2[activeUnit2][10] && animTable2[activeUnit2][11] > Math.abs(random.nextInt()) % 100) performEnemyAction(animTable2[activeUnit2][12] - 1); else {
                    int k = Math.abs(random.nextInt()) % 100;
                    if ((animTable2[activeUnit2][26] & 8) > 0 || animTable2[activeUnit2][7] > k) {
                        activeUnit = pickAliveUnit();
                        charStats[activeUnit][24] = calcDamage(activeUnit, activeUnit2, 0, 0, 0);
                        if (charStats[activeUnit][24] > 0) {
                            charStats[activeUnit][2] -= charStats[activeUnit][24];
                            if (charStats[activeUnit][2] < 0) charStats[activeUnit][2] = 0;
                        }
                        // The sprite steps 10 pixels down for a plain attack and is put back in
                        // phase 1.
                        units[activeUnit2].setPixelY(units[activeUnit2].getPixelY() + 10);
                        actionTaken = true;
                    } else {
                        performEnemyAction(animTable2[activeUnit2][8] - 1);
                    }
                }
                battlePhase = 1;
                lastTickTime = System.currentTimeMillis();
                // Taken after damage, so it holds the target's remaining HP.
                lastHp = charStats[activeUnit][2];
            } else
            if (battlePhase == 1) {
                long fullHp = System.currentTimeMillis() - lastTickTime;
                boolean flag = true;
                for (int i = 0; i < aliveFlags.length; i++)
                    if (aliveFlags[i] == 1 && charStats[i][2] > 0) flag = false;

                if (flag) {
                    endBattle();
                    return true;
                }
                // Phase 1 waits 1000 ms, phase 2 a further 1600 ms, before the next action and
                // status effects.
                if (fullHp > 1000L) {
                    if (hasEncounter) units[activeUnit2].setPixelY(gridTop + paletteIds[activeUnit2] / 5 * battleBgId); else
                        units[activeUnit2].setPixelY(gridTop + enemyRowOffsets[chosenIndex][activeUnit2] / 5 * battleBgId);
                    battlePhase = 2;
                    damageDealt = false;
                    for (int h = 0; h < aliveFlags.length; h++) {
                        // Clears per-turn damage and result marks so stale numbers are not drawn
                        // next turn.
                        charStats[h][24] = 0;
                        charStats[h][23] = 0;
                    }

                }
            } else
            if (System.currentTimeMillis() - lastTickTime > 1600L) {
                battlePhase = 0;
                applyStatusEffects();
            }
        } else {
            applyStatusEffects();
        }
        return false;
    }

    public void rollEvent(int j) {
        if (j > 2 && currentStage == 5) {
            // Only ranges 0..3 change stance; 4..6 leave it as it was.
            units2[j].setRange(Math.abs(random.nextInt() % 7));
            if (units2[j].getRange() == 0) setUnitStance(j, 0); else
            if (units2[j].getRange() == 1) setUnitStance(j, 1); else
            if (units2[j].getRange() == 2) setUnitStance(j, 2); else
            if (units2[j].getRange() == 3) setUnitStance(j, 3);
        }
    }

    /**
     * Steps 0 and 1 take two ingredients from cardCount (1-based), step 2 combines them, and step
     * 3 shows the result.
     */
    public void handleSelectKey(int keyCode) {
        switch (keyCode) {

            case 1: // '\001'
            case 50: // '2'
                if (bossIndex < 2 && colCursor > 0) colCursor--;
                break;

            case 2: // '\002'
            case 56: // '8'
                if (bossIndex < 2 && colCursor < animDelay - 1) colCursor++;
                break;

            case 5: // '\005'
            case 53: // '5'
                if (bossIndex == 0) {
                    bonusValues[0] = cardCount - 1;
                    bossIndex = 1;
                    break;
                }
                if (bossIndex == 1) {
                    bossIndex = 2;
                    bonusValues[1] = cardCount - 1;
                    break;
                }
                if (bossIndex == 2) {
                    // Both ingredients are used up whether or not a recipe matches.
                    itemCounts[bonusValues[0]]--;
                    itemCounts[bonusValues[1]]--;
                    for (int j = 0; j < comboTable.length; j++)
                        if (bonusValues[0] == comboTable[j][1] - 1 && bonusValues[1] == comboTable[j][3] - 1) {
                            bonusValues[2] = comboTable[j][0] - 1;
                            itemCounts[comboTable[j][0] - 1]++;
                            bossIndex = 3;
                            return;
                        }

                    // With no matching recipe, item 48 is produced.
                    bonusValues[2] = 48;
                    itemCounts[bonusValues[2]]++;
                    bossIndex = 3;
                    break;
                }
                if (bossIndex == 3) bossIndex = 0;
                break;

            case 7: // '\007'
                if (bossIndex == 3) {
                    bossIndex = 0;
                    break;
                }
                if (bossIndex > 0) {
                    bossIndex--;
                    break;
                }
                restartScene();
                // fall through

            case 3: // '\003'
            case 4: // '\004'
            case 6: // '\006'
            default:
                break;
        }
    }

    private void saveUnitState(int i) {
        enemyTable[i][0] = battleMode;
        enemyTable[i][1] = actionCursor;
        enemyTable[i][2] = selectMask;
    }

    /**
     * i is the target row in charStats, j the attacker row in animTable2, k = 1 leaves out the
     * enemyHp term, l = 0 forces the physical formula, l = 1 uses it only for skills whose column
     * 1 is 1, and i1 is the skill index.
     */
    private short calcDamage(int i, int j, int k, int l, int i1) {
        int nTemp = 0;
        int rndRange = 90;
        int percent = 1;
        int showBlock = 0;
        if ((animTable2[activeUnit2][26] & 2) > 0) nTemp = 50;
        // Miss check. With attacker column 4 = 10 and target column 6 = 20 the threshold is 80, so
        // rolls 81..99 miss (19%). Flag 2 on the active enemy lowers the threshold by 50. A miss
        // returns 0 and skips the minimum-of-1 rule.
        if (Math.abs(random.nextInt() % 100) > -nTemp + ((rndRange + animTable2[j][4]) - charStats[i][6])) {
            charStats[i][23] = 2;
            return 0;
        }
        // Critical chance is attacker column 4 divided by 5 percent; a critical doubles the
        // result.
        if (Math.abs(random.nextInt() % 100) < animTable2[j][4] / 5) {
            percent = 2;
            charStats[i][23] = 3;
        }
        short totalDamage;
        if (l != 0 && (l != 1 || skillData[i1][1] - 1 == 0)) {
            // The +1 keeps a zero column 7 from dividing by zero. Attack 40, power 3, column 7 = 9
            // gives 120 / 10 = 12.
            totalDamage = (short) ((animTable2[j][5] * skillData[i1][9]) / (charStats[i][7] + 1) * percent);
            if (charStats[attackerSide][16] != 0) {
                // Slots 16 and 17 of attackerSide take away 1/n of the damage, e.g. 40 with n = 4
                // leaves 30.
                statusText = (new StringBuffer()).append(unitNames[attackerSide]).append("\u5438\u6536").append(totalDamage / charStats[attackerSide][16]).toString();
                totalDamage -= totalDamage / charStats[attackerSide][16];
            }
        } else {
            charStats[i][23] = 1;
            // Integer division keeps (1 + attack/100) at 1 until attack reaches 100. Attack 50
            // against enemyHp 20 gives 30 * 95..104 / 100, so 28..31.
            if (k == 1) totalDamage = (short) ((animTable2[j][2] * (1 + animTable2[j][2] / 100) * (95 + Math.abs(random.nextInt()) % 10)) / 100 * percent); else
                totalDamage = (short) (((animTable2[j][2] - enemyHp[i]) * (1 + animTable2[j][2] / 100) * (95 + Math.abs(random.nextInt()) % 10)) / 100 * percent);
            if (charStats[attackerSide][17] != 0) {
                statusText = (new StringBuffer()).append(unitNames[attackerSide]).append("\u5438\u6536").append(totalDamage / charStats[attackerSide][17]).toString();
                totalDamage -= totalDamage / charStats[attackerSide][17];
            }
        }
        // Any hit that lands deals at least 1.
        if (totalDamage > 0) damageDealt = true; else totalDamage = 1;
        return totalDamage;
    }

    public void initBattle() {
        // costTable entries are 1-based indexes into equipCounts.
        for (int i = 0; i < costTable.length; i++) equipCounts[costTable[i] - 1] = 1;

        equipCounts[15] = 20;
        equipCounts[39] = 20;
        itemCounts[0] = 5;
        itemCounts[1] = 5;
        // Parsing of actionNames2[1] starts at character 10, not 0.
        commandPos = 10;
        parseCommand(0, actionNames2[1]);
        player.setAction(8, 0, 0);
        units2[1].setAction(8, 0, 0);
        moveUnitTo(0, 7, 9);
        moveUnitTo(1, 8, 9);
    }

}

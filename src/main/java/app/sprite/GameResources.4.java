package app.sprite;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.anim.Role;
import elrofen.DrawUtil;

/**
 * Holds the state of one battle screen. render() draws it and also moves the battle on: it
 * advances timers, resolves attacks and runs the chosen command, so every frame can change state.
 */
public class GameResources
{
    private final int configValue;
    private final byte configByte;
    private final byte modeByte;
    int auxValue;
    private boolean canEscape;
    boolean showingSkillHit;
    boolean enemyAttacking;
    boolean showingEnemySkill;
    boolean commandPressed;
    private boolean enemyShaking;
    private boolean playerTurn;
    private boolean showingMessage;
    private boolean screenShaking;
    private String[] sceneArgs;
    private Role[] enemies;
    private short[][] enemyStats;
    byte[][] formationPositions;
    int pressFrames;
    int currentMember;
    private int selectedCommand;
    private long cursorBlinkTime;
    private int actingEnemy;
    private int battleState;
    private long effectStartTime;
    int gridRows;
    int cellSize;
    int gridCols;
    int gridY;
    int gridX;
    int formationIndex;
    private byte[] partyPresent;
    short[][] partyStats;
    short[] defendValues;
    private int[][] lastCommands;
    int[] commandIcons;
    short targetMask;
    private Image partyIcons;
    private Image backgroundImage;
    private byte selectedItem;
    private byte selectedSkill;
    short[][] itemData;
    private byte[][] extraTable;
    private byte[][] spareTable;
    private byte[][] auxTable;
    short[][][] groupData;
    int auxCounter;
    private String resourcePrefix = "t0";
    Random random;
    short[][] skillData;
    private String statusMessage;
    public static String[] labels;
    private String damageSuffix;
    private String[] messages;
    private byte messageIndex;
    private int targetMember;

    /* 渲染方法 */
    public void render(Graphics g) {
        int offsetX = 0;
        int offsetY = 0;
        int enemyShake = 0;
        if (this.screenShaking) {
            int elapsed = (int) (System.currentTimeMillis() - this.effectStartTime);
            // The shake fades as the effect ages. At 50 ms the offset is 50 / 25 = 2 px, at 150 ms
            // it is 50 / 35 = 1 px, and from 800 ms on the divisor exceeds 99, so the offset is
            // always 0.
            offsetY = offsetX = elapsed % 100 / (20 + elapsed / 10);
        } else if (this.enemyShaking) {
            int elapsed = (int) (System.currentTimeMillis() - this.effectStartTime);
            enemyShake = elapsed % 100 / (20 + elapsed / 10);
        }
        int baseY = 60;
        DrawUtil.drawRegion(g, this.backgroundImage, 0, 0, 240, this.backgroundImage.getHeight(), offsetX, baseY + offsetY);
        // A second copy of the background is drawn with transform 2, placed right after the first
        // at x = image width, so the two copies cover the width together.
        DrawUtil.drawRegionTransformed(g, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), offsetX + this.backgroundImage.getWidth(), baseY + offsetY, 2);
        // The clip is set back to the whole 240x320 screen after the region draws. Every later
        // fill and string assumes the full screen, which is why this reset recurs before them.
        g.setClip(0, 0, 240, 320);
        if (this.playerTurn) {
            if (this.battleState == 1) {
                // 目標格子
                g.setColor(DrawUtil.colorBlue);
                for (int enemy = 0; enemy < this.enemies.length; ++enemy) {
                    if (this.enemies[enemy] != null) {
                        for (int row = 0; row < this.gridRows; ++row) {
                            for (int col = 0; col < this.gridCols; ++col) {
                                g.drawRect(this.gridX + col * this.cellSize, this.gridY + row * this.cellSize, this.cellSize, this.cellSize);
                                // A cell bit is numbered row * 5 + col, so row 1 col 2 is bit 7.
                                // Only enemies whose stat 1 is positive get their cells filled.
                                if (this.enemyStats[enemy][1] > 0 && ((this.enemyStats[enemy][23] & 1 << row * 5 + col) > 0)) {
                                    g.fillRect(this.gridX + col * this.cellSize, this.gridY + row * this.cellSize, this.cellSize, this.cellSize);
                                }
                            }
                        }
                    }
                }
                g.setColor(DrawUtil.accentColor);
                for (int row = 0; row < this.gridRows; ++row) {
                    for (int col = 0; col < this.gridCols; ++col) {
                        if ((this.targetMask & 1 << row * 5 + col) > 0) {
                            g.drawRect(this.gridX + col * this.cellSize, this.gridY + row * this.cellSize, this.cellSize, this.cellSize);
                        }
                    }
                }
            } else if (this.battleState == 2) {
                if (this.showingMessage) {
                    g.setClip(0, 0, 240, 320);
                    this.drawPanel(g);
                    if (this.messageIndex - 1 >= 0) {
                        DrawUtil.drawOutlinedText(g, this.messages[this.messageIndex - 1], DrawUtil.colorCream, DrawUtil.colorBlack, 10, this.gridY + 52);
                    }
                } else if (System.currentTimeMillis() - this.effectStartTime > 1500L) {
                    this.battleState = 0;
                    this.finishAttack(this.currentMember);
                    if (!this.isBattleOver()) {
                        int index = ++this.currentMember;
                        this.selectMember(index);
                    }
                }
            }
        } else if (this.updateEnemyTurn()) return;

        if (this.enemyAttacking) {
            g.setColor(DrawUtil.colorBlack);
            g.fillRect(0, this.gridY, 240, this.gridY + 100);
            if (this.canEscape) {
                // The enemy's skill comes from stat 8, stored 1-based. Only skill type 1 plays
                // effect 7; any other type ends the attack at once. The enemy cell is taken from
                // formationPositions here, and from sceneArgs[actingEnemy + 4] in the else branch.
                // Cell 7 maps to col 7 % 5 = 2 and row 7 / 5 = 1.
                if (this.skillData[this.enemyStats[this.actingEnemy][8] - 1][0] != 1 || this.playEffect(g, 7, 0, 100, this.gridX + this.formationPositions[this.formationIndex][this.actingEnemy] % 5 * this.cellSize, this.gridY + this.formationPositions[this.formationIndex][this.actingEnemy] / 5 * this.cellSize)) {
                    this.enemyAttacking = false;
                    this.showingEnemySkill = true;
                    // The sprite moves down 10 px once, on the frame the attack animation ends.
                    enemies[actingEnemy].setPixelY(enemies[actingEnemy].getPixelY() + 10);
                }
            } else if (this.skillData[this.enemyStats[this.actingEnemy][8] - 1][0] != 1 || this.playEffect(g, 7, 0, 100, this.gridX + Integer.parseInt(this.sceneArgs[this.actingEnemy + 4]) % 5 * this.cellSize, this.gridY + Integer.parseInt(this.sceneArgs[this.actingEnemy + 4]) / 5 * this.cellSize)) {
                this.enemyAttacking = false;
                this.showingEnemySkill = true;
                enemies[actingEnemy].setPixelY(enemies[actingEnemy].getPixelY() + 10);
            }
        }
        g.setClip(0, 0, 240, 320);
        for (int enemy = 0; enemy < this.enemies.length; ++enemy) {
            if (this.enemies[enemy] != null && this.enemyStats[enemy][1] > 0) {
                // While stat 24 is positive the enemy is drawn with the shake offset and flag 4.
                // Otherwise it is drawn still, with its status bits (stat 26) shifted left by 4.
                if (this.enemyStats[enemy][24] > 0) {
                    this.enemies[enemy].drawCurrentAt(g, enemyShake, enemyShake, 4);
                } else {
                    this.enemies[enemy].drawCurrentAt(g, 0, 0, this.enemyStats[enemy][26] << 4);
                }
                int textX = 0;
                int textY = 0;
                if (this.enemyStats[enemy][25] > 0) {
                    g.setClip(0, 0, 240, 320);
                    // The number is anchored at the centre of the enemy's lowest set cell. With
                    // gridCols 5 and cellSize 20, mask 0b1000 gives cell 3, so x = 70 and y = 10.
                    for (int cell = 0; cell < 15; ++cell) {
                        if ((this.enemyStats[enemy][23] >> cell & 1) == 1) {
                            textX = cell % this.gridCols * this.cellSize + this.cellSize / 2;
                            textY = cell / this.gridCols * this.cellSize + this.cellSize / 2;
                            break;
                        }
                    }
                    g.setColor(DrawUtil.colorRed);
                    // The suffix text is set when the acting member's stat 21 has the bit numbered
                    // by the enemy's stat 13 minus 1.
                    if ((this.partyStats[this.currentMember][21] & 1 << this.enemyStats[enemy][13] - 1) > 0) {
                        this.damageSuffix = "元素相克";
                    }
                    // Stat 25 selects the popup: 1 shows the plain amount, 3 shows the amount with
                    // a prefix, and any other positive value shows the miss text. The text rises 1
                    // px every 30 ms of effect time.
                    if (this.enemyStats[enemy][25] == 1) {
                        DrawUtil.drawOutlinedText(g, new StringBuffer().append(this.enemyStats[enemy][24]).append(this.damageSuffix).toString(), DrawUtil.colorCream, DrawUtil.colorBlack, textX, textY + this.gridY - (int) ((System.currentTimeMillis() - this.effectStartTime) / 30L));
                    } else if (this.enemyStats[enemy][25] == 3) {
                        DrawUtil.drawOutlinedText(g, new StringBuffer().append("必殺").append(this.enemyStats[enemy][24]).append(this.damageSuffix).toString(), DrawUtil.colorCream, DrawUtil.colorBlack, textX, textY + this.gridY - (int) ((System.currentTimeMillis() - this.effectStartTime) / 30L));
                    } else {
                        DrawUtil.drawOutlinedText(g, "未擊中", DrawUtil.colorCream, DrawUtil.colorBlack, textX, textY + this.gridY - (int) ((System.currentTimeMillis() - this.effectStartTime) / 30L));
                    }
                }
                g.setColor(DrawUtil.accentColor);
                // Status bits 0 to 3 of stat 26 map to labels[6] to labels[9], spaced 16 px apart.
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
                        // If the raised position would still be below y = 50, the label is drawn
                        // on the cell centre line; otherwise it is drawn 10 px higher.
                        if (textY + this.gridY - 10 > 50) {
                            g.drawString(labels[status + 6], textX - 30 + status * 16, textY + this.gridY, DrawUtil.textAnchor);
                        } else {
                            g.drawString(labels[status + 6], textX - 30 + status * 16, textY + this.gridY - 10, DrawUtil.textAnchor);
                        }
                    }
                }
            }
        }
        if (this.showingEnemySkill) {
            // The effect is chosen from the 0-based skill: 13 plays effect 20, 14 and 19 play 6,
            // 16 and 21 play 9, and 0 to 12 play their own index. Any other value plays nothing,
            // and the flag stays set.
            if (this.enemyStats[this.actingEnemy][8] - 1 == 13) {
                this.drawEffectBackground(g);
                if (this.playEffect(g, 20, 0, 100, 120, this.gridY + 60)) {
                    this.showingEnemySkill = false;
                }
            } else if (this.enemyStats[this.actingEnemy][8] - 1 == 14 || this.enemyStats[this.actingEnemy][8] - 1 == 19) {
                this.drawEffectBackground(g);
                if (this.playEffect(g, 6, 0, 100, 120, this.gridY + 60)) {
                    this.showingEnemySkill = false;
                }
            } else if (this.enemyStats[this.actingEnemy][8] - 1 == 16 || this.enemyStats[this.actingEnemy][8] - 1 == 21) {
                this.drawEffectBackground(g);
                if (this.playEffect(g, 9, 0, 100, 120, this.gridY + 60)) {
                    this.showingEnemySkill = false;
                }
            } else if (this.enemyStats[this.actingEnemy][8] - 1 < 13 && this.enemyStats[this.actingEnemy][8] - 1 >= 0) {
                this.drawEffectBackground(g);
                if (this.playEffect(g, this.enemyStats[this.actingEnemy][8] - 1, 0, 100, 120, this.gridY + 60)) {
                    this.showingEnemySkill = false;
                }
            }
        } else if (this.showingSkillHit) {
            // A skill whose stat 22 is 23 plays full-screen effect 11. All others play effect 4 at
            // the enemy's first cell.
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
                    this.showingSkillHit = false;
                }
            } else {
                this.drawEffectBackground(g);
                if (this.playEffect(g, 11, 0, 100, 120, this.gridY + 60)) {
                    this.showingSkillHit = false;
                }
            }
        }
        this.drawFrame(g, 0, 0, 0, offsetX, offsetY);
        int slotWidth = 65;
        int slotY = 20;
        // Party slots are 65 px apart, and member idx uses the 16x16 icon at y = 16 * idx in the
        // strip.
        for (int idx = 0; idx < this.partyPresent.length; ++idx) {
            if (this.partyPresent[idx] == 1) {
                DrawUtil.drawRegion(g, this.partyIcons, 0, 16 * idx, 16, 16, offsetX + 1 + slotWidth * idx, offsetY + 1 + slotY);
                this.drawFrame(g, 9, 0, 0, offsetX + 20 + slotWidth * idx, offsetY + 2 + slotY);
                this.drawNumber(g, this.partyStats[idx][2], 38 + slotWidth * idx, offsetY + 2 + slotY);
                this.drawNumber(g, this.partyStats[idx][3], 38 + slotWidth * idx, offsetY + 10 + slotY);
                this.drawFrame(g, 10, 0, 0, offsetX + 20 + slotWidth * idx, offsetY + 10 + slotY);
                g.setClip(0, 0, 240, 320);
                g.setColor(DrawUtil.colorCream);
                // Stat 23 selects the popup: 1 shows the damage, 2 shows the miss text, 3 shows
                // the critical text with the amount.
                if (this.partyStats[idx][23] == 1) {
                    g.drawString(new StringBuffer().append("-").append(this.partyStats[idx][24]).toString(), slotWidth * idx + 20, offsetY + 40 + slotY, DrawUtil.textAnchor);
                } else if (this.partyStats[idx][23] == 2) {
                    g.drawString("未擊中", slotWidth * idx + 20, offsetY + 40 + slotY, DrawUtil.textAnchor);
                } else if (this.partyStats[idx][23] == 3) {
                    g.drawString(new StringBuffer().append("爆擊 ").append(this.partyStats[idx][24]).toString(), slotWidth * idx + 20, offsetY + 40 + slotY, DrawUtil.textAnchor);
                }
                // Status bits 0 to 4 of stat 31 use labels[6] to labels[10]. Bit 5 uses its own
                // single character.
                for (int status = 0; status < 6; ++status) {
                    if ((this.partyStats[idx][31] & 1 << status) > 0) {
                        g.setColor(DrawUtil.accentColor);
                        if (status < 5) {
                            g.drawString(labels[status + 6], offsetX + slotWidth * idx + status * 10, offsetY + 30 + slotY, DrawUtil.textAnchor);
                        } else {
                            g.drawString("停", offsetX + slotWidth * idx + status * 10, offsetY + 30 + slotY, DrawUtil.textAnchor);
                        }
                    }
                }
            }
        }
        if (this.playerTurn && !this.showingMessage) {
            // Member 1's skill animation depends on skill type (skillData[..][0] - 1). Type 0
            // plays on the target's slot, type 1 on each present member, type 2 on the lowest
            // targeted row, and any other type on a 10-copy sweep.
            if (this.currentMember == 1 && this.selectedCommand == 2) {
                if (this.battleState == 2 || this.battleState == 14) {
                    int xPos = 0;
                    int yPos = 0;
                    if (this.skillData[this.selectedSkill][0] - 1 != 0) {
                        if (this.skillData[this.selectedSkill][0] - 1 == 1) {
                            for (int j = 0; j < this.partyPresent.length; ++j) {
                                if (this.partyPresent[j] == 1 && this.playEffect(g, 0, 0, 100, 55 * j + 8, yPos)) {
                                    // Moving effectStartTime back 2000 ms makes the timers above
                                    // run out early. An elapsed time of 300 ms becomes 2300 ms, so
                                    // the 1000 ms and 1500 ms checks pass on the next frame.
                                    this.effectStartTime -= 2000L;
                                    break;
                                }
                            }
                        } else if (this.skillData[this.selectedSkill][0] - 1 == 2) {
                            for (int i = this.gridRows - 1; i >= 0; --i) {
                                for (int j = 0; j < this.gridCols; ++j) {
                                    if ((this.targetMask & 1 << i * this.gridCols + j) > 0) {
                                        xPos = j * this.cellSize + this.gridX;
                                        yPos = i * this.cellSize + this.gridY;
                                        break;
                                    }
                                }
                                // The scan stops at the first row, from the bottom, that has a
                                // targeted cell. A yPos of 0 counts as not found.
                                if (yPos != 0) {
                                    break;
                                }
                            }
                            if (this.playEffect(g, this.selectedSkill, 0, 100, xPos, yPos)) {
                                this.effectStartTime -= 2000L;
                            }
                        } else {
                            for (int zz = 0; zz < 10; ++zz) {
                                // Skill 12 skips the odd-numbered copies. The timer is pushed
                                // forward only after 7000 ms.
                                if ((this.selectedSkill != 12 || zz % 2 != 1) && (this.playEffect(g, this.selectedSkill, 0, 100, -20 + zz * 18, this.gridY + 60 + zz % 3 * 20) && System.currentTimeMillis() - this.effectStartTime > 7000L)) {
                                    this.effectStartTime -= 2000L;
                                }
                            }
                        }
                    } else if (this.playEffect(g, 0, 0, 100, 55 * this.targetMember + 8, 20)) {
                        this.effectStartTime -= 2000L;
                    }
                }
            } else if (this.battleState == 2) {
                // If targetMask is empty, the effect falls back to cell 1.
                int firstCell = 1;
                for (int jj = 0; jj < 16; ++jj) {
                    if ((this.targetMask & 1 << jj) > 0) {
                        firstCell = jj;
                        break;
                    }
                }
                int effectId = 16;
                if (this.selectedCommand == 0) {
                    if (this.currentMember == 0) {
                        if (this.partyStats[this.currentMember][33] > 1) {
                            effectId = 16;
                        } else {
                            effectId = 17;
                        }
                    } else if (this.currentMember == 0) {
                        effectId = 17;
                    } else if (this.partyStats[this.currentMember][33] > 1) {
                        effectId = 16;
                    } else {
                        effectId = 18;
                    }
                } else if (this.selectedCommand == 2) {
                    if (this.currentMember == 0) {
                        effectId = 19;
                    } else {
                        effectId = 19;
                        if (this.partyStats[this.currentMember][35] > 1) {
                            for (int zz = 0; zz < 16; ++zz) {
                                if ((this.targetMask & 1 << zz) > 0 && this.playEffect(g, 19, 0, 200, this.gridX + zz % 5 * this.cellSize, this.gridY + zz / 5 * this.cellSize)) {
                                    this.effectStartTime -= 2000L;
                                }
                            }
                        } else {
                            effectId = 19;
                        }
                    }
                }
                if (this.playEffect(g, effectId, 0, 200, this.gridX + firstCell % 5 * this.cellSize, this.gridY + firstCell / 5 * this.cellSize)) {
                    this.effectStartTime -= 2000L;
                }
            }
            // The cursor shows for the first 400 ms of each 800 ms cycle, then the cycle restarts.
            if (System.currentTimeMillis() - this.cursorBlinkTime < 400L) {
                this.drawFrame(g, 8, 0, this.selectedCommand, offsetX, offsetY);
            } else if (System.currentTimeMillis() - this.cursorBlinkTime > 800L) {
                this.cursorBlinkTime = System.currentTimeMillis();
            }
        }
        for (int yy = 0; yy < this.commandIcons.length; ++yy) {
            if (this.selectedCommand == yy && this.commandPressed) {
                this.drawFrame(g, this.commandIcons[yy], 2, 0, offsetX, offsetY);
                // The post-increment makes the command run on the fourth pressed frame
                // (pressFrames 0, 1, 2, then 3). pressFrames is reset to 0 afterwards.
                if (this.pressFrames++ > 2) {
                    this.commandPressed = false;
                    if (this.selectedCommand == 0) {
                        // Repeating the same command reuses the stored target mask. Otherwise the
                        // member's default mask from stat 33 is used.
                        if (this.lastCommands[this.currentMember][0] != this.selectedCommand) {
                            this.targetMask = this.partyStats[this.currentMember][33];
                        } else {
                            this.targetMask = (short) this.lastCommands[this.currentMember][2];
                        }
                        this.battleState = 1;
                    } else if (this.selectedCommand == 1) {
                        this.partyStats[this.currentMember][32] |= 1;
                        // Defending sets this member's defend value to twice stat 5, e.g. 15
                        // becomes 30.
                        this.defendValues[this.currentMember] = (short) (this.partyStats[this.currentMember][5] * 2);
                        this.lastCommands[this.currentMember][0] = this.selectedCommand;
                        int index = ++this.currentMember;
                        this.selectMember(index);
                        this.battleState = 0;
                    } else if (this.selectedCommand == 2) {
                        // This command needs both stat 28 and stat 29 to be at least 1. Member 1
                        // is also blocked while status bit 3 (value 8) is set.
                        if (this.partyStats[this.currentMember][28] >= 1 && this.partyStats[this.currentMember][29] >= 1) {
                            if (this.currentMember == 1 && (this.partyStats[this.currentMember][31] & 8) > 0) {
                                this.statusMessage = "沉默中";
                            } else if (this.currentMember == 1) {
                                this.battleState = 10;
                            } else {
                                if (this.lastCommands[this.currentMember][0] != this.selectedCommand) {
                                    this.targetMask = this.partyStats[this.currentMember][35];
                                } else {
                                    this.targetMask = (short) this.lastCommands[this.currentMember][2];
                                }
                                this.battleState = 1;
                            }
                        } else {
                            this.statusMessage = "缺乏武器彈藥";
                        }
                    } else if (this.selectedCommand == 3) {
                        this.battleState = 11;
                    } else if (this.selectedCommand == 4) {
                        this.lastCommands[this.currentMember][0] = this.selectedCommand;
                        if (this.canEscape) {
                            // Escape succeeds when |stat 6 - enemy stat 4| + 50 is greater than
                            // |nextInt() % 100|, which lies in 0..99. A difference of 10 needs a
                            // roll below 60. A successful escape returns at once, so the rest of
                            // the frame is not drawn.
                            if (Math.abs(this.partyStats[this.currentMember][6] - this.enemyStats[this.actingEnemy][4]) + 50 > Math.abs(this.random.nextInt() % 100)) {
                                this.exitBattle();
                                return;
                            }
                            // After a failed escape the turn passes to the next member.
                            int index = ++this.currentMember;
                            this.selectMember(index);
                            this.statusMessage = "逃跑失敗";
                        } else {
                            this.statusMessage = "無法逃跑";
                        }
                    }
                    this.pressFrames = 0;
                }
            } else {
                this.drawFrame(g, this.commandIcons[yy], 1, 0, offsetX, offsetY);
            }
        }

        // 战斗屏下方的文字与提示
        g.setClip(0, 0, 240, 320);
        g.setColor(DrawUtil.accentColor);
        // Messages longer than 10 characters use the upper position with textAnchor. Shorter ones
        // use anchor 0, which MIDP treats as TOP|LEFT.
        if (this.statusMessage.length() > 10) {
            g.drawString(this.statusMessage, 10 + offsetX, 172 + offsetY, DrawUtil.textAnchor);
        } else {
            g.drawString(this.statusMessage, 32 + offsetX, 212 + offsetY, 0);
        }

        // 選擇目標提示
        if (this.playerTurn) {
            g.setClip(0, 0, 240, 320);
            g.setColor(DrawUtil.colorCream);
            g.drawRect(offsetX + 1 + slotWidth * this.currentMember, offsetY + 1 + slotY, 16, 16);
            g.setColor(DrawUtil.accentColor);
            // These are the same conditions that block command 2 above. The overlay marks the
            // command as unavailable for this member.
            if (this.partyStats[this.currentMember][28] < 1 || this.partyStats[this.currentMember][29] < 1 || this.currentMember == 1 && (this.partyStats[this.currentMember][31] & 8) > 0) {
                this.drawFrame(g, 3 + this.currentMember, 0, 0, offsetX, offsetY);
            }
            if (!this.canEscape) {
                this.drawFrame(g, 7, 0, 0, offsetX, offsetY);
            }
            g.setClip(0, 0, 240, 320);
            if (this.battleState == 13) {
                // selectedItem is 1-based. A fallen target is skipped unless the item's type
                // (itemData[..][1] - 1) is 14.
                if (this.partyStats[this.targetMember][2] < 1 && this.itemData[this.selectedItem - 1][1] - 1 != 14) {
                    this.moveTarget(1);
                }
                g.setClip(0, 0, 240, 320);
                g.drawRect(slotWidth * this.targetMember, 1 + slotY, 16, 15);
            } else if (this.battleState == 14) {
                g.setClip(0, 0, 240, 320);
                // After 1000 ms the skill or item is applied and the turn passes on. For a skill
                // that is not type 0, every present member with stat 2 above 0 receives it.
                if (System.currentTimeMillis() - this.effectStartTime > 1000L) {
                    if (this.selectedCommand == 2) {
                        if (this.skillData[this.selectedSkill][0] - 1 != 0) {
                            for (int j = 0; j < this.partyPresent.length; ++j) {
                                if (this.partyPresent[j] == 1 && this.partyStats[j][2] > 0) {
                                    this.applySkill(j);
                                }
                            }
                        } else {
                            this.applySkill(this.targetMember);
                        }
                    } else {
                        this.useItem(this.targetMember, this.selectedItem - 1, 1, 1);
                    }
                    int index = ++this.currentMember;
                    this.selectMember(index);
                    this.battleState = 0;
                } else {
                    // This is the preview amount: the target's stat 25 times the skill's percent,
                    // plus stat 18 percent for types 0 and 1. For example, 200 * 30 / 100 = 60,
                    // and with stat 18 at 10 that becomes 66.
                    int calc = this.partyStats[this.targetMember][25] * this.skillData[this.selectedSkill][3] / 100;
                    if (this.skillData[this.selectedSkill][0] - 1 < 2 && this.partyStats[this.currentMember][18] > 0) {
                        calc += calc * this.partyStats[this.currentMember][18] / 100;
                    }

                    if (this.selectedCommand == 2 && this.skillData[this.selectedSkill][2] - 1 == 0) {
                        if (this.skillData[this.selectedSkill][0] - 1 != 0) {
                            for (int j = 0; j < this.partyPresent.length; ++j) {
                                if (this.partyPresent[j] == 1 && this.partyStats[j][2] > 0) {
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
        // State 11 draws the item list and state 10 the skill list. State 12 returns before either
        // is drawn.
        if (this.battleState == 11) {
            this.drawPanel(g);
            this.drawItemList(g, 4, 20, this.gridY - 25, 1);
        } else {
            if (this.battleState == 12) return;
            if (this.battleState == 10) {
                this.drawPanel(g);
                this.drawSkillList(g, 4, 1, this.gridY - 10 - 25);
            }
        }
    }
}

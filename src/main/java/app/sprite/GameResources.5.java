package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.anim.Role;
import elrofen.DrawUtil;
import elrofen.ElrofenCanvas;

public class GameResources {
    private final byte presetCode;
    private final byte presetIndex;
    private String tag = "t0";
    public static String[] skillNames;
    String[] mapNames;

    ElrofenCanvas canvas;
    int selectX,selectY,currentStage;
    boolean fresh;
    public Role player;

    private Role[] units2;
    private byte[] aliveFlags;
    private boolean isNameSet;

    short[][] charStats, skillData, layerTiles;

    private static byte mapRows,difficulty;
    byte layerIndex;
    short[] ageTable;
    private byte[][] goToLayer,charLayer,caseLayer,accentColor ;

    int battleEndExeCount;
    private int path[][];

    private SpriteSlice[] mapObjects;
    private AnimPlayer [] actorPool;
    private byte padding;
    public static int cameraX2=0,cameraY2;
    int hiddenSelItemCount;
    private boolean cameraLocked;

    private int selectedSlot;
    private byte menuRows;
    private byte skillRow;
    private byte skillSlot;
    private int skillCount;
    private int availableMask;
    private int cardCount;
    private int[] classIds;

    private byte[] itemCounts;
    private int animDelay;
    int fontOffset;
    private byte tileHeight;
    private byte tileWidth;

    short[][] animFrames2;
    Image iconImage;
    private Image cursorImage;
    int battleMover;
    int roleCount;
    int totalParty;

    private int[] bonusValues;
    int bossIndex;

    private boolean actionDone;

    private String[] hintLines;
    String[] itemNames2;
    String[] effectNames;
    String[] skillLabels;

    public void paintPrompt(Graphics graphics) {
        paintMap(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawGrid(graphics);
        drawItemList(graphics, 4, 0, 30, 2);
        drawFrame(graphics, 8, 0, 0, 20, -285);
        drawFrame(graphics, 8, 0, 0, 100, -285);
        drawFrame(graphics, 6, 0, 0, -86, -285);
        drawFrame(graphics, 6, 0, 0, -6, -285);
        graphics.setClip(0, 0, 240, 320);
        // bossIndex steps through the combine prompt: 0 and 1 ask for materials, 2 waits for
        // confirm, 3 shows the result. Each chosen material's frame is redrawn highlighted.
        if (bossIndex == 0) {
            DrawUtil.drawStrokedTextAnchored(graphics, "請選擇材料1", DrawUtil.colorBlack, DrawUtil.colorWhite, 10, 310);
        } else if (bossIndex == 1) {
            DrawUtil.drawStrokedTextAnchored(graphics, "請選擇材料2", DrawUtil.colorBlack, DrawUtil.colorWhite, 10, 310);
            drawFrame(graphics, 6, 1, 0, -86, -285);
        } else if (bossIndex == 2) {
            DrawUtil.drawStrokedTextAnchored(graphics, "按確定鍵合成", DrawUtil.colorBlack, DrawUtil.colorWhite, 10, 310);
            drawFrame(graphics, 6, 1, 0, -86, -285);
            drawFrame(graphics, 6, 1, 0, -6, -285);
        } else if (bossIndex == 3) {
            DrawUtil.drawStrokedTextAnchored(graphics, "得到物品" + itemNames2[bonusValues[2]], DrawUtil.colorBlack, DrawUtil.colorWhite, 10, 310);
        }
    }
    private void drawItemList(Graphics graphics, int maxRows, int x, int y, int mode) {
        int count = 0;
        int lineHeight = DrawUtil.lineHeight;
        int left = 12 + x;
        int rowIndex = 0;
        int visibleStart = 0;
        int visibleEnd = visibleStart + maxRows;

        if (mode == 0) {
            for (int i = 0; i < hintLines.length; i++) {
                graphics.drawString(hintLines[i], 240 - fontOffset - DrawUtil.charWidth * 2, fontOffset + DrawUtil.lineHeight * i, Graphics.TOP | Graphics.LEFT);
            }
        }

        for (int i = 0; i < itemCounts.length; i++) {
            // in mode 1 only item types 1 and 2 are listed; the others still take a row index
            if (mode == 1 && animFrames2[i][0] != 1 && animFrames2[i][0] != 2) {
                rowIndex++;
                count++;
                continue;
            }
            if (itemCounts[i] > 0) {
                graphics.setClip(0, 0, 240, 320);

                // Once the selected row passes maxRows, the window slides so the selection is its
                // last row. visibleEnd is inclusive. Example: maxRows 4 and menuRows 6 draw rows 2
                // to 6.
                if (menuRows > maxRows) {
                    visibleEnd = menuRows;
                    visibleStart = menuRows - maxRows;
                }

                if (menuRows == rowIndex) {
                    padding = (byte) (i + 1); // 用來顯示描述
                    if (mode == 0) {
                        graphics.drawString(animFrames2[i][8] + "  ", selectX, selectY, DrawUtil.textAnchor);
                    }
                }

                if (rowIndex >= visibleStart && rowIndex <= visibleEnd) {
                    short itemType = animFrames2[i][0];
                    int iconType = 0;
                    // Item types 3 to 5 use the second 13-pixel icon cell, at x 154; all other
                    // types use the one at x 141.
                    if (animFrames2[i][0] > 2 && animFrames2[i][0] < 6) {
                        iconType = 1;
                    }

                    if (menuRows == rowIndex) {
						DrawUtil.drawStrokedTextAnchored(graphics, itemNames2[i] + " " + itemCounts[i],
								DrawUtil.colorCream, DrawUtil.colorBlack, left + 30,
								y + 23 + rowIndex * lineHeight - visibleStart * lineHeight);
					} else {
						DrawUtil.drawStrokedTextAnchored(graphics, itemNames2[i] + " " + itemCounts[i],
								DrawUtil.colorWhite, DrawUtil.colorBlack, left + 30,
								y + 23 + rowIndex * lineHeight - visibleStart * lineHeight);
					}

                    DrawUtil.drawImageClipped(graphics, iconImage, 13 * iconType + 141, 0, 13, 20, left,
                            y + 10 + rowIndex * lineHeight - visibleStart * lineHeight);
                }
                rowIndex++;
            }
        }

        // animDelay ends up as the number of rows listed. In mode 1 the skipped item types are
        // subtracted back out.
        animDelay = rowIndex;
        if (mode == 1) animDelay = rowIndex - count;

        // padding holds the selected item index plus one, so 0 means none. It is not cleared at
        // the start of a call, so it keeps the earlier value when no row matches.
        int selectedIndex = padding - 1;
        if (selectedIndex >= 0 && (mode == 0 || mode == 2)) {
            drawItemStats(graphics, selectedIndex);
        }
    }
    private void drawItemStats(Graphics graphics, int index) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(DrawUtil.colorWhite);

        // The name tables are indexed 1-based, hence the -1. Type 1 shows its value as a
        // percentage.
        if (animFrames2[index][2] > 0) {
            if (animFrames2[index][0] == 1) {
                graphics.drawString(effectNames[animFrames2[index][0] - 1] +
                                skillNames[animFrames2[index][1] - 1] +
                                animFrames2[index][2] + "%", 10,
                        320 - DrawUtil.lineHeight * 2 - fontOffset - hiddenSelItemCount,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(effectNames[animFrames2[index][0] - 1] +
                                skillNames[animFrames2[index][1] - 1] +
                                animFrames2[index][2], 10,
                        320 - DrawUtil.lineHeight * 2 - fontOffset - hiddenSelItemCount,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (animFrames2[index][0] == 2) {
                graphics.drawString(effectNames[animFrames2[index][0] - 1] +
                                skillNames[animFrames2[index][1] - 1], 10,
                        320 - DrawUtil.lineHeight * 2 - fontOffset - hiddenSelItemCount,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(effectNames[animFrames2[index][0] - 1], 10,
                        320 - DrawUtil.lineHeight * 2 - fontOffset - hiddenSelItemCount,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // The second stat line appears only when field 5 is positive; field 4 names its skill.
        if (animFrames2[index][5] > 0) {
            graphics.drawString(skillNames[animFrames2[index][4] - 1] +
                            animFrames2[index][5], 10,
                    320 - DrawUtil.lineHeight - fontOffset - hiddenSelItemCount,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
    private void drawSkillList(Graphics graphics, int visibleRows, int mode, int yOffset) {
        // The class id from charStats[1][0] is 1-based and gives the number of skill slots.
        int slotCount = cardCount = classIds[charStats[1][0] - 1];
        int row = 0;
        int lineHeight = DrawUtil.lineHeight;
        int visibleStart = 0;
        int visibleEnd = visibleStart + visibleRows;

        for (int slot = 0; slot < slotCount; slot++) {
            graphics.setColor(DrawUtil.colorWhite);
            // A slot whose bit in availableMask is clear is skipped and takes no row.
            if ((availableMask & (1 << slot)) <= 0) continue;

            if (skillRow > visibleRows) {
                visibleEnd = skillRow;
                visibleStart = skillRow - visibleRows;
            }

            if (row >= visibleStart && row <= visibleEnd) {
                if (skillRow == row) {
                    skillSlot = (byte) slot;
                    if (mode == 0) {
                        graphics.drawString(mapNames[skillData[slot][0] - 1], 10, 320 - DrawUtil.lineHeight * 2 - hiddenSelItemCount, Graphics.TOP | Graphics.LEFT);
                        if (skillData[slot][2] > 0) {
                            graphics.drawString(skillNames[skillData[slot][2] - 1], 10, 320 - DrawUtil.lineHeight - hiddenSelItemCount, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    graphics.setColor(DrawUtil.colorCream);
                }

                graphics.drawString(skillLabels[slot], 25, 10 + slot * lineHeight - visibleStart * lineHeight + yOffset, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("MP" + skillData[slot][9], 75, 10 + slot * lineHeight - visibleStart * lineHeight + yOffset, Graphics.TOP | Graphics.LEFT);
            }
            row++;
        }
        // skillCount is the number of available slots.
        skillCount = row;
    }

    public void paintMap(Graphics graphics) {
        if (!cameraLocked) {
            cameraX2 = -(player.getPixelX() - 120);
            cameraY2 = -(player.getPixelY() - 160);
            // The camera offset is the negative of the player's pixel position, shifted so the
            // player sits at the screen centre (120, 160). It is then clamped so the map, 16
            // pixels per column and row, always covers the 240x320 screen. Example: with
            // difficulty 30 the map is 480 pixels wide, so cameraX2 stays between -240 and 0.
            if (cameraX2 + 16 * difficulty < 240) cameraX2 = -16 * difficulty + 240;
            else if (cameraX2 > 0) cameraX2 = 0;
            if (cameraY2 + 16 * mapRows < 320) cameraY2 = -16 * mapRows + 320;
            else if (cameraY2 > 0) cameraY2 = 0;
        }

        // Only the tiles under the screen are drawn, with one extra column and row for partly
        // visible tiles. Example: tileWidth 16 and cameraX2 -40 give columns 2 up to, but not
        // including, 18, clamped to the map width.
        battleMover = -cameraX2 / tileWidth;
        if (battleMover < 0) battleMover = 0;

        battleEndExeCount = -cameraY2 / tileHeight;
        if (battleEndExeCount < 0) battleEndExeCount = 0;

        roleCount = battleMover + 240 / tileWidth + 1;
        if (roleCount > difficulty) roleCount = difficulty;

        totalParty = battleEndExeCount + 320 / tileHeight + 1;
        if (totalParty > mapRows) totalParty = mapRows;

        // If a tile draw throws, the exception is only printed. The rest of the ground layer is
        // skipped, and the object layer below is still drawn.
        try {
            graphics.setClip(0, 0, 240, 320);
            for (int row = battleEndExeCount; row < totalParty; row++)
                for (int col = battleMover; col < roleCount; col++)
                    if (goToLayer[row][col] != 0)
                        mapObjects[goToLayer[row][col] - 1].draw(graphics, col * tileWidth + cameraX2, row * tileHeight + cameraY2);
        } catch (Exception e) {
            System.out.println("error in drawMap0" + e);
        }

        // the object layer is scanned with a margin of five tiles around the screen
        battleMover = -cameraX2 / tileWidth - 5;
        if (battleMover < 0) battleMover = 0;

        battleEndExeCount = -cameraY2 / tileHeight - 5;
        if (battleEndExeCount < 0) battleEndExeCount = 0;

        // The object scan window is a fixed 23 columns by 30 rows whatever the tile size, and is
        // clamped to the map.
        roleCount = battleMover + 23;
        if (roleCount > difficulty) roleCount = difficulty;

        totalParty = battleEndExeCount + 30;
        if (totalParty > mapRows) totalParty = mapRows;

        for (int row = battleEndExeCount; row < totalParty; row++) {
            for (int col = battleMover; col < roleCount; col++) {
                if (charLayer[row][col] != 0) {
                    graphics.setClip(0, 0, 240, 320);
                    int x = col * tileWidth + cameraX2;
                    int y = row * tileHeight + cameraY2;
                    AnimPlayer actor = actorPool[charLayer[row][col] - 1];
                    actor.render(graphics, x, y, 1);
                }
                if (caseLayer[row][col] >= 1) {
                    // caseData keeps the low seven bits. If the bit for layerIndex is set, they
                    // are a mask of units on this tile; otherwise they are a single 1-based unit
                    // index.
                    int caseData = caseLayer[row][col] & 0x7f;
                    if ((caseLayer[row][col] & (1 << layerIndex)) > 0) {
                        // draw the units on this tile ordered by their y position
                        int[] sortIdx = {0, 1, 2};
                        for (int i = 0; i < aliveFlags.length; i++) {
                            if (aliveFlags[i] == 1 && (caseData & (1 << i)) > 0) {
                                for (int j = i + 1; j < aliveFlags.length; j++) {
                                    if ((caseData & (1 << j)) > 0 && units2[sortIdx[i]].getPixelY() > units2[sortIdx[j]].getPixelY()) {
                                        int temp = sortIdx[i];
                                        sortIdx[i] = sortIdx[j];
                                        sortIdx[j] = temp;
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < aliveFlags.length; i++) {
                            if (aliveFlags[sortIdx[i]] == 1 && (caseData & (1 << i)) > 0) {
                                activateUnit(graphics, sortIdx[i] + 1);
                            }
                        }
                    } else {
                        if (!activateUnit(graphics, caseData)) continue;
                    }
                }
            }
        }
        if (DrawUtil.enabled) {
            graphics.setClip(0, 0, 240, 320);
            for (int y = 0; y < mapRows; y++)
                for (int x = 0; x < difficulty; x++)
                    if (accentColor[y][x] < 0) {
                        // Values -127 to -123 choose a colour. Any other negative value keeps the
                        // colour set before. The outline is always 16x16.
                        if (accentColor[y][x] == -127) graphics.setColor(DrawUtil.colorRed);
                        else if (accentColor[y][x] == -126) graphics.setColor(DrawUtil.colorGreen);
                        else if (accentColor[y][x] == -125) graphics.setColor(DrawUtil.colorBlue);
                        else if (accentColor[y][x] == -124) graphics.setColor(DrawUtil.colorCream);
                        else if (accentColor[y][x] == -123) graphics.setColor(DrawUtil.colorBlack);
                        graphics.drawRect(cameraX2 + x * tileWidth, cameraY2 + y * tileHeight, 16, 16);
                    }
        }

        if (actionDone) {
            runScriptStep(graphics);
        } else {
            // Outside a script step, roles follow path entries while their bit in
            // ageTable[currentStage] is set.
            if ((ageTable[currentStage] & 2) >= 1) moveRoleTo(1, path[0][0], path[0][1]);
            if ((ageTable[currentStage] & (1 << selectedSlot)) >= 1) moveRoleTo(selectedSlot, path[2][0], path[2][1]);
        }
    }
    private void drawNumber(Graphics graphics, int value, int x, int y) {
        if (cursorImage == null) cursorImage = DrawUtil.loadImage("num");
        // Up to three digits are drawn right-aligned in 18 pixels, taken from 6x7 glyphs stacked
        // vertically in the "num" image. Example: 42 draws a 4 at x+6 and a 2 at x+12. Values of
        // 1000 or more show only their last three digits.
        int ones = value % 10;
        int tens = (value % 100) / 10;
        int hundreds = (value % 1000) / 100;
        if (value > 99) DrawUtil.drawImageClipped(graphics, cursorImage, 0, 7 * hundreds, 6, 7, x, y);
        if (value > 9) DrawUtil.drawImageClipped(graphics, cursorImage, 0, 7 * tens, 6, 7, 6 + x, y);
        DrawUtil.drawImageClipped(graphics, cursorImage, 0, 7 * ones, 6, 7, 12 + x, y);
    }


    private boolean activateUnit(Graphics graphics, int index) {
        // index is 1-based. The call returns false only when the unit's bit in
        // ageTable[currentStage] is clear. Index 0 draws nothing but still returns true.
        if (index >= 1 && (ageTable[currentStage] & (1 << (index - 1))) < 1) return false;
        if (index > 0 && units2[index - 1].drawCurrent(graphics, index - 1)) {
            if (actionDone) isNameSet = true;
            // Outside a script step, unit 1 finishing its draw only sets the canvas volume and
            // gets no new action.
            if (!actionDone && index == 1) canvas.setVolume(0);
            else {
                int delay = 1;
                // Energy picks the next action. For energy 1 and 2, the first three units get the
                // opposite action number to the later ones. Energy 3 passes -1 as the last
                // argument. Any other energy leaves the action unchanged.
                if (units2[index - 1].getEnergy() == 1) {
                    if (index - 1 < 3) units2[index - 1].setAction(1, delay, 0);
                    else units2[index - 1].setAction(2, delay, 0);
                } else if (units2[index - 1].getEnergy() == 0) {
                    units2[index - 1].setAction(0, delay, 0);
                } else if (units2[index - 1].getEnergy() == 2) {
                    if (index - 1 < 3) units2[index - 1].setAction(2, delay, 0);
                    else units2[index - 1].setAction(1, delay, 0);
                } else if (units2[index - 1].getEnergy() == 3) {
                    if (index - 1 < 3) units2[index - 1].setAction(2, delay, -1);
                    else units2[index - 1].setAction(1, delay, -1);
                }
            }
        }
        return true;
    }
}

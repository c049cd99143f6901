package app.sprite;

import app.anim.Role;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import elrofen.DrawUtil;

public class GameResources {
    private final byte typeId;
    private boolean isReady;
    private boolean actionDone;
    private boolean isConfirmed;
    private boolean isWaiting;
    private boolean itemChosen;
    private boolean skillChosen;
    private int lastSlot2;
    private byte charId;
    public boolean encounterPending;
    long encounterStartTime;
    public boolean isMuted;
    short[][] layerTiles;
    public Role[] buttons;
    private byte[][] bestItemIds;
    private byte[] aliveFlags;
    short[][] charStats;
    private String[] unitNames;
    Image iconImage;
    Image[] cornerImages;
    private byte listCursor;
    private byte subCursor;
    private byte selectedItem;
    private byte selectedSkill;
    short[][] bodyTable;
    short[] frameTable;
    int margin;
    int encounterIndex;
    String currentText;
    int dialogX;
    int dialogY;
    private String[][] links;
    private int gold;
    private byte[][] stateTable;
    private byte[][] valueTable;
    int textX;
    int textY;
    public Role player;
    int bottomMargin;
    private String startMap = "t0";
    long actionTime;
    String pendingSubScene;
    private String[] itemNames;
    private String[] attackNames;
    private String[] captionList;
    private int[] equipIndexes;
    private String[] actionNames;
    private String[] hintLines;
    String[] itemNames2;
    String[] actionNames3;
    String[] equipNames;
    private int cursorY;
    short[][] equipTable;
    private int[] breakpoints;

    public void paintCurrent(Graphics g) {
        int unitListTop = 20;
        int pageId = 6;
        g.setClip(0, 0, 240, 320);
        g.setColor(2, 102, 87);
        g.fillRect(0, 160, 240, 160);
        // each frame entry is {part, x, y}
        for (int i = 0; i < frameTable.length / 3; i++) {
            int idx = i * 3;
            short part = frameTable[idx];
            // A bodyTable row is {image index, srcX, srcY, width, height}. The part is centred on
            // the frame point, e.g. width 20 at x 100 is drawn from 89.
            DrawUtil.drawImageClipped(g, cornerImages[bodyTable[part][0]], bodyTable[part][1], bodyTable[part][2],
                    bodyTable[part][3], bodyTable[part][4], frameTable[idx + 1] - bodyTable[part][3] / 2 - 1,
                    frameTable[idx + 2] - bodyTable[part][4] / 2);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(DrawUtil.colorWhite);
        switch (lastSlot2) {
            case 0://主選單
                for (int i = 0; i < itemNames.length; i++) {
                    g.setColor(DrawUtil.colorWhite);
                    if (listCursor == i && !isWaiting) {
                        g.setColor(DrawUtil.colorCream);
                    }
                    g.drawString(itemNames[i], 240 - margin - DrawUtil.fontWidth * 2, margin + DrawUtil.lineHeight * i, 0);
                }
                g.setColor(DrawUtil.colorWhite);
                g.drawString(gold + "", textX, textY, DrawUtil.anchor);
                for (int i = 0; i < aliveFlags.length; i++) {
                    if (aliveFlags[i] == 1) {
                        int rowHeight = 50;
                        int rowTop = 20;
                        g.setClip(0, 0, 240, 320);
                        // Each alive character gets a 50-pixel row starting at y 20. Columns 25
                        // and 26 hold the maximum HP and MP shown after the current values.
                        g.drawString("等級      " + charStats[i][0], 44, 3 + rowHeight * i + rowTop, DrawUtil.anchor);
                        g.drawString("HP", 44, 18 + rowHeight * i + rowTop, DrawUtil.anchor);
                        g.drawString("MP", 44, 33 + rowHeight * i + rowTop, DrawUtil.anchor);
                        g.drawString(charStats[i][2] + "/" + charStats[i][25], 69, 18 + rowHeight * i + rowTop, DrawUtil.anchor);
                        g.drawString(charStats[i][3] + "/" + charStats[i][26], 69, 33 + rowHeight * i + rowTop, DrawUtil.anchor);
                        if (charId == i && isWaiting) {
                            if (itemChosen) {
                                // selectedItem is 1-based here, so it must be at least 1 whenever
                                // itemChosen is set.
                                g.drawString("已選擇物品" + itemNames2[selectedItem - 1], margin,
                                        320 - DrawUtil.lineHeight * 2 - bottomMargin, 0);
                                g.drawString("是否給" + unitNames[charId] + "使用", margin,
                                        320 - DrawUtil.lineHeight - bottomMargin, 0);
                            } else if (skillChosen) {
                                g.drawString("已選擇技能" + actionNames3[selectedSkill], margin,
                                        320 - DrawUtil.lineHeight * 2 - bottomMargin, 0);
                                g.drawString("是否給" + unitNames[charId] + "使用", margin,
                                        320 - DrawUtil.lineHeight - bottomMargin, 0);
                            } else {
                                // Crit rate is stat 6 divided by 5 with integer division, plus
                                // stat 9, e.g. 23 and 2 give 6.
                                g.drawString("重擊率 " + (charStats[charId][6] / 5 + charStats[charId][9]), margin,
                                        320 - DrawUtil.lineHeight * 2 - bottomMargin, 0);
                            }
                            buttons[i].drawActionAt(g, 23, 55 + 44 * i, 3, 0);
                        } else {
                            buttons[i].drawActionAt(g, 23, 55 + 44 * i, 0, 0);
                        }
                    }
                }
                break;
            case 1:
                drawItemPage(g, pageId, 0, 0, 0);
                break;
            case 2:
                drawSkillList(g, 5, 0, 0);
                break;
            case 4://儲存
                drawSaveSlots(g);
                if (isConfirmed) {
                    g.setClip(0, 0, 240, 320);
                    // The save runs once after a 300 ms delay, because isConfirmed is cleared
                    // right after it. The done message is therefore drawn only on that frame.
                    if (System.currentTimeMillis() - actionTime > 300L) {
                        saveToRecordStore();
                        isConfirmed = false;
                        String str = "保存完畢";
                        // The text is centred on x 120, assuming each character is charSpacing
                        // wide.
                        DrawUtil.drawStrokedTextAnchored(g, str, DrawUtil.colorWhite, DrawUtil.colorBlack,
                                120 - DrawUtil.charSpacing * str.length() / 2, 320 - DrawUtil.lineHeight - bottomMargin);
                    } else {
                        String str = "保存中……";
                        DrawUtil.drawStrokedTextAnchored(g, str, DrawUtil.colorWhite, DrawUtil.colorBlack,
                                120 - DrawUtil.charSpacing * str.length() / 2, 320 - DrawUtil.lineHeight - bottomMargin);
                    }
                }
                break;
            case 5:
                drawSaveSlots(g);
                if (this.isReady) {
                    g.setClip(0, 0, 240, 320);
                    if (System.currentTimeMillis() - actionTime > 300L) {
                        loadMap("", 1);
                    } else {
                        String str = "載入中……";
                        DrawUtil.drawStrokedTextAnchored(g, str, DrawUtil.colorWhite, DrawUtil.colorBlack,
                                120 - DrawUtil.charSpacing * str.length() / 2, 320 - DrawUtil.lineHeight - bottomMargin);
                    }
                }
                break;
            case 10:
                g.setClip(0, 0, 240, 320);
                for (int i = 0; i < attackNames.length; i++) {
                    g.drawString(attackNames[i], 12, 92 + 18 * i, DrawUtil.anchor);
                    // Attack stats start at column 4 of the character's stats.
                    g.drawString("" + charStats[charId][i + 4], 29, 92 + 18 * i, DrawUtil.anchor);
                }

                for (int i = 0; i < actionNames.length; i++) {
                    g.setColor(DrawUtil.colorWhite);
                    if (subCursor == i)
                        g.setColor(DrawUtil.colorCream);
                    g.drawString(actionNames[i], 240 - margin - DrawUtil.fontWidth * 2, margin + i * DrawUtil.lineHeight, 0);
                }

                g.setColor(DrawUtil.colorWhite);
                for (int i = 0; i < captionList.length; i++) {
                    g.drawString(captionList[i], 48, margin + i * (DrawUtil.lineHeight - 3) - 2, 0);
                    g.drawString("" + charStats[charId][equipIndexes[i]], 80, margin + i * (DrawUtil.lineHeight - 3) - 2, 0);
                }

                // equipment slots
                for (int i = 0; i < bestItemIds[charId].length; i++) {
                    g.setClip(0, 0, 240, 320);
                    // Cursor values below actionNames.length select actions. Higher values select
                    // equipment slot i.
                    if (subCursor == i + actionNames.length) {
                        g.fillRect(122, 85 + i * (DrawUtil.lineHeight - 1), 8, 8);
                        // Columns 27 and up hold a 1-based equipTable index per slot, with 0
                        // meaning empty.
                        if (charStats[charId][27 + i] - 1 >= 0) {
                            drawUnitInfo(charStats[charId][27 + i] - 1, g);
                            g.drawString(equipTable[charStats[charId][27 + i] - 1][7] + "  ", textX, textY, DrawUtil.anchor);
                        }
                    }
                    if (charStats[charId][27 + i] > 0 && bestItemIds[charId][i] > 0)
                        g.drawString(equipNames[charStats[charId][27 + i] - 1], 83, 90 + i * DrawUtil.lineHeight, DrawUtil.anchor);
                    if (bestItemIds[charId][i] != 0)
                        DrawUtil.drawImageClipped(g, iconImage,
                                breakpoints[bestItemIds[charId][i] - 1], 0,
                                breakpoints[bestItemIds[charId][i]] - breakpoints[bestItemIds[charId][i] - 1], 20,
                                65, 74 + i * 17);
                }

                g.setClip(0, 0, 240, 320);
                buttons[charId].drawActionAt(g, 27, 66, 3, 0);
                break;
            case 20:
                for (int i = 0; i < hintLines.length; i++) {
                    g.drawString(hintLines[i], 240 - DrawUtil.fontWidth * 2 - margin, margin + i * DrawUtil.lineHeight, 0);
                }
                drawUnitList(g, pageId, unitListTop, 0);
                break;
            default:
                break;
        }
    }

    // Circular wipe shown while switching scenes: closes, loads the new scene, then opens again
    public void paintTransition(Graphics g) {
        // The wipe has two phases, with isMuted as the phase flag: false while the black arc
        // closes over the screen, true while it opens again. Both phases must end with isMuted
        // false so the next transition starts by closing.
        if (this.encounterPending) {
            g.setClip(0, 0, 240, 320);
            int elapsed = (int) (System.currentTimeMillis() - encounterStartTime);
            g.setColor(0);
            if (!isMuted) {
                // The arc grows by 360 degrees per 1000 ms, e.g. 250 ms gives 90 degrees. The
                // 440x400 ellipse centred at (110, 160) reaches past all four corners of the
                // 240x320 screen, so a full sweep hides everything.
                g.fillArc(-110, -40, 440, 400, 0, elapsed * 360 / 1000);
                // The scene is switched only after 1100 ms, so the screen has stayed fully black
                // for 100 ms. The switch runs once, because isMuted flips here.
                if (elapsed > 1100) {
                    isMuted = true;
                    // When actionDone is set, the target is currentText with mode 2 and the
                    // pending sub-scene command is run. Otherwise the target is the first entry of
                    // the chosen link, with mode 0.
                    if (actionDone) {
                        loadMap(currentText, 2);
                        parseCommand(0, pendingSubScene);
                    } else {
                        loadMap(links[encounterIndex][0], 0);
                    }
                    // The player is positioned after the map load.
                    player.setPixelX(dialogX);
                    player.setPixelY(dialogY);
                    update();
                    // The timer restarts so the opening phase counts from zero.
                    encounterStartTime = System.currentTimeMillis();
                } else if (elapsed > 900) {
                    DrawUtil.dirty = true;
                }
            } else {
                // After 1000 ms this goes negative, e.g. 1100 ms gives -36, so it is clamped to 0.
                int angle = 360 - elapsed * 360 / 1000;
                if (angle < 0) {
                    angle = 0;
                }
                g.fillArc(-110, -40, 440, 400, 0, angle);
                if (elapsed > 1100) {
                    // This clears the transition and resets the phase flag for the next one. The
                    // deferred command then runs once the screen is visible.
                    this.encounterPending = false;
                    isMuted = false;
                    if (actionDone) {
                        parseCommand();
                    }
                }
            }
        }
    }
}

/*
 * Holds one character: its actions, read by load or deep-copied from a template with copyFrom,
 * plus a pixel position, facing, move speed and a text list. The draw methods pass the action
 * index, facing and play mode to AnimAction.drawAndAdvance and return its result, and the
 * getCurrent getters read the current action's frame data. move shifts the position by moveSpeed
 * inside map bounds taken from GameResources and sets facing on sideways moves, and setAction
 * switches to an action and rewinds it. setMaxStrings must run before addText, since it creates
 * the text array.
 */
package app.anim;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.sprite.GameResources;

/**
 * An animated character: a set of AnimActions plus a pixel position, facing, templateId and text
 * slots.
 */
public class Role {

    private byte actionIndex;
    private byte currentPlayMode;
    /**
     * 0 draws frames as stored; any other value, such as the -1 set by move, draws them mirrored.
     */
    private byte facing;
    /**
     * Pixels moved per call to move.
     */
    private byte moveSpeed = 4;
    private byte templateId;

    private int reservedA;
    private int reservedB;
    private int reservedC;

    private byte actionCount;

    private byte[] spareBytes;
    private byte[] spareFlags;
    private byte spareIndex;
    private byte spareCount;

    private int reservedD;
    private int reservedE;
    private int reservedF;

    private AnimAction[] actions;

    private int reservedG;
    private String roleName;

    private int reservedH;
    private int reservedI;
    private int reservedJ;
    private int reservedK;
    private int pixelX;
    private int pixelY;

    private byte maxStrings;
    private int reservedL;
    private String[] texts;

    private byte reservedM;

    private int lastDirection;
    private int stanceRoll;

    private int stringCount;
    private byte[] reservedN;
    public int level;

    /**
     * Texts fill slots in order from 0; adding more than maxStrings texts since the last
     * setMaxStrings throws ArrayIndexOutOfBoundsException.
     */
    public void addText(String s) {
        this.texts[this.stringCount] = s;
        this.stringCount++;
    }

    /**
     * Actions are deep-copied, and roleName is shared. tileColumn becomes pixelX and tileRow
     * becomes pixelY, each times 16, with 8 added to pixelY. For example, tileRow 2 and
     * tileColumn 3 give pixelX 48 and pixelY 40.
     */
    public void copyFrom(Role source, int tileRow, int tileColumn) {
        this.templateId = source.templateId;
        this.roleName = source.roleName;
        this.reservedG = source.reservedG;
        this.actionCount = source.actionCount;
        this.moveSpeed = source.moveSpeed;

        this.actions = new AnimAction[source.actionCount];

        for (int i = 0; i < this.actionCount; i++) {
            this.actions[i] = new AnimAction();
            this.actions[i].copyFrom(source.actions[i]);
        }

        this.pixelX = tileColumn * 16;
        this.pixelY = tileRow * 16 + 8;
    }


    public void draw(Graphics g, int x, int y) {
    }

    /**
     * x and y are used as given, not offset by pixelX and pixelY, and the stored actionIndex and
     * play mode are left alone.
     */
    public boolean drawActionAt(Graphics g, int x, int y,
                          int actionIdx, int playMode) {
        return this.actions[actionIdx].drawAndAdvance(g, x, y, playMode, 0,
                this.facing, 0);
    }

    public boolean drawCurrentAt(Graphics g, int x, int y, int playMode) {
        return this.actions[this.actionIndex].drawAndAdvance(g,
                this.pixelX + x, this.pixelY + y, playMode, 0, this.facing, 0);
    }

    /**
     * Draws offset by the shared view offset, with currentPlayMode as the play mode.
     */
    public boolean drawCurrent(Graphics g, int effectType) {
        // effectType only picks the delay branch in drawAndAdvance; a colour effect is chosen by
        // currentPlayMode when it is 4 or more.
        return this.actions[this.actionIndex].drawAndAdvance(g,
                this.pixelX + GameResources.cameraOffsetX, this.pixelY + GameResources.cameraOffsetY,
                this.currentPlayMode, 0, this.facing, effectType);
    }

    public int getActionIndex() {
        return this.actionIndex;
    }

    public int getFrameIndex() {
        return this.actions[this.actionIndex].getFrameIndex();
    }

    public byte getTemplateId() {
        return this.templateId;
    }

    public int getCurrentRectHeight() {
        return this.actions[this.actionIndex].getRectHeight();
    }

    public int getCurrentRectWidth() {
        return this.actions[this.actionIndex].getRectWidth();
    }

    public int getCurrentRectX() {
        return this.actions[this.actionIndex].getRectX();
    }

    public int getCurrentRectY() {
        return this.actions[this.actionIndex].getRectY();
    }

    public int getCurrentInfoA() {
        return this.actions[this.actionIndex].getInfoA();
    }

    public int getCurrentInfoD() {
        return this.actions[this.actionIndex].getInfoD();
    }

    public int getCurrentInfoC() {
        return this.actions[this.actionIndex].getInfoC();
    }

    public int getCurrentInfoB() {
        return this.actions[this.actionIndex].getInfoB();
    }

    public int getCurrentExtraA() {
        return this.actions[this.actionIndex].getExtraA();
    }

    public int getCurrentExtraD() {
        return this.actions[this.actionIndex].getExtraD();
    }

    public int getCurrentExtraC() {
        return this.actions[this.actionIndex].getExtraC();
    }

    public int getCurrentExtraB() {
        return this.actions[this.actionIndex].getExtraB();
    }

    public int getLastDirection() {
        return this.lastDirection;
    }

    public int getStanceRoll() {
        return this.stanceRoll;
    }

    /**
     * Indices at or past maxStrings return an empty string, while a slot below it that was never
     * filled returns null.
     */
    public String getText(int index) {
        if (index >= this.maxStrings) {
            return "";
        } else {
            return this.texts[index];
        }
    }

    public byte getMaxStrings() {
        return this.maxStrings;
    }

    public int getPixelX() {
        return this.pixelX;
    }

    public int getPixelY() {
        return this.pixelY;
    }

    public byte getFacing() {
        return this.facing;
    }

    /**
     * Only the action list is read. Position, templateId and texts are not part of the stream.
     */
    public void load(DataInputStream is) {
        try {
            // AnimAction.load catches its own read errors, so a stream that fails after this byte
            // leaves partly loaded actions rather than reaching this handler.
            this.actionCount = is.readByte();
            this.actions = new AnimAction[this.actionCount];

            for (int i = 0; i < this.actionCount; i++) {
                this.actions[i] = new AnimAction();
                this.actions[i].load(is);
            }

        } catch (IOException e) {
            System.out.println(
                    new StringBuffer().append(e).append("error in ROLE.loadRole").toString());
        }
    }

    public void move(int direction) {
        // Direction 1 moves up and 0 down, with y kept between 16 and mapRows*16-2; 3 moves right
        // and 2 left, with x kept between 8 and mapColumns*16-10. For example, with 20 columns and
        // speed 4, x 308 moving right becomes 312 and is clamped to 310. Any other direction does
        // nothing.
        if (direction == 1) {
            this.pixelY -= this.moveSpeed;
            if (this.pixelY < 16) {
                this.pixelY = 16;
            }
        } else if (direction == 3) {
            // Moving right sets facing to -1, which drawFrame mirrors, and moving left sets it
            // back to 0; vertical moves leave facing as it was.
            this.facing = -1;
            this.pixelX += this.moveSpeed;
            if (this.pixelX > GameResources.getMapColumns() * 16 - 10) {
                this.pixelX = GameResources.getMapColumns() * 16 - 10;
            }
        } else if (direction == 0) {
            this.pixelY += this.moveSpeed;
            if (this.pixelY > GameResources.getMapRows() * 16 - 2) {
                this.pixelY = GameResources.getMapRows() * 16 - 2;
            }
        } else if (direction == 2) {
            this.facing = 0;
            this.pixelX -= this.moveSpeed;
            if (this.pixelX < 8) {
                this.pixelX = 8;
            }
        }
    }

    public void setPlayMode(int n) {
        this.currentPlayMode = (byte) n;
    }

    /**
     * Unlike setAction, this neither range-checks nor rewinds the action, so it resumes from its
     * stored frame.
     */
    public void setActionIndex(int n) {
        this.actionIndex = (byte) n;
    }

    public void setAction(int actionIdx, int playMode, int direction) {
        // Indices past the last action are ignored; a negative index is not checked and throws on
        // the array access.
        if (actionIdx > this.actionCount - 1) {
            return;
        }
        // Rewinding before switching makes the new action start at frame 0 and re-arms a one-shot
        // mode.
        this.actions[actionIdx].reset();
        this.actionIndex = (byte) actionIdx;
        this.currentPlayMode = (byte) playMode;
        this.facing = (byte) direction;
    }

    public void setTemplateId(byte b) {
        this.templateId = b;
    }

    public void setLastDirection(int n) {
        this.lastDirection = n;
    }

    /**
     * The value is narrowed to a byte, so 200 becomes -56 and reverses the direction of every
     * move.
     */
    public void setMoveSpeed(int n) {
        this.moveSpeed = (byte) n;
    }

    public void setStanceRoll(int n) {
        this.stanceRoll = n;
    }

    /**
     * Replaces the text array and resets the fill count, discarding any earlier texts.
     */
    public void setMaxStrings(byte b) {
        this.maxStrings = b;
        this.texts = new String[this.maxStrings];
        this.stringCount = 0;
    }

    public void setPixelX(int n) {
        this.pixelX = n;
    }

    public void setPixelY(int n) {
        this.pixelY = n;
    }
}

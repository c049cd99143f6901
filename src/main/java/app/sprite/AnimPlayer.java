/*
 * Plays a looping sequence of SpriteFrames at a position that walks through a list of key points.
 * render draws the current frame offset by the caller's x and y, and while playState is 0 it steps
 * to the next frame once that frame's duration has passed, first moving the position one step
 * toward the current key. load reads the position, state, frames and keys; the key arrays can
 * later be edited or grown with addKey.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class AnimPlayer {

    private int currentX;
    private int currentY;

    private byte currentFrame;

    private byte playState;

    /**
     * Set when the frame list wraps; nothing in this class clears it, and setPlayState reports it.
     */
    private boolean finished;

    private byte frameCount;

    private SpriteFrame[] frames;

    private byte keyCount;

    private int[] keyXs;
    private int[] keyYs;
    private int[] keySteps;

    private byte keyIndex;

    /**
     * Starts at 0, so the first render on a playing instance steps at once.
     */
    private long lastTime;

    public void addKey(int x, int y, int step) {
        // load sizes the key arrays exactly, so each added key grows them by one.
        if (this.keyCount == this.keyXs.length) {
            int[] xs = new int[this.keyCount + 1];
            int[] ys = new int[this.keyCount + 1];
            int[] steps = new int[this.keyCount + 1];
            System.arraycopy(this.keyXs, 0, xs, 0, this.keyCount);
            System.arraycopy(this.keyYs, 0, ys, 0, this.keyCount);
            System.arraycopy(this.keySteps, 0, steps, 0, this.keyCount);
            this.keyXs = xs;
            this.keyYs = ys;
            this.keySteps = steps;
        }
        this.keyXs[this.keyCount] = x;
        this.keyYs[this.keyCount] = y;
        this.keySteps[this.keyCount] = step;
        this.keyCount++;
    }

    public void render(Graphics g, int x, int y, int flip) {
        frames[currentFrame].draw(g, currentX + x, currentY + y, flip);

        if (playState != 0) {
            return;
        }

        long n = System.currentTimeMillis();

        int duration = frames[currentFrame].getDuration();
        // Duration counts tenths of a second: a frame with duration 3 advances only after more
        // than 300 ms.
        if (n - lastTime > duration * 100) {
            lastTime = System.currentTimeMillis();

            interpolate();

            currentFrame++;

            if (currentFrame >= frameCount) {
                currentFrame = 0;
                finished = true;
            }
        }
    }

    /**
     * Draws every frame at its own offsets with no position added, and advances nothing.
     */
    public void drawAll(Graphics g) {
        for (int i = 0; i < frameCount; i++) {
            this.frames[i].draw(g, 0, 0, 0);
        }

    }

    public int getKeyX(int index) {
        return this.keyXs[index];
    }

    public int getKeyY(int index) {
        return this.keyYs[index];
    }

    public int getKeyStep(int index) {
        return this.keySteps[index];
    }

    public SpriteFrame getCurrentFrame() {
        return this.frames[currentFrame];
    }

    /**
     * Layout: x and y ints, then playState, frameCount and keyCount bytes, every frame, then three
     * ints (x, y, step) per key. currentFrame and keyIndex are not reset, so a reload keeps the
     * old indices.
     */
    public void load(DataInputStream dataInputStream) {
        try {
            this.currentX = dataInputStream.readInt();
            this.currentY = dataInputStream.readInt();

            this.playState = dataInputStream.readByte();
            this.frameCount = dataInputStream.readByte();
            this.keyCount = dataInputStream.readByte();


            this.frames = new SpriteFrame[this.frameCount];

            for (int i = 0; i < this.frameCount; i++) {
                this.frames[i] = new SpriteFrame();
                this.frames[i].load(dataInputStream);
            }

            this.keyXs = new int[this.keyCount];
            this.keyYs = new int[this.keyCount];
            this.keySteps = new int[this.keyCount];

            for (int i = 0; i < this.keyCount; i++) {
                this.keyXs[i] = dataInputStream.readInt();
                this.keyYs[i] = dataInputStream.readInt();
                this.keySteps[i] = dataInputStream.readInt();
            }

        } catch (IOException e) {
            System.out.println(
                    new StringBuffer().append(e).append("error in loadTitle").toString());
        }

    }

    /**
     * Each call moves x and y independently by the current key's step, clamping at the target; for
     * example x 10 toward key x 25 with step 4 goes 14, 18, 22, then 25. When both coordinates
     * match, the next key becomes current, wrapping to the first, and a step of 0 on an unmatched
     * coordinate keeps the key from ever advancing.
     */
    private void interpolate() {
        if (keyCount <= 0) {
            return;
        }

        if (currentX > keyXs[keyIndex]) {
            currentX -= keySteps[keyIndex];

            if (currentX < keyXs[keyIndex]) {
                currentX = keyXs[keyIndex];
            }
        } else if (currentX < keyXs[keyIndex]) {
            currentX += keySteps[keyIndex];

            if (currentX > keyXs[keyIndex]) {
                currentX = keyXs[keyIndex];
            }
        }

        if (currentY > keyYs[keyIndex]) {
            currentY -= keySteps[keyIndex];

            if (currentY < keyYs[keyIndex]) {
                currentY = keyYs[keyIndex];
            }
        } else if (currentY < keyYs[keyIndex]) {
            currentY += keySteps[keyIndex];

            if (currentY > keyYs[keyIndex]) {
                currentY = keyYs[keyIndex];
            }
        }

        if ((currentX == keyXs[keyIndex]) && (currentY == keyYs[keyIndex])) {
            keyIndex++;
            if (keyIndex >= keyCount) {
                keyIndex = 0;
            }
        }
    }

    /**
     * Any non-zero state stops frame stepping and movement, though render still draws the current
     * frame.
     */
    public boolean setPlayState(byte n) {
        this.playState = n;
        return this.finished;
    }

    public void setKeyX(int index, int keyX) {
        this.keyXs[index] = keyX;
    }

    public void setKeyY(int index, int keyY) {
        this.keyYs[index] = keyY;
    }

    public void setKeyStep(int index, int keyStep) {
        this.keySteps[index] = keyStep;
    }

    /**
     * Shifts the position directly; later interpolation carries on from the shifted value.
     */
    public void moveX(int n) {
        this.currentX += n;
    }
}

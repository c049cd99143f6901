/*
 * Plays one animation as an ordered list of AnimFrames, filled by load or deep-copied from another
 * action by copyFrom. drawAndAdvance draws the frame at frameIndex and then, at most once per
 * frameDelay milliseconds, moves frameIndex on according to the play mode; reset rewinds to frame
 * 0 and re-arms the one-shot modes. The getters read the frame at frameIndex, so after a step they
 * describe the frame the next call will draw.
 */
package app.anim;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class AnimAction {

    private AnimFrame[] frames;
    private int frameIndex = 0;
    private byte frameCount;
    /**
     * Cleared when a one-shot mode (1 or 4 and above) wraps, which stops further steps until reset
     * sets it again.
     */
    boolean playing = true;
    int frameDelay = 100;
    boolean useEffect;
    /**
     * Time of the last step; starting at 0 means the first call on a fresh action steps at once.
     */
    long lastTime = 0L;

    /**
     * Only the frames are copied; frameIndex, playing, lastTime, frameDelay and useEffect keep
     * this object's own values.
     */
    public void copyFrom(AnimAction source) {
        this.frameCount = source.frameCount;
        this.frames = new AnimFrame[this.frameCount];
        for (int i = 0; i < this.frameCount; i++) {
            this.frames[i] = new AnimFrame();
            this.frames[i].copyFrom(source.frames[i]);
        }
    }

    /**
     * playMode 3 draws frame fixedFrame and never advances. Other modes draw the current frame and
     * then step at most once per frameDelay. Mode 0 loops and returns false. Modes 1 and 4+ play
     * once, then hold frame 0 and return true only at the wrap. Mode 2 returns true while stepping
     * and holds the last frame.
     */
    public boolean drawAndAdvance(Graphics g, int x, int y,
                            int playMode, int fixedFrame,
                            int direction, int effectType) {
        if (playMode == 3) {
            this.frames[fixedFrame].drawFrame(g, x, y, direction);
            return true;
        }

        // Draw — with the colour effect when enabled
        if (playMode < 4) {

            this.frames[this.frameIndex].drawFrame(g, x, y, direction);
        } else if (this.useEffect) {

            // In modes 4 and above with useEffect set, the play mode itself is passed as the
            // effect code, so the mode value picks the colour change.
            this.frames[this.frameIndex].drawWithEffect(g, x, y, playMode);
        } else {

            this.frames[this.frameIndex].drawFrame(g, x, y, direction);
        }

        if (effectType < 3) {
            this.frameDelay = 100;
        } else {
            this.frameDelay = 100;
        }

        // Advance frame index based on type and timing
        if (System.currentTimeMillis() - this.lastTime <= this.frameDelay) {
            return false;
        }

        this.lastTime = System.currentTimeMillis();
        // Mode 0 with three frames steps 0, 1, 2, 0 and so on; the wrap returns false like every
        // other step.
        if (playMode == 0) {
            this.frameIndex++;
            if (this.frameIndex >= this.frameCount) {
                this.frameIndex = 0;
                return false;
            }
        } else if (playMode == 1) {
            if (this.playing) {
                this.frameIndex++;
            }
            if (this.frameIndex >= this.frameCount) {
                this.frameIndex = 0;
                this.playing = false;
                return true;
            }
        } else if (playMode == 2) {
            // Once the last frame is reached, this falls through to return false and the index
            // stays there.
            if (this.frameIndex < this.frameCount - 1) {
                this.frameIndex++;
                return true;
            }
        } else if (playMode >= 4) {
            if (this.playing) {
                this.frameIndex++;
            }
            if (this.frameIndex >= this.frameCount) {
                this.frameIndex = 0;
                this.playing = false;
                return true;
            }
        }

        return false;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public int getRectHeight() {
        return frames[frameIndex].getRectHeight();
    }

    public int getRectWidth() {
        return frames[frameIndex].getRectWidth();
    }

    public int getRectX() {
        return frames[frameIndex].getRectX();
    }

    public int getRectY() {
        return frames[frameIndex].getRectY();
    }

    public int getInfoA() {
        return frames[frameIndex].getInfoA();
    }

    public int getInfoD() {
        return frames[frameIndex].getInfoD();
    }

    public int getInfoC() {
        return frames[frameIndex].getInfoC();
    }

    public int getInfoB() {
        return frames[frameIndex].getInfoB();
    }

    public int getExtraA() {
        return frames[frameIndex].getExtraA();
    }

    public int getExtraD() {
        return frames[frameIndex].getExtraD();
    }

    public int getExtraC() {
        return frames[frameIndex].getExtraC();
    }

    public int getExtraB() {
        return frames[frameIndex].getExtraB();
    }

    /**
     * AnimFrame.load catches its own read errors, so this handler only sees a failure reading the
     * count byte; then frames keeps its earlier value.
     */
    public void load(DataInputStream is) {
        try {
            frameCount = is.readByte();
            frames = new AnimFrame[frameCount];

            for (int i = 0; i < frameCount; i++) {
                frames[i] = new AnimFrame();
                frames[i].load(is);
            }

        } catch (IOException e) {
            System.out.println(
                    (new StringBuffer()).append(e)
                            .append("error in Action.loadFrame").toString());
        }
    }

    /**
     * lastTime is kept, so the first step after a reset still waits out the delay from the
     * previous step.
     */
    public void reset() {
        frameIndex = 0;
        playing = true;
    }
}

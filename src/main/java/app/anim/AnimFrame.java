package app.anim;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.sprite.GameResources;
import elrofen.DrawUtil;

/**
 * Frame data — a set of image pieces plus rectangle, info and extra values.
 * Provides drawing with a colour effect or in normal mode, and data loading from a {@link DataInputStream}.
 */
public class AnimFrame {

    /** Number of rectangles (x, y, width, height) */
    private byte rectCount;
    /** Number of extra value groups */
    private byte extraCount;
    /** Number of info value groups */
    private byte infoCount;
    /** Image piece count */
    private byte pieceCount;
    /**
     * The rectangle arrays stay unset while rectCount is 0. The getters below check the count
     * before indexing.
     */
    private int[] rectHs;
    private int[] rectWs;
    private int[] rectXs;
    private int[] rectYs;
    /**
     * Added to every piece position when drawing.
     */
    private int originX;
    private int originY;
    /** Per-piece X offset within the entity */
    private int[] offsetXs;
    /** Per-piece Y offset within the entity */
    private int[] offsetYs;
    /** Per-piece source X (pixels) on the resource sprite sheet */
    private int[] srcXs;
    /** Per-piece source Y (pixels) on the resource sprite sheet */
    private int[] srcYs;
    /** Per-piece width */
    private int[] widths;
    /** Per-piece height */
    private int[] heights;

    /** Per-piece image index ({@link GameResources#roleImages}) */
    private byte[] imageIndices;

    // ----------------------------------------------------------------
    // Extra data fields
    // ----------------------------------------------------------------
    /** Extra value A */
    private int[] extraA;
    /** Extra value B */
    private int[] extraB;
    /** Extra value C */
    private int[] extraC;
    /** Extra value D */
    private int[] extraD;

    // ----------------------------------------------------------------
    // Info data fields
    // ----------------------------------------------------------------
    /** Info value a */
    private int[] infoA;
    /** Info value b */
    private int[] infoB;
    /** Info value c */
    private int[] infoC;
    /** Info value d */
    private int[] infoD;


    // ================================================================
    // Copying
    // ================================================================

    /**
     * Copy data from source frame — called from {@link AnimAction#copyFrom}.
     * The extra arrays are shared with the source; all others are copied.
     */
    public void copyFrom(AnimFrame source) {
        this.originX = source.originX;
        this.originY = source.originY;

        // The piece arrays are freshly allocated and filled element by element, so changing this
        // frame's pieces leaves the source untouched.
        this.pieceCount = source.pieceCount;
        this.imageIndices = new byte[this.pieceCount];
        this.offsetXs = new int[this.pieceCount];
        this.offsetYs = new int[this.pieceCount];
        this.srcXs = new int[this.pieceCount];
        this.srcYs = new int[this.pieceCount];
        this.widths = new int[this.pieceCount];
        this.heights = new int[this.pieceCount];

        for (int i = 0; i < this.pieceCount; i++) {
            this.imageIndices[i] = source.imageIndices[i];
            this.offsetXs[i] = source.offsetXs[i];
            this.offsetYs[i] = source.offsetYs[i];
            this.srcXs[i] = source.srcXs[i];
            this.srcYs[i] = source.srcYs[i];
            this.widths[i] = source.widths[i];
            this.heights[i] = source.heights[i];
        }

        this.rectCount = source.rectCount;
        this.rectXs = new int[this.rectCount];
        this.rectYs = new int[this.rectCount];
        this.rectWs = new int[this.rectCount];
        this.rectHs = new int[this.rectCount];

        for (int i = 0; i < this.rectCount; i++) {
            this.rectXs[i] = source.rectXs[i];
            this.rectYs[i] = source.rectYs[i];
            this.rectWs[i] = source.rectWs[i];
            this.rectHs[i] = source.rectHs[i];
        }

        this.infoCount = source.infoCount;
        // With infoCount 0, the info arrays keep what this frame held before, and the loop below
        // does not run.
        if (infoCount > 0) {
            this.infoA = new int[this.infoCount];
            this.infoB = new int[this.infoCount];
            this.infoC = new int[this.infoCount];
            this.infoD = new int[this.infoCount];
        }
        for (int i = 0; i < this.infoCount; i++) {
            this.infoA[i] = source.infoA[i];
            this.infoB[i] = source.infoB[i];
            this.infoC[i] = source.infoC[i];
            this.infoD[i] = source.infoD[i];
        }

        this.extraCount = source.extraCount;
        if (extraCount > 0) {
            this.extraA = source.extraA;
            this.extraB = source.extraB;
            this.extraC = source.extraC;
            this.extraD = source.extraD;
        }
        for (int i = 0; i < this.extraCount; i++) {
            this.extraA[i] = source.extraA[i];
            this.extraB[i] = source.extraB[i];
            this.extraC[i] = source.extraC[i];
            this.extraD[i] = source.extraD[i];
        }

    }

    // ================================================================
    // Drawing
    // ================================================================

    /**
     * Colour effect mode.
     * Applies a per-pixel colour change based on effect type:
     *
     *   effectType == 4:     +65 on each channel, clamped to 255
     *   (effectType & 0x10): green value set to 255
     *   (effectType & 0x20): +100 on each channel, clamped to 255
     *   (effectType & 0x40): -165 on each channel, clamped at 0
     *   (effectType & 0x80): red value set to 255
     *
     * The adjusted channels replace the pixel's colour; its alpha is kept.
     */
    public void drawWithEffect(Graphics g, int startX, int startY, int effectType) {
        // The clip is set to a fixed 240 by 320 area from the origin, replacing any clip the
        // caller set.
        g.setClip(0, 0, 240, 320);

        for (int i = 0; i < this.pieceCount; i++) {
            int drawX = startX + originX + offsetXs[i];
            int drawY = startY + originY + offsetYs[i];

            // Read the piece sprite into an RGB array
            int numPixels = widths[i] * heights[i];
            // One int per pixel, in rows of widths[i]. For example, a 16 by 24 piece needs 384
            // ints. The buffer is allocated again for every piece on every call.
            int[] pixels = new int[numPixels];
            // This path does not load images lazily, so the image at imageIndices[i] must already
            // be in roleImages.
            GameResources.roleImages[imageIndices[i]].getRGB(
                    pixels, 0, widths[i],
                    srcXs[i], srcYs[i],
                    widths[i], heights[i]);

            // Apply color effect per pixel
            for (int j = 0; j < pixels.length; j++) {
                int alpha = pixels[j] & 0xFF000000;
                // Each channel is taken out as a value from 0 to 255.
                int r = (pixels[j] & 0xFF0000) >> 16;
                int greenChannel = (pixels[j] & 0xFF00) >> 8;
                int b = pixels[j] & 0xFF;

                // Effect 4: +65 on all channels (clamped to 255)
                if (effectType == 4) {
                    r += 65;
                    if (r >= 255) r = 255;
                    greenChannel += 65;
                    if (greenChannel >= 255) greenChannel = 255;
                    b += 65;
                    if (b >= 255) b = 255;
                }

                // Effect 0x10: set green value to 255
                if ((effectType & 0x10) > 0) {
                    greenChannel = 255;
                }

                // Effect 0x20: +100 brightness on all channels (clamped to 255)
                if ((effectType & 0x20) > 0) {
                    r += 100;
                    if (r >= 255) r = 255;
                    greenChannel += 100;
                    if (greenChannel >= 255) greenChannel = 255;
                    b += 100;
                    if (b >= 255) b = 255;
                }

                // Effect 0x40: -165 brightness on all channels (min 0)
                if ((effectType & 0x40) > 0) {
                    int rNew = r - 165;
                    if (rNew < 0) rNew = 0;
                    int gNew = greenChannel - 165;
                    if (gNew < 0) gNew = 0;
                    b -= 165;
                    if (b < 0) b = 0;
                    r = rNew;
                    greenChannel = gNew;
                }

                // Effect 0x80: set red value to 255
                if ((effectType & 0x80) > 0) {
                    r = 0xFF;
                }

                // The adjusted channels go back into their bytes under the original alpha
                pixels[j] = alpha | r << 16 | greenChannel << 8 | b;
            }

            // processAlpha is true, so the alpha bits in pixels are honoured when drawing.
            g.drawRGB(pixels, 0, widths[i],
                    drawX, drawY,
                    widths[i], heights[i], true);
        }
    }

    /**
     * Normal mode.
     * Direction 0 draws the pieces as stored; any other direction mirrors them around originX.
     * Loads piece images lazily.
     */
    public void drawFrame(Graphics g, int startX, int startY, int direction) {
        try {
            if (direction == 0) {
                // No flip
                for (int i = 0; i < pieceCount; i++) {
                    int drawX = startX + originX + offsetXs[i];
                    int drawY = startY + originY + offsetYs[i];
                    // Images are loaded from roleImageNames on first use and cached in the
                    // shared roleImages table. Every frame using the same index shares one image.
                    if (GameResources.roleImages[imageIndices[i]] == null) {
                        GameResources.roleImages[imageIndices[i]] =
                                DrawUtil.loadImage(GameResources.roleImageNames[imageIndices[i]]);
                    }
                    DrawUtil.drawImageClipped(g,
                            GameResources.roleImages[imageIndices[i]],
                            srcXs[i], srcYs[i], widths[i], heights[i],
                            drawX, drawY);
                }
            } else {
                // Flip horizontally around originX
                for (int i = 0; i < pieceCount; i++) {
                    // Mirrors the piece span around originX. For example, originX 10, offset 4 and
                    // width 6 cover 4 to 10, which mirrors to 10 to 16, so flippedOffsetX is 10.
                    int flippedOffsetX = originX - offsetXs[i] - widths[i] + originX;
                    int drawX = startX + originX + flippedOffsetX;
                    int drawY = startY + originY + offsetYs[i];
                    if (GameResources.roleImages[imageIndices[i]] == null) {
                        GameResources.roleImages[imageIndices[i]] =
                                DrawUtil.loadImage(GameResources.roleImageNames[imageIndices[i]]);
                    }
                    DrawUtil.drawImageRegion(g,
                            GameResources.roleImages[imageIndices[i]],
                            srcXs[i], srcYs[i], widths[i], heights[i],
                            drawX, drawY, 1);
                }
            }
        } catch (Exception e) {
            System.out.println(
                    (new StringBuffer()).append(e)
                            .append("error in FRAME.drawFrame=imgID[i]]=").toString());
        }
    }

    // ================================================================
    // Data accessors — first entry, or 0 when there is none
    // ================================================================

    public int getRectHeight() {
        return rectCount < 1 ? 0 : rectHs[0];
    }

    public int getRectWidth() {
        return rectCount < 1 ? 0 : rectWs[0];
    }

    public int getRectX() {
        return rectCount < 1 ? 0 : rectXs[0];
    }

    public int getRectY() {
        return rectCount < 1 ? 0 : rectYs[0];
    }

    public int getInfoA() {
        return infoCount < 1 ? 0 : infoA[0];
    }

    public int getInfoD() {
        return infoCount < 1 ? 0 : infoD[0];
    }

    public int getInfoC() {
        return infoCount < 1 ? 0 : infoC[0];
    }

    public int getInfoB() {
        return infoCount < 1 ? 0 : infoB[0];
    }

    public int getExtraA() {
        return extraCount < 1 ? 0 : extraA[0];
    }

    public int getExtraD() {
        return extraCount < 1 ? 0 : extraD[0];
    }

    public int getExtraC() {
        return extraCount < 1 ? 0 : extraC[0];
    }

    public int getExtraB() {
        return extraCount < 1 ? 0 : extraB[0];
    }

    // ================================================================
    // Data loading — binary format:
    //
    //   [1: pieceCount] [4: originX] [4: originY]
    //   for each piece (pieceCount times):
    //     [1: imgID] [4: offsetX] [4: offsetY] [4: srcX] [4: srcY] [4: width] [4: height]
    //   [1: rectCount]
    //   for each rect (rectCount times):
    //     [4: rectX] [4: rectY] [4: rectWidth] [4: rectHeight]
    //   [1: infoCount]
    //   for each info (infoCount times):
    //     [4: infoA] [4: infoB] [4: infoC] [4: infoD]  (16 bytes)
    //   [1: extraCount]
    //   for each extra (extraCount times):
    //     [4: extraA] [4: extraB] [4: extraC] [4: extraD]  (16 bytes)
    // ================================================================

    public void load(DataInputStream is) {
        try {
            // Sections must be read in exactly the layout order above. Each count is a signed byte
            // that comes before its entries.
            pieceCount = is.readByte();
            originX = is.readInt();
            originY = is.readInt();

            imageIndices = new byte[pieceCount];
            offsetXs = new int[pieceCount];
            offsetYs = new int[pieceCount];
            srcXs = new int[pieceCount];
            srcYs = new int[pieceCount];
            widths = new int[pieceCount];
            heights = new int[pieceCount];

            for (int i = 0; i < pieceCount; i++) {
                imageIndices[i] = is.readByte();
                offsetXs[i] = is.readInt();
                offsetYs[i] = is.readInt();
                srcXs[i] = is.readInt();
                srcYs[i] = is.readInt();
                widths[i] = is.readInt();
                heights[i] = is.readInt();
            }

            rectCount = is.readByte();
            // Arrays are allocated only for a positive count. With 0, arrays from an earlier load
            // stay in place, but every getter checks the count first.
            if (rectCount > 0) {
                rectXs = new int[rectCount];
                rectYs = new int[rectCount];
                rectWs = new int[rectCount];
                rectHs = new int[rectCount];
            }
            for (int i = 0; i < rectCount; i++) {
                rectXs[i] = is.readInt();
                rectYs[i] = is.readInt();
                rectWs[i] = is.readInt();
                rectHs[i] = is.readInt();
            }

            infoCount = is.readByte();
            if (infoCount > 0) {
                infoA = new int[infoCount];
                infoB = new int[infoCount];
                infoC = new int[infoCount];
                infoD = new int[infoCount];
            }
            for (int i = 0; i < infoCount; i++) {
                infoA[i] = is.readInt();
                infoB[i] = is.readInt();
                infoC[i] = is.readInt();
                infoD[i] = is.readInt();
            }

            extraCount = is.readByte();
            if (extraCount > 0) {
                extraA = new int[extraCount];
                extraB = new int[extraCount];
                extraC = new int[extraCount];
                extraD = new int[extraCount];
            }
            for (int i = 0; i < extraCount; i++) {
                extraA[i] = is.readInt();
                extraB[i] = is.readInt();
                extraC[i] = is.readInt();
                extraD[i] = is.readInt();
            }

        } catch (IOException e) {
            System.out.println(
                    (new StringBuffer()).append(e)
                            .append("error in Frame.loadFrame").toString());
        }
    }
}

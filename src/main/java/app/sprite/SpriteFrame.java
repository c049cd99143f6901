/*
 * Holds one frame made of image pieces cut from the shared map sheets, plus a duration, a block
 * flag and a block rectangle read from the stream. Each piece's sub-image is created on its first
 * draw, loading the sheet through GameResources if needed, and kept for later draws.
 */
package app.sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame {


    private byte count;
    private byte blockFlag;
    private byte duration;

    private int startIndex;
    private int extraInt;

    private Image[] images;

    private int[] dataIndices;

    private int[] offsetXs;
    private int[] offsetYs;

    private int[] srcXs;
    private int[] srcYs;

    private int[] widths;
    private int[] heights;

    private int originX;
    private int originY;

    private int blockX;
    private int blockY;

    private int blockWidth;
    private int blockHeight;

    private int spareCount;

    private int spareIndex = 0;

    /**
     * Duration 1 stays if load fails before reading it, so AnimPlayer then holds the frame for 100
     * ms.
     */
    public SpriteFrame() {
        startIndex = 0;
        duration = 1;
    }


    public void draw(Graphics g, int x, int y, int flip) {
        for (int i = 0; i < count; i++) {
            // A null image marks a piece not yet cut; load allocates a fresh array, so a reload
            // recuts every piece.
            if (images[i] == null) {
                // Load data if needed
                if (GameResources.mapImages[dataIndices[i]] == null) {
                    GameResources.loadImage(dataIndices[i]);
                }
                images[i] = Image.createImage(
                        GameResources.mapImages[dataIndices[i]],
                        srcXs[i], srcYs[i], widths[i], heights[i], 0);
            }
            // Anchor 0 places each piece by its top-left corner at the given point plus its
            // offset.
            g.drawImage(images[i], x + offsetXs[i], y + offsetYs[i], 0);
        }

    }

    public byte getBlockFlag() {
        return blockFlag;
    }

    public int getBlockX() {
        return blockX;
    }

    public int getBlockY() {
        return blockY;
    }

    public int getBlockHeight() {
        return blockHeight;
    }

    public int getBlockWidth() {
        return blockWidth;
    }


    public byte getDuration() {
        return duration;
    }

    /**
     * Both piece getters read the first piece and throw when the frame has none.
     */
    public int getPieceHeight() {
        return heights[0];
    }

    public int getPieceWidth() {
        return widths[0];
    }

    /**
     * Layout: a count byte; originX, originY and extraInt ints; duration and blockFlag bytes;
     * blockX, blockY, blockWidth and blockHeight ints; then seven ints per piece. Any
     * exception is swallowed, which can leave a partly filled frame.
     */
    public void load(DataInputStream dataInputStream) {
        try {
            this.count = dataInputStream.readByte();


            // Allocating before the header reads means a stream that ends early leaves the arrays
            // sized but zero-filled.
            this.images = new Image[this.count];
            this.dataIndices = new int[this.count];
            this.offsetXs = new int[this.count];
            this.offsetYs = new int[this.count];
            this.srcXs = new int[this.count];
            this.srcYs = new int[this.count];
            this.widths = new int[this.count];
            this.heights = new int[this.count];

            // draw does not use originX, originY, extraInt or the block values; it places pieces
            // by their offsets alone.
            this.originX = dataInputStream.readInt();
            this.originY = dataInputStream.readInt();
            this.extraInt = dataInputStream.readInt();

            this.duration = dataInputStream.readByte();
            this.blockFlag = dataInputStream.readByte();

            this.blockX = dataInputStream.readInt();
            this.blockY = dataInputStream.readInt();

            this.blockWidth = dataInputStream.readInt();
            this.blockHeight = dataInputStream.readInt();

            for (int i = 0; i < count; i++) {
                this.dataIndices[i] = dataInputStream.readInt();
                this.offsetXs[i] = dataInputStream.readInt();
                this.offsetYs[i] = dataInputStream.readInt();
                this.srcXs[i] = dataInputStream.readInt();
                this.srcYs[i] = dataInputStream.readInt();
                this.widths[i] = dataInputStream.readInt();
                this.heights[i] = dataInputStream.readInt();
            }
        } catch (Exception ignored) {
        }
    }
}

/*
 * Holds one rectangle of a shared map sheet, read from the stream as seven ints, and draws it as a
 * sub-image that is cut on first draw and kept.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSlice {

    private int width;
    private int height;

    private int srcX;
    private int srcY;

    private int dataIndex;
    private int flag;
    private int extra;

    private Image image;

    public void draw(Graphics g, int x, int y) {
        if (image == null) {
            createImage();
        }
        g.drawImage(image, x, y, 0);
    }

    /**
     * Loads the sheet through GameResources first when it is missing; calling this again recuts
     * the image from the current fields.
     */
    public void createImage() {
        if (GameResources.mapImages[dataIndex] == null) {
            GameResources.loadImage(dataIndex);
        }
        image = Image.createImage(GameResources.mapImages[dataIndex], srcX, srcY, width, height, 0);
    }

    /**
     * Order: sheet index, flag, extra, then srcX, srcY, width and height; a read error is printed
     * and leaves the later fields unchanged.
     */
    public void load(DataInputStream dataInputStream) {
        try {
            dataIndex = dataInputStream.readInt();
            flag = dataInputStream.readInt();
            extra = dataInputStream.readInt();

            srcX = dataInputStream.readInt();
            srcY = dataInputStream.readInt();
            width = dataInputStream.readInt();
            height = dataInputStream.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

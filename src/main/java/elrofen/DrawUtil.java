/*
 * Shared drawing helpers and global settings for the game: outlined text, image drawing limited to
 * a clip rectangle, and PNG loading from the /res/ folder. The class also holds layout constants,
 * key codes, mode numbers and mutable static fields that any class in the program can read and
 * change. All drawing helpers change the colour or clip of the Graphics they receive and leave it
 * that way.
 */
package elrofen;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawUtil {


    public static int colorBlue = 0x0000FF;
    public static final int anchorNone = 0x00;
    public static final int anchorHCenter = Graphics.HCENTER;
    public static final int anchorVCenter = Graphics.VCENTER;
    public static final int anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
    public static final int anchorLeft = Graphics.LEFT;
    // Anchor used for the stroked text outline and fill
    public static int textAnchor = Graphics.LEFT | Graphics.BOTTOM;
    public static int colorRed = 0xFF0000;
    public static int colorGreen = 0x00FF00;
    public static int colorBlack = 0x000000;
    public static int colorGray = 0xAAAAAA;
    public static int colorWhite = 0xFFFFFF;
    public static final int valueMissing = -122;
    public static final int valueNone = -100;

    /**
     * Draws the text four times in the outline colour, shifted one pixel right, left, down and up,
     * then draws the main colour on top; the main pass must come last or the outline would cover
     * it. Anchor 0 is treated by MIDP as TOP|LEFT, so (x, y) is the text's top-left corner.
     */
    public static void drawStrokedText(Graphics g, String text, int color, int outlineColor, int x, int y, int unused) {
	g.setColor(outlineColor);
	g.drawString(text, x + 1, y, 0);
	g.drawString(text, x - 1, y, 0);
	g.drawString(text, x, y + 1, 0);
	g.drawString(text, x, y - 1, 0);
	g.setColor(color);
	g.drawString(text, x, y, 0);
    }

    /**
     * Same four-offset outline as drawStrokedText, but every pass uses the shared textAnchor, so
     * callers can change alignment for all calls by setting that field.
     */
    public static void drawStrokedTextAnchored(Graphics g, String text, int color, int outlineColor, int x, int y) {
	g.setColor(outlineColor);
	g.drawString(text, x + 1, y, textAnchor);
	g.drawString(text, x - 1, y, textAnchor);
	g.drawString(text, x, y + 1, textAnchor);
	g.drawString(text, x, y - 1, textAnchor);
	g.setColor(color);
	g.drawString(text, x, y, textAnchor);
    }

    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY, int unused) {
	// The clip stays set after return, so later drawing on g is limited to this rectangle until
	// the caller resets it.
	g.setClip(destX, destY, width, height);
	// Transform 2 is MIDP's Sprite.TRANS_MIRROR, so the region is drawn flipped left to right.
	g.drawRegion(image, srcX, srcY, width, height, 2, destX, destY, 0);
    }

    public static void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
	g.setClip(destX, destY, width, height);
	// Shifts the whole image so that source point (srcX, srcY) lands on (destX, destY), and the
	// clip hides the rest; e.g. srcX 32 and destX 100 draw the image at x 68.
	g.drawImage(image, destX - srcX, destY - srcY, 0);
    }

    /**
     * Tries "/res/<name>.png" first, then "/res/<name>" as given. Returns null when both fail, and
     * only the second failure is printed.
     */
    public static Image loadImage(String name) {
	Image image = null;

	try {
	    image = Image.createImage(new StringBuffer("/res/").append(name).append(".png").toString());
	} catch (IOException ignored) {
	}

	if (image == null) {
	    try {
		image = Image.createImage(new StringBuffer("/res/").append(name).toString());
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}

	return image;
    }

    public static final int screenWidth = 320;
    public static final int textAreaWidth = 240;
    public static final int rowHeight = 23;
    public static final int pageSize = 6;
    public static final int pageIndexMax = pageSize - 1;
    public static final int listSize = 7;
    public static final int columnCount = 5;
    public static final int rowCount = 4;
    public static final int stepSize = 1;
    public static final int iconSize = 2;
    public static final int iconSpacing = 3;
    public static final int spacingNarrow = 12;
    public static final int spacingWide = 11;
    public static final int margin = 10;
    public static final int keyPound = Canvas.KEY_POUND;
    public static final int keyStar = Canvas.KEY_STAR;
    public static final int keyNum0 = Canvas.KEY_NUM0;
    public static final int keyNum1 = Canvas.KEY_NUM1;
    public static final int keyNum2 = Canvas.KEY_NUM2;
    public static final int keyNum3 = Canvas.KEY_NUM3;
    public static final int keyNum4 = Canvas.KEY_NUM4;
    public static final int keyNum5 = Canvas.KEY_NUM5;
    public static final int keyNum6 = Canvas.KEY_NUM6;
    public static final int keyNum7 = Canvas.KEY_NUM7;
    public static final int keyNum8 = Canvas.KEY_NUM8;
    public static final int keyNum9 = Canvas.KEY_NUM9;
    /**
     * Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int modeNone = 0x00;
    public static final int modeStart = 0x01;
    public static final int modeLoad = 0x02;
    public static final int modePlay = 0x03;
    public static final int modePause = 0x04;
    public static final int modeOver = 5;
    public static final int modeResult = 6;
    public static final int modeExit = 0x07;
    public static final String resourceTag = "t0";
    public static int encounterRowLength = 4;

    public static byte selectedSaveSlot;
    public static byte[] slotFilled = new byte[4];
    public static int partyMoveSpeed = 4;
    public static int charWidth = font.charWidth('我');
    public static int cellWidth = charWidth;
    /**
     * Integer division runs first: with charWidth 12, 240 / 12 = 20, then 20 * 2 - 2 = 38.
     */
    public static int charsPerLine = 240 / font.charWidth('我') * 2 - 2;
    public static int colorCream = 0xEFE70C;
    public static boolean loadingPending = false;
    public static boolean showTileMarkers = false;
    public static int lineLimit = 24;
    /**
     * One pixel is added so consecutive lines do not touch.
     */
    public static int lineHeight = font.getHeight() + 1;
    public static int screenState = 4;
    public static int heroFacing = 0;
    public static int scrollOffset = 0;
    public static int accentColor = 0x00CCCCCC;
    public static int colorPurple = 0x00A818F5;

}

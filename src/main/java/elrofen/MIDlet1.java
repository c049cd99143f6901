/*
 * Application entry point. It builds the game canvas, keeps itself in a static field so that
 * exitApp can be called from anywhere, and shows the canvas full screen.
 */
package elrofen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet {

    ElrofenCanvas mainScreen;

    static MIDlet1 instance;

    public MIDlet1() {
	this.mainScreen = new ElrofenCanvas();
	instance = this;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    /**
     * The static instance is set to null, so a second call throws NullPointerException.
     */
    public static void exitApp() {
	instance.destroyApp(true);
	instance.notifyDestroyed();
	instance = null;
    }

    public void startApp() {
	this.mainScreen.setFullScreenMode(true);
	Display.getDisplay(this).setCurrent(this.mainScreen);
    }

}

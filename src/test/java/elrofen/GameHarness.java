package elrofen;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet1 in MicroEmulator's headless mode inside the test JVM. Headless.main returns
 * once startApp has run (it does not block or exit), so every start() builds a fresh MIDlet1 and
 * canvas; DrawUtil's statics carry over, but the canvas constructor resets screenState to 7.
 */
public class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public final MIDlet midlet;
    public final ElrofenCanvas canvas;
    private final Image image = Image.createImage(240, 320);
    private final int[] pixels = new int[240 * 320];

    private GameHarness(MIDlet midlet, ElrofenCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    public static GameHarness start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                                    "--resizableDevice", "240", "320", "elrofen.MIDlet1"});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && !(Display.getDisplay(m).getCurrent() instanceof ElrofenCanvas); i++) {
            sleep(10);   // setCurrent reaches the display through the emulator's event thread
        }
        if (!(m instanceof MIDlet1) || !(Display.getDisplay(m).getCurrent() instanceof ElrofenCanvas)) {
            throw new IllegalStateException("MIDlet1 did not start: " + m);
        }
        return new GameHarness(m, (ElrofenCanvas) Display.getDisplay(m).getCurrent());
    }

    /**
     * From the title: the sound prompt answered (Enter yes, F2 no), 開始, a key skips the intro,
     * then Enter closes the opening script's dialogs until the hero is under the player's keys.
     */
    public static GameHarness newGame(boolean sound) {
        GameHarness h = start();
        if (!h.waitUntil(() -> DrawUtil.screenState == 3, 8000)) {
            throw new IllegalStateException("no title menu");
        }
        h.press(sound ? FIRE : SOFT2);
        h.press(FIRE);
        h.waitUntil(() -> (Boolean) get(h.canvas, "showIntro"), 2000);
        h.press(FIRE);
        if (!h.waitUntil(() -> h.canvas.game != null && DrawUtil.screenState == 0
                && (!h.canvas.game.isParsing() || h.pressAfter(FIRE, 100)), 10000)) {
            throw new IllegalStateException("the opening script did not end");
        }
        return h;
    }

    boolean pressAfter(int key, long ms) {
        sleep(ms);
        press(key);
        return false;
    }

    /** Reads a field that the game keeps private or package-private. */
    public static Object get(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object o, String name, Object value) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases a key code (arrows -1..-4, fire -5, soft keys -6/-7, or '0'..'9'). */
    public void press(int key) {
        onEventThread(() -> {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        });
    }

    /** Holds a key down (keyPressed only); on the map the hero walks until release(key). */
    public void hold(int key) {
        onEventThread(() -> canvas.keyPressed(key));
    }

    public void release(int key) {
        onEventThread(() -> canvas.keyReleased(key));
    }

    /** Polls the condition; the game advances by itself (its thread repaints, and paint runs the screens). */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        for (long end = System.currentTimeMillis() + timeoutMs; !condition.getAsBoolean(); sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** Paints one frame into an off-screen image, past paint()'s 30 ms throttle. */
    public GameHarness screen() {
        onEventThread(() -> {
            canvas.lastPaintStart = 0;
            canvas.paint(image.getGraphics());
        });
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return this;
    }

    /** Runs r on the emulator's event thread, where it also delivers keys and paints. */
    private void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread stalled");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RGB of the last painted frame. */
    public int pixel(int x, int y) {
        return pixels[y * 240 + x] & 0xFFFFFF;
    }

    public boolean shows(int rgb) {
        for (int p : pixels) {
            if ((p & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    /**
     * How far apart, left to right, the painted pixels near this colour lie (negative: none); near,
     * as text drawn antialiased is.
     */
    public int span(int rgb) {
        int left = 240, right = -1;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 64 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 64
                    && Math.abs((p & 255) - (rgb & 255)) < 64) {
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
            }
        }
        return right - left;
    }

    public int[] snapshot() {
        return pixels.clone();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

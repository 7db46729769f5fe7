import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MainMidlet in MicroEmulator's headless mode, in this JVM, and works its canvas
 * as the phone does: a painter thread paints the shown canvas into a 176x208 screen image once a
 * frame (headless MicroEmulator never paints by itself), and keys go to keyPressed/keyReleased.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Image screen;
    static volatile Throwable paintError;
    private static GameCanvas game;
    private static Thread loop;

    /** Starts the MIDlet and returns once the game canvas asks whether to play music. */
    static GameCanvas start() throws Exception {
        if (game != null)
            return game;
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "176", "208", "MainMidlet"})).start();
        // Display.getDisplay makes a Display on its first call: the painter's first call must
        // come after the MIDlet's own, else the splash shows on a Display nobody paints.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null, 20000);
        screen = Image.createImage(176, 208);
        Thread painter = new Thread(() -> {
            Graphics g = screen.getGraphics();
            while (true) {
                try {
                    if (!betweenFrames()) {
                        Thread.sleep(3);
                        continue;
                    }
                    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                    Displayable shown = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
                    if (shown instanceof GameCanvas) {
                        g.setClip(0, 0, 176, 208);
                        ((GameCanvas) shown).paint(g);
                    }
                    Thread.sleep(30);
                } catch (Throwable t) {
                    paintError = t;
                }
            }
        });
        painter.setDaemon(true);
        painter.start();
        waitUntil(() -> shown() != null && shown().state == 12 && scene(shown()).bannerStep == 10, 20000);
        game = shown();
        return game;
    }

    /**
     * True while the canvas's thread sleeps between its frames. The emulator paints within the
     * frame (repaint, serviceRepaints); painting beside it would catch a screen change half made
     * or two paints at once.
     */
    private static boolean betweenFrames() {
        if (loop == null || !loop.isAlive())
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement f : t.getValue())
                    if (f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run"))
                        loop = t.getKey();
        if (loop == null)
            return true;
        StackTraceElement[] now = loop.getStackTrace();
        return now.length > 0 && now[0].getMethodName().equals("sleep");
    }

    static GameCanvas shown() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Displayable d = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
        return d instanceof GameCanvas && scene((GameCanvas) d) != null ? (GameCanvas) d : null;
    }

    static GameScene scene(GameCanvas canvas) {
        return (GameScene) get(canvas, "scene");
    }

    static GameScene scene() {
        return scene(game);
    }

    /** A private field of the canvas, read as the tests need it. */
    static Object get(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void press(int key) throws Exception {
        game.keyPressed(key);
        Thread.sleep(100);
        game.keyReleased(key);
        Thread.sleep(100);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys)
            press(key);
    }

    static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The colour of one pixel of the last painted frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}

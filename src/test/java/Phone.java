import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import java.awt.image.BufferedImage;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real MainMidlet in MicroEmulator's headless mode, in this JVM, and works its canvas
 * as the phone does: keys go to keyPressed/keyReleased, and the emulator paints each repaint into
 * its display image, which screen() returns.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static GameCanvas game;
    private static boolean launched;

    /** Starts the MIDlet and returns once the game canvas asks whether to play music. */
    static GameCanvas start() throws Exception {
        if (!launched)
            launch();
        waitUntil(() -> shown() != null && shown().state == 12 && scene(shown()).bannerStep == 10, 20000);
        game = shown();
        return game;
    }

    /**
     * Starts the MIDlet, answers the music prompt with no, starts a new game and pages its opening
     * text with confirm; returns the scene in the field.
     */
    static GameScene newGame() throws Exception {
        GameCanvas canvas = start();
        press(RIGHT_SOFT);
        waitUntil(() -> canvas.state == 60, 3000);
        press(FIRE);
        GameScene scene = scene();
        waitUntil(() -> canvas.state == 30 && canvas.loadingTick == 0 && scene.host != null && scene.host.inOpening, 20000);
        for (int i = 0; i < 10 && scene.host.inOpening; i++)
            press(FIRE);
        return scene;
    }

    /** Starts the MIDlet and returns at once. */
    static void launch() throws Exception {
        launched = true;
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "176", "208", "MainMidlet"})).start();
        // Display.getDisplay makes a Display on its first call: the tests' first call must come
        // after the MIDlet's own, else the splash shows on a Display nobody paints.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null, 20000);
    }

    /** Hides and shows the game as the emulator does when its window is minimised and restored. */
    static void hideAndShow() throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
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
        return get(owner.getClass(), owner, name);
    }

    static Object get(Class<?> type, Object owner, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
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

    /** The last painted frame, or null before the first paint. */
    static BufferedImage screen() {
        EmulatorContext context = (EmulatorContext) get(Common.class, MIDletBridge.getMicroEmulator(), "emulatorContext");
        J2SEMutableImage image = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    /** The colour of one pixel of the last painted frame. */
    static int pixel(int x, int y) {
        return screen().getRGB(x, y) & 0xffffff;
    }

    /** The error shown by the canvas's error screen (state 9999), or null. */
    static String error() {
        return game.state == 9999 ? (String) get(game, "message") : null;
    }
}

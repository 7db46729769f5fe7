import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the real MainMidlet in MicroEmulator's headless mode, in this JVM, and works its canvas
 * as the phone does: MicroEmulator's event thread paints the shown canvas once a frame, each
 * picture is copied into a 176x208 screen image, and keys go to keyPressed/keyReleased.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Image screen;
    static volatile Throwable paintError;
    private static GameCanvas game;

    /** Starts the MIDlet and returns once the game canvas asks whether to play music. */
    static GameCanvas start() throws Exception {
        if (game != null)
            return game;
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "176", "208", "MainMidlet"})).start();
        // Display.getDisplay makes the MIDlet's Display on first use, unsynchronized: let the
        // MIDlet's startApp make it before anything here asks for it, or there are two.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null && MainMidlet.startCount > 0, 20000);
        screen = Image.createImage(176, 208);
        // A second painter thread would race the game loop and the event thread (the splash
        // decodes a string a paint); a paint exception sends the canvas to state 9999.
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        ((EmulatorContext) get(display, "context")).getDisplayComponent().addDisplayRepaintListener(picture -> {
            screen.getGraphics().drawImage((Image) picture, 0, 0, Graphics.TOP | Graphics.LEFT);
            GameCanvas canvas = shown();
            if (canvas != null && canvas.state == 9999)
                paintError = new AssertionError(get(canvas, "message"));
        });
        waitUntil(() -> shown() != null && shown().state == 12 && scene(shown()).bannerStep == 10, 20000);
        game = shown();
        return game;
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

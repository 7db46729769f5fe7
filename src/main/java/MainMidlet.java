/*
 * Links the MIDlet lifecycle to the game canvas. The first startApp builds a bootstrap GameCanvas
 * and starts its thread. The canvas field is set only by createCanvas, and until then pause and
 * resume do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    private GameCanvas canvas;
    /**
     * Static counter that sends only the first startApp to the bootstrap path; every later start
     * resumes.
     */
    public static int startCount = 0;

    public final void startApp() {
        if (startCount == 0) {
            new GameCanvas(this, 0).startThread();
            startCount++;
        } else {
            resumeGame();
        }
    }

    /** The phone hides the game (a call): the canvas pauses as when it is hidden. */
    public final void pauseApp() {
        if (canvas != null)
            canvas.hideNotify();
    }

    /**
     * Pauses the game on the canvas before notifyDestroyed, so the canvas must exist by then.
     */
    public final void destroyApp(boolean unconditional) {
        canvas.pauseGame();
        notifyDestroyed();
    }

    public void createCanvas() {
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startLoop();
    }

    public void resumeGame() {
        if (canvas != null)
            canvas.showNotify();
    }

    public void recreateCanvas() {
        createCanvas();
    }

    public void resumeCanvas() {
        resumeGame();
    }
}

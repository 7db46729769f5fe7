/*
 * Walks the title screens in the order a player meets them, one test per step, all on a single
 * MIDlet that test a launches. The tests run in name order, and each one starts from the title
 * entry the one before it left highlighted. Private canvas fields are read by name through
 * Phone.get, and the title's menu index comes from that field. Test a waits until the splash has
 * drawn, by polling a static runState and counting lit screen pixels.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end, in the order a player meets it: one MIDlet for the whole class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    private static GameCanvas canvas;

    @Test
    public void a_startShowsTheSplashThenAnswersTheMusicPromptWithNo() throws Exception {
        Phone.launch();
        // A null instance makes Phone.get read runState from the class. More than 500 non-black
        // pixels means the splash is on screen.
        Phone.waitUntil(() -> (Integer) Phone.get(GameCanvas.class, null, "runState") < 1 && litPixels() > 500, 10000);
        canvas = Phone.start();
        assertEquals("是否开始音乐?", canvas.dialogText);
        // The right soft key answers no, so the music stays off.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(() -> canvas.state == 60, 3000);
        assertFalse(canvas.musicActive);
        assertNull(Phone.error());
    }

    @Test
    public void b_titleMenuMovesAndWrapsWithLeftAndRight() throws Exception {
        assertEquals("continue is dimmed without a save", 0, canvas.saveFlags[0]);
        assertEquals(0, menuIndex());
        Phone.press(Phone.LEFT);
        // From entry 0, left wraps to entry 5, so the title menu has six entries; two rights from
        // 5 then go to 0 and 1.
        assertEquals(5, menuIndex());
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, menuIndex());
    }

    @Test
    public void c_soundBarsFillAndEmpty() throws Exception {
        Phone.press(Phone.RIGHT);
        assertEquals(2, menuIndex());
        Phone.press(Phone.FIRE);
        // Each right press raises the volume by 30 (0, 30, 60). At 60, volumeBars[1] reads 1, and
        // two lefts bring the volume back to 0.
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(60, canvas.musicPlayer.volume);
        assertEquals(1, canvas.volumeBars[1]);
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(0, canvas.musicPlayer.volume);
        assertEquals(0, canvas.volumeBars[0]);
        Phone.press(Phone.FIRE);
        // Confirming leaves the sound options.
        assertFalse((Boolean) Phone.get(canvas, "inOptions"));
    }

    @Test
    public void d_helpListWrapsAndGoesBack() throws Exception {
        // Entry 3 opens help (subState 3), whose highlighted entry is the scene's menuIndex; up
        // from 0 wraps to the last entry.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(3, Phone.get(canvas, "subState"));
        String[][] entries = (String[][]) Phone.get(canvas, "helpEntries");
        Phone.press(Phone.UP);
        assertEquals(entries.length - 1, Phone.scene().menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.scene().menuIndex);
        Phone.press('5');
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get(canvas, "subState"));
        assertNull(Phone.error());
    }

    @Test
    public void e_aboutShowsTheCompanyAndGoesBack() throws Exception {
        // Entry 4 opens the about screen (subState 2).
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(2, Phone.get(canvas, "subState"));
        assertEquals("公司信息", ((String[]) Phone.get(canvas, "aboutLines"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get(canvas, "subState"));
    }

    @Test
    public void f_exitAsksThenEnds() throws Exception {
        // Entry 5 asks before exiting (subState 5): the right soft key cancels, and after a
        // confirm reopens it, the left soft key accepts.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(5, Phone.get(canvas, "subState"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get(canvas, "subState"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get(canvas, "exitRequested"));
    }

    private static int litPixels() {
        int lit = 0;
        // Returns 0 until a screen exists.
        if (Phone.screen() == null)
            return lit;
        // A scan length of 176 reads the whole 176 × 208 screen row by row; the mask drops alpha,
        // so only pure black counts as unlit.
        int[] rgb = Phone.screen().getRGB(0, 0, 176, 208, null, 0, 176);
        for (int c : rgb)
            if ((c & 0xffffff) != 0)
                lit++;
        return lit;
    }

    private static int menuIndex() {
        // The field is a byte, so it is cast to Byte and then widened.
        return (Byte) Phone.get(canvas, "menuIndex");
    }
}

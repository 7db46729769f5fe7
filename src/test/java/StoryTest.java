/*
 * Runs one new game through the quest log, the area map, field level-ups, pause, the ending and
 * the error screen. Tests run in name order and share the canvas, scene and host captured in a_,
 * so each depends on the ones before. Some checks read pixels from the emulator's last painted
 * frame to show a screen was really drawn. h_ pauses the title menu that g_ returns to, and i_
 * breaks that menu's image so its next paint fails.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Quest log, area map, field level-ups, pause, the ending and the error screen, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    private static GameCanvas canvas;
    private static GameScene scene;
    private static Host host;

    @Test
    public void a_newGameReachesTheField() throws Exception {
        scene = Phone.newGame();
        canvas = Phone.shown();
        host = scene.host;
        // newGame leaves the scene in the field (-10), here in area 28.
        assertEquals(-10, scene.state);
        assertEquals(28, host.areaIndex);
    }

    @Test
    public void b_questLogSaysWhenEmptyThenShowsTheTakenQuest() throws Exception {
        // Key '3' opens the quest log (-79); with no quest taken, dark text is expected in the box
        // before '1' closes it.
        Phone.press('3');
        assertEquals(-79, scene.state);
        Phone.waitUntil(() -> darkPixel(60, 100, 116, 120), 2000);
        Phone.press('1');
        assertEquals("an empty page closes at once", -10, scene.state);

        // list 6's single entry is the one main quest on page 0, and list 5's two entries fill
        // page 1, where DOWN reaches row 1.
        scene.addItem(6, 0, 0);
        scene.addItem(5, 0, 0);
        scene.addItem(5, 1, 0);
        Phone.press('3');
        assertEquals(0, scene.cursorIndex);
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(1, scene.pageFlag);
        assertEquals(1, scene.cursorIndex);
        assertEquals("铁匠的委托", ((String[]) Phone.get(scene, "questNames"))[0]);
        Phone.press(Phone.LEFT);
        assertEquals(0, scene.pageFlag);
        assertEquals("the one main quest", 0, scene.cursorIndex);
        // Confirm shows the rest of the text, then closes.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(-10, scene.state);
        // Closing the log drops questDescriptions.
        assertNull(scene.questDescriptions);
        assertNull(Phone.error());
    }

    @Test
    public void c_areaMapOpensScrollsAndCloses() throws Exception {
        // '0' in the field opens the area map, state 25, with its labels loaded.
        Phone.press('0');
        assertEquals(25, scene.state);
        assertEquals("泗 水 镇", scene.mapLabels[2][1]);
        // The town's room border at (66 + 25, 30 - 4 + 10).
        Phone.waitUntil(() -> pixel(91, 36) == 3133405, 2000);
        // The map scrolls against the key: RIGHT and DOWN make scrollX and scrollY negative.
        Phone.press(Phone.RIGHT);
        assertTrue(scene.scrollX < 0);
        Phone.press(Phone.DOWN);
        assertTrue(scene.scrollY < 0);
        Phone.press('0');
        assertEquals(-10, scene.state);
        assertNull(scene.mapRooms);
        // pauseFrames is left above 0 after closing, which is why d_ clears it before each press
        // of '0'.
        assertTrue(host.pauseFrames > 0);
    }

    @Test
    public void d_everyRegionsMapShowsWithoutFault() throws Exception {
        // Opens and closes the map in each listed area with 150 ms between for painting; a fault
        // in any shows as the error screen.
        for (int area : new int[] {16, 0, 28, 64, 38, 44}) {
            host.areaIndex = (byte) area;
            host.pauseFrames = 0;
            Phone.press('0');
            assertEquals(25, scene.state);
            Thread.sleep(150);
            Phone.press('0');
            assertNull(Phone.error());
        }
        host.areaIndex = 28;
        assertEquals(-10, scene.state);
    }

    @Test
    public void e_fieldLevelUpsThenLearnedSpellsInTurn() throws Exception {
        // Both party members start at level 4, so openLevelUps(1000) gives one level-up message
        // each, then state -22 with one learned-spell message each, then the field.
        host.party = new byte[] {0, 1};
        scene.levels = new byte[] {4, 4};
        scene.openLevelUps(1000);
        assertEquals(-40, scene.state);
        assertEquals("媚儿 升到 5 级", canvas.dialogText);
        next();
        assertEquals("杨轶 升到 5 级", canvas.dialogText);
        next();
        assertEquals(-22, scene.state);
        assertEquals("媚儿学到新法术", canvas.dialogText);
        next();
        assertEquals("杨轶学到新法术", canvas.dialogText);
        next();
        assertEquals(-10, scene.state);
        assertEquals(2, scene.skillLevels[0]);
        assertNull(Phone.error());
    }

    @Test
    public void f_pauseInTheFieldWaitsForZero() throws Exception {
        // hideAndShow calls pauseApp then startApp; the field comes back in state 98, where FIRE
        // and '5' are ignored and only '0' resumes.
        Phone.hideAndShow();
        assertEquals(98, scene.state);
        Phone.press(Phone.FIRE, '5');
        assertEquals(98, scene.state);
        Phone.waitUntil(() -> pixel(20, 90) == 10799585, 2000);
        Phone.press('0');
        assertEquals(-10, scene.state);
    }

    @Test
    public void g_endingTakesZeroOnlyOnceRolledThenTitle() throws Exception {
        // '0' right after openEnding is ignored; once frameCounter has run from 250 to 260, '0'
        // returns to the title (60).
        scene.openEnding();
        Phone.press('0');
        assertEquals(-69, scene.state);
        assertEquals(30, canvas.state);
        scene.frameCounter = 250;
        Phone.waitUntil(() -> scene.frameCounter == 260, 2000);
        Phone.press('0');
        assertEquals(60, canvas.state);
        assertNotNull(canvas.menuImages[0]);
    }

    @Test
    public void h_pauseInTheTitleMenu() throws Exception {
        Phone.hideAndShow();
        assertEquals(98, canvas.state);
        Phone.press(Phone.FIRE);
        assertEquals(98, canvas.state);
        Phone.press('0');
        assertEquals(60, canvas.state);
    }

    @Test
    public void i_paintFaultShowsTheErrorScreenAndZeroEnds() throws Exception {
        // Clearing the first menu image makes the title's next paint fail; the error screen then
        // ignores FIRE and ends the MIDlet on '0'.
        canvas.menuImages[0] = null;
        Phone.waitUntil(() -> canvas.state == 9999, 2000);
        assertTrue(Phone.error().startsWith("p"));
        Phone.press(Phone.FIRE);
        assertEquals(9999, canvas.state);
        Phone.press('0');
        Phone.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet), 3000);
        assertTrue((Boolean) Phone.get(canvas, "exitRequested"));
    }

    /** The message closes by itself and stays on screen; then confirm shows the next. */
    private static void next() throws Exception {
        // Confirm is pressed only once the message has closed by itself and frameCounter reads 8.
        Phone.waitUntil(() -> scene.messageTimer == 0 && scene.phase == 1 && scene.frameCounter == 8, 3000);
        Phone.press(Phone.FIRE);
    }

    /** True where text is drawn on the light box: a pixel darker than 0x50 in each colour. */
    private static boolean darkPixel(int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int c = pixel(x, y);
                // pixel() has already masked off alpha, so c >> 16 is the red channel alone.
                if ((c >> 16) < 0x50 && (c >> 8 & 255) < 0x50 && (c & 255) < 0x50)
                    return true;
            }
        return false;
    }

    private static int pixel(int x, int y) {
        // Masks off alpha, as Phone.pixel does, so colours compare as 0xRRGGBB.
        return Phone.screen().getRGB(x, y) & 0xffffff;
    }
}

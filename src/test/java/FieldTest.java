/*
 * Plays a new game's field through the Phone harness, one step per test, in name order. The
 * canvas, scene and host sit in static fields, so every later test starts where the one before it
 * left the hero, the quests and the scene state. Test a fills these fields, and running any later
 * test alone leaves them null. The helpers turn player actions into timed key presses: hold,
 * walkOut, at, and readToEnd for text. Fights are not played: fightWon ends each one by setting
 * the field state back directly.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The field (state -10): a new game's opening, then walking, talking and what people do. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    private static GameCanvas canvas;
    private static GameScene scene;
    private static Host host;

    /** Holds a key for a while, as a player walking does. */
    private static void hold(int key, int millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        // Waits 100 ms after the release before the caller presses the next key.
        Thread.sleep(100);
    }

    /** Walks with key, a tenth of a second at a time, until the hero reaches another area. */
    private static void walkOut(int key) throws Exception {
        int area = host.areaIndex;
        // Gives up after 40 holds, about eight seconds counting the pauses; the caller's assertion
        // on areaIndex then reports the failure.
        for (int i = 0; i < 40 && host.areaIndex == area; i++)
            hold(key, 100);
    }

    /** The fight began (startLoading slows the frames to 80 ms); then it ends as a won fight does. */
    private static void fightWon() throws Exception {
        // The frame delay is the sign a fight began; 65 is the field value that test i expects
        // while no fight has started.
        assertEquals(80, canvas.frameDelay);
        canvas.frameDelay = 65;
        scene.state = -10;
    }

    /** Puts the hero on tile (x, y) of the area, facing f (0 up, 1 down, 2 left, 3 right). */
    private static void at(int x, int y, int f) {
        // Turns a tile into pixels: 16 px per tile, 8 px into it across and 12 px down, so tile
        // (8, 6) becomes heroX 136 and heroY 108.
        host.heroX = x * 16 + 8;
        host.heroY = y * 16 + 12;
        host.facing = (byte) f;
        // Clears pauseFrames, since the inn steps in test f show that while it is above zero a
        // confirm does nothing.
        host.pauseFrames = 0;
    }

    /** Confirms until the person's text closes. */
    private static void readToEnd() throws Exception {
        for (int i = 0; i < 6 && host.talker != null; i++)
            Phone.press(Phone.FIRE);
        // Six confirms at most; text that is still open after them fails here and not in a later
        // step.
        assertNull(host.talker);
    }

    private static int quest(int list, int id) {
        // Each list entry is read as an int[] of {id, value}. The method returns the value of the
        // first entry with that id, or -1 if there is none. Lists 6 and 5 hold the quests used
        // here.
        for (Object q : scene.itemLists[list])
            if (((int[]) q)[0] == id)
                return ((int[]) q)[1];
        return -1;
    }

    @Test
    public void a_newGameOpensWithTheOpeningPagedByConfirm() throws Exception {
        canvas = Phone.start();
        // The right soft key answers no to the music prompt; on the title menu, entry 0 then
        // starts the new game.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(() -> canvas.state == 60, 3000);
        Phone.press(Phone.FIRE);
        scene = Phone.scene();
        // Waits up to 20 seconds, because state 30 and the opening both come after loading.
        Phone.waitUntil(() -> canvas.state == 30 && scene.host.inOpening, 20000);
        host = scene.host;
        assertEquals(3, host.openingPages.length);
        for (int i = 0; i < 10 && host.inOpening; i++)
            Phone.press(Phone.FIRE);
        assertFalse(host.inOpening);
        // openingPage stops at 3, the number of pages, once the opening closes.
        assertEquals(3, host.openingPage);
        assertNull("the opening's pictures are let go", scene.sceneImages);
        assertEquals(28, host.areaIndex);
        assertNull(Phone.error());
    }

    @Test
    public void b_arrowsWalkAStepAFrameFacingTheWay() throws Exception {
        at(8, 6, 1);
        hold(Phone.RIGHT, 400);
        assertEquals(3, host.facing);
        // The hero starts at x 136, a multiple of 4, so steps of 4 px keep heroX a multiple of 4.
        assertTrue(host.heroX > 8 * 16 + 8 + 4);
        assertEquals(0, host.heroX % 4);
        hold(Phone.LEFT, 100);
        assertEquals(2, host.facing);
    }

    @Test
    public void c_wallsStopTheHero() throws Exception {
        at(8, 6, 1);
        hold(Phone.UP, 1500);
        // 72 is 8 px into row 4, the row below the house.
        assertEquals("stopped below the house on row 3", 72, host.heroY);
        assertEquals(0, host.facing);
    }

    @Test
    public void d_exitsLeadToTheOtherAreaAndBack() throws Exception {
        at(14, 5, 3);
        host.pauseFrames = 1000;
        walkOut(Phone.RIGHT);
        assertEquals(30, host.areaIndex);
        // Tile 1's centre is at 24; the bounds leave room for the steps the hero takes after
        // arriving.
        assertTrue("arrived on tile 1", host.heroX >= 24 && host.heroX < 48);
        // Area 30 plays track 2.
        assertEquals(2, host.areaTracks[30]);
        walkOut(Phone.LEFT);
        assertEquals(28, host.areaIndex);
        // Tile 14's centre is at 232; the lower bound leaves room for the steps walked after
        // arriving.
        assertTrue("arrived on tile 14", host.heroX > 12 * 16 && host.heroX <= 14 * 16 + 8);
        assertNull(Phone.error());
    }

    @Test
    public void e_talkShowsTheTextPagedAndTheCompanionJoins() throws Exception {
        at(5, 10, 1);
        Phone.press(Phone.FIRE);
        assertNotNull(host.talker);
        // talker[3] is 0 for the companion at (5, 10).
        assertEquals(0, host.talker[3]);
        readToEnd();
        // After the text, member 1 joins and quest 0 in list 6 is entered with value 0.
        assertArrayEquals(new byte[] {0, 1}, host.party);
        assertEquals(0, quest(6, 0));
        assertEquals("杨轶加入队伍", canvas.dialogText);
    }

    @Test
    public void f_eachPersonOpensItsServiceWhichClosesWhereTheHeroStood() throws Exception {
        // stand and states are parallel and indexed by tab. Tabs 0 to 3 open state -19, tab 4
        // opens 100, tab 5 opens the dog race (-91) and tab 6 opens the cup game (-92).
        int[][] stand = {{2, 5}, {7, 5}, {12, 5}, {2, 11}, {7, 11}, {12, 11}, {10, 2}};
        int[] states = {-19, -19, -19, -19, 100, -91, -92};
        scene.messageTimer = 0;
        for (int tab = 0; tab < 7; tab++) {
            at(stand[tab][0], stand[tab][1], 0);
            Phone.press(Phone.FIRE);
            assertEquals("tab " + tab, states[tab], scene.state);
            assertEquals(tab, scene.tabIndex);
            // Each service takes one or two right soft presses to close; the check on heroX then
            // shows the hero was not moved.
            for (int i = 0; i < 2 && scene.state != -10; i++)
                Phone.press(Phone.RIGHT_SOFT);
            assertEquals(-10, scene.state);
            assertEquals(stand[tab][0] * 16 + 8, host.heroX);
        }
        // Paying at the inn closes it with pauseFrames 30: a confirm at once does not reopen it.
        at(7, 11, 0);
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE);
        assertEquals(-10, scene.state);
        assertTrue(host.pauseFrames > 0);
        Phone.press(Phone.FIRE);
        assertEquals(-10, scene.state);
        assertNull(Phone.error());
    }

    @Test
    public void g_questGiverFinishesQuestZeroWithExperience() throws Exception {
        at(5, 2, 0);
        Phone.press(Phone.FIRE);
        readToEnd();
        // Quest 0 goes from 0 to 1, and quest 1 is entered with value 0.
        assertEquals(1, quest(6, 0));
        assertEquals(0, quest(6, 1));
        assertEquals(-40, scene.state);
        assertEquals(2, scene.levels[0]);
        // The state is set back directly, with no key pressed to leave -40.
        scene.state = -10;
    }

    @Test
    public void h_giftGivesAnItemTakesThreeForMoneyAndHelpsThePoor() throws Exception {
        scene.messageTimer = 0;
        at(14, 11, 0);
        Phone.press(Phone.FIRE);
        readToEnd();
        assertEquals(0, quest(5, 0));
        // The first visit enters quest 0 in list 5 and gives item 23.
        assertTrue(scene.hasItem(23, 1));
        scene.addItem(1, 8, 2);
        int gold = scene.gold;
        scene.messageTimer = 0;
        at(14, 11, 0);
        Phone.press(Phone.FIRE);
        readToEnd();
        assertFalse(scene.hasItem(23, 1));
        assertEquals(1, quest(5, 0));
        // The second visit, with item 23 in hand, takes it, finishes quest 0 and pays 500.
        assertEquals(gold + 500, scene.gold);
        scene.gold = 100;
        scene.messageTimer = 0;
        at(14, 11, 0);
        Phone.press(Phone.FIRE);
        readToEnd();
        // The third visit, with the gold set to 100, pays 300.
        assertEquals(400, scene.gold);
        assertEquals("获得现金300", canvas.dialogText);
    }

    @Test
    public void i_randomFightsInTheWildButNotWhenTransformed() throws Exception {
        scene.messageTimer = 0;
        host.enter(30, 8 * 16 + 8, 9 * 16 + 12);
        // With party[0] set to 2, eight rounds of walking must not start a fight, so the frame
        // delay stays at 65.
        host.party[0] = 2;
        for (int i = 0; i < 4; i++) {
            hold(Phone.LEFT, 500);
            hold(Phone.RIGHT, 500);
        }
        assertEquals(65, canvas.frameDelay);
        host.party[0] = 0;
        // Up to 60 half-second walks back and forth, until a fight slows the frames to 80.
        for (int i = 0; i < 60 && canvas.frameDelay != 80; i++)
            hold(i % 2 == 0 ? Phone.LEFT : Phone.RIGHT, 500);
        assertEquals(0, scene.fixedFight);
        // A random fight in area 30 has fixedFight 0 and uses backdrop 1.
        assertEquals(1, host.backdropIndex);
        fightWon();
    }

    @Test
    public void j_bossSixIsAFixedFightThatUnlocksTheTransformation() throws Exception {
        at(12, 3, 0);
        Phone.press(Phone.FIRE);
        readToEnd();
        assertEquals(1, scene.fixedFight);
        assertEquals(1, scene.transformStage);
        fightWon();
        // After the won boss fight, the scene reaches -40 within two seconds.
        Phone.waitUntil(() -> scene.state == -40, 2000);
        assertEquals(1, quest(6, 1));
        assertEquals(0, quest(6, 2));
        scene.state = -10;
        scene.messageTimer = 0;
    }

    @Test
    public void k_theLastFightEndsTheGame() throws Exception {
        at(4, 13, 2);
        Phone.press(Phone.FIRE);
        readToEnd();
        assertEquals(1, scene.fixedFight);
        fightWon();
        // State -69 follows the last won fight, which ends the game.
        Phone.waitUntil(() -> scene.state == -69, 2000);
    }

    @Test
    public void l_keysOpenTheMenusQuestLogAndMap() throws Exception {
        scene.state = -10;
        // Enters area 28 on tile (8, 6) and clears pauseFrames, so each menu key below acts at
        // once.
        host.enter(28, 8 * 16 + 8, 6 * 16 + 12);
        host.pauseFrames = 0;
        // The left soft key opens the system menu (110), and the right soft key opens the party
        // menu (111); each closes with a right soft press.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(110, scene.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        host.pauseFrames = 0;
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the held key does not close it", 111, scene.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        Phone.press('3');
        assertEquals(-79, scene.state);
        // Key '3' opens -79 and needs up to four more presses to close; key '0' opens 25 and
        // closes with one more.
        for (int i = 0; i < 4 && scene.state == -79; i++)
            Phone.press('3');
        assertEquals(-10, scene.state);
        host.pauseFrames = 0;
        Phone.press('0');
        assertEquals(25, scene.state);
        Phone.press('0');
        assertEquals(-10, scene.state);
    }
}

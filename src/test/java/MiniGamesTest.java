import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cup game (-92) and the dog race (-91), opened as a person in the field opens them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGamesTest {
    private static GameCanvas canvas;
    private static GameScene scene;

    @Test
    public void a_cupGamePaysOneHundredPerHitAndLeaves() throws Exception {
        scene = Phone.newGame();
        canvas = Phone.shown();
        open(6, -92);
        set("cardRow2", (byte) 2);   // two rounds
        Phone.press(Phone.FIRE);     // pays 100
        assertEquals(9900, scene.gold);
        close();                     // "游戏开始"
        pick(true);
        pick(false);
        Phone.waitUntil(() -> scene.phase == 6, 8000);
        assertEquals("one hit pays back 100", 10000, scene.gold);
        close();
        Phone.press(Phone.FIRE);     // a new game waits in phase 0
        assertEquals(0, scene.phase);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertNull(Phone.error());
    }

    @Test
    public void b_cupGameRefusesTooLittleGold() throws Exception {
        open(6, -92);
        scene.gold = 99;
        Phone.press(Phone.FIRE);
        assertEquals(10, scene.phase);
        close();                     // "您的金钱不足!" sends the player back
        Phone.waitUntil(() -> scene.state == -10, 2000);
        assertEquals(99, scene.gold);
    }

    @Test
    public void c_raceWonPaysTwiceTheStake() throws Exception {
        scene.gold = 1000;
        open(5, -91);
        race(2, 2, 2);               // dog 3, stake 300; dog 3 leads
        assertEquals(2, (short) Phone.get(scene, "cupIndex"));
        assertEquals(1000 - 300 + 600, scene.gold);
        Phone.press(Phone.FIRE);     // a new race
        assertEquals(0, scene.phase);
        assertEquals(0, (short) Phone.get(scene, "thirdDogX"));
        assertNull(Phone.error());
    }

    @Test
    public void d_raceLostPaysNothingAndLeaves() throws Exception {
        race(0, 0, 1);               // dog 1, stake 100; dog 2 leads
        assertEquals(1, (short) Phone.get(scene, "cupIndex"));
        assertEquals(1300 - 100, scene.gold);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertNull(Phone.error());
    }

    @Test
    public void e_raceRefusesAStakeAboveTheGoldAndTooLittleGold() throws Exception {
        scene.gold = 250;
        open(5, -91);
        Phone.press(Phone.FIRE);
        close();
        Phone.press(Phone.FIRE);
        close();
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);   // 300
        assertEquals(2, scene.phase);
        close();
        Phone.press(Phone.LEFT, Phone.FIRE);                 // 200
        assertEquals(3, scene.phase);
        Phone.press(Phone.RIGHT_SOFT);                       // back to the dogs, nothing paid
        close();
        assertEquals(1, scene.phase);
        assertEquals(250, scene.gold);
        open(5, -91);
        scene.gold = 50;
        Phone.press(Phone.FIRE);
        assertEquals(10, scene.phase);
        close();
        Phone.waitUntil(() -> scene.state == -10, 2000);
    }

    /** Opens a game as a person does; openService runs off the game thread here, so the canvas
     *  neither updates nor paints meanwhile (31 is no canvas state). */
    private static void open(int tab, int state) throws Exception {
        canvas.state = 31;
        Thread.sleep(150);
        scene.tabIndex = (byte) tab;
        scene.openService();
        canvas.state = 30;
        assertEquals(state, scene.state);
    }

    /** Closes the open message once its box stands open. */
    private static void close() throws Exception {
        Phone.waitUntil(() -> scene.messageTimer > 0 && scene.bannerStep == 10, 3000);
        Phone.press(Phone.FIRE);
    }

    /** Waits for the pick, moves the finger onto the ball's cup or the next one and confirms. */
    private static void pick(boolean hit) throws Exception {
        Phone.waitUntil(() -> scene.phase == 3, 8000);
        int[][] cups = (int[][]) Phone.get(scene, "miniSlots");
        int ball = cups[0][1] == 1 ? 0 : cups[1][1] == 1 ? 1 : 2;
        int target = hit ? ball : (ball + 1) % 3;
        for (int i = 0; i < 3 && (short) Phone.get(scene, "cupIndex") != target; i++)
            Phone.press(Phone.RIGHT);
        byte hits = (byte) Phone.get(scene, "hitCount");
        Phone.press(Phone.FIRE);
        assertEquals(4, scene.phase);
        assertEquals(hits + (hit ? 1 : 0), (byte) Phone.get(scene, "hitCount"));
    }

    /** Bets on dog at 100 + 100 * step, puts dog leader near the line and runs. */
    private static void race(int dog, int step, int leader) throws Exception {
        Phone.press(Phone.FIRE);
        close();
        for (int i = 0; i < 3 && (byte) Phone.get(scene, "betChoice") != dog; i++)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        close();
        for (int i = 0; i < step; i++)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(3, scene.phase);
        set(new String[] {"firstDogX", "secondDogX", "thirdDogX"}[leader], (short) 125);
        int gold = scene.gold;
        Phone.press(Phone.FIRE);                             // pays and runs
        assertEquals(gold - 100 - 100 * step, scene.gold);
        Phone.waitUntil(() -> scene.phase == 6, 3000);
        close();                                             // the winner
        Phone.waitUntil(() -> scene.phase == 7, 2000);
        close();                                             // the payout
    }

    private static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field f = GameScene.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(scene, value);
    }
}

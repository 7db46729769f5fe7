/*
 * Plays one game's fights through keys held on the canvas, from setup through turns to victory and
 * defeat. Along the way it checks states, unit positions, damage, experience, gold and the
 * game-over menu. The tests share the one game that a starts and run in name order, each going on
 * from the scene the last one left. b turns the ring in the fight a opened, c and d play its
 * rounds, e wins it, and g and h lose new fights. round() and watch() poll the scene every few
 * milliseconds to record each state a turn passes through and whether the heroine left her place.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A fight from the field to its end, as a player meets it: one MIDlet for the whole class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static GameCanvas canvas;
    private static GameScene scene;

    @Test
    public void a_startLoadsThenOpensTheRingWithUnitsInPlace() throws Exception {
        scene = Phone.newGame();
        canvas = Phone.shown();
        // Two members, so the ring opens twice a round and two units stand on the right.
        scene.host.party = new byte[] {0, 1};
        fight(new byte[] {3, 4}, (byte) 1);
        assertEquals(2, scene.partySize);
        assertEquals(4, scene.unitCount);
        short[][] at = (short[][]) Phone.get(scene, "unitPositions");
        // The party stands at x 144 and the enemies at 32 and 44; the lone enemy in f stands where
        // the second one stands here.
        assertArrayEquals(new short[] {144, 97}, at[0]);
        assertArrayEquals(new short[] {144, 163}, at[1]);
        assertArrayEquals(new short[] {32, 88}, at[2]);
        assertArrayEquals(new short[] {44, 132}, at[3]);
        assertTrue(hp()[2][0] > 0 && hp()[3][0] > 0);
        assertEquals(80, canvas.frameDelay);
        boolean painted = false;
        // The pixels are polled up to ten times, 150 ms apart, until the battle screen has been
        // painted.
        for (int i = 0; i < 10 && !painted; i++) {
            Thread.sleep(150);
            painted = Phone.pixel(4, 4) == 0x304028 // backdrop
                    && Phone.pixel(144, 80) == 0x3060E0 // the heroine on the right
                    && Phone.pixel(32, 70) == 0x40A040; // an enemy on the left
        }
        assertTrue(painted);
        assertNull(Phone.error());
    }

    @Test
    public void b_ringTurnsConfirmsAndStepsBack() throws Exception {
        key(Phone.RIGHT);
        // The ring's seven slots wrap: LEFT twice from 1 goes to 0 and then to 6.
        assertEquals(1, (byte) (Byte) Phone.get(scene, "hoverIndex"));
        key(Phone.LEFT, Phone.LEFT);
        assertEquals(6, (byte) (Byte) Phone.get(scene, "hoverIndex"));
        // Back on slot 0, FIRE opens the target choice at -72.
        key(Phone.RIGHT, Phone.FIRE);
        assertEquals(-72, scene.state);
        assertEquals("first living enemy", 2, target());
        assertEquals("妖 on 妖: even", 0, (byte) (Byte) Phone.get(scene, "comboState"));
        key(Phone.DOWN);
        assertEquals(3, target());
        assertEquals("妖 on 仙: weak", 1, (byte) (Byte) Phone.get(scene, "comboState"));
        // DOWN again, then RIGHT_SOFT cancels the target choice and returns to the ring at -70.
        key(Phone.DOWN, Phone.RIGHT_SOFT);
        assertEquals(-70, scene.state);
        // The attack and its target are confirmed, so the ring passes to the companion; RIGHT_SOFT
        // steps back to the heroine.
        key(Phone.FIRE, Phone.FIRE);
        assertEquals("the companion's turn", 1, scene.actorIndex);
        key(Phone.RIGHT_SOFT);
        assertEquals(0, scene.actorIndex);
        assertNull(Phone.error());
    }

    @Test
    public void c_attackKillsAnEnemyThatThenNeverActs() throws Exception {
        hp()[2][0] = 1;
        hp()[3][0] = 500;
        // Level 0 adds 8% to attack and 16% to a defence of 0; even ground and a hit of 10 or 12.
        int attack = hp()[0][4], level = hp()[0][8];
        // Worked: attack 1000 at level 0 gives 1080 against a defence of 0, and a hit of 12 makes
        // 1080 * 12 / 10 = 1296.
        hp()[0][4] = 1000;
        hp()[0][8] = hp()[2][5] = hp()[2][8] = 0;
        // Giving enemy 2 the heroine's value at index 6 puts the two on even ground.
        hp()[2][6] = hp()[0][6];
        // The heroine attacks enemy 2; the companion attacks and moves with DOWN to enemy 3;
        // round()'s FIRE confirms that target.
        key(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.DOWN);
        Set<Integer> seen = round(Phone.FIRE);
        assertTrue(scene.unitDamage[0][2] == 1080 || scene.unitDamage[0][2] == 1296);
        // Attack and level are put back for the later fights.
        hp()[0][4] = attack;
        hp()[0][8] = level;
        assertTrue(seen.contains(-85) && seen.contains(-87) && seen.contains(-93));
        assertTrue("the attacker stepped to its target", moved);
        assertEquals(0, hp()[2][0]);
        // A status of 5 at index 1 marks a fallen unit, and index 4 counts the unit's actions.
        assertEquals("fallen", 5, scene.unitStats[2][1]);
        assertEquals("never acted", 0, scene.unitStats[2][4]);
        assertEquals(1, scene.unitStats[3][4]);
        assertEquals(0, scene.actorIndex);
        assertNull(Phone.error());
    }

    @Test
    public void d_enemyTurnsSkipAFallenMember() throws Exception {
        // The companion is made fallen by hand: life 0 and mark 5.
        hp()[1][0] = 0;
        scene.unitStats[1][1] = 5;
        int before = hp()[0][0];
        // One FIRE picks the attack and round()'s FIRE confirms the target; after that the ring
        // must not open for the companion.
        key(Phone.FIRE);
        Set<Integer> seen = round(Phone.FIRE);
        assertFalse("no ring for the fallen member", seen.contains(-70));
        // unitStats[3][2] holds enemy 3's target, and 0 is the heroine.
        assertEquals("the enemy strikes the one left standing", 0, scene.unitStats[3][2]);
        assertTrue(hp()[0][0] < before);
        assertEquals(0, hp()[1][0]);
        assertNull(Phone.error());
    }

    @Test
    public void e_victoryGivesDoubledExperienceALevelGoldAndTheField() throws Exception {
        hp()[3][0] = 1;
        // Worked: with 10 exp and a gain of 25, doubling gives 10 + 50 = 60, and reaching level 2
        // takes 30, which leaves 30.
        scene.experience[0] = 10;
        ((short[][]) Phone.get(scene, "bonusMultipliers"))[0][0] = 2;
        int gold = scene.gold, exp = scene.expGain;
        // The last enemy falls: state 50 shows the win, then -71 shows the level-up.
        round(Phone.FIRE, Phone.FIRE);
        Phone.waitUntil(() -> scene.state == 50, 5000);
        assertEquals("战斗胜利", canvas.dialogText);
        Phone.waitUntil(() -> scene.state == -71, 5000);
        assertEquals("媚儿 升到 2 级", canvas.dialogText);
        assertEquals("doubled by the necklace, less the 30 of level 1", 10 + 2 * exp - 30, scene.experience[0]);
        int won = (Integer) Phone.get(scene, "moneyGain");
        assertTrue(won > 0);
        assertEquals(gold + won, scene.gold);
        long end = System.currentTimeMillis() + 10000;
        while (scene.state == -71 && System.currentTimeMillis() < end)
            key(Phone.FIRE);
        Phone.waitUntil(() -> scene.state == -10 && scene.sceneImages == null, 5000);
        assertEquals("得到 " + won + " 两银子", canvas.dialogText);
        assertEquals(65, canvas.frameDelay);
        assertNull(Phone.error());
    }

    @Test
    public void f_firstScreensAreTheTutorialThenTheIntro() throws Exception {
        // With the tutorial marked unshown, loading stops at the tutorial (state 20).
        scene.tutorialShown = 0;
        scene.setupBattle(new byte[] {3}, new byte[] {1});
        scene.startLoading();
        Phone.waitUntil(() -> scene.state == 20, 10000);
        short[][] at = (short[][]) Phone.get(scene, "unitPositions");
        assertArrayEquals("a lone enemy stands in the middle", new short[] {44, 132}, at[2]);
        scene.transformStage = 1;
        // transformStage 1 leads to the intro (21); stage 2 keeps later fights from showing it
        // again.
        fight(new byte[] {3}, (byte) 1);
        assertEquals(21, scene.state);
        scene.transformStage = 2;
    }

    @Test
    public void g_defeatOpensTheGameOverMenuWhoseFirstEntryLoadsTheSave() throws Exception {
        // The game-over menu has two entries, and pendingAction follows its cursor.
        lose();
        assertEquals(2, scene.menuItems.length);
        assertEquals(0, scene.pendingAction);
        key(Phone.DOWN);
        assertEquals(1, scene.pendingAction);
        key(Phone.UP);
        // FIRE is held on the first entry until the canvas state turns 21, with saveSlot at 1;
        // toField then waits for the field.
        toField(() -> {
            canvas.keyPressed(Phone.FIRE);
            Phone.waitUntil(() -> canvas.state == 21, 2000);
            canvas.keyReleased(Phone.FIRE);
            assertEquals(1, canvas.saveSlot);
            return true;
        });
        assertNull(Phone.error());
    }

    @Test
    public void h_theSecondEntryIsTheTitle() throws Exception {
        lose();
        key(Phone.DOWN);
        assertEquals(1, scene.pendingAction);
        // The second entry leads to the title (canvas state 60) and clears the scene's state and
        // menu.
        canvas.keyPressed(Phone.FIRE);
        // watched closely: this painter may paint the title while its pictures still load
        long end = System.currentTimeMillis() + 2000;
        while (canvas.state != 60 && System.currentTimeMillis() < end)
            Thread.sleep(1);
        canvas.keyReleased(Phone.FIRE);
        assertEquals(60, canvas.state);
        assertEquals(0, scene.state);
        assertNull(scene.menuItems);
    }

    /**
     * Set by watch() when the heroine's x leaves 144 during a round.
     */
    private static boolean moved;

    /** Starts a loading and waits for the field, past the opening. */
    private static void toField(Callable<Boolean> start) throws Exception {
        // A loading builds a new Host, and the old one tells when it has been replaced.
        Host old = scene.host;
        start.call();
        Phone.waitUntil(() -> scene.host != old && scene.host != null, 5000);
        // the loading screen's last step (the opening's pictures) is done once its tick is back at 0
        Phone.waitUntil(() -> scene.state == -10 && canvas.loadingTick == 0, 15000);
        // a new game pages its opening text first
        for (int i = 0; i < 20 && scene.host.inOpening; i++)
            Phone.press(Phone.FIRE);
    }

    private static void fight(byte[] ids, byte level) throws Exception {
        // Except when the intro is wanted (stage 1), the tutorial is marked shown so that loading
        // goes straight to the ring.
        if (scene.transformStage != 1)
            scene.tutorialShown = 1;
        byte[] levels = new byte[ids.length];
        java.util.Arrays.fill(levels, level);
        scene.setupBattle(ids, levels);
        scene.startLoading();
        Phone.waitUntil(() -> scene.state == (scene.transformStage == 1 ? 21 : -70), 10000);
    }

    /** A fight against a strong enemy with the party at 1 HP, attacked until the menu shows. */
    private static void lose() throws Exception {
        // A level-12 enemy against members at 1 life; FIRE at the ring (-70) and at the target
        // choice (-72) keeps attacking until the defeat state 40.
        fight(new byte[] {3}, (byte) 12);
        for (int i = 0; i < scene.partySize; i++)
            hp()[i][0] = 1;
        long end = System.currentTimeMillis() + 30000;
        while (scene.state != 40 && System.currentTimeMillis() < end) {
            if (scene.state == -70 || scene.state == -72)
                key(Phone.FIRE);
            Thread.sleep(20);
        }
        assertEquals("战斗失败", canvas.dialogText);
        assertEquals(40, scene.state);
    }

    /** Presses the keys that end the commands, then watches the turns until the next command. */
    private static Set<Integer> round(int... keys) throws Exception {
        Set<Integer> seen = new HashSet<>();
        moved = false;
        // Each key is held while the states are watched for 200 ms. The rest of the round is then
        // watched for up to 30 s, until the ring (-70) or the win (50).
        for (int key : keys) {
            canvas.keyPressed(key);
            watch(seen, 200, false);
            canvas.keyReleased(key);
        }
        watch(seen, 30000, true);
        return seen;
    }

    /** Notes the states passed and whether the heroine left her place, for ms or until a command. */
    private static void watch(Set<Integer> seen, long ms, boolean untilCommand) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !(untilCommand && (scene.state == -70 || scene.state == 50))) {
            seen.add(scene.state);
            // Index 0 of the heroine's position is her x, which is 144 at rest.
            moved |= ((short[][]) Phone.get(scene, "unitPositions"))[0][0] != 144;
            Thread.sleep(2);
        }
    }

    /** Keys held through a whole battle frame (80 ms and the work); their screens clear them. */
    private static void key(int... keys) throws Exception {
        for (int key : keys) {
            // Each key is held for 200 ms, longer than one 80 ms battle frame; the 100 ms gap
            // separates one press from the next.
            canvas.keyPressed(key);
            Thread.sleep(200);
            canvas.keyReleased(key);
            Thread.sleep(100);
        }
    }

    private static int[][] hp() {
        // The same per-unit numbers as in BattleActionsTest: life 0, attack 4, defence 5, the
        // value at 6 that sets the ground, and level 8.
        return (int[][]) Phone.get(scene, "unitStats2");
    }

    private static int target() {
        // The unit index the target choice points at, where 2 is the first enemy.
        return (Byte) Phone.get(scene, "enemyTarget");
    }
}

/*
 * Plays battle commands in a running game with key presses and checks their effects through the
 * scene's fields, some of them private ones read by Phone.get. The tests share one canvas and
 * scene in static fields and run in name order. a starts the game and plays the first fight's
 * tutorial. Each later test opens a new fight through fight(), which sets the party's life to 3000
 * and stuns the enemies, so only the command under test changes the numbers. c sets a two-member
 * party that d puts back to one, and k gives its commands in the fight j leaves open.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/** Magic, items, defence, escape, statuses, the change, the tutorial, the intro and the shop slot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleActionsTest {
    private static GameCanvas canvas;
    private static GameScene s;
    @Rule
    public Timeout limit = Timeout.seconds(120);

    @Test
    public void a_firstFightTeachesItsTwelveLinesThenGivesTheRing() throws Exception {
        canvas = Phone.start();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(() -> canvas.state == 60, 3000);
        s = Phone.scene();
        Host old = s.host;
        // FIRE on the title (canvas state 60) starts a new game, which replaces the scene's host;
        // comparing with old tells the new host from the one before.
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> s.host != old && s.host != null, 5000);
        // The field is ready once the loading tick is back at 0; the opening text is then paged
        // through.
        Phone.waitUntil(() -> s.state == -10 && canvas.loadingTick == 0, 15000);
        for (int i = 0; i < 20 && s.host.inOpening; i++)
            Phone.press(Phone.FIRE);
        // The tutorial has not been shown yet, so this loading stops at the tutorial (state 20)
        // instead of the ring.
        s.setupBattle(new byte[] {3, 4}, new byte[] {1, 1});
        s.frameCounter = 0; // the loading waits its frames from here, not from a stale count
        s.startLoading();
        Phone.waitUntil(() -> s.state == 20 && s.phase == 1, 10000);
        List<String> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 60000;
        // Each new scroller text is recorded once, and FIRE turns the page; the loop ends when the
        // tutorial leaves state 20, or after a minute.
        while (s.state == 20 && System.currentTimeMillis() < end) {
            String line = text(s.host.scroller);
            if (!shown.contains(line)) {
                shown.add(line);
                int step = (Byte) Phone.get(s, "tutorialStep");
                // From step 5 on, the ring follows the lines: step 5 shows slot 1, step 9 slot 5,
                // and from step 10 it stays on slot 6.
                if (step >= 5)
                    assertEquals("the ring turns to the command the line names", Math.min(step - 4, 6), ring());
            }
            s.host.scroller.step(); // no waiting for the letters to appear one by one
            Phone.press(Phone.FIRE);
        }
        // Every tutorial line was shown, in order and none of them twice.
        assertEquals(Arrays.asList(s.dialogLines), shown);
        assertEquals(-70, s.state);
        assertEquals(0, ring());
        assertEquals("the tutorial is not loaded again", 1, s.tutorialShown);
        assertNull(Phone.error());
    }

    @Test
    public void b_introTextOpensTheFightThatUnlocksTheChange() throws Exception {
        // transformStage 1 makes the next loading open the intro (state 21) instead of the ring;
        // paging the intro to its end moves the stage to 2.
        s.transformStage = 1;
        fight();
        Phone.waitUntil(() -> s.phase == 1, 2000);
        assertEquals(21, s.state);
        assertTrue(text(s.host.scroller).startsWith("媚儿的潜能被激发了"));
        while (s.state == 21)
            Phone.press(Phone.FIRE);
        assertEquals(-70, s.state);
        assertEquals(2, s.transformStage);
    }

    @Test
    public void c_spellsHitOneOrAllEnemiesSpendManaAndBurn() throws Exception {
        // The heroine's and the companion's spell 0 both get level 1. The enemies get 900 life so
        // neither of them falls, and the casters get 100 mana so the costs can be read off
        // directly.
        s.host.party = new byte[] {0, 1};
        s.spellLevels[0][0] = 1;
        s.spellLevels[1][1] = 1;
        fight();
        hp()[2][0] = hp()[3][0] = 900;
        hp()[0][2] = hp()[1][2] = 100;
        cast(0);
        // This FIRE confirms the heroine's target, the first enemy, so enemy 2 takes both spells
        // and enemy 3 only the companion's, which strikes all.
        Phone.press(Phone.FIRE);
        cast(0);
        roundEnds();
        assertEquals("狐火 costs 8", 92, hp()[0][2]);
        assertEquals("剑气纵横 costs 15", 85, hp()[1][2]);
        assertTrue(hp()[2][0] < hp()[3][0] && hp()[3][0] < 900);
        assertEquals("burnt, and one round gone", 2, s.unitStatusEffects[2][1][1]);
        assertEquals(0, s.unitStatusEffects[3][1][1]);
    }

    @Test
    public void d_spellsHealOneAllyOrTheWholeParty() throws Exception {
        // Spell 0 is still learnt from c, so the list reads spells 0, 2 and 8; cast(1) and cast(2)
        // therefore pick 回春术 and 万物回春.
        s.spellLevels[0][2] = s.spellLevels[0][8] = 1;
        fight();
        hp()[0][2] = 100;
        hp()[1][0] = 10;
        cast(1);
        // DOWN moves the heal from the heroine to the companion, and the ring returns at -70 for
        // the companion's own command.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(-70, s.state);
        defend();
        roundEnds();
        // Worked: fight() gives 3000 life, so 10 + 3000 * 40 / 100 = 1210.
        assertEquals("回春术 gives 40% of life", 10 + hp()[1][1] * 40 / 100, hp()[1][0]);
        hp()[0][0] = hp()[1][0] = 10;
        cast(2);
        defend();
        roundEnds();
        // Both start at 10 of 3000, so each gets 900 and ends at 910.
        assertEquals("万物回春 gives 30% to all", 10 + hp()[0][1] * 30 / 100, hp()[0][0]);
        assertEquals(10 + hp()[1][1] * 30 / 100, hp()[1][0]);
        s.host.party = new byte[] {0};
    }

    @Test
    public void e_itemHealsTheChosenMemberWhenItsTurnComes() throws Exception {
        fight();
        hp()[0][0] = 10;
        // Slot 2 opens the bag at state -76. The first FIRE picks the first entry, item 0, and the
        // second FIRE picks the heroine.
        command(2);
        assertEquals(-76, s.state);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("taken from the bag", 4, count(0));
        roundEnds();
        // Worked: 10 + 300 + 100 = 410, which is below the 3000 cap.
        assertEquals("止血散 gives 10% + 100", Math.min(hp()[0][1], 10 + hp()[0][1] / 10 + 100), hp()[0][0]);
    }

    @Test
    public void f_defenceRisesForTheRoundAndFallsBack() throws Exception {
        fight();
        int defence = hp()[0][5];
        // With their stun cleared, the enemies act, so the test can wait for an enemy's turn
        // (state -85 with currentUnit past the party) while the raised defence still holds.
        for (int e = s.partySize; e < s.unitCount; e++)
            s.unitStatusEffects[e][1][3] = 0;
        command(4);
        Phone.waitUntil(() -> s.state == -85 && s.currentUnit >= s.partySize, 10000);
        // Worked: a defence of 40 reads 50 during the round and 40 again after it.
        assertEquals(defence + defence * 25 / 100, hp()[0][5]);
        roundEnds();
        assertEquals(defence, hp()[0][5]);
    }

    @Test
    public void g_escapeIsRefusedInAFixedFightAndLeavesANormalOne() throws Exception {
        // In a fixed fight, escape is refused with a message and the ring stays.
        s.fixedFight = 1;
        fight();
        command(5);
        assertEquals("不能逃跑", canvas.dialogText);
        assertEquals(-70, s.state);
        Phone.waitUntil(() -> s.messageTimer == 0, 5000);
        s.fixedFight = 0;
        // In a normal fight an escape may fail and pass the turn, so it is tried until the field
        // (state -10) comes back. The frame delay then returns to 65 from the battle's 80.
        while (s.state == -70) {
            command(5);
            Phone.waitUntil(() -> s.state == -70 || s.state == -10, 10000);
        }
        assertEquals(-10, s.state);
        Phone.waitUntil(() -> canvas.frameDelay == 65, 2000);
    }

    @Test
    public void h_poisonTakesLifeEachRoundAndStunnedEnemiesLoseTheirTurns() throws Exception {
        fight();
        // Poison of 30 for 3 rounds on the heroine. The enemies are stunned and she defends, so
        // her life falls by exactly 30 a round: 3000, 2970, 2940, 2910.
        s.unitStatusEffects[0][0][1] = 30;
        s.unitStatusEffects[0][1][1] = 3;
        // The pixel at (66, 180) is awaited in this colour once the poison is set, and awaited to
        // lose it once the poison has run out.
        Phone.waitUntil(() -> Phone.pixel(66, 180) == 0x4080FF, 2000);
        int life = hp()[0][0];
        for (int round = 1; round <= 3; round++) {
            defend();
            roundEnds();
            assertEquals("only the poison struck", life - 30 * round, hp()[0][0]);
        }
        assertEquals(0, s.unitStatusEffects[0][1][1]);
        assertEquals("the stun ran out too", 0, s.unitStatusEffects[2][1][3]);
        Phone.waitUntil(() -> Phone.pixel(66, 180) != 0x4080FF, 2000);
        assertNull(Phone.error());
    }

    @Test
    public void i_changeRefillsOpensHerSkillsAndEndsWithTheFight() throws Exception {
        // One pill (item 14) for the change, and spell 3 learnt both by the heroine (0) and by her
        // changed form (2).
        s.addItem(0, 14, 1);
        s.spellLevels[0][3] = s.spellLevels[2][3] = 1;
        fight();
        hp()[0][0] = hp()[0][2] = 10;
        command(6);
        boolean glow = false;
        // The screen is polled for the glow colour for as long as the change (state -89) lasts.
        while (s.state == -89)
            glow |= Phone.pixel(144, 110) == 0xFFC0FF;
        assertTrue(glow);
        assertEquals(-70, s.state);
        // Her slot now holds unit 2, with life and mana refilled from 10 to their maxima.
        assertEquals(2, s.host.party[0]);
        assertEquals(2, s.unitStats[0][0]);
        assertEquals(hp()[0][1], hp()[0][0]);
        assertEquals(hp()[0][3], hp()[0][2]);
        assertEquals("the pill is used", 0, count(14));
        int mana = hp()[0][2];
        cast(0);
        assertEquals("修罗之森 is hers now", 3, ((int[]) s.itemLists[3].elementAt(0))[0]);
        // Her list now begins with spell 3, and this FIRE confirms its target. Worked: 200 mana
        // would fall to 150.
        Phone.press(Phone.FIRE);
        roundEnds();
        assertEquals("a quarter of her mana", mana - mana / 4, hp()[0][2]);
        s.addItem(0, 14, 1);
        // A second change in the same fight is refused.
        command(6);
        assertEquals("已变身", canvas.dialogText);
        Phone.waitUntil(() -> s.messageTimer == 0, 5000);
        // Leaving the fight ends the change.
        while (s.state == -70) {
            command(5);
            Phone.waitUntil(() -> s.state == -70 || s.state == -10, 10000);
        }
        assertEquals("herself again", 0, s.host.party[0]);
        // A won fight gives her back as well.
        fight();
        s.addItem(0, 14, 1);
        command(6);
        Phone.waitUntil(() -> s.state == -70, 10000);
        assertEquals(2, s.host.party[0]);
        // With every enemy at 0 life, defending at the ring and pressing FIRE on the victory
        // screens (-71) leads back to the field.
        for (int i = s.partySize; i < s.unitCount; i++)
            hp()[i][0] = 0;
        long end = System.currentTimeMillis() + 30000;
        while (s.state != -10 && System.currentTimeMillis() < end) {
            if (s.state == -70)
                defend();
            else if (s.state == -71)
                Phone.press(Phone.FIRE);
            Thread.sleep(100);
        }
        assertEquals("herself after a victory", 0, s.host.party[0]);
        assertNull(Phone.error());
    }

    @Test
    public void j_shopSlotBuysInTheFightAndComesBack() throws Exception {
        fight();
        int gold = s.gold, potions = count(0);
        // Slot 3 opens the shop at -121. Four FIREs buy one of item 0 for 20 gold, and RIGHT_SOFT
        // closes the shop back to the ring.
        command(3);
        assertEquals(-121, s.state);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(gold - 20, s.gold);
        assertEquals(potions + 1, count(0));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-70, s.state);
    }

    @Test
    public void k_refusals() throws Exception {
        // Goes on in j's fight. A material (list 1, id 0) is added so that both the item refusal
        // and the material refusal can be reached from the bag.
        s.addItem(1, 0, 1);
        command(2);
        Phone.press(Phone.UP, Phone.FIRE);
        said("不能使用此道具");
        Phone.press(Phone.LEFT, Phone.FIRE);
        said("不能使用材料");
        Phone.press(Phone.RIGHT_SOFT);
        // transformStage 0 keeps the change locked; at stage 2 with no pill left, the refusal
        // names the pill.
        s.transformStage = 0;
        command(6);
        said("功能未开启");
        s.transformStage = 2;
        s.removeItem(0, 14, 1);
        command(6);
        said("回梦丹已用尽");
        // With no mana, FIRE is pressed on the spell list until the refusal shows; the list stays
        // open at -80.
        hp()[0][2] = 0;
        command(1);
        while (s.messageTimer == 0)
            Phone.press(Phone.FIRE);
        said("法力不足,请用物品补充");
        assertEquals(-80, s.state);
        assertNull(Phone.error());
    }

    /** A fight with two enemies that stay stunned, and a party that cannot fall. */
    private static void fight() throws Exception {
        // The field state is set and time is allowed to pass before the next battle is set up.
        s.state = -10;
        Thread.sleep(200);
        s.setupBattle(new byte[] {3, 4}, new byte[] {1, 1});
        s.frameCounter = 0; // the loading waits its frames from here, not from a stale count
        s.startLoading();
        // State 21 comes instead of -70 when transformStage is 1 and the intro shows first.
        Phone.waitUntil(() -> s.state == -70 || s.state == 21, 30000);
        for (int i = 0; i < s.unitCount; i++) {
            // Members get 3000 of 3000 life, and each enemy's stun (slot [1][3]) is set to 3
            // rounds.
            if (i < s.partySize)
                hp()[i][1] = hp()[i][0] = 3000;
            else
                s.unitStatusEffects[i][1][3] = 3;
        }
    }

    /** Turns the ring to a command and gives it. */
    private static void command(int slot) throws Exception {
        // A message still on screen holds the ring, so its timer is waited out first; then RIGHT
        // turns the ring one slot at a time.
        Phone.waitUntil(() -> s.messageTimer == 0, 5000);
        while (ring() != slot)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
    }

    private static void cast(int row) throws Exception {
        command(1);
        // The cursor is moved to the row, then FIRE is pressed until the spell list (state -80)
        // closes.
        while (s.cursorIndex != row)
            Phone.press(Phone.DOWN);
        while (s.state == -80)
            Phone.press(Phone.FIRE);
    }

    private static void defend() throws Exception {
        command(4);
    }

    private static void roundEnds() throws Exception {
        // The ring first closes while the command plays out, then opens again for the next round.
        Phone.waitUntil(() -> s.state != -70, 3000);
        Phone.waitUntil(() -> s.state == -70, 20000);
    }

    private static void said(String text) throws Exception {
        assertEquals(text, canvas.dialogText);
        // After the message is checked, the test waits for bannerStep 10 and presses '1' while
        // messageTimer is still above 0.
        Phone.waitUntil(() -> s.bannerStep == 10, 3000);
        if (s.messageTimer > 0)
            Phone.press('1');
    }

    private static int ring() {
        // The private hoverIndex is the slot the ring points at.
        return (Byte) Phone.get(s, "hoverIndex");
    }

    private static int count(int id) {
        // The quantity of item id in the bag (list 0), whose entries are {id, count}; 0 when the
        // item is absent.
        for (Object o : s.itemLists[0])
            if (((int[]) o)[0] == id)
                return ((int[]) o)[1];
        return 0;
    }

    private static int[][] hp() {
        // One row per unit, party first. As the tests use them: life 0, max life 1, mana 2, max
        // mana 3, attack 4, defence 5, level 8.
        return (int[][]) Phone.get(s, "unitStats2");
    }

    private static String text(TextScroller scroller) {
        // The text of every coloured segment is joined, so a page compares as one string.
        StringBuilder b = new StringBuilder();
        for (TextLine line : (TextLine[]) Phone.get(scroller, "lines"))
            b.append(line.text);
        return b.toString();
    }
}

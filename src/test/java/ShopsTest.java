/*
 * Opens each town service straight through openService with a chosen tabIndex, then drives its
 * screens by key presses and checks the gold, bag lists and equipment that result. All tests share
 * the one new game from a_ and run in name order, so each starts with the gold and bag the one
 * before left. Each ends by backing out to the field (-10) and checking for no error screen. count
 * reads a bag list's {id, count} entries; num reads a private numeric field of the scene.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Shops, forge, sewing and the inn, opened in the field of a new game as the town's people do. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopsTest {
    /**
     * Shared by all tests; a_ sets them once from Phone.newGame.
     */
    private static GameCanvas canvas;
    private static GameScene scene;

    @Test
    public void a_buyTwoPaysAndFillsTheBag() throws Exception {
        scene = Phone.newGame();
        canvas = Phone.shown();

        // The service's front menu is state -19; FIRE then DOWN reaches the buy list, state -121.
        open(0);
        assertEquals(-19, scene.state);
        Phone.press(Phone.FIRE, Phone.DOWN);
        assertEquals(-121, scene.state);
        // 金疮药 at 60: 150 gold buy at most two
        scene.gold = 150;
        // Two RIGHT presses would go past what 150 gold affords at 60 each, and the quantity is
        // expected to stop at 2.
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(2, num("quantity"));
        Phone.press(Phone.FIRE);
        assertEquals(3, scene.phase);
        // 150 - 2 × 60 = 30 gold left; item 1 in list 0 reaching 7 means the new game gave five.
        assertEquals(30, scene.gold);
        assertEquals(7, count(0, 1));
        // Each RIGHT_SOFT backs out one level: first to the shop front (-19), then to the field
        // (-10).
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(-19, scene.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertFine();
    }

    @Test
    public void b_buyIsRefusedWithTooLittleGoldAndCappedByThePrice() throws Exception {
        // 10 gold is below the first row's price, so the buy is refused with a message and phase
        // stays 0.
        scene.gold = 10;
        open(0);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("您的银子不够", canvas.dialogText);
        assertEquals(0, scene.phase);
        closeMessage();
        // row 12 sells item 13 at 100: 250 gold buy at most two
        scene.gold = 250;
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(12, scene.cursorIndex);
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, num("quantity"));
        Phone.press(Phone.FIRE, Phone.FIRE);
        // 250 - 2 × 100 = 50; the three RIGHT presses still left the quantity at 2, the cap set by
        // the gold.
        assertEquals(50, scene.gold);
        assertEquals(2, count(0, 13));
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertFine();
    }

    @Test
    public void c_sellOneForAQuarterOfThePrice() throws Exception {
        scene.gold = 1000;
        open(1);
        // DOWN, FIRE picks the front menu's second row, the sell list (-119), opening on tab 0 of
        // the bag.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(-119, scene.state);
        assertEquals(0, scene.tabIndex);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Selling one item 0 priced 20 pays 20 / 4 = 5, and its count drops from 5 to 4.
        assertEquals(1000 + 20 / 4, scene.gold);
        assertEquals(4, count(0, 0));
        // the equipment tab, then back to the front of the material shop
        Phone.press(Phone.LEFT);
        assertEquals(2, scene.tabIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-19, scene.state);
        // Backing out restores the shop's tabIndex 1 and its front-menu row 1, the row that opened
        // the sell list.
        assertEquals(1, scene.tabIndex);
        assertEquals(1, scene.menuIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertFine();
    }

    @Test
    public void d_forgeAWeaponAndPutItOn() throws Exception {
        // Materials for the first forge recipe; count(1, 6) at 0 afterwards shows both of item 6
        // were used.
        scene.addItem(1, 6, 2);
        scene.addItem(1, 0, 1);
        open(2);
        Phone.press(Phone.FIRE);
        assertEquals(-82, scene.state);
        Phone.press(Phone.FIRE, Phone.FIRE);
        // The forged item, id 1, goes to list 2.
        assertEquals(1, count(2, 1));
        assertEquals(0, count(1, 6));
        // Two more FIREs put it on: slot 0 takes item 1 and it leaves list 2.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(4, scene.phase);
        assertEquals(1, scene.equipItems[0][0]);
        assertEquals(0, count(2, 1));
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertFine();
    }

    @Test
    public void e_forgeNeedsMaterialsAndEquipKeepsClassAndLevel() throws Exception {
        open(2);
        // DOWN picks the second recipe, whose materials the bag lacks here.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("材料不足", canvas.dialogText);
        closeMessage();
        // 青钢剑 is 杨轶's
        scene.addItem(1, 0, 3);
        scene.addItem(1, 1, 1);
        // The forge now succeeds but equipping is refused, so slot 0 keeps item 1 from d_.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("不是媚儿装备 ", canvas.dialogText);
        closeMessage();
        assertEquals(1, scene.equipItems[0][0]);
        // 绫罗带 needs level 5
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN);
        scene.addItem(1, 4, 2);
        scene.addItem(1, 6, 2);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("等级不够不能装备 ", canvas.dialogText);
        closeMessage();
        // Both refused items stay in list 2, one each.
        assertEquals(1, count(2, 2));
        assertEquals(1, count(2, 3));
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertFine();
    }

    @Test
    public void f_sewAnArmourAndPutItOn() throws Exception {
        // Materials for the first sewing recipe; open(3) is expected to set craftKind to 1, and
        // the made armour, item 11, fills slot 1.
        scene.addItem(1, 3, 2);
        scene.addItem(1, 10, 1);
        open(3);
        Phone.press(Phone.FIRE);
        assertEquals(1, num("craftKind"));
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(11, scene.equipItems[0][1]);
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertFine();
    }

    @Test
    public void g_innRestoresThePartyForFiveHundred() throws Exception {
        // 600 - 500 = 100 after the stay; pools set to 1 show the stay refills them to the unit's
        // values in unitStats2.
        scene.gold = 600;
        scene.savedPools[0][0] = 1;
        scene.savedPools[0][1] = 1;
        open(4);
        assertEquals(100, scene.state);
        // RIGHT_SOFT at the offer (state 100) goes to the stay, state -126.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-126, scene.state);
        Phone.press(Phone.FIRE);
        assertEquals(100, scene.gold);
        int[][] stats = (int[][]) Phone.get(scene, "unitStats2");
        assertEquals(stats[0][1], scene.savedPools[0][0]);
        assertEquals(stats[0][3], scene.savedPools[0][1]);
        assertTrue(scene.savedPools[0][0] > 1);
        Phone.press(Phone.FIRE);
        assertEquals(-10, scene.state);
        assertFine();
    }

    @Test
    public void h_innRefusesTooLittleGold() throws Exception {
        // Only the 100 gold left from g_ remains, below the 500 the stay costs, so phase 2 refuses
        // it and the pool stays 1.
        scene.savedPools[0][0] = 1;
        open(4);
        // 5 at the offer saves first, then offers the stay
        Phone.press(53);
        assertEquals(-126, scene.state);
        assertEquals(1, canvas.saveFlags[0]);
        Phone.press(Phone.FIRE);
        assertEquals(2, scene.phase);
        assertEquals(100, scene.gold);
        assertEquals(1, scene.savedPools[0][0]);
        Phone.press(Phone.FIRE);
        assertEquals(-10, scene.state);
        assertFine();
    }

    /** A town person's service: the tab and openService. */
    private static void open(int tab) throws Exception {
        // Sets the tab openService reads and opens it from the test thread, then sleeps 100 ms so
        // the game loop runs before the next key.
        scene.tabIndex = (byte) tab;
        scene.openService();
        Thread.sleep(100);
    }

    private static void closeMessage() throws Exception {
        // Confirm closes a message only after bannerStep has reached 10; messageTimer at 0 shows
        // it closed.
        Phone.waitUntil(() -> scene.bannerStep == 10, 3000);
        Phone.press(Phone.FIRE);
        assertEquals(0, scene.messageTimer);
    }

    /** How many of an item the bag holds in list k. */
    private static int count(int k, int id) {
        // Returns the count of the first entry with this id, or 0 when the list has none.
        for (int i = 0; i < scene.itemLists[k].size(); i++) {
            int[] entry = (int[]) scene.itemLists[k].elementAt(i);
            if (entry[0] == id)
                return entry[1];
        }
        return 0;
    }

    private static int num(String field) {
        return ((Number) Phone.get(scene, field)).intValue();
    }

    private static void assertFine() {
        assertNull(Phone.error());
        // error() is null both outside state 9999 and for a null message there, so the state is
        // checked as well.
        assertNotEquals(9999, canvas.state);
    }
}

/*
 * Drives one emulated game through a full save cycle. The test methods share the static canvas and
 * scene, so each step starts where the one before stopped, and NAME_ASCENDING fixes that order. a_
 * starts a new game with no save. b_ gives the scene distinctive values and saves from the system
 * menu. c_ continues and checks every value came back. d_ starts a new game over that save.
 * reachField and toTitle are the shared waits that bring the canvas into the field or back to the
 * title menu.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, the loading screen, the save from the system menu and continue: one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Static because the MIDlet is launched once per JVM; each later test uses the canvas and
     * scene that a_ captured.
     */
    private static GameCanvas canvas;
    private static GameScene scene;

    @Test
    public void a_newGameLoadsWithBarAndTipToTheField() throws Exception {
        // Phone.start launches the MIDlet only on its first call in the JVM, so this call is the
        // one that starts it.
        canvas = Phone.start();
        scene = Phone.scene();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(() -> canvas.state == 60, 3000);
        // This relies on the memory record store holding no save yet in a fresh JVM.
        assertEquals("no save: the menu opens on new game", 0, menuIndex());
        Phone.press(Phone.FIRE);
        assertEquals(21, canvas.state);
        assertNotNull(scene.loadingScreen);
        // The bound is tips.length - 1, so the last tip is never expected to be picked here.
        assertTrue(canvas.tipIndex >= 0 && canvas.tipIndex < canvas.tips.length - 1);
        // Still in state 21 after 40 ticks shows the bar does not finish by itself while loading
        // goes on.
        Phone.waitUntil(() -> canvas.loadingTick > 40, 10000);
        assertEquals("the bar waits for the loader", 21, canvas.state);
        reachField();
        assertEquals(-1, scene.loadState);
        assertTrue("a new game runs the opening", scene.host.inOpening);
        assertEquals(10000, scene.gold);
        assertEquals(4, scene.itemLists[0].size());
        // The 9s mean an all-zero result proves loadByteArray overwrote the buffer from record 2.
        byte[] flags = {9, 9, 9};
        scene.loadByteArray(flags, 2);
        assertArrayEquals("record 2 is written after the stores are deleted", new byte[3], flags);
        assertNull(Phone.error());
    }

    @Test
    public void b_saveWritesTheGameAndTheTitleOffersContinue() throws Exception {
        // The opening is ended first, then each saved table gets a value unlike a new game's,
        // which c_ compares after continuing.
        scene.host.inOpening = false;
        scene.gold = 4321;
        scene.addItem(1, 3, 2);
        scene.addItem(2, 7, 1);
        scene.addItem(3, 2, 1);
        scene.addItem(5, 0, 1);
        scene.addItem(6, 1, 1);
        scene.equipItems[0][0] = 7;
        scene.spellLevels[0][2] = 3;
        scene.levels[0] = 6;
        scene.experience[0] = 123;
        scene.savedPools[0][0] = 55;
        scene.savedPools[1][1] = 20;
        scene.skillLevels[0] = 2;
        scene.baseStats[1][3] = 40000;
        ((short[][]) Phone.get(scene, "bonusMultipliers"))[1][0] = 2;
        // Area 30 at (200, 92), facing 2: c_ checks all four after continue.
        scene.host.enter(30, 200, 92);
        scene.host.facing = 2;
        // Opens the system menu on entry 0; the first confirm leads to state 100, the second does
        // the save, and the scene then returns to -10.
        scene.setMenu((byte) 0);
        Phone.press(Phone.FIRE);
        assertEquals(100, scene.state);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> scene.state == -10, 3000);
        // The flag is checked both in saveFlags and in byte 0 of record 2, so memory and the
        // record store agree.
        assertEquals(1, canvas.saveFlags[0]);
        byte[] flags = new byte[3];
        scene.loadByteArray(flags, 2);
        assertEquals("record 2 holds the flag", 1, flags[0]);
        // Confirm is pressed only once bannerStep reaches 10; messageTimer at 0 then shows the
        // message closed.
        Phone.waitUntil(() -> scene.bannerStep == 10, 3000);
        Phone.press(Phone.FIRE);
        assertEquals("the message closes", 0, scene.messageTimer);
        toTitle();
        // Still 1 after going back to the title, which is what the title reads to offer continue.
        assertEquals("continue is bright", 1, canvas.saveFlags[0]);
        assertNull(Phone.error());
    }

    @Test
    public void c_continueRestoresTheSavedGame() throws Exception {
        // What the run did after the save is forgotten.
        scene.gold = 1;
        // These changes come after the save and must all be undone; list 0 gaining item 15 should
        // not survive, so its size is back to 4.
        scene.addItem(0, 15, 1);
        scene.levels[0] = 1;
        scene.experience[0] = 0;
        // From the title menu that b_ left open, RIGHT then FIRE picks continue.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(21, canvas.state);
        reachField();
        assertFalse("a continue skips the opening", scene.host.inOpening);
        assertEquals(4321, scene.gold);
        assertEquals(4, scene.itemLists[0].size());
        // Entries are {id, count} as addItem(list, id, count) stored them in b_: addItem(1, 3, 2)
        // gives {3, 2}.
        assertArrayEquals(new int[] {3, 2}, (int[]) scene.itemLists[1].elementAt(0));
        assertArrayEquals(new int[] {7, 1}, (int[]) scene.itemLists[2].elementAt(0));
        assertArrayEquals(new int[] {2, 1}, (int[]) scene.itemLists[3].elementAt(0));
        assertArrayEquals(new int[] {0, 1}, (int[]) scene.itemLists[5].elementAt(0));
        assertArrayEquals(new int[] {1, 1}, (int[]) scene.itemLists[6].elementAt(0));
        assertEquals(7, scene.equipItems[0][0]);
        assertEquals(3, scene.spellLevels[0][2]);
        assertEquals(6, scene.levels[0]);
        assertEquals(123, scene.experience[0]);
        assertEquals(55, scene.savedPools[0][0]);
        assertEquals(20, scene.savedPools[1][1]);
        assertEquals(2, scene.skillLevels[0]);
        assertEquals(40000, scene.baseStats[1][3]);
        assertEquals(2, ((short[][]) Phone.get(scene, "bonusMultipliers"))[1][0]);
        assertEquals(30, scene.host.areaIndex);
        assertEquals(200, scene.host.heroX);
        assertEquals(92, scene.host.heroY);
        assertEquals(2, scene.host.facing);
        assertNull(Phone.error());
    }

    @Test
    public void d_newGameOverASaveAsksFirst() throws Exception {
        // Over an existing save, LEFT then FIRE on new game brings the overwrite confirm (20)
        // instead of loading.
        toTitle();
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals("the overwrite confirm", 20, canvas.state);
        // RIGHT, FIRE answers no; the next FIRE opens the confirm again, and the FIRE after it
        // answers yes.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals("no goes back", 60, canvas.state);
        assertEquals(1, canvas.saveFlags[0]);
        Phone.press(Phone.FIRE);
        assertEquals(20, canvas.state);
        Phone.press(Phone.FIRE);
        assertEquals("yes starts over", 21, canvas.state);
        reachField();
        assertEquals(0, canvas.saveFlags[0]);
        assertEquals(10000, scene.gold);
        byte[] flags = {9, 9, 9};
        scene.loadByteArray(flags, 2);
        assertArrayEquals(new byte[3], flags);
        // A buffer of 9s that comes back unchanged is taken as record 9 no longer holding data.
        byte[] levels = {9, 9};
        scene.loadByteArray(levels, 9);
        assertArrayEquals("the old save is gone", new byte[] {9, 9}, levels);
        assertNull(Phone.error());
    }

    /** Through the system menu's 回主菜单 (entry 3) back to the title. */
    private static void toTitle() throws Exception {
        // menuIndex is reset before the menu opens, then DOWN is pressed until entry 3; the cap of
        // 9 presses ends the loop if it never gets there, and the state-60 wait then fails.
        scene.menuIndex = 0;
        scene.setMenu((byte) 0);
        for (int i = 0; i < 9 && scene.menuIndex != 3; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> canvas.state == 60, 3000);
    }

    /** Waits out the loading screen; a skeleton Host gets the tables the field part loads. */
    private static void reachField() throws Exception {
        Phone.waitUntil(() -> canvas.loadingTick > 70, 10000);
        // Filled only while still null, so tables the game has loaded itself are kept.
        if (scene.host.areaTracks == null) {
            scene.host.areaTracks = new byte[71];
            scene.host.openingPages = new String[] {"-"};
        }
        // loadingTick goes back to 0 last, after the opening is set up.
        Phone.waitUntil(() -> canvas.state == 30 && scene.state == -10 && canvas.loadingTick == 0, 5000);
    }

    private static int menuIndex() {
        // menuIndex is a private byte field, boxed by reflection and unboxed here.
        return (Byte) Phone.get(canvas, "menuIndex");
    }
}

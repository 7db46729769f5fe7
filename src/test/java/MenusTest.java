/*
 * Opens the field menus from one new game, in name order, and each test returns the scene to the
 * field state (-10) for the next. Menus are opened straight through scene.setMenu, where 0 gives
 * the system menu (110) and 1 the party menu (111). Items, spells and stat pools are set directly,
 * and the results are checked through Phone.get on private fields. stats reads each member's stat
 * row: index 0 is what healing raises, 2 is mana and 4 is attack. dismiss waits for a message box
 * to open, then closes it and returns its text.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The field menus: system menu, party menu with status, equipment, items and magic. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    private static GameCanvas canvas;
    private static GameScene scene;

    @Test
    public void a_newGameReachesTheField() throws Exception {
        scene = Phone.newGame();
        canvas = Phone.shown();
        assertEquals(-10, scene.state);
        assertNull(Phone.error());
    }

    @Test
    public void b_systemMenuSaveEntryOpensTheSavePrompt() throws Exception {
        // Entry 0 of the system menu opens the save prompt (100); the right soft key then returns
        // straight to the field.
        scene.setMenu((byte) 0);
        assertEquals(110, scene.state);
        Phone.press(Phone.FIRE);
        assertEquals(100, scene.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
    }

    @Test
    public void c_helpOpensAndComesBackWithHelpHighlighted() throws Exception {
        scene.setMenu((byte) 0);
        // Entry 1 leaves the scene for the title's help screen (canvas 60, subState 3). Going back
        // returns to the system menu with entry 1 still highlighted.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(60, canvas.state);
        assertEquals(3, Phone.get(canvas, "subState"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(30, canvas.state);
        assertEquals(110, scene.state);
        assertEquals(1, scene.menuIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertNull(Phone.error());
    }

    @Test
    public void d_partyMenuShowsAndSwitchesMembers() throws Exception {
        scene.host.party = new byte[] {0, 1};
        // menuIndex is set to 4 first, to show that setMenu resets it to 0.
        scene.menuIndex = 4;
        scene.setMenu((byte) 1);
        assertEquals(111, scene.state);
        assertEquals("opens on its first entry", 0, scene.menuIndex);
        assertEquals(0, scene.host.activeSlot);
        Phone.press(Phone.RIGHT);
        assertEquals(1, scene.host.activeSlot);
        // A fixed colour at one pixel is taken as proof that the status panel is drawn.
        assertEquals("the status panel is painted", 10799585, Phone.pixel(150, 175));
        Phone.press(Phone.LEFT);
        assertEquals(0, scene.host.activeSlot);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertNull(Phone.error());
    }

    @Test
    public void e_equipmentChangesAttackAndRefusesWrongClassOrLevel() throws Exception {
        // Adds weapons 1, 2 and 3 and necklace 32 to list 2, so the equipment list has something
        // to offer.
        scene.addItem(2, 1, 1);
        scene.addItem(2, 2, 1);
        scene.addItem(2, 3, 1);
        scene.addItem(2, 32, 1);
        scene.setMenu((byte) 1);
        int attack = stats()[0][4];
        // Two confirms open equipment (-26) on member 0's first slot.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(-26, scene.state);
        // The list: unequip, then weapons 1 (hers), 2 (his) and 3 (level 5).
        Phone.press(Phone.DOWN, Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("不是媚儿装备 ", dismiss());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("等级不够不能装备 ", dismiss());
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(-88, scene.state);
        assertEquals(1, scene.equipItems[0][0]);
        // Weapon 1 adds 8 to attack.
        assertEquals(attack + 8, stats()[0][4]);
        // The necklace slot: 狐尾项链 (32) doubles experience for her side.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN);
        for (int i = 0; i < 3 && scene.state == -26; i++)
            Phone.press(Phone.FIRE);
        assertEquals(32, scene.equipItems[0][3]);
        assertEquals(2, ((short[][]) Phone.get(scene, "bonusMultipliers"))[0][0]);
        // 翡翠项链 (31) in its place takes the doubling away and gives no other.
        scene.addItem(2, 31, 1);
        Phone.press(Phone.FIRE, Phone.DOWN);
        for (int i = 0; i < 3 && scene.state == -26; i++)
            Phone.press(Phone.FIRE);
        assertEquals(31, scene.equipItems[0][3]);
        assertEquals(1, ((short[][]) Phone.get(scene, "bonusMultipliers"))[0][0]);
        assertEquals(1, ((short[][]) Phone.get(scene, "bonusMultipliers"))[1][0]);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertNull(Phone.error());
    }

    @Test
    public void f_fieldItemHealsAndIsCountedDownButBattleItemsAreRefused() throws Exception {
        // Hit points are lowered to 10 so the heal shows; item 8 is added to list 0 for the
        // refusal checked later.
        scene.savedPools[0][0] = 10;
        scene.addItem(0, 8, 1);
        scene.setMenu((byte) 1);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(-76, scene.state);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue(stats()[0][0] > 10);
        // The first item entry's count is 4 after use.
        assertEquals(4, ((int[]) scene.itemLists[0].elementAt(0))[1]);
        // Back to the list, up to the last entry: 还阳散 (8) revives in battle only.
        Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals("只能在战斗中使用", dismiss());
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertNull(Phone.error());
    }

    @Test
    public void g_fieldMagicHealsForManaAndRefusesOtherSpells() throws Exception {
        // Makes spells 0 and 2 known to member 0, at level 1.
        scene.spellLevels[0][0] = 1;
        scene.spellLevels[0][2] = 1;
        scene.savedPools[0][0] = 10;
        scene.setMenu((byte) 1);
        // The third party entry opens magic (-80).
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(-80, scene.state);
        // 狐火 (0) first, then 回春术 (2).
        for (int i = 0; i < 3 && scene.messageTimer == 0; i++)
            Phone.press(Phone.FIRE);
        assertEquals("只能在战斗中使用", dismiss());
        int mana = stats()[0][2];
        Phone.press(Phone.DOWN);
        // Confirms until the phase leaves 0, and then once more to cast on the member; the spell
        // costs 10 mana.
        for (int i = 0; i < 3 && scene.phase == 0; i++)
            Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(stats()[0][0] > 10);
        assertEquals(mana - 10, stats()[0][2]);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertNull(Phone.error());
    }

    @Test
    public void h_volumeMovesWithLeftAndRightAndTheFieldMusicResumes() throws Exception {
        scene.setMenu((byte) 0);
        // Entry 2 is the volume. Two rights reach 60, with volumeBars[1] set to 1; one left drops
        // it to 30 and the bar to 0.
        Phone.press(Phone.DOWN, Phone.DOWN);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(60, canvas.musicPlayer.volume);
        assertEquals(1, canvas.volumeBars[1]);
        Phone.press(Phone.LEFT);
        assertEquals(30, canvas.musicPlayer.volume);
        assertEquals(0, canvas.volumeBars[1]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-10, scene.state);
        assertTrue(canvas.musicActive);
        // Closing the menu restarts the current area's track.
        assertEquals(scene.host.areaTracks[scene.host.areaIndex], canvas.musicPlayer.lastTrack);
        // The track loads within the key's frame, which drops a key pressed meanwhile.
        Phone.waitUntil(() -> {
            Player player = (Player) Phone.get(canvas.musicPlayer, "player");
            return player != null && player.getState() >= Player.PREFETCHED;
        }, 20000);
        // Once the player is prefetched, a short wait lets the key frame pass before the next test
        // presses a key.
        Thread.sleep(200);
    }

    @Test
    public void i_backToTheTitleWithItsMusicAndImages() throws Exception {
        scene.setMenu((byte) 0);
        // Up from entry 0 wraps to the last entry, which goes back to the title (canvas 60,
        // subState 0), with its images loaded and track 0.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(60, canvas.state);
        assertEquals(0, Phone.get(canvas, "subState"));
        assertNotNull(canvas.menuImages[0]);
        assertEquals(0, canvas.musicPlayer.lastTrack);
        Thread.sleep(200);
        assertNull(Phone.error());
    }

    private static int[][] stats() {
        // Read by reflection, with one row per party member.
        return (int[][]) Phone.get(scene, "unitStats2");
    }

    /** Waits for the message to open fully, closes it and returns its text. */
    private static String dismiss() throws Exception {
        // A bannerStep of 10 means the box has fully opened; a confirm pressed before that point
        // would not close it.
        Phone.waitUntil(() -> scene.messageTimer > 0 && scene.bannerStep == 10, 3000);
        String text = canvas.dialogText;
        Phone.press(Phone.FIRE);
        return text;
    }
}

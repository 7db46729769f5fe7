/*
 * GameScene holds most of the mutable state of one game screen, including menus, item lists,
 * battle figures, cursors, timers and cached images, as package-visible and private fields on a
 * SpriteDrawer subclass. The constructor fills fixed lookup tables and defaults, loads the shared
 * images through the static GameCanvas.loadImage, stores the owning canvas in actor, and then runs
 * three loader methods. applyIntegrityCheck reaches back through actor to change the canvas state,
 * so it needs the constructor to have finished. createHost builds a separate Host that receives
 * this scene and gets its own 192x224 off-screen image and Graphics.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;

public final class GameScene extends SpriteDrawer {
   /**
    * Only while this is 0 do actions 3 and 5 from units below partySize leave a status effect on
    * their target at the end of runScript.
    */
   byte fixedFight = 0;
   RecordStore saveStore;
   /**
    * Canvas that owns the values these screens read and change: savedState, the music and sound
    * flags, menu images, save-slot fields and progress.
    */
   GameCanvas panel;
   /**
    * Host shared with the battle view: party ids, activeSlot, leaderSlot, cursor, scroller,
    * pauseFrames, unitNames and stage ids are all read or written here.
    * Shared host. This scene writes its dialog and waitFrames and reads unitStates and unitIndex
    * from it.
    */
   Host host;
   /**
    * Starts at 1, not 0; code that tests state before anything else writes it will see 1.
    * Screen code switched on by onKeyPressed. It starts at 1, which no case handles, so until it
    * changes only the pause check, the message check and the trailing clearKeyPending can run. Negative
    * values are in-game screens such as -121 buy, -119 sell and -82 craft; positive ones are the
    * tutorial, map and menu screens.
    * Scene state code; setMenu uses 110 and 111, startTransition -10 and startLoading -30.
    * Phase code written by runTurn: -15 on defeat, 50 on victory, -51 when a special action or
    * the status pass must run, -85 once an action's damage is ready, -70 after a round reset.
    * Scene phase code. advanceEffect writes -73, -87 and -93 when an animation ends, and checks
    * for -51 to settle group defeats.
    * Set to -86 by runScript when a script finishes while over is false.
    * Screen mode code; openService sets it to -92, -91, 100 or -19 depending on tabIndex.
    */
   int state = 1;
   /**
    * Step within the current screen, and each case gives it its own meaning. In the buy screen,
    * for example, 0 is the list, 1 the quantity, 2 the confirmation and 3 the result. Many
    * transitions set it back to 0, but no single rule resets it between screens.
    * Sub-step set together with state -51: 1 when a unit with action code 3, 4 or 5 comes up, 10
    * for the end-of-round status pass.
    */
   byte phase = 0;
   byte phase2;
   private byte levelUpIndex;
   /**
    * Selected row. drawStatusPanel also uses it to index a three-entry hint array, so it must stay
    * below 3 there.
    * Highlighted entry in the shop front menu (-19), the pause menu (110) and the field menu
    * (111). The -19 and 110 menus wrap it using menuItems.length, and leaving the sell screen sets
    * it to 1.
    */
   byte menuIndex;
   byte startX = 0;
   /**
    * Compared by key handlers to gate input. The -71 and -40 level-up screens take a key only when
    * it equals 8, and state -69 only from 260 on. The dog race sets it to 4 when the stake is
    * paid.
    * Reset to 0 every time runTurn enters state -51.
    */
   short frameCounter;
   /**
    * Starts at -1, outside the non-negative range, so no stage value is in effect at construction.
    */
   byte loadState = -1;
   /**
    * Money used by the shops, the 500-cost full restore in state -126 and the two betting games.
    * Each spending path compares gold with the cost before subtracting.
    * Money changes in steps of 100 through changeMoney, and canAfford compares it against ten
    * times a price.
    */
   int gold = 0;
   /**
    * Entries of the current menu. Its length bounds menuIndex and pendingAction, and it is set to
    * null whenever those menus close.
    */
   String[] menuItems;
   /**
    * Starts at -1, in the same way as openService, activeIndex, effectType and gradeC.
    * Choice in the state 40 menu, kept between 0 and menuItems.length - 1 without wrapping. A
    * value of 0 loads save slot 1; any other value returns to the title menu.
    */
   byte pendingAction = -1;
   private RecordStore recordStore;
   private Image background = null;
   Image[] sceneImages;
   private Image[][] itemImages;
   private Image[] equipIcons;
   private Image digitImage;
   private Image[] colorDigits;
   private Image coinImage;
   private Image arrowImage;
   Image mapBackground = null;
   Image cornerImage;
   Image cursorImage2 = null;
   /**
    * Seven Vectors, built when the object is created, so every index 0 to 6 is non-null before any
    * code runs, even though each list starts empty.
    * Seven inventories of int[] entries, where [0] is the id and [1] the owned count. They are: 0
    * usable items, 1 crafting materials, 2 equipment, 3 the spell list, 4 the candidates for one
    * equipment slot, and 5 and 6 the two quest pages. Handlers call elementAt(cursorIndex) only
    * after checking size() > 0.
    * Seven inventory lists. hasItem reads each entry as an int[] whose element 1 is the count.
    * One Vector per list type 0..6; each element is an int[]{itemId, count}, and the type
    * argument of the item methods indexes this array directly.
    * Seven item lists addressed by index; list 3 is rebuilt by buildSpellList.
    * Seven item lists. Each element is an int[] where [0] is the item id and [1] is the count
    * that drawItemList prints. List 4 is rebuilt from list 2 by refreshEquipList.
    * Seven lists whose entries are int arrays holding an item id at [0] and, in the materials
    * list, an owned count at [1]. Lists 0 to 2 back the bag views, 3 is reloaded from record 6,
    * and 5 and 6 come from records 15 and 16.
    */
   Vector[] itemLists = new Vector[]{
      new Vector(),
      new Vector(),
      new Vector(),
      new Vector(),
      new Vector(),
      new Vector(),
      new Vector()
   };
   /**
    * Starts at 4; any list window sized from it shows at most four entries.
    * Rows shown at once. Together with scrollTop it keeps cursorIndex in view. List screens set it
    * on entry: 3 for item, sell and equipment lists, 2 for the quest log.
    * Rows shown at once; the cursor methods keep cursorIndex within scrollTop .. scrollTop +
    * visibleRows - 1.
    */
   byte visibleRows = 4;
   /**
    * Compared against a unit's level in grantExperienceAlive; only units below it can receive the
    * bonus multiplier.
    */
   private byte bonusLevelCap = 60;
   /**
    * Fixed table of nine strings, so valid indexes run from 0 to 8.
    */
   private String[] endingLines = new String[]{
      "吾既去",
      "君莫怜",
      "独一行清泪",
      "笑意嫣然",
      "感谢您选择《聊斋3媚狐传》",
      "感谢您对正版游戏的支持",
      "您的支持是我们最大的动力",
      "我们会一直努力下去",
      "期待与您的下次相见"
   };
   int enemyCountDummy = 0;
   /**
    * Shop tab put back into tabIndex when the sell screen is closed from its list.
    */
   private byte savedTab;
   /**
    * Last key received. It is stored before any branching, so helpers called during the same press
    * can read it.
    */
   public int keyCode;
   short[][] spriteModules;
   short[][][] spriteFrameSets;
   Image cachedImage;
   private byte[][] markSequences;
   /**
    * Combo state driven by updateComboState; it is compared directly against the 0, 1 or 2 result
    * of checkAffinity.
    */
   private byte comboState;
   private byte animCol;
   /**
    * While this is positive, every key except the pause-resume key is swallowed before the switch.
    */
   byte messageTimer;
   String[] mapNames;
   byte[] itemCodes;
   /**
    * Shop tab, used as the row of itemPrices and the index into itemLists. Only tab 0 skips item
    * 12 when buying, and tabs other than 0 and 1 send the shop front to crafting.
    */
   byte tabIndex;
   private Image[] buffIcons;
   private int[][] barColors;
   private String[] statLabels;
   Image fingerImage;
   /**
    * Boundary between the two sides in unitStats2. Indices 0 to partySize - 1 are the units that
    * take commands through actorIndex and allyTarget. enemyTarget searches from partySize upward.
    * firstTarget and targetCount give the inclusive range firstTarget to targetCount - 1 that
    * targetIndex cycles through.
    * 游戏状态变量组
    * Units with an index below this form one side, and indices from here up to unitCount form
    * the other. The side decides the blink frame row and the direction of the 46-pixel approach.
    */
   byte partySize;
   /**
    * Index of the unit whose turn is being prepared; runTurn scans forward from it, so within a
    * round it only grows, and the round reset puts it back to 0.
    * Index into unitStats of the unit whose action is being animated.
    * Index of the acting unit into unitStats, unitDamage and unitPositions; which side of
    * partySize it falls on decides the target group.
    */
   byte currentUnit;
   /**
    * Unit whose command is being entered. After each command it moves past units with HP at or
    * below 0, and once it passes partySize - 1, runTurn is called.
    * Set at round reset to the first index whose life (unitStats2 column 0) is above zero.
    */
   byte actorIndex;
   /**
    * Ally chosen in state -75, moved between 0 and partySize - 1 without wrapping.
    */
   private byte allyTarget;
   /**
    * Enemy chosen in state -72. It always starts at or above partySize and is set to the first
    * unit whose HP is above 0.
    */
   private byte enemyTarget;
   private Image[] slotImages;
   /**
    * Stays 0 until an upper-side unit takes the low-life spell-6 branch, then becomes 1 so that
    * branch does not fire again until something clears it.
    */
   private byte lowLifeSpellUsed;
   /**
    * Counts action choices made by upper-side units; enemyActionCount % 3 decides whether spell 5 may be
    * cast.
    */
   private byte enemyActionCount;
   /**
    * victory becomes true when every unit from partySize to unitCount has life at or below
    * zero, and defeat when every unit below partySize does; battleOngoing must be true for runTurn to
    * pick an action and is cleared when either side is wiped out.
    */
   private boolean battleOngoing;
   private boolean victory;
   private boolean defeat;
   private boolean anyDefeated;
   /**
    * One past the last unit index, so the upper side is partySize to unitCount - 1.
    * Total number of units on the field. It is also the GameData slot after the last unit, which
    * holds the extra /mon/2 animation.
    */
   int unitCount;
   private short[][] debuffTiles;
   private short[][][] debuffSets;
   private Image debuffImage;
   /**
    * Rebuilt by runTurn and sized to exactly the number of living units it lists.
    */
   private byte[] aliveIndices;
   /**
    * Set when any unit has a nonzero unitStatusEffects[n][1][1] at round end.
    */
   private boolean poisonPending;
   /**
    * Font index chosen by pickDamageFont and handed to drawStatNumber.
    */
   private byte damageFont;
   /**
    * First list row shown on screen; clampCursor only ever moves it up to reach the cursor.
    */
   int scrollTop;
   /**
    * Selected row in the current list; the bag's detail panel reads the equipment entry at this
    * index, not the cursor argument.
    */
   int cursorIndex;
   short[][] menuLayout;
   short[][][] menuFrames;
   Image frameImage;
   private Image[] commandIcons;
   private byte hoverIndex;
   /**
    * Seven x/y offsets around the ring centre (88, 78), built on the first draw and then shared
    * by both ring methods.
    */
   private byte[][] ringOffsets;
   /**
    * Per-slot movement vector toward the neighbouring slot; drawOrbitRing draws each icon at its
    * slot plus this vector times actionPhase/3.
    */
   private short[][] ringVectors;
   /**
    * Ring animation countdown: handleCommandRingKey sets it to 3 and each draw lowers it by one, so the
    * frames are drawn at 2/3, 1/3 and then 0 of the vector.
    */
   private byte actionPhase;
   private byte ringCommand;
   private boolean[] unlocked;
   /**
    * Screen x and y for each unit. loadMonsterAssets fills these, and advanceEffect moves them
    * temporarily while a unit attacks.
    */
   private short[][] unitPositions;
   /**
    * Per-actor command record. [0] is the unit id used with skillLevels, [2] the chosen target,
    * [4] the action kind (2 spell, 3 item), [5] the item id, [9] the ally-target rule, [10] the
    * spell type, and [11] is set to 1 for items 10 and 11, which need no target choice.
    * 游戏数据数组组
    * Per-unit byte rows, as used here: [0] unit id, [1] animation sequence whose sign picks
    * mirroring, [2] target index, [3] GameData slot, [4] action kind, [6] skill selector, [8]
    * magic slot, [10] group-target flag.
    * Per fighter row: [0] an id that indexes the per-id tables, [2] the target slot, [3] an index
    * into GameData.unitAnimStates, [6] the chosen action, [8] and [9] derived from it by setUnitAction,
    * and [10] the target mode read by runScript.
    * Per-unit byte rows. Column 2 is the single target index, 4 the action kind (2 makes numbers
    * show), 8 the effect index, 9 the skill id (read through Math.abs), 10 the target mode and 11
    * the flag read by returnReservedItems.
    */
   byte[][] unitStats;
   byte singleEnemy;
   private byte[] monsterImageIds;
   /**
    * Holds the attacker's saved x while it stands by its target; the x is restored from here when
    * the animation ends.
    */
   private short savedX;
   /**
    * Holds the attacker's saved y, paired with savedX.
    */
   private short savedY;
   /**
    * Only the value 10 lets a key close a showing message, and closing it sets this back to 0.
    * Banner opening step. Steps 1 to 3 widen the box and steps 4 to 10 show the text; drawBanner
    * stops increasing it at 10.
    */
   byte bannerStep;
   private String introText;
   String[] dialogLines;
   byte battleResult;
   private byte tutorialStep;
   /**
    * Set to 2 when the intro scroller of state 21 finishes and command entry begins.
    */
   byte transformStage;
   /**
    * Row of equipItems used by state -26: 0 for unit ids 0 and 2, and 1 for every other unit.
    */
   private byte equipSide;
   /**
    * When set, backing out of member selection in the field item or spell menus writes 2 back into
    * party[0] and clears the flag.
    */
   private boolean needsRefresh;
   /**
    * Row 0 marks with 1 the columns whose id in row 1 is a linked unit, which copies the selected
    * member's level.
    */
   byte[][] levelLinks;
   /**
    * New level per unit id. It is shown in the level-up messages and passed to showCraftHint.
    */
   byte[] levels;
   /**
    * Saved current values per unit id, kept between battles: column 0 mirrors unitStats2 column 0
    * and column 1 mirrors column 2. updateSavedLifeMana writes them and loadUnitStats reads them
    * back.
    */
   short[][] savedPools;
   /**
    * Read as each character's current experience and shown against expThreshold[levels[id]].
    * Accumulated experience per unit id, reduced by the threshold on each level-up.
    * Per-id amount compared with expThreshold at that id's level; a level-up subtracts the
    * threshold and keeps the remainder.
    */
   short[] experience;
   byte[] enemyLevels;
   /**
    * Per-unit numbers, indexed by unit id or battle slot. [0] is current HP, [1] max HP, [2]
    * current mana, [3] max mana and [8] the level compared with equipLevels. Heals clamp [0] to
    * [1].
    * Per-actor stats: columns 0 and 1 feed the first bar, 2 and 3 the second, 4 and 5 are printed
    * as plain numbers, and 6 is the value matched by checkAffinity.
    * Per-unit numbers. Column 0 is life and must be above zero for a unit to count as alive.
    * Column 1 is the cap behind the 30% and 10% checks. Column 4 is added for the attacker and
    * column 5 subtracted for the target. Column 6 goes to getAffinityFactor, and column 8 scales
    * both sides.
    * Per-unit pools. Damage is subtracted from [0], and a unit counts as alive while [0] is above
    * zero; skill costs are paid from [2].
    * Per fighter slot: [0]/[1] current and maximum of the first stat, [2]/[3] of the second, [4]
    * and [5] derived stats, [6] unitRaces, [7] zero, [8] level.
    * Per-unit int rows: [0] is kept at most [1] and [2] at most [3] by applyItemEffect, and a
    * row with [0] > 0 counts as live when drawing.
    */
   private int[][] unitStats2;
   int expGain;
   /**
    * Amount shown in the closing money message of the level-up flow.
    */
   private int moneyGain;
   private Image changeImage;
   /**
    * Maps a character id to a portrait index in host.portraits. A value of 1 also selects
    * arrowIcons[0].
    */
   byte[] portraitIndices;
   int[][] baseStats;
   private byte[] enemyTypes;
   private byte[][] growthRates;
   /**
    * Indexed by unit type; after a victory it refills unit 0's column 6.
    */
   private byte[] unitRaces;
   private short[] expReward;
   private short[] moneyReward;
   /**
    * Experience needed to leave each level, indexed by the current level.
    */
   private int[] expThreshold;
   private short[][] heroFrames;
   /**
    * Per unit type: [0] holds spell ids, with -1 in [0][0] meaning no magic; [1] holds roll
    * thresholds; [2] holds per-slot base damage that upper-side casters add.
    */
   private short[][][] magicStats;
   String[] unitNames;
   /**
    * Unit ids that levelled up, walked in order by quantity (-71) or levelUpIndex (-40). An empty
    * array skips straight to the next screen.
    * Unit ids that levelled up in the last grant, sized exactly to that count.
    */
   byte[] levelUpIds;
   /**
    * Unit ids taken from levelLinks whose level is copied from the selected member.
    * Ids of linked units collected by levelUpSurvivors; they are updated together with
    * levelUpIds and learnedUnits.
    */
   private byte[] linkedUnitIds;
   private Image[] arrowIcons;
   private short[][][] magicAnims;
   private byte[][][][] skillTable;
   private byte[][] unitSpells;
   private byte[] magicCosts;
   /**
    * Per-spell target flow. 0 opens enemy selection and 2 opens ally selection. 1 stores
    * partySize as the target and 3 stores 0; both go on with no selection screen.
    * Maps a spell id to the range code kept in unitStats column 10. The damage switch treats 0 as
    * a single target, 1 as the whole opposite side, 2 as a single target with special formulas,
    * and 3 as every unit below partySize.
    */
   private byte[] magicRanges;
   /**
    * Mana cost indexed by [spell][level - 1]. It must not exceed the caster's current mana for the
    * spell to be used.
    */
   private short[][] skillCosts;
   /**
    * Heal strength as a percentage of max HP, indexed by [spell][level - 1]. For example, power 25
    * on max HP 200 restores 50.
    * Row is the spell slot (unitStats column 6); the column is spellLevels[type][slot] - 1, so
    * spellLevels holds 1-based positions.
    */
   private short[][] effectMultipliers;
   private String[][] magicTexts;
   String[] magicNames;
   /**
    * Unit ids that learned a spell. When empty, the learned-spell screens -23 and -22 are skipped.
    * Unit ids whose level is below 46 and equals their skillLevels value times 5.
    * Ids that reached a new skill tier in the last levelUpSurvivors call; learnSkillTiers
    * consumes them.
    */
   private byte[] learnedUnits;
   /**
    * Per-id next skill tier, starting at 1. A unit learns it when its level equals five times
    * this value.
    */
   byte[] skillLevels;
   /**
    * Screen effect code 1 to 4, taken from an animation event row. Codes 2, 3 and 4 fill the
    * screen black, white or red.
    */
   byte effectType;
   /**
    * Event parameter; for code 1 it is stored doubled.
    */
   byte effectTimer;
   boolean effectActive;
   boolean over;
   byte gradeC;
   byte cameraX;
   byte cameraY;
   private boolean animating;
   private boolean hitFlag;
   /**
    * 0 when the spell list was opened for a battle command (the unit comes from unitStats), 1 when
    * opened from the field menu (the unit comes from host.activeSlot).
    */
   private byte menuMode;
   /**
    * Spell or item id taken from the highlighted list entry when the special key is pressed.
    */
   private byte selectedId;
   /**
    * Spell level per [unit id][spell id]. It starts at 1, because cost and power are read at
    * column level - 1.
    * Per unit id, indexed by action number or by the stat indices stored in skillTable. A value
    * of 5 switches setUnitAction to an alternate form, and the value also picks the table entry
    * in showSpellInfo.
    */
   short[][] spellLevels;
   Image battleImage;
   short[][] effectFrames;
   short[][][] effectFrameMap;
   /**
    * While set, the draw passes overlay a target marker using blinkFrames.
    */
   private boolean blinkOn;
   /**
    * Column of blinkFrames currently drawn.
    */
   private byte blinkTick;
   /**
    * Marker frame ids. Row 0 is used when the acting unit is below partySize and for all group
    * marks; row 1 is used for single marks by the other side.
    */
   private byte[][] blinkFrames;
   private String[] questNames;
   String[] questDescriptions;
   boolean confirmed;
   /**
    * Quest page shown: 1 lists itemLists[5], 0 lists itemLists[6].
    */
   byte pageFlag;
   /**
    * Recipe per item id. [0] holds material ids and [1] the required counts, matched by position.
    */
   private byte[][][] recipes;
   /**
    * Craftable item ids per craftKind, in list order; cursorIndex indexes a row of it.
    */
   private byte[][] recipeIds;
   /**
    * Buy price per [tab][item id]. Selling pays a quarter of it, rounded down.
    */
   private int[][] itemPrices;
   String[][] itemNames;
   private String[][] itemDescriptions;
   /**
    * Recipe group in recipeIds. It is also the equipment slot a crafted item fills, unless the
    * item id is 21 to 30.
    */
   private byte craftKind;
   /**
    * 0 when the item list serves a battle command, 1 when it was opened from the field menu.
    */
   private byte listMode;
   /**
    * Where the buy screen returns when left from its list: 1 rebuilds the stage, 0 goes to state
    * -70.
    */
   private byte shopOrigin;
   /**
    * Item list tab, 0 for usable items and 1 for materials; it is toggled with keys -3 and -4.
    */
   private byte itemTab;
   byte activeTab;
   /**
    * Per-unit amounts taken off unitStats2 column 5 at round reset and then zeroed, so each
    * amount is removed only once.
    */
   short[] defenseBonus;
   /**
    * 0 or 1; 1 means the status pass already ran this round, so the next end of round resets
    * instead of running it again.
    */
   private byte statusPassDone;
   /**
    * Per-unit status table. When [actor][1][3] is non-zero, state -70 skips that actor's input.
    * Per unit. A nonzero [1][3] skips that unit's turn, and a nonzero [1][1] at round end
    * triggers the status pass. The slot-6 range-2 spell writes [0][0] and sets [1][0] to 4.
    * Indexed [unit][row][slot]; the code treats row 1 as turns left and row 0 as the value that
    * goes with it.
    * Per fighter, a row 0 and a row 1 indexed by effect kind; drawUnitStats shows an icon when
    * the row 1 entry is nonzero.
    * Per-unit pairs of rows [unit][0][k] and [unit][1][k], always written together for the same
    * k.
    */
   short[][][] unitStatusEffects;
   /**
    * Damage prepared by runTurn, indexed [attacker][target].
    * Amount that fighter [caster] applies to fighter [target] when runScript finishes.
    * Value shown over target t for actor a, stored at [a][t].
    */
   int[][] unitDamage;
   private byte[][] affinityPairs;
   /**
    * Per-target damage factor in tenths, 10 or 12; it is reallocated for every action, so
    * untouched entries are 0.
    * A value of 12 for a target makes pickDamageFont choose font 3.
    */
   private byte[] damageFactors;
   /**
    * Percentages per effect id, used by applyItemEffect.
    */
   private int[] restorePercents;
   int[] bonusValues;
   /**
    * Reused by each screen: the buy or sell count, an equipment slot 0 to 3, the chosen party
    * member index, or the index of the current level-up or learned-spell message. Each screen sets
    * it before use.
    */
   private int quantity;
   /**
    * Equipment codes per character. Column 3 decides the image for the fourth slot.
    * Equipped item id per [side][slot], with 0 meaning empty. Equipping into a filled slot always
    * gives the old item back to itemLists[2] first.
    * Two rows of four slots holding item ids for drawEquipNames; 0 means an empty slot.
    */
   short[][] equipItems;
   private byte[] equipSlots;
   /**
    * Equipment class per item id. Units 0 and 2 take classes 0, 2 and 4, unit 1 takes 1, 3 and 5,
    * and the equip screen also lets any unit take 6, 7 and 8.
    */
   private byte[] equipTypes;
   /**
    * Minimum level per item id, compared with column 8 of the wearer's unitStats2 row.
    */
   private byte[] equipLevels;
   private int[][] itemStats;
   private String[][] descTexts;
   /**
    * Row 0 belongs to item 32 and row 1 to item 33; columns 0 and 1 are the equipment side. The
    * state -26 handlers write 2 when the item is equipped and 1 when it is removed, then copy
    * column 0 into column 2.
    * Row 1, indexed by unit type, multiplies physical damage dealt by units below partySize.
    */
   private short[][] bonusMultipliers;
   /**
    * Map view offsets. Each press in state 25 changes them by 4.
    */
   int scrollX;
   int scrollY;
   Image mapImage;
   byte[] areaMapIds;
   short[][][] mapRooms;
   short[][][] mapConnectors;
   String[][] mapLabels;
   short[][][] mapLabelPos;
   short[][] mapLinks;
   private boolean battleActive;
   private short maxHp;
   /**
    * Per-dog race state. A new race sets each row to {10, 1}.
    */
   private byte[][] dogStates;
   private short firstDogX;
   private short secondDogX;
   private short thirdDogX;
   private short[][] shopParts;
   private short[][][] shopFrames;
   /**
    * Dog chosen in the race, cycled through 0, 1 and 2. Starting the cup game sets it to 40.
    */
   private byte betChoice;
   private byte[][] cardIndices;
   private byte firstDogFrame;
   private byte firstDogSpeed;
   private byte cardCol2;
   private byte cardRow2;
   private byte thirdDogFrame;
   private byte thirdDogSpeed;
   /**
    * Cup picked in the cup game, cycled through 0, 1 and 2. A new cup round starts at 1; a new
    * race sets it to 0.
    */
   private short cupIndex;
   /**
    * Number of winning cups picked since the last new cup round.
    */
   private byte hitCount;
   private byte swapCount;
   private byte revealTimer;
   private byte cursorX;
   private byte defaultSpeed;
   private byte speedStep;
   private byte[] swapPair;
   private byte animStep;
   private byte miniLevel;
   /**
    * Rows: [0] slot x offsets, [2] picks per level, [4] the pool that picks are drawn from;
    * miniLevel indexes row 2, so it must stay within 0 to 2.
    */
   private byte[][] miniConfig;
   /**
    * Cup table. A cup whose [1] equals 1 counts as a hit when picked.
    * One row per slot: slot number, picked value, x position and y position.
    */
   private int[][] miniSlots;
   private int goldBonus;
   private byte levelStep;
   private String[] menuTexts;

   /**
    * Each field is set explicitly here, including ones that Java would already zero. Several
    * jagged tables are set up: markSequences has rows of 1 to 15 entries, and cardIndices has one
    * row of 8 and three rows of 2. Because of this, every row must be bounds-checked on its own length.
    */
   public GameScene(GameCanvas canvas) {
      this.savedTab = 0;
      this.cachedImage = null;
      // Nine sequences of frame indexes from 0 to 21. Rows 0, 3 and 6 hold a single entry, so
      // stepping through them always yields that one value.
      this.markSequences = new byte[][]{{0}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7}, {0, 9, 10, 11, 12, 13, 14, 15, 16, 13, 14, 15, 16}, {7}, {17, 18, 19, 20, 21, 13, 14, 15, 16, 13, 14, 15, 16}, {4, 3, 2, 1, 0}, {16}, {21, 20, 19, 18, 17, 8, 7, 6, 5, 4, 8, 7, 6, 5, 4}, {12, 11, 10, 9, 0}};
      this.comboState = 0;
      this.animCol = 0;
      // Seventy 0/1 flags, read by position, so an index outside 0 to 69 throws.
      this.itemCodes = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0,
            0, 0, 0, 0};
      this.tabIndex = 0;
      this.buffIcons = null;
      this.barColors = new int[][]{{14498863, 12397601}, {3133405, 1741226}};
      this.statLabels = new String[]{"命", "心", "攻", "防"};
      this.fingerImage = null;
      this.partySize = 0;
      this.currentUnit = 0;
      this.actorIndex = -1;
      this.allyTarget = 0;
      this.enemyTarget = 0;
      this.slotImages = null;
      this.lowLifeSpellUsed = 0;
      this.enemyActionCount = 0;
      this.battleOngoing = true;
      this.victory = false;
      this.defeat = false;
      this.anyDefeated = false;
      this.poisonPending = false;
      this.damageFont = 0;
      this.scrollTop = 0;
      this.cursorIndex = 0;
      this.commandIcons = null;
      this.hoverIndex = 0;
      this.ringOffsets = null;
      this.ringVectors = null;
      this.actionPhase = 0;
      this.ringCommand = 0;
      // Seven flags that all start true, the same count as itemLists.
      this.unlocked = new boolean[]{true, true, true, true, true, true, true};
      this.singleEnemy = 0;
      // Forty-one entries that never decrease, running from 0 to 24. For example, index 4 gives 3
      // and index 40 gives 24. An index above 40 throws ArrayIndexOutOfBoundsException.
      this.monsterImageIds = new byte[]{0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15,
            15, 16, 16, 17, 17, 18, 18, 19, 20, 21, 22, 23, 24};
      this.savedX = 0;
      this.savedY = 0;
      this.bannerStep = 0;
      // The text has spans written as <2...> and <3...>, so its raw length counts those marker
      // characters too.
      this.introText = "媚儿的潜能被激发了！在以后的战斗中，可选择<2【变】>来变身，变身后不仅能瞬间补满全部生命和心法，还可使用两个威力很强的招式<2修罗之森>和<2炼狱狂雷>，且使用普通技能时均<3不再消耗心法>。每次变身，需要消耗一个<2【回梦丹】>。";
      this.battleResult = 1;
      this.tutorialStep = 0;
      this.transformStage = 0;
      this.equipSide = 0;
      this.needsRefresh = false;
      this.levelLinks = new byte[][]{{0, 1}, {0, 1}};
      this.levels = new byte[]{1, 1};
      this.savedPools = new short[][]{{60, 48}, {70, 36}};
      this.experience = new short[]{0, 0};
      this.enemyLevels = null;
      this.unitStats2 = null;
      this.changeImage = null;
      this.portraitIndices = new byte[]{0, 1, 2};
      this.baseStats = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
      this.levelUpIds = null;
      this.linkedUnitIds = null;
      this.learnedUnits = null;
      this.skillLevels = new byte[]{1, 1, 1};
      this.effectType = -1;
      this.effectTimer = 0;
      this.effectActive = false;
      this.over = false;
      this.gradeC = -1;
      this.cameraX = 0;
      this.cameraY = 0;
      this.animating = false;
      this.hitFlag = false;
      this.menuMode = 0;
      this.selectedId = 0;
      this.spellLevels = new short[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
      this.battleImage = null;
      this.blinkOn = false;
      this.blinkTick = 0;
      this.blinkFrames = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}};
      this.confirmed = false;
      this.pageFlag = 0;
      this.craftKind = 0;
      this.listMode = 0;
      this.shopOrigin = 1;
      this.itemTab = 0;
      this.activeTab = 0;
      this.defenseBonus = null;
      this.statusPassDone = 0;
      this.unitStatusEffects = null;
      // Six ordered pairs that together list every ordered pairing of two different values from
      // {0, 1, 2} exactly once. For example, {2, 0} and {0, 2} are both present.
      this.affinityPairs = new byte[][]{{0, 1}, {1, 2}, {2, 0}, {0, 2}, {2, 1}, {1, 0}};
      this.damageFactors = null;
      // Twenty entries. Indexes 3, 7 and 12 to 19 are zero, and the others run from 10 to 70.
      this.restorePercents = new int[]{10, 40, 70, 0, 10, 30, 50, 0, 30, 50, 60, 50, 0, 0, 0, 0, 0, 0, 0, 0};
      this.bonusValues = null;
      this.quantity = 0;
      this.equipItems = new short[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
      // Two rows of three strings. Column j in row 0 and column j in row 1 describe the same slot,
      // so both rows must keep the same order.
      this.descTexts = new String[][]{{"卸载后心力上限降低150", "卸载后将失去战斗获得双倍经验的效果", "卸载后攻击力降低，但法术将可以继续使用"}, {"由翡翠精心打磨而成，可大幅增加心力", "相传为九尾家族世代至宝，佩戴可获得双倍经验", "聚合鱼之怨气，大幅提升攻击力，但由怨气所致，佩戴时无法使用法术"}};
      // Every entry is 1, so multiplying by any of them leaves a value unchanged until something
      // writes to the table.
      this.bonusMultipliers = new short[][]{{1, 1, 1}, {1, 1, 1}};
      this.scrollX = 0;
      this.scrollY = 0;
      // Entries are -1 or from 0 to 5. Any use of an entry as an array index must first rule out
      // -1.
      this.areaMapIds = new byte[]{1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, 2, 2, 2, -1, -1, -1, -1, -1, -1, 1, 4, 4, 4, -1, 4, 4, 5, 5, 0, 2, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, 3, 3, 5, 5, -1, -1};
      this.battleActive = false;
      // The only field here that starts at a large number.
      this.maxHp = 266;
      // Three rows, each starting as {10, 1}. The rows are separate arrays, so changing one row
      // leaves the others as they are.
      this.dogStates = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
      this.firstDogX = 0;
      this.secondDogX = 0;
      this.thirdDogX = 0;
      this.betChoice = 0;
      this.cardIndices = new byte[][]{{7, 7, 7, 8, 7, 8, 7, 8}, {9, 10}, {10, 9}, {13, 12}};
      this.firstDogFrame = 0;
      this.firstDogSpeed = 0;
      this.cardCol2 = 0;
      this.cardRow2 = 0;
      this.thirdDogFrame = 0;
      this.thirdDogSpeed = 0;
      this.cupIndex = 0;
      this.hitCount = 0;
      this.swapCount = 0;
      this.revealTimer = 0;
      this.cursorX = 0;
      // Starts at 20, while speedStep starts at 0.
      this.defaultSpeed = 20;
      this.speedStep = 0;
      this.animStep = 0;
      this.miniLevel = 0;
      this.goldBonus = 0;
      this.levelStep = 0;
      this.menuTexts = new String[]{"调试模式 *返回", "0不遇敌", "1地图跳转", "上 改npc", "左 得道具", "右 战斗逃跑", "3 win", "7进入战斗", "9得到道具", "#得到怪兽"};
      // loadImage is called statically on GameCanvas, so these images can load before actor is
      // assigned a few lines below.
      this.cornerImage = GameCanvas.loadImage("/jiemian/kuang.png");
      this.coinImage = GameCanvas.loadImage("/jiemian/yuanbao.png");
      // Every later path that goes through actor, such as applyIntegrityCheck, relies on this
      // assignment. Calling those paths with a scene built from a null canvas would throw
      // NullPointerException.
      this.panel = canvas;
      this.digitImage = GameCanvas.loadImage("/num/num.png");
      this.arrowImage = GameCanvas.loadImage("/jiantou/0.png");
      // Exactly four slots, filled in order 0 to 3. Code that indexes this array has to stay
      // within that range.
      this.colorDigits = new Image[4];
      this.colorDigits[0] = GameCanvas.loadImage("/num/red.png");
      this.colorDigits[1] = GameCanvas.loadImage("/num/green.png");
      this.colorDigits[2] = GameCanvas.loadImage("/num/bule.png");
      this.colorDigits[3] = GameCanvas.loadImage("/num/yellow.png");
      // Two slots, index 0 and index 1, both filled right away.
      this.arrowIcons = new Image[2];
      this.arrowIcons[0] = GameCanvas.loadImage("/jiemian/_0.png");
      this.arrowIcons[1] = GameCanvas.loadImage("/jiemian/_1.png");
      // These three loaders run last, after actor and all the images above are assigned, so
      // anything they read from those fields is already set.
      this.loadItemImages();
      this.loadEquipImages();
      this.loadMenuAssets();
   }

   // Switches the canvas to state 60, the title, unless the integrity check fails.
   private void resetMenuState() {
      // A true result returns at once and leaves the canvas state untouched. Only a false result
      // reaches the assignment below and replaces whatever state the canvas held.
      if (GameCanvas.checkIntegrity0()) {
         return;
      }

      // Writes straight to the canvas field, so the screen switch depends on the canvas reacting
      // to state 60 on its next update.
      this.panel.state = 60;
   }

   // Creates the battle host together with its off-screen buffer.
   final void createHost() {
      // Each call replaces host with a fresh Host, and the previous host and its buffer are no
      // longer referenced from here.
      this.host = new Host(this);
      this.host.buffer = Image.createImage(192, 224);
      // The Graphics is taken from the buffer just assigned, so anything drawn through
      // bufferGraphics lands in host.buffer. If buffer were replaced later without doing this step
      // again, the two would no longer match.
      this.host.bufferGraphics = this.host.buffer.getGraphics();
   }

   /*
    * Draws two menu screens with the graphics context inherited from SpriteDrawer: a small options
    * box and a full-screen character status panel. Both take the highlighted row from menuIndex and
    * menuItems. The status panel finds the active character as host.party[host.activeSlot], and that
    * id picks the portrait, name, level, experience, stats and equipment images. Each screen paints
    * its background and frames first and then draws text and icons over them.
    */

   private void drawPauseMenu() {
      graphics.setColor(10799585);
      graphics.fillRect(32, 32, 110, 144);
      drawShortFrame(graphics, frameImage, menuLayout, menuFrames, 3, 88, 104, 0);

      for(int i = 0; i < this.menuItems.length; ++i) {
         if (i == this.menuIndex) {
            graphics.setColor(13627640);
         } else {
            graphics.setColor(8427182);
         }

         // Rows are 18 pixels apart, with item i's box starting at y 66 + 18i.
         graphics.fillRoundRect(50, 66 + i * 18, 76, 13, 2, 2);
         if (i == this.menuIndex) {
            graphics.setColor(150624);
         } else {
            graphics.setColor(6948);
         }

         graphics.drawString(this.menuItems[i], 88, 66 + i * 18, 17);
         // While the third entry is selected, a highlighted box, the bars and arrows labelled 4
         // and 6 are drawn over the row at y 102.
         if (this.menuIndex == 2) {
            graphics.setColor(13627640);
            graphics.fillRoundRect(50, 101, 76, 13, 2, 2);
            graphics.setColor(150624);

            // Bars: outlined when the flag is 0, filled otherwise
            for(int j = 0; j < this.panel.volumeBars.length; ++j) {
               if (this.panel.volumeBars[j] == 0) {
                  // Bar j sits at x 76 + 10j, with top 104 - j and height 10 + j, so every bar
                  // ends at y 114. For example, bar 2 spans y 102 to 114 at x 96.
                  graphics.drawRect(76 + j * 10, 107 - j - 3, 5, 10 + j);
               } else {
                  graphics.fillRect(76 + j * 10, 107 - j - 3, 5, 10 + j);
               }
            }

            this.drawSelectArrows(1, 55, 102, 120, 102);
            this.drawDigitText(graphics, 65, 104, String.valueOf(4));
            this.drawDigitText(graphics, 118, 104, String.valueOf(6));
         }
      }

   }

   private void drawStatusPanel() {
      graphics.setColor(10799585);
      graphics.fillRect(0, 0, 176, 208);
      drawShortFrame(graphics, frameImage, menuLayout, menuFrames, 0, 88, 104, 0);
      graphics.setColor(3894431);
      graphics.fillRoundRect(7, 7, 79, 93, 4, 4);
      graphics.setColor(7444132);
      graphics.fillRoundRect(8, 8, 77, 91, 4, 4);
      graphics.setColor(14612215);
      graphics.fillRoundRect(9, 9, 75, 54, 4, 4);
      graphics.setColor(3894393);
      graphics.fillRoundRect(10, 10, 73, 52, 4, 4);
      // The clip keeps the portrait, drawn from y -6, inside the inner box. The full-screen clip
      // is restored right after so later drawing is not cut off.
      graphics.setClip(10, 10, 73, 52);
      graphics.drawImage(this.host.portraits[this.portraitIndices[this.host.party[this.host.activeSlot]]], 41, -6, 17);
      graphics.setClip(0, 0, 176, 208);
      // Left and right arrows are shown only when there is more than one character to switch
      // between.
      if (this.host.party.length > 1) {
         this.drawSelectArrows(1, 16, 48, 78, 48);
         this.drawDigitText(graphics, 23, 51, String.valueOf(4));
         this.drawDigitText(graphics, 77, 51, String.valueOf(6));
      }

      for(int i = 0; i < this.menuItems.length; ++i) {
         if (i == this.menuIndex) {
            // Frame 21 follows menuIndex with the same 25-pixel spacing as the item text, so it
            // lands under the selected row.
            drawShortFrame(graphics, frameImage, menuLayout, menuFrames, 21, 34, 121 + this.menuIndex * 25, 0);
            graphics.setColor(150624);
         } else {
            graphics.setColor(6948);
         }

         graphics.drawString(this.menuItems[i], 19, 112 + i * 25, 20);
      }

      // Vertical arrows labelled 2 and 8 mark up and down movement through the items.
      this.drawSelectArrows(0, 33, 99, 33, 174);
      this.drawDigitText(graphics, 36, 101, String.valueOf(2));
      this.drawDigitText(graphics, 35, 174, String.valueOf(8));
      graphics.drawImage(this.coinImage, 12, 96, 36);
      this.drawDigitText(graphics, 48, 86, String.valueOf(this.gold));
      if (this.portraitIndices[this.host.party[this.host.activeSlot]] == 1) {
         graphics.drawImage(this.arrowIcons[0], 136, 54, 20);
      } else {
         graphics.drawImage(this.arrowIcons[1], 136, 54, 20);
      }

      graphics.setColor(0);
      graphics.drawString(this.host.unitNames[this.host.party[this.host.activeSlot]], 16, 80, 36);
      // Character id 2 reads its level, experience and equipment from slot 0.
      int member = this.host.party[this.host.activeSlot] == 2 ? 0 : this.host.party[this.host.activeSlot];
      graphics.drawString(this.levels[member] + " 级", 76, 80, 40);
      graphics.drawString("经验", 94, 86, 36);
      this.drawStatBar(94, 90, this.experience[member], this.expThreshold[this.levels[member]], 1, 70);
      this.drawDigitText(graphics, 108, 88, this.experience[member] + "/" + this.expThreshold[this.levels[member]]);

      this.drawStats(this.host.party[this.host.activeSlot]);
      // Image indices of the four equipment slots per character; the last slot depends on the equipped item
      byte[][] slotImageIndexes = new byte[][]{{0, 2, 4, 6}, {1, 3, 5, 6}, {0, 2, 4, 6}};

      for(int slot = 0; slot < slotImageIndexes[0].length; ++slot) {
         // Code 32 gives image 7 and code 33 gives image 8. Any other code falls back to image 6.
         if (this.equipItems[member][3] == 32) {
            slotImageIndexes[member][3] = 7;
         } else if (this.equipItems[member][3] == 33) {
            slotImageIndexes[member][3] = 8;
         } else {
            slotImageIndexes[member][3] = 6;
         }

         // Slots are 19 pixels apart, so the four images start at y 104, 123, 142 and 161.
         graphics.drawImage(this.equipIcons[slotImageIndexes[member][slot]], 60, 104 + slot * 19, 20);
      }

      graphics.setColor(6948);
      String[] hints = new String[]{"5键换装，右键返回", "5键使用道具，右键返回", "5键施法，右键返回"};
      // The hint text is chosen by menuIndex, which pairs each menu row with its own key
      // instructions.
      graphics.drawString(hints[this.menuIndex], 88, 186, 17);
   }

   /*
    * Routes every key press of an RPG scene through one state machine. The field state picks a
    * screen: shops, crafting, item and spell menus, target pickers, level-up messages, two betting
    * games, a map viewer and the pause and field menus. The field phase picks a step inside that
    * screen. onKeyPressed reads and rewrites the shared fields below and hands work to helper
    * methods, to the Host in host and to the GameCanvas in panel. Inventories live in itemLists as
    * int[] {id, count} entries, and unit numbers live in unitStats2 rows indexed by unit id.
    */
   /**
    * Extends SpriteDrawer and passes its inherited graphics to host.refresh. Every field is state
    * shared between onKeyPressed and the helpers it calls, so a value set on one screen stays set
    * when state moves to another.
    */

   /**
    * Single entry for key presses. A pause screen (state 98) reacts only to code 48, the MIDP key
    * for 0: it restores panel.savedState, redraws and, if music was active, calls playTrack
    * again. While a message shows, keys are swallowed. Otherwise the switch runs the current
    * screen. Three paths return early and skip the final isConfirmKey check: pause resume, message
    * swallow, and the unfinished scroller in state -26.
    */
   public final void handleKey(int keyCode) {  // 按键处理
      this.keyCode = keyCode;
      if(this.state == 98 && keyCode == 48) {
         this.state = this.panel.savedState;
         this.host.refresh(this.graphics);
         if(this.panel.musicActive) {
            this.panel.playTrack(this.panel.musicPlayer.lastTrack, true);
         }

         this.clearKeyPending();
         return;
      }

      // A press closes the message only once bannerStep has reached 10; earlier presses are
      // dropped without effect.
      if(this.messageTimer > 0) {
         if(this.bannerStep == 10) {
            this.messageTimer = 0;
            this.bannerStep = 0;
            this.clearKeyPending();
         }

         return;
      }

      switch(this.state) {
      // Paid full restore. Phase 0 offers it, phase 1 follows payment and phase 2 follows a
      // shortfall. Paying 500 copies column 1 into 0 and column 3 into 2 for unitStats2 rows 0, 1
      // and 2, filling HP and mana. loadUnitStats(0) is called before those copies.
      case -126:
         this.clearKeyPending();
         if(this.isConfirmKey()) {
            switch(this.phase) {
            case 0:
               if(this.gold >= 500) {
                  this.phase = 1;
                  this.gold -= 500;
                  this.loadUnitStats(0);
                  this.unitStats2[0][0] = this.unitStats2[0][1];
                  this.unitStats2[1][0] = this.unitStats2[1][1];
                  this.unitStats2[2][0] = this.unitStats2[2][1];
                  this.unitStats2[0][2] = this.unitStats2[0][3];
                  this.unitStats2[1][2] = this.unitStats2[1][3];
                  this.unitStats2[2][2] = this.unitStats2[2][3];
                  this.updateSavedLifeMana(0, 0);
                  this.host.refresh(this.graphics);
                  break;
               }

               this.phase = 2;
               this.host.refresh(this.graphics);
               break;
            // Phases 1 and 2 close the screen the same way: returnToField, phase2, frameCounter and
            // phase set to 0, and host.pauseFrames set to 30.
            case 1:
               this.returnToField();
               this.phase2 = 0;
               this.frameCounter = 0;
               this.phase = 0;
               this.host.pauseFrames = 30;
               break;
            case 2:
               this.returnToField();
               this.phase2 = 0;
               this.frameCounter = 0;
               this.phase = 0;
               this.host.pauseFrames = 30;
               break;
            default:
               break;
            }
            break;
         }

         // Key -7 leaves only from the offer step. host.cursor is cleared unless party[0] is 2
         // or activeSlot is already 0.
         if(keyCode == -7 && this.phase == 0) {
            this.returnToField();
            this.phase2 = 0;
            this.frameCounter = 0;
            this.phase = 0;
            if(this.host.party[0] != 2 && this.host.activeSlot != 0) {
               this.host.cursor = 0;
            }
         }
         break;
      // Buy screen. The special key moves the phase forward through 0 list, 1 quantity, 2 confirm
      // and 3 result, then back to 0. Key -7 steps back or, in phase 0, leaves.
      case -121:
         if(this.isConfirmKey()) {
            // itemId, not the row, indexes itemPrices and is passed to addItem.
            int itemId = this.buyItemId();

            this.clearKeyPending();
            switch(this.phase) {
            case 0:
               // Choosing a quantity requires money for at least one unit, and quantity then
               // starts at 1.
               if(this.gold >= this.itemPrices[this.tabIndex][itemId]) {
                  this.phase = 1;
                  this.quantity = 1;
                  break;
               }

               this.showText("您的银子不够");
               break;
            case 1:
               this.phase = 2;
               break;
            // Payment happens only here, after two confirmations. gold drops by price times
            // quantity and addItem adds them all in one call. Example: price 120 and quantity 3
            // cost 360.
            case 2:
               this.phase = 3;
               this.gold -= this.itemPrices[this.tabIndex][itemId] * this.quantity;
               this.addItem(this.tabIndex, itemId, this.quantity);
               break;
            case 3:
               this.phase = 0;
               break;
            default:
               break;
            }
            break;
         }

         if(keyCode == -7) {
            this.clearKeyPending();
            switch(this.phase) {
            case 0:
               // Leaving from the list returns to where the shop was opened. shopOrigin 1 rebuilds
               // the stage and redraws, 0 moves to state -70, and any other value leaves the
               // screen as it is.
               if(this.shopOrigin == 1) {
                  this.openService();
                  this.host.refresh(this.graphics);
                  break;
               }

               if(this.shopOrigin == 0) {
                  this.state = -70;
               }
               break;
            case 1:
               this.phase = 0;
               break;
            case 2:
               this.phase = 1;
               break;
            default:
               break;
            }
            break;
         }

         if(keyCode == -1) {
            if(this.phase == 0) {
               this.clearKeyPending();
               this.movePrevItem(this.tabIndex);
            }
            break;
         }

         if(keyCode == -2) {
            if(this.phase == 0) {
               this.clearKeyPending();
               this.moveNextItem(this.tabIndex);
            }
            break;
         }

         // Key -3 lowers the quantity but never below 1.
         if(keyCode == -3) {
            if(this.phase == 1 && this.quantity != 1) {
               --this.quantity;
            }
            break;
         }

         // Key -4 raises the quantity until it equals gold divided by the bought item's price
         // (row 12 on tab 0 is item 13), using integer division. Example: 1000 gold at price
         // 300 caps it at 3.
         if(keyCode == -4 && this.phase == 1 && this.quantity != this.gold / this.itemPrices[this.tabIndex][this.buyItemId()]) {
            ++this.quantity;
         }
         break;
      // Sell screen with tabs 0 to 2 over itemLists 0 to 2. Phase 0 browses, 1 picks how many, and
      // 2 and 3 confirm; the sale happens on the press made in phase 3.
      case -119:
         if(this.isConfirmKey()) {
            switch(this.phase) {
            case 0:
               if(this.itemLists[this.tabIndex].size() > 0) {
                  this.phase = 1;
                  this.quantity = 1;
                  break;
               }

               this.showText("没有物品可卖");
               break;
            case 1:
               this.phase = 2;
               break;
            case 2:
               this.phase = 3;
               break;
            case 3:
               // A unit sells for a quarter of its buy price, rounded down before multiplying.
               // Example: price 150 sells for 37 each, so 3 units give 111. gold is computed
               // before removeItem changes the list.
               this.gold += this.itemPrices[this.tabIndex][((int[])this.itemLists[this.tabIndex].elementAt(this.cursorIndex))[0]] / 4 * this.quantity;
               this.removeItem(this.tabIndex, ((int[])this.itemLists[this.tabIndex].elementAt(this.cursorIndex))[0], this.quantity);
               // clampCursor runs before elementAt(cursorIndex) reads the list again. The
               // follow-up dialog is skipped once the list is empty, and only tabs 0 and 1 show
               // it.
               this.clampCursor(this.tabIndex);
               this.phase = 0;
               if((this.tabIndex == 0 || this.tabIndex == 1) && this.itemLists[this.tabIndex].size() > 0) {
                  this.showItemDialog(((int[])this.itemLists[this.tabIndex].elementAt(this.cursorIndex))[0], this.tabIndex);
               }

               System.gc();
               break;
            default:
               break;
            }
         }

         // Moving the cursor refreshes the detail view. Tabs 0 and 1 show the item dialog for the
         // new row, tab 2 calls updateSelectionDialog(0), and an empty list shows nothing.
         if(keyCode == -1) {
            switch(this.phase) {
            case 0:
               this.clearKeyPending();
               this.moveCursorUp(this.tabIndex);
               if(this.tabIndex != 0 && this.tabIndex != 1) {
                  if(this.tabIndex == 2 && this.itemLists[2].size() > 0) {
                     this.updateSelectionDialog(0);
                  }
                  break;
               }

               if(this.itemLists[this.tabIndex].size() > 0) {
                  this.showItemDialog(((int[])this.itemLists[this.tabIndex].elementAt(this.cursorIndex))[0], this.tabIndex);
               }
               break;
            default:
               break;
            }
            break;
         }

         if(keyCode == -2) {
            switch(this.phase) {
            case 0:
               this.clearKeyPending();
               this.moveCursorDown(this.tabIndex);
               if(this.tabIndex != 0 && this.tabIndex != 1) {
                  if(this.tabIndex == 2 && this.itemLists[2].size() > 0) {
                     this.updateSelectionDialog(0);
                  }
                  break;
               }

               if(this.itemLists[this.tabIndex].size() > 0) {
                  this.showItemDialog(((int[])this.itemLists[this.tabIndex].elementAt(this.cursorIndex))[0], this.tabIndex);
               }
               break;
            default:
               break;
            }
            break;
         }

         if(keyCode == -3) {
            this.clearKeyPending();
            if(this.phase == 0) {
               this.scrollTop = 0;
               this.cursorIndex = 0;
               this.visibleRows = 3;
               // The tab change tests the value before the decrement, so tab 0 goes to 2 and the
               // others go down one. The row, scroll and visibleRows reset to the top of the new
               // list.
               if(this.tabIndex-- == 0) {
                  this.tabIndex = 2;
               }

               if(this.tabIndex != 0 && this.tabIndex != 1) {
                  if(this.tabIndex == 2 && this.itemLists[2].size() > 0) {
                     this.updateSelectionDialog(0);
                  }
                  break;
               }

               if(this.itemLists[this.tabIndex].size() > 0) {
                  this.showItemDialog(((int[])this.itemLists[this.tabIndex].elementAt(this.cursorIndex))[0], this.tabIndex);
               }
               break;
            }

            // Outside phase 0, key -3 lowers the sale count to a minimum of 1.
            if(this.phase == 1 && this.quantity != 1) {
               --this.quantity;
            }
            break;
         }

         if(keyCode == -4) {
            this.clearKeyPending();
            if(this.phase == 0) {
               this.scrollTop = 0;
               this.cursorIndex = 0;
               this.visibleRows = 3;
               if(this.tabIndex++ == 2) {
                  this.tabIndex = 0;
               }

               if(this.tabIndex != 0 && this.tabIndex != 1) {
                  if(this.tabIndex == 2 && this.itemLists[2].size() > 0) {
                     this.updateSelectionDialog(0);
                  }
                  break;
               }

               if(this.itemLists[this.tabIndex].size() > 0) {
                  this.showItemDialog(((int[])this.itemLists[this.tabIndex].elementAt(this.cursorIndex))[0], this.tabIndex);
               }
               break;
            }

            // Key -4 raises the sale count up to the owned count stored at index 1 of the selected
            // entry.
            if(this.phase == 1 && this.quantity != ((int[])this.itemLists[this.tabIndex].elementAt(this.cursorIndex))[1]) {
               ++this.quantity;
            }
            break;
         }

         // Key -7 from the list restores savedTab, rebuilds the stage and highlights front-menu
         // entry 1. Phase 3 ignores it; phases 1 and 2 go back one step.
         if(keyCode == -7) {
            this.clearKeyPending();
            switch(this.phase) {
            case 0:
               this.tabIndex = this.savedTab;
               this.openService();
               this.menuIndex = 1;
               this.host.refresh(this.graphics);
               System.gc();
               break;
            case 3:
               break;
            default:
               --this.phase;
               break;
            }
         }
         break;
      // Cup game costing 100 per round. Phase 0 pays and starts, phase 3 waits for the pick, and
      // phase 6 offers a new round; phase 10 is entered when money is short. hitCount counts
      // winning picks.
      case -92:
         this.clearKeyPending();
         if(this.isConfirmKey()) {
            switch(this.phase) {
            case 0:
               if(this.messageTimer == 0) {
                  if(this.gold >= 100) {
                     this.gold -= 100;
                     this.betChoice = 40;
                     this.phase = 1;
                     this.showText("游戏开始");
                  } else {
                     this.showText("您的金钱不足!");
                     this.phase = 10;
                  }
               }
               break;
            // A pick is a hit when the chosen cup's [1] is 1. Phase 4 follows either way.
            case 3:
               if(this.miniSlots[this.cupIndex][1] == 1) {
                  ++this.hitCount;
               }

               this.phase = 4;
               break;
            // A new round calls initCupRound, clears the counters and puts the pick on cup 1.
            case 6:
               this.initCupRound();
               this.hitCount = 0;
               this.swapCount = 0;
               this.phase = 0;
               this.frameCounter = 0;
               this.cupIndex = 1;
               this.revealTimer = 0;
               break;
            default:
               break;
            }
            break;
         }

         // Leaving from phase 0 or 6 releases the images and tables used by the games and resets
         // timers. Other phases ignore key -7.
         if(keyCode == -7) {
            switch(this.phase) {
            case 0:
            case 6:
               this.returnToField();
               this.frameCounter = 0;
               this.phase = 0;
               this.battleImage = null;
               this.effectFrames = null;
               this.effectFrameMap = null;
               this.fingerImage = null;
               break;
            default:
               break;
            }
            break;
         }

         // Key -3 or number key 4 (code 52) moves the pick back; key -4 or number key 6 (code 54)
         // moves it forward. Because of short-circuit evaluation, cupIndex++ runs only when the
         // key, phase 3 and a zero messageTimer all match. Its old value 2 wraps to 0, so the pick
         // cycles 0, 1, 2, 0.
         if(keyCode != -3 && keyCode != 52) {
            if(keyCode != -4 && keyCode != 54 || this.phase != 3 || this.messageTimer != 0 || this.cupIndex++ != 2) {
               break;
            }

            this.cupIndex = 0;
            break;
         }

         // Moving back wraps the same way: a cupIndex of 0 becomes 2.
         if(this.phase == 3 && this.messageTimer == 0 && this.cupIndex-- == 0) {
            this.cupIndex = 2;
         }
         break;
      // Dog race. Phase 0 checks that 100 is available, 1 picks the dog in betChoice, 2 picks the
      // stake in cursorIndex, 3 confirms and pays, 4 starts the run with frameCounter 4, and 7
      // prepares another race.
      case -91:
         if(this.isConfirmKey()) {
            switch(this.phase) {
            case 0:
               if(this.gold >= 100) {
                  this.showText("请选择您要下注的小狗");
                  this.phase = 1;
                  break;
               }

               this.showText("您的金钱不足");
               this.phase = 10;
               break;
            case 1:
               this.showText("请选择您要下注的钱数");
               this.phase = 2;
               this.cursorIndex = 0;
               break;
            case 2:
               if(this.messageTimer == 0) {
                  // The stake is 100 plus 100 per cursor step, so cursorIndex 0 to 4 bets 100 to
                  // 500. Example: cursorIndex 2 needs 300; with less, the phase stays 2 and a
                  // message is shown.
                  if(this.gold >= 100 + this.cursorIndex * 100) {
                     this.phase = 3;
                     break;
                  }

                  this.showText("您的金钱不足");
               }
               break;
            case 3:
               // Money is taken only on this last confirmation, so backing out of phase 3 to the
               // dog choice costs nothing.
               this.gold -= 100 + this.cursorIndex * 100;
               this.phase = 4;
               this.frameCounter = 4;
               break;
            // A new race sets each dog's state to {10, 1}, puts all positions at 0, draws each
            // speed with nextRandom(3) and resets the animation frames.
            case 7:
               this.phase = 0;
               this.frameCounter = 0;
               this.dogStates = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
               this.firstDogX = 0;
               this.secondDogX = 0;
               this.thirdDogX = 0;
               this.cupIndex = 0;
               this.firstDogSpeed = (byte)nextRandom(3);
               this.cardRow2 = (byte)nextRandom(3);
               this.thirdDogSpeed = (byte)nextRandom(3);
               this.firstDogFrame = 0;
               this.cardCol2 = 0;
               this.thirdDogFrame = 0;
               break;
            default:
               break;
            }
         } else if(keyCode == -7) {
            switch(this.phase) {
            case 0:
            case 7:
               this.returnToField();
               this.frameCounter = 0;
               this.phase = 0;
               this.battleImage = null;
               this.effectFrames = null;
               this.effectFrameMap = null;
               break;
            case 3:
               this.showText("请选择您要下注的小狗");
               this.phase = 1;
               break;
            default:
               break;
            }
         } else if(keyCode != -3 && keyCode != 52) {
            if(keyCode == -4 || keyCode == 54) {
               switch(this.phase) {
               case 1:
                  if(this.betChoice++ == 2) {
                     this.betChoice = 0;
                  }
                  break;
               case 2:
                  if(this.messageTimer == 0 && this.cursorIndex != 4) {
                     ++this.cursorIndex;
                  }
                  break;
               default:
                  break;
               }
            }
         } else {
            switch(this.phase) {
            case 1:
               if(this.betChoice-- == 0) {
                  this.betChoice = 2;
               }
               break;
            case 2:
               if(this.messageTimer == 0 && this.cursorIndex != 0) {
                  --this.cursorIndex;
               }
               break;
            default:
               break;
            }
         }

         // Unlike most screens, the race calls clearKeyPending after handling the key.
         this.clearKeyPending();
         break;
      // Equipment slot chooser. quantity is the slot 0 to 3, moved by keys -1 and -2 without
      // wrapping. Key -7 returns to the field menu (state 111). The special key opens state -26
      // with this slot's candidates built by prepareEquipList.
      case -88:
         this.clearKeyPending();
         if(keyCode == -1) {
            if(this.quantity != 0) {
               --this.quantity;
            }
            break;
         }

         if(keyCode == -2) {
            if(this.quantity != 3) {
               ++this.quantity;
            }
            break;
         }

         if(keyCode == -7) {
            this.state = 111;
            this.quantity = 0;
            break;
         }

         if(this.isConfirmKey()) {
            this.state = -26;
            this.background = GameCanvas.loadImage("/war/levelup.png");
            this.scrollTop = 0;
            this.cursorIndex = 0;
            this.visibleRows = 3;
            this.prepareEquipList(this.quantity);
            this.updateSelectionDialog(1);
         }
         break;
      // Crafting. Phase 0 checks materials, the press in phase 1 crafts, the press in phase 2
      // opens member choice, phase 3 equips the new item on the chosen member, and phase 4 returns
      // to the list.
      case -82:
         this.clearKeyPending();
         if(this.isConfirmKey()) {
            switch(this.phase) {
            case 0:
               // Each material must be in itemLists[1] with at least the required count. The first
               // shortfall shows a message, sets phase 0 and leaves the loop. Example: recipe {{5,
               // 7}, {2, 1}} needs two of material 5 and one of material 7.
               for(int n = 0; n < this.recipes[this.recipeIds[this.craftKind][this.cursorIndex]][0].length; ++n) {
                  int slot;
                  if((slot = this.findItemIndex(1, this.recipes[this.recipeIds[this.craftKind][this.cursorIndex]][0][n])) == -1) {
                     this.showText("材料不足");
                     this.phase = 0;
                     break;
                  }

                  if(((int[])this.itemLists[1].elementAt(slot))[1] < this.recipes[this.recipeIds[this.craftKind][this.cursorIndex]][1][n]) {
                     this.showText("材料不足");
                     this.phase = 0;
                     break;
                  }

                  this.phase = 1;
                  this.sumEquipStats();
                  this.loadUnitStats(0);
               }
               break;
            // Crafting adds one finished item to itemLists[2], then removes each material's
            // required count from itemLists[1].
            case 1:
               this.phase = 2;
               this.addItem(2, this.recipeIds[this.craftKind][this.cursorIndex], 1);

               for(int n = 0; n < this.recipes[this.recipeIds[this.craftKind][this.cursorIndex]][0].length; ++n) {
                  this.removeItem(1, this.recipes[this.recipeIds[this.craftKind][this.cursorIndex]][0][n], this.recipes[this.recipeIds[this.craftKind][this.cursorIndex]][1][n]);
               }
               break;
            // Member selection starts at party index 0 and loads slotImages for the picker; the
            // first and last use the same image.
            case 2:
               this.phase = 3;
               this.quantity = 0;
               this.slotImages = new Image[3];
               this.slotImages[0] = GameCanvas.loadImage("/temp/0.png");
               this.slotImages[1] = GameCanvas.loadImage("/temp/1.png");
               this.slotImages[2] = GameCanvas.loadImage("/temp/0.png");
               break;
            case 3:
               {
                  int side;
                  // side picks the equipItems row: 0 for unit ids 0 and 2, 1 for every other unit.
                  if(this.host.party[this.quantity] != 0 && this.host.party[this.quantity] != 2) {
                     side = 1;
                  } else {
                     side = 0;
                  }

                  // Class rule: units 0 and 2 accept classes 0, 2 and 4, and unit 1 accepts 1, 3
                  // and 5. Units with other ids and items of classes 6 to 8 are refused here, and
                  // the message names the unit.
                  if((this.host.party[this.quantity] != 0 && this.host.party[this.quantity] != 2
                        || this.equipTypes[this.recipeIds[this.craftKind][this.cursorIndex]] != 0 && this.equipTypes[this.recipeIds[this.craftKind][this.cursorIndex]] != 2 && this.equipTypes[this.recipeIds[this.craftKind][this.cursorIndex]] != 4)
                        && (this.host.party[this.quantity] != 1
                        || this.equipTypes[this.recipeIds[this.craftKind][this.cursorIndex]] != 1 && this.equipTypes[this.recipeIds[this.craftKind][this.cursorIndex]] != 3 && this.equipTypes[this.recipeIds[this.craftKind][this.cursorIndex]] != 5)) {
                     this.showText("不是" + this.host.unitNames[this.host.party[this.quantity]] + "装备 ");
                     break;
                  }

                  // Level rule: column 8 of the member's unitStats2 row must be at least
                  // equipLevels for the crafted item.
                  if(this.unitStats2[this.host.party[this.quantity]][8] >= this.equipLevels[this.recipeIds[this.craftKind][this.cursorIndex]]) {
                     // items 21 to 30 go into the accessory slot
                     if(this.recipeIds[this.craftKind][this.cursorIndex] >= 21 && this.recipeIds[this.craftKind][this.cursorIndex] <= 30) {
                        // An occupied slot 2 first returns its item to itemLists[2]; then the
                        // crafted item is written and one copy is removed from the list. Stats are
                        // recomputed afterwards.
                        if(this.equipItems[side][2] == 0) {
                           this.equipItems[side][2] = this.recipeIds[this.craftKind][this.cursorIndex];
                           this.removeItem(2, this.recipeIds[this.craftKind][this.cursorIndex], 1);
                        } else {
                           this.addItem(2, this.equipItems[side][2], 1);
                           this.equipItems[side][2] = this.recipeIds[this.craftKind][this.cursorIndex];
                           this.removeItem(2, this.recipeIds[this.craftKind][this.cursorIndex], 1);
                        }

                        this.phase = 4;
                        this.quantity = 0;
                        this.sumEquipStats();
                        this.loadUnitStats(0);
                        break;
                     }

                     // Other crafted items fill the slot numbered craftKind, with the same swap:
                     // the old item goes back to the list before the new one is written.
                     if(this.equipItems[side][this.craftKind] == 0) {
                        this.equipItems[side][this.craftKind] = this.recipeIds[this.craftKind][this.cursorIndex];
                        this.removeItem(2, this.recipeIds[this.craftKind][this.cursorIndex], 1);
                     } else {
                        this.addItem(2, this.equipItems[side][this.craftKind], 1);
                        this.equipItems[side][this.craftKind] = this.recipeIds[this.craftKind][this.cursorIndex];
                        this.removeItem(2, this.recipeIds[this.craftKind][this.cursorIndex], 1);
                     }

                     this.phase = 4;
                     this.quantity = 0;
                     this.sumEquipStats();
                     this.loadUnitStats(0);
                     break;
                  }

                  this.showText("等级不够不能装备 ");
                  break;
               }
            case 4:
               this.phase = 0;
               break;
            default:
               break;
            }
            break;
         }

         // Key -7 from phase 0 rebuilds the stage. Phases 1, 2, 3 and 11 drop back to the list
         // with quantity cleared, and phase 4 ignores it.
         if(keyCode == -7) {
            if(this.phase == 0) {
               this.openService();
               this.host.refresh(this.graphics);
               break;
            }

            if(this.phase != 1 && this.phase != 2 && this.phase != 3 && this.phase != 11) {
               break;
            }

            this.phase = 0;
            this.quantity = 0;
            break;
         }

         if(keyCode == -1) {
            if(this.phase == 0) {
               // Moving up from row 0 wraps to the last recipe and scrolls so the last visibleRows
               // rows show. Example: 10 recipes with visibleRows 4 give cursorIndex 9 and
               // scrollTop 6; with 3 recipes scrollTop stays 0.
               if(this.cursorIndex-- == 0) {
                  this.cursorIndex = (byte)(this.recipeIds[this.craftKind].length - 1);
                  this.scrollTop = (byte)(this.recipeIds[this.craftKind].length < this.visibleRows?0:this.recipeIds[this.craftKind].length - this.visibleRows);
               }

               if(this.cursorIndex < this.scrollTop) {
                  this.scrollTop = this.cursorIndex;
               }
               break;
            }

            // In phase 3 the same keys move the member choice through host.party, wrapping at
            // both ends.
            if(this.phase == 3 && this.quantity-- == 0) {
               this.quantity = this.host.party.length - 1;
            }
            break;
         }

         if(keyCode == -2) {
            if(this.phase == 0) {
               // Moving down from the last row wraps to the top. A row below the window scrolls it
               // by one: with visibleRows 4 and scrollTop 0, reaching row 4 sets scrollTop to 1.
               if(this.cursorIndex++ == this.recipeIds[this.craftKind].length - 1) {
                  this.cursorIndex = 0;
                  this.scrollTop = 0;
               }

               if(this.cursorIndex >= this.visibleRows + this.scrollTop) {
                  this.scrollTop = this.cursorIndex - this.visibleRows + 1;
               }
               break;
            }

            if(this.phase == 3 && this.quantity++ == this.host.party.length - 1) {
               this.quantity = 0;
            }
         }
         break;
      // Spell list in itemLists[3]. The special key steps host.scroller, and the choice is acted
      // on only when the scroller reports finished. An empty list shows a message instead.
      case -80:
         if(this.isConfirmKey()) {
            this.clearKeyPending();
            if(this.itemLists[3].size() > 0) {
               this.host.scroller.step();
               if(this.host.scroller.finished) {
                  switch(this.menuMode) {
                  case 0:
                     this.selectedId = (byte)((int[])this.itemLists[3].elementAt(this.cursorIndex))[0];
                     this.setUnitAction(this.selectedId);
                     // skillLevels starts at 1, so a spell at level 2 reads column 1 of
                     // skillCosts. The cost must not exceed the actor's current mana in column 2
                     // of unitStats2.
                     if(this.skillCosts[this.selectedId][this.spellLevels[this.unitStats[this.actorIndex][0]][this.selectedId] - 1] <= this.unitStats2[this.actorIndex][2]) {
                        switch(this.magicRanges[this.selectedId]) {
                        case 0:
                           this.state = -72;
                           this.unitStats[this.actorIndex][10] = 0;
                           this.unitStats[this.actorIndex][4] = 2;
                           // The enemy search starts at partySize and skips units with HP at or
                           // below 0, landing on the first living enemy.
                           this.enemyTarget = this.partySize;
                           while(this.unitStats2[this.enemyTarget][0] <= 0) {
                              ++this.enemyTarget;
                           }

                           this.comboState = this.checkAffinity();
                           this.animCol = 0;
                           break;
                        case 1:
                           this.unitStats[this.actorIndex][10] = 1;
                           this.unitStats[this.actorIndex][4] = 2;
                           this.unitStats[this.actorIndex][2] = this.partySize;
                           // The actor advances past fallen units among the first partySize. If
                           // none remain, runTurn resolves the round; otherwise the status screen
                           // opens for the next actor. The same sequence follows every completed
                           // command below.
                           ++this.actorIndex;
                           while(this.actorIndex <= this.partySize - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                              ++this.actorIndex;
                           }

                           if(this.actorIndex > this.partySize - 1) {
                              this.runTurn();
                              break;
                           }

                           this.openCommandRing();
                           break;
                        case 2:
                           this.state = -75;
                           this.unitStats[this.actorIndex][10] = 2;
                           this.unitStats[this.actorIndex][4] = 2;
                           this.allyTarget = 0;
                           break;
                        case 3:
                           this.unitStats[this.actorIndex][10] = 3;
                           this.unitStats[this.actorIndex][4] = 2;
                           this.allyTarget = 0;
                           this.unitStats[this.actorIndex][2] = this.allyTarget;
                           ++this.actorIndex;
                           while(this.actorIndex <= this.partySize - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                              ++this.actorIndex;
                           }

                           if(this.actorIndex > this.partySize - 1) {
                              this.runTurn();
                              break;
                           }

                           this.openCommandRing();
                           break;
                        default:
                           break;
                        }
                        break;
                     }

                     this.showText("法力不足,请用物品补充");
                     break;
                  // Field casting allows only spells 2 and 8. The first press checks mana and
                  // opens member selection, and the press in phase 1 applies the spell.
                  case 1:
                     if(this.phase == 0) {
                        this.selectedId = (byte)((int[])this.itemLists[3].elementAt(this.cursorIndex))[0];
                        if(this.selectedId != 2 && this.selectedId != 8) {
                           this.showText("只能在战斗中使用");
                           break;
                        }

                        if(this.skillCosts[this.selectedId][this.spellLevels[this.host.party[this.host.activeSlot]][this.selectedId] - 1] <= this.unitStats2[this.host.party[this.host.activeSlot]][2]) {
                           this.phase = 1;
                           this.quantity = 0;
                           this.slotImages = new Image[3];
                           this.slotImages[0] = GameCanvas.loadImage("/temp/0.png");
                           this.slotImages[1] = GameCanvas.loadImage("/temp/1.png");
                           this.slotImages[2] = GameCanvas.loadImage("/temp/0.png");
                           break;
                        }

                        this.showText("法力不足,请用物品补充");
                        break;
                     }

                     if(this.phase == 1) {
                        if(this.selectedId == 2) {
                           if(this.skillCosts[this.selectedId][this.spellLevels[this.host.party[this.host.activeSlot]][this.selectedId] - 1] <= this.unitStats2[this.host.party[this.host.activeSlot]][2]) {
                              if(this.unitStats2[this.host.party[this.quantity]][0] < this.unitStats2[this.host.party[this.quantity]][1]) {
                                 // Spell 2 heals one member by max HP times power over 100.
                                 // Example: max 200 and power 30 add 60, clamped to max. A heal on
                                 // unit 2 is also added to unit 0, using unit 2's max HP, and unit
                                 // 0 is then clamped to its own max.
                                 this.unitStats2[this.host.party[this.quantity]][0] += this.unitStats2[this.host.party[this.quantity]][1]
                                       * this.effectMultipliers[this.selectedId][this.spellLevels[this.host.party[this.host.activeSlot]][this.selectedId] - 1] / 100;
                                 if(this.host.party[this.quantity] == 2) {
                                    this.unitStats2[0][0] += this.unitStats2[this.host.party[this.quantity]][1]
                                          * this.effectMultipliers[this.selectedId][this.spellLevels[this.host.party[this.host.activeSlot]][this.selectedId] - 1] / 100;
                                 }

                                 if(this.unitStats2[this.host.party[this.quantity]][0] > this.unitStats2[this.host.party[this.quantity]][1]) {
                                    this.unitStats2[this.host.party[this.quantity]][0] = this.unitStats2[this.host.party[this.quantity]][1];
                                 }

                                 if(this.host.party[this.quantity] == 2 && this.unitStats2[0][0] > this.unitStats2[0][1]) {
                                    this.unitStats2[0][0] = this.unitStats2[0][1];
                                 }

                                 // Mana is charged to the caster, except that a caster with id 2
                                 // pays from unit 0's row. A target already at full HP is refused
                                 // and nothing is charged.
                                 if(this.host.party[this.host.activeSlot] == 2) {
                                    this.unitStats2[0][2] -= this.skillCosts[this.selectedId][this.spellLevels[this.host.party[this.host.activeSlot]][this.selectedId] - 1];
                                    break;
                                 }

                                 this.unitStats2[this.host.party[this.host.activeSlot]][2] -= this.skillCosts[this.selectedId][this.spellLevels[this.host.party[this.host.activeSlot]][this.selectedId] - 1];
                                 break;
                              }

                              this.showText("无需使用");
                              break;
                           }

                           this.showText("法力不足,请用物品补充");
                           break;
                        }

                        if(this.selectedId == 8) {
                           if(this.skillCosts[this.selectedId][this.spellLevels[this.host.party[this.host.activeSlot]][this.selectedId] - 1] <= this.unitStats2[this.host.party[this.host.activeSlot]][2]) {
                              int needed = 0;
                              for(int member = 0; member < this.host.party.length; ++member) {
                                 // Spell 8 runs only if some party member's HP differs from max.
                                 // It then heals every row of unitStats2, not only party members,
                                 // by that row's max HP times the power percent, clamped to max.
                                 if(this.unitStats2[this.host.party[member]][0] != this.unitStats2[this.host.party[member]][1]) {
                                    needed = 1;
                                    break;
                                 }
                              }

                              if(needed != 0) {
                                 for(int unit = 0; unit < this.unitStats2.length; ++unit) {
                                    this.unitStats2[unit][0] += this.unitStats2[unit][1] * this.effectMultipliers[this.selectedId][this.spellLevels[this.host.party[this.host.activeSlot]][this.selectedId] - 1]
                                          / 100;
                                    if(this.unitStats2[unit][0] > this.unitStats2[unit][1]) {
                                       this.unitStats2[unit][0] = this.unitStats2[unit][1];
                                    }
                                 }

                                 if(this.host.party[this.host.activeSlot] == 2) {
                                    this.unitStats2[0][2] -= this.skillCosts[this.selectedId][this.spellLevels[this.host.party[this.host.activeSlot]][this.selectedId] - 1];
                                    break;
                                 }

                                 this.unitStats2[this.host.party[this.host.activeSlot]][2] -= this.skillCosts[this.selectedId][this.spellLevels[this.host.party[this.host.activeSlot]][this.selectedId] - 1];
                                 break;
                              }

                              this.showText("无需使用");
                              break;
                           }

                           this.showText("法力不足,请用物品补充");
                        }
                     }
                     break;
                  default:
                     break;
                  }
               }
               break;
            }

            this.showText("没有法术可用");
            break;
         }

         // Key -7 in a battle returns to the status screen. In the field, phase 0 returns to the
         // menu (state 111), and phase 1 returns to the list, restoring party[0] to 2 when
         // needsRefresh is set.
         if(keyCode == -7) {
            this.clearKeyPending();
            switch(this.menuMode) {
            case 0:
               this.openCommandRing();
               break;
            case 1:
               if(this.phase == 0) {
                  this.state = 111;
                  break;
               }

               if(this.phase == 1) {
                  this.phase = 0;
                  if(this.needsRefresh) {
                     this.host.party[0] = 2;
                     this.needsRefresh = false;
                  }
               }
               break;
            default:
               break;
            }
            break;
         }

         // In phase 0 the cursor keys move through the spell list and show the highlighted spell's
         // message for the relevant unit. In phase 1 they pick a party member with wrap-around.
         if(keyCode == -1) {
            if(this.itemLists[3].size() > 0 && this.phase == 0) {
               this.moveCursorUp(3);
               if(this.menuMode == 0) {
                  this.showSpellInfo(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.unitStats[this.actorIndex][0]);
               } else {
                  this.showSpellInfo(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.host.party[this.host.activeSlot]);
               }
            } else if(this.phase == 1 && this.quantity-- == 0) {
               this.quantity = this.host.party.length - 1;
            }

            this.clearKeyPending();
            break;
         }

         if(keyCode == -2) {
            if(this.itemLists[3].size() > 0 && this.phase == 0) {
               this.clearKeyPending();
               this.moveCursorDown(3);
               if(this.menuMode == 0) {
                  this.showSpellInfo(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.unitStats[this.actorIndex][0]);
               } else {
                  this.showSpellInfo(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.host.party[this.host.activeSlot]);
               }
            } else if(this.phase == 1 && this.quantity++ == this.host.party.length - 1) {
               this.quantity = 0;
            }

            this.clearKeyPending();
         }
         break;
      // Quest log. Keys -1 and -2 move within the page and rebuild the description scroller at
      // four lines per page, and keys -3 and -4 switch pages through loadQuestData. The special
      // key, keys 49 and 51 (MIDP 1 and 3) and -7 instead go to the closing branch below.
      case -79:
         if(!this.isConfirmKey() && keyCode != 49 && keyCode != 51 && keyCode != -7) {
            if(keyCode != -3 && keyCode != -4) {
               if(keyCode == -1) {
                  this.clearKeyPending();
                  if(this.pageFlag == 1) {
                     this.moveCursorUp(5);
                     if(this.itemLists[5].size() > 0) {
                        this.host.scroller = new TextScroller(this.host, this.questDescriptions[((int[])this.itemLists[5].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                        this.host.scroller.setLinesPerPage(4);
                     }
                     break;
                  }

                  this.moveCursorUp(6);
                  if(this.itemLists[6].size() > 0) {
                     this.host.scroller = new TextScroller(this.host, this.questDescriptions[((int[])this.itemLists[6].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                     this.host.scroller.setLinesPerPage(4);
                  }
                  break;
               }

               if(keyCode == -2) {
                  this.clearKeyPending();
                  if(this.pageFlag == 1) {
                     this.moveCursorDown(5);
                     if(this.itemLists[5].size() > 0) {
                        this.host.scroller = new TextScroller(this.host, this.questDescriptions[((int[])this.itemLists[5].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                        this.host.scroller.setLinesPerPage(4);
                     }
                     break;
                  }

                  this.moveCursorDown(6);
                  if(this.itemLists[6].size() > 0) {
                     this.host.scroller = new TextScroller(this.host, this.questDescriptions[((int[])this.itemLists[6].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                     this.host.scroller.setLinesPerPage(4);
                  }
               }
               break;
            }

            if(this.pageFlag != 1) {
               this.loadQuestData(1);
               this.pageFlag = 1;
               this.scrollTop = 0;
               this.cursorIndex = 0;
               this.visibleRows = 2;
               if(this.itemLists[5].size() > 0) {
                  this.host.scroller = new TextScroller(this.host, this.questDescriptions[((int[])this.itemLists[5].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                  this.host.scroller.setLinesPerPage(4);
               }
            } else {
               this.loadQuestData(0);
               this.pageFlag = 0;
               this.scrollTop = 0;
               this.cursorIndex = 0;
               this.visibleRows = 2;
               // Page 0 opens on its last entry with the window at the bottom. With 5 entries,
               // cursorIndex is 4 and scrollTop 3, so rows 3 and 4 fill the two visible rows. A
               // single entry keeps both at 0.
               if(this.itemLists[6].size() > 1) {
                  this.cursorIndex = this.itemLists[6].size() - 1;
                  if(this.itemLists[6].size() >= 2) {
                     this.scrollTop = (byte)(this.cursorIndex - 2 + 1);
                  } else {
                     this.scrollTop = 0;
                  }
               }

               if(this.itemLists[6].size() > 0) {
                  this.host.scroller = new TextScroller(this.host, this.questDescriptions[((int[])this.itemLists[6].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                  this.host.scroller.setLinesPerPage(4);
               }
            }

            this.clearKeyPending();
            break;
         }

         // A closing key steps the scroller once. questNames and questDescriptions are released only
         // when the scroller is finished or the page is empty; otherwise the press just advances
         // the text.
         if(this.pageFlag == 0) {
            if(this.itemLists[6].size() <= 0) {
               this.returnToField();
               this.questNames = null;
               this.questDescriptions = null;
            } else {
               this.host.scroller.step();
               if(this.host.scroller.finished) {
                  this.returnToField();
                  this.questNames = null;
                  this.questDescriptions = null;
               }
            }
         } else if(this.pageFlag == 1) {
            if(this.itemLists[5].size() > 0) {
               this.host.scroller.step();
               if(this.host.scroller.finished) {
                  this.returnToField();
                  this.questNames = null;
                  this.questDescriptions = null;
               }
            } else {
               this.returnToField();
               this.questNames = null;
               this.questDescriptions = null;
            }
         }

         this.clearKeyPending();
         break;
      // Item list over itemTab 0 and 1. listMode 0 turns the item into a battle command, and
      // listMode 1 uses it from the field menu. Tab 1 items are always refused as materials.
      case -76:
         this.clearKeyPending();
         if(this.isConfirmKey()) {
            if(this.listMode == 0) {
               if(this.itemLists[this.itemTab].size() > 0) {
                  this.selectedId = (byte)((int[])this.itemLists[this.itemTab].elementAt(this.cursorIndex))[0];
                  // In a battle, items 12 and 14 are refused. Items 10 and 11 need no target
                  // choice: the target is 0, column 11 is set to 1, one item is removed now and
                  // the next actor takes over. Every other item goes to ally selection (state
                  // -75), where it is removed only once a valid target is confirmed.
                  if(this.itemTab == 0) {
                     if(this.selectedId != 12 && this.selectedId != 14) {
                        if(this.selectedId != 10 && this.selectedId != 11) {
                           this.state = -75;
                           this.allyTarget = 0;
                           this.unitStats[this.actorIndex][4] = 3;
                           this.unitStats[this.actorIndex][5] = this.selectedId;
                           break;
                        }

                        this.allyTarget = 0;
                        this.unitStats[this.actorIndex][2] = this.allyTarget;
                        this.unitStats[this.actorIndex][4] = 3;
                        this.unitStats[this.actorIndex][11] = 1;
                        this.unitStats[this.actorIndex][5] = this.selectedId;
                        this.removeItem(0, this.unitStats[this.actorIndex][5], 1);
                        ++this.actorIndex;
                        while(this.actorIndex <= this.partySize - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                           ++this.actorIndex;
                        }

                        if(this.actorIndex > this.partySize - 1) {
                           this.runTurn();
                           break;
                        }

                        this.openCommandRing();
                        break;
                     }

                     this.showText("不能使用此道具");
                     break;
                  }

                  if(this.itemTab == 1) {
                     this.showText("不能使用材料");
                  }
                  break;
               }

               this.showText("没有物品可用");
               break;
            }

            if(this.listMode == 1) {
               if(this.phase == 0) {
                  if(this.itemLists[this.itemTab].size() > 0) {
                     this.selectedId = (byte)((int[])this.itemLists[this.itemTab].elementAt(this.cursorIndex))[0];
                     if(this.itemTab == 1) {
                        this.showText("不能使用材料");
                        break;
                     }

                     // In the field, items 12 and 14 are refused and 8, 9 and 13 are battle-only.
                     // The rest open member selection, with quantity as the member index.
                     if(this.selectedId != 12 && this.selectedId != 14) {
                        if(this.selectedId != 13 && this.selectedId != 9 && this.selectedId != 8) {
                           this.phase = 1;
                           this.quantity = 0;
                           this.slotImages = new Image[3];
                           this.slotImages[0] = GameCanvas.loadImage("/temp/0.png");
                           this.slotImages[1] = GameCanvas.loadImage("/temp/1.png");
                           this.slotImages[2] = GameCanvas.loadImage("/temp/0.png");
                           break;
                        }

                        this.showText("只能在战斗中使用");
                        break;
                     }

                     this.showText("不能使用此道具");
                     break;
                  }

                  this.showText("没有物品可用");
                  break;
               }

               if(this.phase == 1) {
                  // Item groups in phase 1: 0, 1 and 2 heal one member's HP, 3, 7, 10 and 11 act
                  // on every unit, and 4, 5 and 6 restore one member's mana. Other ids do nothing.
                  // findItemIndex returning -1 means none are left and a message is shown.
                  if(this.selectedId != 0 && this.selectedId != 1 && this.selectedId != 2) {
                     if(this.selectedId != 3 && this.selectedId != 7 && this.selectedId != 10 && this.selectedId != 11) {
                        if(this.selectedId != 4 && this.selectedId != 5 && this.selectedId != 6) {
                           break;
                        }

                        if(this.findItemIndex(0, this.selectedId) == -1) {
                           this.showText("此物品已用完");
                           break;
                        }

                        // Mana items need current mana below max. applyItemEffect applies the
                        // item, then one copy is removed and clampCursor(0) runs on the shorter
                        // list.
                        if(this.unitStats2[this.host.party[this.quantity]][2] < this.unitStats2[this.host.party[this.quantity]][3]) {
                           this.applyItemEffect(this.unitStats2, this.host.party[this.quantity], this.selectedId, 0);
                           this.removeItem(0, this.selectedId, 1);
                           this.clampCursor(0);
                           break;
                        }

                        this.showText("无需使用");
                        break;
                     }

                     if(this.findItemIndex(0, this.selectedId) == -1) {
                        this.showText("此物品已用完");
                        break;
                     }

                     // Party-wide items need at least one party member short of max HP or mana.
                     // applyItemEffect then runs for every row of unitStats2, and only one copy
                     // is used.
                     int needed = 0;
                     for(int member = 0; member < this.host.party.length; ++member) {
                        if(this.unitStats2[this.host.party[member]][0] != this.unitStats2[this.host.party[member]][1]
                              || this.unitStats2[this.host.party[member]][2] != this.unitStats2[this.host.party[member]][3]) {
                           needed = 1;
                           break;
                        }
                     }

                     if(needed != 0) {
                        for(int unit = 0; unit < this.unitStats2.length; ++unit) {
                           this.applyItemEffect(this.unitStats2, unit, this.selectedId, 0);
                        }

                        this.removeItem(0, this.selectedId, 1);
                        this.clampCursor(0);
                        break;
                     }

                     this.showText("无需使用");
                     break;
                  }

                  if(this.findItemIndex(0, this.selectedId) == -1) {
                     this.showText("此物品已用完");
                     break;
                  }

                  // HP items need the member below max HP. When that member is unit 2, the effect
                  // is applied to unit 0 as well, as the field heal spell does.
                  if(this.unitStats2[this.host.party[this.quantity]][0] < this.unitStats2[this.host.party[this.quantity]][1]) {
                     this.applyItemEffect(this.unitStats2, this.host.party[this.quantity], this.selectedId, 0);
                     if(this.host.party[this.quantity] == 2) {
                        this.applyItemEffect(this.unitStats2, 0, this.selectedId, 0);
                     }

                     this.removeItem(0, this.selectedId, 1);
                     this.clampCursor(0);
                     break;
                  }

                  this.showText("无需使用");
               }
            }
            break;
         }

         if(keyCode == -1) {
            if(this.itemLists[this.itemTab].size() > 0 && this.phase == 0) {
               this.moveCursorUp(this.itemTab);
               this.showItemDialog(((int[])this.itemLists[this.itemTab].elementAt(this.cursorIndex))[0], this.itemTab);
               break;
            }

            if(this.phase == 1 && this.quantity-- == 0) {
               this.quantity = this.host.party.length - 1;
            }
            break;
         }

         if(keyCode == -2) {
            if(this.itemLists[this.itemTab].size() > 0 && this.phase == 0) {
               this.moveCursorDown(this.itemTab);
               this.showItemDialog(((int[])this.itemLists[this.itemTab].elementAt(this.cursorIndex))[0], this.itemTab);
               break;
            }

            if(this.phase == 1 && this.quantity++ == this.host.party.length - 1) {
               this.quantity = 0;
            }
            break;
         }

         // In phase 0, keys -3 and -4 switch between tabs 0 and 1 and reset the list to the top.
         // Otherwise only key -7 acts here: it returns to the status screen in a battle, or to the
         // field menu or the list in the field.
         if(keyCode != -3 && keyCode != -4 || this.phase != 0) {
            if(keyCode == -7) {
               this.clearKeyPending();
               switch(this.listMode) {
               case 0:
                  this.openCommandRing();
                  break;
               case 1:
                  if(this.phase == 0) {
                     this.state = 111;
                     this.updateSavedLifeMana(0, 0);
                     break;
                  }

                  if(this.phase == 1) {
                     this.phase = 0;
                     if(this.needsRefresh) {
                        this.host.party[0] = 2;
                        this.needsRefresh = false;
                     }
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         }

         if(this.itemTab == 0) {
            this.itemTab = 1;
         } else {
            this.itemTab = 0;
         }

         this.scrollTop = 0;
         this.cursorIndex = 0;
         this.visibleRows = 3;
         if(this.itemLists[this.itemTab].size() > 0) {
            this.showItemDialog(((int[])this.itemLists[this.itemTab].elementAt(this.cursorIndex))[0], this.itemTab);
         }
         break;
      // Ally target picker for a spell (action kind 2 in column 4) or an item (kind 3). The
      // confirm checks the target's HP and mana, stores allyTarget in column 2 and passes to the
      // next actor.
      case -75:
         this.clearKeyPending();
         if(this.isConfirmKey()) {
            if(this.unitStats[this.actorIndex][4] == 2) {
               // The spell's target rule comes from column 9: 1 needs a living target, 2 a living
               // target below max HP, and 4 a fallen target with HP at or below 0. Any other value
               // ignores the press.
               switch(this.unitStats[this.actorIndex][9]) {
               case 1:
                  if(this.unitStats2[this.allyTarget][0] <= 0) {
                     this.showText("无法使用");
                     break;
                  }

                  this.unitStats[this.actorIndex][2] = this.allyTarget;
                  ++this.actorIndex;
                  while(this.actorIndex <= this.partySize - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                     ++this.actorIndex;
                  }

                  if(this.actorIndex > this.partySize - 1) {
                     this.runTurn();
                     break;
                  }

                  this.openCommandRing();
                  break;
               case 2:
                  if(this.unitStats2[this.allyTarget][0] <= 0) {
                     this.showText("无法使用");
                     break;
                  }

                  if(this.unitStats2[this.allyTarget][0] >= this.unitStats2[this.allyTarget][1]) {
                     this.showText("无需加血");
                     break;
                  }

                  this.unitStats[this.actorIndex][2] = this.allyTarget;
                  ++this.actorIndex;
                  while(this.actorIndex <= this.partySize - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                     ++this.actorIndex;
                  }

                  if(this.actorIndex > this.partySize - 1) {
                     this.runTurn();
                     break;
                  }

                  this.openCommandRing();
                  break;
               case 4:
                  if(this.unitStats2[this.allyTarget][0] > 0) {
                     this.showText("无法使用");
                     break;
                  }

                  this.unitStats[this.actorIndex][2] = this.allyTarget;
                  ++this.actorIndex;
                  while(this.actorIndex <= this.partySize - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                     ++this.actorIndex;
                  }

                  if(this.actorIndex > this.partySize - 1) {
                     this.runTurn();
                     break;
                  }

                  this.openCommandRing();
                  break;
               default:
                  break;
               }
               break;
            }

            // Item target rules: items 8 and 9 are refused on a living target, 0, 1 and 2 need a
            // living target below max HP, and 4, 5 and 6 need a living target below max mana. Only
            // when these pass is one item removed and the command recorded.
            if(this.unitStats[this.actorIndex][4] == 3) {
               if(this.unitStats[this.actorIndex][5] != 8 && this.unitStats[this.actorIndex][5] != 9 || this.unitStats2[this.allyTarget][0] <= 0) {
                  if(this.unitStats[this.actorIndex][5] != 0 && this.unitStats[this.actorIndex][5] != 1 && this.unitStats[this.actorIndex][5] != 2
                        || this.unitStats2[this.allyTarget][0] > 0 && this.unitStats2[this.allyTarget][0] < this.unitStats2[this.allyTarget][1]) {
                     if(this.unitStats[this.actorIndex][5] != 4 && this.unitStats[this.actorIndex][5] != 5 && this.unitStats[this.actorIndex][5] != 6
                           || this.unitStats2[this.allyTarget][0] > 0 && this.unitStats2[this.allyTarget][2] < this.unitStats2[this.allyTarget][3]) {
                        this.unitStats[this.actorIndex][2] = this.allyTarget;
                        this.removeItem(0, this.unitStats[this.actorIndex][5], 1);
                        ++this.actorIndex;
                        while(this.actorIndex <= this.partySize - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                           ++this.actorIndex;
                        }

                        if(this.actorIndex > this.partySize - 1) {
                           this.runTurn();
                           break;
                        }

                        this.openCommandRing();
                        break;
                     }

                     this.showText("无法使用");
                     break;
                  }

                  this.showText("无法使用");
                  break;
               }

               this.showText("无需使用");
            }
            break;
         }

         // allyTarget stops at 0 and at partySize - 1 rather than wrapping.
         if(keyCode == -1) {
            if(this.allyTarget != 0) {
               --this.allyTarget;
            }
            break;
         }

         if(keyCode == -2) {
            if(this.allyTarget != this.partySize - 1) {
               ++this.allyTarget;
            }
            break;
         }

         // Key -7 goes back to the list the command came from and redisplays the spell message or
         // item dialog for the current row.
         if(keyCode == -7) {
            if(this.unitStats[this.actorIndex][4] == 2) {
               this.state = -80;
               if(this.itemLists[3].size() > 0) {
                  this.showSpellInfo(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.unitStats[this.actorIndex][0]);
               }
               break;
            }

            if(this.unitStats[this.actorIndex][4] == 3) {
               this.state = -76;
               if(this.itemLists[this.itemTab].size() > 0) {
                  this.showItemDialog(((int[])this.itemLists[this.itemTab].elementAt(this.cursorIndex))[0], this.itemTab);
               }
            }
         }
         break;
      // Enemy target picker. Confirm stores enemyTarget for the actor and moves on. When another
      // actor follows, enemyTarget is reset to the first living enemy, so each actor starts from
      // the same place.
      case -72:
         if(this.isConfirmKey()) {
            this.unitStats[this.actorIndex][2] = this.enemyTarget;
            ++this.actorIndex;
            while(this.actorIndex <= this.partySize - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
               ++this.actorIndex;
            }

            if(this.actorIndex > this.partySize - 1) {
               this.runTurn();
            } else {
               this.enemyTarget = this.partySize;
               while(this.unitStats2[this.enemyTarget][0] <= 0) {
                  ++this.enemyTarget;
               }

               this.openCommandRing();
            }

            this.clearKeyPending();
            break;
         }

         // Moving skips fallen enemies: the loop steps until it finds HP above 0 or arrives back
         // at the starting index, so it ends even when every enemy has fallen. updateComboState runs
         // afterwards either way.
         if(keyCode == -1) {
            this.clearKeyPending();
            byte start = this.enemyTarget;
            if(this.enemyTarget >= 0) {
               this.moveSelectionUp();
               do {
                  if(this.unitStats2[this.enemyTarget][0] > 0) {
                     break;
                  }

                  this.moveSelectionUp();
               } while(this.enemyTarget != start);
            }

            this.updateComboState();
            break;
         }

         if(keyCode == -2) {
            this.clearKeyPending();
            byte start = this.enemyTarget;
            if(this.enemyTarget >= 0) {
               this.moveSelectionDown();
               do {
                  if(this.unitStats2[this.enemyTarget][0] > 0) {
                     break;
                  }

                  this.moveSelectionDown();
               } while(this.enemyTarget != start);
            }

            this.updateComboState();
            break;
         }

         // Key -7 sends spell commands back to the spell list and anything else back to the status
         // screen.
         if(keyCode == -7) {
            if(this.unitStats[this.actorIndex][4] == 2) {
               this.state = -80;
               if(this.itemLists[3].size() > 0) {
                  this.showSpellInfo(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.unitStats[this.actorIndex][0]);
               }
            } else {
               this.openCommandRing();
            }

            this.clearKeyPending();
         }
         break;
      // Level-up messages, one per levelUpIds entry, indexed by quantity. A press counts only in
      // phase 1 with frameCounter at 8. It shows the next unit's message, or moves on to learned
      // spells (-23), or, with none, updates positions and either restarts -71 from the first
      // entry when levelUpIds is non-empty or shows the money message in state -41.
      case -71:
         if(this.phase == 1) {
            if(this.quantity != this.levelUpIds.length - 1 && this.frameCounter == 8) {
               ++this.quantity;
               this.phase = 0;
               this.frameCounter = 0;
               this.showText(this.host.unitNames[this.levelUpIds[this.quantity]] + " 升到 " + this.levels[this.levelUpIds[this.quantity]] + " 级");
               break;
            }

            if(this.frameCounter == 8) {
               if(this.learnedUnits.length > 0) {
                  this.state = -23;
                  this.phase = 0;
                  this.quantity = 0;
                  this.showText(this.host.unitNames[this.learnedUnits[this.quantity]] + "学到新法术");
                  break;
               }

               this.updateSavedLifeMana(0, 1);
               this.updateSavedLifeMana(1, 0);
               this.levelUpSurvivors();
               if(this.levelUpIds.length > 0) {
                  this.state = -71;
                  this.frameCounter = 0;
                  this.quantity = 0;
                  this.phase = 0;
                  this.showText(this.host.unitNames[this.levelUpIds[this.quantity]] + " 升到 " + this.levels[this.levelUpIds[this.quantity]] + " 级");
                  break;
               }

               this.state = -41;
               this.background = null;
               this.quantity = 0;
               this.showText("得到 " + this.moneyGain + " 两银子");
            }
         }
         break;
      // Start of a command for actorIndex. A non-zero unitStatus[actorIndex][1][3] makes that
      // actor lose its input, and the turn passes on as after a confirmed command. Otherwise
      // handleCommandRingKey handles the key.
      case -70:
         if(this.unitStatusEffects[this.actorIndex][1][3] != 0) {
            ++this.actorIndex;
            while(this.actorIndex <= this.partySize - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
               ++this.actorIndex;
            }

            if(this.actorIndex > this.partySize - 1) {
               this.runTurn();
            } else {
               this.enemyTarget = this.partySize;
               while(this.unitStats2[this.enemyTarget][0] <= 0) {
                  ++this.enemyTarget;
               }

               this.openCommandRing();
            }
         } else {
            this.handleCommandRingKey();
         }

         this.clearKeyPending();
         break;
      // Only once frameCounter reaches 260 does key 48 act. It frees images, loads /menu/0.png to
      // /menu/8.png into panel.menuImages, sends action 0 and resets bgIndex and frameCounter.
      case -69:
         if(this.frameCounter >= 260 && keyCode == 48) {
            this.resetMenuState();
            this.releaseImages();
            this.panel.menuImages = new Image[9];

            for(int n = 0; n < this.panel.menuImages.length; ++n) {
               this.panel.menuImages[n] = GameCanvas.loadImage("/menu/" + n + ".png");
            }

            this.panel.startMusic(0);
            this.host.backdropIndex = 0;
            this.frameCounter = 0;
         }
         break;
      // Level-up messages walked with levelUpIndex instead of quantity. After the last one, learned
      // spells go to state -22. Otherwise the scene returns to state -10, showCraftHint is called
      // with each new level, positions are updated and levelUpIds is released.
      case -40:
         if(this.phase == 1) {
            if(this.levelUpIndex != this.levelUpIds.length - 1 && this.frameCounter == 8) {
               ++this.levelUpIndex;
               this.phase = 0;
               this.frameCounter = 0;
               this.host.refresh(this.graphics);
               this.showText(this.host.unitNames[this.levelUpIds[this.levelUpIndex]] + " 升到 " + this.levels[this.levelUpIds[this.levelUpIndex]] + " 级");
               break;
            }

            if(this.frameCounter == 8) {
               if(this.learnedUnits.length > 0) {
                  this.state = -22;
                  this.phase = 0;
                  this.background = null;
                  this.host.refresh(this.graphics);
                  this.quantity = 0;
                  this.showText(this.host.unitNames[this.learnedUnits[this.quantity]] + "学到新法术");
                  break;
               }

               this.state = -10;
               this.background = null;
               if(this.levelUpIds.length > 0) {
                  for(int n = 0; n < this.levelUpIds.length; ++n) {
                     this.showCraftHint(this.levels[this.levelUpIds[n]]);
                  }
               }

               this.updateSavedLifeMana(1, 0);
               this.levelUpIds = null;
               this.quantity = 0;
            }
         }
         break;
      // Equipment choice for slot quantity from itemLists[4]. Key -7 returns to the slot chooser
      // and drops the background; keys -1 and -2 move and refresh the detail dialog.
      case -26:
         this.clearKeyPending();
         if(keyCode == -7) {
            this.state = -88;
            this.background = null;
            break;
         }

         if(keyCode == -2) {
            this.moveCursorDown(4);
            this.updateSelectionDialog(1);
            break;
         }

         if(keyCode == -1) {
            this.moveCursorUp(4);
            this.updateSelectionDialog(1);
            break;
         }

         if(this.isConfirmKey()) {
            this.selectedId = (byte)((int[])this.itemLists[4].elementAt(this.cursorIndex))[0];
            if(this.host.party[this.host.activeSlot] != 0 && this.host.party[this.host.activeSlot] != 2) {
               this.equipSide = 1;
            } else {
               this.equipSide = 0;
            }

            // entry 0 of the list unequips the slot
            if(this.selectedId == 0) {
               // Unequipping an empty slot only shows a message. Otherwise the item goes back to
               // itemLists[2] and the slot becomes 0. For items 32 and 33, bonusMultipliers row 0
               // or 1 drops to 1 for this side, and column 2 is copied from column 0.
               if(this.equipItems[this.equipSide][this.quantity] != 0) {
                  if(this.equipItems[this.equipSide][this.quantity] == 32) {
                     this.bonusMultipliers[0][this.equipSide] = 1;
                     this.bonusMultipliers[0][2] = this.bonusMultipliers[0][0];
                  } else if(this.equipItems[this.equipSide][this.quantity] == 33) {
                     this.bonusMultipliers[1][this.equipSide] = 1;
                     this.bonusMultipliers[1][2] = this.bonusMultipliers[1][0];
                  }

                  this.addItem(2, this.equipItems[this.equipSide][this.quantity], 1);
                  this.equipItems[this.equipSide][this.quantity] = 0;
                  this.state = -88;
                  this.background = GameCanvas.loadImage("/war/levelup.png");
                  this.sumEquipStats();
                  this.loadUnitStats(0);
                  break;
               }

               this.showText("无装备可卸载");
               break;
            }

            // Slot 3 steps the scroller on each press. The return below holds a necklace choice
            // while its description is unfinished; it also skips the trailing isConfirmKey check.
            if(this.quantity == 3) {
               this.host.scroller.step();
            }

            if(this.quantity == 3 && this.host.scroller != null && !this.host.scroller.finished) {
               return;
            }

            // Class rule: units 0 and 2 accept classes 0, 2 and 4, unit 1 accepts 1, 3 and 5, and
            // classes 6, 7 and 8 fit any unit.
            if((this.host.party[this.host.activeSlot] != 0 && this.host.party[this.host.activeSlot] != 2 || this.equipTypes[this.selectedId] != 0 && this.equipTypes[this.selectedId] != 2 && this.equipTypes[this.selectedId] != 4)
                  && (this.host.party[this.host.activeSlot] != 1 || this.equipTypes[this.selectedId] != 1 && this.equipTypes[this.selectedId] != 3 && this.equipTypes[this.selectedId] != 5) && this.equipTypes[this.selectedId] != 6
                  && this.equipTypes[this.selectedId] != 7 && this.equipTypes[this.selectedId] != 8) {
               this.showText("不是" + this.host.unitNames[this.host.party[this.host.activeSlot]] + "装备 ");
               break;
            }

            // After the level check, an empty slot just takes the item, and equipping 32 or 33
            // sets that item's multiplier for this side to 2. An occupied slot adjusts multipliers
            // for the outgoing 32 or 33 and then for the incoming item, and gives the old item
            // back to itemLists[2] before the new one is written.
            if(this.unitStats2[this.host.party[this.host.activeSlot]][8] >= this.equipLevels[this.selectedId]) {
               if(this.equipItems[this.equipSide][this.quantity] == 0) {
                  this.equipItems[this.equipSide][this.quantity] = this.selectedId;
                  this.removeItem(2, this.selectedId, 1);
                  if(this.selectedId == 32) {
                     this.bonusMultipliers[0][this.equipSide] = 2;
                     this.bonusMultipliers[0][2] = this.bonusMultipliers[0][0];
                  } else if(this.selectedId == 33) {
                     this.bonusMultipliers[1][this.equipSide] = 2;
                     this.bonusMultipliers[1][2] = this.bonusMultipliers[1][0];
                  }
               } else {
                  if(this.equipItems[this.equipSide][this.quantity] == 32) {
                     this.bonusMultipliers[0][this.equipSide] = 1;
                     this.bonusMultipliers[0][2] = this.bonusMultipliers[0][0];
                  } else if(this.equipItems[this.equipSide][this.quantity] == 33) {
                     this.bonusMultipliers[1][this.equipSide] = 1;
                     this.bonusMultipliers[1][2] = this.bonusMultipliers[1][0];
                  }

                  if(this.selectedId == 32) {
                     this.bonusMultipliers[0][this.equipSide] = 2;
                     this.bonusMultipliers[0][2] = this.bonusMultipliers[0][0];
                  } else if(this.selectedId == 33) {
                     this.bonusMultipliers[1][this.equipSide] = 2;
                     this.bonusMultipliers[1][2] = this.bonusMultipliers[1][0];
                  }

                  this.addItem(2, this.equipItems[this.equipSide][this.quantity], 1);
                  this.equipItems[this.equipSide][this.quantity] = this.selectedId;
                  this.removeItem(2, this.selectedId, 1);
               }

               // Every successful change returns to the slot chooser with its background reloaded.
               // Stats are recomputed through sumEquipStats and loadUnitStats(0).
               this.state = -88;
               this.background = GameCanvas.loadImage("/war/levelup.png");
               this.sumEquipStats();
               this.loadUnitStats(0);
               break;
            }

            this.showText("等级不够不能装备 ");
         }
         break;
      // Learned-spell messages, one per learnedUnits entry, shown in phase 1. After the last,
      // learnSkillTiers runs and the flow continues exactly as the end of state -71 does.
      case -23:
         if(this.isConfirmKey() && this.phase == 1) {
            if(this.quantity != this.learnedUnits.length - 1) {
               ++this.quantity;
               this.phase = 0;
               this.showText(this.host.unitNames[this.learnedUnits[this.quantity]] + "学到新法术");
               break;
            }

            this.learnSkillTiers();
            this.updateSavedLifeMana(0, 1);
            this.updateSavedLifeMana(1, 0);
            this.levelUpSurvivors();
            if(this.levelUpIds.length > 0) {
               this.state = -71;
               this.frameCounter = 0;
               this.quantity = 0;
               this.phase = 0;
               this.showText(this.host.unitNames[this.levelUpIds[this.quantity]] + " 升到 " + this.levels[this.levelUpIds[this.quantity]] + " 级");
               break;
            }

            this.state = -41;
            this.quantity = 0;
            this.showText("得到 " + this.moneyGain + " 两银子");
         }
         break;
      // Counterpart of -23 for the path from -40. After the last message it applies the learned
      // spells and returns to state -10, calling showCraftHint for each level gained.
      case -22:
         if(this.isConfirmKey() && this.phase == 1) {
            if(this.quantity != this.learnedUnits.length - 1) {
               ++this.quantity;
               this.phase = 0;
               this.host.refresh(this.graphics);
               this.showText(this.host.unitNames[this.learnedUnits[this.quantity]] + "学到新法术");
               break;
            }

            this.learnSkillTiers();
            this.state = -10;
            if(this.levelUpIds.length > 0) {
               for(int n = 0; n < this.levelUpIds.length; ++n) {
                  this.showCraftHint(this.levels[this.levelUpIds[n]]);
               }
            }

            this.updateSavedLifeMana(1, 0);
            this.levelUpIds = null;
            this.quantity = 0;
            this.background = null;
         }
         break;
      // Shop front menu. Entry 0 opens buying for tabs 0 and 1 and crafting for other tabs, entry
      // 1 opens selling, and entry 2 or key -7 closes the menu. Up and down wrap, each test
      // reading the value before the step.
      case -19:
         this.clearKeyPending();
         if(this.isConfirmKey()) {
            if(this.menuIndex == 0) {
               if(this.tabIndex != 0 && this.tabIndex != 1) {
                  this.openCraftMenu();
               } else {
                  this.openBuyScreen();
               }

               this.host.refresh(this.graphics);
               System.gc();
               break;
            }

            if(this.menuIndex == 2) {
               this.menuItems = null;
               this.returnToField();
               System.gc();
               break;
            }

            if(this.menuIndex == 1) {
               this.openSellScreen();
               this.host.refresh(this.graphics);
               System.gc();
            }
            break;
         }

         if(keyCode == -7) {
            this.menuItems = null;
            this.returnToField();
            System.gc();
            break;
         }

         if(keyCode == -1) {
            if(this.menuIndex-- == 0) {
               this.menuIndex = (byte)(this.menuItems.length - 1);
            }
            break;
         }

         if(keyCode == -2 && this.menuIndex++ == this.menuItems.length - 1) {
            this.menuIndex = 0;
         }
         break;
      // All keys are passed on unchanged to host.handleKey.
      case -10:
         this.host.handleKey(keyCode);
         break;
      // Scripted tutorial. In phases 1 and 3 each press advances the scroller; when it finishes,
      // tutorialStep picks the next step. Steps 5 to 9 each move activeIndex and activeTarget
      // forward by one, and step 11 hands over to command entry in state -70.
      case 20:
         tutorial: {
            if(this.phase == 1 || this.phase == 3) {
               this.host.scroller.advance();
               if(this.host.scroller.finished) {
                  switch(this.tutorialStep) {
                  case 0:
                     this.phase = 0;
                     this.ringCommand = 0;
                     this.tutorialStep = 1;
                     break tutorial;
                  case 1:
                     this.phase = 2;
                     this.tutorialStep = 2;
                     this.enemyTarget = this.partySize;
                     this.comboState = this.checkAffinity();
                     this.animCol = 0;
                     break tutorial;
                  case 2:
                     this.tutorialStep = 3;
                     this.host.scroller = new TextScroller(this.host, this.dialogLines[this.tutorialStep], false, 0, 98, 172);
                     this.host.scroller.setLinesPerPage(2);
                     break tutorial;
                  case 3:
                     this.tutorialStep = 4;
                     this.host.scroller = new TextScroller(this.host, this.dialogLines[this.tutorialStep], false, 0, 98, 172);
                     this.host.scroller.setLinesPerPage(2);
                     break tutorial;
                  // Step 4 leaves the switch with a plain break, so it reaches the code after it,
                  // which sets step 5 and makes index 1 active.
                  case 4:
                     break;
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                     this.phase = 0;
                     ++this.tutorialStep;
                     ++this.hoverIndex;
                     ++this.ringCommand;
                     break tutorial;
                  case 10:
                     this.phase = 0;
                     ++this.tutorialStep;
                     break tutorial;
                  case 11:
                     this.state = -70;
                     this.tutorialShown = 1;
                     this.hoverIndex = 0;
                     this.ringCommand = 0;
                     break tutorial;
                  default:
                     break tutorial;
                  }

                  this.phase = 0;
                  this.tutorialStep = 5;
                  this.hoverIndex = 1;
                  this.ringCommand = 1;
               }
            }
         }

         this.clearKeyPending();
         break;
      // When the scroller finishes, command entry starts in state -70 with battleMode 2 and index
      // 0 active.
      case 21:
         this.host.scroller.advance();
         if(this.host.scroller.finished) {
            this.state = -70;
            this.transformStage = 2;
            this.hoverIndex = 0;
            this.ringCommand = 0;
         }
         break;
      // Map viewer. Key 48 closes it, releasing every map table and the image and setting a
      // 30-frame battle pause. Keys -3 and -4 change scrollX by +4 and -4; keys -1 and -2 change
      // scrollY by +4 and -4.
      case 25:
         if(keyCode == 48) {
            this.state = -10;
            this.mapRooms = null;
            this.mapConnectors = null;
            this.mapLabels = null;
            this.mapLabelPos = null;
            this.mapLinks = null;
            this.host.pauseFrames = 30;
            this.mapImage = null;
            this.clearKeyPending();
            break;
         }

         if(keyCode == -4) {
            this.scrollX -= 4;
            break;
         }

         if(keyCode == -3) {
            this.scrollX += 4;
            break;
         }

         if(keyCode == -1) {
            this.scrollY += 4;
            break;
         }

         if(keyCode == -2) {
            this.scrollY -= 4;
         }
         break;
      // Two-choice menu. pendingAction 0 sets saveSlot 1, closes the dialog, frees images and
      // calls startLoading. Any other choice returns to the title with fresh menu images. Up and
      // down stop at the ends.
      case 40:
         this.clearKeyPending();
         if(this.isConfirmKey()) {
            if(this.pendingAction == 0) {
               this.panel.saveSlot = 1;
               this.panel.stopMusic();
               this.releaseImages();
               this.panel.startLoading();
               break;
            }

            this.state = 0;
            this.menuItems = null;
            this.resetMenuState();
            this.releaseImages();
            this.panel.menuImages = new Image[9];

            for(int n = 0; n < this.panel.menuImages.length; ++n) {
               this.panel.menuImages[n] = GameCanvas.loadImage("/menu/" + n + ".png");
            }

            this.panel.startMusic(0);
            break;
         }

         if(keyCode == -1) {
            if(this.pendingAction != 0) {
               --this.pendingAction;
            }
            break;
         }

         if(keyCode == -2 && this.pendingAction != this.menuItems.length - 1) {
            ++this.pendingAction;
         }
         break;
      // In phase 0 the special key moves to phase 1. Key -7 closes the screen when activeTab is 0
      // and opens the paid restore (state -126) when it is 1.
      case 100:
         this.clearKeyPending();
         if(this.phase == 0) {
            if(this.isConfirmKey()) {
               this.phase = 1;
               this.host.refresh(this.graphics);
               break;
            }

            if(keyCode == -7) {
               if(this.activeTab == 0) {
                  this.returnToField();
                  this.phase2 = 0;
                  this.menuIndex = 0;
                  this.frameCounter = 0;
                  this.phase = 0;
                  break;
               }

               if(this.activeTab == 1) {
                  this.state = -126;
                  this.phase = 0;
               }
            }
         }
         break;
      // Pause menu. Entry 0 opens state 100 with activeTab 0, 1 opens help with pageCount 60, 2
      // toggles sound, and 3 returns to the title.
      case 110:
         if(this.isConfirmKey()) {
            switch(this.menuIndex) {
            case 0:
               this.host.refresh(this.graphics);
               this.phase2 = 0;
               this.state = 100;
               this.frameCounter = 0;
               this.phase = 0;
               this.activeTab = 0;
               break;
            case 1:
               this.panel.state = 60;
               this.panel.openHelp(1);
               break;
            case 2:
               if(this.panel.soundOn) {
                  this.panel.soundOn = false;
                  break;
               }

               this.panel.soundOn = true;
               break;
            case 3:
               this.state = 0;
               this.menuItems = null;
               this.resetMenuState();
               this.releaseImages();
               this.panel.menuImages = new Image[9];

               for(int n = 0; n < this.panel.menuImages.length; ++n) {
                  this.panel.menuImages[n] = GameCanvas.loadImage("/menu/" + n + ".png");
               }

               this.panel.startMusic(0);
               break;
            default:
               break;
            }
         } else if(keyCode == -7) {
            this.menuItems = null;
            this.returnToField();
            if(this.panel.musicPlayer.volume == 0) {
               this.panel.stopMusic();
            } else {
               this.panel.soundOn = true;
               this.panel.musicActive = true;
               this.panel.playTrack(this.host.areaTracks[this.host.areaIndex], true);
            }
         } else if(keyCode == -1) {
            if(--this.menuIndex < 0) {
               this.menuIndex = (byte)(this.menuItems.length - 1);
            }
         } else if(keyCode == -2) {
            if(++this.menuIndex > this.menuItems.length - 1) {
               this.menuIndex = 0;
            }
         } else if(keyCode == -3) {
            // On entry 2, keys -3 and -4 move musicPlayer.volume in steps of 30 between 0 and 90 and
            // keep slotFlags in line. slotFlags[value/30 - 1] is cleared before lowering and set
            // after raising. Example: going from 30 to 60 sets slotFlags[1], and going back clears
            // it.
            if(this.menuIndex == 2 && this.panel.musicPlayer.volume != 0) {
               this.panel.volumeBars[this.panel.musicPlayer.volume / 30 - 1] = 0;
               this.panel.musicPlayer.volume -= 30;
            }
         } else if(keyCode == -4 && this.menuIndex == 2 && this.panel.musicPlayer.volume != 90) {
            this.panel.musicPlayer.volume += 30;
            this.panel.volumeBars[this.panel.musicPlayer.volume / 30 - 1] = 1;
         }

         this.clearKeyPending();
         break;
      // Field menu for the unit in activeSlot. Entry 0 opens the equipment slot chooser, 1 the
      // item list with listMode 1, and 2 the spell list with menuMode 1.
      case 111:
         if(this.isConfirmKey()) {
            this.clearKeyPending();
            switch(this.menuIndex) {
            case 0:
               this.state = -88;
               this.quantity = 0;
               break;
            case 1:
               this.state = -76;
               this.scrollTop = 0;
               this.cursorIndex = 0;
               this.visibleRows = 3;
               this.itemTab = 0;
               this.listMode = 1;
               if(this.itemLists[this.itemTab].size() > 0) {
                  this.showItemDialog(((int[])this.itemLists[this.itemTab].elementAt(this.cursorIndex))[0], this.itemTab);
               }

               this.phase = 0;
               break;
            case 2:
               this.state = -80;
               this.menuMode = 1;
               this.buildSpellList(this.host.party[this.host.activeSlot]);
               this.scrollTop = 0;
               this.cursorIndex = 0;
               if(this.itemLists[3].size() > 0) {
                  this.showSpellInfo(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.host.party[this.host.activeSlot]);
               }

               this.visibleRows = 3;
               this.phase = 0;
               break;
            default:
               break;
            }
            break;
         }

         if(keyCode == -7) {
            // Closing restores activeSlot to leaderSlot, clears host.cursor
            // and recomputes positions.
            this.menuItems = null;
            this.host.activeSlot = this.host.leaderSlot;
            this.host.cursor = 0;
            this.returnToField();
            this.updateSavedLifeMana(0, 0);
            this.clearKeyPending();
            break;
         }

         if(keyCode == -1) {
            this.clearKeyPending();
            if(--this.menuIndex < 0) {
               this.menuIndex = (byte)(this.menuItems.length - 1);
            }
            break;
         }

         if(keyCode == -2) {
            this.clearKeyPending();
            if(++this.menuIndex > this.menuItems.length - 1) {
               this.menuIndex = 0;
            }
            break;
         }

         if(keyCode != -3 && keyCode != -4) {
            break;
         }

         // Keys -3 and -4 jump activeSlot between the first and last party slot. With three
         // members, slot 0 becomes 2 and slots 1 and 2 both go to 0 or 2, so slot 1 is never
         // reached this way.
         if(this.host.party.length > 1) {
            if(this.host.activeSlot != this.host.party.length - 1) {
               this.host.activeSlot = (byte)(this.host.party.length - 1);
            } else {
               this.host.activeSlot = 0;
            }
         }

         this.clearKeyPending();
         break;
      default:
         break;
      }

      // Branches that did not reset the special key themselves are reset here before the press
      // ends.
      if(this.isConfirmKey()) {
         this.clearKeyPending();
      }
   }

   /*
    * Runs one game screen's logic and drawing on a fixed 176 by 208 canvas: record-store saves, the
    * pause and party menus, money and item bookkeeping, battle targeting and combo tracking, and
    * loading of images and binary resources. Most flow goes through the integer state and the
    * subState, counter, step and tick fields, which each transition method resets before setting a
    * new state code. Drawing helpers share the static graphics and directGraphics objects from
    * SpriteDrawer and paint nothing when GameCanvas reports a skipped paint. Messages go through
    * canvas.message and a pair of timers.
    */

   // op: 0 open/initialise, 1 read, 2 write, 3 delete save, 4 close, 5 delete all stores
   final byte[] accessSaveStore(int recordId, byte[] data, int op) {
      // Every op first opens or creates the store, except close (4). Any exception is printed and
      // the method returns null, so a null result can mean failure as well as a non-read op.
      try {
         if(op == 4) {
            if(this.saveStore != null) {
               this.saveStore.closeRecordStore();
               this.saveStore = null;
            }

            return null;
         }

         if(this.saveStore == null) {
            this.saveStore = RecordStore.openRecordStore("liaozhai", true);
         }

         // A fresh store is filled with 92 fixed records. RMS numbers them from 1, so i == 7 makes
         // record 8 the 328-byte one, records 1 to 7 and 9 are 164 bytes, and records 10 to 92 are
         // 20 bytes. Every 164-byte record shares slotRecord, so each starts with byte -1.
         if(this.saveStore.getNumRecords() == 0) {
            byte[] slotRecord = new byte[164];
            byte[] largeRecord = new byte[328];
            byte[] smallRecord = new byte[20];
            slotRecord[0] = -1;

            for(int i = 0; i < 92; ++i) {
               if(i == 7) {
                  this.saveStore.addRecord(largeRecord, 0, largeRecord.length);
               } else if(i < 9) {
                  this.saveStore.addRecord(slotRecord, 0, slotRecord.length);
               } else {
                  this.saveStore.addRecord(smallRecord, 0, smallRecord.length);
               }
            }
         }

         if(op == 0) {
            return null;
         } else if(op == 1) {
            return this.saveStore.getRecord(recordId);
         } else {
            // The whole data array replaces the record; a null data throws and falls into the
            // catch.
            if(op == 2) {
               this.saveStore.setRecord(recordId, data, 0, data.length);
            } else {
               // Deleting requires the store to be closed first, which is why the handle is closed
               // and cleared before deleteRecordStore.
               if(op == 3) {
                  if(this.saveStore != null) {
                     this.saveStore.closeRecordStore();
                     this.saveStore = null;
                  }

                  RecordStore.deleteRecordStore("liaozhai");
                  return null;
               }

               if(op == 5) {
                  if(this.saveStore != null) {
                     this.saveStore.closeRecordStore();
                     this.saveStore = null;
                  }

                  RecordStore.deleteRecordStore("liaozhai");
                  // Op 5 also removes the second store; an op value outside 0 to 5 only opens the
                  // store and returns null.
                  RecordStore.deleteRecordStore("dazhuang");
               }
            }

            return null;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private void drawBackground() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      graphics.drawImage(this.sceneImages[0], 0, 0, 20);
   }

   // 2 or 1 when the actor/target pair matches one of the first or last three pairs, else 0
   private byte checkAffinity() {
      for(int i = 0; i < 3; ++i) {
         if(this.unitStats2[this.actorIndex][6] == this.affinityPairs[i][0] && this.unitStats2[this.enemyTarget][6] == this.affinityPairs[i][1]) {
            return 2;
         }

         if(this.unitStats2[this.actorIndex][6] == this.affinityPairs[i + 3][0] && this.unitStats2[this.enemyTarget][6] == this.affinityPairs[i + 3][1]) {
            return 1;
         }
      }

      return 0;
   }

   private void updateComboState() {
      // Transitions happen only when the state differs from the current affinity. For example,
      // state 0 with affinity 2 becomes 2, and a later affinity 0 moves it to 8. State 4 with
      // affinity 2 matches no rule and stays 4. Every transition zeroes comboTimer.
      if(this.comboState != this.checkAffinity()) {
         if((this.comboState == 0 || this.comboState == 5 || this.comboState == 8) && this.checkAffinity() == 2) {
            this.comboState = 2;
            this.animCol = 0;
            return;
         }

         if((this.comboState == 0 || this.comboState == 5 || this.comboState == 8) && this.checkAffinity() == 1) {
            this.comboState = 1;
            this.animCol = 0;
            return;
         }

         if((this.comboState == 1 || this.comboState == 3 || this.comboState == 7) && this.checkAffinity() == 2) {
            this.comboState = 4;
            this.animCol = 0;
            return;
         }

         if((this.comboState == 1 || this.comboState == 3 || this.comboState == 7) && this.checkAffinity() == 0) {
            this.comboState = 5;
            this.animCol = 0;
            return;
         }

         if((this.comboState == 2 || this.comboState == 4 || this.comboState == 6) && this.checkAffinity() == 0) {
            this.comboState = 8;
            this.animCol = 0;
            return;
         }

         if((this.comboState == 2 || this.comboState == 4 || this.comboState == 6) && this.checkAffinity() == 1) {
            this.comboState = 7;
            this.animCol = 0;
         }
      }
   }

   private void drawActor() {
      this.drawShortFrame(graphics, this.cachedImage, this.spriteModules, this.spriteFrameSets, 0, 88, 104, 0);
   }

   static void drawProgressBar(int x, int y, int value, int max, int color, int height) {
      if(value > 0) {
         graphics.setColor(color);
         // Bar width scales to 133 pixels; value 50 of max 100 gives 66. Non-positive values draw
         // nothing.
         graphics.fillRoundRect(20, 192, value * 133 / max, 3, 2, 2);
      }
   }

   final void drawMenu(int x, int y, int unused) {
      for(int i = 0; i < this.menuItems.length; ++i) {
         // Each entry's frame sits 30 pixels below the previous one, starting at y 80, with the
         // text centred at x 88 five pixels lower.
         this.drawFrame(18, 80 + i * 30, 140, 22);
         if(i == this.pendingAction) {
            // outlined text for the selected entry
            graphics.setColor(149853);
            graphics.drawString(this.menuItems[i], 87, 85 + i * 30, 17);
            graphics.drawString(this.menuItems[i], 89, 85 + i * 30, 17);
            graphics.drawString(this.menuItems[i], 88, 84 + i * 30, 17);
            graphics.drawString(this.menuItems[i], 88, 86 + i * 30, 17);
            graphics.setColor(9830233);
            graphics.drawString(this.menuItems[i], 88, 85 + i * 30, 17);
         } else {
            graphics.setColor(149853);
         }

         graphics.drawString(this.menuItems[i], 88, 85 + i * 30, 17);
      }
   }

   final boolean hasItem(int itemId, int count) {
      int listIndex;
      int base;
      // Ids above 15 live in list 1 with the offset removed, so id 16 is looked up as 1 in list 1.
      // Ids up to 15 use list 0 unchanged.
      if(itemId > 15) {
         listIndex = 1;
         base = 15;
      } else {
         listIndex = 0;
         base = 0;
      }

      int index;
      if((index = this.findItemIndex(listIndex, itemId - base)) == -1) {
         return false;
      } else {
         // Holding the item is not enough; its stored count must reach the requested amount.
         if(((int[])this.itemLists[listIndex].elementAt(index))[1] >= count) {
            return true;
         } else {
            return false;
         }
      }
   }

   final byte changeMoney(int amount) {
      if(amount >= 0) {
         // The argument is in hundreds, so amount -3 subtracts 300 and shows 300 in the loss
         // message.
         this.gold += amount * 100;
         this.showText("\u83b7\u5f97\u73b0\u91d1" + amount * 100);
      } else {
         this.gold += amount * 100;
         this.showText("\u5931\u53bb\u73b0\u91d1" + -amount * 100);
      }

      return 1;
   }

   final boolean canAfford(int price) {
      // Price 5 needs money of at least 50.
      if(this.gold >= price * 10) {
         return true;
      } else {
         return false;
      }
   }

   final byte gainItem(int itemId, int count) {
      // Always adds to list 1 and names the item through nameTable[1]. The id is cast to byte for
      // the lookup.
      this.addItem(1, itemId, count);
      this.showText("\u83b7\u5f97           " + this.itemNames[1][(byte)itemId] + count + "\u4e2a");
      return 1;
   }

   final void startLoading() {
      this.menuIndex = 0;
      this.phase2 = 0;
      this.levelUpIndex = 0;
      this.phase = 0;
      System.gc();
      this.state = -30;
      this.panel.stopMusic();
      this.panel.startMusic(5);
      this.panel.frameDelay = 80;
      // A new GameLoader is created only while loadState is -1; otherwise the scene just switches
      // to state -30.
      if(this.loadState == -1) {
         new GameLoader(this, 1);
      }

      this.frameCounter = 0;
   }

   private void drawCanvasMessage() {
      if(this.panel.dialogText != null) {
         this.drawBanner(this.panel.dialogText);
      }

   }

   final void loadEquipImages() {
      this.equipIcons = null;
      this.equipIcons = new Image[9];

      for(int i = 0; i < this.equipIcons.length; ++i) {
         this.equipIcons[i] = GameCanvas.loadImage("/zhuangbei/" + i + ".png");
      }

   }

   final void loadItemImages() {
      this.itemImages = null;
      this.itemImages = new Image[2][16];

      // Row 0 gets 16 images, but row 1 gets only 11, so itemImages[1][11] to [15] remain null.
      for(int i = 0; i < this.itemImages[0].length; ++i) {
         this.itemImages[0][i] = GameCanvas.loadImage("/item/0_" + i + ".png");
      }

      for(int i = 0; i < 11; ++i) {
         this.itemImages[1][i] = GameCanvas.loadImage("/item/1_" + i + ".png");
      }

   }

   final void setMenu(byte type) {
      // When GameCanvas says to skip, nothing changes, including state and menuItems.
      if(GameCanvas.checkIntegrity2()) {
         return;
      }

      this.phase = 0;
      this.frameCounter = 0;
      // Both menus open on their first entry, whatever list used menuIndex last.
      this.menuIndex = 0;
      if(type == 0) {
         this.menuItems = new String[]{"\u4fdd  \u5b58  \u6e38  \u620f", "\u6e38  \u620f  \u5e2e  \u52a9", "\u58f0  \u97f3", "\u56de  \u4e3b  \u83dc  \u5355"};
         this.state = 110;
         return;
      }

      this.menuItems = new String[]{"\u88c5  \u5907", "\u9053  \u5177", "\u6cd5  \u672f"};
      this.state = 111;
      // The party menu starts on the leader.
      this.host.activeSlot = this.host.leaderSlot;
      this.sumEquipStats();
      this.loadUnitStats(0);
   }

   private void returnToField() {
      this.menuIndex = 0;
      this.phase2 = 0;
      this.levelUpIndex = 0;
      this.phase = 0;
      // Switches to state -10, the field.
      this.state = -10;
      System.gc();
   }

   final void showText(String message) {
      // Showing a message restarts both timers and the scroll, and marks it unshown, so a new
      // message replaces any one in progress.
      this.host.pauseFrames = 30;
      this.messageTimer = 20;
      this.bannerStep = 0;
      this.effectActive = false;
      this.panel.dialogText = message;
   }

   // reads the given block of a resource file whose blocks are stored as length-prefixed entries
   final byte[] readBlock(String name, int blockIndex) {
      byte[] data = null;

      try {
         DataInputStream stream;
         (stream = new DataInputStream(GameCanvas.openResource(this.getClass(), "/" + name))).readByte();

         // Skips earlier blocks by their length prefixes; for block 2 it skips the header byte,
         // block 0 and block 1, then reads block 2.
         for(byte i = 0; i < blockIndex; ++i) {
            stream.skip(stream.readShort());
         }

         // Errors are swallowed. The result is null if they happen before this allocation; after
         // it, the array is returned.
         data = new byte[stream.readShort()];
         stream.readFully(data);
         stream.close();
      } catch (Exception e) {
      }

      return data;
   }

   final byte[] readAllResource(String name) {
      byte[] data = null;

      try {
         DataInputStream stream;
         // Unlike readBlock, there is no header byte here: the file is a single short length
         // followed by the data.
         data = new byte[(stream = new DataInputStream(GameCanvas.openResource(this.getClass(), "/" + name))).readShort()];
         stream.readFully(data);
         stream.close();
      } catch (Exception e) {
      }

      return data;
   }

   final byte[] readDataBlock(int blockIndex) {
      // Block lookup in the resource named "4".
      return this.readBlock("4", blockIndex);
   }

   final void init() {
      this.mapNames = new String[]{"\u767e \u8349 \u8c37", "\u767e\u8349\u5c0f\u5f84", "\u767e \u8349 \u6da7", "\u53e4\u5893\u5165\u53e3", "\u53e4\u5893\u8c1c\u5883", "\u53e4\u5893\u8c1c\u5883", "\u53e4\u5893\u8c1c\u5883", "\u53e4\u5893\u8c1c\u5883", "\u4e3b \u5893 \u5ba4", "\u4e1c\u90ca\u5c0f\u8def", "\u4e1c\u90ca\u9759\u5cad", "\u5df4\u5c71\u5893\u9053", "\u6c34 \u9053 \u524d", "\u6c34\u9053\u66f2\u5f84", "\u6c34\u9053\u56de\u5eca", "\u5927\u79b9\u6c34\u9053", "\u8001\u5b85\u95e8\u53e3", "\u8001\u5b85\u901a\u5e7d", "\u5e03 \u6599 \u5e97", "\u65c5  \u9986", "\u6c11  \u5b85", "\u94c1\u5320\u94fa", "\u4ed9\u9038\u5c45\u5185", "\u6768  \u5b85", "\u836f  \u5e97", "\u8001 \u5b85 \u5185", "\u8fde  \u5e9c", "\u6c34\u9053\u4f20\u9001", "\u6cd7 \u6c34 \u9547", "\u6cd7\u6c34\u9547\u897f", "\u6cd7\u6c34\u4e1c\u90ca", "\u79d8\u9053\u4e00\u5c42", "\u79d8\u9053\u4e8c\u5c42", "\u79d8\u9053\u4e09\u5c42", "\u79d8\u9053\u56db\u5c42", "\u571f \u5730 \u5e99", "\u5e99  \u5802", "\u571f\u5730\u5e99\u524d", "\u4e91\u95f4\u5c0f\u5f84", "\u4ed9 \u4eba \u8def", "\u4ed9  \u5c71", "\u4ed9\u5c9b\u4f20\u9001", "\u4ed9 \u9038 \u6751", "\u4ed9 \u9038 \u5c45", "\u6843  \u6797", "\u6843\u82b1\u5c0f\u8def", "\u91ce\u5916\u5c71\u8def", "\u6cd7\u6c34\u897f\u90ca", "\u9634 \u9633 \u9053", "\u901a \u5e7d \u5f84", "\u5deb  \u5c71", "\u5996 \u9b54 \u9053", "\u5e7d \u51a5 \u6751", "\u5343\u56de\u4e00\u5c42", "\u5343\u56de\u4e8c\u5c42", "\u5343\u56de\u4e09\u5c42", "\u5343\u56de\u56db\u5c42", "\u5343\u56de\u4e94\u5c42", "\u5343\u56de\u516d\u5c42", "\u5730  \u7262", "\u5206\u5c94\u8def\u53e3", "\u5948\u4f55\u6865\u4e00", "\u5948\u4f55\u6865\u4e8c", "\u5f80 \u751f \u9053", "\u6cd7\u6c34\u5357\u90ca", "\u5357\u90ca\u91ce\u5916", "\u5357\u90ca\u6843\u6797", "\u6843 \u6e90 \u8def", "\u6843\u82b1\u6797\u524d", "\u9a90\u9aa5\u5e7b\u9a7f", "\u68a6  \u5883"};

      // Besides setting the map names, this clears all seven inventory lists.
      for(byte i = (byte)(this.itemLists.length - 1); i >= 0; --i) {
         this.itemLists[i].removeAllElements();
      }

   }

   // 0: both soft keys, 1: left only, 2: right only
   final void drawSoftKeys(int mode) {
      if(GameCanvas.checkIntegrity0()) {
         return;
      }

      switch(mode) {
         // Mode 0 falls through into case 2, drawing the left key and then the right key. Mode 1
         // returns after the left key only.
         case 0:
            graphics.drawImage(this.panel.pageImages[0], 0, 191, 20);
         case 2:
            graphics.drawImage(this.panel.pageImages[1], 176, 191, 24);
            break;
         case 1:
            graphics.drawImage(this.panel.pageImages[0], 0, 191, 20);
            return;
         default:
            break;
      }
   }

   static int randomValue(int bound) {
      return GameCanvas.randomInt(bound);
   }

   boolean isConfirmKey() {
      // 53 is the MIDP key code for the 5 key; the other two are the negative device codes
      // accepted alongside it.
      if(this.keyCode != -6 && this.keyCode != 53 && this.keyCode != -5) {
         return false;
      } else {
         return true;
      }
   }

   final void loadCommandImages() {
      this.mapBackground = null;
      this.mapBackground = GameCanvas.loadImage("/war/zhiling1.png");
      this.commandIcons = null;
      this.commandIcons = new Image[7];

      for(int i = 0; i < this.commandIcons.length; ++i) {
         this.commandIcons[i] = GameCanvas.loadImage("/zhiling/" + i + ".png");
      }

   }

   private void drawStatBar(int x, int y, int value, int max, int colorIndex, int width) {
      // The fill length is proportional; value 30 of max 120 over width 46 gives 11 pixels. max
      // must be nonzero or the division throws.
      int filled = value * width / max;
      graphics.setColor(150624);
      // A 4-pixel-high backing strip, slightly wider than the bar, with the fill drawn as two
      // 1-pixel lines in the pair of colours from barColors.
      graphics.fillRect(x - 1, y, width + 3, 4);
      graphics.setColor(this.barColors[colorIndex][0]);
      graphics.drawLine(x, y + 1, x + filled, y + 1);
      graphics.setColor(this.barColors[colorIndex][1]);
      graphics.drawLine(x, y + 2, x + filled, y + 2);
   }

   private void drawStats(int actor) {
      if(GameCanvas.checkIntegrity0()) {
         return;
      }

      // Actor index 2 shows actor 0's stats.
      if(actor == 2) {
         actor = 0;
      }

      graphics.setColor(6948);

      for(int i = 0; i < 4; ++i) {
         graphics.drawString(this.statLabels[i], 94, 12 + i * 15, 20);
      }

      this.drawStatBar(112, 23, this.unitStats2[actor][0], this.unitStats2[actor][1], 0, 46);
      this.drawStatBar(112, 38, this.unitStats2[actor][2], this.unitStats2[actor][3], 1, 46);
      this.drawDigitText(graphics, 116, 16, String.valueOf(this.unitStats2[actor][0]) + "/" + String.valueOf(this.unitStats2[actor][1]));
      this.drawDigitText(graphics, 116, 31, String.valueOf(this.unitStats2[actor][2]) + "/" + String.valueOf(this.unitStats2[actor][3]));
      this.drawDigitText(graphics, 120, 48, String.valueOf(this.unitStats2[actor][4]));
      this.drawDigitText(graphics, 120, 63, String.valueOf(this.unitStats2[actor][5]));
   }

   final void drawFrame(int x, int y, int width, int height) {
      if(GameCanvas.checkIntegrity0()) {
         return;
      }

      // The Nokia DirectGraphics wrapper is created once and reused, because plain Graphics cannot
      // flip or rotate the corner image.
      if(directGraphics == null) {
         directGraphics = DirectUtils.getDirectGraphics(graphics);
      }

      graphics.setColor(10799585);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(2111069);
      graphics.drawRect(x, y, width - 1, height - 1);
      graphics.setColor(0);
      graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
      graphics.setColor(10799585);
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      // one corner image, flipped and rotated for the other three corners
      graphics.drawImage(this.cornerImage, x, y + 15 + height - 22, 20);
      // Flag 8192 flips horizontally for the bottom-right corner, 16384 flips vertically for the
      // top-left, and 180 rotates for the top-right. Each is placed 8 pixels in from the right
      // edge where needed.
      directGraphics.drawImage(this.cornerImage, x + width - 8, y + 15 + height - 22, 20, 8192);
      directGraphics.drawImage(this.cornerImage, x, y, 20, 16384);
      directGraphics.drawImage(this.cornerImage, x + width - 8, y, 20, 180);
   }

   private void moveSelectionUp() {
      --this.enemyTarget;
      // Wraps within the inclusive range; with firstTarget 3 and targetCount 6, moving back from 3
      // lands on 5.
      if(this.enemyTarget < this.partySize) {
         this.enemyTarget = (byte)(this.unitCount - 1);
      }

   }

   private void moveSelectionDown() {
      ++this.enemyTarget;
      // Going forward from the last target (5 in the same example) wraps to firstTarget (3).
      if(this.enemyTarget > (byte)(this.unitCount - 1)) {
         this.enemyTarget = this.partySize;
      }

   }

   final void loadBuffImages() {
      this.buffIcons = null;
      this.buffIcons = new Image[5];

      for(int i = 0; i < this.buffIcons.length; ++i) {
         this.buffIcons[i] = GameCanvas.loadImage("/buff/" + i + ".png");
      }

      this.statusPassDone = 0;
      this.debuffImage = GameCanvas.loadImage("/buff/debuff.png");
      byte[] data = this.loadBytes("/buff/debuff.data");
      // The offset is zeroed so the debuff data is read from its start. Modules are read before
      // frames from the same array, so this order must be kept.
      readPos = 0;
      this.debuffTiles = this.readFrameParts(data);
      this.debuffSets = this.readFrameSets(data);
   }

   /**
    * Holds the battle state for one fight and, in runTurn, moves it forward one unit at a time. Units
    * live in parallel per-index arrays (unitStats, unitStats2, unitStatusEffects, unitDamage):
    * indices below partySize form one side and indices from partySize up to unitCount form the
    * other. Each call first checks whether either side is wiped out, then scans forward from
    * currentUnit for the next unit able to act. For that unit it fixes a target and an action,
    * picking them at random for the upper side, and writes the damage into unitDamage before
    * switching state. When the scan runs off the end, it either starts a status-effect pass or resets
    * for a new round.
    */

    /**
     * Advances the battle by one decision and must be called again for each step. It leaves with
     * state and phase set for the caller. Returns early for action codes 3, 4 and 5. Otherwise it
     * prepares one action and breaks out of the scan, or finishes the round when no unit remains
     * to act.
     */
    private void runTurn()
    { 
        anyDefeated = false;
        GameScene scene = this;
        byte i = 0;
        byte count = 0;
        // Lists the living units on the side opposite currentUnit: a lower-side unit gets the
        // upper range, an upper-side unit gets the lower range.
        if (scene.currentUnit < scene.partySize)
        {
            // Two passes: the first counts living units, the second fills an array of exactly that
            // size; e.g. lives [5,0,3] in the range give count 2 and entries for the first and
            // third index.
            for (i = scene.partySize; i < scene.unitCount; i++)
            {
                if (scene.unitStats2[i][0] > 0)
                {
                    count++;
                }
            }
            scene.aliveIndices = null;
            scene.aliveIndices = new byte[count];
            count = 0;
            for (i = scene.partySize; i < scene.unitCount; i++)
            {
                if (scene.unitStats2[i][0] > 0)
                {
                    scene.aliveIndices[count] = i;
                    count++;
                }
            }
        }
        else
        {
           
            for (i = 0; i < scene.partySize; i++)
            {
                if (scene.unitStats2[i][0] > 0)
                {
                    count++;
                }
            }
            scene.aliveIndices = null;
            scene.aliveIndices = new byte[count];
            count = 0;
            for (i = 0; i < scene.partySize; i++)
            {
                if (scene.unitStats2[i][0] > 0)
                {
                    scene.aliveIndices[count] = i;
                    count++;
                }
            }
        }
        
        // 检查是否全灭
       
            scene = this;
            // victory is set true on every pass and cleared at the first living unit, e.g. lives
            // [0,0,7] end false. If unitCount equals partySize the loop never runs and victory
            // keeps its previous value; the defeat loop below behaves the same way.
            i = scene.partySize;
            for (; i < scene.unitCount; i++)
            {
                scene.victory=true;
                if (scene.unitStats2[i][0] > 0)
                {
                    scene.victory=false;
                    break;
                }
            }
            i = 0;
            for (; i < scene.partySize; i++)
            {
              
                scene.defeat=true;
                if (scene.unitStats2[i][0] > 0)
                {
                    scene.defeat = false;
                    break;
                }
            }

        // Either side wiped out ends the battle: battleOngoing is cleared, so the action scan below is
        // skipped on this and later calls.
        if (scene.defeat || scene.victory)
        {
            battleOngoing = false;
           
            if (defeat)
            {
                state = -15;
                this.returnReservedItems();
                panel.frameDelay = 65;
                this.showText("战斗失败");
            }
               // Both flags are checked independently; if both sides are wiped out, this block
               // runs second and state ends at 50.
               if (victory)
            {
                state = 50;
                this.returnReservedItems();
                // A unit-0 type of 2 is put back to type 0, in the party too as an escape does,
                // and column 6 is refilled from unitRaces for the new type.
                if (unitStats[0][0] == 2)
                {
                    unitStats[0][0] = 0;
                    host.party[0] = 0;
                    unitStats2[0][6] = unitRaces[unitStats[0][0]];
                }
                this.showText("战斗胜利");
            }
        }
        
        // 如果没有结束
        if (battleOngoing)
        {
               // Resumes at currentUnit. The first unit that is alive, not blocked by a status and
               // not on action code 6 takes its turn, and the break below leaves i pointing at it.
               for (i = this.currentUnit; i < unitCount; i++)
        {
            if (unitStats2[i][0] <= 0)
            {
                continue;
            }
          
            // A nonzero status in [1][3] makes the unit lose this turn.
            if (this.unitStatusEffects[i][1][3] != 0)
            {
                continue;
            }
            if (unitStats[i][4] == 6)
            {
                continue;
            }
            else
            {
                this.currentUnit = i; // 当前操作单位：该单位
                // Action codes 3, 4 and 5 get no target or damage here; the method returns so the
                // caller can handle state -51 with phase 1.
                if ((unitStats[this.currentUnit][4] == 4) || (unitStats[this.currentUnit][4] == 3) ||
                    (unitStats[this.currentUnit][4] == 5))
                {
                    state = -51;
                    frameCounter = 0; // 帧计数器重置
                    phase = 1; // 阶段：1
                    return;
                }
              
                // 根据单位所属阵营，可选目标的范围不同
                if (this.currentUnit < scene.partySize)
                { // 如果单位序号小于玩家单位个数，（在开局单位占前）说明是玩家
                    // 目标已阵亡时，从敌方单位中重新随机选择
                    if ((scene.unitStats[scene.currentUnit][10] != 1) && (scene.unitStats[scene.currentUnit][6] != 9))
                    {
                
                        // Rerolls the target among upper-side indices until one has life of at
                        // least 1. The loop ends because victory is false whenever battleOngoing is
                        // still true. It is skipped for range 1 and for spell slot 9.
                        while (true)
                        {
                            if (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][0] >= 1)
                            {
                                break;
                            }
                            scene.unitStats[scene.currentUnit][2] = (byte)(GameCanvas.randomInt(scene.unitCount - scene.partySize) + scene.partySize);
                        }
                    }
                }
                else
                {
                    // 随机选择一名存活的玩家单位作为目标
                    do
                    {  
                        // Ends because defeat is false here, so some unit below partySize is
                        // alive.
                        scene.unitStats[scene.currentUnit][2] = (byte)GameCanvas.randomInt(scene.partySize);
                    } while (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][0] < 1);
                    // 如果有魔法且可以施法：判断行动
                    if (scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0] != -1)
                    {
                        // With two thresholds one roll picks among spell 0, a physical attack and
                        // spell 1; with one threshold the choice is only spell 0 or a physical
                        // attack.
                        if (scene.magicStats[scene.unitStats[scene.currentUnit][0]][1].length > 1)
                        {
                        
                            // 生命低于30%时优先使用6号魔法（仅一次）
                            if ((scene.unitStats2[scene.currentUnit][0] <
                                ((scene.unitStats2[scene.currentUnit][1] * 30) / 100)) &&
                                (scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0] == 6) &&
                                (scene.lowLifeSpellUsed == 0))
                            {
                                // Life below 30% of column 1 (e.g. cap 200 gives 60, so life 59
                                // qualifies) plus first spell 6 forces that spell once.
                                scene.unitStats[scene.currentUnit][4] = 2;
                                scene.unitStats[scene.currentUnit][8] = 3;
                                scene.unitStats[scene.currentUnit][9] = (byte)scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0];
                                scene.unitStats[scene.currentUnit][10] = scene.magicRanges[scene.unitStats[scene.currentUnit][9]];
                                scene.unitStats[scene.currentUnit][6] = 0;
                                scene.lowLifeSpellUsed = 1;
                            }
                            else
                            {
                                int roll = GameCanvas.randomInt(101);
                             
                                // Example with [1][0]=30 and [1][1]=70: a roll of 20 casts spell
                                // 0, 50 attacks physically, and 80 falls through to spell 1.
                                if (roll <= scene.magicStats[scene.unitStats[scene.currentUnit][0]][1][0])
                                {
                                    scene.unitStats[scene.currentUnit][4] = 2;
                                    scene.unitStats[scene.currentUnit][8] = 3;
                                    scene.unitStats[scene.currentUnit][9] = (byte)scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0];
                                    scene.unitStats[scene.currentUnit][10] = scene.magicRanges[scene.unitStats[scene.currentUnit][9]];
                                    scene.unitStats[scene.currentUnit][6] = 0;
                                }
                                else if (roll < scene.magicStats[scene.unitStats[scene.currentUnit][0]][1][1])
                                {
                                    scene.unitStats[scene.currentUnit][4] = 1;
                                }
                                else
                                {
                                    scene.unitStats[scene.currentUnit][4] = 2;
                                    scene.unitStats[scene.currentUnit][8] = 3;
                                    scene.unitStats[scene.currentUnit][9] = (byte)scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][1];
                                    scene.unitStats[scene.currentUnit][10] = scene.magicRanges[scene.unitStats[scene.currentUnit][9]];
                                    scene.unitStats[scene.currentUnit][6] = 1;
                                    // Spell 5 is allowed only when enemyActionCount is a multiple of 3 (0,
                                    // 3, 6...); otherwise the unit attacks physically instead.
                                    if ((scene.unitStats[scene.currentUnit][9] == 5) && ((scene.enemyActionCount % 3) != 0))
                                    {
                                        scene.unitStats[scene.currentUnit][4] = 1;
                                    }
                                }
                            }
                        }
                        else if ((scene.unitStats2[scene.currentUnit][0] < ((scene.unitStats2[scene.currentUnit][1] * 30) / 100)) &&
                            (scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0] == 6) && (scene.lowLifeSpellUsed == 0))
                        {
                            scene.unitStats[scene.currentUnit][4] = 2;
                            scene.unitStats[scene.currentUnit][8] = 3;
                            scene.unitStats[scene.currentUnit][9] = (byte)scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0];
                            scene.unitStats[scene.currentUnit][10] = scene.magicRanges[scene.unitStats[scene.currentUnit][9]];
                            scene.unitStats[scene.currentUnit][6] = 0;
                            scene.lowLifeSpellUsed = 1;
                        }
                        else
                        {
                            if (GameCanvas.randomInt(101) <= scene.magicStats[scene.unitStats[scene.currentUnit][0]][1][0])
                            {
                                scene.unitStats[scene.currentUnit][4] = 2;
                                scene.unitStats[scene.currentUnit][8] = 3;
                                scene.unitStats[scene.currentUnit][9] = (byte)scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0];
                                scene.unitStats[scene.currentUnit][10] = scene.magicRanges[scene.unitStats[scene.currentUnit][9]];
                                scene.unitStats[scene.currentUnit][6] = 0;
                                // Same spell-5 limit as in the two-threshold case.
                                if ((scene.unitStats[scene.currentUnit][9] == 5) && ((scene.enemyActionCount % 3) != 0))
                                {
                                    scene.unitStats[scene.currentUnit][4] = 1;
                                }
                            }
                            else
                            {
                                scene.unitStats[scene.currentUnit][4] = 1;
                            }
                        }
                    }
                    else
                    {
                        // A unit type with no magic always attacks physically.
                        scene.unitStats[scene.currentUnit][4] = 1;
                    }
                    if ((scene.unitStats[scene.currentUnit][4] == 2) && (scene.unitStats[scene.currentUnit][9] == 6))
                    {
                  
                        // Spell 6 aims at the caster itself when its life is below 30%; otherwise
                        // it aims at a random living unit of its own (upper) side.
                        if (scene.unitStats2[scene.currentUnit][0] < ((scene.unitStats2[scene.currentUnit][1] * 30) / 100))
                        {
                            scene.unitStats[scene.currentUnit][2] = scene.currentUnit;
                        }
                        else
                        {
                            do
                            {
                                scene.unitStats[scene.currentUnit][2] = (byte)(GameCanvas.randomInt(scene.unitCount - scene.partySize) +
                                    scene.partySize);
                            } while (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][0] < 1);
                        }
                    }
                    // Incremented after every upper-side choice, so the spell-5 check sees a new
                    // remainder on the next call.
                    scene.enemyActionCount++;
                }
                
                scene = this;
                // 伤害倍率：12 表示 1.2 倍，10 表示正常
                damageFactors = new byte[scene.unitCount];
                int rollBound = 101;
                // One roll serves every single-target case; range 1 rerolls per target below.
                byte roll = (byte)GameCanvas.randomInt(rollBound);
                switch (scene.unitStats[scene.currentUnit][4])
                {
                    case 1:
                        if (scene.currentUnit < scene.partySize)
                        {
                            // Lower-side units below 10% of their cap get a factor of 12 whenever
                            // roll is at most 50; otherwise only the three six-value windows 40–45,
                            // 60–65 and 80–85 give 12.
                            if (scene.unitStats2[scene.currentUnit][0] < ((scene.unitStats2[scene.currentUnit][1] * 10) / 100))
                            {
                                if (roll <= 50)
                                {
                                    scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 12;
                                }
                                else
                                {
                                    scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 10;
                                }
                            }
                            else
                            {
                                if (((roll >= 40) && (roll <= 45)) || ((roll >= 60) && (roll <= 65)) ||
                                    ((roll >= 80) && (roll <= 85)))
                                {
                                    scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 12;
                                }
                                else
                                {
                                    scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 10;
                                }
                            }
                        }
                        else
                        {
                            if (((roll >= 40) && (roll <= 45)) || ((roll >= 60) && (roll <= 65)) ||
                                ((roll >= 80) && (roll <= 85)))
                            {
                                scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 12;
                            }
                            else
                            {
                                scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 10;
                            }
                        }
                        // Column 8 raises attack and defense by a percentage. Example: attack 50
                        // with column 8 of 50 gives 50 + 50*(7+5+1)/100 = 56. Defense 20 with
                        // column 8 of 0 gives 20 + 20*16/100 = 23, terrain 10 gives 33*10/10 = 33,
                        // and a factor of 12 gives 39.
                        scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                            (((scene.unitStats2[scene.currentUnit][4] +
                                (scene.unitStats2[scene.currentUnit][4] * ((7 + (scene.unitStats2[scene.currentUnit][8] / 10)) + 1) / 100)) -
                                (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] +
                                    (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] *
                                        ((15 + (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][8] / 4)) + 1) / 100))) *
                                scene.getAffinityFactor(scene.unitStats2[scene.currentUnit][6],
                                    scene.unitStats2[scene.unitStats[scene.currentUnit][2]][6])) /
                            10 * scene.damageFactors[scene.unitStats[scene.currentUnit][2]] / 10;
                        if (scene.currentUnit < scene.partySize)
                        {
                            // Only lower-side attackers get this per-type multiplier.
                            scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] *
                                scene.bonusMultipliers[1][scene.unitStats[scene.currentUnit][0]];
                        }
                        // Results of 1 or less, including negatives when defense exceeds attack,
                        // are replaced with 5 plus a random amount.
                        if (scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] <= 1)
                        {
                            scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                5 + GameCanvas.randomInt(5);
                        }
                        break;
                    case 2:
                        // Range 0 is a single target using the same roll, factor and floor as the
                        // physical attack, plus a flat spell bonus.
                        if (scene.unitStats[scene.currentUnit][10] == 0)
                        {
                            if (scene.currentUnit < scene.partySize)
                            {
                                if (scene.unitStats2[scene.currentUnit][0] < ((scene.unitStats2[scene.currentUnit][1] * 10) / 100))
                                {
                                    if (roll <= 50)
                                    {
                                        scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 12;
                                    }
                                    else
                                    {
                                        scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 10;
                                    }
                                }
                                else
                                {
                                    if (((roll >= 40) && (roll <= 45)) || ((roll >= 60) && (roll <= 65)) ||
                                        ((roll >= 80) && (roll <= 85)))
                                    {
                                        scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 12;
                                    }
                                    else
                                    {
                                        scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 10;
                                    }
                                }
                            }
                            else
                            {
                                if (((roll >= 40) && (roll <= 45)) || ((roll >= 60) && (roll <= 65)) ||
                                    ((roll >= 80) && (roll <= 85)))
                                {
                                    scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 12;
                                }
                                else
                                {
                                    scene.damageFactors[scene.unitStats[scene.currentUnit][2]] = 10;
                                }
                            }
                            if (scene.currentUnit < scene.partySize)
                            {
                                // Lower-side casters take the bonus from effectMultipliers through
                                // spellLevels; upper-side casters below use
                                // magicStats[type][2][slot].
                                scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                    (((scene.effectMultipliers[scene.unitStats[scene.currentUnit][6]][scene.spellLevels[scene.unitStats[scene.currentUnit][0]][scene.unitStats[scene.currentUnit][6]] - 1] +
                                        (scene.unitStats2[scene.currentUnit][4] +
                                            (scene.unitStats2[scene.currentUnit][4] * ((7 + (scene.unitStats2[scene.currentUnit][8] / 10)) + 1) / 100))) -
                                        (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] +
                                            (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] *
                                                ((15 + (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][8] / 4)) + 1) / 100))) *
                                        scene.getAffinityFactor(scene.unitStats2[scene.currentUnit][6],
                                            scene.unitStats2[scene.unitStats[scene.currentUnit][2]][6])) / 10 *
                                    scene.damageFactors[scene.unitStats[scene.currentUnit][2]] / 10;
                            }
                            else
                            {
                                scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                    (((scene.magicStats[scene.unitStats[scene.currentUnit][0]][2][scene.unitStats[scene.currentUnit][6]] +
                                        (scene.unitStats2[scene.currentUnit][4] +
                                            (scene.unitStats2[scene.currentUnit][4] * ((7 + (scene.unitStats2[scene.currentUnit][8] / 10)) + 1) / 100))) -
                                        (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] +
                                            (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] *
                                                ((15 + (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][8] / 4)) + 1) / 100))) *
                                        scene.getAffinityFactor(scene.unitStats2[scene.currentUnit][6],
                                            scene.unitStats2[scene.unitStats[scene.currentUnit][2]][6])) / 10 *
                                    scene.damageFactors[scene.unitStats[scene.currentUnit][2]] / 10;
                            }
                            if (scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] <= 1)
                            {
                                scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                    5 + GameCanvas.randomInt(5);
                            }
                        }
                        else if (scene.unitStats[scene.currentUnit][10] == 1)
                        {
                            if (scene.currentUnit < scene.partySize)
                            {
                                // Range 1 writes damage for every index on the opposite side, each
                                // with its own roll and factor.
                                for (int target = scene.partySize; target < scene.unitCount; target++)
                                {
                                    roll = (byte)GameCanvas.randomInt(rollBound);
                                    if (scene.unitStats2[scene.currentUnit][0] <
                                        ((scene.unitStats2[scene.currentUnit][1] * 10) / 100))
                                    {
                                        if (roll <= 50)
                                        {
                                            scene.damageFactors[target] = 12;
                                        }
                                        else
                                        {
                                            scene.damageFactors[target] = 10;
                                        }
                                    }
                                    else
                                    {
                                        if (((roll >= 40) && (roll <= 45)) || ((roll >= 60) && (roll <= 65)) ||
                                            ((roll >= 80) && (roll <= 85)))
                                        {
                                            scene.damageFactors[target] = 12;
                                        }
                                        else
                                        {
                                            scene.damageFactors[target] = 10;
                                        }
                                    }
                                    scene.unitDamage[scene.currentUnit][target] =
                                        (((scene.effectMultipliers[scene.unitStats[scene.currentUnit][6]][scene.spellLevels[scene.unitStats[scene.currentUnit][0]][scene.unitStats[scene.currentUnit][6]] - 1] +
                                            (scene.unitStats2[scene.currentUnit][4] +
                                                (scene.unitStats2[scene.currentUnit][4] *
                                                    ((7 + (scene.unitStats2[scene.currentUnit][8] / 10)) + 1) / 100))) -
                                            (scene.unitStats2[target][5] + (scene.unitStats2[target][5] * ((15 + (scene.unitStats2[target][8] / 4)) + 1) / 100))) *
                                            scene.getAffinityFactor(scene.unitStats2[scene.currentUnit][6],
                                                scene.unitStats2[target][6])) / 10 * scene.damageFactors[target] / 10;
                                    if (scene.unitDamage[scene.currentUnit][target] <= 1)
                                    {
                                        scene.unitDamage[scene.currentUnit][target] = 5 + GameCanvas.randomInt(5);
                                    }
                                }
                            }
                            else
                            {
                                for (int target = 0; target < scene.partySize; target++)
                                {
                                    roll = (byte)GameCanvas.randomInt(rollBound);
                                    if (scene.unitStats2[scene.currentUnit][0] <
                                        ((scene.unitStats2[scene.currentUnit][1] * 10) / 100))
                                    {
                                        if (roll <= 50)
                                        {
                                            scene.damageFactors[target] = 12;
                                        }
                                        else
                                        {
                                            scene.damageFactors[target] = 10;
                                        }
                                    }
                                    else
                                    {
                                        if (((roll >= 40) && (roll <= 45)) || ((roll >= 60) && (roll <= 65)) ||
                                            ((roll >= 80) && (roll <= 85)))
                                        {
                                            scene.damageFactors[target] = 12;
                                        }
                                        else
                                        {
                                            scene.damageFactors[target] = 10;
                                        }
                                    }
                                    scene.unitDamage[scene.currentUnit][target] =
                                        (((scene.magicStats[scene.unitStats[scene.currentUnit][0]][2][scene.unitStats[scene.currentUnit][6]] +
                                            (scene.unitStats2[scene.currentUnit][4] +
                                                (scene.unitStats2[scene.currentUnit][4] * ((7 + (scene.unitStats2[scene.currentUnit][8] / 10)) + 1) / 100))) -
                                            (scene.unitStats2[target][5] + (scene.unitStats2[target][5] * ((15 + (scene.unitStats2[target][8] / 4)) + 1) / 100))) *
                                            scene.getAffinityFactor(scene.unitStats2[scene.currentUnit][6],
                                                scene.unitStats2[target][6])) / 10 * scene.damageFactors[target] / 10;
                                    if (scene.unitDamage[scene.currentUnit][target] <= 1)
                                    {
                                        scene.unitDamage[scene.currentUnit][target] = 5 + GameCanvas.randomInt(5);
                                    }
                                }
                            }
                        }
                        else if (scene.unitStats[scene.currentUnit][10] == 3)
                        {
                            // Range 3 hits every unit below partySize for a percentage of its
                            // column 1; e.g. cap 200 with multiplier 25 gives 50. There is no
                            // defense, terrain or floor.
                            for (int target = 0; target < scene.partySize; target++)
                            {
                              scene.unitDamage[scene.currentUnit][target] = ((scene.unitStats2[target][1] *
                                    scene.effectMultipliers[scene.unitStats[scene.currentUnit][6]][scene.spellLevels[scene.unitStats[scene.currentUnit][0]][scene.unitStats[scene.currentUnit][6]] -
                                    1]) / 100);
                            }
                        }
                        else if (scene.unitStats[scene.currentUnit][10] == 2)
                        {
                            if (scene.currentUnit < scene.partySize)
                            {
                                // Slots 2 and 9 scale the target's column 1 by the multiplier
                                // percentage.
                                if ((scene.unitStats[scene.currentUnit][6] == 2) ||
                                    (scene.unitStats[scene.currentUnit][6] == 9))
                                {
                                    scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                        ((scene.unitStats2[scene.unitStats[scene.currentUnit][2]][1] *
                                            scene.effectMultipliers[scene.unitStats[scene.currentUnit][6]][scene.spellLevels[scene.unitStats[scene.currentUnit][0]][scene.unitStats[scene.currentUnit][6]] -
                                            1]) / 100);
                                }
                                else if (scene.unitStats[scene.currentUnit][6] == 6)
                                {
                                    // Slot 6 scales the target's column 5 instead and also stores
                                    // the amount in the target's status entry with [1][0] set to
                                    // 4.
                                    scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                        ((scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] *
                                            scene.effectMultipliers[scene.unitStats[scene.currentUnit][6]][scene.spellLevels[scene.unitStats[scene.currentUnit][0]][scene.unitStats[scene.currentUnit][6]] -
                                            1]) / 100);
                                    scene.unitStatusEffects[scene.unitStats[scene.currentUnit][2]][0][0] =
                                        (short)scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]];
                                    scene.unitStatusEffects[scene.unitStats[scene.currentUnit][2]][1][0] = 4;
                                }
                            }
                            else
                            {
                                if (scene.unitStats[scene.currentUnit][9] == 6)
                                {
                                    // Upper-side spell 6 uses the flat per-slot value from
                                    // magicStats with no formula.
                                    scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                        scene.magicStats[scene.unitStats[scene.currentUnit][0]][2][scene.unitStats[scene.currentUnit][6]];
                                }
                            }
                        }
                        break;
                }
                // Marks the action ready. The action code is copied into column 1, and the break
                // leaves i below unitCount so the end-of-round block is skipped.
                state = -85;
                unitStats[this.currentUnit][1] = unitStats[this.currentUnit][4];
                GameData.unitAnimStates[0][unitStats[this.currentUnit][3]][0] = 0;
                break;
            }
        }
        // 本轮所有单位都已行动
        if (i >= unitCount)
        {
            
            for (int n = 0; n < unitStatusEffects.length; n++)
            {
                if (unitStatusEffects[n][1][1] != 0)
                {
                    poisonPending = true;
                    break;
                }
            }
         
            // With no pending statuses, or with the status pass already done (statusPassDone 1), the
            // round resets; otherwise the status pass runs first.
            if ((!poisonPending) || (statusPassDone != 0))
               
            {
                this.currentUnit = 0;
                state = -70;
                this.returnReservedItems();
                statusPassDone = 0;
                actorIndex = 0;
                // Ends because defeat is false, so some index below partySize has life above
                // zero.
                while (true)
                {
                    
                    if (unitStats2[actorIndex][0] > 0)
                    {
                        break;
                    }
                    actorIndex++;
                }
                int n = 0;
                while (true)
                {
                    if (n >= defenseBonus.length)
                    {
                        break;
                    }
                    unitStats2[n][5] -= defenseBonus[n];
                    defenseBonus[n] = 0;
                    n++;
                }
                n = 0;
                while (true)
                {
                    if (n >= unitStatusEffects.length)
                    {
                        break;
                    }
                    // Every unit's status timers are advanced once per round reset.
                    this.updateStatusTimers(1, n);
                    n++;
                }
            }
            else
            {
                // The status pass lists living units from both sides, unlike the one-side list
                // built at the top.
                int unit = 0;
                count = 0;
                for (unit = 0; unit < this.unitCount; unit++)
                {
                    if (unitStats2[unit][0] > 0)
                    {
                        count++;
                    }
                }
                this.aliveIndices = null;
                this.aliveIndices = new byte[count];
                count = 0;
                for (unit = 0; unit < this.unitCount; unit++)
                {
                    if (unitStats2[unit][0] > 0)
                    {
                        this.aliveIndices[count] = (byte)unit;
                        count++;
                    }
                }
                // statusPassDone 1 makes the next end of round take the reset branch.
                state = -51;
                statusPassDone = 1;
                frameCounter = 0;
                phase = 10;
            }
        }
        }
    }

   /*
    * Runs a turn-based battle and menu scene: it draws digit strings from image strips, keeps seven
    * inventory lists of {id, count} pairs, ages per-unit status timers, and drives a seven-icon
    * action ring. Lists and grids persist in the record store "dazhuang" as text ('#' after each
    * number, '@' after each row), written with writeUTF into records that initRecordStore must create
    * first. handleCommandRingKey reads keyCode, sets per-slot motion vectors in ringVectors and restarts
    * actionPhase at 3, and drawOrbitRing then draws the ring, easing each icon toward its slot as
    * actionPhase counts down. Actions chosen on the ring write into unitStats, unitStats2 and
    * defenseBonus, then move activeIndex on to the next unit whose unitStats2[][0] is positive.
    */

    /**
     * Fixed record id used by saveIntGrid and loadIntGrid in place of their recordId argument.
     */
    private static final int REC_ARR_INT = 12;

    /**
     * Draws text right-to-left anchored (anchor 24 is TOP|RIGHT), taking glyphs from the top 7
     * pixels of digitImage; digits and '/' get a glyph, while any other character leaves an empty
     * 5-pixel step.
     */
    public final void drawDigitText(Graphics graphics, int x, int y, String text) {
        // Pairs of {source x, width} for digits 0..9, so digit d reads bounds[2d] and
        // bounds[2d+1]; for example '3' copies 5 pixels starting at x 13.
        int[] bounds = new int[]{0, 5, 5, 3, 8, 5, 13, 5, 18, 6, 24, 5, 29, 5, 34, 5, 39, 5, 44, 5};
        int offsetX = 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch;
            if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
                int digit = Integer.parseInt(text.substring(i, i + 1));
                graphics.drawRegion(digitImage, bounds[digit << 1], 0, bounds[(digit << 1) + 1], 7, 0, x + offsetX, y, 24);
            } else if (ch == '/') {
                graphics.drawRegion(digitImage, 49, 0, 5, 7, 0, x + offsetX, y, 24);
            }
            offsetX += 5;
        }

    }

    /**
     * Draws digits with glyphs from the strip colorDigits[type], anchored top-left (20); type 3
     * uses 10x11 glyphs and every other type 7x9, while '-' uses the 7x9 cell at x 70, just after
     * the ten digits. The step stays 7 pixels for every type, and nothing is drawn when
     * GameCanvas.checkIntegrity0() returns true.
     */
    private void drawStatNumber(Graphics graphics, int x, int y, String text, int type) {
        if (GameCanvas.checkIntegrity0()) {
            return;
        }
        int offsetX = 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch;
            if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
                int digit = Integer.parseInt(text.substring(i, i + 1));
                if (type == 3) {
                    graphics.drawRegion(colorDigits[type], digit * 10, 0, 10, 11, 0, x + offsetX, y, 20);
                } else {
                    graphics.drawRegion(colorDigits[type], digit * 7, 0, 7, 9, 0, x + offsetX, y, 20);
                }
            } else if (ch == '-') {
                graphics.drawRegion(colorDigits[type], 70, 0, 7, 9, 0, x + offsetX, y, 20);
            }
            offsetX += 7;
        }
    }

    /**
     * Fills an empty store with 23 one-byte records (ids 1 to 23), because every save below calls
     * setRecord, which needs the record id to exist already.
     */
    final void initRecordStore() {
        try {
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            if (this.recordStore.getNumRecords() < 1) {
                for (byte i = 0; i < 23; ++i) {
                    this.recordStore.addRecord(new byte[]{1}, 0, 1);
                }
            }
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Values are written as "v#v#...@" per entry, then stored as one UTF string.
    private void saveIntArrays(Vector vector, int recordId) {
        // Each element must be an int[]; the whole text goes through writeUTF, so its encoded form
        // must stay under 65535 bytes, and any failure is only printed, leaving the record as it
        // was.
        try {
            StringBuffer buffer = new StringBuffer("");

            for (byte i = 0; i < vector.size(); ++i) {
                int[] values = (int[]) vector.elementAt(i);

                for (byte j = 0; j < values.length; ++j) {
                    buffer.append(values[j] + "#");
                }

                buffer.append("@");
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeUTF(buffer.toString());
            byte[] bytes = stream.toByteArray();
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            this.recordStore.setRecord(recordId, bytes, 0, bytes.length);
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final Vector loadItemList(int recordId) {
        Vector vector = new Vector();

        try {
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] record = this.recordStore.getRecord(recordId);
            this.recordStore.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(stream);
            String text = dataStream.readUTF();

            for (int i = 0; i < text.length(); ++i) {
                // 64 is '@' and 35 is '#'; after taking an entry, i moves past its text and the
                // loop's ++i steps over the '@'.
                String entry = text.substring(i, text.indexOf(64, i));
                int[] values = new int[2];
                int pos = 0;

                for (byte j = 0; j < values.length; ++j) {
                    String token = entry.substring(pos, entry.indexOf(35, pos));
                    values[j] = Integer.parseInt(token);
                    pos += token.length() + 1;
                }

                vector.addElement(values);
                i += entry.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vector;
    }

    /**
     * Writes one '#'-ended token per cell and an '@' after each row, into the given recordId; it
     * returns without saving when GameCanvas.checkIntegrity1() returns true.
     */
    private void saveShortGrid(short[][] grid, int recordId) {
        if (GameCanvas.checkIntegrity1()) {
            return;
        }

        try {
            StringBuffer buffer = new StringBuffer("");

            for (byte i = 0; i < grid.length; ++i) {
                for (byte j = 0; j < grid[i].length; ++j) {
                    buffer.append(grid[i][j] + "#");
                }

                buffer.append("@");
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeUTF(buffer.toString());
            byte[] bytes = stream.toByteArray();
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            this.recordStore.setRecord(recordId, bytes, 0, bytes.length);
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Always stored in record REC_ARR_INT, whatever recordId is.
    private void saveIntGrid(int[][] grid, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");

            for (byte i = 0; i < grid.length; ++i) {
                for (byte j = 0; j < grid[i].length; ++j) {
                    buffer.append(grid[i][j] + "#");
                }

                buffer.append("@");
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeUTF(buffer.toString());
            byte[] bytes = stream.toByteArray();
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            this.recordStore.setRecord(REC_ARR_INT, bytes, 0, bytes.length);
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a grid the caller has already allocated with the right shape; each token passes
     * through shortValue, so values outside the short range wrap. If the text runs out of rows,
     * substring throws and the rows read so far keep their new values.
     */
    private void loadShortTable(short[][] grid, int recordId) {
        try {
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] record = this.recordStore.getRecord(recordId);
            this.recordStore.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(stream);
            String text = dataStream.readUTF();
            int rowPos = 0;

            for (byte i = 0; i < grid.length; ++i) {
                String row = text.substring(rowPos, text.indexOf(64, rowPos));
                int pos = 0;

                for (byte j = 0; j < grid[i].length; ++j) {
                    String token = row.substring(pos, row.indexOf(35, pos));
                    grid[i][j] = Integer.valueOf(token).shortValue();
                    pos += token.length() + 1;
                }

                // Skips the row text plus its '@' so the next indexOf starts at the following row.
                rowPos += row.length() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Always read from record REC_ARR_INT, whatever recordId is.
    private void loadIntTable(int[][] grid, int recordId) {
        // Same layout and parsing as loadShortGrid, but the cells are kept as full ints.
        try {
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] record = this.recordStore.getRecord(REC_ARR_INT);
            this.recordStore.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(stream);
            String text = dataStream.readUTF();
            int rowPos = 0;

            for (byte i = 0; i < grid.length; ++i) {
                String row = text.substring(rowPos, text.indexOf(64, rowPos));
                int pos = 0;

                for (byte j = 0; j < grid[i].length; ++j) {
                    String token = row.substring(pos, row.indexOf(35, pos));
                    grid[i][j] = Integer.valueOf(token).intValue();
                    pos += token.length() + 1;
                }

                rowPos += row.length() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a flat "v#v#..." list into the caller's array with no row markers, closing the store
     * before parsing; any failure is swallowed silently, and entries not yet reached keep their
     * old values.
     */
    final void loadByteArray(byte[] bytes, int recordId) {
        try {
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] record = this.recordStore.getRecord(recordId);
            this.recordStore.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(stream);
            String text = dataStream.readUTF();
            int pos = 0;

            for (byte i = 0; i < bytes.length; ++i) {
                String token = text.substring(pos, text.indexOf(35, pos));
                bytes[i] = Integer.valueOf(token).byteValue();
                pos += token.length() + 1;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Flat counterpart of saveShortGrid with no '@' markers, matching what loadByteArray parses.
     */
    final void saveByteArray(byte[] bytes, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");

            for (byte i = 0; i < bytes.length; ++i) {
                buffer.append(bytes[i] + "#");
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeUTF(buffer.toString());
            byte[] data = stream.toByteArray();
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            this.recordStore.setRecord(recordId, data, 0, data.length);
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same flat format as saveByteArray but always writes record 11, whatever recordId
     * is.
     */
    private void saveShortArray(short[] shorts, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");

            for (byte i = 0; i < shorts.length; ++i) {
                buffer.append(shorts[i] + "#");
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeUTF(buffer.toString());
            byte[] data = stream.toByteArray();
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            this.recordStore.setRecord(11, data, 0, data.length);
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Negative ids are ignored; an id already present has amount added to its count, otherwise a
     * new {itemId, amount} pair is appended, so one id appears at most once per list through this
     * path.
     */
    public final void addItem(int type, int itemId, int amount) {
        if (itemId < 0) {
            return;
        }

        int index;
        if ((index = this.findItemIndex(type, itemId)) == -1) {
            this.itemLists[type].addElement(new int[]{itemId, amount});
        } else {
            ((int[]) this.itemLists[type].elementAt(index))[1] += amount;
        }

    }

    /**
     * Returns 0 both for a negative id and for an id that is not in the list.
     */
    private int getItemCount(int type, int itemId) {
        if (itemId < 0) {
            return 0;
        }

        int index;
        return (index = this.findItemIndex(type, itemId)) == -1 ? 0 : ((int[]) this.itemLists[type].elementAt(index))[1];
    }

    /**
     * Searches from the end, so if an id were ever stored twice, the later entry would be found.
     */
    int findItemIndex(int type, int itemId) {
        for (int i = this.itemLists[type].size() - 1; i >= 0; --i) {
            if (itemId == ((int[]) this.itemLists[type].elementAt(i))[0]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Subtracts in place and drops the entry once the count falls below 1, so removing more than
     * is held deletes it; an id that is not present is ignored.
     */
    public final void removeItem(int type, int itemId, int amount) {
        int index;
        if ((index = this.findItemIndex(type, itemId)) != -1 && (((int[]) this.itemLists[type].elementAt(index))[1] -= amount) < 1) {
            this.itemLists[type].removeElementAt(index);
        }

    }

    /**
     * Index 0 draws both arrows through directGraphics with transform arguments 270 and 90; index
     * 1 draws the first arrow unchanged and the second with 8192; other indexes draw nothing.
     * Nothing is drawn when checkIntegrity0() returns true.
     */
    final void drawSelectArrows(int orientation, int x1, int y1, int x2, int y2) {
        if (GameCanvas.checkIntegrity0()) {
            return;
        }

        switch (orientation) {
            case 0:
                this.directGraphics.drawImage(this.arrowImage, x1, y1, 17, 270);
                this.directGraphics.drawImage(this.arrowImage, x2, y2, 17, 90);
                return;
            case 1:
                this.graphics.drawImage(this.arrowImage, x1, y1, 17);
                this.directGraphics.drawImage(this.arrowImage, x2, y2, 17, 8192);
                break;
            default:
                break;
        }

    }

    /**
     * Shows one of three fixed messages for the listed level values; any other value shows nothing.
     */
    private void showCraftHint(int level) {
        switch (level) {
            case 15:
            case 30:
                this.showText("有新武器和装备可以打造");
                return;
            case 32:
            case 36:
            case 42:
            case 46:
            case 54:
                this.showText("有新装备可以打造");
                break;
            case 40:
            case 50:
                this.showText("有新武器可以打造");
                return;
            default:
                break;
        }

    }

    /**
     * For each of the first unitCount units, slots 1 and 3 pick frames 2k and 2k+1, where k is
     * unitStats[i][0]; for example k = 2 draws frames 4 and 5 at the unit's position.
     */
    private void drawEffects() {
        for (int i = 0; i < this.unitCount; ++i) {
            if (this.unitStatusEffects[i][1][1] != 0) {
                drawShortFrame(this.graphics, this.debuffImage, this.debuffTiles, this.debuffSets, this.unitStats[i][0] + this.unitStats[i][0], this.unitPositions[i][0], this.unitPositions[i][1], 0);
            }

            if (this.unitStatusEffects[i][1][3] != 0) {
                drawShortFrame(this.graphics, this.debuffImage, this.debuffTiles, this.debuffSets, this.unitStats[i][0] + this.unitStats[i][0] + 1, this.unitPositions[i][0], this.unitPositions[i][1], 0);
            }
        }

    }

    // type 0 clears all timed effects; type 1 counts each one down by a turn.
    private void updateStatusTimers(int type, int index) {
        // Type 0 leaves slot 0 alone, so any amount it added to unitStats2[index][5] stays in
        // place until it runs out under type 1.
        if (type == 0) {
            this.unitStatusEffects[index][1][4] = 0;
            this.unitStatusEffects[index][0][4] = 0;
            this.unitStatusEffects[index][1][1] = 0;
            this.unitStatusEffects[index][0][1] = 0;
            this.unitStatusEffects[index][1][3] = 0;
            this.unitStatusEffects[index][0][3] = 0;
            this.unitStatusEffects[index][1][2] = 0;
            this.unitStatusEffects[index][0][2] = 0;
        } else if (type == 1) {
            // A counter at 1 drops to 0 on this call, and its value is cleared on the next call;
            // slot 0 also takes its value back out of unitStats2[index][5] at that point.
            if (this.unitStatusEffects[index][1][0] != 0) {
                --this.unitStatusEffects[index][1][0];
            } else {
                this.unitStats2[index][5] -= this.unitStatusEffects[index][0][0];
                this.unitStatusEffects[index][0][0] = 0;
            }

            if (this.unitStatusEffects[index][1][1] != 0) {
                --this.unitStatusEffects[index][1][1];
            } else {
                this.unitStatusEffects[index][0][1] = 0;
            }

            if (this.unitStatusEffects[index][1][4] != 0) {
                --this.unitStatusEffects[index][1][4];
            } else {
                this.unitStatusEffects[index][0][4] = 0;
            }

            if (this.unitStatusEffects[index][1][3] != 0) {
                --this.unitStatusEffects[index][1][3];
            } else {
                this.unitStatusEffects[index][0][3] = 0;
            }

            if (this.unitStatusEffects[index][1][2] != 0) {
                --this.unitStatusEffects[index][1][2];
            } else {
                this.unitStatusEffects[index][0][2] = 0;
            }
        }

    }

    /**
     * readPos is the shared read cursor, so it is reset first, and the parts must be read before
     * the frame sets to match the data order.
     */
    final void loadMenuAssets() {
        this.frameImage = GameCanvas.loadImage("/jiemian/menu.png");
        byte[] data = this.loadBytes("/jiemian/menu.data");
        this.readPos = 0;
        this.menuLayout = this.readFrameParts(data);
        this.menuFrames = this.readFrameSets(data);
    }

    /**
     * GameData.images[4] is assigned last, so it marks the monster data as loaded only after all
     * three tables are filled; later calls return at once.
     */
    final void loadMonsterAssets(int index) {
        if (GameData.images[4] != null) {
            return;
        }

        byte[] data = this.loadBytes("/war/mon.data");
        this.readPos = 0;
        GameData.unitFrames[4] = this.readFrameParts(data);
        GameData.unitSets[4] = this.readFrameSets(data);
        GameData.unitSequences[4] = this.readFrameSets(data);
        GameData.images[4] = GameCanvas.loadImage("/war/mon.png");
    }

    /**
     * Draws the ring; it also lowers actionPhase, so it must run once per frame after
     * handleCommandRingKey has set up a move.
     */
    private void drawOrbitRing() {
        if (null == this.ringOffsets) {
            this.ringOffsets = new byte[][]{{0, -50}, {39, -31}, {48, 12}, {21, 45}, {-21, 45}, {-48, 12}, {-39, -31}};

            // Scale the ring to 80%.
            for (int i = 0; i < this.ringOffsets.length; ++i) {
                // Scales by 8/10, for example -50 becomes -400 / 10 = -40 and 39 becomes 312 / 10
                // = 31.
                this.ringOffsets[i][0] = (byte) ((this.ringOffsets[i][0] << 3) / 10);
                this.ringOffsets[i][1] = (byte) ((this.ringOffsets[i][1] << 3) / 10);
            }

            this.ringVectors = new short[this.ringOffsets.length][2];
        }

        int len = this.ringOffsets.length;
        if (this.actionPhase > 0) {
            --this.actionPhase;
        }

        // Slot 0 shows item hoverIndex and each later slot shows the next item; after len steps
        // with wraparound, ringCommand ends equal to hoverIndex again, which handleCommandRingKey relies
        // on.
        this.ringCommand = this.hoverIndex;

        for (int i = 0; i < len; ++i) {
            // For example, a vector of 31 at actionPhase 2 gives 31 * 2 / 3 = 20 pixels of offset
            // still to cover.
            short dx = (short) (this.ringVectors[i][0] * this.actionPhase / 3);
            short dy = (short) (this.ringVectors[i][1] * this.actionPhase / 3);
            if (this.actionPhase == 0) {
                dy = dx = 0;
            }

            // Only the settled front slot, when its item is unlocked, gets the extra overlay,
            // drawn 2 pixels lower on every third frame.
            if (this.actionPhase != 0 || i != 0 || !this.unlocked[this.hoverIndex]) {
                this.graphics.drawImage(this.commandIcons[this.ringCommand], 88 + this.ringOffsets[i][0] + dx, 78 + this.ringOffsets[i][1] + dy, 17);
            } else {
                this.graphics.drawImage(this.commandIcons[this.ringCommand], 88 + this.ringOffsets[i][0] + dx, 78 + this.ringOffsets[i][1] + dy, 17);
                if (this.frameCounter % 3 == 0) {
                    this.graphics.drawImage(this.mapBackground, 88 + this.ringOffsets[i][0] + dx, 78 + this.ringOffsets[i][1] + dy + 2, 17);
                }
            }

            ++this.ringCommand;
            if (this.ringCommand > len - 1) {
                this.ringCommand = 0;
            }
        }

    }

    /**
     * Reads keyCode and draws nothing: -3 and -4 point every slot's vector at its
     * previous or next neighbour, restart the animation and rotate hoverIndex with wraparound,
     * while the special key runs the action in front, ringCommand. Indices below partySize are
     * the units picking actions here, and target scans start at partySize.
     */
    private void handleCommandRingKey() {
        int length = this.ringOffsets.length;
        if (this.keyCode == -3) {
            for (byte i = (byte) (length - 1); i > -1; --i) {
                this.ringVectors[i][0] = (short) (this.ringOffsets[i - 1 < 0 ? length - 1 : i - 1][0] - this.ringOffsets[i][0]);
                this.ringVectors[i][1] = (short) (this.ringOffsets[i - 1 < 0 ? length - 1 : i - 1][1] - this.ringOffsets[i][1]);
            }

            this.actionPhase = 3;
            --this.hoverIndex;
            if (this.hoverIndex < 0) {
                this.hoverIndex = (byte) (length - 1);
            }

            this.ringCommand = this.hoverIndex;
        } else if (this.keyCode == -4) {
            for (byte i = (byte) (length - 1); i > -1; --i) {
                this.ringVectors[i][0] = (short) (this.ringOffsets[i + 1 > length - 1 ? 0 : i + 1][0] - this.ringOffsets[i][0]);
                this.ringVectors[i][1] = (short) (this.ringOffsets[i + 1 > length - 1 ? 0 : i + 1][1] - this.ringOffsets[i][1]);
            }

            this.actionPhase = 3;
            ++this.hoverIndex;
            if (this.hoverIndex > length - 1) {
                this.hoverIndex = 0;
            }

            this.ringCommand = this.hoverIndex;
        } else {
            if (this.isConfirmKey()) {
                switch (this.ringCommand) {
                    case 0:
                        this.state = -72;
                        this.unitStats[this.actorIndex][4] = 1;
                        this.enemyTarget = this.partySize;

                        // Assumes some entry at or after partySize still has a positive
                        // unitStats2[][0], because this scan has no upper bound.
                        while (this.unitStats2[this.enemyTarget][0] <= 0) {
                            ++this.enemyTarget;
                        }

                        this.comboState = this.checkAffinity();
                        this.animCol = 0;
                        GameCanvas.keyPending = false;
                        return;
                    case 1:
                        // Opens the list screen only when this multiplier is exactly 1; any other
                        // value shows a message and keeps the ring.
                        if (this.bonusMultipliers[1][this.unitStats[this.actorIndex][0]] != 1) {
                            this.showText("已装备鱼骨项链");
                            return;
                        }

                        this.state = -80;
                        this.menuMode = 0;
                        this.buildSpellList(this.unitStats[this.actorIndex][0]);
                        this.scrollTop = 0;
                        this.cursorIndex = 0;
                        if (this.itemLists[3].size() > 0) {
                            this.showSpellInfo(((int[]) this.itemLists[3].elementAt(this.cursorIndex))[0], this.unitStats[this.actorIndex][0]);
                        }

                        this.visibleRows = 3;
                        this.phase = 0;
                        return;
                    case 2:
                        this.state = -76;
                        this.scrollTop = 0;
                        this.cursorIndex = 0;
                        this.visibleRows = 3;
                        this.itemTab = 0;
                        this.listMode = 0;
                        // critChance has just been set to 0, so this previews the first entry of
                        // list 0.
                        if (this.itemLists[this.itemTab].size() > 0) {
                            this.showItemDialog(((int[]) this.itemLists[this.itemTab].elementAt(this.cursorIndex))[0], this.itemTab);
                        }

                        this.phase = 0;
                        return;
                    case 3:
                        this.tabIndex = 0;
                        this.openBuyScreen();
                        this.shopOrigin = 0;
                        return;
                    case 4:
                        this.unitStats[this.actorIndex][4] = 5;
                        // Adds 25% of stat 5 and keeps the bonus in defenseBonus so the back key can
                        // undo it; for example 80 gives a bonus of 20, making it 100.
                        this.defenseBonus[this.actorIndex] = (short) (this.unitStats2[this.actorIndex][5] * 25 / 100);
                        this.unitStats2[this.actorIndex][5] += this.defenseBonus[this.actorIndex];
                        ++this.actorIndex;

                        // Moves to the next unit below partySize with positive unitStats2[][0];
                        // when none is left, runTurn resolves the round instead of opening the
                        // status screen.
                        while (this.actorIndex <= this.partySize - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                            ++this.actorIndex;
                        }

                        if (this.actorIndex > this.partySize - 1) {
                            this.runTurn();
                            return;
                        }

                        for (this.enemyTarget = this.partySize; this.unitStats2[this.enemyTarget][0] <= 0; ++this.enemyTarget) {
                        }

                        this.openCommandRing();
                        return;
                    case 5:
                        if (this.fixedFight == 1) {
                            this.showText("不能逃跑");
                        } else {
                            this.unitStats[this.actorIndex][4] = 4;
                            ++this.actorIndex;

                            while (this.actorIndex <= this.partySize - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                                ++this.actorIndex;
                            }

                            if (this.actorIndex > this.partySize - 1) {
                                this.runTurn();
                            } else {
                                for (this.enemyTarget = this.partySize; this.unitStats2[this.enemyTarget][0] <= 0; ++this.enemyTarget) {
                                }

                                this.openCommandRing();
                            }
                        }

                        GameCanvas.keyPending = false;
                        return;
                    case 6: {
                        // Uses item 14 from list 0; it must be held, the flag transformStage must
                        // be positive, and the active unit's form must be neither 1 nor 2. On
                        // success it writes unit 0's entries, not the active unit's, and consumes
                        // one item 14.
                        int potionIndex = this.findItemIndex(0, 14);
                        if (this.unitStats[this.actorIndex][0] == 1) {
                            this.showText("不能变身");
                        } else if (this.transformStage > 0) {
                            if (potionIndex == -1) {
                                this.showText("回梦丹已用尽");
                            } else if (this.unitStats[this.actorIndex][0] == 2) {
                                this.showText("已变身");
                            } else {
                                this.unitStats[0][1] = 6;
                                GameData.unitAnimStates[0][this.unitStats[0][3]][0] = 0;
                                this.state = -89;
                                this.frameCounter = 6;
                                this.removeItem(0, 14, 1);
                            }
                        } else {
                            this.showText("功能未开启");
                        }
                        return;
                    }
                    default:
                        return;
                }
            } else if (this.keyCode == -7 && this.actorIndex != 0) {
                --this.actorIndex;

                while (this.unitStats2[this.actorIndex][0] <= 0 && this.actorIndex != 0) {
                    --this.actorIndex;
                }

                while (this.unitStats2[this.actorIndex][0] <= 0) {
                    ++this.actorIndex;
                }

                if (this.unitStats[this.actorIndex][4] == 3) {
                    this.addItem(0, this.unitStats[this.actorIndex][5], 1);
                    this.unitStats[this.actorIndex][11] = 0;
                } else if (this.unitStats[this.actorIndex][4] == 5) {
                    this.unitStats2[this.actorIndex][5] -= this.defenseBonus[this.actorIndex];
                    this.defenseBonus[this.actorIndex] = 0;
                }
            }

        }
    }

   /*
    * Runs the battle scene's asset loading, drawing and post-battle progression. The load methods
    * read paired .data and .png resources into GameData slots and seed per-unit animation states; the
    * draw passes then render those slots and step every state once per frame through advanceEffect.
    * advanceEffect turns animation frames into game effects: it moves the acting unit beside its
    * target, raises screen flashes, applies damage and costs, and sets the negative scene state codes
    * that mark the next phase. The grant methods add experience, level units up and collect the
    * level-ups and skill learns into arrays that are read afterwards. The load methods must run
    * before the draw passes, since those passes index the slots they fill.
    */

    /**
     * Loads the four magic effects into GameData slots 0 to 3 and gives each its own animation
     * state in effectAnimStates[0]. Each .data file is parsed as frame parts followed by two frame
     * set tables through the shared readPos cursor. The cursor must be reset to 0 before each
     * file, and the three reads must stay in this order. The mirror flag for all four states comes
     * from the sign of unit 0's sequence value, so unitStats must be filled first.
     */
    final void loadMagicAssets() {
        int mirror;
        this.lowLifeSpellUsed = 0;
        this.enemyActionCount = 0;
        GameData.effectImages = null;
        GameData.effectImages = new Image[4];

        int index;
        byte[] data;
        for(index = 0; index < 4; ++index) {
            data = this.loadBytes("/magic/" + index + ".data");
            this.readPos = 0;
            GameData.effectFrames[index] = this.readFrameParts(data);
            GameData.effectSets[index] = this.readFrameSets(data);
            GameData.effectSequences[index] = this.readFrameSets(data);
            GameData.effectImages[index] = GameCanvas.loadImage("/magic/" + index + ".png");
        }

        // Four states of three shorts each, one per effect slot, initialised below.
        GameData.effectAnimStates[0] = new short[4][3];

        for(index = 3; index >= 0; --index) {
            mirror = this.unitStats[0][1] >= 0 ? 0 : 1;
            GameData.initState(GameData.effectAnimStates[0][index], GameData.effectSequences[index][Math.abs(index)], mirror);
        }

        this.changeImage = GameCanvas.loadImage("/war/change.png");
    }

    /**
     * Loads only effect file 3, placing it in slot 0, and starts state 0 unmirrored on its first
     * sequence. Slots 1 to 3 of the new equipIcons array stay empty.
     */
    final void loadDefaultMagic() {
        GameData.effectImages = null;
        GameData.effectImages = new Image[4];
        byte[] data = this.loadBytes("/magic/3.data");
        this.readPos = 0;
        GameData.effectFrames[0] = this.readFrameParts(data);
        GameData.effectSets[0] = this.readFrameSets(data);
        GameData.effectSequences[0] = this.readFrameSets(data);
        GameData.effectImages[0] = GameCanvas.loadImage("/magic/3.png");
        GameData.effectAnimStates[0] = new short[4][3];
        GameData.initState(GameData.effectAnimStates[0][0], GameData.effectSequences[0][Math.abs(0)], 0);
    }

    /**
     * Loads the animation for every unit and places the units on the 176 by 208 screen. Party
     * members come first, named by host.party; units from there up to unitCount are loaded
     * by their unitStats id. The extra slot at unitCount is always loaded from /mon/2, so
     * unitCount must be at most 9 to fit the ten-slot image array.
     */
    final void loadMonsterAssets() {
        // Fixed x,y spots. Row 0 is for a lone member and rows 1 to 3 are for members by index.
        // The remaining units take rows 3 to 5 in order, or all take row 4 when singleEnemy is 1.
        short[][] positions = new short[][]{{144, 135}, {144, 97}, {144, 163}, {32, 88}, {44, 132}, {32, 184}};
        GameData.images = null;
        GameData.images = new Image[10];

        int index;
        // Resets every unit to sequence 0, so the states set up below all start on sequence 0,
        // unmirrored.
        for(index = 0; index < this.unitStats.length; ++index) {
            this.unitStats[index][1] = 0;
        }

        byte[] data;
        for(index = 0; index < this.host.party.length; ++index) {
            data = this.loadBytes("/mon/" + this.host.party[index] + ".data");
            this.readPos = 0;
            // Same three-read parse as the magic files; readPos must be zeroed first because the
            // cursor is shared.
            GameData.unitFrames[index] = this.readFrameParts(data);
            GameData.unitSets[index] = this.readFrameSets(data);
            GameData.unitSequences[index] = this.readFrameSets(data);
            GameData.images[index] = GameCanvas.loadImage("/mon/" + this.host.party[index] + ".png");
        }

        for(index = this.host.party.length; index < this.unitCount; ++index) {
            data = this.loadBytes("/mon/" + this.unitStats[index][0] + ".data");
            this.readPos = 0;
            GameData.unitFrames[index] = this.readFrameParts(data);
            GameData.unitSets[index] = this.readFrameSets(data);
            GameData.unitSequences[index] = this.readFrameSets(data);
            // The image name is looked up through monsterImageIds by unit id, while the data file name
            // uses the id directly.
            GameData.images[index] = GameCanvas.loadImage("/mon/" + this.monsterImageIds[this.unitStats[index][0]] + ".png");
        }

        this.unitPositions = new short[this.unitCount][2];

        for(index = 0; index < this.host.party.length; ++index) {
            // A single member takes the central spot. With two or three members, member i takes
            // row i+1; for example, member 1 sits at (144, 163).
            if (this.host.party.length == 1) {
                this.unitPositions[index][0] = positions[0][0];
                this.unitPositions[index][1] = positions[0][1];
            } else {
                this.unitPositions[index][0] = positions[index + 1][0];
                this.unitPositions[index][1] = positions[index + 1][1];
            }
        }

        index = this.host.party.length;

        int slot = 0;
        // slot counts the units placed in the spread layout; rows 3 to 5 hold at most three.
        for(; index < this.unitCount; ++index) {
            if (this.singleEnemy == 1) {
                this.unitPositions[index][0] = positions[4][0];
                this.unitPositions[index][1] = positions[4][1];
            } else {
                this.unitPositions[index][0] = positions[slot + 3][0];
                this.unitPositions[index][1] = positions[slot + 3][1];
                ++slot;
            }
        }

        // One state per unit, plus one for the extra animation at index unitCount.
        GameData.unitAnimStates[0] = new short[this.unitCount + 1][3];

        int mirror;
        for(index = this.unitCount - 1; index >= 0; --index) {
            mirror = this.unitStats[index][1] >= 0 ? 0 : 1;
            // Math.abs picks the sequence and the sign picks mirroring.
            GameData.initState(GameData.unitAnimStates[0][index], GameData.unitSequences[index][Math.abs(this.unitStats[index][1])], mirror);
        }

        // The extra animation goes in slot unitCount and is mirrored by the sign of unit 0's
        // sequence value.
        data = this.loadBytes("/mon/2.data");
        this.readPos = 0;
        GameData.unitFrames[this.unitCount] = this.readFrameParts(data);
        GameData.unitSets[this.unitCount] = this.readFrameSets(data);
        GameData.unitSequences[this.unitCount] = this.readFrameSets(data);
        GameData.images[this.unitCount] = GameCanvas.loadImage("/mon/2.png");
        mirror = this.unitStats[0][1] >= 0 ? 0 : 1;
        GameData.initState(GameData.unitAnimStates[0][this.unitCount], GameData.unitSequences[this.unitCount][Math.abs(this.unitStats[0][1])], mirror);
    }

    /**
     * Draws one frame from a GameData unit slot; index is the slot, not the unit index.
     */
    private void drawMonster(int index, int frame, int x, int y, int transform) {
        drawShortFrame(this.graphics, GameData.images[index], GameData.unitFrames[index], GameData.unitSets[index], frame, x, y, transform);
    }

    /**
     * Draws a frame of magic effect slot index, or nothing when GameCanvas reports effects
     * disabled.
     */
    final void drawMagicSprite(int index, int frame, int x, int y, int transform) {
        if (GameCanvas.checkIntegrity2()) {
            return;
        }

        drawShortFrame(this.graphics, GameData.effectImages[index], GameData.effectFrames[index], GameData.effectSets[index], frame, x, y, transform);
    }

    /**
     * Draws the backdrop flash, then all units, then the target marker, stepping each unit's
     * animation as it is drawn. Units are drawn in increasing index, so higher indices overlap
     * lower ones.
     */
    private void drawForward() {
        int index;
        if (this.effectActive) {
            // Flashes only while effectActive is set. Codes 2, 3 and 4 fill the whole 176 by 208
            // screen; code 1 draws nothing here.
            if (this.effectType == 2) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 176, 208);
            } else if (this.effectType == 3) {
                this.graphics.setColor(0XFFFFFF);
                this.graphics.fillRect(0, 0, 176, 208);
            } else if (this.effectType == 4) {
                this.graphics.setColor(0XFF0000);
                this.graphics.fillRect(0, 0, 176, 208);
            }
        }

        for(index = 0; index < this.unitCount; ++index) {
            // The frame id comes from the unit's sequence (the absolute value of [1]) at the
            // state's current row. The state's [2] supplies the mirror transform.
            this.drawMonster(this.unitStats[index][3], GameData.unitSequences[this.unitStats[index][3]][Math.abs(this.unitStats[index][1])][GameData.unitAnimStates[0][this.unitStats[index][3]][0]][0], this.unitPositions[index][0], this.unitPositions[index][1], GameData.unitAnimStates[0][this.unitStats[index][3]][2]);
            this.advanceEffect(GameData.unitAnimStates[0][this.unitStats[index][3]], GameData.unitSequences[this.unitStats[index][3]][Math.abs(this.unitStats[index][1])], this.unitStats[index]);
        }

        if (!this.blinkOn) {
            return;
        }

        int target;
        if (this.currentUnit < this.partySize) {
            // Single-target actions (kind 1, or kind 2 with group flag 0) mark the target at
            // unitStats[..][2]. Kind 2 with group flag 1 marks every unit on the other side whose
            // pool [0] is above zero.
            if (this.unitStats[this.currentUnit][4] == 1 || this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 0) {
                drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[0][this.blinkTick], this.unitPositions[this.unitStats[this.currentUnit][2]][0], this.unitPositions[this.unitStats[this.currentUnit][2]][1], 0);
            } else if (this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 1) {
                for(index = this.partySize; index < this.unitCount; ++index) {
                    if (this.unitStats2[index][0] > 0) {
                        drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[0][this.blinkTick], this.unitPositions[index][0], this.unitPositions[index][1], 0);
                    }
                }
            }
        } else if (this.unitStats[this.currentUnit][4] == 1 || this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 0) {
            // The acting unit is on the other side here. Single marks use row 1 of blinkFrames,
            // while the group marks below still use row 0.
            drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[1][this.blinkTick], this.unitPositions[this.unitStats[this.currentUnit][2]][0], this.unitPositions[this.unitStats[this.currentUnit][2]][1], 0);
        } else if (this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 1) {
            for(target = 0; target < this.partySize; ++target) {
                if (this.unitStats2[target][0] > 0) {
                    drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[0][this.blinkTick], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                }
            }
        }

    }

    /**
     * Same pass as drawForward, but units are drawn from the highest index down, so lower indices
     * end up on top.
     */
    private void drawReverse() {
        int index;
        if (this.effectActive) {
            if (this.effectType == 2) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 176, 208);
            } else if (this.effectType == 3) {
                this.graphics.setColor(0XFFFFFF);
                this.graphics.fillRect(0, 0, 176, 208);
            } else if (this.effectType == 4) {
                this.graphics.setColor(0XFF0000);
                this.graphics.fillRect(0, 0, 176, 208);
            }
        }

        for(index = this.unitCount - 1; index > -1; --index) {
            this.drawMonster(this.unitStats[index][3], GameData.unitSequences[this.unitStats[index][3]][Math.abs(this.unitStats[index][1])][GameData.unitAnimStates[0][this.unitStats[index][3]][0]][0], this.unitPositions[index][0], this.unitPositions[index][1], GameData.unitAnimStates[0][this.unitStats[index][3]][2]);
            this.advanceEffect(GameData.unitAnimStates[0][this.unitStats[index][3]], GameData.unitSequences[this.unitStats[index][3]][Math.abs(this.unitStats[index][1])], this.unitStats[index]);
        }

        if (!this.blinkOn) {
            return;
        }

        int target;
        if (this.currentUnit < this.partySize) {
            if (this.unitStats[this.currentUnit][4] == 1 || this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 0) {
                drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[0][this.blinkTick], this.unitPositions[this.unitStats[this.currentUnit][2]][0], this.unitPositions[this.unitStats[this.currentUnit][2]][1], 0);
            } else if (this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 1) {
                for(index = this.partySize; index < this.unitCount; ++index) {
                    if (this.unitStats2[index][0] > 0) {
                        drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[0][this.blinkTick], this.unitPositions[index][0], this.unitPositions[index][1], 0);
                    }
                }
            }
        } else if (this.unitStats[this.currentUnit][4] == 1 || this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 0) {
            drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[1][this.blinkTick], this.unitPositions[this.unitStats[this.currentUnit][2]][0], this.unitPositions[this.unitStats[this.currentUnit][2]][1], 0);
        } else if (this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 1) {
            for(target = 0; target < this.partySize; ++target) {
                if (this.unitStats2[target][0] > 0) {
                    drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[0][this.blinkTick], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                }
            }
        }

    }

    // Steps one unit's animation and applies the effects its frames trigger when they end.
    private void advanceEffect(short[] frameState, short[][] frames, byte[] unit) {
        int offset;
        // frameState[0] is the current row of frames and frameState[1] the ticks left on it; each
        // row of frames is [0] an event code and [1] a duration. A row with duration d is shown
        // for d calls: entering it sets [1] to d and the final decrement leaves d-1. For example,
        // d=3 counts 2, 1, 0, and the next call advances.
        if (frameState[1] <= 0) {
            ++frameState[0];
            // Sequence 1 is the attack. The acting unit is moved next to its target during the
            // animation and moved back on the last row. Its position is saved in savedX and savedY,
            // so only one unit can be moving at a time.
            if (unit[1] == 1) {
                // Units with id 2 jump straight onto the target's spot at row 5.
                if (this.unitStats[this.currentUnit][0] == 2) {
                    if (frameState[0] == 5) {
                        this.savedX = this.unitPositions[this.currentUnit][0];
                        this.savedY = this.unitPositions[this.currentUnit][1];
                        this.unitPositions[this.currentUnit][0] = this.unitPositions[this.unitStats[this.currentUnit][2]][0];
                        this.unitPositions[this.currentUnit][1] = this.unitPositions[this.unitStats[this.currentUnit][2]][1];
                    } else if (frameState[0] == frames.length) {
                        this.unitPositions[this.currentUnit][0] = this.savedX;
                        this.unitPositions[this.currentUnit][1] = this.savedY;
                    }
                } else if (this.unitStats[this.currentUnit][0] != 2) {
                    // Other units stand 46 pixels to the side of the target from row 1. They stand
                    // to the right when the actor is below partySize and to the left otherwise;
                    // for example, a target at x 32 puts the actor at x 78.
                    if (this.currentUnit < this.partySize) {
                        offset = 46;
                    } else {
                        offset = -46;
                    }

                    if (frameState[0] == 1) {
                        this.savedX = this.unitPositions[this.currentUnit][0];
                        this.savedY = this.unitPositions[this.currentUnit][1];
                        this.unitPositions[this.currentUnit][0] = (short)(this.unitPositions[this.unitStats[this.currentUnit][2]][0] + offset);
                        this.unitPositions[this.currentUnit][1] = this.unitPositions[this.unitStats[this.currentUnit][2]][1];
                    } else if (frameState[0] == frames.length) {
                        this.unitPositions[this.currentUnit][0] = this.savedX;
                        this.unitPositions[this.currentUnit][1] = this.savedY;
                    }
                }
            }

            // For sequences 1 and 2, rows with codes 1 to 4 are screen-flash events. They set
            // effectType and effectTimer and raise effectActive, and the row is then skipped, so
            // it is never shown as a frame.
            if ((unit[1] == 1 || unit[1] == 2) && frameState[0] < frames.length && (frames[frameState[0]][0] == 1 || frames[frameState[0]][0] == 2 || frames[frameState[0]][0] == 3 || frames[frameState[0]][0] == 4)) {
                this.effectType = (byte)frames[frameState[0]][0];
                if (frames[frameState[0]][0] == 1) {
                    // For example, a parameter of 3 gives 6.
                    this.effectTimer = (byte)(frames[frameState[0]][1] << 1);
                } else {
                    this.effectTimer = (byte)frames[frameState[0]][1];
                }

                this.effectActive = true;
                ++frameState[0];
            }

            // Code 5 is the hit event. The target switches to sequence 3 with its animation reset
            // and the marker is shown; a target already on sequence 3 is left as it is, so this
            // happens once.
            if (unit[1] == 1 && frameState[0] < frames.length && frames[frameState[0]][0] == 5) {
                if (this.unitStats[this.unitStats[this.currentUnit][2]][1] != 3) {
                    GameData.unitAnimStates[0][this.unitStats[this.unitStats[this.currentUnit][2]][3]][0] = 0;
                    this.unitStats[this.unitStats[this.currentUnit][2]][1] = 3;
                    GameData.unitAnimStates[0][this.unitStats[this.unitStats[this.currentUnit][2]][3]][0] = 0;
                    this.blinkOn = true;
                }

                ++frameState[0];
            }

            // At the end of the sequence the unit returns to sequence 0, and the result of the
            // finished action is applied according to the sequence kind.
            if (frameState[0] >= frames.length) {
                switch(unit[1]) {
                    case 1:
                        if (unit[1] != 5) {
                            unit[1] = 0;
                        }
                        break;
                    // End of sequence 2: sets state -73, pays the skill cost from the actor's pool
                    // [2], and resets the magic state selected by unit[8].
                    case 2:
                        if (unit[1] != 5) {
                            unit[1] = 0;
                        }

                        this.state = -73;
                        if (this.unitStats[this.currentUnit][0] == 2) {
                            // A unit with id 2 pays a share of its pool: selector 3 takes 25
                            // percent and selector 4 takes 33 percent, rounded down. For example,
                            // a pool of 80 loses 20 or 26.
                            if (this.unitStats[this.currentUnit][6] == 3) {
                                this.unitStats2[this.currentUnit][2] -= this.unitStats2[this.currentUnit][2] * 25 / 100;
                            } else if (this.unitStats[this.currentUnit][6] == 4) {
                                this.unitStats2[this.currentUnit][2] -= this.unitStats2[this.currentUnit][2] * 33 / 100;
                            }
                        } else {
                            // Other units below partySize pay a fixed amount from skillCosts.
                            // The row is the selector, and the column is the spellLevels value
                            // minus 1.
                            if (this.currentUnit < this.partySize) {
                                this.unitStats2[this.currentUnit][2] -= this.skillCosts[this.unitStats[this.currentUnit][6]][this.spellLevels[this.unitStats[this.currentUnit][0]][this.unitStats[this.currentUnit][6]] - 1];
                            }
                        }

                        // The cost never drives the pool below zero.
                        if (this.unitStats2[this.currentUnit][2] <= 0) {
                            this.unitStats2[this.currentUnit][2] = 0;
                        }

                        GameData.effectAnimStates[0][unit[8]][0] = 0;
                        break;
                    // End of sequence 3, for action kind 1: sets state -87, resets frameCounter,
                    // then subtracts unitDamage[actor][target] from the target's pool [0], clamped
                    // at 0.
                    case 3:
                        if (unit[1] != 5) {
                            unit[1] = 0;
                        }

                        if (this.unitStats[this.currentUnit][4] == 1) {
                            this.state = -87;
                            this.frameCounter = 0;
                            // When the actor's status effect [1][2] is set and the target has id
                            // 1, the target is switched to the actor itself and the same damage
                            // value is carried over.
                            if (this.unitStatusEffects[this.currentUnit][1][2] != 0 && this.unitStats[this.unitStats[this.currentUnit][2]][0] == 1) {
                                int damage = this.unitDamage[this.currentUnit][this.unitStats[this.currentUnit][2]];
                                this.unitStats[this.currentUnit][2] = this.currentUnit;
                                this.unitDamage[this.currentUnit][this.unitStats[this.currentUnit][2]] = damage;
                            }

                            this.unitStats2[this.unitStats[this.currentUnit][2]][0] -= this.unitDamage[this.currentUnit][this.unitStats[this.currentUnit][2]];
                            if (this.unitStats2[this.unitStats[this.currentUnit][2]][0] <= 0) {
                                this.unitStats2[this.unitStats[this.currentUnit][2]][0] = 0;
                            }
                        }
                        break;
                    // End of sequence 4 settles who falls: fallen units switch to sequence 5 with
                    // their animations reset, and the state becomes -93 in every branch.
                    case 4:
                        // In state -51, every listed unit at zero also has its status timers
                        // updated before it falls.
                        if (this.state == -51) {
                            for(int i = 0; i < this.aliveIndices.length; ++i) {
                                if (this.unitStats2[this.aliveIndices[i]][0] <= 0) {
                                    this.updateStatusTimers(0, this.aliveIndices[i]);
                                    this.unitStats[this.aliveIndices[i]][1] = 5;
                                    GameData.unitAnimStates[0][this.unitStats[this.aliveIndices[i]][3]][0] = 0;
                                }
                            }

                            this.state = -93;
                        } else if (this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 1) {
                            for(int i = 0; i < this.aliveIndices.length; ++i) {
                                if (this.unitStats2[this.aliveIndices[i]][0] <= 0) {
                                    this.unitStats[this.aliveIndices[i]][1] = 5;
                                    GameData.unitAnimStates[0][this.unitStats[this.aliveIndices[i]][3]][0] = 0;
                                }
                            }

                            this.state = -93;
                        } else {
                            this.unitStats[this.unitStats[this.currentUnit][2]][1] = 5;
                            GameData.unitAnimStates[0][this.unitStats[this.unitStats[this.currentUnit][2]][3]][0] = 0;
                            this.state = -93;
                        }
                        break;
                    default:
                        break;
                }

                // Restarts at row 0 with its duration already decremented, so the loop resumes
                // without an extra idle tick.
                frameState[0] = 0;
                frameState[1] = frames[frameState[0]][1];
                --frameState[1];
                return;
            } else {
                // Loads the duration of the row just entered; the decrement below counts this
                // call.
                frameState[1] = frames[frameState[0]][1];
            }
        }

        --frameState[1];
    }

    /**
     * Draws a centred box that opens over three calls and then shows the text. Steps 0 and above
     * 10 draw nothing, and the step stops at 10, so the banner stays open until bannerStep is set
     * again.
     */
    final void drawBanner(String text) {
        // Half the text width at 13 pixels per character; for example, 4 characters give 26.
        int halfWidth = text.length() * 13 / 2;
        switch(this.bannerStep) {
            case 1:
                this.drawFrame(80, 86, 16, 22);
                break;
            case 2:
                // Each step widens the box around x 88 by a share of halfWidth. With a halfWidth
                // of 26, step 2 spans 74 to 102, step 3 spans 67 to 109, and steps 4 onward span
                // 54 to 122.
                this.drawFrame(80 - halfWidth / 4, 86, 16 + (halfWidth / 4 << 1), 22);
                break;
            case 3:
                this.drawFrame(80 - halfWidth / 2, 86, 16 + (halfWidth / 2 << 1), 22);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                this.drawFrame(80 - halfWidth, 86, 16 + (halfWidth << 1), 22);
                this.graphics.setColor(0);
                // Anchor 17 is HCENTER plus TOP, so the text is centred on x 88, the middle of the
                // box.
                this.graphics.drawString(text, 88, 92, 17);
        }

        if (this.bannerStep < 10) {
            ++this.bannerStep;
        }

    }

    /**
     * Fills baseStats for two characters. Each of the four stats is the sum of that stat over the
     * four items in the character's equipItems row, looked up in itemStats, so every item id must
     * be a valid itemStats row.
     */
    final void sumEquipStats() {
        this.baseStats[0][0] = this.itemStats[this.equipItems[0][0]][0] + this.itemStats[this.equipItems[0][1]][0] + this.itemStats[this.equipItems[0][2]][0] + this.itemStats[this.equipItems[0][3]][0];
        this.baseStats[0][1] = this.itemStats[this.equipItems[0][0]][1] + this.itemStats[this.equipItems[0][1]][1] + this.itemStats[this.equipItems[0][2]][1] + this.itemStats[this.equipItems[0][3]][1];
        this.baseStats[0][2] = this.itemStats[this.equipItems[0][0]][2] + this.itemStats[this.equipItems[0][1]][2] + this.itemStats[this.equipItems[0][2]][2] + this.itemStats[this.equipItems[0][3]][2];
        this.baseStats[0][3] = this.itemStats[this.equipItems[0][0]][3] + this.itemStats[this.equipItems[0][1]][3] + this.itemStats[this.equipItems[0][2]][3] + this.itemStats[this.equipItems[0][3]][3];
        this.baseStats[1][0] = this.itemStats[this.equipItems[1][0]][0] + this.itemStats[this.equipItems[1][1]][0] + this.itemStats[this.equipItems[1][2]][0] + this.itemStats[this.equipItems[1][3]][0];
        this.baseStats[1][1] = this.itemStats[this.equipItems[1][0]][1] + this.itemStats[this.equipItems[1][1]][1] + this.itemStats[this.equipItems[1][2]][1] + this.itemStats[this.equipItems[1][3]][1];
        this.baseStats[1][2] = this.itemStats[this.equipItems[1][0]][2] + this.itemStats[this.equipItems[1][1]][2] + this.itemStats[this.equipItems[1][2]][2] + this.itemStats[this.equipItems[1][3]][2];
        this.baseStats[1][3] = this.itemStats[this.equipItems[1][0]][3] + this.itemStats[this.equipItems[1][1]][3] + this.itemStats[this.equipItems[1][2]][3] + this.itemStats[this.equipItems[1][3]][3];
    }

    /**
     * Gives expGain to every party member, levels up those that reach their threshold, and records
     * who levelled and who learned a skill. Each list is built in two passes, first counting and
     * then filling, so the arrays have exactly the right length and are empty rather than null
     * when nobody qualifies.
     */
    final void grantExperience() {
        byte levelUpCount = 0;

        int i;
        for(i = 0; i < this.host.party.length; ++i) {
            this.experience[this.host.party[i]] += this.expGain;
        }

        for(i = 0; i < this.host.party.length; ++i) {
            if (this.experience[this.host.party[i]] >= this.expThreshold[this.levels[this.host.party[i]]]) {
                ++levelUpCount;
            }
        }

        this.levelUpIds = new byte[levelUpCount];
        int slot = 0;

        // A unit gains at most one level per call: the threshold is subtracted once and any excess
        // carries over. For example, 130 experience against a threshold of 100 leaves 30 and one
        // new level.
        for(i = 0; i < this.host.party.length; ++i) {
            if (this.experience[this.host.party[i]] >= this.expThreshold[this.levels[this.host.party[i]]]) {
                this.experience[this.host.party[i]] -= this.expThreshold[this.levels[this.host.party[i]]];
                ++this.levels[this.host.party[i]];
                this.levelUpIds[slot] = this.host.party[i];
                ++slot;
            }
        }

        byte count = 0;

        // A skill is learned when the level is below 46 and equals skillLevels times 5, such as
        // skill level 3 at level 15. This checks every member, not only those that just levelled.
        for(i = 0; i < this.host.party.length; ++i) {
            if (this.levels[this.host.party[i]] < 46 && this.levels[this.host.party[i]] == this.skillLevels[this.host.party[i]] * 5) {
                ++count;
            }
        }

        this.learnedUnits = new byte[count];
        int position = 0;

        for(i = 0; i < this.host.party.length; ++i) {
            if (this.levels[this.host.party[i]] < 46 && this.levels[this.host.party[i]] == this.skillLevels[this.host.party[i]] * 5) {
                this.learnedUnits[position] = this.host.party[i];
                ++position;
            }
        }

        // With a single member, each unit flagged 1 in levelLinks row 0 is given the selected
        // member's level, using the id in row 1 of the same column.
        if (this.host.party.length < 2) {
            count = 0;

            for(i = 0; i < this.levelLinks[0].length; ++i) {
                if (this.levelLinks[0][i] == 1) {
                    ++count;
                }
            }

            this.linkedUnitIds = new byte[count];
            position = 0;

            for(i = 0; i < this.levelLinks[0].length; ++i) {
                if (this.levelLinks[0][i] == 1) {
                    this.linkedUnitIds[position] = this.levelLinks[1][i];
                    ++position;
                }
            }

            for(i = 0; i < this.linkedUnitIds.length; ++i) {
                this.levels[this.linkedUnitIds[i]] = this.levels[this.host.party[this.host.leaderSlot]];
            }
        }

    }

    /**
     * Applies the same progression to the units below partySize whose pool [0] is still above
     * zero, keyed by their unitStats id. Skill learns are checked only among units that levelled,
     * and the formation level copy always runs.
     */
    private void grantExperienceAlive() {
        int aliveCount = 0;

        int i;
        for(i = 0; i < this.partySize; ++i) {
            if (this.unitStats2[i][0] > 0) {
                ++aliveCount;
            }
        }

        byte[] aliveIds = new byte[aliveCount];
        int slot = 0;

        int j;
        for(i = 0; i < this.partySize; ++i) {
            if (this.unitStats2[i][0] > 0) {
                aliveIds[slot] = this.unitStats[i][0];
                ++slot;
            }
        }

        for(i = 0; i < aliveIds.length; ++i) {
            // For a unit below bonusLevelCap, expGain is multiplied by 2 once for each unit
            // below partySize whose id has a bonus multiplier of 2. expGain is changed in place,
            // so later units in the loop see the raised value.
            if (this.levels[aliveIds[i]] < this.bonusLevelCap) {
                for(j = 0; j < this.partySize; ++j) {
                    if (this.bonusMultipliers[0][this.unitStats[j][0]] == 2) {
                        this.expGain *= this.bonusMultipliers[0][this.unitStats[j][0]];
                    }
                }
            }

            this.experience[aliveIds[i]] += this.expGain;
        }

        int count = 0;

        for(j = 0; j < aliveIds.length; ++j) {
            if (this.experience[aliveIds[j]] >= this.expThreshold[this.levels[aliveIds[j]]]) {
                ++count;
            }
        }

        // levelUpIds is replaced on each grant, so it lists only the level-ups from this call.
        this.levelUpIds = new byte[count];
        slot = 0;

        for(j = 0; j < aliveIds.length; ++j) {
            if (this.experience[aliveIds[j]] >= this.expThreshold[this.levels[aliveIds[j]]]) {
                this.experience[aliveIds[j]] -= this.expThreshold[this.levels[aliveIds[j]]];
                ++this.levels[aliveIds[j]];
                this.levelUpIds[slot] = aliveIds[j];
                ++slot;
            }
        }

        count = 0;

        for(j = 0; j < this.levelUpIds.length; ++j) {
            if (this.levels[this.levelUpIds[j]] < 46 && this.levels[this.levelUpIds[j]] == this.skillLevels[this.levelUpIds[j]] * 5) {
                ++count;
            }
        }

        this.learnedUnits = new byte[count];
        slot = 0;

        for(j = 0; j < this.levelUpIds.length; ++j) {
            if (this.levels[this.levelUpIds[j]] < 46 && this.levels[this.levelUpIds[j]] == this.skillLevels[this.levelUpIds[j]] * 5) {
                this.learnedUnits[slot] = this.levelUpIds[j];
                ++slot;
            }
        }

        count = 0;

        for(j = 0; j < this.levelLinks[0].length; ++j) {
            if (this.levelLinks[0][j] == 1) {
                ++count;
            }
        }

        this.linkedUnitIds = new byte[count];
        slot = 0;

        for(j = 0; j < this.levelLinks[0].length; ++j) {
            if (this.levelLinks[0][j] == 1) {
                this.linkedUnitIds[slot] = this.levelLinks[1][j];
                ++slot;
            }
        }

        // Copies the level of the selected member from host.party, so host.leaderSlot
        // must be a valid index into memberIds.
        for(j = 0; j < this.linkedUnitIds.length; ++j) {
            this.levels[this.linkedUnitIds[j]] = this.levels[this.host.party[this.host.leaderSlot]];
        }

    }

   /*
    * Keeps the state of one battle screen and the party's progress between battles. loadUnitStats
    * builds unitStats2, one row of nine values per fighter, from levels, growthRates and baseStats,
    * and restores the current values saved in savedPools. runScript steps through an effect script
    * and, at its end, applies unitDamage to the targets chosen in unitStats. Afterwards
    * levelUpSurvivors levels up survivors and fills levelUpIds, learnedUnits and linkedUnitIds, which
    * updateSavedLifeMana mode 1 and learnSkillTiers read, so it must run before them. Unit id 2
    * shares row 0's values in both unitStats2 and spellLevels.
    */

    // Levels up surviving units whose experience reached the threshold and collects
    // the units that gain a new skill tier and the linked units that follow the leader's level.
    private void levelUpSurvivors() {
        // Each list is built in two passes, one to count and one to fill, so every array has
        // exactly the needed length; with no matches the array is empty rather than null.
        byte readyCount = 0;
        for (int unit = 0; unit < partySize; unit++) {
            if (unitStats2[unit][0] > 0) {
                readyCount++;
            }
        }
        byte[] readyIds = new byte[readyCount];
        int readyCursor = 0;
        // Survivors are the indices below partySize whose first stat is positive; their ids come
        // from unitStats column 0.
        for (int unit = 0; unit < partySize; unit++) {
            if (unitStats2[unit][0] > 0) {
                readyIds[readyCursor] = unitStats[unit][0];
                readyCursor++;
            }
        }
        byte levelUpCount = 0;
        for (int unit = 0; unit < readyIds.length; unit++) {
            if (experience[readyIds[unit]] >= expThreshold[levels[readyIds[unit]]]) {
                levelUpCount++;
            }
        }
        levelUpIds = new byte[levelUpCount];
        int upCursor = 0;
        // A unit gains at most one level per call. With a threshold of 100 at level 3 and 250
        // accumulated, it reaches level 4 with 150 left.
        for (int unit = 0; unit < readyIds.length; unit++) {
            if (experience[readyIds[unit]] >= expThreshold[levels[readyIds[unit]]]) {
                experience[readyIds[unit]] -= expThreshold[levels[readyIds[unit]]];
                levels[readyIds[unit]]++;
                levelUpIds[upCursor] = readyIds[unit];
                upCursor++;
            }
        }
        byte learnedCount = 0;
        for (int unit = 0; unit < levelUpIds.length; unit++) {
            if (levels[levelUpIds[unit]] < 46 && levels[levelUpIds[unit]] == skillLevels[levelUpIds[unit]] * 5) {
                learnedCount++;
            }
        }
        learnedUnits = new byte[learnedCount];
        int learnedCursor = 0;
        // A tier is learned when the new level is below 46 and equals skillLevels times five; with
        // skillLevels 2, reaching level 10 qualifies.
        for (int unit = 0; unit < levelUpIds.length; unit++) {
            if (levels[levelUpIds[unit]] < 46 && levels[levelUpIds[unit]] == skillLevels[levelUpIds[unit]] * 5) {
                learnedUnits[learnedCursor] = levelUpIds[unit];
                learnedCursor++;
            }
        }
        byte linkedCount = 0;
        for (int unit = 0; unit < levelLinks[0].length; unit++) {
            if (levelLinks[0][unit] == 1) {
                linkedCount++;
            }
        }
        linkedUnitIds = new byte[linkedCount];
        int linkedCursor = 0;
        for (int unit = 0; unit < levelLinks[0].length; unit++) {
            if (levelLinks[0][unit] == 1) {
                linkedUnitIds[linkedCursor] = levelLinks[1][unit];
                linkedCursor++;
            }
        }
        // Linked units take the level of host.party[host.leaderSlot] and lose their own. This
        // step runs even when no unit leveled up.
        for (int unit = 0; unit < linkedUnitIds.length; unit++) {
            levels[linkedUnitIds[unit]] = levels[host.party[host.leaderSlot]];
        }
    }

    private void updateSavedLifeMana(int mode, int layout) {
        // Mode 0 saves the battle's current first and second stat values from unitStats2 into
        // savedPools. Mode 1 refills savedPools to the full maximum for every unit that just
        // leveled or is linked.
        if (mode == 0) {
            for (int unit = 0; unit < host.party.length; unit++) {
                if (host.party.length > 1) {
                    // Member id 2 is kept in row 0, so when it comes first only row 0 is written,
                    // once per loop pass.
                    if (host.party[0] == 2) {
                        savedPools[0][0] = (short)unitStats2[0][0];
                        savedPools[0][1] = (short)unitStats2[0][2];
                    } else {
                        savedPools[unit][0] = (short)unitStats2[unit][0];
                        savedPools[unit][1] = (short)unitStats2[unit][2];
                    }
                } else if (host.party.length == 1) {
                    if (host.party[0] == 0 || host.party[0] == 2) {
                        savedPools[0][0] = (short)unitStats2[0][0];
                        savedPools[0][1] = (short)unitStats2[0][2];
                    } else if (host.party[0] == 1) {
                        // With member 1 alone, side chooses its source row in unitStats2: row 1
                        // for side 0, row 0 for side 1.
                        if (layout == 0) {
                            savedPools[1][0] = (short)unitStats2[1][0];
                            savedPools[1][1] = (short)unitStats2[1][2];
                        } else if (layout == 1) {
                            savedPools[1][0] = (short)unitStats2[0][0];
                            savedPools[1][1] = (short)unitStats2[0][2];
                        }
                    }
                }
                // A value of zero or less saved in the loop's row becomes 10.
                if (savedPools[unit][0] <= 0) {
                    savedPools[unit][0] = 10;
                }
            }
        } else if (mode == 1) {
            for (int unit = 0; unit < levelUpIds.length; unit++) {
                // Uses the same formula as loadUnitStats: level 4, growth 12 and base 20 give
                // 50*5*12/10+20 = 320.
                savedPools[levelUpIds[unit]][0] = (short)(50 * (levels[levelUpIds[unit]] + 1) * growthRates[levelUpIds[unit]][0] / 10 + baseStats[levelUpIds[unit]][2]);
                savedPools[levelUpIds[unit]][1] = (short)(30 * (levels[levelUpIds[unit]] + 1) * growthRates[levelUpIds[unit]][2] / 10 + baseStats[levelUpIds[unit]][3]);
            }
            // linkedUnitIds stays null until levelUpSurvivors has run.
            if (linkedUnitIds != null) {
                for (int unit = 0; unit < linkedUnitIds.length; unit++) {
                    savedPools[linkedUnitIds[unit]][0] = (short)(50 * (levels[linkedUnitIds[unit]] + 1) * growthRates[linkedUnitIds[unit]][0] / 10 + baseStats[linkedUnitIds[unit]][2]);
                    savedPools[linkedUnitIds[unit]][1] = (short)(30 * (levels[linkedUnitIds[unit]] + 1) * growthRates[linkedUnitIds[unit]][2] / 10 + baseStats[linkedUnitIds[unit]][3]);
                }
            }
        }
    }

    private void drawUnitStats(int unit) {
        // Draws bars and "current/max" texts for the two stat pairs in the unit's unitStats2 row.
        drawStatBar(78, 183, unitStats2[unit][0], unitStats2[unit][1], 0, 46);
        drawStatBar(78, 197, unitStats2[unit][2], unitStats2[unit][3], 1, 46);
        drawDigitText(graphics, 82, 175, unitStats2[unit][0] + "/" + unitStats2[unit][1]);
        drawDigitText(graphics, 82, 189, unitStats2[unit][2] + "/" + unitStats2[unit][3]);
        // Icons come from actorIndex's entry in unitStatusEffects, not from the unit argument;
        // effect kind 2 has no icon here.
        if (unitStatusEffects[actorIndex][1][0] != 0) {
            drawImageAt(buffIcons[0], 52, 168, 17);
        }
        if (unitStatusEffects[actorIndex][1][1] != 0) {
            drawImageAt(buffIcons[1], 66, 174, 17);
        }
        if (unitStatusEffects[actorIndex][1][3] != 0) {
            drawImageAt(buffIcons[3], 52, 190, 17);
        }
        if (unitStatusEffects[actorIndex][1][4] != 0) {
            drawImageAt(buffIcons[4], 66, 190, 17);
        }
    }

    final void loadUnitStats(int mode) {
        // Mode 0 builds three rows: units 0 and 1, plus row 2 copying row 0. Mode 1 builds
        // unitCount rows, with party members first and enemy slots after them.
        switch (mode) {
            case 0:
                unitStats2 = new int[3][9];
                for (int unit = 0; unit < unitStats2.length -1; unit++) {
                    // Maxima grow with level. Level 4, growth 10 and base 20 give 50*5*10/10+20 =
                    // 270. Column 4 gets (40+40)*growth/10 plus baseStats column 0, which is 80
                    // plus that base for growth 10.
                    unitStats2[unit][1] = 50 * (levels[unit] + 1) * growthRates[unit][0] / 10 + baseStats[unit][2];
                    unitStats2[unit][0] = unitStats2[unit][1];
                    unitStats2[unit][3] = 30 * (levels[unit] + 1) * growthRates[unit][2] / 10 + baseStats[unit][3];
                    unitStats2[unit][2] = unitStats2[unit][3];
                    unitStats2[unit][4] = (10 * levels[unit] + 40) * growthRates[unit][4] / 10 + baseStats[unit][0];
                    unitStats2[unit][5] = (2 * levels[unit] + 20) * growthRates[unit][5] / 10 + baseStats[unit][1];
                    unitStats2[unit][6] = unitRaces[unit];
                    unitStats2[unit][7] = 0;
                    unitStats2[unit][8] = levels[unit];
                    // Current values are loaded from savedPools only after the maxima are set.
                    // Only the first value is clamped to its maximum.
                    unitStats2[unit][0] = savedPools[unit][0];
                    unitStats2[unit][2] = savedPools[unit][1];
                    if (unitStats2[unit][0] > unitStats2[unit][1]) {
                        unitStats2[unit][0] = unitStats2[unit][1];
                    }
                }
                unitStats2[2][1] = unitStats2[0][1];
                unitStats2[2][0] = unitStats2[0][0];
                unitStats2[2][3] = unitStats2[0][3];
                unitStats2[2][2] = unitStats2[0][2];
                unitStats2[2][4] = unitStats2[0][4];
                unitStats2[2][5] = unitStats2[0][5];
                unitStats2[2][6] = unitRaces[2];
                unitStats2[2][7] = 0;
                unitStats2[2][8] = unitStats2[0][8];
                break;
            case 1:
                unitStats2 = new int[unitCount][9];
                for (int slot = 0; slot < host.party.length; slot++) {
                    unitStats2[slot][1] = 50 * (levels[host.party[slot]] + 1) * growthRates[host.party[slot]][0] / 10 + baseStats[host.party[slot]][2];
                    unitStats2[slot][0] = unitStats2[slot][1];
                    unitStats2[slot][3] = 30 * (levels[host.party[slot]] + 1) * growthRates[host.party[slot]][2] / 10 + baseStats[host.party[slot]][3];
                    unitStats2[slot][2] = unitStats2[slot][3];
                    unitStats2[slot][4] = (10 * levels[host.party[slot]] + 40) * growthRates[host.party[slot]][4] / 10 + baseStats[host.party[slot]][0];
                    unitStats2[slot][5] = (2 * levels[host.party[slot]] + 20) * growthRates[host.party[slot]][5] / 10 + baseStats[host.party[slot]][1];
                    if (host.party[slot] == 2) {
                        unitStats2[slot][6] = unitRaces[2];
                    } else {
                        unitStats2[slot][6] = unitRaces[host.party[slot]];
                    }
                    unitStats2[slot][7] = 0;
                    unitStats2[slot][8] = levels[host.party[slot]];
                    unitStats2[slot][0] = savedPools[host.party[slot]][0];
                    unitStats2[slot][2] = savedPools[host.party[slot]][1];
                }
                for (int slot = host.party.length; slot < unitCount; slot++) {
                    // Enemy growth comes from growthRates row 2, 3 or 4, chosen by the enemy's
                    // type, and no base is added. enemyLevels is indexed by slot. A type outside
                    // 0-2 leaves the row all zero.
                    if (enemyTypes[unitStats[slot][0]] == 0) {
                        unitStats2[slot][1] = 50 * (enemyLevels[slot] + 1) * growthRates[2][0] / 10;
                        unitStats2[slot][0] = unitStats2[slot][1];
                        unitStats2[slot][3] = 30 * (enemyLevels[slot] + 1) * growthRates[2][2] / 10;
                        unitStats2[slot][2] = unitStats2[slot][3];
                        unitStats2[slot][4] = (10 * enemyLevels[slot] + 40) * growthRates[2][4] / 10;
                        unitStats2[slot][5] = (2 * enemyLevels[slot] + 20) * growthRates[2][5] / 10;
                        unitStats2[slot][6] = unitRaces[unitStats[slot][0]];
                        unitStats2[slot][7] = 0;
                        unitStats2[slot][8] = enemyLevels[slot];
                    } else if (enemyTypes[unitStats[slot][0]] == 1) {
                        unitStats2[slot][1] = 50 * (enemyLevels[slot] + 1) * growthRates[3][0] / 10;
                        unitStats2[slot][0] = unitStats2[slot][1];
                        unitStats2[slot][3] = 30 * (enemyLevels[slot] + 1) * growthRates[3][2] / 10;
                        unitStats2[slot][2] = unitStats2[slot][3];
                        unitStats2[slot][4] = (10 * enemyLevels[slot] + 40) * growthRates[3][4] / 10;
                        unitStats2[slot][5] = (2 * enemyLevels[slot] + 20) * growthRates[3][5] / 10;
                        unitStats2[slot][6] = unitRaces[unitStats[slot][0]];
                        unitStats2[slot][7] = 0;
                        unitStats2[slot][8] = enemyLevels[slot];
                    } else if (enemyTypes[unitStats[slot][0]] == 2) {
                        unitStats2[slot][1] = 50 * (enemyLevels[slot] + 1) * growthRates[4][0] / 10;
                        unitStats2[slot][0] = unitStats2[slot][1];
                        unitStats2[slot][3] = 30 * (enemyLevels[slot] + 1) * growthRates[4][2] / 10;
                        unitStats2[slot][2] = unitStats2[slot][3];
                        unitStats2[slot][4] = (10 * enemyLevels[slot] + 40) * growthRates[4][4] / 10;
                        unitStats2[slot][5] = (2 * enemyLevels[slot] + 20) * growthRates[4][5] / 10;
                        unitStats2[slot][6] = unitRaces[unitStats[slot][0]];
                        unitStats2[slot][7] = 0;
                        unitStats2[slot][8] = enemyLevels[slot];
                    }
                }
                expGain = 0;
                moneyGain = 0;
                // Rewards count slots from partySize onward, and each table is indexed by the
                // enemy's level.
                for (int enemy = partySize; enemy < unitStats2.length; enemy++) {
                    // Enemies five or more levels below the leader give only 5% experience
                    if (unitStats2[0][8] - unitStats2[enemy][8] < 5) {
                        expGain += expReward[unitStats2[enemy][8]];
                    } else {
                        // Integer math: an expReward of 40 gives 2, and any reward under 20 gives
                        // 0.
                        expGain += expReward[unitStats2[enemy][8]] * 5 / 100;
                    }
                    moneyGain += moneyReward[unitStats2[enemy][8]];
                }
                break;
        }
    }

    private void learnSkillTiers() {
        // For each unit, the entries of skillTable at its tier minus one are (stat index, value)
        // pairs written into spellLevels, and then the tier advances. skillLevels must be at least
        // 1. The lists must already be filled by levelUpSurvivors.
        for (byte unitSlot = 0; unitSlot < learnedUnits.length; unitSlot++) {
            for (byte effectSlot = 0; effectSlot < skillTable[learnedUnits[unitSlot]][skillLevels[learnedUnits[unitSlot]] - 1].length; effectSlot++) {
                spellLevels[learnedUnits[unitSlot]][skillTable[learnedUnits[unitSlot]][skillLevels[learnedUnits[unitSlot]] - 1][effectSlot][0]] = skillTable[learnedUnits[unitSlot]][skillLevels[learnedUnits[unitSlot]] - 1][effectSlot][1];
            }
            skillLevels[learnedUnits[unitSlot]]++;
        }
        if (linkedUnitIds != null) {
            for (byte unitSlot = 0; unitSlot < linkedUnitIds.length; unitSlot++) {
                for (byte effectSlot = 0; effectSlot < skillTable[linkedUnitIds[unitSlot]][skillLevels[linkedUnitIds[unitSlot]] - 1].length; effectSlot++) {
                    spellLevels[linkedUnitIds[unitSlot]][skillTable[linkedUnitIds[unitSlot]][skillLevels[linkedUnitIds[unitSlot]] - 1][effectSlot][0]] = skillTable[linkedUnitIds[unitSlot]][skillLevels[linkedUnitIds[unitSlot]] - 1][effectSlot][1];
                }
                skillLevels[linkedUnitIds[unitSlot]]++;
            }
        }
        // Row 2 mirrors row 0, so member id 2 carries the same skill values.
        for (int stat = 0; stat < spellLevels[0].length; stat++) {
            spellLevels[2][stat] = spellLevels[0][stat];
        }
    }

    private void showSpellInfo(int spellId, int unitId) {
        // Interleaves three text pieces with the multiplier and skillCosts entries picked by
        // spellLevels[unitId][spellId]. That value must be at least 1; a value of 2 selects each table's
        // second entry.
        String text = magicTexts[spellId][0] + effectMultipliers[spellId][spellLevels[unitId][spellId] - 1] + magicTexts[spellId][1] + skillCosts[spellId][spellLevels[unitId][spellId] - 1] + magicTexts[spellId][2];
        host.scroller = new TextScroller(host, text, false, 6, 110, 148);
        // Shows three lines per page and replaces any previous host.scroller.
        host.scroller.setLinesPerPage(3);
    }

    private void setUnitAction(int action) {
        // Column 6 keeps the action, and columns 9 and 8 get values set per action. For actions 0,
        // 1, 3 and 4, a spellLevels value of 5 at that action switches column 9 to an alternate
        // value; for example, action 1 then gives 4 instead of 1. Actions outside 0-9 leave
        // columns 8 and 9 unchanged.
        unitStats[actorIndex][6] = (byte)action;
        switch (action) {
            case 0:
                if (spellLevels[host.party[actorIndex]][action] != 5) {
                    unitStats[actorIndex][9] = 0;
                } else {
                    unitStats[actorIndex][9] = 3;
                }
                unitStats[actorIndex][8] = 0;
                break;
            case 1:
                if (spellLevels[host.party[actorIndex]][action] != 5) {
                    unitStats[actorIndex][9] = 1;
                } else {
                    unitStats[actorIndex][9] = 4;
                }
                unitStats[actorIndex][8] = 0;
                break;
            case 2:
                unitStats[actorIndex][9] = 2;
                unitStats[actorIndex][8] = 0;
                break;
            case 3:
                if (spellLevels[host.party[actorIndex]][action] != 5) {
                    unitStats[actorIndex][9] = 0;
                } else {
                    unitStats[actorIndex][9] = 2;
                }
                unitStats[actorIndex][8] = 2;
                break;
            case 4:
                if (spellLevels[host.party[actorIndex]][action] != 5) {
                    unitStats[actorIndex][9] = 1;
                } else {
                    unitStats[actorIndex][9] = 3;
                }
                unitStats[actorIndex][8] = 2;
                break;
            case 5:
                unitStats[actorIndex][9] = 0;
                unitStats[actorIndex][8] = 1;
                break;
            case 6:
                unitStats[actorIndex][9] = 1;
                unitStats[actorIndex][8] = 1;
                break;
            case 7:
                unitStats[actorIndex][9] = 2;
                unitStats[actorIndex][8] = 1;
                break;
            case 8:
                unitStats[actorIndex][9] = 3;
                unitStats[actorIndex][8] = 1;
                break;
            case 9:
                unitStats[actorIndex][9] = 4;
                unitStats[actorIndex][8] = 1;
                break;
        }
    }

    private void buildSpellList(int unit) {
        // List 3 is cleared and refilled, in unitSpells order, with each id from unitSpells[unit]
        // whose spellLevels value for that unit is positive, each with a count of 1.
        itemLists[3].removeAllElements();
        for (int index = 0; index < unitSpells[unit].length; index++) {
            if (spellLevels[unit][unitSpells[unit][index]] > 0) {
                addItem(3, unitSpells[unit][index], 1);
            }
        }
    }

    // Advances an effect script: counter[0] is the current step, counter[1] the ticks left on it.
    final void runScript(short[] counter, short[][] script) {
        // Each row is {kind, value}. When the ticks run out, the step advances. Kinds 1-6 trigger
        // an event and consume one more row, whose value then sets the wait. Other kinds trigger
        // nothing, and their own value is the wait. Row 0 never runs as an event; it only supplies
        // the wait after a restart.
        if (counter[1] <= 0) {
            counter[0]++;
            if (counter[0] < script.length && (script[counter[0]][0] == 1 || script[counter[0]][0] == 2 || script[counter[0]][0] == 3 || script[counter[0]][0] == 4)) {
                effectType = (byte)script[counter[0]][0];
                if (script[counter[0]][0] == 1) {
                    // Kind 1 stores double the value in effectTimer, so 3 becomes 6; kinds 2-4
                    // store the value as is.
                    effectTimer = (byte)(script[counter[0]][1] << 1);
                } else {
                    effectTimer = (byte)script[counter[0]][1];
                }
                effectActive = true;
                counter[0]++;
            } else if (counter[0] < script.length && script[counter[0]][0] == 5 && !over) {
                if (unitStats[currentUnit][10] == 0) {
                    if (unitStats[unitStats[currentUnit][2]][1] != 3) {
                        GameData.unitAnimStates[0][unitStats[unitStats[currentUnit][2]][3]][0] = 0;
                        unitStats[unitStats[currentUnit][2]][1] = 3;
                        blinkOn = true;
                        GameData.unitAnimStates[0][unitStats[unitStats[currentUnit][2]][3]][0] = 0;
                    }
                } else if (unitStats[currentUnit][10] == 1) {
                    if (currentUnit < partySize) {
                        for (int i = 0; i < aliveIndices.length; i++) {
                            if (unitStats[aliveIndices[i]][1] != 3) {
                                GameData.unitAnimStates[0][unitStats[aliveIndices[i]][3]][0] = 0;
                                unitStats[aliveIndices[i]][1] = 3;
                                blinkOn = true;
                                GameData.unitAnimStates[0][unitStats[aliveIndices[i]][3]][0] = 0;
                            }
                        }
                    } else {
                        for (int i = 0; i < aliveIndices.length; i++) {
                            if (unitStats[aliveIndices[i]][1] != 3) {
                                GameData.unitAnimStates[0][unitStats[aliveIndices[i]][3]][0] = 0;
                                unitStats[aliveIndices[i]][1] = 3;
                                blinkOn = true;
                                GameData.unitAnimStates[0][unitStats[aliveIndices[i]][3]][0] = 0;
                            }
                        }
                    }
                }
                counter[0]++;
            } else if (counter[0] < script.length && script[counter[0]][0] == 6 && !over) {
                // Kind 6 restarts the animation counter and clears hitFlag.
                frameCounter = 0;
                animating = true;
                hitFlag = false;
                counter[0]++;
            }
            // Past the last row, the outcome is applied once, unless over is set; in that case
            // over is only cleared.
            if (counter[0] >= script.length) {
                if (!over) {
                    state = -86;
                    // Mode 0: the single target loses unitDamage[caster][target], floored at 0.
                    if (unitStats[currentUnit][10] == 0) {
                        unitStats2[unitStats[currentUnit][2]][0] -= unitDamage[currentUnit][unitStats[currentUnit][2]];
                        if (currentUnit < partySize) {
                            // Only casters below partySize leave status. Actions 0 and 7 set
                            // effect 1 to 40 in row 0 and 3 in row 1, action 3 sets effect 3 to 30
                            // and 3, and action 5 flags effect 2; actions 3 and 5 only do so while
                            // fixedFight is 0.
                            if (unitStats[currentUnit][6] == 0 || unitStats[currentUnit][6] == 7) {
                                unitStatusEffects[unitStats[currentUnit][2]][0][1] = 40;
                                unitStatusEffects[unitStats[currentUnit][2]][1][1] = 3;
                            } else if (unitStats[currentUnit][6] == 3 && fixedFight == 0) {
                                unitStatusEffects[unitStats[currentUnit][2]][0][3] = 30;
                                unitStatusEffects[unitStats[currentUnit][2]][1][3] = 3;
                            } else if (unitStats[currentUnit][6] == 5 && fixedFight == 0) {
                                unitStatusEffects[unitStats[currentUnit][2]][1][2] = 1;
                                unitStatusEffects[unitStats[currentUnit][2]][0][2] = 0;
                            }
                        }
                        if (unitStats2[unitStats[currentUnit][2]][0] < 0) {
                            unitStats2[unitStats[currentUnit][2]][0] = 0;
                        }
                    } else if (unitStats[currentUnit][10] == 2) {
                        // Mode 2 acts on one target. For casters below partySize, action 2 heals
                        // up to the maximum, action 9 sets the first stat to the amount and resets
                        // the target's columns 1 and 4, and action 6 raises column 5. Other
                        // casters heal only when their column 9 is 6.
                        if (currentUnit < partySize) {
                            if (unitStats[currentUnit][6] == 2) {
                                unitStats2[unitStats[currentUnit][2]][0] += unitDamage[currentUnit][unitStats[currentUnit][2]];
                                if (unitStats2[unitStats[currentUnit][2]][0] > unitStats2[unitStats[currentUnit][2]][1]) {
                                    unitStats2[unitStats[currentUnit][2]][0] = unitStats2[unitStats[currentUnit][2]][1];
                                }
                            } else if (unitStats[currentUnit][6] == 9) {
                                unitStats2[unitStats[currentUnit][2]][0] = 0;
                                unitStats2[unitStats[currentUnit][2]][0] = unitStats2[unitStats[currentUnit][2]][0] + unitDamage[currentUnit][unitStats[currentUnit][2]];
                                unitStats[unitStats[currentUnit][2]][1] = 0;
                                unitStats[unitStats[currentUnit][2]][4] = 6;
                                GameData.unitAnimStates[0][unitStats[unitStats[currentUnit][2]][3]][0] = 0;
                            } else if (unitStats[currentUnit][6] == 6) {
                                unitStats2[unitStats[currentUnit][2]][5] += unitDamage[currentUnit][unitStats[currentUnit][2]];
                            }
                        } else if (unitStats[currentUnit][9] == 6) {
                            unitStats2[unitStats[currentUnit][2]][0] += unitDamage[currentUnit][unitStats[currentUnit][2]];
                            if (unitStats2[unitStats[currentUnit][2]][0] > unitStats2[unitStats[currentUnit][2]][1]) {
                                unitStats2[unitStats[currentUnit][2]][0] = unitStats2[unitStats[currentUnit][2]][1];
                            }
                        }
                    } else if (unitStats[currentUnit][10] == 3) {
                        // Mode 3 heals every unit on the caster's side whose first stat is
                        // positive, capped at its maximum; units at 0 stay at 0.
                        if (currentUnit < partySize) {
                            for (int i = 0; i < partySize; i++) {
                                if (unitStats2[i][0] > 0) {
                                    unitStats2[i][0] += unitDamage[currentUnit][i];
                                    if (unitStats2[i][0] > unitStats2[i][1]) {
                                        unitStats2[i][0] = unitStats2[i][1];
                                    }
                                }
                            }
                        } else {
                            for (int enemy = partySize; enemy < unitCount; enemy++) {
                                if (unitStats2[enemy][0] > 0) {
                                    unitStats2[enemy][0] += unitDamage[currentUnit][enemy];
                                    if (unitStats2[enemy][0] > unitStats2[enemy][1]) {
                                        unitStats2[enemy][0] = unitStats2[enemy][1];
                                    }
                                }
                            }
                        }
                    } else if (unitStats[currentUnit][10] == 1) {
                        // Mode 1 damages every slot in aliveIndices, floored at 0.
                        for (int i = 0; i < aliveIndices.length; i++) {
                            unitStats2[aliveIndices[i]][0] -= unitDamage[currentUnit][aliveIndices[i]];
                            if (unitStats2[aliveIndices[i]][0] < 0) {
                                unitStats2[aliveIndices[i]][0] = 0;
                            }
                        }
                    }
                } else if (over) {
                    over = false;
                    host.cursor = 0;
                }
                // Restarts at row 0 with its value minus one as the wait, and returns so that no
                // second decrement happens.
                counter[0] = 0;
                counter[1] = script[counter[0]][1];
                counter[1]--;
                return;
            }
            // The wait comes from the row that is now current. The decrement below counts this
            // call, so a value of 4 keeps the step for this call and the next three.
            counter[1] = script[counter[0]][1];
        }
        counter[1]--;
    }

   /*
    * Runs one battle-and-menu scene: it draws skill animations and rising damage numbers over units,
    * applies skill effects to per-unit stat rows, and drives the scrolling item, equipment and quest
    * lists. Units live in parallel arrays indexed the same way: indices below partySize form one
    * group and indices from partySize up to unitCount form the other. Each action flows from
    * pickDamageFont, which picks damageFont, to drawDamageNumbers and drawSkillEffect. Any list
    * screen shares cursorIndex and scrollTop between the moveCursor/move*Item methods and
    * drawItemList, so a list must not change while its cursor is in use.
    */

	// draw skill effect based on target type
	private void drawSkillEffect() {
		// Target mode 0 or 2 plays the animation on the single target; 3 plays it on every live
		// unit below partySize; any other mode plays it on every live unit of the group opposite
		// the actor. The frame drawn is picked with the index stored at
		// effectAnimStates[0][effect][0].
		if (this.unitStats[this.currentUnit][10] == 0
				|| this.unitStats[this.currentUnit][10] == 2) {
			drawMagicSprite(this.unitStats[this.currentUnit][8],
					GameData.effectSequences[this.unitStats[this.currentUnit][8]][Math
							.abs(this.unitStats[this.currentUnit][9])][GameData.effectAnimStates[0][this.unitStats[this.currentUnit][8]][0]][0],
					this.unitPositions[this.unitStats[this.currentUnit][2]][0],
					this.unitPositions[this.unitStats[this.currentUnit][2]][1],
					GameData.effectAnimStates[0][this.unitStats[this.currentUnit][8]][2]);
		} else if (this.unitStats[this.currentUnit][10] == 3) {
			for (int i = 0; i < this.partySize; i++) {
				if (this.unitStats2[i][0] > 0)
					drawMagicSprite(this.unitStats[this.currentUnit][8],
							GameData.effectSequences[this.unitStats[this.currentUnit][8]][Math
									.abs(this.unitStats[this.currentUnit][9])][GameData.effectAnimStates[0][this.unitStats[this.currentUnit][8]][0]][0],
							this.unitPositions[i][0], this.unitPositions[i][1],
							GameData.effectAnimStates[0][this.unitStats[this.currentUnit][8]][2]);
			}
		} else {
			if (this.currentUnit < this.partySize) {
				for (int i = this.partySize; i < this.unitCount; i++) {
					if (this.unitStats2[i][0] > 0)
						drawMagicSprite(this.unitStats[this.currentUnit][8],
								GameData.effectSequences[this.unitStats[this.currentUnit][8]][Math
										.abs(this.unitStats[this.currentUnit][9])][GameData.effectAnimStates[0][this.unitStats[this.currentUnit][8]][0]][0],
								this.unitPositions[i][0],
								this.unitPositions[i][1],
								GameData.effectAnimStates[0][this.unitStats[this.currentUnit][8]][2]);
				}
			} else {
				for (int i = 0; i < this.partySize; i++) {
					if (this.unitStats2[i][0] > 0)
						drawMagicSprite(this.unitStats[this.currentUnit][8],
								GameData.effectSequences[this.unitStats[this.currentUnit][8]][Math
										.abs(this.unitStats[this.currentUnit][9])][GameData.effectAnimStates[0][this.unitStats[this.currentUnit][8]][0]][0],
								this.unitPositions[i][0],
								this.unitPositions[i][1],
								GameData.effectAnimStates[0][this.unitStats[this.currentUnit][8]][2]);
				}
			}
		}
		// Runs once per call after all targets are drawn, fed the same sequence row that picked
		// the frame.
		runScript(GameData.effectAnimStates[0][this.unitStats[this.currentUnit][8]], GameData.effectSequences
				[this.unitStats[this.currentUnit][8]][Math.abs(this.unitStats[this.currentUnit][9])]);
	}

	// draws the numbers over the targets of the current action
	private void drawDamageNumbers() {
		// Must run first, since every drawStatNumber below uses the damageFont it sets.
		pickDamageFont();
			// Numbers show for blows (kind 1, one target) and spells (kind 2). Their y is the
			// unit's y minus 36 minus frameCounter, so they rise as frames pass: a unit at y 200
			// with frameCounter 10 gets its number at 154.
			if (this.unitStats[this.currentUnit][4] == 1 || this.unitStats[this.currentUnit][4] == 2) {
				if (this.unitStats[this.currentUnit][4] == 1 || this.unitStats[this.currentUnit][10] == 0
						|| this.unitStats[this.currentUnit][10] == 2) {
					drawStatNumber(this.graphics,
							this.unitPositions[this.unitStats[this.currentUnit][2]][0],
							this.unitPositions[this.unitStats[this.currentUnit][2]][1]
									- 36 - this.frameCounter,
							String.valueOf(this.unitDamage[this.currentUnit][this.unitStats[this.currentUnit][2]]),
							this.damageFont);
				} else if (this.unitStats[this.currentUnit][10] == 1) {
					// Mode 1 targets the opposite group: an actor below partySize hits indices
					// partySize..unitCount-1, otherwise indices 0..partySize-1.
					if (this.currentUnit < this.partySize) {
						for (int i = this.partySize; i < this.unitCount; i++) {
							if (this.unitStats2[i][0] > 0)
								drawStatNumber(this.graphics,
										this.unitPositions[i][0],
										this.unitPositions[i][1] - 36
												- this.frameCounter,
										String.valueOf(this.unitDamage[this.currentUnit][i]),
										this.damageFont);
						}
					} else {
						for (int i = 0; i < this.partySize; i++) {
							if (this.unitStats2[i][0] > 0)
								drawStatNumber(this.graphics,
										this.unitPositions[i][0],
										this.unitPositions[i][1] - 36
												- this.frameCounter,
										String.valueOf(this.unitDamage[this.currentUnit][i]),
										this.damageFont);
						}
					}
				} else if (this.unitStats[this.currentUnit][10] == 3) {
					// Mode 3 targets the actor's own group, the reverse of mode 1.
					if (this.currentUnit < this.partySize) {
						for (int i = 0; i < this.partySize; i++) {
							if (this.unitStats2[i][0] > 0)
								drawStatNumber(this.graphics,
										this.unitPositions[i][0],
										this.unitPositions[i][1] - 36
												- this.frameCounter,
										String.valueOf(this.unitDamage[this.currentUnit][i]),
										this.damageFont);
						}
					} else {
						for (int i = this.partySize; i < this.unitCount; i++) {
							if (this.unitStats2[i][0] > 0)
								drawStatNumber(this.graphics,
										this.unitPositions[i][0],
										this.unitPositions[i][1] - 36
												- this.frameCounter,
										String.valueOf(this.unitDamage[this.currentUnit][i]),
										this.damageFont);
						}
					}
				}
			}
		// For actors at index partySize or above, skill 7 or 5 on a target whose [1][4] status is
		// 0 stores timer 30 with value 3 in slot 1 or value 2 in slot 3. Each call while this
		// holds stores 30 again.
		if (this.currentUnit >= this.partySize) {
			if (this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][9] == 7
					&& this.unitStatusEffects[this.unitStats[this.currentUnit][2]][1][4] == 0) {
				this.unitStatusEffects[this.unitStats[this.currentUnit][2]][0][1] = 30;
				this.unitStatusEffects[this.unitStats[this.currentUnit][2]][1][1] = 3;
				return;
			}
			if (this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][9] == 5
					&& this.unitStatusEffects[this.unitStats[this.currentUnit][2]][1][4] == 0) {
				this.unitStatusEffects[this.unitStats[this.currentUnit][2]][0][3] = 30;
				this.unitStatusEffects[this.unitStats[this.currentUnit][2]][1][3] = 2;
			}
		}
	}

	/**
	 * Only 0 and 1 pick a resource; any other value leaves questNames and questDescriptions as they
	 * were.
	 */
	final void loadQuestData(int page) {
		if (page == 0) {
			byte[] data = readAllResource("renwu/zhuxianrenwu");
			// readPos is reset so the two readStrings calls take consecutive blocks from the start
			// of the freshly read array.
			this.readPos = 0;
			this.questNames = this.readStrings(data);
			this.questDescriptions = this.readStrings(data);
		} else if (page == 1) {
			byte[] data = readAllResource("renwu/fenzhirenwu");
			this.readPos = 0;
			this.questNames = this.readStrings(data);
			this.questDescriptions = this.readStrings(data);
		}
	}

	// show item description in dialog
	private void showItemDialog(int itemId, int tab) {
		// Replaces whatever dialog the host holds with a three-lines-per-page scroller over this
		// item's description.
		this.host.scroller = new TextScroller(this.host, this.itemDescriptions[tab][itemId], false, (byte) 6, 110,
				146);
		this.host.scroller.setLinesPerPage(3);
	}

	// sets up the screen for the selected tab
	final void openService() {

		// Tabs 6, 5 and 4 each open their own mode. Tabs 0 to 3 fall through to the menu, whose
		// first entry comes from menuLabels[tabIndex]; labels 0 and 1 are equal, so tabs 0 and 1
		// share one first entry.
		if (tabIndex == 6) {
			state = -92;
			this.fingerImage = GameCanvas.loadImage("/war/finger.png");
			initCupRound();
			loadMiniGameAssets();
			hitCount = 0;
			swapCount = 0;
			phase = 0;
			frameCounter = 0;
			cupIndex = 1;
		} else if (tabIndex == 5) {
			// Three rows, each reset to {10, 1}, alongside three random draws from
			// GameCanvas.randomInt(3).
			dogStates = new byte[][] { { 10, 1 }, { 10, 1 }, { 10, 1 } };
			firstDogX = 0;
			secondDogX = 0;
			thirdDogX = 0;
			cupIndex = 0;
			firstDogSpeed = (byte) GameCanvas.randomInt(3);
			cardRow2 = (byte) GameCanvas.randomInt(3);
			thirdDogSpeed = (byte) GameCanvas.randomInt(3);
			firstDogFrame = 0;
			cardCol2 = 0;
			thirdDogFrame = 0;
			state = -91;
			loadMiniGameAssets();
			phase = 0;
			frameCounter = 0;
		} else if (tabIndex == 4) {
			state = 100;
			activeTab = 1;
			phase = 0;
			// Sets the host's frame wait to 30 before the mode starts.
			host.pauseFrames = 30;
		} else {
			String[] menuLabels = new String[] { "\u8d2d  \u4e70", "\u8d2d  \u4e70",
					"\u953b  \u9020", "\u7f1d  \u7eab", "\u51fa  \u552e",
					"\u79bb  \u5f00" };
			state = -19;
			menuItems = new String[] { menuLabels[tabIndex], menuLabels[4],
					menuLabels[5] };
		}
	}

	// damage factor of the attacker's race against the target's
	private byte getAffinityFactor(int attackerAffinity, int targetAffinity) {
		// Rows 0..2 of affinityPairs cost 15 and rows 3..5 cost 7; any other cell costs 10. The
		// table needs six rows, and rows are checked in the order 0, 3, 1, 4, 2, 5, so a cell in
		// both row 3 and row 1 yields 7.
		for (int k = 0; k < 3; k++) {
			if (attackerAffinity == affinityPairs[k][0] && targetAffinity == affinityPairs[k][1])
				return (byte) 15;
			if (attackerAffinity == affinityPairs[k + 3][0]
					&& targetAffinity == affinityPairs[k + 3][1])
				return (byte) 7;
		}
		return (byte) 10;
	}

	// map stat type to damage font size
	private void pickDamageFont() {
		// Action kinds other than 1, 2 and 3 leave damageFont unchanged from the last call.
		switch (this.unitStats[this.currentUnit][4]) {
		case 1:
			if (this.damageFactors[this.unitStats[this.currentUnit][2]] == 12) {
				this.damageFont = 3;
				return;
			} else {
				this.damageFont = 0;
				return;
			}
		case 2:
			switch (this.unitStats[this.currentUnit][10]) {
			case 0:
				if (this.damageFactors[this.unitStats[this.currentUnit][2]] == 12) {
					this.damageFont = 3;
				} else {
					this.damageFont = 0;
				}
				break;
			case 1:
				// Each pass overwrites damageFont, so the result reflects only the last index of
				// the opposite group: with partySize 2 and unitCount 5, damageFactors[4] alone
				// decides.
				if (this.currentUnit < this.partySize) {
					for (int j = this.partySize; j < this.unitCount; j++) {
						if (this.damageFactors[j] == 12) {
							this.damageFont = 3;
							continue;
						}
						this.damageFont = 0;
					}
				} else {
					for (int k = 0; k < this.partySize; k++) {
						if (this.damageFactors[k] == 12) {
							this.damageFont = 3;
							continue;
						}
						this.damageFont = 0;
					}
				}
				break;
			case 2:
			case 3:
				this.damageFont = 1;
				break;
			}
			break;
		case 3:
			// Kind 3 keys on column 5: values 0-2, 8, 9 and 13 give font 1, values 4-6 give font
			// 2, and 3, 7 or others keep the previous font.
			switch (this.unitStats[this.currentUnit][5]) {
			case 0:
			case 1:
			case 2:
				this.damageFont = 1;
				break;
			case 4:
			case 5:
			case 6:
				this.damageFont = 2;
				break;
			case 8:
			case 9:
			case 13:
				this.damageFont = 1;
				break;
			case 3:
			case 7:
			default:
				break;
			}
			break;
		}
	}

	// apply an item's effect to a unit
	private void applyItemEffect(int[][] stats, int unitIndex,
			int itemId, int showAmounts) {
		// Rows are [0] ≤ [1] and [2] ≤ [3]. When showAmounts is 1 the amounts are also stored in unitDamage
		// and bonusValues for display. Every case except 8, 9 and 13 changes stats only for a unit
		// whose [0] is above 0.
		switch (itemId) {
		case 7:
			if (stats[unitIndex][0] > 0) {
				// Fills [2] and adds 60% of [1] to [0] with integer division: [1] = 200 adds 120
				// before the clamp.
				stats[unitIndex][2] = stats[unitIndex][3];
				stats[unitIndex][0] += stats[unitIndex][1] * 60 / 100;
				if (showAmounts == 1) {
					this.unitDamage[this.currentUnit][unitIndex] = stats[unitIndex][3];
					this.bonusValues[unitIndex] = stats[unitIndex][1] * 60 / 100;
				}
				if (stats[unitIndex][0] > stats[unitIndex][1])
					stats[unitIndex][0] = stats[unitIndex][1];
			}
			return;
		case 4:
		case 5:
		case 6:
			if (stats[unitIndex][0] > 0) {
				// Adds a restorePercents percentage plus a flat 100: [3] = 300 with cost 20 adds 60 +
				// 100 = 160, then clamps to [3].
				stats[unitIndex][2] += stats[unitIndex][3] * this.restorePercents[itemId] / 100
						+ 100;

				if (stats[unitIndex][2] > stats[unitIndex][3])
					stats[unitIndex][2] = stats[unitIndex][3];
			}
			// The display value is stored at the actor's own target index, not at unitIndex, and
			// is stored even when the unit was not live.
			if (showAmounts == 1)
				this.unitDamage[this.currentUnit][this.unitStats[this.currentUnit][2]] = stats[unitIndex][3]
						* this.restorePercents[itemId] / 100 + 100;
			return;
		case 11:
			if (stats[unitIndex][0] > 0) {
				// Flat +50 to both [0] and [2], each clamped.
				stats[unitIndex][0] += 50;
				stats[unitIndex][2] += 50;
				if (showAmounts == 1) {
					this.unitDamage[this.currentUnit][unitIndex] = 50;
					this.bonusValues[unitIndex] = 50;
				}
				if (stats[unitIndex][0] > stats[unitIndex][1])
					stats[unitIndex][0] = stats[unitIndex][1];
				if (stats[unitIndex][2] > stats[unitIndex][3])
					stats[unitIndex][2] = stats[unitIndex][3];
			}
			return;
		case 3:
			if (stats[unitIndex][0] > 0) {
				// Sets [0] to full and adds 60% of [3] to [2].
				stats[unitIndex][0] = stats[unitIndex][1];
				stats[unitIndex][2] += stats[unitIndex][3] * 60 / 100;
				if (showAmounts == 1) {
					this.unitDamage[this.currentUnit][unitIndex] = stats[unitIndex][1];
					this.bonusValues[unitIndex] = stats[unitIndex][3] * 60 / 100;
				}
				if (stats[unitIndex][2] > stats[unitIndex][3])
					stats[unitIndex][2] = stats[unitIndex][3];
			}
			return;
		case 0:
		case 1:
		case 2:
			if (stats[unitIndex][0] > 0) {
				// Same formula as cases 4-6 but on [0] and its limit [1].
				stats[unitIndex][0] += stats[unitIndex][1] * this.restorePercents[itemId] / 100 + 100;
				if (stats[unitIndex][0] > stats[unitIndex][1])
					stats[unitIndex][0] = stats[unitIndex][1];
			}
			if (showAmounts == 1)
				this.unitDamage[this.currentUnit][this.unitStats[this.currentUnit][2]] = stats[unitIndex][1]
						* this.restorePercents[itemId] / 100 + 100;
			return;
		default:
			return;
		case 10:
			if (stats[unitIndex][0] > 0) {
				// Percentages only, with no flat bonus, on both stat pairs.
				stats[unitIndex][0] += stats[unitIndex][1] * this.restorePercents[itemId] / 100;
				stats[unitIndex][2] += stats[unitIndex][3] * this.restorePercents[itemId] / 100;
				if (showAmounts == 1) {
					this.unitDamage[this.currentUnit][unitIndex] = stats[unitIndex][1]
							* this.restorePercents[itemId] / 100;
					this.bonusValues[unitIndex] = stats[unitIndex][3]
							* this.restorePercents[itemId] / 100;
				}
				if (stats[unitIndex][0] > stats[unitIndex][1])
					stats[unitIndex][0] = stats[unitIndex][1];
				if (stats[unitIndex][2] > stats[unitIndex][3])
					stats[unitIndex][2] = stats[unitIndex][3];
			}
			return;
		case 8:
		case 9:
			// only restores a unit that is down
			if (stats[unitIndex][0] <= 0) {
				// From a negative start the gain still counts in full: [0] = -5, [1] = 100 and
				// cost 50 give 45.
				stats[unitIndex][0] += stats[unitIndex][1] * this.restorePercents[itemId] / 100;
				if (stats[unitIndex][0] > stats[unitIndex][1])
					stats[unitIndex][0] = stats[unitIndex][1];
			}
			if (showAmounts == 1)
				this.unitDamage[this.currentUnit][this.unitStats[this.currentUnit][2]] = stats[unitIndex][1]
						* this.restorePercents[itemId] / 100;
			// These three writes run whether or not the unit was down.
			this.unitStats[unitIndex][1] = 0;
			this.unitStats[unitIndex][4] = 6;
			GameData.unitAnimStates[0][this.unitStats[unitIndex][3]][0] = 0;
			return;
		case 13:
			// Sets status slot 4 with no live check, and always records 3 as the shown value, even
			// when showAmounts is 0.
			this.unitStatusEffects[unitIndex][1][4] = 3;
			this.unitStatusEffects[unitIndex][0][4] = 0;
			this.unitDamage[this.currentUnit][unitIndex] = 3;
		}
	}

	private void returnReservedItems() {
		// Each unit below partySize flagged in column 11 adds item unitStats[i][5], count 1, to
		// list 0.
		for (int i = 0; i < this.partySize; i++) {
			if (this.unitStats[i][11] == 1) {
				addItem(0, this.unitStats[i][5], 1);
			}
		}
		// Clearing column 11 on every row means each flag is collected at most once.
		for (int i = 0; i < this.unitStats.length; i++) {
			this.unitStats[i][11] = 0;
		}
	}

	private void updateSelectionDialog(int mode) {
		// Mode 0 applies to tab 2: ids 31, 32 and 33 at the cursor open descTexts[1][0..2]. Three
		// lines per page is then set only for those ids, the only ones that replaced the dialog
		// here.
		if (mode == 0) {
			if (this.itemLists[2].size() > 0) {
				if (tabIndex == 2 && ((int[]) this.itemLists[2]
						.elementAt(cursorIndex))[0] == 31) {
					this.host.scroller = new TextScroller(this.host,
							this.descTexts[1][0], false, (byte) 7, 106,
							162);
				}
				if (tabIndex == 2 && ((int[]) this.itemLists[2]
						.elementAt(cursorIndex))[0] == 32) {
					this.host.scroller = new TextScroller(this.host,
							this.descTexts[1][1], false, (byte) 7, 106,
							162);
				}
				if (tabIndex == 2 && ((int[]) this.itemLists[2]
						.elementAt(cursorIndex))[0] == 33) {
					this.host.scroller = new TextScroller(this.host,
							this.descTexts[1][2], false, (byte) 7, 106,
							162);
				}
				if (tabIndex == 2) {
					if (((int[]) this.itemLists[2].elementAt(cursorIndex))[0] == 31
							|| ((int[]) this.itemLists[2]
									.elementAt(cursorIndex))[0] == 32
							|| ((int[]) this.itemLists[2]
									.elementAt(cursorIndex))[0] == 33)
						this.host.scroller.setLinesPerPage(3);
				}
			}
		} else {
			// combo picks equipItems row 1 unless the host unit's state is 0 or 2.
			if (this.host.party[this.host.activeSlot] != 0
					&& this.host.party[this.host.activeSlot] != 2) {
				this.equipSide = (byte) 1;
			} else {
				this.equipSide = (byte) 0;
			}
			// Only quantity 3 opens a dialog. Ids 31 to 33 in list 4 show descTexts[1][k]. Entry
			// id 0 shows descTexts[0][k] when slot 3 of the chosen row holds 31 to 33.
			if (this.quantity == 3) {
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 31) {
					this.host.scroller = new TextScroller(this.host,
							this.descTexts[1][0], false, (byte) 7, 114,
							162);
				}
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 32) {
					this.host.scroller = new TextScroller(this.host,
							this.descTexts[1][1], false, (byte) 7, 114,
							162);
				}
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 33) {
					this.host.scroller = new TextScroller(this.host,
							this.descTexts[1][2], false, (byte) 7, 114,
							162);
				}
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 0
						&& this.equipItems[this.equipSide][this.quantity] == 31) {
					this.host.scroller = new TextScroller(this.host,
							this.descTexts[0][0], false, (byte) 7, 114,
							162);
				}
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 0
						&& this.equipItems[this.equipSide][this.quantity] == 32) {
					this.host.scroller = new TextScroller(this.host,
							this.descTexts[0][1], false, (byte) 7, 114,
							162);
				}
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 0
						&& this.equipItems[this.equipSide][this.quantity] == 33) {
					this.host.scroller = new TextScroller(this.host,
							this.descTexts[0][2], false, (byte) 7, 114,
							162);
				}
				// Sets paging on whatever dialog the host holds at this point.
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 0
						&& this.equipItems[this.equipSide][this.quantity] != 0) {
					this.host.scroller.setLinesPerPage(3);
				}
			}
		}
	}

	private void prepareEquipList(int slot) {
		// Rebuilds list 4 from scratch on every call. It starts with id 0, which drawItemList
		// draws with no count or icon. Then come the list 2 entries whose equipFlags equal slot, with
		// their counts.
		this.itemLists[4].removeAllElements();
		addItem(4, 0, 1);
		if (this.itemLists[2].size() > 0) {
			for (int j = 0; j < this.itemLists[2].size(); j++) {
				if (this.equipSlots[(byte) ((int[]) this.itemLists[2]
						.elementAt(j))[0]] == slot) {
					addItem(4,
							(byte) ((int[]) this.itemLists[2]
									.elementAt(j))[0],
							(byte) ((int[]) this.itemLists[2]
									.elementAt(j))[1]);
				}
			}
		}
	}

	private void drawEquipNames(int unitId) {
		// Row 0 serves unitId 0 or 2 and row 1 every other unitId. Slots sit 19 pixels apart from y 109,
		// so slot 2 is at 147. Empty slots draw nothing, and anchor 17 is TOP|HCENTER.
		this.graphics.setColor(3284998);
		for (int j = 0; j < 4; j++) {
			if (unitId == 0 || unitId == 2) {
				if (this.equipItems[0][j] != 0)
					this.graphics.drawString(
							this.itemNames[2][this.equipItems[0][j]], 126,
							109 + j * 19, 17);
			} else {
				if (this.equipItems[1][j] != 0)
					this.graphics.drawString(
							this.itemNames[2][this.equipItems[1][j]], 126,
							109 + j * 19, 17);
			}
		}
	}

	private void moveCursorUp(int list) {
		if (this.cursorIndex != 0) {
			this.cursorIndex--;
		} else {
			// Wrapping to the last entry scrolls so the final page is full: 10 entries and 4 rows
			// give cursor 9 and scrollTop 6, while 3 entries keep scrollTop 0.
			this.cursorIndex = (byte) (this.itemLists[list].size() - 1);
			this.scrollTop = (byte) (this.itemLists[list].size() < this.visibleRows ? 0
					: this.itemLists[list].size() - this.visibleRows);
		}
		if (this.cursorIndex < this.scrollTop)
			this.scrollTop = this.cursorIndex;
	}

	private void moveCursorDown(int list) {
		if (this.cursorIndex != this.itemLists[list].size() - 1) {
			this.cursorIndex++;
		} else {
			// Wrapping to the top also resets the scroll. Otherwise the window slides one row:
			// with 4 rows and scrollTop 0, moving to 4 sets scrollTop to 1.
			this.cursorIndex = (byte) 0;
			this.scrollTop = 0;
		}
		if (this.cursorIndex >= this.visibleRows + this.scrollTop)
			this.scrollTop = this.cursorIndex - this.visibleRows + 1;
	}

	private void movePrevItem(int tab) {
		byte skip = 0;
		// For list 0 the last name is left out of the walk, so its range is one shorter.
		if (tab == 0)
			skip = 1;
		// Post-decrement compares the old value: only a cursor that was 0 wraps, e.g. 8 names in
		// list 0 give cursor 6 and, with 4 rows, scrollTop 3.
		if (this.cursorIndex-- == 0) {
			this.cursorIndex = (byte) (this.itemNames[tab].length - 1 - skip);
			this.scrollTop = (byte) (this.itemNames[tab].length - skip < this.visibleRows ? 0
					: this.itemNames[tab].length - skip
							- this.visibleRows);
		}
		if (this.cursorIndex < this.scrollTop)
			this.scrollTop = this.cursorIndex;

		// The dialog uses tabIndex rather than tab for the description table.
		showItemDialog(buyItemId(), tabIndex);
	}

	private void moveNextItem(int tab) {
		byte skip = 0;
		if (tab == 0)
			skip = 1;
		// Post-increment compares the old value: with 8 names in list 0, leaving index 6 wraps to
		// 0.
		if (this.cursorIndex++ == this.itemNames[tab].length - 1 - skip) {
			this.cursorIndex = (byte) 0;
			this.scrollTop = (byte) 0;
		}
		if (this.cursorIndex >= this.visibleRows + this.scrollTop)
			this.scrollTop = this.cursorIndex - this.visibleRows + 1;

		showItemDialog(buyItemId(), tabIndex);
	}

	// The item the buy list's row cursorIndex offers: item 12 is skipped in the first shop tab,
	// so on tab 0 rows 0 to 11 buy items 0 to 11 and row 12 buys item 13.
	private int buyItemId() {
		return tabIndex == 0 && cursorIndex >= 12 ? cursorIndex + 1 : cursorIndex;
	}

	// draws a scrolling item list with the selected row highlighted
	private void drawItemList(Vector[] lists, int list, int x, int y,
			int rows, int top, int selectedIndex, String[] names, String emptyText) {
		// Row r draws at y + (r - top) * 20: y = 78 and r = top + 2 put the name at 78 + 4 + 40 -
		// 2 = 120. Only rows top..top+rows-1 that exist are drawn.
		this.graphics.setColor(0);
		if (lists[list].size() > 0) {
			for (byte row = (byte) top; row < top + rows
					&& row < lists[list].size(); row++) {
				byte itemId = (byte) ((int[]) lists[list].elementAt(row))[0];
				if (row == selectedIndex) {
					// The highlight frame sits at x 7 for lists 0, 1 and 4 and x 17 for lists 3, 5
					// and 6; list 2 gets no highlight.
					if (list == 0 || list == 1 || list == 4) {
						drawShortFrame(this.graphics, this.frameImage,
								this.menuLayout, this.menuFrames, 7, 88, y + (row - top) * 20 + 104 - 94, (byte) 0);
					} else if (list == 3 || list == 5 || list == 6) {
						drawShortFrame(this.graphics, this.frameImage,
								this.menuLayout, this.menuFrames, 17, 88, y + (row - top) * 20 + 104 - 94, (byte) 0);
					}
				}
				drawOutlinedText(names[itemId], x, y + 4 + (row - top)
						* 20 - 2, 16777215, 0, (byte) 1);
				if (list == 3) {
					// The class column comes from the active unit's class in menuMode 0 and from
					// the host unit's state otherwise; anchor 24 is TOP|RIGHT.
					if (this.menuMode == 0) {
						this.graphics
								.drawString(
										String
												.valueOf(this.spellLevels[this.unitStats[this.actorIndex][0]][itemId])
												+ " \u7ea7", 136, y + 4 + (row - top)
												* 20 - 2, 24);
					} else {
						this.graphics.drawString(
								String
										.valueOf(this.spellLevels[this.host.party[this.host.activeSlot]][itemId])
										+ " \u7ea7", 136, y + 4 + (row - top) * 20
										- 2, 24);
					}
				} else if (list == 0 || list == 1) {
					this.graphics.setColor(0);
					this.graphics.drawString(String
							.valueOf(((int[]) lists[list]
									.elementAt(row))[1]), 136, y + 4
							+ (row - top) * 20, 24);
					// Anchor 36 is BOTTOM|LEFT, so the icon's bottom edge sits 20 below the row's
					// top.
					this.graphics.drawImage(this.itemImages[list][itemId], 36, y + 2
							+ 18 + (row - top) * 20, 36);
				} else if (list == 4 && itemId != 0) {
					this.graphics.setColor(0);
					this.graphics.drawString(String
							.valueOf(((int[]) lists[list]
									.elementAt(row))[1]), 136, y + 4
							+ (row - top) * 20 - 2, 24);
					// The icon comes from the item's grade through equipGrades.
					this.graphics.drawImage(this.equipIcons[this.equipTypes[itemId]], 36, y + 2
							+ 18 + (row - top) * 20, 36);
				}
			}
		} else {
			// An empty list shows the given text alone, centred at x 88, lower for lists 5 and 6.
			if (list == 5 || list == 6) {
				this.graphics.drawString(emptyText, 88, 104, 17);
			} else {
				this.graphics.drawString(emptyText, 88, 78, 17);
			}
		}
	}

   /*
    * Holds the game's menu and world state: the hero, magic, item and equipment tables, the inventory
    * lists and gold, and draws the shop, forge, bag and area-map screens from them. loadData parses
    * each resource blob in a fixed section order through the shared readPos cursor, and loadSave and
    * loadSavedSpells fill tables and lists from numbered records. The drawing methods share
    * index_menu and scrollTop: the cursor is clamped with clampCursor, and each list view draws the
    * rows from the scroll top down. initMiniGame resets the mini game's slots, picks and target
    * count.
    */

    /**
     * Draws up to rows shop rows starting at top, each with name, price and icon, and frames the
     * cursor row. The first list shows one row fewer because one of its entries is skipped.
     */
    private void drawShopList(int list, int posX, int posY, int rows, int top, int cursor, String[][] names) {
        int skip;
        if (list == 0) {
            skip = 1;
        } else {
            skip = 0;
        }

        graphics.setColor(0);

        byte row = (byte)top;
        byte entry = (byte)(top > 12 ? top + skip : top);
        // row counts screen rows and entry counts name indexes; they stay equal until entry 12 is
        // passed, after which entry runs one ahead, e.g. row 12 shows entry 13.
        while (row < top + rows && row < names[list].length - skip) {
            if (row == cursor) {
                // The highlight's y is 48 + 20 per visible row, e.g. the third visible row (row -
                // top = 2) sits at 88.
                drawShortFrame(this.graphics, this.frameImage, this.menuLayout, this.menuFrames, 17, 100, 38 + (row - top) * 20 + 104 - 94, 0);
            }

            // entry 12 of the first list is never offered
            if (list == 0 && entry == 12) {
                ++entry;
            }

            // Text anchor 17 is TOP|HCENTER and 24 is TOP|RIGHT, so names are centred on x 82 and
            // prices end at x 150.
            drawOutlinedText(names[list][entry], 82, 43 + (row - top) * 20 - 2, 16777215, 0, 1);
            this.graphics.drawString(String.valueOf(this.itemPrices[list][entry]), 150, 43 + (row - top) * 20, 24);
            this.graphics.drawImage(this.itemImages[list][entry], 16, 58 + (row - top) * 20, 36);
            ++row;
            ++entry;
        }

    }

    /**
     * Lists forgeable equipment ids from ids[list]; for the cursor row it also shows the recipe's
     * materials, where recipes[id][0] holds material ids and recipes[id][1] the needed
     * counts.
     */
    private void drawForgeList(int list, int posX, int posY, int rows, int top, int cursor, byte[][] ids) {
        this.graphics.setColor(0);

        for(byte row = (byte)top; row < top + rows && row < ids[list].length; ++row) {
            if (row == cursor) {
                drawShortFrame(this.graphics, this.frameImage, this.menuLayout, this.menuFrames, 17, 100, 38 + (row - top) * 20 + 104 - 94, 0);

                for(int k = 0; k < this.recipes[ids[list][cursor]][0].length; ++k) {
                    this.graphics.drawImage(this.itemImages[1][this.recipes[ids[list][cursor]][0][k]], 16, 126 + (k << 4), 36);
                    this.graphics.drawString(this.itemNames[1][this.recipes[ids[list][cursor]][0][k]], 76, 110 + k * 17, 17);
                }

                // owned / required amount of each material, red when short
                for(int k = 0; k < this.recipes[ids[list][cursor]][0].length; ++k) {
                    // A slot of -1 means the material is not in the materials list, so an owned
                    // count of 0 is shown.
                    int slot = this.findItemIndex(1, this.recipes[ids[list][cursor]][0][k]);
                    if (slot != -1 && ((int[])this.itemLists[1].elementAt(slot))[1] >= this.recipes[ids[list][cursor]][1][k]) {
                        this.graphics.setColor(0);
                    } else {
                        this.graphics.setColor(16711680);
                    }

                    if (slot == -1) {
                        this.graphics.drawString(String.valueOf(0) + "  /  " + String.valueOf(this.recipes[ids[list][cursor]][1][k]), 152, 124 + (k << 4), 40);
                    } else if (((int[])this.itemLists[1].elementAt(slot))[1] >= this.recipes[ids[list][cursor]][1][k]) {
                        this.graphics.drawString(String.valueOf(((int[])this.itemLists[1].elementAt(slot))[1]) + "  /  " + String.valueOf(this.recipes[ids[list][cursor]][1][k]), 152, 124 + (k << 4), 40);
                    } else if (((int[])this.itemLists[1].elementAt(slot))[1] < this.recipes[ids[list][cursor]][1][k]) {
                        this.graphics.drawString(String.valueOf(((int[])this.itemLists[1].elementAt(slot))[1]) + "  /  " + String.valueOf(this.recipes[ids[list][cursor]][1][k]), 152, 124 + (k << 4), 40);
                    }

                    this.graphics.setColor(0);
                    this.graphics.drawString(String.valueOf(this.recipes[ids[list][cursor]][1][k]), 152, 124 + (k << 4), 40);
                }
            }

            // Equipment rows take names from the third name table and icons from images3, picked
            // by the equipment type rather than the id.
            drawOutlinedText(this.itemNames[2][ids[list][row]], 82, 42 + (row - top) * 20, 16777215, 0, 1);
            this.graphics.drawString(String.valueOf(this.equipLevels[ids[list][row]]) + "级", 150, 42 + (row - top) * 20, 24);
            this.graphics.drawImage(this.equipIcons[this.equipTypes[ids[list][row]]], 16, 58 + (row - top) * 20, 36);
        }

        // Both the label and the stat column come from list, so list 0 shows colorTable[id][0] and
        // list 1 shows colorTable[id][1].
        String[] labels = new String[]{"攻击力 :", "防御力 :"};
        this.graphics.drawString(labels[list], 16, 188, 36);
        drawDigitText(graphics,75, 180,  String.valueOf(this.itemStats[ids[list][cursor]][list]));
    }

    /**
     * Draws one bag page for kind 0, 1 or 2, then either hands the lower panel to the battle scene
     * or draws equipment details for the entry at index_menu.
     */
    private void drawBagList(Vector[] lists, int kind, int posX, int posY, int rows, int top, int cursor, String[][] names) {
        String[] kindNames = new String[]{"道具", "材料", "装备"};
        this.graphics.setColor(0);
        if (lists[kind].size() > 0) {
            for(byte row = (byte)top; row < top + rows && row < lists[kind].size(); ++row) {
                if (row == cursor) {
                    drawShortFrame(this.graphics, this.frameImage, this.menuLayout, this.menuFrames, 17, 100, 38 + (row - top) * 20 + 104 - 94, 0);
                }

                // Rows store item ids rather than table positions, so names, prices and icons are
                // looked up by the stored id.
                byte entry = (byte)((int[])lists[kind].elementAt(row))[0];

                drawOutlinedText(names[kind][entry], 82, 43 + (row - top) * 20 - 2, 16777215, 0, 1);
                // The price shown is a quarter of the listed price with integer division, e.g. 150
                // shows 37.
                this.graphics.drawString(String.valueOf(this.itemPrices[kind][entry] / 4), 150, 43 + (row - top) * 20, 24);
                if (kind != 0 && kind != 1) {
                    if (kind == 2) {
                        this.graphics.drawImage(this.equipIcons[this.equipTypes[entry]], 16, 58 + (row - top) * 20, 36);
                    }
                } else {
                    this.graphics.drawImage(this.itemImages[kind][entry], 16, 58 + (row - top) * 20, 36);
                }
            }

            // Items, materials and the equipment ids 31, 32 and 33 get their lower panel from the
            // battle scene and skip the stat panel.
            if (kind == 0 || kind == 1 || kind == 2 && (((int[])this.itemLists[2].elementAt(this.cursorIndex))[0] == 31 || ((int[])this.itemLists[2].elementAt(this.cursorIndex))[0] == 32 || ((int[])this.itemLists[2].elementAt(this.cursorIndex))[0] == 33)) {
                this.host.scroller.draw(this.graphics);
                return;
            }

            drawOutlinedText("适用于", 33, 134, 150624, 62975, 0);
            drawOutlinedText("攻击力", 33, 152, 150624, 62975, 0);
            drawOutlinedText("防御力", 33, 170, 150624, 62975, 0);
            int owner = 0;
            String[] ownerNames = new String[]{" 媚 儿 ", " 杨 轶 "};
            // Even equipment types 0, 2 and 4 pick the first owner label, odd types 1, 3 and 5 the
            // second; any other type keeps the first.
            if (this.equipTypes[((int[])this.itemLists[2].elementAt(this.cursorIndex))[0]] == 0 || this.equipTypes[((int[])this.itemLists[2].elementAt(this.cursorIndex))[0]] == 2 || this.equipTypes[((int[])this.itemLists[2].elementAt(this.cursorIndex))[0]] == 4) {
                owner = 0;
            } else if (this.equipTypes[((int[])this.itemLists[2].elementAt(this.cursorIndex))[0]] == 1 || this.equipTypes[((int[])this.itemLists[2].elementAt(this.cursorIndex))[0]] == 3 || this.equipTypes[((int[])this.itemLists[2].elementAt(this.cursorIndex))[0]] == 5) {
                owner = 1;
            }

            this.graphics.setColor(0);
            this.graphics.drawString(ownerNames[owner], 82, 133, 36);
            this.graphics.drawString(this.equipLevels[((int[])this.itemLists[2].elementAt(this.cursorIndex))[0]] + " 级", 154, 133, 40);
            // Ids up to 10 show the attack value colorTable[id][0] on the upper line; higher ids
            // show the defence value colorTable[id][1] one line lower.
            if (((int[])this.itemLists[2].elementAt(this.cursorIndex))[0] <= 10) {
                drawDigitText(graphics,104, 140,   String.valueOf(this.itemStats[((int[])this.itemLists[2].elementAt(this.cursorIndex))[0]][0]));
            } else {
                drawDigitText(graphics,104, 156, String.valueOf(this.itemStats[((int[])this.itemLists[2].elementAt(this.cursorIndex))[0]][1]));
            }

        } else {
            // An empty list gets a single centred line naming the kind, taken from kindNames by
            // the same kind index.
            this.graphics.drawString("没有任何" + kindNames[kind], 88, 64, 17);
        }

    }

    /**
     * Keeps index_menu inside the list and scrollTop no lower than it, e.g. index 5 in a
     * three-entry list becomes 2. An empty list first gives -1, which the second check raises to
     * 0.
     */
    private void clampCursor(int list) {
        if (this.cursorIndex > this.itemLists[list].size() - 1) {
            this.cursorIndex = this.itemLists[list].size() - 1;
        }

        if (this.cursorIndex < 0) {
            this.cursorIndex = 0;
        } else if (this.cursorIndex < this.scrollTop) {
            this.scrollTop = this.cursorIndex;
        }

    }

    final void loadSavedSpells() {
        // The old list is emptied before the reference is replaced by the list read from record 6.
        this.itemLists[3].removeAllElements();
        this.itemLists[3] = this.loadItemList(6);
        this.loadShortTable(this.spellLevels, 7);
    }

    /**
     * Runs only when GameCanvas.checkIntegrity0 returns false, and then reads records 8 to 18 in
     * turn into existing arrays and lists.
     */
    final void loadSave() {
        if (!GameCanvas.checkIntegrity0()) {
            this.loadByteArray(this.levelLinks[0], 8);
            this.loadByteArray(this.levels, 9);
            this.loadShortTable(this.savedPools, 10);
            // HP is filled in place, so whatever holds this array sees the loaded values.
            short[] values = this.experience;

            try {
                    this.recordStore = RecordStore.openRecordStore("dazhuang", true);
                    byte[] record = this.recordStore.getRecord(11);
                    this.recordStore.closeRecordStore();
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
                    // record 11 holds the values as '#'-terminated numbers
                    String text = input.readUTF();
                    int pos = 0;

                    for(byte k = 0; k < values.length; ++k) {
                        // Each value ends at the next '#', and pos skips past that sign, e.g.
                        // "120#45#" gives 120 and then 45. If fewer values are present, indexOf
                        // returns -1 and substring throws, leaving the earlier slots already
                        // written.
                        String part = text.substring(pos, text.indexOf('#', pos));
                        values[k] = Integer.valueOf(part).shortValue();
                        pos += part.length() + 1;
                    }

                } catch (Exception ignored) {
                    // a missing or unreadable record keeps the current values
            }

            this.loadIntTable(this.baseStats, REC_ARR_INT);
            this.loadShortTable(this.equipItems, 13);
            this.loadByteArray(this.skillLevels, 14);
            this.itemLists[5] = this.loadItemList(15);
            this.itemLists[6] = this.loadItemList(16);
            this.loadByteArray(this.portraitIndices, 17);
            this.loadShortTable(this.bonusMultipliers, 18);
        }

    }

    /**
     * Empties the first three lists, puts four starting entries into the first list with the
     * argument 5 each, and sets gold to 10000.
     */
    final void setStartingInventory() {
        this.itemLists[0].removeAllElements();
        this.itemLists[1].removeAllElements();
        this.itemLists[2].removeAllElements();
        this.addItem(0, 0, 5);
        this.addItem(0, 1, 5);
        this.addItem(0, 4, 5);
        this.addItem(0, 5, 5);
        this.gold = 10000;
    }

    /**
     * Drops references so that the images can be reclaimed; icons and images3 stay loaded.
     */
    private void releaseImages() {
        this.sceneImages = null;
        this.commandIcons = null;
        this.mapBackground = null;
        this.buffIcons = null;
        this.cachedImage = null;
        this.changeImage = null;
        GameData.effectImages = null;
    }

    /**
     * Draws the current area's map, chosen by areaMapIds[host.areaIndex], with every coordinate
     * shifted by 25 + dx and 30 + dy.
     */
    private void drawMap(int dx, int dy) {
        for(byte k = (byte)(this.mapRooms[this.areaMapIds[this.host.areaIndex]].length - 1); k > -1; --k) {
            this.graphics.setColor(3133405);
            // Each room is a filled rectangle with a second fill inset by 2 pixels on every side,
            // so the first colour remains only as a border.
            this.graphics.fillRect(this.mapRooms[this.areaMapIds[this.host.areaIndex]][k][1] + 25 + dx, this.mapRooms[this.areaMapIds[this.host.areaIndex]][k][2] + 30 + dy, this.mapRooms[this.areaMapIds[this.host.areaIndex]][k][3], this.mapRooms[this.areaMapIds[this.host.areaIndex]][k][4]);
            this.graphics.setColor(77113);
            this.graphics.fillRect(this.mapRooms[this.areaMapIds[this.host.areaIndex]][k][1] + 2 + 25 + dx, this.mapRooms[this.areaMapIds[this.host.areaIndex]][k][2] + 2 + 30 + dy, this.mapRooms[this.areaMapIds[this.host.areaIndex]][k][3] - 4, this.mapRooms[this.areaMapIds[this.host.areaIndex]][k][4] - 4);
        }

        int baseY = dy + 30;
        int baseX = dx + 25;

        // type 1 connects horizontally, type 0 vertically
        for(byte k = (byte)(this.mapConnectors[this.areaMapIds[this.host.areaIndex]].length - 1); k > -1; --k) {
            if (this.mapConnectors[this.areaMapIds[this.host.areaIndex]][k][0] == 1) {
                this.graphics.setColor(3133405);
                // A connector is a 10 by 10 square overdrawn with a 10 by 6 strip for horizontal
                // links or a 6 by 10 strip for vertical ones.
                this.graphics.fillRect(this.mapConnectors[this.areaMapIds[this.host.areaIndex]][k][1] + baseX, this.mapConnectors[this.areaMapIds[this.host.areaIndex]][k][2] + baseY, 10, 10);
                this.graphics.setColor(77113);
                this.graphics.fillRect(this.mapConnectors[this.areaMapIds[this.host.areaIndex]][k][1] + baseX, this.mapConnectors[this.areaMapIds[this.host.areaIndex]][k][2] + 2 + baseY, 10, 6);
            } else if (this.mapConnectors[this.areaMapIds[this.host.areaIndex]][k][0] == 0) {
                this.graphics.setColor(3133405);
                this.graphics.fillRect(this.mapConnectors[this.areaMapIds[this.host.areaIndex]][k][1] + baseX, this.mapConnectors[this.areaMapIds[this.host.areaIndex]][k][2] + baseY, 10, 10);
                this.graphics.setColor(77113);
                this.graphics.fillRect(this.mapConnectors[this.areaMapIds[this.host.areaIndex]][k][1] + 2 + baseX, this.mapConnectors[this.areaMapIds[this.host.areaIndex]][k][2] + baseY, 6, 10);
            }
        }

        this.graphics.setColor(16777215);

        for(int k = 0; k < this.mapLabels[this.areaMapIds[this.host.areaIndex]].length; ++k) {
            // Labels pair mapLabels[area][k] with mapLabelPos[area][k] and use anchor 20,
            // TOP|LEFT.
            this.graphics.drawString(this.mapLabels[this.areaMapIds[this.host.areaIndex]][k], this.mapLabelPos[this.areaMapIds[this.host.areaIndex]][k][0] + 25 + dx, this.mapLabelPos[this.areaMapIds[this.host.areaIndex]][k][1] + 30 + dy, 20);
        }

    }

    private void loadMiniGameAssets() {
        this.mapBackground = GameCanvas.loadImage("/saigou/saigou.png");
        byte[] data = loadBytes("/saigou/saigou.data");
        // readFrameParts and readFrameSets advance the shared readPos, so it is reset before each
        // blob and parts must be read before sets.
        this.readPos = 0;
        this.shopParts = this.readFrameParts(data);
        this.shopFrames = this.readFrameSets(data);
        this.battleImage = GameCanvas.loadImage("/npc/12.png");
        byte[] npcData = loadBytes("/npc/12.data");
        this.readPos = 0;
        this.effectFrames = this.readFrameParts(npcData);
        this.effectFrameMap = this.readFrameSets(npcData);
    }

    /**
     * Allocates fresh result, config and slot arrays, draws the picks, places three slots and
     * chooses how many rounds to aim for.
     */
    private void initCupRound() {
        this.swapPair = null;
        this.swapPair = new byte[2];
        this.miniConfig = null;
        this.miniConfig = new byte[][]{{-70, -16, 40}, {8, 13, 25}, {1, 1, 1}, {6, 4, 2}, {1}};
        this.miniSlots = null;
        this.miniSlots = new int[3][4];
        this.animStep = 0;
        byte[] picks = new byte[3];

        for(byte k = 0; k < picks.length; ++k) {
            // -1 marks a slot that received no pick; at levels 0 to 2 only picks[0] is drawn.
            picks[k] = -1;
        }

        // draw distinct values from the pool
        for(byte k = 0; k < this.miniConfig[2][this.miniLevel]; ++k) {
            picks[k] = this.miniConfig[4][GameCanvas.randomInt(this.miniConfig[4].length)];
            byte m = 0;

            // On a duplicate the pick is drawn again and the scan restarts from 0, so a pick
            // leaves this loop only once it differs from every earlier one.
            while (m < k) {
                if (picks[m] == picks[k]) {
                    picks[k] = this.miniConfig[4][GameCanvas.randomInt(this.miniConfig[4].length)];
                    m = 0;
                    continue;
                }
                ++m;
            }
        }

        // The last slot trades values with slot 0 or 1, e.g. {1,-1,-1} with swapIndex 0 becomes
        // {-1,-1,1}.
        byte swapIndex = (byte)GameCanvas.randomInt(2);
        byte last = picks[picks.length - 1];
        picks[picks.length - 1] = picks[swapIndex];
        picks[swapIndex] = last;

        for(int k = 0; k < 3; ++k) {
            this.miniSlots[k][0] = k;
            this.miniSlots[k][1] = picks[k];
            // Slot x is the offset plus 100: 30, 84 and 140.
            this.miniSlots[k][2] = this.miniConfig[0][k] + 100;
            this.miniSlots[k][3] = 106;
        }

        // The level is added both to the random bound and to the base, so higher levels raise the
        // target and widen its range.
        this.cardRow2 = (byte)(GameCanvas.randomInt(2 + this.miniLevel) + 2 + this.miniLevel);
        this.cardCol2 = 0;
    }

    // integer square root, two bits at a time
    private static int isqrt(int value) {
         // Negative input fails every comparison and returns 0.
         int root = 0;

            // Each step tests one base-4 digit, e.g. 10: at bit 4 value becomes 6 and root 4, at
            // bit 1 value becomes 1 and root (4 >> 1) + 1 = 3, giving 3.
            for(int bit = 1073741824; bit > 0; bit >>= 2) {
                if (value >= root + bit) {
                    value -= root + bit;
                    root = (root >> 1) + bit;
                } else {
                    root >>= 1;
                }
            }

            return root;

    }

    /**
     * Kinds 0 to 3 each parse one resource blob section by section; the read calls must follow the
     * blob's layout, since each advances readPos. Other kinds change nothing.
     */
    final void loadDataTables(int kind) {
        byte[] data;
        switch(kind) {
            case 0:
                data = this.readAllResource("zhujue");
                this.readPos = 0;
                this.enemyTypes = this.readBytes(data);
                this.growthRates = this.readByte2D(data);
                this.unitRaces = this.readBytes(data);
                this.expReward = this.readShorts(data);
                this.moneyReward = this.readShorts(data);
                this.expThreshold = this.readInts(data);
                this.heroFrames = this.readShort2D(data);
                this.magicStats = this.readShort3D(data);
                this.unitNames = this.readStrings(data);
                break;
            case 1:
                data = this.readAllResource("magic/magic");
                this.readPos = 0;
                this.magicAnims = this.readShort3D(data);
                this.skillTable = this.readByte4D(data);
                this.unitSpells = this.readByte2D(data);
                this.magicCosts = this.readBytes(data);
                this.magicRanges = this.readBytes(data);
                this.skillCosts = this.readShort2D(data);
                this.effectMultipliers = this.readShort2D(data);
                this.magicTexts = this.readStringTable(data);
                this.magicNames = this.readStrings(data);
                break;
            case 2:
                data = this.readAllResource("item/item");
                this.readPos = 0;
                this.recipes = this.readByte3D(data);
                this.recipeIds = this.readByte2D(data);
                this.itemPrices = this.readInt2D(data);
                this.itemNames = this.readStringTable(data);
                this.itemDescriptions = this.readStringTable(data);
                break;
            case 3:
                data = this.readAllResource("zhuangbei/zhuangbei");
                this.readPos = 0;
                this.equipSlots = this.readBytes(data);
                this.equipTypes = this.readBytes(data);
                this.equipLevels = this.readBytes(data);
                this.itemStats = this.readInt2D(data);
                break;
            default:
                break;
        }

    }

    // draws the text with a one-pixel outline
    static void drawOutlinedText(String text, int x, int y, int outlineColor, int textColor, int anchorIndex)

    {
    	  // 36 is BOTTOM|LEFT and 17 is TOP|HCENTER in the Graphics anchor constants.
    	  int[] anchors = new int[]{36, 17};
          // Four copies shifted one pixel left, right, up and down form the outline before the
          // text is drawn on top in its own colour.
          graphics.setColor(outlineColor);
          graphics.drawString(text, x - 1, y, anchors[anchorIndex]);
          graphics.drawString(text, x + 1, y, anchors[anchorIndex]);
          graphics.drawString(text, x, y - 1, anchors[anchorIndex]);
          graphics.drawString(text, x, y + 1, anchors[anchorIndex]);
          graphics.setColor(textColor);
          graphics.drawString(text, x, y, anchors[anchorIndex]);
    }

    public final void drawLabel(String text, int x, int y, int fg, int bg, int align, Graphics g) {
        // The box is 16 pixels per character plus 16, e.g. 80 for four characters, at a fixed y of
        // 184. The text is centred horizontally in it.
        drawFrame(x, 184, (text.length() << 4) + 16, 24);
        g.setColor(0);
        g.drawString(text, x + ((text.length() << 4) + 16) / 2, 188, 17);
    }

   // Full-screen picture and the bar's frame of the loading screen (canvas state 21); on a new
   // game loadingImage then holds the opening's second picture.
   Image loadingScreen;
   Image loadingImage;
   /**
    * Battle backdrop names: a battle loads /bj/backdropNames[host.backdropIndex].png.
    */
   String[] backdropNames;
   /**
    * 0 until the first-battle tutorial (state 20) has run; GameLoader reads its lines only while 0.
    */
   byte tutorialShown;

   final void clearKeyPending() {
      GameCanvas.keyPending = false;
   }

   final void initBackdropNames() {
      this.backdropNames = new String[]{"0", "1", "2"};
   }

   // Buy screen (-121) of the tab's goods; shopOrigin 1 returns to the shop front, 0 (set by the
   // battle ring after this call) to the battle.
   final void openBuyScreen() {
      this.state = -121;
      this.phase = 0;
      this.quantity = 0;
      this.cursorIndex = 0;
      this.scrollTop = 0;
      this.visibleRows = 3;
      this.shopOrigin = 1;
      this.showItemDialog(0, this.tabIndex);
   }

   // Sell screen (-119) on its item tab; the shop's tab is kept in savedTab until it closes.
   final void openSellScreen() {
      this.savedTab = this.tabIndex;
      this.tabIndex = 0;
      this.state = -119;
      this.phase = 0;
      this.quantity = 0;
      this.cursorIndex = 0;
      this.scrollTop = 0;
      this.visibleRows = 3;
      if(this.itemLists[0].size() > 0) {
         this.showItemDialog(((int[])this.itemLists[0].elementAt(0))[0], 0);
      }
   }

   // Forge (tab 2) or sewing (tab 3) recipes (-82).
   final void openCraftMenu() {
      this.craftKind = (byte)(this.tabIndex - 2);
      this.state = -82;
      this.phase = 0;
      this.quantity = 0;
      this.cursorIndex = 0;
      this.scrollTop = 0;
      this.visibleRows = 3;
   }

   // Area, hero x, hero y and facing of a continue, kept until the new Host takes them.
   int[] savedPlace;

   // The third loader of a continue (GameLoader mode 3): gold and the field position.
   final void loadGoldAndPlace() {
      Vector place = this.loadItemList(19);
      // With no save (a lost fight's continue) the record reads empty: gold and place stay.
      if(place.size() == 3) {
         int[] first = (int[])place.elementAt(0);
         int[] hero = (int[])place.elementAt(1);
         this.gold = first[0];
         this.savedPlace = new int[]{first[1], hero[0], hero[1], ((int[])place.elementAt(2))[0]};
      }
   }

   // The command ring for actorIndex, turned to its first command.
   final void openCommandRing() {
      this.state = -70;
      this.hoverIndex = 0;
      this.ringCommand = 0;
   }

   // Called by GameCanvas once a frame in canvas state 30, before the repaint.
   final void update() {
      switch(this.state) {
      case -10:
         this.host.update();
         break;
      case 100:
         this.updateSave();
         break;
      case -92:
      case -91:
         this.updateMiniGame();
         break;
      case -69:
         this.updateStory();
         break;
      case -51:
      case -89:
      case 20:
      case 21:
         this.updateBattleActions();
         break;
      case -30:
      case -70:
      case -72:
      case -85:
      case -73:
      case -86:
      case -87:
      case -93:
      case 50:
      case -15:
      case -71:
      case -23:
      case -40:
      case -22:
      case -41:
      case 40:
         this.updateBattle();
         break;
      }
   }

   // Paints the whole screen for the current state; GameCanvas calls it in canvas state 30.
   final void draw(Graphics g) {
      graphics = g;
      directGraphics = DirectUtils.getDirectGraphics(g);
      switch(this.state) {
      case -10:
         this.drawField();
         break;
      case 110:
      case 111:
      case -88:
      case -26:
      case -76:
      case -80:
      case -75:
         this.drawMenus();
         break;
      case -19:
      case -121:
      case -119:
      case -82:
      case 100:
      case -126:
         this.drawShops();
         break;
      case -92:
      case -91:
         this.drawMiniGame();
         break;
      case -79:
      case 25:
      case -40:
      case -22:
      case -69:
      case 98:
         this.drawStory();
         break;
      case -51:
      case -89:
      case 20:
      case 21:
         this.drawBattleActions();
         break;
      case -30:
      case -70:
      case -72:
      case -85:
      case -73:
      case -86:
      case -87:
      case -93:
      case 50:
      case -15:
      case -71:
      case -23:
      case -41:
      case 40:
         this.drawBattle();
         break;
      }

      if(this.messageTimer > 0) {
         this.drawCanvasMessage();
      }
   }

   // -- the field (state -10) --
   private void drawField() {
      if(this.host.inOpening) {
         // The opening: its text over /kaitou/0.png and, below, /kaitou/1.png.
         this.drawBackground();
         graphics.drawImage(this.loadingImage, 0, 104, 20);
         this.host.scroller.draw(graphics);
         return;
      }

      this.host.refresh(graphics);
      if(this.host.talker != null) {
         this.drawFrame(0, 146, 176, 62);
         this.host.scroller.draw(graphics);
      }
   }

   // -- the save (state 100): the system menu's (activeTab 0) and the inn's (activeTab 1) --
   private void updateSave() {
      // Confirmed (phase 1): each record the continue loaders read, then the flag of record 2.
      if(this.phase == 1) {
         this.saveIntArrays(this.itemLists[0], 3);
         this.saveIntArrays(this.itemLists[1], 4);
         this.saveIntArrays(this.itemLists[2], 5);
         this.saveIntArrays(this.itemLists[3], 6);
         this.saveShortGrid(this.spellLevels, 7);
         this.saveByteArray(this.levelLinks[0], 8);
         this.saveByteArray(this.levels, 9);
         this.saveShortGrid(this.savedPools, 10);
         this.saveShortArray(this.experience, 11);
         this.saveIntGrid(this.baseStats, REC_ARR_INT);
         this.saveShortGrid(this.equipItems, 13);
         this.saveByteArray(this.skillLevels, 14);
         this.saveIntArrays(this.itemLists[5], 15);
         this.saveIntArrays(this.itemLists[6], 16);
         this.saveByteArray(this.portraitIndices, 17);
         this.saveShortGrid(this.bonusMultipliers, 18);
         // Record 19, read by loadGoldAndPlace: {gold, area}, {hero x, hero y}, {facing, 0}.
         Vector place = new Vector();
         place.addElement(new int[]{this.gold, this.host.areaIndex});
         place.addElement(new int[]{this.host.heroX, this.host.heroY});
         place.addElement(new int[]{this.host.facing, 0});
         this.saveIntArrays(place, 19);
         this.panel.saveFlags[0] = 1;
         this.saveByteArray(this.panel.saveFlags, 2);
         // The system menu goes back to the field; the inn goes on to its stay, as -7 does.
         if(this.activeTab == 1) {
            this.state = -126;
            this.phase = 0;
         } else {
            this.returnToField();
            this.showText("\u4fdd\u5b58\u6210\u529f");
         }
      }
   }

   // -- field menus: 110, 111, -88, -26 and the lists -76, -80, -75 --
   private void drawMenus() {
      // The lists of a battle and its ally picker lie over the battle, the rest over the field.
      if(this.state == -75 || this.state == -76 && this.listMode == 0 || this.state == -80 && this.menuMode == 0) {
         this.drawBattleScene();
      } else {
         this.host.refresh(graphics);
      }

      switch(this.state) {
      case 110:
         this.drawPauseMenu();
         break;
      case 111:
      case -88:
         this.drawStatusPanel();
         this.drawEquipNames(this.host.party[this.host.activeSlot]);
         // The slot cursor frames the row of slot quantity.
         if(this.state == -88) {
            graphics.setColor(150624);
            graphics.drawRect(57, 102 + this.quantity * 19, 112, 19);
         }
         break;
      case -26:
         graphics.drawImage(this.background, 0, 0, 20);
         this.drawFrame(6, 6, 164, 100);
         this.drawItemList(this.itemLists, 4, 88, 48, this.visibleRows, this.scrollTop, this.cursorIndex, this.itemNames[2], "");
         // Only the necklace slot describes its entries.
         if(this.quantity == 3 && (((int[])this.itemLists[4].elementAt(this.cursorIndex))[0] != 0 || this.equipItems[this.equipSide][3] != 0)) {
            this.drawFrame(6, 108, 164, 60);
            this.host.scroller.draw(graphics);
         }
         break;
      case -76:
         String[] tabs = new String[]{"道具", "材料"};
         this.drawFrame(6, 6, 164, 100);
         graphics.setColor(0);
         graphics.drawString(tabs[this.itemTab], 88, 16, 17);
         if(this.phase == 0) {
            this.drawSelectArrows(1, 60, 18, 116, 18);
            this.drawDigitText(graphics, 67, 21, String.valueOf(4));
            this.drawDigitText(graphics, 115, 21, String.valueOf(6));
         }

         this.drawItemList(this.itemLists, this.itemTab, 88, 48, this.visibleRows, this.scrollTop, this.cursorIndex, this.itemNames[this.itemTab], "没有任何" + tabs[this.itemTab]);
         if(this.itemLists[this.itemTab].size() > 0) {
            this.drawFrame(6, 108, 164, 60);
            this.host.scroller.draw(graphics);
         }

         if(this.listMode == 1 && this.phase == 1) {
            this.drawMemberPicker();
         }
         break;
      case -80:
         this.drawFrame(6, 6, 164, 100);
         this.drawItemList(this.itemLists, 3, 88, 48, this.visibleRows, this.scrollTop, this.cursorIndex, this.magicNames, "没有任何法术");
         if(this.itemLists[3].size() > 0) {
            this.drawFrame(6, 108, 164, 60);
            this.host.scroller.draw(graphics);
         }

         if(this.menuMode == 1 && this.phase == 1) {
            this.drawMemberPicker();
         }
         break;
      case -75:
         // The finger points at the ally allyTarget.
         graphics.drawImage(this.fingerImage, this.unitPositions[this.allyTarget][0], this.unitPositions[this.allyTarget][1] - 24, 33);
         break;
      }

      this.drawSoftKeys(0);
   }

   // The field lists' member picker: the party's portraits with HP and MP, member quantity framed.
   private void drawMemberPicker() {
      this.drawFrame(24, 40, 128, 12 + this.host.party.length * 44);

      for(int i = 0; i < this.host.party.length; ++i) {
         int unit = this.host.party[i];
         graphics.drawImage(this.slotImages[unit], 32, 46 + i * 44, 20);
         graphics.setColor(0);
         graphics.drawString(this.host.unitNames[unit], 80, 46 + i * 44, 20);
         graphics.drawString(this.statLabels[0], 80, 60 + i * 44, 20);
         graphics.drawString(this.statLabels[1], 80, 72 + i * 44, 20);
         this.drawDigitText(graphics, 100, 64 + i * 44, this.unitStats2[unit][0] + "/" + this.unitStats2[unit][1]);
         this.drawDigitText(graphics, 100, 76 + i * 44, this.unitStats2[unit][2] + "/" + this.unitStats2[unit][3]);
      }

      graphics.setColor(150624);
      graphics.drawRect(28, 43 + this.quantity * 44, 120, 43);
   }

   // -- shops, forge, sewing, the inn and the save prompt: -19, -121, -119, -82, 100, -126 --
   private void drawShops() {
      // the buy screen opened from the battle ring draws over the battle
      if(this.state == -121 && this.shopOrigin == 0) {
         this.drawBattleScene();
      } else {
         this.host.refresh(graphics);
      }

      switch(this.state) {
      case -19:
         // drawMenu marks pendingAction; the shop front moves menuIndex
         this.pendingAction = this.menuIndex;
         this.drawMenu(0, 0, 0);
         this.drawSoftKeys(0);
         break;
      case -121:
         {
            int itemId = this.buyItemId();
            this.drawFrame(0, 0, 176, 191);
            graphics.setColor(6948);
            graphics.drawString(new String[]{"购买道具", "购买材料"}[this.tabIndex], 88, 10, 17);
            this.drawShopList(this.tabIndex, 0, 0, this.visibleRows, this.scrollTop, this.cursorIndex, this.itemNames);
            this.host.scroller.draw(graphics);
            this.drawGold();
            switch(this.phase) {
            case 1:
               this.drawNotice("购买数量  " + this.quantity, "共需" + this.itemPrices[this.tabIndex][itemId] * this.quantity);
               this.drawSelectArrows(1, 34, 80, 142, 80);
               break;
            case 2:
               this.drawNotice("确定购买" + this.itemNames[this.tabIndex][itemId], this.quantity + "个?");
               break;
            case 3:
               this.drawNotice("购买成功", "获得" + this.itemNames[this.tabIndex][itemId] + this.quantity + "个");
               break;
            }
            this.drawSoftKeys(this.phase == 3?1:0);
         }
         break;
      case -119:
         {
            String[] kindNames = new String[]{"道具", "材料", "装备"};
            this.drawFrame(0, 0, 176, 191);
            for(int i = 0; i < kindNames.length; ++i) {
               if(i == this.tabIndex) {
                  drawOutlinedText(kindNames[i], 40 + i * 48, 10, 150624, 62975, 1);
               } else {
                  graphics.setColor(6948);
                  graphics.drawString(kindNames[i], 40 + i * 48, 10, 17);
               }
            }

            this.drawSelectArrows(1, 10, 12, 166, 12);
            this.drawBagList(this.itemLists, this.tabIndex, 0, 0, this.visibleRows, this.scrollTop, this.cursorIndex, this.itemNames);
            this.drawGold();
            if(this.phase > 0) {
               int[] entry = (int[])this.itemLists[this.tabIndex].elementAt(this.cursorIndex);
               switch(this.phase) {
               case 1:
                  this.drawNotice("出售数量  " + this.quantity + "/" + entry[1], "可得" + this.itemPrices[this.tabIndex][entry[0]] / 4 * this.quantity);
                  this.drawSelectArrows(1, 34, 80, 142, 80);
                  break;
               case 2:
                  this.drawNotice("确定出售" + this.itemNames[this.tabIndex][entry[0]], this.quantity + "个?");
                  break;
               case 3:
                  this.drawNotice("出售成功", "获得银子" + this.itemPrices[this.tabIndex][entry[0]] / 4 * this.quantity);
                  break;
               }
            }
            this.drawSoftKeys(this.phase == 3?1:0);
         }
         break;
      case -82:
         {
            int itemId = this.recipeIds[this.craftKind][this.cursorIndex];
            this.drawFrame(0, 0, 176, 191);
            graphics.setColor(6948);
            graphics.drawString(new String[]{"锻  造", "缝  纫"}[this.craftKind], 88, 10, 17);
            this.drawForgeList(this.craftKind, 0, 0, this.visibleRows, this.scrollTop, this.cursorIndex, this.recipeIds);
            switch(this.phase) {
            case 1:
               this.drawNotice("材料齐备", new String[]{"确定锻造", "确定缝制"}[this.craftKind] + this.itemNames[2][itemId] + "?");
               break;
            case 2:
               this.drawNotice("获得" + this.itemNames[2][itemId], "是否马上装备?");
               break;
            case 3:
               // the member picker: a portrait for each party member
               this.drawFrame(18, 56, 140, 100);
               graphics.setColor(0);
               graphics.drawString("装备给谁?", 88, 62, 17);
               for(int i = 0; i < this.host.party.length; ++i) {
                  int x = 88 - (this.host.party.length - 1) * 25 + i * 50;
                  if(i == this.quantity) {
                     graphics.setColor(16711680);
                     graphics.drawRect(x - 22, 80, 43, 43);
                  }

                  // the key code loads the portraits just after it enters phase 3
                  if(this.slotImages != null && this.slotImages[this.host.party[i]] != null) {
                     graphics.drawImage(this.slotImages[this.host.party[i]], x, 82, 17);
                  }
                  graphics.setColor(0);
                  graphics.drawString(this.host.unitNames[this.host.party[i]], x, 128, 17);
               }
               break;
            case 4:
               this.drawNotice("装备成功", this.itemNames[2][itemId]);
               break;
            }
            this.drawSoftKeys(this.phase == 4?1:0);
         }
         break;
      case 100:
         if(this.phase != 0) {
            this.drawNotice("正在保存", "请稍候");
         } else if(this.activeTab == 1) {
            this.drawNotice("客官要先保存游戏吗?", "5键保存，右键住店");
            this.drawSoftKeys(0);
         } else {
            this.drawNotice("是否保存游戏?", "5键保存，右键返回");
            this.drawSoftKeys(0);
         }
         break;
      case -126:
         this.drawGold();
         switch(this.phase) {
         case 0:
            this.drawNotice("住店一晚500两银子", "5键住店，右键离开");
            this.drawSoftKeys(0);
            break;
         case 1:
            this.drawNotice("一夜好睡", "体力法力全部恢复");
            this.drawSoftKeys(1);
            break;
         case 2:
            this.drawNotice("您的银子不够", "");
            this.drawSoftKeys(1);
            break;
         }
         break;
      }
   }

   // A framed box in the middle of the screen with two centred lines.
   private void drawNotice(String line1, String line2) {
      this.drawFrame(8, 66, 160, 56);
      graphics.setColor(0);
      graphics.drawString(line1, 88, 74, 17);
      graphics.drawString(line2, 88, 96, 17);
   }

   // The party's gold, bottom right of a shop screen.
   private void drawGold() {
      graphics.drawImage(this.coinImage, 100, 186, 36);
      this.drawDigitText(graphics, 124, 178, String.valueOf(this.gold));
   }

   // -- the betting games: -92 cups, -91 dog race --
   private void updateMiniGame() {
      // Both games stand still while a message is open.
      if(this.messageTimer > 0) {
         return;
      }

      // Refused for want of gold: back to the field as the right soft key leaves.
      if(this.phase == 10) {
         this.returnToField();
         this.frameCounter = 0;
         this.battleImage = null;
         this.effectFrames = null;
         this.effectFrameMap = null;
         this.fingerImage = null;
         return;
      }

      if(this.state == -92) {
         switch(this.phase) {
         // The cups stand lifted over the ball while betChoice counts down from 40.
         case 1:
            if(--this.betChoice == 0) {
               this.swapCount = 0;
               this.animStep = 0;
               this.phase = 2;
            }
            break;
         // Shuffle: miniConfig[1][miniLevel] swaps (swapCount) of the two cups in swapPair,
         // each over miniConfig[3][miniLevel] frames (animStep); then the pick.
         case 2:
            if(this.animStep == 0) {
               this.swapPair[0] = (byte)GameCanvas.randomInt(3);
               this.swapPair[1] = (byte)((this.swapPair[0] + 1 + GameCanvas.randomInt(2)) % 3);
            }

            int a = this.swapPair[0];
            int b = this.swapPair[1];
            int dx = this.miniConfig[0][b] - this.miniConfig[0][a];
            if(++this.animStep < this.miniConfig[3][this.miniLevel]) {
               this.miniSlots[a][2] = this.miniConfig[0][a] + 100 + dx * this.animStep / this.miniConfig[3][this.miniLevel];
               this.miniSlots[b][2] = this.miniConfig[0][b] + 100 - dx * this.animStep / this.miniConfig[3][this.miniLevel];
               break;
            }

            // The two cups have traded places: their contents trade rows, the x returns to the slot.
            int ball = this.miniSlots[a][1];
            this.miniSlots[a][1] = this.miniSlots[b][1];
            this.miniSlots[b][1] = ball;
            this.miniSlots[a][2] = this.miniConfig[0][a] + 100;
            this.miniSlots[b][2] = this.miniConfig[0][b] + 100;
            this.animStep = 0;
            if(++this.swapCount == this.miniConfig[1][this.miniLevel]) {
               this.phase = 3;
            }
            break;
         // Reveal for 20 frames (revealTimer); cardRow2 rounds (cardCol2) shuffle again, then each
         // hit pays back 100 and hitting every round raises miniLevel for the next game.
         case 4:
            if(++this.revealTimer < 20) {
               break;
            }

            this.revealTimer = 0;
            if(++this.cardCol2 < this.cardRow2) {
               this.swapCount = 0;
               this.phase = 2;
               break;
            }

            this.goldBonus = this.hitCount * 100;
            this.gold += this.goldBonus;
            if(this.hitCount == this.cardRow2 && this.miniLevel < 2) {
               ++this.miniLevel;
            }

            if(this.hitCount > 0) {
               this.showText("猜中" + this.hitCount + "次,赢得" + this.goldBonus);
            } else {
               this.showText("一次也没猜中");
            }

            this.phase = 6;
            break;
         default:
            break;
         }
         return;
      }

      switch(this.phase) {
      // After frameCounter frames the dogs run: each moves its speed plus its state [1] (1 while
      // running) and draws a new speed when its state [0] counts down from 10. The one furthest
      // past 130 wins (cupIndex).
      case 4:
         if(this.frameCounter > 0) {
            --this.frameCounter;
            break;
         }

         short[] pos = new short[]{this.firstDogX, this.secondDogX, this.thirdDogX};
         byte[] speed = new byte[]{this.firstDogSpeed, this.cardRow2, this.thirdDogSpeed};
         for(int i = 0; i < 3; ++i) {
            pos[i] = (short)(pos[i] + speed[i] + this.dogStates[i][1]);
            if(--this.dogStates[i][0] == 0) {
               this.dogStates[i][0] = 10;
               speed[i] = (byte)nextRandom(3);
            }

            if(pos[i] >= 130 && (this.phase == 4 || pos[i] > pos[this.cupIndex])) {
               this.cupIndex = (short)i;
               this.phase = 5;
            }
         }

         this.firstDogX = pos[0];
         this.secondDogX = pos[1];
         this.thirdDogX = pos[2];
         this.firstDogSpeed = speed[0];
         this.cardRow2 = speed[1];
         this.thirdDogSpeed = speed[2];
         this.firstDogFrame = (byte)((this.firstDogFrame + 1) % 4);
         this.cardCol2 = (byte)((this.cardCol2 + 1) % 4);
         this.thirdDogFrame = (byte)((this.thirdDogFrame + 1) % 4);
         break;
      // The dogs stop and the winner is told.
      case 5:
         for(int i = 0; i < 3; ++i) {
            this.dogStates[i][1] = 0;
         }

         this.showText((this.cupIndex + 1) + "号小狗获胜");
         this.phase = 6;
         break;
      // A right bet is paid twice the stake.
      case 6:
         if(this.betChoice == this.cupIndex) {
            this.goldBonus = (100 + this.cursorIndex * 100) * 2;
            this.gold += this.goldBonus;
            this.showText("恭喜您赢得" + this.goldBonus);
         } else {
            this.showText("很遗憾,您输了");
         }

         this.phase = 7;
         break;
      default:
         break;
      }
   }

   private void drawMiniGame() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      // the board
      drawShortFrame(graphics, this.mapBackground, this.shopParts, this.shopFrames, 0, 88, 96, 0);
      drawOutlinedText("金钱 " + this.gold, 8, 30, 0, 16777215, 0);
      // The prompt of a phase that waits for keys; the right soft key works where keys is 0.
      String prompt = null;
      int keys = 0;
      if(this.state == -92) {
         // Lifted cups show the ball while it is shown (1) and revealed (4).
         for(int k = 0; k < 3; ++k) {
            if(this.phase == 1 || this.phase == 4) {
               if(this.miniSlots[k][1] == 1) {
                  drawShortFrame(graphics, this.mapBackground, this.shopParts, this.shopFrames, 3, this.miniSlots[k][2], this.miniSlots[k][3], 0);
               }

               drawShortFrame(graphics, this.mapBackground, this.shopParts, this.shopFrames, 2, this.miniSlots[k][2], this.miniSlots[k][3], 0);
            } else {
               drawShortFrame(graphics, this.mapBackground, this.shopParts, this.shopFrames, 1, this.miniSlots[k][2], this.miniSlots[k][3], 0);
            }
         }

         if(this.phase == 3 || this.phase == 4) {
            graphics.drawImage(this.fingerImage, this.miniSlots[this.cupIndex][2], 110, 17);
         }

         drawOutlinedText("第" + Math.min(this.cardCol2 + 1, this.cardRow2) + "/" + this.cardRow2 + "局 猜中" + this.hitCount, 96, 30, 0, 16777215, 0);
         if(this.phase == 0) {
            prompt = "100金钱一局,开始?";
         } else if(this.phase == 3) {
            prompt = "球在哪个杯子下?";
            keys = 1;
         } else if(this.phase == 6) {
            prompt = "再玩一局?";
         }
      } else {
         short[] pos = new short[]{this.firstDogX, this.secondDogX, this.thirdDogX};
         byte[] frame = new byte[]{this.firstDogFrame, this.cardCol2, this.thirdDogFrame};
         for(int i = 0; i < 3; ++i) {
            drawShortFrame(graphics, this.mapBackground, this.shopParts, this.shopFrames, 4, 8, 66 + i * 20, 0);
         }

         drawShortFrame(graphics, this.mapBackground, this.shopParts, this.shopFrames, 5, 150, 66, 0);
         // Stopped dogs stand (frame 4); the bet dog's lane is framed.
         for(int i = 0; i < 3; ++i) {
            drawShortFrame(graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.dogStates[i][1] == 0 ? 4 : frame[i], 20 + pos[i], 84 + i * 20, 0);
            graphics.setColor(16777215);
            graphics.drawString(String.valueOf(i + 1), 10, 68 + i * 20, 20);
         }

         if(this.phase > 0) {
            graphics.setColor(16776960);
            graphics.drawRect(8, 66 + this.betChoice * 20, 159, 19);
         }

         String stake = (this.betChoice + 1) + "号 下注" + (100 + this.cursorIndex * 100);
         if(this.phase == 0) {
            prompt = "下注赛狗?";
         } else if(this.phase == 1) {
            prompt = "选择小狗";
            keys = 1;
         } else if(this.phase == 2) {
            prompt = stake;
            keys = 1;
            this.drawSelectArrows(1, 30, 162, 146, 162);
         } else if(this.phase == 3) {
            prompt = stake + " 确定?";
         } else if(this.phase == 7) {
            prompt = "再赛一场?";
         }
      }

      if(prompt != null) {
         drawOutlinedText(prompt, 88, 160, 0, 16777215, 1);
         this.drawSoftKeys(keys);
      }
   }

   // -- quest log -79, area map 25, field level-ups -40/-22, ending -69, pause 98 --
   private void updateStory() {
      // The ending's lines roll for 260 frames.
      if(this.frameCounter < 260) {
         ++this.frameCounter;
      }
   }

   private void drawStory() {
      switch(this.state) {
      case -79:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         this.drawFrame(7, 4, 162, 76);
         graphics.setColor(0);
         graphics.drawString(this.pageFlag == 0 ? "主线任务" : "支线任务", 88, 8, 17);
         this.drawSelectArrows(1, 40, 10, 136, 10);
         this.drawFrame(7, 84, 162, 66);
         this.drawItemList(this.itemLists, this.pageFlag == 0 ? 6 : 5, 88, 26, this.visibleRows, this.scrollTop, this.cursorIndex, this.questNames, "暂无任务");
         if(this.itemLists[this.pageFlag == 0 ? 6 : 5].size() > 0) {
            this.host.scroller.draw(graphics);
         }

         this.drawSoftKeys(2);
         break;
      case 25:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         this.drawMap(this.scrollX, this.scrollY);
         break;
      // The message stays on screen after it has closed, until its key.
      case -40:
      case -22:
         this.host.refresh(graphics);
         if(this.messageTimer == 0) {
            this.drawBanner(this.panel.dialogText);
         }
         break;
      case -69:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         graphics.setColor(16777215);
         // The lines roll up through the window from y 30 to 180, one pixel a frame.
         graphics.setClip(0, 30, 176, 150);
         for(int i = 0; i < this.endingLines.length; ++i) {
            graphics.drawString(this.endingLines[i], 88, 204 + i * 24 - this.frameCounter, 17);
         }

         graphics.setClip(0, 0, 176, 208);
         break;
      case 98:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         this.drawFrame(15, 80, 146, 22);
         graphics.setColor(0);
         graphics.drawString("游戏暂停，按0键返回", 88, 84, 17);
         break;
      }
   }

   // The quest log (-79) on the main quests, as its keys open that page: last entry selected.
   final void openQuestLog() {
      this.loadQuestData(0);
      this.pageFlag = 0;
      this.scrollTop = 0;
      this.cursorIndex = 0;
      this.visibleRows = 2;
      if(this.itemLists[6].size() > 1) {
         this.cursorIndex = this.itemLists[6].size() - 1;
         this.scrollTop = this.cursorIndex - this.visibleRows + 1;
      }

      if(this.itemLists[6].size() > 0) {
         this.host.scroller = new TextScroller(this.host, this.questDescriptions[((int[])this.itemLists[6].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
         this.host.scroller.setLinesPerPage(4);
      }

      this.state = -79;
   }

   // The map of the hero's region (25): its tables come from block areaMapIds[areaIndex] of /4.
   final void openAreaMap() {
      byte map = this.areaMapIds[this.host.areaIndex];
      byte[] data = this.readDataBlock(map);
      this.mapRooms = new short[6][][];
      this.mapConnectors = new short[6][][];
      this.mapLabels = new String[6][];
      this.mapLabelPos = new short[6][][];
      this.mapLinks = new short[6][];
      // Rooms {area, x, y, w, h}, connectors {1 horizontal / 0 vertical, x, y}, labels, their
      // places {x, y}, and the room pairs each connector joins.
      this.readPos = 0;
      this.mapRooms[map] = this.readShort2D(data);
      this.mapConnectors[map] = this.readShort2D(data);
      this.mapLabels[map] = this.readStrings(data);
      this.mapLabelPos[map] = this.readShort2D(data);
      this.mapLinks[map] = this.readShorts(data);
      this.scrollX = 0;
      this.scrollY = 0;
      this.state = 25;
   }

   // Experience from a field event; each level-up (-40) and learned spell (-22) is shown in turn.
   final void openLevelUps(int exp) {
      this.expGain = exp;
      this.grantExperience();
      if(this.levelUpIds.length > 0) {
         this.state = -40;
         this.levelUpIndex = 0;
         this.phase = 0;
         this.frameCounter = 0;
         this.showText(this.host.unitNames[this.levelUpIds[this.levelUpIndex]] + " 升到 " + this.levels[this.levelUpIds[this.levelUpIndex]] + " 级");
      }
   }

   // The ending (-69) after the last fight: the closing text rolls for 260 frames.
   final void openEnding() {
      this.state = -69;
      this.frameCounter = 0;
   }

   // -- battle actions: -51, -89, tutorial 20, intro 21 --
   private void updateBattleActions() {
      switch(this.state) {
      // What runTurn leaves to this state. Phase 1: the item, escape or defence of currentUnit;
      // phase 10: the end-of-round status pass. Numbers rise for ten frames, then the next unit.
      case -51:
         if(this.phase == 1) {
            if(this.frameCounter == 0) {
               switch(this.unitStats[this.currentUnit][4]) {
               case 3:
                  this.bonusValues = new int[this.unitCount];
                  this.unitStats[this.currentUnit][11] = 0;
                  // Items 10 and 11 act on the whole party, the others on the chosen member.
                  if(this.unitStats[this.currentUnit][5] == 10 || this.unitStats[this.currentUnit][5] == 11) {
                     for(int i = 0; i < this.partySize; ++i) {
                        this.applyItemEffect(this.unitStats2, i, this.unitStats[this.currentUnit][5], 1);
                     }
                  } else {
                     this.applyItemEffect(this.unitStats2, this.unitStats[this.currentUnit][2], this.unitStats[this.currentUnit][5], 1);
                  }
                  break;
               // Escape succeeds on one roll in two and ends the battle as its victory does.
               case 4:
                  if(GameCanvas.randomInt(2) == 0) {
                     this.returnReservedItems();
                     if(this.unitStats[0][0] == 2) {
                        this.host.party[0] = 0;
                     }

                     this.updateSavedLifeMana(0, 1);
                     this.returnToField();
                     this.panel.frameDelay = 65;
                     this.panel.startMusic(this.host.areaTracks[this.host.areaIndex]);
                     this.releaseImages();
                     return;
                  }

                  this.showText("逃跑失败");
                  this.state = -93;
                  return;
               // The defence was raised when the command was given; the round reset lowers it.
               case 5:
                  this.state = -93;
                  return;
               }
            }
         } else if(this.phase == 10 && this.frameCounter == 0) {
            // Poison takes its amount from every living unit that carries it.
            this.poisonPending = false;
            for(int i = 0; i < this.aliveIndices.length; ++i) {
               if(this.unitStatusEffects[this.aliveIndices[i]][1][1] != 0) {
                  this.unitStats2[this.aliveIndices[i]][0] -= this.unitStatusEffects[this.aliveIndices[i]][0][1];
                  if(this.unitStats2[this.aliveIndices[i]][0] < 0) {
                     this.unitStats2[this.aliveIndices[i]][0] = 0;
                  }
               }
            }
         }

         if(++this.frameCounter == 10) {
            // Units left without life fall (sequence 4); its end in advanceEffect goes on to -93.
            byte falling = 0;
            for(int i = 0; this.phase == 10 && i < this.aliveIndices.length; ++i) {
               if(this.unitStats2[this.aliveIndices[i]][0] <= 0) {
                  GameData.unitAnimStates[0][this.unitStats[this.aliveIndices[i]][3]][0] = 0;
                  this.unitStats[this.aliveIndices[i]][1] = 4;
                  ++falling;
               }
            }

            if(falling == 0) {
               this.state = -93;
            }
         }
         break;
      // The transformation: unit 0 plays sequence 6 for frameCounter frames, then stands as unit
      // 2 (the /mon/2 slot at unitCount) with full life and mana, and gives her command again.
      case -89:
         if(--this.frameCounter == 0) {
            this.host.party[0] = 2;
            this.unitStats[0][0] = 2;
            this.unitStats[0][1] = 0;
            this.unitStats[0][3] = (byte)this.unitCount;
            GameData.unitAnimStates[0][this.unitCount][0] = 0;
            this.unitStats2[0][0] = this.unitStats2[0][1];
            this.unitStats2[0][2] = this.unitStats2[0][3];
            this.unitStats2[0][6] = this.unitRaces[2];
            this.openCommandRing();
         }
         break;
      // The tutorial shows the line of its step once the ring (phase 0) or the target (phase 2)
      // is in place; the keys turn the lines.
      case 20:
         ++this.frameCounter;
         if(this.phase == 0 || this.phase == 2) {
            this.host.scroller = new TextScroller(this.host, this.dialogLines[this.tutorialStep], false, 0, 98, 172);
            this.host.scroller.setLinesPerPage(2);
            ++this.phase;
         }

         if(this.phase == 3 && this.animCol < this.markSequences[this.comboState].length - 1) {
            ++this.animCol;
         }
         break;
      case 21:
         if(this.phase == 0) {
            this.host.scroller = new TextScroller(this.host, this.introText, false, 0, 98, 172);
            this.host.scroller.setLinesPerPage(2);
            this.phase = 1;
         }
         break;
      }
   }

   private void drawBattleActions() {
      this.drawBattleScene();
      switch(this.state) {
      case -51:
         this.drawActionNumbers();
         break;
      case -89:
         graphics.drawImage(this.changeImage, this.unitPositions[0][0], this.unitPositions[0][1], 33);
         break;
      case 20:
      case 21:
         if(this.state == 20 && this.phase < 2) {
            this.drawOrbitRing();
         } else if(this.state == 20) {
            this.drawTargetMark();
         }

         // Until update makes its line (phase 0) the scroller is the last text shown elsewhere.
         if(this.phase > 0) {
            this.drawFrame(2, 96, 172, 44);
            this.host.scroller.draw(graphics);
         }
         break;
      }
   }

   // The amounts of -51 rising over the units: an item's life and mana, or the poison taken.
   private void drawActionNumbers() {
      if(this.phase == 1 && this.unitStats[this.currentUnit][4] == 3) {
         this.pickDamageFont();
         for(int i = 0; i < this.partySize; ++i) {
            if(i == this.unitStats[this.currentUnit][2] || this.unitStats[this.currentUnit][5] == 10 || this.unitStats[this.currentUnit][5] == 11) {
               this.drawStatNumber(graphics, this.unitPositions[i][0], this.unitPositions[i][1] - 36 - this.frameCounter, String.valueOf(this.unitDamage[this.currentUnit][i]), this.damageFont);
               if(this.bonusValues[i] != 0) {
                  this.drawStatNumber(graphics, this.unitPositions[i][0], this.unitPositions[i][1] - 24 - this.frameCounter, String.valueOf(this.bonusValues[i]), 2);
               }
            }
         }
      } else if(this.phase == 10) {
         for(int i = 0; i < this.aliveIndices.length; ++i) {
            if(this.unitStatusEffects[this.aliveIndices[i]][1][1] != 0) {
               this.drawStatNumber(graphics, this.unitPositions[this.aliveIndices[i]][0], this.unitPositions[this.aliveIndices[i]][1] - 36 - this.frameCounter, String.valueOf(this.unitStatusEffects[this.aliveIndices[i]][0][1]), 0);
            }
         }
      }
   }

   // -- battle: loading, ring, targets, turns, victory, defeat, game-over menu --
   private void updateBattle() {
      // A message closes by itself after its 20 frames.
      if(this.messageTimer > 0) {
         --this.messageTimer;
      }

      // The marker over a struck unit shows the four frames of its blinkFrames row; a flash
      // lasts effectTimer frames.
      if(this.blinkOn && ++this.blinkTick > 3) {
         this.blinkOn = false;
         this.blinkTick = 0;
      }

      if(this.effectActive && --this.effectTimer <= 0) {
         this.effectActive = false;
      }

      switch(this.state) {
      // Waits for GameLoader mode 1 (giving its thread a few frames to start), then fills the
      // units and opens the transformation intro, the first-battle tutorial or the ring.
      case -30:
         if(++this.frameCounter < 10 || this.loadState != -1) {
            break;
         }

         this.sumEquipStats();
         this.loadUnitStats(1);
         this.loadMonsterAssets();
         if(this.transformStage == 1) {
            this.state = 21;
         } else if(this.tutorialShown == 0) {
            this.state = 20;
         } else {
            this.openCommandRing();
         }
         break;
      // The ring's front icon blinks on every third frame.
      case -70:
         ++this.frameCounter;
         break;
      // The affinity mark plays its comboState row once and holds the last frame.
      case -72:
         if(this.animCol < this.markSequences[this.comboState].length - 1) {
            ++this.animCol;
         }
         break;
      // A spell's numbers (-86, entered by runScript) rise from frame 0.
      case -73:
         this.frameCounter = 0;
         break;
      // The numbers rise for ten frames; then every unit left without life plays its fall
      // (sequence 4), whose end in advanceEffect moves on to -93.
      case -86:
      case -87:
         if(++this.frameCounter == 10) {
            byte falling = 0;

            for(int i = 0; i < this.unitCount; ++i) {
               if(this.unitStats2[i][0] <= 0 && this.unitStats[i][1] != 5) {
                  GameData.unitAnimStates[0][this.unitStats[i][3]][0] = 0;
                  this.unitStats[i][1] = 4;
                  ++falling;
               }
            }

            if(falling == 0) {
               this.state = -93;
            }
         }
         break;
      // Once no unit is attacking, casting, reeling or falling, the next unit acts.
      case -93:
         for(int i = 0; i < this.unitCount; ++i) {
            if(this.unitStats[i][1] >= 1 && this.unitStats[i][1] <= 4) {
               return;
            }
         }

         ++this.currentUnit;
         this.runTurn();
         break;
      // Victory: experience to the living, the gold won, then the level-ups (-71) or the gold
      // message (-41).
      case 50:
         if(this.messageTimer == 0) {
            this.grantExperienceAlive();
            this.gold += this.moneyGain;
            this.quantity = 0;
            this.phase = 0;
            this.frameCounter = 0;
            if(this.levelUpIds.length > 0) {
               this.state = -71;
               this.showText(this.host.unitNames[this.levelUpIds[this.quantity]] + " 升到 " + this.levels[this.levelUpIds[this.quantity]] + " 级");
            } else {
               this.updateSavedLifeMana(0, 1);
               this.updateSavedLifeMana(1, 0);
               this.state = -41;
               this.showText("得到 " + this.moneyGain + " 两银子");
            }
         }
         break;
      // Defeat: the game-over menu, on its first entry.
      case -15:
         if(this.messageTimer == 0) {
            this.menuItems = new String[]{"继  续  游  戏", "回  主  菜  单"};
            this.pendingAction = 0;
            this.state = 40;
         }
         break;
      // A level-up or new-spell message, after a battle or in the field (-40, -22), takes its key
      // once it has closed and shown 8 frames.
      case -71:
      case -23:
      case -40:
      case -22:
         if(this.messageTimer == 0) {
            this.phase = 1;
         }

         if(this.frameCounter < 8) {
            ++this.frameCounter;
         }
         break;
      // Back to the field, with its music and normal speed.
      case -41:
         if(this.messageTimer == 0) {
            this.panel.frameDelay = 65;
            this.panel.startMusic(this.host.areaTracks[this.host.areaIndex]);
            this.returnToField();
            this.releaseImages();
         }
         break;
      }
   }

   private void drawBattle() {
      switch(this.state) {
      case -30:
      case 40:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         if(this.state == 40) {
            this.drawMenu(0, 0, 0);
         }
         break;
      default:
         this.drawBattleScene();
         switch(this.state) {
         case -70:
            this.drawOrbitRing();
            break;
         case -72:
            this.drawTargetMark();
            break;
         case -73:
            this.drawSkillEffect();
            break;
         case -86:
         case -87:
            this.drawDamageNumbers();
            break;
         // The message stays on screen after it has closed, until its key.
         case -71:
         case -23:
            if(this.messageTimer == 0) {
               this.drawBanner(this.panel.dialogText);
            }
            break;
         }
      }
   }

   // The battle screen without its overlays: backdrop, units, effects, numbers, the HUD.
   private void drawBattleScene() {
      this.drawBackground();
      // The acting side is drawn last, so an attacker stands in front of its target.
      if(this.currentUnit < this.partySize) {
         this.drawReverse();
      } else {
         this.drawForward();
      }

      this.drawEffects();
      // The HUD of the member whose command is being chosen.
      if(this.actorIndex < this.partySize) {
         this.drawUnitStats(this.actorIndex);
      }
   }

   /**
    * Builds the units of the next battle before startLoading: the party (host.party) in slots 0
    * to partySize - 1, then one enemy per id with its level. GameLoader mode 1 reads unitStats,
    * and the loading state -30 then calls loadUnitStats(1) and loadMonsterAssets() on them.
    */
   final void setupBattle(byte[] ids, byte[] idLevels) {
      this.partySize = (byte)this.host.party.length;
      this.unitCount = this.partySize + ids.length;
      this.unitStats = new byte[this.unitCount][12];
      this.enemyLevels = new byte[this.unitCount];

      for(int i = 0; i < this.unitCount; ++i) {
         if(i < this.partySize) {
            this.unitStats[i][0] = this.host.party[i];
         } else {
            this.unitStats[i][0] = ids[i - this.partySize];
            this.enemyLevels[i] = idLevels[i - this.partySize];
         }

         // Each unit animates in the GameData slot of its own index.
         this.unitStats[i][3] = (byte)i;
      }

      this.unitDamage = new int[this.unitCount][this.unitCount];
      this.unitStatusEffects = new short[this.unitCount][2][5];
      this.bonusValues = new int[this.unitCount];
      this.defenseBonus = new short[this.partySize];
      // A lone enemy stands in the middle of its side.
      this.singleEnemy = (byte)(ids.length == 1 ? 1 : 0);
      this.battleOngoing = true;
      this.poisonPending = false;
      this.blinkOn = false;
      this.effectActive = false;
      this.currentUnit = 0;
      this.actorIndex = 0;
   }

   // The pointer over the chosen enemy and, beside it, the affinity mark: the frames of
   // comboState's row and the enemy's kind, 人, 仙 or 妖.
   private void drawTargetMark() {
      int x = this.unitPositions[this.enemyTarget][0];
      int y = this.unitPositions[this.enemyTarget][1];
      graphics.drawImage(this.fingerImage, x, y - 40, 33);
      this.drawShortFrame(graphics, this.cachedImage, this.spriteModules, this.spriteFrameSets, this.markSequences[this.comboState][this.animCol], x + 24, y - 20, 0);
      drawOutlinedText("人仙妖".substring(this.unitStats2[this.enemyTarget][6], this.unitStats2[this.enemyTarget][6] + 1), x + 24, y - 27, 0, 16777215, 1);
   }
}

/*
 * Routes every key press of an RPG scene through one state machine. The field state picks a
 * screen: shops, crafting, item and spell menus, target pickers, level-up messages, two betting
 * games, a map viewer and the pause and field menus. The field phase picks a step inside that
 * screen. onKeyPressed reads and rewrites the shared fields below and hands work to helper
 * methods, to the Host in battle and to the GameCanvas in panel. Inventories live in itemLists as
 * int[] {id, count} entries, and unit numbers live in unitStats2 rows indexed by unit id.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends SpriteDrawer and passes its inherited graphics to battle.refresh. Every field is state
 * shared between onKeyPressed and the helpers it calls, so a value set on one screen stays set
 * when state moves to another.
 */
public final class GameScene extends SpriteDrawer {
   RecordStore recordStore;
   /**
    * Canvas that owns the values these screens read and change: savedState, the music and sound
    * flags, menu images, save-slot fields and progress.
    */
   GameCanvas panel;
   /**
    * Host shared with the battle view: party ids, activeSlot, leaderSlot, cursor, scroller,
    * pauseFrames, unitNames and stage ids are all read or written here.
    */
   Host battle;
   /**
    * Screen code switched on by onKeyPressed. It starts at 1, which no case handles, so until it
    * changes only the pause check, the message check and the trailing resetFlag can run. Negative
    * values are in-game screens such as -121 buy, -119 sell and -82 craft; positive ones are the
    * tutorial, map and menu screens.
    */
   int state = 1;
   /**
    * Step within the current screen, and each case gives it its own meaning. In the buy screen,
    * for example, 0 is the list, 1 the quantity, 2 the confirmation and 3 the result. Many
    * transitions set it back to 0, but no single rule resets it between screens.
    */
   byte phase = 0;
   byte phase2;
   private byte levelIndex;
   /**
    * Highlighted entry in the shop front menu (-19), the pause menu (110) and the field menu
    * (111). The -19 and 110 menus wrap it using menuItems.length, and leaving the sell screen sets
    * it to 1.
    */
   byte menuIndex;
   /**
    * Compared by key handlers to gate input. The -71 and -40 level-up screens take a key only when
    * it equals 8, and state -69 only from 260 on. The dog race sets it to 4 when the stake is
    * paid.
    */
   short frameCounter;
   /**
    * Money used by the shops, the 500-cost full restore in state -126 and the two betting games.
    * Each spending path compares gold with the cost before subtracting.
    */
   int gold = 0;
   /**
    * Entries of the current menu. Its length bounds menuIndex and pendingAction, and it is set to
    * null whenever those menus close.
    */
   String[] menuItems;
   /**
    * Choice in the state 40 menu, kept between 0 and menuItems.length - 1 without wrapping. A
    * value of 0 loads save slot 1; any other value returns to the title menu.
    */
   byte pendingAction = -1;
   private RecordStore saveStore;
   private Image background = null;
   Image[] backgroundImages;
   private Image[][] itemIcons;
   private Image[] equipIcons;
   private Image arrowImage;
   private Image bgImage;
   private Image frameImage;
   Image battleImage;
   Image overlayImage = null;
   /**
    * Seven inventories of int[] entries, where [0] is the id and [1] the owned count. They are: 0
    * usable items, 1 crafting materials, 2 equipment, 3 the spell list, 4 the candidates for one
    * equipment slot, and 5 and 6 the two quest pages. Handlers call elementAt(cursorIndex) only
    * after checking size() > 0.
    */
   Vector[] itemLists = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
   /**
    * Rows shown at once. Together with scrollTop it keeps cursorIndex in view. List screens set it
    * on entry: 3 for item, sell and equipment lists, 2 for the quest log.
    */
   byte visibleRows = 4;
   private byte delayFrames = 60;
   /**
    * Shop tab put back into tabIndex when the sell screen is closed from its list.
    */
   private byte savedTab;
   /**
    * Last key received. It is stored before any branching, so helpers called during the same press
    * can read it.
    */
   public int keyCode;
   short[][][] mapCells;
   private byte animIndex;
   private byte animCol;
   /**
    * While this is positive, every key except the pause-resume key is swallowed before the switch.
    */
   byte messageTimer;
   String[] captions;
   /**
    * Shop tab, used as the row of itemPrices and the index into itemLists. Only tab 0 skips item
    * 12 when buying, and tabs other than 0 and 1 send the shop front to crafting.
    */
   byte tabIndex;
   Image coinImage;
   /**
    * Boundary between the two sides in unitStats2. Indices 0 to enemyCount - 1 are the units that
    * take commands through actorIndex and allyTarget. enemyTarget searches from enemyCount upward.
    */
   byte enemyCount;
   /**
    * Unit whose command is being entered. After each command it moves past units with HP at or
    * below 0, and once it passes enemyCount - 1, runTurn is called.
    */
   byte actorIndex;
   /**
    * Ally chosen in state -75, moved between 0 and enemyCount - 1 without wrapping.
    */
   private byte allyTarget;
   /**
    * Enemy chosen in state -72. It always starts at or above enemyCount and is set to the first
    * unit whose HP is above 0.
    */
   private byte enemyTarget;
   private Image[] slotImages;
   private byte stageFlag;
   private byte mapRegion;
   private byte mapSlot;
   int scrollTop;
   int cursorIndex;
   private byte activeIndex;
   private byte activeTarget;
   private boolean[] unlocked;
   /**
    * Per-actor command record. [0] is the unit id used with skillLevels, [2] the chosen target,
    * [4] the action kind (2 spell, 3 item), [5] the item id, [9] the ally-target rule, [10] the
    * spell type, and [11] is set to 1 for items 10 and 11, which need no target choice.
    */
   byte[][] unitStats;
   byte lineCount;
   private short counter;
   /**
    * Only the value 10 lets a key close a showing message, and closing it sets this back to 0.
    */
   byte bannerStep;
   String[] dialogLines;
   byte pageIndex;
   private byte tutorialStep;
   /**
    * Set to 2 when the intro scroller of state 21 finishes and command entry begins.
    */
   byte battleMode;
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
    * New level per unit id. It is shown in the level-up messages and passed to showCraftHint.
    */
   byte[] levels;
   /**
    * Per-unit numbers, indexed by unit id or battle slot. [0] is current HP, [1] max HP, [2]
    * current mana, [3] max mana and [8] the level compared with equipLevels. Heals clamp [0] to
    * [1].
    */
   private int[][] unitStats2;
   /**
    * Amount shown in the closing money message of the level-up flow.
    */
   private int moneyGain;
   byte[] statGrowth;
   /**
    * Unit ids that levelled up, walked in order by quantity (-71) or levelIndex (-40). An empty
    * array skips straight to the next screen.
    */
   byte[] levelUpIds;
   /**
    * Per-spell target flow. 0 opens enemy selection and 2 opens ally selection. 1 stores
    * enemyCount as the target and 3 stores 0; both go on with no selection screen.
    */
   private byte[] skillTypes;
   /**
    * Mana cost indexed by [spell][level - 1]. It must not exceed the caster's current mana for the
    * spell to be used.
    */
   private short[][] skillCosts;
   /**
    * Heal strength as a percentage of max HP, indexed by [spell][level - 1]. For example, power 25
    * on max HP 200 restores 50.
    */
   private short[][] skillPowers;
   /**
    * Unit ids that learned a spell. When empty, the learned-spell screens -23 and -22 are skipped.
    */
   private byte[] learnedUnits;
   byte stageRow;
   byte stageCol;
   byte stageLayer;
   byte stageMode;
   /**
    * 0 when the spell list was opened for a battle command (the unit comes from unitStats), 1 when
    * opened from the field menu (the unit comes from battle.activeSlot).
    */
   private byte menuMode;
   /**
    * Spell or item id taken from the highlighted list entry when the special key is pressed.
    */
   private byte selectedId;
   /**
    * Spell level per [unit id][spell id]. It starts at 1, because cost and power are read at
    * column level - 1.
    */
   short[][] skillLevels;
   Image cursorImage;
   short[][] raceLanes;
   short[][][] effectFrameMap;
   private byte readyCount;
   private String[] mapFiles;
   String[] questDescriptions;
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
    * Per-unit status table. When [actor][1][3] is non-zero, state -70 skips that actor's input.
    */
   short[][][] unitStatus;
   /**
    * Reused by each screen: the buy or sell count, an equipment slot 0 to 3, the chosen party
    * member index, or the index of the current level-up or learned-spell message. Each screen sets
    * it before use.
    */
   private int quantity;
   /**
    * Equipped item id per [side][slot], with 0 meaning empty. Equipping into a filled slot always
    * gives the old item back to itemLists[2] first.
    */
   short[][] equipItems;
   /**
    * Equipment class per item id. Units 0 and 2 take classes 0, 2 and 4, unit 1 takes 1, 3 and 5,
    * and the equip screen also lets any unit take 6, 7 and 8.
    */
   private byte[] equipClasses;
   /**
    * Minimum level per item id, compared with column 8 of the wearer's unitStats2 row.
    */
   private byte[] equipLevels;
   /**
    * Row 0 belongs to item 32 and row 1 to item 33; columns 0 and 1 are the equipment side. The
    * state -26 handlers write 2 when the item is equipped and 1 when it is removed, then copy
    * column 0 into column 2.
    */
   private short[][] bonusMultipliers;
   /**
    * Map view offsets. Each press in state 25 changes them by 4.
    */
   int scrollX;
   int scrollY;
   Image mapImage;
   short[][][] mapData;
   short[][][] mapLabelPos;
   String[][] mapLabels;
   short[][][] mapHitBoxes;
   short[][] mapLinks;
   /**
    * Per-dog race state. A new race sets each row to {10, 1}.
    */
   private byte[][] dogStates;
   private short firstDogPos;
   private short secondDogPos;
   private short thirdDogPos;
   /**
    * Dog chosen in the race, cycled through 0, 1 and 2. Starting the cup game sets it to 40.
    */
   private byte betChoice;
   private byte firstDogFrame;
   private byte firstDogSpeed;
   private byte secondDogFrame;
   private byte secondDogSpeed;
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
   private byte shuffleStep;
   private byte revealStep;
   /**
    * Cup table. A cup whose [1] equals 1 counts as a hit when picked.
    */
   private int[][] cups;


   /**
    * Single entry for key presses. A pause screen (state 98) reacts only to code 48, the MIDP key
    * for 0: it restores panel.savedState, redraws and, if music was active, calls performAction
    * again. While a message shows, keys are swallowed. Otherwise the switch runs the current
    * screen. Three paths return early and skip the final isSpecialKey check: pause resume, message
    * swallow, and the unfinished scroller in state -26.
    */
   public final void onKeyPressed(int keyCode) {  // 按键处理
      this.keyCode = keyCode;
      if(this.state == 98 && keyCode == 48) {
         this.state = this.panel.savedState;
         this.battle.refresh(this.graphics);
         if(this.panel.musicActive) {
            this.panel.performAction(this.panel.progress.target, true);
         }

         this.resetFlag();
         return;
      }

      // A press closes the message only once bannerStep has reached 10; earlier presses are
      // dropped without effect.
      if(this.messageTimer > 0) {
         if(this.bannerStep == 10) {
            this.messageTimer = 0;
            this.bannerStep = 0;
            this.resetFlag();
         }

         return;
      }

      switch(this.state) {
      // Paid full restore. Phase 0 offers it, phase 1 follows payment and phase 2 follows a
      // shortfall. Paying 500 copies column 1 into 0 and column 3 into 2 for unitStats2 rows 0, 1
      // and 2, filling HP and mana. loadUnitStats(0) is called before those copies.
      case -126:
         this.resetFlag();
         if(this.isSpecialKey()) {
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
                  this.updateUnitPositions(0, 0);
                  this.battle.refresh(this.graphics);
                  break;
               }

               this.phase = 2;
               this.battle.refresh(this.graphics);
               break;
            // Phases 1 and 2 close the screen the same way: resetTimers, phase2, frameCounter and
            // phase set to 0, and battle.pauseFrames set to 30.
            case 1:
               this.resetTimers();
               this.phase2 = 0;
               this.frameCounter = 0;
               this.phase = 0;
               this.battle.pauseFrames = 30;
               break;
            case 2:
               this.resetTimers();
               this.phase2 = 0;
               this.frameCounter = 0;
               this.phase = 0;
               this.battle.pauseFrames = 30;
               break;
            default:
               break;
            }
            break;
         }

         // Key -7 leaves only from the offer step. battle.cursor is cleared unless party[0] is 2
         // or activeSlot is already 0.
         if(keyCode == -7 && this.phase == 0) {
            this.resetTimers();
            this.phase2 = 0;
            this.frameCounter = 0;
            this.phase = 0;
            if(this.battle.party[0] != 2 && this.battle.activeSlot != 0) {
               this.battle.cursor = 0;
            }
         }
         break;
      // Buy screen. The special key moves the phase forward through 0 list, 1 quantity, 2 confirm
      // and 3 result, then back to 0. Key -7 steps back or, in phase 0, leaves.
      case -121:
         if(this.isSpecialKey()) {
            int count = 0;
            int itemId;
            // item 12 is skipped in the first shop tab
            if(this.tabIndex == 0) {
               // Example: on tab 0, rows 0 to 11 buy items 0 to 11 and row 12 buys item 13. So
               // itemId, not the row, indexes itemPrices and is passed to addItem.
               itemId = this.cursorIndex >= 12?this.cursorIndex + 1:this.cursorIndex;
            } else {
               itemId = this.cursorIndex;
            }

            this.resetFlag();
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
            this.resetFlag();
            switch(this.phase) {
            case 0:
               // Leaving from the list returns to where the shop was opened. shopOrigin 1 rebuilds
               // the stage and redraws, 0 moves to state -70, and any other value leaves the
               // screen as it is.
               if(this.shopOrigin == 1) {
                  this.initStage();
                  this.battle.refresh(this.graphics);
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
               this.resetFlag();
               this.movePrevItem(this.tabIndex);
            }
            break;
         }

         if(keyCode == -2) {
            if(this.phase == 0) {
               this.resetFlag();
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

         // Key -4 raises the quantity until it equals gold divided by
         // itemPrices[tabIndex][cursorIndex], using integer division. Example: 1000 gold at price
         // 300 caps it at 3.
         if(keyCode == -4 && this.phase == 1 && this.quantity != this.gold / this.itemPrices[this.tabIndex][this.cursorIndex]) {
            ++this.quantity;
         }
         break;
      // Sell screen with tabs 0 to 2 over itemLists 0 to 2. Phase 0 browses, 1 picks how many, and
      // 2 and 3 confirm; the sale happens on the press made in phase 3.
      case -119:
         if(this.isSpecialKey()) {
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
               this.resetFlag();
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
               this.resetFlag();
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
            this.resetFlag();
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
            this.resetFlag();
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
            this.resetFlag();
            switch(this.phase) {
            case 0:
               this.tabIndex = this.savedTab;
               this.initStage();
               this.menuIndex = 1;
               this.battle.refresh(this.graphics);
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
         this.resetFlag();
         if(this.isSpecialKey()) {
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
               if(this.cups[this.cupIndex][1] == 1) {
                  ++this.hitCount;
               }

               this.phase = 4;
               break;
            // A new round calls initBattleLayout, clears the counters and puts the pick on cup 1.
            case 6:
               this.initBattleLayout();
               this.hitCount = 0;
               this.shuffleStep = 0;
               this.phase = 0;
               this.frameCounter = 0;
               this.cupIndex = 1;
               this.revealStep = 0;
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
               this.resetTimers();
               this.frameCounter = 0;
               this.phase = 0;
               this.cursorImage = null;
               this.raceLanes = null;
               this.effectFrameMap = null;
               this.coinImage = null;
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
         if(this.isSpecialKey()) {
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
               this.firstDogPos = 0;
               this.secondDogPos = 0;
               this.thirdDogPos = 0;
               this.cupIndex = 0;
               this.firstDogSpeed = (byte)nextRandom(3);
               this.secondDogSpeed = (byte)nextRandom(3);
               this.thirdDogSpeed = (byte)nextRandom(3);
               this.firstDogFrame = 0;
               this.secondDogFrame = 0;
               this.thirdDogFrame = 0;
               break;
            default:
               break;
            }
         } else if(keyCode == -7) {
            switch(this.phase) {
            case 0:
            case 7:
               this.resetTimers();
               this.frameCounter = 0;
               this.phase = 0;
               this.cursorImage = null;
               this.raceLanes = null;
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

         // Unlike most screens, the race calls resetFlag after handling the key.
         this.resetFlag();
         break;
      // Equipment slot chooser. quantity is the slot 0 to 3, moved by keys -1 and -2 without
      // wrapping. Key -7 returns to the field menu (state 111). The special key opens state -26
      // with this slot's candidates built by prepareEquipList.
      case -88:
         this.resetFlag();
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

         if(this.isSpecialKey()) {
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
         this.resetFlag();
         if(this.isSpecialKey()) {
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

                  int owned;
                  if((owned = ((int[])this.itemLists[1].elementAt(slot))[1]) < this.recipes[this.recipeIds[this.craftKind][this.cursorIndex]][1][n]) {
                     this.showText("材料不足");
                     this.phase = 0;
                     break;
                  }

                  this.phase = 1;
                  this.computeDamageSums();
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
                  int count = 0;
                  int side;
                  // side picks the equipItems row: 0 for unit ids 0 and 2, 1 for every other unit.
                  if(this.battle.party[this.quantity] != 0 && this.battle.party[this.quantity] != 2) {
                     side = 1;
                  } else {
                     side = 0;
                  }

                  // Class rule: units 0 and 2 accept classes 0, 2 and 4, and unit 1 accepts 1, 3
                  // and 5. Units with other ids and items of classes 6 to 8 are refused here, and
                  // the message names the unit.
                  if((this.battle.party[this.quantity] != 0 && this.battle.party[this.quantity] != 2
                        || this.equipClasses[this.recipeIds[this.craftKind][this.cursorIndex]] != 0 && this.equipClasses[this.recipeIds[this.craftKind][this.cursorIndex]] != 2 && this.equipClasses[this.recipeIds[this.craftKind][this.cursorIndex]] != 4)
                        && (this.battle.party[this.quantity] != 1
                        || this.equipClasses[this.recipeIds[this.craftKind][this.cursorIndex]] != 1 && this.equipClasses[this.recipeIds[this.craftKind][this.cursorIndex]] != 3 && this.equipClasses[this.recipeIds[this.craftKind][this.cursorIndex]] != 5)) {
                     this.showText("不是" + this.battle.unitNames[this.battle.party[this.quantity]] + "装备 ");
                     break;
                  }

                  // Level rule: column 8 of the member's unitStats2 row must be at least
                  // equipLevels for the crafted item.
                  if(this.unitStats2[this.battle.party[this.quantity]][8] >= this.equipLevels[this.recipeIds[this.craftKind][this.cursorIndex]]) {
                     // items 21 to 30 go into the accessory slot
                     if(this.recipeIds[this.craftKind][this.cursorIndex] >= 21 && this.recipeIds[this.craftKind][this.cursorIndex] <= 30) {
                        // An occupied slot 2 first returns its item to itemLists[2]; then the
                        // crafted item is written and one copy is removed from the list. Stats are
                        // recomputed afterwards.
                        if(this.equipItems[side][2] == 0) {
                           this.equipItems[side][2] = (short)this.recipeIds[this.craftKind][this.cursorIndex];
                           this.removeItem(2, this.recipeIds[this.craftKind][this.cursorIndex], 1);
                        } else {
                           this.addItem(2, this.equipItems[side][2], 1);
                           this.equipItems[side][2] = (short)this.recipeIds[this.craftKind][this.cursorIndex];
                           this.removeItem(2, this.recipeIds[this.craftKind][this.cursorIndex], 1);
                        }

                        this.phase = 4;
                        this.quantity = 0;
                        this.computeDamageSums();
                        this.loadUnitStats(0);
                        break;
                     }

                     // Other crafted items fill the slot numbered craftKind, with the same swap:
                     // the old item goes back to the list before the new one is written.
                     if(this.equipItems[side][this.craftKind] == 0) {
                        this.equipItems[side][this.craftKind] = (short)this.recipeIds[this.craftKind][this.cursorIndex];
                        this.removeItem(2, this.recipeIds[this.craftKind][this.cursorIndex], 1);
                     } else {
                        this.addItem(2, this.equipItems[side][this.craftKind], 1);
                        this.equipItems[side][this.craftKind] = (short)this.recipeIds[this.craftKind][this.cursorIndex];
                        this.removeItem(2, this.recipeIds[this.craftKind][this.cursorIndex], 1);
                     }

                     this.phase = 4;
                     this.quantity = 0;
                     this.computeDamageSums();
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
               this.initStage();
               this.battle.refresh(this.graphics);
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

            // In phase 3 the same keys move the member choice through battle.party, wrapping at
            // both ends.
            if(this.phase == 3 && this.quantity-- == 0) {
               this.quantity = (byte)(this.battle.party.length - 1);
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

            if(this.phase == 3 && this.quantity++ == this.battle.party.length - 1) {
               this.quantity = 0;
            }
         }
         break;
      // Spell list in itemLists[3]. The special key steps battle.scroller, and the choice is acted
      // on only when the scroller reports finished. An empty list shows a message instead.
      case -80:
         if(this.isSpecialKey()) {
            this.resetFlag();
            if(this.itemLists[3].size() > 0) {
               this.battle.scroller.step();
               if(this.battle.scroller.finished) {
                  switch(this.menuMode) {
                  case 0:
                     this.selectedId = (byte)((int[])this.itemLists[3].elementAt(this.cursorIndex))[0];
                     this.setUnitAction(this.selectedId);
                     // skillLevels starts at 1, so a spell at level 2 reads column 1 of
                     // skillCosts. The cost must not exceed the actor's current mana in column 2
                     // of unitStats2.
                     if(this.skillCosts[this.selectedId][this.skillLevels[this.unitStats[this.actorIndex][0]][this.selectedId] - 1] <= this.unitStats2[this.actorIndex][2]) {
                        switch(this.skillTypes[this.selectedId]) {
                        case 0:
                           this.state = -72;
                           this.unitStats[this.actorIndex][10] = 0;
                           this.unitStats[this.actorIndex][4] = 2;
                           // The enemy search starts at enemyCount and skips units with HP at or
                           // below 0, landing on the first living enemy.
                           this.enemyTarget = this.enemyCount;
                           while(this.unitStats2[this.enemyTarget][0] <= 0) {
                              ++this.enemyTarget;
                           }

                           this.animIndex = this.checkPhase();
                           this.animCol = 0;
                           break;
                        case 1:
                           this.unitStats[this.actorIndex][10] = 1;
                           this.unitStats[this.actorIndex][4] = 2;
                           this.unitStats[this.actorIndex][2] = this.enemyCount;
                           // The actor advances past fallen units among the first enemyCount. If
                           // none remain, runTurn resolves the round; otherwise the status screen
                           // opens for the next actor. The same sequence follows every completed
                           // command below.
                           ++this.actorIndex;
                           while(this.actorIndex <= this.enemyCount - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                              ++this.actorIndex;
                           }

                           if(this.actorIndex > this.enemyCount - 1) {
                              this.runTurn();
                              break;
                           }

                           this.openStatusScreen();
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
                           while(this.actorIndex <= this.enemyCount - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                              ++this.actorIndex;
                           }

                           if(this.actorIndex > this.enemyCount - 1) {
                              this.runTurn();
                              break;
                           }

                           this.openStatusScreen();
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

                        if(this.skillCosts[this.selectedId][this.skillLevels[this.battle.party[this.battle.activeSlot]][this.selectedId] - 1] <= this.unitStats2[this.battle.party[this.battle.activeSlot]][2]) {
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
                           if(this.skillCosts[this.selectedId][this.skillLevels[this.battle.party[this.battle.activeSlot]][this.selectedId] - 1] <= this.unitStats2[this.battle.party[this.battle.activeSlot]][2]) {
                              if(this.unitStats2[this.battle.party[this.quantity]][0] < this.unitStats2[this.battle.party[this.quantity]][1]) {
                                 // Spell 2 heals one member by max HP times power over 100.
                                 // Example: max 200 and power 30 add 60, clamped to max. A heal on
                                 // unit 2 is also added to unit 0, using unit 2's max HP, and unit
                                 // 0 is then clamped to its own max.
                                 this.unitStats2[this.battle.party[this.quantity]][0] += this.unitStats2[this.battle.party[this.quantity]][1]
                                       * this.skillPowers[this.selectedId][this.skillLevels[this.battle.party[this.battle.activeSlot]][this.selectedId] - 1] / 100;
                                 if(this.battle.party[this.quantity] == 2) {
                                    this.unitStats2[0][0] += this.unitStats2[this.battle.party[this.quantity]][1]
                                          * this.skillPowers[this.selectedId][this.skillLevels[this.battle.party[this.battle.activeSlot]][this.selectedId] - 1] / 100;
                                 }

                                 if(this.unitStats2[this.battle.party[this.quantity]][0] > this.unitStats2[this.battle.party[this.quantity]][1]) {
                                    this.unitStats2[this.battle.party[this.quantity]][0] = this.unitStats2[this.battle.party[this.quantity]][1];
                                 }

                                 if(this.battle.party[this.quantity] == 2 && this.unitStats2[0][0] > this.unitStats2[0][1]) {
                                    this.unitStats2[0][0] = this.unitStats2[0][1];
                                 }

                                 // Mana is charged to the caster, except that a caster with id 2
                                 // pays from unit 0's row. A target already at full HP is refused
                                 // and nothing is charged.
                                 if(this.battle.party[this.battle.activeSlot] == 2) {
                                    this.unitStats2[0][2] -= this.skillCosts[this.selectedId][this.skillLevels[this.battle.party[this.battle.activeSlot]][this.selectedId] - 1];
                                    break;
                                 }

                                 this.unitStats2[this.battle.party[this.battle.activeSlot]][2] -= this.skillCosts[this.selectedId][this.skillLevels[this.battle.party[this.battle.activeSlot]][this.selectedId] - 1];
                                 break;
                              }

                              this.showText("无需使用");
                              break;
                           }

                           this.showText("法力不足,请用物品补充");
                           break;
                        }

                        if(this.selectedId == 8) {
                           if(this.skillCosts[this.selectedId][this.skillLevels[this.battle.party[this.battle.activeSlot]][this.selectedId] - 1] <= this.unitStats2[this.battle.party[this.battle.activeSlot]][2]) {
                              int needed = 0;
                              for(int member = 0; member < this.battle.party.length; ++member) {
                                 // Spell 8 runs only if some party member's HP differs from max.
                                 // It then heals every row of unitStats2, not only party members,
                                 // by that row's max HP times the power percent, clamped to max.
                                 if(this.unitStats2[this.battle.party[member]][0] != this.unitStats2[this.battle.party[member]][1]) {
                                    needed = 1;
                                    break;
                                 }
                              }

                              if(needed != 0) {
                                 for(int unit = 0; unit < this.unitStats2.length; ++unit) {
                                    this.unitStats2[unit][0] += this.unitStats2[unit][1] * this.skillPowers[this.selectedId][this.skillLevels[this.battle.party[this.battle.activeSlot]][this.selectedId] - 1]
                                          / 100;
                                    if(this.unitStats2[unit][0] > this.unitStats2[unit][1]) {
                                       this.unitStats2[unit][0] = this.unitStats2[unit][1];
                                    }
                                 }

                                 if(this.battle.party[this.battle.activeSlot] == 2) {
                                    this.unitStats2[0][2] -= this.skillCosts[this.selectedId][this.skillLevels[this.battle.party[this.battle.activeSlot]][this.selectedId] - 1];
                                    break;
                                 }

                                 this.unitStats2[this.battle.party[this.battle.activeSlot]][2] -= this.skillCosts[this.selectedId][this.skillLevels[this.battle.party[this.battle.activeSlot]][this.selectedId] - 1];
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
            this.resetFlag();
            switch(this.menuMode) {
            case 0:
               this.openStatusScreen();
               break;
            case 1:
               if(this.phase == 0) {
                  this.state = 111;
                  break;
               }

               if(this.phase == 1) {
                  this.phase = 0;
                  if(this.needsRefresh) {
                     this.battle.party[0] = 2;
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
                  this.showUnitMessage(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.unitStats[this.actorIndex][0]);
               } else {
                  this.showUnitMessage(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.battle.party[this.battle.activeSlot]);
               }
            } else if(this.phase == 1 && this.quantity-- == 0) {
               this.quantity = (byte)(this.battle.party.length - 1);
            }

            this.resetFlag();
            break;
         }

         if(keyCode == -2) {
            if(this.itemLists[3].size() > 0 && this.phase == 0) {
               this.resetFlag();
               this.moveCursorDown(3);
               if(this.menuMode == 0) {
                  this.showUnitMessage(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.unitStats[this.actorIndex][0]);
               } else {
                  this.showUnitMessage(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.battle.party[this.battle.activeSlot]);
               }
            } else if(this.phase == 1 && this.quantity++ == this.battle.party.length - 1) {
               this.quantity = 0;
            }

            this.resetFlag();
         }
         break;
      // Quest log. Keys -1 and -2 move within the page and rebuild the description scroller at
      // four lines per page, and keys -3 and -4 switch pages through loadQuestData. The special
      // key, keys 49 and 51 (MIDP 1 and 3) and -7 instead go to the closing branch below.
      case -79:
         if(!this.isSpecialKey() && keyCode != 49 && keyCode != 51 && keyCode != -7) {
            if(keyCode != -3 && keyCode != -4) {
               if(keyCode == -1) {
                  this.resetFlag();
                  if(this.pageFlag == 1) {
                     this.moveCursorUp(5);
                     if(this.itemLists[5].size() > 0) {
                        this.battle.scroller = new TextScroller(this.battle, this.questDescriptions[((int[])this.itemLists[5].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                        this.battle.scroller.setLinesPerPage(4);
                     }
                     break;
                  }

                  this.moveCursorUp(6);
                  if(this.itemLists[6].size() > 0) {
                     this.battle.scroller = new TextScroller(this.battle, this.questDescriptions[((int[])this.itemLists[6].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                     this.battle.scroller.setLinesPerPage(4);
                  }
                  break;
               }

               if(keyCode == -2) {
                  this.resetFlag();
                  if(this.pageFlag == 1) {
                     this.moveCursorDown(5);
                     if(this.itemLists[5].size() > 0) {
                        this.battle.scroller = new TextScroller(this.battle, this.questDescriptions[((int[])this.itemLists[5].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                        this.battle.scroller.setLinesPerPage(4);
                     }
                     break;
                  }

                  this.moveCursorDown(6);
                  if(this.itemLists[6].size() > 0) {
                     this.battle.scroller = new TextScroller(this.battle, this.questDescriptions[((int[])this.itemLists[6].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                     this.battle.scroller.setLinesPerPage(4);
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
                  this.battle.scroller = new TextScroller(this.battle, this.questDescriptions[((int[])this.itemLists[5].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                  this.battle.scroller.setLinesPerPage(4);
               }
            } else {
               this.loadQuestData(0);
               this.pageFlag = 0;
               this.scrollTop = 0;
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
                  this.battle.scroller = new TextScroller(this.battle, this.questDescriptions[((int[])this.itemLists[6].elementAt(this.cursorIndex))[0]], false, 7, 84, 162);
                  this.battle.scroller.setLinesPerPage(4);
               }
            }

            this.resetFlag();
            break;
         }

         // A closing key steps the scroller once. mapFiles and questDescriptions are released only
         // when the scroller is finished or the page is empty; otherwise the press just advances
         // the text.
         if(this.pageFlag == 0) {
            if(this.itemLists[6].size() <= 0) {
               this.resetTimers();
               this.mapFiles = null;
               this.questDescriptions = null;
            } else {
               this.battle.scroller.step();
               if(this.battle.scroller.finished) {
                  this.resetTimers();
                  this.mapFiles = null;
                  this.questDescriptions = null;
               }
            }
         } else if(this.pageFlag == 1) {
            if(this.itemLists[5].size() > 0) {
               this.battle.scroller.step();
               if(this.battle.scroller.finished) {
                  this.resetTimers();
                  this.mapFiles = null;
                  this.questDescriptions = null;
               }
            } else {
               this.resetTimers();
               this.mapFiles = null;
               this.questDescriptions = null;
            }
         }

         this.resetFlag();
         break;
      // Item list over itemTab 0 and 1. listMode 0 turns the item into a battle command, and
      // listMode 1 uses it from the field menu. Tab 1 items are always refused as materials.
      case -76:
         this.resetFlag();
         if(this.isSpecialKey()) {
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
                        while(this.actorIndex <= this.enemyCount - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                           ++this.actorIndex;
                        }

                        if(this.actorIndex > this.enemyCount - 1) {
                           this.runTurn();
                           break;
                        }

                        this.openStatusScreen();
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

                        int slot;
                        if((slot = this.findItemIndex(0, this.selectedId)) == -1) {
                           this.showText("此物品已用完");
                           break;
                        }

                        // Mana items need current mana below max. applySkillEffect applies the
                        // item, then one copy is removed and clampCursor(0) runs on the shorter
                        // list.
                        if(this.unitStats2[this.battle.party[this.quantity]][2] < this.unitStats2[this.battle.party[this.quantity]][3]) {
                           this.applySkillEffect(this.unitStats2, this.battle.party[this.quantity], this.selectedId, 0);
                           this.removeItem(0, this.selectedId, 1);
                           this.clampCursor(0);
                           break;
                        }

                        this.showText("无需使用");
                        break;
                     }

                     int slot;
                     if((slot = this.findItemIndex(0, this.selectedId)) == -1) {
                        this.showText("此物品已用完");
                        break;
                     }

                     // Party-wide items need at least one party member short of max HP or mana.
                     // applySkillEffect then runs for every row of unitStats2, and only one copy
                     // is used.
                     int needed = 0;
                     for(int member = 0; member < this.battle.party.length; ++member) {
                        if(this.unitStats2[this.battle.party[member]][0] != this.unitStats2[this.battle.party[member]][1]
                              || this.unitStats2[this.battle.party[member]][2] != this.unitStats2[this.battle.party[member]][3]) {
                           needed = 1;
                           break;
                        }
                     }

                     if(needed != 0) {
                        for(int unit = 0; unit < this.unitStats2.length; ++unit) {
                           this.applySkillEffect(this.unitStats2, unit, this.selectedId, 0);
                        }

                        this.removeItem(0, this.selectedId, 1);
                        this.clampCursor(0);
                        break;
                     }

                     this.showText("无需使用");
                     break;
                  }

                  int slot;
                  if((slot = this.findItemIndex(0, this.selectedId)) == -1) {
                     this.showText("此物品已用完");
                     break;
                  }

                  // HP items need the member below max HP. When that member is unit 2, the effect
                  // is applied to unit 0 as well, as the field heal spell does.
                  if(this.unitStats2[this.battle.party[this.quantity]][0] < this.unitStats2[this.battle.party[this.quantity]][1]) {
                     this.applySkillEffect(this.unitStats2, this.battle.party[this.quantity], this.selectedId, 0);
                     if(this.battle.party[this.quantity] == 2) {
                        this.applySkillEffect(this.unitStats2, 0, this.selectedId, 0);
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
               this.quantity = (byte)(this.battle.party.length - 1);
            }
            break;
         }

         if(keyCode == -2) {
            if(this.itemLists[this.itemTab].size() > 0 && this.phase == 0) {
               this.moveCursorDown(this.itemTab);
               this.showItemDialog(((int[])this.itemLists[this.itemTab].elementAt(this.cursorIndex))[0], this.itemTab);
               break;
            }

            if(this.phase == 1 && this.quantity++ == this.battle.party.length - 1) {
               this.quantity = 0;
            }
            break;
         }

         // In phase 0, keys -3 and -4 switch between tabs 0 and 1 and reset the list to the top.
         // Otherwise only key -7 acts here: it returns to the status screen in a battle, or to the
         // field menu or the list in the field.
         if(keyCode != -3 && keyCode != -4 || this.phase != 0) {
            if(keyCode == -7) {
               this.resetFlag();
               switch(this.listMode) {
               case 0:
                  this.openStatusScreen();
                  break;
               case 1:
                  if(this.phase == 0) {
                     this.state = 111;
                     this.updateUnitPositions(0, 0);
                     break;
                  }

                  if(this.phase == 1) {
                     this.phase = 0;
                     if(this.needsRefresh) {
                        this.battle.party[0] = 2;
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
         this.resetFlag();
         if(this.isSpecialKey()) {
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
                  while(this.actorIndex <= this.enemyCount - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                     ++this.actorIndex;
                  }

                  if(this.actorIndex > this.enemyCount - 1) {
                     this.runTurn();
                     break;
                  }

                  this.openStatusScreen();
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
                  while(this.actorIndex <= this.enemyCount - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                     ++this.actorIndex;
                  }

                  if(this.actorIndex > this.enemyCount - 1) {
                     this.runTurn();
                     break;
                  }

                  this.openStatusScreen();
                  break;
               case 4:
                  if(this.unitStats2[this.allyTarget][0] > 0) {
                     this.showText("无法使用");
                     break;
                  }

                  this.unitStats[this.actorIndex][2] = this.allyTarget;
                  ++this.actorIndex;
                  while(this.actorIndex <= this.enemyCount - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                     ++this.actorIndex;
                  }

                  if(this.actorIndex > this.enemyCount - 1) {
                     this.runTurn();
                     break;
                  }

                  this.openStatusScreen();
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
                        while(this.actorIndex <= this.enemyCount - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
                           ++this.actorIndex;
                        }

                        if(this.actorIndex > this.enemyCount - 1) {
                           this.runTurn();
                           break;
                        }

                        this.openStatusScreen();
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

         // allyTarget stops at 0 and at enemyCount - 1 rather than wrapping.
         if(keyCode == -1) {
            if(this.allyTarget != 0) {
               --this.allyTarget;
            }
            break;
         }

         if(keyCode == -2) {
            if(this.allyTarget != this.enemyCount - 1) {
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
                  this.showUnitMessage(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.unitStats[this.actorIndex][0]);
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
         if(this.isSpecialKey()) {
            this.unitStats[this.actorIndex][2] = this.enemyTarget;
            ++this.actorIndex;
            while(this.actorIndex <= this.enemyCount - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
               ++this.actorIndex;
            }

            if(this.actorIndex > this.enemyCount - 1) {
               this.runTurn();
            } else {
               this.enemyTarget = this.enemyCount;
               while(this.unitStats2[this.enemyTarget][0] <= 0) {
                  ++this.enemyTarget;
               }

               this.openStatusScreen();
            }

            this.resetFlag();
            break;
         }

         // Moving skips fallen enemies: the loop steps until it finds HP above 0 or arrives back
         // at the starting index, so it ends even when every enemy has fallen. updateStage runs
         // afterwards either way.
         if(keyCode == -1) {
            this.resetFlag();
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

            this.updateStage();
            break;
         }

         if(keyCode == -2) {
            this.resetFlag();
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

            this.updateStage();
            break;
         }

         // Key -7 sends spell commands back to the spell list and anything else back to the status
         // screen.
         if(keyCode == -7) {
            if(this.unitStats[this.actorIndex][4] == 2) {
               this.state = -80;
               if(this.itemLists[3].size() > 0) {
                  this.showUnitMessage(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.unitStats[this.actorIndex][0]);
               }
            } else {
               this.openStatusScreen();
            }

            this.resetFlag();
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
               this.showText(this.battle.unitNames[this.levelUpIds[this.quantity]] + " 升到 " + this.levels[this.levelUpIds[this.quantity]] + " 级");
               break;
            }

            if(this.frameCounter == 8) {
               if(this.learnedUnits.length > 0) {
                  this.state = -23;
                  this.phase = 0;
                  this.quantity = 0;
                  this.showText(this.battle.unitNames[this.learnedUnits[this.quantity]] + "学到新法术");
                  break;
               }

               this.updateUnitPositions(0, 1);
               this.updateUnitPositions(1, 0);
               this.recomputeReadyUnits();
               if(this.levelUpIds.length > 0) {
                  this.state = -71;
                  this.frameCounter = 0;
                  this.quantity = 0;
                  this.phase = 0;
                  this.showText(this.battle.unitNames[this.levelUpIds[this.quantity]] + " 升到 " + this.levels[this.levelUpIds[this.quantity]] + " 级");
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
      // handleKeyInput handles the key.
      case -70:
         if(this.unitStatus[this.actorIndex][1][3] != 0) {
            ++this.actorIndex;
            while(this.actorIndex <= this.enemyCount - 1 && this.unitStats2[this.actorIndex][0] <= 0) {
               ++this.actorIndex;
            }

            if(this.actorIndex > this.enemyCount - 1) {
               this.runTurn();
            } else {
               this.enemyTarget = this.enemyCount;
               while(this.unitStats2[this.enemyTarget][0] <= 0) {
                  ++this.enemyTarget;
               }

               this.openStatusScreen();
            }
         } else {
            this.handleKeyInput();
         }

         this.resetFlag();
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

            this.panel.sendAction(0);
            this.battle.bgIndex = 0;
            this.frameCounter = 0;
         }
         break;
      // Level-up messages walked with levelIndex instead of quantity. After the last one, learned
      // spells go to state -22. Otherwise the scene returns to state -10, showCraftHint is called
      // with each new level, positions are updated and levelUpIds is released.
      case -40:
         if(this.phase == 1) {
            if(this.levelIndex != this.levelUpIds.length - 1 && this.frameCounter == 8) {
               ++this.levelIndex;
               this.phase = 0;
               this.frameCounter = 0;
               this.battle.refresh(this.graphics);
               this.showText(this.battle.unitNames[this.levelUpIds[this.levelIndex]] + " 升到 " + this.levels[this.levelUpIds[this.levelIndex]] + " 级");
               break;
            }

            if(this.frameCounter == 8) {
               if(this.learnedUnits.length > 0) {
                  this.state = -22;
                  this.phase = 0;
                  this.background = null;
                  this.battle.refresh(this.graphics);
                  this.quantity = 0;
                  this.showText(this.battle.unitNames[this.learnedUnits[this.quantity]] + "学到新法术");
                  break;
               }

               this.state = -10;
               this.background = null;
               if(this.levelUpIds.length > 0) {
                  for(int n = 0; n < this.levelUpIds.length; ++n) {
                     this.showCraftHint(this.levels[this.levelUpIds[n]]);
                  }
               }

               this.updateUnitPositions(1, 0);
               this.levelUpIds = null;
               this.quantity = 0;
            }
         }
         break;
      // Equipment choice for slot quantity from itemLists[4]. Key -7 returns to the slot chooser
      // and drops the background; keys -1 and -2 move and refresh the detail dialog.
      case -26:
         this.resetFlag();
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

         if(this.isSpecialKey()) {
            this.selectedId = (byte)((int[])this.itemLists[4].elementAt(this.cursorIndex))[0];
            if(this.battle.party[this.battle.activeSlot] != 0 && this.battle.party[this.battle.activeSlot] != 2) {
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
                  this.computeDamageSums();
                  this.loadUnitStats(0);
                  break;
               }

               this.showText("无装备可卸载");
               break;
            }

            // Slot 3 steps the scroller on each press. The return below holds any choice while the
            // scroller is unfinished, and it also skips the trailing isSpecialKey check.
            if(this.quantity == 3) {
               this.battle.scroller.step();
            }

            if(this.battle.scroller != null && !this.battle.scroller.finished) {
               return;
            }

            // Class rule: units 0 and 2 accept classes 0, 2 and 4, unit 1 accepts 1, 3 and 5, and
            // classes 6, 7 and 8 fit any unit.
            if((this.battle.party[this.battle.activeSlot] != 0 && this.battle.party[this.battle.activeSlot] != 2 || this.equipClasses[this.selectedId] != 0 && this.equipClasses[this.selectedId] != 2 && this.equipClasses[this.selectedId] != 4)
                  && (this.battle.party[this.battle.activeSlot] != 1 || this.equipClasses[this.selectedId] != 1 && this.equipClasses[this.selectedId] != 3 && this.equipClasses[this.selectedId] != 5) && this.equipClasses[this.selectedId] != 6
                  && this.equipClasses[this.selectedId] != 7 && this.equipClasses[this.selectedId] != 8) {
               this.showText("不是" + this.battle.unitNames[this.battle.party[this.battle.activeSlot]] + "装备 ");
               break;
            }

            // After the level check, an empty slot just takes the item, and equipping 32 or 33
            // sets that item's multiplier for this side to 2. An occupied slot adjusts multipliers
            // for the outgoing 32 or 33 and then for the incoming item, and gives the old item
            // back to itemLists[2] before the new one is written.
            if(this.unitStats2[this.battle.party[this.battle.activeSlot]][8] >= this.equipLevels[this.selectedId]) {
               if(this.equipItems[this.equipSide][this.quantity] == 0) {
                  this.equipItems[this.equipSide][this.quantity] = (short)this.selectedId;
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
                     this.bonusMultipliers[1][this.equipSide] = 2;
                     this.bonusMultipliers[0][2] = this.bonusMultipliers[0][0];
                  } else if(this.equipItems[this.equipSide][this.quantity] == 33) {
                     this.bonusMultipliers[1][this.equipSide] = 1;
                     this.bonusMultipliers[0][this.equipSide] = 2;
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
                  this.equipItems[this.equipSide][this.quantity] = (short)this.selectedId;
                  this.removeItem(2, this.selectedId, 1);
               }

               // Every successful change returns to the slot chooser with its background reloaded.
               // Stats are recomputed through computeDamageSums and loadUnitStats(0).
               this.state = -88;
               this.background = GameCanvas.loadImage("/war/levelup.png");
               this.computeDamageSums();
               this.loadUnitStats(0);
               break;
            }

            this.showText("等级不够不能装备 ");
         }
         break;
      // Learned-spell messages, one per learnedUnits entry, shown in phase 1. After the last,
      // applySkillEffects runs and the flow continues exactly as the end of state -71 does.
      case -23:
         if(this.isSpecialKey() && this.phase == 1) {
            if(this.quantity != this.learnedUnits.length - 1) {
               ++this.quantity;
               this.phase = 0;
               this.showText(this.battle.unitNames[this.learnedUnits[this.quantity]] + "学到新法术");
               break;
            }

            this.applySkillEffects();
            this.updateUnitPositions(0, 1);
            this.updateUnitPositions(1, 0);
            this.recomputeReadyUnits();
            if(this.levelUpIds.length > 0) {
               this.state = -71;
               this.frameCounter = 0;
               this.quantity = 0;
               this.phase = 0;
               this.showText(this.battle.unitNames[this.levelUpIds[this.quantity]] + " 升到 " + this.levels[this.levelUpIds[this.quantity]] + " 级");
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
         if(this.isSpecialKey() && this.phase == 1) {
            if(this.quantity != this.learnedUnits.length - 1) {
               ++this.quantity;
               this.phase = 0;
               this.battle.refresh(this.graphics);
               this.showText(this.battle.unitNames[this.learnedUnits[this.quantity]] + "学到新法术");
               break;
            }

            this.applySkillEffects();
            this.state = -10;
            if(this.levelUpIds.length > 0) {
               for(int n = 0; n < this.levelUpIds.length; ++n) {
                  this.showCraftHint(this.levels[this.levelUpIds[n]]);
               }
            }

            this.updateUnitPositions(1, 0);
            this.levelUpIds = null;
            this.quantity = 0;
            this.background = null;
         }
         break;
      // Shop front menu. Entry 0 opens buying for tabs 0 and 1 and crafting for other tabs, entry
      // 1 opens selling, and entry 2 or key -7 closes the menu. Up and down wrap, each test
      // reading the value before the step.
      case -19:
         this.resetFlag();
         if(this.isSpecialKey()) {
            if(this.menuIndex == 0) {
               if(this.tabIndex != 0 && this.tabIndex != 1) {
                  this.openCraftMenu();
               } else {
                  this.openBuyScreen();
               }

               this.battle.refresh(this.graphics);
               System.gc();
               break;
            }

            if(this.menuIndex == 2) {
               this.menuItems = null;
               this.resetTimers();
               System.gc();
               break;
            }

            if(this.menuIndex == 1) {
               this.openSellScreen();
               this.battle.refresh(this.graphics);
               System.gc();
            }
            break;
         }

         if(keyCode == -7) {
            this.menuItems = null;
            this.resetTimers();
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
      // All keys are passed on unchanged to battle.handleKey.
      case -10:
         this.battle.handleKey(keyCode);
         break;
      // Scripted tutorial. In phases 1 and 3 each press advances the scroller; when it finishes,
      // tutorialStep picks the next step. Steps 5 to 9 each move activeIndex and activeTarget
      // forward by one, and step 11 hands over to command entry in state -70.
      case 20:
         tutorial: {
            if(this.phase == 1 || this.phase == 3) {
               this.battle.scroller.advance();
               if(this.battle.scroller.finished) {
                  switch(this.tutorialStep) {
                  case 0:
                     this.phase = 0;
                     this.activeTarget = 0;
                     this.tutorialStep = 1;
                     break tutorial;
                  case 1:
                     this.phase = 2;
                     this.tutorialStep = 2;
                     this.enemyTarget = this.enemyCount;
                     this.animIndex = this.checkPhase();
                     this.animCol = 0;
                     break tutorial;
                  case 2:
                     this.tutorialStep = 3;
                     this.battle.scroller = new TextScroller(this.battle, this.dialogLines[this.tutorialStep], false, 0, 98, 172);
                     this.battle.scroller.setLinesPerPage(2);
                     break tutorial;
                  case 3:
                     this.tutorialStep = 4;
                     this.battle.scroller = new TextScroller(this.battle, this.dialogLines[this.tutorialStep], false, 0, 98, 172);
                     this.battle.scroller.setLinesPerPage(2);
                     // Steps 3 and 4 leave the switch with a plain break instead of break
                     // tutorial, so they reach the code after it. That code sets step 5 and makes
                     // index 1 active, and step 3's new scroller stays in place.
                     break;
                  case 4:
                     break;
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                     this.phase = 0;
                     ++this.tutorialStep;
                     ++this.activeIndex;
                     ++this.activeTarget;
                     break tutorial;
                  case 10:
                     this.phase = 0;
                     ++this.tutorialStep;
                     break tutorial;
                  case 11:
                     this.state = -70;
                     this.activeIndex = 0;
                     this.activeTarget = 0;
                     break tutorial;
                  default:
                     break tutorial;
                  }

                  this.phase = 0;
                  this.tutorialStep = 5;
                  this.activeIndex = 1;
                  this.activeTarget = 1;
               }
            }
         }

         this.resetFlag();
         break;
      // When the scroller finishes, command entry starts in state -70 with battleMode 2 and index
      // 0 active.
      case 21:
         this.battle.scroller.advance();
         if(this.battle.scroller.finished) {
            this.state = -70;
            this.battleMode = 2;
            this.activeIndex = 0;
            this.activeTarget = 0;
         }
         break;
      // Map viewer. Key 48 closes it, releasing every map table and the image and setting a
      // 30-frame battle pause. Keys -3 and -4 change scrollX by +4 and -4; keys -1 and -2 change
      // scrollY by +4 and -4.
      case 25:
         if(keyCode == 48) {
            this.state = -10;
            this.mapData = null;
            this.mapLabelPos = null;
            this.mapLabels = null;
            this.mapHitBoxes = null;
            this.mapLinks = null;
            this.battle.pauseFrames = 30;
            this.mapImage = null;
            this.resetFlag();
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
         this.resetFlag();
         if(this.isSpecialKey()) {
            if(this.pendingAction == 0) {
               this.panel.saveSlot = 1;
               this.panel.closeDialog();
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

            this.panel.sendAction(0);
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
         this.resetFlag();
         if(this.phase == 0) {
            if(this.isSpecialKey()) {
               this.phase = 1;
               this.battle.refresh(this.graphics);
               break;
            }

            if(keyCode == -7) {
               if(this.activeTab == 0) {
                  this.resetTimers();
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
         if(this.isSpecialKey()) {
            switch(this.menuIndex) {
            case 0:
               this.battle.refresh(this.graphics);
               this.phase2 = 0;
               this.state = 100;
               this.frameCounter = 0;
               this.phase = 0;
               this.activeTab = 0;
               break;
            case 1:
               this.panel.pageCount = 60;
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
               this.panel.menuImages = new Image[9];

               for(int n = 0; n < this.panel.menuImages.length; ++n) {
                  this.panel.menuImages[n] = GameCanvas.loadImage("/menu/" + n + ".png");
               }

               this.panel.sendAction(0);
               break;
            default:
               break;
            }
         } else if(keyCode == -7) {
            this.menuItems = null;
            this.resetTimers();
            if(this.panel.progress.value == 0) {
               this.panel.closeDialog();
            } else {
               this.panel.soundOn = true;
               this.panel.musicActive = true;
               this.panel.performAction(this.battle.stageIds[this.battle.stageIndex], true);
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
            // On entry 2, keys -3 and -4 move progress.value in steps of 30 between 0 and 90 and
            // keep slotFlags in line. slotFlags[value/30 - 1] is cleared before lowering and set
            // after raising. Example: going from 30 to 60 sets slotFlags[1], and going back clears
            // it.
            if(this.menuIndex == 2 && this.panel.progress.value != 0) {
               this.panel.slotFlags[this.panel.progress.value / 30 - 1] = 0;
               this.panel.progress.value -= 30;
            }
         } else if(keyCode == -4 && this.menuIndex == 2 && this.panel.progress.value != 90) {
            this.panel.progress.value += 30;
            this.panel.slotFlags[this.panel.progress.value / 30 - 1] = 1;
         }

         this.resetFlag();
         break;
      // Field menu for the unit in activeSlot. Entry 0 opens the equipment slot chooser, 1 the
      // item list with listMode 1, and 2 the spell list with menuMode 1.
      case 111:
         if(this.isSpecialKey()) {
            this.resetFlag();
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
               this.setMenu(this.battle.party[this.battle.activeSlot]);
               this.scrollTop = 0;
               this.cursorIndex = 0;
               if(this.itemLists[3].size() > 0) {
                  this.showUnitMessage(((int[])this.itemLists[3].elementAt(this.cursorIndex))[0], this.battle.party[this.battle.activeSlot]);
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
            // Closing sets menuLayer to 0, restores activeSlot to leaderSlot, clears battle.cursor
            // and recomputes positions.
            this.menuItems = null;
            this.panel.menuLayer = 0;
            this.battle.activeSlot = this.battle.leaderSlot;
            this.battle.cursor = 0;
            this.resetTimers();
            this.updateUnitPositions(0, 0);
            this.resetFlag();
            break;
         }

         if(keyCode == -1) {
            this.resetFlag();
            if(--this.menuIndex < 0) {
               this.menuIndex = (byte)(this.menuItems.length - 1);
            }
            break;
         }

         if(keyCode == -2) {
            this.resetFlag();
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
         if(this.battle.party.length > 1) {
            if(this.battle.activeSlot != this.battle.party.length - 1) {
               this.battle.activeSlot = (byte)(this.battle.party.length - 1);
            } else {
               this.battle.activeSlot = 0;
            }
         }

         this.resetFlag();
         break;
      default:
         break;
      }

      // Branches that did not reset the special key themselves are reset here before the press
      // ends.
      if(this.isSpecialKey()) {
         this.resetFlag();
      }
   }
}

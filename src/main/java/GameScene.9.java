/*
 * Runs one battle-and-menu scene: it draws skill animations and rising damage numbers over units,
 * applies skill effects to per-unit stat rows, and drives the scrolling item, equipment and quest
 * lists. Units live in parallel arrays indexed the same way: indices below enemyCount form one
 * group and indices from enemyCount up to effectCount form the other. Each action flows from
 * updateUnitStatusFlag, which picks damageFont, to drawUnitStatus and drawSkillEffect. Any list
 * screen shares cursorIndex and scrollTop between the moveCursor/move*Item methods and
 * drawItemList, so a list must not change while its cursor is in use.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScene extends SpriteDrawer {
	
	/**
	 * Shared host. This scene writes its dialog and waitFrames and reads unitStates and unitIndex
	 * from it.
	 */
	Host battle;

	/**
	 * Screen mode code; initStage sets it to -92, -91, 100 or -19 depending on tabIndex.
	 */
	int state = 1;
	byte phase = 0;
	byte menuIndex;

	short frameCounter;
	
	String[] menuItems;
	
	byte pendingAction = -1;
	
	private Image background = null;

	private Image[][] itemIcons;

	private Image[] effectImages;

	/**
	 * Seven item lists. Each element is an int[] where [0] is the item id and [1] is the count
	 * that drawItemList prints. List 4 is rebuilt from list 2 by refreshEquipList.
	 */
	Vector[] itemLists = new Vector[] { new Vector(), new Vector(),
			new Vector(), new Vector(), new Vector(), new Vector(),
			new Vector() };
	/**
	 * Rows shown at once; the cursor methods keep cursorIndex within scrollTop .. scrollTop +
	 * visibleRows - 1.
	 */
	byte visibleRows = 4;
	String[] mapNames;
	byte tabIndex;
	Image fingerImage;
	byte enemyCount;
	/**
	 * Index of the acting unit into unitStats, unitDamage and unitPositions; which side of
	 * enemyCount it falls on decides the target group.
	 */
	byte currentUnit;
	byte activeIndex;
	int effectCount;

	/**
	 * Font index chosen by updateUnitStatusFlag and handed to drawStatNumber.
	 */
	private byte damageFont;

	int scrollTop;
	int cursorIndex;

	short[][] menuLayout;
	short[][][] menuFrames;
	Image frameImage;
	private short[][] unitPositions;

	/**
	 * Per-unit byte rows. Column 2 is the single target index, 4 the action kind (2 makes numbers
	 * show), 8 the effect index, 9 the skill id (read through Math.abs), 10 the target mode and 11
	 * the flag read by clearUnitActionFlags.
	 */
	byte[][] unitStats;
	
	byte attackMode2;
	
	byte bannerStep;
	byte battleResult;
	byte battleResult2;

	private byte combo;
	/**
	 * Per-unit int rows: [0] is kept at most [1] and [2] at most [3] by applySkillEffect, and a
	 * row with [0] > 0 counts as live when drawing.
	 */
	private int[][] unitStats2;
	byte effectType;
	byte effectValue;

	private byte menuMode;
	short[][] classStats;
	private String[] mapFiles;
	String[] questDescriptions;
	String[][] itemNames;
	private String[][] itemDescriptions;
	private byte rowFlag;
	private byte dodgeChance;
	private byte critChance;

	byte activeTab;

	private byte buffTimer;
	/**
	 * Per-unit pairs of rows [unit][0][k] and [unit][1][k], always written together for the same
	 * k.
	 */
	short[][][] unitStatusEffects;
	/**
	 * Value shown over target t for actor a, stored at [a][t].
	 */
	int[][] unitDamage;
	private byte[][] directionTable;
	/**
	 * A value of 12 for a target makes updateUnitStatusFlag choose font 3.
	 */
	private byte[] hitChances;
	/**
	 * Percentages per effect id, used by applySkillEffect.
	 */
	private int[] costTable;

	int[] bonusValues;

	private int quantity;

	/**
	 * Two rows of four slots holding item ids for drawEquipNames; 0 means an empty slot.
	 */
	short[][] equipItems;
	private byte[] equipFlags;
	private byte[] equipGrades;
	private String[][] descTexts;

	private byte[][] enemyStates;
	private short accuracy;
	private short cardX2;
	private short cardX3;
	private byte cardCol1;
	private byte agilityStat;
	private byte cardCol2;
	private byte cardRow2;
	private byte cardCol3;
	private byte cardRow3;
	private short bonusPower;
	private byte cursorY;
	private byte bonusCount;
	
	// draw skill effect based on target type
	private void drawSkillEffect() {
		// Target mode 0 or 2 plays the animation on the single target; 3 plays it on every live
		// unit below enemyCount; any other mode plays it on every live unit of the group opposite
		// the actor. The frame drawn is picked with the index stored at
		// bossSequences[0][effect][0].
		if (this.unitStats[this.currentUnit][10] == 0
				|| this.unitStats[this.currentUnit][10] == 2) {
			drawMagicSprite(this.unitStats[this.currentUnit][8],
					GameData.effectSequences[this.unitStats[this.currentUnit][8]][Math
							.abs(this.unitStats[this.currentUnit][9])][GameData.bossSequences[0][this.unitStats[this.currentUnit][8]][0]][0],
					this.unitPositions[this.unitStats[this.currentUnit][2]][0],
					this.unitPositions[this.unitStats[this.currentUnit][2]][1],
					GameData.bossSequences[0][this.unitStats[this.currentUnit][8]][2]);
		} else if (this.unitStats[this.currentUnit][10] == 3) {
			for (int i = 0; i < this.enemyCount; i++) {
				if (this.unitStats2[i][0] > 0)
					drawMagicSprite(this.unitStats[this.currentUnit][8],
							GameData.effectSequences[this.unitStats[this.currentUnit][8]][Math
									.abs(this.unitStats[this.currentUnit][9])][GameData.bossSequences[0][this.unitStats[this.currentUnit][8]][0]][0],
							this.unitPositions[i][0], this.unitPositions[i][1],
							GameData.bossSequences[0][this.unitStats[this.currentUnit][8]][2]);
			}
		} else {
			if (this.currentUnit < this.enemyCount) {
				for (int i = this.enemyCount; i < this.effectCount; i++) {
					if (this.unitStats2[i][0] > 0)
						drawMagicSprite(this.unitStats[this.currentUnit][8],
								GameData.effectSequences[this.unitStats[this.currentUnit][8]][Math
										.abs(this.unitStats[this.currentUnit][9])][GameData.bossSequences[0][this.unitStats[this.currentUnit][8]][0]][0],
								this.unitPositions[i][0],
								this.unitPositions[i][1],
								GameData.bossSequences[0][this.unitStats[this.currentUnit][8]][2]);
				}
			} else {
				for (int i = 0; i < this.enemyCount; i++) {
					if (this.unitStats2[i][0] > 0)
						drawMagicSprite(this.unitStats[this.currentUnit][8],
								GameData.effectSequences[this.unitStats[this.currentUnit][8]][Math
										.abs(this.unitStats[this.currentUnit][9])][GameData.bossSequences[0][this.unitStats[this.currentUnit][8]][0]][0],
								this.unitPositions[i][0],
								this.unitPositions[i][1],
								GameData.bossSequences[0][this.unitStats[this.currentUnit][8]][2]);
				}
			}
		}
		// Runs once per call after all targets are drawn, fed the same sequence row that picked
		// the frame.
		runScript(GameData.bossSequences[0][this.unitStats[this.currentUnit][8]], GameData.effectSequences
				[this.unitStats[this.currentUnit][8]][Math.abs(this.unitStats[this.currentUnit][9])]);
	}
	
	// draws the numbers over the targets of the current action
	private void drawUnitStatus() {
		// Must run first, since every drawStatNumber below uses the damageFont it sets.
		updateUnitStatusFlag();
			// Numbers show only for action kind 2. Their y is the unit's y minus 36 minus
			// frameCounter, so they rise as frames pass: a unit at y 200 with frameCounter 10 gets
			// its number at 154.
			if (this.unitStats[this.currentUnit][4] == 2) {
				if (this.unitStats[this.currentUnit][10] == 0
						|| this.unitStats[this.currentUnit][10] == 2) {
					drawStatNumber(this.graphics,
							this.unitPositions[this.unitStats[this.currentUnit][2]][0],
							this.unitPositions[this.unitStats[this.currentUnit][2]][1]
									- 36 - this.frameCounter,
							String.valueOf(this.unitDamage[this.currentUnit][this.unitStats[this.currentUnit][2]]),
							this.damageFont);
				} else if (this.unitStats[this.currentUnit][10] == 1) {
					// Mode 1 targets the opposite group: an actor below enemyCount hits indices
					// enemyCount..effectCount-1, otherwise indices 0..enemyCount-1.
					if (this.currentUnit < this.enemyCount) {
						for (int i = this.enemyCount; i < this.effectCount; i++) {
							if (this.unitStats2[i][0] > 0)
								drawStatNumber(this.graphics,
										this.unitPositions[i][0],
										this.unitPositions[i][1] - 36
												- this.frameCounter,
										String.valueOf(this.unitDamage[this.currentUnit][i]),
										this.damageFont);
						}
					} else {
						for (int i = 0; i < this.enemyCount; i++) {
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
					if (this.currentUnit < this.enemyCount) {
						for (int i = 0; i < this.enemyCount; i++) {
							if (this.unitStats2[i][0] > 0)
								drawStatNumber(this.graphics,
										this.unitPositions[i][0],
										this.unitPositions[i][1] - 36
												- this.frameCounter,
										String.valueOf(this.unitDamage[this.currentUnit][i]),
										this.damageFont);
						}
					} else {
						for (int i = this.enemyCount; i < this.effectCount; i++) {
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
		// For actors at index enemyCount or above, skill 7 or 5 on a target whose [1][4] status is
		// 0 stores timer 30 with value 3 in slot 1 or value 2 in slot 3. Each call while this
		// holds stores 30 again.
		if (this.currentUnit >= this.enemyCount) {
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
	 * Only 0 and 1 pick a resource; any other value leaves mapFiles and questDescriptions as they
	 * were.
	 */
	final void loadQuestData(int i) {
		if (i == 0) {
			byte[] is = readAllResource("renwu/zhuxianrenwu");
			// readPos is reset so the two readStrings calls take consecutive blocks from the start
			// of the freshly read array.
			this.readPos = 0;
			this.mapFiles = this.readStrings(is);
			this.questDescriptions = this.readStrings(is);
		} else if (i == 1) {
			byte[] is = readAllResource("renwu/fenzhirenwu");
			this.readPos = 0;
			this.mapFiles = this.readStrings(is);
			this.questDescriptions = this.readStrings(is);
		}
	}

	// show item description in dialog
	private void showItemDialog(int index, int tab) {
		// Replaces whatever dialog the host holds with a three-lines-per-page scroller over this
		// item's description.
		String msg = this.itemDescriptions[tab][index];
		this.battle.dialog = new TextScroller(this.battle, msg, false, (byte) 6, 110,
				146);
		this.battle.dialog.setLinesPerPage(3);
	}

	// sets up the screen for the selected tab
	final void initStage() {

		// Tabs 6, 5 and 4 each open their own mode. Tabs 0 to 3 fall through to the menu, whose
		// first entry comes from menuLabels[tabIndex]; labels 0 and 1 are equal, so tabs 0 and 1
		// share one first entry.
		if (tabIndex == 6) {
			state = -92;
			this.fingerImage = GameCanvas.loadImage("/war/finger.png");
			initBattleLayout();
			loadSaigouAssets();
			cursorY = 0;
			bonusCount = 0;
			phase = 0;
			frameCounter = 0;
			bonusPower = 1;
		} else if (tabIndex == 5) {
			// Three rows, each reset to {10, 1}, alongside three random draws from
			// GameCanvas.randomInt(3).
			enemyStates = new byte[][] { { 10, 1 }, { 10, 1 }, { 10, 1 } };
			accuracy = 0;
			cardX2 = 0;
			cardX3 = 0;
			bonusPower = 0;
			agilityStat = (byte) GameCanvas.randomInt(3);
			cardRow2 = (byte) GameCanvas.randomInt(3);
			cardRow3 = (byte) GameCanvas.randomInt(3);
			cardCol1 = 0;
			cardCol2 = 0;
			cardCol3 = 0;
			state = -91;
			loadSaigouAssets();
			phase = 0;
			frameCounter = 0;
		} else if (tabIndex == 4) {
			state = 100;
			activeTab = 1;
			phase = 0;
			// Sets the host's frame wait to 30 before the mode starts.
			battle.waitFrames = 30;
		} else {
			String[] menuLabels = new String[] { "\u8d2d  \u4e70", "\u8d2d  \u4e70",
					"\u953b  \u9020", "\u7f1d  \u7eab", "\u51fa  \u552e",
					"\u79bb  \u5f00" };
			state = -19;
			menuItems = new String[] { menuLabels[tabIndex], menuLabels[4],
					menuLabels[5] };
		}
	}

	// terrain cost on direction grid
	private byte getTerrainCost(int i, int j) {
		// Rows 0..2 of directionTable cost 15 and rows 3..5 cost 7; any other cell costs 10. The
		// table needs six rows, and rows are checked in the order 0, 3, 1, 4, 2, 5, so a cell in
		// both row 3 and row 1 yields 7.
		for (int k = 0; k < 3; k++) {
			if (i == directionTable[k][0] && j == directionTable[k][1])
				return (byte) 15;
			if (i == directionTable[k + 3][0]
					&& j == directionTable[k + 3][1])
				return (byte) 7;
		}
		return (byte) 10;
	}

	// map stat type to damage font size
	private void updateUnitStatusFlag() {
		// Action kinds other than 1, 2 and 3 leave damageFont unchanged from the last call.
		switch (this.unitStats[this.currentUnit][4]) {
		case 1:
			if (this.hitChances[this.unitStats[this.currentUnit][2]] == 12) {
				this.damageFont = 3;
				return;
			} else {
				this.damageFont = 0;
				return;
			}
		case 2:
			switch (this.unitStats[this.currentUnit][10]) {
			case 0:
				if (this.hitChances[this.unitStats[this.currentUnit][2]] == 12) {
					this.damageFont = 3;
				} else {
					this.damageFont = 0;
				}
				break;
			case 1:
				// Each pass overwrites damageFont, so the result reflects only the last index of
				// the opposite group: with enemyCount 2 and effectCount 5, hitChances[4] alone
				// decides.
				if (this.currentUnit < this.enemyCount) {
					for (int j = this.enemyCount; j < this.effectCount; j++) {
						if (this.hitChances[j] == 12) {
							this.damageFont = 3;
							continue;
						}
						this.damageFont = 0;
					}
				} else {
					for (int k = 0; k < this.enemyCount; k++) {
						if (this.hitChances[k] == 12) {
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

	// apply a skill effect to a unit
	private void applySkillEffect(int[][] unitStats2, int unitIndex,
			int effectId, int j) {
		// Rows are [0] ≤ [1] and [2] ≤ [3]. When j is 1 the amounts are also stored in unitDamage
		// and bonusValues for display. Every case except 8, 9 and 13 changes stats only for a unit
		// whose [0] is above 0.
		switch (effectId) {
		case 7:
			if (unitStats2[unitIndex][0] > 0) {
				// Fills [2] and adds 60% of [1] to [0] with integer division: [1] = 200 adds 120
				// before the clamp.
				unitStats2[unitIndex][2] = unitStats2[unitIndex][3];
				unitStats2[unitIndex][0] += unitStats2[unitIndex][1] * 60 / 100;
				if (j == 1) {
					this.unitDamage[this.currentUnit][unitIndex] = unitStats2[unitIndex][3];
					this.bonusValues[unitIndex] = unitStats2[unitIndex][1] * 60 / 100;
				}
				if (unitStats2[unitIndex][0] > unitStats2[unitIndex][1])
					unitStats2[unitIndex][0] = unitStats2[unitIndex][1];
			}
			return;
		case 4:
		case 5:
		case 6:
			if (unitStats2[unitIndex][0] > 0) {
				// Adds a costTable percentage plus a flat 100: [3] = 300 with cost 20 adds 60 +
				// 100 = 160, then clamps to [3].
				unitStats2[unitIndex][2] += unitStats2[unitIndex][3] * this.costTable[effectId] / 100
						+ 100;

				if (unitStats2[unitIndex][2] > unitStats2[unitIndex][3])
					unitStats2[unitIndex][2] = unitStats2[unitIndex][3];
			}
			// The display value is stored at the actor's own target index, not at unitIndex, and
			// is stored even when the unit was not live.
			if (j == 1)
				this.unitDamage[this.currentUnit][this.unitStats[this.currentUnit][2]] = unitStats2[unitIndex][3]
						* this.costTable[effectId] / 100 + 100;
			return;
		case 11:
			if (unitStats2[unitIndex][0] > 0) {
				// Flat +50 to both [0] and [2], each clamped.
				unitStats2[unitIndex][0] += 50;
				unitStats2[unitIndex][2] += 50;
				if (j == 1) {
					this.unitDamage[this.currentUnit][unitIndex] = 50;
					this.bonusValues[unitIndex] = 50;
				}
				if (unitStats2[unitIndex][0] > unitStats2[unitIndex][1])
					unitStats2[unitIndex][0] = unitStats2[unitIndex][1];
				if (unitStats2[unitIndex][2] > unitStats2[unitIndex][3])
					unitStats2[unitIndex][2] = unitStats2[unitIndex][3];
			}
			return;
		case 3:
			if (unitStats2[unitIndex][0] > 0) {
				// Sets [0] to full and adds 60% of [3] to [2].
				unitStats2[unitIndex][0] = unitStats2[unitIndex][1];
				unitStats2[unitIndex][2] += unitStats2[unitIndex][3] * 60 / 100;
				if (j == 1) {
					this.unitDamage[this.currentUnit][unitIndex] = unitStats2[unitIndex][1];
					this.bonusValues[unitIndex] = unitStats2[unitIndex][3] * 60 / 100;
				}
				if (unitStats2[unitIndex][2] > unitStats2[unitIndex][3])
					unitStats2[unitIndex][2] = unitStats2[unitIndex][3];
			}
			return;
		case 0:
		case 1:
		case 2:
			if (unitStats2[unitIndex][0] > 0) {
				// Same formula as cases 4-6 but on [0] and its limit [1].
				unitStats2[unitIndex][0] += unitStats2[unitIndex][1] * this.costTable[effectId] / 100 + 100;
				if (unitStats2[unitIndex][0] > unitStats2[unitIndex][1])
					unitStats2[unitIndex][0] = unitStats2[unitIndex][1];
			}
			if (j == 1)
				this.unitDamage[this.currentUnit][this.unitStats[this.currentUnit][2]] = unitStats2[unitIndex][1]
						* this.costTable[effectId] / 100 + 100;
			return;
		default:
			return;
		case 10:
			if (unitStats2[unitIndex][0] > 0) {
				// Percentages only, with no flat bonus, on both stat pairs.
				unitStats2[unitIndex][0] += unitStats2[unitIndex][1] * this.costTable[effectId] / 100;
				unitStats2[unitIndex][2] += unitStats2[unitIndex][3] * this.costTable[effectId] / 100;
				if (j == 1) {
					this.unitDamage[this.currentUnit][unitIndex] = unitStats2[unitIndex][1]
							* this.costTable[effectId] / 100;
					this.bonusValues[unitIndex] = unitStats2[unitIndex][3]
							* this.costTable[effectId] / 100;
				}
				if (unitStats2[unitIndex][0] > unitStats2[unitIndex][1])
					unitStats2[unitIndex][0] = unitStats2[unitIndex][1];
				if (unitStats2[unitIndex][2] > unitStats2[unitIndex][3])
					unitStats2[unitIndex][2] = unitStats2[unitIndex][3];
			}
			return;
		case 8:
		case 9:
			// only restores a unit that is down
			if (unitStats2[unitIndex][0] <= 0) {
				// From a negative start the gain still counts in full: [0] = -5, [1] = 100 and
				// cost 50 give 45.
				unitStats2[unitIndex][0] += unitStats2[unitIndex][1] * this.costTable[effectId] / 100;
				if (unitStats2[unitIndex][0] > unitStats2[unitIndex][1])
					unitStats2[unitIndex][0] = unitStats2[unitIndex][1];
			}
			if (j == 1)
				this.unitDamage[this.currentUnit][this.unitStats[this.currentUnit][2]] = unitStats2[unitIndex][1]
						* this.costTable[effectId] / 100;
			// These three writes run whether or not the unit was down.
			this.unitStats[unitIndex][1] = 0;
			this.unitStats[unitIndex][4] = 6;
			GameData.bossSets[0][this.unitStats[unitIndex][3]][0] = 0;
			return;
		case 13:
			// Sets status slot 4 with no live check, and always records 3 as the shown value, even
			// when j is 0.
			this.unitStatusEffects[unitIndex][1][4] = 3;
			this.unitStatusEffects[unitIndex][0][4] = 0;
			this.unitDamage[this.currentUnit][unitIndex] = 3;
		}
	}

	private void clearUnitActionFlags() {
		// Each unit below enemyCount flagged in column 11 adds item unitStats[i][5], count 1, to
		// list 0.
		for (int i = 0; i < this.enemyCount; i++) {
			if (this.unitStats[i][11] == 1) {
				addItem(0, this.unitStats[i][5], 1);
			}
		}
		// Clearing column 11 on every row means each flag is collected at most once.
		for (int i = 0; i < this.unitStats.length; i++) {
			this.unitStats[i][11] = 0;
		}
	}

	private void updateSelectionDialog(int i) {
		// Mode 0 applies to tab 2: ids 31, 32 and 33 at the cursor open descTexts[1][0..2]. Three
		// lines per page is then set only for those ids, the only ones that replaced the dialog
		// here.
		if (i == 0) {
			if (this.itemLists[2].size() > 0) {
				if (tabIndex == 2 && ((int[]) this.itemLists[2]
						.elementAt(cursorIndex))[0] == 31) {
					this.battle.dialog = new TextScroller(this.battle,
							this.descTexts[1][0], false, (byte) 7, 106,
							162);
				}
				if (tabIndex == 2 && ((int[]) this.itemLists[2]
						.elementAt(cursorIndex))[0] == 32) {
					this.battle.dialog = new TextScroller(this.battle,
							this.descTexts[1][1], false, (byte) 7, 106,
							162);
				}
				if (tabIndex == 2 && ((int[]) this.itemLists[2]
						.elementAt(cursorIndex))[0] == 33) {
					this.battle.dialog = new TextScroller(this.battle,
							this.descTexts[1][2], false, (byte) 7, 106,
							162);
				}
				if (tabIndex == 2) {
					if (((int[]) this.itemLists[2].elementAt(cursorIndex))[0] == 31
							|| ((int[]) this.itemLists[2]
									.elementAt(cursorIndex))[0] == 32
							|| ((int[]) this.itemLists[2]
									.elementAt(cursorIndex))[0] == 33)
						this.battle.dialog.setLinesPerPage(3);
				}
			}
		} else {
			// combo picks equipItems row 1 unless the host unit's state is 0 or 2.
			if (this.battle.unitStates[this.battle.unitIndex] != 0
					&& this.battle.unitStates[this.battle.unitIndex] != 2) {
				this.combo = (byte) 1;
			} else {
				this.combo = (byte) 0;
			}
			// Only quantity 3 opens a dialog. Ids 31 to 33 in list 4 show descTexts[1][k]. Entry
			// id 0 shows descTexts[0][k] when slot 3 of the chosen row holds 31 to 33.
			if (this.quantity == 3) {
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 31) {
					this.battle.dialog = new TextScroller(this.battle,
							this.descTexts[1][0], false, (byte) 7, 114,
							162);
				}
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 32) {
					this.battle.dialog = new TextScroller(this.battle,
							this.descTexts[1][1], false, (byte) 7, 114,
							162);
				}
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 33) {
					this.battle.dialog = new TextScroller(this.battle,
							this.descTexts[1][2], false, (byte) 7, 114,
							162);
				}
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 0
						&& this.equipItems[this.combo][this.quantity] == 31) {
					this.battle.dialog = new TextScroller(this.battle,
							this.descTexts[0][0], false, (byte) 7, 114,
							162);
				}
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 0
						&& this.equipItems[this.combo][this.quantity] == 32) {
					this.battle.dialog = new TextScroller(this.battle,
							this.descTexts[0][1], false, (byte) 7, 114,
							162);
				}
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 0
						&& this.equipItems[this.combo][this.quantity] == 33) {
					this.battle.dialog = new TextScroller(this.battle,
							this.descTexts[0][2], false, (byte) 7, 114,
							162);
				}
				// Sets paging on whatever dialog the host holds at this point.
				if (((int[]) this.itemLists[4].elementAt(cursorIndex))[0] == 0
						&& this.equipItems[this.combo][this.quantity] != 0) {
					this.battle.dialog.setLinesPerPage(3);
				}
			}
		}
	}

	private void refreshEquipList(int i) {
		// Rebuilds list 4 from scratch on every call. It starts with id 0, which drawItemList
		// draws with no count or icon. Then come the list 2 entries whose equipFlags equal i, with
		// their counts.
		this.itemLists[4].removeAllElements();
		addItem(4, 0, 1);
		if (this.itemLists[2].size() > 0) {
			for (int j = 0; j < this.itemLists[2].size(); j++) {
				if (this.equipFlags[(byte) ((int[]) this.itemLists[2]
						.elementAt(j))[0]] == i) {
					addItem(4,
							(byte) ((int[]) this.itemLists[2]
									.elementAt(j))[0],
							(byte) ((int[]) this.itemLists[2]
									.elementAt(j))[1]);
				}
			}
		}
	}

	private void drawEquipNames(int i) {
		// Row 0 serves i = 0 or 2 and row 1 every other i. Slots sit 19 pixels apart from y 109,
		// so slot 2 is at 147. Empty slots draw nothing, and anchor 17 is TOP|HCENTER.
		this.graphics.setColor(3284998);
		for (int j = 0; j < 4; j++) {
			if (i == 0 || i == 2) {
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

	private void moveCursorUp(int i) {
		if (this.cursorIndex != 0) {
			this.cursorIndex--;
		} else {
			// Wrapping to the last entry scrolls so the final page is full: 10 entries and 4 rows
			// give cursor 9 and scrollTop 6, while 3 entries keep scrollTop 0.
			this.cursorIndex = (byte) (this.itemLists[i].size() - 1);
			this.scrollTop = (byte) (this.itemLists[i].size() < this.visibleRows ? 0
					: this.itemLists[i].size() - this.visibleRows);
		}
		if (this.cursorIndex < this.scrollTop)
			this.scrollTop = this.cursorIndex;
	}

	private void moveCursorDown(int i) {
		if (this.cursorIndex != this.itemLists[i].size() - 1) {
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

	private void movePrevItem(int i) {
		byte byte0 = 0;
		// For list 0 the last name is left out of the walk, so its range is one shorter.
		if (i == 0)
			byte0 = 1;
		// Post-decrement compares the old value: only a cursor that was 0 wraps, e.g. 8 names in
		// list 0 give cursor 6 and, with 4 rows, scrollTop 3.
		if (this.cursorIndex-- == 0) {
			this.cursorIndex = (byte) (this.itemNames[i].length - 1 - byte0);
			this.scrollTop = (byte) (this.itemNames[i].length - byte0 < this.visibleRows ? 0
					: this.itemNames[i].length - byte0
							- this.visibleRows);
		}
		if (this.cursorIndex < this.scrollTop)
			this.scrollTop = this.cursorIndex;

		// The dialog uses tabIndex rather than i for the description table.
		showItemDialog(cursorIndex, tabIndex);
	}

	private void moveNextItem(int i) {
		byte byte0 = 0;
		if (i == 0)
			byte0 = 1;
		// Post-increment compares the old value: with 8 names in list 0, leaving index 6 wraps to
		// 0.
		if (this.cursorIndex++ == this.itemNames[i].length - 1 - byte0) {
			this.cursorIndex = (byte) 0;
			this.scrollTop = (byte) 0;
		}
		if (this.cursorIndex >= this.visibleRows + this.scrollTop)
			this.scrollTop = this.cursorIndex - this.visibleRows + 1;

		showItemDialog(cursorIndex, tabIndex);
	}
	
	// draws a scrolling item list with the selected row highlighted
	private void drawItemList(Vector[] arrayVector, int lists, int j, int k,
			int m, int top, int selectedIndex, String[] arrayString, String stuff) {
		// Row r draws at k + (r - top) * 20: k = 78 and r = top + 2 put the name at 78 + 4 + 40 -
		// 2 = 120. Only rows top..top+m-1 that exist are drawn.
		int cursor = 0;
		this.graphics.setColor(0);
		if (arrayVector[lists].size() > 0) {
			for (byte byte0 = (byte) top; byte0 < top + m
					&& byte0 < arrayVector[lists].size(); byte0++) {
				byte n = (byte) ((int[]) arrayVector[lists].elementAt(byte0))[0];
				if (byte0 == selectedIndex) {
					// The highlight frame sits at x 7 for lists 0, 1 and 4 and x 17 for lists 3, 5
					// and 6; list 2 gets no highlight.
					if (lists == 0 || lists == 1 || lists == 4) {
						drawShortFrame(this.graphics, this.frameImage,
								this.menuLayout, this.menuFrames, 7, 88, k + (byte0 - top) * 20 + 104 - 94, (byte) 0);
					} else if (lists == 3 || lists == 5 || lists == 6) {
						drawShortFrame(this.graphics, this.frameImage,
								this.menuLayout, this.menuFrames, 17, 88, k + (byte0 - top) * 20 + 104 - 94, (byte) 0);
					}
				}
				drawOutlinedText(arrayString[n], j, k + 4 + (byte0 - top)
						* 20 - 2, 16777215, 0, (byte) 1);
				if (lists == 3) {
					// The class column comes from the active unit's class in menuMode 0 and from
					// the host unit's state otherwise; anchor 24 is TOP|RIGHT.
					if (this.menuMode == 0) {
						this.graphics
								.drawString(
										String
												.valueOf(this.classStats[this.unitStats[this.activeIndex][0]][n])
												+ " \u7ea7", 136, k + 4 + (byte0 - top)
												* 20 - 2, 24);
					} else {
						this.graphics.drawString(
								String
										.valueOf(this.classStats[this.battle.unitStates[this.battle.unitIndex]][n])
										+ " \u7ea7", 136, k + 4 + (byte0 - top) * 20
										- 2, 24);
					}
				} else if (lists == 0 || lists == 1) {
					this.graphics.setColor(0);
					this.graphics.drawString(String
							.valueOf(((int[]) arrayVector[lists]
									.elementAt(byte0))[1]), 136, k + 4
							+ (byte0 - top) * 20, 24);
					// Anchor 36 is BOTTOM|LEFT, so the icon's bottom edge sits 20 below the row's
					// top.
					this.graphics.drawImage(this.itemIcons[lists][n], 36, k + 2
							+ 18 + (byte0 - top) * 20, 36);
				} else if (lists == 4 && n != 0) {
					this.graphics.setColor(0);
					this.graphics.drawString(String
							.valueOf(((int[]) arrayVector[lists]
									.elementAt(byte0))[1]), 136, k + 4
							+ (byte0 - top) * 20 - 2, 24);
					// The icon comes from the item's grade through equipGrades.
					this.graphics.drawImage(this.effectImages[this.equipGrades[n]], 36, k + 2
							+ 18 + (byte0 - top) * 20, 36);
				}
			}
		} else {
			// An empty list shows the given text alone, centred at x 88, lower for lists 5 and 6.
			if (lists == 5 || lists == 6) {
				this.graphics.drawString(stuff, 88, 104, 17);
			} else {
				this.graphics.drawString(stuff, 88, 78, 17);
			}
		}
	}
	
}

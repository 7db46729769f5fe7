/*
 * Keeps the state of one battle screen and the party's progress between battles. loadUnitStats
 * builds unitStats2, one row of nine values per fighter, from levels, growthRates and baseStats,
 * and restores the current values saved in slotCounts. runScript steps through an effect script
 * and, at its end, applies unitDamage to the targets chosen in unitStats. Afterwards
 * recomputeReadyUnits levels up survivors and fills levelUpIds, learnedUnits and keyBuffer, which
 * updateUnitPositions mode 1 and applySkillEffects read, so it must run before them. Unit id 2
 * shares row 0's values in both unitStats2 and classStats.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScene extends SpriteDrawer {

    /**
     * Only while this is 0 do actions 3 and 5 from units below enemyCount leave a status effect on
     * their target at the end of runScript.
     */
    byte fastMode = 0;
    Host battle;
    /**
     * Set to -86 by runScript when a script finishes while over is false.
     */
    int state = 1;
    byte menuIndex;
    short frameCounter;
    byte pendingAction = -1;
    private Image background = null;
    private Image bgImage;
    private Image coinImage;
    private Image arrowImage;
    Image cursorImage;
    /**
     * Seven item lists addressed by index; list 3 is rebuilt by refreshMessageQueue.
     */
    Vector[] itemLists = new Vector[]{
        new Vector<>(),
        new Vector<>(),
        new Vector<>(),
        new Vector<>(),
        new Vector<>(),
        new Vector<>(),
        new Vector<>()
    };
    private Image[] buffIcons;
    byte enemyCount;
    byte currentUnit;
    byte activeIndex;
    int effectCount;
    private byte[] aliveIndices;
    /**
     * Per fighter row: [0] an id that indexes the per-id tables, [2] the target slot, [3] an index
     * into GameData.bossSets, [6] the chosen action, [8] and [9] derived from it by setUnitAction,
     * and [10] the target mode read by runScript.
     */
    byte[][] unitStats;
    /**
     * Row 0 marks with 1 the columns whose id in row 1 is a linked unit, which copies the selected
     * member's level.
     */
    byte[][] formationMap;
    byte[] levels;
    /**
     * Saved current values per unit id, kept between battles: column 0 mirrors unitStats2 column 0
     * and column 1 mirrors column 2. updateUnitPositions writes them and loadUnitStats reads them
     * back.
     */
    short[][] slotCounts;
    /**
     * Per-id amount compared with expThreshold at that id's level; a level-up subtracts the
     * threshold and keeps the remainder.
     */
    short[] damageTable;
    byte[] enemyLevels;
    /**
     * Per fighter slot: [0]/[1] current and maximum of the first stat, [2]/[3] of the second, [4]
     * and [5] derived stats, [6] manaCost, [7] zero, [8] level.
     */
    private int[][] unitStats2;
    int expGain;
    private int moneyGain;
    int[][] baseStats;
    private byte[] enemyTypes;
    private byte[][] growthRates;
    private byte[] manaCost;
    private short[] expReward;
    private short[] goldReward;
    private int[] expThreshold;
    byte[] levelUpIds;
    /**
     * Ids of linked units collected by recomputeReadyUnits; they are updated together with
     * levelUpIds and learnedUnits.
     */
    private byte[] keyBuffer;
    private byte[][][][] skillTable;
    private byte[][] magicFlags;
    private short[][] damageTable2;
    private short[][] effectMultipliers;
    private String[][] effectTexts;
    /**
     * Ids that reached a new skill tier in the last recomputeReadyUnits call; applySkillEffects
     * consumes them.
     */
    private byte[] learnedUnits;
    /**
     * Per-id next skill tier, starting at 1. A unit learns it when its level equals five times
     * this value.
     */
    byte[] skillLevels;
    byte effectType;
    byte effectValue;
    boolean effectActive;
    boolean over;
    private boolean animating;
    private boolean hitFlag;
    /**
     * Per unit id, indexed by action number or by the stat indices stored in skillTable. A value
     * of 5 switches setUnitAction to an alternate form, and the value also picks the table entry
     * in showUnitMessage.
     */
    short[][] classStats;
    private boolean blinkOn;
    private byte blinkTick;
    private byte craftKind;
    /**
     * Per fighter, a row 0 and a row 1 indexed by effect kind; drawUnitStats shows an icon when
     * the row 1 entry is nonzero.
     */
    short[][][] unitStatusEffects;
    /**
     * Amount that fighter [caster] applies to fighter [target] when runScript finishes.
     */
    int[][] unitDamage;

    // Levels up surviving units whose experience reached the threshold and collects
    // the units that gain a new skill tier and the linked units that follow the leader's level.
    private void recomputeReadyUnits() {
        // Each list is built in two passes, one to count and one to fill, so every array has
        // exactly the needed length; with no matches the array is empty rather than null.
        byte readyCount = 0;
        for (int unit = 0; unit < enemyCount; unit++) {
            if (unitStats2[unit][0] > 0) {
                readyCount++;
            }
        }
        byte[] readyIds = new byte[readyCount];
        int searchCursor = 0;
        // Survivors are the indices below enemyCount whose first stat is positive; their ids come
        // from unitStats column 0.
        for (int unit = 0; unit < enemyCount; unit++) {
            if (unitStats2[unit][0] > 0) {
                readyIds[searchCursor] = unitStats[unit][0];
                searchCursor++;
            }
        }
        byte levelUpCount = 0;
        for (int unit = 0; unit < readyIds.length; unit++) {
            if (damageTable[readyIds[unit]] >= expThreshold[levels[readyIds[unit]]]) {
                levelUpCount++;
            }
        }
        levelUpIds = new byte[levelUpCount];
        int upCursor = 0;
        // A unit gains at most one level per call. With a threshold of 100 at level 3 and 250
        // accumulated, it reaches level 4 with 150 left.
        for (int unit = 0; unit < readyIds.length; unit++) {
            if (damageTable[readyIds[unit]] >= expThreshold[levels[readyIds[unit]]]) {
                damageTable[readyIds[unit]] -= expThreshold[levels[readyIds[unit]]];
                levels[readyIds[unit]]++;
                levelUpIds[upCursor] = readyIds[unit];
                upCursor++;
            }
        }
        byte maxedCount = 0;
        for (int unit = 0; unit < levelUpIds.length; unit++) {
            if (levels[levelUpIds[unit]] < 46 && levels[levelUpIds[unit]] == skillLevels[levelUpIds[unit]] * 5) {
                maxedCount++;
            }
        }
        learnedUnits = new byte[maxedCount];
        int maxedCursor = 0;
        // A tier is learned when the new level is below 46 and equals skillLevels times five; with
        // skillLevels 2, reaching level 10 qualifies.
        for (int unit = 0; unit < levelUpIds.length; unit++) {
            if (levels[levelUpIds[unit]] < 46 && levels[levelUpIds[unit]] == skillLevels[levelUpIds[unit]] * 5) {
                learnedUnits[maxedCursor] = levelUpIds[unit];
                maxedCursor++;
            }
        }
        byte linkedCount = 0;
        for (int unit = 0; unit < formationMap[0].length; unit++) {
            if (formationMap[0][unit] == 1) {
                linkedCount++;
            }
        }
        keyBuffer = new byte[linkedCount];
        int linkedCursor = 0;
        for (int unit = 0; unit < formationMap[0].length; unit++) {
            if (formationMap[0][unit] == 1) {
                keyBuffer[linkedCursor] = formationMap[1][unit];
                linkedCursor++;
            }
        }
        // Linked units take the level of battle.members[battle.selected] and lose their own. This
        // step runs even when no unit leveled up.
        for (int unit = 0; unit < keyBuffer.length; unit++) {
            levels[keyBuffer[unit]] = levels[battle.members[battle.selected]];
        }
    }

    private void updateUnitPositions(int mode, int side) {
        // Mode 0 saves the battle's current first and second stat values from unitStats2 into
        // slotCounts. Mode 1 refills slotCounts to the full maximum for every unit that just
        // leveled or is linked.
        if (mode == 0) {
            for (int unit = 0; unit < battle.members.length; unit++) {
                if (battle.members.length > 1) {
                    // Member id 2 is kept in row 0, so when it comes first only row 0 is written,
                    // once per loop pass.
                    if (battle.members[0] == 2) {
                        slotCounts[0][0] = (short)unitStats2[0][0];
                        slotCounts[0][1] = (short)unitStats2[0][2];
                    } else {
                        slotCounts[unit][0] = (short)unitStats2[unit][0];
                        slotCounts[unit][1] = (short)unitStats2[unit][2];
                    }
                } else if (battle.members.length == 1) {
                    if (battle.members[0] == 0 || battle.members[0] == 2) {
                        slotCounts[0][0] = (short)unitStats2[0][0];
                        slotCounts[0][1] = (short)unitStats2[0][2];
                    } else if (battle.members[0] == 1) {
                        // With member 1 alone, side chooses its source row in unitStats2: row 1
                        // for side 0, row 0 for side 1.
                        if (side == 0) {
                            slotCounts[1][0] = (short)unitStats2[1][0];
                            slotCounts[1][1] = (short)unitStats2[1][2];
                        } else if (side == 1) {
                            slotCounts[1][0] = (short)unitStats2[0][0];
                            slotCounts[1][1] = (short)unitStats2[0][2];
                        }
                    }
                }
                // A value of zero or less saved in the loop's row becomes 10.
                if (slotCounts[unit][0] <= 0) {
                    slotCounts[unit][0] = 10;
                }
            }
        } else if (mode == 1) {
            for (int unit = 0; unit < levelUpIds.length; unit++) {
                // Uses the same formula as loadUnitStats: level 4, growth 12 and base 20 give
                // 50*5*12/10+20 = 320.
                slotCounts[levelUpIds[unit]][0] = (short)(50 * (levels[levelUpIds[unit]] + 1) * growthRates[levelUpIds[unit]][0] / 10 + baseStats[levelUpIds[unit]][2]);
                slotCounts[levelUpIds[unit]][1] = (short)(30 * (levels[levelUpIds[unit]] + 1) * growthRates[levelUpIds[unit]][2] / 10 + baseStats[levelUpIds[unit]][3]);
            }
            // keyBuffer stays null until recomputeReadyUnits has run.
            if (keyBuffer != null) {
                for (int unit = 0; unit < keyBuffer.length; unit++) {
                    slotCounts[keyBuffer[unit]][0] = (short)(50 * (levels[keyBuffer[unit]] + 1) * growthRates[keyBuffer[unit]][0] / 10 + baseStats[keyBuffer[unit]][2]);
                    slotCounts[keyBuffer[unit]][1] = (short)(30 * (levels[keyBuffer[unit]] + 1) * growthRates[keyBuffer[unit]][2] / 10 + baseStats[keyBuffer[unit]][3]);
                }
            }
        }
    }

    private void drawUnitStats(int unit) {
        // Draws bars and "current/max" texts for the two stat pairs in the unit's unitStats2 row.
        drawStatBar(78, 183, unitStats2[unit][0], unitStats2[unit][1], 0, 46);
        drawStatBar(78, 197, unitStats2[unit][2], unitStats2[unit][3], 1, 46);
        drawDigitText(graphics, 82, 175, (new StringBuffer()).append(String.valueOf(unitStats2[unit][0])).append("/").append(String.valueOf(unitStats2[unit][1])).toString());
        drawDigitText(graphics, 82, 189, (new StringBuffer()).append(String.valueOf(unitStats2[unit][2])).append("/").append(String.valueOf(unitStats2[unit][3])).toString());
        GameScene scene = this;
        // Icons come from activeIndex's entry in unitStatusEffects, not from the unit argument;
        // effect kind 2 has no icon here.
        if (scene.unitStatusEffects[scene.activeIndex][1][0] != 0) {
            drawImageAt(scene.buffIcons[0], 52, 168, 17);
        }
        if (scene.unitStatusEffects[scene.activeIndex][1][1] != 0) {
            drawImageAt(scene.buffIcons[1], 66, 174, 17);
        }
        if (scene.unitStatusEffects[scene.activeIndex][1][3] != 0) {
            drawImageAt(scene.buffIcons[3], 52, 190, 17);
        }
        if (scene.unitStatusEffects[scene.activeIndex][1][4] != 0) {
            drawImageAt(scene.buffIcons[4], 66, 190, 17);
        }
    }

    final void loadUnitStats(int mode) {
        // Mode 0 builds three rows: units 0 and 1, plus row 2 copying row 0. Mode 1 builds
        // effectCount rows, with party members first and enemy slots after them.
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
                    unitStats2[unit][6] = manaCost[unit];
                    unitStats2[unit][7] = 0;
                    unitStats2[unit][8] = levels[unit];
                    // Current values are loaded from slotCounts only after the maxima are set.
                    // Only the first value is clamped to its maximum.
                    unitStats2[unit][0] = slotCounts[unit][0];
                    unitStats2[unit][2] = slotCounts[unit][1];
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
                unitStats2[2][6] = manaCost[2];
                unitStats2[2][7] = 0;
                unitStats2[2][8] = unitStats2[0][8];
                break;
            case 1:
                unitStats2 = new int[effectCount][9];
                for (int slot = 0; slot < battle.members.length; slot++) {
                    unitStats2[slot][1] = 50 * (levels[battle.members[slot]] + 1) * growthRates[battle.members[slot]][0] / 10 + baseStats[battle.members[slot]][2];
                    unitStats2[slot][0] = unitStats2[slot][1];
                    unitStats2[slot][3] = 30 * (levels[battle.members[slot]] + 1) * growthRates[battle.members[slot]][2] / 10 + baseStats[battle.members[slot]][3];
                    unitStats2[slot][2] = unitStats2[slot][3];
                    unitStats2[slot][4] = (10 * levels[battle.members[slot]] + 40) * growthRates[battle.members[slot]][4] / 10 + baseStats[battle.members[slot]][0];
                    unitStats2[slot][5] = (2 * levels[battle.members[slot]] + 20) * growthRates[battle.members[slot]][5] / 10 + baseStats[battle.members[slot]][1];
                    if (battle.members[slot] == 2) {
                        unitStats2[slot][6] = manaCost[2];
                    } else {
                        unitStats2[slot][6] = manaCost[battle.members[slot]];
                    }
                    unitStats2[slot][7] = 0;
                    unitStats2[slot][8] = levels[battle.members[slot]];
                    unitStats2[slot][0] = slotCounts[battle.members[slot]][0];
                    unitStats2[slot][2] = slotCounts[battle.members[slot]][1];
                }
                for (int slot = battle.members.length; slot < effectCount; slot++) {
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
                        unitStats2[slot][6] = manaCost[unitStats[slot][0]];
                        unitStats2[slot][7] = 0;
                        unitStats2[slot][8] = enemyLevels[slot];
                    } else if (enemyTypes[unitStats[slot][0]] == 1) {
                        unitStats2[slot][1] = 50 * (enemyLevels[slot] + 1) * growthRates[3][0] / 10;
                        unitStats2[slot][0] = unitStats2[slot][1];
                        unitStats2[slot][3] = 30 * (enemyLevels[slot] + 1) * growthRates[3][2] / 10;
                        unitStats2[slot][2] = unitStats2[slot][3];
                        unitStats2[slot][4] = (10 * enemyLevels[slot] + 40) * growthRates[3][4] / 10;
                        unitStats2[slot][5] = (2 * enemyLevels[slot] + 20) * growthRates[3][5] / 10;
                        unitStats2[slot][6] = manaCost[unitStats[slot][0]];
                        unitStats2[slot][7] = 0;
                        unitStats2[slot][8] = enemyLevels[slot];
                    } else if (enemyTypes[unitStats[slot][0]] == 2) {
                        unitStats2[slot][1] = 50 * (enemyLevels[slot] + 1) * growthRates[4][0] / 10;
                        unitStats2[slot][0] = unitStats2[slot][1];
                        unitStats2[slot][3] = 30 * (enemyLevels[slot] + 1) * growthRates[4][2] / 10;
                        unitStats2[slot][2] = unitStats2[slot][3];
                        unitStats2[slot][4] = (10 * enemyLevels[slot] + 40) * growthRates[4][4] / 10;
                        unitStats2[slot][5] = (2 * enemyLevels[slot] + 20) * growthRates[4][5] / 10;
                        unitStats2[slot][6] = manaCost[unitStats[slot][0]];
                        unitStats2[slot][7] = 0;
                        unitStats2[slot][8] = enemyLevels[slot];
                    }
                }
                expGain = 0;
                moneyGain = 0;
                // Rewards count slots from enemyCount onward, and each table is indexed by the
                // enemy's level.
                for (int enemy = enemyCount; enemy < unitStats2.length; enemy++) {
                    // Enemies five or more levels below the leader give only 5% experience
                    if (unitStats2[0][8] - unitStats2[enemy][8] < 5) {
                        expGain += expReward[unitStats2[enemy][8]];
                    } else {
                        // Integer math: an expReward of 40 gives 2, and any reward under 20 gives
                        // 0.
                        expGain += expReward[unitStats2[enemy][8]] * 5 / 100;
                    }
                    moneyGain += goldReward[unitStats2[enemy][8]];
                }
                break;
        }
    }

    private void applySkillEffects() {
        // For each unit, the entries of skillTable at its tier minus one are (stat index, value)
        // pairs written into classStats, and then the tier advances. skillLevels must be at least
        // 1. The lists must already be filled by recomputeReadyUnits.
        for (byte unitSlot = 0; unitSlot < learnedUnits.length; unitSlot++) {
            for (byte effectSlot = 0; effectSlot < skillTable[learnedUnits[unitSlot]][skillLevels[learnedUnits[unitSlot]] - 1].length; effectSlot++) {
                classStats[learnedUnits[unitSlot]][skillTable[learnedUnits[unitSlot]][skillLevels[learnedUnits[unitSlot]] - 1][effectSlot][0]] = (short)skillTable[learnedUnits[unitSlot]][skillLevels[learnedUnits[unitSlot]] - 1][effectSlot][1];
            }
            skillLevels[learnedUnits[unitSlot]]++;
        }
        if (keyBuffer != null) {
            for (byte unitSlot = 0; unitSlot < keyBuffer.length; unitSlot++) {
                for (byte effectSlot = 0; effectSlot < skillTable[keyBuffer[unitSlot]][skillLevels[keyBuffer[unitSlot]] - 1].length; effectSlot++) {
                    classStats[keyBuffer[unitSlot]][skillTable[keyBuffer[unitSlot]][skillLevels[keyBuffer[unitSlot]] - 1][effectSlot][0]] = (short)skillTable[keyBuffer[unitSlot]][skillLevels[keyBuffer[unitSlot]] - 1][effectSlot][1];
                }
                skillLevels[keyBuffer[unitSlot]]++;
            }
        }
        // Row 2 mirrors row 0, so member id 2 carries the same skill values.
        for (int stat = 0; stat < classStats[0].length; stat++) {
            classStats[2][stat] = classStats[0][stat];
        }
    }

    private void showUnitMessage(int unit, int part) {
        // Interleaves three text pieces with the multiplier and damageTable2 entries picked by
        // classStats[part][unit]. That value must be at least 1; a value of 2 selects each table's
        // second entry.
        String text = (new StringBuffer()).append(effectTexts[unit][0]).append(effectMultipliers[unit][classStats[part][unit] - 1]).append(effectTexts[unit][1]).append(damageTable2[unit][classStats[part][unit] - 1]).append(effectTexts[unit][2]).toString();
        battle.scroller = new TextScroller(battle, text, false, 6, 110, 148);
        // Shows three lines per page and replaces any previous battle.scroller.
        battle.scroller.setLinesPerPage(3);
    }

    private void setUnitAction(int action) {
        // Column 6 keeps the action, and columns 9 and 8 get values set per action. For actions 0,
        // 1, 3 and 4, a classStats value of 5 at that action switches column 9 to an alternate
        // value; for example, action 1 then gives 4 instead of 1. Actions outside 0-9 leave
        // columns 8 and 9 unchanged.
        unitStats[activeIndex][6] = (byte)action;
        switch (action) {
            case 0:
                if (classStats[battle.members[activeIndex]][action] != 5) {
                    unitStats[activeIndex][9] = 0;
                } else {
                    unitStats[activeIndex][9] = 3;
                }
                unitStats[activeIndex][8] = 0;
                break;
            case 1:
                if (classStats[battle.members[activeIndex]][action] != 5) {
                    unitStats[activeIndex][9] = 1;
                } else {
                    unitStats[activeIndex][9] = 4;
                }
                unitStats[activeIndex][8] = 0;
                break;
            case 2:
                unitStats[activeIndex][9] = 2;
                unitStats[activeIndex][8] = 0;
                break;
            case 3:
                if (classStats[battle.members[activeIndex]][action] != 5) {
                    unitStats[activeIndex][9] = 0;
                } else {
                    unitStats[activeIndex][9] = 2;
                }
                unitStats[activeIndex][8] = 2;
                break;
            case 4:
                if (classStats[battle.members[activeIndex]][action] != 5) {
                    unitStats[activeIndex][9] = 1;
                } else {
                    unitStats[activeIndex][9] = 3;
                }
                unitStats[activeIndex][8] = 2;
                break;
            case 5:
                unitStats[activeIndex][9] = 0;
                unitStats[activeIndex][8] = 1;
                break;
            case 6:
                unitStats[activeIndex][9] = 1;
                unitStats[activeIndex][8] = 1;
                break;
            case 7:
                unitStats[activeIndex][9] = 2;
                unitStats[activeIndex][8] = 1;
                break;
            case 8:
                unitStats[activeIndex][9] = 3;
                unitStats[activeIndex][8] = 1;
                break;
            case 9:
                unitStats[activeIndex][9] = 4;
                unitStats[activeIndex][8] = 1;
                break;
        }
    }

    private void refreshMessageQueue(int unit) {
        // List 3 is cleared and refilled, in magicFlags order, with each id from magicFlags[unit]
        // whose classStats value for that unit is positive, each with a count of 1.
        itemLists[3].removeAllElements();
        for (int index = 0; index < magicFlags[unit].length; index++) {
            if (classStats[unit][magicFlags[unit][index]] > 0) {
                addItem(3, magicFlags[unit][index], 1);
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
                    // Kind 1 stores double the value in effectValue, so 3 becomes 6; kinds 2-4
                    // store the value as is.
                    effectValue = (byte)(script[counter[0]][1] << 1);
                } else {
                    effectValue = (byte)script[counter[0]][1];
                }
                effectActive = true;
                counter[0]++;
            } else if (counter[0] < script.length && script[counter[0]][0] == 5 && !over) {
                if (unitStats[currentUnit][10] == 0) {
                    if (unitStats[unitStats[currentUnit][2]][1] != 3) {
                        GameData.bossSets[0][unitStats[unitStats[currentUnit][2]][3]][0] = 0;
                        unitStats[unitStats[currentUnit][2]][1] = 3;
                        blinkOn = true;
                        GameData.bossSets[0][unitStats[unitStats[currentUnit][2]][3]][0] = 0;
                    }
                } else if (unitStats[currentUnit][10] == 1) {
                    if (currentUnit < enemyCount) {
                        for (int i = 0; i < aliveIndices.length; i++) {
                            if (unitStats[aliveIndices[i]][1] != 3) {
                                GameData.bossSets[0][unitStats[aliveIndices[i]][3]][0] = 0;
                                unitStats[aliveIndices[i]][1] = 3;
                                blinkOn = true;
                                GameData.bossSets[0][unitStats[aliveIndices[i]][3]][0] = 0;
                            }
                        }
                    } else {
                        for (int i = 0; i < aliveIndices.length; i++) {
                            if (unitStats[aliveIndices[i]][1] != 3) {
                                GameData.bossSets[0][unitStats[aliveIndices[i]][3]][0] = 0;
                                unitStats[aliveIndices[i]][1] = 3;
                                blinkOn = true;
                                GameData.bossSets[0][unitStats[aliveIndices[i]][3]][0] = 0;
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
                        if (currentUnit < enemyCount) {
                            // Only casters below enemyCount leave status. Actions 0 and 7 set
                            // effect 1 to 40 in row 0 and 3 in row 1, action 3 sets effect 3 to 30
                            // and 3, and action 5 flags effect 2; actions 3 and 5 only do so while
                            // fastMode is 0.
                            if (unitStats[currentUnit][6] == 0 || unitStats[currentUnit][6] == 7) {
                                unitStatusEffects[unitStats[currentUnit][2]][0][1] = 40;
                                unitStatusEffects[unitStats[currentUnit][2]][1][1] = 3;
                            } else if (unitStats[currentUnit][6] == 3 && fastMode == 0) {
                                unitStatusEffects[unitStats[currentUnit][2]][0][3] = 30;
                                unitStatusEffects[unitStats[currentUnit][2]][1][3] = 3;
                            } else if (unitStats[currentUnit][6] == 5 && fastMode == 0) {
                                unitStatusEffects[unitStats[currentUnit][2]][1][2] = 1;
                                unitStatusEffects[unitStats[currentUnit][2]][0][2] = 0;
                            }
                        }
                        if (unitStats2[unitStats[currentUnit][2]][0] < 0) {
                            unitStats2[unitStats[currentUnit][2]][0] = 0;
                        }
                    } else if (unitStats[currentUnit][10] == 2) {
                        // Mode 2 acts on one target. For casters below enemyCount, action 2 heals
                        // up to the maximum, action 9 sets the first stat to the amount and resets
                        // the target's columns 1 and 4, and action 6 raises column 5. Other
                        // casters heal only when their column 9 is 6.
                        if (currentUnit < enemyCount) {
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
                                GameData.bossSets[0][unitStats[unitStats[currentUnit][2]][3]][0] = 0;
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
                        if (currentUnit < enemyCount) {
                            for (int i = 0; i < enemyCount; i++) {
                                if (unitStats2[i][0] > 0) {
                                    unitStats2[i][0] += unitDamage[currentUnit][i];
                                    if (unitStats2[i][0] > unitStats2[i][1]) {
                                        unitStats2[i][0] = unitStats2[i][1];
                                    }
                                }
                            }
                        } else {
                            for (int enemy = enemyCount; enemy < effectCount; enemy++) {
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
                    battle.cursorFrame = 0;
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

}

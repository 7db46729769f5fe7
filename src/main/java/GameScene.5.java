/**
 * Holds the battle state for one fight and, in runTurn, moves it forward one unit at a time. Units
 * live in parallel per-index arrays (unitStats, unitStats2, unitStatusEffects, unitDamage):
 * indices below enemyCount form one side and indices from enemyCount up to effectCount form the
 * other. Each call first checks whether either side is wiped out, then scans forward from
 * currentUnit for the next unit able to act. For that unit it fixes a target and an action,
 * picking them at random for the upper side, and writes the damage into unitDamage before
 * switching state. When the scan runs off the end, it either starts a status-effect pass or resets
 * for a new round.
 */
public final class GameScene extends SpriteDrawer
{
    GameCanvas actor;
    /**
     * Phase code written by runTurn: -15 on defeat, 50 on victory, -51 when a special action or
     * the status pass must run, -85 once an action's damage is ready, -70 after a round reset.
     */
    int state = 1;
    
    /**
     * Sub-step set together with state -51: 1 when a unit with action code 3, 4 or 5 comes up, 10
     * for the end-of-round status pass.
     */
    byte phase = 0;
    byte menuIndex;
    /**
     * Reset to 0 every time runTurn enters state -51.
     */
    short frameCounter;
    byte pendingAction = -1;
    
    short[][][] mapLayers;
    String[] mapNames;
    
    // 游戏状态变量组
    byte enemyCount;  
    /**
     * Index of the unit whose turn is being prepared; runTurn scans forward from it, so within a
     * round it only grows, and the round reset puts it back to 0.
     */
    byte currentUnit;  
    /**
     * Set at round reset to the first index whose life (unitStats2 column 0) is above zero.
     */
    byte activeIndex;  
    /**
     * Stays 0 until an upper-side unit takes the low-life spell-6 branch, then becomes 1 so that
     * branch does not fire again until something clears it.
     */
    private byte flagF;
    /**
     * Counts action choices made by upper-side units; actions % 3 decides whether spell 5 may be
     * cast.
     */
    private byte actions;
    /**
     * soundOn becomes true when every unit from enemyCount to effectCount has life at or below
     * zero, and defeat when every unit below enemyCount does; finished must be true for runTurn to
     * pick an action and is cleared when either side is wiped out.
     */
    private boolean finished,soundOn,defeat;

    private boolean anyDefeated;
    
    /**
     * One past the last unit index, so the upper side is enemyCount to effectCount - 1.
     */
    int effectCount;
    /**
     * Rebuilt by runTurn and sized to exactly the number of living units it lists.
     */
    private byte[] aliveIndices;
    /**
     * Set when any unit has a nonzero unitStatusEffects[n][1][1] at round end.
     */
    private boolean dirty;
    private byte hoverIndex;
    private boolean[] unlocked;
    
    // 游戏数据数组组
    byte[][] unitStats;  
    private String introText;
    /**
     * Per-unit numbers. Column 0 is life and must be above zero for a unit to count as alive.
     * Column 1 is the cap behind the 30% and 10% checks. Column 4 is added for the attacker and
     * column 5 subtracted for the target. Column 6 goes to getTerrainCost, and column 8 scales
     * both sides.
     */
    private int[][] unitStats2;
    /**
     * Indexed by unit type; after a victory it refills unit 0's column 6.
     */
    private byte[] manaCost;
    /**
     * Per unit type: [0] holds spell ids, with -1 in [0][0] meaning no magic; [1] holds roll
     * thresholds; [2] holds per-slot base damage that upper-side casters add.
     */
    private short[][][] magicStats;  
    /**
     * Maps a spell id to the range code kept in unitStats column 10. The damage switch treats 0 as
     * a single target, 1 as the whole opposite side, 2 as a single target with special formulas,
     * and 3 as every unit below enemyCount.
     */
    private byte[] magicRanges;
    /**
     * Row is the spell slot (unitStats column 6); the column is classStats[type][slot] - 1, so
     * classStats holds 1-based positions.
     */
    private short[][] effectMultipliers;
    short[][] classStats; 
    /**
     * Per-unit amounts taken off unitStats2 column 5 at round reset and then zeroed, so each
     * amount is removed only once.
     */
    short[] enemyIds;  
    /**
     * 0 or 1; 1 means the status pass already ran this round, so the next end of round resets
     * instead of running it again.
     */
    private byte buffTimer;
    /**
     * Per unit. A nonzero [1][3] skips that unit's turn, and a nonzero [1][1] at round end
     * triggers the status pass. The slot-6 range-2 spell writes [0][0] and sets [1][0] to 4.
     */
    short[][][] unitStatusEffects;  
    /**
     * Damage prepared by runTurn, indexed [attacker][target].
     */
    int[][] unitDamage;
    /**
     * Per-target damage factor in tenths, 10 or 12; it is reallocated for every action, so
     * untouched entries are 0.
     */
    private byte[] hitChances;
    /**
     * Row 1, indexed by unit type, multiplies physical damage dealt by units below enemyCount.
     */
    private short[][] bonusMultipliers;
   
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
        if (scene.currentUnit < scene.enemyCount)
        {
            // Two passes: the first counts living units, the second fills an array of exactly that
            // size; e.g. lives [5,0,3] in the range give count 2 and entries for the first and
            // third index.
            for (i = scene.enemyCount; i < scene.effectCount; i++)
            {
                if (scene.unitStats2[i][0] > 0)
                {
                    count++;
                }
            }
            scene.aliveIndices = null;
            scene.aliveIndices = new byte[count];
            count = 0;
            for (i = scene.enemyCount; i < scene.effectCount; i++)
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
           
            for (i = 0; i < scene.enemyCount; i++)
            {
                if (scene.unitStats2[i][0] > 0)
                {
                    count++;
                }
            }
            scene.aliveIndices = null;
            scene.aliveIndices = new byte[count];
            count = 0;
            for (i = 0; i < scene.enemyCount; i++)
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
            // soundOn is set true on every pass and cleared at the first living unit, e.g. lives
            // [0,0,7] end false. If effectCount equals enemyCount the loop never runs and soundOn
            // keeps its previous value; the defeat loop below behaves the same way.
            i = scene.enemyCount;
            for (; i < scene.effectCount; i++)
            {
                scene.soundOn=true;
                if (scene.unitStats2[i][0] > 0)
                {
                    scene.soundOn=false;
                    break;
                }
            }
            i = 0;
            for (; i < scene.enemyCount; i++)
            {
              
                scene.defeat=true;
                if (scene.unitStats2[i][0] > 0)
                {
                    scene.defeat = false;
                    break;
                }
            }
            
        
        // Either side wiped out ends the battle: finished is cleared, so the action scan below is
        // skipped on this and later calls.
        if (scene.defeat || scene.soundOn)
        {
            finished = false;
           
            if (defeat)
            {
                state = -15;
                this.clearUnitActionFlags();
                actor.frameDelay = 65;
                this.showText("战斗失败");
            }
               // Both flags are checked independently; if both sides are wiped out, this block
               // runs second and state ends at 50.
               if (soundOn)
            {
                state = 50;
                this.clearUnitActionFlags();
                // A unit-0 type of 2 is put back to type 0, and column 6 is refilled from manaCost
                // for the new type.
                if (unitStats[0][0] == 2)
                {
                    unitStats[0][0] = 0;
                    unitStats2[0][6] = manaCost[unitStats[0][0]];
                }
                this.showText("战斗胜利");
            }
        }
        
        // 如果没有结束
        if (finished)
        {
               // Resumes at currentUnit. The first unit that is alive, not blocked by a status and
               // not on action code 6 takes its turn, and the break below leaves i pointing at it.
               for (i = this.currentUnit; i < effectCount; i++)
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
                if (this.currentUnit < scene.enemyCount)
                { // 如果单位序号小于玩家单位个数，（在开局单位占前）说明是玩家
                    // 目标已阵亡时，从敌方单位中重新随机选择
                    if ((scene.unitStats[scene.currentUnit][10] != 1) && (scene.unitStats[scene.currentUnit][6] != 9))
                    {
                
                        // Rerolls the target among upper-side indices until one has life of at
                        // least 1. The loop ends because soundOn is false whenever finished is
                        // still true. It is skipped for range 1 and for spell slot 9.
                        while (true)
                        {
                            if (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][0] >= 1)
                            {
                                break;
                            }
                            scene.unitStats[scene.currentUnit][2] = (byte)(GameCanvas.randomInt(scene.effectCount - scene.enemyCount) + scene.enemyCount);
                        }
                    }
                }
                else
                {
                    // 随机选择一名存活的玩家单位作为目标
                    do
                    {  
                        // Ends because defeat is false here, so some unit below enemyCount is
                        // alive.
                        scene.unitStats[scene.currentUnit][2] = (byte)GameCanvas.randomInt(scene.enemyCount);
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
                                (scene.flagF == 0))
                            {
                                // Life below 30% of column 1 (e.g. cap 200 gives 60, so life 59
                                // qualifies) plus first spell 6 forces that spell once.
                                scene.unitStats[scene.currentUnit][4] = 2;
                                scene.unitStats[scene.currentUnit][8] = 3;
                                scene.unitStats[scene.currentUnit][9] = (byte)scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0];
                                scene.unitStats[scene.currentUnit][10] = scene.magicRanges[scene.unitStats[scene.currentUnit][9]];
                                scene.unitStats[scene.currentUnit][6] = 0;
                                scene.flagF = 1;
                            }
                            else
                            {
                                int j = 101;
                             
                                // Example with [1][0]=30 and [1][1]=70: a roll of 20 casts spell
                                // 0, 50 attacks physically, and 80 falls through to spell 1.
                                if ((j = GameCanvas.randomInt(j)) <= scene.magicStats[scene.unitStats[scene.currentUnit][0]][1][0])
                                {
                                    scene.unitStats[scene.currentUnit][4] = 2;
                                    scene.unitStats[scene.currentUnit][8] = 3;
                                    scene.unitStats[scene.currentUnit][9] = (byte)scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0];
                                    scene.unitStats[scene.currentUnit][10] = scene.magicRanges[scene.unitStats[scene.currentUnit][9]];
                                    scene.unitStats[scene.currentUnit][6] = 0;
                                }
                                else if (j < scene.magicStats[scene.unitStats[scene.currentUnit][0]][1][1])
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
                                    // Spell 5 is allowed only when actions is a multiple of 3 (0,
                                    // 3, 6...); otherwise the unit attacks physically instead.
                                    if ((scene.unitStats[scene.currentUnit][9] == 5) && ((scene.actions % 3) != 0))
                                    {
                                        scene.unitStats[scene.currentUnit][4] = 1;
                                    }
                                }
                            }
                        }
                        else if ((scene.unitStats2[scene.currentUnit][0] < ((scene.unitStats2[scene.currentUnit][1] * 30) / 100)) &&
                            (scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0] == 6) && (scene.flagF == 0))
                        {
                            scene.unitStats[scene.currentUnit][4] = 2;
                            scene.unitStats[scene.currentUnit][8] = 3;
                            scene.unitStats[scene.currentUnit][9] = (byte)scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0];
                            scene.unitStats[scene.currentUnit][10] = scene.magicRanges[scene.unitStats[scene.currentUnit][9]];
                            scene.unitStats[scene.currentUnit][6] = 0;
                            scene.flagF = 1;
                        }
                        else
                        {
                            int j = 101;
                            if ((j = GameCanvas.randomInt(j)) <= scene.magicStats[scene.unitStats[scene.currentUnit][0]][1][0])
                            {
                                scene.unitStats[scene.currentUnit][4] = 2;
                                scene.unitStats[scene.currentUnit][8] = 3;
                                scene.unitStats[scene.currentUnit][9] = (byte)scene.magicStats[scene.unitStats[scene.currentUnit][0]][0][0];
                                scene.unitStats[scene.currentUnit][10] = scene.magicRanges[scene.unitStats[scene.currentUnit][9]];
                                scene.unitStats[scene.currentUnit][6] = 0;
                                // Same spell-5 limit as in the two-threshold case.
                                if ((scene.unitStats[scene.currentUnit][9] == 5) && ((scene.actions % 3) != 0))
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
                                scene.unitStats[scene.currentUnit][2] = (byte)(GameCanvas.randomInt(scene.effectCount - scene.enemyCount) +
                                    scene.enemyCount);
                            } while (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][0] < 1);
                        }
                    }
                    // Incremented after every upper-side choice, so the spell-5 check sees a new
                    // remainder on the next call.
                    scene.actions++;
                }
                
                scene = this;
                // 伤害倍率：12 表示 1.2 倍，10 表示正常
                hitChances = new byte[scene.effectCount];
                byte j = 0;
                int k = 0;
                k = 101;
                // One roll serves every single-target case; range 1 rerolls per target below.
                j = (byte)GameCanvas.randomInt(k);
                switch (scene.unitStats[scene.currentUnit][4])
                {
                    case 1:
                        if (scene.currentUnit < scene.enemyCount)
                        {
                            // Lower-side units below 10% of their cap get a factor of 12 whenever
                            // j is at most 50; otherwise only the three six-value windows 40–45,
                            // 60–65 and 80–85 give 12.
                            if (scene.unitStats2[scene.currentUnit][0] < ((scene.unitStats2[scene.currentUnit][1] * 10) / 100))
                            {
                                if (j <= 50)
                                {
                                    scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 12;
                                }
                                else
                                {
                                    scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 10;
                                }
                            }
                            else
                            {
                                if (((j >= 40) && (j <= 45)) || ((j >= 60) && (j <= 65)) ||
                                    ((j >= 80) && (j <= 85)))
                                {
                                    scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 12;
                                }
                                else
                                {
                                    scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 10;
                                }
                            }
                        }
                        else
                        {
                            if (((j >= 40) && (j <= 45)) || ((j >= 60) && (j <= 65)) ||
                                ((j >= 80) && (j <= 85)))
                            {
                                scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 12;
                            }
                            else
                            {
                                scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 10;
                            }
                        }
                        // The bonus fractions use integer division, so they are 0 for small
                        // column-8 values. Example: attack 50 with column 8 of 50 gives
                        // (7+5+1)/100 = 0, so attack stays 50. Defense 20 gives 20, terrain 10
                        // gives 30*10/10 = 30, and a factor of 12 gives 36.
                        scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                            (((scene.unitStats2[scene.currentUnit][4] +
                                (scene.unitStats2[scene.currentUnit][4] * (((7 + (scene.unitStats2[scene.currentUnit][8] / 10)) + 1) / 100))) -
                                (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] +
                                    (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] *
                                        (((15 + (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][8] / 4)) + 1) / 100)))) *
                                scene.getTerrainCost(scene.unitStats2[scene.currentUnit][6],
                                    scene.unitStats2[scene.unitStats[scene.currentUnit][2]][6])) /
                            10 * scene.hitChances[scene.unitStats[scene.currentUnit][2]] / 10;
                        if (scene.currentUnit < scene.enemyCount)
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
                            if (scene.currentUnit < scene.enemyCount)
                            {
                                if (scene.unitStats2[scene.currentUnit][0] < ((scene.unitStats2[scene.currentUnit][1] * 10) / 100))
                                {
                                    if (j <= 50)
                                    {
                                        scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 12;
                                    }
                                    else
                                    {
                                        scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 10;
                                    }
                                }
                                else
                                {
                                    if (((j >= 40) && (j <= 45)) || ((j >= 60) && (j <= 65)) ||
                                        ((j >= 80) && (j <= 85)))
                                    {
                                        scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 12;
                                    }
                                    else
                                    {
                                        scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 10;
                                    }
                                }
                            }
                            else
                            {
                                if (((j >= 40) && (j <= 45)) || ((j >= 60) && (j <= 65)) ||
                                    ((j >= 80) && (j <= 85)))
                                {
                                    scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 12;
                                }
                                else
                                {
                                    scene.hitChances[scene.unitStats[scene.currentUnit][2]] = 10;
                                }
                            }
                            if (scene.currentUnit < scene.enemyCount)
                            {
                                // Lower-side casters take the bonus from effectMultipliers through
                                // classStats; upper-side casters below use
                                // magicStats[type][2][slot].
                                scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                    (((scene.effectMultipliers[scene.unitStats[scene.currentUnit][6]][scene.classStats[scene.unitStats[scene.currentUnit][0]][scene.unitStats[scene.currentUnit][6]] - 1] +
                                        (scene.unitStats2[scene.currentUnit][4] +
                                            (scene.unitStats2[scene.currentUnit][4] * (((7 + (scene.unitStats2[scene.currentUnit][8] / 10)) + 1) / 100)))) -
                                        (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] +
                                            (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] *
                                                (((15 + (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][8] / 4)) + 1) / 100)))) *
                                        scene.getTerrainCost(scene.unitStats2[scene.currentUnit][6],
                                            scene.unitStats2[scene.unitStats[scene.currentUnit][2]][6])) / 10 *
                                    scene.hitChances[scene.unitStats[scene.currentUnit][2]] / 10;
                            }
                            else
                            {
                                scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                    (((scene.magicStats[scene.unitStats[scene.currentUnit][0]][2][scene.unitStats[scene.currentUnit][6]] +
                                        (scene.unitStats2[scene.currentUnit][4] +
                                            (scene.unitStats2[scene.currentUnit][4] * (((7 + (scene.unitStats2[scene.currentUnit][8] / 10)) + 1) / 100)))) -
                                        (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] +
                                            (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] *
                                                (((15 + (scene.unitStats2[scene.unitStats[scene.currentUnit][2]][8] / 4)) + 1) / 100)))) *
                                        scene.getTerrainCost(scene.unitStats2[scene.currentUnit][6],
                                            scene.unitStats2[scene.unitStats[scene.currentUnit][2]][6])) / 10 *
                                    scene.hitChances[scene.unitStats[scene.currentUnit][2]] / 10;
                            }
                            if (scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] <= 1)
                            {
                                scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                    5 + GameCanvas.randomInt(5);
                            }
                        }
                        else if (scene.unitStats[scene.currentUnit][10] == 1)
                        {
                            if (scene.currentUnit < scene.enemyCount)
                            {
                                // Range 1 writes damage for every index on the opposite side, each
                                // with its own roll and factor.
                                for (int target = scene.enemyCount; target < scene.effectCount; target++)
                                {
                                    j = (byte)GameCanvas.randomInt(k);
                                    if (scene.unitStats2[scene.currentUnit][0] <
                                        ((scene.unitStats2[scene.currentUnit][1] * 10) / 100))
                                    {
                                        if (j <= 50)
                                        {
                                            scene.hitChances[target] = 12;
                                        }
                                        else
                                        {
                                            scene.hitChances[target] = 10;
                                        }
                                    }
                                    else
                                    {
                                        if (((j >= 40) && (j <= 45)) || ((j >= 60) && (j <= 65)) ||
                                            ((j >= 80) && (j <= 85)))
                                        {
                                            scene.hitChances[target] = 12;
                                        }
                                        else
                                        {
                                            scene.hitChances[target] = 10;
                                        }
                                    }
                                    scene.unitDamage[scene.currentUnit][target] =
                                        (((scene.effectMultipliers[scene.unitStats[scene.currentUnit][6]][scene.classStats[scene.unitStats[scene.currentUnit][0]][scene.unitStats[scene.currentUnit][6]] - 1] +
                                            (scene.unitStats2[scene.currentUnit][4] +
                                                (scene.unitStats2[scene.currentUnit][4] *
                                                    (((7 + (scene.unitStats2[scene.currentUnit][8] / 10)) + 1) / 100)))) -
                                            (scene.unitStats2[target][5] + (scene.unitStats2[target][5] * (((15 + (scene.unitStats2[target][8] / 4)) + 1) / 100)))) *
                                            scene.getTerrainCost(scene.unitStats2[scene.currentUnit][6],
                                                scene.unitStats2[target][6])) / 10 * scene.hitChances[target] / 10;
                                    if (scene.unitDamage[scene.currentUnit][target] <= 1)
                                    {
                                        scene.unitDamage[scene.currentUnit][target] = 5 + GameCanvas.randomInt(5);
                                    }
                                }
                            }
                            else
                            {
                                for (int target = 0; target < scene.enemyCount; target++)
                                {
                                    j = (byte)GameCanvas.randomInt(k);
                                    if (scene.unitStats2[scene.currentUnit][0] <
                                        ((scene.unitStats2[scene.currentUnit][1] * 10) / 100))
                                    {
                                        if (j <= 50)
                                        {
                                            scene.hitChances[target] = 12;
                                        }
                                        else
                                        {
                                            scene.hitChances[target] = 10;
                                        }
                                    }
                                    else
                                    {
                                        if (((j >= 40) && (j <= 45)) || ((j >= 60) && (j <= 65)) ||
                                            ((j >= 80) && (j <= 85)))
                                        {
                                            scene.hitChances[target] = 12;
                                        }
                                        else
                                        {
                                            scene.hitChances[target] = 10;
                                        }
                                    }
                                    scene.unitDamage[scene.currentUnit][target] =
                                        (((scene.magicStats[scene.unitStats[scene.currentUnit][0]][2][scene.unitStats[scene.currentUnit][6]] +
                                            (scene.unitStats2[scene.currentUnit][4] +
                                                (scene.unitStats2[scene.currentUnit][4] * (((7 + (scene.unitStats2[scene.currentUnit][8] / 10)) + 1) / 100)))) -
                                            (scene.unitStats2[target][5] + (scene.unitStats2[target][5] * (((15 + (scene.unitStats2[target][8] / 4)) + 1) / 100)))) *
                                            scene.getTerrainCost(scene.unitStats2[scene.currentUnit][6],
                                                scene.unitStats2[target][6])) / 10 * scene.hitChances[target] / 10;
                                    if (scene.unitDamage[scene.currentUnit][target] <= 1)
                                    {
                                        scene.unitDamage[scene.currentUnit][target] = 5 + GameCanvas.randomInt(5);
                                    }
                                }
                            }
                        }
                        else if (scene.unitStats[scene.currentUnit][10] == 3)
                        {
                            // Range 3 hits every unit below enemyCount for a percentage of its
                            // column 1; e.g. cap 200 with multiplier 25 gives 50. There is no
                            // defense, terrain or floor.
                            for (int target = 0; target < scene.enemyCount; target++)
                            {
                              scene.unitDamage[scene.currentUnit][target] = ((scene.unitStats2[target][1] *
                                    scene.effectMultipliers[scene.unitStats[scene.currentUnit][6]][scene.classStats[scene.unitStats[scene.currentUnit][0]][scene.unitStats[scene.currentUnit][6]] -
                                    1]) / 100);
                            }
                        }
                        else if (scene.unitStats[scene.currentUnit][10] == 2)
                        {
                            if (scene.currentUnit < scene.enemyCount)
                            {
                                // Slots 2 and 9 scale the target's column 1 by the multiplier
                                // percentage.
                                if ((scene.unitStats[scene.currentUnit][6] == 2) ||
                                    (scene.unitStats[scene.currentUnit][6] == 9))
                                {
                                    scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                        ((scene.unitStats2[scene.unitStats[scene.currentUnit][2]][1] *
                                            scene.effectMultipliers[scene.unitStats[scene.currentUnit][6]][scene.classStats[scene.unitStats[scene.currentUnit][0]][scene.unitStats[scene.currentUnit][6]] -
                                            1]) / 100);
                                }
                                else if (scene.unitStats[scene.currentUnit][6] == 6)
                                {
                                    // Slot 6 scales the target's column 5 instead and also stores
                                    // the amount in the target's status entry with [1][0] set to
                                    // 4.
                                    scene.unitDamage[scene.currentUnit][scene.unitStats[scene.currentUnit][2]] =
                                        ((scene.unitStats2[scene.unitStats[scene.currentUnit][2]][5] *
                                            scene.effectMultipliers[scene.unitStats[scene.currentUnit][6]][scene.classStats[scene.unitStats[scene.currentUnit][0]][scene.unitStats[scene.currentUnit][6]] -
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
                // leaves i below effectCount so the end-of-round block is skipped.
                state = -85;
                unitStats[this.currentUnit][1] = unitStats[this.currentUnit][4];
                GameData.bossSets[0][unitStats[this.currentUnit][3]][0] = 0;
                break;
            }
        }
        // 本轮所有单位都已行动
        if (i >= effectCount)
        {
            
            for (int n = 0; n < unitStatusEffects.length; n++)
            {
                if (unitStatusEffects[n][1][1] != 0)
                {
                    dirty = true;
                    break;
                }
            }
         
            // With no pending statuses, or with the status pass already done (buffTimer 1), the
            // round resets; otherwise the status pass runs first.
            if ((!dirty) || (buffTimer != 0))
               
            {
                this.currentUnit = 0;
                state = -70;
                this.clearUnitActionFlags();
                buffTimer = 0;
                activeIndex = 0;
                // Ends because defeat is false, so some index below enemyCount has life above
                // zero.
                while (true)
                {
                    
                    if (unitStats2[activeIndex][0] > 0)
                    {
                        break;
                    }
                    activeIndex++;
                }
                int n = 0;
                while (true)
                {
                    if (n >= enemyIds.length)
                    {
                        break;
                    }
                    unitStats2[n][5] -= enemyIds[n];
                    enemyIds[n] = 0;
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
                int count2 = 0;
                count = 0;
                for (count2 = 0; count2 < this.effectCount; count2++)
                {
                    if (unitStats2[count2][0] > 0)
                    {
                        count++;
                    }
                }
                this.aliveIndices = null;
                this.aliveIndices = new byte[count];
                count = 0;
                for (count2 = 0; count2 < this.effectCount; count2++)
                {
                    if (unitStats2[count2][0] > 0)
                    {
                        this.aliveIndices[count] = (byte)count2;
                        count++;
                    }
                }
                // buffTimer 1 makes the next end of round take the reset branch.
                state = -51;
                buffTimer = 1;
                frameCounter = 0;
                phase = 10;
            }
        }
        }
    }
}

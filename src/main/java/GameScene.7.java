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
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScene extends SpriteDrawer {
    Host battle;
    /**
     * Scene phase code. advanceEffect writes -73, -87 and -93 when an animation ends, and checks
     * for -51 to settle group defeats.
     */
    int state = 1;
    byte combatMode;
    short frameCounter;
    byte pendingAction = -1;
    private RecordStore recordStore;
    private Image[] effectImages;
    private Image arrowImage;
    /**
     * Compared against a unit's level in grantExperienceAlive; only units below it can receive the
     * bonus multiplier.
     */
    private byte countdown = 60;
    /**
     * Units with an index below this form one side, and indices from here up to effectCount form
     * the other. The side decides the blink frame row and the direction of the 46-pixel approach.
     */
    byte enemyCount;
    /**
     * Index into unitStats of the unit whose action is being animated.
     */
    byte currentUnit;
    byte menuIndex;
    private byte flagF;
    private byte actions;
    /**
     * Total number of units on the field. It is also the GameData slot after the last unit, which
     * holds the extra /mon/2 animation.
     */
    int effectCount;
    private byte[] aliveIndices;
    /**
     * Screen x and y for each unit. loadMonsterAssets fills these, and advanceEffect moves them
     * temporarily while a unit attacks.
     */
    private short[][] unitPositions;
    /**
     * Per-unit byte rows, as used here: [0] unit id, [1] animation sequence whose sign picks
     * mirroring, [2] target index, [3] GameData slot, [4] action kind, [6] skill selector, [8]
     * magic slot, [10] group-target flag.
     */
    byte[][] unitStats;
    byte attackMode2;
    private byte[] expTable;
    /**
     * Holds the attacker's saved x while it stands by its target; the x is restored from here when
     * the animation ends.
     */
    private short hp;
    /**
     * Holds the attacker's saved y, paired with hp.
     */
    private short ballTimer;
    /**
     * Banner opening step. Steps 1 to 3 widen the box and steps 4 to 10 show the text; drawBanner
     * stops increasing it at 10.
     */
    byte bannerStep;
    private String introText;
    byte skillType;
    private byte menuMode;
    byte[][] formationMap;
    byte[] levels;
    /**
     * Accumulated experience per unit id, reduced by the threshold on each level-up.
     */
    short[] damageTable;
    /**
     * Per-unit pools. Damage is subtracted from [0], and a unit counts as alive while [0] is above
     * zero; skill costs are paid from [2].
     */
    private int[][] unitStats2;
    int expGain;
    private Image changeImage;
    int[][] baseStats;
    /**
     * Experience needed to leave each level, indexed by the current level.
     */
    private int[] expThreshold;
    /**
     * Unit ids that levelled up in the last grant, sized exactly to that count.
     */
    byte[] levelUpIds;
    /**
     * Unit ids taken from formationMap whose level is copied from the selected member.
     */
    private byte[] keyBuffer;
    private short[][] damageTable2;
    /**
     * Unit ids whose level is below 46 and equals their skillLevels value times 5.
     */
    private byte[] learnedUnits;
    byte[] skillLevels;
    /**
     * Screen effect code 1 to 4, taken from an animation event row. Codes 2, 3 and 4 fill the
     * screen black, white or red.
     */
    byte effectType;
    /**
     * Event parameter; for code 1 it is stored doubled.
     */
    byte effectValue;
    boolean effectActive;
    private byte combo;
    private byte battleResult;
    short[][] classStats;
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
     * Marker frame ids. Row 0 is used when the acting unit is below enemyCount and for all group
     * marks; row 1 is used for single marks by the other side.
     */
    private byte[][] blinkFrames;
    short[][][] unitStatusEffects;
    int[][] unitDamage;
    short[][] equipItems;
    private int[][] itemStats;
    private short[][] bonusMultipliers;

    /**
     * Loads the four magic effects into GameData slots 0 to 3 and gives each its own animation
     * state in bossSequences[0]. Each .data file is parsed as frame parts followed by two frame
     * set tables through the shared readPos cursor. The cursor must be reset to 0 before each
     * file, and the three reads must stay in this order. The mirror flag for all four states comes
     * from the sign of unit 0's sequence value, so unitStats must be filled first.
     */
    final void loadMagicAssets() {
        int mirror;
        this.flagF = 0;
        this.actions = 0;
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
        GameData.bossSequences[0] = new short[4][3];

        for(index = 3; index >= 0; --index) {
            mirror = this.unitStats[0][1] >= 0 ? 0 : 1;
            GameData.initState(GameData.bossSequences[0][index], GameData.effectSequences[index][Math.abs(index)], mirror);
        }

        this.changeImage = GameCanvas.loadImage("/war/change.png");
    }

    /**
     * Loads only effect file 3, placing it in slot 0, and starts state 0 unmirrored on its first
     * sequence. Slots 1 to 3 of the new effectImages array stay empty.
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
        GameData.bossSequences[0] = new short[4][3];
        GameData.initState(GameData.bossSequences[0][0], GameData.effectSequences[0][Math.abs(0)], 0);
    }

    /**
     * Loads the animation for every unit and places the units on the 176 by 208 screen. Party
     * members come first, named by battle.memberIds; units from there up to effectCount are loaded
     * by their unitStats id. The extra slot at effectCount is always loaded from /mon/2, so
     * effectCount must be at most 9 to fit the ten-slot image array.
     */
    final void loadMonsterAssets() {
        // Fixed x,y spots. Row 0 is for a lone member and rows 1 to 3 are for members by index.
        // The remaining units take rows 3 to 5 in order, or all take row 4 when attackMode2 is 1.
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
        for(index = 0; index < this.battle.memberIds.length; ++index) {
            data = this.loadBytes("/mon/" + this.battle.memberIds[index] + ".data");
            this.readPos = 0;
            // Same three-read parse as the magic files; readPos must be zeroed first because the
            // cursor is shared.
            GameData.animations[index] = this.readFrameParts(data);
            GameData.sequences[index] = this.readFrameSets(data);
            GameData.levelSequences[index] = this.readFrameSets(data);
            GameData.images[index] = GameCanvas.loadImage("/mon/" + this.battle.memberIds[index] + ".png");
        }

        for(index = this.battle.memberIds.length; index < this.effectCount; ++index) {
            data = this.loadBytes("/mon/" + this.unitStats[index][0] + ".data");
            this.readPos = 0;
            GameData.animations[index] = this.readFrameParts(data);
            GameData.sequences[index] = this.readFrameSets(data);
            GameData.levelSequences[index] = this.readFrameSets(data);
            // The image name is looked up through expTable by unit id, while the data file name
            // uses the id directly.
            GameData.images[index] = GameCanvas.loadImage("/mon/" + this.expTable[this.unitStats[index][0]] + ".png");
        }

        this.unitPositions = new short[this.effectCount][2];

        for(index = 0; index < this.battle.memberIds.length; ++index) {
            // A single member takes the central spot. With two or three members, member i takes
            // row i+1; for example, member 1 sits at (144, 163).
            if (this.battle.memberIds.length == 1) {
                this.unitPositions[index][0] = positions[0][0];
                this.unitPositions[index][1] = positions[0][1];
            } else {
                this.unitPositions[index][0] = positions[index + 1][0];
                this.unitPositions[index][1] = positions[index + 1][1];
            }
        }

        index = this.battle.memberIds.length;

        int slot = 0;
        // slot counts the units placed in the spread layout; rows 3 to 5 hold at most three.
        for(; index < this.effectCount; ++index) {
            if (this.attackMode2 == 1) {
                this.unitPositions[index][0] = positions[4][0];
                this.unitPositions[index][1] = positions[4][1];
            } else {
                this.unitPositions[index][0] = positions[slot + 3][0];
                this.unitPositions[index][1] = positions[slot + 3][1];
                ++slot;
            }
        }

        // One state per unit, plus one for the extra animation at index effectCount.
        GameData.bossSets[0] = new short[this.effectCount + 1][3];

        int mirror;
        for(index = this.effectCount - 1; index >= 0; --index) {
            mirror = this.unitStats[index][1] >= 0 ? 0 : 1;
            // Math.abs picks the sequence and the sign picks mirroring.
            GameData.initState(GameData.bossSets[0][index], GameData.levelSequences[index][Math.abs(this.unitStats[index][1])], mirror);
        }

        // The extra animation goes in slot effectCount and is mirrored by the sign of unit 0's
        // sequence value.
        data = this.loadBytes("/mon/2.data");
        this.readPos = 0;
        GameData.animations[this.effectCount] = this.readFrameParts(data);
        GameData.sequences[this.effectCount] = this.readFrameSets(data);
        GameData.levelSequences[this.effectCount] = this.readFrameSets(data);
        GameData.images[this.effectCount] = GameCanvas.loadImage("/mon/2.png");
        mirror = this.unitStats[0][1] >= 0 ? 0 : 1;
        GameData.initState(GameData.bossSets[0][this.effectCount], GameData.levelSequences[this.effectCount][Math.abs(this.unitStats[0][1])], mirror);
    }

    /**
     * Draws one frame from a GameData unit slot; index is the slot, not the unit index.
     */
    private void drawMonster(int index, int frame, int x, int y, int transform) {
        drawShortFrame(this.graphics, GameData.images[index], GameData.animations[index], GameData.sequences[index], frame, x, y, transform);
    }

    /**
     * Draws a frame of magic effect slot index, or nothing when GameCanvas reports effects
     * disabled.
     */
    final void drawMagicSprite(int index, int frame, int x, int y, int transform) {
        Object unused = null;
        if (GameCanvas.effectsDisabled()) {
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

        for(index = 0; index < this.effectCount; ++index) {
            // The frame id comes from the unit's sequence (the absolute value of [1]) at the
            // state's current row. The state's [2] supplies the mirror transform.
            this.drawMonster(this.unitStats[index][3], GameData.levelSequences[this.unitStats[index][3]][Math.abs(this.unitStats[index][1])][GameData.bossSets[0][this.unitStats[index][3]][0]][0], this.unitPositions[index][0], this.unitPositions[index][1], GameData.bossSets[0][this.unitStats[index][3]][2]);
            this.advanceEffect(GameData.bossSets[0][this.unitStats[index][3]], GameData.levelSequences[this.unitStats[index][3]][Math.abs(this.unitStats[index][1])], this.unitStats[index]);
        }

        if (!this.blinkOn) {
            return;
        }

        int target;
        if (this.currentUnit < this.enemyCount) {
            // Single-target actions (kind 1, or kind 2 with group flag 0) mark the target at
            // unitStats[..][2]. Kind 2 with group flag 1 marks every unit on the other side whose
            // pool [0] is above zero.
            if (this.unitStats[this.currentUnit][4] == 1 || this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 0) {
                drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[0][this.blinkTick], this.unitPositions[this.unitStats[this.currentUnit][2]][0], this.unitPositions[this.unitStats[this.currentUnit][2]][1], 0);
            } else if (this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 1) {
                for(index = this.enemyCount; index < this.effectCount; ++index) {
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
            for(target = 0; target < this.enemyCount; ++target) {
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

        for(index = this.effectCount - 1; index > -1; --index) {
            this.drawMonster(this.unitStats[index][3], GameData.levelSequences[this.unitStats[index][3]][Math.abs(this.unitStats[index][1])][GameData.bossSets[0][this.unitStats[index][3]][0]][0], this.unitPositions[index][0], this.unitPositions[index][1], GameData.bossSets[0][this.unitStats[index][3]][2]);
            this.advanceEffect(GameData.bossSets[0][this.unitStats[index][3]], GameData.levelSequences[this.unitStats[index][3]][Math.abs(this.unitStats[index][1])], this.unitStats[index]);
        }

        if (!this.blinkOn) {
            return;
        }

        int target;
        if (this.currentUnit < this.enemyCount) {
            if (this.unitStats[this.currentUnit][4] == 1 || this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 0) {
                drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[0][this.blinkTick], this.unitPositions[this.unitStats[this.currentUnit][2]][0], this.unitPositions[this.unitStats[this.currentUnit][2]][1], 0);
            } else if (this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 1) {
                for(index = this.enemyCount; index < this.effectCount; ++index) {
                    if (this.unitStats2[index][0] > 0) {
                        drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[0][this.blinkTick], this.unitPositions[index][0], this.unitPositions[index][1], 0);
                    }
                }
            }
        } else if (this.unitStats[this.currentUnit][4] == 1 || this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 0) {
            drawShortFrame(this.graphics, this.battleImage, this.effectFrames, this.effectFrameMap, this.blinkFrames[1][this.blinkTick], this.unitPositions[this.unitStats[this.currentUnit][2]][0], this.unitPositions[this.unitStats[this.currentUnit][2]][1], 0);
        } else if (this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 1) {
            for(target = 0; target < this.enemyCount; ++target) {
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
            // animation and moved back on the last row. Its position is saved in hp and ballTimer,
            // so only one unit can be moving at a time.
            if (unit[1] == 1) {
                // Units with id 2 jump straight onto the target's spot at row 5.
                if (this.unitStats[this.currentUnit][0] == 2) {
                    if (frameState[0] == 5) {
                        this.hp = this.unitPositions[this.currentUnit][0];
                        this.ballTimer = this.unitPositions[this.currentUnit][1];
                        this.unitPositions[this.currentUnit][0] = this.unitPositions[this.unitStats[this.currentUnit][2]][0];
                        this.unitPositions[this.currentUnit][1] = this.unitPositions[this.unitStats[this.currentUnit][2]][1];
                    } else if (frameState[0] == frames.length) {
                        this.unitPositions[this.currentUnit][0] = this.hp;
                        this.unitPositions[this.currentUnit][1] = this.ballTimer;
                    }
                } else if (this.unitStats[this.currentUnit][0] != 2) {
                    int unusedIndex = 0;
                    // Other units stand 46 pixels to the side of the target from row 1. They stand
                    // to the right when the actor is below enemyCount and to the left otherwise;
                    // for example, a target at x 32 puts the actor at x 78.
                    if (this.currentUnit < this.enemyCount) {
                        offset = 46;
                    } else {
                        offset = -46;
                    }

                    if (frameState[0] == 1) {
                        this.hp = this.unitPositions[this.currentUnit][0];
                        this.ballTimer = this.unitPositions[this.currentUnit][1];
                        this.unitPositions[this.currentUnit][0] = (short)(this.unitPositions[this.unitStats[this.currentUnit][2]][0] + offset);
                        this.unitPositions[this.currentUnit][1] = this.unitPositions[this.unitStats[this.currentUnit][2]][1];
                    } else if (frameState[0] == frames.length) {
                        this.unitPositions[this.currentUnit][0] = this.hp;
                        this.unitPositions[this.currentUnit][1] = this.ballTimer;
                    }
                }
            }

            // For sequences 1 and 2, rows with codes 1 to 4 are screen-flash events. They set
            // effectType and effectValue and raise effectActive, and the row is then skipped, so
            // it is never shown as a frame.
            if ((unit[1] == 1 || unit[1] == 2) && frameState[0] < frames.length && (frames[frameState[0]][0] == 1 || frames[frameState[0]][0] == 2 || frames[frameState[0]][0] == 3 || frames[frameState[0]][0] == 4)) {
                this.effectType = (byte)frames[frameState[0]][0];
                if (frames[frameState[0]][0] == 1) {
                    // For example, a parameter of 3 gives 6.
                    this.effectValue = (byte)(frames[frameState[0]][1] << 1);
                } else {
                    this.effectValue = (byte)frames[frameState[0]][1];
                }

                this.effectActive = true;
                ++frameState[0];
            }

            // Code 5 is the hit event. The target switches to sequence 3 with its animation reset
            // and the marker is shown; a target already on sequence 3 is left as it is, so this
            // happens once.
            if (unit[1] == 1 && frameState[0] < frames.length && frames[frameState[0]][0] == 5) {
                if (this.unitStats[this.unitStats[this.currentUnit][2]][1] != 3) {
                    GameData.bossSets[0][this.unitStats[this.unitStats[this.currentUnit][2]][3]][0] = 0;
                    this.unitStats[this.unitStats[this.currentUnit][2]][1] = 3;
                    GameData.bossSets[0][this.unitStats[this.unitStats[this.currentUnit][2]][3]][0] = 0;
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
                            // Other units below enemyCount pay a fixed amount from damageTable2.
                            // The row is the selector, and the column is the classStats value
                            // minus 1.
                            if (this.currentUnit < this.enemyCount) {
                                this.unitStats2[this.currentUnit][2] -= this.damageTable2[this.unitStats[this.currentUnit][6]][this.classStats[this.unitStats[this.currentUnit][0]][this.unitStats[this.currentUnit][6]] - 1];
                            }
                        }

                        // The cost never drives the pool below zero.
                        if (this.unitStats2[this.currentUnit][2] <= 0) {
                            this.unitStats2[this.currentUnit][2] = 0;
                        }

                        GameData.bossSequences[0][unit[8]][0] = 0;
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
                                    GameData.bossSets[0][this.unitStats[this.aliveIndices[i]][3]][0] = 0;
                                }
                            }

                            this.state = -93;
                        } else if (this.unitStats[this.currentUnit][4] == 2 && this.unitStats[this.currentUnit][10] == 1) {
                            for(int i = 0; i < this.aliveIndices.length; ++i) {
                                if (this.unitStats2[this.aliveIndices[i]][0] <= 0) {
                                    this.unitStats[this.aliveIndices[i]][1] = 5;
                                    GameData.bossSets[0][this.unitStats[this.aliveIndices[i]][3]][0] = 0;
                                }
                            }

                            this.state = -93;
                        } else {
                            this.unitStats[this.unitStats[this.currentUnit][2]][1] = 5;
                            GameData.bossSets[0][this.unitStats[this.unitStats[this.currentUnit][2]][3]][0] = 0;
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
    final void computeDamageSums() {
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
        for(i = 0; i < this.battle.memberIds.length; ++i) {
            this.damageTable[this.battle.memberIds[i]] += this.expGain;
        }

        for(i = 0; i < this.battle.memberIds.length; ++i) {
            if (this.damageTable[this.battle.memberIds[i]] >= this.expThreshold[this.levels[this.battle.memberIds[i]]]) {
                ++levelUpCount;
            }
        }

        this.levelUpIds = new byte[levelUpCount];
        int slot = 0;

        // A unit gains at most one level per call: the threshold is subtracted once and any excess
        // carries over. For example, 130 experience against a threshold of 100 leaves 30 and one
        // new level.
        for(i = 0; i < this.battle.memberIds.length; ++i) {
            if (this.damageTable[this.battle.memberIds[i]] >= this.expThreshold[this.levels[this.battle.memberIds[i]]]) {
                this.damageTable[this.battle.memberIds[i]] -= this.expThreshold[this.levels[this.battle.memberIds[i]]];
                ++this.levels[this.battle.memberIds[i]];
                this.levelUpIds[slot] = this.battle.memberIds[i];
                ++slot;
            }
        }

        byte count = 0;

        // A skill is learned when the level is below 46 and equals skillLevels times 5, such as
        // skill level 3 at level 15. This checks every member, not only those that just levelled.
        for(i = 0; i < this.battle.memberIds.length; ++i) {
            if (this.levels[this.battle.memberIds[i]] < 46 && this.levels[this.battle.memberIds[i]] == this.skillLevels[this.battle.memberIds[i]] * 5) {
                ++count;
            }
        }

        this.learnedUnits = new byte[count];
        int position = 0;

        for(i = 0; i < this.battle.memberIds.length; ++i) {
            if (this.levels[this.battle.memberIds[i]] < 46 && this.levels[this.battle.memberIds[i]] == this.skillLevels[this.battle.memberIds[i]] * 5) {
                this.learnedUnits[position] = this.battle.memberIds[i];
                ++position;
            }
        }

        // With a single member, each unit flagged 1 in formationMap row 0 is given the selected
        // member's level, using the id in row 1 of the same column.
        if (this.battle.memberIds.length < 2) {
            count = 0;

            for(i = 0; i < this.formationMap[0].length; ++i) {
                if (this.formationMap[0][i] == 1) {
                    ++count;
                }
            }

            this.keyBuffer = new byte[count];
            position = 0;

            for(i = 0; i < this.formationMap[0].length; ++i) {
                if (this.formationMap[0][i] == 1) {
                    this.keyBuffer[position] = this.formationMap[1][i];
                    ++position;
                }
            }

            for(i = 0; i < this.keyBuffer.length; ++i) {
                this.levels[this.keyBuffer[i]] = this.levels[this.battle.memberIds[this.battle.selectedIndex]];
            }
        }

    }

    /**
     * Applies the same progression to the units below enemyCount whose pool [0] is still above
     * zero, keyed by their unitStats id. Skill learns are checked only among units that levelled,
     * and the formation level copy always runs.
     */
    private void grantExperienceAlive() {
        int aliveCount = 0;

        int i;
        for(i = 0; i < this.enemyCount; ++i) {
            if (this.unitStats2[i][0] > 0) {
                ++aliveCount;
            }
        }

        byte[] aliveIds = new byte[aliveCount];
        int slot = 0;

        int j;
        for(i = 0; i < this.enemyCount; ++i) {
            if (this.unitStats2[i][0] > 0) {
                aliveIds[slot] = this.unitStats[i][0];
                ++slot;
            }
        }

        for(i = 0; i < aliveIds.length; ++i) {
            // For a unit below the countdown level, expGain is multiplied by 2 once for each unit
            // below enemyCount whose id has a bonus multiplier of 2. expGain is changed in place,
            // so later units in the loop see the raised value.
            if (this.levels[aliveIds[i]] < this.countdown) {
                for(j = 0; j < this.enemyCount; ++j) {
                    if (this.bonusMultipliers[0][this.unitStats[j][0]] == 2) {
                        this.expGain *= this.bonusMultipliers[0][this.unitStats[j][0]];
                    }
                }
            }

            this.damageTable[aliveIds[i]] += this.expGain;
        }

        int count = 0;

        for(j = 0; j < aliveIds.length; ++j) {
            if (this.damageTable[aliveIds[j]] >= this.expThreshold[this.levels[aliveIds[j]]]) {
                ++count;
            }
        }

        // levelUpIds is replaced on each grant, so it lists only the level-ups from this call.
        this.levelUpIds = new byte[count];
        slot = 0;

        for(j = 0; j < aliveIds.length; ++j) {
            if (this.damageTable[aliveIds[j]] >= this.expThreshold[this.levels[aliveIds[j]]]) {
                this.damageTable[aliveIds[j]] -= this.expThreshold[this.levels[aliveIds[j]]];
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

        for(j = 0; j < this.formationMap[0].length; ++j) {
            if (this.formationMap[0][j] == 1) {
                ++count;
            }
        }

        this.keyBuffer = new byte[count];
        slot = 0;

        for(j = 0; j < this.formationMap[0].length; ++j) {
            if (this.formationMap[0][j] == 1) {
                this.keyBuffer[slot] = this.formationMap[1][j];
                ++slot;
            }
        }

        // Copies the level of the selected member from battle.memberIds, so battle.selectedIndex
        // must be a valid index into memberIds.
        for(j = 0; j < this.keyBuffer.length; ++j) {
            this.levels[this.keyBuffer[j]] = this.levels[this.battle.memberIds[this.battle.selectedIndex]];
        }

    }
}

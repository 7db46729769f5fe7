/*
 * Runs a turn-based battle and menu scene: it draws digit strings from image strips, keeps seven
 * inventory lists of {id, count} pairs, ages per-unit status timers, and drives a seven-icon
 * action ring. Lists and grids persist in the record store "dazhuang" as text ('#' after each
 * number, '@' after each row), written with writeUTF into records that initRecordStore must create
 * first. drawOrbitRing reads keyCode, sets per-slot motion vectors in enemyStats and restarts
 * actionPhase at 3, and handleKeyInput then draws the ring, easing each icon toward its slot as
 * actionPhase counts down. Actions chosen on the ring write into unitStats, unitStats2 and
 * enemyIds, then move activeIndex on to the next unit whose unitStats2[][0] is positive.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScene extends SpriteDrawer {
    /**
     * Fixed record id used by saveIntGrid and loadIntGrid in place of their recordId argument.
     */
    private static final int REC_ARR_INT = 12;
    byte fastMode = 0;
    Host battle;
    int state = 1;
    byte phase = 0;
    private byte yValue;
    byte menuIndex;
    short frameCounter;
    byte pendingAction = -1;
    private RecordStore recordStore;
    private Image background = null;
    Image[] backgroundImages;
    private Image bgImage;
    private Image[] colorBadges;
    private Image coinImage;
    private Image arrowImage;
    Image mapBackground = null;
    /**
     * One Vector per list type 0..6; each element is an int[]{itemId, count}, and the type
     * argument of the item methods indexes this array directly.
     */
    Vector[] itemLists = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
    byte visibleRows = (byte) 4;
    private byte attackMode;
    public int keyCode;
    short[][][] mapLayers;
    private byte animIndex;
    private byte animCol;
    byte tabIndex;
    byte enemyCount;
    byte activeIndex;
    private byte targetIndex;
    int effectCount;
    private short[][] debuffTiles;
    private short[][][] buffTiles;
    private Image debuffImage;
    int scrollTop;
    int cursorIndex;
    short[][] menuLayout;
    short[][][] menuFrames;
    Image frameImage;
    private Image[] itemImages;
    private byte hoverIndex;
    /**
     * Seven x/y offsets around the ring centre (88, 78), built on the first draw and then shared
     * by both ring methods.
     */
    private byte[][] ringOffsets;
    /**
     * Per-slot movement vector toward the neighbouring slot; handleKeyInput draws each icon at its
     * slot plus this vector times actionPhase/3.
     */
    private short[][] enemyStats;
    /**
     * Ring animation countdown: drawOrbitRing sets it to 3 and each draw lowers it by one, so the
     * frames are drawn at 2/3, 1/3 and then 0 of the vector.
     */
    private byte actionPhase;
    private byte battleRound;
    private boolean[] unlocked;
    private short[][] unitPositions;
    byte[][] unitStats;
    private String introText;
    private byte chapter;
    byte battleResult2;
    private int[][] unitStats2;
    byte effectValue;
    private byte menuMode;
    private byte resultFlag;
    private byte dodgeChance;
    private byte critChance;
    short[] enemyIds;
    /**
     * Indexed [unit][row][slot]; the code treats row 1 as turns left and row 0 as the value that
     * goes with it.
     */
    short[][][] unitStatusEffects;
    private short[][] bonusMultipliers;

    /**
     * Draws text right-to-left anchored (anchor 24 is TOP|RIGHT), taking glyphs from the top 7
     * pixels of bgImage; digits and '/' get a glyph, while any other character leaves an empty
     * 5-pixel step.
     */
    public final void drawDigitText(Graphics graphics, int x, int y, String text) {
        // Pairs of {source x, width} for digits 0..9, so digit d reads bounds[2d] and
        // bounds[2d+1]; for example '3' copies 5 pixels starting at x 13.
        int[] bounds = new int[]{0, 5, 5, 3, 8, 5, 13, 5, 18, 6, 24, 5, 29, 5, 34, 5, 39, 5, 44, 5};
        int offsetX = 0;
        for (int i = 0; i < text.length(); ++i) {
            char charAt;
            if ((charAt = text.charAt(i)) >= '0' && charAt <= '9') {
                int digit = Integer.parseInt(text.substring(i, i + 1));
                graphics.drawRegion(bgImage, bounds[digit << 1], 0, bounds[(digit << 1) + 1], 7, 0, x + offsetX, y, 24);
            } else if (charAt == '/') {
                graphics.drawRegion(bgImage, 49, 0, 5, 7, 0, x + offsetX, y, 24);
            }
            offsetX += 5;
        }

    }

    /**
     * Draws digits with glyphs from the strip colorBadges[type], anchored top-left (20); type 3
     * uses 10x11 glyphs and every other type 7x9, while '-' uses the 7x9 cell at x 70, just after
     * the ten digits. The step stays 7 pixels for every type, and nothing is drawn when
     * GameCanvas.checkIntegrity0() returns true.
     */
    private void drawStatNumber(Graphics graphics, int x, int y, String text, int type) {
        Object o = null;
        if (GameCanvas.checkIntegrity0()) {
            return;
        }
        int offsetX = 0;
        for (int i = 0; i < text.length(); ++i) {
            char charAt;
            if ((charAt = text.charAt(i)) >= '0' && charAt <= '9') {
                int digit = Integer.parseInt(text.substring(i, i + 1));
                if (type == 3) {
                    graphics.drawRegion(colorBadges[type], digit * 10, 0, 10, 11, 0, x + offsetX, y, 20);
                } else {
                    graphics.drawRegion(colorBadges[type], digit * 7, 0, 7, 9, 0, x + offsetX, y, 20);
                }
            } else if (charAt == '-') {
                graphics.drawRegion(colorBadges[type], 70, 0, 7, 9, 0, x + offsetX, y, 20);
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
            Exception caught = e;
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
                int[] values = (int[]) ((int[]) vector.elementAt(i));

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
            Exception caught = e;
            e.printStackTrace();
        }
    }

    final Vector loadIntArrays(int recordId) {
        Vector vector = new Vector();

        try {
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] record = this.recordStore.getRecord(recordId);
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

            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            Exception caught = e;
            e.printStackTrace();
        }

        return vector;
    }

    /**
     * Writes one '#'-ended token per cell and an '@' after each row, into the given recordId; it
     * returns without saving when GameCanvas.checkIntegrity1() returns true.
     */
    private void saveShortGrid(short[][] grid, int recordId) {
        Object o = null;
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
            Exception caught = e;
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
            Exception caught = e;
            e.printStackTrace();
        }
    }

    /**
     * Fills a grid the caller has already allocated with the right shape; each token passes
     * through shortValue, so values outside the short range wrap. If the text runs out of rows,
     * substring throws and the rows read so far keep their new values.
     */
    private void loadShortGrid(short[][] grid, int recordId) {
        try {
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] record = this.recordStore.getRecord(recordId);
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

            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            Exception caught = e;
            e.printStackTrace();
        }
    }

    // Always read from record REC_ARR_INT, whatever recordId is.
    private void loadIntGrid(int[][] grid, int recordId) {
        // Same layout and parsing as loadShortGrid, but the cells are kept as full ints.
        try {
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] record = this.recordStore.getRecord(REC_ARR_INT);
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

            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            Exception caught = e;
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
            Exception caught = e;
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
            Exception caught = e;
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
            ((int[]) ((int[]) this.itemLists[type].elementAt(index)))[1] += amount;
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
        return (index = this.findItemIndex(type, itemId)) == -1 ? 0 : ((int[]) ((int[]) this.itemLists[type].elementAt(index)))[1];
    }

    /**
     * Searches from the end, so if an id were ever stored twice, the later entry would be found.
     */
    private int findItemIndex(int type, int itemId) {
        for (int i = this.itemLists[type].size() - 1; i >= 0; --i) {
            if (itemId == ((int[]) ((int[]) this.itemLists[type].elementAt(i)))[0]) {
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
        if ((index = this.findItemIndex(type, itemId)) != -1 && (((int[]) ((int[]) this.itemLists[type].elementAt(index)))[1] -= amount) < 1) {
            this.itemLists[type].removeElementAt(index);
        }

    }

    /**
     * Index 0 draws both arrows through directGraphics with transform arguments 270 and 90; index
     * 1 draws the first arrow unchanged and the second with 8192; other indexes draw nothing.
     * Nothing is drawn when checkIntegrity0() returns true.
     */
    final void drawSelectArrows(int index, int x1, int y1, int x2, int y2) {
        Object o = null;
        if (GameCanvas.checkIntegrity0()) {
            return;
        }

        switch (index) {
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
     * Shows one of three fixed messages for the listed type values; any other value shows nothing.
     */
    private void showCraftHint(int type) {
        switch (type) {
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
     * For each of the first effectCount units, slots 1 and 3 pick frames 2k and 2k+1, where k is
     * unitStats[i][0]; for example k = 2 draws frames 4 and 5 at the unit's position.
     */
    private void drawEffects() {
        for (int i = 0; i < this.effectCount; ++i) {
            if (this.unitStatusEffects[i][1][1] != 0) {
                drawShortFrame(this.graphics, this.debuffImage, this.debuffTiles, this.buffTiles, this.unitStats[i][0] + this.unitStats[i][0], this.unitPositions[i][0], this.unitPositions[i][1], 0);
            }

            if (this.unitStatusEffects[i][1][3] != 0) {
                drawShortFrame(this.graphics, this.debuffImage, this.debuffTiles, this.buffTiles, this.unitStats[i][0] + this.unitStats[i][0] + 1, this.unitPositions[i][0], this.unitPositions[i][1], 0);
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
        byte[] bs = this.loadBytes("/jiemian/menu.data");
        this.readPos = 0;
        this.menuLayout = this.readFrameParts(bs);
        this.menuFrames = this.readFrameSets(bs);
    }

    /**
     * GameData.images[4] is assigned last, so it marks the monster data as loaded only after all
     * three tables are filled; later calls return at once.
     */
    final void loadMonsterAssets(int index) {
        if (GameData.images[4] != null) {
            return;
        }

        byte[] bs = this.loadBytes("/war/mon.data");
        this.readPos = 0;
        GameData.animations[4] = this.readFrameParts(bs);
        GameData.sequences[4] = this.readFrameSets(bs);
        GameData.levelSequences[4] = this.readFrameSets(bs);
        GameData.images[4] = GameCanvas.loadImage("/war/mon.png");
    }

    /**
     * Despite its name, this draws the ring rather than reading keys; it also lowers actionPhase,
     * so it must run once per frame after drawOrbitRing has set up a move.
     */
    private void handleKeyInput() {
        GameScene scene = this;
        if (null == scene.ringOffsets) {
            scene.ringOffsets = new byte[][]{{0, -50}, {39, -31}, {48, 12}, {21, 45}, {-21, 45}, {-48, 12}, {-39, -31}};

            // Scale the ring to 80%.
            for (int i = 0; i < scene.ringOffsets.length; ++i) {
                // Scales by 8/10, for example -50 becomes -400 / 10 = -40 and 39 becomes 312 / 10
                // = 31.
                scene.ringOffsets[i][0] = (byte) ((scene.ringOffsets[i][0] << 3) / 10);
                scene.ringOffsets[i][1] = (byte) ((scene.ringOffsets[i][1] << 3) / 10);
            }

            scene.enemyStats = new short[scene.ringOffsets.length][2];
        }

        int len = this.ringOffsets.length;
        if (this.actionPhase > 0) {
            --this.actionPhase;
        }

        // Slot 0 shows item hoverIndex and each later slot shows the next item; after len steps
        // with wraparound, battleRound ends equal to hoverIndex again, which drawOrbitRing relies
        // on.
        this.battleRound = this.hoverIndex;

        for (int i = 0; i < len; ++i) {
            // For example, a vector of 31 at actionPhase 2 gives 31 * 2 / 3 = 20 pixels of offset
            // still to cover.
            short dx = (short) (this.enemyStats[i][0] * this.actionPhase / 3);
            short dy = (short) (this.enemyStats[i][1] * this.actionPhase / 3);
            if (this.actionPhase == 0) {
                dy = dx = 0;
            }

            // Only the settled front slot, when its item is unlocked, gets the extra overlay,
            // drawn 2 pixels lower on every third frame.
            if (this.actionPhase != 0 || i != 0 || !this.unlocked[this.hoverIndex]) {
                this.graphics.drawImage(this.itemImages[this.battleRound], 88 + this.ringOffsets[i][0] + dx, 78 + this.ringOffsets[i][1] + dy, 17);
            } else {
                this.graphics.drawImage(this.itemImages[this.battleRound], 88 + this.ringOffsets[i][0] + dx, 78 + this.ringOffsets[i][1] + dy, 17);
                if (this.frameCounter % 3 == 0) {
                    this.graphics.drawImage(this.mapBackground, 88 + this.ringOffsets[i][0] + dx, 78 + this.ringOffsets[i][1] + dy + 2, 17);
                }
            }

            ++this.battleRound;
            if (this.battleRound > len - 1) {
                this.battleRound = 0;
            }
        }

    }

    /**
     * Reads keyCode rather than drawing anything: -3 and -4 point every slot's vector at its
     * previous or next neighbour, restart the animation and rotate hoverIndex with wraparound,
     * while the special key runs the action in front, battleRound. Indices below enemyCount are
     * the units picking actions here, and target scans start at enemyCount.
     */
    private void drawOrbitRing() {
        int length = this.ringOffsets.length;
        if (this.keyCode == -3) {
            for (byte i = (byte) (length - 1); i > -1; --i) {
                this.enemyStats[i][0] = (short) (this.ringOffsets[i - 1 < 0 ? length - 1 : i - 1][0] - this.ringOffsets[i][0]);
                this.enemyStats[i][1] = (short) (this.ringOffsets[i - 1 < 0 ? length - 1 : i - 1][1] - this.ringOffsets[i][1]);
            }

            this.actionPhase = 3;
            --this.hoverIndex;
            if (this.hoverIndex < 0) {
                this.hoverIndex = (byte) (length - 1);
            }

            this.battleRound = this.hoverIndex;
        } else if (this.keyCode == -4) {
            for (byte i = (byte) (length - 1); i > -1; --i) {
                this.enemyStats[i][0] = (short) (this.ringOffsets[i + 1 > length - 1 ? 0 : i + 1][0] - this.ringOffsets[i][0]);
                this.enemyStats[i][1] = (short) (this.ringOffsets[i + 1 > length - 1 ? 0 : i + 1][1] - this.ringOffsets[i][1]);
            }

            this.actionPhase = 3;
            ++this.hoverIndex;
            if (this.hoverIndex > length - 1) {
                this.hoverIndex = 0;
            }

            this.battleRound = this.hoverIndex;
        } else {
            if (this.isSpecialKey()) {
                switch (this.battleRound) {
                    case 0:
                        this.state = -72;
                        this.unitStats[this.activeIndex][4] = 1;
                        this.targetIndex = this.enemyCount;

                        // Assumes some entry at or after enemyCount still has a positive
                        // unitStats2[][0], because this scan has no upper bound.
                        while (this.unitStats2[this.targetIndex][0] <= 0) {
                            ++this.targetIndex;
                        }

                        this.animIndex = this.checkPhase();
                        this.animCol = 0;
                        GameCanvas.keyPending = false;
                        return;
                    case 1:
                        // Opens the list screen only when this multiplier is exactly 1; any other
                        // value shows a message and keeps the ring.
                        if (this.bonusMultipliers[1][this.unitStats[this.activeIndex][0]] != 1) {
                            this.showText("已装备鱼骨项链");
                            return;
                        }

                        this.state = -80;
                        this.menuMode = 0;
                        this.refreshMessageQueue(this.unitStats[this.activeIndex][0]);
                        this.scrollTop = 0;
                        this.cursorIndex = 0;
                        if (this.itemLists[3].size() > 0) {
                            this.showUnitMessage(((int[]) ((int[]) this.itemLists[3].elementAt(this.cursorIndex)))[0], this.unitStats[this.activeIndex][0]);
                        }

                        this.visibleRows = 3;
                        this.phase = 0;
                        return;
                    case 2:
                        this.state = -76;
                        this.scrollTop = 0;
                        this.cursorIndex = 0;
                        this.visibleRows = 3;
                        this.critChance = 0;
                        this.resultFlag = 0;
                        // critChance has just been set to 0, so this previews the first entry of
                        // list 0.
                        if (this.itemLists[this.critChance].size() > 0) {
                            this.showItemDialog(((int[]) ((int[]) this.itemLists[this.critChance].elementAt(this.cursorIndex)))[0], this.critChance);
                        }

                        this.phase = 0;
                        return;
                    case 3:
                        this.tabIndex = 0;
                        this.openBuyScreen();
                        this.dodgeChance = 0;
                        return;
                    case 4:
                        this.unitStats[this.activeIndex][4] = 5;
                        // Adds 25% of stat 5 and keeps the bonus in enemyIds so the back key can
                        // undo it; for example 80 gives a bonus of 20, making it 100.
                        this.enemyIds[this.activeIndex] = (short) (this.unitStats2[this.activeIndex][5] * 25 / 100);
                        this.unitStats2[this.activeIndex][5] += this.enemyIds[this.activeIndex];
                        ++this.activeIndex;

                        // Moves to the next unit below enemyCount with positive unitStats2[][0];
                        // when none is left, runTurn resolves the round instead of opening the
                        // status screen.
                        while (this.activeIndex <= this.enemyCount - 1 && this.unitStats2[this.activeIndex][0] <= 0) {
                            ++this.activeIndex;
                        }

                        if (this.activeIndex > this.enemyCount - 1) {
                            this.runTurn();
                            return;
                        }

                        for (this.targetIndex = this.enemyCount; this.unitStats2[this.targetIndex][0] <= 0; ++this.targetIndex) {
                        }

                        this.openStatusScreen();
                        return;
                    case 5:
                        if (this.fastMode == 1) {
                            this.showText("不能逃跑");
                        } else {
                            this.unitStats[this.activeIndex][4] = 4;
                            ++this.activeIndex;

                            while (this.activeIndex <= this.enemyCount - 1 && this.unitStats2[this.activeIndex][0] <= 0) {
                                ++this.activeIndex;
                            }

                            if (this.activeIndex > this.enemyCount - 1) {
                                this.runTurn();
                            } else {
                                for (this.targetIndex = this.enemyCount; this.unitStats2[this.targetIndex][0] <= 0; ++this.targetIndex) {
                                }

                                this.openStatusScreen();
                            }
                        }

                        GameCanvas.keyPending = false;
                        return;
                    case 6: {
                        // Uses item 14 from list 0; it must be held, the flag battleResult2 must
                        // be positive, and the active unit's form must be neither 1 nor 2. On
                        // success it writes unit 0's entries, not the active unit's, and consumes
                        // one item 14.
                        int potionIndex = this.findItemIndex(0, 14);
                        if (this.unitStats[this.activeIndex][0] == 1) {
                            this.showText("不能变身");
                        } else if (this.battleResult2 > 0) {
                            if (potionIndex == -1) {
                                this.showText("回梦丹已用尽");
                            } else if (this.unitStats[this.activeIndex][0] == 2) {
                                this.showText("已变身");
                            } else {
                                this.unitStats[0][1] = 6;
                                GameData.bossSets[0][this.unitStats[0][3]][0] = 0;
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
            } else if (this.keyCode == -7 && this.activeIndex != 0) {
                --this.activeIndex;

                while (this.unitStats2[this.activeIndex][0] <= 0 && this.activeIndex != 0) {
                    --this.activeIndex;
                }

                while (this.unitStats2[this.activeIndex][0] <= 0) {
                    ++this.activeIndex;
                }

                if (this.unitStats[this.activeIndex][4] == 3) {
                    this.addItem(0, this.unitStats[this.activeIndex][5], 1);
                    this.unitStats[this.activeIndex][11] = 0;
                } else if (this.unitStats[this.activeIndex][4] == 5) {
                    this.unitStats2[this.activeIndex][5] -= this.enemyIds[this.activeIndex];
                    this.enemyIds[this.activeIndex] = 0;
                }
            }

        }
    }

}

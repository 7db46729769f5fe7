/*
 * Holds the game's menu and world state: the hero, magic, item and equipment tables, the inventory
 * lists and gold, and draws the shop, forge, bag and area-map screens from them. loadData parses
 * each resource blob in a fixed section order through the shared readPos cursor, and loadSave and
 * reloadExtraItems fill tables and lists from numbered records. The drawing methods share
 * index_menu and scrollTop: the cursor is clamped with clampCursor, and each list view draws the
 * rows from the scroll top down. initMiniGame resets the mini game's slots, picks and target
 * count.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScene extends SpriteDrawer
{
    RecordStore saveStore;
    GameCanvas actor;
    Host battle;
    int scene=1;
    byte index;
    short step;
    int gold=0;
    byte state=-1;
    private RecordStore recordStore;
    Image[] backgrounds;
    private Image[][] icons;
    private Image[] images3;
    private Image image4;
    Image panelImage=null;
    /**
     * Seven lists whose entries are int arrays holding an item id at [0] and, in the materials
     * list, an owned count at [1]. Lists 0 to 2 back the bag views, 3 is reloaded from record 6,
     * and 5 and 6 come from records 15 and 16.
     */
    Vector[] itemLists={ new Vector(), new Vector(), new Vector(), new Vector(),
						new Vector(), new Vector(), new Vector()
					};
    Image image2;
    private Image[] images6;
    /**
     * First list row shown on screen; clampCursor only ever moves it up to reach the cursor.
     */
    int scrollTop;
    /**
     * Selected row in the current list; the bag's detail panel reads the equipment entry at this
     * index, not the cursor argument.
     */
    int index_menu;
    short[][] layout;
    short[][][] frames;
    Image image0;
    private Image[] images0;
    byte[][] equipmentData;
    byte[][] changeData;
    byte[] levels;
    short[][] skillFrame;
    short[] HP;
    private Image image5;
    byte[] saveFlags;
    int[][] saveTable;
    private byte[] heroIds;
    private byte[][] heroTable;
    private byte[] heroTypes;
    private short[] heroStats;
    private short[] heroGrowth;
    private int[] heroExp;
    private short[][] heroFrames;
    private short[][][] heroAnims;
    private String[] unitNames;
    private short[][][] magicAnims;
    private byte[][][][] magicFrames;
    private byte[][] magicTable;
    private byte[] magicCosts;
    private byte[] magicTypes;
    private short[][] damageTable2;
    private short[][] magicEffects;
    private String[][] magicTexts;
    String[] magicNames;
    byte[] questFlags;
    byte progress;
    byte subProgress;
    byte eventFlag;
    short[][] storyTable;
    Image npcImage;
    short[][] npcParts;
    short[][][] npcFrames;
    private byte[][][] animFrames;
    private byte[][] recipeIds;
    private int[][] itemPrices;
    String[][] itemNames;
    private String[][] itemDescriptions;
    short[][] extraTable;
    private byte[] equipSlots;
    private byte[] equipTypes;
    private byte[] equipLevels;
    private int[][] colorTable;
    private short[][] bonusMultipliers;
    byte[] animIndexes;
    short[][][] mapHitBoxes;
    short[][][] mapData;
    String[][]     dialogText;
    short[][][] mapLabelPos;
    private short[][] shopParts;
    private short[][][] shopFrames;
    private byte miniState;
    private byte miniTimer;
    private byte miniStep;
    private byte roundCount;
    private byte targetCount;
    private byte[] miniResult;
    private byte miniScore;
    private byte miniLevel;
    /**
     * Rows: [0] slot x offsets, [2] picks per level, [4] the pool that picks are drawn from;
     * miniLevel indexes row 2, so it must stay within 0 to 2.
     */
    private byte[][] miniConfig;
    /**
     * One row per slot: slot number, picked value, x position and y position.
     */
    private int[][] miniSlots;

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
        byte entry = (byte)top;
        // row counts screen rows and entry counts name indexes; they stay equal until entry 12 is
        // passed, after which entry runs one ahead, e.g. row 12 shows entry 13.
        while (row < top + rows && row < names[list].length - skip) {
            if (row == cursor) {
                // The highlight's y is 48 + 20 per visible row, e.g. the third visible row (row -
                // top = 2) sits at 88.
                drawShortFrame(this.graphics, this.image0, this.layout, this.frames, 17, 100, 38 + (row - top) * 20 + 104 - 94, 0);
            }

            // entry 12 of the first list is never offered
            if (list == 0 && entry == 12) {
                ++entry;
            }

            // Text anchor 17 is TOP|HCENTER and 24 is TOP|RIGHT, so names are centred on x 82 and
            // prices end at x 150.
            drawOutlinedText(names[list][entry], 82, 43 + (row - top) * 20 - 2, 16777215, 0, 1);
            this.graphics.drawString(String.valueOf(this.itemPrices[list][entry]), 150, 43 + (row - top) * 20, 24);
            this.graphics.drawImage(this.icons[list][entry], 16, 58 + (row - top) * 20, 36);
            ++row;
            ++entry;
        }

    }

    /**
     * Lists forgeable equipment ids from ids[list]; for the cursor row it also shows the recipe's
     * materials, where animFrames[id][0] holds material ids and animFrames[id][1] the needed
     * counts.
     */
    private void drawForgeList(int list, int posX, int posY, int rows, int top, int cursor, byte[][] ids) {
        this.graphics.setColor(0);

        for(byte row = (byte)top; row < top + rows && row < ids[list].length; ++row) {
            if (row == cursor) {
                drawShortFrame(this.graphics, this.image0, this.layout, this.frames, 17, 100, 38 + (row - top) * 20 + 104 - 94, 0);

                for(int k = 0; k < this.animFrames[ids[list][cursor]][0].length; ++k) {
                    this.graphics.drawImage(this.icons[1][this.animFrames[ids[list][cursor]][0][k]], 16, 126 + (k << 4), 36);
                    this.graphics.drawString(this.itemNames[1][this.animFrames[ids[list][cursor]][0][k]], 76, 110 + k * 17, 17);
                }

                // owned / required amount of each material, red when short
                for(int k = 0; k < this.animFrames[ids[list][cursor]][0].length; ++k) {
                    // A slot of -1 means the material is not in the materials list, so an owned
                    // count of 0 is shown.
                    int slot = this.findItemIndex(1, this.animFrames[ids[list][cursor]][0][k]);
                    if (slot != -1 && ((int[])this.itemLists[1].elementAt(slot))[1] >= this.animFrames[ids[list][cursor]][1][k]) {
                        this.graphics.setColor(0);
                    } else {
                        this.graphics.setColor(16711680);
                    }

                    if (slot == -1) {
                        this.graphics.drawString(String.valueOf(0) + "  /  " + String.valueOf(this.animFrames[ids[list][cursor]][1][k]), 152, 124 + (k << 4), 40);
                    } else if (((int[])this.itemLists[1].elementAt(slot))[1] >= this.animFrames[ids[list][cursor]][1][k]) {
                        this.graphics.drawString(String.valueOf(((int[])this.itemLists[1].elementAt(slot))[1]) + "  /  " + String.valueOf(this.animFrames[ids[list][cursor]][1][k]), 152, 124 + (k << 4), 40);
                    } else if (((int[])this.itemLists[1].elementAt(slot))[1] < this.animFrames[ids[list][cursor]][1][k]) {
                        this.graphics.drawString(String.valueOf(((int[])this.itemLists[1].elementAt(slot))[1]) + "  /  " + String.valueOf(this.animFrames[ids[list][cursor]][1][k]), 152, 124 + (k << 4), 40);
                    }

                    this.graphics.setColor(0);
                    this.graphics.drawString(String.valueOf(this.animFrames[ids[list][cursor]][1][k]), 152, 124 + (k << 4), 40);
                }
            }

            // Equipment rows take names from the third name table and icons from images3, picked
            // by the equipment type rather than the id.
            drawOutlinedText(this.itemNames[2][ids[list][row]], 82, 42 + (row - top) * 20, 16777215, 0, 1);
            this.graphics.drawString(String.valueOf(this.equipLevels[ids[list][row]]) + "级", 150, 42 + (row - top) * 20, 24);
            this.graphics.drawImage(this.images3[this.equipTypes[ids[list][row]]], 16, 58 + (row - top) * 20, 36);
        }

        // Both the label and the stat column come from list, so list 0 shows colorTable[id][0] and
        // list 1 shows colorTable[id][1].
        String[] labels = new String[]{"攻击力 :", "防御力 :"};
        this.graphics.drawString(labels[list], 16, 188, 36);
        drawDigitText(graphics,75, 180,  String.valueOf(this.colorTable[ids[list][cursor]][list]));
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
                    drawShortFrame(this.graphics, this.image0, this.layout, this.frames, 17, 100, 38 + (row - top) * 20 + 104 - 94, 0);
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
                        this.graphics.drawImage(this.images3[this.equipTypes[entry]], 16, 58 + (row - top) * 20, 36);
                    }
                } else {
                    this.graphics.drawImage(this.icons[kind][entry], 16, 58 + (row - top) * 20, 36);
                }
            }

            // Items, materials and the equipment ids 31, 32 and 33 get their lower panel from the
            // battle scene and skip the stat panel.
            if (kind == 0 || kind == 1 || kind == 2 && (((int[])this.itemLists[2].elementAt(this.index_menu))[0] == 31 || ((int[])this.itemLists[2].elementAt(this.index_menu))[0] == 32 || ((int[])this.itemLists[2].elementAt(this.index_menu))[0] == 33)) {
                this.battle.scene.drawScreen(this.graphics);
                return;
            }

            drawOutlinedText("适用于", 33, 134, 150624, 62975, 0);
            drawOutlinedText("攻击力", 33, 152, 150624, 62975, 0);
            drawOutlinedText("防御力", 33, 170, 150624, 62975, 0);
            int owner = 0;
            String[] ownerNames = new String[]{" 媚 儿 ", " 杨 轶 "};
            // Even equipment types 0, 2 and 4 pick the first owner label, odd types 1, 3 and 5 the
            // second; any other type keeps the first.
            if (this.equipTypes[((int[])this.itemLists[2].elementAt(this.index_menu))[0]] == 0 || this.equipTypes[((int[])this.itemLists[2].elementAt(this.index_menu))[0]] == 2 || this.equipTypes[((int[])this.itemLists[2].elementAt(this.index_menu))[0]] == 4) {
                owner = 0;
            } else if (this.equipTypes[((int[])this.itemLists[2].elementAt(this.index_menu))[0]] == 1 || this.equipTypes[((int[])this.itemLists[2].elementAt(this.index_menu))[0]] == 3 || this.equipTypes[((int[])this.itemLists[2].elementAt(this.index_menu))[0]] == 5) {
                owner = 1;
            }

            this.graphics.setColor(0);
            this.graphics.drawString(ownerNames[owner], 82, 133, 36);
            this.graphics.drawString(this.equipLevels[((int[])this.itemLists[2].elementAt(this.index_menu))[0]] + " 级", 154, 133, 40);
            // Ids up to 10 show the attack value colorTable[id][0] on the upper line; higher ids
            // show the defence value colorTable[id][1] one line lower.
            if (((int[])this.itemLists[2].elementAt(this.index_menu))[0] <= 10) {
                drawDigitText(graphics,104, 140,   String.valueOf(this.colorTable[((int[])this.itemLists[2].elementAt(this.index_menu))[0]][0]));
            } else {
                drawDigitText(graphics,104, 156, String.valueOf(this.colorTable[((int[])this.itemLists[2].elementAt(this.index_menu))[0]][1]));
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
        if (this.index_menu > this.itemLists[list].size() - 1) {
            this.index_menu = this.itemLists[list].size() - 1;
        }

        if (this.index_menu < 0) {
            this.index_menu = 0;
        } else if (this.index_menu < this.scrollTop) {
            this.scrollTop = this.index_menu;
        }

    }

    final void reloadExtraItems() {
        // The old list is emptied before the reference is replaced by the list read from record 6.
        this.itemLists[3].removeAllElements();
        this.itemLists[3] = this.loadItemList(6);
        this.loadShortTable(this.storyTable, 7);
    }

    /**
     * Runs only when GameCanvas.checkIntegrity0 returns false, and then reads records 8 to 18 in
     * turn into existing arrays and lists.
     */
    final void loadSave() {
        if (!GameCanvas.checkIntegrity0()) {
            this.loadByteArray(this.changeData[0], 8);
            this.loadByteArray(this.levels, 9);
            this.loadShortTable(this.skillFrame, 10);
            // HP is filled in place, so whatever holds this array sees the loaded values.
            short[] values = this.HP;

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

            this.loadIntTable(this.saveTable, 12);
            this.loadShortTable(this.extraTable, 13);
            this.loadByteArray(this.questFlags, 14);
            this.itemLists[5] = this.loadItemList(15);
            this.itemLists[6] = this.loadItemList(16);
            this.loadByteArray(this.saveFlags, 17);
            this.loadShortTable(this.bonusMultipliers, 18);
        }

    }

    /**
     * Empties the first three lists, puts four starting entries into the first list with the
     * argument 5 each, and sets gold to 10000.
     */
    final void initInventory() {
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
        this.backgrounds = null;
        this.images0 = null;
        this.panelImage = null;
        this.images6 = null;
        this.image2 = null;
        this.image5 = null;
        ImagePool.pool = null;
    }

    /**
     * Draws the current area's map, chosen by animIndexes[battle.areaIndex], with every coordinate
     * shifted by 25 + dx and 30 + dy.
     */
    private void drawMap(int dx, int dy) {
        for(byte k = (byte)(this.mapHitBoxes[this.animIndexes[this.battle.areaIndex]].length - 1); k > -1; --k) {
            this.graphics.setColor(3133405);
            // Each room is a filled rectangle with a second fill inset by 2 pixels on every side,
            // so the first colour remains only as a border.
            this.graphics.fillRect(this.mapHitBoxes[this.animIndexes[this.battle.areaIndex]][k][1] + 25 + dx, this.mapHitBoxes[this.animIndexes[this.battle.areaIndex]][k][2] + 30 + dy, this.mapHitBoxes[this.animIndexes[this.battle.areaIndex]][k][3], this.mapHitBoxes[this.animIndexes[this.battle.areaIndex]][k][4]);
            this.graphics.setColor(77113);
            this.graphics.fillRect(this.mapHitBoxes[this.animIndexes[this.battle.areaIndex]][k][1] + 2 + 25 + dx, this.mapHitBoxes[this.animIndexes[this.battle.areaIndex]][k][2] + 2 + 30 + dy, this.mapHitBoxes[this.animIndexes[this.battle.areaIndex]][k][3] - 4, this.mapHitBoxes[this.animIndexes[this.battle.areaIndex]][k][4] - 4);
        }

        int baseY = dy + 30;
        int baseX = dx + 25;

        // type 1 connects horizontally, type 0 vertically
        for(byte k = (byte)(this.mapData[this.animIndexes[this.battle.areaIndex]].length - 1); k > -1; --k) {
            if (this.mapData[this.animIndexes[this.battle.areaIndex]][k][0] == 1) {
                this.graphics.setColor(3133405);
                // A connector is a 10 by 10 square overdrawn with a 10 by 6 strip for horizontal
                // links or a 6 by 10 strip for vertical ones.
                this.graphics.fillRect(this.mapData[this.animIndexes[this.battle.areaIndex]][k][1] + baseX, this.mapData[this.animIndexes[this.battle.areaIndex]][k][2] + baseY, 10, 10);
                this.graphics.setColor(77113);
                this.graphics.fillRect(this.mapData[this.animIndexes[this.battle.areaIndex]][k][1] + baseX, this.mapData[this.animIndexes[this.battle.areaIndex]][k][2] + 2 + baseY, 10, 6);
            } else if (this.mapData[this.animIndexes[this.battle.areaIndex]][k][0] == 0) {
                this.graphics.setColor(3133405);
                this.graphics.fillRect(this.mapData[this.animIndexes[this.battle.areaIndex]][k][1] + baseX, this.mapData[this.animIndexes[this.battle.areaIndex]][k][2] + baseY, 10, 10);
                this.graphics.setColor(77113);
                this.graphics.fillRect(this.mapData[this.animIndexes[this.battle.areaIndex]][k][1] + 2 + baseX, this.mapData[this.animIndexes[this.battle.areaIndex]][k][2] + baseY, 6, 10);
            }
        }

        this.graphics.setColor(16777215);

        for(int k = 0; k < this.dialogText[this.animIndexes[this.battle.areaIndex]].length; ++k) {
            // Labels pair dialogText[area][k] with mapLabelPos[area][k] and use anchor 20,
            // TOP|LEFT.
            this.graphics.drawString(this.dialogText[this.animIndexes[this.battle.areaIndex]][k], this.mapLabelPos[this.animIndexes[this.battle.areaIndex]][k][0] + 25 + dx, this.mapLabelPos[this.animIndexes[this.battle.areaIndex]][k][1] + 30 + dy, 20);
        }

    }

    private void loadShopImages() {
        this.panelImage = GameCanvas.loadImage("/saigou/saigou.png");
        byte[] data = loadBytes("/saigou/saigou.data");
        // readFrameParts and readFrameSets advance the shared readPos, so it is reset before each
        // blob and parts must be read before sets.
        this.readPos = 0;
        this.shopParts = this.readFrameParts(data);
        this.shopFrames = this.readFrameSets(data);
        this.npcImage = GameCanvas.loadImage("/npc/12.png");
        byte[] npcData = loadBytes("/npc/12.data");
        this.readPos = 0;
        this.npcParts = this.readFrameParts(npcData);
        this.npcFrames = this.readFrameSets(npcData);
    }

    /**
     * Allocates fresh result, config and slot arrays, draws the picks, places three slots and
     * chooses how many rounds to aim for.
     */
    private void initMiniGame() {
        this.miniResult = null;
        this.miniResult = new byte[2];
        this.miniConfig = null;
        this.miniConfig = new byte[][]{{-70, -16, 40}, {8, 13, 25}, {1, 1, 1}, {6, 4, 2}, {1}};
        this.miniSlots = null;
        this.miniSlots = new int[3][4];
        this.miniScore = 0;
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
        this.targetCount = (byte)(GameCanvas.randomInt(2 + this.miniLevel) + 2 + this.miniLevel);
        this.roundCount = 0;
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
    final void loadData(int kind) {
        byte[] data;
        switch(kind) {
            case 0:
                data = this.readAllResource("zhujue");
                this.readPos = 0;
                this.heroIds = this.readBytes(data);
                this.heroTable = this.readByte2D(data);
                this.heroTypes = this.readBytes(data);
                this.heroStats = this.readShorts(data);
                this.heroGrowth = this.readShorts(data);
                this.heroExp = this.readInts(data);
                this.heroFrames = this.readShort2D(data);
                this.heroAnims = this.readShort3D(data);
                this.unitNames = this.readStrings(data);
                break;
            case 1:
                data = this.readAllResource("magic/magic");
                this.readPos = 0;
                this.magicAnims = this.readShort3D(data);
                this.magicFrames = this.readByte4D(data);
                this.magicTable = this.readByte2D(data);
                this.magicCosts = this.readBytes(data);
                this.magicTypes = this.readBytes(data);
                this.damageTable2 = this.readShort2D(data);
                this.magicEffects = this.readShort2D(data);
                this.magicTexts = this.readStringTable(data);
                this.magicNames = this.readStrings(data);
                break;
            case 2:
                data = this.readAllResource("item/item");
                this.readPos = 0;
                this.animFrames = this.readByte3D(data);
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
                this.colorTable = this.readInt2D(data);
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
}

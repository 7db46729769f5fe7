import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The field: the party, the current area with its people, the hero walking in it, and the text box
 * that the field and the menus share. GameScene holds it as host and drives it once a frame in
 * state -10.
 */
public final class Host {
    GameScene scene;
    // 192x224 picture of the field around the view (the screen plus one 16-pixel tile each way).
    Image buffer;
    Graphics bufferGraphics;
    // Unit ids by party slot; 2 is unit 0 transformed.
    byte[] party = new byte[] {0};
    // Slot shown by the party menu, and the slot it returns to.
    byte activeSlot;
    byte leaderSlot;
    String[] unitNames;
    // Portraits by GameScene.portraitIndices value.
    Image[] portraits;
    TextScroller scroller;
    // Frames during which the field takes no action, after a screen or a message closes.
    int pauseFrames;
    byte cursor;
    byte areaIndex;
    // Music track of each area.
    byte[] areaTracks;
    // Backdrop of the next battle, an index into GameScene.backdropNames.
    int backdropIndex;
    // The opening text, a page each, and the page shown.
    String[] openingPages;
    int openingPage;
    int frame;
    // True while the opening text runs.
    boolean inOpening;
    boolean active;
    // 0 up, 1 down, 2 left, 3 right: the hero's frame and the way it last stepped.
    byte facing;
    // The hero's feet, in pixels of the area.
    int heroX;
    int heroY;
    // Block 1 + areaIndex of /ditu/ditu: width, height, battle backdrop, first enemy of the random
    // fights (0 none), enemy kinds, top enemy level, exit count, people count, then the tiles
    // (0 ground, 1 wall, 2 road), the exits and the people.
    byte[] area;
    // {x, y, area, x, y}: the tile that leads to the other area and the tile the hero arrives on.
    byte[][] exits;
    // {x, y, sprite, facing, event, text}: event 0-6 opens that service (GameScene.tabIndex), 7 is
    // the companion, 8 the quest giver, 9 the gift, 10 and 11 the fights with units 6 and 7.
    byte[][] people;
    String[] texts;
    Image[] tiles;
    // Top-left tile of the picture in buffer; -1 when it must be drawn again.
    int bufferX;
    int bufferY;
    // The person whose text is shown, or null.
    byte[] talker;
    // Unit fought in the fixed fight under way (6 or 7), else 0.
    byte fight;

    Host(GameScene scene) {
        this.scene = scene;
        this.scroller = new TextScroller(this, "", false, 0, 100, 160);
        this.unitNames = scene.unitNames;
        this.portraits = new Image[] {GameCanvas.loadImage("/temp/0.png"), GameCanvas.loadImage("/temp/1.png"), GameCanvas.loadImage("/temp/0.png")};
        byte[] data = scene.readAllResource("kaitou/kaitou");
        scene.readPos = 0;
        this.openingPages = scene.readStrings(data);
        this.areaTracks = scene.readBlock("ditu/ditu", 0);
        this.tiles = new Image[3];
        for (int i = 0; i < this.tiles.length; ++i) {
            this.tiles[i] = GameCanvas.loadImage("/ditu/" + i + ".png");
        }
        this.loadSprite(0);
        // A new game starts in the middle of 泗水镇.
        this.enter(28, 136, 108);
    }

    // Puts the hero at (x, y) of area k, with the area's people.
    final void enter(int k, int x, int y) {
        this.areaIndex = (byte) k;
        this.area = this.scene.readBlock("ditu/ditu", 1 + k);
        int pos = 8 + this.area[0] * this.area[1];
        this.exits = new byte[this.area[6]][5];
        for (int i = 0; i < this.exits.length; ++i) {
            System.arraycopy(this.area, pos, this.exits[i], 0, 5);
            pos += 5;
        }
        // The people are shown only once their sprites are loaded: a paint may come between.
        byte[][] people = new byte[this.area[7]][6];
        for (int i = 0; i < people.length; ++i) {
            System.arraycopy(this.area, pos, people[i], 0, 6);
            this.loadSprite(people[i][2]);
            pos += 6;
        }
        this.people = people;
        this.scene.readPos = pos;
        this.texts = this.scene.readStrings(this.area);
        this.heroX = x;
        this.heroY = y;
        this.bufferX = -1;
    }

    // /npc/<n>.png and .data into GameData's sprite tables, once.
    private void loadSprite(int n) {
        if (GameData.spriteImages[n] == null) {
            byte[] data = this.scene.loadBytes("/npc/" + n + ".data");
            this.scene.readPos = 0;
            GameData.spriteFrames[n] = this.scene.readFrameParts(data);
            GameData.spriteSets[n] = this.scene.readFrameSets(data);
            GameData.spriteImages[n] = GameCanvas.loadImage("/npc/" + n + ".png");
        }
    }

    // Draws the plain field (area, people, hero) onto g; changes no game state.
    final void refresh(Graphics g) {
        int w = this.area[0];
        int h = this.area[1];
        // The view follows the hero and stops at the edges of the area.
        int viewX = Math.max(0, Math.min(this.heroX - 88, w * 16 - 176));
        int viewY = Math.max(0, Math.min(this.heroY - 104, h * 16 - 208));
        if (viewX >> 4 != this.bufferX || viewY >> 4 != this.bufferY) {
            this.bufferX = viewX >> 4;
            this.bufferY = viewY >> 4;
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, 192, 224);
            for (int r = 0; r < 14 && this.bufferY + r < h; ++r) {
                for (int c = 0; c < 12 && this.bufferX + c < w; ++c) {
                    this.bufferGraphics.drawImage(this.tiles[this.area[8 + (this.bufferY + r) * w + this.bufferX + c]], c << 4, r << 4, 20);
                }
            }
        }
        g.drawImage(this.buffer, -(viewX & 15), -(viewY & 15), 20);
        for (int i = 0; i < this.people.length; ++i) {
            byte[] p = this.people[i];
            this.scene.drawShortFrame(g, GameData.spriteImages[p[2]], GameData.spriteFrames[p[2]], GameData.spriteSets[p[2]], p[3], (p[0] << 4) + 8 - viewX, (p[1] << 4) + 12 - viewY, 0);
        }
        this.scene.drawShortFrame(g, GameData.spriteImages[0], GameData.spriteFrames[0], GameData.spriteSets[0], this.facing, this.heroX - viewX, this.heroY - viewY, 0);
    }

    // Every key pressed in the field.
    final void handleKey(int keyCode) {
        boolean confirm = this.scene.isConfirmKey();
        if (this.inOpening) {
            // The opening: confirm shows the rest of the page, then the next page; after the last
            // the field begins.
            if (confirm && this.scroller.step()) {
                if (++this.openingPage < this.openingPages.length) {
                    this.scroller = new TextScroller(this, this.openingPages[this.openingPage], false, 0, 100, 160);
                    this.scroller.setLinesPerPage(4);
                } else {
                    this.inOpening = false;
                    this.scene.sceneImages = null;
                    this.scene.loadingImage = null;
                }
            }
            return;
        }

        if (this.talker != null) {
            // A person's text, paged with confirm; what the person does follows its last page.
            if (confirm && this.scroller.step()) {
                byte[] p = this.talker;
                this.talker = null;
                this.event(p, true);
            }
            return;
        }

        if (keyCode <= -1 && keyCode >= -4) {
            this.walk(-1 - keyCode);
            return;
        }

        if (this.pauseFrames > 0) {
            return;
        }

        switch (keyCode) {
            case -5:
            case 53:
                this.talk();
                break;
            case -6:
                this.scene.setMenu((byte) 0);
                break;
            case -7:
                this.scene.setMenu((byte) 1);
                break;
            case 51:
                this.scene.openQuestLog();
                break;
            case 48:
                if (this.scene.areaMapIds[this.areaIndex] >= 0) {
                    this.scene.openAreaMap();
                }
                break;
            default:
                return;
        }
        GameCanvas.keyPending = false;
    }

    // One step of 4 pixels the way d faces; walls and people stop it, an exit leads to the other
    // area and its music, and in a wild area a fight may start.
    private void walk(int d) {
        this.facing = (byte) d;
        int x = this.heroX + new int[] {0, 0, -4, 4}[d];
        int y = this.heroY + new int[] {-4, 4, 0, 0}[d];
        // The feet take 12x6 pixels.
        if (this.blocked(x - 6, y - 6) || this.blocked(x + 5, y - 6) || this.blocked(x - 6, y - 1) || this.blocked(x + 5, y - 1)) {
            return;
        }

        this.heroX = x;
        this.heroY = y;
        for (int i = 0; i < this.exits.length; ++i) {
            if (this.exits[i][0] == x >> 4 && this.exits[i][1] == (y - 3) >> 4) {
                this.enter(this.exits[i][2], (this.exits[i][3] << 4) + 8, (this.exits[i][4] << 4) + 12);
                this.scene.panel.startMusic(this.areaTracks[this.areaIndex]);
                return;
            }
        }

        // Random fights: 1-3 of the area's enemy kinds at levels 1 to its top; none while
        // transformed.
        if (this.area[3] != 0 && this.party[0] != 2 && this.pauseFrames == 0 && GameCanvas.randomInt(50) == 0) {
            byte[] ids = new byte[1 + GameCanvas.randomInt(3)];
            byte[] levels = new byte[ids.length];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = (byte) (this.area[3] + GameCanvas.randomInt(this.area[4]));
                levels[i] = (byte) (1 + GameCanvas.randomInt(this.area[5]));
            }
            this.startFight(ids, levels, 0);
        }
    }

    // True where the feet cannot be: outside the area, on a wall or on a person.
    private boolean blocked(int x, int y) {
        if (x < 0 || y < 0 || x >> 4 >= this.area[0] || y >> 4 >= this.area[1] || this.area[8 + (y >> 4) * this.area[0] + (x >> 4)] == 1) {
            return true;
        }
        return this.personAt(x >> 4, y >> 4) != null;
    }

    private byte[] personAt(int x, int y) {
        for (int i = 0; i < this.people.length; ++i) {
            if (this.people[i][0] == x && this.people[i][1] == y) {
                return this.people[i];
            }
        }
        return null;
    }

    // Confirm: the person in front of the hero turns to it and opens its service or says its line.
    private void talk() {
        byte[] p = this.personAt((this.heroX + new int[] {0, 0, -12, 12}[this.facing]) >> 4, (this.heroY - 3 + new int[] {-12, 12, 0, 0}[this.facing]) >> 4);
        if (p == null) {
            return;
        }

        p[3] = (byte) (this.facing ^ 1);
        if (p[4] < 7) {
            this.scene.tabIndex = p[4];
            this.scene.openService();
            return;
        }

        this.talker = p;
        this.scroller = new TextScroller(this, this.texts[this.event(p, false)], false, 0, 150, 176);
        this.scroller.setLinesPerPage(3);
    }

    // The line person p says as the game stands (its text, or one after it) and, with run (once the
    // line is read), what it does.
    private int event(byte[] p, boolean run) {
        switch (p[4]) {
            case 7:
                // The companion joins, with main quest 0; from now on he levels on his own instead
                // of following the leader (GameScene.levelLinks).
                if (this.party.length > 1) {
                    return p[5] + 1;
                }
                if (run) {
                    this.party = new byte[] {0, 1};
                    this.scene.levelLinks[0][1] = 0;
                    this.scene.addItem(6, 0, 0);
                    this.scene.showText(this.unitNames[1] + "加入队伍");
                }
                break;
            case 8:
                // The quest giver finishes main quest 0 and gives main quest 1.
                if (this.quest(6, 1) >= 0) {
                    return p[5] + 1;
                }
                if (this.quest(6, 0) < 0) {
                    return p[5] + 2;
                }
                if (run) {
                    this.scene.addItem(6, 1, 0);
                    this.finishQuest(6, 0, 30);
                }
                break;
            case 9:
                // The gift: 寒铁 (material 8) with side quest 0; three of them taken for money; money
                // when gold runs short.
                if (this.quest(5, 0) < 0) {
                    if (run) {
                        this.scene.addItem(5, 0, 0);
                        this.scene.gainItem(8, 1);
                    }
                    break;
                }
                if (this.quest(5, 0) == 0 && this.scene.hasItem(23, 3)) {
                    if (run) {
                        this.scene.removeItem(1, 8, 3);
                        this.finishQuest(5, 0, 0);
                        this.scene.changeMoney(5);
                    }
                    return p[5] + 1;
                }
                if (!this.scene.canAfford(50)) {
                    if (run) {
                        this.scene.changeMoney(3);
                    }
                    return p[5] + 2;
                }
                return p[5] + 3;
            case 10:
                // While main quest 1 is open: the fight that wakes the transformation.
                if (this.quest(6, 1) != 0) {
                    return p[5] + 1;
                }
                if (run) {
                    this.scene.transformStage = 1;
                    this.startFight(new byte[] {6}, new byte[] {8}, 6);
                }
                break;
            case 11:
                // Once main quest 2 is given: the last fight.
                if (this.quest(6, 2) < 0) {
                    return p[5] + 1;
                }
                if (run) {
                    this.startFight(new byte[] {7}, new byte[] {12}, 7);
                }
                break;
        }
        return p[5];
    }

    // Quest id of list 6 (main) or 5 (side): -1 not given, 0 given, 1 finished.
    private int quest(int list, int id) {
        int i = this.scene.findItemIndex(list, id);
        return i == -1 ? -1 : ((int[]) this.scene.itemLists[list].elementAt(i))[1];
    }

    // Marks the quest finished ({id, 1}); exp, when given, goes to the party with its level-ups.
    private void finishQuest(int list, int id, int exp) {
        this.scene.addItem(list, id, 1);
        if (exp > 0) {
            this.scene.openLevelUps(exp);
        }
    }

    // A battle against ids at levels, on the area's backdrop; boss (6 or 7) makes it a fixed fight,
    // which cannot be fled.
    private void startFight(byte[] ids, byte[] levels, int boss) {
        this.scene.setupBattle(ids, levels);
        this.backdropIndex = this.area[2];
        this.scene.fixedFight = (byte) (boss > 0 ? 1 : 0);
        this.fight = (byte) boss;
        this.pauseFrames = 30;
        GameCanvas.keyPending = false;
        this.scene.startLoading();
    }

    // One frame of the field.
    final void update() {
        if (this.pauseFrames > 0) {
            --this.pauseFrames;
        }

        // Back in the field after a fixed fight, which was won: a lost one ends at the game-over
        // menu, and it cannot be fled.
        if (this.fight == 6) {
            this.scene.addItem(6, 2, 0);
            this.finishQuest(6, 1, 100);
        } else if (this.fight == 7) {
            this.scene.openEnding();
        }
        this.fight = 0;
    }
}

import javax.microedition.lcdui.Image;

public final class GameLoader extends Thread {

    private GameScene game;
    private int mode;

    public GameLoader(GameScene game, int mode) {
        this.game = game;
        this.mode = mode;
        (new Thread(this)).start();
    }

    /**
     * loadState is 0 while loading and -1 once finished; an exception leaves it at 0, so waiters
     * would never see completion.
     */
    public final void run() {
        try {
            this.game.loadState = 0;
            // Mode 0 clears all four slots, builds a tiny fixed two-entry level and enters it
            // twice, first with 5 and then with 4.
            if (this.mode == 0) {
                this.game.resetSlot(0);
                this.game.resetSlot(1);
                this.game.resetSlot(2);
                this.game.resetSlot(3);
                GameScene scene = this.game;
                scene.enter(0, null, 5);
                scene.reset();
                scene.prepare();
                scene.panel.saveFlags[0] = 0;
                scene.writeSave(scene.panel.saveFlags, 2);
                scene.hero.active = true;
                scene.hero.facing = 1;
                scene = this.game;
                // Called twice in a row; the second refresh works on the state left by the first.
                scene.refresh();
                scene.refresh();
                scene.lists[3].removeAllElements();
                scene.lists[5].removeAllElements();
                scene.lists[6].removeAllElements();
                // These arrays are sized together: two level rows, spawn points, timers, counters
                // and slots, but three states and three order entries.
                scene.levelGrid = new byte[][] {{0, 1}, {0, 1}};
                scene.levelFlags = new byte[] {1, 1};
                scene.spawnPoints = new short[][] {{60, 48}, {70, 36}};
                scene.timers = new short[] {0, 0};
                scene.counters = new int[][] {{0, 0, 0, 0}, {0, 0, 0, 0}};
                scene.slots = new short[][] {{0, 0, 0, 0}, {0, 0, 0, 0}};
                scene.states = new byte[] {1, 1, 1};
                scene.tiles = new short[][] {
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                };
                scene.order = new byte[] {0, 1, 2};
                this.game.enter(0, null, 4);
            } else if (this.mode == 1) {
                // Mode 1 loads battle assets; images and skin names are indexed by hero.skinIndex,
                // so the hero must exist first.
                GameScene scene = this.game;
                scene.images = new Image[1];
                scene.images[0] = GameCanvas.loadImage(
                        "/bj/" + scene.names[scene.hero.skinIndex] + ".png");
                scene.fingerImage = GameCanvas.loadImage("/war/finger.png");
                this.game.loadBackdrop();
                this.game.loadSprites();
                this.game.loadMenus();
                scene = this.game;
                scene.battleImage = GameCanvas.loadImage("/war/battle.png");
                byte[] data = scene.loadBytes("/war/battle.data");
                // readPos must be reset before each new data buffer because the frame readers
                // advance it in place.
                scene.readPos = 0;
                scene.battleFrames = scene.readFrameParts(data);
                scene.battleSets = scene.readFrameSets(data);
                scene = this.game;
                // Magic art is loaded once and kept across later mode 1 loads.
                if (scene.magicImage == null) {
                    scene.magicImage = GameCanvas.loadImage("/magic/aida.png");
                    data = scene.loadBytes("/magic/aida.data");
                    scene.readPos = 0;
                    scene.magicFrames = scene.readFrameParts(data);
                    scene.magicSets = scene.readFrameSets(data);
                }

                if (this.game.aboutStep == 0) {
                    scene = this.game;
                    data = scene.loadAbout("warabout");
                    scene.readPos = 0;
                    scene.aboutFrames = scene.readStrings(data);
                }
            } else if (this.mode == 3) {
                this.game.resetSlot(0);
                this.game.resetSlot(1);
                this.game.resetSlot(2);
                this.game.resetSlot(3);
                this.game.hero = null;
                GameScene scene = this.game;
                scene.lists[0].removeAllElements();
                scene.lists[1].removeAllElements();
                scene.lists[2].removeAllElements();
                scene.lists[0] = scene.newList(3);
                scene.lists[1] = scene.newList(4);
                scene.lists[2] = scene.newList(5);
                this.game.loadTiles();
                this.game.loadEffects();
                this.game.loadSounds();
                this.game.prepare();
                this.game.enter(0, null, 4);
                this.game.ready = true;
            }

            this.game.loadState = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

/*
 * Runs one of three loading jobs for a GameScene on a background thread, chosen by mode: a new
 * game, battle assets, or restoring a saved game. The scene's loadState is 0 while the job runs
 * and becomes -1 only after the job finishes without an exception. After an exception the trace is
 * printed and loadState stays 0. The data parsing goes through the scene's shared readPos cursor,
 * which is reset to 0 before each new buffer.
 */
import javax.microedition.lcdui.Image;

public final class GameLoader extends Thread {

    private GameScene game;
    private int mode;

    /**
     * The fields are set before a new Thread wrapping this object is started, so run sees them.
     * The constructor returns at once, and callers learn of completion by polling loadState.
     */
    public GameLoader(GameScene game, int mode) {
        this.game = game;
        this.mode = mode;
        (new Thread(this)).start();
    }

    public final void run() {
        try {
            this.game.loadState = 0;
            // Mode 0 starts a new game: it loads the four data tables, deletes the saved stores
            // (op 5), sets the starting values and closes the store (op 4).
            if (this.mode == 0) {
                this.game.loadDataTables(0);
                this.game.loadDataTables(1);
                this.game.loadDataTables(2);
                this.game.loadDataTables(3);
                GameScene scene = this.game;
                scene.accessSaveStore(0, null, 5);
                scene.initRecordStore();
                scene.createHost();
                // The cleared flag is written with saveByteArray id 2 before the store is closed
                // at the end of this branch.
                scene.panel.saveFlags[0] = 0;
                scene.saveByteArray(scene.panel.saveFlags, 2);
                // These values go on the host object that createHost has just built, so createHost
                // must come first.
                scene.host.active = true;
                scene.host.facing = 1;
                // Called twice in a row; the second call works on the state left by the first.
                scene.setStartingInventory();
                scene.setStartingInventory();
                scene.itemLists[3].removeAllElements();
                scene.itemLists[5].removeAllElements();
                scene.itemLists[6].removeAllElements();
                // Two entries per party member (ids 0 and 1), but three for skillLevels,
                // spellLevels and portraitIndices.
                scene.levelLinks = new byte[][] {{0, 1}, {0, 1}};
                scene.levels = new byte[] {1, 1};
                scene.savedPools = new short[][] {{60, 48}, {70, 36}};
                scene.experience = new short[] {0, 0};
                scene.baseStats = new int[][] {{0, 0, 0, 0}, {0, 0, 0, 0}};
                scene.equipItems = new short[][] {{0, 0, 0, 0}, {0, 0, 0, 0}};
                scene.skillLevels = new byte[] {1, 1, 1};
                scene.spellLevels = new short[][] {
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                };
                scene.portraitIndices = new byte[] {0, 1, 2};
                this.game.accessSaveStore(0, null, 4);
            } else if (this.mode == 1) {
                // Mode 1 loads battle assets; the backdrop is picked by host.backdropIndex, so the
                // host must exist first.
                GameScene scene = this.game;
                scene.sceneImages = new Image[1];
                scene.sceneImages[0] = GameCanvas.loadImage(
                        "/bj/" + scene.backdropNames[scene.host.backdropIndex] + ".png");
                scene.fingerImage = GameCanvas.loadImage("/war/finger.png");
                this.game.loadCommandImages();
                this.game.loadBuffImages();
                this.game.loadMagicAssets();
                scene.battleImage = GameCanvas.loadImage("/war/battle.png");
                byte[] data = scene.loadBytes("/war/battle.data");
                // readFrameParts and readFrameSets both advance readPos, so battle.data must hold
                // frame parts followed by frame sets, read in that order from position 0.
                scene.readPos = 0;
                scene.effectFrames = scene.readFrameParts(data);
                scene.effectFrameMap = scene.readFrameSets(data);
                // The aida image and its frame data are loaded only on the first battle load, and
                // later mode-1 runs reuse them while cachedImage is non-null.
                if (scene.cachedImage == null) {
                    scene.cachedImage = GameCanvas.loadImage("/magic/aida.png");
                    data = scene.loadBytes("/magic/aida.data");
                    scene.readPos = 0;
                    scene.spriteModules = scene.readFrameParts(data);
                    scene.spriteFrameSets = scene.readFrameSets(data);
                }

                // The warabout strings are read only while tutorialShown is 0.
                if (this.game.tutorialShown == 0) {
                    data = scene.readAllResource("warabout");
                    scene.readPos = 0;
                    scene.dialogLines = scene.readStrings(data);
                }
            } else if (this.mode == 3) {
                this.game.loadDataTables(0);
                this.game.loadDataTables(1);
                this.game.loadDataTables(2);
                this.game.loadDataTables(3);
                this.game.host = null;
                GameScene scene = this.game;
                scene.itemLists[0].removeAllElements();
                scene.itemLists[1].removeAllElements();
                scene.itemLists[2].removeAllElements();
                scene.itemLists[0] = scene.loadItemList(3);
                scene.itemLists[1] = scene.loadItemList(4);
                scene.itemLists[2] = scene.loadItemList(5);
                this.game.loadSavedSpells();
                this.game.loadSave();
                this.game.loadGoldAndPlace();
                // createHost runs after loadSave and loadGoldAndPlace, so savedPlace already holds
                // the saved position when the host is placed below.
                this.game.createHost();
                if (scene.savedPlace != null) {
                    // The first three saved values go to enter and the fourth becomes facing.
                    // savedPlace is then nulled so the position is applied only once.
                    scene.host.enter(scene.savedPlace[0], scene.savedPlace[1], scene.savedPlace[2]);
                    scene.host.facing = (byte) scene.savedPlace[3];
                    scene.savedPlace = null;
                }
                this.game.accessSaveStore(0, null, 4);
                // confirmed is set only after the store is closed, and loadState turns -1 only
                // after this.
                this.game.confirmed = true;
            }

            this.game.loadState = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

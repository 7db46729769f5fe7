/*
 * GameScene holds most of the mutable state of one game screen, including menus, item lists,
 * battle figures, cursors, timers and cached images, as package-visible and private fields on a
 * SpriteDrawer subclass. The constructor fills fixed lookup tables and defaults, loads the shared
 * images through the static GameCanvas.loadImage, stores the owning canvas in actor, and then runs
 * three loader methods. applyIntegrityCheck reaches back through actor to change the canvas state,
 * so it needs the constructor to have finished. createHost builds a separate Host that receives
 * this scene and gets its own 192x224 off-screen image and Graphics.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScene extends SpriteDrawer {
   byte fastMode = 0;
   RecordStore saveStore;
   GameCanvas actor;
   Host battle;
   /**
    * Starts at 1, not 0; code that tests state before anything else writes it will see 1.
    */
   int state = 1;
   byte phase = 0;
   byte phase2;
   private byte cursorY2;
   byte menuIndex;
   byte startX = 0;
   short frameCounter;
   /**
    * Starts at -1, outside the non-negative range, so no stage value is in effect at construction.
    */
   byte initStage = -1;
   int gold = 0;
   String[] menuItems;
   /**
    * Starts at -1, in the same way as initStage, activeIndex, effectType and gradeC.
    */
   byte pendingAction = -1;
   private RecordStore recordStore;
   private Image background = null;
   Image[] backgroundImages;
   private Image[][] itemIcons;
   private Image[] effectImages;
   private Image bgImage;
   private Image[] colorBadges;
   private Image coinImage;
   private Image arrowImage;
   Image mapBackground = null;
   Image cursorImage;
   Image cursorImage2 = null;
   /**
    * Seven Vectors, built when the object is created, so every index 0 to 6 is non-null before any
    * code runs, even though each list starts empty.
    */
   Vector[] itemLists = new Vector[]{
      new Vector(),
      new Vector(),
      new Vector(),
      new Vector(),
      new Vector(),
      new Vector(),
      new Vector()
   };
   /**
    * Starts at 4; any list window sized from it shows at most four entries.
    */
   byte visibleRows = 4;
   private byte countdown = 60;
   /**
    * Fixed table of nine strings, so valid indexes run from 0 to 8.
    */
   private String[] hintTexts = new String[]{
      "吾既去",
      "君莫怜",
      "独一行清泪",
      "笑意嫣然",
      "感谢您选择《聊斋3媚狐传》",
      "感谢您对正版游戏的支持",
      "您的支持是我们最大的动力",
      "我们会一直努力下去",
      "期待与您的下次相见"
   };
   int enemyCountDummy = 0;
   private byte attackMode;
   public int keyCode;
   short[][] mapCells;
   short[][][] mapLayers;
   Image cachedImage;
   private byte[][] animFrames2;
   private byte animIndex;
   private byte animCol;
   byte messageTimer;
   String[] mapNames;
   byte[] itemCodes;
   byte tabIndex;
   private Image[] buffIcons;
   private int[][] barColors;
   private String[] statLabels;
   Image fingerImage;
   byte enemyCount;
   byte currentUnit;
   byte activeIndex;
   private byte stepCount;
   private byte stepIndex;
   private Image[] equipIcons;
   private byte flagF;
   private byte actions;
   private boolean finished;
   private boolean soundOn;
   private boolean defeat;
   private boolean anyDefeated;
   int effectCount;
   private short[][] debuffTiles;
   private short[][][] buffTiles;
   private Image debuffImage;
   private byte[] aliveIndices;
   private boolean dirty;
   private byte damageFont;
   int scrollTop;
   int cursorIndex;
   short[][] menuLayout;
   short[][][] menuFrames;
   Image frameImage;
   private Image[] itemImages;
   private byte hoverIndex;
   private byte[][] ringOffsets;
   private short[][] enemyStats;
   private byte actionPhase;
   private byte battleRound;
   private boolean[] unlocked;
   private short[][] unitPositions;
   byte[][] unitStats;
   byte attackMode2;
   private byte[] expTable;
   private short hp;
   private short ballTimer;
   byte bannerStep;
   private String introText;
   String[] textLines;
   byte battleResult;
   private byte chapter;
   byte battleResult2;
   private byte combo;
   private boolean needsRefresh;
   byte[][] formationMap;
   byte[] levels;
   short[][] slotCounts;
   short[] damageTable;
   byte[] enemyLevels;
   private int[][] unitStats2;
   int selection;
   private int selectionMax;
   private Image changeImage;
   byte[] levelTable;
   int[][] baseStats;
   private byte[] slotFlags;
   private byte[][] slotTable;
   private byte[] orderList;
   private short[] offsetsX;
   private short[] offsetsY;
   private int[] valueList;
   private short[][] rectTable;
   private short[][][] rectSets;
   private String[] labelTexts;
   byte[] levelUpIds;
   private byte[] keyBuffer;
   private Image[] arrowIcons;
   private short[][][] frameRects;
   private byte[][][][] sceneData;
   private byte[][] eventTable;
   private byte[] eventFlags;
   private byte[] eventOrder;
   private short[][] pointList;
   private short[][] targetPoints;
   private String[][] pageTexts;
   String[] nameTexts;
   private byte[] learnedUnits;
   byte[] skillLevels;
   byte effectType;
   byte effectValue;
   boolean effectActive;
   boolean over;
   byte gradeC;
   byte cameraX;
   byte cameraY;
   private boolean animating;
   private boolean hitFlag;
   private byte menuMode;
   private byte menuOffset;
   short[][] classStats;
   Image battleImage;
   short[][] clipRects;
   short[][][] clipFrames;
   private boolean blinkOn;
   private byte blinkTick;
   private byte[][] blinkFrames;
   private String[] questDescriptions;
   String[] resultTexts;
   boolean confirmed;
   byte pageFlag;
   private byte[][][] layoutData;
   private byte[][] layoutRows;
   private int[][] colorTable;
   String[][] itemTexts;
   private String[][] skillTexts;
   private byte craftKind;
   private byte craftIndex;
   private byte dodgeChance;
   private byte critChance;
   byte activeTab;
   short[] enemyIds;
   private byte buffTimer;
   short[][][] unitStatusEffects;
   int[][] statTable;
   private byte[][] directionTable;
   private byte[] hitChances;
   private int[] costTable;
   int[] bonusValues;
   private int quantity;
   short[][] equipItems;
   private byte[] dropIds;
   private byte[] dropCounts;
   private byte[] dropRates;
   private int[][] priceTable;
   private String[][] descTexts;
   private short[][] bonusMultipliers;
   int scrollX;
   int scrollY;
   Image panelImage;
   byte[] animIndexes;
   short[][][] spriteFrames;
   short[][][] effectFrames;
   String[][] storyTexts;
   short[][][] iconFrames;
   short[][] iconRects;
   private boolean battleActive;
   private short maxHp;
   private byte[][] enemyStates;
   private short accuracy;
   private short cardX2;
   private short cardX3;
   private short[][] cardRects;
   private short[][][] cardFrames;
   private byte dialogTimer;
   private byte[][] cardIndices;
   private byte cardCol1;
   private byte agilityStat;
   private byte cardCol2;
   private byte cardRow2;
   private byte cardCol3;
   private byte cardRow3;
   private short bonusPower;
   private byte bonusStep;
   private byte bonusCount;
   private byte cursorY;
   private byte cursorX;
   private byte defaultSpeed;
   private byte speedStep;
   private byte[] bonusIds;
   private byte animStep;
   private byte battleLevel;
   private byte[][] rewardTable;
   private int[][] rewardValues;
   private int goldBonus;
   private byte levelStep;
   private String[] menuTexts;

   /**
    * Each field is set explicitly here, including ones that Java would already zero. The local
    * arrays lengths, colors and statLayout are built and then left as they are. Several jagged
    * tables are set up: animFrames2 has rows of 1 to 15 entries, and cardIndices has one row of 8
    * and three rows of 2. Because of this, every row must be bounds-checked on its own length.
    */
   public GameScene(GameCanvas canvas) {
      byte[] lengths = new byte[]{10, 7, 15};
      this.attackMode = 0;
      this.cachedImage = null;
      // Nine sequences of frame indexes from 0 to 21. Rows 0, 3 and 6 hold a single entry, so
      // stepping through them always yields that one value.
      this.animFrames2 = new byte[][]{{0}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7}, {0, 9, 10, 11, 12, 13, 14, 15, 16, 13, 14, 15, 16}, {7}, {17, 18, 19, 20, 21, 13, 14, 15, 16, 13, 14, 15, 16}, {4, 3, 2, 1, 0}, {16}, {21, 20, 19, 18, 17, 8, 7, 6, 5, 4, 8, 7, 6, 5, 4}, {12, 11, 10, 9, 0}};
      this.animIndex = 0;
      this.animCol = 0;
      int[] colors = new int[]{10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 7668145, 7668145, 16776960, 16776960, 15515137, 15515137};
      // Seventy 0/1 flags, read by position, so an index outside 0 to 69 throws.
      this.itemCodes = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0,
            0, 0, 0, 0};
      this.tabIndex = 0;
      this.buffIcons = null;
      this.barColors = new int[][]{{14498863, 12397601}, {3133405, 1741226}};
      this.statLabels = new String[]{"命", "心", "攻", "防"};
      short[][] statLayout = new short[][]{{0, 4, 6, 10}, {1, 4, 6, 10}, {2, 5, 7, 10}, {3, 5, 7, 10}};
      this.fingerImage = null;
      this.enemyCount = 0;
      this.currentUnit = 0;
      this.activeIndex = -1;
      this.stepCount = 0;
      this.stepIndex = 0;
      this.equipIcons = null;
      this.flagF = 0;
      this.actions = 0;
      this.finished = true;
      this.soundOn = false;
      this.defeat = false;
      this.anyDefeated = false;
      this.dirty = false;
      this.damageFont = 0;
      this.scrollTop = 0;
      this.cursorIndex = 0;
      this.itemImages = null;
      this.hoverIndex = 0;
      this.ringOffsets = null;
      this.enemyStats = null;
      this.actionPhase = 0;
      this.battleRound = 0;
      // Seven flags that all start true, the same count as itemLists.
      this.unlocked = new boolean[]{true, true, true, true, true, true, true};
      this.attackMode2 = 0;
      // Forty-one entries that never decrease, running from 0 to 24. For example, index 4 gives 3
      // and index 40 gives 24. An index above 40 throws ArrayIndexOutOfBoundsException.
      this.expTable = new byte[]{0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15,
            15, 16, 16, 17, 17, 18, 18, 19, 20, 21, 22, 23, 24};
      this.hp = 0;
      this.ballTimer = 0;
      this.bannerStep = 0;
      // The text has spans written as <2...> and <3...>, so its raw length counts those marker
      // characters too.
      this.introText = "媚儿的潜能被激发了！在以后的战斗中，可选择<2【变】>来变身，变身后不仅能瞬间补满全部生命和心法，还可使用两个威力很强的招式<2修罗之森>和<2炼狱狂雷>，且使用普通技能时均<3不再消耗心法>。每次变身，需要消耗一个<2【回梦丹】>。";
      this.battleResult = 1;
      this.chapter = 0;
      this.battleResult2 = 0;
      this.combo = 0;
      this.needsRefresh = false;
      this.formationMap = new byte[][]{{0, 1}, {0, 1}};
      this.levels = new byte[]{1, 1};
      this.slotCounts = new short[][]{{60, 48}, {70, 36}};
      this.damageTable = new short[]{0, 0};
      this.enemyLevels = null;
      this.unitStats2 = (int[][])null;
      this.changeImage = null;
      this.levelTable = new byte[]{0, 1, 2};
      this.baseStats = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
      this.levelUpIds = null;
      this.keyBuffer = null;
      this.learnedUnits = null;
      this.skillLevels = new byte[]{1, 1, 1};
      this.effectType = -1;
      this.effectValue = 0;
      this.effectActive = false;
      this.over = false;
      this.gradeC = -1;
      this.cameraX = 0;
      this.cameraY = 0;
      this.animating = false;
      this.hitFlag = false;
      this.menuMode = 0;
      this.menuOffset = 0;
      this.classStats = new short[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
      this.battleImage = null;
      this.blinkOn = false;
      this.blinkTick = 0;
      this.blinkFrames = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}};
      this.confirmed = false;
      this.pageFlag = 0;
      this.craftKind = 0;
      this.craftIndex = 0;
      this.dodgeChance = 1;
      this.critChance = 0;
      this.activeTab = 0;
      this.enemyIds = null;
      this.buffTimer = 0;
      this.unitStatusEffects = (short[][][])null;
      // Six ordered pairs that together list every ordered pairing of two different values from
      // {0, 1, 2} exactly once. For example, {2, 0} and {0, 2} are both present.
      this.directionTable = new byte[][]{{0, 1}, {1, 2}, {2, 0}, {0, 2}, {2, 1}, {1, 0}};
      this.hitChances = null;
      // Twenty entries. Indexes 3, 7 and 12 to 19 are zero, and the others run from 10 to 70.
      this.costTable = new int[]{10, 40, 70, 0, 10, 30, 50, 0, 30, 50, 60, 50, 0, 0, 0, 0, 0, 0, 0, 0};
      this.bonusValues = null;
      this.quantity = 0;
      this.equipItems = new short[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
      // Two rows of three strings. Column j in row 0 and column j in row 1 describe the same slot,
      // so both rows must keep the same order.
      this.descTexts = new String[][]{{"卸载后心力上限降低150", "卸载后将失去战斗获得双倍经验的效果", "卸载后攻击力降低，但法术将可以继续使用"}, {"由翡翠精心打磨而成，可大幅增加心力", "相传为九尾家族世代至宝，佩戴可获得双倍经验", "聚合鱼之怨气，大幅提升攻击力，但由怨气所致，佩戴时无法使用法术"}};
      // Every entry is 1, so multiplying by any of them leaves a value unchanged until something
      // writes to the table.
      this.bonusMultipliers = new short[][]{{1, 1, 1}, {1, 1, 1}};
      this.scrollX = 0;
      this.scrollY = 0;
      // Entries are -1 or from 0 to 5. Any use of an entry as an array index must first rule out
      // -1.
      this.animIndexes = new byte[]{1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, 2, 2, 2, -1, -1, -1, -1, -1, -1, 1, 4, 4, 4, -1, 4, 4, 5, 5, 0, 2, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, 3, 3, 5, 5, -1, -1};
      this.battleActive = false;
      // The only field here that starts at a large number. hp starts at 0, separately.
      this.maxHp = 266;
      // Three rows, each starting as {10, 1}. The rows are separate arrays, so changing one row
      // leaves the others as they are.
      this.enemyStates = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
      this.accuracy = 0;
      this.cardX2 = 0;
      this.cardX3 = 0;
      this.dialogTimer = 0;
      this.cardIndices = new byte[][]{{7, 7, 7, 8, 7, 8, 7, 8}, {9, 10}, {10, 9}, {13, 12}};
      this.cardCol1 = 0;
      this.agilityStat = 0;
      this.cardCol2 = 0;
      this.cardRow2 = 0;
      this.cardCol3 = 0;
      this.cardRow3 = 0;
      this.bonusPower = 0;
      this.bonusStep = 0;
      this.bonusCount = 0;
      this.cursorY = 0;
      this.cursorX = 0;
      // Starts at 20, while speedStep starts at 0.
      this.defaultSpeed = 20;
      this.speedStep = 0;
      this.animStep = 0;
      this.battleLevel = 0;
      this.goldBonus = 0;
      this.levelStep = 0;
      this.menuTexts = new String[]{"调试模式 *返回", "0不遇敌", "1地图跳转", "上 改npc", "左 得道具", "右 战斗逃跑", "3 win", "7进入战斗", "9得到道具", "#得到怪兽"};
      // loadImage is called statically on GameCanvas, so these images can load before actor is
      // assigned a few lines below.
      this.cursorImage = GameCanvas.loadImage("/jiemian/kuang.png");
      this.coinImage = GameCanvas.loadImage("/jiemian/yuanbao.png");
      // Every later path that goes through actor, such as applyIntegrityCheck, relies on this
      // assignment. Calling those paths with a scene built from a null canvas would throw
      // NullPointerException.
      this.actor = canvas;
      this.bgImage = GameCanvas.loadImage("/num/num.png");
      this.arrowImage = GameCanvas.loadImage("/jiantou/0.png");
      // Exactly four slots, filled in order 0 to 3. Code that indexes this array has to stay
      // within that range.
      this.colorBadges = new Image[4];
      this.colorBadges[0] = GameCanvas.loadImage("/num/red.png");
      this.colorBadges[1] = GameCanvas.loadImage("/num/green.png");
      this.colorBadges[2] = GameCanvas.loadImage("/num/bule.png");
      this.colorBadges[3] = GameCanvas.loadImage("/num/yellow.png");
      // Two slots, index 0 and index 1, both filled right away.
      this.arrowIcons = new Image[2];
      this.arrowIcons[0] = GameCanvas.loadImage("/jiemian/_0.png");
      this.arrowIcons[1] = GameCanvas.loadImage("/jiemian/_1.png");
      // These three loaders run last, after actor and all the images above are assigned, so
      // anything they read from those fields is already set.
      this.loadItemImages();
      this.loadEquipImages();
      this.loadMenuAssets();
   }

   // Switches the canvas to state 60 when the integrity check fails.
   private void applyIntegrityCheck() {
      Object ignored = null;
      // A true result returns at once and leaves the canvas state untouched. Only a false result
      // reaches the assignment below and replaces whatever state the canvas held.
      if (GameCanvas.checkIntegrity0()) {
         return;
      }

      // Writes straight to the canvas field, so the screen switch depends on the canvas reacting
      // to state 60 on its next update.
      this.actor.state = 60;
   }

   // Creates the battle host together with its off-screen buffer.
   final void createHost() {
      // Each call replaces battle with a fresh Host, and the previous host and its buffer are no
      // longer referenced from here.
      this.battle = new Host(this);
      Host host;
      (host = this.battle).buffer = Image.createImage(192, 224);
      // The Graphics is taken from the buffer just assigned, so anything drawn through
      // bufferGraphics lands in host.buffer. If buffer were replaced later without doing this step
      // again, the two would no longer match.
      host.bufferGraphics = host.buffer.getGraphics();
   }

}

/*
 * Runs one game screen's logic and drawing on a fixed 176 by 208 canvas: record-store saves, the
 * pause and party menus, money and item bookkeeping, battle targeting and combo tracking, and
 * loading of images and binary resources. Most flow goes through the integer state and the
 * subState, counter, step and tick fields, which each transition method resets before setting a
 * new state code. Drawing helpers share the static graphics and directGraphics objects from
 * SpriteDrawer and paint nothing when GameCanvas reports a skipped paint. Messages go through
 * canvas.message and a pair of timers.
 */
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScene extends SpriteDrawer {
   RecordStore recordStore;
   GameCanvas canvas;
   Host host;
   /**
    * Scene state code; setMenu uses 110 and 111, startTransition -10 and startLoading -30.
    */
   int state = 1;
   byte subState = 0;
   byte frameCount;
   private byte tick;
   byte step;
   short counter;
   byte loadState = -1;
   /**
    * Money changes in steps of 100 through changeMoney, and canAfford compares it against ten
    * times a price.
    */
   int money = 0;
   String[] menuItems;
   byte menuSelection = -1;
   private RecordStore extraStore;
   private Image cachedImage = null;
   Image[] screenImages;
   private Image[][] itemImages;
   private Image[] equipImages;
   Image commandImage = null;
   Image cornerImage;
   /**
    * Seven inventory lists. hasItem reads each entry as an int[] whose element 1 is the count.
    */
   Vector[] itemLists = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
   public int keyCode;
   short[][] spriteModules;
   short[][][] spriteFrames;
   Image spriteImage;
   /**
    * Combo state driven by updateComboState; it is compared directly against the 0, 1 or 2 result
    * of checkAffinity.
    */
   private byte comboState;
   private byte comboTimer;
   byte messageTimer;
   String[] mapNames;
   byte[] sceneData;
   private Image[] buffImages;
   private int[][] barColors;
   private String[] statLabels;
   /**
    * firstTarget and targetCount give the inclusive range firstTarget to targetCount - 1 that
    * targetIndex cycles through.
    */
   byte firstTarget;
   byte actorIndex;
   private byte battleStep;
   private byte targetIndex;
   private byte battleTurn;
   private byte battlePhase;
   int targetCount;
   private short[][] debuffModules;
   private short[][][] debuffFrames;
   private Image debuffImage;
   private byte battleMode;
   private Image[] commandIcons;
   private boolean[] commandEnabled;
   byte messageScroll;
   /**
    * Per-actor stats: columns 0 and 1 feed the first bar, 2 and 3 the second, 4 and 5 are printed
    * as plain numbers, and 6 is the value matched by checkAffinity.
    */
   private int[][] actorStats;
   boolean messageShown;
   String[][] nameTable;
   private byte buffFrame;
   private byte[][] affinityPairs;

   // op: 0 open/initialise, 1 read, 2 write, 3 delete save, 4 close, 5 delete all stores
   final byte[] accessRecord(int recordId, byte[] data, int op) {
      // Every op first opens or creates the store, except close (4). Any exception is printed and
      // the method returns null, so a null result can mean failure as well as a non-read op.
      try {
         if(op == 4) {
            if(this.recordStore != null) {
               this.recordStore.closeRecordStore();
               this.recordStore = null;
            }

            return null;
         }

         if(this.recordStore == null) {
            this.recordStore = RecordStore.openRecordStore("liaozhai", true);
         }

         // A fresh store is filled with 92 fixed records. RMS numbers them from 1, so i == 7 makes
         // record 8 the 328-byte one, records 1 to 7 and 9 are 164 bytes, and records 10 to 92 are
         // 20 bytes. Every 164-byte record shares slotRecord, so each starts with byte -1.
         if(this.recordStore.getNumRecords() == 0) {
            byte[] slotRecord = new byte[164];
            byte[] largeRecord = new byte[328];
            byte[] smallRecord = new byte[20];
            slotRecord[0] = -1;

            for(int i = 0; i < 92; ++i) {
               if(i == 7) {
                  this.recordStore.addRecord(largeRecord, 0, largeRecord.length);
               } else if(i < 9) {
                  this.recordStore.addRecord(slotRecord, 0, slotRecord.length);
               } else {
                  this.recordStore.addRecord(smallRecord, 0, smallRecord.length);
               }
            }
         }

         if(op == 0) {
            return null;
         } else if(op == 1) {
            return this.recordStore.getRecord(recordId);
         } else {
            // The whole data array replaces the record; a null data throws and falls into the
            // catch.
            if(op == 2) {
               this.recordStore.setRecord(recordId, data, 0, data.length);
            } else {
               // Deleting requires the store to be closed first, which is why the handle is closed
               // and cleared before deleteRecordStore.
               if(op == 3) {
                  if(this.recordStore != null) {
                     this.recordStore.closeRecordStore();
                     this.recordStore = null;
                  }

                  RecordStore.deleteRecordStore("liaozhai");
                  return null;
               }

               if(op == 5) {
                  if(this.recordStore != null) {
                     this.recordStore.closeRecordStore();
                     this.recordStore = null;
                  }

                  RecordStore.deleteRecordStore("liaozhai");
                  // Op 5 also removes the second store; an op value outside 0 to 5 only opens the
                  // store and returns null.
                  RecordStore.deleteRecordStore("dazhuang");
               }
            }

            return null;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private void drawBackground() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      graphics.drawImage(this.screenImages[0], 0, 0, 20);
   }

   // 2 or 1 when the actor/target pair matches one of the first or last three pairs, else 0
   private byte checkAffinity() {
      for(int i = 0; i < 3; ++i) {
         if(this.actorStats[this.actorIndex][6] == this.affinityPairs[i][0] && this.actorStats[this.targetIndex][6] == this.affinityPairs[i][1]) {
            return 2;
         }

         if(this.actorStats[this.actorIndex][6] == this.affinityPairs[i + 3][0] && this.actorStats[this.targetIndex][6] == this.affinityPairs[i + 3][1]) {
            return 1;
         }
      }

      return 0;
   }

   private void updateComboState() {
      // Transitions happen only when the state differs from the current affinity. For example,
      // state 0 with affinity 2 becomes 2, and a later affinity 0 moves it to 8. State 4 with
      // affinity 2 matches no rule and stays 4. Every transition zeroes comboTimer.
      if(this.comboState != this.checkAffinity()) {
         if((this.comboState == 0 || this.comboState == 5 || this.comboState == 8) && this.checkAffinity() == 2) {
            this.comboState = 2;
            this.comboTimer = 0;
            return;
         }

         if((this.comboState == 0 || this.comboState == 5 || this.comboState == 8) && this.checkAffinity() == 1) {
            this.comboState = 1;
            this.comboTimer = 0;
            return;
         }

         if((this.comboState == 1 || this.comboState == 3 || this.comboState == 7) && this.checkAffinity() == 2) {
            this.comboState = 4;
            this.comboTimer = 0;
            return;
         }

         if((this.comboState == 1 || this.comboState == 3 || this.comboState == 7) && this.checkAffinity() == 0) {
            this.comboState = 5;
            this.comboTimer = 0;
            return;
         }

         if((this.comboState == 2 || this.comboState == 4 || this.comboState == 6) && this.checkAffinity() == 0) {
            this.comboState = 8;
            this.comboTimer = 0;
            return;
         }

         if((this.comboState == 2 || this.comboState == 4 || this.comboState == 6) && this.checkAffinity() == 1) {
            this.comboState = 7;
            this.comboTimer = 0;
         }
      }
   }

   private void drawActor() {
      this.drawSprite(graphics, this.spriteImage, this.spriteModules, this.spriteFrames, 0, 88, 104, 0);
   }

   static void drawProgressBar(int x, int y, int value, int max, int color, int height) {
      if(value > 0) {
         graphics.setColor(color);
         // Bar width scales to 133 pixels; value 50 of max 100 gives 66. Non-positive values draw
         // nothing.
         graphics.fillRoundRect(20, 192, value * 133 / max, 3, 2, 2);
      }
   }

   final void drawMenu(int x, int y, int unused) {
      for(int i = 0; i < this.menuItems.length; ++i) {
         // Each entry's frame sits 30 pixels below the previous one, starting at y 80, with the
         // text centred at x 88 five pixels lower.
         this.drawFrame(18, 80 + i * 30, 140, 22);
         if(i == this.menuSelection) {
            // outlined text for the selected entry
            graphics.setColor(149853);
            graphics.drawString(this.menuItems[i], 87, 85 + i * 30, 17);
            graphics.drawString(this.menuItems[i], 89, 85 + i * 30, 17);
            graphics.drawString(this.menuItems[i], 88, 84 + i * 30, 17);
            graphics.drawString(this.menuItems[i], 88, 86 + i * 30, 17);
            graphics.setColor(9830233);
            graphics.drawString(this.menuItems[i], 88, 85 + i * 30, 17);
         } else {
            graphics.setColor(149853);
         }

         graphics.drawString(this.menuItems[i], 88, 85 + i * 30, 17);
      }
   }

   final boolean hasItem(int itemId, int count) {
      int listIndex;
      int base;
      // Ids above 15 live in list 1 with the offset removed, so id 16 is looked up as 1 in list 1.
      // Ids up to 15 use list 0 unchanged.
      if(itemId > 15) {
         listIndex = 1;
         base = 15;
      } else {
         listIndex = 0;
         base = 0;
      }

      int index;
      if((index = this.findItem(listIndex, itemId - base)) == -1) {
         return false;
      } else {
         // Holding the item is not enough; its stored count must reach the requested amount.
         if(((int[])this.itemLists[listIndex].elementAt(index))[1] >= count) {
            return true;
         } else {
            return false;
         }
      }
   }

   final byte changeMoney(int amount) {
      if(amount >= 0) {
         // The argument is in hundreds, so amount -3 subtracts 300 and shows 300 in the loss
         // message.
         this.money += amount * 100;
         this.showMessage("\u83b7\u5f97\u73b0\u91d1" + amount * 100);
      } else {
         this.money += amount * 100;
         this.showMessage("\u5931\u53bb\u73b0\u91d1" + -amount * 100);
      }

      return 1;
   }

   final boolean canAfford(int price) {
      // Price 5 needs money of at least 50.
      if(this.money >= price * 10) {
         return true;
      } else {
         return false;
      }
   }

   final byte gainItem(int itemId, int count) {
      // Always adds to list 1 and names the item through nameTable[1]. The id is cast to byte for
      // the lookup.
      this.addItem(1, itemId, count);
      this.showMessage("\u83b7\u5f97           " + this.nameTable[1][(byte)itemId] + count + "\u4e2a");
      return 1;
   }

   final void startLoading() {
      this.step = 0;
      this.frameCount = 0;
      this.tick = 0;
      this.subState = 0;
      System.gc();
      this.state = -30;
      this.canvas.reset();
      this.canvas.setMode(5);
      this.canvas.delay = 80;
      // A new GameLoader is created only while loadState is -1; otherwise the scene just switches
      // to state -30.
      if(this.loadState == -1) {
         new GameLoader(this, 1);
      }

      this.counter = 0;
   }

   private void drawCanvasMessage() {
      if(this.canvas.message != null) {
         this.drawMessage(this.canvas.message);
      }

   }

   final void loadEquipImages() {
      this.equipImages = null;
      this.equipImages = new Image[9];

      for(int i = 0; i < this.equipImages.length; ++i) {
         this.equipImages[i] = GameCanvas.loadImage("/zhuangbei/" + i + ".png");
      }

   }

   final void loadItemImages() {
      this.itemImages = null;
      this.itemImages = new Image[2][16];

      // Row 0 gets 16 images, but row 1 gets only 11, so itemImages[1][11] to [15] remain null.
      for(int i = 0; i < this.itemImages[0].length; ++i) {
         this.itemImages[0][i] = GameCanvas.loadImage("/item/0_" + i + ".png");
      }

      for(int i = 0; i < 11; ++i) {
         this.itemImages[1][i] = GameCanvas.loadImage("/item/1_" + i + ".png");
      }

   }

   final void setMenu(byte type) {
      // When GameCanvas says to skip, nothing changes, including state and menuItems.
      if(GameCanvas.shouldSkipMenu()) {
         return;
      }

      this.subState = 0;
      this.counter = 0;
      if(type == 0) {
         this.menuItems = new String[]{"\u4fdd  \u5b58  \u6e38  \u620f", "\u6e38  \u620f  \u5e2e  \u52a9", "\u58f0  \u97f3", "\u56de  \u4e3b  \u83dc  \u5355"};
         this.state = 110;
         return;
      }

      this.menuItems = new String[]{"\u88c5  \u5907", "\u9053  \u5177", "\u6cd5  \u672f"};
      this.state = 111;
      // The party menu starts on the active member, the first tab and the first item.
      this.host.menuMember = this.host.activeMember;
      this.prepareSubMenu();
      this.selectMenuTab(0);
      this.canvas.tabIndex = 0;
      this.canvas.itemIndex = 0;
   }

   private void startTransition() {
      this.step = 0;
      this.frameCount = 0;
      this.tick = 0;
      this.subState = 0;
      // Sets a 30-frame fade on the canvas and switches to state -10.
      this.canvas.fadeTimer = 30;
      this.state = -10;
      System.gc();
   }

   final void showMessage(String message) {
      // Showing a message restarts both timers and the scroll, and marks it unshown, so a new
      // message replaces any one in progress.
      this.host.messageDelay = 30;
      this.messageTimer = 20;
      this.messageScroll = 0;
      this.messageShown = false;
      this.canvas.message = message;
   }

   // reads the given block of a resource file whose blocks are stored as length-prefixed entries
   final byte[] readBlock(String name, int blockIndex) {
      byte[] data = null;

      try {
         DataInputStream stream;
         (stream = new DataInputStream(GameCanvas.getResourceStream(this.getClass(), "/" + name))).readByte();

         // Skips earlier blocks by their length prefixes; for block 2 it skips the header byte,
         // block 0 and block 1, then reads block 2.
         for(byte i = 0; i < blockIndex; ++i) {
            stream.skip(stream.readShort());
         }

         // Errors are swallowed. The result is null if they happen before this allocation; after
         // it, the array is returned.
         data = new byte[stream.readShort()];
         stream.read(data);
         stream.close();
      } catch (Exception e) {
      }

      return data;
   }

   final byte[] readFile(String name) {
      byte[] data = null;

      try {
         DataInputStream stream;
         // Unlike readBlock, there is no header byte here: the file is a single short length
         // followed by the data.
         data = new byte[(stream = new DataInputStream(GameCanvas.getResourceStream(this.getClass(), "/" + name))).readShort()];
         stream.read(data);
      } catch (Exception e) {
      }

      return data;
   }

   final byte[] readDataBlock(int blockIndex) {
      // Block lookup in the resource named "4".
      return this.readBlock("4", blockIndex);
   }

   final void initMapNames() {
      this.mapNames = new String[]{"\u767e \u8349 \u8c37", "\u767e\u8349\u5c0f\u5f84", "\u767e \u8349 \u6da7", "\u53e4\u5893\u5165\u53e3", "\u53e4\u5893\u8c1c\u5883", "\u53e4\u5893\u8c1c\u5883", "\u53e4\u5893\u8c1c\u5883", "\u53e4\u5893\u8c1c\u5883", "\u4e3b \u5893 \u5ba4", "\u4e1c\u90ca\u5c0f\u8def", "\u4e1c\u90ca\u9759\u5cad", "\u5df4\u5c71\u5893\u9053", "\u6c34 \u9053 \u524d", "\u6c34\u9053\u66f2\u5f84", "\u6c34\u9053\u56de\u5eca", "\u5927\u79b9\u6c34\u9053", "\u8001\u5b85\u95e8\u53e3", "\u8001\u5b85\u901a\u5e7d", "\u5e03 \u6599 \u5e97", "\u65c5  \u9986", "\u6c11  \u5b85", "\u94c1\u5320\u94fa", "\u4ed9\u9038\u5c45\u5185", "\u6768  \u5b85", "\u836f  \u5e97", "\u8001 \u5b85 \u5185", "\u8fde  \u5e9c", "\u6c34\u9053\u4f20\u9001", "\u6cd7 \u6c34 \u9547", "\u6cd7\u6c34\u9547\u897f", "\u6cd7\u6c34\u4e1c\u90ca", "\u79d8\u9053\u4e00\u5c42", "\u79d8\u9053\u4e8c\u5c42", "\u79d8\u9053\u4e09\u5c42", "\u79d8\u9053\u56db\u5c42", "\u571f \u5730 \u5e99", "\u5e99  \u5802", "\u571f\u5730\u5e99\u524d", "\u4e91\u95f4\u5c0f\u5f84", "\u4ed9 \u4eba \u8def", "\u4ed9  \u5c71", "\u4ed9\u5c9b\u4f20\u9001", "\u4ed9 \u9038 \u6751", "\u4ed9 \u9038 \u5c45", "\u6843  \u6797", "\u6843\u82b1\u5c0f\u8def", "\u91ce\u5916\u5c71\u8def", "\u6cd7\u6c34\u897f\u90ca", "\u9634 \u9633 \u9053", "\u901a \u5e7d \u5f84", "\u5deb  \u5c71", "\u5996 \u9b54 \u9053", "\u5e7d \u51a5 \u6751", "\u5343\u56de\u4e00\u5c42", "\u5343\u56de\u4e8c\u5c42", "\u5343\u56de\u4e09\u5c42", "\u5343\u56de\u56db\u5c42", "\u5343\u56de\u4e94\u5c42", "\u5343\u56de\u516d\u5c42", "\u5730  \u7262", "\u5206\u5c94\u8def\u53e3", "\u5948\u4f55\u6865\u4e00", "\u5948\u4f55\u6865\u4e8c", "\u5f80 \u751f \u9053", "\u6cd7\u6c34\u5357\u90ca", "\u5357\u90ca\u91ce\u5916", "\u5357\u90ca\u6843\u6797", "\u6843 \u6e90 \u8def", "\u6843\u82b1\u6797\u524d", "\u9a90\u9aa5\u5e7b\u9a7f", "\u68a6  \u5883"};

      // Besides setting the map names, this clears all seven inventory lists.
      for(byte i = (byte)(this.itemLists.length - 1); i >= 0; --i) {
         this.itemLists[i].removeAllElements();
      }

   }

   // 0: both soft keys, 1: left only, 2: right only
   final void drawSoftKeys(int mode) {
      if(GameCanvas.shouldSkipPaint()) {
         return;
      }

      switch(mode) {
         // Mode 0 falls through into case 2, drawing the left key and then the right key. Mode 1
         // returns after the left key only.
         case 0:
            graphics.drawImage(this.canvas.softKeyImages[0], 0, 191, 20);
         case 2:
            graphics.drawImage(this.canvas.softKeyImages[1], 176, 191, 24);
            break;
         case 1:
            graphics.drawImage(this.canvas.softKeyImages[0], 0, 191, 20);
            return;
         default:
            break;
      }
   }

   static int randomValue(int bound) {
      return GameCanvas.random(bound);
   }

   private boolean isConfirmKey() {
      // 53 is the MIDP key code for the 5 key; the other two are the negative device codes
      // accepted alongside it.
      if(this.keyCode != -6 && this.keyCode != 53 && this.keyCode != -5) {
         return false;
      } else {
         return true;
      }
   }

   final void loadCommandImages() {
      this.commandImage = null;
      this.commandImage = GameCanvas.loadImage("/war/zhiling1.png");
      this.commandIcons = null;
      this.commandIcons = new Image[7];

      for(int i = 0; i < this.commandIcons.length; ++i) {
         this.commandIcons[i] = GameCanvas.loadImage("/zhiling/" + i + ".png");
      }

   }

   private void drawStatBar(int x, int y, int value, int max, int colorIndex, int width) {
      // The fill length is proportional; value 30 of max 120 over width 46 gives 11 pixels. max
      // must be nonzero or the division throws.
      int filled = value * width / max;
      graphics.setColor(150624);
      // A 4-pixel-high backing strip, slightly wider than the bar, with the fill drawn as two
      // 1-pixel lines in the pair of colours from barColors.
      graphics.fillRect(x - 1, y, width + 3, 4);
      graphics.setColor(this.barColors[colorIndex][0]);
      graphics.drawLine(x, y + 1, x + filled, y + 1);
      graphics.setColor(this.barColors[colorIndex][1]);
      graphics.drawLine(x, y + 2, x + filled, y + 2);
   }

   private void drawStats(int actor) {
      if(GameCanvas.shouldSkipPaint()) {
         return;
      }

      // Actor index 2 shows actor 0's stats.
      if(actor == 2) {
         actor = 0;
      }

      graphics.setColor(6948);

      for(int i = 0; i < 4; ++i) {
         graphics.drawString(this.statLabels[i], 94, 12 + i * 15, 20);
      }

      this.drawStatBar(112, 23, this.actorStats[actor][0], this.actorStats[actor][1], 0, 46);
      this.drawStatBar(112, 38, this.actorStats[actor][2], this.actorStats[actor][3], 1, 46);
      this.drawText(graphics, 116, 16, String.valueOf(this.actorStats[actor][0]) + "/" + String.valueOf(this.actorStats[actor][1]));
      this.drawText(graphics, 116, 31, String.valueOf(this.actorStats[actor][2]) + "/" + String.valueOf(this.actorStats[actor][3]));
      this.drawText(graphics, 120, 48, String.valueOf(this.actorStats[actor][4]));
      this.drawText(graphics, 120, 63, String.valueOf(this.actorStats[actor][5]));
   }

   final void drawFrame(int x, int y, int width, int height) {
      if(GameCanvas.shouldSkipPaint()) {
         return;
      }

      // The Nokia DirectGraphics wrapper is created once and reused, because plain Graphics cannot
      // flip or rotate the corner image.
      if(directGraphics == null) {
         directGraphics = DirectUtils.getDirectGraphics(graphics);
      }

      graphics.setColor(10799585);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(2111069);
      graphics.drawRect(x, y, width - 1, height - 1);
      graphics.setColor(0);
      graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
      graphics.setColor(10799585);
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      // one corner image, flipped and rotated for the other three corners
      graphics.drawImage(this.cornerImage, x, y + 15 + height - 22, 20);
      // Flag 8192 flips horizontally for the bottom-right corner, 16384 flips vertically for the
      // top-left, and 180 rotates for the top-right. Each is placed 8 pixels in from the right
      // edge where needed.
      directGraphics.drawImage(this.cornerImage, x + width - 8, y + 15 + height - 22, 20, 8192);
      directGraphics.drawImage(this.cornerImage, x, y, 20, 16384);
      directGraphics.drawImage(this.cornerImage, x + width - 8, y, 20, 180);
   }

   private void previousTarget() {
      --this.targetIndex;
      // Wraps within the inclusive range; with firstTarget 3 and targetCount 6, moving back from 3
      // lands on 5.
      if(this.targetIndex < this.firstTarget) {
         this.targetIndex = (byte)(this.targetCount - 1);
      }

   }

   private void nextTarget() {
      ++this.targetIndex;
      // Going forward from the last target (5 in the same example) wraps to firstTarget (3).
      if(this.targetIndex > (byte)(this.targetCount - 1)) {
         this.targetIndex = this.firstTarget;
      }

   }

   final void loadBuffImages() {
      this.buffImages = null;
      this.buffImages = new Image[5];

      for(int i = 0; i < this.buffImages.length; ++i) {
         this.buffImages[i] = GameCanvas.loadImage("/buff/" + i + ".png");
      }

      this.buffFrame = 0;
      this.debuffImage = GameCanvas.loadImage("/buff/debuff.png");
      byte[] data = this.loadBytes("/buff/debuff.data");
      // The offset is zeroed so the debuff data is read from its start. Modules are read before
      // frames from the same array, so this order must be kept.
      dataOffset = 0;
      this.debuffModules = this.readModules(data);
      this.debuffFrames = this.readFrames(data);
   }
}

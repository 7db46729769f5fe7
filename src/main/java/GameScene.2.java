/*
 * Draws two menu screens with the graphics context inherited from SpriteDrawer: a small options
 * box and a full-screen character status panel. Both take the highlighted row from menuIndex and
 * menuItems. The status panel finds the active character as battle.order[battle.index], and that
 * id picks the portrait, name, level, experience, stats and equipment images. Each screen paints
 * its background and frames first and then draws text and icons over them.
 */
import javax.microedition.lcdui.Image;

public final class GameScene extends SpriteDrawer {
   GameCanvas actor;
   Host battle;
   /**
    * Selected row. drawStatusPanel also uses it to index a three-entry hint array, so it must stay
    * below 3 there.
    */
   byte menuIndex;
   int gold = 0;
   String[] menuItems;
   byte pendingAction = -1;
   private Image[] effectImages;
   private Image coinImage;
   byte[] itemCodes;
   short[][] menuLayout;
   short[][][] menuFrames;
   Image frameImage;
   private boolean[] unlocked;
   private short hp;
   byte[] levels;
   /**
    * Read as each character's current experience and shown against expThreshold[levels[id]].
    */
   short[] damageTable;
   /**
    * Maps a character id to a portrait index in battle.sprites. A value of 1 also selects
    * arrowIcons[0].
    */
   byte[] levelTable;
   private int[] expThreshold;
   private Image[] arrowIcons;
   byte cameraY;
   byte pageFlag;
   /**
    * Equipment codes per character. Column 3 decides the image for the fourth slot.
    */
   short[][] equipItems;

   private void drawSkillMenu() {
      graphics.setColor(10799585);
      graphics.fillRect(32, 32, 110, 144);
      drawShortFrame(graphics, frameImage, menuLayout, menuFrames, 3, 88, 104, 0);

      for(int i = 0; i < this.menuItems.length; ++i) {
         if (i == this.menuIndex) {
            graphics.setColor(13627640);
         } else {
            graphics.setColor(8427182);
         }

         // Rows are 18 pixels apart, with item i's box starting at y 66 + 18i.
         graphics.fillRoundRect(50, 66 + i * 18, 76, 13, 2, 2);
         if (i == this.menuIndex) {
            graphics.setColor(150624);
         } else {
            graphics.setColor(6948);
         }

         graphics.drawString(this.menuItems[i], 88, 66 + i * 18, 17);
         // While the third entry is selected, a highlighted box, the bars and arrows labelled 4
         // and 6 are drawn over the row at y 102.
         if (this.menuIndex == 2) {
            graphics.setColor(13627640);
            graphics.fillRoundRect(50, 101, 76, 13, 2, 2);
            graphics.setColor(150624);

            // Bars: outlined when the flag is 0, filled otherwise
            for(int j = 0; j < this.actor.unlockFlags.length; ++j) {
               if (this.actor.unlockFlags[j] == 0) {
                  // Bar j sits at x 76 + 10j, with top 104 - j and height 10 + j, so every bar
                  // ends at y 114. For example, bar 2 spans y 102 to 114 at x 96.
                  graphics.drawRect(76 + j * 10, 107 - j - 3, 5, 10 + j);
               } else {
                  graphics.fillRect(76 + j * 10, 107 - j - 3, 5, 10 + j);
               }
            }

            this.drawSelectArrows(1, 55, 102, 120, 102);
            this.drawDigitText(graphics, 65, 104, String.valueOf(4));
            this.drawDigitText(graphics, 118, 104, String.valueOf(6));
         }
      }

   }

   private void drawStatusPanel() {
      graphics.setColor(10799585);
      graphics.fillRect(0, 0, 176, 208);
      drawShortFrame(graphics, frameImage, menuLayout, menuFrames, 0, 88, 104, 0);
      graphics.setColor(3894431);
      graphics.fillRoundRect(7, 7, 79, 93, 4, 4);
      graphics.setColor(7444132);
      graphics.fillRoundRect(8, 8, 77, 91, 4, 4);
      graphics.setColor(14612215);
      graphics.fillRoundRect(9, 9, 75, 54, 4, 4);
      graphics.setColor(3894393);
      graphics.fillRoundRect(10, 10, 73, 52, 4, 4);
      // The clip keeps the portrait, drawn from y -6, inside the inner box. The full-screen clip
      // is restored right after so later drawing is not cut off.
      graphics.setClip(10, 10, 73, 52);
      graphics.drawImage(this.battle.sprites[this.levelTable[this.battle.order[this.battle.index]]], 41, -6, 17);
      graphics.setClip(0, 0, 176, 208);
      // Left and right arrows are shown only when there is more than one character to switch
      // between.
      if (this.battle.order.length > 1) {
         this.drawSelectArrows(1, 16, 48, 78, 48);
         this.drawDigitText(graphics, 23, 51, String.valueOf(4));
         this.drawDigitText(graphics, 77, 51, String.valueOf(6));
      }

      for(int i = 0; i < this.menuItems.length; ++i) {
         if (i == this.menuIndex) {
            // Frame 21 follows menuIndex with the same 25-pixel spacing as the item text, so it
            // lands under the selected row.
            drawShortFrame(graphics, frameImage, menuLayout, menuFrames, 21, 34, 121 + this.menuIndex * 25, 0);
            graphics.setColor(150624);
         } else {
            graphics.setColor(6948);
         }

         graphics.drawString(this.menuItems[i], 19, 112 + i * 25, 20);
      }

      // Vertical arrows labelled 2 and 8 mark up and down movement through the items.
      this.drawSelectArrows(0, 33, 99, 33, 174);
      this.drawDigitText(graphics, 36, 101, String.valueOf(2));
      this.drawDigitText(graphics, 35, 174, String.valueOf(8));
      graphics.drawImage(this.coinImage, 12, 96, 36);
      this.drawDigitText(graphics, 48, 86, String.valueOf(this.gold));
      if (this.levelTable[this.battle.order[this.battle.index]] == 1) {
         graphics.drawImage(this.arrowIcons[0], 136, 54, 20);
      } else {
         graphics.drawImage(this.arrowIcons[1], 136, 54, 20);
      }

      graphics.setColor(0);
      graphics.drawString(this.battle.names[this.battle.order[this.battle.index]], 16, 80, 36);
      // Character id 2 reads its level and experience from slot 0 of levels and damageTable.
      if (this.battle.order[this.battle.index] == 2) {
         graphics.drawString(new StringBuffer().append(this.levels[0]).append(" 级").toString(), 76, 80, 40);
      } else {
         graphics.drawString(new StringBuffer().append(this.levels[this.battle.order[this.battle.index]]).append(" 级").toString(), 76, 80, 40);
      }

      graphics.drawString("经验", 94, 86, 36);
      if (this.battle.order[this.battle.index] == 2) {
         this.drawStatBar(94, 90, this.damageTable[0], this.expThreshold[this.levels[0]], 1, 70);
         this.drawDigitText(graphics, 108, 88, new StringBuffer().append(String.valueOf(this.damageTable[0])).append("/").append(String.valueOf(this.expThreshold[this.levels[0]])).toString());
      } else {
         this.drawStatBar(94, 90, this.damageTable[this.battle.order[this.battle.index]], this.expThreshold[this.levels[this.battle.order[this.battle.index]]], 1, 70);
         this.drawDigitText(graphics, 108, 88, new StringBuffer().append(String.valueOf(this.damageTable[this.battle.order[this.battle.index]])).append("/").append(String.valueOf(this.expThreshold[this.levels[this.battle.order[this.battle.index]]])).toString());
      }

      this.drawStats(this.battle.order[this.battle.index]);
      // Image indices of the four equipment slots per character; the last slot depends on the equipped item
      byte[][] slotImages = new byte[][]{{0, 2, 4, 6}, {1, 3, 5, 6}, {0, 2, 4, 6}};

      for(int slot = 0; slot < slotImages[0].length; ++slot) {
         for(int j = 0; j < this.battle.order.length; ++j) {
            // Rewrites every entry of battle.order equal to 2 to 0. The change stays in battle
            // after drawing, and the id 2 checks above this loop only see 2 before the first
            // rewrite.
            if (this.battle.order[j] == 2) {
               this.battle.order[j] = 0;
            }
         }

         // Code 32 gives image 7 and code 33 gives image 8. Any other code falls back to image 6.
         if (this.equipItems[this.battle.order[this.battle.index]][3] == 32) {
            slotImages[this.battle.order[this.battle.index]][3] = 7;
         } else if (this.equipItems[this.battle.order[this.battle.index]][3] == 33) {
            slotImages[this.battle.order[this.battle.index]][3] = 8;
         } else {
            slotImages[this.battle.order[this.battle.index]][3] = 6;
         }

         // Slots are 19 pixels apart, so the four images start at y 104, 123, 142 and 161.
         graphics.drawImage(this.effectImages[slotImages[this.battle.order[this.battle.index]][slot]], 60, 104 + slot * 19, 20);
      }

      graphics.setColor(6948);
      String[] hints = new String[]{"5键换装，右键返回", "5键使用道具，右键返回", "5键施法，右键返回"};
      // The hint text is chosen by menuIndex, which pairs each menu row with its own key
      // instructions.
      graphics.drawString(hints[this.menuIndex], 88, 186, 17);
   }

}

/*
 * Draws the hero's attribute panel and lets the player browse it and spend unspent stat points.
 * drawPanel asks resources.layout for each widget's position by layout id and draws hero values
 * read from the shared game object. Some of those values are derived from hero tables and the
 * equipped weapon's data cells, and drawPanel also clamps current HP and the attrs[4]/attrs[6]
 * pair to their maxima. handleKey changes mode, selected and hero fields, then sets bit 1 of
 * game.dirtyFlags, which drawPanel clears to 0 after a full draw. scrollOffset and scrollTimer are
 * shared by both methods, and handleKey zeroes them whenever the mode or selection changes so a
 * new description starts at its top.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Attribute screen with two modes. Mode 0 moves between panels; mode 1 moves among the four
 * attribute slots (selected 0..3) and spends or resets points. hero.statPoints holds the unspent points,
 * and attrPoints records how many were spent on each slot so the reset can undo them.
 */
public final class AttributeScreen extends BaseScreen {
   /**
    * Pixel amount subtracted from every description line's y, so the text moves up under the clip;
    * it grows by one per counted step and returns to 0 once the last lines have come into view.
    */
   private short scrollOffset = 0;
   /**
    * Counts steps while a long description is shown; the offset advances only while this is in
    * (lineHeight, 2 * lineHeight], so each cycle is a pause followed by a one-line move. With
    * lineHeight 12, steps 1..12 pause, steps 13..24 move 12 pixels and step 25 restarts the count.
    */
   private short scrollTimer = 0;
   /**
    * One description per attribute slot, split from texts[17] at newlines and indexed by selected,
    * so that text needs at least four lines.
    */
   private String[] textLines;
   /**
    * Wrapped lines of the current slot's description, rebuilt on every mode 1 draw; the
    * one-element start keeps the length checks defined before the first wrap.
    */
   private String[] visibleLines = new String[]{""};
   /**
    * Indexed by GameLevel.scriptCounters[30], so that value must stay within 0..14.
    */
   private String[] rankNames = new String[]{"从九品副尉", "九品仁勇校尉", "从八品团练副使", "八品修武郎", "从七品右武郎", "七品云骑尉", "从六品将作", "六品骁骑尉", "从五品游击将军", "五品上骑都尉", "四品忠武将军", "三品上护军", "二品镇国大将军", "正二品浑天侯", "一品骠骑大将军"};

   /**
    * resources must be assigned before the split, because the description text is read through
    * this.resources.
    */
   public AttributeScreen(GameLevel level) {
      super(level);
      this.resources = level.resources;
      this.textLines = DataReader.split(this.resources.texts[17], '\n');
   }

   /**
    * Draws every widget in a fixed order, using [0] and [1] of each array returned by layout as
    * the x and y; each call passes the screen centre, the current page and a layout id.
    */
   final void drawPanel(Graphics graphics) {
      this.drawFrame(graphics, this.currentPage, 0);
      short[] area = null;
      int bonus = 0;
      this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 2);
      bonus = 0;
      this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 3);
      short[] rect;
      // panelTop is the y of layout id 4; the icon sheet is drawn at the screen's horizontal
      // centre at that height, and anchor 17 is HCENTER | TOP in MIDP Graphics.
      short panelTop = (rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 4))[1];
      this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 5);
      this.resources.draw(graphics, this.resources.iconSheet, DataReader.screenWidth / 2, panelTop, 17, -1, null);
      short[] slot = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 33);
      graphics.setColor(0);
      // The rank name is drawn in black beside layout id 33, indexed by scriptCounters[30].
      graphics.drawString(this.rankNames[this.game.scriptCounters[30]], slot[0] + 16, slot[1] - 3, 0);
      // leftX is the x of layout id 6; it is reused further down to place icons 22 and 23 on the
      // stat-points row.
      short leftX = (rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 6))[0];
      this.resources.draw(graphics, this.resources.uiImage, rect[0] + 5, rect[1], 16, 0, null);
      this.drawText(graphics, rect[0] + 37, rect[1] + 2, (new StringBuffer()).append(this.game.hero.attrs[25]).toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 9);
      this.resources.draw(graphics, this.resources.uiImage, rect[0] + 5, rect[1], 16, 1, null);
      // Integer percentage of experience; 450 of 1000 shows 45%. expProgress[1] must not be zero.
      this.drawText(graphics, rect[0] + 37, rect[1] + 2, (new StringBuffer()).append(this.game.hero.expProgress[0] * 100 / this.game.hero.expProgress[1]).append("%").toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 7);
      this.resources.draw(graphics, this.resources.uiImage, rect[0] + 5, rect[1], 16, 2, null);
      // The fill is 35 pixels at full HP, scaled by current over maximum; 30 of 120 gives 35 * 30
      // / 120 = 8. hp[1] must not be zero.
      int hpWidth = 35 * this.game.hero.hp[0] / this.game.hero.hp[1];
      graphics.setColor(0);
      // A 36 x 4 outline, with the fill starting one pixel inside it; 16711680 is 0xFF0000, red.
      graphics.drawRect(rect[0] + 17, rect[1] + 2, 36, 4);
      graphics.setColor(16711680);
      graphics.fillRect(rect[0] + 18, rect[1] + 3, hpWidth, 3);
      // Drawing also writes hero state: current HP is lowered to the maximum, so the number shown
      // next is the clamped value.
      if (this.game.hero.hp[0] > this.game.hero.hp[1]) {
         this.game.hero.hp[0] = this.game.hero.hp[1];
      }

      this.drawText(graphics, rect[0] + 55, rect[1] + 2, (new StringBuffer()).append(this.game.hero.hp[0]).append("/").append(this.game.hero.hp[1]).toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 8);
      this.resources.draw(graphics, this.resources.uiImage, rect[0] + 5, rect[1], 16, 3, null);
      // Same bar as HP, but for attrs[4] over attrs[6], filled with 255 (0x0000FF, blue); attrs[6]
      // must not be zero.
      int mpWidth = 35 * this.game.hero.attrs[4] / this.game.hero.attrs[6];
      graphics.setColor(0);
      graphics.drawRect(rect[0] + 17, rect[1] + 2, 36, 4);
      graphics.setColor(255);
      graphics.fillRect(rect[0] + 18, rect[1] + 3, mpWidth, 3);
      if (this.game.hero.attrs[4] > this.game.hero.attrs[6]) {
         this.game.hero.attrs[4] = this.game.hero.attrs[6];
      }

      this.drawText(graphics, rect[0] + 55, rect[1] + 2, (new StringBuffer()).append(this.game.hero.attrs[4]).append("/").append(this.game.hero.attrs[6]).toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 10);
      // Rows 10 to 13 show attrs[7], attrs[8], attrs[9] and attrs[24], the same four values that
      // slots 0 to 3 raise in handleKey.
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 4, null);
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer()).append(this.game.hero.attrs[7]).toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 11);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 5, null);
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer()).append(this.game.hero.attrs[8]).toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 12);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 6, null);
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer()).append(this.game.hero.attrs[9]).toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 13);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 7, null);
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer()).append(this.game.hero.attrs[24]).toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 19);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 8, null);
      // (attrs[23] + 2 * attrs[7]) scaled by 2% per level of table[8][1]. With 30, 10 and 5
      // this is (30 + 20) * 110 / 100 = 55.
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer()).append((this.game.hero.attrs[23] + (this.game.hero.attrs[7] << 1)) * (100 + (this.game.hero.table[8][1] << 1)) / 100).toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 20);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 9, null);
      // The sum of three stats, raised 2% per level of table[11][1]. For 20 + 15 + 15 at
      // level 0 it shows 50.
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer()).append((this.game.hero.attrs[12] + this.game.hero.attrs[8] + this.game.hero.attrs[9]) * (100 + (this.game.hero.table[11][1] << 1)) / 100).toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 21);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 2, null);
      // Rows 21 and 22 show hp[1] and attrs[6], the maxima that spending in slots 2 and 3 raises
      // by 5 per point.
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer()).append(this.game.hero.hp[1]).toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 22);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 3, null);
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer()).append(this.game.hero.attrs[6]).toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 23);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 10, null);
      // bonus from the equipped weapon, if any
      bonus = 0;
      // The weapon bonus is only looked up when equipSlots[0][4] is positive, and it is used only if
      // it is positive. The column differs per stat (6, 9, 8, 7 and 5 below).
      if (this.game.hero.equipSlots[0][4] > 0 && DataReader.readCell(this.resources.weaponData, this.game.hero.equipSlots[0][4] + this.game.hero.equipOffset - 1, 6, 0, null, false) > 0) {
         bonus = DataReader.readCell(this.resources.weaponData, this.game.hero.equipSlots[0][4] + this.game.hero.equipOffset - 1, 6, 0, null, false);
      }

      // attrs[8] / 28 and attrs[24] / 14 truncate, so 55 in attrs[8] adds only 1.
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer(String.valueOf(this.game.hero.level + this.game.hero.attrs[8] / 28 + this.game.hero.attrs[24] / 14 + this.game.hero.statusTimers[0] + (this.game.hero.table[7][1] << 1) + bonus))).append("%").toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 24);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 16, null);
      // A base of 85% plus 2% per level of table[9][1].
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer()).append(85 + (this.game.hero.table[9][1] << 1)).append("%").toString(), 14);
      // bonus is reset before each lookup so a cell read for one row never carries into the next;
      // the weapon row is equipSlots[0][4] + equipOffset - 1.
      bonus = 0;
      if (this.game.hero.equipSlots[0][4] > 0 && DataReader.readCell(this.resources.weaponData, this.game.hero.equipSlots[0][4] + this.game.hero.equipOffset - 1, 9, 0, null, false) > 0) {
         bonus = DataReader.readCell(this.resources.weaponData, this.game.hero.equipSlots[0][4] + this.game.hero.equipOffset - 1, 9, 0, null, false);
      }

      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 25);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 11, null);
      // With statusTimers[1] 4, table[10][1] 1, a weapon cell of 3 and attrs[8] 60, this shows 4 +
      // 2 + 3 + 2 = 11%.
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer(String.valueOf(this.game.hero.statusTimers[1] + (this.game.hero.table[10][1] << 1) + bonus + this.game.hero.attrs[8] / 28))).append("%").toString(), 14);
      bonus = 0;
      if (this.game.hero.equipSlots[0][4] > 0 && DataReader.readCell(this.resources.weaponData, this.game.hero.equipSlots[0][4] + this.game.hero.equipOffset - 1, 8, 0, null, false) > 0) {
         bonus = DataReader.readCell(this.resources.weaponData, this.game.hero.equipSlots[0][4] + this.game.hero.equipOffset - 1, 8, 0, null, false);
      }

      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 26);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 24, null);
      // The sum of statusTimers[5], twice table[12][1] and column 8 of the weapon row.
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer(String.valueOf(this.game.hero.statusTimers[5] + (this.game.hero.table[12][1] << 1) + bonus))).append("%").toString(), 14);
      bonus = 0;
      if (this.game.hero.equipSlots[0][4] > 0 && DataReader.readCell(this.resources.weaponData, this.game.hero.equipSlots[0][4] + this.game.hero.equipOffset - 1, 7, 0, null, false) > 0) {
         bonus = DataReader.readCell(this.resources.weaponData, this.game.hero.equipSlots[0][4] + this.game.hero.equipOffset - 1, 7, 0, null, false);
      }

      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 27);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 15, null);
      // Only statusTimers[4] and column 7 of the weapon row; no table level is added here.
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer(String.valueOf(this.game.hero.statusTimers[4] + bonus))).append("%").toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 28);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 17, null);
      // The sum of statusTimers[2] and twice table[6][1]; no weapon cell is read for this row.
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer(String.valueOf(this.game.hero.statusTimers[2] + (this.game.hero.table[6][1] << 1)))).append("%").toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 29);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 18, null);
      bonus = 0;
      if (this.game.hero.equipSlots[0][4] > 0 && DataReader.readCell(this.resources.weaponData, this.game.hero.equipSlots[0][4] + this.game.hero.equipOffset - 1, 5, 0, null, false) > 0) {
         bonus = DataReader.readCell(this.resources.weaponData, this.game.hero.equipSlots[0][4] + this.game.hero.equipOffset - 1, 5, 0, null, false);
      }

      // Uses column 5 of the weapon row, looked up just above, plus statusTimers[3] and twice
      // table[13][1].
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer(String.valueOf(this.game.hero.statusTimers[3] + (this.game.hero.table[13][1] << 1) + bonus))).append("%").toString(), 14);
      rect = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 14);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 19, null);
      this.resources.draw(graphics, this.resources.uiImage, rect[0], rect[1], 16, 20, null);
      // The unspent point count that handleKey lowers on each spend and raises on a reset.
      this.drawText(graphics, rect[0] + 25, rect[1] + 2, (new StringBuffer()).append(this.game.hero.statPoints).toString(), 14);
      this.resources.draw(graphics, this.resources.uiImage, leftX + 5, rect[1], 16, 22, null);
      this.resources.draw(graphics, this.resources.uiImage, leftX + 5, rect[1], 16, 23, null);

      // Layout ids 15..18 are the four attribute slots, matching selected 0..3 in handleKey. Icon
      // 13 marks them while points remain unspent, and icon 14 otherwise.
      for(int slotIndex = 0; slotIndex < 4; ++slotIndex) {
         slot = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, slotIndex + 15);
         if (this.game.hero.statPoints > 0) {
            this.resources.draw(graphics, this.resources.uiImage, slot[0], slot[1], 16, 13, null);
         } else {
            this.resources.draw(graphics, this.resources.uiImage, slot[0], slot[1], 16, 14, null);
         }
      }

      // The cursor is placed at layout id 15 + selected, so it lines up with the slot icons drawn
      // in the loop above.
      area = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 15 + this.selected);
      short cursorLeft = area[0];
      short cursorTop = area[1];
      // The cursor shows only in mode 1, and only when layout gave neither coordinate as -1.
      if (cursorLeft != -1 && cursorTop != -1 && this.mode == 1) {
         // small bouncing offset for the selection cursor
         int wobble = this.game.counters[0] / 2 % 3 + 1;
         this.resources.draw(graphics, this.resources.uiImage, cursorLeft + wobble, cursorTop + wobble, 5, 2, null);
      }

      // The description box spans from layout id 31 (its left and top) to layout id 32 (its right
      // and bottom); the clip keeps text 2 pixels inside it.
      area = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 31);
      short textLeft = area[0];
      int textTop = area[1];
      area = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 32);
      this.resources.draw(graphics, this.resources.iconSheet, DataReader.screenWidth / 2, textTop, 17, -1, null);
      graphics.setClip(textLeft + 2, textTop + 2, area[0] - textLeft - 4, area[1] - textTop - 2);
      int lineIndex;
      if (this.mode == 1) {
         // Wraps the selected slot's description to the box width less 10 pixels, so it needs
         // textLines[selected] to exist.
         this.visibleLines = this.resources.wrapText(this.textLines[this.selected], area[0] - textLeft - 10, false, 0, true);
         // lineLimit is the box height in pixels and serves only as a loop bound; the break on
         // visibleLines.length normally ends the loop first.
         int lineLimit = area[1] - textTop;
         // Starts the text so that two lines sit centred in the box; a 40-pixel box with
         // lineHeight 12 gives (40 - 24) / 2 + 2 = 10.
         int lineY = (area[1] - textTop - (this.resources.lineHeight << 1)) / 2 + 2;

         for(int line = 0; line < lineLimit; ++line) {
            lineIndex = line;
            if (line >= this.visibleLines.length) {
               break;
            }

            // Each line starts 6 pixels right of the box's centred left edge, and its y is lowered
            // by scrollOffset so later lines scroll up into view.
            DataReader.drawText(this.visibleLines[lineIndex], DataReader.screenWidth / 2 - (area[0] - textLeft) / 2 + 5 + 1, textTop + lineY - this.scrollOffset, graphics, 0, 13669736, 20);
            lineY += this.resources.lineHeight;
         }

         // scroll the description one line at a time when it is longer than two lines
         if (this.visibleLines.length > 2 && this.tick == 0) {
            ++this.scrollTimer;
            if (this.scrollTimer > this.resources.lineHeight) {
               if (this.scrollTimer <= this.resources.lineHeight << 1) {
                  ++this.scrollOffset;
               } else {
                  this.scrollTimer = 0;
               }
            }

            // Restarts once the offset passes (lines - 2) * lineHeight; for 4 lines of 12 pixels
            // the limit is 24, so the step to offset 25 resets both counters.
            if (this.scrollOffset > (this.visibleLines.length - 2) * this.resources.lineHeight) {
               this.scrollTimer = 0;
               this.scrollOffset = 0;
            }
         }
      }

      area = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, this.currentPage, 1);
      this.drawKeyHints(graphics, DataReader.screenWidth - area[0], area[1], 3);
      // A finished draw clears the flags that handleKey sets.
      this.game.dirtyFlags = 0;
   }

   /**
    * Key codes 48 to 56 are the MIDP keypad digits '0' to '8'; the negative codes are device key
    * codes. Every path except closing the screen ends by resetting the page and marking the screen
    * dirty.
    */
   final void handleKey(int key) {
      switch(key) {
      // In mode 1 this goes back to panel mode with slot 0 selected; in mode 0 it closes the
      // screen and returns before the shared tail below.
      case -7:
         if (this.mode == 1) {
            this.scrollOffset = 0;
            this.scrollTimer = 0;
            this.mode = 0;
            this.selected = 0;
            this.resources.refresh();
            break;
         } else {
            this.scrollOffset = 0;
            this.scrollTimer = 0;
            this.game.hideView = false;
            this.close();
            return;
         }
      // Resetting works only in slot mode, and the gold check comes after the player confirms.
      case 48:
         // pay to take back all spent attribute points
         if (this.mode != 0) {
            ChoiceDialog dialog = ChoiceDialog.get(this.game);
            if (dialog.confirm("是否花费10000金重置属性点数？", 0)) {
               // Cash is taken before the refund; with too little, nothing is changed.
               if (this.game.hero.cash >= 10000) {
                  this.game.hero.cash -= 10000;
                  int total = 0;

                  // Each case must undo exactly what the spend below added for the same
                  // slot, including the +5 to the maxima for slots 2 and 3.
                  for(int index = 0; index < this.game.hero.attrPoints.length; ++index) {
                     switch(index) {
                     case 0:
                        this.game.hero.attrs[7] -= this.game.hero.attrPoints[index];
                        break;
                     case 1:
                        this.game.hero.attrs[8] -= this.game.hero.attrPoints[index];
                        break;
                     case 2:
                        this.game.hero.attrs[9] -= this.game.hero.attrPoints[index];
                        this.game.hero.hp[1] -= 5 * this.game.hero.attrPoints[index];
                        break;
                     case 3:
                        this.game.hero.attrs[24] -= this.game.hero.attrPoints[index];
                        this.game.hero.attrs[6] -= 5 * this.game.hero.attrPoints[index];
                     }

                     // total collects every spent point; attrPoints {3, 0, 2, 1} lowers attrs[7]
                     // by 3, attrs[9] by 2 and hp[1] by 10, lowers attrs[24] by 1 and attrs[6] by
                     // 5, and returns 6 points.
                     total += this.game.hero.attrPoints[index];
                  }

                  this.game.hero.statPoints += total;

                  // Zeroing the records keeps a later reset from refunding the same points twice.
                  for(int index = 0; index < this.game.hero.attrPoints.length; ++index) {
                     this.game.hero.attrPoints[index] = 0;
                  }

                  ChoiceDialog.get(this.game).show("属性点已全部归还，请重新分配属性", null, 2);
               } else {
                  ChoiceDialog.get(this.game).show("金钱不足", null, 2);
               }
            }
         }

         this.resources.refresh();
         break;
      // In mode 0 this enters slot mode with the selection kept; in mode 1 it spends one point on
      // the selected slot, and does nothing when no points are left.
      case -6:
      case -5:
      case 53:
         if (this.mode == 0) {
            this.scrollOffset = 0;
            this.scrollTimer = 0;
            this.mode = 1;
         } else if (this.game.hero.statPoints > 0) {
            // Each case adds 1 to its stat and to attrPoints for that slot, which is what the
            // reset reverses.
            switch(this.selected) {
            case 0:
               ++this.game.hero.attrs[7];
               ++this.game.hero.attrPoints[0];
               --this.game.hero.statPoints;
               break;
            case 1:
               ++this.game.hero.attrs[8];
               ++this.game.hero.attrPoints[1];
               --this.game.hero.statPoints;
               break;
            case 2:
               ++this.game.hero.attrs[9];
               ++this.game.hero.attrPoints[2];
               --this.game.hero.statPoints;
               // Each point in this slot also raises hp[1] by 5, which the reset
               // subtracts as 5 * attrPoints[2].
               this.game.hero.hp[1] += 5;
               break;
            case 3:
               ++this.game.hero.attrs[24];
               ++this.game.hero.attrPoints[3];
               --this.game.hero.statPoints;
               // Each point here also raises attrs[6] by 5, which the reset subtracts as 5 *
               // attrPoints[3].
               this.game.hero.attrs[6] += 5;
            }
         }

         this.resources.refresh();
         break;
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
         // In panel mode the left and right keys turn the page and the down keys enter slot mode;
         // 50 and -1 only refresh.
         if (this.mode == 0) {
            if (key == -4 || key == -3 || key == 52 || key == 54) {
               this.turnPage(key, this.currentPage);
            }

            if (key == -2 || key == 56) {
               this.scrollOffset = 0;
               this.scrollTimer = 0;
               this.mode = 1;
            }
         } else {
            this.scrollOffset = 0;
            this.scrollTimer = 0;
            // The new slot comes from DataReader.stepIndex over 4 slots, and scrolling is reset so
            // the new description starts at its first line.
            this.selected = (byte)DataReader.stepIndex(this.selected, 4, key, 2);
         }

         this.resources.refresh();
         break;
      default:
         break;
      }

      // Runs after every key except the close path; drawPanel clears the bit set here once it has
      // drawn.
      this.currentPage = 0;
      this.game.dirtyFlags |= 1;
   }
}

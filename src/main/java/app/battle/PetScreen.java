/*
 * Draws the pet page and handles its keys. paint reads each region from resources.layoutTable for
 * currentPage, anchored at the screen centre, and draws the pet's stats, the call-out toggle, the
 * four plus buttons, the free-point count and the ten soul slots there. It puts one bouncing
 * marker on whichever control mode, cursor and row or lineOffset select. keyPressed changes those
 * focus fields and the hero's pet fields (petCalledOut, petFreePoints, petSpentPoints) along with
 * the pet's attrs and hp. After each key that leaves the screen open, it calls resources.refresh,
 * sets currentPage to 6 and sets dirty bit 1, so paint redraws from the new state. The hero's
 * joinedParty must be set before focus can enter mode 1.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Pet page with two focus areas in mode 1. Cursor 0 is a five-row column: row 0 calls the pet out
 * or back and rows 1 to 4 spend points. Cursor 1 is a 5 by 2 grid of ten soul slots. Key 48
 * refunds spent points for 10000 gold.
 */
public final class PetScreen extends BaseScreen {
   /**
    * Indexed by lineOffset (0 to 9) and drawn under the grid for the focused slot, but only once
    * that soul's table row marks it as obtained.
    */
   private String[] soulNames;

   public PetScreen(GameLevel level) {
      super(level);
      // Order matches the grid: slot i draws icon i + 8 and checks pet.table[i + 14].
      this.soulNames = new String[]{"忠魂", "孝魂", "仁魂", "义魂", "礼魂", "智魂", "信魂", "悌魂", "忍魂", "勇魂"};
      this.resources = level.resources;
      this.gridSize[2] = 15;
      this.gridSize[1] = 2;
      this.gridSize[0] = 10;
      // 10 by 2 gives 20, and the back key restores this value when leaving mode 1.
      this.lastIndex = (short)(this.gridSize[0] * this.gridSize[1]);
   }

   /**
    * Each region comes from resources.layout with the screen centre as its anchor, so the page
    * follows the screen size. Each value is drawn as text at a fixed offset to the right of its
    * icon.
    */
   final void paint(Graphics graphics) {
      this.drawFrame(graphics, currentPage, 0);
      Object image = null;
      int x0 = 0;
      int y0 = 0;
      this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 2);
      int x1 = 0;
      int y1 = 0;
      this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 3);
      short[] box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 4);
      short titleY = box[1];
      this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 5);
      // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the title icon sits centred on the screen
      // at region 4's y.
      this.resources.draw(graphics, this.resources.iconSheet, DataReader.screenWidth / 2, titleY, 17, -1, null);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 10);
      short portraitX = box[0];
      short portraitY = box[1];
      this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 11);
      // The portrait is frame 11 of layoutTable, drawn 5 px right of and 10 px above region 10's
      // point.
      this.resources.draw(graphics, this.resources.layoutTable, portraitX + 5, portraitY - 10, 11, 1, null);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 12);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 0, null);
      // This row shows the hero's attrs[25], not the pet's.
      drawText(graphics, box[0] + 37, box[1] + 2, this.game.hero.attrs[25] + "", 14);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 13);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 8, null);
      // Shows attrs[10] plus twice attrs[7]: 30 and 12 give 54.
      drawText(graphics, box[0] + 30, box[1] + 2, this.game.pet.attrs[10] + (this.game.pet.attrs[7] << 1) + "", 14);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 14);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 9, null);
      // Sums three pet attributes: attrs[12] 20, attrs[8] 6 and attrs[9] 4 show "30".
      drawText(graphics, box[0] + 30, box[1] + 2, this.game.pet.attrs[12] + this.game.pet.attrs[8] + this.game.pet.attrs[9] + "", 14);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 15);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 10, null);
      // Integer divisions apply. Level 5, attrs[8] 56, attrs[24] 30 and statusTimers[0] 1 show 5 +
      // 2 + 2 + 1 = "10%".
      drawText(graphics, box[0] + 30, box[1] + 2, this.game.pet.level + this.game.pet.attrs[8] / 28 + this.game.pet.attrs[24] / 14 + this.game.pet.statusTimers[0] + "%", 14);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 16);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 11, null);
      // statusTimers[1] 3 and attrs[8] 56 show 3 + 2 = "5%".
      drawText(graphics, box[0] + 30, box[1] + 2, this.game.pet.statusTimers[1] + this.game.pet.attrs[8] / 28 + "%", 14);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 17);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 2, null);
      // Row 3's spend raises this maximum by 5 per point, and the reset takes it back down.
      drawText(graphics, box[0] + 20, box[1] + 2, this.game.pet.hp[1] + "", 14);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 18);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 4, null);
      // Regions 18 to 21 show the raw attrs[7], [8], [9] and [24], the same four values that rows
      // 1 to 4 raise.
      drawText(graphics, box[0] + 35, box[1] + 2, this.game.pet.attrs[7] + "", 14);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 19);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 5, null);
      drawText(graphics, box[0] + 35, box[1] + 2, this.game.pet.attrs[8] + "", 14);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 20);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 6, null);
      drawText(graphics, box[0] + 35, box[1] + 2, this.game.pet.attrs[9] + "", 14);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 21);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 7, null);
      drawText(graphics, box[0] + 35, box[1] + 2, this.game.pet.attrs[24] + "", 14);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 22);
      graphics.setColor(0);
      // The toggle shows frame 27 while the pet is put away and frame 28 while it is out.
      if(!this.game.hero.petCalledOut) {
         this.resources.draw(graphics, this.resources.uiImage, box[0] - 15, box[1], 16, 27, null);
      } else {
         this.resources.draw(graphics, this.resources.uiImage, box[0] - 15, box[1], 16, 28, null);
      }

      for(int i = 0; i < 4; ++i) {
         box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, i + 23);
         // The four plus buttons look enabled only while free points remain.
         if(this.game.hero.petFreePoints > 0) {
            this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 13, null);
         } else {
            this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 14, null);
         }
      }

      // The free-points box is two frames drawn over each other at region 28, with the count
      // beside it.
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 27);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 22, null);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 23, null);
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 28);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 19, null);
      this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 16, 20, null);
      drawText(graphics, box[0] + 25, box[1] + 2, this.game.hero.petFreePoints + "", 14);
      // Row 0 maps to region 22, the call-out toggle, and rows 1 to 4 map to the plus buttons in
      // regions 23 to 26.
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, this.row + 22);
      short markX = box[0];
      short markY = box[1];
      // A region of -1 on either axis draws no marker. This marker shows only while focus is on
      // the column (cursor 0).
      if(markX != -1 && markY != -1 && mode == 1 && cursor == 0) {
         // The offset cycles 1, 2, 3, changing every two counts of counters[0]. At 7 it is 7 / 2 =
         // 3, 3 % 3 = 0, giving 1; at 4 it is 2 % 3 + 1 = 3.
         int bounce = this.game.counters[0] / 2 % 3 + 1;
         this.resources.draw(graphics, this.resources.uiImage, markX + bounce, markY + bounce, 5, 2, null);
      }

      // Slot i uses region 29 + i. Frame 29 is its background and frame i + 8 its icon, and frame
      // 28 is drawn over that.
      for(int i = 0; i < 10; ++i) {
         box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, i + 29);
         this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 8, 29, null);
         this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 8, i + 8, null);
         // Field 1 at 0 marks a soul that hasn't been obtained. Its slot gets an overlay, and a
         // notice replaces its name below.
         if(this.game.pet.table[i + 14][1] == 0) {
            this.resources.draw(graphics, this.resources.uiImage, box[0], box[1], 8, 28, null);
         }
      }

      // With focus on the grid, the marker point from region 22 + row is replaced by the focused
      // slot's region, so only one of the two marker draws can happen.
      if(cursor == 1) {
         // lineOffset is the flat slot index column + row * 5, from 0 to 9, and the slot's region
         // is 29 plus that index.
         box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 29 + this.lineOffset);
         markX = box[0];
         markY = box[1];
      }

      if(markX != -1 && markY != -1 && mode == 1 && cursor == 1) {
         int bounce = this.game.counters[0] / 2 % 3 + 1;
         this.resources.draw(graphics, this.resources.uiImage, markX + bounce, markY + bounce, 5, 2, null);
      }

      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 8);
      short nameY = box[1];
      this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 9);
      // Anchor 17 centres the name horizontally, 2 px below region 8's y. Outside grid focus no
      // name is drawn.
      if(mode == 1 && cursor == 1) {
         if(this.game.pet.table[14 + this.lineOffset][1] == 0) {
            graphics.drawString("尚未获得", DataReader.screenWidth / 2, nameY + 2, 17);
         } else {
            graphics.drawString(this.soulNames[this.lineOffset], DataReader.screenWidth / 2, nameY + 2, 17);
         }
      }

      short[] backBox = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 1);
      // The hints go at screenWidth minus region 1's x, mirrored from the region's own position.
      this.drawKeyHints(graphics, DataReader.screenWidth - backBox[0], backBox[1], 3);
      // Clears every dirty flag once the page is drawn; keyPressed sets bit 1 again after each
      // key.
      this.game.dirtyFlags = 0;
   }

   /**
    * Key codes 48 to 57 are the digit keys, so 50, 52, 54 and 56 are 2, 4, 6 and 8, and 53 is 5.
    * The code treats -1/50 as up, -2/56 as down, -3, -4, 52 and 54 as the page-turn keys, and -5,
    * -6 and 53 as confirm.
    */
   final void keyPressed(int key) {
      switch(key) {
      case -7:
         // Leaving mode 1 resets every focus field, so the next entry starts at row 0 of the
         // column.
         if(mode == 1 && this.subState == 0) {
            mode = 0;
            this.column = 0;
            this.row = 0;
            this.lineOffset = 0;
            cursor = 0;
            this.buffer = null;
            this.lastIndex = (short)(this.gridSize[0] * this.gridSize[1]);
         } else {
            // Otherwise the back key follows subState. 0 closes the screen, 1 calls closePaint and
            // resets row, and 2 only returns to 0.
            switch(this.subState) {
            case 0:
               // lineOffset is also zeroed here, so a reopened page starts on slot 0 if focus goes
               // to the grid.
               this.game.hideView = false;
               this.lineOffset = 0;
               this.close();
               return;
            case 1:
               this.row = 0;
               this.closePaint();
               this.subState = 0;
               break;
            case 2:
               this.subState = 0;
            }
         }

         // Each handled key asks resources to refresh before the shared repaint request at the
         // end.
         this.resources.refresh();
         break;
      case -6:
      case -5:
      case 53:
         // The same gate guards confirm in every mode. Without joinedParty, only the notice is
         // shown and nothing else changes.
         if(!this.game.hero.joinedParty) {
            ChoiceDialog.get(this.game).show("该功能尚未开启", null, 2);
         } else if(mode == 0) {
            mode = 1;
            this.lineOffset = 0;
         } else if(this.subState == 0 && cursor == 0) {
            if(this.row == 0) {
               // Calling the pet out puts it on the hero's cell and its pixel position; calling
               // it back leaves it where it was.
               this.game.hero.petCalledOut = !this.game.hero.petCalledOut;
               if(this.game.hero.petCalledOut) {
                  this.game.pet.state[0] = this.game.hero.state[0];
                  this.game.pet.state[1] = this.game.hero.state[1];
                  // mapToScreen turns the copied cell into a pixel position written into
                  // pet.attrs, whose [0] and [1] hold the position.
                  this.game.mapToScreen(this.game.pet.state[0], this.game.pet.state[1], this.game.pet.attrs);
               }
            } else if(this.game.hero.petFreePoints > 0) {
               switch(this.row) {
               case 1:
                  ++this.game.pet.attrs[7];
                  ++this.game.hero.petSpentPoints[0];
                  --this.game.hero.petFreePoints;
                  break;
               case 2:
                  ++this.game.pet.attrs[8];
                  ++this.game.hero.petSpentPoints[1];
                  --this.game.hero.petFreePoints;
                  break;
               case 3:
                  ++this.game.pet.attrs[9];
                  ++this.game.hero.petSpentPoints[2];
                  --this.game.hero.petFreePoints;
                  this.game.pet.hp[1] += 5;
                  break;
               case 4:
                  ++this.game.pet.attrs[24];
                  ++this.game.hero.petSpentPoints[3];
                  --this.game.hero.petFreePoints;
               }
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
         // In mode 0, left/right turn the page and down enters mode 1 under the same joinedParty
         // gate as confirm; up does nothing.
         if(mode == 0) {
            if(key == -4 || key == -3 || key == 52 || key == 54) {
               this.turnPage(key, currentPage);
            }

            if(key == -2 || key == 56) {
               if(!this.game.hero.joinedParty) {
                  ChoiceDialog.get(this.game).show("该功能尚未开启", null, 2);
               } else {
                  mode = 1;
                  this.lineOffset = 0;
               }
            }
         } else if(this.subState == 0) {
            switch(cursor) {
            case 0:
               // Down from the last row moves focus to the first soul slot.
               if(this.row == 4 && (key == -2 || key == 56)) {
                  cursor = 1;
                  this.row = 0;
                  this.column = 0;
               } else {
                  this.row = (short)DataReader.stepIndex(this.row, 5, key, 2);
               }
               break;
            case 1:
               // Up from the top grid row returns focus to row 4 of the column.
               if(this.row == 0 && (key == -1 || key == 50)) {
                  cursor = 0;
                  this.lineOffset = 0;
                  this.row = 4;
               } else {
                  // Both axes step on every move key, and then the flat slot index is recomputed
                  // from them.
                  this.column = (short)DataReader.stepIndex(this.column, 5, key, 5);
                  this.row = (short)DataReader.stepIndex(this.row, 2, key, 2);
                  // Column 3 in row 1 gives slot 8.
                  this.lineOffset = (short)(this.column + this.row * 5);
               }
               break;
            default:
               break;
            }
         }

         this.resources.refresh();
         break;
      case 48:
         // Only in mode 1 with subState 0. The confirmation comes before the gold check, and with
         // less than 10000 nothing changes.
         if(mode != 0 && this.subState == 0 && ChoiceDialog.get(this.game).confirm("是否花费10000金重置宠物属性点数？", 0)) {
            // The 10000 is taken before the refund loop runs.
            if(this.game.hero.cash >= 10000) {
               this.game.hero.cash -= 10000;
               int total = 0;

               // Undoes each recorded spend. petSpentPoints {2, 0, 3, 1} lowers attrs[7] by 2,
               // attrs[9] by 3, hp[1] by 15 and attrs[24] by 1, and returns 6 free points.
               for(int i = 0; i < this.game.hero.petSpentPoints.length; ++i) {
                  switch(i) {
                  case 0:
                     this.game.pet.attrs[7] -= this.game.hero.petSpentPoints[i];
                     break;
                  case 1:
                     this.game.pet.attrs[8] -= this.game.hero.petSpentPoints[i];
                     break;
                  case 2:
                     this.game.pet.attrs[9] -= this.game.hero.petSpentPoints[i];
                     this.game.pet.hp[1] -= 5 * this.game.hero.petSpentPoints[i];
                     break;
                  case 3:
                     this.game.pet.attrs[24] -= this.game.hero.petSpentPoints[i];
                  }

                  total += this.game.hero.petSpentPoints[i];
               }

               // The refund returns the sum of all four entries, whatever their mix.
               this.game.hero.petFreePoints += total;

               // Zeroing after the refund keeps petSpentPoints in step with the pet's current
               // bonuses, so later spends are recorded from zero.
               for(int i = 0; i < this.game.hero.petSpentPoints.length; ++i) {
                  this.game.hero.petSpentPoints[i] = 0;
               }

               ChoiceDialog.get(this.game).show("属性点已全部归还，请重新分配属性", null, 2);
            } else {
               ChoiceDialog.get(this.game).show("金钱不足", null, 2);
            }
         }

         this.resources.refresh();
         break;
      default:
         break;
      }

      // Every key that doesn't close the screen reaches this point.
      currentPage = 6;
      // Bit 1 asks for a repaint, and paint clears it again.
      this.game.dirtyFlags |= 1;
   }
}

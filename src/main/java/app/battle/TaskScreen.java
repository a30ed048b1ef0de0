/*
 * Shows either the quest log or one offered task as a page with a short list of titles on top and
 * a wrapped, scrollable description below. The constructor collects tasks whose state is 1 or 2
 * into parallel title and index arrays and lays out a description. keyPressed moves between
 * browsing (mode 0) and reading (mode 1), changing selected, scrollOffset and lineOffset. paint
 * then draws from those fields and the lines that layoutDescription fills. layoutDescription must
 * run before paint can show any description text.
 */
package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Task page (page 5). With game.offeredTask at -1 it lists every task whose state is 1 or 2 and
 * shows the selected one's description. Otherwise it shows only task offeredTask, and confirming
 * marks that task as state 1 and opens QuestScreen.
 */
public final class TaskScreen extends BaseScreen {
   /**
    * First line of each listed task's text, kept parallel to taskIndices; null when no task has
    * state 1 or 2.
    */
   private String[] taskNames;
   /**
    * Row in game.taskStates for each entry of taskNames, so a list position maps back to its task.
    */
   private byte[] taskIndices;
   /**
    * Index of the first title drawn in the two visible list rows.
    */
   private int scrollOffset;

   public TaskScreen(GameLevel level) {
      super(level);
      this.resources = level.resources;
      // Description rows that fit: the measured span between layout points 4 and 5, less 8 pixels
      // of padding, divided by line height. For example, 100 pixels with a line height of 12 gives
      // (100 - 8) / 12 = 7 rows.
      this.pageRows = (short)((this.measure(currentPage, 4, currentPage, 5, true) - 8) / this.resources.lineHeight);
      short[] box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 2);
      // Text width is the screen width minus twice the left x of layout point 2, minus 10. For
      // example, a 240-pixel screen with x at 20 gives 240 - 40 - 10 = 190.
      this.textWidth = (short)(DataReader.screenWidth - (box[0] << 1) - 10);

      // taskCount uses the same state test as the list below, so it equals the list length and
      // bounds selection stepping in keyPressed.
      for(int i = 0; i < this.game.taskStates.length; ++i) {
         if(this.game.taskStates[i][0] == 1 || this.game.taskStates[i][0] == 2) {
            ++this.taskCount;
         }
      }

      // cursor takes offeredTask; -1 selects the log view, and any other value is the single task
      // to show.
      if((cursor = this.game.offeredTask) == -1) {
         int count = 0;

         for(int i = 0; i < this.game.taskStates.length; ++i) {
            if(this.game.taskStates[i][0] == 1 || this.game.taskStates[i][0] == 2) {
               // After the loop, lastIndex holds the highest listed task row.
               this.lastIndex = (short)i;
               ++count;
            }
         }

         if(count != 0) {
            this.taskNames = new String[count];
            this.taskIndices = new byte[count];
            int slot = 0;

            for(int i = 0; i < this.game.taskStates.length; ++i) {
               if(this.game.taskStates[i][0] == 1 || this.game.taskStates[i][0] == 2) {
                  // Entry 18 + i of texts holds task i, with the title on its first line and the
                  // description on later lines.
                  this.taskNames[slot] = DataReader.split(this.resources.texts[i + 18], '\n')[0];
                  this.taskIndices[slot] = (byte)i;
                  ++slot;
               }
            }

            // Fills the lower panel for the current selection so the first paint already has text.
            this.layoutDescription(this.taskIndices[this.selected], this.textWidth);
         } else {
            this.taskNames = null;
            this.taskIndices = null;
         }
      } else {
         this.pageRows = (short)((this.measure(currentPage, 4, currentPage, 5, true) - 8) / this.resources.lineHeight);
         short[] detailBox = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 2);
         this.textWidth = (short)(DataReader.screenWidth - (detailBox[0] << 1) - 10);
         // The offered view describes only task cursor; taskNames stays unset here, so list code
         // must check cursor first.
         this.layoutDescription(cursor, this.textWidth);
      }
   }

   final void paint(Graphics graphics) {
      this.drawFrame(graphics, currentPage, 0);
      Object image = null;
      int markerX = -1;
      int markerY = -1;
      // Layout points 2 to 5 give the list's start and end corners and the text panel's start and
      // end corners.
      short[] box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 2);
      short listX = box[0];
      short listY = box[1];
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 3);
      short listEndX = box[0];
      short listEndY = box[1];
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 4);
      short textX = box[0];
      short textY = box[1];
      box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 5);
      short textEndX = box[0];
      short textEndY = box[1];
      this.resources.draw(graphics, this.resources.iconSheet, DataReader.screenWidth / 2, textY, 17, -1, null);
      if(cursor == -1) {
         if(this.taskNames != null) {
            for(int i = 0; i < this.taskNames.length; ++i) {
               // Only two list rows are drawn, taken from scrollOffset onward. For example, with
               // scrollOffset 1 the rows show titles 1 and 2.
               if(i <= 1) {
                  this.resources.draw(graphics, this.resources.layoutTable, listX + 5 + 6, listY + 4 + i * this.resources.lineHeight + 9, 11, 0, null);
                  DataReader.drawText(this.taskNames[i + this.scrollOffset], listX + 20, listY + 4 + i * this.resources.lineHeight, graphics, 0, 13669736, 20);
                  // The marker position is recorded only when the selected title is in a visible
                  // row, and it is drawn later only in mode 1.
                  if(i + this.scrollOffset == this.selected) {
                     markerX = DataReader.screenWidth / 2 - 20;
                     markerY = listY + i * this.resources.lineHeight + 10 + 2;
                  }
               }
            }

            // Up and down arrows appear only when there are more than two titles, and each arrow
            // only while the selection can still move that way.
            if(this.taskNames.length > 2) {
               if(this.selected > 0) {
                  this.resources.draw(graphics, this.resources.iconSheet, listEndX - 18, listEndY - 8, 4, 2, null);
               }

               if(1 + this.selected < this.taskNames.length) {
                  this.resources.draw(graphics, this.resources.iconSheet, listEndX - 10, listEndY - 8, 4, 3, null);
               }
            }
         } else {
            // Centers a placeholder message in the list area when no task qualifies.
            DataReader.drawText("无任务", DataReader.screenWidth / 2 - this.resources.font.stringWidth("无任务") / 2, listY + 4 + (listEndY - listY) / 2 - this.resources.font.getHeight() / 2, graphics, 0, 13669736, 20);
         }

         int x0 = 0;
         int y0 = 0;
         byte lineHeight = this.resources.lineHeight;
         short rows = this.pageRows;
         int lineY = textY + 4;
         if(this.lines != null) {
            // Draws at most pageRows lines starting at lineOffset, stopping early at the last
            // line.
            for(int i = 0; i < rows && i + this.lineOffset < this.lines.length; ++i) {
               DataReader.drawText(this.lines[i + this.lineOffset], textX + 5, lineY, graphics, 0, 13669736, 20);
               lineY += lineHeight;
            }
         }

         if(mode == 1) {
            int bounce;
            if(markerX != -1 && markerY != -1) {
               // Toggles between 0 and 1 every four ticks of counters[0]. For example, a counter
               // of 9 gives 9 / 4 = 2, and 2 % 2 = 0.
               bounce = this.game.counters[0] / 4 % 2;
               this.resources.draw(graphics, this.resources.uiImage, markerX + bounce, markerY + bounce, 5, 2, null);
            }

            // Cycles from 1 to 3, advancing every two ticks. For example, a counter of 7 gives 7 /
            // 2 = 3, 3 % 3 = 0, plus 1 = 1. The scroll arrows shift by this amount.
            bounce = this.game.counters[0] / 2 % 3 + 1;
            if(this.lineOffset > 0) {
               this.resources.draw(graphics, this.resources.iconSheet, textEndX - 24 - bounce, textEndY - 7, 4, 0, null);
            }

            if(this.lines != null && this.lineOffset + rows < this.lines.length) {
               this.resources.draw(graphics, this.resources.iconSheet, textEndX - 28 + bounce, textEndY - 7, 4, 1, null);
            }
         }

         box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 1);
         // The log view passes 3 to drawKeyHints and the offered view passes 1, so the two views
         // show different hints.
         this.drawKeyHints(graphics, DataReader.screenWidth - box[0], box[1], 3);
      } else {
         DataReader.drawText(DataReader.split(this.resources.texts[18 + cursor], '\n')[0], listX + 5, listY + 4, graphics, 0, 13669736, 20);
         int x0 = 0;
         int y0 = 0;
         byte lineHeight = this.resources.lineHeight;
         short rows = this.pageRows;
         int lineY = textY + 4;
         if(this.lines != null) {
            for(int i = 0; i < rows && i + this.lineOffset < this.lines.length; ++i) {
               DataReader.drawText(this.lines[i + this.lineOffset], textX + 5, lineY, graphics, 0, 13669736, 20);
               lineY += lineHeight;
            }
         }

         int bounce = this.game.counters[0] / 2 % 3 + 1;
         if(this.lineOffset > 0) {
            this.resources.draw(graphics, this.resources.iconSheet, textEndX - 24 - bounce, textEndY - 7, 4, 0, null);
         }

         if(this.lines != null && this.lineOffset + rows < this.lines.length) {
            this.resources.draw(graphics, this.resources.iconSheet, textEndX - 28 + bounce, textEndY - 7, 4, 1, null);
         }

         box = this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, currentPage, 1);
         this.drawKeyHints(graphics, DataReader.screenWidth - box[0], box[1], 1);
      }

      // Clearing dirtyFlags here pairs with keyPressed setting bit 1, so the page repaints only
      // after a key has changed something.
      this.game.dirtyFlags = 0;
   }

   /**
    * Keys 50, 52, 53, 54 and 56 are the character codes of keypad 2, 4, 5, 6 and 8, grouped with
    * the negative codes that trigger the same actions.
    */
   final void keyPressed(int key) {
      switch(key) {
      case -7:
         // In the log view, back from reading returns to browsing with the selection reset. In the
         // offered view it has no effect besides the refresh.
         if(mode == 1) {
            if(cursor == -1) {
               mode = 0;
               this.lineOffset = 0;
               this.row = 0;
               this.selected = 0;
               this.scrollOffset = 0;
            }
         } else if(cursor == -1) {
            this.game.hideView = false;
            this.lineOffset = 0;
            this.game.offeredTask = -1;
            this.close();
            return;
         }

         this.resources.refresh();
         break;
      case -6:
      case -5:
      case 53:
         // Confirm while browsing enters reading mode at the first title and describes it.
         if(mode == 0) {
            this.selected = 0;
            if(this.taskNames != null) {
               this.layoutDescription(this.taskIndices[this.selected], this.textWidth);
            }

            mode = 1;
         } else {
            if(cursor != -1) {
               // acceptedTask is set before QuestScreen is built. The return skips the currentPage
               // and repaint update below, since this screen has been closed.
               this.game.taskStates[cursor][0] = 1;
               this.game.offeredTask = -1;
               this.close();
               this.game.acceptedTask = cursor;
               QuestScreen screen = new QuestScreen(this.game);
               this.game.screens.addElement(screen);
               return;
            }

            // Confirm while reading the log calls packedValue, empties the whole screen stack and
            // sets hideView.
            this.game.packedValue(0, 10, true);
            this.game.screens.removeAllElements();
            this.game.screens.trimToSize();
            this.game.hideView = true;
         }

         this.resources.refresh();
         break;
      case -4:
      case -3:
      case 52:
      case 54:
         if(mode == 0) {
            if(key == -4 || key == -3 || key == 52 || key == 54) {
               this.turnPage(key, currentPage);
            }
         } else if(this.lines != null) {
            // The bound passed to stepIndex is lines.length - pageRows + 1. For example, 10 lines
            // with 7 rows give 4 possible offsets.
            this.lineOffset = (byte)DataReader.stepIndex(this.lineOffset, this.lines.length - this.pageRows + 1, key, 1, this.pageRows);
         }

         this.resources.refresh();
         break;
      case -2:
      case -1:
      case 50:
      case 56:
         if(mode == 0) {
            // While browsing, only down (-2 or keypad 8) enters reading mode; up keys are ignored.
            if(key == -2 || key == 56) {
               this.selected = 0;
               if(this.taskNames != null) {
                  this.layoutDescription(this.taskIndices[this.selected], this.textWidth);
               }

               mode = 1;
            }
         } else if(cursor == -1) {
            // Changing the selected task restarts its description at the top.
            this.lineOffset = 0;
            if(this.taskNames != null) {
               this.selected = (byte)DataReader.stepIndex(this.selected, this.taskCount, key, 2);
               if(this.selected > 0) {
                  // Once past the first title, the selection stays in the second visible row. For
                  // example, selected 3 gives scrollOffset 2, so the rows show titles 2 and 3.
                  this.scrollOffset = (short)(this.selected - 1);
               }

               this.layoutDescription(this.taskIndices[this.selected], this.textWidth);
            }
         }

         this.resources.refresh();
      }

      // Every path that does not return pins the page to 5 and requests a repaint.
      currentPage = 5;
      this.game.dirtyFlags |= 1;
   }

   /**
    * Rebuilds lines from task taskIndex's text, wrapped to width and with a progress suffix added,
    * replacing any previous description.
    */
   private void layoutDescription(int taskIndex, int width) {
      Vector wrapped = new Vector();
      this.descLines = DataReader.split(this.resources.texts[taskIndex + 18], '\n');

      for(int i = 1; i < this.descLines.length; ++i) {
         // The second description line gets the suffix "   current/required", where required comes
         // from state field 3. Kind 1 counts matches for field 2 offset by hero.armorRowStart and
         // caps at required, so 7 found of 5 shows "5/5". Kind 3 counts field 2 with no cap. Any
         // other nonzero kind shows stored field 4.
         if(i == 2 && this.game.taskStates[taskIndex][1] != 0) {
            if(this.game.taskStates[taskIndex][1] == 1) {
               this.descLines[i] = this.descLines[i] + "   " + Math.min(this.game.countMatches(this.game.taskStates[taskIndex][2] + this.game.hero.armorRowStart, false, false), this.game.taskStates[taskIndex][3]) + "/" + this.game.taskStates[taskIndex][3];
            } else if(this.game.taskStates[taskIndex][1] == 3) {
               this.descLines[i] = this.descLines[i] + "   " + this.game.countMatches(this.game.taskStates[taskIndex][2], true, true) + "/" + this.game.taskStates[taskIndex][3];
            } else {
               this.descLines[i] = this.descLines[i] + "   " + this.game.taskStates[taskIndex][4] + "/" + this.game.taskStates[taskIndex][3];
            }
         }

         // Each source line can wrap into several pieces, which are appended in order so that
         // lineOffset scrolls through one flat list.
         String[] parts = this.game.resources.wrapText(this.descLines[i], width, false, 0, true);

         for(int j = 0; j < parts.length; ++j) {
            wrapped.addElement(parts[j]);
         }
      }

      // The Vector is copied into a String array because paint and scrolling index lines directly.
      this.lines = new String[wrapped.size()];

      for(int i = 0; i < wrapped.size(); ++i) {
         this.lines[i] = (String)wrapped.elementAt(i);
      }

      wrapped.removeAllElements();
   }
}

package app.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Task page. With game.acceptedTask set (pushed by TaskScreen when a task is accepted) it shows
 * that task and closes on confirm or back, setting acceptedTask to -1 so the script runner (case
 * 13) goes on. As menu page 4 it lists the active tasks (taskStates status 1) the same way.
 */
public final class QuestScreen extends BaseScreen {
    /** The taskStates rows listed, in list order. */
    private byte[] taskIndices;

    QuestScreen(GameLevel level) {
        super(level);
        // TaskScreen's close has just set currentPage to -1; this is page 4 either way.
        currentPage = 4;
        this.measureList();
        if (this.game.acceptedTask != -1) {
            this.taskIndices = new byte[] { this.game.acceptedTask };
            mode = 1;
        }
        else {
            int count = 0;
            for (int i = 0; i < this.game.taskStates.length; ++i) {
                if (this.game.taskStates[i][0] == 1) {
                    ++count;
                }
            }
            this.taskIndices = new byte[count];
            int slot = 0;
            for (int i = 0; i < this.game.taskStates.length; ++i) {
                if (this.game.taskStates[i][0] == 1) {
                    this.taskIndices[slot++] = (byte)i;
                }
            }
        }
        this.lines = new String[this.taskIndices.length];
        for (int i = 0; i < this.lines.length; ++i) {
            this.lines[i] = DataReader.split(this.resources.texts[18 + this.taskIndices[i]], '\n')[0];
        }
        this.collect();
    }

    /**
     * Describes the selected task: the lines after its name, then "current/required". Kind 1
     * counts the carried stock (capped at required), kind 3 the equipped copies, any other kind
     * taskStates [4], as TaskScreen counts them.
     */
    void collect() {
        if (this.taskIndices.length == 0) {
            this.describe(null);
            return;
        }
        int task = this.taskIndices[this.selected];
        String text = this.resources.texts[18 + task];
        byte[] quest = this.game.taskStates[task];
        text = text.indexOf('\n') < 0 ? "" : text.substring(text.indexOf('\n') + 1);
        if (quest[1] != 0) {
            int current = quest[4];
            if (quest[1] == 1) {
                current = Math.min(this.game.countMatches(quest[2] + this.game.hero.armorRowStart, false, false), quest[3]);
            }
            else if (quest[1] == 3) {
                current = this.game.countMatches(quest[2], true, true);
            }
            text = text + "\n" + current + "/" + quest[3];
        }
        this.describe(text);
    }

    void update(int key) {
        if (this.game.acceptedTask != -1 && (key == -7 || key == -6 || key == -5 || key == Canvas.KEY_NUM5)) {
            this.game.acceptedTask = -1;
            this.close();
        }
        else {
            super.update(key);
        }
    }

    void paint(Graphics graphics) {
        this.drawList(graphics, "无任务", this.game.acceptedTask != -1 ? 3 : 2);
    }
}

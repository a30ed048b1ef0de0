package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Save page (page 9): confirming inside the page saves the game through MenuTask.
 */
public final class SaveScreen extends BaseScreen {
    SaveScreen(GameLevel level) {
        super(level);
        this.measureList();
        this.lines = new String[] { "保存游戏进度" };
    }

    boolean confirm() {
        new MenuTask(this.game).execute();
        return true;
    }

    void paint(Graphics graphics) {
        this.drawList(graphics, "", 3);
    }
}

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

    void update(int key) {
        switch (key) {
            case -7:
                if (mode == 0) {
                    this.close();
                    return;
                }
                mode = 0;
                break;
            case -6:
            case -5:
            case 53:
                if (mode == 0) {
                    mode = 1;
                }
                else {
                    new MenuTask(this.game).execute();
                }
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                if (mode == 0) {
                    this.directional(key, stage);
                    return;
                }
                break;
            case -2:
            case 56:
                mode = 1;
                break;
            default:
                return;
        }
        this.resources.refresh();
        this.game.dirtyFlags |= 1;
    }

    void paint(Graphics graphics) {
        this.drawList(graphics, "", 3);
    }
}

package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * System page (page 7): back to the game, or quit to the main menu through
 * GameLevel.quitLevel, which asks first.
 */
public final class SystemScreen extends BaseScreen {
    SystemScreen(GameLevel level) {
        super(level);
        this.measureList();
        this.lines = new String[] { "返回游戏", "退出到主菜单" };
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
                else if (this.selected == 0) {
                    this.close();
                    return;
                }
                else if (this.game.quitLevel()) {
                    // The level has no hero now: with dirtyFlags 0 the rest of this tick's
                    // updateFrame leaves the world alone.
                    this.game.screens.removeAllElements();
                    stage = -1;
                    this.game.dirtyFlags = 0;
                    return;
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
            case -1:
            case 50:
            case 56:
                if (mode == 1) {
                    this.stepList(key, this.lines.length);
                }
                else if (key == -2 || key == 56) {
                    mode = 1;
                }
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

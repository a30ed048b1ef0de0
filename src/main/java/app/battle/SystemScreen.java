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

    boolean confirm() {
        if (this.selected == 0) {
            this.close();
            return false;
        }
        if (this.game.quitLevel()) {
            // The level has no hero now: with dirtyFlags 0 the rest of this tick's updateFrame
            // leaves the world alone.
            this.game.screens.removeAllElements();
            currentPage = -1;
            this.game.dirtyFlags = 0;
            return false;
        }
        return true;
    }

    void paint(Graphics graphics) {
        this.drawList(graphics, "", 3);
    }
}

package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Achievement page (page 8): the 26 entries of storyTitles, each marked reached or not, with the
 * selected one's condition from achievements. Opening the page records in collectedFlags the ones
 * reached by now: 50 and 250 kills (game.score), 10000 and 50000 money (hero.score); a recorded
 * entry stays reached.
 */
public final class AchievementScreen extends BaseScreen {
    AchievementScreen(GameLevel level) {
        super(level);
        this.measureList();
        if (this.game.score >= 50) {
            this.game.collectedFlags[0] = 1;
        }
        if (this.game.score >= 250) {
            this.game.collectedFlags[1] = 1;
        }
        if (this.game.hero.score >= 10000) {
            this.game.collectedFlags[2] = 1;
        }
        if (this.game.hero.score >= 50000) {
            this.game.collectedFlags[3] = 1;
        }
        this.lines = new String[this.game.storyTitles.length];
        for (int i = 0; i < this.lines.length; ++i) {
            this.lines[i] = this.game.storyTitles[i] + (this.game.collectedFlags[i] != 0 ? "  已达成" : "  未达成");
        }
        this.describe(this.game.achievements[0]);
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
                mode = 1;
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
                    this.describe(this.game.achievements[this.selected]);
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
        this.drawList(graphics, "", 2);
    }
}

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
        this.collect();
    }

    void collect() {
        this.describe(this.game.achievements[this.selected]);
    }

    void paint(Graphics graphics) {
        this.drawList(graphics, "", 2);
    }
}

package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Achievement page (page 8): the 26 entries of achievementNames, each marked reached or not, with
 * the selected one's requirement from achievementConditions. Opening the page records in
 * achievementsReached the ones reached by now: 50 and 250 kills (game.killCount), 10000 and 50000
 * money (hero.cash); a recorded entry stays reached.
 */
public final class AchievementScreen extends BaseScreen {
    AchievementScreen(GameLevel level) {
        super(level);
        this.measureList();
        if (this.game.killCount >= 50) {
            this.game.achievementsReached[0] = 1;
        }
        if (this.game.killCount >= 250) {
            this.game.achievementsReached[1] = 1;
        }
        if (this.game.hero.cash >= 10000) {
            this.game.achievementsReached[2] = 1;
        }
        if (this.game.hero.cash >= 50000) {
            this.game.achievementsReached[3] = 1;
        }
        this.lines = new String[this.game.achievementNames.length];
        for (int i = 0; i < this.lines.length; ++i) {
            this.lines[i] = this.game.achievementNames[i] + (this.game.achievementsReached[i] != 0 ? "  已达成" : "  未达成");
        }
        this.collect();
    }

    void collect() {
        this.describe(this.game.achievementConditions[this.selected]);
    }

    void paint(Graphics graphics) {
        this.drawList(graphics, "", 2);
    }
}

package app.battle;


public final class AchievementScreen extends BaseScreen {
    AchievementScreen(GameLevel level) {
        super(level);
    }
    void update(int key) {
    }
    void paint(javax.microedition.lcdui.Graphics graphics) {
    }
}

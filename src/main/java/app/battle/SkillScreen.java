package app.battle;


public final class SkillScreen extends BaseScreen {
    SkillScreen(GameLevel level) {
        super(level);
    }
    void update(int key) {
    }
    void paint(javax.microedition.lcdui.Graphics graphics) {
    }
}

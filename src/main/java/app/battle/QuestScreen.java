package app.battle;


public final class QuestScreen extends BaseScreen {
    QuestScreen(GameLevel level) {
        super(level);
    }
    void update(int key) {
    }
    void paint(javax.microedition.lcdui.Graphics graphics) {
    }
}

package app.battle;


public final class SaveScreen extends BaseScreen {
    SaveScreen(GameLevel level) {
        super(level);
    }
    void update(int key) {
    }
    void paint(javax.microedition.lcdui.Graphics graphics) {
    }
}

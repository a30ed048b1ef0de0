package app.battle;


public final class SystemScreen extends BaseScreen {
    SystemScreen(GameLevel level) {
        super(level);
    }
    void update(int key) {
    }
    void paint(javax.microedition.lcdui.Graphics graphics) {
    }
}

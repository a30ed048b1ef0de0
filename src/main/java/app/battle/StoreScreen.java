package app.battle;


public final class StoreScreen extends BaseScreen {
    StoreScreen(GameLevel level) {
        super(level);
    }
    void update(int key) {
    }
    void paint(javax.microedition.lcdui.Graphics graphics) {
    }
}

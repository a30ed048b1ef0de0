package app.battle;


public final class InventoryScreen extends BaseScreen {
    InventoryScreen(GameLevel level) {
        super(level);
    }
    void update(int key) {
    }
    void paint(javax.microedition.lcdui.Graphics graphics) {
    }
}

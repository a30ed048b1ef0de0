package app.battle;


public final class EquipmentScreen extends BaseScreen {
    EquipmentScreen(GameLevel level) {
        super(level);
    }
    void update(int key) {
    }
    void paint(javax.microedition.lcdui.Graphics graphics) {
    }
}

package app.battle;


public final class InventoryScreen extends BaseScreen {
}

package app.battle;


public final class EquipmentScreen extends BaseScreen {
}

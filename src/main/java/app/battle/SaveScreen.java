package app.battle;


public final class SaveScreen extends BaseScreen {
}

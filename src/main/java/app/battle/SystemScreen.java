package app.battle;


public final class SystemScreen extends BaseScreen {
}

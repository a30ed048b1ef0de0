package app.battle;


public final class StoreScreen extends BaseScreen {
}

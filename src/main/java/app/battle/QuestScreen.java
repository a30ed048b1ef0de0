package app.battle;


public final class QuestScreen extends BaseScreen {
}

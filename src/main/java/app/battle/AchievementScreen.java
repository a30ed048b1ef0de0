package app.battle;


public final class AchievementScreen extends BaseScreen {
}

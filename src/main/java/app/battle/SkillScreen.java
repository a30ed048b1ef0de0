package app.battle;


public final class SkillScreen extends BaseScreen {
}

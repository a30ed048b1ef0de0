package app.battle;


public final class ChoiceDialog {
}

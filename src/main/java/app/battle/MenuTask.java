package app.battle;


public final class MenuTask {
    MenuTask(GameLevel level) {
    }
    void execute() {
    }
}

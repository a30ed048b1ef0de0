package app.battle;


public final class Companion extends Unit {
    Companion(GameLevel level) {
        super(level);
    }
    void init() {
    }
}

package app.battle;


public final class MenuTask {
}

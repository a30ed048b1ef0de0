package app.battle;


public final class Companion extends Unit {
}

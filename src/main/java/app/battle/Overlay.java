package app.battle;


public final class Overlay {
}

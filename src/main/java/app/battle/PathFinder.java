package app.battle;


public final class PathFinder {
}

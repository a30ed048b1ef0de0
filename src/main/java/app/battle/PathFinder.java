package app.battle;


public final class PathFinder {
    java.util.Vector path;
    java.util.Vector openList;
    java.util.Vector closedList;
    void blockTile(int x, int y) {
    }
    void unblockTile(int x, int y) {
    }
    void findPath(int startX, int startY, int targetX, int targetY, short[][] directions) {
    }
    PathFinder(GameLevel level, short x1, short y1, short x2, short y2, short[][] directions, int cols, int rows) {
    }
    void setMap(int[][] grid) {
    }
}

package app.battle;

import java.util.Vector;

/**
 * Finds a walk over the level's cells around walls (isWall) and the cells marked with blockTile.
 * Nodes are short[5] {x, y, steps, steps plus the distance left, index of the parent in
 * closedList}.
 */
public final class PathFinder {
    Vector path;
    Vector openList;
    Vector closedList;
    private GameLevel level;
    private int[][] grid;
    private boolean[][] blocked;

    PathFinder(GameLevel level, short x1, short y1, short x2, short y2, short[][] directions, int cols, int rows) {
        this.level = level;
        this.blocked = new boolean[rows][cols];
        this.path = new Vector();
        this.openList = new Vector();
        this.closedList = new Vector();
    }

    void setMap(int[][] grid) {
        this.grid = grid;
    }

    void blockTile(int x, int y) {
        if (this.inside(x, y)) {
            this.blocked[y][x] = true;
        }
    }

    void unblockTile(int x, int y) {
        if (this.inside(x, y)) {
            this.blocked[y][x] = false;
        }
    }

    /**
     * Fills path with the cells from the one after the start to the target, first step first.
     * The target may be a blocked cell (a unit standing there) but not a wall; with no way there
     * the path stays empty.
     */
    void findPath(int startX, int startY, int targetX, int targetY, short[][] directions) {
        this.path.removeAllElements();
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        if (!this.inside(startX, startY) || !this.inside(targetX, targetY) || this.isWall(targetX, targetY)) {
            return;
        }
        this.openList.addElement(new short[] { (short)startX, (short)startY, 0, (short)this.distance(startX, startY, targetX, targetY), -1 });
        while (this.openList.size() > 0) {
            int best = 0;
            for (int i = 1; i < this.openList.size(); ++i) {
                if (((short[])this.openList.elementAt(i))[3] < ((short[])this.openList.elementAt(best))[3]) {
                    best = i;
                }
            }
            short[] node = (short[])this.openList.elementAt(best);
            this.openList.removeElementAt(best);
            this.closedList.addElement(node);
            if (node[0] == targetX && node[1] == targetY) {
                while (node[4] >= 0) {
                    this.path.insertElementAt(new short[] { node[0], node[1] }, 0);
                    node = (short[])this.closedList.elementAt(node[4]);
                }
                return;
            }
            for (int d = 0; d < directions.length; ++d) {
                final int x = node[0] + directions[d][0];
                final int y = node[1] + directions[d][1];
                if (!this.inside(x, y) || this.find(this.closedList, x, y) >= 0) {
                    continue;
                }
                if (this.isWall(x, y) || (this.blocked[y][x] && (x != targetX || y != targetY))) {
                    continue;
                }
                final short steps = (short)(node[2] + 1);
                final int open = this.find(this.openList, x, y);
                if (open >= 0) {
                    final short[] other = (short[])this.openList.elementAt(open);
                    if (other[2] > steps) {
                        other[3] -= other[2] - steps;
                        other[2] = steps;
                        other[4] = (short)(this.closedList.size() - 1);
                    }
                    continue;
                }
                this.openList.addElement(new short[] { (short)x, (short)y, steps, (short)(steps + this.distance(x, y, targetX, targetY)), (short)(this.closedList.size() - 1) });
            }
        }
    }

    private boolean inside(int x, int y) {
        return y >= 0 && y < this.blocked.length && x >= 0 && x < this.blocked[y].length;
    }

    /**
     * Tile type 0, a fully blocked tile, or a cell with a static object of kind 40 or 50 (the
     * blockers enterLevel keeps, which stop every walker).
     */
    private boolean isWall(int x, int y) {
        final int tileType = this.grid[y][x] >> this.level.mapParams[1] & this.level.bitMasks[0];
        if (tileType == 0 || (this.level.tileInfo[(tileType << 1) - 1] & 0xF) == 0xF) {
            return true;
        }
        final int staticIndex = this.grid[y][x] >> this.level.mapParams[2] & this.level.bitMasks[1];
        if (staticIndex == 0) {
            return false;
        }
        final int kind = this.level.resources.objectAttributes[this.level.objectLayers[0][staticIndex - 1]] >> 4 & 0x3F;
        return kind == 40 || kind == 50;
    }

    private int distance(int x, int y, int targetX, int targetY) {
        return Math.abs(targetX - x) + Math.abs(targetY - y);
    }

    private int find(Vector nodes, int x, int y) {
        for (int i = 0; i < nodes.size(); ++i) {
            final short[] node = (short[])nodes.elementAt(i);
            if (node[0] == x && node[1] == y) {
                return i;
            }
        }
        return -1;
    }
}

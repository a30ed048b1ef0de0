package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the in-game menu pages.
 */
public abstract class BaseScreen {
    /** The page being shown (-1 when none); GameLevel paints the screen it names. */
    static byte stage = -1;
    /** 0 while the tab bar has focus, 1 inside the page. */
    static byte mode;
    static byte cursor;
    protected GameLevel game;
    protected DataReader resources;
    /** The selected entry of the page's list or slot set. */
    protected byte selected;
    protected byte subState;
    protected short lineOffset;
    protected short row;
    protected short column;
    protected short lastIndex;
    protected short pageRows;
    protected short textWidth;
    protected byte tick;
    protected byte taskCount;
    protected Object buffer;
    /** Grid dimensions; [0] * [1] is the number of slots. */
    protected byte[] gridSize = new byte[3];
    protected String[] lines;
    protected String[] descLines;

    BaseScreen(GameLevel level) {
        this.game = level;
    }

    /** Draws the page frame and tab bar of the given page. */
    void drawFrame(Graphics graphics, int page, int style) {
    }

    void drawText(Graphics graphics, int x, int y, String text, int style) {
    }

    void drawScrollBar(Graphics graphics, int x, int y, int kind) {
    }

    /** Tab left/right from the tab bar: moves to the neighbouring page. */
    void directional(int key, int page) {
    }

    /** Leaves the screen. */
    void close() {
    }

    void closePaint() {
    }

    /** Distance between two layout points of the given pages. */
    int measure(int page1, int point1, int page2, int point2, boolean vertical) {
        return 0;
    }
}

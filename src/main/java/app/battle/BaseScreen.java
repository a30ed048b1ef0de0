package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the in-game menu pages. GameLevel hosts one page per game state: page p runs in state
 * p + 6 (page 10, the store, in state 17, opened by its script only) and is painted while currentPage
 * is p; the tab bar steps through pages 0 to 9. Each page's parts come
 * from the layout sheet (animation p of resources.layoutTable): part 0 is the tab bar, part 1 the
 * soft-key hints (its x is the margin from the screen edge), and the list pages draw their list
 * between parts 2 and 3 and their text between parts 4 and 5.
 */
public abstract class BaseScreen {
    /** The page being shown (-1 when none); GameLevel paints the screen it names. */
    static byte currentPage = -1;
    /** 0 while the tab bar has focus, 1 inside the page. */
    static byte mode;
    /** The focused part of a page: the task shown (-1 for the list), or the pet page's column. */
    protected byte cursor;
    /** The number of pages the tab bar steps through. */
    private static final int TABS = 10;
    /** The page names, indexed by page. */
    private static final String[] PAGE_NAMES = new String[]{"属性", "物品", "装备", "技能", "进度", "任务", "军魂", "系统", "成就", "存档", "商城"};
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
        this.resources = level.resources;
    }

    /**
     * Draws the page's panel (a box over the whole screen and the page's parts from the layout
     * sheet) and the tab bar at part 0: the names of the page before, this page and the page
     * after (only this page's off the tabs), this one lit while the tab bar has focus. flags is
     * not read.
     */
    void drawFrame(Graphics graphics, int page, int flags) {
        this.resources.drawBox(graphics, 0, 0, DataReader.screenWidth, DataReader.screenHeight, 1248525, 12, 12, 1, 8, 0);
        this.resources.draw(graphics, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, page, -1, null);
        short[] bar = this.part(page, 0);
        int barX = bar[0];
        int barY = bar[1];
        // Off the tabs (the store) only the page's own name shows.
        int side = page < TABS ? 1 : 0;
        for (int i = -side; i <= side; ++i) {
            int color = 8421504;
            if (i == 0) {
                color = mode == 0 ? 16776960 : 16777215;
            }
            int shown = side == 0 ? page : (page + i + TABS) % TABS;
            DataReader.drawText(PAGE_NAMES[shown], barX + i * (DataReader.screenWidth / 4), barY, graphics, color, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Draws a value or label of the page at its top-left corner; style is not read. */
    void drawText(Graphics graphics, int x, int y, String text, int style) {
        DataReader.drawText(text, x, y, graphics, 0, 13669736, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the soft-key hints from y down: with mask bit 0 "确定" (left soft key) from x, with
     * bit 1 "返回" (right soft key) ending at screenWidth - x. Callers pass screenWidth minus the
     * x of their part 1, so that part stands where the back hint ends.
     */
    void drawKeyHints(Graphics graphics, int x, int y, int mask) {
        if ((mask & 1) != 0) {
            DataReader.drawText("确定", x, y, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
        }
        if ((mask & 2) != 0) {
            DataReader.drawText("返回", DataReader.screenWidth - x, y, graphics, 16777215, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Left or right from the tab bar: drops this page and sets the state of the page before or
     * after it (the tabs wrap round), where GameLevel opens that page on the next tick.
     */
    void turnPage(int key, int page) {
        if (key == -3 || key == Canvas.KEY_NUM4) {
            page = (page + TABS - 1) % TABS;
        } else {
            page = (page + 1) % TABS;
        }
        this.game.screens.removeElementAt(0);
        this.game.packedValue(0, page + 6, true);
    }

    /** Leaves the page: back to the state the menu was opened from, with the world redrawn. */
    void close() {
        this.game.screens.removeElementAt(0);
        currentPage = -1;
        mode = 0;
        this.game.packedValue(0, this.resources.resumeState, true);
        this.game.dirtyFlags |= 3;
    }

    /** Drops a sub-panel's kept drawing and has the page drawn again over the world. */
    void closePaint() {
        this.buffer = null;
        this.game.dirtyFlags |= 1;
    }

    /** Distance between two layout points of the given pages, along y when vertical, else x. */
    int measure(int fromPage, int fromPart, int toPage, int toPart, boolean vertical) {
        int axis = vertical ? 1 : 0;
        int start = this.part(fromPage, fromPart)[axis];
        return this.part(toPage, toPart)[axis] - start;
    }

    /** A part of a page's layout where the page stands centred on the screen: x, y, right, bottom. */
    private short[] part(int page, int point) {
        return this.resources.layout(null, this.resources.layoutTable, DataReader.screenWidth / 2, DataReader.screenHeight / 2, page, point);
    }

    /** The '/'-separated parts of column 0 of a table row: the name, then its description. */
    static String[] itemText(Vector table, int row) {
        String[] text = new String[]{""};
        DataReader.readCell(table, row, 0, 0, text, false);
        return DataReader.split(text[0], '/');
    }

    /** Sizes the list (parts 2 and 3) and the text box (parts 4 and 5) of a list page. */
    final void measureList() {
        this.pageRows = (short)((this.measure(currentPage, 2, currentPage, 3, true) - 8) / this.resources.lineHeight);
        this.textWidth = (short)(this.measure(currentPage, 4, currentPage, 5, false) - 10);
    }

    /** Wraps the selected entry's text, or clears it when there is none. */
    final void describe(String text) {
        this.descLines = text == null ? null : this.resources.wrapText(text, this.textWidth, false, 0, true);
    }

    /**
     * The keys every list page reads the same way. Back goes from inside the page to the tab bar
     * (where, with startOver, the list starts again from its first row) and from the tab bar out
     * of the menu; confirm enters the page, and inside it acts through confirm(); left/right on
     * the tab bar go to the page before or after; down on the tab bar enters the page, and up/down
     * inside it move selected among the lines, keep it within the rows shown and call collect().
     * True when the key was one of these and the page is still open.
     */
    final boolean listKey(int key, boolean startOver) {
        if (key == -7) {
            if (mode == 0) {
                this.game.hideView = false;
                this.close();
                return false;
            }
            mode = 0;
            if (startOver) {
                this.selected = 0;
                this.lineOffset = 0;
                this.collect();
            }
        } else if (key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
            if (mode == 0) {
                mode = 1;
            } else {
                return this.confirm();
            }
        } else if (key == -4 || key == -3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
            if (mode == 0) {
                this.turnPage(key, currentPage);
                return false;
            }
        } else if (key == -2 || key == -1 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
            if (mode == 1) {
                this.selected = (byte)DataReader.stepIndex(this.selected, this.lines.length, key, 2);
                if (this.selected < this.lineOffset) {
                    this.lineOffset = this.selected;
                } else if (this.selected >= this.lineOffset + this.pageRows) {
                    this.lineOffset = (short)(this.selected - this.pageRows + 1);
                }
                this.collect();
            } else if (key == -2 || key == Canvas.KEY_NUM8) {
                mode = 1;
            }
        } else {
            return false;
        }
        return true;
    }

    /** A list page's key, through listKey; the page is drawn again over the world while it stays open. */
    void update(int key) {
        if (this.listKey(key, false)) {
            this.game.dirtyFlags |= 1;
        }
    }

    /** Confirm inside a list page, on selected; false when it closed the page. */
    boolean confirm() {
        return true;
    }

    /** Brings what a list page shows of its list up to date with selected. */
    void collect() {
    }

    /**
     * Draws a list page: its frame, lines from lineOffset in the list box with the marker on
     * selected while the page has focus, descLines in the text box, and the soft-key hints.
     */
    final void drawList(Graphics graphics, String empty, int hints) {
        this.drawFrame(graphics, currentPage, 0);
        short[] box = this.part(currentPage, 2);
        int listX = box[0];
        int listY = box[1];
        box = this.part(currentPage, 4);
        int textX = box[0];
        int textY = box[1];
        graphics.setColor(13669736);
        graphics.drawRect(listX, listY, this.measure(currentPage, 2, currentPage, 3, false), this.measure(currentPage, 2, currentPage, 3, true));
        graphics.drawRect(textX, textY, this.measure(currentPage, 4, currentPage, 5, false), this.measure(currentPage, 4, currentPage, 5, true));
        if (this.lines.length == 0) {
            DataReader.drawText(empty, listX + 20, listY + 4, graphics, 0, 13669736, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < this.pageRows && i + this.lineOffset < this.lines.length; ++i) {
            int lineY = listY + 4 + i * this.resources.lineHeight;
            DataReader.drawText(this.lines[i + this.lineOffset], listX + 20, lineY, graphics, 0, 13669736, Graphics.TOP | Graphics.LEFT);
            if (mode == 1 && i + this.lineOffset == this.selected) {
                int bounce = this.game.counters[0] / 4 % 2;
                this.resources.draw(graphics, this.resources.uiImage, listX + 6 + bounce, lineY + this.resources.lineHeight / 2 - 3, 5, 2, null);
            }
        }
        int rows = (this.measure(currentPage, 4, currentPage, 5, true) - 8) / this.resources.lineHeight;
        for (int i = 0; this.descLines != null && i < this.descLines.length && i < rows; ++i) {
            DataReader.drawText(this.descLines[i], textX + 5, textY + 4 + i * this.resources.lineHeight, graphics, 0, 13669736, Graphics.TOP | Graphics.LEFT);
        }
        box = this.part(currentPage, 1);
        this.drawKeyHints(graphics, DataReader.screenWidth - box[0], box[1], hints);
        this.game.dirtyFlags = 0;
    }
}

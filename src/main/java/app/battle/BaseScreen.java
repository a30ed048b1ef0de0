package app.battle;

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

    BaseScreen(GameLevel level) {
        this.game = level;
    }
}

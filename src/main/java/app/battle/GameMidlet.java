/*
 * Starts the game once: the first startApp builds a DataReader canvas, shows it and runs it on its
 * own thread; pause and destroy do nothing.
 */
package app.battle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Creates the game canvas, shows it and starts its thread.
 */
public class GameMidlet extends MIDlet {
    private DataReader canvas;

    protected void startApp() {
        // startApp runs again on each resume, so this check keeps a second canvas and thread from
        // starting.
        if (canvas == null) {
            canvas = new DataReader(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

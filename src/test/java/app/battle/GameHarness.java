package app.battle;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real game once per JVM in MicroEmulator with no window, as the README's headless
 * command does, and drives it with key presses from the test thread.
 */
final class GameHarness {
    private static DataReader reader;

    private GameHarness() {
    }

    /** The game's canvas, starting the game on the first call. */
    static synchronized DataReader start() {
        if (reader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "app.battle.GameMidlet" });
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof DataReader, 20000);
            reader = (DataReader)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return reader;
    }

    /** Picks New game from the main menu and returns the level once it is in state 4 on level 0. */
    static GameLevel newGame() {
        DataReader gameCanvas = start();
        gameCanvas.showMenu();
        ticks(2);
        // A tick that ends as the menu opens may clear the key: press again until a level runs.
        waitFor(() -> {
            if (level() == null && gameCanvas.keyState == 0) {
                press(-5);
            }
            return level() != null && level().hero != null && !level().isBusy();
        }, 20000);
        return level();
    }

    /** The level the game runs, or null in the main menu. */
    static GameLevel level() {
        return start().level;
    }

    static void press(int key) {
        start().keyPressed(key);
    }

    static void release(int key) {
        start().keyReleased(key);
    }

    /** Presses the key and releases it once the game has taken it (at most a second later). */
    static void tap(int key) {
        press(key);
        long end = System.currentTimeMillis() + 1000;
        while (start().keyState == key && System.currentTimeMillis() < end) {
            DataReader.sleep(10);
        }
        release(key);
    }

    /** Waits until done is true; fails after ms milliseconds. */
    static void waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            DataReader.sleep(10);
        }
    }

    /** Sleeps about n game ticks (50 ms each). */
    static void ticks(int n) {
        DataReader.sleep(n * 60);
    }

    /** Stops the game's tick (state 5) so a test can change the level safely. */
    static void pause(GameLevel game) {
        game.packedValue(0, 5, true);
        ticks(1);
    }

    static void resume(GameLevel game) {
        game.dirtyFlags |= 0x3;
        game.packedValue(0, 4, true);
    }
}

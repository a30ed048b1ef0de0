/*
 * Drives the game's start through GameHarness: a new game enters level 0 with the hero placed,
 * drawn and able to walk, and Continue with every record store deleted leaves the menu up with no
 * level. The other tests call DataReader's static helpers directly with fixed inputs: stepIndex,
 * split, formatText and readCell over a Vector table.
 */
package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameEntersTheFirstLevelAndWalks() {
        GameLevel game = GameHarness.newGame();
        assertEquals(4, game.packedValue(0, 0, false));
        assertEquals(0, game.levelId);
        // data.txt's default script enters level 0 at column 3, row 3.
        assertEquals(3, game.hero.state[0]);
        assertEquals(3, game.hero.state[1]);
        // The pet starts on the hero's x coordinate.
        assertEquals(game.hero.attrs[0], game.pet.attrs[0]);
        GameHarness.ticks(2);
        // The hero's standing frame (frame 0 of data.txt) is painted where the hero stands.
        int[] pixel = new int[1];
        // The sampled pixel is the hero's position offset by viewBounds[6] and [7], 18 px above
        // the hero's y.
        GameHarness.start().backBuffer.getRGB(pixel, 0, 1, game.hero.attrs[0] + game.viewBounds[6], game.hero.attrs[1] + game.viewBounds[7] - 18, 1, 1);
        // The top byte is masked off, so only the RGB value is compared.
        assertEquals(0x3060c0, pixel[0] & 0xFFFFFF);
        int x = game.hero.attrs[0];
        // Holding key -4 for ten ticks must leave the hero at a larger x.
        GameHarness.press(-4);
        GameHarness.ticks(10);
        GameHarness.release(-4);
        assertTrue(game.hero.attrs[0] > x);
    }

    @Test
    public void continueWithoutASaveStaysInTheMenu() throws Exception {
        DataReader reader = GameHarness.start();
        reader.showMenu();
        GameHarness.ticks(2);
        // Deleting every store means no save exists when Continue is chosen; listRecordStores
        // gives null when there are none, hence the check.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; ++i) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        GameHarness.tap(-2);
        GameHarness.tap(-5);
        GameHarness.ticks(5);
        assertEquals(0, DataReader.currentScreen);
        assertNull(GameHarness.level());
    }

    @Test
    public void stepIndexMovesByModeBits() {
        // bit 1 up/down, stopping at the ends
        assertEquals(3, DataReader.stepIndex(3, 4, -2, 2));
        assertEquals(2, DataReader.stepIndex(2, 4, -4, 2));
        // bit 0 left/right, bit 2 wraps
        assertEquals(0, DataReader.stepIndex(4, 5, -4, 5));
        assertEquals(4, DataReader.stepIndex(0, 5, 52, 5));
        // a page at a time
        assertEquals(3, DataReader.stepIndex(0, 4, -4, 1, 7));
    }

    @Test
    public void splitKeepsEmptyFields() {
        // Adjacent and trailing separators each yield an empty field.
        assertArrayEquals(new String[] { "a", "", "b", "" }, DataReader.split("a//b/", '/'));
        // Empty input still gives one empty field.
        assertArrayEquals(new String[] { "" }, DataReader.split("", '\n'));
    }

    @Test
    public void formatTextFillsNumberedArguments() {
        // A % with no digit after it is kept as it is.
        assertEquals("1 of 2%", DataReader.formatText("%0 of %1%", new String[] { "1", "2" }));
    }

    @Test
    public void readCellGivesNumbersTextsAndDefaults() {
        Vector table = new Vector();
        table.addElement(new String[] { "name", "hp" });
        table.addElement("units");
        table.addElement(new int[] { 0, 80 });
        table.addElement(new String[] { "bandit", null });
        String[] text = { "" };
        // Column 1 reads 80 from the int row, while column 0 gives the default and writes "bandit"
        // from the String row into text[0].
        assertEquals(80, DataReader.readCell(table, 0, 1, -1, text, false));
        assertEquals(-1, DataReader.readCell(table, 0, 0, -1, text, false));
        assertEquals("bandit", text[0]);
        // A column past the end, a negative row and row 1, past the one data row, all give the
        // default.
        assertEquals(-1, DataReader.readCell(table, 0, 5, -1, null, false));
        assertEquals(-1, DataReader.readCell(table, -1, 1, -1, null, false));
        assertEquals(-1, DataReader.readCell(table, 1, 1, -1, null, false));
    }
}

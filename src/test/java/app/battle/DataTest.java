/*
 * Loads level 0 through a fresh game from GameHarness.newGame and checks the level's fields
 * directly: the grid, the object lists, the script data and the villager's start script. It also
 * checks that a failed load leaves the grid in place, and that the hero's body box, read from
 * data, decides isInside.
 */
package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {
    @Test
    public void theFirstLevelFillsTheGridAndPlacesItsObjects() {
        GameLevel game = GameHarness.newGame();
        assertEquals(20, game.mapGrid.length);
        assertEquals(20, game.viewBounds[10]);
        // level0.txt: walls round the edge, five trees, a villager running script 2 and an
        // invisible trigger running script 3.
        assertEquals(2, game.mapGrid[0][0] >> game.mapParams[1] & game.bitMasks[0]);
        assertEquals(5, game.blockers.size());
        assertEquals(2, game.monsters.size());
        Unit villager = (Unit)game.monsters.elementAt(0);
        assertEquals(9, villager.state[0]);
        assertEquals(5, villager.state[1]);
        assertEquals(2, villager.state[8]);
        // Its start script (trigger 1, opcode 5) gave it id 20 and unitData row 3, and a pose.
        assertEquals(20, villager.state[13]);
        assertEquals(50, villager.hp[1]);
        assertTrue(game.sortedActors.contains(villager));
        assertTrue(villager.hasTrigger(7));
        Unit trigger = (Unit)game.monsters.elementAt(1);
        assertNull(trigger.frames);
        assertEquals(3, trigger.state[8]);
        assertTrue(game.messageTexts[2][0].startsWith("^"));
    }

    @Test
    public void aMissingLevelIsNotLoaded() {
        GameLevel game = GameHarness.newGame();
        int[][] grid = game.mapGrid;
        assertFalse(game.resources.loadLevel(99, game, true));
        // This is a reference check. A failed load must not put a new array in mapGrid, so the old
        // grid object stays the level's grid.
        assertTrue(grid == game.mapGrid);
    }

    @Test
    public void theHerosBodyBoxIsWhatIsInsideTests() {
        GameLevel game = GameHarness.newGame();
        // Frame 0's body box in data.txt is -6 -6 6 2 around the foot point.
        assertArrayEquals(new byte[] { -6, -6, 6, 2 }, game.hero.offsets);
        short x = game.hero.attrs[0];
        short y = game.hero.attrs[1];
        // The box spans x-6..x+6 and y-6..y+2. This rectangle covers x+5..x+9 and y+1..y+4, so it
        // overlaps in columns 5..6 and rows 1..2, and counts as inside.
        assertTrue(game.hero.isInside(new short[] { (short)(x + 5), (short)(y + 1), (short)(x + 9), (short)(y + 4) }));
        // This rectangle starts at x+6 and so meets the box only on its right edge. The test
        // expects edge contact alone not to count.
        assertFalse(game.hero.isInside(new short[] { (short)(x + 6), (short)(y - 4), (short)(x + 9), y }));
    }
}

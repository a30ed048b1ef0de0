package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mended slips, each through the running game. On level 0 the hero starts at (3, 3) facing
 * down; the map is 20 by 20 cells of floor inside a wall border.
 */
public class SlipTest {
    /**
     * An opponent (kind 2) with the frames of an object of data.txt (5, the villager, or 0, the
     * hero), placed as enterLevel places map actors, with unit row 2's stats.
     */
    private static Unit monster(GameLevel game, int col, int row, int object) {
        Unit unit = new Unit(game);
        unit.allocate(true);
        unit.place(col, row, game.resources.animations[object], game.resources.objectAttributes[object] & ~0x3F0 | 2 << 4, 0, object);
        unit.state[13] = 9;
        unit.loadStats(1, 2, false);
        unit.setAction(0, 0, 0);
        game.monsters.addElement(unit);
        return unit;
    }

    /** A skill effect of the pool that plays. */
    private static SkillEffect playing(GameLevel game) {
        for (int i = 0; i < game.effectManager.projectiles.size(); ++i) {
            SkillEffect effect = (SkillEffect)game.effectManager.projectiles.elementAt(i);
            if (effect.state[3] != -1) {
                return effect;
            }
        }
        return null;
    }

    @Test
    public void grabKeySequenceMakesTheHeroStrikeAndItsTimeoutHitsTheHero() {
        GameLevel game = GameHarness.newGame();
        DataReader resources = game.resources;
        GameHarness.pause(game);
        // The grab plays objects 35 and 36, past the eight shipped objects: give them the hit effect.
        if (resources.animations.length < 37) {
            short[][][] animations = new short[37][][];
            int[] attributes = new int[37];
            System.arraycopy(resources.animations, 0, animations, 0, resources.animations.length);
            System.arraycopy(resources.objectAttributes, 0, attributes, 0, resources.objectAttributes.length);
            animations[35] = animations[36] = animations[2];
            attributes[35] = attributes[36] = attributes[2];
            resources.objectAttributes = attributes;
            resources.animations = animations;
        }
        Unit grabber = monster(game, 3, 5, 0);
        // The grab plays animation 4 (two frames), as a queued skill 33 with these values does.
        grabber.state[61] = 4;
        grabber.state[62] = 1;
        grabber.setAction(2, 2, 52);
        GameHarness.resume(game);
        GameHarness.waitFor(() -> game.packedValue(0, 0, false) == 19, 5000);
        // The sequence is three of the keys 1, 3, 5, 7 and 9: each round of the five enters one.
        for (int i = 0; i < 15 && game.packedValue(0, 0, false) == 19; ++i) {
            GameHarness.tap(49 + i % 5 * 2);
        }
        assertEquals(3, game.hero.state[10]);
        GameHarness.waitFor(() -> game.hero.state[10] == 0, 5000);
        GameHarness.pause(game);
        grabber.setAction(2, 2, 52);
        GameHarness.resume(game);
        // Now no key is held: the sequence times out.
        GameHarness.waitFor(() -> game.packedValue(0, 0, false) == 19, 5000);
        GameHarness.waitFor(() -> !game.isBusy(), 6000);
        SkillEffect effect = playing(game);
        short[] heroCell = game.mapToScreen(game.hero.state[0], game.hero.state[1], new short[2]);
        assertEquals(80, effect.state[15]);
        assertEquals(heroCell[0], effect.values[0]);
        assertEquals(heroCell[1], effect.values[1]);
    }

    @Test
    public void sweepPushesOpponentsAway() {
        GameLevel game = GameHarness.newGame();
        GameHarness.pause(game);
        Unit bandit = monster(game, 5, 5, 5);
        final int x = bandit.attrs[0];
        final int y = bandit.attrs[1];
        game.hero.setAction(0, 0, 18);
        GameHarness.resume(game);
        GameHarness.waitFor(() -> game.hero.state[10] == 0, 5000);
        assertTrue(bandit.attrs[0] > x);
        assertTrue(bandit.attrs[1] > y);
    }

    @Test
    public void smallMinimapHasItsRightBorder() {
        GameLevel game = GameHarness.newGame();
        DataReader reader = GameHarness.start();
        // The small map image is drawn at (0, 0); its right border column is cells * scale / 2 + 1.
        // Row 22 of the screen shows the floor of map row 1.
        final int x = game.mapGrid[0].length * game.cellScale / 2 + 1;
        final int y = 22;
        int[] scene = new int[1];
        int[] map = new int[1];
        GameHarness.ticks(2);
        reader.backBuffer.getRGB(scene, 0, 1, x, y, 1, 1);
        // As the '#' key does.
        game.mapMode = 1;
        game.updateMapZoom();
        GameHarness.ticks(2);
        reader.backBuffer.getRGB(map, 0, 1, x, y, 1, 1);
        game.mapMode = 0;
        // The border is black, drawn half transparent: it darkens the scene.
        assertTrue((map[0] & 0xFF) + (map[0] >> 8 & 0xFF) + (map[0] >> 16 & 0xFF)
                < (scene[0] & 0xFF) + (scene[0] >> 8 & 0xFF) + (scene[0] >> 16 & 0xFF));
    }

    @Test
    public void followUpEffectCarriesTheCastersSkillAndDamage() {
        GameLevel game = GameHarness.newGame();
        GameHarness.pause(game);
        Unit caster = monster(game, 3, 6, 0);
        // Action 6 casts skill state[44] on its frame 2; skill 15 plays object table[15][3] (the
        // hit effect) in place, and state[42] asks for one follow-up.
        caster.state[44] = 15;
        caster.table[15][1] = 1;
        caster.table[15][3] = 2;
        caster.state[42] = 1;
        caster.setAction(0, 0, 6);
        GameHarness.resume(game);
        GameHarness.waitFor(() -> caster.state[42] == 0 && caster.state[10] != 6 && caster.state[10] != 9, 5000);
        int casts = 0;
        for (int i = 0; i < game.effectManager.projectiles.size(); ++i) {
            SkillEffect effect = (SkillEffect)game.effectManager.projectiles.elementAt(i);
            if (effect.state[13] != 0) {
                ++casts;
                assertEquals(15, effect.state[15]);
                assertTrue(effect.values[4] > 0);
            }
        }
        assertEquals(2, casts);
    }

    @Test
    public void frozenHeroFacesTheWayHeWalkedWhenHisPathEnds() {
        GameLevel game = GameHarness.newGame();
        GameHarness.pause(game);
        game.hero.setAction(0, 0, 12);
        // Opcode 9: walk the hero to (6, 3), then wait until every actor is idle.
        int row = game.scriptRecords.length;
        int[][] rows = new int[row + 1][];
        System.arraycopy(game.scriptRecords, 0, rows, 0, row);
        rows[row] = new int[] { 12 << 28 | 9 << 20 | 1 << 12 | 6 << 6 | 3, 12 << 28 | 9 << 20 | 1 << 17 | 1 << 12 };
        game.scriptRecords = rows;
        game.scriptStack.addElement(new ScriptInterpreter(row, 12, 0, null));
        game.resources.resumeState = 4;
        game.packedValue(0, 18, true);
        GameHarness.waitFor(() -> !game.isBusy(), 10000);
        assertEquals(6, game.hero.state[0]);
        assertEquals(12, game.hero.state[10]);
        // Direction 1 is +x; action 12 plays animation 82 + the variant.
        assertEquals(1, game.hero.state[11]);
        assertEquals(83, game.hero.state[7]);
    }

    @Test
    public void shieldAndRageAreSetOnceAsTheirFrameStarts() {
        GameLevel game = GameHarness.newGame();
        BattleState hero = game.hero;
        for (int action = 20; action <= 21; ++action) {
            GameHarness.pause(game);
            // Each frame lasts 20 ticks: set once as frame 1 starts, the timer has run down by frame 2.
            hero.state[75] = 20;
            hero.setAction(0, 0, action);
            GameHarness.resume(game);
            GameHarness.waitFor(() -> hero.state[6] == 2, 5000);
            assertTrue((action == 20 ? hero.shieldTimer : hero.rageTimer) < 90);
        }
    }

    @Test
    public void firstVisitRunsTheLevelsOpeningScript() {
        GameLevel game = GameHarness.newGame();
        GameHarness.pause(game);
        // Row 1 opens the level: opcode 8 sets flag 3 of level 0 to 9.
        game.scriptRecords[1] = new int[] { 12 << 28 | 8 << 20 | 3 << 5 | 9 };
        // State 2 is what enterLevel enters on a level's first visit.
        game.packedValue(0, 2, true);
        GameHarness.waitFor(() -> !game.isBusy(), 5000);
        assertEquals(0, game.levelId);
        assertEquals(9, game.scriptModes[0][3]);
    }
}

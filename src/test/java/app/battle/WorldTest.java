package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The world's parts through the running game: paths, strikes, drops, skill casts, weather, fades and
 * the pet. On level 0 the hero starts at (3, 3) facing down; the map is floor inside a wall border.
 */
public class WorldTest {
    /** Object 5 of data.txt, the villager: every animation an actor needs. */
    private static final int VILLAGER_OBJECT = 5;

    /** A unit of the given kind and id placed as enterLevel places map actors, with unit row 2's stats. */
    private static Unit monster(GameLevel game, int col, int row, int kind, int id) {
        Unit unit = new Unit(game);
        unit.allocate(true);
        unit.place(col, row, game.resources.animations[VILLAGER_OBJECT], game.resources.objectAttributes[VILLAGER_OBJECT] & ~0x3F0 | kind << 4, 0, VILLAGER_OBJECT);
        unit.state[13] = (byte)id;
        unit.loadStats(1, 2, false);
        unit.setAction(0, 0, 0);
        game.monsters.addElement(unit);
        return unit;
    }

    /** Runs script records (trigger 12) as a queued script row, as the opening script runs. */
    private static void runScript(GameLevel game, int[] records) {
        int row = game.scriptRecords.length;
        int[][] rows = new int[row + 1][];
        System.arraycopy(game.scriptRecords, 0, rows, 0, row);
        rows[row] = records;
        game.scriptRecords = rows;
        game.scriptStack.addElement(new ScriptInterpreter(row, 12, 0, null));
        game.resources.resumeState = 4;
        game.packedValue(0, 18, true);
    }

    @Test
    public void scriptedMonsterWalksAroundAWallToTheHero() {
        GameLevel game = GameHarness.newGame();
        GameHarness.pause(game);
        // A wall at column 5, rows 2 to 4, stands between the monster at (7, 3) and (4, 3) beside the hero.
        for (int row = 2; row <= 4; ++row) {
            game.mapGrid[row][5] = game.mapGrid[0][0];
        }
        Unit walker = monster(game, 7, 3, 48, 5);
        // Opcode 9: walk actor 5 to (4, 3), then wait until every actor is idle.
        runScript(game, new int[] { 12 << 28 | 9 << 20 | 5 << 12 | 4 << 6 | 3, 12 << 28 | 9 << 20 | 1 << 17 | 5 << 12 });
        GameHarness.waitFor(() -> !game.isBusy(), 10000);
        assertEquals(4, walker.state[0]);
        assertEquals(3, walker.state[1]);
    }

    @Test
    public void pathAvoidsBlockedCellsAndFindsNoWayIntoAClosedRoom() {
        GameLevel game = GameHarness.newGame();
        final int floor = game.mapGrid[1][1];
        final int wall = game.mapGrid[0][0];
        // Row 2 is wall, and so is (2, 1).
        int[][] grid = { { floor, floor, floor, floor }, { floor, floor, wall, floor }, { wall, wall, wall, wall } };
        PathFinder finder = new PathFinder(game, (short)0, (short)0, (short)0, (short)0, GameLevel.DIRECTIONS, 4, 3);
        finder.setMap(grid);
        finder.blockTile(1, 0);
        finder.blockTile(3, 0);
        // (1, 0) is blocked, so the way to (1, 1) goes down first.
        finder.findPath(0, 0, 1, 1, GameLevel.DIRECTIONS);
        assertEquals(2, finder.path.size());
        assertEquals(0, ((short[])finder.path.elementAt(0))[0]);
        assertEquals(1, ((short[])finder.path.elementAt(0))[1]);
        // (3, 1) can only be reached through (3, 0), which is blocked.
        finder.findPath(0, 0, 3, 1, GameLevel.DIRECTIONS);
        assertEquals(0, finder.path.size());
        // A blocked cell may still be the target.
        finder.findPath(0, 0, 1, 0, GameLevel.DIRECTIONS);
        assertEquals(1, finder.path.size());
    }

    @Test
    public void strikeHurtsAndKillsAMonsterWhoseExpAndDropsTheHeroGets() {
        GameLevel game = GameHarness.newGame();
        BattleState hero = game.hero;
        GameHarness.pause(game);
        Unit bandit = monster(game, 3, 4, 2, 9);
        bandit.hp[0] = bandit.hp[1] = 100;
        bandit.attrs[8] = 0; // no dodging
        bandit.attrs[14] = 30; // exp
        bandit.attrs[15] = 25; // money, always dropped
        bandit.state[14] = 100;
        bandit.state[50] = 6; // potion 0, always dropped
        bandit.attrs[16] = 0;
        bandit.state[15] = 100;
        final int exp = hero.expProgress[0];
        final int money = hero.cash;
        final int potions = hero.inventory[0][2];
        GameHarness.resume(game);
        GameHarness.tap('5');
        GameHarness.waitFor(() -> bandit.hp[0] < 100, 5000);
        GameHarness.waitFor(() -> hero.state[10] == 0 && bandit.state[10] != 8, 5000);
        GameHarness.pause(game);
        bandit.hp[0] = 1;
        GameHarness.resume(game);
        GameHarness.tap('5');
        GameHarness.waitFor(() -> bandit.state[7] == -1 && game.effectManager.drops.size() == 0 && hero.cash > money, 5000);
        assertEquals(exp + 30 * (game.resources.settings[1] + 1), hero.expProgress[0]);
        assertEquals(money + 25, hero.cash);
        assertEquals(potions + 1, hero.inventory[0][2]);
    }

    @Test
    public void skillKeyCastsFromThePoolAndChargesMpAndCooldown() {
        GameLevel game = GameHarness.newGame();
        BattleState hero = game.hero;
        final int skill = hero.skillSlots[0];
        final int mp = hero.attrs[4];
        final int cost = DataReader.readCell(game.resources.skillData, skill, 3, 0, null, false);
        GameHarness.press('1');
        GameHarness.waitFor(() -> hero.attrs[4] < mp, 5000);
        GameHarness.release('1');
        assertEquals(mp - cost, hero.attrs[4]);
        assertTrue(hero.cooldowns[0] > 0);
        assertEquals(0, hero.table[skill][4]);
        SkillEffect flying = null;
        for (int i = 0; i < game.effectManager.projectiles.size(); ++i) {
            SkillEffect effect = (SkillEffect)game.effectManager.projectiles.elementAt(i);
            if (effect.state[3] != -1 && effect.state[15] == EffectManager.skillKind(skill)) {
                flying = effect;
            }
        }
        assertNotNull(flying);
        final SkillEffect bolt = flying;
        // The bolt (skill 14) flies down the open floor below the hero and ends once its range is spent.
        GameHarness.waitFor(() -> bolt.state[3] == -1, 5000);
        // Cast facing down, it starts on the hero's row and stops 72 px below it, far above the wall.
        assertEquals(hero.attrs[0], bolt.values[0]);
        assertEquals(hero.attrs[1] + 72, bolt.values[1]);
    }

    @Test
    public void fullInventoryRefusesANewItem() {
        GameLevel game = GameHarness.newGame();
        BattleState hero = game.hero;
        GameHarness.pause(game);
        while (game.effectManager.hasRoomFor(0, 1, 1, false)) {
            hero.bag.addElement(new short[11]);
        }
        assertFalse(hero.addItem(1, 6, 1, true));
        assertEquals(0, hero.inventory[1][2]);
        // Using up an item always fits.
        assertTrue(hero.addItem(0, 6, -1, true));
    }

    @Test
    public void rainFallsEveryTick() {
        GameLevel game = GameHarness.newGame();
        Particle drop = new Particle(16, 2, game, 2);
        drop.x = 100;
        drop.y = 0;
        drop.update(2);
        final int y = drop.y;
        assertTrue(y > 0);
        drop.update(2);
        assertTrue(drop.y > y);
    }

    @Test
    public void scriptFadeGoesToBlackAndBack() {
        GameLevel game = GameHarness.newGame();
        // Opcode 9 sub-op 5, target 2: fade out (1), then fade in (0).
        runScript(game, new int[] { 12 << 28 | 9 << 20 | 5 << 17 | 2 << 12 | 1 << 6, 12 << 28 | 9 << 20 | 5 << 17 | 2 << 12 });
        GameHarness.waitFor(() -> game.overlay.fadeLevel == 40, 5000);
        GameHarness.waitFor(() -> !game.isBusy(), 5000);
        assertEquals(0, game.overlay.fadeLevel);
        assertFalse(game.hero.locked);
    }

    @Test
    public void petOnceOutComesToTheHero() {
        GameLevel game = GameHarness.newGame();
        Companion pet = game.pet;
        GameHarness.pause(game);
        pet.place(3, 12, pet.frames, pet.typeInfo, 0, pet.sourceObject);
        pet.setAction(0, 0, 0);
        game.hero.petCalledOut = true;
        GameHarness.resume(game);
        GameHarness.waitFor(() -> Math.abs(pet.state[0] - 3) + Math.abs(pet.state[1] - 3) <= 6, 10000);
    }
}

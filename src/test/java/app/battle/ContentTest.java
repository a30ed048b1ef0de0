package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The shipped levels and tables, played from a new game with the keys the README lists. Level 0
 * is the village (the villager at (9, 5), the door at (17, 12)), level 1 the hill with the
 * bandits, level 2 the mountain path.
 */
public class ContentTest {
    /** Puts the hero on a cell facing a direction (0 down, 1 right, 2 up, 3 left), as a walk ends. */
    private static void put(GameLevel game, int col, int row, int facing) {
        game.packedValue(0, 5, true);
        GameHarness.ticks(1);
        game.hero.state[0] = (byte)col;
        game.hero.state[1] = (byte)row;
        game.mapToScreen(col, row, game.hero.attrs);
        game.hero.setAction(facing, facing, 0);
        game.dirtyFlags |= 0x3;
        game.packedValue(0, 4, true);
        GameHarness.ticks(1);
    }

    /** Holds the key while until is false. */
    private static void walk(int key, BooleanSupplier until) {
        GameHarness.press(key);
        GameHarness.waitFor(until, 5000);
        GameHarness.release(key);
    }

    private static String dialog() {
        return ChoiceDialog.instance != null && ChoiceDialog.instance.lines != null ? ChoiceDialog.instance.lines[0] : "";
    }

    private static void waitForDialog(String start) {
        GameHarness.waitFor(() -> dialog().startsWith(start), 5000);
    }

    /** Taps the key until done is true (a dialog takes one key a tick). */
    private static void tapUntil(int key, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            GameHarness.tap(key);
        }
    }

    /** Answers each dialog line with fire until the script has ended. */
    private static void answerAll(GameLevel game) {
        GameHarness.waitFor(() -> {
            if (!dialog().isEmpty()) {
                GameHarness.tap(-5);
            }
            return !game.isBusy();
        }, 10000);
    }

    /** Walks into the villager from above, talks (fire) and picks option (1-based) of his choice. */
    private static void askVillager(GameLevel game, int option) {
        put(game, 9, 3, 0);
        walk(-2, () -> game.hero.attrs[1] >= 80);
        GameHarness.ticks(2);
        GameHarness.tap(-5);
        waitForDialog("后山最近有山贼出没");
        assertEquals("村民", ChoiceDialog.speaker);
        tapUntil(-5, () -> dialog().startsWith("少侠"));
        tapUntil(-5, () -> dialog().equals("有什么事？"));
        for (int i = 1; i < option; ++i) {
            GameHarness.tap(-2);
        }
        GameHarness.tap(-5);
    }

    /** Walks through the village door onto the hill. */
    private static void throughTheDoor(GameLevel game) {
        put(game, 17, 10, 0);
        walk(-2, () -> game.levelId == 1);
    }

    /** Walks onto the hill, answering its opening on the first visit. */
    private static void toTheHill(GameLevel game) {
        throughTheDoor(game);
        answerAll(game);
    }

    private static Unit actor(GameLevel game, int id) {
        for (int i = 0; i < game.monsters.size(); ++i) {
            Unit unit = (Unit)game.monsters.elementAt(i);
            if (unit.frames != null && unit.state[13] == id) {
                return unit;
            }
        }
        throw new AssertionError("no actor " + id);
    }

    @Test
    public void theRockPushesTheHeroRoundItTheTreeStopsHimAndTheCameraFollows() {
        GameLevel game = GameHarness.newGame();
        put(game, 8, 2, 1);
        final int scroll = game.viewBounds[6];
        // The rock fills the top left quarter of (14, 2); the tree stands on (15, 2).
        walk(-4, () -> game.hero.attrs[1] > 40);
        GameHarness.press(-4);
        GameHarness.ticks(20);
        GameHarness.release(-4);
        assertEquals(14, game.hero.state[0]);
        assertTrue(game.viewBounds[6] < scroll);
    }

    @Test
    public void theMapKeyStepsOnceAPressHoweverLongItIsHeld() {
        GameLevel game = GameHarness.newGame();
        // Held for several ticks, '#' goes from none to the small map and no further.
        GameHarness.press('#');
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            assertTrue(game.mapMode <= 1);
            DataReader.sleep(5);
        }
        GameHarness.release('#');
        assertEquals(1, game.mapMode);
        GameHarness.tap('#');
        assertEquals(2, game.mapMode);
        GameHarness.tap('#');
        assertEquals(0, game.mapMode);
    }

    @Test
    public void theDoorLeadsToTheHillWhoseNameShowsAndBack() {
        GameLevel game = GameHarness.newGame();
        throughTheDoor(game);
        // The name banner is a dark box from y 75 to 105 across the screen.
        int[] pixel = new int[1];
        GameHarness.waitFor(() -> {
            GameHarness.start().backBuffer.getRGB(pixel, 0, 1, 4, 90, 1, 1);
            return (pixel[0] & 0xFFFFFF) == 0x130D0D;
        }, 3000);
        answerAll(game);
        assertEquals(2, game.hero.state[0]);
        assertEquals(2, game.hero.state[1]);
        put(game, 2, 1, 3);
        walk(-3, () -> game.levelId == 0);
        GameHarness.waitFor(() -> !game.isBusy(), 5000);
        assertEquals(17, game.hero.state[0]);
        assertEquals(11, game.hero.state[1]);
    }

    @Test
    public void theVillagerTakesAPotionForTheLuckyBag() {
        GameLevel game = GameHarness.newGame();
        final int potions = game.hero.inventory[0][2];
        askVillager(game, 1);
        waitForDialog("拿一颗小还丹给我");
        tapUntil(-5, () -> dialog().startsWith("多谢"));
        answerAll(game);
        assertEquals(potions - 1, game.hero.inventory[0][2]);
        assertEquals(1, game.hero.inventory[8][2]);
    }

    @Test
    public void withoutThePotionTheVillagerAsksNothing() {
        GameLevel game = GameHarness.newGame();
        game.hero.inventory[0][2] = 0;
        askVillager(game, 1);
        waitForDialog("你身上没有小还丹");
        answerAll(game);
        assertEquals(0, game.hero.inventory[8][2]);
    }

    @Test
    public void theVillagersTaskIsAcceptedAndListed() {
        GameLevel game = GameHarness.newGame();
        askVillager(game, 2);
        GameHarness.waitFor(() -> game.screens.size() > 0 && game.screens.elementAt(0) instanceof TaskScreen, 5000);
        tapUntil(-5, () -> game.screens.size() > 0 && game.screens.elementAt(0) instanceof QuestScreen);
        assertEquals(1, game.taskStates[0][0]);
        tapUntil(-5, () -> game.screens.size() == 0);
        GameHarness.waitFor(() -> !game.isBusy(), 5000);
        game.packedValue(0, 10, true);
        GameHarness.waitFor(() -> game.screens.size() > 0 && game.screens.elementAt(0) instanceof QuestScreen, 5000);
        assertEquals("除掉山贼", ((QuestScreen)game.screens.elementAt(0)).lines[0]);
    }

    @Test
    public void theInnHealsAndSavesAndContinueStartsWhereTheHeroStood() {
        GameLevel game = GameHarness.newGame();
        game.hero.hp[0] = 150;
        askVillager(game, 3);
        waitForDialog("是否保存进度？");
        assertEquals(game.hero.hp[1], game.hero.hp[0]);
        tapUntil(-5, () -> dialog().equals("进度已保存"));
        answerAll(game);
        final int y = game.hero.attrs[1];
        GameHarness.start().showMenu();
        GameHarness.ticks(2);
        GameHarness.tap(-2);
        GameHarness.tap(-5);
        GameHarness.waitFor(() -> GameHarness.level() != game && GameHarness.level() != null && GameHarness.level().hero != null && !GameHarness.level().isBusy(), 10000);
        GameLevel loaded = GameHarness.level();
        assertEquals(y, loaded.hero.attrs[1]);
        // Against the villager, not inside him: the hero walks away.
        walk(-1, () -> loaded.hero.attrs[1] < y - 16);
    }

    @Test
    public void theVillagerOpensTheStore() {
        GameLevel game = GameHarness.newGame();
        askVillager(game, 4);
        GameHarness.waitFor(() -> game.packedValue(0, 0, false) == 17 && game.screens.size() > 0 && game.screens.elementAt(0) instanceof StoreScreen, 5000);
        tapUntil(-7, () -> !game.isBusy());
    }

    @Test
    public void thePetJoinsItsPageCallsItOutAndItsSoulRevivesTheHero() {
        GameLevel game = GameHarness.newGame();
        askVillager(game, 5);
        waitForDialog("我愿随少侠同行");
        tapUntil(-5, () -> game.packedValue(0, 0, false) == 12);
        assertTrue(game.hero.joinedParty);
        assertEquals(1, game.pet.table[20][1]);
        // The page is open: down enters it, fire on its first row calls the pet out.
        GameHarness.waitFor(() -> game.screens.size() > 0 && game.screens.elementAt(0) instanceof PetScreen, 5000);
        tapUntil(-2, () -> BaseScreen.mode == 1);
        tapUntil(-5, () -> game.hero.petCalledOut);
        tapUntil(-7, () -> !game.isBusy());
        // With the pet out, its soul 信魂 and a revival stone bring the fallen hero back.
        game.hero.inventory[56][2] = 1;
        game.hero.hp[0] = 0;
        waitForDialog("军魂使用信魂复活了你");
        assertEquals(game.hero.hp[1], game.hero.hp[0]);
        assertEquals(0, game.hero.inventory[56][2]);
        tapUntil(-5, () -> !game.isBusy());
    }

    @Test
    public void aBanditStrikesTheHero() {
        GameLevel game = GameHarness.newGame();
        toTheHill(game);
        put(game, 8, 5, 2);
        final int hp = game.hero.hp[1];
        // The bandits (id 21) strike with action 13.
        GameHarness.waitFor(() -> {
            boolean striking = false;
            for (int i = 0; i < game.monsters.size(); ++i) {
                Unit unit = (Unit)game.monsters.elementAt(i);
                striking |= unit.state[13] == 21 && unit.state[10] == 13;
            }
            return striking && game.hero.hp[0] < hp;
        }, 10000);
    }

    @Test
    public void theCasterShootsFiveBolts() {
        GameLevel game = GameHarness.newGame();
        toTheHill(game);
        put(game, 4, 10, 2);
        GameHarness.waitFor(() -> {
            int bolts = 0;
            for (int i = 0; i < game.effectManager.projectiles.size(); ++i) {
                SkillEffect effect = (SkillEffect)game.effectManager.projectiles.elementAt(i);
                if (effect.state[3] != -1 && effect.state[15] >= 34 && effect.state[15] <= 38) {
                    ++bolts;
                }
            }
            return bolts == 5;
        }, 10000);
    }

    @Test
    public void theStrongmanGrabsTheHero() {
        GameLevel game = GameHarness.newGame();
        toTheHill(game);
        put(game, 9, 6, 0);
        GameHarness.waitFor(() -> game.packedValue(0, 0, false) == 19, 10000);
        // The grab (action 52) ends by starting the sequence and its timer.
        assertTrue(actor(game, 23).grabCooldown > 0);
    }

    @Test
    public void theChiefShowsHisNameBarAndDropsArmourAndALuckyBag() {
        GameLevel game = GameHarness.newGame();
        toTheHill(game);
        Unit chief = actor(game, 24);
        put(game, chief.state[0], chief.state[1] - 1, 0);
        tapUntil('5', () -> game.hero.bossBarShown);
        assertEquals("山贼头目", game.hero.bossBarName);
        chief.hp[0] = 1;
        tapUntil('5', () -> chief.state[7] == -1);
        // His death asks whether the opening's countdown still runs, says so and clears it.
        waitForDialog("及时赶到");
        answerAll(game);
        assertFalse(game.countdownShown);
        assertEquals(0, game.countdownTicks);
        GameHarness.waitFor(() -> game.hero.inventory[8][2] == 1 && game.hero.bag.size() > 0, 5000);
        assertEquals(3, ((short[])game.hero.bag.lastElement())[0]);
    }

    @Test
    public void theHillsFirstVisitPlaysItsOpeningAndTheSecondDoesNot() {
        GameLevel game = GameHarness.newGame();
        throughTheDoor(game);
        // The lookout is created beside the hero and speaks.
        waitForDialog("有人闯上山了");
        Unit lookout = actor(game, 9);
        assertEquals(2, lookout.state[0]);
        assertEquals(3, lookout.state[1]);
        final int exp = game.hero.expProgress[0];
        answerAll(game);
        // It walked round the tree at (6, 3) to (7, 3) and was stopped there; the hero got 50
        // experience, and the countdown shows and runs down.
        assertEquals(7, lookout.state[0]);
        assertEquals(3, lookout.state[1]);
        assertEquals(-1, lookout.state[7]);
        assertEquals(exp + 50, game.hero.expProgress[0]);
        assertTrue(game.countdownShown);
        final int time = game.countdownTicks;
        GameHarness.waitFor(() -> game.countdownTicks < time, 3000);
        put(game, 2, 1, 3);
        walk(-3, () -> game.levelId == 0);
        GameHarness.waitFor(() -> !game.isBusy(), 5000);
        throughTheDoor(game);
        GameHarness.waitFor(() -> !game.isBusy(), 5000);
        for (int i = 0; i < game.monsters.size(); ++i) {
            assertTrue(((Unit)game.monsters.elementAt(i)).state[13] != 9);
        }
    }

    @Test
    public void theChiefBeatenAfterTheCountdownIsTooLate() {
        GameLevel game = GameHarness.newGame();
        toTheHill(game);
        game.countdownTicks = 1;
        GameHarness.waitFor(() -> game.countdownTicks == 0, 2000);
        Unit chief = actor(game, 24);
        put(game, chief.state[0], chief.state[1] - 1, 0);
        chief.hp[0] = 1;
        tapUntil('5', () -> chief.state[7] == -1);
        waitForDialog("来迟了");
        answerAll(game);
        assertFalse(game.countdownShown);
    }

    @Test
    public void aDefeatWithoutRevivalEndsOnTheMainMenu() {
        GameLevel game = GameHarness.newGame();
        game.hero.hp[0] = 0;
        waitForDialog("游戏失败");
        GameHarness.tap(-5);
        GameHarness.waitFor(() -> GameHarness.level() == null && DataReader.currentScreen == 0, 5000);
        // New game works from there.
        GameHarness.tap(-5);
        GameHarness.waitFor(() -> GameHarness.level() != null && GameHarness.level().hero != null, 5000);
    }

    @Test
    public void belowHalfHpAPotionIsTaken() {
        GameLevel game = GameHarness.newGame();
        final int potions = game.hero.inventory[0][2];
        game.hero.hp[0] = game.hero.hp[1] / 4;
        GameHarness.waitFor(() -> game.hero.inventory[0][2] == potions - 1, 3000);
        assertEquals(game.hero.hp[1] / 4 + 50, game.hero.hp[0]);
    }

    @Test
    public void theLuckyBagHoldsTheRevivalStone() {
        GameLevel game = GameHarness.newGame();
        game.hero.addItem(8, 6, 1, false);
        // With no free slot for the stone, the bag stays shut and whole.
        while (game.effectManager.hasRoomFor(0, 1, 1, false)) {
            game.hero.bag.addElement(new short[11]);
        }
        game.packedValue(0, 7, true);
        GameHarness.waitFor(() -> game.screens.size() > 0 && game.screens.elementAt(0) instanceof InventoryScreen, 5000);
        // The list holds potion rows 0 and 4, then the bag.
        tapUntil(-2, () -> BaseScreen.mode == 1);
        GameHarness.tap(-2);
        GameHarness.tap(-2);
        GameHarness.tap(-5);
        waitForDialog(game.hintTexts[39]);
        tapUntil(-5, () -> dialog().isEmpty());
        assertEquals(1, game.hero.inventory[8][2]);
        assertEquals(0, game.hero.inventory[56][2]);
        game.hero.bag.removeAllElements();
        GameHarness.tap(-5);
        waitForDialog("恭喜你获得了复活石");
        assertTrue(game.hero.inventory[56][2] > 0);
        tapUntil(-5, () -> game.hero.inventory[8][2] == 0);
    }

    @Test
    public void rainFallsOnTheMountainPath() {
        GameLevel game = GameHarness.newGame();
        toTheHill(game);
        put(game, 14, 9, 0);
        walk(-2, () -> game.levelId == 2);
        // Rain falls on three entries in ten: go back and forth until it does.
        int[] screen = new int[DataReader.screenWidth * DataReader.screenHeight];
        for (int tries = 0; tries < 40; ++tries) {
            GameHarness.waitFor(() -> !game.isBusy(), 5000);
            GameHarness.ticks(2);
            GameHarness.start().backBuffer.getRGB(screen, 0, DataReader.screenWidth, 0, 0, DataReader.screenWidth, DataReader.screenHeight);
            for (int i = 0; i < screen.length; ++i) {
                if ((screen[i] & 0xFFFFFF) == 0xAAAAFF) {
                    return;
                }
            }
            put(game, 1, 2, 2);
            walk(-1, () -> game.levelId == 1);
            GameHarness.waitFor(() -> !game.isBusy(), 5000);
            walk(-2, () -> game.levelId == 2);
        }
        throw new AssertionError("no rain");
    }
}

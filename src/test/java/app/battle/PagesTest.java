package app.battle;

import static app.battle.GameHarness.level;
import static app.battle.GameHarness.newGame;
import static app.battle.GameHarness.press;
import static app.battle.GameHarness.release;
import static app.battle.GameHarness.start;
import static app.battle.GameHarness.tap;
import static app.battle.GameHarness.ticks;
import static app.battle.GameHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import unnamed.PayConfig;

/** The quest, achievement, system, save and store pages, MenuTask and Continue. */
public class PagesTest {
    /** Runs the records as a new script row of the level, as a talk (trigger 7) runs one. */
    private static void runScript(GameLevel game, int[] records) {
        int[][] rows = new int[game.scriptRecords.length + 1][];
        System.arraycopy(game.scriptRecords, 0, rows, 0, game.scriptRecords.length);
        rows[rows.length - 1] = records;
        game.scriptRecords = rows;
        game.scriptStack.addElement(new ScriptInterpreter(rows.length - 1, 7, 0, null));
        game.packedValue(0, 18, true);
    }

    private static int record(int opcode, int argument) {
        return 7 << 28 | opcode << 20 | argument;
    }

    /**
     * Taps the key until done is true: the game clears the key after each tick off normal
     * play, so a tap that lands while such a tick runs is dropped unread.
     */
    private static void tapUntil(int key, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            tap(key);
        }
    }

    private static void waitForScreen(final GameLevel game, final Class<?> type) {
        waitFor(() -> game.screens.size() > 0 && type.isInstance(game.screens.elementAt(0)), 5000);
    }

    private static boolean dialogOpen() {
        return ChoiceDialog.instance != null && ChoiceDialog.instance.lines != null;
    }

    /** Checks the open dialog's first line and answers it with the confirm key. */
    private static void answerDialog(String text) {
        assertEquals(text, ChoiceDialog.instance.lines[0]);
        tapUntil(-5, () -> !dialogOpen());
    }

    @Test
    public void acceptedTaskStaysActiveAndClosingItsPageLetsTheScriptGoOn() {
        GameLevel game = newGame();
        // Offer task 0 (opcode 10, action 1, mode 1), then write 9 to flag 0 of level 0 (opcode 3).
        runScript(game, new int[] { record(10, 1 << 16 | 0 << 10 | 1 << 2), record(3, 0 << 12 | 0 << 5 | 9) });
        waitForScreen(game, TaskScreen.class);
        tapUntil(-5, () -> game.screens.size() > 0 && game.screens.elementAt(0) instanceof QuestScreen);
        assertEquals(1, game.taskStates[0][0]);
        assertEquals(0, game.acceptedTask);
        assertEquals("除掉山贼", ((QuestScreen)game.screens.elementAt(0)).lines[0]);
        ticks(3);
        // The script waits on the page: the record after the offer has not run.
        assertEquals(1, game.scriptMode(0, 0, 0, false));
        tapUntil(-5, () -> game.acceptedTask == -1);
        waitFor(() -> !game.isBusy(), 5000);
        assertEquals(0, game.screens.size());
        assertEquals(1, game.taskStates[0][0]);
        assertEquals(9, game.scriptMode(0, 0, 0, false));
    }

    @Test
    public void taskPageCountsCarriedItemsUpToTheRequiredCount() {
        GameLevel game = newGame();
        // Task 0 is kind 1: carry 3 of armour row 0, which sits at armorRowStart in inventory.
        game.taskStates[0][0] = 1;
        game.hero.inventory[game.hero.armorRowStart][2] = 5;
        game.packedValue(0, 10, true);
        waitForScreen(game, QuestScreen.class);
        QuestScreen page = (QuestScreen)game.screens.elementAt(0);
        assertEquals("除掉山贼", page.lines[0]);
        assertEquals("带回山贼信物", page.descLines[1].substring(0, 6));
        assertTrue(page.descLines[page.descLines.length - 1], page.descLines[page.descLines.length - 1].endsWith("3/3"));
    }

    @Test
    public void achievementIsReachedOnceTheKillCountReachesFifty() {
        GameLevel game = newGame();
        game.killCount = 49;
        game.packedValue(0, 14, true);
        waitForScreen(game, AchievementScreen.class);
        assertTrue(((AchievementScreen)game.screens.elementAt(0)).lines[0].endsWith("未达成"));
        tapUntil(-7, () -> !game.isBusy());
        game.killCount = 50;
        game.packedValue(0, 14, true);
        waitForScreen(game, AchievementScreen.class);
        AchievementScreen page = (AchievementScreen)game.screens.elementAt(0);
        assertTrue(page.lines[0].endsWith("已达成"));
        assertTrue(page.lines[1].endsWith("未达成"));
        assertEquals(1, game.achievementsReached[0]);
    }

    @Test
    public void saveThenContinueRestoresLevelCellHpMoneyItemsAndThePet() {
        GameLevel game = newGame();
        final int startY = game.hero.state[1];
        press(-2);
        ticks(10);
        release(-2);
        waitFor(() -> game.hero.state[10] == 0, 5000);
        final int cellX = game.hero.state[0];
        final int cellY = game.hero.state[1];
        assertTrue(cellY != startY);
        game.hero.hp[0] = 7;
        game.hero.cash = 1234;
        game.hero.inventory[2][2] = 4;
        game.taskStates[0][0] = 1;
        // The pet has joined, is out and has points spent (as its page does).
        game.hero.joinedParty = true;
        game.hero.petCalledOut = true;
        game.hero.petFreePoints = 3;
        game.hero.petSpentPoints[2] = 2;
        // The hill's countdown runs and shows.
        game.countdownTicks = 2000;
        game.countdownShown = true;
        game.packedValue(0, 15, true);
        waitForScreen(game, SaveScreen.class);
        // It stands still while the menu is open.
        final int countdown = game.countdownTicks;
        tapUntil(-5, () -> BaseScreen.mode == 1);
        tapUntil(-5, () -> dialogOpen());
        answerDialog("进度已保存");
        tapUntil(-7, () -> !game.isBusy());

        start().showMenu();
        ticks(2);
        tap(-2);
        tap(-5);
        waitFor(() -> level() != null && level() != game && level().hero != null && !level().isBusy(), 10000);
        GameLevel loaded = level();
        assertEquals(game.levelId, loaded.levelId);
        assertEquals(cellX, loaded.hero.state[0]);
        assertEquals(cellY, loaded.hero.state[1]);
        assertEquals(7, loaded.hero.hp[0]);
        assertEquals(1234, loaded.hero.cash);
        assertEquals(4, loaded.hero.inventory[2][2]);
        assertEquals(1, loaded.taskStates[0][0]);
        assertTrue(loaded.hero.joinedParty);
        assertTrue(loaded.hero.petCalledOut);
        assertEquals(3, loaded.hero.petFreePoints);
        assertEquals(2, loaded.hero.petSpentPoints[2]);
        assertTrue(loaded.countdownShown);
        assertTrue(loaded.countdownTicks <= countdown && loaded.countdownTicks > countdown - 100);
        // The pet is placed on the hero's cell, and may have taken a step since.
        assertTrue(Math.abs(loaded.pet.state[0] - cellX) + Math.abs(loaded.pet.state[1] - cellY) <= 1);
    }

    @Test
    public void quitFromTheSystemPageReturnsToTheMainMenu() {
        GameLevel game = newGame();
        game.packedValue(0, 13, true);
        waitForScreen(game, SystemScreen.class);
        SystemScreen page = (SystemScreen)game.screens.elementAt(0);
        tapUntil(-5, () -> BaseScreen.mode == 1);
        tapUntil(-2, () -> page.selected == 1);
        tapUntil(-5, () -> dialogOpen());
        answerDialog("确定退出到主菜单吗？");
        waitFor(() -> level() == null, 5000);
        assertEquals(0, DataReader.currentScreen);
        assertNull(game.hero);
        // The game thread lives on: the main menu starts a new game.
        assertTrue(newGame().hero != null);
    }

    @Test
    public void storePromptFillsThePricesFromTheSettings() {
        GameLevel game = newGame();
        int unitPrice = PayConfig.unitPrice;
        PayConfig.unitPrice = 30;
        try {
            // Opcode 4, group 1: option 1 (mode bits 5-9), amount 10 (type bits 10-16).
            runScript(game, new int[] { record(4, 1 << 17 | 10 << 10 | 1 << 5) });
            waitForScreen(game, StoreScreen.class);
            StringBuffer prompt = new StringBuffer();
            String[] lines = ((StoreScreen)game.screens.elementAt(0)).descLines;
            for (int i = 0; i < lines.length; ++i) {
                prompt.append(lines[i]);
            }
            assertEquals("购买金钱，共需30元，3元/条短信(不含通信费)，确定购买吗？", prompt.toString());
        }
        finally {
            PayConfig.unitPrice = unitPrice;
        }
        tapUntil(-7, () -> !game.isBusy());
    }

    @Test
    public void unpaidPurchaseGrantsNothing() {
        GameLevel game = newGame();
        int money = game.hero.cash;
        int potions = game.hero.inventory[0][2];
        game.lastScene = 1;
        game.prevScene = 10;
        game.packedValue(0, 17, true);
        waitForScreen(game, StoreScreen.class);
        tapUntil(-5, () -> dialogOpen());
        answerDialog("购买未成功");
        waitFor(() -> !game.isBusy(), 5000);
        assertEquals(0, game.screens.size());
        assertEquals(money, game.hero.cash);
        assertEquals(potions, game.hero.inventory[0][2]);
    }
}

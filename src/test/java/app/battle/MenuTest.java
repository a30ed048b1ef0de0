package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu, driven by keys from a new game. */
public class MenuTest {
    private GameLevel level;

    @Before
    public void newGame() {
        level = GameHarness.newGame();
    }

    private int state() {
        return level.packedValue(0, 0, false);
    }

    /** Waits until page is open in its state with the tab bar focused or the page entered. */
    private void waitForPage(int page) {
        GameHarness.waitFor(() -> BaseScreen.currentPage == page && level.screens.size() == 1 && state() == page + 6, 3000);
    }

    /** The left soft key in normal play opens the menu on its first page. */
    private void openMenu() {
        GameHarness.tap(-6);
        waitForPage(0);
    }

    /** Opens the menu, goes right to page and down into it. */
    private void enterPage(int page) {
        openMenu();
        for (int p = 1; p <= page; ++p) {
            GameHarness.tap(-4);
            waitForPage(p);
        }
        GameHarness.tap(-2);
        GameHarness.waitFor(() -> BaseScreen.mode == 1, 3000);
    }

    /** Waits until the dialog shows a text that starts with text. */
    private void waitForDialog(String text) {
        GameHarness.waitFor(() -> ChoiceDialog.instance != null && ChoiceDialog.instance.lines != null && ChoiceDialog.instance.lines[0].startsWith(text), 3000);
    }

    @Test
    public void menuOpensFromPlayAndTabsReachEveryPage() {
        openMenu();
        for (int p = 1; p <= 10; ++p) {
            GameHarness.tap(-4);
            waitForPage(p % 10);
        }
        GameHarness.tap(-3);
        waitForPage(9);
        GameHarness.tap(-4);
        waitForPage(0);
        GameHarness.tap(-7);
        GameHarness.waitFor(() -> BaseScreen.currentPage == -1 && level.screens.size() == 0 && state() == 4, 3000);
    }

    @Test
    public void spendingAnAttributePointRaisesTheStat() {
        // A level up gives 5 points.
        level.hero.addExp(level.hero.expProgress[1], true);
        int points = level.hero.statPoints;
        int strength = level.hero.attrs[7];
        enterPage(0);
        GameHarness.tap(-6);
        GameHarness.waitFor(() -> level.hero.statPoints < points, 3000);
        assertEquals(points - 1, level.hero.statPoints);
        assertEquals(strength + 1, level.hero.attrs[7]);
        assertEquals(1, level.hero.attrPoints[0]);
    }

    @Test
    public void refundWithTooLittleGoldChangesNothing() {
        level.hero.addExp(level.hero.expProgress[1], true);
        enterPage(0);
        GameHarness.tap(-6);
        GameHarness.waitFor(() -> level.hero.attrPoints[0] == 1, 3000);
        int points = level.hero.statPoints;
        int strength = level.hero.attrs[7];
        int gold = level.hero.cash;
        assertTrue(gold < 10000);
        GameHarness.tap(48);
        waitForDialog("是否花费10000金");
        GameHarness.tap(-6);
        waitForDialog("金钱不足");
        GameHarness.tap(-6);
        GameHarness.waitFor(() -> ChoiceDialog.instance.lines == null, 3000);
        assertEquals(points, level.hero.statPoints);
        assertEquals(strength, level.hero.attrs[7]);
        assertEquals(1, level.hero.attrPoints[0]);
        assertEquals(gold, level.hero.cash);
    }

    @Test
    public void usingAPotionFromTheInventoryRestoresHpAndLowersItsCount() {
        // A new game stocks 10 of potion row 0 (type 9, restores 10 times column 3), listed first.
        int count = level.hero.inventory[0][2];
        int restore = DataReader.readCell(level.resources.itemData, 0, 3, 0, null, false) * 10;
        enterPage(1);
        level.hero.hp[0] = 1;
        GameHarness.tap(-6);
        GameHarness.waitFor(() -> level.hero.inventory[0][2] < count, 3000);
        assertEquals(count - 1, level.hero.inventory[0][2]);
        assertEquals(Math.min(1 + restore, level.hero.hp[1]), level.hero.hp[0]);
    }

    @Test
    public void equippingAWeaponChangesAttack() {
        // A weapon (equipData slot 0) whose attack (column 6, attrs[23]) differs from the worn one's.
        int worn = level.hero.attrs[15] - 1;
        int wornAttack = DataReader.readCell(level.resources.equipData, worn, 6, 0, null, false);
        int weapon = -1;
        for (int row = 0; row < level.resources.equipData.size() / 2 - 1 && weapon < 0; ++row) {
            if (DataReader.readCell(level.resources.equipData, row, 1, 0, null, false) == 0
                    && DataReader.readCell(level.resources.equipData, row, 6, 0, null, false) != wornAttack) {
                weapon = row;
            }
        }
        assertTrue("no weapon with another attack in equipData", weapon >= 0);
        level.hero.addItem(weapon, 0, 1, false);
        int attack = level.hero.attrs[23];
        enterPage(2);
        GameHarness.tap(-6);
        final int chosen = weapon;
        GameHarness.waitFor(() -> level.hero.attrs[15] == chosen + 1, 3000);
        assertEquals(attack - wornAttack + DataReader.readCell(level.resources.equipData, weapon, 6, 0, null, false), level.hero.attrs[23]);
        // The replaced piece is back in the bag.
        assertEquals(1, level.hero.bag.size());
        assertEquals(worn, ((short[])level.hero.bag.elementAt(0))[0]);
    }

    @Test
    public void aSkillPutInSlotZeroIsCastByKeyOne() {
        // A new game has skill rows 0, 1 and 3 learned, listed in that order, with 0 in slot 0.
        byte skill = 1;
        enterPage(3);
        GameHarness.tap(-2);
        GameHarness.tap(49);
        GameHarness.waitFor(() -> level.hero.skillSlots[0] == skill, 3000);
        assertEquals(-1, level.hero.skillSlots[1]);
        GameHarness.tap(-7);
        GameHarness.tap(-7);
        GameHarness.waitFor(() -> state() == 4 && BaseScreen.currentPage == -1, 3000);
        GameHarness.tap(49);
        GameHarness.waitFor(() -> level.hero.state[44] == skill && level.hero.cooldowns[0] > 0, 3000);
    }
}

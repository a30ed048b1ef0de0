/*
 * Drives the level-0 villager's talk script with real key taps and polls ChoiceDialog for the text
 * it shows. villager rewrites script row 2 and its messages, then finds the monster whose state[8]
 * is 2. talkTo pushes an interpreter for trigger 7 and switches the level to state 18. Each test
 * then taps keys and waits for the dialog's next first line, or for it to close.
 */
package app.battle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DialogTest {
    /** The villager of level 0 (script row 2) with the given records and messages. */
    private static Unit villager(GameLevel game, int[] records, String[] messages) {
        game.scriptRecords[2] = records;
        for (int i = 0; i < messages.length; ++i) {
            game.messageTexts[2][i] = messages[i];
        }
        for (int i = 0; i < game.monsters.size(); ++i) {
            Unit unit = (Unit)game.monsters.elementAt(i);
            if (unit.state[8] == 2) {
                return unit;
            }
        }
        throw new AssertionError("no villager");
    }

    /** What BattleState does when the hero faces a talking actor and presses fire. */
    private static void talkTo(GameLevel game, Unit actor) {
        // The interpreter runs this actor's script row for trigger 7, with the actor attached.
        game.scriptStack.addElement(new ScriptInterpreter(actor.state[8], 7, game.scriptMode(-1, actor.state[8], 0, false), actor));
        // Set before the switch to state 18. Value 4 is the state GameHarness.newGame waits for.
        game.resources.resumeState = 4;
        game.packedValue(0, 18, true);
    }

    private static ChoiceDialog waitForDialog(final String firstLine) {
        GameHarness.waitFor(() -> ChoiceDialog.instance != null && ChoiceDialog.instance.lines != null
                && ChoiceDialog.instance.lines[0].equals(firstLine), 5000);
        return ChoiceDialog.instance;
    }

    /** Talk (7): question 0; yes (9) says message 1, no (10) message 2, both type 2. */
    private static Unit askingVillager(GameLevel game) {
        // Each record packs its trigger into bits 28 and up and its opcode or message into bits
        // 20, 14 and 10. For example, 9 << 28 | 1 << 14 | 2 << 10 is trigger 9, message 1, type 2.
        return villager(game, new int[] { 7 << 28 | 11 << 20, 9 << 28 | 1 << 14 | 2 << 10, 10 << 28 | 2 << 14 | 2 << 10 },
                new String[] { "要休息吗？", "^村民:请进", "^村民:再见" });
    }

    @Test
    public void confirmAnswersNoWhenThePlayerMovesToItAndFires() {
        GameLevel game = GameHarness.newGame();
        Unit villager = askingVillager(game);
        talkTo(game, villager);
        waitForDialog("要休息吗？");
        // -2 moves the selection down from yes to no, and -5 fires on it.
        GameHarness.tap(-2);
        GameHarness.tap(-5);
        waitForDialog("再见");
        // The leading ^ and the name before the colon in "^村民:再见" become the speaker, leaving "再见"
        // as the line.
        assertEquals("村民", ChoiceDialog.speaker);
        GameHarness.tap(-5);
        // Not busy after the last dismissal shows the script has finished.
        GameHarness.waitFor(() -> !game.isBusy(), 5000);
    }

    @Test
    public void rightSoftKeyAnswersNo() {
        GameLevel game = GameHarness.newGame();
        Unit villager = askingVillager(game);
        talkTo(game, villager);
        waitForDialog("要休息吗？");
        // Unlike the previous test, no move is needed: the right soft key picks no directly.
        GameHarness.tap(-7);
        waitForDialog("再见");
        GameHarness.tap(-5);
    }

    @Test
    public void aScriptChoiceSetsTheScriptModeToThePick() {
        GameLevel game = GameHarness.newGame();
        // Opcode 12 splits the message on newlines: the question first, then three options.
        Unit villager = villager(game, new int[] { 7 << 28 | 12 << 20 }, new String[] { "去哪里？\n东门\n西门\n南门" });
        talkTo(game, villager);
        waitForDialog("去哪里？");
        final ScriptInterpreter script = (ScriptInterpreter)game.scriptStack.lastElement();
        // Up from the first option wraps to the last, index 2: the mode becomes 3.
        GameHarness.tap(-1);
        // 53 is the MIDP code for the 5 key, which confirms the highlighted option.
        GameHarness.tap(53);
        // The dialog's lines go null when it closes.
        GameHarness.waitFor(() -> ChoiceDialog.instance.lines == null, 5000);
        assertEquals(3, script.mode);
    }
}

package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Skill page (page 3). Lists the learned skill rows (the hero's table rows with a level in column 1)
 * and, under the selected one's description, the skill in each keyed slot. In the list, pressing
 * 1, 3, 7, 9 or * puts the selected skill into skillSlots[0..4], the slot that key casts and the
 * HUD shows.
 */
public final class SkillScreen extends BaseScreen {
    /** The skill ids listed, in table order. */
    private byte[] skillRows;
    /** The key of each skill slot, indexed by slot. */
    private String[] slotKeys = new String[]{"1", "3", "7", "9", "*"};

    SkillScreen(GameLevel level) {
        super(level);
        this.measureList();
        this.collect();
    }

    /** Rebuilds the rows and the selected skill's description. */
    void collect() {
        byte[][] table = this.game.hero.table;
        int count = 0;
        for (int i = 0; i < table.length; ++i) {
            if (table[i][1] > 0) {
                ++count;
            }
        }
        this.skillRows = new byte[count];
        this.lines = new String[count];
        String text = "";
        count = 0;
        for (int i = 0; i < table.length; ++i) {
            if (table[i][1] > 0) {
                String[] parts = itemText(this.resources.skillData, i);
                if (count == this.selected && parts.length > 1) {
                    text = parts[1];
                }
                this.skillRows[count] = (byte)i;
                this.lines[count++] = parts[0] + " Lv" + table[i][1];
            }
        }
        // Under the description, the skill in each keyed slot.
        StringBuffer slots = new StringBuffer(text).append("\n按键放入技能栏:");
        for (int slot = 0; slot < 5; ++slot) {
            byte skill = this.game.hero.skillSlots[slot];
            slots.append('\n').append(this.slotKeys[slot]).append(": ").append(skill < 0 ? "无" : itemText(this.resources.skillData, skill)[0]);
        }
        this.describe(slots.toString());
    }

    void update(int key) {
        int slot = "1379*".indexOf(key);
        if (slot < 0) {
            this.listKey(key, true);
        } else if (mode == 1 && this.skillRows.length > 0) {
            byte skill = this.skillRows[this.selected];
            // A skill sits in one slot at a time.
            for (int i = 0; i < 5; ++i) {
                if (this.game.hero.skillSlots[i] == skill) {
                    this.game.hero.skillSlots[i] = -1;
                }
            }
            this.game.hero.skillSlots[slot] = skill;
            this.collect();
        }
        this.game.dirtyFlags |= 1;
    }

    void paint(Graphics graphics) {
        this.drawList(graphics, "无技能", mode == 0 ? 3 : 2);
    }
}

package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Item page (page 1). Lists the hero's stocked inventory rows (potions, then the armour-table
 * rows from armorRowStart on) and the bag's equipment, each with its count. Confirming a potion, a
 * tonic or a lucky bag uses it the way GameLevel's automatic potions do.
 */
public final class InventoryScreen extends BaseScreen {
    /** The listed rows: inventory rows ([1] 1 potion, 2 armour) and bag entries ([1] 0); [2] is the count. */
    private Vector entries = new Vector();

    InventoryScreen(GameLevel level) {
        super(level);
        this.measureList();
        this.collect();
    }

    /** Rebuilds the list and the selected entry's description from the hero's stock. */
    void collect() {
        this.entries.removeAllElements();
        for (int i = 0; i < this.game.hero.inventory.length; ++i) {
            if (this.game.hero.inventory[i][2] > 0) {
                this.entries.addElement(this.game.hero.inventory[i]);
            }
        }
        for (int i = 0; i < this.game.hero.bag.size(); ++i) {
            this.entries.addElement(this.game.hero.bag.elementAt(i));
        }
        if (this.selected >= this.entries.size()) {
            this.selected = (byte)Math.max(this.entries.size() - 1, 0);
            this.lineOffset = (short)Math.min(this.lineOffset, this.selected);
        }
        this.lines = new String[this.entries.size()];
        String[] text = null;
        for (int i = 0; i < this.lines.length; ++i) {
            short[] entry = (short[])this.entries.elementAt(i);
            String[] parts;
            if (entry[1] == 1) {
                parts = itemText(this.resources.itemData, entry[0]);
            } else if (entry[1] == 2) {
                parts = itemText(this.resources.armorTable, entry[0] - this.game.hero.armorRowStart);
            } else {
                parts = itemText(this.resources.equipData, entry[0]);
            }
            this.lines[i] = parts[0] + " X" + entry[2];
            if (i == this.selected) {
                text = parts;
            }
        }
        this.describe(text != null && text.length > 1 ? text[1] : null);
    }

    void update(int key) {
        this.listKey(key, true);
        this.game.dirtyFlags |= 1;
    }

    /**
     * Uses the selected potion row if it is one that is used from here: [3] of a potion row is
     * its type, 9 HP, 10 MP, 14 lucky bag (useItem shows what it gave). A bag stays shut while
     * the inventory has no free slot for what it holds (hint 39).
     */
    boolean confirm() {
        if (this.entries.size() > 0) {
            short[] entry = (short[])this.entries.elementAt(this.selected);
            if (entry[1] == 1 && entry[3] == 14 && !this.game.effectManager.hasRoomFor(entry[0], 14, 1, false)) {
                ChoiceDialog.get(this.game).show(this.game.hintTexts[39], null, 2);
            } else if (entry[1] == 1 && (entry[3] == 9 || entry[3] == 10 || entry[3] == 14)) {
                this.game.hero.useItem(entry[0]);
                --entry[2];
            }
            this.collect();
        }
        return true;
    }

    void paint(Graphics graphics) {
        this.drawList(graphics, "无物品", 3);
    }
}

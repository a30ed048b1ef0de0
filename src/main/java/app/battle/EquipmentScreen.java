package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Equipment page (page 2). The list holds the bag's pieces with the slot each is worn in
 * (equipData column 1); the text box shows the eight worn slots (attrs[15 + slot] holds the
 * equipData row + 1, 0 for none). Confirming a piece wears it in its slot, and the piece it
 * replaces goes back to the bag.
 */
public final class EquipmentScreen extends BaseScreen {
    private String[] slotNames = new String[]{"武器", "头盔", "衣服", "护手", "腰带", "鞋子", "项链", "戒指"};

    EquipmentScreen(GameLevel level) {
        super(level);
        this.measureList();
        this.collect();
    }

    /** Rebuilds the bag's rows and the worn slots' lines. */
    void collect() {
        Vector bag = this.game.hero.bag;
        if (this.selected >= bag.size()) {
            this.selected = (byte)Math.max(bag.size() - 1, 0);
            this.lineOffset = (short)Math.min(this.lineOffset, this.selected);
        }
        this.lines = new String[bag.size()];
        for (int i = 0; i < this.lines.length; ++i) {
            short[] piece = (short[])bag.elementAt(i);
            this.lines[i] = itemText(this.resources.equipData, piece[0])[0] + " [" + this.slotNames[piece[3]] + "]";
        }
        this.descLines = new String[8];
        for (int i = 0; i < 8; ++i) {
            int row = this.game.hero.attrs[15 + i] - 1;
            this.descLines[i] = this.slotNames[i] + ": " + (row < 0 ? "无" : itemText(this.resources.equipData, row)[0]);
        }
    }

    /**
     * Adds (sign 1) or takes off (sign -1) what loadStats gives the hero for wearing equipData
     * row: column 7 to attrs[12], column 6 to attrs[23], the values from column 3 on for the bits
     * of column 2 to attrs[5..9] (bit 0 to max HP too), and the values from column 9 on for the
     * bits of column 8 to statusTimers[0..7].
     */
    private void wear(int row, int sign) {
        BattleState hero = this.game.hero;
        Vector table = this.resources.equipData;
        hero.attrs[12] += sign * DataReader.readCell(table, row, 7, 0, null, false);
        hero.attrs[23] += sign * DataReader.readCell(table, row, 6, 0, null, false);
        int mask = DataReader.readCell(table, row, 2, 0, null, false);
        int column = 3;
        for (int k = 0; k < 5; ++k) {
            if ((mask >> k & 1) == 1) {
                int value = sign * DataReader.readCell(table, row, column++, 0, null, false);
                hero.attrs[k + 5] += value;
                if (k == 0) {
                    hero.hp[1] += value;
                }
            }
        }
        mask = DataReader.readCell(table, row, 8, 0, null, false);
        column = 9;
        for (int k = 0; k < 8; ++k) {
            if ((mask >> k & 1) == 1) {
                hero.statusTimers[k] += sign * DataReader.readCell(table, row, column++, 0, null, false);
            }
        }
    }

    void update(int key) {
        this.listKey(key, true);
        this.game.dirtyFlags |= 1;
    }

    /** Wears the selected piece in its slot; the piece worn there goes back to the bag. */
    boolean confirm() {
        if (this.lines.length > 0) {
            BattleState hero = this.game.hero;
            short[] piece = (short[])hero.bag.elementAt(this.selected);
            // piece[3] is the piece's slot, read from equipData column 1 when it was bagged.
            int slot = piece[3];
            int worn = hero.attrs[15 + slot];
            hero.bag.removeElementAt(this.selected);
            if (worn != 0) {
                this.wear(worn - 1, -1);
                hero.addItem(worn - 1, 0, 1, false);
            }
            hero.attrs[15 + slot] = (short)(piece[0] + 1);
            this.wear(piece[0], 1);
            // The worn slot's row in equipSlots as loadStats fills it.
            hero.equipSlots[slot][0] = hero.attrs[15 + slot];
            hero.equipSlots[slot][3] = piece[3];
            hero.equipSlots[slot][10] = piece[10];
            this.collect();
        }
        return true;
    }

    void paint(Graphics graphics) {
        this.drawList(graphics, "背包中无装备", 3);
    }
}

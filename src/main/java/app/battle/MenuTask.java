package app.battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Saves the game to a RecordStore and loads it back for the main menu's Continue. The record
 * holds the level id, the hero's cell and facing, the hero and the pet (Unit.save), the hero's
 * money, experience, skill rows, points and inventory, the pet page's state, the level's progress
 * arrays and its countdown.
 */
public final class MenuTask {
    private static final String STORE_NAME = "save";
    private GameLevel game;

    MenuTask(GameLevel level) {
        this.game = level;
    }

    /** Saves, then tells the player whether it worked; blocks until the message is answered. */
    void execute() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            this.write(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            ChoiceDialog.get(this.game).show("进度已保存", null, 2);
        }
        catch (Exception e) {
            ChoiceDialog.get(this.game).show("保存失败", null, 2);
        }
    }

    /**
     * Reads the save and enters the saved level at the saved cell. Called after resetGame, so the
     * hero's item arrays already have their sizes. False when there is no save.
     */
    boolean load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            int level = in.readByte();
            int cellX = in.readByte();
            int cellY = in.readByte();
            int facing = in.readByte();
            this.read(in);
            // The hero's cell is the one his position falls in, which may be the cell of the one he
            // stood against (the villager at the inn): he and the pet go back to where he stood,
            // not into that cell's centre.
            short x = this.game.hero.attrs[0];
            short y = this.game.hero.attrs[1];
            if (!this.game.enterLevel(level, cellX, cellY, facing, false)) {
                return false;
            }
            this.game.hero.attrs[0] = this.game.pet.attrs[0] = x;
            this.game.hero.attrs[1] = this.game.pet.attrs[1] = y;
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    private void write(DataOutputStream out) throws IOException {
        BattleState hero = this.game.hero;
        out.writeByte(this.game.levelId);
        out.writeByte(hero.state[0]);
        out.writeByte(hero.state[1]);
        out.writeByte(hero.state[9]);
        hero.save(out);
        this.game.pet.save(out);
        out.writeInt(hero.cash);
        out.writeInt(hero.expProgress[0]);
        out.writeInt(hero.expProgress[1]);
        out.write(hero.skillSlots);
        out.writeShort(hero.statPoints);
        writeRows(out, new short[][] { hero.attrPoints });
        out.writeBoolean(hero.unlockedSkills);
        out.writeBoolean(hero.unlockedMagic);
        out.writeBoolean(hero.unlockedShop);
        out.writeBoolean(hero.unlockedForge);
        out.writeBoolean(hero.unlockedStorage);
        out.writeBoolean(hero.unlockedMap);
        out.writeBoolean(hero.joinedParty);
        out.writeBoolean(hero.petCalledOut);
        out.writeShort(hero.petFreePoints);
        writeRows(out, new short[][] { hero.petSpentPoints });
        writeRows(out, hero.inventory);
        writeRows(out, hero.gearCounts);
        writeRows(out, hero.equipSlots);
        out.writeShort(hero.bag.size());
        for (int i = 0; i < hero.bag.size(); ++i) {
            writeRows(out, new short[][] { (short[])hero.bag.elementAt(i) });
        }
        for (int i = 0; i < this.game.taskStates.length; ++i) {
            out.write(this.game.taskStates[i]);
        }
        for (int i = 0; i < this.game.scriptModes.length; ++i) {
            byte[] flags = this.game.scriptModes[i];
            out.writeShort(flags == null ? -1 : flags.length);
            if (flags != null) {
                out.write(flags);
            }
        }
        out.write(this.game.scriptCounters);
        out.write(this.game.visitedLevels);
        out.write(this.game.achievementsReached);
        for (int i = 0; i < this.game.counters.length; ++i) {
            out.writeInt(this.game.counters[i]);
        }
        out.writeShort(this.game.killCount);
        out.writeShort(this.game.objectiveId);
        out.writeInt(this.game.countdownTicks);
        out.writeBoolean(this.game.countdownShown);
    }

    /** Reads in the order write writes. */
    private void read(DataInputStream in) throws IOException {
        BattleState hero = this.game.hero;
        hero.load(in);
        this.game.pet.load(in);
        hero.cash = in.readInt();
        hero.expProgress[0] = in.readInt();
        hero.expProgress[1] = in.readInt();
        in.readFully(hero.skillSlots);
        hero.statPoints = in.readShort();
        readRows(in, new short[][] { hero.attrPoints });
        hero.unlockedSkills = in.readBoolean();
        hero.unlockedMagic = in.readBoolean();
        hero.unlockedShop = in.readBoolean();
        hero.unlockedForge = in.readBoolean();
        hero.unlockedStorage = in.readBoolean();
        hero.unlockedMap = in.readBoolean();
        hero.joinedParty = in.readBoolean();
        hero.petCalledOut = in.readBoolean();
        hero.petFreePoints = in.readShort();
        readRows(in, new short[][] { hero.petSpentPoints });
        readRows(in, hero.inventory);
        readRows(in, hero.gearCounts);
        readRows(in, hero.equipSlots);
        hero.bag.removeAllElements();
        for (int i = in.readShort(); i > 0; --i) {
            short[] entry = new short[11];
            readRows(in, new short[][] { entry });
            hero.bag.addElement(entry);
        }
        for (int i = 0; i < this.game.taskStates.length; ++i) {
            in.readFully(this.game.taskStates[i]);
        }
        for (int i = 0; i < this.game.scriptModes.length; ++i) {
            int length = in.readShort();
            this.game.scriptModes[i] = null;
            if (length >= 0) {
                this.game.scriptModes[i] = new byte[length];
                in.readFully(this.game.scriptModes[i]);
            }
        }
        in.readFully(this.game.scriptCounters);
        in.readFully(this.game.visitedLevels);
        in.readFully(this.game.achievementsReached);
        for (int i = 0; i < this.game.counters.length; ++i) {
            this.game.counters[i] = in.readInt();
        }
        this.game.killCount = in.readShort();
        this.game.objectiveId = in.readShort();
        this.game.countdownTicks = in.readInt();
        this.game.countdownShown = in.readBoolean();
    }

    private static void writeRows(DataOutputStream out, short[][] rows) throws IOException {
        for (int i = 0; i < rows.length; ++i) {
            for (int j = 0; j < rows[i].length; ++j) {
                out.writeShort(rows[i][j]);
            }
        }
    }

    /** Fills the rows in place, so they must have the sizes they had when written. */
    private static void readRows(DataInputStream in, short[][] rows) throws IOException {
        for (int i = 0; i < rows.length; ++i) {
            for (int j = 0; j < rows[i].length; ++j) {
                rows[i][j] = in.readShort();
            }
        }
    }
}

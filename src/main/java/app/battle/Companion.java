package app.battle;

/**
 * The pet: kind 47, whose AI is ScriptInterpreter.updateAi's behaviour 47 and whose souls are
 * table rows 14 to 23.
 */
public final class Companion extends Unit {
    /** The pet's row in the unit table. */
    static final int UNIT_ROW = 1;

    Companion(GameLevel level) {
        super(level);
        this.allocate(true);
    }

    /**
     * Readies the pet for a new game: no souls learnt, level 1 stats from its unit row. The stats
     * load only once the pet has frames, so GameLevel.enterLevel calls this again after placing a
     * pet that has none yet.
     */
    void init() {
        for (int i = 14; i <= 23; ++i) {
            this.table[i][1] = 0;
        }
        this.state[13] = 47;
        this.loadStats(1, Companion.UNIT_ROW, false);
    }
}

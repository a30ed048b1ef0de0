package app.battle;

import java.util.Vector;

/**
 * The level's drops and its pool of SkillEffects, and the hero's skill casts.
 */
public final class EffectManager {
    /** Set by a script's animation 11: the hero then idles in action 12 and walks in action 11. */
    static boolean heroFrozen;
    /** Inventory slots: bag entries plus potion and armour stacks in use. */
    static final int BAG_SIZE = 50;
    /**
     * The action each skill row plays (skillKind): rows 0-5 are the hero's skill rows (the rows
     * Unit.applyAreaDamage reads for actions 14-19), rows 14-17 and 23 the pet's souls (actions
     * 20-23 and 29, as ScriptInterpreter.updateAi plays them), 1 marks a passive row.
     */
    private static final byte[] KINDS = { 14, 16, 18, 15, 17, 19, 1, 1, 1, 1, 1, 1, 1, 1, 20, 21, 22, 23, 1, 1, 1, 1, 1, 29 };

    /** Cell offsets of the four directions. */
    short[][] directionOffsets;
    /** short[5] {itemId, x, y, kind, count}, drawn by GameLevel and picked up by the hero. */
    Vector drops;
    /** The level's ten SkillEffects; state[3] == -1 marks an idle one. */
    Vector projectiles;
    private GameLevel level;
    private byte hitId;

    EffectManager(GameLevel level) {
        this.level = level;
        this.directionOffsets = GameLevel.DIRECTIONS;
        this.drops = new Vector();
        this.projectiles = new Vector();
        this.hitId = 64;
    }

    /**
     * The action a skill row plays, 1 for a passive row. Above the table a skill is its own
     * effect kind, except that the fan shots 35-38 fly as kind 34.
     */
    static byte skillKind(int skillId) {
        if (skillId >= 0 && skillId < EffectManager.KINDS.length) {
            return EffectManager.KINDS[skillId];
        }
        if (skillId >= 35 && skillId <= 38) {
            return 34;
        }
        return (byte)skillId;
    }

    /**
     * Starts an idle SkillEffect of the pool with object graphic's frames. Each cast gets its own
     * hit id (64-127, above the unit ids) so that it strikes each actor once. With no idle effect
     * nothing is spawned.
     */
    void spawn(int x, int y, int direction, int graphic, int skillId, Unit owner) {
        for (int i = 0; i < this.projectiles.size(); ++i) {
            final SkillEffect effect = (SkillEffect)this.projectiles.elementAt(i);
            if (effect.state[3] == -1) {
                this.hitId = (byte)(this.hitId == 127 ? 64 : this.hitId + 1);
                effect.configure(x, y, this.level.resources.animations[graphic], this.level.resources.objectAttributes[graphic], EffectManager.skillKind(skillId), direction, skillId, owner, this.hitId);
                this.level.dirtyFlags |= 0x2;
                return;
            }
        }
    }

    /**
     * NPC actions 0, 6 to 9 and 13 to 15 of script opcode 10: none is defined, so they do
     * nothing and the script goes on.
     */
    void runCommand(int action, int value, int mode) {
    }

    /**
     * Plays effect object id at a cell (the grab's ending when the key sequence runs out). The
     * other arguments are not used.
     */
    void spawnEffectAt(int id, int a, int b, int tileX, int tileY, int c) {
        final short[] position = this.level.mapToScreen(tileX, tileY, new short[2]);
        this.spawn(position[0], position[1], 0, id, 80, null);
    }

    /**
     * Whether the inventory can take count more of an item. A loss always fits; a gain
     * needs a free slot among BAG_SIZE. On a refusal the caller shows hint 39.
     */
    boolean hasRoomFor(int itemId, int itemKind, int count, boolean flag) {
        if (count <= 0) {
            return true;
        }
        final BattleState hero = this.level.hero;
        int used = hero.bag.size();
        for (int i = 0; i < hero.inventory.length; ++i) {
            if (hero.inventory[i][2] > 0) {
                ++used;
            }
        }
        return used < EffectManager.BAG_SIZE;
    }

    /**
     * Rolls a killed monster's loot where it fell: money (attrs[15]) with state[14] percent, and
     * each of its four drops (kind state[50 + i], item attrs[16 + i]) with state[15 + i] percent.
     * Drops then move to the hero, who picks them up.
     */
    void onUnitKilled(Unit unit) {
        if (unit.attrs[15] > 0 && this.level.randomInt(100) < unit.state[14]) {
            this.drops.addElement(new short[] { unit.attrs[15], unit.attrs[0], unit.attrs[1], 4, 0 });
        }
        for (int i = 0; i < 4; ++i) {
            if (this.level.randomInt(100) < unit.state[15 + i]) {
                this.drops.addElement(new short[] { unit.attrs[16 + i], unit.attrs[0], unit.attrs[1], unit.state[50 + i], 1 });
            }
        }
        this.level.dirtyFlags |= 0x1;
    }

    /**
     * A skill key. Mode 0 casts the row's skill (row[0] the action, row[3] the effect object) from
     * standing or walking: the unit plays the action and the effect flies from the pool. True when
     * the cast happened, so that the caller charges MP and the cooldown. Modes 1 and 2 follow
     * GameLevel's effectTimer and effectKind, which nothing sets, so they do nothing.
     */
    boolean useSkill(Unit unit, byte[] skill, int direction, int slot, int mode) {
        if (mode != 0 || skill == null || skill[0] < 14 || (unit.state[10] != 0 && unit.state[10] != 1)) {
            return false;
        }
        unit.setAction(direction, direction, skill[0]);
        this.spawn(unit.attrs[0], unit.attrs[1], direction, skill[3], skill[0], unit);
        return true;
    }

    /**
     * The light-foot move: the hero dashes up to eight steps in the direction and stops at the
     * first thing in the way.
     */
    void lightFootDash(int direction) {
        final BattleState hero = this.level.hero;
        for (int i = 0; i < 8; ++i) {
            final short[] next = this.level.stepAlong(hero.attrs[0], hero.attrs[1], hero.state[22], direction);
            final short x = next[0];
            final short y = next[1];
            if (this.level.findMoveTarget(x, y, hero.typeInfo >> 16 & 255, hero.typeInfo >>> 24, hero, true, null, 3) != null) {
                break;
            }
            hero.attrs[0] = x;
            hero.attrs[1] = y;
        }
        final short[] cell = this.level.screenToMap(hero.attrs[0], hero.attrs[1], null, true);
        hero.state[0] = (byte)cell[0];
        hero.state[1] = (byte)cell[1];
        this.level.dirtyFlags |= 0x3;
    }
}

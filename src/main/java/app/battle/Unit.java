/*
 * Models one battle actor on a tile map, which may be the hero, an AI enemy, a pet or a frameless
 * script trigger. Its position, animation, combat stats, status timers and skill tables live in
 * the parallel arrays hp, attrs and state. Each frame, update advances the animation through
 * loadFrameData and then dispatches on the action number in state[10]. From there it walks along
 * waypoints, lands hit boxes through applyAreaDamage, spawns effects or hands control to the
 * script interpreter and AI controller. setAction turns a facing, variant and action into the
 * animation index in state[7], which the draw methods and isInactive read. allocate must run
 * before place or loadStats, because it creates the arrays. The 76-byte versus 14-byte state array
 * separates full combat units from light ones. load and save must keep the same field order.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit
{

    /**
     * hp[0] is current health, hp[1] is maximum health, and hp[2] holds the damage of the last
     * hit, written by the attacker in applyAreaDamage.
     */
    protected int hp[];
    /**
     * attrs[0] and attrs[1] are the screen position and attrs[2] is a countdown that calls reset
     * when it reaches zero. attrs[10] and attrs[11] bound the random base damage, attrs[12] is
     * defence, attrs[14] is the experience granted on death, attrs[15..22] hold equipment rows,
     * attrs[24] is a percentage that cuts status chances and life steal, and attrs[25] is capped
     * at 255.
     */
    protected short attrs[];
    /**
     * state[0] and state[1] are the current tile, state[2] and state[3] the placement tile,
     * state[6] the frame, state[7] the animation index (negative means nothing shown), state[8]
     * the script row, state[9] the facing, state[10] the action and state[11] the animation
     * variant.
     */
    protected byte state[];

    private byte mode;
    /**
     * 1 and 2 push the unit five steps of 8 pixels once, while 3 moves it 12 pixels on each
     * qualifying frame of action 8; the field is cleared when that action's animation completes.
     */
    protected byte knockbackKind;
    /**
     * Set by applyAreaDamage to the facing away from the attacker, and used as the direction for
     * the knockback moves in action 8.
     */
    protected byte knockbackDirection;
    private boolean dirty;
    protected boolean active;
    /**
     * Counts updates between frame advances, wrapping at 126 and dropping back to 0 whenever the
     * frame advances.
     */
    private byte tick;
    protected GameLevel world;
    /**
     * Receives updateAi calls from update, carrying the action that finished or the movement
     * flags.
     */
    private ScriptInterpreter controller;
    private EffectManager effectManager;
    /**
     * Result of the last updateVisible call. A change sets bit value 2 in world.dirtyFlags.
     */
    protected boolean onScreen;
    /**
     * One array of frame ids per animation index. When null, the unit has no sprite: isInside then
     * uses a box sized from the map parameters, and updateVisible tests its tile against the view.
     */
    protected short frames[][];
    /**
     * Optional sprite drawn by drawOverlay with the same frame index. If it is longer than the
     * current animation, update stretches the frame cycle to its length.
     */
    protected short overlayFrames[];
    /**
     * Packed word. The low four bits give a fixed animation delay, bits 4 to 9 the unit type
     * tested throughout, and bits 16 to 23 and 24 to 31 are passed to findMoveTarget.
     */
    protected int typeInfo;
    /**
     * Indexed by skill id, six bytes per row. Column 1 feeds the (value + 9) / 10 damage
     * multipliers and the doubled chance bonuses, and column 3 is passed to effectManager.spawn
     * for action 6.
     */
    protected byte table[][];
    /**
     * One 18-byte row per AI entry, built in loadStats from unit data column 28 and the AI data
     * table.
     */
    protected byte aiSkills[][];
    protected short unitRow;
    /**
     * Cleared by reset. It is only created by a full allocate.
     */
    protected Vector queue;
    /**
     * Entries are int[3] of {damage, frames left, damage factor}. update ages them and removes an
     * entry when it runs out, and drawActor draws one digit frame from each.
     */
    protected Vector damageNumbers;
    /**
     * Each entry is a short[2] tile. Action 1 heads for the first entry and removes it once the
     * unit is within state[22] pixels of that tile on both axes.
     */
    protected Vector waypoints;
    /**
     * Frame speed multiplier read by loadFrameData kind 0. It multiplies state[75] into the frame
     * delay, and setAction sets it back to 1.
     */
    private byte speed;
    /**
     * Groups of four shorts giving left, top, right and bottom relative to attrs[0] and attrs[1].
     * loadFrameData zeroes them on every call and replaces them when a frame carries hit boxes.
     */
    private short hitBoxes[];
    /**
     * Body box corners relative to the unit's map point, loaded from frame data and used by
     * isInside.
     */
    protected byte offsets[];
    protected short spriteHeight;
    protected short spriteWidth;
    /**
     * Fourteen shorts. Indices 0 to 7 collect equipment and set bonuses that the combat formulas
     * read, and indices 8 to 13 are effect timers that update counts down every second world
     * counter tick.
     */
    protected short statusTimers[];
    protected byte level;
    protected boolean animDone;
    protected boolean moving;
    protected boolean selected;
    protected int sourceObject;

    /**
     * Mirrors whether state is the 76-byte form. save writes it first so that load can size the
     * arrays before reading the rest.
     */
    private boolean fullStats;

    /**
     * A 1-based animation index into the marker object, drawn by drawMarker. Zero means no marker
     * is shown.
     */
    protected byte emotionMarker = 0;
    private byte emotionFrame = 0;
    /**
     * Read on the hero in applyAreaDamage. While it is above zero, hits from units of any type
     * other than 1 are skipped.
     */
    protected short invincibilityTimer = 0;

    protected short shieldTimer = 0;
    protected short rageTimer = 0;
    protected short grabCooldown = 0;
    /**
     * Counted down every second world counter tick. When it reaches zero, the unit turns toward
     * the hero and enters action 5.
     */
    protected short deathCountdown = 0;

    /**
     * Written on the hero by action 52 as its screen position divided by 16.
     */
    protected short tileX;
    protected short tileY;

    /**
     * Hero position captured on frame 1 of action 54 and reused for that action's final spawn.
     */
    private short targetX;
    private short targetY;

    /**
     * Set to 200 when action 54 ends and counted down every second world counter tick.
     */
    protected short cooldown = 0;

    /**
     * While above zero on a type 2 unit, drawActor shows a health bar. When it runs out on a type
     * 3 unit, the hero's boss bar is hidden.
     */
    protected short flashTimer = 0;

    protected boolean bossBarShown = false;
    protected boolean alternateWalk = false;
    /**
     * Base animation for action 11 and for walking with alternateWalk.
     */
    private byte altBase = 82;

    /**
     * Set when a knockback ends with no health left and cleared when the death animation
     * completes. Being static, it is shared by all units.
     */
    public static boolean deathFlag = false;

    /**
     * Takes the script runner and effect manager from the world. The kind-dependent arrays are
     * created later by allocate, so the unit must not be updated or drawn before that.
     */
    public Unit(GameLevel world)
    {
        mode = 0;
        knockbackKind = 0;
        knockbackDirection = 0;
        dirty = false;
        active = false;
        this.world = world;
        controller = world.scriptRunner;
        effectManager = world.effectManager;
        waypoints = new Vector();
        hitBoxes = new short[4];
        offsets = new byte[4];
        speed = 1;
    }

    /**
     * A full allocation creates every array used by combat, skills and status. A light allocation
     * creates only short attrs and state arrays and leaves hp, table, statusTimers, queue and
     * damageNumbers null, which is why several paths test state.length > 14 first.
     */
    final void allocate(boolean full)
    {
        if (full)
        {
            hp = new int[3];
            table = new byte[45][6];

            attrs = new short[26];
            state = new byte[76];
            damageNumbers = new Vector();
            queue = new Vector();
            statusTimers = new short[14];
        } else
        {
            attrs = new short[3];
            state = new byte[14];
        }
        // A negative animation index makes isInactive true and keeps drawActor silent until
        // setAction picks an animation.
        state[7] = -1;
    }

    /**
     * Reports a unit as out of play when it shows no animation or is in action 5. With
     * checkActive, unit types 45 and above also count as out of play.
     */
    final boolean isInactive(boolean checkActive)
    {
        int unitType;
        if (state[7] < 0)
            return true;
        if (state[10] == 5)
            return true;
        if (checkActive && ((unitType = typeInfo >> 4 & 0x3f) >= 45))
            return true;
        return false;
    }

    /**
     * Builds the body box around the unit's map point and tests it against boundBox. A unit with
     * frames that is currently inactive never counts as inside.
     */
    final boolean isInside(short boundBox[])
    {
        int i = offsets[0];
        int j = offsets[1];
        int k = offsets[2];
        int l = offsets[3];
        if (frames == null)
        {
            // Frameless units get a square of half the map parameter size plus a 2-unit margin.
            // Example: mapParams[10] of 16 gives -10 to 10 on x.
            i = -((world.mapParams[10] >> 1) + 2);
            j = -((world.mapParams[11] >> 1) + 2);
            k = (world.mapParams[10] >> 1) + 2;
            l = (world.mapParams[11] >> 1) + 2;
        } else
        if (isInactive(false))
            return false;
        short objectBounds[] = world.screenToMap(attrs[0], attrs[1], null, false);
        short tempBounds[] = {(short)(objectBounds[0] + i), (short)(objectBounds[1] + j), (short)(objectBounds[0] + k), (short)(objectBounds[1] + l)};
        return DataReader.intersects(boundBox, tempBounds);
    }

    /**
     * Stores the facing, action and variant, then picks the animation index for the action, in
     * most cases restarting at frame 0 through state[6]. Calling it with frames null hides the
     * unit instead.
     */
    final void setAction(int direction, int animVariant, int actionType)
    {
        state[9] = (byte)direction;
        state[10] = (byte)actionType;
        state[11] = (byte)animVariant;
        // Full units forget the attacker recorded in state[41] by applyAreaDamage.
        if (state.length > 14)
        {
            state[41] = -1;
            dirty = false;
        }
        // Until the next frame data loads, the frame delay falls back to state[75] alone.
        speed = 1;
        if (frames == null)
        {
            state[7] = -1;
            return;
        }
        switch (state[10])
        {
            // Idle and action 7 also reset the combo step in state[12], so the next attack starts
            // from its first block.
            case 0: // '\0'
            case 7: // '\007'
                state[12] = 0;
                state[6] = 0;
                state[7] = (byte)animVariant;
                return;

            case 1: // '\001'
                state[6] = 0;
                // With state[10] equal to 1, this is animVariant + 4.
                state[7] = (byte)(animVariant + (state[10] << 2));
                return;

            case 2: // '\002'
                state[6] = 0;
                state[7] = (byte)(animVariant + 95);
                return;

            case 3: // '\003'
                state[6] = 0;
                if (state[13] == 1)
                {
                    // For a unit whose state[13] is 1, starting an attack sets the hero's
                    // pendingAdvance, which update checks before chaining another combo step.
                    world.hero.pendingAdvance = true;
                    // Each combo step in state[12] moves four animations on. Example: animVariant 2 at
                    // step 1 gives 22.
                    state[7] = (byte)((animVariant + 16) + (state[12] << 2));
                } else
                if (state[13] == 47)
                    state[7] = (byte)(animVariant + 8);
                else
                    state[7] = (byte)((animVariant + 16) + (state[12] << 2));
                return;

            case 5: // '\005'
                state[6] = 0;
                if (state[13] == 1)
                    state[7] = (byte)(animVariant + 12);
                else
                    state[7] = (byte)(animVariant + 12);
                return;

            case 6: // '\006'
                state[6] = 0;
                if (state[13] == 1)
                    state[7] = (byte)(animVariant + 59);
                else
                    state[7] = (byte)((animVariant + 16) + 4);
                return;

            case 8: // '\b'
                state[6] = 0;
                if (state[13] == 1 && knockbackKind == 3)
                    state[7] = (byte)(animVariant + 8);
                else
                    state[7] = (byte)(animVariant + 8);
                return;

            case 9: // '\t'
                state[6] = 0;
                state[7] = (byte)(animVariant + 12);
                return;

            // Action 11 keeps the current frame index instead of rewinding, and it uses altBase as
            // the animation base.
            case 11: // '\013'
                state[7] = (byte)(animVariant + altBase);
                return;

            case 12: // '\f'
                state[7] = (byte)(animVariant + 82);
                return;

            // state[62] selects the mode: 1 uses state[61] as the animation index itself, and 4
            // uses it as a base added to the variant. Other values leave state[7] unchanged.
            case 13: // '\r'
                state[6] = 0;
                if (state[62] == 1)
                    state[7] = state[61];
                else
                if (state[62] == 4)
                    state[7] = (byte)(animVariant + state[61]);
                return;

            case 14: // '\016'
                state[6] = 0;
                // animatorTick picks a block of four animations. Example: animVariant 1 at tick 2 gives
                // 37.
                state[7] = (byte)((animVariant + 28) + (world.animatorTick << 2));
                return;

            case 15: // '\017'
                state[6] = 0;
                state[7] = (byte)((animVariant + 40) + (world.animatorTick << 2));
                return;

            case 16: // '\020'
                state[6] = 0;
                state[7] = (byte)((animVariant + 58) + (world.animatorTick << 2));
                return;

            case 17: // '\021'
                state[6] = 0;
                state[7] = (byte)((animVariant + 70) + (world.animatorTick << 2));
                return;

            case 18: // '\022'
                state[6] = 0;
                // Actions 18 and 19 ignore the variant and pick one animation per animatorTick
                // step. Example: tick 1 in action 18 gives 53.
                state[7] = (byte)(52 + world.animatorTick);
                return;

            case 19: // '\023'
                state[6] = 0;
                state[7] = (byte)(55 + world.animatorTick);
                return;

            case 20: // '\024'
            case 21: // '\025'
            case 26: // '\032'
                state[6] = 0;
                state[7] = 18;
                return;

            case 22: // '\026'
                state[6] = 0;
                state[7] = 17;
                return;

            case 23: // '\027'
                state[6] = 0;
                state[7] = (byte)(animVariant + 12);
                return;

            case 29: // '\035'
                state[6] = 0;
                state[7] = 16;
                return;

            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
                state[6] = 0;
                if (state[62] == 1)
                    state[7] = state[61];
                else
                if (state[62] == 4)
                    state[7] = (byte)(animVariant + state[61]);
                return;

            default:
                state[12] = 0;
                state[6] = 0;
                state[7] = (byte)animVariant;
                break;
        }
    }

    /**
     * With advance, levels the unit up. Otherwise it fills the stats from row unitId of the unit
     * data and, for a unit whose state[13] is 1, adds equipment and set bonuses. Skipped for
     * frameless units and type 50. It needs a full allocation, since it writes hp, table and
     * statusTimers.
     */
    final void loadStats(int statValue, int unitId, boolean advance)
    {
        if (frames == null || (typeInfo >> 4 & 0x3f) == 50)
            return;
        attrs[25] = (short)statValue;
        if (advance)
        {
            // The level is capped at 255.
            if (attrs[25] > 255)
            {
                attrs[25] = 255;
                return;
            }
            // A level gain adds 30 maximum health and 10 to attrs[6], refills both current values,
            // and gives the hero 5 stat points and 5 pet points. Example: hp[1] of 100 becomes 130
            // and hp[0] becomes 130.
            hp[1] += 30;
            attrs[6] += 10;
            hp[0] = hp[1];
            attrs[4] = attrs[6];
            world.hero.statPoints += 5;
            world.hero.petFreePoints += 5;
            return;
        }
        // A non-positive statValue derives the level from the hero's, adds randomInt(5) minus 1,
        // and clamps the result to 1..255, which keeps the divisor in applyAreaDamage positive.
        if (attrs[25] <= 0)
        {
            attrs[25] = world.hero.attrs[25];
            attrs[25] += world.randomInt(5) - 1;
            if (attrs[25] < 1)
                attrs[25] = 1;
            else if (attrs[25] > 255)
                attrs[25] = 255;
        }
        unitRow = (short)unitId;
        // Columns 12 and 13 go both to their live slots (state[75] frame delay, state[22] step
        // size) and to the copies state[31] and state[32], so status effects can halve the live
        // values and restore them later.
        state[74] = (byte)DataReader.readCell(world.resources.unitData, unitId, 11, 0, null, false);
        state[75] = (byte)DataReader.readCell(world.resources.unitData, unitId, 12, 0, null, false);
        state[31] = state[75];
        state[22] = (byte)DataReader.readCell(world.resources.unitData, unitId, 13, 0, null, false);
        state[32] = state[22];
        state[30] = 0;

        if (state[13] == 1)
        {
            // Eight equipment rows come from columns 14 to 21. A negative byte gets 256 added so
            // it is read as unsigned.
            for (int i = 0; i < 8; i++)
            {
                attrs[i + 15] = (short)DataReader.readCell(world.resources.unitData, unitId, i + 14, 0, null, false);
                if (attrs[i + 15] < 0)
                    attrs[i + 15] += 256;
            }
        } else
        {
            // For other units, state[14] is set to 50 and attrs[15] comes from column 3. The four
            // drops are read as described below.
            state[49] = 0;
            state[14] = 50;
            attrs[15] = (short)DataReader.readCell(world.resources.unitData, unitId, 3, 0, null, false);
            // Other units read four drops of three columns from column 14. The kind goes to
            // state[50..53], the row to attrs[16..19], and the chance to state[15..18].
            for (int i = 0; i < 4; i++)
            {
                byte dropKind = (byte)DataReader.readCell(world.resources.unitData, unitId, 14 + i * 3, 0, null, false);
                short dropRow = (byte)DataReader.readCell(world.resources.unitData, unitId, 15 + i * 3, 0, null, false);
                // A row read back as a negative byte is restored to its unsigned value. Example:
                // -56 becomes 200.
                if (dropRow < 0)
                    dropRow += 256;
                int dropChance = (byte)DataReader.readCell(world.resources.unitData, unitId, 16 + i * 3, 0, null, false);
                state[i + 50] = dropKind;
                state[i + 15] = (byte)dropChance;

                attrs[i + 16] = dropRow;
            }
        }
        // Splits the value into its four decimal digits.
        short attackDigits = (short)DataReader.readCell(world.resources.unitData, unitId, 1, 0, null, false);
        // Example: a value of 1234 gives state[23..26] = 1, 2, 3, 4. state[23] alters facings in
        // computeDirection.
        int placeValue = 1000;
        for (int j = 0; j < 4; j++)
        {
            state[j + 23] = (byte)(attackDigits / placeValue);
            attackDigits = (short)(attackDigits - state[j + 23] * placeValue);
            placeValue /= 10;
        }

        // The hundreds digit is copied to state[39]. applyAreaDamage moves that slot from 1 to 2
        // when the unit is hit.
        state[39] = state[24];
        String tempText[] = {
            ""
        };
        DataReader.readCell(world.resources.unitData, unitId, 28, 0, tempText, false);
        // Column 28 holds five '%' parts, each a '/' list aligned by index. The first lists AI
        // table rows, and the other four fill aiSkills columns 1 to 4. Each AI row in turn holds
        // at least 14 '%' fields, for columns 0 and 5 to 17. A non-numeric field throws
        // NumberFormatException.
        if (!tempText[0].equals(""))
        {
            tempText = DataReader.split(tempText[0], '%');
            String itemFields[] = DataReader.split(tempText[0], '/');
            String nextStr[] = DataReader.split(tempText[1], '/');
            String nextStr1[] = DataReader.split(tempText[2], '/');
            String nextStr2[] = DataReader.split(tempText[3], '/');
            String nextStr3[] = DataReader.split(tempText[4], '/');
            String temp2Text[] = {
                ""
            };
            aiSkills = new byte[itemFields.length][0x12];
            for (int i = 0; i < itemFields.length; i++)
            {
                DataReader.readCell(world.resources.aiData, Integer.parseInt(itemFields[i]), 0, 0, temp2Text, false);
                temp2Text = DataReader.split(temp2Text[0], '%');
                aiSkills[i][0] = (byte)Integer.parseInt(temp2Text[0]);
                aiSkills[i][1] = (byte)Integer.parseInt(nextStr[i]);
                aiSkills[i][2] = (byte)Integer.parseInt(nextStr1[i]);
                aiSkills[i][3] = (byte)Integer.parseInt(nextStr2[i]);
                aiSkills[i][4] = (byte)Integer.parseInt(nextStr3[i]);
                aiSkills[i][5] = (byte)Integer.parseInt(temp2Text[1]);
                aiSkills[i][6] = (byte)Integer.parseInt(temp2Text[2]);
                aiSkills[i][7] = (byte)Integer.parseInt(temp2Text[3]);
                aiSkills[i][8] = (byte)Integer.parseInt(temp2Text[4]);
                aiSkills[i][9] = (byte)Integer.parseInt(temp2Text[5]);
                aiSkills[i][10] = (byte)Integer.parseInt(temp2Text[6]);
                aiSkills[i][11] = (byte)Integer.parseInt(temp2Text[7]);
                aiSkills[i][12] = (byte)Integer.parseInt(temp2Text[8]);
                aiSkills[i][13] = (byte)Integer.parseInt(temp2Text[9]);
                aiSkills[i][14] = (byte)Integer.parseInt(temp2Text[10]);
                aiSkills[i][15] = (byte)Integer.parseInt(temp2Text[11]);
                aiSkills[i][16] = (byte)Integer.parseInt(temp2Text[12]);
                aiSkills[i][17] = (byte)Integer.parseInt(temp2Text[13]);
            }

        }
        tempText[0] = "";
        DataReader.readCell(world.resources.unitData, unitId, 29, 0, tempText, false);
        // Column 29 pairs skill ids with their levels. Each id indexes the 45-row table directly,
        // so ids must stay below 45.
        if (!tempText[0].equals(""))
        {
            String skillParts[] = DataReader.split(tempText[0], '%');
            String skillFields[] = DataReader.split(skillParts[0], '/');
            String temp3Fields[] = DataReader.split(skillParts[1], '/');
            for (int i = 0; i < skillFields.length; i++)
            {
                byte skillId = (byte)Integer.parseInt(skillFields[i]);
                table[skillId][0] = EffectManager.skillKind(skillId);
                table[skillId][1] = (byte)Integer.parseInt(temp3Fields[i]);
                table[skillId][3] = (byte)DataReader.readCell(world.resources.skillData, skillId, 1, 0, null, false);
                table[skillId][5] = (byte)DataReader.readCell(world.resources.skillData, skillId, 8, 0, null, false);
                byte power = (byte)DataReader.readCell(world.resources.skillData, skillId, 4, 0, null, false);
                table[skillId][2] = power;
                table[skillId][4] = power;
            }

        }
        // Column 2 sets maximum health. Columns 3 to 6 go to attrs[6..9].
        for (int i = 0; i < 5; i++)
            if (i == 0)
                hp[1] = DataReader.readCell(world.resources.unitData, unitId, i + 2, 0, null, false);
            else
                attrs[i + 5] = (short)DataReader.readCell(world.resources.unitData, unitId, i + 2, 0, null, false);

        // attrs[24] comes from column 7, the damage minimum attrs[10] from column 8, and the
        // defence attrs[12] from column 10.
        attrs[24] = (short)DataReader.readCell(world.resources.unitData, unitId, 7, 0, null, false);
        attrs[10] = (short)DataReader.readCell(world.resources.unitData, unitId, 8, 0, null, false);
        attrs[12] = (short)DataReader.readCell(world.resources.unitData, unitId, 10, 0, null, false);
        int equipFlags;
        if (state[13] == 1)
        {
            // Rebuilds the hero's equipment slots from the hero's own attrs[15..]. Equipment data
            // rows are the stored id minus 1, column 1 fills slot field 3 and column 14 fills
            // field 10.
            for (int i = 0; i < world.hero.equipSlots.length; i++)
            {
                world.hero.equipSlots[i][0] = world.hero.attrs[i + 15];
                world.hero.equipSlots[i][1] = 0;
                world.hero.equipSlots[i][2] = 1;
                world.hero.equipSlots[i][3] = (short)DataReader.readCell(world.resources.equipData, world.hero.attrs[i + 15] - 1, 1, 0, null, false);
                world.hero.equipSlots[i][4] = 0;
                world.hero.equipSlots[i][5] = 0;
                world.hero.equipSlots[i][6] = 0;
                world.hero.equipSlots[i][7] = 0;
                world.hero.equipSlots[i][8] = 0;
                world.hero.equipSlots[i][9] = 0;
                world.hero.equipSlots[i][10] = (short)DataReader.readCell(world.resources.equipData, world.hero.attrs[i + 15] - 1, 14, 0, null, false);
            }

            for (int i = 0; i < 8; i++)
                if (attrs[i + 15] != 0)
                {
                    // The column 2 bitmask picks which of attrs[5..9] receive the next value from
                    // column 3 onward, and bit 0 also raises maximum health. Example: mask 5 adds
                    // column 3 to attrs[5] and hp[1], and column 4 to attrs[7].
                    equipFlags = (short)DataReader.readCell(world.resources.equipData, attrs[i + 15] - 1, 2, 0, null, false);
                    short defenceBonus = (short)DataReader.readCell(world.resources.equipData, attrs[i + 15] - 1, 7, 0, null, false);
                    attrs[12] += defenceBonus;
                    short attackModifier = (short)DataReader.readCell(world.resources.equipData, attrs[i + 15] - 1, 6, 0, null, false);
                    attrs[23] += attackModifier;
                    int column = 0;

                    if (equipFlags > 0)
                        for (int k = 0; k < 5; k++)
                            if ((equipFlags >> k & 1) == 1)
                            {
                                short statModifier = (short)DataReader.readCell(world.resources.equipData, attrs[i + 15] - 1, column + 3, 0, null, false);
                                attrs[k + 5] += statModifier;
                                if (k == 0)
                                    hp[1] += statModifier;
                                column++;
                            }

                    // The column 8 bitmask adds consecutive values from column 9 onward to
                    // statusTimers[0..7].
                    equipFlags = (short)DataReader.readCell(world.resources.equipData, attrs[i + 15] - 1, 8, 0, null, false);
                    if (equipFlags > 0)
                    {
                        int statusColumn = 0;

                        for (int k = 0; k < 8; k++)
                            if ((equipFlags >> k & 1) == 1)
                            {
                                short statusBonus = (short)DataReader.readCell(world.resources.equipData, attrs[i + 15] - 1, statusColumn + 9, 0, null, false);
                                statusTimers[k] += statusBonus;
                                statusColumn++;
                            }

                    }
                }

            // Set bonuses: each distinct set is applied once when enough of its pieces are worn.
            byte firstSet = 0;
            byte secondSet = 0;
            byte thirdSet = 0;
            byte fourthSet = 0;

            for (int i = 0; i < 8; i++)
            {
                byte setId = (byte)DataReader.readCell(world.resources.equipData, attrs[i + 15] - 1, 17, 0, null, false);
                byte setRequired = (byte)DataReader.readCell(world.resources.equipData, attrs[i + 15] - 1, 16, 0, null, false);
                // Set ids of zero or less, and sets already seen, are skipped. Up to four distinct
                // sets are remembered. Column 17 is the set id and column 16 the number of pieces
                // required.
                if (setId <= 0 || firstSet == setId || secondSet == setId || thirdSet == setId || fourthSet == setId)
                    continue;
                if (firstSet == 0)
                    firstSet = setId;
                else
                if (secondSet == 0)
                    secondSet = setId;
                else
                if (thirdSet == 0)
                    thirdSet = setId;
                else
                if (fourthSet == 0)
                    fourthSet = setId;
                int setCount = 0;

                for (int j = 0; j < 8; j++)
                {
                    if (DataReader.readCell(world.resources.equipData, attrs[j + 15] - 1, 17, 0, null, false) == setId)
                        setCount++;
                }

                // Once enough pieces are worn, every piece of that set adds its column-18-masked
                // bonuses, read from column 19 onward, to statusTimers[0..7].
                if (setCount >= setRequired)
                {
                    for (int j = 0; j < 8; j++)
                    {
                        if (DataReader.readCell(world.resources.equipData, attrs[j + 15] - 1, 17, 0, null, false) != setId || (equipFlags = (short)DataReader.readCell(world.resources.equipData, attrs[j + 15] - 1, 18, 0, null, false)) <= 0)
                        {
                            continue;
                        }
                        int added = 0;
                        for (int k = 0; k < 8; k++)
                            if ((equipFlags >> k & 1) == 1)
                            {
                                short bonus = (short)DataReader.readCell(world.resources.equipData, attrs[j + 15] - 1, added + 19, 0, null, false);
                                statusTimers[k] += bonus;
                                added++;
                            }

                    }

                }
            }
        } else
        {
            // Units whose state[13] is not 1 read their damage maximum from column 9. For the hero
            // path, applyAreaDamage recomputes it on every hit.
            attrs[11] = (short)DataReader.readCell(world.resources.unitData, unitId, 9, 0, null, false);
        }
        attrs[14] = (short)DataReader.readCell(world.resources.unitData, unitId, 26, 0, null, false);
        level = (byte)DataReader.readCell(world.resources.unitData, unitId, 27, 0, null, false);
        // Starts the unit at full health and full attrs[4].
        hp[0] = hp[1];
        attrs[4] = attrs[6];
    }

    /**
     * Puts the unit on a tile and resets its per-placement flags. state must already exist, so
     * allocate runs first. With frames, it also loads body offsets from frame 0 of animation 0 and
     * measures the sprite size from the first frame's bounds.
     */
    final void place(int tileX, int tileY, short frames[][], int typeInfo, int scriptRow, int sourceObject)
    {
        state[0] = state[2] = (byte)tileX;
        state[1] = state[3] = (byte)tileY;
        if (state.length > 14)
        {
            // state[27] and state[28] form the AI walk target tile. -1 means no target, which
            // makes action 1 drop back to idle.
            state[27] = -1;
            state[28] = -1;
            fullStats = true;
        } else
        {
            fullStats = false;
        }
        onScreen = false;
        // Converts the tile to a screen position stored in attrs[0] and attrs[1].
        world.mapToScreen(state[2], state[3], attrs);
        state[8] = (byte)scriptRow;
        state[7] = -1;
        this.sourceObject = -1;
        if (frames != null)
        {
            this.typeInfo = typeInfo;
            this.frames = frames;
            this.sourceObject = sourceObject;
            loadFrameData(0, 0, 2);
            short res[] = new short[4];
            short frameComponents[] = this.frames[0];
            // Only the width and height of these bounds are kept, so the tile origin passed in
            // does not affect them.
            world.resources.getFrameBounds(tileX, tileY, frameComponents[0], res, -1);
            spriteWidth = (short)(res[2] - res[0]);
            spriteHeight = (short)(res[3] - res[1]);
        }
        // Clears the countdown that would otherwise call reset from update.
        attrs[2] = 0;
        animDone = false;
        moving = false;
        selected = false;
    }

    /**
     * Draw order key. For projectionType below 2 it is the screen y; otherwise row * 100 + 100 -
     * column. Example: row 3, column 5 gives 395. Columns must stay below 100 for rows to stay
     * apart.
     */
    final int sortKey(int projectionType)
    {
        if (projectionType < 2)
            return attrs[1];
        else
            return state[1] * 100 + 100 - state[0];
    }

    /**
     * Recomputes whether the unit can be seen. A frameless unit is visible when its tile lies
     * within viewBounds[2..5] widened by one tile. A unit with frames is visible when its current
     * frame's bounds meet the viewport, and invisible while it has no animation.
     */
    final boolean updateVisible(short viewport[])
    {
        boolean flag;
        if (flag = (state[7] >= 0 || frames == null)) {
            if (frames == null)
                flag = state[0] >= world.viewBounds[2] - 1 && state[0] < world.viewBounds[4] + 1 && state[1] >= world.viewBounds[3] - 1 && state[1] < world.viewBounds[5] + 1;
            else
            {
                short spriteBounds[] = new short[4];
                int screenX = attrs[0] + world.viewBounds[6];
                int screenY = attrs[1] + world.viewBounds[7];

                short frameComponents[] = frames[state[7]];
                // The frame index can run past a shorter animation when the overlay stretches the
                // cycle, so it is clamped to the last frame.
                int frameIndex = Math.min(state[6], frameComponents.length - 1);
                world.resources.getFrameBounds(screenX, screenY, frameComponents[frameIndex], spriteBounds, -1);
                flag = DataReader.intersects(viewport, spriteBounds);
            }
        }
        if (onScreen != flag)
        {
            world.dirtyFlags |= 2;
            onScreen = flag;
        }
        return flag;
    }

    /**
     * Draws the sprite and, for full units, layered extras in order: the health bar, the hit
     * overlay, damage numbers, the state[47] sprite, status effects for statusTimers 9, 11 and 13,
     * and the state[48] sprite that a dodge starts.
     */
    final void drawActor(Graphics g, short clip[])
    {
        int unitX;
        int unitY;

        // The pet draws nothing unless it is called out and not hidden.
        if (this == world.pet && (!world.hero.petCalledOut || world.hero.companionHidden))
        {
            return;
        }
        if (state[7] < 0)
        {
            return;
        }
        unitX = attrs[0] + world.viewBounds[6];
        unitY = attrs[1] + world.viewBounds[7];
        world.resources.draw(g, frames[state[7]], unitX, unitY, Math.min(state[6], frames[state[7]].length - 1), -1, clip);
        if (state.length > 14)
        {
            if ((typeInfo >> 4 & 0x3f) == 2 && flashTimer > 0)
            {
                g.setColor(0);
                g.drawRect(unitX - spriteWidth / 2, unitY - spriteHeight, spriteWidth, 4);
                g.setColor(0xff0000);
                // The bar fill scales with health. Example: a 33-pixel sprite at 50 of 200 health
                // fills 32 * 50 / 200 = 8 pixels.
                g.fillRect((unitX - spriteWidth / 2) + 1, (unitY - spriteHeight) + 1, (((spriteWidth - 1) * hp[0]) / hp[1]), 3);
            }
            if (state[43] > 0)
            {
                int layerIndex = 0;
                int animationFrame = 0;
                // state[45] of 4 or 5 picks animation 0 or 1 of object layer 0 entry 1. Any other
                // value uses entry 0.
                if (state[45] == 4)
                {
                    layerIndex = 1;
                    animationFrame = 0;
                } else
                if (state[45] == 5)
                {
                    layerIndex = 1;
                    animationFrame = 1;
                }
                int effectObject = world.objectLayers[0][layerIndex];

                short spritePacked[] = world.resources.animations[effectObject][animationFrame];
                // The frame shown is length minus state[43]. As update counts state[43] down, the
                // overlay plays from its first frame to its last.
                world.resources.draw(g, spritePacked, unitX, unitY - 5, world.resources.animations[effectObject][animationFrame].length - state[43], -1, clip);
                // A non-hero unit showing the first frame of the layer-1 overlay sets the hero's
                // critFlash to 10.
                if (layerIndex == 1 && this != world.hero && state[43] == world.resources.animations[world.objectLayers[0][1]][0].length)
                    world.hero.critFlash = 10;
            }
            if (damageNumbers != null)
            {
                for (int n = 0; n < damageNumbers.size(); n++)
                {
                    int damageEntry[] = (int[])damageNumbers.elementAt(n);
                    // damageEntry[2] is the damage factor, so values above 10 use the critical
                    // digit set. The frame shown is the digit animation length minus the frames
                    // left, so the number animates forward.
                    if (damageEntry[2] > 10)
                    {
                        Vector enlargedSpritePack = world.resources.critDigits;
                        world.resources.drawNumber(g, enlargedSpritePack, unitX, unitY - spriteHeight / 2, ((short[])world.resources.critDigits.elementAt(1)).length - damageEntry[1], (new StringBuffer(String.valueOf(damageEntry[0]))).toString(), clip);
                    } else
                    {
                        Vector normalSpritePack = world.resources.normalDigits;
                        world.resources.drawNumber(g, normalSpritePack, unitX, unitY - spriteHeight / 2, ((short[])world.resources.normalDigits.elementAt(1)).length - damageEntry[1], (new StringBuffer(String.valueOf(damageEntry[0]))).toString(), clip);
                    }
                }

            }
            if (state[47] > 0)
            {
                short blockSpritePack[] = world.resources.animations[world.objectLayers[0][1]][1];
                world.resources.draw(g, blockSpritePack, unitX, unitY, world.resources.animations[world.objectLayers[0][1]][1].length - state[47], -1, clip);
            }
            if (statusTimers != null && statusTimers[9] > 0)
            {
                int objectId = 0;
                // Takes the first layer-1 object of type 54, or index 0 if none matches. Status
                // sprites loop on world.counters[0].
                for (int n = 0; n < world.objectLayers[1].length; n++)
                {
                    int objectIndex = world.objectLayers[1][n];
                    int objectType;
                    if (((objectType = world.resources.objectAttributes[objectIndex]) >> 4 & 0x3f) == 54)
                    {
                        objectId = n;
                        break;
                    }
                }

                short objectSpritePack[] = world.resources.animations[world.objectLayers[1][objectId]][0];
                world.resources.draw(g, objectSpritePack, unitX, unitY - spriteHeight, world.counters[0], -1, clip);
            }
            if (statusTimers != null && statusTimers[11] > 0)
            {
                int objectId = 0;

                for (int n = 0; n < world.objectLayers[1].length; n++)
                {
                    int objectIndex = world.objectLayers[1][n];
                    int objectType;
                    if (((objectType = world.resources.objectAttributes[objectIndex]) >> 4 & 0x3f) == 60)
                    {
                        objectId = n;
                        break;
                    }
                }

                short objectSpritePack[] = world.resources.animations[world.objectLayers[1][objectId]][0];
                world.resources.draw(g, objectSpritePack, unitX, unitY, world.counters[0], -1, clip);
            }
            if (statusTimers != null && statusTimers[13] > 0)
            {
                int objectId = 0;

                for (int n = 0; n < world.objectLayers[1].length; n++)
                {
                    int objectIndex = world.objectLayers[1][n];
                    int objectType;
                    if (((objectType = world.resources.objectAttributes[objectIndex]) >> 4 & 0x3f) == 61)
                    {
                        objectId = n;
                        break;
                    }
                }
                // Units in actions 11 and 12 draw the effect raised.
                if (!(state[10] == 11 || state[10] == 12)) { world.resources.draw(g, world.resources.animations[world.objectLayers[1][objectId]][0], unitX, unitY, world.counters[0], -1, clip);
                } else { world.resources.draw(g, world.resources.animations[world.objectLayers[1][objectId]][0], unitX, unitY - 50, world.counters[0], -1, clip); }

            }
            if (state[48] > 0)
            {
                short missSpritePack[] = world.resources.animations[world.objectLayers[0][1]][2];
                world.resources.draw(g, missSpritePack, unitX, unitY, world.resources.animations[world.objectLayers[0][1]][2].length - state[48], -1, clip);
            }
        }
    }

    /**
     * Draws the overlay so its anchor sits at the sprite top lowered by half a tile, in step with
     * the main animation's frame index.
     */
    final void drawOverlay(Graphics g, short clipRect[])
    {
        if (overlayFrames != null)
        {
            int dx = attrs[0] + world.viewBounds[6];
            int dy = attrs[1] + world.viewBounds[7] - spriteHeight + world.tileSize[1] / 2;
            int frameId = Math.min(state[6], overlayFrames.length - 1);
            world.resources.draw(g, overlayFrames, dx, dy, frameId, -1, clipRect);
        }
    }

    /**
     * Plays animation emotionMarker - 1 of the marker once, one frame per draw, then clears
     * emotionMarker so nothing draws until it is set again.
     */
    final void drawMarker(Graphics g)
    {
        if (emotionMarker > 0)
        {
            int markerId = 0;

            for (int n = 0; n < world.objectLayers[1].length; n++)
            {
                int mobjId = world.objectLayers[1][n];
                int mobjType;
                if (((mobjType = world.resources.objectAttributes[mobjId]) >> 4 & 0x3f) == 52)
                {
                    markerId = n;
                    break;
                }
            }

            // emotionFrame advances by one on each call, independent of update.
            short markerSpritePack[] = world.resources.animations[world.objectLayers[1][markerId]][emotionMarker - 1];

            int markerX = attrs[0] + world.viewBounds[6];
            int markerY = (attrs[1] + world.viewBounds[7]) - spriteHeight;
            world.resources.draw(g, markerSpritePack, markerX, markerY, emotionFrame, -1, null);
            emotionFrame++;

            if (emotionFrame > world.resources.animations[world.objectLayers[1][markerId]][emotionMarker - 1].length - 1)
            {
                emotionFrame = 0;
                emotionMarker = 0;
            }
        }
    }

    /**
     * Draws the equipped weapon's effect over the hero, for a unit whose state[13] is 1, while it
     * idles, walks or is in action 11 or 12. Weapon data column 3 names the object type, whose
     * animations come in blocks of four facings.
     */
    final void drawWeaponEffect(Graphics g)
    {
        if (world.hero.equipSlots[0][4] > 0 && state[13] == 1 && (state[10] == 0 || state[10] == 1 || state[10] == 11 || state[10] == 12))
        {
            // Weapon rows are the slot value plus the hero's equipOffset minus 1.
            int effectObjectKind = DataReader.readCell(world.resources.weaponData, world.hero.equipSlots[0][4] + world.hero.equipOffset - 1, 3, 0, null, false);
            int objectId = 0;
            for (int n = 0; n < world.objectLayers[1].length; n++)
            {
                int mobjId = world.objectLayers[1][n];
                int mobjType;
                if (((mobjType = world.resources.objectAttributes[mobjId]) >> 4 & 0x3f) == effectObjectKind)
                {
                    objectId = n;
                    break;
                }
            }
            int offset = 0;
            switch (state[10])
            {
                case 0: // '\0'
                    offset = 0;
                    break;

                case 1: // '\001'
                    if (!world.hero.alternateWalk)
                    {
                        offset = 1;
                        break;
                    }
                    // otherwise uses the same offset as case 11
                case 11:
                    offset = 3;
                    break;

                case 8: // '\b'
                    offset = 2;
                    break;

                case 12:
                    offset = 3;
                    break;

                default:
                    break;
            }
            int unitFacing = state[9];

            // The animation index is facing plus four times the action block. Example: walking
            // without alternateWalk while facing 3 gives 3 + 4 = 7. The frame advances at half the
            // world counter rate.
            world.resources.draw(g, world.resources.animations[world.objectLayers[1][objectId]][unitFacing + 4 * offset], world.hero.attrs[0] + world.viewBounds[6], world.hero.attrs[1] + world.viewBounds[7], world.counters[0] / 2, -1, null);
        }
    }

    /**
     * Called by update each frame for a unit whose state[13] is 1. Here it does nothing.
     */
    void onTick(int keyCommand, boolean animChanged)
    {
    }

    /**
     * Called by update in action 11. Returning true ends update at once, skipping onTick and the
     * attrs[2] countdown.
     */
    boolean stepForward(int actionType)
    {
        return false;
    }

    /**
     * Called when the death animation completes. If the unit has a script row, its mode-2 script
     * is queued on the world's script stack, with resumeState 4 and packed flag 18 set. The unit
     * then goes idle and is hidden, which makes isInactive true.
     */
    void handleDefeat()
    {
        if (state[8] > 0)
        {
            ScriptInterpreter runningScript = new ScriptInterpreter(state[8], 2, world.scriptMode(-1, state[8], 0, false), this);
            world.scriptStack.addElement(runningScript);
            world.resources.resumeState = 4;
            world.packedValue(0, 18, true);
        }

        setAction(state[9], state[11], 0);
        state[7] = -1;
    }

    /**
     * Reads fields in exactly the order save writes them. fullStats comes first so that allocate
     * gives state its 76 or 14 bytes before dis.read fills it. The arrays read with readArray
     * replace the freshly allocated ones.
     */
    final void load(DataInputStream dis) throws IOException
    {
        fullStats = dis.readBoolean();
        allocate(fullStats);
        hp = (int[])DataReader.readArray(dis, 0, 1);
        attrs = (short[])DataReader.readArray(dis, 0, 2);
        overlayFrames = (short[])DataReader.readArray(dis, 0, 2);
        dis.read(state);
        hitBoxes = (short[])DataReader.readArray(dis, 0, 2);
        dis.read(offsets);
        spriteHeight = dis.readShort();
        spriteWidth = dis.readShort();
        sourceObject = dis.readInt();
        typeInfo = dis.readInt();

        if (state.length > 14)
        {
            unitRow = dis.readShort();
            statusTimers = (short[])DataReader.readArray(dis, 0, 2);
            // Skill table rows are read back as stored, each 6 bytes.
            int j = dis.readInt();
            table = new byte[j][6];

            for (int k = 0; k < j; k++)
            {
                dis.read(table[k]);
            }

            byte byte1;
            if ((byte1 = dis.readByte()) != 0)
            {
                // A nonzero count rebuilds aiSkills with each row's stored length. A zero count
                // leaves the field untouched.
                aiSkills = new byte[byte1][];

                for (int l = 0; l < byte1; l++)
                {
                    byte l1 = dis.readByte();
                    aiSkills[l] = new byte[l1];
                    dis.read(aiSkills[l]);
                }

            }
            level = dis.readByte();

            shieldTimer = dis.readShort();
            rageTimer = dis.readShort();
            deathCountdown = dis.readShort();
            grabCooldown = dis.readShort();
        }
    }

    /**
     * Writes the unit for load to restore. The full-unit section is written only when state has
     * its 76-byte form.
     */
    final void save(DataOutputStream save) throws IOException
    {
        save.writeBoolean(fullStats);
        DataReader.writeArray(save, hp, 1);
        DataReader.writeArray(save, attrs, 2);
        DataReader.writeArray(save, overlayFrames, 2);
        save.write(state);
        DataReader.writeArray(save, hitBoxes, 2);
        save.write(offsets);
        save.writeShort(spriteHeight);
        save.writeShort(spriteWidth);
        save.writeInt(sourceObject);
        save.writeInt(typeInfo);

        if (state.length > 14)
        {
            save.writeShort(unitRow);

            DataReader.writeArray(save, statusTimers, 2);

            save.writeInt(table.length);

            for (int k = 0; k < table.length; k++)
            {
                save.write(table[k]);
            }

            // A count of 0 stands for no AI skill table; load then keeps aiSkills as it was.
            if (aiSkills != null)
            {
                save.writeByte(aiSkills.length);

                for (int l = 0; l < aiSkills.length; l++)
                {
                    save.writeByte(aiSkills[l].length);
                    save.write(aiSkills[l]);
                }

            } else
            {
                save.writeByte(0);
            }
            save.writeByte(level);

            save.writeShort(shieldTimer);
            save.writeShort(rageTimer);
            save.writeShort(deathCountdown);
            save.writeShort(grabCooldown);
        }
    }

    // Fills dirs with the facings ordered by preference toward the given point.
    final void computeDirection(byte dirs[], int pointX, int pointY)
    {
        // Projecting the point ten times farther from the unit keeps small screen offsets from
        // landing on the unit's own tile.
        int probeX = (pointX - attrs[0]) * 10 + attrs[0];
        int probeY = (pointY - attrs[1]) * 10 + attrs[1];
        short tile[] = world.screenToMap(probeX, probeY, null, true);
        int dxMap = tile[0] - state[0];
        int dyMap = tile[1] - state[1];

        if (Math.abs(dyMap) > Math.abs(dxMap))
        {
            if (dyMap > 0)
            {
                dirs[0] = 0;
                dirs[4] = 0;
                dirs[3] = 2;
            } else
            {
                dirs[0] = 2;
                dirs[4] = 2;
                dirs[3] = 0;
            }
            if (dxMap > 0)
            {
                dirs[1] = 1;
                dirs[2] = 3;

                // For a unit whose state[23] is 3, some vertical moves keep a sideways animation
                // facing: 1 when heading to row-decreasing with a positive column change.
                if (state[23] != 2)
                    if (state[23] == 3)
                        if (dirs[0] == 2)
                        {
                            dirs[4] = 1;
                            return;
                        }
                        else
                            return;
            } else
            {
                dirs[1] = 3;
                dirs[2] = 1;
                if (state[23] == 2)
                    return;
                if (state[23] == 3)
                    if (dirs[0] == 0)
                    {
                        dirs[4] = 3;
                        return;
                    }
            }
        } else
        {
            if (dxMap > 0)
            {
                dirs[0] = 1;
                dirs[4] = 1;
                dirs[3] = 3;
            } else
            {
                dirs[0] = 3;
                dirs[4] = 3;
                dirs[3] = 1;
            }

            if (dyMap > 0)
            {
                dirs[1] = 0;
                dirs[2] = 2;
            } else
            {
                dirs[1] = 2;
                dirs[2] = 0;

                return;
            }
        }
    }

    /**
     * Unit types 2 to 44 form group 1 and all others group 0. Units of the same group do not
     * damage or push each other.
     */
    private int getGroup()
    {
        int unitType;
        if ((unitType = typeInfo >> 4 & 0x3f) > 1)
            if (unitType < 45)
                return 1;
        return 0;
    }

    /**
     * Returns true when the unit's script record has an entry whose top four bits equal x and
     * whose bits 24 to 27 are zero or match the current script mode. Only x values 1, 4 and 7 can
     * match, and a mode of 16 or above gives false. Units with frames and type 0 never have a
     * trigger.
     */
    final boolean hasTrigger(int x)
    {
        int unitType;
        if ((unitType = typeInfo >> 4 & 0x3f) <= 0 && frames != null)
            return false;
        if (state[8] > 0)
        {
            int tileRowE[] = world.scriptRecords[state[8]];
            byte tileStateE = world.scriptMode(-1, state[8], 0, false);

            if (tileRowE != null && tileStateE < 16)
            {
                boolean accumulate = false;
                for (int runScriptIndex = 0; runScriptIndex < tileRowE.length; runScriptIndex++)
                {
                    int stateMask;
                    if ((tileRowE[runScriptIndex] >> 28 & 0xf) == x && ((stateMask = tileRowE[runScriptIndex] >> 24 & 0xf) == 0 || stateMask == tileStateE)
                            && (x == 4 || x == 7 || x == 1))
                    {
                        accumulate = true;
                        break;
                    }
                }
                return accumulate;
            }
            return false;
        }
        return false;
    }

    /**
     * Runs the unit's mode-1 script at once. If the interpreter stops before the end of the
     * record, it is pushed onto the script stack to resume later. Returns runScript's result, or
     * false when there is no script or the unit has frames and type 0.
     */
    final boolean runSetupScript(int itemTypeFlags)
    {
        int unitType;
        if ((unitType = typeInfo >> 4 & 0x3f) <= 0)
            if (frames != null)
                return false;

        if (state[8] > 0)
        {
            ScriptInterpreter runningScript = new ScriptInterpreter(state[8], 1, world.scriptMode(-1, state[8], 0, false), this);
            boolean stateCheck = world.scriptRunner.runScript(runningScript);
            if (world.scriptRecords[state[8]] != null &&
                runningScript.pc != world.scriptRecords[state[8]].length)
            {
                world.scriptStack.addElement(runningScript);
                world.resources.resumeState = 4;
                world.packedValue(0, 18, true);
            }
            return stateCheck;
        } else
        {
            return false;
        }
    }

    /**
     * Advances one frame of this unit: the animation, the timers, then the per-action logic chosen
     * by state[10]. Returns true only when the hero touches a frameless unit or starts a touch
     * script, or when stepForward returns true. Those exits skip onTick and the attrs[2]
     * countdown.
     */
    final boolean update(int keyCommand)
    {
        int unitType = typeInfo >> 4 & 0x3f;
        boolean changed = false;
        boolean animCompleted = false;
        if (state[7] >= 0 && frames != null)
        {
            if (++tick >= 126)
                tick = 0;
            // Type 50 keeps the fixed delay from the low bits of typeInfo. All other units replace
            // it below with state[75] times speed.
            int animationDelay = typeInfo & 0xf;
            if (unitType != 50)
            {
                // state[43] counts down the hit overlay, and drawActor shows frame length minus
                // state[43], so the overlay plays forward.
                if (state[43] > 0)
                {
                    state[43]--;
                    if (state[45] == 4 && state[43] == world.resources.animations[world.objectLayers[0][1]][0].length - 1)
                    {
                        world.overlay.tintType = 3;
                        world.overlay.effectFrame = 0;
                    }
                }
                if (state[47] > 0)
                    state[47]--;

                if (state[48] > 0)
                    state[48]--;

                if (flashTimer > 0)
                {
                    flashTimer--;
                    if (flashTimer == 0 && unitType == 3)
                        world.hero.bossBarShown = false;
                }
                // Every 60 counter ticks while statusTimers[13] runs, the unit loses 2% of maximum
                // health but keeps at least 1. Example: hp[1] of 500 takes 10 per step.
                if (world.counters[0] % 60 == 0 && statusTimers[13] > 0)
                {
                    hp[0] -= (hp[1] << 1) / 100;
                    if (hp[0] <= 0)
                        hp[0] = 1;
                }
                // Every second counter tick, the running effects in statusTimers[8..13] count
                // down. Index 8 halves the frame delay in state[75] and index 10 halves the step
                // state[22]. Both are restored from state[31] and state[32] when the timer
                // expires. Example: a step of 8 becomes 4.
                if (world.counters[0] % 2 == 0)
                {
                    for (int i = 0; i < 6; i++)
                    {
                        if (statusTimers[i + 8] <= 0)
                            continue;
                        if (i == 0)
                        {
                            state[75] = (byte)(state[31] / 2);
                            state[22] = state[32];
                        } else
                        if (i == 2)
                            state[22] = (byte)(state[32] / 2);

                        statusTimers[i + 8]--;
                        if (statusTimers[i + 8] <= 0)
                            if (i == 0 || i == 2)
                            {
                                state[75] = state[31];
                                state[22] = state[32];
                            }
                    }
                    if (grabCooldown > 0)
                    {
                        grabCooldown--;
                        if (grabCooldown <= 0)
                            grabCooldown = 0;
                    }
                    if (cooldown > 0)
                    {
                        cooldown--;
                        if (cooldown <= 0)
                            cooldown = 0;
                    }

                    // When deathCountdown runs out, the unit turns toward the hero and enters action 5.
                    if (deathCountdown > 0)
                    {
                        deathCountdown--;
                        if (deathCountdown <= 0)
                        {
                            deathCountdown = 0;
                            byte directions[] = new byte[5];
                            computeDirection(directions, world.hero.attrs[0], world.hero.attrs[1]);
                            setAction(directions[4], directions[4], 5);
                        }
                    }
                }
                if (damageNumbers != null && damageNumbers.size() != 0)
                {
                    for (int i = 0; i < damageNumbers.size(); i++)
                    {
                        int damageEntry[] = (int[])damageNumbers.elementAt(i);
                        if (damageEntry[1] > 0)
                            damageEntry[1]--;
                    }

                    // After removing an entry, i steps back so the element shifted into that slot
                    // is still checked.
                    for (int i = 0; i < damageNumbers.size(); i++)
                        if (((int[])damageNumbers.elementAt(i))[1] <= 0)
                            damageNumbers.removeElementAt(i--);

                }
                animationDelay = state[75] * speed;
            }
            // The frame advances when the delay is below 2 or the tick reaches a multiple of it.
            // Example: state[75] 3 with speed 2 advances every sixth update.
            if (animationDelay < 2 || tick % animationDelay == 0)
            {
                tick = 0;
                int frameCountA = frames[state[7]].length;
                int frameCountB = frameCountA;
                if (overlayFrames != null && frameCountA < overlayFrames.length)
                    frameCountB = overlayFrames.length;
                if (state[6] + 1 < frameCountB)
                {
                    state[6]++;
                } else
                if (!world.holdLastFrame)
                {
                    state[6] = 0;
                    animCompleted = true;
                } else
                {
                    animDone = true;
                }
                // Frames beyond the main animation, reached through a longer overlay, load no
                // frame data.
                if (state[6] < frames[state[7]].length)
                    loadFrameData(state[7], state[6], 0);
                world.dirtyFlags |= 1;
                changed = true;
            }
        }
        switch (state[10])
        {
        case 0: // '\0'
            if (state[4] > 0)
                state[4]--;
            if (animCompleted)
            {
                if (unitType > 1)
                    controller.updateAi(this, 0, 0, unitType);
                animDone = true;
            }
            break;

        case 1: // '\001'
            if (frames != null)
            {
                byte moveFlags = 0;
                byte dirs[] = new byte[5];
                short targetXY[] = new short[2];
                int blocked = 0;
                // Waypoint walking uses the path queued in waypoints. Otherwise AI units walk
                // toward the tile in state[27] and state[28].
                if (waypoints != null && waypoints.size() > 0)
                {
                    short xy[] = (short[])waypoints.firstElement();
                    world.mapToScreen(xy[0], xy[1], targetXY);
                    // Arrival means being within state[22], the step size, on both screen axes, so
                    // the unit cannot overshoot by more than one step.
                    if (Math.abs(attrs[0] - targetXY[0]) <= state[22] && Math.abs(attrs[1] - targetXY[1]) <= state[22])
                        waypoints.removeElement(xy);
                    else
                    {
                        computeDirection(dirs, targetXY[0], targetXY[1]);
                        state[9] = dirs[0];
                        if (alternateWalk)
                            state[7] = (byte)(dirs[4] + altBase);
                        else
                            state[7] = (byte)(dirs[4] + 4);
                        // state[11] keeps the variant, the direction without the animation base.
                        state[11] = dirs[4];
                        world.scriptRunner.checkStuck(this);
                    }
                    // When the last waypoint is reached, the hero idles, or plays action 12 if it
                    // walked with alternateWalk, which is then cleared.
                    if (waypoints.size() == 0)
                    {
                        if (unitType == 1)
                        {
                            if (alternateWalk)
                            {
                                alternateWalk = false;
                                setAction(state[9], state[11], 12);
                            } else
                            {
                                setAction(state[9] % 4, state[11], 0);
                            }
                        }
                        moveFlags = 1;
                        state[40] = 0;
                    }
                } else
                if (unitType > 1)
                {
                    // An AI unit without a target tile goes idle, tells the controller, and leaves
                    // update early.
                    if (state[27] == -1 || state[28] == -1)
                    {
                        setAction(state[9] % 4, state[11], 0);
                        controller.updateAi(this, 1, 1, unitType);
                        world.dirtyFlags |= 2;
                        return false;
                    }
                    world.mapToScreen(state[27], state[28], targetXY);
                    if (Math.abs(attrs[0] - targetXY[0]) <= state[22] && Math.abs(attrs[1] - targetXY[1]) <= state[22])
                    {
                        if (unitType > 1)
                        {
                            state[27] = -1;
                            state[28] = -1;
                            moveFlags = 1;
                            state[40] = 0;
                        }
                    } else
                    {
                        computeDirection(dirs, targetXY[0], targetXY[1]);
                        state[9] = dirs[0];
                        state[7] = (byte)(dirs[4] + 4);
                        state[11] = (byte)(state[7] % 4);
                        world.scriptRunner.checkStuck(this);
                    }
                }
                // The candidate position is one step of state[22] pixels along the facing.
                // findMoveTarget reports what occupies it.
                short nextCellPos[] = world.stepAlong(attrs[0], attrs[1], state[22], state[9]);
                short x = nextCellPos[0];
                short y = nextCellPos[1];
                Unit hit;
                if ((hit = world.findMoveTarget(x, y, typeInfo >> 16 & 0xff, typeInfo >>> 24, this, true, null, 3)) != null && hit != this)
                {
                    // The hero is stopped by frameless units. If the unit it bumps has trigger 4,
                    // that unit's touch script is queued and update ends.
                    if (unitType == 1)
                    {
                        if (hit.frames == null)
                            return true;
                        if (hit.hasTrigger(4))
                        {
                            ScriptInterpreter touchScript = new ScriptInterpreter(hit.state[8], 4, world.scriptMode(-1, hit.state[8], 0, false), hit);
                            world.scriptStack.addElement(touchScript);
                            world.resources.resumeState = 4;
                            world.packedValue(0, 18, true);
                            return true;
                        }
                    } else
                    if (hit.frames != null)
                    {
                        moveFlags |= 2;
                        blocked = 1;
                        controller.updateAi(this, 1, moveFlags, unitType);
                    }
                    // Frameless units do not block other units from moving.
                    if (hit.frames == null)
                        hit = null;
                } else
                if (hit != null)
                {
                    if (unitType > 1)
                    {
                        moveFlags |= 2;
                        blocked = 1;
                        controller.updateAi(this, 1, moveFlags, unitType);
                    } else
                    if (world.hero.pushDirection >= 0)
                    {
                        moveTo(state[22] / 2, world.hero.pushDirection);
                        world.hero.pushDirection = -1;
                    }
                }
                // Commits the move and recomputes the tile from the new screen position.
                if (hit == null)
                {
                    attrs[0] = x;
                    attrs[1] = y;
                    short tile[] = world.screenToMap(attrs[0], attrs[1], null, true);
                    state[0] = (byte)tile[0];
                    state[1] = (byte)tile[1];
                    world.dirtyFlags |= 2;
                }
                if (unitType > 1)
                {
                    if (moving && world.cutscenePlaying)
                        world.overlay.follow(this);
                    // AI units are told about movement on even frames unless a block was already
                    // reported this update.
                    if (state[6] % 2 == 0 && blocked == 0)
                        controller.updateAi(this, 1, moveFlags, unitType);
                }
            }
            break;

        case 2: // '\002'
            changed = false;
            if (animCompleted)
            {
                // When the animation completes, the hero gets random equipment and the hero's
                // targetActor is hidden.
                world.hero.grantRandomEquip();
                world.hero.targetActor.state[7] = -1;
                setAction(state[9], state[11], 0);
            }
            break;

        case 3: // '\003'
            changed = false;
            // loadFrameData kind 1 returns 2 when the frame carries hit boxes, which bit 1 tests.
            // tick was reset to 0 by this update's frame advance, so damage lands on the update
            // that reached the frame.
            if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
            {
                for (int i = 0; i < hitBoxes.length / 4; i++)
                {
                    short boundingBox[] = new short[4];
                    boundingBox[0] = (short)(hitBoxes[i << 2] + attrs[0]);
                    boundingBox[1] = (short)(hitBoxes[(i << 2) + 1] + attrs[1]);
                    boundingBox[2] = (short)(hitBoxes[(i << 2) + 2] + attrs[0]);
                    boundingBox[3] = (short)(hitBoxes[(i << 2) + 3] + attrs[1]);
                    int animSpeed;
                    if ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0)
                        applyAreaDamage(boundingBox, 3);
                }

            }
            if (animCompleted)
            {
                // A nonzero combo step in state[12] chains another attack unless pendingAdvance is
                // set.
                if (unitType > 1)
                    controller.updateAi(this, 3, 0, unitType);
                else
                if (state[12] != 0 && !world.hero.pendingAdvance)
                    setAction(state[9], state[11], 3);
                else
                    setAction(state[9], state[11], 0);
                animDone = true;
            }
            break;

        case 4: // '\004'
            if (animCompleted && unitType > 1)
                controller.updateAi(this, 4, 0, unitType);
            break;

        case 5: // '\005'
            changed = false;
            // Death completion for a unit whose state[13] is 1 leaves it on frame 4. It clears the
            // visible status effects and the health bar timer, then runs handleDefeat.
            if (animCompleted)
            {
                if (state[13] == 1)
                    state[6] = 4;
                deathFlag = false;
                statusTimers[9] = 0;
                statusTimers[11] = 0;
                statusTimers[13] = 0;
                flashTimer = 0;
                if (unitType == 3)
                    world.hero.bossBarShown = false;
                handleDefeat();
                // Experience from attrs[14] and the kill count only come from units whose state[13] is
                // not 1, and not while scriptActionRunning.
                if (state[13] != 1 && !world.scriptActionRunning)
                {
                    effectManager.onUnitKilled(this);
                    short exp = attrs[14];
                    world.hero.addExp(exp, false);
                    world.killCount++;
                }
                animDone = true;
            }
            break;

        case 6: // '\006'
        {
            changed = false;
            int animSpeed;
            // Frame 2 spawns the skill stored in state[44], passing table column 3. If state[42]
            // is above zero when the animation completes, the unit holds in action 9 until that
            // slot is cleared.
            if (state[6] == 2 && ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0))
                effectManager.spawn(attrs[0], attrs[1], state[9], table[state[44]][3], state[44], this);

            if (animCompleted)
            {
                if (state[42] > 0)
                {
                    setAction(state[9], state[11], 9);
                    break;
                }
                setAction(state[9], state[11], 0);
            }
            break;
        }

        case 7: // '\007'
            if (state[4] > 0)
                state[4]--;
            if (animCompleted && unitType > 1)
                controller.updateAi(this, 7, 0, unitType);
            break;

        case 8: // '\b'
        {
            changed = false;
            int animSpeed;
            // Knockback moves happen on frames after the first, at the frame delay. Kinds 1 and 2
            // move once and clear themselves, while kind 3 slides 12 pixels each qualifying frame.
            if (state[6] != 0 && ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0) && knockbackKind > 0)
            {
                switch (knockbackKind)
                {
                case 1: // '\001'
                    for (int m = 0; m < 5; m++)
                        moveTo(8, knockbackDirection);
                    knockbackKind = 0;
                    break;

                case 2: // '\002'
                    for (int m = 0; m < 5; m++)
                        moveTo(8, knockbackDirection);
                    knockbackKind = 0;
                    break;

                case 3: // '\003'
                    moveTo(12, knockbackDirection);
                    break;

                default:
                    break;
                }
            }
            if (animCompleted)
            {
                knockbackKind = 0;
                // Whatever killed the unit, it only dies here, after the hit animation. state[46]
                // is set to 7 and the global deathFlag is raised.
                if (hp[0] <= 0)
                {
                    hp[0] = 0;
                    state[46] = 7;
                    deathFlag = true;
                    setAction(state[9], state[11], 5);
                } else
                if (statusTimers[9] <= 0)
                {
                    if (waypoints != null && waypoints.size() > 0)
                        setAction(state[9], state[11], 1);
                    else
                        setAction(state[9], state[11], 0);
                    if (unitType > 1)
                        controller.updateAi(this, 8, 0, unitType);
                } else
                {
                    setAction(state[9], state[11], 0);
                }
                animDone = true;
            }
            break;
        }

        case 9: // '\t'
            changed = false;
            if (animCompleted && state[42] <= 0)
                setAction(state[9], state[11], 0);
            break;

        case 11: // '\013'
            changed = false;
            if (stepForward(unitType))
                return true;
            break;

        case 12: // '\f'
            changed = false;
            break;

        case 13: // '\r'
            changed = false;
            if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
            {
                // Each hit frame of action 13 first lunges state[67] pixels along the facing.
                if (state[67] > 0)
                    moveTo(state[67], state[9]);
                for (int i = 0; i < hitBoxes.length / 4; i++)
                {
                    short boundingBox[] = new short[4];
                    boundingBox[0] = (short)(hitBoxes[i << 2] + attrs[0]);
                    boundingBox[1] = (short)(hitBoxes[(i << 2) + 1] + attrs[1]);
                    boundingBox[2] = (short)(hitBoxes[(i << 2) + 2] + attrs[0]);
                    boundingBox[3] = (short)(hitBoxes[(i << 2) + 3] + attrs[1]);
                    int animSpeed;
                    if ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0)
                        applyAreaDamage(boundingBox, 13);
                }
            }
            if (animCompleted)
            {
                // When state[68] is above zero, the finishing effect state[69] spawns at the hero
                // if state[70] is 3, and otherwise at this unit.
                if (state[68] > 0)
                    effectManager.spawn(state[70] == 3 ? (int)world.hero.attrs[0] : (int)attrs[0], state[70] == 3 ? (int)world.hero.attrs[1] : (int)attrs[1], state[9], state[69], 39, this);
                setAction(state[9], state[11], 0);
            }
            break;

        case 14: // '\016'
            changed = false;
            if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
            {
                for (int i = 0; i < hitBoxes.length / 4; i++)
                {
                    short boundingBox[] = new short[4];
                    boundingBox[0] = (short)(hitBoxes[i << 2] + attrs[0]);
                    boundingBox[1] = (short)(hitBoxes[(i << 2) + 1] + attrs[1]);
                    boundingBox[2] = (short)(hitBoxes[(i << 2) + 2] + attrs[0]);
                    boundingBox[3] = (short)(hitBoxes[(i << 2) + 3] + attrs[1]);
                    int animSpeed;
                    if ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0)
                        applyAreaDamage(boundingBox, 14);
                }
            }
            if (animCompleted)
                setAction(state[9], state[11], 0);
            break;

        case 15: // '\017'
            changed = false;
            if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
            {
                for (int i = 0; i < hitBoxes.length / 4; i++)
                {
                    short boundingBox[] = new short[4];
                    boundingBox[0] = (short)(hitBoxes[i << 2] + attrs[0]);
                    boundingBox[1] = (short)(hitBoxes[(i << 2) + 1] + attrs[1]);
                    boundingBox[2] = (short)(hitBoxes[(i << 2) + 2] + attrs[0]);
                    boundingBox[3] = (short)(hitBoxes[(i << 2) + 3] + attrs[1]);
                    int animSpeed;
                    if ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0)
                        applyAreaDamage(boundingBox, 15);
                }
            }
            if (animCompleted)
                setAction(state[9], state[11], 0);
            break;

        case 16: // '\020'
            changed = false;
            if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
            {
                for (int i = 0; i < hitBoxes.length / 4; i++)
                {
                    short boundingBox[] = new short[4];
                    boundingBox[0] = (short)(hitBoxes[i << 2] + attrs[0]);
                    boundingBox[1] = (short)(hitBoxes[(i << 2) + 1] + attrs[1]);
                    boundingBox[2] = (short)(hitBoxes[(i << 2) + 2] + attrs[0]);
                    boundingBox[3] = (short)(hitBoxes[(i << 2) + 3] + attrs[1]);
                    int animSpeed;
                    if ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0)
                        applyAreaDamage(boundingBox, 16);
                }
            }
            if (animCompleted)
                setAction(state[9], state[11], 0);
            break;

        case 17: // '\021'
        case 23: // '\027'
            changed = false;
            if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
            {
                // Actions 17 and 23 move the unit 10 pixels forward on each hit frame before
                // checking hits.
                moveTo(10, state[9]);
                for (int i = 0; i < hitBoxes.length / 4; i++)
                {
                    short boundingBox[] = new short[4];
                    boundingBox[0] = (short)(hitBoxes[i << 2] + attrs[0]);
                    boundingBox[1] = (short)(hitBoxes[(i << 2) + 1] + attrs[1]);
                    boundingBox[2] = (short)(hitBoxes[(i << 2) + 2] + attrs[0]);
                    boundingBox[3] = (short)(hitBoxes[(i << 2) + 3] + attrs[1]);
                    int animSpeed;
                    if ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0)
                        applyAreaDamage(boundingBox, 17);
                }
            }
            if (animCompleted)
                setAction(state[9], state[11], 0);
            break;

        case 18: // '\022'
            changed = false;
            if (state[6] != 0)
            {
                // Pushes nearby opponents away, except units of type 3.
                for (int i = 0; i < world.sortedActors.size(); i++)
                {
                    Unit other = (Unit)world.sortedActors.elementAt(i);
                    // Neighbours within 8 columns and 10 rows are pushed 8 pixels away on each
                    // axis where they differ.
                    if (Math.abs(other.state[0] - state[0]) < 8 && Math.abs(other.state[1] - state[1]) < 10 && getGroup() != other.getGroup())
                    {
                        if ((other.typeInfo >> 4 & 0x3f) != 3)
                        {
                            if (other.state[0] - state[0] < 0)
                                other.moveTo(8, 3);
                            else
                            if (other.state[0] - state[0] > 0)
                                other.moveTo(8, 1);
                            if (other.state[1] - state[1] < 0)
                                other.moveTo(8, 2);
                            else
                            if (other.state[1] - state[1] > 0)
                                other.moveTo(8, 0);
                        }
                    }
                }
                if ((loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                {
                    for (int i = 0; i < hitBoxes.length / 4; i++)
                    {
                        short boundingBox[] = new short[4];
                        boundingBox[0] = (short)(hitBoxes[i << 2] + attrs[0]);
                        boundingBox[1] = (short)(hitBoxes[(i << 2) + 1] + attrs[1]);
                        boundingBox[2] = (short)(hitBoxes[(i << 2) + 2] + attrs[0]);
                        boundingBox[3] = (short)(hitBoxes[(i << 2) + 3] + attrs[1]);
                        int animSpeed;
                        if ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0)
                            applyAreaDamage(boundingBox, 18);
                    }
                }
            }
            if (animCompleted)
                setAction(state[9], state[11], 0);
            break;

        case 19: // '\023'
        case 29: // '\035'
            changed = false;
            if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
            {
                for (int i = 0; i < hitBoxes.length / 4; i++)
                {
                    short boundingBox[] = new short[4];
                    boundingBox[0] = (short)(hitBoxes[i << 2] + attrs[0]);
                    boundingBox[1] = (short)(hitBoxes[(i << 2) + 1] + attrs[1]);
                    boundingBox[2] = (short)(hitBoxes[(i << 2) + 2] + attrs[0]);
                    boundingBox[3] = (short)(hitBoxes[(i << 2) + 3] + attrs[1]);
                    int animSpeed;
                    if ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0)
                        applyAreaDamage(boundingBox, 19);
                }
            }
            if (animCompleted)
                setAction(state[9], state[11], 0);
            break;

        case 20: // '\024'
        {
            changed = false;
            int animSpeed;
            // Frame 1 of action 20 gives the hero 100 ticks of shieldTimer. Action 21 does the
            // same for rageTimer.
            if (state[6] == 1 && ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0))
                world.hero.shieldTimer = 100;
            if (animCompleted)
                setAction(state[9], state[11], 0);
            break;
        }

        case 21: // '\025'
        {
            changed = false;
            int animSpeed;
            if (state[6] == 1 && ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0))
                world.hero.rageTimer = 100;
            if (animCompleted)
                setAction(state[9], state[11], 0);
            break;
        }

        case 22: // '\026'
            changed = false;
            if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
            {
                for (int i = 0; i < hitBoxes.length / 4; i++)
                {
                    short boundingBox[] = new short[4];
                    boundingBox[0] = (short)(hitBoxes[i << 2] + attrs[0]);
                    boundingBox[1] = (short)(hitBoxes[(i << 2) + 1] + attrs[1]);
                    boundingBox[2] = (short)(hitBoxes[(i << 2) + 2] + attrs[0]);
                    boundingBox[3] = (short)(hitBoxes[(i << 2) + 3] + attrs[1]);
                    int animSpeed;
                    if ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0)
                        applyAreaDamage(boundingBox, 22);
                }
            }
            if (animCompleted)
                setAction(state[9], state[11], 0);
            break;

        case 26: // '\032'
            changed = false;
            if (animCompleted)
                setAction(state[9], state[11], 0);
            break;

        case 52: // '4'
        {
            changed = false;
            short targetPos[][] = new short[1][2];
            int animSpeed;
            if (state[6] == 1 && ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0))
            {
                // The hero's tile is taken as screen position divided by 16 and converted back to
                // the tile's screen point for the effect.
                world.hero.tileX = (short)(world.hero.attrs[0] / 16);
                world.hero.tileY = (short)(world.hero.attrs[1] / 16);
                world.mapToScreen(world.hero.tileX, world.hero.tileY, targetPos[0]);
                effectManager.spawn(targetPos[0][0], targetPos[0][1], 0, 35, 80, null);
            }
            if (animCompleted)
            {
                // When the animation completes, code input mode 3 starts, packed flag 19 is set,
                // and the unit waits 150 counted ticks through grabCooldown.
                world.startCodeInput(3, 0);
                world.packedValue(0, 19, true);
                grabCooldown = 150;
                setAction(state[9], state[11], 0);
            }
            break;
        }

        case 53: // '5'
            changed = false;
            if (animCompleted)
            {
                // Spawns five effects with ids 34 to 38, all using state[69].
                for (int i = 0; i < 5; i++)
                    effectManager.spawn(attrs[0], attrs[1], 0, state[69], i + 34, this);
                setAction(state[9], state[11], 0);
            }
            break;

        case 54: // '6'
        {
            changed = false;
            int animSpeed;
            if (state[6] == 1 && ((animSpeed = state[75] * speed) < 2 || tick % animSpeed == 0))
            {
                ((Unit)world.hero).targetX = world.hero.attrs[0];
                ((Unit)world.hero).targetY = world.hero.attrs[1];
                effectManager.spawn(((Unit)world.hero).targetX, ((Unit)world.hero).targetY, 0, state[69], 80, null);
            }
            if (animCompleted)
            {
                effectManager.spawn(((Unit)world.hero).targetX, ((Unit)world.hero).targetY, 1, state[69], state[69], this);
                cooldown = 200;
                setAction(state[9], state[11], 0);
            }
            break;
        }

        default:
            break;
        }

        // onTick runs for state[13] 1 only outside scriptActionRunning and while neither
        // statusTimers[9] nor statusTimers[11] runs.
        if (state[13] == 1 && !world.scriptActionRunning && statusTimers[9] <= 0 && statusTimers[11] <= 0)
        {
            onTick(keyCommand, changed);
        }
        // A positive attrs[2] counts down once per update and calls reset when it reaches zero.
        if (attrs[2] > 0)
        {
            attrs[2]--;
            if (attrs[2] <= 0)
            {
                reset();
            }
        }
        return false;
    }

    /**
     * Applies one hit from this unit to every active unit of the other group whose body box meets
     * boundingBox. attackAction is the attacker's action number and selects the skill modifiers
     * below.
     */
    private void applyAreaDamage(short boundingBox[], int attackAction)
    {
        byte directions[] = new byte[5];

        // Targets are taken from world.sortedActors. A target is skipped when it is inactive, in
        // the same group, immune by action, outside the box, or protected by the hero's
        // invincibility against non-hero attackers.
        for (int n = 0; n < world.sortedActors.size(); n++)
        {
            int unitType = typeInfo >> 4 & 0x3f;
            Unit current = (Unit)world.sortedActors.elementAt(n);
            // Also skipped: every hit by a unit other than type 1 while the hero's invincibilityTimer is above
            // 0, targets in actions 11, 12 and 52 to 54, and targets in action 13 with state[65]
            // 1.
            if (current.isInactive(true)
                    || getGroup() == current.getGroup()
                    || (unitType != 1 && world.hero.invincibilityTimer > 0)
                    || current.state[10] == 11 || current.state[10] == 12
                    || current.state[10] == 52 || current.state[10] == 53 || current.state[10] == 54
                    || (current.state[10] == 13 && current.state[65] == 1)
                    || !current.isInside(boundingBox))
                continue;

            // Dodging is rolled only when state[64] is 0. The hero dodges with statusTimers[1] +
            // attrs[8] / 28 + twice table[10][1]. Others dodge with attrs[8] minus twice the
            // hero's table[9][1]. Example: attrs[8] 56 and table[10][1] 3 give a dodge chance of 2
            // + 6 = 8 for the hero, plus statusTimers[1].
            if (state[64] == 0)
            {
                int hitRoll = world.randomInt(100);
                int dodgeChance;
                if (current == world.hero)
                    dodgeChance = world.hero.statusTimers[1] + world.hero.attrs[8] / 28 + (world.hero.table[10][1] << 1);
                else
                    dodgeChance = current.attrs[8] - (world.hero.table[9][1] << 1);
                if (hitRoll < dodgeChance)
                {
                    // A dodge only starts the state[48] sprite and deals nothing.
                    current.state[48] = (byte)world.resources.animations[world.objectLayers[0][1]][2].length;
                    continue;
                }
            }

            // damageFactor is the damage factor in tenths: 10 normal and 20 critical. It also chooses
            // the digit style.
            int damageFactor = 10;
            int critRoll = world.randomInt(100);
            // Every hit that lands first clears the target's statusTimers[11]. Skill 22 and the
            // proc below can set it again.
            current.statusTimers[11] = 0;
            int weaponCritBonus = 0;
            if (current != world.hero && world.hero.equipSlots[0][4] > 0 && DataReader.readCell(world.resources.weaponData, world.hero.equipSlots[0][4] + world.hero.equipOffset - 1, 6, 0, null, false) > 0)
                weaponCritBonus = DataReader.readCell(world.resources.weaponData, world.hero.equipSlots[0][4] + world.hero.equipOffset - 1, 6, 0, null, false);
            // A critical hit doubles the damage factor.
            if (critRoll < level + attrs[8] / 28 + attrs[24] / 14 + statusTimers[0] + (table[7][1] << 1) + weaponCritBonus)
                damageFactor = 20;
            if (unitType == 1)
            {
                // The hero's damage range is recomputed from attrs[23], attrs[7] and attrs[8]
                // divided by the level. Example: attrs[23] 20, attrs[7] 5, attrs[8] 14 and level 2
                // give 28 to 40.
                attrs[10] = (short)((attrs[23] * 9) / 10 + (attrs[7] << 1));
                attrs[11] = (short)(attrs[23] + (attrs[23] * attrs[8]) / 14 / attrs[25] + (attrs[7] << 1));
                short baseDamage = (short)(attrs[10] + world.randomInt(attrs[11] - attrs[10] + 1));
                // Damage is raised by twice the hero's table[8][1] in percent, then reduced by the
                // target's defence, itself cut by statusTimers[4] percent. Example: base 30 with
                // table[8][1] 5 gives 33, and defence 10 at 20% gives 8, leaving 25.
                current.hp[2] = baseDamage * (100 + (world.hero.table[8][1] << 1)) / 100 - current.attrs[12] * (100 - statusTimers[4]) / 100;
                if (current.hp[2] < 0)
                    current.hp[2] = 0;
                // The hero's weapon column 4 adds that percent of the damage.
                if (world.hero.equipSlots[0][4] > 0 && DataReader.readCell(world.resources.weaponData, world.hero.equipSlots[0][4] + world.hero.equipOffset - 1, 4, 0, null, false) > 0)
                {
                    int bonusPercent = DataReader.readCell(world.resources.weaponData, world.hero.equipSlots[0][4] + world.hero.equipOffset - 1, 4, 0, null, false);
                    current.hp[2] += current.hp[2] * bonusPercent / 100;
                }
                current.hp[2] = (current.hp[2] * damageFactor) / 10;
            } else
            {
                short baseDamage = (short)(attrs[10] + world.randomInt(attrs[11] - attrs[10] + 1));
                // For other attackers, the target's defence plus attrs[8] and attrs[9] is raised
                // by twice the hero's table[11][1] in percent and cut by the attacker's attrs[7]
                // percent. Example: base 40 against 20 with attrs[7] 50 deals 30.
                current.hp[2] = baseDamage - (current.attrs[12] + current.attrs[8] + current.attrs[9]) * (100 + (world.hero.table[11][1] << 1)) / 100 * (100 - attrs[7]) / 100;
                if (current.hp[2] < 0)
                    current.hp[2] = 0;
                current.hp[2] = (current.hp[2] * damageFactor) / 10;
            }
            // Each skill action scales the damage by (skill level + 9) / 10 from its table row.
            // Example: 50 damage at level 3 gives 50 * 12 / 10 = 60.
            if (attackAction != 3)
                if (attackAction == 13)
                {
                    // Action 13 scales the damage by state[63] tenths. state[66] adds knockback
                    // kind 3, or a 30% chance at statusTimers 9, 11, 13 or 10.
                    current.hp[2] = (current.hp[2] * state[63]) / 10;
                    switch (state[66])
                    {
                    case 1: // '\001'
                        current.knockbackKind = 3;
                        break;

                    case 2: // '\002'
                        if (world.randomInt(100) < 30)
                            current.statusTimers[9] = 20;
                        break;

                    case 3: // '\003'
                        if (world.randomInt(100) < 30)
                            current.statusTimers[11] = 40;
                        break;

                    case 4: // '\004'
                        if (world.randomInt(100) < 30)
                            current.statusTimers[13] = 150;
                        break;

                    case 5: // '\005'
                        if (world.randomInt(100) < 30)
                            current.statusTimers[10] = 50;
                        break;

                    default:
                        break;
                    }
                } else
                if (attackAction == 14)
                {
                    current.hp[2] = (current.hp[2] * (table[0][1] + 9)) / 10;
                    // Skill 14 triples the damage. A critical first has its doubling removed, so
                    // both cases end at three times the base and differ only in damageFactor, 30 or
                    // 20. Example: 100 becomes 200 as a critical, then 300.
                    if (damageFactor == 10)
                    {
                        damageFactor = 30;
                        current.hp[2] = current.hp[2] * 3;
                    } else
                    {
                        current.hp[2] = current.hp[2] * 10 / damageFactor * 3;
                    }
                } else
                if (attackAction == 15)
                    current.hp[2] = (current.hp[2] * (table[3][1] + 9)) / 10;
                else
                if (attackAction == 16)
                {
                    current.hp[2] = (current.hp[2] * (table[1][1] + 9)) / 10;
                    // While animatorTick is above zero, a non-critical hit of action 16 is doubled
                    // and shown as critical. The freeze chance is 50% reduced by the target's
                    // attrs[24] percent.
                    if (world.animatorTick > 0 && damageFactor == 10)
                    {
                        damageFactor = 20;
                        current.hp[2] = current.hp[2] << 1;
                    }
                    if (world.randomInt(100) < (50 * (100 - current.attrs[24])) / 100)
                        current.statusTimers[9] = 20;
                } else
                if (attackAction == 17)
                {
                    current.hp[2] = (current.hp[2] * (table[4][1] + 9)) / 10;
                    current.knockbackKind = 3;
                } else
                if (attackAction == 18)
                {
                    current.hp[2] = (current.hp[2] * (table[2][1] + 9)) / 10;
                } else
                if (attackAction == 19)
                {
                    current.hp[2] = (current.hp[2] * (table[5][1] + 9)) / 10;
                } else
                if (attackAction == 22)
                    current.statusTimers[11] = 40;
            if (unitType == 1)
            {
                // Every landed hero hit extends the combo and restarts its 30-tick timer.
                world.hero.hitCombo++;
                world.hero.hitComboTimer = 30;
            }
            // Life steal on normal hits by the hero.
            if (unitType == 1 && world.hero.statusTimers[6] > 0 && attackAction == 3)
            {
                int lifeSteal;
                // The heal is damage times statusTimers[6] percent, reduced by the target's
                // attrs[24] percent, at least 1, and capped at maximum health. Example: 200 damage
                // at 10% against 50 gives 10.
                if ((lifeSteal = current.hp[2] * world.hero.statusTimers[6] / 100 * (100 - current.attrs[24]) / 100) < 1)
                    lifeSteal = 1;
                world.hero.hp[0] += lifeSteal;
                if (world.hero.hp[0] > world.hero.hp[1])
                    world.hero.hp[0] = world.hero.hp[1];
            }
            // Damage is clamped to 0..999999 before it is subtracted and shown.
            if (current.hp[2] < 0)
                current.hp[2] = 0;
            if (current.hp[2] > 999999)
                current.hp[2] = 999999;
            if (current.state[39] == 1)
                current.state[39] = 2;
            // Targets in actions 14 to 19 are not turned into action 8 and receive no status
            // procs, so their own attack animation continues.
            if (current.state[10] != 14 && current.state[10] != 15 && current.state[10] != 16 && current.state[10] != 17 && current.state[10] != 18 && current.state[10] != 19)
            {
                current.computeDirection(directions, attrs[0], attrs[1]);
                // knockbackDirection is the opposite of the facing toward the attacker: 0 and 2 swap, 1 and
                // 3 swap.
                current.knockbackDirection = (directions[4] % 4 + 2 > 3) ? (byte)(directions[4] % 4 - 2) : (byte)(directions[4] % 4 + 2);
                current.setAction(directions[4], directions[4], 8);

                // Status procs roll only on plain attacks (attackAction 3), each chance cut by the
                // target's attrs[24] percent.
                if ((statusTimers[2] > 0 || table[6][1] > 0) && attackAction == 3
                        && world.randomInt(100) < (statusTimers[2] + (table[6][1] << 1)) * (100 - current.attrs[24]) / 100)
                    current.statusTimers[9] = world.statusProcDurations[2];

                // The second proc uses statusTimers[3] plus the hero weapon's column 5 and twice
                // table[13][1], scaled by resistance, and sets statusTimers[11] to
                // world.statusProcDurations[0].
                if ((statusTimers[3] > 0 || world.hero.equipSlots[0][4] > 0
                        && DataReader.readCell(world.resources.weaponData, world.hero.equipSlots[0][4] + world.hero.equipOffset - 1, 5, 0, null, false) > 0 && unitType == 1
                        || table[13][1] > 0) && attackAction == 3 && world.randomInt(100) < (statusTimers[3] + (world.hero.equipSlots[0][4] > 0
                        && DataReader.readCell(world.resources.weaponData, world.hero.equipSlots[0][4] + world.hero.equipOffset - 1, 5, 0, null, false) > 0 && unitType == 1
                        ? DataReader.readCell(world.resources.weaponData, world.hero.equipSlots[0][4] + world.hero.equipOffset - 1, 5, 0, null, false) : 0) + (table[13][1] << 1))
                        * (100 - current.attrs[24]) / 100)
                    current.statusTimers[11] = world.statusProcDurations[0];

                // The third proc uses statusTimers[5] minus the target's attrs[9], plus the
                // weapon's column 8 and twice table[12][1], without the resistance cut. It sets
                // statusTimers[13], the 2% health drain in update, to 150.
                if ((statusTimers[5] > 0 || world.hero.equipSlots[0][4] > 0
                        && DataReader.readCell(world.resources.weaponData, world.hero.equipSlots[0][4] + world.hero.equipOffset - 1, 8, 0, null, false) > 0 && unitType == 1
                        || table[12][1] > 0) && attackAction == 3 && world.randomInt(100) < statusTimers[5] - current.attrs[9] + (world.hero.equipSlots[0][4] > 0
                        && DataReader.readCell(world.resources.weaponData, world.hero.equipSlots[0][4] + world.hero.equipOffset - 1, 8, 0, null, false) > 0 && unitType == 1
                        ? DataReader.readCell(world.resources.weaponData, world.hero.equipSlots[0][4] + world.hero.equipOffset - 1, 8, 0, null, false) : 0) + (table[12][1] << 1))
                    current.statusTimers[13] = 150;

                // Clearing state[42] ends a target's hold in action 9.
                current.state[42] = 0;
            }
            current.hp[0] -= current.hp[2];
            // A lethal hit forces action 8 even for targets in actions 14 to 19, because action
            // 8's completion is where death is handled.
            if (current.hp[0] <= 0)
            {
                current.hp[0] = 0;
                current.state[42] = 0;
                current.setAction(directions[4], directions[4], 8);
            }
            // Targets whose state[13] is above 1 publish their name and stats to the hero's
            // display. Type 2 shows the enemy name and bar, and type 3 shows the boss bar with
            // current and maximum health.
            if (current.state[13] > 1)
            {
                String desc[] = {
                    ""
                };
                DataReader.readCell(world.resources.unitData, current.unitRow, 0, 0, desc, false);
                if ((current.typeInfo >> 4 & 0x3f) == 2)
                {
                    world.hero.enemyNameTimer = world.hero.enemyShowTicks;
                    current.flashTimer = world.hero.enemyShowTicks;
                    world.hero.enemyName = desc[0];
                }
                if ((current.typeInfo >> 4 & 0x3f) == 3)
                {
                    current.flashTimer = world.hero.bossShowTicks;
                    world.hero.bossBarShown = true;
                    world.hero.targetStats[0] = current.hp[1];
                    world.hero.targetStats[1] = current.hp[0];
                    world.hero.bossBarName = desc[0];
                }
                world.hero.targetStats[2] = current.attrs[25];
                world.hero.targetStats[3] = current.state[13];
                world.hero.targetStats[4] = current.state[24];
            }
            // The target records the attacker's state[13] in state[41]. setAction clears it again.
            current.state[41] = state[13];
            // The frames-left value is the length of the chosen digit animation, so the number
            // plays through once.
            int hitInfo[] = {
                current.hp[2], damageFactor > 10 ? ((short[])world.resources.critDigits.elementAt(1)).length : ((short[])world.resources.normalDigits.elementAt(1)).length, damageFactor
            };
            current.damageNumbers.addElement(hitInfo);
            // A critical takes the overlay from the critical layer with state[45] 4, which update
            // and drawActor check.
            if (damageFactor > 10)
            {
                // state[43] is set to the full overlay length and counts down in update. drawActor
                // plays it forward.
                current.state[43] = (byte)world.resources.animations[world.objectLayers[0][1]][0].length;
                current.state[45] = 4;
            } else
            {
                current.state[43] = (byte)world.resources.animations[world.objectLayers[0][0]][0].length;
                current.state[45] = 0;
            }
        }
    }

    // Flags: 0 loads the animation speed, 1 the hit boxes, 2 the body offsets.
    private int loadFrameData(int animId, int frameIndex, int dataKind)
    {
        // Old hit boxes are zeroed on every call, so a frame without hit box data keeps no stale
        // boxes even when the call returns 0.
        for (int i = 0; i < hitBoxes.length; i++)
        {
            hitBoxes[i] = 0;
        }
        int frameWord;
        // A frame with no info word loads nothing and returns 0.
        if ((frameWord = world.resources.frameInfo(frames[animId][frameIndex])) == -1)
        {
            return 0;
        }
        int result = 0;

        switch (dataKind)
        {
        case 0: // '\0'
            // Bits 19 to 22 give the speed multiplier, 0 to 15.
            speed = (byte)(frameWord >> 19 & 0xf);
            result = 1;
            break;

        case 1: // '\001'
        {
            // Bits 8 to 18 index the hit box words, and 2047 means none. The first word's top five
            // bits give the box count.
            int hitBoxStart = frameWord >> 8 & 0x7ff;
            if (hitBoxStart == 2047)
                hitBoxStart = -1;
            int hitBoxData;
            if ((hitBoxData = world.resources.getWord(hitBoxStart)) != 0)
            {
                int j = hitBoxData >> 27 & 0x1f;
                hitBoxes = new short[j << 2];
                int m = 1;
                for (int k = 0; k < j; k++)
                {
                    // Each corner is a 10-bit field offset by 512, giving -512 to 511. Example:
                    // 500 gives -12. Every box takes two words.
                    hitBoxes[k << 2] = (short)((hitBoxData >> 16 & 0x3ff) - 512);
                    hitBoxes[(k << 2) + 1] = (short)((hitBoxData & 0x3ff) - 512);
                    hitBoxData = world.resources.getWord(hitBoxStart + m++);
                    hitBoxes[(k << 2) + 2] = (short)((hitBoxData >> 16 & 0x3ff) - 512);
                    hitBoxes[(k << 2) + 3] = (short)((hitBoxData & 0x3ff) - 512);
                    hitBoxData = world.resources.getWord(hitBoxStart + m++);
                }

                result = 2;
            }
            break;
        }

        case 2: // '\002'
        {
            // The low byte indexes one word holding four body offsets, and 255 means none.
            int offsetId = frameWord & 0xff;
            if (offsetId == 255)
                offsetId = -1;
            int offsetData;
            if ((offsetData = world.resources.getWord(offsetId)) != 0)
            {
                // Each byte has 128 taken away and is wrapped back to a byte. Example: 120 gives
                // -8.
                offsets[0] = (byte)((byte)(offsetData >>> 24) - 128);
                offsets[1] = (byte)((byte)(offsetData >> 16) - 128);
                offsets[2] = (byte)((byte)(offsetData >> 8) - 128);
                offsets[3] = (byte)((byte)offsetData - 128);
                result = 4;
            }
            break;
        }

        default:
            break;
        }
        return result;
    }

    /**
     * Shifts the unit by distance pixels along a facing, but only when findMoveTarget reports
     * nothing at the new spot. Otherwise the unit stays where it was.
     */
    private void moveTo(int distance, int direction)
    {
        short pos[] = world.stepAlong(attrs[0], attrs[1], distance, direction);
        short x = pos[0];
        short y = pos[1];
        Unit hit;
        if ((hit = world.findMoveTarget(x, y, typeInfo >> 16 & 0xff, typeInfo >>> 24, this, true, null, 3)) == null)
        {
            attrs[0] = x;
            attrs[1] = y;
            short tile[] = world.screenToMap(attrs[0], attrs[1], null, true);
            state[0] = (byte)tile[0];
            state[1] = (byte)tile[1];
        }
    }

    /**
     * Returns a full unit to its starting condition: refilled health and attrs[4], cleared queues,
     * running timers and hit overlay, restored frame delay and step, and idle. It needs the full
     * allocation, because it clears queue, damageNumbers and statusTimers.
     */
    void reset()
    {
        hp[0] = hp[1];
        attrs[4] = attrs[6];
        moving = false;
        waypoints.removeAllElements();
        queue.removeAllElements();
        damageNumbers.removeAllElements();

        for (int j = 0; j < 6; j++)
            statusTimers[j + 8] = 0;

        state[43] = 0;
        state[75] = state[31];
        state[22] = state[32];
        setAction(state[9], state[11], 0);
        world.dirtyFlags |= 2;
    }

    // Steps from the current point along the line between start and end, moving step units on the dominant axis.
    public static short[] stepAlongLine(int startX, int startY, int endX, int endY, int currentX, int currentY, int step)
    {
        int res[] = new int[2];
        // The axis with the larger change takes the step, and the other coordinate is interpolated
        // on the line through the end point. Example: start (0,0), end (10,5), current (2,1) and
        // step 1 give (3,1).
        if (Math.abs(endY - startY) < Math.abs(endX - startX))
        {
            if (endX < startX)
                step = -step;
            res[0] = currentX + step;
            if (startY != endY)
                res[1] = (100 * (res[0] - endX) * (startY - endY) / (startX - endX) + endY * 100) / 100;
            else
                res[1] = startY;
        } else
        {
            if (endY < startY)
                step = -step;
            res[1] = currentY + step;
            if (startX != endX)
                res[0] = 100 * (res[1] - endY) * (startX - endX) / (startY - endY) / 100 + endX;
            else
                res[0] = startX;
        }
        return new short[] {
            (short)res[0], (short)res[1]
        };
    }

}

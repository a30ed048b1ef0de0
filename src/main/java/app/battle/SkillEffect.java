/*
 * Runs one skill effect, either a projectile or an in-place burst. configure places it, rolls its
 * damage and picks its motion; update then runs once per frame and render draws it. update
 * advances the animation and takes one of two paths. When values[2] is 0, the effect stays put and
 * tests the current frame's hit rectangles against on-screen actors. Otherwise it steps along a
 * path, asking world.findMoveTarget what it runs into, until the distance it has travelled reaches
 * values[2]. Hits go through hitTarget to applyDamage, which writes the damage into target.hp[2],
 * subtracts it from hp[0] and queues a damage number. Setting state[3] to -1 ends the effect; the
 * next update releases owner and render stops drawing.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

public final class SkillEffect {
    /**
     * Byte slots by index: 0-1 map cell, 2 step size, 3 current animation (-1 when finished), 4
     * kind, 5 frame index, 7 end-on-last-animation flag, 8 cast direction, 12 side, 13 hit id, 14
     * hit-check switch, 15 skill id.
     */
    protected byte[] state;

    /**
     * Short slots: 0-1 screen position, 2 travel budget (0 means in place), 3 distance travelled,
     * 4 rolled base damage, 5 loops left for in-place effects.
     */
    protected short[] values;

    private GameLevel world;

    private Unit owner;

    /**
     * Animations by index, each an array of frame ids; update and render index it as
     * frames[state[3]][state[5]].
     */
    private short[][] frames;

    /**
     * Low 4 bits are the frame delay, bits 10-15 seed the step size, and bits 16-23 and 24-31 go
     * to findMoveTarget.
     */
    private int flags;

    /**
     * Counts updates between frame changes and wraps at 126.
     */
    private byte tick;

    /**
     * Per-frame delay multiplier read from frame info by loadFrameData mode 0; it is reset to 1
     * before every read.
     */
    private byte idleFrames;

    /**
     * Four shorts per rectangle, offsets relative to the effect position; loadFrameData mode 1
     * replaces the array with one sized to the frame's rectangle count.
     */
    private short[] hitRects;

    /**
     * Four signed offsets read from the first frame by loadFrameData mode 2.
     */
    protected byte[] extra;

    /**
     * Start and target points feed Unit.stepAlongLine for effects that fly along a line instead of
     * the cast direction.
     */
    private int startX;

    private int startY;

    private int targetX;

    private int targetY;

    /**
     * state[3] starts at -1, so a new effect is inactive: render draws nothing and update only
     * releases owner until configure runs.
     */
    public SkillEffect(GameLevel world) {
        this.world = world;
        this.state = new byte[16];
        this.state[3] = -1;
        this.idleFrames = 1;
        this.hitRects = new short[4];
        this.extra = new byte[4];
        this.values = new short[6];
    }

    /**
     * Every listed skill id except 80 reads owner.attrs, so owner must be non-null for them. For
     * skill ids outside the switch, only the shared fields below are set.
     */
    final void configure(int x, int y, short[][] frameSet, int effectFlags, int kind, int direction, int skillId, Unit caster, int hitId) {
        this.flags = effectFlags;
        this.frames = frameSet;
        this.owner = caster;
        this.values[3] = 0;
        this.values[0] = (short) x;
        this.values[1] = (short) y;
        if (this.owner != null) {
            // Copies column 1 of the owner's table row for this skill; it is skipped when there is
            // no owner.
            this.state[10] = this.owner.table[skillId][1];
        }

        // This keeps the six bits 10-15 of flags.
        this.state[2] = (byte) (this.flags >> 10 & 63);
        // state[8] keeps the cast direction. state[3] starts as the direction but most skill kinds
        // reset it to animation 0 below.
        this.state[8] = this.state[3] = (byte) direction;
        // Skill 80 forces kind 80 whatever kind is passed; update skips hit rectangles for kind 80
        // and hitTarget deals no damage for it.
        if (skillId == 80) {
            this.state[4] = 80;
        } else {
            this.state[4] = (byte) kind;
        }

        this.state[15] = (byte) skillId;
        this.state[5] = 0;
        this.state[6] = 0;
        this.state[9] = 1;
        this.state[7] = 0;
        this.state[11] = 0;
        this.state[12] = 0;
        this.tick = 0;
        this.idleFrames = 1;
        this.extra[0] = 0;
        this.extra[1] = 0;
        this.extra[2] = 0;
        this.extra[3] = 0;
        // The hit id is stamped on each actor struck by hit rectangles; update skips actors
        // already carrying it, so one hit id strikes each actor at most once.
        this.state[13] = (byte) hitId;
        // Enables per-frame hit rectangles; only skill 80 switches them off below.
        this.state[14] = 1;
        this.values[4] = 0;
        // Mode 2 on animation 0 frame 0 fills extra; the mode resets idleFrames to 1, so the
        // idleFrames reset above only matters if frame info is missing.
        this.loadFrameData(0, 0, 2);
        // state[12] is 1 when the caster is of type 1 or of the hero's pet type. update treats an
        // actor with state[13] == 1 as side 1 and strikes it only when its side differs from
        // state[12]. So these casters hit other sides and other casters hit side 1.
        if (this.owner != null && (this.owner.state[13] == 1 || this.owner.state[13] == this.world.hero.petUnitType)) {
            this.state[12] = 1;
        }

        // The value read here is discarded.
        DataReader.readCell(this.world.resources.skillData, skillId, 2, 0, null, false);
        switch (this.state[15]) {
            case 14:
                if (this.owner == this.world.hero) {
                    // Hero damage range. For example, attrs[23]=100, attrs[7]=5, attrs[8]=28 and
                    // attrs[25]=2 give min 90+10=100 and max 100+2800/14/2+10=210. attrs[25] must
                    // be nonzero here because it divides.
                    this.owner.attrs[10] = (short) (this.owner.attrs[23] * 9 / 10 + (this.owner.attrs[7] << 1));
                    this.owner.attrs[11] = (short) (this.owner.attrs[23] + this.owner.attrs[23] * this.owner.attrs[8] / 14 / this.owner.attrs[25] + (this.owner.attrs[7] << 1));
                }

                if (this.owner == this.world.pet) {
                    // Pet roll: base attrs[10]+2*attrs[7] plus randomInt of (base+1)/10. For
                    // attrs[10]=50 and attrs[7]=5 that is 60 plus randomInt(6).
                    this.values[4] = (short) (this.owner.attrs[10] + (this.owner.attrs[7] << 1) + this.world.randomInt((this.owner.attrs[10] + (this.owner.attrs[7] << 1) + 1) / 10));
                } else {
                    // Everyone else rolls from attrs[10] plus randomInt(attrs[11]-attrs[10]+1),
                    // i.e. across the min..max range stored above.
                    this.values[4] = (short) (this.owner.attrs[10] + this.world.randomInt(this.owner.attrs[11] - this.owner.attrs[10] + 1));
                }

                this.values[2] = 72;
                this.state[7] = 0;
                // Moves the start half a sprite width out along the cast direction; the vertical
                // shift is skipped for direction 0.
                this.values[0] += GameLevel.DIRECTIONS[this.state[8]][0] * this.owner.spriteWidth / 2;
                if (this.state[8] != 0) {
                    this.values[1] += GameLevel.DIRECTIONS[this.state[8]][1] * this.owner.spriteHeight / 2;
                }

                // Skill 14 then plays animation 0 and travels a budget of 72.
                this.state[3] = 0;
                this.state[11] = 1;
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 31:
            case 32:
            case 33:
                if (this.owner == this.world.hero) {
                    this.owner.attrs[10] = (short) (this.owner.attrs[23] * 9 / 10 + (this.owner.attrs[7] << 1));
                    this.owner.attrs[11] = (short) (this.owner.attrs[23] + this.owner.attrs[23] * this.owner.attrs[8] / 14 / this.owner.attrs[25] + (this.owner.attrs[7] << 1));
                }

                this.values[2] = 0;
                this.state[7] = 0;
                // Kind 33 keeps the cast direction as its animation; other in-place kinds play
                // animation 0.
                if (this.state[4] != 33) {
                    this.state[3] = 0;
                }

                this.state[11] = 0;
                if (this.state[4] == 33) {
                    // In-place SkillEffects count values[5] down once per animation loop and end at 0,
                    // so kind 33 can last up to 32000 loops.
                    this.values[5] = 32000;
                }

                if (this.owner == this.world.pet) {
                    this.values[4] = (short) (this.owner.attrs[10] + (this.owner.attrs[7] << 1) + this.world.randomInt((this.owner.attrs[10] + (this.owner.attrs[7] << 1) + 1) / 10));
                } else {
                    this.values[4] = (short) (this.owner.attrs[10] + this.world.randomInt(this.owner.attrs[11] - this.owner.attrs[10] + 1));
                }
                break;
            case 27:
            case 29:
            case 30:
                this.values[4] = (short) (this.owner.attrs[10] + this.world.randomInt(this.owner.attrs[11] - this.owner.attrs[10] + 1));
                if (this.state[4] != 29 && this.state[4] != 30) {
                    // Kind 27 flies up to 1200 and kinds 29 and 30 up to 300, all with the step
                    // size 8 set below.
                    this.values[2] = 1200;
                } else {
                    this.values[2] = 300;
                }

                this.state[7] = 0;
                // Odd directions raise the start by a third of the sprite height before the
                // directional shift.
                if (this.state[8] % 2 != 0) {
                    this.values[1] -= this.owner.spriteHeight / 3;
                }

                if (this.state[8] != 0) {
                    this.values[1] += GameLevel.DIRECTIONS[this.state[8]][1] * this.owner.spriteHeight / 2;
                }

                this.startX = this.values[0];
                this.startY = this.values[1];
                // The target is the hero's position at cast time, so kinds 27, 29 and 30 fly to
                // where the hero stood, not where the hero is now.
                this.targetX = this.world.hero.attrs[0];
                this.targetY = this.world.hero.attrs[1];
                this.state[3] = 0;
                this.state[2] = 8;
                this.state[11] = 1;
                break;
            case 28:
                this.values[4] = (short) (this.owner.attrs[10] + this.world.randomInt(this.owner.attrs[11] - this.owner.attrs[10] + 1));
                // Kind 28 has budget 100 and step 4, so it ends after 25 advancing steps; update
                // re-aims it at the hero's current position on each step.
                this.values[2] = 100;
                this.state[7] = 0;
                if (this.state[8] % 2 != 0) {
                    this.values[1] -= this.owner.spriteHeight / 3;
                }

                this.values[0] += GameLevel.DIRECTIONS[this.state[8]][0] * this.owner.spriteWidth / 2;
                if (this.state[8] != 0) {
                    this.values[1] += GameLevel.DIRECTIONS[this.state[8]][1] * this.owner.spriteHeight / 2;
                }

                this.startX = this.values[0];
                this.startY = this.values[1];
                this.state[3] = 0;
                this.state[2] = 4;
                this.state[11] = 1;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                this.values[4] = (short) (this.owner.attrs[10] + this.world.randomInt(this.owner.attrs[11] - this.owner.attrs[10] + 1));
                this.values[2] = 1720;
                this.state[7] = 0;
                this.values[0] += GameLevel.DIRECTIONS[this.state[8]][0] * this.owner.spriteWidth / 2;
                if (this.state[8] != 0) {
                    this.values[1] += GameLevel.DIRECTIONS[this.state[8]][1] * this.owner.spriteHeight / 2;
                }

                this.startX = this.values[0];
                this.startY = this.values[1];
                // Five fixed aim points about 100 pixels from the start form a downward fan. 34
                // goes straight down 100; 35 and 36 go 50 sideways and 86 down; 37 and 38 go 86
                // sideways and 50 down (50*50+86*86 = 9896, roughly 100 squared).
                if (skillId == 34) {
                    this.targetX = this.values[0];
                    this.targetY = this.values[1] + 100;
                } else if (skillId == 35) {
                    this.targetX = this.values[0] - 50;
                    this.targetY = this.values[1] + 86;
                } else if (skillId == 36) {
                    this.targetX = this.values[0] + 50;
                    this.targetY = this.values[1] + 86;
                } else if (skillId == 37) {
                    this.targetX = this.values[0] - 86;
                    this.targetY = this.values[1] + 50;
                } else if (skillId == 38) {
                    this.targetX = this.values[0] + 86;
                    this.targetY = this.values[1] + 50;
                }

                this.state[3] = 0;
                this.state[2] = 18;
                this.state[11] = 1;
                break;
            case 39:
                this.values[4] = (short) (this.owner.attrs[10] + this.world.randomInt(this.owner.attrs[11] - this.owner.attrs[10] + 1));
                // owner.state[70] picks the mode: 3 stays in place, 2 travels 120, and the rest
                // travel 1720.
                if (this.owner.state[70] == 3) {
                    this.values[2] = 0;
                } else if (this.owner.state[70] == 2) {
                    this.values[2] = 120;
                } else {
                    this.values[2] = 1720;
                }

                this.state[7] = 0;
                if (this.state[8] % 2 != 0) {
                    this.values[1] -= this.owner.spriteHeight / 3;
                }

                this.values[0] += GameLevel.DIRECTIONS[this.state[8]][0] * this.owner.spriteWidth / 2;
                if (this.state[8] != 0) {
                    this.values[1] += GameLevel.DIRECTIONS[this.state[8]][1] * this.owner.spriteHeight / 2;
                }

                // Modes 4 and 6 keep the cast direction as the animation; the other modes play
                // animation 0.
                if (this.owner.state[70] != 4 && this.owner.state[70] != 6) {
                    this.state[3] = 0;
                }

                // The step size comes from the owner's state[73] instead of flags.
                this.state[2] = this.owner.state[73];
                // Only modes 2, 5 and 6 record line endpoints; update uses them only in those
                // modes.
                if (this.owner.state[70] == 2 || this.owner.state[70] == 5 || this.owner.state[70] == 6) {
                    this.startX = this.values[0];
                    this.startY = this.values[1];
                    this.targetX = this.world.hero.attrs[0];
                    this.targetY = this.world.hero.attrs[1];
                }

                this.state[11] = 1;
                break;
            case 80:
                this.values[2] = 0;
                this.state[7] = 0;
                // Skill 80 stays in place with hit rectangles off, so it plays its animation
                // without dealing damage.
                this.state[14] = 0;
        }

        // Stores the map cell under the start position; update repeats this after every move.
        short[] cell = this.world.screenToMap(this.values[0], this.values[1], null, true);
        this.state[0] = (byte) cell[0];
        this.state[1] = (byte) cell[1];
    }

    /**
     * Called once per frame. The animation clock runs first, then one of three behaviours: end
     * after the final animation, in-place hit testing, or one movement step.
     */
    final void update() {
        int looped = 0;
        // A finished effect drops its owner reference and sets dirty bit 2 on each call.
        if (this.state[3] == -1) {
            this.owner = null;
            this.world.dirtyFlags |= 2;
        } else {
            if (this.state[3] >= 0 && this.frames != null) {
                // With delay d = flags & 15 below 2, the frame advances on every update. Otherwise
                // it advances when tick is a multiple of d*idleFrames: d=3 and idleFrames=2
                // advance every 6 updates.
                this.tick++;
                this.tick %= 126;
                if ((this.flags & 15) < 2 || this.tick % ((this.flags & 15) * this.idleFrames) == 0) {
                    this.tick = 0;
                    int frameCount = this.frames[this.state[3]].length;
                    // Past the last frame the index wraps to 0 and looped records one full
                    // animation loop.
                    if (this.state[5] + 1 < frameCount) {
                        this.state[5]++;
                    } else {
                        this.state[5] = 0;
                        looped = 1;
                    }

                    // Mode 0 refreshes idleFrames from the new frame, so each frame can set its
                    // own hold time.
                    this.loadFrameData(this.state[3], this.state[5], 0);
                    this.world.dirtyFlags |= 1;
                }
            }

            // With state[7] set, reaching the last animation makes the effect end as soon as that
            // animation completes a loop.
            if (this.state[3] == this.frames.length - 1 && this.state[7] == 1) {
                if (looped != 0) {
                    this.world.dirtyFlags |= 2;
                    this.state[3] = -1;
                }
            } else if (this.values[2] == 0) {
                if (looped != 0) {
                    // owner.state[42] counts pending repeats. Each loop uses one to spawn a fresh
                    // effect at the owner's current position, with the owner's state[9] and the
                    // table row named by state[44].
                    if (this.owner != null && this.owner.state[42] > 0) {
                        this.owner.state[42]--;
                        this.world.effectManager.spawn(this.owner.attrs[0], this.owner.attrs[1], this.owner.state[9], this.owner.table[this.owner.state[44]][3], this.owner.state[44], this.owner);
                    }

                    // Each full loop of an in-place effect clears every actor's on-screen flag.
                    for (int i = 0; i < this.world.sortedActors.size(); ++i) {
                        Unit actor = (Unit) this.world.sortedActors.elementAt(i);
                        actor.onScreen = false;
                    }

                    this.world.dirtyFlags |= 2;
                    // values[5] counts loops down and is clamped at 0. An effect whose count is
                    // already 0 ends on its first loop.
                    if (this.values[5] > 0) {
                        --this.values[5];
                        if (this.values[5] <= 0) {
                            this.values[5] = 0;
                        }
                    }

                    if (this.values[5] == 0) {
                        this.state[3] = -1;
                    }
                } else {
                    // Kind 13 at frame 7 and kind 11 at frame 1 trigger a one-tick screen tint,
                    // types 4 and 6 respectively.
                    if (this.state[4] == 13 && this.state[5] == 7) {
                        this.world.overlay.flashTimer = 1;
                        this.world.overlay.tintType = 4;
                    } else if (this.state[4] == 11 && this.state[5] == 1) {
                        this.world.overlay.flashTimer = 1;
                        this.world.overlay.tintType = 6;
                    }

                    if (this.state[4] != 80 && this.state[14] == 1) {
                        // looped is reused here to hold the flags returned by loadFrameData.
                        looped = this.loadFrameData(this.state[3], this.state[5], 1);
                        // bit 1 of the result means hit rectangles were loaded for this frame
                        if ((looped >> 1 & 1) == 1) {
                            for (int r = 0; r < this.hitRects.length / 4; ++r) {
                                short[] rect = new short[4];
                                // Each rectangle is shifted by the effect's screen position before
                                // testing actors.
                                rect[0] = (short) (this.hitRects[r << 2] + this.values[0]);
                                rect[1] = (short) (this.hitRects[(r << 2) + 1] + this.values[1]);
                                rect[2] = (short) (this.hitRects[(r << 2) + 2] + this.values[0]);
                                rect[3] = (short) (this.hitRects[(r << 2) + 3] + this.values[1]);

                                for (int j = 0; j < this.world.sortedActors.size(); ++j) {
                                    Unit actor = (Unit) this.world.sortedActors.elementAt(j);
                                    // An actor is struck only when it is on screen, active, on the
                                    // opposite side, not already marked with this hit id, inside
                                    // the rectangle and has frames.
                                    if (actor.onScreen && !actor.isInactive(true)) {
                                        int side = actor.state[13] == 1 ? 1 : 0;
                                        if (side != this.state[12]) {
                                            if (actor.state[41] != this.state[13]) {
                                                if (actor.isInside(rect) && actor.frames != null) {
                                                    this.hitTarget(actor, this.owner);
                                                    actor.state[41] = this.state[13];
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.values[3] >= this.values[2]) {
                // A moving effect ends once travelled distance values[3] reaches budget values[2].
                this.state[3] = -1;
            } else {
                // moveMode is passed to findMoveTarget; it stays 3 for direction-stepping effects
                // and is 1 for effects that step along a line.
                int moveMode = 3;
                short[] next;
                if (this.state[15] == 39) {
                    if (this.owner.state[71] == 1) {
                        moveMode = 1;
                    }

                    if (this.owner.state[70] != 2 && this.owner.state[70] != 5) {
                        if (this.owner.state[70] == 6) {
                            // Mode 6 uses the cast direction when start and target are within 40
                            // on either axis. Otherwise it runs a 45-degree line toward the
                            // target's quadrant, e.g. target right and below gives the (+5,+5)
                            // line.
                            if (Math.abs(this.startX - this.targetX) <= 40 || Math.abs(this.startY - this.targetY) <= 40) {
                                next = this.world.stepAlong(this.values[0], this.values[1], this.state[2], this.state[8]);
                            } else if (this.targetX > this.startX) {
                                if (this.targetY > this.startY) {
                                    next = Unit.stepAlongLine(this.startX, this.startY, this.startX + 5, this.startY + 5, this.values[0], this.values[1], this.state[2]);
                                } else {
                                    next = Unit.stepAlongLine(this.startX, this.startY, this.startX + 5, this.startY - 5, this.values[0], this.values[1], this.state[2]);
                                }
                            } else if (this.targetY > this.startY) {
                                next = Unit.stepAlongLine(this.startX, this.startY, this.startX - 5, this.startY + 5, this.values[0], this.values[1], this.state[2]);
                            } else {
                                next = Unit.stepAlongLine(this.startX, this.startY, this.startX - 5, this.startY - 5, this.values[0], this.values[1], this.state[2]);
                            }
                        } else {
                            next = this.world.stepAlong(this.values[0], this.values[1], this.state[2], this.state[8]);
                        }
                    } else {
                        if (this.owner.state[70] == 2) {
                            // Mode 2 re-aims at the hero's current position each step, while mode
                            // 5 keeps the target recorded at cast.
                            next = Unit.stepAlongLine(this.startX, this.startY, this.world.hero.attrs[0], this.world.hero.attrs[1], this.values[0], this.values[1], this.state[2]);
                        } else {
                            next = Unit.stepAlongLine(this.startX, this.startY, this.targetX, this.targetY, this.values[0], this.values[1], this.state[2]);
                        }

                        // Only modes 2 and 5 spend the budget here.
                        short travelled = this.values[3];
                        this.values[3] = (short) (travelled + this.state[2]);
                    }
                } else {
                    byte speed;
                    // Kind 27 steps 8 toward the fixed target while its budget grows by
                    // state[2]=8, so 1200 lasts 150 steps.
                    if (this.state[4] == 27) {
                        speed = 8;
                        next = Unit.stepAlongLine(this.startX, this.startY, this.targetX, this.targetY, this.values[0], this.values[1], speed);
                        moveMode = 1;
                        short travelled = this.values[3];
                        this.values[3] = (short) (travelled + this.state[2]);
                    } else if (this.state[4] == 28) {
                        speed = 4;
                        // Aiming at the hero's live position makes kind 28 home in on the hero.
                        next = Unit.stepAlongLine(this.startX, this.startY, this.world.hero.attrs[0], this.world.hero.attrs[1], this.values[0], this.values[1], speed);
                        moveMode = 1;
                        short travelled = this.values[3];
                        this.values[3] = (short) (travelled + this.state[2]);
                    } else if (this.state[4] != 29 && this.state[4] != 30) {
                        if (this.state[4] == 34) {
                            if (this.state[15] == 34) {
                                speed = 8;
                            } else {
                                speed = 6;
                            }

                            next = Unit.stepAlongLine(this.startX, this.startY, this.targetX, this.targetY, this.values[0], this.values[1], speed);
                            moveMode = 1;
                            // The budget grows by state[2], not by the speed passed to
                            // stepAlongLine. With the 1720 budget and step 18 set for skill ids 34-38,
                            // the effect ends on the update after the 96th advancing step, since
                            // 96 * 18 = 1728.
                            short travelled = this.values[3];
                            this.values[3] = (short) (travelled + this.state[2]);
                        } else {
                            // Steps along the cast direction, spending the range budget (72 for
                            // skill 14) like the other moving kinds.
                            next = this.world.stepAlong(this.values[0], this.values[1], this.state[2], this.state[8]);
                            short travelled = this.values[3];
                            this.values[3] = (short) (travelled + this.state[2]);
                        }
                    } else {
                        // Kinds 29 and 30 step 6 but spend 8 per step, so a 300 budget ends after
                        // the 38th step (38*8=304).
                        speed = 6;
                        next = Unit.stepAlongLine(this.startX, this.startY, this.targetX, this.targetY, this.values[0], this.values[1], speed);
                        moveMode = 1;
                        short travelled = this.values[3];
                        this.values[3] = (short) (travelled + this.state[2]);
                    }
                }

                short nextX = next[0];
                short nextY = next[1];
                // findMoveTarget gets the candidate position, the flag bytes at bits 16-23 and
                // 24-31, the owner, this effect and moveMode; it returns whatever unit the step
                // would strike.
                Unit target = this.world.findMoveTarget(nextX, nextY, this.flags >> 16 & 255, this.flags >>> 24, this.owner, true, this, moveMode);
                // While the hero is in state 11 or 12 or is invincible (invincibilityTimer), nothing is hit and the effect
                // keeps moving.
                if (this.world.hero.state[10] == 11 || this.world.hero.state[10] == 12 || this.world.hero.invincibilityTimer > 0) {
                    target = null;
                }

                // An inactive target is ignored, so the effect flies on.
                if (target != null && target.isInactive(true)) {
                    target = null;
                }

                // Striking another unit goes through hitTarget; running into its own owner ends
                // the effect with no damage.
                if (target != null && target != this.owner) {
                    this.hitTarget(target, this.owner);
                } else if (target != null) {
                    this.state[3] = -1;
                }

                // The position advances only on a step that struck nothing; after a hit the effect
                // stays where it was.
                if (target == null) {
                    this.values[0] = nextX;
                    this.values[1] = nextY;
                    short[] cell = this.world.screenToMap(this.values[0], this.values[1], null, true);
                    this.state[0] = (byte) cell[0];
                    this.state[1] = (byte) cell[1];
                    this.world.dirtyFlags |= 2;
                }
            }
        }
    }

    /**
     * Filters out targets that cannot be hit. It applies damage, then decides by skill id whether
     * the effect ends or keeps going.
     */
    private void hitTarget(Unit target, Unit attacker) {
        if (target != null) {
            // An invincible hero takes no hit and the effect is not ended.
            if (this.world.hero.invincibilityTimer > 0 && target == this.world.hero) {
                return;
            }

            // Targets in states 11, 12, 52, 53 or 54, or in state 13 with state[65] set, are
            // immune and leave the effect running.
            if (target.state[10] == 11 || target.state[10] == 12 || target.state[10] == 52 || target.state[10] == 53 || target.state[10] == 54 || target.state[10] == 13 && target.state[65] == 1) {
                return;
            }

            byte[] dirBuf = new byte[5];
            // dirBuf[4] becomes the direction from the target toward the owner and is passed on as
            // the hit direction; owner must be non-null here.
            target.computeDirection(dirBuf, this.owner.attrs[0], this.owner.attrs[1]);
            // Ids 14, 17, 27, 29, 30 and 34-38 end after one hit, and ids 15, 16, 18, 19, 28 and
            // 31-33 keep going. Id 39 ends only when the attacker's state[72] is 1. Id 80 ends
            // without damage, and any other id does nothing.
            switch (this.state[15]) {
                case 14:
                case 17:
                case 27:
                case 29:
                case 30:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                    this.applyDamage(target, dirBuf[4], (short) 0, attacker);
                    break;
                case 15:
                case 16:
                case 18:
                case 19:
                case 28:
                case 31:
                case 32:
                case 33:
                    this.applyDamage(target, dirBuf[4], (short) 0, attacker);
                    return;
                case 39:
                    this.applyDamage(target, dirBuf[4], (short) 0, attacker);
                    if (attacker.state[72] != 1) {
                        return;
                    }
                    break;
                case 80:
                    break;
                default:
                    return;
            }

            this.state[3] = -1;
        }
    }

    /**
     * Draws nothing once finished. The frame index is clamped to the animation's last frame, and
     * viewBounds[6] and [7] convert effect coordinates to screen coordinates.
     */
    final void render(Graphics graphics, short[] clipRect) {
        if (this.state[3] >= 0) {
            int drawX = this.values[0] + this.world.viewBounds[6];
            int drawY = this.values[1] + this.world.viewBounds[7];
            this.world.resources.draw(graphics, this.frames[this.state[3]], drawX, drawY, Math.min(this.state[5], this.frames[this.state[3]].length - 1), -1, clipRect);
        }
    }

    // mode 0 reads the frame delay, 1 the hit rectangles, 2 the extra offsets
    private int loadFrameData(int anim, int frame, int mode) {
        // Clearing the rectangles and idleFrames first means a frame without data leaves no stale
        // rectangles and a delay multiplier of 1. It returns 0 when frameInfo gives -1; otherwise
        // it returns 1, 2 or 4 for the part read, or 0 if that part is empty.
        for (int i = 0; i < this.hitRects.length; ++i) {
            this.hitRects[i] = 0;
        }

        this.idleFrames = 1;
        int info;
        if ((info = this.world.resources.frameInfo(this.frames[anim][frame])) != -1) {
            int result = 0;
            switch (mode) {
                case 0:
                    // Bits 19-22 of the frame info hold the delay multiplier, 0 to 15.
                    this.idleFrames = (byte) (info >> 19 & 15);
                    result = 1;
                    break;
                case 1:
                    // Bits 8-18 index the rectangle data, and 2047 means none.
                    int rectStart = info >> 8 & 2047;
                    if (rectStart == 2047) {
                        rectStart = -1;
                    }

                    int word;
                    if ((word = this.world.resources.getWord(rectStart)) != 0) {
                        // The top 5 bits give the rectangle count, up to 31. Each rectangle takes
                        // two words, each holding two 10-bit fields biased by 512, so a field of
                        // 500 gives -12 and the range is -512 to 511.
                        byte count = (byte) (word >> 27 & 31);
                        this.hitRects = new short[count << 2];
                        byte offset = 1;

                        for (int n = 0; n < count; ++n) {
                            this.hitRects[n << 2] = (short) ((word >> 16 & 1023) - 512);
                            this.hitRects[(n << 2) + 1] = (short) ((word & 1023) - 512);
                            word = this.world.resources.getWord(rectStart + offset++);
                            this.hitRects[(n << 2) + 2] = (short) ((word >> 16 & 1023) - 512);
                            this.hitRects[(n << 2) + 3] = (short) ((word & 1023) - 512);
                            word = this.world.resources.getWord(rectStart + offset++);
                        }

                        result = 2;
                    }
                    break;
                case 2:
                    // The low 8 bits index the offset word, and 255 means none.
                    int extraIndex = info & 255;
                    if (extraIndex == 255) {
                        extraIndex = -1;
                    }

                    int packed;
                    if ((packed = this.world.resources.getWord(extraIndex)) != 0) {
                        // Each byte is stored biased by 128: unsigned 200 is byte -56, minus 128
                        // is -184, and the cast to byte yields 72, which is 200-128.
                        this.extra[0] = (byte) ((byte) (packed >>> 24) - 128);
                        this.extra[1] = (byte) ((byte) (packed >> 16) - 128);
                        this.extra[2] = (byte) ((byte) (packed >> 8) - 128);
                        this.extra[3] = (byte) ((byte) packed - 128);
                        result = 4;
                    }
            }

            return result;
        } else {
            return 0;
        }
    }

    /**
     * Writes the damage into target.hp[2] by one of three formulas, chosen by whether the attacker
     * is an enemy, the pet or the hero. It then applies crit scaling, queues a damage number,
     * applies knockback, subtracts from hp[0] and updates the hero's target display.
     */
    private void applyDamage(Unit target, byte hitDir, short modifier, Unit attacker) {
        byte[] dirBuf = new byte[5];
        // Marks the target with the owner's type, the same slot update compares against hit ids.
        target.state[41] = this.owner.state[13];
        Unit source = attacker;
        Unit victim = target;
        SkillEffect self = this;
        int critScale = 10;
        int roll = self.world.randomInt(100);
        int bonus = 0;
        // Adds column 6 of the hero's equipped weapon row to the crit threshold whenever the
        // victim is not the hero and that slot is filled.
        if (victim != self.world.hero && self.world.hero.equipSlots[0][4] > 0 && DataReader.readCell(self.world.resources.weaponData, self.world.hero.equipSlots[0][4] + self.world.hero.equipOffset - 1, 6, 0, null, false) > 0) {
            bonus = DataReader.readCell(self.world.resources.weaponData, self.world.hero.equipSlots[0][4] + self.world.hero.equipOffset - 1, 6, 0, null, false);
        }

        // The crit threshold adds level, attrs[8]/28, attrs[24]/14, statusTimers[0], twice
        // table[7][1] and the weapon bonus. Level 10, attrs[8]=56, attrs[24]=28, 0 and table 3
        // give 10+2+2+0+6=20, so a roll below 20 doubles the multiplier.
        if (roll < source.level + source.attrs[8] / 28 + source.attrs[24] / 14 + source.statusTimers[0] + (source.table[7][1] << 1) + bonus) {
            critScale = 20;
        }

        victim.statusTimers[11] = 0;
        int scale = critScale;
        if (attacker != this.world.hero && attacker != this.world.pet) {
            // Enemy attacks subtract the scaled defence sum. For values[4]=100, defences
            // 10+20+10=40, hero table[11][1]=5 and attacker attrs[7]=10: 40*110/100=44, then
            // 44*90/100=39, leaving 61.
            target.hp[2] = this.values[4] - (target.attrs[12] + target.attrs[8] + target.attrs[9]) * (100 + (this.world.hero.table[11][1] << 1)) / 100 * (100 - attacker.attrs[7]) / 100;
            if (this.state[15] == 39) {
                // Skill 39 scales by the attacker's state[63] in tenths. Its state[66] sets
                // knockback kind 3, or, on a roll below 30, one of four status timers.
                target.hp[2] = target.hp[2] * attacker.state[63] / 10;
                switch (attacker.state[66]) {
                    case 1:
                        target.knockbackKind = 3;
                        break;
                    case 2:
                        if (this.world.randomInt(100) < 30) {
                            target.statusTimers[9] = 20;
                        }
                        break;
                    case 3:
                        if (this.world.randomInt(100) < 30) {
                            target.statusTimers[11] = 40;
                        }
                        break;
                    case 4:
                        if (this.world.randomInt(100) < 30) {
                            target.statusTimers[13] = 150;
                        }
                        break;
                    case 5:
                        if (this.world.randomInt(100) < 30) {
                            target.statusTimers[10] = 50;
                        }
                        break;
                    default:
                        break;
                }
            }

            if (this.state[15] == 33) {
                target.hp[2] = target.hp[2] * attacker.state[63] / 10;
            }

            // Kind 34 scales the same way and always sets statusTimers[9] to 20.
            if (this.state[4] == 34) {
                target.hp[2] = target.hp[2] * attacker.state[63] / 10;
                target.statusTimers[9] = 20;
            }

            if (target.hp[2] < 0) {
                target.hp[2] = 0;
            }
        } else if (attacker == this.world.pet) {
            // Pet damage subtracts only the target's attrs[12]; kind 15 also sets statusTimers[9].
            target.hp[2] = this.values[4] - target.attrs[12];
            if (this.state[4] == 15) {
                target.statusTimers[9] = 20;
            }

            if (target.hp[2] < 0) {
                target.hp[2] = 0;
            }
        } else {
            // Hero damage: values[4]=200 with table[8][1]=5 gives 220. attrs[12]=50 reduced by
            // statusTimers[4]=20 gives 40, so the result is 180; a weapon column 4 of 10 then adds
            // 18, giving 198.
            target.hp[2] = this.values[4] * (100 + (this.world.hero.table[8][1] << 1)) / 100 - target.attrs[12] * (100 - this.world.hero.statusTimers[4]) / 100;
            if (target.hp[2] < 0) {
                target.hp[2] = 0;
            }

            if (this.world.hero.equipSlots[0][4] > 0 && DataReader.readCell(this.world.resources.weaponData, this.world.hero.equipSlots[0][4] + this.world.hero.equipOffset - 1, 4, 0, null, false) > 0) {
                int percent = DataReader.readCell(this.world.resources.weaponData, this.world.hero.equipSlots[0][4] + this.world.hero.equipOffset - 1, 4, 0, null, false);
                target.hp[2] += target.hp[2] * percent / 100;
            }
        }

        // scale is 10 normally and 20 on a crit, so this multiplies by 1 or 2.
        target.hp[2] = target.hp[2] * scale / 10;
        int frameCount;
        if (scale > 10) {
            // The digit set chosen by crit gives the frame count stored with the damage number.
            frameCount = (short) ((short[]) this.world.resources.critDigits.elementAt(1)).length;
        } else {
            frameCount = (short) ((short[]) this.world.resources.normalDigits.elementAt(1)).length;
        }

        // Each entry queued is {damage, frame count, scale}.
        int[] entry = new int[]{target.hp[2], frameCount, scale};
        target.damageNumbers.addElement(entry);
        // A target in state 11 copies state[31] into state[75] and state[32] into state[22].
        if (target.state[10] == 11) {
            target.state[75] = target.state[31];
            target.state[22] = target.state[32];
        }

        // Any hit on a non-hero raises the hero's combo and restarts its 30-tick timer.
        if (target != this.world.hero) {
            this.world.hero.hitCombo++;
            this.world.hero.hitComboTimer = 30;
        }

        // Targets in states 14-19 keep their action. Others face the opposite quarter, e.g. a
        // direction quarter of 3 gives 1 and 0 gives 2, and enter action 8 with repeats cleared.
        if (target.state[10] != 14 && target.state[10] != 15 && target.state[10] != 16 && target.state[10] != 17 && target.state[10] != 18 && target.state[10] != 19) {
            int facing;
            target.computeDirection(dirBuf, attacker.attrs[0], attacker.attrs[1]);
            int quarter = dirBuf[4] % 4;
            if (quarter + 2 > 3) {
                facing = (byte) (quarter - 2);
            } else {
                facing = (byte) (quarter + 2);
            }

            target.knockbackDirection = (byte) facing;
            target.setAction(hitDir, hitDir, 8);
            target.state[42] = 0;
        }

        // The cap applies after the damage is queued, so the queued number can exceed 999999 while
        // the health loss cannot.
        if (target.hp[2] > 999999) {
            target.hp[2] = 999999;
        }

        if (target.state[39] == 1) {
            target.state[39] = 2;
        }

        // Health is clamped at 0, and a zero-health target is put into action 8 again.
        target.hp[0] -= target.hp[2];
        if (target.hp[0] <= 0) {
            target.hp[0] = 0;
            target.state[42] = 0;
            target.setAction(hitDir, hitDir, 8);
        }

        // A crit picks the animation from objectLayers[0][1] and sets state[45] to 4; a normal hit
        // uses objectLayers[0][0] and 0.
        if (scale > 10) {
            target.state[43] = (byte) this.world.resources.animations[this.world.objectLayers[0][1]][0].length;
            target.state[45] = 4;
        } else {
            target.state[43] = (byte) this.world.resources.animations[this.world.objectLayers[0][0]][0].length;
            target.state[45] = 0;
        }

        // Only units with state[13] above 1 update the hero's enemyName, bossBarName and targetStats
        // fields.
        if (target.state[13] > 1) {
            String[] name = new String[]{""};
            DataReader.readCell(this.world.resources.unitData, target.unitRow, 0, 0, name, false);
            // Bits 4-9 of typeInfo select the display: 2 shows the enemy name for enemyShowTicks,
            // and 3 shows the boss bar with max hp[1] and current hp[0].
            if ((target.typeInfo >> 4 & 63) == 2) {
                this.world.hero.enemyNameTimer = this.world.hero.enemyShowTicks;
                target.flashTimer = this.world.hero.enemyShowTicks;
                this.world.hero.enemyName = name[0];
            }

            if ((target.typeInfo >> 4 & 63) == 3) {
                target.flashTimer = this.world.hero.bossShowTicks;
                this.world.hero.bossBarShown = true;
                this.world.hero.targetStats[0] = target.hp[1];
                this.world.hero.targetStats[1] = target.hp[0];
                this.world.hero.bossBarName = name[0];
            }

            this.world.hero.targetStats[2] = target.attrs[25];
            this.world.hero.targetStats[3] = target.state[13];
            this.world.hero.targetStats[4] = target.state[24];
        }

    }
}

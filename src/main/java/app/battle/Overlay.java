package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * The camera and the world painter. GameLevel.paint calls, in order: paintGround (tiles),
 * paintFadeOut / paintFadeIn (true while a fade covers the screen, so actors are skipped),
 * paintActors, paintTop (static objects, emotes and the timed screen tint) and, after the HUD,
 * paintEffects (the partly faded screen, the critical flash and the shake).
 */
public final class Overlay {
    /**
     * ARGB tint for each tintType while flashTimer runs: 4 and 6 are the skill flashes, the
     * rest are for scripts.
     */
    private static final int[] TINTS = { 0x80000000, 0x80FFFFFF, 0x80FF0000, 0x80FFFFFF, 0x80FFFFFF, 0x800000FF, 0x80FF0000, 0x80FFFF00 };
    /** Fade steps per painted frame; 40 is fully faded, so a fade takes ten frames. */
    private static final int FADE_STEP = 4;

    /** Frames left of the tintType tint; GameLevel.paint counts it down. */
    int flashTimer;
    byte tintType;
    /** A script's fade: while fadingOut is set fadeLevel climbs to 40 (black), then back to 0. */
    boolean fadingOut;
    int fadeLevel;
    /** Holds a finished fade-out in GameLevel's script wait; nothing sets it here. */
    boolean fadePaused;
    /** GameLevel.paint covers the screen in black while it is set. */
    boolean blackScreen;
    /** Frames left of the shake, and this frame's shift. */
    int shakeTime;
    int shakeX;
    int shakeY;
    /** Frames since Unit started tintType 3 (a critical hit) at 0. */
    int effectFrame;
    private GameLevel level;
    private short[] cell;
    private int[] tintRow;

    Overlay(GameLevel level) {
        this.level = level;
        this.cell = new short[2];
        this.tintRow = new int[DataReader.screenWidth];
    }

    /**
     * Readies the view for a newly entered level: no flash or shake, and the camera on the hero.
     */
    void init() {
        this.flashTimer = 0;
        this.tintType = 0;
        this.effectFrame = 0;
        this.shakeTime = 0;
        this.level.scrollView(this.level.hero.attrs[0], this.level.hero.attrs[1], false, true);
        this.level.dirtyFlags |= 0x3;
    }

    /**
     * Centres the view on the unit. A scroll changes which actors are in view, so the draw list is
     * rebuilt.
     */
    void follow(Unit unit) {
        if (this.level.scrollView(unit.attrs[0], unit.attrs[1], false, false)) {
            this.level.dirtyFlags |= 0x2;
        }
    }

    /**
     * Draws the tile of each cell in view: tile type t is frame t of the level's tileIds, drawn at
     * the cell centre. Type 0 has no tile. While shakeTime runs the world is drawn shifted;
     * GameLevel.paint shifts it back after paintTop.
     */
    void paintGround(Graphics graphics) {
        if (this.shakeTime > 0) {
            this.shakeX = this.level.randomInt(5) - 2;
            this.shakeY = this.level.randomInt(5) - 2;
            graphics.translate(this.shakeX, this.shakeY);
        }
        for (int row = this.level.viewBounds[3]; row < this.level.viewBounds[5]; ++row) {
            for (int col = this.level.viewBounds[2]; col < this.level.viewBounds[4]; ++col) {
                final int tileType = this.level.mapGrid[row][col] >> this.level.mapParams[1] & this.level.bitMasks[0];
                if (tileType > 0) {
                    this.level.mapToScreen(col, row, this.cell);
                    this.level.resources.draw(graphics, this.level.tileIds, this.cell[0] + this.level.viewBounds[6], this.cell[1] + this.level.viewBounds[7], tileType, -1, this.level.viewClip);
                }
            }
        }
    }

    /**
     * Draws the visible actors back to front, then every flying projectile.
     */
    void paintActors(Graphics graphics) {
        for (int i = 0; i < this.level.sortedActors.size(); ++i) {
            final Unit actor = (Unit)this.level.sortedActors.elementAt(i);
            actor.drawActor(graphics, this.level.viewClip);
            actor.drawOverlay(graphics, this.level.viewClip);
            actor.drawWeaponEffect(graphics);
        }
        for (int i = 0; i < this.level.effectManager.projectiles.size(); ++i) {
            ((SkillEffect)this.level.effectManager.projectiles.elementAt(i)).render(graphics, this.level.viewClip);
        }
    }

    /**
     * Draws what stands over the actors: the static objects (blockers), the emotes above the
     * actors' heads, and the tint of tintType while flashTimer runs.
     */
    void paintTop(Graphics graphics) {
        for (int i = 0; i < this.level.blockers.size(); ++i) {
            final Unit blocker = (Unit)this.level.blockers.elementAt(i);
            if (blocker.frames != null) {
                blocker.drawActor(graphics, this.level.viewClip);
            }
        }
        for (int i = 0; i < this.level.sortedActors.size(); ++i) {
            ((Unit)this.level.sortedActors.elementAt(i)).drawMarker(graphics);
        }
        if (this.flashTimer > 0) {
            this.tint(graphics, Overlay.TINTS[(this.tintType & 0xFF) % Overlay.TINTS.length]);
        }
    }

    /**
     * Drawn last, over the HUD: a fade in progress (black bands closing from the top and bottom in
     * proportion to fadeLevel), the white flash of a critical hit (hero.critFlash counts it down)
     * and the shake that a critical hit starts (tintType 3 from effectFrame 0).
     */
    void paintEffects(Graphics graphics) {
        if (this.fadeLevel > 0 && this.fadeLevel < 40) {
            final int band = DataReader.screenHeight * this.fadeLevel / 80;
            graphics.setColor(0);
            graphics.fillRect(0, 0, DataReader.screenWidth, band);
            graphics.fillRect(0, DataReader.screenHeight - band, DataReader.screenWidth, band);
        }
        if (this.level.hero.critFlash > 0) {
            this.tint(graphics, this.level.hero.critFlash * 12 << 24 | 0xFFFFFF);
            --this.level.hero.critFlash;
        }
        if (this.tintType == 3 && this.effectFrame == 0) {
            this.shakeTime = 6;
        }
        ++this.effectFrame;
        if (this.shakeTime > 0) {
            --this.shakeTime;
        }
    }

    /**
     * Fade-out: moves fadeLevel up to 40 while fadingOut is set. Returns true once the screen is
     * all black, so that actors are not drawn.
     */
    boolean paintFadeOut(Graphics graphics) {
        if (!this.fadingOut) {
            return false;
        }
        if (this.fadeLevel < 40) {
            this.fadeLevel = Math.min(this.fadeLevel + Overlay.FADE_STEP, 40);
        }
        return this.cover(graphics);
    }

    /**
     * Fade-in: once fadingOut is cleared, moves fadeLevel back down to 0. Returns true while the
     * screen is still all black.
     */
    boolean paintFadeIn(Graphics graphics) {
        if (this.fadingOut || this.fadeLevel == 0) {
            return false;
        }
        this.fadeLevel = Math.max(this.fadeLevel - Overlay.FADE_STEP, 0);
        return this.cover(graphics);
    }

    private boolean cover(Graphics graphics) {
        if (this.fadeLevel < 40) {
            return false;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
        return true;
    }

    /**
     * Blends an ARGB colour over the whole screen.
     */
    private void tint(Graphics graphics, int argb) {
        for (int i = 0; i < this.tintRow.length; ++i) {
            this.tintRow[i] = argb;
        }
        for (int y = 0; y < DataReader.screenHeight; ++y) {
            graphics.drawRGB(this.tintRow, 0, this.tintRow.length, 0, y, this.tintRow.length, 1, true);
        }
    }
}

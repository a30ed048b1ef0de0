/*
 * Runs one loaded battle map: enterLevel loads the map arrays through DataReader and builds actors
 * from the grid, updateFrame advances a tick-driven state machine, findMoveTarget resolves
 * collisions against actors and tile quarters, and paint draws the scene, HUD, minimap and menu
 * screens. The current game state is byte slot 0 of counters[1], read and written through
 * packedValue. updateFrame switches on that slot, while paint follows BaseScreen.currentPage,
 * which the screen states set. resetGame builds the hero, pet, script runner, effect manager and
 * the quest, shop and inventory tables, so it or an equivalent setup of hero and pet must come
 * before enterLevel. The remaining methods convert between cell and pixel coordinates, scroll the
 * view, build the minimap, and assemble purchase prompts and message bodies.
 */
package app.battle;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.PayConfig;

/**
 * One instance is reused across levels. enterLevel reloads the map arrays into it and rebuilds the
 * actor lists, so per-level state lives in fields that enterLevel resets.
 */
public final class GameLevel {
    /**
     * Shared data source: texts, animations, objectAttributes and the item, quest and shop tables.
     * loadLevel also fills this level's map arrays.
     */
    protected DataReader resources;
    /**
     * Draw list in ascending sortKey order, rebuilt whenever dirtyFlags bit 2 is set. Projectile
     * hit tests also scan it, so only visible actors can be hit.
     */
    protected Vector sortedActors;
    protected short[] tileIds;
    protected short[] tileFlags;
    /**
     * Map header as used here: [0] projection mode, [1] to [4] bit shifts for the tile type,
     * static index, actor index and actor parameter inside a mapGrid cell, [6] to [9] axis
     * coefficients for coordinate conversion, and [10] and [11] cell pixel size.
     */
    protected byte[] mapParams;
    /**
     * Cell size in pixels for collision and cell lookups. enterLevel derives it from mapParams, so
     * it is valid only after a load.
     */
    protected byte[] tileSize;
    /**
     * Masks paired with the mapParams shifts: [0] tile type, [1] static index, [2] actor index,
     * [3] actor parameter.
     */
    protected int[] bitMasks;
    /**
     * Indexed by tileType - 1, where tileType is always even. Bits 0 to 3 mark walled quarters in
     * the order top-left, top-right, bottom-right, bottom-left. Bits 4 to 9 and 10 to 15 hold push
     * turns biased by 31.
     */
    protected short[] tileInfo;
    /**
     * Layer 0 lists static object ids and layer 1 actor object ids. Grid cells store 1-based
     * indexes into these, and layer 1 entry 0 is the hero's object.
     */
    protected short[][] objectLayers;
    /**
     * Per script index, each message string holds dialogue lines separated by newlines. State 18
     * case 8 shows them one line at a time.
     */
    protected String[][] messageTexts;
    protected int[][] scriptRecords;
    /**
     * Packed cells indexed [row][col]. Each int carries the tile type, static index, actor index
     * and actor parameter at the mapParams shifts.
     */
    protected int[][] mapGrid;
    /**
     * Shared scratch and view data: [0] and [1] hold the result of stepAlong, mapToScreen and
     * screenToMap, [2] to [5] the visible cell range (the right and bottom ends exclusive), [6]
     * and [7] the pixel scroll offset, [8] and [9] the map pixel size, and [10] and [11] the map
     * size in columns and rows.
     */
    protected short[] viewBounds;
    /**
     * Bit 1 requests a scene repaint and bit 2 a rebuild of sortedActors. paint clears every bit
     * after a frame with no screen page open.
     */
    protected byte dirtyFlags;
    /**
     * Viewport rectangle as left, top, right and bottom. It starts as the full screen, and
     * scrollView centres the focus inside it.
     */
    protected short[] viewClip;
    private short[] savedClip;
    /**
     * updateFrame returns immediately while this is set. It starts true, resetGame clears it, and
     * a failed level load sets it again.
     */
    public boolean stopped;
    /**
     * One row of flags per level id, null until the level is first entered. A null row makes
     * scriptMode answer 7.
     */
    protected byte[][] scriptModes;
    /**
     * Indexed by quest region. resetGame fills it from questTable, and state 18 case 13 updates
     * the current count.
     */
    protected byte[][] taskStates;
    /**
     * [0] ticks processed, also bumped while states 12 and 13 wait; [1] four byte slots; [2] the
     * 16-bit slots, all accessed through packedValue.
     */
    protected int[] counters;
    /**
     * Nested script runners. State 18 drives only the top entry, and an empty stack ends script
     * mode.
     */
    protected Vector scriptStack;
    /**
     * The screen states create one screen at index 0 when the vector is empty and then drive
     * element 0. enterLevel empties it.
     */
    Vector screens;
    protected BattleState hero;
    protected Companion pet;
    protected Overlay overlay;
    /**
     * Interpreter that executes the runners on scriptStack and handles turns and camera steps.
     * initSubsystems creates it.
     */
    protected ScriptInterpreter scriptRunner;
    protected EffectManager effectManager;
    protected PathFinder pathFinder;
    /**
     * Static-layer actors of kind 50 or 40, built non-solid. The minimap and collision treat them
     * as walls and doors.
     */
    protected Vector blockers;
    /**
     * Actors from cells without a static object. Entries without frames act as triggers that
     * updateMonsters skips.
     */
    protected Vector monsters;
    private Random random;
    public boolean suspended;
    /**
     * Unit steps for directions 0 to 3: (0,1), (1,0), (0,-1) and (-1,0). stepAlong and the path
     * finder index it by facing.
     */
    static short[][] DIRECTIONS;
    /**
     * The camera position and the target that script steps pan between, at 8 units per call.
     */
    public short cameraX;
    public short cameraY;
    public short cameraTargetX;
    public short cameraTargetY;
    public Unit focusActor;
    public boolean focusTurnTaken;
    public int focusAction;
    /**
     * Script turn mode: state 18 case 9 advances one turn per tick until turnIndex reaches
     * turnLimit.
     */
    public int turnLimit;
    public int turnIndex;
    public boolean autoPlay;
    /**
     * Quest region that state 18 case 13 re-counts after the quest screen closes.
     */
    public int lastOfferedTask;
    /**
     * Dialogue cursor for state 18 case 8: messageIndex picks the message, msgType the display
     * style, and lineIndex the next line.
     */
    public int messageIndex;
    public int msgType;
    public int lineIndex;
    public int tickCount;
    /**
     * Lines of texts[8]. Entry 39 is compared with the banner list before a level name is queued.
     */
    public String[] hintTexts;
    /**
     * -1 until the first enterLevel. The value selects particle kinds and the levels that unfreeze
     * the hero.
     */
    protected byte levelId;
    protected byte lastScene;
    protected byte prevScene;
    protected long startTime;
    protected boolean scriptActionRunning;
    protected boolean cutscenePlaying;
    protected byte[] statusProcDurations;
    /**
     * Countdown set to 9 when a quest completes, unless one is already running.
     */
    protected byte cooldown;
    /**
     * -1 means no task is offered or accepted. States 12 and 13 keep the matching screen active
     * while these are not -1.
     */
    protected byte offeredTask;
    protected byte acceptedTask;
    protected boolean skipText;
    protected boolean textReady;
    /**
     * While set, paint skips the scene. Painting a menu screen clears it.
     */
    protected boolean hideView;
    /**
     * When set, the hero collides normally even in states 11 and 12, where it otherwise passes
     * through framed actors.
     */
    protected boolean hasKey;
    protected boolean holdLastFrame;
    /**
     * Flag per level id, set to 1 on entry for ids below 60 and cleared by resetGame.
     */
    protected byte[] visitedLevels;
    protected boolean saveNeeded;
    protected short objectiveId;
    /**
     * One flag per entry of achievementNames and achievementConditions, all 26 long.
     */
    protected byte[] achievementsReached;
    protected String[] achievementNames;
    protected String[] achievementConditions;
    protected short killCount;
    protected short bonus;
    protected short hpPotionsUsed;
    protected short mpPotionsUsed;
    protected byte effectTimer;
    protected byte effectKind;
    protected byte[] effectData;
    /**
     * Ticks left on the current effect. When it reaches 0, updateFrame clears effectTimer,
     * effectKind and effectData.
     */
    protected short effectCount;
    protected byte effectLevel;
    protected short[] spawnPos;
    protected byte[] spawnFlags;
    private Particle[] particles;
    /**
     * Auto-use thresholds in percent: [0] for hit points, [1] for attrs[4] against attrs[6].
     */
    protected byte[] alertLevels;
    protected byte[] scriptCounters;
    protected boolean testPassed;
    protected int countdownTicks;
    protected boolean countdownShown;
    /**
     * Pairs of payload and int[] {y, colour}. While the frame is dirty, y grows by 1 per tick and
     * nothing here removes them.
     */
    protected Vector floatingTexts;
    /**
     * Level-name banner pairs. paintHud draws only the first pair.
     */
    private Vector messages;
    protected boolean bannersHidden;
    protected boolean heroMessagesHidden;
    /**
     * Code-input state for game state 19: the expected key codes, their count, the outcome
     * selector, the ticks left and the next key expected.
     */
    private byte[] codeSequence;
    private byte codeLength;
    private byte codeState;
    private short codeTimer;
    private byte codeIndex;
    private Image mapImage;
    private Image mapImageLarge;
    private Graphics mapGraphics;
    private Graphics mapGraphicsLarge;
    /**
     * 0 hides the minimap, 1 shows the small image and any other value the large one.
     */
    public int mapMode;
    private int mapOffsetX;
    private int mapOffsetY;
    private int mapWidth;
    private int mapHeight;
    private int mapPixelW;
    private int mapPixelH;
    /**
     * Pixels per cell times two in the small minimap: 4, 2 or 1, picked from the map size by
     * buildMinimap.
     */
    int cellScale;
    /**
     * 1 for the small minimap and 2 for the large, so markers scale with the image being drawn.
     */
    int cellZoom;

    public GameLevel(final DataReader resources, final int levelCount) {
        this.tileSize = new byte[] { 16, 16 };
        // All bits set, so the first processed tick rebuilds the draw list and the first paint
        // draws the scene.
        this.dirtyFlags = 127;
        this.stopped = true;
        this.taskStates = new byte[50][5];
        this.counters = new int[3];
        this.scriptStack = new Vector();
        this.screens = new Vector();
        this.random = new Random();
        this.suspended = false;
        this.levelId = -1;
        this.statusProcDurations = new byte[] { 40, 15, 20 };
        this.offeredTask = -1;
        this.acceptedTask = -1;
        this.skipText = false;
        this.textReady = false;
        this.hideView = false;
        this.hasKey = false;
        this.achievementNames = new String[] { "\u5c0f\u8bd5\u8eab\u624b", "\u4e07\u592b\u957f", "\u91d1\u5b50\u72c2\u4eba",
                "\u5bb6\u8d22\u4e07\u8d2f", "????????", "????????", "????????", "????????", "????????", "????????",
                "????????", "????????", "????????", "????????", "????????", "????????", "????????", "????????", "????????",
                "????????", "????????", "????????", "????????", "????????", "????????", "????????" };
        this.achievementConditions = new String[] { "\u6740\u6b7b50\u4e2a\u654c\u5175", "\u6740\u6b7b250\u4e2a\u654c\u5175",
                "\u6536\u96c61\u4e07\u91d1\u94b1", "\u6536\u96c65\u4e07\u91d1\u94b1", "????????", "????????", "????????",
                "????????", "????????", "????????", "????????", "????????", "????????", "????????", "????????", "????????",
                "????????", "????????", "????????", "????????", "????????", "????????", "????????", "????????", "????????",
                "????????" };
        this.spawnPos = new short[] { -1, -1 };
        this.spawnFlags = new byte[] { -1, -1 };
        this.alertLevels = new byte[] { 50, 50 };
        this.scriptCounters = new byte[31];
        this.testPassed = false;
        this.countdownTicks = 0;
        this.countdownShown = false;
        this.floatingTexts = new Vector();
        this.messages = new Vector();
        this.bannersHidden = false;
        this.heroMessagesHidden = false;
        this.mapMode = 0;
        this.cellScale = 2;
        this.cellZoom = 1;
        this.resources = resources;
        this.viewBounds = new short[12];
        this.objectLayers = new short[2][];
        this.viewClip = new short[4];
        this.viewClip[0] = 0;
        this.viewClip[1] = 0;
        this.viewClip[2] = DataReader.screenWidth;
        this.viewClip[3] = DataReader.screenHeight;
        this.savedClip = new short[4];
        this.savedClip[0] = 0;
        this.savedClip[1] = 0;
        this.savedClip[2] = DataReader.screenWidth;
        this.savedClip[3] = DataReader.screenHeight;
        // One row per level, so level ids must stay below levelCount.
        this.scriptModes = new byte[levelCount][];
        this.blockers = new Vector();
        this.monsters = new Vector();
        this.sortedActors = new Vector();
        // hintTexts keeps the split lines, and texts[8] is dropped afterwards to free the source
        // string.
        this.hintTexts = DataReader.split(this.resources.texts[8], '\n');
        this.resources.texts[8] = null;
        // Seeded from the clock, so particle choices and code sequences differ between runs.
        this.random.setSeed(System.currentTimeMillis());
        this.visitedLevels = new byte[60];
        this.achievementsReached = new byte[26];
    }

    /**
     * Loads the level and places the hero and companion at (startColumn, startY) facing the given
     * direction. A negative startColumn keeps their position and swaps only frames and attributes. When
     * keepActors is false, actors are rebuilt from the map; when true, the existing lists are kept. Returns
     * false and stops the game if loading fails.
     */
    public final boolean enterLevel(final int level, final int startColumn, final int startY, final int facing, final boolean keepActors) {
        // needsInit is cleared before resetState runs, so the reset happens only once for each
        // request.
        if (this.hero.needsInit) {
            this.hero.needsInit = false;
            this.hero.resetState();
        }
        this.resources.keyState = 0;
        // On every entry, hero slots 75 and 22 are restored from slots 31 and 32.
        this.hero.state[75] = this.hero.state[31];
        this.hero.state[22] = this.hero.state[32];
        this.hero.invincibilityTimer = 0;
        // Pending hero texts, banners and floating texts are dropped so nothing from the previous
        // level keeps animating.
        this.hero.messages.removeAllElements();
        this.messages.removeAllElements();
        this.floatingTexts.removeAllElements();
        this.levelId = (byte)level;
        // Entering level 7, 10, 22 or 26 lifts the frozen state, so the hero is placed with action
        // 0 below.
        if (this.levelId == 7 || this.levelId == 10 || this.levelId == 22 || this.levelId == 26) {
            EffectManager.heroFrozen = false;
        }
        int particleKind = 0;
        this.particles = null;
        // Levels 2 to 4, 13 to 15 and 18 get particle kind 2 on 30 of 100 draws. Levels 20 to 22
        // and 26 to 28 get kind 1 on 50 of 100. updateFrame recomputes the kind from levelId each
        // tick, so these level ranges must stay the same in both places.
        if (((this.levelId >= 2 && this.levelId <= 4) || (this.levelId >= 13 && this.levelId <= 15) || this.levelId == 18) && this.randomInt(100) < 30) {
            particleKind = 2;
        }
        if (((this.levelId >= 20 && this.levelId <= 22) || (this.levelId >= 26 && this.levelId <= 28)) && this.randomInt(100) < 50) {
            particleKind = 1;
        }
        if (particleKind > 0) {
            // Only kinds 1 and 2 reach this switch from the checks above, and both allocate 100
            // particles.
            switch (particleKind) {
                case 1:
                case 2:
                case 3: {
                    this.particles = new Particle[100];
                    break;
                }
                case 4: {
                    this.particles = new Particle[5];
                    break;
                }
                case 5: {
                    this.particles = new Particle[1];
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < this.particles.length; ++i) {
                this.particles[i] = new Particle(16, 2, this, particleKind);
            }
        }
        // On failure, texts[10] is formatted with the level number and shown, and the level is
        // stopped so updateFrame idles.
        if (!this.resources.loadLevel(level, this, true)) {
            final String[] args = { new StringBuffer().append(level).toString() };
            ChoiceDialog.get(this).show(DataReader.formatText(this.resources.texts[10], args), null, 0);
            this.stopped = true;
            return false;
        }
        System.gc();
        // Modes 2 to 4 scale the cell width to a 24-based collision size. In mode 2 a width of 44
        // gives 44 * 24 / 44 = 24, and in mode 4 a width of 33 also gives 24. Mode 5 uses the
        // width for both axes, and other modes take width and height as stored.
        switch (this.mapParams[0]) {
            case 2: {
                this.tileSize[0] = (this.tileSize[1] = (byte)(this.mapParams[10] * 24 / 44));
                break;
            }
            case 3: {
                this.tileSize[0] = (this.tileSize[1] = (byte)(this.mapParams[10] * 24 / 42));
                break;
            }
            case 4: {
                this.tileSize[0] = (this.tileSize[1] = (byte)(this.mapParams[10] * 24 / 33));
                break;
            }
            case 5: {
                this.tileSize[0] = (this.tileSize[1] = this.mapParams[10]);
                break;
            }
            default: {
                this.tileSize[0] = this.mapParams[10];
                this.tileSize[1] = this.mapParams[11];
                break;
            }
        }
        // Slot 2 now holds the level id that scriptMode uses for a negative level. The 16-bit
        // slots in counters[2] are cleared next.
        this.packedValue(2, level, true);
        this.counters[2] = 0;
        // The hero's object is the first actor-layer entry. With an empty layer, the hero keeps
        // its previous frames.
        if (this.objectLayers[1].length > 0) {
            final short heroObject = this.objectLayers[1][0];
            if (startColumn >= 0) {
                this.hero.place(startColumn, startY, this.resources.animations[heroObject], this.resources.objectAttributes[heroObject], 0, heroObject);
                // A frozen hero starts in action 12 instead of action 0.
                if (!EffectManager.heroFrozen) {
                    this.hero.setAction(facing, facing, 0);
                }
                else {
                    this.hero.setAction(facing, facing, 12);
                }
            }
            else {
                this.hero.frames = this.resources.animations[heroObject];
                this.hero.typeInfo = this.resources.objectAttributes[heroObject];
            }
        }
        // A positive petUnitType means the hero owns a pet. state[40] is cleared before the pet is
        // placed.
        if (this.hero.petUnitType > 0) {
            this.pet.state[40] = 0;
            int companionSlot = 0;
            // The pet uses the first layer-1 object whose kind equals hero.petUnitType, or slot
            // 0 when none matches.
            for (int j = 0; j < this.objectLayers[1].length; ++j) {
                final short object = this.objectLayers[1][j];
                if ((this.resources.objectAttributes[object] >> 4 & 0x3F) == this.hero.petUnitType) {
                    companionSlot = j;
                    break;
                }
            }
            final short companionObject = this.objectLayers[1][companionSlot];
            final int attributes = this.resources.objectAttributes[companionObject];
            final short[][] frames = this.resources.animations[companionObject];
            if (startColumn >= 0) {
                this.pet.place(startColumn, startY, frames, attributes, 0, companionObject);
                // A pet placed for the first time gets its stats now that it has frames.
                if (this.pet.hp[1] == 0) {
                    this.pet.init();
                }
                this.pet.setAction(facing, facing, 0);
            }
            else {
                this.pet.frames = this.resources.animations[companionObject];
                this.pet.typeInfo = this.resources.objectAttributes[companionObject];
            }
        }
        // With keepActors true, the lists and scriptModes stay as they were, so actors keep
        // positions and states from the last visit.
        if (!keepActors) {
            this.blockers.removeAllElements();
            this.monsters.removeAllElements();
            // A first visit fills the row with 1 and enters state 2, which runs scripts 0 and 1. A
            // revisit enters state 1, which runs only script 1. Both then fall through to state
            // 16.
            if (this.scriptModes[level] == null) {
                this.scriptModes[level] = new byte[this.scriptRecords.length + 1];
                for (int k = 0; k < this.scriptModes[level].length; ++k) {
                    this.scriptModes[level][k] = 1;
                }
                this.packedValue(0, 2, true);
            }
            else {
                this.packedValue(0, 1, true);
            }
            // Each cell is decoded by shift and mask. For example, with mapParams[3] = 8 and
            // bitMasks[2] = 0xFF, a cell value of 0x0305 gives actor index 3, which is then looked
            // up as objectLayers[1][2].
            for (int row = 0; row < this.mapGrid.length; ++row) {
                for (int col = 0; col < this.mapGrid[row].length; ++col) {
                    int staticIndex = this.mapGrid[row][col] >> this.mapParams[2] & this.bitMasks[1];
                    int actorIndex = this.mapGrid[row][col] >> this.mapParams[3] & this.bitMasks[2];
                    final int actorParam = this.mapGrid[row][col] >> this.mapParams[4] & this.bitMasks[3];
                    if (actorIndex > 0 || actorParam > 0 || staticIndex > 0) {
                        int attributes = 0;
                        short[][] frames = null;
                        boolean solid = true;
                        // When a cell has both a static and an actor object, the static object's
                        // attributes and frames replace the actor's.
                        if (actorIndex > 0) {
                            actorIndex = this.objectLayers[1][actorIndex - 1];
                            attributes = this.resources.objectAttributes[actorIndex];
                            frames = this.resources.animations[actorIndex];
                        }
                        if (staticIndex > 0) {
                            staticIndex = this.objectLayers[0][staticIndex - 1];
                            attributes = this.resources.objectAttributes[staticIndex];
                            frames = this.resources.animations[staticIndex];
                        }
                        // Kind is bits 4 to 9 of the attributes. Cells without frames
                        // (parameter-only triggers) and kinds 50 and 40 are built non-solid.
                        if (frames == null || (attributes >> 4 & 0x3F) == 50 || (attributes >> 4 & 0x3F) == 40) {
                            solid = false;
                        }
                        final Unit actor = new Unit(this);
                        actor.allocate(solid);
                        actor.place(col, row, frames, attributes, actorParam, actorIndex);
                        // Static objects of kind 50 or 40 become blockers with state[7] cleared.
                        // Cells with a static object of another kind are not added to either list.
                        // Cells without a static object go to monsters.
                        if (staticIndex > 0) {
                            if ((attributes >> 4 & 0x3F) == 50 || (attributes >> 4 & 0x3F) == 40) {
                                actor.state[7] = 0;
                                this.blockers.addElement(actor);
                            }
                        }
                        else {
                            this.monsters.addElement(actor);
                        }
                    }
                }
            }
        }
        // Runs after the actor rebuild because the minimap draws the kind-40 blockers.
        this.buildMinimap();
        // Level 136 returns here without the overlay, screens, banner or path finder setup.
        if (this.levelId != 136) {
            if (this.overlay == null) {
                this.overlay = new Overlay(this);
            }
            this.overlay.init();
            this.screens.removeAllElements();
            BaseScreen.currentPage = -1;
            this.hero.hitCombo = 0;
            this.hero.bossBarShown = false;
            this.cutscenePlaying = false;
            this.scriptActionRunning = false;
            this.cooldown = 0;
            this.hero.unlockSkill(level);
            this.effectManager.drops.removeAllElements();
            // The projectile pool is replaced on every entry, so no shot survives a level change.
            this.effectManager.projectiles = new Vector(20);
            for (int i = 0; i < 10; ++i) {
                this.effectManager.projectiles.addElement(new SkillEffect(this));
            }
            this.bannersHidden = false;
            final String levelName = DataReader.lineAt(this.resources.texts[7], this.levelId);
            // The level name is queued unless the second-to-last banner payload equals
            // hintTexts[39]. Each pair starts one lineHeight lower than the one before. With an
            // empty list and a 320-pixel screen, the first banner starts at y = 290 in white
            // (16777215).
            if (this.messages.size() <= 1 || !this.hintTexts[39].equals(this.messages.elementAt(this.messages.size() - 2).toString())) {
                final int[] banner = { DataReader.screenHeight - 30 + this.messages.size() / 2 * this.resources.lineHeight, 16777215 };
                this.messages.addElement(levelName);
                this.messages.addElement(banner);
            }
            if (this.levelId < this.visitedLevels.length) {
                this.visitedLevels[this.levelId] = 1;
            }
            // The path finder covers the whole grid: width is the column count of row 0 and height
            // is the row count.
            this.pathFinder = new PathFinder(this, (short)0, (short)0, (short)0, (short)0, GameLevel.DIRECTIONS, this.mapGrid[0].length, this.mapGrid.length);
            this.pathFinder.setMap(this.mapGrid);
            return true;
        }
        return true;
    }

    /**
     * Returns what blocks a bounding box centred at pixel (x, y). The mover itself is returned for
     * the map edge or a wall, another unit for contact, and null when the spot is free.
     * Projectiles use their own box from extra. Bit 1 of mode enables actor checks and bit 2
     * enables tile checks.
     */
    final Unit findMoveTarget(final int x, final int y, final int dx, final int dy, final Unit mover, final boolean b, final SkillEffect projectile, final int mode) {
        byte left;
        byte top;
        byte right;
        byte bottom;
        if (projectile != null) {
            left = projectile.extra[0];
            top = projectile.extra[1];
            right = projectile.extra[2];
            bottom = projectile.extra[3];
        }
        else {
            left = mover.offsets[0];
            top = mover.offsets[1];
            right = mover.offsets[2];
            bottom = mover.offsets[3];
        }
        // The box edges are the position plus the signed offsets, so the offsets for left and top
        // are normally negative.
        final short[] box = { (short)(x + left), (short)(y + top), (short)(x + right), (short)(y + bottom) };
        final int cellX = x / this.tileSize[0];
        final int cellY = y / this.tileSize[1];
        if (projectile != null) {
            // Any part of the box outside the map counts as blocked by returning the mover.
            if (box[0] < 0 || box[1] < 0 || box[2] >= this.viewBounds[10] * this.tileSize[0] || box[3] >= this.viewBounds[11] * this.tileSize[1]) {
                return mover;
            }
            // A projectile with state[12] == 1 hits actors other than the hero. Every other
            // projectile hits only the hero.
            if (projectile.state[12] != 1 && this.hero.isInside(box)) {
                return this.hero;
            }
            if (projectile.state[12] == 1) {
                for (int i = 0; i < this.sortedActors.size(); ++i) {
                    final Unit other = (Unit)this.sortedActors.elementAt(i);
                    if (other.onScreen && other != this.hero && other.isInside(box) && other.frames != null) {
                        return other;
                    }
                }
            }
        }
        else {
            if (box[0] < 0 || box[1] < 0 || box[2] >= this.viewBounds[10] * this.tileSize[0] || box[3] >= this.viewBounds[11] * this.tileSize[1]) {
                return mover;
            }
            if ((mode & 0x1) != 0x0) {
                // A non-hero mover is blocked by the hero, by any kind-49 monster and by any
                // blocker. All three cases are reported as the hero, so callers see one kind of
                // obstacle.
                if (mover != this.hero) {
                    if (this.hero.isInside(box)) {
                        return this.hero;
                    }
                    for (int j = 0; j < this.monsters.size(); ++j) {
                        final Unit monster = (Unit)this.monsters.elementAt(j);
                        if ((monster.typeInfo >> 4 & 0x3F) == 49 && monster.isInside(box)) {
                            return this.hero;
                        }
                    }
                    for (int k = 0; k < this.blockers.size(); ++k) {
                        if (((Unit)this.blockers.elementAt(k)).isInside(box)) {
                            return this.hero;
                        }
                    }
                }
                // Monsters are tested before blockers, and the first overlap decides the result.
                if (mover == this.hero) {
                    for (int l = 0; l < this.monsters.size(); ++l) {
                        final Unit monster = (Unit)this.monsters.elementAt(l);
                        if (monster.onScreen && monster != this.hero && monster.isInside(box)) {
                            if (monster.frames != null) {
                                // While state[10] is 11 or 12, the hero passes through framed
                                // actors unless hasKey is set.
                                if ((mover.state[10] != 11 && mover.state[10] != 12) || this.hasKey) {
                                    return monster;
                                }
                                return null;
                            }
                            // Actors without frames act as triggers. They block only when
                            // state[10] is 2 or more and not 11, 12 or 17. Otherwise contact
                            // clears state[42]. With flag 4 set, contact also queues a kind-4
                            // script for state[8] and switches to state 18, resuming in state 4.
                            if (mover.state[10] >= 2 && mover.state[10] != 11 && mover.state[10] != 12 && mover.state[10] != 17) {
                                return monster;
                            }
                            mover.state[42] = 0;
                            if (monster.hasTrigger(4)) {
                                this.scriptStack.addElement(new ScriptInterpreter(monster.state[8], 4, this.scriptMode(-1, monster.state[8], 0, false), monster));
                                this.resources.resumeState = 4;
                                this.packedValue(0, 18, true);
                                return monster;
                            }
                        }
                    }
                    for (int n = 0; n < this.blockers.size(); ++n) {
                        final Unit blocker = (Unit)this.blockers.elementAt(n);
                        if (blocker.isInside(box)) {
                            if (blocker.frames != null) {
                                // Kind-50 blockers stop the hero even while state[10] is 11 or 12.
                                if ((mover.state[10] != 11 && mover.state[10] != 12) || this.hasKey || (blocker.typeInfo >> 4 & 0x3F) == 50) {
                                    return blocker;
                                }
                                return null;
                            }
                            if (mover.state[10] >= 2 && mover.state[10] != 11 && mover.state[10] != 12) {
                                return blocker;
                            }
                            mover.state[42] = 0;
                            if (blocker.hasTrigger(4)) {
                                this.scriptStack.addElement(new ScriptInterpreter(blocker.state[8], 4, this.scriptMode(-1, blocker.state[8], 0, false), blocker));
                                this.resources.resumeState = 4;
                                this.packedValue(0, 18, true);
                                return blocker;
                            }
                        }
                    }
                    // Moving the hero also collects drops whose 14-pixel box (drop position ±7)
                    // overlaps it. A drop is removed only when addItem accepts it.
                    for (int n = 0; n < this.effectManager.drops.size(); ++n) {
                        final short[] drop = (short[])this.effectManager.drops.elementAt(n);
                        final short[] pickupBox = { (short)(drop[1] - 7), (short)(drop[2] - 7), (short)(drop[1] + 7), (short)(drop[2] + 7) };
                        if (this.hero.isInside(pickupBox) && mover.state[10] != 11 && mover.state[10] != 12 && this.hero.addItem(drop[0], drop[3], drop[4], true)) {
                            this.effectManager.drops.removeElementAt(n);
                        }
                    }
                }
            }
        }
        // Tile checks are skipped entirely in states 11 and 12 unless hasKey is set, and kind-47
        // movers ignore tiles.
        if ((mode & 0x2) != 0x0) {
            if ((mover.state[10] != 11 && mover.state[10] != 12) || this.hasKey) {
                if ((mover.typeInfo >> 4 & 0x3F) == 47) {
                    return null;
                }
                // The 2x2 block of cells to test is chosen by the side of the cell centre the
                // point lies on. With a tile size of 24, x = 30 sits in cell 1 left of centre 36,
                // so cells 0 and 1 are tested from tileLeft 0. With x = 40, cells 1 and 2 are
                // tested from tileLeft 24.
                final byte halfW = (byte)(this.tileSize[0] >> 1);
                final byte halfH = (byte)(this.tileSize[1] >> 1);
                final int offsetX = x - (cellX * this.tileSize[0] + halfW);
                final int offsetY = y - (cellY * this.tileSize[1] + halfH);
                int startCol = -1;
                int startRow = -1;
                int tileLeft = (cellX - 1) * this.tileSize[0];
                int tileTop = (cellY - 1) * this.tileSize[1];
                if (offsetX > 0) {
                    ++startCol;
                    tileLeft += this.tileSize[0];
                }
                if (offsetY > 0) {
                    ++startRow;
                    tileTop += this.tileSize[1];
                }
                // top-left corners of the four quarters of a tile
                final byte[][] quarters = { new byte[2], { halfW, 0 }, { halfW, halfH }, { 0, halfH } };
                for (int row = 0; row < 2; ++row) {
                    for (int col = 0; col < 2; ++col) {
                        final int tileX = cellX + startCol + col;
                        final int tileY = cellY + startRow + row;
                        // Cells outside the map are skipped here, since the edge test above has
                        // already handled boxes leaving the map.
                        if (tileX >= 0 && tileX < this.viewBounds[10] && tileY >= 0 && tileY < this.viewBounds[11]) {
                            final short[] tileBox = new short[4];
                            tileBox[0] = (short)(tileLeft + col * this.tileSize[0]);
                            tileBox[1] = (short)tileTop;
                            tileBox[2] = (short)(tileBox[0] + this.tileSize[0]);
                            tileBox[3] = (short)(tileBox[1] + this.tileSize[1]);
                            if (DataReader.intersects(box, tileBox)) {
                                // The tile type is doubled, so type 0 becomes 0 and counts as
                                // solid. All four quarter bits set (0xF) also block without the
                                // quarter test.
                                final int tileType = (this.mapGrid[tileY][tileX] >> this.mapParams[1] & this.bitMasks[0]) << 1;
                                if (tileType < 2) {
                                    return mover;
                                }
                                if ((this.tileInfo[tileType - 1] & 0xF) == 0xF) {
                                    return mover;
                                }
                                // Each walled quarter is shrunk by 2 pixels on every side before
                                // the overlap test. With a 24-pixel tile, each quarter box is 12 -
                                // 4 = 8 pixels wide, so movers can brush past corners.
                                if ((this.tileInfo[tileType - 1] & 0xF) != 0x0) {
                                    for (int quarter = 0; quarter < 4; ++quarter) {
                                        if ((this.tileInfo[tileType - 1] >> quarter & 0x1) != 0x0) {
                                            final short[] quarterBox = new short[4];
                                            quarterBox[0] = (short)(tileLeft + col * this.tileSize[0] + quarters[quarter][0] + 2);
                                            quarterBox[1] = (short)(tileTop + quarters[quarter][1] + 2);
                                            quarterBox[2] = (short)(quarterBox[0] + halfW - 4);
                                            quarterBox[3] = (short)(quarterBox[1] + halfH - 4);
                                            if (DataReader.intersects(box, quarterBox)) {
                                                // For a mover with state[13] == 1, the wall can turn
                                                // it by setting hero.pushDirection. An even facing
                                                // uses the turn stored at bits 4 to 9 and an odd
                                                // facing the one at bits 10 to 15, minus 31. Facing
                                                // 2 with a stored 32 gives (2 + 1) % 4 = 3, and
                                                // facing 0 with a stored 30 gives -1, which is
                                                // corrected to 3.
                                                if (mover.state[13] == 1 && projectile == null) {
                                                    final int turnEven = (this.tileInfo[tileType - 1] >> 4 & 0x3F) - 31;
                                                    final int turnOdd = (this.tileInfo[tileType - 1] >> 10 & 0x3F) - 31;
                                                    if (turnEven != 0 || turnOdd != 0) {
                                                        if (mover.state[9] % 2 == 0) {
                                                            this.hero.pushDirection = (byte)((mover.state[9] + turnEven) % 4);
                                                        }
                                                        else {
                                                            this.hero.pushDirection = (byte)((mover.state[9] + turnOdd) % 4);
                                                        }
                                                        if (this.hero.pushDirection < 0) {
                                                            this.hero.pushDirection += 4;
                                                        }
                                                    }
                                                }
                                                return mover;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Moves to the next row of the 2x2 block. tileLeft stays put because the
                    // column offset is added per cell.
                    tileTop += this.tileSize[1];
                }
                return null;
            }
            return null;
        }
        else {
            return null;
        }
    }

    /**
     * Projects a step of distance units in a facing through the map's axis coefficients, scaled by
     * mapParams[11], into viewBounds[0] and [1]. With [6] = [8] = [11] = 16 and [7] = [9] = 0,
     * direction 1 at distance 5 from (x, y) gives (x + 5, y). The returned array is the shared
     * viewBounds, so it must be read before the next conversion call.
     */
    final short[] stepAlong(final int x, final int y, final int distance, final int direction) {
        final int stepX = distance * GameLevel.DIRECTIONS[direction][0];
        final int stepY = distance * GameLevel.DIRECTIONS[direction][1];
        final int offsetX = stepX * this.mapParams[6] / this.mapParams[11] + stepY * this.mapParams[9] / this.mapParams[11];
        final int offsetY = stepY * this.mapParams[8] / this.mapParams[11] + -stepX * this.mapParams[7] / this.mapParams[11];
        this.viewBounds[0] = (short)(x + offsetX);
        this.viewBounds[1] = (short)(y + offsetY);
        return this.viewBounds;
    }

    /**
     * Converts a cell to the pixel centre of that cell. The [7] term counts columns from the right
     * edge (viewBounds[10] - col - 1). With [6] = [8] = 16, [7] = [9] = 0 and a 16-pixel cell,
     * cell (2, 3) maps to (40, 56). Mode 5 shifts x by another half cell.
     */
    final short[] mapToScreen(final int col, final int row, short[] out) {
        if (out == null) {
            out = this.viewBounds;
        }
        out[0] = (short)(this.mapParams[6] * col + this.mapParams[9] * row);
        out[1] = (short)(this.mapParams[8] * row + this.mapParams[7] * (this.viewBounds[10] - col - 1));
        if (this.mapParams[0] == 5) {
            out[0] += this.mapParams[10] >> 1;
        }
        out[0] += this.mapParams[10] >> 1;
        out[1] += this.mapParams[11] >> 1;
        return out;
    }

    /**
     * Inverts the axis transform of mapToScreen and always returns viewBounds. When inCells is false,
     * both numerators are first multiplied by tileSize. When inCells is true, a negative numerator
     * yields -1 instead of truncating toward zero into cell 0.
     */
    final short[] screenToMap(int x, final int y, final short[] array, final boolean inCells) {
        final short[] result = this.viewBounds;
        // With the square parameters from the mapToScreen example, (40, 56) gives 16 * 56 = 896,
        // and 896 / 256 = row 3. The column numerator 16 * 40 = 640 gives 640 / 256 = column 2,
        // inverting that example.
        int rowValue = this.mapParams[7] * x + this.mapParams[6] * y - this.viewBounds[10] * this.mapParams[7] * this.mapParams[6];
        if (!inCells) {
            rowValue *= this.tileSize[1];
        }
        if (rowValue < 0 && inCells) {
            result[1] = -1;
        }
        else {
            result[1] = (short)(rowValue / (this.mapParams[7] * this.mapParams[9] + this.mapParams[6] * this.mapParams[8]));
        }
        if (this.mapParams[0] == 5) {
            x -= this.mapParams[10] >> 1;
        }
        int colValue = this.mapParams[8] * x - this.mapParams[9] * y + this.mapParams[9] * this.mapParams[7] * this.viewBounds[10];
        if (!inCells) {
            colValue *= this.tileSize[0];
        }
        if (colValue < 0 && inCells) {
            result[0] = -1;
        }
        else {
            result[0] = (short)(colValue / (this.mapParams[6] * this.mapParams[8] + this.mapParams[9] * this.mapParams[7]));
        }
        return result;
    }

    /**
     * Centres the viewport on the focus pixel and clamps it so the map never leaves a gap. With a
     * 240-pixel-wide clip and focus x = 100, the offset 120 - 100 = 20 is clamped to the clip's
     * left edge 0. Returns false when nothing moved and force is not set, so callers can skip
     * redrawing.
     */
    final boolean scrollView(final int focusX, final int focusY, final boolean b, final boolean force) {
        final short oldX = this.viewBounds[6];
        final short oldY = this.viewBounds[7];
        this.viewBounds[6] = (short)((this.viewClip[2] + this.viewClip[0] >> 1) - focusX);
        if (this.viewBounds[6] > this.viewClip[0]) {
            this.viewBounds[6] = this.viewClip[0];
        }
        if (this.viewClip[2] - this.viewBounds[6] > this.viewBounds[8]) {
            this.viewBounds[6] = (short)(this.viewClip[2] - this.viewBounds[8]);
        }
        this.viewBounds[7] = (short)((this.viewClip[3] + this.viewClip[1] >> 1) - focusY);
        if (this.viewBounds[7] > this.viewClip[1]) {
            this.viewBounds[7] = this.viewClip[1];
        }
        if (this.viewClip[3] - this.viewBounds[7] > this.viewBounds[9]) {
            this.viewBounds[7] = (short)(this.viewClip[3] - this.viewBounds[9]);
        }
        if (!force && oldX == this.viewBounds[6] && oldY == this.viewBounds[7]) {
            return false;
        }
        if (this.mapParams[0] < 2) {
            // Flat modes (below 2) recompute the visible cell range from the offset, rounding the
            // far edge up. With offset -50, 16-pixel cells and a clip of 0 to 240, columns 3 to 19
            // are visible. Other modes treat the whole map as visible.
            this.viewBounds[2] = (short)((this.viewClip[0] - this.viewBounds[6]) / this.mapParams[10]);
            this.viewBounds[4] = (short)((this.viewClip[2] - this.viewBounds[6] + this.mapParams[10] - 1) / this.mapParams[10]);
            this.viewBounds[3] = (short)((this.viewClip[1] - this.viewBounds[7]) / this.mapParams[11]);
            this.viewBounds[5] = (short)((this.viewClip[3] - this.viewBounds[7] + this.mapParams[11] - 1) / this.mapParams[11]);
            if (this.viewBounds[2] < 0) {
                this.viewBounds[2] = 0;
            }
            if (this.viewBounds[3] < 0) {
                this.viewBounds[3] = 0;
            }
            if (this.viewBounds[5] > this.viewBounds[11]) {
                this.viewBounds[5] = this.viewBounds[11];
            }
            if (this.viewBounds[4] > this.viewBounds[10]) {
                this.viewBounds[4] = this.viewBounds[10];
            }
        }
        else {
            this.viewBounds[3] = 0;
            this.viewBounds[2] = 0;
            this.viewBounds[4] = this.viewBounds[10];
            this.viewBounds[5] = this.viewBounds[11];
        }
        // Any successful scroll requests a repaint.
        this.dirtyFlags |= 0x1;
        return true;
    }

    // Inserts a visible actor into the draw list, kept sorted by depth.
    public final boolean addVisibleActor(final Unit actor) {
        // Actors off the viewport or without frames are left out, so hidden actors are neither
        // drawn nor hit by projectiles.
        if (!actor.updateVisible(this.viewClip) || actor.frames == null) {
            return false;
        }
        if (this.sortedActors.size() == 0) {
            this.sortedActors.addElement(actor);
            return true;
        }
        final int depth = actor.sortKey(this.mapParams[0]);
        int low = 0;
        int high = this.sortedActors.size() - 1;
        int middle = (low + high) / 2;
        // The front and back cases are checked first, so most inserts avoid the search.
        if (depth <= ((Unit)this.sortedActors.elementAt(0)).sortKey(this.mapParams[0])) {
            this.sortedActors.insertElementAt(actor, 0);
            return true;
        }
        if (depth >= ((Unit)this.sortedActors.elementAt(high)).sortKey(this.mapParams[0])) {
            this.sortedActors.insertElementAt(actor, high + 1);
            return true;
        }
        // Binary search keeping low's key at or below depth and high's key above it. Equal depths
        // insert after the match. For keys 10, 20, 30 and depth 25: middle 1 (20) sets low to 1,
        // the loop ends, and the actor goes in at index 2.
        while (high - low > 1) {
            final int middleDepth = ((Unit)this.sortedActors.elementAt(middle)).sortKey(this.mapParams[0]);
            if (depth == middleDepth) {
                low = middle;
                break;
            }
            if (depth > middleDepth) {
                low = middle;
            }
            else {
                high = middle;
            }
            middle = (low + high) / 2;
        }
        this.sortedActors.insertElementAt(actor, low + 1);
        return true;
    }

    /**
     * Stops at the first monster whose update returns true, so the remaining monsters do not
     * update this tick. Trigger entries without frames are skipped.
     */
    public final void updateMonsters(final int key) {
        for (int i = 0; i < this.monsters.size(); ++i) {
            if (((Unit)this.monsters.elementAt(i)).frames != null && ((Unit)this.monsters.elementAt(i)).update(key)) {
                return;
            }
        }
    }

    /**
     * Called from normal play, the code-input state and automatic turn play, so projectiles keep
     * moving in each of those.
     */
    public final void updateProjectiles() {
        for (int i = 0; i < this.effectManager.projectiles.size(); ++i) {
            // Projectiles are a pool of ten created at level entry. state[3] == -1 marks an idle
            // slot.
            if (((SkillEffect)this.effectManager.projectiles.elementAt(i)).state[3] != -1) {
                ((SkillEffect)this.effectManager.projectiles.elementAt(i)).update();
            }
        }
    }

    /**
     * Each drop moves 8 pixels per axis toward the hero until it is within 7 pixels, then is
     * collected once its 14-pixel box overlaps the hero. A drop at x = 100 with the hero at 120
     * moves to 108, then to 116, and then stays.
     */
    private void pullDrops() {
        for (int i = 0; i < this.effectManager.drops.size(); ++i) {
            final short[] drop = (short[])this.effectManager.drops.elementAt(i);
            final short heroX = this.hero.attrs[0];
            final short heroY = this.hero.attrs[1];
            if (drop[1] + 7 < heroX) {
                drop[1] += 8;
            }
            else if (drop[1] - 7 > heroX) {
                drop[1] -= 8;
            }
            if (drop[2] + 7 < heroY) {
                drop[2] += 8;
            }
            else if (drop[2] - 7 > heroY) {
                drop[2] -= 8;
            }
            final short[] pickupBox = { (short)(drop[1] - 7), (short)(drop[2] - 7), (short)(drop[1] + 7), (short)(drop[2] + 7) };
            if (this.hero.isInside(pickupBox) && this.hero.addItem(drop[0], drop[3], drop[4], true)) {
                this.effectManager.drops.removeElementAt(i);
            }
        }
    }

    /**
     * Runs one tick of the state held in packedValue slot 0, then animates the HUD text lists when
     * the frame is dirty. It returns true only while stopped. The hero's update can end the tick
     * early.
     */
    final boolean updateFrame(final int key) {
        if (this.stopped) {
            return true;
        }
        ++this.counters[0];
        // The state is read once at the start, so a state written during this tick takes effect
        // next tick.
        final int state = this.packedValue(0, 0, false);
        // After a resume, held keys are cleared so a press made before the pause does not act.
        if (this.suspended) {
            this.suspended = false;
            this.resources.clearKeys();
        }
        if (this.effectCount > 0) {
            --this.effectCount;
            if (this.effectCount <= 0) {
                this.effectCount = 0;
                this.effectTimer = 0;
                this.effectKind = 0;
                this.effectData = null;
            }
        }
        // State 4 is normal play, 18 drives the script stack, 19 reads a key code, 5 ends the tick
        // at once, and 6 to 15 and 17 each host one screen. The screen states here must stay
        // matched to the BaseScreen.currentPage cases in paint.
        switch (state) {
            // The cases fall through: state 2 runs script 0 and then continues as state 1. State 1
            // runs script 1 and the setup scripts of framed monsters, and requests a redraw and a
            // list rebuild. All three end by switching to state 16.
            case 2: {
                this.scriptRunner.startScript(0, true);
            }
            case 1: {
                this.scriptRunner.startScript(1, true);
                for (int i = 0; i < this.monsters.size(); ++i) {
                    if (((Unit)this.monsters.elementAt(i)).frames != null) {
                        ((Unit)this.monsters.elementAt(i)).runSetupScript(1);
                    }
                }
                this.dirtyFlags |= 0x3;
            }
            case 3: {
                this.packedValue(0, 16, true);
                break;
            }
            // State 16 queues the opening script (id 1, kind 12) and enters state 18. Once the
            // script stack is empty, state 18 switches to resources.resumeState, which is 4 here.
            case 16: {
                final ScriptInterpreter event = new ScriptInterpreter(1, 12, this.scriptMode(-1, 1, 0, false), null);
                this.scriptStack.addElement(event);
                this.resources.resumeState = 4;
                this.packedValue(0, 18, true);
                break;
            }
            // A correct key advances the index and refills the timer to 60. Any wrong key is only
            // cleared. The timer drops by one every tick, so each key must come within 60 ticks.
            // Result 1 means the full sequence was entered, and 2 means time ran out.
            case 19: {
                this.updateProjectiles();
                int result;
                codeCheck: {
                    if (key != 0) {
                        if (key == this.codeSequence[this.codeIndex]) {
                            if (this.codeIndex >= this.codeLength - 1) {
                                result = 1;
                                break codeCheck;
                            }
                            ++this.codeIndex;
                            this.codeTimer = 60;
                        }
                        this.resources.clearKeys();
                    }
                    --this.codeTimer;
                    if (this.codeTimer <= 0) {
                        this.codeTimer = 0;
                        result = 2;
                    }
                    else {
                        this.dirtyFlags |= 0x1;
                        result = 0;
                    }
                }
                // Only codeState 3 has outcomes: success gives the hero action 3, and a timeout
                // spawns effect 36 at the hero's tile. Any result then returns to state 4 with
                // keys cleared.
                if (result > 0) {
                    switch (this.codeState) {
                        case 3: {
                            if (result == 1) {
                                this.hero.setAction(this.hero.state[9], this.hero.state[11], 3);
                                break;
                            }
                            if (result == 2) {
                                this.effectManager.spawnEffectAt(36, 3, 3, this.hero.tileX, this.hero.tileY, 62);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    this.packedValue(0, 4, true);
                    this.resources.clearKeys();
                }
                break;
            }
            // Each screen state builds its screen on first entry and sets the page index that
            // paint uses. The screen then receives every key until it changes the state itself.
            case 17: {
                if (this.screens.size() == 0) {
                    BaseScreen.currentPage = 10;
                    this.screens.addElement(new StoreScreen(this));
                }
                ((StoreScreen)this.screens.elementAt(0)).update(key);
                break;
            }
            case 15: {
                if (this.screens.size() == 0) {
                    BaseScreen.currentPage = 9;
                    this.screens.addElement(new SaveScreen(this));
                }
                ((SaveScreen)this.screens.elementAt(0)).update(key);
                break;
            }
            case 11: {
                if (this.screens.size() == 0) {
                    BaseScreen.currentPage = 5;
                    this.screens.addElement(new TaskScreen(this));
                }
                ((TaskScreen)this.screens.elementAt(0)).keyPressed(key);
                break;
            }
            case 9: {
                if (this.screens.size() == 0) {
                    BaseScreen.currentPage = 3;
                    this.screens.addElement(new SkillScreen(this));
                }
                ((SkillScreen)this.screens.elementAt(0)).update(key);
                break;
            }
            case 8: {
                if (this.screens.size() == 0) {
                    BaseScreen.currentPage = 2;
                    this.screens.addElement(new EquipmentScreen(this));
                }
                ((EquipmentScreen)this.screens.elementAt(0)).update(key);
                break;
            }
            case 14: {
                if (this.screens.size() == 0) {
                    BaseScreen.currentPage = 8;
                    this.screens.addElement(new AchievementScreen(this));
                }
                ((AchievementScreen)this.screens.elementAt(0)).update(key);
                break;
            }
            case 10: {
                if (this.screens.size() == 0) {
                    BaseScreen.currentPage = 4;
                    this.screens.addElement(new QuestScreen(this));
                }
                ((QuestScreen)this.screens.elementAt(0)).update(key);
                break;
            }
            case 7: {
                if (this.screens.size() == 0) {
                    BaseScreen.currentPage = 1;
                    this.screens.addElement(new InventoryScreen(this));
                }
                ((InventoryScreen)this.screens.elementAt(0)).update(key);
                break;
            }
            case 6: {
                if (this.screens.size() == 0) {
                    BaseScreen.currentPage = 0;
                    this.screens.addElement(new AttributeScreen(this));
                }
                ((AttributeScreen)this.screens.elementAt(0)).handleKey(key);
                break;
            }
            case 12: {
                if (this.screens.size() == 0) {
                    BaseScreen.currentPage = 6;
                    this.screens.addElement(new PetScreen(this));
                }
                ((PetScreen)this.screens.elementAt(0)).keyPressed(key);
                break;
            }
            case 13: {
                if (this.screens.size() == 0) {
                    BaseScreen.currentPage = 7;
                    this.screens.addElement(new SystemScreen(this));
                }
                ((SystemScreen)this.screens.elementAt(0)).update(key);
                break;
            }
            case 4: {
                // The six skill cooldowns and the buff timers count down once per play tick and
                // are clamped at 0.
                for (int j = 0; j < 6; ++j) {
                    if (this.hero.cooldowns[j] > 0) {
                        --this.hero.cooldowns[j];
                        if (this.hero.cooldowns[j] <= 0) {
                            this.hero.cooldowns[j] = 0;
                        }
                    }
                }
                if (this.hero.invincibilityTimer > 0) {
                    --this.hero.invincibilityTimer;
                    if (this.hero.invincibilityTimer <= 0) {
                        this.hero.invincibilityTimer = 0;
                    }
                }
                if (this.hero.statusTimer > 0) {
                    --this.hero.statusTimer;
                    if (this.hero.statusTimer <= 0) {
                        this.hero.statusTimer = 0;
                        this.hero.statusType = 0;
                    }
                }
                if (this.hero.speedTimer > 0) {
                    --this.hero.speedTimer;
                    if (this.hero.speedTimer <= 0) {
                        this.hero.speedTimer = 0;
                    }
                }
                if (this.hero.stealthTimer > 0) {
                    --this.hero.stealthTimer;
                }
                if (this.hero.shieldTimer > 0) {
                    --this.hero.shieldTimer;
                    if (this.hero.shieldTimer <= 0) {
                        this.hero.shieldTimer = 0;
                    }
                }
                if (this.hero.rageTimer > 0) {
                    --this.hero.rageTimer;
                    if (this.hero.rageTimer <= 0) {
                        this.hero.rageTimer = 0;
                    }
                }
                if (this.countdownTicks > 0) {
                    --this.countdownTicks;
                    if (this.countdownTicks <= 0) {
                        this.countdownTicks = 0;
                    }
                }
                this.pullDrops();
                // Below alertLevels[0] percent of maximum hit points, the first stocked item among
                // 3, 2, 1 and 0 is used automatically. Example: a maximum of 200 at 50 gives a
                // threshold of 100, so 99 triggers it. At 0 or less, the death action starts only
                // once, guarded by Unit.deathFlag.
                if (this.hero.hp[0] < this.hero.hp[1] * this.alertLevels[0] / 100) {
                    if (this.hero.hp[0] <= 0 && !Unit.deathFlag) {
                        this.hero.state[46] = 7;
                        Unit.deathFlag = true;
                        this.hero.setAction(this.hero.state[9], this.hero.state[11], 5);
                    }
                    else if (!Unit.deathFlag) {
                        if (this.hero.inventory[3][2] > 0) {
                            this.hero.useItem(3);
                            this.effectManager.hasRoomFor(3, 8, -1, false);
                            --this.hero.inventory[3][2];
                        }
                        else if (this.hero.inventory[2][2] > 0) {
                            this.hero.useItem(2);
                            this.effectManager.hasRoomFor(2, 8, -1, false);
                            --this.hero.inventory[2][2];
                        }
                        else if (this.hero.inventory[1][2] > 0) {
                            this.hero.useItem(1);
                            this.effectManager.hasRoomFor(1, 8, -1, false);
                            --this.hero.inventory[1][2];
                        }
                        else if (this.hero.inventory[0][2] > 0) {
                            this.hero.useItem(0);
                            this.effectManager.hasRoomFor(0, 8, -1, false);
                            --this.hero.inventory[0][2];
                        }
                    }
                }
                // The same rule applies to attrs[4] against attrs[6] with alertLevels[1], trying
                // item rows 7, 6, 5 and 4.
                if (this.hero.attrs[4] < this.hero.attrs[6] * this.alertLevels[1] / 100) {
                    if (this.hero.inventory[7][2] > 0) {
                        this.hero.useItem(7);
                        this.effectManager.hasRoomFor(7, 8, -1, false);
                        --this.hero.inventory[7][2];
                    }
                    else if (this.hero.inventory[6][2] > 0) {
                        this.hero.useItem(6);
                        this.effectManager.hasRoomFor(6, 8, -1, false);
                        --this.hero.inventory[6][2];
                    }
                    else if (this.hero.inventory[5][2] > 0) {
                        this.hero.useItem(5);
                        this.effectManager.hasRoomFor(5, 8, -1, false);
                        --this.hero.inventory[5][2];
                    }
                    else if (this.hero.inventory[4][2] > 0) {
                        this.hero.useItem(4);
                        this.effectManager.hasRoomFor(4, 8, -1, false);
                        --this.hero.inventory[4][2];
                    }
                }
                // A true result from the hero ends the tick before the pet, monsters, projectiles,
                // particles and HUD lists update.
                if (this.hero.update(key)) {
                    return false;
                }
                // The pet updates only while called out and not hidden.
                if (this.hero.petCalledOut && !this.hero.companionHidden) {
                    this.pet.update(key);
                }
                this.updateMonsters(key);
                this.updateProjectiles();
                // The particle kind is recomputed from the level id with the same ranges
                // enterLevel used to allocate the array.
                if (this.particles != null) {
                    int particleKind = 0;
                    if ((this.levelId >= 2 && this.levelId <= 4) || (this.levelId >= 13 && this.levelId <= 15) || this.levelId == 18) {
                        particleKind = 2;
                    }
                    if ((this.levelId >= 20 && this.levelId <= 22) || (this.levelId >= 26 && this.levelId <= 28)) {
                        particleKind = 1;
                    }
                    for (int k = 0; k < this.particles.length; ++k) {
                        this.particles[k].update(particleKind);
                    }
                }
                // During a cutscene the overlay stops following the hero, so scripts can control
                // the view.
                if (!this.cutscenePlaying) {
                    this.overlay.follow(this.hero);
                }
                break;
            }
            case 5: {
                return false;
            }
            case 18: {
                // Only the last runner in scriptStack is driven. Runners pushed by cases 1 to 5
                // therefore complete before their parent resumes at its next step.
                ScriptInterpreter event = null;
                if (this.scriptStack.size() > 0) {
                    event = (ScriptInterpreter)this.scriptStack.elementAt(this.scriptStack.size() - 1);
                }
                if (event == null) {
                    // The state switches back to resumeState, which the code that pushed the
                    // script set.
                    this.packedValue(0, this.resources.resumeState, true);
                    // The stack ran empty: the new game's opening is over, and level names show from now on.
                    this.hero.introPending = false;
                    break;
                }
                switch (event.resultCode) {
                    case 0: {
                        this.scriptRunner.runScript(event);
                        break;
                    }
                    // Result codes 1 to 5 push a child runner for the same script with kinds 9,
                    // 10, 13, 14 and 11, respectively. The parent's code is reset and its pc
                    // advanced first.
                    case 1: {
                        this.scriptStack.addElement(new ScriptInterpreter(event.scriptIndex, 9, event.mode, event.target));
                        event.resultCode = 0;
                        ++event.pc;
                        break;
                    }
                    case 2: {
                        this.scriptStack.addElement(new ScriptInterpreter(event.scriptIndex, 10, event.mode, event.target));
                        event.resultCode = 0;
                        ++event.pc;
                        break;
                    }
                    case 3: {
                        this.scriptStack.addElement(new ScriptInterpreter(event.scriptIndex, 13, event.mode, event.target));
                        event.resultCode = 0;
                        ++event.pc;
                        break;
                    }
                    case 4: {
                        this.scriptStack.addElement(new ScriptInterpreter(event.scriptIndex, 14, event.mode, event.target));
                        event.resultCode = 0;
                        ++event.pc;
                        break;
                    }
                    case 5: {
                        this.scriptStack.addElement(new ScriptInterpreter(event.scriptIndex, 11, event.mode, event.target));
                        event.resultCode = 0;
                        ++event.pc;
                        break;
                    }
                    // Waits for the overlay fade: a fade-out must reach level 40 and be unpaused,
                    // and a fade-in must reach level 0.
                    case 6: {
                        this.dirtyFlags |= 0x1;
                        if (this.overlay.fadingOut) {
                            if (this.overlay.fadeLevel >= 40 && !this.overlay.fadePaused) {
                                event.resultCode = 0;
                                ++event.pc;
                            }
                            break;
                        }
                        if (this.overlay.fadeLevel == 0) {
                            event.resultCode = 0;
                            ++event.pc;
                        }
                        break;
                    }
                    // The step reports done once the camera reaches its target, and only then does
                    // the script advance.
                    case 7: {
                        if (this.scriptRunner.stepTowards(this.cameraX, this.cameraY, this.cameraTargetX, this.cameraTargetY, 8)) {
                            this.scriptActionRunning = false;
                            event.resultCode = 0;
                            ++event.pc;
                        }
                        break;
                    }
                    // A line may begin with '@' followed by an emotion digit, a side digit and a
                    // two-digit portrait index, or with '^'. Either may be followed by '$' and a
                    // target id, and then by "speaker:". "@1203$01Name:Hi" gives emotion 1, side
                    // 2, portrait 3, target 1 (the hero), speaker "Name" and text "Hi".
                    case 8: {
                        int shown = 0;
                        final String[] lines = DataReader.split(this.messageTexts[event.scriptIndex][this.messageIndex], '\n');
                        final int length = lines.length;
                        switch (this.msgType) {
                            case 1:
                            case 2: {
                                // Style 1 with skipText set shows nothing, and the line advances
                                // below.
                                if (this.skipText && this.msgType == 1) {
                                    break;
                                }
                                short[] portrait = null;
                                final char marker = lines[this.lineIndex].charAt(0);
                                int emotion = 0;
                                // In styles 1 and 2, lines without a leading marker are not
                                // displayed.
                                if (marker != '@' && marker != '^') {
                                    break;
                                }
                                lines[this.lineIndex] = lines[this.lineIndex].substring(1);
                                if (marker == '@') {
                                    emotion = Integer.parseInt(lines[this.lineIndex].substring(0, 1));
                                    lines[this.lineIndex] = lines[this.lineIndex].substring(1);
                                    final int side = Integer.parseInt(lines[this.lineIndex].substring(0, 1));
                                    lines[this.lineIndex] = lines[this.lineIndex].substring(1);
                                    final int portraitIndex = Integer.parseInt(lines[this.lineIndex].substring(0, 2));
                                    ChoiceDialog.get(this).portraitSide = (byte)side;
                                    lines[this.lineIndex] = lines[this.lineIndex].substring(2);
                                    // The portrait index is 1-based into the frames of the first
                                    // kind-51 actor object. Index 0 shows no portrait.
                                    if (portraitIndex > 0) {
                                        int portraitSlot = 0;
                                        for (int l = 0; l < this.objectLayers[1].length; ++l) {
                                            final short object = this.objectLayers[1][l];
                                            if ((this.resources.objectAttributes[object] >> 4 & 0x3F) == 51) {
                                                portraitSlot = l;
                                                break;
                                            }
                                        }
                                        portrait = this.resources.animations[this.objectLayers[1][portraitSlot]][portraitIndex - 1];
                                    }
                                }
                                if (lines[this.lineIndex].charAt(0) == '$') {
                                    lines[this.lineIndex] = lines[this.lineIndex].substring(1);
                                    final String targetText = lines[this.lineIndex].substring(0, 2);
                                    byte targetId;
                                    // The target id is read as two digits. If those are not
                                    // numeric, one digit is used: "$5N..." fails on "5N" and
                                    // yields 5.
                                    try {
                                        targetId = (byte)Integer.parseInt(targetText);
                                        lines[this.lineIndex] = lines[this.lineIndex].substring(2);
                                    }
                                    catch (Exception ex) {
                                        targetId = (byte)Integer.parseInt(lines[this.lineIndex].substring(0, 1));
                                        lines[this.lineIndex] = lines[this.lineIndex].substring(1);
                                    }
                                    // Target id 1 means the hero. Other ids are matched against
                                    // monster state[13], and id 0 matches nothing.
                                    if (targetId != 1) {
                                        for (int m = 0; m < this.monsters.size(); ++m) {
                                            final Unit target = (Unit)this.monsters.elementAt(m);
                                            if (targetId != 0 && target.state[13] == targetId) {
                                                if (this.scriptRunner.stepTowards(this.cameraX, this.cameraY, target.attrs[0], target.attrs[1], 8)) {
                                                    shown = 1;
                                                }
                                                if (emotion > 0) {
                                                    target.emotionMarker = (byte)emotion;
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        if (this.scriptRunner.stepTowards(this.cameraX, this.cameraY, this.hero.attrs[0], this.hero.attrs[1], 8)) {
                                            shown = 1;
                                        }
                                        if (emotion > 0) {
                                            this.hero.emotionMarker = (byte)emotion;
                                        }
                                    }
                                }
                                for (int c = 0; c < lines[this.lineIndex].length(); ++c) {
                                    if (lines[this.lineIndex].charAt(c) == ':') {
                                        ChoiceDialog.get(this);
                                        ChoiceDialog.speaker = lines[this.lineIndex].substring(0, c);
                                        lines[this.lineIndex] = lines[this.lineIndex].substring(c + 1);
                                        break;
                                    }
                                }
                                this.textReady = true;
                                // Style 1 waits until the camera reaches the speaker (shown == 1)
                                // before displaying the line, and the line advances only then.
                                if (shown == 0 && this.msgType == 1) {
                                    break;
                                }
                                ChoiceDialog.get(this).show(lines[this.lineIndex], portrait, this.msgType);
                                break;
                            }
                            case 3: {
                                ChoiceDialog.get(this).show(lines[this.lineIndex], null, 4);
                                break;
                            }
                            case 4: {
                                ChoiceDialog.get(this).show(lines[this.lineIndex], null, 5);
                                break;
                            }
                            case 5: {
                                ChoiceDialog.get(this).show(lines[this.lineIndex], null, 6);
                                break;
                            }
                            default:
                                break;
                        }
                        if (shown != 0 || this.msgType != 1 || this.skipText) {
                            ++this.lineIndex;
                        }
                        // When every line has been shown, skipText is cleared and the script
                        // continues.
                        if (this.lineIndex >= length) {
                            this.skipText = false;
                            event.resultCode = 0;
                            ++event.pc;
                        }
                        break;
                    }
                    // Each tick plays one turn until turnLimit. Projectiles move only during auto
                    // play, and drops are pulled in each turn.
                    case 9: {
                        if (this.turnIndex < this.turnLimit) {
                            ++this.turnIndex;
                            this.scriptRunner.advanceTurn(true, true);
                            if (this.autoPlay) {
                                this.updateProjectiles();
                            }
                            this.pullDrops();
                            break;
                        }
                        event.resultCode = 0;
                        ++event.pc;
                        break;
                    }
                    // Once every actor is idle, all movement and locks are released, the draw list
                    // is rebuilt, and the cutscene and action flags are cleared.
                    case 10: {
                        if (this.scriptRunner.allIdle()) {
                            for (int n = 0; n < this.monsters.size(); ++n) {
                                final Unit monster = (Unit)this.monsters.elementAt(n);
                                if (monster.frames != null) {
                                    monster.moving = false;
                                }
                            }
                            this.hero.moving = false;
                            this.hero.locked = false;
                            this.dirtyFlags |= 0x2;
                            this.cutscenePlaying = false;
                            this.scriptActionRunning = false;
                            event.resultCode = 0;
                            ++event.pc;
                        }
                        break;
                    }
                    // When the focus actor finishes its action, the frame hold, the action flag
                    // and its boss bar are cleared.
                    case 11: {
                        if (this.scriptRunner.focusActionDone()) {
                            this.holdLastFrame = false;
                            this.scriptActionRunning = false;
                            this.focusActor.bossBarShown = false;
                            event.resultCode = 0;
                            ++event.pc;
                        }
                        break;
                    }
                    // While a task is offered, element 0 of screens must be a TaskScreen, which
                    // receives the keys at roughly ten ticks per second because of the 100 ms
                    // sleep. When the offer is cleared, handling moves to code 13.
                    case 12: {
                        if (this.offeredTask != -1) {
                            ++this.counters[0];
                            ((TaskScreen)this.screens.elementAt(0)).keyPressed(key);
                            DataReader.sleep(100);
                            break;
                        }
                        event.resultCode = 13;
                        break;
                    }
                    case 13: {
                        // While a task is accepted, element 0 is driven as the quest screen on
                        // page 4. Once it is cleared, the region's count is refreshed and the
                        // script resumes.
                        if (this.acceptedTask != -1) {
                            ++this.counters[0];
                            BaseScreen.currentPage = 4;
                            ((QuestScreen)this.screens.elementAt(0)).update(key);
                            DataReader.sleep(100);
                            break;
                        }
                        // Each taskStates row holds [0] status (1 active, 2 done), [1] quest type,
                        // [2] item id, [3] required count and [4] current count.
                        if (this.taskStates[this.lastOfferedTask][0] == 1) {
                            if (this.taskStates[this.lastOfferedTask][1] == 1) {
                                // Type 1 counts the carried stock. The id is offset by armorRowStart
                                // because hero.inventory holds the potion rows first and the armor
                                // rows after them.
                                this.taskStates[this.lastOfferedTask][4] = this.countMatches(this.taskStates[this.lastOfferedTask][2] + this.hero.armorRowStart, false, false);
                                this.checkTaskDone(this.lastOfferedTask);
                            }
                            else if (this.taskStates[this.lastOfferedTask][1] == 3) {
                                this.taskStates[this.lastOfferedTask][4] = this.countMatches(this.taskStates[this.lastOfferedTask][2], true, true);
                                this.checkTaskDone(this.lastOfferedTask);
                            }
                            else {
                                this.taskStates[this.lastOfferedTask][4] = 0;
                            }
                        }
                        this.resources.resumeState = 4;
                        event.resultCode = 0;
                        ++event.pc;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        if (this.dirtyFlags != 0) {
            if ((this.dirtyFlags & 0x2) != 0x0) {
                this.sortedActors.removeAllElements();
                this.addVisibleActor(this.hero);
                this.addVisibleActor(this.pet);
                for (int i = 0; i < this.monsters.size(); ++i) {
                    this.addVisibleActor((Unit)this.monsters.elementAt(i));
                }
            }
            final int damageLimit = DataReader.screenHeight - 30 - 50;
            // hero.messages, messages and floatingTexts hold pairs: a payload at 2i and an int[] {y,
            // colour} at 2i + 1. Texts rise 2 px per tick until y reaches screenHeight - 80, and
            // then the pair is removed.
            for (int i = 0; i < this.hero.messages.size() / 2; ++i) {
                this.dirtyFlags |= 0x1;
                final int[] text = (int[])this.hero.messages.elementAt((i << 1) + 1);
                // The colour value ramps with height once y is below screenHeight - 60. On a
                // 320-pixel screen the limit is 240, so y = 250 gives 255 * 10 / 30 + 140 = 225.
                if (text[0] > damageLimit) {
                    text[0] -= 2;
                    if (text[0] < DataReader.screenHeight - 60) {
                        text[1] = 255 * (text[0] - damageLimit) / 30 + 140;
                    }
                }
                else {
                    this.hero.messages.removeElementAt(i << 1);
                    this.hero.messages.removeElementAt(i << 1);
                }
            }
            final int messageLimit = DataReader.screenHeight - 30 - 50;
            for (int i = 0; i < this.messages.size() / 2; ++i) {
                this.dirtyFlags |= 0x1;
                final int[] banner = (int[])this.messages.elementAt((i << 1) + 1);
                if (banner[0] > messageLimit) {
                    banner[0] -= 2;
                    if (banner[0] < DataReader.screenHeight - 60) {
                        banner[1] = 255 * (banner[0] - messageLimit) / 30 + 140;
                    }
                }
                else {
                    this.messages.removeElementAt(i << 1);
                    this.messages.removeElementAt(i << 1);
                }
            }
            for (int i = 0; i < this.floatingTexts.size() / 2; ++i) {
                this.dirtyFlags |= 0x1;
                final int[] text = (int[])this.floatingTexts.elementAt((i << 1) + 1);
                ++text[0];
            }
            return false;
        }
        return false;
    }

    /**
     * Fills a sequence of three key codes, each 49 + 2 * (0 to 4), which are the odd digit keys 1,
     * 3, 5, 7 and 9 in the MIDP numbering. Only the input fields are set here; updateFrame checks
     * the keys while the state is 19.
     */
    final void startCodeInput(final int codeState, final int weaponId) {
        this.codeSequence = new byte[3];
        this.codeLength = 3;
        this.codeState = (byte)codeState;
        this.codeTimer = 60;
        this.codeIndex = 0;
        for (int i = 0; i < 3; ++i) {
            this.codeSequence[i] = (byte)((this.randomInt(5) << 1) + 49);
        }
        this.resources.clearKeys();
    }

    /**
     * True in every state except normal play (4), including menus and scripts.
     */
    protected final boolean isBusy() {
        return this.packedValue(0, 0, false) != 4;
    }

    /**
     * Starts a new game: the state becomes 16, so the opening script runs on the next tick. The
     * subsystems are created before the hero and pet, the inventory and shop tables are sized from
     * DataReader, and all progress counters are zeroed.
     */
    final boolean resetGame() {
        // Clearing scriptModes makes every level count as a first visit again.
        for (int i = 0; i < this.scriptModes.length; ++i) {
            this.scriptModes[i] = null;
        }
        for (int j = 0; j < this.counters.length; ++j) {
            this.counters[j] = 0;
        }
        this.stopped = false;
        this.packedValue(0, 16, true);
        this.initSubsystems();
        this.hero = new BattleState(this);
        this.pet = new Companion(this);
        this.scriptRunner.startScript(0, false);
        // Each table has size() / 2 - 1 rows, so a table with 20 entries gives 9 rows.
        this.hero.gearCounts = new short[this.resources.gearData.size() / 2 - 1][5];
        // hero.inventory holds the potion rows first and the armor rows after them. armorRowStart marks
        // where armor starts.
        this.hero.inventory = new short[this.resources.itemData.size() / 2 - 1 + this.resources.armorTable.size() / 2 - 1][5];
        this.hero.armorRowStart = (short)(this.resources.itemData.size() / 2 - 1);
        this.hero.equipRowCount = (short)(this.resources.equipData.size() / 2 - 1);
        this.hero.shopItems = new short[this.resources.shopTable.size() / 2 - 1][5];
        this.hero.resetState();
        this.pet.init();
        BaseScreen.mode = 0;
        // For each region, quest rows whose column 0 equals the region fill its type, item and
        // required count. If several rows match, the last one wins.
        for (int k = 0; k < this.taskStates.length; ++k) {
            this.taskStates[k][0] = 0;
            for (int l = 0; l <= this.resources.questTable.size() / 2 - 2; ++l) {
                final int region = DataReader.readCell(this.resources.questTable, l, 0, 0, null, false);
                if (region == k) {
                    this.taskStates[k][0] = 0;
                    this.taskStates[k][1] = (byte)DataReader.readCell(this.resources.questTable, l, 1, 0, null, false);
                    this.taskStates[k][2] = (byte)DataReader.readCell(this.resources.questTable, l, 2, 0, null, false);
                    this.taskStates[k][3] = (byte)DataReader.readCell(this.resources.questTable, l, 3, 0, null, false);
                    this.taskStates[k][4] = 0;
                }
            }
        }
        this.resources.resetSlot(21);
        this.resources.resetSlot(22);
        this.resources.resetSlot(23);
        this.resources.resetSlot(24);
        this.resources.resetSlot(25);
        for (int n = 0; n < this.resources.records.length; ++n) {
            this.resources.records[n] = 0;
        }
        this.killCount = 0;
        this.hpPotionsUsed = 0;
        this.mpPotionsUsed = 0;
        for (int n = 0; n < this.visitedLevels.length; ++n) {
            this.visitedLevels[n] = 0;
        }
        for (int n = 0; n < this.achievementsReached.length; ++n) {
            this.achievementsReached[n] = 0;
        }
        this.objectiveId = 0;
        // Shop rows of kind 0 are empty. The item id is stored as a byte and wrapped into 0 to
        // 255, so -56 becomes 200. Kinds 1, 2 and 3 read from equipData, armorTable and itemData.
        // Column [4] takes the same icon column that paint uses for drops of that table.
        for (int n = 0; n < this.hero.shopItems.length; ++n) {
            final byte kind = (byte)DataReader.readCell(this.resources.shopTable, n, 0, 0, null, false);
            short itemId;
            if ((itemId = (byte)DataReader.readCell(this.resources.shopTable, n, 1, 0, null, false)) < 0) {
                itemId += 256;
            }
            final byte amount = (byte)DataReader.readCell(this.resources.shopTable, n, 2, 0, null, false);
            this.hero.shopItems[n][0] = kind;
            if (this.hero.shopItems[n][0] != 0) {
                this.hero.shopItems[n][1] = itemId;
                this.hero.shopItems[n][2] = amount;
                if (this.hero.shopItems[n][0] == 1) {
                    this.hero.shopItems[n][3] = (short)DataReader.readCell(this.resources.equipData, this.hero.shopItems[n][1], 1, 0, null, false);
                    this.hero.shopItems[n][4] = (short)DataReader.readCell(this.resources.equipData, this.hero.shopItems[n][1], 14, 0, null, false);
                }
                else if (this.hero.shopItems[n][0] == 2) {
                    this.hero.shopItems[n][3] = (short)DataReader.readCell(this.resources.armorTable, this.hero.shopItems[n][1], 2, 0, null, false);
                    this.hero.shopItems[n][4] = (short)DataReader.readCell(this.resources.armorTable, this.hero.shopItems[n][1], 6, 0, null, false);
                }
                else if (this.hero.shopItems[n][0] == 3) {
                    this.hero.shopItems[n][3] = (short)DataReader.readCell(this.resources.itemData, this.hero.shopItems[n][1], 1, 0, null, false);
                    this.hero.shopItems[n][4] = (short)DataReader.readCell(this.resources.itemData, this.hero.shopItems[n][1], 14, 0, null, false);
                }
            }
        }
        this.hero.lightSkillLevel = 10;
        this.hero.tutorialDone = false;
        for (int n = 0; n < this.scriptCounters.length; ++n) {
            this.scriptCounters[n] = 0;
        }
        // Setting introPending suppresses level-name banners until the opening script stack
        // empties.
        this.hero.introPending = true;
        this.saveNeeded = false;
        this.resources.start(true);
        return true;
    }

    /**
     * Creates the script runner and effect manager and registers this level with the payment
     * service. resetGame calls it before building the hero.
     */
    final void initSubsystems() {
        this.scriptRunner = new ScriptInterpreter(this);
        this.effectManager = new EffectManager(this);
        PaymentService.getInstance(this.resources, this);
    }

    /**
     * Asks for confirmation first. Only on yes are the level data, overlay, minimap images, dialog
     * and hero released before returning to the menu, so a new hero must exist before the next
     * enterLevel.
     */
    final boolean quitLevel() {
        if (ChoiceDialog.get(this).confirm(this.resources.getText(6, -1), 0)) {
            this.resources.releaseLevel(this);
            if (this.overlay != null) {
                this.overlay = null;
            }
            if (this.mapImage != null) {
                this.mapImage = null;
            }
            if (this.mapImageLarge != null) {
                this.mapImageLarge = null;
            }
            ChoiceDialog.get(this);
            ChoiceDialog.release();
            this.hero = null;
            this.resources.showMenu();
            System.gc();
            return true;
        }
        return false;
    }

    /**
     * For positive n, returns the random value's absolute value modulo n. Any other n gives 0.
     */
    protected final int randomInt(final int n) {
        final int abs = Math.abs(this.random.nextInt());
        if (n > 0) {
            return abs % n;
        }
        return 0;
    }

    /**
     * Draws the scene only when dirtyFlags bit 1 or 2 is set: ground, then actors unless a fade
     * frame was drawn, drops, top layer, particles, minimap and HUD. It then draws the code prompt
     * or the open menu screen.
     */
    final void paint(final Graphics graphics) {
        if (this.suspended) {
            return;
        }
        if ((this.dirtyFlags & 0x3) != 0x0 && !this.hideView && this.overlay != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
            this.overlay.paintGround(graphics);
            if (!this.overlay.paintFadeOut(graphics) && !this.overlay.paintFadeIn(graphics)) {
                this.overlay.paintActors(graphics);
            }
            for (int i = 0; i < this.effectManager.drops.size(); ++i) {
                final short[] drop = (short[])this.effectManager.drops.elementAt(i);
                byte icon;
                // A drop holds [0] item id, [1] and [2] pixel position, [3] kind and [4] an extra
                // value for addItem. Kind 4 uses the fixed icon 21, 5 uses armor, 6 potion, 7
                // skill, and any other kind uses weapon. Icons are drawn 8 px up and left so they
                // sit centred.
                if (drop[3] == 4) {
                    icon = 21;
                }
                else if (drop[3] == 5) {
                    icon = (byte)DataReader.readCell(this.resources.armorTable, drop[0], 6, 0, null, false);
                }
                else if (drop[3] == 6) {
                    icon = (byte)DataReader.readCell(this.resources.itemData, drop[0], 14, 0, null, false);
                }
                else if (drop[3] == 7) {
                    icon = (byte)DataReader.readCell(this.resources.gearData, drop[0], 10, 0, null, false);
                }
                else {
                    icon = (byte)DataReader.readCell(this.resources.equipData, drop[0], 14, 0, null, false);
                }
                this.resources.draw(graphics, this.resources.iconSheet, drop[1] + this.viewBounds[6] - 8, drop[2] + this.viewBounds[7] - 8, 9, icon, this.viewClip);
            }
            this.overlay.paintTop(graphics);
            Particle.paint(this.particles, graphics);
            // The flash countdown runs once per painted scene frame, not per tick.
            if (this.overlay.flashTimer > 0) {
                --this.overlay.flashTimer;
            }
            if (this.overlay.shakeTime > 0) {
                graphics.translate(-this.overlay.shakeX, -this.overlay.shakeY);
            }
            // Markers use the same cell-to-pixel scale as buildMinimap. With cellScale 4 and zoom
            // 2, the hero at cell (10, 5) is drawn at (41, 21) as a 4-pixel square. Other scales
            // and zooms use 2-pixel markers.
            if (this.mapMode != 0) {
                if (this.mapMode == 1) {
                    graphics.drawImage(this.mapImage, 0, 0, 0);
                }
                else {
                    graphics.drawImage(this.mapImageLarge, 0, 0, 0);
                }
                final int markerSize = this.cellScale > 2 && this.cellZoom == 2 ? 4 : 2;
                graphics.setColor(16711680);
                for (int i = 0; i < this.blockers.size(); ++i) {
                    final Unit blocker = (Unit)this.blockers.elementAt(i);
                    if ((blocker.typeInfo >> 4 & 0x3F) == 50) {
                        // state[0] and [1] are cell coordinates, scaled the same way buildMinimap
                        // scales cells. Kind-50 blockers are drawn red and the hero blue.
                        graphics.fillRect(this.mapOffsetX + blocker.state[0] * this.cellZoom * this.cellScale / 2,
                                this.mapOffsetY + blocker.state[1] * this.cellZoom * this.cellScale / 2, markerSize, markerSize);
                    }
                }
                graphics.setColor(255);
                graphics.fillRect(this.mapOffsetX + this.hero.state[0] * this.cellZoom * this.cellScale / 2,
                        this.mapOffsetY + this.hero.state[1] * this.cellZoom * this.cellScale / 2, markerSize, markerSize);
            }
            this.hero.paintHud(graphics);
            this.paintHud(graphics);
            this.overlay.paintEffects(graphics);
        }
        // With no menu page open, the code prompt shows an icon for the next expected key and a
        // green bar 79 * codeTimer / 60 pixels wide (30 ticks left gives 39). Clearing dirtyFlags
        // afterwards means the next paint skips the scene unless updateFrame marks it again.
        if (BaseScreen.currentPage == -1) {
            final int state;
            if ((state = this.packedValue(0, 0, false)) == 19) {
                this.resources.draw(graphics, this.resources.iconSheet, DataReader.screenWidth / 2, DataReader.screenHeight / 2 - 80, 7, this.codeSequence[this.codeIndex] - 48, null);
                graphics.setColor(16777215);
                graphics.drawRect(DataReader.screenWidth / 2 - 40, DataReader.screenHeight / 2 - 60, 80, 5);
                graphics.setColor(65280);
                graphics.fillRect(DataReader.screenWidth / 2 - 39, DataReader.screenHeight / 2 + 1 - 60, 79 * this.codeTimer / 60, 4);
            }
            if (this.overlay.blackScreen) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
            }
            this.dirtyFlags = 0;
        }
        else {
            // Menu pages draw only their screen, so the scene beneath stays as last painted.
            if (this.screens == null || this.screens.size() == 0) {
                return;
            }
            this.hideView = false;
            switch (BaseScreen.currentPage) {
                case 0: {
                    ((AttributeScreen)this.screens.elementAt(0)).drawPanel(graphics);
                    return;
                }
                case 1: {
                    ((InventoryScreen)this.screens.elementAt(0)).paint(graphics);
                    return;
                }
                case 2: {
                    ((EquipmentScreen)this.screens.elementAt(0)).paint(graphics);
                    return;
                }
                case 3: {
                    ((SkillScreen)this.screens.elementAt(0)).paint(graphics);
                    return;
                }
                case 4: {
                    ((QuestScreen)this.screens.elementAt(0)).paint(graphics);
                    return;
                }
                case 5: {
                    ((TaskScreen)this.screens.elementAt(0)).paint(graphics);
                    return;
                }
                case 6: {
                    ((PetScreen)this.screens.elementAt(0)).paint(graphics);
                    return;
                }
                case 7: {
                    ((SystemScreen)this.screens.elementAt(0)).paint(graphics);
                    return;
                }
                case 8: {
                    ((AchievementScreen)this.screens.elementAt(0)).paint(graphics);
                    return;
                }
                case 9: {
                    ((SaveScreen)this.screens.elementAt(0)).paint(graphics);
                    return;
                }
                case 10: {
                    ((StoreScreen)this.screens.elementAt(0)).paint(graphics);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Only the first message pair is drawn. The bar fills (screenWidth - 12) * targetStats[1] /
     * targetStats[0], so targetStats[0] must be nonzero while bossBarShown is set.
     */
    private void paintHud(final Graphics graphics) {
        // Banners stay hidden during the new-game intro and while bannersHidden is set.
        if (!this.hero.introPending && !this.bannersHidden) {
            for (int i = 0; i < this.messages.size() / 2; ++i) {
                if (i == 0) {
                    this.resources.drawBox(graphics, -20, 75, DataReader.screenWidth + 40, 30, 1248525, 12, 12, 1, 8, 0);
                }
                if (i > 0) {
                    break;
                }
                final int[] banner = (int[])this.messages.elementAt(1);
                // The text appears only once the banner's y is at or above screenHeight - 30.
                if (banner[0] <= DataReader.screenHeight - 30) {
                    DataReader.drawText(this.messages.elementAt(0).toString(), DataReader.screenWidth / 2, 75 + (30 - this.resources.font.getHeight()) / 2, graphics, 16777215, 0, 17);
                }
            }
        }
        if (this.hero.bossBarShown) {
            graphics.setColor(0);
            graphics.drawRect(5, DataReader.screenHeight - 85, DataReader.screenWidth - 11, 10);
            graphics.setColor(16711680);
            // With a 240-pixel screen, 50 of 200 fills 228 * 50 / 200 = 57 pixels.
            graphics.fillRect(6, DataReader.screenHeight - 84, (DataReader.screenWidth - 12) * this.hero.targetStats[1] / this.hero.targetStats[0], 9);
            graphics.setFont(this.resources.font);
            DataReader.drawText(this.hero.bossBarName, DataReader.screenWidth / 2 - this.resources.font.stringWidth(this.hero.bossBarName) / 2, DataReader.screenHeight - 86, graphics, 16777215, 0, 36);
        }
    }

    /**
     * Reads or writes one entry of a level's scriptModes; a negative level means the current one
     * from slot 2. Returns 7 for a level not yet entered or an index out of range, and 0 after a
     * write.
     */
    final byte scriptMode(int level, final int index, final int value, final boolean write) {
        if (level < 0) {
            level = this.packedValue(2, 0, false);
        }
        final byte[] flags;
        if ((flags = this.scriptModes[level]) == null) {
            return 7;
        }
        if (index >= 0 && index < flags.length) {
            if (flags == null) {
                return 0;
            }
            if (write) {
                flags[index] = (byte)value;
                return 0;
            }
            return flags[index];
        }
        else {
            return 7;
        }
    }

    // Slots 0-3 are bytes in counters[1]; higher slots are 16-bit values in counters[2].
    final int packedValue(final int slot, final int value, final boolean write) {
        // Slot 0 holds the game state that updateFrame switches on and isBusy compares with 4.
        // Slot 2 holds the current level id, which scriptMode falls back to when it is given a
        // negative level.
        int result = 0;
        if (write) {
            if (slot < 4) {
                // Writing value 9 to slot 2 clears bits 16 to 23 and ORs in 9 << 16. The value is
                // not masked, so only 0 to 255 keeps the neighbouring slots intact.
                final int shift = slot << 3;
                this.counters[1] &= ~(255 << shift);
                this.counters[1] |= value << shift;
            }
            else {
                final int shift = slot << 4;
                this.counters[2] &= ~(65535 << shift);
                this.counters[2] |= value << shift;
            }
        }
        else if (slot < 4) {
            result = this.counters[1] >> (slot << 3) & 0xFF;
        }
        else {
            result = this.counters[2] >> (slot << 4) & 0xFFFF;
        }
        return result;
    }

    /**
     * With countEquipped, counts equipment entries whose [0] equals itemId. With includeSlots, the
     * slots attrs[15..20] store id + 1 with 0 for empty, and a slot match adds one and returns at
     * once. Otherwise returns the carried quantity inventory[itemId][2], cast to a byte.
     */
    final byte countMatches(final int itemId, final boolean countEquipped, final boolean includeSlots) {
        byte count = 0;
        if (countEquipped) {
            for (int i = 0; i < this.hero.bag.size(); ++i) {
                if (itemId == ((short[])this.hero.bag.elementAt(i))[0]) {
                    ++count;
                }
            }
            if (includeSlots) {
                for (int j = 0; j < 6; ++j) {
                    if (itemId == this.hero.attrs[j + 15] - 1) {
                        return (byte)(count + 1);
                    }
                }
            }
        }
        else {
            count = (byte)this.hero.inventory[itemId][2];
        }
        return count;
    }

    /**
     * Marks an active region done (status 2) once its current count reaches the required count:
     * required 5 with current 5 completes it. Completing starts the 9-tick cooldown unless one is
     * running.
     */
    final void checkTaskDone(final int region) {
        if (this.taskStates[region][0] == 1 && this.taskStates[region][4] >= this.taskStates[region][3]) {
            this.taskStates[region][0] = 2;
            if (this.cooldown == 0) {
                this.cooldown = 9;
            }
        }
    }

    /**
     * Sums 1 to n, so 4 gives 10. Zero or a negative n gives 0.
     */
    static int triangleSum(final int n) {
        int sum = 0;
        if (n > 0) {
            int total = 0;
            for (int i = 0; i < n; ++i) {
                total += i + 1;
            }
            sum = total;
        }
        return sum;
    }

    /**
     * Builds the message body. With verboseText, it appends "BY", the user id, channel, order
     * code, suffix and detail to smsContent; otherwise smsContent is sent alone. Sending goes
     * through the payment service to smsPort with itemId.
     */
    final boolean requestPurchase(final int itemId, final String detail, final int unusedA, final int unusedB) {
        final String text = PayConfig.verboseText
                ? new StringBuffer(String.valueOf(PayConfig.smsContent)).append("BY").append(PayConfig.getUserId()).append(" ")
                .append(PayConfig.channel).append(PaymentService.orderCode).append(PayConfig.suffix).append(detail).toString()
                : PayConfig.smsContent;
        return PaymentService.getInstance(this.resources, this).sendSms(0, PayConfig.smsPort, text, null, 1, -1, itemId);
    }

    /**
     * Builds one prompt string. The line of promptTexts[0] for option is split on '/', and each
     * part is an index into the lines of promptTexts[1]. A '$' prefix is dropped. '#a' parts count
     * only while freeCount is positive and '#b' parts only while balance is positive. Other '#'
     * parts and "-1" are skipped. "3/#a5" with freeCount 0 uses phrase 3 only.
     */
    public final String[] buildPurchaseText(final int option, final int amount) {
        final String[] phrases = DataReader.split(PayConfig.promptTexts[1], '\n');
        // The total is unitPrice * amount / 10, so 20 and 5 give 10.
        final String totalPrice = Integer.toString(PayConfig.unitPrice * amount / 10);
        final String[] result = new String[1];
        final String[] parts = DataReader.split(DataReader.split(PayConfig.promptTexts[0], '\n')[option], '/');
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i].charAt(0) == '$') {
                parts[i] = parts[i].substring(1);
            }
            if (parts[i].charAt(0) == '#') {
                parts[i] = parts[i].substring(1);
                if (parts[i].charAt(0) == 'a' && PaymentService.freeCount > 0) {
                    parts[i] = parts[i].substring(1);
                }
                else {
                    if (parts[i].charAt(0) != 'b' || PayConfig.balance <= 0) {
                        continue;
                    }
                    parts[i] = parts[i].substring(1);
                }
            }
            if (!parts[i].equals("-1")) {
                final int phraseIndex = Integer.parseInt(parts[i]);
                if (result[0] == null) {
                    result[0] = phrases[phraseIndex];
                }
                else {
                    result[0] = new StringBuffer(String.valueOf(result[0])).append(phrases[phraseIndex]).toString();
                }
            }
        }
        // For option 0, one fixed phrase is swapped for a longer one that embeds
        // resources.sentMessages[0] and the count still to send, 2 minus that value.
        if (option == 0) {
            result[0] = replaceToken(result[0], "\u4ec5\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)", new StringBuffer("\u4ec5\u9700\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u60a8\u5df2\u7ecf\u53d1\u9001\u4e86").append(this.resources.sentMessages[0]).append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001").append(2 - this.resources.sentMessages[0]).append("\u6761\u77ed\u4fe1").toString());
        }
        result[0] = replaceToken(result[0], "[TOTAL_PRICE]", totalPrice);
        result[0] = replaceToken(result[0], "[PRICE]", PayConfig.getPrice(false));
        result[0] = replaceToken(result[0], "[TOTAL_FREENUM]", new StringBuffer().append(PayConfig.freeTotal).toString());
        result[0] = replaceToken(result[0], "[FREENUM]", new StringBuffer().append(PaymentService.freeCount).toString());
        result[0] = replaceToken(result[0], "[TOTAL_MONEY]", new StringBuffer().append(PayConfig.balance).toString());
        // [MONEY] becomes the price times bonus, capped at the balance.
        result[0] = replaceToken(result[0], "[MONEY]", new StringBuffer().append(Math.min(Integer.parseInt(PayConfig.getPrice(false)) * this.bonus, PayConfig.balance)).toString());
        return result;
    }

    // Replaces every occurrence of token in text with replacement.
    private static String replaceToken(final String text, final String token, final String replacement) {
        String remaining = text;
        if (token == replacement) {
            return text;
        }
        String built = "";
        // Each pass appends the text before the match plus the replacement and continues after the
        // token. "a[X]b[X]" with "1" becomes "a1b1".
        for (int index = remaining.indexOf(token); index >= 0; index = remaining.indexOf(token)) {
            final String before = remaining.substring(0, index);
            built = new StringBuffer(String.valueOf(built)).append(before).append(replacement).toString();
            final int next = index + token.length();
            if (next >= text.length()) {
                remaining = "";
                break;
            }
            remaining = remaining.substring(next);
        }
        return new StringBuffer(String.valueOf(built)).append(remaining).toString();
    }

    /**
     * Mode 1 uses zoom 1 and any other nonzero mode uses zoom 2. Mode 0 leaves the zoom unchanged.
     */
    protected final void updateMapZoom() {
        if (this.mapMode == 0) {
            return;
        }
        if (this.mapMode == 1) {
            this.cellZoom = 1;
            return;
        }
        this.cellZoom = 2;
    }

    /**
     * Builds the small and double-size minimaps from the wall quarters and kind-40 blockers, then
     * makes them translucent. Maps up to 40 cells on both sides get cellScale 4 (2 pixels per cell
     * in the small image), up to 80 get 2, and larger maps get 1, which packs two cells per pixel.
     */
    private void buildMinimap() {
        if (this.mapGrid[0].length <= 80 && this.mapGrid.length <= 80) {
            if (this.mapGrid[0].length <= 40 && this.mapGrid.length <= 40) {
                this.cellScale = 4;
            }
            else {
                this.cellScale = 2;
            }
        }
        else {
            this.cellScale = 1;
        }
        // Both images get a 1-pixel frame on each side. A 30 by 30 map yields 62 by 62 and 122 by
        // 122 pixel images.
        this.mapPixelW = this.mapGrid[0].length * this.cellScale / 2;
        this.mapPixelH = this.mapGrid.length * this.cellScale / 2;
        this.mapOffsetX = 1;
        this.mapOffsetY = 1;
        this.mapWidth = this.mapPixelW;
        this.mapHeight = this.mapPixelH;
        this.mapImage = Image.createImage(this.mapWidth + 2, this.mapHeight + 2);
        this.mapGraphics = this.mapImage.getGraphics();
        this.mapWidth = this.mapPixelW << 1;
        this.mapHeight = this.mapPixelH << 1;
        this.mapImageLarge = Image.createImage(this.mapWidth + 2, this.mapHeight + 2);
        this.mapGraphicsLarge = this.mapImageLarge.getGraphics();
        this.mapGraphics.setColor(0);
        this.mapGraphicsLarge.setColor(0);
        // Each walled quarter becomes one pixel at the matching corner of the cell's 2x2 block. In
        // the large image it becomes a 3 by 3 square when cellScale is above 2, since drawRect
        // with width w covers w + 1 pixels.
        for (int i = 0; i < (this.mapPixelH << 1) / this.cellScale; ++i) {
            for (int j = 0; j < (this.mapPixelW << 1) / this.cellScale; ++j) {
                final int tileType = (this.mapGrid[i][j] >> this.mapParams[1] & this.bitMasks[0]) << 1;
                if (tileType < 2 || (this.tileInfo[tileType - 1] & 0xF) != 0x0) {
                    // tiles without an entry count as fully blocked
                    final int walls = tileType < 2 ? 0xF : this.tileInfo[tileType - 1];
                    for (int k = 0; k < 4; ++k) {
                        if ((walls >> k & 0x1) == 0x1) {
                            switch (k) {
                                case 0: {
                                    this.mapGraphics.drawRect(this.mapOffsetX + j * this.cellScale / 2, this.mapOffsetY + i * this.cellScale / 2, 0, 0);
                                    this.mapGraphicsLarge.drawRect(this.mapOffsetX + (j << 1) * this.cellScale / 2, this.mapOffsetY + (i << 1) * this.cellScale / 2, (this.cellScale > 2) ? 2 : 0, (this.cellScale > 2) ? 2 : 0);
                                    break;
                                }
                                case 1: {
                                    this.mapGraphics.drawRect(this.mapOffsetX + j * this.cellScale / 2 + 1, this.mapOffsetY + i * this.cellScale / 2, 0, 0);
                                    this.mapGraphicsLarge.drawRect(this.mapOffsetX + (j << 1) * this.cellScale / 2 + 1, this.mapOffsetY + (i << 1) * this.cellScale / 2, (this.cellScale > 2) ? 2 : 0, (this.cellScale > 2) ? 2 : 0);
                                    break;
                                }
                                case 2: {
                                    this.mapGraphics.drawRect(this.mapOffsetX + j * this.cellScale / 2 + 1, this.mapOffsetY + i * this.cellScale / 2 + 1, 0, 0);
                                    this.mapGraphicsLarge.drawRect(this.mapOffsetX + (j << 1) * this.cellScale / 2 + 1, this.mapOffsetY + (i << 1) * this.cellScale / 2 + 1, (this.cellScale > 2) ? 2 : 0, (this.cellScale > 2) ? 2 : 0);
                                    break;
                                }
                                case 3: {
                                    this.mapGraphics.drawRect(this.mapOffsetX + j * this.cellScale / 2, this.mapOffsetY + i * this.cellScale / 2 + 1, 0, 0);
                                    this.mapGraphicsLarge.drawRect(this.mapOffsetX + (j << 1) * this.cellScale / 2, this.mapOffsetY + (i << 1) * this.cellScale / 2 + 1, (this.cellScale > 2) ? 2 : 0, (this.cellScale > 2) ? 2 : 0);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Kind-40 blockers mark the corners their box extends into, judged by the signs of their
        // offsets, using the same corner layout as the wall quarters.
        for (int l = 0; l < this.blockers.size(); ++l) {
            final Unit blocker = (Unit)this.blockers.elementAt(l);
            if ((blocker.typeInfo >> 4 & 0x3F) == 40) {
                if (blocker.offsets[0] < 0 && blocker.offsets[1] < 0) {
                    this.mapGraphics.drawRect(this.mapOffsetX + blocker.state[0] * this.cellScale / 2, this.mapOffsetY + blocker.state[1] * this.cellScale / 2, 0, 0);
                    this.mapGraphicsLarge.drawRect(this.mapOffsetX + (blocker.state[0] << 1) * this.cellScale / 2, this.mapOffsetY + (blocker.state[1] << 1) * this.cellScale / 2, (this.cellScale > 2) ? 2 : 0, (this.cellScale > 2) ? 2 : 0);
                }
                if (blocker.offsets[2] > 0 && blocker.offsets[1] < 0) {
                    this.mapGraphics.drawRect(this.mapOffsetX + blocker.state[0] * this.cellScale / 2 + 1, this.mapOffsetY + blocker.state[1] * this.cellScale / 2, 0, 0);
                    this.mapGraphicsLarge.drawRect(this.mapOffsetX + (blocker.state[0] << 1) * this.cellScale / 2 + 1, this.mapOffsetY + (blocker.state[1] << 1) * this.cellScale / 2, (this.cellScale > 2) ? 2 : 0, (this.cellScale > 2) ? 2 : 0);
                }
                if (blocker.offsets[2] > 0 && blocker.offsets[3] > 0) {
                    this.mapGraphics.drawRect(this.mapOffsetX + blocker.state[0] * this.cellScale / 2 + 1, this.mapOffsetY + blocker.state[1] * this.cellScale / 2 + 1, 0, 0);
                    this.mapGraphicsLarge.drawRect(this.mapOffsetX + (blocker.state[0] << 1) * this.cellScale / 2 + 1, this.mapOffsetY + (blocker.state[1] << 1) * this.cellScale / 2 + 1, (this.cellScale > 2) ? 2 : 0, (this.cellScale > 2) ? 2 : 0);
                }
                if (blocker.offsets[0] < 0 && blocker.offsets[3] > 0) {
                    this.mapGraphics.drawRect(this.mapOffsetX + blocker.state[0] * this.cellScale / 2, this.mapOffsetY + blocker.state[1] * this.cellScale / 2 + 1, 0, 0);
                    this.mapGraphicsLarge.drawRect(this.mapOffsetX + (blocker.state[0] << 1) * this.cellScale / 2, this.mapOffsetY + (blocker.state[1] << 1) * this.cellScale / 2 + 1, (this.cellScale > 2) ? 2 : 0, (this.cellScale > 2) ? 2 : 0);
                }
            }
        }
        // A black frame outlines each image before both are tinted.
        this.mapGraphics.drawRect(0, 0, this.mapPixelW + 1, this.mapPixelH + 1);
        this.mapGraphicsLarge.drawRect(0, 0, this.mapWidth + 1, this.mapHeight + 1);
        // Tinting turns pixels equal to the transparent colour fully clear, so only the drawn
        // walls and frame remain visible.
        this.mapImage = tintImage(this.mapImage, 150, this.resources.transparentColor);
        this.mapImageLarge = tintImage(this.mapImageLarge, 150, this.resources.transparentColor);
        this.updateMapZoom();
    }

    /**
     * Every pixel not equal to transparentColor, compared as a full ARGB int, keeps its RGB with
     * alpha 150, about 59 percent opaque. Matching pixels become 0, which is fully transparent.
     * The result is a new immutable image.
     */
    private static Image tintImage(final Image image, final int alpha, final int transparentColor) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; ++i) {
            if (pixels[i] != transparentColor) {
                pixels[i] &= 0xFFFFFF;
                pixels[i] |= 150 << 24;
            }
            else {
                pixels[i] = 0;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    static {
        // Index order 0 to 3 matches the facing values that findMoveTarget wraps modulo 4 for
        // pushDirection.
        GameLevel.DIRECTIONS = new short[][] { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
    }
    protected byte animatorTick;
}

/*
 * Holds the player unit's progression, inventory, key handling and HUD drawing, and shares much of
 * its state through world.hero rather than this instance. addExp turns gained experience into
 * level-ups and messages. addItem writes money, fixed inventory rows, gear rows or loose bag
 * entries and queues text through showMessage; useItem consumes a row and, for lucky bags, feeds
 * random rewards back through addItem. onTick maps each key code to turning, walking, scripts,
 * attacks and slot skills, starting the cooldowns that paintHud draws as arcs. resetState
 * allocates skillSlots, so it must run before onTick or paintHud.
 */
package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 玩家角色：经验与升级、物品增减、按键处理及界面绘制。
 */
public final class BattleState extends Unit {
    /**
     * Remaining cooldown per skill slot. A cast sets it to the skill's table column 2 times
     * 1000/50, so a base of 3 gives 60. Once it reads 0, onTick refills the skill's readiness
     * column. paintHud turns it into the dimmed arc.
     */
    protected int[] cooldowns = new int[6];
    /**
     * Skill id per slot, with -1 marking an empty slot. This stays null until resetState runs, so
     * onTick and paintHud need resetState to have been called first.
     */
    protected byte[] skillSlots;
    /**
     * Read by onTick only while action 3 is in its last frames: if set, the combo step state[12]
     * advances by one and the flag is cleared.
     */
    protected boolean pendingAdvance;

    /**
     * Loose items outside the fixed tables, each a short[11] added by addItem's fallback branch. A
     * loss removes the first entry whose column 0 equals the value and whose column 1 equals the
     * left argument. New entries store 0 in column 1.
     */
    protected Vector bag = new Vector();
    protected short[][] equipSlots = new short[8][11];
    /**
     * Rows indexed by item id, plus armorRowStart for equipment. Column 2 is the stack count,
     * capped at 99 by addItem. paintHud sums rows 0 to 3 and 4 to 7 for its two potion icons, and
     * handleDefeat spends from row 56.
     */
    protected short[][] inventory;
    /**
     * Same five-column layout as inventory, written by addItem's gear branch with kind 3 in column
     * 1.
     */
    protected short[][] gearCounts;
    protected short[][] materialCounts;
    protected short maxLevel;
    protected short[][] bossCounts;
    protected short[][] mapLayout;
    protected short maxMana;
    /**
     * Offset added to an equipment index to find its inventory row. addItem and meetsRequirement
     * read it from world.hero, not from this.
     */
    protected short armorRowStart;
    protected short equipRowCount;
    protected short attackRange = 8;
    protected short moveSpeed = 35;
    protected short moneyCap;
    protected short tickCounter = 0;
    protected short[][] eventGrid;
    /**
     * Element 0 is the experience held toward the next level and element 1 is the amount needed.
     * paintHud fills the experience bar as 71 times element 0 over element 1.
     */
    protected int[] expProgress = {0, 100};
    /**
     * Alternates a String and an int[] of {y, colour}, so each message takes two elements.
     * showMessage appends pairs, and paintHud draws only the first pair.
     */
    protected Vector messages = new Vector();
    /**
     * addItem clamps this at 999999 from above only. A negative value lowers it without any floor
     * check.
     */
    protected int cash = 0;
    protected short levelUpCount = 0;
    protected int[] targetStats = new int[5];
    protected String enemyName;
    protected String bossBarName;
    protected byte enemyNameTimer = 0;
    protected short bossShowTicks = (short) 600;
    protected byte enemyShowTicks = 50;
    protected byte selectedSkill = -1;
    protected byte turnPhase = 0;
    protected byte activeSlot = 0;
    protected short spawnCount = 0;
    protected short[][] shopItems;
    protected short shopCursor = 0;
    protected short[] rewardItems = new short[4];
    protected boolean redrawNeeded = false;
    protected boolean paused = false;
    /**
     * paintHud draws this with the combo glyph while it is above 0, and moves the number 25 pixels
     * further left for each extra digit.
     */
    protected short hitCombo = 0;
    protected byte hitComboTimer = 0;
    /**
     * While this is 10, the '0' key shows a dialog instead of dashing.
     */
    protected short lightSkillLevel = 10;
    protected boolean shieldActive = false;
    protected short hasteActive = 0;
    protected boolean hasteTurns = false;
    protected short poisonActive = 0;
    protected boolean poisonTurns = false;
    protected short bladeActive = 0;
    protected boolean bladeTurns = false;
    protected short guardActive = 0;
    protected boolean guardTurns = false;
    protected short sleepActive = 0;
    protected boolean sleepTurns = false;
    protected short curseActive = 0;
    protected boolean curseTurns = false;
    protected short rageActive = 0;
    protected boolean rageTurns = false;
    protected short rageLevel;
    protected byte dropCount;
    /**
     * Tens digit picks an armorTable group by column 4. The ones digit picks an exact subtype, and
     * 0 accepts any subtype. grantRandomEquip uses it.
     */
    protected short rewardGroupCode;
    protected byte lastAction = 0;
    protected boolean skipTurn = false;
    /**
     * Column 0 is the skill id, and unlockSkill writes 1 into column 3. For example,
     * unlockSkill(12) marks the second row and sets activeSlot to 1.
     */
    protected byte[][] skillTable = {
            {1, 5, 28, 2},
            {12, 18, 13, 0},
    };
    Unit targetActor;
    private DataReader resources;
    protected byte petUnitType = 47;
    protected boolean petCalledOut = false;
    protected boolean loaded = false;

    /**
     * Caches the world's resources before allocate runs, so later methods can read the data tables
     * through this.resources.
     */
    public BattleState(GameLevel world) {
        super(world);
        this.resources = world.resources;
        this.moneyCap = (short) 32000;
        allocate(true);
    }

    /**
     * 增加经验，经验满时升级，等级上限为255。
     *
     * @param exp        获得的经验
     * @param multiplied 为true时经验已含倍率，直接加入；为false时按倍率放大
     */
    final void addExp(int exp, boolean multiplied) {
        // The multiplier is settings[1] plus 1. With settings[1] at 1, a gain of 50 adds 100.
        if (!multiplied) {
            this.expProgress[0] += exp * (this.resources.settings[1] + 1);
        } else {
            this.expProgress[0] += exp;
        }
        // A loop rather than a single check, so one large gain can grant several levels. At level
        // 1 with 0 of 100, a gain of 350 leaves 250 of 201 at level 2, then 49 of 305 at level 3.
        while (this.expProgress[0] >= this.expProgress[1]) {
            if (this.attrs[25] < 255) { //判断当前等级是否已经达到最大等级
                this.expProgress[0] -= this.expProgress[1];
                // The next threshold adds the square of the level held before this step, plus 100.
                // attrs[25] is read before loadStats raises it, so from level 1 the threshold goes
                // from 100 to 201, and from level 2 it goes from 201 to 305.
                this.expProgress[1] = this.expProgress[1] + this.attrs[25] * this.attrs[25] + 100;  //下一级的总经验
                loadStats(this.attrs[25] + 1, 1, true);

                // state[47] takes the frame count of the animation selected by
                // world.objectLayers[0][1].
                this.state[47] = (byte) this.world.resources.animations[this.world.objectLayers[0][1]][1].length;
                // This counts once per level gained, and it counts on world.hero rather than on
                // this instance.
                this.world.hero.levelUpCount++;
                this.showMessage(this.world.hintTexts[99] + this.attrs[25] + this.world.hintTexts[100]);
            } else {
                // At the level cap the surplus is dropped. Setting the counter to 0 ends the loop,
                // because the threshold is never below 100.
                this.expProgress[0] = 0;
            }
        }
    }

    /**
     * 重置角色状态、技能栏与经验，并给予初始道具。
     */
    final void resetState() {
        int index;
        // Clears column 1 of every row in world.hero's table. That is a different object from this
        // instance whenever this is not the hero.
        for (index = 0; index < this.world.hero.table.length; ++index) {
            this.world.hero.table[index][1] = 0;
        }

        // Every status timer restarts at 0, so no effect carries over into the fresh state.
        for (index = 0; index < this.statusTimers.length; ++index) {
            this.statusTimers[index] = 0;
        }

        this.attrs[12] = 0;
        this.attrs[23] = 0;
        // A new six-slot array. onTick and paintHud index it every call, so neither may run before
        // this line has executed once.
        this.skillSlots = new byte[6];
        this.targetStats = new int[5];
        this.state[13] = 1;
        // Stats are reloaded for level 1. The experience threshold reset below matches the 100
        // that addExp expects at that level.
        this.loadStats(1, 0, false);
        this.tickCounter = 0;
        // Slots 0 to 2 start with skill rows 0, 1 and 3; slots 3 to 5 start empty.
        this.skillSlots[0] = 0;
        this.skillSlots[1] = 1;
        this.skillSlots[2] = 3;
        this.skillSlots[3] = -1;
        this.skillSlots[4] = -1;
        this.skillSlots[5] = -1;
        this.activeSlot = 0;
        this.expProgress[0] = 0;
        this.expProgress[1] = 100;
        // Grants 10 each of item rows 0 and 4 from itemData without showing messages.
        addItem(0, 6, 10, false);
        addItem(4, 6, 10, false);
    }

    /**
     * 在技能表中查找编号，标记为已开启并记录所在行。
     */
    final void unlockSkill(int id) {
        // Only the first row whose id matches is marked. If no row matches, activeSlot keeps its
        // old value. activeSlot stores the skillTable row, not a skill-bar slot.
        for (int row = 0; row < this.skillTable.length; ++row) {
            if (id == this.skillTable[row][0]) {
                this.skillTable[row][3] = 1;
                this.activeSlot = (byte) row;
                break;
            }
        }
    }

    /**
     * 角色倒下：满足条件时消耗复活石复活，否则游戏失败。
     */
    final void handleDefeat() {
        // The cutscene flag is set, saving is blocked and any pending effect is cleared before the
        // revival check. These resets apply whether the player revives or loses.
        this.world.cutscenePlaying = true;
        this.resources.pendingSave = false;
        this.world.effectCount = 0;
        this.world.effectTimer = 0;
        this.world.effectKind = 0;
        this.world.effectData = null;
        // Revival needs to be in battle, companion table[20][1] at 1, and at least one in
        // inventory row 56.
        if (this.world.hero.petCalledOut && this.world.pet.table[20][1] == 1 && this.inventory[56][2] > 0) {     //复活条件满足
            // On revival the companion plays action 26, one stone is spent and the hero returns to
            // action 0 with its current facing.
            this.world.pet.setAction(0, 0, 26);
            --this.inventory[56][2];
            this.setAction(this.state[9], this.state[11], 0);
            this.world.cutscenePlaying = false;
            // The invincibility window is set on world.hero.
            this.world.hero.invincibilityTimer = 200;
            this.damageNumbers.removeAllElements();

            // Clears status timers 8 to 13 only. Lower timers keep their values.
            for (int i = 0; i < 6; ++i) {
                this.statusTimers[i + 8] = 0;
            }

            this.state[43] = 0;
            // state[22], the step length that stepForward doubles, is restored from state[32]. HP
            // and attrs[4] are refilled to their maximums in hp[1] and attrs[6].
            this.state[75] = this.state[31];
            this.state[22] = this.state[32];
            this.hp[0] = this.hp[1];
            this.attrs[4] = this.attrs[6];
            ChoiceDialog.get(this.world).show("军魂使用信魂复活了你，失去复活石X1", null, 2);
            return;
        }

        // Without a revival the game stops. world.cutscenePlaying stays true, as set above.
        ChoiceDialog.get(this.world).show("游戏失败", null, 2);
        this.world.stopped = true;
    }

    /**
     * 增减金钱或物品并提示。left为4时是金钱，5、6、7分别对应armorTable、itemData、gearData，其余为背包物品；count为负时减少。
     */
    final boolean addItem(int value, int left, int count, boolean visible) {
        // A one-element array, so DataReader.readCell can write the row's name into it. Names are
        // cut at the first '/'.
        String[] names = new String[]{""};
        // For money, count is ignored. The sign of value decides whether the gain or loss message
        // is shown.
        if (left == 4) {
            this.cash += value;
            if (this.cash > 999999) {
                this.cash = 999999;
            }

            if (value < 0) {
                if (visible) {
                    this.showMessage("失去 " + this.world.hintTexts[41] + -value);
                }
            } else if (visible) {
                this.showMessage("获得 " + this.world.hintTexts[41] + value);
            }
        } else if (left == 5) {
            // Equipment rows sit at value plus hero.armorRowStart. If a change would pass 99, the
            // stack is set to 99, hasRoomFor is skipped and the call still returns true. For
            // example, 95 plus 10 leaves 99.
            if (this.inventory[value + this.world.hero.armorRowStart][2] + count > 99) {
                this.inventory[value + this.world.hero.armorRowStart][2] = 99;
                if (visible) {
                    this.showMessage(this.world.hintTexts[40]);
                }
            } else {
                // When hasRoomFor refuses, hint 39 is shown and the row is left unchanged.
                if (!this.world.effectManager.hasRoomFor(value + this.world.hero.armorRowStart, DataReader.readCell(this.resources.armorTable, value, 2, (short) 0, null, false), count, false)) {
                    if (visible) {
                        this.showMessage(this.world.hintTexts[39]);
                    }

                    return false;
                }

                // Row layout: column 0 is the row index, 1 is the kind (2 here, 1 for item rows, 3 for
                // gear), 2 is the count, and 3 and 4 are copied from data columns.
                this.inventory[value + this.world.hero.armorRowStart][0] = (short) (value + this.world.hero.armorRowStart);
                this.inventory[value + this.world.hero.armorRowStart][1] = 2;
                this.inventory[value + this.world.hero.armorRowStart][2] += count;
                this.inventory[value + this.world.hero.armorRowStart][3] = (short) DataReader.readCell(this.resources.armorTable, value, 2, (short) 0, null, false);
                this.inventory[value + this.world.hero.armorRowStart][4] = (short) DataReader.readCell(this.resources.armorTable, value, 6, (short) 0, null, false);
                DataReader.readCell(this.world.resources.armorTable, value, 0, (short) 0, names, false);
                names[0] = DataReader.split(names[0], '/')[0];
                if (count < 0) {
                    if (visible) {
                        this.showMessage("失去 " + names[0] + " X" + -count);
                    }
                } else {
                    // Only gains advance quests, and they use the equipment index without the
                    // armorRowStart offset.
                    this.updateQuestProgress(value, count);
                    if (visible) {
                        this.showMessage("获得 " + names[0] + " X" + count);
                    }
                }
            }
        } else if (left == 6) {
            // Item rows are indexed by value directly, with no offset. A change past 99 is handled
            // as in the equipment branch: capped at 99, returns true.
            if (this.inventory[value][2] + count > 99) {   //道具数量上限99
                this.inventory[value][2] = 99;
                if (visible) {
                    this.showMessage(this.world.hintTexts[40]);
                }
            } else {
                if (!this.world.effectManager.hasRoomFor(value, DataReader.readCell(this.resources.itemData, value, 1, (short) 0, null, false), count, false)) {
                    if (visible) {
                        this.showMessage(this.world.hintTexts[39]);
                    }

                    return false;
                }

                this.inventory[value][0] = (short) value;
                this.inventory[value][1] = 1;
                this.inventory[value][2] += count;
                // Column 3 copies itemData column 1, the same column useItem reads as the item's
                // type.
                this.inventory[value][3] = (short) DataReader.readCell(this.resources.itemData, value, 1, (short) 0, null, false);
                this.inventory[value][4] = (short) DataReader.readCell(this.resources.itemData, value, 14, (short) 0, null, false);
                DataReader.readCell(this.world.resources.itemData, value, 0, (short) 0, names, false);
                names[0] = DataReader.split(names[0], '/')[0];
                if (count < 0) {
                    if (visible) {
                        this.showMessage("失去 " + names[0] + " X" + -count);
                    }
                } else if (visible) {
                    this.showMessage("获得 " + names[0] + " X" + count);
                }
            }
        } else if (left == 7) {
            // Gear skips hasRoomFor, so a gear change that stays under the cap always goes through.
            if (this.gearCounts[value][2] + count > 99) {   //限定最大99
                this.gearCounts[value][2] = 99;
                if (visible) {
                    this.showMessage(this.world.hintTexts[40]);
                }
            } else {
                this.gearCounts[value][0] = (short) value;
                this.gearCounts[value][1] = 3;
                this.gearCounts[value][2] += count;
                this.gearCounts[value][3] = (short) DataReader.readCell(this.resources.gearData, value, 1, (short) 0, null, false);
                this.gearCounts[value][4] = (short) DataReader.readCell(this.resources.gearData, value, 10, (short) 0, null, false);
                DataReader.readCell(this.world.resources.gearData, value, 0, (short) 0, names, false);
                names[0] = DataReader.split(names[0], '/')[0];
                if (count < 0) {
                    if (visible) {
                        this.showMessage("失去 " + names[0] + " X" + -count);
                    }
                } else if (visible) {
                    this.showMessage("获得 " + names[0] + " X" + count);
                }
            }
        } else if (this.world.effectManager.hasRoomFor(value, 1, count, false)) {
            DataReader.readCell(this.world.resources.equipData, value, 0, (short) 0, names, false);
            names[0] = DataReader.split(names[0], '/')[0];
            short[] entry;
            int index;
            // A loss removes at most one matching entry, whatever the size of count. The message
            // still shows the full count.
            if (count < 0) {
                for (index = 0; index < this.bag.size(); ++index) {
                    entry = (short[]) this.bag.elementAt(index);
                    if (value == entry[0] && left == entry[1]) {
                        this.bag.removeElementAt(index);
                        break;
                    }
                }
                if (visible) {
                    this.showMessage("失去 " + names[0] + " X" + -count);
                }
            } else {
                // A gain appends exactly one entry with count 1 in column 2, even when count is
                // larger.
                entry = new short[11];
                entry[0] = (short) value;
                entry[1] = 0;
                entry[2] = 1;
                entry[3] = (short) DataReader.readCell(this.resources.equipData, value, 1, (short) 0, null, false);
                entry[4] = 0;
                entry[5] = 0;
                entry[6] = 0;
                entry[7] = 0;
                entry[8] = 0;
                entry[9] = 0;
                entry[10] = (short) DataReader.readCell(this.resources.equipData, value, 14, (short) 0, null, false);
                this.bag.addElement(entry);
                if (visible) {
                    this.showMessage("获得 " + names[0] + " X" + count);
                }
            }

        } else {
            if (visible) {
                this.showMessage(this.world.hintTexts[39]);
            }

            return false;
        }
        // Reached by money changes, capped stacks and accepted changes. Only a hasRoomFor refusal
        // returns false.
        return true;
    }

    /**
     * 加入一条提示消息及其位置与颜色；上一条消息已是hintTexts[39]时不再加入。
     * @param message
     */
    private void showMessage(String message) {
        this.world.heroMessagesHidden = false;
        // Texts and positions are stored in pairs, so element size − 2 is the last text. While
        // that text equals hintTexts[39], nothing more is queued, though heroMessagesHidden is still
        // cleared.
        if (this.messages.size() <= 1 || !this.world.hintTexts[39].equals(this.messages.elementAt(this.messages.size() - 2).toString())) {
            // The y grows by one lineHeight per queued message. With two queued (size 4), the new
            // entry gets screenHeight − 30 + 2 × lineHeight. 16777215 is white, 0xFFFFFF.
            int[] entry = new int[]{DataReader.screenHeight - 30 + this.messages.size() / 2 * this.resources.lineHeight, 16777215};
            this.messages.addElement(message);
            this.messages.addElement(entry);
        }

    }

    /**
     * 使用道具：类型9回复hp，类型10回复attrs[4]，类型14为福袋，随机给予奖励。
     */
    final void useItem(int kind) {
        // The item's type comes from itemData column 1. Types other than 9, 10 and 14 do nothing
        // here.
        int type = DataReader.readCell(this.world.resources.itemData, kind, 1, (short) 0, null, false);

        int value;
        int restore;
        if (type == 9) {                     //回血药
            // Restores column 3 times 10: a value of 5 heals 50, capped at hp[1]. The same rule
            // refills attrs[4] up to attrs[6] for type 10.
            value = DataReader.readCell(this.world.resources.itemData, kind, 3, (short) 0, null, false);
            restore = value * 10;
            this.hp[0] += restore;
            if (this.hp[0] > this.hp[1]) {
                this.hp[0] = this.hp[1];
            }

            // Counts every use, including one made at full health.
            ++this.world.hpPotionsUsed;
        } else {
            if (type == 10) {              //回心药
                value = DataReader.readCell(this.world.resources.itemData, kind, 3, (short) 0, null, false);
                restore = value * 10;
                this.attrs[4] += restore;
                if (this.attrs[4] > this.attrs[6]) {
                    this.attrs[4] = this.attrs[6];
                }

                ++this.world.mpPotionsUsed;
            } else {
                if (type == 14) {              //福袋
                    Vector rewards = new Vector();
                    String[] name = new String[]{""};

                    // Each of the three reward groups uses three itemData columns: slot × 3 + 2 is
                    // the reward type, + 3 the reward id and + 4 the probability compared against
                    // the roll. Slot 1, for example, reads columns 5, 6 and 7.
                    for (int slot = 0; slot < 3; ++slot) {               //最多三次随机运算
                        int rewardType = DataReader.readCell(this.world.resources.itemData, kind, slot * 3 + 2, (short) 0, null, false);
                        int probability = DataReader.readCell(this.world.resources.itemData, kind, slot * 3 + 4, (short) 0, null, false);    //奖励出现的概率
                        int roll = this.world.randomInt(100);
                        if (rewardType != 0 && roll < probability) {
                            int rewardId = DataReader.readCell(this.world.resources.itemData, kind, slot * 3 + 3, (short) 0, null, false);
                            int amount = this.world.randomInt(3) + 1;
                            String label;
                            int index;
                            Vector candidates;
                            byte picked;
                            int multiplier;
                            // Each case that fails to grant uses continue, which moves on to the
                            // next reward group. Only granted rewards reach the summary list.
                            switch (rewardType) {   //处理福袋中的道具：
                                case 1:            //处理背包内道具
                                    // A left value of 0 sends the reward to addItem's bag branch.
                                    // This reward always grants exactly one.
                                    if (!this.addItem(rewardId, 0, 1, false)) {
                                        continue;
                                    }
                                    DataReader.readCell(this.world.resources.equipData, rewardId, 0, (short) 0, name, false);
                                    name[0] = DataReader.split(name[0], '/')[0];
                                    rewards.addElement(new StringBuffer().append(name[0]).append(" X").append(1).toString());
                                    continue;
                                case 2:            //随机一件同类装备
                                    candidates = new Vector();

                                    // The upper bound is inclusive. With armorTable.size() at 40,
                                    // indices 0 to 18 are scanned.
                                    for (index = 0; index <= this.resources.armorTable.size() / 2 - 2; ++index) {
                                        // Matches armorTable column 4 by tens digit. A rewardId of
                                        // 30 accepts any value from 30 to 39, while 32 accepts
                                        // only 32.
                                        if (DataReader.readCell(this.resources.armorTable, index, 4, (short) 0, null, false) / 10 == rewardId / 10) {
                                            if ((rewardId % 10 == 0)) {
                                                candidates.addElement(new StringBuffer().append(index).toString());
                                            } else if ((DataReader.readCell(this.resources.armorTable, index, 4, (short) 0, null, false) % 10 == rewardId % 10)) {
                                                candidates.addElement(new StringBuffer().append(index).toString());
                                            }
                                        }
                                    }

                                    if (candidates.size() > 0) {
                                        picked = (byte) Integer.parseInt(candidates.elementAt((byte) this.world.randomInt(candidates.size())).toString());
                                        if (!this.addItem(picked, 5, amount, false)) {
                                            continue;
                                        }
                                        DataReader.readCell(this.world.resources.armorTable, picked, 0, (short) 0, name, false);
                                        name[0] = DataReader.split(name[0], '/')[0];
                                        rewards.addElement(new StringBuffer().append(name[0]).append(" X").append(amount).toString());
                                        continue;
                                    }
                                    continue;
                                case 3:            //处理道具
                                    if (!this.addItem(rewardId, 6, amount, false)) {
                                        continue;
                                    }
                                    DataReader.readCell(this.world.resources.itemData, rewardId, 0, (short) 0, name, false);
                                    name[0] = DataReader.split(name[0], '/')[0];
                                    rewards.addElement(new StringBuffer().append(name[0]).append(" X").append(amount).toString());
                                    continue;
                                case 4:            //处理金钱
                                    label = "金钱";
                                    // Adjusts the amount by a percentage between the randomInt
                                    // result shifted by −20. With rewardId 100 and a multiplier of
                                    // −20, the player gets 100 + (−2000 / 100) = 80.
                                    multiplier = this.world.randomInt(41) - 20;
                                    // Count 0 is passed because the money branch of addItem reads
                                    // only the value. Its result is not checked.
                                    this.addItem(rewardId + rewardId * multiplier / 100, 4, 0, false);
                                    rewards.addElement(new StringBuffer().append(label).append(rewardId + rewardId * multiplier / 100).toString());
                                    continue;
                                case 5:            //处理装备
                                    // The addItem result is ignored, so this reward is listed even
                                    // when the gear stack was capped at 99.
                                    this.addItem(rewardId, 7, amount, false);
                                    DataReader.readCell(this.world.resources.gearData, rewardId, 0, (short) 0, name, false);
                                    name[0] = DataReader.split(name[0], '/')[0];
                                    rewards.addElement(new StringBuffer().append(name[0]).append(" X").append(amount).toString());
                            }
                        }
                    }

                    // Up to three rewards are joined with commas into one dialog. An empty list
                    // shows the empty-bag text instead.
                    if (rewards.size() > 0) {
                        String second = "";
                        String third = "";
                        String first = rewards.elementAt(0).toString();
                        if (rewards.size() > 1) {
                            second = new StringBuffer().append(",").append(rewards.elementAt(1).toString()).toString();
                        }

                        if (rewards.size() > 2) {
                            third = new StringBuffer().append(",").append(rewards.elementAt(2).toString()).toString();
                        }

                        ChoiceDialog.get(this.world).show(new StringBuffer().append("恭喜你获得了").append(first).append(second).append(third).toString(), null, 2);
                    } else {
                        ChoiceDialog.get(this.world).show("福袋里什么都没，谢谢参与", null, 2);
                    }
                }

            }
        }
    }

    /**
     * 检查是否满足条件：type为0时比较金钱（requirement×100），其余比较对应物品的数量。
     */
    final boolean meetsRequirement(int type, int itemRow, int requirement) {
        // Type 0 compares money in units of 100: a requirement of 5 needs cash of at least 500,
        // read from world.hero.
        if (type == 0) {
            if (this.world.hero.cash >= requirement * 100) {
                return true;
            }
        } else if (type == 1) {
            // Types 1 and 2 count the row with different countMatches flags. Any other type counts
            // the equipment row, offset by armorRowStart.
            if (this.world.countMatches(itemRow, true, true) >= requirement) {
                return true;
            }
        } else if (type == 2) {
            if (this.world.countMatches(itemRow, false, false) >= requirement) {
                return true;
            }
        } else if (this.world.countMatches(itemRow + this.world.hero.armorRowStart, false, false) >= requirement) {
            return true;
        }

        return false;
    }

    /**
     * 处理按键：方向键转向或移动，'5'触发前方脚本或攻击，'1'、'3'、'7'、'9'、'*'释放技能栏技能，'0'轻功，35切换地图模式。
     *
     * @param command 按键码
     * @param idle    command为0时是否重置动作
     */
    final void onTick(int command, boolean idle) {
        // While a script holds the controls (locked), keys do nothing.
        if (this.locked) {
            command = 0;
        }
        // Counts down once per call; the enemyName is painted while it is above 0.
        if (this.enemyNameTimer > 0) {
            --this.enemyNameTimer;
        }

        int slot;
        //冷却结束的技能恢复为可用
        for (slot = 0; slot < 6; ++slot) {
            // A skill is castable when its table column 4 has reached column 2. Once the slot's
            // cooldown reads 0, column 4 is set back to column 2, making the skill ready again.
            if (this.skillSlots[slot] >= 0 && this.table[this.skillSlots[slot]][4] < this.table[this.skillSlots[slot]][2] && this.cooldowns[slot] == 0) {
                this.table[this.skillSlots[slot]][4] = this.table[this.skillSlots[slot]][2];
            }
        }

        // 0 means no key this call. With idle set, any action other than 0 or 12 is reset to 12 while
        // EffectManager.heroFrozen is set and to 0 otherwise.
        if (command == 0) {
            // Every keyless call marks bit 1 dirty.
            this.world.dirtyFlags |= 1;
            if (idle && this.state[10] != 0 && this.state[10] != 12) {
                if (EffectManager.heroFrozen) {
                    this.setAction(this.state[9], this.state[11], 12);
                } else {
                    this.setAction(this.state[9], this.state[11], 0);
                }
            }
            // Action 11 sets selected, which makes the next stepForward stay in place.
            if (this.state[10] == 11) {
                this.selected = true;
            }
        } else if (this.state[10] != 8 && this.state[10] != 5) {
            int direction = -1;
            int attacked = 0;
            // The negative codes and digits pair up: '8' faces 0, '6' faces 1, '2' faces 2 and '4'
            // faces 3. Each turn is allowed only when canTurn accepts the current action.
            switch (command) {
                case -5:
                case '5':
                    // Checks one undoubled step ahead, unlike stepForward, which doubles the step.
                    // The ahead unit is searched with typeInfo bits 16 to 23 and the top byte.
                    short[] pos = this.world.stepAlong(this.attrs[0], this.attrs[1], this.state[22], this.state[9]);
                    short targetX = pos[0];
                    short targetY = pos[1];
                    Unit target = this.world.findMoveTarget(targetX, targetY, this.typeInfo >> 16 & 255, this.typeInfo >>> 24, this, true, null, 3);
                    // A unit ahead with frames and trigger 7 starts its script on the script stack
                    // in place of an attack.
                    if (target != null && target != this && target.frames != null && target.hasTrigger(7)) {
                        ScriptInterpreter script = new ScriptInterpreter(target.state[8], 7, this.world.scriptMode(-1, target.state[8], 0, false), target);
                        this.world.scriptStack.addElement(script);
                        this.world.resources.resumeState = 4;
                        this.world.packedValue(0, 18, true);
                    } else {
                        // A pending kind-3 effect fires with mode 2 before the attack.
                        if (this.world.effectKind == 3) {
                            this.world.effectManager.useSkill(this, this.world.effectData, this.state[9], 0, 2);
                        }
                        performAttack();
                        attacked = 1;
                    }
                    break;
                case -4:
                case '6':
                    if (canTurn(this.state[10])) {
                        direction = 1;
                    }
                    break;
                case -3:
                case '4':
                    if (canTurn(this.state[10])) {
                        direction = 3;
                    }
                    break;
                case -2:
                case '8':
                    if (canTurn(this.state[10])) {
                        direction = 0;
                    }
                    break;
                case -1:
                case '2':
                    if (canTurn(this.state[10])) {
                        direction = 2;
                    }
                    break;
                case 35:
                    // Cycles mapMode through 0, 1 and 2, then back to 0.
                    ++this.world.mapMode;
                    if (this.world.mapMode > 2) {
                        this.world.mapMode = 0;
                    }

                    this.world.updateMapZoom();
                    this.world.dirtyFlags |= 1;
                    this.resources.refresh();
                    // A toggle: taken once a press, not again on each tick it is held.
                    this.resources.clearKeys();
                    break;
                // Each skill key follows the same order, shown here for '*' and below for '1',
                // '3', '7' and '9' (slots 0 to 3). First a pending world effect fires with mode 2;
                // '*' skips this step. Then the key's effect timer fires with mode 1. Finally the
                // slot casts with mode 0 if it is ready, attrs[4] covers the cost and useSkill
                // accepts.
                case '*':
                    if (this.world.effectTimer == 5) {
                        this.world.effectManager.useSkill(this, this.table[this.skillSlots[4]], this.state[9], 5, 1);
                    }

                    if (skillSlots[4] >= 0) {
                        if (this.table[this.skillSlots[4]][4] >= this.table[this.skillSlots[4]][2] && this.attrs[4] >= getSkillCost(this.skillSlots[4]) && this.world.effectManager.useSkill(this, this.table[this.skillSlots[4]], this.state[9], 5, 0)) {
                            this.state[44] = this.skillSlots[4];
                            this.attrs[4] -= getSkillCost(this.skillSlots[4]);
                            byte cooldownBase = this.table[this.skillSlots[4]][2];
                            // 1000/50 gives 20 cooldown units per unit of base, so a base of 2
                            // starts at 40.
                            this.cooldowns[4] = cooldownBase * 1000 / 50;   //冷却时长
                            this.table[this.skillSlots[4]][4] = 0;
                        }

                    }
                    this.world.dirtyFlags |= 1;
                    this.resources.refresh();
                    break;
                case '0':
                    // 10 is the locked value set in the field initialiser, so the dash needs
                    // lightSkillLevel changed elsewhere.
                    if (this.lightSkillLevel == 10) {
                        ChoiceDialog.get(this.world).show("未开启轻功剧情", null, 2);
                        this.world.dirtyFlags |= 1;
                        this.resources.refresh();
                    } else {
                        this.world.effectManager.lightFootDash(this.state[9]);
                        this.world.dirtyFlags |= 1;
                        this.resources.refresh();
                    }
                    break;
                case '1':
                    if (this.world.effectKind == 1) {
                        this.world.effectManager.useSkill(this, this.world.effectData, this.state[9], 1, 2);
                    }
                    if (this.world.effectTimer == 1) {
                        this.world.effectManager.useSkill(this, this.table[this.skillSlots[0]], this.state[9], 1, 1);
                    }
                    if (skillSlots[0] >= 0) {
                        if (this.table[this.skillSlots[0]][4] >= this.table[this.skillSlots[0]][2] && this.attrs[4] >= getSkillCost(this.skillSlots[0]) && this.world.effectManager.useSkill(this, this.table[this.skillSlots[0]], this.state[9], 1, 0)) {
                            this.state[44] = this.skillSlots[0];
                            this.attrs[4] -= getSkillCost(this.skillSlots[0]);
                            byte cooldownBase = this.table[this.skillSlots[0]][2];
                            this.cooldowns[0] = cooldownBase * 1000 / 50;
                            this.table[this.skillSlots[0]][4] = 0;
                        }
                    }
                    this.world.dirtyFlags |= 1;
                    this.resources.refresh();
                    break;
                case '3':
                    if (this.world.effectKind == 2) {
                        this.world.effectManager.useSkill(this, this.world.effectData, this.state[9], 2, 2);
                    }
                    if (this.world.effectTimer == 2) {
                        this.world.effectManager.useSkill(this, this.table[this.skillSlots[1]], this.state[9], 2, 1);
                    }
                    if (skillSlots[1] >= 0) {
                        if (this.table[this.skillSlots[1]][4] >= this.table[this.skillSlots[1]][2] && this.attrs[4] >= getSkillCost(this.skillSlots[1]) && this.world.effectManager.useSkill(this, this.table[this.skillSlots[1]], this.state[9], 2, 0)) {
                            this.state[44] = this.skillSlots[1];
                            this.attrs[4] -= getSkillCost(this.skillSlots[1]);
                            byte cooldownBase = this.table[this.skillSlots[1]][2];
                            this.cooldowns[1] = cooldownBase * 1000 / 50;
                            this.table[this.skillSlots[1]][4] = 0;
                        }

                    }
                    this.world.dirtyFlags |= 1;
                    this.resources.refresh();
                    break;
                case '7':
                    if (this.world.effectKind == 4) {
                        this.world.effectManager.useSkill(this, this.world.effectData, this.state[9], 3, 2);
                    }

                    if (this.world.effectTimer == 3) {
                        this.world.effectManager.useSkill(this, this.table[this.skillSlots[2]], this.state[9], 3, 1);
                    }

                    if (skillSlots[2] >= 0) {
                        if (this.table[this.skillSlots[2]][4] >= this.table[this.skillSlots[2]][2] && this.attrs[4] >= getSkillCost(this.skillSlots[2]) && this.world.effectManager.useSkill(this, this.table[this.skillSlots[2]], this.state[9], 3, 0)) {
                            this.state[44] = this.skillSlots[2];
                            this.attrs[4] -= getSkillCost(this.skillSlots[2]);
                            byte cooldownBase = this.table[this.skillSlots[2]][2];
                            this.cooldowns[2] = cooldownBase * 1000 / 50;
                            this.table[this.skillSlots[2]][4] = 0;
                        }

                    }
                    this.world.dirtyFlags |= 1;
                    this.resources.refresh();
                    break;
                case '9':
                    if (this.world.effectKind == 5) {
                        this.world.effectManager.useSkill(this, this.world.effectData, this.state[9], 4, 2);
                    }

                    if (this.world.effectTimer == 4) {
                        this.world.effectManager.useSkill(this, this.table[this.skillSlots[3]], this.state[9], 4, 1);
                    }

                    if (skillSlots[3] >= 0) {
                        if (this.table[this.skillSlots[3]][4] >= this.table[this.skillSlots[3]][2] && this.attrs[4] >= getSkillCost(this.skillSlots[3]) && this.world.effectManager.useSkill(this, this.table[this.skillSlots[3]], this.state[9], 4, 0)) {
                            this.state[44] = this.skillSlots[3];
                            this.attrs[4] -= getSkillCost(this.skillSlots[3]);
                            byte cooldownBase = this.table[this.skillSlots[3]][2];
                            this.cooldowns[3] = cooldownBase * 1000 / 50;
                            this.table[this.skillSlots[3]][4] = 0;
                        }

                    }

                    this.world.dirtyFlags |= 1;
                    this.resources.refresh();
                    break;
                default:
                    break;
            }

            if (attacked > 0) {
                // An attack from idle or walking starts action 3 at combo step 0. During action 3,
                // a press in the last three frames advances the step when pendingAdvance is set,
                // wrapping from 2 back to 0. With 10 frames, that means frame 7 or later.
                switch (this.state[10]) {
                    case 0:
                    case 1:
                        this.state[12] = 0;
                        this.state[42] = 0;
                        this.setAction(this.state[9], this.state[11], 3);
                        break;
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    default:
                        break;
                    case 3:
                        if (this.state[6] > this.frames[this.state[7]].length - 4) {
                            if (this.pendingAdvance) {
                                ++this.state[12];
                                this.pendingAdvance = false;
                            }

                            if (this.state[12] > 2) {
                                this.state[12] = 0;
                            }
                        }
                }

                this.world.dirtyFlags |= 1;
            }

            // A press toward a new facing only turns and keeps the current action. A second press
            // in the same facing starts walking from frame 1: action 11 while heroFrozen is set, 1
            // otherwise.
            if (direction >= 0) {
                this.selected = false;
                if (this.state[9] != direction) {
                    this.setAction(direction, direction, this.state[10]);
                } else if (this.state[10] != 1 && this.state[10] != 11) {
                    if (EffectManager.heroFrozen) {
                        this.setAction(direction, direction, 11);
                    } else {
                        this.setAction(direction, direction, 1);
                    }

                    // Walking starts from frame 1, not 0.
                    this.state[6] = 1;
                    this.world.dirtyFlags |= 1;
                }
            }
        }

    }

    /**
     * 动作是否为0、1、11、12之一，只有这些动作下方向键生效。
     */
    private static boolean canTurn(byte action) {
        // The same four actions are the only ones onTick's idle reset leaves alone.
        return action == 0 || action == 1 || action == 11 || action == 12;
    }

    /**
     * 向面朝方向前进一步；前方有单位时不移动，mode为1时尝试触发其脚本4。
     *
     * @return 前方单位无动画帧或已触发脚本时为true
     */
    final boolean stepForward(int mode) {
        boolean triggered = false;
        byte step = this.state[22];
        // The move is twice state[22], so a value of 3 steps 6 units.
        step = (byte) (step << 1);
        // selected, set by onTick during action 11, turns this call into a zero-length step and
        // switches to action 12.
        if (this.selected) {
            step = 0;
            this.setAction(this.state[9], this.state[11], 12);
            this.selected = false;
        }

        short[] pos = this.world.stepAlong(this.attrs[0], this.attrs[1], step, this.state[9]);
        short nextX = pos[0];
        short nextY = pos[1];
        Unit target = this.world.findMoveTarget(nextX, nextY, this.typeInfo >> 16 & 255, this.typeInfo >>> 24, this, true, null, 3);
        if (target != null && target != this) {
            // In mode 1, a frameless unit ahead returns true at once, and the hero does not move.
            if (mode == 1) {
                if (target.frames == null) {
                    return true;
                }

                if (target.hasTrigger(4)) {
                    ScriptInterpreter script = new ScriptInterpreter(target.state[8], 4, this.world.scriptMode(-1, target.state[8], 0, false), target);
                    this.world.scriptStack.addElement(script);
                    this.world.resources.resumeState = 4;
                    this.world.packedValue(0, 18, true);
                    triggered = true;
                }
            }

            // Outside mode 1, a frameless unit ahead is treated as no unit, so the hero moves onto
            // its spot.
            if (target.frames == null) {
                target = null;
            }
        }

        if (target == null) {
            this.attrs[0] = nextX;
            this.attrs[1] = nextY;
            // Recomputes the map cell in state[0] and state[1] from the new position, then marks
            // bit 2 dirty.
            short[] cell = this.world.screenToMap(this.attrs[0], this.attrs[1], null, true);
            this.state[0] = (byte) cell[0];
            this.state[1] = (byte) cell[1];
            this.world.dirtyFlags |= 2;
        }

        return triggered;
    }

    /**
     * 用数字图绘制文字。
     */
    private void drawNumber(Graphics graphics, int x, int y, String text) {
        this.world.resources.drawDigits(graphics, x, y, text, false, null, 6, 5);
    }

    /**
     * 绘制界面：血条、经验条、等级、计时、技能栏及提示消息。
     */
    final void paintHud(Graphics graphics) {
        // Nothing is drawn without frames or while paused.
        if (this.frames != null) {
            if (!this.paused) {
                this.resources.draw(graphics, this.resources.hudSprite, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 0, -1, (short[]) null);
                short[] anchor = this.resources.layout(null, this.resources.hudSprite, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 0, 0);
                // Each bar is clipped to a fraction of its full width: 70 for HP, 69 for attrs[4],
                // 71 for experience. HP of 30 out of 120 gives 17 pixels. The clip array holds
                // left, top, right and bottom, 4 pixels tall.
                int barWidth = 70 * this.hp[0] / this.hp[1];
                short[] clip = new short[]{anchor[0], anchor[1], (short) (barWidth + anchor[0]), (short) (anchor[1] + 4)};
                this.resources.draw(graphics, this.resources.hudSprite, anchor[0], anchor[1], 1, 0, clip);
                anchor = this.resources.layout(null, this.resources.hudSprite, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 0, 1);
                barWidth = 69 * this.attrs[4] / this.attrs[6];
                clip = new short[]{anchor[0], anchor[1], (short) (barWidth + anchor[0]), (short) (anchor[1] + 4)};
                this.resources.draw(graphics, this.resources.hudSprite, anchor[0], anchor[1], 1, 1, clip);
                anchor = this.resources.layout(null, this.resources.hudSprite, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 0, 2);
                barWidth = 71 * this.expProgress[0] / this.expProgress[1];
                clip = new short[]{anchor[0], anchor[1], (short) (barWidth + anchor[0]), (short) (anchor[1] + 4)};
                this.resources.draw(graphics, this.resources.hudSprite, anchor[0], anchor[1], 1, 2, clip);
                anchor = this.resources.layout(null, this.resources.hudSprite, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 0, 12);
                // The level shifts right by 5 pixels for one digit and 2 for two digits, keeping
                // it centred at the anchor.
                if (this.world.hero.attrs[25] < 10) {
                    this.drawNumber(graphics, anchor[0] + 5, anchor[1], new StringBuffer().append(this.world.hero.attrs[25]).toString());
                } else if (this.world.hero.attrs[25] < 100) {
                    this.drawNumber(graphics, anchor[0] + 2, anchor[1], new StringBuffer().append(this.world.hero.attrs[25]).toString());
                } else {
                    this.drawNumber(graphics, anchor[0], anchor[1], new StringBuffer().append(this.world.hero.attrs[25]).toString());
                }

                short px = (short) (DataReader.screenWidth - 65);
                short py = (short) (DataReader.screenHeight - 65);
                graphics.setColor(1827328);
                int value;
                if (this.shieldTimer > 0) {                                                         //护盾
                    // Bar width is 40 × timer / 100, so a timer of 100 fills 40 pixels and 50
                    // fills 20.
                    value = 40 * this.shieldTimer / 100;
                    this.resources.draw(graphics, this.resources.hudSprite, px + 10, py, 8, 8, (short[]) null);
                    graphics.fillRect(px + 20, py - 2, value, 3);
                }

                if (this.rageTimer > 0) {                                                          //怒剑
                    value = 40 * this.rageTimer / 100;
                    this.resources.draw(graphics, this.resources.hudSprite, px + 10, py + 16, 8, 15, (short[]) null);
                    graphics.fillRect(px + 20, py + 16 - 2, value, 3);
                }

                graphics.setColor(1827328);
                int index;
                //计时显示（分:秒）
                if (this.world.countdownShown) {
                    // countdownTicks counts 1200 per minute and 20 per second, so 2650 shows 02:12.
                    // Minutes from 100 upward take three digits.
                    value = this.world.countdownTicks / 1200;
                    if (value < 10) {
                        this.world.resources.drawDigits(graphics, DataReader.screenWidth - 75, 20, new StringBuffer().append("0").append(value).toString(), false, null, 7, 15);
                    } else {
                        this.world.resources.drawDigits(graphics, DataReader.screenWidth - 75, 20, new StringBuffer().append(value).toString(), false, null, 7, 15);
                    }
                    this.world.resources.drawDigits(graphics, DataReader.screenWidth - 44, 20, ":", false, null, 7, 15);
                    value = this.world.countdownTicks % 1200 / 20;
                    index = DataReader.screenWidth - 75 + 40;
                    if (value < 10) {
                        this.world.resources.drawDigits(graphics, index, 20, new StringBuffer().append("0").append(value).toString(), false, null, 7, 15);
                    } else {
                        this.world.resources.drawDigits(graphics, index, 20, new StringBuffer().append(value).toString(), false, null, 7, 15);
                    }
                }

                int fontHeight = this.resources.font.getHeight();
                value = DataReader.screenWidth - 66;
                // enemyName is drawn at screenWidth − 3 while onTick's countdown of enemyNameTimer
                // stays above 0.
                if (this.enemyNameTimer > 0) {                                                             //显示标题
                    graphics.setFont(this.resources.font);
                    DataReader.drawText(this.enemyName, value + 63, 48, graphics, 16777215, 0, 24);
                }

                if (this.hitCombo > 0) {
                    this.world.resources.drawDigits(graphics, DataReader.screenWidth - 45, fontHeight + 60, "@", false, null, 7, 13);
                    if (this.hitCombo < 10) {
                        this.world.resources.drawDigits(graphics, DataReader.screenWidth - 45 - 25, fontHeight + 60, new StringBuffer().append(this.hitCombo).toString(), false, null, 12, 25);
                    } else if (this.hitCombo < 100) {
                        this.world.resources.drawDigits(graphics, DataReader.screenWidth - 45 - 50, fontHeight + 60, new StringBuffer().append(this.hitCombo).toString(), false, null, 12, 25);
                    } else if (this.hitCombo < 1000) {
                        this.world.resources.drawDigits(graphics, DataReader.screenWidth - 45 - 75, fontHeight + 60, new StringBuffer().append(this.hitCombo).toString(), false, null, 12, 25);
                    } else {
                        this.world.resources.drawDigits(graphics, DataReader.screenWidth - 45 - 100, fontHeight + 60, new StringBuffer().append(this.hitCombo).toString(), false, null, 12, 25);
                    }
                }

                value = 0;
                // Two potion icons. Icon 0 totals inventory rows 0 to 3 and icon 1 totals rows 4
                // to 7. Counts of 10, 0, 5 and 2 show 17, with the number moved to fit one, two or
                // three digits.
                for (index = 0; index < 2; ++index) {                         //绘制药剂药品
                    anchor = this.resources.layout(null, this.resources.hudSprite, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 0, index + 9);
                    this.resources.draw(graphics, this.resources.hudSprite, anchor[0] - 6, anchor[1] - 6, 9, index + 8, (short[]) null);
                    value = 0;
                    for (int k = 0; k < 4; ++k) {
                        value += this.inventory[(index << 2) + k][2];
                    }

                    if (value > 99) {
                        this.world.resources.drawDigits(graphics, anchor[0] - 4, anchor[1] + 2, new StringBuffer().append(value).toString(), false, null, 6, 4);
                    } else if (value > 9) {
                        this.world.resources.drawDigits(graphics, anchor[0], anchor[1] + 2, new StringBuffer().append(value).toString(), false, null, 6, 4);
                    } else {
                        this.world.resources.drawDigits(graphics, anchor[0] + 4, anchor[1] + 2, new StringBuffer().append(value).toString(), false, null, 6, 4);
                    }
                }
                //绘制技能栏
                for (index = 0; index < 6; ++index) {
                    anchor = this.resources.layout(null, this.resources.hudSprite, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 0, index + 3);
                    px = anchor[0];
                    py = anchor[1];
                    if (this.skillSlots[index] >= 0) {
                        this.world.resources.draw(graphics, this.world.resources.hudSprite, px, py, 8, this.skillSlots[index], (short[]) null);
                        // Frame 28 is laid over the icon while attrs[4] is below the skill's cost
                        // from getSkillCost.
                        if (this.attrs[4] < getSkillCost(this.skillSlots[index])) {
                            this.world.resources.draw(graphics, this.world.resources.hudSprite, px, py, 8, 28, (short[]) null);
                        }

                        if (this.table[this.skillSlots[index]][4] < this.table[this.skillSlots[index]][2]) {
                            int cooldownLeft = this.cooldowns[index];
                            byte cooldownBase = table[skillSlots[index]][2];
                            // Simplifies to left × 360 / (base × 20). With a base of 3 and 30
                            // left, the arc sweeps 180 degrees from 95 degrees.
                            int sweep = cooldownLeft * 50 * 360 / (cooldownBase * 1000);     //按冷却进度换算成扇形角度
                            // This clip stays in force for the later draws until the full-screen
                            // clip is restored at the end.
                            graphics.setClip(px - 7, py - 8, 15, 15);
                            graphics.setColor(1973790);
                            graphics.fillArc(px - 9 - 4, py - 11 - 4, 28, 28, 95, sweep);
                        }
                    }

                    // The label frame for slots 0 to 5 is 1, 3, 7, 9, 14 and 15.
                    this.resources.draw(graphics, this.resources.hudSprite, px - 7, py - 11, 6, index < 2 ? index * 2 + 1 : index < 4 ? 2 * (index + 1) + 1 : index + 10, (short[]) null);
                }

                //绘制快捷栏方块
                anchor = this.resources.layout(null, this.resources.hudSprite, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 0, 11);
                px = anchor[0];
                py = anchor[1];
                this.resources.draw(graphics, this.resources.hudSprite, px - 7, py - 11, 6, 0, (short[]) null);

                if (!this.world.heroMessagesHidden) {
                    int textX;
                    // The loop stops after the first pair, so only the oldest queued message is
                    // drawn, centred in a 30-pixel box at y 250.
                    for (index = 0; index < this.messages.size() / 2; ++index) {
                        if (index == 0) {
                            this.resources.drawBox(graphics, -20, 250, DataReader.screenWidth + 40, 30, 1248525, 12, 12, 1, 8, 0);
                        }

                        if (index > 0) {
                            break;
                        }

                        int[] entry = (int[]) this.messages.elementAt((index << 1) + 1);
                        // The first message always passes this test, because showMessage gives the
                        // entry at size 0 exactly screenHeight − 30.
                        if (entry[0] <= DataReader.screenHeight - 30) {
                            String text = this.messages.elementAt(index << 1).toString();
                            textX = DataReader.screenWidth / 2;
                            int textY = 250 + (30 - this.resources.font.getHeight()) / 2;
                            DataReader.drawText(text, textX, textY, graphics, 16777215, 0, 17);
                        }
                    }
                }

                graphics.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
            }
        }
    }

    /**
     * 执行攻击，总是返回true。
     */
    final boolean performAttack() {
        // Passes world.packedValue the arguments 2, 0 and false. onTick ignores the returned
        // value.
        this.world.packedValue(2, 0, false);
        return true;
    }

    /**
     * 按rewardGroupCode随机获得一件同类装备。
     */
    final void grantRandomEquip() {
        Vector candidates = new Vector();

        for (int index = 0; index <= this.resources.armorTable.size() / 2 - 2; ++index) {
            // Uses the same candidate rule as the lucky-bag equipment reward, keyed by
            // rewardGroupCode. Nothing is granted when no index matches.
            if (DataReader.readCell(this.resources.armorTable, index, 4, (short) 0, null, false) / 10 == this.rewardGroupCode / 10) {
                if (this.rewardGroupCode % 10 == 0) {
                    candidates.addElement(new StringBuffer().append(index).toString());
                } else if (DataReader.readCell(this.resources.armorTable, index, 4, (short) 0, null, false) % 10 == this.rewardGroupCode % 10) {
                    candidates.addElement(new StringBuffer().append(index).toString());
                }
            }
        }

        if (candidates.size() > 0) {
            // A uniform pick among the matching indices, using the same candidate rule as the
            // lucky-bag armour reward.
            byte picked = (byte) Integer.parseInt(candidates.elementAt((byte) this.world.randomInt(candidates.size())).toString());
            // Grants hero.dropCount pieces and shows the message.
            this.addItem(picked, 5, this.world.hero.dropCount, true);
        }

    }

    /**
     * 推进收集该物品的任务进度，达到所需数量后标记任务完成。
     */
    private void updateQuestProgress(int itemRow, int gainedCount) {
        for (int i = 0; i < 5; i++) {
            // Quests occupy taskStates rows 11 to 15. Column 0 is 1 while active and 2 when done;
            // column 2 is the item, 3 the target and 4 the progress. Only the first active match
            // advances.
            if (world.taskStates[i + 11][0] == 1 && itemRow == world.taskStates[i + 11][2]) {
                world.taskStates[i + 11][4] += gainedCount;
                if (world.taskStates[i + 11][4] >= world.taskStates[i + 11][3]) {
                    world.taskStates[i + 11][0] = 2;
                    // world.cooldown is set to 9 only if it is 0 at that moment, so finishing a
                    // quest never restarts a running count.
                    if (world.cooldown == 0) {
                        world.cooldown = 9;
                    }
                }
                return;
            }
        }
    }

    /**
     * 从技能数据读取技能消耗。
     */
    private short getSkillCost(int skill) {
        short cost;
        // The cost is skillData column 3 for the skill row. onTick checks and deducts it, and
        // paintHud uses it for the shortage overlay.
        return cost = (short) DataReader.readCell(this.world.resources.skillData, skill, 3, (short) 0, null, false);
    }

    protected short statPoints;
    protected short[] attrPoints = new short[4];
    protected short equipOffset;
    protected short petFreePoints;
    protected short[] petSpentPoints = new short[4];
    protected boolean companionHidden;
    /**
     * While set, onTick treats every key as no key.
     */
    protected boolean locked;
    protected int experience;
    protected short penalty;
    protected boolean canRun;
    protected boolean canSwim;
    protected boolean canJump;
    protected boolean joinedParty;
    protected boolean unlockedSkills;
    protected boolean unlockedMagic;
    protected boolean unlockedShop;
    protected boolean unlockedForge;
    protected boolean unlockedStorage;
    protected boolean unlockedMap;
    protected short moveStep;
    protected short moveTimer;
    protected short stealthTimer;
    protected boolean needsInit;
    protected byte pushDirection = -1;
    protected short statusTimer;
    protected byte statusType;
    protected short speedTimer;
    protected boolean introPending;
    protected boolean tutorialDone;
    protected byte critFlash;
}

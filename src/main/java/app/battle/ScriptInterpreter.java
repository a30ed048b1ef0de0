/*
 * Runs bit-packed event scripts for one game level and drives per-tick monster AI. runScript
 * starts at a script's saved pc and walks that script's record row. It skips records whose trigger
 * type or mode filter do not match, decodes each opcode and its argument fields, and applies the
 * effect. The walk either continues or stops with a resultCode that tells the caller what to wait
 * for. A script leaves game.scriptStack when its row is finished or its mode is 16, and a map
 * change or a stop command empties the whole stack. advanceTurn, stepTowards, allIdle and
 * focusActionDone step the world one frame while a script action is pending. updateAi picks
 * patrol, ambush, chase or attack behaviour through approachHero, retreatFromHero, moveTowardTile
 * and a per-unit skill queue, all kept in Unit.state slots.
 */
package app.battle;

import java.util.Vector;

public final class ScriptInterpreter {
    /**
     * Level whose records, actors and flags every method here reads and writes. Only the
     * one-argument constructor sets it, so objects made by the four-argument constructor keep it
     * null; runScript reads only their scriptIndex, mode, pc, triggerType, resultCode and target
     * fields.
     */
    private GameLevel game;
    /**
     * The level's resources object, used for message text, key events, HUD visibility, settings
     * and the resumeState value that opcodes write.
     */
    private DataReader display;
    /**
     * Lives only during group 2 action 3 of opcode 4, where it is created, executed synchronously
     * and cleared again.
     */
    private MenuTask saveTask;
    /**
     * Index of the row in game.scriptRecords that this script runs.
     */
    int scriptIndex;
    /**
     * Value matched against each record's mode nibble (bits 24-27); a nibble of 0 matches any
     * mode. 16 makes runScript drop the script at once, and opcode 12 sets it to the chosen option
     * plus 1.
     */
    int mode;
    /**
     * Next record index to examine. It moves past every record left with continue, but a record
     * that stops the run with break leaves pc pointing at that record.
     */
    int pc;
    /**
     * A record runs only when its top nibble equals this value; value 4 also resets the hero and
     * calls display.beginEvent for each matching record.
     */
    private int triggerType;
    /**
     * Set only when a record stops the run. The values seen here are 1 and 2 for the two outcomes
     * of a check, 3 for a failed item requirement, 5 after a choice dialog, 6 for a fade and 7 for
     * a camera move. It is also 8 for a message, 9 for a turn run, 10 to wait for input, 11 for a
     * focus animation, 12 for a task offer, and 14 or 15 for opcode 10 actions 11 and 12.
     */
    int resultCode;
    Unit target;         // actor this script runs for
    /**
     * Written by opcode 1 branch 0 and read by branch 1 as the first argument of enterLevel. It is
     * a field of this interpreter, not of the script argument, so the value survives across
     * runScript calls.
     */
    private int pendingValue;
    /**
     * Bitmask filled by setFlag from opcode 10 actions 10-12; action 12 resets it to 0 before
     * sending its key.
     */
    private int flags = 0;

    /**
     * Interpreter bound to a level; display is taken from level.resources so text and input go
     * through the same resources object.
     */
    public ScriptInterpreter(GameLevel level) {
        game = level;
        display = level.resources;
    }

    /**
     * Holds the run state of one script: pc and resultCode start at 0, and game and display stay
     * null.
     */
    public ScriptInterpreter(int scriptIndex, int triggerType, int mode, Unit target) {
        this.scriptIndex = scriptIndex;
        this.triggerType = triggerType;
        this.mode = mode;
        this.target = target;
    }

    // Each script record is a packed int: bits 28-31 trigger type, bits 24-27 mode filter
    // (0 matches any), bits 20-23 opcode, the lower bits the opcode's arguments.
    final boolean runScript(ScriptInterpreter script)
    {
    // Becomes true once any triggerType 4 record has matched and display.beginEvent was called. It
    // is the normal return value; the map-change and stop-all exits return fixed values instead.
    boolean touchBegan = false;

    // Do nothing if there is no script or the mode is 16
    if(game.scriptRecords[script.scriptIndex] == null
       || script.mode == 16)
      {
        // Removing the script here keeps the caller from resuming a script that has no records or
        // is finished (mode 16).
        game.scriptStack.removeElement(script);
        return false;
      }
    
     // Scan script records from current PC to end
    int idx;
    // The loop step writes the incremented index back to script.pc, so every record left with
    // continue is consumed. A labelled break skips that step, which leaves pc on the stopping
    // record.
    continuescript: for(idx = script.pc;
         idx < game.scriptRecords[script.scriptIndex].length;
         script.pc = ++idx)
      {
        // Skip record if trigger type or mode filter doesn't match
        if(((game.scriptRecords[script.scriptIndex][idx] >> 28) & 15) != script.triggerType
           || (((game.scriptRecords[script.scriptIndex][idx] >> 24) & 15) != 0
               && ((game.scriptRecords[script.scriptIndex][idx] >> 24) & 15) != script.mode))
            continue;
        
        if(script.triggerType == 4)
        {
          // For triggerType 4, each matching record first stops a hero that has no waypoints and is not
          // in state 2. A frozen hero gets animation 12. Otherwise state[75] and state[22] are
          // restored from state[31] and state[32] and animation 0 is set.
          if(game.hero.waypoints.size() == 0 && game.hero.state[10] != 2) {
            if(EffectManager.heroFrozen) {
              game.hero.setAction(game.hero.state[9], game.hero.state[11], 12);
            } else {
              game.hero.state[75] = game.hero.state[31];
              game.hero.state[22] = game.hero.state[32];
              game.hero.setAction(game.hero.state[9], game.hero.state[11], 0);
            }
          }
            // Called once per matching record, so a script with several triggerType 4 records
            // signals the display several times in one run.
            display.beginEvent();
          touchBegan = true;
        }
        
        // Get opcode type
        switch((game.scriptRecords[script.scriptIndex][idx] >> 20) & 15)
          {

        case 0: // Jump to another event
                {
                      // Fields are messageIndex in bits 14-19, messageType in bits 10-13 and
                      // delayCounter in bits 4-9; the line index always restarts at 0. Example:
                      // bits 14-19 holding 5 and bits 4-9 holding 20 show message 5 after a tick
                      // count of 20.
                      int messageIndex = (game.scriptRecords[script.scriptIndex][idx] >> 14) & 63;
                      int messageType = (game.scriptRecords[script.scriptIndex][idx] >> 10) & 15;
                      int delayCounter = (game.scriptRecords[script.scriptIndex][idx] >> 4) & 63;
                  
                      int subBranchIndex = 0;
                  
                      game.messageIndex = messageIndex;
                      game.msgType = messageType;
                      game.lineIndex = subBranchIndex;
                      game.tickCount = delayCounter;
                      // resultCode 8 stops the run so the caller can show the message; pc stays on
                      // this record.
                      script.resultCode = 8;

                    break continuescript;
              }

        case 1: // Store pending value (branch 0) or change map (branch 1)
                {
              // Branch is in bits 18-19, levelOrColumn in bits 10-17, entryRow in bits 2-9 and entryFacing in
              // bits 0-1. Branches 2 and 3 fall through to the tail handling after the switch.
              int branch = (game.scriptRecords[script.scriptIndex][idx] >> 18) & 3;

              // levelOrColumn is 8 bits wide (0-255). Branch 0 uses it as a plain value, and
              // branch 1 uses it as the entry column, so one field serves both purposes.
              int levelOrColumn = (game.scriptRecords[script.scriptIndex][idx] >> 10) & 255;

              int entryRow  = (game.scriptRecords[script.scriptIndex][idx] >> 2) & 255;

              int entryFacing = (game.scriptRecords[script.scriptIndex][idx]) & 3;
                  
                  if (branch == 0)
                  {
                      // continue skips the tail handling after the switch, so a branch 0 record
                      // writes nothing but pendingValue.
                      pendingValue = levelOrColumn;      // store pending value
                      continue;
                  }

                  if (branch == 1)
                  {
                  int targetActorIndex    = pendingValue;

                  // The level is marked suspended before enterLevel rebuilds it.
                  game.suspended = true;

                  // The stored pendingValue goes in as the first argument, and the column, row and
                  // facing from this record follow it.
                  game.enterLevel(targetActorIndex, levelOrColumn, entryRow, entryFacing, false);
                  
                  // View position: one step from the new tile in the hero's facing direction (state[9])
                  short[] tile = new short[2];
                  game.mapToScreen(levelOrColumn + GameLevel.DIRECTIONS[game.hero.state[9]][0], entryRow + GameLevel.DIRECTIONS[game.hero.state[9]][1], tile);
                  game.cameraX = tile[0];
                  game.cameraY = tile[1];
                  
                  // The view is scrolled to the new camera point, and sortedActors is rebuilt with
                  // only the hero. Setting dirtyFlags to 127 sets all seven low bits at once.
                  game.scrollView(game.cameraX,game.cameraY , false, false);
                  game.sortedActors.removeAllElements();
                  
                  game.addVisibleActor(game.hero);
                  game.dirtyFlags = 127;
                  
                  // The stack is emptied, this script included, and the method returns true before
                  // the pc check at the end, so no script from the old level resumes.
                  game.scriptStack.removeAllElements();
                  return true;
                  
                  }
                  break;
                }

        case 2: // No arguments; only the record's tail is applied
                break;

        case 3: // Set state
                {
                  // targetLevel is in bits 12-19, targetScript in bits 5-11 and newMode in bits
                  // 0-4. The final true is passed on to scriptMode unchanged, and continue skips
                  // the tail.
                  int targetLevel = (game.scriptRecords[script.scriptIndex][idx] >> 12) & 255;
                  int targetScript = (game.scriptRecords[script.scriptIndex][idx] >> 5) & 127;
                  int newMode = game.scriptRecords[script.scriptIndex][idx] & 31;
                  game.scriptMode(targetLevel, targetScript, newMode, true);
                  continue;
                }

        case 4: // Various game actions
                {
                  // actionGroup is in bits 17-19, actionType in bits 10-16, actionMode in bits
                  // 5-9, and actionParam in bits 0-4 with 15 subtracted. This gives actionParam a
                  // range of -15 to 16. Example: low bits 18 give +3, and low bits 0 give -15.
                  int actionGroup = (game.scriptRecords[script.scriptIndex][idx] >> 17) & 7;
                  int actionType = (game.scriptRecords[script.scriptIndex][idx] >> 10) & 127;
                  int actionMode = (game.scriptRecords[script.scriptIndex][idx] >> 5) & 31;
                  int actionParam = ((game.scriptRecords[script.scriptIndex][idx]) & 31) - 15;
                  

                  switch(actionGroup)
                    {
                  case 0: // Screen shake
                    // Mode 1 sets countdownTicks to 600 per unit of actionType (actionType 2 gives
                    // 1200). Mode 2 shows or hides the countdown, mode 3 tests it, and mode 4
                    // clears it. Any other mode does nothing.
                    if(actionMode == 1)
                        game.countdownTicks = 600 * actionType;
                    else if(actionMode == 2)
                      {
                        if(actionType == 0)
                            game.countdownShown = true;
                        else if(actionType == 1)
                            game.countdownShown = false;
                      }
                    else if(actionMode == 3)
                      {
                    // The test stops the run with resultCode 1 while ticks remain and with 2 once
                    // the countdown is 0 or below; both paths write packed value 18 first.
                    if(game.countdownTicks > 0)
                      {
                        game.packedValue(0, 18, true);
                        script.resultCode = 1;
                        break continuescript;
                      }
                    
                    game.packedValue(0, 18, true);
                    script.resultCode = 2;
                    break continuescript;
                      }
                    else if(actionMode == 4)
                            game.countdownTicks = 0;
                    break;
                            
                  case 1: // Switch scene/mode
                    // Packed value 17 is written and the two scene bytes are stored from
                    // actionMode and actionType before the screens are cleared.
                    game.packedValue(0, 17, true);
                    game.lastScene = (byte)actionMode;
                    game.prevScene = (byte)actionType;
                    // The screen stack is emptied and its storage released before resumeState 4 is
                    // set. Group 2 actions 4-9 and 14 repeat the same steps.
                    game.screens.removeAllElements();
                    game.screens.trimToSize();
                    display.resumeState = 4;
                    break;
                    
                  case 2: // System/dialog triggers
                    // Actions 1 and 2 have identical effects: both stop the run with resultCode 1
                    // after writing packed value 18.
                    if(actionType == 1)
                      {
                        game.packedValue(0, 18, true);
                        script.resultCode = 1;
                        break continuescript;
                      }
                    else if(actionType == 2)
                      {
                        game.packedValue(0, 18, true);
                        script.resultCode = 1;
                        break continuescript;
                      }
                    else if(actionType == 3)
                      {
                        // settings[4] is set to 1 before the MenuTask runs synchronously, and the
                        // reference is dropped right after execute returns; the run then stops
                        // with resultCode 1.
                        display.settings[4] = 1;
                        saveTask = new MenuTask(game);
                        saveTask.execute();
                        saveTask = null;
                        game.packedValue(0, 18, true);
                        script.resultCode = 1;
                        break continuescript;
                      }
                    else if(actionType == 4)
                      {
                        // Actions 4-9 each set one hero unlock flag, write their own packed value
                        // (7 is shared by actions 5, 7 and 8), and reset the screen stack to
                        // resumeState 4.
                        game.hero.unlockedSkills = true;
                        game.packedValue(0, 9, true);
                        game.screens.removeAllElements();
                        game.screens.trimToSize();
                        display.resumeState = 4;
                      }
                    else if(actionType == 5)
                      {
                        game.hero.unlockedMagic = true;
                        game.packedValue(0, 7, true);
                        game.screens.removeAllElements();
                        game.screens.trimToSize();
                        display.resumeState = 4;
                      }
                    else if(actionType == 6)
                    {
                        game.hero.unlockedShop = true;
                        game.packedValue(0, 8, true);
                        game.screens.removeAllElements();
                        game.screens.trimToSize();
                        display.resumeState = 4;
                    }
                    else if(actionType == 7)
                    {
                        game.hero.unlockedForge = true;
                        game.packedValue(0, 7, true);
                        game.screens.removeAllElements();
                        game.screens.trimToSize();
                        display.resumeState = 4;
                    }
                    else if(actionType == 8)
                    {
                        game.hero.unlockedStorage = true;
                        game.packedValue(0, 7, true);
                        game.screens.removeAllElements();
                        game.screens.trimToSize();
                        display.resumeState = 4;
                    }
                    else if(actionType == 9)
                    {
                        game.hero.unlockedMap = true;
                        game.packedValue(0, 6, true);
                        game.screens.removeAllElements();
                        game.screens.trimToSize();
                        display.resumeState = 4;
                    }
                    else if(actionType == 10)
                    {
                        // Actions 10-12 change a single hero field and write no packed value.
                        game.hero.penalty = 0;
                    }
                    else if(actionType == 11)
                    {
                      game.hero.canRun = true;
                    }
                    else if(actionType == 12)
                    {
                      game.hero.canSwim = true;
                    }
                      
                    else if(actionType == 13)
                      {
                        // Map mode 0 is raised to 1, and other modes are kept as they are. The
                        // zoom is recomputed in every case.
                        if(game.mapMode == 0)
                            game.mapMode = 1;
                        game.updateMapZoom();
                      }
                    else if(actionType == 14)
                      {
                        // Action 14 adds an item with arguments (0, 7, 10, false), writes packed
                        // value 12, resets the screens and only then marks the hero as
                        // joinedParty.
                        game.hero.addItem(0, 7, 10, false);
                        game.packedValue(0, 12, true);
                        game.screens.removeAllElements();
                        game.screens.trimToSize();
                        display.resumeState = 4;
                        game.hero.joinedParty = true;
                      }
                    break;
                    
                  case 3: // Player settings
                    // Actions other than 0 and 1 leave the hero unchanged.
                    if(actionType == 0)
                        game.hero.canJump = true;
                    else if(actionType == 1)
                        EffectManager.heroFrozen = false;
                    break;
                    
                  case 4: // Add to a flag at (actionType, actionMode) in scriptModes
                    // The sum is cast to byte, so it wraps: a stored 127 plus actionParam 1
                    // becomes -128.
                    game.scriptModes[actionType][actionMode] = (byte)(
                                              game.scriptModes[actionType][actionMode]
                                              + actionParam);
                    break;
                  
                  case 5: // Set a script counter
                      // actionMode is a 1-based slot number, so slot n lives at scriptCounters[n-1]. Type
                      // 0 stores actionParam, and type 1 adds it with byte wrap-around.
                      if(actionType == 0)
                          game.scriptCounters[actionMode-1] = (byte)actionParam;
                      else if (actionType == 1)
                          game.scriptCounters[actionMode-1] = (byte) (game.scriptCounters[actionMode-1] + actionParam);
                    break;

                  case 6: // Check the script counters
                    // Test records (types 1-31) only ever set game.testPassed, so several tests
                    // before this check act as a logical OR. This check reports 2 if any test
                    // passed and 1 otherwise. It then clears the flag for the next chain.
                    if(actionType == 0)
                      {
                        if(game.testPassed == true)
                          {
                            game.packedValue(0, 18, true);
                            script.resultCode = 2;
                          }
                        else
                          {
                            game.packedValue(0, 18, true);
                            script.resultCode = 1;
                          }
                        game.testPassed = false;
                        break continuescript;
                      }
                    else if(actionType >= 1 && actionType <= 31)
                      {
                        if(actionMode == 0)
                        {
                          // actionType is the 1-based counter slot. Mode 0 passes when the counter
                          // is below actionParam, and mode 1 passes when it is at or above it.
                          // Example: counter 3 with actionParam 5 passes in mode 0 and fails in
                          // mode 1.
                          if(game.scriptCounters[actionType-1] < actionParam)
                              game.testPassed = true;
                        }
                        else if(actionMode == 1)
                        {
                          if(game.scriptCounters[actionType-1] >= actionParam)
                              game.testPassed = true;
                        }
                      }
                    break;
                    
                  case 7: // Hero restore and progress checks
                    if(actionMode == 0)
                      {
                        // hp[0] and attrs[4] are refilled from hp[1] and attrs[6] before the
                        // dialog, so declining still keeps the refill. Accepting queues a MenuTask
                        // on screen 103 and records the current screen in previousScreen.
                        game.hero.hp[0] = game.hero.hp[1];
                        game.hero.attrs[4] = game.hero.attrs[6];
                        if(ChoiceDialog.get(game).confirm(display.getText(4, 9), 0)
                           == true)
                          {
                            display.menuTask = new MenuTask(game);
                              display.previousScreen = DataReader.currentScreen;
                              DataReader.currentScreen = 103;
                              display.menuTaskQueued = true;
                          }
                      }
                    else if(actionMode == 2)
                      {
                        // Example: objectiveId 3 with actionType 5 gives resultCode 2; objectiveId
                        // 5 or more gives 1.
                        if(game.objectiveId < actionType)
                          {
                            game.packedValue(0, 18, true);
                            script.resultCode = 2;
                            break continuescript;
                          }
                        game.packedValue(0, 18, true);
                        script.resultCode = 1;
                        break continuescript;
                      }
                    else if(actionMode == 3)
                        game.pet.table[actionType + 14][1] = 1;
                    break;
                    
                  default:
                    break;
                    }
                  // The run goes on to the next record unless a branch above used break
                  // continuescript, and the record's tail is never applied.
                  continue;
                }
        
        case 5: // Move actor
                {
                  // With no target the record is skipped. actorId (bits 14-19) goes into
                  // state[13], bit 13 picks the stats level, bits 2-12 give the data row, and bits
                  // 0-1 give both facing values of the idle action.
                  if(script.target != null)
                    {
                      int actorId = (game.scriptRecords[script.scriptIndex][idx] >> 14) & 63;
                      int unitLevel = (game.scriptRecords[script.scriptIndex][idx] >> 13) & 1;
                      int unitDataRow = (game.scriptRecords[script.scriptIndex][idx] >> 2) & 2047;
                      int animDir = (game.scriptRecords[script.scriptIndex][idx]) & 3;
                      script.target.state[13] = (byte)actorId;
                      script.target.loadStats(unitLevel, unitDataRow, false);
                      script.target.setAction(animDir, animDir, 0);
                    }
                  continue;
                }

        case 6: // Spawn & move effect
                {
                  // rewardKind is in bits 18-19, rewardValue in bits 10-17, and rewardCount in the
                  // low 10 bits with 500 subtracted, giving -500 to 523. Kinds 0, 1, 2 and 3 map
                  // to drop kinds 4, 0, 6 and 5.
                  int rewardKind = (game.scriptRecords[script.scriptIndex][idx] >> 18) & 3;
                  int rewardValue = (game.scriptRecords[script.scriptIndex][idx] >> 10) & 255;
                  int rewardCount = ((game.scriptRecords[script.scriptIndex][idx]) & 1023) - 500;
                  int dropKind = 0;

                  switch(rewardKind) 
                  {
                      case 0:
                          dropKind = 4;
                          break;
                      case 1:
                          dropKind = 0;
                          break;
                      case 2:
                          dropKind = 6;
                          break;
                      case 3:
                          dropKind = 5;
                          break;
                      case 4:
                          dropKind = 7;
                          break;
                      default:
                          break;
                  }
                      
                  // For group 0 the effect type comes from the distance: low bits 503 give
                  // rewardCount 3 and rewardValue 30.
                  if(rewardKind == 0)
                    rewardValue = rewardCount * 10;

                  // When addItem returns false, the reward becomes a drop on the tile offset from
                  // the hero by directionOffsets[0]. Its slots are [0] value, [1] and [2] screen
                  // position, [3] drop kind and [4] count.
                  if((game.hero.addItem(rewardValue, dropKind, rewardCount, true)) == false)
                  {
                      short[] droppedReward = new short[5];
                      short[] tile = new short[2];
                      
                      int dropCellX = (short) game.hero.state[0] + game.effectManager.directionOffsets[0][0];
                      int dropCellY = (short) game.hero.state[1] + game.effectManager.directionOffsets[0][1];
                      
                      droppedReward[0] = (short) rewardValue;
                      droppedReward[3] = (short) dropKind;
                      droppedReward[4] = (short) rewardCount;
                      // Screen coordinates of (dropCellX, dropCellY)
                      game.mapToScreen(dropCellX, dropCellY, tile);
                      droppedReward[1] =  tile[0];
                      droppedReward[2] =  tile[1];
                      game.effectManager.drops.addElement(droppedReward);
                  }
                 
                  continue;
                }

        case 7: // Add to hero values
                {
                  // gainKind is in bits 17-19, and gainAmount is the low 17 bits (0-131071). Kind
                  // 0 goes through addExp, kind 1 adds to cash, and kind 2 adds to the experience
                  // field directly. Kinds 3-7 change nothing.
                  int gainKind = (game.scriptRecords[script.scriptIndex][idx] >> 17) & 7;
                  int gainAmount = game.scriptRecords[script.scriptIndex][idx] & 131071;
                  
                  if(gainKind == 0)
                    {
                      game.hero.addExp(gainAmount, true);
                    }
                  else if(gainKind == 1)
                    {
                      game.hero.cash = game.hero.cash + gainAmount;
                    }
                  else if(gainKind == 2)
                    {
                      game.hero.experience = game.hero.experience + gainAmount;
                    }
                  continue;
                }

        case 8: // Set visited flag
                {
                  // packedValue(2, 0, false) is read as the current level id so that monsters are
                  // only touched when the target level is the active one.
                  int currentLevelId = game.packedValue(2, 0, false);

                  int targetLevel = (game.scriptRecords[script.scriptIndex][idx] >> 12) & 255;
                  int targetScript = (game.scriptRecords[script.scriptIndex][idx] >> 5) & 127;
                  int newMode = (game.scriptRecords[script.scriptIndex][idx]) & 31;
                  
                  // A level with no scriptModes row is skipped, which also keeps the write below
                  // from indexing a null row.
                  if(game.scriptModes[targetLevel] == null)
                    continue;
                  
                  // newMode 0 leaves the stored flag unchanged but still updates the monsters
                  // below.
                  if(newMode > 0)
                      game.scriptModes[targetLevel][targetScript] = (byte) newMode;
                  // Each monster whose state[8] equals targetScript gets state[7] set to -1, and
                  // updateAi returns at once for any unit with negative state[7].
                  if(targetLevel == currentLevelId)
                    {
                      for(int i = 0; i < game.monsters.size(); ++i)
                      {
                        Unit monster;
                        if((monster = (Unit)game.monsters.elementAt(i)).state[8]
                       == targetScript)
                      {
                        monster.state[7] = (byte)-1;
                      }
                      }
                    }
                  continue;
                }
        
        case 9: // Animate actor
                {
                  // subOperation is in bits 17-19, targetId in bits 12-16, firstArgument in bits
                  // 6-11 and secondArgument in bits 0-5. firstArgument and secondArgument are each
                  // 0-63.
                  int subOperation = (game.scriptRecords[script.scriptIndex][idx] >> 17) & 7;
                  int targetId = (game.scriptRecords[script.scriptIndex][idx] >> 12) & 31;
                  int firstArgument = (game.scriptRecords[script.scriptIndex][idx] >> 6) & 63;
                  int secondArgument = (game.scriptRecords[script.scriptIndex][idx]) & 63;
                  
                  Unit actor = null;
                  
                  // targetId 2 or more picks the first monster with frames whose state[13]
                  // matches, and 1 picks the hero. 0, or a targetId with no such monster, leaves
                  // actor null, and only sub-operations 2 and 4 check for that.
                  if(targetId > 1)
                    {
                      for(int i = 0; i < game.monsters.size(); i++)
                            if(((Unit)game.monsters.elementAt(i)).frames != null
                            && ((Unit)game.monsters.elementAt(i)).state[13] == targetId)
                          {
                              actor = (Unit)game.monsters.elementAt(i);
                                break;
                          }
                    }
                  else if(targetId == 1)
                      actor = game.hero;
                  
                  switch(subOperation)
                    {
                  case 0: // Walk actor to tile (firstArgument, secondArgument) along a found path
                    {
                    // alternateWalk is set only for an actor whose state[13] is 1 and whose
                    // current action state[10] is 12.
                    if(actor.state[13] == 1)
                      {
                        if(actor.state[10] == 12) {
                          game.hero.alternateWalk = true;
                        }
                      }
                    game.scriptActionRunning = true;
                    ScriptInterpreter scriptRunner = game.scriptRunner;
                    // firstArgument is the destination X and secondArgument the Y, each 0-63.
                    byte toY = (byte) secondArgument;
                    byte toX = (byte) firstArgument;
                    // The search runs on game.scriptRunner's level and is skipped entirely when there
                    // is no pathFinder.
                    if(scriptRunner.game.pathFinder != null)
                      {
                        // Other actors block the path search
                        if(actor == scriptRunner.game.hero)
                          {
                            for(int i = 0; i < scriptRunner.game.monsters.size(); i++)
                              {
                                Unit other;
                                if((other = (Unit)scriptRunner.game.monsters.elementAt(i)).frames != null)
                                    scriptRunner.game.pathFinder.blockTile(other.state[0], other.state[1]);
                              }
                          }
                        else
                            scriptRunner.game.pathFinder.blockTile(scriptRunner.game.hero.state[0], scriptRunner.game.hero.state[1]);
                        // DIRECTIONS gives the neighbour steps for the search, and the result is
                        // left in pathFinder.path.
                        scriptRunner.game.pathFinder.findPath(actor.state[0], actor.state[1], toX, toY, GameLevel.DIRECTIONS);
                        // Tiles are unblocked from the same positions that were blocked, and
                        // nothing moves in between, so every blocked tile is released. The shared
                        // path is copied into a new waypoints Vector before the pathFinder's lists
                        // are emptied.
                        actor.waypoints = new Vector<>();
                        for(int i = 0; i < scriptRunner.game.pathFinder.path.size(); i++)
                            actor.waypoints.addElement(scriptRunner.game.pathFinder.path.elementAt(i));
                        scriptRunner.game.pathFinder.openList.removeAllElements();
                        scriptRunner.game.pathFinder.openList.trimToSize();
                        scriptRunner.game.pathFinder.closedList.removeAllElements();
                        scriptRunner.game.pathFinder.closedList.trimToSize();
                        scriptRunner.game.pathFinder.path.removeAllElements();
                        scriptRunner.game.pathFinder.path.trimToSize();
                        if(actor == scriptRunner.game.hero)
                          {
                            for(int i = 0; i < scriptRunner.game.monsters.size(); i++)
                              {
                                Unit other;
                                if((other = (Unit)scriptRunner.game.monsters.elementAt(i)).frames != null)
                                    scriptRunner.game.pathFinder.unblockTile(other.state[0], other.state[1]);
                              }
                          }
                        else
                            scriptRunner.game.pathFinder.unblockTile(scriptRunner.game.hero.state[0], scriptRunner.game.hero.state[1]);
                        // A non-empty path starts the actor toward its first waypoint. An empty
                        // one puts the actor back into idle action 0 facing its current
                        // directions.
                        if(actor.waypoints.size() != 0)
                            scriptRunner.moveTowardTile(actor, ((short[]) actor.waypoints.firstElement())[0],
                                    ((short[]) actor.waypoints.firstElement())[1]);
                        else
                            actor.setAction(actor.state[9], actor.state[11], 0);
                      }
                    break;
                    }
                    
                  case 1: // Wait for input
                    // For a monster target the cutscene flag and actor.moving are set too.
                    // resultCode 10 stops the run until the caller sees the wait is over.
                    game.scriptActionRunning = true;
                    if(targetId > 1)
                    {
                        game.cutscenePlaying = true;
                        actor.moving = true;
                    }
                    script.resultCode = 10;
                    break continuescript;
                    
                  case 2: // Start animation
                    if(actor != null)
                      {
                    game.scriptActionRunning = true;
                    game.holdLastFrame = true;
                    actor.animDone = false;
                    actor.setAction(firstArgument, firstArgument, secondArgument);
                    // focusActionDone waits on this cleared focusTurnTaken and on focusAction. It keeps
                    // advancing turns while focusActor is still in animation state focusAction and not
                    // done.
                    game.focusTurnTaken = false;
                    
                    game.focusActor = actor;
                    
                    game.focusAction = secondArgument;
                    script.resultCode = 11;
                    break continuescript;
                        
                      }
                    break;
                    
                  case 3: // Spawn effect
                    {
                      // The tile from the two arguments is converted to screen coordinates.
                      // targetId is passed as the spawn's fourth argument with 80 as the fifth.
                      short[] tile = new short[2];
                      
                      game.mapToScreen(firstArgument, secondArgument, tile);
                      
                      game.effectManager.spawn(tile[0], tile[1], 0, targetId, 80, null);
                    }
                    break;
                    
                  case 4: // Set animation frames
                    if(actor != null)
                      {
                        actor.setAction(firstArgument, firstArgument, secondArgument);
                        
                        // Animation 11 freezes the hero. triggerType 4 records then give a stopped hero
                        // animation 12 instead of resetting it.
                        if(secondArgument == 11) {
                            EffectManager.heroFrozen = true;
                        }
                        
                        actor.animDone = false;

                        // An actor whose action state[10] is 5 gets state[46] set to 7, and the
                        // static Unit.deathFlag is raised.
                        if(actor.state[10] == 5) {
                          actor.state[46] = 7;
                            Unit.deathFlag = true;
                        }
                      }
                    break;
                    
                  case 5: // Effect control
                    // targetId picks the effect. 0 sets the flash timer and tint, 1 sets the black
                    // screen, 2 fades, 3 runs turns, 4 shows the HUD, 5 moves the camera, 6 sets a
                    // long or zero flash, and 7 equips.
                    if(targetId == 0)
                      {
                          game.overlay.flashTimer = (byte)firstArgument;
                        game.overlay.tintType = (byte)secondArgument;
                      }
                    else if(targetId == 1)
                      {
                      if(firstArgument == 1)
                          game.overlay.blackScreen = true;
                      else
                                game.overlay.blackScreen = false;
                      }
                    else if(targetId == 2)
                      {
                        if(firstArgument == 1)
                          {
                          // Fading out with firstArgument 1 also copies state[31] into state[75]
                          // and locks the hero. Any other value unlocks the hero and stops the
                          // fade. Both cases stop the run with resultCode 6.
                          game.hero.state[75] = game.hero.state[31];
                              game.hero.locked = true;
                              game.overlay.fadingOut = true;
                              game.overlay.fadeLevel = 0;
                              game.overlay.fadePaused = false;
                              script.resultCode = 6;
                              break continuescript;
                          }
                      game.hero.locked = false;
                      game.overlay.fadingOut = false;
                      script.resultCode = 6;
                      break continuescript;
                      }
                    else if(targetId == 3)
                      {
                        game.turnIndex = 0;
                        // turnLimit is ten per unit: firstArgument 6 gives 60.
                        game.turnLimit = firstArgument * 10;
                        if(secondArgument == 1)
                            game.autoPlay = true;
                        else
                            game.autoPlay = false;
                        script.resultCode = 9;
                        break continuescript;
                      }
                    else if(targetId == 4)
                      {
                    if(firstArgument == 1)
                        display.showHud = true;
                    else
                      display.showHud = false;
                      }
                    else if(targetId == 5)
                      {
                        short[] tile = new short[2];
                        
                        game.mapToScreen(firstArgument, secondArgument, tile);
                        // The camera target is the screen position of tile (firstArgument,
                        // secondArgument); resultCode 7 stops the run while the camera travels.
                        game.cameraTargetX = tile[0];
                        game.cameraTargetY = tile[1];
                        game.scriptActionRunning = true;
                        script.resultCode = 7;
                        break continuescript;
                      }
                    else if(targetId == 6)
                      {
                        if(firstArgument == 1)
                          {
                          // firstArgument 1 sets flashTimer to 30000 and any other value sets it
                          // to 0; the tint is written in both cases.
                          game.overlay.flashTimer = 30000;
                        game.overlay.tintType = (byte)secondArgument;
                          }
                        else
                          {
                          game.overlay.flashTimer = 0;
                        game.overlay.tintType = (byte)secondArgument;
                          }
                      }
                    else if(targetId == 7)
                      {
                        // firstArgument picks the equipment slot and also attrs[firstArgument + 15];
                        // both get secondArgument.
                        game.hero.equipSlots[firstArgument][0] = (short)secondArgument;
                        game.hero.attrs[firstArgument + 15] = (short)secondArgument;
                      }
                    
                    break;
                    
                  case 6: // Hero flags or stop all scripts
                    // targetId 0 sets companionHidden from firstArgument and locked from
                    // secondArgument, where only the value 1 counts as true.
                    if(targetId == 0)
                      {
                        if(firstArgument == 1)
                            game.hero.companionHidden = true;
                        else
                            game.hero.companionHidden = false;
                        if(secondArgument == 1)
                            game.hero.locked = true;
                        else
                            game.hero.locked = false;
                      }
                    else if(targetId == 1)
                      {
                        // The stop returns false directly, so the pc check at the end is skipped;
                        // the stack is already empty.
                        game.stopped = true;
                        game.scriptStack.removeAllElements();
                          return false;
                      }
                    break;
                    
                  case 7: // Trigger event by flag selection
                    // The two 1-based arguments are turned into 0-based indexes. The case then
                    // falls into default, which only breaks.
                    display.selectEvent(firstArgument - 1, secondArgument - 1);
                  default:
                    break;
                    }
                  continue;
                }
        
       case 10: // NPC state
                {
              // taskAction is in bits 16-19, taskNumber in bits 10-15, taskMode in bits 2-9 and
              // requirementType in bits 0-1.
              int taskAction = (game.scriptRecords[script.scriptIndex][idx] >> 16) & 15;
              int taskNumber = (game.scriptRecords[script.scriptIndex][idx] >> 10) & 63;
              int taskMode = (game.scriptRecords[script.scriptIndex][idx] >> 2) & 255;
              int requirementType = (game.scriptRecords[script.scriptIndex][idx]) & 3;
                  
                  switch(taskAction)
                    {
                    case 1: // Set NPC status
                        // taskMode 1 offers the task: acceptedTask is set to -1 and resumeState to
                        // 18. A TaskScreen on page 5, mode 1 is pushed only when no screen is
                        // open. Any other taskMode is stored straight into
                        // taskStates[taskNumber][0].
                        if(taskMode == 1)
                        {
                            game.offeredTask = (byte)taskNumber;
                            game.acceptedTask = -1;
                          display.resumeState = 18;
                          if(game.screens.size() == 0)
                            {
                              BaseScreen.currentPage = 5;
                              BaseScreen.mode = 1;
                              TaskScreen taskScreen = new TaskScreen(game);
                              game.screens.addElement(taskScreen);
                            }
                            game.lastOfferedTask = taskNumber;
                          script.resultCode = 12;
                          break;
                        }
                      game.taskStates[taskNumber][0] = (byte)taskMode;
                      continue;
                      
                    case 2: // Check NPC status
                        // With taskMode 1, both status 1 and status 2 count as a match (resultCode
                        // 1). Other modes need an exact match.
                        if(taskMode == 1)
                        {
                          // Example: stored status 2 with taskMode 1 gives resultCode 1, while
                          // stored status 3 gives 2.
                          if(game.taskStates[taskNumber][0] != taskMode && game.taskStates[taskNumber][0] != 2)
                        {
                          game.packedValue(0, 18, true);
                            script.resultCode = 2;
                            break continuescript;
                        }
                          game.packedValue(0, 18, true);
                        script.resultCode = 1;
                            break continuescript;
                        }
                        else
                        {
                            if(game.taskStates[taskNumber][0] == taskMode)
                          {
                          game.packedValue(0, 18, true);
                            script.resultCode = 1;
                          break continuescript;
                        }
                        game.packedValue(0, 18, true);
                            script.resultCode = 2;
                          break continuescript;
                        }
                      
                    case 3: // Add progress to an active NPC
                        // Progress counts only for tasks in status 1 or 2. taskMode is added to
                        // entry [4], and then checkTaskDone re-evaluates the task.
                        if(game.taskStates[taskNumber][0] != 1 && game.taskStates[taskNumber][0] != 2)
                            continue;
                    game.taskStates[taskNumber][4] += taskMode;
                    game.checkTaskDone(taskNumber);
                      continue;
                      
                    case 4: // Check NPC goal
                        // Goal kinds 1 and 3 are item goals checked against the count in
                        // taskStates[taskNumber][3]. Other kinds compare progress [4] with that same
                        // count.
                        if(game.taskStates[taskNumber][1] == 1 || game.taskStates[taskNumber][1] == 3)
                        {
                            // The record's requirementType and taskMode are passed to
                            // meetsRequirement together with the task's stored count [3].
                            if( game.hero.meetsRequirement(requirementType, taskMode, game.taskStates[taskNumber][3]) )
                            {
                              game.packedValue(0, 18, true);
                                script.resultCode = 1;
                                break continuescript;
                            }
                            else
                            {
                              game.packedValue(0, 18, true);
                                script.resultCode = 2;
                                break continuescript;
                          }
                        }
                        else
                      {
                        // Example: progress 4 against count 5 gives resultCode 2; progress 5 or
                        // more gives 1.
                        if(game.taskStates[taskNumber][4] >= game.taskStates[taskNumber][3])
                            {
                                game.packedValue(0, 18, true);
                                script.resultCode = 1;
                                break continuescript;
                            }
                        game.packedValue(0, 18, true);
                        script.resultCode = 2;
                            break continuescript;
                      }
                      
                    case 5: // Set actor emotion marker
                        // taskNumber 1 means the hero. Other values mean the first monster with
                        // frames whose state[8] matches. taskMode 0 changes nothing.
                        if(taskNumber == 1)
                        {
                          if(taskMode > 0)
                        game.hero.emotionMarker = (byte)taskMode;
                        }
                        else
                        {
                            for(int i = 0; i < game.monsters.size(); ++i)
                          {
                              Unit monster;
                              if((monster = (Unit)game.monsters.elementAt(i)).frames != null
                              && monster.state[8] == taskNumber)
                            {
                              if(taskMode > 0)
                                monster.emotionMarker = (byte)taskMode;
                              break;
                            }
                          }
                        }
                        continue;
                        
                    case 10:
                    // Action 10 records the flag bit and continues, action 11 records it and stops
                    // with resultCode 14, and action 12 records it and sends a key.
                    if(taskNumber != -1)
                        setFlag(taskNumber, taskMode, requirementType);
                        continue;
                        
                    case 11:
                        if(taskNumber != -1)
                          setFlag(taskNumber, taskMode, requirementType);
                        script.resultCode = 14;
                        break continuescript;
                        
                    case 12:
                          if(taskNumber != -1)
                              setFlag(taskNumber, taskMode, requirementType);
                          // flags is cleared right after setFlag, so after action 12 flags is 0.
                          flags = 0;
                          // The key is sent as a press followed by a release through the display's
                          // handlers, with taskNumber as the command number.
                          display.keyPressed(keyCodeFor(taskNumber));
                          display.keyReleased(keyCodeFor(taskNumber));
                          // The value read by packedValue(0, 0, false) is passed as the second
                          // argument of a kind-0 write.
                          game.packedValue(0, game.packedValue(0, 0, false), true);
                          script.resultCode = 15;
                      break continuescript;
                    default:
                        // Unlisted actions go to the effectManager's command handler, and the script
                        // continues.
                        game.effectManager.runCommand(taskAction, taskNumber, taskMode);
                        continue;
                    }
                  // This is reached only from taskAction 1 with taskMode 1. Its inner break leaves
                  // just the inner switch, so the run stops here with resultCode 12.
                  break continuescript;
                }
        
        case 11: // Check party membership/inventory
                {
                  // questionMessage (bits 17-19) selects the message. itemCheck is in bits 15-16,
                  // itemRow in bits 7-14 and requiredCount in bits 0-6. requiredCount 0 skips the item test.
                  int questionMessage = (game.scriptRecords[script.scriptIndex][idx] >> 17) & 7;
                  int itemCheck = (game.scriptRecords[script.scriptIndex][idx] >> 15) & 3;
                  int itemRow = (game.scriptRecords[script.scriptIndex][idx] >> 7) & 255;
                  int requiredCount = (game.scriptRecords[script.scriptIndex][idx]) & 127;
                  // A requiredCount of 0 short-circuits, so meetsRequirement is not called; a
                  // failed requirement stops with resultCode 3 before any dialog is shown.
                  if(requiredCount > 0 && game.hero.meetsRequirement(itemCheck, itemRow, requiredCount)
                     == false)
                    {
                      game.packedValue(0, 18, true);
                      script.resultCode = 3;
                      break continuescript;
                    }
                  // The question comes from this script's own message row. Yes gives resultCode 1
                  // and no gives 2.
                  if(ChoiceDialog.get(game)
                   .confirm(game.messageTexts[script.scriptIndex][questionMessage],
                      0)
                     == true)
                    {
                      game.packedValue(0, 18, true);
                      script.resultCode = 1;
                      break continuescript;
                    }
                  game.packedValue(0, 18, true);
                  script.resultCode = 2;
                  break continuescript;
                }
        
        case 12: // Show choice dialog
                {
                  // dialogId is in bits 14-19 and fontMode in bits 8-13. Any non-zero fontMode
                  // passes true to choose.
                  int dialogId = (game.scriptRecords[script.scriptIndex][idx] >> 14) & 63;

                  int fontMode = (game.scriptRecords[script.scriptIndex][idx] >> 8) & 63;

                  int dialogResult = 0;
                  // The first line of the message is the prompt, and each further line is one
                  // option. A one-line message shows no dialog and leaves mode unchanged, but
                  // still stops with resultCode 5.
                  String[] text = DataReader.split(game.messageTexts[script.scriptIndex][dialogId], '\n');
                  if(text.length > 1)
                    {
                      String description = text[0];
                      String[] options = new String[text.length - 1];
                      for(int i = 0; i < options.length; ++i)
                          options[i] = text[i + 1];
                      
                      if(fontMode == 0)
                          dialogResult = ChoiceDialog.get(game)
                              .choose(description, options, false);
                      else
                          dialogResult = ChoiceDialog.get(game)
                              .choose(description, options, true);
                      
                      // Choice index 2 (the third option) sets mode 3. From then on, records whose
                      // mode nibble is 0 or 3 match this script.
                      script.mode = dialogResult + 1;
                    }
                  
                  game.packedValue(0, 18, true);
                  script.resultCode = 5;
                  break continuescript;
                }
        
        case 13: // Spawn/place actor
                {
                  // actorId is in bits 16-19, placeMode in bits 14-15, placeX in bits 7-13 and
                  // placeY in bits 0-6. Actor lookup follows the same rules as opcode 9.
                  int actorId = (game.scriptRecords[script.scriptIndex][idx] >> 16) & 15;
                  int placeMode = (game.scriptRecords[script.scriptIndex][idx] >> 14) & 3;
                  int placeX = (game.scriptRecords[script.scriptIndex][idx] >> 7) & 127;
                  int placeY = (game.scriptRecords[script.scriptIndex][idx]) & 127;
                  
                  Unit actor = null;
                  
                  if(actorId > 1)
                    {
                      for(int i = 0; i < game.monsters.size(); i++)
                            if(((Unit)game.monsters.elementAt(i)).frames != null
                            && ((Unit)game.monsters.elementAt(i)).state[13] == actorId)
                          {
                              actor = (Unit)game.monsters.elementAt(i);
                                break;
                          }
                    }
                  else if(actorId == 1)
                      actor = game.hero;
                  
                  switch(placeMode)
                    {
                  case 0: // Set position
                    // placeMode 0 always moves the hero, whatever actorId holds. The screen
                    // position is written into the first two attrs slots.
                    game.hero.state[0] = (byte)placeX;
                    game.hero.state[1] = (byte)placeY;      
                    game.mapToScreen(placeX, placeY, game.hero.attrs);
                    break;
                    
                  case 1: // Create new actor
                      Unit spawned = new Unit(game);
                      int b6c = 0;
                      // The object id comes from objectLayers[1] at actorId. allocate gets false
                      // when that object has no animation frames or when bits 4-9 of its
                      // attributes equal 50.
                      short actID = game.objectLayers[1][actorId];

                      int spawnAttributes = display.objectAttributes[actID];
                      short[][] spawnFrames = display.animations[actID];

                      if ( spawnFrames == null || ( (spawnAttributes >> 4) & 63) == 50 ) {
                          spawned.allocate(false);
                      }
                      else spawned.allocate(true);
                      spawned.place(b6c, b6c,  spawnFrames,spawnAttributes, b6c, actID);
                      game.monsters.addElement(spawned);
                      // Here placeY becomes the new unit's state[8] (the value opcode 8 and opcode
                      // 10 action 5 match on) and placeX its state[13] (the id opcode 9 and 13
                      // look up).
                      spawned.state[8] = (byte)placeY;
                      spawned.state[13] = (byte)placeX;
                      break;
                      
                  case 2: // Move actor
                    // The home tile state[2] and state[3] moves as well, and patrol picks its
                    // random targets around that tile.
                    actor.state[0] = actor.state[2] = (byte)placeX;
                    actor.state[1] = actor.state[3] = (byte)placeY;
                    game.mapToScreen(placeX, placeY, actor.attrs);
                    break;
                    
                  case 3: // Set direction
                      // placeMode 3 reloads stats from level 1 at row placeY and faces the actor
                      // toward placeX with idle action 0.
                      actor.loadStats(1, placeY, false);
                      actor.setAction(placeX, placeX, 0);
                      break;
                    
                  default:
                    break;
                    }
                  continue;
                }
        
        case 14: // Actor action/animation
                {
                  // armorCount is in bits 17-19 and armorCode in bits 5-16. The direction toward
                  // the target's screen position needs script.target to be non-null.
                  int armorCount = (game.scriptRecords[script.scriptIndex][idx] >> 17) & 7;
                  int armorCode = (game.scriptRecords[script.scriptIndex][idx] >> 5) & 4095;
                  
                  byte[] dirBuf = new byte[5];
                  game.hero.computeDirection(dirBuf,
                    script.target.attrs[0],
                    script.target.attrs[1]);
                  
                  // An armorCount of 0 gives a random dropCount of randomInt(3) plus 1. The hero
                  // also remembers the code and the target before starting action 2 facing dir[0].
                  if(armorCount == 0)
                      game.hero.dropCount = (byte)(((game.randomInt(3)) + 1));
                  else
                      game.hero.dropCount = (byte)armorCount;
                  game.hero.rewardGroupCode = (short)armorCode;
                  game.hero.targetActor = script.target;
                  
                  game.hero.setAction(dirBuf[0],
                    dirBuf[0],
                      2);
                  continue;
                }
        
        default:
          // Opcode 15 is ignored and the run moves on.
          continue;
          }
        
        // Only opcode 1 branches 2 and 3 and opcode 2 reach this point. The low 20 bits go to the
        // target's attrs[2] when there is a target. Without one they go to packed slot 5 if this
        // row is the same array as row 0, and to slot 4 otherwise.
        int tailValue = game.scriptRecords[script.scriptIndex][idx] & 1048575;
        
        if(script.target != null)
            script.target.attrs[2] = (short)tailValue;
        else if(game.scriptRecords[script.scriptIndex]
            == game.scriptRecords[0])
            game.packedValue(5, tailValue, true);
        else
            game.packedValue(4, tailValue, true);
      }
    
    // pc equals the row length only when the loop ran off the end, so a script that stopped on a
    // record stays on the stack.
    if(script.pc == game.scriptRecords[script.scriptIndex].length)
      {
        game.scriptStack.removeElement(script);
      }
    
    return touchBegan;
  }

  public final void startScript(int triggerType, boolean global)
  {
    // The start mode is read from packedValue(1, 0, false), and packed value 18 is written before
    // either kind of run.
    int startMode = game.packedValue(1, 0, false);
    if(global == true)
      {
        // In global mode, when no records are loaded, nothing runs.
        if(game.scriptRecords != null)
          {
            ScriptInterpreter script =
                        new ScriptInterpreter(0, triggerType,
                                 startMode, null);
            game.packedValue(0, 18, true);
            runScript(script);
            return;
          }
      }
    else
      {
        // Non-global mode replaces the whole record table with one row holding
        // display.defaultScript, so later global runs use that row as row 0.
        game.scriptRecords = new int[1][];
        game.scriptRecords[0] = display.defaultScript;
        ScriptInterpreter script =
          new ScriptInterpreter(0, triggerType, startMode, null);
        game.packedValue(0, 18, true);
        runScript(script);
      }
  }


  final void advanceTurn(boolean scrollToCamera, boolean heroOnly)
  {
    // The hero's step counters and moving flag are cleared before update(0) runs. Each call is one
    // turn: counters[0] goes up by one, and the call sleeps through DataReader.sleep(50).
    game.hero.moveStep = 0;
    game.hero.moveTimer = 0;
    game.hero.moving = false;
    game.hero.update(0);
    
    // With heroOnly false, the companion pose (when attached), the level state and the display
    // are also reset. With true, only hero movement is reset.
    if(heroOnly == false)
      {
        if(game.hero.petCalledOut && game.hero.companionHidden == false)
          game.pet.update(0);

        game.updateMonsters(0);
        game.updateProjectiles();
      }
    // A redraw scrolls to cameraX and cameraY, which stepTowards sets before calling. Otherwise
    // the overlay follows the hero outside cutscenes.
    if(scrollToCamera == true)
      game.scrollView(game.cameraX, game.cameraY, false, false);
    else if(game.cutscenePlaying == false)
      game.overlay.follow(game.hero);
    game.sortedActors.removeAllElements();
    
    game.addVisibleActor(game.hero);

    // Every monster is offered to addVisibleActor after the hero; sortedActors was just emptied,
    // so the list is rebuilt from scratch each turn.
    for(int i = 0; i < game.monsters.size(); ++i)
      {
          game.addVisibleActor((Unit)game.monsters.elementAt(i));
      }

      game.counters[0] += 1;
    
    DataReader.sleep(50);
  }

  /**
   * x and y are the current point. The new point goes into cameraX and cameraY, and advanceTurn
   * then scrolls there. The speed argument is not read.
   */
  final boolean stepTowards(short x, short y, short targetX, short targetY, int speed) {
      // Calculate x-step: if distance exists, direction times 8; else 0
      int stepX = Math.abs(targetX - x) > 0 ? (targetX - x) / Math.abs(targetX - x) * 8 : 0;
      // Calculate y-step: if distance exists, direction times 8; else 0
      int stepY = Math.abs(targetY - y) > 0 ? (targetY - y) / Math.abs(targetY - y) * 8 : 0;
      short currentX = x;
      short currentY = y;
      // Check if target is reached on every axis that is still moving
      if ((Math.abs(currentX - targetX) < Math.abs(stepX) || stepX == 0)
          && (Math.abs(currentY - targetY) < Math.abs(stepY) || stepY == 0)) {
          // Example: x 0 and targetX 20 with y already on target. Steps go 0 to 8 to 16, and then
          // |16-20| = 4 is below the step of 8, so true comes back with the camera at 16.
          return true;  // target reached
      }
      // Not yet reached - advance position by one step on each axis
      int nextX = Math.abs(currentX - targetX) >= Math.abs(stepX) ? currentX + stepX : targetX;
      int nextY = Math.abs(currentY - targetY) >= Math.abs(stepY) ? currentY + stepY : targetY;
      game.cameraX = (short)nextX;
      game.cameraY = (short)nextY;
      advanceTurn(true, true);

      return false;
  }

  final boolean allIdle() {
      boolean hasActiveUnit = false;

      // Check if any enemy unit has non-empty path or is moving
      int enemyIdx = 0;
      for (Unit enemy; enemyIdx < game.monsters.size(); ++enemyIdx) {
          enemy = (Unit)game.monsters.elementAt(enemyIdx);
          // A unit counts as busy when it still has waypoints or its action state[10] is 1, the
          // walking action that approachHero, retreatFromHero and moveTowardTile set.
          if (enemy.frames != null && (enemy.waypoints.size() != 0 || enemy.state[10] == 1)) {
              hasActiveUnit = true;
              break;
          }
      }
      
      // Check if player also has active actions
      if (game.hero.waypoints.size() == 0) {
          if (game.hero.state[10] == 1) {
              hasActiveUnit = true;
          }
      } else {
          hasActiveUnit = true;
      }
      
      // Reset turn if any unit is still moving/acting
      if (hasActiveUnit) {
          // While anything is busy, one full turn runs (companion, monsters and projectiles
          // included) and false comes back, so the caller repeats until all are idle.
          advanceTurn(false, false);
          return false;
      }
      
      return true;
  }

  /**
   * Returns true once the focus actor has left animation state focusAction or finished it, and only
   * after at least one turn since focusTurnTaken was cleared. Each false return advances a turn
   * through the scriptRunner.
   */
  final boolean focusActionDone() {
      if ( (game.focusActor.state[10] == game.focusAction && game.focusActor.animDone == false)
              || game.focusTurnTaken == false) {
          // Setting focusTurnTaken here means the first call after opcode 9 sub-operation 2 always
          // advances a turn, even when the animation has already ended.
          game.focusTurnTaken = true;
          game.scriptRunner.advanceTurn(true, false);
      } else {
          return true;
      }
      return false;
  }


  public final void updateAi(Unit unit,
          int animState,
          int frameFlags,
          int behavior)
  {
      // Units without frames, behaviors 48-50 and units with negative state[7] (set by opcode 8)
      // get no AI step.
      if (unit.frames == null || behavior == 50 || behavior == 49 || behavior == 48 || unit.state[7] < 0) {
          return;
      }

      byte[] dir = new byte[5];
      switch(behavior) {
          case 0:
              unit.setAction(unit.state[9], unit.state[11], 0);
              return;
          
          case 47:
              // While a script action runs, a unit whose frameFlags bit 0 is set drops its target
              // tile and path and goes idle. Nothing else happens that tick.
              if(game.scriptActionRunning) {
                  if((frameFlags & 1) != 0) {
                      unit.state[27] = -1;
                      unit.state[28] = -1;
                      unit.waypoints.removeAllElements();
                      unit.setAction(unit.state[9], unit.state[11], 0);
                  }
                  return;
              }
              
              // Distance is the Manhattan distance in tiles. At more than 6 tiles from the hero,
              // this unit only walks toward the hero.
              int distToHero = Math.abs(Math.abs(unit.state[0] - game.hero.state[0]) + 
                                Math.abs(unit.state[1] - game.hero.state[1]));
              boolean hasHero = distToHero <= 6;
              if(!hasHero) {
                  approachHero(unit, distToHero, 0);
                  return;
              }
              
              // With a cooldown pending, state[38] counts down one per call. A roll of 4 or more
              // on randomInt(10) idles, and a lower roll approaches the hero.
              if(unit.state[38] > 0) {
                  unit.state[38]--;
                  if(game.randomInt(10) >= 4) {
                      unit.setAction(unit.state[11], unit.state[11], 0);
                  } else {
                      approachHero(unit, distToHero, 0);
                  }
                  return;
              }
              
              boolean hasTarget = false;
              for(int i = 0; i < game.monsters.size(); i++) {
                  Unit otherMonster = (Unit)game.monsters.elementAt(i);
                  int distToOther = Math.abs(Math.abs(unit.state[0] - otherMonster.state[0]) + 
                                    Math.abs(unit.state[1] - otherMonster.state[1]));
                  // Every other active monster within 8 tiles is considered while the hero is not
                  // in action 11 or 12. A later match overwrites the action chosen for an earlier
                  // one.
                  if(game.hero.state[10] != 11 && game.hero.state[10] != 12 && distToOther < 8 && otherMonster != unit && !otherMonster.isInactive(true)) {
                      hasTarget = true;
                      int soulIndex = game.randomInt(10);
                      // A random index 0-9 selects pet.table row index + 14. If that row's column
                      // 1 is positive and its skillKind is not 1, action index + 20 is played with
                      // cooldown 10. Otherwise a monster within 4 tiles gets action 3 with
                      // cooldown 3.
                      if(game.pet.table[soulIndex + 14][1] > 0 && 
                         EffectManager.skillKind((byte)(soulIndex + 14)) != 1) {
                          unit.computeDirection(dir, otherMonster.attrs[0], otherMonster.attrs[1]);
                          unit.setAction(dir[4], dir[4], soulIndex + 20);
                          unit.state[38] = 10;
                      } else if(distToOther < 4) {
                          unit.computeDirection(dir, otherMonster.attrs[0], otherMonster.attrs[1]);
                          unit.setAction(dir[4], dir[4], 3);
                          unit.state[38] = 3;
                      }
                  }
              }
              
              // With no nearby target, a roll below 3 on randomInt(10) sends the unit toward the
              // hero; otherwise it stays as it is.
              if(!hasTarget && game.randomInt(10) < 3) {
                  approachHero(unit, distToHero, 0);
              }
              return;
              
          default:
              if(game.scriptActionRunning) {
                  if((frameFlags & 1) != 0) {
                      unit.state[27] = -1;
                      unit.state[28] = -1;
                      unit.waypoints.removeAllElements();
                      unit.setAction(unit.state[9], unit.state[11], 0);
                  }
                  return;
              }
              // Units that are off screen, or that have status timer 9 or 11 running, skip their
              // AI step.
              if(!unit.onScreen || unit.statusTimers[9] > 0 || unit.statusTimers[11] > 0) {
                  return;
              }
              
              distToHero = Math.abs(Math.abs(unit.state[0] - game.hero.state[0]) + 
                                Math.abs(unit.state[1] - game.hero.state[1]));
              if(game.hero.state[10] == 11 || game.hero.state[10] == 12 || game.hero.stealthTimer > 0) {
                  // 500 is above any byte-sized state[74] plus 1, so none of the sight checks
                  // below can pass while the hero is hidden.
                  distToHero = 500;
              }
              
              if(unit.state[38] > 0) {
                  unit.state[38]--;
                  // During a cooldown, a roll of 6 or more idles. A lower roll approaches only if
                  // the hero is within sight range plus one.
                  if(game.randomInt(10) >= 6) {
                      unit.setAction(unit.state[11], unit.state[11], 0);
                  } else if(distToHero < unit.state[74] + 1) {
                      approachHero(unit, distToHero, 0);
                  }
                  return;
              }
              
              // Main decision tree based on AI mode
              switch(unit.state[29]) {
                  case 0: // Patrol
                      // state[74] is the sight range, and at least 2 in state[39] is needed to
                      // react. Example with range 5: distance 4 switches to attack (mode 3),
                      // distance 5 switches to chase (mode 2), and distance 6 keeps patrolling.
                      if(distToHero < unit.state[74] && unit.state[39] >= 2) {
                          // Switch to attack mode
                          unit.state[29] = 3;
                          clearPath(unit);
                          return;
                      }
                      if(distToHero < unit.state[74] + 1 && unit.state[39] >= 2) {
                          // Switch to chase mode
                          unit.state[29] = 2;
                          // A chase starts with state[4] set to state[30]. The chase case counts
                          // it down while the hero stays exactly at sight range.
                          unit.state[4] = unit.state[30];
                          unit.computeDirection(dir, game.hero.attrs[0], game.hero.attrs[1]);
                          unit.setAction(dir[4], dir[4], 4);
                          clearPath(unit);
                          return;
                      }
                      // Continue patrol
                      if(unit.state[4] < 1 && (animState == 0 || animState == 7)) {
                          if(unit.state[23] != 3) {
                              // Units whose state[23] is not 3 get state[75] one above state[31]
                              // and state[22] one below state[32] while patrolling. Chase copies
                              // the unmodified values back.
                              unit.state[75] = (byte)(unit.state[31] + 1);
                              unit.state[22] = (byte)(unit.state[32] - 1);
                          }
                          unit.state[27] = (byte)(game.randomInt(unit.state[74] << 1) + unit.state[2] - unit.state[74]);
                          unit.state[28] = (byte)(game.randomInt(unit.state[74] << 1) + unit.state[3] - unit.state[74]);
                          // A target off the map is dropped, and the unit waits a random 5 plus
                          // randomInt(5) ticks instead.
                          if(unit.state[27] < 0 || unit.state[27] >= game.mapGrid[0].length - 1 || 
                             unit.state[28] < 0 || unit.state[28] >= game.mapGrid.length - 1) {
                              unit.state[4] = (byte)(game.randomInt(5) + 5);
                              unit.setAction(unit.state[9], unit.state[11], 0);
                              return;
                          }
                          // Only the axis with the larger gap is kept, so patrols move in straight
                          // lines. Example: at (10,10) with target (12,11) the gap in X is bigger,
                          // so the target becomes (12,10).
                          if(Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
                              unit.state[28] = unit.state[1];
                          } else {
                              unit.state[27] = unit.state[0];
                          }
                          moveTowardTile(unit, unit.state[27], unit.state[28]);
                          return;
                      }
                      if(animState == 0) {
                          if(game.randomInt(10) <= 2 && unit.state[23] != 3) {
                              // The facing turns one step, and on a second roll it turns back two
                              // instead. From 0 it goes to 1 and then to -1, which becomes 3. The
                              // stored value can reach 4, which is why setAction uses it modulo 4.
                              unit.state[11]++;
                              if(game.randomInt(10) >= 5) {
                                  unit.state[11] -= 2;
                                  if(unit.state[11] == -1) unit.state[11] = 3;
                              }
                              unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
                          }
                          return;
                      }
                      // When a walk ends (frameFlags bits 0-1), the target is cleared, a new wait
                      // of 5 plus randomInt(10) is set and the unit idles.
                      if(animState == 1 && (frameFlags & 3) != 0) {
                          unit.state[27] = -1;
                          unit.state[28] = -1;
                          unit.state[4] = (byte)(game.randomInt(10) + 5);
                          unit.setAction(unit.state[11], unit.state[11], 0);
                      }
                      return;
                  
                  case 1: // Ambush
                      if(distToHero < unit.state[74] && unit.state[39] >= 2) {
                          unit.state[29] = 3;
                          clearPath(unit);
                          return;
                      }
                      if(distToHero < unit.state[74] + 1 && unit.state[39] >= 2) {
                          unit.state[29] = 2;
                          unit.state[4] = unit.state[30];
                          unit.computeDirection(dir, game.hero.attrs[0], game.hero.attrs[1]);
                          unit.setAction(dir[4], dir[4], 4);
                          clearPath(unit);
                          return;
                      }
                      // Ambushers react to the hero like patrollers but never pick patrol targets;
                      // with the timer at 0 and idle they just stand.
                      if(unit.state[4] < 1 && (animState == 0 || animState == 7)) return;
                      if(animState == 0) {
                          if(game.randomInt(10) <= 2 && unit.state[23] != 3) {
                              unit.state[11]++;
                              if(game.randomInt(10) >= 5) {
                                  unit.state[11] -= 2;
                                  if(unit.state[11] == -1) unit.state[11] = 3;
                              }
                              unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
                          }
                          return;
                      }
                      if(animState == 1 && (frameFlags & 3) != 0) {
                          unit.waypoints.removeAllElements();
                          unit.state[4] = (byte)(game.randomInt(10) + 5);
                          unit.setAction(unit.state[9], unit.state[11], 0);
                      }
                      return;
                  
                  case 2: // Chase
                      // Chasing restores state[75] and state[22] from state[31] and state[32],
                      // undoing the patrol adjustment.
                      unit.state[75] = unit.state[31];
                      unit.state[22] = unit.state[32];
                      if(distToHero < unit.state[74]) {
                          unit.state[29] = 3;
                          clearPath(unit);
                          return;
                      }
                      if(distToHero < unit.state[74] + 1) {
                          // At exactly sight range, state[4] counts down each call. With state[30]
                          // 3 it goes 2, 1, 0, -1, and attack starts on the fourth call. Beyond
                          // range the unit returns to patrol through resetAi.
                          if(--unit.state[4] < 0) {
                              unit.state[29] = 3;
                              clearPath(unit);
                              return;
                          }
                          break;
                      }
                      resetAi(unit);
                      return;
                      
                  case 3: // Attack
                      // Any queued skill is applied first on every attack tick. If the hero then
                      // moves beyond sight range plus one, the unit drops back to patrol.
                      applyQueuedSkill(unit);
                      if(distToHero < unit.state[74] + 1) {
                          if((frameFlags & 3) != 0) {
                              unit.state[40] = 0;
                          }
                          // A new skill is chosen only when the queue is empty. state[40] 1 marks
                          // a retreat, and the unit just keeps moving.
                          if(unit.queue != null && unit.queue.size() == 0) {
                              if(unit.state[40] == 1) {
                                  approachHero(unit, distToHero, 0);
                                  return;
                              }
                              
                              int bestSkill = -1;
                              int maxPriority = 0;
                              
                              // Skill selection logic
                              if(unit.state[38] <= 0) {
                                  for(int j = 0; j < unit.aiSkills.length; j++) {
                                      switch(unit.aiSkills[j][0]) {
                                          case 1:
                                              int chanceRoll = game.randomInt(100);
                                              // For kind 1 with a non-zero [2], the unit's screen
                                              // position must also be within 20 on the X or the Y
                                              // axis of the hero's screen position.
                                              if((unit.aiSkills[j][2] == 0 && distToHero <= unit.aiSkills[j][1] || 
                                                  unit.aiSkills[j][2] > 0 && 
                                                  (Math.abs(unit.attrs[0] - game.hero.attrs[0]) <= 20 || 
                                                   Math.abs(unit.attrs[1] - game.hero.attrs[1]) <= 20) && 
                                                  distToHero <= unit.aiSkills[j][1]) && 
                                                  chanceRoll < unit.aiSkills[j][3]) {
                                                  int priority = unit.aiSkills[j][4];
                                                  if(priority > maxPriority) {
                                                      bestSkill = j;
                                                      maxPriority = priority;
                                                  }
                                              }
                                              break;
                                          
                                          case 36:
                                              chanceRoll = game.randomInt(100);
                                              // Kind 36 also needs grabCooldown 0, and kinds 33
                                              // and 34 need deathCountdown 0. Kind 35 needs only
                                              // range and chance.
                                              if(distToHero <= unit.aiSkills[j][1] && unit.grabCooldown == 0 && 
                                                 chanceRoll < unit.aiSkills[j][3]) {
                                                  int priority = unit.aiSkills[j][4];
                                                  if(priority > maxPriority) {
                                                      bestSkill = j;
                                                      maxPriority = priority;
                                                  }
                                              }
                                              break;
                                          
                                          case 34:
                                              chanceRoll = game.randomInt(100);
                                              if(distToHero <= unit.aiSkills[j][1] && unit.deathCountdown == 0 && 
                                                 chanceRoll < unit.aiSkills[j][3]) {
                                                  int priority = unit.aiSkills[j][4];
                                                  if(priority > maxPriority) {
                                                      bestSkill = j;
                                                      maxPriority = priority;
                                                  }
                                              }
                                              break;
                                          
                                          case 35:
                                              chanceRoll = game.randomInt(100);
                                              if(distToHero <= unit.aiSkills[j][1] && chanceRoll < unit.aiSkills[j][3]) {
                                                  int priority = unit.aiSkills[j][4];
                                                  if(priority > maxPriority) {
                                                      bestSkill = j;
                                                      maxPriority = priority;
                                                  }
                                              }
                                              break;
                                          
                                          case 33:
                                              chanceRoll = game.randomInt(100);
                                              if(distToHero <= unit.aiSkills[j][1] && unit.deathCountdown == 0 && 
                                                 chanceRoll < unit.aiSkills[j][3]) {
                                                  int priority = unit.aiSkills[j][4];
                                                  if(priority > maxPriority) {
                                                      bestSkill = j;
                                                      maxPriority = priority;
                                                  }
                                              }
                                              break;
                                      }
                                  }
                              }
                              
                              // Probability threshold for using the chosen skill
                              int skillProbability;
                              // The threshold is compared with randomInt(10) below. Example: in
                              // action 8 with state[25] 2, state[26] not 1 and the hero 1 tile
                              // away, it equals the distance 1.
                              switch(animState) {
                                  case 8:
                                      skillProbability = 9;
                                      unit.state[40] = 0;
                                      if(unit.state[25] == 2) {
                                          if(unit.state[26] == 1) skillProbability = 5;
                                          else if(distToHero <= 2) skillProbability = distToHero;
                                          else skillProbability = 7;
                                      }
                                      break;
                                  default:
                                      skillProbability = 9;
                                      if(unit.state[25] == 2) {
                                          if(unit.state[26] == 1) skillProbability = 9;
                                          else if(distToHero <= 1) skillProbability = 3;
                                          else skillProbability = 8;
                                      }
                                      break;
                              }
                              
                              // Execute skill if good option found
                              if(bestSkill >= 0) {
                                  if(game.randomInt(10) <= skillProbability) {
                                      // Use skill
                                      byte[] skillData = new byte[15];
                                      // Queue entry layout: [0] kind and [1] the cooldown from row
                                      // entry 5. Entries [2]-[7] come from row 6-11, [8] from row
                                      // 2, and [9]-[14] from row 12-17. applyQueuedSkill copies
                                      // [2]-[14] into state[61]-state[73].
                                      skillData[0] = unit.aiSkills[bestSkill][0];
                                      skillData[1] = unit.aiSkills[bestSkill][5];
                                      skillData[2] = unit.aiSkills[bestSkill][6];
                                      skillData[3] = unit.aiSkills[bestSkill][7];
                                      skillData[4] = unit.aiSkills[bestSkill][8];
                                      skillData[5] = unit.aiSkills[bestSkill][9];
                                      skillData[6] = unit.aiSkills[bestSkill][10];
                                      skillData[7] = unit.aiSkills[bestSkill][11];
                                      skillData[8] = unit.aiSkills[bestSkill][2];
                                      skillData[9] = unit.aiSkills[bestSkill][12];
                                      skillData[10] = unit.aiSkills[bestSkill][13];
                                      skillData[11] = unit.aiSkills[bestSkill][14];
                                      skillData[12] = unit.aiSkills[bestSkill][15];
                                      skillData[13] = unit.aiSkills[bestSkill][16];
                                      skillData[14] = unit.aiSkills[bestSkill][17];
                                      unit.queue.addElement(skillData);
                                      // Applying at once consumes the new entry in the same tick,
                                      // so the queue is empty again on the next decision.
                                      applyQueuedSkill(unit);
                                  } else {
                                      // Decided not to use skill, just follow
                                      approachHero(unit, distToHero, 1);
                                  }
                              } else {
                                  // No skill available
                                  approachHero(unit, distToHero, 0);
                              }
                              return;
                          }
                      } else {
                          resetAi(unit);
                      }
                      break;
              }
              break;
      }
  }


  private static void clearPath(Unit unit)
  {
    // -1 in state[27] and state[28] marks "no target tile", the same marker the idle and script
    // handlers write.
    unit.waypoints.removeAllElements();
    unit.state[27] = -1;
    unit.state[28] = -1;
    return;
  }


  private void approachHero(Unit unit, int distance, int mode)
  {
    byte[] dir = new byte[5];
    
     // Units of type 4 don't move
    if(unit.state[23] == 4)
      return;

    // Only units with state[25] 2 keep their distance. When state[26] is also 2, a unit with no
    // retreat in progress (state[40] 0) decides between stepping away, retreating and closing in.
    if(unit.state[25] == 2)
      {
        if(unit.state[26] == 2)
          {
            if(unit.state[40] == 0)
              {
                // Within 2 tiles, a roll of 8 or less steps 1-2 tiles directly away from the hero
                // and marks the retreat in state[40].
                if(distance <= 2 && game.randomInt(10) <= 8)
                  {
                    unit.state[40] = 1;
                    byte[] heroDir = new byte[5];
                    unit.computeDirection(heroDir,
                       game.hero.attrs[0],
                       game.hero.attrs[1]);
                    byte awayDir;
                    // This gives the opposite direction: heroDir[0] values 0, 1, 2 and 3 become 2,
                    // 3, 0 and 1.
                    if(heroDir[0] % 4 + 2 > 3)
                        awayDir = (byte)(heroDir[0] % 4 - 2);
                    else
                        awayDir = (byte)(heroDir[0] % 4 + 2);
                    unit.state[27] =
                      (byte)(unit.state[0]
                         + GameLevel.DIRECTIONS[awayDir][0] * (
                    game.randomInt(2) + 1));
                    unit.state[28] =
                      (byte)(unit.state[1]
                         + GameLevel.DIRECTIONS[awayDir][1] * (
                    game.randomInt(2) + 1));
                    // The target is clamped to the grid, where mapGrid[0].length is the width and
                    // mapGrid.length the height.
                    if(unit.state[27] < 0)
                        unit.state[27] = 0;
                    else if(unit.state[27]
                        > game.mapGrid[0].length
                        - 1)
                        unit.state[27] = (byte)(game.mapGrid[0].length
                                    - 1);
                    if(unit.state[28] < 0)
                        unit.state[28] = 0;
                    else if(unit.state[28]
                        > game.mapGrid.length - 1)
                        unit.state[28] = (byte)(game.mapGrid.length - 1);
                    
                    if(unit.state[10] != 1)
                        unit.setAction(awayDir, awayDir, 1);
                  }
                else if(mode == 0 && game.randomInt(10) < 3)
                  {
                    unit.state[40] = 1;
                    retreatFromHero(unit, 2, true);
                  }
                else if(distance >= 2 && game.randomInt(10) < 7)
                  {
                    unit.state[27] = game.hero.state[0];
                    unit.state[28] = game.hero.state[1];
                    if(unit.state[10] != 1)
                      {
                        unit.computeDirection(dir,
                          game.hero.attrs[0],
                          game.hero.attrs[1]);
                        unit.setAction(dir[0],
                          dir[4],
                          1);
                        unit.state[7] = (byte)(dir[4] + 4);
                      }
                  }
              }
          }
        else if(unit.waypoints.size() == 0 && unit.state[40] == 0)
          {
            if(mode == 0 && game.randomInt(10) < 2)
              {
                unit.state[40] = 1;
                retreatFromHero(unit, 1, true);
              }
            else if(game.randomInt(10) < 7)
              {
                unit.state[27] = game.hero.state[0];
                unit.state[28] = game.hero.state[1];
                if(unit.state[10] != 1)
                  {
                    unit.computeDirection(dir,
                      game.hero.attrs[0],
                      game.hero.attrs[1]);
                    unit.setAction(dir[0],
                      dir[4],
                      1);
                    unit.state[7] = (byte)(dir[4] + 4);
                  }
              }
          }
      }
    else
      {
	// A state[25] 3 unit becomes state[25] 2 once state[3] drops below a third of attrs[25]. Every
	// unit reaching this branch heads straight for the hero's tile.
	if(unit.state[25] == 3
            && unit.state[3] < unit.attrs[25] / 3)
          unit.state[25] = 2;
        
        unit.state[27] = game.hero.state[0];
        unit.state[28] = game.hero.state[1];
        if(unit.state[10] != 1)
          {
            unit.computeDirection(dir,
              game.hero.attrs[0],
              game.hero.attrs[1]);
            unit.setAction(dir[0],
              dir[4],
              1);
            unit.state[7] = (byte)(dir[4] + 4);
          }
      }
    
    // Only the larger gap is kept, so movement is straight; ties move along Y. Example: unit (5,5)
    // with target (9,7) gets target (9,5).
    if(Math.abs(unit.state[27] - unit.state[0])
       > Math.abs(unit.state[28] - unit.state[1]))
        unit.state[28] = unit.state[1];
    else
        unit.state[27] = unit.state[0];
      
    // Forcing the walking action 1 makes allIdle treat the unit as busy until it stops.
    if(unit.state[10] != 1)
        unit.state[10] = 1;
  }

  private void retreatFromHero(Unit unit, int distance, boolean flag)
  {
    byte targetX;
    byte targetY;
    // Each offset starts at randomInt(3) minus 1, and both are then pushed together by 1-2 in the
    // same direction, chosen at random.
    byte offsetX = (byte)((game.randomInt(3)) - 1);
    byte offsetY = (byte)((game.randomInt(3)) - 1);
    
    if(game.randomInt(2) == 1)
    {
        offsetX = (byte)(offsetX + ((game.randomInt(2)) + 1));
        offsetY = (byte)(offsetY + ((game.randomInt(2)) + 1));
    }
    else
    {
        offsetX = (byte)(offsetX - ((game.randomInt(2)) + 1));
        offsetY = (byte)(offsetY - ((game.randomInt(2)) + 1));
    }
    
    byte[] dir = new byte[5];
    unit.computeDirection(dir, game.hero.attrs[0], game.hero.attrs[1]);
      
    // The offset on the axis facing the hero is then forced away from it. Example: distance 2 with
    // dir[0] 2 and offsetY -1 sets offsetY to randomInt(2) plus 2. The flag argument is not read.
    if(dir[0] == 0)
    {
        if(offsetY >= 0) offsetY = (byte)(-((game.randomInt(2)) + distance));
    }
    else if(dir[0] == 1)
    {
        if(offsetX >= 0) offsetX = (byte)(-((game.randomInt(2)) + distance));
    }
    else if(dir[0] == 2)
    {
        if(offsetY <= 0) offsetY = (byte)((game.randomInt(2)) + distance);
    }
    else
    {
        if(offsetX <= 0) offsetX = (byte)((game.randomInt(2)) + distance);
    }
    
    // The target is relative to the hero's tile, not the unit's, and is clamped to the map. Only
    // the target tile and action state change; no animation is started.
    targetX = (byte)(offsetX + game.hero.state[0]);
    targetY = (byte)(offsetY + game.hero.state[1]);
      
    if(targetX < 0) targetX = 0;
    else if(targetX > game.mapGrid[0].length - 1)
        targetX = (byte)(game.mapGrid[0].length - 1);
    
    if(targetY < 0) targetY = 0;
    else if(targetY > game.mapGrid.length - 1)
        targetY = (byte)(game.mapGrid.length - 1);
    
    unit.state[27] = targetX;
    unit.state[28] = targetY;
    
    if(unit.state[10] != 1) unit.state[10] = 1;
  }

  /**
   * Applies and removes only the head of the queue, one entry per call. Entry 1 becomes cooldown
   * state[38] for kinds 0, 1, 33, 35 and 36. Kind 34 only sets deathCountdown to 100, which also
   * blocks choosing kind 34 again until the timer is back at 0.
   */
  private void applyQueuedSkill(Unit unit)
  {
    if(unit.queue != null && unit.queue.size() > 0)
      {
        byte[] dir = new byte[5];
        
        byte[] skill = (byte[])unit.queue.firstElement();
        // Queue entries 2-14 go into state[61]-state[73] for every kind, including kinds that do
        // nothing else.
        unit.state[61] = skill[2];
        unit.state[62] = skill[3];
        unit.state[63] = skill[4];
        unit.state[64] = skill[5];
        unit.state[65] = skill[6];

        unit.state[66] = skill[7];
        unit.state[67] = skill[8];
        unit.state[68] = skill[9];
        unit.state[69] = skill[10];
        unit.state[70] = skill[11];
        unit.state[71] = skill[12];
        unit.state[72] = skill[13];
        unit.state[73] = skill[14];

        // Kinds 1, 33, 35 and 36 face the hero and play actions 13, 52, 53 and 54. Kind 0 idles.
        // Other kinds only copy the parameters.
        switch(skill[0])
          {
            case 0:
				unit.setAction(unit.state[9], unit.state[11], 0);
				unit.state[38] = skill[1];
				break;
            case 1:
            	unit.computeDirection(dir, game.hero.attrs[0], game.hero.attrs[1]);
            	unit.setAction(dir[4], dir[4], 13);
            	unit.state[38] = skill[1];
            	break;

            case 33:
            	unit.computeDirection(dir, game.hero.attrs[0], game.hero.attrs[1]);
            	unit.setAction(dir[4], dir[4], 52);
            	unit.state[38] = skill[1];
            	break;

            case 34:
            	unit.deathCountdown = 100;
            	break;

            case 35:
            	unit.computeDirection(dir, game.hero.attrs[0], game.hero.attrs[1]);
            	unit.setAction(dir[4], dir[4], 53);
            	unit.state[38] = skill[1];
            	break;
            case 36:
            	unit.computeDirection(dir, game.hero.attrs[0], game.hero.attrs[1]);
            	unit.setAction(dir[4], dir[4], 54);
            	unit.state[38] = skill[1];
                break;
            default:
                break;
          }
        
        // The head is removed after it is applied, so each call consumes at most one entry.
        unit.queue.removeElementAt(0);
      }
  }

  private static void resetAi(Unit unit)
  {
    // Returns a unit to patrol (mode 0). Cooldown, queue, path, target tile and retreat flag are
    // cleared, and state[39] is reloaded from state[24]. unit.queue must be non-null here, since
    // this method does not check it the way applyQueuedSkill does.
    unit.state[38] = 0;
    unit.queue.removeAllElements();
    unit.waypoints.removeAllElements();
    unit.state[27] = -1;
    unit.state[28] = -1;
    unit.state[39] = unit.state[24];
    unit.state[40] = 0;
    unit.state[29] = 0;
    // Units other than type 3 get the same patrol adjustment of state[75] and state[22] used in
    // patrol mode.
    if (unit.state[23] != 3)
    {
      unit.state[75] = (byte)(unit.state[31] + 1);
      unit.state[22] = (byte)(unit.state[32] - 1);
    }
    unit.setAction(unit.state[11], unit.state[11], 0);
    return;
  }

  final void checkStuck(Unit unit)
  {
      // state[34] and state[35] hold the tile from the previous call, and state[33] counts calls
      // in a row on the same tile. The tenth such call resets the AI and the count.
      if (unit.state[34] == unit.state[0] && unit.state[35] == unit.state[1]) {
          unit.state[33]++;
      } else {
          unit.state[33] = 0;
      }
      if (unit.state[33] >= 10) {
          resetAi(unit);
          unit.state[40] = 0;
          unit.state[33] = 0;
      }
      unit.state[34] = unit.state[0];
      unit.state[35] = unit.state[1];
      return;
  }

  /**
   * Starts one walking step toward tile (stopX, stopY) and does not search for a path. The tile is
   * converted to a screen point for computeDirection, and state[7] is set to dir[4] plus 4.
   */
  private void moveTowardTile(Unit unit, short stopX, short stopY)
  {
      if(unit.state[23] == 4)
      {
          return;
      }
      else
      {
          byte[] dir = new byte[5];
          short[] newPos = new short[2];
          
          game.mapToScreen(stopX, stopY, newPos);
          unit.computeDirection(dir, newPos[0], newPos[1]);
          unit.setAction(dir[0], dir[4], 1);
          unit.state[7] = (byte)(dir[4] + 4);
      }
  }



    /**
     * Only enableBit affects flags; the other two arguments are not read. Example: enableBit 3 ORs
     * in 8.
     */
    private void setFlag(int enableBit, int flag, int selection) {
        flags |= 1 << enableBit;
    }


    /**
     * Commands 0-11 map to the character codes of the digits, '*' and '#'. Commands 12-20 map to
     * negative codes, 21-25 repeat digit codes, and any other command gives -1, the same code as
     * 13.
     */
    private static int keyCodeFor(int cmd) {
        switch (cmd) {
            case 0: return 48;   // '0'
            case 1: return 49;   // '1'
            case 2: return 50;   // '2'
            case 3: return 51;   // '3'
            case 4: return 52;   // '4'
            case 5: return 53;   // '5'
            case 6: return 54;   // '6'
            case 7: return 55;   // '7'
            case 8: return 56;   // '8'
            case 9: return 57;   // '9'

            case 10: return 42;  // '*'
            case 11: return 35;  // '#'
            case 12: return -5;
            case 13: return -1;
            case 14: return -2;
            case 15: return -3;
            case 16: return -4;
            case 17: return -8;
            case 18: return -9;
            case 19: return -6;
            case 20: return -7;
            case 21: return 53;  // duplicate of 5
            case 22: return 50;  // duplicate of 2
            case 23: return 56;  // duplicate of 8
            case 24: return 52;  // duplicate of 4
            case 25: return 54;  // duplicate of 6

            default:
                return -1;
        }
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Dog behaviour: a state machine driven once per tick by update, tile-grid walking planned with
 * A*, and the timed stat model with its status screen. All state lives in static fields of Actor
 * and GameState.
 */
final class DogLogic
{
  /** Resets dog and map dog burst state and selects the default idle loop. */
  static final void resetState()
  {
    Actor.ready = true;
    Actor.pathDirty = true;
    // Step starts at -1 so the first increment in a step state gives 0.
    Actor.step = -1;
    // 77 is idle wander.
    Actor.nextState = 77;
    Actor.animation = -1;
    // Timer -1 lets state 77 run on the first allowed tick.
    Actor.timer = -1;
  }

  /**
   * Drives dog and map dog burst state transitions and state-specific animation/timer setup.
   * Each state either sets up an animation and timer or jumps to another state; -1 ends the run.
   */
  static final void runStateMachine()
  {
    switch (Actor.state)
    {
      case 0:
      {
        // State 1 keeps nextState unchanged with timer -1, so this check repeats every tick while
        // the map dog is active. Once the map dog is inactive, state 2 starts the transition.
        if (GameState.dogOnMap.isActive())
        {
          Actor.state = 1;
          return;
        }
        Actor.state = 2;
        return;
      }
      case 1:
      {
        Actor.animation = 0;
        Actor.timer = -1;
        Actor.state = -1;
        return;
      }
      case 2:
      {
        GameRoutines.spawnTriggerSprite();
        GameState.dog.setAnimation(4);
        GameView.beginTransition();
        Actor.state = 3;
        return;
      }
      case 3:
      {
        Actor.timer = -1;
        // Hands control to whatever state was queued in pendingState. State 6 or 17 later clears
        // the queue.
        Actor.nextState = GameState.pendingState;
        Actor.state = -1;
        return;
      }
      case 4:
      {
        // Step values are tested out of order. By step, the sequence is 0:5, 1:7, 2:7, 3:9, 4:10,
        // 5:5, 6:7, 7:8, 8:6. Step must be -1 on entry. State 6 resets it to -1 so the next run
        // starts at 0.
        Actor.step++;
        if (Actor.step == 0)
        {
          Actor.state = 5;
          return;
        }
        if (Actor.step == 7)
        {
          Actor.state = 8;
          return;
        }
        if (Actor.step == 1)
        {
          Actor.state = 7;
          return;
        }
        if (Actor.step == 5)
        {
          Actor.state = 5;
          return;
        }
        if (Actor.step == 6)
        {
          Actor.state = 7;
          return;
        }
        if (Actor.step == 2)
        {
          Actor.state = 7;
          return;
        }
        if (Actor.step == 8)
        {
          Actor.state = 6;
          return;
        }
        if (Actor.step == 3)
        {
          Actor.state = 9;
          return;
        }
        if (Actor.step == 4)
        {
          Actor.state = 10;
          return;
        }
        return;
      }
      case 5:
      {
        Actor.animation = 0;
        Actor.timer = 30;
        Actor.state = -1;
        return;
      }
      case 6:
      {
        // Ends a step sequence. The dog goes back to idle wander 77 with a new path, and step is
        // reset to -1 for the next sequence.
        Actor.nextState = 77;
        Actor.pathDirty = true;
        Actor.state = -1;
        Actor.step = -1;
        GameState.pendingState = -1;
        GameView.beginFadeIn();
        return;
      }
      case 7:
      {
        Actor.animation = 3;
        Actor.timer = -1;
        Actor.state = -1;
        return;
      }
      case 8:
      {
        GameView.setFollowTarget(GameState.dogOnMap, 0, 0);
        Actor.animation = 2;
        Actor.timer = 20;
        Actor.state = -1;
        return;
      }
      case 9:
      {
        Actor.state = -1;
        Actor.animation = 0;
        Actor.timer = -1;
        Actor.state = -1;
        return;
      }
      case 10:
      {
        Actor.animation = 34;
        Actor.timer = DataReader.random(6, 12);
        Actor.state = -1;
        return;
      }
      case 11:
      {
        // Sequence by step is 0:5, 1:14, 2:15, 3:6.
        Actor.step++;
        if (Actor.step == 0)
        {
          Actor.state = 5;
          return;
        }
        if (Actor.step == 1)
        {
          Actor.state = 14;
          return;
        }
        if (Actor.step == 2)
        {
          Actor.state = 15;
          return;
        }
        if (Actor.step == 3)
        {
          Actor.state = 6;
          return;
        }
        return;
      }
      case 12:
      {
        // Sequence by step is 0:5, 1:13, 2:23, 3:15, 4:6.
        Actor.step++;
        if (Actor.step == 0)
        {
          Actor.state = 5;
          return;
        }
        if (Actor.step == 1)
        {
          Actor.state = 13;
          return;
        }
        if (Actor.step == 3)
        {
          Actor.state = 15;
          return;
        }
        if (Actor.step == 4)
        {
          Actor.state = 6;
          return;
        }
        if (Actor.step == 2)
        {
          Actor.state = 23;
          return;
        }
        return;
      }
      case 13:
      {
        Actor.animation = 9;
        Actor.timer = 20;
        Actor.state = -1;
        return;
      }
      case 14:
      {
        Actor.animation = 10;
        Actor.timer = 40;
        Actor.state = -1;
        GameScreen.spawnDogMark(false);
        return;
      }
      case 15:
      {
        Actor.animation = 11;
        Actor.timer = 24;
        Actor.state = -1;
        return;
      }
      case 16:
      {
        // Sequence by step is 0:5, 1:18, 2:17. State 17 resets step and leaves nextState at 21.
        Actor.step++;
        if (Actor.step == 0)
        {
          Actor.state = 5;
          return;
        }
        if (Actor.step == 1)
        {
          Actor.state = 18;
          return;
        }
        if (Actor.step == 2)
        {
          Actor.state = 17;
          return;
        }
        return;
      }
      case 17:
      {
        // Unlike state 6, this parks the dog in 21. States 21 and 22 end each tick without
        // changing nextState, and tryMoveTo ignores requests while nextState is 21.
        Actor.nextState = 21;
        Actor.state = -1;
        Actor.step = -1;
        GameState.pendingState = -1;
        GameView.beginFadeIn();
        return;
      }
      case 18:
      {
        Actor.animation = 24;
        Actor.timer = 10;
        Actor.state = -1;
        return;
      }
      case 19:
      {
        // Sequence by step is 0:20, 1:5, 2:6.
        Actor.step++;
        if (Actor.step == 0)
        {
          Actor.state = 20;
          return;
        }
        if (Actor.step == 2)
        {
          Actor.state = 6;
          return;
        }
        if (Actor.step == 1)
        {
          Actor.state = 5;
          return;
        }
        return;
      }
      case 20:
      {
        Actor.timer = 30;
        Actor.state = -1;
        return;
      }
      case 21:
      {
        Actor.state = 22;
        return;
      }
      case 22:
      {
        Actor.state = -1;
        return;
      }
      case 23:
      {
        Actor.animation = 9;
        Actor.timer = 20;
        Actor.state = -1;
        GameScreen.spawnDogMark(true);
        return;
      }
      case 24:
      {
        // Sequence by step is 0:25, 1:26, 2:25, 3:7, 4:15, 5:6.
        Actor.step++;
        if (Actor.step == 0)
        {
          Actor.state = 25;
          return;
        }
        if (Actor.step == 3)
        {
          Actor.state = 7;
          return;
        }
        if (Actor.step == 4)
        {
          Actor.state = 15;
          return;
        }
        if (Actor.step == 5)
        {
          Actor.state = 6;
          return;
        }
        if (Actor.step == 1)
        {
          Actor.state = 26;
          return;
        }
        if (Actor.step == 2)
        {
          Actor.state = 25;
          return;
        }
        return;
      }
      case 25:
      {
        Actor.animation = 0;
        Actor.timer = 10;
        Actor.state = -1;
        return;
      }
      case 26:
      {
        Actor.animation = 7;
        Actor.timer = 15;
        Actor.state = -1;
        return;
      }
      case 27:
      {
        // Sequence by step is 0:28, 1:6.
        Actor.step++;
        if (Actor.step == 0)
        {
          Actor.state = 28;
          return;
        }
        if (Actor.step == 1)
        {
          Actor.state = 6;
          return;
        }
        return;
      }
      case 28:
      {
        Actor.animation = 8;
        Actor.timer = 99;
        Actor.state = -1;
        return;
      }
      case 29:
      {
        Actor.state = 30;
        return;
      }
      case 30:
      {
        Actor.animation = 0;
        Actor.timer = -1;
        Actor.state = -1;
        Actor.animation = 0;
        Actor.timer = -1;
        Actor.state = -1;
        return;
      }
      case 31:
      {
        // Same wait pattern as state 0, except that state 32 names 31 as nextState explicitly.
        if (GameState.dogOnMap.isActive())
        {
          Actor.state = 32;
          return;
        }
        Actor.state = 34;
        return;
      }
      case 32:
      {
        Actor.animation = 0;
        Actor.timer = -1;
        Actor.nextState = 31;
        Actor.state = -1;
        return;
      }
      case 33:
      {
        Actor.animation = 0;
        Actor.timer = -1;
        Actor.nextState = 29;
        GameView.setMode(11);
        Actor.state = -1;
        return;
      }
      case 34:
      {
        GameState.pullActor.activate();
        GameState.dog.setAnimation(4);
        GameView.beginTransition();
        Actor.state = 33;
        return;
      }
      case 35:
      {
        if (GameState.dogOnMap.isActive())
        {
          Actor.state = 36;
          return;
        }
        Actor.state = 38;
        return;
      }
      case 36:
      {
        Actor.animation = 0;
        Actor.timer = -1;
        Actor.nextState = 35;
        Actor.state = -1;
        return;
      }
      case 37:
      {
        Actor.animation = 0;
        Actor.timer = -1;
        Actor.nextState = 29;
        GameView.setMode(13);
        Actor.state = -1;
        return;
      }
      case 38:
      {
        GameState.sliderActor.activate();
        GameState.dog.setAnimation(4);
        GameView.beginTransition();
        Actor.state = 37;
        return;
      }
      case 39:
      {
        Actor.state = 40;
        return;
      }
      case 40:
      {
        Actor.animation = 6;
        Actor.timer = -1;
        Actor.nextState = 41;
        Actor.state = -1;
        return;
      }
      case 41:
      {
        Actor.state = 42;
        return;
      }
      case 42:
      {
        Actor.animation = 0;
        Actor.timer = 40;
        Actor.nextState = 77;
        Actor.state = -1;
        return;
      }
      case 43:
      {
        Actor.state = 9;
        return;
      }
      case 44:
      {
        Actor.state = 45;
        return;
      }
      case 45:
      {
        Actor.animation = 5;
        Actor.timer = DataReader.random(30, 60);
        Actor.nextState = 77;
        Actor.state = -1;
        return;
      }
      case 46:
      {
        // On true, state 48 runs and then 44 after its timer. On false, state 47 keeps nextState,
        // so this check repeats next tick.
        if (moveTowardTarget())
        {
          Actor.state = 48;
          return;
        }
        Actor.state = 47;
        return;
      }
      case 47:
      {
        Actor.animation = 1;
        Actor.timer = -1;
        Actor.state = -1;
        return;
      }
      case 48:
      {
        Actor.animation = 4;
        Actor.timer = DataReader.random(10, 20);
        Actor.nextState = 44;
        Actor.state = -1;
        return;
      }
      case 49:
      {
        if (moveTowardTarget())
        {
          Actor.state = 50;
          return;
        }
        Actor.state = 47;
        return;
      }
      case 50:
      {
        Actor.animation = 4;
        Actor.timer = DataReader.random(10, 20);
        Actor.nextState = 39;
        Actor.state = -1;
        return;
      }
      case 51:
      {
        if (GameState.dogOnMap.isActive())
        {
          Actor.state = 52;
          return;
        }
        Actor.state = 53;
        return;
      }
      case 52:
      {
        Actor.animation = 0;
        Actor.timer = -1;
        Actor.nextState = 51;
        Actor.state = -1;
        return;
      }
      case 53:
      {
        Actor.animation = 12;
        Actor.timer = -1;
        Actor.nextState = 43;
        Actor.state = -1;
        return;
      }
      case 54:
      {
        // Contact with currentActor leads to 57, which activates secondaryActor and continues
        // through 56 to 49. Without contact, state 55 repeats this check next tick.
        if (handleContact())
        {
          Actor.state = 57;
          return;
        }
        Actor.state = 55;
        return;
      }
      case 55:
      {
        Actor.animation = 0;
        Actor.timer = -1;
        Actor.state = -1;
        return;
      }
      case 56:
      {
        Actor.animation = 0;
        Actor.timer = -1;
        Actor.nextState = 49;
        Actor.state = -1;
        return;
      }
      case 57:
      {
        GameState.secondaryActor.activate();
        GameState.dog.setAnimation(4);
        GameView.beginTransition();
        Actor.state = 56;
        return;
      }
      case 58:
      {
        Actor.state = 59;
        return;
      }
      case 59:
      {
        Actor.animation = 1;
        Actor.timer = DataReader.random(10, 100);
        Actor.state = -1;
        return;
      }
      case 60:
      {
        Actor.state = 61;
        return;
      }
      case 61:
      {
        // pathIndex 0 or 1 means the next path node is the goal or the node before it.
        if (Actor.pathIndex < 2)
          Actor.animation = 1;
        else
          Actor.animation = 2;
        Actor.timer = DataReader.random(10, 100);
        Actor.state = -1;
        return;
      }
      case 62:
      {
        Actor.state = 64;
        return;
      }
      case 63:
      {
        // Only choices 0 and 1 lead anywhere. Any other result leaves state at 63, and the loop
        // draws again.
        int choice = DataReader.random(0, 2);
        if (choice == 0)
        {
          Actor.state = 59;
          return;
        }
        if (choice == 1)
        {
          Actor.state = 61;
          return;
        }
        if (choice == 0)
        {
          Actor.state = 59;
          return;
        }
        if (choice == 1)
        {
          Actor.state = 61;
          return;
        }
        if (choice == 0)
        {
          Actor.state = 59;
          return;
        }
        if (choice == 1)
        {
          Actor.state = 61;
          return;
        }
        return;
      }
      case 64:
      {
        // Stat 6 at level -3 (value at most 500) sends the dog back to wandering with a new path.
        if (Actor.statLevels[6] == -3)
        {
          Actor.state = 65;
          return;
        }
        Actor.state = 63;
        return;
      }
      case 65:
      {
        Actor.nextState = 77;
        Actor.pathDirty = true;
        Actor.state = -1;
        return;
      }
      case 66:
      {
        // statPrimary must be set first, by 68, 71 or 73. Levels come from updateStatLevel, so
        // they are always -3 to 2.
        byte level = Actor.statLevels[Actor.statPrimary];
        if (level == -3)
        {
          Actor.state = 65;
          return;
        }
        if (level == -2)
        {
          Actor.state = 67;
          return;
        }
        if (level == -1)
        {
          Actor.state = 67;
          return;
        }
        if (level == 0)
        {
          Actor.state = 67;
          return;
        }
        if (level == 1)
        {
          Actor.state = 67;
          return;
        }
        if (level == 2)
        {
          Actor.state = 61;
          return;
        }
        return;
      }
      case 67:
      {
        byte level = Actor.statLevels[Actor.statSecondary];
        if (level <= -1)
        {
          Actor.state = 63;
          return;
        }
        if (level >= 0)
        {
          Actor.state = 63;
          return;
        }
        if (level <= -1)
        {
          Actor.state = 59;
          return;
        }
        if (level >= 0)
        {
          Actor.state = 61;
          return;
        }
        return;
      }
      case 68:
      {
        Actor.statPrimary = 6;
        Actor.statSecondary = 7;
        Actor.state = 66;
        return;
      }
      case 69:
      {
        Actor.state = 68;
        return;
      }
      case 70:
      {
        // By primary level: -3 and -2 lead to 61, -1 and 0 lead to 63, 1 leads to 59, and 2 leads
        // to 65.
        byte level = Actor.statLevels[Actor.statPrimary];
        if (level == -3)
        {
          Actor.state = 61;
          return;
        }
        if (level == -2)
        {
          Actor.state = 61;
          return;
        }
        if (level == -1)
        {
          Actor.state = 63;
          return;
        }
        if (level == 0)
        {
          Actor.state = 63;
          return;
        }
        if (level == 1)
        {
          Actor.state = 59;
          return;
        }
        if (level == 2)
        {
          Actor.state = 65;
          return;
        }
        return;
      }
      case 71:
      {
        Actor.statPrimary = 0;
        Actor.state = 70;
        return;
      }
      case 72:
      {
        Actor.state = 71;
        return;
      }
      case 73:
      {
        Actor.statPrimary = 1;
        Actor.state = 70;
        return;
      }
      case 74:
      {
        Actor.state = 73;
        return;
      }
      case 75:
      {
        // Off the goal tile, with the next node being the goal or the one before it, the dog
        // restarts wandering through 65.
        if (!GameFlow.isOnGoalTile() && Actor.pathIndex < 2)
        {
          Actor.state = 65;
          return;
        }
        Actor.state = 76;
        return;
      }
      case 76:
      {
        Actor.animation = 2;
        Actor.timer = -1;
        Actor.state = -1;
        return;
      }
      case 77:
      {
        Actor.state = 78;
        return;
      }
      case 78:
      {
        // Choices 0 to 4 are handled. Any other result leaves state at 78, and the loop draws
        // again.
        int choice = DataReader.random(0, 5);
        if (choice == 0)
        {
          Actor.state = 79;
          return;
        }
        if (choice == 1)
        {
          Actor.state = 59;
          return;
        }
        if (choice == 2)
        {
          Actor.state = 61;
          return;
        }
        if (choice == 3)
        {
          Actor.state = 80;
          return;
        }
        if (choice == 4)
        {
          Actor.state = 81;
          return;
        }
        return;
      }
      case 79:
      {
        Actor.animation = 0;
        Actor.timer = DataReader.random(10, 30);
        Actor.nextState = 77;
        Actor.state = -1;
        return;
      }
      case 80:
      {
        Actor.animation = 15;
        Actor.timer = DataReader.random(10, 30);
        Actor.nextState = 84;
        Actor.state = -1;
        return;
      }
      case 81:
      {
        Actor.animation = 26;
        Actor.timer = DataReader.random(10, 30);
        Actor.nextState = 77;
        Actor.state = -1;
        return;
      }
      case 82:
      {
        Actor.state = 83;
        return;
      }
      case 83:
      {
        Actor.animation = 2;
        Actor.timer = DataReader.random(100, 150);
        Actor.state = -1;
        return;
      }
      case 84:
      {
        Actor.state = 85;
        return;
      }
      case 85:
      {
        // Choices 0 to 4 are handled. Any other result leaves state at 85, and the loop draws
        // again.
        int choice = DataReader.random(0, 5);
        if (choice == 0)
        {
          Actor.state = 79;
          return;
        }
        if (choice == 1)
        {
          Actor.state = 86;
          return;
        }
        if (choice == 2)
        {
          Actor.state = 87;
          return;
        }
        if (choice == 3)
        {
          Actor.state = 80;
          return;
        }
        if (choice == 4)
        {
          Actor.state = 81;
          return;
        }
        return;
      }
      case 86:
      {
        Actor.animation = 17;
        Actor.timer = DataReader.random(20, 100);
        Actor.state = -1;
        return;
      }
      case 87:
      {
        Actor.animation = 16;
        Actor.timer = DataReader.random(10, 20);
        Actor.state = -1;
        return;
      }
    }
  }

  /** Per-tick dog update: plans and walks paths, requests arrival states, runs the state machine. */
  static final void update()
  {
    Actor mapDog = GameState.dogOnMap;

    // Cleared every tick, so it is true only on the tick when stepAlongPath sets it.
    Actor.reachedGoal = false;

    // Levels 8 and 16 freeze both pathing and the state machine.
    if (GameState.level == 8 ||
     GameState.level == 16)
    {
      return;
    }

    // A new path is planned only outside a transition and off levels 9 and 10. pathDirty stays set
    // until then.
    if (Actor.pathDirty && !GameState.inputLocked &&
     GameState.level != 10 &&
     GameState.level != 9)
    {
      Actor.pathDirty = false;

      Actor dog = GameState.dog;
      // Shifting a position right by 8 gives pixels, and shifting by 4 more gives 16-pixel tiles.
      int startX = dog.x >> 8 >> 4;
      int startY = dog.y >> 8 >> 4;
      int neighbourX = (dog.x + dog.velX) >> 8 >> 4;
      int neighbourY = (dog.y + dog.velY) >> 8 >> 4;
      // If this tick's velocity crosses into another tile, the move is committed now. The new path
      // then starts from the tile being entered rather than the one being left.
      if (neighbourX != startX || neighbourY != startY)
      { // Dog steps into next tile
        startX = neighbourX;
        startY = neighbourY;
        dog.x += dog.velX;
        dog.y += dog.velY;
      }
      // goalX and goalY hold the current tile so that chooseRandomTarget rejects it as the wander
      // goal.
      Actor.goalX = startX;
      Actor.goalY = startY;

      Actor.pendingX = -1;
      Actor.pendingY = -1;
      Actor.moving = false;
      Actor.arrived = false;
      chooseRandomTarget(startX, startY); // Dog picks random point from point list
      planPath(startX, startY); // Dog finds path to said point

      dog.moveDir = getDirectionOnPath(startX, startY);
      // When a turn animation starts, the rest of the update waits for the next tick.
      if (maybeTurn())
      {
        return;
      }
    }
    boolean turning;
    if (Actor.arrived)
    {
      // Returns true while a turn toward nextDirection is in progress. arrived then stays set, so
      // the action is retried next tick.
      turning = alignDirection();
      // The map dog in any action other than 1 (idle) holds the arrival action back.
      if (GameState.dogOnMap != null &&
       GameState.dogOnMap.action != 1)
      {
        return;
      }
      if (!turning)
      {
        // Actions 46, 51 and 54 need a target. 46 also needs a bowl's strip twin as the target
        // and the bowl put down (action 7), and 51 the player's twin, which the rope hands over;
        // otherwise the dog falls back to idle wander 77.
        // All other actions are requested directly.
        if (Actor.arrivalState != 46 &&
         Actor.arrivalState != 51 &&
         Actor.arrivalState != 54)
        {
          requestState(Actor.arrivalState);
          Actor.pathDirty = true;
        }
        else if (GameState.secondaryActor == null)
        {
          requestState(77);
          Actor.pathDirty = true;
        }
        else if (Actor.arrivalState == 46 &&
         GameState.secondaryActor != GameState.foodBowlOnMap &&
         GameState.secondaryActor != GameState.waterBowlOnMap)
        {
          requestState(77);
          Actor.pathDirty = true;
        }
        else if (Actor.arrivalState == 46 && GameState.currentActor.action != 7)
        {
          requestState(77);
          Actor.pathDirty = true;
        }
        else if (Actor.arrivalState == 51 && GameState.secondaryActor != GameState.playerRoomAlt)
        {
          requestState(77);
          Actor.pathDirty = true;
        }
        else
        {
          requestState(Actor.arrivalState);
          // Action 54 skips activation here, because state 54 checks contact with currentActor and
          // activates secondaryActor itself.
          if (Actor.arrivalState != 54)
          {
            GameState.secondaryActor.activate();
            GameState.dog.setAnimation(4);
            if (Actor.arrivalState == 51)
            {
              GameState.dogOnMap.action = 0;
              requestState(43);
              setAnimation(12);
            }
            else
            {
              GameView.beginTransition();
            }
          }
        }
        Actor.arrived = false;
      }
    }
    else
    { // Advance path if path exists
      turning = stepAlongPath();
    }
    if (turning)
    {
      return;
    }
    if (!Actor.ready)
    {
      return;
    }
    if ((mapDog.inputFlags & 2) != 0)
    {
      return;
    }
    // Arrival action 51 and the end of the tug set the map dog's action to 0, which clears bit 0
    // (mask 1). The state machine then stays halted until that bit is set again.
    if ((mapDog.action & 1) == 0)
    {
      return;
    }
    // A timer of N holds the current animation for N + 1 ticks, counting N down to -1. For
    // example, timer 30 gives 31 ticks before nextState runs. A timer of -1 runs nextState on the
    // next allowed tick.
    if (Actor.timer > -1)
    {
      Actor.timer--;
      return;
    }
    // A state that sets state to -1 without changing nextState is entered again when the timer
    // next runs out. This is how the step states (4, 11, 12, 16, 19, 24, 27) advance one step per
    // visit. It is also how the wait states (0, 31, 35, 51) check the map dog on every tick.
    Actor.state = Actor.nextState;
    // Each state either moves on to another state or sets state to -1, and this loop ends only at
    // -1. A state value with no case leaves state unchanged, so the loop runs the same case again.
    // The same happens when a step state's step matches no branch.
    while (Actor.state > -1)
    {
      runStateMachine();
    }
  }

  /** Moves horizontal velocity toward target and reports whether the target lies ahead in the current facing direction. */
  static final boolean moveTowardTarget()
  {
    Actor mapDog = GameState.dogOnMap;
    Actor target = GameState.secondaryActor;
    // dx is measured from the map dog's position after this tick's velocity. With facing 3 and
    // target.x not above that point, or facing 2 and not below it, velX is adjusted so the next
    // position lands exactly on target.x. For example, x 1000, velX 50 and target 1020 give
    // dx -30 and velX 20.
    final int dx = target.x - (mapDog.x + mapDog.velX);
    if (mapDog.facing == 3 && dx <= 0 ||
    mapDog.facing == 2 && dx >= 0)
    {
      mapDog.velX += dx;
      return true;
    }
    return false;
  }

  /** Finds which adjacent movement direction leads from one grid node to another. */
  static final int findDirection(final int ax, final int ay, final int bx, final int by)
  {
    for (int i = 0; i < 4; i++)
    {
      final int x = ax + Actor.dirOffsets[2 * i + 0];
      final int y = ay + Actor.dirOffsets[2 * i + 1];
      if (bx == x && by == y) return i;
    }
    // Returns -1 when no direction offset from a reaches b.
    return -1;
  }

  /** Checks if the dog is on or next to currentActor's tile and, if so, stops currentActor. */
  static final boolean handleContact()
  {
    final Actor dog  = GameState.dog;
    final Actor player = GameState.currentActor;
    if (player == null) return false;

    final int dogX = dog.x >> 8 >> 4;
    final int dogY = dog.y >> 8 >> 4;

    final int px = player.x >> 8 >> 4;
    final int py = player.y >> 8 >> 4;

    // Being on the same tile or on a four-way neighbour both stop currentActor. Its move timer,
    // velocity and anchors 4 and 5 are cleared, and the camera turns to foodBowl.
    if (dogX == px && dogY == py)
    {
      player.vars[4] = -1;
      player.vars[5] = -1;
      player.moveTimer = 0;
      player.velX = 0;
      player.velY = 0;
      player.animPhase = 0;
      player.animFrames = 3;
      GameView.setCameraTarget(GameState.foodBowl, 0, 0);
      return true;
    }
    if (findDirection(dogX, dogY, px, py) != -1)
    {
      player.vars[4] = -1;
      player.vars[5] = -1;
      player.moveTimer = 0;
      player.velX = 0;
      player.velY = 0;
      player.animPhase = 0;
      player.animFrames = 3;
      GameView.setCameraTarget(GameState.foodBowl, 0, 0);
      return true;
    }
    return false;
  }

  /** Sets requested state to go for target tile, or marks the dog as arrived when already there. */
  static final void tryMoveTo(int x, int y, int state, int arrivalState, boolean stopBeside)
  {
    // Requests are ignored during a transition, on level 9, and while the dog is parked in state
    // 21.
    if (GameState.inputLocked || GameState.level == 9) {
      return;
    }
    if (Actor.nextState == 21) {
      return;
    }
    // Out-of-map requests are clamped to the nearest edge tile, so blocked[] is always read inside
    // the map.
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x >= GameState.mapWidth) x = GameState.mapWidth - 1;
    if (y >= GameState.mapHeight) y = GameState.mapHeight - 1;
    if (GameState.blocked[y * GameState.mapWidth + x] != 0)
    { // Dog cannot walk onto requested tile
      int neighbourIndex;
      // A blocked goal is replaced by its first walkable neighbour, checked in direction order 0
      // to 3. If none is walkable, the dog goes back to idle wander.
      for (neighbourIndex = 0; neighbourIndex < 4; neighbourIndex++)
      {
        int nx = x + Actor.dirOffsets[2 * neighbourIndex + 0];
        int ny = y + Actor.dirOffsets[2 * neighbourIndex + 1];
        if (nx < 0 || nx >= GameState.mapWidth ||
         ny < 0 || ny >= GameState.mapHeight ||
         GameState.blocked[ny * GameState.mapWidth + nx] != 0)
        {
          continue; // Neighbour not walkable
        }
        x = nx;
        y = ny;
        break;
      }
      if (neighbourIndex == 4)
      { // None of the neighbours are walkable
        requestState(77);
        return;
      }
    }
    final Actor dog = GameState.dog;
    final int tx = dog.x >> 8 >> 4;
    final int ty = dog.y >> 8 >> 4;
    final int dir = findDirection(tx, ty, x, y);
    // Without stopBeside, the dog must stand on the tile. With stopBeside, it must stand on a
    // neighbour; the tile itself does not count, because findDirection gives -1 there.
    // nextDirection then points from the dog's tile toward the requested one.
    if (tx == x && ty == y && !stopBeside || dir != -1 && stopBeside)
    { // Already on the requested tile, or next to it with stopBeside
      // Tile to position: tile 3 gives (3 << 4 << 8) + 2048 = 14336, which is pixel 56, the centre
      // of a 16-pixel tile.
      dog.x = (tx << 4 << 8) + 2048;
      dog.y = (ty << 4 << 8) + 2048;
      dog.velX = 0;
      dog.velY = 0;
      Actor.nextDirection = stopBeside ? dir : -1;
      Actor.arrived = true;
      Actor.arrivalState = arrivalState;
      return;
    }
    // stepAlongPath takes up the new goal only at the next tile centre, so the current step is
    // never cut short. stopBeside makes that walk stop one node before the goal.
    Actor.pendingX = x;
    Actor.pendingY = y;
    requestState(state);
    Actor.moving = true;
    Actor.nextDirection = -1;
    Actor.arrivalState = arrivalState;
    Actor.stopBeside = stopBeside;
  }

  /** Chooses a different random wander target from the map waypoint list. */
  static final void chooseRandomTarget(int mapX, int mapY)
  {
    int rX = mapX;
    int rY = mapY;
    // When called with the previous goal tile, the loop runs at least once and draws until it gets
    // a different waypoint. The list therefore needs at least one other waypoint, or the loop
    // never ends. A different starting tile is kept as the goal without drawing.
    for (; rX == Actor.goalX && rY == Actor.goalY;)
    {
      // Find a tile other than the previous random tile
      final int r = DataReader.random(0, Actor.spots.length / 2);
      // Waypoints are stored as x,y pairs, so r counts pairs.
      rX = Actor.spots[2 * r + 0];
      rY = Actor.spots[2 * r + 1];
    }
    Actor.goalX = rX;
    Actor.goalY = rY;
    Actor.moving = false;
  }

  /** Finds a path from the given tile to the selected target tile. */
  static final void planPath(final int mapX, final int mapY)
  {
    findPath(mapX, mapY, Actor.goalX, Actor.goalY);
    // findPath leaves pathIndex on the start node, and this moves it to the first node to walk. A
    // failed search leaves -1, which becomes -2 here.
    Actor.pathIndex--; // Skip the start node, which is the dog's own tile
    // A value of 0 lets the walk continue all the way to the goal node.
    Actor.minPathIndex = 0;
  }

  /** Returns the direction from the given tile toward the current path node. */
  static final int getDirectionOnPath(final int mapX, final int mapY)
  {
    final short node = Actor.pathNodes[Actor.pathIndex];
    final int pathX = node % GameState.mapWidth;
    final int pathY = node / GameState.mapWidth;
    if (mapX == pathX && mapY == pathY)
    { // Dog is on same tile, keep its facing
      return GameState.dog.facing;
    }
    for (int i = 0; i < 4; i++)
    {
      final int x = mapX + Actor.dirOffsets[2 * i + 0];
      final int y = mapY + Actor.dirOffsets[2 * i + 1];
      if (x == pathX && y == pathY)
      { // The path goes through this tile
        return i;
      }
    }
    return -1;
  }

  /** Chooses turn animation if current facing does not fit the desired move direction. */
  static final boolean maybeTurn()
  {
    final int facing = GameState.dogOnMap.facing;
    final int moveDir = GameState.dog.moveDir; // Will walk in this direction
    // Directions 0 and 2 need the map dog facing 2, and directions 1 and 3 need facing 3. Otherwise
    // turn animation 3 starts, and true tells the caller to stop for this tick. A direction of -1
    // never turns.
    if (moveDir == 0 ||
     moveDir == 2)
    {
      if (facing != 2)
      {
        setAnimation(3);
        return true;
      }
    }
    else if (moveDir == 1 ||
     moveDir == 3)
    {
      if (facing != 3)
      {
        setAnimation(3);
        return true;
      }
    }
    return false;
  }

  /** Moves the dog one step along the current A* path and updates direction/target tiles as needed. */
  static final boolean stepAlongPath()
  {
    final Actor dog = GameState.dog;
    // The dog walks only when it is active, its input flag 4 is set, and the level is not 9.
    if (!dog.isActive() || (dog.inputFlags & 4) == 0 ||
     GameState.level == 9)
    {
      return false;
    }
    final int tx = dog.x >> 8 >> 4;
    final int ty = dog.y >> 8 >> 4;

    final int node = Actor.pathNodes[Actor.pathIndex];
    final int nodeX = node % GameState.mapWidth;
    final int nodeY = node / GameState.mapWidth;

    // Acts only once the dog is on the tile of the next path node.
    if (tx == nodeX && ty == nodeY)
    {
      // Pixel position after this step
      int pixelX = (dog.x + dog.velX) >> 8;
      int pixelY = (dog.y + dog.velY) >> 8;
      int nextTileX = pixelX >> 4;
      int nextTileY = pixelY >> 4;
      int subX = pixelX & 0xf; // Position within the tile
      int subY = pixelY & 0xf;
      // Wait until the dog has reached the centre of the tile
      final int oldFacing = dog.facing;
      // findPath makes 3 and 1 the directions of rising x and y. Nothing changes until the pixel
      // after this tick's velocity reaches the tile centre (8) in the facing direction.
      if (oldFacing == 2 && subX > 8 ||
        oldFacing == 3 && subX < 8 ||
        oldFacing == 0 && subY > 8 ||
        oldFacing == 1 && subY < 8)
      {
        return false;
      }

      if (Actor.pendingX != -1 && Actor.pendingY != -1)
      { // There's a new target
        Actor.goalX = Actor.pendingX;
        Actor.goalY = Actor.pendingY;
        Actor.pendingX = -1;
        Actor.pendingY = -1;
        planPath(tx, ty);
        // With no path, the request is dropped and the dog stays on this tile, wandering again
        // from here.
        if (Actor.pathIndex == -2)
        {
          Actor.minPathIndex = 0;
          Actor.goalX = tx;
          Actor.goalY = ty;
          Actor.moving = false;
          Actor.arrived = false;
          Actor.stopBeside = false;
        }
        // Restores the start node that planPath skipped, because the step below decrements
        // again.
        Actor.pathIndex++;
        if (Actor.stopBeside)
        {
          // With stopBeside, the walk stops at index 1, one node short of the goal.
          Actor.minPathIndex = 1;
        }
      }
      if (Actor.pathIndex > Actor.minPathIndex)
      { // Step towards next node
        Actor.pathIndex--;
        // Wander paths only: marks the tick when the goal becomes the next node.
        if (!Actor.moving && Actor.pathIndex == 0)
        {
          Actor.reachedGoal = true;
        }
      }
      else if (Actor.moving)
      { // Walked to the requested tile
        // Snaps the dog to the centre of the tile reached after this tick's velocity. Setting
        // arrived makes update request arrivalState.
        dog.x = (nextTileX << 4 << 8) + 2048;
        dog.y = (nextTileY << 4 << 8) + 2048;
        dog.velX = 0;
        dog.velY = 0;
        Actor.goalX = tx;
        Actor.goalY = ty;
        Actor.moving = false;
        Actor.arrived = true;
        GameRoutines.runScript(10, 0);
        if (GameState.mode == 17)
        {
          GameRoutines.setNextMode(24);
          // The map dog digs in the middle of the strip: a length of 768 gives 384 << 8.
          GameState.dogOnMap.x = GameState.mapLengths[GameState.mapAxis] / 2 << 8;
          GameState.inputLocked = true;
          GameState.huntX = nextTileX << 4 << 8;
          GameState.huntY = nextTileY << 4 << 8;
          GameState.sniffTimer = 12;
        }
        if (!Actor.stopBeside)
        {
          return false;
        }
        // With stopBeside, the index moves onto the goal node so the facing below points at it. At
        // -1, no goal node is left to face.
        Actor.pathIndex--;
        if (Actor.pathIndex == -1)
        {
          return false;
        }
      }
      else
      { // Reached the wander target, pick another one
        // The dog stands on its wander goal, so another one is drawn and planned from here.
        chooseRandomTarget(tx, ty);
        planPath(tx, ty);
      }

      final int newFacing = getDirectionOnPath(tx, ty);
      if (newFacing != oldFacing)
      { // Dog changes direction when exiting current tile
        dog.moveDir = newFacing;
        // The overshoot past the centre in pixels, taken from whichever axis is off-centre. For
        // example, moving along x at pixel 91 in tile 5 gives 91 - 88 = 3.
        int distance = pixelX - ((nextTileX << 4) + 8);
        if (distance == 0)
        {
          distance = pixelY - ((nextTileY << 4) + 8);
        }
        distance = Math.abs(distance);
        // The dog goes back to the centre, and the overshoot becomes velocity along the new
        // direction. * binds before <<, so 3 pixels become 3 << 8 = 768 per offset unit.
        dog.x = (nextTileX << 4 << 8) + 2048;
        dog.y = (nextTileY << 4 << 8) + 2048;
        // Carry the overshoot into the new direction
        dog.velX = Actor.dirOffsets[2 * dog.moveDir + 0] * distance << 8;
        dog.velY = Actor.dirOffsets[2 * dog.moveDir + 1] * distance << 8;
        return maybeTurn();
      }
    }
    return false;
  }

  /** Turns the dog to face the final requested arrival direction. */
  static final boolean alignDirection()
  {
    final Actor dog = GameState.dog;
    // With nextDirection -1, moveDir becomes -1 and maybeTurn never turns, so plain arrivals
    // continue at once.
    if (dog.facing != Actor.nextDirection)
    {
      dog.moveDir = Actor.nextDirection;
      return maybeTurn();
    }
    return false;
  }

  /** Clears pending animation/timer unless 35 plays with the map dog idle or 36 with it not idle. */
  static final void clearAnimationUnlessLocked()
  {
    // dogOnMap must be non-null whenever the animation is 35 or 36, because its action is read
    // here.
    if (Actor.animation == 35 && GameState.dogOnMap.action == 1 ||
     Actor.animation == 36 && GameState.dogOnMap.action != 1)
    {
      return;
    }
    Actor.animation = -1;
    Actor.timer = -1;
  }

  /** Sets dog animation unless animation 35 with the map dog idle (action 1) blocks changes. */
  static final void setAnimation(final int an)
  {
    // dogOnMap must be non-null whenever the animation is 35. Timer -1 leaves the new animation
    // without a timed end.
    if (Actor.animation == 35 &&
     GameState.dogOnMap.action == 1)
    {
      return;
    }
    Actor.animation = an;
    Actor.timer = -1;
  }

  /** Requests a dog state, avoiding overrides from special burst states and script timers. */
  static final void requestState(int state)
  {
    // While state 0 waits with pendingState 19 queued, every request is ignored, including 0.
    if (Actor.nextState == 0 && GameState.pendingState == 19)
    { // Do not override
      return;
    }
    // While another state runs with a pendingState queued, only a request for 0 gets through.
    if (Actor.nextState != 0 && GameState.pendingState != -1)
    {
      if (state != 0)
      {
        return;
      }
    }
    // Leaving state 0 for any other state drops the queued pendingState.
    if (Actor.nextState == 0 && state != 0)
    {
      GameState.pendingState = -1;
    }
    Actor.nextState = state;
    // Timer -1 makes the new state run on the next allowed tick.
    Actor.timer = -1;
  }

  /** Initializes stats and updates levels. */
  static final void initStats()
  {
    Actor.statValues[0] = 1500; // Food
    Actor.statValues[1] = 5000; // Water
    Actor.statValues[2] = 500;  // Food digestion
    Actor.statValues[3] = 5000; // Water digestion
    Actor.statValues[4] = 5000; // Hygiene
    Actor.statValues[5] = 5000; // Health
    Actor.statValues[6] = 5000; // Mood
    Actor.statValues[7] = 5000; // Energy
    Actor.statValues[8] = 5000; // Intelligence
    Actor.statValues[9] = 5000; // Obedience
    Actor.statValues[10] = 5000; // Affection
    // decayStats counts these timers down in blocks of 10000, so 30000 means the stat changes
    // every third block.
    Actor.statTimers[0] = 30000;
    Actor.statTimers[1] = 30000;
    Actor.statTimers[2] = 30000;
    Actor.statTimers[3] = 30000;
    Actor.statTimers[4] = 150000;
    Actor.statTimers[5] = 150000;
    Actor.statTimers[6] = 30000;
    Actor.statTimers[7] = 60000;
    Actor.statTimers[8] = 210000;
    Actor.statTimers[9] = 180000;
    Actor.statTimers[10] = 210000;
    for (int i = 0; i < 11; i++)
    { // Process all stats
      // Levels must be recomputed after the values are set. Food at 1500 starts at level -2.
      updateStatLevel(i);
    }
    Actor.statTimer = 10000;
  }

  /** Stat timer manager: decays stats over time. */
  static final void decayStats()
  {
    Actor.statTimer -= GameState.frameMillis;
    if (Actor.statTimer > 0)
    {
      return;
    }
    for (int i = 0; i < 11; i++)
    { // Process all stats
      // Each stat timer loses the whole period plus any overshoot. For example, statTimer 300 with
      // frameMillis 500 goes to -200, each stat timer loses 10200, and statTimer restarts at 9800.
      Actor.statTimers[i] -= 10000 - Actor.statTimer;
      if (Actor.statTimers[i] <= 0)
      { // Stat expired?
        // applyStatEffect adds back only one period. A timer far below zero therefore fires again
        // on later blocks, not several times now.
        applyStatEffect(i); // Apply stat value and timer change
        updateStatLevel(i); // Recalculate stat level
      }
    }
    Actor.statTimer += 10000; // Start the next period
  }

  /** Applies timer-driven stat side effects for exactly one stat index. */
  static final void applyStatEffect(int statIndex)
  {
    int value = 0;
    switch (statIndex)
    {
      case 0: // Food
      {
        Actor.statValues[0] -= 100;
        Actor.statTimers[0] += 30000;
        if (GameState.screen == 33)
        {
          GameState.dirtyFlags |= 4;
        }
        break;
      }
      case 1: // Water
      {
        Actor.statValues[1] -= 100;
        Actor.statTimers[1] += 30000;
        if (GameState.screen == 33)
        {
          GameState.dirtyFlags |= 4;
        }
        break;
      }
      case 2: // Food digestion
      {
        Actor.statValues[2] -= 100;
        Actor.statTimers[2] += 30000;
        break;
      }
      case 3: // Water digestion
      {
        Actor.statValues[3] -= 100;
        Actor.statTimers[3] += 30000;
        break;
      }
      case 4: // Hygiene
      {
        Actor.statValues[4] -= 100;
        Actor.statTimers[4] += 150000;
        break;
      }
      case 5: // Health
      {
        value = 0;
        // Health gains 40 per hygiene level, plus 50 × (1 - |level|) each for food and water. All
        // levels at 0 give +100, and food at -3 makes its term -100.
        value += 40 * Actor.statLevels[4];
        value += 50 * (-Math.abs(Actor.statLevels[0]) + 1);
        value += 50 * (-Math.abs(Actor.statLevels[1]) + 1);
        Actor.statValues[5] += value;
        Actor.statTimers[5] += 150000;
        break;
      }
      case 6: // Mood
      {
        value = 0;
        value += 60 * Actor.statLevels[5];
        value += 20 * Actor.statLevels[4];
        Actor.statValues[6] += value;
        Actor.statTimers[6] += 30000;
        if (GameState.screen == 33)
        {
          GameState.dirtyFlags |= 4;
        }
        break;
      }
      case 7: // Energy
      {
        value = 0;
        // With all levels at 0, energy changes by -500 + 50 + 50 = -400 per period.
        value += -500;
        value += 50 * (-Math.abs(Actor.statLevels[0]) + 1);
        value += 50 * (-Math.abs(Actor.statLevels[1]) + 1);
        value += 50 * Actor.statLevels[5];
        Actor.statValues[7] += value;
        Actor.statTimers[7] += 60000;
        break;
      }
      case 8: // Intelligence
      {
        // Intelligence changes only through adjustStat, so here only its timer restarts.
        Actor.statTimers[8] += 210000;
        break;
      }
      case 9: // Obedience
      {
        value = 0;
        value += 60 * Actor.statLevels[6];
        value += 40 * Actor.statLevels[5];
        value += 40 * Actor.statLevels[7];
        Actor.statValues[9] += value;
        // Obedience is held within 1000 of intelligence before the 0 to 10000 clamp below.
        if (Actor.statValues[9] < Actor.statValues[8] - 1000)
        { // Keep obedience within 1000 of intelligence
          Actor.statValues[9] = Actor.statValues[8] - 1000;
        }
        if (Actor.statValues[9] > Actor.statValues[8] + 1000)
        {
          Actor.statValues[9] = Actor.statValues[8] + 1000;
        }
        Actor.statTimers[9] += 180000;
        break;
      }
      case 10: // Affection
      {
        value = 0;
        value += 40 * Actor.statLevels[6];
        Actor.statValues[10] += value;
        Actor.statTimers[10] += 210000;
        break;
      }
    }
    // Every stat ends in the range 0 to 10000.
    if (Actor.statValues[statIndex] < 0)
    { // Validity check
      Actor.statValues[statIndex] = 0;
    }
    if (Actor.statValues[statIndex] > 10000)
    { // Validity check
      Actor.statValues[statIndex] = 10000;
    }
  }

  /** Applies the stat changes for the given elapsed time. */
  static final void applyElapsedTime(final long time)
  {
    int value = 0;
    int periods = 0;
    // Stats are handled in index order, and each case uses levels already recomputed earlier in
    // this loop. For example, health uses the new hygiene, food and water levels, so reordering
    // cases changes results.
    for (int i = 0; i < 11; i++)
    {
      // Stat 8 has no case, so it is only clamped and re-levelled below.
      switch (i)
      {
        case 0:
        {
          value = 0;
          // Each divisor is 20 times the in-game period (600000 against 30000), so offline change
          // runs at a twentieth of the in-game rate. For example, 2,100,000 gives 3 periods and
          // -300. Every period uses the same levels.
          periods = (int) (time / 600000L);
          for (int j = 0; j < periods; j++)
          {
            value -= 100;
          }
          // Food only falls, so only the lower cap applies: at most 20 periods, or -2000.
          if (value > 2000)
          {
            value = 2000;
          }
          if (value < -2000)
          {
            value = -2000;
          }
          Actor.statValues[i] += value;
          break;
        }
        case 1:
        {
          value = 0;
          periods = (int) (time / 600000L);
          for (int j = 0; j < periods; j++)
          {
            value -= 100;
          }
          if (value > 2000)
          {
            value = 2000;
          }
          if (value < -2000)
          {
            value = -2000;
          }
          Actor.statValues[i] += value;
          break;
        }
        case 2:
        {
          value = 0;
          periods = (int) (time / 600000L);
          for (int j = 0; j < periods; j++)
          {
            value -= 100;
          }
          if (value > 2000)
          {
            value = 2000;
          }
          if (value < -2000)
          {
            value = -2000;
          }
          Actor.statValues[i] += value;
          break;
        }
        case 3:
        {
          value = 0;
          periods = (int) (time / 600000L);
          for (int j = 0; j < periods; j++)
          {
            value -= 100;
          }
          if (value > 2000)
          {
            value = 2000;
          }
          if (value < -2000)
          {
            value = -2000;
          }
          Actor.statValues[i] += value;
          break;
        }
        case 4:
        {
          value = 0;
          periods = (int) (time / 3000000L);
          for (int j = 0; j < periods; j++)
          {
            value -= 100;
          }
          if (value > 2000)
          {
            value = 2000;
          }
          if (value < -2000)
          {
            value = -2000;
          }
          Actor.statValues[i] += value;
          break;
        }
        case 5:
        {
          value = 0;
          periods = (int) (time / 3000000L);
          for (int j = 0; j < periods; j++)
          {
            value += 40 * Actor.statLevels[4];
            value += 50 * (-Math.abs(Actor.statLevels[0]) + 1);
            value += 50 * (-Math.abs(Actor.statLevels[1]) + 1);
          }
          if (value > 500)
          {
            value = 500;
          }
          if (value < -500)
          {
            value = -500;
          }
          Actor.statValues[i] += value;
          break;
        }
        case 6:
        {
          value = 0;
          periods = (int) (time / 600000L);
          for (int j = 0; j < periods; j++)
          {
            value += 60 * Actor.statLevels[5];
            value += 20 * Actor.statLevels[4];
          }
          if (value > 500)
          {
            value = 500;
          }
          if (value < -500)
          {
            value = -500;
          }
          Actor.statValues[i] += value;
          break;
        }
        case 7:
        {
          value = 0;
          periods = (int) (time / 1200000L);
          for (int j = 0; j < periods; j++)
          {
            value += -500;
            value += 50 * (-Math.abs(Actor.statLevels[0]) + 1);
            value += 50 * (-Math.abs(Actor.statLevels[1]) + 1);
            value += 50 * Actor.statLevels[5];
          }
          if (value > 1000)
          {
            value = 1000;
          }
          if (value < -1000)
          {
            value = -1000;
          }
          Actor.statValues[i] += value;
          break;
        }
        case 9:
        {
          value = 0;
          periods = (int) (time / 3600000L);
          for (int j = 0; j < periods; j++)
          {
            value += 60 * Actor.statLevels[6];
            value += 40 * Actor.statLevels[5];
            value += 40 * Actor.statLevels[7];
          }
          if (value > 500)
          {
            value = 500;
          }
          if (value < -500)
          {
            value = -500;
          }
          Actor.statValues[9] += value;
          if (Actor.statValues[9] < Actor.statValues[8] - 1000)
          { // Keep obedience within 1000 of intelligence
            Actor.statValues[9] = Actor.statValues[8] - 1000;
          }
          if (Actor.statValues[9] > Actor.statValues[8] + 1000)
          {
            Actor.statValues[9] = Actor.statValues[8] + 1000;
          }
          break;
        }
        case 10:
        {
          value = 0;
          periods = (int) (time / 4200000L);
          for (int j = 0; j < periods; j++)
          {
            value += 40 * Actor.statLevels[6];
          }
          if (value > 300)
          {
            value = 300;
          }
          if (value < -300)
          {
            value = -300;
          }
          Actor.statValues[i] += value;
          break;
        }
      }
      if (Actor.statValues[i] < 0)
      { // Validity check
        Actor.statValues[i] = 0;
      }
      if (Actor.statValues[i] > 10000)
      { // Validity check
        Actor.statValues[i] = 10000;
      }
      updateStatLevel(i); // Recalculate stat level
    }
  }

  /** Changes a stat value and updates its level. */
  static final void adjustStat(final int statIndex, final int amount)
  {
    Actor.statValues[statIndex] += amount;
    if (Actor.statValues[statIndex] < 0)
    { // Limit value
      Actor.statValues[statIndex] = 0;
    }
    if (Actor.statValues[statIndex] > 10000)
    { // Limit value
      Actor.statValues[statIndex] = 10000;
    }
    final byte oldLevel = Actor.statLevels[statIndex];
    updateStatLevel(statIndex);

    // Mood feedback is shown only while hintTimer is negative. A rise shows string 286, and a drop
    // sets scrollOffset to -2.
    if (statIndex == 6 && GameState.hintTimer < 0)
    { // Mood
      if (oldLevel < Actor.statLevels[statIndex])
      { // Mood improved
        String message = DataReader.getString(286);
        GameState.font.measure(message);
        GameFlow.showTextAt(message, (Font.textWidth >> 1) + 10, 30, 20);
        GameState.messageState = 2;
      }
      else if (oldLevel > Actor.statLevels[statIndex])
      { // Mood got worse
        GameState.scrollOffset = -2;
      }
      // Integer division truncates toward zero, so +50 adds 1 and -20 adds nothing.
      Actor.affectionPoints += amount / 30;
      GameState.dirtyFlags |= 4;
    }
  }

  /** Sets stat level according to the value. */
  static final void updateStatLevel(int statIndex)
  {
    final int statValue = Actor.statValues[statIndex];
    byte statLevel = 0;
    // Thresholds are inclusive upper bounds: 500 gives -3, 501 gives -2, 6500 gives 0, and 8001
    // gives 2.
    if (statValue <= 500)
    { // At most 5 percent
      statLevel = -3;
    }
    else
    {
      if (statValue <= 2000)
      { // At most 20 percent
        statLevel = -2;
      }
      else
      {
        if (statValue <= 3500)
        { // At most 35 percent
          statLevel = -1;
        }
        else
        {
          if (statValue <= 6500)
          { // At most 65 percent
            statLevel = 0;
          }
          else
          {
            if (statValue <= 8000)
            { // At most 80 percent
              statLevel = 1;
            }
            else
            {
              statLevel = 2;
            }
          }
        }
      }
    }
    Actor.statLevels[statIndex] = statLevel;
  }

  /** Parameter display screen. */
  static final void drawStatusScreen()
  {
    final Graphics g = GameState.graphics;
    final Font font = GameState.font;
    g.setColor(0x00fafafa);
    g.fillRect(0, 0, 240, 320);
    font.setPalette(1);
    font.drawString(g, "DOG'S PARAMETERS", 120, 4, Graphics.TOP | Graphics.HCENTER);
    String str;
    for (int i = 0; i < 11; i++)
    {
      str = null;
      if (i == 5)
      {
        str = "HEALTH";
      }
      else
      {
        if (i == 6)
        {
          str = "MOOD";
        }
        else
        {
          if (i == 8)
          {
            str = "INTELLIGENCE";
          }
          else
          {
            if (i == 9)
            {
              str = "OBEDIENCE";
            }
            else
            {
              if (i == 0)
              {
                str = "FOOD";
              }
              else
              {
                if (i == 1)
                {
                  str = "WATER";
                }
                else
                {
                  if (i == 2)
                  {
                    str = "FOOD DIGESTION";
                  }
                  else
                  {
                    if (i == 3)
                    {
                      str = "WATER DIGESTION";
                    }
                    else
                    {
                      if (i == 7)
                      {
                        str = "ENERGY";
                      }
                      else
                      {
                        if (i == 10)
                        {
                          str = "AFFECTION";
                        }
                        else
                        {
                          if (i == 4)
                          {
                            str = "HYGIENE";
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Rows are 19 pixels apart, starting at 22.
      font.drawString(g, str, 10, 22 + 19 * i, Graphics.TOP | Graphics.LEFT);
      if (GameState.menuIndex == i)
      { // Cursor marker
        font.drawString(g, ">", 8, 22 + 19 * i, Graphics.TOP | Graphics.RIGHT);
      }
      g.setColor(0x00bfbfbf);
      g.drawRect(10, 32 + 19 * i, 103, 5);
      final byte statLevel = Actor.statLevels[i];
      final int statValue = Actor.statValues[i];
      if (statLevel == -3)
      {
        g.setColor(0x00ff0000);
      }
      else
      {
        if (statLevel == -2)
        {
          g.setColor(0x00ff3300);
        }
        else
        {
          if (statLevel == -1)
          {
            g.setColor(0x00ff6600);
          }
          else
          {
            if (statLevel == 0)
            {
              g.setColor(0x00cc9900);
            }
            else
            {
              if (statLevel == 1)
              {
                g.setColor(0x0099cc00);
              }
              else
              {
                if (statLevel == 2)
                {
                  g.setColor(0x0066ff00);
                }
              }
            }
          }
        }
      }
      // The bar is value / 100 pixels wide, so 0 to 100 inside the 103-wide box. For example, 5000
      // gives 50.
      g.fillRect(12, 34 + 19 * i, statValue / 100, 2);
      font.drawString(g, new StringBuffer().append("V: ").append(statValue / 100).append(" L: ").append(statLevel).toString(), 117, 28 + 19 * i, Graphics.TOP | Graphics.LEFT);
    }
  }

  /** Initializes the open list and path arrays. */
  static final void initPathArrays()
  {
    // Node ids are y × mapWidth + x, so mapWidth × mapHeight must not exceed 456.
    Actor.parents = new short[456];
    Actor.openPrev = new short[456];
    Actor.openNext = new short[456];
    Actor.gCost = new short[456];
    Actor.hCost = new short[456];
    Actor.openHead = -1;
    Actor.pathNodes = new short[456];
    Actor.pathIndex = -1;
  }

  /** A* path planner from the start tile to the goal tile; the path is stored goal first. */
  static final void findPath(int sX, int sY, int eX, int eY)
  {
    int d;
    int node;
    int parent;
    int neighbour;
    int gCost;
    int hCost;
    int facing;

    facing = GameState.dog.facing;
    // When the start equals the goal, a random waypoint becomes the goal instead, so a found path
    // always has at least two nodes.
    if (sX == eX && sY == eY)
    {
      chooseRandomTarget(sX, sY);
      eX = Actor.goalX;
      eY = Actor.goalY;
    }

    // Initialize open list and costs
    for (d = 0; d < 456; d++)
    {
      Actor.parents[d] = -1;
      Actor.openPrev[d] = -1;
      Actor.openNext[d] = -1;
      Actor.gCost[d] = 0;
      Actor.hCost[d] = 0;
    }
    Actor.openHead = -1;

    for (d = 0; d < 456; d++)
    { // Clear path
      Actor.pathNodes[d] = 0;
    }
    // The start node is closed at once. removeFromOpenList on a node outside the list only resets
    // its links.
    node = sY * GameState.mapWidth + sX;
    while (node != -1)
    {
      removeFromOpenList(node);
      // Costs of -1 mark a closed node
      Actor.gCost[node] = -1;
      Actor.hCost[node] = -1;
      final int x = node % GameState.mapWidth;
      final int y = node / GameState.mapWidth;
      if (x == eX && y == eY)
      { // Found path
        break;
      }
      for (d = 0; d < 4; d++)
      { // Generate four neighbours
        final int nx = x + Actor.dirOffsets[2 * d + 0];
        final int ny = y + Actor.dirOffsets[2 * d + 1];
        if (nx < 0 || nx >= GameState.mapWidth ||
         ny < 0 || ny >= GameState.mapHeight)
        {
          continue; // Outside of map
        }
        neighbour = ny * GameState.mapWidth + nx;
        // Blocked tiles are avoided only when tileFlags[23] is not -1.
        if (GameState.tileFlags[23] != -1 &&
         GameState.blocked[ny * GameState.mapWidth + nx] != 0)
        {
          continue; // Blocked
        }
        if (Actor.gCost[neighbour] == -1)
        {
          continue; // Already closed
        }
        // Turning costs extra
        gCost = Actor.gCost[node] + 10 + (facing == d ? 0 : 10);
        // A step costs 10, plus 10 when direction d differs from the facing on entering the
        // current node. The heuristic counts 14 per diagonal and 10 per straight tile, so distX 5
        // and distY 2 give 14·2 + 10·3 = 58. Costs are stored as short.
        final int distX = Math.abs(nx - eX);
        final int distY = Math.abs(ny - eY);
        hCost = distX > distY ? 14 * distY + 10 * (distX - distY) : 14 * distX + 10 * (distY - distX);
        // A node is open when it has a link or is the head. Closed nodes carry -1 costs and were
        // skipped above.
        if (Actor.openPrev[neighbour] == -1 && Actor.openNext[neighbour] == -1 && Actor.openHead != neighbour)
        { // Not yet in the open list
          Actor.parents[neighbour] = (short) node;
          Actor.gCost[neighbour] = (short) gCost;
          Actor.hCost[neighbour] = (short) hCost;
          addToOpenList(neighbour);
        }
        else if (Actor.gCost[neighbour] > gCost)
        { // Cheaper route to an open node, re-sort it
          // hCost is fixed per node, so only gCost changes. The node is re-inserted to keep the
          // list sorted.
          Actor.parents[neighbour] = (short) node;
          Actor.gCost[neighbour] = (short) gCost;
          removeFromOpenList(neighbour);
          addToOpenList(neighbour);
        }
      }
      // The cheapest open node comes next. Its facing follows the move from its parent: 3 when x
      // rises, 2 when x falls, 1 when y rises, and 0 when y falls. continue skips the y test after
      // an x move.
      node = Actor.openHead;
      if (node != -1)
      { // Facing when entering the next node from its parent
        parent = Actor.parents[node];
        if (node % GameState.mapWidth != parent % GameState.mapWidth)
        {
          if (node % GameState.mapWidth > parent % GameState.mapWidth)
          {
            facing = 3;
          }
          else
          {
            facing = 2;
          }
          continue;
        }
        if (node / GameState.mapWidth > parent / GameState.mapWidth)
        {
          facing = 1;
        }
        else
        {
          facing = 0;
        }
      }
    }
    // The open list emptied before the goal was reached, so there is no path and pathIndex is -1.
    if (node == -1)
    { // No path found
      Actor.pathIndex = -1;
      return;
    }

    Actor.pathIndex = 0;
    // Walks parents from the goal back to the start, whose parent is -1. Three nodes give
    // pathNodes goal, middle, start, and pathIndex 2 after the decrement.
    for (; node != -1; node = Actor.parents[node])
    { // Build path, goal tile first
      Actor.pathNodes[Actor.pathIndex++] = (short) node;
    }
    Actor.pathIndex--;
  }

  /** Adds a node to the open list, sorted from cheap to expensive. */
  static final void addToOpenList(final int id)
  {
    // An empty list simply takes id as head, so id's links must already be -1.
    if (Actor.openHead == -1)
    {
      Actor.openHead = id;
      return;
    }
    final int cost = Actor.gCost[id] + Actor.hCost[id];
    for (int curr = Actor.openHead; curr != -1; curr = Actor.openNext[curr])
    {
      // The strict < places a node after existing nodes of equal cost.
      if (cost < Actor.gCost[curr] + Actor.hCost[curr])
      { // Insert before the first more expensive node
        if (Actor.openPrev[curr] == -1)
        {
          Actor.openHead = id;
        }
        else
        {
          Actor.openNext[Actor.openPrev[curr]] = (short) id;
        }
        Actor.openPrev[id] = Actor.openPrev[curr];
        Actor.openNext[id] = (short) curr;
        Actor.openPrev[curr] = (short) id;
        return;
      }
      if (Actor.openNext[curr] == -1)
      { // Append at the end
        Actor.openNext[curr] = (short) id;
        Actor.openPrev[id] = (short) curr;
        return;
      }
    }
  }

  /** Removes a node from the open list. */
  static final void removeFromOpenList(int id)
  {
    // Both relinks read id's own links, so those links are reset only at the end.
    if (Actor.openNext[id] != -1)
    {
      Actor.openPrev[Actor.openNext[id]] = Actor.openPrev[id];
    }
    if (Actor.openHead == id)
    {
      Actor.openHead = Actor.openNext[id];
    }
    else
    {
      if (Actor.openPrev[id] != -1)
      {
        Actor.openNext[Actor.openPrev[id]] = Actor.openNext[id];
      }
    }
    Actor.openPrev[id] = -1;
    Actor.openNext[id] = -1;
  }
}

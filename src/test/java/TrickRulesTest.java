import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The trick rules the training and the contest rest on: the zones the story opens, a learned
// trick leading on to its follow-up row, and in the contest the undo key and a round lost to
// three mistakes. Trick 0 counts as learned in training.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrickRulesTest {
    @BeforeClass
    public static void toHome() {
        GameHarness.toMainMenu(false);
        GameState.trickUnlocked[0] = 1;
        GameState.trickProgress[0] = 2;
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(400, () -> GameState.screen >= 33);
    }

    // Closes what is open, then goes to the level at the story stage.
    static void enter(int level, int stage) {
        while (GameState.screen != 33) {
            GameHarness.tap(GameHarness.FIRE);
            GameHarness.frames(10);
        }
        GameState.checkpointStep = GameState.questStep = stage;
        GameState.nextLevel = level;
        GameState.levelChangeRequested = true;
        GameHarness.until(10, () -> GameState.screen < 33);
        GameHarness.until(400, () -> GameState.level == level && GameState.screen >= 33);
    }

    // From the start (120, 80) to zone 0 or 1, once the hand has turned.
    static void toZone(int zone) {
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(zone == 0 ? GameHarness.LEFT : GameHarness.RIGHT);
        GameHarness.until(30, () -> GameState.handSprite.animation == 0);
    }

    @Test
    public void earlyStoryTrainsOnlyZoneOne() {
        enter(10, 44);
        toZone(0);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(-1, GameState.targetZone);
        assertEquals(0, GameState.holdCounter);
        GameHarness.tap(GameHarness.RIGHT);
        GameHarness.tap(GameHarness.RIGHT);
        GameHarness.until(30, () -> GameState.handSprite.animation == 0);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(1, GameState.targetZone);
        assertEquals(1, GameState.holdCounter);
    }

    @Test
    public void learnedTrickOpensItsFollowUpRow() {
        enter(10, 45);
        toZone(0);
        // Learned: two presses, no white-out, and the zones move to row 1 (offset 8).
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(GameState.trickTable[0], Actor.animation);
        assertEquals(-1, GameState.cloudTimer);
        assertEquals(8, GameState.trickChain);
        // The same zone now trains row 1's first trick, 4.
        for (int i = 0; i < 4; i++) {
            GameHarness.tap(GameHarness.FIRE);
        }
        assertEquals(1, GameState.trickProgress[4]);
        assertEquals(GameState.trickTable[8], Actor.animation);
    }

    @Test
    public void threeMistakesLoseTheRoundAndItsBonus() {
        enter(8, 58);
        GameHarness.until(30, () -> GameState.dialogStep < 0);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(200, () -> GameState.minigameStep == 1);
        // Key 6 (0 on the keypad) takes the last round back.
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(20, () -> GameState.handVelX == -1);
        GameHarness.tap('0');
        assertEquals(0, GameState.roundIndex);
        assertArrayEquals(new int[] { -1, -1, -1 }, GameState.roundSlots[0]);
        for (int round = 0; round < 4; round++) {
            GameHarness.tap(GameHarness.FIRE);
            GameHarness.until(20, () -> GameState.handVelX == -1);
        }
        GameHarness.until(20, () -> GameState.screen == 34);
        GameHarness.tap(GameHarness.FIRE);
        // Round 0: three wrong directions end it with no bonus; the next count-in starts.
        GameHarness.until(200, () -> GameState.minigameStep == 6);
        for (int i = 0; i < 3; i++) {
            GameHarness.tap(TrickContestTest.DIRECTIONS[(GameState.inputSequence[0] + 1) % 4]);
        }
        assertEquals(15, GameState.penaltyPoints);
        GameHarness.until(30, () -> GameState.minigameStep == 5);
        assertEquals(0, GameState.roundBonuses[0]);
        assertEquals(5, GameState.roundBonuses[1]);
        assertEquals(1, GameState.roundIndex);
    }
}

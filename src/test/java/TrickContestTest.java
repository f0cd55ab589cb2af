import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// The trick contest (level 8, mode 16). Four rounds are placed from the slot menu and
// confirmed, each round's direction sequence is entered after the count-in (a wrong direction
// is a mistake, 5 points off), and the total beats the first target: contest level and story
// stage move on. Its door on the hub opens at the contest's story stage.
public class TrickContestTest {
    static final int[] DIRECTIONS = { GameHarness.UP, GameHarness.DOWN, GameHarness.LEFT, GameHarness.RIGHT };

    @Test
    public void fourRoundsOfOneTrickBeatTheFirstTarget() {
        GameHarness.toMainMenu(false);
        // The story's contest stage, with one trick learned in training.
        GameState.checkpointStep = GameState.questStep = 58;
        GameState.trickUnlocked[1] = 1;
        GameState.trickProgress[1] = 2;
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(400, () -> GameState.level == 0 && GameState.screen >= 33);
        // Home's right door leads to the hub, whose contest door opens at stage 58. Dialogs of
        // the stage may come first.
        GameHarness.closeDialogs();
        GameHarness.walkTo(15, 7);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(400, () -> GameState.level == 4 && GameState.screen == 33);
        HomeTest.ready();
        GameHarness.walkTo(19, 4);
        GameState.questStep = 57;
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.frames(2);
        assertFalse(GameState.levelChangeRequested);
        GameState.questStep = 58;
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(400, () -> GameState.level == 8 && GameState.screen == 34);
        assertEquals(16, GameState.mode);
        // The rules and the target: 5 ends the slide-in, then closes them.
        GameHarness.until(30, () -> GameState.dialogStep < 0);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(200, () -> GameState.minigameStep == 1);

        // Each 5 places the selected column's trick as the next round; its icon flies first.
        for (int round = 0; round < 4; round++) {
            GameHarness.tap(GameHarness.FIRE);
            GameHarness.until(20, () -> GameState.handVelX == -1);
        }
        // Repeats of a round's last trick before the previous round divide its score.
        assertArrayEquals(new int[] { 5, 5, 2, 1 }, GameState.roundScores);
        assertArrayEquals(new int[] { 5, 5, 5, 5 }, GameState.roundBonuses);
        GameHarness.until(20, () -> GameState.screen == 34);
        GameHarness.tap(GameHarness.FIRE);

        for (int round = 0; round < 4; round++) {
            GameHarness.until(200, () -> GameState.minigameStep == 6);
            byte[] sequence = GameState.inputSequence;
            assertArrayEquals(GameState.trickSequences[1], sequence);
            if (round == 1) {
                GameHarness.tap(DIRECTIONS[(sequence[0] + 1) % 4]);
                assertEquals(1, GameState.mistakeCount);
            }
            for (byte direction : sequence) {
                GameHarness.tap(DIRECTIONS[direction]);
            }
            GameHarness.until(200, () -> GameState.minigameStep != 6);
        }
        GameHarness.until(300, () -> GameState.minigameStep == 8 && GameState.stepTimer < 0);
        assertEquals(5, GameState.penaltyPoints);
        // 13 + 20 - 5 = 28 points against the target of 20.
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(12, GameState.dialogType);
        assertEquals(1, GameState.contestLevel);
        assertEquals(59, GameState.questStep);
    }
}

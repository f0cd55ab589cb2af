import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The timed event of level 9. The rules screen sets 60 seconds; each throw (5 takes the
// ball to the power bar, 5 again launches it) that lands far enough counts, the clock runs out
// and enough throws win the tier (result 12), then the game returns to the hub.
public class TimedEventTest {
    @Test
    public void throwsCountUntilTheClockRunsOut() {
        GameHarness.toMainMenu(true);
        GameHarness.toLevelSelect();
        for (int i = 0; i < 9; i++)
            GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(300, () -> GameState.screen == 34 && GameState.dialogStep == -1);
        assertEquals(276, GameState.textId);
        assertEquals(60000, GameState.elapsedTime);
        GameHarness.tap(GameHarness.FIRE);
        // The dog's needs may take the view for a while (input locked): throws wait for it.
        while (GameState.screen == 33) {
            if (GameState.mode == 2 && !GameState.inputLocked || GameState.mode == 3 && GameState.barValue >= 40)
                GameHarness.tap(GameHarness.FIRE);
            GameHarness.frames(1);
        }
        assertEquals(0, GameState.elapsedTime);
        assertTrue(GameState.attemptScore1 >= GameState.rewardTable[24]);
        assertEquals(12, GameState.dialogType);
        assertEquals(1, GameState.agilityLevel);
        GameHarness.until(30, () -> GameState.dialogStep == -1);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(300, () -> GameState.level == 4 && GameState.screen == 33);
    }
}

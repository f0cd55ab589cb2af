import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The script table ("/10", read by GameFlow.loadScripts): entering a level fires script
// 14 + level, whose entry for the story stage shows its dialog and, once that is closed, moves
// the story on (flag 1) and keeps the new stage as the checkpoint (flag 4).
public class ScriptTableTest {
    @Test
    public void homeScriptShowsTheStagesDialogThenMovesTheStoryOn() {
        GameHarness.toMainMenu(false);
        // A new game: the intro, then the name kept as offered; home is entered at stage 1.
        // Keys go in without waiting for frames, which a level load would not give in time.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.release(GameHarness.FIRE);
        for (int i = 0; i < 20; i++) {
            GameHarness.until(300, () -> GameState.screen >= 33 && GameState.dialogStep == 0);
            if (GameState.level == 0)
                break;
            int end = GameState.frameCounter + 10;
            GameHarness.press(GameHarness.FIRE);
            GameHarness.release(GameHarness.FIRE);
            GameHarness.until(300, () -> GameState.screen < 33 || GameState.frameCounter >= end);
        }
        assertEquals(101, GameState.textId);
        assertEquals(1, GameState.questStep);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(50, () -> GameState.screen == 33);
        assertEquals(2, GameState.questStep);
        assertEquals(2, GameState.checkpointStep);
    }
}

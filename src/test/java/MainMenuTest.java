import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

// The main menu has five entries; the hidden keypad sequence 7 3 9 1 1 (restarted by a
// wrong key) unlocks everything, turns Offers into the level select and adds the pause menu's
// sixth row, the stat editor (screen 37), where holding right raises a stat by 100 a frame.
public class MainMenuTest {
    private static void taps(String keys) {
        for (char key : keys.toCharArray())
            GameHarness.tap(key);
    }

    @Test
    public void theHiddenSequenceOpensTheLevelSelectAndTheStatEditor() {
        GameHarness.toMainMenu(true);
        GameHarness.tap(GameHarness.UP);
        assertEquals(4, GameState.menuIndex);
        GameHarness.tap(GameHarness.DOWN);
        taps("731");
        assertEquals(0, GameState.cheatStep);
        taps("73911");
        assertTrue(GameState.cheatUnlocked && GameState.extraMenuEnabled);
        assertEquals(64, GameState.questStep);
        byte[] all = new byte[40];
        Arrays.fill(all, (byte) 1);
        assertArrayEquals(all, GameState.trickUnlocked);

        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 28);
        GameHarness.tap(GameHarness.UP);
        assertEquals(16, GameState.menuIndex);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(400, () -> GameState.screen == 33);
        assertEquals(0, GameState.level);

        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.tap(GameHarness.UP);
        assertEquals(5, GameState.menuIndex);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 37);
        int food = Actor.statValues[0];
        GameHarness.hold(GameHarness.RIGHT, 3);
        assertEquals(food + 300, Actor.statValues[0]);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        assertEquals(35, GameState.screen);
    }
}

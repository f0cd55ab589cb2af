import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Boot creates a profile, picks the month's weather, shows the logo, the intro pages and
// the sound question, and reaches the title and the main menu.
public class BootTest {
    @Test
    public void bootsThroughTheSoundQuestionToTheMainMenu() {
        GameHarness.start();
        GameHarness.until(400, () -> GameState.screen == 12);
        assertNotNull(GameState.parts[43]);
        assertEquals(0, GameState.questStep);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(100, () -> GameState.screen == 14);
        assertEquals(0, DataReader.volume);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(50, () -> GameState.screen == 16);
        assertTrue(GameState.menuIndex >= 0);
    }
}

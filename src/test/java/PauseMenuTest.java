import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 19: key 14 in play opens the pause menu (five rows without the hidden sequence); key 14 or
// Resume returns to play; Main menu asks first and then goes back to the main menu; left/right
// switch sound and vibration. Job 6 from the pause menu: Exit asks first, then saves (the
// switches set since the last save are in the record) and ends the program.
public class PauseMenuTest {
    private static int play() {
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(400, () -> GameState.screen == 33 || GameState.screen == 34);
        assertEquals(14, GameState.level); // Play on a new profile: the intro
        int screen = GameState.screen;
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        assertEquals(35, GameState.screen);
        return screen;
    }

    @Test
    public void resumeMainMenuSwitchesAndExit() throws Exception {
        GameHarness.toMainMenu(true);
        int playing = play();
        GameHarness.tap(GameHarness.UP);
        assertEquals(4, GameState.menuIndex);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        assertEquals(playing, GameState.screen);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameState.menuIndex);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(playing, GameState.screen);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(36, GameState.screen);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(35, GameState.screen);
        assertEquals(1, GameState.menuIndex);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(200, () -> GameState.screen == 16);

        play();
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.LEFT);
        assertEquals(0, GameState.soundVolume);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.RIGHT);
        assertTrue(GameState.toggleOption);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(36, GameState.screen);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> MIDletBridge.getMIDletContext(GloftDOGZ.midlet) == null);
        assertEquals(-1, GameState.screen);
        byte[] saved = RecordStore.openRecordStore("Dogz", false).getRecord(1);
        assertEquals(0, saved[100]);
        assertEquals(1, saved[101]);
    }
}

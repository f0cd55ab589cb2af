import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Key 14 in play opens the pause menu (five rows without the hidden sequence); key 14 or
// Resume returns to play; Main menu asks first and then goes back to the main menu; left/right
// switch sound and vibration. Quitting from the pause menu: Exit asks first, then saves (the
// switches set since the last save are in the record) and ends the program.
public class PauseMenuTest {
    // Play goes to the loading screen (32) after at most the short wait for the sound (screen
    // 29), however long the play before was.
    private static int play(int level) {
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(20, () -> GameState.screen == 32);
        GameHarness.until(400, () -> GameState.screen == 33 || GameState.screen == 34);
        assertEquals(level, GameState.level);
        int screen = GameState.screen;
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        assertEquals(35, GameState.screen);
        return screen;
    }

    @Test
    public void resumeMainMenuSwitchesAndExit() throws Exception {
        GameHarness.toMainMenu(true);
        int playing = play(14); // a new profile: the intro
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

        // A while of play at home, where the needs clock (waitCounter) counts from stage 9 (this
        // profile's digestion need clears it at 100).
        GameState.checkpointStep = GameState.questStep = 9;
        play(0);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.closeDialogs();
        GameHarness.frames(90);
        assertTrue(GameState.waitCounter > 80);
        GameHarness.leaveToMainMenu();

        play(0);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.LEFT);
        assertEquals(0, GameState.soundVolume);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.RIGHT);
        assertTrue(GameState.vibrationOn);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(36, GameState.screen);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> MIDletBridge.getMIDletContext(GloftDOGZ.instance) == null);
        assertEquals(-1, GameState.screen);
        byte[] saved = RecordStore.openRecordStore("Dogz", false).getRecord(1);
        assertEquals(0, saved[100]);
        assertEquals(1, saved[101]);
    }
}

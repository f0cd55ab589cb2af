import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Quitting from the main menu: Exit asks first; "No" returns to the entry, "Yes" saves the profile
// and ends the program (screen -1, notifyDestroyed). The pause menu's Exit is in PauseMenuTest.
public class QuitTest {
    @Test
    public void exitFromTheMainMenuSavesAndEndsTheProgram() throws Exception {
        GameHarness.toMainMenu(true);
        assertEquals(0, RecordStore.openRecordStore("Dogz", true).getNumRecords());
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 18);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 16);
        assertEquals(4, GameState.menuIndex);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 18);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> MIDletBridge.getMIDletContext(GloftDOGZ.instance) == null);
        assertEquals(-1, GameState.screen);
        // the profile record, with the sound setting from the question at boot
        byte[] saved = RecordStore.openRecordStore("Dogz", false).getRecord(1);
        assertEquals(205, saved.length);
        assertEquals(2, saved[100]);
    }
}

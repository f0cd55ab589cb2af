import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

// Play on a new profile runs the intro (level 14), whose dialog leads to the naming
// (level 15); the dog is named with the 5 letter slots and confirmed, and the home (level 0)
// follows at story stage 1 with the profile saved.
public class NewGameTest {
    static void tap(int key) {
        GameHarness.tap(key);
    }

    @Test
    public void namesTheDogAndStartsTheStory() throws Exception {
        GameHarness.toMainMenu(false);
        tap(GameHarness.FIRE);
        // The intro's portrait dialog (2 pages) opens after its 20-frame timer.
        GameHarness.until(300, () -> GameState.level == 14 && GameState.screen == 34);
        assertEquals(131, GameState.textId);
        tap(GameHarness.FIRE);
        assertEquals(132, GameState.textId);
        tap(GameHarness.FIRE);
        GameHarness.until(300, () -> GameState.level == 15 && GameState.screen == 33 && GameState.textId == 135);
        tap(GameHarness.FIRE);
        GameHarness.until(10, () -> GameState.dialogType == 9);
        assertEquals("REX  ", new String(GameState.nameChars));
        // Slot 1: E up to F; slot 4: space down to Z (the cycle runs A..Z, space).
        tap(GameHarness.RIGHT);
        tap(GameHarness.UP);
        tap(GameHarness.RIGHT);
        tap(GameHarness.RIGHT);
        tap(GameHarness.RIGHT);
        tap(GameHarness.DOWN);
        GameHarness.frames(1);
        assertEquals("RFX Z", GameState.nameBuffer.toString());
        // The caret sits under the letter in slot 4 of the centred name.
        GameState.font.measure("RFX Z");
        int left = 120 - Font.textWidth / 2;
        GameState.font.measure("RFX ");
        assertEquals(left + Font.textWidth, GameState.caretX);
        tap(GameHarness.FIRE);
        GameHarness.until(10, () -> GameState.textId == 141);
        assertEquals("RFX Z", GameState.playerName);
        assertTrue(GameState.dialogText.startsWith("Keep the name RFX Z?"));
        tap(GameHarness.FIRE);
        GameHarness.until(400, () -> GameState.level == 0 && GameState.screen >= 33);
        assertEquals(1, GameState.questStep);
        assertEquals(1, GameState.checkpointStep);
        RecordStore rs = RecordStore.openRecordStore("Dogz", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(205, record.length);
        assertEquals(1, record[183]);
        assertEquals("RFX Z", new String(record, 198, 5));
    }
}

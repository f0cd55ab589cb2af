import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.app.ui.Message;

// The offers pages. The first visit clears the "new" mark and saves it; left/right page
// through the five pages (wrapping); each page's link is the application property "URL-" + its
// text, and select hands it to platformRequest (the headless emulator reports the URL as a
// message); back returns to the main menu and drops the links.
public class OffersTest {
    private static volatile String message = "";

    @Test
    public void pagesAndTheirLinksFromTheApplicationProperties() throws Exception {
        Message.addListener((level, title, text, error) -> message += text);
        GameHarness.toMainMenu(true);
        assertTrue(GameState.offersNew);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 22);
        assertFalse(GameState.offersNew);
        assertEquals(0, RecordStore.openRecordStore("Dogz", false).getRecord(1)[102]);
        assertArrayEquals(new String[] {"http://localhost/0", "http://localhost/1",
                "http://localhost/2", "http://localhost/3", "http://localhost/4"}, GameState.offerUrls);

        GameHarness.tap(GameHarness.LEFT);
        assertEquals(4, GameState.step);
        GameHarness.tap(GameHarness.RIGHT);
        GameHarness.tap(GameHarness.RIGHT);
        assertEquals(1, GameState.step);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(20, () -> message.endsWith("http://localhost/1"));
        assertEquals(22, GameState.screen);

        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.until(5, () -> GameState.screen == 16);
        assertNull(GameState.offerUrls);
        assertNull(GameState.images[5]);
    }
}

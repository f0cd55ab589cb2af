import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;

// The about/credits text scrolls up 2 pixels a frame; a line that leaves the top is
// refilled with the next entry at the bottom; entry 3 carries the MIDlet-Version property.
// Back returns to the main menu.
public class AboutTest {
    @Test
    public void creditsScrollWithTheMidletVersion() {
        GameHarness.toMainMenu(true);
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 26);
        Object canvas = Display.getDisplay(GloftDOGZ.instance).getCurrent();
        int width;
        int frame;
        int y;
        synchronized (canvas) {
            GameState.font.measure(DataReader.getString(3) + " " + GloftDOGZ.instance.getAppProperty("MIDlet-Version"));
            width = Font.textWidth;
            frame = GameState.frameCounter;
            y = GameState.particleY[0];
        }
        assertEquals(width, GameState.creditLines[3].getWidth());
        // the line's background is see-through: its top-left pixel has alpha 0
        int[] pixel = new int[1];
        GameState.creditLines[3].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0, pixel[0] >>> 24);
        GameHarness.frames(5);
        synchronized (canvas) {
            assertEquals(y - 2 * (GameState.frameCounter - frame), GameState.particleY[0]);
        }
        int lines = GameState.creditLines.length;
        GameHarness.until(200, () -> GameState.step > lines);
        assertTrue(GameState.particleY[0] > GameState.particleY[lines - 1]);
        assertEquals(lines + 1, GameState.step);

        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.until(5, () -> GameState.screen == 16);
        assertNull(GameState.creditLines);
    }
}

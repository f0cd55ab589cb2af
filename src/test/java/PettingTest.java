import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Petting (mode 5). The hand moves 12 pixels a step; key 5 on a body spot raises the
// mood by 150, less on the same spot again; leaving through the right edge and key 5 end the
// petting, and the dog's own life goes on.
public class PettingTest {
    @Test
    public void pettingTheSpotsRaisesTheMood() {
        HomeTest.enterHome();
        // The menu refuses the petting while the dog is busy with an animation of its own.
        for (int i = 0; i < 10 && GameState.mode != 5; i++)
            HomeTest.choose(7);
        assertEquals(5, GameState.mode);
        assertEquals(122, GameState.cursorX);
        assertEquals(180, GameState.cursorY);

        // Up one step: (122, 168) is body spot 7 of the strip at y 112 (x 112..128, y 34..58).
        GameHarness.tap(GameHarness.UP);
        assertEquals(168, GameState.cursorY);
        int mood = HomeTest.mood();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(1);
        assertEquals(7, GameState.lastHotspot);
        assertEquals(mood + 150, HomeTest.mood());
        GameHarness.release(GameHarness.FIRE);
        GameHarness.frames(1);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(mood + 270, HomeTest.mood());
        // Spot 8, one step right, is new again.
        GameHarness.tap(GameHarness.RIGHT);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(8, GameState.lastHotspot);
        assertEquals(mood + 420, HomeTest.mood());

        // Out through the right edge the hand waits at (156, 150); key 5 ends the petting.
        for (int i = 0; i < 10 && GameState.returnY == -1; i++)
            GameHarness.tap(GameHarness.RIGHT);
        assertEquals(156, GameState.cursorX);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(36, Actor.animation);
        GameHarness.until(100, () -> GameState.mode == 0);
        assertTrue(Actor.ready);
        assertEquals(-1, GameState.returnY);
    }
}

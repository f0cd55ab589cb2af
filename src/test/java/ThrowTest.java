import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The toy under the keys (mode 2) stops at walls; key 5 opens the power bar (mode 3),
// which sweeps up to 100 and back; the next key 5 keeps its value and starts the aim (mode 4);
// the last one throws the toy along the aim with that power, and it flies and lands.
public class ThrowTest {
    @Test
    public void movesAimsAndThrowsTheToy() {
        HomeTest.enterHome();
        HomeTest.choose(2);
        Actor toy = GameState.currentActor;
        assertEquals(9, toy.kind);
        // The top wall (row 0) stops the toy in row 1; then it goes back down 3 tiles.
        GameHarness.hold(GameHarness.UP, 30);
        assertEquals(4096, toy.y);
        GameHarness.hold(GameHarness.DOWN, 24);
        assertEquals(16384, toy.y);

        GameHarness.tap(GameHarness.FIRE);
        assertEquals(3, GameState.mode);
        GameHarness.until(30, () -> GameState.barValue == 100);
        GameHarness.frames(1);
        assertTrue(GameState.barValue < 100);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(1);
        int power = GameState.barValue;
        assertEquals(4, GameState.mode);
        GameHarness.release(GameHarness.FIRE);
        GameHarness.frames(5);
        assertEquals(power, GameState.barValue);

        int x = toy.x;
        int y = toy.y;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(1);
        int angle = GameState.aimAngle;
        assertEquals(-1, GameState.barValue);
        assertTrue(toy.isBusy() && toy.height > 0);
        assertEquals(DataReader.cos(angle) * power >> 5, toy.velX);
        assertEquals(-DataReader.sin(angle) * power >> 5, toy.velY);
        GameHarness.release(GameHarness.FIRE);
        // It lands where the aim sent it, lies there (7), and the player walks again.
        GameHarness.until(60, () -> !toy.isBusy());
        assertEquals(0, toy.height);
        assertEquals(7, toy.action);
        assertEquals(0, GameState.mode);
        assertTrue(Integer.signum(toy.x - x) == Integer.signum(DataReader.cos(angle) * power >> 5));
        assertTrue(Integer.signum(toy.y - y) == Integer.signum(-DataReader.sin(angle) * power >> 5));
    }
}

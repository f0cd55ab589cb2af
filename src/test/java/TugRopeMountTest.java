import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Mode 8 on the mount (level 11), then, on the hub reached through its door, room-menu
// scene 4: mode 6, where the dog called over by waiting starts the tug of war in the map strip
// (map dog action 121), won by pressing 5 back into mode 6 with mood raised; 5 then starts the
// rope (mode 7), whose tip the dog is sent after and takes, and 0 ends it in mode 0.
public class TugRopeMountTest {
    @Test
    public void mountThenTugThenRope() {
        GameHarness.toMainMenu(true);
        GameHarness.toLevelSelect();
        for (int i = 0; i < 11; i++)
            GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(300, () -> GameState.screen == 33 && GameState.level == 11);

        walkTo(6, 9);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(8, GameState.mode);
        final int x = GameState.mount.x;
        walkTo(9, 9);
        assertTrue(GameState.mount.x > x);
        assertEquals(GameState.mount.x, GameState.player.x);
        free();
        GameHarness.tap('0');
        assertEquals(0, GameState.mode);
        walkTo(19, 7);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(300, () -> GameState.screen == 33 && GameState.level == 4);

        free();
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.tap(GameHarness.RIGHT);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(50, () -> GameState.mode == 6);
        GameHarness.until(600, () -> GameState.dogOnMap.action == 121);
        GameHarness.until(20, () -> GameState.mapViewHeight == 72);
        final int mood = Actor.statValues[6];
        for (int i = 0; i < 20 && GameState.dogOnMap.action == 121; i++)
            GameHarness.tap(GameHarness.FIRE);
        assertEquals(6, GameState.mode);
        assertEquals(1000, GameState.tugForce);
        assertTrue(Actor.statValues[6] > mood + 100);

        free();
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(7, GameState.mode);
        assertEquals(9, GameState.player.action);
        GameHarness.hold(GameHarness.LEFT, 24);
        GameHarness.until(30, () -> Actor.arrivalState == 51);
        // The dog takes the tip: only its arrival action (51, with the player's twin that the
        // rope hands over) requests state 43.
        GameHarness.until(300, () -> Actor.nextState == 43);
        GameHarness.tap('0');
        assertEquals(0, GameState.mode);
        assertEquals(0, GameState.followerType);
    }

    // The dog's needs and encounters may take the view a while (input locked).
    private static void free() {
        GameHarness.until(600, () -> !GameState.inputLocked);
    }

    // Walks the player (or the mount it rides) there with the arrows, a row first.
    private static void walkTo(int tx, int ty) {
        for (int i = 0; i < 100; i++) {
            free();
            final int x = GameState.player.x >> 12, y = GameState.player.y >> 12;
            if (x == tx && y == ty)
                return;
            GameHarness.hold(y < ty ? GameHarness.DOWN : y > ty ? GameHarness.UP : x < tx ? GameHarness.RIGHT : GameHarness.LEFT, 4);
        }
        throw new AssertionError("not reached " + tx + "," + ty);
    }
}

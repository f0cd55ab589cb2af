import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;
import org.junit.Test;

// The bath on level 3, entered through home's door. Shampoo to the dog (mode 10), scrub
// with held strokes (11, first bar), rinse with the hose (9, second bar), towel to the dog (12),
// dry (13, third bar): hygiene is raised and the game goes back home.
public class BathTest {
    // Holds the key until the value is within a tile's half of the goal.
    // Holds the arrow toward the dog's place plus (dx, dy) while the item is a tile's half or
    // more away from it, x first; true once it is within. The dog wanders in the bath (its idle
    // states walk), so the goal is read afresh each time.
    static boolean aim(Actor item, int dx, int dy) {
        int ex = GameState.dog.x + dx - item.x, ey = GameState.dog.y + dy - item.y;
        int key = Math.abs(ex) >= 1024 ? (ex < 0 ? GameHarness.LEFT : GameHarness.RIGHT)
                : Math.abs(ey) >= 1024 ? (ey < 0 ? GameHarness.UP : GameHarness.DOWN) : 0;
        GameHarness.holdOnly(key);
        return key == 0;
    }

    // Strokes of 3 held frames, left and right in turn: each from the far end counts, 24 in all.
    static void strokes(IntSupplier count) {
        for (int i = 0; count.getAsInt() < 24; i++) {
            assertTrue(i < 26);
            GameHarness.hold(i % 2 == 0 ? GameHarness.LEFT : GameHarness.RIGHT, 3);
        }
    }

    @Test
    public void bathRaisesHygieneAndGoesHome() {
        GameHarness.toHomeAtStageOne();
        // Home's door to the bath: tile (0, 7), place code 6.
        GameHarness.walkTo(0, 7);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(300, () -> GameState.screen == 33 && GameState.level == 3 && GameState.mode == 10);
        final int hygiene = Actor.statValues[4];
        Actor dog = GameState.dog, shampoo = GameState.gateTarget;
        GameHarness.until(300, () -> aim(shampoo, 0, 0));
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(60, () -> GameState.mode == 11 && !GameState.pullActor.isBusy());
        strokes(() -> GameState.pullCount);
        GameHarness.until(100, () -> GameState.mode == 9 && !GameState.inputLocked);
        // The water falls two tiles left of and below the nozzle; the hose reaches the dog.
        Actor nozzle = GameState.pointer;
        GameHarness.until(300, () -> aim(nozzle, 8192, -8192));
        GameHarness.press(GameHarness.FIRE);
        // The spray follows the dog; an arrow still held goes on to steer the towel below.
        GameHarness.until(100, () -> {
            aim(nozzle, 8192, -8192);
            return GameState.mode == 12;
        });
        GameHarness.release(GameHarness.FIRE);
        assertEquals(-1, dog.findSlot(1));
        GameHarness.frames(1);
        assertEquals(12, GameState.rinseLevel);
        Actor towel = GameState.pickupTarget;
        GameHarness.until(300, () -> aim(towel, 0, 0));
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(60, () -> GameState.mode == 13 && !GameState.sliderActor.isBusy());
        strokes(() -> GameState.sliderCount);
        assertEquals(Math.min(10000, hygiene + 10000), Actor.statValues[4]);
        GameHarness.until(200, () -> GameState.screen >= 33 && GameState.level == 0);
    }
}

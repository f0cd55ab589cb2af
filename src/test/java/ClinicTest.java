import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The clinic, entered from the hub's place tile (code 14). The examination (43) and the
// five report pages (44) treat a low health by 3000 and return to the hub (31); the clinic's
// pause menu (45, confirm 46) leaves for the main menu (47).
public class ClinicTest {
    // From the hub's start, down to the clinic's tile (10, 14).
    static void enterClinic() {
        GameHarness.until(300, () -> GameState.screen == 33 && GameState.level == 4);
        GameHarness.walkTo(10, 14);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(30, () -> GameState.screen == 42);
    }

    @Test
    public void checkUpTreatsLowHealthAndReturns() {
        GameHarness.toHomeAtStageOne();
        // Home's door to the hub: tile (15, 7).
        GameHarness.walkTo(15, 7);
        GameHarness.tap(GameHarness.FIRE);
        enterClinic();
        // Health has fallen to level -2.
        DogLogic.adjustStat(5, 1000 - Actor.statValues[5]);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 43);
        GameHarness.until(120, () -> GameState.screen == 44);
        for (int page = 0; page < 4; page++) {
            assertEquals(page, GameState.step);
            GameHarness.tap(GameHarness.FIRE);
        }
        assertEquals(4000, Actor.statValues[5]);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 31 || GameState.screen == 32);
        enterClinic();
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.until(5, () -> GameState.screen == 45);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 46);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(30, () -> GameState.screen == 16);
    }
}

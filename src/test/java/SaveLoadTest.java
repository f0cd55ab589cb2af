import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Every level change saves the profile, and boot reads it back. A dog left with health,
// mood and affection at their lowest is warned about at home (287); the next save rolls the
// place it runs away to, and once that profile is loaded the home shows 288 and refuses the
// action menu (292).
public class SaveLoadTest {
    static void tap(int key) {
        GameHarness.tap(key);
    }

    // Waits until the home level is loaded again and its dialog text t is open.
    static void homeWithDialog(int t) {
        GameHarness.until(400, () -> GameState.screen == 32);
        GameHarness.until(400, () -> GameState.level == 0 && GameState.textId == t
                && GameState.dialogTimer == -1 && GameState.dialogStep == 0);
    }

    // A level change back home: screen 30 saves, then the home loads.
    static void reloadHome(int t) {
        GameState.nextLevel = 0;
        GameState.levelChangeRequested = true;
        homeWithDialog(t);
    }

    @Test
    public void aNeglectedDogIsGoneAfterTheNextLoad() throws Exception {
        GameHarness.toMainMenu(false);
        // Story stage 1, as naming leaves it; health, mood and affection at level -3.
        GameState.questStep = GameState.checkpointStep = 1;
        for (int i : new int[] {5, 6, 10}) {
            Actor.statValues[i] = 0;
            DogLogic.updateStatLevel(i);
        }
        tap(GameHarness.FIRE);
        homeWithDialog(287);
        assertTrue(GameState.careTipShown);
        assertEquals(-1, GameState.runawayLevel);
        tap(GameHarness.FIRE);
        reloadHome(101);
        // Boot reads the profile (screen 0).
        GameState.careTipShown = false;
        assertTrue(GameFlow.persistGame(false));
        int place = GameState.runawayLevel;
        assertTrue("ran away to " + place, place == 1 || place == 2 || place == 4);
        assertTrue(GameState.careTipShown);
        reloadHome(288);
        tap(GameHarness.FIRE);
        tap(GameHarness.FIRE);
        GameHarness.until(50, () -> GameState.screen == 33);
        tap(GameHarness.SOFT_LEFT);
        assertEquals(1, GameState.mode);
        tap(GameHarness.FIRE);
        assertEquals(292, GameState.textId);
    }
}

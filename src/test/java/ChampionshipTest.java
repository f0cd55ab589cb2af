import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The championship. Level 6 opens it; each event's result screen (type 13) adds its
// score to the total and chains the next, 6 -> 12 -> 13 -> 7 -> 16; after the balance needle the
// total decides the win (type 12): rank up, story stage 52 -> 53, back to the hub.
public class ChampionshipTest {
    @Test
    public void coursesRaceAndBalanceChainToTheWin() {
        GameHarness.toMainMenu(true);
        // The level select (keys 7 3 9 1 1, then the second entry), at the championship's stage.
        for (char c : "73911".toCharArray())
            GameHarness.tap(c);
        GameState.questStep = GameState.checkpointStep = 52;
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(50, () -> GameState.screen == 28);
        for (int i = 0; i < 6; i++)
            GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        // The rules of level 6 show the overview 247 next.
        closeResult(10);
        assertEquals(247, GameState.textId);
        int total = 0;
        for (int level : new int[] {6, 12, 13, 7, 16}) {
            if (level != 6)
                GameHarness.until(300, () -> GameState.screen == 34 && GameState.dialogType == 10);
            assertEquals(level, GameState.level);
            closeResult(10);
            if (level == 13) {
                // Holding right sprints the dog past the runners (the fastest may still win).
                GameHarness.press(GameHarness.RIGHT);
                GameHarness.until(300, () -> GameState.screen == 34);
                GameHarness.release(GameHarness.RIGHT);
                assertTrue(GameState.finishOrder <= 2);
                assertEquals(120 - 20 * GameState.finishOrder, GameState.attemptScore1);
            } else if (level == 16) {
                balance();
            } else {
                jumpHurdles();
            }
            assertEquals(13, GameState.dialogType);
            assertEquals(total + GameState.attemptScore1, GameState.totalScore);
            total = GameState.totalScore;
            closeResult(13);
        }
        assertEquals(12, GameState.dialogType);
        assertEquals(1, GameState.raceLevel);
        assertEquals(53, GameState.questStep);
        closeResult(12);
        GameHarness.until(300, () -> GameState.level == 4 && GameState.screen == 33);
    }

    // Waits for the result screen of the type to settle and closes it with 5.
    static void closeResult(int type) {
        GameHarness.until(300, () -> GameState.screen == 34 && GameState.dialogType == type && GameState.dialogStep == -1);
        GameHarness.tap(GameHarness.FIRE);
    }

    // The dog runs the course by itself; 5 jumps it over each hurdle (type 24) ahead.
    static void jumpHurdles() {
        while (GameState.screen == 33) {
            for (int i = 0; i < 16; i++) {
                int d = GameState.objectX[i] - GameState.dog.x;
                if (GameState.objectTypes[i] == 24 && d > 4096 && d < 6144 && GameState.dog.height == 0)
                    GameHarness.tap(GameHarness.FIRE);
            }
            GameHarness.frames(1);
        }
    }

    // Three attempts: left or right is held against where the needle is heading.
    static void balance() {
        while (GameState.screen == 33) {
            int key = 0;
            if (GameState.minigameStep == 6 && GameState.elapsedTime < 3000) {
                int ahead = GameState.aimAngle + GameState.needleSpeed * 7;
                if (ahead > 16384 && GameState.needleSpeed > -GameState.barValue)
                    key = GameHarness.RIGHT;
                else if (ahead < 16384 && GameState.needleSpeed < GameState.barValue)
                    key = GameHarness.LEFT;
            } else if (GameState.minigameStep == 8) {
                GameHarness.tap(GameHarness.FIRE);
            }
            GameHarness.holdOnly(key);
            GameHarness.frames(1);
        }
        assertTrue(GameState.attemptScore1 >= 200);
    }
}

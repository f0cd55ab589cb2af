import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The rules the dog's life rests on: A* around blocked cells (DogLogic.findPath), the stat levels
// from the values, and the stats' decay in play (per frame time) and offline (per time away).
public class DogRulesTest {
    @Before
    public void setUp() {
        Actor.statValues = new int[11];
        Actor.statTimers = new int[11];
        Actor.statLevels = new byte[11];
        GameState.tileFlags = new byte[24];
        GameState.dog = new Actor(1, null, 0, 0);
        DogLogic.initPathArrays();
    }

    // A 5 x 4 map whose blocked cells are the given ids (y * 5 + x).
    private static void map(int... walls) {
        GameState.mapWidth = 5;
        GameState.mapHeight = 4;
        GameState.blocked = new byte[20];
        for (int id : walls)
            GameState.blocked[id] = 1;
    }

    @Test
    public void pathGoesRoundTheWallToTheGoalAndFailsWhenTheGoalIsShutIn() {
        // Column 2 is walled from row 0 to 2: from (0, 0) to (4, 0) the way is through (2, 3).
        map(2, 7, 12);
        DogLogic.findPath(0, 0, 4, 0);
        assertEquals(10, Actor.pathIndex);
        assertEquals(4, Actor.pathNodes[0]);
        assertEquals(0, Actor.pathNodes[10]);
        boolean gap = false;
        for (int i = 0; i < 10; i++) {
            int a = Actor.pathNodes[i], b = Actor.pathNodes[i + 1];
            assertEquals(1, Math.abs(a % 5 - b % 5) + Math.abs(a / 5 - b / 5));
            assertEquals(0, GameState.blocked[a]);
            gap |= a == 17;
        }
        assertTrue(gap);

        map(3, 9);
        DogLogic.findPath(0, 0, 4, 0);
        assertEquals(-1, Actor.pathIndex);
    }

    @Test
    public void levelsRiseAtTheThresholds() {
        int[] values = { 0, 500, 501, 2000, 2001, 3500, 3501, 6500, 6501, 8000, 8001, 10000 };
        int[] levels = { -3, -3, -2, -2, -1, -1, 0, 0, 1, 1, 2, 2 };
        for (int i = 0; i < values.length; i++) {
            Actor.statValues[4] = values[i];
            DogLogic.updateStatLevel(4);
            assertEquals(levels[i], Actor.statLevels[4]);
        }
    }

    @Test
    public void statsDecayByFrameTimeInPlayAndByTimeAwayOffline() {
        // In play, time is spent in 10-second blocks: food (every 30 s) loses 100 on the third.
        DogLogic.initStats();
        GameState.frameMillis = 10000;
        DogLogic.decayStats();
        DogLogic.decayStats();
        assertEquals(1500, Actor.statValues[0]);
        DogLogic.decayStats();
        assertEquals(1400, Actor.statValues[0]);
        assertEquals(-2, Actor.statLevels[0]);

        // Offline it runs at a twentieth of that: 35 minutes are 3 food periods; the loss is
        // capped at 2000 however long the dog was alone.
        Actor.statValues[0] = 5000;
        DogLogic.applyElapsedTime(35 * 60000L);
        assertEquals(4700, Actor.statValues[0]);
        DogLogic.applyElapsedTime(100 * 3600000L);
        assertEquals(2700, Actor.statValues[0]);
        assertEquals(-1, Actor.statLevels[0]);
    }
}

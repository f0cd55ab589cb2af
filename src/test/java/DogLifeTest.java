import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.Test;

// The dog's life: arriving in the park lifts the mood a level and shows the mood bubble;
// the dog walks its A* paths with the walk animation and never steps on a blocked cell; low
// needs make it pee, poop (a mark left on the map strip, the need relieved) and fall asleep.
public class DogLifeTest {
    // Stats set as the debug stat editor (screen 37) sets them: the value, then its level.
    static void setStat(int i, int value) {
        Actor.statValues[i] = value;
        DogLogic.updateStatLevel(i);
    }

    // A mark of sprite set 33 in an object slot; animation 1 is the poop, 0 the pee.
    private static boolean mark(int animation) {
        for (int i = 0; i < 16; i++) {
            if (GameState.objectTypes[i] == 14 && GameState.objectSprites[i].sheet == GameState.parts[33]
                    && GameState.objectSprites[i].animation == animation)
                return true;
        }
        return false;
    }

    private static boolean walked;

    // Plays up to n frames until the condition holds; the dog never stands on a blocked cell, and
    // whenever it moves its sprite shows the walk or the run.
    private static void play(int n, BooleanSupplier condition) {
        for (int f = 0; !condition.getAsBoolean(); f++) {
            assertTrue(f < n);
            GameHarness.frames(1);
            Actor dog = GameState.dog;
            assertEquals(0, GameState.blocked[(dog.y >> 12) * GameState.mapWidth + (dog.x >> 12)]);
            if (dog.velX != 0 || dog.velY != 0) {
                int a = dog.sprites[0].animation;
                assertTrue(a == 1 || a == 2);
                walked = true;
            }
        }
    }

    @Test
    public void dogWalksAroundBlockedCellsAndSeesToItsNeeds() {
        GameHarness.toMainMenu(false);
        // The keypad sequence sets story stage 64 (the dog's needs count from stage 9) and opens
        // the level select on the second menu entry.
        for (char c : "73911".toCharArray())
            GameHarness.tap(c);
        setStat(6, 6400);
        setStat(3, 1000);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(20, () -> GameState.screen == 28);
        GameHarness.tap(GameHarness.DOWN);
        // No waiting for frames after the key: the level load gives them too slowly.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.release(GameHarness.FIRE);
        GameHarness.until(300, () -> GameState.screen == 33 && GameState.level == 1);

        // The park's +300 takes the mood from level 0 to 1: "Mood up!" in a bubble centred at
        // half its measured text width plus its 10-pixel margin, so at the left edge, under the
        // status bar.
        assertEquals(1, Actor.statLevels[6]);
        assertEquals(8, GameState.dialogType);
        assertEquals(DataReader.getString(286), GameState.dialogText);
        assertTrue(GameState.dialogSize > 20);
        assertEquals(0, GameState.dialogX);
        assertEquals(20, GameState.dialogY);

        // Water digestion at level -2 comes first (it overrides food digestion, which a new dog
        // has at -3), 100 frames into play; then the poop. The dog walks between them.
        play(200, () -> Actor.nextState == 11);
        play(200, () -> mark(0));
        play(200, () -> Actor.statLevels[3] == 2);
        play(400, () -> mark(1));
        play(200, () -> Actor.statLevels[2] == 2);
        play(600, () -> walked);

        // At energy level -3 the dog falls asleep, gains 3000 energy (level -1) and stays parked
        // in state 21.
        setStat(7, 400);
        GameHarness.until(400, () -> Actor.nextState == 21);
        assertEquals(-1, Actor.statLevels[7]);
        GameHarness.frames(100);
        assertEquals(21, Actor.nextState);
        assertFalse(GameState.dog.velX != 0 || GameState.dog.velY != 0);
    }
}

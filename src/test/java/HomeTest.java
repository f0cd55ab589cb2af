import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// Home play. The player walks (walls stop him, a door leads out), keys 13 and 11 toggle the
// room menu, and each care scene of GameRoutines.changeScene hands over its actor and mode.
public class HomeTest {
    // From the title with the hidden key sequence (story stage 64, every menu entry open) to home.
    static void enterHome() {
        GameHarness.toMainMenu(false);
        for (int key : new int[] {'7', '3', '9', '1', '1'})
            GameHarness.tap(key);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(300, () -> GameState.screen == 33 && GameState.level == 0);
        ready();
    }

    // Play with no dialog up and no dog scene holding the input.
    static void ready() {
        GameHarness.until(600, () -> GameState.screen == 33 && GameState.dialogStep < 0 && !GameState.inputLocked);
    }

    // Opens the room menu, moves to the scene and confirms it; the change waits for the cursor.
    // A dog scene starting meanwhile holds the keys, so each step is repeated until it took.
    static void choose(int scene) {
        for (int i = 0; i < 5 && GameState.mode != 1; i++) {
            ready();
            GameHarness.tap(GameHarness.SOFT_LEFT);
        }
        for (int i = 0; i < 10 && GameState.menuScenes[GameState.roomMenuIndex] != scene; i++) {
            ready();
            GameHarness.tap(GameHarness.RIGHT);
        }
        for (int i = 0; i < 5 && GameState.mode == 1 && !GameState.levelChangeRequested; i++) {
            ready();
            GameHarness.tap(GameHarness.FIRE);
            GameHarness.frames(20);
        }
    }

    static int mood() {
        return Actor.statValues[6];
    }

    @Test
    public void walksTogglesTheMenuAndStartsEachCareScene() {
        enterHome();
        Actor player = GameState.player;
        // Walking: 2 units a frame, and the top wall (row 0) stops the player in row 1.
        int y = player.y;
        GameHarness.hold(GameHarness.UP, 8);
        assertEquals(y - 4096, player.y);
        GameHarness.hold(GameHarness.UP, 80);
        assertEquals(1, player.y >> 12);

        // Keys 13 and 11 toggle the room menu.
        GameHarness.tap(GameHarness.SOFT_LEFT);
        assertEquals(1, GameState.mode);
        GameHarness.tap('*');
        assertEquals(0, GameState.mode);

        // Scenes 0 and 1: the food and the water bowl under the keys, the cursor on the bowl;
        // key 5 puts the bowl down and gives the player back his keys. A return map of 0 is unset
        // (GameRoutines.leaveLevel), so it refuses no confirm.
        GameState.runawayLevel = 0;
        choose(0);
        GameState.runawayLevel = -1;
        Actor food = GameState.currentActor;
        assertSame(GameState.roomA, food);
        assertEquals(5, food.kind);
        assertEquals(2, GameState.mode);
        assertEquals(11, GameState.cursorSprite.animation);
        assertSame(food.sprites[1], GameState.cursorAnchor);
        int fy = food.y;
        GameHarness.hold(GameHarness.DOWN, 8);
        assertEquals(fy + 4096, food.y);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(7, food.action);
        assertEquals(0, GameState.mode);
        choose(1);
        assertEquals(7, GameState.currentActor.kind);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(0, GameState.mode);
        // A thirsty dog drinks from the water bowl put down, a hungry one eats from the food bowl
        // (in the strip, from the bowl's twin), and the need fills up again.
        DogLifeTest.setStat(0, 10000);
        DogLifeTest.setStat(1, 900);
        GameHarness.until(1500, () -> Actor.statValues[1] > 9000);
        DogLifeTest.setStat(0, 900);
        GameHarness.until(1500, () -> Actor.statValues[0] > 9000);

        // Scenes 2 and 3: the toy and the ball, mood +200; key 6 cancels.
        for (int scene = 2; scene <= 3; scene++) {
            int before = mood();
            choose(scene);
            assertEquals(2, GameState.mode);
            assertEquals(scene == 2 ? 9 : 11, GameState.currentActor.kind);
            assertEquals(before + 200, mood());
            GameHarness.tap(GameHarness.CLEAR);
            assertEquals(0, GameState.mode);
        }
        // Scene 4: mode 6 with the player, mood +200.
        int before = mood();
        choose(4);
        assertEquals(6, GameState.mode);
        assertSame(player, GameState.currentActor);
        assertEquals(before + 200, mood());
        GameHarness.tap(GameHarness.CLEAR);
        assertEquals(0, GameState.mode);

        // The door in the bottom wall (column 8) leads to the park, whose menu has the hunt. The
        // dog's own scenes (a need shown in the strip) hold the keys meanwhile.
        for (int i = 0; i < 20 && player.y >> 12 < 13; i++) {
            ready();
            GameHarness.hold(GameHarness.DOWN, 8);
        }
        assertEquals(13, player.y >> 12);
        ready();
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(300, () -> GameState.screen == 33 && GameState.level == 1);
        choose(6);
        assertEquals(17, GameState.mode);
        GameHarness.tap(GameHarness.CLEAR);
        assertEquals(0, GameState.mode);
        // Scene 5 leads to level 10.
        choose(5);
        GameHarness.until(300, () -> GameState.screen == 33 && GameState.level == 10);
    }
}

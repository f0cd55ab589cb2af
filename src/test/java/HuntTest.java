import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The sniff hunt on the park (mode 17). The dog digs where the player calls it; each dig
// counts and leaves a hole, a dig on the hidden spot turns up the find, and collecting the find
// pays by the number of digs: two digs unlock an item or, with all unlocked (the key sequence
// unlocks them), give food +3500; and mood +200. One dig gives a treat that waits at home: the
// find there ends the quest with dialog 63.
public class HuntTest {
    @Test
    public void digsAreCountedAndTheFindPaysByTheirNumber() {
        GameHarness.toMainMenu(false);
        GameHarness.toLevelSelect();
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(300, () -> GameState.screen == 33 && GameState.level == 1 && !GameState.inputLocked);
        hunt();
        final int range = GameState.sniffRange;
        // From story stage 50 the spot is random: the first dig is made off it.
        if (GameState.bombTileX == 12 && GameState.bombTileY == 16)
            GameHarness.walkTo(12, 15);
        dig();
        assertEquals(1, GameState.huntCount);
        assertEquals(17, GameState.mode);
        assertTrue(count(30) == 1);
        GameHarness.walkTo(GameState.bombTileX, GameState.bombTileY);
        dig();
        assertEquals(2, GameState.huntCount);
        assertEquals(0, GameState.mode);
        assertEquals(range + 1, GameState.sniffRange);
        GameHarness.until(300, () -> found() && !GameState.inputLocked);
        final int food = Actor.statValues[0];
        final int mood = Actor.statValues[6];
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(100, () -> GameState.huntCount == 0);
        assertEquals(24, GameState.textId);
        // The stats also decay meanwhile, by a few hundred at most.
        assertTrue(Actor.statValues[0] > food + 3000);
        assertTrue(Actor.statValues[6] > mood + 100);

        // The reward's dialog opens, then closes on 5.
        GameHarness.until(100, () -> GameState.screen == 34);
        GameHarness.closeDialogs();
        hunt();
        GameHarness.walkTo(GameState.bombTileX, GameState.bombTileY);
        dig();
        GameHarness.until(300, () -> found() && !GameState.inputLocked);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(100, () -> GameState.huntCount == 0);
        assertTrue(GameState.questActive);
        // Home through the pause menu's Main menu and the level select's first entry.
        GameHarness.leaveToMainMenu();
        GameHarness.toLevelSelect();
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(300, () -> GameState.screen == 33 && GameState.level == 0 && found() && !GameState.inputLocked);
        GameHarness.walkTo(9, 11);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(100, () -> GameState.textId == 63);
        assertFalse(GameState.questActive);
    }

    // The hunt is the first entry of the room menu.
    private static void hunt() {
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(50, () -> GameState.mode == 17);
    }

    // Calls the dog with 5 and waits until its dig there is counted.
    private static void dig() {
        final int n = GameState.huntCount;
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(600, () -> GameState.huntCount > n);
    }

    private static int count(int type) {
        int n = 0;
        for (int i = 0; i < 16; i++)
            if (GameState.objectTypes[i] == type)
                n++;
        return n;
    }

    private static boolean found() {
        for (int i = 0; i < 16; i++)
            if (GameState.objectTypes[i] == 25 && GameState.objectState[i] == 2)
                return true;
        return false;
    }
}

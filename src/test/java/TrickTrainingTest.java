import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Trick training (level 10, mode 15). The hand is pressed on a body zone until the dog
// does the trick (white-out), twice to learn it and once more to unlock it; a treat thrown in the
// window after a trick counts once too. The unlock fills the slot menu (key 11), whose card
// starts the trick's direction sequence, and the dog then plays the combo. The way out is the
// exit icon.
public class TrickTrainingTest {
    static final int[] DIRECTIONS = { GameHarness.UP, GameHarness.DOWN, GameHarness.LEFT, GameHarness.RIGHT };

    static void taps(int key, int n) {
        for (int i = 0; i < n; i++) {
            GameHarness.tap(key);
        }
    }

    @Test
    public void learnsATrickOnAZoneAndPlaysItsSequenceFromTheSlotMenu() {
        GameHarness.toMainMenu(false);
        // Story stage 44 moves on to 45 at home, where all four zones train.
        GameState.checkpointStep = GameState.questStep = 44;
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(400, () -> GameState.level == 0 && GameState.screen == 34);
        while (GameState.screen == 34) {
            GameHarness.tap(GameHarness.FIRE);
            GameHarness.frames(10);
        }
        // The room menu's training scene (5) leads to level 10.
        GameHarness.tap('*');
        while (GameState.menuScenes[GameState.roomMenuIndex] != 5) {
            GameHarness.tap(GameHarness.RIGHT);
        }
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(400, () -> GameState.level == 10 && GameState.screen == 33);
        assertEquals(15, GameState.mode);

        // Zone 0 (the top left of the dog): requirement 2 + 2 presses, then 3, then 2 to unlock.
        taps(GameHarness.UP, 2);
        GameHarness.tap(GameHarness.LEFT);
        // Crossing the middle turns the hand round first.
        GameHarness.until(30, () -> GameState.handSprite.animation == 0);
        taps(GameHarness.FIRE, 4);
        assertEquals(1, GameState.trickProgress[0]);
        assertEquals(GameState.trickTable[0], Actor.animation);
        assertTrue(GameState.cloudTimer > 0);
        // After the white-out the treat window opens: 5 throws the treat, the dog takes it and
        // the trick gets its credit, and the hand is back at the cursor to train once more.
        GameHarness.until(40, () -> GameState.cloudTimer < 0);
        assertTrue(GameState.stepTimer > 0);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(30, () -> Actor.animation == 6);
        assertEquals(2, GameState.trickProgress[0]);
        assertEquals(0, GameState.trickUnlocked[0]);
        assertEquals(0, GameState.handSprite.animation);
        GameHarness.until(30, () -> GameState.stepTimer < 0);
        taps(GameHarness.FIRE, 2);
        assertEquals(1, GameState.trickUnlocked[0]);
        GameHarness.until(40, () -> GameState.cloudTimer < 0);
        assertEquals(0, GameState.unlockedSlot);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(-1, GameState.unlockedSlot);
        assertArrayEquals(new int[] { 0, 0, -1, -1, -1, -1 }, GameState.slotChain);

        // The slot menu opens once the dog is back; 5 on the card starts trick 0's sequence.
        GameHarness.until(100, () -> GameState.comboCooldown < 0 && GameState.trickChain == 0);
        GameHarness.tap('*');
        assertEquals(-1, GameState.cursorSprite.animation);
        GameHarness.tap(GameHarness.FIRE);
        byte[] sequence = GameState.inputSequence;
        assertArrayEquals(GameState.trickSequences[0], sequence);
        for (byte direction : sequence) {
            GameHarness.tap(DIRECTIONS[direction]);
        }
        GameHarness.until(40, () -> GameState.playingCombo);
        assertEquals(null, GameState.inputSequence);
        GameHarness.until(60, () -> !GameState.playingCombo);
        assertEquals(1, GameState.comboStep);
        GameHarness.until(100, () -> !GameState.comboFinishing);

        // The exit icon at (209, 102): the cursor is at (108, 56).
        taps(GameHarness.RIGHT, 9);
        taps(GameHarness.DOWN, 4);
        GameHarness.until(30, () -> GameState.handSprite.animation == 0);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(400, () -> GameState.level == 0 && GameState.screen >= 33);
    }
}

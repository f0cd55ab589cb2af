/*
 * Checks GameFlow's save and load of the profile and its dialog text helpers, each test starting
 * from the main menu (screen 16) that atTheMainMenu reaches. persistGame(true) writes record 1 of
 * the "Dogz" store and persistGame(false) reads it back, so the tests set state, save, overwrite
 * the state and then load and compare. setStats keeps each stat level consistent with its value,
 * and shiftSaveTime moves the stored save time so that a load sees a chosen time away. The last
 * test wraps text with the shared Font and then checks the drawn pixels against the wrap width.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

// Rules under jobs 7 and 20: the save record, the offline decay applied on load, and the dialog
// text with the dog's name wrapped to the box width.
public class ProfileRulesTest {
    @Before
    public void atTheMainMenu() {
        GameHarness.start();
        GameHarness.until(400, () -> GameState.screen == 12 || GameState.screen == 16);
        // A start that stops on screen 12 needs two confirms, the second only after screen 14
        // appears; a start that reaches 16 directly skips both.
        if (GameState.screen == 12) {
            GameHarness.tap(GameHarness.FIRE);
            GameHarness.until(100, () -> GameState.screen == 14);
            GameHarness.tap(GameHarness.FIRE);
        }
        GameHarness.until(50, () -> GameState.screen == 16);
    }

    /**
     * Needs at least 11 values; calling updateStatLevel after each write keeps statLevels matching
     * the new values before a save or load compares them.
     */
    static void setStats(int[] values) {
        for (int i = 0; i < 11; i++) {
            Actor.statValues[i] = values[i];
            DogLogic.updateStatLevel(i);
        }
    }

    // Moves the saved time of the stored record to now + shift.
    static void shiftSaveTime(long shift) throws Exception {
        // Opening with false requires the store to exist already, so a save must have run before
        // this is called.
        RecordStore rs = RecordStore.openRecordStore("Dogz", false);
        byte[] record = rs.getRecord(1);
        // Offset 92 of the record holds the save time as a long; a positive shift puts it in the
        // future.
        DataReader.putLong(record, 92, System.currentTimeMillis() + shift);
        rs.setRecord(1, record, 0, record.length);
        rs.closeRecordStore();
    }

    @Test
    public void everySavedFieldReadsBack() {
        int[] stats = new int[11], timers = new int[11];
        byte[] unlocked = new byte[40], progress = new byte[40];
        // Every index gets a different value so that two swapped fields would fail: stat 10 is
        // 1000 + 7000 = 8000 and timer 10 is 11110 + 7 = 11117.
        for (int i = 0; i < 11; i++) {
            stats[i] = 1000 + 700 * i;
            timers[i] = 1111 * i + 7;
        }
        for (int j = 0; j < 40; j++) {
            unlocked[j] = (byte) (j & 1);
            // j * 7 passes 127 from j = 19, so the cast wraps (j = 39 gives 273, stored as 17),
            // and the array also checks that wrapped bytes read back unchanged.
            progress[j] = (byte) (j * 7);
        }
        setStats(stats);
        System.arraycopy(timers, 0, Actor.statTimers, 0, 11);
        Actor.statTimer = 4321;
        GameState.soundVolume = 3;
        GameState.vibrationOn = true;
        GameState.offersNew = false;
        System.arraycopy(unlocked, 0, GameState.trickUnlocked, 0, 40);
        System.arraycopy(progress, 0, GameState.trickProgress, 0, 40);
        GameState.checkpointStep = 200;
        GameState.maxStage = 201;
        GameState.partVariant = 2;
        // The negative value and the value above 65535 check that these fields keep their sign and
        // are not cut to 16 bits.
        GameState.secondaryVariant = -5;
        GameState.spriteVariant = 70000;
        GameState.showLevel = 1;
        GameState.raceLevel = 2;
        GameState.contestLevel = 0;
        GameState.agilityLevel = 3;
        GameState.playerName = "AB";
        GameState.careTipShown = false;
        assertTrue(GameFlow.persistGame(true));

        setStats(new int[11]);
        Actor.statTimers = new int[11];
        Actor.statTimer = 0;
        GameState.soundVolume = 0;
        GameState.vibrationOn = false;
        GameState.offersNew = true;
        GameState.trickUnlocked = new byte[40];
        GameState.trickProgress = new byte[40];
        // questStep is cleared but not saved above; the load sets it from checkpointStep, which is
        // why 200 is expected for both.
        GameState.checkpointStep = GameState.questStep = GameState.maxStage = 0;
        GameState.partVariant = GameState.secondaryVariant = GameState.spriteVariant = 0;
        GameState.showLevel = GameState.raceLevel = GameState.contestLevel = GameState.agilityLevel = 0;
        GameState.playerName = "";
        // The load is expected to reset this to -1 rather than keep the 5.
        GameState.runawayLevel = 5;
        assertTrue(GameFlow.persistGame(false));

        assertArrayEquals(stats, Actor.statValues);
        // The level is recomputed on load: food 1000 gives -2 here, and food 0 gives -3 after the
        // decay below.
        assertEquals(-2, Actor.statLevels[0]);
        assertArrayEquals(timers, Actor.statTimers);
        assertEquals(4321, Actor.statTimer);
        assertEquals(3, GameState.soundVolume);
        assertTrue(GameState.vibrationOn);
        assertFalse(GameState.offersNew);
        assertArrayEquals(unlocked, GameState.trickUnlocked);
        assertArrayEquals(progress, GameState.trickProgress);
        assertEquals(200, GameState.checkpointStep);
        assertEquals(200, GameState.questStep);
        assertEquals(201, GameState.maxStage);
        assertEquals(2, GameState.partVariant);
        assertEquals(-5, GameState.secondaryVariant);
        assertEquals(70000, GameState.spriteVariant);
        assertEquals(1, GameState.showLevel);
        assertEquals(2, GameState.raceLevel);
        assertEquals(0, GameState.contestLevel);
        assertEquals(3, GameState.agilityLevel);
        assertEquals("AB", GameState.playerName);
        assertEquals(-1, GameState.runawayLevel);
        assertFalse(GameState.careTipShown);
    }

    @Test
    public void loadReplaysTheTimeAwayAtATwentiethOfTheRate() throws Exception {
        int[] start = {1000, 9000, 5000, 5000, 9000, 5000, 6400, 5000, 5000, 7500, 5000};
        setStats(start);
        assertTrue(GameFlow.persistGame(true));
        // A save time in the future (clock set back) replays nothing, not even the clamps.
        shiftSaveTime(60000);
        assertTrue(GameFlow.persistGame(false));
        assertArrayEquals(start, Actor.statValues);
        // 7,500,000 ms away: 12 periods of 600 s, 6 of 1200 s, 2 of 3000 s and 3600 s, 1 of 4200 s.
        shiftSaveTime(-7500000);
        assertTrue(GameFlow.persistGame(false));
        // Food floors at 0; energy stops at its cap of -1000; obedience is held within 1000 of
        // intelligence; health, mood and affection follow the levels just recomputed.
        assertArrayEquals(new int[] {0, 7800, 3800, 3800, 8800, 4960, 6880, 4000, 5000, 6000, 5040},
                Actor.statValues);
        assertEquals(-3, Actor.statLevels[0]);
        assertEquals(1, Actor.statLevels[6]);
    }

    @Test
    public void dialogTextWrapsWithTheDogsNameInsideTheBox() {
        GameState.playerName = "RFX Z";
        // Each pipe becomes the name, including the last one, which joins "day" with no space.
        String text = GameFlow.expandPipes("| has a new home. Feed | well, give | fresh water and play every day|");
        assertEquals("RFX Z has a new home. Feed RFX Z well, give RFX Z fresh water and play every dayRFX Z", text);
        Font font = GameState.font;
        // 186 is the box width; each line must measure under it.
        String wrapped = GameFlow.wrapText(text, 186);
        String[] lines = wrapped.split("\n");
        assertTrue(lines.length > 1);
        // Breaks replace spaces only; each line fits, and the next word would not have.
        assertEquals(text, wrapped.replace('\n', ' '));
        for (int k = 0; k < lines.length; k++) {
            font.measure(lines[k]);
            assertTrue(lines[k], Font.textWidth < 186);
            if (k + 1 < lines.length) {
                font.measure(lines[k] + " " + lines[k + 1].split(" ")[0]);
                assertTrue(lines[k], Font.textWidth >= 186);
            }
        }
        // drawText puts the centred lines inside the 186 pixels they were wrapped to.
        Image image = Image.createImage(240, 100);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 240, 100);
        // Centred on x 120, text wrapped to 186 pixels may ink only x 27 to 212, which the loop
        // below checks.
        font.drawText(g, wrapped, 120, 0, Graphics.HCENTER | Graphics.TOP);
        int[] row = new int[240];
        int inked = 0;
        for (int y = 0; y < 100; y++) {
            image.getRGB(row, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; x++) {
                // Any pixel that differs from the fill colour counts as ink; the mask drops the
                // alpha byte before comparing.
                if ((row[x] & 0xFFFFFF) != 0x123456) {
                    inked++;
                    assertTrue("x " + x, x >= 120 - 93 && x < 120 + 93);
                }
            }
        }
        assertTrue(inked > 0);
    }
}

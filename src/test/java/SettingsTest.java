/*
 * A JUnit test that boots the game through GameHarness and wraps the emulator's Device in a
 * recording proxy before the vibration row is used. It then drives the menus by key taps and
 * checks GameState, DataReader and the stored profile bytes after each step. The first pass sets
 * the options and saves them. The second pass goes through the reset question twice.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// Settings. Left/right turn sound off/on and vibration off/on (turning it on vibrates
// 400 ms through Display.vibrate, seen here at the emulator's device); back saves them. Reset
// asks first: "No" returns to its row, "Yes" erases the profile (here one the hidden sequence
// filled), saves it fresh and shows the message, then the main menu.
public class SettingsTest {
    /**
     * Last length passed to vibrate through the proxy; volatile so a write from whichever thread
     * calls vibrate is seen by the assertions.
     */
    private static volatile int vibrated;

    /**
     * Passing false means the store is not created, so this throws if nothing was saved yet;
     * record 1 holds the profile.
     */
    private static byte[] saved() throws Exception {
        return RecordStore.openRecordStore("Dogz", false).getRecord(1);
    }

    /**
     * Two rows down from the main menu's cursor, then 5, reaches the settings screen (24).
     */
    private static void openSettings() {
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 24);
    }

    @Test
    public void soundVibrationAndResetWithItsConfirmation() throws Exception {
        GameHarness.start();
        // the emulator's device, wrapped to record the length of each vibration
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        Device device = (Device) field.get(null);
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate"))
                        vibrated = (Integer) args[0];
                    return method.invoke(device, args);
                }));
        GameHarness.until(400, () -> GameState.screen == 12);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(100, () -> GameState.screen == 14);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(50, () -> GameState.screen == 16);
        // Each char widens to its key code and is typed at the main menu before settings open.
        for (char key : "73911".toCharArray())
            GameHarness.tap(key);
        openSettings();

        // On the sound row, left sets soundVolume 0 and DataReader.volume 0; right sets 2 and 66.
        GameHarness.tap(GameHarness.LEFT);
        assertEquals(0, GameState.soundVolume);
        assertEquals(0, DataReader.volume);
        GameHarness.tap(GameHarness.RIGHT);
        assertEquals(2, GameState.soundVolume);
        assertEquals(66, DataReader.volume);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.RIGHT);
        assertTrue(GameState.vibrationOn);
        assertEquals(400, vibrated);
        GameHarness.tap(GameHarness.LEFT);
        assertFalse(GameState.vibrationOn);
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.LEFT);
        // Left soft key saves. The earlier UP returned to the sound row and LEFT turned it off, so
        // byte 100 reads 0.
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.until(5, () -> GameState.screen == 16);
        byte[] before = saved();
        assertEquals(0, before[100]);
        assertEquals(0, before[101]);
        assertEquals(64, before[183]);

        openSettings();
        // UP reaches the reset row, index 2, where "No" puts the cursor back.
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 20);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 24);
        assertEquals(2, GameState.menuIndex);
        // Still 64, so "No" erased nothing.
        assertEquals(64, GameState.checkpointStep);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until(5, () -> GameState.screen == 20);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        // DOWN selects "Yes". The erase clears checkpointStep and trickUnlocked, and the fresh
        // save shows byte 183 at 0, as it tracked checkpointStep's 64 before.
        GameHarness.until(5, () -> GameState.screen == 49);
        assertEquals(0, GameState.checkpointStep);
        assertArrayEquals(new byte[40], GameState.trickUnlocked);
        assertEquals(0, saved()[183]);
        assertEquals(0, saved()[103]);
        GameHarness.until(35, () -> GameState.screen == 16);
    }
}

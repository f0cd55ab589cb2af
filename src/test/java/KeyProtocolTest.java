import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Test;

// Rules: the key protocol of GameState's canvas, as the game's code reads keys[]. A held key
// shows 1, 2, 3... on the frames it is held, minus the hold length on the one frame after its
// release, then 0; a press and release that both fall between two frames still show (1, then
// -1). Key 0 (keys[6]) is used on the sound question, which does not read it. The canvas' key
// handlers are called under its lock, so the frame of each event is known.
public class KeyProtocolTest {
    private static GameState canvas() {
        GameHarness.start();
        GameHarness.until(400, () -> GameState.screen == 12);
        return (GameState) Display.getDisplay(GloftDOGZ.instance).getCurrent();
    }

    // {frame, keys[6]} of the last frame
    private static int[] seen(GameState canvas) {
        synchronized (canvas) {
            return new int[] {GameState.frameCounter, GameState.keys[6]};
        }
    }

    @Test
    public void aHeldKeyCountsItsFramesThenShowsMinusItsLengthForOneFrame() {
        GameState canvas = canvas();
        int pressed;
        synchronized (canvas) {
            pressed = GameState.frameCounter;
            canvas.keyPressed(Canvas.KEY_NUM0);
        }
        for (int i = 1; i <= 3; i++) {
            GameHarness.frames(1);
            assertArrayEquals(new int[] {pressed + i, i}, seen(canvas));
        }
        GameHarness.frames(2);
        int released;
        synchronized (canvas) {
            released = GameState.frameCounter;
            canvas.keyReleased(Canvas.KEY_NUM0);
        }
        GameHarness.frames(1);
        assertArrayEquals(new int[] {released + 1, pressed - released}, seen(canvas));
        GameHarness.frames(1);
        assertArrayEquals(new int[] {released + 2, 0}, seen(canvas));
    }

    @Test
    public void aPressAndReleaseBetweenTwoFramesStillShows() {
        GameState canvas = canvas();
        int tapped;
        synchronized (canvas) {
            tapped = GameState.frameCounter;
            canvas.keyPressed(Canvas.KEY_NUM0);
            canvas.keyReleased(Canvas.KEY_NUM0);
        }
        for (int i = 1; i <= 3; i++) {
            GameHarness.frames(1);
            assertArrayEquals(new int[] {tapped + i, i == 1 ? 1 : i == 2 ? -1 : 0}, seen(canvas));
        }
    }
}

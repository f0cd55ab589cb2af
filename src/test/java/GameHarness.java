// Test harness: runs the game's MIDlet headless in MicroEmulator (240x320, records in memory),
// feeds it keys through the emulator and waits for frames. One game per JVM: surefire starts a
// new JVM for each test class.
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class GameHarness {
    // MicroEmulator's key codes; the keypad keys send '0'..'9', '*' and '#'
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    private static boolean started;

    // Starts the game (once per JVM) and waits until its canvas is shown.
    static synchronized void start() {
        if (started)
            return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
                "GloftDOGZ", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        for (int i = 0; i < 3000 && display().getCurrent() == null; i++)
            sleep(10);
    }

    // Boots, answering the sound question, past the title to the main menu (screen 16).
    static void toMainMenu(boolean sound) {
        start();
        until(400, () -> GameState.screen == 12);
        if (!sound)
            tap(DOWN);
        tap(FIRE);
        until(100, () -> GameState.screen == 14);
        tap(FIRE);
        until(50, () -> GameState.screen == 16);
    }

    // Plays a profile past the naming (stage 1): the story's next step shows in a dialog
    // (screen 34) over home, and 5 closes it.
    static void toHomeAtStageOne() {
        toMainMenu(false);
        GameState.questStep = GameState.checkpointStep = 1;
        tap(FIRE);
        until(300, () -> GameState.screen == 34 && GameState.level == 0);
        until(20, () -> GameState.dialogStep == 0);
        tap(FIRE);
        until(60, () -> GameState.screen == 33);
    }

    // From play: the pause menu's Main menu, Yes, and the reload to the main menu (16).
    static void leaveToMainMenu() {
        for (int key : new int[] {SOFT_RIGHT, DOWN, FIRE, DOWN, FIRE})
            tap(key);
        until(200, () -> GameState.screen == 16);
    }

    // From the main menu: the hidden key sequence, then entry 1 opens the level select (28).
    static void toLevelSelect() {
        for (char c : "73911".toCharArray())
            tap(c);
        tap(DOWN);
        tap(FIRE);
        until(50, () -> GameState.screen == 28);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GloftDOGZ.instance).getDisplayAccess();
    }

    // Key events go through the emulator's event queue; each returns once the canvas has it, so
    // the next frame sees it.
    static void press(int code) {
        display().keyPressed(code);
        delivered();
    }

    static void release(int code) {
        display().keyReleased(code);
        delivered();
    }

    private static void delivered() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GloftDOGZ.instance).callSerially(done::countDown);
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // A short press: one frame sees the key held (1), the next released (-1).
    static void tap(int code) {
        press(code);
        release(code);
        frames(2);
    }

    // Holds a key for n frames (1..n), then releases it (-n in the frame after).
    static void hold(int code, int n) {
        press(code);
        frames(n);
        release(code);
        frames(1);
    }

    // Walks the player there with the arrows along a shortest free way over the map's blocked
    // cells, searched from the goal so that each cell knows its next step.
    static void walkTo(int tx, int ty) {
        final int w = GameState.mapWidth, h = GameState.mapHeight, goal = ty * w + tx;
        int[] next = new int[w * h];
        Arrays.fill(next, -1);
        next[goal] = goal;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(goal);
        while (!queue.isEmpty()) {
            int c = queue.poll();
            for (int n : new int[] {c % w > 0 ? c - 1 : -1, c % w < w - 1 ? c + 1 : -1, c - w, c + w})
                if (n >= 0 && n < w * h && next[n] == -1 && GameState.blocked[n] == 0) {
                    next[n] = c;
                    queue.add(n);
                }
        }
        for (int i = 0; i < 400; i++) {
            final int c = (GameState.player.y >> 12) * w + (GameState.player.x >> 12);
            if (c == goal)
                return;
            if (next[c] == -1)
                throw new AssertionError("no way to " + tx + "," + ty);
            final int n = next[c];
            hold(n == c + 1 ? RIGHT : n == c - 1 ? LEFT
                    : n > c ? DOWN : UP, 2);
        }
        throw new AssertionError("not reached " + tx + "," + ty);
    }

    private static int held;

    // Keeps this arrow held (0: none), releasing the one held before.
    static void holdOnly(int key) {
        if (key != held) {
            if (held != 0)
                release(held);
            if (key != 0)
                press(key);
            held = key;
        }
    }

    // Closes the dialogs that are up with 5 until play takes keys again.
    static void closeDialogs() {
        for (int i = 0; GameState.screen != 33 || GameState.inputLocked; i++) {
            if (i == 20)
                throw new AssertionError("dialogs still up, screen " + GameState.screen);
            tap(FIRE);
            frames(10);
        }
    }

    // Waits until n more frames have run.
    static void frames(int n) {
        int end = GameState.frameCounter + n;
        until(n + 1, () -> GameState.frameCounter >= end);
    }

    // Waits, at most n frames, until the condition holds between two frames; fails otherwise.
    // The frame loop runs each frame holding the canvas' lock: a check counts when no frame ran
    // while it was made, even when slow frames (loading) leave no idle time. The check itself
    // runs without the lock, since it may press keys (the canvas takes them under it).
    static void until(int n, BooleanSupplier condition) {
        Object canvas = display().getCurrent();
        int last = GameState.frameCounter + n;
        long deadline = System.currentTimeMillis() + 10000 + 200L * n;
        while (true) {
            int frame;
            synchronized (canvas) {
                frame = GameState.frameCounter;
            }
            boolean reached = condition.getAsBoolean();
            synchronized (canvas) {
                if (reached && GameState.frameCounter == frame)
                    return;
                if (frame > last && !reached || System.currentTimeMillis() > deadline)
                    throw new AssertionError("not reached by frame " + frame
                            + ", screen " + GameState.screen);
            }
            sleep(2);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

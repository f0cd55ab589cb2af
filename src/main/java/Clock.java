// The game's time base: each frame takes its milliseconds from it, so that time spent paused,
// or a stall that the game resets away, never counts as game time.
final class Clock {
    private long last;
    private boolean paused;

    // Drops the time since the last reading.
    final void reset() {
        last = System.currentTimeMillis();
    }

    final void resume() {
        paused = false;
        reset();
    }

    final void pause() {
        paused = true;
    }

    // Milliseconds since the last reading, reset or resume; 0 while paused.
    final int elapsed() {
        if (paused)
            return 0;
        long now = System.currentTimeMillis();
        int ms = (int) (now - last);
        last = now;
        return ms;
    }
}

/** Paces a loop at one frame per period; a frame that starts a whole period late is not drawn. */
public final class FrameTimer {
    private final int period;
    private long deadline;
    private boolean late;

    public FrameTimer(int periodMs) {
        period = periodMs;
    }

    public void reset() {
        // The first deadline is now, so a frame begun right after reset is on time.
        deadline = System.currentTimeMillis();
    }

    public void beginFrame() {
        long now = System.currentTimeMillis();
        // With a 40 ms period, a frame begun 40 ms or more past its deadline is late and is not
        // drawn.
        late = now - deadline >= period;
        // A late frame starts the count again from now, so lateness never piles up.
        deadline = (late ? now : deadline) + period;
    }

    public boolean shouldDraw() {
        return !late;
    }

    /** Sleeps out what is left of the frame. */
    public void endFrame() {
        long wait = deadline - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (Throwable e) {
            }
        }
    }
}

package unnamed;

/**
 * Text colours and the step fade.
 */
public final class Colors {

    /**
     * [0] default text colour, [1] text shadow colour. Filled here because TextUtil reads it
     * before init runs.
     */
    public static int[] colors;

    /**
     * Shared by every fade, so only one fade may run at a time; a fade stopped early leaves its
     * count for the next caller.
     */
    private static int step;

    static {
        init();
    }

    public static void init() {
        colors = new int[] {0xFFFFFF, 0x000000};
        step = 0;
    }

    /**
     * One step of a fade drawn over the current frame, as blinds: every band of steps rows gets
     * one more row of rgb per call (out) or one less (in). Call k of steps + 1 covers
     * (k - 1) / steps of the screen; the last call returns true and resets the counter.
     */
    public static boolean fade(Graphics2 g, boolean out, int rgb, int steps) {
        int w = Input.screenWidth();
        int h = Input.screenHeight();
        // Zero or negative steps finishes in one call: out covers the screen, in draws nothing.
        // This also keeps the band loop from stepping by zero.
        if (steps <= 0) {
            if (out) {
                g.fillRect(0, 0, w, h, rgb);
            }
            step = 0;
            return true;
        }
        // With steps 10, call 4 has step 3, so out draws 3 of every 10 rows and in draws 7.
        int rows = out ? step : steps - step;
        if (rows > 0) {
            for (int y = 0; y < h; y += steps) {
                g.fillRect(0, y, w, rows, rgb);
            }
        }
        if (step >= steps) {
            step = 0;
            return true;
        }
        step++;
        return false;
    }
}

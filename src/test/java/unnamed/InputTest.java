/*
 * Feeds events into Input through the canvas callbacks and reads the per-frame state between
 * beginFrame and endFrame. An event only becomes visible at the next beginFrame. A press counts as
 * pressed for that one frame, then only as held until its release. setUp builds a new main screen
 * and calls Input.initialize before each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/** The key and tap rules of the canvas, driven through its event callbacks. */
public class InputTest {

    @ClassRule
    public static final HostRule HOST = new HostRule();

    private Input canvas;

    @Before
    public void setUp() {
        canvas = Input.createMainScreen();
        Input.initialize();
    }

    @Test
    public void pressIsSeenInOneFrameOnly() {
        canvas.keyPressed(Canvas.KEY_NUM5);
        // Before beginFrame the press is still queued and not yet seen.
        assertFalse(Input.pressed(256));
        Input.beginFrame();
        // KEY_NUM5 sets bit 256, the same bit FIRE maps to, and counts as confirm and as any key.
        assertTrue(Input.pressed(256));
        assertTrue(Input.confirmPressed());
        assertTrue(Input.anyKeyPressed());
        Input.endFrame();
        Input.beginFrame();
        assertFalse(Input.pressed(256));
        assertTrue(Input.held(256));
    }

    @Test
    public void keysMapToBits() {
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, Canvas.KEY_NUM0, Canvas.KEY_NUM7, Canvas.KEY_NUM9};
        // Pairs by index with codes: UP 1, DOWN 2, LEFT 8, RIGHT 4, FIRE 256, the two soft keys
        // 4096 and 8192, and keys 0, 7 and 9 as 1024, 64 and 32.
        int[] bits = {1, 2, 8, 4, 256, 4096, 8192, 1024, 64, 32};
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            Input.beginFrame();
            assertTrue("code " + codes[i], Input.pressed(bits[i]));
            // Testing the complement shows that no other bit was set.
            assertFalse("code " + codes[i], Input.pressed(~bits[i]));
            Input.endFrame();
            // Releasing each key keeps it from staying held into the next pair.
            canvas.keyReleased(codes[i]);
        }
    }

    @Test
    public void heldKeyRepeatsAfterDelayUntilReleased() {
        // KEY_NUM8 shares bit 2 with DOWN.
        canvas.keyPressed(Canvas.KEY_NUM8);
        StringBuffer seen = new StringBuffer();
        for (int frame = 1; frame <= 9; frame++) {
            Input.beginFrame();
            assertTrue(Input.held(2));
            seen.append(Input.repeated(2) ? 'r' : '.');
            Input.endFrame();
        }
        // The first repeat comes on frame 5, then one on every second frame.
        assertEquals("....r.r.r", seen.toString());
        canvas.keyReleased(Canvas.KEY_NUM8);
        Input.beginFrame();
        assertFalse(Input.held(2));
        assertFalse(Input.repeated(2));
    }

    @Test
    public void tapIsInLogicalCoordinatesForOneFrame() {
        // The 176x208 screen sits centred in the 176x220 canvas, 6 rows down.
        canvas.pointerPressed(20, 36);
        Input.beginFrame();
        assertTrue(Input.isTapped(10, 25, 20, 10));
        assertFalse(Input.isTapped(10, 31, 20, 10));
        // A tap also counts as skip.
        assertTrue(Input.skipPressed());
        Input.endFrame();
        Input.beginFrame();
        assertFalse(Input.isTapped(10, 25, 20, 10));
    }

    @Test
    public void disabledInputIgnoresKeys() {
        Input.setInputEnabled(false);
        // A key pressed while input is disabled is dropped, not kept for after re-enabling.
        canvas.keyPressed(-5);
        Input.setInputEnabled(true);
        Input.beginFrame();
        assertFalse(Input.anyKeyPressed());
    }

    @Test
    public void hidingRequestsPauseOnce() {
        canvas.hideNotify();
        // The pause request is consumed by the first read, while isPaused stays true until
        // showNotify.
        assertTrue(Input.isPauseRequested());
        assertFalse(Input.isPauseRequested());
        assertTrue(Input.isPaused());
        canvas.showNotify();
        assertFalse(Input.isPaused());
    }
}

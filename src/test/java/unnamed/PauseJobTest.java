package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 56: the canvas hidden (hideNotify) holds the game in Game.waitFrame; shown again, it runs on.
 * The same through the MIDlet's pauseApp/startApp, which MicroEmulator calls when its window is
 * minimised and restored.
 */
public class PauseJobTest {

    static void notify(GameHost h, String name) throws Exception {
        // The callbacks are protected on Canvas; invoking the Canvas method on the game's canvas
        // still runs its override.
        Method m = Canvas.class.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        m.invoke(h.canvas, new Object[0]);
    }

    static void assertHeld(GameHost h) throws Exception {
        // The first sleep lets a frame already under way finish; the count is then taken.
        Thread.sleep(300);
        int frame = h.frame();
        Thread.sleep(500);
        assertEquals("no frame while paused", frame, h.frame());
        // The game thread must also be parked in Game.waitFrame, not blocked elsewhere.
        assertTrue(h.stack(), h.in("Game.waitFrame"));
    }

    @Test
    public void hiddenCanvasOrPausedMidletHoldsTheGameUntilBack() throws Exception {
        GameHost h = GameHost.toMainMenu();
        notify(h, "hideNotify");
        assertHeld(h);
        notify(h, "showNotify");
        // A few frames must pass, which shows the game runs again before the second kind of pause.
        h.waitFrames(5);
        MIDletAccess app = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        app.pauseApp();
        assertHeld(h);
        app.startApp();
        h.waitFrames(5);
        h.waitIn("Game.waitFrame\nMenuScreen.runMainMenu", 5000, 0);
    }
}

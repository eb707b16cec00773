package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Error screen (XTools.showError): the field's script command (3) asks for a script that does not
 * exist, so Settings.applyMode reports it. The screen holds the game thread, without frames, until
 * the left soft key; the game then goes on in the field.
 */
public class ErrorScreenJobTest {

    @Test
    public void errorHoldsTheGameUntilLeftSoftThenExecutionContinues() throws Exception {
        GameHost h = GameHost.toMainMenu();
        Battles b = new Battles(h);
        b.newGameToField();
        Object scene = h.invoke("unnamed.Game", "getScene");
        // Command 3 with an id that names no script. The error screen comes out of
        // Settings.applyMode, as asserted below.
        Battles.call(scene, "enqueueCommandWith", new Object[] {new Integer(3), new Integer(999)});
        // Polled by the clock for up to 10 s, because the error screen stops the frame count and
        // waitFrames would time out.
        long end = System.currentTimeMillis() + 10000;
        while (!h.in("XTools.showError") && System.currentTimeMillis() < end)
            Thread.sleep(20);                      // no frame waits: the screen stops frames
        assertTrue(h.in("Settings.applyMode"));

        // Frame count taken before the keys. If it is equal afterwards, no frame ran while the
        // screen was up.
        int frame = h.frame();
        h.pressUncounted(GameHost.FIRE);           // only the left soft key leaves
        h.pressUncounted(GameHost.RIGHT_SOFT);
        assertTrue(h.in("XTools.showError"));
        assertEquals(frame, h.frame());            // the game loop stands still

        h.pressUncounted(GameHost.LEFT_SOFT);
        h.waitFrames(5);
        // Five frames after the left soft key the game is back in the field, not in another
        // screen.
        assertTrue(b.fieldIdle());
        Object hero = Battles.call(scene, "getSelectedActor", new Object[0]);
        int y = Battles.getInt(hero, "posY");
        h.hold(GameHost.UP, 3);                    // the field takes keys again
        assertTrue(Battles.getInt(hero, "posY") < y);
        h.stop();
    }
}

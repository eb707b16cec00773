package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as players run it: MicroEmulator's headless host loads com.jalsatix.midlet.XMIDlet
 * from target/classes with its own MIDlet class loader (which also serves the resources), and
 * starts it. Keys go to the game's canvas as the host sends them; state is read by reflection,
 * since the game's classes live in that loader, not the test's.
 */
final class GameHost {

    /**
     * Negative codes for arrows, fire and soft keys; number keys use their character codes, as in
     * Field.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final ClassLoader loader;
    final Canvas canvas;

    private GameHost(ClassLoader loader, Canvas canvas) {
        this.loader = loader;
        this.canvas = canvas;
    }

    /** Starts a fresh game (new class loader, new statics, empty record stores). */
    static GameHost start() throws Exception {
        // Loads the game from the game.classes property, or target/classes, with the jad's
        // properties.
        Headless.main(new String[] { "--propertiesjad", "src/main/jad/game.jad", "--appclasspath",
                System.getProperty("game.classes", "target/classes"), "com.jalsatix.midlet.XMIDlet" });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 10000;
        while (!(Display.getDisplay(midlet).getCurrent() instanceof Canvas)) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("no canvas");
            Thread.sleep(20);
        }
        // The MIDlet's own loader is used, so reflection below sees the game's statics rather than
        // copies loaded by the test.
        GameHost h = new GameHost(midlet.getClass().getClassLoader(), (Canvas) Display.getDisplay(midlet).getCurrent());
        // Set before any test key is sent, so all frame waits run at this delay.
        h.set("unnamed.Game", "frameDelay", new Integer(5));
        return h;
    }

    /** Music question answered "no", intro skipped: returns at the main menu. */
    static GameHost toMainMenu() throws Exception {
        GameHost h = start();
        h.waitFrames(2);
        // Right soft answers the music question with no.
        h.press(RIGHT_SOFT);
        // FIRE is pressed until the main menu is up, which skips the intro; up to 60 s.
        h.waitIn("MenuScreen.runMainMenu", 60000, FIRE);
        return h;
    }

    /** Ends the game thread of this host. */
    void stop() throws Exception {
        set("unnamed.Game", "running", Boolean.FALSE);
        // Each press gives a screen that waits for a key a way back to the loop, where running is
        // read.
        for (int i = 0; i < 20; i++)
            press(RIGHT_SOFT);
    }

    /** Presses a key; returns after the frame that took it and one more have passed. */
    void press(int keyCode) throws Exception {
        // Looked up on Canvas but invoked on the game's canvas, so the game's own override runs.
        call(Canvas.class, "keyPressed", keyCode);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s until Input has taken the key, then lets one frame see it.
        while (Boolean.TRUE.equals(get("unnamed.Input", "anyPending")) && System.currentTimeMillis() < end)
            Thread.sleep(1);
        waitFrames(1);
        call(Canvas.class, "keyReleased", keyCode);
        // One frame after the release, so the next press is not merged with this one.
        waitFrames(1);
    }

    void hold(int keyCode, int frames) throws Exception {
        call(Canvas.class, "keyPressed", keyCode);
        waitFrames(frames);
        call(Canvas.class, "keyReleased", keyCode);
        waitFrames(1);
    }

    /** A key press for screens that block the frame loop (the error screen): no frame waits. */
    void pressUncounted(int keyCode) throws Exception {
        call(Canvas.class, "keyPressed", keyCode);
        // Sleeps instead of counting frames, because the error screen blocks the frame loop.
        Thread.sleep(300);
        call(Canvas.class, "keyReleased", keyCode);
        Thread.sleep(300);
    }

    void tap(int x, int y) throws Exception {
        Method m = Canvas.class.getDeclaredMethod("pointerPressed", new Class[] { int.class, int.class });
        m.setAccessible(true);
        m.invoke(canvas, new Object[] { new Integer(x), new Integer(y) });
        waitFrames(2);
    }

    private void call(Class c, String name, int code) throws Exception {
        Method m = c.getDeclaredMethod(name, new Class[] { int.class });
        m.setAccessible(true);
        m.invoke(canvas, new Object[] { new Integer(code) });
    }

    /** The game's screen (Input's off-screen buffer) as RGB pixels, read while the game thread waits out a frame. */
    int[] pixels() throws Exception {
        javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) get("unnamed.Input", "buffer");
        int[] a = new int[img.getWidth() * img.getHeight()], b = new int[a.length];
        do {
            waitIn("XTools.yieldThread", 5000, 0);
            img.getRGB(a, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            waitIn("XTools.yieldThread", 5000, 0);
            img.getRGB(b, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        } while (!java.util.Arrays.equals(a, b));
        return a;
    }

    int frame() throws Exception {
        return ((Integer) invoke("unnamed.Game", "getFrameCount")).intValue();
    }

    void waitFrames(int n) throws Exception {
        int target = frame() + n;
        // The limit grows with n: 5 s plus 200 ms a frame, e.g. 11 s for 30 frames.
        long end = System.currentTimeMillis() + 5000L + n * 200L;
        while (frame() < target) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("game thread stopped at frame " + frame());
            Thread.sleep(5);
        }
    }

    /** The game thread's stack as "Class.method" lines, innermost first. */
    String stack() throws Exception {
        Object launcher = get("com.jalsatix.midlet.XMIDlet", "game");
        Field f = launcher.getClass().getDeclaredField("worker");
        f.setAccessible(true);
        StackTraceElement[] st = ((Thread) f.get(launcher)).getStackTrace();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < st.length; i++) {
            String c = st[i].getClassName();
            // The package is dropped: a frame in unnamed.Game's run becomes "Game.run".
            sb.append(c.substring(c.lastIndexOf('.') + 1)).append('.').append(st[i].getMethodName()).append('\n');
        }
        return sb.toString();
    }

    /** True while the game thread runs inside the given "Class.method". */
    boolean in(String method) throws Exception {
        // The trailing newline keeps "Game.run" from matching "Game.runTransition".
        return stack().indexOf(method + "\n") >= 0;
    }

    /** Waits until the game thread is inside method, pressing key (if not 0) meanwhile. */
    void waitIn(String method, long millis, int key) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!in(method)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not in " + method + ":\n" + stack());
            if (key != 0)
                press(key);
            else
                waitFrames(1);
        }
    }

    /**
     * Clicks through talk windows and dialogs until the game thread is in method. A key goes only
     * to a window that waits; after each press one more frame passes, so a window that closed on
     * it has left its last frame and the next window does not take the following key.
     */
    void through(String method) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!in(method)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not in " + method + ":\n" + stack());
            if (in("MenuScreen.showTextWindowFull") || in("MenuScreen.showDialog"))
                press(FIRE);
            waitFrames(1);
        }
    }

    /** Waits until a static field holds value, pressing key (if not 0) every few frames. */
    void waitFor(String cls, String field, Object value, long millis, int key) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // value must not be null and must be the boxed type the field returns, or equals never
        // holds.
        while (!value.equals(get(cls, field))) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(cls + "." + field + " = " + get(cls, field) + ", expected " + value);
            if (key != 0)
                press(key);
            else
                waitFrames(1);
        }
    }

    Class cls(String name) throws Exception {
        // The class is initialised in the game's loader, so its statics are the running game's.
        return Class.forName(name, true, loader);
    }

    Object get(String cls, String field) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        // Static fields only: there is no instance to read from.
        return f.get(null);
    }

    void set(String cls, String field, Object value) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object invoke(String cls, String method) throws Exception {
        Method m = cls(cls).getDeclaredMethod(method, new Class[0]);
        m.setAccessible(true);
        return m.invoke(null, new Object[0]);
    }
}

package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: an off-screen buffer of the logical screen size, the key and pointer state of
 * the current frame, and the pause flag. Events arrive on the UI thread and are read on the game
 * thread, so the shared state is only touched under the class lock.
 */
public final class Input extends Canvas {

    /** Frames a key must be held before repeated() fires; it then fires every 2nd frame. */
    static final int REPEAT_DELAY = 4;

    /** Text colours for narration; [0] is the colour the first line starts in. */
    public static int[] origins = {0xFFFFFF, 0x000000};

    private static Input instance;

    /**
     * The logical screen size is 176x208 unless setSize gives another, or a non-fixed size takes
     * the canvas size in createMainScreen.
     */
    private static int width = 176;

    private static int height = 208;

    private static boolean fixedSize = true;

    /**
     * -1 means the buffer is centred on that axis; see offsetX and offsetY.
     */
    private static int viewX = -1;

    private static int viewY = -1;

    private static Image buffer;

    private static Graphics2 graphics;

    // Key bits: pending = pressed since the last beginFrame, pressed = this frame, held = down.
    private static int pendingKeys;

    private static int pressedKeys;

    private static int heldKeys;

    /**
     * Frames the current held keys have been down. A new press resets it to 0.
     */
    private static int heldFrames;

    private static boolean anyPending;

    private static boolean anyPressed;

    private static boolean tapPending;

    private static boolean tapped;

    private static int tapX;

    private static int tapY;

    private static boolean inputEnabled = true;

    private static boolean paused;

    private static boolean pauseRequested;

    private static String statusText;

    private static int statusColor;

    private static int statusBg;

    private Input() {
        // The 176x208 screen only fits the 176x220 full-screen canvas, whatever setFullscreen says.
        setFullScreenMode(true);
    }

    /** Makes the single canvas (first call) and the buffer; returns the canvas. */
    public static Input createMainScreen() {
        if (instance == null) {
            instance = new Input();
            // The canvas size is used only if setSize(false, ..) ran before the first call.
            if (!fixedSize) {
                width = instance.getWidth();
                height = instance.getHeight();
            }
        }
        makeBuffer();
        return instance;
    }

    private static synchronized void makeBuffer() {
        // Made once. Later size changes do not resize the buffer or its Graphics2.
        if (buffer == null) {
            buffer = Image.createImage(width, height);
            graphics = new Graphics2(buffer.getGraphics(), width, height);
        }
    }

    /** First call on the game thread: buffer if not made yet, fresh key and pause state. */
    public static void initialize() {
        makeBuffer();
        clearKeys();
        setPaused(false);
    }

    // ---- configuration (called before the canvas exists) ----

    public static void setSize(boolean fixed, int w, int h) {
        fixedSize = fixed;
        if (fixed) {
            width = w;
            height = h;
        }
    }

    /** Position of the logical screen in the canvas; off = centred. */
    public static void setViewport(boolean on, int x, int y) {
        viewX = on ? x : -1;
        viewY = on ? y : -1;
    }

    /** Ignored: the canvas is always full-screen. */
    public static void setFullscreen(boolean on) {
    }

    /** Display switches with no visible effect. */
    public static void setFlags(boolean a, boolean b, boolean c) {
    }

    /** Ignored: the area outside the logical screen is black. */
    public static void setBackground(Object a, Object b) {
    }

    /** Ignored: the buffer is never scaled. */
    public static void setSmooth(boolean on) {
    }

    /** Ignored: paint only draws the buffer inside its own rectangle. */
    public static void setClipping(boolean on) {
    }

    public static int screenWidth() {
        return width;
    }

    public static int screenHeight() {
        return height;
    }

    // ---- frames ----

    /** The Graphics2 over the buffer; the same object on every call (made on first use). */
    public static Graphics2 getGraphics() {
        makeBuffer();
        return graphics;
    }

    /** Moves the input since the last frame into this frame and resets the buffer clip. */
    public static synchronized void beginFrame() {
        // The pending bits collected by the event thread are moved and cleared under the lock, so
        // a press arriving between frames is seen in exactly one frame.
        pressedKeys = pendingKeys;
        pendingKeys = 0;
        anyPressed = anyPending;
        anyPending = false;
        tapped = tapPending;
        tapPending = false;
        // Counts frames while anything is held. Because a press sets it to 0, the first beginFrame
        // after a press makes it 1.
        heldFrames = heldKeys != 0 ? heldFrames + 1 : 0;
        if (graphics != null) {
            graphics.reset();
        }
    }

    /** Forgets this frame's presses and taps, so each is seen in one frame only. */
    public static synchronized void endFrame() {
        pressedKeys = 0;
        anyPressed = false;
        tapped = false;
    }

    /** Shows the buffer now. */
    public static void flush() {
        if (instance != null) {
            // serviceRepaints blocks until the pending paint has run, so the buffer is on screen
            // before the next frame is drawn into it.
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    public static void restoreScreen() {
        clearKeys();
        if (graphics != null) {
            graphics.reset();
        }
    }

    protected void paint(Graphics g) {
        int cw = getWidth();
        int ch = getHeight();
        // The whole canvas is cleared to black, then the buffer is drawn at its offset. For
        // example, a 176x208 buffer on a 240x320 canvas starts at (32, 56).
        g.setClip(0, 0, cw, ch);
        g.setColor(0);
        g.fillRect(0, 0, cw, ch);
        if (buffer != null) {
            g.drawImage(buffer, offsetX(), offsetY(), Graphics.TOP | Graphics.LEFT);
        }
        // Read once into a local because showStatusText may change the field from another thread
        // during paint.
        String text = statusText;
        if (text != null) {
            Font font = Font.getDefaultFont();
            int th = font.getHeight();
            g.setColor(statusBg);
            // The strip is 4 px taller than the font and centred vertically on the canvas.
            g.fillRect(0, (ch - th) / 2 - 2, cw, th + 4);
            g.setColor(statusColor);
            g.drawString(text, cw / 2, (ch - th) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private int offsetX() {
        return viewX >= 0 ? viewX : (getWidth() - width) / 2;
    }

    private int offsetY() {
        return viewY >= 0 ? viewY : (getHeight() - height) / 2;
    }

    /** One centred status line drawn by paint over the picture; null removes it. */
    public static void showStatusText(String text, int color, int bg) {
        statusText = text;
        statusColor = color;
        statusBg = bg;
    }

    public static boolean isCanvasShown() {
        return instance != null && instance.isShown();
    }

    // ---- keys ----

    /** The key bit for a key code, 0 for keys the game does not use. */
    private int keyBit(int code) {
        switch (code) {
            // Number keys share bits with the directions: 2 = up (1), 8 = down (2), 4 = left (8),
            // 6 = right (4), 5 = fire (256). pressed(1) is therefore true for either key.
            case KEY_NUM0: return 1024;
            case KEY_NUM1: return 128;
            case KEY_NUM2: return 1;
            case KEY_NUM3: return 16;
            case KEY_NUM4: return 8;
            case KEY_NUM5: return 256;
            case KEY_NUM6: return 4;
            case KEY_NUM7: return 64;
            case KEY_NUM8: return 2;
            case KEY_NUM9: return 32;
            // These two codes give the bits that confirmPressed and backPressed test alongside
            // fire.
            case -6: return 4096;
            case -7: return 8192;
        }
        int action;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key.
            // Such a key then maps to 0.
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 8;
            case RIGHT: return 4;
            case FIRE: return 256;
        }
        return 0;
    }

    protected void keyPressed(int code) {
        press(keyBit(code));
    }

    protected void keyRepeated(int code) {
        synchronized (Input.class) {
            if (inputEnabled) {
                // Platform repeats only keep the bit held and never count as a new press.
                // Auto-repeat comes from repeated() alone.
                heldKeys |= keyBit(code);
            }
        }
    }

    protected void keyReleased(int code) {
        synchronized (Input.class) {
            // Released even while input is disabled, so a key let go during that time does not
            // stay held.
            heldKeys &= ~keyBit(code);
        }
    }

    private static synchronized void press(int bit) {
        if (inputEnabled) {
            pendingKeys |= bit;
            heldKeys |= bit;
            heldFrames = 0;
            // Set even for a zero bit, so keys that keyBit does not map still count for
            // anyKeyPressed and skipPressed.
            anyPending = true;
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (Input.class) {
            if (inputEnabled) {
                tapPending = true;
                // Stored in logical screen coordinates, using the same offset that paint draws the
                // buffer at.
                tapX = x - offsetX();
                tapY = y - offsetY();
            }
        }
    }

    /** True if any key in mask went down this frame. */
    public static synchronized boolean pressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /** True while any key in mask is down. */
    public static synchronized boolean held(int mask) {
        return (heldKeys & mask) != 0;
    }

    /** Auto-repeat of a held key: after REPEAT_DELAY frames, every 2nd frame. */
    public static synchronized boolean repeated(int mask) {
        // heldFrames must exceed REPEAT_DELAY and be odd. With a delay of 4 it fires at heldFrames
        // 5, 7, 9 and so on.
        return (heldKeys & mask) != 0 && heldFrames > REPEAT_DELAY && (heldFrames & 1) == 1;
    }

    /** Any key, mapped or not, went down this frame. */
    public static synchronized boolean anyKeyPressed() {
        return anyPressed;
    }

    /** FIRE/5 or the left soft key. */
    public static boolean confirmPressed() {
        return pressed(256 | 4096);
    }

    /** The right soft key. */
    public static boolean backPressed() {
        return pressed(8192);
    }

    /** Any key or a tap this frame. */
    public static synchronized boolean skipPressed() {
        return anyPressed || tapped;
    }

    public static boolean isLeftSoftPressed() {
        return pressed(4096);
    }

    public static boolean isRightSoftPressed() {
        return pressed(8192);
    }

    /** A tap this frame inside the rectangle, in logical screen coordinates. */
    public static synchronized boolean isTapped(int x, int y, int w, int h) {
        // The right and bottom edges are excluded, so a tap at x + w misses.
        return tapped && tapX >= x && tapX < x + w && tapY >= y && tapY < y + h;
    }

    /** Forgets all pending, pressed and held keys and taps. */
    public static synchronized void clearKeys() {
        pendingKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
        heldFrames = 0;
        anyPending = false;
        anyPressed = false;
        tapPending = false;
        tapped = false;
    }

    /** While false, key and pointer events are ignored. */
    public static synchronized void setInputEnabled(boolean on) {
        inputEnabled = on;
    }

    // ---- pause ----

    protected void hideNotify() {
        setPaused(true);
    }

    protected void showNotify() {
        setPaused(false);
    }

    public static synchronized void setPaused(boolean on) {
        paused = on;
        if (on) {
            // The request is latched. showNotify clears paused but not pauseRequested, so even a
            // short hide is reported once.
            pauseRequested = true;
        }
    }

    public static synchronized boolean isPaused() {
        return paused;
    }

    /** True once after a pause was requested; the caller then waits while isPaused(). */
    public static synchronized boolean isPauseRequested() {
        // Read and cleared in one locked step, so two callers never both see the same request.
        boolean requested = pauseRequested;
        pauseRequested = false;
        return requested;
    }

    // ---- field overlays ----

    /** Field overlay after each scene frame; the soft keys need no labels on the field. */
    public static void drawFrame(Graphics2 g) {
    }

    /** A narration line on a dark strip centred at y, starting in color, with colour markup. */
    public static void drawLine(Graphics2 g, String text, int color, int textWidth, int y) {
        // Centred on the logical width, not on the canvas width.
        int x = (width - textWidth) / 2;
        int h = g.getFont().getLineHeight() + 4;
        // A black strip 4 px wider than the text on each side and 4 px taller than one line.
        g.fillRect(x - 4, y - h / 2, textWidth + 8, h, 0);
        g.setColor(color);
        TextUtil.drawColoredText(g, text, x, y, 6);
    }
}

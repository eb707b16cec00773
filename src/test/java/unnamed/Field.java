package unnamed;

/**
 * Drives the field of a game started with GameHost: actors of the current scene, the hero placed
 * on an actor, talks, choices, script variables. Uses Battles for reflection and the way into the
 * field (new game, intro clicked through).
 */
final class Field {

    /**
     * Number keys arrive as their character codes ('0' is 48), unlike the negative codes in
     * GameHost.
     */
    static final int KEY0 = '0', KEY7 = '7', KEY9 = '9';

    final GameHost h;
    final Battles b;

    Field(GameHost h) throws Exception {
        this.h = h;
        this.b = new Battles(h);
    }

    Object scene() throws Exception {
        return h.invoke("unnamed.Game", "getScene");
    }

    Object actor(int i) throws Exception {
        return Battles.call(scene(), "getActor", new Object[] {new Integer(i)});
    }

    int x(int actor) throws Exception {
        return Battles.getInt(actor(actor), "posX");
    }

    int y(int actor) throws Exception {
        return Battles.getInt(actor(actor), "posY");
    }

    int level() throws Exception {
        return ((Integer) h.get("unnamed.Game", "currentLevel")).intValue();
    }

    byte var(int i) throws Exception {
        return b.var(i);
    }

    /**
     * Writes into the game's own array. The value is cut to a byte, so 128 and up turn negative.
     */
    void setVar(int i, int value) throws Exception {
        ((byte[]) h.get("unnamed.Settings", "vars"))[i] = (byte) value;
    }

    /** Puts the hero at x, y (the camera follows). */
    void heroTo(int x, int y) throws Exception {
        Object hero = actor(0);
        Battles.put(hero, "posX", new Integer(x));
        Battles.put(hero, "posY", new Integer(y));
        // Two frames, so the game loop has used the new position before the caller reads state or
        // presses a key.
        h.waitFrames(2);
    }

    /**
     * The hero on actor i, then 5: waits until its script runs, then steps the hero 40 px up, off
     * it and out of sight of the monsters, which stand below the NPCs.
     */
    void talk(int i) throws Exception {
        heroTo(x(i), y(i));
        h.press(GameHost.FIRE);
        // Key 0 here means no keys are pressed, only frames run. This fails after 5 s with the
        // game stack.
        h.waitIn("Settings.applyMode", 5000, 0);
        // Same column, 40 px up: off the actor, so the script does not start again.
        heroTo(x(i), y(i) - 40);
    }

    /** Clicks through talk windows until the list of event 40 is up, then picks entry index. */
    void choose(int index) throws Exception {
        h.through("MenuScreen.selectFromList");
        for (int i = 0; i < index; i++)
            h.press(GameHost.DOWN);
        h.press(GameHost.FIRE);
        h.waitFrames(1);                          // the list has left its last frame
    }

    /** Clicks through talk windows until the yes/no box of event 22, then answers. */
    void answer(boolean yes) throws Exception {
        h.through("MenuScreen.confirm");
        h.press(yes ? GameHost.FIRE : GameHost.RIGHT_SOFT);
        h.waitFrames(1);
    }

    /**
     * Confirms whatever waits (talk windows, dialogs, results) until the field runs again; a
     * battle on the way is won with the free instant kill (up, 5) at the first command cross.
     */
    void finish() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!b.fieldIdle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not back in the field:\n" + h.stack());
            Object battle = b.battle();
            // The instant kill is sent only when all four conditions hold, so the up/5 pair never
            // lands in a battle menu. This check must come before the plain confirm below.
            if (battle != null && Battles.getInt(battle, "state") == 1 && Boolean.TRUE.equals(Battles.get(battle, "running"))
                    && h.in("BattleScreen.runBattleLoop") && !h.in("MenuScreen")) {
                h.press(GameHost.UP);
                h.press(GameHost.FIRE);
            } else if (battle != null || h.in("Settings.applyMode") || h.in("MenuScreen")) {
                h.press(GameHost.FIRE);
            } else {
                // Nothing waits for a key, so let one frame pass.
                h.waitFrames(1);
            }
        }
    }

    /** Key down (true) or up on the canvas, as the host sends it. */
    void key(int code, boolean down) throws Exception {
        // No frame waits, so the caller decides how long a key stays down.
        Battles.call(h.canvas, down ? "keyPressed" : "keyReleased", new Object[] {new Integer(code)});
    }

    /** A tap at logical screen coordinates (the canvas centres the 176x208 screen). */
    void tap(int x, int y) throws Exception {
        // A logical (x, y) becomes (x + dx, y + dy) on the canvas.
        int dy = ((Integer) Battles.call(h.canvas, "offsetY", new Object[0])).intValue();
        int dx = ((Integer) Battles.call(h.canvas, "offsetX", new Object[0])).intValue();
        h.tap(x + dx, y + dy);
    }

    /** Waits until the hero walks the field again (no script, menu or battle). */
    void idle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!b.fieldIdle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not in the field:\n" + h.stack());
            h.waitFrames(1);
        }
    }

    /** Waits, by the clock, until the game thread is in method or (gone false) has left it; for loops that count no frames. */
    void awaitClock(String method, boolean gone) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // With gone false this waits until method is entered; with gone true, until it is left.
        while (h.in(method) == gone) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError((gone ? "still in " : "not in ") + method + ":\n" + h.stack());
            // Sleeps instead of waiting for frames, because the frame count may stand still.
            Thread.sleep(20);
        }
    }

    /** Presses key until the field runs again (menus that slide in take keys only when open). */
    void leave(int key) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!b.fieldIdle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not back in the field:\n" + h.stack());
            // Pressed again on each pass, since a press sent before the menu is open is lost.
            h.press(key);
        }
    }

    /** Takes the exit of the current level (level 1: actor 12 to level 0, level 0: actor 10 to level 1). */
    void takeExit() throws Exception {
        int from = level();
        Object old = scene();
        // Only levels 0 and 1 are mapped; any other level uses actor 10.
        int exit = from == 1 ? 12 : 10;
        heroTo(x(exit), y(exit));
        long end = System.currentTimeMillis() + 20000;
        // All three must hold: a new scene object, a new level number, and the field idle again
        // after the fade.
        while (scene() == old || level() == from || !b.fieldIdle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("still in level " + from + ":\n" + h.stack());
            h.waitFrames(1);
        }
    }

    /** In the field of level n: a new game first if the title is up, then exits until there. */
    void toLevel(int n) throws Exception {
        if (scene() == null || h.in("MenuScreen.runMainMenu")) {
            b.newGameToField();
            heroTo(120, 216);            // off the intro trigger
        }
        // One exit moves one level, so this reaches n only between levels 0 and 1.
        if (level() != n)
            takeExit();
    }

    /** Runs frames until the game thread is in method, pressing nothing. */
    void await(String method) throws Exception {
        h.waitIn(method, 20000, 0);
    }
}

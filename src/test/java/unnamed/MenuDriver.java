package unnamed;

/**
 * Drives the menus of a game started with GameHost (tab menu, shop, dice): presses keys, waits
 * for notices to pass, reads MenuScreen/Mate/Hud statics. The screens' own loops keep their
 * choices in locals, so the menu cursor (Hud.cursorX/Y, set by each screen from its indexes),
 * MenuScreen.menuState and the inventory tables tell where the game is.
 */
final class MenuDriver {

    /**
     * BACK is the right soft key; it opens and closes the tab menu.
     */
    static final int UP = GameHost.UP, DOWN = GameHost.DOWN, LEFT = GameHost.LEFT, RIGHT = GameHost.RIGHT,
            FIRE = GameHost.FIRE, BACK = GameHost.RIGHT_SOFT;

    final GameHost h;
    final Battles b;

    MenuDriver(GameHost h, Battles b) {
        this.h = h;
        this.b = b;
    }

    void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++)
            h.press(codes[i]);
    }

    void key(int code, int times) throws Exception {
        for (int i = 0; i < times; i++)
            h.press(code);
    }

    /** Waits until no notice (MenuScreen.showMessage) is on screen. */
    void settle() throws Exception {
        // Two frames first, so a notice raised by the last key press has time to appear.
        h.waitFrames(2);
        long end = System.currentTimeMillis() + 20000;
        for (int clear = 0; clear < 2; ) {      // notices may follow each other
            if (System.currentTimeMillis() > end)
                throw new AssertionError("notice stays:\n" + h.stack());
            // Any sighting resets the count, so it takes two clear polls in a row, one frame
            // apart, within 20 s.
            clear = h.in("MenuScreen.showMessage") ? 0 : clear + 1;
            h.waitFrames(1);
        }
    }

    /** Polls the game stack until method shows up (a drawing call seen at least once). */
    boolean seen(String method) throws Exception {
        // This polls every millisecond for up to 5 s and returns false instead of failing.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (h.in(method))
                return true;
            Thread.sleep(1);
        }
        return false;
    }

    // ---------------------------------------------------------------- tab menu

    /** From the field: right soft opens the tab menu; waits until the tabs have slid in. */
    void openTabs() throws Exception {
        h.press(BACK);
        h.waitIn("MenuScreen.runStateMachine", 10000, 0);
        h.waitFor("unnamed.MenuScreen", "animateTabs", Boolean.FALSE, 10000, 0);
    }

    /** In the tab list: moves down to tab i and enters it. */
    void tab(int i) throws Exception {
        // Gives up after 8 DOWN presses, or as soon as the screen leaves the tab list.
        for (int n = 0; menuInt("tabIndex") != i; n++) {
            if (n == 8 || !h.in("MenuScreen.runStateMachine"))
                throw new AssertionError("not in the tab list:\n" + h.stack());
            h.press(DOWN);
        }
        h.press(FIRE);
        // Entering tab i sets menuState to i + 1.
        if (menuInt("menuState") != i + 1)
            throw new AssertionError("tab " + i + " not entered");
    }

    /** Back out of the tab list to the field. */
    void closeTabs() throws Exception {
        h.press(BACK);
        long end = System.currentTimeMillis() + 10000;
        while (!b.fieldIdle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("menu stays:\n" + h.stack());
            h.waitFrames(1);
        }
    }

    int menuInt(String field) throws Exception {
        // Read as Number, so the field may be of any numeric type.
        return ((Number) h.get("unnamed.MenuScreen", field)).intValue();
    }

    int cursorX() throws Exception {
        // The cursor statics are expected to be boxed as Integer.
        return ((Integer) h.get("unnamed.Hud", "cursorX")).intValue();
    }

    int cursorY() throws Exception {
        return ((Integer) h.get("unnamed.Hud", "cursorY")).intValue();
    }

    // ---------------------------------------------------------------- inventory

    int gold() throws Exception {
        return b.gold();
    }

    void setGold(int gold) throws Exception {
        h.set("unnamed.Mate", "gold", new Integer(gold));
    }

    /** Count of id in Mate's table ("medicines", "items", "stones", "scrolls"), 0 if absent. */
    int count(String table, int id) throws Exception {
        // Rows are {id, count}; one id may fill several rows, and their counts are summed.
        short[][] t = (short[][]) h.get("unnamed.Mate", table);
        int n = 0;
        for (int i = 0; i < t.length; i++)
            if (t[i][0] == id)
                n += t[i][1];
        return n;
    }

    /** Mate.addItem / addMedicine / addStone / addScroll (the game's own adders). */
    void give(String adder, int id, int n) throws Exception {
        // addItem takes an int count and the other adders a short; a count above the short range
        // wraps in the cast.
        Object count = adder.equals("addItem") ? (Object) new Integer(n) : (Object) new Short((short) n);
        Battles.call(h.cls("unnamed.Mate"), adder, new Object[] {new Short((short) id), count});
    }

    /** Ids of the list the screen shows (MenuScreen.listItems). */
    int[] listed() throws Exception {
        Object[] items = (Object[]) h.get("unnamed.MenuScreen", "listItems");
        int[] ids = new int[items.length];
        for (int i = 0; i < ids.length; i++)
            ids[i] = Battles.getInt(items[i], "id");
        return ids;
    }

    /** Adds mate id to the party the way event 23 does (party list and fighting flag). */
    void join(int mate) throws Exception {
        Battles.call(h.cls("unnamed.Game"), "addPartyMember", new Object[] {new Integer(mate)});
        // Marks the mate as fighting, as event 23 does.
        b.unlock(mate, true);
    }

    // ---------------------------------------------------------------- field

    Object hero() throws Exception {
        Object scene = h.invoke("unnamed.Game", "getScene");
        // Actor 0 of the scene is the hero.
        return ((Object[]) Battles.get(scene, "actors"))[0];
    }

    /** Waits until the field runs with no menu or script (a menu may still be closing). */
    void idle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!b.fieldIdle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not in the field:\n" + h.stack());
            h.waitFrames(1);
        }
    }

    /** Holds key until the hero's coordinate (posX or posY) passes target, or it stops moving. */
    void walk(int key, String axis, int target) throws Exception {
        idle();
        // The key is pressed directly rather than through h.press, so it stays down until the
        // release in finally.
        Battles.call(h.canvas, "keyPressed", new Object[] {new Integer(key)});
        try {
            // Starting at MIN_VALUE means the first reading never counts as standing still.
            int last = Integer.MIN_VALUE, still = 0;
            while (still < 10) {
                int v = Battles.getInt(hero(), axis);
                // UP and LEFT move the coordinate down, so the target is passed from above; DOWN
                // and RIGHT pass it from below.
                if (key == UP || key == LEFT ? v <= target : v >= target)
                    break;
                // Ten frames in a row without change count as blocked.
                still = v == last ? still + 1 : 0;
                last = v;
                h.waitFrames(1);
            }
        } finally {
            // Always released, even on failure, so no later step sees the key held.
            Battles.call(h.canvas, "keyReleased", new Object[] {new Integer(key)});
            h.waitFrames(2);
        }
    }

    /** In level 1's field, the hero onto actor i (5 村长, 6 商人) and 5: the NPC's list of choices opens. */
    void talkTo(int i) throws Exception {
        idle();
        Object npc = Battles.call(h.invoke("unnamed.Game", "getScene"), "getActor", new Object[] {new Integer(i)});
        // The hero is placed on the actor's own position instead of walking there.
        Battles.put(hero(), "posX", new Integer(Battles.getInt(npc, "posX")));
        Battles.put(hero(), "posY", new Integer(Battles.getInt(npc, "posY")));
        h.waitFrames(2);
        h.press(FIRE);
        h.through("MenuScreen.selectFromList");
        h.waitFrames(1);
    }

}

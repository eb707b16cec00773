package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drives battles of a game started with GameHost: reaches the field, starts battles, waits for a
 * hero's command cross, reads battle state. Game objects live in the MIDlet class loader, so
 * their members are reached by reflection.
 */
final class Battles {

    final GameHost h;
    final Dice dice = new Dice();

    Battles(GameHost h) throws Exception {
        this.h = h;
        // Every game roll goes through the Dice only if the game draws from this field.
        h.set("unnamed.XTools", "random", dice);
    }

    /**
     * The game's random source (XTools.random). Each XTools.randomInt call is answered by the
     * value set for its caller ("Class.method"), so randomInt(min, max) gives min + value for a
     * value in range. Unset callers get the plain roll: no dodge, no crit, 100 % spread, no drop,
     * no status, the first living hero as a monster's target.
     */
    static final class Dice extends Random {
        /**
         * Tests set rolls while the game thread draws them.
         */
        final Map<String, Integer> rolls = new ConcurrentHashMap<String, Integer>();

        Dice() {
            plain();
        }

        void plain() {
            rolls.clear();
            // 999 is never below 50, so monsters never miss.
            rolls.put("GameData.computeDamage", 999);         // monster dodge: 0-999 < 50 misses
            // 10 is assumed to give the 100 % middle of the 90 - 110 % spread (90 + 10).
            rolls.put("GameData.spread", 10);                 // 90-110 %
            rolls.put("BattleScreen.performHeroAttack", 1000);// hero crit: 0-1000 <= critBonus
            rolls.put("Mate.attack", 1000);                   // mate dodge: 0-1000 <= defenseBonus
            rolls.put("BattleScreen.performMonsterAttack", 100); // monster crit: 0-100 <= 20
            rolls.put("BattleScreen.resolveTurn", 0);         // monster skill chance and target pick
            rolls.put("BattleScreen.appendResult", 100);      // drop: 0-100 <= chance
            rolls.put("BattleScreen.applyActionEffects", 100);// status: 0-100 < 30
        }

        Dice set(String caller, int value) {
            rolls.put(caller, new Integer(value));
            return this;
        }

        /**
         * Only draws made inside a method named randomInt are answered. Any other use, or a caller
         * with no entry, gets 0.
         */
        public int nextInt() {
            StackTraceElement[] st = new Throwable().getStackTrace();
            // Stops one frame short so that st[i + 1], the caller of randomInt, exists.
            for (int i = 0; i < st.length - 1; i++) {
                if (st[i].getMethodName().equals("randomInt")) {
                    String c = st[i + 1].getClassName();
                    // The key is the simple class name plus the method, e.g. "Mate.attack", so
                    // overloads share one roll.
                    Integer v = rolls.get(c.substring(c.lastIndexOf('.') + 1) + "." + st[i + 1].getMethodName());
                    return v == null ? 0 : v.intValue();
                }
            }
            return 0;
        }
    }

    // ---------------------------------------------------------------- reflection

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int getInt(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void put(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class c, String name) throws Exception {
        // Walks up to the superclasses so that inherited fields are found as well. setAccessible
        // reaches private ones.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count on target (a Class for statics). */
    static Object call(Object target, String name, Object[] args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                // The first declared method with that name and count wins; parameter types are not
                // compared.
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    // A Class target means a static method, invoked on null.
                    return ms[i].invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    // ---------------------------------------------------------------- game state

    /** Mate i (Game.getMate). */
    Object mate(int i) throws Exception {
        return call(h.cls("unnamed.Game"), "getMate", new Object[] {new Integer(i)});
    }

    Object battle() throws Exception {
        return h.get("unnamed.BattleScreen", "instance");
    }

    Object hero(int slot) throws Exception {
        return ((Object[]) get(battle(), "heroes"))[slot];
    }

    Object monster(int slot) throws Exception {
        return ((Object[]) get(battle(), "monsters"))[slot];
    }

    int gold() throws Exception {
        return ((Integer) h.get("unnamed.Mate", "gold")).intValue();
    }

    byte var(int i) throws Exception {
        return ((byte[]) h.get("unnamed.Settings", "vars"))[i];
    }

    /** Count of medicine id in the inventory. */
    int medicine(int id) throws Exception {
        short[][] m = (short[][]) h.get("unnamed.Mate", "medicines");
        for (int i = 0; i < m.length; i++)
            if (m[i][0] == id)
                return m[i][1];
        return 0;
    }

    /** Mate i back at level 1 (no exp), HP and MP full: the numbers the tests count with. */
    Object levelOne(int i) throws Exception {
        Object m = mate(i);
        put(m, "dodge", new Short((short) 1));
        put(m, "exp", new Integer(0));
        // Recalculated before the fill, so HP and MP fill to the level-1 maxima.
        call(m, "recalcStats", new Object[0]);
        call(m, "fillVitals", new Object[0]);
        return m;
    }

    void unlock(int mate, boolean on) throws Exception {
        ((boolean[]) h.get("unnamed.Mate", "unlockFlags"))[mate] = on;
    }

    // ---------------------------------------------------------------- flow

    /** From the title: new game, the intro cutscene clicked through, the hero free in level 1. */
    void newGameToField() throws Exception {
        h.waitIn("MenuScreen.runMainMenu", 20000, 0);
        h.press(GameHost.FIRE);
        long end = System.currentTimeMillis() + 30000;
        // Keeps pressing 5 every 3 frames until vars[20] reads 1 and the field is idle, for at
        // most 30 s.
        while (var(20) != 1 || !fieldIdle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("intro did not end:\n" + h.stack());
            h.press(GameHost.FIRE);
            h.waitFrames(3);
        }
    }

    boolean fieldIdle() throws Exception {
        String s = h.stack();
        // No battle instance; the game thread is in Scene.render and not inside an event handler,
        // battle or menu.
        return battle() == null && s.indexOf("Scene.render\n") >= 0 && s.indexOf("handleEvent\n") < 0
                && s.indexOf("BattleScreen") < 0 && s.indexOf("MenuScreen") < 0;
    }

    /** Queues the field battle command (2) with (monster id, level) pairs; waits for the battle. */
    void startBattle(int[] pairs) throws Exception {
        if (!fieldIdle())
            throw new AssertionError("not in the field:\n" + h.stack());
        Object scene = h.invoke("unnamed.Game", "getScene");
        // Pairs are flat: id, level, id, level.
        call(scene, "enqueueCommandArray", new Object[] {new Integer(2), pairs});
        h.waitIn("BattleScreen.runBattleLoop", 10000, 0);
    }

    /** Waits for the command cross of the hero in that slot, any hero for -1 (battle state 1). */
    void awaitTurn(int slot) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Object b = battle();
            // the cross loop itself, not an animation (hero 0 walking back from a guard) before it
            if (b != null && getInt(b, "state") == 1 && (slot < 0 || getInt(b, "activeHeroIndex") == slot)
                    && h.stack().indexOf("Game.waitFrame\nBattleScreen.runBattleLoop\n") >= 0)
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no turn for hero " + slot + ":\n" + h.stack());
            h.waitFrames(1);
        }
    }

    /** Waits until the game thread is in method (no key pressed meanwhile). */
    void await(String method) throws Exception {
        h.waitIn(method, 20000, 0);
    }

    /** Waits until the game thread has left method. */
    void awaitGone(String method) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (h.in(method)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("still in " + method + ":\n" + h.stack());
            h.waitFrames(1);
        }
    }

    /** After the last blow: confirm the win dialog and the last frame, back to the field. */
    void leaveWonBattle() throws Exception {
        await("MenuScreen.showDialog");
        long end = System.currentTimeMillis() + 20000;
        while (!fieldIdle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not back in the field:\n" + h.stack());
            Object bt = battle();                  // won: the dialog, then the last frame waits for a key
            // Pressing only once running is false keeps keys from reaching the battle while it
            // still plays.
            if (bt != null && !Boolean.TRUE.equals(get(bt, "running")))
                h.press(GameHost.FIRE);
            else
                h.waitFrames(1);
        }
    }

    /** Ends the current battle with the free win of the instant kill (up, 5) at the next turn. */
    void winNow() throws Exception {
        awaitTurn(-1);
        h.press(GameHost.UP);
        h.press(GameHost.FIRE);
        leaveWonBattle();
    }
}

/*
 * Drives one game through the title menu's new game, then the field system menu's save, refused
 * save, load, help, music and quit, then continue from the title. The tests run in name order, and
 * each relies on what the one before left behind: the hero's level and position, slot 1 and the
 * captured records. Helpers wait for a named call stack before pressing, so each key lands on the
 * screen the test expects. The last test ends the first game, starts a second host, writes the
 * five captured records into its r3_rms and checks that continue restores the saved state before
 * any new game has created mates.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game (job 5), the field's system menu (left soft, jobs 29-31: save, load, help, music,
 * quit) and continue (job 6) on one game, then continue on a second game started with the first
 * one's r3_rms, before any new game. Level 1 (金陵城): hero start (120,168), exit actor 12 at the
 * top to level 0, where saving is refused. Menu entries: 0 save, 1 load, 2 help, 3 music, 4 quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuJobTest {

    /**
     * Patterns for waitIn and in, each pairing Game.waitFrame with one screen loop: the title
     * menu, the field system menu, the slot list and the field's scene render.
     */
    static final String MENU = "Game.waitFrame\nMenuScreen.runMainMenu", SYSTEM = "Game.waitFrame\nMenuScreen.runSystemMenu",
            SLOTS = "Game.waitFrame\nMenuScreen.saveGame", FIELD = "Game.waitFrame\nScene.render";
    /**
     * Shared by every test; h_ replaces it with the second host halfway through.
     */
    static GameHost h;
    /** The hero's position saved in slot 1; the first game's r3_rms records 1-5. */
    static int savedX, savedY;
    /**
     * Filled by g_ with records 1 to 5 of r3_rms and replayed into the second host's store by h_;
     * it stays null until g_ runs.
     */
    static byte[][] records;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHost.toMainMenu();
    }

    static void item(int i) throws Exception {
        // Six LEFT presses reach item 0 from any of the seven title items (0 to 6), and then i
        // RIGHT presses pick item i; item(1) is continue.
        h.waitIn(MENU, 10000, 0);
        for (int k = 0; k < 6; k++)
            h.press(GameHost.LEFT);
        for (int k = 0; k < i; k++)
            h.press(GameHost.RIGHT);
        h.press(GameHost.FIRE);
    }

    /** Opens the system menu from the field and selects entry i. */
    static void system(int i) throws Exception {
        // Left soft opens the system menu only from the idle field, so the wait comes first; the
        // DOWN count assumes the menu opens on entry 0 (save).
        h.waitIn(FIELD, 20000, 0);
        h.press(GameHost.LEFT_SOFT);
        h.waitIn(SYSTEM, 5000, 0);
        for (int k = 0; k < i; k++)
            h.press(GameHost.DOWN);
        h.press(GameHost.FIRE);
    }

    /** Picks save slot k in the slot list. */
    static void slot(int k) throws Exception {
        h.waitIn(SLOTS, 5000, 0);
        // Three UP presses bring the cursor to the top of the three-slot list from wherever it
        // was, and then k DOWN presses pick slot k; slot(0) maps to record 1 of r3_rms.
        for (int j = 0; j < 3; j++)
            h.press(GameHost.UP);
        for (int j = 0; j < k; j++)
            h.press(GameHost.DOWN);
        h.press(GameHost.FIRE);
    }

    static Object hero() throws Exception {
        // Null while the scene has no selected actor; field() keeps waiting in that case.
        return Battles.call(h.invoke("unnamed.Game", "getScene"), "getSelectedActor", new Object[0]);
    }

    static int level() throws Exception {
        return ((Integer) h.invoke("unnamed.Game", "getLevel")).intValue();
    }

    static short[] flags() throws Exception {
        // A live static array of the game, so writes to it change game state directly, which the
        // tests use to plant values.
        return (short[]) h.get("unnamed.Scene", "flags");
    }

    static byte[] vars() throws Exception {
        return (byte[]) h.get("unnamed.Settings", "vars");
    }

    /**
     * Opened without creating it, so it throws if r3_rms does not exist yet; the store is closed
     * in finally even when getRecord throws. Record ids start at 1.
     */
    static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("r3_rms", false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static boolean[] emptySlots() throws Exception {
        // True marks an empty slot, as {false, true, true} after the first save to slot 0 shows.
        return (boolean[]) h.invoke("unnamed.Game", "getRecordFlags");
    }

    /** Waits for the field of level n with the hero free to walk. */
    static void field(int n) throws Exception {
        // Polls one frame at a time for up to 20 s, and fails with the host's stack dump if level
        // n is not reached.
        long end = System.currentTimeMillis() + 20000;
        while (!h.in(FIELD) || level() != n || hero() == null)
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not in level " + n + ":\n" + h.stack());
            else
                h.waitFrames(1);
    }

    /** Saved state expected back: hero where saved, gold 4321, party {0, 1}, flag word 1 = 5, vars[33] = 2. */
    static void assertSavedState() throws Exception {
        // Gold 4321 is the overwriting save's value, not the 1234 of the first save that b_
        // cancelled over.
        field(1);
        assertEquals(savedX, Battles.getInt(hero(), "posX"));
        assertEquals(savedY, Battles.getInt(hero(), "posY"));
        assertEquals(new Integer(4321), h.get("unnamed.Mate", "gold"));
        assertArrayEquals(new byte[] { 0, 1 }, (byte[]) h.invoke("unnamed.Game", "getActiveIds"));
        assertTrue(((boolean[]) h.get("unnamed.Mate", "unlockFlags"))[1]);
        assertEquals(5, flags()[1]);
        assertEquals(2, vars()[33]);
    }

    @Test
    public void a_newGameResetsAndEntersLevelOne() throws Exception {
        // Non-default values are planted before the new game so the asserts below show that it
        // resets them to 3000 gold, flag word 0, vars[33] 0 and only member 0 unlocked.
        h.set("unnamed.Mate", "gold", new Integer(5));
        flags()[1] = 7;
        vars()[33] = 3;
        ((boolean[]) h.get("unnamed.Mate", "unlockFlags"))[1] = true;
        item(0);
        long end = System.currentTimeMillis() + 30000;
        // The field with vars[20] at 1 marks the end of the intro; fire every three frames clicks
        // through it, with a 30 s limit.
        while (vars()[20] != 1 || !h.in(FIELD)) {       // the intro cutscene, clicked through
            if (System.currentTimeMillis() > end)
                throw new AssertionError("intro did not end:\n" + h.stack());
            h.press(GameHost.FIRE);
            h.waitFrames(3);
        }
        assertEquals(1, level());
        // State 1 while playing; the quit test sees 0 back at the title.
        assertEquals(new Integer(1), h.get("unnamed.Game", "state"));
        assertEquals(new Integer(3000), h.get("unnamed.Mate", "gold"));
        assertArrayEquals(new byte[] { 0 }, (byte[]) h.invoke("unnamed.Game", "getActiveIds"));
        boolean[] unlocked = (boolean[]) h.get("unnamed.Mate", "unlockFlags");
        assertTrue(unlocked[0]);
        assertFalse(unlocked[1]);
        assertEquals(0, flags()[1]);
        assertEquals(0, vars()[33]);
    }

    @Test
    public void b_saveWritesSlotAndSummaryAndAsksBeforeOverwriting() throws Exception {
        field(1);
        h.hold(GameHost.DOWN, 4);
        // Planted after the walk so the save captures them; gold 1234 is what the first record
        // holds.
        h.set("unnamed.Mate", "gold", new Integer(1234));
        h.set("unnamed.Game", "activeIds", new byte[] { 0, 1 });
        ((boolean[]) h.get("unnamed.Mate", "unlockFlags"))[1] = true;
        flags()[1] = 5;
        vars()[33] = 2;
        system(0);
        slot(0);
        h.waitIn("MenuScreen.showMessage", 5000, 0);
        h.waitIn(SLOTS, 5000, 0);
        assertArrayEquals(new boolean[] { false, true, true }, emptySlots());
        String[][] summary = (String[][]) h.invoke("unnamed.Game", "loadRankings");
        // Row 0 holds a yyyy.MM.dd HH:mm time stamp and the level name; an unused slot shows 暂无存档.
        assertTrue(summary[0][0], summary[0][0].matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
        assertEquals("金陵城", summary[0][1]);
        assertEquals("暂无存档", summary[1][0]);
        byte[] first = record(1);

        // A different gold makes the overwriting save's bytes differ from first, so the unchanged
        // record after cancel and the changed one after confirm can both be told apart.
        h.set("unnamed.Mate", "gold", new Integer(4321));
        slot(0);
        h.waitIn("MenuScreen.confirm", 5000, 0);
        h.press(GameHost.RIGHT_SOFT);                      // 取消: slot 1 kept
        h.waitIn(SLOTS, 5000, 0);
        assertArrayEquals(first, record(1));
        slot(0);
        h.waitIn("MenuScreen.confirm", 5000, 0);
        h.press(GameHost.FIRE);                            // 确定: overwritten
        h.waitIn("MenuScreen.showMessage", 5000, 0);
        h.waitIn(SLOTS, 5000, 0);
        assertFalse(java.util.Arrays.equals(first, record(1)));
        // Read after saving; nothing moves the hero while the menus are open, so these equal the
        // saved position.
        savedX = Battles.getInt(hero(), "posX");
        savedY = Battles.getInt(hero(), "posY");
        assertTrue("walked down", savedY > 168);
        // The first right soft leaves the slot list, the second leaves the system menu for the
        // field.
        h.press(GameHost.RIGHT_SOFT);
        h.waitIn(SYSTEM, 5000, 0);
        h.press(GameHost.RIGHT_SOFT);
    }

    @Test
    public void c_saveRefusedOnMapZero() throws Exception {
        field(1);
        long end = System.currentTimeMillis() + 20000;
        // Each four-frame hold of UP walks toward the exit actor at the top of level 1 until the
        // level becomes 0, for up to 20 s.
        while (level() != 0)                               // up the path to the exit
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no exit:\n" + h.stack());
            else
                h.hold(GameHost.UP, 4);
        field(0);
        // The refused save must leave record 1 and the slot flags exactly as they were.
        byte[] saved = record(1);
        system(0);
        h.waitIn("MenuScreen.showMessage", 5000, 0);       // 该张地图不能存档
        assertFalse(h.in("MenuScreen.saveGame"));
        h.waitIn(SYSTEM, 5000, 0);
        assertArrayEquals(saved, record(1));
        assertArrayEquals(new boolean[] { false, true, true }, emptySlots());
        h.press(GameHost.RIGHT_SOFT);
    }

    @Test
    public void d_loadRestoresLevelPositionPartyGoldAndFlags() throws Exception {
        field(0);
        // The hero stands on level 0, where c_ left him; these values differ from the saved ones
        // so that the load visibly restores them.
        h.set("unnamed.Mate", "gold", new Integer(1));
        h.set("unnamed.Game", "activeIds", new byte[] { 0 });
        flags()[1] = 0;
        vars()[33] = 0;
        system(1);
        // Slot 2 is empty: the list stays open, checked after three frames give the game time to
        // react.
        slot(1);                                           // empty: nothing happens
        h.waitFrames(3);
        assertTrue(h.in("MenuScreen.saveGame"));
        // Loading slot 0 returns the game to level 1 at the saved position.
        slot(0);
        assertSavedState();
    }

    @Test
    public void e_helpAndMusicFromTheField() throws Exception {
        system(2);
        // The help text runs on top of the system menu; two right soft presses leave the help,
        // then the system menu.
        h.waitIn("Game.waitFrame\nMenuScreen.showScrollText\nMenuScreen.runSystemMenu", 5000, 0);
        h.press(GameHost.RIGHT_SOFT);
        h.waitIn(SYSTEM, 5000, 0);
        h.press(GameHost.RIGHT_SOFT);
        // Music is off here, so the fire on the confirm turns it on: mute becomes TRUE and level
        // 1's track, levelMusic[1] + 1, starts.
        assertEquals(Boolean.FALSE, h.get("unnamed.XTools", "mute"));
        system(3);
        h.waitIn("MenuScreen.confirm", 5000, 0);           // 是否开启音乐
        h.press(GameHost.FIRE);
        h.waitIn(SYSTEM, 5000, 0);
        assertEquals(Boolean.TRUE, h.get("unnamed.XTools", "mute"));
        int track = ((short[]) h.get("unnamed.Constants", "levelMusic"))[1] + 1;
        assertEquals(new Integer(track), h.get("unnamed.XTools", "currentSoundId"));
        h.press(GameHost.RIGHT_SOFT);
    }

    @Test
    public void f_quitReturnsToTheTitle() throws Exception {
        // Quit from the field: state 0 and no scene mean the title.
        system(4);
        h.waitIn("MenuScreen.confirm", 5000, 0);           // 是否退出游戏？
        h.press(GameHost.FIRE);
        h.waitIn(MENU, 10000, 0);
        assertEquals(new Integer(0), h.get("unnamed.Game", "state"));
        assertNull(h.invoke("unnamed.Game", "getScene"));
    }

    @Test
    public void g_continueLoadsTheSavedSlot() throws Exception {
        // Gold 1 means the 4321 checked later can come only from the loaded slot.
        h.set("unnamed.Mate", "gold", new Integer(1));
        item(1);
        slot(0);
        assertSavedState();
        // Records 1 to 5 are captured; getRecord throws if any of them is missing.
        records = new byte[5][];
        for (int i = 0; i < 5; i++)
            records[i] = record(i + 1);
    }

    @Test
    public void h_continueBeforeAnyNewGameWithASavedSlot() throws Exception {
        // Quits to the title; item 5 (more games) then ends this game's thread, so the test joins
        // the thread instead of waiting for a screen.
        system(4);                                         // the first game ends: title, more games
        h.waitIn("MenuScreen.confirm", 5000, 0);
        h.press(GameHost.FIRE);
        h.waitIn(MENU, 10000, 0);
        // Read before the press, while the MIDlet's game field is still set.
        Thread worker = (Thread) Battles.get(h.get("com.jalsatix.midlet.XMIDlet", "game"), "worker");
        for (int k = 0; k < 5; k++)
            h.press(GameHost.RIGHT);
        h.pressUncounted(GameHost.FIRE);
        worker.join(10000);
        assertFalse(worker.isAlive());

        // The records are added while the logos screen waits for the music answer, before loading
        // reads r3_rms.
        h = GameHost.start();                              // a second one, its r3_rms as the first left it
        h.waitIn("GameScreen.showLogos", 10000, 0);
        RecordStore rs = RecordStore.openRecordStore("r3_rms", true);
        for (int i = 0; i < records.length; i++)
            rs.addRecord(records[i], 0, records[i].length);
        rs.closeRecordStore();
        h.press(GameHost.RIGHT_SOFT);
        // Passes FIRE where other waits pass 0; the intro on the way is one that fire skips.
        h.waitIn("MenuScreen.runMainMenu", 60000, GameHost.FIRE);
        // No mates yet shows that no new game ran on this host, so continue must rebuild
        // everything from the slot.
        assertNull("no game started yet", h.get("unnamed.Game", "mates"));
        item(1);
        slot(0);
        assertSavedState();
    }
}

/*
 * Runs the title menu on one host with music answered yes, then uses a second host to test exit.
 * Tests run in name order and share h and log, which collects every message the logger receives,
 * so the more-games and exit tests can check whether the URL line was printed. Helpers reach a
 * title item with six LEFT and then i RIGHT presses. The ending tests join the game thread and
 * check that Game.running is false and that the MIDlet's game field was cleared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Start-up with music on, then the title menu jobs 7-11 on one game (help, about, music, exit "否",
 * continue with no save, more games, which ends it), and exit "是" on a second game. Items (left to
 * right): 0 new game, 1 continue, 2 help, 3 about, 4 music, 5 more games, 6 exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuJobTest {

    /**
     * The address that more games must print and exit must not.
     */
    static final String URL = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";
    static final String MENU = "Game.waitFrame\nMenuScreen.runMainMenu";

    /** What the game printed ("[URL] = ..." from UrlLauncher.openUrl): MicroEmulator logs a MIDlet's System.out. */
    static final List<String> log = new CopyOnWriteArrayList<String>();
    static GameHost h;

    @BeforeClass
    public static void logs() {
        // Added once, before any host starts, so it serves both hosts; each test that checks the
        // log clears it first.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                log.add(String.valueOf(e.getMessage()));
            }
        });
    }

    /** Moves the title cursor to item i. */
    static void to(int i) throws Exception {
        h.waitIn(MENU, 10000, 0);
        // Six LEFT presses reach item 0 from any of items 0 to 6.
        for (int k = 0; k < 6; k++)
            h.press(GameHost.LEFT);
        for (int k = 0; k < i; k++)
            h.press(GameHost.RIGHT);
    }

    /** Selects title item i. */
    static void item(int i) throws Exception {
        to(i);
        h.press(GameHost.FIRE);
    }

    /** The game thread of the current game (UrlLauncher.worker). */
    static Thread worker() throws Exception {
        // The field is read reflectively from the launcher's runtime class; the read must happen
        // before the game ends, since the MIDlet's game field is null afterwards.
        Object launcher = h.get("com.jalsatix.midlet.XMIDlet", "game");
        java.lang.reflect.Field f = launcher.getClass().getDeclaredField("worker");
        f.setAccessible(true);
        return (Thread) f.get(launcher);
    }

    static void gameEnded(Thread worker) throws Exception {
        // Waits up to 10 s for the thread, then checks that the game stopped running and that
        // destroyApp cleared the field.
        worker.join(10000);
        assertFalse("game thread ended", worker.isAlive());
        assertEquals(Boolean.FALSE, h.get("unnamed.Game", "running"));
        assertNull("destroyApp ran", h.get("com.jalsatix.midlet.XMIDlet", "game"));
    }

    @Test
    public void a_musicYesThenLogosLoadingIntroAndTitleMusic() throws Exception {
        h = GameHost.start();
        h.waitIn("GameScreen.showLogos", 10000, 0);
        // Left soft answers yes, which sets mute TRUE.
        h.press(GameHost.LEFT_SOFT);
        assertEquals(Boolean.TRUE, h.get("unnamed.XTools", "mute"));
        h.waitIn("Game.playIntro", 20000, 0);
        // Loading has filled the strings and created r3_rms, and all three record flags are true,
        // meaning empty.
        assertTrue("data loaded", ((String[]) h.get("unnamed.Game", "strings")).length > 0);
        assertTrue("r3_rms made with three empty slots",
                Arrays.equals(new boolean[] { true, true, true }, (boolean[]) h.invoke("unnamed.Game", "getRecordFlags")));
        h.press(GameHost.FIRE);
        h.waitIn(MENU, 20000, 0);
        // A player and sound id 0 mean the title track is playing.
        assertNotNull("title track 0 started", h.get("unnamed.XTools", "player"));
        assertEquals(new Integer(0), h.get("unnamed.XTools", "currentSoundId"));
    }

    @Test
    public void b_continueWithoutSaveOffersNoSlot() throws Exception {
        item(1);
        h.waitIn("MenuScreen.saveGame", 5000, 0);
        // Fire and down on each of the three empty slots never leaves the list; right soft then
        // returns to the title with state 0 and no scene.
        for (int k = 0; k < 3; k++) {
            h.press(GameHost.FIRE);
            h.press(GameHost.DOWN);
        }
        assertTrue("still choosing", h.in("MenuScreen.saveGame"));
        h.press(GameHost.RIGHT_SOFT);
        h.waitIn(MENU, 5000, 0);
        assertEquals(new Integer(0), h.get("unnamed.Game", "state"));
        assertNull(h.invoke("unnamed.Game", "getScene"));
    }

    @Test
    public void c_helpScrollsAndKeySequenceSwapsInBuildInfo() throws Exception {
        item(2);
        h.waitIn("MenuScreen.showScrollText", 5000, 0);
        // Screen snapshot; five UP presses are more than the three DOWN, so the text comes back to
        // its top.
        int[] top = h.pixels();
        h.hold(GameHost.DOWN, 3);
        assertFalse("scrolled", Arrays.equals(top, h.pixels()));
        h.hold(GameHost.UP, 5);
        assertTrue("back at the top", Arrays.equals(top, h.pixels()));
        // This key sequence makes the screen show build information instead of the help; the five
        // UP presses that follow bring it to its top for the comparison.
        int[] seq = { GameHost.UP, GameHost.UP, GameHost.DOWN, GameHost.DOWN, GameHost.LEFT, GameHost.RIGHT, GameHost.LEFT, GameHost.RIGHT };
        for (int k = 0; k < seq.length; k++)
            h.press(seq[k]);
        h.hold(GameHost.UP, 5);
        assertFalse("build information at the top instead of the help", Arrays.equals(top, h.pixels()));
        h.press(GameHost.RIGHT_SOFT);
        h.waitIn(MENU, 5000, 0);
    }

    @Test
    public void d_aboutShowsAppInfoAndBack() throws Exception {
        item(2);
        h.waitIn("MenuScreen.showScrollText", 5000, 0);
        // The help's pixels are the reference, since about uses the same scroll-text screen.
        int[] help = h.pixels();
        h.press(GameHost.RIGHT_SOFT);
        item(3);
        h.waitIn("MenuScreen.showScrollText", 5000, 0);
        assertFalse("about text, not help", Arrays.equals(help, h.pixels()));
        h.press(GameHost.RIGHT_SOFT);
        h.waitIn(MENU, 5000, 0);
    }

    @Test
    public void e_musicSettingTurnsMusicOffAndOn() throws Exception {
        // With music on, fire turns it off (mute FALSE, no player), a right soft cancel keeps it
        // off, and a second fire turns it on with track 0, since no scene is loaded.
        item(4);
        h.waitIn("MenuScreen.confirm", 5000, 0);
        h.press(GameHost.FIRE);
        h.waitIn(MENU, 5000, 0);
        assertEquals(Boolean.FALSE, h.get("unnamed.XTools", "mute"));
        assertNull("stopped", h.get("unnamed.XTools", "player"));
        item(4);
        h.waitIn("MenuScreen.confirm", 5000, 0);
        h.press(GameHost.RIGHT_SOFT);
        h.waitIn(MENU, 5000, 0);
        assertEquals("cancel keeps it off", Boolean.FALSE, h.get("unnamed.XTools", "mute"));
        item(4);
        h.waitIn("MenuScreen.confirm", 5000, 0);
        h.press(GameHost.FIRE);
        h.waitIn(MENU, 5000, 0);
        assertEquals(Boolean.TRUE, h.get("unnamed.XTools", "mute"));
        assertNotNull("track 0 again (no scene)", h.get("unnamed.XTools", "player"));
        assertEquals(new Integer(0), h.get("unnamed.XTools", "currentSoundId"));
    }

    @Test
    public void f_exitAnsweredNoStaysOnTitle() throws Exception {
        item(6);
        // The exit prompt runs inside GameScreen.isResizable; right soft answers 否.
        h.waitIn("GameScreen.isResizable", 5000, 0);
        h.press(GameHost.RIGHT_SOFT);
        h.waitIn(MENU, 5000, 0);
        assertEquals(Boolean.TRUE, h.get("unnamed.Game", "running"));
    }

    @Test
    public void g_moreGamesRequestsTheUrlAndEndsTheGame() throws Exception {
        log.clear();
        Thread worker = worker();
        to(5);
        // Fire on more games ends the game thread, so the test joins the thread rather than
        // waiting for a screen.
        h.pressUncounted(GameHost.FIRE);
        gameEnded(worker);
        assertTrue(log.toString(), log.contains("[URL] = " + URL));
    }

    @Test
    public void h_exitAnsweredYesShowsLastScreenThenEnds() throws Exception {
        // A second host, since g_ ended the first game.
        h = GameHost.toMainMenu();
        log.clear();
        item(6);
        h.waitIn("GameScreen.isResizable", 5000, 0);
        // 是 moves to the last screen, still inside isResizable; its right soft 退出 then ends the
        // game without printing the URL.
        h.press(GameHost.LEFT_SOFT);
        h.waitFrames(3);
        assertTrue("/last.png with 确定/退出", h.in("GameScreen.isResizable"));
        Thread worker = worker();
        h.pressUncounted(GameHost.RIGHT_SOFT);
        gameEnded(worker);
        assertFalse("退出 opens no URL", log.contains("[URL] = " + URL));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The dice game (job 43, event 41 from the 商人's list) and the achievements it leads to (job 54,
 * event 48 from the 村长's list at story stage 2). The die is set through the game's random
 * source: MenuScreen.rollDice draws the face index (0 = face 1), MenuScreen.runGamble the 5 %
 * crystal roll. Stakes go in 100 at a time; the gamble menu cursor is at (118, 43 + 15 n), a
 * betting table's at (70 + 90 col, 80 + 62 row).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DiceJobTest {

    /**
     * Key codes come from MenuDriver.
     */
    static final int UP = MenuDriver.UP, DOWN = MenuDriver.DOWN, LEFT = MenuDriver.LEFT, RIGHT = MenuDriver.RIGHT,
            FIRE = MenuDriver.FIRE, BACK = MenuDriver.BACK;

    static GameHost h;
    static Battles b;
    static MenuDriver m;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHost.toMainMenu();
        b = new Battles(h);
        m = new MenuDriver(h, b);
        b.newGameToField();
        m.talkTo(6);
        m.keys(new int[] {DOWN, FIRE});                   // 掷骰子
        // All tests share this session. job43 starts inside the gamble menu this opens.
        h.waitIn("MenuScreen.runGamble", 5000, 0);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /** Rolls with the table's 买定离手 already pressed: stops the die, waits for the result. */
    static void roll() throws Exception {
        h.waitIn("MenuScreen.rollDice", 5000, 0);
        // The die can be stopped after 12 frames; two more frames give a margin.
        h.waitFrames(14);                                  // "按5键停" after 12 frames
        h.press(FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (h.in("MenuScreen.rollDice")) {
            assertTrue(System.currentTimeMillis() < end);
            h.waitFrames(1);
        }
        m.settle();
    }

    static int luck() throws Exception {
        return ((Integer) h.get("unnamed.Mate", "luckLevel")).intValue();
    }

    @Test
    public void job43_bigSmallOddEvenNumbersRulesAndExit() throws Exception {
        // 比大小: 1000 on small, face 1: paid 2000, a win of 1000 raises luck; crystal roll 4 < 5
        b.dice.set("MenuScreen.rollDice", 0).set("MenuScreen.runGamble", 4);
        h.press(FIRE);
        // Ten stakes of 100 = 1000, taken from 3000.
        m.key(FIRE, 10);
        assertEquals(2000, m.gold());
        m.keys(new int[] {DOWN, FIRE});
        roll();
        // 2000 + 2000 paid.
        assertEquals(4000, m.gold());
        // A win of 1000 raises luck to 1; job54 relies on it.
        assertEquals(1, luck());
        // A crystal roll of 4 < 5 grants one stone 197.
        assertEquals(1, m.count("stones", 197));
        h.press(BACK);
        // 43 = 43 + 15 x 0, the first menu row.
        assertEquals(43, m.cursorY());

        // 比单双: 100 on odd, face 3: a win of 100 pays no crystal even on a roll of 0
        b.dice.set("MenuScreen.rollDice", 2).set("MenuScreen.runGamble", 0);
        m.keys(new int[] {DOWN, FIRE, FIRE, DOWN, FIRE});
        roll();
        // 4000 - 100 + 200.
        assertEquals(4100, m.gold());
        assertEquals(1, m.count("stones", 197));
        h.press(BACK);

        // 比数字: 100 on face 6 and 100 on face 1, face 6: paid 600
        b.dice.set("MenuScreen.rollDice", 5);
        m.keys(new int[] {DOWN, FIRE, FIRE, RIGHT, DOWN, DOWN, FIRE});
        // Two stakes of 100 on faces 6 and 1: 4100 - 200.
        assertEquals(3900, m.gold());
        m.keys(new int[] {DOWN, LEFT, FIRE});
        roll();
        // 600 paid on face 6; the face-1 stake is lost.
        assertEquals(4500, m.gold());
        h.press(BACK);

        // 规则说明, then 离开: back in the field
        m.keys(new int[] {DOWN, FIRE});
        assertTrue(h.in("MenuScreen.showDiceRules"));
        m.keys(new int[] {BACK, DOWN, FIRE});
        long end = System.currentTimeMillis() + 10000;
        while (!b.fieldIdle()) {
            assertTrue(System.currentTimeMillis() < end);
            h.waitFrames(1);
        }
    }

    @Test
    public void job43a_backingOutOrRebettingRefundsStakesNotRolled() throws Exception {
        m.talkTo(6);
        m.keys(new int[] {DOWN, FIRE});
        h.waitIn("MenuScreen.runGamble", 5000, 0);
        int gold = m.gold();
        m.keys(new int[] {FIRE, FIRE, FIRE, RIGHT, FIRE});  // 比大小: small 200, big 100
        assertEquals(gold - 300, m.gold());
        h.press(BACK);
        assertEquals(gold, m.gold());
        // x 118 is the gamble menu, so BACK left the table.
        assertEquals(118, m.cursorX());

        m.keys(new int[] {DOWN, FIRE, FIRE, FIRE});          // 比单双: odd 200, then 重新下注
        assertEquals(gold - 200, m.gold());
        m.keys(new int[] {DOWN, RIGHT, FIRE});
        assertEquals(gold, m.gold());
        m.keys(new int[] {LEFT, FIRE});                      // 买定离手 with nothing staked
        // 买定离手 with no stakes does not start the die.
        m.settle();
        assertFalse(h.in("MenuScreen.rollDice"));

        m.keys(new int[] {BACK, DOWN, FIRE, FIRE, DOWN, FIRE});   // 比数字: faces 1 and 2
        assertEquals(gold - 200, m.gold());
        h.press(BACK);
        assertEquals(gold, m.gold());
    }

    @Test
    public void job54_achievementsAwardedOnceFromTheVillageChief() throws Exception {
        // The live array, so the checks see awards as they happen.
        boolean[][] got = (boolean[][]) h.get("unnamed.Mate", "achievements");
        m.keys(new int[] {DOWN, DOWN, FIRE});                // 离开 the dice
        m.setGold(5000);
        ((byte[]) h.get("unnamed.Settings", "vars"))[0] = 2;    // the story past the first fight
        // The second visit must leave the same flags: awards are given once.
        for (int visit = 0; visit < 2; visit++) {
            m.talkTo(5);                                     // the 村长
            m.keys(new int[] {DOWN, FIRE});                  // 查看成就
            h.waitIn("MenuScreen.checkAchievements", 5000, 0);
            m.idle();
            assertTrue(got[1][0]);                           // 好运 (luck 1)
            assertTrue(got[3][0]);                           // 小阔少 (5000 gold)
            // Only the first tier of 小阔少 is reached at 5000 gold.
            assertFalse(got[3][1]);
            assertFalse(got[0][0]);
        }
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Shop jobs 41-42 on one game: the 商人 of level 1 (event 33 [0, 1]: shop table 0, full price,
 * sales at half), then the shop behind the battle command "down" (shop 0 at twice the price).
 * A new game has 3000 gold, 熏肉炒饭 183 x3 (300) and 牛鞭汤 187; 金疮药 181 costs 50, 小还魂丹
 * 192 500, 青锋剑 1 300.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopJobTest {

    /**
     * The tests run in name order on one game. Each one starts from the gold and stock the
     * previous one left: 2300 gold and 11 金疮药 after job41.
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
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void job41_merchantSellsWithTheQuantityWheelAndBuysBackAtHalf() throws Exception {
        m.talkTo(6);
        h.press(FIRE);                                   // 买卖物品
        h.waitIn("MenuScreen.runBuySell", 5000, 0);
        m.keys(new int[] {FIRE, FIRE});                  // 买东西, 物品 tab
        assertTrue(h.in("MenuScreen.runTradeGrid"));
        m.keys(new int[] {FIRE, UP, LEFT, UP, FIRE});    // 金疮药: ones 1, tens 1
        m.settle();
        // 11 金疮药 at 50 each: 3000 - 550 = 2450.
        assertEquals(3000 - 11 * 50, m.gold());
        assertEquals(11, m.count("medicines", 181));

        m.keys(new int[] {BACK, RIGHT, FIRE, FIRE, UP, FIRE});   // 装备 tab: 青锋剑
        m.settle();
        assertEquals(2450 - 300, m.gold());
        assertEquals(1, m.count("items", 1));

        m.keys(new int[] {BACK, BACK, DOWN, FIRE, FIRE});        // 卖东西, 物品 tab
        assertTrue(h.in("MenuScreen.runTradeGrid"));
        // Items sell back at half price, so one 熏肉炒饭 pays 150.
        m.keys(new int[] {FIRE, UP, FIRE});               // one 熏肉炒饭 at 300 / 2
        m.settle();
        assertEquals(2150 + 150, m.gold());
        assertEquals(2, m.count("medicines", 183));

        m.keys(new int[] {BACK, BACK, BACK});
        // Waits up to 10 s for the field to go idle so the next test starts from the field. A
        // timeout fails here rather than later.
        long end = System.currentTimeMillis() + 10000;
        while (!b.fieldIdle()) {
            assertTrue(System.currentTimeMillis() < end);
            h.waitFrames(1);
        }
    }

    @Test
    public void job41a_shortOfMoneyOrOfGoodsNothingChanges() throws Exception {
        m.talkTo(6);
        h.press(FIRE);
        h.waitIn("MenuScreen.runBuySell", 5000, 0);
        // nine 小还魂丹 cost 4500 of 2300: 金钱不足
        m.keys(new int[] {FIRE, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, DOWN, FIRE});
        assertTrue(h.in("MenuScreen.showMessage"));
        m.settle();
        assertEquals(2300, m.gold());
        assertEquals(0, m.count("medicines", 192));
        // selling 19 金疮药 of 11 (the tens wheel allows 1x): 出售失败
        m.keys(new int[] {BACK, BACK, DOWN, FIRE, FIRE, RIGHT, RIGHT, FIRE});
        // Nine UPs on the ones wheel and one on the tens wheel make 19, more than the 11 held.
        m.key(UP, 9);
        m.keys(new int[] {LEFT, UP, FIRE});
        assertTrue(h.in("MenuScreen.showMessage"));
        m.settle();
        assertEquals(2300, m.gold());
        assertEquals(11, m.count("medicines", 181));
        m.keys(new int[] {BACK, BACK, BACK});
    }

    @Test
    public void job42_battleShopSellsAtTwiceThePrice() throws Exception {
        // The same idle wait, since the battle can only start from an idle field.
        long end = System.currentTimeMillis() + 10000;
        while (!b.fieldIdle()) {
            assertTrue(System.currentTimeMillis() < end);
            h.waitFrames(1);
        }
        b.startBattle(new int[] {1, 1});
        b.awaitTurn(0);
        m.keys(new int[] {DOWN, FIRE});                  // 商
        assertTrue(h.in("MenuScreen.runItemShop"));
        // The battle shop charges twice the price, so each 金疮药 costs 100.
        m.keys(new int[] {FIRE, UP, UP, FIRE});          // two 金疮药 at 100
        m.settle();
        // 2 x 100 comes off 2300, and 11 + 2 = 13 are held.
        assertEquals(2300 - 200, m.gold());
        assertEquals(13, m.count("medicines", 181));

        // 50 gold is below the price of one, so the buy must leave both gold and stock unchanged.
        m.setGold(50);                                   // one costs 100 now
        m.keys(new int[] {FIRE, UP, FIRE});
        m.settle();
        assertEquals(50, m.gold());
        assertEquals(13, m.count("medicines", 181));
        m.keys(new int[] {BACK, UP});                    // the command cross, cursor back to the centre
        b.winNow();
    }
}

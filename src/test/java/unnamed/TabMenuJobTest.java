package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tab menu jobs 33-40 on one game, in order: right soft in the field, then each tab with keys.
 * The party is 张子龙 and 吴佩儿 (added as event 23 adds), and its goods are handed over first.
 * Prices (item.dat): 金疮药 181 50, 青锋剑 1 300, 武器晶石 179 500; 布衣 93 -> 布衣+1 94 at 68 %
 * per 防具晶石 180, 94 -> 95 at 56 %; 青锋剑+5 (6) is the end of its chain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TabMenuJobTest {

    static final int UP = MenuDriver.UP, DOWN = MenuDriver.DOWN, LEFT = MenuDriver.LEFT, RIGHT = MenuDriver.RIGHT,
            FIRE = MenuDriver.FIRE, BACK = MenuDriver.BACK;

    /**
     * Shared by every test: each job starts on the screen and with the goods the previous one
     * left, so the methods run in name order (job36a after job36, before job37).
     */
    static GameHost h;
    static Battles b;
    static MenuDriver m;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHost.toMainMenu();
        b = new Battles(h);
        m = new MenuDriver(h, b);
        b.newGameToField();
        m.join(1);
        m.give("addMedicine", 181, 5);      // medicines: 183 x3, 187 x1, 181 x5
        m.give("addItem", 24, 1);           // items: 柳叶刀 (吴佩儿 only), 青锋剑 (张子龙 only), 布衣, 青锋剑+5
        m.give("addItem", 1, 1);
        m.give("addItem", 93, 1);
        m.give("addItem", 6, 1);
        m.give("addScroll", 153, 1);
        m.give("addStone", 180, 11);        // stones: 179 x2, 180 x13
        // Gives 张子龙 a second skill, so job 37 can step his skill list down to index 1.
        Battles.call(b.mate(0), "learnSkill", new Object[] {new Short((short) 4)});   // 破军斩
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    static Object mate(int i) throws Exception {
        return b.mate(i);
    }

    static short[] slots(int mate) throws Exception {
        return (short[]) Battles.get(mate(mate), "equipSlots");
    }

    @Test
    public void job33_statusShowsEachPartyMember() throws Exception {
        m.openTabs();
        m.tab(0);
        assertEquals(30, m.cursorX());                   // portrait cursor on 张子龙
        assertTrue(m.seen("Ui.drawMateStatus"));
        h.press(RIGHT);
        assertEquals(72, m.cursorX());                   // 吴佩儿
        h.press(RIGHT);
        assertEquals(30, m.cursorX());                   // wraps
        h.press(BACK);
        assertEquals(0, m.menuInt("menuState"));
    }

    @Test
    public void job34_itemsUseSellEquipViewAndSellMaterials() throws Exception {
        m.tab(1);
        // Lowered first so using 金疮药 shows as a rise to 130.
        Battles.put(mate(1), "hp", new Integer(50));
        // items: 金疮药 is the third cell; use it on 吴佩儿 (second in the pick list)
        m.keys(new int[] {FIRE, RIGHT, RIGHT, FIRE, FIRE});
        assertTrue(h.in("MenuScreen.selectCharacter"));
        m.keys(new int[] {DOWN, FIRE});
        m.settle();
        assertEquals(130, Battles.getInt(mate(1), "hp"));
        assertEquals(4, m.count("medicines", 181));
        // sell three at a quarter of the price: 50 / 4 x 3
        int gold = m.gold();
        // Integer division: 50 / 4 is 12, times 3 is 36, not 37.
        m.keys(new int[] {FIRE, DOWN, FIRE, UP, UP, UP, FIRE});
        m.settle();
        assertEquals(gold + 36, m.gold());
        // 4 held, 3 sold.
        assertEquals(1, m.count("medicines", 181));
        h.press(BACK);

        // equipment: 柳叶刀 is refused for 张子龙, taken by 吴佩儿 (left picks the next member)
        m.keys(new int[] {RIGHT, FIRE});
        assertTrue(h.in("MenuScreen.runEquipmentBag"));
        // The order in which start() handed them over; the key paths below count cells in this
        // order.
        assertArrayEquals(new int[] {24, 1, 93, 6}, m.listed());
        m.keys(new int[] {FIRE, FIRE, FIRE});
        m.settle();
        // 柳叶刀 is refused, so 吴佩儿's slot stays empty and the bag keeps it.
        assertEquals(0, slots(1)[1]);
        assertEquals(1, m.count("items", 24));
        m.keys(new int[] {FIRE, FIRE, LEFT, FIRE});
        m.settle();
        assertEquals(24, slots(1)[1]);
        assertEquals(0, m.count("items", 24));
        // sell 青锋剑, now first: 300 / 4
        gold = m.gold();
        m.keys(new int[] {FIRE, DOWN, FIRE, UP, FIRE});
        m.settle();
        assertEquals(gold + 75, m.gold());
        assertEquals(0, m.count("items", 1));
        h.press(BACK);

        // key items: view only
        m.keys(new int[] {RIGHT, FIRE, FIRE});
        assertTrue(h.in("MenuScreen.runKeyItemBag"));
        assertArrayEquals(new int[] {153}, m.listed());
        h.press(BACK);

        // materials: sell one 武器晶石 for 500 / 4
        gold = m.gold();
        m.keys(new int[] {RIGHT, FIRE, FIRE, UP, FIRE});
        m.settle();
        assertEquals(gold + 125, m.gold());
        assertEquals(1, m.count("stones", 179));
        m.keys(new int[] {BACK, BACK});
        assertEquals(0, m.menuInt("menuState"));
    }

    @Test
    public void job35_equipmentEquipsFromTheSlotListAndUnequips() throws Exception {
        Object zilong = mate(0);
        int maxHp = Battles.getInt(zilong, "maxHp");
        m.tab(2);
        m.keys(new int[] {DOWN, FIRE, FIRE});            // 护甲 slot, 装备
        assertArrayEquals(new int[] {93}, m.listed());   // armour only
        h.press(FIRE);
        m.settle();
        assertEquals(93, slots(0)[2]);
        assertEquals(maxHp + 20, Battles.getInt(zilong, "maxHp"));
        assertTrue(m.seen("Ui.drawDescription"));       // the bonus line under the slots

        m.keys(new int[] {FIRE, DOWN, FIRE});            // 卸下
        m.settle();
        assertEquals(0, slots(0)[2]);
        // Unequipping puts 布衣 back in the bag.
        assertEquals(1, m.count("items", 93));
        assertEquals(maxHp, Battles.getInt(zilong, "maxHp"));
        h.press(BACK);
    }

    @Test
    public void job36_strengthenComparesThenForgesWithNormalAndSuperCrystals() throws Exception {
        m.tab(3);
        // 6 comes before 93 here, so RIGHT reaches 布衣 and, in job36a, LEFT reaches 青锋剑+5.
        assertArrayEquals(new int[] {6, 93}, m.listed());
        m.keys(new int[] {RIGHT, FIRE, FIRE});           // 布衣: 查看变化
        assertTrue(h.in("MenuScreen.showComparison"));
        h.press(FIRE);
        // A forge succeeds when the roll is below rate times crystals; 68 is the first roll that
        // would fail.
        b.dice.set("MenuScreen.runEnhance", 67);          // 67 < 68 x 1
        m.keys(new int[] {DOWN, FIRE, UP, FIRE});          // 普通玄晶 (180), one
        m.settle();
        assertTrue(h.in("MenuScreen.showComparison"));          // the comparison after a success
        h.press(FIRE);
        assertEquals(0, m.count("items", 93));
        assertEquals(1, m.count("items", 94));
        // 13 held, one spent.
        assertEquals(12, m.count("stones", 180));
        // Counts successful forges only; job36a checks it stays 2 after a failure.
        assertEquals(1, ((Integer) h.get("unnamed.Mate", "forgeCount")).intValue());

        m.give("addStone", 197, 1);
        b.dice.set("MenuScreen.runEnhance", 49);          // 49 < 50 x 1
        m.keys(new int[] {RIGHT, FIRE, DOWN, DOWN, FIRE, UP, FIRE});
        m.settle();
        h.press(FIRE);
        assertEquals(1, m.count("items", 95));
        assertEquals(0, m.count("stones", 197));
        assertEquals(2, ((Integer) h.get("unnamed.Mate", "forgeCount")).intValue());
    }

    @Test
    public void job36a_failedForgeSpendsTheCrystalsAndMaxLevelOrMoreThanOwnedIsRefused() throws Exception {
        // 布衣+2 (95) -> 96 at 44 %: a roll of 44 fails, the crystal is gone, the item stays
        b.dice.set("MenuScreen.runEnhance", 44);
        m.keys(new int[] {RIGHT, FIRE, DOWN, FIRE, UP, FIRE});
        m.settle();
        assertEquals(1, m.count("items", 95));
        // The failed forge still took one: 12 becomes 11.
        assertEquals(11, m.count("stones", 180));
        assertEquals(2, ((Integer) h.get("unnamed.Mate", "forgeCount")).intValue());

        // 19 typed with 11 owned (the tens wheel allows 1x): refused, nothing spent
        b.dice.set("MenuScreen.runEnhance", 0);
        m.keys(new int[] {RIGHT, FIRE, DOWN, FIRE});
        // Nine UPs set the units to 9; LEFT then moves to the tens, where one UP gives 19.
        m.key(UP, 9);
        m.keys(new int[] {LEFT, UP, FIRE});
        m.settle();
        // Refused: the count entry stays open.
        assertTrue(h.in("MenuScreen.runEnhance"));
        h.press(BACK);
        assertEquals(1, m.count("items", 95));
        assertEquals(11, m.count("stones", 180));

        // 青锋剑+5 ends its chain: no options
        m.keys(new int[] {LEFT, FIRE});
        // A message in place of the crystal choice.
        assertTrue(h.in("MenuScreen.showMessage"));
        m.settle();
        assertFalse(h.in("MenuScreen.showComparison"));
        assertEquals(1, m.count("items", 6));
        h.press(BACK);
        assertEquals(0, m.menuInt("menuState"));
    }

    @Test
    public void job37_skillsListPerMember() throws Exception {
        m.tab(4);
        assertEquals(30, m.cursorX());
        h.press(DOWN);
        assertEquals(1, m.menuInt("windowIndex"));       // 张子龙: 普通攻击, 破军斩
        h.press(RIGHT);
        // Moving to the next member restarts the list at index 0.
        assertEquals(72, m.cursorX());                   // 吴佩儿's list, from its top
        assertEquals(0, m.menuInt("windowIndex"));
        h.press(BACK);
        assertEquals(0, m.menuInt("menuState"));
    }

    @Test
    public void job38_titlesEquipAndRemove() throws Exception {
        boolean[][] earned = (boolean[][]) h.get("unnamed.Mate", "achievements");
        // Group 3, first title; the RIGHT presses below pick group index 3.
        earned[3][0] = true;                              // 小有积蓄 (173)
        m.tab(5);
        m.key(RIGHT, 3);                                  // group 财富
        m.keys(new int[] {FIRE, FIRE, DOWN, FIRE});       // 装备 on 吴佩儿
        m.settle();
        assertEquals(173, slots(1)[0]);
        m.keys(new int[] {FIRE, FIRE});                   // again: already worn, nobody asked
        m.settle();
        // A title already worn asks for no member.
        assertFalse(h.in("MenuScreen.selectCharacter"));
        m.keys(new int[] {DOWN, FIRE, FIRE});             // 174 is not earned
        m.settle();
        assertFalse(h.in("MenuScreen.selectCharacter"));
        m.keys(new int[] {UP, FIRE, DOWN, FIRE});         // 卸下 173
        m.settle();
        assertEquals(0, slots(1)[0]);
        h.press(BACK);
    }

    @Test
    public void job39_questsCurrentListAndMap() throws Exception {
        ((byte[]) h.get("unnamed.Settings", "vars"))[9] = 1;   // side quest 0 taken
        m.tab(6);
        assertEquals(67, m.cursorX());                    // 当前任务
        assertTrue(m.seen("Ui.drawQuest"));
        h.press(RIGHT);
        assertEquals(155, m.cursorX());                   // 任务列表
        assertTrue(m.seen("Ui.drawQuestList"));
        h.press(FIRE);                                    // 5: the map
        assertTrue(m.seen("Ui.drawMiniMap"));
        h.press(BACK);
        assertTrue(m.seen("Ui.drawQuestList"));
        h.press(BACK);
        assertEquals(0, m.menuInt("menuState"));
    }

    @Test
    public void job40_teamTogglesWhoFightsButKeepsOne() throws Exception {
        boolean[] fights = (boolean[]) h.get("unnamed.Mate", "unlockFlags");
        m.tab(7);
        h.press(FIRE);                                    // 张子龙 rests
        assertFalse(fights[0]);
        m.keys(new int[] {DOWN, FIRE});                   // 吴佩儿 is the last one: refused
        m.settle();
        // Refusing keeps at least one member fighting.
        assertTrue(fights[1]);
        m.keys(new int[] {UP, FIRE});
        // A resting member can be switched back in.
        assertTrue(fights[0]);
        h.press(BACK);
        m.closeTabs();
    }
}

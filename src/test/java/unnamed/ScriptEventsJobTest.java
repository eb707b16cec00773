package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Script event jobs 21-28 on one game: the NPC scripts of tools/gen_resources.py run by talking
 * (key 5), which queues command 3 -> Settings.applyMode -> LevelScene.handleEvent. Level 1: 村长
 * actor 5 (script 1, by vars[0]), 商人 6 (script 2), 教头 7 (script 3, by vars[9]), 说书人 8
 * (script 4); level 0: 艺人 5 (script 5) at (120,152) with the effect actor 7 and campfire 6.
 * Other helpers test the battles, menus, shop and dice: here they are only opened and left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptEventsJobTest {

    /**
     * Actor ids are per level: JUGGLER on level 0 and ELDER on level 1 are both actor 5.
     */
    static final int ELDER = 5, MERCHANT = 6, TRAINER = 7, STORY = 8, JUGGLER = 5;

    static GameHost h;
    static Field f;

    /**
     * A single game serves every test; tests run in name order, and each one moves to its level
     * first.
     */
    @BeforeClass
    public static void start() throws Exception {
        h = GameHost.toMainMenu();
        f = new Field(h);
        f.toLevel(1);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /** Runs frames until the condition holds. */
    static void until(String what, Callable<Boolean> c) throws Exception {
        // This fails after 20 s and shows the game stack.
        long end = System.currentTimeMillis() + 20000;
        while (!c.call().booleanValue()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(what + ":\n" + h.stack());
            h.waitFrames(1);
        }
    }

    static int sceneInt(String field) throws Exception {
        return Battles.getInt(f.scene(), field);
    }

    static boolean enabled(int actor) throws Exception {
        return ((Boolean) Battles.get(f.actor(actor), "enable")).booleanValue();
    }

    static Object mate(int i) throws Exception {
        return f.b.mate(i);
    }

    static int mateInt(int i, String field) throws Exception {
        return Battles.getInt(mate(i), field);
    }

    static boolean inParty(int mate) throws Exception {
        // The party ids are bytes; the game's mate ids fit in a byte.
        byte[] ids = (byte[]) h.get("unnamed.Game", "activeIds");
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == mate)
                return true;
        return false;
    }

    static boolean unlocked(int mate) throws Exception {
        return ((boolean[]) h.get("unnamed.Mate", "unlockFlags"))[mate];
    }

    /**
     * Unlike MenuDriver.count, this returns the first matching row only.
     */
    static int count(String table, int id) throws Exception {
        short[][] t = (short[][]) h.get("unnamed.Mate", table);
        for (int i = 0; i < t.length; i++)
            if (t[i][0] == id)
                return t[i][1];
        return 0;
    }

    /** The pixel at x, y of the frame just shown (the game waits 300 ms per frame meanwhile). */
    static int pixel(int x, int y) throws Exception {
        // Frames are slowed so the buffer is read before the next frame overdraws it.
        h.set("unnamed.Game", "frameDelay", new Integer(300));
        try {
            h.waitFrames(2);
            int[] rgb = new int[1];
            Battles.call(h.get("unnamed.Input", "buffer"), "getRGB", new Object[] {rgb, new Integer(0), new Integer(1),
                    new Integer(x), new Integer(y), new Integer(1), new Integer(1)});
            return rgb[0] & 0xFFFFFF;
        } finally {
            // Always set back to 5, even if the read fails, so later waits stay fast.
            h.set("unnamed.Game", "frameDelay", new Integer(5));
        }
    }

    @Test
    public void job21_letterboxSceneModesAndCameraStageTheScene() throws Exception {
        f.toLevel(1);
        f.heroTo(f.x(13), f.y(13));               // intro trigger: letterbox, caption, bubble, talk, letterbox out
        f.setVar(20, 0);
        f.await("MenuScreen.showTextWindowFull");
        // The bars are 176 / 6 = 29 rows high, with integer division.
        assertEquals(176 / 6, sceneInt("letterboxHeight"));
        // Row 2 lies inside the top bar, so the pixel is black.
        assertEquals(0, pixel(20, 2));            // the bars show in the script's own frames
        f.finish();
        assertEquals(0, sceneInt("letterboxHeight"));

        f.talk(STORY);
        f.choose(3);                              // 风云变色: 17 44 36 6 5(shake) 1 5(rain) 1 5(normal) 18 3 15
        f.await("MenuScreen.showTextWindowAnim"); // 44: talk window on black
        h.press(GameHost.FIRE);
        h.press(GameHost.FIRE);
        until("shaking", () -> sceneInt("mode") == 3);
        until("rain", () -> sceneInt("mode") == 5);
        f.await("LevelScene.waitForInput");
        // The script ends by setting the mode back to normal.
        assertEquals(0, sceneInt("mode"));
        assertEquals(0, sceneInt("letterboxHeight"));
        f.finish();

        f.toLevel(0);
        f.talk(JUGGLER);
        f.choose(3);                              // 随我走走: ... 7 focus on him, 10 scroll to (0,0), 1 wait, 7 hero, 10
        until("camera at the top left", () -> sceneInt("camX") == 3 && sceneInt("camY") == 3);
        f.finish();
        // The camera centres on the hero: x minus half the 176-pixel width.
        assertEquals(f.x(0) - 88, sceneInt("camX"));
    }

    @Test
    public void job22_actorsTeleportAppearHideWalkAndFollowAPlannedPath() throws Exception {
        f.toLevel(0);
        f.talk(JUGGLER);
        f.choose(0);                              // 移形换影: 30 to (72,152), 8, 16 wait, 30 back
        f.await("LevelScene.waitForInput");
        assertEquals(72, f.x(JUGGLER));
        h.press(GameHost.FIRE);
        f.finish();
        assertEquals(120, f.x(JUGGLER));
        assertEquals(152, f.y(JUGGLER));

        f.talk(JUGGLER);
        f.choose(1);                              // 烟火表演: 13 39 9 13 46 14(campfire) 1 13(campfire back)
        until("campfire hidden", () -> !enabled(6));
        f.finish();
        assertFalse(enabled(7));                  // played once, then hidden
        assertTrue(enabled(6));
        assertEquals(168, f.x(6));
        assertEquals(104, f.y(6));

        f.talk(JUGGLER);
        f.choose(3);                              // 随我走走: 11 walk down 48 px at 4, 12 wait, 11 back
        until("walking down", () -> Battles.getInt(f.actor(JUGGLER), "destY") == 152 + 48);
        f.finish();
        // The juggler walks at 4 pixels per step, so it may stop up to 4 px from 152.
        assertTrue(Math.abs(f.y(JUGGLER) - 152) <= 4); // walkTo stops within one step of the target

        f.talk(JUGGLER);
        f.choose(4);                              // 穿街走巷: 42 plan to tile (4,12), 43 run; 42 back to (7,9), 43
        f.await("LevelScene.runPlannedMoves");
        Object plans = Battles.get(f.scene(), "pathList");
        assertEquals(1, ((Integer) Battles.call(plans, "size", new Object[0])).intValue());
        int[][] path = (int[][]) Battles.call(plans, "get", new Object[] {new Integer(0)});
        assertEquals(4, path[path.length - 1][0]);
        assertEquals(12, path[path.length - 1][1]);
        // The next plan is a new array, ends at (7,9), and starts one tile from (4,12), so it was
        // made at the goal.
        until("the plan back, made at the goal", () -> {      // each plan runs once, then the next is made
            int[][] p = (int[][]) Battles.call(plans, "get", new Object[] {new Integer(0)});
            return h.in("LevelScene.runPlannedMoves") && p != path && p[p.length - 1][0] == 7 && p[p.length - 1][1] == 9
                    && Math.abs(p[0][0] - 4) + Math.abs(p[0][1] - 12) == 1;
        });
        f.finish();
        // Tiles are 16 px, so dividing by 16 gives the tile.
        assertEquals(7, f.x(JUGGLER) / 16);       // back on its tile (event 11 left it 4 px low)
        assertEquals(9, f.y(JUGGLER) / 16);
    }

    @Test
    public void job23_textWindowsPrologueTutorialAndPictureOpenAndReturn() throws Exception {
        f.toLevel(1);
        String[] shows = {"LevelScene.showTutorialImages", "LevelScene.showTutorial", "MenuScreen.showLevelGrid"};
        // Choice i opens shows[i].
        for (int i = 0; i < shows.length; i++) {  // 47 prologue, 55 tutorial, 45 picture
            f.talk(STORY);                        // 2: talk window with portrait
            f.choose(i);
            f.await(shows[i]);
            f.finish();
        }
        f.talk(STORY);
        f.choose(4);                              // 大结局, declined: no ending
        f.answer(false);
        f.finish();
        assertEquals(1, f.level());
    }

    /**
     * The z makes this test sort after the other job23 test, because the ending returns to the
     * title.
     */
    @Test
    public void job23_zEndingScrollsItsTextThenReturnsToTheTitle() throws Exception {
        f.toLevel(1);
        f.talk(STORY);
        f.choose(5);                              // 番外篇: yes -> 21
        f.answer(true);
        f.await("LevelScene.showMessage");
        f.await("MenuScreen.runMainMenu");
        // Game.state 0 is the title menu.
        assertEquals(0, ((Integer) h.get("unnamed.Game", "state")).intValue());
    }

    @Test
    public void job24_theElderTakesTheBranchOfTheStoryVarAndChoicesWriteVars() throws Exception {
        f.toLevel(1);
        f.setVar(0, 0);
        f.talk(ELDER);
        f.answer(false);                          // 22 no: the stage stays
        f.finish();
        assertEquals(0, f.var(0));
        // vars[21] holds 0 after a no.
        assertEquals(0, f.var(21));               // the yes/no result
        f.talk(ELDER);
        f.answer(true);                           // 22 yes: the stage-0 branch ends with SET vars[0]=1, vars[33]=1
        f.finish();
        assertEquals(1, f.var(0));
        assertEquals(1, f.var(33));
        f.talk(ELDER);                            // now the stage-1 branch: another question
        f.answer(false);
        f.finish();
        assertEquals(1, f.var(0));

        f.setVar(0, 2);
        f.talk(ELDER);
        f.choose(3);                              // 谈谈同伴: 50 choice gated by affection (min 0)
        h.through("MenuScreen.selectAffection");
        h.press(GameHost.DOWN);
        h.press(GameHost.FIRE);
        f.finish();
        assertEquals(1, f.var(26));

        f.toLevel(0);
        // The random draw made from handleEvent is fixed at 42, so event 4 writes a known value
        // into vars[23].
        f.b.dice.set("LevelScene.handleEvent", 42);
        f.talk(JUGGLER);
        f.choose(5);                              // 鼓乐齐鸣: 52 track, 4 random, 37 nothing, 38 gate
        f.finish();
        assertEquals(42, f.var(23));
        assertEquals(1, f.var(24));               // 38 with GameScreen: always 1
    }

    @Test
    public void job25_mateJoinsFollowsAndLeavesAndTheTrainerRaisesTheHero() throws Exception {
        f.toLevel(1);
        f.setVar(0, 0);
        f.talk(ELDER);
        f.answer(true);                           // 23 吴佩儿 joins, 27 skills
        f.finish();
        assertTrue(unlocked(1));
        assertTrue(inParty(1));
        assertTrue(((Boolean) Battles.call(mate(1), "hasSkill", new Object[] {new Integer(5)})).booleanValue());
        Object follower = ((Object[]) Battles.get(f.scene(), "actorSlots"))[1];
        assertTrue(Battles.get(follower, "leader") == f.actor(0));
        // The hero moves down for 6 frames; a smaller posY shows the follower trailing behind.
        h.hold(GameHost.DOWN, 6);
        assertTrue(Battles.getInt(follower, "posY") < f.y(0)); // trails behind

        f.setVar(0, 2);
        f.talk(ELDER);
        f.choose(2);                              // 队伍调整 -> 请桂岚入队: 23
        f.choose(0);
        f.finish();
        assertTrue(inParty(3));
        f.talk(ELDER);
        f.choose(2);                              // 队伍调整 -> 让桂岚离队: 24
        f.choose(1);
        f.finish();
        assertFalse(inParty(3));
        assertFalse(unlocked(3));

        Battles.put(mate(0), "hp", new Integer(1));
        f.talk(ELDER);
        f.choose(0);                              // 休息一下: 28 heals mate 0
        f.finish();
        assertEquals(mateInt(0, "maxHp"), mateInt(0, "hp"));

        f.setVar(9, 2);
        int exp = mateInt(0, "exp"), level = mateInt(0, "dodge");
        f.talk(TRAINER);
        f.choose(0);                              // 26 exp (dialog)
        f.finish();
        assertTrue(mateInt(0, "exp") != exp || mateInt(0, "dodge") > level);
        f.talk(TRAINER);
        f.choose(1);                              // 27 skills 12, 13
        f.finish();
        assertTrue(((Boolean) Battles.call(mate(0), "hasSkill", new Object[] {new Integer(13)})).booleanValue());
        f.talk(TRAINER);
        f.choose(2);                              // 51 level 5, 31 setSelected(0)
        f.finish();
        assertTrue(mateInt(0, "dodge") >= 5);
        f.talk(TRAINER);
        f.choose(3);                              // 54 stats screen; back leaves
        f.await("MenuScreen.runEquipSlots");
        h.press(GameHost.RIGHT_SOFT);
        f.finish();
        f.talk(TRAINER);
        f.choose(4);                              // 53 equipment check: not all slots filled
        f.finish();
        assertEquals(0, f.var(24));
    }

    @Test
    public void job26_itemsGoldAndTheQuestReward() throws Exception {
        f.toLevel(1);
        f.setVar(0, 0);
        int medicine = count("medicines", 181), crystals = count("stones", 180);
        f.talk(ELDER);
        f.answer(true);                           // 25: 金疮药 x5, equipment, a scroll, crystals
        f.finish();
        assertEquals(medicine + 5, count("medicines", 181));
        assertEquals(crystals + 2, count("stones", 180));
        assertTrue(count("items", 19) > 0);
        assertTrue(count("scrolls", 153) > 0);

        f.talk(MERCHANT);
        f.choose(3);                              // 金疮药换晶石: 49 count, 34 one 金疮药 away, 25 one crystal
        f.finish();
        assertEquals(medicine + 4, count("medicines", 181));
        assertEquals(crystals + 3, count("stones", 180));
        // With every medicine row removed, no 金疮药 is left to count.
        h.set("unnamed.Mate", "medicines", new short[0][]); // no 金疮药 at all: 49 gives -1
        f.talk(MERCHANT);
        f.choose(3);
        f.finish();
        assertEquals(-1, f.var(25));
        assertEquals(crystals + 3, count("stones", 180)); // no trade

        h.set("unnamed.Mate", "gold", new Integer(150));
        f.talk(MERCHANT);
        f.choose(2);                              // 打听消息: 29 pays 100
        f.finish();
        // 150 - 100 = 50, and vars[24] = 1 marks the payment.
        assertEquals(50, f.b.gold());
        assertEquals(1, f.var(24));
        f.talk(MERCHANT);
        f.choose(2);                              // 50 left: refused, gold kept
        f.finish();
        assertEquals(50, f.b.gold());
        // With only 50 gold the merchant refuses, and vars[24] goes back to 0.
        assertEquals(0, f.var(24));

        f.setVar(0, 1);                           // stage 1: yes -> 32 battle, win -> 35 reward, 脱脱 joins
        f.talk(ELDER);
        f.answer(true);
        h.through("BattleScreen.runBattleLoop");
        assertEquals(2, ((Object[]) Battles.get(f.b.battle(), "monsters")).length);
        f.finish();
        assertEquals(1, f.var(22));
        assertEquals(2, f.var(0));
        // 50 gold was left before the battle, so more than 150 means both the battle and the quest
        // paid out.
        assertTrue(f.b.gold() > 50 + 100);        // battle gold plus the quest's
        assertTrue(inParty(2));
    }

    @Test
    public void job27_levelChangeShopDiceAchievementsAndTheErrorScreen() throws Exception {
        f.toLevel(1);
        f.talk(MERCHANT);
        f.choose(0);                              // 33 shop
        f.await("MenuScreen.runBuySell");
        h.press(GameHost.RIGHT_SOFT);
        f.idle();
        f.talk(MERCHANT);
        f.choose(1);                              // 41 dice
        f.await("MenuScreen.runGamble");
        h.press(GameHost.RIGHT_SOFT);
        f.idle();
        f.setVar(0, 2);
        f.talk(ELDER);
        f.choose(1);                              // 48 achievements
        f.await("MenuScreen.checkAchievements");
        f.finish();

        // These are the live script tables; script 4 is swapped in place and must be put back in
        // finally, or later tests would run the changed script.
        byte[][] ops = (byte[][]) h.get("unnamed.Settings", "ops");
        short[][][] args = (short[][][]) h.get("unnamed.Settings", "args");
        byte[] story = ops[4];
        short[][] storyArgs = args[4];
        ops[4] = new byte[] {56, 100};            // an op no one implements, then SET vars[24] = 7
        args[4] = new short[][] {{}, {24, 7}};
        try {
            f.heroTo(f.x(STORY), f.y(STORY));
            f.key(GameHost.FIRE, true);           // the error screen runs its own loop: no frames counted
            f.awaitClock("XTools.showError", false);
            f.key(GameHost.FIRE, false);
            f.key(GameHost.LEFT_SOFT, true);      // it waits for the left soft key
            f.awaitClock("XTools.showError", true);
            f.key(GameHost.LEFT_SOFT, false);
            // Stepping off the storyteller lets the field go idle again.
            f.heroTo(120, 216);
            f.idle();
            assertEquals(7, f.var(24));           // and the script goes on
        } finally {
            ops[4] = story;
            args[4] = storyArgs;
        }

        f.toLevel(0);
        f.talk(JUGGLER);
        f.choose(6);                              // 回城: 19 -> level 1, actor 0
        f.finish();
        // The level change happens over several frames; wait until both the level and the scene
        // index are 1.
        until("level 1", () -> f.level() == 1 && ((Integer) Battles.call(f.scene(), "getIndex", new Object[0])).intValue() == 1);
        f.idle();
        assertEquals(120, f.x(0));
        assertEquals(168, f.y(0));
    }

    @Test
    public void job28_softKeysQueueTheSystemAndTabMenus() throws Exception {
        f.toLevel(1);
        f.heroTo(120, 216);
        // The left soft key queues command 0, the system menu; the right soft key queues command
        // 1, the tab menu.
        h.press(GameHost.LEFT_SOFT);              // command 0
        f.await("MenuScreen.runSystemMenu");
        f.leave(GameHost.RIGHT_SOFT);
        h.press(GameHost.RIGHT_SOFT);             // command 1
        f.await("MenuScreen.runStateMachine");
        f.leave(GameHost.RIGHT_SOFT);
    }
}

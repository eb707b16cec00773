package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Field jobs 12-20 and 55 on one game, from a new game in level 1 (金陵城). Each test brings the
 * hero where it needs him. Levels (tools/gen_resources.py): 16x21 tiles of 16 px with a blocked
 * border; level 1: hero start (120,168) on the intro trigger (actor 13), 村长 actor 5, chest actor 9
 * (bit 0, 熏肉炒饭 183 x2), 山贼 actor 11, exit actor 12 to level 0; level 0: hero start
 * (120,264), chest actor 8, exit actor 10 to level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldJobTest {

    /**
     * One game for all tests, run in name order. Each test calls toLevel first, because state from
     * the previous test carries over.
     */
    static GameHost h;
    static Field f;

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

    static Object scene(String field) throws Exception {
        return Battles.get(f.scene(), field);
    }

    static int sceneInt(String field) throws Exception {
        return Battles.getInt(f.scene(), field);
    }

    static int action(int actor) throws Exception {
        return Battles.getInt(f.actor(actor), "curAction");
    }

    @Test
    public void job12_exitFadesOutAndTheNextLevelFadesInWithTheHeroAtTheTargetActor() throws Exception {
        f.toLevel(1);
        Object old = f.scene();
        f.heroTo(f.x(12), f.y(12));               // exit -> level 0, actor 0, action 1
        f.await("Game.runTransition");                 // fade out
        // During the fade out the old scene is still the current one.
        assertTrue(f.scene() == old);
        long end = System.currentTimeMillis() + 10000;
        // Waits until the new scene exists and its fade in is running.
        while (f.scene() == old || !h.in("Game.runTransition")) { // fade in of level 0
            assertTrue(h.stack(), System.currentTimeMillis() < end);
            h.waitFrames(1);
        }
        f.idle();
        assertEquals(0, f.level());
        // Hero at level 0's start (120,264) with action 1, as the exit sets them.
        assertEquals(120, f.x(0));
        assertEquals(264, f.y(0));
        assertEquals(1, action(0));
        assertNotNull(scene("minimap"));
        // 16 tiles of 16 px give 256.
        assertEquals(16 * 16, sceneInt("pixelWidth"));
    }

    @Test
    public void job13_heldArrowsWalkEightPixelsAFrameWithoutDiagonalsUntilTheBorderStopsTheHero() throws Exception {
        f.toLevel(0);
        f.heroTo(120, 232);
        int x, y;
        try {
            f.key(GameHost.UP, true);             // up and left held together: up wins
            f.key(GameHost.LEFT, true);
            // Three frames with up and left held: only y changes, so x stays 120.
            h.waitFrames(3);
            x = f.x(0);
            y = f.y(0);
            f.key(GameHost.UP, false);
            // 30 frames is more than enough: from x 120 to 23 is 97 px, about 13 steps of 8.
            h.waitFrames(30);                     // left alone, into the border trees
        } finally {
            f.key(GameHost.UP, false);
            f.key(GameHost.LEFT, false);
        }
        h.waitFrames(2);
        assertEquals(120, x);
        assertTrue(y < 232);
        // Every step is 8 px, so the distance walked is a multiple of 8.
        assertEquals(0, (232 - y) % 8);
        assertEquals(16 + 7, f.x(0));             // border column 0 blocks; the box reaches 7 px left
        assertEquals(3, sceneInt("camX"));        // the camera followed to its left limit
        // Level height 21 x 16 = 336 and screen height 208. camY is heroY - 104, clamped to
        // 3..125; e.g. a hero at 208 gives 104.
        assertEquals(Math.min(336 - 208 - 3, Math.max(3, f.y(0) - 104)), sceneInt("camY"));
    }

    @Test
    public void job14_fiveOnAnNpcShowsThePopupAndRunsItsScript() throws Exception {
        f.toLevel(1);
        f.heroTo(f.x(5), f.y(5));                 // 村长 (kind 41, script 1)
        Object popup = f.actor(1);
        assertTrue(((Boolean) Battles.get(popup, "enable")).booleanValue());
        // The popup stands 30 px above the NPC the hero is on.
        assertEquals(f.y(5) - 30, Battles.getInt(popup, "posY"));
        f.talk(5);                                // 5 there; the hero then steps off
        f.answer(false);                          // "愿意帮助村子吗？" no
        f.finish();
        // Answering no leaves vars[0] at 0.
        assertEquals(0, f.var(0));
    }

    @Test
    public void job15_triggerRunsItsScriptOnlyWhileTheVarMatchesAndTheExitLeadsBack() throws Exception {
        f.toLevel(1);
        // The hero stays on the trigger, so clearing vars[20] below makes its script run at once.
        f.heroTo(f.x(13), f.y(13));               // intro trigger, vars[20] == 1: nothing
        h.waitFrames(5);
        assertTrue(f.b.fieldIdle());
        f.setVar(20, 0);
        f.await("Settings.applyMode");
        f.finish();
        // The trigger script sets vars[20] back to 1, so it will not run again.
        assertEquals(1, f.var(20));
        f.takeExit();                             // level 1 -> level 0 (actor 0)
        f.takeExit();                             // level 0 -> level 1 (actor 0)
        assertEquals(1, f.level());
        // Coming back from level 0 puts the hero on level 1's start, which is on the trigger;
        // vars[20] is 1, so nothing runs.
        assertEquals(120, f.x(0));
        assertEquals(168, f.y(0));
    }

    @Test
    public void job16_chestOpensOnceAddsItsItemsAndStaysOpenAfterLeaving() throws Exception {
        f.toLevel(1);
        int before = f.b.medicine(183);
        f.heroTo(f.x(9), f.y(9));
        h.press(GameHost.FIRE);
        f.await("MenuScreen.showNotice");         // 获得2个熏肉炒饭
        f.idle();
        assertEquals(before + 2, f.b.medicine(183));
        assertEquals(1, action(9));
        // Scene.flags is static, so word 1 bit 0 survives the scene change and the save.
        assertEquals(1, ((short[]) h.get("unnamed.Scene", "flags"))[1] & 1);
        h.press(GameHost.FIRE);
        f.await("MenuScreen.showNotice");         // 宝箱是空的
        f.idle();
        assertEquals(before + 2, f.b.medicine(183));
        f.takeExit();
        assertEquals(0, action(8));               // level 0's chest keeps its own flag word
        f.takeExit();
        assertEquals(1, action(9));
        f.heroTo(f.x(9), f.y(9));
        h.press(GameHost.FIRE);
        f.await("MenuScreen.showNotice");
        f.idle();
        assertEquals(before + 2, f.b.medicine(183));

        f.heroTo(120, 216);                       // the flag goes into the save: system menu, 保存, slot 1
        h.press(GameHost.LEFT_SOFT);
        f.await("MenuScreen.runSystemMenu");
        h.press(GameHost.FIRE);
        f.await("MenuScreen.saveGame");
        h.press(GameHost.FIRE);
        // The confirm box appears only if slot 1 already holds a save.
        if (h.in("MenuScreen.confirm"))           // a save left by an earlier run: overwrite
            h.press(GameHost.FIRE);
        f.await("MenuScreen.showNotice");         // 记录保存完成
        f.leave(GameHost.RIGHT_SOFT);
        // The flags are cleared, so only loading the save can make the chest show open again.
        h.invoke("unnamed.Scene", "clearFlags");
        h.press(GameHost.LEFT_SOFT);              // 读取, slot 1: level 1 is loaded again
        f.await("MenuScreen.runSystemMenu");
        // The old scene is kept to see the load replace it.
        Object old = f.scene();
        h.press(GameHost.DOWN);
        h.press(GameHost.FIRE);
        f.await("MenuScreen.saveGame");
        h.press(GameHost.FIRE);
        long end = System.currentTimeMillis() + 20000;
        while (f.scene() == old || !f.b.fieldIdle()) {
            assertTrue(h.stack(), System.currentTimeMillis() < end);
            h.waitFrames(1);
        }
        assertEquals(1, action(9));
    }

    @Test
    public void job17_touchingTheMonsterStartsABattleAndAWinReturnsToTheFieldUntilItReappears() throws Exception {
        f.toLevel(1);
        f.heroTo(f.x(11), f.y(11));               // 山贼 L1
        f.b.await("BattleScreen.runBattleLoop");
        // Touching this monster gives a battle with one monster.
        assertEquals(1, ((Object[]) Battles.get(f.b.battle(), "monsters")).length);
        f.b.winNow();
        Object monster = f.actor(11);
        assertEquals(Boolean.FALSE, Battles.get(monster, "visible"));
        f.heroTo(120, 216);
        Battles.put(monster, "timerToReborn", new Integer(399));
        h.waitFrames(2);
        assertEquals(Boolean.TRUE, Battles.get(monster, "visible"));
        assertEquals(1, f.level());

        // Its velocity is zeroed, so it cannot wander into the hero before the sight test.
        Battles.put(monster, "vX", new Integer(0));   // it stands still on its beat
        Battles.put(monster, "vY", new Integer(0));
        int x = f.x(11), y = f.y(11);
        f.heroTo(x + 24, y - 24);                 // in its sight, not touching: the 山贼 comes for the hero
        f.b.await("BattleScreen.runBattleLoop");
        f.b.winNow();
        f.heroTo(120, 216);
        Battles.put(monster, "posX", new Integer(x));   // back on its beat for the next tests
        Battles.put(monster, "posY", new Integer(y));
    }

    @Test
    public void job18_keyZeroTogglesTheMinimap() throws Exception {
        f.toLevel(1);
        assertEquals(Boolean.TRUE, scene("showMinimap"));
        h.press(Field.KEY0);
        assertEquals(Boolean.FALSE, scene("showMinimap"));
        h.press(Field.KEY0);
        assertEquals(Boolean.TRUE, scene("showMinimap"));
    }

    @Test
    public void job19_keySevenOpensTheWorldMapAndBackSevenOrFiveCloseIt() throws Exception {
        f.toLevel(1);
        // Each close key is tried on a fresh opening of the map.
        int[] close = {GameHost.RIGHT_SOFT, Field.KEY7, GameHost.FIRE};
        for (int i = 0; i < close.length; i++) {
            h.press(Field.KEY7);
            f.await("MenuScreen.showWorldMap");
            h.press(GameHost.RIGHT);               // the cursor hops; the map stays
            h.press(GameHost.LEFT);
            assertTrue(h.in("MenuScreen.showWorldMap"));
            h.press(close[i]);
            f.idle();
        }
        assertEquals(1, f.level());
    }

    @Test
    public void job20_keyNineDoesNothingWithGameScreen() throws Exception {
        f.toLevel(1);
        f.setVar(0, 4);                           // even past the story gate
        h.press(Field.KEY9);
        h.waitFrames(3);
        assertTrue(f.b.fieldIdle());
        assertEquals(Boolean.FALSE, h.get("unnamed.Game", "showAll"));
        // Reset so later tests start with vars[0] at 0.
        f.setVar(0, 0);
    }

    @Test
    public void job55_tappingTheMinimapHidesItAndTappingItsIconBringsItBack() throws Exception {
        f.toLevel(1);
        int x = sceneInt("mapOriginX"), y = sceneInt("mapOriginY"), w = sceneInt("viewW");
        // 2 px inside the minimap's top left corner.
        f.tap(x + 2, y + 2);
        assertEquals(Boolean.FALSE, scene("showMinimap"));
        int iconW = ((Integer) Battles.call(scene("signIcon"), "getWidth", new Object[0])).intValue();
        // The icon sits at the right end of the map's top row; this taps 1 px inside its left and
        // top edges.
        f.tap(x + w - iconW + 1, y + 1);
        assertEquals(Boolean.TRUE, scene("showMinimap"));
    }
}

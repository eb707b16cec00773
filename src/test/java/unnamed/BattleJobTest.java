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
 * Battle jobs 44-51 on one game, in order: a field encounter, then battles queued as the field
 * queues them (command 2). Keys drive every battle. Level-1 numbers (mate.dat/monster.dat):
 * 张子龙 hits 26 (破军斩 180 %), 吴佩儿 18; a 山贼 of level n has 30 + 30n HP and hits 张子龙 for
 * 12 at level 1; on the 176-wide screen gauges gain speed * 159 / 220 a frame: 张子龙 7, 吴佩儿 8,
 * monsters 5, and a fighter acts at 159. Battles.Dice makes the rolls plain (no dodge, no crit,
 * 100 % spread, no drop) unless a test asks otherwise, and each test puts its mates back at level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobTest {

    /**
     * Shared by all tests, which run in name order; several tests start where the previous one
     * left off.
     */
    static GameHost h;
    static Battles b;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHost.toMainMenu();
        b = new Battles(h);
        b.newGameToField();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    static int hp(Object fighter) throws Exception {
        return Battles.getInt(fighter, "hp");
    }

    static int battleInt(String field) throws Exception {
        return Battles.getInt(b.battle(), field);
    }

    /** Waits until the fighter's HP is value (an action's damage lands on its hit frame). */
    static void awaitHp(Object fighter, int value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (hp(fighter) != value) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("hp " + hp(fighter) + ", expected " + value);
            h.waitFrames(1);
        }
    }

    @Test
    public void job44_fieldEncounterSetsUpTheBattleAndFillsTurnGaugesBySpeed() throws Exception {
        h.hold(GameHost.DOWN, 40);                 // into the 山贼 below the hero
        b.await("BattleScreen.runBattleLoop");
        // A field encounter brings only hero 0 into the battle.
        assertEquals(1, ((Object[]) Battles.get(b.battle(), "heroes")).length);
        Object monster = b.monster(0);
        assertEquals("山贼", Battles.get(monster, "name"));
        // A level-1 山贼 has 30 + 30 x 1 = 60 HP.
        assertEquals(60, hp(monster));

        b.awaitTurn(0);
        assertEquals(159, Battles.getInt(b.hero(0), "turnGauge"));   // 10 + 7 x 22, capped
        assertEquals(115, Battles.getInt(monster, "turnGauge"));     // 10 + 5 x 21
        // the cross: right to skill (4) and protect (5, hero kind 0 only), on to item (3)
        int[] keys = {GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.UP, GameHost.DOWN, GameHost.DOWN, GameHost.UP};
        // The command expected after each key. It is checked after every press, so a wrong move
        // names the key that caused it.
        int[] commands = {4, 5, 3, 2, 0, 1, 0};
        for (int i = 0; i < keys.length; i++) {
            h.press(keys[i]);
            assertEquals("after key " + i, commands[i], battleInt("selectedCommand"));
        }

        h.press(GameHost.FIRE);                    // attack the only monster: no pick
        // 60 - 26 = 34.
        awaitHp(monster, 34);
        b.awaitTurn(0);                            // the monster's gauge is full first
        // 220 - 12: the 山贼 acted once between the two turns.
        assertEquals(208, hp(b.hero(0)));
        assertEquals(10 + 5 * 12, Battles.getInt(monster, "turnGauge")); // reset to 10 when it acted
        // Two more hits of 26 finish it: 34, then 8, then 0.
        h.press(GameHost.FIRE);
        b.awaitTurn(0);
        h.press(GameHost.FIRE);
        b.leaveWonBattle();
        assertTrue(b.fieldIdle());
    }

    @Test
    public void job45_attackPicksATargetAndRightSoftReturnsToTheCross() throws Exception {
        b.levelOne(0);
        // Two level-1 山贼, each with 60 HP.
        b.startBattle(new int[] {1, 1, 1, 1});
        b.awaitTurn(0);
        h.press(GameHost.FIRE);
        h.press(GameHost.RIGHT_SOFT);              // back from the pick
        b.awaitTurn(0);
        h.press(GameHost.FIRE);
        h.press(GameHost.DOWN);                    // second 山贼
        h.press(GameHost.FIRE);
        // 60 - 26 on the second 山贼. The untouched first one shows that the pick moved.
        awaitHp(b.monster(1), 34);
        b.awaitTurn(0);
        assertEquals(60, hp(b.monster(0)));
    }

    @Test
    public void job45_rulesCritHits150PercentAndDodgesMissOnBothSides() throws Exception {
        // Runs inside the battle left open by job45_attackPicks..., which sorts just before this
        // test.
        Object hero = b.hero(0);
        int heroHp = hp(hero);
        // A roll of 0 passes both the "<= critBonus" and the "<= defenseBonus" checks.
        b.dice.set("BattleScreen.performHeroAttack", 0).set("Mate.attack", 0);  // crit; the hero dodges
        h.press(GameHost.FIRE);                    // pick starts on the first living: 山贼 0
        h.press(GameHost.FIRE);
        awaitHp(b.monster(0), 60 - 39);            // 26 x 150 %
        // 1000 turns the crit off again; 0 < 50 makes every monster attack miss.
        b.dice.set("BattleScreen.performHeroAttack", 1000).set("GameData.computeDamage", 0); // the monster dodges
        b.awaitTurn(0);
        // Mate.attack is still 0, so the hero dodged both monsters.
        assertEquals(heroHp, hp(hero));            // both monsters missed
        h.press(GameHost.FIRE);
        h.press(GameHost.FIRE);
        b.awaitTurn(0);
        // Still 21 because the monster dodged the second hit.
        assertEquals(21, hp(b.monster(0)));
        // Rolls go back to plain before the next test relies on them.
        b.dice.plain();
        b.winNow();
    }

    /** Row of the skill in the mate's battle skill list (all skills used here are active). */
    static int skillRow(Object mate, int id) throws Exception {
        // Throws if the mate has not learnt the skill. useSkill assumes the list cursor starts on
        // row 0.
        short[][] skills = (short[][]) Battles.get(mate, "skills");
        for (int i = 0; i < skills.length; i++)
            if (skills[i][0] == id)
                return i;
        throw new AssertionError("no skill " + id);
    }

    /** Right, 5: the skill list; down to the skill, 5. */
    static void useSkill(Object mate, int id) throws Exception {
        h.press(GameHost.RIGHT);
        h.press(GameHost.FIRE);
        b.await("MenuScreen.runSkillSelect");
        for (int i = skillRow(mate, id); i > 0; i--)
            h.press(GameHost.DOWN);
        h.press(GameHost.FIRE);
    }

    @Test
    public void job46_rulesPoisonFromASkillTicksAtTheMonstersTurn() throws Exception {
        // 吴佩儿 stays out, so 张子龙 fights alone.
        b.unlock(1, false);
        Object zhang = b.levelOne(0);
        // The reflective call matches by name and argument count only, so the argument must
        // already be the Short the method takes.
        Battles.call(zhang, "learnSkill", new Object[] {new Short((short) 13)});  // 毒刃术 110 %, poison 3 turns
        b.dice.set("BattleScreen.applyActionEffects", 0);                          // the 30 % poison roll
        // A single 山贼 of level 3 with 120 HP.
        b.startBattle(new int[] {1, 3});
        Object monster = b.monster(0);
        b.awaitTurn(0);
        useSkill(zhang, 13);
        // 26 x 110 % = 28.6, truncated to 28.
        awaitHp(monster, 120 - 28);
        b.awaitTurn(0);                            // the monster's turn came in between
        // 30 % of 28 = 8.4, so the tick takes 8.
        assertEquals(120 - 28 - 8, hp(monster));   // poison: 30 % of the hit
        // Row 6 is the poison entry; its second value went from 3 to 2 after one tick.
        assertEquals(2, ((int[][]) Battles.get(monster, "statusTable"))[6][1]);
        // 40 MP at level 1, less the skill's 10.
        assertEquals(40 - 10, Battles.getInt(zhang, "mp"));
        b.dice.plain();
        b.winNow();
    }

    @Test
    public void job46_skillCostsMpHealsAndRefusesAHealOnAFullTarget() throws Exception {
        Object zhang = b.levelOne(0), wu = b.levelOne(1);
        Battles.call(zhang, "learnSkill", new Object[] {new Short((short) 4)});   // 破军斩 15 MP
        Battles.call(wu, "learnSkill", new Object[] {new Short((short) 5)});      // 回春术 12 MP
        b.unlock(1, true);
        int rage = Battles.getInt(zhang, "rage");
        b.startBattle(new int[] {1, 3});           // 山贼 level 3: 120 HP, hits 张子龙 for 20
        Object monster = b.monster(0);

        // Her gauge gains 8 a frame against his 7.
        b.awaitTurn(1);                            // 吴佩儿 is faster
        useSkill(wu, 5);                           // 回春术
        h.press(GameHost.FIRE);                    // on 张子龙, at full HP
        b.await("MenuScreen.showMessage");         // "目标生命已满"
        b.awaitGone("MenuScreen.showMessage");
        assertTrue(h.in("MenuScreen.runSkillSelect"));
        // Her full MP is 70; a refused heal costs nothing.
        assertEquals(70, Battles.getInt(wu, "mp"));
        h.press(GameHost.RIGHT_SOFT);
        b.awaitTurn(1);
        h.press(GameHost.LEFT);                    // from skill to attack
        assertEquals(0, battleInt("selectedCommand"));
        h.press(GameHost.FIRE);
        // 120 - 18 = 102.
        awaitHp(monster, 102);

        b.awaitTurn(0);
        useSkill(zhang, 4);                        // 破军斩: one monster, picked without input
        // 26 x 180 % = 46.8, truncated to 46.
        awaitHp(monster, 102 - 46);                // 26 x 180 %
        // 40 - 15.
        assertEquals(25, Battles.getInt(zhang, "mp"));

        b.awaitTurn(1);
        assertEquals(220 - 20, hp(zhang));         // the monster hit the first living hero
        assertEquals(rage + 1, Battles.getInt(zhang, "rage"));   // one rage per hit taken
        useSkill(wu, 5);
        // The heal of 102 covers the 20 lost, so HP returns to the 220 maximum.
        h.press(GameHost.FIRE);                    // 回春术 on 张子龙: 80 + 10 % of 220
        awaitHp(zhang, 220);
        assertEquals(70 - 12, Battles.getInt(wu, "mp"));
        b.winNow();
    }

    @Test
    public void job46_rulesRageIsSpentOnlyOnAPickedTargetAndMonstersHealTheirSide() throws Exception {
        b.unlock(1, false);
        Object zhang = b.levelOne(0);
        Battles.call(zhang, "learnSkill", new Object[] {new Short((short) 10)});  // 苍狼啸月: rage, one enemy, 400 %
        b.startBattle(new int[] {1, 3, 1, 3});    // two 山贼 of level 3: 120 HP
        // Rage is set after the battle starts and before the first turn.
        Battles.put(zhang, "rage", new Short((short) 100));
        b.awaitTurn(0);
        useSkill(zhang, 10);
        h.press(GameHost.RIGHT_SOFT);              // no target picked: back in the list
        assertTrue(h.in("MenuScreen.runSkillSelect"));
        // Backing out of the pick leaves the rage unspent.
        assertEquals(100, Battles.getInt(zhang, "rage"));
        h.press(GameHost.FIRE);
        h.press(GameHost.DOWN);                    // the second 山贼, a slot with no hero
        h.press(GameHost.FIRE);
        // 120 - 104 = 16.
        awaitHp(b.monster(1), 120 - 104);          // 26 x 400 %
        assertEquals(0, Battles.getInt(zhang, "rage"));

        // The live table is edited in place. The finally block puts the row back so that later
        // battles see plain monster skills even if the wait fails.
        short[][] skills = (short[][]) h.get("unnamed.GameData", "monsterSkills");
        short[] plain = skills[1];
        skills[1] = new short[] {100, 5};          // 山贼 always cast 回春术 on their own side
        try {
            // 16 + 92 = 108, within the 120 maximum.
            awaitHp(b.monster(1), 16 + 80 + 12);   // 80 + 10 % of 120, with two monsters and one hero
            b.awaitTurn(0);
        } finally {
            skills[1] = plain;
        }
        b.winNow();
    }

    @Test
    public void job46_rulesAHeroOrMonsterKilledByPoisonLosesItsTurn() throws Exception {
        b.unlock(1, true);
        Object zhang = b.levelOne(0), wu = b.levelOne(1);
        // Two level-3 山贼, each hitting 张子龙 for 20.
        b.startBattle(new int[] {1, 3, 1, 3});
        Object dying = b.monster(1);
        b.awaitTurn(1);                            // 吴佩儿 first, then 张子龙, the monsters, 吴佩儿
        for (Object f : new Object[] {wu, dying}) {
            // At 1 HP, the poison tick at the start of their own turn kills them.
            Battles.put(f, "hp", new Integer(1));
            ((int[][]) Battles.get(f, "statusTable"))[6] = new int[] {50, 2};
        }
        // Attack, then confirm the pick; there are two monsters.
        h.press(GameHost.FIRE);
        h.press(GameHost.FIRE);
        b.awaitTurn(0);
        h.press(GameHost.FIRE);
        h.press(GameHost.FIRE);
        b.awaitTurn(-1);
        // The cross after the monsters belongs to 张子龙, not 吴佩儿.
        assertEquals(0, battleInt("activeHeroIndex"));   // 吴佩儿 died at her turn and lost it
        assertEquals(0, hp(wu));
        assertEquals(0, hp(dying));
        // One hit of 20. The poisoned 山贼 died before attacking.
        assertEquals(220 - 20, hp(zhang));         // only the living 山贼 hit him
        b.winNow();
    }

    @Test
    public void job47_itemInBattleHealsAnAllyAndIsRefusedAtFullHp() throws Exception {
        b.unlock(1, false);
        Object zhang = b.levelOne(0);
        int rice = b.medicine(183);                // 熏肉炒饭: 400 HP, first in the grid
        b.startBattle(new int[] {1, 1});
        b.awaitTurn(0);
        // Left from attack leads to item (3).
        h.press(GameHost.LEFT);
        h.press(GameHost.FIRE);
        b.await("MenuScreen.runBattleItems");
        h.press(GameHost.FIRE);
        h.press(GameHost.FIRE);                    // on 张子龙, at full HP
        b.await("MenuScreen.showMessage");         // "目标生命已满"
        b.awaitGone("MenuScreen.showMessage");
        assertTrue(h.in("MenuScreen.runBattleItems"));
        // A refused use leaves the count unchanged.
        assertEquals(rice, b.medicine(183));
        h.press(GameHost.RIGHT_SOFT);
        b.awaitTurn(0);
        h.press(GameHost.RIGHT);                   // from item to attack
        assertEquals(0, battleInt("selectedCommand"));
        h.press(GameHost.FIRE);
        b.awaitTurn(0);
        // 220 - 12.
        assertEquals(208, hp(zhang));
        h.press(GameHost.LEFT);
        h.press(GameHost.FIRE);
        b.await("MenuScreen.runBattleItems");
        h.press(GameHost.FIRE);
        h.press(GameHost.FIRE);
        // 400 HP of healing is capped at the 220 maximum.
        awaitHp(zhang, 220);
        assertEquals(rice - 1, b.medicine(183));
        b.winNow();
    }

    @Test
    public void job48_protectMovesTheHitOntoHeroZeroAndRaisesAffection() throws Exception {
        b.unlock(1, true);
        Object zhang = b.levelOne(0), wu = b.levelOne(1);
        int affection = ((Integer) h.get("unnamed.Mate", "affection")).intValue();
        int wuCounter = b.var(3);
        // Also feeds the monster skill-chance roll, not only the target pick.
        b.dice.set("BattleScreen.resolveTurn", 1); // monsters go for the second living hero
        b.startBattle(new int[] {1, 1});
        Object monster = b.monster(0);

        b.awaitTurn(1);
        h.press(GameHost.RIGHT);
        h.press(GameHost.RIGHT);                   // 吴佩儿 (kind 1) wraps to item: no protect
        assertEquals(3, battleInt("selectedCommand"));
        // Right from item wraps back to attack.
        h.press(GameHost.RIGHT);
        h.press(GameHost.FIRE);
        // 60 - 18 = 42.
        awaitHp(monster, 42);

        b.awaitTurn(0);
        h.press(GameHost.RIGHT);
        h.press(GameHost.RIGHT);
        assertEquals(5, battleInt("selectedCommand"));
        h.press(GameHost.FIRE);
        h.press(GameHost.FIRE);                    // protect 吴佩儿
        // The 12 meant for 吴佩儿 lands on 张子龙: 220 - 12.
        awaitHp(zhang, 208);
        // 160 is her level-1 maximum, untouched.
        assertEquals(160, hp(wu));
        assertEquals(affection + 1, ((Integer) h.get("unnamed.Mate", "affection")).intValue());
        assertEquals(wuCounter + 1, b.var(3));

        b.awaitTurn(1);
        h.press(GameHost.FIRE);
        b.awaitTurn(0);                            // the guard ends at 张子龙's turn: one use spent
        assertEquals(2, battleInt("protectCount"));
        // -1: nobody is guarded any more.
        assertEquals(-1, battleInt("protectedIndex"));
        b.dice.plain();
        b.winNow();
    }

    @Test
    public void job49_instantKillIsAFreeWinWithTheHandlerOff() throws Exception {
        b.unlock(1, false);
        int gold = b.gold();
        // Pairs are (monster id, level): id 1 at level 1 and id 3 at level 2.
        b.startBattle(new int[] {1, 1, 3, 2});    // 山贼 level 1 and 野狼 level 2
        b.awaitTurn(0);
        h.press(GameHost.UP);
        h.press(GameHost.FIRE);
        b.await("MenuScreen.showDialog");
        assertEquals(Boolean.TRUE, Battles.get(b.battle(), "won"));
        assertEquals(60, hp(b.monster(0)));       // nobody was hit
        assertEquals(90, hp(b.monster(1)));
        b.leaveWonBattle();
        // 5 x 1 + 5 x 2 + 10 = 25.
        assertEquals(gold + 5 + 10 + 10, b.gold()); // 5 gold a monster level, + 10
    }

    @Test
    public void job50_rulesExpIsHalvedWhileHeroZeroIsAboveLevelTwenty() throws Exception {
        b.unlock(1, false);
        b.unlock(2, false);
        Object zhang = b.levelOne(0);
        // The same field levelOne sets to 1; 21 puts hero 0 above twenty.
        Battles.put(zhang, "dodge", new Short((short) 21));
        Battles.call(zhang, "recalcStats", new Object[0]);
        // One level-2 山贼 gives 20 exp, halved to 10.
        b.startBattle(new int[] {1, 2});          // 20 exp
        b.winNow();
        assertEquals(10, Battles.getInt(zhang, "exp"));
        // 10 exp is not enough for a level-up, so the field stays 21.
        assertEquals(21, Battles.getInt(zhang, "dodge"));
    }

    @Test
    public void job50_victorySplitsExpAmongTheLivingListsLevelUpsPaysGoldAndDrops() throws Exception {
        b.unlock(1, true);
        b.unlock(2, true);
        // 脱脱 is not reset, so only exp changes are compared for him.
        Object zhang = b.levelOne(0), wu = b.levelOne(1), tuotuo = b.mate(2);
        Battles.put(tuotuo, "hp", new Integer(0)); // 脱脱 fights dead
        int level = Battles.getInt(zhang, "dodge");
        // 10 exp short of the next level, so a 10 share levels him up with 0 left over.
        Battles.put(zhang, "exp", new Integer(Battles.getInt(zhang, "expToLevel") - 10));
        int wuExp = Battles.getInt(wu, "exp"), tuoExp = Battles.getInt(tuotuo, "exp");
        int gold = b.gold(), rice = b.medicine(183);
        h.set("unnamed.XTools", "mute", Boolean.TRUE); // music on
        // 0 <= any drop chance, so every drop falls.
        b.dice.set("BattleScreen.appendResult", 0);    // every 30 % drop falls
        b.startBattle(new int[] {1, 1, 1, 1});
        assertEquals(5, ((Integer) h.get("unnamed.XTools", "currentSoundId")).intValue());

        // Fights to the end by pressing 5 only when the battle is in state 1 or 2 and no menu is
        // open. The result dialog is left to leaveWonBattle.
        while (Boolean.TRUE.equals(Battles.get(b.battle(), "running"))) {
            int state = Battles.getInt(b.battle(), "state");
            if ((state == 1 || state == 2) && !h.in("MenuScreen"))
                h.press(GameHost.FIRE);            // attack; a second 5 confirms the pick
            else
                h.waitFrames(1);
        }
        b.leaveWonBattle();
        assertEquals(level + 1, Battles.getInt(zhang, "dodge"));   // 20 exp / 2 living = 10 each
        assertEquals(0, Battles.getInt(zhang, "exp"));
        assertEquals(Battles.getInt(zhang, "maxHp"), hp(zhang));  // a level-up refills
        assertEquals(wuExp + 10, Battles.getInt(wu, "exp"));
        assertEquals(tuoExp, Battles.getInt(tuotuo, "exp"));
        // Two level-1 monsters: 5 + 5 + 10.
        assertEquals(gold + 5 + 5 + 10, b.gold());
        // One drop from each 山贼.
        assertEquals(rice + 2, b.medicine(183));
        assertEquals(2, ((Integer) h.get("unnamed.XTools", "currentSoundId")).intValue()); // level 1's track
        h.set("unnamed.XTools", "mute", Boolean.FALSE);
        b.dice.plain();
    }

    @Test
    public void job51_defeatShowsTheLossAndResetsToTheTitle() throws Exception {
        b.unlock(1, false);
        b.unlock(2, false);
        // 1 HP dies to the first 12-damage hit.
        Battles.put(b.levelOne(0), "hp", new Integer(1));
        b.startBattle(new int[] {1, 1});
        b.awaitTurn(0);
        h.press(GameHost.FIRE);
        b.await("MenuScreen.showDialog");          // /k_lose "很遗憾|队伍全灭"
        assertEquals(Boolean.FALSE, Battles.get(b.battle(), "won"));
        // The loss stops the battle loop.
        assertFalse(Boolean.TRUE.equals(Battles.get(b.battle(), "running")));
        h.press(GameHost.FIRE);
        h.waitIn("MenuScreen.runMainMenu", 20000, 0);
        // After the loss the game is back at state 0 on the title menu.
        assertEquals(0, ((Integer) h.get("unnamed.Game", "state")).intValue());
    }

    @Test
    public void job51_rulesDeathByPoisonAtTheTurnStartLosesWithoutACommand() throws Exception {
        // The loss in the previous test left the title screen, so a fresh game is needed.
        b.newGameToField();
        Object zhang = b.levelOne(0);
        b.startBattle(new int[] {1, 1});
        b.awaitTurn(0);
        // Set at his turn, so the tick at his next turn start is the one that kills him.
        Battles.put(zhang, "hp", new Integer(1));
        ((int[][]) Battles.get(zhang, "statusTable"))[6] = new int[] {50, 2};
        b.dice.set("Mate.attack", 0);              // he dodges the 山贼
        h.press(GameHost.FIRE);
        b.await("MenuScreen.showDialog");          // lost at his next turn
        // Plain rolls again before the dialog is closed.
        b.dice.plain();
        h.press(GameHost.FIRE);
        h.waitIn("MenuScreen.runMainMenu", 20000, 0);
    }
}

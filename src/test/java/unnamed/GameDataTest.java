/*
 * Checks the game's rule arithmetic on Mate, Monster and GameData: level-up growth and learned
 * skills, experience carried over into the next level, the damage spread for monster and hero
 * hits, evasion on both sides, monster stats and rewards by level, and the drop table reaching the
 * inventory. Each test builds its objects after RulesFixture.install has run and compares fields
 * or static results against hand-computed numbers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameDataTest {

    @Before
    public void setUp() throws Exception {
        RulesFixture.install();
    }

    @Test
    public void levelUpGrowsStatsAndLearnsTheLevelThreeSkill() {
        Mate m = new Mate(0);
        // Growth is applied once per level gained, so going to level 5 applies it four times; the
        // dodge field ends up equal to the level reached.
        m.levelUpTo(5);

        // base + growth * 4
        assertEquals(5, m.dodge);
        assertEquals(180, m.maxHp);
        assertEquals(50, m.maxMp);
        assertEquals(150, m.expToLevel);
        assertEquals(18, m.defense);
        assertEquals(24, m.speed);
        assertEquals(27, m.attackBonus);
        assertEquals(58, m.critBonus);
        assertEquals(44, m.dodgeBonus);
        assertEquals(44, m.defenseBonus);
        // Levelling up refills hp to the new maximum.
        assertEquals(m.maxHp, m.hp);
        assertTrue(m.hasSkill(4));
        assertFalse(m.hasSkill(8));
    }

    @Test
    public void expCarriesOverIntoTheNextLevel() {
        Mate m = new Mate(1);
        // Carry-over: 60 exp reaches level 2 with 10 left over, so the threshold at level 1 was
        // 50, and the new threshold becomes 75.
        m.addExp(60, new StringBuffer());

        assertEquals(2, m.dodge);
        assertEquals(10, m.exp);
        assertEquals(75, m.expToLevel);
    }

    @Test
    public void monsterHitIsAttackMinusDefenceWithSpread() {
        Mate m = new Mate(0);
        Monster mon = new Monster(false, (short) 2, false, (short) 1);
        // attackPower = 40 + 10 * 2 = 60, defence 10: 50 +- 10 %
        for (int i = 0; i < 200; i++) {
            int d = GameData.computeAttackDamage(mon, m);
            assertTrue(d >= 45 && d <= 55);
        }
        // With statusTable[3][0] set to 100, the hit comes out as exactly 1.
        m.statusTable[3][0] = 100;
        assertEquals(1, GameData.computeAttackDamage(mon, m));
    }

    @Test
    public void mateEvasionDecidesWhetherAHitLands() {
        Mate m = new Mate(0);
        Monster mon = new Monster(false, (short) 1, false, (short) 1);
        // A defenseBonus of 1000 makes every attack return -1 (a miss). A defenseBonus of -1 makes
        // every attack land for more than 0.
        m.defenseBonus = 1000;
        for (int i = 0; i < 50; i++) {
            assertEquals(-1, m.attack(mon, null));
        }
        m.defenseBonus = -1;
        for (int i = 0; i < 50; i++) {
            assertTrue(m.attack(mon, null) > 0);
        }
    }

    @Test
    public void heroHitScalesWithSkillPowerAndMonsterDodgeMisses() throws Exception {
        Mate m = new Mate(0);
        RulesFixture.setSkillPower(4, 200);
        // The power of 200 set just above doubles the attackBonus of 15 to 30; ± 10 % gives 27 to
        // 33.
        Skill skill = new Skill(4, 0);
        // attackBonus 15 at 200 %: 30 +- 10 %
        for (int i = 0; i < 200; i++) {
            int d = GameData.computeDamage(m, skill);
            assertTrue(d >= 27 && d <= 33);
        }
        // Raising the static Monster.dodgeVariation makes the hero's hit return -1.
        Monster.dodgeVariation = 1000;
        assertEquals(-1, GameData.computeDamage(m, skill));
    }

    @Test
    public void monsterStatsAndRewardsFollowTheLevel() {
        // Stats are checked on the second monster only: 40 + 10 × 3 = 70 attack power. The rewards
        // are totals over both monsters, with an empty party.
        Monster[] mons = {
            new Monster(false, (short) 1, false, (short) 1),
            new Monster(false, (short) 3, false, (short) 4)};

        assertEquals(140, mons[1].maxHp);
        assertEquals(140, mons[1].hp);
        assertEquals(11, mons[1].defense);
        assertEquals(70, mons[1].attackPower);
        assertEquals(40, GameData.calcExp(new Mate[0], mons));
        assertEquals(20, GameData.calcGold(new Mate[0], mons));
    }

    @Test
    public void everyDropReachesTheInventory() {
        new Mate(0);
        for (int k = 0; k < GameData.dropTable.length; k++) {
            short[] row = GameData.dropTable[k];
            // Each row holds pairs of item id and drop chance, so its length is even and every
            // chance lies in 1 to 100.
            assertEquals(0, row.length % 2);
            for (int j = 0; j < row.length; j += 2) {
                short id = row[j];
                assertTrue(row[j + 1] > 0 && row[j + 1] <= 100);
                int before = held(id);
                // Any dropped id must land in one of the tables that held() counts, or the count
                // would not rise by one.
                Mate.addItemByType(id, (short) 1);
                assertEquals("drop " + id, before + 1, held(id));
            }
        }
    }

    private static int held(short id) {
        // A negative medicine count is clamped to 0. Items in the list contribute their maxCount
        // field.
        int n = Math.max(0, Mate.getMedicineCount(id)) + Mate.countStones(id);
        Item[] items = Mate.listItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].id == id) {
                n += items[i].maxCount;
            }
        }
        return n;
    }
}

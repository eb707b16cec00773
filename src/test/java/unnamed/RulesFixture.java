/*
 * Fills the static tables of Mate, Skill, Monster and Item directly, some by plain assignment and
 * private ones through reflection, so rules code can run in tests without loading resources.
 * install must run before setSkillPower, which writes into the powers array install creates; the
 * reflective helpers setStatic and getStatic are also used by other tests to swap statics.
 */
package unnamed;

import java.lang.reflect.Field;

/**
 * Loads small mate, skill, monster and item tables straight into the statics the loaders fill,
 * because the loaders read classpath resources through String.class, which finds nothing under a
 * modular JDK.
 */
final class RulesFixture {

    /**
     * Size of every per-skill table that install builds, so valid skill ids run from 0 to 11.
     */
    static final int SKILLS = 12;
    /**
     * Length of every per-item array; item ids 0 to 197 are valid, and each is named "item" plus
     * its id.
     */
    static final int ITEMS = 198;

    private RulesFixture() {
    }

    /**
     * Four identical mates: base / growth per level below.
     */
    static void install() throws Exception {
        HostRule.install();
        // Must agree with four(), which gives each Mate stat array exactly four entries, one per
        // mate.
        Mate.mateCount = 4;
        Mate.baseLife = four(100);
        Mate.baseRange = four(20);       // hp growth
        Mate.baseMagic = four(30);
        Mate.magicGrowth = four(5);
        Mate.baseExp = four(50);
        Mate.expGrowth = four(25);
        Mate.baseDefense = four(10);
        Mate.defenseGrowth = four(2);
        Mate.baseMoveSpeed = four(20);
        Mate.moveSpeedGrowth = four(1);
        Mate.baseSkillPower = four(15);
        Mate.baseSpirit = four(3);       // attack growth
        Mate.baseCrit = four(50);
        Mate.critGrowth = four(2);
        Mate.baseDodge = four(40);
        Mate.dodgeGrowth = four(1);
        Mate.baseMaxRage = four(100);
        Mate.baseEnergy = four(0);
        setStatic(Mate.class, "names", new String[] {"张子龙", "吴佩儿", "脱脱", "桂岚"});

        // The same array object goes into all three text fields, so editing one skill's name also
        // changes its description and extra name.
        String[] names = new String[SKILLS];
        for (int i = 0; i < SKILLS; i++) {
            names[i] = "skill" + i;
        }
        String[] textFields = {"NAMES", "DESCRIPTIONS", "extraNames"};
        for (int i = 0; i < textFields.length; i++) {
            setStatic(Skill.class, textFields[i], names);
        }
        String[] shortFields = {"kinds", "levels", "energyCosts", "baseDamages", "ranges",
            "cooldowns", "durations", "hitRates", "critRates", "minLevels", "maxLevels", "speeds",
            "powers", "unusedValues", "healAmounts", "costMps", "bonuses", "shields", "EXTRA"};
        // Each numeric field gets its own zero-filled array; setSkillPower later writes into the
        // one stored as powers.
        for (int i = 0; i < shortFields.length; i++) {
            setStatic(Skill.class, shortFields[i], new short[SKILLS]);
        }
        // melee effect, action 0 hitting on frame 3, one target
        setStatic(Skill.class, "effectIdTable", rows(new short[] {-1}));
        setStatic(Skill.class, "animIdTable", rows(new short[] {0, 3}));
        setStatic(Skill.class, "targetIdTable", rows(new short[] {0}));

        Monster.baseHp = 50;
        Monster.hpVariation = 30;
        Monster.baseAttack = 40;
        Monster.attackVariation = 10;
        Monster.baseDefense = 5;
        Monster.defenseVariation = 2;
        Monster.dodgeVariation = 0;

        Item.kinds = new short[ITEMS];
        Item.names = new String[ITEMS];
        Item.descriptions = new String[ITEMS];
        Item.icons = new short[ITEMS];
        Item.prices = new short[ITEMS];
        Item.hpValues = new short[ITEMS];
        Item.mpValues = new short[ITEMS];
        Item.attackValues = new short[ITEMS];
        Item.defenseValues = new short[ITEMS];
        Item.speedValues = new short[ITEMS];
        Item.hitValues = new short[ITEMS];
        Item.dodgeValues = new short[ITEMS];
        Item.critValues = new short[ITEMS];
        Item.levelLimits = new short[ITEMS];
        Item.targets = new short[ITEMS];
        Item.effectIds = new short[ITEMS];
        Item.durations = new short[ITEMS];
        Item.sellPrices = new short[ITEMS];
        // Every item gets an empty recipe row rather than null.
        Item.recipes = new short[ITEMS][0];
        Item.soundIds = new short[ITEMS];
        Item.rarities = new short[ITEMS];
        for (int i = 0; i < ITEMS; i++) {
            Item.names[i] = "item" + i;
            Item.descriptions[i] = "";
        }
    }

    /**
     * Reads the powers array back by reflection and stores the value cast to short, so id must be
     * 0 to 11 and values above 32767 wrap.
     */
    static void setSkillPower(int id, int power) throws Exception {
        ((short[]) getStatic(Skill.class, "powers"))[id] = (short) power;
    }

    /**
     * Null works as the receiver because only static fields are targeted; setAccessible lets it
     * reach private ones.
     */
    static void setStatic(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object getStatic(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Every row refers to the one array passed in, so all twelve skills share one entry, and
     * changing a row changes them all.
     */
    private static short[][] rows(short[] row) {
        short[][] m = new short[SKILLS][];
        for (int i = 0; i < SKILLS; i++) {
            m[i] = row;
        }
        return m;
    }

    private static short[] four(int v) {
        return new short[] {(short) v, (short) v, (short) v, (short) v};
    }
}

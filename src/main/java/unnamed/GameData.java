package unnamed;

/**
 * Game rules: the tables the data files do not carry and the stat, damage and reward formulas.
 *
 * Mates: template t = Mate.attack (0-3), level = Mate.dodge. Stats grow linearly from the
 * mate.dat bases: base[t] + growth[t] * (level - 1). Monsters: id = Monster.attack,
 * level = Monster.dodge; stats are the monster.dat bases plus the variation per level.
 */
public final class GameData {

    /**
     * Rewards scale with monster level, e.g. three level-2 monsters give 3 * 10 * 2 = 60 exp.
     */
    private static final int EXP_PER_LEVEL = 10;
    private static final int GOLD_PER_LEVEL = 5;

    /**
     * [level] battle backdrop "/zhandou" + n + ".png"; n + 1 is the field track played after the
     * battle, so it matches Constants.levelMusic.
     */
    public static short[] stageIds = new short[100];

    /**
     * [monster id] names; ids in use: 1, 3, 4, 5, 13, 16, 20, 21.
     */
    public static String[] monsterNames = {
        "", "山贼", "喽啰", "野狼", "毒蛇", "僵尸", "蝙蝠", "野猪", "元兵", "刀客", "弓手",
        "枪兵", "妖狐", "震天", "骷髅", "巨熊", "元将", "术士", "铁卫", "石人", "火魔", "冰魔" };

    /**
     * [monster id] image group: monsters with equal values share one loaded sheet.
     */
    public static short[] monsterSpriteIds = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21 };

    /**
     * [monster id] {chance %, skill id...}: chance of using one of the listed skills instead of
     * the plain attack. No monster has skills of its own yet.
     */
    public static short[][] monsterSkills = {
        {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
        {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0} };

    /**
     * [monster id] {item id, chance %, ...} pairs.
     */
    public static short[][] dropTable = {
        {}, {183, 30}, {}, {181, 30}, {189, 20}, {179, 10}, {}, {}, {}, {}, {},
        {}, {}, {192, 100, 197, 50}, {}, {}, {180, 20, 187, 20}, {}, {}, {}, {}, {} };

    /**
     * [monster id] frames of the plain attack on which a hit lands.
     */
    public static short[][] skillHitFrames = {
        {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1},
        {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1} };

    /**
     * Script command 6 flash colours.
     */
    public static int[] clearColors = {0xFFFFFF, 0xFF0000, 0x000000};

    /**
     * [template] initial skills {skill id, level}: skill t is mate t's plain attack.
     */
    public static short[][][] skillTable = {
        {{0, 1}}, {{1, 1}}, {{2, 1}}, {{3, 1}} };

    /**
     * Starting inventory, rows {item id, count}.
     */
    public static short[][] medicineTable = {{183, 3}, {187, 1}};
    public static short[][] itemTable = {};
    public static short[][] stoneTable = {{179, 2}, {180, 2}};
    public static short[][] scrollTable = {};

    /**
     * Titles per achievement group (MenuScreen.checkAchievements): affection 5, luck and forge 8,
     * side quests 5, gold 5.
     */
    public static short[][] equipIdTable = {
        {155, 156, 157, 158, 159},
        {160, 161, 162, 163, 164, 165, 166, 167},
        {168, 169, 170, 171, 172},
        {173, 174, 175, 176, 177} };
    /**
     * Each row must stay the length of the equipIdTable row it flags (5, 8, 5, 5).
     */
    public static boolean[][] equipFlagTable = {
        new boolean[5], new boolean[8], new boolean[5], new boolean[5] };

    /**
     * [template][0] rows {level, skill id}: learn the skill on reaching that level (skill 4 + t at
     * level 3, rage skill 8 + t at level 10). [template][1] rows {start, step, max id}: upgrade
     * skills[i] every step levels; none.
     */
    public static short[][][][] skillRules = {
        {{{3, 4}, {10, 8}}, {}},
        {{{3, 5}, {10, 9}}, {}},
        {{{3, 6}, {10, 10}}, {}},
        {{{3, 7}, {10, 11}}, {}} };

    /**
     * Skills whose use empties rage: the rage skills.
     */
    public static int[] rageResetSkills = {8, 9, 10, 11};

    static {
        // Level 1 has its own backdrop and track.
        stageIds[1] = 1;
    }

    private static int grown(short[] base, short[] growth, Mate m) {
        // Level 1 gives the base alone, e.g. base 100, growth 12, level 5 gives 100 + 12 * 4 =
        // 148. Mate.attack indexes the tables, so it must be 0-3.
        return base[m.attack] + growth[m.attack] * (m.dodge - 1);
    }

    public static int computeMaxHp(Mate m) {
        return grown(Mate.baseLife, Mate.baseRange, m);
    }

    /**
     * The short cast wraps above 32767, so bases and growth must keep the result below that at the
     * highest level.
     */
    public static short computeMaxMp(Mate m) {
        return (short) grown(Mate.baseMagic, Mate.magicGrowth, m);
    }

    public static int computeExpToLevel(Mate m) {
        // Never below 1, so each level always takes some exp.
        return Math.max(1, grown(Mate.baseExp, Mate.expGrowth, m));
    }

    public static short computeDefense(Mate m) {
        return (short) grown(Mate.baseDefense, Mate.defenseGrowth, m);
    }

    public static short computeSpeed(Mate m) {
        return (short) grown(Mate.baseMoveSpeed, Mate.moveSpeedGrowth, m);
    }

    public static short computeAttackBonus(Mate m) {
        return (short) grown(Mate.baseSkillPower, Mate.baseSpirit, m);
    }

    /**
     * Per mille chance that a hit on the mate misses (Mate.attack); the same dodge value as
     * computeDodgeBonus, so the shown and the rolled dodge agree.
     */
    public static short computeDefenseBonus(Mate m) {
        return computeDodgeBonus(m);
    }

    /**
     * Per mille crit chance (BattleScreen rolls 0-1000).
     */
    public static short computeCritBonus(Mate m) {
        return (short) grown(Mate.baseCrit, Mate.critGrowth, m);
    }

    public static short computeDodgeBonus(Mate m) {
        return (short) grown(Mate.baseDodge, Mate.dodgeGrowth, m);
    }

    /**
     * Attack power of any fighter: a mate's attackBonus, a monster's attackPower, plus the attack buff
     * (status slot 2).
     */
    private static int attackPower(Fighter f) {
        // A fighter that is neither Mate nor Monster falls back to its own attack field.
        int power = f.attack;
        if (f instanceof Mate) {
            power = ((Mate) f).attackBonus;
        } else if (f instanceof Monster) {
            power = ((Monster) f).attackPower;
        }
        return power + f.statusTable[2][0];
    }

    /**
     * At least 1, spread 90-110 %.
     */
    private static int spread(int damage) {
        // Integer maths, e.g. 50 gives 45 at factor 90 and 55 at factor 110. A zero or negative
        // result still deals 1.
        return Math.max(1, damage * XTools.randomInt(90, 110) / 100);
    }

    /**
     * Damage the mate takes from attacker once Mate.attack has let the hit through: attack power
     * minus the mate's defence and defence buff (status slot 3).
     */
    public static int computeAttackDamage(Fighter attacker, Mate defender) {
        // Defence plus buff at or above attack power still costs the mate 1 HP, through spread.
        return spread(attackPower(attacker) - defender.defense - defender.statusTable[3][0]);
    }

    /**
     * Damage a monster takes from attacker's action (Monster.attack), or -1 when the monster
     * dodges (Monster.dodgeVariation per mille). action.power is the percent of attack power,
     * 100 when 0.
     */
    public static int computeDamage(Fighter attacker, Skill action) {
        // Callers must test for -1 before subtracting, or a dodge would heal the monster.
        if (XTools.randomInt(0, 999) < Monster.dodgeVariation) {
            return -1;
        }
        // For example, power 150 with attack power 40 gives 60 before the spread.
        int percent = action.power > 0 ? action.power : 100;
        return spread(attackPower(attacker) * percent / 100);
    }

    public static int computeMaxHp(Monster m, boolean dead) {
        // Unlike mates, the variation is multiplied by the full level, so level 1 already adds one
        // step and level 0 gives the bases.
        return Monster.baseHp + Monster.hpVariation * m.dodge;
    }

    public static short computeDefense(Monster m, boolean dead) {
        return (short) (Monster.baseDefense + Monster.defenseVariation * m.dodge);
    }

    /**
     * Monster attack power.
     */
    public static int computeAttackPower(Monster m, boolean dead) {
        return Monster.baseAttack + Monster.attackVariation * m.dodge;
    }

    public static int calcExp(Mate[] heroes, Monster[] monsters) {
        int exp = 0;
        for (int i = 0; i < monsters.length; i++) {
            // A level of 0 or below still counts as 1, e.g. levels 2 and 0 give 20 + 10 = 30.
            exp += EXP_PER_LEVEL * Math.max(1, monsters[i].dodge);
        }
        return exp;
    }

    public static int calcGold(Mate[] heroes, Monster[] monsters) {
        int gold = 0;
        for (int i = 0; i < monsters.length; i++) {
            // Same rule as calcExp at 5 per level, e.g. levels 2 and 0 give 10 + 5 = 15.
            gold += GOLD_PER_LEVEL * Math.max(1, monsters[i].dodge);
        }
        return gold;
    }
}

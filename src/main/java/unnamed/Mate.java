/*
 * Represents a party member on top of Fighter, together with the inventory, gold and per-template
 * base tables that every member shares through static fields. Each instance keeps its level in
 * dodge, its template index in attack, and its own experience, rage, equipment slots and skill
 * rows. recalcStats rebuilds the derived stats from GameData formulas, adds equipment and
 * passive-skill bonuses, then rescales hp and mp to the new maxima, so it runs after each change
 * of level, equipment, skills or loaded data. loadMateTable must run before any constructor or
 * toString, because both index the name and base arrays. saveStatic/loadStatic and save/load must
 * keep the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Mate
extends Fighter {

    /**
     * Four flags, of which only the first starts true; saveStatic and loadStatic each move exactly
     * unlockFlags.length booleans, so this length is part of the save format.
     */
    public static boolean[] unlockFlags = new boolean[] {
        true, false, false, false };
    /**
     * Rebuilt from scratch by each recalcStats call; defenseBonus is also the threshold, out of a
     * roll up to 1000, that attack compares against.
     */
    public short attackBonus , defenseBonus , critBonus , dodgeBonus;
    public int exp;
    /**
     * Recomputed by recalcStats and subtracted from exp by checkLevelUp at each level gained.
     */
    public int expToLevel;
    /**
     * Stays within 0..maxRage through increaseRage; spendSkillCost sets it back to 0 for skills
     * listed in GameData.rageResetSkills.
     */
    public short rage;
    public short maxRage;
    /**
     * Twenty slots where 0 means empty; slot 0 holds the title and slots 1..4 are read by
     * listEquippedItems and getEquipped. Every nonzero entry is read back as an Item by
     * recalcStats.
     */
    public short[] equipSlots;
    /**
     * Each row starts with a skill id and a level, in that order, for the Skill constructor;
     * skillUses is a parallel counter array with one entry per row.
     */
    private short[][] skills;
    private short[] skillUses;
    /**
     * The inventory tables below are static, so every mate reads and changes the same stock. Rows
     * are {id, count}, and a consume call drops any row whose count reaches 0.
     */
    private static short[][] medicines;
    private static short[][] items;
    private static short[][] stones;
    private static short[][] scrolls;
    /**
     * Equipment ids grouped by tier, used by listEquipsOfTier; achievements has the same shape and
     * findMateIndex reads it one flag per id.
     */
    public static short[][] equipIds;
    public static boolean[][] achievements;
    private short counter;
    public static int gold;
    /**
     * Static but reset to 100 and rebuilt in each recalcStats, so it reflects whichever mate last
     * ran that method; addGold scales gains by it as a percentage.
     */
    private static short goldBonus;
    /**
     * Percentage applied to experience gains in addExp; 100 means no change.
     */
    private short expBonus;
    /**
     * Starts at 1; setSelected recomputes stats only when a different index is passed.
     */
    private short selected;

    public static int extraA = 0;
    public static int extraB = 0;
    public static int extraC = 0;
    /**
     * Written and read by saveStatic/loadStatic, after the achievement table.
     */
    public static int luckLevel, forgeCount, affection;
    private static String[] names;
    /**
     * Per-template tables with one entry per mate template, indexed by the template index held in
     * attack, and filled by loadMateTable.
     */
    public static short[] baseLife, baseMaxRage, baseEnergy,
            baseSkillPower, baseMagic, baseDefense, baseCrit,
            baseDodge, baseExp, baseMoveSpeed, baseRange,
            magicGrowth, defenseGrowth, critGrowth, dodgeGrowth,
            expGrowth, moveSpeedGrowth, baseSpirit;
    private static short[] baseAgility, baseLuck;
    /**
     * Set from the first short of /mate.dat and used as the length of each per-template array.
     */
    public static int mateCount = 0;

    /**
     * Creating any mate overwrites the static inventory tables with fresh copies from GameData and
     * sets gold to 3000. Constructing a mate after a load or during play therefore resets the
     * shared inventory. The argument templateId is the template index, kept in attack, and dodge starts at
     * 1 because it serves as the level counter.
     */
    public Mate(int templateId) {
        // names must already be loaded by loadMateTable, and templateId must be below mateCount.
        super.name = names[templateId];
        attack = (short) templateId;
        dodge = 1;
        counter = 0;
        equipSlots = new short[20];
        for (int i = 0; i < equipSlots.length; i++) {
            equipSlots[i] = 0;
        }
        skills = new short[0][0];
        skillUses = new short[0];
        medicines = new short[0][0];
        items = new short[0][0];
        stones = new short[0][0];
        scrolls = new short[0][0];
        equipIds = new short[0][0];
        achievements = new boolean[0][0];
        maxRage = 100;
        rage = 0;
        selected = 1;
        // The skill rows come from this template's row of GameData.skillTable; skillUses gets one
        // zero counter for each of them.
        skills = TextUtil.copyShortMatrix(GameData.skillTable[attack]);
        skillUses = new short[skills.length];
        medicines = TextUtil.copyShortMatrix(GameData.medicineTable);
        items = TextUtil.copyShortMatrix(GameData.itemTable);
        stones = TextUtil.copyShortMatrix(GameData.stoneTable);
        scrolls = TextUtil.copyShortMatrix(GameData.scrollTable);
        equipIds = TextUtil.copyShortMatrix(GameData.equipIdTable);
        achievements = TextUtil.copyBoolMatrix(GameData.equipFlagTable);
        // recalcStats must run before fillVitals so the full hp and mp are taken from the freshly
        // computed maxima.
        gold = 3000;
        recalcStats();
        fillVitals();
    }

    /**
     * Levels up without collecting any learned-skill messages.
     */
    public final void levelUpTo(int targetLevel) {
        gainLevels(targetLevel, null);
    }

    public final void gainLevels(int targetLevel, StringBuffer buf) {
        // Example: at level 3 with a target of 6, steps is 3, and learnSkills runs at levels 4, 5
        // and 6. A target at or below the current level runs no steps, but stats are still
        // recomputed and vitals refilled.
        int steps = targetLevel - dodge;
        for (int i = 0; i < steps; ++i) {
            dodge++;
            learnSkills(buf);
        }
        recalcStats();
        fillVitals();
    }

    /**
     * Sets hp and mp to their current maxima; call it after recalcStats so the maxima are up to
     * date.
     */
    public final void fillVitals() {
        super.hp = super.maxHp;
        mp = maxMp;
    }

    void recalcStats() {
        // Old values are kept so hp and mp can be rescaled after the maxima change.
        int oldHp = super.hp, oldMaxHp = super.maxHp;
        int oldMp = mp, oldMaxMp = maxMp;
        super.maxHp = GameData.computeMaxHp(this);
        maxMp = GameData.computeMaxMp(this);
        expToLevel = GameData.computeExpToLevel(this);
        defense = GameData.computeDefense(this);
        speed = GameData.computeSpeed(this);
        attackBonus = GameData.computeAttackBonus(this);
        defenseBonus = GameData.computeDefenseBonus(this);
        critBonus = GameData.computeCritBonus(this);
        dodgeBonus = GameData.computeDodgeBonus(this);
        // Both percentages go back to 100 before equipment adds to them, so repeated calls do not
        // stack bonuses.
        goldBonus = 100;
        expBonus = 100;
        for (int i = 0; i < equipSlots.length; ++i) {
            if (equipSlots[i] == 0) {
                continue;
            }

            // A count of 1 is enough here, since only the item's stat fields are read.
            Item item = new Item(equipSlots[i], 1);
            if (Item.isEquipment(item)) {
                defense += item.defense;
                speed += item.speed;
                attackBonus += item.attackBonus;
                defenseBonus += item.defenseBonus;
                critBonus += item.critBonus;
                dodgeBonus += item.dodgeBonus;
                super.maxHp += item.hpBonus;
                maxMp += item.mpBonus;
                goldBonus += item.goldBonus;
                expBonus += item.expBonus;
            } else {
                // A slot holding a non-equipment id is reported and skipped, and the loop goes on
                // with the other slots.
                XTools.showError("equipments error. index=" + i + " id="
                        + equipSlots[i], new IllegalArgumentException());
            }
        }

        // Passive skills add their bonuses on top of the equipment.
        for (int i = 0; i < skills.length; ++i) {
            // For passive skills, fields of Skill map onto stats: baseDamage to defense, range to
            // speed, cooldown to attackBonus, duration to defenseBonus, costMp to critBonus,
            // healAmount to dodgeBonus, hitRate to maxHp and critRate to maxMp.
            Skill s = new Skill(skills[i][0], skills[i][1]);
            if (Skill.isPassive(s)) {
                defense += s.baseDamage;
                speed += s.range;
                attackBonus += s.cooldown;
                defenseBonus += s.duration;
                critBonus += s.costMp;
                dodgeBonus += s.healAmount;
                super.maxHp += s.hitRate;
                maxMp += s.critRate;
            }
        }

        // Keeps the same fraction of hp with integer truncation; for example, hp 50 of 100 with a
        // new maximum of 120 gives 50*120/100 = 60. The check skips scaling when there was no old
        // maximum, which would otherwise divide by zero.
        if (oldMaxHp > 0) {
            super.hp = oldHp * super.maxHp / oldMaxHp;
        }
        if (oldMaxMp > 0) {
            mp = (short) (oldMp * maxMp / oldMaxMp);
        }
        // Clamping covers the case where no scaling happened and hp could exceed a lowered
        // maximum.
        super.hp = XTools.clamp(super.hp, 0, super.maxHp);
        mp = (short) XTools.clamp(mp, 0, maxMp);
    }

    /**
     * Stats are rebuilt only when the index actually changes.
     */
    public final void setSelected(int index, boolean ng) {
        System.out.println("index = " + index);
        if (selected != index) {
            selected = (short) index;
            recalcStats();
        }
    }

    private static boolean consumeMedicineOne(short id) {
        return consumeMedicine(id, 1);
    }

    /**
     * Finds the first row with this id and at least n units, then subtracts n. If any row reaches
     * zero, the table is rebuilt from the remaining positive rows in their old order. Example:
     * {{5,2},{7,1}} minus one of id 7 gives {{5,2}}. Returns false and changes nothing when no row
     * has enough.
     */
    public static boolean consumeItem(short id, int n) {
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == id && items[i][1] >= n) {
                items[i][1] -= n;
                int total = 0;
                for (int j = 0; j < items.length; j++) {
                    if (items[j][1] > 0) {
                        total++;
                    }
                }
                // The table is rebuilt only when at least one row has dropped to zero; the
                // surviving row arrays are reused as they are.
                if (total != items.length) {
                    short[][] remaining = new short[total][total];
                    total = 0;
                    for (int j = 0; j < items.length; j++) {
                        if (items[j][1] > 0) {
                            remaining[total] = items[j];
                            total++;
                        }
                    }
                    items = remaining;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Same first-match subtraction and compaction as consumeItem, applied to the stone table.
     */
    public static boolean consumeStone(short id, int n) {
        for (int i = 0; i < stones.length; i++) {
            if (stones[i][0] == id && stones[i][1] >= n) {
                stones[i][1] -= n;
                int total = 0;
                for (int j = 0; j < stones.length; j++) {
                    if (stones[j][1] > 0) {
                        total++;
                    }
                }
                if (total != stones.length) {
                    short[][] remaining = new short[total][total];
                    total = 0;
                    for (int j = 0; j < stones.length; j++) {
                        if (stones[j][1] > 0) {
                            remaining[total] = stones[j];
                            total++;
                        }
                    }
                    stones = remaining;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Same first-match subtraction and compaction as consumeItem, applied to the medicine table.
     */
    public static boolean consumeMedicine(short id, int n) {
        for (int i = 0; i < medicines.length; i++) {
            if (medicines[i][0] == id && medicines[i][1] >= n) {
                medicines[i][1] -= n;
                int total = 0;
                for (int j = 0; j < medicines.length; j++) {
                    if (medicines[j][1] > 0) {
                        total++;
                    }
                }
                if (total != medicines.length) {
                    short[][] remaining = new short[total][total];
                    total = 0;
                    for (int j = 0; j < medicines.length; j++) {
                        if (medicines[j][1] > 0) {
                            remaining[total] = medicines[j];
                            total++;
                        }
                    }
                    medicines = remaining;
                }

                return true;
            }
        }
        return false;
    }

    public static void addOne(short itemId) {
        addItemByType(itemId, (short) 1);
    }

    /**
     * Routes by id range: ids below 155 go to items, 179, 180 and 197 go to stones, and 181
     * through 196 go to medicines. Any other id is ignored, and scrolls are added only through
     * addScroll.
     */
    public static void addItemByType(short itemId, short amount) {
        if (itemId < 155) {
            addItem(itemId, amount);
        } else if (itemId == 179 || itemId == 180 || itemId == 197) {
            addStone(itemId, amount);
        } else if (itemId <= 196 && itemId >= 181) {
            addMedicine(itemId, amount);
        }

    }

    /**
     * Uses the same id routing as addItemByType; the consume result is ignored, so a shortfall
     * leaves the stock unchanged and is not reported.
     */
    public static void removeItemByType(short itemId, short amount) {
        if (itemId < 155) {
            consumeItem(itemId, amount);
        } else if (itemId == 179 || itemId == 180 || itemId == 197) {
            consumeStone(itemId, amount);
        } else if (itemId <= 196 && itemId >= 181) {
            consumeMedicine(itemId, amount);
        } else if (itemId == 194 || itemId == 198) {
            // Same subtraction and compaction as consumeItem, applied to the scroll table.
            for (int i = 0; i < scrolls.length; i++) {
                if (scrolls[i][0] == itemId && scrolls[i][1] >= amount) {
                    scrolls[i][1] -= amount;
                    int total = 0;
                    for (int j = 0; j < scrolls.length; j++) {
                        if (scrolls[j][1] > 0) {
                            total++;
                        }
                    }
                    if (total != scrolls.length) {
                        short[][] remaining = new short[total][total];
                        total = 0;
                        for (int j = 0; j < scrolls.length; j++) {
                            if (scrolls[j][1] > 0) {
                                remaining[total] = scrolls[j];
                                total++;
                            }
                        }
                        scrolls = remaining;
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * Adds n to an existing row with this id; otherwise appends a new {id, n} row, with n cast to
     * short. Always returns true.
     */
    public static boolean addItem(short id, int n) {
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == id) {
                items[i][1] += n;
                return true;
            }
        }

        // The new table is one row longer; arraycopy moves the old row references, and the last
        // row is left for the new entry.
        short[][] extended = new short[items.length + 1][2];
        System.arraycopy(items, 0, extended, 0, items.length);
        extended[extended.length - 1][0] = id;
        extended[extended.length - 1][1] = (short) n;
        items = extended;
        return true;
    }

    /**
     * Same add-or-append logic as addItem, for stones.
     */
    public static boolean addStone(short id, short n) {
        for (int i = 0; i < stones.length; ++i) {
            if (stones[i][0] == id) {
                stones[i][1] += n;
                return true;
            }
        }

        short[][] extended = new short[stones.length + 1][2];
        System.arraycopy(stones, 0, extended, 0, stones.length);
        extended[extended.length - 1][0] = id;
        extended[extended.length - 1][1] = n;
        stones = extended;
        return true;
    }

    /**
     * Same add-or-append logic as addItem, for medicines.
     */
    public static boolean addMedicine(short id, short n) {
        for (int i = 0; i < medicines.length; ++i) {
            if (medicines[i][0] == id) {
                medicines[i][1] += n;
                return true;
            }
        }

        short[][] extended = new short[medicines.length + 1][2];
        System.arraycopy(medicines, 0, extended, 0, medicines.length);
        extended[extended.length - 1][0] = id;
        extended[extended.length - 1][1] = n;
        medicines = extended;
        return true;
    }

    /**
     * Same add-or-append logic as addItem, for scrolls.
     */
    public static boolean addScroll(short id, short n) {
        for (int i = 0; i < scrolls.length; ++i) {
            if (scrolls[i][0] == id) {
                scrolls[i][1] += n;
                return true;
            }
        }

        short[][] extended = new short[scrolls.length + 1][2];
        System.arraycopy(scrolls, 0, extended, 0, scrolls.length);
        extended[extended.length - 1][0] = id;
        extended[extended.length - 1][1] = n;
        scrolls = extended;
        return true;
    }

    /**
     * Builds six recovery values: hp and mp each as a flat bonus plus a percentage of the maximum,
     * then the four cure flags. Example: hpBonus 50 and hpPercent 10 with maxHp 400 gives 50 +
     * 400*10/100 = 90. It returns 0 when refused, the negated hp amount when the item heals hp,
     * and otherwise the mp amount.
     */
    public final int useConsumable(Item item, boolean showMessage) {
        int[] recover = new int[] {
            item.hpBonus + super.maxHp * item.hpPercent / 100,
            item.mpBonus + maxMp * item.mpPercent / 100, item.cures[0],
            item.cures[1], item.cures[2], item.cures[3]
        };

        // Checked in order: full hp, full mp, then a dead target. Each refusal returns before
        // anything is applied or consumed.
        if (recover[0] != 0 && super.hp == super.maxHp) {
            MenuScreen.showMessageFlag("目标生命已满", false);
            return 0;
        }
        if (recover[1] != 0 && mp == maxMp) {
            MenuScreen.showMessageFlag("目标真气已满", false);
            return 0;
        }
        // Only an item whose fourth cure flag equals 1 may be used on a dead target.
        if (isDead() && recover[5] != 1) {
            MenuScreen.showMessageFlag("目标已死亡", false);
            return 0;
        }

        if (!isDead() || recover[5] == 1) {
            heal(recover[0]);
            int oldMp = mp;
            mp += recover[1];
            // mp is clamped to 0..maxMp after the raw addition.
            mp = (short) XTools.clamp(mp, 0, maxMp);
            oldMp = mp - oldMp;
        }

        // Each cure flag equal to 1 clears one status entry: column 1 of rows 6 and 7, and column
        // 0 of row 8.
        if (recover[2] == 1) {
            statusTable[6][1] = 0;
        }

        if (recover[3] == 1) {
            statusTable[7][1] = 0;
        }

        if (recover[4] == 1) {
            statusTable[8][0] = 0;
        }

        if (showMessage) {
            if (recover[0] != 0) {
                MenuScreen.showMessageFlag("恢复" + recover[0] + "点生命", false);
            }
            if (recover[1] != 0) {
                MenuScreen.showMessageFlag("恢复" + recover[1] + "点真气", false);
            }
            if (recover[2] != 0) {
                MenuScreen.showMessageFlag("中毒解除", false);
            }
            if (recover[3] != 0) {
                MenuScreen.showMessageFlag("灼烧解除", false);
            }
            if (recover[4] != 0) {
                MenuScreen.showMessageFlag("眩晕解除", false);
            }
        }

        // One unit is always taken from the medicine table, whichever list the item was picked
        // from; an item that restores neither hp nor mp is still consumed and returns 0.
        consumeMedicineOne(item.id);
        return ((recover[0] == 0) ? recover[1] : (-recover[0]));
    }

    /**
     * Puts the item into slot 0 after a level check against dodge. The previous slot 0 id is
     * overwritten without being returned to the inventory.
     */
    public final boolean equip(Item title) {
        if (dodge < title.requiredLevel) {
            MenuScreen.showMessageFlag("等级不足无法装备", false);
            return false;
        }

        equipSlots[0] = title.id;
        recalcStats();
        MenuScreen.showMessageFlag("装备称号成功", false);
        return true;
    }

    /**
     * Equipment goes into its slot, ids 181 through 196 are used as consumables, other items with
     * slot 0 go through equip, and anything else is refused.
     */
    public final boolean useOrEquip(Item item) {
        if (Item.isEquipment(item)) {
            if (dodge < item.requiredLevel) {
                MenuScreen.showMessageFlag("等级不足无法装备", false);
                return false;
            }

            // The old id is saved before the slot is overwritten so it can be returned to the
            // inventory. A weapon kept for one mate (negative slot) goes into the weapon slot 1.
            short oldId = equipSlots[item.slot < 0 ? 1 : item.slot];
            // Stats are recomputed before the inventory changes; then the new item leaves the item
            // table and any previous occupant goes back into it.
            equipSlots[item.slot < 0 ? 1 : item.slot] = item.id;
            recalcStats();
            consumeItem(item.id, 1);
            if (oldId != 0) {
                addItem(oldId, 1);
            }
            MenuScreen.showMessageFlag("装备完毕", false);
            return true;
        } else if (item.id <= 196 && item.id >= 181) {
            // A nonzero result from useConsumable means it was applied.
            if (useConsumable(item, true) != 0) {
                return true;
            } else {
                return false;
            }
        } else if (item.slot == 0) {
            return equip(item);
        } else {
            MenuScreen.showMessageFlag("无法使用该物品", false);
            return false;
        }
    }

    /**
     * Builds one Item per stone row, carrying its count, in table order.
     */
    public static Item[] listStones() {
        ObjectList list = new ObjectList(stones.length);
        for (int i = 0; i < stones.length; i++) {
            list.add(new Item(stones[i][0], stones[i][1]));
        }

        Item[] result = new Item[list.size()];
        list.copyTo(result);
        return result;
    }

    /**
     * Builds one Item per item row, carrying its count, in table order.
     */
    public static Item[] listItems() {
        ObjectList list = new ObjectList(items.length);
        for (int i = 0; i < items.length; i++) {
            list.add(new Item(items[i][0], items[i][1]));
        }

        Item[] result = new Item[list.size()];
        list.copyTo(result);
        return result;
    }

    /**
     * Items with a positive slot are always included; others only when their slot equals type.
     * Example: with type -3, items with slot 2 and slot -3 are returned, but one with slot -1 is
     * not.
     */
    public static Item[] listItemsByType(int type) {
        ObjectList list = new ObjectList(items.length);
        for (int i = 0; i < items.length; i++) {
            Item item = new Item(items[i][0], items[i][1]);
            if (item.slot > 0) {
                list.add(item);
                continue;
            }
            if (item.slot == type) {
                list.add(item);
            }
        }
        Item[] result = new Item[list.size()];
        list.copyTo(result);
        return result;
    }

    /**
     * Keeps items whose slot equals type. For type 1 it also adds negative-slot items tied to this
     * template: template 2 matches slot -(2+1) = -3.
     */
    public final Item[] listItemsFor(int type) {
        ObjectList list = new ObjectList(items.length);
        for (int i = 0; i < items.length; i++) {
            Item item;
            if ((item = new Item(items[i][0], items[i][1])).slot == type) {
                list.add(item);
            }
            if (type == 1 && item.slot < 0) {
                if (item.slot == -(attack + 1)) {
                    list.add(item);
                }
            }
        }

        Item[] result = new Item[list.size()];
        list.copyTo(result);
        return result;
    }

    /**
     * Builds one Item per scroll row, carrying its count, in table order.
     */
    public static Item[] listScrolls() {
        ObjectList list = new ObjectList(scrolls.length);
        for (int i = 0; i < scrolls.length; i++) {
            list.add(new Item(scrolls[i][0], scrolls[i][1]));
        }

        Item[] result = new Item[list.size()];
        list.copyTo(result);
        return result;
    }

    /**
     * Builds one Item per medicine row, carrying its count, in table order.
     */
    public static Item[] listMedicines() {
        ObjectList list = new ObjectList(medicines.length);
        for (int i = 0; i < medicines.length; i++) {
            list.add(new Item(medicines[i][0], medicines[i][1]));
        }

        Item[] result = new Item[list.size()];
        list.copyTo(result);
        return result;
    }

    /**
     * tier must be a valid row index of equipIds; each id is wrapped as a single Item.
     */
    public static Item[] listEquipsOfTier(int tier) {
        ObjectList list = new ObjectList(equipIds[tier].length);
        for (int i = 0; i < equipIds[tier].length; i++) {
            list.add(new Item(equipIds[tier][i], 1));
        }

        Item[] result = new Item[list.size()];
        list.copyTo(result);
        return result;
    }

    /**
     * Maps slots 1..4 to entries 0..3 of the result.
     */
    public final Item[] listEquippedItems() {
        Item[] list = new Item[4];
        for (int i = 0; i < list.length; i++) {
            short id = equipSlots[i + 1];
            if (id != -1) {
                list[i] = new Item(id, 1);
            }
        }
        return list;
    }

    /**
     * Slot numbers here are offset by one, because equipSlots[0] is handled separately by equip
     * and unequipTitle.
     */
    public final Item getEquipped(int slot) {
        // Returns null for an empty slot.
        short id = equipSlots[slot + 1];
        if (id != 0) {
            return new Item(id, 1);
        }
        return null;
    }

    /**
     * Keeps skills of kind 0 or 1, while listBasicSkills keeps only kind 0.
     */
    public final Skill[] getActiveSkills() {
        return filterSkills(new short[] {
            0, 1
        });
    }

    public final Skill[] listBasicSkills() {
        return filterSkills(new short[] {
            0
        });
    }

    /**
     * Builds a Skill for each row and keeps those whose kind is in kinds, preserving row order.
     */
    private Skill[] filterSkills(short[] kinds) {
        ObjectList list = new ObjectList(skills.length);
        for (int i = 0; i < skills.length; i++) {
            Skill s = new Skill(skills[i][0], skills[i][1]);
            if (XTools.contains(s.kind, kinds)) {
                list.add(s);
            }
        }

        Skill[] result = new Skill[list.size()];
        list.copyTo(result);
        return result;
    }

    /**
     * Write order: gold, medicines, items, scrolls, stones, equipIds, achievements, luckLevel,
     * forgeCount, affection, then the unlock flags. loadStatic reads in exactly this order.
     */
    public static void saveStatic(DataOutputStream dos) throws IOException {
        dos.writeInt(gold);
        TextUtil.writeShortMatrix(dos, medicines);
        TextUtil.writeShortMatrix(dos, items);
        TextUtil.writeShortMatrix(dos, scrolls);
        TextUtil.writeShortMatrix(dos, stones);
        TextUtil.writeShortMatrix(dos, equipIds);
        TextUtil.writeBoolMatrix(dos, achievements);
        dos.writeInt(luckLevel);
        dos.writeInt(forgeCount);
        dos.writeInt(affection);
        for (int i = 0; i < unlockFlags.length; i++) {
            dos.writeBoolean(unlockFlags[i]);
        }

    }

    /**
     * Replaces every shared table from the stream, in the order saveStatic writes them.
     */
    public static void loadStatic(DataInputStream dis) throws IOException {
        gold = dis.readInt();
        medicines = TextUtil.readIntShortMatrix(dis);
        items = TextUtil.readIntShortMatrix(dis);
        scrolls = TextUtil.readIntShortMatrix(dis);
        stones = TextUtil.readIntShortMatrix(dis);
        equipIds = TextUtil.readIntShortMatrix(dis);
        achievements = TextUtil.readBoolMatrix(dis);
        luckLevel = dis.readInt();
        forgeCount = dis.readInt();
        affection = dis.readInt();
        for (int i = 0; i < unlockFlags.length; i++) {
            unlockFlags[i] = dis.readBoolean();
        }

    }

    /**
     * Neither the template index in attack nor skill-driven stats are written, so load must target
     * a Mate built with the same template.
     */
    public final void save(DataOutputStream dos) throws IOException {
        dos.writeShort(dodge);
        dos.writeShort(counter);
        dos.writeInt(super.hp);
        dos.writeInt(super.maxHp);
        dos.writeShort(mp);
        dos.writeShort(maxMp);
        dos.writeShort(maxRage);
        dos.writeShort(rage);
        dos.writeInt(exp);
        XTools.writeShortArray(dos, equipSlots);
        TextUtil.writeShortMatrix(dos, skills);
        XTools.writeShortArray(dos, skillUses);
    }

    /**
     * Reads the fields in the exact order save writes them.
     */
    public final void load(DataInputStream dis) throws IOException {
        dodge = dis.readShort();
        counter = dis.readShort();
        super.hp = dis.readInt();
        super.maxHp = dis.readInt();
        mp = dis.readShort();
        maxMp = dis.readShort();
        maxRage = dis.readShort();
        rage = dis.readShort();
        exp = dis.readInt();
        equipSlots = XTools.readShortArray(dis);
        skills = TextUtil.readIntShortMatrix(dis);
        skillUses = XTools.readShortArray(dis);
        // The stored maxHp and maxMp serve as the old maxima, so the loaded hp and mp are rescaled
        // to the recomputed values.
        recalcStats();
    }

    /**
     * Appends this template's base and growth values, each under a readable label, to Fighter's
     * string.
     */
    public final String toString() {
        return super.toString() + "Mate{" + "姓名=" + names[attack] + "魔法基数="
                + baseMagic[attack] + "防御基数=" + baseDefense[attack] + "暴击基数="
                + baseCrit[attack] + "闪躲基数=" + baseDodge[attack] + "经验基数="
                + baseExp[attack] + "魔法成长=" + magicGrowth[attack] + "防御成长="
                + defenseGrowth[attack] + "暴击成长=" + critGrowth[attack] + "闪躲成长="
                + dodgeGrowth[attack] + "经验成长=" + expGrowth[attack] + "战斗移动速度基数"
                + baseMoveSpeed[attack] + "战斗移动速度成长" + moveSpeedGrowth[attack] + '}';
    }

    /**
     * The file starts with the template count, followed for each template by twenty shorts in the
     * order read below and then a UTF name. The read order defines the file layout, while the
     * allocation order above does not matter.
     */
    public static void loadMateTable() throws IOException {
        DataInputStream dis = XTools.openResource("/mate.dat");
        names = new String[(mateCount = dis.readShort())];
        baseLife = new short[mateCount];
        baseMagic = new short[mateCount];
        baseMaxRage = new short[mateCount];
        baseDefense = new short[mateCount];
        baseCrit = new short[mateCount];
        baseDodge = new short[mateCount];
        baseExp = new short[mateCount];
        baseMoveSpeed = new short[mateCount];
        baseRange = new short[mateCount];
        baseAgility = new short[mateCount];
        baseEnergy = new short[mateCount];
        magicGrowth = new short[mateCount];
        baseSkillPower = new short[mateCount];
        defenseGrowth = new short[mateCount];
        critGrowth = new short[mateCount];
        dodgeGrowth = new short[mateCount];
        expGrowth = new short[mateCount];
        moveSpeedGrowth = new short[mateCount];
        baseSpirit = new short[mateCount];
        baseLuck = new short[mateCount];
        for (int i = 0; i < mateCount; ++i) {
            baseLife[i] = dis.readShort();
            baseMaxRage[i] = dis.readShort();
            baseEnergy[i] = dis.readShort();
            baseSkillPower[i] = dis.readShort();
            baseMagic[i] = dis.readShort();
            baseDefense[i] = dis.readShort();
            baseCrit[i] = dis.readShort();
            baseDodge[i] = dis.readShort();
            baseExp[i] = dis.readShort();
            baseMoveSpeed[i] = dis.readShort();
            baseRange[i] = dis.readShort();
            baseAgility[i] = dis.readShort();
            magicGrowth[i] = dis.readShort();
            defenseGrowth[i] = dis.readShort();
            critGrowth[i] = dis.readShort();
            dodgeGrowth[i] = dis.readShort();
            expGrowth[i] = dis.readShort();
            moveSpeedGrowth[i] = dis.readShort();
            baseSpirit[i] = dis.readShort();
            baseLuck[i] = dis.readShort();
            names[i] = dis.readUTF();
        }

        dis.close();
    }

    /**
     * Rolls XTools.randomInt(0, 1000) and hits only when the roll exceeds defenseBonus plus
     * statusTable[0][0]; otherwise it returns -1. Example: with defenseBonus 150 and a status
     * value of 50, the roll must exceed 200.
     */
    public final int attack(Fighter attacker, Skill skill) {
        int roll = XTools.randomInt(0, 1000);
        if (roll > defenseBonus + statusTable[0][0]) {
            return GameData.computeAttackDamage(attacker, this);
        }
        return -1;
    }

    /**
     * Rows whose skill id is 2 or less are skipped; the first row matching the skill id gets its
     * use counter incremented.
     */
    public final void countSkillHit(Skill skill) {
        for (int i = 0; i < skills.length; ++i) {
            if (skills[i][0] <= 2) {
                continue;
            }

            if (skills[i][0] == skill.skillId) {
                ++skillUses[i];
                return;
            }
        }

    }

    /**
     * The message shows the base amount and, above 100, the percentage; the credited gold is
     * amount*goldBonus/100, so 200 at 150 gives 300. buf must be non-null.
     */
    public static void addGold(int amount, StringBuffer buf) {
        buf.append("|");
        buf.append("获得金钱").append(amount);
        if (goldBonus > 100) {
            buf.append("*").append(goldBonus).append("%");
        }
        amount = amount * goldBonus / 100;
        Mate.gold += amount;
    }

    /**
     * Scales the gain the same way as addGold, but with this mate's expBonus, then lets
     * checkLevelUp spend the experience on levels.
     */
    public final void addExp(int amount, StringBuffer buf) {
        buf.append("获得经验").append(amount);
        if (expBonus > 100) {
            buf.append("*").append(expBonus).append("%");
        }

        amount = amount * expBonus / 100;
        exp += amount;
        checkLevelUp(buf);
    }

    /**
     * Uses two rule tables per template. In the first, rows {level, skillId} teach the first skill
     * whose level equals the current one. In the second, row i as {start, interval, cap} raises
     * skill row i's id by one whenever the level is past start and (level - start) is a multiple
     * of interval, up to cap. Example: start 5 and interval 3 raise the skill at 8, 11 and 14.
     */
    private void learnSkills(StringBuffer buf) {
        for (int i = 0; i < GameData.skillRules[attack][0].length; i++) {
            if (dodge == GameData.skillRules[attack][0][i][0]) {
                learnSkill(GameData.skillRules[attack][0][i][1]);
                Skill skill = new Skill(GameData.skillRules[attack][0][i][1], 1);
                if (buf != null) {
                    buf.append("学会了").append(skill.name).append("技能").append("|");
                }
                break;
            }
        }

        for (int i = 0; i < GameData.skillRules[attack][1].length; i++) {
            if (dodge - GameData.skillRules[attack][1][i][0] > 0) {
                if ((dodge - GameData.skillRules[attack][1][i][0])
                        % GameData.skillRules[attack][1][i][1] == 0) {
                    // Row i of the second rule table applies only when the mate has a skill row at
                    // the same index.
                    if (skills.length > i) {
                        if (skills[i][0] < GameData.skillRules[attack][1][i][2]) {
                            skills[i][0]++;
                            Skill skill = new Skill(skills[i][0], 1);
                            if (buf != null) {
                                buf.append(skill.name).append("技能升至")
                                        .append(skill.level).append("级")
                                        .append("|");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * At level 300 or more, experience is zeroed and no level is gained. Otherwise each call that
     * has enough experience spends expToLevel, raises the level, learns skills, recomputes (which
     * gives a new expToLevel), and recurses until the experience falls short. Example: 250 exp
     * with a cost of 100 then 120 gives two levels and 30 exp left.
     */
    private boolean checkLevelUp(StringBuffer buf) {
        if (dodge >= 300) {
            buf.append("|").append("已经升至最高等级");
            exp = 0;
            return false;
        }

        if (exp >= expToLevel) {
            exp -= expToLevel;
            dodge++;
            buf.append("|").append("等级升至").append(dodge).append("级|");
            learnSkills(buf);
            recalcStats();
            while (checkLevelUp(buf)) {
            }
            fillVitals();
            return true;
        }
        return false;
    }

    /**
     * Matches against column 0 of the skill rows only.
     */
    public final boolean hasSkill(int skillId) {
        for (int i = 0; i < skills.length; ++i) {
            if (skillId == skills[i][0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * mp does not drop below 0, even when the cost is larger than the current mp.
     */
    public final void spendSkillCost(Skill skill) {
        mp -= skill.energyCost;
        mp = (short) Math.max(0, mp);
        if (XTools.contains(skill.skillId, GameData.rageResetSkills)) {
            rage = 0;
        }
    }

    /**
     * Raises rage by one, never above maxRage.
     */
    public final void increaseRage() {
        rage++;
        rage = (short) Math.min(maxRage, rage);
    }

    /**
     * Returns false if the id is already present. Otherwise it appends a row {skillId, 1} and a
     * zero use counter, then recomputes stats. skills must have at least one row, because the
     * width of the first row is read.
     */
    public final boolean learnSkill(short skillId) {
        for (int i = 0; i < skills.length; ++i) {
            if (skills[i][0] == skillId) {
                return false;
            }
        }
        short[][] extendedSkills = new short[skills.length + 1][skills[0].length + 1];
        short[] extendedUses = new short[skillUses.length + 1];
        System.arraycopy(skills, 0, extendedSkills, 0, skills.length);
        System.arraycopy(skillUses, 0, extendedUses, 0, skillUses.length);
        extendedSkills[extendedSkills.length - 1][0] = skillId;
        extendedSkills[extendedSkills.length - 1][1] = 1;
        extendedUses[extendedUses.length - 1] = 0;
        skills = extendedSkills;
        skillUses = extendedUses;
        recalcStats();
        return true;
    }

    /**
     * Rejects any change that would make gold negative and leaves gold unchanged; gold 100 with
     * amount -150 returns false.
     */
    public static boolean addMoney(int amount) {
        int newGold = gold + amount;
        if (newGold < 0) {
            return false;
        } else {
            gold = newGold;
            return true;
        }
    }

    /**
     * Returns the count of the first matching row, or -1 when the id is not held.
     */
    public static int getMedicineCount(int id) {
        for (int i = 0; i < medicines.length; ++i) {
            if (medicines[i][0] == id) {
                return medicines[i][1];
            }
        }
        return -1;
    }

    /**
     * Returns a nonzero occupant to the item table through addItem, whatever its id range, then
     * clears the slot.
     */
    public final void unequipSlot(int slotIndex) {
        if (equipSlots[slotIndex] != 0) {
            addItem(equipSlots[slotIndex], 1);
        }
        equipSlots[slotIndex] = 0;
        recalcStats();
    }

    /**
     * Clears slot 0 without putting its item back into the inventory.
     */
    public final void unequipTitle() {
        equipSlots[0] = 0;
        recalcStats();
    }

    /**
     * Sums the counts of every row with this id and returns 0 when none match.
     */
    public static int countStones(int id) {
        int total = 0;
        for (int i = 0; i < stones.length; ++i) {
            if (stones[i][0] == id) {
                total += stones[i][1];
            }
        }
        return total;
    }

    /**
     * Wraps the current total count of this stone id in an Item, with a count of 0 when none are
     * held.
     */
    public static Item makeStone(int id) {
        return new Item(id, countStones(id));
    }

    /**
     * Finds the first tier and position holding id. If its flag is false it returns -2; if true it
     * returns the party index whose slot 0 holds id, or -1 when no member does. An id absent from
     * every tier also gives -1.
     */
    public static byte findMateIndex(short id) {
        for (int i = 0; i < equipIds.length; ++i) {
            for (int j = 0; j < equipIds[i].length; ++j) {
                if (equipIds[i][j] == id) {
                    if (achievements[i][j]) {
                        Mate[] mates = Game.getParty();
                        for (int k = 0; k < mates.length; ++k) {
                            if (mates[k].equipSlots[0] == id) {
                                return (byte) k;
                            }
                        }
                        return -1;
                    } else {
                        return -2;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Builds a Message of type 0 from Settings.vars[33].
     */
    public static Message defaultOption() {
        return new Message(0, Settings.vars[33]);
    }

    /**
     * Checks Settings.vars[9] through vars[19] and adds a type-1 Message with index i for each
     * nonzero entry, keeping index order.
     */
    public static Message[] availableOptions() {
        ObjectList list = new ObjectList(10);
        for (int i = 0; i < 11; i++) {
            Message opt = new Message(1, i);
            if (Settings.vars[i + 9] != 0) {
                list.add(opt);
            }
        }

        Message[] options = new Message[list.size()];
        list.copyTo(options);
        return options;
    }

    /**
     * Rows longer than one entry clear column 1; single-entry rows clear column 0.
     */
    public final void clearStatus() {
        for (int i = 0; i < statusTable.length; ++i) {
            if (statusTable[i].length > 1) {
                statusTable[i][1] = 0;
            } else {
                statusTable[i][0] = 0;
            }
        }
    }
}

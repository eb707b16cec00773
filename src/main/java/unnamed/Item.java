package unnamed;

/**
 * A view of one row of item.dat. The 21 static tables are filled by Game.run in file order; an
 * instance copies the values of its id.
 *
 * Kinds (kinds[id], kept in slot): -(t+1) weapon only mate t may use (worn in equipSlots[1]),
 * 0 title (equipSlots[0]), 1 weapon, 2 armour, 3 helmet, 4 accessory (equipSlots[kind]),
 * 5 medicine, 6 crystal, 7 scroll, 8 other. Id 0 is the empty equipment slot.
 */
public final class Item {

    // Bits of effectIds[id]: the three cures, revive, and hp/mp values given in percent.
    private static final int CURE_BITS = 4;
    /**
     * Above the cure bits, 16 (bit 4) marks hpValues as a percentage and 32 (bit 5) marks mpValues
     * as one.
     */
    private static final int HP_PERCENT = 16;
    private static final int MP_PERCENT = 32;

    public static short[] kinds;
    public static String[] names;
    public static short[] icons;
    public static String[] descriptions;
    public static short[] prices;
    public static short[] hpValues;
    public static short[] mpValues;
    public static short[] attackValues;
    public static short[] defenseValues;
    public static short[] speedValues;
    public static short[] hitValues;
    public static short[] dodgeValues;
    public static short[] critValues;
    public static short[] levelLimits;
    public static short[] targets;
    public static short[] effectIds;
    public static short[] durations;
    public static short[] sellPrices;
    public static short[][] recipes;
    public static short[] soundIds;
    public static short[] rarities;

    public short id;
    public short slot;
    public String name = "";
    public String desc = "";
    public short price;
    public short maxCount;
    public short requiredLevel;
    public short hpBonus;
    public short mpBonus;
    public short hpPercent;
    public short mpPercent;
    /**
     * [0] cures poison, [1] burn, [2] stun, [3] usable on a dead target.
     */
    public short[] cures = new short[CURE_BITS];
    public short attackBonus;
    public short defense;
    public short speed;
    public short critBonus;
    public short dodgeBonus;
    public short defenseBonus;
    public short counter;
    public short goldBonus;
    public short expBonus;
    public short rage;
    /**
     * Strengthening success in percent per normal crystal, for reaching this id.
     */
    public short rate;

    /**
     * count is kept in maxCount; -1 marks shop stock.
     */
    public Item(int id, int count) {
        // Set before the range check, so a bad id still yields an Item with that id and count, but
        // with an empty name and desc and zero stats.
        this.id = (short) id;
        this.maxCount = (short) count;
        // Only kinds.length is checked. Every other table is read at the same index, so all of
        // them must be at least that long.
        if (id < 0 || id >= kinds.length) {
            XTools.showError("item not found. id = " + id, new IllegalArgumentException());
            return;
        }

        slot = kinds[id];
        name = names[id];
        desc = descriptions[id];
        price = prices[id];
        requiredLevel = levelLimits[id];
        attackBonus = attackValues[id];
        defense = defenseValues[id];
        speed = speedValues[id];
        critBonus = critValues[id];
        dodgeBonus = dodgeValues[id];
        // Mate.attack rolls against defenseBonus to let a hit miss, which is the dodge ("躲避")
        // the menus show, so the dodge value feeds both.
        defenseBonus = dodgeValues[id];
        rate = rarities[id];

        int effect = effectIds[id];
        for (int i = 0; i < CURE_BITS; i++) {
            // Bit i of the effect sets cures[i]. For example, effect 19 (binary 10011) gives cures
            // {1, 1, 0, 0} and an hp value read as a percentage.
            cures[i] = (short) ((effect >> i) & 1);
        }
        // A medicine flagged as percent restores that share of the maximum instead of a flat
        // amount.
        if ((effect & HP_PERCENT) != 0) {
            // Only one of hpPercent and hpBonus is set from the table; the other stays 0. The same
            // holds for mp.
            hpPercent = hpValues[id];
        } else {
            hpBonus = hpValues[id];
        }
        if ((effect & MP_PERCENT) != 0) {
            mpPercent = mpValues[id];
        } else {
            mpBonus = mpValues[id];
        }
    }

    /**
     * True for what can be worn in Mate.equipSlots: titles, weapons, armour and accessories.
     */
    public static boolean isEquipment(Item item) {
        // Slots -4..-1 cover weapons for mates 0..3 only, so a mate-bound weapon for a higher mate
        // id falls outside the range. Id 0 is excluded as the empty slot.
        return item.id > 0 && item.slot >= -4 && item.slot <= 4;
    }
}

package unnamed;

/**
 * Per-level tables (indexed by level = scene index, below 100) and fixed id lists.
 */
public final class Constants {

    /**
     * Every level index must stay below this, or the table lookups throw.
     */
    private static final int LEVELS = 100;

    /**
     * Per-level scratch flags, cleared when a level starts.
     */
    public static int[] levelFlags = new int[LEVELS];

    /**
     * [level] field track - 1 (track 0 is the title music).
     */
    public static short[] levelMusic = new short[LEVELS];

    /**
     * [level] overlay: 0 snow, 1 falling leaves, -1 none.
     */
    public static short[] layerTypes = new short[LEVELS];

    /**
     * [level] place name drawn in the top right corner.
     */
    public static String[] labels = new String[LEVELS];

    /**
     * [map id] place name for save slots and the world map; map id = level.
     */
    public static String[] locationNames = new String[LEVELS];

    /**
     * Last id of every strengthening chain (strengthening turns id into id + 1). Per mate block
     * of 23 weapon ids: chains of 6, 6, 6 and the divine weapon chain of 5 (19-23 for mate 0);
     * then armour 93-112, helmets 113-132, accessories 133-152 in chains of 5.
     */
    public static short[] maxLevelItems = {
        6, 12, 18, 23, 29, 35, 41, 46, 52, 58, 64, 69, 75, 81, 87, 92,
        97, 102, 107, 112, 117, 122, 127, 132, 137, 142, 147, 152 };

    /**
     * Skills that cost 100 rage instead of mp.
     */
    public static int[] rageSkillIds = {8, 9, 10, 11};

    /**
     * [shop level][category] item ids: 0 medicines, 1 equipment, 2 crystals.
     */
    public static int[][][] shopTables = {
        {{181, 183, 185, 187, 189, 192}, {1, 24, 47, 70, 93, 113, 133}, {179, 180}},
        {{181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193},
            {7, 30, 53, 76, 98, 118, 138}, {179, 180, 197}} };

    static {
        // Every level defaults to no overlay and an empty label; only levels 0 and 1 are filled in
        // below.
        for (int i = 0; i < LEVELS; i++) {
            layerTypes[i] = -1;
            labels[i] = "";
        }
        // The game plays this entry + 1, so level 1 gets track 2 and every other level gets track
        // 1.
        levelMusic[1] = 1;
        layerTypes[0] = 0;
        labels[0] = "金陵郊外";
        labels[1] = "金陵城";
        // This is copied after the labels are set so the map names match them. Later writes to
        // labels do not reach locationNames.
        System.arraycopy(labels, 0, locationNames, 0, LEVELS);
    }
}

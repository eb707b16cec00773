package unnamed;

/**
 * Battle HUD drawn with plain shapes: loading bar, command cross, turn strip, status panels,
 * damage numbers. Also owns the shared selection cursor that Ui uses in the menus.
 */
public final class Hud {

    /** Shared cursor actor: "/battlejiantou" in battle, "/k_select" elsewhere (set by BattleScreen and Ui). */
    public static Actor screenActor;

    /** Experience credited for removing a monster's whole HP. */
    public static int expScale = 100;

    /** Per-slot frame counters of drawDamageNumbers: 0-2 heroes, 3-6 monsters. */
    public static int[] damageDigits = new int[7];

    /**
     * Set only by moveTo. drawMenu and drawMenuLarge read it every frame, so the cursor stays
     * where it was last put until the next moveTo.
     */
    private static int cursorX;
    private static int cursorY;

    /** Command cross: [row][col] = command id, -1 = empty. */
    private static final int[][] GRID = { { -1, 2, -1, -1 }, { 3, 0, 4, 5 }, { -1, 1, -1, -1 } };
    /**
     * Labels indexed by the command ids stored in GRID, so the two tables must stay in step.
     * Screens 176 wide or narrower show only the first character of each label.
     */
    private static final String[] COMMANDS = { "攻击", "商店", "秒杀", "物品", "技能", "保护" };

    private Hud() {
    }

    // ---------- loading ----------

    /** Draws and presents one whole loading frame with a bar at percent. */
    public static void showProgress(int percent) {
        // Takes the shared buffer, clears all of it and waits one frame itself, so every call
        // replaces whatever was on screen before.
        Graphics2 g = Game.getGraphics();
        int w = Input.screenWidth();
        int h = Input.screenHeight();
        g.clearScreen(0);
        // The bar spans the width less 20 px on each side. bar clamps percent, so values past 100
        // draw a full bar and negative ones an empty bar.
        bar(g, 20, h / 2, w - 40, 8, percent, 100, 0xE0B040);
        g.setColor(0xFFFFFF);
        g.drawString("加载中... " + percent + "%", w / 2, h / 2 - 20, 17);
        Game.waitFrame();
    }

    /** Nothing reads a loading state; kept for the caller. */
    public static void setLoading(boolean loading) {
    }

    /** The HUD has no art to load: only the damage counters need resetting. */
    public static void prepare() {
        // A fresh array restarts the rise of every slot from frame 0 for the next battle.
        damageDigits = new int[7];
    }

    /** End of battle: nothing was loaded, so only the counters are cleared. */
    public static void flush() {
        damageDigits = new int[7];
    }

    // ---------- cursor ----------

    public static void moveTo(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /** Draws and advances the cursor actor at the moveTo position (a marker if there is none). */
    public static void drawMenu(Graphics2 g) {
        if (screenActor == null) {
            // Fallback when no cursor actor is set: a 7x7 square centred on the cursor point.
            g.fillRect(cursorX - 3, cursorY - 3, 7, 7, 0xFFE040);
            return;
        }
        drawActor(g, screenActor, cursorX, cursorY);
    }

    /** 360-wide screens use the same cursor. */
    public static void drawMenuLarge(Graphics2 g) {
        drawMenu(g);
    }

    /** Draws one animation frame regardless of the actor's visible flag, then advances it. */
    private static void drawActor(Graphics2 g, Actor a, int x, int y) {
        // An actor with no action yet gets action 0 first, so there is a frame to draw.
        if (a.curAction < 0) {
            a.setAction(0);
        }
        a.animation.draw(g, x, y, false, false, a.curFrame);
        a.advanceFrame();
    }

    // ---------- command cross ----------

    /** The cross of commands at the cells BattleScreen puts its cursor on; cell 5 only with protect. */
    public static void drawCommandIcon(Graphics2 g, int selected, boolean withProtect) {
        int w = Input.screenWidth();
        boolean small = w <= 176;
        int size = small ? 16 : 30;
        for (int row = 0; row < GRID.length; row++) {
            for (int col = 0; col < GRID[row].length; col++) {
                int cmd = GRID[row][col];
                // && binds tighter than ||. Empty cells are always skipped, and cell 5 is skipped
                // only when withProtect is false.
                if (cmd < 0 || cmd == 5 && !withProtect) {
                    continue;
                }
                // Same offsets as BattleScreen's cursor, so the cursor lands on the cell centre.
                int ox = 0;
                int oy = 0;
                if (small) {
                    oy = 42;
                    // On narrow screens command 5 sits 23 px left of where the offset of the other
                    // cells would put it.
                    ox = cmd == 5 ? 5 : 28;
                } else if (w == 320) {
                    oy = 42;
                    ox = -41;
                } else if (w == 360) {
                    oy = -20;
                    ox = -60;
                }
                // Cells are 40 px apart around the middle column. For example, at width 240 (no
                // extra offset) column 0 gives cx = 120 - 17 - 40 = 63.
                int cx = w / 2 - 17 + (col - 1) * 40 + ox;
                int cy = Input.screenHeight() / 2 - 50 + (row - 1) * 40 + oy;
                int fill = cmd == selected ? 0xC04030 : 0x283458;
                // The outer square forms the 1 px border. The inner fill marks the selected
                // command with its own colour.
                g.fillRect(cx - size / 2, cy - size / 2, size, size, 0xE0C070);
                g.fillRect(cx - size / 2 + 1, cy - size / 2 + 1, size - 2, size - 2, fill);
                String label = small ? COMMANDS[cmd].substring(0, 1) : COMMANDS[cmd];
                g.setColor(0xFFFFFF);
                g.drawString(label, cx, cy - 6, 17);
            }
        }
    }

    // ---------- turn strip ----------

    /** Turn-order strip; its length is the gauge maximum of the screen width. */
    public static void drawTurnBar(Graphics2 g, int y) {
        int w = Input.screenWidth();
        // Widths other than 176, 320 and 360 fall back to 220. The black frame is len + 2 wide and
        // 6 tall, one pixel around the grey strip.
        int len = w == 176 ? 159 : w == 320 ? 302 : w == 360 ? 341 : 220;
        g.fillRect(2, y - 1, len + 2, 6, 0x000000);
        g.fillRect(3, y, len, 4, 0x8890A0);
    }

    public static void drawHeroMarker(Graphics2 g, int x, int y) {
        marker(g, x, y, 0x40A0FF);
    }

    public static void drawMonsterMarker(Graphics2 g, int x, int y) {
        marker(g, x, y, 0xFF4040);
    }

    /**
     * A 7x7 white square with a 5x5 coloured centre. x and y are the top-left corner, not the
     * centre.
     */
    private static void marker(Graphics2 g, int x, int y, int rgb) {
        g.fillRect(x, y, 7, 7, 0xFFFFFF);
        g.fillRect(x + 1, y + 1, 5, 5, rgb);
    }

    // ---------- status panels ----------

    /** Highlighted hero: portrait, name, level, HP/MP/rage bars with numbers. */
    public static void drawHeroStatus(Graphics2 g, Mate hero, Actor portrait) {
        // The panel is the bottom 52 px of the screen, and the rows below are placed relative to
        // its top.
        int y = panel(g);
        if (portrait != null) {
            drawActor(g, portrait, 22, y + 26);
        }
        label(g, hero.name + "  等级" + hero.dodge, y + 2);
        statBar(g, "血", hero.hp, hero.maxHp, y + 15, 0xE04040);
        statBar(g, "内", hero.mp, hero.maxMp, y + 27, 0x4080F0);
        statBar(g, "怒", hero.rage, hero.maxRage, y + 39, 0xF0B020);
    }

    /** Highlighted monster: the shared picture, name, level, HP bar with numbers. */
    public static void drawMonsterStatus(Graphics2 g, Monster m, Image2 picture) {
        int y = panel(g);
        if (picture != null) {
            g.drawImage(picture, 22, y + 26, 3);
        }
        label(g, m.name + "  等级" + m.dodge, y + 8);
        statBar(g, "血", m.hp, m.maxHp, y + 27, 0xE04040);
    }

    /** Bottom panel shared by both status views; returns its top. */
    private static int panel(Graphics2 g) {
        int y = Input.screenHeight() - 52;
        g.fillRect(0, y, Input.screenWidth(), 52, 0xE0C070);
        g.fillRect(1, y + 1, Input.screenWidth() - 2, 50, 0x182038);
        return y;
    }

    private static void label(Graphics2 g, String s, int y) {
        g.setColor(0xFFFFFF);
        g.drawString(s, 46, y, 20);
    }

    /** Row from x 46: one-letter caption, bar, "value/max" at the right edge. */
    private static void statBar(Graphics2 g, String name, int value, int max, int y, int rgb) {
        int right = Input.screenWidth() - 6;
        g.setColor(0xFFFFFF);
        g.drawString(name, 46, y, 20);
        g.drawString(value + "/" + max, right, y, 24);
        // The bar starts at x 60 and stops 60 px short of the right edge to leave room for the
        // numbers. For example, at width 176 right is 170, so the bar is 50 px wide.
        bar(g, 60, y + 2, right - 60 - 60, 8, value, max, rgb);
    }

    private static void bar(Graphics2 g, int x, int y, int w, int h, int value, int max, int rgb) {
        g.fillRect(x, y, w, h, 0x000000);
        // The fill is the inner width scaled by value / max, with value clamped to 0..max. A max
        // of 0 or less draws an empty bar instead of dividing by zero. For example, width 50,
        // value 30 and max 120 give 48 * 30 / 120 = 12.
        int fill = max <= 0 ? 0 : (w - 2) * Math.max(0, Math.min(value, max)) / max;
        g.fillRect(x + 1, y + 1, fill, h - 2, rgb);
    }

    // ---------- numbers ----------

    /**
     * This turn's hit values over a target, rising for 10 frames: values 0 = unused, -1 = miss;
     * hits -1 = the whole attack missed. slot indexes damageDigits.
     */
    public static void drawDamageNumbers(Graphics2 g, int hits, int[] values, int x, int y, int slot) {
        // The slot's counter goes 1, 2 .. 10 and then holds. The text rises 2 px per frame for 10
        // frames and then stays 20 px higher.
        int t = damageDigits[slot] < 10 ? ++damageDigits[slot] : 10;
        int rgb = slot < 3 ? 0xFF5050 : 0xFFE040;
        // For example, at t = 10 the first line is drawn 60 px above y.
        int top = y - 40 - t * 2;
        if (hits == -1) {
            g.drawString("闪避", x, top, 17, 0xFFFFFF, 0);
            return;
        }
        int line = 0;
        for (int i = 0; i < values.length; i++) {
            // Unused entries take no line, so the shown values stack without gaps, each 14 px
            // above the previous one.
            if (values[i] == 0) {
                continue;
            }
            // -1 is tested before the sign, so a miss never shows as +1. Other negative values are
            // gains shown with a plus sign: -35 reads "+35".
            String s = values[i] == -1 ? "闪避" : values[i] > 0 ? "-" + values[i] : "+" + -values[i];
            g.drawString(s, x, top - line * 14, 17, rgb, 0);
            line++;
        }
    }

    /** Rising "+N" for restored MP. */
    public static void drawFloatingText(Graphics2 g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor, 0x60B0FF, 0);
    }

    /** Rising HP change: green gain, red loss. */
    public static void drawFloatingTextBold(Graphics2 g, String text, int x, int y, int anchor) {
        // Only a leading "-" selects red. Any other text, with or without "+", is drawn green.
        g.drawString(text, x, y, anchor, text.startsWith("-") ? 0xFF3030 : 0x40E040, 0);
    }
}

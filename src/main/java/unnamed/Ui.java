package unnamed;

/**
 * Menu drawing for MenuScreen on its fixed 176x208 layout, with plain boxes and text. The tab
 * images are generated on first use. The selection cursor is Hud's shared cursor actor.
 */
public final class Ui {

    private static final int MW = 176;
    private static final int MH = 208;
    private static final int BG = 0x101828;
    private static final int PANEL = 0x202C48;
    private static final int HILITE = 0x3C5C98;
    private static final int EDGE = 0xD8B060;
    private static final int WHITE = 0xFFFFFF;
    private static final int YELLOW = 0xFDE091;
    private static final int GREY = 0x8890A0;
    private static final int RED = 0xFF6050;
    private static final int GREEN = 0x60E060;

    // Item grid: 6 x 4 cells
    private static final int GX = 10;
    private static final int GY = 46;
    private static final int CW = 26;
    private static final int CH = 29;

    /** Menu palette; [0] is the default text colour. */
    public static int[] colors = { WHITE };

    public static Image2 tabBackImage;
    /** 1 x 9 cells, cell i = main tab i. */
    public static Image2 tabLabelImage;
    /** 2 x 4 cells, row i = bag/shop tab i. */
    public static Image2 tabOnImage;
    public static Image2 tabOffImage;

    /** Start cell {row, col} of the world-map cursor for each level. */
    public static byte[][] mapStart = { { 0, 0 }, { 0, 1 } };
    /** World-map grid [row][col][0]: true = the cursor can stop there. */
    public static boolean[][][] mapCells = { { { true }, { true } } };
    /** [row][col] -> index into Constants.locationNames. */
    public static byte[][] mapNameIndex = { { 0, 1 } };

    /** drawMenuList labels: 0-7 system menu (MenuScreen.runSystemMenu cases), 8-14 paid mall. */
    private static final String[] LABELS = { "保存游戏", "读取游戏", "游戏帮助", "音乐设置", "退出游戏",
            "游戏商城", "银两补给", "经验四倍", "四件神器", "无双(张子龙)", "银狐(吴佩儿)", "双煞(脱脱)",
            "星辰(桂岚)", "五十超级玄晶", "连升三级" };
    /** Title-menu entries by /jiantou action (= menu id). */
    private static final String[] TITLE_MENU = { "新游戏", "继续游戏", "游戏帮助", "游戏关于", "音乐设置",
            "退出游戏", "厂商专区", "搜狐游戏", "更多游戏" };
    private static final String[] BAG_TABS = { "物品", "装备", "道具", "材料" };
    private static final String[] TITLE_GROUPS = { "情义", "机缘", "侠义", "财富" };
    private static final String[] QUEST_TABS = { "当前任务", "任务列表" };
    private static final String[] GAMBLE = { "比大小", "比单双", "比数字", "规则说明", "离开" };
    private static final String[] SLOTS = { "武器", "护甲", "头盔", "饰品" };
    private static final String[] STATS = { "气血", "内力", "攻击", "防御", "速度", "狂击", "躲避" };

    private Ui() {
    }

    // ---------- menu life cycle ----------

    /** Makes the generated tab art and the shared cursor actor. */
    public static void openMenu() {
        makeArt();
        // The cursor actor is shared with Hud and created once. Later menus reuse it.
        if (Hud.screenActor == null) {
            Hud.screenActor = new Actor("/k_select");
        }
    }

    /** The art is kept: battle item pages draw the tabs without openMenu. */
    public static void closeMenu() {
    }

    private static void makeArt() {
        // tabBackImage marks the art as made. All four images are created together on the first
        // call only.
        if (tabBackImage != null) {
            return;
        }
        tabBackImage = Image2.create(80, 26);
        Graphics2 g = tabBackImage.getGraphics();
        box(g, 0, 0, 80, 26, PANEL);
        tabLabelImage = Image2.create(70, 9 * 16);
        g = tabLabelImage.getGraphics();
        g.fillRect(0, 0, 70, 9 * 16, PANEL);
        // The label strip has 9 cells of 16 px. Tab names past the ninth are not drawn into it.
        for (int i = 0; i < MenuScreen.tabNames.length && i < 9; i++) {
            text(g, MenuScreen.tabNames[i], 35, i * 16 + 2, 17, WHITE);
        }
        tabOnImage = makeTabs(HILITE, YELLOW);
        tabOffImage = makeTabs(PANEL, GREY);
    }

    /** 2 x 4 cells of 38 x 18, row i captioned BAG_TABS[i] in both columns. */
    private static Image2 makeTabs(int fill, int ink) {
        Image2 img = Image2.create(76, 72);
        Graphics2 g = img.getGraphics();
        for (int i = 0; i < 8; i++) {
            // Even cells go in column 0 and odd cells in column 1. Both columns of a row carry the
            // same caption. For example, i = 5 gives (38, 36) with BAG_TABS[2].
            int x = (i & 1) * 38;
            int y = (i >> 1) * 18;
            box(g, x, y, 38, 18, fill);
            text(g, BAG_TABS[i >> 1], x + 19, y + 3, 17, ink);
        }
        return img;
    }

    // ---------- shared helpers ----------

    private static int lh() {
        return XFont.getInstance().getLineHeight();
    }

    private static int width(String s) {
        return XFont.getInstance().getStringWidth(s);
    }

    /** Box with a 1-pixel gold edge. */
    private static void box(Graphics2 g, int x, int y, int w, int h, int fill) {
        g.fillRect(x, y, w, h, EDGE);
        g.fillRect(x + 1, y + 1, w - 2, h - 2, fill);
    }

    private static void outline(Graphics2 g, int x, int y, int w, int h, int rgb) {
        g.fillRect(x, y, w, 1, rgb);
        g.fillRect(x, y + h - 1, w, 1, rgb);
        g.fillRect(x, y, 1, h, rgb);
        g.fillRect(x + w - 1, y, 1, h, rgb);
    }

    private static void text(Graphics2 g, String s, int x, int y, int anchor, int rgb) {
        g.setColor(rgb);
        g.drawString(s == null ? "" : s, x, y, anchor);
    }

    /** Filled triangle: dir 0 up, 1 down, 2 left, 3 right, centred on (cx, cy). */
    private static void triangle(Graphics2 g, int cx, int cy, int dir, int size, int rgb) {
        for (int i = 0; i < size; i++) {
            if (dir == 0) {
                // Row i is 2i + 1 px wide, so size 5 gives a triangle with a 9 px base. The point
                // sits size / 2 from the centre.
                g.fillRect(cx - i, cy - size / 2 + i, 2 * i + 1, 1, rgb);
            } else if (dir == 1) {
                g.fillRect(cx - i, cy + size / 2 - i, 2 * i + 1, 1, rgb);
            } else if (dir == 2) {
                g.fillRect(cx - size / 2 + i, cy - i, 1, 2 * i + 1, rgb);
            } else {
                g.fillRect(cx + size / 2 - i, cy - i, 1, 2 * i + 1, rgb);
            }
        }
    }

    /** Centred labels[from..from+n) in rows of rowH, row sel highlighted. */
    private static void rows(Graphics2 g, String[] labels, int from, int n, int sel, int x, int y, int w,
            int rowH) {
        for (int i = 0; i < n; i++) {
            int ry = y + i * rowH;
            if (i == sel) {
                box(g, x, ry, w, rowH - 2, HILITE);
            }
            // The text is centred vertically in the highlight, which is rowH - 2 tall.
            text(g, labels[from + i], x + w / 2, ry + (rowH - 2 - lh()) / 2, 17, i == sel ? YELLOW : WHITE);
        }
    }

    /** Vertical scroll mark: position sel of 0..last. */
    private static void scroll(Graphics2 g, int x, int y, int h, int sel, int last) {
        // With no second position, no bar is drawn. This also keeps the division below from
        // dividing by zero.
        if (last <= 0) {
            return;
        }
        g.fillRect(x, y, 3, h, GREY);
        // The 8 px mark always stays inside the bar because pos runs 0..h-8. For example, h = 114,
        // last = 5, sel = 5 gives pos 106, so the mark covers 106-114. sel is clamped, so an
        // out-of-range selection pins the mark to an end.
        int pos = (h - 8) * Math.max(0, Math.min(sel, last)) / last;
        g.fillRect(x - 1, y + pos, 5, 8, YELLOW);
    }

    /** Tabs of width w at x + i * step, y 6; sel highlighted. */
    private static void tabs(Graphics2 g, String[] labels, int sel, int x, int step, int w) {
        for (int i = 0; i < labels.length; i++) {
            box(g, x + i * step, 6, w, 18, i == sel ? HILITE : PANEL);
            text(g, labels[i], x + i * step + w / 2, 9, 17, i == sel ? YELLOW : GREY);
        }
    }

    /** Menu frame with a title band. */
    private static void frame(Graphics2 g, String title) {
        drawMenuFrame(g);
        box(g, 4, 4, MW - 8, 22, PANEL);
        text(g, title, MW / 2, 8, 17, YELLOW);
    }

    /** Wrapped text clipped to the box; text taller than h scrolls slowly by itself. */
    private static void para(Graphics2 g, String s, int x, int y, int w, int h, int rgb) {
        if (s == null || s.length() == 0) { // wrapText fails on ""
            return;
        }
        String[] lines = TextUtil.wrapText(s, w);
        int step = lh() + 3;
        int extra = lines.length * step - h;
        int off = 0;
        if (extra > 0) {
            // Text taller than the box scrolls on a cycle of extra + 40 frames: it holds at the
            // top for 20 frames, moves 1 px per frame, then holds at the bottom. For example, with
            // extra = 30 the cycle is 70 frames: frames 0-20 give 0, frame 50 reaches 30, frames
            // 50-69 stay at 30, and then it jumps back to 0.
            off = Math.max(0, Math.min(extra, Game.getFrameCount() % (extra + 40) - 20));
        }
        // The clip replaces the caller's clip, so it must be restored through saved before
        // returning, or later drawing on this frame is cut off.
        int[] saved = g.clip(x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            int ly = y - off + i * step;
            // Only lines that overlap the box at least partly are drawn. The clip trims the part
            // outside it.
            if (ly > y - step && ly < y + h) {
                g.drawColorString(lines[i], x, ly, 20, rgb);
            }
        }
        g.restoreClip(saved);
    }

    private static String nameOf(Object o) {
        if (o instanceof Item) {
            return ((Item) o).name;
        } else if (o instanceof Skill) {
            return ((Skill) o).name;
        } else if (o instanceof Message) {
            return ((Message) o).text;
        }
        return "";
    }

    private static String detailOf(Object o) {
        if (o instanceof Item) {
            return ((Item) o).desc;
        } else if (o instanceof Skill) {
            return ((Skill) o).info;
        } else if (o instanceof Message) {
            return ((Message) o).fullText;
        }
        return null;
    }

    /**
     * Window of a scrolled list: names in rows of rowH from y (skills also show their cost), the
     * selected row highlighted, a scroll mark, and the selected entry's detail at infoY.
     */
    private static void list(Graphics2 g, Object[] vis, int selIn, int sel, int last, int x, int y, int rowH,
            int infoY, int infoH) {
        // The list uses equal margins, so x is both its left edge and the gap on the right.
        int w = MW - 2 * x;
        for (int i = 0; i < vis.length; i++) {
            if (vis[i] == null) {
                continue;
            }
            int ry = y + i * rowH;
            if (i == selIn) {
                box(g, x - 2, ry, w - 4, rowH - 2, HILITE);
            }
            text(g, nameOf(vis[i]), x + 2, ry + (rowH - 2 - lh()) / 2, 20, i == selIn ? YELLOW : WHITE);
            if (vis[i] instanceof Skill) {
                Skill s = (Skill) vis[i];
                // Skills in Constants.rageSkillIds show a cost of 100 rage. All others show their
                // energy cost.
                String cost = XTools.contains(s.skillId, Constants.rageSkillIds) ? "怒气100" : "内力" + s.energyCost;
                text(g, cost, x + w - 10, ry + (rowH - 2 - lh()) / 2, 24, GREY);
            }
        }
        // The scroll bar is as tall as the visible rows.
        scroll(g, x + w - 4, y, vis.length * rowH, sel, last);
        // The detail is drawn only when the selected window row exists and is filled.
        if (selIn >= 0 && selIn < vis.length && vis[selIn] != null) {
            para(g, detailOf(vis[selIn]), x, infoY, w - 8, infoH, WHITE);
        }
    }

    // ---------- title and whole-screen pieces ----------

    /** Title screen at its final layout, the /jiantou arrow and the selected entry's name. */
    public static void drawTitle(Graphics2 g, Image2[] titles, Actor arrow) {
        int w = Input.screenWidth();
        int h = Input.screenHeight();
        // Heights and offsets are fixed per screen width. Any width other than ≤176, 320 or 360
        // uses the last values.
        int titleH = w <= 176 ? 181 : w == 320 ? 214 : w == 360 ? 328 : 291;
        int grpW = w <= 176 ? 165 : w == 320 ? 191 : w == 360 ? 245 : 215;
        g.drawImage(titles[0], 0, 0, 20);
        g.drawImage(titles[1], 0, titleH, 36);
        g.drawImage(titles[2], w, titleH, 40);
        g.drawImage(titles[3], w / 2, grpW, 40);
        g.drawImage(titles[4], w / 2, h - 150, 20);
        arrow.drawAt(g, w / 2, h - 40);
        int id = arrow.curAction;
        // An action outside TITLE_MENU draws the arrow with no caption.
        if (id >= 0 && id < TITLE_MENU.length) {
            g.fillRect(w / 2 - 50, h - 22, 100, lh() + 6, BG);
            text(g, TITLE_MENU[id], w / 2, h - 19, 17, YELLOW);
            triangle(g, w / 2 - 42, h - 19 + lh() / 2, 2, 5, WHITE);
            triangle(g, w / 2 + 42, h - 19 + lh() / 2, 3, 5, WHITE);
        }
        // The arrow advances one frame per call, so drawTitle should run once per frame.
        arrow.advanceFrame();
    }

    /** Left/right hint at the bottom centre. */
    public static void drawPageIndicator(Graphics2 g) {
        triangle(g, MW / 2 - 8, MH - 8, 2, 5, EDGE);
        triangle(g, MW / 2 + 8, MH - 8, 3, 5, EDGE);
    }

    public static void fillBackground(Graphics2 g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h, BG);
    }

    public static void drawBackground(Graphics2 g) {
        int w = Input.screenWidth();
        int h = Input.screenHeight();
        g.fillRect(0, 0, w, h, BG);
        // A darker line every 8 px stripes the whole screen.
        for (int y = 0; y < h; y += 8) {
            g.fillRect(0, y, w, 1, 0x182238);
        }
    }

    /** Frame of the 176x208 menu window; also blanks it. */
    public static void drawMenuFrame(Graphics2 g) {
        box(g, 0, 0, MW, MH, BG);
    }

    public static void drawPanel(Graphics2 g) {
        box(g, 4, 4, MW - 8, 184, PANEL);
    }

    public static void drawSoftKeys(Graphics2 g) {
        // The soft-key labels use the palette's default text colour.
        g.setColor(colors[0]);
        g.setSoftKeys("确定", "返回");
    }

    public static void setCursor(int x, int y) {
        Hud.moveTo(x, y);
    }

    public static void drawCursor(Graphics2 g) {
        Hud.drawMenu(g);
    }

    // ---------- boxes ----------

    /** Yes/no box; returns 1 confirm, 0 cancel (touch on a button), -1 no choice yet. */
    public static int drawConfirm(Graphics2 g, String[] lines, int w, int pad) {
        int rowH = lh() + 4;
        // One row more than lines.length is reserved for the buttons. For example, pad 8, 2 lines
        // and rowH 16 give 16 + 48 + 6 = 70.
        int h = pad * 2 + (lines.length + 1) * rowH + 6;
        // The box is centred on the whole screen, not on the 176x208 menu.
        int x = (Input.screenWidth() - w) / 2;
        int y = (Input.screenHeight() - h) / 2;
        box(g, x, y, w, h, PANEL);
        for (int i = 0; i < lines.length; i++) {
            text(g, lines[i], x + w / 2, y + pad + i * rowH, 17, colors[0]);
        }
        int by = y + h - pad - rowH - 2;
        int bw = 50;
        box(g, x + pad, by, bw, rowH + 2, HILITE);
        box(g, x + w - pad - bw, by, bw, rowH + 2, HILITE);
        text(g, "确定", x + pad + bw / 2, by + 3, 17, YELLOW);
        text(g, "取消", x + w - pad - bw / 2, by + 3, 17, YELLOW);
        // The box draws and polls touch in the same call. A tap on confirm is checked first and
        // returns 1 before cancel is looked at.
        if (Input.isTapped(x + pad, by, bw, rowH + 2)) {
            return 1;
        }
        if (Input.isTapped(x + w - pad - bw, by, bw, rowH + 2)) {
            return 0;
        }
        return -1;
    }

    /** Option box: the last string is the prompt line, the others the options. */
    public static void drawChoice(Graphics2 g, String[] options, int w, int pad, int selected) {
        // The prompt is the last entry. An empty array gives n = -1, so no prompt and no rows are
        // drawn.
        int n = options.length - 1;
        int rowH = lh() + 6;
        int h = pad * 2 + (n + 1) * rowH;
        int x = (Input.screenWidth() - w) / 2;
        int y = (Input.screenHeight() - h) / 2;
        box(g, x, y, w, h, PANEL);
        if (n >= 0) {
            text(g, options[n], x + w / 2, y + pad + 2, 17, colors[0]);
        }
        // Option rows start one row below the prompt.
        rows(g, options, 0, n, selected, x + pad, y + pad + rowH, w - 2 * pad, rowH);
    }

    public static void drawDialogBox(Graphics2 g, int x, int y, int w, int h) {
        box(g, x, y, w, h, PANEL);
        outline(g, x + 2, y + 2, w - 4, h - 4, 0x506088);
    }

    /** One-line notice: screen-wide when wide, else across the 176 menu. */
    public static void drawMessage(Graphics2 g, String line, int rgb, boolean wide) {
        int w = wide ? Input.screenWidth() : MW;
        int h = lh() + 14;
        int y = ((wide ? Input.screenHeight() : MH) - h) / 2;
        box(g, 0, y, w, h, PANEL);
        g.drawColorString(line, w / 2, y + 7, 17, rgb);
    }

    /** The 3 save slots: time and place of each, selected highlighted. */
    public static void drawSaveSlots(Graphics2 g, int selected, String[][] slots) {
        // At most 3 slots are drawn. Each slot needs two strings, one for the time and one for the
        // place.
        for (int i = 0; i < 3 && i < slots.length; i++) {
            int y = 14 + i * 62;
            box(g, 8, y, MW - 16, 54, i == selected ? HILITE : PANEL);
            text(g, "存档" + (i + 1), 16, y + 5, 20, YELLOW);
            text(g, slots[i][0], 16, y + 21, 20, WHITE);
            text(g, slots[i][1], 16, y + 37, 20, WHITE);
        }
    }

    /** Conversation box: speaker tag and 2 lines revealed up to reveal[i] px, markup kept across lines. */
    public static void drawTalk(Graphics2 g, String speaker, String[] lines, int rgb, int x, int[] reveal) {
        int w = Input.screenWidth();
        int step = lh() + 8;
        int h = 2 * step + 10;
        int y = Input.screenHeight() - h - 2;
        box(g, 4, y, w - 8, h, PANEL);
        if (speaker != null && speaker.length() > 0) {
            // The speaker tag sits just above the box, sized to the name plus 14 px.
            box(g, 8, y - lh() - 8, width(speaker) + 14, lh() + 8, HILITE);
            text(g, speaker, 15, y - lh() - 4, 20, YELLOW);
        }
        g.setColor(rgb);
        for (int i = 0; i < 2 && i < lines.length; i++) {
            if (lines[i] == null) {
                continue;
            }
            int ly = y + 5 + i * step;
            // Each line is clipped to its revealed width, so text appears from the left as
            // reveal[i] grows. reveal needs an entry for every line drawn.
            int[] saved = g.clip(x, ly, reveal[i], step);
            TextUtil.drawColoredText(g, lines[i], x, ly + step / 2, 20);
            g.restoreClip(saved);
        }
    }

    /** count labels from LABELS[firstLabel]: 0 = system menu, 8 = mall. */
    public static void drawMenuList(Graphics2 g, int selected, int count, int firstLabel) {
        // Rows 24 px tall are centred in the menu height. For example, 5 rows start at y = (208 -
        // 120) / 2 = 44.
        rows(g, LABELS, firstLabel, count, selected, 28, (MH - count * 24) / 2, MW - 56, 24);
    }

    /** Small centred pop-up; title (always null in the callers) above the options. */
    public static void drawPopupMenu(Graphics2 g, String title, String[] options, int selected, boolean flag) {
        int w = 70;
        for (int i = 0; i < options.length; i++) {
            // The width is at least 70 and grows to the widest option plus 24 px.
            w = Math.max(w, width(options[i]) + 24);
        }
        int rowH = lh() + 8;
        // A title adds one row above the options.
        int top = title == null ? 0 : rowH;
        int h = options.length * rowH + 8 + top;
        int x = (MW - w) / 2;
        int y = (MH - h) / 2;
        box(g, x, y, w, h, PANEL);
        if (title != null) {
            text(g, title, MW / 2, y + 6, 17, YELLOW);
        }
        rows(g, options, 0, options.length, selected, x + 4, y + 4 + top, w - 8, rowH);
    }

    public static void drawDivider(Graphics2 g, int x, int y, int w) {
        g.fillRect(x, y, w, 1, EDGE);
        // A black line under the gold one forms the divider's shadow.
        g.fillRect(x, y + 1, w, 1, 0);
    }

    public static void drawCaption(Graphics2 g, String text, int y) {
        box(g, 0, y, MW, lh() + 8, PANEL);
        text(g, text, MW / 2, y + 4, 17, YELLOW);
    }

    /** Wrapped text of width 176 - 2x; '|' breaks lines; null draws nothing. */
    public static void drawDescription(Graphics2 g, String text, int x, int y, int h) {
        if (text == null) {
            return;
        }
        // The backing box extends 4 px past the text on each side and 2 px above and below.
        box(g, x - 4, y - 2, MW - 2 * x + 8, h + 4, PANEL);
        para(g, text, x, y, MW - 2 * x, h, WHITE);
    }

    // ---------- tab menu ----------

    /** The 8 main tabs from tabBackImage/tabLabelImage; as many as fit, selected pulled out. */
    public static void drawMainTabs(Graphics2 g, int selected) {
        makeArt();
        int w = Input.screenWidth();
        int n = MenuScreen.tabNames.length;
        // On a short screen, vis can be smaller than n. The triangles below then mark the hidden
        // tabs.
        int vis = Math.min(n, (Input.screenHeight() - 40) / 30);
        // When the selection is below the window, the window scrolls so the selected tab is its
        // last row. For example, a 208 px screen fits (208-40)/30 = 5 tabs, and with selected = 7
        // the visible tabs are 3-7.
        int first = selected >= vis ? selected - vis + 1 : 0;
        for (int i = first; i < first + vis; i++) {
            int y = (i - first) * 30 + 40;
            // The selected tab is pulled 14 px further left than the others.
            int dx = i == selected ? -14 : 0;
            g.drawImage(tabBackImage, w + dx, y, 24);
            // Row i of the 9-cell label strip is tab i's caption.
            g.drawCell(tabLabelImage, 1, 9, 0, i, false, false, w - 3 + dx, y + 5, 24);
            if (i == selected) {
                triangle(g, w - 100, y + 13, 3, 6, YELLOW);
            }
        }
        if (first > 0) {
            triangle(g, w - 40, 32, 0, 5, EDGE);
        }
        if (first + vis < n) {
            triangle(g, w - 40, 40 + vis * 30, 1, 5, EDGE);
        }
    }

    /** Party portraits in a row; the cursor sits under portrait i at (30 + i * 42, 50). */
    public static void drawPortraits(Graphics2 g, Mate[] party) {
        for (int i = 0; i < party.length && i < 4; i++) {
            int x = 11 + i * 42;
            box(g, x, 12, 38, 34, HILITE);
            text(g, party[i].name, x + 19, 15, 17, WHITE);
            text(g, "Lv" + party[i].dodge, x + 19, 30, 17, YELLOW);
        }
    }

    private static void stat(Graphics2 g, String label, String value, int x, int y) {
        text(g, label, x, y, 20, YELLOW);
        text(g, value, x + 28, y, 20, WHITE);
    }

    /** All attributes of one mate (level is Mate.dodge, attack power attackBonus; only mate 0 protects). */
    public static void drawMateStatus(Graphics2 g, Mate m) {
        text(g, m.name + "  等级" + m.dodge, 12, 56, 20, YELLOW);
        stat(g, "经验", m.exp + "/" + m.expToLevel, 12, 72);
        stat(g, "气血", m.hp + "/" + m.maxHp, 12, 88);
        stat(g, "内力", m.mp + "/" + m.maxMp, 12, 104);
        stat(g, "怒气", m.rage + "/" + m.maxRage, 12, 120);
        stat(g, "好感", "" + Mate.affection, 92, 120);
        stat(g, "攻击", "" + m.attackBonus, 12, 136);
        stat(g, "防御", "" + m.defense, 92, 136);
        stat(g, "狂击", "" + m.critBonus, 12, 152);
        stat(g, "躲避", "" + m.dodgeBonus, 92, 152);
        stat(g, "速度", "" + m.speed, 12, 168);
        // Only a mate whose attack value is 0 shows protection as available.
        stat(g, "保护", m.attack == 0 ? "可用" : "无", 92, 168);
    }

    /**
     * 6 x 4 item grid: each cell shows the name's first characters on an icon colour and the count;
     * the selected item's full name and count go on the line above.
     */
    public static void drawItemGrid(Graphics2 g, Item[] page, int selected, int row, int lastRow) {
        for (int c = 0; c < 24; c++) {
            int x = GX + (c % 6) * CW;
            int y = GY + (c / 6) * CH;
            Item it = c < page.length ? page[c] : null;
            int fill = PANEL;
            // Cells without an icon table, or with an id past its end, keep the plain panel fill.
            if (it != null && Item.icons != null && it.id < Item.icons.length) {
                // The icon value picks one of 6 tints. Math.abs turns a negative remainder into
                // 0..5. Each step adds 0x10 red, 0x08 green and 0x10 blue, so the top tint is
                // 0x8060A0 and no channel carries into the next.
                fill = 0x303850 + Math.abs(Item.icons[it.id] % 6) * 0x100810;
            }
            box(g, x, y, CW - 2, CH - 2, fill);
            if (c == selected) {
                outline(g, x, y, CW - 2, CH - 2, YELLOW);
            }
            if (it == null) {
                continue;
            }
            String n = it.name == null ? "" : it.name;
            // Only the first 2 characters fit in a 26 px cell.
            text(g, n.length() > 2 ? n.substring(0, 2) : n, x + 12, y + 2, 17, WHITE);
            // maxCount is shown as the count. Zero or less shows no number.
            if (it.maxCount > 0) {
                text(g, "" + it.maxCount, x + CW - 4, y + CH - lh() - 3, 24, YELLOW);
            }
        }
        if (selected >= 0 && selected < page.length && page[selected] != null) {
            Item it = page[selected];
            text(g, it.maxCount > 0 ? it.name + "  x" + it.maxCount : it.name, GX, GY - 15, 20, YELLOW);
        }
        scroll(g, GX + 6 * CW + 1, GY, 4 * CH - 2, row, lastRow);
    }

    /** Cursor on the centre of grid cell 0-23. */
    public static void setGridCursor(int cell) {
        // For example, cell 7 (row 1, column 1) puts the cursor at (49, 89).
        Hud.moveTo(GX + (cell % 6) * CW + CW / 2, GY + (cell / 6) * CH + CH / 2);
    }

    /** Background of the battle skill list. */
    public static void drawSkillPanel(Graphics2 g) {
        drawPanel(g);
    }

    /** Background of the skills page. */
    public static void drawSkillFrame(Graphics2 g) {
        drawPanel(g);
    }

    /** Skill window (header at y, rows of 22 from y + 17) and the selected skill's info; h is not needed. */
    public static void drawSkillList(Graphics2 g, Object[] visible, int selInWindow, int selected, int last, int x,
            int y, int h) {
        text(g, "技能", x + 2, y, 20, YELLOW);
        text(g, "消耗", MW - x - 10, y, 24, YELLOW);
        // The info area starts 4 px below the last row and is two lines high.
        list(g, visible, selInWindow, selected, last, x, y + 17, 22, y + 21 + visible.length * 22, 2 * lh() + 6);
    }

    /** Title-group tabs of the achievements page; cursor at (30 + group * 42, 25). */
    public static void drawTitleTabs(Graphics2 g, int group) {
        tabs(g, TITLE_GROUPS, group, 9, 40, 38);
    }

    public static void drawTitleList(Graphics2 g, Object[] visible, int selInWindow, int selected, int last) {
        list(g, visible, selInWindow, selected, last, 14, 32, 22, 126, 60);
    }

    /** One row per mate, 40 px apart: name, level, HP. */
    public static void drawTeam(Graphics2 g, Mate[] party) {
        for (int i = 0; i < party.length; i++) {
            int y = 32 + i * 40;
            box(g, 8, y, MW - 16, 36, PANEL);
            text(g, party[i].name, 62, y + 4, 20, YELLOW);
            text(g, "等级" + party[i].dodge, MW - 14, y + 4, 24, WHITE);
            text(g, "气血 " + party[i].hp + "/" + party[i].maxHp, 62, y + 20, 20, WHITE);
        }
    }

    /** Fighting / resting tag per mate (Mate.unlockFlags by mate id), selected row outlined. */
    public static void drawTeamCursor(Graphics2 g, Mate[] party, int selected) {
        for (int i = 0; i < party.length; i++) {
            int y = 32 + i * 40;
            int id = party[i].attack;
            // unlockFlags is indexed by the mate's attack value. A value outside the table counts
            // as resting.
            boolean in = id >= 0 && id < Mate.unlockFlags.length && Mate.unlockFlags[id];
            box(g, 12, y + 10, 32, 16, in ? 0x287038 : 0x404450);
            text(g, in ? "出战" : "休息", 28, y + 12, 17, WHITE);
            if (i == selected) {
                outline(g, 8, y, MW - 16, 36, YELLOW);
            }
        }
    }

    // ---------- quests and map ----------

    /** Quest page tabs; cursor at (67 + tab * 88, 22). */
    public static void drawMapTabs(Graphics2 g, int tab) {
        tabs(g, QUEST_TABS, tab, 4, 88, 84);
    }

    public static void drawQuest(Graphics2 g, Message q) {
        if (q == null) {
            text(g, "暂无任务", MW / 2, 50, 17, GREY);
            return;
        }
        text(g, q.text, 12, 32, 20, YELLOW);
        para(g, q.fullText, 12, 50, MW - 24, 58, WHITE);
        text(g, "按5键查看地图", MW / 2, 120, 17, GREY);
    }

    public static void drawQuestList(Graphics2 g, Object[] visible, int selInWindow, int selected, int last) {
        list(g, visible, selInWindow, selected, last, 14, 30, 26, 141, 46);
    }

    /** World map inside the quest page, cell (-row, -col) under the cursor at (88, 104). */
    public static void drawMiniMap(Graphics2 g, byte col, byte row) {
        map(g, col, row, 4, 26, MW - 8, 162);
    }

    /** Same map over the whole menu window. */
    public static void drawWorldMap(Graphics2 g, byte col, byte row) {
        map(g, col, row, 2, 2, MW - 4, MH - 4);
        text(g, "世界地图", MW / 2, 6, 17, YELLOW);
    }

    /** Places as named boxes 60 x 30 apart; the current level's place in red. */
    private static void map(Graphics2 g, int col, int row, int x, int y, int w, int h) {
        int[] saved = g.clip(x, y, w, h);
        g.fillRect(x, y, w, h, 0x1C3024);
        int here = -1;
        // The current place is encoded as row * 100 + col, compared below with r * 100 + c. This
        // stays unique only while rows have fewer than 100 columns.
        if (Game.currentLevel >= 0 && Game.currentLevel < mapStart.length) {
            here = mapStart[Game.currentLevel][0] * 100 + mapStart[Game.currentLevel][1];
        }
        for (int r = 0; r < mapCells.length; r++) {
            for (int c = 0; c < mapCells[r].length; c++) {
                // Cell (r, c) is shifted by (col, row). Passing the negated cursor cell puts that
                // cell at (88, 104). For example, cell (0, 1) with col = -1 lands at cx = 88.
                int cx = 88 + (c + col) * 60;
                int cy = 104 + (r + row) * 30;
                // Cells the cursor cannot stop on are shown as a 3 x 3 dot with no name box.
                if (!mapCells[r][c][0]) {
                    g.fillRect(cx - 1, cy - 1, 3, 3, GREY);
                    continue;
                }
                box(g, cx - 27, cy - 9, 54, 18, r * 100 + c == here ? 0x903028 : 0x5C4420);
                int k = mapNameIndex[r][c];
                // An index past the name table, or a null name, draws an empty label.
                String n = k < Constants.locationNames.length && Constants.locationNames[k] != null
                        ? Constants.locationNames[k] : "";
                // Names are cut to 4 characters so they fit the 54 px box.
                text(g, n.length() > 4 ? n.substring(0, 4) : n, cx, cy - 6, 17, WHITE);
            }
        }
        g.restoreClip(saved);
    }

    // ---------- equipment and strengthening ----------

    /** Background of the equipment page. */
    public static void drawEquipPanel(Graphics2 g) {
        drawPanel(g);
    }

    /** The 4 slots (item id 0 = empty), selected highlighted. */
    public static void drawEquipSlots(Graphics2 g, int selected, Item[] equipped) {
        for (int i = 0; i < 4 && i < equipped.length; i++) {
            int y = 58 + i * 24;
            box(g, 10, y, MW - 20, 22, i == selected ? HILITE : PANEL);
            text(g, SLOTS[i], 16, y + 5, 20, YELLOW);
            Item it = equipped[i];
            text(g, it == null || it.id == 0 ? "(空)" : it.name, 60, y + 5, 20, it == null || it.id == 0 ? GREY : WHITE);
        }
    }

    public static void drawEquipPickFrame(Graphics2 g) {
        frame(g, "选择装备");
    }

    public static void drawMatePickFrame(Graphics2 g) {
        frame(g, "选择人物");
        triangle(g, 12, 46, 2, 6, EDGE);
        triangle(g, MW - 12, 46, 3, 6, EDGE);
    }

    public static void drawForgeFrame(Graphics2 g) {
        frame(g, "强化");
    }

    private static void mateHeader(Graphics2 g, Mate m) {
        text(g, m.name + "  等级" + m.dodge, MW / 2, 40, 17, YELLOW);
    }

    /** The mate that cannot use this weapon. */
    public static void drawMateLocked(Graphics2 g, Mate m) {
        mateHeader(g, m);
        text(g, "不能装备该类型武器", MW / 2, 100, 17, RED);
    }

    /** The mate's stats now and with item worn in its slot (weapons, kind < 0, go to slot 1). */
    public static void drawMatePreview(Graphics2 g, Mate m, short kind, Item item) {
        mateHeader(g, m);
        text(g, "装备 " + item.name, MW / 2, 58, 17, WHITE);
        int[] now = { m.maxHp, m.maxMp, m.attackBonus, m.defense, m.speed, m.critBonus, m.dodgeBonus };
        int[] add = itemStats(item);
        // Weapons have a negative kind and are compared against slot 1. Other kinds use their own
        // value as the slot.
        int slot = kind < 0 ? 1 : kind;
        // equipSlots holds item ids, and 0 means empty. An empty or out-of-range slot subtracts
        // nothing.
        int[] old = slot < m.equipSlots.length && m.equipSlots[slot] != 0 ? itemStats(new Item(m.equipSlots[slot], 1))
                : new int[7];
        int[] after = new int[7];
        for (int i = 0; i < 7; i++) {
            // The worn item's bonus is swapped for the new one's. For example, attack 50 with an
            // old weapon giving +10 and a new one giving +15 shows 50 → 55.
            after[i] = now[i] - old[i] + add[i];
        }
        statRows(g, now, after, 78);
    }

    /** Before/after stats of a strengthening. */
    public static void drawCompare(Graphics2 g, Item before, Item after) {
        text(g, "强化效果", MW / 2, 12, 17, YELLOW);
        text(g, before.name + " → " + after.name, MW / 2, 32, 17, WHITE);
        statRows(g, itemStats(before), itemStats(after), 56);
    }

    private static int[] itemStats(Item it) {
        return new int[] { it.hpBonus, it.mpBonus, it.attackBonus, it.defense, it.speed, it.critBonus,
                it.dodgeBonus };
    }

    /** Rows "label a -> b", b green when higher, red when lower. */
    private static void statRows(Graphics2 g, int[] a, int[] b, int y) {
        for (int i = 0; i < STATS.length; i++) {
            int ry = y + i * 15;
            text(g, STATS[i], 24, ry, 20, YELLOW);
            text(g, "" + a[i], 100, ry, 24, WHITE);
            text(g, "→", 112, ry, 17, GREY);
            // The new value is green when higher, red when lower, and white when equal.
            text(g, "" + b[i], 150, ry, 24, b[i] > a[i] ? GREEN : b[i] < a[i] ? RED : WHITE);
        }
    }

    // ---------- quantity input ----------

    /** Box the caller writes the quantity input into (x 28-120, y 52-158). */
    public static void drawInputBox(Graphics2 g) {
        box(g, 6, 46, MW - 12, 118, PANEL);
        // The input box leaves the ink white for the text the caller writes into it.
        g.setColor(WHITE);
    }

    public static void drawNumber(Graphics2 g, String digits, int x, int y, int anchor) {
        // Anchor 0 is taken as 20. Afterwards the colour is reset to white for the caller's next
        // text.
        g.drawString(digits, x, y, anchor == 0 ? 20 : anchor, YELLOW, 0);
        g.setColor(WHITE);
    }

    /** Spinner arrow: dir 0 up, 1 down; state 0 = column being edited. */
    public static void drawArrow(Graphics2 g, int x, int y, int state, int dir) {
        triangle(g, x + 8, y + 4, dir, 5, state == 0 ? YELLOW : GREY);
        // The ink is left white after the arrow, as it is for the number.
        g.setColor(WHITE);
    }

    // ---------- bag and shop ----------

    /** Frame of the bag/shop pages; the caller draws the tabs at y 10. */
    public static void drawShopFrame(Graphics2 g) {
        makeArt();
        drawMenuFrame(g);
        g.fillRect(4, 28, MW - 8, 1, EDGE);
    }

    // ---------- gambling house ----------

    private static void money(Graphics2 g, int y) {
        text(g, "银两：" + Mate.gold, MW / 2, y, 17, WHITE);
    }

    /** The 5 entries; cursor at (118, 43 + i * 15). */
    public static void drawGambleMenu(Graphics2 g, int selected) {
        text(g, "赌坊", MW / 2, 12, 17, YELLOW);
        for (int i = 0; i < GAMBLE.length; i++) {
            int y = 43 + i * 15;
            if (i == selected) {
                g.fillRect(40, y - 7, 74, 14, HILITE);
            }
            // Labels are centred vertically on each row's y, which is also the middle of the
            // highlight band.
            text(g, GAMBLE[i], 108, y - lh() / 2, 24, i == selected ? YELLOW : WHITE);
        }
        money(g, 150);
    }

    /** Cell (r, c) of the bet tables: 76 wide, w/h given, 84 apart from x 8. */
    private static void cell(Graphics2 g, int r, int c, int y, int h, boolean on, String label) {
        box(g, 8 + c * 84, y, 76, h, on ? HILITE : PANEL);
        if (label != null) {
            text(g, label, 12 + c * 84, y + (h - lh()) / 2, 20, on ? YELLOW : WHITE);
        }
    }

    /** 2 x 2 table: bet cells, then roll / re-bet; cursor cell at (70 + col * 90, 80 + row * 62). */
    public static void drawBetTable(Graphics2 g, byte row, byte col) {
        money(g, 30);
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) {
                // Row 0 cells have no label. The stakes are drawn into them separately.
                cell(g, r, c, 56 + r * 62, 50, r == row && c == col, r == 0 ? null : c == 0 ? "买定离手" : "重新下注");
            }
        }
    }

    private static void stake(Graphics2 g, int c, String label, int value) {
        text(g, label, 12 + c * 84, 62, 20, YELLOW);
        text(g, "下注" + value, 12 + c * 84, 82, 20, WHITE);
    }

    public static void drawBigSmallBets(Graphics2 g, short small, short big) {
        text(g, "比大小", MW / 2, 10, 17, YELLOW);
        stake(g, 0, "小(1-3)", small);
        stake(g, 1, "大(4-6)", big);
    }

    public static void drawOddEvenBets(Graphics2 g, short odd, short even) {
        text(g, "比单双", MW / 2, 10, 17, YELLOW);
        stake(g, 0, "单(135)", odd);
        stake(g, 1, "双(246)", even);
    }

    /** Faces in rows 0-2 (col 0: 1-3, col 1: 4-6), roll / re-bet in row 3; cursor at (70 + col * 90, 70 + row * 25). */
    public static void drawNumberTable(Graphics2 g, byte row, byte col) {
        text(g, "比数字", MW / 2, 10, 17, YELLOW);
        money(g, 30);
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 2; c++) {
                cell(g, r, c, 52 + r * 25, 22, r == row && c == col, r < 3 ? null : c == 0 ? "买定离手" : "重新下注");
            }
        }
    }

    /** Stakes bets[0..5] on faces 1-6. */
    public static void drawNumberBets(Graphics2 g, int[] bets) {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 2; c++) {
                // Column 0 holds faces 1-3 and column 1 holds faces 4-6, so bets[r + 3c] is the
                // stake on face r + 1 + 3c.
                text(g, (r + 1 + 3 * c) + "点 " + bets[r + 3 * c], 12 + c * 84, 52 + r * 25 + (22 - lh()) / 2, 20,
                        WHITE);
            }
        }
    }

    /** Draws and advances the dice actor; faces (actions 2-7) are also written out. */
    public static void drawDice(Graphics2 g, Actor dice) {
        box(g, 48, 56, 80, 74, PANEL);
        dice.drawAt(g, MW / 2, 96);
        if (dice.curAction >= 2) {
            // Dice actions 2-7 are faces 1-6, so action 4 is written as "3点". Lower actions show
            // no number.
            text(g, (dice.curAction - 1) + "点", MW / 2, 114, 17, YELLOW);
        }
        // Advancing after drawing moves the dice one frame per call, so this should be called once
        // per frame.
        dice.advanceFrame();
    }
}

package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing on one lcdui Graphics (the screen buffer or a mutable Image2). Anchors are the lcdui
 * ones, 0 meaning TOP|LEFT. Text is placed by hand, because lcdui text rejects VCENTER.
 */
public final class Graphics2 {

    private final Graphics g;

    private final int width;

    private final int height;

    // Frames drawn by checkKey, for the blinking prompt.
    private int blink;

    Graphics2(Graphics g, int width, int height) {
        this.g = g;
        this.width = width;
        this.height = height;
    }

    /** Full clip and no translation. */
    void reset() {
        // lcdui translate is relative, so moving by minus the current offset returns the origin to
        // 0, 0.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // Set after the translation reset, so these are screen coordinates.
        g.setClip(0, 0, width, height);
    }

    public XFont getFont() {
        return XFont.getInstance();
    }

    public int getColor() {
        // Drops the top byte, leaving 0xRRGGBB.
        return g.getColor() & 0xFFFFFF;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    // ---- clip ----

    /** Clip and translation as {x, y, w, h, tx, ty}, the clip in untranslated coordinates. */
    private int[] saveClip() {
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        // Stored untranslated, so restoreClip works after any later translate. For example, clip x
        // 10 under translate 5 is kept as 15.
        return new int[] {g.getClipX() + tx, g.getClipY() + ty, g.getClipWidth(), g.getClipHeight(), tx, ty};
    }

    /** Sets the clip to the rectangle; returns the previous state for restoreClip. */
    public int[] clip(int x, int y, int w, int h) {
        int[] saved = saveClip();
        // setClip replaces the clip rather than intersecting it, so this can widen the clip beyond
        // the caller's.
        g.setClip(x, y, w, h);
        return saved;
    }

    public void restoreClip(int[] saved) {
        // Translation must be restored first, because setClip on the next line is read in
        // translated coordinates.
        g.translate(saved[4] - g.getTranslateX(), saved[5] - g.getTranslateY());
        g.setClip(saved[0] - saved[4], saved[1] - saved[5], saved[2], saved[3]);
    }

    /** Moves the origin to (mx, my) and clips to the screen less those margins on every side. */
    public int[] centerClip(int mx, int my) {
        int[] saved = saveClip();
        g.translate(mx, my);
        // For example, on 240 x 320 with margins 10, 20 the area is 220 x 280 at the new origin.
        g.setClip(0, 0, width - 2 * mx, height - 2 * my);
        return saved;
    }

    // ---- shapes ----

    /** Fills the whole screen (within the clip). */
    public void clearScreen(int rgb) {
        g.setColor(rgb);
        // Offset by the translation, so the fill covers the screen wherever the origin is.
        g.fillRect(-g.getTranslateX(), -g.getTranslateY(), width, height);
    }

    public void fillRect(int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawPixel(int x, int y) {
        // A zero-length line draws one pixel, since lcdui has no pixel call.
        g.drawLine(x, y, x, y);
    }

    // ---- images ----

    public void drawImage(Image2 img, int x, int y, int anchor) {
        // 20 is TOP|LEFT, which this class reads anchor 0 as.
        g.drawImage(img.image, x, y, anchor == 0 ? 20 : anchor);
    }

    /** The image centred on the screen. */
    public void drawCentered(Image2 img) {
        // 3 is HCENTER|VCENTER.
        drawImage(img, width / 2, height / 2, 3);
    }

    /** The image centred in the box. */
    public void drawImageInBox(Image2 img, int x, int y, int w, int h) {
        drawImage(img, x + w / 2, y + h / 2, 3);
    }

    public void drawImageFlipped(Image2 img, boolean flipX, boolean flipY, int x, int y, int anchor) {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), flipX, flipY, x, y, anchor);
    }

    /** The w x h region at (sx, sy), mirrored as asked. */
    public void drawRegion(Image2 img, int sx, int sy, int w, int h, boolean flipX, boolean flipY,
            int x, int y, int anchor) {
        int transform = Sprite.TRANS_NONE;
        if (flipX && flipY) {
            // Both flips equal a half turn. A vertical flip alone is a mirror turned 180 degrees.
            transform = Sprite.TRANS_ROT180;
        } else if (flipX) {
            transform = Sprite.TRANS_MIRROR;
        } else if (flipY) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img.image, sx, sy, w, h, transform, x, y, anchor == 0 ? 20 : anchor);
    }

    /** Cell (col, row) of the image cut into cols x rows equal cells. */
    public void drawCell(Image2 img, int cols, int rows, int col, int row, boolean flipX, boolean flipY,
            int x, int y, int anchor) {
        // Integer division, so a sheet that is not a whole multiple leaves unused pixels at the
        // right and bottom, e.g. 100 px over 3 columns gives 33 px cells.
        int cw = img.getWidth() / cols;
        int ch = img.getHeight() / rows;
        drawRegion(img, col * cw, row * ch, cw, ch, flipX, flipY, x, y, anchor);
    }

    // ---- text ----

    /** Left edge of text of width w drawn at x with the anchor. */
    static int textLeft(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    /**
     * Top of the text cell drawn at y with the anchor. VCENTER centres the inked rows (which start
     * glyphTop rows into the cell and are lineHeight rows high) on y.
     */
    static int textTop(int y, int anchor, int glyphTop, int lineHeight, int cellHeight) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // For example, y 50, glyphTop 2, lineHeight 12 puts the cell top at 42.
            return y - glyphTop - lineHeight / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            // BOTTOM measures from the full cell, not the inked rows.
            return y - cellHeight;
        }
        return y;
    }

    /** Text in the current colour, placed by hand from the anchor. */
    private void text(String s, int x, int y, int anchor) {
        XFont xf = getFont();
        Font font = xf.getFont();
        // The cell is the system font's height when there is one, else the bitmap font's line
        // height.
        int cell = font != null ? font.getHeight() : xf.getLineHeight();
        x = textLeft(x, xf.getStringWidth(s), anchor);
        y = textTop(y, anchor, xf.getGlyphTop(), xf.getLineHeight(), cell);
        if (font != null) {
            g.setFont(font);
            // Position is already resolved, so the anchor passed on is always TOP|LEFT.
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            XFont.drawString(g, s, x, y);
        }
    }

    public void drawString(String s, int x, int y, int anchor) {
        if (s != null) {
            text(s, x, y, anchor);
        }
    }

    /** Text in rgb with a one-pixel outline in edgeRgb. */
    public void drawString(String s, int x, int y, int anchor, int rgb, int edgeRgb) {
        if (s == null) {
            return;
        }
        g.setColor(edgeRgb);
        // Four straight offsets, with no diagonals. They are drawn first so the fill colour lands
        // on top.
        text(s, x - 1, y, anchor);
        text(s, x + 1, y, anchor);
        text(s, x, y - 1, anchor);
        text(s, x, y + 1, anchor);
        g.setColor(rgb);
        text(s, x, y, anchor);
    }

    /** Text starting in rgb, with the #RRGGBB / ## colour markup and a shadow (TextUtil rules). */
    public void drawColorString(String s, int x, int y, int anchor, int rgb) {
        XFont xf = getFont();
        Font font = xf.getFont();
        int cell = font != null ? font.getHeight() : xf.getLineHeight();
        int left = textLeft(x, TextUtil.getTextWidth(s), anchor);
        int top = textTop(y, anchor, xf.getGlyphTop(), xf.getLineHeight(), cell);
        g.setColor(rgb);
        // The y passed is the middle of the inked rows, matched by anchor 6 (VCENTER|LEFT).
        TextUtil.drawColoredText(this, s, left, top + xf.getGlyphTop() + xf.getLineHeight() / 2, 6);
    }

    public void drawChar(char c, int x, int y, int anchor) {
        text(String.valueOf(c), x, y, anchor);
    }

    /** Text centred on the screen in rgb. */
    public void drawCenteredText(String s, int rgb) {
        g.setColor(rgb);
        text(s, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Text centred in the box, in rgb, clipped to the box. */
    public void drawStringInBox(String s, int x, int y, int w, int h, int rgb) {
        int[] saved = saveClip();
        // clipRect intersects, so the box never widens the caller's clip. The old clip is put back
        // after drawing.
        g.clipRect(x, y, w, h);
        g.setColor(rgb);
        text(s, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
        restoreClip(saved);
    }

    /** Title centred in the band, with a line under it, in the current colour. */
    public void drawHeader(String title, int x, int y, int w, int h) {
        text(title, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    /** Soft-key labels in the current colour, bottom-left and bottom-right; null = none. */
    public void setSoftKeys(String left, String right) {
        // 2 px in from the bottom corners. A null label draws nothing.
        drawString(left, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        drawString(right, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * For wait-for-key loops, once per frame: true when a key or tap came this frame. With
     * showPrompt, a small marker blinks bottom-right in rgb.
     */
    public boolean checkKey(boolean showPrompt, int rgb) {
        // Bit 2 of the counter shows the marker for 4 frames and hides it for 4. The counter only
        // advances while showPrompt is set.
        if (showPrompt && (blink++ & 4) == 0) {
            g.setColor(rgb);
            int x = width - 10;
            int y = height - 8;
            // A downward triangle 6 wide and 4 high, 10 px from the right and 8 px from the
            // bottom.
            g.fillTriangle(x, y, x + 6, y, x + 3, y + 4);
        }
        // Input is read whether or not the prompt is shown.
        return Input.skipPressed();
    }

    /** One step of a fade out to rgb (out) or in from rgb; true on the step that ends it. */
    public boolean transition(boolean out, int rgb) {
        return Colors.fade(this, out, rgb, 10);
    }
}

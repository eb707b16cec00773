/*
 * Exercises Graphics2 on an Image2: nested clip save and restore with its origin shift, and the
 * arithmetic that turns text anchors into top-left positions. It ends by checking that VCENTER
 * text really centres its ink. The class rule installs the headless device before any lcdui class
 * is used.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.ClassRule;
import org.junit.Test;

/** Clip save/restore and the hand placement of text anchors. */
public class Graphics2Test {

    @ClassRule
    public static final HostRule HOST = new HostRule();

    private static int pixel(Image2 img, int x, int y) {
        int[] p = new int[1];
        // Reads a single pixel and masks off alpha, so comparisons are on RGB only.
        img.image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void clipAndTranslationAreRestored() {
        Image2 img = Image2.create(40, 30);
        Graphics2 g = img.getGraphics();
        g.clearScreen(0);
        // The red fill lands only inside the 5×5 clip, which covers rows and columns 10 to 14.
        // Pixel 12,12 turns red and 20,20 stays black.
        int[] outer = g.clip(10, 10, 5, 5);
        g.clearScreen(0xFF0000);
        int[] inner = g.centerClip(3, 4);
        g.fillRect(0, 0, 1, 1, 0x00FF00); // centerClip replaces the clip; origin now at 3,4
        // Saved states are restored innermost first. Afterwards blue at 0,0 lands at the true
        // origin, and the returned state is the full 40×30 image with zero offsets.
        g.restoreClip(inner);
        g.restoreClip(outer);
        g.fillRect(0, 0, 1, 1, 0x0000FF);
        assertEquals(0xFF0000, pixel(img, 12, 12));
        assertEquals(0x000000, pixel(img, 20, 20));
        assertEquals(0x00FF00, pixel(img, 3, 4));
        assertEquals(0x0000FF, pixel(img, 0, 0));
        assertArrayEquals(new int[] {0, 0, 40, 30, 0, 0}, g.clip(0, 0, 1, 1));
    }

    @Test
    public void anchorsPlaceTextByHand() {
        // glyph ink starts 2 rows into a 14-row cell and is 12 rows high
        assertEquals(50 - 2 - 6, Graphics2.textTop(50, Graphics.LEFT | Graphics.VCENTER, 2, 12, 14));
        // BOTTOM raises the top by the whole 14-row cell. VCENTER subtracts the 2-row ink offset
        // and half the 12-row ink height. Anchor 0 leaves y as given.
        assertEquals(50 - 14, Graphics2.textTop(50, Graphics.BOTTOM | Graphics.RIGHT, 2, 12, 14));
        assertEquals(50, Graphics2.textTop(50, 0, 2, 12, 14));
        // HCENTER subtracts half of the 30-pixel width, RIGHT subtracts all of it, and 0 leaves x
        // unchanged.
        assertEquals(100 - 15, Graphics2.textLeft(100, 30, Graphics.HCENTER | Graphics.VCENTER));
        assertEquals(100 - 30, Graphics2.textLeft(100, 30, Graphics.RIGHT | Graphics.VCENTER));
        assertEquals(100, Graphics2.textLeft(100, 30, 0));
    }

    @Test
    public void vcenterCentresTheInk() {
        Image2 img = Image2.create(100, 60);
        Graphics2 g = img.getGraphics();
        g.clearScreen(0);
        g.setColor(0xFFFFFF);
        g.drawString("我是谁", 5, 30, Graphics.LEFT | Graphics.VCENTER);
        int top = -1;
        int bottom = -1;
        // Scans every row for the first and last non-black pixel to find the vertical extent of
        // the ink.
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 100; x++) {
                if (pixel(img, x, y) != 0) {
                    if (top < 0) {
                        top = y;
                    }
                    bottom = y;
                }
            }
        }
        int h = g.getFont().getLineHeight();
        // The ink must span exactly one line height centred on y = 30. For h = 14 that is rows 23
        // to 36.
        assertEquals(30 - h / 2, top);
        assertEquals(30 - h / 2 + h - 1, bottom);
    }
}

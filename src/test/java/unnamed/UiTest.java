package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;

/** What MenuScreen and BattleScreen branch on: drawConfirm's answer. */
public class UiTest {

    @ClassRule
    public static final HostRule HOST = new HostRule();

    /** drawConfirm on a fresh frame after a tap at logical (x, y); (-1, -1) = no tap. */
    private static int confirmAfterTap(int x, int y) {
        Input canvas = Input.createMainScreen();
        Input.initialize();
        if (x >= 0) {
            // The canvas may be larger than the logical screen, which sits centred: a 240-wide
            // canvas round a 176-wide screen adds 32.
            canvas.pointerPressed(x + (canvas.getWidth() - Input.screenWidth()) / 2,
                    y + (canvas.getHeight() - Input.screenHeight()) / 2);
        }
        Input.beginFrame();
        int result = Ui.drawConfirm(Image2.create(176, 208).getGraphics(), new String[] {"是否退出游戏？"}, 165, 5);
        Input.endFrame();
        return result;
    }

    /** Button row of a one-line box of width 165, pad 5 (same sums as Ui.drawConfirm). */
    private static int buttonY() {
        int rowH = XFont.getInstance().getLineHeight() + 4;
        int h = 10 + 2 * rowH + 6;
        // With line height 12: rowH 16, h 48, top 80, so 80 + 48 - 5 - 16 - 2 + 8 = 113 on a
        // 208-high screen.
        return (Input.screenHeight() - h) / 2 + h - 5 - rowH - 2 + rowH / 2;
    }

    @Test
    public void confirmIsUndecidedWithoutATap() {
        assertEquals(-1, confirmAfterTap(-1, -1));
        // A tap above the box answers nothing.
        assertEquals(-1, confirmAfterTap(88, 2));
    }

    @Test
    public void confirmButtonsAnswer() {
        int left = (Input.screenWidth() - 165) / 2;
        // Left button answers 1, right button 0.
        assertEquals(1, confirmAfterTap(left + 30, buttonY()));
        assertEquals(0, confirmAfterTap(left + 165 - 30, buttonY()));
    }
}

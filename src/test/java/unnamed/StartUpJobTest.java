/*
 * Boots a fresh host and answers the music question with the right soft key, which leaves
 * XTools.mute FALSE. Fire then skips the intro, and the title menu is reached with a frame count
 * above zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: music question, logos, loading, the intro that confirm skips, then the title. */
public class StartUpJobTest {

    @Test
    public void musicAnsweredNoThenIntroSkippedToTitle() throws Exception {
        GameHost h = GameHost.start();
        h.waitIn("GameScreen.showLogos", 10000, 0);
        h.press(GameHost.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, h.get("unnamed.XTools", "mute"));
        h.waitIn("Game.playIntro", 20000, 0);
        h.press(GameHost.FIRE);
        h.waitIn("MenuScreen.runMainMenu", 20000, 0);
        assertTrue(((Integer) h.invoke("unnamed.Game", "getFrameCount")).intValue() > 0);
    }
}

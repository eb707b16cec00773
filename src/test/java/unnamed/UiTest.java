package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tables MenuScreen and BattleScreen branch on. The drawing members need a MIDP display
 * (XFont, Graphics2, Input), so drawConfirm's return value is not covered here.
 */
public class UiTest {

    /** The map cursor scans for flagged cells, so each level's start cell must be one. */
    @Test
    public void mapStartCellsAreStops() {
        for (int level = 0; level < 2; level++) {
            byte[] start = Ui.mapStart[level];
            assertTrue(Ui.mapCells[start[0]][start[1]][0]);
        }
    }

    @Test
    public void mapTablesHaveOneShape() {
        assertEquals(Ui.mapCells.length, Ui.mapNameIndex.length);
        for (int r = 0; r < Ui.mapCells.length; r++) {
            assertEquals(Ui.mapCells[0].length, Ui.mapCells[r].length);
            assertEquals(Ui.mapCells[r].length, Ui.mapNameIndex[r].length);
        }
    }

    @Test
    public void hudTables() {
        assertTrue(Hud.expScale > 0);
        assertTrue(Hud.damageDigits.length >= 7);
        assertTrue(Ui.colors.length >= 1);
    }
}

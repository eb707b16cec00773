/*
 * Checks the script interpreter in Settings by writing a script.dat image in memory, loading it
 * with Settings.read, running one script with Settings.applyMode, then reading the results from
 * Settings.vars. Before each test a new LevelScene for level 1 becomes Game.currentScene, so steps
 * that reach the level scene have one to act on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest {

    private static final int SET = 100;
    private static final int IF = 101;

    @Before
    public void setUp() throws Exception {
        RulesFixture.setStatic(Game.class, "currentScene", new LevelScene(1));
    }

    /**
     * Writes script.dat with 64 vars; each step is {op, args...}.
     */
    private static void load(int[][][] scripts) throws IOException {
        // Layout written: a short for the variable count, a short for the script count, then per
        // script a short step count, and per step a byte op, a byte argument count and each
        // argument as a short; for example {IF, 1, 7, 2} becomes 101, 3, then 1, 7, 2.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(64);
        out.writeShort(scripts.length);
        for (int i = 0; i < scripts.length; i++) {
            out.writeShort(scripts[i].length);
            for (int j = 0; j < scripts[i].length; j++) {
                int[] step = scripts[i][j];
                out.writeByte(step[0]);
                out.writeByte(step.length - 1);
                for (int k = 1; k < step.length; k++) {
                    out.writeShort(step[k]);
                }
            }
        }
        Settings.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void ifSkipsStepsWhenTheVariableDiffers() throws IOException {
        load(new int[][][] {
            {{SET, 1, 9}},
            {{SET, 1, 5}, {IF, 1, 7, 2}, {SET, 2, 9}, {SET, 3, 9}, {SET, 4, 1}}});
        // Only script 1 runs: vars[1] becomes 5, the IF compares it with 7, fails and skips the
        // two following SETs, and SET vars[4] = 1 still runs.
        Settings.applyMode(1);

        assertEquals(5, Settings.vars[1]);
        assertEquals(0, Settings.vars[2]);
        assertEquals(0, Settings.vars[3]);
        assertEquals(1, Settings.vars[4]);
    }

    @Test
    public void ifRunsTheNextStepsWhenTheVariableMatches() throws IOException {
        // Here the IF's skip count is 1 and vars[1] equals 7, so the following SET runs.
        load(new int[][][] {{{SET, 1, 7}, {IF, 1, 7, 1}, {SET, 2, 9}}});
        Settings.applyMode(0);

        assertEquals(9, Settings.vars[2]);
    }

    @Test
    public void sceneEventsReachTheLevelScene() throws IOException {
        // event 4 stores a random 0-99 in the variable
        load(new int[][][] {{{SET, 6, -1}, {4, 6}}});
        Settings.applyMode(0);

        assertTrue(Settings.vars[6] >= 0 && Settings.vars[6] <= 99);
    }

    @Test
    public void leavingTheLevelStopsTheScript() throws IOException {
        // event 19 enters level 0, which calls notifyChange
        load(new int[][][] {{{19, 0, 0, 0}, {SET, 5, 1}}});
        Settings.applyMode(0);

        assertEquals(0, Game.currentLevel);
        // The SET after event 19 never runs once the level changes.
        assertEquals(0, Settings.vars[5]);

        // the next script runs again from its start
        load(new int[][][] {{{SET, 5, 1}}});
        Settings.applyMode(0);
        assertEquals(1, Settings.vars[5]);
    }

    @Test
    public void saveAndLoadRestoreVariablesAfterReset() throws IOException {
        load(new int[][][] {});
        Settings.vars[0] = 4;
        Settings.vars[33] = 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Settings.save(out);
        // A marker after the saved block; reading it back at the end proves that load consumed
        // exactly the bytes save wrote.
        out.writeInt(12345);

        Settings.resetAll();
        assertEquals(0, Settings.vars[0]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Settings.load(in);

        assertEquals(4, Settings.vars[0]);
        assertEquals(2, Settings.vars[33]);
        assertEquals(12345, in.readInt());
    }
}

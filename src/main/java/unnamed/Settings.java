package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Script variables and the event script runner.
 *
 * script.dat: u16 varCount, u16 scriptCount, then per script u16 stepCount and per step
 * u8 op, u8 argc, argc x short. Ops 1-55 are scene events (LevelScene.handleEvent); 100 SET
 * (v, value) and 101 IF (v, value, n: skip the next n steps when vars[v] != value) are run here.
 */
public final class Settings {

    private static final int OP_SET = 100;
    private static final int OP_IF = 101;
    private static final int LAST_EVENT = 55;

    public static byte[] vars = new byte[64];

    private static byte[][] ops = new byte[0][];
    private static short[][][] args = new short[0][][];
    private static boolean changed;

    public static void loadScript(String path) throws IOException {
        DataInputStream dis = XTools.openResource(path);
        read(dis);
        dis.close();
    }

    /**
     * Reads the script.dat layout from a stream.
     */
    static void read(DataInputStream dis) throws IOException {
        // The variable count comes from the file and replaces the default 64 slots. SET and IF
        // index into this array.
        vars = new byte[dis.readUnsignedShort()];
        int count = dis.readUnsignedShort();
        ops = new byte[count][];
        args = new short[count][][];
        for (int i = 0; i < count; i++) {
            int steps = dis.readUnsignedShort();
            ops[i] = new byte[steps];
            args[i] = new short[steps][];
            for (int j = 0; j < steps; j++) {
                // Ops are stored as signed bytes, so applyMode masks them with 0xFF to get back
                // 0-255.
                ops[i][j] = (byte) dis.readUnsignedByte();
                short[] a = new short[dis.readUnsignedByte()];
                for (int k = 0; k < a.length; k++) {
                    a[k] = dis.readShort();
                }
                args[i][j] = a;
            }
        }
    }

    /**
     * Runs script id from its first step until the end or until notifyChange is called.
     */
    public static void applyMode(int id) {
        if (id < 0 || id >= ops.length) {
            XTools.showError("script not found. id = " + id, new IllegalArgumentException());
            return;
        }
        // Cleared here so that a notifyChange from an earlier run does not stop this run before
        // its first step.
        changed = false;
        byte[] op = ops[id];
        short[][] arg = args[id];
        for (int pc = 0; pc < op.length && !changed; pc++) {
            int code = op[pc] & 0xFF;
            short[] a = arg[pc];
            if (code == OP_SET) {
                vars[a[0]] = (byte) a[1];
            } else if (code == OP_IF) {
                // Both sides are cut to a byte, the same way SET stores them, so an IF value of
                // 300 matches a stored 44.
                if (vars[a[0]] != (byte) a[1]) {
                    // The loop's pc++ adds one more step, so an IF at step 3 with n = 2 resumes at
                    // step 6.
                    pc += a[2];
                }
            } else if (code >= 1 && code <= LAST_EVENT) {
                Game.getScene().handleEvent(code, a);
            } else {
                // An unknown op is reported and the run goes on with the next step.
                XTools.showError("script op error. id = " + id + " op = " + code,
                        new IllegalArgumentException());
            }
        }
    }

    /**
     * The scene is being left: the running script stops after its current step.
     */
    public static void notifyChange() {
        changed = true;
    }

    public static void resetAll() {
        for (int i = 0; i < vars.length; i++) {
            vars[i] = 0;
        }
        changed = false;
    }

    public static void save(DataOutputStream out) throws IOException {
        out.writeShort(vars.length);
        out.write(vars);
    }

    public static void load(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        // The result is never shorter than the current array, and slots past n stay 0. Loading 10
        // saved values into 64 slots gives 64 slots with the first 10 restored.
        byte[] v = new byte[Math.max(n, vars.length)];
        in.readFully(v, 0, n);
        vars = v;
    }
}

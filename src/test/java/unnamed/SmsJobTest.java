package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * SMS purchase (SmsRewardGame.sendSms) where its own flow runs: Game's handler is set to a plain
 * SmsRewardGame, and story stage 4 opens the battle's instant kill, which buys reward 12 (one
 * message). The SMS stand-in answers unpaid unless this test sets Connection.paid itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsJobTest {

    static GameHost h;
    static Battles b;
    static Object handler;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHost.toMainMenu();
        b = new Battles(h);
        b.newGameToField();
        handler = h.cls("unnamed.SmsRewardGame").newInstance();
        h.set("unnamed.Game", "gameHandler", handler);
        ((byte[]) h.get("unnamed.Settings", "vars"))[0] = 4;
        b.startBattle(new int[] {1, 1});
    }

    @AfterClass
    public static void stop() throws Exception {
        // Reset the switch so a later test in the same loader starts unpaid.
        paid(false);
        h.stop();
    }

    /** The stand-in's switch, in whichever loader MicroEmulator's Connector uses. */
    static void paid(boolean on) throws Exception {
        // The switch is set both here and in the host's loader, since the Connector may use either
        // class.
        org.microemu.cldc.sms.Connection.paid = on;
        h.set("org.microemu.cldc.sms.Connection", "paid", Boolean.valueOf(on));
    }

    static Vector sent() throws Exception {
        Vector v = new Vector(org.microemu.cldc.sms.Connection.sent);
        Vector w = (Vector) h.get("org.microemu.cldc.sms.Connection", "sent");
        // When both loaders share one class, the same Vector must not be counted twice.
        if (w != org.microemu.cldc.sms.Connection.sent)
            v.addAll(w);
        return v;
    }

    static int paidSoFar(int reward) throws Exception {
        return ((int[]) Battles.get(handler, "sentCounts"))[reward];
    }

    /** Instant kill at the cross: the price prompt (/jb.png), confirmed with the left soft key. */
    static void buyInstantKill() throws Exception {
        openInstantKill();
        h.press(GameHost.LEFT_SOFT);
    }

    static void openInstantKill() throws Exception {
        b.awaitTurn(0);
        while (Battles.getInt(b.battle(), "selectedCommand") != 2)
            h.press(GameHost.UP);                  // the cursor stays where a cancel left it
        h.press(GameHost.FIRE);
        b.await("SmsRewardGame.runMenu");
    }

    @Test
    public void job52a_unpaidSendFailsAndGrantsNothing() throws Exception {
        int gold = b.gold();
        buyInstantKill();
        b.await("MenuScreen.showNotice");          // "发送失败"
        b.awaitTurn(0);                            // back at the cross, the battle goes on
        assertEquals(Boolean.TRUE, Battles.get(b.battle(), "running"));
        assertEquals(60, Battles.getInt(b.monster(0), "hp"));
        // An unpaid send records nothing, and the monster keeps its 60 hp.
        assertEquals(0, paidSoFar(12));
        assertEquals(0, sent().size());
        assertEquals(gold, b.gold());
    }

    @Test
    public void job52b_rulesCancelGrantsNothingAndAPaidSendGrantsTheReward() throws Exception {
        openInstantKill();
        h.press(GameHost.RIGHT_SOFT);              // 返回: "发送取消"
        b.awaitTurn(0);
        // Cancelling from the price prompt sends nothing.
        assertEquals(0, sent().size());

        paid(true);
        buyInstantKill();
        b.leaveWonBattle();                        // reward 12: every enemy killed
        Vector v = sent();
        assertEquals(1, v.size());
        // The exact message text sent for reward 12.
        assertEquals("106000000|M08 0000 03 44", v.get(0));
        assertEquals(0, paidSoFar(12));            // the cost was paid off and taken back out
        assertTrue(b.fieldIdle());
    }
}

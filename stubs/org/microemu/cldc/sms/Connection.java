/*
 * Stand-in for the operator's SMS billing service: the "sms://" connection MicroEmulator's
 * Connector finds by the name org.microemu.cldc.<scheme>.Connection. Billing is not rebuilt:
 * every send is refused as unpaid unless a test itself sets paid. Messages that would have
 * gone out are kept in sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    /** Only a test's own call may set this; the game never does. */
    public static boolean paid = false;

    /** "address|text" of each message sent while paid. */
    public static final Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection c = new Connection();
        c.address = name.substring("sms://".length());
        return c;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type))
            throw new IllegalArgumentException(type);
        return new Text();
    }

    /** GSM segments: 160 characters of plain ASCII, 70 otherwise. */
    public int numberOfSegments(Message msg) {
        String s = ((Text) msg).text;
        if (s == null || s.length() == 0)
            return 0;
        int per = 160;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) > 127)
                per = 70;
        // Parts hold 160 or 70 here; real concatenated SMS hold 153 or 67, so 307 ASCII characters
        // give 2, not 3.
        return (s.length() + per - 1) / per;
    }

    public void send(Message msg) throws IOException {
        if (address == null)
            throw new IOException("closed");
        if (!paid)
            throw new IOException("not paid");
        sent.addElement(address + "|" + ((Text) msg).text);
    }

    public void close() {
        address = null;
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}

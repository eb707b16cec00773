/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no package registry serves.
 * Only the members the game calls are here.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    /**
     * The real interface also has newMessage(type, address), receive and setMessageListener.
     */
    Message newMessage(String type);

    int numberOfSegments(Message msg);

    void send(Message msg) throws IOException;
}

/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no package registry serves.
 * Only the members the game calls are here.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    /**
     * The real TextMessage also declares getPayloadText, absent here.
     */
    void setPayloadText(String data);
}

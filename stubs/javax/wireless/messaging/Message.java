/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no package registry serves.
 * Only the members the game calls are here; see org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

/**
 * The real JSR-120 Message declares getAddress, setAddress and getTimestamp; this stub declares
 * none.
 */
public interface Message {
}

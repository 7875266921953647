// Stand-in for the Wireless Messaging API, which no package registry serves.
package javax.wireless.messaging;

/**
 * Declares none of WMA's address or timestamp methods.
 */
public interface Message {
}

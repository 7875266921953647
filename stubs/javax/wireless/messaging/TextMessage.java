// Stand-in for the Wireless Messaging API, which no package registry serves.
package javax.wireless.messaging;

/**
 * Lacks WMA's getPayloadText.
 */
public interface TextMessage extends Message {
	void setPayloadText(String data);
}

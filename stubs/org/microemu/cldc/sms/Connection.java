// Stand-in for the SMS billing service: the "sms:" connection that the host's Connector.open
// finds by its protocol name. It answers unpaid: every send fails, unless a test's own call
// sets paid.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	/** Only tests set this. */
	public static boolean paid = false;

	public javax.microedition.io.Connection open(String name) throws IOException {
		return new Connection();
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			// The text is dropped, whereas a WMA TextMessage keeps it for getPayloadText.
			public void setPayloadText(String data) {
			}
		};
	}

	public void send(Message msg) throws IOException {
		if (!paid) {
			throw new IOException("unpaid");
		}
	}

	public void close() {
	}
}

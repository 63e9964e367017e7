// Stands in for the phone's Wireless Messaging API (JSR 120) at compile time; the phone supplies
// the real one. Only what SmsSender calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Text messages through the phone's Wireless Messaging API.
 */
public final class SmsSender {

	private SmsSender() {
	}

	/**
	 * True when the phone has the messaging API.
	 */
	public static boolean available() {
		try {
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Sends text to number as one text message. True when it was sent, false on any failure
	 * (no messaging API, no sms protocol, refused by the user or the network); never throws.
	 */
	public static boolean send(String number, String text) {
		MessageConnection c = null;
		try {
			c = (MessageConnection) Connector.open("sms://" + number);
			// m stays a Message so that SmsSender still loads on a phone without the API
			Message m = c.newMessage(MessageConnection.TEXT_MESSAGE);
			((TextMessage) m).setPayloadText(text);
			c.send(m);
			return true;
		} catch (Throwable t) {
			return false;
		} finally {
			try {
				if (c != null) c.close();
			} catch (Throwable t) {
			}
		}
	}
}

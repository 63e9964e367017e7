// Stands in for the phone's Wireless Messaging API (JSR 120) at compile time; the phone supplies
// the real one. Only what SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String data);
}

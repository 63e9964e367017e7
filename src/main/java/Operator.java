/**
 * The operator code the phone reports, which the SMS settings' codes are prefixes of.
 */
public final class Operator {

	/**
	 * Tried in order: the SMS centre address (JSR 120), then the network id (MCC and MNC).
	 */
	private static final String[] PROPERTIES = {"wireless.messaging.sms.smsc", "com.nokia.mid.networkid"};

	private Operator() {
	}

	/**
	 * The first of PROPERTIES the phone gives, or null.
	 */
	public static String getOperatorCode() {
		for (int i = 0; i < PROPERTIES.length; i++) {
			String s = System.getProperty(PROPERTIES[i]);
			if (s != null && s.length() > 0) return s;
		}
		return null;
	}
}

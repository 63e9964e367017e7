/**
 * The drawing area's size and the platform's browser.
 */
public final class Screen {

	public static int width;
	public static int height;
	/**
	 * Colour of the scan lines behind name entry.
	 */
	public static int lineColor = 0x3A5F7A;

	private Screen() {
	}

	/**
	 * Hands url to the platform; true when the request was accepted.
	 */
	public static boolean openUrl(String url) {
		try {
			GameLib.midlet.platformRequest(url);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Static services for GameController: the MIDlet and its canvas, key state, texts, resources and
 * the frame timing the game thread keeps.
 */
public final class GameLib {

	public static GameMIDlet midlet;
	public static MainCanvas canvas;
	public static Random random = new Random();
	public static boolean running = true;
	/**
	 * Milliseconds a frame; RDWTICK replaces it.
	 */
	public static int repaintInterval = 30;
	public static long frameStart;
	public static boolean sizeLocked;
	/**
	 * One bit per control (the index in keyCodes) while its key is held down.
	 */
	public static int pendingKeys;
	/**
	 * Bits of the controls pressed since the last endFrame (bit 9 any other key), so that a short
	 * tap lasts a frame.
	 */
	private static int tappedKeys;
	public static boolean commandPending;
	public static int commandId;

	public static final int softKeyLeft = -6;
	public static final int softKeyRight = -7;
	/**
	 * The nine controls in the order of CTRL0..CTRL8; GameController's static block sets the
	 * defaults and the controls screen redefines them.
	 */
	public static int[] keyCodes;
	public static int lastKeyCode;

	public static boolean selectPressed;
	public static boolean okPressed;
	public static boolean fireA;
	public static boolean rightPressed;
	public static boolean leftPressed;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean bombPressed;
	public static boolean missilePressed;
	/**
	 * Set by any key press; cleared after the frame that saw it once no held key is kept.
	 */
	public static boolean confirmed;

	private static Hashtable texts;

	private GameLib() {
	}

	/**
	 * The control a key code stands for, or -1. Redefined codes come first; the joystick's game
	 * actions act as 2, 4, 6, 8 and 5.
	 */
	private static int control(int keyCode, int gameAction) {
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == keyCode) return i;
		}
		switch (gameAction) {
			case Canvas.FIRE: return 2;
			case Canvas.RIGHT: return 3;
			case Canvas.LEFT: return 4;
			case Canvas.UP: return 5;
			case Canvas.DOWN: return 6;
		}
		return -1;
	}

	private static void setControl(int control, boolean on) {
		switch (control) {
			case 0: selectPressed = on; break;
			case 1: okPressed = on; break;
			case 2: fireA = on; break;
			case 3: rightPressed = on; break;
			case 4: leftPressed = on; break;
			case 5: upPressed = on; break;
			case 6: downPressed = on; break;
			case 7: bombPressed = on; break;
			case 8: missilePressed = on; break;
		}
	}

	public static void keyPressed(int keyCode, int gameAction) {
		lastKeyCode = keyCode;
		confirmed = true;
		int c = control(keyCode, gameAction);
		if (c < 0) c = 9;
		setControl(c, true);
		tappedKeys |= 1 << c;
		// A keyboard types '#' and '*' shifted, and MicroEmulator reports their release under
		// another code: only the keys whose release matters are kept as held.
		if (c < 7) pendingKeys |= 1 << c;
	}

	public static void keyReleased(int keyCode, int gameAction) {
		int c = control(keyCode, gameAction);
		if (c >= 0) pendingKeys &= ~(1 << c);
	}

	/**
	 * Called by the game thread after each frame: fire and the directions stop once their key is
	 * up, and confirmed once no kept key is held.
	 */
	public static void endFrame() {
		int held = pendingKeys | tappedKeys;
		tappedKeys = 0;
		for (int c = 2; c <= 6; c++) {
			if ((held & (1 << c)) == 0) setControl(c, false);
		}
		if (held == 0) confirmed = false;
	}

	/**
	 * The bundled text, else the app property, else the key itself; never null.
	 */
	public static String getString(String key) {
		if (texts == null) loadTexts();
		String s = (String) texts.get(key);
		if (s == null && midlet != null) s = midlet.getAppProperty(key);
		return s == null ? key : s;
	}

	public static void putString(String key, String value) {
		if (texts == null) loadTexts();
		texts.put(key, value);
	}

	public static int getInt(String key, int def) {
		try {
			return Integer.parseInt(getString(key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Reads /texts.txt, UTF-8 lines of KEY=value.
	 */
	private static void loadTexts() {
		texts = new Hashtable();
		try {
			String[] lines = split(new String(readAll("/texts.txt"), "UTF-8"), '\n');
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				int eq = line.indexOf('=');
				if (eq > 0 && line.charAt(0) != '#') texts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces every occurrence of from.
	 */
	public static String replace(String s, String from, String to) {
		if (s == null || from.length() == 0) return s;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		for (int i; (i = s.indexOf(from, start)) != -1; start = i + from.length()) {
			sb.append(s.substring(start, i)).append(to);
		}
		return sb.append(s.substring(start)).toString();
	}

	/**
	 * Splits at c and keeps empty fields: "a||b" gives three.
	 */
	public static String[] split(String s, char c) {
		Vector parts = new Vector();
		int start = 0;
		for (int i; (i = s.indexOf(c, start)) != -1; start = i + 1) {
			parts.addElement(s.substring(start, i));
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static InputStream openResource(String name) {
		return GameLib.class.getResourceAsStream(name);
	}

	/**
	 * name + ".png", or null.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name + ".png");
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The PNG with the payload of its PLTE chunk replaced by the .pal bytes (RGB triplets) and the
	 * chunk's CRC computed again, or null.
	 */
	public static Image loadPalettedImage(String png, String pal) {
		try {
			byte[] data = readAll(png);
			byte[] colours = readAll(pal);
			// chunks start after the 8-byte signature: length, type, payload, CRC
			for (int pos = 8; pos + 8 <= data.length; ) {
				int len = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
				if (new String(data, pos + 4, 4).equals("PLTE")) {
					System.arraycopy(colours, 0, data, pos + 8, Math.min(len, colours.length));
					int crc = Checksum.crc32(data, pos + 4, len + 4);
					for (int i = 0; i < 4; i++) data[pos + 8 + len + i] = (byte) (crc >> (24 - 8 * i));
					break;
				}
				pos += len + 12;
			}
			return Image.createImage(data, 0, data.length);
		} catch (Throwable t) {
			return null;
		}
	}

	private static byte[] readAll(String name) throws Exception {
		InputStream in = openResource(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	public static void collect() {
		System.gc();
	}

	/**
	 * Draws the frame at once, so that a paint never lands while changeState loads a screen.
	 */
	public static void present() {
		if (canvas != null) canvas.flushScreen();
	}
}

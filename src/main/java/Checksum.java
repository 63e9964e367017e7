/**
 * CRC-32 (the one PNG and zip use) for PNG chunks and the SMS [CRC32] tag.
 */
public final class Checksum {

	private Checksum() {
	}

	/**
	 * Standard CRC-32 of len bytes from off.
	 */
	public static int crc32(byte[] b, int off, int len) {
		int c = -1;
		for (int i = off; i < off + len; i++) {
			c ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
		}
		return ~c;
	}

	/**
	 * CRC-32 of the text's UTF-8 bytes as 8 uppercase hex digits.
	 */
	public static String hash(String s) {
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		String h = Integer.toHexString(crc32(b, 0, b.length)).toUpperCase();
		return "00000000".substring(h.length()) + h;
	}
}

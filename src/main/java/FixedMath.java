/**
 * 16.16 fixed point arithmetic: 65536 is 1.0.
 */
public final class FixedMath {

	/**
	 * cos 45 degrees, the slope of the 45-degree cannon.
	 */
	public static final int COS_45 = 46341;

	public static int multiply(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	public static int divide(int a, int b) {
		return (int) (((long) a << 16) / b);
	}
}

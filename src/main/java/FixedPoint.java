/**
 * A point or vector in 16.16 fixed point.
 */
public class FixedPoint {

	public int x, y;

	public FixedPoint() {
	}

	public FixedPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}
}

import javax.microedition.lcdui.Graphics;

/**
 * Name entry: the typed text on top of a grid of A-Z, 0-9 and space. The directions move the
 * cursor (wrapping), fire adds the character under it.
 */
public class TextInput {

	/**
	 * Set by GameController when the name screen opens.
	 */
	public static boolean active;
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
	private static final int COLUMNS = 6;
	private static final int MAX_LENGTH = 10;
	public String text = "";
	private final FontSet font;
	private final int gap, x, y, w, h, cellWidth, cellHeight;
	private int cursor;

	/**
	 * The text line takes the top of the box (x, y, w, h); the grid fills the rest with gap
	 * pixels between cells.
	 */
	public TextInput(FontSet font, int gap, int x, int y, int w, int h) {
		this.font = font;
		this.gap = gap;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		int rows = (CHARS.length() + COLUMNS - 1) / COLUMNS;
		cellWidth = (w - (COLUMNS - 1) * gap) / COLUMNS;
		cellHeight = (h - font.lineHeight() - rows * gap) / rows;
	}

	public void clear() {
		text = "";
	}

	public void update() {
		int n = CHARS.length();
		if (GameLib.rightPressed) cursor = (cursor + 1) % n;
		if (GameLib.leftPressed) cursor = (cursor + n - 1) % n;
		if (GameLib.downPressed) cursor = cursor + COLUMNS < n ? cursor + COLUMNS : cursor % COLUMNS;
		if (GameLib.upPressed) {
			cursor -= COLUMNS;
			if (cursor < 0) {
				// from the top row to the lowest cell of the column
				cursor += COLUMNS;
				while (cursor + COLUMNS < n) cursor += COLUMNS;
			}
		}
		if (GameLib.fireA && text.length() < MAX_LENGTH) text += CHARS.charAt(cursor);
		GameLib.rightPressed = GameLib.leftPressed = GameLib.downPressed = GameLib.upPressed = GameLib.fireA = false;
	}

	public void paint(Graphics g) {
		int lh = font.lineHeight();
		g.setColor(0);
		g.fillRect(x, y, w, h);
		font.drawText(g, text + "_", x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < CHARS.length(); i++) {
			int cx = x + (i % COLUMNS) * (cellWidth + gap);
			int cy = y + lh + gap + (i / COLUMNS) * (cellHeight + gap);
			g.setColor(i == cursor ? 0xFFFF00 : Screen.lineColor);
			g.drawRect(cx, cy, cellWidth - 1, cellHeight - 1);
			font.drawText(g, i == CHARS.length() - 1 ? "_" : CHARS.substring(i, i + 1), cx + (cellWidth >> 1), cy + (cellHeight - lh >> 1), Graphics.TOP | Graphics.HCENTER);
		}
	}
}

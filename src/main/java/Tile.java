import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page image, or a rectangular region of one that sprites draw as a part.
 */
public class Tile {

	private Image image;
	private int sx, sy, w, h;

	/**
	 * The whole page image, name + ".png".
	 */
	public Tile(String name) {
		image = GameLib.loadImage(name);
	}

	public Tile(int sx, int sy, int w, int h, Tile page) {
		image = page.image;
		this.sx = sx;
		this.sy = sy;
		this.w = w;
		this.h = h;
	}

	/**
	 * Draws the region with its top left at x, y, mirrored left to right when flip is 1.
	 */
	public void draw(Graphics g, int x, int y, int flip) {
		g.drawRegion(image, sx, sy, w, h, flip == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR :
				javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}

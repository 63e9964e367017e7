import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animated picture made of tiles of one page. Its record in the page's .bin: width, height,
 * offsetX, offsetY, anchorX, anchorY as shorts, a frame count byte, and per frame a part count byte
 * followed by x, y, tile | flip << 15 shorts per part.
 */
public class Sprite {

	/**
	 * The box relative to the origin, used for collisions.
	 */
	public int width, height, offsetX, offsetY;
	/**
	 * The muzzle or launch point relative to the origin.
	 */
	public int anchorX, anchorY;
	public int frameIndex;
	/**
	 * Per frame a run of (x, y, tile | flip << 15) triples, x and y relative to the origin.
	 */
	public short[][] frames;
	private int page;

	public void load(int page, DataInputStream in) throws IOException {
		this.page = page;
		width = in.readShort();
		height = in.readShort();
		offsetX = in.readShort();
		offsetY = in.readShort();
		anchorX = in.readShort();
		anchorY = in.readShort();
		frames = new short[in.readUnsignedByte()][];
		for (int f = 0; f < frames.length; f++) {
			short[] parts = new short[in.readUnsignedByte() * 3];
			for (int i = 0; i < parts.length; i++) parts[i] = in.readShort();
			frames[f] = parts;
		}
	}

	/**
	 * Draws frame f (0 when f is negative) with the origin at x, y and returns the next frame, 0
	 * after the last, so a finished animation reads as 0.
	 */
	public int drawFrame(Graphics g, int x, int y, int f) {
		if (f < 0) f = 0;
		short[] parts = frames[f];
		for (int i = 0; i < parts.length; i += 3) drawTile(g, x + parts[i], y + parts[i + 1], parts[i + 2]);
		return ++f < frames.length ? f : 0;
	}

	/**
	 * Draws frameIndex and advances it.
	 */
	public void drawAt(Graphics g, int x, int y) {
		frameIndex = drawFrame(g, x, y, frameIndex);
	}

	/**
	 * Draws one part of a frame with its top left at x, y.
	 */
	public void drawPart(Graphics g, int x, int y, int frame, int part) {
		drawTile(g, x, y, frames[frame][part * 3 + 2]);
	}

	private void drawTile(Graphics g, int x, int y, short tile) {
		GameController.tileSets[page][tile & 0x7FFF].draw(g, x, y, (tile >> 15) & 1);
	}
}

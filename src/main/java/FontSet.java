import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: path + "font.png" holds the glyphs side by side in one row, path + "font.bin" the
 * characters (a UTF string) and then one width byte per character. When nothing loads, glyphs[0]
 * stays null and the caller sets fallback: the system font in textColor, with a one-pixel
 * shadowColor shadow when that is not 0.
 */
public class FontSet {

	private static FontSet first;

	public Image[] glyphs = new Image[1];
	public boolean fallback;
	public int textColor, shadowColor;
	private String chars = "";
	private Font font = Font.getDefaultFont();

	public static FontSet getDefault() {
		return first;
	}

	public void load(String path) {
		if (first == null) first = this;
		try {
			Image strip = Image.createImage(path + "font.png");
			DataInputStream in = new DataInputStream(GameLib.openResource(path + "font.bin"));
			String s = in.readUTF();
			Image[] images = new Image[s.length()];
			for (int i = 0, x = 0; i < images.length; i++) {
				int w = in.readUnsignedByte();
				images[i] = Image.createImage(strip, x, 0, w, strip.getHeight(), 0);
				x += w;
			}
			in.close();
			chars = s;
			glyphs = images;
		} catch (Exception e) {
		}
	}

	public int lineHeight() {
		return fallback ? font.getHeight() : glyphs[0].getHeight();
	}

	/**
	 * A character the font lacks takes half the line height.
	 */
	private int charWidth(char c) {
		int i = chars.indexOf(c);
		return i < 0 ? lineHeight() >> 1 : glyphs[i].getWidth();
	}

	public int textWidth(String s) {
		if (fallback) return font.stringWidth(s);
		int w = 0;
		for (int i = 0; i < s.length(); i++) w += charWidth(s.charAt(i));
		return w;
	}

	/**
	 * Draws s placed by a Graphics anchor (TOP, BOTTOM, VCENTER with LEFT, HCENTER, RIGHT; 0 is
	 * TOP | LEFT).
	 */
	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		if (fallback) {
			g.setFont(font);
			if (shadowColor != 0) {
				g.setColor(shadowColor);
				g.drawString(s, x + 1, y + 1, anchor);
			}
			g.setColor(textColor);
			g.drawString(s, x, y, anchor);
			return;
		}
		if ((anchor & Graphics.HCENTER) != 0) x -= textWidth(s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0) x -= textWidth(s);
		if ((anchor & Graphics.BOTTOM) != 0) y -= lineHeight();
		else if ((anchor & Graphics.VCENTER) != 0) y -= lineHeight() >> 1;
		for (int i = 0; i < s.length(); i++) {
			int c = chars.indexOf(s.charAt(i));
			if (c >= 0) g.drawImage(glyphs[c], x, y, Graphics.TOP | Graphics.LEFT);
			x += charWidth(s.charAt(i));
		}
	}

	/**
	 * Breaks text at every sep and between words so that each line fits width; a word wider than
	 * width gets a line of its own.
	 */
	public String[] wrapLines(String text, char sep, int width) {
		Vector lines = new Vector();
		String[] paragraphs = GameLib.split(text, sep);
		for (int p = 0; p < paragraphs.length; p++) {
			String[] words = GameLib.split(paragraphs[p], ' ');
			String line = words[0];
			for (int i = 1; i < words.length; i++) {
				String longer = line + " " + words[i];
				if (textWidth(longer) > width) {
					lines.addElement(line);
					line = words[i];
				} else {
					line = longer;
				}
			}
			lines.addElement(line);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}

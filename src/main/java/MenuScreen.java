import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menus of screen state 1. nextScreen selects the mode: 0 a list (main menu, options), 1 the
 * high-score menu, 2 help, 3 the free score page, 6 about, 7 the score table, 8 the controls.
 * GameController's updateMenu acts on the chosen row; a back press, or choosing the last row,
 * sets actionPending with selectedIndex on that last row.
 */
public final class MenuScreen {

	public static String[] items;
	public static int nextScreen;
	public static int selectedIndex;
	public static int firstVisible;
	public static int maxItemWidth;
	public static int visibleCount;
	public static int menuY;
	public static int itemHeight;
	/**
	 * The control the controls screen asks a key for (CTRL0..CTRL8).
	 */
	public static int controlIndex;
	public static Image titleImage;
	public static Image menuLogo;
	public static Image nameImage;
	public static Sprite[] helpSprites;
	public static Sprite[] menuSprites;
	public static Sprite menuSprite;
	public static boolean redraw;
	public static boolean actionPending;
	public static boolean active;
	/**
	 * Opens the free score page's URL on the next update.
	 */
	public static boolean autoShow;
	/**
	 * The help or about text in lines, and the first line shown.
	 */
	static String[] textLines = new String[0];
	static int textScroll;

	private MenuScreen() {
	}

	public static void init() {
		clearItems();
		nextScreen = selectedIndex = firstVisible = controlIndex = 0;
		actionPending = active = autoShow = false;
		redraw = true;
	}

	public static void clearItems() {
		items = new String[0];
		maxItemWidth = 0;
	}

	/**
	 * Widens maxItemWidth to the widest of all, every text the rows can show.
	 */
	public static void setItems(String[] all) {
		for (int i = 0; i < all.length; i++) {
			int w = GameController.fontSmall.textWidth(all[i]);
			if (w > maxItemWidth) maxItemWidth = w;
		}
	}

	public static void setFirstItem(int i) {
		firstVisible = i;
	}

	/**
	 * Selects item i and scrolls it into view.
	 */
	public static void begin(int i) {
		selectedIndex = i;
		if (i >= firstVisible + visibleCount) firstVisible = i - visibleCount + 1;
		if (i < firstVisible) firstVisible = i;
	}

	/**
	 * Lays the rows out for the screen size: a row is the menu bar's height (or a text line) plus
	 * 2, from a quarter down to the last eighth, which the soft-key icons keep.
	 */
	public static void reset() {
		itemHeight = menuSprites != null ? menuSprites[0].height : 0;
		if (itemHeight < GameController.fontSmall.lineHeight()) itemHeight = GameController.fontSmall.lineHeight();
		itemHeight += 2;
		menuY = Screen.height >> 2;
		visibleCount = (Screen.height - (Screen.height >> 3) - menuY) / itemHeight;
		refresh();
	}

	public static void refresh() {
		redraw = true;
		GameLib.present();
	}

	/**
	 * The text of key wrapped at '|' and the screen width, shown from its first line.
	 */
	public static void setHelpText(String key) {
		textLines = GameController.fontSmall.wrapLines(GameLib.getString(key), '|', Screen.width - 16);
		textScroll = 0;
	}

	private static int textRows() {
		return (Screen.height - (Screen.height >> 3) - menuY) / GameController.fontSmall.lineHeight();
	}

	public static void update() {
		active = false;
		if (nextScreen == 8) {
			// The next key pressed becomes the control; its own flags must not act as well.
			if (GameLib.confirmed) {
				GameLib.keyCodes[controlIndex] = GameLib.lastKeyCode;
				GameLib.selectPressed = GameLib.okPressed = GameLib.fireA = GameLib.rightPressed = GameLib.leftPressed = false;
				GameLib.upPressed = GameLib.downPressed = GameLib.bombPressed = GameLib.missilePressed = GameLib.confirmed = false;
				GameLib.pendingKeys = 0;
				if (controlIndex == items.length - 1) active = actionPending = true;
				else controlIndex++;
			}
			return;
		}
		if (nextScreen == 3 && (autoShow || GameLib.selectPressed || GameLib.fireA)) {
			autoShow = GameLib.selectPressed = GameLib.fireA = false;
			Screen.openUrl(GameLib.getString("URLH"));
		}
		if (nextScreen > 1) {
			if (nextScreen == 2 || nextScreen == 6) {
				if (GameLib.downPressed && textScroll + textRows() < textLines.length) textScroll++;
				if (GameLib.upPressed && textScroll > 0) textScroll--;
			}
			GameLib.downPressed = GameLib.upPressed = false;
			if (GameLib.okPressed) {
				GameLib.okPressed = false;
				// the table and the free page return to the high-score menu
				if (nextScreen == 3 || nextScreen == 7) nextScreen = 1;
				else active = actionPending = true;
			}
			return;
		}
		int last = items.length - 1;
		if (GameLib.upPressed) begin(selectedIndex > 0 ? selectedIndex - 1 : last);
		if (GameLib.downPressed) begin(selectedIndex < last ? selectedIndex + 1 : 0);
		GameLib.downPressed = GameLib.upPressed = false;
		if (GameLib.selectPressed || GameLib.fireA) {
			GameLib.selectPressed = GameLib.fireA = false;
			active = true;
			if (selectedIndex == last) actionPending = true;
			else if (nextScreen == 1) chooseScoreItem();
		} else if (GameLib.okPressed) {
			GameLib.okPressed = false;
			begin(last);
			active = actionPending = true;
		}
	}

	/**
	 * The high-score menu's rows: SHOW, RESET, then DWNLD when present.
	 */
	private static void chooseScoreItem() {
		if (selectedIndex == 0) {
			nextScreen = 7;
		} else if (selectedIndex == 1) {
			ScoreStore.reset();
		} else if (GameController.smsPurchaseScreen != null) {
			GameController.textScroll = 0;
			GameController.textLines = null;
			GameController.endState = 4;
			GameController.endMessageKey = "SMS_TEXT_SCR";
			GameController.changeState(8);
		} else {
			nextScreen = 3;
		}
	}

	public static void paint(Graphics g) {
		FontSet f = GameController.fontSmall;
		int cx = Screen.width >> 1;
		int y = menuY;
		int anchor = Graphics.TOP | Graphics.HCENTER;
		g.setClip(0, 0, Screen.width, Screen.height);
		GameController.drawFillBackground(g, 7584484, titleImage);
		if (nameImage != null) g.drawImage(nameImage, cx, 0, anchor);
		if (menuLogo != null) g.drawImage(menuLogo, Screen.width, Screen.height, Graphics.BOTTOM | Graphics.RIGHT);
		if (menuSprite != null) menuSprite.drawAt(g, cx, y);
		switch (nextScreen) {
			case 0:
			case 1:
				for (int i = firstVisible; i < items.length && i < firstVisible + visibleCount; i++, y += itemHeight) {
					if (i == selectedIndex && menuSprites != null) {
						Sprite bar = menuSprites[0];
						bar.drawFrame(g, cx - (bar.width >> 1) - bar.offsetX, y + (itemHeight - bar.height >> 1) - bar.offsetY, 0);
					} else if (i == selectedIndex) {
						g.setColor(0x2C3E58);
						g.fillRect(cx - (maxItemWidth >> 1) - 4, y, maxItemWidth + 8, itemHeight);
					}
					f.drawText(g, items[i], cx, y + (itemHeight - f.lineHeight() >> 1), anchor);
				}
				break;
			case 2:
			case 6:
				for (int i = textScroll; i < textLines.length && i < textScroll + textRows(); i++, y += f.lineHeight())
					f.drawText(g, textLines[i], cx, y, anchor);
				break;
			case 3: {
				String[] lines = f.wrapLines(GameLib.getString("URLH_TXT"), '|', Screen.width - 16);
				for (int i = 0; i < lines.length; i++, y += f.lineHeight())
					f.drawText(g, lines[i], cx, y, anchor);
			}
			break;
			case 7: {
				String[] names = ScoreStore.listNames();
				f.drawText(g, GameLib.getString("HS"), cx, y, anchor);
				for (int i = 0; i < names.length; i++) {
					y += itemHeight;
					f.drawText(g, (i + 1) + ". " + names[i], 8, y, Graphics.TOP | Graphics.LEFT);
					f.drawText(g, "L" + ScoreStore.levels[i], Screen.width * 5 / 8, y, anchor);
					f.drawText(g, "" + ScoreStore.scores[i], Screen.width - 8, y, Graphics.TOP | Graphics.RIGHT);
				}
			}
			break;
			case 8:
				f.drawText(g, GameLib.getString("SET_CTR"), cx, y, anchor);
				f.drawText(g, items[controlIndex], cx, y + itemHeight, anchor);
				break;
		}
		// the soft-key icons: select (where it acts) and back
		if (helpSprites != null && nextScreen > 0 && nextScreen < 8) {
			Sprite back = helpSprites[16];
			if (nextScreen == 1 || nextScreen == 3) helpSprites[15].drawAt(g, 2, Screen.height - helpSprites[15].height);
			back.drawAt(g, Screen.width - back.width, Screen.height - back.height);
		}
		redraw = false;
	}
}

/*
 * Runs a side-scrolling shooter for MIDP as one static state machine. updateGame advances the
 * screen that screenState selects once per tick, paint draws it, and changeState moves between
 * screens, freeing the sprite pages and images of the screen left before loading those of the
 * screen entered. Public static fields hold the shared state, which other classes also read. A
 * level is read from a resource into the tile grid tileFlags and a spawn list. updateGameplay then
 * moves scroll and player in 16.16 fixed point, ticks the actor pools and the active list, and
 * decides how the level ends. Menus, a weapon shop, name entry and SMS purchase screens with
 * record-store counters surround play.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameController {

	/**
	 * The following sound contexts map a sound ID to a slot in the sound bank.
	 */
	public static int SND_INTRO = 0;
	public static int SND_GAME_OVER = 1;
	public static int SND_LEVEL_COMPLETE = 2;
	public static int SND_LEVEL_LOSE = 3;
	public static int SND_BOMB = 4;
	public static int SND_GUN = 5;
	public static int SND_TANK = 6;
	public static int SND_ROCKET = 7;
	/**
	 * Values index soundFiles in initGame; index 8 has no constant.
	 */
	public static int SND_BOOM = 9;
	public static int SND_SUPER_BOMB = 10;
	public static int SND_WIN_GAME = 11;

	/**
	 * Guards purchase screens 11, 12, 14 and 15. It is set to 1 just before SmsSender.send and
	 * back to 0 after either result. While it is not 0, those states ignore every key and paint
	 * shows a waiting message in place of the offer text.
	 */
	public static int smsStep = 0; //sms计费步骤，0，初始步骤

	// 16.16 fixed point values
	public static final int FRAME_TIME = FixedMath.divide(65536, 1966080);
	/**
	 * 65536 and 1966080 are 1.0 and 30.0 in 16.16, so FRAME_TIME is one thirtieth and each speed
	 * here is a per-second rate scaled to one tick. Example: SCROLL_SPEED is 983040 (15.0) over
	 * 30, half a pixel per tick. PLAYER_SPEED is 108.0 over 30, whose integer part, 3, is how far
	 * the vertical grid scroll moves per tick.
	 */
	public static final int SCROLL_SPEED = FixedMath.multiply(983040, FRAME_TIME);
	public static final int PLAYER_SPEED = FixedMath.multiply(7077888, FRAME_TIME);
	public static final int BACKGROUND_SPEED = FixedMath.multiply(458752, FRAME_TIME);
	public static final int FIXED_SHOT = FixedMath.multiply(5898240, FRAME_TIME);
	/**
	 * 1572864 over 65536 is 24.0, one tile edge in 16.16. updateGameplay divides the player's
	 * fixed-point box by it to get tile columns and rows.
	 */
	public static final int TILE_SIZE = FixedMath.divide(1572864, 65536);

	/**
	 * Indexed by sprite page 0 to 6. loadPage fills a slot and unloadPage clears it, so a null
	 * slot means the page is not in memory. Play code indexes page 0 and the current ground page
	 * directly, so those must be loaded while play is shown.
	 */
	public static Sprite[][] spriteSets;
	public static Tile[][] tileSets;
	/**
	 * tileSetRefs[page] holds the page's image as a Tile. loadPage returns at once when it is set,
	 * so this slot, not spriteSets, tells whether a page counts as loaded.
	 */
	public static Tile[] tileSetRefs;
	public static int groundType;
	public static int levelNumber;
	public static int levelWidth;
	public static int levelHeight;
	public static int levelPixelWidth;
	public static int screenTilesWide;
	public static int screenTilesHigh;
	public static int hudHeight;
	/**
	 * Level grid, row-major with levelWidth cells per row. The low 12 bits pick a sprite in
	 * spriteSets[groundType], where 0 means a tile drawn over the actors. Bit 0x4000 marks a solid
	 * cell, and 0x3FFF marks an empty one that paint skips.
	 */
	public static short[] tileFlags;
	public static int animFrame;
	public static int menuState;
	public static int previousMenuState;
	/**
	 * -1 while changeState or resetLevel is switching, so updateGame and paint do nothing for that
	 * state. Codes used here: 0 loading, 1 menu, 2 play, 3 level won, 4 level failed, 5 game over,
	 * 6 weapon shop, 7 game won, 8 text screen, 9 name entry, 10 splash, and 11 to 15 purchase
	 * screens.
	 */
	public static int screenState = -1;
	public static int previousScreenState;
	/**
	 * Chooses what select and OK do on text screens 5 and 8. It is set together with
	 * endMessageKey, the string key of the text shown, and with textLines cleared so paint wraps
	 * the new text.
	 */
	public static int endState;
	public static String endMessageKey;
	public static String[] mainMenuItems;
	public static String[] soundMenuItems;
	public static String[] helpMenuItems;
	public static String titleText;
	public static boolean gamePaused;
	public static int cameraX;
	public static int scrollSpeed;
	public static int playMode;
	public static int playerFrame;
	public static int turretFrame;
	public static int currentDir;
	public static Sprite playerSprite;
	public static Sprite turretSprite;
	public static Sprite turretSprite2;
	public static int armor;
	public static int score;
	public static int scoreToSave;
	/**
	 * Ticks of flight left: 1800 or 3600 from setPlayMode, at 30 ticks per second. It drops by one
	 * per controlled tick, and below 0 the player starts falling unless the level is already done.
	 */
	public static int fuelTimer;
	public static int bombCount;
	public static int missileCount;
	public static int armorShown;
	public static int fireCooldown;
	public static int bombCooldown;
	public static int missileCooldown;
	public static int shotsLeft;
	public static boolean firing;
	public static boolean superBombOwned;
	public static boolean levelDone;
	public static int targetsLeft;
	/**
	 * The player's position in level coordinates, in 16.16. cameraX is the scroll position in the
	 * same units, so paint draws the player at (cameraPos.x - cameraX) >> 16, and during normal
	 * play that is kept from going below 0.
	 */
	public static FixedPoint cameraPos;
	/**
	 * Pool of 15 actors; in this class spawnActor(true, ...) takes the player's shots, bombs,
	 * missiles and super bomb from it. State 2 marks a free entry. updateGameplay ticks live
	 * entries with tick(true), and paint draws them after the player.
	 */
	public static Actor[] enemyObjects;
	/**
	 * Pool of 20 actors taken by spawnActor(false, ...), ticked with tick(false) and drawn before
	 * the player.
	 */
	public static Actor[] effectObjects;
	/**
	 * Actors from the level file, in file order. updateGameplay moves them into activeObjects as
	 * the scroll nears them and nulls their slots.
	 */
	public static Actor[] spawnList;
	/**
	 * Live level actors, in the first activeCount slots. nextActiveObjects is a second array of
	 * the same size that each tick fills with survivors before the two are swapped.
	 */
	public static Actor[] activeObjects;
	public static Actor[] nextActiveObjects;
	public static int spawnIndex;
	public static int activeCount;
	public static long stateStartTime;
	public static SoundPlayer soundPlayer;
	public static int fuelStep;
	public static int fuelLeft;
	public static int fuelBarWidth;
	public static int armorStep;
	public static int armorShownValue;
	public static int armorBarWidth;
	public static String playerName;
	public static boolean gameOverFlag;
	/**
	 * Shop price per weapon index 0 to 8, paid from score. If the score is short and a shop SMS
	 * offer exists, the purchase goes through SMS instead.
	 */
	public static short[] buyPrices = {2000, 4000, 5000, 6000, 3000, 4000, 5000, 8000, 5000};
	public static int weaponIndex;
	public static int bgFrame;
	public static int bgFrame2;
	/**
	 * Owned flags per shop index: 0 and 1 cannons, 2 double bombs, 3 double fuel, 4 and 5
	 * missiles, 6 and 7 armor, and 8 the one-shot super bomb. These are the meanings read by
	 * setPlayMode, updateGameplay and the weapon names in drawMenuBackground.
	 */
	public static boolean[] weaponOwned;
	public static Image endImage;
	public static Image backgroundImage;
	public static String endText;
	public static String endSubText;
	public static FontSet victoryFont;
	private static Image hudImage = null;
	private static int hudOffset = 0;
	public static int bgScroll;
	public static int stageTheme;
	public static int bgY;
	/**
	 * One row per stageTheme from the level file. Column 0 set to 1 tiles the background
	 * vertically. Column 1 is the background image number, column 2 its palette number or -1 for a
	 * plain image, and column 3 the colour filled behind it.
	 */
	public static final int[][] themeTable = {
			{0, 0, 0, 11447529},
			{0, 0, 1, 0},
			{1, 2, -1, 0}};
	/**
	 * Three parallax clouds: cloudX is in 16.16, cloudY in pixels, and cloudTimer counts the ticks
	 * a cloud waits off the left edge before it comes back at the right.
	 */
	public static int[] cloudTimer;
	public static int[] cloudX;
	public static int[] cloudY;
	public static FontSet fontNormal;
	public static FontSet fontSmall;
	public static boolean needsRedraw;
	public static TextInput textEntry;
	public static int playerVariant;
	// screen shake offsets after an explosion
	private static final int[][] shakeOffsets = {
			{0, 2}, {-2, 4}, {0, 0}, {2, 0}, {0, 2}, {0, -2}, {-2, 4}, {-2, 2},
			{-2, 0}, {0, 2}, {2, 2}, {2, 4}, {0, 4}, {2, 2}, {0, 0}, {-2, 0},
			{0, 4}, {0, 2}, {2, 2}, {2, 4}, {2, 0}, {0, 4}, {-2, 4}, {-2, 2}};
	/**
	 * -1 means no shake, and setting it to 0 starts one. paint applies one shakeOffsets pair per
	 * painted frame and resets it to -1 after the 24th.
	 */
	public static int shakeIndex = -1;
	public static Image logoImage;
	public static int splashColor;
	public static boolean clearScreen;
	/**
	 * Vertical offset in pixels that puts the bottom of the tile grid on the top of the HUD strip.
	 * loadLevel derives it, and playerY starts from it.
	 */
	public static int groundY;
	/**
	 * Current vertical offset of the tile grid. paint adds playerYOffset and any shake to get
	 * viewY, which moves tiles and actors together. Flying up near the top raises it, and flying
	 * down lowers it back to groundY.
	 */
	public static int playerY;
	public static int playerYOffset = 0;
	public static int minY;
	/**
	 * On by default; while set, the player fires whenever the cooldown allows, without a key. The
	 * options menu toggles it.
	 */
	public static boolean autoFire = true;
	public static int menuOffset;
	public static int blinkTick;
	public static int armorBlinkTick;
	public static Image loaderFrame;
	public static Image loaderBar;
	/**
	 * Scripted ending. 0 is normal control; 1 forces descent and becomes 2 on touching a solid
	 * tile; above 1 the scroll runs at half the player's speed. 3 lets the level end once the
	 * family 16 actor leaves the top or the level's right end.
	 */
	public static int endingPhase;
	public static boolean weaponChanged;
	public static int hudBaseX;
	public static int hudY;
	public static int barX;
	public static int barY = 0;
	public static int barWidth = 100;
	public static int barHeight = 6;
	public static int barFillColor = 2897752;
	public static int barFrameColor = barFillColor;
	/**
	 * -1 hides the loading bar of state 0; otherwise setProgress stores a percentage scaled onto
	 * loadMax steps.
	 */
	public static int loadProgress = -1;
	public static int loadMax = 10;
	public static boolean showProgress = false;
	/**
	 * Percent, 0 to 100, of the red line paint draws along the bottom while showProgress is set.
	 */
	public static int progressWidth = 0;
	public static boolean wapEnabled = false;
	public static boolean vibrateEnabled = false;
	public static boolean settingsEnabled = false;
	public static boolean musicPending = false;
	public static int levelSaved;
	/**
	 * Score when the current level began. Entering playMode 4 and stopGame roll score back to it.
	 */
	public static int scoreAtLevelStart;
	public static boolean nameScreenRedraw = true;
	public static long pauseStart = 0L;
	public static boolean pauseRequested = false;
	public static int textScroll = 0;
	public static String[] textLines;
	public static int visibleLines = 0;
	public static boolean smsEnabled = false;
	public static String[] smsPurchaseScreen = null;
	public static String[] smsPurchaseShop = null;
	public static boolean freeSmsAllowed = true;
	public static String userAgent = null;
	public static int orientation = 0;
	public static boolean wrongOrientation = false;
	public static Image noFlipImage = null;
	public static boolean hudRedraw = false;
	/**
	 * Size reported by setSize and applied by restoreScreen at the start of the next update; -1
	 * means nothing pending.
	 */
	public static int pendingWidth = -1;
	public static int pendingHeight = -1;
	public static int fontUpOffset = 0;
	private static boolean resizing = false;
	/**
	 * One-slot marquee state for drawScrollingText, indexed by its offset argument: characters
	 * dropped, phase, phase start time and last step time.
	 */
	public static int[] textScrollOffset = new int[1];
	public static int[] textScrollState = new int[1];
	public static long[] textScrollStart = new long[1];
	public static long[] textScrollTick = new long[1];
	public static byte[] vendorKey = {77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
	public static byte[] platformKey = {109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97,
			116, 102, 111, 114, 109};
	public static byte[] jarSizeKey = {77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
	public static byte[] jarUrlKey = {77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
	public static int randMin = 187335;
	public static int randMax = 138693;
	/**
	 * For each HUD counter in the title layout, the painted frames left to show frame 1 in place
	 * of frame 0; paint counts each down.
	 */
	public static byte[] hudBlink = new byte[3];
	public static boolean titleMode = false;
	public static boolean hideCornerIcon = false;
	public static int defaultSpacing = 15;
	public static int lastWidth;
	public static int lastHeight;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Purchase step counter mirrored in record store "00". saveBuyCount stores its argument plus
	 * one, so saveBuyCount("00", buyCount++) leaves store and field equal. Example: a field of 0
	 * passes 0, becomes 1, and 1 is stored.
	 */
	public static byte buyCount;
	/**
	 * Counter mirrored in record store "0", loaded by readSmsCount and raised by saveSmsCount.
	 * Above 2, the purchase offer after a crash is skipped.
	 */
	public static byte buyCountStore;
	/**
	 * Number and text of a saved message, read from record store "12" by readSavedText.
	 */
	public static String smsNumber;
	public static String smsContent;

	static {
		byte[] heapSizeKey = {77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101};
		byte[] versionKey = {77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111,
				110};
		byte[] sdkKey = {77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75};
		byte[] midletVersionKey = {77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
		byte[] cldcKey = {77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
		byte[] midpKey = {77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
		byte[] manifestPath = {47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
		int[] seeds = {randomSeed() >> 1, randomSeed() >> 1, randomSeed() >> 1, randomSeed() >> 1};
		GameLib.keyCodes = new int[] {GameLib.softKeyLeft, GameLib.softKeyRight, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
				Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_POUND, Canvas.KEY_STAR};
	}

	/**
	 * Shows the provider logos and the splash animation.
	 *
	 * @throws Exception if resource loading fails critically
	 */
	public static final void loadSplash() throws Exception {
		previousScreenState = -1;
		screenState = -1;
		// Each provider stage is optional: a missing image leaves logoImage null and skips the 1.5
		// s wait, and an exception only ends that stage. splashColor is set first because paint
		// state 10 fills the screen with it behind the centred logo.
		try {
			splashColor = GameLib.getInt("ProvColor", 16777215);
			logoImage = GameLib.loadImage("/ilogo");
			if (logoImage != null) {
				changeState(10);
				GameLib.canvas.flushScreen();
				Thread.sleep(1500);
			}
		} catch (Exception ex) {
		}

		try {
			splashColor = GameLib.getInt("ProvColor2", 16777215);
			logoImage = GameLib.loadImage("/prov2");
			if (logoImage != null) {
				// Calling changeState(10) while already in state 10 would run the leave step of
				// 10, which nulls logoImage and unloads page 6. So it is only called for the first
				// logo shown.
				if (screenState != 10) changeState(10);
				GameLib.canvas.flushScreen();
				Thread.sleep(1500);
			}
		} catch (Exception ex) {
		}

		try {
			splashColor = 16777215;
			logoImage = null;

			GameLib.collect();
			// Loads the animated logo as page 6 from the "/logo" resources. Without it, a still
			// /logo image is shown and state 0 is entered here. With it, state 10 stays and paint
			// enters state 0 when the animation reaches its last frame.
			loadPage(6, "logo");
			if (spriteSets[6] == null) {
				try {
					logoImage = GameLib.loadImage("/logo");
					if (logoImage != null) {
						if (screenState != 10) changeState(10);
						GameLib.canvas.flushScreen();
						Thread.sleep(1500);
					}
				} catch (Throwable t) {
				}
				changeState(0);
			} else {
				// Already on the splash: re-entering it would unload the page 6 sprite just
				// loaded.
				if (screenState == 10) return;
				changeState(10);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Performs the initial setup: fonts, sprites, sound, SMS configuration and menus.
	 *
	 * @throws Exception if any error occurs during initialization
	 */
	private static void initGame() throws Exception {
		// ORIENT 1 wants width not above height, and 2 wants width not below height. A mismatch
		// sets wrongOrientation, which makes updateGame sleep and paint show the no-flip image
		// until setSize sees a fitting size.
		orientation = GameLib.getInt("ORIENT", 0);
		if (orientation > 0) {
			if ((orientation == 1 && Screen.width > Screen.height) ||
					(orientation == 2 && Screen.width < Screen.height))
				wrongOrientation = true;
			else
				wrongOrientation = false;
		}
		try {
			loadTitleImage();
			logoImage = GameLib.loadImage("/heli");
			MenuScreen.menuLogo = GameLib.loadImage("/logosmall");
			if (MenuScreen.titleImage != null || logoImage != null) {
				GameLib.canvas.flushScreen();
			}
		} catch (Exception ex) {
		}

		try {
			loaderFrame = GameLib.loadImage("/loader_frame");
			loaderBar = GameLib.loadImage("/losder");
			hudImage = GameLib.loadImage("/scorebar");
		} catch (Exception ex) {
		}

		// setProgress scales a percent onto loadMax steps, so with loadMax 10 the value 35 gives
		// bar step 3.
		setProgress(10);
		loadPage(0, null);
		setProgress(20);
		fontNormal = new FontSet();
		fontNormal.load("/fonts/");
		// No glyph image in the font folder: the font is marked as fallback and given colours to
		// draw with instead. Later layout code moves text when fallback is set.
		if (fontNormal.glyphs[0] == null) {
			fontNormal.fallback = true; //fallback fonts
			fontNormal.textColor = 16777056;
			fontNormal.shadowColor = 1052688;
		}
		fontSmall = new FontSet();
		fontSmall.load("/fonts/menu/");
		if (fontSmall.glyphs[0] == null) {
			fontSmall.fallback = true;
			fontSmall.textColor = 16777215;
		}
		setProgress(25);
		measureScreen();
		loadPage(5, null);
		setProgress(30);

		levelNumber = 0;
		cameraPos = new FixedPoint(0, 0);
		// Nine slots, matching buyPrices and the shop indexes 0 to 8.
		weaponOwned = new boolean[9];
		fireCooldown = 12;
		shotsLeft = 1;
		// The store is opened before reading so that the last player name can prefill name entry
		// later.
		ScoreStore.open();
		ScoreStore.loadPlayerName();
		playerName = ScoreStore.lastPlayerName;

		setProgress(35);
		cloudTimer = new int[3];
		cloudX = new int[3];
		cloudY = new int[3];
		// Clouds start at random places: x up to 1.5 screen widths, y in the top third, and a wait
		// of up to 89 ticks. Example: width 240 gives x from 0 to 359 px, shifted into 16.16.
		for (int i2 = 0; i2 < 3; i2++) {
			cloudTimer[i2] = randomInt(90);
			cloudX[i2] = randomInt(Screen.width + (Screen.width >> 1)) << 16;
			cloudY[i2] = randomInt(Screen.height / 3);
		}
		// Both pools are built once here with state 2 (free) and reused for the whole run.
		// spawnActor only hands out entries in state 2.
		enemyObjects = new Actor[15];
		for (int i = 14; i >= 0; i--) {
			enemyObjects[i] = new Actor(25);
			enemyObjects[i].state = 2;
		}
		effectObjects = new Actor[20];
		for (int i = 19; i >= 0; i--) {
			effectObjects[i] = new Actor(25);
			effectObjects[i].state = 2;
		}

		// 30 slots each. The spawn step in updateGameplay writes live level actors into these
		// slots, so no more than 30 can be live at once.
		activeObjects = new Actor[30];
		nextActiveObjects = new Actor[30];

		setProgress(40);
		// Path order follows the SND_ constants, since soundPlayer.play takes an index into this
		// list. The last path, index 12, has no constant either.
		final String soundFiles[] = new String[]{
				"/sound/intro", "/sound/game_over", "/sound/level_complete", "/sound/level_lose",
				"/sound/bomb", "/sound/gun", "/sound/tank", "/sound/rocket", "/sound/impact",
				"/sound/boom", "/sound/superbomb", "/sound/win_game", "/sound/atomic"
		};

		int smsType = GameLib.getInt("SMTYPE", 0);
		boolean smsTest = GameLib.getInt("SMSTST", 0) == 1;
		soundPlayer = new SoundPlayer(GameLib.midlet, GameLib.canvas, soundFiles, smsType, smsTest);
		soundPlayer.setPriority(GameLib.getString("SOUND_PRIORITY"));
		// Sound stays off until the first text screen is confirmed, where endState 0 turns it on.
		SoundPlayer.soundOn = false;

		MenuScreen.init();

		// Application properties enable the WAP menu row, the vibration option and the controls
		// option.
		if (GameLib.getString("WapJava").equals("1")) wapEnabled = true;
		if (GameLib.getString("VP").equals("TRUE")) vibrateEnabled = true;
		if (GameLib.getString("SETC").equals("TRUE")) settingsEnabled = true;

		// freeSmsAllowed decides whether the high-score menu shows the download row, and whether a
		// score that does not qualify still leads to name entry. Any configured SMS offer below
		// clears it too.
		if (GameLib.getString("ONS").equals("0") || !GameLib.getString("OWapJava").equals("1")) {
			freeSmsAllowed = false;
		}

		boolean bsms = false, ftp = false;
		// A purchase kind counts only when SmsSender.available() is true. bsms targets the score
		// screen and ftp the shop.
		if (GameLib.getString("BSMS").equals("1") && SmsSender.available()) {bsms = true; freeSmsAllowed = false;}
		if (GameLib.getString("FTP").equals("1") && SmsSender.available()) {ftp = true; freeSmsAllowed = false;}
		try {
			userAgent = Operator.getOperatorCode();
		} catch (Throwable t) {
		}
		// A leading '+' is dropped so the operator code can be prefix-matched against the codes in
		// the SMS configuration.
		if (userAgent != null && userAgent.startsWith("+"))
			userAgent = userAgent.substring(1);

		smsEnabled = GameLib.getInt("SMS2010", 0) == 1;

		// There are two configuration formats. Without SMS2010, the four SMS_ properties are
		// joined with '%' into one string, and the result serves the screen offer when bsms is
		// set, else the shop. With SMS2010, the screen and shop offers each have their own
		// property.
		if (!smsEnabled && (bsms || ftp)) {
			String[] sms = parseSmsConfig(GameLib.getString("SMSC_CODES") + "%" +
					GameLib.getString("SMS_NUM") + "%" +
					GameLib.getString("SMS_PREFIX") + "%" +
					GameLib.getString("SMS_PRICE"), userAgent
			);
			// A number equal to the literal "SMS_NUM" is treated as unconfigured, and both offers
			// stay null.
			if (sms != null && !"SMS_NUM".equals(sms[1])) {
				// The price from field 3 is put into the offer text, stored under the key the text
				// screen later shows.
				String text = GameLib.replace(GameLib.getString("SMS_TEXT"), "[param_sms_price]", sms[3]);
				if (bsms) {
					smsPurchaseScreen = sms;
					GameLib.putString("SMS_TEXT_SCR", text);
				} else if (ftp) {
					smsPurchaseShop = sms;
					GameLib.putString("SMS_TEXT_SHP", text);
				}
			} else {
				smsPurchaseScreen = null;
				smsPurchaseShop = null;
			}
		} else if (smsEnabled) {
			smsPurchaseScreen = parseSmsConfig(GameLib.getString("SMSPSCR"), userAgent);
			if (smsPurchaseScreen != null) {
				GameLib.putString("SMS_TEXT_SCR",
						GameLib.replace(GameLib.getString("SMS_TEXT_SCR"), "[param_sms_price]", smsPurchaseScreen[3]));
				freeSmsAllowed = false;
			}
			smsPurchaseShop = parseSmsConfig(GameLib.getString("SMSPSHP"), userAgent);
			if (smsPurchaseShop != null) {
				GameLib.putString("SMS_TEXT_SHP",
						GameLib.replace(GameLib.getString("SMS_TEXT_SHP"), "[param_sms_price]", smsPurchaseShop[3]));
				freeSmsAllowed = false;
			}
		}
		hudRedraw = GameLib.getInt("ARDRPNL", 0) == 1;
		fontUpOffset = GameLib.getInt("FONTUP", 0);
		GameLib.getString("URLH");

		// RDWTICK, default 30, is stored for GameLib's repaint timing.
		GameLib.repaintInterval = GameLib.getInt("RDWTICK", 30);

		gamePaused = false;

		setProgress(90);
		MenuScreen.setFirstItem(0);
		MenuScreen.menuSprites = spriteSets[5];
		MenuScreen.reset();
		setProgress(95);

		// Start-up ends on the text screen with endState 0: selecting it turns sound on and opens
		// the main menu.
		endState = 0;
		textLines = null;
		endMessageKey = "ENSOU";
		loadPage(4, null);
		setProgress(100);
		changeState(8);
	}

	/**
	 * Parses "codes%numbers%contents%prices", each part a '|' list of equal length, into {code,
	 * number, content, price}. A single entry applies to any operator and leaves code null. With
	 * several, the first code that prefixes operatorCode is used, and an empty field gives null.
	 * Example: "460|461%100|200%A|B%2|3" with operator "46001" gives {"460", "100", "A", "2"}.
	 */
	private static String[] parseSmsConfig(String data, String operatorCode) {
		if (data == null) return null;
		String[] p = GameLib.split(data, '%');
		if (p == null || p.length != 4) return null;
		String[] codes = GameLib.split(p[0], '|');
		String[] numbers = GameLib.split(p[1], '|');
		String[] contents = GameLib.split(p[2], '|');
		String[] prices = GameLib.split(p[3], '|');
		int len = codes.length;
		if (numbers.length != len || contents.length != len || prices.length != len) return null;
		String[] sms = null;
		if (codes.length == 1) {
			if (numbers[0].length() > 0 && contents[0].length() > 0 && prices[0].length() > 0) {
				sms = new String[4];
				sms[1] = numbers[0];
				sms[2] = contents[0];
				sms[3] = prices[0];
			}
		} else {
			// With several entries an operator code is required; without one there is no match.
			if (operatorCode == null || operatorCode.length() == 0) return null;
			for (int i = 0; i < codes.length; i++) {
				if (operatorCode.startsWith(codes[i])) {
					if (numbers[i].length() > 0 && contents[i].length() > 0 && prices[i].length() > 0) {
						sms = new String[] {codes[i], numbers[i], contents[i], prices[i]};
					}
					break;
				}
			}
		}
		try {
			if (sms != null) {
				// An optional HC-MP-suffix application property is appended to the message content
				// after a space.
				String suffix = GameLib.midlet.getAppProperty("HC-MP-suffix");
				if (suffix != null && suffix.length() > 0) {
					sms[2] = sms[2] + " " + suffix;
				}
			}
		} catch (Throwable ex) {}
		return sms;
	}

	/**
	 * Formats an SMS template string with current player data.
	 * Replaces tags like [USER_AGENT], [SCORE], [NAME], and [CRC32] with actual values.
	 *
	 * @param message the template
	 * @param score   the score to insert
	 * @param name    the player name to insert
	 * @return the filled template
	 */
	private static String fillSmsTemplate(String message, int score, String name) {
		String ua = null;
		try {
			ua = GameLib.midlet.getAppProperty("UA");
			if (ua == null) ua = "NULL";
		} catch (Throwable ex) {
			ua = "NULL";
		}
		// A missing or blank name becomes "EMPTY", so the tag is never replaced with nothing.
		if (name == null || name.trim().length() < 1) name = "EMPTY"; else name = name.trim();
		message = GameLib.replace(message, "[USER_AGENT]", ua);
		message = GameLib.replace(message, "[SCORE]", score + "");
		message = GameLib.replace(message, "[NAME]", name);
		// The checksum covers the message with the tag removed and the other tags already filled,
		// then takes the tag's place. Example: "S[SCORE][CRC32]" with score 5 becomes "S5"
		// followed by the hash of "S5".
		String withoutTag = GameLib.replace(message, "[CRC32]", "");
		if (!withoutTag.equals(message)) // if we have [CRC32]
			message = GameLib.replace(message, "[CRC32]", Checksum.hash(withoutTag));
		return message;
	}

	/**
	 * Tiles are 24 px, and the extra column covers the partly visible tile while scrolling. A
	 * 240x320 screen gives 11 columns and 13 rows.
	 */
	private static final void measureScreen() {
		screenTilesWide = Screen.width / 24 + 1;
		screenTilesHigh = Screen.height / 24; // screen is filled with 24x24 tiles
		hudHeight = 14 * 24;
	}

	private static void resetLevel() {
		// screenState is -1 while loading so that update and paint skip the play state; the
		// previous value is restored at the end.
		final int prevState = screenState;
		screenState = -1;

		setLoadProgress(0);

		MenuScreen.begin(0);
		// Pools are freed and sounds stopped before the new level, so nothing from the old level
		// is ticked or heard.
		resetActors();
		soundPlayer.stopAll();

		try {
			// loadLevel runs first because loadBackground reads stageTheme and page 0, and
			// setPlayMode reads tileFlags, groundType and groundY, all of which are set there.
			loadLevel(levelNumber);
		} catch (IOException e) {
			e.printStackTrace();
		}
		setLoadProgress(50);
		loadBackground();

		setLoadProgress(90);

		bgScroll = 0;
		cameraX = 0;
		setPlayMode(0);

		targetsLeft = 0;

		scrollSpeed = SCROLL_SPEED;
		levelDone = false;
		spawnIndex = 0;

		// Clears both active arrays so that no actor from the previous attempt survives; spawnList
		// was just rebuilt by loadLevel.
		activeCount = 0;
		for (int i = 0; i < activeObjects.length; i++) {
			activeObjects[i] = null;
			nextActiveObjects[i] = null;
		}

		setLoadProgress(100);
		showProgress = false;

		GameLib.collect();

		screenState = prevState;
		GameLib.frameStart = System.currentTimeMillis();
		GameLib.present();
	}

	/**
	 * Loads sprite page pageNr from "/name" (the page image) and "/name.bin", where name is the
	 * page number or sub. The bin holds a short tile count, then per tile x and y shorts and width
	 * and height bytes, then a short sprite count and each sprite's data. Example: loadPage(6,
	 * "logo") reads "/logo" and "/logo.bin" into slot 6.
	 */
	private static void loadPage(int pageNr, String sub) {

		String name = pageNr + "";
		if (sub != null) name = sub;

		if (tileSetRefs == null) {
			tileSetRefs = new Tile[7];
		}
		// A page already loaded is kept; call unloadPage first to reload it.
		if (tileSetRefs[pageNr] != null) return;
		if (tileSets == null) {
			tileSets = new Tile[7][];
		}
		if (spriteSets == null) spriteSets = new Sprite[7][];

		try {
			tileSetRefs[pageNr] = new Tile("/" + name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameLib.collect();

		try {
			// A missing or short bin file is dropped silently, which can leave tileSets or
			// spriteSets for the page null or partly filled.
			final DataInputStream in = new DataInputStream(GameLib.openResource("/" + name + ".bin"));
			short tileCount = in.readShort();
			tileSets[pageNr] = new Tile[tileCount];
			for (int i = 0; i < tileCount; i++) {
				final short sx = in.readShort();
				final short sy = in.readShort();
				final int w = in.readUnsignedByte();
				final int h = in.readUnsignedByte();
				tileSets[pageNr][i] = new Tile(sx, sy, w, h, tileSetRefs[pageNr]);
			}
			short count = in.readShort();
			spriteSets[pageNr] = new Sprite[count];
			for (int i = 0; i < count; i++) {
				spriteSets[pageNr][i] = new Sprite();
				spriteSets[pageNr][i].load(pageNr, in);
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads "/N.lvl.bin": a theme byte, width and height shorts, run-length rows, an unsigned
	 * short spawn count, then per spawn a family byte and x and y unsigned shorts in pixels. It
	 * then loads page 0 and the ground page and places the grid vertically.
	 */
	private static void loadLevel(int i) throws IOException {
		// Recorded here so that a crash during this level can roll score back.
		scoreAtLevelStart = score;
		final DataInputStream in = new DataInputStream(GameLib.openResource("/" + i + ".lvl.bin"));
		shakeIndex = -1;
		stageTheme = in.readByte();
		levelWidth = in.readShort();
		levelHeight = in.readShort();
		levelPixelWidth = levelWidth * 24;

		setLoadProgress(5);

		tileFlags = new short[levelWidth * levelHeight];
		setLoadProgress(10);
		// rows are run-length coded: alternating runs of empty cells and stored tiles
		for (int y = 0; y < levelHeight; y++) {
			// Each row is run-length coded and starts fresh. emptyRun starts at 0 and the first
			// byte read flips it to 1, so every row opens with a run of transparent cells and then
			// alternates with runs of stored shorts. A run byte of 0 only flips the kind. Example:
			// width 5, bytes 2 and then 3, followed by three shorts, gives cells 0-1 transparent
			// and cells 2-4 read from the stream.
			int runLeft = 0, emptyRun = 0;
			final int base = levelWidth * y;
			for (int x = 0; x < levelWidth; ) {
				if (runLeft > 0) {
					if (emptyRun != 0) {
						tileFlags[base + x] = 0x3FFF; // transparent
					} else {
						tileFlags[base + x] = in.readShort();
					}
					x++;
					--runLeft;
				} else {
					runLeft = in.readUnsignedByte();
					emptyRun = (emptyRun != 0) ? 0 : 1;
				}
			}
		}
		setLoadProgress(15);

		int spawnCount = in.readUnsignedShort();
		spawnList = new Actor[spawnCount];
		for (int j = 0; j < spawnCount; j++) {
			final int familyId = in.readUnsignedByte();
			final int px = in.readUnsignedShort();
			final int py = in.readUnsignedShort();

			spawnList[j] = new Actor(familyId);
			// Spawn positions are stored in 16.16, like every other actor position.
			spawnList[j].position.x = px << 16;
			spawnList[j].position.y = py << 16;
		}

		in.close();

		setLoadProgress(20);
		loadPage(0, null);
		playerYOffset = 0;
		// The grid is placed so its bottom meets the top of HUD strip 129; both branches give
		// groundY = Screen.height - stripHeight - levelHeight * 24. Example: height 320, strip 60,
		// 10 rows. 13 rows fit, so -60 + 3 * 24 = 12, plus 320 % 24 = 8 gives 20, and 20 + 240 =
		// 260 = 320 - 60.
		groundY = -spriteSets[0][129].height;
		int stripRows = groundY / 24;
		if (levelHeight > screenTilesHigh + stripRows) {
			groundY = groundY - (levelHeight - screenTilesHigh) * 24;
		} else {
			groundY = groundY + (screenTilesHigh - levelHeight) * 24;
		}
		int dy = Screen.height % 24;
		if (dy != 0) groundY = groundY + dy;
		playerY = groundY;
		setLoadProgress(40);
		// Theme 2 draws its grid from page 3, and any other theme from page 2.
		groundType = stageTheme == 2 ? 3 : 2;
		loadPage(groundType, null);

		// hudY is the top of the HUD strip; paint clips the play area to it.
		hudY = Screen.height - spriteSets[0][129].height;
	}

	/**
	 * One tick of the state machine. Input arrives as GameLib flags that each handler clears when
	 * it acts, so one press acts once.
	 */
	public static final void updateGame() {
		// Wrong orientation: sleep 100 ms and skip the tick, so nothing advances until setSize
		// accepts a new size.
		if (wrongOrientation) {
			try {
				Thread.sleep(100);
			} catch (Throwable ex) {}
			return;
		}

		// A pending resize is applied before anything else, and the tick ends there.
		if (pendingWidth != -1 && pendingHeight != -1) {
			restoreScreen();
			return;
		}

		// Cycles 0 to 19; the fuel and armor bars blink by showing only while it is above 10.
		blinkTick = ++blinkTick % 20;

		switch (screenState) {
			// Start-up: initGame ends by entering state 8, so this normally runs once.
			case 0: {
				try {
					initGame();
				} catch (Exception e) {
				}
			}
			break;
			case 1: {
				updateMenu();
			}
			break;
			case 2: {

				// pauseGame requests a pause; after 200 ms this acts as an OK press, which opens
				// the pause menu below. Until then the tick returns without moving the game.
				if (pauseRequested) { //handle pause at start
					if (System.currentTimeMillis() - pauseStart <= 200) return;
					GameLib.okPressed = true;
					pauseRequested = false;
				}

				// OK during play pauses. The menu opens with gamePaused set so its first row
				// resumes, and the background is dropped since the menu does not draw it.
				if (GameLib.okPressed) {
					GameLib.okPressed = false;
					MenuScreen.redraw = true;
					gamePaused = true;
					changeState(1);
					openMenu(0);
					backgroundImage = null;
					GameLib.collect();
				} else { //actual game updates
					updateGameplay();
				}
			}
			break;

			case 3: {
				// Level won: after 2 s, the next level is probed by opening its file. A missing
				// file means the game is won (state 7); otherwise the weapon shop (6) comes before
				// the next level.
				if (System.currentTimeMillis() - stateStartTime > 2000) { //wait 2 seconds on the victory screen (ignore keys)
					levelNumber++;
					levelSaved = levelNumber;

					// Levels are numbered from 0, so after level 0 this probes "/1.lvl.bin".
					final InputStream in = GameLib.openResource("/" + levelNumber + ".lvl.bin");
					if (in == null) { //no more levels
						levelNumber = 0;
						changeState(7);
					} else {
						try {
							in.close();
						} catch (Exception ex) {}

						showProgress = true;
						changeState(6);
					}
					MenuScreen.begin(0);
				}
			}
			break;

			// Level failed: after 2 s and a confirm key, the game-over text follows. Clearing the
			// key flags keeps the confirming key from acting there.
			case 4: {
				if (System.currentTimeMillis() - stateStartTime > 2000 && GameLib.confirmed) {
					// the key that left this screen does not act on the next one
					GameLib.selectPressed = GameLib.fireA = GameLib.okPressed = false;
					changeState(5);
				}
			}
			break;

			case 5:
			case 8: {
				// Up and down scroll the wrapped text by one line, stopping where the last line is
				// visible.
				if (GameLib.downPressed) {
					if (textScroll + visibleLines < textLines.length) {
						textScroll++;
					}
					GameLib.downPressed = false;
				}
				if (GameLib.upPressed) {
					if (textScroll > 0) textScroll--;
					GameLib.upPressed = false;
				}
				if (GameLib.selectPressed || GameLib.fireA) {
					GameLib.fireA = false;
					GameLib.selectPressed = false;

					// Select acts per endState. 0: intro, start the menu with sound. 1: confirm a
					// new game while paused. 2: continue, replay the level lost. 3: confirm exit.
					// 4: send the score SMS. 5: SMS sent, show high scores. 6: SMS failed, back to
					// the offer. 7: send the shop SMS. 8: shop SMS sent, grant the weapon. 9: shop
					// SMS failed, back to the offer.
					switch (endState) {
					case 0:
						SoundPlayer.soundOn = true;
						changeState(1);
						openMenu(0);
						musicPending = true;
						return;
					case 1:
						gamePaused = false;
						startGame();
						return;
					case 2:
						changeState(2);
						showProgress = true;
						resetLevel();
						return;
					case 3:
						GameLib.running = false;
						return;
					case 4:
						{
							// Legacy score message: content, score and "++", then the checksum of
							// exactly that text. Example: content "X" and score 120 give "X120++"
							// followed by the hash of "X120++". With SMS2010, the template's tags
							// are filled from scoreToSave and the player name instead.
							String sms = smsEnabled ? fillSmsTemplate(smsPurchaseScreen[2], scoreToSave, playerName) :
							smsPurchaseScreen[2] + score + "++" + Checksum.hash(smsPurchaseScreen[2] + score + "++");
							// Success and failure each swap the message key and null textLines, so
							// paint wraps the new text on its next frame.
							if (SmsSender.send(smsPurchaseScreen[1], sms)) {
								endState = 5;
								endMessageKey = "SMS_OK";
							} else {
								endState = 6;
								endMessageKey = "SMS_FAIL";
							}
							textLines = null;
						}
						return;
					case 5:
						menuState = 0;
						changeState(1);
						openMenu(2);
						MenuScreen.nextScreen = 7;
						textLines = null;
						return;
					case 6:
						endState = 4;
						endMessageKey = "SMS_TEXT_SCR";
						textLines = null;
						return;
					case 7:
						{
							String sms = smsEnabled ? fillSmsTemplate(smsPurchaseShop[2], 0, "") :
							smsPurchaseShop[2];

							if (SmsSender.send(smsPurchaseShop[1], sms)) {
								endState = 8;
								endMessageKey = "SMS_OK";
							} else {
								endState = 9;
								endMessageKey = "SMS_FAIL";
							}
							textLines = null;
						}
						return;
					case 8:
						applyWeapon(weaponIndex);
						score = 0;
						changeState(6);
						return;
					case 9:
						endState = 7;
						endMessageKey = "SMS_TEXT_SHP";
						changeState(8);
						return;
					}
					return;
				}
				// OK has its own table. 0 opens the menu; 2 goes to name entry or the menu; 4 and
				// 6 open high scores; 5 keeps the text; 8 grants the shop weapon; 7 and 9 return
				// to the shop; anything else returns to the previous screen.
				if (GameLib.okPressed) {
					GameLib.okPressed = false;
					MenuScreen.firstVisible = 0;
					MenuScreen.selectedIndex = 0;
					if (endState == 0) {
						changeState(1);
						openMenu(0);
					} else if (endState == 2) {
						boolean qualifies = ScoreStore.qualifies(scoreToSave);
						// && binds tighter than ||, so the menu is chosen when the score does not
						// qualify and either no SMS route exists or the score is 0 or less.
						// Example: a score of 500 that does not qualify, with freeSmsAllowed false
						// and no offer, gives the menu.
						if (!qualifies && (!freeSmsAllowed && smsPurchaseScreen == null || scoreToSave <= 0)) {
							changeState(1);
							openMenu(0);
							return;
						}
						// Name entry still runs for a score that does not qualify when an SMS
						// route exists; gameOverFlag records that case.
						gameOverFlag = !qualifies;
						changeState(9);
					} else if (endState == 4 || endState == 6) {
						menuState = 0;
						changeState(1);
						openMenu(2);
						MenuScreen.nextScreen = 7;
						textLines = null;
					} else if (endState == 5) {
						// the confirmation text stays until it is selected
					} else if (endState == 8) {
						applyWeapon(weaponIndex);
						score = 0;
						changeState(6);
					} else if (endState == 7 || endState == 9) {
						changeState(6);
					} else
						changeState(previousScreenState);
				}
			}
			break;

			// Weapon shop. Select buys the shown weapon if it is not owned: from score when the
			// price is covered, otherwise through the shop SMS offer if one is configured.
			case 6: {
				if (GameLib.selectPressed || GameLib.fireA) {
					GameLib.selectPressed = false; GameLib.fireA = false;
					if (!weaponOwned[weaponIndex]) {
						if (buyPrices[weaponIndex] <= score) {
							applyWeapon(weaponIndex);
							score -= buyPrices[weaponIndex];
						} else {
							//sms weapon buying
							if (smsPurchaseShop != null) {
								// screenState is set directly, not through changeState, because
								// leaving state 6 would unload page 1 and the background, which
								// the shop-offer text screen draws with drawMenuBackground.
								endState = 7;
								textScroll = 0;
								textLines = null;
								GameLib.present();
								endMessageKey = "SMS_TEXT_SHP";
								previousScreenState = screenState;
								screenState = 8;
							}
						}
					}
				}

				// OK or the bomb key leaves the shop and loads the next level with the weapons now
				// owned.
				if (GameLib.okPressed || GameLib.bombPressed) {
					GameLib.bombPressed = false;
					GameLib.okPressed = false;
					changeState(2); //start level after weapon purchase
					showProgress = true;
					resetLevel();
					return;
				}
				// Right and left move to the next weapon not yet owned, wrapping between 8 and 0,
				// and restart the name marquee. Example: from 3 with 4 owned, right moves to 5.
				if (GameLib.rightPressed) {
					weaponIndex++;
					if (weaponIndex >= weaponOwned.length) weaponIndex = 0;
					while (weaponOwned[weaponIndex]) {
						weaponIndex++;
						if (weaponIndex == 9) weaponIndex = 0;
					}
					textScrollState[0] = 0;
					GameLib.rightPressed = false;
				}
				if (GameLib.leftPressed) {
					weaponIndex--;
					if (weaponIndex < 0) weaponIndex = 8;
					while (weaponOwned[weaponIndex]) {
						weaponIndex--;
						if (weaponIndex < 0) weaponIndex = 8;
					}
					textScrollState[0] = 0;

					GameLib.leftPressed = false;
				}
			}
			break;

			// Game won: after 500 ms and a confirm, the full score is offered for the table.
			// Without a qualifying score or an SMS route, the high-score menu opens.
			case 7:
				if (System.currentTimeMillis() - stateStartTime > 500 && GameLib.confirmed) {
					GameLib.confirmed = false;
					GameLib.selectPressed = GameLib.fireA = GameLib.okPressed = false;
					scoreToSave = score;
					boolean qualifies = ScoreStore.qualifies(scoreToSave);
					System.out.println("TO name score=" + score + " scoreToSave=" + scoreToSave);
					if (!qualifies && (!freeSmsAllowed && smsPurchaseScreen == null || scoreToSave <= 0)) {
						gameOverFlag = true;
						changeState(1);
						openMenu(2);
						MenuScreen.nextScreen = 7;
						return;
					}
					gameOverFlag = !qualifies;
					changeState(9);
				}
			break;
			// Name entry. OK with an empty name stays here, and a null text keeps the previous
			// playerName.
			case 9: {
				if (textEntry != null) textEntry.update();
				if (GameLib.okPressed) {
					GameLib.okPressed = false;
					String name = null;
					if (textEntry != null) name = textEntry.text;
					if (name != null) {
						if (name.length() < 1) return; else
						playerName = name;
					}
					MenuScreen.begin(0);
					// When entered from the menu (previous state 1), only the name changes.
					// Otherwise the score is saved with the level reached, counted from 1, and the
					// high-score menu opens.
					if (previousScreenState == 1) {
						changeState(1);
						openMenu(0);
					} else {
						ScoreStore.save(scoreToSave, levelSaved + 1);
						ScoreStore.close();
						changeState(1);
						openMenu(2);
						// With a score-SMS offer, the text screen is shown at once by setting
						// screenState directly, keeping the title image and page 4 that the menu
						// just loaded. Otherwise the menu is given the screen to show next.
						if (smsPurchaseScreen != null) {
							textScroll = 0;
							textLines = null;
							screenState = 8;
							endState = 4;
							endMessageKey = "SMS_TEXT_SCR";
						} else if (freeSmsAllowed) {
							MenuScreen.autoShow = true;
							MenuScreen.nextScreen = 3;
						} else {
							MenuScreen.nextScreen = 7;
						}
					}
					nameScreenRedraw = true;
					return;
				}
				// Select clears the typed name.
				if (GameLib.selectPressed) {
					GameLib.selectPressed = false;
					if (textEntry != null) textEntry.clear();
					nameScreenRedraw = true;
				}
			}
			break;
			// First purchase offer. With billing.count above 1, message A is sent first and state
			// 15 follows with buyCount raised. Otherwise message B alone completes the purchase:
			// state 13, the "0" counter raised, and buyCount stored as 0.
			case 11: {
				if (smsStep != 0)
					return;
				else {
					if (GameLib.selectPressed || GameLib.fireA) {
						GameLib.fireA = false;
						GameLib.selectPressed = false;

						if (GameLib.canvas.billing.count > 1) {
							System.out.println("13213123123213");
							smsStep = 1;
							if (SmsSender.send(GameLib.canvas.billing.numberA, GameLib.canvas.billing.contentA)) {
								changeState(15);
								saveBuyCount("00", buyCount++);
								System.out.println("buygame1-----" + buyCount);
								smsStep = 0;
							} else {
								smsStep = 0;
							}
						} else {
							smsStep = 1;
							if (SmsSender.send(GameLib.canvas.billing.numberB, GameLib.canvas.billing.contentB)) {
								changeState(13);
								saveSmsCount("0");
								// -1 goes in because saveBuyCount stores its argument plus one;
								// buyCount++ then leaves field and store both at 0.
								buyCount = -1;
								saveBuyCount("00", buyCount++);
								smsStep = 0;
							} else {
								smsStep = 0;
							}
						}

					} else if (GameLib.okPressed) {
						GameLib.okPressed = false;
						changeState(1);
						openMenu(0);
						smsStep = 0;
					}
				}
			}
			break;

			// Offer after two messages. readSavedText loads a message kept by state 15 or 14; when
			// buyCount is 2 that saved message is sent, otherwise message B. A success completes
			// the purchase in state 13, and OK goes to the reminder, state 14.
			case 12: {
				if (smsStep != 0)
					return;
				else {
					if (GameLib.selectPressed || GameLib.fireA) {
						GameLib.fireA = false;
						GameLib.selectPressed = false;
						System.out.println(buyCount + "=========================");
						readSavedText();
						if (buyCount == 2) {
							smsStep = 1;
							if (SmsSender.send(smsNumber, smsContent)) {
								changeState(13);
								saveSmsCount("0");
								saveBuyCount("00", buyCount++);
								smsStep = 0;
							} else {
								smsStep = 0;
							}
						} else {
							smsStep = 1;
							if (SmsSender.send(GameLib.canvas.billing.numberB, GameLib.canvas.billing.contentB)) {
								changeState(13);
								saveSmsCount("0");
								smsStep = 0;
							} else {
								smsStep = 0;
							}
						}
					} else if (GameLib.okPressed) {
						GameLib.okPressed = false;
						changeState(14);
					}
				}
			}
			break;

			// Purchase complete: select leads to the game-over text. The store gets -1 plus one,
			// so it holds 0 while the field stays -1.
			case 13: {
				if (GameLib.selectPressed || GameLib.fireA) {
					GameLib.fireA = false;
					GameLib.selectPressed = false;
					changeState(5);
					buyCount = -1;
					saveBuyCount("00", buyCount);
					smsStep = 0;
				} else if (GameLib.okPressed) {
					GameLib.okPressed = false;
				}
			}
			break;

			// Reminder screen. With buyCount 1, sending message B moves on to state 12; otherwise
			// it completes the purchase in state 13. OK keeps message B in store "12" so a later
			// visit to state 12 can send it, then returns to the menu.
			case 14: {
				if (smsStep != 0)
					return;
				else {
					if (GameLib.selectPressed || GameLib.fireA) {
						GameLib.fireA = false;
						GameLib.selectPressed = false;
						System.out.println("smsNum========" + smsStep);
						if (buyCount == 1) {
							smsStep = 1;
							if (SmsSender.send(GameLib.canvas.billing.numberB, GameLib.canvas.billing.contentB)) {
								changeState(12);
								saveBuyCount("00", buyCount++);
								smsStep = 0;
							} else {
								smsStep = 0;
							}
						} else {
							smsStep = 1;
							if (SmsSender.send(GameLib.canvas.billing.numberB, GameLib.canvas.billing.contentB)) {
								changeState(13);
								smsStep = 0;
							} else {
								smsStep = 0;
							}
						}
					} else if (GameLib.okPressed) {
						GameLib.okPressed = false;
						writeSavedText(GameLib.canvas.billing.numberB, GameLib.canvas.billing.contentB);
						System.out.println(GameLib.canvas.billing.numberB + "/" + GameLib.canvas.billing.contentB);
						changeState(1);
						openMenu(0);
						smsStep = 0;
					}
				}
			}
			break;

			// Second step after message A: message B is sent, buyCount is raised, and B is kept in
			// store "12" before state 12 asks for the last one.
			case 15: {
				if (smsStep != 0)
					return;
				else {
					if (GameLib.selectPressed || GameLib.fireA) {
						GameLib.fireA = false;
						GameLib.selectPressed = false;
						smsStep = 1;
						if (SmsSender.send(GameLib.canvas.billing.numberB, GameLib.canvas.billing.contentB)) {
							changeState(12);
							saveBuyCount("00", buyCount++);
							writeSavedText(GameLib.canvas.billing.numberB, GameLib.canvas.billing.contentB);
							System.out.println(GameLib.canvas.billing.numberB + GameLib.canvas.billing.contentB);
							smsStep = 0;
						} else {
							smsStep = 0;
						}
					} else if (GameLib.okPressed) {
						GameLib.okPressed = false;
						changeState(14);
						smsStep = 0;
					}
				}
			}
			break;

		}
	}

	/**
	 * One play tick, in this order: level commands, input per playMode, scroll and clouds, fuel
	 * and tile collisions, HUD bar values, the two pools, spawning, the active list, and the
	 * end-of-level test.
	 */
	private static void updateGameplay() {
		if (GameLib.commandPending) {
			switch (GameLib.commandId) {
				// Command 0 ends the level as won. Other ids pick a level: levelNumber becomes id
				// - 2 and the level-won state adds one, so id 5 loads "/4.lvl.bin".
				case 0: { //skip level
					levelDone = true;
					changeState(3); //out of level
					GameLib.commandPending = false;
					return;
				}
				default: {
					//skip to level specified
					levelNumber = GameLib.commandId - 2;
					changeState(3); //out of level
					GameLib.commandPending = false;
					return;
				}
			}
		}

		int scrollStep = scrollSpeed;
		int playerDxFixed = 0;
		int playerDyFixed = 0;
		// While endingPhase is above 1, scrolling runs at half the player's speed.
		if (endingPhase > 1) scrollStep = PLAYER_SPEED >> 1;

		// playMode 0 is player control, 1 the crash animation, 2 the fall after fuel runs out, and
		// 4 the end of a life, which leads to the purchase offers.
		switch (playMode) {
		case 0:
			if (GameLib.rightPressed && endingPhase == 0) {
				playerDxFixed = PLAYER_SPEED;
				// The scroll speeds up to player speed while the player is more than a third of a
				// screen ahead of it: 80 px on a 240 px screen.
				if (cameraPos.x > cameraX + (Screen.width / 3 << 16)) {
					scrollStep = PLAYER_SPEED;
				}
				// currentDir 5, 6 and 8 mean right, left and neutral, and sprites are picked only
				// when the direction changes. playerVariant 0 and 1 get their own turret sprites,
				// and variant 1 gets a second one.
				if (currentDir != 5) {
					currentDir = 5;
					playerSprite = spriteSets[0][62];
					if (playerVariant == 0) turretSprite = spriteSets[0][69]; else if (playerVariant == 1) {
						turretSprite = spriteSets[0][72];
						turretSprite2 = spriteSets[0][66];
					} else turretSprite = spriteSets[0][66];
				}
			} else if (GameLib.leftPressed && endingPhase == 0) {
				playerDxFixed = -PLAYER_SPEED;
				if (currentDir != 6) {
					currentDir = 6;
					playerSprite = spriteSets[0][63];
					if (playerVariant == 0) turretSprite = spriteSets[0][70]; else if (playerVariant == 1) {
						turretSprite = spriteSets[0][73];
						turretSprite2 = spriteSets[0][67];
					} else turretSprite = spriteSets[0][67];
				}
			} else {
				// turretSprite2 is set only for variant 1, so for other variants this test holds
				// every tick and the neutral sprites are assigned again. After setPlayMode nulls
				// them, this also fills them on the first tick.
				if (currentDir != 8 || turretSprite == null || turretSprite2 == null) {
					currentDir = 8;
					playerSprite = spriteSets[0][61];
					if (playerVariant == 0) turretSprite = spriteSets[0][68]; else if (playerVariant == 1) {
						turretSprite = spriteSets[0][71];
						turretSprite2 = spriteSets[0][65];
					} else turretSprite = spriteSets[0][65];
				}
			}
			if (GameLib.upPressed && endingPhase == 0) {
				playerDyFixed = -PLAYER_SPEED;
				// Near the top of the screen, and only while the grid is shifted up (groundY below
				// 0), flying up raises playerY by 3 px per tick, so the grid scrolls down.
				final int roofY = spriteSets[0][61].height << 1;
				if ((cameraPos.y >> 16) +
						playerSprite.offsetY + playerY <= roofY && groundY < 0) {
					playerY += PLAYER_SPEED >> 16;
				}
			}
			// endingPhase 1 forces downward movement regardless of keys.
			if (GameLib.downPressed && endingPhase == 0 || endingPhase == 1) {
				playerDyFixed = PLAYER_SPEED;
				// Flying down lowers playerY back toward groundY at 3 px per tick, which scrolls
				// the grid up again.
				if (playerY > groundY) playerY -= PLAYER_SPEED >> 16;
			}
			if ((GameLib.fireA || autoFire) && endingPhase == 0) {
				firing = true;
			}
			// A burst has shotsLeft shots; the tick after the last one sets the cooldown and
			// refills. With cooldown 16 and auto-fire, a shot leaves every 17 ticks: the refill
			// tick ends at 15, and the counter reaches 0 at the end of the 16th tick after the
			// shot.
			if (firing && fireCooldown == 0) {
				if (shotsLeft != 0) {
					try {
						turretFrame = 0;
						Actor sm = spawnActor(true, 25);
						sm.position.x = cameraPos.x + (turretSprite.anchorX << 16);
						sm.position.y = cameraPos.y + (turretSprite.anchorY << 16);

						sm.velocity.x = 11796480;
						// The shot's horizontal speed is 11796480, and computeTurretAim derives
						// its vertical speed from the direction: 4718592 moving right, its
						// negative moving left, and unchanged when neutral.
						sm.velocity.y = computeTurretAim(sm.velocity.x, sm.velocity.y, 0);
						shotsLeft--;
						int aimOffset = 0;
						// Variant 0 fires a pair. The first shot moves up half a sprite height.
						// The second starts one height below the anchor and, while moving, shifts
						// a width back and a quarter height up; the aim step after this block then
						// applies to the second.
						if (playerVariant == 0) {
							// double cannon: a second bullet below the first one
							sm.position.y = cameraPos.y + (turretSprite.anchorY << 16) - (sm.sprite.height << 15);
							sm = spawnActor(true, 25);
							sm.position.x = cameraPos.x + (turretSprite.anchorX << 16);
							sm.position.y = cameraPos.y + (turretSprite.anchorY << 16) + (sm.sprite.height << 16);
							if (currentDir == 5) {
								sm.position.x -= sm.sprite.width << 16;
								sm.position.y -= sm.sprite.height << 14;
							} else if (currentDir == 6) {
								sm.position.x += sm.sprite.width << 16;
								sm.position.y -= sm.sprite.height << 14;
							}

							sm.velocity.x = 11796480;
							sm.velocity.y = 0;
						} else if (playerVariant == 1) {
							// Variant 1 moves the first shot to the second turret's anchor and
							// fires a diagonal one from the first turret, with equal x and y
							// speed.
							sm.position.x = cameraPos.x + (turretSprite2.anchorX << 16);
							sm.position.y = cameraPos.y + (turretSprite2.anchorY << 16);
							sm = spawnActor(true, 25);
							sm.position.x = cameraPos.x + (turretSprite.anchorX << 16);
							sm.position.y = cameraPos.y + (turretSprite.anchorY << 16);

							sm.velocity.x = FixedMath.multiply(11796480, FixedMath.COS_45);
							sm.velocity.y = sm.velocity.x;
							aimOffset = FixedMath.multiply(sm.velocity.x, FixedMath.COS_45);
							// Moving left, the offset is -vx + 7077888, so computeTurretAim
							// returns -(vx - 7077888 - vx + 7077888) = 0 and the diagonal shot
							// flies level.
							if (currentDir == 6) aimOffset = -sm.velocity.x + 7077888;
						}
						sm.velocity.y = computeTurretAim(sm.velocity.x, sm.velocity.y, aimOffset);

						soundPlayer.play(SND_GUN, 1);
					} catch (NullPointerException n) {
						n.printStackTrace();
					}
				} else {
					// Cooldowns are 16 ticks, 12 for variant 1, and 25 or 16 while moving right.
					fireCooldown = 16;
					if (playerVariant == 1) fireCooldown = 12;
					shotsLeft = 1;
					if (currentDir == 5) {
						fireCooldown = 25;
						if (playerVariant == 1) fireCooldown = 16;
					}
					firing = false;
				}
			}
			// The bomb drops from the bottom centre of the body, 50 ticks apart. The press is
			// consumed even when no bomb can drop.
			if (GameLib.bombPressed && endingPhase == 0) {
				GameLib.bombPressed = false;
				if (bombCooldown == 0) {
					if (bombCount > 0) {
						Actor bomb = spawnActor(true, 26);
						bomb.position.x = cameraPos.x + ((playerSprite.offsetX + (playerSprite.width >> 1)) << 16);
						bomb.position.y = cameraPos.y + ((playerSprite.offsetY + playerSprite.height) << 16);

						bomb.velocity.x = 1966080;
						bomb.velocity.y = 0;
						bombCooldown = 50;
						bombCount--;
						soundPlayer.play(SND_BOMB, 1);
						needsRedraw = true;
					}
				}
			}
			// A missile uses anim 29 when weapon 5 is owned (superBombOwned), else 28. Other
			// sounds stop, and the gun sound stands in when play reports -1 for the rocket.
			if (GameLib.missilePressed && endingPhase == 0) {
				GameLib.missilePressed = false;
				if (missileCooldown == 0) {
					if (missileCount > 0) {
						Actor misl = spawnActor(true, 25);
						misl.position.x = cameraPos.x + (playerSprite.anchorX << 16);
						misl.position.y = cameraPos.y + (playerSprite.anchorY << 16);
						misl.mode = 4;
						if (superBombOwned) {
							misl.velocity.y = 0;
							misl.setAnim(29);
						} else {
							misl.setAnim(28);
						}
						misl.velocity.x = 7864320;

						// Clearing selectPressed keeps the super-bomb branch below from also
						// acting on this tick.
						GameLib.selectPressed = false;
						missileCooldown = 30;
						missileCount--;
						needsRedraw = true;
						soundPlayer.stopAll();
						if (soundPlayer.play(SND_ROCKET, 1) == -1)
							soundPlayer.play(SND_GUN, 1);

					}
				}
			}
			// The super bomb can be dropped once per purchase, since weaponOwned[8] is cleared
			// after use. The select press is consumed either way.
			if (GameLib.selectPressed && endingPhase == 0) {
				if (weaponOwned[8]) { //only once
					Actor atomic = spawnActor(true, 27);
					atomic.position.x = cameraPos.x + ((playerSprite.offsetX + (playerSprite.width >> 1)) << 16);
					atomic.position.y = cameraPos.y + ((playerSprite.offsetY + playerSprite.height) << 16);

					atomic.velocity.x = 1966080;
					atomic.velocity.y = 0;
					soundPlayer.stopAll();
					if (soundPlayer.play(SND_SUPER_BOMB, 1) == -1)
						soundPlayer.play(SND_BOMB, 1);

					weaponOwned[8] = false;
					needsRedraw = true;
				}
				GameLib.selectPressed = false;
			}
			break;

		case 2:
			playerDyFixed = PLAYER_SPEED;
			break;
		}

		// The scroll stops one 16.16 unit short of showing past the level. Example: a 2400 px
		// level and a 240 px screen give at most (2160 << 16) - 1, i.e. 2159 px, which still meets
		// the end test at levelPixelWidth - 2.
		cameraX += scrollStep;
		if ((cameraX >> 16) + Screen.width >= levelPixelWidth) {
			cameraX = ((levelPixelWidth - Screen.width) << 16) - 1;
		} else if (scrollSpeed > 0) {
			// Background and clouds move only while the scroll itself is moving.
			bgScroll += BACKGROUND_SPEED;
			if (backgroundImage != null && (bgScroll >> 16) > backgroundImage.getWidth())
				bgScroll = 0;
			// Clouds drift at 0.25, 0.5 and 1 px per tick. A cloud a full screen width past the
			// left edge waits out its timer, then returns at a random x between one and 1.5 screen
			// widths; the whole sum is shifted into 16.16.
			int ci = 3;
			while (--ci >= 0) {
				if ((cloudX[ci] >> 16) < -Screen.width) {
					cloudTimer[ci]--;
					if (cloudTimer[ci] <= 0) {
						cloudX[ci] = (Screen.width) + randomInt(Screen.width >> 1) << 16;
						cloudTimer[ci] = randomInt(120);
						cloudY[ci] = randomInt(Screen.height / 3);
					}
				} else {
					switch (ci) {
					case 0: cloudX[ci] -= 16384; break;
					case 1: cloudX[ci] -= 32768; break;
					case 2: cloudX[ci] -= 65536; break;
					}
				}
			}
		}

		switch (playMode) {
		case 0: //player
		case 2: { //bomb hit or out
			if (playMode == 0) {
				// Fuel and cooldowns count only under player control; a fall (mode 2) still moves
				// the player below.
				fuelTimer--;
				if (!levelDone && fuelTimer < 0 && endingPhase == 0) {
					setPlayMode(2);
					return;
				}
				if (fireCooldown != 0) fireCooldown--;
				if (bombCooldown != 0) bombCooldown--;
				if (missileCooldown != 0) missileCooldown--;
			}
			cameraPos.x += playerDxFixed;
			cameraPos.y += playerDyFixed;
			if ((cameraPos.y >> 16) + playerSprite.offsetY < minY) cameraPos.y = -(playerSprite.offsetY << 16) + (minY << 16);
			if ((cameraPos.y >> 16) + playerSprite.offsetY + playerSprite.height > Screen.height - groundY)
				cameraPos.y = (Screen.height - playerSprite.offsetY - playerSprite.height) << 16;
			// During normal play the player cannot fall behind the left edge of the scrolled view.
			if (cameraPos.x - cameraX < 0 && endingPhase == 0) cameraPos.x = cameraX;

			// The player's box in tiles. Subtracting one 16.16 pixel keeps an edge that lies
			// exactly on a tile border in the earlier tile: x 24.0 with width 24 gives columns 1
			// to 1, not 1 to 2.
			int pcx = cameraPos.x + (playerSprite.offsetX << 16);
			int pcy = cameraPos.y + (playerSprite.offsetY << 16);
			int yOff = 0;
			if (pcy < 0) yOff = -(minY << 16);
			int sx = FixedMath.divide(pcx, TILE_SIZE) >> 16;
			int sy = FixedMath.divide(pcy + yOff, TILE_SIZE) >> 16;
			int sx2 = FixedMath.divide(pcx + (playerSprite.width << 16) - 0x10000, TILE_SIZE) >> 16;
			int sy2 = FixedMath.divide(pcy - yOff + (playerSprite.height << 16) - 0x10000, TILE_SIZE) >> 16;
			// tiles flagged 0x4000 are solid
			for (int y = sy; y <= sy2 && playMode != 1; y++) {
				for (int x = sx; x <= sx2; x++) {
					int ti = y * levelWidth + x;
					// Bit 0x4000 marks a solid tile; 0x3FFF, the transparent cell, has it clear.
					// While endingPhase is 0, each solid tile under the box costs one armor point
					// per frame. The player is wrecked once: the break ends the row, the outer test
					// the rest.
					if (ti < tileFlags.length && (tileFlags[ti] & 0x4000) != 0) {
						// armorShown keeps the value from before the hit, so paint can blink the
						// bar until it catches up.
						armorShown = armor;
						if (endingPhase == 0) {
							armor--;
						} else if (endingPhase == 1) {
							endingPhase = 2;
						}
						if (armor <= 0) {
							setPlayMode(1);
							break;
						}
					}
				}
			}
		}
		break;
		// The crash animation runs until paint's drawFrame hands back frame 0; then the life ends
		// in mode 4.
		case 1:
			if (playerFrame == 0) {
				setPlayMode(4);
			}
			break;
		// End of a life: counters are read from stores "0" and "00", and the saved message from
		// "12". While the "0" counter is 2 or less, the offer screen matching buyCount opens (1
		// gives 15, 2 gives 12, anything else 11); above 2, the game-over text shows.
		case 4: {
			readSmsCount("0", 3);
			readBuyCount("00", GameLib.canvas.billing.count);
			readSavedText();
			System.out.println("feeSMSNum===" + smsNumber + "feeSMSContent===" + smsContent);

			if (buyCountStore <= 2) {
				if (buyCount == 1) {
					changeState(15);
					smsStep = 0;
				} else if (buyCount == 2) {
					changeState(12);
					smsStep = 0;
				} else {
					changeState(11);
					smsStep = 0;
				}
			} else { //超过2次
				changeState(5);
			}
			return;
		}
		}

		// The fuel bar loses one pixel each time fuel drops by fuelStep ticks. Example: 1800 ticks
		// over a 60 px bar give a step of 30, one pixel per second. If fuel rises above fuelLeft,
		// the bar is refilled and the step recomputed.
		if (fuelLeft - fuelTimer > fuelStep) {
			fuelBarWidth--;
			needsRedraw = true;
			fuelLeft -= fuelStep;
		} else if (fuelLeft < fuelTimer) {
			int barW = spriteSets[0][127].width;
			fuelStep = fuelTimer / barW;
			fuelLeft = fuelTimer;

			fuelBarWidth = barW;
			needsRedraw = true;
		}
		// Armor bar width follows armor at armorStep pixels per point, updated only when armor
		// changes.
		if (armorShownValue != armor) {
			armorShownValue = armor;
			armorBarWidth = armorShownValue * armorStep;
			needsRedraw = true;
		}

		// Free pool entries (state 2) are skipped, and both pools tick from the top index down.
		for (int i = enemyObjects.length - 1; i >= 0; i--) {
			if (enemyObjects[i].state != 2) {
				enemyObjects[i].tick(true);
			}
		}
		for (int i = effectObjects.length - 1; i >= 0; i--) {
			if (effectObjects[i].state != 2)
				effectObjects[i].tick(false);
		}

		// Level actors join the active list once their x is within 1.5 screen widths of the
		// scroll, i.e. 360 px ahead on a 240 px screen. The scan stops at the first actor still
		// ahead, so spawnList must be sorted by x. spawnIndex lets the next tick resume there, and
		// moved slots are nulled and skipped.
		int i = spawnIndex;
		int slen = spawnList.length;
		int active = activeCount;
		final int spawnX = cameraX + (Screen.width + (Screen.width >> 1) << 16);
		for (; i < slen; i++) {
			if (spawnList[i] == null) continue;
			if (spawnList[i].position.x >= spawnX) break;
			activeObjects[active] = spawnList[i];
			spawnList[i] = null;
			active++;
			spawnIndex = i;
		}
		activeCount = active;

		// Survivors are copied in order into the spare array and dead ones (state 2) dropped. The
		// arrays then swap, so activeObjects again holds the compact list.
		int outPos = 0;
		for (i = 0; i < activeCount; i++) {
			activeObjects[i].step();
			if (activeObjects[i].state == 2) {
				activeObjects[i] = null;
				continue;
			}
			nextActiveObjects[outPos] = activeObjects[i];
			outPos++;
		}
		activeCount = outPos;

		Actor[] tmpActors = activeObjects;
		activeObjects = nextActiveObjects;
		nextActiveObjects = tmpActors;

		// animFrame runs 0 to 100 and is taken modulo each sprite's frame count for animated
		// tiles.
		animFrame++;
		if (animFrame > 100) animFrame = 0;

		// At the end of the level: with no targets left the level is won, otherwise it has failed
		// (state 4).
		if ((cameraX >> 16) + Screen.width >= levelPixelWidth - 2 && playMode == 0) {
			if (targetsLeft == 0) {
				// If the last active actor is family 16, or endingPhase is set, the level does
				// not end at once. Until endingPhase is 3, every other live actor is made to
				// collide. After that, state 7 follows once that actor is above minY or past the
				// level width. Otherwise reaching the end wins the level.
				Actor boss = activeCount > 0 ? activeObjects[activeCount - 1] : null;
				if (endingPhase != 0 || boss != null && boss.familyID == 16) {
					//level done
					if (endingPhase != 3) {
						for (int ti = 0; ti < activeObjects.length; ti++) {
							if (activeObjects[ti] != null && activeObjects[ti].familyID != 16 && activeObjects[ti].state == 0)
								activeObjects[ti].collide(null);
						}
						return;
					}
					if (((boss.position.y >> 16) + boss.sprite.offsetY < minY) || (boss.position.x >> 16 >= levelPixelWidth)) {
						changeState(7);
					}
					return;
				}
				changeState(3);
			} else {
				changeState(4);
			}
		}
	}

	/**
	 * Starts a game: the weapon variant is cleared and the play state entered. When menuState is
	 * 0, score, weapons and level number are reset and level 0 is loaded.
	 */
	private static void startGame() {
		playerVariant = -1;
		changeState(2);

		if (menuState == 0) {
			resetScores();
			showProgress = true;
			resetLevel();
		}
	}

	/**
	 * Grants a shop weapon. Pairs exclude each other: cannons 0 and 1, which also set
	 * playerVariant, and missiles 4 and 5. Armor 7 implies 6, and indexes 2, 3 and 8 are simply
	 * set.
	 */
	private static void applyWeapon(int weaponIndex) {
		weaponChanged = true;
		switch (weaponIndex) {
			case 0:
				weaponOwned[0] = true;
				weaponOwned[1] = false;
				playerVariant = 0;
				break;
			case 1:
				weaponOwned[0] = false;
				weaponOwned[1] = true;
				playerVariant = 1;
				break;
			case 4:
				weaponOwned[4] = true;
				weaponOwned[5] = false;
				break;
			case 5:
				weaponOwned[4] = false;
				weaponOwned[5] = true;
				break;
			case 6:
				weaponOwned[6] = true;
				break;
			case 7:
				weaponOwned[6] = true;
				weaponOwned[7] = true;
				break;
			default:
				weaponOwned[weaponIndex] = true;
		}
	}

	private static void updateMenu() {
		// The intro music starts in a loop (-1) once musicPending is set, but only while
		// GameLib.midlet.running is false.
		if (!GameLib.midlet.running) {
			if (musicPending) {
				soundPlayer.stopAll();
				soundPlayer.play(SND_INTRO, -1);
				musicPending = false;
			}
		}

		MenuScreen.update();
		if (MenuScreen.active) {
			switch (menuState) {
				case 0: {
					// Without a resume row menuOffset is 1, so the first row, New game, maps to
					// case 1. Rows then follow in order: resume, new game, options, high scores,
					// help, then WAP when enabled (case 5) before About (case 6), or About as case
					// 5.
					final int sel = MenuScreen.selectedIndex + menuOffset;
					switch (sel) {
						case 0:
						{
							// Resume goes back to the shop when the menu was opened from it, else
							// to play. When the game was not paused, for example after game over,
							// the level is loaded again from the start.
							if (previousScreenState == 6) {
								showProgress = true;
								changeState(6);
							} else {
								showProgress = true;
								changeState(2);
							}
							if (!gamePaused) {
								showProgress = true;
								resetLevel();
							}
							gamePaused = false;
						}
						break;
						case 1: {
							// New game while a game is paused first asks for confirmation on a
							// text screen (endState 1).
							if (gamePaused) {
								endState = 1;
								textLines = null;
								endMessageKey = "AGAME";
								changeState(8);
							} else
								startGame();
						}
						break;
						case 2: openMenu(1); break;
						case 3: openMenu(2); break;
						case 4: openMenu(3); break;
						case 5: {
							if (wapEnabled) {
								try {
									soundPlayer.stopAll();
									musicPending = true;
									Thread.sleep(100);
								} catch (Throwable ex) {
								}
								// Sound is stopped and marked to restart before the browser opens;
								// if the URL opens, the game stops.
								if (Screen.openUrl(GameLib.getString("WAP_URL"))) {
									GameLib.running = false;
									return;
								} else {
									try {
										Thread.sleep(100);
									} catch (Exception ex) {
									}
								}
							} else {
								openMenu(4);
							}
						}
						break;
						case 6: {
							if (wapEnabled) {
								openMenu(4);
							}
						}
						break;
					}
				}
				break;

				case 1: {
					int si = MenuScreen.selectedIndex;
					// Without the vibration row, every row after the first moves up one, so the
					// index is raised to keep the case numbers fixed. Example: selected row 1
					// without vibration is auto-fire, case 2.
					if (si > 0 && !vibrateEnabled) si++;
					switch (si) {
						case 0: {
							SoundPlayer.soundOn = !SoundPlayer.soundOn;
							if (SoundPlayer.soundOn) {
								MenuScreen.items[0] = GameLib.getString("SON");
								musicPending = true;
							} else {
								MenuScreen.items[0] = GameLib.getString("SOFF");
								soundPlayer.stopAll();
							}
							MenuScreen.refresh();
						}
						break;
						case 1: SoundPlayer.vibrateOn = !SoundPlayer.vibrateOn;
							if (SoundPlayer.vibrateOn) MenuScreen.items[1] = GameLib.getString("VON");
							else MenuScreen.items[1] = GameLib.getString("VOFF");
							MenuScreen.refresh();
							break;
						case 2: {
							autoFire = !autoFire;
							// The auto-fire label sits at row 1, or 2 when the vibration row
							// exists.
							int inc = 1;
							if (vibrateEnabled) inc++;
							if (autoFire) MenuScreen.items[inc] = GameLib.getString("AFON");
							else MenuScreen.items[inc] = GameLib.getString("AFOFF");
							MenuScreen.refresh();
						}
						break;
						case 3:
							if (settingsEnabled) openMenu(5);
							break;
					}
				}
				break;
			}

			// The menu's back action: the main menu asks to confirm exit, options returns to the
			// main menu, controls returns to options, and high scores and help free their sprites
			// and return to the previous menu.
			if (MenuScreen.actionPending) {
				MenuScreen.actionPending = false;
				GameLib.present();
				switch (menuState) {
					case 0: {
						endState = 3;
						textLines = null;
						endMessageKey = "EXITGQ";
						changeState(8);
					}
					return;
					case 1: openMenu(0);
						return;
					case 2: MenuScreen.helpSprites = null;
						GameLib.collect();
						break;
					case 3: MenuScreen.menuSprite = null;
						MenuScreen.helpSprites = null;
						GameLib.collect();
						break;
					case 5:
						openMenu(1);
						MenuScreen.refresh();
						return;
				}
				openMenu(previousMenuState);
			}
		}
	}

	/**
	 * Sets the load percent and repaints at once, but only while the progress line is shown.
	 */
	private static void setLoadProgress(int size) {
		if (!showProgress) progressWidth = 0;
		progressWidth = size;
		if (showProgress) GameLib.canvas.flushScreen();
	}

	/**
	 * Example: loadMax 10 and s 35 give loadProgress 3.
	 */
	public static void setProgress(int s) {
		loadProgress = loadMax * s / 100;
		GameLib.canvas.flushScreen();
	}

	/**
	 * Draws the current screenState. Some states change state as they draw: the splash enters
	 * state 0, and playerFrame and turretFrame take the frames drawFrame hands back.
	 */
	public static final void paint(final Graphics g) {
		// Wrong orientation: a black screen with the no-flip image centred, loaded once on first
		// use.
		if (wrongOrientation) {
			if (noFlipImage == null) {
				try {
					noFlipImage = Image.createImage("/noflip.png");
					Thread.sleep(50);
				} catch (Throwable t) { }
			}
			int w = GameLib.canvas.getWidth();
			int h = GameLib.canvas.getHeight();
			g.setClip(0, 0, w, h);
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			try {
				g.drawImage(noFlipImage, w >> 1, h >> 1, Graphics.VCENTER | Graphics.HCENTER);
			} catch (Throwable ignore) {}

			return;
		} else
		if (resizing) {
			// During restoreScreen only black is drawn while the screens are rebuilt.
			int w = GameLib.canvas.getWidth();
			int h = GameLib.canvas.getHeight();
			g.setClip(0, 0, w, h);
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			return;
		}

		switch (screenState) {
		case 0:
			drawFillBackground(g, 7584484, MenuScreen.titleImage);

			if (logoImage != null) g.drawImage(logoImage, Screen.width >> 1, 0, Graphics.TOP | Graphics.HCENTER);

			if (MenuScreen.menuLogo != null) g.drawImage(MenuScreen.menuLogo, Screen.width, Screen.height, Graphics.BOTTOM | Graphics.RIGHT);

			// The fallback bar geometry is recomputed each frame, so it follows the current screen
			// size.
			barWidth = Screen.width - 20;
			barY = Screen.height - barHeight - 20;
			barX = Screen.width - barWidth >> 1;

			g.setClip(0, 0, Screen.width, Screen.height);
			if (loadProgress != -1) {
				if (loaderFrame != null && loaderBar != null) {
					int logoSpace = 0;
					if (MenuScreen.menuLogo != null) logoSpace = MenuScreen.menuLogo.getHeight() + 2;
					// The bar image repeats from four bar widths into the frame up to the share of
					// the frame width given by loadProgress. Example: frame 200, bar 5, progress 5
					// of 10: copies from 20 up to 85.
					int sx = loaderBar.getWidth() << 2, sx2 = (loaderFrame.getWidth() - sx) * loadProgress / loadMax;
					int sy = Screen.height - loaderFrame.getHeight() - logoSpace;
					g.drawImage(loaderFrame, (Screen.width >> 1), sy, Graphics.TOP | Graphics.HCENTER);
					int x = (Screen.width >> 1) - (loaderFrame.getWidth() >> 1);
					int y = sy + (2 + (loaderBar.getHeight() >> 1));
					// A frame 19 px high gets the bar one pixel higher.
					if (loaderFrame.getHeight() == 19) y--;
					for (int i = sx; i < sx2; i += loaderBar.getWidth())
						g.drawImage(loaderBar, x + i, y, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.setColor(barFillColor);
					int fillWidth = (barWidth * loadProgress) / loadMax;
					g.fillRect(barX, barY, fillWidth, barHeight);
					g.setColor(barFrameColor);
					g.drawRoundRect(barX - 2, barY - 2, barWidth + 3, barHeight + 3, 3, 3);
				}
			}
			break;

		case 1:
			MenuScreen.paint(g);
			break;

		case 2: {
			if (gamePaused) break;

			clearScreen = false;

			// Play is clipped above the HUD strip, so scrolling content never covers it.
			g.setClip(0, 0, Screen.width, hudY);

			int bx = -(bgScroll >> 16);
			// Where the background does not reach the top, or is missing, the theme colour fills
			// behind it; the image then repeats to the right from -bgScroll.
			if (bgY > 0 || backgroundImage == null) {
				g.setColor(themeTable[stageTheme][3]);
				g.fillRect(0, 0, Screen.width, Screen.height);
			}
			for (; bx < Screen.width && backgroundImage != null; bx += backgroundImage.getWidth())
				g.drawImage(backgroundImage, bx, bgY, Graphics.TOP | Graphics.LEFT);

			// Clouds are drawn only for theme 0, and only when on screen.
			if (stageTheme == 0) {
				Sprite cloud = spriteSets[0][37];
				int cloudX0 = cloudX[0] >> 16;
				if (cloudX0 > -cloud.width && cloudX0 < Screen.width)
					cloud.drawFrame(g, cloudX0, cloudY[0], 0);
				cloud = spriteSets[0][38];
				int cloudX1 = cloudX[1] >> 16;
				if (cloudX1 > -cloud.width && cloudX1 < Screen.width)
					cloud.drawFrame(g, cloudX1, cloudY[1], 0);
				cloud = spriteSets[0][39];
				int cloudX2 = cloudX[2] >> 16;
				if (cloudX2 > -cloud.width && cloudX2 < Screen.width)
					cloud.drawFrame(g, cloudX2, cloudY[2], 0);
			}

			int viewY = playerY + playerYOffset;
			int viewX = 0;
			// Shake advances here, once per painted frame, not per tick.
			if (shakeIndex != -1) {
				viewX = shakeOffsets[shakeIndex][0];
				viewY += shakeOffsets[shakeIndex][1];
				if (++shakeIndex >= shakeOffsets.length) shakeIndex = -1;
			}

			// These are the first visible column and the last, capped at the grid, and tileX0
			// starts one pixel left of the exact offset. Example: a scroll of 50 px gives column 2
			// and tileX0 = 48 - 50 - 1 = -3.
			final int sx = (cameraX >> 16) / 24;
			int ex = sx + screenTilesWide;
			if (ex >= levelWidth) ex = levelWidth - 1;
			int ti = 0;
			int backTiles = 0;
			final int tileX0 = (sx * 24) - (cameraX >> 16) - 1;

			// Ground page 3 fills the gap above the shifted-down grid with its sprite 2, one row
			// per 24 px rounded up, so a 30 px gap takes 2 rows.
			if (groundType == 3 && playerY + playerYOffset > 0) { //fill ground (if player is rolling)
				int h = playerYOffset + playerY;
				final Sprite fill = spriteSets[groundType][2];
				int hy = h / 24;
				if (h % 24 != 0) hy++;
				int fillY = playerY - fill.height;
				for (; hy > 0; hy--) {
					int tx = tileX0;
					for (int k = sx; k <= ex; k++) {
						fill.drawFrame(g, tx + viewX, fillY + viewY - playerY, animFrame % fill.frames.length);
						tx += 24;
					}
					fillY -= 24;
				}
			}

			int tileY = 0;
			final int rows = levelHeight;
			for (int j = 0; j < rows; j++) {
				int tileX = tileX0;
				for (int k = sx; k <= ex; k++) {
					short cell = tileFlags[ti + k];
					if (cell != 0x3FFF) { // 0x3FFF is transparent
						// Sprite id 0 is not drawn here but counted, then drawn in a later pass
						// over the actors. Multi-frame sprites animate with animFrame.
						// Single-frame ones draw their tile directly: the low 15 bits pick the
						// tile and the top bit goes to draw as its last argument.
						int spriteId = cell & 0xFFF;
						if (spriteId != 0) {
							Sprite sprite = spriteSets[groundType][spriteId];
							if (sprite.frames.length > 1) {
								sprite.drawFrame(g, tileX + viewX, tileY + viewY, animFrame % sprite.frames.length);
							} else {
								final short part = sprite.frames[0][2];
								tileSets[groundType][part & 0x7FFF].draw(g, tileX + viewX, tileY + viewY, (part & 0x8000) >> 15);
							}
						} else {
							backTiles++;
						}
					}
					tileX += 24;
				}
				tileY += 24;
				ti += levelWidth;
			}

			// Draw order: level actors, the second pool, the player, the first pool, then id 0
			// tiles over all of them.
			for (int i = activeCount - 1; i >= 0; i--) {
				activeObjects[i].draw(g, viewX, viewY);
			}

			for (int i = effectObjects.length - 1; i >= 0; i--) {
				if (effectObjects[i].state != 2)
					effectObjects[i].draw(g, viewX, viewY);
			}

			switch (playMode) {
				case 0: {
					int px = (cameraPos.x - cameraX >> 16) + viewX;
					int py = (cameraPos.y >> 16) + viewY;

					if (turretSprite != null) {
						// A turretFrame of 0 or more plays the fire animation, taking the next
						// frame from drawFrame. When that comes back as 0, the turret idles at -1
						// and shows frame 0. The second turret shows the frame that was drawn.
						if (turretFrame >= 0) {
							int shownFrame = turretFrame;
							turretFrame = turretSprite.drawFrame(g, (cameraPos.x - cameraX >> 16) + viewX, (cameraPos.y >> 16) + viewY, turretFrame);
							if (turretSprite2 != null) {
								turretSprite2.drawFrame(g, (cameraPos.x - cameraX >> 16) + viewX, (cameraPos.y >> 16) + viewY, shownFrame);
							}
							if (turretFrame == 0) {
								turretFrame = -1;
							}
						} else {
							turretSprite.drawFrame(g, (cameraPos.x - cameraX >> 16) + viewX, (cameraPos.y >> 16) + viewY, 0);
							if (turretSprite2 != null) {
								turretSprite2.drawFrame(g, (cameraPos.x - cameraX >> 16) + viewX, (cameraPos.y >> 16) + viewY, 0);
							}
						}
					}

					playerFrame = playerSprite.drawFrame(g, px, py, playerFrame);
				}
				break;

				case 1:
				case 2:
					playerFrame = playerSprite.drawFrame(g, (cameraPos.x - cameraX >> 16) + viewX, (cameraPos.y >> 16) + viewY, playerFrame);
					break;
			}
			for (int i = enemyObjects.length - 1; i >= 0; i--) {
				if (enemyObjects[i].state != 2)
					enemyObjects[i].draw(g, viewX, viewY);
			}
			// Second pass for cells whose sprite id is 0, stopping once the counted number has
			// been drawn.
			if (backTiles > 0) {
				int row = 0;
				int by = 0;
				final int tx0 = (sx * 24) - (cameraX >> 16) - 1;
				for (int j = 0; j < rows; j++) {
					int tileX = tx0;
					for (int k = sx; k <= ex; k++) {
						short cell = tileFlags[row + k];
						if (cell != 0x3FFF && (cell & 0xFFF) == 0) {
							Sprite sprite = spriteSets[groundType][cell & 0xFFF];
							sprite.drawFrame(g, tileX + viewX, by + viewY, animFrame % sprite.frames.length);
							if (--backTiles == 0) break;
						}
						tileX += 24;
					}
					by += 24;
					row += levelWidth;
				}
			}
			if (clearScreen) {
				g.setColor(16777215);
				g.fillRect(0, 0, Screen.width, Screen.height);
			}

			// hudRedraw forces the full HUD every frame. Otherwise the strip, counters and corner
			// icon are drawn only when needsRedraw is set, while score, fuel and armor are drawn
			// every frame.
			if (hudRedraw) needsRedraw = true;
			Sprite cornerIcon = spriteSets[0][125];
			Sprite stripSide;
			Sprite strip;
			if (!titleMode) {
				if (hudImage == null)
					spriteSets[0][131].drawPart(g, hudOffset, 0, 0, 0);
				else
					g.drawImage(hudImage, hudOffset, 0, 0);
				stripSide = spriteSets[0][130];
				strip = spriteSets[0][129];
			} else {
				stripSide = spriteSets[0][133];
				strip = spriteSets[0][132];
			}
			final int fy = Screen.height - strip.height + strip.offsetY;
			int fx = hudBaseX;

			int iconX = 0, iconY = 0, bombTextX = 0, bombTextY = 0, missileTextX = 0, missileTextY = 0;

			g.setClip(0, 0, Screen.width, Screen.height);

			if (needsRedraw) {
				hudBaseX = 0;
				if (strip.width < Screen.width) {
					drawGroundStrip(g, fy, strip, stripSide);
				}
				fx = hudBaseX;
				strip.drawAt(g, fx, fy);
			}
			int cornerX = Screen.width - cornerIcon.width - 2;
			int cornerY = Screen.height - cornerIcon.height - 2;
			int scoreX;
			int scoreY;
			int armorBarY;
			// Title layout: three counters spread in thirds across the top, each highlighted while
			// its hudBlink count lasts. Example: width 240 and a counter 40 wide give left edges
			// 20, 100 and 180.
			if (titleMode) {
				scoreX = fx + 174 + hudOffset;
				scoreY = fy + 20;
				final Sprite[] counters = new Sprite[] {spriteSets[0][135],
						spriteSets[0][134],
						spriteSets[0][136]};
				int[] counterIds = new int[3];
				counterIds[0] = 7;
				counterIds[1] = 8;
				for (int i4 = 0; i4 < counters.length; i4++) {
					int frame = 0;
					if (hudBlink[i4] > 0) {
						frame = 1;
						hudBlink[i4]--;
					}
					int cw = counters[i4].width;
					int third = Screen.width / 3;
					int tx = Screen.width / 6 + third * i4 - (cw >> 1);
					counters[i4].drawFrame(g, tx, 0, frame);

					if (i4 == 0) {
						bombTextX = tx + 41;
						bombTextY = 13;
					} else if (i4 == 1) {
						missileTextX = tx + 41;
						missileTextY = 13;
					} else if (i4 == 2) {
						iconX = tx + 20;
						iconY = 11;
					}
				}
				armorBarY = 35;
			} else {
				iconX = fx + 83;
				iconY = fy + 35;
				bombTextX = fx + 208;
				bombTextY = fy + 14;
				missileTextX = fx + 208;
				missileTextY = fy + 37;
				armorBarY = 44;
				if (hudImage == null) {
					scoreX = 7 + hudOffset;
					scoreY = 5;
				} else {
					scoreX = 12 + hudOffset;
					scoreY = (hudImage.getHeight() >> 1) - (fontSmall.lineHeight() >> 1) - 2;
				}
				if (hideCornerIcon) g.setClip(0, 0, Screen.width, Screen.height);
			}

			if (needsRedraw) {
				if (!hideCornerIcon) cornerIcon.drawAt(g, cornerX, cornerY);
				if (fontSmall.fallback) {
					bombTextY -= 2;
					missileTextY -= 2;
				}
				g.setColor(7901289);
				fontSmall.drawText(g, String.valueOf(bombCount), bombTextX, bombTextY + fontUpOffset, Graphics.TOP | Graphics.LEFT);
				fontSmall.drawText(g, String.valueOf(missileCount), missileTextX, missileTextY + fontUpOffset, Graphics.TOP | Graphics.LEFT);
				if (weaponOwned[8]) spriteSets[0][126].drawAt(g, iconX, iconY);
			}

			if (needsRedraw)
				needsRedraw = false;

			if (fontSmall.fallback) scoreY -= 2;
			fontSmall.drawText(g, String.valueOf(score), scoreX, scoreY, Graphics.TOP | Graphics.LEFT);

			int base = hudBaseX;
			Sprite fuelSprite = spriteSets[0][127];
			g.setColor(3557937);
			g.fillRect(base + 95, fy + 18, fuelSprite.width, fuelSprite.height);
			boolean fuelLow = false;
			// Fuel at a quarter of the bar or less blinks, visible only while blinkTick is above
			// 10, i.e. 9 ticks of every 20.
			if (fuelBarWidth <= (fuelSprite.width >> 2)) fuelLow = true;

			if (fuelBarWidth > 0 && (fuelLow && blinkTick > 10 || !fuelLow)) {
				g.setClip(base + 95, fy + 18, fuelBarWidth, fuelSprite.height);
				fuelSprite.drawAt(g, base + 95, fy + 18);
			}

			Sprite armorSprite = spriteSets[0][128];
			g.setClip(base + 13, fy + armorBarY, armorSprite.width, armorSprite.height);
			g.setColor(3557937);
			g.fillRect(base + 13, fy + armorBarY, armorSprite.width, armorSprite.height);
			boolean armorBlink = false;
			// After damage, the bar shows only on blink ticks until armorBlinkTick reaches 20;
			// then armorShown catches up. The counter advances only above 3 armor, so at 3 or less
			// the bar keeps blinking.
			if (armorShown != armor && blinkTick > 10) armorBlink = true;
			if (armorBarWidth > 0 && (armorShown == armor || armorBlink)) {
				if (armorBlinkTick >= 20) {
					armorShown = armor;
					armorBlinkTick = 0;
				}
				if (armorBlink && armor > 3) {
					armorBlinkTick++;
				}
				g.setClip(base + 13, fy + armorBarY, armorBarWidth, armorSprite.height);
				armorSprite.drawAt(g, base + 13, fy + armorBarY);
			}
		}
		break;

		case 3:
		case 4: {
			g.setClip(0, 0, Screen.width, Screen.height);

			// State 4 (failed) wraps FAILED_TEXT and a press-a-key line; state 3 (won) shows the
			// level-complete text.
			if (screenState != 3) {
				drawFillBackground(g, 2361345, endImage);

				g.setColor(16777215);
				String[] lines = fontNormal.wrapLines(GameLib.getString("FAILED_TEXT"), '|', Screen.width - 10);
				for (int i = 0; i < lines.length; i++)
					fontNormal.drawText(g, lines[i], Screen.width >> 1, (Screen.height >> 1) + i * fontNormal.lineHeight(), Graphics.BOTTOM | Graphics.HCENTER);
				fontNormal.drawText(g, GameLib.getString("PAK"), Screen.width >> 1, Screen.height - 3, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				drawFillBackground(g, 9407215, endImage);
			}
			g.setColor(16777215);
			{
				int y = Screen.height - 10;
				if (endImage == null && screenState != 3) {
					y = Screen.height >> 1;
				}
				if (endText != null) {
					if (screenState != 3) {
						victoryFont.drawText(g, endSubText, Screen.width >> 1, Screen.height
								- victoryFont.lineHeight() - fontNormal.lineHeight() - 10, Graphics.BOTTOM | Graphics.HCENTER);
					} else
						fontNormal.drawText(g, endText, Screen.width >> 1, y, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}
		break;
		case 8:
		case 5: {

			g.setColor(16777215);
			// The text is wrapped once per new message; code that changes endMessageKey nulls
			// textLines to trigger it.
			if (textLines == null) {
				textLines = fontNormal.wrapLines(GameLib.getString(endMessageKey), '|', Screen.width - 10);
			}
			int i;
			int by = Screen.height - spriteSets[4][15].height;

			// Text is centred vertically, or starts at the top when too long, and visibleLines is
			// the number of lines below it minus one. Example: 320 px and 12 px lines with 10
			// lines give y 100 and 220 / 12 - 1 = 17.
			int y = (Screen.height - textLines.length * fontNormal.lineHeight()) >> 1;

			if (y + textLines.length * fontNormal.lineHeight() > Screen.height) {
				y = 0;
			}

			visibleLines = (Screen.height - y) / (fontNormal.lineHeight());
			visibleLines--;
			g.setClip(0, 0, Screen.width, Screen.height);

			if (screenState == 8) {
				// Shop SMS texts (endState 7 to 9) draw over the shop picture in a box at least 3
				// lines high; the others use the title background.
				if (endState != 7 && endState != 8 && endState != 9) {
					drawFillBackground(g, 7584484, MenuScreen.titleImage);
				} else {
					drawMenuBackground(g);

					g.setClip(0, 0, Screen.width, Screen.height);
					g.setColor(0);
					int boxLines = visibleLines;
					if (textLines.length < boxLines) boxLines = textLines.length;
					int boxY = y;
					if (boxLines < 3) {boxY -= fontNormal.lineHeight(); boxLines = 3;}
					int boxHeight = boxLines * fontNormal.lineHeight();
					g.drawRect(3, boxY, Screen.width - 6, boxHeight);
					g.setColor(112, 103, 84);
					g.fillRect(4, boxY + 1, Screen.width - 7, boxHeight - 1);
				}
			} else {
				drawFillBackground(g, 11179751, endImage);
			}

			for (i = textScroll; i < textLines.length && (i - textScroll < visibleLines); i++)
				fontNormal.drawText(g, textLines[i], Screen.width >> 1, y + (i - textScroll) * (fontNormal.lineHeight()), Graphics.TOP | Graphics.HCENTER);

			{
				spriteSets[4][15].drawAt(g, 2, by);
				// The right soft-key icon is left out for endState 5, where only select leads on.
				if (endState != 5) {
					int bx = Screen.width - spriteSets[4][15].width;
					by = Screen.height - spriteSets[4][15].height;
					spriteSets[4][16].drawAt(g, bx, by);
				}
			}
		}

		break;
		case 6:
			drawMenuBackground(g);
			break;
		case 7: //win
		{
			g.setClip(0, 0, Screen.width, Screen.height);

			if (screenState == 7) {
				drawFillBackground(g, 9407215, endImage);
			} else {
				drawFillBackground(g, 11179751, endImage);
			}
			g.setColor(16777215);
			if (victoryFont != null) {
				victoryFont.drawText(g, endText, Screen.width >> 1, Screen.height
						- fontNormal.lineHeight() - 3, Graphics.BOTTOM | Graphics.HCENTER);
			} else
				fontNormal.drawText(g, endText, Screen.width >> 1, Screen.height - fontNormal.lineHeight() - 3, Graphics.BOTTOM | Graphics.HCENTER);
			fontNormal.drawText(g, GameLib.getString("PAK"), Screen.width >> 1, Screen.height - 3, Graphics.BOTTOM | Graphics.HCENTER);
		}
		break;
		case 9:
			// The name screen background is drawn only when nameScreenRedraw is set, while the
			// text field repaints over it every frame.
			if (nameScreenRedraw) {
				drawFillBackground(g, 7584484, MenuScreen.titleImage);
				g.setColor(Screen.lineColor);
				for (int i = 0; i < Screen.height; i += 3)
					g.drawLine(0, i, Screen.width, i);
				g.setClip(0, 0, Screen.width, Screen.height);
				fontNormal.drawText(g, titleText, Screen.width >> 1, Screen.height >> 3, Graphics.BOTTOM | Graphics.HCENTER);

				g.setClip(0, 0, Screen.width, Screen.height);
				spriteSets[4][20].drawAt(g, 2, Screen.height - spriteSets[4][20].height);
				spriteSets[4][15].drawAt(g, Screen.width - spriteSets[4][15].width, Screen.height - spriteSets[4][15].height);
				nameScreenRedraw = false;
			}
			if (textEntry != null) textEntry.paint(g);
			break;
		case 10: {
			g.setClip(0, 0,
					GameLib.canvas.getWidth(),
					GameLib.canvas.getHeight());
			g.setColor(splashColor);
			g.fillRect(0, 0, Screen.width, Screen.height);
			if (logoImage != null) g.drawImage(logoImage, Screen.width >> 1, Screen.height >> 1, Graphics.VCENTER | Graphics.HCENTER);

			// paint ends the splash: once the logo animation is on its last frame, state 0 starts.
			if (spriteSets != null && spriteSets[6] != null) {
				Sprite sp = spriteSets[6][0];
				if (sp.frameIndex < sp.frames.length - 1) {
					sp.drawAt(g, Screen.width >> 1, Screen.height >> 1);
				} else {
					changeState(0);
				}
			}
		}
		break;

		case 11: { //buy game
			g.setFont(smallFont);
			g.setColor(0);
			// Purchase screens are laid out for a 240x320 area whatever the screen size, and the
			// total shown is price times count.
			g.fillRect(0, 0, 240, 320);

			int t1 = GameLib.canvas.billing.price * GameLib.canvas.billing.count;
			String text;
			if (smsStep == 0)
			{
				if (GameLib.canvas.billing.count > 1) {
					text = "\u4eb2\u7231\u7684\u7528\u6237\uff0c\u8d2d\u4e70\u8be5\u6b3e\u6e38\u620f\u4ef7\u503c6\u5143\uff0c\u672c\u6b21\u6263\u8d392\u5143\uff0c\u201c\u70b9\u64ad\u201d\u540e\u60a8\u5c06\u7ee7\u7eed\u6e38\u620f\u3002\u9700\u53d1\u90011\u6761\u514d\u8d39\u77ed\u4fe1\u548c"
							+ GameLib.canvas.billing.count + "\u6761\u6536\u8d39\u77ed\u4fe1\uff0c"
							+ GameLib.canvas.billing.price + "\u5143/\u6761\uff0c\u5171" + (GameLib.canvas.billing.count + 1)
							+ "\u6761\uff0c" + "\u5408\u8ba1" + t1
							+ "\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-12345678\n\n"
							+ GameLib.canvas.billing.text
							+ "\n\n\u60a8\u5df2\u7ecf\u53d1\u90010\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001"
							+ (GameLib.canvas.billing.count + 1)
							+ "\u6761\u77ed\u4fe1\uff0c\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002";
				} else {
					text = "\u4eb2\u7231\u7684\u7528\u6237\uff0c\u8d2d\u4e70\u8be5\u6b3e\u6e38\u620f\u4ef7\u503c6\u5143\uff0c\u672c\u6b21\u6263\u8d392\u5143\uff0c\u201c\u70b9\u64ad\u201d\u540e\u60a8\u5c06\u7ee7\u7eed\u6e38\u620f\u3002\u9700\u53d1\u9001"
							+ GameLib.canvas.billing.count + "\u6761\u6536\u8d39\u77ed\u4fe1\uff0c"
							+ GameLib.canvas.billing.price + "\u5143/\u6761\uff0c\u5408\u8ba1" + t1
							+ "\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-12345678\n\n"
							+ GameLib.canvas.billing.text
							+ "\n\n\u60a8\u5df2\u7ecf\u53d1\u90010\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001"
							+ GameLib.canvas.billing.count + "\u6761\u77ed\u4fe1\u3002";
				}
				// Long text is cut by wrapText into 236 px lines drawn down from the top, with the
				// two soft-key labels in the bottom corners.
				String[] wrappedText = wrapText(text, 236);
				g.setColor(255, 255, 255);
				for (int ii = 0; ii < wrappedText.length; ii++) {
					g.drawString(wrappedText[ii], 2, 2 + ii * smallFont.getHeight(), 0);
				}

				g.drawString("\u70b9\u64ad", 2, 320 - smallFont.getHeight(), 0);
				g.drawString("\u8fd4\u56de", 240 - smallFont.stringWidth("\u8fd4\u56de"), 320 - smallFont.getHeight(), 0);
			}
			else
			{
				text = "\u53d1\u9001\u4e2d...";
				g.setColor(255, 255, 255);
				g.drawString(text, 120, 160, Graphics.TOP | Graphics.HCENTER);
			}
		}
		break;

		case 12: { // second message
			g.setFont(smallFont);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);

			int t1 = GameLib.canvas.billing.price * GameLib.canvas.billing.count;
			String text;
			if (smsStep == 0)
			{
				text = "\u60a8\u5df2\u53d1\u90012\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u3002\n\n"
						+ GameLib.canvas.billing.price + "\u5143/\u6761\uff0c\u5408\u8ba1" + t1
						+ "\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-12345678\n"
						+ GameLib.canvas.billing.text;
				String[] wrappedText = wrapText(text, 236);
				g.setColor(255, 255, 255);
				for (int j = 0; j < wrappedText.length; j++) {
					g.drawString(wrappedText[j], 2, 2 + j * smallFont.getHeight(), 0);
				}

				g.drawString("\u70b9\u64ad", 2, 320 - smallFont.getHeight(), 0);
				g.drawString("\u8fd4\u56de", 240 - smallFont.stringWidth("\u8fd4\u56de"), 320 - smallFont.getHeight(), 0);
			} else {
				text = "\u53d1\u9001\u4e2d...";
				g.setColor(255, 255, 255);
				g.drawString(text, 120, 160, Graphics.TOP | Graphics.HCENTER);
			}
		}
		break;

		case 13: { //over
			g.setFont(smallFont);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);

			String[] wrappedText = wrapText("\u4fe1\u606f\u53d1\u9001\u6210\u529f\u8bf7\u70b9\u786e\u5b9a\u8fd4\u56de\u6e38\u620f", 236);
			g.setColor(255, 255, 255);
			for (int i = 0; i < wrappedText.length; i++) {
				g.drawString(wrappedText[i], 120, 160 + i * smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
			}
			g.drawString("\u786e\u5b9a", 2, 320 - smallFont.getHeight(), 0);
		}
		break;

		case 14: { //checkout
			g.setFont(smallFont);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(255, 255, 255);
			g.fillRect(0, 246, 240, 80);
			String text;
			int t1 = GameLib.canvas.billing.price * GameLib.canvas.billing.count;
			if (smsStep == 0)
			{
				if (buyCount == 1)
				{
					text = "\u60a8\u5df2\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u90012\u6761\u77ed\u4fe1\u3002\n\n"
							+ GameLib.canvas.billing.price + "\u5143/\u6761\uff0c\u5408\u8ba1" + t1
							+ "\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-12345678\n"
							+ GameLib.canvas.billing.text;
					String[] wrappedText = wrapText(text, 236);
					g.setColor(255, 255, 255);
					for (int i = 0; i < wrappedText.length; i++) {
						g.drawString(wrappedText[i], 2, 2 + i * smallFont.getHeight(), 0);
					}
				}
				else
				{
					text = "\u60a8\u5df2\u53d1\u90012\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u3002\n\n"
							+ GameLib.canvas.billing.price + "\u5143/\u6761\uff0c\u5408\u8ba1" + t1
							+ "\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-12345678\n"
							+ GameLib.canvas.billing.text;
					String[] wrappedText = wrapText(text, 236);
					g.setColor(255, 255, 255);
					for (int ii = 0; ii < wrappedText.length; ii++) {
						g.drawString(wrappedText[ii], 2, 2 + ii * smallFont.getHeight(), 0);
					}
				}

				String[] wrappedText = wrapText("\u60a8\u8fd8\u672a\u5b8c\u6210\u4ed8\u8d39\uff0c\u5efa\u8bae\u60a8\u7ee7\u7eed\u4ed8\u8d39", 236);
				g.setColor(0);
				for (int i = 0; i < wrappedText.length; i++) {
					g.drawString(wrappedText[i], 120, 250 + i * smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
				}

				g.drawString("\u4ed8\u8d39", 2, 320 - smallFont.getHeight() - 2, 0);
				g.drawString("\u9000\u51fa", 240 - smallFont.stringWidth("\u9000\u51fa") - 2, 320 - smallFont.getHeight(), 0);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				String[] wrappedText = wrapText("\u53d1\u9001\u4e2d...", 236);
				g.setColor(255, 255, 255);
				for (int i = 0; i < wrappedText.length; i++) {
					g.drawString(wrappedText[i], 120, 160 + i * smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		break;

		case 15: { // first time
			g.setFont(smallFont);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);

			String text;
			int t1 = GameLib.canvas.billing.price * GameLib.canvas.billing.count;
			if (smsStep == 0)
			{
				text = "\u60a8\u5df2\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u90012\u6761\u77ed\u4fe1\u3002\n\n"
						+ GameLib.canvas.billing.price + "\u5143/\u6761\uff0c\u5408\u8ba1" + t1
						+ "\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-12345678\n"
						+ GameLib.canvas.billing.text;
				String[] wrappedText = wrapText(text, 236);
				g.setColor(255, 255, 255);
				for (int j = 0; j < wrappedText.length; j++) {
					g.drawString(wrappedText[j], 2, 2 + j * smallFont.getHeight(), 0);
				}

				g.drawString("\u70b9\u64ad", 2, 320 - smallFont.getHeight(), 0);
				g.drawString("\u8fd4\u56de", 240 - smallFont.stringWidth("\u8fd4\u56de"), 320 - smallFont.getHeight(), 0);
			} else {
				text = "\u53d1\u9001\u4e2d...";
				g.setColor(255, 255, 255);
				g.drawString(text, 120, 160, Graphics.TOP | Graphics.HCENTER);
			}
		}
		break;
		}

		// Loading progress shows as a red line along the bottom row, progressWidth percent of the
		// width.
		if (showProgress) {
			g.setClip(0, 0, Screen.width, Screen.height);
			g.setColor(16711680);
			g.drawLine(0, Screen.height - 1, (progressWidth * Screen.width) / 100, Screen.height - 1);
		}
	}

	/**
	 * Draws the weapon shop: sky and background, the vehicle picture at the bottom centre with a
	 * layer per owned or currently shown weapon, then the strip with score, price and the
	 * scrolling weapon name.
	 */
	private static void drawMenuBackground(final Graphics g) {
		g.setClip(0, 0, Screen.width, Screen.height);
		int cx = Screen.width >> 1;
		int x = 0;
		int cy = Screen.height >> 1;
		if (backgroundImage != null) {
			// The background sits bottom-aligned at half the screen height or at its own height,
			// whichever is lower on screen, with the theme 0 colour filled above it.
			if (cy < backgroundImage.getHeight()) cy = backgroundImage.getHeight();
		}
		g.setColor(themeTable[0][3]);
		g.fillRect(0, 0, Screen.width, cy);
		for (; x < Screen.width && backgroundImage != null; x += backgroundImage.getWidth())
			g.drawImage(backgroundImage, x, cy, Graphics.BOTTOM | Graphics.LEFT);

		final Sprite strip = spriteSets[1][16];
		final Sprite stripSide = spriteSets[1][15];
		final int stripY = Screen.height - strip.height;
		final int stripX = -strip.offsetX;
		int nameY = 20;
		int priceY = 20;
		final Sprite picture = spriteSets[1][0];
		// The picture's anchor is half its height above the strip. If layer 10 would then reach
		// above the top, the anchor moves down by that amount.
		cy = Screen.height - spriteSets[1][16].height - (picture.height >> 1);
		if (cy + spriteSets[1][10].offsetY < 0) {
			cy -= spriteSets[1][10].offsetY;
		}
		boolean framed = false;
		// A picture narrower than the screen gets a plain fill and, further down, side bands and a
		// frame.
		if (picture.width < Screen.width) { //draw background
			g.setColor(8943719);
			g.fillRect(0, 0, Screen.width, Screen.height);
			framed = true;
		}
		picture.drawFrame(g, cx, cy, 0);

		// Layer 1 plays once after a purchase: it is drawn only while weaponChanged is set, and
		// reaching its last frame clears the flag.
		if (bgFrame == spriteSets[1][1].frames.length - 1) {
			bgFrame = 0;
			weaponChanged = false;
		}
		if (weaponChanged) {
			bgFrame = spriteSets[1][1].drawFrame(g, cx, cy, bgFrame);
		}
		bgFrame2 = spriteSets[1][2].drawFrame(g, cx, cy, bgFrame2);
		// Each layer shows when its weapon is owned or is the one selected, so the shop previews
		// the choice; armor 7 replaces armor 6.
		if (weaponOwned[2] || weaponIndex == 2)
			spriteSets[1][3].drawFrame(g, cx, cy, 0);
		if (weaponOwned[3] || weaponIndex == 3)
			spriteSets[1][4].drawFrame(g, cx, cy, 0);
		if (weaponOwned[8] || weaponIndex == 8)
			spriteSets[1][5].drawFrame(g, cx, cy, 0);
		spriteSets[1][10].drawFrame(g, cx, cy, 0);

		if (weaponOwned[7] || weaponIndex == 7)
			spriteSets[1][12].drawFrame(g, cx, cy, 0);
		else if (weaponOwned[6] || weaponIndex == 6)
			spriteSets[1][11].drawFrame(g, cx, cy, 0);

		// Cannon layers: the selected cannon is previewed; otherwise the owned one shows, or, with
		// neither, the plain layer 7.
		if (weaponIndex == 0) {
			spriteSets[1][7].drawFrame(g, cx, cy, 0);
			spriteSets[1][8].drawFrame(g, cx, cy, 0);
		} else if (weaponIndex == 1) {
			spriteSets[1][6].drawFrame(g, cx, cy, 0);
		} else {
			if (weaponOwned[0]) {
				spriteSets[1][7].drawFrame(g, cx, cy, 0);
				spriteSets[1][8].drawFrame(g, cx, cy, 0);
			} else if (weaponOwned[1]) {
				spriteSets[1][6].drawFrame(g, cx, cy, 0);
			} else {
				spriteSets[1][7].drawFrame(g, cx, cy, 0);
			}
		}

		// Missile layers follow the selection, and an owned missile is hidden while the other one
		// is previewed.
		if (weaponOwned[4] && weaponIndex != 5 || weaponIndex == 4)
			spriteSets[1][13].drawFrame(g, cx, cy, 0);
		if (weaponOwned[5] && weaponIndex != 4 || weaponIndex == 5)
			spriteSets[1][14].drawFrame(g, cx, cy, 0);

		if (weaponOwned[2] || weaponIndex == 2)
			spriteSets[1][9].drawFrame(g, cx, cy, 0);
		if (framed) {
			// frame around the centered shop picture
			int margin = picture.width >> 4;
			int thickness = picture.width >> 3;
			int right = cx + picture.offsetX + picture.width - margin;
			int bottom = cy + picture.offsetY + picture.height;
			int left = Screen.width - right;
			int top = cy + picture.offsetY + margin;
			g.setColor(8943719);
			g.fillRect(0, 0, left, Screen.height);
			g.fillRect(right, 0, Screen.width - right, Screen.height);
			g.setColor(5066061);
			g.fillRect(left - thickness, top - thickness, right - left + (thickness << 1), thickness);
			g.fillRect(left - thickness, top, thickness, bottom - top);
			g.fillRect(right, top, thickness, bottom - top);
		}

		hudBaseX = 0;
		if (strip.width < Screen.width) {
			drawGroundStrip(g, stripY, strip, stripSide);
		}
		int inset = hudBaseX;
		strip.drawAt(g, inset + stripX, stripY);
		int tyo = 0;
		// A 60 px strip with 10 px lines gets its text 3 px lower.
		if (spriteSets[1][16].height == 60 && fontNormal.lineHeight() == 10) {
			tyo = 3;
		}
		g.setColor(16436607);
		// With the fallback font, the score moves to the top-left corner and the name and price
		// rows move to 9 px.
		if (!fontNormal.fallback) {
			fontNormal.drawText(g, GameLib.getString("SCORE"), inset + 141, stripY + 8 + tyo, Graphics.RIGHT | Graphics.TOP);
			fontNormal.drawText(g, String.valueOf(score), inset + 161, stripY + 8 + tyo, Graphics.LEFT | Graphics.TOP);
		} else {
			fontNormal.drawText(g, String.valueOf(score), 2, 1, Graphics.LEFT | Graphics.TOP);
			nameY = 9;
			priceY = 9;
		}
		fontNormal.drawText(g, Integer.toString(buyPrices[weaponIndex]), inset + 161, stripY + priceY + tyo, Graphics.LEFT | Graphics.TOP);
		String weaponName = "";
		switch (weaponIndex) {
		case 0: weaponName = "DCANON"; break;
		case 1: weaponName = "DCANON45"; break;
		case 2: weaponName = "EBOMBS"; break;
		case 3: weaponName = "EFUEL"; break;
		case 4: weaponName = "MISS"; break;
		case 5: weaponName = "SGMISS"; break;
		case 6: weaponName = "ARMOR1"; break;
		case 7: weaponName = "ARMOR2"; break;
		case 8: weaponName = "SBOMB"; break;
		}
		// The name marquee starts right of the left soft-key icon, or 15 px into the strip when
		// the strip is inset further, and ends where the score label ends.
		int tx = 2 + spriteSets[4][18].width;
		if (inset > tx) tx = inset + 15;
		drawScrollingText(g, GameLib.getString(weaponName), 0, fontNormal, tx, stripY + nameY + tyo, inset + 141 - tx);
		spriteSets[4][18].drawAt(g, 2, Screen.height - spriteSets[4][18].height);
		spriteSets[4][19].drawAt(g, Screen.width - spriteSets[4][19].width, Screen.height - spriteSets[4][19].height);
	}

	/**
	 * Switches playMode. Every key flag and firing are cleared first, so a press from the previous
	 * mode does not act in the new one.
	 */
	public static final void setPlayMode(int stateID) {
		GameLib.missilePressed = false;
		GameLib.bombPressed = false;
		GameLib.okPressed = false;
		GameLib.selectPressed = false;
		GameLib.downPressed = false;
		GameLib.fireA = false;
		GameLib.upPressed = false;
		GameLib.rightPressed = false;
		GameLib.leftPressed = false;
		GameLib.confirmed = false;
		firing = false;
		playMode = stateID;
		switch (playMode) {
			case 0:
				turretSprite2 = null;
				turretSprite = null;
				turretFrame = -1;
				playerSprite = spriteSets[0][61];
				playerFrame = -1;
				shotsLeft = 1;
				fireCooldown = 16;
				if (playerVariant == 1)
					fireCooldown = 10;
				missileCooldown = 0;
				bombCooldown = 0;
				// Armor is 8, 12 with armor 6, and 14 with armor 7; fuel is 1800 ticks, or 3600
				// with weapon 3.
				armor = 8;
				if (weaponOwned[6]) armor = 12;
				if (weaponOwned[7]) armor = 14;
				armorShown = armor;
				fuelTimer = 30 * 60 * (weaponOwned[3] ? 2 : 1); //30 = fps

				// Start height: column 0 is scanned for the first solid row (page 2) or the first
				// open row (page 3), and y is set to half that height, since << 15 halves a 16.16
				// value. Example: page 2, row 8, groundY 20 gives (192 - 20) / 2 = 86 px.
				for (int i = 0; i < levelHeight; i++) {
					short cell = tileFlags[i * levelWidth];
					if (groundType == 2) {
						if ((cell & 0x4000) != 0) {
							cameraPos.set(0, (i * 24 - groundY) << 15);
							break;
						}
					} else {
						if ((cell & 0x4000) == 0) {
							cameraPos.set(0, ((levelHeight - i) * 24) << 15);
							break;
						}
					}
				}

				// 10 bombs, or 20 with weapon 2, and 10 missiles if either missile is owned.
				bombCount = 10 * (weaponOwned[2] ? 2 : 1);
				missileCount = !weaponOwned[4] && !weaponOwned[5] ? 0 : 10;
				superBombOwned = weaponOwned[5];
				int barW = spriteSets[0][127].width;
				fuelStep = fuelTimer / barW;
				fuelLeft = fuelTimer;

				fuelBarWidth = barW;
				needsRedraw = true;

				barW = spriteSets[0][128].width;
				// Armor bar pixels per point: a 56 px bar and armor 8 give 7.
				armorStep = barW / armor;
				armorShownValue = armor;
				armorBarWidth = barW;
				needsRedraw = true;
				return;

			// Crash: the position moves to the body's bottom centre before the sprite switches to
			// explosion 23, and a bomb-kind hit (26) over the old box reaches nearby actors.
			case 1: {
				soundPlayer.stopAll();
				if (soundPlayer.play(SND_BOOM, 1) == -1)
					soundPlayer.play(SND_BOMB, 1);

				playerFrame = -1;
				cameraPos.x += playerSprite.offsetX + (playerSprite.width >> 1) << 16;
				cameraPos.y += playerSprite.offsetY + playerSprite.height << 16;
				final int px = cameraPos.x + (playerSprite.offsetX << 16);
				final int py = cameraPos.y + (playerSprite.offsetY << 16);
				final int pw = playerSprite.width;
				final int ph = playerSprite.height;
				shakeIndex = 0;
				playerSprite = spriteSets[0][23];
				notifyActorHits(px, py, pw, ph, true, 26, null);
				SoundPlayer.delay(1000);

				return;
			}

			// Fuel ran out: armor drops to 0 and the falling sprite 64 is used, while
			// updateGameplay keeps moving the player down.
			case 2:
				armor = 0;
				playerFrame = -1;
				playerSprite = spriteSets[0][64];
				return;
			case 4:
				scoreToSave = score;
				// Points from the lost level are dropped, while scoreToSave keeps the full total.
				score = scoreAtLevelStart;
				break;
		}
	}

	/**
	 * Leaves the current state, freeing what it loaded, then enters the new state. States 1, 2 and
	 * 6 load with screenState at -1 and set it back when done. showProgress is on during the
	 * switch and off after it.
	 */
	public static final void changeState(int state) {
		previousScreenState = screenState;
		screenState = -1;
		progressWidth = 0;
		showProgress = true;

		switch (previousScreenState) {
			// Leaving the menu frees its images and pages 4 and 5. The title image is kept when
			// going to name entry, which draws it.
			case 1: {
				if (state != 9) MenuScreen.titleImage = null;
				MenuScreen.nameImage = null;
				MenuScreen.menuLogo = null;
				logoImage = null;
				unloadPage(4);
				unloadPage(5);
				MenuScreen.menuSprites = null;
				GameLib.collect();
			}
			break;
			// Leaving play frees page 0 and the background; entering play, or resetLevel, loads
			// them again.
			case 2: {
				unloadPage(0);
				backgroundImage = null;

				GameLib.collect();
			}
			break;
			// Leaving the level-end and game-over screens frees their images, texts and page 4.
			case 3:
			case 4:
			case 5: {
				showProgress = false;

				unloadPage(4);
				endImage = null;
				victoryFont = null;
				endSubText = null;
				endText = null;

				GameLib.collect();
			}
			break;

			// Leaving the shop frees its pages and background and resets the weapon animation.
			case 6:
			{
				weaponChanged = false;
				unloadPage(1);
				unloadPage(4);
				bgFrame2 = 0;
				bgFrame = 0;

				backgroundImage = null;
				GameLib.collect();
			}
			break;

			case 8:
				textLines = null;
				showProgress = false;
				unloadPage(4);
				GameLib.collect();
				break;
			case 9:
				showProgress = false;
				// The menu reuses the title image, and loadTitleImage does not reload it while it
				// is set.
				if (state != 1) {
					MenuScreen.titleImage = null;
					GameLib.collect();
				}
				break;
			// Leaving the splash frees its logo and page 6.
			case 10: {
				logoImage = null;
				unloadPage(6);
				GameLib.collect();
			}
			break;

		}
		GameLib.present();

		firing = false;
		screenState = state;

		switch (screenState) {
			case 0:
				barWidth = Screen.width - 20;
				barHeight = 10;
				barY = Screen.height - barHeight - 20;
				barX = Screen.width - barWidth >> 1;
				loadMax = 10;
				loadProgress = -1;
				break;

			// Menu: the title image, name image, small logo and pages 5 and 4 load on demand, and
			// music is marked to start.
			case 1: {
				final int prevState = screenState;
				screenState = -1;

				setLoadProgress(0);
				loadTitleImage();
				setLoadProgress(20);
				MenuScreen.nameImage = GameLib.loadImage("/name");
				setLoadProgress(40);

				if (MenuScreen.menuLogo == null) {
					MenuScreen.menuLogo = GameLib.loadImage("/logosmall");
					setLoadProgress(60);
				}

				if (spriteSets[5] == null) {
					loadPage(5, null);
					setLoadProgress(80);
				}
				MenuScreen.menuSprites = spriteSets[5];
				if (spriteSets[4] == null) {
					loadPage(4, null);
				}

				setLoadProgress(100);
				showProgress = false;
				GameLib.present();

				screenState = prevState;
				musicPending = true;
			}
			break;

			// Play: page 0 and the background are loaded if missing; the level itself is not
			// loaded here.
			case 2:
			{
				soundPlayer.stopAll();
				int progress = 0;
				final int prevState = screenState;
				screenState = -1;

				setLoadProgress(0);

				soundPlayer.stopAll();
				needsRedraw = true;
				progress += 5;
				setLoadProgress(5);
				if (spriteSets[0] == null) {
					loadPage(0, null);
					progress += 25;
				}
				progress += 10;
				setLoadProgress(progress);

				if (backgroundImage == null)
					loadBackground();

				setLoadProgress(100);
				showProgress = false;
				GameLib.present();

				screenState = prevState;
				GameLib.frameStart = System.currentTimeMillis();
			}
			break;

			// Level won: the grid, spawn list and ground pages are freed.
			case 3:
			{ //level won
				scoreAtLevelStart = score;
				stateStartTime = System.currentTimeMillis();
				soundPlayer.stopAll();

				tileFlags = null;
				spawnList = null;
				unloadPage(2);
				unloadPage(3);
				GameLib.collect();
				soundPlayer.play(SND_LEVEL_COMPLETE, 1);

				endImage = GameLib.loadImage("/victory");
				endText = GameLib.getString("LCMPLT");

				// The level number, counted from 1, goes after the first word. Example: "Level
				// complete" with levelNumber 0 gives "Level 1 complete".
				int firstSpace = endText.indexOf(" ");
				if (firstSpace != -1) {
					String fullText = endText;
					endText = fullText.substring(0, firstSpace);
					endText = (endText + " " + (levelNumber + 1) + " ") + (fullText.substring(
							firstSpace + 1, fullText.length()));
				}
				GameLib.present();
			}
			break;

			case 4:
			{ //level lost
				// Level failed: setPlayMode(4) saves scoreToSave and rolls the score back, and the
				// game-over tune stands in for a missing lose sound.
				setPlayMode(4);
				stateStartTime = System.currentTimeMillis();
				soundPlayer.stopAll();
				GameLib.collect();

				if (soundPlayer.play(SND_LEVEL_LOSE, 1) == -1) soundPlayer.play(SND_GAME_OVER, -1);

				endImage = GameLib.loadImage("/failed");
				GameLib.present();
			}
			break;

			// Game-over text with endState 2 and key CONT; page 4 supplies the soft-key icons.
			case 5:
			{
				stateStartTime = System.currentTimeMillis();
				soundPlayer.stopAll();

				soundPlayer.play(SND_GAME_OVER, -1);
				endImage = GameLib.loadImage("/gameover");
				textScroll = 0;
				textLines = null;
				endState = 2;
				endMessageKey = "CONT";
				if (spriteSets[4] == null)
					loadPage(4, null);
				GameLib.present();
			}
			break;

			// Shop: page 0 is freed before pages 1 and 4 and the shop background load.
			case 6: { //weapon shop
				int prevState = screenState;
				screenState = -1;

				setLoadProgress(0);
				weaponIndex = 0;

				unloadPage(0);
				GameLib.collect();
				setLoadProgress(10);

				loadPage(1, null);
				setLoadProgress(30);
				loadPage(4, null);
				setLoadProgress(60);

				backgroundImage = GameLib.loadPalettedImage("/back0.png", "/back0.pal");
				setLoadProgress(90);

				// Starts at the first weapon not owned.
				weaponIndex = 0;
				while (weaponOwned[weaponIndex]) {
					weaponIndex++;
					if (weaponIndex == 9) weaponIndex = 0;
				}
				setLoadProgress(100);
				showProgress = false;
				GameLib.present();

				screenState = prevState;
			}
			break;

			// Game won: levelSaved keeps the level reached, and levelNumber returns to 0 for a new
			// game.
			case 7: //out
				endingPhase = 0;
				levelSaved = levelNumber;
				levelNumber = 0;
				MenuScreen.begin(0);
				stateStartTime = System.currentTimeMillis();
				soundPlayer.stopAll();
				GameLib.collect();

				if (soundPlayer.play(SND_WIN_GAME, -1) == -1) soundPlayer.play(SND_INTRO, -1);

				endImage = GameLib.loadImage("/victory");
				endText = GameLib.getString("VICTORY");

				// A separate font for the victory text, with fallback colours if its glyphs are
				// missing.
				victoryFont = new FontSet();
				victoryFont.load("/textfonts/2/");
				if (victoryFont.glyphs[0] == null) {
					victoryFont.fallback = true; //fallback fonts
					victoryFont.textColor = 13421568;
					victoryFont.shadowColor = 3149840;
				}

				GameLib.present();
				break;

			// The text screen reloads the title image, except for the shop offer, which draws the
			// shop instead.
			case 8: //text screen
				textScroll = 0;
				textLines = null;
				if (endState != 7) loadTitleImage();

				if (spriteSets[4] == null) {
					loadPage(4, null);
				}

				GameLib.present();
				break;

			case 9: //get name
				nameScreenRedraw = true;
				TextInput.active = true;
				titleText = GameLib.getString("ENAME") + ":";
				loadTitleImage();
				// The name field is built once and keeps its text across visits. Spacing starts at
				// 10, less 2 on screens under 200 px and 2 less again for a fallback or wide font:
				// 6 on a 176 px screen with the fallback font.
				if (textEntry == null) {
					int tx = (Screen.width >> 3);
					int ty = (Screen.height >> 3);
					int offs = 10;
					if (Screen.width < 200) offs -= 2;
					if (fontNormal.fallback || fontNormal.textWidth("W") > 12) offs -= 2;
					textEntry = new TextInput(FontSet.getDefault(), offs, tx, ty, Screen.width - (tx << 1), Screen.height - (ty << 1));
					textEntry.text = playerName;
				}
				if (spriteSets[4] == null) {
					loadPage(4, null);
				}

				GameLib.present();
				break;

		}
		showProgress = false;
	}

	/**
	 * Opens the menu with the given id and fills its items.
	 *
	 * @param menu the menu to show
	 */
	private static void openMenu(int menu) {
		// previousMenuState lets the back action return to the menu that opened this one.
		previousMenuState = menuState;
		menuState = menu;
		MenuScreen.firstVisible = 0;
		MenuScreen.selectedIndex = 0;
		MenuScreen.actionPending = false;
		MenuScreen.nextScreen = 0;
		switch (menuState) {
			case 0: {
				int index = 0;
				mainMenuItems = null;
				MenuScreen.clearItems();
				menuOffset = 0;

				//no resume entry before the first game
				if (!gamePaused && levelNumber == 0 && MenuScreen.selectedIndex == 0) {
					int rows = 6;
					if (wapEnabled) rows++;
					mainMenuItems = new String[rows];
					menuOffset = 1;
				} else {
					int rows = 7;
					if (wapEnabled) rows++;
					mainMenuItems = new String[rows];
					mainMenuItems[index++] = GameLib.getString("RESUME");
				}

				mainMenuItems[index++] = GameLib.getString("NGAME");
				mainMenuItems[index++] = GameLib.getString("OPTIONS");
				mainMenuItems[index++] = GameLib.getString("HS");
				mainMenuItems[index++] = GameLib.getString("HELP");
				if (wapEnabled) mainMenuItems[index++] = GameLib.getString("WAP");
				mainMenuItems[index++] = GameLib.getString("ABOUT");
				mainMenuItems[index] = GameLib.getString("EXIT");

				// Without a name image and with room to spare, the menu is centred vertically.
				// Example: 320 px and 7 rows of 20 px items with 4 px padding give (320 - 168) / 2
				// = 76.
				if (MenuScreen.nameImage == null && MenuScreen.visibleCount > mainMenuItems.length && spriteSets[5] != null) {
					int scroll = (spriteSets[5][0].height - fontSmall.lineHeight()) >> 1;
					MenuScreen.menuY = (Screen.height
							- (mainMenuItems.length * (MenuScreen.itemHeight + scroll))) >> 1;
				}
				MenuScreen.setItems(mainMenuItems);
				MenuScreen.items = mainMenuItems;
				int lastVisible = MenuScreen.firstVisible + MenuScreen.visibleCount - 1;
				if (lastVisible < MenuScreen.selectedIndex) {
					MenuScreen.firstVisible++;
				}
			}
			break;
			case 1: {
				// The option-label array is sized once and refilled from the current settings each
				// time.
				if (soundMenuItems == null) {
					int rows = 3;
					if (vibrateEnabled) rows++;
					if (settingsEnabled) rows++;
					soundMenuItems = new String[rows];
				}

				int index = 0;
				if (SoundPlayer.soundOn) {
					soundMenuItems[index++] = GameLib.getString("SON");
				} else {
					soundMenuItems[index++] = GameLib.getString("SOFF");
				}
				if (vibrateEnabled) {
					if (SoundPlayer.vibrateOn) {
						soundMenuItems[index++] = GameLib.getString("VON");
					} else {
						soundMenuItems[index++] = GameLib.getString("VOFF");
					}
				}
				if (autoFire)
					soundMenuItems[index++] = GameLib.getString("AFON");
				else
					soundMenuItems[index++] = GameLib.getString("AFOFF");

				if (settingsEnabled) {
					soundMenuItems[index++] = GameLib.getString("SET_CTR");
				}

				soundMenuItems[index] = GameLib.getString("BACK");

				// setItems gets every label either toggle can show, while items holds the labels
				// in effect.
				MenuScreen.setItems(new String[] {
						GameLib.getString("SON"), GameLib.getString("SOFF"),
						vibrateEnabled ? GameLib.getString("VON") : "",
						vibrateEnabled ? GameLib.getString("VOFF") : "",
						GameLib.getString("AFON"), GameLib.getString("AFOFF"),
						GameLib.getString("BACK"), settingsEnabled ? GameLib.getString("SET_CTR") : ""});
				MenuScreen.items = soundMenuItems;
			}
			break;

			case 2: {
				MenuScreen.nextScreen = 1;
				MenuScreen.helpSprites = spriteSets[4];
				// High-score menu: the download row exists only when an SMS route exists.
				if (helpMenuItems == null) {
					int rows = 3;
					if (freeSmsAllowed || smsPurchaseScreen != null) rows++;
					helpMenuItems = new String[rows];
				}
				int index = 0;
				helpMenuItems[index++] = GameLib.getString("SHOW");
				helpMenuItems[index++] = GameLib.getString("RESET");

				if (freeSmsAllowed || smsPurchaseScreen != null)
					helpMenuItems[index++] = GameLib.getString("DWNLD");

				helpMenuItems[index] = GameLib.getString("BACK");

				// maxItemWidth takes the widest saved name, at least 1; a failure to list names
				// leaves 1.
				MenuScreen.maxItemWidth = 1;

				try {
					String[] names = ScoreStore.listNames();
					int width;
					for (int i2 = 0; i2 < names.length; i2++) {
						if (names[i2] == null) continue;
						width = fontSmall.textWidth(names[i2]);
						if (width > MenuScreen.maxItemWidth) MenuScreen.maxItemWidth = width;
					}
				} catch (Exception ex) { }

				MenuScreen.setItems(helpMenuItems);
				MenuScreen.items = helpMenuItems;
			}
			break;

			case 3:
				MenuScreen.nextScreen = 2;
				MenuScreen.helpSprites = spriteSets[4];
				MenuScreen.setHelpText("HELP_TXT");
				break;

			case 4:
				MenuScreen.nextScreen = 6;
				MenuScreen.helpSprites = spriteSets[4];
				MenuScreen.setHelpText("ABOUT_TXT");
				break;
			// Controls: nine labels, CTRL0 to CTRL8.
			case 5: { //controls
				MenuScreen.items = new String[9];
				for (int i2 = 0; i2 < MenuScreen.items.length; i2++) {
					MenuScreen.items[i2] = GameLib.getString("CTRL" + i2);
				}
				MenuScreen.controlIndex = 0;
				GameLib.confirmed = false;
				MenuScreen.nextScreen = 8;
			}
			break;
		}
	}

	/**
	 * Takes a free actor (state 2) from a pool, scanning from the top, marks it live and sets its
	 * anim. Returns null when every entry is in use.
	 */
	public final static Actor spawnActor(boolean enemy, int familyID) {
		Actor sm = null;
		if (enemy) {
			for (int i = enemyObjects.length - 1; i >= 0; i--) {
				if (enemyObjects[i].state == 2) {
					sm = enemyObjects[i];
					sm.state = 0;
					sm.setAnim(familyID);
					break;
				}
			}
		} else {
			for (int i = effectObjects.length - 1; i >= 0; i--) {
				if (effectObjects[i].state == 2) {
					sm = effectObjects[i];
					sm.state = 0;
					sm.setAnim(familyID);
					break;
				}
			}
		}
		return sm;
	}

	/**
	 * True when the boxes overlap by at least one pixel; boxes that only touch do not. Example: a
	 * at x 0 with width 10 and b at x 10 do not overlap.
	 */
	public final static boolean rectsOverlap(int ax, int ay, int bx, int by,
			int aw, int ah, int bw, int bh) {

		if (bx < ax + aw && ax < bx + bw) {
			if (by < ay + ah && ay < by + bh) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives 0 to range - 1 by folding the sign of the remainder; range must be positive. Example:
	 * -7 % 5 is -2, giving 2.
	 */
	public final static int randomInt(int range) {
		int rd = GameLib.random.nextInt() % range;
		if (rd < 0) rd = -rd;
		return rd;
	}

	/**
	 * Pause
	 */
	public static final void pauseGame() {
		// Only during play: updateGame turns the request into the pause menu after 200 ms. Sound
		// stops in any state.
		if (screenState == 2) { //we are in game only, not splash
			gamePaused = true;
			pauseRequested = true;
			pauseStart = System.currentTimeMillis();
		}
		try {
			soundPlayer.stopAll();
			musicPending = true;
		} catch (Throwable ignore) {}
	}

	public static void stopGame() {
		score = scoreAtLevelStart; //restore score to prev level
		MenuScreen.begin(0);
		// Releases the sound player and ends the main loop.
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}

		GameLib.running = false;
	}

	/**
	 * Fills the screen with color and puts the image bottom-centred.
	 */
	public static void drawFillBackground(Graphics g, final int color, Image image) {
		g.setColor(color);
		g.fillRect(0, 0, Screen.width, Screen.height);
		if (image != null)
			g.drawImage(image, Screen.width >> 1, Screen.height, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private static void resetScores() {
		levelNumber = 0;
		score = 0;
		clearWeapons();
	}

	private static void clearWeapons() {
		playerVariant = -1;
		for (int i = 0; i < 9; i++) weaponOwned[i] = false;
	}

	/**
	 * Nulls every entry before the arrays, so nothing of the page stays referenced, and clearing
	 * tileSetRefs lets loadPage load the page again. With -1 it only collects.
	 */
	private static void unloadPage(int pageNr) {
		if (pageNr != -1) {
			if (spriteSets[pageNr] != null) {
				for (int i = 0; i < spriteSets[pageNr].length; i++)
					spriteSets[pageNr][i] = null;
			}
			spriteSets[pageNr] = null;

			if (tileSets[pageNr] != null) {
				for (int i = 0; i < tileSets[pageNr].length; i++)
					tileSets[pageNr][i] = null;
			}
			tileSets[pageNr] = null;
			if (tileSetRefs[pageNr] != null) {
				tileSetRefs[pageNr] = null;
			}
		}
		GameLib.collect();
	}

	/**
	 * Frees every pooled actor; level actors in activeObjects are not touched.
	 */
	public static void resetActors() {
		if (enemyObjects != null) {
			for (int i = enemyObjects.length - 1; i >= 0; i--) {
				if (enemyObjects[i] != null)
					enemyObjects[i].state = 2;
			}
		}
		if (effectObjects != null) {
			for (int i = effectObjects.length - 1; i >= 0; i--) {
				if (effectObjects[i] != null)
					effectObjects[i].state = 2;
			}
		}
	}

	/**
	 * Hits live level actors, except families 20 and 21, whose box overlaps the given area (x and
	 * y in 16.16, size in pixels). Each hit actor and the given actor, if any, collide with each
	 * other. A non-bomb kind stops at the first hit.
	 */
	public static void notifyActorHits(int x, int y, int width, int height, boolean widened, int kind, Actor actor) {
		int restarted = 0;

		for (int i = 0; i < activeCount; i++) {
			Actor f = activeObjects[i];
			if (f != null && f.state == 0 && f.familyID != 21 && f.familyID != 20) {
				int fx = (f.position.x >> 16) + f.sprite.offsetX;
				int fy = (f.position.y >> 16) + f.sprite.offsetY;
				int margin = 0;
				if (widened) margin = 24;
				if (rectsOverlap(fx, fy, (x >> 16) - margin, (y >> 16) - margin, f.sprite.width, f.sprite.height,
						width + (margin << 1), height + (margin << 1))) {
					// A bomb restarts the scan once from index 0 (i = -1 before the loop
					// increment) with widened set. The second pass then tests every actor against
					// the area widened by 24 pixels on each side. restarted prevents a second
					// restart.
					if (kind == 26 /*bomb*/) {
						// first hit restarts the scan with a widened blast area
						if (restarted == 0) {
							restarted = 1;
							i = -1;
						}
						shakeIndex = 0;
						widened = true;
					}
					f.collide(actor);
					if (actor != null)
						actor.collide(f);
					if (kind != 26 /*bomb*/) return;
				}
			}
		}
	}

	/**
	 * Vertical speed for a shot: moving right it is x - 7077888 + offset, moving left its
	 * negative, and neutral leaves y unchanged. Example: x 11796480 and offset 0 moving right give
	 * 4718592.
	 */
	private static int computeTurretAim(int x, int y, int offset) {
		int aim = y;
		if (currentDir == 5) aim = x - 7077888 + offset;
		else if (currentDir == 6)
			aim = -(x - 7077888 + offset);
		return aim;
	}

	/**
	 * Marquee state per slot offset: 0 start; 1 hold for one second; 2 shift one character every
	 * 100 ms until the rest fits; 3 hold for 1.5 seconds; 4 shift back every 100 ms to offset 0,
	 * then hold again. Callers reset textScrollState to 0 when the text changes. Text that fits is
	 * drawn right-aligned at x + width. The caller's clip is restored afterwards.
	 */
	private static void drawScrollingText(Graphics g, String text, int offset, FontSet font, int x, int y, int width) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, width, font.lineHeight());
		int align = Graphics.TOP | Graphics.LEFT;
		if (font.textWidth(text) > width) {
			if (textScrollState[offset] == 0) {
				textScrollOffset[offset] = 0;
				textScrollState[offset] = 1; //toRight state entry
				textScrollTick[offset] = 0;
				textScrollStart[offset] = System.currentTimeMillis();
			} else if (textScrollState[offset] == 1) { //toRight state
				if (System.currentTimeMillis() - textScrollStart[offset] > 1000)
					textScrollState[offset] = 2;
			} else if (textScrollState[offset] == 2) {
				if (System.currentTimeMillis() - textScrollTick[offset] > 100) {
					textScrollOffset[offset]++;
					textScrollTick[offset] = System.currentTimeMillis();
				}
				// Dropping the first offset characters scrolls the text left by whole characters,
				// and the state moves on once the rest fits.
				text = text.substring(textScrollOffset[offset]);
				if (font.textWidth(text) < width) {
					textScrollState[offset] = 3;
					textScrollStart[offset] = System.currentTimeMillis();
				}
			} else if (textScrollState[offset] == 3) {
				text = text.substring(textScrollOffset[offset]);
				if (System.currentTimeMillis() - textScrollStart[offset] > 1500) {
					if (textScrollOffset[offset] == 0) {
						textScrollState[offset] = 2;
					} else {
						textScrollState[offset] = 4;
					}
				}
			} else if (textScrollState[offset] == 4) {
				if (System.currentTimeMillis() - textScrollTick[offset] > 100) {
					textScrollOffset[offset]--;
					textScrollTick[offset] = System.currentTimeMillis();
				}
				text = text.substring(textScrollOffset[offset]);
				if (textScrollOffset[offset] == 0) {
					textScrollState[offset] = 3;
					textScrollStart[offset] = System.currentTimeMillis();
				}
			}
		} else { //text fits: right aligned
			x += width;
			align = Graphics.TOP | Graphics.RIGHT;
		}
		font.drawText(g, text, x, y, align);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Centres strip and fills the margins on both sides with side. The margin is rounded up:
	 * width 240 and strip 177 give 63 >> 1 = 31, and the odd remainder adds one, making 32.
	 * Callers read hudBaseX after this call.
	 */
	private static void drawGroundStrip(Graphics g, int fy, Sprite strip, Sprite side) {
		hudBaseX = Screen.width - strip.width >> 1;
		hudBaseX += (Screen.width - strip.width) % 2;
		if (side != null)
			for (int i = 0; i < hudBaseX; i += side.width) {
				side.drawFrame(g, i - side.offsetX, fy, 0);
				side.drawFrame(g, Screen.width - i - side.offsetX - side.width, fy, 0);
			}
	}

	/**
	 * Loads the background named by themeTable for stageTheme and sets bgY so its bottom meets the
	 * top of the HUD strip, or to the strip top itself when the image is missing.
	 */
	private static void loadBackground() {
		backgroundImage = null;
		GameLib.collect();
		if (themeTable[stageTheme][2] >= 0)
			backgroundImage = GameLib.loadPalettedImage("/back" + themeTable[stageTheme][1] + ".png", "/back" + themeTable[stageTheme][2] + ".pal");
		else
			backgroundImage = GameLib.loadImage("/back" + themeTable[stageTheme][1]);
		setLoadProgress(80);
		int stripHeight = spriteSets[0][129].height;
		if (backgroundImage != null) {
			bgY = (Screen.height - backgroundImage.getHeight()) - stripHeight;
			// Vertical tiling: copies are drawn upward from the bottom into a screen-high image.
			// Example: a 320 px screen and a 100 px image give copies at 320, 220, 120, 20 and
			// -80, the first outside the image.
			if (themeTable[stageTheme][0] == 1) {
				// tile the image vertically over the whole screen
				Image tiled = Image.createImage(backgroundImage.getWidth(), Screen.height);
				Graphics g = tiled.getGraphics();
				final int h = -backgroundImage.getHeight();
				for (int i = tiled.getHeight(); i > h; i += h)
					g.drawImage(backgroundImage, 0, i, 0);
				backgroundImage = tiled;
				GameLib.collect();
				bgY = 0;
			} else {
				// A paletted image over 220 px tall, on a screen with room for two, gets a quarter
				// of its height added below in a solid colour chosen by palette, which moves the
				// image up by that much.
				if (themeTable[stageTheme][2] >= 0
						&& backgroundImage.getHeight() > 220
						&& (((Screen.height - stripHeight) / backgroundImage.getHeight()) >= 2)) {
					int pad = backgroundImage.getHeight() >> 2;
					Image padded = Image.createImage(backgroundImage.getWidth(),
							backgroundImage.getHeight() + pad);
					int padColor = themeTable[stageTheme][2] == 0 ? 15923190 : 13758954;
					Graphics g = padded.getGraphics();
					g.setColor(padColor);
					g.setClip(0, 0, padded.getWidth(), padded.getHeight());
					g.fillRect(0, 0, padded.getWidth(), padded.getHeight());
					g.drawImage(backgroundImage, 0, 0, 0);
					backgroundImage = padded;
					GameLib.collect();
					bgY = (Screen.height - backgroundImage.getHeight()) - stripHeight;
				}
			}
		} else bgY = (Screen.height - stripHeight);
	}

	/**
	 * Loads the title image only when none is held.
	 */
	private static void loadTitleImage() {
		if (MenuScreen.titleImage == null) {
			GameLib.collect();
			MenuScreen.titleImage = GameLib.loadImage("/back");
		}
	}

	/**
	 * nextInt % 48642 lies between -48641 and 48641, so adding 138693 gives 90052 to 187334,
	 * already positive.
	 */
	private static int randomSeed() {
		return Math.abs(new Random().nextInt() % (randMin - randMax) + randMax);
	}

	/**
	 * Surface size
	 */
	public static void setSize(int w, int h) {
		// A size that breaks the required orientation drops any pending size and shows the no-flip
		// screen.
		if ((orientation == 1 && w > h) || (orientation == 2 && w < h)) {
			pendingHeight = pendingWidth = -1;
			wrongOrientation = true;
			try {
				GameLib.canvas.flushScreen();
			} catch (Exception ex) {}
			return;
		}

		pendingWidth = w;
		pendingHeight = h;

		// The size applies at once on the splash or when GameLib.sizeLocked is off; otherwise
		// restoreScreen applies it on the next update.
		if (screenState == 10 || !GameLib.sizeLocked) {
			Screen.width = w;
			Screen.height = h;
		}

		wrongOrientation = false;
		noFlipImage = null;

		needsRedraw = true;
		MenuScreen.redraw = true;
		GameLib.pendingKeys = 0;

		GameLib.present();
	}

	/**
	 * Applies the pending size and rebuilds the screens for it; a size equal to the last one does
	 * nothing.
	 */
	private static void restoreScreen() {
		Screen.width = pendingWidth;
		Screen.height = pendingHeight;
		pendingHeight = pendingWidth = -1;
		if (lastWidth == Screen.width && lastHeight == Screen.height) return;

		resizing = true;
		GameLib.canvas.flushScreen();
		try {
			measureScreen();
			int state = screenState;
			int previous = previousScreenState;
			if (state != 10) {
				// In play, when paused, or on the level-end and shop screens, the level's grid and
				// spawn list are reloaded for the new size, and play then counts as paused.
				if (gamePaused || state == 2 || state == 3 || state == 4 ||
						state == 6) {
					if (state != 2) {
						changeState(2);
					}
					try {
						loadLevel(levelNumber);
						loadBackground();
					} catch (IOException e) {
					}

					if (state == 2)
						gamePaused = true;
				}
				// Every state passes through the menu so its layout is rebuilt. States other than
				// menu and play are then entered again, keeping the previous state and the typed
				// name.
				changeState(1);
				openMenu(0);
				MenuScreen.reset();
				backgroundImage = null;

				if (state != 1 && state != 2) {
					String name = null;
					if (state == 9 && textEntry != null) {
						name = textEntry.text;
						textEntry = null;
					}
					changeState(state);
					previousScreenState = previous;
					if (state == 9 && name != null)
						textEntry.text = name;
				}
			}
		} finally {
			resizing = false;
			lastWidth = Screen.width;
			lastHeight = Screen.height;
			GameLib.collect();
			MenuScreen.redraw = true;
			GameLib.frameStart = System.currentTimeMillis();
			GameLib.present();
		}
	}

	/**
	 * Cuts text into lines narrower than pixels in smallFont, breaking at any character rather
	 * than at spaces, and '\n' ends a line. A newline right after a line cut by width adds no
	 * empty line, while "ab\n\ncd" gives "ab", "" and "cd".
	 */
	private static String[] wrapText(final String text, final int pixels) {

		Vector buf = new Vector();
		if (text != null) {
			boolean paragraph = false;
			int length = text.length();
			int j = 0, i = 0;
			while (i < length) {
				do j++;
				while (j + i < length && smallFont.substringWidth(text, i, j + 1) < pixels);
				int ix = length - i > j ? i + j : length;
				String xs = text.substring(i, ix);
				int paraIndex = xs.indexOf('\n');
				if (paraIndex == -1) {
					paragraph = true;
					buf.addElement(xs);
				} else {
					// ix moves to just after the newline, so the next line starts there.
					ix = ix - (xs.length() - paraIndex) + 1;
					xs = xs.substring(0, paraIndex);
					if (paragraph && xs.length() == 0) {
						paragraph = false;
					} else {
						paragraph = false;
						buf.addElement(xs);
					}
				}
				i = ix;
				j = 0;
			}
		}
		String[] lines = new String[buf.size()];
		buf.copyInto(lines);
		return lines;
	}

	/**
	 * Loads buyCount from the first byte of record 1 in a store that is not created here; with no
	 * store or record it stays 0. Returns whether it equals tempindex.
	 */
	private static boolean readBuyCount(String recordStoreName, int tempindex) {
		boolean readBuyCountSuccess = false;
		byte[] records = new byte[1];
		try
		{
			//打开记录表,返回recordStore对象
			buyCount = 0;
			RecordStore recordStore = RecordStore.openRecordStore(
					recordStoreName, false);

			if (recordStore.getNumRecords() > 0) {
				recordStore.getRecord(1, records, 0);
				buyCount = records[0];
				System.out.println("buygame1=======" + buyCount);
				if (buyCount == tempindex)
					readBuyCountSuccess = true;
				else
					readBuyCountSuccess = false;
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		System.gc();
		return readBuyCountSuccess;
	}

	/**
	 * Stores buyCount1 + 1, creating the store and record if needed; the true result does not
	 * report failures.
	 */
	private static boolean saveBuyCount(String recordStoreName, byte buyCount1) {
		byte[] records = new byte[1];
		buyCount1++;
		try { //打开记录表,返回recordStore对象
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
			records[0] = (buyCount1);
			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, records, 0, records.length); //更新一条记录
			} else {
				recordStore.addRecord(records, 0, records.length); //添加一条记录
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.err.println("Exception caught while saving record");
			e.printStackTrace();
		}
		System.gc();
		return true;
	}

	/**
	 * Works like readBuyCount, but for buyCountStore.
	 */
	private static boolean readSmsCount(String recordStoreName, int tempindex) {
		boolean readBuyCountSuccess = false;
		byte[] records = new byte[1];
		try
		{
			//打开记录表,返回recordStore对象
			buyCountStore = 0;
			RecordStore recordStore = RecordStore.openRecordStore(
					recordStoreName, false);

			if (recordStore.getNumRecords() > 0) {
				recordStore.getRecord(1, records, 0);
				buyCountStore = records[0];
				System.out.println("buygame" + buyCountStore);
				if (buyCountStore == tempindex)
					readBuyCountSuccess = true;
				else
					readBuyCountSuccess = false;
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		System.gc();
		return readBuyCountSuccess;
	}

	/**
	 * Raises buyCountStore and stores it, creating the store if needed.
	 */
	private static boolean saveSmsCount(String recordStoreName) {
		byte[] records = new byte[1];
		buyCountStore++;
		try { //打开记录表,返回recordStore对象
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
			records[0] = (buyCountStore);
			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, records, 0, records.length); //更新一条记录
			} else {
				recordStore.addRecord(records, 0, records.length); //添加一条记录
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.err.println("Exception caught while saving record");
			e.printStackTrace();
		}
		System.gc();
		return true;
	}

	/**
	 * Record 1 of store "12" holds the message text, then its number, as UTF strings. An empty
	 * store leaves smsContent and smsNumber as they were.
	 */
	private static void readSavedText() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("12", true);

			if (recordStore.getNumRecords() == 0)
				return;

			byte[] data = recordStore.getRecord(1);
			DataInputStream dataInput = null;
			dataInput = new DataInputStream(new ByteArrayInputStream(data));
			smsContent = dataInput.readUTF();
			smsNumber = dataInput.readUTF();
			return;
		} catch (Exception e) {

		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Writes the text, then the number, in the order readSavedText reads them, adding or replacing
	 * record 1.
	 */
	private static void writeSavedText(String num, String content) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("12", true);

			ByteArrayOutputStream bais = null;
			DataOutputStream dos = null;
			bais = new ByteArrayOutputStream();
			dos = new DataOutputStream(bais);
			dos.writeUTF(content);
			dos.writeUTF(num);
			byte[] dat = bais.toByteArray();
			dos.close();
			dos = null;
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(dat, 0, dat.length);
			} else {
				recordStore.setRecord(1, dat, 0, dat.length);
			}

		} catch (Exception e) {

		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
}

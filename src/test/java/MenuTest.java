import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Menus, options, help, high scores, name entry and the records kept across starts. Each test
 * starts and ends in the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest {

	/** The URLs the game asked the phone to open (MicroEmulator reports them as messages). */
	static final StringBuffer urls = new StringBuffer();

	static {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				urls.append(text);
			}
		});
	}

	static void waitMenu(final int menu, final int mode) throws InterruptedException {
		waitFor("menu " + menu + " mode " + mode,
				() -> GameController.screenState == 1 && GameController.menuState == menu && MenuScreen.nextScreen == mode);
	}

	/** Moves down to the row showing key's text and chooses it. */
	static void choose(String key) throws InterruptedException {
		for (int i = 0; i < 9 && !GameLib.getString(key).equals(MenuScreen.items[MenuScreen.selectedIndex]); i++) {
			final int from = MenuScreen.selectedIndex;
			tap(DOWN);
			waitFor("the next row", () -> MenuScreen.selectedIndex != from);
		}
		tap(LEFT_SOFT);
	}

	static void waitOpened(final String url) throws InterruptedException {
		waitFor(url, () -> urls.toString().indexOf(url) >= 0);
		urls.setLength(0);
	}

	@Test
	public void a_mainMenuMoveChooseAndBack() throws Exception {
		tap(RIGHT_SOFT); // no sound
		waitMenu(0, 0);
		assertEquals(GameLib.getString("NGAME"), MenuScreen.items[0]);
		assertEquals(7, MenuScreen.items.length); // with WAP, without RESUME
		tap(UP);
		waitFor("up to wrap to the last row", () -> MenuScreen.selectedIndex == 6);
		choose("OPTIONS");
		waitMenu(1, 0);
		assertEquals(GameLib.getString("SOFF"), MenuScreen.items[0]);
		tap(RIGHT_SOFT);
		waitMenu(0, 0);
	}

	@Test
	public void b_optionsToggleAndRedefineControls() throws Exception {
		choose("OPTIONS");
		waitMenu(1, 0);
		tap(LEFT_SOFT);
		waitFor("sound on", () -> SoundPlayer.soundOn);
		assertEquals(GameLib.getString("SON"), MenuScreen.items[0]);
		tap(LEFT_SOFT);
		waitFor("sound off", () -> !SoundPlayer.soundOn);
		assertEquals(GameLib.getString("SOFF"), MenuScreen.items[0]);
		tap(DOWN);
		tap(FIRE);
		waitFor("vibration on", () -> SoundPlayer.vibrateOn);
		assertEquals(GameLib.getString("VON"), MenuScreen.items[1]);
		tap(DOWN);
		tap(FIRE);
		waitFor("auto fire off", () -> !GameController.autoFire);
		assertEquals(GameLib.getString("AFOFF"), MenuScreen.items[2]);
		tap(FIRE);
		waitFor("auto fire on", () -> GameController.autoFire);
		choose("SET_CTR");
		waitMenu(5, 8);
		// the nine controls in order; down and bomb change places
		int[] keys = {LEFT_SOFT, RIGHT_SOFT, '5', '6', '4', '2', '#', '8', '*'};
		for (int i = 0; i < 8; i++) {
			final int next = i + 1;
			tap(keys[i]);
			waitFor("CTRL" + next, () -> MenuScreen.controlIndex == next);
			assertEquals(GameLib.getString("CTRL" + next), MenuScreen.items[next]);
		}
		tap('*');
		waitMenu(1, 0);
		assertEquals('#', GameLib.keyCodes[6]);
		assertEquals('8', GameLib.keyCodes[7]);
		tap('#');
		waitFor("# to move down", () -> MenuScreen.selectedIndex == 1);
		GameLib.keyCodes[6] = '8';
		GameLib.keyCodes[7] = '#';
		// the BACK row (after the VP and SETC rows) goes back too, not to the controls
		choose("BACK");
		waitMenu(0, 0);
	}

	@Test
	public void c_helpAndAboutScroll() throws Exception {
		StringBuffer text = new StringBuffer("Help");
		for (int i = 0; i < 40; i++) text.append("|line " + i);
		GameLib.putString("HELP_TXT", text.toString());
		choose("HELP");
		waitMenu(3, 2);
		assertEquals(41, MenuScreen.textLines.length);
		assertEquals("Help", MenuScreen.textLines[0]);
		tap(DOWN);
		tap(DOWN);
		tap(UP);
		waitFor("scrolled by one", () -> MenuScreen.textScroll == 1);
		tap(RIGHT_SOFT);
		waitMenu(0, 0);
		choose("ABOUT");
		waitMenu(4, 6);
		assertEquals(GameLib.getString("ABOUT_TXT").substring(0, 8), MenuScreen.textLines[0].substring(0, 8));
		tap(UP);
		assertEquals("the top stays", 0, MenuScreen.textScroll);
		tap(RIGHT_SOFT);
		waitMenu(0, 0);
	}

	@Test
	public void d_highScoresTableResetDownload() throws Exception {
		GameController.playerName = "ACE";
		ScoreStore.save(700, 2);
		choose("HS");
		waitMenu(2, 1);
		assertEquals(4, MenuScreen.items.length); // SHOW, RESET, DWNLD, BACK
		tap(FIRE);
		waitMenu(2, 7);
		assertEquals("ACE", ScoreStore.listNames()[0]);
		tap(RIGHT_SOFT);
		waitMenu(2, 1);
		choose("RESET");
		waitFor("an empty table", () -> ScoreStore.listNames().length == 0);
		assertEquals(2, GameController.menuState);
		// with a score SMS set up (the JAD's SMSPSCR): the SMS text screen, whose back shows the table
		choose("DWNLD");
		waitFor("the score SMS text", () -> GameController.screenState == 8 && GameController.endState == 4);
		assertEquals("SMS_TEXT_SCR", GameController.endMessageKey);
		tap(RIGHT_SOFT);
		waitMenu(2, 7);
		tap(RIGHT_SOFT);
		waitMenu(2, 1);
		// without one, the free score page opens URLH when chosen
		GameController.smsPurchaseScreen = null;
		GameController.freeSmsAllowed = true;
		choose("DWNLD");
		waitMenu(2, 3);
		tap(LEFT_SOFT);
		waitOpened(GameLib.getString("URLH"));
		tap(RIGHT_SOFT);
		waitMenu(2, 1);
		tap(RIGHT_SOFT);
		waitMenu(0, 0);
	}

	@Test
	public void e_nameEntryAndRecordsKeptAcrossStarts() throws Exception {
		// the win screen: any key goes to name entry with the score
		GameController.score = 1200;
		GameController.levelSaved = 2;
		GameController.endText = "";
		GameController.stateStartTime = 0;
		GameController.screenState = 7;
		Thread.sleep(100);
		tap(FIRE);
		waitFor("name entry", () -> GameController.screenState == 9 && GameController.textEntry != null);
		Thread.sleep(100);
		TextInput input = GameController.textEntry;
		assertEquals("the key that left the win screen typed nothing", "ACE", input.text);
		tap(FIRE); // A
		waitFor("ACEA", () -> "ACEA".equals(input.text));
		tap(LEFT_SOFT);
		waitFor("cleared", () -> "".equals(input.text));
		tap(RIGHT_SOFT);
		Thread.sleep(200);
		assertEquals("an empty name is refused", 9, GameController.screenState);
		tap(FIRE); // A
		tap(RIGHT); // B
		tap(FIRE);
		tap(UP); // the top row wraps to the bottom of its column: 5
		tap(FIRE);
		tap(DOWN); // and back to the top: B
		tap(DOWN); // H
		tap(FIRE);
		waitFor("AB5H", () -> "AB5H".equals(input.text));
		tap(RIGHT_SOFT);
		// saved, then the free score page opens at once (set in test d: no score SMS)
		waitOpened(GameLib.getString("URLH"));
		assertEquals("AB5H", GameController.playerName);
		assertFalse(MenuScreen.autoShow);
		assertEquals(3, MenuScreen.nextScreen);
		// a new start reads the table and the name back from the record store
		ScoreStore.lastPlayerName = null;
		ScoreStore.count = 0;
		ScoreStore.open();
		ScoreStore.loadPlayerName();
		assertEquals("AB5H", ScoreStore.lastPlayerName);
		assertEquals("AB5H", ScoreStore.listNames()[0]);
		assertEquals(1200, ScoreStore.scores[0]);
		assertEquals(3, ScoreStore.levels[0]);
		tap(RIGHT_SOFT);
		waitMenu(2, 1);
		tap(RIGHT_SOFT);
		waitMenu(0, 0);
	}

	@Test
	public void f_scoreRules() throws Exception {
		ScoreStore.reset();
		assertFalse(ScoreStore.qualifies(0));
		assertTrue("an empty table takes any score", ScoreStore.qualifies(1));
		GameController.playerName = "P";
		for (int s = 1000; s <= 5000; s += 1000) ScoreStore.save(s, 1);
		assertFalse("a full table", ScoreStore.qualifies(1000));
		assertTrue(ScoreStore.qualifies(1001));
		ScoreStore.save(999, 1);
		ScoreStore.save(2500, 1);
		assertEquals(5, ScoreStore.listNames().length);
		assertArrayEquals(new int[] {5000, 4000, 3000, 2500, 2000}, ScoreStore.scores);
	}
}

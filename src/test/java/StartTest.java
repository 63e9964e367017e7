import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up, pause and screen size.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest {

	@Test
	public void a_soundQuestionYesOpensTheMenuWithSoundAfterLoading() throws Exception {
		assertEquals("the loading bar was filled", GameController.loadMax, GameController.loadProgress);
		assertFalse(SoundPlayer.soundOn);
		tap(LEFT_SOFT);
		waitForState(1);
		assertTrue(SoundPlayer.soundOn);
		assertEquals(0, GameController.menuState);
		assertEquals(GameLib.getString("NGAME"), MenuScreen.items[0]);

		// pause in play opens the menu with Resume, which goes on
		tap(FIRE);
		waitForState(2);
		tap(RIGHT_SOFT);
		waitForState(1);
		assertTrue(GameController.gamePaused);
		assertEquals(GameLib.getString("RESUME"), MenuScreen.items[0]);
		int cameraX = GameController.cameraX;
		tap(FIRE);
		waitForState(2);
		assertFalse(GameController.gamePaused);
		assertEquals("resume keeps the level where it was", cameraX, GameController.cameraX, 65536 * 30);

		// the phone pausing the MIDlet opens the same menu; New game then asks first
		GameLib.midlet.pauseApp();
		waitForState(1);
		assertTrue(GameController.gamePaused);
		tap(DOWN);
		tap(FIRE);
		waitForState(8);
		assertEquals("AGAME", GameController.endMessageKey);
		tap(LEFT_SOFT);
		waitForState(2);
		assertFalse(GameController.gamePaused);

		// a new size lays the screens out again; play goes to the paused menu
		GameLib.canvas.sizeChanged(320, 240);
		waitForState(1);
		assertEquals(320, Screen.width);
		assertEquals(320 / 24 + 1, GameController.screenTilesWide);
		assertTrue(GameController.gamePaused);
		tap(FIRE);
		waitFor("the HUD strip centred at 320", new Condition() {
			public boolean met() { return GameController.screenState == 2 && GameController.hudBaseX == 40; }
		});
		GameController.orientation = 1;
		GameLib.canvas.sizeChanged(320, 240);
		assertTrue(GameController.wrongOrientation);
		GameLib.canvas.flushScreen();
		assertNotNull("the rotate image shows", GameController.noFlipImage);
		GameLib.canvas.sizeChanged(240, 320);
		waitFor("the upright layout", new Condition() {
			public boolean met() { return Screen.width == 240 && GameController.lastWidth == 240; }
		});
		assertFalse(GameController.wrongOrientation);
		tap(FIRE);
		waitFor("the HUD strip at the left edge again", new Condition() {
			public boolean met() { return GameController.screenState == 2 && GameController.hudBaseX == 0; }
		});
		tap(RIGHT_SOFT);
		waitForState(1);
	}

	/** A press and release within one frame still counts; a repeated '#' drops another bomb. */
	@Test
	public void b_keyTapsAndRepeats() throws Exception {
		waitForState(1);
		GameLib.canvas.keyPressed(DOWN);
		GameLib.canvas.keyReleased(DOWN);
		Thread.sleep(100);
		assertEquals(1, MenuScreen.selectedIndex);
		tap(UP);
		tap(FIRE);
		waitForState(2);
		int bombs = GameController.bombCount;
		GameLib.canvas.keyPressed('#');
		Thread.sleep(2000);
		GameLib.canvas.keyRepeated('#');
		Thread.sleep(100);
		assertEquals(bombs - 2, GameController.bombCount);
	}
}

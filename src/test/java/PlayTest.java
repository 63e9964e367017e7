import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play rules (shots, bomb, pickups, enemy fire, fuel), the level's end, the ending, game over and
 * a failed level. Each set-up is made while the game is paused (the menu leaves the level alone),
 * then the game's frames do the rest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTest {

	/**
	 * Level n afresh from the sound question, play or the menu: New game before any level is
	 * reached, else Resume.
	 */
	static void startLevel(int n) throws Exception {
		if (GameController.screenState != 1) tap(RIGHT_SOFT);
		waitForState(1);
		GameController.levelNumber = n;
		GameController.gamePaused = false;
		tap(FIRE);
		waitForState(2);
		Thread.sleep(300);
	}

	/** Pauses (ok), sets the level up, then Resume. */
	static void pauseAnd(Runnable setup) throws Exception {
		tap(RIGHT_SOFT);
		waitForState(1);
		setup.run();
		tap(FIRE);
		waitForState(2);
	}

	/** Only these actors in the level, none to come. */
	static void field(Actor... a) {
		GameController.spawnList = new Actor[0];
		GameController.spawnIndex = 0;
		System.arraycopy(a, 0, GameController.activeObjects, 0, a.length);
		GameController.activeCount = a.length;
	}

	/** a's box centred dx, dy pixels from the player's origin. */
	static Actor at(Actor a, int dx, int dy) {
		Sprite s = a.sprite;
		a.position.set(GameController.cameraPos.x + (dx - s.offsetX - s.width / 2 << 16),
				GameController.cameraPos.y + (dy - s.offsetY - s.height / 2 << 16));
		return a;
	}

	/** The view a step short of the level's end. */
	static void toEnd() {
		GameController.cameraX = GameController.levelPixelWidth - Screen.width - 3 << 16;
		GameController.cameraPos.x = GameController.cameraX;
	}

	/** A target left in the last screen (out of the cannon's line) fails the level. */
	static void failLevel() throws Exception {
		final Actor target = new Actor(13);
		pauseAnd(() -> {
			target.position.set(GameController.levelPixelWidth - 60 << 16, 24 << 16);
			field(target);
			toEnd();
		});
		waitForState(4);
	}

	@Test
	public void a_shellDestroysAPlaneForPoints() throws Exception {
		startLevel(0);
		final Actor plane = new Actor(10);
		final int score = GameController.score;
		// level with the cannon's line: the plane holds it
		pauseAnd(() -> field(at(plane, 120, GameController.turretSprite.anchorY)));
		waitFor("the plane shot down", () -> plane.state == 2);
		assertEquals(score + 100, GameController.score);
		assertEquals(0, GameController.playMode);
	}

	@Test
	public void b_bombBlastTakesEveryActorNearIt() throws Exception {
		final Actor a = new Actor(11), b = new Actor(11), c = new Actor(11), far = new Actor(11);
		final int score = GameController.score, bombs = GameController.bombCount;
		// tanks (two hit points) under the bomb's path, and one out of the blast
		pauseAnd(() -> field(at(a, 26, 46), at(b, 50, 46), at(c, 2, 46), at(far, 140, 46)));
		tap('#');
		waitFor("the blast", () -> a.state == 2);
		assertEquals(bombs - 1, GameController.bombCount);
		assertEquals(2, b.state);
		assertEquals(2, c.state);
		assertEquals(0, far.state);
		assertEquals(score + 600, GameController.score);
	}

	@Test
	public void c_fuelPickupRefillsTheBar() throws Exception {
		final Actor fuel = new Actor(20);
		pauseAnd(() -> {
			GameController.fuelTimer = GameController.fuelLeft = 300;
			GameController.fuelBarWidth = 10;
			field(at(fuel, 16, 8));
		});
		waitFor("the pickup taken", () -> fuel.state == 1);
		assertTrue(GameController.fuelTimer > 1000);
		Thread.sleep(100);
		assertEquals(GameController.spriteSets[0][127].width, GameController.fuelBarWidth);
	}

	@Test
	public void d_tankShellCostsArmor() throws Exception {
		final Actor tank = new Actor(11);
		pauseAnd(() -> {
			GameController.autoFire = false;
			field(at(tank, 150, 8));
		});
		assertEquals(8, GameController.armor);
		waitFor("the tank's shell", () -> GameController.armor < 8);
		GameController.autoFire = true;
		assertEquals(7, GameController.armor);
		assertEquals(0, tank.state);
	}

	@Test
	public void e_outOfFuelThePlayerFalls() throws Exception {
		pauseAnd(() -> GameController.fuelTimer = 0);
		waitFor("falling", () -> GameController.playMode == 2);
		assertSame(GameController.spriteSets[0][64], GameController.playerSprite);
		// it hits the ground and the purchase screen follows; ok goes back to the menu
		waitFor("a purchase screen", () -> GameController.screenState >= 11);
		while (GameController.screenState != 1) tap(RIGHT_SOFT);
	}

	@Test
	public void e_solidGroundInTwoRowsWrecksThePlayerOnce() throws Exception {
		startLevel(0);
		pauseAnd(() -> {
			// the box 4 pixels into row 5, the rest in row 6, both rows ground
			GameController.cameraPos.y = 140 - GameController.playerSprite.offsetY << 16;
			short ground = 0;
			for (short t : GameController.tileFlags) if ((t & 0x4000) != 0) ground = t;
			for (int i = 5 * GameController.levelWidth; i < 7 * GameController.levelWidth; i++)
				GameController.tileFlags[i] = ground;
			GameController.armor = 1;
		});
		waitFor("the explosion", () -> GameController.playMode == 1);
		assertEquals(0, GameController.armor);
		waitFor("a purchase screen", () -> GameController.screenState >= 11);
		while (GameController.screenState != 1) tap(RIGHT_SOFT);
	}

	@Test
	public void f_levelDoneShowsVictoryThenShop() throws Exception {
		startLevel(0);
		// every actor gone before the end
		pauseAnd(() -> {
			field();
			toEnd();
		});
		waitForState(3);
		Thread.sleep(300);
		assertEquals("Level 1 complete", GameController.endText);
		waitForState(6);
		tap(RIGHT_SOFT);
		waitForState(2);
		Thread.sleep(300);
		assertEquals(1, GameController.levelNumber);
	}

	@Test
	public void g_levelFailedThenAnyKeyGameOver() throws Exception {
		failLevel();
		assertEquals(1, GameController.targetsLeft);
		Thread.sleep(2100);
		assertEquals(4, GameController.screenState);
		tap('1');
		waitForState(5);
		assertEquals("CONT", GameController.endMessageKey);
	}

	@Test
	public void h_gameOverSelectContinuesOkLeaves() throws Exception {
		tap(LEFT_SOFT);
		waitForState(2);
		Thread.sleep(300);
		assertEquals("the same level again", 1, GameController.levelNumber);
		assertEquals(0, GameController.playMode);
		assertEquals(0, GameController.targetsLeft);
		GameController.score = 0;
		failLevel();
		Thread.sleep(2100);
		tap('1');
		waitForState(5);
		// no score to save: the menu
		tap(RIGHT_SOFT);
		waitForState(1);
	}

	@Test
	public void i_lastLevelEndingWinsAndAsksTheName() throws Exception {
		startLevel(2);
		final Actor end = new Actor(16);
		pauseAnd(() -> {
			GameController.score = 5000;
			end.position.set(GameController.levelPixelWidth - 72 << 16, 288 << 16);
			field(end);
			toEnd();
		});
		waitFor("the player forced down", () -> GameController.endingPhase == 1);
		waitFor("the ending leaving", () -> GameController.endingPhase == 3);
		assertTrue(end.velocity.y < 0);
		waitForState(7);
		Thread.sleep(600);
		assertEquals(GameLib.getString("VICTORY"), GameController.endText);
		tap(FIRE);
		waitForState(9);
	}
}

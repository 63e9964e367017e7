/*
 * Runs with the extra JAD line CHEAT: 1 and sends debug commands by id. Tests run in name order
 * because b starts from state 6, where a leaves the game.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Command;

/**
 * The debug commands (CHEAT=1), then the WAP link, which ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DebugTest extends GameTest {

	static {
		extraProperties = "CHEAT: 1";
	}

	/**
	 * Delivers the command straight to the canvas's handler with an empty label; the id selects
	 * it.
	 */
	private static void command(int id) {
		GameLib.canvas.commandAction(new Command("", Command.SCREEN, id), GameLib.canvas);
	}

	@Test
	public void a_skipAndLevelCommandsFinishTheLevel() throws Exception {
		tap(RIGHT_SOFT);
		waitForState(1);
		tap(FIRE);
		waitForState(2);
		// Command 0 skips the level: state 3 still reports level 0, state 6 the next.
		command(0);
		waitForState(3);
		assertEquals(0, GameController.levelNumber);
		waitForState(6);
		assertEquals(1, GameController.levelNumber);
		tap(RIGHT_SOFT);
		waitForState(2);
		// Command 3 jumps to the third level, index 2.
		command(3);
		waitForState(6);
		assertEquals("Level 3 goes to the third level", 2, GameController.levelNumber);
	}

	@Test
	public void b_wapLinkIsOpenedAndEndsTheGame() throws Exception {
		tap(RIGHT_SOFT);
		waitForState(2);
		tap(RIGHT_SOFT);
		waitForState(1);
		while (!GameLib.getString("WAP").equals(MenuScreen.items[MenuScreen.selectedIndex])) tap(DOWN);
		tap(FIRE);
		waitFor("the game to end", new Condition() {
			public boolean met() { return !GameLib.running; }
		});
	}
}

/*
 * Walks to EXIT, the last main-menu row, whose EXITGQ question shows in state 8. The right soft
 * key answers no and returns to the menu, asking again there brings the same question, and the
 * left soft key ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The exit question.
 */
public class ExitTest extends GameTest {

	@Test
	public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
		tap(RIGHT_SOFT);
		waitForState(1);
		for (int i = 1; i < MenuScreen.items.length; i++) tap(DOWN);
		assertEquals(GameLib.getString("EXIT"), MenuScreen.items[MenuScreen.selectedIndex]);
		tap(FIRE);
		waitForState(8);
		assertEquals("EXITGQ", GameController.endMessageKey);
		tap(RIGHT_SOFT);
		waitForState(1);
		assertTrue(GameLib.running);
		tap(RIGHT_SOFT);
		waitForState(8);
		assertEquals("back in the main menu asks the same", "EXITGQ", GameController.endMessageKey);
		tap(LEFT_SOFT);
		waitFor("the MIDlet to end", new Condition() {
			public boolean met() { return !GameLib.running && GameController.soundPlayer == null; }
		});
	}
}

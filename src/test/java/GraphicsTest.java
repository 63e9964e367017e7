/*
 * Checks painting and data. It compares theme 1's palette with theme 0's and wraps text with the
 * fallback font. A new game must scroll, paint known colours and crash into the ground, and the
 * shop must show a different picture for each weapon. Tests b and c each start from the main menu
 * after a new start, so name order keeps them in step.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Graphics and data: the palette of theme 1 and the fallback font; a new game loads level 0 and
 * scrolls, the ground wrecks the player; the shop pictures every weapon.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GraphicsTest extends GameTest {

	/** Rows y0 to y1 of the screen as GameController paints it now, RGB. */
	private static int[] frame(int y0, int y1) {
		// 240x320 matches the emulator's screen. The alpha byte is masked off so pixels compare
		// with plain RGB constants.
		Image img = Image.createImage(240, 320);
		GameController.paint(img.getGraphics());
		int[] px = new int[240 * (y1 - y0)];
		img.getRGB(px, 0, 240, 0, y0, 240, y1 - y0);
		for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
		return px;
	}

	/**
	 * Unmasked, since it only compares two images with each other.
	 */
	private static int[] pixels(Image img) {
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return px;
	}

	@Test
	public void a_theme1RecoloursTheBackgroundAndTheFallbackFontWraps() {
		Image day = GameLib.loadPalettedImage("/back0.png", "/back0.pal");
		Image night = GameLib.loadPalettedImage("/back0.png", "/back1.pal");
		assertEquals(day.getHeight(), night.getHeight());
		assertFalse(Arrays.equals(pixels(day), pixels(night)));

		FontSet font = GameController.fontNormal;
		assertTrue("no font art ships", font.fallback);
		// The limit is the width of "Continue the", so "game now" falls to a third line. The '|'
		// forces the first break.
		String[] lines = font.wrapLines("Game over|Continue the game now", '|', font.textWidth("Continue the"));
		assertArrayEquals(new String[] {"Game over", "Continue the", "game now"}, lines);
	}

	@Test
	public void b_newGameScrollsLevel0AndTheGroundWrecksThePlayer() throws Exception {
		tap(RIGHT_SOFT);
		waitForState(1);
		tap(FIRE);
		waitForState(2);
		assertEquals(0, GameController.stageTheme);
		assertNotNull(GameController.backgroundImage);
		int cameraX = GameController.cameraX;
		// Gives the game time to move the camera.
		Thread.sleep(300);
		assertTrue("the level scrolls", GameController.cameraX > cameraX);
		// Cloud x is 16.16 fixed point, so 100 << 16 puts it at pixel 100. The checked pixel (110,
		// 26) then lies on the cloud.
		GameController.cloudX[0] = 100 << 16;
		GameController.cloudY[0] = 20;
		int[] px = frame(0, 272);
		assertEquals("a cloud", 0xE08030, px[26 * 240 + 110]);
		assertEquals("the hills of back0", 0x4E7A3E, px[212 * 240 + 40]);
		assertEquals("ground row 13", 0x7A5A3A, px[250 * 240 + 120]);

		// Held, not tapped, so the plane keeps sinking until the ground hits it.
		GameLib.canvas.keyPressed(DOWN);
		waitFor("a hit from the ground", new Condition() {
			public boolean met() { return GameController.armor < 8; }
		});
		waitFor("the explosion", new Condition() {
			public boolean met() { return GameController.playMode == 1; }
		});
		GameLib.canvas.keyReleased(DOWN);
		// The y position is fixed point, so >> 16 gives pixels, at least 13 * 24 = 312.
		assertTrue("it blew up on the ground", GameController.cameraPos.y >> 16 >= 13 * 24);
		waitFor("the explosion's end", new Condition() {
			public boolean met() { return GameController.screenState == 5 || GameController.screenState >= 11; }
		});
	}

	@Test
	public void c_theShopPicturesEachWeapon() throws Exception {
		tap(RIGHT_SOFT);
		waitForState(1);
		tap(FIRE);
		waitForState(2);
		// the debug command Skip wins the level; the shop follows
		GameLib.commandId = 0;
		GameLib.commandPending = true;
		waitForState(6);
		HashSet pictures = new HashSet();
		// Each RIGHT advances weaponIndex by one. Nine distinct hashes of rows 60 to 259 mean no
		// two weapons look alike.
		for (int i = 0; i < 9; i++) {
			assertEquals(i, GameController.weaponIndex);
			pictures.add(Integer.valueOf(Arrays.hashCode(frame(60, 260))));
			tap(RIGHT);
		}
		assertEquals(9, pictures.size());
	}
}

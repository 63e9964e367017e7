import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet in MicroEmulator (headless, 240x320, in-memory RMS) once per test class;
 * Surefire gives every class its own JVM. Tests press keys through MainCanvas's handlers and read
 * GameController's statics.
 */
public abstract class GameTest {

	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Extra JAD lines for this JVM's MIDlet, such as "CHEAT: 1"; set before start(). */
	protected static String extraProperties = "";

	@BeforeClass
	public static void start() throws Exception {
		File jad = new File("src/main/jad/Game.jad");
		if (extraProperties.length() > 0) {
			File copy = File.createTempFile("game", ".jad");
			copy.deleteOnExit();
			FileWriter w = new FileWriter(copy);
			w.write(new String(java.nio.file.Files.readAllBytes(jad.toPath()), "UTF-8") + extraProperties + "\n");
			w.close();
			jad = copy;
		}
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "GameMIDlet"});
		// the first screen after loading asks about sound (ENSOU)
		waitFor("the sound question", new Condition() {
			public boolean met() { return GameController.screenState == 8 && GameController.endState == 0; }
		});
	}

	public interface Condition {
		boolean met();
	}

	public static void waitFor(String what, Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.met()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Waits until the screen is shown and loaded: a key pressed while a level loads is dropped. */
	public static void waitForState(final int state) throws InterruptedException {
		waitFor("screen state " + state, new Condition() {
			public boolean met() { return GameController.screenState == state && !GameController.showProgress; }
		});
	}

	/** Presses and releases a key as a phone does, leaving the game two frames to see it. */
	public static void tap(int keyCode) throws InterruptedException {
		GameLib.canvas.keyPressed(keyCode);
		Thread.sleep(20);
		GameLib.canvas.keyReleased(keyCode);
		Thread.sleep(2 * GameLib.repaintInterval + 20);
	}

	/** Holds a key down for ms milliseconds. */
	public static void hold(int keyCode, long ms) throws InterruptedException {
		GameLib.canvas.keyPressed(keyCode);
		Thread.sleep(ms);
		GameLib.canvas.keyReleased(keyCode);
	}
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: hands painting, size changes and keys to the game, and runs the game
 * thread.
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener {

	public Billing billing;

	public MainCanvas() {
		// Debug commands take the soft keys, so they exist only with CHEAT=1, which leaves full
		// screen for their labels.
		boolean cheat = GameLib.getInt("CHEAT", 0) == 1;
		setFullScreenMode(!cheat);
		Screen.width = GameController.lastWidth = getWidth();
		Screen.height = GameController.lastHeight = getHeight();
		billing = new Billing();
		if (cheat) {
			addCommand(new Command("Skip", Command.SCREEN, 0));
			for (int i = 1; GameLib.openResource("/" + (i - 1) + ".lvl.bin") != null; i++) addCommand(new Command("Level " + i, Command.SCREEN, i));
			setCommandListener(this);
		}
	}

	public void commandAction(Command c, Displayable d) {
		GameLib.commandId = c.getPriority();
		GameLib.commandPending = true;
	}

	protected void paint(Graphics g) {
		GameController.paint(g);
	}

	protected void sizeChanged(int w, int h) {
		GameController.setSize(w, h);
	}

	protected void hideNotify() {
		GameController.pauseGame();
	}

	protected void keyPressed(int keyCode) {
		GameLib.keyPressed(keyCode, gameAction(keyCode));
	}

	/**
	 * A held key repeats as a press; MicroEmulator also sends a second '#' or '*' as a repeat,
	 * having seen no release of the first.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		GameLib.keyReleased(keyCode, gameAction(keyCode));
	}

	private int gameAction(int keyCode) {
		try {
			return getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	public void flushScreen() {
		repaint();
		serviceRepaints();
	}

	/**
	 * The game thread: the splash, then one update and paint every repaintInterval ms until
	 * GameLib.running turns false.
	 */
	public void run() {
		try {
			GameController.loadSplash();
		} catch (Exception e) {
		}
		while (GameLib.running) {
			GameLib.frameStart = System.currentTimeMillis();
			GameController.updateGame();
			flushScreen();
			GameLib.endFrame();
			long wait = GameLib.frameStart + GameLib.repaintInterval - System.currentTimeMillis();
			try {
				if (wait > 0) Thread.sleep(wait);
				else Thread.yield();
			} catch (InterruptedException e) {
			}
		}
		GameController.stopGame();
		GameLib.midlet.notifyDestroyed();
	}
}

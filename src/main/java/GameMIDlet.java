import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet (MIDlet-1): shows MainCanvas and starts its game thread.
 */
public class GameMIDlet extends MIDlet {

	/**
	 * Menu music starts only while this is false.
	 */
	public boolean running;

	protected void startApp() {
		if (GameLib.canvas == null) {
			GameLib.midlet = this;
			GameLib.canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(GameLib.canvas);
			new Thread(GameLib.canvas).start();
		} else {
			Display.getDisplay(this).setCurrent(GameLib.canvas);
		}
	}

	protected void pauseApp() {
		GameController.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		GameController.stopGame();
	}
}

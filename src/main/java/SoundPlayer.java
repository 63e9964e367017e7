import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * MIDI sounds by id, one at a time: "/sound/x" plays "/sound/x.mid", loaded on first use. A sound
 * whose id is below the priority (SOUND_PRIORITY) is not cut short by sounds at or above it: they
 * are skipped while it plays. The default priority 0 lets every sound cut the last one.
 */
public class SoundPlayer {

	public static boolean soundOn, vibrateOn;
	private String[] files;
	private Player[] players;
	private int current = -1;
	private int priority;

	/**
	 * The canvas and the SMS settings play no part in sound.
	 */
	public SoundPlayer(MIDlet midlet, MainCanvas canvas, String[] files, int smsType, boolean smsTest) {
		this.files = files;
		players = new Player[files.length];
	}

	/**
	 * Plays sound id loops times (-1 endless). Returns -1 when it cannot play (no file, or the
	 * player fails), else 0; with sound off nothing plays.
	 */
	public int play(int id, int loops) {
		if (!soundOn) return 0;
		try {
			if (current >= 0 && current < priority && id >= priority && players[current].getState() == Player.STARTED) return 0;
			stopAll();
			Player p = players[id];
			// MicroEmulator closes a player that played to its end
			if (p == null || p.getState() == Player.CLOSED) {
				InputStream in = GameLib.openResource(files[id] + ".mid");
				if (in == null) return -1;
				p = players[id] = Manager.createPlayer(in, "audio/midi");
				p.realize();
			}
			// a sound cut short starts again from its beginning
			p.setMediaTime(0);
			p.setLoopCount(loops);
			p.start();
			current = id;
			return 0;
		} catch (Throwable t) {
			return -1;
		}
	}

	public void stopAll() {
		current = -1;
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null) players[i].stop();
			} catch (Throwable t) {
			}
		}
	}

	public void release() {
		stopAll();
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null) players[i].close();
			} catch (Throwable t) {
			}
			players[i] = null;
		}
	}

	/**
	 * A value that does not parse keeps the priority.
	 */
	public void setPriority(String p) {
		try {
			priority = Integer.parseInt(p.trim());
		} catch (Exception e) {
		}
	}

	/**
	 * Vibrates ms milliseconds when vibration is on.
	 */
	public static void delay(int ms) {
		if (vibrateOn) Display.getDisplay(GameLib.midlet).vibrate(ms);
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The best scores and the last player's name, kept in the record store "scores". Record 1 holds
 * the name (writeUTF), the entry count (writeInt) and per entry the name, score and level, best
 * first.
 */
public final class ScoreStore {

	private static final int SIZE = 5;
	public static String lastPlayerName;
	static String[] names = new String[SIZE];
	static int[] scores = new int[SIZE];
	static int[] levels = new int[SIZE];
	static int count;
	private static RecordStore store;

	private ScoreStore() {
	}

	/**
	 * Opens the store and reads the table from it.
	 */
	public static void open() {
		count = 0;
		try {
			DataInputStream in = read();
			if (in == null) return;
			in.readUTF();
			count = in.readInt();
			for (int i = 0; i < count; i++) {
				names[i] = in.readUTF();
				scores[i] = in.readInt();
				levels[i] = in.readInt();
			}
		} catch (Exception e) {
		}
	}

	public static void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
		store = null;
	}

	/**
	 * The stored name, or "" when none was stored.
	 */
	public static void loadPlayerName() {
		lastPlayerName = "";
		try {
			DataInputStream in = read();
			if (in != null) lastPlayerName = in.readUTF();
		} catch (Exception e) {
		}
	}

	/**
	 * True when score is above 0 and beats the last entry of a full table.
	 */
	public static boolean qualifies(int score) {
		return score > 0 && (count < SIZE || score > scores[SIZE - 1]);
	}

	/**
	 * Enters GameController.playerName with score and level when the score qualifies, keeps that
	 * name for the next start and writes the store (reopened when closed).
	 */
	public static void save(int score, int level) {
		if (qualifies(score)) {
			int i = count < SIZE ? count++ : SIZE - 1;
			for (; i > 0 && scores[i - 1] < score; i--) {
				names[i] = names[i - 1];
				scores[i] = scores[i - 1];
				levels[i] = levels[i - 1];
			}
			names[i] = GameController.playerName;
			scores[i] = score;
			levels[i] = level;
		}
		lastPlayerName = GameController.playerName;
		write();
	}

	/**
	 * Empties the table; the name stays.
	 */
	public static void reset() {
		count = 0;
		write();
	}

	public static String[] listNames() {
		String[] list = new String[count];
		System.arraycopy(names, 0, list, 0, count);
		return list;
	}

	/**
	 * Record 1 as a stream, or null when the store is empty.
	 */
	private static DataInputStream read() throws Exception {
		if (store == null) store = RecordStore.openRecordStore("scores", true);
		if (store.getNumRecords() == 0) return null;
		return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
	}

	private static void write() {
		try {
			if (store == null) store = RecordStore.openRecordStore("scores", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(lastPlayerName);
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
				out.writeInt(levels[i]);
			}
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
			else store.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
		}
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * A table of SLOTS names and scores per mission index, one record per mission in the RMS store
 * "Highscores". The controller ranks a score first; add then enters that score under a name.
 */
public final class Highscores {

	public static final int SLOTS = 3;
	private static final int MISSIONS = 9;
	private static final String[] titles = { "1-1", "1-2", "1-3", "2-1", "2-2", "2-3",
			"3-1", "3-2", "3-3" };

	private static String[][] names;
	private static int[][] scores;
	private static int pendingScore;

	/**
	 * Remembers the score for the next add and returns the slot it ranks at, or -1.
	 */
	public static final int rank(int mission, int score) {
		// Every call reloads from the store, so an add made with save false is lost at the next
		// load.
		load();
		pendingScore = score;
		for (int i = 0; i < SLOTS; i++) {
			// Only a strictly higher score beats an entry; a tie ranks below it.
			if (names[mission][i] == null || score > scores[mission][i]) {
				return i;
			}
		}
		return -1;
	}

	/** Puts the ranked score under name at slot, moving the lower entries down. */
	public static final void add(int mission, int slot, String name, boolean save) {
		load();
		// Shifts from the bottom up; the last entry drops off.
		for (int i = SLOTS - 1; i > slot; i--) {
			names[mission][i] = names[mission][i - 1];
			scores[mission][i] = scores[mission][i - 1];
		}
		names[mission][slot] = name;
		// Uses the score from the latest rank call, so add must follow rank.
		scores[mission][slot] = pendingScore;
		if (save) {
			save(mission);
		}
	}

	/** The tables of the missions that have entries, one line per entry. */
	public static final String getText() {
		load();
		StringBuffer text = new StringBuffer("Highscores\n");
		for (int m = 0; m < MISSIONS; m++) {
			if (names[m][0] == null) {
				continue;
			}
			text.append("\nMission " + titles[m] + "\n");
			for (int i = 0; i < SLOTS && names[m][i] != null; i++) {
				text.append((i + 1) + ". " + names[m][i] + "~" + scores[m][i] + "\n");
			}
		}
		return text.toString();
	}

	/** Reads the tables from the store. */
	private static void load() {
		names = new String[MISSIONS][SLOTS];
		scores = new int[MISSIONS][SLOTS];
		try {
			RecordStore store = RecordStore.openRecordStore("Highscores", true);
			// Missions past the record count stay empty.
			for (int m = 0; m < MISSIONS && m < store.getNumRecords(); m++) {
				byte[] data = store.getRecord(m + 1);
				if (data == null) {
					continue;
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < SLOTS; i++) {
					String name = in.readUTF();
					// An empty name marks an empty slot.
					names[m][i] = name.length() > 0 ? name : null;
					scores[m][i] = in.readInt();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void save(int mission) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < SLOTS; i++) {
				// null is written as "", which load reads back as null.
				out.writeUTF(names[mission][i] == null ? "" : names[mission][i]);
				out.writeInt(scores[mission][i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("Highscores", true);
			// one record per mission, ids 1 to MISSIONS
			while (store.getNumRecords() < MISSIONS) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(mission + 1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}

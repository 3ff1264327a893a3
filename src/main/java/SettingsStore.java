/*
 * Caches each setting in static fields, reading it from the record store only on first use. Every
 * read or write opens the store, seeding the records if it is empty, and closes it again. A failed
 * read returns false or -1 without caching, so the next call retries; a failed write is ignored
 * but the cached value still changes.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Four one-byte records in the RMS store "Settings": ids 1, 3 and 4 hold sound, volume and the
 * tutorial flag, id 2 is written but unused here.
 */
public final class SettingsStore {
	private static final byte[] boolBytes = new byte[] {70, 84};
	private static final byte[] defaultRecord = new byte[] {50};
	private static RecordStore store = null;
	private static boolean soundOn = false;
	private static int volumeLevel = 0;
	private static boolean tutorialOn = false;
	private static boolean soundLoaded = false;
	private static boolean volumeLoaded = false;
	private static boolean tutorialLoaded = false;

	public static final boolean isSoundOn() {
		if (!soundLoaded) {
			try {
				soundOn = readBool(1);
				soundLoaded = true;
			} catch (Exception e) {
				// Nothing is cached on failure, so the next call reads the store again.
				return false;
			}
		}
		return soundOn;
	}

	public static final void setSoundOn(boolean on) {
		try {
			writeBool(1, on);
		} catch (Exception ex) {

		}
		soundOn = on;
	}

	public static final int getVolume() {
		if (!volumeLoaded) {
			try {
				volumeLevel = readByte(3);
				volumeLoaded = true;
			} catch (Exception ex) {
				// -1 signals a failed read; volumeLoaded stays false.
				return -1;
			}
		}
		return volumeLevel;
	}

	public static final void setVolume(int level) {
		// Clamps to 0..100, so 150 becomes 100 and -5 becomes 0; the range also fits the one-byte
		// record.
		if (level <= 0) {
			level = 0;
		} else if (level > 100) {
			level = 100;
		}
		try {
			writeByte(3, level);
		} catch (Exception ex) {
	
		}
		volumeLevel = level;
	}

	public static final boolean isTutorialOn() {
		if (!tutorialLoaded) {
			try {
				tutorialOn = readBool(4);
				tutorialLoaded = true;
			} catch (Exception e) {
				return false;
			}
		}
		return tutorialOn;
	}

	public static final void setTutorialOn(boolean on) {
		try {
			writeBool(4, on);
		} catch (Exception ex) {
			
		}
		tutorialOn = on;
	}

	private static void openStore() throws RecordStoreException {
		if (store == null) {
			store = RecordStore.openRecordStore("Settings", true);
		}
		// Record ids start at 1 and follow add order, so these four adds create ids 1 to 4 for the
		// slots.
		if (store.getNumRecords() == 0) {
			store.addRecord(boolBytes, 1, 1);
			store.addRecord(boolBytes, 1, 1);
			store.addRecord(defaultRecord, 0, 1);
			store.addRecord(boolBytes, 1, 1);
		}
	}

	private static void closeStore() throws RecordStoreException {
		if (store != null) {
			store.closeRecordStore();
			store = null;
		}
	}

	private static boolean readBool(int slot) throws RecordStoreException {
		boolean result = false;
		byte[] buffer;
		openStore();
		if ((buffer = store.getRecord(slot)) != null && buffer.length == 1) {
			// True only when the stored byte equals boolBytes[1], the byte writeBool stores for
			// true.
			result = buffer[0] == boolBytes[1];
		}
		closeStore();
		return result;
	}
	
	public static final void writeBool(int slot, boolean value) throws RecordStoreException {
		openStore();
		// Picks one byte of boolBytes by offset: index 1 for true, 0 for false.
		store.setRecord(slot, boolBytes, value ? 1 : 0, 1);
		closeStore();
	}

	private static int readByte(int slot) throws RecordStoreException {
		byte result = defaultRecord[0];
		byte[] buffer;
		openStore();
		// A missing or wrong-length record falls back to the default byte.
		if ((buffer = store.getRecord(slot)) != null && buffer.length == 1) {
			result = buffer[0];
		}
		closeStore();
		return result;
	}
	
	public static final void writeByte(int slot, int value) throws RecordStoreException {
		openStore();
		// The value is narrowed to one byte.
		store.setRecord(slot, new byte[] { (byte) value }, 0, 1);
		closeStore();
	}


}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless launcher (once per test JVM), stops its tick
 * thread so that a test drives the ticks itself, and presses keys on its canvas.
 */
abstract class GameHarness {

	static GameCanvas canvas;
	static Operation midlet;

	/**
	 * Runs only once per JVM: a set canvas marks a finished start, so later calls return at once.
	 */
	static void start() throws Exception {
		if (canvas != null) {
			return;
		}
		Headless.main(new String[] { "--usesystemclassloader", "Operation" });
		// Waits with no time limit until the MIDlet reaches its menu.
		while (GameController.getState() != GameController.MENU) {
			Thread.sleep(20);
		}
		midlet = (Operation) MIDletBridge.getCurrentMIDlet();
		Operation.game.unloadParts(true, false, false, false, false, false);
		Thread.sleep(300);
		// Assigned last, so a start that fails part way is tried again by the next call.
		canvas = GameController.canvas;
	}

	/** Leaves whatever shows for the menu, as the end of a game does. */
	static void toMenu() {
		Operation.game.unloadParts(false, true, true, true, true, false);
	}

	/** A new game from the menu: level 1-1. */
	static void newGame() throws Exception {
		start();
		toMenu();
		choose(0);
	}

	static int key(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/** Presses and releases a key, then runs one tick. */
	static void tap(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		ticks(1);
	}

	/** Holds a key over n ticks. */
	static void hold(int keyCode, int n) {
		canvas.keyPressed(keyCode);
		ticks(n);
		canvas.keyReleased(keyCode);
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			Operation.game.tick();
		}
	}

	static GameLevel hero() {
		return (GameLevel) GameController.getHero();
	}

	/** Stands the player on the ground below tile (col, row). */
	static void put(int col, int row) {
		int[] v = hero().stateVars;
		// A tile is 24 px, so this is the middle of the column: column 45 gives 1092.
		v[6] = v[8] = col * 24 + 12;
		// a fall under way starts here
		v[7] = v[9] = v[15] = row * 24 + 23;
		ticks(1);
	}

	/**
	 * From the menu, chosen with fire: 0 New game, 1 Continue, 2 Sound, 3 Volume, 4 Tutorial,
	 * 5 Highscores, 6 Exit. Continue shows only while a save exists.
	 */
	static void choose(int entry) {
		// A save is a two-byte record 3 holding world and level, as continueAt writes it.
		boolean saved = GameController.readRecord(3).length == 2;
		// Seven presses up reach entry 0 from any of the at most seven entries.
		for (int i = 0; i < 7; i++) {
			tap(key(Canvas.UP));
		}
		// Without a save Continue is missing and the later entries move up one, so Highscores (5)
		// takes four presses down.
		for (int i = 0; i < (entry > 1 && !saved ? entry - 1 : entry); i++) {
			tap(key(Canvas.DOWN));
		}
		tap(key(Canvas.FIRE));
	}

	/** Continues at a level from the menu, as a save of it would. */
	static void continueAt(int world, int level) {
		GameController.deleteSave();
		GameController.writeRecord(new byte[] { (byte) world, (byte) level }, 3);
		toMenu();
		choose(1);
	}

	/** What the display shows, once it is of the given class. */
	static Displayable shown(Class kind) throws InterruptedException {
		// Gives up after 100 waits of 20 ms and returns whatever shows then.
		for (int i = 0; i < 100 && !kind.isInstance(Display.getDisplay(midlet).getCurrent()); i++) {
			Thread.sleep(20);
		}
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * After a mission's result: waits out the popup, closes the score screen, enters name when
	 * the score ranks, and closes the highscores.
	 */
	static void afterMission(String name) throws InterruptedException {
		ticks(30);
		tap(key(Canvas.FIRE));
		if (GameController.getState() == GameController.FORM) {
			HighscoreForm form = (HighscoreForm) shown(HighscoreForm.class);
			form.nameField.setString(name);
			// A null command submits the name as the form's own command would.
			form.commandAction(null, form);
			tap(key(Canvas.FIRE));
		}
	}
}

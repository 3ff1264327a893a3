/*
 * Each test starts from the menu and checks highscore entry and the table, the sound setting kept
 * in the store, the volume range, hints with the tutorial, and pausing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest extends GameHarness {

	@Before
	public void menu() throws Exception {
		start();
		toMenu();
	}

	/** Finishes level 1-1 with the given mission score; true when the name form opens. */
	private static boolean finish11(int score) throws Exception {
		choose(0);
		put(82, 7);
		// Set after the level ends but before the score screen, so it becomes the mission score
		// that is ranked.
		hero().stateVars[28] = score;
		ticks(30);
		tap(key(Canvas.FIRE));
		return GameController.getState() == GameController.FORM;
	}

	private static void enter(HighscoreForm form, String name) {
		form.nameField.setString(name);
		form.commandAction(null, form);
	}

	@Test
	public void highscoresTakeValidNamesOfRankingScores() throws Exception {
		assertTrue(finish11(900));
		HighscoreForm form = (HighscoreForm) shown(HighscoreForm.class);
		// An empty name brings up an Alert and keeps the form open.
		enter(form, "");
		assertTrue(shown(Alert.class) instanceof Alert);
		assertEquals(GameController.FORM, GameController.getState());
		// A name with a dot is refused and never reaches the table.
		enter(form, "a.b");
		assertEquals(GameController.FORM, GameController.getState());
		assertFalse(Highscores.getText().contains("a.b"));
		enter(form, "Anna");
		assertEquals(GameController.TABLE, GameController.getState());
		// Table lines read "rank. name~score".
		assertTrue(Highscores.getText().contains("1. Anna~900"));
		tap(key(Canvas.FIRE));
		assertEquals(2, GameController.level);
		// two more fill the table; a lower score then opens no form
		toMenu();
		assertTrue(finish11(800));
		enter((HighscoreForm) shown(HighscoreForm.class), "Ben");
		toMenu();
		assertTrue(finish11(1000));
		enter((HighscoreForm) shown(HighscoreForm.class), "Cleo");
		assertTrue(Highscores.getText().contains("1. Cleo~1000\n2. Anna~900\n3. Ben~800"));
		toMenu();
		// With three entries held, 700 ranks below all of them, so no form opens and play goes on.
		assertFalse(finish11(700));
		assertEquals(GameController.PLAY, GameController.getState());
		// the menu shows the same tables
		toMenu();
		// Entry 5 is Highscores; choose shifts it when Continue is absent.
		choose(5);
		assertEquals(GameController.TABLE, GameController.getState());
		tap(key(Canvas.FIRE));
		assertEquals(GameController.MENU, GameController.getState());
	}

	@Test
	public void soundTogglesAndIsKept() throws Exception {
		boolean on = SettingsStore.isSoundOn();
		choose(2);
		assertEquals(!on, SettingsStore.isSoundOn());
		// a new start reads the store again
		Field loaded = SettingsStore.class.getDeclaredField("soundLoaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
		assertEquals(!on, SettingsStore.isSoundOn());
		choose(2);
		loaded.setBoolean(null, false);
		assertEquals(on, SettingsStore.isSoundOn());
	}

	@Test
	public void volumeStepsStayWithin0And100() {
		choose(3);
		// Twelve steps each way reach both ends, and the volume stays at 100 and at 0 instead of
		// wrapping.
		for (int i = 0; i < 12; i++) {
			tap(key(Canvas.RIGHT));
		}
		assertEquals(100, SettingsStore.getVolume());
		for (int i = 0; i < 12; i++) {
			tap(key(Canvas.LEFT));
		}
		assertEquals(0, SettingsStore.getVolume());
		assertEquals(GameController.MENU, GameController.getState());
	}

	@Test
	public void hintsShowOnlyWithTheTutorialOn() {
		// Entry 4 toggles the tutorial, so this turns it off first.
		if (GameController.tutorialOn) {
			choose(4);
		}
		choose(0);
		// (13, 24) of 1-1 lies in a hint zone.
		put(13, 24);
		assertFalse(GameController.messageShown);
		toMenu();
		choose(4);
		assertTrue(GameController.tutorialOn);
		assertTrue(SettingsStore.isTutorialOn());
		choose(0);
		put(13, 24);
		assertTrue(GameController.messageShown);
	}

	@Test
	public void pauseHoldsPlayUntilASoftKey() {
		choose(0);
		ticks(3);
		// After pauseApp, held keys do not move the player until the -7 soft key is pressed.
		midlet.pauseApp();
		int x = hero().stateVars[6];
		hold(key(Canvas.RIGHT), 5);
		assertEquals(x, hero().stateVars[6]);
		canvas.keyPressed(-7);
		canvas.keyReleased(-7);
		hold(key(Canvas.RIGHT), 5);
		assertTrue(hero().stateVars[6] > x);
	}
}

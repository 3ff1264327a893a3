/*
 * Each test starts a fresh game at 1-1 and checks what a checkpoint saves, Continue and death
 * respawn, a checkpoint that needs progress, carrying the score into 1-2, the time limit of 3-3,
 * and how SpriteTextBox draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ProgressTest extends GameHarness {

	@Before
	public void setUp() throws Exception {
		newGame();
	}

	/**
	 * The -6 soft key closes a shown message; one tick lets the game handle it.
	 */
	private static void softKey() {
		canvas.keyPressed(-6);
		canvas.keyReleased(-6);
		ticks(1);
	}

	/** Reaches the checkpoint at (61, 21) of level 1-1 and closes its message. */
	private static void checkpoint() {
		put(61, 21);
		assertTrue(GameController.messageShown);
		int x = hero().stateVars[6];
		hold(key(Canvas.RIGHT), 3);
		// While the message shows, holding right does not move the player.
		assertEquals(x, hero().stateVars[6]);
		softKey();
		assertFalse(GameController.messageShown);
	}

	@Test
	public void aCheckpointSavesAndContinueResumesThere() {
		// The test pins these lengths: record 1 has 4 bytes at the start and 14 after the
		// checkpoint, and records 2, 3 and 5 are written with it.
		assertEquals(4, GameController.readRecord(1).length);
		checkpoint();
		assertEquals(14, GameController.readRecord(1).length);
		assertEquals(4, GameController.readRecord(2).length);
		assertEquals(1, GameController.readRecord(3)[1]);
		assertEquals(16, GameController.readRecord(5).length);
		hold(key(Canvas.RIGHT), 3);
		// Moving on after the save shows that Continue restores the saved spot rather than the
		// last position.
		assertTrue(hero().stateVars[6] / 24 > 61);
		// leave the game for the menu, then Continue
		toMenu();
		choose(1);
		assertEquals(GameController.PLAY, GameController.getState());
		assertEquals(61, hero().stateVars[6] / 24);
		assertEquals(21, hero().stateVars[7] / 24);
	}

	@Test
	public void deathWritesTheRespawnAndContinueResumesWithFullEnergy() {
		checkpoint();
		// Dying away from the checkpoint shows that the respawn comes from the save rather than
		// from the place of death.
		put(70, 16);
		hero().stateVars[14] = 0;
		ticks(1);
		assertEquals(5, GameController.getState());
		ticks(30);
		assertEquals(GameController.MENU, GameController.getState());
		choose(1);
		assertEquals(61, hero().stateVars[6] / 24);
		assertEquals(21, hero().stateVars[7] / 24);
		assertEquals(100, hero().stateVars[14]);
	}

	@Test
	public void aConditionalCheckpointMissedShowsOnceAndSavesNothing() throws Exception {
		checkpoint();
		// (82, 7) ends 1-1; afterMission then leads to 1-2, whose saved start column is 1.
		put(82, 7);
		afterMission("Tester");
		ticks(1);
		byte[] start = GameController.readRecord(1);
		assertEquals(1, start[0]);
		// the ladder up at column 58 passes it
		put(55, 23);
		hold(key(Canvas.RIGHT), 6);
		hold(key(Canvas.UP), 10);
		assertTrue(GameController.messageShown);
		softKey();
		ticks(3);
		assertFalse(GameController.messageShown);
		assertEquals(1, GameController.readRecord(1)[0]);
		// with the progress it needs it saves behind the limiter
		put(55, 23);
		// stateVars[16] is the progress the conditional checkpoint asks for.
		hero().stateVars[16] = 1;
		hold(key(Canvas.RIGHT), 6);
		hold(key(Canvas.UP), 10);
		assertTrue(GameController.messageShown);
		softKey();
		// The save is the respawn tile (58, 19), not the checkpoint tile.
		assertEquals(58, GameController.readRecord(1)[0]);
		assertEquals(19, GameController.readRecord(1)[1]);
	}

	@Test
	public void finishingLevel11LeadsTo12WithTheScoreCarried() throws Exception {
		checkpoint();
		// stateVars[27] is the running score, which must grow by 500 while the mission score
		// (stateVars[28]) and the progress reset.
		int score = hero().stateVars[27];
		put(82, 7);
		assertEquals(8, GameController.getState());
		ticks(30);
		assertEquals(GameController.SCORE, GameController.getState());
		// no highscores yet: the score ranks and the form asks for a name
		tap(key(Canvas.FIRE));
		assertEquals(GameController.FORM, GameController.getState());
		HighscoreForm form = (HighscoreForm) shown(HighscoreForm.class);
		form.nameField.setString("Tester");
		form.commandAction(null, form);
		assertEquals(GameController.TABLE, GameController.getState());
		tap(key(Canvas.FIRE));
		assertEquals(GameController.PLAY, GameController.getState());
		assertEquals(2, GameController.level);
		assertEquals(score + 500, hero().stateVars[27]);
		assertEquals(0, hero().stateVars[16]);
		assertEquals(0, hero().stateVars[28]);
		assertEquals(1, hero().stateVars[6] / 24);
		assertEquals(9, hero().stateVars[7] / 24);
	}

	@Test
	public void timeRunningOutEndsLevel33() {
		// Writes a save for 3-3 and picks Continue.
		continueAt(3, 3);
		ticks(2);
		assertEquals(GameController.PLAY, GameController.getState());
		assertTrue(GameController.timeLeft > 0 && GameController.timeLeft < 6000);
		// With 2 left, two ticks run the time out and end in state 5.
		GameController.timeLeft = 2;
		ticks(2);
		assertEquals(5, GameController.getState());
	}

	@Test
	public void aTextBoxAtMinusHundredDrawsItsTextAboutTheScreenCentre() {
		SpriteTextBox box = new SpriteTextBox(new String[] { "AAAA" }, -100, 0, 120, 140, 0,
				false, false, false, true, 0);
		Image image = Image.createImage(176, 10);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 176, 10);
		box.draw(g);
		int[] row = new int[176];
		// Reads pixel row 4 of the image.
		image.getRGB(row, 0, 176, 0, 4, 176, 1);
		int left = 0;
		while ((row[left] & 0xffffff) == 0) {
			left++;
		}
		int right = 175;
		while ((row[right] & 0xffffff) == 0) {
			right--;
		}
		// Symmetric text gives left + right + 1 = 176; for example 70 and 105 pass, and a 2 px
		// drift is allowed.
		assertTrue(left + " to " + right, Math.abs(left + right + 1 - 176) <= 2);
	}

	@Test
	public void aTextBoxWithAnImageTakesEmptyText() {
		SpriteTextBox box = new SpriteTextBox(new String[] { "" }, 0, 0, 100, 100, 0, false,
				false, true, true, 0);
		// Passes if drawing empty text with the image flag on throws nothing.
		box.draw(Image.createImage(176, 10).getGraphics());
	}
}

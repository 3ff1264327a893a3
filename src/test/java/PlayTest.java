/*
 * Each test starts a fresh game at 1-1 and runs ticks by hand, checking running, fall damage,
 * weapon switching, screen-by-screen scrolling, and a key released while input is ignored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends GameHarness {

	@Before
	public void setUp() throws Exception {
		newGame();
	}

	@Test
	public void newGameLoadsLevel11AndThePlayerRunsOnTheGround() {
		assertEquals(GameController.PLAY, GameController.getState());
		assertEquals(1, GameController.world);
		assertEquals(1, GameController.level);
		ticks(3);
		int x = hero().stateVars[6];
		int y = hero().stateVars[7];
		hold(key(Canvas.RIGHT), 10);
		// More than 60 px in 10 ticks, with the y unchanged, so the player stays on the ground.
		assertTrue(hero().stateVars[6] > x + 60);
		assertEquals(y, hero().stateVars[7]);
	}

	@Test
	public void fallsPastThreeTilesHurt() {
		// ground row 22 at column 45: three tiles down from row 18 do not hurt
		put(45, 18);
		ticks(12);
		assertEquals(21, hero().stateVars[7] / 24);
		// Energy (stateVars[14]) is still full after a three-tile fall.
		assertEquals(100, hero().stateVars[14]);
		// five tiles: 16 for each tile past three
		put(45, 16);
		ticks(15);
		assertEquals(21, hero().stateVars[7] / 24);
		// Two tiles past three: 100 - 2 * 16 = 68.
		assertEquals(68, hero().stateVars[14]);
	}

	@Test
	public void poundSwitchesTheWeaponAndItsShotsCostAmmo() {
		ticks(3);
		tap(key(Canvas.FIRE));
		ticks(3);
		// The default weapon fires without using ammo (stateVars[22]).
		assertEquals(50, hero().stateVars[22]);
		// The '#' key code is the character itself; stateVars[23] holds the weapon index.
		tap('#');
		assertEquals(1, hero().stateVars[23]);
		tap(key(Canvas.FIRE));
		ticks(3);
		assertEquals(49, hero().stateVars[22]);
		tap('#');
		assertEquals(0, hero().stateVars[23]);
	}

	@Test
	public void theViewFollowsThePlayerScreenByScreen() {
		assertEquals(0, GameController.screenCol);
		put(8, 23);
		assertEquals(1, GameController.screenCol);
		// Tile column 8 lies on screen 1, which starts at 7 * 24 = 168, less 4.
		assertEquals(168 - 4, GameController.getMapX());
	}

	@Test
	public void aKeyReleasedWhileKeysAreIgnoredIsReportedWhenPressedAgain() {
		// run right into Game Over, which ignores keys, press fire there, then let right go
		canvas.keyPressed(key(Canvas.RIGHT));
		// Zero energy leads to state 5 on the next tick.
		hero().stateVars[14] = 0;
		ticks(1);
		assertEquals(5, GameController.getState());
		canvas.keyPressed(key(Canvas.FIRE));
		canvas.keyReleased(key(Canvas.RIGHT));
		canvas.keyReleased(key(Canvas.FIRE));
		ticks(30);
		assertEquals(GameController.MENU, GameController.getState());
		canvas.keyPressed(key(Canvas.RIGHT));
		// The right bit must be set in the pressed mask even though its earlier release came while
		// keys were ignored.
		int pressed = canvas.consumePressed();
		canvas.keyReleased(key(Canvas.RIGHT));
		assertTrue((pressed & 1 << Canvas.RIGHT) != 0);
	}
}

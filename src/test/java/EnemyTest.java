/*
 * Starts a new game before each test and plays it through the harness, reading enemies from
 * GameController's static array and player values from its stateVars. The tests cover soldiers
 * shooting and dying, a radio operator's wave, mines, pickups, aimed shots, and a door or barrier
 * switched from another screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class EnemyTest extends GameHarness {

	@Before
	public void setUp() throws Exception {
		newGame();
	}

	/**
	 * Returns the first object of the given type, or null. It searches only the current screen,
	 * because each screen change releases the array and refills it from that screen's spawn list.
	 */
	private static EnemyActor enemy(int type) {
		for (int i = 0; i < GameController.enemyCount; i++) {
			if (GameController.enemies[i].state[0] == type) {
				return GameController.enemies[i];
			}
		}
		return null;
	}

	@Test
	public void aSoldierThatSeesThePlayerShootsAndHurts() {
		put(23, 23);
		EnemyActor soldier = enemy(24);
		// The loop stops as soon as the energy drops below 100, or after 60 ticks.
		for (int i = 0; i < 60 && hero().stateVars[14] == 100; i++) {
			ticks(1);
		}
		assertTrue(hero().stateVars[14] < 100);
		assertEquals(1, soldier.state[27]);
	}

	@Test
	public void gunShotsKillASoldierAfterItsLives() {
		put(23, 23);
		EnemyActor soldier = enemy(24);
		int score = hero().stateVars[27];
		int hits = 0;
		for (int i = 0; i < 200 && soldier.state[27] == 1; i++) {
			// stand next to it, facing it, and fire
			hero().stateVars[6] = soldier.state[2] - 20;
			hero().stateVars[12] = 1;
			// Energy is refilled every round so that the soldier's return fire cannot end the run
			// before its lives are gone.
			hero().stateVars[14] = 100;
			int before = soldier.state[23];
			tap(key(Canvas.FIRE));
			ticks(4);
			hits += before - soldier.state[23];
		}
		assertEquals(0, soldier.state[27]);
		// A hit is counted as each drop in the soldier's slot 23, so the total must equal the
		// three lives it starts with.
		assertEquals(GameController.lives, hits);
		assertEquals(score + 25, hero().stateVars[27]);
	}

	@Test
	public void aRadioOperatorsAlarmBringsAWave() {
		put(43, 21);
		int count = GameController.enemyCount;
		int score = hero().stateVars[27];
		for (int i = 0; i < 100 && GameController.enemyCount == count; i++) {
			hero().stateVars[14] = 100;
			ticks(1);
		}
		assertEquals(count + 2, GameController.enemyCount);
		// spawnWave adds two soldiers while the budget allows. This takes the budget of 4 that
		// loadLevel sets down to 2.
		assertEquals(2, GameController.spawnBudget);
		assertEquals(score - 75, hero().stateVars[27]);
	}

	@Test
	public void touchingAMineHurts() {
		put(14, 24);
		hold(key(Canvas.RIGHT), 6);
		assertTrue(hero().stateVars[14] < 100);
		assertTrue(GameController.alerted);
	}

	@Test
	public void aTerminalOpensADoorOnAnotherScreen() {
		// the door at column 60 stops the player
		put(58, 21);
		hold(key(Canvas.RIGHT), 8);
		assertEquals(59, hero().stateVars[6] / 24);
		// the terminal at column 52, on the screen before, used with star
		put(52, 21);
		// Column 52 is at pixel 1248, and 1248 / 168 gives screen 7. The door at column 60 (pixel
		// 1440) is on screen 8.
		assertEquals(7, GameController.screenCol);
		ticks(2);
		tap('*');
		ticks(2);
		put(58, 21);
		assertEquals(1, enemy(15).state[22]);
		hold(key(Canvas.RIGHT), 8);
		assertTrue(hero().stateVars[6] / 24 > 60);
	}

	@Test
	public void pickupsRefillAndStayUsed() {
		put(56, 21);
		hero().stateVars[14] = 40;
		hero().stateVars[22] = 5;
		hold(key(Canvas.RIGHT), 3);
		assertEquals(100, hero().stateVars[14]);
		assertTrue(enemy(6).getSprite().isHidden());
		// the screen shown again has it no more
		put(49, 21);
		// Column 49 lies on screen 7 and column 57 on screen 8. Leaving and coming back rebuilds
		// screen 8 from its spawn list, which should no longer hold the pickup.
		put(57, 21);
		assertEquals(null, enemy(6));
		put(35, 23);
		ticks(2);
		assertEquals(15, hero().stateVars[22]);
	}

	@Test
	public void anAimedShotExplodesAMineFromAfarWithoutHurting() {
		put(14, 24);
		ticks(2);
		tap('#');
		tap('0');
		for (int i = 0; i < 5; i++) {
			tap(key(Canvas.DOWN));
		}
		assertEquals(-25, hero().stateVars[24]);
		tap(key(Canvas.FIRE));
		ticks(3);
		assertEquals(0, enemy(23).state[27]);
		assertTrue(GameController.alerted);
		assertEquals(100, hero().stateVars[14]);
	}

	@Test
	public void aGeneratorSwitchesOffALightBarrierOnAnotherScreen() throws Exception {
		// the hint at column 54 is closed first; then the barrier at 55 is deadly
		continueAt(3, 1);
		put(54, 15);
		// Soft key -7 clears busy and messageShown in handleKey, which closes the hint so that
		// play ticks again.
		canvas.keyPressed(-7);
		canvas.keyReleased(-7);
		hold(key(Canvas.RIGHT), 4);
		// State 5 is the result the player reports after touching the live barrier. tick turns it
		// into the menu after its countdown.
		assertEquals(5, GameController.getState());
		continueAt(3, 1);
		put(45, 15);
		ticks(2);
		tap('*');
		put(54, 15);
		canvas.keyPressed(-7);
		canvas.keyReleased(-7);
		hold(key(Canvas.RIGHT), 6);
		assertEquals(GameController.PLAY, GameController.getState());
		assertTrue(hero().stateVars[6] / 24 > 55);
	}
}

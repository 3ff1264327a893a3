/*
 * Walks one new game through all six levels in play order (1-1 to 1-3, then 2-1 to 2-3), checking
 * each level's start tile and save records, then every checkpoint, hint zone and mission goal.
 * These come from GameLevel's private rule tables, read by reflection. Checkpoints not yet passed
 * are reached in table order, and the progress counter stateVars[21] must rise by one each time.
 * afterMission closes the result screens, which leads to the next level and, after the sixth, back
 * to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelsTest extends GameHarness {

	/**
	 * Passing the hero as the target lets the same call read either a static or an instance field.
	 */
	private static int[][] table(String name) throws Exception {
		Field field = GameLevel.class.getDeclaredField(name);
		field.setAccessible(true);
		return (int[][]) field.get(hero());
	}

	/** Ground, a platform or a ladder at tile (col, row): something to stand on. */
	private static boolean standable(int col, int row) {
		TileMap map = GameController.getTileMap();
		// Samples one pixel below the tile's top edge, so standable(col, row + 1) tests the tile
		// under a player standing in row row.
		int tile = map.getTypeAt(col * 24 + 12, row * 24 + 1);
		return map.isWallTile(tile) || map.isPlatformTile(tile) || map.isLadderTile(tile);
	}

	/**
	 * Rule rows begin with world and level, so only rows for the level now playing count.
	 */
	private static boolean here(int[] rule) {
		return rule != null && rule[0] == GameController.world && rule[1] == GameController.level;
	}

	@Test
	public void everyLevelStartsSavedHoldsItsPlacesAndLeadsToTheNext() throws Exception {
		start();
		choose(0);
		// Expected start tile (col, row) for each level, in play order.
		int[][] starts = { { 1, 24 }, { 1, 9 }, { 1, 24 }, { 1, 2 }, { 1, 2 }, { 1, 4 } };
		for (int n = 0; n < 6; n++) {
			ticks(1);
			String name = GameController.world + "-" + GameController.level;
			assertEquals(name, starts[n][0], hero().stateVars[6] / 24);
			assertEquals(name, starts[n][1], hero().stateVars[7] / 24);
			// Level 1-1 is entered by New game, so only later levels are checked against the saved
			// start: record 1 holds the start column and the row below it, and byte 1 of record 3
			// holds the level.
			if (n > 0) {
				byte[] saved = GameController.readRecord(1);
				assertEquals(name, starts[n][0], saved[0]);
				assertEquals(name, starts[n][1] + 1, saved[1]);
				assertEquals(GameController.level, GameController.readRecord(3)[1]);
			}
			int[][] checkpoints = table("checkpointRules");
			for (int i = 0; i < checkpoints.length; i++) {
				int[] c = checkpoints[i];
				if (!here(c)) {
					continue;
				}
				assertTrue(name + " checkpoint " + i, standable(c[2], c[3] + 1));
				if (c.length > 5) {
					// the limiter closes the top of a ladder
					assertTrue(name + " limiter", GameController.getTileMap().isLadderTile(
							GameController.getTileMap().getTypeAt(c[5] * 24 + 12, c[6] * 24 + 36)));
					assertEquals(name + " limiter", GameController.limiterTile, GameController
							.getTileMap().getTypeAt(c[5] * 24 + 12, c[6] * 24 + 12));
					assertTrue(name + " respawn", standable(c[7], c[8] + 1));
				}
				// stateVars[21] counts the checkpoints passed in this level, so one already passed
				// on the way to an earlier one is skipped.
				if (i >= hero().stateVars[21]) {
					// with the progress it asks for: walk to it from the left, climb to it, or
					// walk to it from the right
					hero().stateVars[16] = c.length > 4 && c[4] > 0 ? c[4] : 0;
					// Two tiles left of the checkpoint, then four ticks of walking right; climbing
					// and an approach from the right are tried only while the counter has not
					// moved.
					put(c[2] - 2, c[3]);
					hold(key(Canvas.RIGHT), 4);
					if (hero().stateVars[21] == i) {
						hold(key(Canvas.UP), 10);
					}
					if (hero().stateVars[21] == i) {
						put(c[2] + 3, c[3]);
						hold(key(Canvas.LEFT), 6);
					}
					assertEquals(name + " checkpoint " + i, i + 1, hero().stateVars[21]);
					// Closes the checkpoint's message with the -7 soft key so the next walk is not
					// held up.
					canvas.keyPressed(-7);
					canvas.keyReleased(-7);
				}
			}
			int[][] hints = table("hintZones");
			for (int i = 0; i < hints.length; i++) {
				int[] h = hints[i];
				if (here(h)) {
					// A hint may sit on, one row above, or one row below something standable.
					assertTrue(name + " hint " + i, standable(h[2], h[3] + 1)
							|| standable(h[2], h[3]) || standable(h[2], h[3] - 1));
				}
			}
			// Three rules per world, so 2-1 reads row 3.
			int[] goal = table("missionRules")[(GameController.world - 1) * 3 + GameController.level - 1];
			// A four-element row is a place only; any other length ends with the progress the goal
			// needs, and a three-element row has no place and finishes after one tick.
			hero().stateVars[16] = goal.length != 4 ? goal[goal.length - 1] : 0;
			if (goal.length > 3) {
				assertTrue(name + " goal", standable(goal[2], goal[3]) || standable(goal[2], goal[3] + 1));
				// When the goal tile itself is solid, the player stands in the row above it.
				put(goal[2], standable(goal[2], goal[3]) ? goal[3] - 1 : goal[3]);
			} else {
				ticks(1);
			}
			// 8 done, 7 a world's last level done, 6 the last level done
			assertEquals(name, GameController.level < 3 ? 8 : GameController.world == 1 ? 7 : 6,
					GameController.getState());
			afterMission("Level" + n);
		}
		assertEquals(GameController.MENU, GameController.getState());
	}
}

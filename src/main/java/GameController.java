import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's one controller: the tick thread, the screens (menu, play, result popups, score and
 * highscore texts), the level with its tile map, player and per-screen objects, and the saved
 * records. Its state is static, as the level's code reaches it from everywhere.
 */
public final class GameController implements Runnable {

	/**
	 * States 5 to 8 come from the level's result and show its popup for a countdown. State 5
	 * returns to the menu; 6 to 8 show the score text.
	 */
	static final int MENU = 1, PLAY = 2, SCORE = 3, TABLE = 4, FORM = 10;
	private static final int SOFTKEYS = 0x20000000 | 0x40000000;
	// a screen of the view is 7 by 7 tiles
	private static final int SCREEN = 168;
	private static final int[] WALLS = { 1, 2 }, PLATFORMS = { 3 }, LADDERS = { 4 };
	// player start per mission index: tile column, and the row of the feet
	private static final int[][] starts = { { 1, 24 }, { 1, 9 }, { 1, 24 }, null, null, null,
			{ 1, 2 }, { 1, 2 }, { 1, 4 } };
	private static final String[] soundLabels = { "Sound: off", "Sound: on" };

	static GameCanvas canvas;
	private static Operation app;
	private static int state;
	private static boolean busy;
	static boolean messageShown;
	static boolean missedShown;
	static boolean tutorialOn;
	static int world;
	static int level;
	static int timeLeft;
	private static TileMap map;
	private static GameLevel hero;
	static int screenCol;
	static int screenRow;
	static EnemyActor[] enemies = new EnemyActor[16];
	static int enemyCount;
	// bit n of a type's flags: the spawn data's next value fills state slot n
	static int[] typeFlags = new int[26];
	static int maxHealth = 3;
	static int lives = 3;
	static int doorTile = 1;
	static int limiterTile = 2;
	static boolean alerted;
	static int alertCountdown;
	static int spawnBudget;
	private static SoundPlayer sound;
	// spawn data of the level, a Vector of int[] per screen
	private static Hashtable spawns = new Hashtable();

	private boolean running;
	private SpriteGroup menu;
	private int[] menuIds;
	private SpriteTextBox box;
	private boolean boxLeadsOn;
	private int countdown;

	static {
		int place = 0xF;
		int offsets = place | 1 << 4 | 1 << 13 | 1 << 22;
		int switches = place | 1 << 4 | 1 << 14 | 1 << 15 | 1 << 16 | 1 << 22;
		typeFlags[6] = typeFlags[9] = typeFlags[10] = typeFlags[23] = place;
		typeFlags[11] = typeFlags[15] = typeFlags[21] = offsets;
		typeFlags[13] = typeFlags[14] = switches;
		// slots 4-6 and 8-12: offset, patrol columns, idle ticks, facing, animations
		typeFlags[24] = typeFlags[25] = place | 0x1F70;
	}

	public GameController(Operation midlet, GameCanvas gameCanvas) {
		app = midlet;
		canvas = gameCanvas;
		tutorialOn = SettingsStore.isTutorialOn();
		sound = new SoundPlayer(midlet);
		showMenu(0);
	}

	public final void startThread() {
		running = true;
		new Thread(this).start();
	}

	/**
	 * Each loop aims at 100 ms: a tick that takes 30 ms sleeps for 70.
	 */
	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			tick();
			canvas.repaint();
			Operation.sleep((int) (100 - (System.currentTimeMillis() - start)));
		}
	}

	/** One step of the game: reads the keys once and hands them to the current screen. */
	final void tick() {
		int pressed = canvas.consumePressed();
		int held = canvas.getHeldMask();
		switch (state) {
		case MENU:
			menu.onInput(pressed, held);
			if (menu.getState() != 0) {
				choose(menu.getState());
			}
			break;
		case PLAY:
			play(pressed, held);
			break;
		case SCORE:
		case TABLE:
			box.onInput(pressed, held);
			// A score or table box closes on its own result or on either soft key.
			if (box.getState() != 0 || (pressed & SOFTKEYS) != 0) {
				closeBox();
			}
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			// play sets countdown to 30, so the popup stays for 30 ticks.
			if (--countdown <= 0) {
				if (state == 5) {
					unloadParts(false, true, true, true, true, false);
				} else {
					openBox(hero.getScoreText(), SCORE, true);
				}
			}
			break;
		}
	}

	private void play(int pressed, int held) {
		// While busy, nothing in the level moves: the player, enemies, alert, timer and screen all
		// wait until handleKey clears it.
		if (busy) {
			return;
		}
		hero.onInput(pressed, held);
		for (int i = 0; i < enemyCount; i++) {
			enemies[i].onInput(pressed, held);
		}
		if (alerted && --alertCountdown <= 0) {
			alerted = false;
		}
		// Only mission 3-3 counts down, one step per tick, and it stops at 0.
		if (world == 3 && level == 3 && timeLeft > 0) {
			timeLeft--;
		}
		followHero();
		int result = hero.getState();
		if (result != 0) {
			state = result;
			countdown = 30;
		}
	}

	public final void handleKey(int keyCode, int gameAction) {
		// a soft key closes the message shown and lets play go on
		if ((keyCode == -6 || keyCode == -7) && busy) {
			busy = false;
			messageShown = false;
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		if (state == MENU) {
			menu.draw(g);
		} else if (state == SCORE || state == TABLE) {
			box.draw(g);
		} else if (hero != null && state != FORM) {
			map.drawMap(g);
			for (int i = 0; i < enemyCount; i++) {
				enemies[i].draw(g);
			}
			hero.paintWorld(g);
			// The checkpoint's position is in map coordinates, so the scroll is subtracted to draw
			// it on screen.
			GameLevel.checkpointSprite.draw(g, GameLevel.checkpointSprite.getX() - getMapX(),
					GameLevel.checkpointSprite.getY() - getMapY());
			hero.paintHud(g);
			if (messageShown) {
				hero.messageBox.draw(g);
			}
			// Only states 5 to 8 reach this point outside play, so the popup shows just during the
			// result countdown.
			if (state != PLAY) {
				hero.popupBox.draw(g);
			}
		}
	}

	// ----------------------------------------------------------------- menu

	private void showMenu(int selection) {
		String[] labels = { "New game", "Continue", soundLabels[SettingsStore.isSoundOn() ? 1 : 0],
				"Volume: " + SettingsStore.getVolume(), "Tutorial: " + (tutorialOn ? "on" : "off"),
				"Highscores", "Exit" };
		// A written save is two bytes. A missing record reads as the four-byte default, so its
		// length of 4 means there is no save.
		boolean saved = readRecord(3).length == 2;
		int count = saved ? 7 : 6;
		menuIds = new int[count];
		String[] shown = new String[count];
		// Without a save, id 1 (Continue) is skipped, so menuIds maps rows to label ids. For
		// example, row 1 then holds Sound, id 2.
		for (int i = 0, id = 0; i < count; i++, id++) {
			if (id == 1 && !saved) {
				id++;
			}
			menuIds[i] = id;
			shown[i] = labels[id];
		}
		SpriteTextBox text = new SpriteTextBox(shown, 40, 60, 130, 100, 0, false, false, false,
				true, 0);
		menu = new SpriteGroup("/cursor.png", 28, 61, 11, count, count, 100, -1, -1,
				selection, new boolean[count], new Element[] { text });
		// The menu tune starts only when coming from another state, not when a settings change
		// rebuilds the menu.
		if (state != MENU) {
			sound.play(7);
		}
		state = MENU;
	}

	/** A menu choice: 100 + entry by fire or right, 100 - entry by left. */
	private void choose(int choice) {
		// 103 gives entry 3 with step 10; 97 gives entry 3 with step -10.
		int entry = choice >= 100 ? choice - 100 : 100 - choice;
		int step = choice >= 100 ? 10 : -10;
		// left changes only the settings
		if (step < 0 && (menuIds[entry] < 2 || menuIds[entry] > 4)) {
			showMenu(entry);
			return;
		}
		switch (menuIds[entry]) {
		case 0:
			deleteSave();
			loadLevel(1, 1, null);
			return;
		case 1:
			byte[] saved = readRecord(3);
			// The save's bytes are world then level.
			loadLevel(saved[0], saved[1], null);
			return;
		case 2:
			SettingsStore.setSoundOn(!SettingsStore.isSoundOn());
			if (SettingsStore.isSoundOn()) {
				sound.play(7);
			} else {
				sound.stop();
			}
			break;
		case 3:
			// Each press moves the volume by 10.
			SettingsStore.setVolume(SettingsStore.getVolume() + step);
			sound.setVolume(SettingsStore.getVolume());
			break;
		case 4:
			tutorialOn = !tutorialOn;
			SettingsStore.setTutorialOn(tutorialOn);
			break;
		case 5:
			showHighscores();
			return;
		case 6:
			app.quit();
			return;
		}
		// Rebuilding with the cursor on the same entry shows the changed label.
		showMenu(entry);
	}

	// ---------------------------------------------------------- text screens

	private void openBox(String text, int boxState, boolean leadsOn) {
		box = new SpriteTextBox(new String[] { text }, 8, 16, 160, 180, boxState, false,
				boxState == TABLE, true, true, 0);
		boxLeadsOn = leadsOn;
		state = boxState;
	}

	/** The tables; after a mission's form they lead on to the next level, else to the menu. */
	public final void showHighscores() {
		openBox(Highscores.getText(), TABLE, state == FORM);
	}

	private void closeBox() {
		if (!boxLeadsOn) {
			showMenu(0);
			return;
		}
		// The mission index runs 0 to 8: world 3 level 1 is 6.
		int mission = (world - 1) * 3 + level - 1;
		// Only a score box ranks. rank also remembers the score for the add that the form makes.
		int slot = state == SCORE ? Highscores.rank(mission, hero.stateVars[28]) : -1;
		if (slot >= 0) {
			// FORM keeps paint from drawing the level while the form is shown.
			state = FORM;
			app.setDisplay(new HighscoreForm(canvas, mission, slot, this, app));
		} else {
			nextLevel();
		}
	}

	// ---------------------------------------------------------------- levels

	private void nextLevel() {
		// This order must match the order in which resumeFrom reads the carry.
		int[] carry = { hero.stateVars[21], hero.stateVars[14], hero.stateVars[23],
				hero.stateVars[22], hero.stateVars[27] };
		if (level < 3) {
			loadLevel(world, level + 1, carry);
		} else if (world == 1) {
			loadLevel(3, 1, carry);
		} else {
			// the last mission is done: the game is complete
			deleteSave();
			unloadParts(false, true, true, true, true, false);
		}
	}

	/**
	 * Loads a level and its player. Without carry the player comes from the saved records;
	 * with it the save of the previous level is dropped and the player carried on.
	 */
	private void loadLevel(int w, int l, int[] carry) {
		// Drops the previous level and its sounds but keeps Operation's caches, then reloads the
		// bundles.
		unloadParts(false, false, true, false, false, true);
		world = w;
		level = l;
		Operation.loadImageBundle("/images.bin");
		Operation.loadDataBundle("/sprites.bin");
		map = new TileMap("/tiles" + w + ".png", "/map" + w + l + ".bin", true, null, 0, 0, 0,
				176, 220, null, null, PLATFORMS, LADDERS, null, null, WALLS, null, null, null,
				null, null);
		map.loadBackground("/bg" + w + ".png");
		loadSpawns("/obj" + w + l + ".bin");
		spawnBudget = 4;
		alerted = busy = messageShown = missedShown = false;
		// the last mission has five minutes
		timeLeft = (w == 3 && l == 3) ? 3000 : 0;
		int[] start = starts[(w - 1) * 3 + l - 1];
		if (carry != null) {
			// The old save is dropped before the player is built, so the new player does not read
			// it.
			deleteSave();
		}
		hero = new GameLevel(start[0], start[1] + 1);
		if (carry != null) {
			hero.resumeFrom(start[0], start[1] + 1, carry);
		}
		// -1 matches no screen, so followHero always sets up the first screen and its objects.
		screenCol = screenRow = -1;
		followHero();
		state = PLAY;
	}

	/** Shows the screen the player is on, with its objects. */
	private static void followHero() {
		// 168 pixels per screen: x 200 is column 1. Subtracting 1 keeps feet at y 168 in row 0; y
		// 169 is row 1.
		int col = hero.stateVars[6] / SCREEN;
		int row = (hero.stateVars[7] - 1) / SCREEN;
		if (col != screenCol || row != screenRow) {
			releaseEnemies();
			screenCol = col;
			screenRow = row;
			map.setScroll(col * SCREEN - 4, row * SCREEN - 30);
			hero.updateCamera();
			Vector list = screenSpawns(col, row);
			// Objects past the 16 enemy slots are not created.
			for (int i = 0; i < list.size() && enemyCount < enemies.length; i++) {
				addEnemy((int[]) list.elementAt(i));
			}
		}
	}

	private static void addEnemy(int[] data) {
		EnemyActor enemy = new EnemyActor();
		enemy.applyConfig(data);
		// Callers must check enemyCount < enemies.length first.
		enemies[enemyCount++] = enemy;
	}

	private static void releaseEnemies() {
		for (int i = 0; i < enemyCount; i++) {
			enemies[i].release();
			// Nulling the slots lets the released objects be collected.
			enemies[i] = null;
		}
		enemyCount = 0;
	}

	/** Spawn file: short count, then per spawn a byte length and that many shorts. */
	private static void loadSpawns(String path) {
		spawns.clear();
		DataInputStream in = new DataInputStream(canvas.getClass().getResourceAsStream(path));
		try {
			int count = in.readShort();
			for (int i = 0; i < count; i++) {
				int[] data = new int[in.readUnsignedByte()];
				for (int j = 0; j < data.length; j++) {
					data[j] = in.readShort();
				}
				// data 2 and 3 are the tile column and the row stood on
				screenSpawns(data[2] * 24 / SCREEN, (data[3] * 24 - 2) / SCREEN).addElement(data);
			}
			in.close();
		} catch (Exception e) {
		}
	}

	private static Vector screenSpawns(int col, int row) {
		// The key is unique while row < 1000. Any screen asked for gets an empty list, so this
		// never returns null.
		Integer key = new Integer(col * 1000 + row);
		Vector list = (Vector) spawns.get(key);
		if (list == null) {
			list = new Vector();
			spawns.put(key, list);
		}
		return list;
	}

	private static int[] findSpawn(Vector list, int id) {
		for (int i = 0; i < list.size(); i++) {
			int[] data = (int[]) list.elementAt(i);
			if (data[1] == id) {
				return data;
			}
		}
		return null;
	}

	public static final void setSpawnValue(int col, int row, int id, int index, int value) {
		int[] data = findSpawn(screenSpawns(col, row), id);
		if (data != null) {
			// The change is written into the level's spawn data, so it is still there when the
			// screen is shown again, until the next loadSpawns.
			data[index] = value;
		}
	}

	public static final int getSpawnValue(int id, int index) {
		int[] data = findSpawn(screenSpawns(screenCol, screenRow), id);
		return data == null ? -1 : data[index];
	}

	public static final void removeSpawn(int id) {
		Vector list = screenSpawns(screenCol, screenRow);
		// When no spawn has the id, nothing is removed.
		list.removeElement(findSpawn(list, id));
	}

	/**
	 * A radio operator's alarm: up to two soldiers join it on the current screen while the
	 * budget lasts. Returns how many came.
	 */
	public static final int spawnWave() {
		int count = 0;
		for (int i = 0; i < enemyCount; i++) {
			int[] s = enemies[i].state;
			// Only the first radio operator found raises the wave.
			if (s[0] == 25 && s[40] == 0) {
				// 4 when the operator stands left of the player, else 5.
				int facing = s[2] < hero.stateVars[6] ? 4 : 5;
				for (int k = 0; k < 2 && spawnBudget > 0 && enemyCount < enemies.length; k++) {
					// Ids from 900 + budget differ for each soldier. The second soldier's value 4
					// + k * 16 is 20, against the first's 4. With a budget of 4, there are two
					// full waves.
					addEnemy(new int[] { 24, 900 + spawnBudget, s[2] / 24, (s[3] + 1) / 24,
							4 + k * 16, s[5] / 24, s[6] / 24, 10, facing, 100, 0, 100 });
					spawnBudget--;
					count++;
				}
				break;
			}
		}
		// The alarm sounds even when no soldier came.
		sound.play(1);
		return count;
	}

	/**
	 * Traces a line from (x, y) over dist pixels across, facing dir, at angle degrees up,
	 * probing every step pixels. Returns null when it meets nothing, else {1 target or 0 wall,
	 * x, y, index in enemies}: an enemy's line looks for the player, the player's for a live
	 * soldier or mine.
	 */
	public static final int[] traceLine(int angle, int dir, int x, int dist, int y, int step,
			AnimSprite shooter, boolean byEnemy) {
		// Screen y grows downward, so rising means subtracting. Each point is checked for a wall
		// before any target, so a wall at the same point stops the line first.
		double slope = Math.tan(Math.toRadians(angle));
		for (int d = step; d <= dist; d += step) {
			int px = x + dir * d;
			int py = y - (int) (d * slope);
			if (map.isWallTile(map.getTypeAt(px, py))) {
				return new int[] { 0, px, py, -1 };
			}
			if (byEnemy) {
				if (inBox(hero.player, hero.stateVars[6], hero.stateVars[7], px, py)) {
					return new int[] { 1, px, py, -1 };
				}
			} else {
				for (int i = 0; i < enemyCount; i++) {
					int[] s = enemies[i].state;
					// Only live enemies (slot 27 is 1) of type 23 or 24 and up count, and never
					// the shooter's own sprite.
					if (s[27] == 1 && (s[0] == 23 || s[0] >= 24)
							&& enemies[i].getSprite() != shooter
							&& inBox(enemies[i].getSprite(), s[2], s[3], px, py)) {
						return new int[] { 1, px, py, i };
					}
				}
			}
		}
		return null;
	}

	private static boolean inBox(AnimSprite sprite, int sx, int sy, int px, int py) {
		int f = sprite.getFrame();
		// These bounds are inclusive, unlike the strict ones in collidesWith.
		return !sprite.isHidden() && px >= sx - sprite.getLeftExtent(f)
				&& px <= sx + sprite.getRightExtent(f) && py >= sy - sprite.getTopExtent(f)
				&& py <= sy + sprite.getBottomExtent(f);
	}

	/**
	 * Starts an explosion at screen point (x, y) showing frames; it costs the player damage
	 * energy when its frame touches the player.
	 */
	public static final void startExplosion(AnimSprite sprite, int[] frames, int x, int y,
			int step, int damage, int reach, int repeat) {
		sprite.setSequence(frames);
		sprite.setPosition(x, y);
		sound.play(0);
		if (sprite.collidesWith(hero.player)) {
			// Damage is checked once, at the start only.
			hero.takeHit(damage, 0, 999);
		}
	}

	// --------------------------------------------------------------- records

	public static final byte[] readRecord(int id) {
		try {
			// false here: a missing store throws, and the default below is returned.
			RecordStore store = RecordStore.openRecordStore("Save", false);
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			if (data != null && data.length > 0) {
				return data;
			}
		} catch (Exception e) {
		}
		// a missing record reads as unset values
		return new byte[] { -100, -100, -100, -100 };
	}

	public static final void writeRecord(byte[] data, int id) {
		try {
			RecordStore store = RecordStore.openRecordStore("Save", true);
			// Record ids start at 1. Empty records are added up to 5 so that setRecord works for
			// ids 1 to 5.
			while (store.getNumRecords() < 5) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final void deleteSave() {
		try {
			// Deletes the whole store, every record in it.
			RecordStore.deleteRecordStore("Save");
		} catch (Exception e) {
		}
	}

	// ----------------------------------------------------------------- state

	/**
	 * Frees what the flags name: stop ends the thread, menu shows the menu afterwards, level
	 * drops the level, images and data empty Operation's caches, sound stops the sounds.
	 */
	public final void unloadParts(boolean stop, boolean showsMenu, boolean level,
			boolean images, boolean data, boolean sounds) {
		if (stop) {
			running = false;
		}
		// The null check makes a repeated unload do nothing here.
		if (level && hero != null) {
			releaseEnemies();
			hero.release();
			map.release();
			hero = null;
			map = null;
		}
		if (images) {
			Operation.clearImages();
		}
		if (data) {
			Operation.clearData();
		}
		if (sounds) {
			sound.stop();
		}
		if (showsMenu) {
			// The menu is built last, after the level is freed.
			showMenu(0);
		}
	}

	public static final int getState() {
		return state;
	}

	/** Holds the play tick until a soft key is pressed. */
	public static final void setBusy() {
		busy = true;
	}

	/** Shows the level's message box. */
	public static final void showMessage() {
		messageShown = true;
	}

	public static final GameCanvas getCanvas() {
		return canvas;
	}

	public static final TileMap getTileMap() {
		return map;
	}

	public static final Element getHero() {
		return hero;
	}

	public static final int getMapX() {
		return map.getScrollX();
	}

	public static final int getMapY() {
		return map.getScrollY();
	}

	public static final SoundPlayer getSound() {
		return sound;
	}
}

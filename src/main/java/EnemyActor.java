/*
 * Runs one map object whose kind is set by state[0]: collected items, signs, switches, doors, trip
 * sensors, mines and patrolling shooters. applyConfig fills the shared state array from a spawn
 * record and loads the sprite. onInput then runs once per tick, branching on state[0] for player
 * contact, persisted spawn values and, for types 24 and 25, walking, spotting, shooting and
 * raising an alarm. draw renders the result and damage handles hits. Shooter motion is a small
 * machine: setAnimation picks a list of motion ids, advanceFrame steps through it, and
 * playAnimation sets speed, facing, sequence and the tick count that onInput counts down.
 * applyConfig must run before onInput or draw.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyActor extends Element {

	/**
	 * Motion ids index this table: 0 stands still, 1 walks, 2 alarms, 3 shoots and is rebuilt per
	 * shooter in applyConfig, 4 supplies the filler frame for 3, and 5 plays on death.
	 */
	private int[][] frameSequences = new int[][] { {2}, {2, 3, 4, 3}, {6, 6, 6, 7, 7, 7}, {0, 1}, {0}, {8, 9, 10} };
	private int[] explosionFrameIds = new int[] { 0, 1, 2, 3, 4 };
	private int[] placesignFrames = new int[] { 1, 1, 1, 2, 2, 2 };
	private int[] terminalFrames = new int[] { 2 };
	protected AnimSprite sprite;
	private ImageSprite alarmImage;
	private int[] lichtFrames = new int[] { 1, 2 };
	private int[] frameZero = new int[] { 0 };
	private int[] generatorOffFrames = new int[] { 1 };
	private int[] terminalIdleFrames = new int[] { 0, 1 };
	private int[] currentAnim;
	private AnimSprite playerSprite;
	private GameLevel level;
	private AnimSprite explosionSprite;
	/**
	 * Slots 0 to 26 come from the spawn record; the rest are runtime: 27 active flag, 31 ticks of
	 * locked behaviour, 35 ticks left in the current motion, 39 alarm bit flags, 40 alarm
	 * countdown, 42 explosion countdown.
	 */
	protected int[] state = new int[44];


	/**
	 * Resets state, then unpacks data: bit tf of typeFlags for type data[0] says whether slot tf
	 * is present, and present values are taken from data in order. Positions arrive in 24-pixel
	 * tiles and are turned into pixels.
	 */
	public final void applyConfig(int[] data) {
		this.resetState();
		int ctr = 0;

		// copy the values flagged for this spawn type into the matching state slots
		int tf = 0;
		while (tf < 27) {

			if ((GameController.typeFlags[data[0]] & 1L << tf) != 0L)
				this.state[tf] = data[ctr++];
			++tf;
		}
		// Tile column to the pixel at the tile's centre: column 3 gives (7*24)>>1 = 84. Types 24
		// and 25 convert the column themselves below.
		if (this.state[0] != 24 && this.state[0] != 25) {
			this.state[2] = ((this.state[2] << 1) + 1) * 24 >> 1;
		}

		// Tile row to the bottom pixel row of the tile above it, where the reference pixel sits:
		// row 5 gives 119.
		this.state[3] = this.state[3] * 24 - 1;
		switch (this.state[0]) {
			case 9: {
				this.loadSprite("/pickups.spr");
				this.sprite.setFrame(0);
				break;
			}
			case 6: {
				this.loadSprite("/pickups.spr");
				this.sprite.setFrame(1);
				break;
			}
			case 10: {
				this.loadSprite("/scientist.spr");
				break;
			}
			case 11: {
				// Types 11, 15 and 21 add the pixel offsets in slots 4 and 13 to the converted
				// position.
				this.state[2] += this.state[4];
				this.state[3] += this.state[13];
				this.loadSprite("/placesign.spr");
				this.sprite.setSequence((this.state[22] == 1) ? this.placesignFrames : this.frameZero);
				break;
			}
			case 14: {
				this.loadSprite("/generator.spr");
				this.sprite.setFrame((this.state[22] == 1) ? 1 : 0);
				break;
			}
			case 15: {
				this.loadSprite("/tuer.spr");
				this.sprite.setFrame((this.state[22] == 1) ? 1 : 0);
				this.state[2] += this.state[4];
				this.state[3] += this.state[13];
				break;
			}
			case 13: {
				this.loadSprite("/terminal.spr");
				this.sprite.setSequence((this.state[22] == 1) ? this.terminalFrames : this.terminalIdleFrames);
				break;
			}
			case 21: {
				this.loadSprite("/enemy_lichtschranke.spr");
				this.state[2] += this.state[4];
				this.state[3] += this.state[13];
				this.sprite.setSequence((this.state[22] == 1) ? this.frameZero : this.lichtFrames);
				break;
			}
			case 24:
			case 25: {
				// An offset above 24 centres the column; otherwise it is a pixel offset inside the
				// tile, so column 2 with offset 5 gives 53.
				this.state[2] = (this.state[4] > 24) ? (((this.state[2] << 1) + 1) * 24 >> 1) : (this.state[2] * 24 + this.state[4]);
				this.state[7] = 2;
				// Record facing 4 becomes right (1) and 5 left (-1); the speed of 2 pixels per
				// tick is signed by facing and also kept in slot 34.
				if (this.state[9] == 4) this.state[9] = 1;
				else if (this.state[9] == 5) this.state[9] = -1;
				this.state[34] = this.state[7] = this.state[9] == 1 ? this.state[7] : -this.state[7];
				// Sight range in pixels while no global alert is on.
				this.state[33] = 104;

				// Slot 26 keeps the original of slot 21 so playAnimation can restore it after a
				// one-off change.
				this.state[21] = this.state[26] = GameController.maxHealth;
				this.state[23] = GameController.lives;

				// The shooting sequence is rebuilt with maxHealth+1 entries; index 1 keeps the old
				// second entry and the rest take sequence 4's frame, so maxHealth 3 gives {0, 1,
				// 0, 0}.
				int tmp = this.frameSequences[3][1];
				this.frameSequences[3] = new int[this.state[21] + 1];

				for (int i = 0; i < this.frameSequences[3].length; ++i) {
					this.frameSequences[3][i] = (i == 1) ? tmp : this.frameSequences[4][0];
				}

				// Patrol bounds become tile centres too.
				this.state[5] = ((this.state[5] << 1) + 1) * 24 >> 1;
				this.state[6] = ((this.state[6] << 1) + 1) * 24 >> 1;

				// Ticks to the bound ahead are the distance halved and rounded up, since speed is
				// 2: at x 60 facing right with right bound 156, (96+1)/2 = 48. Slot 37 holds the
				// ticks for a whole bound-to-bound walk.
				int walkDistance = (this.state[9] != 1) ? (this.state[2] - this.state[5]) : (this.state[6] - this.state[2]);
				int patrolRange = this.state[6] - this.state[5];
				if (patrolRange != 0) {
					this.state[36] = this.state[35] = (walkDistance + 2 - 1) / 2;
					this.state[37] = (patrolRange + 2 - 1) / 2;
				} else {
					// With equal bounds the shooter never moves: every tick count takes slot 8,
					// speed is zeroed and slot 38 marks it stationary.
					this.state[35] = this.state[36] = this.state[37] = this.state[8];
					this.state[34] = this.state[7] = 0;
					this.state[38] = 1;
				}
				this.loadSprite("/enemy_soldier.spr");

				this.setAnimation(this.state[12]);
				if (this.state[12] >= 100) this.state[30] = 1;
				// Starting in alarm id 106 begins the alarm at once: the lock covers the alarm
				// sequence plus 42 ticks, and bit 0x1 keeps it from starting again.
				if (this.state[12] == 106) {
					this.countAnimFrames();
					this.state[31] += 42;
					this.state[39] |= 0x1;
				}
				break;
			}
			case 23: {
				this.loadSprite("/mine.spr");
				this.state[23] = 1;
				break;
			}
			default: {
				break;
			}
		}
		// The hero object is cast to GameLevel; its player sprite is the target of every collision
		// and sight test here.
		this.level = (GameLevel)GameController.getHero();
		this.playerSprite = this.level.player;
	}

	/**
	 * Clears the runtime slots so the object can be reconfigured; -1 marks counters and animation
	 * ids as unset, and slot 27 = 1 makes it active.
	 */
	private void resetState() {
		this.alarmImage = null;
		this.explosionSprite = null;
		this.state[27] = 1;
		this.state[39] = this.state[23] = this.state[31] = 0;
		this.state[42] = this.state[41] = this.state[40] = this.state[28] = this.state[32] = this.state[12] = -1;
		this.state[38] = this.state[43] = this.state[30] = 0;

	}

	private void loadSprite(String path) {
		this.sprite = new AnimSprite(path);
		// Reference pixel at bottom centre, so state[2] and state[3] name the feet point.
		this.sprite.setRefPixel(this.sprite.getWidth() >> 1, this.sprite.getHeight() - 1);
	}

	/**
	 * Chooses the motion list for a behaviour id and primes slots 29 and 35 so the next
	 * advanceFrame plays its first entry. Ids 106, 3 and 4 interrupt a walk: on the first
	 * interruption (slot 30 is 0), the ticks left are saved in slot 36 so playAnimation can resume
	 * the walk later. Ids with no case leave currentAnim unchanged.
	 */
	private void setAnimation(int animId) {
		switch (animId) {
			case 106: {
				this.currentAnim = new int[] { 2 };
				if (this.state[30] == 0) {
					this.state[36] = this.state[35];
					this.state[35] = 0;
					this.state[29] = this.currentAnim.length - 1;
					this.state[30] = 1;
				} else if (this.state[12] != animId) {
					this.state[35] = 0;
				}
				break;
			}
			case 101: {
				this.currentAnim = new int[] { 0 };
				this.state[35] = 0;
				// Sets the index one before the one stored in slot 11, so advancing resumes there;
				// with slot 11 at 0 it wraps to the last entry and advancing lands on entry 0.
				this.state[29] = (this.state[11] - 1 < 0) ? (this.currentAnim.length - 1) : (this.state[11] - 1);
				break;
			}
			case 3:
			case 4: {
				this.currentAnim = new int[] { animId };
				if (this.state[30] == 0) {
					this.state[36] = this.state[35];
					this.state[35] = 0;
					this.state[29] = this.currentAnim.length - 1;
					this.state[30] = 1;
				} else if (this.state[12] != animId) {
					this.state[35] = 0;
				}
				break;
			}
			case 105: {
				this.currentAnim = new int[] { 0 };
				this.state[35] = 0;
				this.state[29] = (this.state[11] - 1 < 0) ? (this.currentAnim.length - 1) : (this.state[11] - 1);
				break;
			}
			case 107: {
				this.currentAnim = new int[] { 5 };
				this.state[35] = 0;
				this.state[29] = this.currentAnim.length - 1;
				this.state[30] = 1;
				break;
			}
			case 100: {
				this.currentAnim = new int[] { 1 };
				this.state[35] = 0;
				this.state[29] = (this.state[11] - 1 < 0) ? (this.currentAnim.length - 1) : (this.state[11] - 1);
				break;
			}
			case 5: {
				this.currentAnim = new int[] { 5 };
				this.state[35] = 0;
				this.state[29] = this.currentAnim.length - 1;
				this.state[30] = 1;
				break;
			}
		}
		// Recorded for every id; onInput compares it with slot 10 to return to the desired
		// behaviour.
		this.state[12] = animId;
	}

	/**
	 * Starts one motion: sets speed (slot 7), facing and transform (4 when facing left), sequence
	 * and ticks in slot 35, and records the motion in slot 28.
	 */
	private void playAnimation(int animId) {
		switch (animId) {
			case 5: {
				// Death motion drifts 2 pixels per tick away from level.stateVars[6], or stays put
				// while stateVars[0] is 15; it lasts one tick per frame, 3 ticks.
				this.state[7] = (this.level.stateVars[0] == 15) ? 0 : ((this.state[2] <= this.level.stateVars[6]) ? -2 : 2);
				this.sprite.setSequence(this.frameSequences[5]);
				this.sprite.setTransform((this.state[9] == 1) ? 0 : 4);
				this.state[35] = this.frameSequences[5].length;
				this.state[28] = 5;
				break;
			}
			case 0: {
				// Id 105 idles without turning. Otherwise a fresh idle after a walk reverses
				// facing and waits a full patrol's ticks, while an idle after an interruption
				// resumes the saved ticks and only normalises facing to 1 or -1.
				if (this.state[10] != 105) {
					if (this.state[30] == 0) {
						this.state[9] = ((this.state[9] == 1) ? -1 : 1);
						this.state[35] = this.state[37];
					} else {
						this.state[35] = this.state[36];
						this.state[9] = ((this.state[9] == 1) ? 1 : -1);
						this.state[30] = 0;
					}
				}
				this.sprite.setSequence(this.frameSequences[0]);
				this.sprite.setTransform((this.state[9] == 1) ? 0 : 4);
				this.state[28] = this.state[32] = 0;
				return;
			}
			case 3: {
				this.state[7] = 0;
				this.sprite.setSequence(this.frameSequences[animId]);
				this.sprite.setTransform((this.state[9] == 1) ? 0 : 4);
				this.state[35] = this.frameSequences[animId].length;
				// A one-off count in slot 21, set by checkTriggers on contact, overrides the
				// length: slot 21 = 1 gives 2 ticks, then slot 21 goes back to its value from slot
				// 26.
				if (this.state[21] != this.state[26]) {
					this.state[35] = this.state[31] = this.state[21] + 1;
					this.state[21] = this.state[26];
				}
				this.state[28] = animId;
				return;
			}
			case 2: {
				this.state[7] = 0;
				this.sprite.setSequence(this.frameSequences[2]);
				this.sprite.setTransform((this.state[9] == 1) ? 0 : 4);
				// The alarm lasts 42 ticks beyond its 6-frame sequence, so slots 35 and 40 start
				// at 48; the alarm image is placed above the sprite in screen coordinates.
				this.state[35] = this.state[40] = 42 + this.frameSequences[2].length;
				this.state[28] = 2;
				this.alarmImage = new ImageSprite("/enemy_alarm.png", this.state[2] - GameController.getMapX(), this.state[3] - this.sprite.getHeight() - GameController.getMapY());
				return;
			}
			case 1: {
				// Same turn-or-resume rule as idle, but a turn also negates the speed in slot 34
				// so the walk reverses.
				if (this.state[30] == 0) {
					this.state[7] = this.state[34] = -this.state[34];
					this.state[9] = ((this.state[9] == 1) ? -1 : 1);
					this.state[35] = this.state[37];
				} else {
					this.state[35] = this.state[36];
					this.state[7] = this.state[34];
					this.state[9] = ((this.state[9] == 1) ? 1 : -1);
					this.state[30] = 0;
				}
				this.sprite.setSequence(this.frameSequences[1]);
				this.sprite.setTransform((this.state[9] == 1) ? 0 : 4);
				this.state[28] = this.state[32] = 1;
				return;
			}
		}
	}

	/**
	 * Sums the sequence lengths of every motion in currentAnim into the lock counter, slot 31; for
	 * the alarm list {2} this is 6.
	 */
	private void countAnimFrames() {
		int frameCount = 0;
		int ai = 0;
		while (ai < this.currentAnim.length) {
			int frameId = this.currentAnim[ai];
			frameCount += this.frameSequences[frameId].length;
			++ai;
		}
		this.state[31] = frameCount;
	}

	private void advanceFrame() {
		// Wraps the index, which stays 0 for the one-entry lists setAnimation builds. For ids 100
		// or more the index is kept in slot 11 so setAnimation can resume from it.
		int next = this.state[29] = (this.state[29] + 1) % this.currentAnim.length;
		if (this.state[12] >= 100) {
			this.state[11] = next;
		}
		int animId = this.currentAnim[next];
		this.playAnimation(animId);
	}

	/**
	 * Runs one tick for this object on the branch picked by state[0]; types 24 and 25 switch into
	 * each other here.
	 */
	public final void onInput(int pressed, int held) {
		// An inactive object with no lock ticks left only follows the scrolling map; lock ticks
		// let an explosion or death motion finish after deactivation.
		if (this.state[27] != 1 && this.state[31] <= 0) {
			this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
			return;
		}
		int targetX = 0;
		switch (this.state[0]) {
			case 6: {
				// useItem returning 1 means the item was taken; the spawn is removed so it does
				// not come back.
				if (this.sprite.collidesWith(this.playerSprite) && this.level.useItem(6, 100) == 1) {
					this.sprite.setHidden(true);
					GameController.removeSpawn(this.state[1]);
					this.state[27] = 0;
				}
				this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
				break;
			}
			case 9: {
				if (this.sprite.collidesWith(this.playerSprite) && this.level.useItem(9, 10) == 1) {
					this.sprite.setHidden(true);
					GameController.removeSpawn(this.state[1]);
					this.state[27] = 0;
				}
				this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
				break;
			}
			case 10: {
				if (this.sprite.collidesWith(this.playerSprite)) {
					// While touching, stateVars[1] shows prompt 3 and slot 43 remembers it, so
					// leaving clears the prompt only once. When stateVars[5] is 6 the contact
					// completes: stateVars[16] counts it and the spawn is removed.
					this.level.stateVars[1] = 3;
					this.state[43] = 1;
					if (this.level.stateVars[5] == 6) {
						this.level.stateVars[16]++;
						this.level.stateVars[1] = -1;
						GameController.removeSpawn(this.state[1]);
						this.state[27] = 0;
					}
				} else if (this.state[43] == 1) {
					this.level.stateVars[1] = -1;
					this.state[43] = 0;
				}
				this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
				break;
			}
			case 11: {
				if (this.sprite.collidesWith(this.playerSprite)) {
					// Only a sign not yet activated reacts; activation is also written to this
					// spawn's value 6 for the current screen.
					if (this.state[22] == 0) {
						this.level.stateVars[1] = 2;
						this.state[43] = 1;
						if (this.level.stateVars[5] == 6) {
							this.level.stateVars[16]++;
							this.state[22] = 1;
							GameController.setSpawnValue(GameController.screenCol, GameController.screenRow, this.state[1], 6, 1);
							this.sprite.setSequence(this.placesignFrames);
							this.level.stateVars[1] = -1;
						}
					}
				} else if (this.state[43] == 1) {
					this.level.stateVars[1] = -1;
					this.state[43] = 0;
				}
				this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
				this.sprite.nextFrame();
				break;
			}
			case 13:
			case 14: {
				if (this.sprite.collidesWith(this.playerSprite)) {
					if (this.state[22] == 0) {
						this.level.stateVars[1] = 1;
						this.state[43] = 1;
						if (this.level.stateVars[5] == 6) {
							// Activation writes value 8 for this spawn and value 6 for the spawn
							// named by slots 14 to 16; value 6 is what types 15 and 21 poll for
							// their own spawn.
							this.state[22] = 1;
							GameController.setSpawnValue(GameController.screenCol, GameController.screenRow, this.state[1], 8, this.state[22]);
							GameController.setSpawnValue(this.state[14], this.state[15], this.state[16], 6, this.state[22]);
							if (this.state[0] == 13) {
								this.sprite.setSequence(this.terminalFrames);
							} else {
								this.sprite.setSequence(this.generatorOffFrames);
							}
							this.level.stateVars[1] = -1;
						}
					}
				} else if (this.state[43] == 1) {
					this.level.stateVars[1] = -1;
					this.state[43] = 0;
				}
				if (this.state[0] == 13)
					this.sprite.nextFrame();

				this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
				break;
			}
			case 15: {
				int doorUnlocked;
				// Polls this spawn's value 6 and changes frame only when it differs from slot 22.
				if ((doorUnlocked = GameController.getSpawnValue(this.state[1], 6)) == 1 && this.state[22] != doorUnlocked) {
					this.state[22] = 1;
					this.sprite.setFrame(1);
				} else if ((doorUnlocked = GameController.getSpawnValue(this.state[1], 6)) == 0 && this.state[22] != doorUnlocked) {
					this.state[22] = 0;
					this.sprite.setFrame(0);
				}
				this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());

				break;
			}
			case 21: {
				int lockState;
				if ((lockState = GameController.getSpawnValue(this.state[1], 6)) == 1 && this.state[22] != lockState) {
					this.state[22] = 1;
					this.sprite.setSequence(this.frameZero);
				} else if ((lockState = GameController.getSpawnValue(this.state[1], 6)) == 0 && this.state[22] != lockState) {
					this.state[22] = 0;
					this.sprite.setSequence(this.lichtFrames);
				}
				// Contact while active and unlocked sets off an explosion: slots 31 and 42 take
				// its frame count, the spawn value marks the sensor off, and a global alert runs
				// for 50 ticks.
				if (this.sprite.collidesWith(this.playerSprite) && this.state[27] == 1 && this.state[22] == 0) {
					this.explosionSprite = new AnimSprite("/explosion.spr");
					this.explosionSprite.setRefPixel(this.explosionSprite.getWidth() >> 1, this.explosionSprite.getHeight() - 1);
					this.explosionSprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
					GameController.startExplosion(this.explosionSprite, this.explosionFrameIds, this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY(), 2, 100, 100, -1);
					this.state[31] = this.state[42] = this.explosionSprite.getFrames().length;
					this.state[27] = 0;
					GameController.setSpawnValue(GameController.screenCol, GameController.screenRow, this.state[1], 6, 1);
					this.sprite.setSequence(new int[] { 0 });
					GameController.alerted = true;
					GameController.alertCountdown = 50;
				}
				// Post-decrement: with 5 frames the explosion advances on five ticks and reaches 0
				// after the fifth, when it is dropped; later ticks push slot 42 below -1 without
				// effect.
				if (this.state[42]-- > 0) {
					this.explosionSprite.nextFrame();
					this.explosionSprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
				}
				if (this.state[42] == 0) {
					this.explosionSprite = null;
					this.state[42] = -1;
				}
				this.sprite.nextFrame();
				this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
				if (this.state[31] > 0) {
					this.state[31] -= 1;
				}
				break;
			}
			case 23: {
				this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
				// Contact explodes the mine the same way, hides it and deactivates it.
				if (this.sprite.collidesWith(this.playerSprite)) {
					this.explosionSprite = new AnimSprite("/explosion.spr");
					this.explosionSprite.setRefPixel(this.explosionSprite.getWidth() >> 1, this.explosionSprite.getHeight() - 1);
					GameController.startExplosion(this.explosionSprite, this.explosionFrameIds, this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY(), 2, 100, 100, -1);
					this.state[31] = this.state[42] = this.explosionSprite.getFrames().length;
					GameController.alerted = true;
					GameController.alertCountdown = 50;
					this.sprite.setHidden(true);
					this.state[27] = 0;
				}
				if (this.state[42]-- > 0) {
					this.explosionSprite.nextFrame();
					this.explosionSprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
				}
				if (this.state[42] == 0) {
					this.explosionSprite = null;
					this.state[42] = -1;
					this.state[27] = 0;
				}
				this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
				if (this.state[31] > 0) {
					this.state[31] -= 1;
				}
				break;
			}
			case 24: {
				// Slot 41 keeps the shooter hidden for that many ticks.
				if (this.state[41] > 0) {
					this.sprite.setHidden(true);
					this.state[41] -= 1;
				} else {
					this.sprite.setHidden(false);
					// Bit 0x2 marks a shooter sent back to type 24 for lack of spawn budget; once
					// budget returns it becomes type 25 again.
					if ((this.state[39] & 0x2) == 2 && GameController.spawnBudget > 0) {
						this.state[0] = 25;
						this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
					} else {
						// Moves through the current motion until its ticks run out, then
						// advanceFrame starts the next motion.
						if (this.state[35] > 0) {
							this.state[2] += this.state[7];
							this.sprite.nextFrame();
							this.state[35] -= 1;
						} else {
							this.advanceFrame();
						}
						this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
						this.checkTriggers(-1);
						// Frame 1 fires: each tick on it plays sound 3, raises a 50-tick global
						// alert and traces ahead, first 32 pixels above the feet, then at half the
						// player's frame height; a result with hit[0] equal to 1 damages the
						// player at the hit's screen y.
						if (this.sprite.getFrame() == 1) {
							GameController.getSound().play(3);
							GameController.alerted = true;
							GameController.alertCountdown = 50;
							// Distance from the shooter to the edge of the 176-pixel-wide view it
							// faces.
							targetX = ((this.state[9] == 1) ? (176 + GameController.getMapX() - this.state[2]) : (this.state[2] - GameController.getMapX()));
							int[] hit = GameController.traceLine(0, this.state[9], this.state[2], targetX, this.state[3] - 32, 6, this.sprite, true);
							if (hit == null || (hit != null && hit[0] == 0))
								hit = GameController.traceLine(0, this.state[9], this.state[2], targetX, this.state[3] - (this.playerSprite.getFrameHeight(0) >> 1), 6, this.sprite, true);
							if (hit != null && hit[0] == 1) {
								this.level.takeHit(5, 0, hit[2] - GameController.getMapY());
							}
						}
						// When the lock ends, behaviour returns to the desired id in slot 10.
						if (this.state[31] == 0) {
							if (this.state[12] != this.state[10]) {
								this.setAnimation(this.state[10]);
							}
						}
						if (this.state[31] > 0) {
							this.state[31] -= 1;
						}
					}
				}
				break;
			}
			case 25: {
				// Without spawn budget, a shooter that is not alarming drops to type 24, and bit
				// 0x2 makes that step reversible.
				if ((this.state[39] & 0x2) == 0 && GameController.spawnBudget < 1 && this.state[12] != 106) {
					this.state[39] |= 0x2;
					this.state[0] = 24;
					this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
				} else {
					if (this.state[35] > 0) {
						this.state[2] += this.state[7];
						this.sprite.nextFrame();
						this.state[35] -= 1;
					} else {
						this.advanceFrame();
					}
					this.sprite.setPosition(this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY());
					targetX = ((this.state[9] == 1) ? (176 + GameController.getMapX() - this.state[2]) : (this.state[2] - GameController.getMapX()));
					// Without a global alert, sight is capped at slot 33's 104 pixels.
					if (!GameController.alerted)
						targetX = (this.state[33] > targetX) ? targetX : this.state[33];
					int[] posHit;
					// Spots the player when the shooter is on the 176 by 220 view, the player is
					// visible, no lock runs, and either trace hits or the sprites touch, unless
					// stateVars[0] is 6 and the shooter is above stateVars[7]. Any global alert
					// also counts while the shooter is active.
					if ((this.state[2] > GameController.getMapX() && this.state[2] < GameController.getMapX() + 176 && this.state[3] - this.sprite.getHeight() > GameController.getMapY() && this.state[3] < GameController.getMapY() + 220 && !this.playerSprite.isHidden() && this.state[31] == 0 && ((posHit = GameController.traceLine(0, this.state[9], this.state[2], targetX, this.state[3] - 32, 6, this.sprite, true)) != null && posHit[0] == 1 || (posHit = GameController.traceLine(0, this.state[9], this.state[2], targetX, this.state[3] - (this.playerSprite.getFrameHeight(0) >> 1), 6, this.sprite, true)) != null && posHit[0] == 1 || this.sprite.collidesWith(this.playerSprite)) && (this.level.stateVars[0] != 6 || this.state[3] >= this.level.stateVars[7])) || (GameController.alerted && this.state[27] == 1)) {
						// Bit 0x1 lets the alarm start once, and only while spawn budget is left.
						if ((this.state[39] & 0x1) == 0 && GameController.spawnBudget > 0) {
							this.setAnimation(106);
							this.countAnimFrames();
							this.state[31] += 42;
							this.state[39] |= 0x1;
						}
					}
					// Slot 40 counts down the alarm; at 0 a wave is spawned and recorded, the
					// alert renewed, and the shooter becomes type 24 with the alarm bit set,
					// turning toward stateVars[6] unless its desired behaviour is 100.
					if (this.state[40] > 0) {
						this.state[40] -= 1;
					} else if (this.state[40] == 0) {
						int spawnCount = GameController.spawnWave();
						this.level.recordEvent(1, spawnCount);
						this.state[40] = -1;
						GameController.alerted = true;
						GameController.alertCountdown = 50;
						this.state[0] = 24;
						this.state[30] = 1;
						this.state[39] = 1;
						this.state[31] = 0;
						this.state[35] = 0;
						if (this.state[10] != 100) this.updateFacing();

						// Leaves the switch, skipping the lock and behaviour checks for this tick.
						break;
					}
					if (this.state[31] == 0) {
						if (this.state[12] != this.state[10]) {
							this.setAnimation(this.state[10]);
						}
					}
					if (this.state[31] > 0) {
						this.state[31] -= 1;
					}
				}
				break;
			}
		}
	}

	public final void draw(Graphics g) {
		// A deactivated type 10 is not drawn.
		if (this.state[0] == 10 && this.state[27] == 0)
			return;

		this.sprite.draw(g);
		if (this.explosionSprite != null) {
			this.explosionSprite.draw(g);
		}
		// While the alarm counts down, draws its image and red dots: from 48 the first dot appears
		// at 42, the second at 28 and the third at 14.
		if ((this.state[39] & 0x1) != 0 && this.state[40] > -1 && !this.sprite.isHidden()) {
			if (this.alarmImage != null) {
				this.alarmImage.drawAt(g, this.state[2] - GameController.getMapX(), this.state[3] - this.sprite.getHeight() - GameController.getMapY(), 33);
			}
			int ox = this.state[2] - GameController.getMapX() - 1;
			int oy = this.state[3] - this.sprite.getHeight() - 3 - GameController.getMapY();
			g.setColor(16711680);
			if (this.state[40] <= 42) {
				g.fillRect(ox - 5, oy, 2, 2);
			}
			if (this.state[40] <= 28) {
				g.fillRect(ox, oy, 2, 2);
			}
			if (this.state[40] <= 14) {
				g.fillRect(ox + 5, oy, 2, 2);
			}
		}
	}

	public final AnimSprite getSprite() {
		return this.sprite;
	}

	public final int getState() {
		return 0;
	}
	/**
	 * Drops every reference, including state, so no method can run afterwards.
	 */
	public final void release() {
		this.playerSprite = null;
		this.explosionSprite = null;
		this.sprite = null;
		this.state = null;
		this.level = null;
		this.alarmImage = null;
	}

	/**
	 * Subtracts from the hit points in slot 23 and acts once, when they drop below 1 while active.
	 * A mine explodes as on contact; types 24 and 25 start death motion 107, cancel the alarm
	 * countdown, deactivate and record event 2. The spawn is removed in both paths.
	 */
	public final void damage(int amount, int hitType) {
		this.state[23] -= amount;
		if (this.state[23] < 1 && this.state[27] == 1) {
			if (this.state[0] == 23) {
				this.sprite.setHidden(true);
				GameController.removeSpawn(this.state[1]);
				this.state[27] = 0;
				this.explosionSprite = new AnimSprite("/explosion.spr");
				this.explosionSprite.setRefPixel(this.explosionSprite.getWidth() >> 1, this.explosionSprite.getHeight() - 1);
				GameController.startExplosion(this.explosionSprite, this.explosionFrameIds, this.state[2] - GameController.getMapX(), this.state[3] - GameController.getMapY(), 2, 100, 100, -1);
				this.state[31] = this.state[42] = this.explosionSprite.getFrames().length;
			} else {
				if (this.state[0] == 24 || this.state[0] == 25) {
					this.setAnimation(107);
					// The lock covers the 3-tick death sequence, so onInput keeps running it after
					// deactivation.
					this.countAnimFrames();
					this.state[40] = -1;
					this.state[27] = 0;
				}
				if (this.state[0] == 24 || this.state[0] == 25) {
					this.level.recordEvent(2, 1);
				}
				GameController.removeSpawn(this.state[1]);
			}
		}
	}

	/**
	 * Reaction check for type 24. Seeing the player along either trace starts shooting motion 3
	 * with a lock. Otherwise, touching the player on screen while active fires a 2-tick shot and
	 * turns toward stateVars[6], unless stateVars[0] is 6 and the shooter is above stateVars[7].
	 */
	private void checkTriggers(int dir) {
		int targetX = (this.state[9] == 1) ? (176 + GameController.getMapX() - this.state[2]) : (this.state[2] - GameController.getMapX());
		if (!GameController.alerted)
			targetX = (this.state[33] > targetX) ? targetX : this.state[33];
		int[] posHit;
		if (!this.playerSprite.isHidden() && this.state[31] == 0 && this.state[2] > GameController.getMapX() && this.state[2] < GameController.getMapX() + 176 && this.state[3] - this.sprite.getHeight() > GameController.getMapY() && this.state[3] < GameController.getMapY() + 220 && ((posHit = GameController.traceLine(0, this.state[9], this.state[2], targetX, this.state[3] - 32, 6, this.sprite, true)) != null && posHit[0] == 1 || (posHit = GameController.traceLine(0, this.state[9], this.state[2], targetX, this.state[3] - (this.playerSprite.getFrameHeight(0) >> 1), 6, this.sprite, true)) != null && posHit[0] == 1)) {
			this.setAnimation(3);
			this.countAnimFrames();
		} else if (this.sprite.collidesWith(this.playerSprite) && this.state[2] > GameController.getMapX() && this.state[2] < GameController.getMapX() + 176 && this.state[3] > GameController.getMapY() && this.state[3] < GameController.getMapY() + 220 && this.state[27] == 1) {
			int animId = 3;
			if (this.level.stateVars[0] == 6 && this.state[3] < this.level.stateVars[7]) {
				animId = -1;
			}
			if (animId != -1) {
				this.state[21] = 1;
				this.setAnimation(animId);
				this.countAnimFrames();
				this.updateFacing();
			}
		}
	}

	/**
	 * Faces toward level.stateVars[6]. A walking shooter (slot 32 is 1) also recomputes the saved
	 * ticks in slot 36 for the distance to the bound now ahead, rounded up by its speed: speed -2
	 * becomes 2, and at x 100 with right bound 156 this gives (56+1)/2 = 28.
	 */
	private void updateFacing() {
		if (this.state[2] <= this.level.stateVars[6] && this.state[9] != 1) {
			this.state[9] = 1;
			if (this.state[32] == 1) {
				int distance = this.state[6] - this.state[2];
				if (this.state[34] != 0) {
					this.state[34] = -this.state[34];
					this.state[36] = (distance + this.state[34] - 1) / this.state[34];
				}
			}
		} else if (this.state[2] > this.level.stateVars[6] && this.state[9] != -1) {
			this.state[9] = -1;
			if (this.state[32] == 1) {
				int distance = this.state[2] - this.state[5];
				if (this.state[34] != 0) {
					this.state[36] = (distance + this.state[34] - 1) / this.state[34];
					this.state[34] = -this.state[34];
				}
			}
		}
	}

}

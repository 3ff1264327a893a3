import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel extends Element {

    private Image[] frameImages = null;           // digit and separator images
    private int[][] hintZones = {
            {1, 1, 13, 24},                       // world,level,x-tile,bottom y-tile
            {1, 1, 68, 17},
            {1, 1, 66, 10},
            {1, 2, 6, 8},
            {1, 2, 16, 9},
            {3, 1, 54, 15}
    };

    private String[] hintTexts = {
            "You can destroy the mines. " +
                    "Use pound to select the appropriate weapon and press 0 to aim." +
                    "\n\nSoftkey:\nClose",
            "Shots and explosions raise the attention of the enemies for a while.\n\nSoftkey:\nClose",
            "If you run quickly before jumping, you will jump farther!\n\nSoftkey:\nClose",
            "Kill the radio operator before he calls for backup." +
                    "\n\nSoftkey:\nClose",
            "Use star to place the bombs at the marker points.\n\nSoftkey:\nClose",
            "Find the nearest generator to deactivate the booby trap." +
                    "\n\nSoftkey:\nClose"
    };

    // mission goals, one entry per world and level
    private int[][] missionRules = {
            {
                    1, 1, 82, 7                   // mission {world,level,x-tile,y-tile}
            },
            {
                    1, 2, 4                       // mission {world,level,required count}
            },
            {
                    1, 3, 94, 12
            },
            null,                                 // dummy
            null,                                 // dummy
            null,                                 // dummy
            {
                    3, 1, 82, 13, 6               // mission {world,level,x-tile,y-tile,required count}
            },
            {
                    3, 2, 71, 36, 8
            },
            {
                    3, 3, 106, 12
            }
    };


    // checkpoints in order: {world, level, x-tile, y-tile[, required count[, limiter x-tile,
    // limiter y-tile, respawn x-tile, respawn y-tile]]}
    private int[][] checkpointRules = {
            {
                    1, 1, 61, 21, -1
            },
            {
                    1, 2, 1, 9
            },
            {
                    1, 2, 58, 21, 1,
                    58, 19,
                    58, 18
            },
            {
                    1, 3, 1, 24
            },
            {
                    1, 3, 37, 30, -1
            },
            {
                    1, 3, 80, 34, -1
            },
            {
                    3, 1, 1, 2
            },
            {
                    3, 1, 59, 14, 3, 59, 12, 59, 11
            },
            {
                    3, 2, 1, 2
            },
            {
                    3, 2, 61, 21, -1
            },
            {
                    3, 3, 1, 4
            }
    };

    protected static AnimSprite checkpointSprite; // limiter marker of a conditional checkpoint
    protected SpriteTextBox messageBox = new SpriteTextBox(new String[]{""}, -100, -100,
            120, 140, 0, true, false, false, true,
            Graphics.RIGHT);

    // player state: 0 action, 2 previous action, 4 requested action, 5 last input column,
    // 6/7 position, 8/9 previous position, 11 frame step, 12 facing, 14 energy, 15 fall start y,
    // 16 mission progress, 21 next checkpoint, 22 ammo, 23 weapon, 24 aim angle, 27/28 scores
    protected int[] stateVars = new int[33];

    private String scoreText;
    private int[] eventCounts = new int[4];     // event counters:
                                                // { missions finished, alarms, soldiers killed, other }

    protected AnimSprite player;
    protected AnimSprite armSprite;
    private int[] armOffsets = {                  // arm x,y per body frame for weapon 0, then weapon 1;
                                                  // the last pair is used by action 16
            -3, -9, 0, -19, 0, -18, -3, -15, -3, -19, -2, -23,
            6, -4, 11, -16, 10, -17, 7, -12, 9, -17, 9, -20, 14, -23
    };

    private AnimSprite bloodSprite;               // sprite to indicate receiving damage
    private ImageSprite leftHud, rightHud;        // image layer to display player status at bottom screen
    protected SpriteTextBox timerBox;
    protected SpriteTextBox popupBox;

    // sin(a)*100 for a = 0,5,10,...,60 degrees
    private int[] sinTable = {0, 9, 17, 26, 34, 42, 50, 57, 64, 71, 77, 82, 87};
    // cos(a)*100 for a = 0,5,10,...,60 degrees
    private int[] cosTable = {100, 99, 98, 97, 94, 91, 87, 82, 77, 71, 64, 57, 50};

    // translation is in pixel units between animation frames; position is bottom/middle;
    // must have exactly one entry for each frame
    private int[][] offsetX = {                  // x translation per frame, by action
            null,
            null,
            null,
            {7, 7},
            {11, 11},
            null,
            null,
            {0, 0, 0, 10},
            {13, 0, 0, 10},
            null,
            null,
            null,
            null,
            null,
            {0, 13, 9, 9, 9, 6, 6, 6, 6, 6},
            null,
            null,
            null
    };
    private int[][] offsetY = {
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            {34, 0, 0, 15},
            {9, 0, 0, 15},
            null,
            {12, 0, 0, 12, 0, 0},
            {15, 0, 0, 21, 0, 0, 12, 0, 0},
            {0, 0, 0, 21, 0, 0, 15},
            {1, 9, 10, 10, 0, -10, -10, -10},
            {1, 9, 10, 10, 0, 0, 0, -10, -10, -10},
            {9},
            null,
            null
    };

    // animation sequences by frame index on sprite
    private int[][] frameSeq = {                 // frame,frame,... by animation
            null,
            null,
            {3},
            {1, 2},
            {1, 2},
            {0},
            {6},
            {7, 7, 7, 3},
            {7, 7, 7, 3},
            {9},
            {8, 8, 8, 9, 9, 9},
            {7, 7, 7, 8, 8, 8, 9, 9, 9},
            {8, 8, 8, 7, 7, 7, 3},
            {4, 4, 4, 4, 4, 5, 5, 5},
            {4, 4, 4, 4, 4, 4, 5, 5, 5, 5},
            {5},
            {3},
            {3}
    };

    private int[] armFramesLeft = {1, 1};
    private int[] armFramesRight = {3};

    // tile class at seven probe points around the player (1, 0, 2 or -1)
    private int[] tileProbes = new int[7];

    // action transition table: row = current action; columns 0-9 = input, 10 = animation end,
    // 11-20 = terrain checks; value = next action, 0 = none
    // must match animation numbers in frameSeq[][]
    private int[][] stateTable = {
            null,
            null,
            {3, 3, 5, 13, 16, 18, 19, 17, 14, 14, 1, 15, 0, 0, 15, 0, 0, 0, 0, 0, 0},
            {4, 4, 0, 14, 16, 0, 0, 0, 14, 14, 2, 0, 0, 2, 15, 0, 0, 0, 0, 0, 0},
            {1, 1, 0, 14, 16, 0, 0, 0, 14, 14, 2, 0, 0, 2, 15, 0, 0, 0, 0, 0, 0},
            {4, 4, 11, 2, 16, 18, 19, 17, 2, 2, 1, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0},
            {0, 0, 15, 7, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {12, 12, 10, 10, 0, 18, 0, 0, 14, 14, 0, 15, 2, 0, 0, 0, 0, 0, 0, 0, 2},
            {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 9, 15, 2, 0, 0, 0, 0, 0, 0, 0, 12},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 15, 2, 0, 0, 8, 6, 9, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 15, 2, 15, 0, 8, 6, 9, 0, 0, 0},
            {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 1, 0, 6, 9, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0},
            {4, 4, 1, 1, 16, 0, 0, 2, 14, 14, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    private int[] stateRow;

    // tile map of the current level
    protected TileMap map;


    // constructor
    public GameLevel(int column, int row) {
        // pre-load all numeric pictures
        frameImages = new Image[13];
        for (int i = 0; i < 13; i++) {
            frameImages[i] = Operation.loadImage("/n" + i + ".png");
        }
        map = GameController.getTileMap();

        // create popup window
        popupBox = new SpriteTextBox(new String[]{""}, -100, -100, 120, 140, 0, true,
                false, false, true, Graphics.RIGHT);

        checkpointSprite = new AnimSprite("/chkpnt_limiter.spr");
        checkpointSprite.setRefPixel(0, 0);
        bloodSprite = new AnimSprite("/blood.spr");
        bloodSprite.setRefPixel(bloodSprite.getWidth() / 2, bloodSprite.getHeight() / 2);

        leftHud = new ImageSprite("/hud_unten_l.png", 3, 204);
        rightHud = new ImageSprite("/hud_unten_r.png", 3, 203);
        rightHud.setX(176 - rightHud.getWidth() - 3);

        player = new AnimSprite("/main_basic.spr");
        player.setRefPixel(player.getWidth() / 2, player.getHeight() - 1);
        armSprite = new AnimSprite("/main_arm.spr");
        armSprite.setRefPixel(armSprite.getWidth() / 2, armSprite.getHeight() - 1);

        // init player action handler
        stateRow = stateTable[stateVars[0] = 2];
        stateVars[12] = 1;
        stateVars[13] = 1;
        stateVars[14] = 100;
        stateVars[22] = 50;                   // ammo
        stateVars[23] = 0;
        loadProgress();

        if (stateVars[21] == 0) {
            // no checkpoint loaded, put player manually
            placeAt(column, row);
        } else if (checkpointRules[stateVars[21] - 1].length == 4) {
            // reset mission progress when resuming at a plain checkpoint
            stateVars[29] = 0;
            stateVars[18] = stateVars[16] = 0;
            stateVars[28] = 0;
            eventCounts = new int[4];
        }
        applyState();
        setupTimer();
        placeLimiter();
        updateCamera();
    }

    // restores a previously saved level
    public final void resumeFrom(int column, int row, int[] state) {
        map = GameController.getTileMap();
        // init player action handler
        stateRow = stateTable[stateVars[0] = 2];
        stateVars[12] = 1;
        stateVars[13] = 1;
        placeAt(column, row);
        updateCamera();
        stateVars[29] = 0;
        if (state != null) {
            stateVars[21] = state[0];       // current checkpoint
            stateVars[14] = state[1];       // used to restore energy
            stateVars[23] = state[2];       // used to restore arm weapon
            stateVars[22] = state[3];       // used to restore arm weapon ammo
            stateVars[27] = state[4];       // score information
        }
    }

    public final void clearBlood() {
        stateVars[26] = -1;                   // stop showing the blood effect
    }

    /**
     * Restores a player's progress from saved records.
     */
    private void loadProgress() {
        byte[] data;
        // restore player information
        if ((data = GameController.readRecord(1)).length >= 14) {
            placeAt(data[0], data[1]);          // init position
            stateVars[14] = data[2];            // energy
            stateVars[23] = data[3];            // arm weapon id (0 or 1)
            stateVars[27] = Operation.bytesToInt(new byte[]{data[4], data[5], data[6], data[7]}); // current score
            stateVars[28] = Operation.bytesToInt(new byte[]{data[8], data[9], data[10], data[11]}); // mission score
            stateVars[16] = data[12];           // mission progress
            stateVars[21] = data[13];           // last checkpoint
        }
        // restore player's item information
        if ((data = GameController.readRecord(2))[0] != -100 && data[1] != -100 &&
                data[2] != -100 && data[3] != -100) {
            stateVars[22] = Operation.bytesToInt(new byte[]{data[0], data[1], data[2], data[3]}); // ammo
        }
        // restore special event counters
        if ((data = GameController.readRecord(5)).length / 4 == eventCounts.length) {
            for (int i = 0; i < eventCounts.length; i++) {
                // -100 marks an unset value
                if (data[i * 4] != -100 && data[i * 4 + 1] != -100 &&
                        data[i * 4 + 2] != -100 && data[i * 4 + 3] != -100) {
                    eventCounts[i] = Operation.bytesToInt(new byte[]{
                            data[i * 4 + 0], data[i * 4 + 1], data[i * 4 + 2], data[i * 4 + 3]
                    });
                }
            }
        }
    }

    public final void paintHud(Graphics canvas) {
        if (!player.isHidden()) {
            int yCoordinate = 201;          // top border for HUD area

            canvas.setColor(0, 0, 0);
            canvas.fillRect(0, 0, 176, 13);
            canvas.fillRect(0, yCoordinate, 176, 19);

            leftHud.draw(canvas);
            rightHud.draw(canvas);

            // energy
            canvas.setColor(0x880000);
            canvas.fillRect(68, 5, 40, 3);
            // draw inactive arm slot's border
            canvas.drawRect(stateVars[23] == 1 ? leftHud.getX() - 2 : leftHud.getX() +
                    leftHud.getWidth() / 2 + 1, 2 + yCoordinate, 16, 15);
            canvas.drawRect(rightHud.getX() - 2, 2 + yCoordinate, 16, 15);
            canvas.drawRect(rightHud.getX() + rightHud.getWidth() / 2 + 1, 2 +
                    yCoordinate, 16, 15);
            canvas.setColor(0xff0000);                  // bar
            // Bar width is proportional to energy: 50 gives 20 of the 40 pixels.
            canvas.fillRect(68, 5, 40 * stateVars[14] / 100, 3);
            canvas.fillRect(68, 3, 40, 1);                        // lines
            canvas.fillRect(68, 9, 40, 1);                        // lines

            // draw active arm slot's border
            canvas.drawRect(stateVars[23] == 0 ? leftHud.getX() - 2 : leftHud.getX() +
                    leftHud.getWidth() / 2 + 1, 2 + yCoordinate, 16, 15);

            // blink one of the right slots depending on stateVars[1]
            if (stateVars[1] == 2) {
                // A 6-step cycle lights the slot for 3 paints and blanks it for 3.
                stateVars[32] = (stateVars[32] + 1) % 6;
                if (stateVars[32] < 3) {
                    canvas.drawRect(rightHud.getX() - 2, 2 + yCoordinate, 16, 15);
                }
            } else if (stateVars[1] == 1 || stateVars[1] == 3) {
                stateVars[32] = (stateVars[32] + 1) % 6;
                if (stateVars[32] < 3) {
                    canvas.drawRect(rightHud.getX() + rightHud.getWidth() / 2 + 1, 2 +
                            yCoordinate, 16, 15);
                }
            }
            // ammo
            drawNumber(canvas, stateVars[22], 51, 4 + yCoordinate);

            if (timerBox != null) {
                int xCord = 0;
                // count-based missions: progress/target
                if (stateVars[18] == 1) {
                    // Digit images 0-9 are indexed by the value, so target and progress must stay
                    // single digits.
                    xCord = 166 - frameImages[stateVars[17]].getWidth();
                    canvas.drawImage(frameImages[stateVars[17]], xCord, 2, Graphics.TOP | Graphics.LEFT);
                    xCord -= frameImages[12].getWidth() + 1;
                    canvas.drawImage(frameImages[12], xCord, 2, Graphics.TOP | Graphics.LEFT);
                    xCord -= frameImages[stateVars[16]].getWidth() + 1;
                    canvas.drawImage(frameImages[stateVars[16]], xCord, 2, Graphics.TOP | Graphics.LEFT);
                }
                // display text for missions {type=time-based}
                else if (stateVars[18] == 2) {
                    // The seconds count down once every ten calls; the last digit shows the tenth
                    // from timeLeft.
                    int tenths = GameController.timeLeft % 10;
                    // time counting logic is managed here
                    if (tenths == 9 && stateVars[20] == 0) {
                        stateVars[20] = 59;
                        stateVars[19]--;
                    } else if (tenths == 9) {
                        stateVars[20]--;
                    }

                    xCord = 0;
                    canvas.drawImage(frameImages[stateVars[19]], xCord + 135, 2, Graphics.TOP | Graphics.LEFT);
                    xCord += frameImages[stateVars[19]].getWidth() + 1;
                    canvas.drawImage(frameImages[10], xCord + 135, 2, Graphics.TOP | Graphics.LEFT); // colon
                    xCord += frameImages[10].getWidth() + 1;
                    canvas.drawImage(frameImages[stateVars[20] / 10], xCord + 135, 2, Graphics.TOP | Graphics.LEFT);
                    xCord += frameImages[stateVars[20] / 10].getWidth() + 1;
                    canvas.drawImage(frameImages[stateVars[20] % 10], xCord + 135, 2, Graphics.TOP | Graphics.LEFT);
                    xCord += frameImages[stateVars[20] % 10].getWidth() + 1;
                    canvas.drawImage(frameImages[11], xCord + 135, 2, Graphics.TOP | Graphics.LEFT); // colon
                    xCord += frameImages[11].getWidth() + 1;
                    canvas.drawImage(frameImages[tenths], xCord + 135, 2, Graphics.TOP | Graphics.LEFT);
                    xCord += frameImages[tenths].getWidth();
                }
            }
        }
    }

    public final void paintWorld(Graphics canvas) {
        player.draw(canvas);
        armSprite.draw(canvas);
        if (stateVars[0] == 17) {
            // draw the "aim"
            canvas.setColor(0xff0000);
            // Aim point 32 pixels from the shoulder, 24 above the feet; table step of 5 degrees,
            // so |angle| up to 60 stays inside the 13 entries.
            canvas.drawRect(cosTable[Math.abs(stateVars[24]) / 5] * 32 / 100 * stateVars[12] +
                    (stateVars[6] - map.getScrollX()),
                    sinTable[Math.abs(stateVars[24]) / 5] * 32 / 100 * (stateVars[24] > 0 ? -1 : 1) +
                            stateVars[7] - 24 - map.getScrollY(), 1, 1);
        }
        // trigger blood painting
        if (stateVars[26]-- > 0) {
            bloodSprite.setPosition(stateVars[6] - map.getScrollX(), stateVars[7] - map.getScrollY() -
                    stateVars[25]);
            bloodSprite.draw(canvas);
        }
    }

    // defines what should happen on weapon change
    private void switchWeapon() {
        // Toggles the weapon between 0 and 1; the arm animation is weapon*2, with +1 used for
        // action 16.
        stateVars[23] = ++stateVars[23] % 2;
        armSprite.setAnimation(stateVars[23] * 2);
        armSprite.setTransform(stateVars[12] == -1 ? 4 : 0);
    }

    // defines what should happen on target key
    private void adjustAim() {
        // Moves the aim 5 degrees against the vertical direction and keeps it within ±50 degrees.
        if (Math.abs(stateVars[24] + -5 * stateVars[13]) < 51) {
            stateVars[24] += -5 * stateVars[13];
        }
    }

    // defines what should happen on fire key
    private void fireWeapon() {
        int yCoordinate = 0;
        int reach = 0;
        // play the shot sound
        if (stateVars[23] == 1) {
            GameController.getSound().play(4);
        }

        if (stateVars[23] != 0) {
            // weapon 1 uses up one bullet
            stateVars[22]--;
            reach = (stateVars[12] == 1) ?
                    (map.getScrollX() + 176 + 10) - stateVars[6] :
                    (stateVars[6]) - (map.getScrollX() - 10);
            if (stateVars[23] == 1) {
                GameController.alerted = true;
                GameController.alertCountdown = 100;
            }
        } else {
            reach = 30;
        }
        yCoordinate = (stateVars[7] - 24);

        int[] data = null;

        // trace the shot to find out if something has been hit
        if ((data = GameController.traceLine(stateVars[24], stateVars[12], stateVars[6],
                reach, yCoordinate, 6, player, false)) != null) {
            // data[0] 1 means an enemy was hit; data[3] is its index, data[2] passed on to damage.
            if (data[0] == 1) {
                GameController.enemies[data[3]].damage(1, data[2]);
            }
        }
    }

    // takes a certain number of points from energy level
    private void takeDamage(int amount) {
        // Energy never goes below 0, which getState tests for death.
        stateVars[14] = (stateVars[14] - amount > 0) ?
                stateVars[14] - amount :
                0;
    }

    // increases the energy level by the specified number of points
    public final void heal(int amount) {
        stateVars[14] = (stateVars[14] + amount > 100) ?
                100 :
                stateVars[14] + amount;
    }

    // updates score indexes after a specific event occurs
    public final void recordEvent(int type, int value) {
        eventCounts[type]++;
        int points = 0;
        switch (type) {
            // finish mission: counted only once
            case 0:
                // Only one finish counts; later ones undo the increment and add no points.
                if (eventCounts[type] <= 1) {
                    points = 500;
                } else {
                    eventCounts[type]--;
                    return;
                }
                break;
            // alarm: penalty grows with the value
            case 1:
                // An alarm with value 2 costs 25+2*25 = 75 points.
                points = -(25 + value * 25);
                break;
            // soldier killed
            case 2:
                points = 25;
                break;
            default:
                break;
        }
        stateVars[27] += points;
        stateVars[28] += points;
    }

    // saves information to persistent storage
    private void saveCheckpoint() {
        int xCord = stateVars[6] / 24;
        int yCoordinate = stateVars[7] / 24;

        // A checkpoint saves only when the player stands on the tile of the next checkpoint in
        // order; they cannot be skipped.
        if (stateVars[21] < checkpointRules.length) {
            if (checkpointRules[stateVars[21]][0] == GameController.world &&          // check world
                    checkpointRules[stateVars[21]][1] == GameController.level &&      // check level
                    checkpointRules[stateVars[21]][2] == xCord &&           // check current position
                    checkpointRules[stateVars[21]][3] == yCoordinate) {

                // respawn tile
                int colToSave = checkpointRules[stateVars[21]][2];
                int rowToSave = checkpointRules[stateVars[21]][3] + 1;

                // missedShown holds while the player stays on a failed conditional checkpoint, so
                // the message is not shown again every frame; it clears when the player steps off.
                if (GameController.missedShown) {
                    // the missed-condition message was already shown here
                    return;
                } else if (checkpointRules[stateVars[21]].length > 5 && !GameController.missedShown) {
                    // checkpoint with a condition
                    GameController.setBusy();
                    GameController.showMessage();

                    // Needs mission progress exactly equal to the required count; more or less
                    // both fail.
                    if (checkpointRules[stateVars[21]][4] != stateVars[16]) {
                        // condition not met
                        GameController.missedShown = true;
                        messageBox.setText("You have missed\nsomething!\nGo back!" +
                                "\n\nSoftkey:\nClose");
                        // move the player down when below the limiter
                        if (stateVars[1] == 0 && stateVars[7] > checkpointSprite.getY()) {
                            stateVars[7] += 13;
                        }
                        return;
                    } else {
                        // condition met: respawn behind the limiter, which is removed
                        messageBox.setText("Checkpoint\n\n\nSoftkey:\nClose");
                        GameController.canvas.repaint();
                        GameController.canvas.serviceRepaints();

                        colToSave = checkpointRules[stateVars[21]][7];
                        rowToSave = checkpointRules[stateVars[21]][8] + 1;
                        checkpointSprite.setPosition(-100, -100);
                        snapToTile(0);
                    }
                } else if (checkpointRules[stateVars[21]].length == 5) {
                    GameController.setBusy();
                    GameController.showMessage();
                    messageBox.setText("Checkpoint\n\n\nSoftkey:\nClose");
                    GameController.canvas.repaint();
                    GameController.canvas.serviceRepaints();
                }

                // checkpoint index to resume from
                int nextCheckpoint = stateVars[21] < checkpointRules.length ? stateVars[21] + 1 : stateVars[21];

                // save player information
                byte[] scoreBytes = Operation.intToBytes(stateVars[27]);
                byte[] missionScoreBytes = Operation.intToBytes(stateVars[28]);
                byte[] playerData = new byte[]{
                        (byte) colToSave, (byte) rowToSave, (byte) stateVars[14], (byte) stateVars[23],
                        scoreBytes[0], scoreBytes[1], scoreBytes[2], scoreBytes[3],
                        missionScoreBytes[0], missionScoreBytes[1], missionScoreBytes[2], missionScoreBytes[3],
                        (byte) stateVars[16], (byte) nextCheckpoint
                };

                // save player's item information
                byte[] itemData = Operation.intToBytes(stateVars[22]);

                // save special event counters
                byte[] eventData = new byte[eventCounts.length * 4];
                for (int i = 0; i < eventCounts.length; i++) {
                    byte[] buffer;
                    // The missions-finished counter is always saved as 0, so the 500 point bonus
                    // can be earned again after reloading.
                    buffer = (i == 0) ? Operation.intToBytes(0) : Operation.intToBytes(eventCounts[i]);
                    for (int j = 0; j < 4; j++) {
                        eventData[i * 4 + j] = buffer[j];
                    }
                }

                // save level information
                byte[] contextData = new byte[]{(byte) GameController.world, (byte) GameController.level};

                GameController.writeRecord(playerData, 1);
                GameController.writeRecord(itemData, 2);
                GameController.writeRecord(contextData, 3);
                GameController.writeRecord(eventData, 5);
                // Record 1 holds position as bytes, so tile coordinates over 127 wrap negative.
                stateVars[21]++;
                return;
            }
            // player is off the checkpoint tile again
            GameController.missedShown = false;
        }
    }

    // use an acquired resource; returns 0 if nothing has happened, 1 otherwise
    public final int useItem(int index, int min) {
        int consumed = 0;

        switch (index) {
            // increase energy level
            case 6:
                // Used only when energy is under 100 and ammo under 99, so a full item is not
                // spent; return 1 means it was consumed.
                if (100 - stateVars[14] > 0) {
                    heal(min);
                    consumed = 1;
                }
                break;
            // add ammo
            case 9:
                if (99 - stateVars[22] > 0) {
                    stateVars[22] = (stateVars[22] + min > 99) ?
                            99 :
                            stateVars[22] + min;
                    consumed = 1;
                }
                break;
            default:
                break;
        }
        return consumed;
    }

    // applies damage and, unless yCoordinate is 999, starts the blood effect
    public final void takeHit(int amount, int type, int yCoordinate) {
        takeDamage(amount);
        if (yCoordinate != 999) {
            bloodSprite.setPosition(stateVars[6] - map.getScrollX(), yCoordinate);
            stateVars[25] = stateVars[7] - map.getScrollY() - yCoordinate;
            // don't show floating blood
            stateVars[25] = (stateVars[25] > player.getFrameHeight(player.getFrame()) -
                    bloodSprite.getFrameHeight(bloodSprite.getFrame())) ?
                    player.getFrameHeight(player.getFrame()) -
                            bloodSprite.getFrameHeight(bloodSprite.getFrame()) : stateVars[25];
            stateVars[26] = 1;
        }
    }

    public final String getScoreText() {
        // all variables must be valid and non-null when this function is called
        int currentScore = (stateVars[27] < 0) ? 0 : stateVars[27];
        int missionScore = stateVars[28];
        // Takes the soldier, other and mission points out of the mission score, leaving what the
        // alarms cost.
        int alarmBonus = stateVars[28] - (25 * eventCounts[2] + 50 * eventCounts[3] + 500 * eventCounts[0]);

        scoreText =
                "Score:~" + currentScore + "\n\n" +
                        "This Mission:~" + missionScore + "\n\n" +
                        eventCounts[2] + " Soldiers:~" + 25 * eventCounts[2] + "\n" +
                        eventCounts[1] + " Alarms:~" + alarmBonus + "\n";
        if (eventCounts[0] > 0) {
            scoreText += "Mission Finished:~" + 500 * eventCounts[0];
        }

        return scoreText;
    }

    // returns the level outcome: 0 running, 5 dead or out of time, 6-8 mission complete
    public final int getState() {
        int result = 0;
        int xCord = stateVars[6] / 24;
        int yCoordinate = stateVars[7] / 24 + 1;

        // check death state
        if (stateVars[14] <= 0 || (GameController.world == 3 && GameController.level == 3 && GameController.timeLeft == 0)) {
            stateVars[29] = 1;
            if (stateVars[14] == 0) {
                popupBox.setText("Game\nOver");
                GameController.getSound().play(6);
            } else if (GameController.timeLeft == 0) {
                popupBox.setText("TOO LATE!!!");
                GameController.getSound().play(0);
            }

            // show the message immediately
            GameController.canvas.repaint();
            GameController.canvas.serviceRepaints();

            result = 5;
            GameController.deleteSave();

            // only reset to a valid checkpoint
            if (stateVars[21] > 0) {
                int colToSave = checkpointRules[stateVars[21] - 1][2];
                int rowToSave = checkpointRules[stateVars[21] - 1][3] + 1;
                stateVars[16] = 0;      // reset mission progress
                if (checkpointRules[stateVars[21] - 1].length > 5) {
                    colToSave = checkpointRules[stateVars[21] - 1][7];
                    rowToSave = checkpointRules[stateVars[21] - 1][8] + 1;
                    // A conditional checkpoint keeps the progress it required, so the player
                    // resumes with the condition still met.
                    stateVars[16] = checkpointRules[stateVars[21] - 1][4];  // progress required there
                }
                // full energy, weapon 0, scores reset
                byte[] playerData = new byte[]{
                        (byte) colToSave, (byte) rowToSave, (byte) 100, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        (byte) stateVars[16], (byte) stateVars[21]
                };
                byte[] contextData = new byte[]{(byte) GameController.world, (byte) GameController.level};
                byte[] zeroBytes = Operation.intToBytes(0);
                byte[] itemData = new byte[]{0, zeroBytes[0], zeroBytes[1], zeroBytes[2], zeroBytes[3]};
                GameController.writeRecord(playerData, 1);
                GameController.writeRecord(contextData, 3);
                GameController.writeRecord(itemData, 4);
                GameController.writeRecord(new byte[eventCounts.length * 4], 5);
            }
            stateVars[18] = stateVars[16] = 0;
            timerBox = null;
        }

        // check mission status cleared
        int index = (GameController.world - 1) * 3 + GameController.level - 1;
        if (GameController.world == missionRules[index][0] && GameController.level == missionRules[index][1]) {
            boolean completed = false;
            switch (missionRules[index].length) {
                case 3:
                    if (stateVars[16] == missionRules[index][2]) {
                        completed = true;
                    }
                    break;
                // Position missions need the exact column and the feet in the goal tile row or one
                // row below it.
                case 4:
                    if (missionRules[index][2] == xCord && missionRules[index][3] <= yCoordinate &&
                            missionRules[index][3] >= yCoordinate - 1) {
                        completed = true;
                    }
                    break;
                case 5:
                    if (missionRules[index][2] == xCord && missionRules[index][3] <= yCoordinate &&
                            missionRules[index][3] >= yCoordinate - 1 && stateVars[16] == missionRules[index][4]) {
                        completed = true;
                    }
                    break;
                default:
                    break;
            }
            if (completed) {
                // 8 for levels 1 and 2, 7 for a world's last level, 6 for the last level of world
                // 3.
                result = 8;
                if (GameController.level == 3) {
                    result = 7;
                    if (GameController.world == 3) {
                        result = 6;
                    }
                }
                stateVars[18] = stateVars[16] = 0;
                timerBox = null;
                stateVars[29] = 1;
                // recordEvent type 0 gives 500 points only the first time.
                recordEvent(0, 1);
                GameController.getSound().play(5);
                popupBox.setText("Mission\ncomplete!");
            }
        }
        return result;
    }

    // notifies object of pending deletion
    public final void release() {
        stateVars = null;
        if (popupBox != null) {
            popupBox.release();
            popupBox = null;
        }
        if (timerBox != null) {
            timerBox.release();
            timerBox = null;
        }
        bloodSprite = null;
        armSprite = null;
        player = null;
        rightHud = leftHud = null;
    }

    public final void setupTimer() {
        boolean create = false;
        int posX = 0;
        int index = (GameController.world - 1) * 3 + GameController.level - 1;
        String buf = null;
        if (missionRules[index].length == 3 ||
                missionRules[index].length == 5) {
            // count-based mission: show progress/target
            stateVars[17] = missionRules[index][missionRules[index].length - 1];
            buf = "0/" + stateVars[17];
            stateVars[18] = 1;
            create = true;
            posX = 140;
        } else if (GameController.world == 3 && GameController.level == 3) {
            // init time limit
            buf = "0:00:00";
            // timeLeft counts tenths of a second: 1234 gives 2 minutes and (1234-1200)/10 = 3
            // seconds.
            stateVars[19] = GameController.timeLeft / 600;
            stateVars[20] = (GameController.timeLeft - stateVars[19] * 600) / 10;
            stateVars[18] = 2;
            create = true;
            posX = 111;
        }
        // init timer only for levels that have one
        if (create) {
            timerBox = new SpriteTextBox(new String[]{buf}, posX, 0, 100, 100, 0, false,
                    false, true, true, Graphics.RIGHT);
        }
    }

    /**
     * Passes the hidden flag to the player sprite and, while the body frame is below 5,
     * to the arm sprite.
     *
     * @param on the flag to set
     */
    public final void setHidden(boolean on) {
        stateVars[29] = 0;
        player.setHidden(on);
        // Body frames 5 and up hide the arm, so its flag is left alone there.
        if (player.getFrame() < 5) {
            armSprite.setHidden(on);
        }
    }

    /**
     * Places the checkpoint limiter of the current level, searching backwards from the
     * next checkpoint first and then forwards.
     */
    private void placeLimiter() {
        // Searches only from the next checkpoint; searching back stops at index 1, so entry 0 is
        // only reached by the forward search.
        if (stateVars[21] < checkpointRules.length) {
            boolean stop = false;
            int index = stateVars[21];
            while (index > 0) {
                if (checkpointRules[index].length > 5 &&
                        checkpointRules[index][0] == GameController.world &&
                        checkpointRules[index][1] == GameController.level) {
                    checkpointSprite.setPosition(checkpointRules[index][5] * 24, checkpointRules[index][6] * 24);
                    stop = true;
                    break;
                }
                index--;
            }
            if (!stop) {
                index = stateVars[21];
                while (index < checkpointRules.length) {
                    if (checkpointRules[index].length > 5 &&
                            checkpointRules[index][0] == GameController.world &&
                            checkpointRules[index][1] == GameController.level) {
                        checkpointSprite.setPosition(checkpointRules[index][5] * 24, checkpointRules[index][6] * 24);
                        break;
                    }
                    index++;
                }
            }
        }
    }

    private void placeAt(int column, int row) {
        // Centre of tile column column: column 3 gives (7*24)/2 = 84. Feet are 2 pixels above the top
        // of tile row row: 24*row-2.
        stateVars[6] = stateVars[8] = ((2 * column + 1) * 24) / 2;
        stateVars[7] = stateVars[9] = 24 * row - 2;
    }

    public final int tryAction(int action, boolean change) {

        if (action == -1) {
            return 0;               // no action
        } else if (stateRow[action] == 4 && stateVars[12] != stateVars[31]) {
            findClearSpot();
            stateVars[2] = stateVars[0];
            stateVars[0] = 2;
            stateRow = stateTable[stateVars[0]];
            stateVars[10] = stateVars[15] = 0;
        } else if (stateRow[action] == 11 && tileProbes[3] != 1) {
            stateVars[2] = stateVars[0];
            stateVars[0] = 5;
            stateRow = stateTable[stateVars[0]];
            stateVars[10] = stateVars[15] = 0;
        } else if (stateRow[action] == 12 && (stateVars[5] == 1 || stateVars[5] == 0)) {
            // start fall action
            stateVars[6] += (player.getFrontExtent(player.getFrame()) + 1) * stateVars[12];
            stateVars[2] = stateVars[0];
            stateVars[0] = 15;
            stateRow = stateTable[stateVars[0]];
            stateVars[15] = stateVars[7];
            stateVars[10] = 0;
            stateVars[13] = 1;
        } else if ((stateRow[action] == 0 || stateRow[action] == 1 ||
                stateRow[action] == stateVars[0]) && !change) {
            // animation finished: report the action as done
            if (stateRow[action] == 1 && stateVars[11] >= frameSeq[stateVars[0]].length) {
                return 1;
            }
            return 0;
        } else {
            stateVars[2] = stateVars[0];
            if (!change) {
                stateVars[0] = stateRow[action];
            } else {
                // forced action
                stateVars[0] = action;
            }
            stateRow = stateTable[stateVars[0]];
            stateVars[10] = stateVars[15] = 0;

            if (stateVars[0] == 11) {
                snapToTile(1);
            } else if (stateVars[0] == 15) {
                // fall state: remember the fall start height
                stateVars[15] = stateVars[7];
                findClearSpot();
            } else if (stateVars[0] == 14 && stateVars[2] == 4) {
                // extra horizontal speed when coming from action 4
                stateVars[10] = 1;
            }
            // Falling always moves down (y direction 1); other actions keep the direction.
            stateVars[13] = (stateVars[0] == 15) ? 1 : stateVars[13];
        }
        return 1;
    }

    public final void applyState() {
        stateVars[11] = 0;
        // Action 16 switches its shared frameSeq entry to the weapon's sequence, so this must run
        // before setFrameSequence.
        if (stateVars[0] == 16) {
            // sprite frame sequence depends on weapon
            if (stateVars[23] == 0) {
                frameSeq[stateVars[0]] = armFramesLeft;
            } else {
                frameSeq[stateVars[0]] = armFramesRight;
            }
        }
        player.setSequence(frameSeq[stateVars[0]]);
        player.resetFrame();                           // first animation
        player.setTransform(stateVars[12] == -1 ? 4 : 0);
        armSprite.setAnimation((stateVars[0] != 16) ? stateVars[23] * 2 : stateVars[23] * 2 + 1);
        armSprite.setTransform(stateVars[12] == -1 ? 4 : 0);
        // Arm offsets use the facing captured here, so the arm keeps its side until the next
        // applyState.
        stateVars[30] = stateVars[12];
    }

    public final void onInput(int mode, int action) {
        int result = chooseAction(mode, action);

        stateVars[4] = result;
        stateVars[3] = 0;
        // just check if we can actually do this action
        stateVars[3] = tryAction(stateVars[4], false);

        // if the action completed, set the new state of the actor and set the animation to the start
        if (stateVars[3] == 1) {
            applyState();
        }

        // move 1 step in our current animation
        if (stateVars[11] < frameSeq[stateVars[0]].length) {

            stateVars[8] = stateVars[6];
            stateVars[9] = stateVars[7];

            if (offsetX[stateVars[0]] != null) {
                // stateVars[10] adds speed to every frame; facing (1 or -1) mirrors the step.
                stateVars[6] += (offsetX[stateVars[0]][stateVars[11]] + stateVars[10]) * stateVars[12];
            }
            if (offsetY[stateVars[0]] != null) {
                stateVars[7] += offsetY[stateVars[0]][stateVars[11]] * stateVars[13];
            }
            stateVars[11]++;

            // advance the sprite animation
            player.nextFrame();
        }

        // resolve collisions with the tiles
        if (stateVars[0] != 14) {
            if (stateRow[13] != 0 && stateVars[8] != stateVars[6]) {
                findClearSpot();
            }
            settleVertical();

        } else {
            if (tileProbes[1] == 0) {
                findClearSpot();
                settleVertical();
            } else {
                settleVertical();
                findClearSpot();
            }
        }

        // Checkpoint test runs after collisions so it sees the final tile position.
        saveCheckpoint();

        if (GameController.tutorialOn) {
            checkHints();
        }

        // stateVars[15] is only set while falling; an enemy is hit when the fall started above the
        // top of its sprite.
        if (stateVars[15] > 0) {
            // falling onto an enemy from above hits it
            for (int i = 0; i < GameController.enemyCount; i++) {
                AnimSprite fig = GameController.enemies[i].getSprite();
                if (GameController.enemies[i].state[0] >= 24 && player.collidesWith(fig) &&
                        stateVars[15] < GameController.enemies[i].state[3] - fig.getHeight() &&
                        GameController.enemies[i].state[27] == 1 && !fig.isHidden()) {
                    GameController.enemies[i].damage(100, -1);
                }
            }
        }
        updateCamera();
    }

    /**
     * Positions the player and arm sprites on screen relative to the map scroll.
     */
    public final void updateCamera() {

        player.setPosition(stateVars[6] - map.getScrollX(), stateVars[7] - map.getScrollY());

        // the arm is shown only for body frames below 6
        if (player.getFrame() < 6) {
            armSprite.setHidden(false);
            // action 16 with weapon 0 uses the last offset pair
            if (stateVars[0] == 16 && stateVars[23] == 0) {
                armSprite.setPosition(
                        stateVars[6] - map.getScrollX() + armOffsets[armOffsets.length - 2] *
                                stateVars[30],
                        stateVars[7] - map.getScrollY() + armOffsets[armOffsets.length - 1]);
            } else {
                armSprite.setPosition(
                        stateVars[6] - map.getScrollX() + armOffsets[stateVars[23] * 6 * 2 + player.getFrame() * 2]
                                * stateVars[30],
                        stateVars[7] - map.getScrollY() + armOffsets[stateVars[23] * 6 * 2 + player.getFrame() * 2
                                + 1]);
            }
        } else {
            armSprite.setHidden(true);
        }
    }

    private int chooseAction(int mode, int action) {
        int ret = -1;
        int aheadX = 0;
        int[] probes = null;    // 7 probe points (see below)

        // animation finished: take the end-of-animation transition
        if (stateVars[11] >= frameSeq[stateVars[0]].length) {
            ret = runAction(stateVars[4], 10);
        }

        // handle the input columns
        if (((mode | action) & 4) != 0 && stateRow[0] != 0) {
            stateVars[31] = stateVars[12];
            stateVars[12] = -1;
            ret = runAction(stateVars[4], 0);
            stateVars[5] = 0;
        } else if (((mode | action) & 0x20) != 0 && stateRow[1] != 0) {
            stateVars[31] = stateVars[12];
            stateVars[12] = 1;
            ret = runAction(stateVars[4], 1);
            stateVars[5] = 1;
        } else if (((mode | action) & 0x40) != 0 && stateRow[2] != 0) {
            if (stateVars[0] != 13 && stateVars[0] != 14) {
                stateVars[13] = 1;
            }
            ret = runAction(stateVars[4], 2);
            stateVars[5] = 2;
        } else if (((mode | action) & 2) != 0 && stateRow[3] != 0) {
            if (stateVars[0] != 15) {
                stateVars[13] = -1;
            }
            ret = runAction(stateVars[4], 3);
            stateVars[5] = 3;
        } else if (((mode | action) & 0x100) != 0 && stateRow[4] != 0) {
            ret = runAction(stateVars[4], 4);
            stateVars[5] = 4;
        } else if (((mode) & 0x10000) != 0 && stateRow[7] != 0) {
            ret = runAction(stateVars[4], 7);
            stateVars[5] = 7;
        } else if (((mode | action) & 0x20000) != 0 && stateRow[8] != 0) {
            stateVars[12] = -1;
            if (stateVars[0] != 15) {
                stateVars[13] = -1;
            }
            ret = runAction(stateVars[4], 8);
            stateVars[5] = 8;
        } else if (((mode | action) & 0x80000) != 0 && stateRow[9] != 0) {
            stateVars[12] = 1;
            if (stateVars[0] != 15) {
                stateVars[13] = -1;
            }
            ret = runAction(stateVars[4], 9);
            stateVars[5] = 9;
        } else if ((mode & 8) != 0 && stateRow[5] != 0) {
            ret = runAction(stateVars[4], 5);
            stateVars[5] = 5;
        } else if ((mode & 0x400) != 0 && stateRow[6] != 0) {
            ret = runAction(stateVars[4], 6);
            stateVars[5] = 6;
        } else {
            stateVars[5] = -1;
        }

        // classify the tiles around the player
        aheadX = stateVars[6] + (player.getFrontExtent(player.getFrame()) + 5) * stateVars[12];
        probes = new int[]{
                aheadX, stateVars[7] - 1,                                            // ahead, at the feet
                aheadX, stateVars[7] - player.getFrameHeight(player.getFrame()),       // ahead, at head height
                aheadX, stateVars[7] - player.getFrameHeight(player.getFrame()) - 24,  // ahead, above the head
                stateVars[6], stateVars[7] + 1,                                  // below the feet
                stateVars[6], stateVars[7] - 1,                                  // at the feet
                stateVars[6], stateVars[7] - player.getFrameHeight(player.getFrame()) - 1,
                stateVars[6], stateVars[7] - player.getFrameHeight(player.getFrame()) - 6    // above the head
        };

        int probeIndex = 0;
        // Each probe uses two entries of probes, x then y, so probeIndex goes up by 2 per tile.
        for (int i = 0; i < 7; i++) {
            int tileIndex = map.getTypeAt(probes[probeIndex], probes[probeIndex + 1]);
            if (map.isLadderTile(tileIndex)) {
                tileProbes[i] = 1;
            } else if (map.isWallTile(tileIndex)) {
                tileProbes[i] = 0;
            } else if (map.isPlatformTile(tileIndex)) {
                tileProbes[i] = 2;
            } else {
                tileProbes[i] = -1;
            }
            probeIndex += 2;
        }

        // terrain checks (columns 11-20 of the transition table)
        if ((tileProbes[5] != 0 && stateVars[7] - player.getFrameHeight(player.getFrame()) >= 0)
                || (ret = runAction(stateVars[4], 11)) != 11) {
            if (tileProbes[0] == 0 && tileProbes[1] != 0 && (ret = runAction(ret, 15)) == 15) {
                return ret;
            }
            if (tileProbes[1] == 0 && tileProbes[2] != 0 && tileProbes[6] != 0
                    && (ret = runAction(ret, 16)) == 16) {
                return ret;
            }
            // Feet and the probe at head height both ladder tiles: landing (column 17); stateVars[1]
            // becomes 0, or -1 with ret -1 when action 14 came from action 9.
            if (tileProbes[4] == 1 && tileProbes[5] == 1) {
                ret = runAction(ret, 17);
                stateVars[1] = 0;
                if (stateVars[0] == 14 && stateVars[2] == 9) {
                    stateVars[1] = -1;
                    ret = -1;
                }
            }
            if (stateVars[6] != stateVars[8] &&
                    (tileProbes[0] == 0 || tileProbes[1] == 0 ||
                            aheadX < 0 || aheadX > map.getColumns() * 24)
                    && (ret = runAction(ret, 13)) == 13) {
                return ret;
            }
            // Column 12 (fall) applies without solid ground below, on a platform tile not matched at
            // the feet, or on a ladder tile while actions 15 or 14 run with stateVars[1] nonzero and
            // the previous action not 9.
            if (tileProbes[3] == 0 || (tileProbes[3] == 2 && tileProbes[4] != 2)
                    || (tileProbes[3] == 1 && (stateVars[0] == 15 || stateVars[0] == 14)
                    && stateVars[1] != 0 && stateVars[2] != 9)) {
                ret = runAction(ret, 12);
            }
            if (tileProbes[3] != 0 && tileProbes[3] != 2 && tileProbes[3] != 1) {
                ret = runAction(ret, 14);
            }
            // Leaving the stand-on state (stateVars[1] 0) triggers column 20 once and sets
            // stateVars[1] to -1.
            if (stateVars[1] == 0 && (tileProbes[4] != 1 || tileProbes[5] != 1)) {
                ret = runAction(ret, 20);
                stateVars[1] = -1;
            }
            return ret;
        }

        return ret;
    }

    private int runAction(int action, int index) {
        if (stateRow[index] != 0) {
            // column 16: align to the ledge tile
            if (index == 16) {
                // Skips the ledge snap when coming from action 6 or when action 16 is already
                // requested, so y is not realigned twice.
                if (stateVars[2] == 6 || stateVars[4] == 16) {
                    return action;
                }
                // Snaps the head to its tile row and puts the feet frame 6's height below it,
                // minus 2; x moves to the tile edge ahead.
                stateVars[7] = ((stateVars[7] - player.getFrameHeight(player.getFrame())) / 24) * 24 +
                        player.getFrameHeight(6) - 2;
                if (stateVars[12] == 1) {
                    stateVars[6] = ((stateVars[6] / 24) * 24) + 24;
                } else {
                    stateVars[6] = (stateVars[6] / 24) * 24;
                }
                // column 15: apply the first vertical offset of the current action
            } else if (index == 15) {
                // Read before the action 14 check; action 14 applies it only when stateVars[11] is
                // 1, i.e. right after its first frame.
                int sy = offsetY[stateVars[0]][0];
                if (stateVars[0] == 14 && stateVars[11] != 1) {
                    return action;
                }
                stateVars[7] += sy;
            } else {

                // action 5 needs free space above for these columns
                if (stateVars[0] == 5 &&
                        (index == 3 || index == 4 || index == 7) && tileProbes[6] == 0) {
                    return -1;
                } else if (stateVars[0] == 9) {
                    int frameHeight = player.getFrameHeight(player.getFrame());
                    // blocked by a wall on the side being moved to
                    if (((index == 1 || index == 9) &&
                            (map.isWallTile(map.getTypeAt(stateVars[6] + 24, stateVars[7] - 1)) ||
                                    map.isWallTile(map.getTypeAt(stateVars[6] + 24, stateVars[7] - frameHeight)))) ||
                            ((index == 0 || index == 8) &&
                                    (map.isWallTile(map.getTypeAt(stateVars[6] - 24, stateVars[7] - 1)) ||
                                            map.isWallTile(map.getTypeAt(stateVars[6] - 24, stateVars[7] - frameHeight))))) {
                        return -1;
                    }
                } else if (index == 17) {  // snap to the tile when landing
                    snapToTile(0);
                } else {

                    if (stateVars[0] == 15) {
                        // falling
                        if (index == 1 || index == 0) {
                            findClearSpot();
                        }
                        // fall damage beyond three tiles
                        if (index == 12 && stateVars[7] - stateVars[15] > 72) {
                            // 16 damage per full tile fallen past three tiles: a 130 pixel fall
                            // gives ((130-72)/24)*16 = 32; 50 or more becomes 100.
                            int damage = ((stateVars[7] - stateVars[15] - 72) / 24) * 16;
                            takeHit((damage < 50) ? damage : 100, 0, 999);
                        }
                        // toggle aiming
                    } else if (index == 7) {
                        if (stateVars[23] == 0) {
                            return action;
                        } else if (stateVars[0] == 17) {
                            // switch out of aim animation
                            stateVars[24] = 0;
                            // Column 10 of row 16 decides where action 16 goes at animation end,
                            // so this edit of the shared table switches aiming on or off for later
                            // shots.
                            stateTable[16][10] = 2;
                        } else {
                            // switch into aim animation
                            stateTable[16][10] = 17;
                        }
                    } else {
                        if (stateVars[0] == 17 && (index == 3 || index == 2)) {
                            adjustAim();
                        } else if (stateVars[0] == 17 &&
                                (index == 1 || index == 0 || index == 8 || index == 9)) {
                            // switch out of aim animation
                            stateVars[24] = 0;
                            stateTable[16][10] = 2;
                        } else if (index == 4) {
                            // fire with weapon 0 or while ammo is left
                            if (stateVars[22] > 0 || stateVars[23] == 0) {
                                fireWeapon();
                            } else {
                                return action;
                            }
                        }
                    }
                }

            }

            // weapon switch and column 6 keep the current action
            if (index == 5) {
                switchWeapon();
                return action;
            } else if (index == 6) {
                return action;
            }
            // Returns the column index as the new request; tryAction then reads stateRow at that
            // index.
            return index;
        }
        return action;
    }

    private void snapToTile(int ry) {
        // Rounds y to one pixel above the tile line: y=50, ry=1 gives (51/24)*24-1 = 47; x goes to
        // the tile centre, 50 -> 60.
        stateVars[7] = ((stateVars[7] + ry) / 24) * 24 - 1;
        stateVars[6] = (stateVars[6] / 24) * 24 + 12;
        // Action 14 drops one tile more unless the tile at head height, taken with the previous
        // frame's height, is a ladder tile.
        if (stateVars[0] == 14 && !map.isLadderTile(
                map.getTypeAt(stateVars[6], stateVars[7] - player.getFrameHeight(player.getFrame() - 1)))) {
            stateVars[7] += 24;
        }
    }

    // pushes the player back until the space in front is free of solid tiles
    private void findClearSpot() {
        int probeX = stateVars[6] + (player.getFrontExtent(player.getFrame()) + 1) * stateVars[12]; // check 1 pixel further out in x
        int cy = 0;

        // Probes every 24 pixels from the feet up to the frame height, one test per tile row the
        // body spans.
        while (cy < player.getFrameHeight(player.getFrame())) {
            // Steps back one pixel against the facing direction until the probe column leaves wall
            // tiles and lies within 0..columns*24; the probe is recomputed before the step, so it
            // trails the position by one pixel.
            while (map.isWallTile(map.getTypeAt(probeX, stateVars[7] - 1 - cy)) ||
                    probeX < 0 || probeX > map.getColumns() * 24) {
                probeX = stateVars[6] + (player.getFrontExtent(player.getFrame()) + 1) * stateVars[12];
                stateVars[6] -= stateVars[12];
            }
            cy += 24;
        }
    }

    private void settleVertical() {
        int frameHeight = player.getFrameHeight(player.getFrame());

        // moving up: push down out of solid tiles at head height and keep inside the map
        if (stateVars[7] < stateVars[9] && stateVars[0] != 7 && stateVars[0] != 8) {
            // Pushes down one pixel at a time while the head is in a wall tile or above the map
            // top, so y never ends with y - frame height < 0.
            while (map.isWallTile(map.getTypeAt(stateVars[6], stateVars[7] - player.getFrameHeight(player.getFrame()))) ||
                    stateVars[7] - frameHeight < 0) {
                stateVars[7]++;
            }
        }

        // moving down: push up out of the ground
        if (stateVars[0] != 8 && stateVars[7] > stateVars[9]) {
            // Stops on a ladder tile unless falling with stateVars[1] set; otherwise rises one pixel
            // at a time while inside a wall or platform tile or below the map's last row (rows*24).
            while ((!map.isLadderTile(map.getTypeAt(stateVars[6], stateVars[7])) || (stateVars[0] == 15 && stateVars[1] != 0)) &&
                    (map.isWallTile(map.getTypeAt(stateVars[6], stateVars[7])) || map.isPlatformTile(
                            map.getTypeAt(stateVars[6], stateVars[7])) || stateVars[7] > map.getRows() * 24)) {
                stateVars[7]--;
            }
        }
    }

    private void checkHints() {
        // do not check for tutorials if a dialog is already shown
        if (!GameController.messageShown) {
            int xCord = stateVars[6] / 24;
            int yCoordinate = stateVars[7] / 24;

            for (int i = 0; i < hintZones.length; i++) {
                if (hintZones[i] != null && hintZones[i][0] == GameController.world &&
                        hintZones[i][1] == GameController.level && xCord == hintZones[i][2] &&
                        yCoordinate <= hintZones[i][3] &&
                        yCoordinate > hintZones[i][3] - 3) {
                    GameController.setBusy();
                    GameController.showMessage();
                    messageBox.setText(hintTexts[i]);
                    // show each hint only once
                    hintZones[i] = null;
                    break;
                }
            }
        }
    }

    private void drawNumber(Graphics canvas, int value, int xCord, int yCoordinate) {
        if (value == 0) {
            xCord -= frameImages[0].getWidth();
            canvas.drawImage(frameImages[0], xCord, yCoordinate, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Draws digits right to left from the ones digit: 305 draws 5, 0, 3, one pixel apart,
        // ending at xCord.
        while (value > 0) {
            int digit = value % 10;
            value /= 10;

            xCord -= frameImages[digit].getWidth();
            canvas.drawImage(frameImages[digit], xCord, yCoordinate, Graphics.TOP | Graphics.LEFT);
            xCord -= 1;
        }
    }
}

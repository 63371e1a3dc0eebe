/*
 * Runs one bowling match as a numbered state machine: onFire, the soft-key handlers, drawScene and
 * tickAnimation all switch on state, and setState prepares each state's animation values. A turn
 * normally goes 7 or 6 (turn banner), sometimes 10, then 0 (cursors), 3 (wind-up), 1 (ball rolls),
 * 8 (pins fall) and 5 (result). From 5 it returns to 0, goes to 6 for the next turn, or goes to 4
 * or 2 when the match ends. computeRollGrid turns the cursor values into a simulated pin fall, and
 * applyRoll scores it into frameScores. All state is static and shared, and drawScene calls
 * tickAnimation after drawing, so animation advances once per drawn frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Game screen: ball control, physics, animations. */
public final class BowlingGame2 extends GameScreen {

    /**
     * When set, setState(8) credits player 0 with three pins more than the simulation knocked,
     * capped at 10: 4 becomes 7, and 7 or more becomes 10. The pin grid still shows the simulated
     * fall.
     */
    public static boolean extraThrow;
    /**
     * Screen state: 0 aiming, 1 ball rolling, 2 final location won, 3 wind-up, 4 match result, 5
     * throw result, 6 and 7 turn banner, 8 pins falling, 9 paused, 10 last-frame notice.
     */
    public static int state;
    /**
     * Saved by onLeftSoftKey on pausing and restored by onRightSoftKey. It is assigned directly
     * rather than through setState, so resuming keeps animTick and the state's prepared values.
     */
    public static int prevState;
    /**
     * 0 picks a random location each game. 1 uses BowlingGame.selectedLevel as the location,
     * forces player 0 human and player 1 AI, and drives the unlock, star and score updates in
     * onFire.
     */
    public static int mode;
    /**
     * 0 means input-driven cursors and a name taken from playerNames; 1 means placeStartPositions
     * chooses the cursors and the name comes from avatarNames.
     */
    public static int[] playerType = new int[2];
    public static int[] playerAvatars = new int[2];
    public static int[] playerLevels = new int[2];
    /**
     * One Vector per player, refilled in startGame and restartGame for human players only, with
     * the element references of BowlingGame.playerNames.
     */
    public static Vector[] playerNames;
    /**
     * Static layer (background, board, pins, score) composed here while dirty is set and copied to
     * the screen each frame before the moving sprites are drawn over it.
     */
    public static Image backBuffer;
    public static Image boardImage;
    public static Image teleImage;
    public static Image ballsImage;
    public static Image locationImage;
    public static Image pinsImage;
    public static Image laneImage;
    public static Image arrow1Image;
    public static Image arrow2Image;
    public static Image arrow3Image;
    public static Image arrow4Image;
    public static Image setupImage;
    public static Image circleImage;
    /**
     * Ball sprite rects, largest first. The code reads the third value as the width, so index 0
     * (width 30) is drawn while aiming, and later indices are used as the ball moves away.
     */
    public static final int[][] ballFrames;
    /**
     * Pin sprite rects. Index 0 is the standing pin; indices 0 to 3 serve fall states 10 to 13,
     * and indices 4 to 7 serve fall states 20 to 23.
     */
    public static final int[][] pinFrames;
    public static Graphics backGraphics;
    /**
     * Set by setState, by the pause toggles and by the pin reset in state 5. While it is set, the
     * draw methods rebuild backBuffer, and drawScene clears it after every frame.
     */
    public static boolean dirty;
    /**
     * Four cursors, each held as [value, step direction +1 or -1]. Their ranges come from
     * laneSizes: 0 is the ball start X (0-1800), 1 the roll length (0-930), 2 the aim X (0-1200)
     * and 3 the side offset (0-1200).
     */
    public static int[][] positions;
    public static int[] prevPositions;
    public static int ballX;
    public static int ballY;
    public static int startX;
    public static int startY;
    public static int targetX;
    public static int targetY;
    /**
     * 0 for a normal roll. It becomes 1 or 2 when an off-lane check in tickAnimation fires during
     * state 1, which makes setState(8) end the ball at landLeftX or landRightX.
     */
    public static int bounceDir;
    public static int arcStartX;
    public static int arcStartY;
    public static int arcEndX;
    public static int arcEndY;
    public static int arcX;
    public static int arcY;
    public static int leftOffX;
    public static int rightOffX;
    public static int bounceLeftX;
    public static int bounceRightX;
    public static int landLeftX;
    public static int landRightX;
    /**
     * Roll strength taken from cursor 1: 651 at the centre value 465, dropping by one for each
     * unit of distance to 186 at either end.
     */
    public static int aimDistance;
    public static boolean turnEnded;
    /**
     * currentPlayer is 0 or 1. throwIndex is the slot (0-2) in frameScores of the throw being
     * made; resetPositions sets it back to 0 for each new turn.
     */
    public static int currentPlayer;
    public static int throwIndex;
    /**
     * Frame index 0-9. onFire advances it only after player 1 finishes a turn.
     */
    public static int frame;
    /**
     * Set by applyRoll when the tenth frame grants a further throw. That happens after a strike or
     * spare on the first two throws, or after any second throw that follows a first-throw strike.
     */
    public static boolean bonusPending;
    /**
     * Set by a strike in frames 0-8 so that onFire ends the turn after one throw. applyRoll clears
     * it, and so does onFire once it has used it.
     */
    public static boolean nextFrameReady;
    public static boolean[] playerDone;
    /**
     * Counts fire presses in state 0 and selects which cursor bounceMove moves, so each press
     * freezes one cursor and starts the next.
     */
    public static int idleCounter;
    /**
     * Number of cursors in play for the level (2, 3 or 4, from levelPlayerCounts). The press that
     * brings idleCounter up to this value starts the wind-up.
     */
    public static int waitLimit;
    /**
     * Active cursor count per level, used for waitLimit and by chooseBestAim.
     */
    public static int[] levelPlayerCounts;
    public static int lastPinsKnocked;
    /**
     * Sound id of the last roll, set by applyRoll and played by tickAnimation in state 8. A miss
     * also suppresses the vibration.
     */
    public static int lastResult;
    /**
     * Indexed [player][frame][slot]. Slots 0-2 hold the pins of each throw, or -1 if not yet
     * thrown. Slot 3 is the running game total up to that frame, not the frame's own score.
     */
    public static int[][][] frameScores;
    /**
     * Career score in mode 1. It is added to from the final total of a location's first win and
     * shown by drawScoreOverlay. Only startGame resets it; restartGame does not.
     */
    public static int score;
    public static int level;
    /**
     * Cursor step per animation tick for each level, applied by bounceMove.
     */
    public static final int[] speedByLevel;
    /**
     * Cursor ranges for positions 0-3. Half of each range is the neutral, centred setting.
     */
    public static int[] laneSizes;
    /**
     * Set once in the static block from laneSizes[1]. computeRollGrid derives its force and its
     * fall threshold from it.
     */
    public static final int laneLength;
    /**
     * Ticks since the last setState. Each state's animation reads it: 25 ticks for the roll, 10
     * for the wind-up and result, 8 for the pin fall.
     */
    public static int animTick;
    public static int tick;
    public static int selectedLocation;
    public static int locationCount;
    /**
     * Pin slots indexed [col][row], 7 by 4. Only 10 of them hold pins: those where col runs from
     * row to 6 - row in steps of 2. Values are 0 down, 1 standing, and 10-13 or 20-23 falling. Row
     * 3 holds the single front pin at col 3, and every loop in this class walks the same staggered
     * pattern.
     */
    public static int[][] pinState;
    public static int[] usedLocations;
    /**
     * Number of frames for which drawRollScreen hides the ball after state 0 is entered.
     */
    public static int pauseTicks;
    public static int boardWidth;
    public static int boardHeight;

    static {
        extraThrow = false;
        state = 0;
        prevState = 0;
        mode = 0;
        playerNames = new Vector[] { new Vector(), new Vector() };

        // Backbuffer
        backBuffer = Image.createImage(240, 320);

        // ---- Frame tables ----
        ballFrames = new int[][] {
            {   0,   0, 30, 31 },
            {  30,   0, 28, 28 },
            {  58,   0, 26, 25 },
            {  84,   0, 24, 24 },
            {  85,  26, 23, 22 },
            {  64,  27, 21, 21 },
            {  47,  30, 17, 18 },
            {  33,  33, 14, 14 },
            {  21,  35, 12, 12 },
            {  13,  37,  8,  9 },
        };
        pinFrames = new int[][] {
            {  58,   0,  9, 25 },
            {  45,   0, 13, 25 },
            {  26,   0, 19, 25 },
            {   0,   0, 26, 25 },
            {  58,   0,  9, 25 },
            {  67,   0, 15, 25 },
            {  82,   0, 23, 25 },
            { 105,   0, 26, 25 },
        };

        dirty = true;
        positions = new int[4][2];
        prevPositions = new int[4];
        ballX = 0;
        ballY = 0;
        startX = 0;
        startY = 0;
        targetX = 0;
        targetY = 0;
        bounceDir = 0;
        arcStartX = 0;
        arcStartY = 0;
        arcEndX = 0;
        arcEndY = 0;
        arcX = 0;
        arcY = 0;
        leftOffX = 0;
        rightOffX = 0;
        bounceLeftX = 0;
        bounceRightX = 0;
        landLeftX = 0;
        landRightX = 0;
        aimDistance = 0;
        turnEnded = false;
        currentPlayer = 0;
        throwIndex = 0;
        frame = 0;
        bonusPending = false;
        nextFrameReady = false;
        playerDone = new boolean[] { false, false };
        waitLimit = 4;
        levelPlayerCounts = new int[] { 2, 3, 4 };
        // Starts at -100 rather than 0, so it cannot match the zero-pins test in drawPlayerResult
        // before the first roll.
        lastPinsKnocked = -100;
        lastResult = -1;
        frameScores = new int[2][10][4];
        score = 0;
        level = 0;
        speedByLevel = new int[] { 40, 50, 60 };
        laneSizes = new int[] { 1800, 930, 1200, 1200 };
        // Gives 651 with the sizes above: 930 / 2 + 930 / 5 = 465 + 186.
        laneLength = laneSizes[1] / 2 + laneSizes[1] / 5;
        animTick = 0;
        tick = 0;
        selectedLocation = 0;
        locationCount = 5;
        // Sized 7 by 4 for the staggered layout. prepareThrow must run before a roll so that the
        // pin slots hold 1.
        pinState = new int[7][4];
        usedLocations = new int[locationCount];
        pauseTicks = 0;
        // With integer division, 1800 * 3 / 4 = 1350 and 930 * 3 / 4 = 697.
        boardWidth = laneSizes[0] * 3 / 4;
        boardHeight = laneSizes[1] * 3 / 4;
    }

    /** Load all sprite sheets and images. Called when game screen activates. */
    public static void loadImages() {
        // Returns early while images are loaded, so onEnter can call it on every activation.
        // releaseImages clears boardImage, which lets the next call reload.
        if (boardImage != null) return;
        boardImage = FontRenderer.loadImage("/board.png");
        teleImage = FontRenderer.loadImage("/tele.png");
        ballsImage = FontRenderer.loadImage("/balls.png");
        loadLocationImage();
        pinsImage = FontRenderer.loadImage("/kegli.png");
        laneImage = FontRenderer.loadImage("/polosa.png");
        arrow1Image = FontRenderer.loadImage("/arrow1.png");
        arrow2Image = FontRenderer.loadImage("/arrow2.png");
        arrow3Image = FontRenderer.loadImage("/arrow3.png");
        arrow4Image = FontRenderer.loadImage("/arrow4.png");
        setupImage = FontRenderer.loadImage("/rastanovshic.png");
        circleImage = FontRenderer.loadImage("/krug.png");
        // Graphics for backBuffer, obtained here so the draw methods can render the static layer
        // into it.
        backGraphics = backBuffer.getGraphics();
    }

    /** Load location background image */
    public static void loadLocationImage() {
        locationImage = null;
        // The number in the path is one-based: location index 0 loads the file numbered 1.
        locationImage = FontRenderer.loadImage(
            new StringBuffer().append("/loc0")
                              .append(selectedLocation + 1)
                              .append(".png")
                              .toString()
        );
    }

    /** Reset all positions to center */
    public static void resetPositions() {
        // Centres all four cursors (900, 465, 600, 600) and restarts the throw count. It runs when
        // a new turn starts through state 6, and it leaves the step directions in positions[i][1]
        // as they were.
        throwIndex = 0;
        positions[0][0] = laneSizes[0] / 2;
        positions[1][0] = laneSizes[1] / 2;
        positions[2][0] = laneSizes[2] / 2;
        positions[3][0] = laneSizes[3] / 2;
    }

    /** Release all image references (on game exit) */
    public static void releaseImages() {
        // Called on every path from this screen back to the menu. Because loadImages tests
        // boardImage, the images are reloaded on the next activation.
        boardImage = null;
        teleImage = null;
        ballsImage = null;
        locationImage = null;
        pinsImage = null;
        laneImage = null;
        arrow1Image = null;
        arrow2Image = null;
        arrow3Image = null;
        arrow4Image = null;
    }

    /** Canvas activation callback. */
    @Override
    public void onEnter() {
        // Reloads images only if they were released, and forces a full redraw of the static layer.
        loadImages();
        dirty = true;
    }

    /** Set all pins to standing state */
    public static void setAllPinsStanding() {
        // Marks each of the 10 pin slots standing and leaves slots outside the staggered pattern
        // untouched.
        for (int row = 0; row < pinState[0].length; row++)
            for (int col = row; col < pinState.length - row; col += 2)
                pinState[col][row] = 1;
    }

    /**
     * Clear every pin that was hit, leaving standing pins in place.
     * State encoding: 0 = down, 1 = standing, 10-13 and 20-23 = falling to either side.
     */
    public static void knockDownPins() {
        // Any slot that is not 1 becomes 0. Pins still showing a fall frame (10-13 or 20-23)
        // vanish, while standing pins stay for the next throw.
        for (int row = 0; row < pinState[0].length; row++)
            for (int col = row; col < pinState.length - row; col += 2)
                if (pinState[col][row] != 1)
                    pinState[col][row] = 0;
    }

    /** Transition to new game state, initializing animation variables */
    public static void setState(int newState) {
        // Each case prepares the values that the new state's draw and tick code reads. Every path
        // then stores the state, marks the screen dirty and restarts animTick.
        switch (newState) {
            case 0: // Aiming
                // Hides the ball for three drawn frames. Cursors 2 and 3 are recentred, so only
                // cursors 0 and 1 carry over between throws of one turn, and idleCounter 0 makes
                // the first press control cursor 0.
                pauseTicks = 3;
                positions[2][0] = laneSizes[2] / 2;
                positions[3][0] = laneSizes[3] / 2;
                idleCounter = 0;
                bounceDir = 0;
                knockDownPins();
                break;

            case 1: // Throwing
                // Ball end point at the pin row. Cursor 0 contributes 0-600 and cursor 2
                // contributes 0-1200, each offset by its centre, and the sum is divided by 10. At
                // the centres (900, 600): 300 + 600 - 600 - 300 = 0, so targetX = 120. The full
                // range is 30 to 210.
                targetX = 120 + (positions[0][0] * 600 / 1800 + positions[2][0] - laneSizes[2] / 2 - 300) / 10;
                targetY = 112;
                ballX = startX;
                ballY = startY;
                // Reference path for the off-lane check in state 1 of tickAnimation, used together
                // with the arcStart values set for state 3. bounceLeftX and bounceRightX are where
                // a bounced ball is redirected.
                arcEndX = 90;
                arcEndY = 150;
                bounceLeftX = 75;
                bounceRightX = 165;
                break;

            case 3: // Pre-throw wind-up
                // Ball start taken from cursor 0: (value - 900) / 10 gives 30 to 210, matching
                // where drawRollScreen draws the ball while aiming.
                startX = 120 + (positions[0][0] - laneSizes[0] / 2) / 10;
                // Uses the same y of 295 as the aiming screen, so the ball does not jump when the
                // wind-up starts.
                startY = 295;
                ballX = startX;
                ballY = startY;
                arcStartX = 30;
                arcStartY = 210;
                leftOffX = -50;
                rightOffX = 290;
                break;

            case 6: // Reset positions
                // New turn: the cursors return to centre and throwIndex returns to 0.
                resetPositions();
                break;

            case 8: // Processing (physics + pin fall)
                // tick drives the pin fall frames in tickAnimation. The roll is simulated once
                // here and scored immediately; the animation only plays back the result.
                tick = 0;
                turnEnded = false;
                // Converts targetX to the pin-centre scale of computeRollGrid. A centred throw
                // (targetX 120) gives 30, the centre of the head pin at col 3. A bounced ball has
                // targetX 75 or 165 from tickAnimation, giving -15 or 75; both are more than
                // hitRadius 7 from the outermost pin centres 4 and 55, so no pin takes heat.
                int aimX = targetX - 120 + 30;
                // Taken from cursor 1: 651 minus its distance from 465, so a centred cursor gives
                // the full 651.
                aimDistance = laneLength - Math.abs(positions[1][0] - laneSizes[1] / 2);
                int[][] grid = computeRollGrid(aimX, aimDistance);
                // Number of slots that changed in the simulated grid, which is the number of pins
                // knocked down.
                int diff = countDifferences(pinState, grid);
                // Extra pins for first player if extra throw mode
                if (extraThrow && currentPlayer == 0)
                    applyRoll(diff < 7 ? diff + 3 : 10, grid);
                else
                    applyRoll(diff, grid);

                // The second leg of the ball path starts where the roll ended and runs from the
                // pin row (y 112) up to y 87, behind the pins.
                startX = ballX;
                startY = 112;
                targetY = 87;
                landLeftX = 110;
                landRightX = 130;
                // Adjust target if ball bounces off a wall
                if (bounceDir == 1) targetX = landLeftX;
                if (bounceDir == 2) targetX = landRightX;
                ballX = startX;
                ballY = startY;
                break;
        }
        state = newState;
        dirty = true;
        animTick = 0;
    }

    /** Initialize and start a new game */
    public static void startGame(int gameMode) {
        // Sets up a new match from the menu's choices: level, mode, player kinds and levels from
        // screenHistory, and avatars. It then resets the turn, cursor directions and scores,
        // chooses the location and loads its image, ending in state 7, the first turn banner.
        BowlingGame.initialized = false;
        level = BowlingGame.difficulty;
        // Number of cursors for this difficulty: 2, 3 or 4.
        waitLimit = levelPlayerCounts[level];
        mode = gameMode;
        score = 0;
        // Stands all 10 pins before any roll is simulated.
        prepareThrow();

        playerType[0] = BowlingGame.screenHistory[8];
        playerType[1] = BowlingGame.screenHistory[9];
        playerLevels[0] = BowlingGame.screenHistory[10];
        playerLevels[1] = BowlingGame.screenHistory[11];
        // Mode 1 is always a human against the AI, whatever screenHistory held.
        if (mode == 1) {
            playerType[0] = 0;
            playerType[1] = 1;
        }
        playerAvatars[0] = BowlingGame.playerSelect[0];
        playerAvatars[1] = BowlingGame.playerSelect[1];

        currentPlayer = 0;
        throwIndex = 0;
        setState(7);
        // Every cursor starts moving toward larger values.
        for (int i = 0; i < positions.length; i++)
            positions[i][1] = 1;
        // Throw slots of -1 mark throws not yet made, which drawFrameCell leaves blank; totals
        // start at 0.
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 10; j++)
                for (int k = 0; k < 4; k++)
                    frameScores[i][j][k] = (k == 3) ? 0 : -1;
        frame = 0;
        playerDone[0] = false;
        playerDone[1] = false;

        if (mode == 0) {
            // Single match: any of the 5 locations.
            selectedLocation = randomBelow(locationCount);
        } else if (mode == 1) {
            // Location ladder: the chosen location is the only one marked as used. The opponent's
            // avatar index is set to the location index, moved up by one if it equals the human's
            // avatar.
            for (int i = 0; i < locationCount; i++)
                usedLocations[i] = 0;
            selectedLocation = BowlingGame.selectedLevel;
            usedLocations[selectedLocation] = 1;
            playerAvatars[1] = selectedLocation;
            if (playerAvatars[1] == playerAvatars[0])
                playerAvatars[1]++;
            playerType[0] = 0;
            playerType[1] = 1;
        }
        // Copies element references from the menu's name lists for human players only; an AI
        // player's list keeps whatever it held.
        for (int i = 0; i < 2; i++) {
            if (playerType[i] == 0) {
                playerNames[i].removeAllElements();
                playerNames[i].setSize(BowlingGame.playerNames[i].size());
                for (int j = 0; j < BowlingGame.playerNames[i].size(); j++)
                    playerNames[i].setElementAt(BowlingGame.playerNames[i].elementAt(j), j);
            }
        }
        loadLocationImage();
    }

    /** Restart the current game with the same settings */
    public static void restartGame() {
        // Performs the same reset as startGame but keeps the level, mode, player kinds, levels and
        // score. A mode 0 match still draws a new random location.
        BowlingGame.initialized = false;
        prepareThrow();
        currentPlayer = 0;
        throwIndex = 0;
        setState(7);
        for (int i = 0; i < positions.length; i++)
            positions[i][1] = 1;
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 10; j++)
                for (int k = 0; k < 4; k++)
                    frameScores[i][j][k] = (k == 3) ? 0 : -1;
        frame = 0;
        playerDone[0] = false;
        playerDone[1] = false;

        if (mode == 0) {
            selectedLocation = randomBelow(locationCount);
        } else if (mode == 1) {
            for (int i = 0; i < locationCount; i++)
                usedLocations[i] = 0;
            selectedLocation = BowlingGame.selectedLevel;
            usedLocations[selectedLocation] = 1;
            playerAvatars[1] = selectedLocation;
            if (playerAvatars[1] == playerAvatars[0])
                playerAvatars[1]++;
            playerType[0] = 0;
            playerType[1] = 1;
        }
        for (int i = 0; i < 2; i++) {
            if (playerType[i] == 0) {
                playerNames[i].removeAllElements();
                playerNames[i].setSize(BowlingGame.playerNames[i].size());
                for (int j = 0; j < BowlingGame.playerNames[i].size(); j++)
                    playerNames[i].setElementAt(BowlingGame.playerNames[i].elementAt(j), j);
            }
        }
        loadLocationImage();
    }

    /** Reset pins for a new throw */
    public static void prepareThrow() {
        // Used at game start and at each turn change in onFire, so every turn starts with a full
        // rack.
        setAllPinsStanding();
    }

    // ---- Input handling ----

    /** Main fire handler — processes input based on current game state */
    public void onFire() {
        // Fire acts only in states 0, 2, 4, 5, 6, 7 and 10. Presses during the roll, wind-up, pin
        // fall or pause are ignored.
        switch (state) {
            case 0: // Waiting for ball control input
                // Each press freezes the cursor being moved and passes control to the next one.
                // After waitLimit presses (2, 3 or 4) the throw begins.
                idleCounter++;
                if (idleCounter == waitLimit) {
                    // Hardest level only: the side cursor adds error to the roll and aim cursors
                    // before the throw.
                    if (level == 2) spreadCursors();
                    setState(3);
                }
                break;

            case 2: // Win screen
                // Final location won: records the career score in the high-score table for this
                // level, saves, and returns to the menu.
                GameView.clearDelay = 20;
                BowlingGame.wrapMenu = true;
                BowlingGame.menuIndex = 1;
                BowlingGame.insertScore(playerNames[0], score, level);
                releaseImages();
                BowlingGame.selectedTable = level;
                BowlingGame.saveGame();
                BowlingGame.switchScreen(20);
                switchTo(GameMidlet.menu);
                break;

            case 4: // Match result
                GameView.clearDelay = 10;
                // Single match: goes back to the main menu entry.
                if (mode == 0) {
                    BowlingGame.wrapMenu = true;
                    BowlingGame.menuIndex = 1;
                    releaseImages();
                    BowlingGame.switchScreen(0);
                    switchTo(GameMidlet.menu);
                } else if (mode == 1) {
                    BowlingGame.wrapMenu = false;
                    // A win at a location marks it 2, and marks the next location 1 unless it is
                    // already 2. A win at the last location (index 4) goes to state 2 instead of
                    // here, so selectedLocation + 1 is at most 4 on this path.
                    if (getWinner() == 0) {
                        BowlingGame.levelFlags[selectedLocation] = 2;
                        if (BowlingGame.levelFlags[selectedLocation + 1] != 2)
                            BowlingGame.levelFlags[selectedLocation + 1] = 1;
                    }
                    releaseImages();
                    BowlingGame.switchScreen(21);
                    BowlingGame.score = score;
                    BowlingGame.saveGame();
                    switchTo(GameMidlet.menu);
                }
                break;

            case 5: // Animation complete — determine next state
                // Waits until tickAnimation has capped animTick at 10, which happens only after
                // the pins have been reset.
                if (animTick < 10) return;
                if (getWinner() >= 0) {
                    // The first win at a location stores the player's final total there and adds
                    // it to score; later wins at the same location add nothing.
                    if (mode == 1 && BowlingGame.levelStars[selectedLocation] == 0 && getWinner() == 0) {
                        BowlingGame.levelStars[selectedLocation] = frameScores[0][9][3];
                        score += frameScores[0][9][3];
                    }
                    // Winning the last location leads to the career screen; every other finished
                    // match, won or lost, leads to the result screen.
                    if (mode == 1 && selectedLocation == locationCount - 1 && getWinner() == 0) {
                        SoundPlayer.playSound(SoundPlayer.SND_WIN);
                        setState(2);
                    } else {
                        SoundPlayer.playSound(SoundPlayer.SND_WIN);
                        setState(4);
                    }
                } else {
                    // Advance turn: next player / next throw / next frame
                    throwIndex++;
                    // The turn ends after two throws with no bonus, after a strike in frames 0-8,
                    // or after the third throw of the tenth frame. Example: a tenth frame of 7
                    // then 3 is a spare, so bonusPending keeps the player throwing at throwIndex
                    // 2.
                    if ((throwIndex == 2 && !bonusPending) || nextFrameReady || throwIndex == 3) {
                        nextFrameReady = false;
                        // Player 1 finishing closes the frame for both players. Each new frame's
                        // running total starts from the previous one, and applyRoll then adds to
                        // it.
                        if (currentPlayer == 1) {
                            currentPlayer = 0;
                            frame++;
                            frameScores[0][frame][3] = frameScores[0][frame - 1][3];
                            frameScores[1][frame][3] = frameScores[1][frame - 1][3];
                        } else {
                            currentPlayer = 1;
                        }
                        // The next turn gets a full rack and a banner; otherwise the same player
                        // aims again at the pins left standing.
                        prepareThrow();
                        setState(6);
                    } else {
                        setState(0);
                    }
                }
                break;

            case 6: // Next turn transition
            case 7:
            case 10: // Last frame notice
                // At frame index 9 the turn banner is followed by the last-frame notice before
                // aiming, and the notice itself always leads to aiming.
                if (state == 10 || frame != 9) setState(0);
                else setState(10);
                break;
        }
    }

    /** Right soft key: leave the pause screen or exit to the menu */
    public void onRightSoftKey() {
        // Resume: the state is restored without setState, so the animation values are kept.
        if (state == 9) { // Pause -> cancel
            state = prevState;
            dirty = true;
        } else { // Exit to menu
            // Leaving from the match result selects menu entry 1 with wrapMenu on; leaving from
            // anywhere else selects entry 0 with it off.
            BowlingGame.wrapMenu = state == 4;
            BowlingGame.menuIndex = BowlingGame.wrapMenu ? 1 : 0;
            BowlingGame.switchScreen(0);
            releaseImages();
            switchTo(GameMidlet.menu);
        }
    }

    /** Left soft key: pause */
    public void onLeftSoftKey() {
        // A second pause press does nothing, so prevState is never overwritten with 9.
        // tickAnimation has no case for 9, so nothing moves while paused.
        if (state != 9) {
            prevState = state;
            state = 9;
            dirty = true;
        }
    }

    /** Game canvas key callback (unused). */
    @Override
    public void onKeyState(int keys) {
    }

    // ---- Drawing methods ----

    /** Draw background layer: location image + board + tele image + target dots */
    public static void drawBackground(Graphics g) {
        // Clears any translation left on the Graphics so the layer is drawn from the screen
        // origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        clearScreen(g);
        g.drawImage(locationImage, 0, 0, Graphics.LEFT | Graphics.TOP);                 // top-aligned background
        g.drawImage(boardImage, 0, locationImage.getHeight(), Graphics.LEFT | Graphics.TOP); // board below background
        g.drawImage(teleImage, 120, 0, Graphics.HCENTER | Graphics.TOP);              // tele image centered top
        // Pin map at y 20, drawn from pinState.
        drawTargetDots(20, g);
    }

    /** Draw pin grid at given Y position */
    public static void drawPinGrid(int y, Graphics g) {
        clearScreen(g);
        // Pins are 9 px wide with 8 px gaps, so four pins and three gaps span 60 px and the widest
        // row starts at x 90. Each col step moves (8 + 9) / 2 px, putting col 6 at 141. Each row
        // sits 2 px lower, so nearer rows are drawn lower and on top.
        int xGap = 8;
        int yGap = 2;
        int pinW = pinFrames[0][2];                          // standard pin width (9 px)
        int startX = 120 - (xGap * 3 + pinW * 4) / 2;       // center horizontally

        for (int row = 0; row < pinState[0].length; row++) {
            for (int col = row; col < pinState.length - row; col += 2) {
                if (pinState[col][row] == 0) continue;        // pin knocked down - skip

                // Standing pins use frame 0. States 10-13 map to frames 0-3 anchored on the pin's
                // right edge, so the wider fall frames extend left; states 20-23 map to frames 4-7
                // anchored on its left edge, so they extend right.
                if (pinState[col][row] == 1) {
                    // Standing pin
                    drawImageAligned(pinsImage,
                        startX + (xGap + pinW) * col / 2,
                        y + yGap * row, pinFrames[0], Graphics.LEFT | Graphics.BOTTOM, g);
                } else if (pinState[col][row] < 20) {
                    // Pin falling one way
                    drawImageAligned(pinsImage,
                        startX + (xGap + pinW) * col / 2 + pinW,
                        y + yGap * row,
                        pinFrames[pinState[col][row] - 10], Graphics.RIGHT | Graphics.BOTTOM, g);
                } else if (pinState[col][row] < 30) {
                    // Pin falling the other way
                    drawImageAligned(pinsImage,
                        startX + (xGap + pinW) * col / 2,
                        y + yGap * row,
                        pinFrames[pinState[col][row] - 20 + 4], Graphics.LEFT | Graphics.BOTTOM, g);
                }
            }
        }
    }

    /** Draw ball at given position */
    public static void drawBall(int x, int y, int frameIdx, Graphics g) {
        // Out-of-range frame indices are clamped, so callers may pass raw computed values.
        if (frameIdx < 0) frameIdx = 0;
        else if (frameIdx >= ballFrames.length) frameIdx = ballFrames.length - 1;
        clearScreen(g);
        drawImageAligned(ballsImage, x, y, ballFrames[frameIdx], Graphics.HCENTER | Graphics.VCENTER, g);
    }

    /** Draw ball control screen: background + player's aiming UI */
    public static void drawRollScreen(Graphics g) {
        // While dirty, rebuilds the static layer, including the lane bar for cursor 1 on a human
        // turn.
        if (dirty) {
            drawBackground(backGraphics);
            if (playerType[currentPlayer] == 0) drawArrows(false, backGraphics);
            drawPinGrid(112, backGraphics);
            drawScoreOverlay(backGraphics);
        }
        clearScreen(g);
        g.drawImage(backBuffer, 0, 0, 0);
        if (playerType[currentPlayer] == 0) drawArrows(false, g);
        // The ball follows cursor 0 live while aiming: the centre value 900 gives x 120, and the
        // range ends give 30 and 210.
        ballX = 120 + (positions[0][0] - laneSizes[0] / 2) / 10;
        ballY = 295;
        // For the first three frames after state 0 starts, the ball is not drawn, although ballX
        // is still updated.
        if (pauseTicks > 0) {
            pauseTicks--;
            return;
        }
        drawBall(ballX, ballY, 0, g);
    }

    /** Draw wind-up screen: background + ball */
    public static void drawBallScreen(Graphics g) {
        // The wind-up reuses the static layer; tickAnimation moves ballY.
        if (dirty) drawBase(backGraphics);
        clearScreen(g);
        g.drawImage(backBuffer, 0, 0, 0);
        drawBall(ballX, ballY, 0, g);
    }

    /** Draw throw screen: ball rolling up alley */
    public static void drawThrowScreen(Graphics g) {
        if (dirty) drawBase(backGraphics);
        clearScreen(g);
        g.drawImage(backBuffer, 0, 0, 0);
        // Shrinks the ball as it travels: (10 - 2) * animTick / 25 goes from frame 0 to frame 8
        // over the 25-tick roll, leaving the last frame for state 8.
        int frameIdx = (ballFrames.length - 2) * animTick / 25;
        drawBall(ballX, ballY, frameIdx, g);
    }

    /** Draw result screen: pins falling after throw */
    public static void drawResultScreen(Graphics g) {
        if (dirty) {
            drawBackground(backGraphics);
            drawScoreOverlay(backGraphics);
        }
        clearScreen(g);
        g.drawImage(backBuffer, 0, 0, 0);
        // Keeps shrinking the ball: 10 - 2 * (8 - animTick) / 8 - 1 gives frame 7 at tick 0, frame
        // 8 from tick 1 to 4, and frame 9 from tick 5 on.
        int ballFrame = ballFrames.length - 2 * (8 - animTick) / 8 - 1;
        // For the first two ticks the ball is drawn in front of the pins, then behind them as it
        // passes.
        if (animTick < 2) {
            drawPinGrid(112, g);
            drawBall(ballX, ballY, ballFrame, g);
        } else {
            drawBall(ballX, ballY, ballFrame, g);
            drawPinGrid(112, g);
        }
    }

    /** Draw the screen shown after winning the last location */
    public static void drawCareerWon(Graphics g) {
        if (dirty) drawBase(backGraphics);
        clearScreen(g);
        g.drawImage(backBuffer, 0, 0, 0);
        clearScreen(g);
        int btnW = 120;
        int btnH = 15;
        fillOutlineRect(120 - btnW / 2, 160, btnW, btnH, 0x444444, 0xffffff, g);
        drawImageAligned(BowlingGame.avatarsImage, 120, 160 - btnH / 2,
            BowlingGame.iconRects[playerAvatars[0]], Graphics.HCENTER | Graphics.BOTTOM, g);
        drawFrame(51, 120, 162, Graphics.HCENTER | Graphics.TOP, g);
    }

    /** Draw the full scoreboard of both players (pause screen) */
    public static void drawScoreboard(Graphics g) {
        // Drawn only on the frame where dirty is set, which is when the pause begins; the picture
        // then stays on screen unchanged.
        if (!dirty) return;
        clearScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int boxW = 30;
        int boxH = 32;
        // Ten cells per player in two rows of five, 30 px apart, with the left edge at (240 - 150)
        // / 2 = 45. Player 0's rows sit at y 48 and 80, player 1's at 208 and 240.
        int startX = (240 - boxW * 5) / 2;
        int boxH2 = 14;
        if (playerType[0] == 0)
            BowlingGame.drawName(playerNames[0], 120, boxH / 2, Graphics.HCENTER | Graphics.TOP, g, 0);
        else
            drawFrame(avatarNames[playerAvatars[0]], 120, boxH / 2, Graphics.HCENTER | Graphics.TOP, g);
        clearScreen(g);
        g.setColor(0xffffff);
        g.drawLine(0, 160, 240, 160);
        if (playerType[1] == 0)
            BowlingGame.drawName(playerNames[1], 120, 160 + boxH / 2, Graphics.HCENTER | Graphics.TOP, g, 1);
        else
            drawFrame(avatarNames[playerAvatars[1]], 120, 160 + boxH / 2, Graphics.HCENTER | Graphics.TOP, g);
        int boxX = startX;
        int boxY = boxH + boxH / 2;
        int row = 0;
        for (int col = 0; col < 2; col++) {
            for (int i = 0; i < 10; i++) {
                if (i == 5) {
                    boxY += boxH;
                    boxX -= 5 * boxW;
                }
                // Frames not yet reached are drawn as empty cells.
                if (i <= frame) {
                    drawFrameCell(frameScores[row][i][0], frameScores[row][i][1], frameScores[row][i][2], frameScores[row][i][3],
                        boxX, boxY, g, 0);
                } else {
                    drawFrameCell(-1, -1, -1, -1, boxX, boxY, g, 0);
                }
                boxX += boxW;
            }
            boxY = 160 + boxH / 2 + boxH;
            boxX -= 5 * boxW;
            row = 1;
        }
        drawSoftKeys(-1, softKeyTexts[1], g);
    }

    /** Draw aiming arrows — the number of cursors depends on game level */
    public static void drawArrows(boolean showPuck, Graphics g) {
        // Cursor 0 has no arrow because the ball itself shows it. Cursor 1's lane bar is drawn
        // only into the dirty static layer, and its arrow on every normal frame. The arrows for
        // cursors 2 and 3 appear only while that cursor is the one moving.
        for (int i = 0; i < waitLimit; i++) {
            switch (i) {
                case 1: // Vertical position arrow
                    if (dirty) {
                        g.drawImage(laneImage, 240, 160, Graphics.VCENTER | Graphics.RIGHT);
                        if (showPuck) g.drawImage(arrow1Image, 240 - laneImage.getWidth(), 160 + (positions[1][0] - laneSizes[1] / 2) / 10, Graphics.VCENTER | Graphics.RIGHT);
                    } else {
                        // Arrow y is 160 plus (cursor - 465) / 10, so it spans about 46 px above
                        // and below the screen centre.
                        g.drawImage(arrow1Image, 240 - laneImage.getWidth(), 160 + (positions[1][0] - laneSizes[1] / 2) / 10, Graphics.VCENTER | Graphics.RIGHT);
                    }
                    break;

                case 2: // Left-right position arrow
                    if (!dirty && idleCounter == 2) {
                        // Offset from cursor 2's centre, multiplied by 3 / 50. The range ends give
                        // 36 px sideways, and offsetY = 36 * 36 / 80 = 16 px lower, so the arrow
                        // follows a shallow curve above the ball.
                        int offsetX = (positions[2][0] - laneSizes[2] / 2) * 3 / 10 / 5;
                        int offsetY = offsetX * offsetX / 80;
                        clearScreen(g);
                        g.drawImage(arrow2Image, ballX + offsetX, 265 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;

                case 3: // Lateral position arrow (left or right of ball)
                    if (!dirty && idleCounter == 3) {
                        // Cursor 3 moves its arrow up or down by up to 36 px next to the ball, on
                        // whichever side faces the screen centre.
                        int offsetY = (positions[3][0] - laneSizes[3] / 2) * 3 / 10 / 5;
                        clearScreen(g);
                        if (ballX > 120)
                            g.drawImage(arrow4Image, ballX - ballFrames[0][2] / 2 - 5, 295 + offsetY, Graphics.RIGHT | Graphics.VCENTER);
                        else
                            g.drawImage(arrow3Image, ballX + ballFrames[0][2] / 2 + 5, 295 + offsetY, Graphics.LEFT | Graphics.VCENTER);
                    }
                    break;
            }
        }
    }

    /** Draw score overlay in corner — frame scoreboard + total */
    public static void drawScoreOverlay(Graphics g) {
        // Shows only the current player's current frame cell, in the top-left corner.
        drawFrameCell(frameScores[currentPlayer][frame][0], frameScores[currentPlayer][frame][1], frameScores[currentPlayer][frame][2], frameScores[currentPlayer][frame][3], 0, 0, g, 0);
        // Mode 1 also shows the career score in a 40 px box at the top right.
        if (mode == 1) {
            int bw = 40;
            int bh = 15;
            clearScreen(g);
            fillOutlineRect(240 - bw, 0, bw - 1, bh, 0, 0xffffff, g);
            drawNumber(score, 240 - bw / 2, 1, Graphics.TOP | Graphics.HCENTER, 0, g);
        }
    }

    /**
     * Draw single frame cell with pin marks and total.
     * mode 0 = large cells (14px), mode 1 = small cells (8px)
     */
    public static void drawFrameCell(int throw1, int throw2, int throw3, int total, int x, int y, Graphics g, int mode) {
        // The mode parameter here is the cell size, not the game mode field it shadows.
        int cellW = (mode == 0) ? 13 : 8;           // cell width per throw
        int cellH = (mode == 0) ? 14 : 8;           // cell height
        // A third box appears only when throw3 is 0 or more. applyRoll writes slot 2 only in the
        // tenth frame, because throwIndex 2 is reached only when bonusPending holds.
        int maxThrows = (throw3 >= 0) ? 3 : 2;       // 3 throws for frame 10, 2 otherwise
        // Background
        clearScreen(g);
        g.setColor(0);
        g.fillRect(x, y, cellW * maxThrows, cellH * 2); // cell background

        // First throw result: marks and numbers
        if (throw1 >= 0) {
            if (throw1 == 10)
                drawFrame(84, x + cellW / 2, y + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, g);  // strike mark
            else
                drawNumber(throw1, x + cellW / 2, y + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, mode, g);
        }
        // Second throw result: marks and numbers
        if (throw2 >= 0) {
            if (throw1 != 0 && throw2 == 10 && frame == 9)
                drawFrame(84, x + cellW + cellW / 2, y + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, g);
            else if (throw1 + throw2 == 10 && throw1 != 10)
                drawFrame(85, x + cellW + cellW / 2, y + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, g);  // spare mark
            else if (throw2 == 0 && throw1 != 10)
                drawFrame(83, x + cellW + cellW / 2, y + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, g);  // miss mark
            else
                drawNumber(throw2, x + cellW + cellW / 2, y + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, mode, g);
        }
        // Third throw result (frame 10 only)
        if (throw3 >= 0) {
            if (throw3 == 10)
                drawFrame(84, x + cellW * 2 + cellW / 2, y + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, g);
            else if (throw3 == 0)
                drawFrame(83, x + cellW * 2 + cellW / 2, y + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, g);
            else
                drawNumber(throw3, x + cellW * 2 + cellW / 2, y + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, mode, g);
        }
        // Running total
        drawNumber(total, x + cellW, y + cellH + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, mode, g);
        // Outlines the full cell, then the throw row, then the dividers after the first and second
        // throw boxes.
        clearScreen(g);
        g.setColor(0xffffff);
        g.drawRect(x, y, cellW * maxThrows, cellH * 2);
        g.drawRect(x, y, cellW * maxThrows, cellH);
        g.drawRect(x, y, cellW * 2, cellH);
        g.drawRect(x, y, cellW, cellH);
    }

    /** Draw the small pin map: white for standing pins, green for the rest */
    public static void drawTargetDots(int y, Graphics g) {
        clearScreen(g);
        // 5 px dots with 7 px gaps span 41 px, so the row starts at 120 - 20 = 100. Each col step
        // is 6 px and the rows are 4 px apart.
        int xGap = 7;
        int yGap = 4;
        int size = 5;
        int startX = 120 - (xGap * 3 + size * 4) / 2;
        for (int row = 0; row < pinState[0].length; row++) {
            for (int col = row; col < pinState.length - row; col += 2) {
                // Every pin slot gets a dot: white while standing, green once down or falling.
                if (pinState[col][row] == 1)
                    g.setColor(0xffffff);
                else
                    g.setColor(0x00ff00);
                g.fillRect(startX + (xGap + size) * col / 2, y + yGap * row, size, size);
                g.drawImage(circleImage, startX + (xGap + size) * col / 2, y + yGap * row, 0);
            }
        }
    }

    /** Draw the pinsetter animation */
    public static void drawCurtain(Graphics g) {
        // The pinsetter image hangs from y 85 and is clipped above that line. Its top rises by |5
        // - animTick| * height / 5, so it is fully lowered at tick 5 and raised by its whole
        // height at ticks 0 and 10.
        int baseY = 85;
        int curtainH = setupImage.getHeight();
        g.setClip(0, baseY, 240, 320);
        g.drawImage(setupImage, 120, baseY - Math.abs(5 - animTick) * curtainH * 2 / 10, Graphics.TOP | Graphics.HCENTER);
    }

    /** Draw the result of the last throw */
    public static void drawPlayerResult(Graphics g) {
        // throwIndex still names the throw just made, because onFire advances it only when the
        // result is dismissed.
        int pinsHit = frameScores[currentPlayer][frame][throwIndex];
        if (dirty) drawBase(backGraphics);
        clearScreen(g);
        g.drawImage(backBuffer, 0, 0, 0);
        drawCurtain(g);
        int boxW = 60;
        int boxH = 20;
        clearScreen(g);
        fillOutlineRect(120 - boxW / 2, 160 - boxH / 2, boxW, boxH, 0x444444, 0xffffff, g);
        // Determine icon based on result type
        if (lastPinsKnocked == 0) {
            drawFrame(80, 120, 160, Graphics.HCENTER | Graphics.VCENTER, g);              // no pins icon
        } else if (pinsHit == 10 && (throwIndex == 0 || frame == 9 && frameScores[currentPlayer][frame][throwIndex - 1] == 10)) {
            // A 10 counts as a strike on a first throw, or in the tenth frame when the previous
            // throw was also 10.
            drawFrame(81, 120, 160, Graphics.HCENTER | Graphics.VCENTER, g);              // strike icon
        } else if (throwIndex == 1 && pinsHit + frameScores[currentPlayer][frame][throwIndex - 1] == 10) {
            // A second throw that completes 10 counts as a spare.
            drawFrame(82, 120, 160, Graphics.HCENTER | Graphics.VCENTER, g);              // spare icon
        } else {
            drawNumber(lastPinsKnocked, 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0, g);   // number of pins knocked
        }
    }

    /** Draw the match result: the winner's avatar and name, or a draw */
    public static void drawWinner(Graphics g) {
        if (dirty) drawBase(backGraphics);
        clearScreen(g);
        g.drawImage(backBuffer, 0, 0, 0);
        int boxW = 120;
        int boxH = 30;
        fillOutlineRect(120 - boxW / 2, 160 - boxH / 2, boxW, boxH, 0x444444, 0xffffff, g);
        // Only state 4 draws this screen, and onFire enters state 4 only after getWinner has
        // returned 0 or more; 2 means the totals are equal.
        int winner = getWinner();
        if (winner < 2) {
            drawImageAligned(BowlingGame.avatarsImage, 120, 160 - boxH,
                BowlingGame.iconRects[playerAvatars[winner]], Graphics.HCENTER | Graphics.BOTTOM, g);
            if (playerType[winner] == 1)
                drawFrame(avatarNames[playerAvatars[winner]], 120, 160 - fontHeight, Graphics.HCENTER | Graphics.TOP, g);
            else
                BowlingGame.drawName(playerNames[winner], 120, 160 - fontHeight, Graphics.HCENTER | Graphics.TOP, g, winner);
            drawFrame(50, 120, 160, Graphics.HCENTER | Graphics.TOP, g);
        } else {
            drawFrame(49, 120, 160, Graphics.HCENTER | Graphics.VCENTER, g);
        }
    }

    /** Draw the banner announcing whose turn it is */
    public static void drawNextTurn(Graphics g) {
        if (dirty) drawBase(backGraphics);
        clearScreen(g);
        g.drawImage(backBuffer, 0, 0, 0);
        int boxW = 95;
        int boxH = 16;
        // The name box sits below the screen centre by half the third value of the avatar's icon
        // rect, and the avatar is drawn centred at y 144.
        int boxY = 160 - boxH / 2 + BowlingGame.iconRects[playerAvatars[currentPlayer]][2] / 2;
        fillOutlineRect(120 - boxW / 2, boxY, boxW - 1, boxH, 0x444444, 0xffffff, g);
        clearScreen(g);
        drawImageAligned(BowlingGame.avatarsImage, 120, 160 - boxH,
            BowlingGame.iconRects[playerAvatars[currentPlayer]], Graphics.HCENTER | Graphics.VCENTER, g);
        if (playerType[currentPlayer] == 0)
            BowlingGame.drawName(playerNames[currentPlayer], 120, boxY + boxH / 2, Graphics.HCENTER | Graphics.VCENTER, g, currentPlayer);
        else
            drawFrame(avatarNames[playerAvatars[currentPlayer]], 120, boxY + boxH / 2, Graphics.HCENTER | Graphics.VCENTER, g);
    }

    /** Draw the notice shown before the final frame */
    public static void drawLastFrameNotice(Graphics g) {
        if (dirty) drawBase(backGraphics);
        clearScreen(g);
        g.drawImage(backBuffer, 0, 0, 0);
        clearScreen(g);
        int btnW = 140;
        fillOutlineRect(120 - btnW / 2, 160, btnW, 15, 0x444444, 0xffffff, g);
        drawFrame(87, 120, 160, Graphics.HCENTER | Graphics.TOP, g);
    }

    /** Draw all background elements: background + board/pins + score */
    public static void drawBase(Graphics g) {
        // Full static layer in draw order: background with the pin map, then the pins at y 112,
        // then the score cell.
        drawBackground(g);
        drawPinGrid(112, g);
        drawScoreOverlay(g);
    }

    /** Main drawing dispatcher — called every frame */
    @Override
    public void drawScene(Graphics g) {
        switch (state) {
            case 0:  // Roll screen
                drawRollScreen(g);
                break;

            case 1:  // Throw screen
                drawThrowScreen(g);
                break;

            case 2:  // Win screen
                drawCareerWon(g);
                break;

            case 3:  // Wind-up
                drawBallScreen(g);
                break;

            case 4:  // Match result
                drawWinner(g);
                break;

            case 5:  // Throw result
                drawPlayerResult(g);
                break;

            case 6:  // Next turn animation
                drawNextTurn(g);
                break;

            case 7:  // Initial load / new turn
                drawNextTurn(g);
                break;

            case 8:  // Result screen (ball falling + pins)
                drawResultScreen(g);
                break;

            case 9:  // Paused
                drawScoreboard(g);
                break;

            case 10: // Last frame notice
                drawLastFrameNotice(g);
                break;
        }
        // Cleared after any state's drawing, so the static layer is rebuilt once per change.
        dirty = false;
        // The pause screen keeps its own soft-key labels.
        if (state != 9) drawSoftKeys(softKeyTexts[4], softKeyTexts[0], g);
        // The per-frame update runs after drawing. A state entered through setState is therefore
        // drawn once before its first tick, and transitions made inside tickAnimation show on the
        // next frame.
        tickAnimation();
    }

    /** Move a cursor (arrow) back-and-forth within lane bounds */
    public static void bounceMove(int index) {
        // Advances one cursor by its direction times the level speed and reflects it at the ends
        // of its range. Example at level 0 on cursor 1: 920 + 40 = 960 passes 930, so the value is
        // clamped to 930 and the cursor now moves down.
        prevPositions[index] = positions[index][0];
        positions[index][0] = positions[index][0] + positions[index][1] * speedByLevel[level];
        if (positions[index][0] > laneSizes[index] || positions[index][0] < 0) {
            positions[index][1] = -positions[index][1];
            if (positions[index][0] > laneSizes[index])
                positions[index][0] = laneSizes[index];
            else
                positions[index][0] = 0;
        }
    }

    /** Update animation state each frame */
    public static void tickAnimation() {
        switch (state) {
            case 0: // Arrow cursor oscillation
                // AI turns skip cursor input: the positions are chosen at once, and the wind-up
                // starts on the same frame.
                if (playerType[currentPlayer] == 1) {
                    placeStartPositions();
                    setState(3);
                } else {
                    // Human turns move only the cursor selected by idleCounter.
                    bounceMove(idleCounter);
                }
                break;

            case 1: // Ball moving down the alley
                // The ball and the reference point move linearly from start to target over 25
                // ticks; at tick 25 the pins are resolved in state 8.
                animTick++;
                ballX = startX + (targetX - startX) * animTick / 25;
                ballY = startY + (targetY - startY) * animTick / 25;
                arcX = arcStartX + (arcEndX - arcStartX) * animTick / 25;
                arcY = arcStartY + (arcEndY - arcStartY) * animTick / 25;
                // When either off-lane check holds, bounceDir is recorded and the rest of the path
                // restarts from an off-lane x toward the bounce target, which keeps setState(8)
                // from aiming at the pins.
                if (arcX > ballX) {
                    bounceDir = 1;
                    startX = leftOffX;
                    targetX = bounceLeftX;
                } else if (arcY < ballX) {
                    bounceDir = 2;
                    startX = rightOffX;
                    targetX = bounceRightX;
                }
                if (animTick == 25) setState(8);
                break;

            case 3: // Ball wind-up before the throw
                animTick++;
                ballX = startX;
                // Dips the ball 30 px and back: (5 - |5 - animTick|) * 60 / 10 peaks at tick 5 and
                // returns to 295 at tick 10.
                ballY = startY + 60 * (5 - Math.abs(5 - animTick)) / 10;
                if (animTick == 10) {
                    setState(1);
                    // setState(1) marks the screen dirty, but the wind-up's static layer is the
                    // one the throw screen needs, so the rebuild is skipped.
                    dirty = false;
                }
                break;

            case 5: // Pins reset after a few ticks
                animTick++;
                if (animTick == 5) {
                    // At tick 5, with the curtain fully down, the rack is reset after a 10, after
                    // a second throw that brings the frame to 10, or after a third throw.
                    // Otherwise only the fallen pins are removed.
                    if (frameScores[currentPlayer][frame][throwIndex] == 10
                        || throwIndex == 1 && frameScores[currentPlayer][frame][0] + frameScores[currentPlayer][frame][1] == 10
                        || throwIndex == 2)
                        setAllPinsStanding();
                    else
                        knockDownPins();
                    dirty = true;
                } else if (animTick >= 10) {
                    // Holds at 10, the value onFire waits for.
                    animTick = 10;
                }
                break;

            case 8: // Ball physics + pin fall animation
                animTick++;
                // Vibrates on the first tick unless the roll was a miss, plays the sound on the
                // fifth, and shows the throw result after 8 ticks.
                if (animTick == 1) {
                    if (lastResult != SoundPlayer.SND_MISS) SoundPlayer.vibrate();
                } else if (animTick == 5) {
                    SoundPlayer.playSound(lastResult);
                }
                if (animTick >= 8) setState(5);
                // Compute ball position along arc
                ballX = startX + (targetX - startX) * animTick / 25;
                ballY = startY + (targetY - startY) * animTick / 25;
                tick++;
                // Pins falling animation: advance fall frame every 2 ticks
                if (tick % 2 == 0) {
                    // Every second tick, each falling pin advances one frame, stopping at 13 or
                    // 23.
                    for (int row = 0; row < pinState[0].length; row++) {
                        for (int col = row; col < pinState.length - row; col += 2) {
                            if (pinState[col][row] >= 10) {
                                if (pinState[col][row] >= 20) {
                                    if (pinState[col][row] < 23)
                                        pinState[col][row]++;
                                } else if (pinState[col][row] < 13) {
                                    pinState[col][row]++;
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    // ---- Game physics / logic ----

    /** Count pins that differ between two grids (= number of pins knocked down) */
    public static int countDifferences(int[][] grid1, int[][] grid2) {
        // Compares only the 10 pin slots. computeRollGrid copies pinState and changes only pins
        // that were standing, so the count equals the pins knocked by the roll.
        int count = 0;
        for (int row = 0; row < pinState[0].length; row++)
            for (int col = row; col < pinState.length - row; col += 2)
                if (grid1[col][row] != grid2[col][row]) count++;
        return count;
    }

    /** Process a throw result: update score, determine strike/spare/bonus, etc. */
    public static void applyRoll(int pinsHit, int[][] newGrid) {
        // Records the throw and adds it to the running total; slot 3 already holds the earlier
        // frames' total, copied in by onFire.
        frameScores[currentPlayer][frame][throwIndex] = pinsHit;
        frameScores[currentPlayer][frame][3] += pinsHit;
        bonusPending = false;
        nextFrameReady = false;

        // Determine throw result type
        if (pinsHit == 10) {                                    // STRIKE
            lastResult = SoundPlayer.SND_STRIKE;
            if (frame == 9 && throwIndex < 2) bonusPending = true;  // bonus throws in frame 10
            if (frame < 9) nextFrameReady = true;               // strike ends turn (frames 1-9)
        } else if (throwIndex == 1 && frameScores[currentPlayer][frame][0] + frameScores[currentPlayer][frame][1] == 10) { // SPARE
            lastResult = SoundPlayer.SND_SPARE;
            if (frame == 9 && throwIndex < 2) bonusPending = true;
        } else if (pinsHit == 0) {                              // MISS
            lastResult = SoundPlayer.SND_MISS;
        } else {                                                 // NORMAL
            lastResult = SoundPlayer.SND_NOSTRIKE;
        }

        // Covers a second tenth-frame throw after a first-throw strike when that second throw is
        // neither a strike nor a spare: 10 then 4 still earns a third throw.
        if (frame == 9 && throwIndex == 1 && frameScores[currentPlayer][frame][0] == 10)
            bonusPending = true;

        // Running-total propagation for strike/spare combos
        // Strike in prev frame -> add this throw to prev frame total
        if (frame > 0 && throwIndex < 2 && frameScores[currentPlayer][frame - 1][0] == 10) {
            // Bonus pins are added to each earlier frame that earns them and to every later
            // running total, because the totals are cumulative. Example: strike, strike, then 7
            // gives totals of 10; then 20 and 30; then after the 7, 27, 44 and 51.
            frameScores[currentPlayer][frame - 1][3] += pinsHit;
            frameScores[currentPlayer][frame][3] += pinsHit;
            // Double strike -> triple strike propagation
            if (frame > 1 && throwIndex == 0 && frameScores[currentPlayer][frame - 2][0] == 10) {
                // A strike two frames back also collects the first throw of this frame.
                frameScores[currentPlayer][frame - 2][3] += pinsHit;
                frameScores[currentPlayer][frame - 1][3] += pinsHit;
                frameScores[currentPlayer][frame][3] += pinsHit;
            }
        }
        // Spare in prev frame -> add this throw to prev frame total
        if (frame > 0 && throwIndex == 0) {
            // A strike frame never passes this test, because its unthrown second slot is -1 and 10
            // + -1 = 9.
            if (frameScores[currentPlayer][frame - 1][0] + frameScores[currentPlayer][frame - 1][1] == 10) {
                frameScores[currentPlayer][frame - 1][3] += pinsHit;
                frameScores[currentPlayer][frame][3] += pinsHit;
            }
        }

        lastPinsKnocked = pinsHit;
        // The simulated grid replaces pinState, so tickAnimation animates its falling values.
        pinState = newGrid;
    }

    /** Determine winner: 0 = player 1, 1 = player 2, 2 = draw, -1 = game not over */
    public static int getWinner() {
        // The game is over once player 1 has made the last throw allowed in frame index 9.
        // throwIndex is the throw just made, since onFire calls this before advancing it.
        if (frame >= 9 && currentPlayer == 1) {   // Only on final frame, player 2's turn
            if ((throwIndex == 1 && !bonusPending) || throwIndex == 2) {  // No more throws in this frame
                if (frameScores[0][9][3] > frameScores[1][9][3])
                    return 0;  // Player 1 wins
                if (frameScores[0][9][3] < frameScores[1][9][3])
                    return 1;  // Player 2 wins
                return 2;     // Draw
            }
        }
        return -1;            // Game still ongoing
    }

    /** AI: place cursors at the best of several random positions */
    public static void placeStartPositions() {
        // Number of simulated candidates: mode 0 picks it by the player's level, mode 1 by the
        // location, from 3 at the first location to 15 at the fifth.
        int[] trials = new int[] { 3, 6, 9, 12, 15 };
        int tries;
        if (mode == 0)
            tries = trials[playerLevels[currentPlayer]];
        else
            tries = trials[selectedLocation];  // later locations = more tries

        int[] bestPos = chooseBestAim(tries);
        for (int i = 0; i < positions.length; i++)
            positions[i][0] = bestPos[i];
    }

    /** AI: evaluate candidate positions, return the one with best pin-hits */
    public static int[] chooseBestAim(int tries) {
        // Only the first levelPlayerCounts[level] cursors are randomised, like the cursors a human
        // can set, and the rest stay centred. Ties keep the earlier candidate, and if every
        // candidate misses, candidate 0 is returned.
        int activeCursors = levelPlayerCounts[level];
        int[][] candidates = new int[tries][positions.length];
        int bestHits = 0;
        int bestIdx = 0;

        for (int t = 0; t < tries; t++) {
            // Generate random cursor positions (only active cursors are random)
            for (int i = 0; i < positions.length; i++) {
                if (i > activeCursors - 1)
                    candidates[t][i] = laneSizes[i] / 2;         // inactive = center
                else
                    candidates[t][i] = randomBelow(laneSizes[i]); // active = random
            }
            candidates[t][3] = laneSizes[3] / 2;                 // side cursor always at center

            // Simulate this position and count pins knocked
            int aim = computeAimX(candidates[t]);
            int dist = computeAimDistance(candidates[t]);
            // Each trial draws its own random fall, and the real roll in setState(8) draws again,
            // so the chosen candidate is not certain to repeat its hits.
            int[][] result = computeRollGrid(aim, dist);
            int hits = countDifferences(pinState, result);
            if (bestHits < hits) {
                bestHits = hits;
                bestIdx = t;
            }
        }
        return candidates[bestIdx];
    }

    /** Compute horizontal aim position (screen X) from cursor array */
    public static int computeAimX(int[] cursors) {
        // Same result as setState(1)'s targetX followed by setState(8)'s shift; centred cursors
        // give 30.
        return 120 + (cursors[0] * 600 / 1800 + cursors[2] - laneSizes[2] / 2 - 300) / 10 - 120 + 30;
    }

    /** Compute throw distance from cursor array */
    public static int computeAimDistance(int[] cursors) {
        // Same result as aimDistance in setState(8).
        return laneLength - Math.abs(cursors[1] - laneSizes[1] / 2);
    }

    /**
     * Physics simulation: compute which pins get knocked down.
     * Returns a new pinState grid (modified copy of current).
     */
    public static int[][] computeRollGrid(int aim, int dist) {
        // For a centred roll (dist 651): power is 651 + 108 = 759, forceStep 253, forceDecay 75,
        // and the fall threshold bounceLimit is 651 / 8 = 81.
        int power = dist + laneLength / 6;                        // total force available
        int pinW = pinFrames[0][2];                               // standard pin width (9)
        // hitRadius is 12 - 5 = 7 from ballFrames[8], so a pin is reached only when its centre
        // lies within 7 of aim.
        int hitRadius = ballFrames[ballFrames.length - 2][2] - 5; // ball hit zone = 7 px
        int forceStep = power / 3;
        int forceDecay = power / 10;
        int bounceLimit = laneLength / 8;                         // pins fall when above this

        // newGrid starts as a copy of the 10 pin slots, and pinHeat collects how hard each pin is
        // hit.
        int[][] newGrid = new int[pinState.length][pinState[0].length];
        int[][] pinHeat = new int[pinState.length][pinState[0].length]; // "heat" of each pin

        // Best pin (gets guaranteed fall)
        int bestCol = 0;
        // If no pin is hit, this default (col 0, row 3) is not a pin slot, so no fall is forced.
        int bestRow = 3;
        int bestHeat = 0;

        // Initialize grid and heat from current state
        for (int row = 0; row < pinState[0].length; row++)
            for (int col = row; col < pinState.length - row; col += 2) {
                newGrid[col][row] = pinState[col][row];
                pinHeat[col][row] = 0;
            }

        // Phase 1: Heat accumulation — distribute force front-to-back across pins
        for (int row = pinState[0].length - 1; row >= 0; row--) {        // front → back
            // Rows run from the front pin (row 3) to the back row. Each hit pin uses up forceStep
            // from power, and after each row forceStep shrinks by a tenth, or drops to forceDecay
            // once power is spent.
            for (int col = row; col < pinState.length - row; col += 2) {
                if (pinState[col][row] == 0) continue;                    // already down

                // Pin centres on the aim scale: col 0 is at 4, col 3 at 18 + 12 = 30, col 6 at 31
                // + 24 = 55.
                int pinCenterX = (1 + col) * pinW / 2 + col * 8 / 2;     // center X of pin
                if (Math.abs(pinCenterX - aim) <= hitRadius) {             // ball hits this pin
                    // Heat falls linearly with distance: a dead-centre hit with forceStep 253
                    // gives 7 * 253 * 4 / 7 = 1012, and a pin 7 away gets 0 before the random
                    // part.
                    int heat = (hitRadius - Math.abs(pinCenterX - aim)) * forceStep * 4 / hitRadius;
                    pinHeat[col][row] = heat + randomBelow(heat);          // add randomness
                    power = power >= forceStep ? power - forceStep : 0;
                    // Track strongest pin for guaranteed fall
                    if (bestHeat < pinHeat[col][row] * row * 2) {
                        // Heat is weighted by row * 2, so nearer rows win, and a back-row pin (row
                        // 0) can never become the forced pin.
                        bestHeat = pinHeat[col][row] * row * 2;
                        bestCol = col;
                        bestRow = row;
                    }
                }
            }
            // Force decays as ball passes through
            if (power <= 0)
                forceStep = forceDecay;
            else
                forceStep = forceStep * 9 / 10;
        }

        // Phase 2: Pin falls + force splash to adjacent pins
        for (int row = pinState[0].length - 1; row >= 0; row--) {
            for (int col = row; col < pinState.length - row; col += 2) {
                // Pins already down are skipped, so only pins that stood before the roll can
                // change in newGrid.
                if (pinState[col][row] == 0) continue;

                // Pin falls if heat >= bounceLimit, or by chance
                if (pinHeat[col][row] >= bounceLimit || randomBelow(bounceLimit) < pinHeat[col][row]) {
                    // Splash heat to adjacent pins in the row behind
                    int prevRow = row - 1;
                    // A falling pin passes a random share of its heat to the two slots diagonally
                    // behind it (col - 1 and col + 1 in row - 1); both are always pin slots of
                    // that row. A share at or above bounceLimit is replaced by bounceLimit plus a
                    // random part of the excess. That row is processed next, so the splash can
                    // topple it.
                    if (prevRow >= 0) {
                        for (int side = col - 1; side <= col + 1; side += 2) {
                            int spread = pinHeat[col][row] / 3 + randomBelow(pinHeat[col][row] / 3);
                            if (spread < bounceLimit) pinHeat[side][prevRow] += spread;
                            else pinHeat[side][prevRow] = bounceLimit + randomBelow((spread - bounceLimit) / 3);
                        }
                    }
                    // Set visual state: falling to one side or the other
                    newGrid[col][row] = pickRollValue(aim, col, row);
                }

                // The strongest-hit pin always falls
                if (col == bestCol && row == bestRow)
                    newGrid[col][row] = pickRollValue(aim, col, row);
            }
        }
        return newGrid;
    }

    /** Pick a random fall direction: 10 or 20 */
    public static int pickRollValue(int aim, int col, int row) {
        // Coin flip: one side or the other
        if (randomBelow(2) == 0)
            return 10;    // falling one way  (10-13)
        // 10 starts a fall drawn leaning one way and 20 a fall leaning the other way;
        // tickAnimation then steps them up to 13 or 23.
        return 20;        // falling the other way (20-23)
    }

    /** Hardest level: add random spread to the cursors, scaled by the side cursor's distance from center */
    public static void spreadCursors() {
        // positions[3] = side cursor offset
        // positions[1] = vertical aiming
        // positions[2] = horizontal aiming
        positions[3][0] = Math.abs(positions[3][0] - laneSizes[3] / 2);
        // positions[3] now holds the side cursor's distance from centre (0-600). That distance
        // pushes cursor 1 further from centre on whichever side it already lies, and shifts cursor
        // 2 by a random amount within about half of it in either direction.
        if (positions[1][0] < laneSizes[1] / 2)
            positions[1][0] -= positions[3][0];
        else
            positions[1][0] += positions[3][0];
        positions[2][0] = positions[2][0] + positions[3][0] / 2 - randomBelow(positions[3][0]);
        // If cursor 1 ends up more than 651 - 116 = 535 from 465, it is set to 116. Example: 900
        // pushed by 400 is 1300, which is 835 from centre, so it becomes 116 and the roll length
        // becomes 651 - 349 = 302.
        if (Math.abs(positions[1][0] - laneSizes[1] / 2) > laneLength - laneSizes[1] / 8)
            positions[1][0] = laneSizes[1] / 8;
    }
}

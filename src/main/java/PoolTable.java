/*
 * Runs a pool game against the computer or a second player: it racks fifteen object balls plus the
 * cue ball at index 15, handles cue placement, aiming around the table border and a swinging power
 * bar, then simulates the shot and settles turns, groups and the winner. Nearly all state is
 * static and shared. The controller must construct the object, then call prepareTable, which
 * allocates the path buffers that distance and tracePath need, and resetGame before paint or
 * keyPressed. Each paint both draws and advances one frame, moving balls along straight paths
 * precomputed point by point in aimPathX and aimPathY.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images and most game state are static, so the single instance mainly owns the rack origin, the
 * undo buffer and the intro and hand animation counters; its instance methods paint, keyPressed,
 * resetGame and prepareTable work on the shared statics.
 */
public final class PoolTable {

    /**
     * Used for text drawing, avatars, menus, result screens and key mapping; the constructor sets
     * it, and static methods read it, so the object must be constructed before any static helper
     * that draws text or builds a menu runs.
     */
    public static GameController controller;
    public static Image ballSheet;
    public static Image ballImage;
    public static Image powerBarImage;
    public static Image shadowImage;
    public static Image tableMask;
    public static Image niceImage;
    public static Image superImage;
    public static Image vsImage;
    public static Image handImage;
    public static Image hand1Image;
    /**
     * Group markers beside the avatars: the index comes from the player's group, and 2 once that
     * player's group is cleared.
     */
    public static Image[] playerBallImages;
    public static Image triangleImage;
    /**
     * Two images that drawCurtain slides in, one from each side.
     */
    public static Image[] cueImages;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Stays 0 while drawTransition counts after a reset; 1 lets drawPlayScreen start sliding the
     * intro panel.
     */
    public static int transitionDone;
    /**
     * Holds the ball struck in the last tryBankShot call. It has one slot, so hitCount must be
     * reset to 0 before each contact search, as resolveCollision and findBestTarget do.
     */
    public static int[] targetBall;
    /**
     * One row of path points per slot: rows 0 to 15 are each ball's current travel path, row 16
     * the preview of the cue ball after contact or a rail, row 17 the cue stick line behind the
     * cue ball. pathLength[row] is the index of each row's last valid point.
     */
    public static int[][] aimPathX;
    public static int[][] aimPathY;
    public static int tableWidth;
    public static int tableHeight;
    public static int needsRedraw;
    public static int inputLocked;
    /**
     * Ball indices ordered nearest first from the cue ball by sortByDistance; findBestTarget scans
     * them in this order.
     */
    public static int[] sortedIndex;
    public static int pathDirty;
    /**
     * Frames the aiming key has been held: the first two move the aim one border unit, later ones
     * five. Cleared on key release.
     */
    public static int textStep;
    /**
     * Contacts recorded by tryBankShot since the last reset; above 0 means the last search found a
     * ball.
     */
    public static int hitCount;
    /**
     * Outcome of the current shot: 0 nothing yet, 3 a ball rebounded off a cushion before any
     * contact was classified, 1 a legal first contact, 2 a first contact with ball 10 too early or
     * with the opponent's group. In gameMode 0 anything but 1 at the end of a shot passes the
     * turn.
     */
    public static int shotType;
    /**
     * Index in row 15 where the cue ball would first touch a ball, otherwise the end of that path;
     * the aim line and ghost ball are drawn there.
     */
    public static int aimIndex;
    /**
     * 1 for each ball currently off the table, indexed like ballX.
     */
    public static int[] pocketed;
    /**
     * Far end of the cue stick line; aimAtRail sets it and drawAimGuides moves it along row 17 as
     * power rises.
     */
    public static int ghostX;
    public static int ghostY;
    /**
     * Each ball's current point index in its own path row.
     */
    public static int[] pathPos;
    public static int[] rowIndex;
    /**
     * 1 after the first fire press; updatePowerBar then swings powerLevel and the next press
     * shoots.
     */
    public static int powerStarted;
    /**
     * Charge from 0 to 68 for a human, swung 4 per frame; the computer instead raises it towards
     * chargeTarget.
     */
    public static int powerLevel;
    /**
     * Ball centres: 0 to 14 are object balls, 15 the cue ball; tryPocket parks a pocketed ball at
     * -60,-60.
     */
    public static int[] ballX;
    public static int[] ballY;
    /**
     * Point the cue ball is aimed at, taken from the border by placeCueAtRail or set directly by
     * the computer player.
     */
    public static int targetX;
    public static int targetY;
    /**
     * 1 while any ball has power; updateShot then steps the balls instead of handling aiming and
     * turns.
     */
    public static int shotActive;
    /**
     * 0 while the power bar rises, 1 while it falls.
     */
    public static int powerPhase;
    /**
     * 1 while the computer player waits before choosing its shot; aiming, placement and fire keys
     * are ignored meanwhile.
     */
    public static int turnWait;
    /**
     * 1 when player two is the computer.
     */
    public static int vsCpu;
    /**
     * 1 while the computer decides; paintScreen shows a text box and openMenu refuses to open.
     */
    public static int messageShown;
    /**
     * Which screen paintScreen shows: 0 intro panel, 1 play, 2 and 3 game outcomes, 4 to 8 banners
     * after a shot, 9 the menu.
     */
    public static int screenState;
    /**
     * 1 when the cue ball's aim path hits no ball and ends in a pocket; drawAimLine then skips the
     * extra guides and ghost ball.
     */
    public static int canAim;
    /**
     * With pocketFrame and pocketBall, drives the short pocket animation that drawCueBall shows at
     * cueX, cueY.
     */
    public static int ballPocketedFlag;
    /**
     * Pocket drawing spot written by the last successful findPocketSpot call, including calls made
     * only to preview the aim.
     */
    public static int cueX;
    public static int cueY;
    public static int pocketFrame;
    public static int pocketBall;
    /**
     * Set by tryBankShot when a contact is head-on, so resolveCollision takes more energy from the
     * striking ball.
     */
    public static int bounceFlag;
    public static int menuSelection;
    /**
     * Group 0 or 1 held by each player, or 2 for both before the first group ball is pocketed.
     */
    public static int[] playerGroup;
    // ball numbers of the two groups
    public static final int[][] ballGroups = {{1, 2, 4, 5, 7, 11, 12}, {0, 3, 6, 8, 9, 13, 14}};
    /**
     * Indexed by group, not by player: the balls of that group pocketed so far, filled from slot
     * 0, with -1 in free slots. countOpenBalls counts the -1 slots.
     */
    public static int[][] ownedBalls;
    /**
     * Pixels each ball moves per frame, also the index into powerThresholds; it must stay at 16 or
     * below.
     */
    public static int[] ballPower;
    /**
     * Cushion lines in screen pixels; ball centres are kept between them and paths with range 0
     * stop at them.
     */
    public static int tableTop;
    public static int tableBottom;
    public static int tableLeft;
    public static int tableRight;
    /**
     * Aim point as a distance clockwise along the table border, 0 to 2*(tableWidth+tableHeight)-1;
     * placeCueAtRail turns it into targetX, targetY.
     */
    public static int railPosition;
    /**
     * Frame counter shared by the intro hold, the blinking placement box, the computer's thinking
     * delay and the fade-in; each use resets it to 0 when done.
     */
    public static int animTick;
    /**
     * drawHud sets it to screenWidth-tableWidth while player 1 is active and back to 0 for player
     * 0, and the computer waits for it before acting; drawTransition also counts it to 6 and
     * clears it before play starts.
     */
    public static int scrollX;
    /**
     * Slide distance of the intro panel, raised 8 per frame up to screenWidth.
     */
    public static int scrollOffset;
    /**
     * Set by direction key presses and cleared on release; updateCueMotion acts on them every
     * frame while set.
     */
    public static int keyRightHeld;
    public static int keyLeftHeld;
    public static int currentPlayer;
    /**
     * 1 once the computer has fired this turn; cleared when it gets a new turn.
     */
    public static int cueSnapped;
    /**
     * Computer charge step: 0 picks chargeTarget, 1 raises power until it is reached.
     */
    public static int cueTimer;
    public static int stepX;
    /**
     * 0 none yet, 1 showing the one-time message naming the player and a group text, 2 finished
     * for this game.
     */
    public static int introState;
    /**
     * Per player, set to 1 once that player has been shown the introState message in a two-player
     * game.
     */
    public static int[] playerFouls;
    /**
     * Each player's countOpenBalls at the start of a shot; chooseCueSide compares it with the
     * count afterwards to see whether the shooter pocketed a ball of their own.
     */
    public static int[] shotEnergy;
    /**
     * 1 from the moment all balls stop until updateShot settles the outcome; a banner shown
     * meanwhile delays the settling until dismissed.
     */
    public static int pendingResolve;
    /**
     * 1 once the view has settled on the active player; paintScreen needs it to draw the aim and
     * fire needs it to charge.
     */
    public static int aimEnabled;
    /**
     * Index of the last valid point in each path row; point 0 is the start.
     */
    public static int[] pathLength;
    /**
     * Pixels travelled since the last power drop or contact, compared with powerThresholds.
     */
    public static int[] pathTravel;
    /**
     * Cue ball placement: 1 while it is positioned by hand, 2 while the hand slides away after
     * confirming, 0 while aiming or shooting.
     */
    public static int placingCue;
    public static int pendingKey;
    /**
     * 0 until the first ball-to-ball contact of the game, then 1: it widens the placement area
     * from the strip below cueHomeY to the whole table and makes the computer use autoPlaceCue.
     */
    public static int ballInHand;
    /**
     * Pixels a ball travels at power p before dropping to p-1. Example: a ball at power 3 goes 30
     * pixels, then 22 at power 2 and 8 at power 1 before stopping.
     */
    public static final int[] powerThresholds;
    public static int stepY;
    /**
     * Power the computer charges up to, between 48 and 78.
     */
    public static int chargeTarget;
    /**
     * Pocketed object balls in pocketing order; pocketedX and pocketedY animate each one from the
     * lane start down into a stack beside the table.
     */
    public static int[] pocketedIds;
    public static int pocketedCount;
    public static int[] pocketedX;
    public static int[] pocketedY;
    /**
     * Ball diameter in pixels; contact range, pocket zones and rack spacing all derive from it.
     */
    public static int ballSize;
    /**
     * Centre of the first rack ball; prepareTable recentres it for the screen.
     */
    public int rackX;
    public int rackY;
    /**
     * Number of stored undo snapshots, 0 to 99.
     */
    public static int undoSP;
    /**
     * Each snapshot uses 67 of its 70 values: ballX at 0 to 15, ballY at 16 to 31, pocketed at 32
     * to 47, then pocketedCount, both playerGroup entries, the two ownedBalls rows at 51 to 64,
     * railPosition and ballInHand.
     */
    public int[][] undoStack;
    /**
     * Progress of drawCurtain's slide, 0 to screenWidth; updateShot resets it whenever play leaves
     * screenState 1, so each banner slides in afresh.
     */
    public static int slideOffset;
    public int animFrame;
    /**
     * Intro panel animation: cueSlideState counts the empty avatar boxes shown (up to 2),
     * cueSlideFrame then reveals avatar one, name one, avatar two and name two, and cueSlideTimer
     * spaces each step 7 frames apart.
     */
    public int cueSlideState;
    public int cueSlideFrame;
    public int cueSlideTimer;
    /**
     * Left edge and full height of the power bar in pixels.
     */
    public int cueSlideX;
    public int cueSlideW;
    /**
     * Table intro phase: 0 shows no balls, 1 shows the balls, 2 also shows the placement hand and
     * allows placing.
     */
    public int stateFrame;
    /**
     * Number of balls drawn: 15 leaves out the cue ball, 16 includes it; fire does not confirm
     * placement until it is 16.
     */
    public int mobileBallMax;
    /**
     * Rolling sprite column 0 to 3 per ball, advanced faster at higher power.
     */
    public int[] ballFrame;
    public static int[] ballFrameTick;
    /**
     * Lane for pocketed balls: start at pocketLaneStart, pocketLaneTop, roll right to
     * pocketTargetX, then diagonally down until past pocketLaneEnd, then straight down.
     */
    public static int pocketLaneStart;
    public static int pocketLaneTop;
    public static int pocketTargetX;
    public static int pocketLaneEnd;
    /**
     * In gameMode 1: a tray slot while cueMode is 1, then the index of the ball put back while
     * cueMode is 3.
     */
    public static int selectedPocketed;
    /**
     * How far below the cue ball the hand image is drawn; the cue ball can be moved only once it
     * has slid to 0.
     */
    public static int cueBackOffset;
    /**
     * Distance the hand still has to slide away after placement; aiming starts when it reaches 0
     * with placingCue 2.
     */
    public static int cueSlideRemaining;
    /**
     * gameMode 1 put-back phase: 0 normal play, 1 choosing a tray ball, 3 moving the returned
     * ball, 2 after placing it, when the next cleared table ends the game.
     */
    public static int cueMode;
    /**
     * Cue ball start spot, used at reset and whenever a foul or scratch returns the cue ball.
     */
    public static int cueHomeX;
    public static int cueHomeY;
    /**
     * Thinking ticks counted before autoPlayShot runs.
     */
    public static int autoAimTicks;
    /**
     * Selects the menu layout and, when 1, counts wins towards a total of 7.
     */
    public static int variant;
    /**
     * 0 normal match, 1 the mode with undo and putting pocketed balls back; resetGame, the menus
     * and turn handling branch on it.
     */
    public static int gameMode;

    static {
        // Defaults for a 240 by 320 screen; the constructor and prepareTable replace the
        // size-dependent values.
        screenHeight = 320;
        screenWidth = 240;
        transitionDone = 0;
        targetBall = new int[1];
        tableWidth = 176;
        tableHeight = 320;
        needsRedraw = 0;
        inputLocked = 0;
        sortedIndex = new int[16];
        pathDirty = 1;
        textStep = 0;
        hitCount = 0;
        shotType = 0;
        aimIndex = 0;
        pocketed = new int[16];
        ghostX = 0;
        ghostY = 0;
        pathPos = new int[18];
        rowIndex = new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15
        };
        powerStarted = 0;
        powerLevel = 0;
        ballX = new int[16];
        ballY = new int[16];
        shotActive = 0;
        powerPhase = 0;
        turnWait = 0;
        vsCpu = 1;
        messageShown = 0;
        screenState = 0;
        canAim = 0;
        ballPocketedFlag = 0;
        cueX = 11;
        cueY = 11;
        pocketFrame = 0;
        pocketBall = 0;
        bounceFlag = 0;
        menuSelection = 0;
        playerGroup = new int[] {
            2, 2
        };
        ownedBalls = new int[][] {
            {
                -1, -1, -1, -1, -1, -1, -1
            }, {
                -1, -1, -1, -1, -1, -1, -1
            }
        };
        ballPower = new int[16];
        tableTop = 20;
        tableBottom = 301;
        tableLeft = 20;
        tableRight = 157;
        // 88 on a 176-wide table: the middle of the top edge, so the first aim points straight up
        // from the cue ball.
        railPosition = tableWidth / 2;
        animTick = 0;
        scrollX = 0;
        scrollOffset = 0;
        keyRightHeld = 0;
        keyLeftHeld = 0;
        currentPlayer = 0;
        cueSnapped = 0;
        cueTimer = 0;
        stepX = 0;
        introState = 0;
        playerFouls = new int[] {
            0, 0
        };
        shotEnergy = new int[] {
            0, 0
        };
        pendingResolve = 0;
        aimEnabled = 0;
        pathLength = new int[18];
        pathTravel = new int[18];
        placingCue = 1;
        pendingKey = 0;
        ballInHand = 0;
        powerThresholds = new int[] {
            0, 8, 22, 30, 32, 34, 36, 38, 40, 42,
            44, 46, 48, 50, 52, 56, 58
        };
        stepY = 0;
        chargeTarget = 0;
        pocketedIds = new int[15];
        pocketedCount = 0;
        pocketedX = new int[15];
        pocketedY = new int[15];
        ballSize = 11;
        undoSP = 0;
        slideOffset = 0;
        ballFrameTick = new int[16];
        pocketLaneStart = 181;
        pocketLaneTop = 154;
        pocketTargetX = 218;
        pocketLaneEnd = 222;
        selectedPocketed = 0;
        cueBackOffset = 100;
        cueSlideRemaining = 0;
        cueMode = 0;
        cueHomeX = 0;
        cueHomeY = 0;
        autoAimTicks = 0;
        variant = 0;
        gameMode = 0;
    }

    /**
     * Loads every sprite from the application's resources and copies the screen size from
     * GameStrings; on an IOException the trace is printed and the images after the failing one are
     * not loaded.
     */
    public PoolTable(GameController gamecanvas) {
        rackX = 41;
        rackY = 34;
        undoStack = new int[100][70];
        animFrame = 0;
        cueSlideState = 0;
        cueSlideFrame = 0;
        cueSlideTimer = 0;
        cueSlideX = 194;
        cueSlideW = 100;
        stateFrame = 0;
        mobileBallMax = 15;
        ballFrame = new int[16];
        controller = gamecanvas;
        screenWidth = GameStrings.width;
        screenHeight = GameStrings.height;
        try {
            cueImages = new Image[2];
            for (int i = 0; i < cueImages.length; i++)
                cueImages[i] = GameController.processImage(Image.createImage((new StringBuffer()).append("/game/cue").append(i + 1).append(".png").toString()));

            playerBallImages = new Image[3];
            playerBallImages[0] = Image.createImage("/game/Playerball_01.png");
            playerBallImages[1] = Image.createImage("/game/Playerball_02.png");
            playerBallImages[2] = Image.createImage("/game/Playerball_03.png");
            ballImage = Image.createImage("/game/ball.png");
            ballSheet = Image.createImage("/game/balls.png");
            // Scaled from a 176 by 208 design, 3 wide and 100 tall there; at 240 by 320 that is 4
            // by 153.
            powerBarImage = GameController.resizeImage(Image.createImage("/game/power.png"), 3 * screenWidth / 176, 100 * screenHeight / 208);
            shadowImage = Image.createImage("/game/shadow.png");
            niceImage = Image.createImage("/game/nice.png");
            superImage = Image.createImage("/game/super.png");
            vsImage = Image.createImage("/game/vs.png");
            handImage = Image.createImage("/game/hand.png");
            hand1Image = Image.createImage("/game/hand1.png");
            triangleImage = Image.createImage("/game/triangle.png");
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    /**
     * Lays out the table for the current screen and must run before resetGame and the first paint;
     * the table mask is loaded only the first time.
     */
    public final void prepareTable() {
        if (tableMask == null)
            try {
                tableMask = GameController.resizeImage(Image.createImage("/game/brdmask.png"), screenWidth, screenHeight);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        tableBottom = 301 * screenHeight / 320;
        // tableHeight follows the screen while tableWidth stays 176, so on a wider screen the
        // player panel and pocket tray are drawn to the right of the table.
        tableHeight = GameStrings.height;
        // path buffers must hold the longer screen side
        if (screenHeight > screenWidth) {
            // At 320 high each row holds 335 points; distance also stops its root search near this
            // length.
            aimPathX = new int[18][screenHeight + 15];
            aimPathY = new int[18][screenHeight + 15];
        } else {
            aimPathX = new int[18][screenWidth + 15];
            aimPathY = new int[18][screenWidth + 15];
        }
        // For 240 by 320: rackX = 176/2-22-1 = 65, rackY = 34*320/208 = 52, cueHomeX 88, cueHomeY
        // 237, cueSlideW 153.
        rackX = tableWidth / 2 - ballSize * 2 - 1;
        rackY = scaleY(34);
        cueHomeX = tableWidth / 2;
        cueHomeY = 237 * screenHeight / 320;
        cueSlideW = scaleY(100);
        needsRedraw = 1;
        inputLocked = 0;
    }

    /**
     * Scales a y value from a 208-high design to the screen: 34 becomes 52 at 320.
     */
    private static int scaleY(int y) {
        return y * screenHeight / 208;
    }

    /**
     * Called from beginShot once per gameMode 1 shot before the balls move, so popUndo returns to
     * the position before that shot; beyond 99 snapshots further shots are not saved.
     */
    private void pushUndo() {
        if (undoSP < 99) {
            for (int i = 0; i < 16; i++) {
                undoStack[undoSP][i] = ballX[i];
                undoStack[undoSP][16 + i] = ballY[i];
                undoStack[undoSP][32 + i] = pocketed[i];
            }
            undoStack[undoSP][48] = pocketedCount;
            undoStack[undoSP][49] = playerGroup[0];
            undoStack[undoSP][50] = playerGroup[1];
            for (int i = 0; i < 7; i++) {
                undoStack[undoSP][51 + i] = ownedBalls[0][i];
                undoStack[undoSP][58 + i] = ownedBalls[1][i];
            }
            undoStack[undoSP][65] = railPosition;
            undoStack[undoSP][66] = ballInHand;
            undoSP++;
        }
    }

    /**
     * Restores the newest snapshot, then rebuilds ball order, border target and aim from the
     * restored railPosition so the aim matches the restored cue ball; pathDirty 1 keeps
     * paintScreen from rebuilding it again.
     */
    private void popUndo() {
        if (undoSP > 0) {
            undoSP--;
            for (int i = 0; i < 16; i++) {
                ballX[i] = undoStack[undoSP][i];
                ballY[i] = undoStack[undoSP][16 + i];
                pocketed[i] = undoStack[undoSP][32 + i];
            }
            pocketedCount = undoStack[undoSP][48];
            playerGroup[0] = undoStack[undoSP][49];
            playerGroup[1] = undoStack[undoSP][50];
            for (int i = 0; i < 7; i++) {
                ownedBalls[0][i] = undoStack[undoSP][51 + i];
                ownedBalls[1][i] = undoStack[undoSP][58 + i];
            }
            railPosition = undoStack[undoSP][65];
            ballInHand = undoStack[undoSP][66];
            sortByDistance(15);
            placeCueAtRail();
            updateAim();
            pathDirty = 1;
        }
    }

    /**
     * Racks the balls and clears all per-game state; it needs rackX, rackY and cueHomeY from
     * prepareTable. gameMode 1 skips the table intro, draws all 16 balls at once and passes
     * texts[66] with a width of screenWidth-40 to lvdPool.
     */
    public final void resetGame() {
        undoSP = 0;
        undoSP = 0;
        inputLocked = 0;
        transitionDone = 0;
        pathDirty = 1;
        textStep = 0;
        hitCount = 0;
        shotType = 0;
        pocketedCount = 0;
        for (int i = 0; i < 16; i++) {
            pocketed[i] = 0;
            ballPower[i] = 0;
            pathTravel[i] = 0;
            pathPos[i] = 0;
            pathLength[i] = 0;
        }

        powerStarted = 0;
        powerLevel = 0;

        // rack layout
        ballX[0] = rackX;
        // Five rows of 5, 4, 3, 2 and 1 balls, each row ballSize lower and shifted by half a ball
        // plus one pixel, so ball 14 is the point nearest the cue ball. With rackX 65 and ballSize
        // 11 the first row spans x 65 to 109, the second 71 to 104, and ball 14 sits at 88. Ball
        // 15 gets the same x as ball 14.
        ballX[1] = rackX + ballSize;
        ballX[2] = rackX + ballSize * 2;
        ballX[3] = rackX + ballSize * 3;
        ballX[4] = rackX + ballSize * 4;
        ballX[5] = rackX + ballSize / 2 + 1;
        ballX[6] = rackX + ballSize / 2 + 1 + ballSize;
        ballX[7] = rackX + ballSize / 2 + 1 + ballSize * 2;
        ballX[8] = rackX + ballSize / 2 + 1 + ballSize * 3;
        ballX[9] = rackX + ballSize;
        ballX[10] = rackX + ballSize * 2;
        ballX[11] = rackX + ballSize * 3;
        ballX[12] = rackX + ballSize + ballSize / 2 + 1;
        ballX[13] = rackX + ballSize * 2 + ballSize / 2 + 1;
        ballX[14] = rackX + ballSize * 2 + 1;
        ballX[15] = rackX + ballSize * 2 + 1;
        ballY[0] = rackY;
        ballY[1] = rackY;
        ballY[2] = rackY;
        ballY[3] = rackY;
        ballY[4] = rackY;
        ballY[5] = rackY + ballSize;
        ballY[6] = rackY + ballSize;
        ballY[7] = rackY + ballSize;
        ballY[8] = rackY + ballSize;
        ballY[9] = rackY + ballSize * 2;
        ballY[10] = rackY + ballSize * 2;
        ballY[11] = rackY + ballSize * 2;
        ballY[12] = rackY + ballSize * 3;
        ballY[13] = rackY + ballSize * 3;
        ballY[14] = rackY + ballSize * 4;

        shotActive = 0;
        powerPhase = 0;
        turnWait = 0;
        screenState = 0;
        canAim = 0;
        ballPocketedFlag = 0;
        pocketFrame = 0;
        bounceFlag = 0;
        playerGroup[0] = 2;
        playerGroup[1] = 2;
        for (int j = 0; j < 7; j++) {
            ownedBalls[0][j] = -1;
            ownedBalls[1][j] = -1;
        }

        railPosition = tableWidth / 2;
        animTick = 0;
        scrollX = 0;
        scrollOffset = 0;
        currentPlayer = 0;
        cueSnapped = 0;
        cueTimer = 0;
        introState = 0;
        playerFouls[0] = 0;
        playerFouls[1] = 0;
        pendingResolve = 0;
        aimEnabled = 0;
        // The cue ball starts on its home spot, in line with the rack point.
        ballY[15] = cueHomeY;
        placingCue = 1;
        // Puts the hand 20 pixels below the screen bottom: 320-237+20 = 103, which drawBalls then
        // slides in.
        cueBackOffset = screenHeight - ballY[15] + 20;
        pendingKey = 0;
        ballInHand = 0;
        chargeTarget = 0;
        currentPlayer = 0;
        messageShown = 0;
        needsRedraw = 1;
        cueSlideState = 0;
        cueSlideFrame = 0;
        cueSlideTimer = 0;

        cueMode = 0;
        if (gameMode == 0) {
            stateFrame = 0;
            mobileBallMax = 15;
        } else {
            GameStrings.stage = 0;
            introState = 2;
            stateFrame = 2;
            mobileBallMax = 16;
            controller.lvdPool.initText(GameStrings.texts[66], screenWidth - 40);
        }
        selectedPocketed = 0;
    }

    /**
     * Called once per frame; drawing and the game step happen together, so the frame rate sets the
     * game speed.
     */
    public final void paint(Graphics g) {
        paintScreen(g);
    }

    /**
     * Draws the HUD first, then balls and the pocket animation, then the overlay for the state;
     * introState 1 replaces every other overlay. Only screenState 1 runs the game: the human
     * side's aim movement and power swing, aim rebuilding after a shot, and updateShot.
     */
    private void paintScreen(Graphics g) {
        drawHud(g);
        drawBalls(g);
        drawCueBall(g);
        if (introState == 1) {
            drawFoulMessage(g);
        } else if (screenState == 0) {
            drawPlayScreen(g);
        } else if (screenState == 4) {
            drawTurnMessage(g);
        } else if (screenState == 5) {
            drawNiceBanner(g);
        } else if (screenState == 6) {
            drawSuperBanner(g);
        } else if (screenState == 7) {
            drawNiceImage(g);
        } else if (screenState == 8) {
            drawSuperImage(g);
        } else if (screenState == 9) {
            drawMenuBox(g);
        } else if (screenState == 1) {
            // Key-driven aiming and the power swing run only on a human turn while no ball moves.
            if ((vsCpu == 0 || currentPlayer == 0) && shotActive == 0) {
                updateCueMotion();
                updatePowerBar();
            }
            // aim line
            if (shotActive == 0 && aimEnabled == 1 && turnWait == 0 && placingCue == 0) {
                // pathDirty 0 means a shot has just ended and the cue ball may have moved, so ball
                // order, border target and aim path are rebuilt once. On the computer's turn the
                // flag is only set, because autoPlayShot builds its own aim.
                if (pathDirty == 0 && (currentPlayer == 0 || vsCpu == 0)) {
                    sortByDistance(15);
                    placeCueAtRail();
                    updateAim();
                    pathDirty = 1;
                } else if (pathDirty == 0) {
                    pathDirty = 1;
                }
                // aimHidden is a controller setting; the aim line is never shown on the computer's
                // turn or once input is locked.
                if (controller.aimHidden == 0 && (vsCpu == 0 || currentPlayer == 0) && inputLocked == 0) {
                    drawAimLine(g);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // cue
                if (inputLocked == 0) {
                    drawAimGuides(g);
                }
            }
            // shot
            if (placingCue == 0) {
                // Once the cue ball is placed this runs every frame, covering the computer's turn,
                // the moving balls and the end-of-shot outcome.
                updateShot();
            }
            // text
            if (messageShown == 1) {
                // Box behind the text shown while the computer decides.
                g.setColor(0xFF00FF);
                g.fillRect(18, screenHeight - 21, 60, 10);
                controller.textRenderer.drawText(g, 20, screenHeight - 20, GameStrings.texts[42], 0);
            }
        }
        // gradual appear
        if (transitionDone == 0) {
            drawTransition(g);
        }
    }

    /**
     * Balls player i still has to pocket. Before groups are assigned every object ball on the
     * table counts, ball 10 included; afterwards it counts free slots in the ownedBalls row of the
     * player's group. Example: group 0 with three balls pocketed gives 4.
     */
    private static int countOpenBalls(int i) {
        int j = 0;
        if (playerGroup[i] == 2) {
            for (int ball = 0; ball < 15; ball++) {
                if (pocketed[ball] == 0) {
                    j++;
                }
            }

        } else {
            for (int pocketedId = 0; pocketedId < 7; pocketedId++) {
                if (ownedBalls[playerGroup[i]][pocketedId] == -1) {
                    j++;
                }
            }

        }
        return j;
    }

    /**
     * Fires the human shot: power 0 to 68 maps to cue speed 1 to 13 pixels per frame, e.g. 40
     * gives 40*3/16+1 = 8. The open counts are snapshotted for chooseCueSide, and ballFrameTick is
     * reallocated so every roll timer starts at 0.
     */
    private void beginShot() {
        if (gameMode == 1 && screenState == 1) pushUndo();
        ballFrameTick = new int[16];
        ballPower[15] = (powerLevel * 3 / 16) + 1;
        shotEnergy[0] = countOpenBalls(0);
        shotEnergy[1] = countOpenBalls(1);
        shotActive = 1;
        powerStarted = 0;
        aimEnabled = 0;
    }

    /**
     * Fires the computer's shot: power reaches at most 80 in steps of 4, giving a speed of 80*5/32
     * = 12. cueSnapped stops updateShot from charging again this turn.
     */
    private static void beginCharge() {
        ballFrameTick = new int[16];
        ballPower[15] = powerLevel * 5 / 32;
        shotEnergy[1] = countOpenBalls(1);
        shotEnergy[0] = countOpenBalls(0);
        cueSnapped = 1;
        cueTimer = 0;
        shotActive = 1;
        aimEnabled = 0;
    }

    /**
     * Moves the aim point one unit backwards round the border, wrapping from 0 to the last
     * position, then rebuilds the target and aim.
     */
    private static void stepRailBack() {
        int rail = railPosition;
        if (rail > 0) {
            rail--;
        } else {
            rail = 2 * (tableWidth + tableHeight) - 1;
        }
        railPosition = rail;
        placeCueAtRail();
        updateAim();
    }

    /**
     * Moves back five units; at 8 or less it wraps to five before the end of the border, 987 for a
     * 176 by 320 table.
     */
    private static void jumpRailBack() {
        int rail = railPosition;
        if (rail > 8) {
            rail -= 5;
        } else {
            rail = 2 * (tableWidth + tableHeight) - 5;
        }
        railPosition = rail;
        placeCueAtRail();
        updateAim();
    }

    /**
     * Wraps to 0 after the last position; autoPlayShot also uses it to sweep every border point.
     */
    private static void stepRailForward() {
        int rail = railPosition;
        if (rail < 2 * (tableWidth + tableHeight) - 1) {
            rail++;
        } else {
            rail = 0;
        }
        railPosition = rail;
        placeCueAtRail();
        updateAim();
    }

    /**
     * Moves forward five units, wrapping to 0 once within six of the end, so it never passes the
     * border length.
     */
    private static void jumpRailForward() {
        int rail = railPosition;
        if (rail < 2 * (tableWidth + tableHeight) - 6) {
            rail += 5;
        } else {
            rail = 0;
        }
        railPosition = rail;
        placeCueAtRail();
        updateAim();
    }

    /**
     * Moves ball i j points further along its row and copies that point into ballX, ballY. Returns
     * 0 without moving when the ball is at its last point or the step would pass it; updateShot
     * then stops the ball.
     */
    private static int advanceAlong(int i, int j) {
        if (pathPos[i] < pathLength[i]
                && pathPos[i] + j <= pathLength[i]) {
            pathPos[i] += j;
            pathTravel[i] += j;
            ballX[i] = aimPathX[i][pathPos[i]];
            ballY[i] = aimPathY[i][pathPos[i]];
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Judges the first ball the shooter hit: 2 for ball 10 while the shooter still has open balls,
     * or for a ball of the opponent's group; 1 otherwise, including any group ball before groups
     * are set.
     */
    private static int classifyShot(int ball) {
        int n = 1;
        int i = countOpenBalls(currentPlayer);
        if (ball == 10 && i > 0) {
            n = 2;
        } else if (playerGroup[currentPlayer] != 2) {
            int owner = 0;
            if (currentPlayer == 0) {
                owner = 1;
            }
            for (int p = 0; p < 7; p++) {
                if (ballGroups[playerGroup[owner]][p] == ball) {
                    return 2;
                }
            }

        }
        return n;
    }

    /**
     * Looks for a ball the moving ball has touched, scanning 15 down to 0 and stopping at the
     * first. A contact needs power, at least one step taken, centres within ballSize-1 and
     * tryBankShot to confirm it, which also retraces both paths. Returns 1 on contact so
     * updateShot stops moving this ball for the frame.
     */
    private static int resolveCollision(int ball) {
        hitCount = 0;
        for (int i = 15; i >= 0; i--) {
            if (ballPower[ball] > 0
                    && pocketed[i] == 0
                    && i != ball
                    && pathPos[ball] > 0
                    && distance(ballX[ball], ballY[ball], ballX[i], ballY[i]) <= ballSize - 1
                    && tryBankShot(ballX[ball], ballY[ball], ball, i, ball, pathPos[ball]) == 1) {
                // Only the first contact of a gameMode 0 shot sets shotType. After a cushion
                // rebound (3) or before the first contact of the game any hit counts as legal.
                if (gameMode == 0 && (shotType == 0 || shotType == 3)) {
                    if (ballInHand == 1 && shotType == 0) {
                        shotType = classifyShot(targetBall[0]);
                    } else {
                        shotType = 1;
                    }
                }
                if (ballInHand == 0) {
                    ballInHand = 1;
                }
                if (hitCount > 0) {
                    if (ballPower[ball] >= 1) {
                        // pass part of the energy on to the struck ball
                        if (ballPower[ball] > 1) {
                            // The struck ball gets one less than the striker. Head-on, the striker
                            // drops to 2 if it had more than 3, else loses one; glancing, a cue
                            // ball above 2 loses 2 and other balls lose 1. Example: a cue ball at
                            // 5 gives 4 to the target and keeps 3, or 2 if head-on.
                            ballPower[targetBall[0]] = ballPower[ball] - 1;
                            if (bounceFlag == 1) {
                                if (ballPower[ball] > 3) {
                                    ballPower[ball] = 2;
                                } else {
                                    ballPower[ball]--;
                                }
                            } else {
                                if (ball == 15 && ballPower[ball] > 2) {
                                    ballPower[ball] -= 2;
                                } else {
                                    ballPower[ball]--;
                                }
                            }
                        } else if (ballPower[ball] == 1) {
                            ballPower[targetBall[0]] = ballPower[ball];
                            ballPower[ball]--;
                        }
                        // Both balls begin their freshly traced paths from point 0 with no travel
                        // counted.
                        pathTravel[targetBall[0]] = 0;
                        pathPos[targetBall[0]] = 0;
                        pathPos[ball] = 0;
                        pathTravel[ball] = 0;
                    }
                    return 1;
                } else {
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * When a ball reaches the last point of its path, which ends at a cushion, computeRailPoint
     * mirrors the path about that cushion and the ball gets a new path from where it stands.
     * Example: from (50,200) to (20,170) on the left cushion the mirror point is (50,140), so the
     * ball heads up and right.
     */
    private static int reflectBall(int ball) {
        if (pathPos[ball] >= pathLength[ball]
                && pathPos[ball] > 0
                && pathLength[ball] > 0) {
            int bounce[] = computeRailPoint(aimPathX[ball][0], aimPathY[ball][0],
                    aimPathX[ball][pathLength[ball]], aimPathY[ball][pathLength[ball]]);
            ballX[ball] = aimPathX[ball][pathPos[ball]];
            ballY[ball] = aimPathY[ball][pathPos[ball]];
            int extend[] = extendLine(ballX[ball], ballY[ball], bounce[0], bounce[1]);
            tracePath(ballX[ball], ballY[ball], extend[0], extend[1], ball, 0);
            pathPos[ball] = 0;
            if (shotType == 0) {
                shotType = 3;
            }
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 1 when the ball belongs to the second group, otherwise 0, including ball 10 and the cue
     * ball.
     */
    private static int isSecondGroup(int ball) {
        int group = 0;
        for (int i = 0; i < 7; i++) {
            if (ballGroups[1][i] == ball) {
                group = 1;
                break;
            }
        }

        return group;
    }

    /**
     * Records a pocketed ball in the first free slot of its group's row; ball 10 and the cue ball
     * are in no group and are not recorded.
     */
    private static void assignGroup(int ball) {
        int slot0 = 0;
        int slot1 = 0;
        int i;
        for (i = 0; i < 7; i++) {
            if (ownedBalls[0][i] == -1) {
                slot0 = i;
                break;
            }
        }

        for (i = 0; i < 7; i++) {
            if (ownedBalls[1][i] == -1) {
                slot1 = i;
                break;
            }
        }

        for (int j = 0; j < 7; j++) {
            if (ballGroups[0][j] == ball) {
                ownedBalls[0][slot0] = ball;
                return;
            }
            if (ballGroups[1][j] == ball) {
                ownedBalls[1][slot1] = ball;
                return;
            }
        }
    }

    /**
     * Pockets ball i when it is inside a pocket zone: it stops, leaves the table and starts the
     * pocket animation, and object balls join the tray. The first group ball pocketed in the game
     * gives the current shooter that ball's group and the opponent the other.
     */
    private static int tryPocket(int i) {
        int found = findPocketSpot(ballX[i], ballY[i], i);
        if (found == 1 && pocketed[i] == 0) {
            ballPower[i] = 0;
            pocketed[i] = 1;
            if (i != 15) {
                pocketedIds[pocketedCount] = i;
                pocketedX[pocketedCount] = pocketLaneStart;
                pocketedY[pocketedCount] = pocketLaneTop;
                pocketedCount++;
            }
            // Parks the ball off screen; drawing and contact tests skip it through pocketed.
            ballX[i] = -60;
            ballY[i] = -60;
            ballPocketedFlag = 1;
            pocketBall = i;
            pocketFrame = 0;
            if (i != 15 && i != 10) {
                // first pocketed ball decides the groups
                if (playerGroup[1] == 2) {
                    int group = isSecondGroup(i);
                    playerGroup[currentPlayer] = group;
                    if (currentPlayer == 0) {
                        if (group == 0) {
                            playerGroup[1] = 1;
                        } else {
                            playerGroup[1] = 0;
                        }
                    } else if (currentPlayer == 1) {
                        if (group == 0) {
                            playerGroup[0] = 1;
                        } else {
                            playerGroup[0] = 0;
                        }
                    }
                }
                assignGroup(i);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Keeps a resting ball from overlapping other resting balls and the cushions, one pixel per
     * frame. Moving balls are left alone. While the cue ball is being placed push is 0, so only
     * the cue ball gives way.
     */
    private static void avoidBalls(int ball) {
        int reach = ballSize - 1;
        int push = 1;
        if (ballInHand == 1) {
            reach = ballSize - 1;
        }
        if (placingCue == 1) {
            push = 0;
        }
        if (ballPower[ball] <= 0) {
            /* Ball Collision */
            for (int other = 0; other < 16; other++) {
                if (pocketed[ball] != 0 || pocketed[other] != 0 || ball == other || ballPower[other] > 0 || distance(ballX[ball], ballY[ball], ballX[other], ballY[other]) > reach) {
                    continue;
                }
                // The pair separates along the axis with the smaller offset: this ball moves one
                // pixel away and the other push pixels the opposite way, each only while inside
                // the cushions.
                if (absValue(ballX[ball] - ballX[other]) <= absValue(ballY[ball] - ballY[other])) {
                    if (ballX[ball] > ballX[other]) {
                        if (ballX[ball] <= tableRight) {
                            ballX[ball]++;
                        }
                        if (ballX[other] < tableLeft) {
                            continue;
                        }
                        ballX[other] -= push;
                        continue;
                    }
                    if (ballX[ball] >= tableLeft) {
                        ballX[ball]--;
                    }
                    if (ballX[other] > tableRight) {
                        continue;
                    }
                    ballX[other] += push;
                    continue;
                }
                if (ballY[ball] > ballY[other]) {
                    if (ballY[ball] <= tableBottom) {
                        ballY[ball]++;
                    }
                    if (ballY[other] < tableTop) {
                        continue;
                    }
                    ballY[other] -= push;
                    continue;
                }
                if (ballY[ball] >= tableTop) {
                    ballY[ball]--;
                }
                if (ballY[other] > tableBottom) {
                    continue;
                }
                ballY[other] += push;
            }
        }
        /* Edge Collision */
        if (pocketed[ball] != 0 || ballPower[ball] > 0) {
            return;
        }
        // A resting ball within one pixel of a cushion moves one pixel inwards, checking top,
        // left, right and bottom in that order, one axis per frame.
        if (ballY[ball] <= tableTop + 1) {
            ballY[ball]++;
        } else if (ballX[ball] <= tableLeft + 1) {
            ballX[ball]++;
        } else if (ballX[ball] >= tableRight - 1) {
            ballX[ball]--;
        } else if (ballY[ball] >= tableBottom - 1) {
            ballY[ball]--;
        }
    }

    /**
     * Finds the first ball the cue ball's aim would hit, filling that ball's row, row 16 and
     * aimIndex; canAim becomes 1 only when nothing is hit and the path ends in a pocket. Needs
     * sortedIndex and row 15 first, so callers run sortByDistance, placeCueAtRail and updateAim in
     * that order.
     */
    private static void updateAim() {
        findBestTarget(ballX[15], ballY[15], 15);
        canAim = (hitCount < 1) ? findPocketSpot(aimPathX[15][pathLength[15]],
                aimPathY[15][pathLength[15]], 15) : 0;
    }

    // moves a ball by 2 pixels in the direction of the held key
    private static void nudgeAim(int ball) {
        // Before the first contact of the game the cue ball may not go above cueHomeY plus about
        // half a ball; afterwards the whole table is open. With tableLeft 20 and ballSize 11, x
        // stays near 24 to 153.
        int minX = tableLeft + ballSize / 2 - 1;
        int maxX = tableRight - ballSize / 2 + 1;
        int minY = cueHomeY + ballSize / 2 - 1;
        int maxY = tableBottom;
        if (ballInHand == 1) {
            minY = tableTop + ballSize / 2 - 1;
        }
        // Game actions 1 move the ball up, 6 down, 2 left and 5 right, one axis per call.
        if (pendingKey == 1) {
            if (ballY[ball] > minY) {
                ballY[ball] -= 2;
            }
        } else if (pendingKey == 6) {
            if (ballY[ball] < maxY) {
                ballY[ball] += 2;
            }
        } else if (pendingKey == 2) {
            if (ballX[ball] > minX) {
                ballX[ball] -= 2;
            }
        } else if (pendingKey == 5 && ballX[ball] < maxX) {
            ballX[ball] += 2;
        }
    }

    /**
     * Tests whether (x, y) lies in one of six pocket zones: four corners, within ballSize/2-1 of
     * two cushions, and the middle of each long side, within half a ball of tableHeight/2 and one
     * pixel nearer the cushion. A hit stores the pocket's drawing spot, just outside the cushions,
     * in cueX, cueY. Example: tableLeft and tableTop 20, ballSize 11: (23,22) is in the top left
     * pocket, drawn at (16,16). Pocketed balls never match.
     */
    private static int findPocketSpot(int x, int y, int ballIndex) {
        int found;
        found = 0;

        if (pocketed[ballIndex] == 0) {
            if (x <= tableLeft + ballSize / 2 - 1
                    && y <= tableTop + ballSize / 2 - 1) {

                found = 1;
                cueX = tableLeft - ballSize / 2 + 1;
                cueY = tableTop - ballSize / 2 + 1;

            } else if (x >= tableRight - ballSize / 2 + 1
                    && y <= tableTop + ballSize / 2 - 1) {

                found = 1;
                cueX = tableRight + ballSize / 2 - 1;
                cueY = tableTop - ballSize / 2 + 1;

            } else if (x <= tableLeft + ballSize / 2 - 1
                    && y >= tableBottom - ballSize / 2 + 1) {

                found = 1;
                cueX = tableLeft - ballSize / 2 + 1;
                cueY = tableBottom + ballSize / 2 - 2;

            } else if (x >= tableRight - ballSize / 2 + 1
                    && y >= tableBottom - ballSize / 2 + 1) {

                found = 1;
                cueX = tableRight + ballSize / 2 - 1;
                cueY = tableBottom + ballSize / 2 - 2;

            } else if (y >= tableHeight / 2 - ballSize / 2
                    && x <= tableLeft + ballSize / 2 - 2
                    && y <= tableHeight / 2 + ballSize / 2) {

                found = 1;
                cueX = tableLeft - ballSize / 2 + 1;
                cueY = tableHeight / 2;

            } else if (y >= tableHeight / 2 - ballSize / 2
                    && x >= tableRight - ballSize / 2 + 2
                    && y <= tableHeight / 2 + ballSize / 2) {

                found = 1;
                cueX = tableRight + ballSize / 2 - 1;
                cueY = tableHeight / 2;
            }
        }
        return found;
    }

    // computer player: search the rail for a shot that pockets a ball
    private static void autoPlayShot() {
        // Three tries in order. First it sweeps the aim point about once round the border,
        // accepting the first spot where the ball it may hit is predicted to end in a pocket and
        // no other ball is struck first. Then it aims straight at each ball it may play and
        // accepts one that is really hit first. Last it looks for an aim that touches no ball.
        // Whatever aim is left in targetX, targetY and the paths is what beginCharge later fires.
        boolean success = false;
        sortByDistance(15);
        placeCueAtRail();
        updateAim();
        for (int step = 0; step < 2 * (tableWidth + tableHeight) + 8; step++) {
            if (!success) {
                if (hitCount > 0) {
                    success = findPocketSpot(aimPathX[targetBall[0]][pathLength[targetBall[0]]],
                            aimPathY[targetBall[0]][pathLength[targetBall[0]]],
                            targetBall[0]) == 1;
                }
                // With currentPlayer 0, isOwnGroupBall returns 0 for every ball, so updateAim
                // finds the ball really hit first rather than the first allowed one.
                if (success) {
                    int saved = targetBall[0];
                    currentPlayer = 0;
                    updateAim();
                    currentPlayer = 1;
                    if (hitCount > 0 && targetBall[0] != saved) {
                        success = false;
                    }
                }
            }
            if (success) {
                break;
            }
            stepRailForward();
        }
        if (!success) {
            // Skips pocketed balls, and ball 10 while the computer still has open balls.
            for (int r = 0; r < 15; r++) {
                if (pocketed[r] != 0
                        || (r == 10 && countOpenBalls(1) > 0)
                        || success) {
                    continue;
                }
                targetX = ballX[r];
                targetY = ballY[r];
                // Aims straight at the ball's centre.
                aimAtRail();
                updateAim();
                if (hitCount > 0) {
                    int saved2 = targetBall[0];
                    targetBall[0] = 15;
                    hitCount = 0;
                    currentPlayer = 0;
                    updateAim();
                    currentPlayer = 1;
                    if (hitCount > 0 && targetBall[0] == saved2) {
                        success = true;
                        break;
                    }
                }
            }

        }
        if (!success) {
            currentPlayer = 0;
            // As player 0 every ball is an obstacle: steps five units at a time once round the
            // border and stops at the first aim meeting no ball and not ending in a pocket; if
            // none is found the last position stays.
            for (int safe = 0; safe < 2 * (tableWidth + tableHeight) / 5; safe++) {
                jumpRailForward();
                if (hitCount == 0 && canAim == 0) {
                    break;
                }
            }

            currentPlayer = 1;
        }
        // Ends the thinking phase so updateShot moves on to charging.
        turnWait = 0;
        messageShown = 0;
        autoAimTicks = 0;
    }

    /**
     * Filled strip of the given height centred vertically, with a frame inset by 2 pixels.
     */
    private static void drawBanner(Graphics g, int height) {
        g.setColor(6951813);
        g.fillRect(0, screenHeight / 2 - height / 2, screenWidth, height);
        g.setColor(16775319);
        g.drawRect(2, screenHeight / 2 - height / 2 + 2, screenWidth - 4, height - 4);
    }

    /**
     * Slides the two cueImages in from opposite sides, easing by 16, 8, 4 and then 1 pixel per
     * frame until slideOffset equals screenWidth; at 240 wide that is 15 steps of 16. The bottom
     * strip is filled only once the slide is complete. animFrame cycles 0 to 103 and makes banner
     * texts blink, hidden in 3 of every 12 frames.
     */
    private void drawCurtain(Graphics g) {
        g.setColor(6951813);
        if (slideOffset >= screenWidth) {
            g.fillRect(0, screenHeight - 46, screenWidth, 47);
        }
        g.drawImage(cueImages[0], -screenWidth + slideOffset, screenHeight - 48, 20);
        g.drawImage(cueImages[1], screenWidth - slideOffset, screenHeight, 36);
        if (slideOffset + 16 <= screenWidth) {
            slideOffset += 16;
        } else if (slideOffset + 8 <= screenWidth) {
            slideOffset += 8;
        } else if (slideOffset + 4 <= screenWidth) {
            slideOffset += 4;
        } else if (slideOffset < screenWidth) {
            slideOffset++;
        }
        animFrame++;
        if (animFrame > 103) {
            animFrame = 0;
        }
    }

    /**
     * Versus panel before a gameMode 0 match. The left side sits at 4 - scrollOffset +
     * screenWidth, 244 at first and 4 once scrollOffset reaches 240; the right side mirrors it.
     * avatarImage holds all avatars in one row, so each is clipped to one avatarSize cell and
     * shifted by its index.
     */
    private void drawConfirmDialog(Graphics g) {
        int h = controller.avatarImage.getHeight() + 48;
        drawBanner(g, h);
        g.setColor(16777215);
        g.drawRect(2, screenHeight / 2 - (h - 30) / 2, screenWidth - 4, h - 30);
        // player avatars
        g.setClip(4 - scrollOffset + screenWidth, screenHeight / 2 - controller.avatarSize / 2, controller.avatarSize, controller.avatarSize);
        g.drawImage(controller.avatarImage, 4 - scrollOffset + screenWidth - GameStrings.playerOneAvatar * controller.avatarSize, screenHeight / 2, 6);
        g.setClip(screenWidth - controller.avatarSize - 4 - screenWidth + scrollOffset, screenHeight / 2 - controller.avatarSize / 2, controller.avatarSize, controller.avatarSize);
        g.drawImage(controller.avatarImage, screenWidth - controller.avatarSize - 4 - screenWidth + scrollOffset - GameStrings.playerTwoAvatar * controller.avatarSize, screenHeight / 2, 6);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(vsImage, screenWidth / 2, screenHeight / 2, 3);
        // Text
        if (vsCpu == 0) {
            controller.textRenderer.drawAligned(g, 4 - scrollOffset + screenWidth, screenHeight / 2 - h / 2 + 4, GameStrings.texts[55], 0, 1);
            controller.textRenderer.drawAligned(g, screenWidth - 4 - screenWidth + scrollOffset, screenHeight / 2 - h / 2 + 4, GameStrings.texts[56], 2, 1);
        } else {
            // Against the computer, player one's label drops the last two characters of texts[55]
            // and player two's label is texts[57].
            controller.textRenderer.drawAligned(g, 4 - scrollOffset + screenWidth, screenHeight / 2 - h / 2 + 4, GameStrings.texts[55].substring(0, GameStrings.texts[55].length() - 2), 0, 1);
            controller.textRenderer.drawAligned(g, screenWidth - 4 - screenWidth + scrollOffset, screenHeight / 2 - h / 2 + 4, GameStrings.texts[57], 2, 1);
        }
        controller.textRenderer.drawAligned(g, 4 - scrollOffset + screenWidth, screenHeight / 2 + (h - 30) / 2 + 2, GameStrings.playerOneName, 0, 1);
        controller.textRenderer.drawAligned(g, screenWidth - 4 - screenWidth + scrollOffset, screenHeight / 2 + (h - 30) / 2 + 2, GameStrings.playerTwoName, 2, 1);
    }

    /**
     * gameMode 1 intro panel: GameStrings.infoLines centred as a block around mid-screen.
     */
    private void drawPracticeIntro(Graphics g) {
        drawBanner(g, controller.avatarImage.getHeight() + 48);
        for (int i = 0; i < GameStrings.infoLines.length; i++) {
            controller.textRenderer.drawAligned(g, screenWidth / 2, screenHeight / 2 + 3 - GameStrings.infoLines.length * GameStrings.lineHeight / 2 + i * GameStrings.lineHeight, GameStrings.infoLines[i], 1, 1);
        }
    }

    /**
     * Once the fade-in is done, slides the panel in 8 pixels per frame, holds it for 30 frames,
     * then switches to play and clears the counters it used.
     */
    private void drawPlayScreen(Graphics g) {
        if (gameMode == 0) {
            drawConfirmDialog(g);
        } else {
            drawPracticeIntro(g);
        }
        g.setColor(0xffffff);
        if (transitionDone == 1) {
            if (scrollOffset < screenWidth) {
                scrollOffset += 8;
            } else {
                if (animTick < 30) {
                    animTick++;
                } else {
                    screenState = 1;
                    animTick = 0;
                    scrollOffset = 0;
                }
            }
        }
    }

    /**
     * Banner for a shot without a legal first contact; currentPlayer is still the shooter here,
     * because the turn changes only after the banner is dismissed. The two lines combine player
     * names with texts[58], [59] or [60] depending on the shooter and whether the computer plays.
     */
    private void drawTurnMessage(Graphics g) {
        drawCurtain(g);
        if (slideOffset < screenWidth || animFrame / 3 % 4 == 0) {
            return;
        }
        if (currentPlayer == 1) {
            controller.textRenderer.drawAligned(
                    g,
                    screenWidth / 2,
                    screenHeight - 35,
                    (new StringBuffer()).append(GameStrings.playerTwoName).append(" ").append(GameStrings.texts[58]).toString(),
                    1, 0);
            controller.textRenderer.drawAligned(
                    g, screenWidth / 2, screenHeight - 20, (new StringBuffer()).append(GameStrings.playerOneName).append(" ").append(GameStrings.texts[59]).toString(), 1, 1);
        } else if (vsCpu == 1) {
            controller.textRenderer.drawAligned(g, screenWidth / 2, screenHeight - 35, GameStrings.texts[60], 1, 0);
            controller.textRenderer.drawAligned(g, screenWidth / 2, screenHeight - 20, (new StringBuffer()).append(GameStrings.playerTwoName).append(" ").append(GameStrings.texts[59]).toString(), 1, 1);
        } else {
            controller.textRenderer.drawAligned(g, screenWidth / 2, screenHeight - 35, (new StringBuffer()).append(GameStrings.playerOneName).append(" ").append(GameStrings.texts[58]).toString(), 1, 0);
            controller.textRenderer.drawAligned(g, screenWidth / 2, screenHeight - 20, (new StringBuffer()).append(GameStrings.playerTwoName).append(" ").append(GameStrings.texts[59]).toString(), 1, 1);
        }
    }

    /**
     * screenState 5: texts[61], shown when a shot has touched no ball and no contact has happened
     * yet in the game.
     */
    private void drawNiceBanner(Graphics g) {
        drawCurtain(g);
        if (slideOffset < screenWidth || animFrame / 3 % 4 == 0) {
            return;
        }
        controller.textRenderer.drawAligned(g, screenWidth / 2, screenHeight - 28, GameStrings.texts[61], 1, 1);
    }

    /**
     * screenState 6: texts[62], shown in gameMode 0 after the cue ball is pocketed.
     */
    private void drawSuperBanner(Graphics g) {
        drawCurtain(g);
        if (slideOffset < screenWidth || animFrame / 3 % 4 == 0) {
            return;
        }
        controller.textRenderer.drawAligned(g, screenWidth / 2, screenHeight - 28, GameStrings.texts[62], 1, 1);
    }

    /**
     * screenState 7 and 8, set by chooseCueSide when player 0 pockets two, or three or more, own
     * balls in one shot.
     */
    private static void drawNiceImage(Graphics g) {
        g.drawImage(niceImage, tableWidth / 2, tableHeight / 2, 3);
    }

    private static void drawSuperImage(Graphics g) {
        g.drawImage(superImage, tableWidth / 2, tableHeight / 2, 3);
    }

    /**
     * introState 1 message: the current player's name, texts[65] and texts[64] for a player in
     * group 1, texts[63] otherwise.
     */
    private void drawFoulMessage(Graphics g) {
        drawCurtain(g);
        if (slideOffset < screenWidth) {
            return;
        }
        String reason = GameStrings.texts[63];
        if (playerGroup[currentPlayer] == 1) {
            reason = GameStrings.texts[64];
        }
        if (animFrame / 3 % 4 == 0) {
            return;
        }
        if (currentPlayer == 0) {
            controller.textRenderer.drawAligned(g, screenWidth / 2, screenHeight - 28, (new StringBuffer()).append(GameStrings.playerOneName).append(",").append(GameStrings.texts[65]).append(" ").append(reason).toString(), 1, 1);
        } else {
            controller.textRenderer.drawAligned(g, screenWidth / 2, screenHeight - 28, (new StringBuffer()).append(GameStrings.playerTwoName).append(",").append(GameStrings.texts[65]).append(" ").append(reason).toString(), 1, 1);
        }
    }

    /**
     * Menu of GameStrings.menuItems centred vertically, lineHeight apart, with a framed bar at
     * menuSelection.
     */
    private static void drawMenuBox(Graphics g) {
        g.setColor(6951813);
        g.fillRect(
                0,
                screenHeight / 2 - GameStrings.menuItems.length * GameStrings.lineHeight / 2 - 12,
                screenWidth,
                GameStrings.menuItems.length * GameStrings.lineHeight + 20);
        g.setColor(5574251);
        g.fillRect(
                2,
                screenHeight / 2 - 3 - GameStrings.menuItems.length * GameStrings.lineHeight / 2 + menuSelection * GameStrings.lineHeight,
                screenWidth - 4,
                14);
        g.setColor(16775319);
        g.drawRect(
                2,
                screenHeight / 2 - GameStrings.menuItems.length * GameStrings.lineHeight / 2 - 10,
                screenWidth - 4,
                GameStrings.menuItems.length * GameStrings.lineHeight + 16);
        g.drawRect(
                2,
                screenHeight / 2 - 3 - GameStrings.menuItems.length * GameStrings.lineHeight / 2 + menuSelection * GameStrings.lineHeight,
                screenWidth - 4,
                14);
        for (int idx = 0; idx < GameStrings.menuItems.length; idx++) {
            controller.textRenderer.drawAligned(
                    g,
                    screenWidth / 2,
                    screenHeight / 2 - GameStrings.menuItems.length * GameStrings.lineHeight / 2 + idx * GameStrings.lineHeight,
                    GameStrings.menuItems[idx],
                    1,
                    1);
        }
    }

    /**
     * Draws the table mask, player panel, power bar and hints, and also advances the view switch,
     * intro panel and blink animations, so it runs once per frame before the other drawing.
     */
    private void drawHud(Graphics g) {
        if (tableMask != null) {
            g.drawImage(tableMask, 0, 0, 20);
        }
        // scroll the view towards the active player's side
        if (screenState == 1 && shotActive == 0 && pendingResolve == 0 && shotType == 0) {
            // While the balls rest after settling, aimEnabled stays 0 until scrollX matches the
            // active player; each move is one full step of screenWidth-tableWidth, 64 at 240 wide,
            // so aiming resumes on the next frame.
            aimEnabled = 0;
            if (scrollX < screenWidth - tableWidth && currentPlayer == 1) {
                scrollX += screenWidth - tableWidth;
            } else if (scrollX > 0 && currentPlayer == 0 && turnWait == 0) {
                scrollX -= screenWidth - tableWidth;
            } else {
                aimEnabled = 1;
            }
        }
        // From stateFrame 1 in gameMode 0 the panel right of the table builds up box by box,
        // avatars and names appear one per 7 frames, then after 7 more frames stateFrame becomes 2
        // with all 16 balls drawn; after that only the active player's box is highlighted.
        if (stateFrame >= 1) {
            if (gameMode == 0) {
                if (screenState != 0) {
                    if (cueSlideFrame < 4) {
                        for (int i = 0; i < cueSlideState; i++) {
                            g.setColor(6951813);
                            g.fillRect(tableWidth + 4, 4 + i * (13 + controller.avatarSize), controller.avatarSize, controller.avatarSize);
                            g.setColor(11183273);
                            g.drawRect(tableWidth + 4, 4 + i * (13 + controller.avatarSize), controller.avatarSize - 1, controller.avatarSize - 1);
                        }
                    }
                    if (cueSlideFrame >= 1) {
                        g.setClip(tableWidth + 4, 4, controller.avatarSize, controller.avatarSize);
                        g.drawImage(controller.avatarImage, tableWidth + 4 - GameStrings.playerOneAvatar * controller.avatarSize, 4, 0);
                    }
                    if (cueSlideFrame >= 3) {
                        g.setClip(tableWidth + 4, 17 + controller.avatarSize, controller.avatarSize, controller.avatarSize);
                        g.drawImage(controller.avatarImage, tableWidth + 4 - GameStrings.playerTwoAvatar * controller.avatarSize, 17 + controller.avatarSize, 0);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (cueSlideFrame >= 2) {
                        controller.textRenderer.drawAligned(g, tableWidth + 4, controller.avatarSize + 6, GameStrings.playerOneName, 0, 1);
                    }
                    if (cueSlideFrame >= 4) {
                        controller.textRenderer.drawAligned(g, tableWidth + 4, 19 + controller.avatarSize * 2, GameStrings.playerTwoName, 0, 1);
                    }
                    if (cueSlideFrame < 4) {
                        // Icon Animation Start
                        cueSlideTimer++;
                        if (cueSlideTimer > 6) {
                            cueSlideTimer = 0;
                            if (cueSlideState < 2) {
                                cueSlideState++;
                            } else if (cueSlideFrame < 4) {
                                cueSlideFrame++;
                            }
                        }
                    } else if (stateFrame == 1) {
                        // Ball Animation Start
                        cueSlideTimer++;
                        if (cueSlideTimer > 6) {
                            stateFrame = 2;
                            cueSlideTimer = 0;
                        }
                        mobileBallMax = 16;
                    } else {
                        // highlight the active player
                        g.setColor(16774548);
                        g.drawRect(tableWidth + 4, 4 + currentPlayer * (13 + controller.avatarSize), controller.avatarSize - 1, controller.avatarSize - 1);
                    }
                }
                // Once groups are set, a player in group 1 shows marker 0 and one in group 0 shows
                // marker 1; marker 2 replaces it when that group is cleared.
                if (playerGroup[0] != 2 || playerGroup[1] != 2) {
                    int imageA = 1;
                    int imageB = 0;
                    if (playerGroup[0] == 1) {
                        imageA = 0;
                        imageB = 1;
                    }

                    int countA = countOpenBalls(0);
                    int countB = countOpenBalls(1);

                    if (countA == 0) {
                        imageA = 2;
                    }
                    if (countB == 0) {
                        imageB = 2;
                    }
                    g.drawImage(playerBallImages[imageA], tableWidth + 8 + controller.avatarSize, (controller.avatarSize + 4) / 2, 6);
                    g.drawImage(playerBallImages[imageB], tableWidth + controller.avatarSize + 8, 17 + controller.avatarSize + controller.avatarSize / 2, 6);
                }
            }
            // The bar is revealed from the bottom in proportion to powerLevel: with cueSlideW 153
            // and top human power 68, 153*68*3/2/100 = 156 pixels.
            g.setClip(cueSlideX, screenHeight - cueSlideW * powerLevel * 3 / 2 / 100, 5, cueSlideW * powerLevel * 3 / 2 / 100);
            g.drawImage(powerBarImage, cueSlideX, screenHeight - 1, 36);
            g.setClip(0, 0, screenWidth, screenHeight);
            // blinking area where the cue ball may be placed
            if (cueMode != 1 && gameMode == 0 && placingCue == 1 && screenState == 1 && stateFrame >= 2 && cueBackOffset <= 0) {
                g.setColor(15007875);
                // Visible on 5 of every 9 frames; the box is the strip below cueHomeY before the
                // first contact of the game and the whole table afterwards. animTick wraps after
                // 53.
                if ((animTick % 9 == 0) || (animTick % 9 == 1) || (animTick % 9 == 2) || (animTick % 9 == 3) || (animTick % 9 == 4)) {
                    if (ballInHand == 0) {
                        g.drawRect(tableLeft, cueHomeY, tableRight - tableLeft, tableBottom - cueHomeY);
                    } else {
                        g.drawRect(tableLeft, tableTop, tableRight - tableLeft, tableBottom - tableTop);
                    }
                }
                animTick++;
                if (animTick > 53) {
                    animTick = 0;
                }
            }
        }
        // gameMode 1 shows the undo hint texts[67] while a snapshot exists and no ball moves.
        if (gameMode == 1 && screenState == 1 && undoSP > 0 && shotActive == 0) {
            controller.textRenderer.drawAligned(g, 2, screenHeight - 10, GameStrings.texts[67], 0, 1);
        }
        if (screenState == 1 && shotActive == 0) {
            g.drawImage(controller.iconImage[1], screenWidth - 4, screenHeight - 4, 40);
        } else if (screenState == 9) {
            g.drawImage(controller.iconImage[0], 4, screenHeight - 4, 36);
        }
    }

    /**
     * Aim guides thinned by GameStrings.aimLevel: below 2, the line from the cue ball to aimIndex.
     * When the aim does not end in a pocket, the ghost ball is drawn at aimIndex and, below 1,
     * also the struck ball's path and the cue ball's path after contact, or its rebound when
     * nothing is hit, each cut to 10 points.
     */
    private void drawAimLine(Graphics g) {
        if (GameStrings.aimLevel < 2) {
            g.setColor(0xff00ff);
            g.drawLine(ballX[15], ballY[15], aimPathX[15][aimIndex], aimPathY[15][aimIndex]);
            if (canAim == 0) {
                if (GameStrings.aimLevel < 1) {
                    if (hitCount > 0) {
                        int lenObject = pathLength[targetBall[0]];
                        if (pathLength[targetBall[0]] >= 10) {
                            lenObject = 10;
                        }
                        g.setColor(0xff00ff);
                        g.drawLine(aimPathX[targetBall[0]][0], aimPathY[targetBall[0]][0],
                                aimPathX[targetBall[0]][lenObject], aimPathY[targetBall[0]][lenObject]);
                        int len2Object2 = pathLength[16];
                        if (pathLength[16] >= 10) {
                            len2Object2 = 10;
                        }
                        g.setColor(255, 255, 255);
                        g.drawLine(aimPathX[16][0], aimPathY[16][0], aimPathX[16][len2Object2], aimPathY[16][len2Object2]);
                    } else {
                        // no ball hit: show the rebound off the rail
                        int extendL2[] = computeRailPoint(aimPathX[15][0], aimPathY[15][0],
                                aimPathX[15][pathLength[15]], aimPathY[15][pathLength[15]]);
                        // The rebound is retraced into row 16 from the end of the cue path on
                        // every frame it is shown.
                        tracePath(aimPathX[15][pathLength[15]], aimPathY[15][pathLength[15]], extendL2[0], extendL2[1], 16, 0);
                        int len2Object = pathLength[16];
                        if (pathLength[16] >= 10) {
                            len2Object = 10;
                        }
                        g.setColor(255, 255, 255);
                        g.drawLine(aimPathX[16][0], aimPathY[16][0], aimPathX[16][len2Object], aimPathY[16][len2Object]);
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // The ghost ball sprite is shifted by controller.spriteFrame cells of ballSize.
                g.drawImage(ballImage,
                        aimPathX[15][aimIndex] - ballSize / 2 - ballSize * controller.spriteFrame,
                        aimPathY[15][aimIndex] - ballSize / 2,
                        20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Draws shadows and balls, keeps resting balls apart with avoidBalls, animates the pocket tray
     * and the placement hand, and steps the table intro; nothing happens while screenState is 0.
     */
    private void drawBalls(Graphics g) {
        if (screenState == 0) return;
        if (stateFrame >= 1) {
            // Triangle above the rack while the cue ball is placed before the first contact of the
            // game.
            if (ballInHand == 0 && placingCue == 1 && screenState == 1) {
                g.drawImage(triangleImage, tableWidth / 2, rackY - ballSize / 2 - 2, 17);
            }
            for (int i = 0; i < mobileBallMax; i++) {
                // In gameMode 0 the cue ball itself is not drawn while placingCue is exactly 1.
                if (pocketed[i] == 0 && (placingCue != 1 || i != 15 || gameMode == 1)) {
                    g.drawImage(shadowImage, ballX[i] - ballSize / 2, ballY[i] - ballSize / 2, 20);
                }
                // rolling animation, faster with more power
                if (ballPower[i] > 0) {
                    ballFrameTick[i]++;
                    // The frame advances once ballFrameTick passes 3 minus power: every frame from
                    // power 3, every second at power 2, every third at power 1.
                    if (ballFrameTick[i] > 3 - ballPower[i]) {
                        ballFrameTick[i] = 0;
                        ballFrame[i]++;
                        if (ballFrame[i] > 3) {
                            ballFrame[i] = 0;
                        }
                    }
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            int trayRow = 0;
            for (int s = 0; s < mobileBallMax; s++) {
                if (pocketed[s] == 0) {
                    if (placingCue != 1 || s != 15 || gameMode == 1) {
                        g.setClip(ballX[s] - ballSize / 2, ballY[s] - ballSize / 2, ballSize, ballSize);
                        // ballSheet holds one row per ball, chosen through rowIndex, and one
                        // column per roll frame; the clip shows a single cell.
                        g.drawImage(ballSheet, ballX[s] - ballSize / 2 - ballFrame[s] * ballSize,
                                ballY[s] - ballSize / 2 - rowIndex[s] * ballSize,
                                20);
                    }
                    // While aiming every resting ball is separated each frame; while placing, the
                    // cue ball is pushed clear once for each unpocketed ball.
                    avoidBalls((placingCue == 0) ? s : 15);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // pocketed balls rolling down into the tray
            int co = 0;
            // Tray entry t rests at screenHeight-ballSize/2-1-t*ballSize: 314 for the first at 320
            // high, 303 for the second.
            for (int t = 0; t < pocketedCount; t++) {
                if (pocketedY[t] == screenHeight - ballSize - 1 - trayRow * ballSize || ++co > 3) {
                    co = 0;
                }
                g.setClip(pocketedX[t] - ballSize / 2, pocketedY[t] - ballSize / 2, ballSize, ballSize);
                g.drawImage(ballSheet, pocketedX[t] - ballSize / 2 - co * ballSize, pocketedY[t] - ballSize / 2 - rowIndex[pocketedIds[t]] * ballSize, 20);
                // Rolls right 2 per frame to pocketTargetX, then diagonally down within the lane,
                // then straight down by 4 and finally 1 so each ball stops exactly at its rest
                // height.
                if (pocketedX[t] < pocketTargetX) {
                    pocketedX[t] += 2;
                } else if (pocketedX[t] >= pocketTargetX
                        && pocketedX[t] <= pocketLaneEnd
                        && pocketedY[t] + 2 <= screenHeight - ballSize / 2 - 1 - trayRow * ballSize) {
                    pocketedX[t] += 2;
                    pocketedY[t] += 2;
                } else if (pocketedX[t] >= pocketTargetX
                        && pocketedX[t] <= pocketLaneEnd
                        && pocketedY[t] < screenHeight - ballSize / 2 - 1 - trayRow * ballSize) {
                    pocketedX[t]++;
                    pocketedY[t]++;
                } else if (pocketedY[t] + 4 <= screenHeight - ballSize / 2 - 1
                        - trayRow * ballSize) {
                    pocketedY[t] += 4;
                } else if (pocketedY[t] < screenHeight - ballSize / 2 - 1
                        - trayRow * ballSize) {
                    pocketedY[t]++;
                }
                trayRow++;
            }
            // Ring around the tray ball selected for putting back; the clip reaches 20 pixels
            // below the screen.
            if (cueMode == 1 && gameMode == 1 && screenState == 1 && shotActive == 0 && placingCue == 1) {
                g.setColor(0xffff00);
                g.setClip(0, 0, screenWidth, screenHeight + 20);
                g.drawArc(pocketedX[selectedPocketed] - ballSize / 2 - 1,
                        pocketedY[selectedPocketed] - ballSize / 2 - 1,
                        ballSize, ballSize, 0, 360);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (stateFrame >= 2) {
            // hand1Image marks the ball being put back in cueMode 3; otherwise handImage is drawn
            // cueBackOffset below the cue ball.
            if (placingCue >= 1 && screenState == 1 && (cueMode == 3 || cueMode == 2 || cueMode == 0 || gameMode == 0)) {
                if (cueMode == 3) {
                    g.drawImage(hand1Image, ballX[selectedPocketed] - 1, ballY[selectedPocketed] - 3, 3);
                } else {
                    g.drawImage(handImage, ballX[15], ballY[15] + cueBackOffset, 3);
                }
                // hand slides in, then out again once the ball is placed
                if (cueBackOffset > 0 && cueSlideRemaining <= 0) {
                    // Slides in by 8, 4 and then 1 pixels until the offset is 0: 103 takes 12
                    // steps of 8 to 7, one of 4 to 3, then three of 1.
                    if (cueBackOffset - 8 >= 0) {
                        cueBackOffset -= 8;
                    } else if (cueBackOffset - 4 >= 0) {
                        cueBackOffset -= 4;
                    } else if (cueBackOffset > 0) {
                        cueBackOffset--;
                    }
                } else if (cueSlideRemaining > 0) {
                    // After confirming, cueSlideRemaining is moved into cueBackOffset in the same
                    // steps, sliding the hand off screen.
                    if (cueSlideRemaining - 8 >= 0) {
                        cueSlideRemaining -= 8;
                        cueBackOffset += 8;
                    } else if (cueSlideRemaining - 4 >= 0) {
                        cueSlideRemaining -= 4;
                        cueBackOffset += 4;
                    } else if (cueSlideRemaining > 0) {
                        cueSlideRemaining--;
                        cueBackOffset++;
                    }
                } else if (vsCpu == 1 && currentPlayer == 1) {
                    // The computer confirms its placement as soon as the hand is fully in.
                    placingCue = 2;
                    cueSlideRemaining = screenHeight - ballY[15] + 20;
                }
                // Placement ends once the hand has gone and aiming begins.
                if (cueSlideRemaining <= 0 && placingCue == 2) {
                    placingCue = 0;
                    return;
                }
            }
        } else if (stateFrame == 0) {
            // stateFrame 0 lasts 6 frames before the balls appear.
            cueSlideTimer++;
            if (cueSlideTimer > 5) {
                cueSlideTimer = 0;
                stateFrame = 1;
            }
        }
    }

    /**
     * Pocket animation rather than the cue ball: draws the pocketed ball at the pocket spot for 5
     * frames, with a shadow from the third frame on.
     */
    private void drawCueBall(Graphics g) {
        if (ballPocketedFlag == 1) {
            g.setClip(cueX - ballSize / 2, cueY - ballSize / 2, ballSize, ballSize);
            g.drawImage(ballSheet, cueX - ballSize / 2, cueY - ballSize / 2 - rowIndex[pocketBall] * ballSize, 20);
            if (pocketFrame > 1) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(shadowImage, cueX - ballSize / 2 - 1 - controller.spriteFrame * ballSize, cueY - ballSize / 2 - 1, 20);
            }
            if (pocketFrame < 4) {
                pocketFrame++;
            } else {
                pocketFrame = 0;
                ballPocketedFlag = 0;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Swings powerLevel from 0 to 68 and back in steps of 4, so a full swing takes 34 frames; fire
     * shoots at whatever value it has.
     */
    private static void updatePowerBar() {
        if (powerStarted == 1 && (vsCpu == 0 || currentPlayer == 0)) {
            if (powerLevel < 68 && powerPhase == 0) {
                powerLevel += 4;
                if (powerLevel >= 68) {
                    powerPhase = 1;
                }
            } else if (powerLevel > 0 && powerPhase == 1) {
                if (currentPlayer == 0 || vsCpu == 0) {
                    powerLevel -= 4;
                    if (powerLevel <= 0) {
                        powerPhase = 0;
                    }
                }
            }
        }
    }

    /**
     * Decides whether the game is over once balls stop. In gameMode 0 only pocketing ball 10 ends
     * it, with state 2 credited to player one and 3 to player two: after clearing your own group
     * it wins unless the cue ball also went down, earlier it loses. In gameMode 1 a fully cleared
     * table starts the put-back phase the first time and ends the game afterwards, showing the
     * menu. Returns 1 when play does not continue.
     */
    private static int updateTurnState() {
        int groupA = countOpenBalls(0);
        int groupB = countOpenBalls(1);
        if (gameMode == 0) {
            if (groupA == 0 && currentPlayer == 0) {
                if (pocketed[10] == 1) {
                    if (pocketed[15] == 0) {
                        screenState = 2;
                    } else {
                        screenState = 3;
                    }
                }
            } else if (groupB == 0 && currentPlayer == 1) {
                if (pocketed[10] == 1) {
                    if (pocketed[15] == 0) {
                        screenState = 3;
                    } else {
                        screenState = 2;
                    }
                }
            } else if (pocketed[10] == 1) {
                if (currentPlayer == 0) {
                    screenState = 3;
                } else {
                    screenState = 2;
                }
            }
        } else {
            if (groupA == 0 && groupB == 0 && pocketed[10] == 1) {
                undoSP = 0;
                if (cueMode == 2) {
                    if (currentPlayer == 0) {
                        screenState = 3;
                    } else {
                        screenState = 2;
                    }
                } else if (cueMode == 0) {
                    cueMode = 1;
                }
            }
        }

        if (gameMode == 1 && (screenState == 2 || screenState == 3)) {
            screenState = 9;
            // A finished gameMode 1 game opens the end menu and drops the undo history.
            GameStrings.menuItems = controller.lvdPool.createMenu(15);
            undoSP = 0;
        }
        if (screenState != 1) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Keeps or passes the turn after a gameMode 0 shot in which the cue ball stayed up. A legal
     * first contact keeps the turn only if the shooter's open count fell below its snapshot, and
     * play continues from where the cue ball lies; any other shot passes the turn with the cue
     * ball to be placed.
     */
    private static void chooseCueSide() {
        if (pocketed[15] == 0) {
            int target = countOpenBalls(currentPlayer);
            if (shotType == 1) {
                if (currentPlayer == 0) {
                    // A snapshot taken before groups existed counted all 15 balls, while a group
                    // counts 7, so 8 is taken off first. Example: 15 before, group set with two
                    // pocketed leaves 5 open; 15-8-5 = 2, which shows state 7.
                    if (shotEnergy[0] >= 15 && target < 7) {
                        shotEnergy[0] -= 8;
                    }
                    if (shotEnergy[0] - target > 2) {
                        screenState = 8;
                    } else if (shotEnergy[0] - target > 1) {
                        screenState = 7;
                    }
                }
                if (target >= shotEnergy[currentPlayer]) {
                    if (currentPlayer == 1) {
                        currentPlayer = 0;
                    } else {
                        currentPlayer = 1;
                        if (vsCpu == 1) {
                            turnWait = 1;
                        }
                        cueSnapped = 0;
                    }
                } else if (currentPlayer == 1) {
                    if (vsCpu == 1) {
                        turnWait = 1;
                    }
                    cueSnapped = 0;
                }
            } else {
                if (currentPlayer == 0) {
                    currentPlayer = 1;
                    if (vsCpu == 1) {
                        turnWait = 1;
                    }
                    cueSnapped = 0;
                    if (vsCpu == 1) {
                        jitterCue();
                    } else {
                        ballX[15] = cueHomeX;
                        ballY[15] = cueHomeY;
                    }
                    cueBackOffset = screenHeight - ballY[15] + 20;
                    placingCue = 1;
                } else {
                    currentPlayer = 0;
                    ballX[15] = cueHomeX;
                    ballY[15] = cueHomeY;
                    placingCue = 1;
                    cueBackOffset = screenHeight - ballY[15] + 20;
                }
            }
        }
    }

    /**
     * Computer's placement after a foul: before the first contact of the game it shifts the cue
     * ball from where it is by up to 19 pixels sideways and up to 14 down, using the clock for
     * variation; afterwards autoPlaceCue chooses a spot.
     */
    private static void jitterCue() {
        if (ballInHand == 0) {
            int sign = (int) (System.currentTimeMillis() % 2L);
            if (sign == 0) {
                sign = -1;
            }
            ballX[15] = ballX[15] + (int) (System.currentTimeMillis() % 20L) * sign;
            ballY[15] = ballY[15] + (int) (System.currentTimeMillis() % 15L);
            return;
        }
        if (ballInHand == 1) {
            autoPlaceCue();
        }
    }

    // computer player: put the cue ball behind a ball in line with a corner pocket
    private static void autoPlaceCue() {
        if (vsCpu != 1 || ballInHand != 1) {
            return;
        }
        // Picks the highest-numbered unpocketed ball the computer may play, with currentPlayer
        // forced to 1 for isOwnGroupBall; ball 0 is the fallback.
        int found = 1;
        int k = 0;
        int savedPlayer = currentPlayer;
        currentPlayer = 1;
        for (int o = 14; o >= 0; o--) {
            if (pocketed[o] == 0 && found == 1) {
                found = isOwnGroupBall(o);
                if (found == 0) {
                    k = o;
                    break;
                }
            }
        }

        currentPlayer = savedPlayer;
        // Pocket-zone corners, ballSize/2-1 inside the cushions, in order top left, top right,
        // bottom left, bottom right.
        int cornersX[] = {
            tableLeft + ballSize / 2 - 1, tableRight - ballSize / 2 + 1, tableLeft + ballSize / 2 - 1, tableRight - ballSize / 2 + 1
        };
        int cornersY[] = {
            tableTop + ballSize / 2 - 1, tableTop + ballSize / 2 - 1, tableBottom - ballSize / 2 + 1, tableBottom - ballSize / 2 + 1
        };
        // Each quarter of the table uses its own corner; a ball matching none of the tests uses 0.
        int nearestCorner = 0;
        if (ballX[k] > tableWidth / 2 && ballY[k] <= tableHeight / 2) {
            nearestCorner = 1;
        } else if (ballX[k] <= tableWidth / 2 && ballY[k] < tableHeight / 2) {
            nearestCorner = 0;
        } else if (ballX[k] > tableWidth / 2 && ballY[k] > tableHeight / 2) {
            nearestCorner = 3;
        } else if (ballX[k] <= tableWidth / 2 && ballY[k] > tableHeight / 2) {
            nearestCorner = 2;
        }
        targetX = cornersX[nearestCorner];
        targetY = cornersY[nearestCorner];
        // Mirrors the corner through the ball and traces away from the corner; the cue ball goes
        // on the tenth point, or the last if shorter. Example: ball (100,100), corner (24,24): the
        // trace heads towards (176,176).
        int bestX = 2 * ballX[k] - targetX;
        int bestY = 2 * ballY[k] - targetY;
        tracePath(ballX[k], ballY[k], bestX, bestY, 15, 1);
        if (pathLength[15] > 10) {
            ballX[15] = aimPathX[15][10];
            ballY[15] = aimPathY[15][10];
        } else {
            ballX[15] = aimPathX[15][pathLength[15]];
            ballY[15] = aimPathY[15][pathLength[15]];
        }
        pathDirty = 1;
    }

    /**
     * One game step in screenState 1. While balls rest it first settles a finished shot, then
     * drives the computer's turn; while they move it advances each ball one pixel at a time up to
     * its power, checking contact, pockets and cushions at every step, and marks the shot finished
     * once all have stopped.
     */
    private static void updateShot() {
        if (screenState == 1) {
            if (shotActive == 0) {
                if (pendingResolve == 1) {
                    int resolveState = updateTurnState();
                    if (resolveState == 0) {
                        // In gameMode 0 a scratch always passes the turn and shows banner 6; in
                        // gameMode 1 the cue ball only returns home.
                        if (pocketed[15] == 1) {
                            // cue ball pocketed: back to its home spot
                            ballX[15] = cueHomeX;
                            ballY[15] = cueHomeY;
                            pocketed[15] = 0;
                            placingCue = 1;
                            cueBackOffset = screenHeight - ballY[15] + 20;
                            if (gameMode == 0) {
                                screenState = 6;
                                if (pendingResolve == 1) {
                                    if (currentPlayer == 1) {
                                        currentPlayer = 0;
                                        pathDirty = 1;
                                    } else {
                                        currentPlayer = 1;
                                        if (vsCpu == 1) {
                                            turnWait = 1;
                                        }
                                        cueSnapped = 0;
                                        if (vsCpu == 1) {
                                            jitterCue();
                                        }
                                    }
                                }
                            }
                        } else if (pendingResolve == 1) {
                            if (gameMode == 0) {
                                chooseCueSide();
                            } else {
                                // In gameMode 1 the same player shoots again and may reposition
                                // the cue ball at once, with the hand already in place.
                                placingCue = 1;
                                cueBackOffset = 0;
                                cueSlideRemaining = 0;
                            }
                        }
                    } else {
                        // Game over in gameMode 0: variant 1 records the winner's avatar and shows
                        // result 2 or 3 once winCount reaches 7, otherwise 0 or 1; variant 0 shows
                        // 2 or 3 directly. inputLocked hides the aim and makes the menu the
                        // finished-game one.
                        if (gameMode == 0) {
                            if (variant == 1) {
                                if (screenState == 2) {
                                    controller.textRenderer.recordWin(GameStrings.playerOneAvatar);
                                    if (controller.textRenderer.winCount >= 7) {
                                        GameStrings.stage = 0;
                                        controller.showResult(2);
                                    } else {
                                        controller.showResult(0);
                                    }
                                } else if (screenState == 3) {
                                    controller.textRenderer.recordWin(GameStrings.playerTwoAvatar);
                                    if (controller.textRenderer.winCount >= 7) {
                                        GameStrings.stage = 0;
                                        controller.showResult(3);
                                    } else {
                                        controller.showResult(1);
                                    }
                                }
                            } else {
                                if (screenState == 2) {
                                    controller.showResult(2);
                                } else if (screenState == 3) {
                                    controller.showResult(3);
                                }
                                GameStrings.stage = 0;
                            }
                        }
                        inputLocked = 1;
                    }
                    // Shows the introState message once groups have been assigned: against the
                    // computer once per game for player 0, with two players once per player,
                    // tracked in playerFouls.
                    if (vsCpu == 1) {
                        if (currentPlayer == 0 && (countOpenBalls(0) < 7 || countOpenBalls(1) < 7) && introState == 0 && playerFouls[0] == 0) {
                            introState = 1;
                        }
                    } else if (vsCpu == 0 && (countOpenBalls(0) < 7 || countOpenBalls(1) < 7) && introState == 0 && playerFouls[currentPlayer] == 0) {
                        introState = 1;
                        playerFouls[currentPlayer] = 1;
                    }
                    pendingResolve = 0;
                    shotType = 0;
                }
                // computer player's turn
                if (currentPlayer == 1 && cueSnapped == 0 && aimEnabled == 1 && placingCue == 0) {
                    // Computer turn once its cue ball is placed and the view has switched: wait,
                    // decide with autoPlayShot, pick a random chargeTarget, raise power 4 per
                    // frame, then fire through beginCharge.
                    if (turnWait == 1 && scrollX >= screenWidth - tableWidth) {
                        animTick++;
                        // One thinking tick every 3 frames, paused during a pocket animation;
                        // autoPlayShot runs on the sixth tick.
                        if (animTick > 2 && pocketFrame == 0) {
                            animTick = 0;
                            if (vsCpu == 1) {
                                messageShown = 1;
                                autoAimTicks++;
                                if (autoAimTicks > 5) {
                                    autoPlayShot();
                                }
                            } else {
                                turnWait = 0;
                            }
                        }
                    } else if (turnWait == 0 && cueTimer == 0 && vsCpu == 1) {
                        // 48 plus the clock modulo 31, so 48 to 78.
                        chargeTarget = 48 + (int) (System.currentTimeMillis() % 31L);
                        cueTimer = 1;
                    } else if (turnWait == 0 && cueTimer == 1 && vsCpu == 1) {
                        if (chargeTarget > powerLevel) {
                            powerLevel += 4;
                        } else {
                            beginCharge();
                        }
                    }
                }
            } else if (shotActive == 1) {
                // Balls move from 15 down to 0, so the cue ball moves first each frame; a contact
                // ends a ball's steps for the frame after passing on energy.
                for (int ball = 15; ball >= 0; ball--) {
                    if (pocketed[ball] != 0) {
                        continue;
                    }
                    for (int step = 0; step < ballPower[ball]; step++) {
                        if (resolveCollision(ball) == 1) {
                            break;
                        }
                        // A ball stops when its path has no further point or it drops into a
                        // pocket; reaching the cushion end of its path makes reflectBall give it a
                        // new path in the same step.
                        boolean moved = (advanceAlong(ball, 1) == 1);
                        boolean potted = (tryPocket(ball) == 1);
                        if (!potted) {
                            reflectBall(ball);
                        }
                        if (!moved || potted) {
                            ballPower[ball] = 0;
                            pathPos[ball] = 0;
                            pathTravel[ball] = 0;
                            break;
                        }
                    }
                    // Speed drops by one each time the ball covers powerThresholds[power] pixels.
                    reduceBallPower(ball);
                }
                shotActive = 0;
                // The shot continues while any ball has power; resting balls have their path
                // progress cleared.
                for (int ball = 15; ball >= 0; ball--) {
                    if (ballPower[ball] > 0) {
                        shotActive = 1;
                    } else {
                        pathTravel[ball] = 0;
                        pathPos[ball] = 0;
                    }
                }
                // All balls rest: the outcome is settled on a later screenState 1 frame, and
                // pathDirty 0 asks paintScreen to rebuild the aim. In gameMode 0 a shot without a
                // legal first contact first shows banner 4, or 5 if no contact has happened all
                // game.
                if (shotActive == 0) {
                    pendingResolve = 1;
                    pathDirty = 0;
                    chargeTarget = 0;
                    powerLevel = 0;
                    powerPhase = 0;
                    if (gameMode == 0 && screenState == 1) {
                        if (shotType != 1 && ballInHand == 1) {
                            screenState = 4;
                        } else if (shotType != 1 && ballInHand == 0) {
                            screenState = 5;
                        }
                    }
                }
            }
            // Resets the curtain so any banner entered here slides in from the start.
            if (screenState != 1) {
                slideOffset = 0;
            }
        }
    }

    /**
     * Fade-in step run every frame until transitionDone: black 22 by 26 cells shrink by 2 pixels a
     * side as scrollX counts up by one per frame to 6, then transitionDone is set and scrollX
     * returns to 0 for drawHud's view switch.
     */
    private static void drawTransition(Graphics g) {
        g.setColor(0);
        for (int row = 0; row <= screenHeight / 26; row++) {
            for (int col = 0; col <= screenWidth / 22; col++) {
                g.setClip(col * 22, row * 26, 22, 26);
                g.fillRect(col * 22 + scrollX * 2, row * 26 + scrollX * 2, 22 - scrollX * 4, 26 - scrollX * 4);
            }

        }

        animTick++;
        if (animTick > 0 && scrollX < 6) {
            scrollX++;
        } else if (scrollX >= 6) {
            transitionDone = 1;
            scrollX = 0;
        } else {
            return;
        }
        animTick = 0;
    }

    /**
     * Draws the cue stick along row 17 behind the cue ball: the tip starts 3 points back and both
     * ends move back by powerLevel/3 points, up to 22 at full human power. computeBounce offsets
     * the ends about 1 pixel either side at the tip and 2 at the far end, giving a tapered stick
     * in the colours chosen by GameStrings.cueColor.
     */
    private static void drawAimGuides(Graphics g) {
        int startX = aimPathX[17][3];
        int startY = aimPathY[17][3];
        // the cue pulls back with rising power
        if (powerLevel / 3 > 0 && pathLength[17] > 3 + powerLevel / 3) {
            startX = aimPathX[17][3 + powerLevel / 3];
            startY = aimPathY[17][3 + powerLevel / 3];
        }
        if (pathLength[17] > 22) {
            ghostX = aimPathX[17][pathLength[17] + (-22 + powerLevel / 3)];
            ghostY = aimPathY[17][pathLength[17] + (-22 + powerLevel / 3)];
        }
        int[] tipLeft = computeBounce(startX, startY, ghostX, ghostY, 1);
        int[] backRight = computeBounce(ghostX, ghostY, startX, startY, -1);
        int[] tipRight = computeBounce(startX, startY, ghostX, ghostY, -1);
        int[] backLeft = computeBounce(ghostX, ghostY, startX, startY, 1);
        int[] outerTipRight = computeBounce(startX, startY, ghostX, ghostY, -2);
        computeBounce(ghostX, ghostY, startX, startY, 2);
        int[] outerTipLeft = computeBounce(startX, startY, ghostX, ghostY, 2);
        computeBounce(ghostX, ghostY, startX, startY, -2);
        g.setColor(GameStrings.cueCenterColors[GameStrings.cueColor]);
        g.drawLine(startX, startY, ghostX, ghostY);
        g.setColor(GameStrings.cueTipColors[GameStrings.cueColor]);
        g.drawLine(tipLeft[0], tipLeft[1], startX, startY);
        g.drawLine(tipRight[0], tipRight[1], startX, startY);
        g.setColor(GameStrings.cueBodyColors[GameStrings.cueColor]);
        g.drawLine(outerTipRight[0], outerTipRight[1], backLeft[0], backLeft[1]);
        g.drawLine(outerTipLeft[0], outerTipLeft[1], backRight[0], backRight[1]);
        g.drawLine(tipLeft[0], tipLeft[1], outerTipRight[0], outerTipRight[1]);
    }

    // point (k, l) moved sideways, perpendicular to the line (i, j)-(k, l)
    private static int[] computeBounce(int i, int j, int k, int l, int angle) {
        // Offsets by angle along the minor axis and along the major axis by what keeps the offset
        // at right angles to the line, in integer steps. Example: (0,0) to (10,0) with angle 2
        // gives (10,2); (0,0) to (0,10) gives (-2,10). Coinciding points return (k, l).
        int ret[] = new int[2];
        int horiz = k - i;
        int vert = l - j;
        if (absValue(vert) >= absValue(horiz)) {
            if (l < j) {
                ret[0] = angle;
            } else if (l > j) {
                ret[0] = -angle;
            }
            if (vert != 0) {
                ret[1] = -(ret[0] * horiz) / vert;
            }
        } else if (absValue(vert) <= absValue(horiz)) {
            if (k < i) {
                ret[1] = -angle;
            } else if (k > i) {
                ret[1] = angle;
            }
            if (horiz != 0) {
                ret[0] = -(ret[1] * vert) / horiz;
            }
        }
        ret[0] = k + ret[0];
        ret[1] = l + ret[1];
        return ret;
    }

    /**
     * Returns 1 for balls the computer player must not aim at and 0 for allowed ones. It filters
     * only on the computer's turn against the computer: with a group set, balls outside it are
     * barred except ball 10 once the group is cleared; before groups exist only ball 10 is barred.
     * Human turns get 0 for every ball.
     */
    private static int isOwnGroupBall(int i) {
        int ret = 0;
        if (vsCpu == 1) {
            if (currentPlayer == 1 && playerGroup[1] != 2) {
                for (int k = 0; k < 7; k++) {
                    if (ballGroups[playerGroup[1]][k] == i) {
                        ret++;
                    }
                }

                if (ret > 0) {
                    ret = 0;
                } else if (countOpenBalls(1) == 0 && i == 10) {
                    ret = 0;
                } else {
                    ret = 1;
                }
            } else if (currentPlayer == 1 && playerGroup[1] == 2 && i == 10) {
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * Orders indices by distance from ball i with an exchange sort; ball i comes first at 0, and
     * pocketed balls get 180 plus their index, placing them after every ball closer than 180
     * pixels.
     */
    private static void sortByDistance(int i) {
        int dist[] = new int[16];
        for (int v = 0; v < 16; v++) {
            if (pocketed[v] == 0) {
                dist[v] = distance(ballX[i], ballY[i], ballX[v], ballY[v]);
            } else {
                dist[v] = 180 + v;
            }
            sortedIndex[v] = v;
        }

        for (int p = 0; p < 15; p++) {
            for (int w = p + 1; w < 16; w++) {
                if (dist[p] > dist[w]) {
                    int temp = dist[p];
                    dist[p] = dist[w];
                    dist[w] = temp;
                    int sw_tmp = sortedIndex[p];
                    sortedIndex[p] = sortedIndex[w];
                    sortedIndex[w] = sw_tmp;
                }
            }
        }
    }

    /**
     * Picks the nearest ball that lies ahead of ball i on its path and within ballSize-1 of the
     * path line, taking crossProduct divided by the path length as the sideways distance and
     * skipping balls isOwnGroupBall bars. Then walks the path point by point until tryBankShot
     * reports contact, storing that point in aimIndex and the predicted paths in the struck ball's
     * row and row 16. Returns 1 on contact.
     */
    private static int findBestTarget(int x, int y, int i) {
        hitCount = 0;
        int bestTarget = i;
        for (int v = 0; v < 16; v++) {
            if (sortedIndex[v] == i || isOwnGroupBall(sortedIndex[v]) != 0
                    || absValue(crossProduct(x, y, aimPathX[i][pathLength[i]], aimPathY[i][pathLength[i]],
                    ballX[sortedIndex[v]], ballY[sortedIndex[v]]) / pathLength[i]) > ballSize - 1
                    || distance(ballX[sortedIndex[v]], ballY[sortedIndex[v]],
                    aimPathX[i][pathLength[i]], aimPathY[i][pathLength[i]]) > distance(ballX[i], ballY[i],
                    aimPathX[i][pathLength[i]], aimPathY[i][pathLength[i]])) {
                continue;
            }
            bestTarget = sortedIndex[v];
            break;
        }

        for (int k = 0; k < pathLength[i]; k++) {
            if (bestTarget != i && pocketed[bestTarget] == 0 && k >= 0 && tryBankShot(aimPathX[i][k], aimPathY[i][k], i, bestTarget, 16, k) == 1) {
                aimIndex = k;
                return 1;
            }
        }
        return 0;
    }

    // integer square root of the squared distance
    private static int distance(int x1, int y1, int x2, int y2) {
        // Counts up until the square reaches the target, giving the root rounded down: 50 gives 7,
        // 49 gives 7, 0 gives 0. The search stops near the path buffer length, so aimPathX must be
        // allocated first.
        int distance = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        int lower = 0;
        int upper = 1;
        while (lower * lower < distance && upper * upper < distance) {
            lower++;
            upper++;
            if (lower > aimPathX[0].length - 1) {
                break;
            }
        }
        if (lower * lower == distance) {
            return lower;
        } else if (upper * upper == distance) {
            return upper;
        } else {
            return ((lower + upper) / 2);
        }
    }

    /**
     * Twice the signed area of the triangle of the three points: its sign tells on which side of
     * the line through the first two the third lies, and divided by the line's length it gives
     * that point's distance from the line.
     */
    private static int crossProduct(int x1, int y1, int x2, int y2, int x3, int y3) {
        return x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2);
    }

    /**
     * -offset for a positive cross product, offset for a negative one and 0 for collinear points;
     * tryBankShot uses it to pick the side the striking ball glances to.
     */
    private static int signedAdjust(int offset, int crossProduct) {
        if (crossProduct == 0) {
            return 0;
        }
        if (crossProduct > 0) {
            return -offset;
        }
        return offset;
    }

    // ball k at (i, j) touches ball l: trace both new paths
    private static int tryBankShot(int i, int j, int k, int l, int i1, int j1) {
        // (i, j) is the tested point on ball k's path, l the ball touched, i1 the row for k's new
        // path (k during a shot, 16 for the preview), j1 k's current index. Contact needs l at
        // least as far from k's path start as (i, j) and within ballSize-1 of it. The struck ball
        // goes along the line from (i, j) through its centre; k glances 7 pixels to the side its
        // path was heading, or head-on the cue ball bounces straight back and another ball follows
        // the struck one.
        boolean touching = false;
        bounceFlag = 0;
        if (distance(i, j, aimPathX[k][0], aimPathY[k][0]) <= distance(aimPathX[k][0], aimPathY[k][0], ballX[l], ballY[l])
                && distance(i, j, ballX[l], ballY[l]) <= ballSize - 1) {
            touching = true;
        }
        if (touching) {
            int i2 = aimPathX[k][pathLength[k]];
            int j2 = aimPathY[k][pathLength[k]];
            // When k has used its whole path, its direction is continued past the end by mirroring
            // the start through it, so the side test still has a far point.
            if (pathLength[k] <= j1 && pathLength[k] > 0) {
                i2 = 2 * aimPathX[k][pathLength[k]] - aimPathX[k][0];
                j2 = 2 * aimPathY[k][pathLength[k]] - aimPathY[k][0];
            }
            int l2 = signedAdjust(7, crossProduct(i, j, ballX[l], ballY[l], i2, j2));
            int extend[] = new int[2];
            if (l2 != 0) {
                extend = computeBounce(ballX[l], ballY[l], i, j, l2);
            } else {
                if (k == 15) {
                    extend[0] = 2 * i - ballX[l];
                    extend[1] = 2 * j - ballY[l];
                } else {
                    extend[0] = ballX[l];
                    extend[1] = ballY[l];
                }
                bounceFlag = 1;
            }
            int aft[] = extendLine(i, j, ballX[l], ballY[l]);
            tracePath(ballX[l], ballY[l], aft[0], aft[1], l, 0);
            aft = extendLine(i, j, extend[0], extend[1]);
            tracePath(i, j, aft[0], aft[1], i1, 0);
            targetBall[hitCount] = l;
            hitCount++;
            return 1;
        } else {
            return 0;
        }
    }

    private static int absValue(int i) {
        if (i < 0) {
            i = -i;
        }
        return i;
    }

    // stores the points of a straight line in aimPathX/aimPathY; range 0 stops at the cushions
    private static void tracePath(int ballX1, int ballY1, int ballX2, int ballY2, int pathIdx, int range) {
        // Steps one pixel along the longer axis and scales the other, storing one point per step;
        // range 0 stops before the first point outside the cushions, range 1 ignores them and
        // takes at least 10 steps. Point 0 is then replaced by the start. Example: (50,100) to
        // (60,100) stores x 51 to 60 at indices 0 to 9, then pathLength becomes 9 and point 0
        // becomes 50.
        stepX = 0;
        stepY = 0;
        pathLength[pathIdx] = 0;
        int dxPath = ballX2 - ballX1;
        int dyPath = ballY2 - ballY1;
        int len = distance(ballX1, ballY1, ballX2, ballY2);
        // A request shorter than 3 for a ball row restarts from that ball's current centre.
        if (len < 3 && pathIdx < 16) {
            ballX1 = ballX[pathIdx];
            ballY1 = ballY[pathIdx];
            dxPath = ballX2 - ballX1;
            dyPath = ballY2 - ballY1;
        }
        if (len < 10 && range == 1) {
            len = 10;
        }
        for (int k = 0; k < len; k++) {
            if (absValue(dxPath) >= absValue(dyPath)) {
                if (dxPath != 0 && absValue(stepX + dxPath / absValue(dxPath)) <= absValue(dxPath)) {
                    stepX += dxPath / absValue(dxPath);
                    stepY = stepX * dyPath / dxPath;
                    aimPathX[pathIdx][pathLength[pathIdx]] = ballX1 + stepX;
                    aimPathY[pathIdx][pathLength[pathIdx]] = ballY1 + stepY;
                    if (range == 0 && (aimPathX[pathIdx][pathLength[pathIdx]] > tableRight || aimPathX[pathIdx][pathLength[pathIdx]] < tableLeft || aimPathY[pathIdx][pathLength[pathIdx]] > tableBottom || aimPathY[pathIdx][pathLength[pathIdx]] < tableTop)) {
                        break;
                    }
                    pathLength[pathIdx]++;
                }
            } else if (absValue(dyPath) > absValue(dxPath) && dyPath != 0 && absValue(stepY + dyPath / absValue(dyPath)) <= absValue(dyPath)) {
                stepY += dyPath / absValue(dyPath);
                stepX = stepY * dxPath / dyPath;
                aimPathY[pathIdx][pathLength[pathIdx]] = ballY1 + stepY;
                aimPathX[pathIdx][pathLength[pathIdx]] = ballX1 + stepX;
                if (range == 0 && (aimPathX[pathIdx][pathLength[pathIdx]] > tableRight || aimPathX[pathIdx][pathLength[pathIdx]] < tableLeft || aimPathY[pathIdx][pathLength[pathIdx]] > tableBottom || aimPathY[pathIdx][pathLength[pathIdx]] < tableTop)) {
                    break;
                }
                pathLength[pathIdx]++;
            }
            // Caps the index at the row's last slot, so a longer path keeps overwriting its final
            // point.
            if (pathLength[pathIdx] > aimPathX[pathIdx].length - 1) {
                pathLength[pathIdx] = aimPathX[pathIdx].length - 1;
            }
        }
        if (pathLength[pathIdx] > 0) {
            pathLength[pathIdx]--;
            aimPathX[pathIdx][0] = ballX1;
            aimPathY[pathIdx][0] = ballY1;
        }
    }

    /**
     * Drops power by one once the ball has travelled powerThresholds[power] pixels since the last
     * drop or contact, restarting the count; shots start at 13 or less and contacts pass on less,
     * so the index stays within the table.
     */
    private static void reduceBallPower(int i) {
        if (ballPower[i] > 0 && pathTravel[i] >= powerThresholds[ballPower[i]]) {
            ballPower[i]--;
            pathTravel[i] = 0;
        }
    }

    // pushes (k, l) away from (i, j) until it lies off the screen
    private static int[] extendLine(int i, int j, int k, int l) {
        // Doubles the offset of (k, l) from (i, j) each round, at most 30 rounds, until it lies 40
        // pixels beyond the screen width or table height on any side. Example: from (50,100)
        // through (51,100) the x offset goes 1, 2, 4 up to 256, ending at (306,100). Identical
        // points never move and come back unchanged.
        int extend[] = new int[2];
        for (int o2 = 0; ; o2++) {
            if (o2 >= 30 || k >= screenWidth + 40 || k <= -40 || l >= tableHeight + 40 || l <= -40) {
                break;
            }
            int temp_i = k * 2 - i;
            int temp_k = 2 * l - j;
            k = temp_i;
            l = temp_k;
        }

        extend[0] = k;
        extend[1] = l;
        return extend;
    }

    /**
     * Given a path from (iX, iY) ending at (ptX, ptY) on a cushion, returns a far point on the
     * rebound. On a side cushion the start is mirrored across the horizontal through the end,
     * flipping x; on the top or bottom it is mirrored across the vertical, flipping y. Where
     * neither test holds, as in a corner, the far point lies back towards the start. The bottom
     * test allows 4 pixels, the others 1.
     */
    private static int[] computeRailPoint(int iX, int iY, int ptX, int ptY) {
        int touchPtX = ptX;
        int touchPtY = ptY;
        int bounceX = iX;
        int bounceY = iY;
        /* side rails */
        if (ptY > tableTop + 1 && ptY < tableBottom - 1 && (ptX <= tableLeft + 1 || ptX >= tableRight - 1)) {
            bounceX = iX;
            bounceY = 2 * ptY - iY;
          /* top or bottom rail */
        } else if (ptX > tableLeft + 1 && ptX < tableRight - 1 && (ptY <= tableTop + 1 || ptY >= tableBottom - 4)) {
            bounceY = iY;
            bounceX = 2 * ptX - iX;
        }
        int[] ret1 = extendLine(touchPtX, touchPtY, bounceX, bounceY);
        int[] ret = new int[2];
        ret[0] = ret1[0];
        ret[1] = ret1[1];
        return ret;
    }

    // railPosition runs clockwise around the table border
    private static void placeCueAtRail() {
        // Clockwise from the top-left corner: top edge left to right, right edge downwards, bottom
        // edge right to left, left edge upwards. For a 176 by 320 table 100 gives (100,0), 300
        // gives (176,124), 600 gives (72,320) and 900 gives (0,92).
        int pos = railPosition;
        if (pos >= 0 && pos < tableWidth) {
            targetX = pos;
            targetY = 0;
        } else if (pos >= tableWidth && pos < tableWidth + tableHeight) {
            targetX = tableWidth;
            targetY = pos - tableWidth;
        } else if (pos >= tableWidth + tableHeight && pos < 2 * tableWidth + tableHeight) {
            targetX = 2 * tableWidth + tableHeight - pos;
            targetY = tableHeight;
        } else if (pos >= 2 * tableWidth + tableHeight && pos < 2 * (tableWidth + tableHeight)) {
            targetX = 0;
            targetY = 2 * (tableWidth + tableHeight) - pos;
        }
        aimAtRail();
    }

    /**
     * Row 17 gets the cue stick line, running from the cue ball away from the target and extended
     * off screen; row 15 gets the cue ball's path to the first cushion, and aimIndex is set to its
     * end until findBestTarget finds a contact.
     */
    private static void aimAtRail() {
        int reflX = 2 * ballX[15] - targetX;
        int reflY = 2 * ballY[15] - targetY;
        int ext2[] = extendLine(ballX[15], ballY[15], reflX, reflY);
        int ext2_x = ext2[0];
        int ext2_y = ext2[1];
        ghostX = ext2_x;
        ghostY = ext2_y;
        tracePath(ballX[15], ballY[15], ghostX, ghostY, 17, 1);
        // The stick line is cut to three quarters of the table height, 240 at 320, with ghostX,
        // ghostY at its new end.
        if (pathLength[17] > (tableHeight * 3) / 4) {
            pathLength[17] = (tableHeight * 3) / 4;
            ghostX = aimPathX[17][pathLength[17]];
            ghostY = aimPathY[17][pathLength[17]];
        }
        tracePath(ballX[15], ballY[15], targetX, targetY, 15, 0);
        aimIndex = pathLength[15];
    }

    /**
     * Applies held direction keys once per frame. In gameMode 1's put-back phase they cycle the
     * tray selection with wrap-around (cueMode 1) or move the returned ball (cueMode 3).
     * Otherwise, while aiming they move the border aim point one unit on each of the first two
     * frames and five per frame after; while placing they move the cue ball once the hand has slid
     * in.
     */
    private static void updateCueMotion() {
        int ball;
        if (cueMode != 0 && cueMode != 2 && gameMode != 0) {
            if (cueMode == 1) {
                // choose a pocketed ball to put back
                if (keyRightHeld == 1) {
                    if (selectedPocketed > 0) {
                        selectedPocketed--;
                        return;
                    }
                    selectedPocketed = pocketedCount - 1;
                    return;
                }
                if (keyLeftHeld == 1) {
                    if (selectedPocketed < pocketedCount - 1) {
                        selectedPocketed++;
                        return;
                    }
                    selectedPocketed = 0;
                    return;
                }
                return;
            }
            if (cueMode != 3 || keyRightHeld != 1 && keyLeftHeld != 1) {
                return;
            }
            ball = selectedPocketed;
        } else if (keyRightHeld == 1) {
            if (placingCue == 0) {
                if (textStep < 2) {
                    textStep++;
                    stepRailBack();
                    return;
                }
                if (textStep >= 2) {
                    jumpRailBack();
                    return;
                }
                return;
            }
            if (cueBackOffset > 0) {
                return;
            }
            ball = 15;
        } else {
            if (keyLeftHeld != 1) {
                return;
            }
            if (placingCue == 0) {
                if (textStep < 2) {
                    textStep++;
                    stepRailForward();
                    return;
                }
                if (textStep >= 2) {
                    jumpRailForward();
                    return;
                }
                return;
            }
            if (cueBackOffset > 0) {
                return;
            }
            ball = 15;
        }
        nudgeAim(ball);
    }

    /**
     * Opens the menu unless the computer is deciding: a finished gameMode 1 game gets menu 15,
     * otherwise 13 plus variant.
     */
    public static void openMenu() {
        if (turnWait == 0 && messageShown == 0) {
            if (gameMode != 0 && inputLocked != 0) {
                GameStrings.menuItems = controller.lvdPool.createMenu(15);
            } else {
                GameStrings.menuItems = controller.lvdPool.createMenu(13 + variant);
            }
            screenState = 9;
        }
    }

    /**
     * Direction keys only set held flags that updateCueMotion applies each frame, or move the menu
     * selection with wrap-around. Fire depends on state: menu choice, undo, starting power and
     * shooting, confirming placement, dismissing a banner or the intro message.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            // up / left
            case 1:
            case 5:
                if (screenState == 9) {
                    if (menuSelection > 0) {
                        menuSelection--;
                        return;
                    }
                    menuSelection = GameStrings.menuItems.length - 1;
                    return;
                }
                // Ignored while the computer waits, outside play and while the intro message
                // shows.
                if (turnWait == 0 && screenState == 1 && introState != 1) {
                    if (placingCue == 0) {
                        keyLeftHeld = 1;
                        return;
                    }
                    if (placingCue == 1) {
                        keyLeftHeld = 1;
                        pendingKey = keyCode;
                        return;
                    }
                }
                break;
            // down / right
            case 2:
            case 6:
                if (screenState == 9) {
                    if (menuSelection < GameStrings.menuItems.length - 1) {
                        menuSelection++;
                        return;
                    }
                    menuSelection = 0;
                    return;
                }
                if (turnWait == 0 && screenState == 1 && introState != 1) {
                    if (placingCue == 0) {
                        keyRightHeld = 1;
                        return;
                    }
                    if (placingCue == 1) {
                        keyRightHeld = 1;
                        pendingKey = keyCode;
                        return;
                    }
                }
                break;
            // fire
            case 8:
            case 3081:
                // Only 3081 undoes, and only in gameMode 1 while no ball moves.
                if (gameMode == 1 && screenState == 1 && undoSP > 0 && shotActive == 0 && keyCode == 3081) {
                    popUndo();
                    return;
                }
                if (screenState == 9) {
                    // Finished gameMode 1 menu: 0 restarts, 1 leaves and returns to gameMode 0, 2
                    // leaves and opens dialog 4.
                    if (gameMode != 0 && inputLocked != 0) {
                        screenState = 1;
                        if (menuSelection == 0) {
                            resetGame();
                            return;
                        }
                        if (menuSelection == 1) {
                            gameMode = 0;
                            controller.leaveGame();
                            return;
                        }
                        if (menuSelection == 2) {
                            controller.leaveGame();
                            controller.screenMode = 2;
                            controller.showDialog(4, 0, 44, GameStrings.texts[37], GameStrings.texts[40], GameStrings.texts[41]);
                            return;
                        }
                        break;
                    }
                    // In-game menu indices depend on variant: with variant 0, 0 resumes, 1
                    // restarts, 2 leaves and 3 leaves with dialog 4; with variant 1 there is no
                    // restart, so leaving is 1 and the dialog 2.
                    if (menuSelection == 0) {
                        screenState = 1;
                        return;
                    }
                    if (menuSelection == 2 - variant) {
                        controller.leaveGame();
                        gameMode = 0;
                        screenState = 1;
                        return;
                    }
                    if (menuSelection == 1 && variant == 0) {
                        resetGame();
                        return;
                    }
                    if (menuSelection == 3 - variant) {
                        controller.leaveGame();
                        screenState = 1;
                        controller.screenMode = 2;
                        controller.showDialog(4, 0, 44, GameStrings.texts[37], GameStrings.texts[40], GameStrings.texts[41]);
                        return;
                    }
                    break;
                }
                if (introState != 1 && keyCode != 3081) {
                    // While aiming, the first fire starts the power swing and the second shoots if
                    // power is above 0.
                    if (placingCue == 0 && screenState == 1 && turnWait == 0) {
                        if (powerStarted == 1 && (vsCpu == 0 || currentPlayer == 0) && aimEnabled == 1 && screenState == 1 && powerLevel > 0) {
                            beginShot();
                            return;
                        }
                        if (powerStarted == 0 && (vsCpu == 0 || currentPlayer == 0) && aimEnabled == 1 && screenState == 1) {
                            powerStarted = 1;
                            return;
                        }
                        break;
                    }
                    if (placingCue == 1 && screenState == 1 && turnWait == 0 && mobileBallMax == 16) {
                        if (cueMode != 0 && cueMode != 2 && gameMode != 0) {
                            if (cueMode == 1) {
                                // put the selected pocketed ball back on the table, closing its
                                // tray slot with the sprite positions and freeing its owned slot
                                int slot = selectedPocketed;
                                pocketed[pocketedIds[slot]] = 0;
                                cueMode = 3;
                                ballX[pocketedIds[slot]] = tableWidth / 2;
                                ballY[pocketedIds[slot]] = tableHeight / 2;
                                pocketedCount--;
                                cueBackOffset = 0;
                                selectedPocketed = pocketedIds[slot];
                                for (int x = slot; x < pocketedCount; x++) {
                                    pocketedIds[x] = pocketedIds[x + 1];
                                    pocketedX[x] = pocketedX[x + 1];
                                    pocketedY[x] = pocketedY[x + 1];
                                }
                                for (int x = 0; x < 7; x++) {
                                    if (ownedBalls[0][x] == selectedPocketed) {
                                        ownedBalls[0][x] = -1;
                                    }
                                    if (ownedBalls[1][x] == selectedPocketed) {
                                        ownedBalls[1][x] = -1;
                                    }
                                }
                                return;
                            }
                            // A second fire ends the put-back; the next cleared table then ends
                            // the game.
                            if (cueMode == 3) {
                                cueMode = 2;
                                cueBackOffset = 0;
                                return;
                            }
                            break;
                        }
                        // Confirms the cue ball spot and starts the hand sliding away, by the
                        // distance to 20 pixels below the screen.
                        placingCue = 2;
                        animTick = 0;
                        pathDirty = 0;
                        cueSlideRemaining = screenHeight - ballY[15] + 20;
                        return;
                    }
                    // Fire dismisses banners 4 to 8; after banner 5 the cue ball goes back to its
                    // spot to be placed again.
                    if (screenState != 4 && screenState != 5 && screenState != 6 && screenState != 7 && screenState != 8) {
                        break;
                    }
                    if (screenState == 5) {
                        ballX[15] = cueHomeX;
                        ballY[15] = cueHomeY;
                        placingCue = 1;
                        cueBackOffset = screenHeight - ballY[15] + 20;
                    }
                    screenState = 1;
                    return;
                }
                // Against the computer, or once both players have seen it, the message stays done
                // (2); otherwise introState returns to 0 so the other player's message can still
                // appear.
                if (introState == 1 && keyCode != 3081) {
                    if (playerFouls[0] != 0 && playerFouls[1] != 0 || vsCpu != 0) {
                        introState = 2;
                    } else {
                        introState = 0;
                    }
                }
                break;

            // menu
            case 3082:
                openMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Maps the raw key through the controller and clears both held flags when a direction key is
     * released; textStep is cleared on every release, restarting the aim acceleration.
     */
    public static void keyReleased(int keyCode) {
        textStep = 0;
        switch (controller.mapKey(keyCode)) {
            case 1:
            case 2:
            case 5:
            case 6:
                keyRightHeld = 0;
                keyLeftHeld = 0;
                textStep = 0;
                break;

            default:
                break;
        }
    }
}

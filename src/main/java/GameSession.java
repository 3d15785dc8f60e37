/*
 * Runs one pool game on a scaled pixel table. It loads the table and ball art and racks sixteen
 * balls: index 15 is the cue ball, and index 10 belongs to neither group. Each frame, paint draws
 * the HUD, balls and overlays, and while screenState is 1 it also handles input, the computer
 * opponent and ball motion through updateShot. Prediction and motion share the pathX/pathY rows:
 * tracePath fills a row with pixel steps, tryBounce and reflectPoint chain rows at contacts and
 * rail bounces, and advanceBall walks a ball along its row. Nearly all state is static and shared,
 * so layout must run before any tracing and resetGame before play.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only the intro counters and the undo stack are instance fields. Everything else is static, so a
 * second instance would share and overwrite the table state and replace game.
 */
public final class GameSession {

	/**
	 * Assigned by the constructor and read by the static methods for the host, the renderer and
	 * shared images. It stays null until a session is constructed.
	 */
	public static GameCanvas game;
	public static Image ballSheet;
	public static Image ballImage;
	public static Image powerImage;
	public static Image shadowImage;
	public static Image clothImage;
	public static Image niceImage;
	public static Image superImage;
	public static Image vsImage;
	public static Image handImage;
	public static Image handPointerImage;
	/**
	 * drawHud picks index 1 minus the player's group number, or 2 once that player's remaining
	 * count reaches zero.
	 */
	public static Image[] playerBallImages;
	public static Image triangleImage;
	public static Image[] cueImages;
	/**
	 * These base design sizes are replaced in the constructor, while scaleX and scaleY keep
	 * dividing by the fixed 176 and 208.
	 */
	public static int screenHeight = 208;
	public static int screenWidth = 176;
	public static int fadeDone = 0;
	/**
	 * Holds the ball found by the last successful tryBounce, and hitCount says whether it is
	 * valid. One slot is enough because findTarget and checkCollision reset hitCount and both stop
	 * at their first contact.
	 */
	public static int[] hitBall = new int[1];
	/**
	 * Each row is a trace of integer pixel points. Rows 0-15 are ball paths, row 16 is the cue
	 * ball's predicted course after contact or a rail bounce, and row 17 is the aiming stick.
	 * pathLength holds the index of each row's last point.
	 */
	public static int[][] pathX;
	public static int[][] pathY;
	public static int tableWidth = 113;
	public static int tableHeight = 208;
	public static int matchStarted = 0;
	/**
	 * Set to 1 when updateShot ends a game. It then hides the aim line and guide and makes
	 * openMenu and onKey use the practice end-of-game menu.
	 */
	public static int gameOver = 0;
	public static int[] sortOrder = new int[16];
	/**
	 * A value of 0 asks paintFrame to re-sort the balls and recompute the cue line and aim on the
	 * next still frame. paintFrame sets it back to 1 once done.
	 */
	public static int layoutDirty = 1;
	public static int pressCount = 0;
	public static int hitCount = 0;
	/**
	 * Tracks the current shot: 0 means nothing has happened yet, 3 means a path reached a rail
	 * before any contact, and 1 or 2 come from classifyHit at the first ball contact. switchTurn
	 * keeps the turn only on 1.
	 */
	public static int foulState = 0;
	/**
	 * This is the point on row 15 where the cue ball first touches an object ball. The aim line
	 * and ghost ball are drawn there.
	 */
	public static int cutIndex = 0;
	public static int[] pocketed = new int[16];
	public static int targetX = 0;
	public static int targetY = 0;
	public static int[] pathStep = new int[18];
	/**
	 * Gives the row of each ball in ballSheet, in 7-pixel cells; ball i uses row i.
	 */
	public static int[] frameIndex = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8,
			9, 10, 11, 12, 13, 14, 15 };
	/**
	 * The first fire press sets charging to 1, and the second fire press with power above 0
	 * shoots.
	 */
	public static int charging = 0;
	/**
	 * Oscillates between 0 and 68 in steps of 4 while charging. shoot converts it into
	 * ballPower[15].
	 */
	public static int power = 0;
	public static int[] ballX = new int[16];
	public static int[] ballY = new int[16];
	public static int aimX;
	public static int aimY;
	public static int ballsMoving = 0;
	public static int powerDir = 0;
	/**
	 * Set to 1 while the computer side is choosing a shot. It blocks aim keys, the menu and firing
	 * until autoAim clears it.
	 */
	public static int inputLocked = 0;
	public static int vsComputer = 1;
	public static int showThinking = 0;
	/**
	 * 0 is the intro panel, 1 is play, 2 and 3 mean game over with player 0 or player 1 winning, 4
	 * to 6 are curtain banners, 7 and 8 are the nice and super images, and 9 is the menu.
	 */
	public static int screenState = 0;
	/**
	 * Becomes 1 when the predicted cue path touches no ball and ends inside a pocket zone. The
	 * ghost line and ghost ball are then not drawn.
	 */
	public static int cueWillPocket = 0;
	/**
	 * While this is 1, drawPottedFlash shows flashBall at flashX and flashY for five frames.
	 */
	public static int flashActive = 0;
	public static int flashX = 11;
	public static int flashY = 11;
	public static int flashFrame = 0;
	public static int flashBall = 0;
	/**
	 * tryBounce sets this when the contact is dead-straight (zero cross product). checkCollision
	 * then leaves the striking ball at most 2 power.
	 */
	public static int straightHit = 0;
	public static int menuIndex = 0;
	/**
	 * Each player's value is the group row of pocketGroups they own, or 2 while groups are
	 * undecided. pocketBall decides both players on the first group ball pocketed.
	 */
	public static int[] playerGroup = new int[] { 2, 2 };// handOfPlayer
	public static final int[][] pocketGroups = new int[][] { { 1, 2, 4, 5,
			7, 11, 12 }, { 0, 3, 6, 8, 9, 13, 14 } };// pocketedGroup
	/**
	 * Rows are indexed by group, not by player. They fill left to right with pocketed ball
	 * numbers, and countRemaining counts the -1 slots.
	 */
	public static int[][] pocketTaken = new int[][] {
			{ -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1, -1 } };// pocketedByPlayer
	/**
	 * Each frame a ball moves about half this many path points. The value drops by 2 whenever
	 * distanceMoved reaches pushThresholds at the current power.
	 */
	public static int[] ballPower = new int[16];// pushStrength
	/**
	 * tracePath with limit 0 stops when a point leaves these rails, and inPocketZone measures
	 * pockets from them.
	 */
	public static int railTop = 12;
	public static int railBottom = 196;
	public static int railLeft = 12;
	public static int railRight = 100;
	/**
	 * A position on the perimeter of a tableWidth by tableHeight rectangle, from 0 up to
	 * 2*(tableWidth+tableHeight)-1. updateCueLine turns it into the aim point.
	 */
	public static int aimIndex = tableWidth / 2;
	/**
	 * This counter is shared by the fade, the title hold, the placement-zone blink (wrapping after
	 * 53) and the computer's think delay. Only one of these runs at a time.
	 */
	public static int frameTimer = 0;
	/**
	 * Shared by two uses. drawFadeOut counts it up to 6 and then zeroes it, and drawHud later
	 * moves it by screenWidth-tableWidth as a one-frame gate when the turn changes sides.
	 */
	public static int scrollX = 0;
	public static int slideX = 0;
	public static int upPressed = 0;
	public static int downPressed = 0;
	public static int currentPlayer = 0;
	/**
	 * Set to 1 once the computer has a shot armed, so updateShot does not start another.
	 * switchTurn clears it when the computer's turn begins again.
	 */
	public static int pullArmed = 0;
	public static int pullStarted = 0;
	public static int stepX = 0;
	/**
	 * 0 means the group hint has not been shown, 1 means it is showing, and 2 means it will not
	 * show again. While it is 1, paintFrame draws only the hint and skips all play logic.
	 */
	public static int popupShown = 0;
	public static int[] hintSeen = new int[] { 0, 0 };
	/**
	 * Holds each player's countRemaining just before the shot. switchTurn compares it against the
	 * new count to see whether anything was pocketed.
	 */
	public static int[] pocketsLeft = new int[] { 0, 0 };// remainingBallGoal
	/**
	 * Set to 1 when every ball has stopped. The next play frame with the cue not in hand then runs
	 * the game-end and turn checks once.
	 */
	public static int pendingCheck = 0;
	public static int canMove = 0;
	public static int[] pathLength = new int[18];
	public static int[] distanceMoved = new int[18];
	/**
	 * 1 while placing the cue ball by hand, 2 while the hand slides away, and 0 while aiming and
	 * shooting.
	 */
	public static int cueInHand = 1;
	public static int lastKey = 0;
	public static int breakDone = 0;
	/**
	 * Indexed by ballPower, this is how many path steps a ball travels before losing 2 power. For
	 * example, power 7 loses 2 after 38 steps, then power 5 after 34, power 3 after 30, and power
	 * 1 after 8.
	 */
	public static final int[] pushThresholds = new int[] { 0, 8, 22, 30,
			32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 52, 56, 58 };
	public static int stepY = 0;
	/**
	 * A random power target from 48 to 78 for the computer. Power rises by 4 per frame until it
	 * reaches this target, then shootSoft fires.
	 */
	public static int powerTarget = 0;
	/**
	 * These hold the potted-ball display list: the ball number and its current sprite position as
	 * it slides into the bucket.
	 */
	public static int[] pottedBall = new int[15];
	public static int pottedCount = 0;
	public static int[] pottedX = new int[15];
	public static int[] pottedY = new int[15];
	/**
	 * Top-left of the rack. layout sets marginX to tableWidth/2 - 15, so the rack's middle, at
	 * +15, sits on the table centre; with the default width that is 113/2-15 = 41.
	 */
	public int marginX = 41;
	public int marginY = 34;
	public static int undoDepth = 0;
	/**
	 * Up to 100 practice snapshots of 70 ints each, with the layout written by pushUndo.
	 */
	public int[][] undoStack;// gameSnapshots
	/**
	 * Curtain progress from 0 to screenWidth. updateShot zeroes it whenever play leaves
	 * screenState 1, so each banner slides in afresh.
	 */
	public static int slideOffset = 0;
	public int animTick;
	/**
	 * shownBalls, stage and stageTick drive the HUD reveal: boxes appear first, then portraits and
	 * names, every 7 frames.
	 */
	public int shownBalls;
	public int stage;
	public int stageTick;
	public int powerBarX;
	public int powerBarMax;
	/**
	 * 0 means waiting, 1 means the rack is drawn and the HUD reveal is running, and 2 means the
	 * cue ball and the hand are shown and play can start.
	 */
	public int introStage;
	/**
	 * The drawing loops stop before this count, so 15 hides the cue ball. onKey only accepts cue
	 * placement once it is 16.
	 */
	public int ballCount;
	/**
	 * The spin column (0-3) used in ballSheet for each ball. It advances faster as ballPower
	 * rises.
	 */
	public int[] ballSpin;// ballSpinPhase
	public static int[] ballFrame = new int[16];
	/**
	 * A potted ball starts at bucketX and bucketY, slides right to bucketMinX, moves diagonally
	 * while between bucketMinX and bucketMaxX, then drops onto the stack.
	 */
	public static int bucketX = 115;
	public static int bucketY = 101;
	public static int bucketMinX = 145;
	public static int bucketMaxX = 154;
	/**
	 * In putBackMode 1 this is an index into the potted list. After the put-back fire press it holds
	 * a ball number.
	 */
	public static int selectedIndex = 0;
	/**
	 * The vertical offset of the hand below the cue ball, which slides down to 0. handReturn is the
	 * distance still to slide the hand back out.
	 */
	public static int handOffset = 100;
	public static int handReturn = 0;
	/**
	 * Used in practice put-back: 0 is normal play, 1 is choosing a potted ball, 3 is moving the
	 * returned ball, and 2 means that placement is finished.
	 */
	public static int putBackMode = 0;
	public static int cueStartX = 0;
	public static int cueStartY = 0;
	public static int thinkTicks = 0;
	/**
	 * Set to 1 to shift the menu item indices by one and to record wins through
	 * game.renderer.recordWinner at game end.
	 */
	public static int tournamentMatch = 0;
	public static int practiceMode = 0;

	/**
	 * Loads the art and prepares the per-instance state. layout must still be called before
	 * anything traces paths.
	 */
	public GameSession(GameCanvas gameInstance) {
		undoStack = new int[100][70];
		animTick = 0;
		shownBalls = 0;
		stage = 0;
		stageTick = 0;
		powerBarX = 128;
		powerBarMax = 100;
		introStage = 0;
		ballCount = 15;
		ballSpin = new int[16];
		game = gameInstance;
		// The screen size comes from GameSettings.screenWidth and GameSettings.screenHeight. Every
		// later scaling divides these by the 176 by 208 base.
		screenWidth = GameSettings.screenWidth;
		screenHeight = GameSettings.screenHeight;
		// An IOException stops loading at the failing image. Images after it stay null, and the
		// exception is only printed.
		try {	
			cueImages = new Image[2];
			for (int i = 0; i < cueImages.length; i++) {
				// Both cue images are scaled to the full screen width and 4 pixels high, because
				// drawCurtain slides each one across the whole width.
				cueImages[i] = GameCanvas.scaleImage(
						Image.createImage("/game/cue" + (i + 1) + ".png"),
						screenWidth, 4);
			}
			playerBallImages = new Image[3];
			playerBallImages[0] = Image.createImage("/game/Playerball_01.png");
			playerBallImages[1] = Image.createImage("/game/Playerball_02.png");
			playerBallImages[2] = Image.createImage("/game/Playerball_03.png");
			ballImage = Image.createImage("/game/ball.png");
			ballSheet = Image.createImage("/game/balls.png");
			// Scaled by the same ratios as scaleX and scaleY so the bar matches powerBarMax.
			powerImage = GameCanvas.scaleImage(
					Image.createImage("/game/power.png"),
					3 * screenWidth / 176, 100 * screenHeight / 208);
			shadowImage = Image.createImage("/game/shadow.png");
			niceImage = Image.createImage("/game/nice.png");
			superImage = Image.createImage("/game/super.png");
			vsImage = Image.createImage("/game/vs.png");
			handImage = Image.createImage("/game/hand.png");
			handPointerImage = Image.createImage("/game/hand1.png");
			triangleImage = Image.createImage("/game/triangle.png");
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	/**
	 * Rescales every table coordinate from the 176 by 208 base. resetGame reads marginX and
	 * cueStartY, and tracing writes into pathX, so this must run first.
	 */
	public final void layout() {
		if (clothImage == null) {
			clothImage = game.loadImage("/game/brdmask.png", 1);
		}
		railTop = scaleY(12);
		railBottom = scaleY(196);
		railLeft = scaleX(12);
		railRight = scaleX(100);
		tableWidth = scaleX(113);
		tableHeight = scaleY(208);
		// Rows are as long as the larger screen side plus 15 so that one trace across the screen
		// fits. tracePath clamps to this length and distance() caps its search by it.
		if (screenHeight > screenWidth) {
			pathX = new int[18][screenHeight + 15];
			pathY = new int[18][screenHeight + 15];
		} else {
			pathX = new int[18][screenWidth + 15];
			pathY = new int[18][screenWidth + 15];
		}
		marginX = tableWidth / 2 - 15;
		marginY = scaleY(34);
		cueStartX = tableWidth / 2;
		// With the base 208 height this gives 155, the top of the hand-placement zone before the
		// first contact.
		cueStartY = screenHeight - scaleY(53);
		powerBarX = scaleX(128);
		powerBarMax = scaleY(100);
		bucketX = scaleX(115);
		bucketY = scaleY(101);
		bucketMinX = scaleX(145);
		bucketMaxX = scaleX(154);
		matchStarted = 1;
		gameOver = 0;
	}

	/**
	 * Uses integer arithmetic, so results truncate: with a 240-wide screen, scaleX(12) is
	 * 2880/176, which becomes 16.
	 */
	private static int scaleX(int v) {
		return v * screenWidth / 176;
	}

	private static int scaleY(int v) {
		return v * screenHeight / 208;
	}

	/**
	 * The slots are: 0-15 x, 16-31 y, 32-47 pocketed, 48 pottedCount, 49-50 playerGroup, 51-64 both
	 * pocketTaken rows, 65 aimIndex and 66 breakDone. Pushes stop at depth 99.
	 */
	private void pushUndo() {
		if (undoDepth < 99) {
			for (int i = 0; i < 16; i++) {
				undoStack[undoDepth][i] = ballX[i];
				undoStack[undoDepth][16 + i] = ballY[i];
				undoStack[undoDepth][32 + i] = pocketed[i];
			}
			undoStack[undoDepth][48] = pottedCount;
			undoStack[undoDepth][49] = playerGroup[0];
			undoStack[undoDepth][50] = playerGroup[1];
			for (int j = 0; j < 7; j++) {
				undoStack[undoDepth][51 + j] = pocketTaken[0][j];
				undoStack[undoDepth][58 + j] = pocketTaken[1][j];
			}
			undoStack[undoDepth][65] = aimIndex;
			undoStack[undoDepth][66] = breakDone;
			undoDepth++;
		}
	}

	private void popUndo() {
		if (undoDepth > 0) {
			undoDepth--;
			for (int i = 0; i < 16; i++) {
				ballX[i] = undoStack[undoDepth][i];
				ballY[i] = undoStack[undoDepth][16 + i];
				pocketed[i] = undoStack[undoDepth][32 + i];
			}
			pottedCount = undoStack[undoDepth][48];
			playerGroup[0] = undoStack[undoDepth][49];
			playerGroup[1] = undoStack[undoDepth][50];
			for (int j = 0; j < 7; j++) {
				pocketTaken[0][j] = undoStack[undoDepth][51 + j];
				pocketTaken[1][j] = undoStack[undoDepth][58 + j];
			}
			aimIndex = undoStack[undoDepth][65];
			breakDone = undoStack[undoDepth][66];
			// Ball positions have changed, so the nearest-ball order, the cue line and the
			// predicted contact must be rebuilt before the next aim draw.
			sortByDistance(15);
			updateCueLine();
			updateAim();
			layoutDirty = 1;
		}
	}

	/**
	 * Re-racks the balls and clears every rule and animation flag, reading marginX, marginY and
	 * cueStartY from layout.
	 */
	public final void resetGame() {
		undoDepth = 0;
		undoDepth = 0;
		gameOver = 0;
		fadeDone = 0;
		layoutDirty = 1;
		pressCount = 0;
		hitCount = 0;
		foulState = 0;
		pottedCount = 0;
		for (int i = 0; i < 16; i++) {
			pocketed[i] = 0;
			ballPower[i] = 0;
			distanceMoved[i] = 0;
			pathStep[i] = 0;
			pathLength[i] = 0;
		}
		charging = 0;
		power = 0;
		// The rows are 7 pixels apart, the sprite cell size, with 5, 4, 3, 2 and 1 balls. Ball 14
		// is the apex nearest the cue, at marginX+15 and marginY+28.
		ballX[0] = marginX;
		ballX[1] = marginX + 7;
		ballX[2] = marginX + 14;
		ballX[3] = marginX + 21;
		ballX[4] = marginX + 28;
		ballX[5] = marginX + 4;
		ballX[6] = marginX + 11;
		ballX[7] = marginX + 18;
		ballX[8] = marginX + 25;
		ballX[9] = marginX + 7;
		ballX[10] = marginX + 14;
		ballX[11] = marginX + 21;
		ballX[12] = marginX + 11;
		ballX[13] = marginX + 18;
		ballX[14] = marginX + 15;
		// marginX+15 equals tableWidth/2, which is cueStartX, so the cue ball starts centred on
		// the placement line.
		ballX[15] = marginX + 15;
		ballY[0] = marginY;
		ballY[1] = marginY;
		ballY[2] = marginY;
		ballY[3] = marginY;
		ballY[4] = marginY;
		ballY[5] = marginY + 7;
		ballY[6] = marginY + 7;
		ballY[7] = marginY + 7;
		ballY[8] = marginY + 7;
		ballY[9] = marginY + 14;
		ballY[10] = marginY + 14;
		ballY[11] = marginY + 14;
		ballY[12] = marginY + 21;
		ballY[13] = marginY + 21;
		ballY[14] = marginY + 28;
		ballsMoving = 0;
		powerDir = 0;
		inputLocked = 0;
		screenState = 0;
		cueWillPocket = 0;
		flashActive = 0;
		flashFrame = 0;
		straightHit = 0;
		playerGroup[0] = 2;
		playerGroup[1] = 2;
		for (int j = 0; j < 7; j++) {
			pocketTaken[0][j] = -1;
			pocketTaken[1][j] = -1;
		}
		aimIndex = tableWidth / 2;
		frameTimer = 0;
		scrollX = 0;
		slideX = 0;
		currentPlayer = 0;
		pullArmed = 0;
		pullStarted = 0;
		popupShown = 0;
		hintSeen[0] = 0;
		hintSeen[1] = 0;
		pendingCheck = 0;
		canMove = 0;
		ballY[15] = cueStartY;
		cueInHand = 1;
		// Starts the hand just below the screen bottom. With a 208 height and cueStartY 155 the
		// offset is 73, and drawBalls slides it up by 8, 4 or 1 per frame.
		handOffset = screenHeight - ballY[15] + 20;
		lastKey = 0;
		breakDone = 0;
		powerTarget = 0;
		currentPlayer = 0;
		showThinking = 0;
		matchStarted = 1;
		shownBalls = 0;
		stage = 0;
		stageTick = 0;
		putBackMode = 0;
		// Practice skips the intro reveal: introStage 2 and ballCount 16 show the cue at once, and
		// popupShown 2 suppresses the group hint.
		if (practiceMode == 0) {
			introStage = 0;
			ballCount = 15;
		} else {
			GameSettings.gameLoaded = 0;
			popupShown = 2;
			introStage = 2;
			ballCount = 16;
			game.host.initText(GameSettings.texts[66], screenWidth - 40);
		}
		selectedIndex = 0;
	}

	public final void paint(Graphics g) {
		paintFrame(g);
	}

	/**
	 * Draws the layers in a fixed order (table and HUD, balls, pocket flash, then one overlay).
	 * Only screenState 1 runs game logic, so rules pause while any banner or menu is up.
	 */
	private void paintFrame(Graphics g) {
		drawHud(g);
		drawBalls(g);
		drawPottedFlash(g);
		if (popupShown == 1) {
			drawGroupHint(g);
		} else if (screenState == 0) {
			drawTitleScreen(g);
		} else if (screenState == 4) {
			drawTurnBanner(g);
		} else if (screenState == 5) {
			drawFoulText(g);
		} else if (screenState == 6) {
			drawCuePottedText(g);
		} else if (screenState == 7) {
			drawNiceImage(g);
		} else if (screenState == 8) {
			drawSuperImage(g);
		} else if (screenState == 9) {
			drawMenu(g);
		} else if (screenState == 1) {
			// Aim keys and the power swing only run for a human turn while balls are still.
			if ((vsComputer == 0 || currentPlayer == 0)
					&& ballsMoving == 0) {
				handleHeldKeys();
				updatePowerMeter();
			}
			if (ballsMoving == 0 && canMove == 1
					&& inputLocked == 0 && cueInHand == 0) {
				// Human turns recompute the prediction here. On the computer's turn the flag is
				// only cleared, because autoAim does its own recomputation.
				if (layoutDirty == 0
						&& (currentPlayer == 0 || vsComputer == 0)) {
					sortByDistance(15);
					updateCueLine();
					updateAim();
					layoutDirty = 1;
				} else if (layoutDirty == 0) {
					layoutDirty = 1;
				}
				if (game.aimHidden == 0
						&& (vsComputer == 0 || currentPlayer == 0)
						&& gameOver == 0) {
					drawAimLine(g);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				if (gameOver == 0) {
					drawCue(g);
				}
			}
			// Shot and turn logic run only after the hand has left, so pendingCheck waits while
			// the cue is being placed.
			if (cueInHand == 0) {
				updateShot();
			}
			if (showThinking == 1) {
				g.setClip(0, 0, screenWidth, screenHeight);
				// The box is sized to texts[42] plus 8 pixels of padding.
				Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g.setFont(f);
				g.setColor(16711935);
				g.fillRect(2, screenHeight - 21,
						f.stringWidth(GameSettings.texts[42]) + 8,
						f.getHeight() + 2);
				g.setColor(16777215);
				g.drawString(GameSettings.texts[42], 4, screenHeight - 20, 0);
			}
		}
		if (fadeDone == 0) {
			drawFadeOut(g);
		}
		
	}

	/**
	 * Before groups are assigned it counts every unpocketed ball from 0 to 14, including 10. After
	 * assignment it counts the empty slots in that player's group row, for example 7 minus 3
	 * pocketed gives 4.
	 */
	private static int countRemaining(int player) {
		int cnt = 0;
		if (playerGroup[player] == 2) {
			for (int j = 0; j < 15; j++) {
				if (pocketed[j] == 0) {
					cnt++;
				}
			}
		} else {
			for (int j = 0; j < 7; j++) {
				if (pocketTaken[playerGroup[player]][j] == -1) {
					cnt++;
				}
			}
		}
		return cnt;
	}

	/**
	 * Converts the swing into cue power: power 32 gives 32*3/16+1 = 7, and the 68 maximum gives
	 * 13. The pre-shot counts are saved for switchTurn.
	 */
	private void shoot() {
		if (practiceMode == 1 && screenState == 1) {
			pushUndo();
		}
		ballFrame = new int[16];
		ballPower[15] = power * 3 / 16 + 1;
		pocketsLeft[0] = countRemaining(0);
		pocketsLeft[1] = countRemaining(1);
		ballsMoving = 1;
		charging = 0;
		canMove = 0;
	}

	/**
	 * The computer's shot. It uses 5/32 of power with no +1, for example 52 gives 8, pushes no
	 * undo, and sets pullArmed so that updateShot waits for the turn to change.
	 */
	private static void shootSoft() {
		ballFrame = new int[16];
		ballPower[15] = power * 5 / 32;
		pocketsLeft[1] = countRemaining(1);
		pocketsLeft[0] = countRemaining(0);
		pullArmed = 1;
		pullStarted = 0;
		ballsMoving = 1;
		canMove = 0;
	}

	/**
	 * Lowers aimIndex by 1 and wraps from 0 to the last perimeter index, which is 641 with the
	 * default 113 by 208 table.
	 */
	private static void aimCounterClockwise() {
		aimIndex = (aimIndex > 0 ? aimIndex : 2 * (tableWidth + tableHeight)) - 1;
		updateCueLine();
		updateAim();
	}

	/**
	 * Lowers aimIndex by 5. At 8 or below it restarts from the perimeter end, so 6 becomes 637 on
	 * the default table.
	 */
	private static void aimClockwiseFast() {
		aimIndex = (aimIndex > 8 ? aimIndex : 2 * (tableWidth + tableHeight)) - 5;
		updateCueLine();
		updateAim();
	}

	/**
	 * Raises aimIndex by 1 and wraps from the last perimeter index back to 0.
	 */
	private static void aimClockwise() {
		aimIndex = aimIndex < 2 * (tableWidth + tableHeight) - 1 ? aimIndex + 1
				: 0;
		updateCueLine();
		updateAim();
	}

	/**
	 * Raises aimIndex by 5, and from within 6 of the end jumps straight to 0, so 640 becomes 0.
	 */
	private static void aimCounterClockwiseFast() {
		aimIndex = aimIndex < 2 * (tableWidth + tableHeight) - 6 ? aimIndex + 5
				: 0;
		updateCueLine();
		updateAim();
	}

	/**
	 * Moves only if all count steps fit inside the row. It returns 0 at the end of the path so the
	 * caller can bounce or stop the ball.
	 */
	private static int advanceBall(int i, int count) {
		if (pathStep[i] < pathLength[i]
				&& pathStep[i] + count <= pathLength[i]) {
			pathStep[i] += count;
			distanceMoved[i] += count;
			ballX[i] = pathX[i][pathStep[i]];
			ballY[i] = pathY[i][pathStep[i]];
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Returns 2 for ball 10 while the shooter still has balls left, or for a ball from the
	 * opponent's group. Everything else returns 1, including any ball before groups are assigned.
	 */
	private static int classifyHit(int ballNum) {
		int remaining = countRemaining(currentPlayer);
		int code = 1;
		if (ballNum == 10 && remaining > 0) {
			code = 2;
		} else if (playerGroup[currentPlayer] != 2) {
			int other = currentPlayer == 0 ? 1 : 0;
			for (int k = 0; k < 7; k++) {
				if (pocketGroups[playerGroup[other]][k] == ballNum) {
					return 2;
				}
			}
		}
		return code;
	}

	/**
	 * Checks every other unpocketed ball against a moving ball that has left its first path point.
	 * On the first contact within 6 pixels, tryBounce retraces both rows and the power is shared
	 * out.
	 */
	private static int checkCollision(int ball) {
		int collisionIdx = 0;
		hitCount = 0;
		for (int i = 15; i >= 0; i--) {
			if (ballPower[ball] <= 0 || pocketed[i] != 0) {
				continue;
			}
			if (i == ball || pathStep[ball] <= 0) {
				continue;
			}
			if (distance(ballX[ball], ballY[ball], ballX[i], ballY[i]) <= 6) {
				collisionIdx = tryBounce(ballX[ball], ballY[ball], ball, i,
						ball, pathStep[ball]);
				if (collisionIdx == 1) {
					if (practiceMode == 0
							&& (foulState == 0 || foulState == 3)) {
						// Only the first contact of a shot is classified, and only once breakDone
						// is 1. On the break, or after a rail (state 3), the contact counts as 1.
						foulState = breakDone == 1 && foulState == 0 ? classifyHit(hitBall[0])
								: 1;
					}
					if (breakDone == 0) {
						breakDone = 1;
					}
					if (hitCount > 0) {
						if (ballPower[ball] >= 1) {
							// Power split example: a ball at 7 hits, so the struck ball gets 6.
							// The cue ball keeps 5, a non-cue ball keeps 6, and a straight bank
							// keeps 2.
							if (ballPower[ball] > 1) {
								ballPower[hitBall[0]] = ballPower[ball] - 1;
								if (straightHit == 1) {
									ballPower[ball] = ballPower[ball] > 3 ? 2
											: ballPower[ball] - 1;
								} else {
									ballPower[ball] = ball == 15
											&& ballPower[ball] > 2 ? ballPower[ball] - 2
											: ballPower[ball] - 1;
								}
							} else if (ballPower[ball] == 1) {
								ballPower[hitBall[0]] = ballPower[ball];
								ballPower[ball] = ballPower[ball] - 1;
							}
							// Both rows were just retraced from the contact, so stepping restarts
							// at their first point.
							distanceMoved[hitBall[0]] = 0;
							pathStep[hitBall[0]] = 0;
							pathStep[ball] = 0;
							distanceMoved[ball] = 0;
						}
						return 1;
					}
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * When a ball reaches the end of its row, it reflects the row's direction off the rail it
	 * reached and retraces from the current point. A shot with no contact yet becomes foulState 3.
	 */
	private static int finishPath(int ball) {
		if (pathStep[ball] >= pathLength[ball] && pathStep[ball] > 0
				&& pathLength[ball] > 0) {
			int[] reflect = reflectPoint(pathX[ball][0], pathY[ball][0],
					pathX[ball][pathLength[ball]],
					pathY[ball][pathLength[ball]]);
			ballX[ball] = pathX[ball][pathStep[ball]];
			ballY[ball] = pathY[ball][pathStep[ball]];
			int[] extended = extendLine(ballX[ball], ballY[ball], reflect[0],
					reflect[1]);
			tracePath(ballX[ball], ballY[ball], extended[0], extended[1], ball,
					0);
			pathStep[ball] = 0;
			if (foulState == 0) {
				foulState = 3;
			}
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Returns 1 for balls listed in group row 1 and 0 otherwise, so ball 10 and the cue ball also
	 * return 0.
	 */
	private static int inSecondGroup(int ball) {
		int found = 0;
		for (int k = 0; k < 7; k++) {
			if (pocketGroups[1][k] == ball) {
				found = 1;
				break;
			}
		}
		return found;
	}

	/**
	 * Writes the ball into the first empty slot of its group's row. Ball 10 and the cue ball match
	 * neither group and are not recorded.
	 */
	private static void assignPocket(int ball) {
		int idx0 = 0;
		int idx1 = 0;
		for (int k = 0; k < 7; k++) {
			if (pocketTaken[0][k] == -1) {
				idx0 = k;
				break;
			}
		}
		for (int k = 0; k < 7; k++) {
			if (pocketTaken[1][k] == -1) {
				idx1 = k;
				break;
			}
		}
		for (int k = 0; k < 7; k++) {
			if (pocketGroups[0][k] == ball) {
				pocketTaken[0][idx0] = ball;
				return;
			}
			if (pocketGroups[1][k] == ball) {
				pocketTaken[1][idx1] = ball;
				return;
			}
		}
	}

	/**
	 * A ball is pocketed only if it is still on the table and inside a pocket zone. The cue ball
	 * is marked but not added to the bucket list.
	 */
	private static int pocketBall(int ball) {
		int potted = 0;
		int inPocket = inPocketZone(ballX[ball], ballY[ball], ball);
		if (inPocket != 1 || pocketed[ball] != 0) {
			return 0;
		}
		ballPower[ball] = 0;
		pocketed[ball] = 1;
		if (ball != 15) {
			pottedBall[pottedCount] = ball;
			pottedX[pottedCount] = bucketX;
			pottedY[pottedCount] = bucketY;
			pottedCount++;
		}
		// Parks the ball at -60,-60, off the table, so distance and collision checks no longer
		// find it near other balls.
		ballX[ball] = -60;
		ballY[ball] = -60;
		flashActive = 1;
		flashBall = ball;
		flashFrame = 0;
		if (ball != 15 && ball != 10) {
			// Groups are undecided while player 1 still shows 2. The shooter takes this ball's
			// group and the other player gets the opposite one.
			if (playerGroup[1] == 2) {
				int grp = inSecondGroup(ball);
				playerGroup[currentPlayer] = grp;
				if (currentPlayer == 0) {
					playerGroup[1] = grp == 0 ? 1 : 0;
				} else if (currentPlayer == 1) {
					playerGroup[0] = grp == 0 ? 1 : 0;
				}
			}
			assignPocket(ball);
		}
		return 1;
	}

	/**
	 * Pushes a resting ball and any overlapping resting ball one pixel apart, stopping at the
	 * rails. It is called from drawBalls each frame, so overlap resolution depends on painting.
	 */
	private static void separateBalls(int ball) {
		int moved = 1;
		// While the cue is in hand the other ball is not moved, so only the ball being placed
		// slides off what it overlaps.
		if (cueInHand == 1) {
			moved = 0;
		}
		if (ballPower[ball] <= 0) {
			for (int i = 0; i < 16; i++) {
				if (pocketed[ball] != 0 || pocketed[i] != 0 || ball == i
						|| ballPower[i] > 0) {
					continue;
				}
				if (distance(ballX[ball], ballY[ball], ballX[i], ballY[i]) <= 6) {
					// Moves along x when the horizontal gap is no larger than the vertical gap,
					// and along y otherwise.
					boolean horizontal = abs(ballX[ball] - ballX[i]) <= abs(ballY[ball] - ballY[i]);
					if (horizontal) {
						if (ballX[ball] > ballX[i]) {
							if (ballX[ball] <= railRight) {
								ballX[ball]++;
							}
							if (ballX[i] < railLeft) {
								continue;
							}
							// push ball i along x
							ballX[i] -= moved;
						} else {
							if (ballX[ball] >= railLeft) {
								ballX[ball]--;
							}
							if (ballX[i] > railRight) {
								continue;
							}
							// push ball i along x
							ballX[i] += moved;
						}
					} else {
						if (ballY[ball] > ballY[i]) {
							if (ballY[ball] <= railBottom) {
								ballY[ball]++;
							}
							if (ballY[i] < railTop) {
								continue;
							}
							// push ball i along y
							ballY[i] -= moved;
						} else {
							if (ballY[ball] >= railTop) {
								ballY[ball]--;
							}
							if (ballY[i] > railBottom) {
								continue;
							}
							// push ball i along y
							ballY[i] += moved;
						}
					}
				}
			}
		}
		// A resting ball touching a rail within 1 pixel is nudged one pixel inward, with the top
		// rail checked first.
		if (pocketed[ball] == 0 && ballPower[ball] <= 0) {
			if (ballY[ball] <= railTop + 1) {
				ballY[ball]++;
			} else if (ballX[ball] <= railLeft + 1) {
				ballX[ball]++;
			} else if (ballX[ball] >= railRight - 1) {
				ballX[ball]--;
			} else if (ballY[ball] >= railBottom - 1) {
				ballY[ball]--;
			}
		}
	}

	/**
	 * Predicts the first object-ball contact from the current cue line. cueWillPocket is set only
	 * when nothing is hit and row 15 ends in a pocket zone.
	 */
	private static void updateAim() {
		findTarget(ballX[15], ballY[15], 15);
		cueWillPocket = 0;
		if (hitCount < 1) {
			cueWillPocket = inPocketZone(pathX[15][pathLength[15]],
					pathY[15][pathLength[15]], 15);
		}
	}

	/**
	 * Moves the ball 2 pixels per frame in the lastKey direction inside a box 2 pixels inside the
	 * rails. Before the first contact the top edge is cueStartY+2, the placement zone drawn by
	 * drawHud.
	 */
	private static void moveCueMark(int ball) {
		int leftBound = railLeft + 2;// cuezoneleft
		int rightBound = railRight - 2;// cuezoneright
		int topBound = cueStartY + 2;// cuezonetop
		int bottomBound = railBottom;// cuezonebottom
		if (breakDone == 1) {
			topBound = railTop + 2;// cueztop
		}
		if (lastKey == Canvas.UP) {
			// up
			if (ballY[ball] <= topBound) {
				return;
			}
			ballY[ball] -= 2;
		} else if (lastKey == Canvas.DOWN) {
			// down
			if (ballY[ball] >= bottomBound) {
				return;
			}
			ballY[ball] += 2;
		} else if (lastKey == Canvas.LEFT) {
			// left
			if (ballX[ball] <= leftBound) {
				return;
			}
			ballX[ball] -= 2;
		} else if (lastKey == Canvas.RIGHT) {
			// right
			if (ballX[ball] >= rightBound) {
				return;
			}
			ballX[ball] += 2;
		}
	}

	/**
	 * Defines four corner zones 2 pixels inside the rails and two side zones 1 pixel from the side
	 * rails within 3 pixels of mid-height. A hit also moves flashX and flashY to just outside that
	 * pocket, even when only predicting.
	 */
	private static int inPocketZone(int x, int y, int ball) {
		int inZone = 0;
		if (pocketed[ball] == 0) {
			if (x <= railLeft + 2 && y <= railTop + 2) {
				inZone = 1;
				flashX = railLeft - 2;
				flashY = railTop - 2;
			} else if (x >= railRight - 2 && y <= railTop + 2) {
				inZone = 1;
				flashX = railRight + 2;
				flashY = railTop - 2;
			} else if (x <= railLeft + 2 && y >= railBottom - 2) {
				inZone = 1;
				flashX = railLeft - 2;
				flashY = railBottom + 2;
			} else if (x >= railRight - 2 && y >= railBottom - 2) {
				inZone = 1;
				flashX = railRight + 2;
				flashY = railBottom + 2;
			} else if (y >= tableHeight / 2 - 3 && x <= railLeft + 1
					&& y <= tableHeight / 2 + 3) {
				inZone = 1;
				flashX = railLeft - 2;
				flashY = tableHeight / 2;
			} else if (y >= tableHeight / 2 - 3 && x >= railRight - 1
					&& y <= tableHeight / 2 + 3) {
				inZone = 1;
				flashX = railRight + 2;
				flashY = tableHeight / 2;
			}
		}
		return inZone;
	}

	/**
	 * Chooses the computer's aim in three passes, restoring currentPlayer to 1 after each check.
	 */
	private static void autoAim() {
		boolean bestFound = false;// targetFound
		sortByDistance(15);
		updateCueLine();
		updateAim();

		// find the best position
		for (int n = 0; n < 2 * (tableWidth + tableHeight) + 8; n++) {
			if (!bestFound) {
				if (hitCount > 0) {
					// Accepts an aim when the struck ball's predicted path ends in a pocket.
					bestFound = inPocketZone(
							pathX[hitBall[0]][pathLength[hitBall[0]]],
							pathY[hitBall[0]][pathLength[hitBall[0]]],
							hitBall[0]) == 1;
				}
				if (bestFound) {
					int firstHit = hitBall[0];
					// Rechecking as player 0 removes isForbiddenTarget filtering. If a different
					// ball would actually be hit first, the aim is rejected.
					currentPlayer = 0;
					updateAim();
					currentPlayer = 1;
					if (hitCount > 0 && hitBall[0] != firstHit) {
						bestFound = false;
					}
				}
			}
			if (bestFound) {
				break;
			}
			aimClockwise();
		}
		
		// Second pass: aims straight at each legal ball, with ball 10 allowed only once the
		// computer's count is zero. It uses the same first-hit check.
		if (!bestFound) {
			for (int k = 0; k < 15; k++) {
				if (pocketed[k] != 0) {
					continue;
				}
				if ((k != 10 || k == 10 && countRemaining(1) <= 0) && !bestFound) {
					aimX = ballX[k];
					aimY = ballY[k];
					applyCue();
					updateAim();
					if (hitCount > 0) {
						int saved = hitBall[0];
						hitBall[0] = 15;
						hitCount = 0;
						currentPlayer = 0;
						updateAim();
						currentPlayer = 1;
						if (hitCount > 0 && hitBall[0] == saved) {
							bestFound = true;
							break;
						}
					}
				}
			}
		}
		// Last pass: steps the aim by 5 at a time up to one full turn, stopping at the first aim
		// that predicts no contact and no pocketed cue ball.
		if (!bestFound) {
			currentPlayer = 0;
			for (int k = 0; k < 2 * (tableWidth + tableHeight) / 5; k++) {
				aimCounterClockwiseFast();
				if (hitCount == 0 && cueWillPocket == 0) {
					break;
				}
			}
			currentPlayer = 1;
		}
		
		inputLocked = 0;
		showThinking = 0;
		thinkTicks = 0;
	}

	private static void drawFrameBox(Graphics g, int extraHeight) {
		g.setColor(6951813);
		// Fills a full-width band of the given height centred vertically, with a border 2 pixels
		// inside it.
		g.fillRect(0, screenHeight / 2 - extraHeight / 2, screenWidth, extraHeight);
		g.setColor(16775319);
		g.drawRect(2, screenHeight / 2 - extraHeight / 2 + 2, screenWidth - 4, extraHeight - 4);
	}

	private void drawCurtain(Graphics g) {
		g.setColor(6951813);
		// Once the curtain is fully in, a solid strip behind the banner text is filled.
		if (slideOffset >= screenWidth) {
			g.fillRect(0, screenHeight - 46, screenWidth, 47);
		}
		// The cue images enter from opposite sides. The anchors are TOP|LEFT and BOTTOM|LEFT, so
		// one hangs above and one below the bottom band.
		g.drawImage(cueImages[0], -screenWidth + slideOffset, screenHeight - 48, 20);
		g.drawImage(cueImages[1], screenWidth - slideOffset, screenHeight, 36);
		// Steps by 16, then 8, 4 or 1 so the offset lands exactly on screenWidth. For a width of
		// 180: eleven steps reach 176, then +4 gives 180.
		if (slideOffset + 16 <= screenWidth) {
			slideOffset += 16;
		} else if (slideOffset + 8 <= screenWidth) {
			slideOffset += 8;
		} else if (slideOffset + 4 <= screenWidth) {
			slideOffset += 4;
		} else if (slideOffset < screenWidth) {
			slideOffset += 1;
		}
		// animTick cycles 0-103. Banners hide their text whenever animTick/3%4 is 0, which is 3 of
		// every 12 frames.
		animTick++;
		if (animTick > 103) {
			animTick = 0;
		}
	}
	private void drawResultPanel(Graphics g) {
		// The two portraits slide in from opposite edges as slideX grows. Each is clipped to one
		// tileSize square of smallPlayersImage, offset by playerOneAvatar or playerTwoAvatar
		// tiles.
		int extraHeight = game.smallPlayersImage.getHeight() + 48;
		drawFrameBox(g, extraHeight);
		g.setColor(16777215);
		g.drawRect(2, screenHeight / 2 - (extraHeight - 30) / 2, screenWidth - 4, extraHeight - 30);
		g.setClip(4 - slideX + screenWidth, screenHeight / 2 - game.tileSize / 2,
				game.tileSize, game.tileSize);
		g.drawImage(game.smallPlayersImage, 4 - slideX + screenWidth
				- GameSettings.playerOneAvatar * game.tileSize, screenHeight / 2, 6);
		g.setClip(screenWidth - game.tileSize - 4 - screenWidth + slideX,
				screenHeight / 2 - game.tileSize / 2, game.tileSize, game.tileSize);
		g.drawImage(game.smallPlayersImage, screenWidth - game.tileSize - 4 - screenWidth + slideX
						- GameSettings.playerTwoAvatar * game.tileSize, screenHeight / 2, 6);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(vsImage, screenWidth / 2, screenHeight / 2, 3);
		if (vsComputer == 0) {
			game.renderer.drawText(g, 4 - slideX + screenWidth, screenHeight / 2 - extraHeight / 2 + 4,
					GameSettings.texts[55], 0, 1);
			game.renderer.drawText(g, screenWidth - 4 - screenWidth + slideX,
					screenHeight / 2 - extraHeight / 2 + 4, GameSettings.texts[56], 2, 1);
		} else {
			// When playing the computer, the left label is texts[55] without its last two
			// characters.
			game.renderer.drawText(g, 4 - slideX + screenWidth, screenHeight / 2 - extraHeight / 2 + 4, 
					GameSettings.texts[55].substring(0, GameSettings.texts[55].length()-2), 0, 1);
			game.renderer.drawText(g, screenWidth - 4 - screenWidth + slideX,
					screenHeight / 2 - extraHeight / 2 + 4, GameSettings.texts[57], 2, 1);
		}
		game.renderer.drawText(g, 4 - slideX + screenWidth, screenHeight / 2 + (extraHeight-30) / 2 + 2,
				GameSettings.playerName, 0, 1);
		game.renderer.drawText(g, screenWidth - 4 - screenWidth + slideX,
				screenHeight / 2 + (extraHeight-30) / 2 + 2,
				GameSettings.playerTwoName, 2, 1);
	}

	/**
	 * Centres the wrapped practice text lines vertically inside the same band that drawResultPanel
	 * uses.
	 */
	private void drawPracticeIntro(Graphics g) {
		int height = game.smallPlayersImage.getHeight() + 48;
		drawFrameBox(g, height);
		for (int i = 0; i < GameSettings.wrappedLines.length; i++) {
			game.renderer.drawText(g, screenWidth / 2,
					screenHeight / 2 + 3 - GameSettings.wrappedLines.length * GameSettings.lineHeight / 2
							+ i * GameSettings.lineHeight, GameSettings.wrappedLines[i], 1, 1);
		}
	}

	private void drawTitleScreen(Graphics g) {
		if (practiceMode == 0) {
			drawResultPanel(g);
		} else {
			drawPracticeIntro(g);
		}
		g.setColor(16777215);
		// After the fade the panel slides in by 8 per frame, holds for about 30 frames, then
		// starts play and resets its counters.
		if (fadeDone == 1) {
			if (slideX < screenWidth) {
				slideX += 8;
			} else if (frameTimer < 30) {
				frameTimer++;
			} else {
				screenState = 1;
				frameTimer = 0;
				slideX = 0;
			}
		}
	}

	private void drawTurnBanner(Graphics g) {
		drawCurtain(g);
		if (slideOffset >= screenWidth) {
			// Same blink as the other banners: the text is hidden while animTick/3%4 is 0.
			if (animTick / 3 % 4 != 0) {
				if (currentPlayer == 1) {
					game.renderer.drawText(g, 
							screenWidth / 2, screenHeight - 35, GameSettings.playerTwoName + " " + GameSettings.texts[58], 1, 0);
					game.renderer.drawText(g, screenWidth / 2,
							screenHeight - 20, GameSettings.playerName + " " +GameSettings.texts[59], 1, 1);
				} else {
					if (vsComputer == 1) {
						game.renderer.drawText(g, screenWidth / 2, screenHeight - 35,
								GameSettings.texts[60], 1, 0);
						game.renderer.drawText(g, screenWidth / 2, screenHeight - 20,
								GameSettings.playerTwoName + " " + GameSettings.texts[59], 1, 1);
					} else {
						game.renderer.drawText(g, screenWidth / 2, screenHeight - 35,
								GameSettings.playerName + " " + GameSettings.texts[58], 1, 0);
						game.renderer.drawText(g, screenWidth / 2, screenHeight - 20,
								GameSettings.playerTwoName + " " + GameSettings.texts[59], 1, 1);
					}
				}
			}
		}
	}

	private void drawFoulText(Graphics g) {
		drawCurtain(g);
		if (slideOffset >= screenWidth) {
			if (animTick / 3 % 4 != 0) {
				game.renderer.drawText(g, screenWidth / 2, screenHeight - 28,
						GameSettings.texts[61], 1, 1);
			}
		}
	}

	private void drawCuePottedText(Graphics g) {
		drawCurtain(g);
		if (slideOffset >= screenWidth) {
			if (animTick / 3 % 4 != 0) {
				game.renderer.drawText(g, screenWidth / 2, screenHeight - 28,
						GameSettings.texts[62], 1, 1);
			}
		}
	}

	private static void drawNiceImage(Graphics g) {
		g.drawImage(niceImage, tableWidth / 2, tableHeight / 2, 3);
	}

	private static void drawSuperImage(Graphics g) {
		g.drawImage(superImage, tableWidth / 2, tableHeight / 2, 3);
	}

	private void drawGroupHint(Graphics g) {
		drawCurtain(g);
		if (slideOffset >= screenWidth) {
			String suffix = GameSettings.texts[63];
			// The hint suffix depends on whether the current player owns group row 1.
			if (playerGroup[currentPlayer] == 1) {
				suffix = GameSettings.texts[64];
			}
			if (animTick / 3 % 4 != 0) {
				if (currentPlayer == 0) {
					game.renderer.drawText(g, screenWidth / 2,
							screenHeight - 28,
							GameSettings.playerName + "," +  GameSettings.texts[65] + " " + suffix,
							1, 1);
				} else {
					game.renderer.drawText(g, screenWidth / 2,screenHeight - 28,
							GameSettings.playerTwoName + "," +  GameSettings.texts[65] + " " + suffix,
							1, 1);
				}
			}
		}
	}

	/**
	 * Draw menu phone
	 * */
	private static void drawMenu(Graphics g) {
		// The box height follows the number of menu items and lineHeight.
		g.setColor(6951813);
		g.fillRect(0, screenHeight / 2 - GameSettings.menuItems.length * GameSettings.lineHeight / 2 - 12, screenWidth,
				GameSettings.menuItems.length * GameSettings.lineHeight + 20);
		g.setColor(5574251);
		// The 14-pixel highlight bar moves down by lineHeight for each menuIndex step.
		g.fillRect(2, screenHeight / 2 - 3 - GameSettings.menuItems.length * GameSettings.lineHeight / 2 + menuIndex
				* GameSettings.lineHeight, screenWidth - 4, 14);
		g.setColor(16775319);
		g.drawRect(2, screenHeight / 2 - GameSettings.menuItems.length * GameSettings.lineHeight / 2 - 10,
				screenWidth - 4, GameSettings.menuItems.length * GameSettings.lineHeight + 16);
		g.drawRect(2, screenHeight / 2 - 3 - GameSettings.menuItems.length * GameSettings.lineHeight / 2 + menuIndex
				* GameSettings.lineHeight, screenWidth - 4, 14);
		for (int i = 0; i < GameSettings.menuItems.length; i++) {
			game.renderer.drawText(g, screenWidth / 2,
					screenHeight / 2 - GameSettings.menuItems.length * GameSettings.lineHeight / 2 + i * GameSettings.lineHeight,
					GameSettings.menuItems[i], 1, 1);
		}
	}

	/**
	 * Draws the cloth, side panel, power bar, placement zone and buttons. It also acts as the gate
	 * that sets canMove, so play input waits for this frame's checks.
	 */
	private void drawHud(Graphics g) {
		if (clothImage != null) {
			g.drawImage(clothImage, 0, 0, 20);
		}
		if (screenState == 1 && ballsMoving == 0 && pendingCheck == 0
				&& foulState == 0) {
			canMove = 0;
			boolean flag = true;
			// The turn change moves scrollX in one jump, so canMove is 0 for exactly that frame
			// and 1 once scrollX already matches the side to play.
			if (scrollX < screenWidth - tableWidth && currentPlayer == 1) {
				scrollX += screenWidth - tableWidth;
				flag = false;
			} else if (scrollX > 0 && currentPlayer == 0 && inputLocked == 0) {
				scrollX -= screenWidth - tableWidth;
				flag = false;
			}
			canMove = flag ? 1 : 0;
		}
		if (introStage >= 1) {
			if (practiceMode == 0) {
				if (screenState != 0) {
					if (stage < 4) {
						for (int i = 0; i < shownBalls; i++) {
							g.setColor(6951813);
							g.fillRect(tableWidth + 4, 4 + i
									* (13 + game.tileSize), game.tileSize,
									game.tileSize);
							g.setColor(11183273);
							g.drawRect(tableWidth + 4, 4 + i
									* (13 + game.tileSize), game.tileSize - 1,
									game.tileSize - 1);
						}
					}
					if (stage >= 1) {
						g.setClip(tableWidth + 4, 4, game.tileSize, game.tileSize);
						g.drawImage(game.smallPlayersImage, tableWidth + 4
								- GameSettings.playerOneAvatar * game.tileSize, 4, 0);
							
					}
					if (stage >= 3) {
						g.setClip(tableWidth + 4,17 + game.tileSize,
								game.tileSize, game.tileSize);
						g.drawImage(game.smallPlayersImage, tableWidth + 4
								- GameSettings.playerTwoAvatar * game.tileSize, 17 + game.tileSize, 0);
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					if (stage >= 2) {
						game.renderer.drawText(g, tableWidth + 4, game.tileSize + 6,
								GameSettings.playerName, 0, 1);
					}
					if (stage >= 4) {
						game.renderer.drawText(g, tableWidth + 4, 19 + game.tileSize * 2, 
								GameSettings.playerTwoName, 0, 1);
					}
					// Every 7 frames one more HUD box appears. After three boxes, stage climbs to
					// 4 to reveal both portraits and names, then introStage moves to 2 and the cue
					// ball is drawn.
					if (stage < 4) {
						stageTick++;
						if (stageTick > 6) {
							stageTick = 0;
							if (shownBalls < 2) {
								shownBalls++;
							} else if (stage < 4) {
								stage++;
							}
						}
					} else if (introStage == 1) {
						stageTick++;
						if (stageTick > 6) {
							introStage = 2;
							stageTick = 0;
						}
						ballCount = 16;
					} else {
						// Once the intro is complete, a highlight box marks the current player.
						g.setColor(16774548);
						g.drawRect(tableWidth + 4, 4 + currentPlayer * (13 + game.tileSize),
								game.tileSize - 1, game.tileSize - 1); 
					}
				}
				if (playerGroup[0] != 2 || playerGroup[1] != 2) {
					int idx0 = 1;
					int idx1 = 0;
					if (playerGroup[0] == 1) {
						idx0 = 0;
						idx1 = 1;
					}
					int rem0 = countRemaining(0);
					int rem1 = countRemaining(1);
					if (rem0 == 0) {
						idx0 = 2;
					}
					if (rem1 == 0) {
						idx1 = 2;
					}
					// The markers sit beside each portrait using VCENTER|LEFT anchors.
					g.drawImage(playerBallImages[idx0], tableWidth + 8 + game.tileSize, (game.tileSize + 4) / 2, 6);
					g.drawImage(playerBallImages[idx1],
							tableWidth + game.tileSize + 8,
							17 + game.tileSize + game.tileSize / 2, 6);
				}
			}
			// The clip height grows with power. With powerBarMax 100, power 68 gives
			// 100*68*3/2/100 = 102 pixels of the bar image, which is anchored BOTTOM|LEFT.
			g.setClip(powerBarX, screenHeight - powerBarMax * power * 3 / 2
					/ 100, 5, powerBarMax * power * 3 / 2 / 100);
			g.drawImage(powerImage, powerBarX, screenHeight - 1, 36);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (putBackMode != 1 && practiceMode == 0 && cueInHand == 1
					&& screenState == 1 && introStage >= 2 && handOffset <= 0) {
				g.setColor(15007875);
				
				// The placement zone is outlined for 5 of every 9 frames. Before the first contact
				// it starts at cueStartY, and afterwards it covers the whole table.
				if (frameTimer % 9 == 0 || frameTimer % 9 == 1
						|| frameTimer % 9 == 2 || frameTimer % 9 == 3
						|| frameTimer % 9 == 4) {
					if (breakDone == 0) {
						g.drawRect(railLeft, cueStartY, railRight - railLeft, railBottom - cueStartY);
					} else {
						g.drawRect(railLeft, railTop, railRight - railLeft, railBottom - railTop);
					}
				}
				frameTimer++;
				if (frameTimer > 53) {
					frameTimer = 0;
				}
			}

		}
		// Shows the undo label only when a snapshot exists and nothing is moving, which matches
		// the conditions that onKey accepts.
		if (practiceMode == 1 && screenState == 1 && undoDepth > 0 && ballsMoving == 0) {
			game.renderer.drawText(g, 2, screenHeight - 10, GameSettings.texts[67], 0, 1);
		}
		if (screenState == 1 && ballsMoving == 0) {
			g.drawImage(game.buttonImages[1], screenWidth - 4, screenHeight - 4, 40);
		} else if (screenState == 9) {
			g.drawImage(game.buttonImages[0], 4, screenHeight - 4, 36);
		}
	}

	/**
	 * The aimLevel setting trims detail: below 2 the line to the contact point is drawn, and
	 * below 1 both predicted follow-on paths are drawn as well.
	 */
	private void drawAimLine(Graphics g) {
		if (GameSettings.aimLevel < 2) {
			g.setColor(16711935);
			g.drawLine(ballX[15], ballY[15], pathX[15][cutIndex],
					pathY[15][cutIndex]);
			if (cueWillPocket == 0) {
				if (GameSettings.aimLevel < 1) {
					if (hitCount > 0) {
						int limit = pathLength[hitBall[0]];
						// Both follow-on lines are cut to at most 10 points so they hint at
						// direction without showing the full trace.
						if (pathLength[hitBall[0]] >= 10) {
							limit = 10;
						}
						g.setColor(16711935);
						g.drawLine(pathX[hitBall[0]][0],
								pathY[hitBall[0]][0],
								pathX[hitBall[0]][limit],
								pathY[hitBall[0]][limit]);
						int limitW = pathLength[16];
						if (pathLength[16] >= 10) {
							limitW = 10;
						}
						g.setColor(255, 255, 255);
						g.drawLine(pathX[16][0], pathY[16][0],
								pathX[16][limitW], pathY[16][limitW]);
					} else {
						int limitT = pathLength[15];
						// When nothing is hit, the cue ball's rail rebound is traced into row 16
						// from where row 15 ends.
						int[] reflect = reflectPoint(pathX[15][0],
								pathY[15][0],
								pathX[15][pathLength[15]],
								pathY[15][pathLength[15]]);
						tracePath(pathX[15][pathLength[15]],
								pathY[15][pathLength[15]], reflect[0],
								reflect[1], 16, 0);
						limitT = pathLength[16];
						if (pathLength[16] >= 10) {
							limitT = 10;
						}
						g.setColor(255, 255, 255);
						g.drawLine(pathX[16][0], pathY[16][0], pathX[16][limitT],
								pathY[16][limitT]);
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				// The ghost ball's sprite column is chosen by game.spriteColumn.
				g.drawImage(ballImage, pathX[15][cutIndex] - 3 - 7 * game.spriteColumn,
						pathY[15][cutIndex] - 3, 20);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}

	private void drawBalls(Graphics g) {
		if (screenState == 0) {
			return;
		}
		if (introStage >= 1) {
			// draw ball triangle on top
			if (breakDone == 0 && cueInHand == 1 && screenState == 1) {
				g.drawImage(triangleImage, tableWidth / 2, marginY - 5, 17);
			}
			
			// Each moving ball steps its spin column when ballFrame passes 3 - ballPower, so power
			// 3 or more spins every frame.
			for (int i = 0; i < ballCount; i++) {
				if (ballPower[i] > 0) {
					ballFrame[i]++;
					if (ballFrame[i] > 3 - ballPower[i]) {
						ballFrame[i] = 0;
						ballSpin[i]++;
						if (ballSpin[i] > 3) {
							ballSpin[i] = 0;
						}
					}
				}
			}
			
			// draw all ball
			g.setClip(0, 0, screenWidth, screenHeight);
			int potIdx = 0;
			for (int i = 0; i < ballCount; i++) {
				if (pocketed[i] != 0) {
					continue;
				}
				if (cueInHand != 1 || i != 15 || practiceMode == 1) {
					g.setClip(ballX[i] - 3, ballY[i] - 3, 7, 7);
					// Clips to the 7-by-7 cell, then shifts the sheet so column ballSpin and row
					// frameIndex land on the ball.
					g.drawImage(ballSheet, ballX[i] - 3 - ballSpin[i] * 7,
							ballY[i] - 3 - frameIndex[i] * 7, 20);
				}
				// Called once per loop pass. While the cue is in hand it always resolves ball 15,
				// so the cue can be nudged up to ballCount times in one frame.
				separateBalls(cueInHand == 0 ? i : 15);
			}
			
			g.setClip(0, 0, screenWidth, screenHeight);
			int col = 0;
			for (int k = 0; k < pottedCount; k++) {
				// The sprite column resets to 0 only when y equals screenHeight-8-potIdx*7;
				// otherwise it cycles 0-3.
				if (pottedY[k] == screenHeight - 8 - potIdx * 7) {
					col = 0;
				} else {
					col++;
					if (col > 3) {
						col = 0;
					}
				}
				g.setClip(pottedX[k] - 3, pottedY[k] - 3, 7, 7);
				g.drawImage(ballSheet, pottedX[k] - 3 - col * 7,
						pottedY[k] - 3 - frameIndex[pottedBall[k]] * 7, 20);
				// Slides right to bucketMinX, moves diagonally by 2 and then 1 inside the bucket
				// range, then drops by 4 and then 1 to screenHeight-4-potIdx*7, which stacks balls
				// 7 pixels apart.
				if (pottedX[k] < bucketMinX) {
					pottedX[k] += 2;
				} else if (pottedX[k] >= bucketMinX && pottedX[k] <= bucketMaxX
						&& pottedY[k] + 2 <= screenHeight - 4 - potIdx * 7) {
					pottedX[k] += 2;
					pottedY[k] += 2;
				} else if (pottedX[k] >= bucketMinX && pottedX[k] <= bucketMaxX
						&& pottedY[k] < screenHeight - 4 - potIdx * 7) {
					pottedX[k] += 1;
					pottedY[k] += 1;
				} else if (pottedY[k] + 4 <= screenHeight - 4 - potIdx * 7) {
					pottedY[k] += 4;
				} else if (pottedY[k] < screenHeight - 4 - potIdx * 7) {
					pottedY[k] += 1;
				}
				potIdx++;
			}
			
			// mark the potted ball selected for putting back
			if (putBackMode == 1 && practiceMode == 1 && screenState == 1
					&& ballsMoving == 0 && cueInHand == 1) {
				g.setColor(16776960);
				g.setClip(0, 0, screenWidth, screenHeight + 20);
				g.drawArc(pottedX[selectedIndex] - 4, pottedY[selectedIndex] - 4,
						7, 7, 0, 360);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (introStage >= 2) {
			// draw cue
			if (cueInHand >= 1 && screenState == 1
					&& (putBackMode == 3 || putBackMode == 2 || putBackMode == 0 || practiceMode == 0)) {
				// In putBackMode 3 the pointer marks the returned ball, whose number selectedIndex
				// now holds.
				if (putBackMode == 3) {
					g.drawImage(handPointerImage, ballX[selectedIndex] - 1,
							ballY[selectedIndex] - 3, 3);
				} else {
					g.drawImage(handImage, ballX[15], ballY[15] + handOffset, 3);
				}
				
				// offset when drawing cue
				if (handOffset > 0 && handReturn <= 0) {
					if (handOffset - 8 >= 0) {
						handOffset -= 8;
					} else if (handOffset - 4 >= 0) {
						handOffset -= 4;
					} else if (handOffset > 0) {
						handOffset -= 1;
					}
				} else if (handReturn > 0) {
					if (handReturn - 8 >= 0) {
						handReturn -= 8;
						handOffset += 8;
					} else if (handReturn - 4 >= 0) {
						handReturn -= 4;
						handOffset += 4;
					} else if (handReturn > 0) {
						handReturn -= 1;
						handOffset += 1;
					}
				} else if (vsComputer == 1 && currentPlayer == 1) {
					cueInHand = 2;
					handReturn = screenHeight - ballY[15] + 20;
				}
				
				// when finish end offset
				if (handReturn <= 0 && cueInHand == 2) {
					cueInHand = 0;
				}
			}
		} else if (introStage == 0) {
			// The rack appears after 6 frames of the intro.
			stageTick++;
			if (stageTick > 5) {
				stageTick = 0;
				introStage = 1;
			}
		}
	}

	/**
	 * Shows the pocketed ball at the pocket for five frames. From the third frame it adds
	 * shadowImage, whose column comes from game.spriteColumn.
	 */
	private void drawPottedFlash(Graphics g) {
		if (flashActive == 1) {
			g.setClip(flashX - 3, flashY - 3, 7, 7);
			g.drawImage(ballSheet, flashX - 3, flashY - 3 - frameIndex[flashBall]
							* 7, 20);
			if (flashFrame > 1) {
				g.setClip(flashX - 3, flashY - 3, 7, 7);
				g.drawImage(shadowImage, flashX - 4 - game.spriteColumn * 7,
						flashY - 4, 20);
			}
			if (flashFrame < 4) {
				flashFrame++;
			} else {
				flashFrame = 0;
				flashActive = 0;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void updatePowerMeter() {
		// Power swings up from 0 to 68 and back in steps of 4, taking 17 frames each way, for as
		// long as charging stays 1.
		if (charging == 1 && (vsComputer == 0 || currentPlayer == 0)) {
			if (power < 68 && powerDir == 0) {
				power += 4;
				if (power >= 68) {
					powerDir = 1;
				}
			} else if (power > 0 && powerDir == 1
					&& (currentPlayer == 0 || vsComputer == 0)) {
				power -= 4;
				if (power <= 0) {
					powerDir = 0;
				}
			}
		}
	}

	/**
	 * Only decides when ball 10 is down. Player 0 wins (state 2) by clearing their group first
	 * without pocketing the cue ball. A cue ball in the pocket, or ball 10 too early, gives the
	 * game to player 1 (state 3), with the player roles reversed on player 1's turn.
	 */
	private static int checkGameEnd() {
		int rem0 = countRemaining(0);
		int rem1 = countRemaining(1);
		if (practiceMode == 0) {
			if (rem0 == 0 && currentPlayer == 0) {
				if (pocketed[10] == 1) {
					if (pocketed[15] == 0) {
						screenState = 2;
					} else {
						screenState = 3;
					}
				}
			} else if (rem1 == 0 && currentPlayer == 1) {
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
		} else if (rem0 == 0 && rem1 == 0 && pocketed[10] == 1) {
			undoDepth = 0;
			if (putBackMode == 2) {
				if (currentPlayer == 0) {
					screenState = 3;
				} else {
					screenState = 2;
				}
			} else if (putBackMode == 0) {
				putBackMode = 1;
			}
		}
		// Practice never shows a game-over screen. It opens the end menu and discards the undo
		// history.
		if (practiceMode == 1 && (screenState == 2 || screenState == 3)) {
			screenState = 9;
			GameSettings.menuItems = game.host.createMenu(15);
			undoDepth = 0;
		}
		if (screenState == 1) {
			return 0;
		}
		return 1;
	}

	/**
	 * Runs after a shot that did not pocket the cue ball. A clean first contact (foulState 1) that
	 * pocketed something keeps the turn; every other case passes the turn with the cue ball in
	 * hand.
	 */
	private static void switchTurn() {
		if (pocketed[15] == 0) {
			int remaining = countRemaining(currentPlayer);
			if (foulState == 1) {
				if (currentPlayer == 0) {
					// Before groups exist the count is out of 15, and afterwards out of 7, so 8 is
					// subtracted to compare them. For example, 15 before and 4 after becomes 7-4 =
					// 3 pocketed, which shows the super image.
					if (pocketsLeft[0] >= 15 && remaining < 7) {
						pocketsLeft[0] -= 8;
					}
					if (pocketsLeft[0] - remaining > 2) {
						screenState = 8;
					} else if (pocketsLeft[0] - remaining > 1) {
						screenState = 7;
					}
				}
				// Nothing was pocketed, so the turn passes without ball in hand.
				if (remaining >= pocketsLeft[currentPlayer]) {
					if (currentPlayer == 1) {
						currentPlayer = 0;
						return;
					}
					currentPlayer = 1;
					if (vsComputer == 1) {
						inputLocked = 1;
					}
					pullArmed = 0;
					return;
				}
				if (currentPlayer == 1) {
					if (vsComputer == 1) {
						inputLocked = 1;
					}
					pullArmed = 0;
				}
			} else {
				if (currentPlayer == 0) {
					currentPlayer = 1;
					if (vsComputer == 1) {
						inputLocked = 1;
					}
					pullArmed = 0;
					if (vsComputer == 1) {
						placeCueForComputer();
					} else {
						ballX[15] = cueStartX;
						ballY[15] = cueStartY;
					}
					handOffset = screenHeight - ballY[15] + 20;
					cueInHand = 1;
					return;
				}
				currentPlayer = 0;
				ballX[15] = cueStartX;
				ballY[15] = cueStartY;
				cueInHand = 1;
				handOffset = screenHeight - ballY[15] + 20;
			}
		}
	}

	private static void placeCueForComputer() {
		if (breakDone == 0) {
			// Before any contact, the computer's cue ball is jittered from its current spot by up
			// to 19 pixels sideways, in a clock-chosen direction, and up to 14 pixels down.
			int sign = (int) (System.currentTimeMillis() % 2L);
			if (sign == 0) {
				sign = -1;
			}
			ballX[15] = ballX[15] + (int) (System.currentTimeMillis() % 20L) * sign;
			ballY[15] = ballY[15] + (int) (System.currentTimeMillis() % 15L);
			return;
		}
		if (breakDone == 1) {
			placeCueNearTarget();
		}
	}

	private static void placeCueNearTarget() {
		if (vsComputer == 1 && breakDone == 1) {
			int target = 0;
			int savedPlayer = currentPlayer;
			currentPlayer = 1;
			// first ball the computer may play
			for (int k = 14; k >= 0; k--) {
				// Searching from 14 down finds the highest-numbered ball the computer may legally
				// play, falling back to 0.
				if (pocketed[k] == 0 && isForbiddenTarget(k) == 0) {
					target = k;
					break;
				}
			}
			currentPlayer = savedPlayer;
			int[] pocketXs = { railLeft + 2, railRight - 2, railLeft + 2, railRight - 2 };
			int[] pocketYs = { railTop + 2, railTop + 2, railBottom - 2, railBottom - 2 };
			int pocket = 0;
			// Picks one of four corner points using fixed splits at x 56 and y 104.
			if (ballX[target] > 56 && ballY[target] <= 104) {
				pocket = 1;
			} else if (ballX[target] <= 56 && ballY[target] < 104) {
				pocket = 0;
			} else if (ballX[target] > 56 && ballY[target] > 104) {
				pocket = 3;
			} else if (ballX[target] <= 56 && ballY[target] > 104) {
				pocket = 2;
			}
			aimX = pocketXs[pocket];
			aimY = pocketYs[pocket];
			// Mirrors the corner point through the target ball and traces past the ball away from
			// the pocket (at least 10 steps, ignoring rails). The cue ball is set at step 10 or at
			// the row's end.
			int behindX = 2 * ballX[target] - aimX;
			int behindY = 2 * ballY[target] - aimY;
			tracePath(ballX[target], ballY[target], behindX, behindY, 15, 1);
			if (pathLength[15] > 10) {
				ballX[15] = pathX[15][10];
				ballY[15] = pathY[15][10];
			} else {
				ballX[15] = pathX[15][pathLength[15]];
				ballY[15] = pathY[15][pathLength[15]];
			}
			layoutDirty = 1;
		}
	}

	/**
	 * Runs the play state machine each frame in three steps: the post-shot check, then computer
	 * aiming and charging, then advancing moving balls.
	 */
	private static void updateShot() {
		if (screenState == 1) {
			if (ballsMoving == 0) {
				if (pendingCheck == 1) {
					if (checkGameEnd() == 0) {
						// A pocketed cue ball returns to the start line with the hand sliding in.
						// Outside practice this shows banner 6 and passes the turn.
						if (pocketed[15] == 1) {
							ballX[15] = cueStartX;
							ballY[15] = cueStartY;
							pocketed[15] = 0;
							cueInHand = 1;
							handOffset = screenHeight - ballY[15] + 20;
							if (practiceMode == 0) {
								screenState = 6;
								if (pendingCheck == 1) {
									if (currentPlayer == 1) {
										currentPlayer = 0;
										layoutDirty = 1;
									} else {
										currentPlayer = 1;
										if (vsComputer == 1) {
											inputLocked = 1;
										}
										pullArmed = 0;
										if (vsComputer == 1) {
											placeCueForComputer();
										}
									}
								}
							}
						} else if (pendingCheck == 1) {
							if (practiceMode == 0) {
								switchTurn();
							} else {
								cueInHand = 1;
								handOffset = 0;
								handReturn = 0;
							}
						}
					} else {
						if (practiceMode == 0) {
							// With tournamentMatch, the winning side is credited through recordWinner;
							// 7 or more wins chooses the alternate game-over screens 2 or 3.
							if (tournamentMatch == 1) {
								if (screenState == 2) {
									game.renderer.recordWinner(GameSettings.playerOneAvatar);
									if (game.renderer.currentRound >= 7) {
										GameSettings.gameLoaded = 0;
										game.showResult(2);
									} else {
										game.showResult(0);
									}
								} else if (screenState == 3) {
									game.renderer.recordWinner(GameSettings.playerTwoAvatar);
									if (game.renderer.currentRound >= 7) {
										GameSettings.gameLoaded = 0;
										game.showResult(3);
									} else {
										game.showResult(1);
									}
								}
							} else {
								if (screenState == 2) {
									game.showResult(2);
								} else if (screenState == 3) {
									game.showResult(3);
								}
								GameSettings.gameLoaded = 0;
							}
						}
						// Ends play input: the end-of-game menu and the hidden aim guide both key
						// off this value.
						gameOver = 1;
					}
					if (vsComputer == 1) {
						// The group hint is shown once groups exist. Against the computer it is
						// shown only to player 0; in a two-player game it is shown to each player
						// once, tracked in hintSeen.
						if (currentPlayer == 0 && (countRemaining(0) < 7 || countRemaining(1) < 7)
								&& popupShown == 0 && hintSeen[0] == 0) {
							popupShown = 1;
						}
					} else if (vsComputer == 0 && (countRemaining(0) < 7 || countRemaining(1) < 7)
							&& popupShown == 0 && hintSeen[currentPlayer] == 0) {
						popupShown = 1;
						hintSeen[currentPlayer] = 1;
					}
					pendingCheck = 0;
					foulState = 0;
				}
				if (currentPlayer == 1 && pullArmed == 0 && canMove == 1 && cueInHand == 0) {
					// The computer waits for the side switch. Then, every third frame with no
					// pocket flash, it counts think ticks and runs autoAim after 6.
					if (inputLocked == 1 && scrollX >= screenWidth - tableWidth) {
						frameTimer++;
						if (frameTimer > 2 && flashFrame == 0) {
							frameTimer = 0;
							if (vsComputer == 1) {
								showThinking = 1;
								thinkTicks++;
								if (thinkTicks > 5) {
									autoAim();
								}
							} else {
								inputLocked = 0;
							}
						}
					} else if (inputLocked == 0 && pullStarted == 0 && vsComputer == 1) {
						// After autoAim unlocks input, a power target is drawn once from the clock
						// and power then climbs by 4 per frame until it reaches it.
						powerTarget = 48 + (int) (System.currentTimeMillis() % 31L);
						pullStarted = 1;
					} else if (inputLocked == 0 && pullStarted == 1 && vsComputer == 1) {
						if (powerTarget > power) {
							power += 4;
						} else {
							shootSoft();
						}
					}
				}
			} else if (ballsMoving == 1) {
				for (int i = 15; i >= 0; i--) {
					if (pocketed[i] == 0) {
						// Each ball advances one point per pass, stepping by 2 up to ballPower, so
						// power 13 gives 7 points per frame. The loop stops early on a contact.
						for (int step = 0; step < ballPower[i] && checkCollision(i) != 1; step += 2) {
							int advanced = advanceBall(i, 1);
							int potted = pocketBall(i);
							// A ball still on the table may have hit the end of its row.
							// finishPath then retraces a rail bounce so it can keep moving.
							if (potted == 0) {
								finishPath(i);
							}
							if (advanced == 0 || potted == 1) {
								ballPower[i] = 0;
								pathStep[i] = 0;
								distanceMoved[i] = 0;
								break;
							}
						}
						checkPowerDrop(i);
					}
				}
				ballsMoving = 0;
				for (int i = 15; i >= 0; i--) {
					if (ballPower[i] > 0) {
						ballsMoving = 1;
					} else {
						distanceMoved[i] = 0;
						pathStep[i] = 0;
					}
				}
				// All balls are still. pendingCheck defers the rules to a later frame, and banner
				// 4 or 5 appears first, since updateShot does not run until onKey returns to state
				// 1.
				if (ballsMoving == 0) {
					pendingCheck = 1;
					layoutDirty = 0;
					powerTarget = 0;
					power = 0;
					powerDir = 0;
					if (practiceMode == 0 && screenState == 1) {
						if (foulState != 1 && breakDone == 1) {
							screenState = 4;
						} else if (foulState != 1 && breakDone == 0) {
							screenState = 5;
						}
					}
				}
			}
			if (screenState != 1) {
				slideOffset = 0;
			}
		}
	}

	/**
	 * Covers the screen in black 22 by 26 cells that shrink by 2 pixels a side each frame. Counts
	 * six frames in scrollX and then sets fadeDone, which lets drawTitleScreen start sliding the
	 * panel.
	 */
	private static void drawFadeOut(Graphics g) {
		g.setColor(0);
		for (int y = 0; y <= screenHeight / 26; y++) {
			for (int x = 0; x <= screenWidth / 22; x++) {
				g.setClip(x * 22, y * 26, 22, 26);
				g.fillRect(x * 22 + scrollX * 2, y * 26 + scrollX * 2, 22 - scrollX * 4, 26 - scrollX * 4);
			}
		}
		frameTimer++;
		if (frameTimer > 0 && scrollX < 6) {
			scrollX++;
		} else if (scrollX >= 6) {
			fadeDone = 1;
			scrollX = 0;
		} else {
			return;
		}
		frameTimer = 0;
	}

	/**
	 * Draws the stick as a line with a parallel edge line on each side. Raising power moves both
	 * ends along row 17 by power/3, so the stick keeps its length while pulling back; at 68,
	 * power/3 is 22 and the far end reaches the last traced point.
	 */
	private static void drawCue(Graphics g) {
		int startX = pathX[17][3];
		int startY = pathY[17][3];
		if (power / 3 > 0 && pathLength[17] > 3 + power / 3) {
			startX = pathX[17][3 + power / 3];
			startY = pathY[17][3 + power / 3];
		}
		// With 22 or fewer points, targetX and targetY keep whatever applyCue last set.
		if (pathLength[17] > 22) {
			targetX = pathX[17][pathLength[17] + (-22 + power / 3)];
			targetY = pathY[17][pathLength[17] + (-22 + power / 3)];
		}
		int[] edgeA = computeReflect(startX, startY, targetX, targetY, 1);
		int[] edgeB = computeReflect(targetX, targetY, startX, startY, -1);
		int[] edgeC = computeReflect(startX, startY, targetX, targetY, -1);
		int[] edgeD = computeReflect(targetX, targetY, startX, startY, 1);
		g.setColor(GameSettings.cueDarkColors[GameSettings.cueColor]);
		g.drawLine(startX, startY, targetX, targetY);
		g.setColor(GameSettings.cueLightColors[GameSettings.cueColor]);
		g.drawLine(edgeA[0], edgeA[1], edgeB[0], edgeB[1]);
		g.setColor(GameSettings.cueColors[GameSettings.cueColor]);
		g.drawLine(edgeC[0], edgeC[1], edgeD[0], edgeD[1]);
		g.drawLine(edgeC[0], edgeC[1], edgeA[0], edgeA[1]);
		g.drawLine(edgeD[0], edgeD[1], edgeB[0], edgeB[1]);
	}

	/**
	 * Returns (x2,y2) plus an offset roughly perpendicular to the segment, with its larger
	 * component equal to ±offset. For example, (0,0) to (0,10) with offset 1 gives (-1,10).
	 */
	private static int[] computeReflect(int x1, int y1, int x2, int y2,
			int offset) {
		int[] reflect = new int[2];
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (abs(dy) >= abs(dx)) {
			if (y2 < y1) {
				reflect[0] = offset;
			} else if (y2 > y1) {
				reflect[0] = -offset;
			}
			if (dy != 0) {
				reflect[1] = -(reflect[0] * dx) / dy;
			}
		} else if (abs(dy) <= abs(dx)) {
			if (x2 < x1) {
				reflect[1] = -offset;
			} else if (x2 > x1) {
				reflect[1] = offset;
			}
			if (dx != 0) {
				reflect[0] = -(reflect[1] * dy) / dx;
			}
		}
		reflect[0] = x2 + reflect[0];
		reflect[1] = y2 + reflect[1];
		return reflect;
	}

	/**
	 * Returns 1 for balls the computer may not aim at, and 0 in every other case, including all
	 * human turns. With groups set, only its own group is allowed, plus ball 10 once that group is
	 * cleared; before groups, only ball 10 is forbidden.
	 */
	private static int isForbiddenTarget(int p) {
		int forbidden = 0;
		if (vsComputer == 1) {
			if (currentPlayer == 1 && playerGroup[1] != 2) {
				for (int i = 0; i < 7; i++) {
					if (pocketGroups[playerGroup[1]][i] == p) {
						forbidden++;
					}
				}
				forbidden = forbidden > 0 ? 0
						: ((countRemaining(1) == 0 && p == 10) ? 0 : 1);
			} else if (currentPlayer == 1 && playerGroup[1] == 2 && p == 10) {
				forbidden = 1;
			}
		}
		return forbidden;
	}

	/**
	 * Orders all 16 balls in sortOrder by distance from origin with a pairwise exchange sort.
	 * Pocketed balls get 180+i so they sort last in index order.
	 */
	private static void sortByDistance(int origin) {
		int[] distances = new int[16];
		for (int i = 0; i < 16; i++) {
			if (pocketed[i] == 0) {
				distances[i] = distance(ballX[origin], ballY[origin], ballX[i], ballY[i]);
			} else {
				distances[i] = 180 + i;
			}
			sortOrder[i] = i;
		}

		for (int x = 0; x < 15; x++) {
			for (int y = x + 1; y < 16; y++) {
				if (distances[x] > distances[y]) {
					int tmp = distances[x];
					distances[x] = distances[y];
					distances[y] = tmp;
					tmp = sortOrder[x];
					sortOrder[x] = sortOrder[y];
					sortOrder[y] = tmp;
				}
			}
		}
	}

	/**
	 * Takes the nearest allowed ball lying within about 6 pixels of row 15's line and no farther
	 * from its end than the cue ball. It then walks row 15 to the first point where tryBounce
	 * reports contact and stores that point in cutIndex.
	 */
	private static int findTarget(int bx, int by, int cue) {
		hitCount = 0;
		int best = cue;
		int n = 0;
		for (int k = 0; k < 16; k++) {
			if (sortOrder[k] != cue) {
				if (isForbiddenTarget(sortOrder[k]) != 0) {
					continue;
				}
				// The cross product divided by the row length approximates the ball's
				// perpendicular distance from the cue line.
				if (abs(cross(bx, by, pathX[cue][pathLength[cue]],
						pathY[cue][pathLength[cue]], ballX[sortOrder[k]],
						ballY[sortOrder[k]])
						/ pathLength[cue]) <= 6
						&& distance(ballX[sortOrder[k]], ballY[sortOrder[k]],
								pathX[cue][pathLength[cue]],
								pathY[cue][pathLength[cue]])
								<= distance(ballX[cue], ballY[cue],
								pathX[cue][pathLength[cue]],
								pathY[cue][pathLength[cue]])) {
					best = sortOrder[k];
					break;
				}
			}
		}
		for (int k = 0; k < pathLength[cue]; k++) {
			if (best == cue || pocketed[best] != 0 || k < 0) {
				continue;
			}
			int found = tryBounce(pathX[cue][k], pathY[cue][k], cue, best, 16, k);
			if (found == 1) {
				n = k;
				cutIndex = n;
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Approximates a square root by stepping in fours. Points (0,0) to (3,4) give exactly 5, but
	 * (0,0) to (6,8) stops between 12 and 13 and returns 12. The search also stops once it passes
	 * the path row length.
	 */
	private static int distance(int x1, int y1, int x2, int y2) {
		int target = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
		int low = 0;
		int high = 1;
		while (low * low < target && high * high < target) {
			low += 4;
			high += 4;
			if (low > pathX[0].length - 1) {
				break;
			}
		}
		if (low * low == target) {
			return low;
		}
		if (high * high == target) {
			return high;
		}
		return (low + high) / 2;
	}
	
	// cross product
	private static int cross(int x1, int y1, int x2, int y2, int x3, int y3) {
		int result;
		// Twice the signed area of the triangle: positive on one side of the line through the
		// first two points, negative on the other, and 0 when all three points are in line.
		return result = x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2);
	}

	/**
	 * Maps a positive sign to -offset, a negative sign to +offset and zero to 0. tryBounce uses it
	 * to pick the deflection side.
	 */
	private static int signedOffset(int offset, int sign) {
		if (sign == 0) {
			return 0;
		} else if (sign > 0) {
			return -offset;
		}
		return offset;
	}

	/**
	 * Reports contact when point (x,y) is within 6 pixels of the target and no farther from
	 * origin's start than the target is. On contact it traces the target along the line through
	 * its centre into its row, and the source along a deflection to one side into row source.
	 */
	private static int tryBounce(int x, int y, int origin, int target,
			int source, int setX) {
		int result = 1;
		straightHit = 0;
		if (distance(x, y, pathX[origin][0], pathY[origin][0]) <= distance(
				pathX[origin][0], pathY[origin][0], ballX[target],
				ballY[target])
				&& distance(x, y, ballX[target], ballY[target]) <= 6) {
			result = 0;
		}
		if (result == 0) {
			int adjX = pathX[origin][pathLength[origin]];
			int adjY = pathY[origin][pathLength[origin]];
			// If the contact lies at or past the row's end, a point mirrored beyond the end stands
			// in for the end when choosing the side.
			if (pathLength[origin] <= setX && pathLength[origin] > 0) {
				adjX = 2 * pathX[origin][pathLength[origin]] - pathX[origin][0];
				adjY = 2 * pathY[origin][pathLength[origin]] - pathY[origin][0];
			}
			int sideSignal = cross(x, y, ballX[target], ballY[target], adjX,adjY);
			sideSignal = signedOffset(7, sideSignal);
			int[] tRefl = new int[2];
			if (sideSignal != 0) {
				tRefl = computeReflect(ballX[target], ballY[target], x, y,
						sideSignal);
			} else {
				// For a dead-straight hit, the cue ball is sent back through the contact point
				// away from the target, and other balls are aimed at the target's centre.
				if (origin == 15) {
					tRefl[0] = 2 * x - ballX[target];
					tRefl[1] = 2 * y - ballY[target];
				} else {
					tRefl[0] = ballX[target];
					tRefl[1] = ballY[target];
				}
				straightHit = 1;
			}
			int[] tNext = extendLine(x, y, ballX[target], ballY[target]);
			tracePath(ballX[target], ballY[target], tNext[0], tNext[1], target, 0);
			int[] cNext = extendLine(x, y, tRefl[0], tRefl[1]);
			tracePath(x, y, cNext[0], cNext[1], source, 0);
			hitBall[hitCount] = target;
			hitCount++;
			return 1;
		} else {
			return 0;
		}
	}

	private static int abs(int i) {
		if (i < 0) {
			i = -i;
		}
		return i;
	}

	/**
	 * Fills row cue with one point per unit step along the longer axis. For example, (10,10) to
	 * (13,16) gives (10,10),(11,12),(11,13),(12,14),(12,15),(13,16) with pathLength 5, since the
	 * first step point is replaced by the start and the count is cut to the last index.
	 */
	private static void tracePath(int x1, int y1, int x2, int y2, int cue,
			int limit) {
		stepX = 0;
		stepY = 0;
		pathLength[cue] = 0;
		int dx = x2 - x1;
		int dy = y2 - y1;
		int length = distance(x1, y1, x2, y2);
		// A segment shorter than 3 restarts from the ball's own position so that the direction is
		// not lost.
		if (length < 3 && cue < 16) {
			x1 = ballX[cue];
			y1 = ballY[cue];
			dx = x2 - x1;
			dy = y2 - y1;
		}
		// With limit 1, rails are ignored and at least 10 steps are taken, so the stick and the
		// computer's placement always have points to use.
		if (length < 10 && limit == 1) {
			length = 10;
		}
		for (int s = 0; s < length; s++) {
			if (abs(dx) >= abs(dy)) {
				if (dx != 0 && abs(stepX + dx / abs(dx)) <= abs(dx)) {
					stepX += dx / abs(dx);
					stepY = stepX * dy / dx;
					pathX[cue][pathLength[cue]] = x1 + stepX;
					pathY[cue][pathLength[cue]] = y1 + stepY;
					if (limit == 0) {
						if (pathX[cue][pathLength[cue]] > railRight
								|| pathX[cue][pathLength[cue]] < railLeft
								|| pathY[cue][pathLength[cue]] > railBottom
								|| pathY[cue][pathLength[cue]] < railTop) {
							break;
						}
					}
					pathLength[cue]++;
				}
			} else if (abs(dy) > abs(dx) && dy != 0
					&& abs(stepY + dy / abs(dy)) <= abs(dy)) {
				stepY += dy / abs(dy);
				stepX = stepY * dx / dy;
				pathY[cue][pathLength[cue]] = y1 + stepY;
				pathX[cue][pathLength[cue]] = x1 + stepX;
				if (limit == 0
						&& (pathX[cue][pathLength[cue]] > railRight
								|| pathX[cue][pathLength[cue]] < railLeft
								|| pathY[cue][pathLength[cue]] > railBottom || pathY[cue][pathLength[cue]] < railTop)) {
					break;
				}
				pathLength[cue]++;
			}
			if (pathLength[cue] > pathX[cue].length - 1) {
				pathLength[cue] = pathX[cue].length - 1;
			}
		}
		if (pathLength[cue] > 0) {
			pathLength[cue]--;
			pathX[cue][0] = x1;
			pathY[cue][0] = y1;
		}
	}

	/**
	 * Lowers power by 2 once the ball has moved its threshold distance at that power, then
	 * restarts the distance count.
	 */
	private static void checkPowerDrop(int cue) {
		if (ballPower[cue] > 0 && distanceMoved[cue] >= pushThresholds[ballPower[cue]]) {
			ballPower[cue] -= 2;
			distanceMoved[cue] = 0;
		}
	}

	/**
	 * Doubles the segment's far end away from x1,y1 until it leaves a 40-pixel margin around the
	 * screen or 10 doublings pass. For example, (50,50) to (52,50) grows to x 54, 58, 66, 82, 114,
	 * 178, then 306.
	 */
	private static int[] extendLine(int x1, int y1, int x2, int y2) {
		int steps = 0;
		int[] res = new int[2];
		while (steps < 30 && x2 < screenWidth + 40 && x2 > -40
				&& y2 < tableHeight + 40 && y2 > -40) {
			x2 = 2 * x2 - x1;
			y2 = 2 * y2 - y1;
			steps += 3;
		}
		res[0] = x2;
		res[1] = y2;
		return res;
	}

	/**
	 * Gives the bounce direction for a path that ran from (x1,y1) to (x2,y2). A side rail keeps
	 * the x of the start and mirrors y, a top or bottom rail mirrors x, and in a corner the
	 * direction heads back toward the start; the result is then extended from the rail point.
	 */
	private static int[] reflectPoint(int x1, int y1, int x2, int y2) {
		int[] res = {x1, y1};
		int fromX = x2;
		int fromY = y2;
		int toX = x1;
		int toY = y1;
		if (y2 > railTop + 1 && y2 < railBottom - 1
				&& (x2 <= railLeft + 1 || x2 >= railRight - 1)) {
			toX = x1;
			toY = 2 * y2 - y1;
		} else if (x2 > railLeft + 1 && x2 < railRight - 1
				&& (y2 <= railTop + 1 || y2 >= railBottom - 4)) {
			toY = y1;
			toX = 2 * x2 - x1;
		}
		int[] result = extendLine(fromX, fromY, toX, toY);
		res[0] = result[0];
		res[1] = result[1];
		return res;
	}

	/**
	 * Walks the perimeter clockwise from the top-left: the top edge left to right, the right side
	 * down, the bottom right to left, then the left side up. On the default table, 200 gives
	 * (113,87) and 400 gives (34,208).
	 */
	private static void updateCueLine() {
		if (aimIndex >= 0 && aimIndex < tableWidth) {
			aimX = aimIndex;
			aimY = 0;
		} else if (aimIndex >= tableWidth
				&& aimIndex < tableWidth + tableHeight) {
			aimX = tableWidth;
			aimY = aimIndex - tableWidth;
		} else if (aimIndex >= tableWidth + tableHeight
				&& aimIndex < 2 * tableWidth + tableHeight) {
			aimX = 2 * tableWidth + tableHeight - aimIndex;
			aimY = tableHeight;
		} else if (aimIndex >= 2 * tableWidth + tableHeight
				&& aimIndex < 2 * (tableWidth + tableHeight)) {
			aimX = 0;
			aimY = 2 * (tableWidth + tableHeight) - aimIndex;
		}
		applyCue();
	}

	private static void applyCue() {
		// The stick points from the cue ball away from the aim point, so the aim is mirrored
		// through the ball before extending it.
		int adjX = 2 * ballX[15] - aimX;
		int adjY = 2 * ballY[15] - aimY;
		int[] extended = extendLine(ballX[15], ballY[15], adjX, adjY);
		targetX = extended[0];
		targetY = extended[1];
		tracePath(ballX[15], ballY[15], targetX, targetY, 17, 1);
		// The stick line is capped at three quarters of the table height, and its end moves to the
		// capped point.
		if (pathLength[17] > tableHeight * 3 / 4) {
			pathLength[17] = tableHeight * 3 / 4;
			targetX = pathX[17][pathLength[17]];
			targetY = pathY[17][pathLength[17]];
		}
		tracePath(ballX[15], ballY[15], aimX, aimY, 15, 0);
		// Until findTarget finds a contact, the aim line runs to the end of the cue's path.
		cutIndex = pathLength[15];
	}

	private static void handleHeldKeys() {
		int target;
		// In practice put-back, putBackMode 1 cycles through the potted list with wraparound, and
		// putBackMode 3 moves the returned ball.
		if (putBackMode != 0 && putBackMode != 2 && practiceMode != 0) {
			if (putBackMode == 1) {
				if (upPressed == 1) {
					if (selectedIndex > 0) {
						selectedIndex--;
					} else {
						selectedIndex = pottedCount - 1;
					}
				} else if (downPressed == 1) {
					if (selectedIndex < pottedCount - 1) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}
				}
				return;
			} else if (putBackMode == 3) {
				if (upPressed == 1 || downPressed == 1) {
					target = selectedIndex;
				} else {
					return;
				}
			} else {
				return;
			}
		} else if (upPressed == 1) {
			// While aiming, the first two presses step by 1 and later ones by 5. Up presses lower
			// aimIndex and down presses raise it.
			if (cueInHand == 0) {
				if (pressCount < 2) {
					pressCount++;
					aimCounterClockwise();
				} else if (pressCount >= 2) {
					aimClockwiseFast();
				}
				return;
			}
			// The cue ball cannot be moved until the hand has finished sliding in.
			if (handOffset > 0) {
				return;
			}
			target = 15;
		} else if (downPressed == 1) {
			if (cueInHand == 0) {
				if (pressCount < 2) {
					pressCount++;
					aimClockwise();
				} else if (pressCount >= 2) {
					aimCounterClockwiseFast();
				}
				return;
			}
			if (handOffset > 0) {
				return;
			}
			target = 15;
		} else {
			return;
		}
		moveCueMark(target);
	}

	/**
	 * Does nothing while the computer is thinking. The menu contents depend on tournamentMatch and,
	 * in practice, on whether the game has ended.
	 */
	public static void openMenu() {
		if (inputLocked == 0 && showThinking == 0) {
			if (practiceMode == 0 || gameOver == 0) {
				GameSettings.menuItems = game.host
						.createMenu(13 + tournamentMatch);
			} else {
				GameSettings.menuItems = game.host.createMenu(15);
			}
			screenState = 9;
		}
	}

	/**
	 * UP and RIGHT set downPressed, and LEFT and DOWN set upPressed. Both keep lastKey for cue
	 * placement. The left soft key confirms like FIRE, and in practice it undoes.
	 */
	public final void onKey(int keyCode) {
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.RIGHT:
			if (screenState == 9) {
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = GameSettings.menuItems.length - 1;
				}
			} else if (inputLocked == 0 && screenState == 1 && popupShown != 1) {
				if (cueInHand == 0) {
					downPressed = 1;
					return;
				} else if (cueInHand == 1) {
					downPressed = 1;
					lastKey = keyCode;
					return;
				}
			}
			break;
		case Canvas.LEFT:
		case Canvas.DOWN:
			if (screenState == 9) {
				if (menuIndex < GameSettings.menuItems.length - 1) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
			} else if (inputLocked == 0 && screenState == 1 && popupShown != 1) {
				if (cueInHand == 0) {
					upPressed = 1;
				} else if (cueInHand == 1) {
					upPressed = 1;
					lastKey = keyCode;
				}
			}
			break;
		case Canvas.FIRE:
		case GameCanvas.LEFT_SOFT_KEY:
			if (practiceMode == 1 && screenState == 1 && undoDepth > 0
					&& ballsMoving == 0 && keyCode == GameCanvas.LEFT_SOFT_KEY) {
				popUndo();
			} else if (screenState == 9) {
				if (practiceMode == 0 || gameOver == 0) {
					if (menuIndex == 0) {
						screenState = 1;
					} else if (menuIndex == 2 - tournamentMatch) {
						game.showMainMenu();
						practiceMode = 0;
						screenState = 1;
					} else if (menuIndex == 1 && tournamentMatch == 0) {
						resetGame();
					} else if (menuIndex == 3 - tournamentMatch) {
						game.showMainMenu();
						screenState = 1;
						game.menuChoice = 2;
						game.showText(4, 0, 44, GameSettings.texts[37], GameSettings.texts[40], GameSettings.texts[41]);
					}
				} else {
					screenState = 1;
					if (menuIndex == 0) {
						resetGame();
					} else if (menuIndex == 1) {
						practiceMode = 0;
						game.showMainMenu();
					} else if (menuIndex == 2) {
						game.showMainMenu();
						game.menuChoice = 2;
						game.showText(4, 0, 44, GameSettings.texts[37], GameSettings.texts[40], GameSettings.texts[41]);
					}
				}
			} else if (popupShown == 1 || keyCode == GameCanvas.LEFT_SOFT_KEY) {
				// Dismissing the hint ends it for good against the computer or once both players
				// have seen it. Otherwise it resets to 0 so the other player gets it.
				if (popupShown == 1 && keyCode != GameCanvas.LEFT_SOFT_KEY) {
					popupShown = hintSeen[0] != 0 && hintSeen[1] != 0 || 
							vsComputer != 0 ? 2 : 0;
				}
			} else if (cueInHand == 0 && screenState == 1 && inputLocked == 0) {
				if (charging == 1
						&& (vsComputer == 0 || currentPlayer == 0)
						&& canMove == 1 && screenState == 1 && power > 0) {
					shoot();
					return;
				}
				if (charging == 0
						&& (vsComputer == 0 || currentPlayer == 0)
						&& canMove == 1 && screenState == 1) {
					charging = 1;
					return;
				}
			} else if (cueInHand == 1 && screenState == 1 && inputLocked == 0
					&& ballCount == 16) {
				if (putBackMode != 0 && putBackMode != 2 && practiceMode != 0) {
					if (putBackMode == 1) {
						// Returns the chosen potted ball to the table centre, closes its slot in
						// the bucket list, with the sprite positions, frees its place in its group
						// row and switches to moving it. selectedIndex now holds the ball number.
						pocketed[pottedBall[selectedIndex]] = 0;
						putBackMode = 3;
						ballX[pottedBall[selectedIndex]] = tableWidth / 2;
						ballY[pottedBall[selectedIndex]] = tableHeight / 2;
						pottedCount--;
						handOffset = 0;
						int slot = selectedIndex;
						selectedIndex = pottedBall[slot];
						for (int i = slot; i < pottedCount; i++) {
							pottedBall[i] = pottedBall[i + 1];
							pottedX[i] = pottedX[i + 1];
							pottedY[i] = pottedY[i + 1];
						}
						for (int i = 0; i < 7; i++) {
							if (pocketTaken[0][i] == selectedIndex) {
								pocketTaken[0][i] = -1;
							}
							if (pocketTaken[1][i] == selectedIndex) {
								pocketTaken[1][i] = -1;
							}
						}
					} else if (putBackMode == 3) {
						putBackMode = 2;
						handOffset = 0;
					}
					return;
				}
				// Fixes the cue ball's spot and starts the hand sliding out. layoutDirty 0 makes
				// paintFrame rebuild the aim once aiming begins.
				cueInHand = 2;
				frameTimer = 0;
				layoutDirty = 0;
				handReturn = screenHeight - ballY[15] + 20;
				return;
			} else if (screenState == 4 || screenState == 5
					|| screenState == 6 || screenState == 7 || screenState == 8) {
				// Dismissing the no-contact banner (state 5) gives ball in hand at the start line
				// before play resumes.
				if (screenState == 5) {
					ballX[15] = cueStartX;
					ballY[15] = cueStartY;
					cueInHand = 1;
					handOffset = screenHeight - ballY[15] + 20;
				}
				screenState = 1;
				return;
			}
			break;
		case GameCanvas.RIGHT_SOFT_KEY:
			openMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles a key release: pressCount always resets, and releasing a direction clears both press
	 * flags so aiming stops.
	 */
	public static void onKeyReleased(int keyCode) {
		pressCount = 0;
		int gameAction = game.toGameAction(keyCode);
		switch (gameAction) {
		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.DOWN:
			upPressed = 0;
			downPressed = 0;
			pressCount = 0;
			break;
		default:
			break;
		}
	}
}

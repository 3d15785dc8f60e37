/*
 * Runs a full-screen MIDP Canvas as a state machine in which the integer state chooses what paint
 * draws and how key presses are handled. The constructor starts a thread that requests a repaint
 * every 30 ms. loadImages then loads the shared images while advancing the renderer's loadProgress
 * and painting synchronously, creates the MusicPlayer and GameSession, and asks the host to load
 * saved data. keyPressed turns key codes into game actions, plus two pseudo codes for the soft
 * keys, and dispatches them by state to MenuRenderer methods, to private helpers that open
 * sub-menus, or to the session while state is 25. Screen changes swap the shared background,
 * smallPlayersImage and GameSession.clothImage by nulling the old image and loading a scaled copy
 * of the new one.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // Pseudo game actions reported for the soft keys
    static final int LEFT_SOFT_KEY = 3081;
    /**
     * Both values are case labels in keyPressed's switch next to the game action and KEY_NUM
     * constants, so they must differ from every other label there or the switch would not compile.
     */
    static final int RIGHT_SOFT_KEY = 3082;

    /**
     * Owner that builds menus and wrapped text, loads saved game and stats, opens the more-games
     * link and is asked to exit from the confirm screen in state 4.
     */
    public LVDPool host;
    public MenuRenderer renderer;
    /**
     * Created in loadImages and reused by enterGame, which only lays it out and resets it; it
     * receives paint calls and translated key actions while state is 25.
     */
    public GameSession match;
    /**
     * Static and null until loadImages creates it, so showNotify and hideNotify check for null,
     * while loadBoardMask, showMainMenu, showResult, paint's state 10 branch and the state 1 key
     * handling call it directly.
     */
    public static MusicPlayer music = null;
    /**
     * Starts at -1, which paint draws as the loading progress bar; paint and keyPressed both
     * branch on this value, and every screen change below is a new value stored here.
     */
    public int state = -1;
    public Image menuButton = null;
    /**
     * Holds two images, loaded from /game/button0.png and /game/button1.png in loadImages.
     */
    public Image[] buttonImages;
    public Image playerBall = null;
    public Image arrowImage = null;
    public Image background = null;
    public Image kikLogo = null;
    public Image letter5Image = null;
    public Image letter3Image = null;
    public Image letter4Image = null;
    public Image smallPlayersImage = null;
    public Thread gameThread;
    public int aimHidden = 0;
    public int spriteColumn = 0;
    /**
     * Side length used when the smallPlayers.png strip is scaled to eight tiles, tileSize*8 wide
     * and tileSize high.
     */
    public int tileSize = 32;
    /**
     * Set to 0 before the exit confirm text is shown; the right soft key in state 4 acts only on 0
     * or 2.
     */
    public int menuChoice = 0;

    /**
     * Switches to full-screen mode before reading the width and height into GameSettings, so later
     * scaling uses the size read after that switch. A missing or unreadable letter4.png is ignored
     * and leaves the field null.
     */
    public GameCanvas(LVDPool host) {
        this.host = host;
        this.setFullScreenMode(true);
        GameSettings.screenWidth = this.getWidth();
        GameSettings.screenHeight = this.getHeight();
        try {
            this.letter4Image = Image.createImage("/letter4.png");
        }
        catch(Exception e) {
        }
        
        this.renderer = new MenuRenderer(this);
        // The thread is started exactly once, here.
        this.startThread();
        // Scales the base 32 to the screen height against 208 with integer division. Example: a
        // 320-pixel screen gives 32*320/208 = 10240/208 = 49.
        this.tileSize = this.tileSize * GameSettings.screenHeight / 208;
    }

    /**
     * Prepares a match. It resets the loading bar, reloads the eight-tile player strip for mode 1,
     * drops the menu background, then lays out and resets the session. Every caller sets state to
     * 10 first, so paint keeps drawing the progress bar meanwhile.
     */
    private void enterGame(int mode) {
        // paint's state 10 branch adds 2 per frame and starts music track 1 once this passes 100,
        // so resetting to 0 restarts both the bar and that wait.
        this.renderer.loadProgress = 0;
        if(mode == 1) {
            // Clearing the field first means the old strip is no longer referenced while the new
            // one loads; if loading throws IOException the field stays null.
            this.smallPlayersImage = null;

            try {
                this.smallPlayersImage = scaleImage(Image.createImage("/smallPlayers.png"), this.tileSize * 8, this.tileSize);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        if(this.background != null) {
            this.background = null;
        }

        // The session is created on first use and reused afterwards. layout and resetGame run
        // on every entry.
        if(this.match == null) {
            this.match = new GameSession(this);
        }

        this.match.layout();
        this.match.resetGame();
    }

    /**
     * Used whenever play resumes in state 25. It switches music to track 1, drops the menu
     * background and loads the board mask scaled to the full screen only when the static
     * clothImage is null. showMainMenu and showResult clear clothImage, so it is reloaded after
     * those screens.
     */
    private void loadBoardMask() {
        music.playTrack(1);
        if(this.background != null) {
            this.background = null;
        }

        if(GameSession.clothImage == null) {
            try {
                GameSession.clothImage = scaleImage(Image.createImage("/game/brdmask.png"), GameSettings.screenWidth, GameSettings.screenHeight);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns to the main menu. prepareMainMenu resets the menu and sets state 3, the board mask
     * is released, and music track 0 starts.
     */
    public final void showMainMenu() {
        this.prepareMainMenu();
        this.state = 3;
        if(GameSession.clothImage != null) {
            GameSession.clothImage = null;
        }

        // splash.png is loaded only when no background is held, so a background already set stays;
        // callers that want the splash clear background before calling.
        if(this.background == null) {
            try {
                this.background = scaleImage(Image.createImage("/splash.png"), GameSettings.screenWidth, GameSettings.screenHeight);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        
        music.playTrack(0);
    }

    /**
     * Shows a result screen with state = 26 + kind: kind 0 gives 26 (drawResults), 1 gives 27
     * (drawLossResults), 2 gives 28 (drawWinPortrait), 3 gives 29 (drawLossText).
     */
    public final void showResult(int kind) {
        if(GameSession.clothImage != null) {
            GameSession.clothImage = null;
        }

        // As in showMainMenu, the tournament-win picture is loaded only when no background is
        // held.
        if(this.background == null) {
            try {
                this.background = scaleImage(Image.createImage("/backgr_tournament_win.png"), GameSettings.screenWidth, GameSettings.screenHeight);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        // A player portrait exists only for playerOneAvatar 0 to 3, loaded as player1.png to
        // player4.png.
        if(kind == 2 && GameSettings.playerOneAvatar < 4) {
            this.smallPlayersImage = null;

            try {
                this.smallPlayersImage = Image.createImage("/player" + (GameSettings.playerOneAvatar + 1) + ".png");
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        this.state = 26 + kind;
        // Kinds 0 and 1 build the wrapped text texts[29] + playerTwoName, 40 pixels narrower than
        // the screen, and menu 30 for the result carousel. Kind 3 builds the same text without a
        // menu, and kind 2 builds neither.
        if(kind == 1 || kind == 0) {
            this.host.initText(GameSettings.texts[29] + GameSettings.playerTwoName, GameSettings.screenWidth - 40);
            GameSettings.menuItems = this.host.createMenu(30);
        }

        if(kind == 3) {
            this.host.initText(GameSettings.texts[29] + GameSettings.playerTwoName, GameSettings.screenWidth - 40);
        }
        
        music.playTrack(0);
    }

    /**
     * Creates the thread on first use and starts it. Thread.start throws
     * IllegalThreadStateException if the same Thread is started twice, so this runs once from the
     * constructor.
     */
    private synchronized void startThread() {
        try {
            if(this.gameThread == null) {
                this.gameThread = new Thread(this);
            }

            this.gameThread.start();
        }
        catch(Throwable ex) {
            throw ex;
        }
    }

    /**
     * Advances loadProgress by 11, repainting synchronously after each step so the bar visibly
     * moves during loading on the calling thread, then pauses 20 ms. It then loads the image,
     * scaled to the full screen when scaled is non-zero. It returns null when the resource fails
     * with IOException.
     */
    public final Image loadImage(String path, int scaled) {
        Image image = null;

        for(int x = 0; x < 11; ++x) {
            ++this.renderer.loadProgress;
            this.repaintNow();
        }

        try {
            Thread.sleep(20L);
        }
        catch(InterruptedException ex) {
            ex.printStackTrace();
        }
        
        try {
            if(scaled == 0) {
                image = Image.createImage(path);
            }
            else {
                image = scaleImage(Image.createImage(path), GameSettings.screenWidth, GameSettings.screenHeight);
            }
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }

        return image;
    }

    /**
     * Loads the shared images in order. The nine loadImage calls add 11 each, 99 in all, and the
     * two direct increments add 5 more, so loadProgress ends 104 above its starting value.
     */
    public final void loadImages() {
        // Any exception other than the IOException caught inside loadImage skips the remaining
        // loads, but the code after this block still runs.
        try {
            this.buttonImages = new Image[2];
    
            for(int i = 0; i < this.buttonImages.length; ++i) {
                this.buttonImages[i] = this.loadImage("/game/button" + i + ".png", 0);
            }
    
            this.arrowImage = this.loadImage("/arrow.png", 0);
            this.background = this.loadImage("/splash1.png", 1);
            this.kikLogo = this.loadImage("/kiklogo1.png", 0);
            this.menuButton = this.loadImage("/menu_button.png", 0);
            this.playerBall = this.loadImage("/game/Playerball_02.png", 0);
            this.renderer.loadProgress += 4;
            this.letter5Image = this.loadImage("/letter5.png", 0);
            this.letter3Image = this.loadImage("/letter3.png", 0);
        }
        catch(Exception e) {
        }

        // music stays null until this point, which is why showNotify and hideNotify guard against
        // null.
        music = new MusicPlayer();
        ++this.renderer.loadProgress;
        this.repaintNow();
        // The session must exist before the host loads the saved game and stats, because both
        // calls follow this line.
        this.match = new GameSession(this);
        this.host.loadGame();
        this.host.loadStats();
    }

    // Nearest-neighbour scaling: first stretches columns, then rows
    public static Image scaleImage(Image source, int width, int height) {
        int w = source.getWidth();
        int h = source.getHeight();
        
        // Returns the source object itself when the size already matches, so the caller may
        // receive the same Image it passed in.
        if (w == width && h == height) {
            return source;
        }
        
        // First pass: an image of the target width but the original height, filled one column at a
        // time.
        Image scaledU = Image.createImage(width, h);
        Graphics graph = scaledU.getGraphics();
        
        // Step in 16.16 fixed point, with xPos starting at half a step so each column samples the
        // source near its centre. Example: w = 100, width = 200 gives step 32768 (0.5); columns 0,
        // 1 and 2 sample source columns 0, 0 and 1 (16384, 49152 and 81920 shifted right by 16).
        // width must be positive or the division throws ArithmeticException, and w must stay below
        // 32768 so w << 16 fits in an int.
        int step = (w << 16) / width;
        int xPos = step / 2;
        
        for (int i = 0; i < width; ++i) {
            // The clip allows one destination column; shifting the draw left by the sampled source
            // column makes exactly that source column land at x = i. Anchor 20 is TOP | LEFT.
            graph.setClip(i, 0, 1, h);
            graph.drawImage(source, i - (xPos >> 16), 0, 20);
            xPos += step;
        }
        
        // Image.createImage(width, height) gives a mutable image that starts opaque white, so
        // transparent source pixels do not stay transparent in the result.
        Image dst = Image.createImage(width, height);
        graph = dst.getGraphics();
        
        // Second pass repeats the same sampling for rows, reading from the column-scaled image;
        // height must be positive for this division.
        step = (h << 16) / height;
        int yPos = step / 2;
        
        for (int i = 0; i < height; ++i) {
            graph.setClip(0, i, width, 1);
            graph.drawImage(scaledU, 0, i - (yPos >> 16), 20);
            yPos += step;
        }
        
        return dst;
    }

    /**
     * Resumes music only once loadImages has created the player.
     */
    public final void showNotify() {
        if(music != null) {
            music.resume();
        }
    }

    /**
     * Pauses music if it exists. When the canvas is hidden during play (state 25),
     * GameSession.openMenu is also called.
     */
    public final void hideNotify() {
        if(music != null) {
            music.pause();
        }
        if(this.match != null && this.state == 25)
        	GameSession.openMenu();
    }

    /**
     * States 4, 5 and 12 draw the wrapped text view. States 6 to 9 and 19 draw the carousel.
     * States not listed, such as 21 to 24, draw nothing.
     */
    public final void paint(Graphics g) {
        // State -1 and state 10 both draw the progress bar, with arguments 0 and 25.
        if(this.state == -1) {
            this.renderer.drawProgress(g, 0);
        }
        else if(this.state == 0) {
            this.renderer.drawSplash(g);
        }
        else if(this.state == 1) {
            this.renderer.drawSoundQuestion(g);
        }
        else if(this.state == 2) {
            this.renderer.drawIntro(g);
        }
        else if(this.state == 3) {
            this.renderer.drawRevealAnimation(g);
        }
        else if(this.state != 4 && this.state != 5 && this.state != 12) {
            if(this.state != 6 && this.state != 7 && this.state != 8 && this.state != 9 && this.state != 19) {
                if(this.state == 11) {
                    this.renderer.drawListMenu(g);
                }
                else if(this.state == 13) {
                    // States 13, 14 and 16 all draw through drawPlayerOne, and states 18 and 20
                    // both draw the bracket.
                    this.renderer.drawPlayerOne(g);
                }
                else if(this.state == 14) {
                    this.renderer.drawPlayerOne(g);
                }
                else if(this.state == 15) {
                    this.renderer.drawCharacterSelect(g);
                }
                else if(this.state == 16) {
                    this.renderer.drawPlayerOne(g);
                }
                else if(this.state == 17) {
                    this.renderer.drawPlayerTwo(g);
                }
                else if(this.state == 18) {
                    this.renderer.drawBracket(g);
                }
                else if(this.state == 20) {
                    this.renderer.drawBracket(g);
                }
                else if(this.state == 10) {
                    // Each frame in state 10 adds 2 to loadProgress. Starting from 0 after
                    // enterGame, the 51st frame reaches 102 and starts track 1, and playTrack(1)
                    // is called again on each later frame while the state stays 10.
                    this.renderer.drawProgress(g, 25);
                    this.renderer.loadProgress += 2;
                    if(this.renderer.loadProgress > 100) {
                        music.playTrack(1);
                    }
                } else if(this.state == 25) {
                    // During play the session draws everything itself.
                    this.match.paint(g);
                }
                else if(this.state == 26) {
                    this.renderer.drawResults(g);
                }
                else if(this.state == 27) {
                    this.renderer.drawLossResults(g);
                }
                else if(this.state == 29) {
                	this.renderer.drawLossText(g);
                }
                else if(this.state == 28) {
                	this.renderer.drawWinPortrait(g);
                }
                else if(this.state == 30) {
                    this.renderer.drawWebsite(g);
                }
            }
            else {
                this.renderer.drawCarousel(g);
            }
        }
        else {
            this.renderer.drawMessage(g);
        }

    }

    /**
     * Only play (state 25) reacts to releases. The raw key code is passed on, unlike keyPressed,
     * which gives the session a translated action.
     */
    public final void keyReleased(int keyCode) {
        if(this.state == 25) {
            GameSession.onKeyReleased(keyCode);
        }
    }

    /**
     * Repeats re-run keyPressed for every key except both soft keys and FIRE, so holding a confirm
     * or back key does not trigger it again.
     */
    public final void keyRepeated(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if(!GameSettings.isLeftSoftKey(keyCode, gameAction) && gameAction != FIRE && !GameSettings.isRightSoftKey(keyCode, gameAction)) {
            this.keyPressed(keyCode);
        }

    }

    /**
     * Resets the reveal counters and menu index and sets state 3. When a session exists and the
     * last match was a tournament match, the bracket is advanced and the current pair updated
     * before the menu items are rebuilt by the host.
     */
    private void prepareMainMenu() {
        this.renderer.revealedCount = 0;
        this.renderer.revealedRows = 0;
        this.renderer.menuIndex = 0;
        this.state = 3;
        if(this.match != null && GameSession.tournamentMatch == 1) {
            this.renderer.advanceBracket();
            this.renderer.updateCurrentPair();
        }

        this.host.buildMainMenu();
        // menuButton must already be loaded. Example: 5 items with a 30-pixel button on a
        // 320-pixel screen give slideTarget = 320 - 5*32 = 160.
        this.renderer.slideTarget = this.renderer.screenHeight - GameSettings.menuItems.length * (this.menuButton.getHeight() + 2);
        // A non-zero slideY jumps straight to the new target; slideY 0 is left unchanged.
        if(this.renderer.slideY != 0) {
            this.renderer.slideY = this.renderer.slideTarget;
        }

    }

    /**
     * Builds menu menuId from the host into GameSettings.menuItems, sets renderer.menuIndex to
     * page, switches state and stores the left soft label.
     */
    private void setMenu(int menuId, int page, int newState, String leftLabel, String rightLabel) {
        GameSettings.menuItems = this.host.createMenu(menuId);
        this.renderer.menuIndex = page;
        this.state = newState;
        GameSettings.leftSoftLabel = leftLabel;
    }

    /**
     * Stores the left soft label and the hint text in GameSettings and switches state, keeping the
     * current menu items.
     */
    private void setScreen(String leftLabel, String rightLabel, String hint, int newState) {
        GameSettings.leftSoftLabel = leftLabel;
        GameSettings.hintText = hint;
        this.state = newState;
    }

    /**
     * Handles FIRE on the opponent menu (state 8). Index 2 goes back to the play menu (state 6).
     * Index 1 leads to state 16, then 17, where FIRE starts a match with vsComputer 0. Index 0
     * leads to state 14, then 15, where FIRE starts a match with vsComputer 1.
     */
    private void openOpponentMenu() {
        if(this.renderer.menuIndex == 2) {
            this.setMenu(6, 0, 6, GameSettings.texts[20], GameSettings.texts[21]);
        }
        else if(this.renderer.menuIndex == 1) {
            this.background = null;

            try {
                this.background = scaleImage(Image.createImage("/oponent.png"), GameSettings.screenWidth, GameSettings.screenHeight);
            }
            catch(IOException e) {
                e.printStackTrace();
            }

            this.setScreen(GameSettings.texts[22], GameSettings.texts[21], GameSettings.texts[16], 16);
        }
        else if(this.renderer.menuIndex == 0) {
            this.background = null;

            try {
                this.background = scaleImage(Image.createImage("/oponent.png"), GameSettings.screenWidth, GameSettings.screenHeight);
            }
            catch(IOException e) {
                e.printStackTrace();
            }

            this.setScreen(GameSettings.texts[22], GameSettings.texts[21], GameSettings.texts[18], 14);
        }

    }

    /**
     * Handles FIRE on a result carousel (state 26 or 27). Index 2 returns to the main menu, index
     * 1 opens the tournament menu in state 9, and index 0 shows the bracket in state 18.
     */
    private void openResultMenu() {
        if(this.renderer.menuIndex == 2) {
            // Clearing the background first is what makes showMainMenu load splash.png, since it
            // loads only when none is held.
            if(this.background != null) {
                this.background = null;
            }

            this.showMainMenu();
        }
        else if(this.renderer.menuIndex == 1) {
            this.background = null;

            try {
                this.background = scaleImage(Image.createImage("/tournament.png"), GameSettings.screenWidth, GameSettings.screenHeight);
            }
            catch(IOException e) {
                e.printStackTrace();
            }

            this.setMenu(12, 0, 9, GameSettings.texts[20], GameSettings.texts[21]);
        }
        else if(this.renderer.menuIndex == 0) {
            if(this.smallPlayersImage != null) {
                this.smallPlayersImage = null;
            }

            try {
                // The strip here is a fixed 256 by 32, eight tiles of the base 32 pixels, unlike
                // the tileSize-based strip in enterGame.
                this.smallPlayersImage = scaleImage(Image.createImage("/smallPlayers.png"), 256, 32);
            }
            catch(IOException e) {
                e.printStackTrace();
            }

            this.setScreen(GameSettings.texts[22], GameSettings.texts[21], GameSettings.texts[43], 18);
        }

    }

    /**
     * Handles FIRE on the tournament menu (state 9). Index 2 returns to the play menu with the
     * splash background. Indices 1 and 0 call setupBracket with the same number, load the
     * fixed-size strip and show the bracket in state 18.
     */
    private void openNewTournamentMenu() {
        if(this.renderer.menuIndex == 2) {
            this.background = null;

            try {
                this.background = scaleImage(Image.createImage("/splash.png"), GameSettings.screenWidth, GameSettings.screenHeight);
            }
            catch(IOException e) {
                e.printStackTrace();
            }

            this.setMenu(6, 0, 6, GameSettings.texts[20], GameSettings.texts[21]);
        }
        else if(this.renderer.menuIndex == 1) {
            this.renderer.setupBracket(1);
            if(this.smallPlayersImage != null) {
                this.smallPlayersImage = null;
            }

            try {
                this.smallPlayersImage = scaleImage(Image.createImage("/smallPlayers.png"), 256, 32);
            }
            catch(IOException e) {
                e.printStackTrace();
            }

            this.setScreen(GameSettings.texts[22], GameSettings.texts[21], GameSettings.texts[43], 18);
        }
        else if(this.renderer.menuIndex == 0) {
            this.renderer.setupBracket(0);
            if(this.smallPlayersImage != null) {
                this.smallPlayersImage = null;
            }

            try {
                this.smallPlayersImage = scaleImage(Image.createImage("/smallPlayers.png"), 256, 32);
            }
            catch(IOException e) {
                e.printStackTrace();
            }

            this.setScreen(GameSettings.texts[22], GameSettings.texts[21], GameSettings.texts[43], 18);
        }

    }

    /**
     * Handles FIRE on the play menu (state 6). Index 6 returns to the main menu, 5 and 4 show
     * texts 46 and 45 in the scrolling view (state 12), 3 opens the options list (state 11), 2
     * starts a practice match, 1 opens the tournament menu (state 9), and 0 opens the opponent
     * menu (state 8).
     */
    private void openPlayMenu() {
        if(this.renderer.menuIndex == 6) {
            this.prepareMainMenu();
        }
        else if(this.renderer.menuIndex == 5) {
            this.showText(12, 0, 46, GameSettings.texts[34], "", GameSettings.texts[21]);
        }
        else if(this.renderer.menuIndex == 4) {
            this.showText(12, 0, 45, GameSettings.texts[33], "", GameSettings.texts[21]);
        }
        else if(this.renderer.menuIndex == 3) {
            // The options screen needs the music and aim label lists as well as its own items
            // (menu 9). showText does not touch menuItems, so they survive the call below.
            GameSettings.musicLabels = this.host.createMenu(10);
            GameSettings.aimLabels = this.host.createMenu(11);
            GameSettings.menuItems = this.host.createMenu(9);
            this.renderer.menuIndex = 0;
            this.showText(11, 0, 0, GameSettings.texts[35], "", GameSettings.texts[21]);
        }
        else if(this.renderer.menuIndex == 2) {
            // Practice sets practiceMode and enters loading state 10 like any match.
            GameSession.practiceMode = 1;
            this.state = 10;
            this.enterGame(1);
            // With gameLoaded 0, handleStartOption maps main menu indices without the leading
            // continue entry, so a practice match is not offered from there.
            GameSettings.gameLoaded = 0;
        }
        else if(this.renderer.menuIndex == 1) {
            this.background = null;

            try {
                this.background = scaleImage(Image.createImage("/tournament.png"), GameSettings.screenWidth, GameSettings.screenHeight);
            }
            catch(IOException e) {
                e.printStackTrace();
            }

            this.setMenu(12, 0, 9, GameSettings.texts[20], GameSettings.texts[21]);
        }
        else if(this.renderer.menuIndex == 0) {
            this.setMenu(7, 0, 8, GameSettings.texts[20], GameSettings.texts[21]);
        }

    }

    /**
     * Handles FIRE on the saved-tournament menu (state 7). Index 2 returns to the main menu with
     * the splash background. Index 1 shows the bracket view in state 20. Index 0 plays the next
     * pair through loading state 10 with putBackMode cleared.
     */
    private void openTournamentMenu() {
        if(this.renderer.menuIndex == 2) {
            this.background = null;

            try {
                this.background = scaleImage(Image.createImage("/splash.png"), GameSettings.screenWidth, GameSettings.screenHeight);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            
            this.prepareMainMenu();
        }
        else if(this.renderer.menuIndex == 1) {
            if(this.smallPlayersImage != null) {
                this.smallPlayersImage = null;
            }
            
            try {
                this.smallPlayersImage = scaleImage(Image.createImage("/smallPlayers.png"), 256, 32);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            
            // number of 40-pixel rows that fit on screen, rounded down to an even count
            this.renderer.rowCount = (this.renderer.screenHeight - 40) / 40;
            // Example: a 320-pixel screen gives (320 - 40) / 40 = 7 rows, rounded down to 6.
            this.renderer.rowCount = this.renderer.rowCount / 2 * 2;
            this.setScreen(GameSettings.texts[22], GameSettings.texts[21], GameSettings.texts[43], 20);
        }
        else if(this.renderer.menuIndex == 0) {
            this.renderer.updateCurrentPair();
            this.state = 10;
            this.enterGame(1);
            GameSession.putBackMode = 0;
        }

    }

    /**
     * The text is wrapped to screenWidth minus 46 pixels. scroll resets the text position.
     */
    public final void showText(int newState, int scroll, int textId, String hint
    		, String leftLabel, String rightLabel) {
        // Used for the exit confirm (4), the text view from the main menu (5), the options list
        // (11) and the play menu text (12).
        this.state = newState;
        this.renderer.listOffset = scroll;
        GameSettings.hintText = hint;
        GameSettings.leftSoftLabel = leftLabel;
        this.host.initText(GameSettings.texts[textId], this.renderer.screenWidth - 46);
    }

    /**
     * Handles FIRE on the main menu. With gameLoaded 1 the menu starts with a continue entry and
     * every other entry moves down one index. For example, index 2 with gameLoaded 1 and index 1
     * with gameLoaded 0 both show text 46 in state 5.
     */
    private void handleStartOption() {
        if(GameSettings.gameLoaded == 1 && this.renderer.menuIndex == 0) {
            // Continue: a tournament that is not mid-match opens the saved-tournament menu (state
            // 7), and a single match that is not mid-match starts again through loading state 10.
            if(GameSession.tournamentMatch == 1) {
                // A match that has started and is not over goes straight back to play,
                // without reloading or resetting the session.
                if(GameSession.matchStarted == 1 && GameSession.gameOver == 0) {
                    this.state = 25;
                    loadBoardMask();
                    return;
                }

                this.background = null;

                try {
                    this.background = scaleImage(Image.createImage("/tournament.png"), GameSettings.screenWidth, GameSettings.screenHeight);
                }
                catch(IOException e) {
                    e.printStackTrace();
                }

                this.setMenu(5, 0, 7, GameSettings.texts[20], GameSettings.texts[21]);
            }
            else if(GameSession.tournamentMatch == 0) {
                if(GameSession.matchStarted == 1 && GameSession.gameOver == 0) {
                    this.state = 25;
                    loadBoardMask();
                    return;
                }

                this.state = 10;
                this.enterGame(1);
                GameSettings.gameLoaded = 1;
            }
        }
        else if(GameSettings.gameLoaded == 1 && this.renderer.menuIndex == 1 || GameSettings.gameLoaded == 0 && this.renderer.menuIndex == 0) {
            // Opening the play menu clears gameLoaded, so the continue entry no longer shifts the
            // indices.
            GameSettings.gameLoaded = 0;
            this.setMenu(6, 0, 6, GameSettings.texts[20], GameSettings.texts[21]);
        }
        else if(GameSettings.gameLoaded == 1 && this.renderer.menuIndex == 2 || GameSettings.gameLoaded == 0 && this.renderer.menuIndex == 1) {
            this.showText(5, 0, 46, GameSettings.texts[34], "", GameSettings.texts[21]);
        }
        else if(GameSettings.gameLoaded == 1 && this.renderer.menuIndex == 3 || GameSettings.gameLoaded == 0 && this.renderer.menuIndex == 2) {
            // Exit confirm: menuChoice starts at 0, which makes the right soft key in state 4 go
            // back to the main menu.
            this.menuChoice = 0;
            this.showText(4, 0, 44, GameSettings.texts[37], GameSettings.texts[40], GameSettings.texts[41]);
        }
        else if(GameSettings.gameLoaded == 1 && this.renderer.menuIndex == 4 || GameSettings.gameLoaded == 0 && this.renderer.menuIndex == 3) {
            System.out.println("hgffggh");
            this.host.getMoreGame();
        }

    }
    
    
    /**
     * Lets other classes translate a key code with this canvas's game action mapping.
     */
    public final int toGameAction(int code) {
        return this.getGameAction(code);
    }

    public final void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        // Soft keys are tested first, because they take priority over whatever game action the
        // device maps to the same key.
        int action = GameSettings.isLeftSoftKey(keyCode, gameAction) ? GameCanvas.LEFT_SOFT_KEY : GameSettings.isRightSoftKey(keyCode, gameAction) ? GameCanvas.RIGHT_SOFT_KEY : gameAction;

        // The website screen (state 30) returns to state 3 on any key without rebuilding the menu.
        if (state == 30) {
            state = 3;
        } else if (state == 25) {
            match.onKey(action);
        } else if (state == 28 || state == 29) {
            background = null;
            try {
                background = scaleImage(Image.createImage("/splash.png"), GameSettings.screenWidth, GameSettings.screenHeight);
            } catch (IOException e) {
                e.printStackTrace();
            }
            prepareMainMenu();
        } else {
            switch (action) {
                case UP:
                case KEY_NUM2:
                    if (state == 5 || state == 12) {
                        renderer.scrollListUp();
                    } else if (state == 11) {
                        renderer.prevEntry();
                    } else if (state == 15) {
                        renderer.prevMenuItem();
                    } else if (state == 18 || state == 20) {
                        renderer.moveRowUp();
                    }
                    // up continues with the handling shared with left
                case LEFT:
                case KEY_NUM4:
                    // UP and LEFT share this block. States 3, 6 to 9, 19, 26 and 27 treat both the
                    // same. The remaining branches check the action, so an UP that fell through
                    // does not also change an option, a slot or a cursor.
                    if (state == 3 && renderer.sliding == 0 && renderer.revealDone == 1) {
                        if (renderer.revealedCount >= GameSettings.menuItems.length) {
                            renderer.scrollMenuUp();
                        }
                    } else if (state == 6 || state == 7 || state == 8 || state == 9 || state == 19 || state == 27 || state == 26) {
                        renderer.prevEntry();
                    } else if (state == 11 && (action == KEY_NUM4 || action == LEFT)) {
                        renderer.changeOptionLeft();
                    } else if ((state == 14 || state == 16) && (action == KEY_NUM4 || action == LEFT)) {
                        renderer.selectPrevSlot();
                    } else if (state == 17 && (action == KEY_NUM4 || action == LEFT)) {
                        renderer.cursorUp();
                    } else if ((state == 18 || state == 20) && (action == KEY_NUM4 || action == LEFT)) {
                        renderer.moveLeft();
                    }
                    break;
                case DOWN:
                case KEY_NUM8:
                    // DOWN mirrors UP and falls into the RIGHT block, whose action checks keep it
                    // from acting twice.
                    if (state == 5 || state == 12) {
                        renderer.scrollListDown();
                    } else if (state == 11) {
                        renderer.nextEntry();
                    } else if (state == 15) {
                        renderer.nextMenuItem();
                    } else if (state == 15) {
                        renderer.nextMenuItem();
                    } else if (state == 18 || state == 20) {
                        renderer.moveRowDown();
                    }
                    // down continues with the handling shared with right
                case RIGHT:
                case KEY_NUM6:
                    if (state == 3 && renderer.sliding == 0 && renderer.revealDone == 1) {
                        if (renderer.revealedCount >= GameSettings.menuItems.length) {
                            renderer.scrollMenuDown();
                        }
                    } else if (state == 6 || state == 7 || state == 8 || state == 9 || state == 19 || state == 27 || state == 26) {
                        renderer.nextEntry();
                    } else {
                        if (state == 11 && (action == KEY_NUM6 || action == RIGHT)) {
                            renderer.changeOptionRight();
                        } else if (state == 14 || state == 16) {
                            if (action == KEY_NUM6 || action == RIGHT) {
                                renderer.selectNextSlot();
                            }
                        } else if (state == 17 && (action == KEY_NUM6 || action == RIGHT)) {
                            renderer.cursorDown();
                        } else if ((state == 18 || state == 20) && (action == KEY_NUM6 || action == RIGHT)) {
                            renderer.moveRight();
                        }
                    }
                    break;
                case FIRE:
                case KEY_NUM5:
                case GameCanvas.LEFT_SOFT_KEY:
                    // State 1 with FIRE or the left soft key turns music on and starts track 0;
                    // the right soft key branch below moves on with music off.
                    if (state == 1) {
                        state = 2;
                        GameSettings.musicEnabled = 1;
                        music.playTrack(0);
                    } else if (state == 2 && renderer.introDelay >= 40) {
                        background = null;
                        try {
                            background = scaleImage(Image.createImage("/splash.png"), GameSettings.screenWidth, GameSettings.screenHeight);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        prepareMainMenu();
                    } else if (state == 3 && renderer.sliding == 0 && renderer.revealDone == 1) {
                        // The main menu ignores FIRE until sliding has stopped and every item has
                        // been revealed.
                        if (renderer.revealedCount >= GameSettings.menuItems.length) {
                            handleStartOption();
                        }
                    } else if (state == 4) {
                        host.destroyApp(true);
                    } else if (state == 6) {
                        openPlayMenu();
                    } else if (state == 7) {
                        openTournamentMenu();
                    } else if (state == 11) {
                        // In the options list only entry 3 reacts to FIRE, returning to the play
                        // menu.
                        if (renderer.menuIndex == 3) {
                            setMenu(6, 0, 6, GameSettings.texts[20], GameSettings.texts[21]);
                        }
                    } else if (state == 9) {
                        openNewTournamentMenu();
                    } else if (state == 8) {
                        openOpponentMenu();
                    } else if (state == 14) {
                        // The character select (state 15) needs the tileSize-based strip, and
                        // loadedPortrait -1 makes the renderer start without a portrait loaded.
                        smallPlayersImage = null;
                        try {
                            smallPlayersImage = scaleImage(Image.createImage("/smallPlayers.png"), tileSize * 8, tileSize);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        renderer.loadedPortrait = -1;
                        setScreen(GameSettings.texts[22], GameSettings.texts[21], GameSettings.texts[25], 15);
                    } else if (state == 15 || state == 17) {
                        // The previous state is kept because state becomes 10 before enterGame
                        // runs: coming from 17 means vsComputer 0, and coming from 15 means
                        // vsComputer 1.
                        int previousState = state;
                        state = 10;
                        enterGame(1);
                        renderer.loadedPortrait = -1;
                        renderer.cursorIndex = 0;
                        renderer.selectedSlot = 0;
                        if (previousState == 17) {
                            GameSession.vsComputer = 0;
                        } else if (previousState == 15) {
                            GameSession.vsComputer = 1;
                        }
                        state = 10;
                        // A match started here is a single match, and gameLoaded 1 adds the
                        // continue entry to the main menu.
                        GameSession.tournamentMatch = 0;
                        GameSession.putBackMode = 0;
                        GameSettings.gameLoaded = 1;
                    } else if (state == 16) {
                        renderer.cursorDown();
                        setScreen(GameSettings.texts[22], GameSettings.texts[21], GameSettings.texts[17], 17);
                    } else if (state == 27 || state == 26) {
                        openResultMenu();
                    } else if (state == 18) {
                        // FIRE on the bracket opens the match menu (state 19). There, index 0
                        // starts the tournament match with tournamentMatch 1, index 1 returns to
                        // the bracket, and index 2 returns to the tournament menu.
                        setMenu(5, 0, 19, GameSettings.texts[20], GameSettings.texts[21]);
                    } else if (state == 19) {
                        if (renderer.menuIndex == 2) {
                            setMenu(12, 0, 9, GameSettings.texts[20], GameSettings.texts[21]);
                        } else if (renderer.menuIndex == 1) {
                            setScreen(GameSettings.texts[22], GameSettings.texts[21], GameSettings.texts[43], 18);
                        } else if (renderer.menuIndex == 0) {
                            renderer.updateCurrentPair();
                            state = 10;
                            enterGame(1);
                            GameSession.tournamentMatch = 1;
                            GameSession.putBackMode = 0;
                            GameSettings.gameLoaded = 1;
                        }
                    } else if (state == 20) {
                        setMenu(5, 0, 7, GameSettings.texts[20], GameSettings.texts[21]);
                    }
                    break;
                case GameCanvas.RIGHT_SOFT_KEY:
                    if (state == 1) {
                        state = 2;
                        GameSettings.musicEnabled = 0;
                    } else if (state == 4) {
                        // menuChoice 0 returns to the main menu and 2 returns to play with the
                        // board mask; other values do nothing.
                        if (menuChoice == 0) {
                            prepareMainMenu();
                        } else if (menuChoice == 2) {
                            state = 25;
                            loadBoardMask();
                        }
                    } else if (state == 5 || state == 6 || state == 7) {
                        // Only state 7 has the tournament background replaced by the splash before
                        // returning; states 5 and 6 keep theirs.
                        if (state == 7) {
                            background = null;
                            try {
                                background = scaleImage(Image.createImage("/splash.png"), GameSettings.screenWidth, GameSettings.screenHeight);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        prepareMainMenu();
                    } else if (state == 8 || state == 9 || state == 11 || state == 12) {
                        // States 8, 9, 11 and 12 all go back to the play menu, and state 9 also
                        // restores the splash background.
                        if (state == 9) {
                            background = null;
                            try {
                                background = scaleImage(Image.createImage("/splash.png"), GameSettings.screenWidth, GameSettings.screenHeight);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        setMenu(6, 0, 6, GameSettings.texts[20], GameSettings.texts[21]);
                    } else if (state == 13) {
                        background = null;
                        try {
                            background = scaleImage(Image.createImage("/tournament.png"), GameSettings.screenWidth, GameSettings.screenHeight);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        setMenu(12, 0, 9, GameSettings.texts[20], GameSettings.texts[21]);
                    } else if (state == 14 || state == 16) {
                        // Leaving player selection clears the portrait, cursor and strip so that
                        // the next visit starts fresh.
                        renderer.loadedPortrait = -1;
                        renderer.cursorIndex = 0;
                        smallPlayersImage = null;
                        background = null;
                        try {
                            background = scaleImage(Image.createImage("/splash.png"), GameSettings.screenWidth, GameSettings.screenHeight);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        setMenu(7, 0, 8, GameSettings.texts[20], GameSettings.texts[21]);
                    } else if (state == 18 || state == 19) {
                        setMenu(12, 0, 9, GameSettings.texts[20], GameSettings.texts[21]);
                    } else if (state == 20) {
                        setMenu(5, 0, 7, GameSettings.texts[20], GameSettings.texts[21]);
                    } else if (state == 15) {
                        setScreen(GameSettings.texts[22], GameSettings.texts[21], GameSettings.texts[18], 14);
                    } else if (state == 17) {
                        setScreen(GameSettings.texts[22], GameSettings.texts[21], GameSettings.texts[16], 16);
                    } else if (state == 26 || state == 27) {
                        // Clearing the background makes showMainMenu load splash.png.
                        if (background != null) {
                            background = null;
                        }
                        showMainMenu();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * serviceRepaints waits until the requested paint has finished, so loadImage can show progress
     * while it loads on the calling thread.
     */
    private void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * repaint only queues a request, so paint runs on the UI thread about every 30 ms, which keeps
     * per-frame work such as state 10's progress moving. An interrupt is printed and the loop
     * continues.
     */
    public final synchronized void run() {
        while(true) {
            this.repaint();

            try {
                Thread.sleep(30L);
            }
            catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}

/*
 * Draws the loading bar, splash, intro, tournament bracket, character and portrait pickers,
 * options list, scrolling message, animated main menu and result screens of a J2ME game onto the
 * host canvas's Graphics, and holds the cursor and bracket state that the input methods change
 * between frames. Screens read their text, options and layout values from GameSettings static
 * fields and write the chosen players back into GameSettings and GameSession.vsComputer. The
 * bracket needs setupBracket before drawBracket, recordWinner or updateCurrentPair, and
 * recordWinner chains advanceBracket and updateCurrentPair in that order. The constructor starts a
 * thread that asks the host to load its images one second later.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each draw method paints one screen for one frame and advances its own animation counters as a
 * side effect, so calling one twice per frame runs that animation twice as fast.
 */
public final class MenuRenderer implements Runnable {
    /**
     * Owner of every image drawn here and of the state field that the splash and progress screens
     * switch.
     */
    public GameCanvas host;

    // Screen metrics
    public int screenWidth = GameSettings.screenWidth;
    /**
     * Both screen fields are copied from GameSettings once, when the instance is created, so later
     * changes to GameSettings are not seen here.
     */
    public int screenHeight = GameSettings.screenHeight;

    // Bitmap font data (ASCII 33-126): x offset of each glyph in the font image
    public final int[] charWidths = {
        0, 4, 11, 20, 28, 37, 45, 49, 54, 59, 67, 75, 80, 87, 91, 97,
        105, 110, 118, 126, 134, 142, 150, 158, 166, 174, 178, 183, 189, 196, 202, 210,
        218, 225, 234, 242, 250, 258, 266, 274, 282, 286, 294, 302, 309, 318, 326, 333,
        342, 350, 358, 366, 374, 382, 390, 399, 407, 415, 423, 428, 434, 439, 446, 453,
        458, 466, 474, 482, 490, 498, 506, 514, 522, 526, 534, 542, 549, 558, 566, 574,
        582, 590, 598, 606, 614, 622, 630, 639, 647, 655, 663, 670, 674, 681, 688
    };

    /**
     * Fill width in pixels of the 100-pixel progress bar; drawProgress only reads it and resets it
     * to 0 once it passes 100.
     */
    public int loadProgress = 0;
    /**
     * Shared frame count: drawSplash counts it to 30 and then zeroes it, after which drawIntro
     * uses it for the blinking prompt.
     */
    public int frameCounter = 0;
    /**
     * Frames drawIntro has waited before showing its prompt; once at 40 it stops growing.
     */
    public int introDelay = 0;
    public Random random = new Random();

    // Tournament management
    public int[] slotPlayers = new int[8];
    /**
     * Winner of each first-round match, indexed by match 0..3; -1 means not decided yet.
     */
    public int[] round2Players = new int[4];
    /**
     * Winner of each semifinal, indexed 0..1; -1 means not decided yet.
     */
    public int[] finalPlayers = new int[2];
    /**
     * Number of first-round player rows that fit on screen, always even, so that whole two-player
     * boxes are shown.
     */
    public int rowCount = 0;
    /**
     * Horizontal bracket scroll in steps of 110 pixels, kept in 0..2 by moveLeft and moveRight.
     */
    public int scrollOffset = 0;
    /**
     * Per-slot marker, 0 or 1, for the 8 first-round players; a match is played out by
     * updateCurrentPair only if one of its players is marked, and the marker is also passed to
     * drawText as the font type.
     */
    public int[] slotFilled = new int[8];
    /**
     * Markers carried up with the first-round winners; a random winner of an unmarked match gets
     * 0.
     */
    public int[] round2Filled = new int[4];
    public int[] finalFilled = new int[2];
    /**
     * Bracket position: 0..3 are the first-round matches, 4..5 the semifinals, 6 the final and 7
     * past the final.
     */
    public int currentRound = 0;
    /**
     * Blink counter for drawBracket: an outline shows while blinkTick / 3 is even and the counter
     * wraps after 101.
     */
    public int blinkTick = 0;
    /**
     * Index of the portrait strip that drawPlayerOne or drawPlayerTwo last loaded; -1 makes the
     * first call always load.
     */
    public int loadedPortrait = -1;
    /**
     * Character chosen for player one, cycled through 0..3 by selectPrevSlot and selectNextSlot.
     */
    public int selectedSlot = 0;
    /**
     * Cursor on the opponent list; cursorUp and cursorDown cycle it over 0..3 skipping
     * selectedSlot, while prevMenuItem and nextMenuItem cycle it over 0..2.
     */
    public int cursorIndex = 0;
    /**
     * Vertical bracket scroll in whole first-round boxes (78 pixels in the later columns), bounded
     * by moveRowDown.
     */
    public int scrollRow = 0;

    // Menu state
    public int listOffset = 0;
    /**
     * Number of main-menu button backgrounds shown so far by drawRevealAnimation.
     */
    public int revealedCount = 0;
    /**
     * Number of main-menu labels shown so far; it only starts growing once every background is
     * shown.
     */
    public int revealedRows = 0;
    public int revealTick = 0;
    /**
     * Current y of the menu selector ball; slideTarget is where it is moving to, and the two are
     * equal when it is at rest.
     */
    public int slideY = 0;
    public int slideTarget = 0;
    /**
     * 0 while the ball's first slide into place runs, 1 afterwards; menu input moves the ball only
     * once it is 1.
     */
    public int revealDone = 0;
    /**
     * Frame of the menu button image used for the selected row: 1 while the ball moves, 0 at rest.
     */
    public int highlightIndex = 0;
    /**
     * 1 during a downward slide started by scrollMenuDown; menuIndex is raised only when that
     * slide ends.
     */
    public int sliding = 0;
    public int menuIndex = 0;
    /**
     * Ticker offset bouncing between 0 and 11, also used to bob the carousel arrows.
     */
    public int arrowOffset = 0;
    public int arrowDirection = 0;

    /**
     * Starting the thread here means image loading begins about one second after construction, on
     * that thread rather than the caller's.
     */
    public MenuRenderer(GameCanvas host) {
        this.host = host;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Sums glyph advances exactly as drawText moves its pen, so alignment matches the drawn text;
     * the second argument is the font type. For example, a space gives charCode -1, falls back to
     * width 7 and adds 6 under type 0 or 7 under type 1, while a type other than 0, 1 or 2 adds
     * nothing, so the result is 0.
     */
    public int measureText(String text, int offset) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int charCode = ch - 33;
            int charWidth = 7;
            // Glyph width is the gap between this glyph's x offset and the next one's, which is
            // why the last table entry can only close a range and is not a glyph of its own.
            if (charCode >= 0 && charCode < charWidths.length - 1)
                charWidth = charWidths[charCode + 1] - charWidths[charCode];
            switch (offset) {
                case 0: width += charWidth - 1; break;
                case 1: width += charWidth; break;
                case 2: width += charWidth - 1; break;
            }
        }
        return width;
    }

    /**
     * Alignment 1 centres the text on x, 2 ends it at x, anything else starts it at x; y is always
     * the glyph top.
     */
    public void drawText(Graphics graphics, int x, int y, String text, int alignment, int fontType) {
        int currentX = x;

        // Alignment adjustment
        if (alignment == 1) {
            // Centring subtracts half the measured width with integer division, so a 13-pixel
            // string drawn at x 100 starts at 94.
            currentX = x - measureText(text, fontType) / 2;
        } else if (alignment == 2) {
            currentX = x - measureText(text, fontType);
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int charCode = ch - 33;
            int charWidth = 7;

            // Characters outside the table, such as a space or anything beyond ASCII 126, draw
            // nothing but still advance the pen by the default width below.
            if (charCode >= 0 && charCode < charWidths.length - 1) {
                charWidth = charWidths[charCode + 1] - charWidths[charCode];
                // Clipping to one 8-pixel-high glyph cell lets the whole font strip be drawn while
                // only the wanted glyph shows.
                graphics.setClip(currentX, y, charWidth, 8);
                Image fontImage = null;

                // Any font type other than 0 or 1 draws from letter5Image, but only types 0..2
                // advance the pen.
                if (fontType == 0) {
                    fontImage = host.letter3Image;
                } else if (fontType == 1) {
                    fontImage = host.letter4Image;
                } else {
                    fontImage = host.letter5Image;
                }

                // Shifting the strip left by the glyph's x offset puts that glyph at the pen
                // position; anchor 20 is TOP|LEFT.
                graphics.drawImage(fontImage, currentX - charWidths[charCode], y, 20);
            }

            switch (fontType) {
                case 0: currentX += charWidth - 1; break;
                case 1: currentX += charWidth; break;
                case 2: currentX += charWidth - 1; break;
            }
        }
        // Resets the clip to the full screen, so any clip a caller set before drawText is gone
        // afterwards.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawLogo(Graphics graphics) {
        // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen; nothing is drawn
        // while host.background is null.
        if (host.background != null)
            graphics.drawImage(host.background, screenWidth / 2, screenHeight / 2, 3);
    }

    private void fillBackground(Graphics graphics) {
        graphics.setColor(4807020);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void drawStripes(Graphics graphics) {
        graphics.setColor(5271963);
        // The rectangles run from x -1 to one pixel past the right edge so only their top and
        // bottom lines show, every 4 pixels; with a height of 320 the loop draws 81 of them, from
        // y 1 to y 321.
        for (int i = 0; i <= screenHeight / 4; i++)
            graphics.drawRect(-1, 1 + i * 4, screenWidth + 2, 2);
    }

    public void drawProgress(Graphics graphics, int state) {
        fillBackground(graphics);
        drawStripes(graphics);

        // Progress bar background
        graphics.setColor(11469743);
        // The bar is 100 pixels wide so loadProgress maps one-to-one to filled pixels.
        graphics.fillRect(screenWidth / 2 - 50, screenHeight - 20, 100, 10);

        // Progress bar fill
        graphics.setColor(16776960);
        graphics.fillRect(screenWidth / 2 - 50, screenHeight - 20, loadProgress, 10);

        graphics.setColor(16777215);
        graphics.drawRect(screenWidth / 2 - 50, screenHeight - 20, 100, 10);

        // Once the fill passes 100 the counter is zeroed and the host switches to the state the
        // caller passed, so this screen is left on the next frame.
        if (loadProgress > 100) {
            loadProgress = 0;
            host.state = state;
        }

        drawText(graphics, screenWidth / 2 - 50, screenHeight - 32, GameSettings.texts[26], 0, 1);
    }

    public void drawSplash(Graphics graphics) {
        fillBackground(graphics);
        drawStripes(graphics);

        // The logo shows for frameCounter 0 through 30, which is 31 frames.
        if (frameCounter >= 0 && frameCounter <= 30 && host.kikLogo != null)
            graphics.drawImage(host.kikLogo, screenWidth / 2, screenHeight / 2, 3);

        frameCounter++;
        // On frame 31 the logo image is dropped, the host moves to state 1 and frameCounter is
        // zeroed for drawIntro.
        if (frameCounter > 30) {
            host.kikLogo = null;
            host.state = 1;
            frameCounter = 0;
        }
    }

    public void drawSoundQuestion(Graphics graphics) {
        fillBackground(graphics);
        drawStripes(graphics);
        drawText(graphics, screenWidth / 2, screenHeight - 22, GameSettings.texts[39], 1, 1);
        // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, placing the two soft-key images
        // in the lower corners.
        graphics.drawImage(host.buttonImages[0], 4, screenHeight - 4, 36);
        graphics.drawImage(host.buttonImages[1], screenWidth - 4, screenHeight - 4, 40);
    }

    public void drawIntro(Graphics graphics) {
        drawLogo(graphics);
        // The prompt waits 40 frames after the first drawIntro call; afterwards introDelay stays
        // at 40.
        if (introDelay >= 40) {
            int smallTick = frameCounter / 3;
            // Three frames on and three off: frameCounter 0 to 2 show the prompt, 3 to 5 hide it.
            if (smallTick % 2 == 0)
                drawText(graphics, screenWidth / 2, screenHeight - 30, GameSettings.texts[2], 1, 1);
            frameCounter++;
            // Wrapping after 100 keeps the counter small; it restarts at 0, which is a visible
            // frame.
            if (frameCounter > 100)
                frameCounter = 0;
        } else {
            introDelay++;
        }
    }

    /**
     * Random.nextInt() % 8 lies in -7..7, so taking the absolute value gives 0..7.
     */
    private static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * byeCount 1 marks two random slots and any other value marks one; either way the bracket
     * starts over at the first match and the first match with a marked player becomes current.
     */
    public void setupBracket(int byeCount) {
        slotPlayers = new int[8];
        // Randomly assign players to slots, each player once
        for (int i = 0; i < 8; i++) {
            boolean unique;
            do {
                // Redraws until the value differs from every earlier slot, so the 8 slots end up
                // holding 0..7 once each.
                slotPlayers[i] = abs(random.nextInt() % 8);
                unique = true;
                for (int j = 0; j < i; j++)
                    if (slotPlayers[i] == slotPlayers[j])
                        unique = false;
            } while (!unique);
        }

        // One row is 40 pixels, with 40 pixels reserved for the header and footer; for a height of
        // 320, 280 / 40 gives 7, made even as 6 on the next line.
        rowCount = (screenHeight - 40) / (20 + 20);
        rowCount = rowCount / 2 * 2;
        slotFilled = new int[8];
        round2Filled = new int[4];
        finalFilled = new int[2];
        // The two picks are made distinct by the loop below; the second is used only when byeCount
        // is 1.
        int byePlayer1 = abs(random.nextInt() % 8);
        int byePlayer2;
        do {
            byePlayer2 = abs(random.nextInt() % 8);
        } while (byePlayer1 == byePlayer2);
        slotFilled[byePlayer1] = 1;
        if (byeCount == 1)
            slotFilled[byePlayer2] = 1;
        currentRound = 0;
        // -1 marks later-round entries as empty, which drawBracket skips.
        for (int i = 0; i < 4; i++)
            round2Players[i] = -1;
        for (int j = 0; j < 2; j++)
            finalPlayers[j] = -1;
        // Settles every leading match with no marked player, so the current match is one that
        // involves a marked player.
        advanceBracket();
    }

    /**
     * For each match from currentRound on, stops at the first one with a marked player; otherwise
     * picks a random winner, stores it with marker 0 and moves past it. The three blocks run in
     * order, so one call can go from round 1 into the semifinals. Example: with only slot 5
     * marked, matches 0 and 1 are decided at random and currentRound stops at 2.
     */
    public void advanceBracket() {
        // Advance through round 1
        if (currentRound < 4) {
            for (int i = currentRound; i < 4; i++) {
                // First-round match i pairs slots 2i and 2i+1.
                if (slotFilled[i * 2] == 1 || slotFilled[i * 2 + 1] == 1) {
                    currentRound = i;
                    break;
                }
                if (slotFilled[i * 2] == 0 && slotFilled[i * 2 + 1] == 0) {
                    round2Filled[i] = 0;
                    // The random 0 or 1 picks which of the two slot players goes through.
                    round2Players[i] = slotPlayers[i * 2 + abs(random.nextInt() % 2)];
                    currentRound = i + 1;
                }
            }
        }

        // Advance through semifinals
        if (currentRound > 3 && currentRound < 6) {
            for (int i = currentRound - 4; i < 2; i++) {
                // Semifinal i pairs the winners of first-round matches 2i and 2i+1.
                if (round2Filled[i * 2] == 1 || round2Filled[i * 2 + 1] == 1) {
                    currentRound = 4 + i;
                    break;
                }
                if (round2Filled[i * 2] == 0 && round2Filled[i * 2 + 1] == 0) {
                    finalFilled[i] = 0;
                    finalPlayers[i] = round2Players[i * 2 + abs(random.nextInt() % 2)];
                    // 5 + i equals 4 + (i + 1), the next semifinal, or 6 (the final) after
                    // semifinal 1.
                    currentRound = 5 + i;
                }
            }
        }

        // Advance through the final
        if (currentRound > 5 && currentRound < 7) {
            for (int i = currentRound - 6; i < 1; i++) {
                // The final pairs the two semifinal winners held in finalFilled[0] and
                // finalFilled[1].
                if (finalFilled[i] == 1 || finalFilled[i + 1] == 1) {
                    currentRound = 6 + i;
                    break;
                }
                if (finalFilled[i] == 0 && finalFilled[i + 1] == 0) {
                    random.nextInt();
                    // With no marked finalist the counter moves to 7 and no winner is stored in
                    // this class.
                    currentRound = 7 + i;
                }
            }
        }
    }

    /**
     * winnerId is a player id as stored in the bracket arrays, not a slot index; it moves the
     * winner and marker one column up, then advances.
     */
    public void recordWinner(int winnerId) {
        // These println calls only write the round to the console as the method runs.
        System.out.println("winner " + winnerId + " " + currentRound);

        if (currentRound < 4) {
            int sourceIndex = currentRound * 2;
            // If the first slot does not hold winnerId the second slot is taken, so an id matching
            // neither player still advances the second one.
            if (slotPlayers[sourceIndex] != winnerId)
                sourceIndex = currentRound * 2 + 1;
            // The marker travels with the winner, so a winner from a marked slot keeps its later
            // matches playable.
            round2Filled[currentRound] = slotFilled[sourceIndex];
            round2Players[currentRound] = slotPlayers[sourceIndex];
        } else if (currentRound < 6) {
            int sourceIndex = (currentRound - 4) * 2;
            if (round2Players[sourceIndex] != winnerId)
                sourceIndex = (currentRound - 4) * 2 + 1;
            finalFilled[currentRound - 4] = round2Filled[sourceIndex];
            finalPlayers[currentRound - 4] = round2Players[sourceIndex];
        }

        System.out.println("1>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + currentRound);

        // At the final (6) nothing is copied; the counter goes to 7 and stays there.
        if (currentRound < 7)
            currentRound++;

        advanceBracket();
        System.out.println("2>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + currentRound);

        // Runs after advanceBracket so the players written to GameSettings belong to the next
        // match that is actually played.
        updateCurrentPair();
        System.out.println("3>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + currentRound);
    }

    /**
     * Writes the current match's two players into GameSettings, putting a marked player first when
     * only one is marked; at round 7 nothing is written.
     */
    public void updateCurrentPair() {
        int person1Index, person2Index;

        if (currentRound < 4) {
            person2Index = currentRound * 2 + 1;
            person1Index = currentRound * 2;
            // Swapping when the first player is unmarked means person1 is the marked one whenever
            // exactly one of the two is marked.
            if (slotFilled[person1Index] == 0) {
                int tmp = person1Index;
                person1Index = person2Index;
                person2Index = tmp;
            }
            // vsComputer is 0 only when both players are marked and 1 otherwise.
            GameSession.vsComputer = (slotFilled[person1Index] == 1 && slotFilled[person2Index] == 1) ? 0 : 1;
            // Player names sit in GameSettings.texts from index 47 on, one per player id, so id 3
            // reads texts[50].
            GameSettings.playerName = GameSettings.texts[47 + slotPlayers[person1Index]];
            GameSettings.playerOneAvatar = slotPlayers[person1Index];
            GameSettings.playerTwoName = GameSettings.texts[47 + slotPlayers[person2Index]];
            GameSettings.playerTwoAvatar = slotPlayers[person2Index];
        } else if (currentRound < 6) {
            // Semifinal n (currentRound 4 or 5) reads round2Players 2n and 2n+1.
            person2Index = (currentRound - 4) * 2 + 1;
            person1Index = (currentRound - 4) * 2;
            if (round2Filled[person1Index] == 0) {
                int tmp = person1Index;
                person1Index = person2Index;
                person2Index = tmp;
            }
            GameSession.vsComputer = (round2Filled[person1Index] == 1 && round2Filled[person2Index] == 1) ? 0 : 1;
            GameSettings.playerName = GameSettings.texts[47 + round2Players[person1Index]];
            GameSettings.playerOneAvatar = round2Players[person1Index];
            GameSettings.playerTwoName = GameSettings.texts[47 + round2Players[person2Index]];
            GameSettings.playerTwoAvatar = round2Players[person2Index];
        } else if (currentRound < 7) {
            // The final always reads finalPlayers 0 and 1.
            person1Index = 0;
            person2Index = 1;
            if (finalFilled[0] == 0) {
                int tmp = person1Index;
                person1Index = person2Index;
                person2Index = tmp;
            }
            GameSession.vsComputer = (finalFilled[person1Index] == 1 && finalFilled[person2Index] == 1) ? 0 : 1;
            GameSettings.playerName = GameSettings.texts[47 + finalPlayers[person1Index]];
            GameSettings.playerOneAvatar = finalPlayers[person1Index];
            GameSettings.playerTwoName = GameSettings.texts[47 + finalPlayers[person2Index]];
            GameSettings.playerTwoAvatar = finalPlayers[person2Index];
        }
    }



/**
 * Draws three bracket columns, first round at x 5, semifinals at x 125 and the final at x 245,
 * shifted left 110 pixels per scrollOffset step and up by scrollRow, then repaints the header and
 * footer strips over them.
 */
public void drawBracket(Graphics graphics) {
	drawLogo(graphics);
	
    int a,c;
    
	// The translation moves every later coordinate until it is undone near the end, so the clip
	// rectangles below are given in translated coordinates.
	graphics.translate(-110 * scrollOffset, 0);
	
	graphics.setColor(16775319);
	
	for(c = 0; c < 2; c++) {
    	// Connector lines join the right edges of two first-round boxes and lead to the matching
    	// semifinal box; each pair is 156 pixels below the previous one.
    	graphics.drawLine(105, screenHeight / 2 - rowCount * 20 - 3  + 39 - scrollRow * 78 + c * 156, 115, screenHeight / 2 - rowCount * 20 - 3 + 39 - scrollRow * 78+ c * 156);
        graphics.drawLine(115, screenHeight / 2 - rowCount * 20 - 3 + 39 - scrollRow * 78+ c * 156,115,  screenHeight / 2 - rowCount * 20 - 3 + 39 - ((scrollRow) - 1) * 78+ c * 156);
        graphics.drawLine(105, screenHeight / 2 - rowCount * 20 - 3 + 39 - ((scrollRow) - 1) * 78+ c * 156,115,  screenHeight / 2 - rowCount * 20 - 3 + 39 - ((scrollRow) - 1) * 78+ c * 156);
        graphics.drawLine(115, screenHeight / 2 - rowCount * 20 - 3 + 78 - scrollRow * 78+ c * 156,125,  screenHeight / 2 - rowCount * 20 - 3 + 78 - scrollRow * 78+ c * 156);
	}
	
     // These lines join the two semifinal boxes, 160 pixels apart, and lead into the final box.
     graphics.drawLine(225, screenHeight / 2 - rowCount * 20 - 3  + 80 - scrollRow * 78, 235, screenHeight / 2 - rowCount * 20 - 3 + 80 - scrollRow * 78);
     graphics.drawLine(225, screenHeight / 2 - rowCount * 20 - 3  + 240 - scrollRow * 78, 235, screenHeight / 2 - rowCount * 20 - 3 + 240 - scrollRow * 78);
     graphics.drawLine(235, screenHeight / 2 - rowCount * 20 - 3  + 80 - scrollRow * 78, 235, screenHeight / 2 - rowCount * 20 - 3 + 240 - scrollRow * 78);
     graphics.drawLine(235, screenHeight / 2 - rowCount * 20 - 3  + 160 - scrollRow * 78, 245, screenHeight / 2 - rowCount * 20 - 3 +  160 - scrollRow * 78);
     
	 // Each first-round box is 80 pixels tall and holds two 40-pixel player rows, so rowCount / 2
	 // boxes are drawn.
	 for(c = 0; c < rowCount / 2; c++)
     {
		 // The fill colour alternates by match number rather than screen position, so colours stay
		 // with their matches while scrolling.
		 if ( (c+ scrollRow) % 2 == 0) {
			graphics.setColor(6951813);
		 }
		 else {
			graphics.setColor(6946821);
		 }
		 
		graphics.fillRect(5, screenHeight / 2 - rowCount * 20 - 3 + c * 80, 100, 78);
		graphics.setColor(16775319);
	    graphics.drawRect(5, screenHeight / 2 - rowCount * 20 - 3 + c * 80, 100, 78);
	    
	       // Box c shows match c + scrollRow, so the blinking outline appears only while the
	       // current match is a visible first-round match.
	       if(c == currentRound - scrollRow && (blinkTick / 3) % 2 == 0) {
	            graphics.setColor(65535);
	            graphics.drawRect(5, screenHeight / 2 - rowCount * 20 - 3 + c * 80, 100, 78);
	        }
	      }
	     
	
     for(c = 0; c < 2; c++)
     {
    	 if(  c  % 2 == 0) {
    		 graphics.setColor(6951813);
    	 }
    	 else {
    		 graphics.setColor(6946821);
    	 }
    	 
		// Semifinal boxes sit 160 pixels apart and move up 78 pixels per scrollRow step.
		graphics.fillRect(125, screenHeight / 2 - rowCount * 20 + 36 + c * 160 - scrollRow * 78, 100, 78);
		graphics.setColor(16775319);
	    graphics.drawRect(125, screenHeight / 2 - rowCount * 20 + 36 + c * 160 - scrollRow * 78, 100, 78);
	}
	
	 graphics.setColor(6951813);
	graphics.fillRect(245, screenHeight / 2 - rowCount * 20 + 36 + 80 - scrollRow * 78, 100, 78);
	graphics.setColor(16775319);
	graphics.drawRect(245, screenHeight / 2 - rowCount * 20 + 36 + 80 - scrollRow * 78, 100, 78);
	
	
    // Avatars and names are drawn only once the avatar strip is loaded.
    if(host.smallPlayersImage != null) {
        int j = 0;
        // Slot a + scrollRow * 2 is read; with rowCount 6 and scrollRow 1 that covers slots 2 to
        // 7, which moveRowDown's limit keeps inside the 8 slots.
        for(a = 0; a < rowCount; a++)
        {
            // The 32 by 32 cell clip, intersected below with the area between the 20-pixel header
            // and 20-pixel footer, keeps one avatar frame per row and hides rows that scroll under
            // the bars.
            graphics.setClip(10, screenHeight / 2 - rowCount * 20 + j * 40, 32, 32);
            // In translated coordinates x 110 * scrollOffset is the left edge of the screen.
            graphics.clipRect(110 * scrollOffset, 20, screenWidth, screenHeight - 40);
            // The strip is shifted left by 32 pixels per player id so that player's frame lands in
            // the cell.
            graphics.drawImage(host.smallPlayersImage, 10 - slotPlayers[a + scrollRow * 2] * 32, screenHeight / 2 - rowCount * 20 + j * 40, 20);
            // The slot marker is passed as the font type, so marked and unmarked players use
            // different font images.
            drawText(graphics, 50, screenHeight / 2 - rowCount * 20 + 10 + j * 40, GameSettings.texts[47 + slotPlayers[a + scrollRow * 2]], 0, slotFilled[a + scrollRow * 2]);
            // Marked players also get an outline around their avatar.
            if(slotFilled[a + scrollRow * 2] == 1)
            {
                // drawText has reset the clip to its own full-screen rectangle, which in
                // translated coordinates starts left of the screen, so the clip is set to the
                // visible screen again before the outline.
                graphics.setClip(110 * scrollOffset, 0, screenWidth, screenHeight);
                graphics.setColor(65280);
                graphics.drawRect(10, screenHeight / 2 - rowCount * 20 + j * 40, 32, 32);
            }
            
            j++;
        }

        j = 0;
        
        // Empty entries (-1) are skipped and do not count as a row for j.
        for(c = 0; c < 4; c++)
            if(round2Players[c] != -1)
            {
            	int k = 0;
            	// Entries 2 and 3 belong to the second semifinal box; k adds 80 pixels, which with
            	// j at 2 and 3 places them 200 and 240 pixels down, inside that box.
            	if(c>1) {
                	k =1;
                	
            	}
                graphics.setClip(130, screenHeight / 2 - rowCount * 20 +20 + 20 + k * 80 - scrollRow * 78 + j *40, 32, 32);
                graphics.clipRect(110 * scrollOffset, 20, screenWidth, screenHeight - 40);
                graphics.drawImage(host.smallPlayersImage, 130 - round2Players[c] * 32, screenHeight / 2 - rowCount * 20 + 40 + k*80 - scrollRow * 78 + j * 40, 20);
                drawText(graphics, 170, screenHeight / 2 - rowCount * 20 + 50 + k * 80 - scrollRow * 78 + j * 40, GameSettings.texts[47 + round2Players[c]], 0, round2Filled[c]);
                
                if(round2Filled[c] == 1)
                {
                    graphics.setClip(110 * scrollOffset, 0, screenWidth, screenHeight);
                    graphics.setColor(65280);
                    graphics.drawRect(130, screenHeight / 2 - rowCount * 20+ 20 + 20 + k * 80 - scrollRow * 78 + j *40, 32, 32);
                }
                j++;
            }

        j = 0;
        // Final entries share the single final box, 40 pixels apart; j counts only entries that
        // are filled.
        for(c = 0; c < 2; c++)
            if(finalPlayers[c] != -1)
            {
                graphics.setClip(250, screenHeight / 2 - rowCount * 20 + 120 - scrollRow * 78 + j * 40, 32, 32);
                graphics.clipRect(110 * scrollOffset, 20, screenWidth, screenHeight - 40);
                graphics.drawImage(host.smallPlayersImage, 250 - finalPlayers[c] * 32, screenHeight / 2 - rowCount * 20 + 120 - scrollRow * 78 + j * 40, 20);
                drawText(graphics, 290, screenHeight / 2 - rowCount * 20 + 130 - scrollRow * 78 + j * 40, GameSettings.texts[47 + finalPlayers[c]], 0, finalFilled[c]);
                if(finalFilled[c] == 1)
                {
                    graphics.setClip(110 * scrollOffset, 0, screenWidth, screenHeight);
                    graphics.setColor(65280);
                    graphics.drawRect(250, screenHeight / 2 - rowCount * 20 + 120 - scrollRow * 78 + j * 40, 32, 32);
                }
                j++;
            }

    }
    // blinkTick is raised here, after the first-round highlight used its old value, so both
    // highlights test the same rule one tick apart.
    blinkTick++;
    if(blinkTick /3  % 2 == 0) {
        // c turns currentRound into the semifinal box index 0 or 1; it is not used for the final.
        c = currentRound;
        if (currentRound > 5)
        {
        	c=0;
        } 
        else if (currentRound > 3 && currentRound < 6)
        	c =  currentRound - 4;
        
        // The clip is set to the visible screen so the outline is not cut by an earlier avatar
        // clip.
        graphics.setClip(110 * scrollOffset, 0, screenWidth, screenHeight);
        graphics.setColor(65535);
        if(currentRound > 5)
        	graphics.drawRect(245, screenHeight / 2 - rowCount * 20 + 36 + 80 - scrollRow * 78, 100, 78);
        else if ( currentRound> 3  && currentRound < 6 ) {
        	graphics.drawRect(125, screenHeight / 2 - rowCount * 20 + 36 + c * 160 - scrollRow * 78, 100, 78);
        }
    }
    if(blinkTick > 101) {
    	blinkTick = 0;
    }
    // Undoing the translation returns to screen coordinates for the fixed header and footer.
    graphics.translate(110 * scrollOffset, 0);
    // Redrawing the background inside the top 20 and bottom 24 pixels covers any bracket part
    // drawn under the bars.
    if(host.background != null)
    {
        graphics.setClip(0, 0, screenWidth, 20);
        graphics.drawImage(host.background, screenWidth / 2, screenHeight / 2, 3);
        graphics.setClip(0, screenHeight - 24, screenWidth, 24);
        graphics.drawImage(host.background, screenWidth / 2, screenHeight / 2, 3);
    }
    drawText(graphics, screenWidth / 2, 2, GameSettings.hintText, 1, 1);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // The left soft key appears only when its label is longer than one character.
    if(GameSettings.leftSoftLabel.length() > 1)
        graphics.drawImage(host.buttonImages[0], 4, screenHeight - 4, 36);
    graphics.drawImage(host.buttonImages[1], screenWidth - 4, screenHeight - 4, 40);
}

/**
 * Lists the four characters except selectedSlot, giving three rows. j counts drawn rows and is
 * compared with cursorIndex. Drawing also writes the character on the cursor row to
 * playerTwoName and playerTwoAvatar.
 */
public void drawCharacterSelect(Graphics graphics) {
	// The characters other than selectedSlot are listed in order, so each one's row depends on
	// which character is skipped.
	int i,j;
	
    drawLogo(graphics);
    drawText(graphics, screenWidth / 2, 2, GameSettings.hintText, 1, 1);
    if(GameSettings.leftSoftLabel.length() > 1)
        graphics.drawImage(host.buttonImages[0], 4, screenHeight - 4, 36);
    graphics.drawImage(host.buttonImages[1], screenWidth - 4, screenHeight - 4, 40);
    if(host.smallPlayersImage != null)
    {
        j = 0;
        for(i = 0; i < 4; i++)
        {
            // The rows are centred as a group of three: for a tileSize of 32 on a 320-pixel screen
            // the tops are 112, 152 and 192.
            graphics.setClip(40, screenHeight / 2 - host.tileSize*3/2 + j * (host.tileSize + 8), host.tileSize, host.tileSize);
            if(i != selectedSlot)
            {
                // Each avatar frame is tileSize wide in the strip, so the shift picks character i.
                graphics.drawImage(host.smallPlayersImage, 40 - i * host.tileSize, screenHeight / 2 - host.tileSize*3/2 + j * (host.tileSize + 8), 20);
                drawText(graphics, 48 + host.tileSize, screenHeight / 2 - host.tileSize*3/2 + host.tileSize / 2 -4 + j * (host.tileSize + 8), GameSettings.texts[47 + i], 0, 1);
                if(j == cursorIndex)
                {
                    GameSettings.playerTwoName = GameSettings.texts[47 + i];
                    GameSettings.playerTwoAvatar = i;
                }
                j++;
            }
        }
    }
    // The clip is reset before the cursor frame, which would otherwise be cut to the last avatar
    // cell.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(16776960);
    // The frame is one pixel smaller than the tile, so it fits just inside the tile.
    graphics.drawRect(40, screenHeight / 2 - host.tileSize*3/2 + cursorIndex * (host.tileSize + 8), host.tileSize - 1, host.tileSize - 1);
}

/**
 * Reloads the portrait only when cursorIndex differs from loadedPortrait, and image files are
 * numbered from 1. On IOException the image stays null and no portrait is drawn. loadedPortrait is
 * shared with drawPlayerOne, so switching between the two screens at the same index keeps the image
 * already loaded. The load also replaces the avatar strip that drawBracket and drawCharacterSelect
 * read.
 */
public void drawPlayerTwo(Graphics graphics) {

	 drawLogo(graphics);
     drawText(graphics, screenWidth / 2, 0, GameSettings.hintText, 1, 1);
     if(loadedPortrait != cursorIndex)
     {
         // Clearing the field first means a failed load leaves no strip rather than the previous
         // one.
         host.smallPlayersImage = null;
         try
         {
             host.smallPlayersImage = Image.createImage("/player" + (cursorIndex + 1) + ".png");
         }
         catch(IOException exception)
         {
             exception.printStackTrace();
         }
     }
     if(host.smallPlayersImage != null)
         graphics.drawImage(host.smallPlayersImage, 78, 10, 17);
     GameSettings.playerTwoName = GameSettings.texts[47 + cursorIndex];
     GameSettings.playerTwoAvatar = cursorIndex;
     drawText(graphics, 128, screenHeight / 2 - 4, GameSettings.playerTwoName, 0, 1);
     loadedPortrait = cursorIndex;
     if(GameSettings.leftSoftLabel.length() > 1)
         graphics.drawImage(host.buttonImages[0], 4, screenHeight - 4, 36);
     graphics.drawImage(host.buttonImages[1], screenWidth - 4, screenHeight - 4, 40);
 
}
/**
 * Works like drawPlayerTwo, but is keyed by selectedSlot and writes playerName and playerOneAvatar.
 */
public void drawPlayerOne(Graphics graphics) {

	 drawLogo(graphics);
     drawText(graphics, screenWidth / 2, 0, GameSettings.hintText, 1, 1);
     if(loadedPortrait != selectedSlot)
     {
         host.smallPlayersImage = null;
         try
         {
             host.smallPlayersImage = Image.createImage("/player" + (selectedSlot+ 1) + ".png");
         }
         catch(IOException exception)
         {
             exception.printStackTrace();
         }
     }
     if(host.smallPlayersImage != null)
         graphics.drawImage(host.smallPlayersImage, 78, 10, 17);
     GameSettings.playerName = GameSettings.texts[47 + selectedSlot];
     GameSettings.playerOneAvatar = selectedSlot;
     drawText(graphics, 128, screenHeight / 2 - 4, GameSettings.playerName, 0, 1);
     loadedPortrait = selectedSlot;
     if(GameSettings.leftSoftLabel.length() > 1)
         graphics.drawImage(host.buttonImages[0], 4, screenHeight - 4, 36);
     graphics.drawImage(host.buttonImages[1], screenWidth - 4, screenHeight - 4, 40);
 
}

private void drawHeaderStub(Graphics graphics) {

	 drawLogo(graphics);
     drawStripes(graphics);
     // Resets any clip left over from earlier drawing before the header text and soft keys.
     graphics.setClip(0, 0, screenWidth, screenHeight);
     drawText(graphics, screenWidth / 2, 2, GameSettings.hintText, 1, 1);
     if(GameSettings.leftSoftLabel.length() > 1)
         graphics.drawImage(host.buttonImages[0], 4, screenHeight - 4, 36);
     graphics.drawImage(host.buttonImages[1], screenWidth - 4, screenHeight - 4, 40);
 
}

/**
 * Option rows are 0 music, 1 aim guide and 2 the cue colour swatch. The last item is centred and
 * shows no value. The arrow pair is drawn on every row except the last.
 */
public void drawListMenu(Graphics graphics) {
	drawHeaderStub(graphics);

	graphics.setColor(6951813);
     // The panel is centred vertically: for 4 items with a lineHeight of 14 on a 320-pixel screen
     // the text block starts at y 132 and the panel at 120.
     graphics.fillRect(0, screenHeight / 2 - GameSettings.menuItems.length*GameSettings.lineHeight/2 - 12, screenWidth, GameSettings.menuItems.length*GameSettings.lineHeight + 20);
     graphics.setColor(5574251);
     // The highlight bar sits 3 pixels above the text top of row menuIndex, at y 129 plus 14 per
     // row in that example.
     graphics.fillRect(2, screenHeight / 2 - 3  - GameSettings.menuItems.length*GameSettings.lineHeight/2 + menuIndex*GameSettings.lineHeight, screenWidth - 4, 14);
     graphics.setColor(16775319);
     graphics.drawRect(2, screenHeight / 2 - GameSettings.menuItems.length*GameSettings.lineHeight/2 -10, screenWidth - 4, GameSettings.menuItems.length*GameSettings.lineHeight + 16);
     graphics.drawRect(2, screenHeight / 2 - 3 - GameSettings.menuItems.length*GameSettings.lineHeight/2 + menuIndex*GameSettings.lineHeight, screenWidth - 4, 14);
     
     for(int i = 0; i < GameSettings.menuItems.length; i++)
         if(i < GameSettings.menuItems.length - 1)
             drawText(graphics, screenWidth / 2 - 64, screenHeight / 2  - GameSettings.menuItems.length*GameSettings.lineHeight/2 + i * GameSettings.lineHeight, GameSettings.menuItems[i], 0, 1);
         else
             drawText(graphics, screenWidth / 2 , screenHeight / 2  - GameSettings.menuItems.length*GameSettings.lineHeight/2 + i * GameSettings.lineHeight, GameSettings.menuItems[i], 1, 1);

     // The value columns read fixed rows 0 and 1 whatever the number of menu items.
     drawText(graphics, screenWidth / 2 + 40, screenHeight / 2  - GameSettings.menuItems.length*GameSettings.lineHeight/2, GameSettings.musicLabels[GameSettings.musicEnabled], 1, 1);
     drawText(graphics, screenWidth / 2 + 40, screenHeight / 2  - GameSettings.menuItems.length*GameSettings.lineHeight/2 + GameSettings.lineHeight, GameSettings.aimLabels[GameSettings.aimLevel], 1, 1);
     // Row 2 shows the chosen cue colour as a filled swatch with a frame.
     graphics.setColor(GameSettings.cueColors[GameSettings.cueColor]);
     graphics.fillRect(screenWidth / 2  + 30, screenHeight / 2  - GameSettings.menuItems.length*GameSettings.lineHeight/2 + GameSettings.lineHeight*2, 20, 9);
     graphics.setColor(16777215);
     graphics.drawRect(screenWidth / 2  + 30, screenHeight / 2  - GameSettings.menuItems.length*GameSettings.lineHeight/2 + GameSettings.lineHeight*2, 20, 9);
     // The five vertical lines of each pair grow by 2 pixels each step, building two triangles:
     // the left one widens towards the centre, the right one mirrors it.
     if(menuIndex < GameSettings.menuItems.length - 1)
         for(int k = 0; k < 5; k++)
         {
            
        	 graphics.drawLine(screenWidth / 2 + 10 + k, screenHeight / 2 + GameSettings.lineHeight/2 - 3  - GameSettings.menuItems.length*GameSettings.lineHeight/2 + menuIndex*GameSettings.lineHeight - k, screenWidth / 2 + 10+ k, screenHeight / 2 + GameSettings.lineHeight/2 - 3  - GameSettings.menuItems.length*GameSettings.lineHeight/2 + menuIndex*GameSettings.lineHeight + k);
        	 graphics.drawLine(screenWidth / 2 + 70 - k, screenHeight / 2  + GameSettings.lineHeight/2  - 3 - GameSettings.menuItems.length*GameSettings.lineHeight/2 + menuIndex*GameSettings.lineHeight - k, screenWidth / 2 + 70-k, screenHeight / 2 + GameSettings.lineHeight/2 - 3  - GameSettings.menuItems.length*GameSettings.lineHeight/2 + menuIndex*GameSettings.lineHeight + k);
         }
	
}

public void drawMessage(Graphics graphics) {

	 // A hint text matching texts[68], ignoring case, selects the black-background page drawn with
	 // font type 2; any other hint uses the background, the stripes and font types 0 or 1.
	 if(GameSettings.texts.length > 68 && GameSettings.texts[68] != null && GameSettings.hintText.toUpperCase().equals(GameSettings.texts[68].toUpperCase())  ) {
		 graphics.setColor(0);
	     graphics.fillRect(0, 0, screenWidth, screenHeight);
	     int i = 0;
	     // Lines that are null or hold one or fewer characters after trimming are left blank.
	     for(i = 0; i < GameSettings.visibleLineCount; i++)
	         if(GameSettings.wrappedLines[i + listOffset] != null && GameSettings.wrappedLines[i + listOffset].trim().length() > 1)
	             drawText(graphics, screenWidth / 2, screenHeight / 2 +4 - GameSettings.visibleLineCount*GameSettings.lineHeight/2 + i * (GameSettings.lineHeight), GameSettings.wrappedLines[i + listOffset], 1, 2);

	 }
	 else {
		 drawLogo(graphics);
		 drawStripes(graphics);
		
		 int i = 0;
		 // Lines are read from listOffset on, which scrollListDown keeps small enough that this
		 // window stays inside wrappedLines.
		 for(i = 0; i < GameSettings.visibleLineCount; i++) 
			 
		     if(GameSettings.wrappedLines[i + listOffset].length() > 1)
		         if(GameSettings.wrappedLines[i + listOffset].charAt(0) == '^') {
		             // A leading '^' selects font type 0 and is cut off before drawing; other
		             // lines use font type 1.
		             drawText(graphics, screenWidth / 2, screenHeight / 2 +4 - GameSettings.visibleLineCount*GameSettings.lineHeight/2 + i * (GameSettings.lineHeight), GameSettings.wrappedLines[i + listOffset].substring(1, GameSettings.wrappedLines[i + listOffset].length()), 1, 0);
		         }
		         else
		    	 {
		    	 drawText(graphics, screenWidth / 2, screenHeight /2 +4 - GameSettings.visibleLineCount*GameSettings.lineHeight/2 + i * (GameSettings.lineHeight), GameSettings.wrappedLines[i + listOffset], 1, 1);
		    	 }
		 
		 // A clip 11 by 6 shows the top 6 rows of arrowImage whenever lines are hidden above.
		 if(listOffset > 0)
		 {
		  graphics.setClip(screenWidth / 2 - 6, 15, 11, 6);
		     graphics.drawImage(host.arrowImage, screenWidth / 2 - 6, 15, 0);
		 }
		 if(listOffset + GameSettings.visibleLineCount < GameSettings.wrappedLines.length)
		 {
		     // Drawing the image 6 pixels above the clip shows its rows 6 to 11 instead, when
		     // lines are hidden below.
		     graphics.setClip(screenWidth / 2 - 6, screenHeight - 19, 11, 6);
		     graphics.drawImage(host.arrowImage, screenWidth / 2 - 6, screenHeight - 25, 0);
		 }
		 
	 }
     graphics.setClip(0, 0, screenWidth, screenHeight);
     // The hint header is drawn after the clip reset so no line clip can cut it.
     drawText(graphics, screenWidth / 2, 2, GameSettings.hintText, 1, 0);
     if(GameSettings.leftSoftLabel.length() > 1) {
         graphics.drawImage(host.buttonImages[0], 4, screenHeight - 4, 36);
     }
     graphics.drawImage(host.buttonImages[1], screenWidth - 4, screenHeight - 4, 40);
	 
}

/**
 * Runs in three phases. First the button backgrounds appear one every 6 frames, then the labels
 * appear one every 6 frames, then the selector ball slides to slideTarget and revealDone goes from
 * 0 to 1. slideY is used as the ball's y coordinate.
 */
public void drawRevealAnimation(Graphics graphics) {
	int h,i;
	

	drawLogo(graphics);
    for(i = 0; i < revealedCount; i++)
    {
        if(host.menuButton != null)
        {
            // The menu button image holds two frames side by side; the clip is half its width, and
            // the stack is placed so its last row ends near the bottom edge.
            graphics.setClip(screenWidth / 2 - host.menuButton.getWidth() / 4, screenHeight - GameSettings.menuItems.length*(host.menuButton.getHeight() + 2) - host.menuButton.getHeight() / 2 + i * (host.menuButton.getHeight() + 2), host.menuButton.getWidth() / 2, host.menuButton.getHeight());
            if(i == menuIndex)
            {
                // On the selected row the image shifts left by half its width when highlightIndex
                // is 1, showing the second frame.
                graphics.drawImage(host.menuButton, screenWidth / 2 - host.menuButton.getWidth() / 4 - highlightIndex * host.menuButton.getWidth() / 2, screenHeight - GameSettings.menuItems.length*(host.menuButton.getHeight() + 2) - host.menuButton.getHeight() / 2 + i * (host.menuButton.getHeight() + 2), 0);
            } else
            {
                graphics.drawImage(host.menuButton, screenWidth / 2 - host.menuButton.getWidth() / 4, screenHeight - GameSettings.menuItems.length*(host.menuButton.getHeight() + 2) - host.menuButton.getHeight() / 2 + i * (host.menuButton.getHeight() + 2), 0);
            }
        }
    }

    if(revealedCount < GameSettings.menuItems.length)
    {
        revealTick++;
        // The counter has to pass 5, so a step happens every sixth frame.
        if(revealTick > 5)
        {
            revealTick = 0;
            revealedCount++;
        }
    } else
    if(revealedRows < GameSettings.menuItems.length)
    {
        revealTick++;
        if(revealTick > 5)
        {
            revealTick = 0;
            revealedRows++;
        }
    }
    for(h = 0; h < revealedRows; h++)
        if(h == menuIndex)
        {
            // The selected label uses font type 0, the others font type 1.
            drawText(graphics, screenWidth / 2, screenHeight - GameSettings.menuItems.length*(host.menuButton.getHeight() + 2) - 5 + h * (host.menuButton.getHeight() + 2), GameSettings.menuItems[h], 1, 0);
        } else
        {
            drawText(graphics, screenWidth / 2, screenHeight - GameSettings.menuItems.length*(host.menuButton.getHeight() + 2) - 5 + h * (host.menuButton.getHeight() + 2), GameSettings.menuItems[h], 1, 1);
        }

    // Input-driven movement runs only after every button and label shows and the first slide has
    // ended.
    if(revealedCount >= GameSettings.menuItems.length && revealedRows >= GameSettings.menuItems.length && revealDone == 1)
    {
        graphics.drawImage(host.buttonImages[0], 4, screenHeight - 4, 36);
        // Evaluated before this frame's move, so the highlight frame switches one frame after the
        // ball starts or stops.
        highlightIndex = slideY != slideTarget ? 1 : 0;
        // A downward slide moves 4 pixels at a time, then 1 pixel at a time, and only when the
        // ball is exactly at the target is sliding cleared and menuIndex raised.
        if(sliding == 1)
            if(slideY + 4 <= slideTarget)
                slideY += 4;
            else
            if(slideY < slideTarget)
                slideY++;
            else
            if(slideY == slideTarget)
            {
                sliding = 0;
                menuIndex++;
            }
        // Upward moves need no flag: whenever the ball is below its target it climbs 4 pixels, or
        // 1 when closer than 4.
        if(slideY - 4 >= slideTarget)
            slideY -= 4;
        else
        if(slideY > slideTarget)
            slideY--;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // Anchor 6 is VCENTER|LEFT, so slideY is the ball's centre line, 9 pixels inside the left edge
    // of the button frame.
    if(revealedCount >= GameSettings.menuItems.length && revealedRows >= GameSettings.menuItems.length)
        graphics.drawImage(host.playerBall, screenWidth / 2 - host.menuButton.getWidth() / 4 + 9, slideY, 6);
    // The first slide eases in with steps of 8, 4, 2 and then 1 pixel; on the frame it arrives
    // revealDone becomes 1, which unlocks input moves.
    if(revealedCount >= GameSettings.menuItems.length && revealedRows >= GameSettings.menuItems.length && revealDone == 0)
        if(slideY + 8 <= slideTarget)
            slideY += 8;
        else
        if(slideY + 4 <= slideTarget)
            slideY += 4;
        else
        if(slideY + 2 <= slideTarget)
            slideY += 2;
        else
        if(slideY < slideTarget)
            slideY++;
        else
            revealDone = 1;
}

public void drawResults(Graphics graphics) {
	// The carousel draws the background first, so these texts land on top of it.
	drawCarousel(graphics);
	
    drawText(graphics,screenWidth / 2, 20, GameSettings.playerName, 1, 1);
    drawText(graphics,screenWidth / 2, screenHeight - 95, GameSettings.texts[27], 1, 1);
	
}

public void drawWebsite(Graphics graphics) {
	


     graphics.setColor(16777215);
     graphics.fillRect(0, 0, screenWidth, screenHeight);
         
     // Uses the device font, not the bitmap font, because the text is drawn with drawString.
     graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));	 
    
     graphics.setColor(0,0,255);
    
     // Anchor 17 is TOP|HCENTER, centring the string horizontally a little above the middle of the
     // screen.
     graphics.drawString("http://wap.games-portal.example/" ,screenWidth / 2, screenHeight / 2 - 5, 17);
         
	

}

public void drawWinPortrait(Graphics graphics) {

    // The background is drawn once and then released, so on later calls drawLogo draws nothing
    // until host.background is set again.
    drawLogo(graphics);
    
    // Release the background image
    
    if(host.background != null)
        host.background = null;
    
    if(host.smallPlayersImage != null) {
        // Anchor 40 is BOTTOM|RIGHT; the strip is drawn in full near the lower right corner and
        // then released in the same way.
        graphics.drawImage(host.smallPlayersImage, screenWidth - 6, screenHeight - 12, 40);
        host.smallPlayersImage = null;
    }
    
   
    drawText(graphics,screenWidth / 2, screenHeight - 80, GameSettings.playerName, 1, 1);
    drawText(graphics,screenWidth / 2, screenHeight - 65, GameSettings.texts[27], 1, 1);

	
}

public void drawLossResults(Graphics graphics) {
	
    drawCarousel(graphics);
    // Wrapped lines start at y 70 and are spaced 12 pixels apart, below the heading and player
    // name at y 20 and 32.
    int j1 = 70;
    int i1 = 20;
    drawText(graphics, screenWidth / 2, i1, GameSettings.texts[28], 1, 1);
    i1 += 12;
    drawText(graphics, screenWidth / 2, i1, GameSettings.playerName, 1, 1);
    for(int j = 0; j < GameSettings.wrappedLines.length; j++)
    {
        drawText(graphics, screenWidth / 2, j1, GameSettings.wrappedLines[j], 1, 1);
        j1 += 12;
    }

	
}

public void drawLossText(Graphics graphics) {
	
	
    drawLogo(graphics);
    
    // Release the background image
    
    if(host.background != null)
        host.background = null;
    
    // Unlike drawLossResults, the lines start 40 pixels above the bottom edge: on a 320-pixel
    // screen they fall at 280, 292, 304 and so on.
    int j1 =screenHeight -40;
    int i1 = 20;
    drawText(graphics, screenWidth / 2, i1, GameSettings.texts[28], 1, 1);
    i1 += 12;
    drawText(graphics, screenWidth / 2, i1, GameSettings.playerName, 1, 1);
    for(int j = 0; j < GameSettings.wrappedLines.length; j++)
    {
        drawText(graphics, screenWidth / 2, j1, GameSettings.wrappedLines[j], 1, 1);
        j1 += 12;
    }

}

/**
 * Shows the previous, current and next menu items with wrap-around: at menuIndex 0 the last item
 * shows above; at the last index item 0 shows below.
 */
public void drawCarousel(Graphics graphics)
{
    drawLogo(graphics);
    graphics.setColor(255, 255, 255);
    if(menuIndex == 0)
        drawText(graphics, screenWidth / 2, screenHeight - 65, GameSettings.menuItems[GameSettings.menuItems.length - 1], 1, 1);
    else
        drawText(graphics, screenWidth / 2, screenHeight - 65, GameSettings.menuItems[menuIndex - 1], 1, 1);
    if(menuIndex < GameSettings.menuItems.length - 1)
        drawText(graphics, screenWidth / 2, screenHeight - 41, GameSettings.menuItems[menuIndex + 1], 1, 1);
    else
        drawText(graphics, screenWidth / 2, screenHeight - 41, GameSettings.menuItems[0], 1, 1);
    // The current item is drawn last, in font type 0, between its neighbours.
    drawText(graphics, screenWidth / 2, screenHeight - 53, GameSettings.menuItems[menuIndex], 1, 0);
    // drawTicker also advances arrowOffset, which moves both the ticker and the arrows on every
    // carousel frame.
    drawTicker(graphics, GameSettings.menuItems[menuIndex]);
    // (arrowOffset / 2) % 3 bobs each arrow by 0 to 2 pixels; the top arrow shows the image's
    // first 6 rows.
    graphics.setClip(screenWidth / 2 - 6, screenHeight - 75 - (arrowOffset / 2) % 3, 11, 6);
    graphics.drawImage(host.arrowImage, screenWidth / 2 - 6, screenHeight - 75 - (arrowOffset / 2) % 3, 0);
    // As in drawMessage, the image is drawn 6 pixels above its clip so the lower arrow shows rows
    // 6 to 11.
    graphics.setClip(screenWidth / 2 - 6, screenHeight - 29 + (arrowOffset / 2) % 3, 11, 6);
    graphics.drawImage(host.arrowImage, screenWidth / 2 - 6, screenHeight - 35 + (arrowOffset / 2) % 3, 0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(host.buttonImages[0], 4, screenHeight - 4, 36);
    graphics.drawImage(host.buttonImages[1], screenWidth - 4, screenHeight - 4, 40);
}

/**
 * The bar sits 43 pixels left of the centred text's left edge and slides further left as
 * arrowOffset grows.
 */
private void drawTicker(Graphics graphics, String s)
{
    graphics.setColor(10289152);
    // measureText with type 0 matches the font the carousel uses for the current item, so the bar
    // follows the text width.
    graphics.drawRect(screenWidth / 2 - 3 - measureText(s, 0) / 2 - 40 - arrowOffset, screenHeight - 50, 40, 2);
    graphics.setColor(16739950);
    graphics.drawLine(screenWidth / 2 - 3 - measureText(s, 0) / 2 - 40 - arrowOffset, screenHeight - 49, screenWidth / 2 - 3 - measureText(s, 0) / 2 - arrowOffset, screenHeight - 49);
    if(arrowDirection == 0)
    {
        arrowOffset++;
        // arrowOffset goes up to 11 before turning and back down to 0, so one full cycle takes 22
        // calls.
        if(arrowOffset > 10)
            arrowDirection = 1;
    } else
    if(arrowDirection == 1)
    {
        arrowOffset--;
        if(arrowOffset <= 0)
            arrowDirection = 0;
    }
}



public void moveLeft()
{
    // Limits scrollOffset to 0..2, which with 110-pixel steps shifts the bracket by at most 220
    // pixels.
    if(scrollOffset > 0)
        scrollOffset--;
}

public void moveRight()
{
    if(scrollOffset < 2)
        scrollOffset++;
}

 public void cursorUp()
{
    // Wraps over 0..3; when the new value equals selectedSlot one more step is taken, so with
    // cursorIndex 2 and selectedSlot 1 the result is 0.
    cursorIndex = cursorIndex <= 0 ? 3 : cursorIndex - 1;
    if(cursorIndex == selectedSlot)
        cursorUp();
}

public void cursorDown()
{
    // Same skip going down: with cursorIndex 3 and selectedSlot 0 it wraps to 0, matches, and
    // moves on to 1.
    cursorIndex = cursorIndex >= 3 ? 0 : cursorIndex + 1;
    if(cursorIndex == selectedSlot)
        cursorDown();
}

public void selectPrevSlot()
{
    // Cycles over the four characters 0..3 with wrap-around.
    selectedSlot = selectedSlot <= 0 ? 3 : selectedSlot - 1;
}

public void selectNextSlot()
{
    selectedSlot = selectedSlot >= 3 ? 0 : selectedSlot + 1;
}

/**
 * Row 0 toggles music in both directions. Row 1 cycles aimLevel 2, 1, 0, 2. Row 2 steps
 * cueColor down with wrap: with six cue colours, 0 becomes 5.
 */
public void changeOptionLeft()
{
    if(menuIndex == 0)
    {
        // Each press flips music on or off and starts or stops playback at once, so left and right
        // act the same on this row.
        if(GameSettings.musicEnabled == 0)
        {
            GameSettings.musicEnabled = 1;
            GameCanvas.music.playTrack(0);
        }
        else
        {
            GameSettings.musicEnabled = 0;
            GameCanvas.music.stopTrack();
        }
    }
    else if(menuIndex == 1)
    {
        GameSettings.aimLevel = GameSettings.aimLevel > 0 ? GameSettings.aimLevel - 1 : 2;
    }
    else if(menuIndex == 2)
    {
        GameSettings.cueColor = (GameSettings.cueColor > 0 ? GameSettings.cueColor : GameSettings.cueColors.length) - 1;
    }
}

/**
 * Mirrors changeOptionLeft: aimLevel cycles 0, 1, 2, 0, and cueColor wraps from the last
 * colour to 0.
 */
public void changeOptionRight()
{
    if(menuIndex == 0)
    {
        if(GameSettings.musicEnabled == 0)
        {
            GameSettings.musicEnabled = 1;
            GameCanvas.music.playTrack(0);
        }
        else
        {
            GameSettings.musicEnabled = 0;
            GameCanvas.music.stopTrack();
        }
    }
    else if(menuIndex == 1)
    {
        GameSettings.aimLevel = GameSettings.aimLevel < 2 ? GameSettings.aimLevel + 1 : 0;
    }
    else if(menuIndex == 2)
    {
        GameSettings.cueColor = GameSettings.cueColor < GameSettings.cueColors.length - 1 ? GameSettings.cueColor + 1 : 0;
    }
}

public void scrollMenuUp()
{
    // Allowed only while the ball is at rest; menuIndex drops at once and drawRevealAnimation then
    // moves the ball up to the new target.
    if(menuIndex > 0 && slideTarget == slideY)
    {
        menuIndex--;
        // One step is the button height plus the 2-pixel gap used in the button stack, for example
        // 22 pixels for 20-pixel buttons.
        slideTarget -= host.menuButton.getHeight() + 2;
    }
}

public void scrollMenuDown()
{
    // Needs the ball at rest and no slide running; menuIndex is raised by drawRevealAnimation when
    // the ball arrives, not here.
    if(menuIndex < GameSettings.menuItems.length - 1 && sliding == 0 && slideTarget == slideY)
    {
        sliding = 1;
        slideTarget += host.menuButton.getHeight() + 2;
    }
}

 public void moveRowUp()
{
    if(scrollRow > 0)
        scrollRow--;
}

public void moveRowDown()
{
    // The limit (8 - rowCount) / 2 keeps the last visible slot at 7: rowCount 6 allows one step,
    // rowCount 8 none.
    if(scrollRow < (8 - rowCount) / 2)
        scrollRow++;
}

public void prevMenuItem()
{
    // Cycles over 0..2, the three rows drawCharacterSelect lists.
    cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : 2;
}

public void nextMenuItem()
{
    cursorIndex = cursorIndex < 2 ? cursorIndex + 1 : 0;
}

public void prevEntry()
{
    // Wraps from the first item to the last, matching the carousel's wrap-around.
    menuIndex = menuIndex > 0 ? menuIndex - 1 : GameSettings.menuItems.length - 1;
}

public void nextEntry()
{
    menuIndex = menuIndex < GameSettings.menuItems.length - 1 ? menuIndex + 1 : 0;
}

 public void scrollListUp()
{
    if(listOffset > 0)
        listOffset--;
}

 public void scrollListDown()
{
    // Stops when the last visible line is the last wrapped line; if there are no more lines than
    // visible rows the offset stays 0.
    if(listOffset < GameSettings.wrappedLines.length - GameSettings.visibleLineCount)
        listOffset++;
}
 /**
  * Runs on the thread started by the constructor.
  */
 public void run() {
 	try
    {
        // An interrupted sleep only prints its trace, and loading still goes ahead.
        Thread.sleep(1000L);
    }
    catch(InterruptedException interruptedexception)
    {
        interruptedexception.printStackTrace();
    }
    host.loadImages();
}
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * MIDlet entry point; owns the canvas and all record store access, persisting settings in one
 * store and a single saved game in another.
 */
public class LVDPool extends MIDlet {

    public Display display;
    public GameCanvas canvas;
    public RecordStore recordStore;

    /**
     * The text table is loaded before the canvas is built, so anything reading GameSettings.texts
     * while the canvas is set up finds it filled.
     */
    public LVDPool() throws ConnectionNotFoundException {
        display = null;
        canvas = null;
        recordStore = null;
        readtextfile("english");
        canvas = new GameCanvas(this);
    }

    public void getMoreGame() {

        try {
            
            platformRequest("http://wap.games.example/");
            destroyApp(true);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.showNotify();

    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean flag) {
        
        saveStats();//saving all settings

        // A game is saved only if one is running, was loaded, and fewer than 7 wins have been
        // recorded; otherwise the saved game store is dropped so the next start sees no game to
        // resume.
        if (GameSession.tournamentMatch == 1 && GameSettings.gameLoaded == 1 && canvas.renderer.currentRound < 7) {
            saveGame();//saving the game variables
        } else {

            try {
                RecordStore.deleteRecordStore("Pool_game");//deleting the saved game

            } catch (RecordStoreException recordstoreexception) {
                recordstoreexception.printStackTrace();
            }
        }
        if (GameCanvas.music != null) {
            GameCanvas.music.stopTrack();//stopping the music
        }

        canvas.state = 0;
        notifyDestroyed();//destroying the midlet
    }

    /**
     * The saved game is one record of single digit characters, each read back by subtracting 48
     * from its char code, so every stored field must lie in 0 to 9.
     */
    public void loadGame() //load the Game with all vairable information
    {

        try {
            recordStore = RecordStore.openRecordStore("Pool_game", true);//opening record store
            int i;
            if (recordStore.getNumRecords() > 0) {
                //intializing the  game settings varaiable............... 
                GameSettings.gameLoaded = 1;
                GameSession.tournamentMatch = 1;
                // Layout of record 1: chars 0 to 15 interleave slotPlayers and slotFilled, chars
                // 16 to 23 pair round2Players with round2Filled, chars 24 to 27 pair finalPlayers
                // with finalFilled, and char 28 holds currentRound.
                String loadString = new String(recordStore.getRecord(1));
                for (i = 0; i < 8; i++) {
                    canvas.renderer.slotPlayers[i] = loadString.charAt(i * 2) - 48;
                }

                for (i = 0; i < 8; i++) {
                    canvas.renderer.slotFilled[i] = loadString.charAt((i * 2) + 1) - 48;
                }

                for (i = 0; i < 4; i++) {
                    // A stored digit 9 stands for -1, since -1 takes two chars and would shift
                    // every later field; player ids run 0 to 7, so 9 is never a real choice.
                    if ((loadString.charAt(16 + (2 * i)) - 48) == 9) {
                        canvas.renderer.round2Players[i] = -1;
                    } else {
                        canvas.renderer.round2Players[i] = loadString.charAt(16 + (i * 2)) - 48;
                    }
                }

                for (i = 0; i < 4; i++) {
                    canvas.renderer.round2Filled[i] = loadString.charAt((i * 2) + 17) - 48;
                }

                for (i = 0; i < 2; i++) {
                    if ((loadString.charAt(24 + (i * 2)) - 48) == 9) {
                        canvas.renderer.finalPlayers[i] = -1;
                    } else {
                        canvas.renderer.finalPlayers[i] = loadString.charAt(24 + (i * 2)) - 48;
                    }
                }

                for (i = 0; i < 2; i++) {
                    canvas.renderer.finalFilled[i] = loadString.charAt((i * 2) + 25) - 48;
                }

                canvas.renderer.currentRound = loadString.charAt(28) - 48;
                // Both renderer calls run only once every field above has been filled in.
                canvas.renderer.advanceBracket();
                canvas.renderer.updateCurrentPair();
            }
        } catch (Exception exception) {
            // errors are ignored; the store is closed below
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();//closing the recordstore
                } catch (RecordStoreNotOpenException recordstorenotopenexception) {
                    recordstorenotopenexception.printStackTrace();//handling Exceptions
                } catch (RecordStoreException recordstoreexception) {
                    recordstoreexception.printStackTrace();//handling Exceptions
                }
            }
        }
    }

    /**
     * Writes the same 29 char layout loadGame reads; the order of appends here must match the
     * offsets used there.
     */
    private void saveGame() //Game Values Save Into recordStore
    {
        String saveString = "";
        for (int i = 0; i < 8; i++) {
            saveString += canvas.renderer.slotPlayers[i];
            saveString += canvas.renderer.slotFilled[i];
        }

        for (int j = 0; j < 4; j++) {
            if (canvas.renderer.round2Players[j] == -1) {
                saveString += 9;
            } else {
                saveString += canvas.renderer.round2Players[j];
            }
            saveString += canvas.renderer.round2Filled[j];
        }

        for (int k = 0; k < 2; k++) {
            if (canvas.renderer.finalPlayers[k] == -1) {
                saveString += 9;
            } else {
                saveString += canvas.renderer.finalPlayers[k];
            }
            saveString += canvas.renderer.finalFilled[k];
        }

        saveString += canvas.renderer.currentRound;
        try {
            // Opened with create set to false, so if the store does not exist the save fails
            // quietly in the catch below.
            recordStore = RecordStore.openRecordStore("Pool_game", false); //opening the record store 
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(saveString.getBytes(), 0, saveString.getBytes().length);

                //adding the first record

            } else {
                recordStore.setRecord(1, saveString.getBytes(), 0, saveString.getBytes().length);

                //overwriting the existing record
            }
        } catch (Exception exception) {
            // errors are ignored; the store is closed below
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();

                    //closing the record store 

                } catch (RecordStoreNotOpenException recordstorenotopenexception) {
                    recordstorenotopenexception.printStackTrace();
                } catch (RecordStoreException recordstoreexception) {
                    recordstoreexception.printStackTrace();
                }
            }

        }
    }

    public void loadStats() //load the Game with all vairable information
    {

        try {

            recordStore = RecordStore.openRecordStore(GameSettings.recordStoreName, true);//opening record store 

            // Settings take up records 1 to 5; with fewer than five the static defaults stay as
            // they are.
            if (recordStore.getNumRecords() > 4) {
                int i = 1;
                //intializing the  Game Settings variable.............
                GameSettings.gamesWon = (int) Long.parseLong(new String(recordStore.getRecord(i++)));
                GameSettings.musicEnabled = (int) Long.parseLong(new String(recordStore.getRecord(i++)));
                GameSettings.volumeLevel = (int) Long.parseLong(new String(recordStore.getRecord(i++)));
                GameSettings.aimLevel = (int) Long.parseLong(new String(recordStore.getRecord(i++)));

                GameSettings.cueColor = (int) Long.parseLong(new String(recordStore.getRecord(i)));
            }

        } catch (Exception exception) {
            // errors are ignored; the store is closed below
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();//closing the recordstore 
                } catch (RecordStoreNotOpenException recordstorenotopenexception) {

                    recordstorenotopenexception.printStackTrace();//handling Exceptions
                } catch (RecordStoreException recordstoreexception) {

                    recordstoreexception.printStackTrace();//handling Exceptions
                }
            }

        }

    }

    /**
     * Menu text 4 is the variant whose first item has the player name appended; text 3 is used
     * when there is no name.
     */
    public void mainMenuType()//building the main menu
    {
        if (GameSettings.playerName != null) {
            GameSettings.menuItems = createMenu(4);
            GameSettings.menuItems[0] = GameSettings.menuItems[0] + " " + GameSettings.playerName;
            GameSettings.gameLoaded = 1;

        } else {
            GameSettings.gameLoaded = 0;
            GameSettings.menuItems = createMenu(3);
        }
        GameSettings.leftSoftLabel = "Select";
    }

    public void buildMainMenu() {
        if (GameSettings.gameLoaded == 0) {
            GameSettings.menuItems = createMenu(3);
        } else {
            GameSettings.menuItems = createMenu(4);
            GameSettings.menuItems[0] = GameSettings.menuItems[0] + " " + GameSettings.playerName;

            System.out.println(GameSettings.menuItems[0]);
        }
        GameSettings.leftSoftLabel = "Select";
    }

    /**
     * Records are added in the same order loadStats reads them, so record ids 1 to 5 line up with
     * gamesWon, musicEnabled, volumeLevel, aimLevel and cueColor.
     */
    private void saveStats() //Save all Game Settings values into Record store 
    {
        try {
            recordStore = RecordStore.openRecordStore(GameSettings.recordStoreName, false); //opening the record store
            if (recordStore.getNumRecords() < 5) {
                recordStore.addRecord(String.valueOf(GameSettings.gamesWon).getBytes(), 0, String.valueOf(GameSettings.gamesWon).getBytes().length);
                recordStore.addRecord(String.valueOf(GameSettings.musicEnabled).getBytes(), 0, String.valueOf(GameSettings.musicEnabled).getBytes().length);
                //Storing all Game Setting Values through game store
                recordStore.addRecord(String.valueOf(GameSettings.volumeLevel).getBytes(), 0, String.valueOf(GameSettings.volumeLevel).getBytes().length);
                recordStore.addRecord(String.valueOf(GameSettings.aimLevel).getBytes(), 0, String.valueOf(GameSettings.aimLevel).getBytes().length);

                recordStore.addRecord(String.valueOf(GameSettings.cueColor).getBytes(), 0, String.valueOf(GameSettings.cueColor).getBytes().length);
            } else {
                int j = 1;
                //Updating all settings values in the record store
                recordStore.setRecord(j++, String.valueOf(GameSettings.gamesWon).getBytes(), 0, String.valueOf(GameSettings.gamesWon).getBytes().length);
                recordStore.setRecord(j++, String.valueOf(GameSettings.musicEnabled).getBytes(), 0, String.valueOf(GameSettings.musicEnabled).getBytes().length);
                recordStore.setRecord(j++, String.valueOf(GameSettings.volumeLevel).getBytes(), 0, String.valueOf(GameSettings.volumeLevel).getBytes().length);
                recordStore.setRecord(j++, String.valueOf(GameSettings.aimLevel).getBytes(), 0, String.valueOf(GameSettings.aimLevel).getBytes().length);

                recordStore.setRecord(j, String.valueOf(GameSettings.cueColor).getBytes(), 0, String.valueOf(GameSettings.cueColor).getBytes().length);
            }

        } catch (Exception exception) {
            System.out.println("Exception with record store " + exception);
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore(); //closing record store
                } catch (RecordStoreNotOpenException recordstorenotopenexception) {
                    recordstorenotopenexception.printStackTrace();
                } catch (RecordStoreException recordstoreexception) {
                    recordstoreexception.printStackTrace();
                }
            }

        }
    }

    /**
     * Reads "/<s>.utt": one unsigned count byte, so at most 255 entries, then that many modified
     * UTF-8 strings.
     */
    public void readtextfile(String s) //reading the text file of the game 
    {
        DataInputStream datainputstream = null;
        try {
            datainputstream = new DataInputStream(getClass().getResourceAsStream("/" + s + ".utt"));//opening the data input Stream

            int i = datainputstream.readByte() & 0xff;
            GameSettings.texts = new String[i];
            for (int j = 0; j < i; j++) {
                GameSettings.texts[j] = datainputstream.readUTF();
            }

        } catch (Exception exception) {
            System.out.println("Failed to load menus strings " + exception);
        } finally {
            if (datainputstream != null) {
                try {
                    datainputstream.close();
                } //closing the open datainputstream 
                catch (IOException ioexception) {
                    ioexception.printStackTrace();
                }
            }

        }

    }

    /**
     * Entry format: one digit N, then an N digit item count, then items each ending with '|'.
     * Example: "14Play|Help|About|Exit|" gives four items.
     */
    public String[] createMenu(int i) {
        int j = GameSettings.texts[i].charAt(0) - 48;
        int k = (int) Long.parseLong(GameSettings.texts[i].substring(1, j + 1));
        String as[] = new String[k];
        int l = j + 1;
        int i1 = 0;
        // If the entry holds fewer '|' separators than the count, this loop never ends.
        while (i1 < k) {
            for (int j1 = l; j1 < GameSettings.texts[i].length(); j1++) {
                if (GameSettings.texts[i].charAt(j1) == '|') {
                    as[i1] = GameSettings.texts[i].substring(l, j1);
                    l = j1 + 1;
                    i1++;
                }
            }

        }

        return as;
    }

    /**
     * Wraps s into lines narrower than i pixels, breaking at '|' or at the last space before the
     * limit, or at the limit where the line holds no space; the buffer holds at most 100 lines.
     */
    public void initText(String s, int i) {
        int j = 0;
        String as[] = new String[100];
        int k = 0;
        for (int l = 0; l < s.length(); l++) {
            if (s.charAt(l) == '|') {
                as[k++] = s.substring(j, l);
                j = l + 1;
            } else if ((canvas.renderer.measureText(s.substring(j, l), 0)) >= i || l >= s.length() - 1) {
                if (l < s.length() - 1) {
                    int i1 = 0;
                    if ((i1 = s.substring(j, l).lastIndexOf(' ')) >= s.substring(j, l).length() - 1 || i1 <= 0) {
                        as[k++] = s.substring(j, l);
                        j = l;
                    } else {
                        as[k++] = s.substring(j, l).substring(0, i1);
                        // Steps l back to the space so the cut-off word starts the next line; the
                        // loop increment then moves past the space.
                        l -= s.substring(j, l).length() - i1;
                        j = l;
                    }
                } else {
                    as[k++] = s.substring(j, s.length());
                }
            }
        }

        GameSettings.wrappedLines = new String[k];
        for (int j1 = 0; j1 < k; j1++) {
            GameSettings.wrappedLines[j1] = as[j1].trim();
        }

        // Visible lines are the height left after a 30 pixel margin divided by line height, capped
        // at the number of wrapped lines; for height 240 that is 210 / 14 = 15.
        GameSettings.visibleLineCount = (canvas.renderer.screenHeight - 30) / GameSettings.lineHeight;
        if (GameSettings.visibleLineCount > k) {
            GameSettings.visibleLineCount = k;
        }
    }
}

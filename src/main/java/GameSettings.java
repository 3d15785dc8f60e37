/**
 * Holds program-wide state as static fields shared by the game's classes: menu and text strings,
 * sound, aim and cue settings, player names and avatars, wrapped text lines and the left soft-key
 * label. It also has two tests that sort key codes into left or right soft keys. The midlet saves
 * and restores gamesWon, musicEnabled, volumeLevel, aimLevel and cueColor as text records.
 */
public final class GameSettings {

    public GameSettings() {
    }
    public static String menuItems[];
    //SETTING MENU
    public static int volumeLevel = 2;
    /**
     * Music plays only when this equals 1; any other value makes MusicPlayer's play, pause and
     * resume calls do nothing.
     */
    public static int musicEnabled;
    public static int aimLevel = 0;
    /**
     * Name of the store holding the five settings records, kept apart from the store that holds a
     * saved tournament.
     */
    public static String recordStoreName = "Las_vegas_DEluxe_Pool";

    public static int screenWidth;
    public static int screenHeight;
    public static String playerName = "";
    public static String texts[];
    public static String playerTwoName = "";
    public static int playerOneAvatar = 0;
    public static int playerTwoAvatar = 0;
    public static int gamesWon = 0;
    /**
     * Set to 1 when a saved tournament is loaded or a player name is present; at 0 the main menu
     * is built from text entry 3 rather than 4, with no player name appended.
     */
    public static int gameLoaded = 0;
    public static String wrappedLines[];
    public static String hintText = "";
    public static String leftSoftLabel = "";
    /**
     * Filled by initText with the number of wrapped lines that fit on screen, never more than
     * wrappedLines holds.
     */
    public static int visibleLineCount = 0;
    public static int lineHeight = 14;
    /**
     * Key code -6 counts as a left soft key with j of 0, 8 or Integer.MIN_VALUE, -1 with j of 0 or
     * 8, and -21, 0xe001, 21 and -202 only with j of 0.
     */
    public static final boolean isLeftSoftKey(int i, int j) {
        if (j == 0 && i == -21) {
            return true;
        }
        if ((j == Integer.MIN_VALUE || j == 0) && i == -6) {
            return true;
        }
        if ((j == 8 || j == 0) && i == -1) {
            return true;
        }
        if (j == 0 && i == 0xe001) {
            return true;
        }
        if (j == 8 && i == -6) {
            return true;
        }
        if (j == 0 && i == 21) {
            return true;
        }
        return j == 0 && i == -202;
    }

    /**
     * Mirrors isLeftSoftKey: -7 matches with j of 0, 8 or Integer.MIN_VALUE, -4 with 0 or 8, and
     * -22, 0xe002, 22 and -203 only with 0.
     */
    public static final boolean isRightSoftKey(int i, int j) {
        if (j == 0 && i == -22) {
            return true;
        }
        if ((j == Integer.MIN_VALUE || j == 0) && i == -7) {
            return true;
        }
        if ((j == 8 || j == 0) && i == -4) {
            return true;
        }
        if (j == 0 && i == 0xe002) {
            return true;
        }
        if (j == 8 && i == -7) {
            return true;
        }
        if (j == 0 && i == 22) {
            return true;
        }
        return j == 0 && i == -203;
    }

    public static String musicLabels[];
    public static String aimLabels[];
    /**
     * Saved and loaded as the fifth settings record.
     */
    public static int cueColor=0;
   
   

    public static final int cueColors[] = {
        0x924907, 0x920807, 0x74191, 0x1c9107, 0xd6273, 0xe38300
    };
    public static final int cueLightColors[] = {
        0xf6ae4e, 0xf6604e, 0x4e84f5, 0x57f54e, 0x4aa5c6, 0xffc311
    };
    public static final int cueDarkColors[] = {
        0x653204, 0x650504, 0x42c64, 0x126404, 0x7434f, 0xe37200
    };
   
}

package app.game.board.tiles;

/**
 * The app's texts by id (1 to 69) and its language table. The texts are in English for every
 * language; the language index picks the voice clips, the rules page and the code sent to the
 * server.
 */
public final class Strings {

    /** Language index 0..27: stepped in the settings menu and saved with the settings. */
    public static int language = 0;

    /** Per language index: {code sent as la=, display name}. */
    public static final String[][] languages = {
            {"en", "English"}, {"uk", "Ukrainian"}, {"be", "Belarusian"}, {"en", "English"},
            {"ru", "Russian"}, {"en", "English"}, {"en", "English"}, {"en", "English"},
            {"et", "Estonian"}, {"fi", "Finnish"}, {"fr", "French"}, {"de", "German"},
            {"en", "English"}, {"en", "English"}, {"en", "English"}, {"en", "English"},
            {"lv", "Latvian"}, {"lt", "Lithuanian"}, {"nl", "Dutch"}, {"pl", "Polish"},
            {"en", "English"}, {"en", "English"}, {"es", "Spanish"}, {"sv", "Swedish"},
            {"en", "English"}, {"en", "English"}, {"ja", "Japanese"}, {"en", "English"}};

    /**
     * Indexed by id; entry 0 pads the array so TEXTS[id] needs no offset. The comments mark the id
     * of each line's first text, and the last id is 69.
     */
    private static final String[] TEXTS = {
            /* 0 */ "",
            /* 1 */ "", "<", ">", "Rules", "Help", "Hand", "Sorted", "Unsorted", "Sound", "Play",
            /* 11 */ "Computer", "Bluetooth", "Internet", "Wi-Fi", "Classic", "Transfer",
            "Each for himself", "Two vs two", "Players", "Level",
            /* 21 */ "Open", "Yes", "No", "Cancel", "Thank you, your message has been sent",
            "Server error, please try again later", "No network connection", "Name", "Game over",
            "Durak: get rid of all your cards. The attacker leads any card; the defender covers it"
                    + " with a higher card of its suit or with a trump, or takes the table. The others"
                    + " may throw in cards of the ranks on the table. Whoever is left holding cards is"
                    + " the durak, the fool.",
            /* 31 */ "Write to us:", "Send", "", "", "", "", "All",
            "Something went wrong, please restart the game", "A new version of the game is available",
            "Statistics",
            /* 41 */ "Games", "Wins", "%", "Best players", "A player has left the game",
            "The table is closed", "Leave the game?", "Teams", "Please enter your name",
            "invites you to play",
            /* 51 */ "", "Play against the computer", "Play with a friend nearby over Bluetooth",
            "Play with players all over the world over the Internet",
            "Play with friends on the same Wi-Fi network", "Decline", "Connection failed", "Photo", "",
            "Pogony! Shoulder straps for the fool",
            /* 61 */ "Speed", "Normal", "Fast", "Pogony: lose to sixes and wear shoulder straps",
            "More card games from us", "", "Voice messages work only in network games",
            "Players at the table:", "Voice messages need the microphone and storage permissions"};

    /**
     * The text of an id, or "" for an id without one. Ids 1 and 33 to 36 are "" because their
     * buttons show a label of their own.
     */
    public static String get(int id) {
        // A zero, negative or too large id gives "" instead of throwing. Example: get(70) and
        // get(-1) are both "".
        return (id > 0 && id < TEXTS.length) ? TEXTS[id] : "";
    }
}

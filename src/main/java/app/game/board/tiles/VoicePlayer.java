/*
 * Plays short voiced clips for game events such as greetings, replies, rank calls, results, laughs
 * and farewells. Each clip is a raw audio resource chosen by the value of Strings.language, by a
 * male or female flag and, for greetings and goodbyes, by the current hour. Each play method
 * builds a resource id through nested switches, usually drawing a slot number from pickRandomIndex
 * so the same slot is not picked twice running within a category, and then passes the id to
 * playResource. playResource reuses one static MediaPlayer that playHello creates, so nothing
 * sounds until playHello has run and isSoundOn is true. The methods that take a male flag return
 * early when connectionMode is 1 or 3, and each public method catches Throwable instead of
 * throwing to its caller.
 */
package app.game.board.tiles;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import app.game.board.DurakUiHelper;
import app.game.board.R;

import java.util.Calendar;

import static app.game.board.DurakUiHelper.gameBoard;
import static app.game.board.DurakUiHelper.introSoundPath;
import static app.game.board.DurakUiHelper.isSoundOn;
import static app.game.board.DurakUiHelper.logDebug;
import static app.game.board.DurakUiHelper.connectionMode;

/**
 * All state is static, so the class is used only through static calls. The player field and the
 * index fields are process-wide state shared by every caller, and no method synchronizes access to
 * them.
 */
public final class VoicePlayer {
    /**
     * The one playback object every clip goes through. It stays null until playHello succeeds.
     * playResource and restartPlayback check for null and return quietly, so play requests made
     * before that point produce neither sound nor a log entry.
     */
    private static MediaPlayer player;

    /**
     * The last slot number drawn for each category and gender, passed back into pickRandomIndex so
     * the next draw differs. All start at 0, so the first draw in a category cannot land on slot
     * 0. One field serves all three language branches of a category even though the pool sizes
     * differ: takFemaleIndex may hold 21 from a language 4 draw, and with language 1's range of 16
     * it then blocks nothing. bowMaleIndex and bowFemaleIndex are shared by every rank in
     * playNumbered. losIndex serves both win and loss picks, and hodIndex serves two methods.
     */
    private static int losIndex, otbMaleIndex, otbFemaleIndex, perMaleIndex, perFemaleIndex,
            lauMaleIndex, lauFemaleIndex, takMaleIndex, takFemaleIndex, nemMaleIndex, nemFemaleIndex,
            addMaleIndex, addFemaleIndex, hodIndex, bowMaleIndex, bowFemaleIndex;

    // Random index in [0, range) that differs from currentIndex
    private static int pickRandomIndex(int currentIndex, int range) {
        // Starts at -1 so that, if Math.random throws on the first pass, the caller gets a value
        // that matches no case label in its switch and keeps its zero id.
        int index = -1;
        // Redraws until the result differs from currentIndex. When currentIndex lies inside the
        // range, each pass succeeds with chance (range - 1) / range, so for a range of 2 every
        // pass has an even chance of ending the loop.
        do {
            double random;
            try {
                random = Math.random();
            } catch (Throwable e) {
                // On failure the method logs under the s_gr tag and returns the current value of
                // index. On the first pass that is -1. On a later pass it is the previous draw,
                // which equalled currentIndex, since that is why the loop repeated.
                DurakUiHelper.logDebug("s_gr", e.getMessage());
                return index;
            }
            // Math.random gives a value in [0, 1), so range * random truncated by the int cast
            // lands in 0 to range - 1. With range 16 and currentIndex 3, a draw of 0.21 gives
            // (int) 3.36 = 3 and loops again. A next draw of 0.5 gives 8, which ends the loop.
            index = (int) (range * random);
        } while (index == currentIndex);
        // A value returned from a normal pass lies in [0, range) and differs from currentIndex.
        // Every caller stores it back into its index field before switching on it, and that store
        // is what carries the no-repeat rule to the next call.
        return index;
    }

    /**
     * Creates the shared player and greets by time of day. Because the player is created here,
     * this must run before any other play method can make sound. It does not check connectionMode, so the
     * greeting plays whatever the connectionMode is. Each call replaces the player without releasing the
     * old one.
     */
    public static void playHello() {
        try {
            // MediaPlayer.create returns an already prepared player for the blank raw resource, or
            // null if it cannot build one. This is the only assignment to player in the class. It
            // does not look at isSoundOn, so the player exists even while sound is off, and
            // turning sound on later lets clips play. If gameBoard is null, the resulting
            // exception is caught below and logged under s_he.
            player = MediaPlayer.create(gameBoard.getContext(), R.raw.blank);
            // When creation fails the method returns without a log entry. player is then null,
            // which makes playResource and restartPlayback return at once for every later call
            // until playHello succeeds.
            if (player == null)
                return;
            // Zero means no clip was chosen. The check after the language switch turns that case
            // into a log entry instead of a play call.
            int helloId = 0;
            Calendar c = Calendar.getInstance();
            // HOUR_OF_DAY runs from 0 to 23 in the default time zone. It is read once, so every
            // band comparison below sees the same hour even if the clock passes a boundary during
            // the call.
            int currentHour = c.get(Calendar.HOUR_OF_DAY);

            // Strings.language selects the clip set: 1 and 4 have their own branches, and any
            // other value falls to default. Within a language, the hour picks a time band and
            // Math.random picks a clip inside it. Greetings do not go through pickRandomIndex, so
            // the same greeting can play twice in a row.
            switch (Strings.language) {
                case 1://ua
                    // Language 1 bands: hours 0 to 5 pick one of three hel_ua clips, 6 to 11 the
                    // single hel_ua_ranok_0, 12 to 17 one of two hel_ua_den clips, and 18 to 23
                    // one of two hel_ua_vechir clips.
                    if (currentHour < 6) {
                        // (int) (Math.random() * 3) yields 0, 1 or 2. For instance, 0.7 * 3 = 2.1
                        // truncates to 2 and picks hel_ua_2. The cases cover every value the
                        // expression can produce, so helloId is always set in this band.
                        switch ((int) (Math.random() * 3)) {
                            case 0:
                                helloId = R.raw.hel_ua_0;
                                break;
                            case 1:
                                helloId = R.raw.hel_ua_1;
                                break;
                            case 2:
                                helloId = R.raw.hel_ua_2;
                                break;
                        }
                    } else if (currentHour < 12)
                        helloId = R.raw.hel_ua_ranok_0;
                    else if (currentHour < 18) {
                        switch ((int) (Math.random() * 2)) {
                            case 0:
                                helloId = R.raw.hel_ua_den_0;
                                break;
                            case 1:
                                helloId = R.raw.hel_ua_den_1;
                                break;
                        }
                    } else {
                        switch ((int) (Math.random() * 2)) {
                            case 0:
                                helloId = R.raw.hel_ua_vechir_0;
                                break;
                            case 1:
                                helloId = R.raw.hel_ua_vechir_1;
                                break;
                        }
                    }
                    break;
                case 4:
                    // Language 4 uses the same band edges as language 1 (before 6, before 12,
                    // before 18, the rest) but with four, two, two and one clips. At hour 20 the
                    // final else always gives hel_ru_vecher_0.
                    if (currentHour < 6) {
                        switch ((int) (Math.random() * 4)) {
                            case 0:
                                helloId = R.raw.hel_ru_0;
                                break;
                            case 1:
                                helloId = R.raw.hel_ru_1;
                                break;
                            case 2:
                                helloId = R.raw.hel_ru_2;
                                break;
                            case 3:
                                helloId = R.raw.hel_ru_3;
                                break;
                        }
                    } else if (currentHour < 12) {
                        switch ((int) (Math.random() * 2)) {
                            case 0:
                                helloId = R.raw.hel_ru_ytro_0;
                                break;
                            case 1:
                                helloId = R.raw.hel_ru_ytro_1;
                                break;
                        }
                    } else if (currentHour < 18) {
                        switch ((int) (Math.random() * 2)) {
                            case 0:
                                helloId = R.raw.hel_ru_den_0;
                                break;
                            case 1:
                                helloId = R.raw.hel_ru_den_1;
                                break;
                        }
                    } else
                        helloId = R.raw.hel_ru_vecher_0;
                    break;
                default:
                    // The default branch cuts the day differently. Hours 6 to 11 form the morning
                    // band, 18 to 23 the evening band, and both 0 to 5 and 12 to 17 fall through
                    // to the four general hel_en clips. At hour 3, for example, 3 > 5 fails and 3
                    // > 17 fails, so the last branch runs.
                    if (currentHour > 5 && currentHour < 12) {
                        switch ((int) (Math.random() * 3)) {
                            case 0:
                                helloId = R.raw.hel_en_morning_0;
                                break;
                            case 1:
                                helloId = R.raw.hel_en_morning_1;
                                break;
                            case 2:
                                helloId = R.raw.hel_en_morning_2;
                                break;
                        }
                    } else if (currentHour > 17) {
                        switch ((int) (Math.random() * 2)) {
                            case 0:
                                helloId = R.raw.hel_en_evening_0;
                                break;
                            case 1:
                                helloId = R.raw.hel_en_evening_1;
                                break;
                        }
                    } else {
                        // Example at hour 14: both earlier tests fail, and a draw of 0.6 gives
                        // (int) 2.4 = 2, so helloId becomes hel_en_2.
                        switch ((int) (Math.random() * 4)) {
                            case 0:
                                helloId = R.raw.hel_en_0;
                                break;
                            case 1:
                                helloId = R.raw.hel_en_1;
                                break;
                            case 2:
                                helloId = R.raw.hel_en_2;
                                break;
                            case 3:
                                helloId = R.raw.hel_en_3;
                                break;
                        }
                    }
            }
            // A positive id goes to playResource, which applies the isSoundOn check before
            // anything sounds. Otherwise the language value is logged under the s_he tag.
            if (helloId > 0)
                playResource(helloId);
            else
                logDebug("s_he", "l_" + Strings.language);
        } catch (Throwable e) {
            // Any failure, including one thrown while creating the player, is logged here.
            // Depending on where the failure happened, player may already hold the new object or
            // be null.
            logDebug("s_he", e.getMessage());
        }
    }

    /**
     * Plays one of the tak clips for the given gender and language. The pools are 16 male and 16
     * female slots for language 1, 16 and 22 for language 4, and 16 and 13 for any other language.
     * takMaleIndex and takFemaleIndex carry the last slot number across calls and across
     * languages, so the stored number blocks that same number in whichever language is active
     * next.
     */
    public static void playYes(boolean male) {
        try {
            // The return happens before any draw, so takMaleIndex and takFemaleIndex keep their
            // values while connectionMode is 1 or 3.
            if (connectionMode == 1 || connectionMode == 3)
                return;
            // Stays 0 if pickRandomIndex returned -1, since no case matches that value. The method
            // then reaches the s_t log line instead of playback.
            int takId = 0;
            switch (Strings.language) {
                case 1://ua
                    if (male) {
                        // Example: with takMaleIndex at 4, a draw of 0.3 gives (int) 4.8 = 4,
                        // equal to the stored slot, so pickRandomIndex draws again. A draw of 0.9
                        // then gives (int) 14.4 = 14, which is stored and selects tak_ua_m_14.
                        takMaleIndex = pickRandomIndex(takMaleIndex, 16);
                        switch (takMaleIndex) {
                            case 0:
                                takId = R.raw.tak_ua_m_0;
                                break;
                            case 1:
                                takId = R.raw.tak_ua_m_1;
                                break;
                            case 2:
                                takId = R.raw.tak_ua_m_2;
                                break;
                            case 3:
                                takId = R.raw.tak_ua_m_3;
                                break;
                            case 4:
                                takId = R.raw.tak_ua_m_4;
                                break;
                            case 5:
                                takId = R.raw.tak_ua_m_5;
                                break;
                            case 6:
                                takId = R.raw.tak_ua_m_6;
                                break;
                            case 7:
                                takId = R.raw.tak_ua_m_7;
                                break;
                            case 8:
                                takId = R.raw.tak_ua_m_8;
                                break;
                            case 9:
                                takId = R.raw.tak_ua_m_9;
                                break;
                            case 10:
                                takId = R.raw.tak_ua_m_10;
                                break;
                            case 11:
                                takId = R.raw.tak_ua_m_11;
                                break;
                            case 12:
                                takId = R.raw.tak_ua_m_12;
                                break;
                            case 13:
                                takId = R.raw.tak_ua_m_13;
                                break;
                            case 14:
                                takId = R.raw.tak_ua_m_14;
                                break;
                            case 15:
                                takId = R.raw.tak_ua_m_15;
                                break;
                        }
                    } else {
                        // The language 1 female pool has the same 16 slots as the male pool but
                        // draws against takFemaleIndex, so male and female repeats are tracked
                        // separately. A male pick of 7 does not stop the next female pick from
                        // also being 7.
                        takFemaleIndex = pickRandomIndex(takFemaleIndex, 16);
                        switch (takFemaleIndex) {
                            case 0:
                                takId = R.raw.tak_ua_w_0;
                                break;
                            case 1:
                                takId = R.raw.tak_ua_w_1;
                                break;
                            case 2:
                                takId = R.raw.tak_ua_w_2;
                                break;
                            case 3:
                                takId = R.raw.tak_ua_w_3;
                                break;
                            case 4:
                                takId = R.raw.tak_ua_w_4;
                                break;
                            case 5:
                                takId = R.raw.tak_ua_w_5;
                                break;
                            case 6:
                                takId = R.raw.tak_ua_w_6;
                                break;
                            case 7:
                                takId = R.raw.tak_ua_w_7;
                                break;
                            case 8:
                                takId = R.raw.tak_ua_w_8;
                                break;
                            case 9:
                                takId = R.raw.tak_ua_w_9;
                                break;
                            case 10:
                                takId = R.raw.tak_ua_w_10;
                                break;
                            case 11:
                                takId = R.raw.tak_ua_w_11;
                                break;
                            case 12:
                                takId = R.raw.tak_ua_w_12;
                                break;
                            case 13:
                                takId = R.raw.tak_ua_w_13;
                                break;
                            case 14:
                                takId = R.raw.tak_ua_w_14;
                                break;
                            case 15:
                                takId = R.raw.tak_ua_w_15;
                                break;
                        }
                    }
                    break;
                case 4:
                    if (male) {
                        // This is the same male pool size as language 1, so after a switch between
                        // languages 1 and 4 the stored takMaleIndex still blocks the same slot
                        // number, which now points at a different clip.
                        takMaleIndex = pickRandomIndex(takMaleIndex, 16);
                        switch (takMaleIndex) {
                            case 0:
                                takId = R.raw.tak_ru_m_0;
                                break;
                            case 1:
                                takId = R.raw.tak_ru_m_1;
                                break;
                            case 2:
                                takId = R.raw.tak_ru_m_2;
                                break;
                            case 3:
                                takId = R.raw.tak_ru_m_3;
                                break;
                            case 4:
                                takId = R.raw.tak_ru_m_4;
                                break;
                            case 5:
                                takId = R.raw.tak_ru_m_5;
                                break;
                            case 6:
                                takId = R.raw.tak_ru_m_6;
                                break;
                            case 7:
                                takId = R.raw.tak_ru_m_7;
                                break;
                            case 8:
                                takId = R.raw.tak_ru_m_8;
                                break;
                            case 9:
                                takId = R.raw.tak_ru_m_9;
                                break;
                            case 10:
                                takId = R.raw.tak_ru_m_10;
                                break;
                            case 11:
                                takId = R.raw.tak_ru_m_11;
                                break;
                            case 12:
                                takId = R.raw.tak_ru_m_12;
                                break;
                            case 13:
                                takId = R.raw.tak_ru_m_13;
                                break;
                            case 14:
                                takId = R.raw.tak_ru_m_14;
                                break;
                            case 15:
                                takId = R.raw.tak_ru_m_15;
                                break;
                        }
                    } else {
                        // Language 4's female pool is the largest tak pool, with 22 slots numbered
                        // 0 to 21. A stored value of 16 to 21 from here matches no slot in the
                        // 16-slot language 1 pool or the 13-slot default pool, so the next draw
                        // there is unrestricted.
                        takFemaleIndex = pickRandomIndex(takFemaleIndex, 22);
                        switch (takFemaleIndex) {
                            case 0:
                                takId = R.raw.tak_ru_w_0;
                                break;
                            case 1:
                                takId = R.raw.tak_ru_w_1;
                                break;
                            case 2:
                                takId = R.raw.tak_ru_w_2;
                                break;
                            case 3:
                                takId = R.raw.tak_ru_w_3;
                                break;
                            case 4:
                                takId = R.raw.tak_ru_w_4;
                                break;
                            case 5:
                                takId = R.raw.tak_ru_w_5;
                                break;
                            case 6:
                                takId = R.raw.tak_ru_w_6;
                                break;
                            case 7:
                                takId = R.raw.tak_ru_w_7;
                                break;
                            case 8:
                                takId = R.raw.tak_ru_w_8;
                                break;
                            case 9:
                                takId = R.raw.tak_ru_w_9;
                                break;
                            case 10:
                                takId = R.raw.tak_ru_w_10;
                                break;
                            case 11:
                                takId = R.raw.tak_ru_w_11;
                                break;
                            case 12:
                                takId = R.raw.tak_ru_w_12;
                                break;
                            case 13:
                                takId = R.raw.tak_ru_w_13;
                                break;
                            case 14:
                                takId = R.raw.tak_ru_w_14;
                                break;
                            case 15:
                                takId = R.raw.tak_ru_w_15;
                                break;
                            case 16:
                                takId = R.raw.tak_ru_w_16;
                                break;
                            case 17:
                                takId = R.raw.tak_ru_w_17;
                                break;
                            case 18:
                                takId = R.raw.tak_ru_w_18;
                                break;
                            case 19:
                                takId = R.raw.tak_ru_w_19;
                                break;
                            case 20:
                                takId = R.raw.tak_ru_w_20;
                                break;
                            case 21:
                                takId = R.raw.tak_ru_w_21;
                                break;
                        }
                    }
                    break;
                default:
                    if (male) {
                        // The default branch covers every language value other than 1 and 4. Its
                        // male pool has 16 slots like the other two languages, so takMaleIndex
                        // keeps its meaning as a slot number across all three.
                        takMaleIndex = pickRandomIndex(takMaleIndex, 16);
                        switch (takMaleIndex) {
                            case 0:
                                takId = R.raw.tak_en_m_0;
                                break;
                            case 1:
                                takId = R.raw.tak_en_m_1;
                                break;
                            case 2:
                                takId = R.raw.tak_en_m_2;
                                break;
                            case 3:
                                takId = R.raw.tak_en_m_3;
                                break;
                            case 4:
                                takId = R.raw.tak_en_m_4;
                                break;
                            case 5:
                                takId = R.raw.tak_en_m_5;
                                break;
                            case 6:
                                takId = R.raw.tak_en_m_6;
                                break;
                            case 7:
                                takId = R.raw.tak_en_m_7;
                                break;
                            case 8:
                                takId = R.raw.tak_en_m_8;
                                break;
                            case 9:
                                takId = R.raw.tak_en_m_9;
                                break;
                            case 10:
                                takId = R.raw.tak_en_m_10;
                                break;
                            case 11:
                                takId = R.raw.tak_en_m_11;
                                break;
                            case 12:
                                takId = R.raw.tak_en_m_12;
                                break;
                            case 13:
                                takId = R.raw.tak_en_m_13;
                                break;
                            case 14:
                                takId = R.raw.tak_en_m_14;
                                break;
                            case 15:
                                takId = R.raw.tak_en_m_15;
                                break;
                        }
                    } else {
                        // The default female pool has 13 slots. The highest draw possible, for
                        // instance 0.999, gives (int) 12.987 = 12 and tak_en_w_12, the last case.
                        takFemaleIndex = pickRandomIndex(takFemaleIndex, 13);
                        switch (takFemaleIndex) {
                            case 0:
                                takId = R.raw.tak_en_w_0;
                                break;
                            case 1:
                                takId = R.raw.tak_en_w_1;
                                break;
                            case 2:
                                takId = R.raw.tak_en_w_2;
                                break;
                            case 3:
                                takId = R.raw.tak_en_w_3;
                                break;
                            case 4:
                                takId = R.raw.tak_en_w_4;
                                break;
                            case 5:
                                takId = R.raw.tak_en_w_5;
                                break;
                            case 6:
                                takId = R.raw.tak_en_w_6;
                                break;
                            case 7:
                                takId = R.raw.tak_en_w_7;
                                break;
                            case 8:
                                takId = R.raw.tak_en_w_8;
                                break;
                            case 9:
                                takId = R.raw.tak_en_w_9;
                                break;
                            case 10:
                                takId = R.raw.tak_en_w_10;
                                break;
                            case 11:
                                takId = R.raw.tak_en_w_11;
                                break;
                            case 12:
                                takId = R.raw.tak_en_w_12;
                                break;
                        }
                    }
            }
            // The log entry under s_t includes both the language value and the gender flag, which
            // identifies the pool in which no clip was chosen.
            if (takId > 0)
                playResource(takId);
            else
                logDebug("s_t", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable e) {
            // playResource catches its own failures, so whatever reaches this catch comes from the
            // selection code earlier in this method.
            logDebug("s_t", e.getMessage());
        }
    }

    /**
     * Plays a clip tied to rank, which the outer switch handles from 0 to 8. The c6, c7, c8, c9
     * and c10 families serve ranks 0 to 4, and the cv, cd, ck and ct families serve ranks 5 to 8.
     * A rank outside 0 to 8 matches no case, leaves customId at 0 and is logged under s_c.
     * playAddressed also calls this method, passing its own rank through.
     */
    public static void playNumbered(boolean male, int rank) {
        try {
            // The return comes before any draw, so bowMaleIndex and bowFemaleIndex keep their
            // values while connectionMode is 1 or 3.
            if (connectionMode == 1 || connectionMode == 3)
                return;
            int customId = 0;
            // Pool sizes differ by rank, language and gender, but every rank draws through
            // bowMaleIndex or bowFemaleIndex. A slot drawn for one rank therefore blocks that slot
            // number on the next call at any rank. Example: a language 1 male call at rank 0
            // stores 1, so a following rank 1 call with range 3 can only return 0 or 2.
            switch (rank) {
                case 0:
                    switch (Strings.language) {
                        case 1://ua
                            if (male) {
                                // With two slots the draw is forced whenever the stored value is 0
                                // or 1: stored 0 yields 1 and stored 1 yields 0, so these two
                                // clips alternate. If another rank left 2 in bowMaleIndex, both
                                // slots are open and the pick is random.
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 2);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c6_ua_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c6_ua_m_1;
                                        break;
                                }
                            } else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c6_ua_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c6_ua_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c6_ua_w_2;
                                        break;
                                }
                            }
                            break;
                        case 4:
                            if (male) {
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 3);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c6_ru_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c6_ru_m_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c6_ru_m_2;
                                        break;
                                }
                            } else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c6_ru_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c6_ru_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c6_ru_w_2;
                                        break;
                                }
                            }
                            break;
                        default:
                            // For languages on the default branch the male voice has one rank 0
                            // clip, chosen without a draw, so bowMaleIndex is left as it was and
                            // the next drawn rank still sees the older value.
                            if (male)
                                customId = R.raw.c6_en_m_0;
                            else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c6_en_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c6_en_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c6_en_w_2;
                                        break;
                                }
                            }
                    }
                    break;
                case 1:
                    switch (Strings.language) {
                        case 1://ua
                            if (male) {
                                // Rank 1 in language 1 has three male clips, one more than rank 0,
                                // so the range here is 3 and a stored 2 from this rank blocks
                                // nothing at rank 0.
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 3);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c7_ua_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c7_ua_m_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c7_ua_m_2;
                                        break;
                                }
                            } else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c7_ua_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c7_ua_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c7_ua_w_2;
                                        break;
                                }
                            }
                            break;
                        case 4:
                            if (male) {
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 3);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c7_ru_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c7_ru_m_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c7_ru_m_2;
                                        break;
                                }
                            } else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c7_ru_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c7_ru_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c7_ru_w_2;
                                        break;
                                }
                            }
                            break;
                        default:
                            if (male)
                                customId = R.raw.c7_en_m_0;
                            else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c7_en_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c7_en_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c7_en_w_2;
                                        break;
                                }
                            }
                    }
                    break;
                case 2:
                    switch (Strings.language) {
                        case 1://ua
                            if (male) {
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 2);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c8_ua_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c8_ua_m_1;
                                        break;
                                }
                            } else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c8_ua_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c8_ua_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c8_ua_w_2;
                                        break;
                                }
                            }
                            break;
                        case 4:
                            if (male) {
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 3);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c8_ru_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c8_ru_m_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c8_ru_m_2;
                                        break;
                                }
                            } else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c8_ru_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c8_ru_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c8_ru_w_2;
                                        break;
                                }
                            }
                            break;
                        default:
                            if (male) {
                                // The default male voice at rank 2 has two clips and goes through
                                // a draw. At ranks 0, 1 and 3 the default male clip is fixed and
                                // no draw happens.
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 2);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c8_en_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c8_en_m_1;
                                        break;
                                }
                            } else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c8_en_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c8_en_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c8_en_w_2;
                                        break;
                                }
                            }
                    }
                    break;
                case 3:
                    switch (Strings.language) {
                        case 1://ua
                            if (male) {
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 2);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c9_ua_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c9_ua_m_1;
                                        break;
                                }
                            } else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c9_ua_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c9_ua_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c9_ua_w_2;
                                        break;
                                }
                            }
                            break;
                        case 4:
                            if (male) {
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 3);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c9_ru_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c9_ru_m_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c9_ru_m_2;
                                        break;
                                }
                            } else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c9_ru_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c9_ru_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c9_ru_w_2;
                                        break;
                                }
                            }
                            break;
                        default:
                            // As at ranks 0 and 1, the default male voice at rank 3 gets the
                            // single c9_en_m_0 clip with no draw.
                            if (male)
                                customId = R.raw.c9_en_m_0;
                            else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c9_en_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c9_en_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c9_en_w_2;
                                        break;
                                }
                            }
                    }
                    break;
                case 4:
                    switch (Strings.language) {
                        case 1://ua
                            if (male) {
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 2);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c10_ua_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c10_ua_m_1;
                                        break;
                                }
                            } else {
                                // Among ranks 0 to 4, rank 4 is the only one whose language 1
                                // female pool has two clips instead of three. A stored
                                // bowFemaleIndex of 2 from another rank leaves both of these slots
                                // open.
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 2);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c10_ua_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c10_ua_w_1;
                                        break;
                                }
                            }
                            break;
                        case 4:
                            if (male) {
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 3);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c10_ru_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c10_ru_m_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c10_ru_m_2;
                                        break;
                                }
                            } else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 3);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c10_ru_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c10_ru_w_1;
                                        break;
                                    case 2:
                                        customId = R.raw.c10_ru_w_2;
                                        break;
                                }
                            }
                            break;
                        default:
                            if (male) {
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 2);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.c10_en_m_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c10_en_m_1;
                                        break;
                                }
                            } else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 2);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.c10_en_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.c10_en_w_1;
                                        break;
                                }
                            }
                    }
                    break;
                case 5:
                    // Rank 5 has a clip only for the female voice on the default branch,
                    // cv_en_w_0, chosen without a draw. Every other language and gender
                    // combination returns at once and never reaches the log call after the rank
                    // switch.
                    switch (Strings.language) {
                        case 1://ua
                            return;
                        case 4:
                            return;
                        default:
                            if (male)
                                return;
                            else
                                customId = R.raw.cv_en_w_0;
                    }
                    break;
                case 6:
                    // At rank 6, languages 1 and default return silently for the male voice and
                    // pick one of two female clips. Language 4 gives the fixed cd_ru_m_0 for the
                    // male voice and one of two cd_ru_w clips otherwise.
                    switch (Strings.language) {
                        case 1://ua
                            if (male)
                                return;
                            else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 2);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.cd_ua_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.cd_ua_w_1;
                                        break;
                                }
                            }
                            break;
                        case 4:
                            if (male)
                                customId = R.raw.cd_ru_m_0;
                            else {
                                bowMaleIndex = pickRandomIndex(bowMaleIndex, 2);
                                switch (bowMaleIndex) {
                                    case 0:
                                        customId = R.raw.cd_ru_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.cd_ru_w_1;
                                        break;
                                }
                            }
                            break;
                        default:
                            if (male)
                                return;
                            else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 2);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.cd_en_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.cd_en_w_1;
                                        break;
                                }
                            }
                    }
                    break;
                case 7:
                    // Rank 7 follows the rank 6 pattern for language 1 and the default branch.
                    // Language 4 instead has one fixed clip per gender, ck_ru_m_0 or ck_ru_w_0,
                    // with no draw and no index update.
                    switch (Strings.language) {
                        case 1://ua
                            if (male)
                                return;
                            else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 2);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.ck_ua_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.ck_ua_w_1;
                                        break;
                                }
                            }
                            break;
                        case 4:
                            if (male)
                                customId = R.raw.ck_ru_m_0;
                            else
                                customId = R.raw.ck_ru_w_0;
                            break;
                        default:
                            if (male)
                                return;
                            else {
                                bowFemaleIndex = pickRandomIndex(bowFemaleIndex, 2);
                                switch (bowFemaleIndex) {
                                    case 0:
                                        customId = R.raw.ck_en_w_0;
                                        break;
                                    case 1:
                                        customId = R.raw.ck_en_w_1;
                                        break;
                                }
                            }
                    }
                    break;
                case 8:
                    // Rank 8 sounds only for the language 4 female voice, with the single
                    // ct_ru_w_0 clip. Every other combination returns before the log call.
                    switch (Strings.language) {
                        case 1://ua
                            return;
                        case 4:
                            if (male)
                                return;
                            else
                                customId = R.raw.ct_ru_w_0;
                            break;
                        default:
                            return;
                    }
                    break;
            }
            // customId reaches this check as 0 when rank lies outside 0 to 8, or when a draw came
            // back as -1 and matched no case.
            if (customId > 0)
                playResource(customId);
            else
                logDebug("s_c", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable e) {
            // Failures use the same s_c tag as the zero-id case, with the exception message in
            // place of the language and gender details.
            logDebug("s_c", e.getMessage());
        }
    }

    /**
     * Plays one of the add clips. Language 1 has 10 male and 12 female slots, language 4 has 11
     * and 11, and the default branch has 11 male and 9 female. addMaleIndex and addFemaleIndex
     * hold the last slot drawn for each gender.
     */
    public static void playAddition(boolean male) {
        try {
            if (connectionMode == 1 || connectionMode == 3)
                return;
            int addId = 0;
            switch (Strings.language) {
                case 1://ua
                    if (male) {
                        // Example: with addMaleIndex at 9, a draw of 0.95 gives (int) 9.5 = 9 and
                        // is drawn again. A draw of 0.05 then gives 0 and selects add_ua_m_0.
                        addMaleIndex = pickRandomIndex(addMaleIndex, 10);
                        switch (addMaleIndex) {
                            case 0:
                                addId = R.raw.add_ua_m_0;
                                break;
                            case 1:
                                addId = R.raw.add_ua_m_1;
                                break;
                            case 2:
                                addId = R.raw.add_ua_m_2;
                                break;
                            case 3:
                                addId = R.raw.add_ua_m_3;
                                break;
                            case 4:
                                addId = R.raw.add_ua_m_4;
                                break;
                            case 5:
                                addId = R.raw.add_ua_m_5;
                                break;
                            case 6:
                                addId = R.raw.add_ua_m_6;
                                break;
                            case 7:
                                addId = R.raw.add_ua_m_7;
                                break;
                            case 8:
                                addId = R.raw.add_ua_m_8;
                                break;
                            case 9:
                                addId = R.raw.add_ua_m_9;
                                break;
                        }
                    } else {
                        // Twelve female slots, 0 to 11, against ten for the male voice. The
                        // highest possible draw, for instance 0.999 * 12 = 11.988, truncates to 11
                        // and add_ua_w_11.
                        addFemaleIndex = pickRandomIndex(addFemaleIndex, 12);
                        switch (addFemaleIndex) {
                            case 0:
                                addId = R.raw.add_ua_w_0;
                                break;
                            case 1:
                                addId = R.raw.add_ua_w_1;
                                break;
                            case 2:
                                addId = R.raw.add_ua_w_2;
                                break;
                            case 3:
                                addId = R.raw.add_ua_w_3;
                                break;
                            case 4:
                                addId = R.raw.add_ua_w_4;
                                break;
                            case 5:
                                addId = R.raw.add_ua_w_5;
                                break;
                            case 6:
                                addId = R.raw.add_ua_w_6;
                                break;
                            case 7:
                                addId = R.raw.add_ua_w_7;
                                break;
                            case 8:
                                addId = R.raw.add_ua_w_8;
                                break;
                            case 9:
                                addId = R.raw.add_ua_w_9;
                                break;
                            case 10:
                                addId = R.raw.add_ua_w_10;
                                break;
                            case 11:
                                addId = R.raw.add_ua_w_11;
                                break;
                        }
                    }
                    break;
                case 4:
                    if (male) {
                        // Language 4 has 11 slots for both genders, so a stored 10 from here
                        // blocks nothing when the language later changes to 1 and its 10-slot male
                        // pool.
                        addMaleIndex = pickRandomIndex(addMaleIndex, 11);
                        switch (addMaleIndex) {
                            case 0:
                                addId = R.raw.add_ru_m_0;
                                break;
                            case 1:
                                addId = R.raw.add_ru_m_1;
                                break;
                            case 2:
                                addId = R.raw.add_ru_m_2;
                                break;
                            case 3:
                                addId = R.raw.add_ru_m_3;
                                break;
                            case 4:
                                addId = R.raw.add_ru_m_4;
                                break;
                            case 5:
                                addId = R.raw.add_ru_m_5;
                                break;
                            case 6:
                                addId = R.raw.add_ru_m_6;
                                break;
                            case 7:
                                addId = R.raw.add_ru_m_7;
                                break;
                            case 8:
                                addId = R.raw.add_ru_m_8;
                                break;
                            case 9:
                                addId = R.raw.add_ru_m_9;
                                break;
                            case 10:
                                addId = R.raw.add_ru_m_10;
                                break;
                        }
                    } else {
                        addFemaleIndex = pickRandomIndex(addFemaleIndex, 11);
                        switch (addFemaleIndex) {
                            case 0:
                                addId = R.raw.add_ru_w_0;
                                break;
                            case 1:
                                addId = R.raw.add_ru_w_1;
                                break;
                            case 2:
                                addId = R.raw.add_ru_w_2;
                                break;
                            case 3:
                                addId = R.raw.add_ru_w_3;
                                break;
                            case 4:
                                addId = R.raw.add_ru_w_4;
                                break;
                            case 5:
                                addId = R.raw.add_ru_w_5;
                                break;
                            case 6:
                                addId = R.raw.add_ru_w_6;
                                break;
                            case 7:
                                addId = R.raw.add_ru_w_7;
                                break;
                            case 8:
                                addId = R.raw.add_ru_w_8;
                                break;
                            case 9:
                                addId = R.raw.add_ru_w_9;
                                break;
                            case 10:
                                addId = R.raw.add_ru_w_10;
                                break;
                        }
                    }
                    break;
                default:
                    if (male) {
                        addMaleIndex = pickRandomIndex(addMaleIndex, 11);
                        switch (addMaleIndex) {
                            case 0:
                                addId = R.raw.add_en_m_0;
                                break;
                            case 1:
                                addId = R.raw.add_en_m_1;
                                break;
                            case 2:
                                addId = R.raw.add_en_m_2;
                                break;
                            case 3:
                                addId = R.raw.add_en_m_3;
                                break;
                            case 4:
                                addId = R.raw.add_en_m_4;
                                break;
                            case 5:
                                addId = R.raw.add_en_m_5;
                                break;
                            case 6:
                                addId = R.raw.add_en_m_6;
                                break;
                            case 7:
                                addId = R.raw.add_en_m_7;
                                break;
                            case 8:
                                addId = R.raw.add_en_m_8;
                                break;
                            case 9:
                                addId = R.raw.add_en_m_9;
                                break;
                            case 10:
                                addId = R.raw.add_en_m_10;
                                break;
                        }
                    } else {
                        // The default female pool has 9 slots, the smallest add pool. If
                        // addFemaleIndex holds 9, 10 or 11 from another language, no slot is
                        // excluded on this draw.
                        addFemaleIndex = pickRandomIndex(addFemaleIndex, 9);
                        switch (addFemaleIndex) {
                            case 0:
                                addId = R.raw.add_en_w_0;
                                break;
                            case 1:
                                addId = R.raw.add_en_w_1;
                                break;
                            case 2:
                                addId = R.raw.add_en_w_2;
                                break;
                            case 3:
                                addId = R.raw.add_en_w_3;
                                break;
                            case 4:
                                addId = R.raw.add_en_w_4;
                                break;
                            case 5:
                                addId = R.raw.add_en_w_5;
                                break;
                            case 6:
                                addId = R.raw.add_en_w_6;
                                break;
                            case 7:
                                addId = R.raw.add_en_w_7;
                                break;
                            case 8:
                                addId = R.raw.add_en_w_8;
                                break;
                        }
                    }
            }
            // Positive ids go to playResource. Otherwise the language value and gender flag are
            // logged under s_a.
            if (addId > 0)
                playResource(addId);
            else
                logDebug("s_a", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable e) {
            logDebug("s_a", e.getMessage());
        }
    }

    /**
     * Plays a win or loss line. The clip does not depend on gender and has no connectionMode guard, so it
     * plays in every connectionMode. Both outcomes share losIndex, so a win pick also blocks that number
     * for the next loss pick, and the reverse.
     */
    public static void playResult(boolean won) {
        try {
            // Stays 0 only when pickRandomIndex returns -1, because each switch below has a case
            // for every slot from 0 up to its range.
            int resultId = 0;
            if (won) {
                switch (Strings.language) {
                    case 1://ua
                        // The language 1 win pool has 9 slots. Slots 0 to 4 are the won__ clips
                        // that every language branch shares, and slots 5 to 8 are the four won_ua
                        // clips. Example: a draw of 0.6 gives (int) 5.4 = 5 and won_ua_0.
                        losIndex = pickRandomIndex(losIndex, 9);
                        switch (losIndex) {
                            case 0:
                                resultId = R.raw.won__0;
                                break;
                            case 1:
                                resultId = R.raw.won__1;
                                break;
                            case 2:
                                resultId = R.raw.won__2;
                                break;
                            case 3:
                                resultId = R.raw.won__3;
                                break;
                            case 4:
                                resultId = R.raw.won__4;
                                break;
                            case 5:
                                resultId = R.raw.won_ua_0;
                                break;
                            case 6:
                                resultId = R.raw.won_ua_1;
                                break;
                            case 7:
                                resultId = R.raw.won_ua_2;
                                break;
                            case 8:
                                resultId = R.raw.won_ua_3;
                                break;
                        }
                        break;
                    case 4:
                        // Language 4 adds nine won_ru clips to the five shared won__ clips, giving
                        // 14 slots. A draw of 0.95 gives (int) 13.3 = 13 and won_ru_8.
                        losIndex = pickRandomIndex(losIndex, 14);
                        switch (losIndex) {
                            case 0:
                                resultId = R.raw.won__0;
                                break;
                            case 1:
                                resultId = R.raw.won__1;
                                break;
                            case 2:
                                resultId = R.raw.won__2;
                                break;
                            case 3:
                                resultId = R.raw.won__3;
                                break;
                            case 4:
                                resultId = R.raw.won__4;
                                break;
                            case 5:
                                resultId = R.raw.won_ru_0;
                                break;
                            case 6:
                                resultId = R.raw.won_ru_1;
                                break;
                            case 7:
                                resultId = R.raw.won_ru_2;
                                break;
                            case 8:
                                resultId = R.raw.won_ru_3;
                                break;
                            case 9:
                                resultId = R.raw.won_ru_4;
                                break;
                            case 10:
                                resultId = R.raw.won_ru_5;
                                break;
                            case 11:
                                resultId = R.raw.won_ru_6;
                                break;
                            case 12:
                                resultId = R.raw.won_ru_7;
                                break;
                            case 13:
                                resultId = R.raw.won_ru_8;
                                break;
                        }
                        break;
                    default:
                        // The default branch has the five shared clips plus three won_en clips,
                        // for 8 slots. A stored losIndex of 8 to 13 from a language 4 result
                        // excludes nothing here.
                        losIndex = pickRandomIndex(losIndex, 8);
                        switch (losIndex) {
                            case 0:
                                resultId = R.raw.won__0;
                                break;
                            case 1:
                                resultId = R.raw.won__1;
                                break;
                            case 2:
                                resultId = R.raw.won__2;
                                break;
                            case 3:
                                resultId = R.raw.won__3;
                                break;
                            case 4:
                                resultId = R.raw.won__4;
                                break;
                            case 5:
                                resultId = R.raw.won_en_0;
                                break;
                            case 6:
                                resultId = R.raw.won_en_1;
                                break;
                            case 7:
                                resultId = R.raw.won_en_2;
                                break;
                        }
                }
            } else {
                // The loss pools mirror the win pools. Slots 0 to 2 are the shared los__ clips,
                // followed by the language's own clips: 8 slots for language 1, 7 for language 4
                // and 4 for the default branch.
                switch (Strings.language) {
                    case 1:
                        losIndex = pickRandomIndex(losIndex, 8);
                        switch (losIndex) {
                            case 0:
                                resultId = R.raw.los__0;
                                break;
                            case 1:
                                resultId = R.raw.los__1;
                                break;
                            case 2:
                                resultId = R.raw.los__2;
                                break;
                            case 3:
                                resultId = R.raw.los_ua_0;
                                break;
                            case 4:
                                resultId = R.raw.los_ua_1;
                                break;
                            case 5:
                                resultId = R.raw.los_ua_2;
                                break;
                            case 6:
                                resultId = R.raw.los_ua_3;
                                break;
                            case 7:
                                resultId = R.raw.los_ua_4;
                                break;
                        }
                        break;
                    case 4:
                        // Example: if a language 4 win left losIndex at 13, that value is outside
                        // these 7 loss slots and the draw excludes nothing. If the win left 3, the
                        // loss cannot be los_ru_0.
                        losIndex = pickRandomIndex(losIndex, 7);
                        switch (losIndex) {
                            case 0:
                                resultId = R.raw.los__0;
                                break;
                            case 1:
                                resultId = R.raw.los__1;
                                break;
                            case 2:
                                resultId = R.raw.los__2;
                                break;
                            case 3:
                                resultId = R.raw.los_ru_0;
                                break;
                            case 4:
                                resultId = R.raw.los_ru_1;
                                break;
                            case 5:
                                resultId = R.raw.los_ru_2;
                                break;
                            case 6:
                                resultId = R.raw.los_ru_3;
                                break;
                        }
                        break;
                    default:
                        // With only 4 slots the shared index has the strongest effect here. If a
                        // default win stored 2, this draw can only yield 0, 1 or 3, so los__2 is
                        // skipped.
                        losIndex = pickRandomIndex(losIndex, 4);
                        switch (losIndex) {
                            case 0:
                                resultId = R.raw.los__0;
                                break;
                            case 1:
                                resultId = R.raw.los__1;
                                break;
                            case 2:
                                resultId = R.raw.los__2;
                                break;
                            case 3:
                                resultId = R.raw.los_en_0;
                                break;
                        }
                }
            }
            // The log line under s_lo carries the won flag where the other methods put the gender
            // flag.
            if (resultId > 0)
                playResource(resultId);
            else
                logDebug("s_lo", "l_" + Strings.language + "_s_" + won);
        } catch (Throwable e) {
            logDebug("s_lo", e.getMessage());
        }
    }

    /**
     * Restarts the shared player on the file at introSoundPath instead of a raw resource. Unlike
     * playResource it prepares asynchronously, so the method returns before playback begins and
     * the listener starts it later. There is no connectionMode check, and any exception, including
     * one from a bad path, is dropped without a log entry.
     */
    public static void restartPlayback() {
        try {
            // isSoundOn is read on each call. Returning here leaves a clip that is already playing
            // untouched.
            if (!isSoundOn)
                return;
            if (player == null)
                return;
            // reset returns the player to the idle state that setDataSource requires. It also
            // stops and discards whatever was loaded, including a clip started by playResource.
            player.reset();
            // This overload takes a path string. If introSoundPath cannot be opened the call
            // throws, the empty catch below swallows the error, and nothing plays.
            player.setDataSource(introSoundPath);
            // Listeners are replaced on each call, so whichever of restartPlayback or playResource
            // ran last decides what the prepared callback does. Both versions seek to 0 and start.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // This runs once prepareAsync completes, which can be well after
                    // restartPlayback has returned. The seek to 0 makes the file play from its
                    // start.
                    player.seekTo(0);
                    player.start();
                }
            });
            // prepareAsync returns at once. Errors that happen later during preparation do not
            // reach the catch below.
            player.prepareAsync();
        } catch (Throwable e) {
        }
    }

    /**
     * Plays one of the nem clips. Language 1 has 9 male and 7 female slots, language 4 has 6 and
     * 7, and the default branch has 5 and 6. The last slot drawn is kept in nemMaleIndex and
     * nemFemaleIndex.
     */
    public static void playHesitation(boolean male) {
        try {
            if (connectionMode == 1 || connectionMode == 3)
                return;
            int customId = 0;
            switch (Strings.language) {
                case 1://ua
                    if (male) {
                        // Example: nemMaleIndex starts at 0, so a draw of 0.05 gives 0 and is
                        // drawn again. A draw of 0.5 then gives (int) 4.5 = 4 and nem_ua_m_4.
                        nemMaleIndex = pickRandomIndex(nemMaleIndex, 9);
                        switch (nemMaleIndex) {
                            case 0:
                                customId = R.raw.nem_ua_m_0;
                                break;
                            case 1:
                                customId = R.raw.nem_ua_m_1;
                                break;
                            case 2:
                                customId = R.raw.nem_ua_m_2;
                                break;
                            case 3:
                                customId = R.raw.nem_ua_m_3;
                                break;
                            case 4:
                                customId = R.raw.nem_ua_m_4;
                                break;
                            case 5:
                                customId = R.raw.nem_ua_m_5;
                                break;
                            case 6:
                                customId = R.raw.nem_ua_m_6;
                                break;
                            case 7:
                                customId = R.raw.nem_ua_m_7;
                                break;
                            case 8:
                                customId = R.raw.nem_ua_m_8;
                                break;
                        }
                    } else {
                        nemFemaleIndex = pickRandomIndex(nemFemaleIndex, 7);
                        switch (nemFemaleIndex) {
                            case 0:
                                customId = R.raw.nem_ua_w_0;
                                break;
                            case 1:
                                customId = R.raw.nem_ua_w_1;
                                break;
                            case 2:
                                customId = R.raw.nem_ua_w_2;
                                break;
                            case 3:
                                customId = R.raw.nem_ua_w_3;
                                break;
                            case 4:
                                customId = R.raw.nem_ua_w_4;
                                break;
                            case 5:
                                customId = R.raw.nem_ua_w_5;
                                break;
                            case 6:
                                customId = R.raw.nem_ua_w_6;
                                break;
                        }
                    }
                    break;
                case 4:
                    if (male) {
                        // If the language changes from 1 to 4 while nemMaleIndex holds 7 or 8,
                        // those numbers lie outside this 6-slot pool and the draw is unrestricted.
                        nemMaleIndex = pickRandomIndex(nemMaleIndex, 6);
                        switch (nemMaleIndex) {
                            case 0:
                                customId = R.raw.nem_ru_m_0;
                                break;
                            case 1:
                                customId = R.raw.nem_ru_m_1;
                                break;
                            case 2:
                                customId = R.raw.nem_ru_m_2;
                                break;
                            case 3:
                                customId = R.raw.nem_ru_m_3;
                                break;
                            case 4:
                                customId = R.raw.nem_ru_m_4;
                                break;
                            case 5:
                                customId = R.raw.nem_ru_m_5;
                                break;
                        }
                    } else {
                        nemFemaleIndex = pickRandomIndex(nemFemaleIndex, 7);
                        switch (nemFemaleIndex) {
                            case 0:
                                customId = R.raw.nem_ru_w_0;
                                break;
                            case 1:
                                customId = R.raw.nem_ru_w_1;
                                break;
                            case 2:
                                customId = R.raw.nem_ru_w_2;
                                break;
                            case 3:
                                customId = R.raw.nem_ru_w_3;
                                break;
                            case 4:
                                customId = R.raw.nem_ru_w_4;
                                break;
                            case 5:
                                customId = R.raw.nem_ru_w_5;
                                break;
                            case 6:
                                customId = R.raw.nem_ru_w_6;
                                break;
                        }
                    }
                    break;
                default:
                    if (male) {
                        // The default male pool has 5 slots, 0 to 4. A draw of 0.999 gives (int)
                        // 4.995 = 4 and nem_en_m_4.
                        nemMaleIndex = pickRandomIndex(nemMaleIndex, 5);
                        switch (nemMaleIndex) {
                            case 0:
                                customId = R.raw.nem_en_m_0;
                                break;
                            case 1:
                                customId = R.raw.nem_en_m_1;
                                break;
                            case 2:
                                customId = R.raw.nem_en_m_2;
                                break;
                            case 3:
                                customId = R.raw.nem_en_m_3;
                                break;
                            case 4:
                                customId = R.raw.nem_en_m_4;
                                break;
                        }
                    } else {
                        nemFemaleIndex = pickRandomIndex(nemFemaleIndex, 6);
                        switch (nemFemaleIndex) {
                            case 0:
                                customId = R.raw.nem_en_w_0;
                                break;
                            case 1:
                                customId = R.raw.nem_en_w_1;
                                break;
                            case 2:
                                customId = R.raw.nem_en_w_2;
                                break;
                            case 3:
                                customId = R.raw.nem_en_w_3;
                                break;
                            case 4:
                                customId = R.raw.nem_en_w_4;
                                break;
                            case 5:
                                customId = R.raw.nem_en_w_5;
                                break;
                        }
                    }
            }
            // Zero here means the draw returned -1. The log entry under s_n names the language
            // value and gender flag.
            if (customId > 0)
                playResource(customId);
            else
                logDebug("s_n", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable e) {
            logDebug("s_n", e.getMessage());
        }
    }

    /**
     * Plays one of the otb clips. Language 1 has 6 male and 10 female slots, language 4 has 4 and
     * 9, and the default branch has 6 and 4. The last slot drawn is kept in otbMaleIndex and
     * otbFemaleIndex.
     */
    public static void playAnswer(boolean male) {
        try {
            if (connectionMode == 1 || connectionMode == 3)
                return;
            int answerId = 0;
            switch (Strings.language) {
                case 1://ua
                    if (male) {
                        // Example: with otbMaleIndex at 2, a draw of 0.4 gives (int) 2.4 = 2 and
                        // is drawn again. A draw of 0.7 then gives (int) 4.2 = 4 and otb_ua_m_4.
                        otbMaleIndex = pickRandomIndex(otbMaleIndex, 6);
                        switch (otbMaleIndex) {
                            case 0:
                                answerId = R.raw.otb_ua_m_0;
                                break;
                            case 1:
                                answerId = R.raw.otb_ua_m_1;
                                break;
                            case 2:
                                answerId = R.raw.otb_ua_m_2;
                                break;
                            case 3:
                                answerId = R.raw.otb_ua_m_3;
                                break;
                            case 4:
                                answerId = R.raw.otb_ua_m_4;
                                break;
                            case 5:
                                answerId = R.raw.otb_ua_m_5;
                                break;
                        }
                    } else {
                        otbFemaleIndex = pickRandomIndex(otbFemaleIndex, 10);
                        switch (otbFemaleIndex) {
                            case 0:
                                answerId = R.raw.otb_ua_w_0;
                                break;
                            case 1:
                                answerId = R.raw.otb_ua_w_1;
                                break;
                            case 2:
                                answerId = R.raw.otb_ua_w_2;
                                break;
                            case 3:
                                answerId = R.raw.otb_ua_w_3;
                                break;
                            case 4:
                                answerId = R.raw.otb_ua_w_4;
                                break;
                            case 5:
                                answerId = R.raw.otb_ua_w_5;
                                break;
                            case 6:
                                answerId = R.raw.otb_ua_w_6;
                                break;
                            case 7:
                                answerId = R.raw.otb_ua_w_7;
                                break;
                            case 8:
                                answerId = R.raw.otb_ua_w_8;
                                break;
                            case 9:
                                answerId = R.raw.otb_ua_w_9;
                                break;
                        }
                    }
                    break;
                case 4:
                    if (male) {
                        // Language 4's male pool has only 4 slots, so after any pick in this
                        // language the next draw chooses among three.
                        otbMaleIndex = pickRandomIndex(otbMaleIndex, 4);
                        switch (otbMaleIndex) {
                            case 0:
                                answerId = R.raw.otb_ru_m_0;
                                break;
                            case 1:
                                answerId = R.raw.otb_ru_m_1;
                                break;
                            case 2:
                                answerId = R.raw.otb_ru_m_2;
                                break;
                            case 3:
                                answerId = R.raw.otb_ru_m_3;
                                break;
                        }
                    } else {
                        otbFemaleIndex = pickRandomIndex(otbFemaleIndex, 9);
                        switch (otbFemaleIndex) {
                            case 0:
                                answerId = R.raw.otb_ru_w_0;
                                break;
                            case 1:
                                answerId = R.raw.otb_ru_w_1;
                                break;
                            case 2:
                                answerId = R.raw.otb_ru_w_2;
                                break;
                            case 3:
                                answerId = R.raw.otb_ru_w_3;
                                break;
                            case 4:
                                answerId = R.raw.otb_ru_w_4;
                                break;
                            case 5:
                                answerId = R.raw.otb_ru_w_5;
                                break;
                            case 6:
                                answerId = R.raw.otb_ru_w_6;
                                break;
                            case 7:
                                answerId = R.raw.otb_ru_w_7;
                                break;
                            case 8:
                                answerId = R.raw.otb_ru_w_8;
                                break;
                        }
                    }
                    break;
                default:
                    if (male) {
                        otbMaleIndex = pickRandomIndex(otbMaleIndex, 6);
                        switch (otbMaleIndex) {
                            case 0:
                                answerId = R.raw.otb_en_m_0;
                                break;
                            case 1:
                                answerId = R.raw.otb_en_m_1;
                                break;
                            case 2:
                                answerId = R.raw.otb_en_m_2;
                                break;
                            case 3:
                                answerId = R.raw.otb_en_m_3;
                                break;
                            case 4:
                                answerId = R.raw.otb_en_m_4;
                                break;
                            case 5:
                                answerId = R.raw.otb_en_m_5;
                                break;
                        }
                    } else {
                        // The default female pool has 4 slots, fewer than the default male pool of
                        // 6. In languages 1 and 4 the female pool is the larger one.
                        otbFemaleIndex = pickRandomIndex(otbFemaleIndex, 4);
                        switch (otbFemaleIndex) {
                            case 0:
                                answerId = R.raw.otb_en_w_0;
                                break;
                            case 1:
                                answerId = R.raw.otb_en_w_1;
                                break;
                            case 2:
                                answerId = R.raw.otb_en_w_2;
                                break;
                            case 3:
                                answerId = R.raw.otb_en_w_3;
                                break;
                        }
                    }
            }
            // Positive ids go to playResource. Otherwise the language value and gender flag are
            // logged under s_o.
            if (answerId > 0)
                playResource(answerId);
            else
                logDebug("s_o", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable e) {
            logDebug("s_o", e.getMessage());
        }
    }

    /**
     * Plays one of the per clips or hands off to playNumbered. In each pool the highest slot has
     * no clip of its own and instead calls playNumbered with the same gender and rank, so rank
     * matters only on that path. Language 1 has 6 male and 12 female slots, language 4 has 8 and
     * 12, and the default branch has 3 and 5.
     */
    public static void playAddressed(boolean male, int rank) {
        try {
            if (connectionMode == 1 || connectionMode == 3)
                return;
            int addressedId = 0;
            switch (Strings.language) {
                case 1://ua
                    if (male) {
                        // With six slots and the last one delegating, a draw of 0.9 gives (int)
                        // 5.4 = 5 and passes control to playNumbered, while 0 to 4 play a per_ua_m
                        // clip directly. Slot 5 is stored before the hand-off, so the next male
                        // call in this language cannot delegate again.
                        perMaleIndex = pickRandomIndex(perMaleIndex, 6);
                        switch (perMaleIndex) {
                            case 0:
                                addressedId = R.raw.per_ua_m_0;
                                break;
                            case 1:
                                addressedId = R.raw.per_ua_m_1;
                                break;
                            case 2:
                                addressedId = R.raw.per_ua_m_2;
                                break;
                            case 3:
                                addressedId = R.raw.per_ua_m_3;
                                break;
                            case 4:
                                addressedId = R.raw.per_ua_m_4;
                                break;
                            case 5:
                                // playNumbered does its own connectionMode check, logging and error
                                // handling, so this method returns right after the call.
                                playNumbered(true, rank);
                                return;
                        }
                    } else {
                        // Twelve female slots, with only slot 11 delegating. Because that slot is
                        // stored when chosen, two delegations cannot occur back to back.
                        perFemaleIndex = pickRandomIndex(perFemaleIndex, 12);
                        switch (perFemaleIndex) {
                            case 0:
                                addressedId = R.raw.per_ua_w_0;
                                break;
                            case 1:
                                addressedId = R.raw.per_ua_w_1;
                                break;
                            case 2:
                                addressedId = R.raw.per_ua_w_2;
                                break;
                            case 3:
                                addressedId = R.raw.per_ua_w_3;
                                break;
                            case 4:
                                addressedId = R.raw.per_ua_w_4;
                                break;
                            case 5:
                                addressedId = R.raw.per_ua_w_5;
                                break;
                            case 6:
                                addressedId = R.raw.per_ua_w_6;
                                break;
                            case 7:
                                addressedId = R.raw.per_ua_w_7;
                                break;
                            case 8:
                                addressedId = R.raw.per_ua_w_8;
                                break;
                            case 9:
                                addressedId = R.raw.per_ua_w_9;
                                break;
                            case 10:
                                addressedId = R.raw.per_ua_w_10;
                                break;
                            case 11:
                                playNumbered(false, rank);
                                return;
                        }
                    }
                    break;
                case 4:
                    if (male) {
                        // Eight male slots in language 4, with slot 7 delegating. A draw of 0.9
                        // gives (int) 7.2 = 7 and the playNumbered path.
                        perMaleIndex = pickRandomIndex(perMaleIndex, 8);
                        switch (perMaleIndex) {
                            case 0:
                                addressedId = R.raw.per_ru_m_0;
                                break;
                            case 1:
                                addressedId = R.raw.per_ru_m_1;
                                break;
                            case 2:
                                addressedId = R.raw.per_ru_m_2;
                                break;
                            case 3:
                                addressedId = R.raw.per_ru_m_3;
                                break;
                            case 4:
                                addressedId = R.raw.per_ru_m_4;
                                break;
                            case 5:
                                addressedId = R.raw.per_ru_m_5;
                                break;
                            case 6:
                                addressedId = R.raw.per_ru_m_6;
                                break;
                            case 7:
                                playNumbered(true, rank);
                                return;
                        }
                    } else {
                        perFemaleIndex = pickRandomIndex(perFemaleIndex, 12);
                        switch (perFemaleIndex) {
                            case 0:
                                addressedId = R.raw.per_ru_w_0;
                                break;
                            case 1:
                                addressedId = R.raw.per_ru_w_1;
                                break;
                            case 2:
                                addressedId = R.raw.per_ru_w_2;
                                break;
                            case 3:
                                addressedId = R.raw.per_ru_w_3;
                                break;
                            case 4:
                                addressedId = R.raw.per_ru_w_4;
                                break;
                            case 5:
                                addressedId = R.raw.per_ru_w_5;
                                break;
                            case 6:
                                addressedId = R.raw.per_ru_w_6;
                                break;
                            case 7:
                                addressedId = R.raw.per_ru_w_7;
                                break;
                            case 8:
                                addressedId = R.raw.per_ru_w_8;
                                break;
                            case 9:
                                addressedId = R.raw.per_ru_w_9;
                                break;
                            case 10:
                                addressedId = R.raw.per_ru_w_10;
                                break;
                            case 11:
                                playNumbered(false, rank);
                                return;
                        }
                    }
                    break;
                default:
                    if (male) {
                        // The default male pool has three slots: two clips and the delegating slot
                        // 2. After a delegation, stored 2 forces the next draw to 0 or 1, so the
                        // next call plays a per_en_m clip.
                        perMaleIndex = pickRandomIndex(perMaleIndex, 3);
                        switch (perMaleIndex) {
                            case 0:
                                addressedId = R.raw.per_en_m_0;
                                break;
                            case 1:
                                addressedId = R.raw.per_en_m_1;
                                break;
                            case 2:
                                playNumbered(true, rank);
                                return;
                        }
                    } else {
                        perFemaleIndex = pickRandomIndex(perFemaleIndex, 5);
                        switch (perFemaleIndex) {
                            case 0:
                                addressedId = R.raw.per_en_w_0;
                                break;
                            case 1:
                                addressedId = R.raw.per_en_w_1;
                                break;
                            case 2:
                                addressedId = R.raw.per_en_w_2;
                                break;
                            case 3:
                                addressedId = R.raw.per_en_w_3;
                                break;
                            case 4:
                                playNumbered(false, rank);
                                return;
                        }
                    }
            }
            // The delegating slots return before reaching this line, so zero here means the draw
            // came back as -1. That case is logged under s_p.
            if (addressedId > 0)
                playResource(addressedId);
            else
                logDebug("s_p", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable e) {
            logDebug("s_p", e.getMessage());
        }
    }

    /**
     * Plays a farewell line. It has no connectionMode guard. It shares hodIndex with
     * playHourAnnouncement, so the two categories affect each other's repeat history.
     */
    public static void playFarewell() {
        try {
            // Starts as uho__1 rather than 0. In the default branch the two-slot draw sets an id
            // only for slot 0, so slot 1 keeps this initial clip, and a -1 from pickRandomIndex
            // also leaves uho__1 in place.
            int farewellId = R.raw.uho__1;
            switch (Strings.language) {
                case 1://ua
                    // Language 1 has 5 slots: 0 and 1 are the uho__ clips shared with the other
                    // branches, and 2 to 4 are the three uho_ua clips. A value left in hodIndex by
                    // an hour announcement decides which slot is excluded here.
                    hodIndex = pickRandomIndex(hodIndex, 5);
                    switch (hodIndex) {
                        case 0:
                            farewellId = R.raw.uho__0;
                            break;
                        case 1:
                            farewellId = R.raw.uho__1;
                            break;
                        case 2:
                            farewellId = R.raw.uho_ua_0;
                            break;
                        case 3:
                            farewellId = R.raw.uho_ua_1;
                            break;
                        case 4:
                            farewellId = R.raw.uho_ua_2;
                            break;
                    }
                    break;
                case 4:
                    // Language 4 has 8 slots: the two shared uho__ clips followed by six uho_ru
                    // clips. A draw of 0.8 gives (int) 6.4 = 6 and uho_ru_4.
                    hodIndex = pickRandomIndex(hodIndex, 8);
                    switch (hodIndex) {
                        case 0:
                            farewellId = R.raw.uho__0;
                            break;
                        case 1:
                            farewellId = R.raw.uho__1;
                            break;
                        case 2:
                            farewellId = R.raw.uho_ru_0;
                            break;
                        case 3:
                            farewellId = R.raw.uho_ru_1;
                            break;
                        case 4:
                            farewellId = R.raw.uho_ru_2;
                            break;
                        case 5:
                            farewellId = R.raw.uho_ru_3;
                            break;
                        case 6:
                            farewellId = R.raw.uho_ru_4;
                            break;
                        case 7:
                            farewellId = R.raw.uho_ru_5;
                            break;
                    }
                    break;
                default:
                    // With two slots and hodIndex at 0 or 1, the draw is forced to the other slot,
                    // so default farewells alternate between uho__0 and uho__1 unless hodIndex
                    // holds some other value, such as 2 or 3 from an hour announcement.
                    hodIndex = pickRandomIndex(hodIndex, 2);
                    switch (hodIndex) {
                        case 0:
                            farewellId = R.raw.uho__0;
                            break;
                    }
            }
            if (farewellId > 0)
                playResource(farewellId);
            else
                logDebug("s_u", "l_" + Strings.language);
        } catch (Throwable e) {
            // Failures are logged under s_u with the exception message.
            logDebug("s_u", e.getMessage());
        }
    }

    /**
     * Plays one of the lau clips. Each pool begins with clips shared across languages, lau__m_0
     * and lau__m_1 for the male voice and lau__w_0 to lau__w_3 for the female voice, followed by
     * the language's own clips. Pools have 13 slots per gender for language 1, 12 for language 4
     * and 9 for the default branch.
     */
    public static void playLaugh(boolean male) {
        try {
            if (connectionMode == 1 || connectionMode == 3)
                return;
            int laughId = 0;
            switch (Strings.language) {
                case 1://ua
                    if (male) {
                        // Example: with lauMaleIndex at 2, a draw of 0.1 gives (int) 1.3 = 1, the
                        // shared lau__m_1. A draw of 0.17 gives (int) 2.21 = 2, which would be
                        // drawn again.
                        lauMaleIndex = pickRandomIndex(lauMaleIndex, 13);
                        switch (lauMaleIndex) {
                            case 0:
                                laughId = R.raw.lau__m_0;
                                break;
                            case 1:
                                laughId = R.raw.lau__m_1;
                                break;
                            case 2:
                                laughId = R.raw.lau_ua_m_0;
                                break;
                            case 3:
                                laughId = R.raw.lau_ua_m_1;
                                break;
                            case 4:
                                laughId = R.raw.lau_ua_m_2;
                                break;
                            case 5:
                                laughId = R.raw.lau_ua_m_3;
                                break;
                            case 6:
                                laughId = R.raw.lau_ua_m_4;
                                break;
                            case 7:
                                laughId = R.raw.lau_ua_m_5;
                                break;
                            case 8:
                                laughId = R.raw.lau_ua_m_6;
                                break;
                            case 9:
                                laughId = R.raw.lau_ua_m_7;
                                break;
                            case 10:
                                laughId = R.raw.lau_ua_m_8;
                                break;
                            case 11:
                                laughId = R.raw.lau_ua_m_9;
                                break;
                            case 12:
                                laughId = R.raw.lau_ua_m_10;
                                break;
                        }
                    } else {
                        // Slots 0 to 3 name the same shared clips in every language branch, so
                        // after a language change the stored lauFemaleIndex can still block the
                        // very clip that just played.
                        lauFemaleIndex = pickRandomIndex(lauFemaleIndex, 13);
                        switch (lauFemaleIndex) {
                            case 0:
                                laughId = R.raw.lau__w_0;
                                break;
                            case 1:
                                laughId = R.raw.lau__w_1;
                                break;
                            case 2:
                                laughId = R.raw.lau__w_2;
                                break;
                            case 3:
                                laughId = R.raw.lau__w_3;
                                break;
                            case 4:
                                laughId = R.raw.lau_ua_w_0;
                                break;
                            case 5:
                                laughId = R.raw.lau_ua_w_1;
                                break;
                            case 6:
                                laughId = R.raw.lau_ua_w_2;
                                break;
                            case 7:
                                laughId = R.raw.lau_ua_w_3;
                                break;
                            case 8:
                                laughId = R.raw.lau_ua_w_4;
                                break;
                            case 9:
                                laughId = R.raw.lau_ua_w_5;
                                break;
                            case 10:
                                laughId = R.raw.lau_ua_w_6;
                                break;
                            case 11:
                                laughId = R.raw.lau_ua_w_7;
                                break;
                            case 12:
                                laughId = R.raw.lau_ua_w_8;
                                break;
                        }
                    }
                    break;
                case 4:
                    if (male) {
                        // Language 4 has 12 male slots: the two shared clips in slots 0 and 1,
                        // then lau_ru_m_0 to lau_ru_m_9 in slots 2 to 11.
                        lauMaleIndex = pickRandomIndex(lauMaleIndex, 12);
                        switch (lauMaleIndex) {
                            case 0:
                                laughId = R.raw.lau__m_0;
                                break;
                            case 1:
                                laughId = R.raw.lau__m_1;
                                break;
                            case 2:
                                laughId = R.raw.lau_ru_m_0;
                                break;
                            case 3:
                                laughId = R.raw.lau_ru_m_1;
                                break;
                            case 4:
                                laughId = R.raw.lau_ru_m_2;
                                break;
                            case 5:
                                laughId = R.raw.lau_ru_m_3;
                                break;
                            case 6:
                                laughId = R.raw.lau_ru_m_4;
                                break;
                            case 7:
                                laughId = R.raw.lau_ru_m_5;
                                break;
                            case 8:
                                laughId = R.raw.lau_ru_m_6;
                                break;
                            case 9:
                                laughId = R.raw.lau_ru_m_7;
                                break;
                            case 10:
                                laughId = R.raw.lau_ru_m_8;
                                break;
                            case 11:
                                laughId = R.raw.lau_ru_m_9;
                                break;
                        }
                    } else {
                        lauFemaleIndex = pickRandomIndex(lauFemaleIndex, 12);
                        switch (lauFemaleIndex) {
                            case 0:
                                laughId = R.raw.lau__w_0;
                                break;
                            case 1:
                                laughId = R.raw.lau__w_1;
                                break;
                            case 2:
                                laughId = R.raw.lau__w_2;
                                break;
                            case 3:
                                laughId = R.raw.lau__w_3;
                                break;
                            case 4:
                                laughId = R.raw.lau_ru_w_0;
                                break;
                            case 5:
                                laughId = R.raw.lau_ru_w_1;
                                break;
                            case 6:
                                laughId = R.raw.lau_ru_w_2;
                                break;
                            case 7:
                                laughId = R.raw.lau_ru_w_3;
                                break;
                            case 8:
                                laughId = R.raw.lau_ru_w_4;
                                break;
                            case 9:
                                laughId = R.raw.lau_ru_w_5;
                                break;
                            case 10:
                                laughId = R.raw.lau_ru_w_6;
                                break;
                            case 11:
                                laughId = R.raw.lau_ru_w_7;
                                break;
                        }
                    }
                    break;
                default:
                    if (male) {
                        // The default branch has 9 slots for each gender. A draw of 0.999 gives
                        // (int) 8.991 = 8 and lau_en_m_6.
                        lauMaleIndex = pickRandomIndex(lauMaleIndex, 9);
                        switch (lauMaleIndex) {
                            case 0:
                                laughId = R.raw.lau__m_0;
                                break;
                            case 1:
                                laughId = R.raw.lau__m_1;
                                break;
                            case 2:
                                laughId = R.raw.lau_en_m_0;
                                break;
                            case 3:
                                laughId = R.raw.lau_en_m_1;
                                break;
                            case 4:
                                laughId = R.raw.lau_en_m_2;
                                break;
                            case 5:
                                laughId = R.raw.lau_en_m_3;
                                break;
                            case 6:
                                laughId = R.raw.lau_en_m_4;
                                break;
                            case 7:
                                laughId = R.raw.lau_en_m_5;
                                break;
                            case 8:
                                laughId = R.raw.lau_en_m_6;
                                break;
                        }
                    } else {
                        lauFemaleIndex = pickRandomIndex(lauFemaleIndex, 9);
                        switch (lauFemaleIndex) {
                            case 0:
                                laughId = R.raw.lau__w_0;
                                break;
                            case 1:
                                laughId = R.raw.lau__w_1;
                                break;
                            case 2:
                                laughId = R.raw.lau__w_2;
                                break;
                            case 3:
                                laughId = R.raw.lau__w_3;
                                break;
                            case 4:
                                laughId = R.raw.lau_en_w_0;
                                break;
                            case 5:
                                laughId = R.raw.lau_en_w_1;
                                break;
                            case 6:
                                laughId = R.raw.lau_en_w_2;
                                break;
                            case 7:
                                laughId = R.raw.lau_en_w_3;
                                break;
                            case 8:
                                laughId = R.raw.lau_en_w_4;
                                break;
                        }
                    }
            }
            // Positive ids go to playResource. Otherwise the language value and gender flag are
            // logged under s_la.
            if (laughId > 0)
                playResource(laughId);
            else
                logDebug("s_la", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable e) {
            logDebug("s_la", e.getMessage());
        }
    }

    /**
     * Plays one of the kis clips. Unlike the other methods with a male flag, it draws straight
     * from Math.random with no index field, so the same clip can play twice running. Every female
     * pool starts with the shared kis__0. Language 1 has 4 male and 4 female clips, language 4 has
     * 5 and 7, and the default branch has 4 and 5.
     */
    public static void playKiss(boolean male) {
        try {
            if (connectionMode == 1 || connectionMode == 3)
                return;
            int kissId = 0;
            switch (Strings.language) {
                case 1://ua
                    if (male) {
                        // (int) (4 * Math.random()) gives 0 to 3 with equal chance. For instance,
                        // 0.5 * 4 = 2.0 gives 2 and kis_ua_m_2.
                        switch ((int) (4 * Math.random())) {
                            case 0:
                                kissId = R.raw.kis_ua_m_0;
                                break;
                            case 1:
                                kissId = R.raw.kis_ua_m_1;
                                break;
                            case 2:
                                kissId = R.raw.kis_ua_m_2;
                                break;
                            case 3:
                                kissId = R.raw.kis_ua_m_3;
                                break;
                        }
                    } else {
                        switch ((int) (4 * Math.random())) {
                            case 0:
                                kissId = R.raw.kis__0;
                                break;
                            case 1:
                                kissId = R.raw.kis_ua_w_0;
                                break;
                            case 2:
                                kissId = R.raw.kis_ua_w_1;
                                break;
                            case 3:
                                kissId = R.raw.kis_ua_w_2;
                                break;
                        }
                    }
                    break;
                case 4:
                    if (male) {
                        switch ((int) (5 * Math.random())) {
                            case 0:
                                kissId = R.raw.kis_ru_m_0;
                                break;
                            case 1:
                                kissId = R.raw.kis_ru_m_1;
                                break;
                            case 2:
                                kissId = R.raw.kis_ru_m_2;
                                break;
                            case 3:
                                kissId = R.raw.kis_ru_m_3;
                                break;
                            case 4:
                                kissId = R.raw.kis_ru_m_4;
                                break;
                        }
                    } else {
                        // Seven female slots: slot 0 is kis__0, and slots 1 to 6 map to kis_ru_w_0
                        // to kis_ru_w_5, one below the slot number.
                        switch ((int) (7 * Math.random())) {
                            case 0:
                                kissId = R.raw.kis__0;
                                break;
                            case 1:
                                kissId = R.raw.kis_ru_w_0;
                                break;
                            case 2:
                                kissId = R.raw.kis_ru_w_1;
                                break;
                            case 3:
                                kissId = R.raw.kis_ru_w_2;
                                break;
                            case 4:
                                kissId = R.raw.kis_ru_w_3;
                                break;
                            case 5:
                                kissId = R.raw.kis_ru_w_4;
                                break;
                            case 6:
                                kissId = R.raw.kis_ru_w_5;
                                break;
                        }
                    }
                    break;
                default:
                    if (male) {
                        switch ((int) (4 * Math.random())) {
                            case 0:
                                kissId = R.raw.kis_en_m_0;
                                break;
                            case 1:
                                kissId = R.raw.kis_en_m_1;
                                break;
                            case 2:
                                kissId = R.raw.kis_en_m_2;
                                break;
                            case 3:
                                kissId = R.raw.kis_en_m_3;
                                break;
                        }
                    } else {
                        // Five default female slots: kis__0 in slot 0, then kis_en_w_0 to
                        // kis_en_w_3 in slots 1 to 4.
                        switch ((int) (5 * Math.random())) {
                            case 0:
                                kissId = R.raw.kis__0;
                                break;
                            case 1:
                                kissId = R.raw.kis_en_w_0;
                                break;
                            case 2:
                                kissId = R.raw.kis_en_w_1;
                                break;
                            case 3:
                                kissId = R.raw.kis_en_w_2;
                                break;
                            case 4:
                                kissId = R.raw.kis_en_w_3;
                                break;
                        }
                    }
            }
            // Positive ids go to playResource. Otherwise the language value and gender flag are
            // logged under s_k.
            if (kissId > 0)
                playResource(kissId);
            else
                logDebug("s_k", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable e) {
            logDebug("s_k", e.getMessage());
        }
    }

    /**
     * Plays an hour announcement. It has no connectionMode guard and shares hodIndex with playFarewell.
     */
    public static void playHourAnnouncement() {
        try {
            // Starts at 0, unlike playFarewell's initial clip, so a -1 from pickRandomIndex leads
            // to the s_ho log line instead of playback.
            int hourId = 0;
            switch (Strings.language) {
                case 1://ua
                    // Language 1 has five hod_ua clips. Its farewell pool also has five slots, so
                    // whatever slot the last farewell used is excluded here.
                    hodIndex = pickRandomIndex(hodIndex, 5);
                    switch (hodIndex) {
                        case 0:
                            hourId = R.raw.hod_ua_0;
                            break;
                        case 1:
                            hourId = R.raw.hod_ua_1;
                            break;
                        case 2:
                            hourId = R.raw.hod_ua_2;
                            break;
                        case 3:
                            hourId = R.raw.hod_ua_3;
                            break;
                        case 4:
                            hourId = R.raw.hod_ua_4;
                            break;
                    }
                    break;
                case 4:
                    // Seven hod_ru slots, one fewer than the eight-slot language 4 farewell pool.
                    // If playFarewell stored 7, nothing is excluded on this draw.
                    hodIndex = pickRandomIndex(hodIndex, 7);
                    switch (hodIndex) {
                        case 0:
                            hourId = R.raw.hod_ru_0;
                            break;
                        case 1:
                            hourId = R.raw.hod_ru_1;
                            break;
                        case 2:
                            hourId = R.raw.hod_ru_2;
                            break;
                        case 3:
                            hourId = R.raw.hod_ru_3;
                            break;
                        case 4:
                            hourId = R.raw.hod_ru_4;
                            break;
                        case 5:
                            hourId = R.raw.hod_ru_5;
                            break;
                        case 6:
                            hourId = R.raw.hod_ru_6;
                            break;
                    }
                    break;
                default:
                    // Four hod_en slots. A value of 0 or 1 left by a default farewell excludes
                    // that slot here.
                    hodIndex = pickRandomIndex(hodIndex, 4);
                    switch (hodIndex) {
                        case 0:
                            hourId = R.raw.hod_en_0;
                            break;
                        case 1:
                            hourId = R.raw.hod_en_1;
                            break;
                        case 2:
                            hourId = R.raw.hod_en_2;
                            break;
                        case 3:
                            hourId = R.raw.hod_en_3;
                            break;
                    }
            }
            if (hourId > 0)
                playResource(hourId);
            else
                logDebug("s_ho", "l_" + Strings.language);
        } catch (Throwable e) {
            logDebug("s_ho", e.getMessage());
        }
    }

    /**
     * Plays a goodbye chosen by hour and language, with day clips for hours 6 to 21 inclusive and
     * night clips otherwise. It draws directly from Math.random, keeps no index, and has no
     * connectionMode check, so it plays whenever isSoundOn is true and the player exists.
     */
    public static void playGoodbye() {
        try {
            int goodbyeId = 0;
            Calendar c = Calendar.getInstance();
            // Read once, as in playHello. Hours 22, 23 and 0 to 5 select the night branch in every
            // language.
            int currentHour = c.get(Calendar.HOUR_OF_DAY);
            switch (Strings.language) {
                case 1://ua
                    // Day band for language 1: seven bye_ua clips. Example at hour 21: both 21 <=
                    // 21 and 21 >= 6 hold, and a draw of 0.3 gives (int) 2.1 = 2 and bye_ua_2. At
                    // hour 22 the else branch picks bye_ua_noch_0 or bye_ua_noch_1.
                    if (currentHour <= 21 && currentHour >= 6)
                        switch ((int) (7 * Math.random())) {
                            case 0:
                                goodbyeId = R.raw.bye_ua_0;
                                break;
                            case 1:
                                goodbyeId = R.raw.bye_ua_1;
                                break;
                            case 2:
                                goodbyeId = R.raw.bye_ua_2;
                                break;
                            case 3:
                                goodbyeId = R.raw.bye_ua_3;
                                break;
                            case 4:
                                goodbyeId = R.raw.bye_ua_4;
                                break;
                            case 5:
                                goodbyeId = R.raw.bye_ua_5;
                                break;
                            case 6:
                                goodbyeId = R.raw.bye_ua_6;
                                break;
                        }
                    else
                        switch ((int) (2 * Math.random())) {
                            case 0:
                                goodbyeId = R.raw.bye_ua_noch_0;
                                break;
                            case 1:
                                goodbyeId = R.raw.bye_ua_noch_1;
                                break;
                        }
                    break;
                case 4:
                    // Language 4 uses the same band edges and counts as language 1: seven day
                    // clips and two night clips.
                    if (currentHour <= 21 && currentHour >= 6)
                        switch ((int) (7 * Math.random())) {
                            case 0:
                                goodbyeId = R.raw.bye_ru_0;
                                break;
                            case 1:
                                goodbyeId = R.raw.bye_ru_1;
                                break;
                            case 2:
                                goodbyeId = R.raw.bye_ru_2;
                                break;
                            case 3:
                                goodbyeId = R.raw.bye_ru_3;
                                break;
                            case 4:
                                goodbyeId = R.raw.bye_ru_4;
                                break;
                            case 5:
                                goodbyeId = R.raw.bye_ru_5;
                                break;
                            case 6:
                                goodbyeId = R.raw.bye_ru_6;
                                break;
                        }
                    else
                        switch ((int) (2 * Math.random())) {
                            case 0:
                                goodbyeId = R.raw.bye_ru_noch_0;
                                break;
                            case 1:
                                goodbyeId = R.raw.bye_ru_noch_1;
                                break;
                        }
                    break;
                default:
                    // The default day pool has six clips instead of seven. For instance, (int) (6
                    // * 0.999) = 5 picks bye_en_5.
                    if (currentHour <= 21 && currentHour >= 6)
                        switch ((int) (6 * Math.random())) {
                            case 0:
                                goodbyeId = R.raw.bye_en_0;
                                break;
                            case 1:
                                goodbyeId = R.raw.bye_en_1;
                                break;
                            case 2:
                                goodbyeId = R.raw.bye_en_2;
                                break;
                            case 3:
                                goodbyeId = R.raw.bye_en_3;
                                break;
                            case 4:
                                goodbyeId = R.raw.bye_en_4;
                                break;
                            case 5:
                                goodbyeId = R.raw.bye_en_5;
                                break;
                        }
                    else
                        switch ((int) (2 * Math.random())) {
                            case 0:
                                goodbyeId = R.raw.bye_en_noch_0;
                                break;
                            case 1:
                                goodbyeId = R.raw.bye_en_noch_1;
                                break;
                        }
            }
            // Positive ids go to playResource. Otherwise the language value is logged under s_b.
            if (goodbyeId > 0)
                playResource(goodbyeId);
            else
                logDebug("s_b", "l_" + Strings.language);
        } catch (Throwable e) {
            logDebug("s_b", e.getMessage());
        }
    }

    /**
     * Loads a raw resource into the shared player and starts it, stopping whatever was playing.
     * Every selection method in the class ends here, and since the method is public, outside code
     * can play any raw id directly. prepare is synchronous, so the calling thread waits until the
     * clip is ready.
     */
    public static void playResource(int sourceId) {
        try {
            // With sound off the method returns before touching the player, so a clip already
            // playing continues.
            if (!isSoundOn)
                return;
            if (player == null)
                return;
            // openRawResourceFd gives a descriptor over the resource's bytes within the package.
            // If the resource cannot be opened this way it throws, and that lands in the catch
            // below.
            AssetFileDescriptor afd = gameBoard.getContext().getResources().openRawResourceFd(sourceId);
            // A null descriptor ends the call before reset, so the current clip keeps playing and
            // nothing is logged.
            if (afd == null)
                return;
            // Needed because the player may be prepared, started or completed from the previous
            // clip, and setDataSource accepts only the idle state. It also cuts off that previous
            // clip.
            player.reset();
            // The offset and declared length restrict playback to this resource's region of the
            // package file. Without them the player would read from the start of the descriptor.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            // The player does not need this descriptor once setDataSource returns, so it is closed
            // before preparation.
            afd.close();
            // Setting the listener on every call means the callback in place matches this path,
            // even if restartPlayback installed its own before.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.seekTo(0);
                    player.start();
                }
            });
            // Synchronous prepare. The start itself is left to the listener above rather than
            // called here.
            player.prepare();
        } catch (Throwable e) {
            // Failures for the give and flip resources are not logged. Every other failure,
            // including a failed prepare, is logged under s_s_rId with the exception message.
            if (sourceId != R.raw.give && sourceId != R.raw.flip)
                logDebug("s_s_rId", e.getMessage());
        }
    }
}

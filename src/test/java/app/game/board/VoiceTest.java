/*
 * Tests of the voice lines and the voice-message button. Table.start's media provider records each
 * DataSource the app plays into played. clip maps each one back to a raw resource name by its
 * offset, using a table built once from R.raw, and clips and last give those names in order. The
 * tests check the greeting for the hour of day and the goodbye, the choice of laugh by language
 * and gender, that a laugh never repeats, silence when sound is off or connectionMode is 3, and
 * the recorder's permission check.
 */
package app.game.board;

import static app.game.board.Table.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.game.board.popups.RecordView;
import app.game.board.tiles.ButtonView;
import app.game.board.tiles.Strings;
import app.game.board.tiles.VoicePlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Voice lines and the voice-message button, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Maps a start offset, as a string, to a raw resource name. It is filled on the first clip
     * call and then kept for every later test.
     */
    private static final Map<String, String> clipAt = new HashMap<>();

    @After
    public void tearDown() {
        // connectionMode and isSoundOn are static and some tests change them, so they are reset
        // here to keep them out of the next test.
        stop();
        DurakUiHelper.connectionMode = 0;
        DurakUiHelper.isSoundOn = true;
    }

    /** The raw clip a data source opens: packaged clips are told apart by their offset. */
    static String clip(DataSource ds) {
        try {
            // Opening each raw resource as a descriptor gives its start offset within the packaged
            // file, which is what tells the clips apart.
            if (clipAt.isEmpty()) {
                for (java.lang.reflect.Field f : R.raw.class.getFields()) {
                    android.content.res.AssetFileDescriptor a =
                            RuntimeEnvironment.getApplication().getResources().openRawResourceFd(f.getInt(null));
                    clipAt.put("" + a.getStartOffset(), f.getName());
                    a.close();
                }
            }
            java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            // A source that is not a descriptor (such as a path) is returned as it is. An offset
            // missing from the table gives null.
            String s = (String) f.get(ds);
            // a descriptor's source is its name followed by the offset, which has six digits here
            return s.startsWith("java.io.FileDescriptor") ? clipAt.get(s.substring(s.length() - 6)) : s;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static List<String> clips() {
        List<String> names = new ArrayList<>();
        for (DataSource ds : played) names.add(clip(ds));
        return names;
    }

    private static String last() {
        List<String> names = clips();
        // An empty list gives "", so the asserts still have a message to print.
        return names.isEmpty() ? "" : names.get(names.size() - 1);
    }

    @Test
    public void greetingEffectsAndGoodbye() {
        // Cleared first, so that index 1 is this start's greeting.
        played.clear();
        start(2, 1, false, false);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String hello = clips().get(1);                       // after the player's blank first clip
        // Hours 6 to 11 give the morning band and hours 18 to 23 the evening band; any other hour
        // gives the plain band. The digit check keeps the bands apart: with band "hel_en_", a clip
        // named "hel_en_morning_3" has 'm' after the band and fails.
        String band = hour > 5 && hour < 12 ? "hel_en_morning_" : hour > 17 ? "hel_en_evening_" : "hel_en_";
        assertTrue(hello, hello.startsWith(band) && Character.isDigit(hello.charAt(band.length())));
        assertTrue(clips().contains("deck") && clips().contains("give"));   // the deal's effects

        // Back opens a confirm dialog, and its positive button leaves the game, which plays the
        // goodbye.
        activity.onBackPressed();
        idle(300);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(clips().stream().anyMatch(c -> c.startsWith("bye_en_")));
    }

    @Test
    public void linesFollowLanguageGenderAndSound() {
        start(2, 1, false, false);
        // true must give an "_m_" laugh and false a "_w_" laugh. Under languages 1 and 4, the
        // regexes allow the language segment to be left out.
        Strings.language = 1;
        VoicePlayer.playLaugh(true);
        assertTrue(last(), last().matches("lau_(ua)?_m_\\d+"));
        Strings.language = 4;
        VoicePlayer.playLaugh(false);
        assertTrue(last(), last().matches("lau_(ru)?_w_\\d+"));
        Strings.language = 9;
        VoicePlayer.playYes(true);
        assertTrue(last(), last().startsWith("tak_en_m_"));

        String before = last();
        // Twelve laughs in a row, each compared with the one before it.
        for (int i = 0; i < 12; i++) {                       // never the same laugh twice in a row
            VoicePlayer.playLaugh(true);
            String now = last();
            assertNotEquals(before, now);
            before = now;
        }

        // Neither of the two laughs below may add a clip: the first has sound off, the second has
        // connectionMode 3.
        int count = played.size();
        DurakUiHelper.isSoundOn = false;                    // sound off
        VoicePlayer.playLaugh(true);
        DurakUiHelper.isSoundOn = true;
        DurakUiHelper.connectionMode = 3;                           // no laughs over Wi-Fi
        VoicePlayer.playLaugh(true);
        assertEquals(count, played.size());
    }

    @Test
    public void voiceButtonInANetworkGameOpensTheRecorderWithPermission() {
        start(2, 1, false, false);
        DurakUiHelper.connectionMode = 2;
        // The second ButtonView in drawing order, which is the order all returns.
        ButtonView voice = all(DurakUiHelper.gameBoard, ButtonView.class).get(1);
        tap(voice);
        // Without RECORD_AUDIO the tap only shows Strings.get(69). After both permissions are
        // granted, the same tap opens RecordView.
        assertTrue(ShadowToast.showedToast(Strings.get(69)));
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
        tap(voice);
        assertTrue(DurakUiHelper.gameBoard.gameOverlay instanceof RecordView);
    }
}

/*
 * Three Robolectric tests of the app's start. The first builds MainActivity itself and polls until
 * the first game is dealt, then checks the face-up trump card. The second runs Table's back end
 * and checks that the app stores its "best" reply, takes its host and sends log lines. The third
 * checks that a log call made while no board exists leaves no thread running. read returns an
 * empty string for a missing file, so the waitFor conditions can poll before the back end has
 * written anything.
 */
package app.game.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.game.ai.AutoPlayTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndDealsTheFirstGame() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Each round sleeps 50 ms of real time and then runs 50 ms of looper time, for at most 200
        // rounds (about 10 s). The loop ends early once the board is an AutoPlayTable and the
        // local seat holds six cards. If it runs out, the asserts below show which part was
        // missing.
        for (int i = 0; i < 200 && !(DurakUiHelper.gameBoard instanceof AutoPlayTable
                && DurakUiHelper.getSeat(DurakUiHelper.getLocalSeat()) != null
                && DurakUiHelper.getSeat(DurakUiHelper.getLocalSeat()).getCount() == 6); i++) {
            // The real sleep lets the app's own threads work, while idleFor runs the tasks they
            // post to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(DurakUiHelper.gameBoard instanceof AutoPlayTable);
        assertEquals(6, DurakUiHelper.getSeat(DurakUiHelper.getLocalSeat()).getCount());
        // the trump: the deck's last card lies face up and gives the trump suit
        PieceView trump = DurakUiHelper.deckPile.get(DurakUiHelper.deckPile.count() - 1);
        // The face-up state is a private field, so it is read through reflection.
        Field face = PieceView.class.getDeclaredField("highlighted");
        face.setAccessible(true);
        assertTrue(face.getBoolean(trump));
        // A card's suit is its index mod 4, so a trump with index 22 gives suit 2.
        assertEquals(trump.getIndex() % 4, DurakUiHelper.getTrumpSuit());
    }

    @Test
    public void startUpCallTakesTheBackEndsReply() throws Exception {
        File out = Files.createTempDirectory("backend").toFile();
        // The app must store the "best" value under its "best" preference, and log lines must
        // reach out/log.txt.
        Process backend = Table.backend(out, "game_host = 127.0.0.1", "upgrade = 0", "best = Ann^81^Bob^72^Cid^63",
                "ad_app_id = stand-in-ad-app-0000000000000000000", "ad_unit_id = stand-in-ad-unit-000000000000000000");
        try {
            // Two players, level 1, no transfers, no pairs.
            Table.start(2, 1, false, false);
            Table.waitFor(() -> "Ann^81^Bob^72^Cid^63".equals(Table.activity.getPreferences(0).getString("best", "")), 15000);
            assertEquals("127.0.0.1", DurakUiHelper.primaryHost);
            DurakUiHelper.logDebug("t1", "hello");
            Table.waitFor(() -> read(new File(out, "log.txt")).contains("dbg t1"), 5000);
            assertTrue(read(new File(out, "log.txt")).startsWith("log "));
            // no promotion: the interstitial loads after the deal; the ads stand-in never fills it
            Table.waitFor(() -> read(new File(out, "log.txt")).contains("adv rami"), 30000);
        } finally {
            // Both steps run even when an assert fails, so neither the back end process nor the
            // game's threads carry on into the next test.
            backend.destroy();
            Table.stop();
        }
    }

    @Test
    public void aLogCallBeforeTheBoardStartsNoChainOfLogThreads() throws Exception {
        // With no board, logDebug runs as it would before the board starts.
        DurakUiHelper.gameBoard = null;
        // New threads join the group of the thread that creates them, so any log thread the call
        // starts is counted here.
        ThreadGroup logs = new ThreadGroup("logs");
        Thread call = new Thread(logs, () -> DurakUiHelper.logDebug("t0", "before the board"));
        call.start();
        call.join();
        // The pause gives such threads time to show up, and the count must still be zero.
        Thread.sleep(500);
        assertEquals(0, logs.activeCount());
    }

    private static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}

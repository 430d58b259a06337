/*
 * Runs the app against the web back end process started by backend(...). Its arguments are config
 * lines, or a directory of files to serve. Tests wait for the overlay that a reply causes
 * (promotion, upgrade or gallery) or read the back end's log.txt. tearDown stops the game,
 * destroys whichever back end the test left in the field and sets the default locale back to US,
 * since the gallery test switches it to Russian.
 */
package app.game.board;

import static app.game.board.Table.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.game.board.popups.GalleryView;
import app.game.board.popups.PromoView;
import app.game.board.tiles.TextInput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/** Promotions, the upgrade panel, the gallery and crash reports, against the web back end's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    /**
     * The two ad id config lines that every test passes to its back end, so the start-up reply has
     * them.
     */
    private static final String IDS = "ad_app_id = stand-in-ad-app-0000000000000000000\nad_unit_id = stand-in-ad-unit-000000000000000000";
    private Process backend;

    @After
    public void tearDown() {
        stop();
        if (backend != null) backend.destroy();
        Locale.setDefault(Locale.US);
    }


    /**
     * Returns an empty string until the back end has written log.txt, so tests can wait for the
     * log to grow from any earlier reading.
     */
    private static String log(File out) {
        try {
            File f = new File(out, "log.txt");
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The promo config holds tagged parts: mess, img, link and text. In the shown text each ^
     * becomes "\r\n" and one more "\r\n" ends it: "New table^Play now" shows as "New table\r\nPlay
     * now\r\n". Tile 21 opens the link and tile 24 closes the panel.
     */
    @Test
    public void promotionInTheStartUpReplyShowsAfterTheDeal() throws Exception {
        File out = Files.createTempDirectory("backend").toFile();
        backend = backend(out, "promo = [mess]0[/mess][img]http://127.0.0.1:PORT/adv/ico_pi_king.png[/img]"
                + "[link]http://example.org/more[/link][text]New table^Play now[/text]", IDS);
        start(2, 1, false, false);
        waitFor(() -> DurakUiHelper.gameBoard.promoOverlay instanceof PromoView, 20000);
        PromoView promo = (PromoView) DurakUiHelper.gameBoard.promoOverlay;
        List<android.widget.TextView> texts = all(promo, android.widget.TextView.class);
        assertTrue(texts.stream().anyMatch(t -> t.getText().toString().equals("New table\r\nPlay now\r\n")));
        assertNotNull(field(promo, "icon"));                 // the picture, from the back end
        tap(tile(promo, PromoView.class, 21));
        Intent link = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("http://example.org/more", link.getDataString());
        tap(tile(promo, PromoView.class, 24));
        assertNull(DurakUiHelper.gameBoard.promoOverlay);
    }

    @Test
    public void upgradeFlagShowsTheUpgradePanelAfterTheDeal() throws Exception {
        File out = Files.createTempDirectory("backend").toFile();
        backend = backend(out, "upgrade = 1", IDS);
        start(2, 1, false, false);
        // The start-up reply only sets upgradeOffered. The panel waits for the next deal, as the
        // comment below describes.
        waitFor(() -> DurakUiHelper.upgradeOffered, 15000);
        // the next deal reads the flag: the board locks and the panel shows
        deal(false, false, 3, deck(2, 24, 0, 25, 1, 28, 4, 29, 8, 32, 12, 33, 16));
        waitFor(() -> DurakUiHelper.gameBoard.promoOverlay instanceof PromoView, 10000);
        PromoView upgrade = (PromoView) DurakUiHelper.gameBoard.promoOverlay;
        assertTrue(DurakUiHelper.gameBoard.locked);
        waitFor(() -> field(upgrade, "icon") != null, 10000);   // fetched from adv/
        tap(tile(upgrade, PromoView.class, 24));
        assertNull(DurakUiHelper.gameBoard.promoOverlay);
    }

    /**
     * Serves a tune and 101 copies of one picture, named 001.jpg to 101.jpg by %03d. The test wins
     * a deal in the Russian locale and expects the gallery with one thumbnail per file.
     */
    @Test
    public void galleryOpensAfterAWinWhereTheCountAllowsIt() throws Exception {
        File files = Files.createTempDirectory("files").toFile();
        File gallery = new File(files, "gallery");
        gallery.mkdirs();
        new File(files, "adv").mkdirs();
        Files.copy(new File("stubs/web/files/adv/don.mp3").toPath(), new File(files, "adv/don.mp3").toPath());
        for (int n = 1; n <= 101; n++)
            Files.copy(new File("stubs/web/files/gallery/001.jpg").toPath(), new File(gallery, String.format("%03d.jpg", n)).toPath());
        File out = Files.createTempDirectory("backend").toFile();
        backend = backend(out, files, IDS);
        Locale.setDefault(new Locale("ru", "RU"));
        start(2, 1, false, false);
        deal(false, false, 3, deck(2, 24, 0, 25, 1, 28, 4, 29, 8, 32, 12, 33, 16));
        DurakUiHelper.deckPile.clear();
        // With the deck empty and these five cards gone, card 0 is the user's only card, so
        // playing it wins.
        for (int n : new int[]{1, 4, 8, 12, 16}) seat(1).removeItem(card(n));
        play(0);                                      // the last card: the user wins
        waitFor(() -> DurakUiHelper.gameBoard.promoOverlay instanceof GalleryView, 20000);
        GalleryView view = (GalleryView) DurakUiHelper.gameBoard.promoOverlay;
        List<?> thumbs = (List<?>) field(view, "thumbnails");
        assertEquals(101, thumbs.size());
        waitFor(() -> thumbs.stream().anyMatch(t -> field(t, "image") != null), 15000);
        waitFor(() -> field(view, "player") != null, 5000);   // its tune
        // the user scrolls to a page and on at once: the page left keeps no late download
        float px = view.getWidth() / 9.0f, step = (int) (view.getWidth() - px * 2.5) + px / 2.0f;
        // The first page is 40 away from the current one, in whichever direction stays within 101
        // pages. The second jump goes 40 further: at 10 gives left 50, then page 10. Adding one
        // pixel lands inside the page.
        int at = (Integer) field(view, "currentPage"), left = at < 50 ? at + 40 : at - 40;
        view.snapToPage((int) (left * step) + 1);
        view.snapToPage((int) ((left < 50 ? left + 40 : left - 40) * step) + 1);
        idle(2000);
        // The five thumbnails around the page that was left hold no image after two seconds.
        // Dismissing the overlay then releases the player and every image.
        for (int n = left - 2; n <= left + 2; n++) assertNull(field(thumbs.get(n), "image"));
        DurakUiHelper.gameBoard.dismissOverlay();
        idle(700);
        assertNull(field(view, "player"));
        assertTrue(thumbs.stream().allMatch(t -> field(t, "image") == null));
    }

    /**
     * A gallery_promo reply shows a PromoView in display mode 1. After the back end is restarted
     * with only the ad ids, a new request logs fa_NO_FILL and opens no overlay.
     */
    @Test
    public void galleryReplyOfAPromotionOrAnythingElse() throws Exception {
        File out = Files.createTempDirectory("backend").toFile();
        backend = backend(out, "gallery_promo = [mess]1[/mess][img]http://127.0.0.1:PORT/gallery/001.jpg[/img][text]Gallery offer[/text]", IDS);
        start(2, 1, false, false);
        PromoManager.fetchRemoteConfig();                 // as after a win
        waitFor(() -> DurakUiHelper.gameBoard.promoOverlay instanceof PromoView, 10000);
        assertEquals(1, field(DurakUiHelper.gameBoard.promoOverlay, "displayMode"));
        DurakUiHelper.gameBoard.dismissOverlay();
        idle(700);
        backend.destroy();

        backend = backend(out, IDS);                      // a count reply outside the gallery's range
        // Points the app again at the host saved under G.server before the second request goes to
        // the restarted back end.
        DurakUiHelper.secondaryHost = activity.getPreferences(0).getString("G.server", "");
        String before = log(out);
        PromoManager.fetchRemoteConfig();
        waitFor(() -> log(out).length() > before.length() && log(out).contains("fa_NO_FILL"), 30000);
        assertNull(DurakUiHelper.gameBoard.promoOverlay);
    }

    /**
     * Replaces the private delegate of the CrashReportHandler with a lambda, so the exception it
     * hands on is captured instead of ending the test run. One .trc file holding the message must
     * appear, and the next start must report it as "trace " plus the file name and delete the
     * file.
     */
    @Test
    public void crashWritesATraceThatTheNextStartSends() throws Exception {
        File out = Files.createTempDirectory("backend").toFile();
        backend = backend(out, IDS);
        start(2, 1, false, false);
        waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() != null
                && Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName().equals("CrashReportHandler"), 10000);
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        java.lang.reflect.Field delegate = handler.getClass().getDeclaredField("delegate");
        delegate.setAccessible(true);
        delegate.set(handler, (Thread.UncaughtExceptionHandler) (t, e) -> handedOn[0] = e);
        RuntimeException crash = new RuntimeException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);
        assertTrue(handedOn[0] == crash);                  // the app still ends as it would
        File[] traces = activity.getFilesDir().listFiles((d, n) -> n.endsWith(".trc"));
        assertEquals(1, traces.length);
        assertTrue(new String(Files.readAllBytes(traces[0].toPath())).contains("boom"));

        // the next start of the process sends the trace and deletes it
        java.lang.reflect.Field cache = Class.forName("app.crash.CrashReporter").getDeclaredField("cachedTraceFiles");
        cache.setAccessible(true);
        // Clears the static cachedTraceFiles before restarting, as a new process would have it, so
        // the next start looks for trace files again.
        cache.set(null, null);
        stop();
        start(2, 1, false, false);
        waitFor(() -> !traces[0].exists(), 15000);
        assertTrue(log(out).contains("trace " + traces[0].getName().replace(".trc", "")));
    }
}

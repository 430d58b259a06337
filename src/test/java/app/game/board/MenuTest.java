/*
 * Drives the app's menus and panels under Robolectric, the way a user does. Each test opens a
 * table with the shared Table helpers (start, tap, tile, all, idle, waitFor, field). It taps tiles
 * by their id inside a panel, then checks the results: static state in DurakUiHelper,
 * MainActivity's statistics counters, Strings.language, shared preferences, shown toasts or the
 * activity's next intent. tearDown calls stop after every test, so each test starts its own table.
 * The feedback test also runs the web back end process from backend(out) and destroys it in a
 * finally block, even when an assertion fails.
 */
package app.game.board;

import static app.game.board.Table.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.game.ai.AutoPlayTable;
import app.game.board.popups.MenuView;
import app.game.board.popups.ScoreBoardView;
import app.game.board.popups.SlidePanel;
import app.game.board.popups.StartPanel;
import app.game.board.tiles.ButtonView;
import app.game.board.tiles.BitmapView;
import app.game.board.tiles.GameMenuLayout;
import app.game.board.tiles.PagerLayout;
import app.game.board.tiles.PhotoFieldView;
import app.game.board.tiles.PhotoPanelView;
import app.game.board.tiles.SnapScrollView;
import app.game.board.tiles.StepperView;
import app.game.board.tiles.Strings;
import app.game.board.tiles.TextInput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings menu, the computer-game panel, statistics, help and leaving, as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Reads DurakUiHelper.gameBoard on each call, because starting a game puts a new board there.
     * computerPanelSetsTheGameAndStartsIt relies on this when it compares the old board with the
     * current one.
     */
    private static BoardView board() {
        return DurakUiHelper.gameBoard;
    }

    /** The user taps the options button; the settings menu slides in. */
    private static SlidePanel openMenu() {
        // The first ButtonView on the board is the options button. The assertion fails at once if
        // anything other than the settings MenuView slid in.
        tap(all(board(), ButtonView.class).get(0));
        assertTrue(board().menuOverlay instanceof MenuView);
        return board().menuOverlay;
    }

    /**
     * An empty name blocks confirm: toast 49 shows and no game panel opens. After that, three mode
     * taps cycle computer, Wi-Fi, Internet and back to computer, so confirm opens the computer
     * panel and stores the name.
     */
    @Test
    public void menuConfirmNeedsANameThenOpensTheChosenMode() {
        start(2, 1, false, false);
        SlidePanel menu = openMenu();
        TextInput name = all(menu, TextInput.class).get(0);
        // The name is cleared first so that confirm meets the empty-name rule, whatever name an
        // earlier start left.
        name.setValue("");
        tap(tile(menu, GameMenuLayout.class, 3));
        assertTrue(ShadowToast.showedToast(Strings.get(49)));
        assertNull(board().gameOverlay);

        name.setValue("Ann");
        tap(tile(menu, GameMenuLayout.class, 11));          // computer -> Wi-Fi
        tap(tile(menu, GameMenuLayout.class, 14));          // Wi-Fi -> Internet
        tap(tile(menu, GameMenuLayout.class, 13));          // Internet -> computer
        // After the three mode taps the choice is back at computer, so this confirm must open
        // app.game.ai.MenuView rather than a network panel.
        tap(tile(menu, GameMenuLayout.class, 3));
        assertEquals("Ann", DurakUiHelper.userName);
        assertTrue(board().gameOverlay instanceof app.game.ai.MenuView);
    }

    /**
     * In each StepperView, tile 2 steps down and tile 3 steps up. The first stepper is the
     * language, the second is sound and the third is animation speed.
     */
    @Test
    public void menuRowsChangeTheSettings() {
        start(2, 1, false, false);
        SlidePanel menu = openMenu();
        StepperView language = all(menu, StepperView.class).get(0);
        // Fixing the language at 0 makes the step-down tap a no-op, whatever language the device
        // locale chose.
        Strings.language = 0;
        tap(tile(language, StepperView.class, 2));          // already the first language
        assertEquals(0, Strings.language);
        tap(tile(language, StepperView.class, 3));
        assertEquals(1, Strings.language);

        boolean sound = DurakUiHelper.isSoundOn;
        // Sound has two states, so one step up flips it.
        tap(tile(all(menu, StepperView.class).get(1), StepperView.class, 3));
        assertEquals(!sound, DurakUiHelper.isSoundOn);
        int speed = DurakUiHelper.animationSpeed;
        tap(tile(all(menu, StepperView.class).get(2), StepperView.class, 3));
        // One step takes speed 1 to 3 and any other speed to 1, as the assertion expects.
        assertEquals(speed == 1 ? 3 : 1, DurakUiHelper.animationSpeed);

        int layout = DurakUiHelper.tableLayout;
        // Rows 7 and 8 pick the two table layouts, and the test taps the one not in use. For
        // example, layout 1 taps row 7 and the layout becomes 0.
        tap(tile(menu, GameMenuLayout.class, layout == 1 ? 7 : 8));
        assertEquals(1 - layout, DurakUiHelper.tableLayout);

        tap(tile(menu, GameMenuLayout.class, 5));           // help, in place of the menu
        assertTrue(board().menuOverlay instanceof StartPanel);
    }

    /**
     * Starts with three players, changes every setting on the computer panel, checks its
     * statistics button and then starts the game. The settings must survive the new board.
     */
    @Test
    public void computerPanelSetsTheGameAndStartsIt() {
        start(3, 1, false, false);
        board().showGameOverlay(11);
        idle(700);
        SlidePanel panel = board().gameOverlay;
        StepperView players = all(panel, StepperView.class).get(1);
        assertEquals(1, tile(panel, app.game.ai.MenuView.class, 1).getValue());  // 2-vs-2 inactive
        tap(tile(players, StepperView.class, 3));
        tap(tile(players, StepperView.class, 3));           // 4 is the most
        assertEquals(4, DurakUiHelper.playerCount);
        tap(tile(panel, app.game.ai.MenuView.class, 17));
        assertTrue(DurakUiHelper.twoVsTwo);
        tap(tile(panel, app.game.ai.MenuView.class, 15));
        assertTrue(DurakUiHelper.transferRules);
        StepperView level = all(panel, StepperView.class).get(0);
        tap(tile(level, StepperView.class, 3));
        assertEquals(2, DurakUiHelper.computerLevel);

        // Tile 40 opens the statistics over the panel without closing it.
        tap(tile(panel, app.game.ai.MenuView.class, 40));
        assertTrue(board().scoreOverlay instanceof ScoreBoardView);

        BoardView old = board();
        tap(tile(panel, app.game.ai.MenuView.class, 3));
        // Starting puts an AutoPlayTable in place of the old board. The test waits until seat 2 is
        // in play and then until the deal settles.
        waitFor(() -> board() != old && board() instanceof AutoPlayTable && seat(2).inPlay, 10000);
        waitFor(() -> board().ready || DurakUiHelper.getAttacker() > 0, 30000);
        assertTrue(DurakUiHelper.transferRules && DurakUiHelper.twoVsTwo);
    }


    /**
     * Statistics read the MainActivity counters as "total / won". A share shows only from 20
     * games: 19 games give an empty ratio1, while 25 games with 10 won give 10 / 25 = "40 %".
     */
    @Test
    public void statisticsShowGamesWinsAndTheBestPlayers() {
        start(2, 1, false, false);
        MainActivity.statTotal1 = 19;
        MainActivity.statDone1 = 9;
        MainActivity.statTotal2 = 25;
        MainActivity.statDone2 = 10;
        MainActivity.statTotal5 = 3;
        MainActivity.statDone5 = 1;
        // The best-players list is stored as name^share pairs. Ann comes first and Cid, third, has
        // 63.
        activity.getPreferences(0).edit().putString("best", "Ann^81^Bob^72^Cid^63^Net^55").commit();
        board().showGameOverlay(11);
        idle(700);
        tap(tile(board().gameOverlay, app.game.ai.MenuView.class, 40));
        SlidePanel stats = board().scoreOverlay;
        assertEquals("19 / 9", field(stats, "total1"));
        assertEquals("", field(stats, "ratio1"));            // a share only after 20 games
        assertEquals("40 %", field(stats, "ratio2"));
        assertEquals("Ann", field(stats, "name1"));
        assertEquals("63 %", field(stats, "share3"));
        // Switching to transfer rules shows statTotal5 and statDone5 in the same first row.
        tap(tile(stats, ScoreBoardView.class, 15));          // transfer rules
        assertEquals("3 / 1", field(stats, "total1"));

        // Opened as a lobby and clicked with id 0, the board shows network statistics. Its first
        // best name is "Net", not "Ann".
        ScoreBoardView lobby = new ScoreBoardView(true);     // as a network lobby opens it
        MainActivity.statTotal4 = 4;
        MainActivity.statDone4 = 2;
        lobby.onClick(null, 0);
        assertEquals("Net", field(lobby, "name1"));
    }

    /**
     * Runs the web back end with an empty output directory and checks what it keeps. A sent
     * message is stored with " a2" after it, and the input field is cleared. A host that does not
     * answer shows toast 26 instead of 25.
     */
    @Test
    public void helpPanelSendsFeedback() throws Exception {
        java.io.File out = java.nio.file.Files.createTempDirectory("backend").toFile();
        Process backend = backend(out);
        try {
            start(2, 1, false, false);
            openMenu();
            tap(tile(board().menuOverlay, GameMenuLayout.class, 5));
            SlidePanel help = board().menuOverlay;
            TextInput text = all(help, TextInput.class).get(0);
            // "Hi!" is three characters, so this first tap sends nothing, and only "Nice game"
            // reaches feedback.txt.
            text.setValue("Hi!");                             // under five characters: not sent
            tap(tile(help, android.widget.LinearLayout.class, 32));
            text.setValue("Nice game");
            tap(tile(help, android.widget.LinearLayout.class, 32));
            waitFor(() -> ShadowToast.showedToast(Strings.get(25)), 10000);
            assertEquals("", text.getValue());
            String kept = new String(java.nio.file.Files.readAllBytes(new java.io.File(out, "feedback.txt").toPath()));
            assertEquals("Nice game a2\n", kept);

            DurakUiHelper.secondaryHost = "127.0.0.1:1";     // nothing answers there
            text.setValue("Hello again");
            tap(tile(help, android.widget.LinearLayout.class, 32));
            waitFor(() -> ShadowToast.showedToast(Strings.get(26)), 10000);
        } finally {
            backend.destroy();
        }
    }

    /**
     * In a computer game the second board button, for voice, shows toast 67 and opens no overlay.
     */
    @Test
    public void voiceButtonInAComputerGameOnlyTellsSo() {
        start(2, 1, false, false);
        tap(all(board(), ButtonView.class).get(1));
        assertTrue(ShadowToast.showedToast(Strings.get(67)));
        assertNull(board().gameOverlay);
    }

    /**
     * The first back press closes the open menu. The next one asks with a dialog titled
     * Strings.get(47). The negative button keeps the activity running and the positive one
     * finishes it.
     */
    @Test
    public void backClosesThePanelThenAsksToLeave() {
        start(2, 1, false, false);
        openMenu();
        activity.onBackPressed();
        idle(700);
        assertNull(board().menuOverlay);

        activity.onBackPressed();
        idle(300);
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Strings.get(47), org.robolectric.Shadows.shadowOf(ask).getTitle());
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle(300);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertTrue(activity.isFinishing());
    }

    /**
     * Pausing and stopping the activity writes the settings to the "MainActivity" preferences
     * under "G." keys. The boolean transfer rule is stored as the int 1.
     */
    @Test
    public void leavingSavesTheSettings() {
        org.robolectric.android.controller.ActivityController<MainActivity> app =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        DurakUiHelper.userName = "Ann";
        DurakUiHelper.computerLevel = 3;
        DurakUiHelper.transferRules = true;
        app.pause().stop();
        android.content.SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
        assertEquals("Ann", saved.getString("G.name", ""));
        assertEquals(3, saved.getInt("G.level", 0));
        assertEquals(1, saved.getInt("G.perevod", 0));
    }

    /**
     * Puts one 40x40 PNG in DCIM/Camera, so the photo picker lists two avatars and this picture.
     * The test then checks the rules link, gender, own photo, background and card-back pagers.
     */
    @Test
    public void menuRulesGenderPhotoAndPagers() throws Exception {
        java.io.File dcim = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dcim.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dcim, "me.png"))) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        start(2, 1, false, false);
        SlidePanel menu = openMenu();

        // With language 4 the rules open as an ACTION_VIEW intent whose host begins with "ru.".
        Strings.language = 4;
        tap(tile(menu, GameMenuLayout.class, 4));
        android.content.Intent rules = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, rules.getAction());
        assertTrue(rules.getData().getHost().startsWith("ru."));

        PhotoFieldView field = all(menu, PhotoFieldView.class).get(0);
        boolean male = DurakUiHelper.isMale;
        // Only children of exactly the ImageView class are tapped, not subclasses such as
        // BitmapView, and together the taps flip isMale.
        for (int i = 0; i < field.getChildCount(); i++)
            if (field.getChildAt(i).getClass() == android.widget.ImageView.class) tap(field.getChildAt(i));
        assertEquals(!male, DurakUiHelper.isMale);

        java.io.File foto = new java.io.File(activity.getFilesDir(), "foto.png");
        tap(all(field, PhotoPanelView.class).get(0));       // the frame opens the pictures
        waitFor(() -> all(field, BitmapView.class).size() == 3, 5000);  // two avatars and the picture
        // Choosing the camera picture writes foto.png to the files directory. Choosing an avatar
        // afterwards deletes it.
        tap(all(field, BitmapView.class).get(2));
        waitFor(foto::exists, 5000);
        tap(all(field, PhotoPanelView.class).get(0));
        waitFor(() -> all(field, BitmapView.class).size() == 3, 5000);
        tap(all(field, BitmapView.class).get(0));            // an avatar: no photo of one's own
        waitFor(() -> !foto.exists(), 5000);

        java.util.List<SnapScrollView> pagers = all(menu, SnapScrollView.class);
        SnapScrollView backgrounds = pagers.get(pagers.size() - 2);
        // Scrolling 2.2 page widths snaps the background pager to page 2. 1.2 widths on the
        // card-back pager snaps to page 1.
        backgrounds.scrollTo((int) (backgrounds.getWidth() * 2.2), 0);
        waitFor(() -> DurakUiHelper.backgroundType == 2, 5000);
        PagerLayout sets = (PagerLayout) pagers.get(pagers.size() - 1).getParent();
        pagers.get(pagers.size() - 1).scrollTo((int) (pagers.get(pagers.size() - 1).getWidth() * 1.2), 0);
        waitFor(() -> sets.currentPage == 1, 5000);
        // cardBackType is only checked after confirm, so the menu's confirm is what applies the
        // chosen card-back page.
        tap(tile(menu, GameMenuLayout.class, 3));
        assertEquals(1, DurakUiHelper.cardBackType);
    }

    /**
     * The first activity start shows a "Cookies" dialog, and its neutral button closes it. A
     * second start shows no new dialog: the latest dialog is still the same object.
     */
    @Test
    public void cookiesNoticeShowsOnlyOnTheFirstStart() {
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        android.app.AlertDialog notice = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cookies", org.robolectric.Shadows.shadowOf(notice).getTitle());
        notice.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(300);
        assertTrue(!notice.isShowing());
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(notice == org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }
}

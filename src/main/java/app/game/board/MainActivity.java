/*
 * Sets up the game's single screen and carries its settings across runs. onCreate shows a
 * placeholder board, loads saved settings into the shared static fields of DurakUiHelper and
 * Strings, asks for missing permissions, then starts a background thread. That thread sizes the
 * layout from the display, loads bitmaps, swaps in the playing table through showView on the main
 * thread, and then talks to the server for settings and a promo or ad. onStop writes the settings
 * back and puts Bluetooth back to the state recorded in onStart.
 */
package app.game.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.game.board.tiles.Strings;
import app.game.board.tiles.VoicePlayer;
import app.game.ai.AutoPlayTable;
import app.discovery.BluetoothPanel;
import app.discovery.GameConnection;
import app.crash.CrashReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Bluetooth state recorded in onStart; onStop uses it to turn Bluetooth back on, or to disable
     * it when it was off at start.
     */
    private static boolean bluetoothWasOn = false;

    /**
     * Eight pairs of counters, each a total and how many of those succeeded. syncPreferences loads
     * and saves them, and the init thread reports each pair to the server as a whole percentage.
     */
    public static int statTotal1, statDone1, statTotal2, statDone2, statTotal3, statDone3, statTotal4, statDone4;
    public static int statTotal5, statDone5, statTotal6, statDone6, statTotal7, statDone7, statTotal8, statDone8;

    /**
     * Runs on a plain background thread, so every view change it makes is posted to the main
     * looper. Every exception ends the thread quietly after logging.
     */
    private void startInitThread()
    {
        new Thread() {
            public void run() {

                try {
                    // Short pause after onCreate before the display is measured and bitmaps are
                    // loaded.
                    try{Thread.sleep(300);}catch(InterruptedException e){}

                    try{
                        Point size = new Point(0,0);
                        WindowManager wm = getWindow().getWindowManager();
                        Display d = wm.getDefaultDisplay();
                        d.getSize(size);
                        DurakUiHelper.density = getResources().getDisplayMetrics().density;
                        // On a 720x1280 display the smaller side is 720; both sides exceed 320, so
                        // the divisor is 25 and baseSize becomes 28. A display with a side of 320
                        // or less divides by 23.
                        DurakUiHelper.baseSize = Math.min(size.x, size.y) / ( ((size.x > 320) && (size.y > 320)) ? 25 : 23);
                        DurakUiHelper.marginLarge = Math.min(size.x, size.y) / 10;
                        // marginLarge is a tenth of the smaller side but never less than 35
                        // density-scaled pixels: 720 gives 72, which stays because 2.0 density
                        // gives a floor of 70.
                        if (DurakUiHelper.marginLarge < (DurakUiHelper.density*35)) DurakUiHelper.marginLarge = (int)(DurakUiHelper.density*35);
                        DurakUiHelper.screenWidth = size.x;
                        DurakUiHelper.screenHeight = size.y;

                        // Card width is the smaller screen side divided by 5.4 and truncated: 720
                        // / 5.4 = 133.3, giving 133.
                        DurakUiHelper.cardWidth = (int)(((double)(Math.min(DurakUiHelper.screenWidth, DurakUiHelper.screenHeight))) / 5.4d);
                        // Height keeps a 125:197 width-to-height ratio in integer math: 133 * 197
                        // / 125 = 209.
                        DurakUiHelper.cardHeight = (DurakUiHelper.cardWidth * 197) / 125;
                        // Half the difference between card height and width: (209 - 133) / 2 = 38.
                        // The avatar below is 70% of the width, so 93.
                        DurakUiHelper.reserveSlot = (DurakUiHelper.cardHeight - DurakUiHelper.cardWidth) / 2;
                        DurakUiHelper.avatarSize = (int)(((double)DurakUiHelper.cardWidth)*0.7d);

                        // A failure to start crash reporting is swallowed so that startup goes on.
                        try {
                            CrashReporter.init(MainActivity.this);
                        } catch (Throwable ignored) {}

                        // If any bitmap fails, the failure is logged, message 38 is shown and the
                        // thread stops, so the table is never shown and the server is never
                        // contacted.
                        boolean bitmapsOk = DurakUiHelper.loadAllBitmaps(MainActivity.this);

                        if (bitmapsOk == false) {
                            DurakUiHelper.sendLogAsync("__img", "", "");
                            DurakUiHelper.showMessageById(38, 1);
                            return;
                        }

                        // Views may only be changed on the main thread. showView then waits
                        // further before the table replaces the placeholder board.
                        new Handler(MainActivity.this.getMainLooper()).post(new Runnable() {
                            public void run() {
                                try {
                                    showView(new AutoPlayTable(MainActivity.this), DurakUiHelper.buildSessionKey());
                                    VoicePlayer.playHello();
                                } catch (Throwable t) {
                                    DurakUiHelper.logException("", t);
                                }
                            }
                        });

                        // Without a network the table stays usable and the thread simply ends
                        // before any server exchange.
                        if (!DurakUiHelper.isNetworkAvailable()) return;

                        // stored statistics are sent as percentages; the reply carries server settings
                        String dh_server = DurakUiHelper.httpGet("log.aspx?a0=log&a1=a1&a2=" + DurakUiHelper.userName + "^" + ((statTotal1 > 20) ? "" + (statDone1 * 100 / statTotal1) : "0") + "^" + ((statTotal2 > 20) ? "" + (statDone2 * 100 / statTotal2) : "0") + "^" + ((statTotal3 > 20) ? "" + (statDone3 * 100 / statTotal3) : "0") + "^" + ((statTotal4 > 20) ? "" + (statDone4 * 100 / statTotal4) : "0") + "^" + ((statTotal5 > 20) ? "" + (statDone5 * 100 / statTotal5) : "0") + "^" + ((statTotal6 > 20) ? "" + (statDone6 * 100 / statTotal6) : "0") + "^" + ((statTotal7 > 20) ? "" + (statDone7 * 100 / statTotal7) : "0") + "^" + ((statTotal8 > 20) ? "" + (statDone8 * 100 / statTotal8) : "0") + "^");
                        // An empty reply ends the thread with no settings changed.
                        if (dh_server.length() == 0) return;

                        // The reply is pipe-separated, and Java's split drops trailing empty
                        // fields, so a reply ending in empty fields can come back with fewer than
                        // nine entries and be ignored.
                        String[] data = dh_server.split("\\|");
                        if (data.length < 9) return;

                        // The first field has to match before any field is applied; otherwise the
                        // whole reply is ignored.
                        if (data[0].compareTo("") != 0) return;
                        // Hosts are replaced only by fields long enough to hold a value: any text
                        // for the primary host, more than 7 characters for the secondary one.
                        if (data[1].length() > 0) DurakUiHelper.primaryHost = data[1];
                        if (data[2].length() > 7) DurakUiHelper.secondaryHost = data[2];
                        // An empty fifth field throws here. The outer catch logs it, and the
                        // remaining fields are not applied.
                        DurakUiHelper.upgradeOffered = (data[4].charAt(0) == '1');

                        String banner = ((data[5].length() > 0) ? data[5] : "");

                        // The ad ids are replaced only by values longer than 30 characters, so
                        // shorter fields leave the current ids in place.
                        if (data[7].length() > 30) DurakUiHelper.adAppId = data[7];
                        if (data[8].length() > 30) DurakUiHelper.adUnitId = data[8];

                        // The preferences come from the activity behind the current board. The
                        // sixth field is stored under "best" as received.
                        try {
                            Activity activity = ((Activity) DurakUiHelper.gameBoard.getContext());
                            SharedPreferences options = activity.getPreferences(MODE_PRIVATE);
                            SharedPreferences.Editor editor = options.edit();
                            editor.putInt("G.upgrade", (DurakUiHelper.upgradeOffered ? 1 : 0));
                            editor.putString("best", data[6]);
                            editor.apply();
                        } catch (Throwable t) {
                            DurakUiHelper.logDebug("", t.getMessage());
                        }

                        // A banner in the reply is handed to PromoManager, and in that case the
                        // pending-ad retry below is skipped.
                        if (banner.length() > 0) {
                            PromoManager.showPromo(banner);
                            return;
                        }

                        // Polls once a second for up to 10 seconds while the board's dealt flag
                        // stays set, then waits 2 seconds more before retrying the pending ad. The
                        // placeholder board has dealt set in onCreate.
                        int timeout = 10;
                        while (timeout-- > 0 && DurakUiHelper.gameBoard.dealt) {
                            try{Thread.sleep(1000);}catch(Throwable t){}
                        }
                        try{Thread.sleep(2000);}catch(Throwable t){}
                        PromoManager.retryPendingAd();

                    } catch (Throwable error) {
                        DurakUiHelper.logException("", error);
                    }
                } catch (Throwable tr) {
                    DurakUiHelper.logException("", tr);
                }
            }
        }.start();
    }

    /**
     * Asks in one batch for every permission the package declares that is not yet granted, using
     * request code 1. A permission whose check throws is left out, and nothing is requested when
     * all are granted.
     */
    private void requestMissingPermissions() {

        try {

            // GET_PERMISSIONS fills requestedPermissions from the manifest. It is null when the
            // package declares none, which the check below covers.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] declared = pi.requestedPermissions;

            List<String> toRequest = new ArrayList<>();
            if (declared != null) {
                for (String perm : declared) {
                    try {
                        if (ContextCompat.checkSelfPermission(getApplicationContext(),perm) != PackageManager.PERMISSION_GRANTED) {
                            toRequest.add(perm);
                        }
                    } catch (Throwable ignored) {}
                }
            }

            if (toRequest.size() > 0) {
                ActivityCompat.requestPermissions(this, toRequest.toArray(new String[toRequest.size()]), 1);
            }

        } catch (Throwable t) {
            DurakUiHelper.logDebug("", t.getMessage());
        }

    }

    /**
     * Maps the default locale's country code to a language number for Strings.language, and
     * returns 0 when no test matches or the lookup throws.
     */
    private int getCountryId()
    {
        try {

            String sCountry = Locale.getDefault().getCountry();

            if (sCountry.compareTo("") == 0) return 4;
            if (sCountry.compareTo("") == 0) return 1;
            if (sCountry.compareTo("") == 0) return 2;
            if (sCountry.compareTo("") == 0) return 3;

            if (sCountry.compareTo("") == 0) return 16;
            if (sCountry.compareTo("") == 0) return 17;
            // A country code of "EE" selects language 8.
            if (sCountry.compareTo("EE") == 0) return 8;
            if (sCountry.compareTo("") == 0) return 6;
            if (sCountry.compareTo("") == 0) return 5;
            if (sCountry.compareTo("") == 0) return 7;

            if (sCountry.compareTo("") == 0) return 9;
            if (sCountry.compareTo("") == 0) return 10;
            if (sCountry.compareTo("") == 0) return 11;
            if (sCountry.compareTo("") == 0) return 12;
            if (sCountry.compareTo("") == 0) return 13;
            if (sCountry.compareTo("") == 0) return 14;

            if (sCountry.compareTo("") == 0) return 15;
            if (sCountry.compareTo("") == 0) return 18;
            if (sCountry.compareTo("") == 0) return 19;
            if (sCountry.compareTo("") == 0) return 21;
            if (sCountry.compareTo("") == 0) return 23;
            if (sCountry.compareTo("") == 0) return 24;
            if (sCountry.compareTo("") == 0) return 25;
            if (sCountry.compareTo("") == 0) return 26;
            if (sCountry.compareTo("") == 0) return 27;

            if (sCountry.compareTo("") == 0) return 20;
            if (sCountry.compareTo("") == 0) return 20;

            if (sCountry.compareTo("") == 0) return 22;
            if (sCountry.compareTo("") == 0) return 22;

        } catch (Throwable t) {
            DurakUiHelper.logDebug("", t.getMessage());
        }
        return 0;
    }

    /**
     * With doSave true, copies the shared settings and counters into this activity's private
     * preferences. Otherwise it reads them back, clamps each one to its valid range and makes sure
     * a user id exists.
     */
    private void syncPreferences(boolean doSave)
    {
        try{
            SharedPreferences options = getPreferences(MODE_PRIVATE);

            // apply() writes in the background, which keeps onStop from blocking on disk.
            if (doSave) {

                SharedPreferences.Editor editor = options.edit();
                editor.putString("", DurakUiHelper.userId);
                editor.putString("G.name", DurakUiHelper.userName);
                editor.putString("", DurakUiHelper.primaryHost);
                editor.putString("G.server", DurakUiHelper.secondaryHost);
                editor.putInt("G.upgrade", (DurakUiHelper.upgradeOffered ? 1 : 0));
                editor.putInt("", Strings.language);
                editor.putInt("G.mode", DurakUiHelper.connectionMode);
                editor.putInt("G.layout", DurakUiHelper.tableLayout);
                editor.putInt("G.igrokov", DurakUiHelper.playerCount);
                editor.putInt("G.level", DurakUiHelper.computerLevel);
                editor.putInt("G.stol", DurakUiHelper.backgroundType);
                editor.putInt("G.cset", DurakUiHelper.cardBackType);
                editor.putInt("G.fast", DurakUiHelper.animationSpeed);
                editor.putInt("G.gender", DurakUiHelper.isMale ? 1 : 0);
                editor.putInt("G.sound", DurakUiHelper.isSoundOn ? 1 : 0);
                editor.putInt("G.perevod", DurakUiHelper.transferRules ? 1 : 0);
                editor.putInt("G.dvadva", DurakUiHelper.twoVsTwo ? 1 : 0);
                editor.putInt("", statTotal1);
                editor.putInt("", statDone1);
                editor.putInt("", statTotal2);
                editor.putInt("", statDone2);
                editor.putInt("", statTotal3);
                editor.putInt("", statDone3);
                editor.putInt("", statTotal4);
                editor.putInt("", statDone4);
                editor.putInt("", statTotal5);
                editor.putInt("", statDone5);
                editor.putInt("", statTotal6);
                editor.putInt("", statDone6);
                editor.putInt("", statTotal7);
                editor.putInt("", statDone7);
                editor.putInt("", statTotal8);
                editor.putInt("", statDone8);
                editor.apply();

            } else {

                // Each value keeps the same key and type it was saved with; a changed key silently
                // falls back to the default given here.
                DurakUiHelper.userId = options.getString("", "");
                DurakUiHelper.userName = options.getString("G.name", "");
                // The host fields fall back to their current values, so hosts set elsewhere
                // survive when nothing is stored.
                DurakUiHelper.primaryHost = options.getString("", DurakUiHelper.primaryHost);
                DurakUiHelper.secondaryHost = options.getString("G.server", DurakUiHelper.secondaryHost);
                DurakUiHelper.upgradeOffered = (options.getInt("G.upgrade", 0) > 0);

                Strings.language = options.getInt("", -1);
                // A missing or out-of-range language, that is outside 0 to 27, falls back to the
                // number chosen from the device locale.
                if ((Strings.language < 0) || (Strings.language > 27)) Strings.language = getCountryId();

                DurakUiHelper.connectionMode = options.getInt("G.mode", 0);
                if ((DurakUiHelper.connectionMode < 0) || (DurakUiHelper.connectionMode > 3)) DurakUiHelper.connectionMode = 0;

                DurakUiHelper.tableLayout = options.getInt("G.layout", 1);
                // The stored default is 1, but a value outside 0 or 1 resets to 0.
                if ((DurakUiHelper.tableLayout < 0) || (DurakUiHelper.tableLayout > 1)) DurakUiHelper.tableLayout = 0;

                DurakUiHelper.playerCount = options.getInt("G.igrokov", 4);
                if ((DurakUiHelper.playerCount < 2) || (DurakUiHelper.playerCount > 4)) DurakUiHelper.playerCount = 4;

                DurakUiHelper.computerLevel = options.getInt("G.level", 1);
                if ((DurakUiHelper.computerLevel < 1) || (DurakUiHelper.computerLevel > 3)) DurakUiHelper.computerLevel = 1;

                DurakUiHelper.backgroundType = options.getInt("G.stol", 1);
                if ((DurakUiHelper.backgroundType < 0) || (DurakUiHelper.backgroundType > 3)) DurakUiHelper.backgroundType = 1;

                DurakUiHelper.cardBackType = options.getInt("G.cset", 0);
                // Card back is kept within 0 to 2; 3 or more resets to 0.
                if ((DurakUiHelper.cardBackType < 0) || (DurakUiHelper.cardBackType >= 3)) DurakUiHelper.cardBackType = 0;

                DurakUiHelper.animationSpeed = options.getInt("G.fast", 1);
                if ((DurakUiHelper.animationSpeed < 1) || (DurakUiHelper.animationSpeed > 5)) DurakUiHelper.animationSpeed = 1;

                // Flags are stored as 1 or 0, and only an exact 1 counts as true.
                DurakUiHelper.isMale = (options.getInt("G.gender", 1) == 1);

                DurakUiHelper.isSoundOn = (options.getInt("G.sound", 1) == 1);

                DurakUiHelper.transferRules = (options.getInt("G.perevod", 0) == 1);

                DurakUiHelper.twoVsTwo = (options.getInt("G.dvadva", 0) == 1);

                statTotal1 = options.getInt("", 0);
                statDone1 = options.getInt("", 0);
                statTotal2 = options.getInt("", 0);
                statDone2 = options.getInt("", 0);
                statTotal3 = options.getInt("", 0);
                statDone3 = options.getInt("", 0);
                statTotal4 = options.getInt("", 0);
                statDone4 = options.getInt("", 0);
                statTotal5 = options.getInt("", 0);
                statDone5 = options.getInt("", 0);
                statTotal6 = options.getInt("", 0);
                statDone6 = options.getInt("", 0);
                statTotal7 = options.getInt("", 0);
                statDone7 = options.getInt("", 0);
                statTotal8 = options.getInt("", 0);
                statDone8 = options.getInt("", 0);

                // A stored id with an underscore after its first character is thrown away and a
                // new one is generated.
                if (DurakUiHelper.userId.indexOf("_") > 0) {
                    DurakUiHelper.userId = "";
                }

                // This needs DurakUiHelper.gameBoard to exist already, which is why onCreate
                // creates the board before loading preferences.
                if (DurakUiHelper.userId.length() == 0) {
                    final String ch = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
                    StringBuilder sb = new StringBuilder();
                    // Math.random() * 52 lies in [0, 52), so the index runs from 0 to 51 over the
                    // 52 letters. The new id is the package name followed by six random letters.
                    for (int i = 0; i < 6; i++) sb.append(ch.charAt((int) (Math.random() * 52.0d)));
                    DurakUiHelper.userId = DurakUiHelper.gameBoard.getContext().getPackageName() + sb.toString();
                }
            }

        } catch (Throwable t) {
            DurakUiHelper.logDebug("", t.getMessage());
        }
    }

    /**
     * Replaces the current board with newBoard in steps on the main thread. The old board's game
     * overlay slides out at once, its menu overlay after 300 ms, and after 600 ms the old board is
     * reset and removed and newBoard is shown with the given deal. A null newBoard does nothing.
     */
    public void showView(final BoardView newBoard, final String deal)
    {
        if (newBoard == null) return;

        // The overlay slides run only when a board is already present; the swap below runs either
        // way.
        if (DurakUiHelper.gameBoard != null) {

            new Handler(getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        if (DurakUiHelper.gameBoard.gameOverlay != null) {
                            DurakUiHelper.gameBoard.gameOverlay.slide(false);
                        }
                    } catch (Throwable t) {
                        DurakUiHelper.logDebug("", t.getMessage());
                    }
                }
            });

            new Handler(getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (DurakUiHelper.gameBoard.menuOverlay != null) {
                            DurakUiHelper.gameBoard.menuOverlay.slide(false);
                        }
                    } catch (Throwable t) {
                        DurakUiHelper.logDebug("", t.getMessage());
                    }
                }
            },300);

        }

        new Handler(getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try {
                    if (DurakUiHelper.gameBoard != null) {

                        DurakUiHelper.gameBoard.reset();

                        ViewParent parent = DurakUiHelper.gameBoard.getParent();
                        // The old board is dropped only if it is still attached to a parent,
                        // though the assignment below replaces it in any case.
                        if (parent != null) {
                            ((ViewGroup) parent).removeView(DurakUiHelper.gameBoard);
                            DurakUiHelper.gameBoard = null;
                        }
                    }

                    // The static reference is updated before loadDeal, so code reached from
                    // loadDeal already sees the new board.
                    DurakUiHelper.gameBoard = newBoard;
                    setContentView(newBoard);
                    DurakUiHelper.gameBoard.loadDeal(deal);

                } catch (Throwable t) {
                    DurakUiHelper.logDebug("", t.getMessage());
                }
            }
        },600);

    }

    /**
     * Only one fixed pair of request and result codes is handled: it re-enables the controls and
     * the panel of the game overlay, which is cast to BluetoothPanel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {
            if ((requestCode == 160760) && (resultCode == 600)) {

                if (DurakUiHelper.gameBoard != null) {
                    if (DurakUiHelper.gameBoard.gameOverlay != null) {
                        ((BluetoothPanel) DurakUiHelper.gameBoard.gameOverlay).setControlsEnabled(true);
                        ((BluetoothPanel) DurakUiHelper.gameBoard.gameOverlay).setPanelEnabled(true);
                    }
                }
            }
        } catch (Exception error) {
            // A null pointer, such as a board or overlay torn down meanwhile, is ignored without
            // logging. A failed cast is logged like any other exception.
            if (error instanceof NullPointerException) return;
            DurakUiHelper.logDebug("", error.getMessage());
        } catch (Error error) {
            DurakUiHelper.logDebug("", error.getMessage());
        }
    }

    /**
     * Back asks for confirmation before the activity finishes. The negative button has no
     * listener, so it only closes the dialog.
     */
    @Override
    public void onBackPressed()
    {
        // While the board reports an overlay showing, back is ignored here.
        if ((DurakUiHelper.gameBoard != null) && (DurakUiHelper.gameBoard.isOverlayShowing())) return;

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // The board is locked before the goodbye sound and finish, as the activity
                    // shuts down.
                    DurakUiHelper.gameBoard.locked = true;
                    VoicePlayer.playGoodbye();
                    MainActivity.super.onBackPressed();
                    finish();
                } catch (Throwable t) {
                    DurakUiHelper.logDebug("", t.getMessage());
                }
            }
        };

        // The icon depends on the build type; the title and button texts come from Strings in the
        // current language.
        new AlertDialog.Builder(this)
                .setIcon((DurakUiHelper.getBuildType() == 1) ? R.drawable.ico_chi : R.drawable.ico_pik)
                .setTitle(Strings.get(47))
                .setNegativeButton(Strings.get(23), null)
                .setPositiveButton(Strings.get(22), l)
                .create().show();
    }

    /**
     * Order matters: the placeholder board must exist before syncPreferences reads its context,
     * and the init thread starts only after settings are loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            DurakUiHelper.gameBoard = new BoardView(this, 0, 0);
            // Setting dealt on the placeholder is what the init thread's wait loop polls on.
            DurakUiHelper.gameBoard.dealt = true;
            setContentView(DurakUiHelper.gameBoard);
            syncPreferences(false);
            requestMissingPermissions();
            startInitThread();
        } catch (Throwable t) {
            DurakUiHelper.logException("", t);
        }
    }

    /**
     * Resets the board and closes every game socket before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        try {
            DurakUiHelper.gameBoard.reset();
            GameConnection.closeAllSockets();
            System.runFinalization();
            super.onDestroy();
        } catch (final Throwable t) {
            DurakUiHelper.logDebug("", t.getMessage());
        }
    }

    /**
     * Shows the notice about device identifiers on first run and records whether Bluetooth is on.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();

            final SharedPreferences prefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
            // The flag is cleared only when Close is pressed, so a notice dismissed any other way
            // shows again on the next start.
            if (prefs.getBoolean("isFirstRun", true)) {
                new AlertDialog.Builder(this)
                        .setTitle("Cookies")
                        .setMessage("We use device identifiers to personalise content and ads, to " +
                                "provide social media features and to analyse our traffic. We also " +
                                "share such identifiers and other information from your device with " +
                                "our social media, advertising and analytics partners.")
                        .setNeutralButton("Close",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            prefs.edit().putBoolean("isFirstRun", false).apply();
                                        } catch (final Throwable t) {
                                            DurakUiHelper.logDebug("", t.getMessage());
                                        }
                                    }
                                })
                        .show();
            }

            // A device without a Bluetooth adapter leaves the flag as it was.
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (ba != null) bluetoothWasOn = ba.isEnabled();

            DurakUiHelper.variantCode = 4;

        } catch (final Throwable t) {
            DurakUiHelper.logDebug("", t.getMessage());
        }
    }

    /**
     * Settings are saved first, so they persist even if the later cleanup throws.
     */
    @Override
    protected void onStop()
    {
        try {
            syncPreferences(true);

            // The game overlay is hidden, detached and cleared, so no overlay remains attached
            // once the activity is stopped.
            if (DurakUiHelper.gameBoard.gameOverlay != null) {
                DurakUiHelper.gameBoard.gameOverlay.onHide();
                DurakUiHelper.gameBoard.removeView(DurakUiHelper.gameBoard.gameOverlay);
                DurakUiHelper.gameBoard.gameOverlay = null;
            }

            // Bluetooth is turned back on only if it was on at start and is now off.
            if (bluetoothWasOn) {
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter != null) {
                    if (!defaultAdapter.isEnabled()) defaultAdapter.enable();
                }
            } else BluetoothPanel.disableBluetooth();

            super.onStop();
        } catch(final Throwable t) {
            DurakUiHelper.logDebug("", t.getMessage());
        }

    }

}

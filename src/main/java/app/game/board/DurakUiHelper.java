/*
 * Holds the board's shared static state (screen and card sizes, seat layouts, table and deck
 * piles, turn roles, session settings and loaded bitmaps) plus static helpers that the rest of the
 * game reads and writes directly. View builders create a widget with gameBoard's context, attach
 * it to an optional parent, size and place it, and return it, or null after logging a failure.
 * Play helpers read tablePile, where an even slot holds an attack and the next odd slot the card
 * covering it. loadAllBitmaps decodes resources scaled to the size fields, so those must be set
 * first. Logging sends each report as an HTTP GET on its own thread through httpGet, so gameBoard
 * must be assigned before nearly any helper works.
 */
package app.game.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.game.board.tiles.AnimatedCursorView;
import app.game.board.tiles.BitmapView;
import app.game.board.tiles.DeviceListView;
import app.game.board.tiles.GameMenuLayout;
import app.game.board.tiles.InfoTile;
import app.game.board.tiles.LabeledImage;
import app.game.board.tiles.PagerLayout;
import app.game.board.tiles.SnapScrollView;
import app.game.board.tiles.Strings;
import app.game.board.tiles.StepperView;
import app.game.board.tiles.TextInput;
import app.game.ai.DiscardAnalyzer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

/*
    durak++ board u-i helper class
*/
public final class DurakUiHelper {
    // base
    public static int screenWidth, screenHeight;
    public static int marginLarge, marginSmall;
    public static int paddingSmall, paddingLarge, cornerRadius;
    /**
     * cardWidth and cardHeight bound the card-back decode in loadCardBack, so they must be set
     * before loadAllBitmaps runs.
     */
    public static int cardWidth, cardHeight, reserveSlot;
    /**
     * avatarSize bounds both avatar decodes in loadAllBitmaps.
     */
    public static int avatarSize;
    public static int sortOrder;
    /**
     * The turn roles are seat numbers 1 to 4, written only through the range-checked setters
     * below, and trumpSuit is kept in 0 to 3; each reads as 0 until its setter first succeeds.
     */
    private static int roundOpener, attacker, defender, trumpSuit, localSeat;
    public static Bitmap maleAvatar, femaleAvatar;
    /**
     * loadBackground replaces this after recycling the previous bitmap, so a reference taken
     * earlier must not be drawn again.
     */
    public static Bitmap backgroundBitmap = null;
    /**
     * Eight frame pieces for drawTableBorder; their decodes are not checked, so any may stay null,
     * and drawing skips null pieces.
     */
    private static Bitmap tableTopLeft, tableTopMid, tableTopRight, tableMidLeft, tableMidRight;
    private static Bitmap tableBottomLeft, tableBottomMid, tableBottomRight;
    /**
     * Both sound paths sit at the root of external storage and are fixed when the class loads.
     */
    public static final String introSoundPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/auin.mp3";
    public static final String outroSoundPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/auou.mp3";
    // game
    public static final PieceView[] cards = new PieceView[36];
    /**
     * Slots 0 to 3 hold icons decoded at 80 percent of baseSize; slot 4 holds the card back chosen
     * by cardBackType.
     */
    final static Bitmap[] iconBitmaps = new Bitmap[5];
    public final static SlotBoard deckPile = new SlotBoard();
    /**
     * tablePile pairs its slots: an attack in an even slot and the card covering it in the
     * following odd slot.
     */
    public final static SlotBoard tablePile = new SlotBoard();
    /**
     * The four seat layouts are built with seat numbers 1 to 4 and are reached by number through
     * getSeat and isSeatMale.
     */
    public final static ArcLayout seatOne = new ArcLayout(1);
    public final static ArcLayout seatTwo = new ArcLayout(2);
    public final static ArcLayout seatThree = new ArcLayout(3);
    public final static ArcLayout seatFour = new ArcLayout(4);
    public static int animationSpeed = 1;
    // session
    public static String primaryHost = "primary.example";
    public static String secondaryHost = "secondary.example";
    /**
     * userId is appended to every httpGet URL as it is, without URL encoding.
     */
    public static String userId = "";
    public static String userName = "", adAppId = "", adUnitId = "";
    public static float iconScale = 0;
    public static boolean upgradeOffered = false;
    public static boolean isMale = true;
    public static boolean isSoundOn = true;
    /**
     * transferRules is the first field of the session key and picks the rules label "per" or "cla"
     * in log headers.
     */
    public static boolean transferRules = false;
    /**
     * twoVsTwo is the second field of the session key.
     */
    public static boolean twoVsTwo = false;
    /**
     * Text sizes are set in dp as baseSize / density, so text renders baseSize pixels high on any
     * screen; loadAllBitmaps also bounds its icons by baseSize.
     */
    public static int baseSize = 0;
    /**
     * buildPrefix maps connectionMode 0 to 3 onto the letters A, B, O and W.
     */
    public static int connectionMode = 0;
    public static int tableLayout = 0;
    /**
     * backgroundType 1 to 3 selects a background drawable; any other value leaves no background
     * bitmap.
     */
    public static int backgroundType = 1;
    /**
     * cardBackType 1 and 2 select alternate backs; any other value uses the default back.
     */
    public static int cardBackType = 0;
    public static int computerLevel = 1;
    public static int playerCount = 4;
    /**
     * variantCode goes into the session key; a one-digit value keeps the key at the 78 characters
     * that buildSessionKey checks for.
     */
    public static int variantCode = 4;
    public static int retryCount = 0;
    // objects
    public static BoardView gameBoard = null;
    public static DiscardAnalyzer strategy = null;
    /**
     * Incremented by each httpGet and sent as the ind parameter, so requests from this process
     * carry rising numbers.
     */
    private static int requestIndex = 0;
    /**
     * Unlike the role seats, lastTaker may also be 0.
     */
    private static int lastTaker = 0;
    /**
     * density is the display scale factor, used for dp conversions and for the border inset in
     * drawTableBorder.
     */
    public static float density;
    // cache
    public static Object cacheRef1 = null, cacheRef2 = null, cacheRef3 = null, cacheRef4 = null;
    // callback interfaces
    public interface IntCallback {
        void snapToPage(int result);
    }
    public interface VoidCallback {
        void resetState();
    }
    public interface ViewIndexCallback {
        void onClick(View view, int index);
    }
    /**
     * Creates an InfoTile bound to listener at the given position and size. Like every builder
     * here, it adds the view only when parent is non-null and returns null if anything throws, so
     * callers must check the result.
     */
    public static InfoTile addButton(ViewGroup parent, View listener, float x, float y,
                                     float width, float height, int index, int style) {
        InfoTile button = null;
        try {
            button = new InfoTile(gameBoard.getContext(), listener, x, y, width, height, index, style);
            if (parent != null) parent.addView(button);
        } catch (Throwable error) {
            logDebug("g_MBt", error.getMessage());
        }
        return button;
    }
    /**
     * Width comes from weight: a negative value gives wrap-content (-2), a positive one is
     * truncated to pixels, and zero gives zero width; e.g. 12.7 gives 12 px. The spacer is
     * vertical and wraps its content in height.
     */
    public static void addSpacer(ViewGroup parent, float weight) {
        try {
            LinearLayout spacer = new LinearLayout(gameBoard.getContext());
            if (parent != null) parent.addView(spacer);
            int w = weight < 0.0f ? -2 : weight > 0.0f ? (int) weight : 0;
            spacer.setLayoutParams(new LinearLayout.LayoutParams(w, -2));
            spacer.setOrientation(1);
        } catch (Throwable error) {
            logDebug("g_MCo", error.getMessage());
        }
    }
    /**
     * The panel is pinned at the origin and sized with LinearLayout params, so its parent should
     * be a LinearLayout for the size to take effect.
     */
    public static GameMenuLayout addPanel(ViewGroup parent, float width, float height, int flags) {
        GameMenuLayout card = null;
        try {
            card = new GameMenuLayout(width, flags);
            if (parent != null) parent.addView(card);
            card.setX(0.0f);
            card.setY(0.0f);
            card.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
        } catch (Throwable error) {
            logDebug("g_MCl", error.getMessage());
        }
        return card;
    }
    /**
     * isAbsolute picks RelativeLayout params for placement inside a RelativeLayout, otherwise
     * LinearLayout params; the choice should match the parent's type.
     */
    public static TextInput addBoldText(ViewGroup parent, float x, float y, float width, float height, boolean isAbsolute) {
        TextInput text = null;
        try {
            text = new TextInput();
            if (parent != null) parent.addView(text);
            text.setX(x);
            text.setY(y);
            text.setLayoutParams(isAbsolute
                    ? new RelativeLayout.LayoutParams((int) width, (int) height)
                    : new LinearLayout.LayoutParams((int) width, (int) height));
            text.setTypeface(Typeface.DEFAULT_BOLD);
            // Unit 1 is dip, so e.g. baseSize 48 at density 2 gives 24 dp, which renders as 48
            // pixels.
            text.setTextSize(1, (float) baseSize / density);
            text.setTextColor(-8016);
            // Padding is 10 dp on the left and 6 dp on the right, converted to pixels through
            // density.
            text.setPadding((int) (10.0f * density), 0, (int) (6.0f * density), 0);
        } catch (Throwable error) {
            logDebug("g_MEt", error.getMessage());
        }
        return text;
    }
    /**
     * A positive resourceId takes precedence over bitmap; with neither, the view stays empty. The
     * position is truncated to whole pixels before being applied.
     */
    public static BitmapView addImageView(ViewGroup parent, float x, float y, float width, float height, int resourceId, Bitmap bitmap, boolean isAbsolute) {
        BitmapView image = null;
        try {
            image = new BitmapView(width, height);
            if (parent != null) parent.addView(image);
            image.setLayoutParams(isAbsolute
                    ? new RelativeLayout.LayoutParams((int) width, (int) height)
                    : new LinearLayout.LayoutParams((int) width, (int) height));
            image.setX((int) x);
            image.setY((int) y);
            if (resourceId > 0) image.setBitmapResource(resourceId);
            else if (bitmap != null) image.setBitmap(bitmap);
        } catch (Throwable error) {
            logDebug("g_MIv", error.getMessage());
        }
        return image;
    }
    public static TextView addTextView(ViewGroup parent, float x, float y, float width, float height, String value, int lines, boolean isAbsolute) {
        TextView text = null;
        try {
            text = new TextView(gameBoard.getContext());
            if (parent != null) parent.addView(text);
            text.setX(x);
            text.setY(y);
            // In LinearLayout mode a height of zero or less becomes wrap-content (-2);
            // RelativeLayout mode uses the height as given.
            text.setLayoutParams(isAbsolute
                    ? new RelativeLayout.LayoutParams((int) width, (int) height)
                    : new LinearLayout.LayoutParams((int) width, height > 0.0f ? (int) height : -2));
            text.setText(value);
            text.setTextColor(-8016);
            text.setTypeface(Typeface.DEFAULT);
            text.setTextSize(1, (float) baseSize / density);
            if (lines > 0) {
                if (lines > 1) text.setLines(lines);
                else text.setSingleLine();
            }
        } catch (Throwable error) {
            logDebug("g_MLb", error.getMessage());
        }
        return text;
    }
    public static LinearLayout addHorizontalLayout(ViewGroup parent, float height) {
        LinearLayout row = null;
        try {
            row = new LinearLayout(gameBoard.getContext());
            if (parent != null) parent.addView(row);
            // Height maps the way addSpacer maps width: a negative value gives -2 (wrap-content),
            // a positive one is truncated, and zero gives 0; e.g. -1 gives -2 and 30.5 gives 30.
            // Width always wraps content.
            int h = -2 * (height < 0.0f ? 1 : 0) + (height > 0.0f ? (int) height : 0);
            row.setLayoutParams(new LinearLayout.LayoutParams(-2, h));
            row.setOrientation(0);
        } catch (Throwable error) {
            logDebug("g_MLi", error.getMessage());
        }
        return row;
    }
    /**
     * Wraps child in a DeviceListView of the given size and places it absolutely, so parent should
     * be a RelativeLayout.
     */
    public static DeviceListView addViewWrapper(ViewGroup parent, View child, float x, float y, float width, float height) {
        DeviceListView wrapper = null;
        try {
            wrapper = new DeviceListView(child, width, height);
            if (parent != null) parent.addView(wrapper);
            wrapper.setX(x);
            wrapper.setY(y);
            wrapper.setLayoutParams(new RelativeLayout.LayoutParams((int) width, (int) height));
        } catch (Throwable error) {
            logDebug("g_MLi", error.getMessage());
        }
        return wrapper;
    }
    /**
     * Position and size go to the AnimatedCursorView constructor; this method only attaches the
     * view.
     */
    public static AnimatedCursorView addPromptView(ViewGroup parent, float x, float y, float width, float height) {
        AnimatedCursorView prompt = null;
        try {
            prompt = new AnimatedCursorView(x, y, width, height);
            if (parent != null) parent.addView(prompt);
        } catch (Throwable error) {
            logDebug("g_MPr", error.getMessage());
        }
        return prompt;
    }
    /**
     * The container gets a fixed size, with params matching a RelativeLayout or LinearLayout
     * parent according to isAbsolute.
     */
    public static RelativeLayout addRelativeLayout(ViewGroup parent, float width, float height, boolean isAbsolute) {
        RelativeLayout container = null;
        try {
            container = new RelativeLayout(gameBoard.getContext());
            if (parent != null) parent.addView(container);
            container.setLayoutParams(isAbsolute
                    ? new RelativeLayout.LayoutParams((int) width, (int) height)
                    : new LinearLayout.LayoutParams((int) width, (int) height));
        } catch (Throwable error) {
            logDebug("g_MRl", error.getMessage());
        }
        return container;
    }
    /**
     * A vertical container gets a fixed width and wraps its height; a horizontal one gets a fixed
     * height and wraps its width. FrameLayout params fit a parent that derives from FrameLayout,
     * such as a ScrollView.
     */
    public static LinearLayout addLinearLayout(ViewGroup parent, float size, boolean isVertical) {
        LinearLayout container = null;
        try {
            container = new LinearLayout(gameBoard.getContext());
            if (parent != null) parent.addView(container);
            container.setX(0.0f);
            container.setY(0.0f);
            container.setOrientation(isVertical ? 1 : 0);
            container.setLayoutParams(isVertical
                    ? new FrameLayout.LayoutParams((int) size, -2)
                    : new FrameLayout.LayoutParams(-2, (int) size));
        } catch (Throwable error) {
            logDebug("g_MSc", error.getMessage());
        }
        return container;
    }
    /**
     * child is handed to the SnapScrollView constructor; fill-viewport stretches that content to
     * at least the scroll view's height.
     */
    public static SnapScrollView addScrollContainer(ViewGroup parent, View child, float x, float y, float width, float height) {
        SnapScrollView scroll = null;
        try {
            scroll = new SnapScrollView(child);
            if (parent != null) parent.addView(scroll);
            scroll.setX(x);
            scroll.setY(y);
            scroll.setLayoutParams(new RelativeLayout.LayoutParams((int) width, (int) height));
            scroll.setFillViewport(true);
            scroll.setSmoothScrollingEnabled(true);
        } catch (Throwable error) {
            logDebug("g_MSh", error.getMessage());
        }
        return scroll;
    }
    /**
     * A plain ScrollView with the same fill and smooth-scroll settings as addScrollContainer, but
     * created empty.
     */
    public static ScrollView addScrollView(ViewGroup parent, float x, float y, float width, float height) {
        ScrollView scroll = null;
        try {
            scroll = new ScrollView(gameBoard.getContext());
            if (parent != null) parent.addView(scroll);
            scroll.setFillViewport(true);
            scroll.setSmoothScrollingEnabled(true);
            scroll.setX(x);
            scroll.setY(y);
            scroll.setLayoutParams(new RelativeLayout.LayoutParams((int) width, (int) height));
        } catch (Throwable error) {
            logDebug("g_MSv", error.getMessage());
        }
        return scroll;
    }
    /**
     * The pager always sits at y 0; only its x offset varies.
     */
    public static PagerLayout addPager(ViewGroup parent, float x, float width, float height, int mode) {
        PagerLayout pager = null;
        try {
            pager = new PagerLayout(width, height, mode);
            if (parent != null) parent.addView(pager);
            pager.setX(x);
            pager.setY(0.0f);
            pager.setLayoutParams(new RelativeLayout.LayoutParams((int) width, (int) height));
        } catch (Throwable error) {
            logDebug("g_MSe", error.getMessage());
        }
        return pager;
    }
    /**
     * range and target go to the StepperView constructor; this method only places and sizes the
     * view.
     */
    public static StepperView addSlider(ViewGroup parent, View target, float x, float y, float width, float height, int range) {
        StepperView slider = null;
        try {
            slider = new StepperView(target, width, range);
            if (parent != null) parent.addView(slider);
            slider.setX(x);
            slider.setY(y);
            slider.setLayoutParams(new RelativeLayout.LayoutParams((int) width, (int) height));
        } catch (Throwable error) {
            logDebug("g_MSp", error.getMessage());
        }
        return slider;
    }
    /**
     * Looks up the text for id in Strings and shows it through showToast.
     */
    public static void showMessageById(int id, int length) {
        showToast(Strings.get(id), length);
    }
    /**
     * Posts to the main looper so workers can call it; the Toast is built inside the runnable on
     * the UI thread. length > 0 maps to Toast.LENGTH_LONG (1), anything else to LENGTH_SHORT (0).
     * gameBoard must be set, because the Handler is created outside any try.
     */
    public static void showToast(final String message, final int length) {
        Handler handler = new Handler(gameBoard.getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(gameBoard.getContext(), message, length > 0 ? 1 : 0).show();
                } catch (Throwable error) {
                    logException("g_Ms", error);
                }
            }
        });
    }
    /**
     * Joins a label chosen by getBuildType with the letter for connectionMode, e.g. mode 3 appends
     * "W"; sendLogAsync puts the result in each log header. A failure returns whatever was built
     * up to that point.
     */
    private static String buildPrefix() {
        String out = "";
        try {
            switch (getBuildType()) {
                case 0: out = "Дурак.net, "; break;
                case 1: out = "Durak++, "; break;
                default: out = "def, "; break;
            }
            switch (connectionMode) {
                case 0: out += "A"; break;
                case 1: out += "B"; break;
                case 2: out += "O"; break;
                case 3: out += "W"; break;
                default: out += "default"; break;
            }
        } catch (Throwable error) {
            logException("g_Gsn", error);
        }
        return out;
    }
    /**
     * Accepts seats 1 to 4 and reports whether it did; an out-of-range value leaves defender
     * unchanged.
     */
    static boolean setDefender(int value) {
        if (value > 0 && value < 5) { defender = value; return true; }
        return false;
    }
    /**
     * The old background is recycled before the new one is chosen, so it is gone even if the
     * decode then fails. A backgroundType outside 1 to 3 returns true with no background, which
     * lets loadAllBitmaps go on. Both bounds are the longer screen side, so a sampled image stays
     * above that size in each direction.
     */
    public static boolean loadBackground(Resources res) {
        try {
            if (backgroundBitmap != null) { backgroundBitmap.recycle(); backgroundBitmap = null; }
            int id;
            switch (backgroundType) {
                case 1: id = R.drawable.bg1; break;
                case 2: id = R.drawable.bg2; break;
                case 3: id = R.drawable.bg3; break;
                default: return true;
            }
            backgroundBitmap = loadScaledResource(res, id,
                    Math.max(screenWidth, screenHeight),
                    Math.max(screenWidth, screenHeight));
            return backgroundBitmap != null;
        } catch (Throwable error) {
            return false;
        }
    }
    /**
     * Null resources leave the current back in place. Otherwise the old back is recycled first,
     * and a failed decode leaves slot 4 null, which loadAllBitmaps treats as failure.
     */
    public static void loadCardBack(Resources res) {
        if (res == null) return;
        try {
            if (iconBitmaps[4] != null) { iconBitmaps[4].recycle(); iconBitmaps[4] = null; }
            switch (cardBackType) {
                case 1: iconBitmaps[4] = loadScaledResource(res, R.drawable.b36, cardWidth, cardHeight); break;
                case 2: iconBitmaps[4] = loadScaledResource(res, R.drawable.c36, cardWidth, cardHeight); break;
                default: iconBitmaps[4] = loadScaledResource(res, R.drawable.a36, cardWidth, cardHeight); break;
            }
        } catch (Throwable error) {
            logException("g_SCB", error);
        }
    }
    /**
     * Accepts seats 1 to 4; an out-of-range value leaves roundOpener unchanged and returns false.
     */
    static boolean setRoundOpener(int value) {
        if (value > 0 && value < 5) { roundOpener = value; return true; }
        return false;
    }
    /**
     * Empty data marks the seat out of play and does nothing more. Otherwise a first character of
     * '1' marks a male player, and the rest becomes the label of a LabeledImage added to board.
     * Seats outside 1 to 4 are ignored, and null data throws inside the try and is logged. Calling
     * it twice for a seat adds a second view and replaces the field's reference.
     */
    public static void attachPlayerView(BoardView board, int seat, String data) {
        try {
            switch (seat) {
                case 1:
                    if (data.length() > 0) {
                        seatOne.inPlay = true;
                        seatOne.male = data.charAt(0) == '1';
                        board.pileView1 = new LabeledImage(data.substring(1));
                        board.addView(board.pileView1);
                    } else {
                        seatOne.inPlay = false;
                    }
                    break;
                case 2:
                    if (data.length() > 0) {
                        seatTwo.inPlay = true;
                        seatTwo.male = data.charAt(0) == '1';
                        board.pileView2 = new LabeledImage(data.substring(1));
                        board.addView(board.pileView2);
                    } else {
                        seatTwo.inPlay = false;
                    }
                    break;
                case 3:
                    if (data.length() > 0) {
                        seatThree.inPlay = true;
                        seatThree.male = data.charAt(0) == '1';
                        board.pileView3 = new LabeledImage(data.substring(1));
                        board.addView(board.pileView3);
                    } else {
                        seatThree.inPlay = false;
                    }
                    break;
                case 4:
                    if (data.length() > 0) {
                        seatFour.inPlay = true;
                        seatFour.male = data.charAt(0) == '1';
                        board.pileView4 = new LabeledImage(data.substring(1));
                        board.addView(board.pileView4);
                    } else {
                        seatFour.inPlay = false;
                    }
                    break;
            }
        } catch (Throwable error) {
            logException("g_SH", error);
        }
    }
    /**
     * Accepts seats 1 to 4; an out-of-range value leaves attacker unchanged and returns false.
     */
    public static boolean setAttacker(int value) {
        if (value > 0 && value < 5) { attacker = value; return true; }
        return false;
    }
    /**
     * Each decode is bounded by the size fields, so those must be set before this runs. It returns
     * false at the first required bitmap that fails and leaves the earlier ones loaded; the eight
     * frame pieces are decoded at full size and not checked. Last, it builds all 36 PieceViews and
     * has each load its own bitmap.
     */
    static boolean loadAllBitmaps(Context context) {
        try {
            Resources res = context.getResources();
            if (res == null) return false;
            if (!loadBackground(res)) return false;

            // e.g. baseSize 40 bounds each icon at 32 by 32 pixels before the sample size is
            // chosen.
            iconBitmaps[0] = loadScaledResource(res, R.drawable.mast0,
                    (int)(baseSize * 0.8), (int)(baseSize * 0.8));
            if (iconBitmaps[0] == null) return false;

            iconBitmaps[1] = loadScaledResource(res, R.drawable.mast1,
                    (int)(baseSize * 0.8), (int)(baseSize * 0.8));
            if (iconBitmaps[1] == null) return false;

            iconBitmaps[2] = loadScaledResource(res, R.drawable.mast2,
                    (int)(baseSize * 0.8), (int)(baseSize * 0.8));
            if (iconBitmaps[2] == null) return false;

            iconBitmaps[3] = loadScaledResource(res, R.drawable.mast3,
                    (int)(baseSize * 0.8), (int)(baseSize * 0.8));
            if (iconBitmaps[3] == null) return false;

            loadCardBack(res);
            if (iconBitmaps[4] == null) return false;
            maleAvatar = loadScaledResource(res, R.drawable.foto_m, avatarSize, avatarSize);
            if (maleAvatar == null) return false;
            femaleAvatar = loadScaledResource(res, R.drawable.foto_w, avatarSize, avatarSize);
            if (femaleAvatar == null) return false;
            tableTopLeft = BitmapFactory.decodeResource(res, R.drawable.tv11);
            tableTopMid = BitmapFactory.decodeResource(res, R.drawable.tv12);
            tableTopRight = BitmapFactory.decodeResource(res, R.drawable.tv13);
            tableMidLeft = BitmapFactory.decodeResource(res, R.drawable.tv21);
            tableMidRight = BitmapFactory.decodeResource(res, R.drawable.tv23);
            tableBottomLeft = BitmapFactory.decodeResource(res, R.drawable.tv31);
            tableBottomMid = BitmapFactory.decodeResource(res, R.drawable.tv32);
            tableBottomRight = BitmapFactory.decodeResource(res, R.drawable.tv33);
            for (int i = 0; i < 36; i++) {
                cards[i] = new PieceView(context, i);
                if (cards[i] == null) return false;
                cards[i].loadBitmap(res);
            }
            return true;
        } catch (Throwable error) {
            return false;
        }
    }
    /**
     * Accepts seats 1 to 4; an out-of-range value leaves localSeat unchanged and returns false.
     */
    static boolean setLocalSeat(int value) {
        if (value > 0 && value < 5) { localSeat = value; return true; }
        return false;
    }
    /**
     * Sends an advert report at level "adv" through the same asynchronous path as the other logs.
     */
    public static void logAdvert(String type, String note) {
        sendLogAsync("adv", type, note);
    }
    /**
     * Accepts 0 as well as seats 1 to 4, and rejects anything else.
     */
    static boolean setLastTaker(int value) {
        if (value < 0 || value >= 5) return false;
        lastTaker = value;
        return true;
    }
    /**
     * False while the board is locked or slot 2, the second attack, is empty. Otherwise it checks
     * the attacks in slots 0, 2 and 4 and is true when one is uncovered while the next attack is
     * already down. E.g. attacks in 0 and 2 with slot 1 empty give true; slot 0 covered by 1, with
     * 2 uncovered and 4 empty, gives false.
     */
    public static boolean hasPendingPair() {
        try {
            if (gameBoard.locked) return false;
            if (tablePile.get(2) == null) return false;

            for (int i = 0; i <= 4; i += 2) {
                if (tablePile.get(i) == null) continue;
                if (tablePile.get(i + 1) != null) continue;
                if (tablePile.get(i + 2) == null) continue;
                return true;
            }
            return false;
        } catch (Throwable error) {
            logException("g_AP", error);
        }
        return false;
    }
    // True while no card on the table is covered (every card there is an attack, as after
    // transfers): then the defender's hand, up to six cards, is the whole throw-in limit.
    public static boolean allowsFullThrowIn() {
        // An empty table also returns true, since all six odd cover slots 1 to 11 are empty.
        for (int i = 1; i < 12; i += 2) {
            if (tablePile.get(i) != null) return false;
        }
        return true;
    }
    /**
     * Accepts 0 to 3; any other value leaves trumpSuit unchanged and returns false.
     */
    static boolean setTrumpSuit(int value) {
        if (value < 0 || value > 3) return false;
        trumpSuit = value;
        return true;
    }
    /**
     * Returns 1 when the package name matches a fixed pattern, and 0 otherwise or before a board
     * exists. String.matches treats the pattern as a regex over the whole name, so each dot
     * matches any character.
     */
    public static int getBuildType() {
        int type = 0;
        try {
            if (gameBoard != null) {
                String pkg = gameBoard.getContext().getPackageName();
                if (pkg.matches("que.gam.ch")) type = 1;
            }
        } catch (Throwable error) {
            logException("g_AV", error);
        }
        return type;
    }
    /**
     * Orders the numbers 0 to 35 at random without repeats by removing each pick from the list,
     * writes each as two digits, and puts the transfer flag, the two-vs-two flag and variantCode
     * in front, each followed by an underscore. The 36 pairs make 72 characters, so a one-digit
     * variantCode gives 78, e.g. "1_0_4_" plus 72 digits. Any other length, including the empty
     * result after a failure, is reported through logError.
     */
    public static String buildSessionKey() {
        String result = "";
        try {
            ArrayList<Integer> source = new ArrayList<>();
            int i = 35;
            while (i >= 0) {
                source.add(i--);
            }
            StringBuilder sb = new StringBuilder();
            SecureRandom random = new SecureRandom();
            // nextInt(chars) picks uniformly among the numbers still left, so every ordering of
            // the 36 is equally likely.
            for (int chars = 36; chars > 0; chars--) {
                int index = random.nextInt(chars);
                int value = source.get(index);
                source.remove(index);
                String part = value < 10 ? "0" + value : "" + value;
                sb.append(part);
            }
            result = (transferRules ? "1_" : "0_")
                   + (twoVsTwo ? "1_" : "0_")
                   + variantCode + "_"
                   + sb.toString();
        } catch (Throwable error) {
            logException("g_Sh", error);
        }
        if (result.length() != 78) logError("g_Sh", "len_" + result);
        return result;
    }
    /**
     * Compares the English display name of the default locale's country with a fixed list; a
     * locale with no country gives an empty name and so false.
     */
    static boolean isEasternCountry() {
        try {
            String country = Locale.getDefault().getDisplayCountry(Locale.US);
            if (country.equalsIgnoreCase("Russia")) return true;
            if (country.equalsIgnoreCase("Ukraine")) return true;
            if (country.equalsIgnoreCase("Belarus")) return true;
            if (country.equalsIgnoreCase("Kazakhstan")) return true;
            if (country.equalsIgnoreCase("Uzbekistan")) return true;
            if (country.equalsIgnoreCase("Tajikistan")) return true;
            if (country.equalsIgnoreCase("Armenia")) return true;
            if (country.equalsIgnoreCase("Azerbaijan")) return true;
            if (country.equalsIgnoreCase("Moldova")) return true;
            if (country.equalsIgnoreCase("Latvia")) return true;
            if (country.equalsIgnoreCase("Lithuania")) return true;
            if (country.equalsIgnoreCase("Estonia")) return true;
            if (country.equalsIgnoreCase("Georgia")) return true;
            if (country.equalsIgnoreCase("Turkmenistan")) return true;
            if (country.equalsIgnoreCase("Kyrgyzstan")) return true;
        } catch (Throwable error) {
            logDebug("g_Cc", error.getMessage());
        }
        return false;
    }
    /**
     * Drops null messages, and the builders pass getMessage(), which can be null, so those
     * failures go unreported. Unlike logError it shows no toast.
     */
    public static void logDebug(String tag, String message) {
        if (message == null) return;
        try {
            sendLogAsync("dbg", tag, message);
        } catch (Throwable ignored) {}
    }
    /**
     * The first pass reads only the dimensions (inJustDecodeBounds); the second decodes at the
     * power-of-two sample size from calculateSampleSize. It returns null when the file is missing
     * or cannot be decoded, or when a decode throws.
     */
    public static Bitmap loadScaledFile(String path, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            opts.inSampleSize = calculateSampleSize(opts, maxWidth, maxHeight);
            opts.inJustDecodeBounds = false;
            try {
                Bitmap scaled = BitmapFactory.decodeFile(path, opts);
                if (scaled != null) return scaled;
            } catch (Throwable error) {
                logDebug("GDF2", error.getMessage());
            }
        } catch (Throwable error) {
            logDebug("GDF", error.getMessage());
        }
        return null;
    }
    /**
     * Uses the same two-pass decode as loadScaledFile, but for a resource; the second pass gets
     * fresh Options, so only the sample size carries over.
     */
    public static Bitmap loadScaledResource(Resources res, int id, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, id, bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = calculateSampleSize(bounds, maxWidth, maxHeight);
            opts.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, id, opts);
        } catch (Throwable error) {
            logDebug("GDR", error.getMessage());
            return null;
        }
    }
    /**
     * Draws a frame from eight pieces: 8 dp corner squares with stretched edges between them, all
     * inset by one density unit from the bounds, and the middle left undrawn. E.g. density 2 and
     * bounds 0,0,200,100 put the top-left corner at 2,2 to 18,18 and the top edge from x 18 to
     * 182. rect is used as scratch space and is left holding the last piece.
     */
    public static void drawTableBorder(float left, float top, float right, float bottom, Canvas canvas, Rect rect) {
        try {
            int mid = (int)(density * 8.0f);
            rect.set((int)(left + density), (int)(top + density), (int)(left + density + (float)mid), (int)(top + density + (float)mid));
            if (tableTopLeft != null) canvas.drawBitmap(tableTopLeft, null, rect, null);
            rect.set((int)(left + density + (float)mid), (int)(top + density), (int)(right - density - (float)mid), (int)(top + density + (float)mid));
            if (tableTopMid != null) canvas.drawBitmap(tableTopMid, null, rect, null);
            rect.set((int)(right - density - (float)mid), (int)(top + density), (int)(right - density), (int)(top + density + (float)mid));
            if (tableTopRight != null) canvas.drawBitmap(tableTopRight, null, rect, null);
            rect.set((int)(left + density), (int)(top + density + (float)mid), (int)(left + density + (float)mid), (int)(bottom - density - (float)mid));
            if (tableMidLeft != null) canvas.drawBitmap(tableMidLeft, null, rect, null);
            rect.set((int)(right - density - (float)mid), (int)(top + density + (float)mid), (int)(right - density), (int)(bottom - density - (float)mid));
            if (tableMidRight != null) canvas.drawBitmap(tableMidRight, null, rect, null);
            rect.set((int)(left + density), (int)(bottom - density - (float)mid), (int)(left + density + (float)mid), (int)(bottom - density));
            if (tableBottomLeft != null) canvas.drawBitmap(tableBottomLeft, null, rect, null);
            rect.set((int)(left + density + (float)mid), (int)(bottom - density - (float)mid), (int)(right - density - (float)mid), (int)(bottom - density));
            if (tableBottomMid != null) canvas.drawBitmap(tableBottomMid, null, rect, null);
            rect.set((int)(right - density - (float)mid), (int)(bottom - density - (float)mid), (int)(right - density), (int)(bottom - density));
            if (tableBottomRight != null) canvas.drawBitmap(tableBottomRight, null, rect, null);
        } catch (Throwable error) {
            logException("g_Df", error);
        }
    }
    /**
     * Sends an "err" report and also shows message 26 as a long toast, so the toast needs
     * gameBoard; any failure inside is swallowed.
     */
    public static void logError(String tag, String message) {
        if (message == null) return;
        try {
            sendLogAsync("err", tag, message);
            showMessageById(26, 1);
        } catch (Throwable ignored) {}
    }
    /**
     * Skips errors whose message is null, because the text then begins with "null"; a message that
     * really starts with "null" is skipped too. Only stack frames whose text contains the app
     * package are kept, one per line, with constructors written as CONSTR. Each report also shows
     * message 26 as a long toast.
     */
    public static void logException(String tag, Throwable error) {
        if (error == null) return;
        try {
            StringBuilder sb = new StringBuilder(error.getMessage() + "\r\n");
            if (sb.toString().startsWith("null")) return;
            String pkg = gameBoard.getContext().getPackageName();
            for (StackTraceElement element : error.getStackTrace()) {
                if (!element.toString().contains(pkg)) continue;
                sb.append(element.toString().replaceAll("<init>", "CONSTR"));
                sb.append("\r\n");
            }
            sendLogAsync("exc", tag, sb.toString());
            showMessageById(26, 1);
        } catch (Throwable ignored) {}
    }
    public static int getDefender() {
        return defender;
    }
    /**
     * Searches the seat for the card whose index equals suit. Out-of-range arguments are reported,
     * but the search still runs, and a seat outside 1 to 4 returns null. The scan stops at the
     * first null item, so a card after a gap is not found.
     */
    public static PieceView findCard(int seat, int suit) {
        try {
            if (seat < 1 || seat > 4) logError("g_Gc", "w_" + seat);
            if (suit < 0 || suit > 35) logError("g_Gc", "v_" + suit);
            ArcLayout view = getSeat(seat);
            if (view == null) return null;
            int count = view.getCount();
            for (int i = 0; i < count; i++) {
                PieceView card = view.getItem(i);
                if (card == null) return null;
                if (suit == card.getIndex()) return card;
            }
        } catch (Throwable error) {
            logException("g_GC", error);
        }
        return null;
    }
    public static int getRoundOpener() {
        return roundOpener;
    }
    /**
     * Collects at most 20 .jpg or .png paths, matched case-insensitively, from DCIM and its
     * immediate non-hidden subfolders, in listing order; deeper folders are not searched. A
     * failure returns what was found up to that point.
     */
    public static ArrayList<String> listGalleryImages() {
        ArrayList<String> paths = new ArrayList<>();
        try {
            String dcimPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/" + Environment.DIRECTORY_DCIM;
            File dcim = new File(dcimPath);
            if (!dcim.exists()) return paths;
            if (!dcim.canRead()) return paths;
            String[] contents = dcim.list();
            if (contents == null) return paths;
            int counter = 0;
            for (int i = 0; i < contents.length; i++) {
                // counter is checked in both loops, so the limit of 20 holds across folders.
                if (counter >= 20) break;
                File entry = new File(dcimPath + "/" + contents[i]);
                if (!entry.exists()) continue;
                if (!entry.canRead()) continue;
                if (entry.isDirectory()) {
                    if (!contents[i].startsWith("."))
                    {
                        String[] files = entry.list();
                        if (files == null) continue;
                        for (int j = 0; j < files.length; j++) {
                            if (counter >= 20) break;
                            String name = files[j].toLowerCase(Locale.getDefault());
                            if (!name.endsWith(".jpg") && !name.endsWith(".png")) continue;
                            paths.add(dcimPath + "/" + contents[i] + "/" + files[j]);
                            counter++;
                        }
                    }
                }
                else {
                    if (!entry.isFile()) continue;
                    String name = contents[i].toLowerCase(Locale.getDefault());
                    if (!name.endsWith(".jpg") && !name.endsWith(".png")) continue;
                    paths.add(dcimPath + "/" + contents[i]);
                    counter++;
                }
            }
        } catch (Throwable ignored) {}
        return paths;
    }
    /**
     * Returns the layout for seats 1 to 4 and null for any other number.
     */
    public static ArcLayout getSeat(int seat) {
        try {
            switch (seat) {
                case 1: return seatOne;
                case 2: return seatTwo;
                case 3: return seatThree;
                case 4: return seatFour;
            }
        } catch (Throwable error) {
            logException("g_GH", error);
        }
        return null;
    }
    public static int getAttacker() {
        return attacker;
    }
    public static int getLocalSeat() {
        return localSeat;
    }
    /**
     * An unknown seat number counts as male (true).
     */
    static boolean isSeatMale(int seat) {
        try {
            switch (seat) {
                case 1: return seatOne.male;
                case 2: return seatTwo.male;
                case 3: return seatThree.male;
                case 4: return seatFour.male;
            }
        } catch (Throwable error) {
            logException("g_GSx", error);
        }
        return true;
    }
    public static int getLastTaker() {
        return lastTaker;
    }
    public static int getTrumpSuit() {
        return trumpSuit;
    }
    /**
     * With no board it reports through logError, whose log thread exits at once because gameBoard
     * is null, so the check cannot recurse. Otherwise it is true only when ConnectivityManager has
     * an active network that is connected.
     */
    public static boolean isNetworkAvailable() {
        try {
            if (gameBoard == null) {
                logError("g_In", "Gg");
                return false;
            }
            ConnectivityManager manager = (ConnectivityManager) gameBoard.getContext()
                    .getSystemService("connectivity");
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return false;
            return true;
        } catch (Throwable error) {
            logException("g_In", error);
        }
        return false;
    }
    /**
     * Returns the largest rectangle with the aspect ratio maxWidth:maxHeight that fits inside
     * source, centred there. E.g. source 0,0,200,100 with 4 and 3: the height at full width would
     * be 150, which exceeds 100, so the width becomes 133.3 and x is 33.3, giving 33,0,166,100. On
     * a failure the result stays 0,0,0,0.
     */
    public static Rect fitRect(Rect source, double maxWidth, double maxHeight) {
        Rect result = new Rect(0, 0, 0, 0);
        try {
            double scale = maxWidth / (double)(source.right - source.left);
            double width = maxWidth / scale;
            double height = maxHeight / scale;
            if (height > source.bottom - source.top) {
                scale = maxHeight / (double)(source.bottom - source.top);
                width = maxWidth / scale;
                height = maxHeight / scale;
            }
            double x = (double)source.left + ((double)(source.right - source.left) - width) / 2.0;
            double y = (double)source.top + ((double)(source.bottom - source.top) - height) / 2.0;
            result.set((int)x, (int)y, (int)(x + width), (int)(y + height));
        } catch (Throwable error) {
            logException("g_ITR", error);
        }
        return result;
    }
    /**
     * Doubles the sample size while both halved sides, divided by it, are still above their
     * bounds, so a sampled decode stays larger than the bounds. E.g. 2000x1000 with bounds
     * 400x400: halves 1000 and 500 exceed 400 at size 1, but 250 does not at size 2, so it returns
     * 2 and the decode is 1000x500. An image already within bounds gets 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options opts, int maxWidth, int maxHeight) {
        try {
            int sampleSize = 1;
            int height = opts.outHeight;
            int width = opts.outWidth;
            if (height > maxHeight || width > maxWidth) {
                int halfH = height / 2;
                int halfW = width / 2;
                while (halfH / sampleSize > maxHeight && halfW / sampleSize > maxWidth) {
                    sampleSize *= 2;
                }
            }
            return sampleSize;
        } catch (Throwable error) {
            logDebug("GIS", error.getMessage());
            return -1;
        }
    }
    /**
     * Returns the table slot where card can cover an attack, or -1. The board must be unlocked and
     * hold 2 to 7 cards. The first pass takes the first uncovered attack of the same suit with a
     * lower card index than card. If none fits and card is trump, the second pass takes the first
     * uncovered non-trump attack. Both passes look at attacks in slots 0, 2, 4 and 6 and stop at
     * the first empty one.
     */
    public static int findPlayIndex(PieceView card) {
        try {
            if (gameBoard.locked) return -1;
            int count = DurakUiHelper.tablePile.count();
            if (count < 2) return -1;
            if (count > 7) return -1;
            int suit = DiscardAnalyzer.getSuit(card.getIndex());
            for (int i = 0; i < 8; i += 2) {
                PieceView top = DurakUiHelper.tablePile.get(i);
                if (top == null) break;
                if (DurakUiHelper.tablePile.get(i + 1) != null) continue;
                if (suit != DiscardAnalyzer.getSuit(top.getIndex())) continue;
                if (card.getIndex() > top.getIndex()) return i + 1;
            }
            if (suit != getTrumpSuit()) return -1;
            for (int i = 0; i < 8; i += 2) {
                PieceView bottom = DurakUiHelper.tablePile.get(i);
                if (bottom == null) break;
                if (DurakUiHelper.tablePile.get(i + 1) != null) continue;
                if (getTrumpSuit() == DiscardAnalyzer.getSuit(bottom.getIndex())) continue;
                return i + 1;
            }
        } catch (Throwable error) {
            logException("g_IAP", error);
        }
        return -1;
    }
    /**
     * Starts a new thread for each report, so callers never wait on the network and all checks run
     * on that thread. The header joins tag, buildPrefix() and the rules label, and both header and
     * message are URL-encoded as UTF-8.
     */
    public static void sendLogAsync(final String level, final String tag, final String message) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // With no board yet, isNetworkAvailable would log that, and so start another log thread
                    if (gameBoard == null || !isNetworkAvailable()) return;
                    if (message == null) return;
                    String header = tag + ", " + buildPrefix()
                            + ", " + (transferRules ? "per" : "cla");
                    httpGet("log.aspx?a0=" + level
                          + "&a1=" + URLEncoder.encode(header, "utf-8")
                          + "&a2=" + URLEncoder.encode(message, "utf-8"));
                } catch (Throwable ignored) {}
            }
        };
        thread.start();
    }
    /**
     * Blocks for up to 20 seconds to connect and 20 more to read, so it must run off the UI
     * thread, as sendLogAsync does. endpoint must already hold a query string, because the shared
     * parameters are appended with '&': user id, version code, SDK level, country and language,
     * the current Strings language and the request counter. Reply lines are joined without
     * separators, and a failure returns whatever was read, which is empty if reading never
     * started.
     */
    public static String httpGet(String endpoint) {
        StringBuilder response = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            Context ctx = gameBoard.getContext();
            String url = "http://" + secondaryHost + "/durak/" + endpoint
                    + "&us=" + userId
                    + "&bd=" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode
                    + "&os=and_" + Build.VERSION.SDK_INT
                    + "&co=" + Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage()
                    + "&la=" + Strings.languages[Strings.language][0]
                    + "&ind=" + requestIndex++;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                reader.close();
            }
        } catch (Throwable ignored) {
        } finally {
            // disconnect runs whether the request succeeds or fails, so the connection is always
            // released.
            if (conn != null) conn.disconnect();
        }
        return response.toString();
    }
}

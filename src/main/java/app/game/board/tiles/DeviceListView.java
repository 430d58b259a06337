/*
 * Shows a scrollable list of tappable rows inside a bordered panel, filled from one of three
 * sources: Bluetooth devices, flat string triples, or network service records. Each fill method
 * posts its work to the main looper, empties the list, orders the items by upper-cased name with
 * an insertion sort, and adds rows. A row's click handler bolds it, turns it white and passes a
 * string to the owning view as a SlidePanel. highlightItems resets the text cells of the
 * multi-cell rows, and onDraw frames the panel with the table border.
 */
package app.game.board.tiles;

import android.bluetooth.BluetoothDevice;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.game.board.DurakUiHelper;
import app.game.board.popups.SlidePanel;

import java.util.ArrayList;
import java.util.List;

public final class DeviceListView extends RelativeLayout {

    /**
     * Reused on every draw so onDraw allocates no Rect; it is handed to the border helper each
     * frame.
     */
    private final Rect bounds = new Rect();
    /**
     * Held as a plain View but cast to SlidePanel in every click handler, so when non-null it must
     * be a SlidePanel; when null, a click only restyles the tapped row.
     */
    private View callback = null;
    /**
     * Stays null if construction fails; clearItems checks for that, while the fill methods rely on
     * their catch blocks.
     */
    private LinearLayout itemContainer = null;

    public DeviceListView(final View parentLayout, final float width, final float height) {
        super(DurakUiHelper.gameBoard.getContext());
        try {
            layout(0, 0, (int)width, (int)height);
            // A transparent background still gives the layout a background drawable, which lets
            // onDraw run for this ViewGroup.
            setBackgroundColor(0);
            callback = parentLayout;
            // The scroll area is inset by a fifth of marginLarge on every side; with marginLarge
            // 50 on a 400×300 panel it sits at (10,10) and measures 380×280.
            float inset = DurakUiHelper.marginLarge / 5F;
            itemContainer = DurakUiHelper.addLinearLayout(DurakUiHelper.addScrollView(this, inset, inset,
                    width - inset * 2F, height - inset * 2F), width, true);
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tL_", e.getMessage());
        }
    }

    public void clearItems() {
        if (itemContainer != null) {
            itemContainer.removeAllViews();
        }
    }

    public void highlightItems() {
        // Posting to the main looper lets callers run this from any thread, since views may only
        // be changed on the UI thread.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    int count = itemContainer.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = itemContainer.getChildAt(i);
                        // Only the horizontal rows built by showEntries are LinearLayout children;
                        // the single-TextView rows from showDevices and showServices are skipped,
                        // so they keep any bold white selection.
                        if (!(child instanceof LinearLayout)) {
                            continue;
                        }
                        LinearLayout row = (LinearLayout) child;
                        int rowCount = row.getChildCount();
                        for (int j = 0; j < rowCount; j++) {
                            View cell = row.getChildAt(j);
                            if (cell instanceof TextView) {
                                ((TextView) cell).setTextColor(-8016);
                                ((TextView) cell).setTypeface(Typeface.DEFAULT);
                            }
                        }
                    }
                } catch (Throwable e) {
                    DurakUiHelper.logException("tL_R", e);
                }
            }
        });
    }

    public void showDevices(final List<BluetoothDevice> devices) {
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    clearItems();
                    // Builds a sorted copy rather than sorting in place, so the caller's list is
                    // left untouched.
                    List<BluetoothDevice> sorted = new ArrayList<BluetoothDevice>();
                    int i = 0;
                    while (i < devices.size()) {
                        // A device whose getName() is null throws here; the catch below ends the
                        // run before any row is added, so the list stays empty.
                        String name = devices.get(i).getName().toUpperCase();
                        int j = 0;
                        // Using >= walks past equal names, so ties keep arrival order. Example:
                        // with ALPHA and DELTA already placed, "beta" passes ALPHA, stops at DELTA
                        // and goes in at index 1.
                        while (j < sorted.size() && name.compareTo(sorted.get(j).getName().toUpperCase()) >= 0) {
                            j++;
                        }
                        // j equal to the size means no larger name was found, so the device goes
                        // at the end.
                        if (j < sorted.size()) {
                            sorted.add(j, devices.get(i));
                        } else {
                            sorted.add(devices.get(i));
                        }
                        i++;
                    }
                    for (BluetoothDevice device : sorted) {
                        TextView row = DurakUiHelper.addTextView(itemContainer, 0F, 0F,
                                getWidth(), DurakUiHelper.marginLarge, device.getName(), 1, false);
                        // Dividing by density before applying a dip unit makes the text 1.2 ×
                        // baseSize physical pixels: baseSize 30 at density 2 gives 18 dip, drawn
                        // as 36 px.
                        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                (float)DurakUiHelper.baseSize * 1.2F / DurakUiHelper.density);
                        // Only the tapped row changes; rows tapped earlier stay bold and white.
                        row.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TextView label = (TextView)view;
                                label.setTypeface(Typeface.DEFAULT_BOLD);
                                label.setTextColor(Color.WHITE);
                                if (callback != null) {
                                    ((SlidePanel)callback).setMessage(label.getText().toString());
                                }
                            }
                        });
                    }
                    // Asks for one fresh layout after the whole batch of rows is added, instead of
                    // per row.
                    itemContainer.requestLayout();
                    itemContainer.computeScroll();
                } catch (Throwable e) {
                    DurakUiHelper.logDebug("tL_B", e.getMessage());
                }
            }
        });
    }

    /**
     * Expects a flat array of triples: a name whose first character picks the avatar, a second
     * column text, and a user id that a click sends to the panel.
     */
    public void showEntries(final String[] entries) {
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    clearItems();
                    // Fewer than three strings cannot form one group, so the list is simply left
                    // empty.
                    if (entries.length < 3) {
                        return;
                    }
                    // entries come in groups of three; the group carrying our own id is skipped
                    List<String[]> sorted = new ArrayList<String[]>();
                    for (int i = 0; i < entries.length; i += 3) {
                        // A trailing partial group is dropped: with 7 strings, groups start at 0
                        // and 3, and at 6 the check 8 >= 7 ends the loop.
                        if (i + 2 >= entries.length) {
                            break;
                        }
                        // The id match is exact and case-sensitive.
                        if (entries[i + 2].compareTo(DurakUiHelper.userId) == 0) {
                            continue;
                        }
                        // The sort key is the raw first string, including its leading flag
                        // character, so entries group by that character before the visible name:
                        // "0ZOE" sorts ahead of "1ANN".
                        String name = entries[i].toUpperCase();
                        int j = 0;
                        while (j < sorted.size() && name.compareTo(((String[])sorted.get(j))[0].toUpperCase()) >= 0) {
                            j++;
                        }
                        if (j < sorted.size()) {
                            sorted.add(j, new String[]{entries[i], entries[i + 1], entries[i + 2]});
                        } else {
                            sorted.add(new String[]{entries[i], entries[i + 1], entries[i + 2]});
                        }
                    }
                    // The row width leaves room for the 0.8·marginLarge avatar and splits the rest
                    // 50/5/45; at width 500 and marginLarge 50 that is 460, giving name 230,
                    // spacer 23 and second column 207.
                    float rowWidth = getWidth() - DurakUiHelper.marginLarge * 0.8F;
                    float nameWidth = rowWidth * 0.5F;
                    float spacerWidth = rowWidth * 0.05F;
                    float typeWidth = rowWidth * 0.45F;
                    for (int i = 0; i < sorted.size(); i++) {
                        String[] entry = sorted.get(i);
                        // Copied into a final local so the click handler sends this entry's id
                        // rather than the shown name.
                        final String userId = entry[2];
                        LinearLayout row = DurakUiHelper.addHorizontalLayout(
                                itemContainer, DurakUiHelper.marginLarge);
                        // The leading character picks the avatar: '1' gives maleAvatar, any other
                        // gives femaleAvatar; an empty first string throws here and stops the
                        // remaining rows.
                        DurakUiHelper.addImageView(row, 0F, 0F,
                                DurakUiHelper.marginLarge * 0.8F,
                                DurakUiHelper.marginLarge * 0.8F, 0,
                                entry[0].charAt(0) == '1' ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, false);
                        // The flag character is cut off with substring(1), so only the name after
                        // it is shown.
                        TextView nameView = DurakUiHelper.addTextView(row, 0F, 0F, nameWidth,
                                DurakUiHelper.marginLarge, entry[0].substring(1), 1, false);
                        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                (float)DurakUiHelper.baseSize * 1.2F / DurakUiHelper.density);
                        nameView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TextView label = (TextView)view;
                                label.setTextColor(Color.WHITE);
                                label.setTypeface(Typeface.DEFAULT_BOLD);
                                if (callback != null) {
                                    ((SlidePanel)callback).setMessage(userId);
                                }
                            }
                        });
                        DurakUiHelper.addSpacer(row, spacerWidth);
                        DurakUiHelper.addTextView(row, 0F, 0F, typeWidth,
                                DurakUiHelper.marginLarge, entry[1], 1, false);
                    }
                    itemContainer.requestLayout();
                    itemContainer.computeScroll();
                } catch (Throwable e) {
                    DurakUiHelper.logDebug("tL_O", e.getMessage());
                }
            }
        });
    }

    public void showServices(final List<NsdServiceInfo> services) {
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    clearItems();
                    for (NsdServiceInfo service : services) {
                        String fullName = service.getServiceName();
                        // Names of six characters or fewer are skipped because the first six
                        // characters are dropped below and nothing would be left; "abcdefTable"
                        // shows as "Table".
                        if (fullName.length() < 7) {
                            continue;
                        }
                        TextView row = DurakUiHelper.addTextView(itemContainer, 0F, 0F,
                                getWidth(), DurakUiHelper.marginLarge, fullName.substring(6), 1, false);
                        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                (float)DurakUiHelper.baseSize * 1.2F / DurakUiHelper.density);
                        row.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TextView label = (TextView)view;
                                label.setTypeface(Typeface.DEFAULT_BOLD);
                                label.setTextColor(Color.WHITE);
                                if (callback != null) {
                                    ((SlidePanel)callback).setMessage(label.getText().toString());
                                }
                            }
                        });
                    }
                    itemContainer.requestLayout();
                    itemContainer.computeScroll();
                } catch (Throwable e) {
                    DurakUiHelper.logDebug("tL_W", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Draws the frame over the full current size on each draw; the try keeps a drawing
            // failure from leaving onDraw.
            DurakUiHelper.drawTableBorder(0F, 0F, getWidth(), getHeight(), canvas, bounds);
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tL_D", e.getMessage());
        }
    }
}

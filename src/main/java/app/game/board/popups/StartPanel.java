/*
 * Builds the start popup, a size-2 slide panel with a scrolling body and a header. The body holds
 * four icon-and-text rows, further text, a bold text input and a button with command 32; onDraw
 * adds the app name, version, a company line and a logo. Pressing the button checks the network,
 * then sends the input text from a background thread as a URL-encoded query parameter through
 * httpGet. A reply of "00" clears the input and shows message 25, and any other reply shows
 * message 26.
 */
package app.game.board.popups;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.game.board.DurakUiHelper;
import app.game.board.R;
import app.game.board.tiles.Strings;
import app.game.board.tiles.TextInput;

import java.net.URLEncoder;

public final class StartPanel extends SlidePanel {

    /**
     * Set in the constructor and read from the background thread started in onClick.
     */
    private TextInput input = null;
    /**
     * Decoded on the first draw; the build type chooses the image.
     */
    private Bitmap logo = null;

    public StartPanel() {
        super(2);

        try {

            // These sizes are already valid because the SlidePanel constructor called layout.
            float viewW = this.getWidth();
            float viewH = this.getHeight();

            // The panel is laid out on a nine-column grid: width 1080 gives tileW 120, so the
            // scroll area starts at x 180, y 300 and is 840 wide.
            float tileW = viewW / 9;

            float viewX = tileW * 1.5f;
            // Starting the body 2.5 tiles down leaves room for the header, whose logo ends exactly
            // at 2.5 tiles.
            float viewY = tileW * 2.5f;

            float maxW = tileW * 7.0f;
            float maxH = viewH - tileW * 3.0f;

            ScrollView cont = DurakUiHelper.addScrollView(this, viewX, viewY, maxW, maxH);

            LinearLayout container = DurakUiHelper.addLinearLayout(cont, maxW, true);

            DurakUiHelper.addHorizontalLayout(container, DurakUiHelper.marginLarge / 5.0f);

            // Icons are one tile square, and text starts 1.5 tiles in, beside the icon, nudged up
            // by three density units.
            float h = tileW + DurakUiHelper.marginLarge / 3.0f;
            float imgW = tileW;
            float imgH = tileW;
            float imgX = 0.0f;
            float imgY = 0.0f;
            float txtW = 5.5f * tileW;
            float txtH = tileW + DurakUiHelper.marginLarge / 3.0f;
            float txtX = tileW * 1.5f;
            float txtY = -3.0f * DurakUiHelper.density;

            RelativeLayout line = DurakUiHelper.addRelativeLayout(container, maxW, h, false);
            DurakUiHelper.addImageView(line, imgX, imgY, imgW, imgH, R.drawable.ico_andr, null, true);
            DurakUiHelper.addTextView(line, txtX, txtY, txtW, txtH, Strings.get(52), 0, true);

            line = DurakUiHelper.addRelativeLayout(container, tileW * 7.5f, h, false);
            DurakUiHelper.addImageView(line, imgX, imgY, imgW, imgH, R.drawable.ico_btoo, null, true);
            DurakUiHelper.addTextView(line, txtX, txtY, txtW, txtH, Strings.get(53), 0, true);

            line = DurakUiHelper.addRelativeLayout(container, tileW * 7.5f, h, false);
            DurakUiHelper.addImageView(line, imgX, imgY, imgW, imgH, R.drawable.ico_inet, null, true);
            DurakUiHelper.addTextView(line, txtX, txtY, txtW, txtH, Strings.get(54), 0, true);

            line = DurakUiHelper.addRelativeLayout(container, tileW * 7.5f, tileW + DurakUiHelper.marginLarge, false);
            DurakUiHelper.addImageView(line, imgX, imgY, imgW, imgH, R.drawable.ico_wifi, null, true);
            DurakUiHelper.addTextView(line, txtX, txtY, txtW, txtH, Strings.get(55), 0, true);

            DurakUiHelper.addTextView(container, 0.0f, 0.0f, tileW * 7.5f, 0.0f, Strings.get(30) + "\r\n\r\n\r\n\r\n" + Strings.get(31), 0, false);

            DurakUiHelper.addHorizontalLayout(container, DurakUiHelper.marginLarge / 5.0f);

            // The input is two large margins tall, so it holds more than one line.
            this.input = DurakUiHelper.addBoldText(container, 0.0f, 0.0f, tileW * 6.5f, DurakUiHelper.marginLarge * 2, false);

            DurakUiHelper.addHorizontalLayout(container, DurakUiHelper.marginLarge / 5.0f);

            // The panel itself is the callback, so this button's command 32 reaches onClick below.
            DurakUiHelper.addButton(container, this, tileW * 2.0f, 0.0f, tileW * 4.5f, DurakUiHelper.marginLarge, 32, R.drawable.but_1);

            DurakUiHelper.addHorizontalLayout(container, tileW / 2.0f);

        } catch (Throwable ex) {
            DurakUiHelper.logDebug("dA_", ex.getMessage());
        }
    }

    @Override
    public void onClick(View view, final int commandId) {
        if (commandId == 32) {
            // When offline, message 27 is shown and nothing is sent.
            if (!DurakUiHelper.isNetworkAvailable()) {
                DurakUiHelper.showMessageById(27, 1);
                return;
            }

            // The request runs off the UI thread because Android rejects network calls on the main
            // thread.
            Thread th = new Thread() {
                public void run() {
                    try {

                        // "\r\n" is replaced first, so "a\r\nb\nc" becomes "a b c" with single
                        // spaces rather than two spaces for a CRLF.
                        String ss = input.getValue().replace("\r\n", " ").replace("\n", " ");
                        // Text under five characters is dropped without showing any message.
                        if (ss.length() < 5) {
                            return;
                        }

                        // Message 26 is the default for any outcome other than a "00" reply.
                        int ii = 26;

                        String rv = DurakUiHelper.httpGet("log.aspx?a0=feed&a1=" + URLEncoder.encode(ss, "utf-8") + "&a2=a2");
                        if (rv.length() > 0 && rv.equals("00")) {
                            ii = 25;

                            // The input is a view, so clearing it is posted to the main looper.
                            Handler handler = new Handler(getContext().getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        input.setValue("");
                                    } catch (Throwable ex) {
                                        DurakUiHelper.logDebug("dA_B3", ex.getMessage());
                                    }
                                }
                            });
                        }

                        DurakUiHelper.showMessageById(ii, 1);
                    } catch (Throwable ex) {
                        DurakUiHelper.logDebug("dA_B", ex.getMessage());
                    }
                }
            };

            th.start();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        try {

            // The super call must come first: it draws the background and creates the paint that
            // drawText below uses.
            super.onDraw(canvas);

            if (this.logo == null) {
                this.logo = BitmapFactory.decodeResource(getResources(), DurakUiHelper.getBuildType() == 1 ? R.drawable.ico_chi : R.drawable.ico_pik);
            }

            int w = this.getWidth();
            // This uses the same nine-column grid as the constructor: header text starts three
            // tiles in, right of the logo.
            float tileW = w / 9.0f;

            float viewX = tileW * 3.0f;
            // With tileW 120 and baseSize 40, the three header lines sit at y 160, 208 and 252.
            float viewY = (int) (tileW + DurakUiHelper.baseSize);

            canvas.drawText(getContext().getString(R.string.app_name), viewX, viewY, paint);

            viewY = (int) (tileW + DurakUiHelper.baseSize * 2.2);
            // The version name is read from the package manager on every draw; a lookup failure
            // falls to the catch block.
            canvas.drawText(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName, viewX, viewY, paint);

            viewY = (int) (tileW + DurakUiHelper.baseSize * 3.3);
            canvas.drawText("Example Games Co.", viewX, viewY, paint);

            if (this.logo != null && !this.logo.isRecycled()) {
                // The logo fills a 1.5-tile square from tile 1 to tile 2.5, e.g. 120 to 300
                // pixels.
                this.bounds.set((int) tileW, (int) tileW, (int) (tileW * 2.5), (int) (tileW * 2.5));
                canvas.drawBitmap(this.logo, null, this.bounds, null);
            }

        } catch (Throwable ex) {
            DurakUiHelper.logDebug("dA_D", ex.getMessage());
        }
    }
}

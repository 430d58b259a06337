/*
 * Shows a sliding score panel with per-mode counters, shown as "total / done" with a win
 * percentage, and a table of best players read from a '^'-separated preference string. The
 * constructor splits that string once into bestParts and then calls updateScores. updateScores
 * copies the MainActivity counters and the matching slices of bestParts into display strings and
 * requests a redraw; onDraw only paints those strings. In full mode a toggle button flips between
 * two row sets through onClick, which calls updateScores again with 15 or 16; compact mode shows
 * two rows and has no button.
 */
package app.game.board.popups;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;

import app.game.board.DurakUiHelper;
import app.game.board.MainActivity;
import app.game.board.R;
import app.game.board.tiles.InfoTile;
import app.game.board.tiles.Strings;

/**
 * The compact flag is fixed at construction and picks which counters and bestParts slots are
 * shown; every display string starts empty, so onDraw can paint before any update.
 */
public final class ScoreBoardView extends SlidePanel {

    private boolean compact;
    /**
     * Decoded lazily on the first draw and reused on later draws.
     */
    private Bitmap icon = null;
    /**
     * Score rows in "total / done" and "N %" form; rows 1 to 3 are painted in order, and compact
     * mode uses only rows 1 and 2.
     */
    private String total1 = "";
    private String ratio1 = "";
    private String total2 = "";
    private String ratio2 = "";
    private String total3 = "";
    private String ratio3 = "";
    /**
     * Best-player rows: a name and its share with " %" appended, taken in pairs from bestParts.
     */
    private String name1 = "";
    private String share1 = "";
    private String name2 = "";
    private String share2 = "";
    private String name3 = "";
    private String share3 = "";
    /**
     * Slots of the saved best string, each pair being a name then a share: 0-5 for the full first
     * set, 6-7 for the compact first row, 8-13 for the full second set and 14-15 for the compact
     * second row. A single empty entry means nothing was saved, so no length check passes.
     */
    private String[] bestParts = {""};

    // Конструктор компонента
    public ScoreBoardView(final boolean compact) {
        super(3);
        try {
            this.compact = compact;
            // Чтение лучших результатов, разделённых символом '^'
            SharedPreferences pref = ((Activity) getContext()).getPreferences(((Activity) getContext()).MODE_PRIVATE);
            String best = pref.getString("best", "");
            // An empty or missing string leaves bestParts at its single empty entry.
            if (best != null && best.length() > 0) {
                try {
                    // The caret is escaped because split takes a regex; for example "A^80^B^75"
                    // gives four parts, which is too few for any name slot.
                    bestParts = best.split("\\^");
                } catch (Throwable t) {
                    // On failure, fall back to the same one-empty-entry array that means no saved
                    // players.
                    bestParts = new String[1];
                    bestParts[0] = "";
                }
            }
            // Добавляем кнопку переключения
            if (!this.compact) {
                final float wc = getWidth();
                final float hc = getHeight();
                // fs is one ninth of the width, the same column unit onDraw uses, so the button
                // lines up with the table grid.
                final float fs = wc / 9;
                // The button starts on 15 or 16 depending on transferRules, and its id matches the value
                // updateScores is first called with.
                DurakUiHelper.addButton(this,this,fs * 4,hc - fs - DurakUiHelper.marginLarge,fs * 4, DurakUiHelper.marginLarge, (DurakUiHelper.transferRules)? 16 : 15, R.drawable.but_1);
            }
            // Fill the strings before the first draw; in compact mode the value is not consulted.
            updateScores((DurakUiHelper.transferRules)? 16 : 15);
        } catch (Throwable t) {
            // Any failure during setup is only logged, and the view keeps whatever state had been
            // set so far.
            DurakUiHelper.logDebug("dSs_", t.getMessage());
        }
    }

    // Обновление результатов
    private void updateScores(final int value) {
        try {
            // The fields keep their previous text whenever a length check below fails, except the
            // best players of the second set, which are cleared.
            if (bestParts == null) return;
            if (!this.compact) {
                // 15 selects counters 1-3 and slots 0-5; any other value (16 from onClick) selects
                // counters 5-7 and slots 8-13.
                if (value == 15) {
                    // Текущие результаты
                    total1 = MainActivity.statTotal1 + " / " + MainActivity.statDone1;
                    // The percentage uses integer division and is shown only from 20 totals up,
                    // otherwise blanked: statDone1 30 of statTotal1 40 gives 3000 / 40 = "75 %",
                    // while a total of 19 gives "".
                    ratio1 = (MainActivity.statTotal1 >= 20)? (MainActivity.statDone1*100) / MainActivity.statTotal1 + " %" : "";
                    total2 = MainActivity.statTotal2 + " / " + MainActivity.statDone2;
                    ratio2 = (MainActivity.statTotal2 >= 20)? (MainActivity.statDone2*100) / MainActivity.statTotal2 + " %" : "";
                    total3 = MainActivity.statTotal3 + " / " + MainActivity.statDone3;
                    ratio3 = (MainActivity.statTotal3 >= 20)? (MainActivity.statDone3*100) / MainActivity.statTotal3 + " %" : "";
                    // Лучшие игроки
                    if (bestParts.length >= 6) {
                        name1 = bestParts[0]; share1 = bestParts[1] + " %";
                        name2 = bestParts[2]; share2 = bestParts[3] + " %";
                        name3 = bestParts[4]; share3 = bestParts[5] + " %";
                    }
                // Дополнительные результаты
                } else {
                    total1 = MainActivity.statTotal5 + " / " + MainActivity.statDone5;
                    ratio1 = (MainActivity.statTotal5 >= 20)? (MainActivity.statDone5*100) / MainActivity.statTotal5 + " %" : "";
                    total2 = MainActivity.statTotal6 + " / " + MainActivity.statDone6;
                    ratio2 = (MainActivity.statTotal6 >= 20)? (MainActivity.statDone6*100) / MainActivity.statTotal6 + " %" : "";
                    total3 = MainActivity.statTotal7 + " / " + MainActivity.statDone7;
                    ratio3 = (MainActivity.statTotal7 >= 20)? (MainActivity.statDone7*100) / MainActivity.statTotal7 + " %" : "";
                    // Needs 14 parts so that indices 8-13 exist.
                    if (bestParts.length >= 14) {
                        name1 = bestParts[8]; share1 = bestParts[9] + " %";
                        name2 = bestParts[10]; share2 = bestParts[11] + " %";
                        name3 = bestParts[12]; share3 = bestParts[13] + " %";
                    } else {
                        name1 = name2 = name3 = share1 = share2 = share3 = "";
                    }
                }
            } else {
                // Текущие результаты
                total1 = MainActivity.statTotal4 + " / " + MainActivity.statDone4;
                // Unlike full mode, a total below 20 does not blank the ratio, so it keeps its
                // last text, which is empty after the constructor's call.
                if (MainActivity.statTotal4 >= 20) ratio1 = (MainActivity.statDone4*100) / MainActivity.statTotal4 + " %";
                total2 = MainActivity.statTotal8 + " / " + MainActivity.statDone8;
                if (MainActivity.statTotal8 >= 20) ratio2 = (MainActivity.statDone8*100) / MainActivity.statTotal8 + " %";
                // Лучшие игроки
                if (bestParts.length >= 8) {
                    name1 = bestParts[6]; share1 = bestParts[7] + " %";
                }
                // Needs 16 parts for indices 14-15, so a shorter string can fill the first compact
                // row but not the second.
                if (bestParts.length >= 16) {
                    name2 = bestParts[14]; share2 = bestParts[15] + " %";
                }
            }
            // Ask for a redraw so that onDraw paints the new strings.
            invalidate();
        } catch (Throwable t) {
            DurakUiHelper.logDebug("dSs_Sd", t.getMessage());
        }
    }

    // Событие нажатия кнопки
    @Override
    public void onClick(View view, int id) {
        try {
            // The tile's value flips between 15 and 16 and the other set is loaded, so each tap
            // alternates the two sets; other ids only trigger a redraw.
            if (id == 15) {
                ((InfoTile) view).setValue(16);
                updateScores(16);
            } else if (id == 16) {
                ((InfoTile) view).setValue(15);
                updateScores(15);
            }
            invalidate();
        } catch (Throwable t) {
            DurakUiHelper.logDebug("dSs_B", t.getMessage());
        }
    }

    // Отрисовка
    @Override
    public void onDraw(final Canvas canvas) {
        try {
            super.onDraw(canvas);
            // The drawable is chosen by build type once; it is decoded only while icon is still
            // null.
            if (icon == null) icon = BitmapFactory.decodeResource(getResources(), (DurakUiHelper.getBuildType() == 1)? R.drawable.ico_chi : R.drawable.ico_pik);
            final float wc = getWidth();
            // Layout grid: labels sit at x = fs, totals and names at 4fs, ratios and shares at
            // 7fs; for example, a width of 900 gives fs 100 and columns at 100, 400 and 700.
            final float fs = wc / 9f;
            // Vertical step between table rows, 1.1 times the base text size.
            final float sd = DurakUiHelper.baseSize * 1.1f;
            // The header label and user name are drawn with whatever typeface the paint has before
            // it is switched below.
            canvas.drawText(Strings.get(40) + ":", fs * 4, fs + DurakUiHelper.baseSize, paint);
            canvas.drawText(DurakUiHelper.userName, fs * 4, (int) (DurakUiHelper.baseSize * 2.2 + fs), paint);
            // Everything drawn after this uses the default typeface, and the change stays on the
            // paint.
            paint.setTypeface(Typeface.DEFAULT);
            canvas.drawText(Strings.get(41) + "/" + Strings.get(42), fs * 4, fs * 2.5f + DurakUiHelper.baseSize, paint);
            canvas.drawText(Strings.get(43), fs * 7, fs * 2.5f + DurakUiHelper.baseSize, paint);
            if (!this.compact) {
                // Текущие результаты
                canvas.drawText(Strings.get(20) + " 1", fs, fs * 2.5f + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(total1, fs * 4, fs * 2.5f + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(ratio1, fs * 7, fs * 2.5f + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(Strings.get(20) + " 2", fs, fs * 2.5f + sd + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(total2, fs * 4, fs * 2.5f + sd + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(ratio2, fs * 7, fs * 2.5f + sd + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(Strings.get(20) + " 3", fs, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(total3, fs * 4, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(ratio3, fs * 7, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 3, paint);
                // Heading of the best-player block, two base sizes below the last score row.
                canvas.drawText(Strings.get(44), fs, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 5, paint);
                // Лучшие игроки
                canvas.drawText(Strings.get(20) + " 1", fs, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 7, paint);
                // The name is clipped to x from 4fs to 6.8fs so that a long name is cut before the
                // share column at 7fs (400 to 680 with fs 100). Vertically the clip runs from one
                // base size above the baseline to 4 density units below it. save and restore drop
                // the clip before the share is drawn.
                canvas.save();
                canvas.clipRect(fs * 4, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 6, fs * 6.8f, fs * 2.5f + sd*2 + (DurakUiHelper.density * 4) + DurakUiHelper.baseSize * 7);
                canvas.drawText(name1, fs * 4, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 7, paint);
                canvas.restore();
                canvas.drawText(share1, fs * 7, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 7, paint);
                canvas.drawText(Strings.get(20) + " 2", fs, fs * 2.5f + sd*3 + DurakUiHelper.baseSize * 7, paint);
                canvas.save();
                canvas.clipRect(fs * 4, fs * 2.5f + sd*3 + DurakUiHelper.baseSize * 6, fs * 6.8f, fs * 2.5f + sd*3 + (DurakUiHelper.density * 4) + DurakUiHelper.baseSize * 7);
                canvas.drawText(name2, fs * 4, fs * 2.5f + sd*3 + DurakUiHelper.baseSize * 7, paint);
                canvas.restore();
                canvas.drawText(share2, fs * 7, fs * 2.5f + sd*3 + DurakUiHelper.baseSize * 7, paint);
                canvas.drawText(Strings.get(20) + " 3", fs, fs * 2.5f + sd*4 + DurakUiHelper.baseSize * 7, paint);
                canvas.save();
                canvas.clipRect(fs * 4, fs * 2.5f + sd*4 + DurakUiHelper.baseSize * 6, fs * 6.8f, fs * 2.5f + sd*4 + (DurakUiHelper.density * 4) + DurakUiHelper.baseSize * 7);
                canvas.drawText(name3, fs * 4, fs * 2.5f + sd*4 + DurakUiHelper.baseSize * 7, paint);
                canvas.restore();
                canvas.drawText(share3, fs * 7, fs * 2.5f + sd*4 + DurakUiHelper.baseSize * 7, paint);
            } else {
                // Текущие результаты
                canvas.drawText(Strings.get(15), fs, fs * 2.5f + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(total1, fs * 4, fs * 2.5f + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(ratio1, fs * 7, fs * 2.5f + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(Strings.get(16), fs, fs * 2.5f + sd + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(total2, fs * 4, fs * 2.5f + sd + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(ratio2, fs * 7, fs * 2.5f + sd + DurakUiHelper.baseSize * 3, paint);
                canvas.drawText(Strings.get(44), fs, fs * 2.5f + sd + DurakUiHelper.baseSize * 5, paint);
                // Лучшие игроки
                canvas.drawText(Strings.get(15), fs, fs * 2.5f + sd + DurakUiHelper.baseSize * 7, paint);
                canvas.save();
                canvas.clipRect(fs * 4, fs * 2.5f + sd + DurakUiHelper.baseSize * 6, fs * 6.8f, fs * 2.5f + sd + (DurakUiHelper.density * 4) + DurakUiHelper.baseSize * 7);
                canvas.drawText(name1, fs * 4, fs * 2.5f + sd + DurakUiHelper.baseSize * 7, paint);
                canvas.restore();
                canvas.drawText(share1, fs * 7, fs * 2.5f + sd + DurakUiHelper.baseSize * 7, paint);
                canvas.drawText(Strings.get(16), fs, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 7, paint);
                canvas.save();
                canvas.clipRect(fs * 4, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 6, fs * 6.8f, fs * 2.5f + sd*2 + (DurakUiHelper.density * 4) + DurakUiHelper.baseSize * 7);
                canvas.drawText(name2, fs * 4, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 7, paint);
                canvas.restore();
                canvas.drawText(share2, fs * 7, fs * 2.5f + sd*2 + DurakUiHelper.baseSize * 7, paint);
            }
            // Картинка
            if (icon != null && !icon.isRecycled()) {
                // Square icon from (fs, fs) to (2.5fs, 2.5fs), for example 100 to 250 px at fs
                // 100; the null source rectangle draws the whole bitmap scaled into it.
                bounds.set((int) fs, (int) fs, (int) (fs * 2.5), (int) (fs * 2.5));
                canvas.drawBitmap(icon, null, bounds, null);
            }
        } catch (Throwable t) {
            DurakUiHelper.logDebug("dSs_D", t.getMessage());
        }
    }

}

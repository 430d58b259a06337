/*
 * Sets up the table as seen from seat 1. rawData is split on underscores into one name chunk per
 * seat, and a player view is attached for each of seats 1 to 4. Each in-play seat then gets its
 * avatar: seat 1 shows no image, seats 2 and 4 are turned 90° and 270° about their top-left
 * corners, and seat 3 is top-aligned. Any Throwable is caught and logged.
 */
package app.discovery;

import android.content.Context;

import app.game.board.DurakUiHelper;

public class FirstSeatView extends GameConnection {

    public FirstSeatView(Context context, int connectionMode, String rawData) {
        super(context, connectionMode, 1);
        try {
            // split drops trailing empty fields, so "a_b_c_" gives three chunks and seat 4 gets an
            // empty name; with fewer than three chunks, chunks[2] throws into the catch.
            String[] chunks = rawData.split("_");
            if (chunks.length < 3)
                DurakUiHelper.logError("GaO1_", "arr_" + chunks.length);

       	 DurakUiHelper.attachPlayerView(this, 1, chunks[0]);
	   	 DurakUiHelper.attachPlayerView(this, 2, chunks[1]);
	   	 DurakUiHelper.attachPlayerView(this, 3, chunks[2]);
	   	 DurakUiHelper.attachPlayerView(this, 4, chunks.length >= 4 ? chunks[3] : "");

            if (DurakUiHelper.seatOne.inPlay && pileView1 != null) {
                pileView1.setImage(null, 0f);
            }
            if (DurakUiHelper.seatTwo.inPlay && pileView2 != null) {
                pileView2.setPivotX(0f);
                pileView2.setPivotY(0f);
                pileView2.setRotation(90f);
                pileView2.setImage(
                        DurakUiHelper.seatTwo.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 270f
                );
            }

            if (DurakUiHelper.seatThree.inPlay && pileView3 != null) {
                pileView3.alignTop();
                pileView3.setImage(
                        DurakUiHelper.seatThree.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 0f
                );
            }
            if (DurakUiHelper.seatFour.inPlay && chunks.length >= 4 && pileView4 != null) {
                pileView4.setPivotX(0f);
                pileView4.setPivotY(0f);
                pileView4.setRotation(270f);
                pileView4.setImage(
                        DurakUiHelper.seatFour.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 90f
                );
            }

        } catch (Throwable t) {
            DurakUiHelper.logException("GaO1_", t);
        }
    }
}

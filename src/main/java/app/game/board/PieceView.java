/*
 * Implements one draggable playing card on the game table for a card game. Each view holds a card
 * index (suit and rank come from DiscardAnalyzer) and the seat that owns it. When the local player
 * drags it upward and releases, the rule checks (canThrowIn, canTransfer, findTargetIndex,
 * canCover) decide which board action to start on a worker thread; otherwise the card snaps back
 * to origin. Every rule reads state shared through DurakUiHelper: the table pile (even slots hold
 * played cards, the following odd slot the card covering it), the trump suit, seat roles and the
 * board's locked and ready flags. Bitmap loading and invalidation are posted to the main looper.
 */
package app.game.board;

import static app.game.board.DurakUiHelper.cardBackType;
import static app.game.board.DurakUiHelper.cardHeight;
import static app.game.board.DurakUiHelper.cardWidth;
import static app.game.board.DurakUiHelper.loadScaledResource;
import static app.game.board.DurakUiHelper.marginLarge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import app.game.ai.DiscardAnalyzer;
import app.game.board.tiles.PositionedView;
import app.game.board.tiles.VoicePlayer;

/**
 * Registers itself as its own touch listener, so all drag handling lives in onTouch below.
 */
public final class PieceView extends PositionedView implements View.OnTouchListener {
	/**
	 * Seat owning this card, set through setSide (only 0..4 is accepted); onTouch compares it with
	 * the local seat, the attacker and the defender.
	 */
	private int side;
	/**
	 * Card id passed to DiscardAnalyzer.getSuit/getRank and used to pick the drawable in
	 * loadBitmap; values outside 0..35 match no case there and leave bitmap null.
	 */
	private int index;
	/**
	 * Resting position the card returns to when a drop is not played; ACTION_DOWN measures the
	 * drag offset against it, and ACTION_UP measures how far the card was lifted from it.
	 */
	public Point origin = new Point(0, 0);
	/**
	 * Chooses what onDraw paints: this card's own bitmap when true, the shared iconBitmaps[4]
	 * image when false.
	 */
	private boolean highlighted;
	/**
	 * Replaced by each loadBitmap run, which recycles the previous bitmap first.
	 */
	public Bitmap bitmap = null;
	/**
	 * Distance from the touch point to the card at ACTION_DOWN, kept so the card does not jump
	 * under the finger while it is dragged.
	 */
	private int dragOffsetX;
	private int dragOffsetY;

	public PieceView(Context context, int index) {
		super(context, null, -DurakUiHelper.cardWidth / 2f, -DurakUiHelper.cardHeight / 2f, DurakUiHelper.cardWidth, DurakUiHelper.cardHeight);
		try {
			setOnTouchListener(this);
			this.index = index;
			// onDraw scales the bitmap into these bounds, so they must cover the whole card at
			// local coordinates 0,0.
			bounds.set(0, 0, DurakUiHelper.cardWidth, DurakUiHelper.cardHeight);
		}
		catch (Throwable t) {
			// Construction errors are logged rather than thrown, so a failed setup still yields a
			// view.
			DurakUiHelper.logException("c_", t);
		}
	}
	
	/**
	 * Returns true when this card can beat at least one uncovered card on the table: either the
	 * same suit with a higher rank, or a trump laid on a non-trump. For example, if an uncovered
	 * card has suit 2 and rank 3, a card of suit 2 and rank 5 qualifies, as does any trump when
	 * suit 2 is not trump, but a card of suit 2 and rank 1 does not. Returns false when the board
	 * is locked, the pile is empty, or an exception is caught and logged.
	 */
	private boolean canCover() {
		try {
			if (DurakUiHelper.gameBoard.locked) return false;
			if (DurakUiHelper.tablePile.count() == 0) return false;// Can't cover what hasn't been played
			
			int oldSuit, oldRank, newSuit, newRank;
			newSuit = DiscardAnalyzer.getSuit(index);
			newRank = DiscardAnalyzer.getRank(index);
			
			// Stepping by two visits the played-card slots 0, 2, ..., 10 and pairs each one with
			// its cover slot i + 1; only pairs whose cover slot is still empty are tested.
			for (int i = 0; i < 11; i += 2) {
				PieceView old = DurakUiHelper.tablePile.get(i);
				if (old != null && DurakUiHelper.tablePile.get(i + 1) == null) {
					oldSuit = DiscardAnalyzer.getSuit(old.index);
					oldRank = DiscardAnalyzer.getRank(old.index);
					
					// Determine if new card is eligible to cover ...
					if (
						// has same suit and a higher rank
						(newSuit == oldSuit && newRank > oldRank )
						// or is trump without being in conflict
						|| (newSuit == DurakUiHelper.getTrumpSuit() && oldSuit != DurakUiHelper.getTrumpSuit())
					)
						return true;
				}
			}
			// Reached only when no uncovered card could be beaten, so the sound plays just before
			// returning false.
			VoicePlayer.playFarewell();
		}
		catch (Throwable t) {
			DurakUiHelper.logDebug("cca", t.getMessage());
		}
		return false;
	}
	
	/**
	 * Decides whether the attacker may add this card. On an empty pile it is allowed when
	 * retryCount is 0 or the board is readyToTurn. On a pile holding 12 or more cards it is
	 * refused. Otherwise the card's rank must match any card already on the table. For example,
	 * with a rank-4 card covered by a rank-6 card, either a rank-4 or a rank-6 card may be added.
	 */
	private boolean canThrowIn() {
		try {
			if (DurakUiHelper.gameBoard.locked) return false;
			int count = DurakUiHelper.tablePile.count();
			if (count == 0) {
				if (DurakUiHelper.retryCount == 0 || DurakUiHelper.gameBoard.readyToTurn)
					return true;// Can always play first card
			}
			// An empty pile that failed the check above also continues past this line; the loop
			// then finds no card, so the method plays the sound and returns false.
			if (count >= 12) return false;
			int oldRank, newRank;
			newRank = DiscardAnalyzer.getRank(index);
			
			// The step of one checks played cards and covering cards alike, so matching the rank
			// of a cover is enough.
			for (int i = 0; i < 11; i++) {
				PieceView old = DurakUiHelper.tablePile.get(i);
				if (old != null) {
					oldRank = DiscardAnalyzer.getRank(old.index);
					
					// Determine if new card is eligible to reinforce
					if (newRank == oldRank) return true;
				}
			}
			VoicePlayer.playFarewell();
		}
		catch (Throwable t) {
			DurakUiHelper.logDebug("ccm", t.getMessage());
		}
		return false;
	}
	
	/**
	 * Allows a transfer only when 1 to 3 cards are on the table, every filled played-card slot
	 * among 0, 2 and 4 has this card's rank, and none of them is covered. The scan stops at the
	 * first empty played-card slot. The board's hasPlayableMove then has the final say. For
	 * example, one rank-5 card in slot 0 with this card also rank 5 passes the scan, while a cover
	 * in slot 1 makes it fail.
	 */
	private boolean canTransfer() {
		try {
			if (DurakUiHelper.gameBoard.locked) return false;
			int count = DurakUiHelper.tablePile.count();
			if (count < 1) return false;
			if (count > 3) return false;
			int oldRank, newRank;
			newRank = DiscardAnalyzer.getRank(index);
			
			for (int i = 0; i < 6; i+= 2) {
				PieceView old = DurakUiHelper.tablePile.get(i);
				if (old == null) break;
				oldRank = DiscardAnalyzer.getRank(old.index);
				
				// Determine if new card is eligible to reinforce
				if (newRank != oldRank) return false;
				if (DurakUiHelper.tablePile.get(i + 1) != null) return false;
			}
			return DurakUiHelper.gameBoard.hasPlayableMove();
		}
		catch (Throwable t) {
			DurakUiHelper.logDebug("ccp", t.getMessage());
			return false;
		}
	}
	
	// Returns the pile slot this card would cover where it was dropped, or -1
	private int findTargetIndex() {
		// Works in two stages. First a rank check: the method returns -1 if the board is locked,
		// if slot 8 is occupied, or if the played cards in slots 2, 4 and 6 (up to the first empty
		// one) differ in rank from slot 0. Then a hit test against the played cards in slots 0 to
		// 6 decides which card the drop lands on.
		try {
			if (DurakUiHelper.gameBoard.locked) return -1;
			if (DurakUiHelper.tablePile.get(8) != null) return -1;
			int oldRank = -1;
			PieceView old = DurakUiHelper.tablePile.get(0);
			if (old != null)
				oldRank = DiscardAnalyzer.getRank(old.index);
			
			if (oldRank >= 0) {
				for (int i = 2; i < 8; i+= 2) {
					old = DurakUiHelper.tablePile.get(i);
					if (old == null) break;
					int rank = DiscardAnalyzer.getRank(old.index);
					
					// Determine if new card is eligible to reinforce
					if (oldRank != rank) return -1;
				}
			}
			
			// Only the view's position is compared, not the touch point, so the drop counts where
			// the card's own corner ended up.
			int x = (int)this.getX(), y = (int)this.getY();
			// The first played card within half a card in both axes decides the outcome: its cover
			// slot i + 1 if this card beats it and the slot is free, otherwise -1. For example,
			// with a cardWidth of 100, a horizontal gap of 30 is a hit, but a gap of exactly 50 is
			// not. Reaching an empty played-card slot first also gives -1.
			for (int i = 0; i < 8; i+= 2) {
				old = DurakUiHelper.tablePile.get(i);
				if (old == null) return -1;
				int ox = (int)old.getX(), oy = (int)old.getY();
				int diffx = x - ox;
				if (diffx < 0) diffx *= -1;
				int diffy = y - oy;
				if (diffy < 0) diffy *= -1;
				if (diffx >= DurakUiHelper.cardWidth / 2 || diffy >= DurakUiHelper.cardHeight / 2)
					continue;
				
				int oldSuit, newSuit, newRank;
				oldSuit = DiscardAnalyzer.getSuit(old.index);
				oldRank = DiscardAnalyzer.getRank(old.index);
				if (DurakUiHelper.tablePile.get(i + 1) != null) return -1;// Can't cover what's already covered
				newSuit = DiscardAnalyzer.getSuit(index);
				newRank = DiscardAnalyzer.getRank(index);
				
				// Determine if new card is eligible to cover ...
				if (
					// has same suit and a higher rank
					(newSuit == oldSuit && newRank > oldRank )
					// or is trump without being in conflict
					|| (newSuit == DurakUiHelper.getTrumpSuit() && oldSuit != DurakUiHelper.getTrumpSuit())
				)
					return i + 1;
				return -1;
			}
		}
		catch (Throwable t) {
			DurakUiHelper.logDebug("cib", t.getMessage());
		}
		return -1;
	}

	/**
	 * Records the flag and makes sure the image onDraw will need exists: this card's bitmap when
	 * marked, the shared iconBitmaps[4] via loadCardBack when not. Because loadBitmap is
	 * asynchronous, the bitmap may still be missing at the next draw; onDraw handles that case.
	 */
	public void setHighlighted(boolean marked) {
		try {
			highlighted = marked;
			if (marked) {
				if (bitmap == null || bitmap.isRecycled())
					loadBitmap(null);
			}
			else {
				if (DurakUiHelper.iconBitmaps[4] == null || DurakUiHelper.iconBitmaps[4].isRecycled()) {
					DurakUiHelper.loadCardBack(getContext().getResources());
				}
			}
			
			// View.invalidate must run on the UI thread, so posting it lets this method be called
			// from other threads as well.
			new Handler(getContext().getMainLooper()).post(new Runnable() {
	            public void run() {
					try {
						invalidate();
					}
					catch (Throwable t) {
						DurakUiHelper.logException("cfu2", t);
					}
	            }
	        });
		}
		catch (Throwable t) {
			DurakUiHelper.logException("cfu", t);
		}
	}
	
	public int getIndex() {
		return index;
	}
	
	/**
	 * Loads this card's image asynchronously on the main looper. If res is null, the view's own
	 * resources are used. The previous bitmap is recycled before the new one is loaded.
	 * cardBackType picks one of three drawable sets (1, 2, or any other value), the index picks
	 * the drawable within the set, and each is scaled to cardWidth by cardHeight. The view is then
	 * invalidated so the new image is drawn.
	 */
	public void loadBitmap(final Resources res) {
		new Handler(getContext().getMainLooper()).post(new Runnable() {
            public void run() {
				try {
					Resources resInner = res;
					if (resInner == null)
						resInner = getResources();
					
					// onDraw also runs on the main thread, so it cannot see the moment between the
					// recycle and the new assignment.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					// Every branch maps indexes 0..35 in the same order; only the resource set
					// differs.
					switch (cardBackType) {
						case 1:
						switch (index) {
							case 0:
							bitmap = loadScaledResource(resInner, R.drawable.b0, cardWidth, cardHeight);
							break;
							case 1:
							bitmap = loadScaledResource(resInner, R.drawable.b1, cardWidth, cardHeight);
							break;
							case 2:
							bitmap = loadScaledResource(resInner, R.drawable.b2, cardWidth, cardHeight);
							break;
							case 3:
							bitmap = loadScaledResource(resInner, R.drawable.b3, cardWidth, cardHeight);
							break;
							case 4:
							bitmap = loadScaledResource(resInner, R.drawable.b4, cardWidth, cardHeight);
							break;
							case 5:
							bitmap = loadScaledResource(resInner, R.drawable.b5, cardWidth, cardHeight);
							break;
							case 6:
							bitmap = loadScaledResource(resInner, R.drawable.b6, cardWidth, cardHeight);
							break;
							case 7:
							bitmap = loadScaledResource(resInner, R.drawable.b7, cardWidth, cardHeight);
							break;
							case 8:
							bitmap = loadScaledResource(resInner, R.drawable.b8, cardWidth, cardHeight);
							break;
							case 9:
							bitmap = loadScaledResource(resInner, R.drawable.b9, cardWidth, cardHeight);
							break;
							case 10:
							bitmap = loadScaledResource(resInner, R.drawable.b10, cardWidth, cardHeight);
							break;
							case 11:
							bitmap = loadScaledResource(resInner, R.drawable.b11, cardWidth, cardHeight);
							break;
							case 12:
							bitmap = loadScaledResource(resInner, R.drawable.b12, cardWidth, cardHeight);
							break;
							case 13:
							bitmap = loadScaledResource(resInner, R.drawable.b13, cardWidth, cardHeight);
							break;
							case 14:
							bitmap = loadScaledResource(resInner, R.drawable.b14, cardWidth, cardHeight);
							break;
							case 15:
							bitmap = loadScaledResource(resInner, R.drawable.b15, cardWidth, cardHeight);
							break;
							case 16:
							bitmap = loadScaledResource(resInner, R.drawable.b16, cardWidth, cardHeight);
							break;
							case 17:
							bitmap = loadScaledResource(resInner, R.drawable.b17, cardWidth, cardHeight);
							break;
							case 18:
							bitmap = loadScaledResource(resInner, R.drawable.b18, cardWidth, cardHeight);
							break;
							case 19:
							bitmap = loadScaledResource(resInner, R.drawable.b19, cardWidth, cardHeight);
							break;
							case 20:
							bitmap = loadScaledResource(resInner, R.drawable.b20, cardWidth, cardHeight);
							break;
							case 21:
							bitmap = loadScaledResource(resInner, R.drawable.b21, cardWidth, cardHeight);
							break;
							case 22:
							bitmap = loadScaledResource(resInner, R.drawable.b22, cardWidth, cardHeight);
							break;
							case 23:
							bitmap = loadScaledResource(resInner, R.drawable.b23, cardWidth, cardHeight);
							break;
							case 24:
							bitmap = loadScaledResource(resInner, R.drawable.b24, cardWidth, cardHeight);
							break;
							case 25:
							bitmap = loadScaledResource(resInner, R.drawable.b25, cardWidth, cardHeight);
							break;
							case 26:
							bitmap = loadScaledResource(resInner, R.drawable.b26, cardWidth, cardHeight);
							break;
							case 27:
							bitmap = loadScaledResource(resInner, R.drawable.b27, cardWidth, cardHeight);
							break;
							case 28:
							bitmap = loadScaledResource(resInner, R.drawable.b28, cardWidth, cardHeight);
							break;
							case 29:
							bitmap = loadScaledResource(resInner, R.drawable.b29, cardWidth, cardHeight);
							break;
							case 30:
							bitmap = loadScaledResource(resInner, R.drawable.b30, cardWidth, cardHeight);
							break;
							case 31:
							bitmap = loadScaledResource(resInner, R.drawable.b31, cardWidth, cardHeight);
							break;
							case 32:
							bitmap = loadScaledResource(resInner, R.drawable.b32, cardWidth, cardHeight);
							break;
							case 33:
							bitmap = loadScaledResource(resInner, R.drawable.b33, cardWidth, cardHeight);
							break;
							case 34:
							bitmap = loadScaledResource(resInner, R.drawable.b34, cardWidth, cardHeight);
							break;
							case 35:
							bitmap = loadScaledResource(resInner, R.drawable.b35, cardWidth, cardHeight);
							break;
						}
						break;
						case 2:
						switch (index) {
							case 0:
							bitmap = loadScaledResource(resInner, R.drawable.c0, cardWidth, cardHeight);
							break;
							case 1:
							bitmap = loadScaledResource(resInner, R.drawable.c1, cardWidth, cardHeight);
							break;
							case 2:
							bitmap = loadScaledResource(resInner, R.drawable.c2, cardWidth, cardHeight);
							break;
							case 3:
							bitmap = loadScaledResource(resInner, R.drawable.c3, cardWidth, cardHeight);
							break;
							case 4:
							bitmap = loadScaledResource(resInner, R.drawable.c4, cardWidth, cardHeight);
							break;
							case 5:
							bitmap = loadScaledResource(resInner, R.drawable.c5, cardWidth, cardHeight);
							break;
							case 6:
							bitmap = loadScaledResource(resInner, R.drawable.c6, cardWidth, cardHeight);
							break;
							case 7:
							bitmap = loadScaledResource(resInner, R.drawable.c7, cardWidth, cardHeight);
							break;
							case 8:
							bitmap = loadScaledResource(resInner, R.drawable.c8, cardWidth, cardHeight);
							break;
							case 9:
							bitmap = loadScaledResource(resInner, R.drawable.c9, cardWidth, cardHeight);
							break;
							case 10:
							bitmap = loadScaledResource(resInner, R.drawable.c10, cardWidth, cardHeight);
							break;
							case 11:
							bitmap = loadScaledResource(resInner, R.drawable.c11, cardWidth, cardHeight);
							break;
							case 12:
							bitmap = loadScaledResource(resInner, R.drawable.c12, cardWidth, cardHeight);
							break;
							case 13:
							bitmap = loadScaledResource(resInner, R.drawable.c13, cardWidth, cardHeight);
							break;
							case 14:
							bitmap = loadScaledResource(resInner, R.drawable.c14, cardWidth, cardHeight);
							break;
							case 15:
							bitmap = loadScaledResource(resInner, R.drawable.c15, cardWidth, cardHeight);
							break;
							case 16:
							bitmap = loadScaledResource(resInner, R.drawable.c16, cardWidth, cardHeight);
							break;
							case 17:
							bitmap = loadScaledResource(resInner, R.drawable.c17, cardWidth, cardHeight);
							break;
							case 18:
							bitmap = loadScaledResource(resInner, R.drawable.c18, cardWidth, cardHeight);
							break;
							case 19:
							bitmap = loadScaledResource(resInner, R.drawable.c19, cardWidth, cardHeight);
							break;
							case 20:
							bitmap = loadScaledResource(resInner, R.drawable.c20, cardWidth, cardHeight);
							break;
							case 21:
							bitmap = loadScaledResource(resInner, R.drawable.c21, cardWidth, cardHeight);
							break;
							case 22:
							bitmap = loadScaledResource(resInner, R.drawable.c22, cardWidth, cardHeight);
							break;
							case 23:
							bitmap = loadScaledResource(resInner, R.drawable.c23, cardWidth, cardHeight);
							break;
							case 24:
							bitmap = loadScaledResource(resInner, R.drawable.c24, cardWidth, cardHeight);
							break;
							case 25:
							bitmap = loadScaledResource(resInner, R.drawable.c25, cardWidth, cardHeight);
							break;
							case 26:
							bitmap = loadScaledResource(resInner, R.drawable.c26, cardWidth, cardHeight);
							break;
							case 27:
							bitmap = loadScaledResource(resInner, R.drawable.c27, cardWidth, cardHeight);
							break;
							case 28:
							bitmap = loadScaledResource(resInner, R.drawable.c28, cardWidth, cardHeight);
							break;
							case 29:
							bitmap = loadScaledResource(resInner, R.drawable.c29, cardWidth, cardHeight);
							break;
							case 30:
							bitmap = loadScaledResource(resInner, R.drawable.c30, cardWidth, cardHeight);
							break;
							case 31:
							bitmap = loadScaledResource(resInner, R.drawable.c31, cardWidth, cardHeight);
							break;
							case 32:
							bitmap = loadScaledResource(resInner, R.drawable.c32, cardWidth, cardHeight);
							break;
							case 33:
							bitmap = loadScaledResource(resInner, R.drawable.c33, cardWidth, cardHeight);
							break;
							case 34:
							bitmap = loadScaledResource(resInner, R.drawable.c34, cardWidth, cardHeight);
							break;
							case 35:
							bitmap = loadScaledResource(resInner, R.drawable.c35, cardWidth, cardHeight);
							break;
						}
						break;
						// Any cardBackType other than 1 or 2, including 0, uses this set.
						default:
						switch (index) {
							case 0:
							bitmap = loadScaledResource(resInner, R.drawable.a0, cardWidth, cardHeight);
							break;
							case 1:
							bitmap = loadScaledResource(resInner, R.drawable.a1, cardWidth, cardHeight);
							break;
							case 2:
							bitmap = loadScaledResource(resInner, R.drawable.a2, cardWidth, cardHeight);
							break;
							case 3:
							bitmap = loadScaledResource(resInner, R.drawable.a3, cardWidth, cardHeight);
							break;
							case 4:
							bitmap = loadScaledResource(resInner, R.drawable.a4, cardWidth, cardHeight);
							break;
							case 5:
							bitmap = loadScaledResource(resInner, R.drawable.a5, cardWidth, cardHeight);
							break;
							case 6:
							bitmap = loadScaledResource(resInner, R.drawable.a6, cardWidth, cardHeight);
							break;
							case 7:
							bitmap = loadScaledResource(resInner, R.drawable.a7, cardWidth, cardHeight);
							break;
							case 8:
							bitmap = loadScaledResource(resInner, R.drawable.a8, cardWidth, cardHeight);
							break;
							case 9:
							bitmap = loadScaledResource(resInner, R.drawable.a9, cardWidth, cardHeight);
							break;
							case 10:
							bitmap = loadScaledResource(resInner, R.drawable.a10, cardWidth, cardHeight);
							break;
							case 11:
							bitmap = loadScaledResource(resInner, R.drawable.a11, cardWidth, cardHeight);
							break;
							case 12:
							bitmap = loadScaledResource(resInner, R.drawable.a12, cardWidth, cardHeight);
							break;
							case 13:
							bitmap = loadScaledResource(resInner, R.drawable.a13, cardWidth, cardHeight);
							break;
							case 14:
							bitmap = loadScaledResource(resInner, R.drawable.a14, cardWidth, cardHeight);
							break;
							case 15:
							bitmap = loadScaledResource(resInner, R.drawable.a15, cardWidth, cardHeight);
							break;
							case 16:
							bitmap = loadScaledResource(resInner, R.drawable.a16, cardWidth, cardHeight);
							break;
							case 17:
							bitmap = loadScaledResource(resInner, R.drawable.a17, cardWidth, cardHeight);
							break;
							case 18:
							bitmap = loadScaledResource(resInner, R.drawable.a18, cardWidth, cardHeight);
							break;
							case 19:
							bitmap = loadScaledResource(resInner, R.drawable.a19, cardWidth, cardHeight);
							break;
							case 20:
							bitmap = loadScaledResource(resInner, R.drawable.a20, cardWidth, cardHeight);
							break;
							case 21:
							bitmap = loadScaledResource(resInner, R.drawable.a21, cardWidth, cardHeight);
							break;
							case 22:
							bitmap = loadScaledResource(resInner, R.drawable.a22, cardWidth, cardHeight);
							break;
							case 23:
							bitmap = loadScaledResource(resInner, R.drawable.a23, cardWidth, cardHeight);
							break;
							case 24:
							bitmap = loadScaledResource(resInner, R.drawable.a24, cardWidth, cardHeight);
							break;
							case 25:
							bitmap = loadScaledResource(resInner, R.drawable.a25, cardWidth, cardHeight);
							break;
							case 26:
							bitmap = loadScaledResource(resInner, R.drawable.a26, cardWidth, cardHeight);
							break;
							case 27:
							bitmap = loadScaledResource(resInner, R.drawable.a27, cardWidth, cardHeight);
							break;
							case 28:
							bitmap = loadScaledResource(resInner, R.drawable.a28, cardWidth, cardHeight);
							break;
							case 29:
							bitmap = loadScaledResource(resInner, R.drawable.a29, cardWidth, cardHeight);
							break;
							case 30:
							bitmap = loadScaledResource(resInner, R.drawable.a30, cardWidth, cardHeight);
							break;
							case 31:
							bitmap = loadScaledResource(resInner, R.drawable.a31, cardWidth, cardHeight);
							break;
							case 32:
							bitmap = loadScaledResource(resInner, R.drawable.a32, cardWidth, cardHeight);
							break;
							case 33:
							bitmap = loadScaledResource(resInner, R.drawable.a33, cardWidth, cardHeight);
							break;
							case 34:
							bitmap = loadScaledResource(resInner, R.drawable.a34, cardWidth, cardHeight);
							break;
							case 35:
							bitmap = loadScaledResource(resInner, R.drawable.a35, cardWidth, cardHeight);
							break;
						}
						break;
					}
					// Requests the redraw that onDraw needs after it found the bitmap missing and
					// skipped a frame.
					invalidate();
				}
				catch (Throwable t) {
					DurakUiHelper.logException("csb", t);
				}
            }
        });
	}
	
	/**
	 * An out-of-range value is logged and the previous side is kept, so a card never carries a
	 * seat outside 0..4.
	 */
	void setSide(int side) {
		if (side >= 0 && side <= 4)
			this.side = side;
		else
			DurakUiHelper.logError("csp", "in_" + side);
	}
	
	/**
	 * When highlighted, draws this card's bitmap scaled into bounds. If that bitmap is null or
	 * recycled, it requests a reload, shows message 38 as a long toast and skips this frame; the
	 * reload's invalidate brings a later redraw. When not highlighted, it draws the shared
	 * iconBitmaps[4]. If that is unusable, it shows the message and draws nothing, without
	 * reloading here. Any exception is logged and triggers a reload.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		try {
			if (highlighted) {
				if (bitmap == null) {
					loadBitmap(null);
					DurakUiHelper.showMessageById(38, Toast.LENGTH_LONG);
					return;
				}
				else if (bitmap.isRecycled()) {
					loadBitmap(null);
					DurakUiHelper.showMessageById(38, Toast.LENGTH_LONG);
					return;
				}

				canvas.drawBitmap(bitmap, null, bounds, null);
			}
			else {
				if (DurakUiHelper.iconBitmaps[4] == null || DurakUiHelper.iconBitmaps[4].isRecycled()) {
					DurakUiHelper.showMessageById(38, Toast.LENGTH_LONG);
					return;
				}
				canvas.drawBitmap(DurakUiHelper.iconBitmaps[4], null, bounds, null);
			}
		}
		catch (Throwable t) {
			DurakUiHelper.logException("cd", t);
			loadBitmap(null);
		}
	}
	
	/**
	 * Reacts only for the local player's own cards, only while that seat is attacker or defender,
	 * and only once the board is ready; otherwise it returns false and the touch passes on. Raw
	 * screen coordinates keep the drag independent of the view's own movement.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent eve) {
		try {
			if (side != DurakUiHelper.getLocalSeat()) return false;
			
			if (
				side != DurakUiHelper.getAttacker()
				&& side != DurakUiHelper.getDefender()
			)
				return false;
			
			if (!DurakUiHelper.gameBoard.ready) return false;
				int x = (int)eve.getRawX();
				int y = (int)eve.getRawY();
				
				switch (eve.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN: {
						// The extra marginLarge in the vertical offset keeps the card lifted
						// during moves. For example, with origin.y 800, a touch at y 850 and
						// marginLarge 20, dragOffsetY is 70; a move without change puts the card
						// at 780, 20 above its origin.
						dragOffsetX = x - origin.x;
						dragOffsetY = y - origin.y + marginLarge;
						setY(getY() - marginLarge);
						
						requestLayout();
						return true;
					}
		
					case MotionEvent.ACTION_UP: {
						// Forwards the release as a click, so click and accessibility handling
						// still sees the tap.
						view.performClick();
						// A release counts as a play only if the card sits more than twice
						// marginLarge above origin. With marginLarge 20 it must be over 40 pixels
						// up, so a plain tap, which lifts it by 20, snaps back.
						if (origin.y - getY() > marginLarge * 2) {

							int count = DurakUiHelper.tablePile.count();
							if (count < 12) {
								// The attacker adds through throwIn once retryCount is above 0.
								// Otherwise it opens with attack, and only when the pile count is
								// even, so a pile of 3 cards sends the card back.
								if (DurakUiHelper.getAttacker() == side) {
									if (canThrowIn()) {
										if (DurakUiHelper.retryCount > 0) {
											// Each action sets moving before its worker thread
											// starts, so the flag is already set when onTouch
											// returns. The board calls themselves run off the UI
											// thread, and their exceptions are logged.
											DurakUiHelper.gameBoard.moving = true;
											
											new Thread() {
												@Override
												public void run() {
													try {
														DurakUiHelper.gameBoard.throwIn(side, PieceView.this);
													}
													catch (Throwable t) {DurakUiHelper.logException("ct2", t);}
												}
											}.start();
											
											return true;
										}
										else {
											if (count % 2 == 0) {
												DurakUiHelper.gameBoard.moving = true;
	
												new Thread() {
													@Override
													public void run() {
														try {
															DurakUiHelper.gameBoard.attack(side, PieceView.this);
														}
														catch (Throwable t) {DurakUiHelper.logException("ct3", t);}
													}
												}.start();
												
												return true;
											}
										}
	
									}
								}
								else if (DurakUiHelper.getDefender() == side) {
									// With transferRules on, the defender tries these in order:
									// covering the card it was dropped on, transferring, then a
									// cover where findPlayIndex reports a slot and the board picks
									// it (-1). canCover below applies with or without these rules.
									if (DurakUiHelper.transferRules) {
										final int pilePosition = findTargetIndex();
										// findTargetIndex gives either -1 or an odd cover slot
										// from 1 to 7, so any hit passes this range check.
										if (pilePosition > 0 && pilePosition < 8) {
											DurakUiHelper.gameBoard.moving = true;
	
											new Thread() {
												@Override
												public void run() {
													try {
														DurakUiHelper.gameBoard.cover(side, PieceView.this, pilePosition);
													}
													catch (Throwable t) {DurakUiHelper.logException("ct4", t);}
												}
											}.start();
	
											return true;
										}
	
										if (PieceView.this.canTransfer()) {
											DurakUiHelper.gameBoard.moving = true;
											
											new Thread() {
												@Override
												public void run() {
													try {
														DurakUiHelper.gameBoard.transfer(side, PieceView.this);
													}
													catch (Throwable t) {DurakUiHelper.logException("ct5", t);}
												}
											}.start();
											
											return true;
										}
	
										// Only the range of this result is used; the cover call
										// itself passes -1 rather than theIndex.
										final int theIndex = DurakUiHelper.findPlayIndex(PieceView.this);
										if (theIndex > 0 && theIndex < 8) {
											DurakUiHelper.gameBoard.moving = true;
	
											new Thread() {
												@Override
												public void run() {
													try {
														DurakUiHelper.gameBoard.cover(side, PieceView.this, -1);
													}
													catch (Throwable t) {DurakUiHelper.logException("ct6", t);}
												}
											}.start();
	
											return true;
										}
									}
	
									// Reached when no transfer-rule action was taken; defend is
									// left to choose which card is beaten.
									if (PieceView.this.canCover()) {// Can't cover what hasn't been played
										DurakUiHelper.gameBoard.moving = true;
	
										new Thread() {
											@Override
											public void run() {
												try {
													DurakUiHelper.gameBoard.defend(side, PieceView.this);
												}
												catch (Throwable t) {DurakUiHelper.logException("ct7", t);}
											}
										}.start();
										
										return true;
									}
								}
							}
						}
	
						// Put card back if can't play
						setX(origin.x);
						// Reached by every release that started no action, including short drags
						// and failed rule checks, so the card always returns to its resting spot.
						setY(origin.y);
						requestLayout();
						return true;
					}
	
					// Keeps the card under the finger at the offset captured on ACTION_DOWN. Other
					// action codes match no case and end with false.
					case MotionEvent.ACTION_MOVE:
						setX(x - dragOffsetX);
						setY(y - dragOffsetY);
						requestLayout();
						return true;
				}
		}
		catch (Throwable t) {
			DurakUiHelper.logException("ct", t);
		}
		return false;
	}

	/**
	 * Calls the base implementation so click listeners and accessibility events fire, and always
	 * reports the click as handled.
	 */
	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}
}

/*
 * Runs one game of the card game on a single full-screen view that holds all 36 card views, the
 * deck, twelve table slots, four seat layouts and the pop-up panels. Game state lives in static
 * fields of DurakUiHelper (deck, table and seat piles, attacker, defender, round opener, last
 * taker), and this view adds the locked, ready and moving flags that gate input and actions.
 * loadDeal must run first: it fills the deck, unlocks the board and starts a thread that deals
 * through autoPlayRound. Touch gestures start background threads that call passMove, nextThrower
 * or declareTake; these sleep between steps for pacing and post every animation to the main
 * looper. Clearing the table goes through discardTable or takeTable, both end in autoPlayRound,
 * and that calls endTurn, which picks the next attacker and defender with planMove and hands over
 * the turn.
 */
package app.game.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.game.board.tiles.ButtonView;
import app.game.board.tiles.LabeledImage;
import app.game.board.tiles.Strings;
import app.game.board.tiles.VoicePlayer;
import app.game.board.popups.ActionView;
import app.game.board.popups.MenuView;
import app.game.board.popups.PromoView;
import app.game.board.popups.RecordView;
import app.game.board.popups.ScoreBoardView;
import app.game.board.popups.SlidePanel;
import app.game.board.popups.StartPanel;
import app.game.ai.DiscardAnalyzer;
import app.discovery.BluetoothPanel;
import app.discovery.GameConnection;
import app.discovery.NetworkPanel;
import app.discovery.NsdDiscoveryHost;

// Главный игровой экран: фон, карты, места игроков, оверлеи и весь ввод.
public class BoardView extends RelativeLayout {
   /**
    * Vertical position of the last ACTION_DOWN, kept so that ACTION_UP can measure how far the
    * finger moved downward.
    */
   private int y_;

   /**
    * While true, every game action (endTurn, discardTable, takeTable, declareTake, attack and the
    * rest) returns at once and onTouchEvent ignores touches. It starts true, loadDeal clears it,
    * and isOverlayShowingAndBusy sets it again when the game is over.
    */
   public boolean locked = true;
   /**
    * onTouchEvent handles a gesture only while this is true; attack, defend and throwIn set it to
    * whether the local seat is the one that must act now.
    */
   public boolean ready = false;
   /**
    * Set by loadDeal and cleared at the end of endTurn, so the first endTurn after a deal never
    * plays the hour announcement.
    */
   public boolean dealt = false;

   /**
    * Set by attack when the final two-card condition is met; while it is set and retryCount is
    * positive, a short swipe is consumed without starting nextThrower. loadDeal clears it.
    */
   public boolean readyToTurn = false;
   /**
    * Volatile because it is written both from the touch handler on the UI thread and from the
    * background threads that run the game steps.
    */
   protected volatile boolean moving = false;
   protected boolean slideBlocked = false;
   /**
    * Set by declareTake and by ACTION_UP when the attacker is also the round opener, and cleared
    * by endTurn.
    */
   protected boolean pendingRefresh = false;
   protected boolean settled = false;
   /**
    * Chooses between the two deck anchor positions returned by getStartX and getStartY; only
    * fanDeck changes it.
    */
   private boolean compact = false;

   /**
    * Top-left corners of the twelve table slots. layoutSlots fills them from the screen size, and
    * declareTake overwrites the slots after the last card with a staircase for throw-ins.
    */
   private final PointF[] slotPoints = new PointF[12];

   /**
    * Reused by onDraw on every frame so that drawing allocates no new Rect.
    */
   private final Rect boardRect = new Rect();
   private ButtonView optionsButton = null;
   private ButtonView audioButton = null;

   /**
    * Name labels of seats 1 to 4. updatePileImages gives the trump icon to the label of the seat
    * that opened the round, and layoutCards positions them only when the local seat is 1.
    */
   public LabeledImage pileView1 = null;
   public LabeledImage pileView2 = null;
   public LabeledImage pileView3 = null;
   public LabeledImage pileView4 = null;

   /**
    * Each field is non-null while its panel is showing. dismissOverlay closes them in the order
    * knock, promo, score, game, menu, and bringOverlaysToFront raises them in the reverse order so
    * the knock panel ends on top.
    */
   public SlidePanel menuOverlay = null;
   public SlidePanel gameOverlay = null;
   public SlidePanel scoreOverlay = null;
   public SlidePanel promoOverlay = null;
   public SlidePanel knockOverlay = null;

   /*
    * Инициализация и подготовка
    */

   public BoardView(Context context, int connectionMode, int localSeat)
   {
      // The view fills its parent, and every card view is attached to it as a direct child; the
      // card positions come only from setX and setY.
      super(context);

      // Any failure during setup is caught and logged with tag "g", so construction always
      // returns, possibly with only some of the cards attached.
      try {
         // Растягиваем на весь экран.
         setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         // Plain green fill, visible wherever onDraw does not draw the background bitmap.
         this.setBackgroundColor(Color.rgb(0, 96, 0));

         // The twelve PointF objects are created once here; layoutSlots and declareTake change
         // them in place and never replace them.
         for (int i = 0; i < 12; i++)
            slotPoints[i] = new PointF();

         // Setup runs only for a seat from 1 to 4. A connection mode outside 0..3 falls back to 0.
         if (localSeat > 0 && localSeat < 5) {
            DurakUiHelper.connectionMode = connectionMode;
            if (connectionMode < 0 || connectionMode > 3)
               DurakUiHelper.connectionMode = 0;
            // Очищаем колоду, стол и места игроков.
            DurakUiHelper.deckPile.clear();
            DurakUiHelper.tablePile.clear();
            DurakUiHelper.seatOne.clear();
            DurakUiHelper.seatTwo.clear();
            DurakUiHelper.seatThree.clear();
            DurakUiHelper.seatFour.clear();

            // A seat that setLocalSeat rejects is only logged, and setup continues with whatever
            // local seat DurakUiHelper already holds.
            if (!DurakUiHelper.setLocalSeat(localSeat))
               DurakUiHelper.logDebug("g", "pl_" + localSeat);

            // The two buttons are added before the cards, so in child order the cards come after
            // them.
            optionsButton = new ButtonView(context, R.drawable.but_opts);
            addView(optionsButton);

            audioButton = new ButtonView(context, R.drawable.but_audi);
            addView(audioButton);

            try {
               // The 36 shared card views are moved onto this board one by one. A null card or a
               // card without a bitmap ends the constructor at that point, so later cards are not
               // attached.
               for (int j = 0; j < 36; j++) {
                  if (null == DurakUiHelper.cards[j]) {
                     DurakUiHelper.logError("g", "c_" + j + "_null");
                     return;
                  }

                  // Переносим карту на этот экран.
                  ViewParent viewParent = DurakUiHelper.cards[j].getParent();
                  // A view can have only one parent, and addView throws if the card is still
                  // attached to a previous board, so it is detached first.
                  if (viewParent != null)
                     ((ViewGroup) viewParent).removeView(DurakUiHelper.cards[j]);

                  if (null == DurakUiHelper.cards[j].bitmap) {
                     DurakUiHelper.logError("g", "c_" + j + "_bmp_null");
                     return;
                  }
                  addView(DurakUiHelper.cards[j]);
               }
            } catch (Throwable th) {
               DurakUiHelper.logException("g2", th);
            }
         }
      } catch (Throwable th) {
         DurakUiHelper.logException("g", th);
      }
   }

   /*
    * Раскладка и перерисовка
    */

   private void resetCards()
   {
      // Puts each of the 36 cards back on the deck anchor with scale 1, no rotation, full opacity,
      // no highlight and side 0. An exception on one card ends the loop, so the cards after it
      // keep their previous state.
      for (int index = 0; index < 36; index++) {
         try {
            PieceView pieceView = DurakUiHelper.cards[index];
            if (null == pieceView)
               DurakUiHelper.logDebug("grc", "cN");
            else {
               // The anchor depends on the compact flag, so the cards go to whichever deck
               // position fanDeck set last.
               pieceView.setX(getStartX());
               pieceView.setY(getStartY());
               pieceView.setScaleX(1);
               pieceView.setScaleY(1);
               pieceView.setRotationX(0);
               pieceView.setRotationY(0);
               pieceView.setRotation(0);
               pieceView.setHighlighted(false);
               pieceView.setAlpha(1);
               pieceView.setSide(0);
            }
         } catch (Throwable th) {
            DurakUiHelper.logException("grc", th);
            break;
         }
      }
   }

   /**
    * Gives the trump-suit icon to the label of the seat in getRoundOpener and null to the others,
    * which clears an icon left from an earlier round. Seats not in play, or without a label, are
    * not touched.
    */
   private void updatePileImages()
   {
      Bitmap bitmap;
      if (DurakUiHelper.seatOne.inPlay && null != pileView1) {
         bitmap = (1 == DurakUiHelper.getRoundOpener()) ? DurakUiHelper.iconBitmaps[DurakUiHelper.getTrumpSuit()] : null;
         pileView1.postFrame(bitmap);
      }

      if (DurakUiHelper.seatTwo.inPlay && null != pileView2) {
         bitmap = (2 == DurakUiHelper.getRoundOpener()) ? DurakUiHelper.iconBitmaps[DurakUiHelper.getTrumpSuit()] : null;
         pileView2.postFrame(bitmap);
      }

      if (DurakUiHelper.seatThree.inPlay && null != pileView3) {
         bitmap = (3 == DurakUiHelper.getRoundOpener()) ? DurakUiHelper.iconBitmaps[DurakUiHelper.getTrumpSuit()] : null;
         pileView3.postFrame(bitmap);
      }

      if (DurakUiHelper.seatFour.inPlay && null != pileView4) {
         bitmap = (4 == DurakUiHelper.getRoundOpener()) ? DurakUiHelper.iconBitmaps[DurakUiHelper.getTrumpSuit()] : null;
         pileView4.postFrame(bitmap);
      }
   }

   /*
    * Ход игры и очередь
    */

   private void planMove()
   {
      // Moves the round clockwise (1→2→3→4→1) to the next seat in play that has cards and did not
      // take the table last, makes it both opener and attacker, clears the last taker, and then
      // picks the defender. Example: opener 3, last taker 4, seat 1 has cards: seat 4 is skipped,
      // so seat 1 opens and attacks, and seat 2 defends if it still holds cards.
      try {
         int it_d;
         if (DurakUiHelper.twoVsTwo) {
            planMoveSecondary();
            return;
         }

         // it_s first holds the last taker, which is skipped when the next opener is chosen; later
         // it is reused for the previous defender.
         int it_s = DurakUiHelper.getLastTaker();
         int it_f = DurakUiHelper.getRoundOpener();

         // Следующее место в игре с картами; если такого нет, остаётся текущее.
         switch (it_f) {
            case 3: {
               if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0 && 4 != it_s)
                  it_d = 4;
               else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0 && 1 != it_s)
                  it_d = 1;
               else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0 && 2 != it_s)
                  it_d = 2;
               else
                  it_d = it_f;
               break;
            }
            case 1: {
               if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0 && 2 != it_s)
                  it_d = 2;
               else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0 && 3 != it_s)
                  it_d = 3;
               else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0 && 4 != it_s)
                  it_d = 4;
               else
                  it_d = it_f;
               break;
            }
            case 2: {
               if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0 && 3 != it_s)
                  it_d = 3;
               else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0 && 4 != it_s)
                  it_d = 4;
               else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0 && 1 != it_s)
                  it_d = 1;
               else
                  it_d = it_f;
               break;
            }
            case 4: {
               if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0 && 1 != it_s)
                  it_d = 1;
               else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0 && 2 != it_s)
                  it_d = 2;
               else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0 && 3 != it_s)
                  it_d = 3;
               else
                  it_d = it_f;
               break;
            }
            // An opener outside 1..4 aborts before any setter runs, so opener, attacker, defender
            // and last taker all stay unchanged.
            default: {
               DurakUiHelper.logError("gsm", "fi_def_" + it_f);
               return;
            }
         }

         // Setter failures are only logged, and the method goes on to the next step.
         if (!DurakUiHelper.setRoundOpener(it_d))
            DurakUiHelper.logDebug("gsm", "fi_" + it_d);

         if (!DurakUiHelper.setAttacker(it_d))
            DurakUiHelper.logDebug("gnm", "ho_" + it_d);

         // With the last taker reset to 0, the next planMove skips no seat unless a take happens
         // in between.
         if (!DurakUiHelper.setLastTaker(0))
            DurakUiHelper.logDebug("gnm", "tks_0");

         // it_s now holds the current defender, which is kept when no seat after the new attacker
         // has cards. The search never tests the attacker's own seat.
         it_s = DurakUiHelper.getDefender();

         // The defender becomes the seat with cards after the new attacker. If there is none, the
         // previous defender from getDefender is kept.
         switch (DurakUiHelper.getAttacker()) {
            case 1: {
               if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                  it_d = 2;
               else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                  it_d = 3;
               else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                  it_d = 4;
               else
                  it_d = it_s;
               break;
            }
            case 2: {
               if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                  it_d = 3;
               else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                  it_d = 4;
               else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                  it_d = 1;
               else
                  it_d = it_s;
               break;
            }
            case 3: {
               if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                  it_d = 4;
               else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                  it_d = 1;
               else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                  it_d = 2;
               else
                  it_d = it_s;
               break;
            }
            case 4: {
               if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                  it_d = 1;
               else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                  it_d = 2;
               else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                  it_d = 3;
               else
                  it_d = it_s;
               break;
            }
            // An attacker outside 1..4 leaves the defender unchanged.
            default: {
               DurakUiHelper.logError("gsm", "ho_def_" + DurakUiHelper.getAttacker());
               return;
            }
         }

         if (!DurakUiHelper.setDefender(it_d))
            DurakUiHelper.logDebug("gsm", "an_" + it_d);
      } catch (Throwable th) {
         DurakUiHelper.logException("gsm", th);
      }
   }

   // Вариант planMove для режима twoVsTwo.
   private void planMoveSecondary()
   {
      // Paired-mode rotation with teams 1 and 3 against 2 and 4. The opener moves to the next seat
      // clockwise unless the other team took the table last, in which case it moves to the
      // opener's partner. The attacker is then that opener, or its partner when the opener's seat
      // is empty. The defender is the next seat clockwise, or that seat's partner when it is
      // empty.
      try {
         int it_s = DurakUiHelper.getLastTaker();
         int it_f = DurakUiHelper.getRoundOpener();
         int it_d, it_t;

         // Example: opener 1 and last taker 4, which belongs to the other team, gives opener 3. If
         // the last taker was 0, 1 or 3 instead, the opener becomes 2.
         switch (it_f) {
            case 1: {
               if (it_s == 2 || it_s == 4)
                  it_d = 3;
               else
                  it_d = 2;
               break;
            }
            case 2: {
               if (it_s == 1 || it_s == 3)
                  it_d = 4;
               else
                  it_d = 3;
               break;
            }
            case 3: {
               if (it_s == 2 || it_s == 4)
                  it_d = 1;
               else
                  it_d = 4;
               break;
            }
            case 4: {
               if (it_s == 1 || it_s == 3)
                  it_d = 2;
               else
                  it_d = 1;
               break;
            }
            default: {
               DurakUiHelper.logError("gsm22", "fi_def_" + it_f);
               return;
            }
         }

         if (!DurakUiHelper.setRoundOpener(it_d))
            DurakUiHelper.logDebug("gsm22", "fi_" + it_d);

         // Attacker and defender start from their current values, so a seat that is not in play
         // leaves the matching role unchanged.
         it_t = DurakUiHelper.getAttacker();
         it_s = DurakUiHelper.getDefender();
         it_f = DurakUiHelper.getRoundOpener();

         switch (it_f) {
            case 1: {
               // Example: opener 1, seat 1 in play but empty: the attack goes to partner seat 3,
               // whether or not seat 3 has cards.
               if (DurakUiHelper.seatOne.inPlay) {
                  if (DurakUiHelper.seatOne.getCount() > 0)
                     it_t = 1;
                  else
                     it_t = 3;
               }
               if (DurakUiHelper.seatTwo.inPlay) {
                  if (DurakUiHelper.seatTwo.getCount() > 0)
                     it_d = 2;
                  else
                     it_d = 4;
               } else
                  it_d = it_s;
               break;
            }
            case 2: {
               if (DurakUiHelper.seatTwo.inPlay) {
                  if (DurakUiHelper.seatTwo.getCount() > 0)
                     it_t = 2;
                  else
                     it_t = 4;
               }
               if (DurakUiHelper.seatThree.inPlay) {
                  if (DurakUiHelper.seatThree.getCount() > 0)
                     it_d = 3;
                  else
                     it_d = 1;
               } else
                  it_d = it_s;
               break;
            }
            case 3: {
               if (DurakUiHelper.seatThree.inPlay) {
                  if (DurakUiHelper.seatThree.getCount() > 0)
                     it_t = 3;
                  else
                     it_t = 1;
               }
               if (DurakUiHelper.seatFour.inPlay) {
                  if (DurakUiHelper.seatFour.getCount() > 0)
                     it_d = 4;
                  else
                     it_d = 2;
               } else
                  it_d = it_s;
               break;
            }
            case 4: {
               if (DurakUiHelper.seatFour.inPlay) {
                  if (DurakUiHelper.seatFour.getCount() > 0)
                     it_t = 4;
                  else
                     it_t = 2;
               }
               if (DurakUiHelper.seatOne.inPlay) {
                  if (DurakUiHelper.seatOne.getCount() > 0)
                     it_d = 1;
                  else
                     it_d = 3;
               } else
                  it_d = it_s;
               break;
            }
            default: {
               DurakUiHelper.logError("gsm", "ho_def_" + DurakUiHelper.getRoundOpener());
               return;
            }
         }

         if (!DurakUiHelper.setAttacker(it_t))
            DurakUiHelper.logDebug("gsm22", "ho_" + it_t);
         if (!DurakUiHelper.setDefender(it_d))
            DurakUiHelper.logDebug("gsm22", "an_" + it_d);
         // As in planMove, the last taker is cleared only after the new roles are set.
         if (!DurakUiHelper.setLastTaker(0))
            DurakUiHelper.logDebug("gsm22", "tks_0");
      } catch (Throwable th) {
         DurakUiHelper.logException("gsm22", th);
      }
   }

   // Считаем координаты 12 ячеек стола: чётные — под ходящие карты, нечётные — под покрывающие.
   private void layoutSlots()
   {
      // Computes all twelve slot positions from the current screen metrics. In portrait the slots
      // form two columns and three rows (middle row slots 0 to 3, top row 4 to 7, bottom row 8 to
      // 11). In landscape they form one row of six columns that spreads out from the centre (slots
      // 0 and 2 innermost, then 4 and 6, then 8 and 10). Each odd slot is its even neighbour moved
      // ds down and right.
      try {
         float x = DurakUiHelper.screenWidth / 2.0f; // центр по X
         float y = DurakUiHelper.screenHeight / 2.0f - DurakUiHelper.marginLarge / 2.0f; // центр по Y
         float w = DurakUiHelper.cardWidth + DurakUiHelper.marginLarge / 2.0f; // ширина карты на столе
         float h = DurakUiHelper.cardHeight + DurakUiHelper.marginLarge / 2.0f; // высота карты на столе
         float ds = DurakUiHelper.marginLarge / 3.0f; // сдвиг покрывающей карты
         float gap;

         if (DurakUiHelper.screenWidth < DurakUiHelper.screenHeight) {
            // The gap is the smaller of the spare width split three ways and the spare height
            // split four ways. It uses paddingSmall (screenWidth minus marginSmall) and
            // cornerRadius (screenHeight minus cardHeight) as the right and bottom edges of the
            // usable area. It can come out negative on a small screen, which pulls the slots
            // closer together.
            gap = Math.min(
                  (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f + w * 2.0f)) / 3.0f,
                  (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f + 3.0f * h)) / 4.0f);
            // The gap is capped at half of marginLarge, so a large screen does not spread the
            // cards far apart.
            if (gap > (DurakUiHelper.marginLarge / 2.0f))
               gap = DurakUiHelper.marginLarge / 2.0f;

            // The left column starts w + gap/2 left of the centre and the right column gap/2 right
            // of it, so the pair is symmetric around x.
            float left = x - (w + gap / 2.0f);
            float right = x + gap / 2.0f;
            float middle = y - h / 2.0f;
            // The middle row is centred on y, and the top and bottom rows sit one slot height plus
            // one gap above and below it.
            float top = (float) (y - (h * 1.5 + gap));
            float bottom = y + (h / 2.0f + gap);

            slotPoints[0].set(left, middle);
            slotPoints[1].set(slotPoints[0].x + ds, slotPoints[0].y + ds);
            slotPoints[2].set(right, middle);
            slotPoints[3].set(slotPoints[2].x + ds, slotPoints[2].y + ds);
            slotPoints[4].set(left, top);
            slotPoints[5].set(slotPoints[4].x + ds, slotPoints[4].y + ds);
            slotPoints[6].set(right, top);
            slotPoints[7].set(slotPoints[6].x + ds, slotPoints[6].y + ds);
            slotPoints[8].set(left, bottom);
            slotPoints[9].set(slotPoints[8].x + ds, slotPoints[8].y + ds);
            slotPoints[10].set(right, bottom);
            slotPoints[11].set(slotPoints[10].x + ds, slotPoints[10].y + ds);
         }
         else {
            // Landscape fits six slot widths and seven gaps into the width between marginSmall and
            // paddingSmall.
            gap = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f + 6.0f * w)) / 7.0f;
            if (gap > (DurakUiHelper.marginLarge / 2.0f))
               gap = DurakUiHelper.marginLarge / 2.0f;

            // The single row is raised 0.8 of a slot height above the centre line y.
            float row = y - h * 0.8f;

            // Example: x 500, w 100, gap 10 gives even-slot left edges of 175 (slot 8), 285 (4),
            // 395 (0), 505 (2), 615 (6) and 725 (10), each 110 apart.
            slotPoints[0].set(x - (w + gap / 2.0f), row);
            slotPoints[1].set(slotPoints[0].x + ds, slotPoints[0].y + ds);
            slotPoints[2].set(gap / 2.0f + x, row);
            slotPoints[3].set(slotPoints[2].x + ds, slotPoints[2].y + ds);
            slotPoints[4].set((float) (x - (2.0f * w + 1.5 * gap)), row);
            slotPoints[5].set(slotPoints[4].x + ds, slotPoints[4].y + ds);
            slotPoints[6].set((float) (w + 1.5 * gap + x), row);
            slotPoints[7].set(slotPoints[6].x + ds, slotPoints[6].y + ds);
            slotPoints[8].set((float) (x - (w * 3.0f + gap * 2.5)), row);
            slotPoints[9].set(slotPoints[8].x + ds, slotPoints[8].y + ds);
            slotPoints[10].set((float) (x + (2.0f * w + gap * 2.5)), row);
            slotPoints[11].set(slotPoints[10].x + ds, slotPoints[10].y + ds);
         }
      } catch (Throwable th) {
         // Only the message is logged, and slotPoints keep whatever values they had before.
         DurakUiHelper.logDebug("gsps", th.getMessage());
      }
   }

   // Снимаем раскрытие с места it_d (0 — со всех мест).
   private void releasePile(int it_d)
   {
      // Collapses a single seat only when that seat is in play and marked fanned; otherwise
      // nothing happens. A seat number outside 0..4 is only logged.
      try {
         ArcLayout arcLayout;
         switch (it_d) {
            case 0: {
               if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.fanned)
                  DurakUiHelper.seatOne.refresh(false);
               if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.fanned)
                  DurakUiHelper.seatTwo.refresh(false);
               if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.fanned)
                  DurakUiHelper.seatThree.refresh(false);
               if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.fanned)
                  DurakUiHelper.seatFour.refresh(false);

               return;
            }
            case 1: {
               if (!DurakUiHelper.seatOne.inPlay || !DurakUiHelper.seatOne.fanned)
                  return;

               arcLayout = DurakUiHelper.seatOne;

               break;
            }
            case 2: {
               if (!DurakUiHelper.seatTwo.inPlay || !DurakUiHelper.seatTwo.fanned)
                  return;

               arcLayout = DurakUiHelper.seatTwo;

               break;
            }
            case 3: {
               if (!DurakUiHelper.seatThree.inPlay || !DurakUiHelper.seatThree.fanned)
                  return;

               arcLayout = DurakUiHelper.seatThree;

               break;
            }
            case 4: {
               if (!DurakUiHelper.seatFour.inPlay || !DurakUiHelper.seatFour.fanned)
                  return;

               arcLayout = DurakUiHelper.seatFour;

               break;
            }
            default: {
               DurakUiHelper.logDebug("gsr", "wh_" + it_d);
               return;
            }
         }

         arcLayout.refresh(false);
      } catch (Throwable th) {
         DurakUiHelper.logException("gsr", th);
      }
   }

   // Очищаем стол и добираем карты из колоды до шести, затем передаём ход.
   private void autoPlayRound(boolean sound)
   {
      // Runs on a background thread and sleeps between steps. If isOverlayShowingAndBusy reports
      // the game as over, nothing is dealt and endTurn is not called.
      try {
         if (isOverlayShowingAndBusy())
            return;

         // Setting retryCount to 0 ends the throw-in phase, so onTouchEvent stops treating short
         // swipes as calls to nextThrower.
         DurakUiHelper.retryCount = 0;
         DurakUiHelper.tablePile.clear();
         System.gc();

         try {
            Thread.sleep(500);
         } catch (Throwable th) {
         }

         // Every fanned seat is collapsed before dealing, because endTurn and syncPileFlags decide
         // again which seats fan for the new round.
         releasePile(0);

         // Нужен ли кому-нибудь добор.
         boolean needCards = false;
         if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() < 6)
            needCards = true;
         if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() < 6)
            needCards = true;
         if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() < 6)
            needCards = true;
         if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() < 6)
            needCards = true;

         // Nothing is dealt when the deck is empty or every seat in play already holds six or more
         // cards; endTurn still runs.
         if (DurakUiHelper.deckPile.count() > 0 && needCards) {
            if (sound)
               VoicePlayer.playResource(R.raw.deck);
            // Moves the deck to its compact position before the cards fly out; endTurn moves it
            // back with fanDeck(false).
            fanDeck(true);

            try {
               Thread.sleep(600);
            } catch (Throwable th) {
            }

            boolean done = false;
            // Cards are dealt one per seat per lap, starting each lap from the seat in
            // getRoundOpener, with 300 ms between cards. Laps repeat until a full lap deals
            // nothing or the deck runs out.
            while (!done && DurakUiHelper.deckPile.count() > 0) {
               // Раздаём по кругу, начиная с места getRoundOpener().
               int it_f = DurakUiHelper.getRoundOpener();
               // Example: with opener 3 and all four seats in play, each lap visits seats 3, 4, 1,
               // 2. An opener outside 1..4 starts the lap at seat 1.
               if (it_f < 1 || it_f > 4)
                  it_f = 1;

               // done stays true only when a whole lap dealt nothing, which ends the loop even if
               // the deck still holds cards.
               done = true;
               for (int seats = 0; seats < 4; seats++) {
                  if (it_f > 4)
                     it_f = 1;

                  if (DurakUiHelper.deckPile.count() == 0)
                     break;

                  ArcLayout arcLayout = DurakUiHelper.getSeat(it_f);
                  // An unknown seat ends the current lap early; the outer loop then stops unless
                  // an earlier seat in that lap received a card.
                  if (null == arcLayout) {
                     DurakUiHelper.logError("gd", "h_" + it_f);
                     break;
                  }

                  if (arcLayout.inPlay && arcLayout.getCount() < 6) {
                     dealCard(it_f);
                     try {
                        Thread.sleep(300);
                     } catch (Throwable th) {
                     }
                     done = false;
                  }

                  it_f++;
               }
            }

            try {
               Thread.sleep(300);
            } catch (Throwable th) {
            }
         }

         // endTurn runs whether or not any card was dealt, so the roles still rotate when the deck
         // is empty.
         endTurn();
      } catch (Throwable th) {
         DurakUiHelper.logException("gd", th);
      }
   }

   /**
    * Starts the next round after the table has been cleared and hands refilled. It picks the
    * roles, highlights the local hand, lays out the seats, returns the deck, refreshes labels and
    * panels, and finally calls attack. It returns at once when the game has ended (locked).
    */
   private void endTurn()
   {
      try {
         if (locked)
            return;

         // planMove must run first because the fanned flags, syncPileFlags and the announcement
         // below all read the new attacker and defender.
         planMove();

         if (DurakUiHelper.seatOne.inPlay) {
            // Only the local seat's cards are marked with setHighlighted(true); other seats are
            // laid out without this.
            if (1 == DurakUiHelper.getLocalSeat())
               for (int c = 0; c < DurakUiHelper.seatOne.getCount(); c++)
                  DurakUiHelper.seatOne.getItem(c).setHighlighted(true);
            DurakUiHelper.seatOne.layoutChildren();
            // A seat is shown collapsed when it is either the attacker or the defender. Every
            // other seat in play is marked as fanned.
            if (1 != DurakUiHelper.getAttacker() &&
                  1 != DurakUiHelper.getDefender())
               DurakUiHelper.seatOne.fanned = true;
         }

         if (DurakUiHelper.seatTwo.inPlay) {
            if (2 == DurakUiHelper.getLocalSeat())
               for (int c = 0; c < DurakUiHelper.seatTwo.getCount(); c++)
                  DurakUiHelper.seatTwo.getItem(c).setHighlighted(true);
            DurakUiHelper.seatTwo.layoutChildren();
            if (2 != DurakUiHelper.getAttacker() &&
                  2 != DurakUiHelper.getDefender())
               DurakUiHelper.seatTwo.fanned = true;
         }

         if (DurakUiHelper.seatThree.inPlay) {
            if (3 == DurakUiHelper.getLocalSeat())
               for (int c = 0; c < DurakUiHelper.seatThree.getCount(); c++)
                  DurakUiHelper.seatThree.getItem(c).setHighlighted(true);
            DurakUiHelper.seatThree.layoutChildren();
            if (3 != DurakUiHelper.getAttacker() &&
                  3 != DurakUiHelper.getDefender())
               DurakUiHelper.seatThree.fanned = true;
         }

         if (DurakUiHelper.seatFour.inPlay) {
            if (4 == DurakUiHelper.getLocalSeat())
               for (int c = 0; c < DurakUiHelper.seatFour.getCount(); c++)
                  DurakUiHelper.seatFour.getItem(c).setHighlighted(true);
            DurakUiHelper.seatFour.layoutChildren();
            if (4 != DurakUiHelper.getAttacker() &&
                  4 != DurakUiHelper.getDefender())
               DurakUiHelper.seatFour.fanned = true;
         }

         // Returns the deck from the compact dealing position to its side anchor.
         fanDeck(false);
         updatePileImages();
         bringOverlaysToFront();
         settled = true;
         pendingRefresh = false;

         // The loop above marks every seat that neither attacks nor defends as fanned, so
         // syncPileFlags finds each of them mismatched and calls refresh(false). The attacker and
         // defender get refresh(true) unless they are already fanned.
         syncPileFlags();

         // The announcement is only considered when the local seat attacks and still has cards.
         int it_t = DurakUiHelper.getAttacker();
         if (it_t == DurakUiHelper.getLocalSeat()) {
            ArcLayout arcLayout = DurakUiHelper.getSeat(it_t);
            if (null != arcLayout) {
               int cardCount = arcLayout.getCount();
               if (cardCount > 0) {
                  try {
                     Thread.sleep(300);
                  } catch (Throwable th) {
                  }

                  // With seat four in play the announcement always plays, unless this is the first
                  // turn after a deal. With fewer seats, (int)(Math.random() * 2) is 0 or 1, which
                  // gives a one-in-two chance.
                  boolean announce;
                  if (DurakUiHelper.seatFour.inPlay)
                     announce = !dealt;
                  else
                     announce = (int) (Math.random() * 2) != 0 && !dealt;

                  if (announce)
                     VoicePlayer.playHourAnnouncement();
               }
            }
         }
         try {
            Thread.sleep(600);
         } catch (Throwable th) {
         }

         // Passing null only updates ready for the new attacker. The end-of-game checks in
         // attack() are skipped.
         attack(DurakUiHelper.getAttacker(), null);
         // dealt is cleared only after attack, so every later endTurn of this game may play the
         // announcement.
         dealt = false;
         moving = false;
      } catch (Throwable th) {
         DurakUiHelper.logException("gdof", th);
      }
   }

   /**
    * Posts to the main looper and animates the deck into a stepped stack at the current anchor.
    * Cards move in groups of three: every third index adds density in x and 2·density in y. The
    * last card sits exactly on the anchor. Example: density 2, marginLarge 30, anchor (100, 50):
    * card 0 goes to (79, 38) and card 4 to (81, 42). Nothing happens while the board is locked.
    */
   private void fanDeck(final boolean compactMode)
   {
      final Handler mainHandler = new Handler(getContext().getMainLooper());
      mainHandler.post(new Runnable() {
         @Override
         public void run() {
            try {
               if (locked)
                  return;
               // compact is set before the anchor is read, so getStartX and getStartY already
               // return the new position.
               compact = compactMode;

               int cardCount = DurakUiHelper.deckPile.count();
               if (cardCount <= 0)
                  return;

               float left = getStartX();
               float top = getStartY();

               AnimatorSet animatorSet = new AnimatorSet();
               // The duration is 250 ms divided by animationSpeed using integer division. For
               // example, speed 4 gives 62 ms. An animationSpeed of 0 would throw inside the posted
               // runnable, and that throw is caught and logged.
               animatorSet.setDuration(250 / DurakUiHelper.animationSpeed);

               for (int c = 0; c < cardCount; c++) {
                  float left_c = (float) (left - DurakUiHelper.marginLarge * 0.7 + DurakUiHelper.density * 1.0f * (c / 3));
                  float top_c = (float) (top - DurakUiHelper.marginLarge * 0.4 + DurakUiHelper.density * 2.0f * (c / 3));
                  // The last card ignores the stepped offset and lands exactly on the anchor.
                  if (c == (cardCount - 1))
                  {
                     left_c = left;
                     top_c = top;
                  }
                  View currentCard = DurakUiHelper.deckPile.get(c);
                  if (null != currentCard){
                     try {
                        // Repeated playTogether calls add to one set, so every deck card moves at
                        // once when the set starts.
                        animatorSet.playTogether(
                              ObjectAnimator.ofFloat(currentCard, "X", currentCard.getX(), left_c),
                              ObjectAnimator.ofFloat(currentCard, "Y", currentCard.getY(), top_c));
                     } catch (Throwable th) {
                        // If an animator cannot be built, the card is placed at its final position
                        // without animation.
                        currentCard.setX(left_c);
                        currentCard.setY(top_c);
                     }
                  }
               }
               animatorSet.start();
            } catch (Throwable th) {
               DurakUiHelper.logException("gdon", th);
            }
         }
      });
   }

   /**
    * In compact mode the deck is centred horizontally and moved half of marginLarge to the right.
    * Otherwise it sits one card width to the left of marginSmall.
    */
   private float getStartX()
   {
      return compact
            ? (DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2.0f + DurakUiHelper.marginLarge / 2.0f
            : DurakUiHelper.marginSmall - DurakUiHelper.cardWidth;
   }

   /**
    * In compact mode the card is centred vertically between paddingLarge and cornerRadius and then
    * moved down half of marginLarge. Otherwise it sits one card height above paddingLarge.
    */
   private float getStartY()
   {
      return compact
            ? DurakUiHelper.paddingLarge + (DurakUiHelper.cornerRadius - DurakUiHelper.paddingLarge - DurakUiHelper.cardHeight) / 2.0f + DurakUiHelper.marginLarge / 2.0f
            : DurakUiHelper.paddingLarge - DurakUiHelper.cardHeight;
   }

   /**
    * For each seat in play, the wanted state is "this seat attacks or defends". refresh is called
    * with that value only when the seat's fanned flag differs, so seats already in the wanted
    * state are not laid out again.
    */
   private void syncPileFlags()
   {
      try {
         if (DurakUiHelper.seatOne.inPlay) {
            boolean compactTable = (1 == DurakUiHelper.getAttacker() || 1 == DurakUiHelper.getDefender());
            if (DurakUiHelper.seatOne.fanned != compactTable)
               DurakUiHelper.seatOne.refresh(compactTable);
         }

         if (DurakUiHelper.seatTwo.inPlay) {
            boolean compactTable = (2 == DurakUiHelper.getAttacker() || 2 == DurakUiHelper.getDefender());
            if (DurakUiHelper.seatTwo.fanned != compactTable)
               DurakUiHelper.seatTwo.refresh(compactTable);
         }

         if (DurakUiHelper.seatThree.inPlay) {
            boolean compactTable = (3 == DurakUiHelper.getAttacker() || 3 == DurakUiHelper.getDefender());
            if (DurakUiHelper.seatThree.fanned != compactTable)
               DurakUiHelper.seatThree.refresh(compactTable);
         }

         if (DurakUiHelper.seatFour.inPlay) {
            boolean compactTable = (4 == DurakUiHelper.getAttacker() || 4 == DurakUiHelper.getDefender());
            if (DurakUiHelper.seatFour.fanned != compactTable)
               DurakUiHelper.seatFour.refresh(compactTable);
         }
      } catch (Throwable th) {
         DurakUiHelper.logException("gex", th);
      }
   }

   /**
    * Turns the table cards in two steps. They rotate about Y from 0 to 90 degrees until edge-on,
    * then, when that ends, their highlight is cleared and they rotate from −90 back to 0. This way
    * the highlight change happens while the cards are edge-on. Every exception here is swallowed.
    */
   private void flipAllCards()
   {
      // The Handler is built from DurakUiHelper.gameBoard's context instead of this view's
      // context.
      final Handler mainHandler = new Handler(DurakUiHelper.gameBoard.getContext().getMainLooper());
      mainHandler.post(new Runnable() {
         @Override
         public void run() {
            try {
               AnimatorSet animatorSet = new AnimatorSet();
               animatorSet.setDuration(250 / DurakUiHelper.animationSpeed);

               for (int d = 0; d < 12; d++) {
                  PieceView cardView = DurakUiHelper.tablePile.get(d);
                  if (null != cardView) {
                     try {
                        // Animators added with play() and no ordering all start together when the
                        // set starts.
                        animatorSet.play(ObjectAnimator.ofFloat(cardView, "rotationY", 0, 90));
                     } catch (Throwable th) {
                        cardView.setRotationY(90);
                     }
                  }
               }

               // The second half is built only when the first ends, so it reads the table pile as
               // it is at that moment.
               animatorSet.addListener(new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                     try {
                        AnimatorSet backSet = new AnimatorSet();
                        backSet.setDuration(250 / DurakUiHelper.animationSpeed);

                        for (int d = 0; d < 12; d++) {
                           PieceView cardView = DurakUiHelper.tablePile.get(d);
                           if (null != cardView) {
                              try {
                                 cardView.setHighlighted(false);
                                 backSet.play(ObjectAnimator.ofFloat(cardView, "rotationY", -90, 0));
                              } catch (Throwable th) {
                                 cardView.setHighlighted(false);
                                 cardView.setRotationY(0);
                              }
                           }
                        }
                        backSet.start();
                     } catch (Throwable th) {
                     }
                  }
               });
               animatorSet.start();
            } catch (Throwable th) {
            }
         }
      });
   }

   // Проверка конца партии и учёт её результата.
   private boolean isOverlayShowingAndBusy()
   {
      // Returns false while the deck still has cards and true once the game is over, locking the
      // board, updating the statistics and playing the result. It also returns true on any
      // exception, or when the local seat has no layout, which makes autoPlayRound stop. The local
      // seat with no cards left is counted in statDone and passed to playResult.
      try {
         int it_s, it_v;
         // The game cannot end while the deck still holds cards.
         if (DurakUiHelper.deckPile.count() > 0)
            return false;

         // In paired mode a team wins when one of its seats still holds cards and both opposing
         // seats are empty. variantCode takes the first remaining seat of that team. If all four
         // seats are empty, the game also ends; otherwise the board is unlocked, as in the
         // standard mode.
         if (DurakUiHelper.twoVsTwo) {
            // Example: seats 2 and 4 are empty and seat 3 still has cards: team 1 and 3 is still
            // holding, variantCode becomes 3, and the board locks.
            if ((DurakUiHelper.seatOne.getCount() > 0 || DurakUiHelper.seatThree.getCount() > 0) &&
                  DurakUiHelper.seatTwo.getCount() == 0 &&
                  DurakUiHelper.seatFour.getCount() == 0) {
               DurakUiHelper.variantCode = (DurakUiHelper.seatOne.getCount() > 0) ? 1 : 3;
               locked = true;
            } else if ((DurakUiHelper.seatTwo.getCount() > 0 || DurakUiHelper.seatFour.getCount() > 0) &&
                  DurakUiHelper.seatOne.getCount() == 0 &&
                  DurakUiHelper.seatThree.getCount() == 0) {
               DurakUiHelper.variantCode = (DurakUiHelper.seatTwo.getCount() > 0) ? 2 : 4;
               locked = true;
            }
            else if (DurakUiHelper.seatOne.getCount() == 0 && DurakUiHelper.seatTwo.getCount() == 0 &&
                  DurakUiHelper.seatThree.getCount() == 0 && DurakUiHelper.seatFour.getCount() == 0)
               locked = true;
            else
               locked = false;
         } else {
            // variantCode ends as the highest-numbered seat still holding cards. Example: only
            // seat 3 has cards, so it_v is 1, variantCode is 3 and the board locks. When every
            // seat is empty, it_v is 0 and variantCode keeps its previous value.
            it_v = 0;
            // Считаем места, у которых остались карты.
            if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0) {
               DurakUiHelper.variantCode = 1;
               it_v++;
            }
            if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0) {
               DurakUiHelper.variantCode = 2;
               it_v++;
            }
            if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0) {
               DurakUiHelper.variantCode = 3;
               it_v++;
            }
            if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0) {
               DurakUiHelper.variantCode = 4;
               it_v++;
            }
            locked = it_v < 2;
         }

         if (locked) {
            // cheat is true when the local seat has no cards left; in paired mode its partner must
            // be empty as well.
            boolean cheat;
            ready = true;
            moving = false;
            it_s = DurakUiHelper.getLocalSeat();

            ArcLayout gameLayout = DurakUiHelper.getSeat(it_s);
            // A local seat with no layout ends the method early, after the board is already locked
            // and ready but before any statistics are recorded.
            if (null == gameLayout) {
               DurakUiHelper.logDebug("ggo", "h_" + it_s);
               return true;
            }

            if (DurakUiHelper.twoVsTwo) {
               ArcLayout cheaterLayout = null;
               switch (it_s) {
                  case 1: {
                     cheaterLayout = DurakUiHelper.getSeat(3);
                     break;
                  }
                  case 2: {
                     cheaterLayout = DurakUiHelper.getSeat(4);
                     break;
                  }
                  case 3: {
                     cheaterLayout = DurakUiHelper.getSeat(1);
                     break;
                  }
                  case 4: {
                     cheaterLayout = DurakUiHelper.getSeat(2);
                     break;
                  }
               }

               cheat = (null != cheaterLayout) && (0 == gameLayout.getCount()) &&
                     (0 == cheaterLayout.getCount());
            } else
               cheat = (0 == gameLayout.getCount());

            // Offline games (connectionMode 0) count per computerLevel 1 to 3: transferRules uses
            // counters 5 to 7, otherwise 1 to 3. Any other level updates no counter. Connected
            // games use counter 8 under transferRules, else 4.
            if (DurakUiHelper.connectionMode == 0) {
               if (DurakUiHelper.transferRules) {
                  switch (DurakUiHelper.computerLevel) {
                     case 1:
                        MainActivity.statTotal5++;
                        if (cheat)
                           MainActivity.statDone5++;
                        break;
                     case 2:
                        MainActivity.statTotal6++;
                        if (cheat)
                           MainActivity.statDone6++;
                        break;
                     case 3:
                        MainActivity.statTotal7++;
                        if (cheat)
                           MainActivity.statDone7++;
                        break;
                  }
               } else {
                  switch (DurakUiHelper.computerLevel) {
                     case 1:
                        MainActivity.statTotal1++;
                        if (cheat)
                           MainActivity.statDone1++;
                        break;
                     case 2:
                        MainActivity.statTotal2++;
                        if (cheat)
                           MainActivity.statDone2++;
                        break;
                     case 3:
                        MainActivity.statTotal3++;
                        if (cheat)
                           MainActivity.statDone3++;
                        break;
                  }
               }
            } else {
               if (it_s == 1) {
                  // Player count: 4 when seat two is in play, else 3 when seat four is, else 2.
                  // Example: seats 1, 3 and 4 in play gives 3.
                  int it_a = DurakUiHelper.seatTwo.inPlay ? 4 :
                        (DurakUiHelper.seatFour.inPlay ? 3 : 2);
                  // connectionMode 1 is labelled Bluetooth, 2 Online, and any other value WiFi.
                  String log_s = (1 == DurakUiHelper.connectionMode) ? "Bluetooth_" + it_a + "pl" :
                        ((2 == DurakUiHelper.connectionMode) ? "Online_" + it_a + "pl" : "WiFi_" + it_a + "pl");

                  DurakUiHelper.sendLogAsync("over__", "Android", log_s);
                  // Only the local seat 1 broadcasts the game-over message in connectionMode 2.
                  if ((2 == DurakUiHelper.connectionMode) && (1 == DurakUiHelper.getLocalSeat()))
                     GameConnection.broadcast(false, "over_" + it_a);
               }

               if (DurakUiHelper.transferRules) {
                  MainActivity.statTotal8++;
                  if (cheat)
                     MainActivity.statDone8++;
               } else {
                  MainActivity.statTotal4++;
                  if (cheat)
                     MainActivity.statDone4++;
               }
            }

            // The result sound and message 29 play on every game end, in both offline and
            // connected modes.
            VoicePlayer.playResult(cheat);
            DurakUiHelper.showMessageById(29, 1);

            // The remote config is requested only when the local side finished with no cards.
            if (cheat) {
               PromoManager.fetchRemoteConfig();
            }
         }
         return locked;
      } catch(Throwable th) {
         // Returning true on failure means callers treat the game as over and do not continue the
         // round.
         DurakUiHelper.logException("ggo", th);
         return true;
      }
   }

   /**
    * Posts to the main looper. The panel is created only when none is showing, so a second knock
    * while one is open is dropped together with its sound.
    */
   public void showKnock(final char status, final String additional)
   {
      Handler handler = new Handler(getContext().getMainLooper());
      handler.post(new Runnable() {
         @Override
         public void run() {
            try {
               if (null == knockOverlay)
               {
                  knockOverlay = new ActionView(status, additional);
                  knockOverlay.slide(true);
                  VoicePlayer.playResource(R.raw.knock);
               }
            } catch (Throwable th) {
               DurakUiHelper.logDebug("goi", th.getMessage());
            }
         }
      });
   }

   /**
    * Posts to the main looper. Type 11 opens app.game.ai.MenuView, 12 the Bluetooth panel, 13 the
    * network panel, and 14 the NSD discovery host.
    */
   public void showGameOverlay(final int type)
   {
      Handler handler = new Handler(getContext().getMainLooper());
      handler.post(new Runnable() {
         @Override
         public void run() {
            try {
               // A request while any game panel is set is ignored, and in that case the board is
               // not locked either.
               if (null != gameOverlay)
                  return;

               // Opening a game overlay locks the board even when the type is not one of 11 to 14
               // and no panel opens.
               locked = true;
               switch (type) {
                  case 11: {
                     gameOverlay = new app.game.ai.MenuView();
                     break;
                  }
                  case 12: {
                     gameOverlay = new BluetoothPanel();
                     break;
                  }
                  case 13: {
                     gameOverlay = new NetworkPanel();
                     break;
                  }
                  case 14: {
                     gameOverlay = new NsdDiscoveryHost();
                     break;
                  }
               }

               if (null != gameOverlay)
                  gameOverlay.slide(true);
            } catch (Throwable th) {
               DurakUiHelper.logDebug("goj", th.getMessage());
            }
         }
      });
   }

   /**
    * Unlike showKnock, this creates the panel directly on the calling thread without posting to
    * the main looper.
    */
   public void showMenuOverlay()
   {
      try {
         if (null == menuOverlay) {
            menuOverlay = new MenuView();
            menuOverlay.slide(true);
         }
      } catch (Throwable th) {
         DurakUiHelper.logDebug("goo", th.getMessage());
      }
   }

   /**
    * Places the deck, the table cards and, for local seat 1, the seats and labels from the current
    * geometry, all without animation. onLayout calls it when the size changes, and loadDeal calls
    * it after stacking the deck. The deck uses the same stepped offsets as fanDeck and tilts each
    * card by rotationX = iconScale.
    */
   protected void layoutCards()
   {
      try {
         float r_x = getStartX();
         float r_y = getStartY();

         int cardCount = DurakUiHelper.deckPile.count();
         for (int i = 0; i < cardCount; i++) {
            PieceView pieceView = DurakUiHelper.deckPile.get(i);
            if (null == pieceView) {
               DurakUiHelper.logDebug("gr", "c_");
               continue;
            }

            float left_d = (float) (r_x - DurakUiHelper.marginLarge * 0.7 + DurakUiHelper.density * 1.0f * (i / 3));
            float top_d = (float) (r_y - DurakUiHelper.marginLarge * 0.4 + DurakUiHelper.density * 2.0f * (i / 3));

            if (i == (cardCount - 1)) {
               left_d = r_x;
               top_d = r_y;
            }

            pieceView.setX(left_d);
            pieceView.setY(top_d);
            pieceView.setRotationX(DurakUiHelper.iconScale);
         }

         // Recomputing the slots here also replaces any staircase positions that declareTake drew.
         layoutSlots();

         for (int i = 0; i < 12; i++) {
            View boardView = DurakUiHelper.tablePile.get(i);
            if (null != boardView) {
               boardView.setX(slotPoints[i].x);
               boardView.setY(slotPoints[i].y);
            }
         }

         // For any local seat other than 1, the method returns here, so seat layouts and labels
         // are not repositioned and bringOverlaysToFront is skipped.
         if (DurakUiHelper.getLocalSeat() != 1)
            return;

         // Позиционируем подписи мест игроков.
         if (DurakUiHelper.seatOne.inPlay) {
            // Each seat is refreshed with its own current fanned value.
            DurakUiHelper.seatOne.refresh(DurakUiHelper.seatOne.fanned);
            if (null != pileView1) {
               // Seat 1's label is placed near the bottom centre, seat 2's near the left edge,
               // seat 3's near the top and seat 4's near the right edge, each offset by
               // avatarSize.
               pileView1.setX(DurakUiHelper.screenWidth / 2.0f - DurakUiHelper.baseSize * 2);
               pileView1.setY(DurakUiHelper.cornerRadius - DurakUiHelper.baseSize / 2.0f - DurakUiHelper.avatarSize);
            }
         }

         if (DurakUiHelper.seatTwo.inPlay) {
            DurakUiHelper.seatTwo.refresh(DurakUiHelper.seatTwo.fanned);
            if (null != pileView2) {
               pileView2.setX(DurakUiHelper.marginSmall + DurakUiHelper.baseSize / 2.0f + DurakUiHelper.avatarSize);
               pileView2.setY(DurakUiHelper.screenHeight / 2.0f - DurakUiHelper.avatarSize);
            }
         }

         if (DurakUiHelper.seatThree.inPlay) {
            DurakUiHelper.seatThree.refresh(DurakUiHelper.seatThree.fanned);
            if (null != pileView3) {
               pileView3.setX(DurakUiHelper.screenWidth / 2.0f - DurakUiHelper.avatarSize);
               pileView3.setY(DurakUiHelper.paddingLarge + DurakUiHelper.baseSize / 2.0f);
            }
         }

         if (DurakUiHelper.seatFour.inPlay) {
            DurakUiHelper.seatFour.refresh(DurakUiHelper.seatFour.fanned);
            if (null != pileView4) {
               pileView4.setX(DurakUiHelper.paddingSmall - DurakUiHelper.baseSize / 2.0f - DurakUiHelper.avatarSize);
               pileView4.setY(DurakUiHelper.screenHeight / 2.0f + DurakUiHelper.avatarSize);
            }
         }

         bringOverlaysToFront();
      } catch (Throwable th) {
         DurakUiHelper.logException("gr", th);
      }
   }

   /**
    * The compact parameter shadows the field of the same name and goes only to ScoreBoardView; the
    * deck's compact flag is not changed.
    */
   public void showScoreOverlay(boolean compact)
   {
      try {
         if (scoreOverlay == null) {
            scoreOverlay = new ScoreBoardView(compact);
            VoicePlayer.playResource(R.raw.rotation);
            scoreOverlay.slide(true);
         }
      } catch (Throwable th) {
         DurakUiHelper.logDebug("gos", th.getMessage());
      }
   }

   /**
    * Shows PromoView with argument 2 unless a promo panel is already set.
    */
   public void showUpgradeOverlay()
   {
      try {
         if (null == promoOverlay) {
            promoOverlay = new PromoView(2);
            promoOverlay.slide(true);
         }
      } catch (Throwable th) {
         DurakUiHelper.logDebug("gou", th.getMessage());
      }
   }

   public void reset()
   {
   }

   // Убираем карты со стола и переходим к добору.
   protected void discardTable(int it_d)
   {
      // Runs on a background thread: it collapses the attacker's seat, may play a voice line,
      // flips the table cards, fades them out and then refills the hands through autoPlayRound.
      // Nothing happens once the game is over.
      try {
         if (locked)
            return;

         // ready goes false and moving true for the whole sequence, so touches are ignored until
         // attack, defend or throwIn set ready again.
         ready = false;
         moving = true;

         try {
            Thread.sleep(600);
         } catch (Throwable th) {
         }

         releasePile(DurakUiHelper.getAttacker());

         // The answer voice plays only when it_d is not the local seat and both it_d and the
         // defender still hold cards; isSeatMale(it_d) chooses the voice.
         if (it_d != DurakUiHelper.getLocalSeat()) {
            ArcLayout arcLayout = DurakUiHelper.getSeat(it_d);
            if (null != arcLayout) {
               if (arcLayout.getCount() > 0) {
                  arcLayout = DurakUiHelper.getSeat(DurakUiHelper.getDefender());
                  if (null != arcLayout) {
                     if (arcLayout.getCount() > 0) {
                        try {
                           Thread.sleep(300);
                        } catch (Throwable th) {
                        }
                        VoicePlayer.playAnswer(DurakUiHelper.isSeatMale(it_d));
                        try {
                           Thread.sleep(500);
                        } catch (Throwable th) {
                        }
                     }
                  }
               }
            }
         }

         try {
            Thread.sleep(300);
         } catch (Throwable th) {
         }

         // The flip is posted to the main looper, and the 600 ms sleep gives its two steps time to
         // run before the fade starts.
         flipAllCards();

         try {
            Thread.sleep(600);
         } catch (Throwable th) {
         }

         // The faded cards keep alpha 0 on the board; resetCards in the next loadDeal sets alpha
         // back to 1.
         final Handler mainHandler = new Handler(getContext().getMainLooper());
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               try {
                  AnimatorSet animatorSet = new AnimatorSet();
                  animatorSet.setDuration(250 / DurakUiHelper.animationSpeed);

                  for (int d = 11; d >= 0; d--) {
                     PieceView cardView = DurakUiHelper.tablePile.get(d);
                     if (null != cardView) {
                        try {
                           animatorSet.play(ObjectAnimator.ofFloat(cardView, "alpha", 1, 0));
                        } catch (Throwable th) {
                           cardView.setVisibility(View.INVISIBLE);
                        }
                     }
                  }
                  animatorSet.start();
               } catch (Throwable th) {
               }
            }
         });

         try {
            Thread.sleep(300);
         } catch (Throwable th) {
         }

         // autoPlayRound clears tablePile, which drops the faded cards from the table model.
         autoPlayRound(false);
      } catch (Throwable th) {
         DurakUiHelper.logException("go", th);
      }
   }

   /*
    * Правила игры: свободные ячейки и доступность хода
    */

   protected boolean hasPlayableMove()
   {
      // Finds the seat that would act after the defender and returns true when that seat holds
      // more cards than there are on the table. Example: 3 cards on the table and that seat holds
      // 4 gives true. It returns false for invalid roles, when no seat qualifies, and on any
      // exception.
      boolean skip;
      try {
         int it_c = 0, it_t, it_a;

         it_t = DurakUiHelper.getAttacker();
         if (it_t < 1 || it_t > 4) {
            DurakUiHelper.logError("gpc", "m_" + it_t);
            return false;
         }

         it_a = DurakUiHelper.getDefender();
         if (it_a < 1 || it_a > 4) {
            DurakUiHelper.logError("gpc", "m_" + it_t + "_a_" + it_a);
            return false;
         }

         skip = false;

         // In paired mode the seat is one of the defender's two opponents, and the one that is not
         // the current attacker is tried first. Example: defender 1 and attacker 4: seat 2 is
         // tried first, then seat 4.
         if (DurakUiHelper.twoVsTwo) {
            switch (it_a) {
               case 1: {
                  if (4 == it_t) {
                     if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                        it_c = 2;
                     else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                        it_c = 4;
                     else
                        it_c = 0;
                  } else {
                     if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                        it_c = 4;
                     else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                        it_c = 2;
                     else
                        it_c = 0;
                  }
                  break;
               }
               case 2: {
                  if (1 == it_t) {
                     if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                        it_c = 3;
                     else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                        it_c = 1;
                     else
                        it_c = 0;
                  } else {
                     if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                        it_c = 1;
                     else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                        it_c = 3;
                     else
                        it_c = 0;
                  }
                  break;
               }
               case 3: {
                  if (2 == it_t) {
                     if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                        it_c = 4;
                     else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                        it_c = 2;
                     else
                        it_c = 0;
                  } else {
                     if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                        it_c = 2;
                     else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                        it_c = 4;
                     else
                        it_c = 0;
                  }
                  break;
               }
               case 4: {
                  if (3 == it_t) {
                     if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                        it_c = 1;
                     else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                        it_c = 3;
                     else
                        it_c = 0;
                  } else {
                     if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                        it_c = 3;
                     else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                        it_c = 1;
                     else
                        it_c = 0;
                  }
                  break;
               }
            }
         } else {
            // In standard mode it is the next seat clockwise after the defender that is in play
            // and has cards; this can be the attacker.
            switch (it_a) {
               case 1: {
                  if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                     it_c = 2;
                  else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                     it_c = 3;
                  else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                     it_c = 4;
                  else
                     it_c = 0;
                  break;
               }
               case 2: {
                  if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                     it_c = 3;
                  else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                     it_c = 4;
                  else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                     it_c = 1;
                  else
                     it_c = 0;
                  break;
               }
               case 3: {
                  if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                     it_c = 4;
                  else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                     it_c = 1;
                  else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                     it_c = 2;
                  else
                     it_c = 0;
                  break;
               }
               case 4: {
                  if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                     it_c = 1;
                  else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                     it_c = 2;
                  else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                     it_c = 3;
                  else
                     it_c = 0;
                  break;
               }
            }
         }

         if (it_c < 1)
            return false;

         ArcLayout arcLayout = DurakUiHelper.getSeat(it_c);
         if (null == arcLayout) {
            DurakUiHelper.logError("gpc", "h_" + it_c);
            return false;
         }

         // Compares the chosen seat's card count with the number of cards on the table, attacking
         // and covering cards together.
         skip = arcLayout.getCount() > DurakUiHelper.tablePile.count();
      } catch (Throwable th) {
         DurakUiHelper.logException("gpc", th);
         return false;
      }
      return skip;
   }

   /**
    * Checks that the board is unlocked, the seat is 1..4 and the table holds 1 to 3 cards, then
    * returns the first empty even slot among 2, 4 and 6. It returns −1 when a check fails or all
    * three are taken. Example: slots 0 and 1 filled and slot 2 empty gives 2.
    */
   protected int transfer(int it_d, PieceView cardView)
   {
      int freeIndex;
      try {
         if (locked)
            return -1;

         if (it_d < 1 || it_d > 4) {
            DurakUiHelper.logError("gp3", "f_" + DurakUiHelper.getRoundOpener()
                  + "_m_" + DurakUiHelper.getAttacker() + "_a_" + it_d);
            return -1;
         }

         int cardCount = DurakUiHelper.tablePile.count();
         // With 4 or more cards on the table the call is rejected and logged together with the
         // current opener, attacker and defender.
         if (cardCount < 1 || cardCount >= 4) {
            DurakUiHelper.logError("gp2", "f_" + DurakUiHelper.getRoundOpener()
                  + "_m_" + DurakUiHelper.getAttacker() + "_a_" + DurakUiHelper.getDefender()
                  + "_t_" + cardCount);
            return -1;
         }
         // Even slots hold the attacking cards; slot 0 is never returned.
         for (int i = 2; i < 8; i += 2) {
            if (DurakUiHelper.tablePile.get(i) == null)
               return i;
         }
         freeIndex = -1;
      } catch (Throwable th) {
         DurakUiHelper.logException("gp", th);
         return -1;
      }
      return freeIndex;
   }

   /*
    * Сервис: проверки, таймеры, рассылка сообщений
    */

   protected void beginTurn()
   {
      ArcLayout arcLayout;
      // Locks the board, marks it ready and not moving, plays a sound and shows message 60, then
      // increments the defender's state counter. In paired mode the partner gets the same value.
      // Example: defender 2 with state 3 ends with state 4, and seat 4's state becomes 4 too.
      // attack later compares this counter with card ranks.
      try {
         locked = true;
         ready = true;
         moving = false;

         VoicePlayer.playResource(R.raw.uho__0);
         DurakUiHelper.showMessageById(60, 1);

         int it_t = DurakUiHelper.getDefender();
         arcLayout = DurakUiHelper.getSeat(it_t);

         if (null == arcLayout)
            return;

         // The counter is pre-incremented, so the stored value and the copy given to the partner
         // are equal.
         int state = ++arcLayout.state;
         if (DurakUiHelper.twoVsTwo) {
            // Парному месту присваиваем то же значение.
            switch (it_t) {
               case 1: {
                  DurakUiHelper.seatThree.state = state;
                  break;
               }
               case 2: {
                  DurakUiHelper.seatFour.state = state;
                  break;
               }
               case 3: {
                  DurakUiHelper.seatOne.state = state;
                  break;
               }
               case 4: {
                  DurakUiHelper.seatTwo.state = state;
                  break;
               }
            }
         }
      } catch (Throwable th) {
         DurakUiHelper.logException("gpo", th);
      }
   }

   // Место it_f забирает все карты со стола.
   protected void takeTable(int it_f)
   {
      ArcLayout arcLayout;
      PieceView cardView;
      float c_x, c_y, c_r;
      int i, it_v;

      // Runs on a background thread: it collapses the attacker's seat, flips the table cards when
      // another seat takes, moves every table card into the taker's layout with an animation,
      // resets the slots and refills the hands. Nothing happens once the game is over.
      try {
         if (locked)
            return;

         ready = false;
         moving = true;

         try {
            Thread.sleep(300);
         } catch (Throwable th) {
         }

         releasePile(DurakUiHelper.getAttacker());

         try {
            Thread.sleep(300);
         } catch (Throwable th) {
         }

         // When the local seat takes, the cards are not flipped before they fly into its hand.
         if (it_f != DurakUiHelper.getLocalSeat()) {
            flipAllCards();
            try {
               Thread.sleep(500);
            } catch (Throwable th) {
            }
         }

         arcLayout = DurakUiHelper.getSeat(it_f);
         if (null == arcLayout) {
            DurakUiHelper.logError("gtk", "ha_" + it_f);
            return;
         }

         // Every card flies to the same point, the taker's finalX and finalY, adjusted below by
         // orientation.
         c_x = arcLayout.finalX;
         c_y = arcLayout.finalY;
         c_r = 0;

         it_v = DurakUiHelper.getLocalSeat();

         // From local seat 1 or 3, seats 1 and 3 are horizontal (rotation 180) and seats 2 and 4
         // are sideways (rotation 90, moved reserveSlot right and up). From local seat 2 or 4 the
         // roles swap. Any other local seat leaves the rotation 0 and the point unchanged.
         switch (it_v) {
            case 1:
            case 3: {
               switch (it_f) {
                  case 1: {
                     c_r = 180;
                     break;
                  }
                  case 2: {
                     c_x += (float) DurakUiHelper.reserveSlot;
                     c_y -= (float) DurakUiHelper.reserveSlot;
                     c_r = 90;
                     break;
                  }
                  case 3: {
                     c_r = 180;
                     break;
                  }
                  case 4: {
                     c_x += (float) DurakUiHelper.reserveSlot;
                     c_y -= (float) DurakUiHelper.reserveSlot;
                     c_r = 90;
                     break;
                  }
               }
               break;
            }
            case 2:
            case 4: {
               switch (it_f) {
                  case 1: {
                     c_x += (float) DurakUiHelper.reserveSlot;
                     c_y -= (float) DurakUiHelper.reserveSlot;
                     c_r = 90;
                     break;
                  }
                  case 2: {
                     c_r = 180;
                     break;
                  }
                  case 3: {
                     c_x += (float) DurakUiHelper.reserveSlot;
                     c_y -= (float) DurakUiHelper.reserveSlot;
                     c_r = 90;
                     break;
                  }
                  case 4: {
                     c_r = 180;
                     break;
                  }
               }
               break;
            }
         }

         it_v = DurakUiHelper.getLocalSeat();
         // Cards go from slot 11 down to 0, 150 ms apart, so the last card played lands first.
         for (i = 11; i >= 0; i--) {
            cardView = DurakUiHelper.tablePile.get(i);
            if (null == cardView)
               continue;

            if (!arcLayout.addItem(cardView))
               DurakUiHelper.logDebug("gtk", "ins");

            // The animation starts from the card's current rotation, which includes the random
            // tilt from placeCard.
            float c_r2 = cardView.getRotation();

            // The scale grows to 1.7 only when the taker is the local seat, and rotationX goes
            // from iconScale to 0, removing the table tilt.
            animateCard(cardView, c_x, c_y, c_r2, c_r, (it_v == it_f),
                  DurakUiHelper.iconScale, 0);

            try {
               Thread.sleep(150);
            } catch (Throwable th) {
            }
         }

         try {
            Thread.sleep(300);
         } catch (Throwable th) {
         }

         // layoutSlots runs again here to undo the staircase that declareTake drew for throw-ins.
         arcLayout.fanned = false;
         layoutSlots();

         // This is the only step after the take that refills hands and, through endTurn, moves the
         // roles on.
         autoPlayRound(false);
      } catch (Throwable th) {
         DurakUiHelper.logException("gtk", th);
      }
   }

   protected boolean isInputLocked()
   {
      return false;
   }

   /**
    * Puts a card on slot ind, or on the first empty slot when ind is −1, records it in tablePile
    * and animates it there. The rotation runs from the card's rotation plus 180 (seats 1 and 3) or
    * plus 90 (seats 2 and 4) to a random tilt in [−12, 0) when the table held an even count, or
    * [0, 12) when odd. Example: the second card (count 1) from seat 2 at rotation 0 turns from 90
    * to somewhere between 0 and 12.
    */
   protected boolean placeCard(int who, PieceView cardView, int ind)
   {
      float roughness, it_r, c_x, c_y;
      int it_t;

      try {
         if (who < 1 || who > 4) {
            DurakUiHelper.logError("g_tt", "who_" + who);
            return false;
         }

         if (null == cardView) {
            DurakUiHelper.logError("g_tt", "c_null");
            return false;
         }

         // −1 asks for the first free slot; any other value outside 0..11 is rejected.
         if (ind < -1 || ind > 11) {
            DurakUiHelper.logError("g_tt", "ind_" + ind);
            return false;
         }

         // The table count is read before the card is added, so it is the count of cards already
         // down.
         it_t = DurakUiHelper.tablePile.count();
         if (it_t >= 12) {
            DurakUiHelper.logError("g_tt", "cT_" + it_t);
            return false;
         }

         it_r = cardView.getRotation();

         switch (who) {
            case 1: {
               it_r += 180;
               break;
            }
            case 2: {
               it_r += 90;
               break;
            }
            case 3: {
               it_r += 180;
               break;
            }
            case 4: {
               it_r += 90;
               break;
            }
         }

         // Небольшой случайный наклон карты на столе.
         roughness = (it_t % 2) == 0
               ? (float) (Math.random() * 12.0 * -1.0)
               : (float) (Math.random() * 12.0);

         if (ind < 0)
            for (int i = 0; i < 12; i++) {
               if (DurakUiHelper.tablePile.get(i) == null) {
                  ind = i;
                  break;
               }
            }

         if (ind < 0) {
            DurakUiHelper.logError("g_tt", "ind_" + ind);
            return false;
         }

         // An occupied slot is only logged; set is still called with this card.
         if (DurakUiHelper.tablePile.get(ind) != null) {
            DurakUiHelper.logDebug("gtt", "tG");
         }

         VoicePlayer.playResource(R.raw.flip);
         cardView.setHighlighted(true);

         // The card is recorded in tablePile before the animation is posted, so later game steps
         // already count it.
         if (!DurakUiHelper.tablePile.set(cardView, ind))
            DurakUiHelper.logDebug("gtt", "tS");

         c_x = slotPoints[ind].x;
         c_y = slotPoints[ind].y;

         // Scale returns to 1 if it was enlarged, and rotationX goes from 0 to iconScale to give
         // the table tilt.
         animateCard(cardView, c_x, c_y, it_r, roughness, false, 0, DurakUiHelper.iconScale);

         bringOverlaysToFront();
         return true;
      } catch (Throwable th) {
         DurakUiHelper.logException("gtt", th);
         return false;
      }
   }

   /**
    * Checks that the board is unlocked, the seat is 1..4 and the table is not full, then sets
    * ready for the local attacker. The card argument is not read. declareTake and nextThrower call
    * it with null to start a throw-in turn.
    */
   protected boolean throwIn(int it_d, PieceView cardView)
   {
      try {
         if (locked)
            return false;

         if (it_d < 1 || it_d > 4) {
            DurakUiHelper.logError("gad2", "f_" + DurakUiHelper.getRoundOpener()
                  + "_m_" + it_d + "_a_" + DurakUiHelper.getDefender());
            return false;
         }

         if (DurakUiHelper.tablePile.count() >= 12) {
            DurakUiHelper.logError("gad1", "f_" + DurakUiHelper.getRoundOpener()
                  + "_m_" + it_d + "_a_" + DurakUiHelper.getDefender()
                  + "_t_" + DurakUiHelper.tablePile.count());
            return false;
         }

         // ready is true only when the local seat is the attacker, so other players' touches stay
         // ignored.
         ready = DurakUiHelper.getAttacker() == DurakUiHelper.getLocalSeat();

         return true;
      } catch (Throwable th) {
         DurakUiHelper.logException("gad", th);
         return false;
      }
   }

   /**
    * Posts one animation to the main looper: position to (c_x, c_y), rotation from start to mid,
    * and rotationX from comp to compReturn. it_report true grows the card to 1.7, false shrinks it
    * back to 1. Callers on background threads return before it runs, which is why they sleep
    * afterwards.
    */
   protected void animateCard(final PieceView piece, final float c_x, final float c_y,
                                final float start, final float mid, final boolean it_report, final float comp, final float compReturn)
   {
      Handler mainHandler = new Handler(getContext().getMainLooper());
      mainHandler.post(new Runnable() {
         @Override
         public void run() {
            try {
               if (null == piece) {
                  DurakUiHelper.logError("g_ac", "c_");
                  return;
               }

               // Raises the card above every other child so it is not hidden while moving.
               bringChildToFront(piece);
               requestLayout();

               AnimatorSet animatorSet = new AnimatorSet();
               animatorSet.setDuration(250 / DurakUiHelper.animationSpeed);

               // Увеличиваем карту до 1.7 или возвращаем обычный масштаб.
               if (it_report) {
                  // The scale-up is added only while the card is still at scale 1 on either axis,
                  // so an enlarged card does not jump back to 1 first.
                  if ((piece.getScaleX() == 1) || (piece.getScaleY() == 1))
                     animatorSet.playTogether(
                           ObjectAnimator.ofFloat(piece, "scaleX", 1, 1.7f),
                           ObjectAnimator.ofFloat(piece, "scaleY", 1, 1.7f));
               } else {
                  if ((piece.getScaleX() != 1) || (piece.getScaleY() != 1))
                     animatorSet.playTogether(
                           ObjectAnimator.ofFloat(piece, "scaleX", 1.7f, 1),
                           ObjectAnimator.ofFloat(piece, "scaleY", 1.7f, 1));
               }

               animatorSet.playTogether(
                     ObjectAnimator.ofFloat(piece, "X", piece.getX(), c_x),
                     ObjectAnimator.ofFloat(piece, "Y", piece.getY(), c_y),
                     ObjectAnimator.ofFloat(piece, "rotation", start, mid),
                     ObjectAnimator.ofFloat(piece, "rotationX", comp, compReturn));

               animatorSet.start();
            } catch (Throwable th) {
               // If building the animation fails, the card is placed at its final position,
               // rotation, tilt and scale without animation.
               if (null != piece) {
                  piece.setX(c_x);
                  piece.setY(c_y);
                  piece.setRotation(mid);
                  piece.setRotationX(compReturn);
                  try {
                     if (it_report) {
                        piece.setScaleX(1.7f);
                        piece.setScaleY(1.7f);
                     } else {
                        piece.setScaleX(1);
                        piece.setScaleY(1);
                     }
                  } catch (Throwable th2) {
                  }
               }
            }
         }
      });
   }

   /**
    * Only checks that the board is unlocked, the seat is 1..4 and the table holds 1 to 7 cards; it
    * changes no state and does not read the card.
    */
   protected boolean cover(int it_d, PieceView cardView, int ind)
   {
      int cardCount;
      try {
         if (locked)
            return false;

         if (it_d < 1 || it_d > 4) {
            DurakUiHelper.logError("gap3", "f_" + DurakUiHelper.getRoundOpener()
                  + "_m_" + DurakUiHelper.getAttacker() + "_a_" + it_d);
            return false;
         }

         cardCount = DurakUiHelper.tablePile.count();
         if (cardCount < 1 || cardCount >= 8) {
            DurakUiHelper.logError("gap2", "f_" + DurakUiHelper.getRoundOpener()
                  + "_m_" + DurakUiHelper.getAttacker() + "_a_" + it_d
                  + "_t_" + cardCount);
            return false;
         }

         return true;
      } catch (Throwable th) {
         DurakUiHelper.logException("gap", th);
         return false;
      }
   }

   /**
    * Checks that the board is unlocked and the seat is 1..4, then sets ready only when the local
    * seat is the defender. playAutoMove calls it with null.
    */
   protected boolean defend(int it_d, PieceView cardView)
   {
      try {
         if (locked)
            return false;

         if (it_d < 1 || it_d > 4) {
            DurakUiHelper.logError("gan", "f_" + DurakUiHelper.getRoundOpener()
                  + "_m_" + DurakUiHelper.getAttacker() + "_a_" + it_d);
            return false;
         }

         ready = DurakUiHelper.getDefender() == DurakUiHelper.getLocalSeat();

         return true;
      } catch (Throwable th) {
         DurakUiHelper.logException("gan", th);
         return false;
      }
   }

   /**
    * After a one-second delay, flies all 36 cards to (−cardWidth, −cardHeight), just past the
    * top-left corner, and shrinks enlarged ones back to scale 1. The duration is a fixed 400 ms
    * and is not divided by animationSpeed.
    */
   protected void scatterCards()
   {
      final Handler mainHandler = new Handler(getContext().getMainLooper());
      mainHandler.postDelayed(new Runnable() {
         @Override
         public void run() {
            try {
               AnimatorSet animatorSet;
               PieceView cardView;
               int d;

               animatorSet = new AnimatorSet();
               animatorSet.setDuration(400);

               for (d = 0; d < 36; d++) {
                  cardView = DurakUiHelper.cards[d];
                  if (null == cardView) {
                     DurakUiHelper.logDebug("gdc", "cN");
                     continue;
                  }

                  cardView.setHighlighted(false);
                  if ((cardView.getScaleX() != 1) || (cardView.getScaleY() != 1))
                     animatorSet.playTogether(
                           ObjectAnimator.ofFloat(cardView, "scaleX", 1.7f, 1),
                           ObjectAnimator.ofFloat(cardView, "scaleY", 1.7f, 1));

                  // The start point is read from DurakUiHelper.cards[d], which is the same view as
                  // cardView.
                  animatorSet.playTogether(
                        ObjectAnimator.ofFloat(cardView, "X", DurakUiHelper.cards[d].getX(), -DurakUiHelper.cardWidth),
                        ObjectAnimator.ofFloat(cardView, "Y", DurakUiHelper.cards[d].getY(), -DurakUiHelper.cardHeight));
               }

               animatorSet.start();
            } catch (Throwable th) {
               DurakUiHelper.logDebug("gdc", th.getMessage());
            }
         }
      }, 1000);
   }

   /**
    * Closes at most one panel per call, in the order knock, promo, score, game, menu, and returns
    * true when one was found. onTouchEvent calls it first, so with a panel open a touch only
    * closes that panel.
    */
   public boolean dismissOverlay()
   {
      try {
         if (null != knockOverlay) {
            knockOverlay.slide(false);
            return true;
         }

         if (null != promoOverlay) {
            promoOverlay.slide(false);
            return true;
         }

         if (null != scoreOverlay) {
            scoreOverlay.slide(false);
            return true;
         }

         if (null != gameOverlay) {
            gameOverlay.slide(false);
            return true;
         }

         if (null != menuOverlay) {
            menuOverlay.slide(false);
            return true;
         }
      } catch (Throwable th) {
         DurakUiHelper.logException("gdc", th);
      }
      return false;
   }

   /**
    * Posted to the main looper. Panels raised later cover earlier ones, so the knock panel ends on
    * top and the menu panel at the bottom.
    */
   protected void bringOverlaysToFront()
   {
      Handler mainHandler = new Handler(getContext().getMainLooper());
      mainHandler.post(new Runnable() {
         @Override
         public void run() {
            try {
               if (null != menuOverlay)
                  bringChildToFront(menuOverlay);
               if (null != gameOverlay)
                  bringChildToFront(gameOverlay);
               if (null != scoreOverlay)
                  bringChildToFront(scoreOverlay);
               if (null != promoOverlay)
                  bringChildToFront(promoOverlay);
               if (null != knockOverlay)
                  bringChildToFront(knockOverlay);
            } catch (Throwable th) {
               DurakUiHelper.logDebug("gdtt", th.getMessage());
            }
         }
      });
   }

   /*
    * События жизненного цикла и касания
    */

   @Override
   public void onDraw(Canvas canvas)
   {
      // The background bitmap is stretched to the screen size stored in DurakUiHelper; a missing
      // or recycled bitmap leaves the green background color set in the constructor.
      try {
         if (null != DurakUiHelper.backgroundBitmap && !DurakUiHelper.backgroundBitmap.isRecycled()) {
            boardRect.set(0, 0, DurakUiHelper.screenWidth, DurakUiHelper.screenHeight);
            canvas.drawBitmap(DurakUiHelper.backgroundBitmap, null, boardRect, null);
         }
      } catch (Throwable th) {
         DurakUiHelper.logDebug("gd", th.getMessage());
      }
   }

   /**
    * This override never calls super.onLayout, so every child is laid out here at (0, 0) with a
    * fixed size, and its place on screen comes only from setX and setY. Geometry derived from the
    * screen size is recomputed only when the size has changed.
    */
   @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom)
   {
      int i, c;

      try {
         // right and bottom are stored as the screen width and height, which equal the view size
         // when left and top are 0.
         if (changed) {
            DurakUiHelper.screenWidth = right;
            DurakUiHelper.screenHeight = bottom;

            // Example: a 1080×1920 view with cardHeight 180 gives marginSmall and paddingLarge 60,
            // paddingSmall 1020 and cornerRadius 1740. These values bound the table area in
            // onTouchEvent and layoutSlots.
            DurakUiHelper.marginSmall = DurakUiHelper.cardHeight / 3;
            DurakUiHelper.paddingSmall = DurakUiHelper.screenWidth - DurakUiHelper.marginSmall;

            DurakUiHelper.paddingLarge = DurakUiHelper.cardHeight / 3;
            DurakUiHelper.cornerRadius = DurakUiHelper.screenHeight - DurakUiHelper.cardHeight;

            // iconScale is the rotationX tilt given to deck and table cards: 26 in portrait and 40
            // in landscape when a background bitmap exists, 0 without one.
            if (DurakUiHelper.backgroundBitmap != null)
            {
               if (DurakUiHelper.screenWidth < DurakUiHelper.screenHeight)
                  DurakUiHelper.iconScale = 26;
               else
                  DurakUiHelper.iconScale = 40;
            } else
               DurakUiHelper.iconScale = 0;

            // layoutCards needs the values above, so it runs only after they are updated.
            layoutCards();
         }

         // The options button takes the top-right square of side 2·marginLarge. The audio button
         // sits just below it in portrait, or at screenHeight − 1.3·marginLarge in landscape.
         if (null != optionsButton)
            optionsButton.setPositionAndSize(DurakUiHelper.screenWidth - (DurakUiHelper.marginLarge * 2), 0,
                  DurakUiHelper.marginLarge * 2, DurakUiHelper.marginLarge * 2);

         if (null != audioButton)
            audioButton.setPositionAndSize(DurakUiHelper.screenWidth - (DurakUiHelper.marginLarge * 2),
                  (float) ((DurakUiHelper.screenWidth < DurakUiHelper.screenHeight) ? (DurakUiHelper.marginLarge * 2) :
                        (DurakUiHelper.screenHeight - (int) (DurakUiHelper.marginLarge * 1.3))),
                  DurakUiHelper.marginLarge * 2, DurakUiHelper.marginLarge * 2);

         // Центрируем открытые оверлеи.
         if (null != menuOverlay) {
            // Panels are re-centred only when the size changes; on other passes they keep their
            // translation and are only laid out again at their own size.
            if (changed) {
               menuOverlay.setX((DurakUiHelper.screenWidth - menuOverlay.getWidth()) / 2.0f);
               menuOverlay.setY((DurakUiHelper.screenHeight - menuOverlay.getHeight()) / 2.0f);
            }
            menuOverlay.layout(0, 0, menuOverlay.getWidth(), menuOverlay.getHeight());
         }

         if (null != gameOverlay) {
            if (changed) {
               gameOverlay.setX((DurakUiHelper.screenWidth - gameOverlay.getWidth()) / 2.0f);
               gameOverlay.setY((DurakUiHelper.screenHeight - gameOverlay.getHeight()) / 2.0f);
            }
            gameOverlay.layout(0, 0, gameOverlay.getWidth(), gameOverlay.getHeight());
         }

         if (null != scoreOverlay) {
            if (changed) {
               scoreOverlay.setX((DurakUiHelper.screenWidth - scoreOverlay.getWidth()) / 2.0f);
               scoreOverlay.setY((DurakUiHelper.screenHeight - scoreOverlay.getHeight()) / 2.0f);
            }
            scoreOverlay.layout(0, 0, scoreOverlay.getWidth(), scoreOverlay.getHeight());
         }

         if (null != promoOverlay) {
            if (changed) {
               promoOverlay.setX((DurakUiHelper.screenWidth - promoOverlay.getWidth()) / 2.0f);
               promoOverlay.setY((DurakUiHelper.screenHeight - promoOverlay.getHeight()) / 2.0f);
            }
            promoOverlay.layout(0, 0, promoOverlay.getWidth(), promoOverlay.getHeight());
         }

         if (null != knockOverlay) {
            if (changed) {
               knockOverlay.setX((DurakUiHelper.screenWidth - knockOverlay.getWidth()) / 2.0f);
               knockOverlay.setY((DurakUiHelper.screenHeight - knockOverlay.getHeight()) / 2.0f);
            }
            knockOverlay.layout(0, 0, knockOverlay.getWidth(), knockOverlay.getHeight());
         }

         // Карты колоды.
         int cardCount = DurakUiHelper.deckPile.count();
         // Deck cards are laid out at card size at the origin; their offsets were set in
         // layoutCards or fanDeck.
         for (i = 0; i < cardCount; i++) {
            View boardView = DurakUiHelper.deckPile.get(i);
            if (null != boardView)
               boardView.layout(0, 0, DurakUiHelper.cardWidth, DurakUiHelper.cardHeight);
         }

         // Карты на столе.
         for (i = 0; i < 12; i++) {
            View boardView = DurakUiHelper.tablePile.get(i);
            if (null != boardView) {
               boardView.layout(0, 0, DurakUiHelper.cardWidth, DurakUiHelper.cardHeight);
               // Table cards get the iconScale tilt again on every pass, including passes without
               // a size change.
               boardView.setRotationX(DurakUiHelper.iconScale);
            }
         }

         // Each seat label is laid out three card widths wide and avatarSize tall.
         if (null != pileView1)
            pileView1.layout(0, 0, DurakUiHelper.cardWidth * 3, DurakUiHelper.avatarSize);

         if (DurakUiHelper.seatOne.inPlay) {
            c = DurakUiHelper.seatOne.getCount();
            for (i = 0; i < c; i++) {
               View boardView = DurakUiHelper.seatOne.getItem(i);
               if (null != boardView)
                  boardView.layout(0, 0, DurakUiHelper.cardWidth, DurakUiHelper.cardHeight);
            }
         }

         if (null != pileView2)
            pileView2.layout(0, 0, DurakUiHelper.cardWidth * 3, DurakUiHelper.avatarSize);

         if (DurakUiHelper.seatTwo.inPlay) {
            c = DurakUiHelper.seatTwo.getCount();
            for (i = 0; i < c; i++) {
               View boardView = DurakUiHelper.seatTwo.getItem(i);
               if (null != boardView)
                  boardView.layout(0, 0, DurakUiHelper.cardWidth, DurakUiHelper.cardHeight);
            }
         }

         if (null != pileView3)
            pileView3.layout(0, 0, DurakUiHelper.cardWidth * 3, DurakUiHelper.avatarSize);

         if (DurakUiHelper.seatThree.inPlay) {
            c = DurakUiHelper.seatThree.getCount();
            for (i = 0; i < c; i++) {
               View boardView = DurakUiHelper.seatThree.getItem(i);
               if (null != boardView)
                  boardView.layout(0, 0, DurakUiHelper.cardWidth, DurakUiHelper.cardHeight);
            }
         }

         if (null != pileView4)
            pileView4.layout(0, 0, DurakUiHelper.cardWidth * 3, DurakUiHelper.avatarSize);

         if (DurakUiHelper.seatFour.inPlay) {
            c = DurakUiHelper.seatFour.getCount();
            for (i = 0; i < c; i++) {
               View boardView = DurakUiHelper.seatFour.getItem(i);
               if (null != boardView)
                  boardView.layout(0, 0, DurakUiHelper.cardWidth, DurakUiHelper.cardHeight);
            }
         }
      } catch (Throwable th) {
         // Exceptions without a message are not logged.
         if (th.getMessage() != null)
            DurakUiHelper.logException("gl", th);
      }
   }

   /**
    * Panels are checked first, then the locked, ready and isInputLocked gates. ACTION_DOWN returns
    * true, and so receives the rest of the gesture, only inside the table area and when the local
    * seat may act. On ACTION_UP a short swipe throws in (nextThrower) or passes (passMove), and a
    * long swipe downward by the defender takes the table (declareTake). Each runs on a new thread.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      try {
         // Closing a panel consumes the touch, and false is returned so the rest of the gesture
         // does not reach the board.
         if (dismissOverlay())
            return false;

         if (isInputLocked())
            return false;

         if (!ready)
            return false;

         if (locked)
            return false;

         int childCount = DurakUiHelper.tablePile.count();
         switch (event.getAction()) {
            // The y position is saved only for gestures that ACTION_DOWN accepts, since ACTION_UP
            // is not delivered to this view otherwise.
            case MotionEvent.ACTION_DOWN: {
               y_ = (int) event.getY();
               float x = event.getX();
               // The table area runs from paddingLarge + marginLarge/2 to cornerRadius −
               // marginLarge/2 vertically and from marginSmall + marginLarge/2 to paddingSmall −
               // marginLarge/2 horizontally.
               if ((DurakUiHelper.paddingLarge + (DurakUiHelper.marginLarge / 2) < y_) &&
                     (y_ < DurakUiHelper.cornerRadius - (DurakUiHelper.marginLarge / 2)) &&
                     (DurakUiHelper.marginSmall + (DurakUiHelper.marginLarge / 2.0f) < x) &&
                     (x < DurakUiHelper.paddingSmall - (DurakUiHelper.marginLarge / 2.0f))) {
                  // The gesture is accepted during a throw-in phase, by the attacker when the
                  // table holds an even, non-zero count under 12 (every attack covered), or by the
                  // defender with cards on the table (any count under transferRules, otherwise an
                  // odd count under 12).
                  if (DurakUiHelper.retryCount > 0) {
                     return true;
                  }
                  else if (DurakUiHelper.getLocalSeat() == DurakUiHelper.getAttacker() && childCount > 0 && childCount < 12 && (0 == (childCount % 2))) {
                     return true;
                  }
                  else if (DurakUiHelper.getLocalSeat() == DurakUiHelper.getDefender() && childCount > 0) {
                     if (DurakUiHelper.transferRules)
                        return true;
                     else if (childCount < 12 && 0 < (childCount % 2))
                        return true;
                  }
               }
               return false;
            }
            case MotionEvent.ACTION_UP: {
               Thread playMoveTask;
               // Короткий жест — ход или пропуск, длинный жест вниз — взять карты.
               if ((int) event.getY() - y_ < DurakUiHelper.marginLarge * 1.5) {
                  // During a throw-in phase a short swipe passes the throw-in on to the next seat,
                  // unless readyToTurn is set, in which case it is consumed.
                  if (DurakUiHelper.retryCount > 0) {
                     if (readyToTurn) {
                        return true;
                     }
                     DurakUiHelper.gameBoard.moving = true;
                     playMoveTask = new Thread() {
                        @Override
                        public void run() {
                           try {
                              nextThrower();
                           } catch (Throwable th) {
                           }
                        }
                     };
                  }
                  else if (DurakUiHelper.getAttacker() == DurakUiHelper.getLocalSeat() && childCount > 0 && childCount < 12 && (0 == (childCount % 2))) {
                     // pendingRefresh is set when the seat that passes is also the round opener.
                     if (DurakUiHelper.getAttacker() == DurakUiHelper.getRoundOpener())
                        pendingRefresh = true;
                     DurakUiHelper.gameBoard.moving = true;
                     playMoveTask = new Thread() {
                        @Override
                        public void run() {
                           try {
                              passMove();
                           } catch (Throwable th) {
                           }
                        }
                     };
                  }
                  else
                     return true;
               }
               else if (DurakUiHelper.getLocalSeat() == DurakUiHelper.getDefender() && childCount > 0 && (DurakUiHelper.transferRules || (childCount < 12 && 0 < (childCount % 2)))) {
                  DurakUiHelper.gameBoard.moving = true;
                  playMoveTask = new Thread() {
                     @Override
                     public void run() {
                        try {
                           declareTake(DurakUiHelper.getDefender());
                        } catch (Throwable th) {
                        }
                     }
                  };
               }
               else
                  return true;

               // The chosen step runs on its own thread because it sleeps for pacing; moving was
               // set before the start.
               playMoveTask.start();
               return true;
            }
            case MotionEvent.ACTION_MOVE: {
               return true;
            }
         }
      } catch (Throwable th) {
         DurakUiHelper.logDebug("gte", th.getMessage());
      }

      // Reached only for actions other than down, up and move, or after an exception; the click is
      // reported and false is returned.
      performClick();
      return false;
   }

   /*
    * Игровые действия: раздача, розыгрыш, переходы хода
    */

   // Сдаём верхнюю карту колоды месту comp.
   protected void dealCard(final int comp)
   {
      // Takes deck card 0 into the seat's layout and animates it to a spot that depends on the
      // seat's count before the card is added. Seats 1 and 3 are spread along x around the centre
      // and seats 2 and 4 along y, cardWidth/6 apart. Rotation runs from −180 to 0 for seats 1 and
      // 3 and from 180 to −90 for seats 2 and 4. The card grows to 1.7 only for the local seat.
      PieceView cardView;
      float interval, x, y, roughness, it_r;
      ArcLayout arcLayout;

      try {
         if (comp < 1 || comp > 4) {
            DurakUiHelper.logError("ggc", "who_" + comp);
            return;
         }

         if (DurakUiHelper.deckPile.count() == 0)
            return;

         interval = DurakUiHelper.cardWidth / 6.0f;

         // Сдаём только месту в игре, у которого меньше шести карт.
         switch (comp) {
            case 1: {
               if (!DurakUiHelper.seatOne.inPlay)
                  return;
               if (DurakUiHelper.seatOne.getCount() >= 6)
                  return;
               // Example: screenWidth 1000, cardWidth 120, seat 1 holding 2 cards: interval 20, so
               // x = 880/2 + 1·20 = 460. With 0 cards the spot lies one interval left of centre.
               x = (int) ((DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2 + (DurakUiHelper.seatOne.getCount() - 1) * interval);
               y = DurakUiHelper.seatOne.finalY;
               roughness = -180;
               it_r = 0;
               break;
            }
            case 2: {
               if (!DurakUiHelper.seatTwo.inPlay)
                  return;
               if (DurakUiHelper.seatTwo.getCount() >= 6)
                  return;
               // Sideways seats use a fixed x of finalX plus reserveSlot, and y steps with the
               // seat's count.
               x = DurakUiHelper.seatTwo.finalX + DurakUiHelper.reserveSlot;
               y = (int) ((DurakUiHelper.screenHeight - DurakUiHelper.cardWidth) / 2 - DurakUiHelper.reserveSlot + (DurakUiHelper.seatTwo.getCount() - 1) * interval);
               roughness = 180;
               it_r = -90;
               break;
            }
            case 3: {
               if (!DurakUiHelper.seatThree.inPlay)
                  return;
               if (DurakUiHelper.seatThree.getCount() >= 6)
                  return;
               x = (int) ((DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2 + (DurakUiHelper.seatThree.getCount() - 1) * interval);
               y = DurakUiHelper.seatThree.finalY;
               roughness = -180;
               it_r = 0;
               break;
            }
            case 4: {
               if (!DurakUiHelper.seatFour.inPlay)
                  return;
               if (DurakUiHelper.seatFour.getCount() >= 6)
                  return;
               x = DurakUiHelper.seatFour.finalX + DurakUiHelper.reserveSlot;
               y = (int) ((DurakUiHelper.screenHeight - DurakUiHelper.cardWidth) / 2 - DurakUiHelper.reserveSlot + (DurakUiHelper.seatFour.getCount() - 1) * interval);
               roughness = 180;
               it_r = -90;
               break;
            }
            default:
               y = 0;
               x = 0;
               it_r = 0;
               roughness = 0;
               break;
         }

         // Cards are always dealt from index 0, so the highlighted last card that loadDeal marked
         // is the final one dealt.
         cardView = DurakUiHelper.deckPile.get(0);
         if (null == cardView) {
            DurakUiHelper.logDebug("ggc", "dG");
            return;
         }

         if (!DurakUiHelper.deckPile.remove(cardView))
            DurakUiHelper.logDebug("ggc", "dR");

         // When this card empties the deck it loses the highlight that loadDeal set.
         if (DurakUiHelper.deckPile.count() == 0) {
            cardView.setHighlighted(false);
         }

         arcLayout = DurakUiHelper.getSeat(comp);
         if (null == arcLayout) {
            DurakUiHelper.logDebug("ggc", "hn");
            return;
         }

         if (!arcLayout.addItem(cardView))
            DurakUiHelper.logDebug("ggc", "hI");

         VoicePlayer.playResource(R.raw.give);
         // rotationX runs from iconScale to 0, removing the deck tilt as the card enters the hand.
         animateCard(cardView, x, y, roughness, it_r, (DurakUiHelper.getLocalSeat() == comp),
               DurakUiHelper.iconScale, 0);
      } catch (Throwable th) {
         DurakUiHelper.logException("ggc", th);
      }
   }

   /**
    * Calls the base implementation for accessibility and click listeners, and always reports the
    * click as handled.
    */
   @Override
   public boolean performClick()
   {
      super.performClick();
      return true;
   }

   /**
    * Runs on a background thread when the defender chooses to take. It records the defender as
    * last taker, plays voice lines, computes how many more cards may be thrown in, and either
    * takes the table at once or returns the turn to the opener to throw in. The parameter is used
    * only as the seat passed to takeTable.
    */
   protected void declareTake(int it_a)
   {
      int cardCount;
      int i;
      boolean c_ready;

      try {
         if (locked)
            return;

         ready = false;

         cardCount = DurakUiHelper.tablePile.count();
         int it_t = DurakUiHelper.getDefender();

         if (it_t < 1 || it_t > 4) {
            DurakUiHelper.logError("gla5", "f_" + DurakUiHelper.getRoundOpener()
                  + "_m_" + DurakUiHelper.getAttacker() + "_a_" + DurakUiHelper.getDefender()
                  + "_t_" + cardCount);
            return;
         }

         int it_d = DurakUiHelper.getLocalSeat();

         // The last taker is the defender from getDefender, not the parameter; planMove later
         // skips this seat.
         if (!DurakUiHelper.setLastTaker(it_t))
            DurakUiHelper.logDebug("gla4", "tks_" + it_t);

         try {
            Thread.sleep(300);
         } catch (Throwable th) {
         }

         releasePile(it_t);

         if (DurakUiHelper.connectionMode > 0)
            try {
               Thread.sleep(300);
            } catch (Throwable th) {
            }

         ArcLayout arcLayout = DurakUiHelper.getSeat(it_t);
         if (null == arcLayout) {
            DurakUiHelper.logError("gla3", "h_" + it_t);
            return;
         }

         // The yes voice and its 1.5 s pause happen only when another seat is taking.
         if (it_t != it_d) {
            VoicePlayer.playYes(arcLayout.male);
            try {
               Thread.sleep(1500);
            } catch (Throwable th) {
            }
         }

         // The laugh plays when the local seat is taking or is not the attacker; its voice follows
         // the attacker's isSeatMale.
         if (it_t == it_d || it_d != DurakUiHelper.getAttacker()) {
            c_ready = DurakUiHelper.isSeatMale(DurakUiHelper.getAttacker());
            VoicePlayer.playLaugh(c_ready);
            try {
               Thread.sleep(2000);
            } catch (Throwable th) {
            }
         }
         slideBlocked = true;
         pendingRefresh = true;
         // The taker's card count limits the throw-in so that the taker is never given more cards
         // than it can cover.
         int seatCount = arcLayout.getCount();

         // Сколько карт ещё можно подкинуть.
         if (DurakUiHelper.allowsFullThrowIn())
            DurakUiHelper.retryCount = Math.min(6, seatCount) - cardCount;
         else {
            // Example: 3 cards on the table and a taker with 5 cards: 6 − (3/2 + 1) = 4, and the
            // cap of 5 − 1 = 4 keeps it at 4. With allowsFullThrowIn, 4 taker cards and 3 on the
            // table give min(6, 4) − 3 = 1.
            DurakUiHelper.retryCount = 6 - (cardCount / 2 + 1);
            if (seatCount - 1 < DurakUiHelper.retryCount)
               DurakUiHelper.retryCount = seatCount - 1;
         }

         // With no throw-in allowed the table is taken at once, and the staircase and attacker
         // change below are skipped.
         if (DurakUiHelper.retryCount <= 0) {
            takeTable(it_a);
            return;
         }

         // Четыре ходящие карты одного достоинства — сразу забираем.
         if (DurakUiHelper.transferRules && cardCount == 4) {
            PieceView cardA = DurakUiHelper.tablePile.get(0);
            PieceView cardB = DurakUiHelper.tablePile.get(2);
            PieceView cardC = DurakUiHelper.tablePile.get(4);
            PieceView cardD = DurakUiHelper.tablePile.get(6);

            if (cardA != null && cardB != null && cardC != null && cardD != null) {
               i = DiscardAnalyzer.getRank(cardA.getIndex());
               if (i == DiscardAnalyzer.getRank(cardB.getIndex()) && i == DiscardAnalyzer.getRank(cardC.getIndex()) &&
                     i == DiscardAnalyzer.getRank(cardD.getIndex())) {
                  takeTable(it_a);
                  return;
               }
            }
         }

         if (cardCount > 0) {
            // Подкидываемые карты раскладываем лесенкой от последней.
            for (i = cardCount; i < 12; i++) {
               // Example: 3 cards down and marginLarge 40: slot 3 goes to slot 2 plus (20, 20) and
               // slot 4 to slot 2 plus (40, 40). takeTable runs layoutSlots to restore the grid.
               slotPoints[i].x = slotPoints[cardCount - 1].x + DurakUiHelper.marginLarge / 2.0f * (i - cardCount + 1);
               slotPoints[i].y = slotPoints[cardCount - 1].y + (i - cardCount + 1) * (DurakUiHelper.marginLarge / 2.0f);
            }
         }

         // The turn goes back to the seat in getRoundOpener, which then decides whether to throw
         // in more cards.
         if (!DurakUiHelper.setAttacker(DurakUiHelper.getRoundOpener()))
            DurakUiHelper.logDebug("gla2", "ho_" + DurakUiHelper.getRoundOpener());

         try {
            Thread.sleep(500);
         } catch (Throwable th) {
         }

         syncPileFlags();

         try {
            Thread.sleep(500);
         } catch (Throwable th) {
         }

         // throwIn with null only sets ready for the opener; touches and nextThrower then continue
         // the throw-in.
         throwIn(DurakUiHelper.getAttacker(), null);
      } catch (Throwable th) {
         DurakUiHelper.logException("gla", th);
      }
   }

   // Передаём ход месту it_d; при паре карт нужного достоинства без козыря включаем readyToTurn.
   protected boolean attack(int it_d, PieceView cardView)
   {
      // With a null card it only sets ready for the current attacker and returns true, as endTurn
      // and passMove use it. With a card it returns true at the first failed check of an end-game
      // condition: deck and table empty, no third seat holding cards, and the attacker holding
      // exactly two non-trump cards whose rank equals the defender's state counter. Only when
      // every check passes does it set retryCount to 5 and readyToTurn.
      int cardCount;
      try {
         if (locked)
            return false;

         if (it_d < 1 || it_d > 4) {
            DurakUiHelper.logError("g_m2", "f_" + DurakUiHelper.getRoundOpener()
                  + "_m_" + it_d + "_a_" + DurakUiHelper.getDefender());
            return false;
         }

         ready = DurakUiHelper.getAttacker() == DurakUiHelper.getLocalSeat();

         // Returning before the checks means a null call never touches readyToTurn or retryCount.
         if (cardView == null)
            return true;

         if (DurakUiHelper.deckPile.count() > 0)
            return true;

         if (DurakUiHelper.tablePile.count() > 0)
            return true;

         int it_f = DurakUiHelper.getRoundOpener();
         int it_s = DurakUiHelper.getDefender();

         // Paired mode: when the opener is another seat and still has cards, the condition fails.
         if (DurakUiHelper.twoVsTwo && it_d != it_f) {
            switch (it_f) {
               case 1: {
                  if (DurakUiHelper.seatOne.getCount() > 0)
                     return true;
                  break;
               }
               case 2: {
                  if (DurakUiHelper.seatTwo.getCount() > 0)
                     return true;
                  break;
               }
               case 3: {
                  if (DurakUiHelper.seatThree.getCount() > 0)
                     return true;
                  break;
               }
               case 4: {
                  if (DurakUiHelper.seatFour.getCount() > 0)
                     return true;
                  break;
               }
            }
         }

         // Paired mode: the condition fails when the attacker's partner still has cards.
         if (DurakUiHelper.twoVsTwo) {
            switch (it_d) {
               case 1: {
                  if (DurakUiHelper.seatThree.getCount() > 0)
                     return true;
                  break;
               }
               case 2: {
                  if (DurakUiHelper.seatFour.getCount() > 0)
                     return true;
                  break;
               }
               case 3: {
                  if (DurakUiHelper.seatOne.getCount() > 0)
                     return true;
                  break;
               }
               case 4: {
                  if (DurakUiHelper.seatTwo.getCount() > 0)
                     return true;
                  break;
               }
            }
         } else {
            // Standard mode: any seat other than the attacker and the defender that still has
            // cards ends the check.
            if (DurakUiHelper.seatOne.getCount() > 0 && 1 != it_d && 1 != it_s)
               return true;
            if (DurakUiHelper.seatTwo.getCount() > 0 && 2 != it_d && 2 != it_s)
               return true;
            if (DurakUiHelper.seatThree.getCount() > 0 && 3 != it_d && 3 != it_s)
               return true;
            if (DurakUiHelper.seatFour.getCount() > 0 && 4 != it_d && 4 != it_s)
               return true;
         }

         ArcLayout arcLayout1 = DurakUiHelper.getSeat(it_s);
         if (null == arcLayout1) {
            DurakUiHelper.logError("g_m", "a_null");
            return true;
         }

         // The defender's state counter, raised by beginTurn, is compared as a rank with getRank
         // of the attacker's cards.
         int rank = arcLayout1.state;

         ArcLayout arcLayout2 = DurakUiHelper.getSeat(it_d);
         if (null == arcLayout2) {
            DurakUiHelper.logError("g_m", "f_null");
            return true;
         }

         cardCount = arcLayout2.getCount();
         // Example: defender state 7 and an attacker holding two cards, both of rank 7 and neither
         // of the trump suit, reaches the assignment below.
         if (cardCount != 2)
            return true;

         for (int i = 0; i < cardCount; i++) {
            PieceView seatCard = arcLayout2.getItem(i);

            if (null == seatCard) {
               DurakUiHelper.logError("g_m", "c_null");
               return true;
            }

            if (rank != DiscardAnalyzer.getRank(seatCard.getIndex()))
               return true;

            if (DurakUiHelper.getTrumpSuit() == DiscardAnalyzer.getSuit(seatCard.getIndex()))
               return true;
         }

         DurakUiHelper.retryCount = 5;
         readyToTurn = true;
      } catch (Throwable th) {
         DurakUiHelper.logException("gm", th);
         return false;
      }
      return true;
   }

   // Загружаем раздачу: "режим_режим_первыйХод_36 двузначных номеров карт".
   public void loadDeal(String o_r)
   {
      // Parses the deal, resets the piles and cards, stacks the deck in the given order, picks the
      // trump, and starts a thread that shows the deck and deals. A non-numeric field or a card
      // index outside 0..35 throws; that is caught and logged after the earlier state changes have
      // already happened.
      try {
         int i;
         // Example: "0_1_2_0503…" means standard rules, paired mode and opener 2, with cards[5]
         // first in the deck and cards[3] second.
         String[] o_arr = o_r.split("_");

         if (o_arr.length < 4) {
            DurakUiHelper.logError("gng", "da_" + o_r);
            return;
         }

         // Only the value 1 turns each mode on; any other number turns it off.
         DurakUiHelper.transferRules = 1 == Integer.parseInt(o_arr[0]);
         DurakUiHelper.twoVsTwo = 1 == Integer.parseInt(o_arr[1]);

         // An opener that setRoundOpener rejects falls back to seat 4.
         if (!DurakUiHelper.setRoundOpener(Integer.parseInt(o_arr[2]))) {
            DurakUiHelper.setRoundOpener(4);
            DurakUiHelper.logDebug("g_ng", "fi_" + Integer.parseInt(o_arr[2]));
         }

         // 18·4 = 72 characters are needed, two digits for each of the 36 cards.
         if (o_arr[3].length() < 18 * 4) {
            DurakUiHelper.logError("gng", "de_" + o_arr[3]);
            return;
         }

         if (!DurakUiHelper.setLastTaker(0))
            DurakUiHelper.logDebug("gng", "tks_0");

         dealt = true;
         moving = true;

         // Unlocking here is what lets every game action and touch run; ready stays false until
         // attack sets it for the first attacker.
         locked = false;
         ready = false;
         readyToTurn = false;

         DurakUiHelper.deckPile.clear();
         DurakUiHelper.seatOne.clear();
         DurakUiHelper.seatTwo.clear();
         DurakUiHelper.seatThree.clear();
         DurakUiHelper.seatFour.clear();

         // resetCards runs after the piles are cleared and before the deck is filled, so every
         // card starts from the deck anchor.
         resetCards();

         // Each two-digit substring is an index into DurakUiHelper.cards; the order of the string
         // is the order of the deck.
         for (i = 0; i < (18 * 4); i += 2) {
            if (!DurakUiHelper.deckPile.addSlot(
                  DurakUiHelper.cards[Integer.parseInt(o_arr[3].substring(i, i + 2))]))
               DurakUiHelper.logDebug("gng", "dAdd");
         }

         if (i != 8 * 9) {
            DurakUiHelper.logError("gng", "i_" + i + "_arr_" + o_r);
            return;
         }

         // Масть последней карты колоды — козырь.
         PieceView cardView = DurakUiHelper.deckPile.get(36 - 1);
         if (null != cardView) {
            if (!DurakUiHelper.setTrumpSuit(DiscardAnalyzer.getSuit(cardView.getIndex())))
               DurakUiHelper.logDebug("gng", "tru_" + DiscardAnalyzer.getSuit(cardView.getIndex()));

            // The highlight marks the trump card until dealCard clears it when the deck runs out.
            cardView.setHighlighted(true);
         }

         // A background thread paces the start: after one second the deck is shown, then
         // autoPlayRound deals on this same thread and calls endTurn.
         new Thread() {
            @Override
            public void run() {
               try {
                  Thread.sleep(1000);
               } catch (Throwable th) {
               }

               final Handler mainHandler = new Handler(getContext().getMainLooper());
               mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        // Raising cards from index 35 down to 0 leaves card 0, the next one
                        // dealCard takes, on top.
                        for (int c = 36 - 1; c >= 0; c--)
                           bringChildToFront(DurakUiHelper.deckPile.get(c));
                        layoutCards();

                        // Показываем режимы партии.
                        String text = Strings.get(DurakUiHelper.twoVsTwo ? 18 : 17) + "\r\n" +
                              Strings.get(DurakUiHelper.transferRules ? 16 : 15);
                        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                     } catch (Throwable th) {
                        DurakUiHelper.logException("gng2", th);
                     }
                  }
               });

               // The first deal plays its sound because sound is true.
               autoPlayRound(true);

               // With an upgrade offer, the board is locked after the first round has been dealt
               // and handed over, and the promo panel opens.
               if (DurakUiHelper.upgradeOffered) {
                  locked = true;
                  mainHandler.post(new Runnable() {
                     @Override
                     public void run() {
                        try {
                           DurakUiHelper.gameBoard.showUpgradeOverlay();
                        } catch (Throwable th) {
                           DurakUiHelper.logException("gng3", th);
                        }
                     }
                  });
               }
            }
         }.start();
      } catch (Throwable th) {
         DurakUiHelper.logException("gng", th);
      }
   }

   // Ход переходит к следующему подкидывающему месту.
   protected void nextThrower()
   {
      // Runs on a background thread when the current thrower passes during a throw-in. The turn
      // moves to the next thrower, and once it comes back to the round opener the defender takes
      // the table. Nothing happens once the game is over.
      try {
         if (locked)
            return;

         ready = false;

         int it_d = DurakUiHelper.getAttacker();

         if (it_d < 1 || it_d > 4) {
            DurakUiHelper.logError("gnad", "m_" + it_d);
            return;
         }

         // The passing seat is collapsed before the turn moves on.
         releasePile(it_d);

         if (!DurakUiHelper.twoVsTwo) {
            // Следующее место в игре, минуя getLastTaker() и отбивающегося.
            for (int i = 0; i < 4; i++) {
               if (++it_d > 4) {
                  it_d = 1;
               }

               // Standard mode skips the seat in getLastTaker and the defender. The loop stops
               // at the first seat in play.
               if (it_d == DurakUiHelper.getLastTaker() || it_d == DurakUiHelper.getDefender())
                  if (++it_d > 4)
                     it_d = 1;

               ArcLayout arcLayout = DurakUiHelper.getSeat(it_d);
               if (null != arcLayout)
                  if (arcLayout.inPlay)
                     break;
            }
         } else {
            // Парное место напротив.
            it_d = DurakUiHelper.getAttacker();
            // Example for standard mode above: attacker 1, defender 2, all seats in play: the step
            // lands on 2, which is the defender, so it moves to 3; seat 3 is in play and throws in
            // next.
            switch (it_d) {
               case 1: {
                  it_d = 3;
                  break;
               }
               case 2: {
                  it_d = 4;
                  break;
               }
               case 3: {
                  it_d = 1;
                  break;
               }
               case 4: {
                  it_d = 2;
                  break;
               }
            }
         }

         if (!DurakUiHelper.setAttacker(it_d))
            DurakUiHelper.logDebug("gnad", "ho_" + it_d);

         // When the turn returns to the opener, every thrower has had a chance, so the defender
         // takes the table.
         if (DurakUiHelper.getAttacker() == DurakUiHelper.getRoundOpener()) {
            takeTable(DurakUiHelper.getDefender());
            return;
         }

         syncPileFlags();

         try {
            Thread.sleep(500);
         } catch (Throwable th) {
         }

         throwIn(DurakUiHelper.getAttacker(), null);
      } catch (Throwable th) {
         DurakUiHelper.logException("gnad", th);
      }
   }

   // Отбившийся ходит сам, отбиваться будет следующее место с картами.
   protected void playAutoMove()
   {
      // Used when the defender has covered every card: the defender becomes opener and attacker,
      // and the next seat with cards after it defends. Example in standard mode: attacker 1,
      // defender 2, seat 3 empty and seat 4 holding cards give opener and attacker 2 and defender
      // 4. If no seat has cards, the defender stays the same seat.
      try {
         if (locked)
            return;

         int it_f = DurakUiHelper.getAttacker();
         if (it_f < 1 || it_f > 4) {
            DurakUiHelper.logError("gna", "ho_" + it_f);
            return;
         }

         int it_a = DurakUiHelper.getDefender();
         if (it_a < 1 || it_a > 4) {
            DurakUiHelper.logError("gna", "an_" + it_a);
            return;
         }

         // The defender becomes opener first, and it_d reads it back so the searches below start
         // from it.
         if (!DurakUiHelper.setRoundOpener(it_a))
            DurakUiHelper.logDebug("gna", "fi_" + DurakUiHelper.getDefender());

         int it_d = DurakUiHelper.getRoundOpener();

         if (!DurakUiHelper.twoVsTwo) {
            switch (it_d) {
               case 1: {
                  if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                     it_f = 2;
                  else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                     it_f = 3;
                  else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                     it_f = 4;
                  else
                     it_f = it_a;
                  break;
               }
               case 2: {
                  if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                     it_f = 3;
                  else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                     it_f = 4;
                  else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                     it_f = 1;
                  else
                     it_f = it_a;
                  break;
               }
               case 3: {
                  if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                     it_f = 4;
                  else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                     it_f = 1;
                  else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                     it_f = 2;
                  else
                     it_f = it_a;
                  break;
               }
               case 4: {
                  if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                     it_f = 1;
                  else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                     it_f = 2;
                  else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                     it_f = 3;
                  else
                     it_f = it_a;
                  break;
               }
               default:
                  it_f = it_a;
                  break;
            }
         } else {
            // Paired mode picks one of the new opener's two opponents, trying first the one that
            // did not just attack. Example: new opener 1 after attacker 4 tries seat 2 before seat
            // 4.
            switch (it_d) {
               case 1: {
                  if (4 == it_f) {
                     if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                        it_f = 2;
                     else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                        it_f = 4;
                     else
                        it_f = it_a;
                  } else {
                     if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                        it_f = 4;
                     else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                        it_f = 2;
                     else
                        it_f = it_a;
                  }
                  break;
               }
               case 2: {
                  if (1 == it_f) {
                     if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                        it_f = 3;
                     else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                        it_f = 1;
                     else
                        it_f = it_a;
                  } else {
                     if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                        it_f = 1;
                     else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                        it_f = 3;
                     else
                        it_f = it_a;
                  }
                  break;
               }
               case 3: {
                  if (2 == it_f) {
                     if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                        it_f = 4;
                     else if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                        it_f = 2;
                     else
                        it_f = it_a;
                  } else {
                     if (DurakUiHelper.seatTwo.inPlay && DurakUiHelper.seatTwo.getCount() > 0)
                        it_f = 2;
                     else if (DurakUiHelper.seatFour.inPlay && DurakUiHelper.seatFour.getCount() > 0)
                        it_f = 4;
                     else
                        it_f = it_a;
                  }
                  break;
               }
               case 4: {
                  if (3 == it_f) {
                     if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                        it_f = 1;
                     else if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                        it_f = 3;
                     else
                        it_f = it_a;
                  } else {
                     if (DurakUiHelper.seatThree.inPlay && DurakUiHelper.seatThree.getCount() > 0)
                        it_f = 3;
                     else if (DurakUiHelper.seatOne.inPlay && DurakUiHelper.seatOne.getCount() > 0)
                        it_f = 1;
                     else
                        it_f = it_a;
                  }
                  break;
               }
               default:
                  it_f = it_a;
                  break;
            }
         }

         if (!DurakUiHelper.setDefender(it_f))
            DurakUiHelper.logDebug("gna", "an_" + it_f);

         if (!DurakUiHelper.setAttacker(it_d))
            DurakUiHelper.logDebug("gna", "ho_" + it_d);

         // The opener's label gets the trump icon before the seats are refreshed.
         updatePileImages();

         syncPileFlags();

         try {
            Thread.sleep(500);
         } catch (Throwable th) {
         }

         // defend with null only sets ready when the local seat now defends.
         defend(DurakUiHelper.getDefender(), null);
      } catch (Throwable th) {
         DurakUiHelper.logException("gna", th);
      }
   }

   // Ходящий пропускает: ход переходит к следующему подкидывающему или стол уходит в отбой.
   protected void passMove()
   {
      // Runs on a background thread when the attacker passes. In paired mode the turn goes to the
      // attacker's partner. In standard mode it goes to the next seat clockwise that is in play
      // and is not the defender, without checking for cards. Example: attacker 4, defender 1, seat
      // 2 in play gives seat 2. Nothing happens once the game is over.
      try {
         if (locked)
            return;

         ready = false;

         int it_f = DurakUiHelper.getAttacker();

         if (it_f < 1 || it_f > 4) {
            DurakUiHelper.logError("gnm", " f_" + DurakUiHelper.getRoundOpener()
                  + "_m_" + DurakUiHelper.getAttacker() + "_a_" + DurakUiHelper.getDefender());
            return;
         }

         releasePile(it_f);

         int it_a = DurakUiHelper.getDefender();
         // The new attacker starts as the passing seat, so in standard mode, when no other seat
         // qualifies, the turn stays with it.
         int it_d = it_f;
         if (DurakUiHelper.twoVsTwo) {
            switch (it_f) {
               case 1: {
                  it_d = 3;
                  break;
               }
               case 2: {
                  it_d = 4;
                  break;
               }
               case 3: {
                  it_d = 1;
                  break;
               }
               case 4: {
                  it_d = 2;
                  break;
               }
            }
         }
         else {
            // Следующее место в игре, кроме отбивающегося; иначе остаётся текущее.
            switch (it_f) {
               case 1: {
                  if (DurakUiHelper.seatTwo.inPlay && 2 != it_a)
                     it_d = 2;
                  else if (DurakUiHelper.seatThree.inPlay && 3 != it_a)
                     it_d = 3;
                  else if (DurakUiHelper.seatFour.inPlay && 4 != it_a)
                     it_d = 4;
                  break;
               }
               case 2: {
                  if (DurakUiHelper.seatThree.inPlay && 3 != it_a)
                     it_d = 3;
                  else if (DurakUiHelper.seatFour.inPlay && 4 != it_a)
                     it_d = 4;
                  else if (DurakUiHelper.seatOne.inPlay && 1 != it_a)
                     it_d = 1;
                  break;
               }
               case 3: {
                  if (DurakUiHelper.seatFour.inPlay && 4 != it_a)
                     it_d = 4;
                  else if (DurakUiHelper.seatOne.inPlay && 1 != it_a)
                     it_d = 1;
                  else if (DurakUiHelper.seatTwo.inPlay && 2 != it_a)
                     it_d = 2;
                  break;
               }
               case 4: {
                  if (DurakUiHelper.seatOne.inPlay && 1 != it_a)
                     it_d = 1;
                  else if (DurakUiHelper.seatTwo.inPlay && 2 != it_a)
                     it_d = 2;
                  else if (DurakUiHelper.seatThree.inPlay && 3 != it_a)
                     it_d = 3;
                  break;
               }
            }
         }

         // When the new attacker is the round opener the table is discarded; discardTable receives
         // the passing seat for its voice line.
         if (!DurakUiHelper.setAttacker(it_d))
            DurakUiHelper.logDebug("gnm", "ho_" + it_d);

         // Круг вернулся к начавшему — стол уходит в отбой.
         if (it_d == DurakUiHelper.getRoundOpener())
            discardTable(it_f);
         else {
            syncPileFlags();

            try {
               Thread.sleep(500);
            } catch (Throwable th) {
            }

            attack(DurakUiHelper.getAttacker(), null);
         }
      } catch (Throwable th) {
         DurakUiHelper.logException("gnm", th);
      }
   }

   /**
    * The record view is stored in the game panel field and created on the calling thread; it also
    * plays the rotation sound.
    */
   public void showRecordOverlay()
   {
      try {
         if (null == gameOverlay) {
            // The record view uses the game overlay field, so it cannot open while a game panel is
            // showing.
            gameOverlay = new RecordView();
            VoicePlayer.playResource(R.raw.rotation);
            gameOverlay.slide(true);
         }
      } catch (Throwable th) {
         DurakUiHelper.logDebug("goa", th.getMessage());
      }
   }

   /**
    * Calls dismissOverlay, so besides reporting whether a panel is open it also starts closing the
    * topmost one.
    */
   public boolean isOverlayShowing()
   {
      return dismissOverlay();
   }

   /**
    * Posts to the main looper and opens StartPanel in the menu panel field, unless a menu panel is
    * already set.
    */
   public void showStartOverlay()
   {
      Handler handler = new Handler(getContext().getMainLooper());
      handler.post(new Runnable() {
         @Override
         public void run() {
            try {
               if (null == menuOverlay) {
                  menuOverlay = new StartPanel();
                  menuOverlay.slide(true);
               }
            } catch (Throwable th) {
               DurakUiHelper.logDebug("goc", th.getMessage());
            }
         }
      });
   }

}

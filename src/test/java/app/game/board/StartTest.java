package app.game.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.game.ai.AutoPlayTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndDealsTheFirstGame() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 200 && !(DurakUiHelper.gameBoard instanceof AutoPlayTable
                && DurakUiHelper.getSeat(DurakUiHelper.getSelectedLevel()) != null
                && DurakUiHelper.getSeat(DurakUiHelper.getSelectedLevel()).getCount() == 6); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(DurakUiHelper.gameBoard instanceof AutoPlayTable);
        assertEquals(6, DurakUiHelper.getSeat(DurakUiHelper.getSelectedLevel()).getCount());
        // the trump: the deck's last card lies face up and gives the trump suit
        PieceView trump = DurakUiHelper.deckPile.get(DurakUiHelper.deckPile.count() - 1);
        Field face = PieceView.class.getDeclaredField("highlighted");
        face.setAccessible(true);
        assertTrue(face.getBoolean(trump));
        assertEquals(trump.getIndex() % 4, DurakUiHelper.getSelectedBack());
    }
}

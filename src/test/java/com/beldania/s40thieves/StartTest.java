/*
 * Starts MainActivity on a landscape screen through Host.start and checks the empty table it
 * shows: stock and foundation backgrounds, ten empty tableau columns, and the menu and undo
 * buttons.
 */
package com.beldania.s40thieves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartTest {
    /**
     * Clears the server address after each test so later tests in the same JVM don't inherit it.
     */
    @After
    public void noServer() {
        System.clearProperty("fortythieves.server");
    }

    @Test
    public void startShowsTheTable() throws Exception {
        System.setProperty("fortythieves.server", "http://127.0.0.1:1");
        MainActivity activity = Host.start();
        assertEquals(R.drawable.background_vector, shadowOf(activity.stock.getBackground()).getCreatedFromResId());
        for (int f = 0; f < 8; f++) {
            // Eight foundations share four drawables by f % 4, so foundations 1 and 5 both use
            // fBackgnd[1], built from backgndImg[1].
            assertSame(activity.fBackgnd[f % 4], activity.foundations[f].getBackground());
            assertEquals(activity.backgndImg[f % 4], shadowOf(activity.fBackgnd[f % 4]).getCreatedFromResId());
        }
        assertEquals(10, activity.tableau.getChildCount());
        for (int c = 0; c < 10; c++)
            assertEquals(0, activity.tabCol[c].getChildCount());
        // Same instance, not just same image: the menu button must show icPlayGold itself.
        assertSame(activity.icPlayGold, activity.menuButton.getForeground());
        assertTrue(activity.undoButton.getForeground() instanceof VectorDrawableCompat);
        assertTrue(activity.menuButton.isShown() && activity.undoButton.isShown() && activity.waste.isShown());
    }
}

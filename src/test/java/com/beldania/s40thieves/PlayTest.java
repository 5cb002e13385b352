/*
 * Robolectric tests in landscape that play MainActivity as a user would. Each writes a fixed deal
 * into the game data, starts the app and deals it, then drags, taps, flings and clicks through
 * Host. The checks cover both the model in currState and the card views. Refused moves are caught
 * by comparing Host.table strings from before and after, and accepted ones through movesToHere.
 * Further tests cover undo, restart, a daily game played to the end with its closing animation,
 * saving and restoring on leaving, and the crash log.
 */
package com.beldania.s40thieves;

import static com.beldania.s40thieves.Host.column;
import static com.beldania.s40thieves.Host.table;
import static com.beldania.s40thieves.Host.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlayTest {
    // Base64 values: suit * 13 + card, suits diamonds, clubs, hearts, spades.
    static final int ACE_D = 0, TWO_D = 1, THREE_D = 2, FOUR_D = 3, FIVE_C = 17, SIX_C = 18, NINE_C = 21,
            ACE_H = 26, TWO_H = 27, NINE_H = 34, SEVEN_S = 45, EIGHT_S = 46, NINE_S = 47, TEN_S = 48, JACK_S = 49;
    /**
     * Column 0 holds the diamonds ace to four with the ace on top, column 4 holds 7S over 8S, and
     * column 6 holds 2H over 9C. Columns 1, 2, 3, 5 and 7 show 5C, 6C, 9H, 9S and JS. 10S and AH
     * are the first two stock draws, and every other place takes the remaining values in order.
     */
    static final String DEAL = Host.deal(new int[][]{
            {column(0, 0), ACE_D}, {column(0, 1), TWO_D}, {column(0, 2), THREE_D}, {column(0, 3), FOUR_D},
            {column(1, 0), FIVE_C}, {column(2, 0), SIX_C}, {column(3, 0), NINE_H},
            {column(4, 0), SEVEN_S}, {column(4, 1), EIGHT_S}, {column(5, 0), NINE_S},
            {column(6, 0), TWO_H}, {column(6, 1), NINE_C}, {column(7, 0), JACK_S}, {40, TEN_S}, {41, ACE_H}});
    /**
     * Stored with the deal in each game entry; after one draw, movesToHere holds this text with a
     * ';' added.
     */
    static final String SERVER_MOVES = "S->W(10S)";

    /** The foundation pane that shows the stored suit, first or second deck. */
    static MyFrameLayout foundation(MainActivity activity, int suit, int deck) {
        // suitOrder gives a stored suit's pane index, and the second deck's panes sit 4 later, so
        // suit 0 in deck 1 is foundations[suitOrder[0] + 4].
        return activity.foundations[activity.suitOrder[suit] + 4 * deck];
    }

    @Test
    public void drawTurnsTheStockTopOntoTheWaste() throws Exception {
        MainActivity activity = Host.startWithGame(DEAL, SERVER_MOVES);
        activity.stock.performClick();
        // The stock starts with 104 - 40 = 64 cards, so one draw leaves 63.
        assertEquals(63, activity.currState.stock.size());
        assertEquals("10S", Card.card2Str(activity.currState.waste.peek()));
        CardImg shown = (CardImg) top(activity.waste);
        assertEquals(activity.suitOrder[3].intValue(), shown.suit);
        // The view holds the rank zero-based, 9 for a ten, and the suit as a display index,
        // suitOrder[3] for spades.
        assertEquals(9, shown.card);
        assertEquals("S->W(10S);", activity.currState.movesToHere.peek());
        for (int i = 0; i < 63; i++)
            activity.stock.performClick();
        // After 63 more draws, all 64 cards are in the waste and the empty stock's background is
        // Darker_green.
        assertEquals(64, activity.waste.getChildCount());
        assertEquals(activity.getColor(R.color.Darker_green), ((ColorDrawable) activity.stock.getBackground()).getColor());
    }

    @Test
    public void dragAndDropMovesWhatTheRulesAllow() throws Exception {
        MainActivity activity = Host.startWithGame(DEAL, SERVER_MOVES);
        MyFrameLayout[] columns = activity.tabCol;
        // 5C goes onto 6C, one rank higher in the same suit: column 1 falls from 4 cards to 3 and
        // column 2 rises to 5.
        Host.drag(activity, top(columns[1]), columns[2]);
        assertEquals("T[1]->T[2];", activity.currState.movesToHere.peek());
        assertEquals(FIVE_C, value(activity.currState.tableau[2].peek()));
        assertEquals(3, columns[1].getChildCount());
        assertEquals(5, columns[2].getChildCount());

        // refused: 9H on 5C, a run with no empty column, the ace of diamonds on another suit
        String before = table(activity);
        Host.drag(activity, top(columns[3]), columns[2]);
        // Child 2 of column 4 is 8S, so this drags the run 8S, 7S onto 9S.
        Host.drag(activity, columns[4].getChildAt(2), columns[5]);
        // Suit 1 is clubs, so the diamond ace is refused there.
        Host.drag(activity, top(columns[0]), foundation(activity, 1, 0));
        assertEquals(before, table(activity));
        assertEquals(4, columns[0].getChildCount());

        // a foundation takes the ace of its suit, then the next card of that suit
        for (int card = 0; card < 4; card++)
            Host.drag(activity, top(columns[0]), foundation(activity, 0, 1));
        assertEquals(4, activity.currState.foundations[activity.suitOrder[0] + 4].size());
        assertEquals(0, columns[0].getChildCount());

        // with one empty column a run of two moves; a run out of sequence does not
        Host.drag(activity, columns[4].getChildAt(2), columns[5]);
        assertEquals("G[4](1)->T[5];", activity.currState.movesToHere.peek());
        assertEquals(SEVEN_S, value(activity.currState.tableau[5].peek()));
        before = table(activity);
        // Child 2 of column 6 is 9C, so 9C and 2H are dragged together onto the empty column.
        Host.drag(activity, columns[6].getChildAt(2), columns[0]);
        assertEquals(before, table(activity));

        // the waste's top card onto a column one above it, then onto the empty column
        activity.stock.performClick();
        // The first draw shows 10S, which goes onto JS.
        Host.drag(activity, top(activity.waste), columns[7]);
        assertEquals("W->T[7];", activity.currState.movesToHere.peek());
        activity.stock.performClick();
        // The second draw shows AH, and the empty column takes it.
        Host.drag(activity, top(activity.waste), columns[0]);
        assertEquals(ACE_H, value(activity.currState.tableau[0].peek()));
        assertEquals(0, activity.waste.getChildCount());
        assertEquals(1, columns[0].getChildCount());
    }

    @Test
    public void flingAndDoubleTapSendATopCardToItsFoundation() throws Exception {
        MainActivity activity = Host.startWithGame(DEAL, SERVER_MOVES);
        // The double tap sends AD to the first-deck diamonds pane, and the fling then sends 2D
        // after it.
        Host.doubleTap(activity, top(activity.tabCol[0]));
        Host.fling(activity, top(activity.tabCol[0]));
        assertEquals(2, foundation(activity, 0, 0).getChildCount());
        assertEquals(TWO_D, value(activity.currState.foundations[activity.suitOrder[0]].peek()));
        activity.stock.performClick();
        activity.stock.performClick();
        // Two draws leave AH over 10S; AH goes to its foundation and 10S stays.
        Host.doubleTap(activity, top(activity.waste));
        assertEquals(ACE_H, value(activity.currState.foundations[activity.suitOrder[2]].peek()));
        assertEquals(1, activity.waste.getChildCount());
    }

    @Test
    public void touchesThatCarryNoCardMoveNothing() throws Exception {
        MainActivity activity = Host.startWithGame(DEAL, SERVER_MOVES);
        String before = table(activity);
        // a drag from the empty waste
        Host.drag(activity, activity.waste, activity.tabCol[2]);
        // a touch on a card that is cancelled before the card moves
        Rect card = Host.rect(top(activity.tabCol[1]));
        // The down time sits well ahead of the earlier gestures, so this touch is not read as part
        // of one of them.
        long down = SystemClock.uptimeMillis() + 100000;
        Host.touch(activity, MotionEvent.ACTION_DOWN, down, down, card.centerX(), card.bottom - 2);
        Host.touch(activity, MotionEvent.ACTION_CANCEL, down, down + 50, card.centerX(), card.bottom - 2);
        Host.settle(activity);
        assertEquals(before, table(activity));
        // After the cancel nothing has moved and no drag is left in progress.
        assertFalse(activity.isDragging);
    }

    @Test
    public void undoTakesBackTheLastMoveADrawIncluded() throws Exception {
        MainActivity activity = Host.startWithGame(DEAL, SERVER_MOVES);
        // The table is saved after each step so that each undo can be matched with the step before
        // it.
        String dealt = table(activity);
        Host.doubleTap(activity, top(activity.tabCol[0]));
        String afterQuickMove = table(activity);
        Host.drag(activity, top(activity.tabCol[1]), activity.tabCol[2]);
        String afterDrag = table(activity);
        activity.stock.performClick();
        // The first undo takes back only the draw, leaving the table as it was after the drag.
        activity.undoButton.performClick();
        Host.settle(activity);
        assertEquals(afterDrag, table(activity));
        activity.undoButton.performClick();
        Host.settle(activity);
        assertEquals(afterQuickMove, table(activity));
        activity.undoButton.performClick();
        Host.settle(activity);
        assertEquals(dealt, table(activity));
        // With all three moves undone, the move record is empty.
        assertTrue(activity.currState.movesToHere.isEmpty());

        // a move whose animation overruns is ended on the main thread, with no crash
        Host.doubleTap(activity, top(activity.tabCol[0]));
        activity.undoButton.performClick();
        Host.settle(activity);
        assertEquals(dealt, table(activity));
        assertFalse(new File(activity.getFilesDir(), "crash.log").exists());
    }

    @Test
    public void restartDealsTheGameAgain() throws Exception {
        MainActivity activity = Host.startWithGame(DEAL, SERVER_MOVES);
        String dealt = table(activity);
        // One drag and one draw are played before Restart is chosen from the menu.
        Host.drag(activity, top(activity.tabCol[1]), activity.tabCol[2]);
        activity.stock.performClick();
        activity.menuButton.performClick();
        Host.click(Host.popup(), R.id.restart_button);
        Host.settle(activity);
        // Restart brings back the dealt table and clears the move record.
        assertEquals(dealt, table(activity));
        assertTrue(activity.currState.movesToHere.isEmpty());
    }

    @Test
    public void theGameOfTheDayEndsWithTheThiefAndIsMarkedSolved() throws Exception {
        // Each column holds lower cards above higher ones (aces to fives), the stock sixes to kings in order.
        StringBuilder deal = new StringBuilder();
        // Place p gets k = 39 - p: column 0's top, place 30, gets k = 9, value 1 * 13 + 1, the two
        // of clubs; its bottom, place 0, gets k = 39, the five of spades.
        for (int k = 39; k >= 0; k--)
            deal.append(Host.B64.charAt(k % 4 * 13 + k / 8));
        // Value k % 4 * 13 + 5 + k / 8 runs the four suits through each rank from six (k / 8 = 0)
        // to king (k / 8 = 7), each value twice; the first draw, k = 0, is the six of diamonds.
        for (int k = 0; k < 64; k++)
            deal.append(Host.B64.charAt(k % 4 * 13 + 5 + k / 8));
        MainActivity activity = Host.startWithGame(deal.toString(), SERVER_MOVES);
        activity.menuButton.performClick();
        Host.click(Host.popup(), R.id.game_of_day_button);
        GridView grid = Host.popup().getContentView().findViewById(R.id.calendar_grid);
        // Today's cell is picked in the calendar grid and then confirmed with OK.
        int today = todayPosition(grid);
        grid.performItemClick(null, today, today);
        Host.click(Host.popup(), R.id.calendar_ok_button);
        Host.settle(activity);
        assertEquals(MainActivity.GameMode.GAMEOFTHEDAY, activity.gameMode);

        // Ranks 0 to 4 are played off in that order, each column's top double-tapped while it
        // shows the current rank. Down each column k rises by 10 per row, so k / 8 and the rank
        // rise too, and every column empties by rank 4.
        for (int rank = 0; rank < 5; rank++)
            for (int c = 0; c < 10; c++)
                while (!activity.currState.tableau[c].isEmpty() && activity.currState.tableau[c].peek().card == rank)
                    Host.doubleTap(activity, top(activity.tabCol[c]));
        List<String> shown = new ArrayList<>();
        List<ThiefFaceImg> face = new ArrayList<>();
        // From here on, every non-card view added to the table layout is logged by class name, and
        // each ThiefFaceImg is kept for the drawing check.
        activity.translateLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (!(child instanceof CardImg))
                    shown.add(child.getClass().getSimpleName());
                if (child instanceof ThiefFaceImg)
                    face.add((ThiefFaceImg) child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // frames run only as the test's clock goes on, so the thief is still on when the last move settles
        ShadowChoreographer.setPaused(true);
        // Each stock card is drawn and double-tapped home at once; the stock runs six to king rank
        // by rank, so each card's foundation is ready for it.
        for (int k = 0; k < 64; k++) {
            activity.stock.performClick();
            Host.doubleTap(activity, top(activity.waste));
        }
        // the face is drawn where the view stands, not again at its offset in the table
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        face.get(0).draw(canvas);
        // The first face is drawn on a bare canvas, and the shadow's record of that drawing is
        // searched for the view's own X and Y.
        assertFalse(shadowOf(canvas).getDescription().contains(" at (" + (int) face.get(0).getX() + "," + (int) face.get(0).getY() + ")"));
        // a face step that overruns is ended on the main thread, with no crash
        ShadowChoreographer.setPaused(false);
        // Eleven seconds of looper time with frames running lets the face and the walk finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(activity.currState.isGameEnd());
        // the face swings in and out, then the thief and its two legs walk across and leave
        assertEquals(List.of("ThiefFaceImg", "AppCompatImageView", "AppCompatImageView", "AppCompatImageView"), shown);
        assertEquals(0, activity.translateLayout.getChildCount());
        assertFalse(activity.isDragging);
        assertFalse(new File(activity.getFilesDir(), "crash.log").exists());

        // A new GameData reads the stored data again and finds "solved" in the third slot of
        // today's daily entry.
        assertEquals("solved", new GameData(RuntimeEnvironment.getApplication()).dailyGameMap.get(Host.todayDate())[2]);
        activity.menuButton.performClick();
        Host.click(Host.popup(), R.id.game_of_day_button);
        grid = Host.popup().getContentView().findViewById(R.id.calendar_grid);
        // The adapter builds today's cell directly, and its background comes from the medal
        // drawable.
        View day = grid.getAdapter().getView(todayPosition(grid), null, grid);
        assertEquals(R.drawable.imedal, shadowOf(day.getBackground()).getCreatedFromResId());
    }

    @Test
    public void leavingSavesTheGameAndTheNextStartRestoresIt() throws Exception {
        Host.writeGames(DEAL, SERVER_MOVES);
        // launch keeps the controller, so this same activity can be paused and stopped below.
        ActivityController<MainActivity> first = Host.launch();
        MainActivity activity = first.get();
        Host.dealEasyGame(activity);
        Host.doubleTap(activity, top(activity.tabCol[0]));
        activity.stock.performClick();
        String beforeLastMove = table(activity);
        Host.drag(activity, top(activity.tabCol[1]), activity.tabCol[2]);
        String left = table(activity);
        // Pausing and stopping the activity writes instance.data.
        first.pause().stop();
        assertTrue(new File(activity.getFilesDir(), "instance.data").isFile());

        // A second launch restores the table, the foundations' suit order and the undo history:
        // one undo gives the table from before the last drag.
        MainActivity restored = Host.start();
        assertEquals(left, table(restored));
        assertEquals(java.util.Arrays.asList(activity.suitOrder), java.util.Arrays.asList(restored.suitOrder));
        restored.undoButton.performClick();
        Host.settle(restored);
        assertEquals(beforeLastMove, table(restored));
    }

    @Test
    public void anUncaughtExceptionIsAppendedToTheCrashLog() throws Exception {
        // the platform's handler, which the app hands each exception on to
        List<Throwable> handedOn = new ArrayList<>();
        // The current default handler is saved and replaced by one that records what reaches it,
        // and it is put back once the thread has died, before any assertion.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        // The app starts after the recording handler is in place, so the handler it hands
        // exceptions on to is the recording one.
        MainActivity activity = Host.startWithGame(DEAL, SERVER_MOVES);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("lost card");
        });
        // join returns only after the thread has died, and an uncaught exception's handlers run in
        // that thread before it ends.
        thread.start();
        thread.join();
        Thread.setDefaultUncaughtExceptionHandler(platform);
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "crash.log").toPath()));
        // The log starts with a yyyy-MM-dd HH:mm:ss time, a space and the exception's toString;
        // (?s) lets .* run over the line breaks of the stack trace.
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d java.lang.IllegalStateException: lost card.*"));
        assertEquals("lost card", handedOn.get(0).getMessage());
    }

    private static int value(Card card) {
        // The inverse of a card's B64 position: the two of diamonds, suit 0 and card 1, gives 1.
        return card.suit * 13 + card.card;
    }

    private static int todayPosition(GridView grid) {
        // The first grid item equal to today's day of the month, as text, is taken; if none
        // matches, the test fails.
        String today = String.valueOf(Host.today().get(java.util.Calendar.DAY_OF_MONTH));
        for (int i = 0; i < grid.getCount(); i++)
            if (today.equals(grid.getItemAtPosition(i)))
                return i;
        throw new AssertionError("today is not in the calendar");
    }
}

/*
 * Runs MainActivity against a local GameServer, started before each test and named in the
 * fortythieves.server property, to check fetching the game lists and the menu that deals from
 * them. Each test starts an activity, lets the fetch finish through Host.settle, then clicks
 * buttons by id in the menu popup and the popups it opens: difficulty, calendar and replay
 * controls. A fetch fills ten games per difficulty; a random deal takes the first game and saves
 * the shorter list, and the game of the day is picked on a calendar of the current month.
 */
package com.beldania.s40thieves;

import static com.beldania.s40thieves.Host.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ServerJobsTest {
    GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(0);
        // The property carries the server's actual port, read back from port().
        System.setProperty("fortythieves.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so later tests do not see this server's address.
        System.clearProperty("fortythieves.server");
    }

    @Test
    public void startFetchesMissingListsOnceWithAProgressPopup() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Built here rather than with Host.launch, so the popup can be checked before settle waits
        // the request out.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // One idle pass runs the start-up work far enough to show the server request popup.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.pw_server_request, Host.popup());
        Host.settle(activity);
        assertEquals("Games retrieved successfully", ShadowToast.getTextOfLatestToast());
        GameData saved = new GameData(RuntimeEnvironment.getApplication());
        assertEquals(10, saved.randomEasyGamesB64.size());
        assertEquals(10, saved.randomMediumGamesB64.size());
        assertEquals(10, saved.randomHardGamesB64.size());
        // Today's daily game has a 104-character deal, one character per card.
        assertEquals(104, saved.dailyGameMap.get(Host.todayDate())[0].length());

        // Counts the server's requests; a second start with every list saved adds none.
        int asked = server.requests();
        Host.start();
        assertEquals(asked, server.requests());
    }

    @Test
    public void withNoServerTheStartFailsAndTheMenuButtonFetchesAgain() throws Exception {
        // With the server stopped, the start-up fetch fails and the lists stay incomplete.
        server.stop();
        MainActivity activity = Host.start();
        assertEquals("Failed, please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.gameData.containsAllGameLists());

        // A new server on a new port, and the property updated to match, before the menu button is
        // pressed.
        server = GameServer.start(0);
        System.setProperty("fortythieves.server", "http://127.0.0.1:" + server.port());
        activity.menuButton.performClick();
        // With lists missing, the menu button shows the server request popup instead of the menu.
        assertSame(activity.pw_server_request, Host.popup());
        Host.settle(activity);
        assertEquals("Games retrieved successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.gameData.containsAllGameLists());
    }

    @Test
    public void theMenuOffersTheGames() throws Exception {
        MainActivity activity = Host.start();
        activity.menuButton.performClick();
        List<String> words = new ArrayList<>();
        for (int id : new int[]{R.id.game_of_day_button, R.id.random_button, R.id.restart_button,
                R.id.replay_button, R.id.rateit_button, R.id.continue_button}) {
            Button button = Host.popup().getContentView().findViewById(id);
            assertTrue(button.isShown());
            words.add(button.getText().toString());
        }
        assertEquals(List.of("Game of the day", "Random", "Restart", "Replay", "Rate it", "Continue"), words);
    }

    @Test
    public void continueClosesTheMenu() throws Exception {
        MainActivity activity = Host.start();
        activity.menuButton.performClick();
        PopupWindow menu = Host.popup();
        Host.click(menu, R.id.continue_button);
        assertFalse(menu.isShowing());
    }

    @Test
    public void randomDealsTheFirstGameOfTheListAndTakesItOff() throws Exception {
        MainActivity activity = Host.start();
        // The first entry of the easy list, held by reference, is the game the deal must use.
        String[] first = activity.gameData.randomEasyGamesB64.get(0);
        Host.dealEasyGame(activity);
        assertFalse(Host.popup().isShowing());
        assertSame(first, activity.currentGame);
        for (int c = 0; c < 10; c++)
            assertEquals(4, activity.tabCol[c].getChildCount());
        assertEquals(64, activity.currState.stock.size());
        // A fresh GameData shows the list was saved with its first game taken off: 9 of 10 left.
        List<String[]> saved = new GameData(RuntimeEnvironment.getApplication()).randomEasyGamesB64;
        assertEquals(9, saved.size());
        assertNotEquals(first[0], saved.get(0)[0]);

        // a list emptied while the menu is open
        activity.menuButton.performClick();
        // Emptied in memory after the menu opened, so picking Hard finds no game.
        activity.gameData.randomHardGamesB64.clear();
        Host.click(Host.popup(), R.id.random_button);
        Host.click(Host.popup(), R.id.hard_button);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to retrieve game from server, "));
    }

    @Test
    public void theGameOfTheDayIsChosenOnACalendar() throws Exception {
        MainActivity activity = Host.start();
        activity.menuButton.performClick();
        PopupWindow menu = Host.popup();
        Host.click(menu, R.id.game_of_day_button);
        PopupWindow calendar = Host.popup();
        View view = calendar.getContentView();
        TextView title = view.findViewById(R.id.calendar_date_display);
        GridView grid = view.findViewById(R.id.calendar_grid);
        Calendar day = Host.today();
        // The calendar opens on the current month, titled with its long name in the default
        // locale.
        assertEquals(day.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()), title.getText().toString());
        int blanks = assertMonth(grid, day);

        // Previous then next brings the calendar back to the current month.
        view.findViewById(R.id.calendar_prev_button).performClick();
        Calendar lastMonth = Host.today();
        lastMonth.add(Calendar.MONTH, -1);
        assertEquals(lastMonth.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()), title.getText().toString());
        view.findViewById(R.id.calendar_next_button).performClick();
        assertEquals(day.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()), title.getText().toString());

        // today is blue, later days grey; a blank and a later day can't be chosen
        int today = blanks + day.get(Calendar.DAY_OF_MONTH) - 1;
        TextView cell = (TextView) grid.getAdapter().getView(today, null, grid);
        assertEquals(Color.BLUE, cell.getCurrentTextColor());
        if (today + 1 < grid.getCount())
            assertEquals(Color.LTGRAY, ((TextView) grid.getAdapter().getView(today + 1, null, grid)).getCurrentTextColor());
        // Position 0 is tried only when it is a blank, and today + 1 only when the month has a
        // later day; neither click moves selectedItem from 0.
        for (int pos : new int[]{0, today + 1})
            if (pos < grid.getCount() && (pos > today || blanks > 0)) {
                grid.performItemClick(null, pos, pos);
                assertEquals(0, ((CalendarAdapter) grid.getAdapter()).selectedItem);
            }
        grid.performItemClick(null, today, today);
        Host.click(calendar, R.id.calendar_ok_button);
        Host.settle(activity);
        assertFalse(calendar.isShowing() || menu.isShowing());
        // The dealt game is the very array stored for today, and column 9, like the others, got
        // its four cards.
        assertSame(activity.gameData.dailyGameMap.get(Host.todayDate()), activity.currentGame);
        assertEquals(MainActivity.GameMode.GAMEOFTHEDAY, activity.gameMode);
        assertEquals(4, activity.tabCol[9].getChildCount());

        activity.menuButton.performClick();
        Host.click(Host.popup(), R.id.game_of_day_button);
        calendar = Host.popup();
        // Cancel closes the calendar without dealing.
        Host.click(calendar, R.id.calendar_cancel_button);
        assertFalse(calendar.isShowing());
    }

    /** Sunday-first weeks: blanks before day 1, then every day of the month. */
    private static int assertMonth(GridView grid, Calendar day) {
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar.SUNDAY is 1, so a month starting on a Wednesday (4) has 3 blanks; with 30 days
        // the grid holds 33 cells and cell 3 reads "1".
        int blanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        assertEquals(blanks + day.getActualMaximum(Calendar.DAY_OF_MONTH), grid.getCount());
        for (int i = 0; i < grid.getCount(); i++)
            assertEquals(i < blanks ? null : String.valueOf(i - blanks + 1), grid.getItemAtPosition(i));
        return blanks;
    }

    @Test
    public void replayPlaysTheServersMovesForwardAndBack() throws Exception {
        MainActivity activity = Host.start();
        Host.dealEasyGame(activity);
        activity.menuButton.performClick();
        PopupWindow menu = Host.popup();
        // Replay puts its controls in the menu popup: next, previous and finish are found in the
        // same content view.
        Host.click(menu, R.id.replay_button);
        Host.settle(activity);
        List<String> tables = new ArrayList<>();
        tables.add(table(activity));
        for (int move = 0; move < 4; move++) {
            Host.click(menu, R.id.next_button);
            Host.settle(activity);
            tables.add(table(activity));
        }
        // Four steps forward give five different tables, so every replayed move changes the table.
        assertEquals(5, new HashSet<>(tables).size());
        // Back from table 4 to table 3, then to table 2.
        for (int move = 3; move >= 2; move--) {
            Host.click(menu, R.id.previous_button);
            Host.settle(activity);
            assertEquals(tables.get(move), table(activity));
        }
        Host.click(menu, R.id.finish_button);
        Host.settle(activity);
        assertFalse(menu.isShowing());
        // Finish ends the replay and shows the table as dealt.
        assertEquals(tables.get(0), table(activity));
    }

    @Test
    public void rateItOpensTheStorePage() throws Exception {
        MainActivity activity = Host.start();
        activity.menuButton.performClick();
        PopupWindow menu = Host.popup();
        Host.click(menu, R.id.rateit_button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A market URI naming the app's package.
        assertEquals("market://details?id=com.beldania.s40thieves", intent.getDataString());
        assertFalse(menu.isShowing());
    }
}

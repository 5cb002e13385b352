/*
 * Test helper for the Robolectric play tests. It writes a chosen deal into the game data, launches
 * MainActivity and deals through its menu. It then plays by sending timed MotionEvents to the
 * table's translateLayout, and reads the table back as text. drag, doubleTap and fling call settle
 * before and after their events, and launch and dealEasyGame call it after theirs. settle advances
 * the main looper until the drawable pool is idle and the server request popup is closed. The
 * static time offset is shared by every gesture in every test, and deal strings hold one B64
 * character per card, 104 in all.
 */
package com.beldania.s40thieves;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Test helper: the launcher's and the player's part, and a few ways of reading the table. */
final class Host {
    /**
     * A character's position in this alphabet is the card value it stands for in a deal string, so
     * value 0 is 'A'; deal only uses positions 0 to 51, since it takes v % 52.
     */
    static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * setup() runs the activity through create, start and resume, and settle then waits out the
     * loading that starts. The controller is returned so a test can later pause and stop this same
     * activity.
     */
    static ActivityController<MainActivity> launch() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        settle(controller.get());
        return controller;
    }

    static MainActivity start() throws InterruptedException {
        return launch().get();
    }

    /** Runs the main looper, animations included, until the loading threads and the server request are done. */
    static void settle(MainActivity activity) throws InterruptedException {
        // quiet counts rounds in a row that found nothing running; three are required, so a single
        // gap between jobs is not taken for the end.
        int quiet = 0;
        // At most 1000 rounds of 100 ms looper time, that is 100 seconds of simulated time, run
        // before the assertion below fails.
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = activity.loadDrawablesThreadPool.getActiveCount() > 0
                    || !activity.loadDrawablesThreadPool.getQueue().isEmpty()
                    || activity.pw_server_request.isShowing();
            quiet = busy ? 0 : quiet + 1;
            // A short real sleep gives the pool's worker threads time to run, since idling the
            // looper only advances the main thread's clock.
            Thread.sleep(5);
        }
        assertTrue("the activity did not settle", quiet == 3);
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void click(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
    }

    /** Writes game.data through GameData: the game twice in every random list, and as every daily game of last and this month. */
    static void writeGames(String deal, String moves) {
        GameData data = new GameData(RuntimeEnvironment.getApplication());
        // Each of the easy, medium and hard lists gains two copies of the same deal and move pair.
        for (List<String[]> list : List.of(data.randomEasyGamesB64, data.randomMediumGamesB64, data.randomHardGamesB64))
            for (int i = 0; i < 2; i++)
                list.add(new String[]{deal, moves});
        // Example: run on 15 March, day starts at 1 February and end at 1 April, so the loop fills
        // 1 February to 31 March. Both come from today(), so every key sits at midnight, like
        // todayDate.
        Calendar day = today(), end = today();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, -1);
        end.set(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.MONTH, 1);
        for (; day.before(end); day.add(Calendar.DAY_OF_MONTH, 1))
            data.dailyGameMap.put(day.getTime(), new String[]{deal, moves, null});
        data.updateGameData();
    }

    /**
     * Hour, minute, second and millisecond are cleared, so two calls on the same day give equal
     * times and the dates used as map keys match.
     */
    static Calendar today() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    static Date todayDate() {
        return today().getTime();
    }

    /** Starts with the game in game.data and deals it. */
    static MainActivity startWithGame(String deal, String moves) throws InterruptedException {
        // The games must be in game.data before launch so the new activity reads them;
        // dealEasyGame then deals from the easy list written here.
        writeGames(deal, moves);
        MainActivity activity = start();
        dealEasyGame(activity);
        return activity;
    }

    /** Deals through the menu: Random, then Easy. */
    static void dealEasyGame(MainActivity activity) throws InterruptedException {
        activity.menuButton.performClick();
        PopupWindow menu = popup();
        click(menu, R.id.random_button);
        click(menu, R.id.easy_button);
        settle(activity);
    }

    /** A deal whose given cards (base64 values) stand at the given places, the rest in order. */
    static String deal(int[][] placed) {
        // Example: placed = {{30, 0}} puts 'A' at place 30 and drops one of the two 'A's from
        // rest. Place 0 then takes 'B', and so on in order, with the second 'A' coming after '/'.
        char[] deal = new char[104];
        // rest holds each value twice, one copy per deck, in value order.
        List<Character> rest = new ArrayList<>();
        for (int v = 0; v < 104; v++)
            rest.add(B64.charAt(v % 52));
        for (int[] p : placed) {
            deal[p[0]] = B64.charAt(p[1]);
            // The cast makes remove drop the first equal Character rather than the element at an
            // index. A value may be placed at most twice, as rest holds two copies.
            rest.remove((Character) B64.charAt(p[1]));
        }
        // Places still holding char 0 were not given in placed and take the next unused value from
        // rest.
        for (int k = 0; k < 104; k++)
            if (deal[k] == 0)
                deal[k] = rest.remove(0);
        return new String(deal);
    }

    /** Place of a tableau card: column c, depth d below the top card (0 is the top). */
    static int column(int c, int d) {
        // The first 40 places hold the tableau in four rows of ten, with the top cards last. For
        // example, column(0, 0) is 30, column(0, 3) is 0 and column(9, 0) is 39; PlayTest shows
        // place 40 as the first stock card drawn.
        return (3 - d) * 10 + c;
    }

    static Rect rect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    static View top(MyFrameLayout pane) {
        // The last child is the one drawn on top, the pane's top card.
        return pane.getChildAt(pane.getChildCount() - 1);
    }

    /**
     * Each gesture raises this by 10000 ms and adds it to its down time, so event times keep
     * rising and separate gestures stay ten seconds apart. It is never reset, not even between
     * tests.
     */
    private static long time = 0;

    static void touch(MainActivity activity, int action, long down, long at, float x, float y) {
        // Meta state is 0; the event goes straight to translateLayout and is recycled once
        // dispatch returns.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        activity.translateLayout.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A slow drag from the middle of the touched strip of a card to a point, then a settle. */
    static void drag(MainActivity activity, View card, float toX, float toY) throws InterruptedException {
        settle(activity);
        Rect from = rect(card);
        // The press lands at the card's centre across and halfway down a top strip CARDS_OVERLAY
        // high, or halfway down the whole card if it is shorter.
        float x = from.centerX(), y = from.top + Math.min(MainActivity.CARDS_OVERLAY, from.height()) / 2f;
        long down = SystemClock.uptimeMillis() + (time += 10000);
        touch(activity, MotionEvent.ACTION_DOWN, down, down, x, y);
        for (int step = 1; step <= 10; step++)
            touch(activity, MotionEvent.ACTION_MOVE, down, down + 100 * step, x + (toX - x) * step / 10, y + (toY - y) * step / 10);
        // The finger reaches the target at 1000 ms, stays there at 1500 ms and lifts at 2000 ms,
        // so the last second has no movement.
        touch(activity, MotionEvent.ACTION_MOVE, down, down + 1500, toX, toY);
        touch(activity, MotionEvent.ACTION_UP, down, down + 2000, toX, toY);
        settle(activity);
    }

    static void drag(MainActivity activity, View card, View target) throws InterruptedException {
        Rect to = rect(target);
        drag(activity, card, to.centerX(), to.centerY());
    }

    static void doubleTap(MainActivity activity, View card) throws InterruptedException {
        settle(activity);
        Rect at = rect(card);
        // Taps land 2 px above the card's visible bottom edge.
        float x = at.centerX(), y = at.bottom - 2;
        long down = SystemClock.uptimeMillis() + (time += 10000);
        touch(activity, MotionEvent.ACTION_DOWN, down, down, x, y);
        touch(activity, MotionEvent.ACTION_UP, down, down + 50, x, y);
        // Each tap lasts 50 ms, and the second goes down 100 ms after the first lifts.
        touch(activity, MotionEvent.ACTION_DOWN, down + 150, down + 150, x, y);
        touch(activity, MotionEvent.ACTION_UP, down + 150, down + 200, x, y);
        settle(activity);
    }

    static void fling(MainActivity activity, View card) throws InterruptedException {
        settle(activity);
        Rect at = rect(card);
        float x = at.centerX(), y = at.bottom - 2;
        long down = SystemClock.uptimeMillis() + (time += 10000);
        touch(activity, MotionEvent.ACTION_DOWN, down, down, x, y);
        // Three moves of 20 px, 10 ms apart, push the finger 60 px up in 30 ms, about 2000 px per
        // second.
        touch(activity, MotionEvent.ACTION_MOVE, down, down + 10, x, y - 20);
        touch(activity, MotionEvent.ACTION_MOVE, down, down + 20, x, y - 40);
        touch(activity, MotionEvent.ACTION_UP, down, down + 30, x, y - 60);
        settle(activity);
    }

    /** The table as text: each pane's cards, bottom first, as the program holds them and as its views show them. */
    static String table(MainActivity activity) {
        // Each pane is written as its cards, then "/" and its views' suit:card pairs. Panes come
        // in this order: ten columns, waste, eight foundations, stock. A mismatch between model
        // and views, or a card in the wrong pane, changes the string, so tests compare whole
        // tables.
        StringBuilder table = new StringBuilder();
        State state = activity.currState;
        for (int c = 0; c < 10; c++)
            table.append(cards(state.tableau[c])).append(views(activity.tabCol[c])).append('|');
        table.append(cards(state.waste)).append(views(activity.waste)).append('|');
        for (int f = 0; f < 8; f++)
            table.append(cards(state.foundations[f])).append(views(activity.foundations[f])).append('|');
        // The stock is written without views and with no '|' after it.
        return table.append(cards(state.stock)).toString();
    }

    private static String cards(java.util.ArrayDeque<Card> pile) {
        StringBuilder cards = new StringBuilder();
        // descendingIterator runs from the end opposite peek's card, so the bottom card comes
        // first; card2Str's padding is trimmed.
        pile.descendingIterator().forEachRemaining(card -> cards.append(Card.card2Str(card).trim()).append(' '));
        return cards.toString();
    }

    private static String views(MyFrameLayout pane) {
        StringBuilder views = new StringBuilder("/");
        for (int i = 0; i < pane.getChildCount(); i++) {
            // Every child must be a CardImg, or the cast throws; card is the zero-based rank.
            CardImg img = (CardImg) pane.getChildAt(i);
            views.append(img.suit).append(':').append(img.card).append(' ');
        }
        return views.toString();
    }
}

/*
 * Runs a solitaire game with a stock, a waste pile, eight foundations and ten tableau columns. It
 * sizes the layout from the screen height and restores a saved game from a file. It decodes card
 * images on a thread pool and handles drag, fling and double-tap moves, plus undo and step-by-step
 * replay. The shared fields dragPaneID, dragPos, dropPaneID and dragImg are set by the touch
 * listener or move2TransferParams, then read in order by detachCards, animateMove and moveCards.
 * isDragging also serves as a busy flag for undo and replay. Pool tasks post messages to
 * mainHandler, which changes views on the main thread.
 */
package com.beldania.s40thieves;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    Context mContext = null;
    /**
     * suitOrder maps a card's suit to the suit used for its images and foundation column, and
     * inverseSuitOrder maps back. Entries 4 to 7 always equal entries 0 to 3 plus 4.
     */
    Integer[] suitOrder = new Integer[8], inverseSuitOrder = new Integer[8];
    /**
     * Pixel sizes computed in onCreate from the screen size. Being static, they keep the last
     * computed values across activity instances.
     */
    static int CARDS_OVERLAY, CARD_HEIGHT, THIEF_Y, FIG_TOP_MARGIN, FIG_HOR_MARGIN, FIG_BOT_MARGIN, STD_MARGIN, FIGURE_HEIGHT, THIEF_HEIGHT;
    static float THIEF_PIVOT_Y;
    /**
     * Set at the start of onCreate to the newest instance.
     */
    static MainActivity main;
    /**
     * Layout IDs of the eight foundation frames, in foundation order 0 to 7.
     */
    int[] fId = {R.id.f0, R.id.f1, R.id.f2, R.id.f3, R.id.f4, R.id.f5, R.id.f6, R.id.f7};
    /**
     * One background per suit index 0 to 3; onCreate loads them into fBackgnd in this order.
     */
    int[] backgndImg = {R.drawable.backgnd_diamonds, R.drawable.backgnd_clubs, R.drawable.backgnd_hearts, R.drawable.backgnd_spades};
    FrameLayout.LayoutParams lp_img_top_row;
    RelativeLayout.LayoutParams lt_dragImg;
    LinearLayout topRow;
    LinearLayout tableau;
    /**
     * Pane IDs shared by all move code: columns are 0 to 9, the waste is 10 and foundation i is 11
     * + i.
     */
    MyFrameLayout stock, waste, foundations[] = new MyFrameLayout[8];
    MyFrameLayout[] tabCol = new MyFrameLayout[10];
    GameData gameData;
    String[] currentGame;
    List<String> moveList;
    int currentMoveIndex;
    ProgressBar progressBar;
    /**
     * Cache of card faces indexed by [suit][rank - 1]. A null entry is not loaded yet. Pool
     * threads and the main thread fill it under synchronized(cardDrawable).
     */
    Drawable[][] cardDrawable = new Drawable[4][13];
    /**
     * Face-card figures indexed by [suit][rank - 11], so card index 10 to 12 maps to column 0 to
     * 2. The twelve decode tasks started in onCreate fill it.
     */
    Bitmap[][] figure = new Bitmap[4][3];
    /**
     * Counts down as each of the 12 figures is decoded.
     */
    CountDownLatch figuresLoaded = new CountDownLatch(12);
    Drawable[] cardBack = new Drawable[1];
    Drawable[] fBackgnd = new Drawable[4];
    /**
     * Stays null until a saved game is restored or gameSetup builds one. The touch, stock and undo
     * handlers do nothing while it is null.
     */
    State currState;
    GameMode gameMode;
    Date gameOfDayDate;
    VectorDrawableCompat icPlayGold;
    FrameLayout menuButton, undoButton;
    private ImageView thiefImg;
    private ThiefFaceImg thiefFaceImg;
    private ImageView thiefLeftLegImg, thiefRightLegImg;
    private long animationStartTime = 0;
    /**
     * Update listener attached to the left leg's walk animator. Each frame it sets both legs to
     * opposite tilts, so they swing like a stride.
     */
    ValueAnimator.AnimatorUpdateListener legRotator = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Elapsed play time modulo 1000 ms maps linearly from 20 down to -60 degrees. For
            // example, 250 ms gives 0, 500 ms gives -20 and 750 ms gives -40 before folding.
            int tilt = 20 - (int) ((float) ((animation.getCurrentPlayTime() - animationStartTime) % 1000) / 1000 * 4 * 20);
            // Values below -20 are reflected about -20. So -40 becomes 0 and -59 becomes 19, and
            // the leg swings 20 to -20 and back once per second.
            if (tilt < -20) {
                tilt = -40 - tilt;
            }
            thiefLeftLegImg.setRotation(tilt);
            thiefRightLegImg.setRotation(-tilt);
        }
    };
    /**
     * Offset of the touch point from the top-left corner of the grabbed card, so the same point of
     * the card stays under the finger while dragging.
     */
    private Point dragPoint;
    /**
     * True from the moment a card is grabbed until its drop or animation finishes. Undo and replay
     * also set it, so overlapping actions are refused.
     */
    boolean isDragging;
    /**
     * Set by onDoubleTap so that the ACTION_UP ending the second tap is swallowed rather than
     * treated as a drop.
     */
    boolean dismissActionUp = false;
    /**
     * dragPos is the number of cards above the grabbed one in its column, so 0 moves only the top
     * card. dropPaneID is the target pane, and the foundation path turns it into 0 to 7 for a
     * while.
     */
    private int dragPaneID, dragPos, dropPaneID;
    private CardImg dragImg;
    public float density;
    /**
     * Overlay holding cards while they are dragged or animated, and the thief figures at game end.
     * Cards live here only between detachCards and moveCards or sendCardBack.
     */
    RelativeLayout translateLayout;
    Handler mainHandler;
    DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private GestureDetector gestureDetector;

    ThreadPoolExecutor loadDrawablesThreadPool;

    /**
     * Messages to mainHandler use these ordinals as their what code.
     */
    enum HandlingOptions {
        /**
         * handleMessage turns a message's what back into a constant with values()[what], so each
         * constant's position is its message code.
         */
        LOAD_DRAWABLE, START_LOAD_BACKGROUND, START_LOAD_REST_OF_CARDS, DISPLAY_PROGRESS_BAR, UPDATE_PROGRESS_BAR
    }

    /**
     * In GAMEOFTHEDAY mode, finishing a game marks it solved in gameData.dailyGameMap under
     * gameOfDayDate.
     */
    enum GameMode {
        GAMEOFTHEDAY, RANDOM
    }

    /**
     * gameSetup applies these: ORDERED resets both maps to identity, SHUFFLE permutes the four
     * suits, UNCHANGE keeps the current maps.
     */
    enum SuitOrdering {
        ORDERED, SHUFFLE, UNCHANGE;
    }

    /**
     * Popup with a progress bar shown while games are fetched from the server.
     */
    PopupWindow pw_server_request;
    View lt_server_request;

    /**
     * Prints heap figures in whole MiB; available heap is the maximum heap minus the memory in
     * use.
     */
    void printMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();

        long mb = 1048576;
        long allocatedMemoryInMB = runtime.totalMemory() / mb;
        long freeMemoryInMB = runtime.freeMemory() / mb;
        long usedMemoryInMB = (runtime.totalMemory() - runtime.freeMemory()) / mb;
        long maxHeapSizeInMB = runtime.maxMemory() / mb;
        long availableMemoryInMB = maxHeapSizeInMB - usedMemoryInMB;

        System.out.println("Total " + allocatedMemoryInMB +
                ", free " + freeMemoryInMB +
                ", used " + usedMemoryInMB +
                ", max heap " + maxHeapSizeInMB +
                ", avail heap " + availableMemoryInMB);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored first so the static reference points at this instance before anything else in
        // onCreate runs.
        main = this;
        Log.i("40Thieves", "onCreate started");
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        // Replaces the default handler for uncaught exceptions on every thread of the process,
        // pool threads included.
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler(mContext));
        // No Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full Screen
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setContentView comes after requestWindowFeature because Android requires window features
        // to be requested before content is set.
        setContentView(R.layout.activity_main);
        Point p = new Point();
        // p receives the display size in pixels, and every size constant below derives from it.
        getWindowManager().getDefaultDisplay().getSize(p);
        density = mContext.getResources().getDisplayMetrics().density;
        // Each size is a screen fraction rounded to the nearest pixel by adding 0.5 before
        // truncating. For p.y = 1080: STD_MARGIN 5, CARD_HEIGHT 216, FIGURE_HEIGHT 115 (216 * 388
        // / 726 = 115.4), CARDS_OVERLAY 68, FIG_TOP_MARGIN 78, FIG_BOT_MARGIN 15, THIEF_HEIGHT
        // 514, THIEF_Y 360 and THIEF_PIVOT_Y -100.
        STD_MARGIN = (int) (p.y / 216f + 0.5);
        // The nested assignment sets CARD_HEIGHT first, so FIGURE_HEIGHT is a fixed share of the
        // card height.
        FIGURE_HEIGHT = (int) ((CARD_HEIGHT = (int) (p.y / 5f + 0.5)) * 388f / 726f + 0.5);
        // The nested assignment sets CARDS_OVERLAY, the vertical step between stacked tableau
        // cards, as part of the figure top margin.
        FIG_TOP_MARGIN = (CARDS_OVERLAY = (int) (p.y / 16f + 0.5)) + (int) (p.y / 108f + 0.5);
        FIG_BOT_MARGIN = (int) (p.y / 72f + 0.5);
        FIG_HOR_MARGIN = (int) (p.x / 120f + 0.5);
        THIEF_HEIGHT = (int) (p.y / 2.1f + 0.5);
        THIEF_Y = (int) (p.y / 3f + 0.5);
        THIEF_PIVOT_Y = -p.y / 10.8f;

        System.out.print("Screen size " + p.x + " x " + p.y + ", density " + density + ", card height "
                + CARD_HEIGHT);
        System.out.printf(" (%.1f%% screen height)\n", CARD_HEIGHT / (float) p.y * 100);

        // Reads fields in the same order onStop writes them. With no file on first start, the
        // defaults stay. On any other error, fields read before the failure keep their new values.
        File instance = new File(mContext.getFilesDir(), "instance.data");
        try (FileInputStream fileStream = new FileInputStream(instance);
             ObjectInput in = new ObjectInputStream(fileStream)) {
            currState = (State) in.readObject();
            suitOrder = (Integer[]) in.readObject();
            inverseSuitOrder = (Integer[]) in.readObject();
            currentGame = (String[]) in.readObject();
            Log.i("40Thieves", "Instance data successfully restored");
        } catch (FileNotFoundException ignored) {

        } catch (Exception e) {
            Log.e("40Thieves", "Error", e);
        }

        // Lets vector drawables be loaded from resources on older platform versions through
        // AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        int maxNumOfThreads = Runtime.getRuntime().availableProcessors();
        // Fixed pool of one thread per core with an unbounded queue, so tasks start in submission
        // order. Idle threads end after a second, so a recreated activity leaves none behind.
        loadDrawablesThreadPool = new ThreadPoolExecutor(maxNumOfThreads, maxNumOfThreads, 1,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        loadDrawablesThreadPool.allowCoreThreadTimeOut(true);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outHeight, inDensity and inTargetDensity. No bitmap is
        // allocated.
        options.inJustDecodeBounds = true;
        final Resources res = getResources();
        BitmapFactory.decodeResource(res, R.drawable.clubs_11_fig, options);
        // Ratio by which decodeResource would scale the image for this screen's density.
        float actualDensity = options.inTargetDensity / (float) options.inDensity;
        int i;
        // Finds the first i at which the density-scaled height halved i times fits FIGURE_HEIGHT.
        // For example, a height of 1000 with FIGURE_HEIGHT 115 gives 500, 250, 125, then 62, so i
        // = 4. The sample size becomes 1 << 2 = 4, and the figure decodes at about 250 px.
        for (i = 1; (int) (options.outHeight * actualDensity + 0.5f) >> i > FIGURE_HEIGHT; i++) ;
        // Sample size two halvings below the first one that fits the figure height
        options.inSampleSize = 1 << (i - 2);
        options.inJustDecodeBounds = false;

        // Queues one decode per suit and face rank, twelve in all, matching the latch count. The
        // file name is the suit name, the rank 11 to 13 and "_fig".
        for (int suitIndex = 0; suitIndex < 4; suitIndex++) {
            for (int cardIndex = 0; cardIndex < 3; cardIndex++) {
                final int suit = suitIndex, card = cardIndex;
                loadDrawablesThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap fimg;
                        fimg = BitmapFactory.decodeResource(res, res.getIdentifier(Card.suitName[suit]
                                        + "_" + (card + 11) + "_fig", "drawable", "com.beldania.s40thieves"),
                                options);
                        // The latch also orders these writes before any reader that returns from
                        // figuresLoaded.await().
                        synchronized (figure) {
                            figure[suit][card] = fimg;
                        }
                        // Counts down even if decoding yields null, so waiters are released once
                        // all twelve tasks have run.
                        figuresLoaded.countDown();
                    }
                });
            }
        }
        // Card back
        cardBack[0] = AppCompatResources.getDrawable(mContext, R.drawable.background_vector);
        // Loads the four suit backgrounds for the foundations on the main thread.
        for (i = 0; i < 4; i++) {
            fBackgnd[i] = AppCompatResources.getDrawable(mContext, backgndImg[i]);
        }
        translateLayout = findViewById(R.id.translateLayout);
        // Every card touch reaches cardsTouchListener through this overlay.
        translateLayout.setOnTouchListener(cardsTouchListener);
        // Fed the events from cardsTouchListener so that flings and double taps are reported to
        // gestureListener.
        gestureDetector = new GestureDetector(mContext, gestureListener);
        LinearLayout.LayoutParams lp_bottom;

        topRow = findViewById(R.id.topRow);
        // Top row height is one card plus STD_MARGIN above and below.
        topRow.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, STD_MARGIN * 2 + CARD_HEIGHT));
        // One LayoutParams object is shared by the stock, the waste and all foundations. Each gets
        // weight 1, so the ten slots split the row evenly.
        lp_bottom = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp_bottom.setMargins(STD_MARGIN, STD_MARGIN, STD_MARGIN, STD_MARGIN);
        // Used when adding a card to the waste or a foundation, so each card fills the frame and
        // sits exactly on the one below.
        lp_img_top_row = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp_img_top_row.setMargins(0, 0, 0, 0);

        stock = findViewById(R.id.stock);
        stock.setLayoutParams(lp_bottom);
        stock.setWillNotDraw(false);
        waste = findViewById(R.id.waste);
        waste.setLayoutParams(lp_bottom);
        // The ID is overridden with the pane number. The handler's id < 10 test and PopulateFrame
        // rely on waste = 10.
        waste.setId(10);
        waste.setWillNotDraw(false);

        for (i = 0; i < 8; i++) {
            foundations[i] = findViewById(fId[i]);
            foundations[i].setLayoutParams(lp_bottom);
            // Foundation i gets pane ID 11 + i.
            foundations[i].setId(11 + i);
            foundations[i].setWillNotDraw(false);
        }

        tableau = findViewById(R.id.tableau);
        LinearLayout.LayoutParams lp_tabCol;
        lp_tabCol = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp_tabCol.setMargins(STD_MARGIN, 0, STD_MARGIN, 0);
        for (i = 0; i < 10; i++) {
            tabCol[i] = new MyFrameLayout(this);
            // Columns are created in code and numbered 0 to 9 as pane IDs.
            tabCol[i].setId(i);
            tabCol[i].setWillNotDraw(false);
            // One LayoutParams with weight 1 for all ten columns, so they share the width evenly.
            tableau.addView(tabCol[i], lp_tabCol);
        }
        menuButton = findViewById(R.id.menuButton);
        undoButton = findViewById(R.id.undoButton);
        icPlayGold = VectorDrawableCompat.create(getResources(), R.drawable.ic_play_gold, this.getTheme());
        menuButton.setForeground(icPlayGold);
        undoButton.setForeground(VectorDrawableCompat.create(getResources(), R.drawable.ic_undo_gold, this.getTheme()));

        mainHandler =
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message inputMessage) {
                        // A what value outside the enum's range would throw here.
                        HandlingOptions option = HandlingOptions.values()[inputMessage.what];
                        // Handle messages received from the thread pool
                        switch (option) {
                            case LOAD_DRAWABLE:
                                CardMsg cardMsg = (CardMsg) inputMessage.obj;
                                int id = cardMsg.frame.getId();
                                cardMsg.cardImg.setImageDrawable(cardMsg.drawable);
                                // Tableau cards arrive bottom card first and are appended, so each
                                // lands on top. Waste and foundation cards arrive top first. After
                                // the first one, each is inserted at index 0, below those already
                                // shown.
                                if (id < 10) {
                                    cardMsg.frame.addView(cardMsg.cardImg);
                                } else {
                                    // Cards loaded later go below the top card already shown
                                    cardMsg.frame.addView(cardMsg.cardImg, 0);
                                }
                                break;
                            case START_LOAD_BACKGROUND:
                                // Starts only when no pool thread is busy and no LOAD_DRAWABLE
                                // message is still queued. Every foreground PopulateFrame
                                // posts this message when it ends, but only one that finds
                                // everything idle queues the background pass. The background pass
                                // covers the waste and the foundations only, because the
                                // foreground pass already added every tableau card.
                                if (loadDrawablesThreadPool.getActiveCount() == 0 && !mainHandler.hasMessages(HandlingOptions.LOAD_DRAWABLE.ordinal())) {
                                    Log.i("40Thieves", "Start refreshing views in background");
                                    // One task for the waste and one per foundation. Each skips
                                    // the top card, which the foreground pass already added.
                                    loadDrawablesThreadPool.execute(new PopulateFrame(10, false));
                                    for (int i = 0; i < 8; i++) {
                                        loadDrawablesThreadPool.execute(new PopulateFrame(i + 11, false));
                                    }
                                }
                                break;
                            case START_LOAD_REST_OF_CARDS:
                                // Same idle test as above. It then preloads every card face not
                                // yet cached, one task per suit row, so later draws find them
                                // ready.
                                if (loadDrawablesThreadPool.getActiveCount() == 0 && !mainHandler.hasMessages(HandlingOptions.LOAD_DRAWABLE.ordinal())) {
                                    for (int i = 0; i < 4; i++) {
                                        final int suitRow = i;
                                        loadDrawablesThreadPool.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                Drawable drawable;
                                                Resources res = getResources();
                                                for (int j = 0; j < 13; j++) {
                                                    // Entries already filled by PopulateFrame or an
                                                    // earlier preload are skipped.
                                                    if (cardDrawable[suitRow][j] == null) {
                                                        drawable = AppCompatResources.getDrawable(mContext,
                                                                res.getIdentifier("ai_" + Card.suitName[suitRow]
                                                                                + "_" + (j + 1), "drawable",
                                                                        "com.beldania.s40thieves"));
                                                        synchronized (cardDrawable) {
                                                            cardDrawable[suitRow][j] = drawable;
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                                break;
                            case DISPLAY_PROGRESS_BAR:
                                pw_server_request.showAtLocation(lt_server_request, Gravity.CENTER, 0, 0);
                                break;
                            case UPDATE_PROGRESS_BAR:
                                // The message's obj must be an Integer percentage.
                                progressBar.setProgress((Integer) inputMessage.obj);
                                break;
                        }
                    }
                };
        // GameData is created before a restored game is rebuilt, and later code reads its game
        // lists.
        gameData = new GameData(this);
        if (currState != null) {
            Log.i("40Thieves", "Restoring game");
            // Rebuilds the views from the restored State and keeps the restored suit maps.
            gameSetup(false, SuitOrdering.UNCHANGE);
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        lt_server_request = inflater.inflate(R.layout.server_request,
                this.findViewById(R.id.parent), false);
        // Focusable full-screen popup, so it takes touches while shown.
        pw_server_request = new PopupWindow(lt_server_request, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        progressBar = lt_server_request.findViewById(R.id.progressBar);
        // Posted so it runs after onCreate has returned. The popup is then shown through the
        // DISPLAY_PROGRESS_BAR message queued behind it.
        if (!gameData.containsAllGameLists()) mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("40Thieves", "Game data outdated, contacting server");
                progressBar.setProgress(30);
                mainHandler.obtainMessage(HandlingOptions.DISPLAY_PROGRESS_BAR.ordinal()).sendToTarget();
                new ServerComm(gameData, serverListener, lt_server_request).
                        execute(false);
            }
        });

        // Runs on the pool after the figure decodes, since it shares and changes the options
        // object.
        loadDrawablesThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Decodes the thief parts at twice the linear resolution of the figures before
                // scaling them to THIEF_HEIGHT. The figures must be done with the shared options
                // first.
                try {
                    figuresLoaded.await();
                } catch (InterruptedException e) {
                    return;
                }
                // Halving inSampleSize doubles the linear resolution of the decodes below. For
                // example, 4 becomes 2.
                options.inSampleSize /= 2;
                Bitmap bodyBitmap = BitmapFactory.decodeResource(res, res.getIdentifier("thief_no_legs", "drawable", "com.beldania.s40thieves"), options);
                // Factor that makes the body exactly THIEF_HEIGHT tall. For example, a 1028 px
                // decode and THIEF_HEIGHT 514 give 0.5. The face and legs use the same factor to
                // keep their proportions.
                float imgScale = THIEF_HEIGHT / (float) bodyBitmap.getHeight();
                System.out.println("Thief scale = " + imgScale);
                thiefImg = new AppCompatImageView(mContext);
                bodyBitmap = Bitmap.createScaledBitmap(bodyBitmap, (int) (bodyBitmap.getWidth() * imgScale + 0.5),
                        (int) (bodyBitmap.getHeight() * imgScale + 0.5), false);
                thiefImg.setImageBitmap(bodyBitmap);
                // Setting right and bottom gives the detached view a size. animateSequence can
                // then read getWidth and getHeight before any layout pass.
                thiefImg.setRight(bodyBitmap.getWidth());
                thiefImg.setBottom(bodyBitmap.getHeight());

                Bitmap faceBitmap = BitmapFactory.decodeResource(res, res.getIdentifier("thief_face_no_eyes", "drawable", "com.beldania.s40thieves"), options);
                // The face is scaled at twice the body factor.
                faceBitmap = Bitmap.createScaledBitmap(faceBitmap, (int) (faceBitmap.getWidth() * 2 * imgScale + 0.5),
                        (int) (faceBitmap.getHeight() * 2 * imgScale + 0.5), false);
                // ThiefFaceImg receives the bitmap in its constructor as well as through
                // setImageBitmap.
                thiefFaceImg = new ThiefFaceImg(mContext, faceBitmap);
                thiefFaceImg.setImageBitmap(faceBitmap);
                thiefFaceImg.setRight(faceBitmap.getWidth());
                thiefFaceImg.setBottom(faceBitmap.getHeight());

                Bitmap legBitmap = BitmapFactory.decodeResource(res, res.getIdentifier("thief_leg", "drawable", "com.beldania.s40thieves"), options);
                legBitmap = Bitmap.createScaledBitmap(legBitmap, (int) (legBitmap.getWidth() * imgScale + 0.5),
                        (int) (legBitmap.getHeight() * imgScale + 0.5), false);
                thiefLeftLegImg = new AppCompatImageView(mContext);
                thiefLeftLegImg.setImageBitmap(legBitmap);
                thiefLeftLegImg.setRight(legBitmap.getWidth());
                thiefLeftLegImg.setBottom(legBitmap.getHeight());
                thiefRightLegImg = new AppCompatImageView(mContext);
                // Both legs share one scaled bitmap and differ only by the rotation legRotator
                // sets.
                thiefRightLegImg.setImageBitmap(legBitmap);
                thiefRightLegImg.setRight(legBitmap.getWidth());
                thiefRightLegImg.setBottom(legBitmap.getHeight());
            }
        });
    }

    /**
     * Builds the card views for one pane on a pool thread and posts each to mainHandler. A
     * foreground task adds the whole tableau column, or only the top card of the waste or a
     * foundation. A background task adds the rest of those piles.
     */
    class PopulateFrame implements Runnable {
        MyFrameLayout pane;
        ArrayDeque<Card> deque;
        boolean foreground;
        int id;

        /**
         * The pane and deque are captured when the task is created, from the currState of that
         * moment.
         */
        public PopulateFrame(int id, boolean foreground) {
            this.id = id;
            if (id < 10) {
                deque = currState.tableau[id];
                pane = tabCol[id];
            } else if (id == 10) {
                deque = currState.waste;
                pane = waste;
            } else {
                deque = currState.foundations[id - 11];
                pane = foundations[id - 11];
            }
            this.foreground = foreground;
        }

        @Override
        public void run() {
            Iterator<Card> iterator;
            Card card;
            // Face cards take their figures, which the pool started decoding before this task
            try {
                // If interrupted while waiting, the task ends without posting anything, so no
                // follow-up message is sent.
                figuresLoaded.await();
            } catch (InterruptedException e) {
                return;
            }
            // A tableau deque holds its top card first, so the descending iterator yields bottom
            // to top, in the order the views must be stacked.
            if (id < 10)
                iterator = deque.descendingIterator();
            else {
                // Waste and foundations are walked from the top card down.
                iterator = deque.iterator();
                // The top card was already loaded in the foreground pass
                if (!foreground && iterator.hasNext()) iterator.next();
            }
            while (iterator.hasNext()) {
                card = iterator.next();
                // The mapped suit selects both the face image and, for card index 10 to 12, the
                // figure. For example, index 11 uses figure column 1.
                final int cardSuit = suitOrder[card.suit];
                final CardImg img = new CardImg(mContext, cardSuit, card.card,
                        card.card < 10 ? null : figure[cardSuit][card.card - 10]);
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                Drawable drawable = cardDrawable[cardSuit][card.card];
                // A face not yet cached is loaded here and stored for later cards and the stock
                // draw.
                if (drawable == null) {
                    Resources res = getResources();
                    drawable = AppCompatResources.getDrawable(mContext,
                            res.getIdentifier("ai_" + Card.suitName[cardSuit]
                                            + "_" + (card.card + 1), "drawable",
                                    "com.beldania.s40thieves"));
                    synchronized (cardDrawable) {
                    cardDrawable[cardSuit][card.card] = drawable;
                    }
                }
                // Messages from one task stay in order because a Handler delivers in sending
                // order, which keeps each pane's stacking correct.
                mainHandler.obtainMessage(HandlingOptions.LOAD_DRAWABLE.ordinal(),
                        new CardMsg(pane, img, cardDrawable[cardSuit][card.card])).sendToTarget();
                // Just load the top card of the waste and foundations in the foreground pass
                if (id >= 10 && foreground) break;
            }
            // Each foreground task asks for the background pass and each background task asks for
            // the card preload. The handler acts only when it finds the pool idle.
            mainHandler.obtainMessage(foreground ? HandlingOptions.START_LOAD_BACKGROUND.ordinal() :
                    HandlingOptions.START_LOAD_REST_OF_CARDS.ordinal(), null).sendToTarget();
        }
    }

    @Override
    protected void onStop() {
        Log.i("40Thieves", "onStop");
        // Save instance data
        File instance = new File(mContext.getFilesDir(), "instance.data");
        try (FileOutputStream fileStream = new FileOutputStream(instance);
             ObjectOutput out = new ObjectOutputStream(fileStream)) {
            out.writeObject(currState);
            out.writeObject(suitOrder);
            out.writeObject(inverseSuitOrder);
            out.writeObject(currentGame);
            Log.i("40Thieves", "Instance data successfully saved");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    View.OnTouchListener cardsTouchListener = new View.OnTouchListener() {
        CardImg img;
        int touchX, touchY;
        Rect rect = new Rect();

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Raw screen coordinates, compared below with global visible rectangles.
            int x = (int) event.getRawX(), y;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // Unhandled actions and extra pointers fall through to return false.
                default:
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Determine which card is to be moved
                    if (currState == null || isDragging) {
                        // A new touch is refused while no game exists or a drag, animation, undo
                        // or replay step is still in progress.
                        if (isDragging) System.out.println("Drag ongoing, ACTION_DOWN rejected");
                        return false;
                    } else {
                        touchX = x;
                        touchY = (int) event.getRawY();
                    }
                    // Touches above the tableau belong to the top row, where only the waste's top
                    // card can be grabbed.
                    if (touchY < tableau.getTop()) {
                        // Stock or waste
                        stock.getGlobalVisibleRect(rect);
                        // Touches on the stock are not consumed here and start no drag.
                        if (rect.contains(touchX, touchY)) {
                            return false;
                        }
                        waste.getGlobalVisibleRect(rect);
                        // The last child of the waste is the top card, and only it can be grabbed.
                        if (rect.contains(touchX, touchY) && waste.getChildCount() > 0) {
                            isDragging = true;
                            dragPaneID = 10; // Waste ID
                            // The waste always yields a single card.
                            dragPos = 0;
                            dragImg = (CardImg) waste.getChildAt(waste.getChildCount() - 1);
                            dragPoint = new Point(touchX - rect.left, touchY - rect.top);
                        }
                    } else {
                        for (int i = 0; i < 10; i++) {
                            tabCol[i].getGlobalVisibleRect(rect);
                            if (rect.contains(touchX, touchY)) {
                                dragPaneID = i;
                                int prevTop = -1;
                                // Walks a column's cards from the topmost child down, so the first
                                // hit is the card actually visible under the finger.
                                for (int j = tabCol[i].getChildCount() - 1; j >= 0; j--) {
                                    img = (CardImg) tabCol[i].getChildAt(j);
                                    img.getGlobalVisibleRect(rect);
                                    // Only the uncovered part of a card counts
                                    if (prevTop >= 0) {
                                        // A lower card's hit area ends where the card above it
                                        // begins. For example, a card spanning 232 to 448 under a
                                        // card starting at 300 is hit only between 232 and 300.
                                        rect.bottom = prevTop;
                                    }
                                    if (rect.contains(touchX, touchY)) {
                                        isDragging = true;
                                        dragImg = img;
                                        // Counts cards above the grabbed one. The topmost child
                                        // gives 0, and the child two below it gives 2, so three
                                        // cards move.
                                        dragPos = (tabCol[i].getChildCount() - 1) - j;
                                        // Offset of the touch point from the card's top left corner
                                        dragPoint = new Point(touchX - rect.left, touchY - rect.top);
                                        break;
                                    }
                                    prevTop = rect.top;
                                }
                                break;
                            }
                        }
                    }
                    // The detector sees every down, even when no card was hit, so it can recognise
                    // a double tap or a fling. onDown returns true, so the stream of events keeps
                    // coming.
                    return gestureDetector.onTouchEvent(event);
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_UP:
                    // A fling that started an animation consumes the up. isDragging then stays
                    // true until the animation's end listener clears it.
                    if (gestureDetector.onTouchEvent(event)) return true;
                    if (dismissActionUp) {
                        dismissActionUp = false;
                        return true;
                    }

                    // Without a grab nothing is dropped.
                    if (!isDragging) {
                        return true;
                    } else if (translateLayout.getChildCount() == 0) {
                        isDragging = false;
                        return true;
                    }

                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    boolean queryResult = false;
                    // In the top row only foundations accept a drop. A release outside every
                    // target leaves queryResult false.
                    if (y < tableau.getTop()) {
                        for (int i = 0; i < 8; i++) {
                            foundations[i].getGlobalVisibleRect(rect);
                            if (rect.contains(x, y)) {
                                dropPaneID = i + 11;
                                // moveCards(true) checks the rules and records the move. It
                                // returns false without changing anything if the move is illegal.
                                queryResult = moveCards(true);
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < 10; i++) {
                            tabCol[i].getGlobalVisibleRect(rect);
                            if (rect.contains(x, y)) {
                                dropPaneID = i;
                                queryResult = moveCards(true);
                                break;
                            }
                        }
                    }
                    // Rejected or missed drops go back to their source pane.
                    if (!queryResult) sendCardBack();
                    // The buttons are raised again because translateLayout was brought in front of
                    // them when the drag began.
                    menuButton.bringToFront();
                    undoButton.bringToFront();

                    isDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!isDragging) return true;
                    // Move the dragged cards into the translate layout on the first move
                    if (dragImg != null && dragImg.getParent() instanceof FrameLayout) {
                        // The first move event lifts the card or stack out of its pane into the
                        // overlay. Later events find the card already in the overlay and skip
                        // this.
                        detachCards();
                        translateLayout.bringToFront();
                    }
                    // A single card follows the finger, shifted by the grab offset.
                    if (dragPaneID == 10 || dragPos == 0) {
                        dragImg.setTranslationX(event.getRawX() - dragPoint.x);
                        dragImg.setTranslationY(event.getRawY() - dragPoint.y);
                    } else {
                        CardImg tempCard;
                        // Overlay child 0 is the grabbed card and each later child sits
                        // CARDS_OVERLAY lower, rebuilding the stack under the finger.
                        for (int i = 0; i <= dragPos; i++) {
                            tempCard = (CardImg) translateLayout.getChildAt(i);
                            tempCard.setTranslationX(event.getRawX() - dragPoint.x);
                            tempCard.setTranslationY(event.getRawY() - dragPoint.y + CARDS_OVERLAY * i);
                        }
                    }
                    // Move events reach the detector so that it can measure fling velocity.
                    return gestureDetector.onTouchEvent(event);
                case MotionEvent.ACTION_CANCEL:
                    // Only cards already moved into the translate layout go back
                    if (isDragging && translateLayout.getChildCount() > 0) sendCardBack();
                    // The buttons are raised above translateLayout again, as after a drop.
                    menuButton.bringToFront();
                    undoButton.bringToFront();
                    isDragging = false;
                    break;
            }
            return false;
        }
    };

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // onDown and onScroll return true so the detector keeps tracking the gesture and can
        // report flings and double taps.
        @Override
        public boolean onDown(MotionEvent e) {return true;}

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return true;}

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
            // Only a single top card from a tableau column or the waste can be flung.
            if (dragPaneID > 10 || dragPos > 0) return false;
            // peek returns the top card, because cards are pushed on the front of each deque.
            Card targetCard = (dragPaneID < 10 ? currState.tableau[dragPaneID] : currState.waste).peek(),
                    foundationTop;
            boolean isTurnToFoundation = false;
            for (dropPaneID = 0; dropPaneID < 8; dropPaneID++) {
                foundationTop = currState.foundations[dropPaneID].peek();
                // A match is either an empty foundation whose column (dropPaneID % 4) equals the
                // card's mapped suit, with an ace (index 0), or a foundation topped by the same
                // suit one rank lower. The first match from 0 to 7 wins. For example, a
                // mapped-suit-2 ace takes foundation 2 if empty, else 6.
                if ((foundationTop == null && dropPaneID % 4 == suitOrder[targetCard.suit] && targetCard.card == 0)
                        || (foundationTop != null && targetCard.suit == foundationTop.suit && targetCard.card == foundationTop.card + 1)) {
                    isTurnToFoundation = true;
                    break;
                }
            }
            if (!isTurnToFoundation) {
                return false;
            }
            dropPaneID += 11; // Into a foundation
            // A fling follows move events, which already moved the card into the overlay, so no
            // detachCards call is needed before animating.
            animateMove(true);
            return true;
        }

        // The detector reports this on the second tap's down, after ACTION_DOWN has already
        // grabbed the card under the finger.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Set before anything else, so the second tap's up is swallowed even when the card
            // can't go to a foundation.
            dismissActionUp = true;
            if (!isDragging || dragPos > 0) {
                isDragging = false;
                return false;
            }
            Card targetCard = (dragPaneID < 10 ? currState.tableau[dragPaneID] : currState.waste).peek(),
                    foundationTop;
            boolean isTurnToFoundation = false;
            for (dropPaneID = 0; dropPaneID < 8; dropPaneID++) {
                foundationTop = currState.foundations[dropPaneID].peek();
                if ((foundationTop == null && dropPaneID % 4 == suitOrder[targetCard.suit] && targetCard.card == 0)
                        || (foundationTop != null && targetCard.suit == foundationTop.suit && targetCard.card == foundationTop.card + 1)) {
                    isTurnToFoundation = true;
                    break;
                }
            }
            if (!isTurnToFoundation) {
                isDragging = false;
                return false;
            }
            dropPaneID += 11; // Into a foundation
            // With no move events, the card is still in its pane and must be lifted into the
            // overlay before it can be animated.
            detachCards();
            animateMove(true);
            return true;
        }

    };

    /**
     * Rebuilds every pane from currState. Each pane is emptied on the main thread, then refilled
     * by a foreground PopulateFrame on the pool. Waste and foundations are queued before the
     * columns, and the pool starts tasks in queue order.
     */
    public void gameSetup(boolean isNewGame, SuitOrdering suitOrdering) {
        // A new game starts from currentGame[0] with an empty move history. Otherwise the
        // restored State already holds the moves of the game in progress.
        if (isNewGame) {
            // Start a new game from the game string
            currState = new State(currentGame[0]);
            // A fresh deal starts with an empty undo history.
            currState.movesToHere.clear();
        }
        switch (suitOrdering) {
            case ORDERED:
                suitOrder = new Integer[]{0, 1, 2, 3, 4, 5, 6, 7};
                inverseSuitOrder = new Integer[]{0, 1, 2, 3, 4, 5, 6, 7};
                break;
            case UNCHANGE:
                break;
            case SHUFFLE:
                // Worked example: a shuffle to [2,0,3,1] gives suitOrder [2,0,3,1,6,4,7,5] and
                // inverseSuitOrder [1,3,0,2,5,7,4,6]. For instance, suitOrder[1] = 0 and
                // inverseSuitOrder[0] = 1.
                List<Integer> suits = Arrays.asList(0, 1, 2, 3);
                Collections.shuffle(suits);
                // suitOrder has eight slots, so toArray copies the four shuffled suits into its
                // start and nulls slot 4. The loop then fills slots 4 to 7.
                suitOrder = suits.toArray(suitOrder);
                for(int i=0; i<4; i++) {
                    suitOrder[4 + i] = suitOrder[i] + 4;
                    inverseSuitOrder[i] = suits.indexOf(i);
                    inverseSuitOrder[4 + i] = inverseSuitOrder[i] + 4;
                }
                break;
        }

        // An empty stock shows a plain dark green background instead of the card back.
        if (currState.stock.isEmpty()) {
            stock.setBackgroundColor(getResources().getColor(R.color.Darker_green));
        } else {
            stock.setBackground(cardBack[0]);
        }
        stock.invalidate();
        // Views are cleared here synchronously. The queued tasks add the new ones later through
        // mainHandler.
        waste.removeAllViews();
        loadDrawablesThreadPool.execute(new PopulateFrame(10, true));
        for (int i = 0; i < 8; i++) {
            foundations[i].removeAllViews();
            loadDrawablesThreadPool.execute(new PopulateFrame(11 + i, true));
        }
        for (int i = 0; i < 10; i++) {
            tabCol[i].removeAllViews();
            loadDrawablesThreadPool.execute(new PopulateFrame(i, true));
        }
        // Clears any grab left from the previous board.
        isDragging = false;
    }

    /**
     * Button handler. Without all game lists it starts a server fetch instead of showing the menu.
     * Otherwise it shows a full-screen popup for choosing, restarting or replaying a game.
     */
    public void menuButton(View view) {
        if (!gameData.containsAllGameLists()) {
            progressBar.setProgress(30);
            pw_server_request.showAtLocation(lt_server_request, Gravity.CENTER, 0, 0);
            new ServerComm(gameData, serverListener, lt_server_request).
                    execute(false);
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View newGameView = inflater.inflate(R.layout.new_game, null);
        newGameView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        final PopupWindow pw_new_game = new PopupWindow(newGameView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        final Button gameOfDayButton = newGameView.findViewById(R.id.game_of_day_button);
        final Button randomButton = newGameView.findViewById(R.id.random_button);
        final Button restartButton = newGameView.findViewById(R.id.restart_button);
        final Button replayButton = newGameView.findViewById(R.id.replay_button);
        final Button rateItButton = newGameView.findViewById(R.id.rateit_button);
        final Button continueButton = newGameView.findViewById(R.id.continue_button);
        gameOfDayButton.setOnClickListener(new View.OnClickListener() {
            // Opens a calendar of the current and previous month. A past or current day picks that
            // day's game from gameData.dailyGameMap.
            public void onClick(View view) {
                // Open calendar popup window
                View innerView = inflater.inflate(R.layout.calendar, null);
                innerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

                final PopupWindow pw_calendar = new PopupWindow(innerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                GridView calendar_grid = innerView.findViewById(R.id.calendar_grid);
                final TextView calendar_title = innerView.findViewById(R.id.calendar_date_display);
                Calendar d = Calendar.getInstance();
                // Today's month and day are kept so that later days of the current month can't be
                // chosen.
                final int currentMonth = d.get(Calendar.MONTH), today = d.get(Calendar.DAY_OF_MONTH);
                // Start of today
                d.set(Calendar.HOUR_OF_DAY, 0);
                d.set(Calendar.MINUTE, 0);
                d.set(Calendar.SECOND, 0);
                d.set(Calendar.MILLISECOND, 0);
                // Both month adapters are built up front. d is stepped back a month for the second
                // and forward again, so it ends on the current month with the time set to
                // midnight.
                final CalendarAdapter monthAdapter1 = new CalendarAdapter(mContext, d.getTime(),
                        getCalendarCells(d.get(Calendar.MONTH)), gameData.dailyGameMap);
                final String month1 = d.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                d.add(Calendar.MONTH, -1);
                final CalendarAdapter monthAdapter2 = new CalendarAdapter(mContext, d.getTime(),
                        getCalendarCells(d.get(Calendar.MONTH)), gameData.dailyGameMap);
                final String month2 = d.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                d.add(Calendar.MONTH, 1);
                calendar_title.setText(month1);
                calendar_grid.setAdapter(monthAdapter1);
                calendar_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                        // Cells before the first weekday are null.
                        String number = (String) p.getItemAtPosition(pos);
                        // The null check also protects parseInt from the empty cells.
                        int selectedDay = number!=null?Integer.parseInt(number):0;
                        // Empty cells and future days can't be selected
                        if (number==null || (d.get(Calendar.MONTH)==currentMonth && selectedDay>today)) {
                            calendar_grid.setSelector(android.R.color.transparent);
                        } else {
                            // The chosen day is stored on whichever adapter is shown, and the OK
                            // button reads it back from there.
                            calendar_grid.setSelector(R.drawable.calendar_selected);
                            ((CalendarAdapter) calendar_grid.getAdapter()).selectedItem = selectedDay;
                        }

                    }
                });

                final ImageView calendar_prev_button = innerView.findViewById(R.id.calendar_prev_button);
                final ImageView calendar_next_button = innerView.findViewById(R.id.calendar_next_button);
                View.OnClickListener arrowListener =  new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The arrow views' tags tell them apart. Only one month back is reachable,
                        // so each arrow hides itself and shows the other.
                        if (view.getTag().equals("prev_button")) {
                            d.add(Calendar.MONTH, -1);
                            calendar_title.setText(month2);
                            calendar_grid.setAdapter(monthAdapter2);
                            calendar_prev_button.setVisibility(View.INVISIBLE);
                            calendar_next_button.setVisibility(View.VISIBLE);
                        } else {
                            d.add(Calendar.MONTH, 1);
                            calendar_title.setText(month1);
                            calendar_grid.setAdapter(monthAdapter1);
                            calendar_prev_button.setVisibility(View.VISIBLE);
                            calendar_next_button.setVisibility(View.INVISIBLE);
                        }

                    }
                };
                calendar_prev_button.setOnClickListener(arrowListener);
                calendar_next_button.setOnClickListener(arrowListener);
                calendar_next_button.setVisibility(View.INVISIBLE);

                Button calendarOkButton = innerView.findViewById(R.id.calendar_ok_button);
                calendarOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A day above 0 means a valid cell was picked in the adapter now shown.
                        int day = ((CalendarAdapter) calendar_grid.getAdapter()).selectedItem;
                        pw_calendar.dismiss();
                        if(day>0) {
                            pw_new_game.dismiss();
                            // d still tracks the month shown and keeps the midnight time, so
                            // gameOfDayDate is the chosen day at 00:00.
                            d.set(Calendar.DAY_OF_MONTH, day);
                            try {
                                gameOfDayDate = d.getTime();
                                gameMode = GameMode.GAMEOFTHEDAY;
                                // Any exception from the lookup or from gameSetup is printed. Both
                                // popups are already dismissed by then.
                                currentGame = gameData.dailyGameMap.get(gameOfDayDate);
                                gameSetup(true, SuitOrdering.SHUFFLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                Button calendarCancelButton = innerView.findViewById(R.id.calendar_cancel_button);
                calendarCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pw_calendar.dismiss();
                    }
                });
                pw_calendar.showAtLocation(innerView, Gravity.CENTER, 0, 0);
            }
        });

        final Button easyButton, mediumButton, hardButton;
        easyButton = newGameView.findViewById(R.id.easy_button);
        mediumButton = newGameView.findViewById(R.id.medium_button);
        hardButton = newGameView.findViewById(R.id.hard_button);
        // The difficulty buttons stay hidden until "random" is pressed.
        randomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                easyButton.setVisibility(View.VISIBLE);
                mediumButton.setVisibility(View.VISIBLE);
                hardButton.setVisibility(View.VISIBLE);
            }
        });
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks the prefetched list of games for the pressed difficulty button.
                List<String[]> gameList = null;
                int id = view.getId();
                if (id == R.id.easy_button) {
                    gameList = gameData.randomEasyGamesB64;
                } else if (id == R.id.medium_button) {
                    gameList = gameData.randomMediumGamesB64;
                } else if (id == R.id.hard_button) {
                    gameList = gameData.randomHardGamesB64;
                }
                // An empty list means no prefetched game of that difficulty, and a toast reports
                // it.
                if (!gameList.isEmpty()) {
                    gameOfDayDate = null;
                    gameMode = GameMode.RANDOM;
                    // The game is removed from the list, so the same deal isn't handed out twice.
                    // updateGameData is called after setup.
                    currentGame = gameList.remove(0);
                    gameSetup(true, SuitOrdering.SHUFFLE);
                    gameData.updateGameData();
                } else {
                    Toast.makeText(mContext, "Failed to retrieve game from server, please check your internet connection and try again"
                            , Toast.LENGTH_SHORT).show();
                }
                pw_new_game.dismiss();
            }
        };
        easyButton.setOnClickListener(buttonListener);
        mediumButton.setOnClickListener(buttonListener);
        hardButton.setOnClickListener(buttonListener);

        // Restarts the current deal with the same suit mapping. The finish button reuses this
        // listener with a null view.
        final View.OnClickListener restartListener = new View.OnClickListener() {
            public void onClick(View view) {
                pw_new_game.dismiss();
                if (currentGame != null) gameSetup(true, SuitOrdering.UNCHANGE);
            }
        };
        restartButton.setOnClickListener(restartListener);
        final FrameLayout previousButton = newGameView.findViewById(R.id.previous_button);
        final Button finishButton = newGameView.findViewById(R.id.finish_button);
        final FrameLayout nextButton = newGameView.findViewById(R.id.next_button);
        // Turns the menu into replay controls: it hides the menu buttons, resets the deal and
        // shows previous, finish and next. The popup stays open while these are used.
        replayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (currentGame  == null) {
                    pw_new_game.dismiss();
                    return;
                }
                gameOfDayButton.setVisibility(View.INVISIBLE);
                randomButton.setVisibility(View.INVISIBLE);
                restartButton.setVisibility(View.INVISIBLE);
                replayButton.setVisibility(View.INVISIBLE);
                rateItButton.setVisibility(View.INVISIBLE);
                continueButton.setVisibility(View.INVISIBLE);

                moveList = new ArrayList<>();
                // Splits the recorded solution in currentGame[1] at each ';'. For example,
                // "T[0]->T[3];W->F[1];" yields the two moves "T[0]->T[3]" and "W->F[1]".
                Scanner scan = new Scanner(currentGame[1]);
                scan.useDelimiter(";");
                while (scan.hasNext()) moveList.add(scan.next());
                currentMoveIndex = 0;
                gameSetup(true, SuitOrdering.UNCHANGE);
                previousButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                isDragging = false;
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps one move back through the replay. The index is decremented first, so it
                // names the move being reversed.
                if (currentMoveIndex == 0) return;
                // Mutex to stop overlapping undo/replay
                if (isDragging) return;
                isDragging = true;
                String move = moveList.get(--currentMoveIndex);
                System.out.println("Undoing " + move);
                move2TransferParams(move, true);
                // A negative source pane means a stock draw. It is reversed directly without
                // animation.
                if (dragPaneID < 0) {
                    // Move back from waste to stock
                    if (currState.stock.isEmpty()) {
                        stock.setBackground(cardBack[0]);
                        stock.invalidate();
                    }
                    currState.stock.push(currState.waste.pop());
                    // After the pop, waste.size() equals the index of the top card's view. For
                    // example, five cards have views 0 to 4, and after the pop, view 4 is removed.
                    waste.removeViewAt(currState.waste.size());
                    isDragging = false;
                    waste.invalidate();
                } else {
                    detachCards();
                    // With checkValidity false, moveCards applies the reversed move without
                    // checking or recording it.
                    animateMove(false);
                }
            }
        });
        // Replays the next move. Moves are applied without checks, and stock draws go through
        // stockClick, which also records them in movesToHere.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentMoveIndex == moveList.size()) return;
                // Mutex to stop overlapping undo/replay
                if (isDragging) return;
                isDragging = true;
                String move = moveList.get(currentMoveIndex);
                System.out.println("Replaying " + move);
                move2TransferParams(move, false);
                if (dragPaneID < 0) {
                    // Draw from stock to waste
                    stockClick(stock);
                    isDragging = false;
                } else {
                    detachCards();
                    animateMove(false);
                }
                // The index advances at once while the animation still runs. isDragging keeps
                // further clicks out until the animation ends.
                currentMoveIndex++;
            }
        });
        // Returns the board to the initial deal and closes the popup.
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                restartListener.onClick(null);
            }
        });
        rateItButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tries the store app's URI scheme first and falls back to the web page when no
                // app handles it.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + mContext.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://play.google.com/store/apps/details?id="
                                    + mContext.getPackageName())));
                }
                pw_new_game.dismiss();
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pw_new_game.dismiss();
            }
        });

        pw_new_game.showAtLocation(newGameView, Gravity.CENTER,
                0, 0);
    }

    /**
     * Builds the grid cells for the given month: one null per weekday before the 1st, then day
     * numbers as strings. For example, if the 1st is a Wednesday (DAY_OF_WEEK 4), pos starts at
     * -3, giving three nulls, then "1" to the last day.
     */
    ArrayList<String> getCalendarCells(int month) {
        ArrayList<String> cells = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Day 1 is set so that changing the month can't overflow into the following month. A
        // month after the current one is last year's (December, shown in January).
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Months ahead of today's month are taken from the previous year.
        if (month > calendar.get(Calendar.MONTH)) calendar.add(Calendar.YEAR, -1);
        calendar.set(Calendar.MONTH, month);

        // Empty cells before the first weekday, then the days until the month ends
        int pos = 1 - calendar.get(Calendar.DAY_OF_WEEK);
        // Stops as soon as stepping a day lands in the next month, so the last cell is the month's
        // last day.
        while (true) {
            if (pos++ < 0) {
                cells.add(null);
            } else {
                cells.add(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            if (calendar.get(Calendar.MONTH) != month) {
                return cells;
            }
        }
    }

    /**
     * Pops the latest recorded move and plays it backwards, like the replay's previous button, but
     * on the live game's history.
     */
    public void undoMoveButton(View view) {
        if (currState == null) return;
        if (currState.movesToHere.isEmpty()) return;
        // Mutex to stop overlapping undo/replay
        if (isDragging) return;
        // Set before the reversal starts. The stock case clears it at once, and animated moves
        // clear it in their end listener.
        isDragging = true;
        String move = currState.movesToHere.pop();
        System.out.println("Undoing " + move);
        move2TransferParams(move, true);
        if (dragPaneID < 0) {
            // Move back from waste to stock
            if (currState.stock.isEmpty()) {
                stock.setBackground(cardBack[0]);
                stock.invalidate();
            }
            currState.stock.push(currState.waste.pop());
            waste.removeViewAt(currState.waste.size());
            isDragging = false;
            waste.invalidate();
        } else {
            detachCards();
            animateMove(false);
        }
    }

    /**
     * Draws the top stock card to the waste and records "S->W(card);". The view is built and added
     * synchronously, loading its face if it isn't cached.
     */
    public void stockClick(View view) {
        if (currState != null && !currState.stock.isEmpty()) {
            Card currDrawnCard = currState.stock.pop();
            currState.waste.push(currDrawnCard);
            // card2Str may pad the card text, so it is trimmed before it goes into the move
            // string.
            currState.movesToHere.push("S->W(" + Card.card2Str(currDrawnCard).trim() + ");");
            System.out.println(currState.movesToHere.peek());
            final int cardSuit = suitOrder[currDrawnCard.suit];
            final CardImg img = new CardImg(this, cardSuit, currDrawnCard.card,
                    currDrawnCard.card < 10 ? null : figure[cardSuit][currDrawnCard.card - 10]);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            Drawable drawable = cardDrawable[cardSuit][currDrawnCard.card];
            if (drawable == null) {
                Resources res = getResources();
                drawable = AppCompatResources.getDrawable(mContext,
                        res.getIdentifier("ai_" + Card.suitName[cardSuit]
                                        + "_" + (currDrawnCard.card + 1), "drawable",
                                "com.beldania.s40thieves"));
                synchronized (cardDrawable) {
                    cardDrawable[cardSuit][currDrawnCard.card] = drawable;
                }
            }
            img.setImageDrawable(cardDrawable[cardSuit][currDrawnCard.card]);
            waste.addView(img, lp_img_top_row);
            // Once the last card is drawn, the stock switches to the empty look.
            if (currState.stock.isEmpty()) {
                stock.setBackgroundColor(getResources().getColor(R.color.Darker_green));
                stock.invalidate();
            }
        }
    }

    /**
     * Returns dragged cards from the overlay to their source pane, with state unchanged. Touch
     * drags come only from a tableau column or the waste, so the else branch is the waste.
     */
    void sendCardBack() {
        // Send card back to its place
        if (dragPaneID < 10) {
            if (dragPos == 0) {
                // One card back
                translateLayout.removeView(dragImg);
                // The card is still counted in its column's deque, so its slot is size - 1. For
                // example, in a four-card column it goes back at a top margin of 3 *
                // CARDS_OVERLAY.
                FrameLayout.LayoutParams lt_card = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, CARD_HEIGHT);
                lt_card.setMargins(0, CARDS_OVERLAY * (currState.tableau[dragPaneID].size() - 1), 0, 0);
                dragImg.setTranslationX(0);
                dragImg.setTranslationY(0);
                tabCol[dragPaneID].addView(dragImg, lt_card);
            } else {
                // Remaining views fill slots 0 to dragIndex - 1. Each returned card takes the next
                // slot, in overlay order with the grabbed card first.
                int dragIndex = tabCol[dragPaneID].getChildCount();
                for (int i = 0; i <= dragPos; i++) {
                    CardImg tempCard = (CardImg) translateLayout.getChildAt(0);
                    translateLayout.removeViewAt(0);
                    FrameLayout.LayoutParams lt_card = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, CARD_HEIGHT);
                    lt_card.setMargins(0, CARDS_OVERLAY * dragIndex++, 0, 0);
                    tempCard.setTranslationX(0);
                    tempCard.setTranslationY(0);
                    tabCol[dragPaneID].addView(tempCard, lt_card);
                }
            }
        } else {
            translateLayout.removeView(dragImg);
            dragImg.setTranslationX(0);
            dragImg.setTranslationY(0);
            waste.addView(dragImg, lp_img_top_row);
        }
    }

    /**
     * Parses a recorded move into dragPaneID, dragPos, dropPaneID and dragImg. With undoFlag,
     * source and destination are swapped, so the move runs backwards. Indices are read at fixed
     * offsets, as single digits.
     */
    void move2TransferParams(String move, boolean undoFlag) {
        // One of:
        // "G[from](n)->T[to]"
        // "T[idx]->T[idx]"
        // "W->T[idx]"
        // "T[idx]->F[idx]"
        // "W->F[idx]"
        // "S->W(card)"
        char src = move.charAt(0);
        // Foundation indices in move strings are unshuffled suits. They are turned into pane IDs
        // with suitOrder[index] + 11.
        boolean toFoundationFlag = false;
        int arrowIndex = move.indexOf(">") + 1;
        if (src == 'G') {
            // Multicard move
            dragPaneID = Integer.valueOf(move.substring(2, 3));
            // Worked example: "G[3](2)->T[7]" gives dragPaneID 3, dragPos 2 and, with '>' at 8 so
            // arrowIndex 9, dropPaneID from position 11: 7. When undoing, the cards come from
            // column 7 back to 3.
            dragPos = Integer.valueOf(move.substring(5, 6));
            dropPaneID = Integer.valueOf(move.substring(arrowIndex + 2, arrowIndex + 3));
            if (undoFlag) {
                int temp = dragPaneID;
                dragPaneID = dropPaneID;
                dropPaneID = temp;
            }
            // The view of the grabbed card is the child dragPos below the top of the source
            // column.
            dragImg = (CardImg) tabCol[dragPaneID].getChildAt(currState.tableau[dragPaneID].size() - 1 - dragPos);
        } else {
            // Everything except a group move is a single card.
            dragPos = 0;
            // Single card move
            toFoundationFlag = move.charAt(arrowIndex) == 'F';
            if (src == 'T') {
                // Card taken from a tableau column
                dragPaneID = Integer.valueOf(move.substring(2, 3));
                dropPaneID = Integer.valueOf(move.substring(arrowIndex + 2, arrowIndex + 3));
                if (toFoundationFlag) {
                    // For example, "T[2]->F[1]" with suitOrder[1] = 0 targets pane 11.
                    dropPaneID = suitOrder[dropPaneID] + 11;
                }
                if (undoFlag) {
                    int temp = dragPaneID;
                    dragPaneID = dropPaneID;
                    dropPaneID = temp;
                }
                // Undoing a foundation move takes that foundation's top view. Otherwise the top of
                // the source column is moved.
                if (undoFlag && toFoundationFlag)
                    dragImg = (CardImg) foundations[dragPaneID - 11].getChildAt(currState.foundations[dragPaneID - 11].size() - 1);
                else
                    dragImg = (CardImg) tabCol[dragPaneID].getChildAt(currState.tableau[dragPaneID].size() - 1);
            } else {
                // After swapping, undoing a waste move sends the card back to pane 10. The dragged
                // view is the top of the foundation or column it went to. A stock draw sets
                // dragPaneID to -1, and the callers handle that themselves.
                if (src == 'W') {
                    dragPaneID = 10;
                    dropPaneID = Integer.valueOf(move.substring(arrowIndex + 2, arrowIndex + 3));
                    if (toFoundationFlag) {
                        dropPaneID = suitOrder[dropPaneID] + 11;
                    }
                    if (undoFlag) {
                        int temp = dragPaneID;
                        dragPaneID = dropPaneID;
                        dropPaneID = temp;
                    }
                    // When replaying forward, the card comes from the waste's top.
                    dragImg = (CardImg) (undoFlag ?
                            (toFoundationFlag ?
                                    foundations[dragPaneID - 11].getChildAt(currState.foundations[dragPaneID - 11].size() - 1) :
                                    tabCol[dragPaneID].getChildAt(currState.tableau[dragPaneID].size() - 1)) :
                            waste.getChildAt(currState.waste.size() - 1));
                } else {
                    // Stock draw
                    dragPaneID = -1;
                }
            }
        }
    }

    /**
     * Lifts the dragged card or stack out of its pane into the overlay at the same screen
     * position, keeping each view's size. The position is taken from the grabbed card before it is
     * removed.
     */
    void detachCards() {
        Rect rect = new Rect();
        dragImg.getGlobalVisibleRect(rect);
        // Extract the view and place inside the translate layout
        if (dragPaneID < 10) {
            // A single tableau card moves on its own. A stack moves as a group in the other
            // branch.
            if (dragPos == 0) {
                // Single card drag
                tabCol[dragPaneID].removeView(dragImg);
                lt_dragImg = new RelativeLayout.LayoutParams
                        (dragImg.getWidth(), dragImg.getHeight());
                dragImg.setX(rect.left);
                dragImg.setY(rect.top);
                translateLayout.addView(dragImg, lt_dragImg);
            } else {
                // Removing a child shifts the next card down into the same index. Reading
                // childIndex repeatedly therefore takes the grabbed card first, then each card
                // above it, placing each CARDS_OVERLAY lower.
                int childIndex = currState.tableau[dragPaneID].size() - 1 - dragPos;
                for (int i = 0; i <= dragPos; i++) {
                    CardImg tempCard = (CardImg) tabCol[dragPaneID].getChildAt(childIndex);
                    tabCol[dragPaneID].removeViewAt(childIndex);
                    lt_dragImg = new RelativeLayout.LayoutParams
                            (tempCard.getWidth(), tempCard.getHeight());
                    tempCard.setX(rect.left);
                    tempCard.setY(rect.top + CARDS_OVERLAY * i);
                    translateLayout.addView(tempCard, lt_dragImg);
                }
            }
        } else {
            // The waste case covers drags and replays. The other branch covers undoing a
            // foundation move.
            if (dragPaneID == 10) {
                // Waste top card
                waste.removeView(dragImg);
                lt_dragImg = new RelativeLayout.LayoutParams
                        (dragImg.getWidth(), dragImg.getHeight());
                dragImg.setX(rect.left);
                dragImg.setY(rect.top);
                translateLayout.addView(dragImg, lt_dragImg);
            } else {
                foundations[dragPaneID - 11].removeView(dragImg);
                lt_dragImg = new RelativeLayout.LayoutParams
                        (dragImg.getWidth(), dragImg.getHeight());
                dragImg.setX(rect.left);
                dragImg.setY(rect.top);
                translateLayout.addView(dragImg, lt_dragImg);
            }
        }
    }

    /**
     * Animates the overlay cards to the drop pane. The end listener calls moveCards(checkValidity)
     * to commit the move in state and views, then clears isDragging. Duration is 0.2 ms per pixel
     * of travel, so 500 px takes 100 ms.
     */
    void animateMove(final boolean checkValidity) {
        ValueAnimator animator;
        Rect rect = new Rect();

        // Bring card to final destination
        if (dropPaneID < 10) {
            // A column's target is the slot just below its current cards. For example, three cards
            // put the first moved card at top + 3 * CARDS_OVERLAY.
            tabCol[dropPaneID].getGlobalVisibleRect(rect);
            rect.top += CARDS_OVERLAY * currState.tableau[dropPaneID].size();
        } else {
            if (dropPaneID == 10)
                waste.getGlobalVisibleRect(rect);
            else
                foundations[dropPaneID - 11].getGlobalVisibleRect(rect);
        }
        if (dragPos == 0) {
            animator = ObjectAnimator.ofPropertyValuesHolder(dragImg,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_X, dragImg.getX(), rect.left),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, dragImg.getY(), rect.top));
            final double distance = Math.sqrt(Math.pow(dragImg.getX() - rect.left, 2) + Math.pow(dragImg.getY() - rect.top, 2));
            final ValueAnimator finalAnim = animator;
            // Shared by the zombie check below, so both use the same distance-based duration.
            animator.setDuration((int) (distance * .2));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Translation is reset so that moveCards can re-parent the view without an
                    // offset.
                    dragImg.setTranslationX(0);
                    dragImg.setTranslationY(0);
                    moveCards(checkValidity);
                    menuButton.bringToFront();
                    undoButton.bringToFront();
                    isDragging = false;
                }
            });
            translateLayout.bringToFront();
            animator.start();
            // Zombie killer, on the main thread as animators must be: 100 ms past the expected
            // duration, a still running animation is ended, which forces the end listener that
            // commits the move and clears isDragging.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finalAnim.isRunning()) {
                        System.out.println("Killing zombie animation");
                        finalAnim.end();
                    }
                }
            }, (long) (distance * .2 + 100));
        } else {
            // Each card of a stack gets its own animator and duration. The set ends when the
            // longest one ends, and only then is the move committed.
            final CardImg img[] = new CardImg[dragPos + 1];
            final AnimatorSet groupAnim = new AnimatorSet();
            List<Animator> animList = new ArrayList<>();
            for (int i = 0; i <= dragPos; i++) {
                img[i] = (CardImg) translateLayout.getChildAt(i);
                animator = ObjectAnimator.ofPropertyValuesHolder(img[i],
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, img[i].getX(), rect.left),
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, img[i].getY(), rect.top + CARDS_OVERLAY * i));
                animator.setDuration((int) (Math.sqrt(Math.pow(img[i].getX() - rect.left, 2)
                        + Math.pow(img[i].getY() - rect.top - CARDS_OVERLAY * i, 2)) * .2));
                animList.add(animator);
            }
            groupAnim.playTogether(animList);
            groupAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // dragPos still holds the stack size here. moveCards counts it down as it
                    // moves the cards.
                    for (int i = 0; i <= dragPos; i++) {
                        img[i].setTranslationX(0);
                        img[i].setTranslationY(0);
                    }
                    moveCards(checkValidity);
                    menuButton.bringToFront();
                    undoButton.bringToFront();
                    isDragging = false;
                }
            });
            translateLayout.bringToFront();
            groupAnim.start();
        }
    }

    /**
     * Applies the move in dragPaneID, dragPos and dropPaneID to currState and the views. With
     * checkValidity it enforces the rules, records the move, and returns false with nothing
     * changed when the move is illegal. Without it, used by undo and replay, the move is applied
     * as given.
     */
    boolean moveCards(boolean checkValidity) {
        MyFrameLayout srcFrame = null;
        MyFrameLayout dstFrame;
        if (dragPaneID < 10) {
            srcFrame = tabCol[dragPaneID];
        } else if (dragPaneID != 10) {
            srcFrame = foundations[dragPaneID - 11];
        }
        if (dropPaneID < 10) {
            dstFrame = tabCol[dropPaneID];
        } else if (dropPaneID == 10) {
            dstFrame = waste;
        } else {
            dstFrame = foundations[dropPaneID - 11];
        }
        ArrayDeque<Card> srcDeque, dstDeque;
        if (dragPaneID < 10) {
            srcDeque = currState.tableau[dragPaneID];
        } else if (dragPaneID == 10) {
            srcDeque = currState.waste;
        } else {
            srcDeque = currState.foundations[dragPaneID - 11];
        }
        if (dropPaneID < 10) {
            dstDeque = currState.tableau[dropPaneID];
        } else if (dropPaneID == 10) {
            dstDeque = currState.waste;
        } else {
            dstDeque = currState.foundations[dropPaneID - 11];
        }
        // The card the moved one would land on, or null for an empty destination.
        Card settledCard = dstDeque.isEmpty() ? null : dstDeque.peek();
        // Group move. The descending walk skips from the bottom until counter equals dragPos, so
        // the next card is the grabbed one. For example, with six cards and dragPos 2, three cards
        // are skipped and the third from the top is taken.
        if (dragPaneID < 10 && dragPos > 0) {
            Iterator<Card> iterator = srcDeque.descendingIterator();
            int counter = srcDeque.size() - 1;
            while (counter > dragPos) {
                iterator.next();
                --counter;
            }
            Card current = iterator.next(), next;
            // A group may only go onto a tableau column whose top card isOneAbove the grabbed
            // card, or onto an empty column.
            if (checkValidity) {
                if (dropPaneID >= 10 || settledCard != null && !settledCard.isOneAbove(current))
                    return false;
                // Can we move the amount of cards?
                if (dragPos > currState.countEmptyTableauColumns()) return false;
                // Walks from the top card down dragPos steps, requiring each lower card to be
                // isOneAbove the card just above it.
                Iterator<Card> tableauIterator = srcDeque.iterator();
                counter = 0;
                current = tableauIterator.next();
                while (counter++ < dragPos) {
                    next = tableauIterator.next();
                    if (!next.isOneAbove(current)) {
                        return false;
                    }
                    current = next;
                }
                currState.movesToHere.push("G[" + dragPaneID + "](" + dragPos + ")->T[" + dropPaneID + "];");
                System.out.println(currState.movesToHere.peek());
            }
            // Multi-card move activities
            iterator = srcDeque.descendingIterator();
            // Walks again to the grabbed card. That card is pushed first and each card above it
            // after, so the order is kept on the destination.
            counter = srcDeque.size() - 1;
            while (counter > dragPos) {
                iterator.next();
                --counter;
            }
            // Overlay child 0 always matches the card being pushed, because detachCards added the
            // grabbed card first.
            while (dragPos >= 0) {
                dstDeque.push(iterator.next());
                iterator.remove();
                CardImg cardImg = (CardImg) translateLayout.getChildAt(0);
                translateLayout.removeViewAt(0);
                cardImg.setTranslationX(0);
                cardImg.setTranslationY(0);
                dstFrame.addView(cardImg);
                --dragPos;
            }
        } else {
            // Single card move
            dragImg.setTranslationX(0);
            // peek gives the source's top card, the one being moved.
            dragImg.setTranslationY(0);
            Card current = srcDeque.peek();

            // An empty column accepts any single card. Otherwise the settled card must be
            // isOneAbove the moved one.
            if (dropPaneID < 10) {
                // Move to tableau
                if (checkValidity)
                    if (settledCard != null) {
                        if (!settledCard.isOneAbove(current)) return false;
                    }
                // The recorded source is "T[n]" for a column, or "W" for the waste.
                dstDeque.push(srcDeque.pop());
                if (checkValidity) {
                    currState.movesToHere.push((dragPaneID < 10 ?
                            "T[" + dragPaneID + "]" : "W")
                            + "->T[" + dropPaneID + "];");
                    System.out.println(currState.movesToHere.peek());
                }
                translateLayout.removeView(dragImg);
                dstFrame.addView(dragImg);
            } else {
                // Only undo sends a card to the waste, so this branch neither checks nor records.
                if (dropPaneID == 10) {
                    // Move to waste
                    dstDeque.push(srcDeque.pop());
                    translateLayout.removeView(dragImg);
                    dstFrame.addView(dragImg, lp_img_top_row);
                } else {
                    // Moving to foundation
                    dropPaneID -= 11;
                    // From here dropPaneID is the foundation index 0 to 7. The rank check against
                    // a non-empty foundation applies even without checkValidity, because && binds
                    // tighter than ||.
                    if (checkValidity && settledCard == null && (current.card > 0 || suitOrder[current.suit] != dropPaneID % 4)
                            || settledCard != null && !current.isOneAbove(settledCard))
                        return false;
                    dstDeque.push(srcDeque.pop());
                    if (checkValidity) {
                        // The foundation index is recorded as the unshuffled suit. For example,
                        // pane 0 with inverseSuitOrder [1,3,0,2,...] is written "F[1]".
                        currState.movesToHere.push((dragPaneID < 10 ?
                                        "T[" + dragPaneID + "]" : "W")
                                        + "->F[" + inverseSuitOrder[dropPaneID] + "];");
                        System.out.println(currState.movesToHere.peek());
                    }
                    translateLayout.removeView(dragImg);
                    dstFrame.addView(dragImg, lp_img_top_row);
                    // Only a checked move can end the game. The thief sequence then starts, and a
                    // daily game is first marked solved and saved through gameData.
                    if (checkValidity) {
                        if (currState.isGameEnd()) {
                            if (gameMode == GameMode.GAMEOFTHEDAY) {
                                currentGame[2] = "solved";
                                gameData.dailyGameMap.put(gameOfDayDate, currentGame);
                                gameData.updateGameData();
                            }
                            animateSequence(0);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Game-end sequence, with each step started by the previous step's end listener. Step 0 swings
     * the thief's face in from 60 degrees over 500 ms. Step 1 holds it for 1000 ms with
     * thiefFaceImg as update listener. Step 2 swings it out. Step 3 walks the thief across in 8 s.
     * Step 4 removes the figures and clears isDragging.
     */
    void animateSequence(final int step) {
        ValueAnimator animator = null;
        switch (step) {
            case 0:
                // Initiate values for thief animation
                translateLayout.bringToFront();
                // The face sits at the right edge, centred vertically. With its pivot at the
                // bottom-right corner, the rotation swings it in from the edge.
                thiefFaceImg.setX(translateLayout.getRight() - thiefFaceImg.getWidth());
                thiefFaceImg.setY((translateLayout.getHeight() - thiefFaceImg.getHeight()) / 2);
                thiefFaceImg.setPivotX(thiefFaceImg.getWidth());
                thiefFaceImg.setPivotY(thiefFaceImg.getHeight());
                thiefFaceImg.setRotation(60);
                lt_dragImg = new RelativeLayout.LayoutParams(thiefFaceImg.getWidth(), thiefFaceImg.getHeight());
                translateLayout.addView(thiefFaceImg, lt_dragImg);
                thiefFaceImg.resetEyePosition();
                animator = ObjectAnimator.ofFloat(thiefFaceImg, "rotation", 60, 0);
                animator.setDuration(500);
                break;
            case 1:
                animator = ObjectAnimator.ofFloat(thiefFaceImg, "rotation", 0, 0);
                animator.setDuration(1000);
                animator.addUpdateListener(thiefFaceImg);
                break;
            case 2:
                animator = ObjectAnimator.ofFloat(thiefFaceImg, "rotation", 0, 60);
                animator.setDuration(500);
                break;
            case 3:
                translateLayout.removeView(thiefFaceImg);
                RelativeLayout.LayoutParams lt_thief = new RelativeLayout.LayoutParams(thiefImg.getWidth(), thiefImg.getHeight());
                translateLayout.addView(thiefImg, lt_thief);
                RelativeLayout.LayoutParams lt_leg = new RelativeLayout.LayoutParams(thiefLeftLegImg.getWidth(), thiefLeftLegImg.getHeight());
                translateLayout.addView(thiefLeftLegImg, lt_leg);
                translateLayout.addView(thiefRightLegImg, lt_leg);
                thiefImg.bringToFront();
                thiefImg.setX(translateLayout.getRight());
                thiefImg.setY(THIEF_Y);
                // Legs are centred at two thirds of the body width, with their top 5/12 of a leg
                // height above the body's bottom. For example, a 120 px leg starts 50 px above the
                // bottom of the body.
                int relLegLeft = (int) (thiefImg.getWidth() * 2f / 3 - thiefLeftLegImg.getWidth() / 2 + 0.5);
                int relLegTop = (int) (thiefImg.getHeight() - thiefLeftLegImg.getHeight() * 5f / 12);
                thiefLeftLegImg.setX(thiefImg.getX() + relLegLeft);
                thiefLeftLegImg.setY(thiefImg.getY() + relLegTop);
                thiefRightLegImg.setX(thiefImg.getX() + relLegLeft);
                thiefRightLegImg.setY(thiefImg.getY() + relLegTop);
                // Legs pivot at their horizontal centre and at THIEF_PIVOT_Y, a negative value, so
                // they swing about a point above their own top, inside the body.
                float pivotX = (thiefLeftLegImg.getWidth() * thiefLeftLegImg.getScaleX() / 2);
                thiefLeftLegImg.setPivotX(pivotX);
                thiefLeftLegImg.setPivotY(THIEF_PIVOT_Y);
                thiefRightLegImg.setPivotX(pivotX);
                thiefRightLegImg.setPivotY(THIEF_PIVOT_Y);
                AnimatorSet jointAnim = new AnimatorSet();
                // The body and both legs translate on the same path over 8000 ms, from the right
                // edge until the body is off the left edge. Only the left leg's animator carries
                // legRotator, which tilts both legs.
                ObjectAnimator jointAnimItem = ObjectAnimator.ofPropertyValuesHolder(thiefImg,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, translateLayout.getRight(), translateLayout.getLeft() - thiefImg.getWidth()));

                jointAnimItem.setDuration(8000);

                final ObjectAnimator leftLegAnimItem = ObjectAnimator.ofPropertyValuesHolder(thiefLeftLegImg,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, translateLayout.getRight() + relLegLeft,
                                translateLayout.getLeft() - thiefImg.getWidth() + relLegLeft));
                leftLegAnimItem.addUpdateListener(legRotator);
                leftLegAnimItem.setDuration(8000);
                ObjectAnimator rightLegAnimItem = ObjectAnimator.ofPropertyValuesHolder(thiefRightLegImg,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, translateLayout.getRight() + relLegLeft,
                                translateLayout.getLeft() - thiefImg.getWidth() + relLegLeft));
                rightLegAnimItem.setDuration(8000);
                jointAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animateSequence(step + 1);
                    }
                });
                jointAnim.playTogether(jointAnimItem, leftLegAnimItem, rightLegAnimItem);
                jointAnim.start();
                // Read right after start, so legRotator measures elapsed time from this moment.
                animationStartTime = leftLegAnimItem.getCurrentPlayTime();
                // Step 3 returns here, so only steps 0 to 2 get the generic end listener and the
                // zombie check below.
                return;
            case 4:
                translateLayout.removeView(thiefImg);
                translateLayout.removeView(thiefLeftLegImg);
                translateLayout.removeView(thiefRightLegImg);
                menuButton.bringToFront();
                undoButton.bringToFront();
                isDragging = false;
                return;
        }
        // Steps 0 to 2 chain to the next step on end. The delayed check ends an animator still
        // running 100 ms past its duration, which also triggers that chain.
        if (animator != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animateSequence(step + 1);
                }
            });
            animator.start();
            // Zombie killer, on the main thread as animators must be
            final ValueAnimator finalAnimator = animator;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finalAnimator.isRunning()) {
                        System.out.println("Killing zombie animation");
                        finalAnimator.end();
                    }
                }
            }, finalAnimator.getDuration() + 100);
        }
    }

    /**
     * Called after a server fetch. On success the progress popup closes, and a game that came with
     * the response starts at once using the given suit ordering. On failure the popup closes and a
     * toast reports the error.
     */
    OnNewGameAvailable serverListener = new OnNewGameAvailable() {
        @Override
        public void onSuccess(String[] newGame, final SuitOrdering suitOrdering) {
            progressBar.setProgress(30);
            pw_server_request.dismiss();
            Toast.makeText(mContext, "Games retrieved successfully", Toast.LENGTH_SHORT).show();
            if (newGame != null)
            {
                currentGame = newGame;
                gameSetup(true, suitOrdering);
            }
        }
        @Override
        public void onFailure() {
            pw_server_request.dismiss();
            Toast.makeText(mContext, "Failed, please check your internet connection", Toast.LENGTH_SHORT).show();
        }
    };

}

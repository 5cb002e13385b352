/*
 * Lays out and paints card piles whose behaviour is chosen by the view id. Ids outside 0–18 use
 * plain FrameLayout layout. Id 10 stacks all cards on one spot and shows dark green when empty.
 * Ids 11 to 18 also stack cards, showing one of main's four fBackgnd images when empty. Ids 0–9
 * are columns whose cards overlap vertically, with the gap shrunk to fit the height. dispatchDraw
 * uses the same gap rule. It paints only the visible strip of each lower card and then the whole
 * top card. A face card with a figure bitmap gets its drawable drawn as a frame and the bitmap
 * placed inside.
 */
package com.beldania.s40thieves;

import static com.beldania.s40thieves.MainActivity.CARDS_OVERLAY;
import static com.beldania.s40thieves.MainActivity.CARD_HEIGHT;
import static com.beldania.s40thieves.MainActivity.FIG_BOT_MARGIN;
import static com.beldania.s40thieves.MainActivity.FIG_HOR_MARGIN;
import static com.beldania.s40thieves.MainActivity.FIG_TOP_MARGIN;
import static com.beldania.s40thieves.MainActivity.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class MyFrameLayout extends FrameLayout {
    /**
     * Recomputed at the start of each onLayout and dispatchDraw call rather than kept between
     * passes.
     */
    int childCount, id, width, height;
    /**
     * Width the corner paths were last built for; 0 forces a build on the first column layout.
     */
    int pathsWidth = 0;
    public MyFrameLayout(@NonNull Context context) {
        super(context);
        cornersPaint = new Paint();
        cornersPaint.setStyle(Paint.Style.FILL);
        leftCorner = new Path();
        rightCorner = new Path();
    }

    CardImg currImg;
    Drawable img;
    int strokeWidth = 1;
    Paint cornersPaint;
    /**
     * Small triangles at the top corners of a card, painted white over each card that lies on
     * another one.
     */
    Path leftCorner, rightCorner;

    public MyFrameLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        cornersPaint = new Paint();
        cornersPaint.setStyle(Paint.Style.FILL);
        leftCorner = new Path();
        rightCorner = new Path();
    }

    /**
     * Reused by column drawing, but the face-card branches replace it with new objects.
     */
    Rect rect = new Rect();
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        childCount = getChildCount();
        width = right - left; height = bottom - top;
        id = getId();

        // Ids outside 0–18 get ordinary FrameLayout placement and no custom background.
        if (id < 0 || id > 18) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }

        if (id == 10) {
            if (childCount > 0) {
                setBackground(null);
                for (int i = 0; i < childCount; i++)
                    getChildAt(i).layout(0, 0, width, height);
            } else // empty: plain green rectangle
                setBackgroundColor(getResources().getColor(R.color.Darker_green));
        } else if (id > 10) {

            if (childCount > 0) {
                setBackground(null);
            } else
                setBackground(main.fBackgnd[(id - 11) % 4]);

            for (int i = 0; i < childCount; i++)
                getChildAt(i).layout(0, 0, width, height);

        } else { // cards stacked with overlap

            // The default overlap is shrunk when the column would overflow. For example, with
            // overlap 40, card height 200, 6 cards and height 300: 40*5+200 = 400 > 300, so the
            // gap becomes (300-200)/5 = 20.
            int v_gap = CARDS_OVERLAY;

            if (v_gap * (childCount - 1) + CARD_HEIGHT > height)
                v_gap = (height - CARD_HEIGHT) / (childCount - 1);

            int top0 = 0;
            for (int i = 0; i < childCount; i++) {
                // Each card keeps its full height, so later children cover the lower part of
                // earlier ones.
                getChildAt(i).layout(0, top0, width, top0 + CARD_HEIGHT);
                top0 += v_gap;
            }

            // The right-hand path depends on the width, so both paths are rebuilt only when the
            // width changes.
            if(pathsWidth != width) {
                leftCorner.rewind();
                // The left triangle runs from (strokeWidth,0) to (20,0) to (strokeWidth,20); the
                // right one mirrors it against width - strokeWidth - 1.
                leftCorner.moveTo(strokeWidth, 0);
                leftCorner.lineTo(20, 0);
                leftCorner.lineTo(strokeWidth, 20);
                leftCorner.close();
                rightCorner.rewind();
                rightCorner.moveTo(width - strokeWidth - 1 , 0);
                rightCorner.lineTo(width - 20, 0);
                rightCorner.lineTo(width - strokeWidth - 1, 20);
                rightCorner.close();
                pathsWidth = width;
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        childCount = getChildCount();
        width = getWidth();
        id = getId();

        // With no cards nothing is painted here; the empty-pile background set in onLayout is
        // drawn by the view before dispatchDraw.
        if (childCount == 0)
            return;

        // On these piles only the top child is painted, since the cards below are fully covered.
        if (id >= 10) {
            currImg = (CardImg) getChildAt(childCount - 1);

            // Face ranks map to figure columns by rank - 10, e.g. rank 12 uses figure[suit][2].
            if (currImg.card >= 10 && main.figure[currImg.suit][currImg.card - 10] != null) {
                img = currImg.getDrawable();

                //region Stripes Drawing ----------------------
                rect = new Rect(0,0, width, FIG_TOP_MARGIN);
                // The drawable is painted four times, clipped to the top, left, right and bottom
                // bands. Its centre is never painted because the figure bitmap fills it next.
                canvas.save();
                canvas.clipRect(rect);
                img.draw(canvas);
                canvas.restore();

                rect = new Rect(0,FIG_TOP_MARGIN, FIG_HOR_MARGIN, CARD_HEIGHT - FIG_BOT_MARGIN);
                canvas.save();
                canvas.clipRect(rect);
                img.draw(canvas);
                canvas.restore();

                rect = new Rect(width - FIG_HOR_MARGIN,FIG_TOP_MARGIN, width, CARD_HEIGHT - FIG_BOT_MARGIN);
                canvas.save();
                canvas.clipRect(rect);
                img.draw(canvas);
                canvas.restore();

                rect = new Rect(0,CARD_HEIGHT - FIG_BOT_MARGIN, width, CARD_HEIGHT);
                canvas.save();
                canvas.clipRect(rect);
                img.draw(canvas);
                canvas.restore();
                //endregion -------------------------
                rect = new Rect(FIG_HOR_MARGIN, FIG_TOP_MARGIN, width - FIG_HOR_MARGIN, CARD_HEIGHT - FIG_BOT_MARGIN);
                // The figure bitmap is scaled into the inner rectangle left by the four bands.
                canvas.drawBitmap(main.figure[currImg.suit][currImg.card - 10],null, rect, null);
            } else
                currImg.getDrawable().draw(canvas);

        } else { // cards stacked with overlap
            // Uses the same gap formula as onLayout so that the painted strips match where the
            // children were placed.
            int v_gap;
            // Reset on every pass because the face-card branch leaves rect pointing at a different
            // object with other bounds.
            rect.top = 0; rect.left = 0; rect.right = width;
            v_gap = CARDS_OVERLAY;

            if (v_gap * (childCount - 1) + CARD_HEIGHT > getHeight())
                v_gap = (getHeight() - CARD_HEIGHT) / (childCount - 1);

            // Every card except the top one is drawn clipped to a strip v_gap tall, with the
            // canvas shifted so the card's drawable starts at the strip's top.
            for (int i = 0; i < childCount - 1; i++) {
                rect.bottom = rect.top + v_gap;
                canvas.save();
                canvas.clipRect(rect);
                canvas.translate(0,rect.top);

                // The first card has nothing under it, so only later strips get the white corner
                // triangles and black side lines over their top 20 pixels.
                if (i>0) {
                    cornersPaint.setColor(Color.WHITE);
                    canvas.drawPath(leftCorner, cornersPaint);
                    canvas.drawPath(rightCorner, cornersPaint);
                    cornersPaint.setColor(Color.BLACK);
                    canvas.drawLine(0,0, 0, 20, cornersPaint);
                    canvas.drawLine(rect.right-1,0, rect.right-1, 20, cornersPaint);
                }

                ((CardImg) getChildAt(i)).getDrawable().draw(canvas);
                canvas.restore();
                rect.top += v_gap;
            }

            // The top card gets a full card-height clip; this clip is not restored because nothing
            // is drawn after it.
            rect.bottom = rect.top + CARD_HEIGHT;
            canvas.clipRect(rect);
            canvas.translate(0,rect.top);

            // Corners are added only when the top card rests on another card.
            if (childCount > 1) {
                cornersPaint.setColor(Color.WHITE);
                canvas.drawPath(leftCorner, cornersPaint);
                canvas.drawPath(rightCorner, cornersPaint);
                cornersPaint.setColor(Color.BLACK);
                canvas.drawLine(0,0, 0, 20, cornersPaint);
                canvas.drawLine(rect.right-1,0, rect.right-1, 20, cornersPaint);
            }

            // The canvas is still translated to the top card's position, so the bands below use
            // card-relative coordinates.
            currImg = (CardImg)getChildAt(childCount - 1); // get top card

            if (currImg.card >= 10 && main.figure[currImg.suit][currImg.card - 10] != null) { // Adjust if Face card

                img = currImg.getDrawable();

                //region Stripes Drawing ----------------------
                rect = new Rect(0,0, width, FIG_TOP_MARGIN);
                canvas.save();
                canvas.clipRect(rect);
                img.draw(canvas);
                canvas.restore();

                rect = new Rect(0,FIG_TOP_MARGIN, FIG_HOR_MARGIN, CARD_HEIGHT - FIG_BOT_MARGIN);
                canvas.save();
                canvas.clipRect(rect);
                img.draw(canvas);
                canvas.restore();

                rect = new Rect(width - FIG_HOR_MARGIN,FIG_TOP_MARGIN, width, CARD_HEIGHT - FIG_BOT_MARGIN);
                canvas.save();
                canvas.clipRect(rect);
                img.draw(canvas);
                canvas.restore();

                rect = new Rect(0,CARD_HEIGHT - FIG_BOT_MARGIN, width, CARD_HEIGHT);
                canvas.save();
                canvas.clipRect(rect);
                img.draw(canvas);
                canvas.restore();
                //endregion -------------------------

                rect = new Rect(FIG_HOR_MARGIN, FIG_TOP_MARGIN, width - FIG_HOR_MARGIN, CARD_HEIGHT - FIG_BOT_MARGIN);
                canvas.drawBitmap(main.figure[currImg.suit][currImg.card - 10],null, rect, null);
            } else
                currImg.getDrawable().draw(canvas);
        }
    }
}

/*
 * Image view for one card that draws its drawable and, for card values of 10 and up that have a
 * figure bitmap, overlays that figure.
 */
package com.beldania.s40thieves;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.appcompat.widget.AppCompatImageView;

public class CardImg extends AppCompatImageView {

    Context context;
    public Bitmap figure;
    public int suit;
    public int card;

    public CardImg(Context context, int suit, int card, Bitmap figure) {
        super(context);
        this.context = context;
        this.suit = suit;
        this.card = card;
        this.figure = figure;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        getDrawable().draw(canvas);
        // The figure is scaled into the canvas, inset by the horizontal margin on both sides and
        // by the top and bottom margins.
        if (card >= 10 && figure != null)
            canvas.drawBitmap(figure,null, new Rect(MainActivity.FIG_HOR_MARGIN, MainActivity.FIG_TOP_MARGIN, canvas.getWidth() - MainActivity.FIG_HOR_MARGIN, canvas.getHeight() - MainActivity.FIG_BOT_MARGIN),null);
    }
}

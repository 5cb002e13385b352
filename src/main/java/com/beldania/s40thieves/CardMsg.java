/*
 * Holds a frame, a card image and a drawable together so the three can be passed as one value.
 */
package com.beldania.s40thieves;

import android.graphics.drawable.Drawable;

class CardMsg {
    MyFrameLayout frame;
    CardImg cardImg;
    Drawable drawable;

    public CardMsg(MyFrameLayout frame, CardImg cardImg, Drawable drawable) {
        this.frame = frame;
        this.cardImg = cardImg;
        this.drawable = drawable;
    }
}

/*
 * Draws a character bitmap with two black eye dots and moves the dots while a ValueAnimator runs.
 * The constructor scales the eye centres, travel and radius from a 143 by 232 reference to the
 * bitmap's real size. Each animation update shifts both eyes by the same offset and requests a
 * redraw. onDraw paints the image first and the eyes last, so the dots stay on top.
 */
package com.beldania.s40thieves;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatImageView;

public class ThiefFaceImg extends AppCompatImageView implements ValueAnimator.AnimatorUpdateListener {
    Context context;

    public Bitmap figure;
    Paint eyesPaint;
    int rightMidEyeX, rightMidEyeY, leftMidEyeX, leftMidEyeY, eyeTranslation, rightEyeX, rightEyeY, leftEyeX, leftEyeY;
    float eyeMovementScale, eyeRadius;

    public ThiefFaceImg(Context context, Bitmap figure) {
        super(context);
        this.context = context;
        this.figure = figure;
        setImageBitmap(figure);

        // Adding 0.5 before the int cast rounds to nearest. With a 286 by 464 bitmap, the right
        // eye centre is (100, 202).
        rightMidEyeX = (int)(figure.getWidth() * 50f / 143f + 0.5);
        rightMidEyeY = (int)(figure.getHeight() * 101f / 232f + 0.5);
        leftMidEyeX = (int)(figure.getWidth() * 73f / 143f + 0.5);
        leftMidEyeY = (int)(figure.getHeight() * 88f / 232f + 0.5);
        // For a 464-pixel-high bitmap, the travel scale is 8 and the radius is 5.
        eyeMovementScale = figure.getHeight() * 4f / 232f;
        eyeRadius = figure.getHeight() * 2.5f / 232f;
        // Logs the range ±round(scale × 0.5), which is the largest offset either half of the
        // animation reaches.
        System.out.println("Eye X displacement: " + (-Math.round(eyeMovementScale * (1f - 0.5f))) + " to " + Math.round(eyeMovementScale * (1f - 0.5f)));
        System.out.println("Eye Y displacement: " + Math.round(eyeMovementScale * (1f - 0.5f)) + " to " + (-Math.round(eyeMovementScale * (1f - 0.5f))));
        System.out.println("Eye radius: " + eyeRadius);
        eyesPaint = new Paint();
        eyesPaint.setStyle(Paint.Style.FILL);
        eyesPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getDrawable().draw(canvas);
        canvas.drawBitmap(figure, 0, 0, null);
        canvas.drawCircle(rightEyeX, rightEyeY, eyeRadius, eyesPaint);
        canvas.drawCircle(leftEyeX, leftEyeY, eyeRadius, eyesPaint);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float animationFraction = valueAnimator.getAnimatedFraction();
        // In the first half, the eyes move left and down by up to half the scale. At 0.5 the
        // offset restarts at zero and grows right and up. With scale 8, fraction 0.25 gives left 2
        // and down 2, and fraction 1 gives right 4 and up 4.
        if (animationFraction < 0.5f) {
            eyeTranslation = Math.round(animationFraction * eyeMovementScale);
            rightEyeX = rightMidEyeX - eyeTranslation;
            rightEyeY = rightMidEyeY + eyeTranslation;
            leftEyeX = leftMidEyeX - eyeTranslation;
            leftEyeY = leftMidEyeY + eyeTranslation;
        }
        else {
            eyeTranslation = Math.round((animationFraction - 0.5f) * eyeMovementScale);
            rightEyeX = rightMidEyeX + eyeTranslation;
            rightEyeY = rightMidEyeY - eyeTranslation;
            leftEyeX = leftMidEyeX + eyeTranslation;
            leftEyeY = leftMidEyeY - eyeTranslation;
        }
        invalidate();
    }

    /**
     * No invalidate here, so the centred eyes show on the next redraw; before this or an update
     * runs, the eye coordinates are 0.
     */
    void resetEyePosition() {
        rightEyeX = rightMidEyeX;
        rightEyeY = rightMidEyeY;
        leftEyeX = leftMidEyeX;
        leftEyeY = leftMidEyeY;
    }
}

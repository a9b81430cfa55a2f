/*
 * Extends the app's text view with two separate animations: one changes the layout width frame by
 * frame, and the other grows a stroked circle out from the view's centre while progress mode is
 * on. The width path goes from shrink or expand into animateWidth, which keeps only one width
 * animator at a time. The ripple path starts in setProgressState, which animates the circle's
 * radius. onDraw then reads that radius and the progressActive flag to paint the circle over the
 * text. Both constructors shown set up the circle paint before any drawing happens.
 */
package com.melnerel.android.rbt.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import unnamed.RippleCircle;

public class ShrinkableTextView extends OfficinaTextView {

    /**
     * Length in milliseconds of one ripple cycle; the progress animator repeats it without end.
     */
    public static final int SINGLE_RIPPLE_DURATION = 2000;
    /**
     * Measured width recorded when the latest shrink or expand began.
     */
    private int startWidth = 0;
    /**
     * Current width animator; a new width animation replaces it, and it stays non-null after it
     * ends.
     */
    ValueAnimator widthAnimator;
    private ObjectAnimator progressAnimator;

    private final Paint circlePaint = new Paint();
    /**
     * Holds the ripple's current radius, which every draw reads and progressAnimator changes.
     */
    private RippleCircle circle = new RippleCircle(this);

    /**
     * Notified when a width animation ends.
     */
    public interface ITransformAnimationListener {
        void onAnimationEnd();
    }

    /**
     * Gates circle drawing in onDraw; setProgressState sets it and cancelProgressState clears it.
     */
    private boolean progressActive = false;

    /**
     * The one-argument constructor passes null attrs to the two-argument one, which passes style 0
     * to the three-argument one, so all three share the same circle setup.
     */
    public ShrinkableTextView(Context context) { this(context, null);}
    public ShrinkableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShrinkableTextView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        // Default ripple look: a 1-pixel black stroke starting at radius 0.
        initAnimatedCircleProperties(1, Color.BLACK);

    }

    @SuppressLint("NewApi")
    public ShrinkableTextView(Context context, AttributeSet attrs, int defaultStyle, int defaultStyleRes) {
        super(context, attrs, defaultStyle, defaultStyleRes);
        initAnimatedCircleProperties(1, Color.BLACK);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.restore();
        if (progressActive) {
            int width = getMeasuredWidth();
            // The zero-width check also keeps the alpha division below from dividing by zero.
            if (width > 0) {
                int diameter = width;
                int radiusSubstraction = 2 * circle.getCurrentRadius();
                int maxAlpha = 255;
                // Fades the ring as it grows: alpha falls linearly from 255 at radius 0 to 0 when
                // the diameter equals the width; with width 200 and radius 50, (200 - 100) * 255 /
                // 200 = 127.
                int alpha = (diameter - radiusSubstraction) * maxAlpha / diameter;
                circlePaint.setAlpha(alpha);
                // The circle is centred in the view and drawn after super.onDraw, so it lies over
                // the text.
                canvas.drawCircle(width / 2, getMeasuredHeight() / 2, circle.getCurrentRadius(), circlePaint);
            }
        }
    }

    /**
     * Animates the layout width in pixels from 'from' to 'to'; when the two are equal nothing
     * starts and the callback is never called, and a duration of zero or less becomes 1000 ms.
     */
    private void animateWidth(int animDuration, int from, int to, @Nullable
            final ITransformAnimationListener callback) {
        if (from != to) {
            if (animDuration <= 0) {
                animDuration = 1000;
            }
            if (widthAnimator != null) {
                // Listeners come off before cancel because cancelling also fires onAnimationEnd,
                // which would otherwise run the earlier caller's callback.
                widthAnimator.removeAllListeners();
                widthAnimator.cancel();
            }
            widthAnimator = ValueAnimator.ofInt(from, to);
            widthAnimator.setDuration(animDuration);
            widthAnimator.addUpdateListener(
                     new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (Integer) widthAnimator.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = getLayoutParams();
                            // Each frame writes the value into the layout params and sets them
                            // again so the next layout pass uses the new width; the view must
                            // already have layout params.
                            layoutParams.width = val;
                            setLayoutParams(layoutParams);
                        }
                    }
            );
            widthAnimator.addListener(
                    new Animator.AnimatorListener(){

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Runs only after a normal finish of this animator; a replaced
                            // animator never gets here because its listeners were removed.
                            if (callback != null) {
                                callback.onAnimationEnd();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }
            );
            widthAnimator.start();
        }
    }

    /**
     * Resets the radius to 0, draws only the outline, and restores full alpha; onDraw then
     * overrides the alpha on each frame.
     */
    public void initAnimatedCircleProperties(int strokeWidth, int color) {
        final int startRadius = 0;
        circle.setCurrentRadius(startRadius);
        circlePaint.setColor(color);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAlpha(255);

    }

    /**
     * Shrink and expand both start from the current measured width, so whether the view narrows or
     * widens depends only on desiredSize.
     */
    public void shrink(int animDuration, int desiredSize, @Nullable ITransformAnimationListener callback) {
        startWidth = getMeasuredWidth();
        animateWidth(animDuration, startWidth, desiredSize, callback);
    }
    public void expand(int animDuration, int desiredSize, @Nullable ITransformAnimationListener callback) {
        startWidth = getMeasuredWidth();
        animateWidth(animDuration, startWidth, desiredSize, callback);
    }

    public void setProgressState() {
        // Cancelling first ensures at most one ripple animator runs.
        cancelProgressState();
        progressActive = true;

        // The ObjectAnimator sets the "radius" property through the circle's setRadius setter,
        // from 0 up to half of the width measured at this moment, so the ring's final size is
        // fixed here.
        progressAnimator = ObjectAnimator.ofInt(circle, "radius", 0, getMeasuredWidth() / 2);
        progressAnimator.setDuration(SINGLE_RIPPLE_DURATION);
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.start();
    }

    public void cancelProgressState() {
        // With the flag cleared, onDraw stops drawing the ring; dropping the animator lets a later
        // setProgressState start fresh.
        progressActive = false;
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

}

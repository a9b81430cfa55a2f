/*
 * Slides a TextView left and back in a repeating pulse with a fresh random distance each cycle,
 * chaining cycles from the end callback until stopPulsing is called; activeCount stops overlapping
 * starts, and stopRequested decides whether the chain continues.
 */
package com.melnerel.android.rbt.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class PulsingTextAnimator {

    final TextView textView;
    private ObjectAnimator animator;
    private final Random random = new Random();
    /**
     * Rises in startPulsing and falls when a cycle ends; isPulsing is true while it is above zero.
     */
    final AtomicInteger activeCount = new AtomicInteger(0);
    boolean stopRequested = false;

    public PulsingTextAnimator(final TextView textView) {
        this.textView = textView;
    }

    public synchronized void startPulsing(final int duration) {
        if (!isPulsing()) {
            activeCount.incrementAndGet();
            stopRequested = false;
            final float offsetFactor = textView.getHeight() * 1.5f;
            // nextInt(10) values 0 to 2 give no movement this cycle; the other seven give half of
            // offsetFactor plus a half-normal extra, so a 40 px view (offsetFactor 60) moves at
            // least 30 px.
            final float maxOffset = ((random.nextInt(10) >= 3 ?  0 : 1) == 0) ? ((float)(Math.abs(random.nextGaussian()) * offsetFactor / 2) + offsetFactor / 2) : 0;

            animator = ObjectAnimator.ofFloat(textView, "translationX", 0, -maxOffset);
            // Out and back each take half the duration, so a cycle lasts about the full duration;
            // 1001 gives 500 per leg.
            animator.setDuration(duration / 2);
            animator.setEvaluator(new FloatEvaluator());
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setRepeatCount(1);
            animator.setRepeatMode(ObjectAnimator.REVERSE);
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    textView.setTranslationX(0);
                    activeCount.decrementAndGet();
                    // Android calls onAnimationEnd after a cancel as well, so a stop arrives here
                    // with the flag set, ends the chain and clears the flag for a later start.
                    if (!stopRequested) {
                        startPulsing(duration);
                    } else {
                        stopRequested = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    textView.setTranslationX(0);
                }
            });
            animator.start();
        }
    }

    public void stopPulsing() {
        if (animator != null) {
            stopRequested = true;
            animator.cancel();
            textView.clearAnimation();
        }
    }

    public boolean isPulsing() {
        return activeCount.get() > 0;
    }
}

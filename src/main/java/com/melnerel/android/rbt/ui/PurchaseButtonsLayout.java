/*
 * Drives a purchase control through three modes: one wide button, a shrunken progress indicator,
 * and two circular buttons side by side. A click in single mode shrinks both buttons; when the
 * shrink ends, the primary shows progress and the mode becomes in-progress. setLoadingFinished
 * then grows both buttons into circles and slides them apart, while setLoadingCancelled restores
 * the original wide, centred button. Both methods act only in the in-progress mode, and the width
 * saved before shrinking is what the cancel path expands back to.
 */
package com.melnerel.android.rbt.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melnerel.android.rbt.R;

import unnamed.ButtonMode;

public class PurchaseButtonsLayout extends LinearLayout {

    public static final int BUTTON_TRANSFORM_ANIMATION_DURATION = 400;

    /**
     * Both views are cast to RelativeLayout.LayoutParams later, so the inflated layout must place
     * them in a RelativeLayout.
     */
    ShrinkableTextView primaryButton, secondaryButton;
    ButtonMode mode = ButtonMode.MODE_SINGLE_BUTTON;
    View.OnClickListener rightButtonListener;
    /**
     * Saved just before any shrink so that setLoadingCancelled can expand the primary button back
     * to this width.
     */
    public int initialButtonStartWidth = 0;

    private View.OnClickListener initialButtonListener, leftButtonListener;

    public PurchaseButtonsLayout(Context context) {
        this(context, null);
    }

    public PurchaseButtonsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PurchaseButtonsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.purchase_buttons_layout, this, true);

        primaryButton = (ShrinkableTextView) findViewById(R.id.primary_button);
        secondaryButton = (ShrinkableTextView) findViewById(R.id.secondary_button);

        if (primaryButton != null) {
            primaryButton.initAnimatedCircleProperties(
                    10,
                    ContextCompat.getColor(getContext(), R.color.btnStoke)      // color
            );
        }

        // The secondary button starts hidden; only setLoadingFinished shows it again.
        secondaryButton.setVisibility(View.INVISIBLE);
        primaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                onButtonClicked(v);
            }
        });
        secondaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                if (rightButtonListener != null) {
                    rightButtonListener.onClick(v);
                }
            }
        });
    }

    final void onButtonClicked(@NonNull final View view) {
        // Modes with no case here, such as in-progress, ignore primary clicks; the button is also
        // disabled by then.
        switch (mode) {
            case MODE_SINGLE_BUTTON:
                final ShrinkableTextView.ITransformAnimationListener listener = new ShrinkableTextView.ITransformAnimationListener() {

                    @Override
                    public void onAnimationEnd() {
                        primaryButton.setProgressState();
                        mode = ButtonMode.MODE_IN_PROGRESS;
                    }
                };

                // Disabling at once keeps a second tap from starting another shrink during the 400
                // ms animation.
                primaryButton.setEnabled(false);
                primaryButton.setText("");
                initialButtonStartWidth = view.getMeasuredWidth();
                primaryButton.shrink(BUTTON_TRANSFORM_ANIMATION_DURATION, view.getHeight(), listener);
                secondaryButton.shrink(BUTTON_TRANSFORM_ANIMATION_DURATION, view.getHeight(), listener);
                if (initialButtonListener != null) {
                    initialButtonListener.onClick(view);
                }
                break;
            case MODE_TWO_BUTTONS:
                if (leftButtonListener != null) {
                    leftButtonListener.onClick(view);
                }
                break;
        }
    }

    /**
     * Grows the button to a circle of item_dimen_extra_large and slides it from its current left
     * edge to a fixed margin by animating leftMargin.
     */
    private void animateButton(final @NonNull ShrinkableTextView view, final boolean rightToLeft, final ShrinkableTextView.ITransformAnimationListener listener) {
        final int diameter = getResources().getDimensionPixelSize(R.dimen.item_dimen_extra_large);
        view.expand(BUTTON_TRANSFORM_ANIMATION_DURATION, diameter, listener);

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        final int start = view.getLeft();
        // With a diameter of 96 px and small_offset of 8 px, a button with rightToLeft true ends
        // at a 112 px left margin, one circle plus two gaps, and the other ends at 0.
        final int end = rightToLeft ?
                diameter + (2 * getResources().getDimensionPixelSize(R.dimen.small_offset))
                : 0;
        params.leftMargin = start;
        // Setting the rule to 0 removes centring, so the left margin alone places the button;
        // starting it at getLeft() keeps the view from jumping.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        view.setLayoutParams(params);

        final ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(BUTTON_TRANSFORM_ANIMATION_DURATION);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator updatedAnimator) {
                final int margin = (Integer) animator.getAnimatedValue();
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.leftMargin = margin;
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * Jumps straight to the progress state: both buttons are hidden, shrunk in a 1 ms animation,
     * and shown again only once that shrink ends.
     */
    public void showLoadingState() {
        primaryButton.setVisibility(INVISIBLE);
        secondaryButton.setVisibility(INVISIBLE);

        primaryButton.setEnabled(false);
        primaryButton.setText("");

        final ShrinkableTextView.ITransformAnimationListener listener = new ShrinkableTextView.ITransformAnimationListener() {

            @Override
            public void onAnimationEnd() {
                primaryButton.setVisibility(VISIBLE);
                secondaryButton.setVisibility(VISIBLE);
                mode = ButtonMode.MODE_IN_PROGRESS;
                primaryButton.setProgressState();
            }
        };

        initialButtonStartWidth = primaryButton.getMeasuredWidth();
        primaryButton.shrink(1, primaryButton.getHeight(), listener);
        secondaryButton.shrink(1, primaryButton.getHeight(), listener);
    }

    public void setLoadingFinished() {
        // Calls outside the in-progress mode do nothing.
        if (mode == ButtonMode.MODE_IN_PROGRESS) {
            final ShrinkableTextView.ITransformAnimationListener listener = new ShrinkableTextView.ITransformAnimationListener() {

                @Override
                public void onAnimationEnd() {
                    primaryButton.setEnabled(true);
                }
            };

            primaryButton.cancelProgressState();
            secondaryButton.setVisibility(View.VISIBLE);

            // Both calls share a listener whose only job is to enable the primary button when the
            // expansion ends.
            animateButton(secondaryButton, true, listener);
            animateButton(primaryButton, false, listener);

            mode = ButtonMode.MODE_TWO_BUTTONS;
            primaryButton.setText(R.string.buy_album);
        }
    }

    public void setLoadingCancelled() {
        if (mode == ButtonMode.MODE_IN_PROGRESS) {
            final ShrinkableTextView.ITransformAnimationListener listener = new ShrinkableTextView.ITransformAnimationListener() {

                @Override
                public void onAnimationEnd() {
                    primaryButton.setEnabled(true);
                }
            };

            primaryButton.cancelProgressState();
            secondaryButton.setVisibility(View.INVISIBLE);
            primaryButton.expand(BUTTON_TRANSFORM_ANIMATION_DURATION, initialButtonStartWidth, listener);

            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) primaryButton.getLayoutParams();
            // Putting centring back undoes the explicit left margin set by animateButton, so the
            // restored button sits in the middle.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            primaryButton.setLayoutParams(params);
            mode = ButtonMode.MODE_SINGLE_BUTTON;
            primaryButton.setText(R.string.try_it);
        }
    }

    public void setOnInitialButtonListener(View.OnClickListener listener) {
        this.initialButtonListener = listener;
    }

    public void setOnLeftButtonListener(View.OnClickListener listener) {
        this.leftButtonListener = listener;
    }

    public void setOnRightButtonListener(View.OnClickListener listener) {
        this.rightButtonListener = listener;
    }
}

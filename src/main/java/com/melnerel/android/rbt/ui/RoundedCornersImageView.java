/*
 * Draws its bitmap content scaled to cover the padded view area, centred, and clipped to a rounded
 * rectangle using the radius attribute. Other drawables use the default ImageView drawing, and an
 * empty or zero-sized drawable draws nothing.
 */
package com.melnerel.android.rbt.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnerel.android.rbt.util.Log;

public class RoundedCornersImageView extends ImageView {

    private static final String TAG = "RoundedCornersImageView";

    private static final int[] RADIUS_ATTRS = {android.R.attr.radius};

    /**
     * Read once from android:radius in pixels; it is 0 if the attribute is not set, which gives
     * square corners.
     */
    private int cornerRadius;

    /**
     * Get a new instance of the image view.
     *
     * @param context The context.
     */
    public RoundedCornersImageView(Context context) {
        this(context, null);
    }

    public RoundedCornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, RADIUS_ATTRS);
        cornerRadius = array.getDimensionPixelSize(0, 0);
        array.recycle();
    }


    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        final Drawable drawable = getDrawable();
        // A zero intrinsic size returns without calling super, so nothing at all is drawn.
        if (drawable == null || drawable.getIntrinsicHeight() == 0 || drawable.getIntrinsicWidth() == 0) {
            return;
        }

        if (!(drawable instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }
        final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        final Bitmap croppedAndRounded = createRoundedBitmap(cornerRadius, bitmap);
        // A scaled copy and a rounded copy are both built on each onDraw, and the result is drawn
        // at the canvas origin.
        canvas.drawBitmap(croppedAndRounded, 0, 0, null);
    }

    private Bitmap createRoundedBitmap(int cornerRadius, final Bitmap source) {
        final int imageWidth = source.getWidth();
        final int imageHeight = source.getHeight();

        Log.d(TAG, "createCroppedBitmap: getWidth = " + getWidth() + " getHeight = " + getHeight());

        float scale = 0.0f;
        float xTranslate = 0.0f;
        float yTranslate = 0.0f;

        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // Comparing cross products compares aspect ratios without division: an image wider than
        // the view is scaled to the view height and shifted left by half the overflow, so a
        // 200x100 image in a 100x100 area gets scale 1 and xTranslate -50.
        if (imageWidth * viewHeight >= viewWidth * imageHeight) {
            scale = viewHeight / (float) imageHeight;
            xTranslate = (viewWidth - (scale * imageWidth)) * 0.5f;
        } else {
            scale = viewWidth / (float) imageWidth;
            yTranslate = (viewHeight - (scale * imageHeight)) * 0.5f;
        }

        final int width = (int) (imageWidth * scale);
        final int height = (int) (imageHeight * scale);
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, width, height, false);

        // The output has the scaled image's size and not the view's, so with the example above it
        // is 200x100 and anything past the 100x100 rounded rectangle stays transparent.
        final Bitmap output = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final RectF r = new RectF(0, 0, viewWidth, viewHeight);
        final Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        p.setFilterBitmap(true);
        canvas.drawRoundRect(r, cornerRadius, cornerRadius, p);
        // SRC_IN keeps the bitmap's pixels only where the white rounded rectangle was painted,
        // which gives both the crop and the rounded corners.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaledBitmap, (int) (xTranslate + 0.5f), (int) (yTranslate + 0.5f), p);
        return output;
    }

}

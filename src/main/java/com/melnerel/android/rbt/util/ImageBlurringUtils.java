/*
 * Blurs bitmaps with the RenderScript blur intrinsic and puts the results on views, keeping the
 * last few blurred bitmaps in a cache keyed by the caller's key and the radius. The synchronous
 * path runs through blurBitmapRadius, reached from blurBitmap, blurWithRadius or setBlurredImage;
 * setBlurredImage first loads the image from a URL. The asynchronous path gives a bitmap to a
 * single ImageBlurWorker tracked in blurWorker, whose callback sets the result as an image or a
 * background. One RenderScript context, created from the application context, serves every call on
 * the shared instance.
 */
package com.melnerel.android.rbt.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melnerel.android.rbt.App;

import unnamed.ImageBlurWorker;

public class ImageBlurringUtils {
    private static ImageBlurringUtils instance;

    /**
     * Largest radius the blur intrinsic accepts; larger values are rejected before any work is
     * done.
     */
    public static final float BLUR_RADIUS_MAX = 25.0f;
    public static final int DEFAULT_BLUR_RADIUS = 16;
    private static final int CACHED_BITMAPS_MAX = 4;
    /**
     * Because sizeOf is not overridden, LruCache counts entries here, so it holds at most four
     * bitmaps and drops the least recently used.
     */
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<>(CACHED_BITMAPS_MAX);


    /**
     * Blurs a bitmap with the given radius on the given instance.
     */
    public static Bitmap blurWithRadius(ImageBlurringUtils utils, Context context, Bitmap bitmap, float radius, String cacheKey) {
        return utils.blurBitmapRadius(context, bitmap, radius, cacheKey);
    }

    /**
     * Returns the instance only if it already exists, possibly null; it never creates one.
     */
    static public ImageBlurringUtils peekInstance() { return instance; }

    private final RenderScript renderScript;

    private ImageBlurringUtils(Context context) {
        renderScript = RenderScript.create(context);
    }

    public static ImageBlurringUtils getInstance() {
        if (instance == null) {
            instance = new ImageBlurringUtils(App.getAppContext());
        }
        return instance;
    }

    /**
     * Uses DEFAULT_BLUR_RADIUS, 16.
     */
    @Nullable
    final Bitmap blurBitmap(Context context, Bitmap bitmap,@Nullable String cacheKey) {
        return blurBitmapRadius(context, bitmap, DEFAULT_BLUR_RADIUS, cacheKey);
    }

    @Nullable
    private Bitmap blurBitmapRadius(Context context, Bitmap bitmap, float radius, @Nullable String cacheKey) {
        Bitmap outImg = null;
        try {
            if (context != null && bitmap != null) {
                // A radius outside 0.1 to 25 returns null before reaching the intrinsic.
                if (!(radius >= 0.1f && radius <= BLUR_RADIUS_MAX)) {
                    return null;
                }
                // The key joins the caller's key with the radius to five decimals, so "img" at
                // radius 16 gives "img16.00000" in a locale that uses a dot; with no caller key,
                // nothing is looked up or cached.
                String key = (cacheKey == null ? null : (cacheKey + String.format("%.5f", radius)));
                // A cache hit returns the same Bitmap object, so callers share it.
                outImg = (key == null ? null : bitmapCache.get(key));
                if (outImg == null) {
                    Allocation tmpIn = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());

                    // U8_4 means four 8-bit channels per pixel.
                    ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                    theIntrinsic.setRadius(radius);
                    theIntrinsic.setInput(tmpIn);
                    theIntrinsic.forEach(tmpOut);

                    // The output is a mutable copy of the source with the same config, whose
                    // pixels are then overwritten with the blurred data, leaving the source
                    // unchanged.
                    outImg = bitmap.copy(bitmap.getConfig(), true);
                    tmpOut.copyTo(outImg);
                    // The allocations and the script are freed after each blur.
                    tmpIn.destroy();
                    tmpOut.destroy();
                    theIntrinsic.destroy();

                    if (key != null) {
                        bitmapCache.put(key, outImg);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ImageBlurringUtils", "Failed to blur image for bitmapId = " + cacheKey);
            // Any failure produces null; the message goes through the package Log.
            outImg = null;
        }
        return outImg;
    }

    public void clearCache() {
        bitmapCache.evictAll();
    }

    /**
     * Loads the decoded URL with Universal Image Loader, then blurs it at the default radius using
     * the URL as cache key; if blurring returns null, the view is left unchanged.
     */
    public void setBlurredImage(@NonNull final Activity activity, @NonNull final ImageView view, @NonNull String encodedUrl) {
        String imgUrl = Uri.decode(encodedUrl);
        ImageLoader.getInstance().loadImage(imgUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUrl, View loadedView, Bitmap loadedImage) {
                Bitmap blurredImg = ImageBlurringUtils.getInstance().blurBitmap(activity, loadedImage, imageUrl);
                if (blurredImg != null) {
                    BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), blurredImg);
                    view.setImageDrawable(drawable);
                }
            }
        });
    }
    /**
     * The one worker in flight; while it is non-null, new async requests are ignored.
     */
    ImageBlurWorker blurWorker;

    public void setBlurredImageAsync(@NonNull final Activity activity, @NonNull final View view, @NonNull final Bitmap source, final float radius) {
        setBlurredImageAsync(activity, view, source, radius, null);
    }

    public void setBlurredImageAsync(@NonNull final Activity activity, @NonNull final View view, @NonNull final Bitmap source, final float radius, String cacheKey) {
        // Requests with a radius outside (0, 25], or made while a worker is running, are dropped
        // without notice.
        if (radius > 0 && radius <= BLUR_RADIUS_MAX && blurWorker == null) {
            blurWorker = new ImageBlurWorker(null) {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    try {
                        Log.v("ImageBlurringUtils", "ImageBlurWorker.setImage");
                        if (view instanceof ImageView) {
                            ImageView imageView = (ImageView) view;
                            imageView.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
                        } else {
                            CompatibilityUtils.setViewBackground(view, new BitmapDrawable(activity.getResources(), bitmap));
                        }
                        // Cleared only after the image is set, so the next request can then start.
                        blurWorker = null;
                    } catch (Exception e) {
                        Log.e("ImageBlurringUtils", "setBlurredImageAsync: Failed to blur image", e);
                    }
                }
            };
            blurWorker.prepare(activity, source, radius, cacheKey).execute();
        }
    }

    public boolean hasRunningBlurringAsyncProcess() {
        return (blurWorker != null);
    }

    public void cancelBlurringAsyncProcess() {
        if (hasRunningBlurringAsyncProcess()) {
            // Cancels with interruption allowed, then drops the worker so new requests are
            // accepted.
            blurWorker.cancel(true);
            blurWorker = null;
        }
    }

}

package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.melnerel.android.rbt.util.ImageBlurringUtils;

/**
 * Blurs a bitmap off the main thread and hands the result to onBitmapReady on the main thread.
 */
public abstract class ImageBlurWorker extends AsyncTask<Void, Void, Bitmap> {

    private final ImageBlurringUtils utils;
    private Activity activity;
    private Bitmap source;
    private float radius;
    private String cacheKey;

    /** @param utils the blurring instance to use; null for the current one */
    public ImageBlurWorker(ImageBlurringUtils utils) {
        this.utils = utils;
    }

    public abstract void onBitmapReady(Bitmap bitmap);

    /**
     * Must be called before execute(), since doInBackground reads these fields.
     */
    public ImageBlurWorker prepare(Activity activity, Bitmap source, float radius, String cacheKey) {
        this.activity = activity;
        this.source = source;
        this.radius = radius;
        this.cacheKey = cacheKey;
        return this;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Resolved when the task runs, so a null utils picks the instance current at that moment.
        final ImageBlurringUtils blurUtils = (utils != null ? utils : ImageBlurringUtils.peekInstance());
        return ImageBlurringUtils.blurWithRadius(blurUtils, activity, source, radius, cacheKey);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // When blurring gives null, the unblurred source is handed over instead.
        onBitmapReady(bitmap != null ? bitmap : source);
    }
}

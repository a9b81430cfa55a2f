/*
 * Adapts a callback for DigitsApiClient results onto a callback of another type by passing
 * failures on to the wrapped delegate, while subclasses supply success handling.
 */
package unnamed;

import com.digits.sdk.android.DigitsApiClient;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;

public abstract class DelegatingCallback<T> extends Callback<DigitsApiClient> {

    public final Callback<T> delegate;

    public DelegatingCallback(Callback<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void failure(final TwitterException exception) {

        // A null delegate makes failure a silent no-op.
        if (delegate != null) {
            delegate.failure(exception);
        }

    }
}

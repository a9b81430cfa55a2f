/*
 * Holds one melody row's play button, title, artist and free-label views.
 */
package unnamed;

import android.widget.TextView;

import com.melnerel.android.rbt.ui.PlayProgressButton;

public class ItemViewHolder {
    public PlayProgressButton playButton;
    public TextView titleView;
    public TextView artistView;
    public TextView freeLabel;
}

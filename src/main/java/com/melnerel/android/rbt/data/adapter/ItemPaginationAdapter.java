/*
 * Shows a paginated list of melody items that can seed itself from a per-category memory cache and
 * can insert a banner row. For a category, loadNextPage serves cached items first and only uses
 * the network when the cache is missing or empty. Every notifyDataSetChanged then writes the items
 * beyond the cached count back into the cache. When the banner is enabled and available, list
 * position 10 shows it, getCount adds one row, and later positions shift down by one to reach the
 * underlying items.
 */
package com.melnerel.android.rbt.data.adapter;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.BannerItemHelper;
import com.melnerel.android.rbt.data.MemoryCacheManager;
import com.melnerel.android.rbt.data.model.Category;
import com.melnerel.android.rbt.data.model.Item;
import com.melnerel.android.rbt.ui.PlayProgressButton;
import com.melnerel.android.rbt.util.Log;

import java.util.ArrayList;
import java.util.List;

import unnamed.ItemViewHolder;

public class ItemPaginationAdapter extends AbstractPaginationAdapter<Item> {
    private FragmentActivity activity;
    /**
     * Keyed by category id; a true value hides the artist line and lets the title use two lines.
     */
    private final SparseBooleanArray categoryFlags;
    private Category category = null;
    private boolean bannerEnabled = false;

    /**
     * Without a category, the adapter neither reads nor writes the memory cache.
     */
    public ItemPaginationAdapter(FragmentActivity activity, PaginationRequest baseUrl, int itemsPerPage, SparseBooleanArray showArtistNameFlags, boolean bannerEnabled) {
        super(activity, R.layout.item, baseUrl, itemsPerPage);
        this.activity = activity;
        this.categoryFlags = showArtistNameFlags;
        this.bannerEnabled = bannerEnabled;
    }

    public ItemPaginationAdapter(FragmentActivity activity, Category category, PaginationRequest baseUrl, SparseBooleanArray showArtistNameFlags,  boolean bannerEnabled) {
        this(activity, baseUrl, DEFAULT_ITEMS_PER_PAGE, showArtistNameFlags, bannerEnabled);
        this.category = category;
    }

    /**
     * The cache is used only before anything has loaded, when currLastIndex is 0. For example, 25
     * cached items are added, the window is set to 0..25, and the next network page starts at
     * offset 25. Fewer than DEFAULT_ITEMS_PER_PAGE cached items stop further paging. An empty
     * cached list falls through to a normal network load.
     */
    @Override
    public void loadNextPage() {
        if(category != null){
            ArrayList<Item> items = MemoryCacheManager.instance().getMelodies(category);
            if(items != null) {
                if(currLastIndex == 0) {
                    addAll(items);
                    boolean hasCachedItems = items.size() > 0;
                    currIndex = 0;
                    currLastIndex =  currIndex + items.size();
                    if(items.size() < DEFAULT_ITEMS_PER_PAGE) {
                        hasNextPage = false;
                    }
                    if(hasCachedItems) {
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
        super.loadNextPage();
    }

    /**
     * Always inflates a fresh view and ignores convertView, so a banner row never reuses an item
     * row.
     */
    private View createBannerView(int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.banner, parent, false);
        TextView textView = (TextView) convertView.findViewById(R.id.title);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.banner);
        String bannerText = "не загруженно!";
        // The placeholder text stays until banner info has been received; the image is requested
        // only when a URL exists.
        if(BannerItemHelper.wasInfoReceived) {
            bannerText = BannerItemHelper.getText();
            if(BannerItemHelper.getImageUrl() != null) {
                Log.d("!!!", "try load " + BannerItemHelper.getImageUrl());
                ImageLoader.getInstance().displayImage(BannerItemHelper.getImageUrl(), imageView);
            }
        }
        textView.setText(bannerText);
        return convertView;
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // the banner, when shown, takes list position 10
        if(bannerEnabled && BannerItemHelper.isAvailable() && position == 10) {
            convertView = createBannerView(position, convertView, parent);
        } else {
            // Positions after the banner map back one step, so list position 11 reads item 10.
            if(bannerEnabled) {
                position = getMusicItemPosition(position);
            }
            ItemViewHolder holder;
            // A view without a tag is a banner view, so a fresh item view is inflated instead of
            // reusing it.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
                holder = new ItemViewHolder();
                holder.playButton = (PlayProgressButton) convertView.findViewById(R.id.play_button);
                Log.d("ItemPaginationAdapter", "playProgressButton = " + holder.playButton);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.artistView = (TextView) convertView.findViewById(R.id.artist);
                holder.freeLabel = (TextView) convertView.findViewById(R.id.free_text);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            Log.d("ItemPaginationAdapter", "getCustomView: object = " + getItem(position).toString());
            final Item item = getItem(position);
            Log.d("ItemPaginationAdapter", "getCustomView: item = " + item.title);
            holder.playButton.setMusicUrl(item.musicUrl);
            holder.playButton.setFragmentManager(activity.getSupportFragmentManager());
            // A new listener is set on every bind so the closure refers to this row's item, not
            // the item a recycled view showed before. The click is passed on only when the button
            // reports not pushed, with playing false.
            holder.playButton.setButtonClickListener(new PlayProgressButton.IPlayProgressButtonClickListener() {
                @Override
                public void onButtonClicked(PlayProgressButton button, boolean buttonPushed) {
                    if (!buttonPushed) {
                        if(melodyPlayClickListener != null) {
                            melodyPlayClickListener.onMelodyPlayButtonClicked(item, false);
                        }
                    }
                }
            });
            holder.titleView.setText(item.title);
            boolean hideArtist = false;
            // Items without a category id, or an adapter without flags, always show the artist.
            if (categoryFlags != null && item.categoryId != null){
                hideArtist = categoryFlags.get(item.categoryId);
            }

            holder.artistView.setVisibility(hideArtist ? View.GONE : View.VISIBLE);
            holder.titleView.setMaxLines(hideArtist ? 2 : 1);
            if (!hideArtist) {
                holder.artistView.setText(item.getArtistName());
            }
            // INVISIBLE rather than GONE keeps the label's space in the row layout.
            holder.freeLabel.setVisibility(item.isFree() ? View.VISIBLE : View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    protected TypeToken<List<Item>> getTypeToken() {
        return new TypeToken<List<Item>>() {
        };
    }

    /**
     * After every change, items past the cached count are appended to the category cache. With 10
     * cached and 25 loaded, items 10 to 24 are added. super.getCount counts only real items,
     * without the banner row.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if(category == null){
            return;
        }
        ArrayList<Item> items = MemoryCacheManager.instance().getMelodies(category);
        int start = items == null ? 0 : items.size();
        ArrayList<Item> uncachedItems = new ArrayList<>();
        for(int i = start; i < super.getCount(); i++) {
            uncachedItems.add(getItem(i));
        }
        MemoryCacheManager.instance().addMelodies(category, uncachedItems);
    }
    
    /**
     * Set through setMelodyPlayButtonClickListener and read inside the play-button callbacks.
     */
    IMelodyPlayClickListener melodyPlayClickListener;

    public void setMelodyPlayButtonClickListener(IMelodyPlayClickListener listener) {
        this.melodyPlayClickListener = listener;
    }

    public interface IMelodyPlayClickListener {
        void onMelodyPlayButtonClicked(@NonNull Item item, boolean playing);
    }

    /**
     * The banner row is added only when there are more than 10 real items, so 11 items give 12
     * rows and 10 items give 10.
     */
    @Override
    public int getCount() {
        return super.getCount() + (bannerEnabled && BannerItemHelper.isAvailable() && super.getCount() > 10 ? 1 : 0);
    }

    /**
     * Reverses the banner insertion: positions from 10 on drop by one, and earlier positions pass
     * through unchanged.
     */
    public int getMusicItemPosition(int position) {
        return bannerEnabled && BannerItemHelper.isAvailable() && position >= 10 ? position - 1 : position;
    }
}

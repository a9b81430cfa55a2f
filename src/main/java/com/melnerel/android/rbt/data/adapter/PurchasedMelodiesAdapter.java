/*
 * Shows a sectioned list of purchased melodies. The constructor flattens a list of groups into one
 * row sequence, where each non-empty group contributes a header row followed by one row per
 * melody. Three structures share row positions: rowLabels holds the text for every row,
 * itemViewTypes the header or item type, and detailedMelodies the melody for item rows only.
 * getView inflates a header or item layout by type and, for items, fills the contact chips, artist
 * and play button.
 */
package com.melnerel.android.rbt.data.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.PurchasedMelodiesManager;
import com.melnerel.android.rbt.data.model.Contact;
import com.melnerel.android.rbt.data.model.Group;
import com.melnerel.android.rbt.data.model.PurchasedMelody;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.ui.PlayProgressButton;
import com.melnerel.android.rbt.ui.SingleRowViewsContainer;

import java.util.ArrayList;
import java.util.List;

public class PurchasedMelodiesAdapter  extends BaseAdapter {
   
    /**
     * Keyed by flat row position; header positions have no entry.
     */
    private SparseArray<PurchasedMelodyDetailed> detailedMelodies = new SparseArray<>();
    private final ArrayList<Integer> itemViewTypes = new ArrayList<>();
    private final LayoutInflater inflater;
    private List<String> rowLabels;
    private final FragmentActivity activity;
    /**
     * Horizontal space subtracted from the parent width before the chips container lays out its
     * children.
     */
    private final int contentPaddingPx;

    public PurchasedMelodiesAdapter(@NonNull FragmentActivity activity, ArrayList<ArrayList<PurchasedMelodyDetailed>> detailedMelodies, List<String> groups) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentPaddingPx = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small) +
                inflater.getContext().getResources().getDimensionPixelSize(R.dimen.bottom_scroll_padding) * 2;
        rowLabels = new ArrayList<>();
        int melodyPos = 0;
        // Example: group A with 2 melodies, B with none and C with 1 give row 0 header A, rows 1
        // and 2 melodies, row 3 header C, row 4 melody. B adds no header at all. groups.get(i) is
        // read for each non-empty list, so groups must line up by index with detailedMelodies.
        for(int i = 0; i < detailedMelodies.size(); ++i) {
            List<PurchasedMelodyDetailed> melodiesGroup = detailedMelodies.get(i);
            if(melodiesGroup.size() > 0) {
                rowLabels.add(groups.get(i));
                this.itemViewTypes.add(TYPE_HEADER);
                melodyPos++;
                for (PurchasedMelodyDetailed detailedMelody : melodiesGroup) {
                    this.itemViewTypes.add(TYPE_ITEM);
                    this.detailedMelodies.put(melodyPos, detailedMelody);
                    rowLabels.add(detailedMelody.title);
                    melodyPos++;
                }
            }
        }
    }

    final int rowLayoutId = R.layout.purchased_melody_item,
            headerLayoutId = R.layout.purchased_melody_header,
            titleViewId = R.id.title,
            headerTextViewId = R.id.header_text;

    /**
     * These values must stay within 0 to getViewTypeCount() - 1, as the list recycles views per
     * type.
     */
    static final int TYPE_ITEM = 0,
                    TYPE_HEADER = 1;

    @Override
    public int getCount() {
        return rowLabels.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's label string rather than a model; getMelody gives the melody.
        return rowLabels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // There are no separate ids; the row position serves as the id.
        return position;
    }

    public static class ViewHolder {
        TextView titleView;
        TextView artistView;
        SingleRowViewsContainer contactsContainer;
        PlayProgressButton playButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int curItemViewType = getItemViewType(position);
        ViewHolder holder;

        // Holders are built only on inflate. A recycled view is read as the requested type because
        // the list recycles per item view type.
        if(convertView == null) {
            holder = new ViewHolder();
            switch (curItemViewType) {
                case TYPE_HEADER:
                    convertView = inflater.inflate(headerLayoutId, parent, false);
                    holder.titleView = (TextView) convertView.findViewById(headerTextViewId);
                    break;
                case TYPE_ITEM:
                    convertView = inflater.inflate(rowLayoutId, parent, false);
                    SingleRowViewsContainer container = ((SingleRowViewsContainer) convertView.findViewById(R.id.contacts_container));
                    // Chip styling is set once per inflated item view, not on every bind.
                    container.setItemParams(R.drawable.ic_label_black_24dp,
                            convertView.getResources().getColor(R.color.contacts_LabelTextColor),
                            (int)convertView.getResources().getDimension(R.dimen.contacts_chip_elevation_normal),
                            convertView.getResources().getDimensionPixelSize(R.dimen.contacts_chip_labelmargin),
                            convertView.getResources().getDimensionPixelSize(R.dimen.contacts_chip_iconmargin));
                    TextView titleView = (TextView)convertView.findViewById(titleViewId);
                    holder.artistView = (TextView)convertView.findViewById(R.id.artist);
                    holder.titleView = titleView;
                    holder.contactsContainer = container;
                    holder.playButton = (PlayProgressButton) convertView.findViewById(R.id.play_button);
                    break;
                default:
                    return null;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Headers and items both keep their label in titleView, so this one step sets either the
        // group name or the melody title.
        if(holder.titleView != null) {
            holder.titleView.setText(rowLabels.get(position));
        }
        if(curItemViewType == TYPE_ITEM & (holder.contactsContainer != null)) {
            final PurchasedMelodyDetailed detailed = detailedMelodies.get(position);
            if(detailed != null) {
                List<String> contactNames = new ArrayList<>();
                // The melody set as the current default gets an extra short label ahead of its
                // contacts and groups.
                if(detailed.id != null && detailed.id.equals(PurchasedMelodiesManager.instance().getDefaultMelodyId())) {
                    contactNames.add(inflater.getContext().getString(R.string.default_melody_short));
                }
                for(Contact contact : detailed.contacts) {
                    contactNames.add(contact.name);
                }
                for(Group group : detailed.groups) {
                    contactNames.add(group.name);
                }
                holder.contactsContainer.setItems(contactNames);
                // Rebuilds the chips for the space left: the parent width minus the padding
                // computed in the constructor.
                holder.contactsContainer.recreateChildViews(parent.getWidth() - contentPaddingPx);
                holder.playButton.setMusicUrl(detailed.music_url);
                holder.playButton.setFragmentManager(activity.getSupportFragmentManager());
                // Set again on each bind so the click passes on this row's melody, and only when
                // the button reports not pushed.
                holder.playButton.setButtonClickListener(new PlayProgressButton.IPlayProgressButtonClickListener() {
                    @Override
                    public void onButtonClicked(PlayProgressButton button, boolean buttonPushed) {
                        if (!buttonPushed) {
                            if(melodyPlayClickListener != null) {
                                melodyPlayClickListener.onMelodyPlayButtonClicked(detailed, false);
                            }
                        }
                    }
                });
                if(holder.artistView != null) {
                    holder.artistView.setText(detailed.artist);
                }
            }
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return itemViewTypes.get(position);
    }

    /**
     * Yields null for headers; for item rows it returns the detailed melody as its PurchasedMelody
     * supertype.
     */
    public PurchasedMelody getMelody(int position){
        return getItemViewType(position) == TYPE_HEADER ? null : detailedMelodies.get(position);
    }

    public boolean isGroupHeaderItem(int position) {
        return getItemViewType(position) == TYPE_HEADER;
    }
    
    /**
     * Set through setMelodyPlayButtonClickListener and read inside the play-button callbacks in
     * getView.
     */
    PurchasedMelodiesAdapter.IMelodyPlayClickListener melodyPlayClickListener;

    public void setMelodyPlayButtonClickListener(PurchasedMelodiesAdapter.IMelodyPlayClickListener listener) {
        this.melodyPlayClickListener = listener;
    }

    public interface IMelodyPlayClickListener {
        void onMelodyPlayButtonClicked(@NonNull PurchasedMelody melody, boolean playing);
    }
}

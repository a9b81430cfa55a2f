/*
 * Play-button listener for a catalogue category; it logs a statistics event with the item's id and
 * description, the category name and a fixed source label.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.melnerel.android.rbt.data.adapter.ItemPaginationAdapter;
import com.melnerel.android.rbt.data.model.Category;
import com.melnerel.android.rbt.data.model.Item;
import com.melnerel.android.rbt.util.StatisticsEvents;

public class MelodyPlayClickListener implements ItemPaginationAdapter.IMelodyPlayClickListener {

    private final Category category;

    public MelodyPlayClickListener(Category category) {
        this.category = category;
    }

    @Override
    public void onMelodyPlayButtonClicked(@NonNull Item item, boolean play) {

        // Only calls with play false are logged; the category must be non-null, since its name is
        // read here.
        if (!play) {

            StatisticsEvents.logMelodyPlayCommon(item.statisticsInfo(), category.name, "Каталог");

        }

    }
}

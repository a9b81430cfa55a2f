/*
 * Logs a melody play event from the purchased-melodies list, taking the category name from the
 * memory cache when the item lacks one.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.melnerel.android.rbt.data.MemoryCacheManager;
import com.melnerel.android.rbt.data.adapter.PurchasedMelodiesAdapter;
import com.melnerel.android.rbt.data.model.Category;
import com.melnerel.android.rbt.data.model.PurchasedMelody;
import com.melnerel.android.rbt.util.StatisticsEvents;

public class PurchasedMelodyPlayListener implements PurchasedMelodiesAdapter.IMelodyPlayClickListener {


    @Override
    public void onMelodyPlayButtonClicked(@NonNull PurchasedMelody item, boolean play) {

        // Only calls with play false are logged; play true does nothing.
        if (!play) {

            String categoryName = item.categoryName;

            // If the item has neither a name nor an id, or the cache has no such category, the
            // name logged is null.
            if (categoryName == null && item.categoryId != null) {

                Category category = MemoryCacheManager.instance().getCategory(item.categoryId);

                if (category != null) {
                    categoryName = category.name;
                }

            }

            StatisticsEvents.logMelodyPlayCommon(item.statisticsInfo(), categoryName, "Личный кабинет");

        }

    }
}

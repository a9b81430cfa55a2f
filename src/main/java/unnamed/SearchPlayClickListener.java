/*
 * Logs a play started from search results. It records a common play event tagged with the query
 * and a search-screen listening event, and logs the query itself through SearchQueryTracker if it
 * was not yet logged.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.melnerel.android.rbt.data.adapter.ItemPaginationAdapter;
import com.melnerel.android.rbt.data.model.Item;
import com.melnerel.android.rbt.util.StatisticsEvents;
import com.melnerel.statisticslib.Statistics;

public class SearchPlayClickListener implements ItemPaginationAdapter.IMelodyPlayClickListener {

    private SearchQueryTracker searchTracker;
    private final String query;

    public SearchPlayClickListener(SearchQueryTracker searchTracker, String query) {
        this.searchTracker = searchTracker;
        this.query = query;
    }

    @Override
    public void onMelodyPlayButtonClicked(@NonNull Item item, boolean play) {

        if (!play) {

            StatisticsEvents.logMelodyPlayCommon(item.statisticsInfo(), query, "Окно поиска");

            Statistics.getInstance().log("Поиск",
                    StatisticsEvents.param("Прослушивание", item.statisticsInfo()));

            // Passing true stops a query that is already logged for this text from being logged
            // again on each play.
            SearchQueryTracker.requestLog(searchTracker, true);

        }

    }
}

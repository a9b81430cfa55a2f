/*
 * Logs a non-empty search query to statistics, at most once per distinct query text when callers
 * ask for only-if-not-logged.
 */
package unnamed;

import com.melnerel.statisticslib.Statistics;

/**
 * Класс для логирования события ввода поискового запроса.
 */
public class SearchQueryTracker {

    private String query = null;

    private boolean queryLogged = false;

    public static void requestLog(SearchQueryTracker tracker, boolean onlyIfNotLogged) {
        tracker.logSearch(onlyIfNotLogged);
    }

    private void logSearch(boolean onlyIfNotLogged) {

        if (query != null && query.length() > 0) {

            if (!onlyIfNotLogged || !queryLogged) {
                Statistics.getInstance().log("Поиск", "Поисковый запрос", query);
                queryLogged = true;
            }

        }

    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {

        // Setting the same text again keeps queryLogged, so repeated setQuery calls cause no
        // second log; a first or different text resets it.
        if (this.query == null || !this.query.equals(query))
            this.queryLogged = false;

        this.query = query;
    }

}

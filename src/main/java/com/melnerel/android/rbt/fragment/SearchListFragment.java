/*
 * Shows server search results as a paged list under a search action bar that the fragment pushes
 * onto the back stack itself when it is attached. A query from the bar's search event builds a new
 * paging adapter. The adapter's data callback then swaps it into the list, stops the bar's spinner
 * and shows or hides a centred message for an empty result. Tapping a row opens a purchase dialog
 * with the current query. One query tracker is shared by the play-button listener, the purchase
 * dialog and the logging calls. While resumed, the fragment takes the host activity's back
 * presses, which pop only the action bar; the close action pops back to the entry named main.
 */
package com.melnerel.android.rbt.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.activity.MainActivity;
import com.melnerel.android.rbt.data.MemoryCacheManager;
import com.melnerel.android.rbt.data.adapter.AbstractPaginationAdapter;
import com.melnerel.android.rbt.data.adapter.AbstractPaginationAdapter.PaginationRequest;
import com.melnerel.android.rbt.data.adapter.ItemPaginationAdapter;
import com.melnerel.android.rbt.data.model.Item;
import com.melnerel.android.rbt.mediaplayer.Player;
import com.melnerel.android.rbt.ui.OfficinaTextView;
import com.melnerel.android.rbt.ui.OnBackPressedListener;
import com.melnerel.android.rbt.util.EmptyAdapter;
import com.melnerel.android.rbt.util.Log;
import com.melnerel.statisticslib.Statistics;

import unnamed.SearchPlayClickListener;
import unnamed.SearchQueryTracker;

public class SearchListFragment extends ListFragment implements
        AbstractPaginationAdapter.DataSetChangeListener,
        CustomActionBar.ActionListener,
        OnBackPressedListener {

    //Тэг для логирования
    private static final String TAG = "SearchListFragment";

    /**
     * Created anew in every onAttach; search() and onDataSetChanged use it to start and stop the
     * indeterminate progress.
     */
    private SearchActionBar actionBar;

    /**
     * A fresh adapter is built by each search; the list shows it only after its first data
     * callback, until then the EmptyAdapter stays in place.
     */
    private ItemPaginationAdapter searchAdapter;
    /**
     * Built in onViewCreated and handed to every search adapter, so all result rows share one
     * listener and one query tracker.
     */
    private SearchPlayClickListener melodyPlayListener;
    /**
     * Stacked over the list in the same FrameLayout and toggled between VISIBLE and INVISIBLE,
     * never GONE.
     */
    private OfficinaTextView emptyTextView;

    /**
     * Stays null when the host activity is not a MainActivity; back-press registration is then
     * skipped in onResume and onPause.
     */
    private MainActivity mainActivity = null;

    //Разрешена ли отправка статистики о пустом результате поиска
    private boolean emptyStatisticsLogged = true;
    /**
     * Holds the last query passed to search(); the play listener, the purchase dialog and the
     * static log requests all read this same instance.
     */
    private final SearchQueryTracker searchQueryHolder = new SearchQueryTracker();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A failed cast is only logged, leaving mainActivity null; the action bar is still created
        // and shown below.
        try {
            mainActivity = (MainActivity) getActivity();
        } catch (ClassCastException cce) {
            Log.e(TAG, "Activity cannot be casted to MainActivity", cce);
        }

        //Создаем ActionBar поиска
        actionBar = SearchActionBar.newInstance(true);
        // The listener is set before the commit, and the transaction is named "actionbar" so
        // hideActionBar can pop exactly this entry, together with anything added after it.
        actionBar.setActionListener(this);

        //Добавляем фрагмент ActionBar в стек возврата
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.actionbar_show, R.anim.actionbar_hide)
                .replace(R.id.action_bar_frame, actionBar)
                .addToBackStack("actionbar")
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so back presses reach this fragment only while it
        // is resumed.
        if (mainActivity != null)
            mainActivity.setOnBackPressedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mainActivity != null)
            mainActivity.setOnBackPressedListener(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        // Inflated with attachToRoot false because it is added to the wrapping FrameLayout by hand
        // just below.
        View listView = inflater.inflate(R.layout.base_list, container, false);

        FrameLayout.LayoutParams matchParentParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);

        //Оборачиваем список в FrameLayout вместе с TextView для сообщения о пустом результате
        FrameLayout root = new FrameLayout(context);
        root.addView(listView, matchParentParams);

        emptyTextView = new OfficinaTextView(context);
        emptyTextView.setGravity(Gravity.CENTER);
        emptyTextView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
        emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        emptyTextView.setText(R.string.search_more_infwin);
        // Hidden until a result comes back empty; search() hides it again when a new query starts.
        emptyTextView.setVisibility(View.INVISIBLE);

        root.addView(emptyTextView, matchParentParams);

        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        root.setBackgroundResource(android.R.color.background_light);

        // A placeholder adapter keeps the list empty until the first search result replaces it in
        // onDataSetChanged.
        setListAdapter(new EmptyAdapter());
        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.transparent)));

        melodyPlayListener = new SearchPlayClickListener(searchQueryHolder, getString(R.string.melody_progress_search_list_item));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Asks the shared player, through its handler, to stop playback whenever this fragment's
        // view is destroyed.
        Player.getInstance().getFromHandler().sendEmptyMessage(Player.STOP_PLAYING);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Positions at or past the adapter's count are ignored; with 100 loaded items, position
        // 100 only logs and returns.
        if (position >= searchAdapter.getCount()) {
            Log.d(TAG, "Item clicked is out of range");
            return;
        }

        final Item clickedItem = searchAdapter.getItem(position);

        Log.d(TAG, "Item clicked = " + clickedItem.title);

        //Показываем диалог покупки
        PurchaseDialogFragment.newInstance(null, clickedItem, "Окно поиска", searchQueryHolder.getQuery())
                .show(getFragmentManager(), "purchase");

        // Runs after the dialog is shown, passing the same tracker that supplied the query to the
        // dialog.
        SearchQueryTracker.requestLog(searchQueryHolder, true);
    }

    /**
     * Выполнение поиска по запросу.
     * Создает адаптер с постраничной загрузкой и загружает первую страницу
     *
     * @param pQuery - запрос для отправки на сервер
     */
    private void search(String pQuery) {
        // The spinner stays on until the adapter reports data through onDataSetChanged.
        actionBar.showProgressIndeterminate(true);

        // The query is percent-encoded into a path segment, so "a b" becomes "a%20b".
        String url = String.format("https://api.example/android/rbt/search/%s", Uri.encode(pQuery, "utf-8"));

        // The suffix has two integer placeholders that the paging adapter fills for each page it
        // requests.
        AbstractPaginationAdapter.PaginationRequest request = new AbstractPaginationAdapter.PaginationRequest(url, "/%d/%d");

        searchAdapter = new ItemPaginationAdapter(mainActivity, request, 100,
                MemoryCacheManager.instance().getHideArtistNamesFlags(), false);

        searchAdapter.setMelodyPlayButtonClickListener(melodyPlayListener);

        // The listener must be set before loadNextPage so the callback for the first page reaches
        // this fragment.
        searchAdapter.setDataSetChangeListener(SearchListFragment.this);
        searchAdapter.loadNextPage();

        // Clears a stale "nothing found" message from the previous query while the new one loads.
        if (emptyTextView.getVisibility() == View.VISIBLE)
            emptyTextView.setVisibility(View.INVISIBLE);

        // The tracker takes the new query only after the request has started; rows opened from
        // then on carry it.
        searchQueryHolder.setQuery(pQuery);
    }

    /**
     * Закрытие поиска {@link SearchActionBar} и возвращение к фрагменту main
     */
    private void closeSearch() {
        // The log request is made before any back-stack pop.
        SearchQueryTracker.requestLog(searchQueryHolder, true);

        // The bar's entry is popped first, then every entry down to and including the one named
        // main.
        hideActionBar();
        //Возвращаемся к фрагменту main
        getFragmentManager().popBackStack("main", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Скрытие ActionBar панели для поиска
     */
    private void hideActionBar() {
        getFragmentManager().popBackStack("actionbar", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Only the close action is handled here; every other id is ignored.
     */
    @Override
    public void onActionClick(@IdRes int actionId) {
        //При нажатии на кнопку выхода из поиска - закрываем поиск
        if (actionId == R.id.action_close)
            closeSearch();
    }

    @Override
    public void onAnimationStarted(@IdRes int actionId) {
        //No op
    }

    @Override
    public void onAnimationEnded(@IdRes int actionId) {
        //No op
    }

    @Override
    public void onExtendedAction(@IdRes int actionId, Bundle extras) {
        //Запуск поиска по событию
        if (actionId == R.id.action_search) {
            // Defaults to empty, so a missing key, or a null bundle whose exception is swallowed
            // below, ends in no search.
            String query = "";

            try {
                query = extras.getString("text", "");
            } catch (Exception e) {
                /* NOP */
            }

            // Needs at least three characters: "ab" is ignored and "abc" starts a search.
            if (query.length() > 2) {
                search(query);
            }
        }
    }

    @Override
    public void onDataSetChanged() {
        actionBar.showProgressIndeterminate(false);

        // The current adapter is set again on every data change, which also replaces the initial
        // EmptyAdapter.
        setListAdapter(searchAdapter);

        emptyTextView.setVisibility(searchAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);

        //Логирование события для статистики единожды
        if (searchAdapter.isEmpty()) {
            // The flag allows one log per run of empty results: the first empty callback logs and
            // clears it, later empty callbacks skip, and any non-empty result sets it again, so
            // empty, empty, results, empty logs twice.
            if (emptyStatisticsLogged) {
                Statistics.getInstance().log("Ошибки", "Поиск", "Ничего не найдено");
                emptyStatisticsLogged = false;
            }
        } else {
            //Если вдруг пришли данные заново
            emptyStatisticsLogged = true;
        }
    }

    @Override
    public boolean allowBackPress() {
        // Back presses are never blocked while this fragment is registered.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Pops only the action bar entry and anything above it, not the route back to main that
        // closeSearch takes.
        hideActionBar();
    }
}

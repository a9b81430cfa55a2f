/*
 * Shows the user's purchased melodies in a pull-to-refresh list with two groups: melodies in use
 * and the rest. Data comes from the PurchasedMelodiesManager singleton, and the fragment listens
 * to it only between onStart and onStop. Each finished load goes through onUserMelodiesLoaded,
 * which rebuilds the adapter, passes the result to a listening activity, ends the refresh and
 * retries any pending settings request. Tapping a melody opens its parameters dialog. If the
 * manager can't find that melody yet, the id is kept until the next load or until the fragment
 * stops.
 */
package com.melnerel.android.rbt.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.PurchaseHelper;
import com.melnerel.android.rbt.data.PurchasedMelodiesManager;
import com.melnerel.android.rbt.data.PurchasedMelodiesManager.IPurchasedMelodiesLoadingListener;
import com.melnerel.android.rbt.data.adapter.PurchasedMelodiesAdapter;
import com.melnerel.android.rbt.data.model.PurchasedMelody;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.util.EmptyAdapter;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import unnamed.PurchasedMelodyPlayListener;

public class PurchasedMelodiesListFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PurchasedMelodiesManager.IPurchasedMelodiesLoadingListener, PtrHandler {
    /**
     * Local copy of the manager's list; null means nothing has been loaded yet.
     */
    private ArrayList<PurchasedMelodyDetailed> melodies;
    /**
     * Id of a tapped melody that the manager could not find, so its dialog waits for the next
     * load; cleared once the dialog opens or the fragment stops.
     */
    private String pendingMelodyId;
    private PtrClassicFrameLayout refreshLayout;
    private ListView listView;
    private View scrollIndicator;

    public static PurchasedMelodiesListFragment newInstance() {
        return new PurchasedMelodiesListFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchased_melodies_list, container, false);
        this.refreshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.pull_to_refresh);
        this.listView = (ListView) view.findViewById(R.id.list);
        this.scrollIndicator = view.findViewById(R.id.scroll_indicator);
        View emptyView = view.findViewById(android.R.id.empty);
        TextView noMelodiesText = (TextView) view.findViewById(R.id.no_melodies_text);
        this.scrollIndicator.setVisibility(View.GONE);
        this.listView.setEmptyView(emptyView);
        this.listView.setDividerHeight(0);
        // With no data a load is started and its callback fills the list; with data but a load
        // still running, building is also left to that callback.
        this.melodies = PurchasedMelodiesManager.instance().getPurchasedMelodies();
        if (this.melodies == null) {
            PurchasedMelodiesManager.instance().loadData(getActivity());
        } else if (!PurchasedMelodiesManager.instance().isLoadingData()) {
            populateAdapter();
        }
        this.refreshLayout.setPtrHandler(this);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnScrollListener(this);
        noMelodiesText.setOnClickListener(new OpenWebPageClickListener(this));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        PurchasedMelodiesManager.instance().addListener(this);
        // The listener is removed while stopped, so any load that finished in the meantime is
        // picked up here by reading the manager again.
        this.melodies = PurchasedMelodiesManager.instance().getPurchasedMelodies();
        if (this.melodies != null && !PurchasedMelodiesManager.instance().isLoadingData()) {
            populateAdapter();
        }
    }

    @Override
    public void onStop() {
        PurchasedMelodiesManager.instance().removeListener(this);
        // Dropped so a load that finishes after the user returns doesn't open a dialog for a tap
        // made before the stop.
        this.pendingMelodyId = null;
        super.onStop();
    }

    private void populateAdapter() {
        ArrayList<PurchasedMelodyDetailed> defaultItems;
        ArrayList<PurchasedMelodyDetailed> usualItems;
        // One inner list per group; with no melodies it stays empty and the adapter gets no groups
        // at all.
        ArrayList<ArrayList<PurchasedMelodyDetailed>> melodies = new ArrayList();
        if (this.melodies != null && this.melodies.size() > 0) {
            defaultItems = new ArrayList();
            usualItems = new ArrayList();
            String defaultId = PurchasedMelodiesManager.instance().getDefaultMelodyId();
            Iterator<PurchasedMelodyDetailed> it = this.melodies.iterator();
            // Melodies in use (default or assigned to contacts/groups) form the first group, the rest the second
            while (it.hasNext()) {
                PurchasedMelodyDetailed melody = it.next();
                // Example: a melody whose id equals the default id goes to the first group even
                // with no contacts; one with another id, no contacts and no groups goes to the
                // second.
                if (melody.id.equals(defaultId) || melody.contacts.size() > 0 || melody.groups.size() > 0) {
                    defaultItems.add(melody);
                } else {
                    usualItems.add(melody);
                }
            }
            // Both groups are added even when one is empty, so group index 0 always means "set"
            // and index 1 "not set".
            melodies.add(defaultItems);
            melodies.add(usualItems);
        }
        // Header titles are given in the same order as the groups: the set-message header for
        // group 0, the not-set header for group 1.
        PurchasedMelodiesAdapter adapter = new PurchasedMelodiesAdapter(getActivity(), melodies, new ArrayList(Arrays.asList(new String[]{getString(R.string.home_melodies_header_message_set), getString(R.string.home_melodies_header_message_not_set)})));
        adapter.setMelodyPlayButtonClickListener(new PurchasedMelodyPlayListener());
        this.listView.setAdapter(adapter);
    }

    private void openMelodySettings(String melodyId) {
        PurchasedMelodyDetailed melody = PurchasedMelodiesManager.instance().getMelodyById(melodyId);
        // Can happen while the list is still loading; onUserMelodiesLoaded calls this again with
        // the saved id.
        if (melody == null) {
            this.pendingMelodyId = melodyId;
            return;
        }
        MelodyParametersDialogFragment.newInstance(melody.id, "Личный кабинет", false).show(getActivity().getSupportFragmentManager(), "melody_settings");
        this.pendingMelodyId = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // During a refresh the list holds an EmptyAdapter, so taps are ignored until real data is
        // back.
        if (adapterView.getAdapter() instanceof PurchasedMelodiesAdapter) {
            PurchasedMelodiesAdapter adapter = (PurchasedMelodiesAdapter) adapterView.getAdapter();
            if (!adapter.isGroupHeaderItem(position)) {
                PurchasedMelody item = adapter.getMelody(position);
                if (item != null) {
                    openMelodySettings(item.id);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The indicator shows as soon as the first visible row is not position 0, and hides again
        // at the top.
        this.scrollIndicator.setVisibility(firstVisibleItem == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onUserMelodiesLoaded(ArrayList<PurchasedMelodyDetailed> melodies) {
        synchronized (this) {
            // A detached fragment has no activity to build an adapter with, so the result is
            // dropped.
            if (isDetached()) {
                return;
            }
            this.melodies = melodies;
            // A null or empty result keeps the current adapter, for example the EmptyAdapter set
            // by a refresh.
            if (melodies != null && melodies.size() > 0) {
                populateAdapter();
            }
            if (getActivity() instanceof PurchasedMelodiesManager.IPurchasedMelodiesLoadingListener) {
                ((PurchasedMelodiesManager.IPurchasedMelodiesLoadingListener) getActivity()).onUserMelodiesLoaded(melodies);
            }
            // The refresh only ends and the list only shows again once the manager reports that no
            // load is still running.
            if (!PurchasedMelodiesManager.instance().isLoadingData()) {
                this.refreshLayout.refreshComplete();
                this.listView.setVisibility(View.VISIBLE);
            }
            if (this.pendingMelodyId != null) {
                openMelodySettings(this.pendingMelodyId);
            }
        }
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Refresh is allowed only when no load is running and the list is at its very top: first
        // position 0, and the first child either missing or at offset 0.
        return !PurchasedMelodiesManager.instance().isLoadingData() && this.listView.getFirstVisiblePosition() == 0 && (this.listView.getChildAt(0) == null || this.listView.getChildAt(0).getTop() == 0);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        PurchasedMelodiesManager.instance().loadData(getActivity());
        // The indicator closes at once and stale rows are cleared. The list stays empty until
        // onUserMelodiesLoaded rebuilds the adapter.
        this.refreshLayout.refreshComplete();
        this.listView.setAdapter(new EmptyAdapter());
    }

    /**
     * Holds an explicit reference to the fragment and reads its activity at click time, not when
     * the listener is created.
     */
    private static class OpenWebPageClickListener implements View.OnClickListener {
        final PurchasedMelodiesListFragment fragment;

        OpenWebPageClickListener(PurchasedMelodiesListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            PurchaseHelper.openWebPage(this.fragment.getActivity());
        }
    }
}

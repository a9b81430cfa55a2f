/*
 * Category picker that temporarily replaces the custom action bar. On attach, it puts a
 * CategoryListActionBar into custom_action_bar under the back-stack name "actionbar" and listens
 * to its actions. The list shows the category names from the arguments, with the current one
 * checked. A click reports the position to the selection listener, then pops the "actionbar" and
 * "main" entries; the action bar's back action pops the same two. A back press routed through
 * MainActivity, registered only between onResume and onPause, pops only the "actionbar" entry.
 */
package com.melnerel.android.rbt.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.activity.MainActivity;
import com.melnerel.android.rbt.ui.OnBackPressedListener;
import com.melnerel.android.rbt.util.Log;

import java.util.ArrayList;

public class CategoryListFragment extends ListFragment implements CustomActionBar.ActionListener, OnBackPressedListener {

    private MainActivity mainActivity;

    public interface OnCategorySelectedListener {
        void onCategorySelected(int position);
    }

    private OnCategorySelectedListener selectionListener;

    public static CategoryListFragment newInstance(ArrayList<String> categories, int selectedCategory) {
        CategoryListFragment fragment = new CategoryListFragment();

        Bundle args = new Bundle();
        args.putStringArrayList("categories", categories);
        args.putInt("current", selectedCategory);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is only logged; mainActivity stays null and back-press registration is
            // skipped.
            mainActivity = (MainActivity) activity;
        }
        catch (ClassCastException e) {
            Log.e("CategoryListFragment", "Activity cannot be casted to MainActivity", e);
        }

        CategoryListActionBar actionBar = new CategoryListActionBar();
        actionBar.setActionListener(this);

        // Replacing through a named back-stack entry lets popping "actionbar" restore the previous
        // action bar.
        getFragmentManager().beginTransaction()
                .replace(R.id.custom_action_bar, actionBar)
                .addToBackStack("actionbar")
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mainActivity != null) mainActivity.setOnBackPressedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mainActivity != null) mainActivity.setOnBackPressedListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(android.R.color.black);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments the list gets no adapter.
        if (getArguments() != null) {
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            ArrayList<String> values = getArguments().getStringArrayList("categories");
            int selectedPosition = getArguments().getInt("current");
            ArrayAdapter<String> array = new ArrayAdapter<String>(getActivity(), R.layout.cat_list_item, android.R.id.text1, values);
            setListAdapter(array);
            // setSelection scrolls to the current category, and setItemChecked highlights it under
            // single choice mode.
            setSelection(selectedPosition);
            getListView().setItemChecked(selectedPosition, true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d("CategoryListFragment", "Category clicked: " + getListAdapter().getItem(position) + " position = " + position);

        // The row is checked before the listener runs, so the list shows the new choice before
        // returning.
        l.setItemChecked(position, true);

        if (selectionListener != null) {
            selectionListener.onCategorySelected(position);
        }

        returnToMain();
    }

    public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
        this.selectionListener = listener;
    }

    /**
     * The action bar entry is popped first, then "main" inclusive, which removes that named entry
     * and everything above it.
     */
    private void returnToMain() {
        dismissActionBar();
        getFragmentManager().popBackStack("main", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void dismissActionBar() {
        getFragmentManager().popBackStack("actionbar", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onActionClick(int actionId) {
        if (actionId == R.id.cat_actionbar_back) {
            returnToMain();
        }
    }

    @Override
    public void onAnimationStarted(int actionId) {
    }

    @Override
    public void onAnimationEnded(int actionId) {
    }

    @Override
    public void onExtendedAction(int actionId, Bundle data) {
    }

    @Override
    public boolean allowBackPress() {
        // Always lets the back press proceed after onBackPressed has popped the action bar entry.
        return true;
    }

    @Override
    public void onBackPressed() {
        dismissActionBar();
    }
}

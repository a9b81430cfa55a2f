/*
 * A search bar fragment: each edit of the query field is reported as an extended action event for
 * action_search, carrying the full text under "text". The close view is registered as an action. A
 * flag chosen in newInstance decides whether the keyboard opens when the fragment resumes, and the
 * keyboard is hidden whenever the view is destroyed. The progress indicator is switched from
 * outside through showProgressIndeterminate.
 */
package com.melnerel.android.rbt.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnerel.android.rbt.R;

/**
 * ActionBar поиска: поле запроса (событие R.id.action_search с текстом "text"),
 * индикатор загрузки и кнопка закрытия R.id.action_close
 */
public class SearchActionBar extends CustomActionBar {

    private static final String ARG_SHOW_KEYBOARD = "show_keyboard";

    private EditText searchText;
    private ProgressBar progressBar;

    /**
     * The fragment must be made here: onResume reads the keyboard flag from these arguments and
     * would fail if none were set.
     */
    public static SearchActionBar newInstance(boolean showKeyboard) {
        SearchActionBar actionBar = new SearchActionBar();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_KEYBOARD, showKeyboard);
        actionBar.setArguments(args);
        return actionBar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_actionbar, container, false);
        searchText = (EditText) view.findViewById(R.id.action_search);
        progressBar = (ProgressBar) view.findViewById(R.id.search_progress);
        addAction(view.findViewById(R.id.action_close));

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, deletions included, so clearing the field sends an
                // empty string; the extra is set before the event fires so listeners see the
                // current text.
                Bundle extra = new Bundle();
                extra.putString("text", s.toString());
                setActionExtra(extra);
                fireActionEvent(R.id.action_search, ACTION_EVENT_EXTENDED_ACTION);
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action only closes the keyboard; returning true consumes it, so no
                // default handling follows.
                getInputMethodManager().hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is shown only when focus was actually granted; SHOW_IMPLICIT marks the
        // request as not made directly by the user.
        if (getArguments().getBoolean(ARG_SHOW_KEYBOARD) && searchText.requestFocus()) {
            getInputMethodManager().showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while the field still has its window token, before the view is torn
        // down.
        getInputMethodManager().hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        super.onDestroyView();
    }

    public void showProgressIndeterminate(boolean show) {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when it
        // toggles.
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}

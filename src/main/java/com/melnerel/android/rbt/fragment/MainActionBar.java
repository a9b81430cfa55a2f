/*
 * Concrete action bar that inflates its layout, registers the settings, search and title views as
 * actions, and gives callers access to the title text and alpha. Clicks reach the listener with
 * these views' ids as action ids.
 */
package com.melnerel.android.rbt.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnerel.android.rbt.R;
import com.melnerel.authlib.AuthHelper;

public class MainActionBar extends CustomActionBar {
    private TextView titleView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_bar, container, false);
        View settingsView = view.findViewById(R.id.settings_button);
        View searchView = view.findViewById(R.id.search_button);
        titleView = (TextView) view.findViewById(R.id.action_bar_title);

        // The search button is shown only when the AuthHelper check for this activity returns
        // true; otherwise it stays INVISIBLE but keeps its layout space.
        boolean beeline = AuthHelper.isBeeline(getActivity());
        searchView.setVisibility(beeline ? View.VISIBLE: View.INVISIBLE);

        // Registered here in onCreateView so the base class attaches click listeners to them in
        // onViewCreated.
        addAction(settingsView);
        addAction(searchView);
        addAction(titleView);

        return  view;
    }

    public void setTitleText(String text) {
        // Ignored before the view exists and for null text, so the current title is kept.
        if (titleView != null && text != null) {
            titleView.setText(text);
        }
    }

    public void setTitleAlpha(Float alpha) {
        if (titleView != null) {
            titleView.setAlpha(alpha);
        }
    }

    /**
     * Returns an empty string until the view has been created.
     */
    public String getTitleText() {
        return titleView != null ? titleView.getText().toString() : "";
    }
}

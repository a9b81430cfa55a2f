/*
 * Action bar for the category list: it inflates its layout and registers the back view through
 * CustomActionBar.addAction, so its clicks reach the listener that CategoryListFragment sets.
 */
package com.melnerel.android.rbt.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnerel.android.rbt.R;

public class CategoryListActionBar extends CustomActionBar {

    public CategoryListActionBar() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_category_actionbar_layout, container, false);
        addAction(view.findViewById(R.id.cat_actionbar_back));

        return view;
    }
}

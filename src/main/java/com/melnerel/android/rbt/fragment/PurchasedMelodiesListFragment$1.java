package com.melnerel.android.rbt.fragment;

import android.view.View;

import com.melnerel.android.rbt.data.PurchaseHelper;

public class PurchasedMelodiesListFragment$1 implements View.OnClickListener {
    final PurchasedMelodiesListFragment fragment;

    PurchasedMelodiesListFragment$1(PurchasedMelodiesListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PurchaseHelper.openWebPage(this.fragment.getActivity());
    }
}

package com.melnerel.android.rbt.fragment;

import android.view.View;

import com.melnerel.android.rbt.util.RateUsHelper;

class RateUsDlgFragment$1 implements View.OnClickListener {
    final RateUsDlgFragment fragment;

    RateUsDlgFragment$1(RateUsDlgFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        RateUsHelper.getInstance().rate();
        RateUsDlgFragment.logRatingEvent(true);
        this.fragment.dismiss();
    }
}

package com.melnerel.android.rbt.fragment;

import android.content.DialogInterface;

import com.melnerel.android.rbt.util.RateUsHelper;

class RateUsDlgFragment$3 implements DialogInterface.OnShowListener {
    final RateUsDlgFragment fragment;

    RateUsDlgFragment$3(RateUsDlgFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        RateUsHelper.getInstance().dialogJustShown();
    }
}

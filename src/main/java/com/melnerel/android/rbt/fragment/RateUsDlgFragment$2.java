package com.melnerel.android.rbt.fragment;

import android.app.Dialog;
import android.view.View;

class RateUsDlgFragment$2 implements View.OnClickListener {
    final RateUsDlgFragment fragment;
    final Dialog dialog;

    RateUsDlgFragment$2(RateUsDlgFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.cancel();
    }
}

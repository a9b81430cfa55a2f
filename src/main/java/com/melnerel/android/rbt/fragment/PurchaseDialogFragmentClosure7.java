package com.melnerel.android.rbt.fragment;

import android.view.View;

class PurchaseDialogFragmentClosure7 implements View.OnClickListener {
    final PurchaseDialogFragment fragment;

    PurchaseDialogFragmentClosure7(PurchaseDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.dismissAllowingStateLoss();
    }
}

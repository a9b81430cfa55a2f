package com.melnerel.android.rbt.fragment;

import android.view.View;

class PurchaseDialogFragmentClosure8 implements View.OnClickListener {
    final PurchaseDialogFragment fragment;

    PurchaseDialogFragmentClosure8(PurchaseDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.requestPhonePermissions();
    }
}

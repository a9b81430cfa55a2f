package com.melnerel.android.rbt.fragment;

class PurchaseDialogFragmentClosure5 implements Runnable {
    final PurchaseDialogFragment fragment;

    PurchaseDialogFragmentClosure5(PurchaseDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.purchaseButtons.showLoadingState();
        this.fragment.requestPhonePermissions();
    }
}

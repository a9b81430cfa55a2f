package com.melnerel.android.rbt.fragment;

import android.view.View;

import com.melnerel.android.rbt.share.SocialNetworksManager;

class PurchaseDialogFragmentClosure4 implements View.OnClickListener {
    final PurchaseDialogFragment fragment;

    PurchaseDialogFragmentClosure4(PurchaseDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SharePreviewDialogFragment.share(this.fragment, this.fragment.item, SocialNetworksManager.SocialNetwork.SN_OK, this.fragment.backgroundImageUrl);
    }
}

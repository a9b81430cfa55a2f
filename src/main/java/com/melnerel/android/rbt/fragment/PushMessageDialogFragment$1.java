package com.melnerel.android.rbt.fragment;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class PushMessageDialogFragment$1 extends SimpleImageLoadingListener {
    final PushMessageDialogFragment fragment;

    PushMessageDialogFragment$1(PushMessageDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        this.fragment.imgCategoryLogo.setImageBitmap(loadedImage);
    }
}

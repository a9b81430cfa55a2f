/*
 * Purchase dialog for a melody that arrived in a push message, built on PurchaseDialogFragment.
 * newInstance stores the item as JSON in the arguments together with a flag. initData turns the
 * JSON back into an object and hands it to the base class as its item. fillInfo shows price and
 * period and logs the opening. If the flag is set and the AuthHelper check on the activity passes,
 * it presses the set button itself. Statistics are logged on dismissal without a purchase and on a
 * purchase made without the flag, and the background picture loads asynchronously.
 */
package com.melnerel.android.rbt.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.GsonHelper;
import com.melnerel.android.rbt.data.model.PushMessageMelodyItem;
import com.melnerel.authlib.AuthHelper;
import com.melnerel.statisticslib.Statistics;

public class PushMessageDialogFragment extends PurchaseDialogFragment {
    private boolean fromNotification = false;
    private PushMessageMelodyItem melodyItem;

    public static PushMessageDialogFragment newInstance(PushMessageMelodyItem item, String sectionName, boolean performPurchase) {
        PushMessageDialogFragment f = new PushMessageDialogFragment();
        // The base arguments get null for both id fields and only the section name; the push item
        // is added to the same bundle below.
        PurchaseDialogFragment.setFragmentArguments(f, null, null, sectionName);
        Bundle args = f.getArguments();
        // Stored as a JSON string so the item can live in the Bundle; initData reads it back under
        // the same key.
        args.putString("push_notification_melody_item_json", GsonHelper.getDefaultGson().toJson(item));
        args.putBoolean("purchase_requested_from_notification", performPurchase);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also runs when initData dismisses because arguments are missing, so that case is logged
        // as a refusal too.
        if (!hasPurchased()) {
            Statistics.getInstance().log("Push", "Действие после открытия уведомления", "Отказ");
        }
        super.onDismiss(dialog);
    }

    @Override
    @NonNull
    protected Dialog createStyledDialog() {
        return new Dialog(getActivity(), R.style.AppTheme_Dialog_PushNotification);
    }

    @Override
    protected void initData() {
        // Without the JSON, melodyItem stays null, so fillInfo and setBackgroundPicture skip
        // everything that depends on the item.
        if (getArguments() == null || getArguments().getString("push_notification_melody_item_json", null) == null) {
            dismissAllowingStateLoss();
            return;
        }
        this.melodyItem = GsonHelper.getDefaultGson().fromJson(getArguments().getString("push_notification_melody_item_json"), PushMessageMelodyItem.class);
        // The base class's item field points at the same object, so shared purchase logic uses the
        // push item's data.
        this.item = this.melodyItem;
        setParam2(this.melodyItem.param2);
    }

    @Override
    protected void fillInfo() {
        super.fillInfo();
        if (this.melodyItem != null) {
            setSinglePurchaseButtonViewMode();
            this.priceInfo.setText(getString(R.string.purchase_fragment_melody_price, this.item.price, this.item.period));
            // Read here rather than in initData; performMelodyPurchase uses it to decide whether
            // to log.
            this.fromNotification = getArguments().getBoolean("purchase_requested_from_notification", false);
            Statistics.getInstance().log("Push", "Открытие уведомления", this.fromNotification ? "Установить" : "Открыть");
            // With the flag set and the AuthHelper check passing, the purchase starts without a
            // tap from the user.
            if (this.fromNotification && AuthHelper.isBeeline(getActivity())) {
                performSetButtonClick();
            }
        }
    }

    @Override
    protected void setBackgroundPicture() {
        if (this.melodyItem != null) {
            String imageUrl = this.melodyItem.imageUrl;
            // The URL is recorded before loading starts, so the fallback check below sees it even
            // while the image is still loading.
            if (this.melodyItem.imageUrl != null && this.melodyItem.imageUrl.length() > 0) {
                setBackgroundImageUrl(imageUrl);
                ImageLoader.getInstance().loadImage(imageUrl, new BackgroundImageLoadingListener(this));
            }
        }
        // Falls back to the default melody icon when no background URL has been recorded.
        if (getBackgroundImageUrl() == null) {
            this.imgCategoryLogo.setImageResource(R.drawable.ic_melody);
        }
    }

    @Override
    protected void performMelodyPurchase() {
        super.performMelodyPurchase();
        // Purchases started automatically from the notification are not logged here; only ones
        // without the flag are.
        if (!this.fromNotification) {
            Statistics.getInstance().log("Push", "Действие после открытия уведомления", "Покупка");
        }
    }

    private static class BackgroundImageLoadingListener extends SimpleImageLoadingListener {
        final PushMessageDialogFragment fragment;

        BackgroundImageLoadingListener(PushMessageDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The loaded bitmap replaces whatever the logo view showed, including the fallback
            // icon.
            this.fragment.imgCategoryLogo.setImageBitmap(loadedImage);
        }
    }
}

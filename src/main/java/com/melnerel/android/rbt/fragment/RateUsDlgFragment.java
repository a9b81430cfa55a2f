package com.melnerel.android.rbt.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.util.RateUsHelper;
import com.melnerel.android.rbt.util.StatisticsEvents;
import com.melnerel.statisticslib.Statistics;

/**
 * Full-screen rating prompt without a title. It logs whether the user agreed or refused.
 */
public class RateUsDlgFragment extends DialogFragment {
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(this.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.fragment_rate);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Button button = (Button) dialog.findViewById(R.id.btnYes);
        button.setOnClickListener(new RateClickListener(this));
        button = (Button) dialog.findViewById(R.id.btnNo);
        // "No" cancels rather than dismisses, so the refusal is logged once in onCancel. Back and
        // outside touches take the same path, while "Yes" dismisses and logs no refusal.
        button.setOnClickListener(new CancelClickListener(this, dialog));
        // RateUsHelper is told every time the dialog actually appears.
        dialog.setOnShowListener(new DialogShownListener(this));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        logRatingEvent(false);
    }

    /**
     * Shared by the cancel path and the rate button so both events use the same category and
     * parameters.
     */
    static void logRatingEvent(boolean agreed) {
        Statistics.getInstance().log("Оцените нас", StatisticsEvents.param("Место", "Алерт диалог", "Действие пользователя", agreed ? "Согласие" : "Отказ"));
    }

    private static class RateClickListener implements View.OnClickListener {
        final RateUsDlgFragment fragment;

        RateClickListener(RateUsDlgFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            RateUsHelper.getInstance().rate();
            RateUsDlgFragment.logRatingEvent(true);
            this.fragment.dismiss();
        }
    }

    private static class CancelClickListener implements View.OnClickListener {
        final RateUsDlgFragment fragment;
        final Dialog dialog;

        CancelClickListener(RateUsDlgFragment fragment, Dialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            this.dialog.cancel();
        }
    }

    private static class DialogShownListener implements DialogInterface.OnShowListener {
        final RateUsDlgFragment fragment;

        DialogShownListener(RateUsDlgFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            RateUsHelper.getInstance().dialogJustShown();
        }
    }
}

package com.melnerel.android.rbt.fragment;

import android.view.View;

import com.melnerel.android.rbt.data.PurchasedMelodiesManager;
import com.melnerel.android.rbt.util.StatisticsEvents;
import com.melnerel.statisticslib.Statistics;

class PurchaseDialogFragmentClosure9 implements View.OnClickListener {
    final PurchaseDialogFragment fragment;

    PurchaseDialogFragmentClosure9(PurchaseDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PurchasedMelodiesManager.instance().setDefaultMelody(String.valueOf(this.fragment.item.melodyId));
        Statistics.getInstance().log("Установка мелодии", StatisticsEvents.param("На всех", "Карточка мелодии"));
        this.fragment.dismissAllowingStateLoss();
    }
}

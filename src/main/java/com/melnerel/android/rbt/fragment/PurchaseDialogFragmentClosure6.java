package com.melnerel.android.rbt.fragment;

import com.melnerel.android.rbt.ui.PlayProgressButton;
import com.melnerel.android.rbt.ui.PlayProgressButton.IPlayProgressButtonClickListener;
import com.melnerel.android.rbt.util.StatisticsEvents;
import com.melnerel.statisticslib.Statistics;

class PurchaseDialogFragmentClosure6 implements PlayProgressButton.IPlayProgressButtonClickListener {
    final PurchaseDialogFragment fragment;

    PurchaseDialogFragmentClosure6(PurchaseDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onButtonClicked(PlayProgressButton sender, boolean isPlaying) {
        if (!isPlaying) {
            StatisticsEvents.logMelodyPlayCommon(this.fragment.item.statisticsInfo(), this.fragment.categoryTitle, this.fragment.sectionName);
            if (this.fragment.searchQuery != null && this.fragment.searchQuery.length() > 0) {
                Statistics.getInstance().log("Поиск", StatisticsEvents.param("Прослушивание", this.fragment.item.statisticsInfo()));
            }
        }
    }
}

package com.melnerel.android.rbt.data;

import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;

import java.util.ArrayList;

/**
 * Interface for purchased melodies loading listeners
 */
public interface IPurchasedMelodiesLoadingListener
{
    /**
     * Called when we have loaded list of purchased melodies
     * @param userMelodies List of purchased melodies
     */
    void onUserMelodiesLoaded(ArrayList<PurchasedMelodyDetailed> userMelodies);
}

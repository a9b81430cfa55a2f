/*
 * Handles the purchased-melodies reply by handing its list to the melody store, then decrementing
 * pendingRequests and notifying listeners. Failures go through the manager's error helpers
 * instead. The contacts and groups handlers look melodies up in that store, so they can only
 * attach links to melodies already present when they run.
 */
package com.melnerel.android.rbt.data;

import com.melnerel.android.rbt.data.model.PurchasedMelody;
import com.melnerel.android.rbt.data.model.ServiceDataCollectionResponse;

class MelodiesListener implements DataHelper.LoaderListener
{
    final PurchasedMelodiesManager manager;
    MelodiesListener(PurchasedMelodiesManager manager){
        this.manager=manager;
    }
    @Override
    public void onComplete(Exception e, Object response) {
        this.handleMelodies(e, (ServiceDataCollectionResponse<PurchasedMelody>)response);
    }

    public void handleMelodies(Exception e, ServiceDataCollectionResponse<PurchasedMelody> result) {
        if(e != null) {
            PurchasedMelodiesManager.logFailure(manager, "Failed to load personal account info", e);
            return;
        }else if(!result.isSuccess()) {
            PurchasedMelodiesManager.reportError(manager, "loadMelodies: Personal account info response is not success; " + result.message);
            return;
        }else {
            manager.melodyStore.setMelodies(result.data.data.list);
            manager.pendingRequests.decrementAndGet();
            manager.notifyListeners();
            return;
        }
    }
}

/*
 * Handles the personal account info reply, setting the manager's subscription flag and default
 * melody id from it. A success decrements pendingRequests and notifies listeners. A failure, a
 * non-success status, or a reply lacking data or service status goes through the error helpers,
 * which also decrement and notify, so the counter drops once whatever the outcome.
 */
package com.melnerel.android.rbt.data;

import com.melnerel.android.rbt.data.model.PersonalAccountInfo;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;
import com.melnerel.android.rbt.util.Log;

class GeneralInfoListener implements DataHelper.LoaderListener
{
        final PurchasedMelodiesManager manager;
    GeneralInfoListener(PurchasedMelodiesManager manager){
        this.manager = manager;
    }
    @Override
    public void onComplete(Exception e, Object response) {
        this.handleGeneralInfo(e, (ServiceDataResponse<PersonalAccountInfo>)response);
    }

    public void handleGeneralInfo(Exception e, ServiceDataResponse<PersonalAccountInfo> result) {
        if(e != null) {
            PurchasedMelodiesManager.logFailure(manager, "Failed to load personal account info", e);
            return;
        }else if(!result.isSuccess()) {
            PurchasedMelodiesManager.reportError(manager, "loadGeneralInfo: Personal account info response is not success; " + result.message);
            return;
        }else if(result.data != null && result.data.data != null && result.data.data.serviceStatus != null) {
            // Status 0 or 1 counts as subscribed; any other value, such as 2, leaves subscribed
            // false.
            manager.subscribed = result.data.data.serviceStatus.intValue() == 1 || result.data.data.serviceStatus.intValue() == 0;
            // Copied even when null, so a reply without a default melody clears any earlier value.
            manager.defaultMelodyId = result.data.data.defaultMelodyId;
            if(manager.defaultMelodyId != null) {
                // "-1" means no default melody
                if(manager.defaultMelodyId.equals("-1") != false) {
                    manager.defaultMelodyId = null;
                }
            }

            Log.v("PurchasedMelodiesManager", "loadGeneralInfo: defaultMelodyId = " + manager.defaultMelodyId);
            manager.pendingRequests.decrementAndGet();
            manager.notifyListeners();
            return;
        }else {
            PurchasedMelodiesManager.reportError(manager, "Personal account info response is empty; " + result.message);
            return;
        }
    }
}

/*
 * Handles the server reply to deleting a purchased melody. Exceptions and non-success responses
 * are passed to the manager's error helpers and change nothing locally. On success the melody is
 * removed by id from the melody store's map, the default melody id is cleared if it named this
 * melody, and the manager decrements pendingRequests and notifies listeners.
 */
package com.melnerel.android.rbt.data;

import com.melnerel.android.rbt.data.model.ChangeMelodySettingsResponse;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;

class DeleteMelodyListener implements DataHelper.LoaderListener
{
    final PurchasedMelodiesManager manager;
    final PurchasedMelodyDetailed melody;

    DeleteMelodyListener(PurchasedMelodiesManager manager, PurchasedMelodyDetailed melody)
    {
        this.manager = manager;
        this.melody = melody;
    }

    @Override
    public void onComplete(Exception e, Object result)
    {
        onDeleteMelodyResponse(e, (ServiceDataResponse<ChangeMelodySettingsResponse>) result);
    }

    public void onDeleteMelodyResponse(Exception e,
                                 ServiceDataResponse<ChangeMelodySettingsResponse> response)
    {
        if(e != null)
        {
            PurchasedMelodiesManager.logFailure(manager, "Failed to delete melody with id = " + melody.id, e);
        }
        else if(response.isSuccess() == false)
        {
            PurchasedMelodiesManager.reportError(manager, "Response is not success for request to delete melody with " +
                                 "id = " + melody.id + "; " + response.message);
        }
        else
        {
            manager.melodyStore.getMelodyMap().remove(melody.id);

            // Checking for null first avoids a NullPointerException when no default is set; a
            // default that names a different melody is kept.
            if(manager.defaultMelodyId != null &&
               manager.defaultMelodyId.equals(melody.id))
            {
                manager.defaultMelodyId = null;
            }
            manager.pendingRequests.decrementAndGet();
            manager.notifyListeners();
        }
    }
}

/*
 * Applies the server's answer to a change of the default melody. makeDefault chooses between
 * making newDefaultId the default and clearing the default; melodyId appears only in the error
 * messages. On success with return code 0 and makeDefault set, the new default melody loses all
 * its contacts and groups, each contact also being deleted through the manager, and then
 * defaultMelodyId is updated. Any successful response, whatever its return code, decrements
 * pendingRequests and notifies listeners.
 */
package com.melnerel.android.rbt.data;

import com.melnerel.android.rbt.data.model.ChangeMelodySettingsResponse;
import com.melnerel.android.rbt.data.model.Contact;
import com.melnerel.android.rbt.data.model.Group;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;

class DefaultMelodyChangeListener implements DataHelper.LoaderListener
{
    final PurchasedMelodiesManager manager;
    final String melodyId;
    final String newDefaultId;
    final boolean makeDefault;

    DefaultMelodyChangeListener(PurchasedMelodiesManager manager, String melodyId,
                                boolean makeDefault, String newDefaultId)
    {
        this.manager = manager;
        this.melodyId = melodyId;
        this.makeDefault = makeDefault;
        this.newDefaultId = newDefaultId;
    }

    @Override
    public void onComplete(Exception e, Object result)
    {
        onChangeDefaultMelodyResponse(e, (ServiceDataResponse<ChangeMelodySettingsResponse>) result);
    }

    public void onChangeDefaultMelodyResponse(Exception e,
                                        ServiceDataResponse<ChangeMelodySettingsResponse> response)
    {
        if(e != null)
        {
            PurchasedMelodiesManager.logFailure(manager, "Failed to change default melody id to " + melodyId, e);
        }
        else if(response.isSuccess() == false)
        {
            PurchasedMelodiesManager.reportError(manager, "Response is not success for request to change default melody id " +
                          "to " + melodyId + "; " + response.message);
        }
        else
        {
            // A non-zero return code leaves defaultMelodyId and the melody's lists untouched, yet
            // still counts the request as finished.
            if (response.data.data.returnCode == 0)
            {
                if (makeDefault)
                {
                    PurchasedMelodyDetailed melodyDetailed = manager.getMelodyById(newDefaultId);
                    if (melodyDetailed != null)
                    {
                        for (Contact contact: melodyDetailed.contacts)
                        {
                            // Each contact's melodyId is blanked and the contact is deleted
                            // through the manager by its id.
                            contact.melodyId = "";
                            manager.deleteContact(contact.id);
                        }
                        for (Group group: melodyDetailed.groups)
                        {
                            group.melodyId = "";
                        }
                        // The lists are emptied only after both loops, since changing a standard
                        // Java list while a for-each loop runs over it throws
                        // ConcurrentModificationException.
                        melodyDetailed.groups.clear();
                        melodyDetailed.contacts.clear();
                    }
                }
                // With makeDefault false the default becomes null whatever newDefaultId holds;
                // e.g. (true, "m2") stores "m2", and (false, "m2") stores null.
                manager.defaultMelodyId = makeDefault? newDefaultId: null;
            }
            manager.pendingRequests.decrementAndGet();
            manager.notifyListeners();
        }
    }
}

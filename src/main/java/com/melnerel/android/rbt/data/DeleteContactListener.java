/*
 * Handles the reply to a delete-contact request. A success status with return code 0 removes the
 * contact from the cached list and from every melody, then decrements pendingRequests and notifies
 * listeners. A transport failure, a non-success status or a non-zero code goes through the
 * manager's error helpers, which do the same decrement and notification.
 */
package com.melnerel.android.rbt.data;

import com.melnerel.android.rbt.data.model.ChangeMelodySettingsResponse;
import com.melnerel.android.rbt.data.model.Contact;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;

class DeleteContactListener implements DataHelper.LoaderListener
{
    final PurchasedMelodiesManager manager;
    final int contactId;
    /**
     * The Contact found in the cache when the request was made; its id, not contactId, is what
     * gets removed.
     */
    final Contact contact;
    DeleteContactListener(PurchasedMelodiesManager manager,int contactId,Contact contact){
        this.manager=manager;
        this.contactId=contactId;
        this.contact=contact;
    }

    @Override
    public void onComplete(Exception e, Object response) {
        this.handleDeleteContact(e, (ServiceDataResponse<ChangeMelodySettingsResponse>)response);
    }

    public void handleDeleteContact(Exception e, ServiceDataResponse<ChangeMelodySettingsResponse> result) {
        if(e != null) {
            PurchasedMelodiesManager.logFailure(manager, "Failed to delete contact with id" + contactId, e);
            return;
        }else if(!result.isSuccess()) {
            PurchasedMelodiesManager.reportError(manager, "Response is not success for delete contact request; " + result.message);
            return;
        }else if(result.data.data.returnCode.intValue() == 0) {
            manager.removeContactById(contact.id);
            manager.pendingRequests.decrementAndGet();
            manager.notifyListeners();
            return;
        }else {
            PurchasedMelodiesManager.reportError(manager, "Delete contact refused; return code " + result.data.data.returnCode);
        }
    }
}

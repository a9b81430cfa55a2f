/*
 * Handles the server reply to an add-contact request for one name and number, optionally tied to a
 * melody. An exception or a non-success response is only reported through the manager's static
 * logFailure or reportError helpers. On success it parses the returned id, records a new Contact
 * in manager.contacts, asks the manager to link that id to the melody, and then decrements
 * manager.pendingRequests.
 */
package com.melnerel.android.rbt.data;

import com.melnerel.android.rbt.data.model.ChangeMelodySettingsResponse;
import com.melnerel.android.rbt.data.model.Contact;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;
import com.melnerel.android.rbt.util.Log;

class AddContactListener implements DataHelper.LoaderListener
{
    final PurchasedMelodiesManager manager;
    final String contactName;
    final long phoneNumber;
    final PurchasedMelodyDetailed melody;

    AddContactListener(PurchasedMelodiesManager manager, String contactName, PurchasedMelodyDetailed melody, long phoneNumber)
    {
        this.manager = manager;
        this.contactName = contactName;
        this.melody = melody;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onComplete(Exception e, Object result)
    {
        // The cast is unchecked: at run time only the raw ServiceDataResponse class is verified,
        // so a payload of another generic type would fail later, when response.data.data is read.
        onAddContactResponse(e, (ServiceDataResponse<ChangeMelodySettingsResponse>) result);
    }

    public void onAddContactResponse(Exception e,
                                   ServiceDataResponse<ChangeMelodySettingsResponse> response)
    {
        if(e != null)
        {
            PurchasedMelodiesManager.logFailure(manager, "Failed to add contact " + contactName, e);
        }
        else if(response.isSuccess() == false)
        {
            PurchasedMelodiesManager.reportError(manager,"Response is not success for add contact request; " +
                                                                response.message);
        }
        else
        {
            Log.v("PurchasedMelodiesManager", "addContact: return code: " +
                    response.data.data.returnCode + "; id = " + response.data.data.id);

            int contactId = 0;
            String idStr = response.data.data.id;

            // With no melody or an empty id nothing is stored, but the pending count is still
            // decremented below.
            if(melody != null && idStr != null && idStr.length() > 0)
            {
                try
                {
                    // Integer.valueOf accepts only decimal text within int range; "42" gives 42,
                    // while "4x" or "3000000000" throws and leaves contactId at 0.
                    contactId = Integer.valueOf(idStr);
                }
                catch (NumberFormatException ex)
                {
                    PurchasedMelodiesManager.reportError(manager,"Failed to convert id value to int (" +
                                    response.data.data.id + ")");
                }
                // A parsed id of 0 is treated like a failed parse, so no contact and no link are
                // created.
                if(contactId != 0)
                {
                    Contact contact = new Contact(contactId, phoneNumber, contactName);
                    manager.contacts.add(contact);

                    // The contact is added to manager.contacts first because the link-response
                    // handler looks up the Contact to attach to the melody by searching that list
                    // for this id.
                    PurchasedMelodiesManager.addMelodyContactLink(manager, melody, contactId);
                }
            }
            manager.pendingRequests.decrementAndGet();
        }
    }
}

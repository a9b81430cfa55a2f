/*
 * Processes the server reply to a request linking one contact id to one melody. Exceptions and
 * non-success responses go to the manager's error helpers, and a successful response with a
 * non-zero return code is reported as a refusal. With return code 0 it adds the matching Contact
 * from manager.contacts to the melody's contact list, decrements manager.pendingRequests, and then
 * either calls setDefaultMelody(null) when this melody is the current default or simply notifies
 * listeners.
 */
package com.melnerel.android.rbt.data;

import com.melnerel.android.rbt.data.model.ChangeMelodySettingsResponse;
import com.melnerel.android.rbt.data.model.Contact;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;
import com.melnerel.android.rbt.util.Log;

class AddMelodyContactLinkListener implements DataHelper.LoaderListener
{
    final PurchasedMelodiesManager manager;
    final PurchasedMelodyDetailed melody;
    final int contactId;

    AddMelodyContactLinkListener(PurchasedMelodiesManager manager, int contactId,
                                       PurchasedMelodyDetailed melody)
    {
        this.manager = manager;
        this.contactId = contactId;
        this.melody = melody;
    }

    @Override
    public void onComplete(Exception e, Object result)
    {
        onAddMelodyContactLinkResponse(e, (ServiceDataResponse<ChangeMelodySettingsResponse>) result);
    }

    public void onAddMelodyContactLinkResponse(Exception e,
                                   ServiceDataResponse<ChangeMelodySettingsResponse> response)
    {
        if(e != null)
        {
            PurchasedMelodiesManager.logFailure(manager, "Failed to add link ", e);
        }
        else if(response.isSuccess() == false)
        {
            PurchasedMelodiesManager.reportError(manager, "Response is not success for add link request; " +
                                                                response.message);
        }
        else
        {
            Log.v("PurchasedMelodiesManager", "addMelodyContactLink: return code: " +
                    response.data.data.returnCode);

            if(response.data.data.returnCode == 0)
            {
                for(Contact contact: manager.contacts)
                {
                    // The null test must come first: contact.id is a boxed Integer, and comparing
                    // a null id with the int contactId would unbox it and throw
                    // NullPointerException.
                    if(contact.id == null ||
                       contact.id != contactId)
                    {
                        continue;
                    }
                    melody.contacts.add(contact);
                    // The break means only the first contact with a matching id is added to the
                    // melody and gets refType 0 and this melody's id.
                    contact.refType = 0;
                    contact.melodyId = melody.id;

                    break;
                }
                manager.pendingRequests.decrementAndGet();
                Log.v("PurchasedMelodiesManager", "addMelodyContactLink2 (defaultMelodyId = " +
                              manager.defaultMelodyId + "; melody.id = " + melody.id + ")");
                // Linking a contact to the current default melody calls setDefaultMelody(null)
                // instead of a plain notify; e.g. a default of "m1" with melody.id "m1" takes that
                // branch, while a null or empty default never does.
                if(manager.defaultMelodyId != null &&
                   manager.defaultMelodyId.length() > 0 &&
                   melody.id.equals(manager.defaultMelodyId))
                {
                    manager.setDefaultMelody(null);
                }
                else
                {
                    manager.notifyListeners();
                }
            }
            else
            {
                // A refused link leaves the melody and contact lists unchanged.
                PurchasedMelodiesManager.reportError(manager, "Add link refused; return code " + response.data.data.returnCode);
            }
        }
    }
}

/*
 * Runnable that attaches a phone number to a purchased melody using the manager's shared contact
 * list and melody lookup. It first searches manager.contacts for an entry with the same number and
 * a non-zero id. If one exists, it links that id to the melody unless the melody already lists
 * that number; otherwise it passes the name and number to manager.addContact so a new contact is
 * created for the melody. Whichever branch runs, it ends by decrementing manager.pendingRequests
 * and notifying listeners.
 */
package com.melnerel.android.rbt.data;

import com.melnerel.android.rbt.data.model.Contact;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.util.Log;

class AddContactForMelodyTask implements Runnable
{
    final PurchasedMelodiesManager manager;
    final long phoneNumber;
    final String melodyId;
    final String contactName;

    AddContactForMelodyTask(PurchasedMelodiesManager manager,
                            long phoneNumber,
                            String melodyId, String contactName)
    {
        this.manager = manager;
        this.phoneNumber = phoneNumber;
        this.melodyId = melodyId;
        this.contactName = contactName;
    }

    @Override
    public void run()
    {
        boolean linkCreated = false;
        // Zero means no reusable contact was found, which selects the addContact branch below.
        int contactId = 0;

        for(Contact contact: manager.contacts)
        {
            if(phoneNumber == contact.phoneNumber)
            {
                // Entries with id 0 are skipped, so a number known only with id 0 is treated as
                // new and a fresh contact is requested.
                if(contact.id != 0)
                {
                    contactId = contact.id;
                    break;
                }
            }
        }

        PurchasedMelodyDetailed melody = manager.getMelodyById(melodyId);
        if(melody != null)
        {
            if(contactId != 0)
            {
                Log.v("PurchasedMelodiesManager", "addContactForMelody: " +
                        "(melody.contacts.size() = " +
                        melody.contacts.size() + "; contactId = " + contactId + ")");
                // The duplicate check is by phone number, not id: if the melody already holds this
                // number, no link request is sent.
                for(Contact contact: melody.contacts)
                {
                    if(contact.phoneNumber == phoneNumber)
                    {
                        linkCreated = true;
                        Log.v("PurchasedMelodiesManager", "addContactForMelody: contact.phoneNumber == number");
                        break;
                    }
                }
                if(linkCreated == false)
                {
                    PurchasedMelodiesManager.addMelodyContactLink(manager, melody, contactId);
                }
            }
            else
            {
                manager.addContact(contactName, phoneNumber, melody);
            }
        }
        else
        {
            Log.v("PurchasedMelodiesManager", "addContactForMelody 3.1 (melody == <NULL>)!!!");
        }

        // Also reached when the melody lookup returns null, so the pending count drops on every
        // path.
        manager.pendingRequests.decrementAndGet();
        manager.notifyListeners();
    }
}

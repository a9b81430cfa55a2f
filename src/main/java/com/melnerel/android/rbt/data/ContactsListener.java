/*
 * Handles the contacts reply by replacing the manager's cached contact list, then attaching each
 * contact of ref type 0 that has a melody id to that melody's contacts. A contact is skipped when
 * its melody is unknown or already holds it, matched by equality or by id. A success decrements
 * pendingRequests and notifies listeners, balancing the increment made in loadContacts. Failures
 * go through the manager's error helpers instead.
 */
package com.melnerel.android.rbt.data;

import com.melnerel.android.rbt.data.model.Contact;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.data.model.ServiceDataCollectionResponse;
import com.melnerel.android.rbt.util.Log;

import java.util.Iterator;

class ContactsListener implements DataHelper.LoaderListener
{
    final PurchasedMelodiesManager manager;
    ContactsListener(PurchasedMelodiesManager manager){
        this.manager=manager;
    }

    @Override
    public void onComplete(Exception e, Object response) {
        this.handleContacts(e, (ServiceDataCollectionResponse<Contact>)response);
    }

    public void handleContacts(Exception e, ServiceDataCollectionResponse<Contact> result) {
        if(e != null) {
            PurchasedMelodiesManager.logFailure(manager, "Failed to load personal account info", e);
            return;
        }else if(!result.isSuccess()) {
            PurchasedMelodiesManager.reportError(manager, "loadContacts: Personal account info response is not success; " + result.message);
            return;
        }else {
            // The list is cleared and refilled under its own monitor, the same one getContacts
            // takes.
            synchronized(manager.contacts) {
                manager.contacts.clear();
                manager.contacts.addAll(result.data.data.list);
            }

            boolean found;
            PurchasedMelodyDetailed melody;
            Log.v("PurchasedMelodiesManager", "loadContacts: fill");
            Iterator<Contact> iterator = manager.contacts.iterator();
            while(iterator.hasNext()) {
                Contact contact = iterator.next();
                if(contact.refType.intValue() != 0 || contact.melodyId == null)
                    continue;
                melody = manager.melodyStore.getMelodyMap().get(contact.melodyId);
                // A null melody means the id is not in the melody store yet, so the link is
                // dropped rather than kept for later.
                if(melody == null || melody.contacts.contains(contact)) continue;
                found = false;
                // A second check by id, so an entry with the same id is not added twice even when
                // contains() did not match it.
                Iterator<Contact> contactIterator = melody.contacts.iterator();
                while(contactIterator.hasNext()) {
                    if(!contactIterator.next().id.equals(contact.id)) continue;
                    found = true;
                    break;
                }

                if(found) continue;
                // square brackets back to parentheses, the reverse of addContact
                contact.name = contact.name.replace("[", "(");
                contact.name = contact.name.replace("]", ")");
                // The added object is the same instance held in manager.contacts, so the cached
                // list also carries the new name: "Mom [work]" now reads "Mom (work)".
                melody.contacts.add(contact);
            }

            manager.pendingRequests.decrementAndGet();
            manager.notifyListeners();
            return;
        }
    }
}

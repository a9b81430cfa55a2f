/*
 * Subclassing Gson's TypeToken captures the full generic type, a ServiceDataCollectionResponse of
 * Contact, so the loader can parse the contacts reply into it.
 */
package com.melnerel.android.rbt.data;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.data.model.Contact;
import com.melnerel.android.rbt.data.model.ServiceDataCollectionResponse;

class ContactsResponseType extends TypeToken<ServiceDataCollectionResponse<Contact>>
{
final PurchasedMelodiesManager manager;
    ContactsResponseType(PurchasedMelodiesManager manager){
        this.manager=manager;
    }
}

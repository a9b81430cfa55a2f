/*
 * Subclassing Gson's TypeToken keeps ServiceDataCollectionResponse of PurchasedMelody available at
 * runtime so the melodies reply can be parsed into it.
 */
package com.melnerel.android.rbt.data;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.data.model.PurchasedMelody;
import com.melnerel.android.rbt.data.model.ServiceDataCollectionResponse;

class MelodiesResponseType extends TypeToken<ServiceDataCollectionResponse<PurchasedMelody>>
{
final PurchasedMelodiesManager manager;
    MelodiesResponseType(PurchasedMelodiesManager manager){
        this.manager=manager;
    }
}

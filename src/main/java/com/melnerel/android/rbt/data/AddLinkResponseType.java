/*
 * Gson TypeToken subclass keeping ServiceDataResponse<ChangeMelodySettingsResponse> available at
 * run time, so the add-link reply deserializes into the typed response.
 */
package com.melnerel.android.rbt.data;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.data.model.ChangeMelodySettingsResponse;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;

class AddLinkResponseType
        extends TypeToken<ServiceDataResponse<ChangeMelodySettingsResponse>>
{
    final PurchasedMelodiesManager manager;

    AddLinkResponseType(PurchasedMelodiesManager manager)
    {
        this.manager = manager;
    }
}

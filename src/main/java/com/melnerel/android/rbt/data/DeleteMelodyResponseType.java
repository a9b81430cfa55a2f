/*
 * Gson TypeToken capturing ServiceDataResponse<ChangeMelodySettingsResponse>, so the reply to a
 * delete-melody request deserializes with its generic type argument preserved.
 */
package com.melnerel.android.rbt.data;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.data.model.ChangeMelodySettingsResponse;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;

class DeleteMelodyResponseType
        extends TypeToken<ServiceDataResponse<ChangeMelodySettingsResponse>>
{
    final PurchasedMelodiesManager manager;

    DeleteMelodyResponseType(PurchasedMelodiesManager manager)
    {
        this.manager = manager;
    }
}

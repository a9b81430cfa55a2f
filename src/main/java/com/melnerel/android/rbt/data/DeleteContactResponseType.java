/*
 * Subclassing Gson's TypeToken keeps the generic type, ServiceDataResponse of
 * ChangeMelodySettingsResponse, available at runtime so the delete-contact reply parses into it.
 */
package com.melnerel.android.rbt.data;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.data.model.ChangeMelodySettingsResponse;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;

class DeleteContactResponseType extends TypeToken<ServiceDataResponse<ChangeMelodySettingsResponse>>
{
final PurchasedMelodiesManager manager;
    DeleteContactResponseType(PurchasedMelodiesManager manager){
        this.manager=manager;
    }
}

/*
 * Subclassing Gson's TypeToken keeps the generic type, ServiceDataResponse of PersonalAccountInfo,
 * at runtime so the account info reply can be parsed into it.
 */
package com.melnerel.android.rbt.data;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.data.model.PersonalAccountInfo;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;

class GeneralInfoResponseType extends TypeToken<ServiceDataResponse<PersonalAccountInfo>>
{
final PurchasedMelodiesManager manager;
    GeneralInfoResponseType(PurchasedMelodiesManager manager){
        this.manager=manager;
    }
}

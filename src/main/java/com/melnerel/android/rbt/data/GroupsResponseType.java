/*
 * Subclassing Gson's TypeToken keeps ServiceDataCollectionResponse of Group available at runtime
 * for parsing the groups reply.
 */
package com.melnerel.android.rbt.data;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.data.model.Group;
import com.melnerel.android.rbt.data.model.ServiceDataCollectionResponse;

class GroupsResponseType extends TypeToken<ServiceDataCollectionResponse<Group>>
{
final PurchasedMelodiesManager manager;
    GroupsResponseType(PurchasedMelodiesManager manager){
        this.manager=manager;
    }
}

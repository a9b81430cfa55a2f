/*
 * Handles the groups reply the same way contacts are handled. The cached group list is replaced,
 * then each group of ref type 0 with a melody id is attached to that melody. A group is skipped
 * when the melody is unknown or already holds it, by equality or by id. Unlike contact names,
 * group names are left unchanged. A success decrements pendingRequests and notifies listeners;
 * failures go through the manager's error helpers.
 */
package com.melnerel.android.rbt.data;

import com.melnerel.android.rbt.data.model.Group;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.data.model.ServiceDataCollectionResponse;

import java.util.Iterator;

class GroupsListener implements DataHelper.LoaderListener
{
    final PurchasedMelodiesManager manager;
    GroupsListener(PurchasedMelodiesManager manager){
        this.manager=manager;
    }

    @Override
    public void onComplete(Exception e, Object response) {
        this.handleGroups(e, (ServiceDataCollectionResponse<Group>)response);
    }

    public void handleGroups(Exception e, ServiceDataCollectionResponse<Group> result) {
        if(e != null) {
            PurchasedMelodiesManager.logFailure(manager, "Failed to load personal account info", e);
            return;
        }else if(!result.isSuccess()) {
            PurchasedMelodiesManager.reportError(manager, "loadGroups: Personal account info response is not success; " + result.message);
            return;
        }else {
            synchronized(manager.groups) {
                manager.groups.clear();
                manager.groups.addAll(result.data.data.list);
            }

            PurchasedMelodyDetailed melody;
            boolean found;
            // Walks the reply's list rather than the cache. Both hold the same elements after the
            // addAll above, and this way manager.groups is not read outside its lock.
            Iterator<Group> iterator = result.data.data.list.iterator();
            while(iterator.hasNext()) {
                Group group = iterator.next();
                if(group.refType.intValue() != 0 || group.melodyId == null) continue;
                melody = manager.melodyStore.getMelodyMap().get(group.melodyId);
                // Groups whose melody is not yet in the store are skipped, not retried.
                if(melody == null || melody.groups.contains(group)) continue;
                found = false;
                Iterator<Group> groupIterator = melody.groups.iterator();
                while(groupIterator.hasNext()) {
                    if(!groupIterator.next().id.equals(group.id)) continue;
                    found = true;
                    break;
                }

                if(!found)
                    melody.groups.add(group);
            }

            manager.pendingRequests.decrementAndGet();
            manager.notifyListeners();
            return;
        }
    }
}

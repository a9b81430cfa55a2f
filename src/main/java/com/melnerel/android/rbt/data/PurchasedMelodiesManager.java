/*
 * Keeps one shared cache of a user's purchased melodies, contacts, groups, default melody id and
 * subscription flag, filled by asynchronous HTTP requests. loadData reads the saved token and
 * fires four loads, while the other public methods each send one change. Each request raises
 * pendingRequests before it starts. Reply handlers such as GeneralInfoListener lower it once, on
 * success directly or through reportError or logFailure, then call notifyListeners, so
 * isLoadingData is true while any reply is outstanding. Listeners receive a fresh copy of the
 * melody list on every notification.
 */
package com.melnerel.android.rbt.data;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melnerel.android.rbt.data.model.Contact;
import com.melnerel.android.rbt.data.model.Group;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.util.Log;
import com.melnerel.android.rbt.util.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.PurchasedMelodyStore;

public class PurchasedMelodiesManager
{
    /**
     * Service endpoints; every request appends the access token and client parameters as a query
     * string built with String.format.
     */
    private static final String
            LOG_TAG = PurchasedMelodiesManager.class.getSimpleName(),
            URL_GET_PERSONAL_ACCOUNT_INFO = "https://api.example/android/2.0/rbt/common-subscr-service-get-info",
            URL_GET_CONTACTS = "https://api.example/android/2.0/rbt/prc-subscr-a-number-get-list",
            URL_GET_GROUPS = "https://api.example/android/2.0/rbt/prc-subscr-group-get-list",
            URL_ADD_CONTACT = "https://api.example/android/2.0/rbt/prc-subscr-a-number-add",
            URL_DELETE_CONTACT = "https://api.example/android/2.0/rbt/prc-subscr-a-number-del",
            URL_ADD_MELODY_CONTACT_LINK = "https://api.example/android/2.0/rbt/prc-subscr-a-number-melody-link",
            URL_GET_PURCHASED_MELODIES = "https://api.example/android/2.0/rbt/prc-subscr-melody-get-list",
            URL_DELETE_MELODY = "https://api.example/android/2.0/rbt/prc-subscr-melody-del",
            URL_SET_DEFAULT_MELODY = "https://api.example/android/2.0/rbt/prc-subscr-defaultmelody-edit";

    /**
     * Created lazily by instance() and kept for the process, so every caller shares one cache.
     */
    private static PurchasedMelodiesManager sInstance;
    final PurchasedMelodyStore melodyStore = new PurchasedMelodyStore();
    /**
     * Number of requests in flight: raised by each request method, lowered once per reply by the
     * handlers or the error helpers, and forced to 0 by cancel.
     */
    final AtomicInteger pendingRequests = new AtomicInteger(0);
    /**
     * Both lists are replaced wholesale by GroupsListener and ContactsListener under their own
     * locks. Their elements are also linked into the melodies' groups and contacts lists.
     */
    final List<Group> groups = new ArrayList<>();
    final List<Contact> contacts = new ArrayList<>();
    /**
     * Copy-on-write lets notifyListeners iterate while listeners are added or removed on other
     * threads, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<PurchasedMelodiesManager.IPurchasedMelodiesLoadingListener> listeners = new CopyOnWriteArrayList<>();
    private String token;
    boolean subscribed = false;
    /**
     * Holds only the most recently started request, so cancel reaches that one alone.
     */
    private DataHelper.AsyncLoader<?> currentLoader;

    /**
     * Null when there is no default melody. It is set from the account info reply, and
     * setDefaultMelody compares against it.
     */
    String defaultMelodyId;

    /**
     * Static bridges let the listener and task classes in this package reach the private instance
     * methods.
     */
    static void addMelodyContactLink(PurchasedMelodiesManager manager, PurchasedMelodyDetailed melody, int contactId)
    {
        manager.addMelodyContactLink(melody, contactId);
    }

    static void reportError(PurchasedMelodiesManager manager, String logMessage)
    {
        manager.reportError(logMessage);
    }

    static void logFailure(PurchasedMelodiesManager manager, String logMessage, Throwable e)
    {
        manager.logFailure(logMessage, e);
    }

    private PurchasedMelodiesManager()
    {

    }

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static PurchasedMelodiesManager instance()
    {
        if(sInstance == null)
        {
            sInstance = new PurchasedMelodiesManager();
        }

        return sInstance;
    }

    /**
     * Without a token nothing is sent and pendingRequests is not raised, so the counter stays
     * balanced.
     */
    private void loadGeneralInfo()
    {
        if(token != null)
        {
            pendingRequests.incrementAndGet();
            currentLoader = DataHelper
                    .asyncQueue()
                    .load(String.format("%s?access_token=%s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET",
                            URL_GET_PERSONAL_ACCOUNT_INFO,
                            token))
                    .as(new GeneralInfoResponseType(this))
                    .setCallback(new GeneralInfoListener(this));
        }
    }

    private void loadMelodies()
    {
        if(token != null)
        {
            pendingRequests.incrementAndGet();
            currentLoader = DataHelper
                    .asyncQueue()
                    .load(String.format("%s?access_token=%s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET",
                            URL_GET_PURCHASED_MELODIES,
                            token))
                    .as(new MelodiesResponseType(this))
                    .setCallback(new MelodiesListener(this));
        }
    }

    private void loadContacts()
    {
        if(token != null)
        {
            pendingRequests.incrementAndGet();
            currentLoader = DataHelper
                    .asyncQueue()
                    .load(String.format("%s?access_token=%s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET",
                            URL_GET_CONTACTS,
                            token))
                    .as(new ContactsResponseType(this))
                    .setCallback(new ContactsListener(this));
        }
    }

    private void loadGroups()
    {
        if(token != null)
        {
            pendingRequests.incrementAndGet();
            currentLoader = DataHelper
                    .asyncQueue()
                    .load(String.format("%s?access_token=%s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET",
                            URL_GET_GROUPS,
                            token))
                    .as(new GroupsResponseType(this))
                    .setCallback(new GroupsListener(this));
        }
    }

    /**
     * Synchronized, so two replies finishing together notify one after the other. Each
     * notification takes one snapshot of the melody map and hands that same list to every
     * listener.
     */
    final synchronized void notifyListeners()
    {
        final ArrayList<PurchasedMelodyDetailed> melodies = getPurchasedMelodies();
        for(PurchasedMelodiesManager.IPurchasedMelodiesLoadingListener listener : listeners)
        {
            if(listener != null)
            {
                listener.onUserMelodiesLoaded(melodies);
            }
        }
    }

    /**
     * The guards reject a null or empty name or a zero number without touching pendingRequests. A
     * negative number passes here, unlike in addContactForMelody.
     */
    final void addContact(String name,
                                 long number,
                                 final PurchasedMelodyDetailed melodyToLinkWith)
    {
        if(name == null || number == 0 || name.length() <= 0) return;

        Log.v(LOG_TAG,
                "addContact (defaultMelodyId = " + defaultMelodyId
                        + "; melodyToLinkWith.id = " + (melodyToLinkWith == null ? "NULL" : melodyToLinkWith.id) + ")");

        pendingRequests.incrementAndGet();
        // For example, "Mom (work)" becomes "Mom [work]" and then "Mom+%5Bwork%5D" after UTF-8 URL
        // encoding; ContactsListener maps the brackets back.
        String encodedName;
        try
        {
            // parentheses are sent as square brackets
            encodedName = URLEncoder.encode(name.replace("(", "[").replace(")", "]"), "UTF-8");
        } catch(UnsupportedEncodingException e)
        {
            encodedName = name;
            reportError("Failed to encode contact name for url (name = " + name + ")");
        }

        // The request sends encodedName, but AddContactListener receives the raw name.
        currentLoader = DataHelper
                .asyncQueue()
                .load(String.format("%s?access_token=%s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&title=%s&a_number=%d",
                        URL_ADD_CONTACT,
                        token,
                        encodedName,
                        number))
                .as(new AddLinkResponseType(this))
                .setCallback(new AddContactListener(this, name, melodyToLinkWith, number));
    }

    /**
     * Linear scan of the cached contacts, returning the first match by id, or null when none
     * matches.
     */
    private Contact findContactById(int contactId)
    {
        Contact contact = null;
        for(Contact c : contacts)
        {
            if(c.id == contactId)
            {
                contact = c;
                break;
            }
        }
        return contact;
    }

    private void addMelodyContactLink(final PurchasedMelodyDetailed melody, int contactId)
    {
        // A zero contact id, or a melody without an id, sends nothing.
        if(melody == null || melody.id == null || contactId == 0) return;
        Log.v(LOG_TAG, "addMelodyContactLink1 (defaultMelodyId = " + defaultMelodyId + "; melody.id = " + melody.id + ")");
        pendingRequests.incrementAndGet();
        currentLoader = DataHelper
                .asyncQueue()
                .load(String.format("%s?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&access_token=%s&id=%s&melody_id=%s",
                        URL_ADD_MELODY_CONTACT_LINK,
                        token,
                        contactId,
                        melody.id))
                .as(new DeleteMelodyResponseType(this))
                .setCallback(new AddMelodyContactLinkListener(this, contactId, melody));
    }

    /**
     * Does nothing unless the contact is in the cached list. Otherwise it drops every entry with
     * that id from each melody, then removes the cached entry itself.
     */
    final void removeContactById(int id)
    {
        Contact foundContact = findContactById(id);
        if(foundContact != null)
        {
            for(PurchasedMelodyDetailed melody : melodyStore.getMelodyMap().values())
            {
                // Iterates a copy so that removing from melody.contacts inside the loop does not
                // disturb the iteration.
                for(Contact c : new ArrayList<>(melody.contacts))
                {
                    if(c.id != null && c.id == id)
                    {
                        melody.contacts.remove(c);
                    }
                }
            }

            contacts.remove(foundContact);
        }
    }

    private void reportError(String logMessage)
    {
        logFailure(logMessage, null);
    }

    /**
     * Every error path ends here, lowering pendingRequests and notifying listeners just as a
     * success would. This lets isLoadingData return to false, and listeners still receive the
     * current cache after a failure.
     */
    private void logFailure(String logMessage, Throwable e)
    {
        Log.e(LOG_TAG, logMessage, e);
        pendingRequests.decrementAndGet();
        notifyListeners();
    }

    /**
     * Clears the cache but leaves the token, pendingRequests and listeners alone, and sends no
     * notification.
     */
    public void deleteCachedData()
    {
        melodyStore.getMelodyMap().clear();
        groups.clear();
        contacts.clear();
        defaultMelodyId = null;
        subscribed = false;
    }

    /**
     * The token is read after logoutIfSIMCardChanged runs, so this call sees the stored token as
     * that check leaves it.
     */
    public void loadData(@NonNull Context context)
    {
        PurchaseHelper.logoutIfSIMCardChanged(context);

        token = PreferenceHelper.getToken(context);
        if(token != null && token.length() > 0)
        {
            Log.v(LOG_TAG, "loadData");

            if(token != null && token.length() > 0)
            {
                // Each of the four calls raises pendingRequests by one, so isLoadingData stays
                // true until all four handlers have reported.
                loadGeneralInfo();
                loadMelodies();
                loadContacts();
                loadGroups();
            }
        } else
        {
            // With no token no request is made, but listeners are still notified with the current
            // cached melodies.
            subscribed = false;
            notifyListeners();
        }
    }

    public void addListener(PurchasedMelodiesManager.IPurchasedMelodiesLoadingListener listener)
    {
        // Duplicates and null are ignored, so a listener is notified once per event however often
        // it registers.
        if(listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(PurchasedMelodiesManager.IPurchasedMelodiesLoadingListener listener)
    {
        if(listener != null)
        {
            listeners.remove(listener);
        }
    }

    public String getDefaultMelodyId()
    {
        return defaultMelodyId;
    }

    /**
     * Returns the live list, not a copy. The lock is released on return, so callers iterate it
     * unlocked.
     */
    public List<Group> getGroups()
    {
        synchronized(groups)
        {
            return groups;
        }
    }

    public List<Contact> getContacts()
    {
        synchronized(contacts)
        {
            return contacts;
        }
    }

    public ArrayList<PurchasedMelodyDetailed> getPurchasedMelodies()
    {
        // A new list on each call, so callers may reorder or shrink it without affecting the map;
        // the melody objects themselves are shared.
        return new ArrayList<>(melodyStore.getMelodyMap().values());
    }

    public boolean isLoadingData()
    {
        return pendingRequests.get() > 0;
    }

    public PurchasedMelodyDetailed getMelodyById(String id)
    {
        PurchasedMelodyDetailed melody = this.melodyStore.getMelodyMap().get(id);
        Log.v(LOG_TAG, "getMelodyById: id = " + id + "; melody: " + (melody == null ? "is <NULL>!" : melody.statisticsInfo()));
        return melody;
    }

    public boolean isUserSubscribed()
    {
        return subscribed;
    }

    /**
     * Resets the counter to 0 regardless of how many requests were in flight, so isLoadingData
     * reports false at once.
     */
    public void cancel()
    {
        if(currentLoader != null) currentLoader.cancel();
        pendingRequests.set(0);
        currentLoader = null;
    }

    /**
     * A null melody, or one with a null or empty id, sends nothing.
     */
    public void deleteMelody(final PurchasedMelodyDetailed melody)
    {
        if(melody == null || melody.id == null || melody.id.length() <= 0)
        {
            return;
        }
        pendingRequests.incrementAndGet();

        currentLoader = DataHelper
                .asyncQueue()
                .load(String.format("%s?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&access_token=%s&melody_id=%s&channel=main&statistic=0",
                        URL_DELETE_MELODY,
                        token,
                        melody.id))
                .as(new DefaultMelodyResponseType(this))
                .setCallback(new DeleteMelodyListener(this, melody));
    }

    public void setDefaultMelody(final String id)
    {
        // A null or empty id sends "day" as the melody id. The method returns early when nothing
        // would change: an old default of "42" with id "42", or no old default with no id. An old
        // default of "42" with a null id still sends "day".
        final boolean hasMelodyId = id != null && id.length() > 0;
        String localDefaultMelodyId = hasMelodyId ? id : "day";
        String localOldDefaultMelodyId = getDefaultMelodyId();
        if(localOldDefaultMelodyId != null && localOldDefaultMelodyId.equals(localDefaultMelodyId) || localOldDefaultMelodyId == null && !hasMelodyId)
            return;
        pendingRequests.incrementAndGet();

        currentLoader = DataHelper
                .asyncQueue()
                .load(String.format("%s?access_token=%s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&melody_id=%s&channel=main&statistic=0",
                        URL_SET_DEFAULT_MELODY,
                        token,
                        localDefaultMelodyId))
                .as(new AddContactResponseType(this))
                .setCallback(new DefaultMelodyChangeListener(this, localDefaultMelodyId, hasMelodyId, id));
    }

    public void addContactForMelody(final String contactName,
                                    final long phone,
                                    final String melodyId)
    {
        Log.v(LOG_TAG, "addContactForMelody (defaultMelodyId = " + defaultMelodyId + "; melodyId = " + melodyId + "; number = " + phone +
                "; contactName = " + contactName + ")");
        // Requires a positive phone number. The counter is raised here, and the queued task runs
        // on the queue's single thread.
        if(contactName != null && phone > 0 && contactName.length() > 0)
        {
            pendingRequests.incrementAndGet();
            DataHelper
                    .asyncQueue()
                    .executeInSingleThreadQueue(new AddContactForMelodyTask(this, phone, melodyId, contactName));
        }
    }

    /**
     * Sends nothing for id 0 or for an id not in the cached contacts, so the counter is only
     * raised when a request actually goes out.
     */
    public void deleteContact(final int contactId)
    {
        if(contactId == 0) return;

        final Contact contact = findContactById(contactId);
        if(contact == null) return;

        pendingRequests.incrementAndGet();

        currentLoader = DataHelper
                .asyncQueue()
                .load(String.format("%s?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&access_token=%s&id=%s",
                        URL_DELETE_CONTACT,
                        token,
                        contactId))
                .as(new DeleteContactResponseType(this))
                .setCallback(new DeleteContactListener(this, contactId, contact));
    }

    /**
     * Interface for purchased melodies loading listeners
     */
    public interface IPurchasedMelodiesLoadingListener
    {
        /**
         * Called when we have loaded list of purchased melodies
         * @param userMelodies List of purchased melodies
         */
        void onUserMelodiesLoaded(ArrayList<PurchasedMelodyDetailed> userMelodies);
    }
}

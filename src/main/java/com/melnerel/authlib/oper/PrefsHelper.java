/*
 * Persists the library's authorization state in one private SharedPreferences file: the token, two
 * timestamps, a subscribed flag, the agreement flag, and a salted SHA-256 hash of the last user id
 * together with its type. Each save method writes through one shared editor and commits at once.
 * isSameAuthorizedSIMCard ties these together: it needs a saved token, and then either records the
 * current device id through saveAuthParams on first use, or hashes it again with the stored salt
 * and compares.
 */
package com.melnerel.authlib.oper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.melnerel.authlib.AuthHelper;
import com.melnerel.authlib.log.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class PrefsHelper {
    private SharedPreferences prefs;
    /**
     * Created once in the constructor and reused by every save method; each of them commits right
     * after its puts, so no edits are left pending between calls.
     */
    private SharedPreferences.Editor editor;

    private String prefsName = "AuthLib";
    private static final String PREF_VISUALIZATION = "visualization";
    private static final String PREF_VISUALIZATION_RANDOM = "random";
    private static final String PREF_TOKEN = "TOKEN";
    private static final String PREF_LAST_CHECK_STATUS_DATE = "LAST_CHECK_STATUS_DATE";
    private static final String PREF_LAST_GET_TOKEN_DATE = "LAST_GET_TOKEN_DATE";
    private static final String PREF_LAST_USER_ID_TYPE = "last_user_id_type";
    private static final String PREF_LAST_USER_ID_HASH = "last_user_id_hash";
    private static final String PREF_LAST_USER_ID_HASH_SALT = "last_user_id_hash_salt";

    private static final String PREF_USER_AGREED_AGREEMENT = "USER_AGREED_AGREEMENT";

    public PrefsHelper(Context context, String prefsName) {
        this.prefsName = prefsName;
        editor = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return prefs.getString(PREF_TOKEN, null);
    }

    public void saveToken(String provisioningToken) {
        editor.putString(PREF_TOKEN, provisioningToken);
        editor.commit();
    }

    /**
     * A fresh salt is drawn on every call, so saving the same id twice stores different hashes,
     * and later checks must use the salt stored next to it. The salt is kept as Base64 text and
     * decoded again in isSameAuthorizedSIMCard.
     */
    public void saveAuthParams(int userIdType, String userId) {
        editor.putInt(PREF_LAST_USER_ID_TYPE, userIdType);
        byte[] salt = generateSalt();
        String userIdHash = hashUserId(userId, salt);
        editor.putString(PREF_LAST_USER_ID_HASH_SALT, Base64.encodeToString(salt, 0));
        editor.putString(PREF_LAST_USER_ID_HASH, userIdHash);
        editor.commit();
    }

    /**
     * Stored as a string under the visualization key: random means subscribed, and anything else,
     * including a missing key (read as normal), means not subscribed.
     */
    public boolean wasSubscribed() {
        return prefs.getString(PREF_VISUALIZATION, "normal").equals(PREF_VISUALIZATION_RANDOM);
    }

    public void saveSubscribed(boolean subscribed) {
        if (subscribed)
            editor.putString(PREF_VISUALIZATION, PREF_VISUALIZATION_RANDOM);
        else
            editor.putString(PREF_VISUALIZATION, "normal");

        editor.commit();
    }

    /**
     * Stored as text: for example, 1500 becomes "1500" and is parsed back by
     * getLastCheckStatusDate.
     */
    public void saveLastCheckStatusDate(long lastCheckStatus) {
        editor.putString(PREF_LAST_CHECK_STATUS_DATE, "" + lastCheckStatus);
        editor.commit();
    }

    /**
     * Returns -1 when nothing or an empty string was saved; a non-numeric value makes
     * Long.parseLong throw NumberFormatException.
     */
    public long getLastCheckStatusDate() {
        String lastCheckStatusString = prefs.getString(PREF_LAST_CHECK_STATUS_DATE, null);
        if (lastCheckStatusString != null && !lastCheckStatusString.equals(""))
            return Long.parseLong(lastCheckStatusString);
        return -1;
    }

    public void saveLastGetTokenDate(long lastCheckStatus) {
        editor.putString(PREF_LAST_GET_TOKEN_DATE, "" + lastCheckStatus);
        editor.commit();
    }

    /**
     * Uses the same -1 rule as getLastCheckStatusDate.
     */
    public long getLastGetTokenDate() {
        String lastGetTokenDateString = prefs.getString(PREF_LAST_GET_TOKEN_DATE, null);
        if (lastGetTokenDateString != null && !lastGetTokenDateString.equals(""))
            return Long.parseLong(lastGetTokenDateString);
        return -1;
    }

    public void saveUserAgreedAgreement(boolean agreed) {
        editor.putBoolean(PREF_USER_AGREED_AGREEMENT, agreed);
        editor.commit();
    }

    public boolean getUserAgreedAgreement() {
        return prefs.getBoolean(PREF_USER_AGREED_AGREEMENT, false);
    }

    /**
     * Drops the token, the subscription flag, both timestamps and the saved id type, hash and salt
     * in one commit; the agreement flag stays unless clearAgreement is true. Afterwards getToken
     * returns null, so isSameAuthorizedSIMCard returns null.
     */
    public void clearAuthInfo(boolean clearAgreement) {
        editor.remove(PREF_TOKEN);
        editor.remove(PREF_VISUALIZATION);
        editor.remove(PREF_LAST_CHECK_STATUS_DATE);
        editor.remove(PREF_LAST_GET_TOKEN_DATE);

        editor.remove(PREF_LAST_USER_ID_TYPE);
        editor.remove(PREF_LAST_USER_ID_HASH);
        editor.remove(PREF_LAST_USER_ID_HASH_SALT);

        if (clearAgreement)
            editor.remove(PREF_USER_AGREED_AGREEMENT);
        editor.commit();
    }

    /**
     * Use this carefully. Can return null if not we have not authorized yet (empty token)
     * @param context Any context will work.
     * @return null - if we have not authorized yet (empty token);
     * true - if we have saved idType and idHash are matching with values retrieved from current device;
     * or true and saveAuthParams() will be called in order to save idType and idHash if they were
     * not found previously;
     * false - if given data doesn't match saved.
     */
    @Nullable
    public Boolean isSameAuthorizedSIMCard(@NonNull Context context) {
        if (getToken() == null)
            return null;

        Boolean resultRightTel = null;

        // MIN_VALUE marks a type that was never saved; if any of the three values is missing, the
        // method takes the first-use branch.
        int idType = prefs.getInt(PREF_LAST_USER_ID_TYPE, Integer.MIN_VALUE);
        String idHash = prefs.getString(PREF_LAST_USER_ID_HASH, null);
        String idHashSaltString = prefs.getString(PREF_LAST_USER_ID_HASH_SALT, null);

        // id types: 85400 - IMSI, 85401 - MSISDN
        if (idType == Integer.MIN_VALUE || idHashSaltString == null || idHash == null) {
            // On first use it prefers the id from getImsi (type 85400) and falls back to getMsisdn
            // (type 85401); an empty string counts as absent. If neither yields an id, nothing is
            // saved and the result stays null.
            String imsi = AuthHelper.getImsi(context);
            if (imsi != null && imsi.length() > 0)
                idType = 85400;
            else {
                imsi = AuthHelper.getMsisdn(false, context);
                if (imsi != null && imsi.length() > 0)
                    idType = 85401;
            }
            if (imsi != null && idType != Integer.MIN_VALUE) {
                this.saveAuthParams(idType, imsi);
                resultRightTel = true;
            }
        } else {
            resultRightTel = false; // unless the current SIM's id matches the saved one
            String currentId = null;
            // An unknown saved type, or a current id that cannot be read, leaves currentId null,
            // so the result is false.
            if (idType == 85400)
                currentId = AuthHelper.getImsi(context);
            else if (idType == 85401)
                currentId = AuthHelper.getMsisdn(false, context);
            if (currentId != null) {
                byte[] salt = Base64.decode(idHashSaltString, 0);
                String currentIdHash = hashUserId(currentId, salt);
                // A given salt and id always hash to the same value, so a saved IMSI read back
                // unchanged gives true, and a different IMSI gives false.
                resultRightTel = idHash.equals(currentIdHash);
            }
        }

        return resultRightTel;
    }

    private byte[] generateSalt() {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[256];
        random.nextBytes(salt);
        return salt;
    }

    private String hashUserId(@NonNull String userId, @NonNull byte[] salt) {
        String resultHash = null;
        String TAG = "PrefsHelper";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            // The salt goes in before the id bytes; changing this order, or the charset used by
            // getBytes, would stop every stored hash from matching.
            md.update(salt);
            md.update(userId.getBytes());
            // TODO добавить нормального хэширования
            resultHash = new String(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // On failure the method returns null instead of throwing.
            Log.e(TAG, "SHA-256 Algorithm not found; cannot hash id", e);
        }

        return resultHash;
    }
}

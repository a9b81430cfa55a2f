/*
 * Turns the server's JSON text into result objects: read yields null for a null or non-object
 * text, and each parse method then copies fields, with defaults for any that are missing.
 */
package unnamed;

import com.melnerel.authlib.AuthHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the authorization server's JSON answers: {"success":true|false, "error_code":N, "token":"...",
 * "message":"...", "status":"none|na|active|blocked"}. Returns null for what is not such an answer.
 */
public class ResponseParser {

    // in the order of AuthHelper.STATUS_NONE .. STATUS_BLOCKED
    private static final List<String> STATUSES = Arrays.asList("none", "na", "active", "blocked");

    public ResponseParser(AuthHelper helper) {
    }

    public ParseResult parse(String response) {
        JSONObject json = read(response);
        if (json == null) {
            return null;
        }
        ParseResult result = new ParseResult();
        result.success = json.optBoolean("success");
        // A missing success flag reads as false, a missing error_code as ERROR_CODE_UNKNOWN and a
        // missing token as null.
        result.errorCode = json.optInt("error_code", AuthHelper.ERROR_CODE_UNKNOWN);
        result.token = json.optString("token", null);
        return result;
    }

    public VerifyResult parseVerification(String response) {
        JSONObject json = read(response);
        if (json == null) {
            return null;
        }
        VerifyResult result = new VerifyResult();
        result.success = json.optBoolean("success");
        result.token = json.optString("token", null);
        result.errorCode = json.optInt("error_code", AuthHelper.ERROR_CODE_UNKNOWN);
        return result;
    }

    public SubscriptionResult parseSubscription(String response) {
        JSONObject json = read(response);
        if (json == null) {
            return null;
        }
        SubscriptionResult result = new SubscriptionResult();
        result.success = json.optBoolean("success");
        result.message = json.optString("message", null);
        // A missing status reads as an empty string, which is not in the list; "active" is index 2
        // and gives STATUS_NONE + 2, which relies on the status constants being consecutive.
        int index = STATUSES.indexOf(json.optString("status"));
        // An unrecognised status, a missing one included, maps to STATUS_NO_DATA.
        result.status = index < 0 ? AuthHelper.STATUS_NO_DATA : AuthHelper.STATUS_NONE + index;
        return result;
    }

    private static JSONObject read(String response) {
        if (response == null) {
            return null;
        }
        try {
            // A JSON array or plain text throws here and becomes null, just as a null response
            // does.
            return new JSONObject(response);
        } catch (JSONException e) {
            return null;
        }
    }
}

/*
 * Blocking HTTP client for the authorization server. Each public call names an endpoint and its
 * parameters and hands them to request. request builds a form-encoded query with the client id and
 * secret first, sends it as a GET query or a POST body, and returns the body text, or null on an
 * I/O failure. The status of the latest request is kept in responseCode, which the Bundle form of
 * verify reads right after its own request, so the value it reads belongs to the last call made on
 * this instance.
 */
package com.melnerel.authlib.net;

import android.os.Bundle;
import android.os.Handler;

import com.melnerel.authlib.AuthErrorException;
import com.melnerel.authlib.AuthHelper;
import com.melnerel.authlib.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The authorization server's client. Every call blocks and returns the server's answer (JSON text),
 * null when the server cannot be reached.
 */
public class NetTalker {

    private static final String TAG = "NetTalker";
    private static final String SERVER_URL = "https://auth.ringback.example/authlib/";

    /**
     * Status of the most recent request; a failure before the status is read leaves the previous
     * value.
     */
    private int responseCode;

    public String register(int method, String id, String clientId, String clientSecret, Handler handler) {
        return request("POST", "register", clientId, clientSecret, "type", type(method), "id", id);
    }

    public String authorize(int method, String id, String clientId, String clientSecret, Handler handler) {
        return request("POST", "authorize", clientId, clientSecret, "type", type(method), "id", id);
    }

    public String checkToken(String token, String clientId, String clientSecret, Handler handler) {
        return request("GET", "token", clientId, clientSecret, "access_token", token);
    }

    public String verify(String code, String clientId, String clientSecret, String type, String id, Handler handler) {
        return request("POST", "verify", clientId, clientSecret, "code", code, "type", type, "id", id);
    }

    // the answer's HTTP status under ERROR_CODE: 200 when the server accepted the request
    public Bundle verify(int method, String code, String id, String clientId, String clientSecret, Handler handler) {
        Bundle b = new Bundle();
        String res = verify(code, clientId, clientSecret, type(method), id, handler);
        // A null answer means the request failed, so the code is ERROR_CODE_UNKNOWN rather than a
        // stale status; a 403 with a body gives 403.
        b.putInt(AuthErrorException.ERROR_CODE, res == null ? AuthHelper.ERROR_CODE_UNKNOWN : responseCode);
        return b;
    }

    public String subscribe(String clientId, String clientSecret, String token, String channel, String beenumber, int confirmationType) {
        return request("POST", "subscription/subscribe", clientId, clientSecret, "access_token", token,
                "channel", channel, "beenumber", beenumber, "confirmation_type", String.valueOf(confirmationType));
    }

    public String unsubscribe(String clientId, String clientSecret, String token, String beenumber) {
        return request("POST", "subscription/unsubscribe", clientId, clientSecret, "access_token", token, "beenumber", beenumber);
    }

    public String checkSubscriptionStatus(String clientId, String clientSecret, String token, String beenumber) {
        return request("GET", "subscription/status", clientId, clientSecret, "access_token", token, "beenumber", beenumber);
    }

    private static String type(int method) {
        // Any method other than METHOD_IMSI is sent as msisdn.
        return method == AuthHelper.METHOD_IMSI ? "imsi" : "msisdn";
    }

    private static String encode(String value) throws IOException {
        // A null value is sent as empty, so a null id gives "id="; values are UTF-8
        // percent-encoded, while names are appended as written.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * GET puts the parameters in the query, POST sends them as a form. The answer's body is returned
     * for error statuses too: it carries the error code.
     */
    private String request(String method, String path, String clientId, String clientSecret, String... params) {
        try {
            StringBuilder query = new StringBuilder("client_id=").append(encode(clientId))
                    .append("&client_secret=").append(encode(clientSecret));
            // params must come in name, value pairs; an odd count would read past the array's end.
            // Example: client id a, secret b and params access_token, "t x" give
            // client_id=a&client_secret=b&access_token=t+x.
            for (int i = 0; i < params.length; i += 2) {
                query.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
            }
            // Only GET appends the query to the URL; POST writes the same text as the body below.
            String url = SERVER_URL + path + ("GET".equals(method) ? "?" + query : "");
            String server = System.getProperty("rbt.server");
            if (server != null) {
                // The rbt.server system property replaces the scheme, host and port, while getFile
                // keeps the path and any query.
                url = server + new URL(url).getFile();
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", AuthHelper.appName + "/" + AuthHelper.appVersion
                    + " (" + AuthHelper.appPackage + "; Android " + AuthHelper.androidVersion + ")");
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            responseCode = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, so the server's error JSON
            // still reaches the parser.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) { // an error status without a body
                in = new ByteArrayInputStream(new byte[0]);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            Log.i(TAG, method + " " + path + " -> " + responseCode);
            // The body is decoded as UTF-8 whatever the status.
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, method + " " + path + " failed", e);
            // Any I/O failure, such as no connection or a failed read, is logged and reported as
            // null.
            return null;
        }
    }
}

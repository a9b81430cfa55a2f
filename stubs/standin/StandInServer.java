// Stands in for the melody store's API and the operator's authorization server (a local JDK HttpServer).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Catalogue from stubs/standin/catalogue.json; authorization, accounts, money and push state in memory.
 * Tests start it with start(0), point the app at url() through -Drbt.server and drive it with the public methods.
 */
public class StandInServer implements HttpHandler {

    private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("API_USERNAME:API_PASSWORD".getBytes(StandardCharsets.UTF_8));
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final JsonObject UNAUTHORIZED = new JsonObject();
    private static final byte[] MP3 = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] PNG = png(8, 8);

    private final HttpServer server;
    private final JsonObject catalogue;
    private String timestamp;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>(), codeTypes = new HashMap<>(), tokens = new HashMap<>(), msisdns = new HashMap<>(), pushes = new HashMap<>();
    private final Set<String> registered = new HashSet<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Map<String, String>> registrations = new ArrayList<>();
    private final Map<String, Object[]> overrides = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextId = 1;

    private static class Account {
        int balance;
        boolean subscribed;
        String defaultMelody = "-1";
        final Map<String, JsonObject> melodies = new LinkedHashMap<>();
        final List<JsonObject> contacts = new ArrayList<>();
        final List<JsonObject> groups = new ArrayList<>();
    }

    private StandInServer(int port) throws IOException {
        File file = new File("stubs/standin/catalogue.json");
        // The whole store is this fixed catalogue, read once at start; nothing served afterwards
        // adds melodies or categories to it.
        InputStream in = file.exists() ? new FileInputStream(file) : StandInServer.class.getResourceAsStream("catalogue.json");
        try {
            catalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        timestamp = catalogue.get("timestamp").getAsString();
        for (Map.Entry<String, JsonElement> push : catalogue.getAsJsonObject("push").entrySet()) {
            pushes.put(push.getKey(), push.getValue().toString());
        }
        // Listens on the loopback address only, so just this machine reaches it; port 0 takes any
        // free port, which url() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server could not start", e);
        }
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- for tests

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void setTimestamp(String dateString) {
        timestamp = dateString;
    }

    /** The last SMS code sent to this imsi or msisdn, null if none. */
    public synchronized String smsCode(String id) {
        return codes.get(id);
    }

    /** From now on the account of this imsi is the account of this msisdn. */
    public synchronized void setMsisdn(String imsi, String msisdn) {
        msisdns.put(imsi, msisdn);
    }

    /** A token for the subscriber as if it had passed the SMS check. */
    public synchronized String issueToken(String subscriberId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, subscriberId);
        return token;
    }

    public synchronized void fund(String subscriberId, int amount) {
        account(subscriberId).balance += amount;
    }

    public synchronized int balance(String subscriberId) {
        return account(subscriberId).balance;
    }

    public synchronized void subscribe(String subscriberId) {
        account(subscriberId).subscribed = true;
    }

    public synchronized void addGroup(String subscriberId, String name, String melodyId) {
        JsonObject group = new JsonObject();
        group.addProperty("id", nextId++);
        group.addProperty("name", name);
        group.addProperty("ref_type", 0);
        group.addProperty("melody_id", melodyId);
        account(subscriberId).groups.add(group);
    }

    /** The item object (json) served for /EventAPI/json?collection=push&id=<id>; "{server}" in it becomes url(). */
    public synchronized void addPush(String id, String json) {
        pushes.put(id, json);
    }

    public synchronized List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations);
    }

    public synchronized void override(String pathPrefix, int status, String body) {
        overrides.put(pathPrefix, new Object[]{status, body});
    }

    public synchronized void clearOverrides() {
        overrides.clear();
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = params("POST".equals(method) ? new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8) : null);
        params.putAll(form);
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        synchronized (this) {
            requests.add(method + " " + exchange.getRequestURI());
            Object[] override = null;
            for (Map.Entry<String, Object[]> entry : overrides.entrySet()) {
                if (path.startsWith(entry.getKey())) {
                    override = entry.getValue();
                }
            }
            if (override != null) {
                status = (Integer) override[0];
                body = ((String) override[1]).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/media/")) {
                type = "audio/mpeg";
                // Every /media/ path gets these same fixed bytes, whatever melody id it names,
                // rather than that melody's own audio.
                body = MP3;
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                // Every /img/ path gets the same 8x8 grey picture; the width and height in a
                // background_url never change its size.
                body = PNG;
            } else {
                JsonElement answer = answer(path, params, form, exchange.getRequestHeaders().getFirst("Authorization"));
                status = answer == null ? 404 : answer == UNAUTHORIZED ? 401 : 200;
                body = status == 200 ? GSON.toJson(answer).getBytes(StandardCharsets.UTF_8) : new byte[0];
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonElement answer(String path, Map<String, String> p, Map<String, String> form, String authorization) {
        String[] s = path.split("/");
        if (path.equals("/android/2.0/app/_ping")) {
            return success(true);
        } else if (path.equals("/android/2.0/app/rbt/timestamp")) {
            JsonObject data = new JsonObject();
            data.addProperty("date_string", timestamp);
            return data(data);
        } else if (path.equals("/android/2.0/app/rbt/pages")) {
            JsonArray list = new JsonArray();
            for (JsonElement c : catalogue.getAsJsonArray("categories")) {
                JsonObject category = c.getAsJsonObject().deepCopy();
                category.addProperty("background_url", url() + "/img/bg_" + category.get("id").getAsInt() + "_{width}x{height}.png");
                list.add(category);
            }
            JsonObject data = new JsonObject();
            data.add("rbt", list);
            return data(data);
        } else if (path.equals("/android/2.0/app/rbt/banner")) {
            return data(JsonParser.parseString(catalogue.get("banner").toString().replace("{server}", url())));
        } else if (path.startsWith("/android/rbt/items/") && s.length == 7) {
            return page(s[4], null, s[5], s[6]);
        } else if (path.startsWith("/android/rbt/search/") && s.length == 7) {
            return page(null, decode(s[4]).toLowerCase(), s[5], s[6]);
        } else if (path.startsWith("/android/rbt/item/") && s.length == 5) {
            JsonObject item = item(decode(s[4]));
            if (item != null) {
                item.addProperty("item_id", item.get("melody_id").getAsString());
            }
            return item;
        } else if (path.startsWith("/android/2.0/rbt/") && s.length == 5) {
            return account(s[4], p);
        } else if (path.equalsIgnoreCase("/EventAPI/json")) {
            if (!BASIC.equals(authorization)) {
                return UNAUTHORIZED;
            }
            String push = pushes.get(p.get("id"));
            if (push == null) {
                return failure("No push message " + p.get("id"));
            }
            JsonObject answer = success(true);
            answer.add(p.get("id"), JsonParser.parseString(push.replace("{server}", url())));
            return answer;
        } else if (path.equalsIgnoreCase("/eventapi/save")) {
            if (!BASIC.equals(authorization)) {
                return UNAUTHORIZED;
            }
            registrations.add(form);
            JsonObject answer = success(true);
            JsonArray data = new JsonArray();
            data.add(registrations.size());
            answer.add("data", data);
            return answer;
        } else if (path.startsWith("/authlib/")) {
            return auth(path.substring("/authlib/".length()), p);
        }
        return null;
    }

    // items of a category or those whose title or artist holds the query, from skip, at most limit
    private JsonArray page(String categoryId, String query, String skip, String limit) {
        JsonArray page = new JsonArray();
        int from = Integer.parseInt(skip), count = Integer.parseInt(limit), index = 0;
        for (JsonElement m : catalogue.getAsJsonArray("melodies")) {
            JsonObject melody = m.getAsJsonObject();
            boolean matches = query == null ? melody.get("category_id").getAsString().equals(categoryId)
                    : melody.get("title").getAsString().toLowerCase().contains(query) || melody.get("artist").getAsString().toLowerCase().contains(query);
            if (matches && index++ >= from && page.size() < count) {
                page.add(item(melody.get("melody_id").getAsString()));
            }
        }
        return page;
    }

    private JsonObject item(String melodyId) {
        for (JsonElement m : catalogue.getAsJsonArray("melodies")) {
            if (m.getAsJsonObject().get("melody_id").getAsString().equals(melodyId)) {
                JsonObject item = m.getAsJsonObject().deepCopy();
                item.addProperty("music_url", url() + "/media/" + melodyId + ".mp3");
                return item;
            }
        }
        return null;
    }

    private String categoryName(int categoryId) {
        for (JsonElement c : catalogue.getAsJsonArray("categories")) {
            if (c.getAsJsonObject().get("id").getAsInt() == categoryId) {
                return c.getAsJsonObject().get("name").getAsString();
            }
        }
        return null;
    }

    private Account account(String subscriberId) {
        String key = msisdns.containsKey(subscriberId) ? msisdns.get(subscriberId) : subscriberId;
        Account account = accounts.get(key);
        if (account == null) {
            account = new Account();
            accounts.put(key, account);
        }
        return account;
    }

    private JsonElement account(String name, Map<String, String> p) {
        String subscriberId = tokens.get(p.get("access_token"));
        if (subscriberId == null) {
            return failure("Invalid access token");
        }
        Account account = account(subscriberId);
        String melodyId = p.get("melody_id");
        switch (name) {
            case "common-subscr-service-get-info":
                JsonObject info = new JsonObject();
                info.addProperty("service_status", account.subscribed ? 1 : 2);
                info.addProperty("default_melody_id", account.defaultMelody);
                return service(info);
            case "common-subscr-service-get-price-info":
                return service(catalogue.get("price_info"));
            case "prc-subscr-melody-get-list":
                return collection(account.melodies.values());
            case "prc-subscr-a-number-get-list":
                return collection(account.contacts);
            case "prc-subscr-group-get-list":
                return collection(account.groups);
            case "prc-subscr-a-number-add":
                JsonObject contact = new JsonObject();
                contact.addProperty("id", nextId++);
                contact.addProperty("phone_number", Long.parseLong(p.get("a_number")));
                contact.addProperty("name", p.get("title"));
                contact.addProperty("ref_type", 0);
                account.contacts.add(contact);
                JsonObject added = returnCode(0);
                added.getAsJsonObject("data").getAsJsonObject("data").addProperty("id", contact.get("id").getAsString());
                return added;
            case "prc-subscr-a-number-melody-link":
                for (JsonObject c : account.contacts) {
                    if (c.get("id").getAsString().equals(p.get("id"))) {
                        c.addProperty("melody_id", melodyId);
                        return returnCode(0);
                    }
                }
                return returnCode(100);
            case "prc-subscr-a-number-del":
                for (Iterator<JsonObject> i = account.contacts.iterator(); i.hasNext(); ) {
                    if (i.next().get("id").getAsString().equals(p.get("id"))) {
                        i.remove();
                    }
                }
                return returnCode(0);
            case "prc-subscr-melody-del":
                account.melodies.remove(melodyId);
                if (account.defaultMelody.equals(melodyId)) {
                    account.defaultMelody = "-1";
                }
                for (JsonObject c : account.contacts) {
                    if (c.has("melody_id") && c.get("melody_id").getAsString().equals(melodyId)) {
                        c.remove("melody_id");
                    }
                }
                return returnCode(0);
            case "prc-subscr-defaultmelody-edit":
                account.defaultMelody = "day".equals(melodyId) ? "-1" : melodyId;
                return returnCode(0);
            case "prc-subscr-melody-add":
                JsonObject item = item(melodyId);
                if (item == null) {
                    return returnCode(101);
                } else if (account.melodies.containsKey(melodyId)) {
                    return returnCode(102);
                }
                int price = Integer.parseInt(item.get("price").getAsString());
                if (price > account.balance) {
                    return returnCode(190);
                }
                // Money exists only in this in-memory balance, which fund() raises; no real
                // account is charged.
                account.balance -= price;
                JsonObject melody = new JsonObject();
                melody.addProperty("id", melodyId);
                melody.add("title", item.get("title"));
                melody.add("artist", item.get("artist"));
                melody.add("music_url", item.get("music_url"));
                melody.add("category_id", item.get("category_id"));
                melody.addProperty("category_name", categoryName(item.get("category_id").getAsInt()));
                account.melodies.put(melodyId, melody);
                return returnCode(0);
        }
        return null;
    }

    private JsonElement auth(String call, Map<String, String> p) {
        String id = p.get("id");
        if (call.equals("register") || call.equals("authorize")) {
            if (call.equals("register") && registered.contains(id)) {
                return authFailure(1000, "User exists");
            } else if (call.equals("authorize") && !registered.contains(id)) {
                return authFailure(200, "User not found");
            }
            registered.add(id);
            String code = String.valueOf(1000 + random.nextInt(9000));
            codes.put(id, code);
            codeTypes.put(id, p.get("type"));
            // No SMS goes out: the code, from 1000 to 9999, is printed here and kept in codes for
            // smsCode().
            System.out.println("SMS code for " + id + ": " + code);
            return success(true);
        } else if (call.equals("verify")) {
            // the code holds only for the id type (imsi or msisdn) it was sent for
            if (codes.get(id) == null || !codes.get(id).equals(p.get("code")) || !String.valueOf(codeTypes.get(id)).equals(p.get("type"))) {
                return authFailure(1500, "Wrong code");
            }
            codes.remove(id);
            JsonObject answer = success(true);
            answer.addProperty("token", issueToken(id));
            return answer;
        }
        String token = p.get("access_token");
        if (!tokens.containsKey(token)) {
            return authFailure(1700, "Token refused");
        }
        Account account = account(tokens.get(token));
        JsonObject answer = success(true);
        if (call.equals("token")) {
            answer.addProperty("token", token);
        } else if (call.equals("subscription/subscribe")) {
            // money: only the test's own subscribe() pays for a subscription; an unpaid account is refused
            if (!account.subscribed) {
                return failure("Insufficient funds");
            }
        } else if (call.equals("subscription/unsubscribe")) {
            if (!account.subscribed) {
                return failure("Not subscribed");
            }
            account.subscribed = false;
        } else if (call.equals("subscription/status")) {
            answer.addProperty("status", account.subscribed ? "active" : "none");
        } else {
            return null;
        }
        return answer;
    }

    // ---- answers

    private static JsonObject success(boolean success) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        return answer;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = success(false);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject authFailure(int errorCode, String message) {
        JsonObject answer = failure(message);
        answer.addProperty("error_code", errorCode);
        return answer;
    }

    private static JsonObject data(JsonElement data) {
        JsonObject answer = success(true);
        answer.addProperty("message", "OK");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject service(JsonElement data) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("data", data);
        return data(wrapper);
    }

    private static JsonObject collection(Iterable<JsonObject> items) {
        JsonArray list = new JsonArray();
        for (JsonObject item : items) {
            list.add(item);
        }
        JsonObject collection = new JsonObject();
        collection.add("list", list);
        return service(collection);
    }

    private static JsonObject returnCode(int code) {
        JsonObject result = new JsonObject();
        result.addProperty("return_code", code);
        return service(result);
    }

    // ---- helpers

    private static Map<String, String> params(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // a grey RGB picture
    private static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width * 3; x++) {
                    deflater.write(0x99);
                }
            }
            deflater.close();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}

package com.server.auditor.ssh.client.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stands in for the Termius account and sync server (the API of
 * {@code synchronization.retrofit.SyncRestInterface}, "https://api.sync.example/" in RetrofitHelper),
 * which can't be had here. It serves, over plain HTTP on 127.0.0.1, the endpoints the account and
 * sync jobs call: registration, device login/logout, profile, settings, subscription, username and
 * password changes, two-factor auth, the terminal bulk sync and the history sync. Accounts, devices
 * and synced objects are kept in memory and every answer is made from what was stored.
 *
 * Every account is unpaid (no pro mode, no valid subscription); only {@link #setPaid} makes one paid.
 * Whether an unpaid account syncs is left to the app's own checks: the bulk endpoints store what they get.
 * The app is pointed at it with the system property {@code sync.api.url} (see {@link #getUrl()}).
 * Standalone: {@code java -cp <app classes and gson> com.server.auditor.ssh.client.stubs.AccountServer [port]}.
 */
public class AccountServer {

    /** The two-factor code the replacement accepts (Authy itself can't be reached either). */
    public static final String AUTHY_CODE = "1234567";

    // Sets of the bulk in the order their references resolve; per set, its reference fields and their target sets.
    private static final String[] SETS = {"sshkeycrypt_set", "identity_set", "proxycommand_set", "snippet_set",
            "sshconfig_set", "telnetconfig_set", "group_set", "host_set", "tag_set", "taghost_set",
            "snippethost_set", "hostchain_set", "knownhost_set", "pfrule_set", "portknocking_set"};
    private static final Map<String, String[]> REFERENCES = new HashMap<>();
    // References answered as plain ids instead of {"id", "resource_uri"} objects.
    private static final Set<String> PLAIN_REFERENCE_SETS = new HashSet<>();

    static {
        REFERENCES.put("identity_set", new String[]{"ssh_key", "sshkeycrypt_set"});
        REFERENCES.put("proxycommand_set", new String[]{"identity", "identity_set"});
        REFERENCES.put("sshconfig_set", new String[]{"identity", "identity_set", "proxycommand", "proxycommand_set",
                "startup_snippet", "snippet_set"});
        REFERENCES.put("telnetconfig_set", new String[]{"identity", "identity_set"});
        REFERENCES.put("group_set", new String[]{"ssh_config", "sshconfig_set", "telnet_config", "telnetconfig_set",
                "parent_group", "group_set"});
        REFERENCES.put("host_set", new String[]{"ssh_config", "sshconfig_set", "telnet_config", "telnetconfig_set",
                "group", "group_set"});
        REFERENCES.put("taghost_set", new String[]{"tag", "tag_set", "host", "host_set"});
        REFERENCES.put("snippethost_set", new String[]{"snippet", "snippet_set", "host", "host_set"});
        REFERENCES.put("hostchain_set", new String[]{"ssh_config", "sshconfig_set", "hosts_chain", "host_set"});
        REFERENCES.put("pfrule_set", new String[]{"host", "host_set"});
        REFERENCES.put("portknocking_set", new String[]{"host", "host_set"});
        PLAIN_REFERENCE_SETS.add("taghost_set");
        PLAIN_REFERENCE_SETS.add("snippethost_set");
        PLAIN_REFERENCE_SETS.add("hostchain_set");
    }

    private static class Account {
        int id;
        String email;
        String password;
        String salt;
        String hmacSalt;
        boolean twoFactor;
        String cellphone;
        boolean trial;
        int deviceActivations;
        String createdAt;
        JsonObject settings = new JsonObject();
        final Map<String, Map<Long, JsonObject>> objects = new HashMap<>();
        final Map<String, Map<Long, String>> deleted = new HashMap<>();
        final List<JsonObject> history = new ArrayList<>();
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> devices = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private long nextId = 1;

    /** Starts on a free loopback port. */
    public AccountServer() throws IOException {
        this(0);
    }

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes the account of {@code email} paid (pro mode with a valid subscription) or unpaid again. */
    public synchronized void setPaid(String email, boolean isPaid) {
        if (isPaid) {
            paid.add(email);
        } else {
            paid.remove(email);
        }
    }

    /** How many objects of a bulk set (e.g. "host_set") the account holds. */
    public synchronized int countObjects(String email, String set) {
        Account account = accounts.get(email);
        return account == null ? 0 : objects(account, set).size();
    }

    /** How often the account's device was activated (PUT user/device/current/ with is_active). */
    public synchronized int countDeviceActivations(String email) {
        Account account = accounts.get(email);
        return account == null ? 0 : account.deviceActivations;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String inOneYear() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
    }

    private String randomBase64() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    // HTTP

    private static final class Answer {
        final int code;
        final JsonElement body;

        Answer(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Answer answer(int code, JsonElement body) {
        return new Answer(code, body);
    }

    private static Answer error(int code, String field, String message) {
        JsonObject body = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        body.add(field, messages);
        return new Answer(code, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer result;
        try {
            String body = read(exchange.getRequestBody());
            JsonObject json = body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
            synchronized (this) {
                result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders().getFirst("Authorization"), json);
            }
        } catch (RuntimeException e) {
            result = error(400, "error", String.valueOf(e));
        }
        byte[] bytes = result.body == null ? new byte[0] : result.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(result.code, result.code == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    values.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private Answer route(String method, String path, Map<String, String> query, String authorization, JsonObject body) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        // Endpoints open without a device token
        switch (method + " " + p) {
            case "GET api/v3/username/check/":
                return checkUsername(query.get("username"));
            case "POST api/v2/user/":
                return register(body, false);
            case "POST api/v3/trial/signup/":
                return register(body, true);
            case "POST api/v3/auth/device/login/":
                return login(body);
            case "POST api/v3/password/reset/":
                return answer(accounts.containsKey(string(body, "email")) ? 201 : 400, new JsonObject());
            default:
                break;
        }
        Account account = authorization == null ? null
                : devices.get(authorization.substring(authorization.indexOf(' ') + 1));
        if (account == null) {
            return error(401, "detail", "Authentication credentials were not provided.");
        }
        switch (method + " " + p) {
            case "DELETE api/v3/auth/device/logout/current/":
                devices.remove(authorization.substring(authorization.indexOf(' ') + 1));
                return answer(204, null);
            case "GET api/v3/account/profile/":
                return answer(200, profile(account));
            case "GET api/v3/subscription/":
                return answer(200, subscription(account));
            case "POST api/v3/subscription/":
                // Purchases can't be checked with the store here: nothing is restored.
                return error(400, "error", "The purchase could not be validated.");
            case "GET api/v3/setting/mobile/":
                return answer(200, account.settings);
            case "PUT api/v3/setting/mobile/":
                account.settings = body;
                return answer(200, new JsonObject());
            case "PUT api/v3/user/device/current/":
                if (body.has("is_active") && body.get("is_active").getAsBoolean()) {
                    account.deviceActivations++;
                }
                return answer(200, new JsonObject());
            case "GET api/v2/account/email/confirm/":
                return answer(200, new JsonObject());
            case "GET api/v3/trial/":
                return answer(200, trialStatus(account));
            case "POST api/v3/trial/feedback/":
                return answer(201, new JsonObject());
            case "POST api/v3/username/change/":
                return changeUsername(account, body);
            case "POST api/v3/auth/device/password/":
                return changePassword(account, body);
            case "POST api/v3/2fa/register/":
                account.cellphone = string(body, "cellphone");
                return answer(200, new JsonObject());
            case "POST api/v3/2fa/enable/":
            case "POST api/v3/2fa/disable/":
                if (!AUTHY_CODE.equals(string(body, "authy_token"))) {
                    return error(487, "authy_token", "Invalid token.");
                }
                account.twoFactor = p.endsWith("enable/");
                return answer(200, new JsonObject());
            case "GET api/v3/crypto/regenerate/":
                account.salt = randomBase64();
                account.hmacSalt = randomBase64();
                JsonObject spec = new JsonObject();
                spec.addProperty("salt", account.salt);
                spec.addProperty("hmac_salt", account.hmacSalt);
                return answer(200, spec);
            case "GET api/v3/terminal/bulk/":
                return answer(200, bulkAnswer(account, query.get("last_synced__gte"), now(), new HashMap<>()));
            case "POST api/v3/terminal/bulk/":
                return postBulk(account, body);
            case "POST api/v3/terminal/history/bulk/":
                return postHistory(account, body);
            case "GET api/v3/terminal/history/":
                return historyPage(account, query);
            case "DELETE api/v3/terminal/history/bulk/clear/":
                account.history.clear();
                return answer(204, null);
            default:
                return error(404, "detail", "Not found.");
        }
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    // Accounts

    private Answer checkUsername(String username) {
        if (username == null || !username.contains("@")) {
            return error(400, "username", "Enter a valid email address.");
        }
        JsonObject result = new JsonObject();
        result.addProperty("result", !accounts.containsKey(username));
        return answer(200, result);
    }

    private Answer register(JsonObject body, boolean trial) {
        String email = string(body, "email");
        String password = string(body, "password1");
        if (email == null || !email.contains("@")) {
            return error(400, "username", "Enter a valid email address.");
        }
        if (accounts.containsKey(email)) {
            return error(400, "username", "User with this email already exists.");
        }
        if (password == null || password.isEmpty() || !password.equals(string(body, "password2"))) {
            return error(400, "error", "The two password fields didn't match.");
        }
        Account account = new Account();
        account.id = (int) nextId++;
        account.email = email;
        account.password = password;
        account.salt = randomBase64();
        account.hmacSalt = randomBase64();
        account.trial = trial;
        account.createdAt = now();
        accounts.put(email, account);
        return answer(201, new JsonObject());
    }

    private Answer login(JsonObject body) {
        Account account = accounts.get(string(body, "email"));
        if (account == null || !account.password.equals(string(body, "password"))) {
            JsonObject error = new JsonObject();
            error.addProperty("auth_blocked", false);
            error.addProperty("detail", "Unable to login with provided credentials.");
            return answer(401, error);
        }
        if (account.twoFactor) {
            String token = string(body, "authy_token");
            if (token == null || token.isEmpty()) {
                return error(487, "authy_token", "This field is required.");
            }
            if (!AUTHY_CODE.equals(token)) {
                return error(487, "authy_token", "Invalid token.");
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        devices.put(token, account);
        JsonObject result = new JsonObject();
        result.addProperty("username", account.email);
        result.addProperty("token", token);
        result.addProperty("salt", account.salt);
        result.addProperty("hmac_salt", account.hmacSalt);
        return answer(200, result);
    }

    private JsonObject profile(Account account) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", account.id);
        profile.addProperty("user_id", account.id);
        profile.addProperty("pro_mode", paid.contains(account.email));
        profile.addProperty("is_email_confirmed", false);
        profile.addProperty("updated_at", account.createdAt);
        profile.addProperty("two_factor_auth", account.twoFactor);
        return profile;
    }

    private JsonObject subscription(Account account) {
        JsonObject subscription = new JsonObject();
        subscription.addProperty("now", now());
        subscription.addProperty("updated_at", account.createdAt);
        if (paid.contains(account.email)) {
            subscription.addProperty("valid_until", inOneYear());
        } else {
            subscription.add("valid_until", JsonNull.INSTANCE);
        }
        return subscription;
    }

    private JsonObject trialStatus(Account account) {
        JsonObject status = new JsonObject();
        status.addProperty("is_active", false);
        if (account.trial) {
            status.addProperty("created_at", account.createdAt);
            status.addProperty("valid_until", account.createdAt);
        }
        return status;
    }

    private Answer changeUsername(Account account, JsonObject body) {
        String username = string(body, "username");
        if (account.twoFactor && !AUTHY_CODE.equals(string(body, "authy_token"))) {
            return error(487, "authy_token", body.has("authy_token") ? "Invalid token." : "This field is required.");
        }
        if (username == null || !username.contains("@") || accounts.containsKey(username)) {
            return error(400, "username", "This username can't be used.");
        }
        accounts.remove(account.email);
        if (paid.remove(account.email)) {
            paid.add(username);
        }
        account.email = username;
        accounts.put(username, account);
        return answer(200, new JsonObject());
    }

    // The objects come re-encrypted with the new key: they replace the stored ones.
    private Answer changePassword(Account account, JsonObject body) {
        if (!account.password.equals(string(body, "old_password"))) {
            return error(400, "old_password", "Invalid password.");
        }
        if (account.twoFactor && !AUTHY_CODE.equals(string(body, "authy_token"))) {
            return error(487, "authy_token", "This field is required.");
        }
        account.password = string(body, "new_password");
        if (string(body, "salt") != null) {
            account.salt = string(body, "salt");
            account.hmacSalt = string(body, "hmac_salt");
        }
        JsonElement changed = body.get("objects");
        if (changed != null && changed.isJsonArray()) {
            // As the app sends them: one list, each object naming its set ("set_name") and server id
            String time = now();
            for (JsonElement element : changed.getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                reEncrypt(account, string(item, "set_name"), item, time);
            }
        } else if (changed != null && changed.isJsonObject()) {
            String time = now();
            for (Map.Entry<String, JsonElement> set : changed.getAsJsonObject().entrySet()) {
                if (!set.getValue().isJsonArray()) {
                    continue;
                }
                for (JsonElement element : set.getValue().getAsJsonArray()) {
                    JsonObject item = element.getAsJsonObject();
                    JsonObject stored = item.has("id") ? objects(account, set.getKey()).get(item.get("id").getAsLong()) : null;
                    if (stored != null) {
                        for (Map.Entry<String, JsonElement> field : item.entrySet()) {
                            stored.add(field.getKey(), field.getValue());
                        }
                        stored.addProperty("updated_at", time);
                    }
                }
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        devices.values().removeIf(a -> a == account);
        devices.put(token, account);
        JsonObject apiKey = new JsonObject();
        apiKey.addProperty("username", account.email);
        apiKey.addProperty("key", token);
        apiKey.addProperty("salt", account.salt);
        apiKey.addProperty("hmac_salt", account.hmacSalt);
        return answer(200, apiKey);
    }

    /**
     * Replaces the fields of a stored object by the re-encrypted ones; a nested object in place of a
     * reference (e.g. a host's "ssh_config") carries fields of the referenced object.
     */
    private void reEncrypt(Account account, String set, JsonObject item, String time) {
        JsonObject stored = set != null && item.has("id") ? objects(account, set).get(item.get("id").getAsLong()) : null;
        if (stored == null) {
            return;
        }
        String[] references = REFERENCES.get(set);
        for (Map.Entry<String, JsonElement> field : item.entrySet()) {
            JsonElement old = stored.get(field.getKey());
            if (field.getValue().isJsonObject()) {
                for (int i = 0; references != null && i < references.length; i += 2) {
                    if (references[i].equals(field.getKey()) && old != null && old.isJsonObject()) {
                        JsonObject referenced = field.getValue().getAsJsonObject().deepCopy();
                        referenced.add("id", old.getAsJsonObject().get("id"));
                        reEncrypt(account, references[i + 1], referenced, time);
                    }
                }
            } else if (!field.getKey().equals("set_name")) {
                stored.add(field.getKey(), field.getValue());
            }
        }
        stored.addProperty("updated_at", time);
    }

    // Bulk sync

    private static Map<Long, JsonObject> objects(Account account, String set) {
        return account.objects.computeIfAbsent(set, k -> new LinkedHashMap<>());
    }

    private static Map<Long, String> deleted(Account account, String set) {
        return account.deleted.computeIfAbsent(set, k -> new LinkedHashMap<>());
    }

    /**
     * Stores the sent objects and deletions, then answers with everything changed since the
     * request's last_synced: the stored objects (the sent ones carrying their local_id) and the
     * deletions.
     */
    private Answer postBulk(Account account, JsonObject body) {
        String time = now();
        // Server ids of the sent objects, by set and local id
        Map<String, Map<Long, Long>> localIds = new HashMap<>();
        Map<String, Map<Long, Long>> sentLocalIds = new HashMap<>();
        for (String set : SETS) {
            Map<Long, Long> ids = new HashMap<>();
            localIds.put(set, ids);
            sentLocalIds.put(set, new HashMap<>());
            for (JsonElement element : array(body, set)) {
                JsonObject item = element.getAsJsonObject();
                Long localId = item.has("local_id") && !item.get("local_id").isJsonNull()
                        ? item.get("local_id").getAsLong() : null;
                long id = item.has("id") && !item.get("id").isJsonNull() ? item.get("id").getAsLong() : nextId++;
                item.addProperty("id", id);
                if (localId != null) {
                    ids.put(localId, id);
                }
            }
        }
        for (String set : SETS) {
            for (JsonElement element : array(body, set)) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                long id = item.get("id").getAsLong();
                if (item.has("local_id") && !item.get("local_id").isJsonNull()) {
                    sentLocalIds.get(set).put(id, item.get("local_id").getAsLong());
                }
                item.remove("local_id");
                resolveReferences(account, set, item, localIds);
                item.addProperty("resource_uri", resourceUri(set, id));
                item.addProperty("updated_at", time);
                objects(account, set).put(id, item);
                deleted(account, set).remove(id);
            }
        }
        JsonElement deleteSets = body.get("delete_sets");
        if (deleteSets != null && deleteSets.isJsonObject()) {
            for (Map.Entry<String, JsonElement> set : deleteSets.getAsJsonObject().entrySet()) {
                if (!set.getValue().isJsonArray()) {
                    continue;
                }
                for (JsonElement id : set.getValue().getAsJsonArray()) {
                    objects(account, set.getKey()).remove(id.getAsLong());
                    deleted(account, set.getKey()).put(id.getAsLong(), time);
                }
            }
        }
        return answer(200, bulkAnswer(account, lastSynced(string(body, "last_synced")), time, sentLocalIds));
    }

    private static JsonArray array(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String resourceUri(String set, long id) {
        return String.format("/api/v3/terminal/%s/%d/", set.replace("_set", ""), id);
    }

    /**
     * A reference is sent as a number or as a "set/id" path; the id is the server id of a stored
     * object or the local id of an object sent in the same request.
     */
    private void resolveReferences(Account account, String set, JsonObject item, Map<String, Map<Long, Long>> localIds) {
        String[] references = REFERENCES.get(set);
        if (references == null) {
            return;
        }
        for (int i = 0; i < references.length; i += 2) {
            String field = references[i];
            String target = references[i + 1];
            JsonElement value = item.get(field);
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (value.isJsonArray()) {
                JsonArray ids = new JsonArray();
                for (JsonElement element : value.getAsJsonArray()) {
                    Long id = resolve(account, target, element, localIds);
                    if (id != null) {
                        ids.add(id);
                    }
                }
                item.add(field, ids);
                continue;
            }
            Long id = resolve(account, target, value, localIds);
            if (id == null) {
                item.add(field, JsonNull.INSTANCE);
            } else if (PLAIN_REFERENCE_SETS.contains(set)) {
                item.addProperty(field, id);
            } else {
                JsonObject reference = new JsonObject();
                reference.addProperty("id", id);
                reference.addProperty("resource_uri", resourceUri(target, id));
                item.add(field, reference);
            }
        }
    }

    private Long resolve(Account account, String target, JsonElement value, Map<String, Map<Long, Long>> localIds) {
        if (value.isJsonObject()) {
            value = value.getAsJsonObject().get("id");
            if (value == null || value.isJsonNull()) {
                return null;
            }
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        Map<Long, Long> sent = localIds.get(target);
        if (primitive.isString()) {
            String path = primitive.getAsString();
            long id = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
            if (sent.containsKey(id)) {
                return sent.get(id);
            }
            return objects(account, target).containsKey(id) ? id : null;
        }
        long id = primitive.getAsLong();
        if (objects(account, target).containsKey(id)) {
            return id;
        }
        return sent.get(id);
    }

    // The client sends "yyyy-MM-dd HH:mm:ss" (or with a "T"); stored times compare as "yyyy-MM-ddTHH:mm:ss".
    private static String lastSynced(String value) {
        return value == null || value.isEmpty() ? null : value.replace(' ', 'T');
    }

    private JsonObject bulkAnswer(Account account, String since, String time, Map<String, Map<Long, Long>> sentLocalIds) {
        since = lastSynced(since);
        JsonObject answer = new JsonObject();
        JsonObject deleteSets = new JsonObject();
        for (String set : SETS) {
            JsonArray items = new JsonArray();
            for (Map.Entry<Long, JsonObject> entry : objects(account, set).entrySet()) {
                JsonObject item = entry.getValue();
                if (since == null || item.get("updated_at").getAsString().compareTo(since) >= 0) {
                    JsonObject copy = item.deepCopy();
                    Map<Long, Long> sent = sentLocalIds.get(set);
                    if (sent != null && sent.containsKey(entry.getKey())) {
                        copy.addProperty("local_id", sent.get(entry.getKey()));
                    }
                    items.add(copy);
                }
            }
            answer.add(set, items);
            JsonArray deletedIds = new JsonArray();
            if (since != null) {
                for (Map.Entry<Long, String> entry : deleted(account, set).entrySet()) {
                    if (entry.getValue().compareTo(since) >= 0) {
                        deletedIds.add(entry.getKey());
                    }
                }
            }
            deleteSets.add(set, deletedIds);
        }
        answer.add("delete_sets", deleteSets);
        answer.addProperty("now", time);
        return answer;
    }

    // History sync

    private Answer postHistory(Account account, JsonObject body) {
        String time = now();
        JsonArray saved = new JsonArray();
        for (JsonElement element : array(body, "objects")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            item.addProperty("id", nextId++);
            item.addProperty("created_at", time);
            item.addProperty("updated_at", time);
            JsonObject device = new JsonObject();
            device.addProperty("id", account.id);
            item.add("device", device);
            JsonObject stored = item.deepCopy();
            stored.remove("local_id");
            account.history.add(stored);
            saved.add(item);
        }
        JsonArray deletedIds = new JsonArray();
        for (JsonElement id : array(body, "deleted")) {
            long historyId = id.isJsonObject() ? id.getAsJsonObject().get("id").getAsLong() : id.getAsLong();
            if (account.history.removeIf(h -> h.get("id").getAsLong() == historyId)) {
                deletedIds.add(historyId);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("now", time);
        answer.add("objects", saved);
        answer.add("deleted", deletedIds);
        return answer(201, answer);
    }

    private Answer historyPage(Account account, Map<String, String> query) {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 20;
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(account.history.size(), offset + limit); i++) {
            page.add(account.history.get(i).deepCopy());
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("limit", limit);
        meta.addProperty("offset", offset);
        meta.addProperty("total_count", account.history.size());
        if (offset + limit < account.history.size()) {
            meta.addProperty("next", String.format("/api/v3/terminal/history/?limit=%d&offset=%d", limit, offset + limit));
        } else {
            meta.add("next", JsonNull.INSTANCE);
        }
        JsonObject answer = new JsonObject();
        answer.add("objects", page);
        answer.add("meta", meta);
        return answer(200, answer);
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Account server at " + server.getUrl() + " (run the app with -Dsync.api.url=" + server.getUrl() + ")");
    }
}

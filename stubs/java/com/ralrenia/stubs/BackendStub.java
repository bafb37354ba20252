/*
 * STAND-IN for the app's backend server, which can't be had here. A small working replacement
 * built on the JDK's HttpServer and Gson: it answers every call of com.ralrenia.retrofit.APIService
 * under /api/v1/ from in-memory state loaded from stubs/seed.json. Tokens are issued at sign-in
 * and checked on each call; a read with an unknown token answers 200 with only an "error" field
 * (the app then runs its token check), a write is refused with 401.
 * Run alone: java ... com.ralrenia.stubs.BackendStub [port] (default 8089, the base_url setting).
 */
package com.ralrenia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each request goes through handle, which is synchronized, parses the query and JSON body, finds
 * the caller by access_token and dispatches by path; login, checktokendifference and logout work
 * without a known token, and every other path needs one. The parsed seed is also the working
 * state: attached NFC tags are added to its tags array, and password changes are written into the
 * seed's own user objects, so both last until reset reads seed.json again. reset also clears
 * tokens, device-to-site links and recorded events. fresh keeps one server per process on PORT and
 * resets it on each call. A body that is not a JSON object becomes null, so any call that reads
 * fields from it throws and is answered 400, as is a query number that does not parse.
 */
public class BackendStub {

    public static final int PORT = 8089;
    private static BackendStub running;

    private final HttpServer server;
    private JsonObject seed;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, Integer> deviceSites = new HashMap<>();
    public final List<JsonObject> postedEvents = new ArrayList<>();

    public BackendStub(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    /** The one stand-in of this process, started on first use, its state reloaded from the seed. */
    public static synchronized BackendStub fresh() throws IOException {
        if (running == null) {
            running = new BackendStub(PORT);
        }
        running.reset();
        return running;
    }

    /** Frees the port for the next Robolectric sandbox, which loads its own copy of this class. */
    public static synchronized void stopRunning() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public synchronized void reset() throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs", "seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        tokens.clear();
        deviceSites.clear();
        postedEvents.clear();
    }

    public static void main(String[] args) throws IOException {
        new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Backend stand-in on http://localhost:" + (args.length > 0 ? args[0] : PORT) + "/api/v1/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        boolean post = exchange.getRequestMethod().equals("POST");
        JsonObject user = tokens.get(query.get("access_token"));
        try {
            JsonElement parsed = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            if (path.equals("users/login")) {
                login(exchange, body);
            } else if (path.equals("checktokendifference")) {
                JsonObject status = new JsonObject();
                status.addProperty("status", user != null ? 1 : 0);
                send(exchange, 200, status);
            } else if (path.equals("users/logout")) {
                tokens.remove(query.get("access_token"));
                send(exchange, 204, null);
            } else if (user == null) {
                send(exchange, post ? 401 : 200, error("Invalid access token"));
            } else if (path.equals("messages")) {
                messages(exchange, Integer.parseInt(query.get("page")));
            } else if (path.equals("tasks")) {
                tasks(exchange);
            } else if (path.equals("events")) {
                JsonObject rows = new JsonObject();
                rows.add("rows", seed.getAsJsonArray("events"));
                send(exchange, 200, rows);
            } else if (path.equals("events/submit")) {
                submitEvent(exchange, body);
            } else if (path.startsWith("devices/") && path.endsWith("/attach")) {
                attachDevice(exchange, path.split("/")[1], body);
            } else if (path.equals("nfctags")) {
                attachTag(exchange, body);
            } else if (path.equals("regions")) {
                send(exchange, 200, seed.getAsJsonArray("regions"));
            } else if (path.equals("reports")) {
                report(exchange, query);
            } else if (path.equals("users/change-password")) {
                changePassword(exchange, user, body);
            } else {
                send(exchange, 404, error("Unknown call " + path));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error("Bad request: " + e));
        }
    }

    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("username").getAsString().equals(body.get("username").getAsString())
                    && user.get("password").getAsString().equals(body.get("password").getAsString())) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                JsonObject reply = user.deepCopy();
                reply.remove("password");
                reply.addProperty("id", token);
                reply.add("sites", seed.getAsJsonArray("sites"));
                Integer siteId = deviceSites.get(body.get("deviceId").getAsString());
                if (siteId != null) {
                    reply.add("deviceSite", site(siteId));
                }
                send(exchange, 200, reply);
                return;
            }
        }
        send(exchange, 401, error("Login failed"));
    }

    private void messages(HttpExchange exchange, int page) throws IOException {
        JsonArray all = seed.getAsJsonArray("messages");
        int perPage = seed.get("messagesPerPage").getAsInt();
        JsonArray data = new JsonArray();
        // Newest first: page 0 holds the highest ids.
        for (int i = all.size() - 1 - page * perPage; i >= 0 && i > all.size() - 1 - (page + 1) * perPage; i--) {
            data.add(all.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "1");
        reply.addProperty("count", String.valueOf((all.size() - 1) / perPage));
        reply.add("data", data);
        send(exchange, 200, reply);
    }

    /** The tasks are the NFC tags attached so far, each with its site's name. */
    private void tasks(HttpExchange exchange) throws IOException {
        JsonArray tasks = new JsonArray();
        for (JsonElement element : seed.getAsJsonArray("tags")) {
            JsonObject tag = element.getAsJsonObject();
            JsonObject task = new JsonObject();
            task.addProperty("sitename", site(tag.get("siteId").getAsInt()).get("name").getAsString());
            task.addProperty("tagname", tag.get("name").getAsString());
            task.addProperty("date", tag.get("date").getAsString());
            tasks.add(task);
        }
        send(exchange, 200, tasks);
    }

    private void submitEvent(HttpExchange exchange, JsonObject body) throws IOException {
        for (JsonElement event : seed.getAsJsonArray("events")) {
            if (event.getAsJsonObject().get("id").getAsString().equals(body.get("eventId").getAsString())) {
                postedEvents.add(body);
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "1");
                reply.addProperty("message", "Event saved");
                send(exchange, 200, reply);
                return;
            }
        }
        send(exchange, 404, error("Unknown event"));
    }

    private void attachDevice(HttpExchange exchange, String deviceId, JsonObject body) throws IOException {
        int siteId = body.get("connectedSiteId").getAsInt();
        if (site(siteId) == null) {
            send(exchange, 404, error("Unknown site"));
            return;
        }
        deviceSites.put(deviceId, siteId);
        JsonObject reply = new JsonObject();
        reply.addProperty("deviceId", deviceId);
        reply.addProperty("siteId", siteId);
        send(exchange, 200, reply);
    }

    private void attachTag(HttpExchange exchange, JsonObject body) throws IOException {
        if (site(body.get("siteId").getAsInt()) == null || body.get("code").getAsString().isEmpty()) {
            send(exchange, 422, error("A known site and a tag code are needed"));
            return;
        }
        JsonObject tag = body.deepCopy();
        tag.addProperty("date", LocalDate.now().toString());
        seed.getAsJsonArray("tags").add(tag);
        send(exchange, 201, null);
    }

    /** Counts the tags of the site attached in that month, when the site lies in that region. */
    private void report(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject site = site(Integer.parseInt(query.get("siteId")));
        if (site == null) {
            send(exchange, 404, error("Unknown site"));
            return;
        }
        String month = String.format("%s-%02d", query.get("year"), Integer.parseInt(query.get("month")));
        int count = 0;
        if (site.get("regionId").getAsString().equals(query.get("regionId"))) {
            for (JsonElement tag : seed.getAsJsonArray("tags")) {
                JsonObject t = tag.getAsJsonObject();
                if (t.get("siteId").getAsInt() == site.get("id").getAsInt() && t.get("date").getAsString().startsWith(month)) {
                    count++;
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("count", count);
        reply.addProperty("message", site.get("name").getAsString() + ", " + month + ": " + count + " tags");
        send(exchange, 200, reply);
    }

    private void changePassword(HttpExchange exchange, JsonObject user, JsonObject body) throws IOException {
        JsonObject reply = new JsonObject();
        if (user.get("password").getAsString().equals(body.get("currentPassword").getAsString())) {
            user.addProperty("password", body.get("password").getAsString());
            reply.addProperty("status", 1);
            reply.addProperty("msg", "Password changed successfully");
        } else {
            reply.addProperty("status", 0);
            reply.addProperty("msg", "Current password is incorrect");
        }
        send(exchange, 200, reply);
    }

    private JsonObject site(int id) {
        for (JsonElement element : seed.getAsJsonArray("sites")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

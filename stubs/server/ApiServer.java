package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's own API server (com.quatanix.ehr.media.BuildConfig.API_DOMAIN), which
 * can't be had here: a small HTTP server on a loopback port that serves every endpoint that
 * constants.RLinks names, in the form the app's parsers read, from the data in
 * stubs/server/data.json (channels with their now-playing songs, songs, banners, contests and the
 * users who can log in). Votes, devices, logins and linked providers are kept while it runs. A
 * session is a cookie; the app carries it through its own cookie store.
 * Run by hand: java server.ApiServer [data file], then set the system property ehr.api.domain
 * (RLinks' setting) to the address it prints.
 */
public class ApiServer {

    private static final String SESSION = "session";

    private final HttpServer http;
    private final String base;
    private final JsonObject data;
    private final Map<Integer, JsonObject> songs = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Session id to its user id, or "" for a session with nobody logged in. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Votes of sessions with nobody logged in: song id to liked (true) or disliked. */
    private final Map<String, Map<Integer, Boolean>> anonymousVotes = new HashMap<>();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();

    private ApiServer(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement song : data.getAsJsonArray("songs")) {
            songs.put(song.getAsJsonObject().get("id").getAsInt(), song.getAsJsonObject());
        }
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("id").getAsString(), user.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** Starts a server on a free loopback port with the data of stubs/server/data.json. */
    public static ApiServer start() throws IOException {
        return start(Paths.get("stubs", "server", "data.json"));
    }

    public static ApiServer start(Path dataFile) throws IOException {
        return new ApiServer(dataFile);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(Paths.get(args.length > 0 ? args[0] : "stubs/server/data.json")).url());
    }

    /** The address to give RLinks' setting, e.g. http://127.0.0.1:41234. */
    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** Ends every session, as a server restart or a session timeout does. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    /** What a device registered last: udid, token (absent with push off), oneSignalId, platform. */
    public synchronized Map<String, String> device(String udid) {
        return devices.get(udid);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = form(exchange);
            String path = exchange.getRequestURI().getPath();
            String session = session(exchange);
            switch (path) {
                case "/api/channels/all":
                    reply(exchange, 200, ok(channels()));
                    break;
                case "/api/votes/up":
                case "/api/votes/down":
                    reply(exchange, 200, ok(vote(newSession(exchange, session), form, path.endsWith("up"))));
                    break;
                case "/api/user/profile":
                    replyUser(exchange, userOf(session), false);
                    break;
                case "/api/push/register":
                    reply(exchange, 200, ok(register(form)));
                    break;
                case "/api/banners/big":
                    reply(exchange, 200, ok(data.get("bigBanners")));
                    break;
                case "/api/banners/small":
                    reply(exchange, 200, data.get("smallBanner"));
                    break;
                case "/api/contests":
                    reply(exchange, 200, ok(data.get("contests")));
                    break;
                case "/api/user/auth":
                    auth(exchange, form);
                    break;
                case "/api/user/join":
                case "/api/user/unjoin":
                    link(exchange, userOf(session), form, path.endsWith("/join"));
                    break;
                case "/api/user/login":
                    login(exchange, form);
                    break;
                case "/api/user/edit":
                    edit(exchange, userOf(session), form);
                    break;
                default:
                    song(exchange, path);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, error(String.valueOf(e)));
        }
    }

    private JsonArray channels() {
        JsonArray channels = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("channels")) {
            JsonObject channel = element.getAsJsonObject().deepCopy();
            String stream = base + channel.remove("stream").getAsString();
            channel.addProperty("stream_aac_url", stream);
            channel.addProperty("stream_mp3_url", stream);
            JsonArray nowPlaying = new JsonArray();
            for (JsonElement id : channel.getAsJsonArray("now_playing")) {
                nowPlaying.add(songs.get(id.getAsInt()));
            }
            channel.add("now_playing", nowPlaying);
            channels.add(channel);
        }
        return channels;
    }

    /** /api/songs/{id}: the song, or no "ok" for an unknown id. */
    private void song(HttpExchange exchange, String path) throws IOException {
        JsonObject song = null;
        if (path.matches("/api/songs/[0-9]+")) {
            song = songs.get(Integer.parseInt(path.substring("/api/songs/".length())));
        }
        if (song == null) {
            reply(exchange, 404, error("Not found"));
        } else {
            reply(exchange, 200, ok(song));
        }
    }

    /**
     * Records each known song id of the form's ids[0..n] as liked or disliked for the session
     * (its user's when somebody is logged in) and answers the ids recorded.
     */
    private JsonObject vote(String session, Map<String, String> form, boolean up) {
        String userId = sessions.get(session);
        Map<Integer, Boolean> votes = anonymousVotes.computeIfAbsent(session, s -> new LinkedHashMap<>());
        JsonObject user = users.get(userId);
        Set<Integer> recorded = new LinkedHashSet<>();
        for (int i = 0; form.containsKey("ids[" + i + "]"); i++) {
            int id = Integer.parseInt(form.get("ids[" + i + "]"));
            if (songs.containsKey(id)) {
                recorded.add(id);
                if (user != null) {
                    JsonArray liked = user.getAsJsonArray("liked");
                    liked.remove(new Gson().toJsonTree(id));
                    if (up) {
                        liked.add(id);
                    }
                } else {
                    votes.put(id, up);
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("songIds", new Gson().toJsonTree(recorded));
        return result;
    }

    /** Stores the device; the answer's data names the fields that are missing. */
    private JsonArray register(Map<String, String> form) {
        JsonArray missing = new JsonArray();
        for (String field : new String[]{"udid", "oneSignalId", "platform"}) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                missing.add(field);
            }
        }
        if (missing.size() == 0) {
            devices.put(form.get("udid"), form);
        }
        return missing;
    }

    /**
     * Signs in the user of a provider id, making one on first sight, and starts a session.
     */
    private void auth(HttpExchange exchange, Map<String, String> form) throws IOException {
        String type = form.get("loginType");
        String socialId = form.get("socUserId");
        if (isEmpty(type) || isEmpty(socialId) || isEmpty(form.get("accessToken"))) {
            reply(exchange, 400, error("loginType, socUserId and accessToken are needed"));
            return;
        }
        JsonObject user = null;
        for (JsonObject candidate : users.values()) {
            JsonElement linked = candidate.getAsJsonObject("logins").get(type);
            if (linked != null && linked.getAsString().equals(socialId)) {
                user = candidate;
            }
        }
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", String.valueOf(600 + users.size()));
            user.addProperty("name", "Listener " + socialId);
            user.addProperty("imageUrl", "");
            user.add("liked", new JsonArray());
            user.add("logins", new JsonObject());
            user.getAsJsonObject("logins").addProperty(type, socialId);
            users.put(user.get("id").getAsString(), user);
        }
        startSession(exchange, user);
        replyUser(exchange, user, true);
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        for (JsonObject user : users.values()) {
            if (user.has("email") && user.get("email").getAsString().equalsIgnoreCase(String.valueOf(form.get("email")))
                    && user.has("password") && user.get("password").getAsString().equals(form.get("password"))) {
                startSession(exchange, user);
                replyUser(exchange, user, true);
                return;
            }
        }
        reply(exchange, 400, error("Wrong e-mail or password"));
    }

    /** Links (join) or unlinks a provider for the session's user. */
    private void link(HttpExchange exchange, JsonObject user, Map<String, String> form, boolean join) throws IOException {
        if (user == null) {
            reply(exchange, 401, error("Not logged in"));
            return;
        }
        String type = form.get("loginType");
        if (isEmpty(type) || join && (isEmpty(form.get("socUserId")) || isEmpty(form.get("accessToken")))) {
            reply(exchange, 400, error("Missing fields"));
            return;
        }
        if (join) {
            user.getAsJsonObject("logins").addProperty(type, form.get("socUserId"));
        } else {
            user.getAsJsonObject("logins").remove(type);
        }
        replyUser(exchange, user, false);
    }

    private void edit(HttpExchange exchange, JsonObject user, Map<String, String> form) throws IOException {
        if (user == null) {
            reply(exchange, 401, error("Not logged in"));
            return;
        }
        for (String field : new String[]{"email", "phone", "name"}) {
            if (form.get(field) != null) {
                user.addProperty(field, form.get(field));
            }
        }
        replyUser(exchange, user, false);
    }

    /**
     * The user as the app's profile and login parsers read it; no user means the session has
     * ended, which is HTTP 401.
     */
    private void replyUser(HttpExchange exchange, JsonObject user, boolean login) throws IOException {
        if (user == null) {
            reply(exchange, 401, error("Not logged in"));
            return;
        }
        JsonObject out = new JsonObject();
        for (String field : new String[]{"id", "name", "imageUrl", "email", "phone", "gender", "birthday"}) {
            out.add(field, user.get(field));
        }
        out.addProperty("locationId", user.has("locationId") ? user.get("locationId").getAsLong() : 0);
        JsonArray liked = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("liked")) {
            JsonObject song = songs.get(id.getAsInt()).deepCopy();
            song.addProperty("liked_unix", 1700000000);
            liked.add(song);
        }
        out.add("songs", liked);
        JsonArray profiles = new JsonArray();
        for (String type : user.getAsJsonObject("logins").keySet()) {
            profiles.add(Integer.parseInt(type));
        }
        out.add("connectedProfiles", profiles);
        if (login) {
            out.addProperty("needExtraInfo", isEmpty(text(user, "email")) || isEmpty(text(user, "phone")));
        }
        reply(exchange, 200, ok(out));
    }

    private void startSession(HttpExchange exchange, JsonObject user) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, user.get("id").getAsString());
        exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + id + "; Path=/");
    }

    /** The caller's session, or a new one with nobody logged in. */
    private String newSession(HttpExchange exchange, String session) {
        if (session != null && sessions.containsKey(session)) {
            return session;
        }
        String id = UUID.randomUUID().toString();
        sessions.put(id, "");
        exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + id + "; Path=/");
        return id;
    }

    private JsonObject userOf(String session) {
        return session == null ? null : users.get(sessions.get(session));
    }

    private static String session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "ok");
        out.add("data", data);
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "error");
        out.addProperty("message", message);
        return out;
    }

    private static void reply(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}

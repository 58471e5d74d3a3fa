// A stand-in for the app's API and file server, used by the start command and the tests.
// It keeps devices, events and payments in memory and serves files from its data directory.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** In-memory stand-in for the app's API and file server. */
public final class ApiServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, String> CONTENT_TYPES = Map.of("html", "text/html; charset=utf-8",
            "js", "application/javascript; charset=utf-8", "css", "text/css; charset=utf-8",
            "json", "application/json; charset=utf-8", "txt", "text/plain; charset=utf-8", "png", "image/png",
            "jpg", "image/jpeg", "gif", "image/gif", "svg", "image/svg+xml", "zip", "application/zip");
    private static final String[] CARD_FIELDS = {"card_number", "cvv", "expiration_month", "expiration_year", "zipcode"};

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Path filesDir;
    private final JsonObject appSettings;
    private final JsonObject partnerClient;
    private final JsonArray geofences;
    private final JsonObject ssoUsers;
    private final Set<Integer> geofenceIds = new HashSet<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> moduleVersions = new ConcurrentHashMap<>();
    private final Map<String, String> ssoCodes = new ConcurrentHashMap<>();
    private final List<JsonObject> payments = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean paymentsApproved;
    private final Set<String> failingPaths = ConcurrentHashMap.newKeySet();

    /** Thrown by handlers to answer an error status with {"error": message}. */
    private static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A registered device; guarded by its own monitor. */
    private static final class Device {
        final String euid = UUID.randomUUID().toString();
        final List<String> roles = new ArrayList<>(List.of("Unknown"));
        final List<JsonObject> locations = new ArrayList<>();
        final List<JsonObject> regionEvents = new ArrayList<>();
        int unread;
        boolean sandbox;

        synchronized JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("essenzaUniqueId", euid);
            o.add("roles", GSON.toJsonTree(roles));
            o.addProperty("unreadNotificationCount", unread);
            return o;
        }
    }

    private ApiServer(int port, Path dataDir) throws IOException {
        JsonObject pc = readJson(dataDir.resolve("partner_client.json")).getAsJsonObject();
        appSettings = pc.getAsJsonObject("appSettings");
        partnerClient = pc.getAsJsonObject("partnerClient");
        geofences = readJson(dataDir.resolve("geofences.json")).getAsJsonArray();
        ssoUsers = readJson(dataDir.resolve("sso_users.json")).getAsJsonObject();
        geofences.forEach(g -> geofenceIds.add(g.getAsJsonObject().get("iD").getAsInt()));
        filesDir = dataDir.resolve("files").toAbsolutePath().normalize();
        for (JsonElement m : partnerClient.getAsJsonArray("modules")) {
            JsonObject mod = m.getAsJsonObject();
            moduleVersions.put(mod.get("moduleID").getAsInt(), mod.get("version").getAsInt());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = ephemeral) and returns it running. */
    public static ApiServer start(int port) {
        Path dataDir = Paths.get(System.getProperty("essenza.stub.data", "stubs/server/data"));
        try {
            ApiServer server = new ApiServer(port, dataDir);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the server standalone; the port is args[0], default 8080. */
    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.getBaseUrl());
    }

    /** Returns the base URL, e.g. "http://127.0.0.1:8080/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Stops the server and its threads. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Sets whether payments are approved (default false: every payment is declined). */
    public void setPaymentsApproved(boolean approved) {
        this.paymentsApproved = approved;
    }

    /** Changes the version of the module with the given moduleID in the payload served. */
    public void setModuleVersion(int moduleID, int version) {
        moduleVersions.put(moduleID, version);
    }

    /** Makes requests for files/&lt;path&gt; answer HTTP 500 from now on, beside those already failing; null clears them. */
    public void failPath(String pathUnderFiles) {
        if (pathUnderFiles == null) {
            failingPaths.clear();
        } else {
            failingPaths.add(stripSlashes(pathUnderFiles));
        }
    }

    /** Returns the location updates received for a device (empty if unknown). */
    public List<JsonObject> getLocationUpdates(String euid) {
        Device d = euid == null ? null : devices.get(euid);
        return d == null ? new ArrayList<>() : copies(d, d.locations);
    }

    /** Returns the region events received for a device (empty if unknown). */
    public List<JsonObject> getRegionEvents(String euid) {
        Device d = euid == null ? null : devices.get(euid);
        return d == null ? new ArrayList<>() : copies(d, d.regionEvents);
    }

    /** Returns copies of the decoded payments received. */
    public List<JsonObject> getPayments() {
        return copies(payments, payments);
    }

    /** Returns a copy of the device's JSON, or null if the device is unknown. */
    public JsonObject getDevice(String euid) {
        Device d = euid == null ? null : devices.get(euid);
        return d == null ? null : d.toJson();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            JsonElement answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex), ex);
            if (answer != null) {
                sendJson(ex, 200, answer);
            }
        } catch (ApiException e) {
            sendError(ex, e.status, e.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                 | NumberFormatException e) {
            sendError(ex, 400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Answers one request; returns the JSON to send, or null if the answer was sent already. */
    private JsonElement route(String method, String path, Map<String, String> q, HttpExchange ex) throws IOException {
        String key = method + " " + path;
        if (key.startsWith("GET /files/")) {
            serveFile(ex, path.substring("/files/".length()));
            return null;
        } else if (key.equals("GET /api/sso/authorize")) {
            ex.getResponseHeaders().set("Location", getBaseUrl() + "api/sso/callback?code=" + ssoAuthorize(q));
            ex.sendResponseHeaders(302, -1);
            return null;
        } else if (key.equals("GET /api/sso/callback")) {
            send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>Signed in</h1></body></html>");
            return null;
        } else if (key.startsWith("GET ")) {
            switch (path) {
                case "/api/payload": return payload(q.get("euid"));
                case "/api/device": return device(q.get("euid")).toJson();
                case "/api/geofences": return geofences(q);
                case "/api/sso/userdata": return ssoUserData(q);
                default: throw new ApiException(404, "no such endpoint: " + key);
            }
        }
        if (!key.startsWith("POST ")) {
            throw new ApiException(405, "method not allowed");
        } else if (!path.startsWith("/api/")) {
            throw new ApiException(404, "no such endpoint: " + key);
        }
        JsonObject b = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        switch (path) {
            case "/api/commerce": return commerce(b);
            case "/api/location": return record(b, true);
            case "/api/region-event": return record(b, false);
            default: break;
        }
        Device d = device(b);
        synchronized (d) {
            switch (path) {
                case "/api/device/roles":
                    d.roles.removeAll(stringList(b.get("remove")));
                    for (String role : stringList(b.get("add"))) {
                        if (!d.roles.contains(role)) {
                            d.roles.add(role);
                        }
                    }
                    break;
                case "/api/device/logout":
                    d.roles.clear();
                    d.roles.add("Unknown");
                    d.sandbox = false;
                    break;
                case "/api/device/sandbox":
                    d.sandbox = required(b, "sandbox").getAsBoolean();
                    break;
                case "/api/device/unread":
                    int count = required(b, "count").getAsInt();
                    if (count < 0) {
                        throw new ApiException(400, "count must be >= 0");
                    }
                    d.unread = count;
                    break;
                default: throw new ApiException(404, "no such endpoint: " + key);
            }
            return d.toJson();
        }
    }

    private JsonObject payload(String euid) throws IOException {
        Device d = euid == null ? null : devices.get(euid);
        if (d == null) {
            d = new Device();
            devices.put(d.euid, d);
        }
        boolean sandbox;
        synchronized (d) {
            sandbox = d.sandbox;
        }
        JsonObject pc = partnerClient.deepCopy();
        if (sandbox) {
            pc.addProperty("name", pc.get("name").getAsString() + " (Sandbox)");
        }
        for (JsonElement m : pc.getAsJsonArray("modules")) {
            JsonObject mod = m.getAsJsonObject();
            mod.addProperty("version", moduleVersions.get(mod.get("moduleID").getAsInt()));
            List<Map<String, String>> files = listFiles(resolveUnderFiles(mod.get("path").getAsString())).stream()
                    .map(name -> Map.of("name", name)).collect(Collectors.toList());
            mod.getAsJsonObject("manifest").add("files", GSON.toJsonTree(files));
        }
        JsonObject out = new JsonObject();
        out.add("appSettings", appSettings.deepCopy());
        out.add("partnerClient", pc);
        out.add("device", d.toJson());
        out.addProperty("fileServerUrl", getBaseUrl() + "files/");
        out.addProperty("assetFileServerUrl", getBaseUrl() + "files/assets/");
        out.addProperty("sandbox", sandbox);
        return out;
    }

    private JsonObject commerce(JsonObject b) {
        JsonObject payment = b.deepCopy();
        for (String field : CARD_FIELDS) {
            JsonElement v = b.get(field);
            String s = v != null && v.isJsonPrimitive() ? v.getAsString() : null;
            if (s == null || !s.startsWith("enc1:")) {
                throw new ApiException(400, field + " missing or not encoded");
            }
            try {
                payment.addProperty(field, new String(Base64.getDecoder().decode(s.substring(5)), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new ApiException(400, field + " is not valid Base64");
            }
        }
        JsonElement amount = b.get("amount");
        if (amount == null || !amount.isJsonPrimitive() || amount.getAsDouble() <= 0) {
            throw new ApiException(400, "amount missing or not positive");
        }
        payments.add(payment);
        JsonObject out = new JsonObject();
        boolean approved = paymentsApproved;
        out.addProperty("success", approved);
        out.addProperty("message", approved ? "Approved" : "Declined");
        if (approved) {
            out.addProperty("transactionId", UUID.randomUUID().toString());
        }
        out.add("amount", amount);
        return out;
    }

    private JsonObject record(JsonObject b, boolean isLocation) {
        Device d = device(b);
        if (isLocation) {
            required(b, "latitude").getAsDouble();
            required(b, "longitude").getAsDouble();
        } else {
            int id = required(b, "geofenceId").getAsInt();
            if (!geofenceIds.contains(id)) {
                throw new ApiException(404, "unknown geofence " + id);
            }
            String transition = required(b, "transition").getAsString();
            if (!transition.equals("ENTERED") && !transition.equals("EXITED")) {
                throw new ApiException(400, "bad transition " + transition);
            }
        }
        synchronized (d) {
            (isLocation ? d.locations : d.regionEvents).add(b);
        }
        return new JsonObject();
    }

    private JsonArray geofences(Map<String, String> q) {
        device(q.get("euid"));
        boolean beacons = !"false".equalsIgnoreCase(q.get("includeBeacons"));
        JsonArray out = new JsonArray();
        for (JsonElement g : geofences) {
            JsonElement beacon = g.getAsJsonObject().get("beacon");
            if (beacons || beacon == null || !beacon.getAsBoolean()) {
                out.add(g.deepCopy());
            }
        }
        return out;
    }

    private String ssoAuthorize(Map<String, String> q) {
        String user = q.get("user");
        if (user == null || !ssoUsers.has(user)) {
            throw new ApiException(404, "unknown user");
        }
        String code = UUID.randomUUID().toString();
        ssoCodes.put(code, user);
        return code;
    }

    private JsonObject ssoUserData(Map<String, String> q) {
        String code = q.get("code");
        String user = code == null ? null : ssoCodes.remove(code);
        if (user == null) {
            throw new ApiException(401, "unknown or used code");
        }
        JsonObject claims = ssoUsers.getAsJsonObject(user);
        String key = q.get("key");
        if (key == null || !claims.has(key)) {
            throw new ApiException(400, "claim " + key + " missing");
        }
        JsonObject u = new JsonObject();
        for (Map.Entry<String, JsonElement> e : claims.entrySet()) {
            JsonElement v = e.getValue();
            u.addProperty(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        JsonObject out = new JsonObject();
        out.addProperty("accessInfo", UUID.randomUUID().toString().replace("-", ""));
        out.add("user", u);
        return out;
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        if (Arrays.asList(rel.split("/")).contains("..")) {
            throw new ApiException(400, "bad path");
        }
        String clean = stripSlashes(rel);
        if (failingPaths.contains(clean)) {
            throw new ApiException(500, "failing on purpose: " + clean);
        }
        Path file = resolveUnderFiles(clean);
        if (Files.isRegularFile(file)) {
            String ext = clean.substring(clean.lastIndexOf('.') + 1).toLowerCase();
            send(ex, 200, CONTENT_TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(file));
        } else if (clean.endsWith(".zip") && file.getParent() != null && Files.isDirectory(file.getParent())) {
            send(ex, 200, "application/zip", zipFolder(file.getParent()));
        } else {
            throw new ApiException(404, "not found: " + clean);
        }
    }

    private Path resolveUnderFiles(String rel) {
        Path p = filesDir.resolve(stripSlashes(rel)).normalize();
        if (!p.startsWith(filesDir)) {
            throw new ApiException(400, "bad path");
        }
        return p;
    }

    private static List<String> listFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).sorted()
                    .collect(Collectors.toList());
        }
    }

    private static byte[] zipFolder(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private Device device(JsonObject body) {
        JsonElement e = body.get("euid");
        return device(e == null || e.isJsonNull() ? null : e.getAsString());
    }

    private Device device(String euid) {
        Device d = euid == null ? null : devices.get(euid);
        if (d == null) {
            throw new ApiException(404, "unknown device");
        }
        return d;
    }

    private static JsonElement required(JsonObject b, String name) {
        JsonElement e = b.get(name);
        if (e == null || e.isJsonNull()) {
            throw new ApiException(400, name + " missing");
        }
        return e;
    }

    private static List<String> stringList(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        return out;
    }

    private static List<JsonObject> copies(Object lock, List<JsonObject> list) {
        synchronized (lock) {
            return list.stream().map(JsonObject::deepCopy).collect(Collectors.toList());
        }
    }

    private static String stripSlashes(String s) {
        return s.replaceAll("^/+", "").replaceAll("/+$", "");
    }

    private static JsonElement readJson(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        sendJson(ex, status, o);
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(json));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

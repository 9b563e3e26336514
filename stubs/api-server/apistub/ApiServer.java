/*
 * Stand-in for the app's REST API server, for runs and tests on this machine.
 *
 * It listens on 127.0.0.1 only and keeps all state in memory, seeded from a JSON file
 * (stubs/api-server/seed.json by default). Run: java apistub.ApiServer PORT [SEED_FILE]
 * Java 8 source level, as the project's pom sets.
 */
package apistub;

import com.google.gson.*;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final Set<String> AUTHED_ROUTES = new HashSet<>(Arrays.asList(
            "POST /sessions/deauthenticate", "GET /info", "PUT /info", "GET /history", "GET /dropoff/{id}",
            "POST /response", "POST /feedback", "POST /fcmtoken", "POST /signature/{id}/png", "GET /payloads/{id}"));
    private static final Pattern ID_SEGMENT =
            Pattern.compile("^/(dropoff|payloads|signature|signatures|receipt|receipts)/([^/]+)");
    private static final Pattern FILE_PART = Pattern.compile("(?i)content-disposition:[^\r\n]*[; ]name=\"file\"");
    /** A 1x1 PNG, served for seeded signatures that have no uploaded image. */
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    private final HttpServer server;
    private final String seedPath;
    /** While true, every connection is closed unanswered, as when the network drops. */
    public volatile boolean offline;
    /** While true, requests wait unanswered, as on a slow network. */
    public volatile boolean held;

    // State, rebuilt from the seed file by reset(). Accounts are the seed's {"email","password","profile","donations"}.
    private final Map<String, JsonObject> accounts = new HashMap<>();       // email -> account
    private final Map<String, String> tokens = new HashMap<>();             // live token -> email
    private final Map<String, JsonObject> tasks = new HashMap<>();          // task id -> task, shared with its donation
    private final Map<String, String> taskOwners = new HashMap<>();         // task id -> email
    private final Map<String, byte[]> signatures = new HashMap<>();         // task id -> uploaded PNG
    private final Map<String, List<JsonObject>> bodies = new HashMap<>();   // "/feedback " + email -> bodies, in order

    private ApiServer(HttpServer server, String seedPath) {
        this.server = server;
        this.seedPath = seedPath;
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(args[0]);
        String seedPath = args.length > 1 ? args[1] : "stubs/api-server/seed.json";
        System.out.println("API stand-in listening on " + start(port, seedPath).url());
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static ApiServer start(int port, String seedPath) {
        try {
            ApiServer api = new ApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), seedPath);
            api.reset();
            api.server.createContext("/", api::handle);
            api.server.start();
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the seed file and drops all state: tokens, stored bodies, signatures. */
    public synchronized void reset() {
        JsonArray seed;
        try {
            seed = GSON.fromJson(new String(Files.readAllBytes(Paths.get(seedPath)), UTF_8), JsonArray.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map<?, ?> state : Arrays.asList(accounts, tokens, tasks, taskOwners, signatures, bodies)) {
            state.clear();
        }
        for (JsonElement element : seed) {
            JsonObject account = element.getAsJsonObject();
            String email = account.get("email").getAsString();
            accounts.put(email, account);
            for (JsonElement donation : account.getAsJsonArray("donations")) {
                for (JsonElement t : donation.getAsJsonObject().getAsJsonArray("Tasks")) {
                    JsonObject task = t.getAsJsonObject();
                    String id = task.get("TaskId").getAsString();
                    String signature = string(task, "Signature");
                    if (signature != null && signature.startsWith("/")) {
                        task.addProperty("Signature", url() + signature);
                    }
                    tasks.put(id, task);
                    taskOwners.put(id, email);
                }
            }
        }
    }

    public synchronized JsonObject profile(String email) {
        return accounts.get(email).getAsJsonObject("profile");
    }

    public synchronized List<JsonObject> responses(String email) {
        return new ArrayList<>(received("/response", email));
    }

    public synchronized List<JsonObject> feedback(String email) {
        return new ArrayList<>(received("/feedback", email));
    }

    public synchronized List<JsonObject> fcmTokens(String email) {
        return new ArrayList<>(received("/fcmtoken", email));
    }

    public synchronized boolean isLive(String token) {
        return tokens.containsKey(token);
    }

    public synchronized JsonObject task(String taskId) {
        return tasks.get(taskId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        while (held) {
            LockSupport.parkNanos(5_000_000);
        }
        if (offline) {
            exchange.close();
            return;
        }
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            reply = dispatch(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders(), body);
        } catch (JsonParseException e) {
            reply = error(400, "Body is not a JSON object");
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private synchronized Reply dispatch(String method, URI uri, Headers headers, byte[] body) {
        String path = uri.getPath();
        Matcher idMatch = ID_SEGMENT.matcher(path);
        String id = idMatch.find() ? idMatch.group(2) : null;
        String route = method + " " + (id == null ? path : idMatch.replaceFirst("/$1/{id}"));
        String pounds = pounds(uri.getRawQuery());

        switch (route) {
            case "POST /sessions/authenticate": return login(parseObject(body));
            case "GET /receipt/{id}":
            case "GET /receipts/{id}":
                if (!tasks.containsKey(id)) {
                    return error(404, "No task " + id);
                }
                if (path.startsWith("/receipts/")) {
                    return receiptPage(id, pounds);
                }
                JsonObject answer = new JsonObject();
                String receiptUrl = url() + "/receipts/" + id + "?pounds=" + urlCode(pounds, true);
                answer.addProperty("receiptURL", receiptUrl);
                return json(200, answer);
            case "GET /signatures/{id}": return signatureImage(id);
            default: break;
        }
        if (!AUTHED_ROUTES.contains(route)) {
            return error(404, "Not found: " + method + " " + path);
        }
        String token = headers.getFirst("Authorization");
        String email = token == null ? null : tokens.get(token);
        if (email == null) {
            return error(401, "Missing or expired token");
        }
        JsonObject account = accounts.get(email);
        switch (route) {
            case "POST /sessions/deauthenticate":
                tokens.remove(token);
                return json(200, loginAnswer(null));
            case "GET /info": return json(200, account.get("profile"));
            case "PUT /info":
                account.add("profile", parseObject(body));
                return json(200, account.get("profile"));
            case "GET /history": return json(200, history(account));
            case "GET /dropoff/{id}": return details(account, id);
            case "POST /response":
            case "POST /feedback":
            case "POST /fcmtoken":
                JsonObject stored = parseObject(body);
                received(path, email).add(stored);
                return json(200, stored);
            case "POST /signature/{id}/png": return uploadSignature(email, id, headers.getFirst("Content-Type"), body);
            default: return payload(account, id); // GET /payloads/{id}
        }
    }

    private Reply login(JsonObject request) {
        JsonObject account = accounts.get(string(request, "email"));
        String password = string(request, "password");
        if (account == null || password == null || !password.equals(account.get("password").getAsString())) {
            return error(401, "Wrong email or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.get("email").getAsString());
        return json(200, loginAnswer(token));
    }

    private static JsonObject loginAnswer(String token) {
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("success", true);
        return answer;
    }

    private static JsonArray history(JsonObject account) {
        JsonArray history = new JsonArray();
        for (JsonElement element : account.getAsJsonArray("donations")) {
            JsonObject donation = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            for (String name : new String[] {"Deleted", "CreatedAt", "DropoffId", "Tasks"}) {
                item.add(name, donation.get(name)); // Tasks is shared, so signatures show here too
            }
            history.add(item);
        }
        return history;
    }

    private static Reply details(JsonObject account, String dropoffId) {
        for (JsonElement element : account.getAsJsonArray("donations")) {
            JsonObject donation = element.getAsJsonObject();
            if (dropoffId.equals(string(donation, "DropoffId"))) {
                JsonObject details = new JsonObject();
                details.add("DonatedAt", donation.get("CreatedAt"));
                for (String name : new String[] {"DropoffId", "Payloads", "Tasks"}) {
                    details.add(name, donation.get(name));
                }
                return json(200, details);
            }
        }
        return error(404, "No dropoff " + dropoffId);
    }

    private static Reply payload(JsonObject account, String payloadId) {
        for (JsonElement donation : account.getAsJsonArray("donations")) {
            for (JsonElement payload : donation.getAsJsonObject().getAsJsonArray("Payloads")) {
                if (payloadId.equals(string(payload.getAsJsonObject(), "PayloadId"))) {
                    return json(200, payload);
                }
            }
        }
        return error(404, "No payload " + payloadId);
    }

    private Reply uploadSignature(String email, String taskId, String contentType, byte[] body) {
        if (!email.equals(taskOwners.get(taskId))) {
            return error(404, "No task " + taskId);
        }
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        String boundary = at < 0 ? null : contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] png = boundary == null ? null : filePart(body, boundary);
        if (png == null) {
            return error(400, "No multipart part named \"file\"");
        }
        signatures.put(taskId, png);
        tasks.get(taskId).addProperty("Signature", url() + "/signatures/" + taskId + ".png");
        return json(200, tasks.get(taskId));
    }

    /** Returns the content of the part named "file", or null if there is none. */
    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2; // after the CRLF that ends the delimiter line
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, blankLine, headersStart);
            if (next < 0 || headersEnd < 0) {
                return null;
            }
            String partHeaders = new String(body, headersStart, headersEnd - headersStart, ISO_8859_1);
            if (headersEnd < next && FILE_PART.matcher(partHeaders).find()) {
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2); // the CRLF before a delimiter is not content
            }
            start = next;
        }
        return null;
    }

    private Reply signatureImage(String fileName) {
        String taskId = fileName.endsWith(".png") ? fileName.substring(0, fileName.length() - 4) : "";
        byte[] png = signatures.get(taskId);
        if (png == null && tasks.containsKey(taskId) && string(tasks.get(taskId), "Signature") != null) {
            png = PLACEHOLDER_PNG;
        }
        return png == null ? error(404, "No signature " + fileName) : new Reply(200, "image/png", png);
    }

    private Reply receiptPage(String taskId, String pounds) {
        String agency = string(accounts.get(taskOwners.get(taskId)).getAsJsonObject("profile"), "Agency");
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Receipt</title></head><body>\n"
                + "<h1>Donation receipt</h1>\n"
                + "<p>Task: " + escape(taskId) + "</p>\n"
                + "<p>Agency: " + escape(agency == null ? "" : agency) + "</p>\n"
                + "<p>Weight: " + escape(pounds) + "</p>\n"
                + "</body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private List<JsonObject> received(String path, String email) {
        return bodies.computeIfAbsent(path + " " + email, key -> new ArrayList<>());
    }

    /** The member as a string, or null when it is absent or JSON null. */
    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject parseObject(byte[] body) {
        JsonObject object = GSON.fromJson(new String(body, UTF_8), JsonObject.class);
        if (object == null) {
            throw new JsonParseException("empty body");
        }
        return object;
    }

    /** The decoded "pounds" query parameter, or "" when absent. */
    private static String pounds(String rawQuery) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("pounds=")) {
                return urlCode(pair.substring(7), false);
            }
        }
        return "";
    }

    /** URL-encodes (encode true) or decodes a query value as UTF-8. */
    private static String urlCode(String text, boolean encode) {
        try {
            return encode ? URLEncoder.encode(text, "UTF-8") : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        for (int i = from; i <= data.length - target.length; i++) {
            int j = 0;
            while (j < target.length && data[i + j] == target[j]) {
                j++;
            }
            if (j == target.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, JSON_TYPE, GSON.toJson(body).getBytes(UTF_8));
    }

    private static Reply error(int status, String reason) {
        JsonObject inner = new JsonObject();
        inner.addProperty("reason", reason);
        JsonObject outer = new JsonObject();
        outer.add("error", inner);
        return json(status, outer);
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}

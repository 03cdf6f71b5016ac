/*
 * Stand-in for the ElteNix servers (the balancer and the worker it names), written from what the
 * SDK sends and reads. Run: java stubs/server/ElteNixServer.java PORT [secret=KEY] [name=JSON ...]
 * Each name=JSON sets a config value that the balancer hands out (countForRequest=3,
 * exclude='"all"'). Listens on 127.0.0.1 only.
 *
 * - /web: the balancer. Answers result 0 when the client's configVersion is the current one, else
 *   1 with the whole config; the config names this server as the worker.
 * - /worker/core: the worker's metric posts. Each is gunzipped, printed with its query params and
 *   kept; the profile fields ("pl") are kept per uid. Answers 200 (or the status set for tests).
 * - /worker/profile: the user's profile, from the profile fields received for that uid.
 * With a secret, each request's signature is checked and printed as ok or BAD.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * Three HttpServer contexts feed one handle method, which records each request and then runs the
 * matching answer method under this object's lock. The config map is shared by the balancer and
 * setConfig, and the profiles map is shared by the metric and profile answers. Received requests
 * go to a list that tests read through getReceived.
 */
public class ElteNixServer {

    /** One request as received: its path, its query params, its uncompressed body, its signature check. */
    public static final class Received {
        public final String path;
        public final Map<String, String> params;
        public final String body;
        /**
         * Set by handle right after construction: "unchecked" when no secret is set, otherwise
         * "ok" or "BAD".
         */
        public String signature;

        Received(String path, Map<String, String> params, String body) {
            this.path = path;
            this.params = params;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final PrintStream out;
    /**
     * Values are raw JSON text spliced straight into the balancer's answer. Insertion order
     * matters, because configVersion hashes this map's toString; re-setting an existing name keeps
     * its place.
     */
    private final Map<String, String> config = new LinkedHashMap<>();
    /**
     * Keyed by the decoded uid query param; posts without uid share the null key, which
     * LinkedHashMap allows.
     */
    private final Map<String, Map<String, Object>> profiles = new LinkedHashMap<>();
    /**
     * Synchronized because handler threads add to it outside the instance lock.
     */
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because it is set from a caller's thread and read by handler threads.
     */
    private volatile int workerStatus = 200;
    private String secret;

    public ElteNixServer(int port, PrintStream out) throws IOException {
        this.out = out;
        // A backlog of 0 takes the system default; port 0 binds a free port, which getBalancerUrl
        // then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Defaults are JSON literals, so "true" is a boolean and "{}" an empty object.
        config.put("timeForRequest", "120");
        config.put("countForRequest", "10");
        config.put("eventParamsCount", "10");
        config.put("sessionTimeout", "600");
        config.put("aliveTimeout", "300");
        config.put("useCustomUDID", "true");
        config.put("exclude", "{}");
        // The recorded path is the context path, so a request to a longer path under a context is
        // logged and handled as that context.
        server.createContext("/web", exchange -> handle(exchange, this::balancer));
        server.createContext("/worker/core", exchange -> handle(exchange, this::metrics));
        server.createContext("/worker/profile", exchange -> handle(exchange, this::profile));
    }

    public static void main(String[] args) throws IOException {
        ElteNixServer server = new ElteNixServer(Integer.parseInt(args[0]), System.out);
        for (int i = 1; i < args.length; i++) {
            // Limit 2 keeps a JSON value that itself contains '=' whole.
            String[] setting = args[i].split("=", 2);
            if (setting[0].equals("secret")) {
                server.setSecret(setting[1]);
            } else {
                server.setConfig(setting[0], setting[1]);
            }
        }
        server.start();
        System.out.println("ElteNix server on " + server.getBalancerUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // A delay of 0 stops without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** The URL to give the SDK as its eltenix.balancer.url setting. */
    public String getBalancerUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/web";
    }

    /** Sets one config value, given as JSON; the config version follows the config. */
    public synchronized void setConfig(String name, String json) {
        config.put(name, json);
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /** The status the worker answers metric posts with. */
    public void setWorkerStatus(int status) {
        workerStatus = status;
    }

    public List<Received> getReceived() {
        // Copying iterates the list, which a synchronized list needs its own lock held for.
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private interface Handler {
        String answer(Received request);
    }

    /**
     * An IOException, such as from a body that is not gzip, is not caught here. The finally block
     * still closes the exchange.
     */
    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String body = raw.length == 0 ? "" : new String(gunzip(raw), StandardCharsets.UTF_8);
            Received request = new Received(exchange.getHttpContext().getPath(), query(exchange.getRequestURI().getRawQuery()), body);
            // Computed before the lock; this reads secret.
            request.signature = signature(request);
            // Recorded before the handler runs, so requests whose handler throws still show in
            // getReceived.
            received.add(request);
            String answer;
            int status = 200;
            // Serializes handlers over the plain LinkedHashMaps and keeps one request's printed
            // lines together.
            synchronized (this) {
                out.println("[" + request.path + "] " + request.params + " signature " + request.signature);
                if (body.length() > 0) {
                    out.println("  body: " + body);
                }
                answer = handler.answer(request);
                // Only metric posts take the test status; balancer and profile answers stay 200.
                if (request.path.equals("/worker/core")) {
                    status = workerStatus;
                }
                out.println("  answer " + status + ": " + answer);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(out);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * The version from configVersion() is compared by equals with whatever the body's
     * configVersion parses to. A missing value or a number never matches, so it yields result 1
     * with every config entry plus the new configVersion.
     */
    private String balancer(Received request) {
        String version = configVersion();
        // Both worker contexts, /worker/core and /worker/profile, sit under this base.
        String worker = "http://127.0.0.1:" + server.getAddress().getPort() + "/worker";
        Object asked = ((Map<?, ?>) new Json(request.body).value()).get("configVersion");
        StringBuilder answer = new StringBuilder("{\"worker\":\"" + worker + "\"");
        boolean current = version.equals(asked);
        // With result 0 the client keeps its config and takes only these values from the answer.
        List<String> names = current ? List.of("timeForRequest", "countForRequest", "eventParamsCount", "useCustomUDID") : new ArrayList<>(config.keySet());
        for (String name : names) {
            answer.append(",\"").append(name).append("\":").append(config.get(name));
        }
        if (current) {
            return answer.append(",\"result\":0}").toString();
        }
        return answer.append(",\"configVersion\":\"").append(version).append("\",\"result\":1}").toString();
    }

    @SuppressWarnings("unchecked")
    private String metrics(Received request) {
        // The body must be a JSON object whose values are all objects, or a ClassCastException
        // gives 500. Profile fields merge per uid: a post with pl {a:1} and then one with
        // {a:2,b:3} leaves {a:2,b:3}.
        Map<String, Object> storage = (Map<String, Object>) new Json(request.body).value();
        for (Object level : storage.values()) {
            Object profile = ((Map<String, Object>) level).get("pl");
            if (profile != null) {
                profiles.computeIfAbsent(request.params.get("uid"), uid -> new LinkedHashMap<>()).putAll((Map<String, Object>) profile);
            }
        }
        return "{}";
    }

    private String profile(Received request) {
        Map<String, Object> profile = profiles.get(request.params.get("uid"));
        // An unknown uid gets "{}".
        return Json.write(profile == null ? Collections.emptyMap() : profile);
    }

    private String configVersion() {
        // Hashes the map's printed form, such as "{timeForRequest=120, ...}", so both the values
        // and their order set the version.
        return Integer.toHexString(config.toString().hashCode());
    }

    /** The signature as RequestSigner makes it: params but "s" in key order, the body, the secret. */
    private String signature(Received request) {
        if (secret == null) {
            return "unchecked";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, String> param : new TreeMap<>(request.params).entrySet()) {
                if (!param.getKey().equals("s")) {
                    digest.update((param.getKey() + "=" + param.getValue()).getBytes(StandardCharsets.UTF_8));
                }
            }
            digest.update(request.body.getBytes(StandardCharsets.UTF_8));
            digest.update(secret.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(request.params.get("s")) ? "ok" : "BAD";
        } catch (Exception e) {
            // Checked exceptions become unchecked, so handle answers 500.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only values are URL-decoded, and '+' becomes a space. A duplicate key keeps its last value,
     * and a pair without '=' maps to "". An empty query yields one "" key.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static byte[] gunzip(byte[] raw) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** A small JSON reader (objects, arrays, strings, numbers, booleans, null) and writer. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') {
                    at++;
                    return map;
                }
                // The key is read as a string value, then the colon is stepped over unchecked.
                // After each member one character is consumed; a ',' continues the loop, and
                // anything else ends it, expected to be '}'.
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    at++;
                    map.put(key, value());
                    skip();
                } while (text.charAt(at++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (text.charAt(at++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                at++;
                for (char ch = text.charAt(at++); ch != '"'; ch = text.charAt(at++)) {
                    if (ch == '\\') {
                        ch = text.charAt(at++);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                            at += 4;
                        } else if ("bfnrt".indexOf(ch) >= 0) {
                            ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                        }
                    }
                    s.append(ch);
                }
                return s.toString();
            }
            int start = at;
            // A bare word runs to the next delimiter or the end of the text.
            while (at < text.length() && ",]} \n\r\t".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            if (word.equals("null")) {
                return null;
            }
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            // "42" gives a Long, and "1.5" or "1e3" gives a Double. Any other word throws
            // NumberFormatException, which becomes 500.
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder s = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // A comma is added once the builder holds more than its opening bracket. Keys
                    // go through write, so String keys come out quoted.
                    s.append(s.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return s.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder s = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    s.append(s.length() > 1 ? "," : "").append(write(item));
                }
                return s.append(']').toString();
            }
            if (value instanceof String) {
                // Only backslashes and quotes are escaped.
                return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            }
            // Numbers, booleans and null print as their literals, so Long 3 gives 3 and null gives
            // null.
            return String.valueOf(value);
        }
    }
}

/*
 * Backend replacement for the app's own server and the web services it calls: one small HTTP
 * server (JDK com.sun.net.httpserver + Gson), data in memory, listening on 127.0.0.1. It answers
 * the paths of utils/Api.java under /Backender/resources, the Giphy search, the Google Places text
 * search and place photos, the Flickr search, and the image files it stores or ships.
 * This file: start/stop, routing, request and reply helpers, JSON helpers.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {

    /** Prefix of every path of utils/Api.java. */
    public static final String BASE = "/Backender/resources";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static volatile Store current;

    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /**
     * Starts a server with an empty store on 127.0.0.1 at the given port (0 = any free port). The
     * store of the server started last is the one store() returns.
     */
    public static BackendServer start(int port) {
        BackendServer backend = new BackendServer();
        AccountRoutes.register(backend);
        StatusRoutes.register(backend);
        CommentRoutes.register(backend);
        PeopleRoutes.register(backend);
        WebServices.register(backend);
        try {
            backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        backend.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "backend-http");
                thread.setDaemon(true);
                return thread;
            }
        });
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                backend.dispatch(exchange);
            }
        });
        backend.server.start();
        current = backend.store;
        return backend;
    }

    /** The data of the server started last, for tests (reset codes, sms codes, sent reports). */
    public static Store store() {
        return current;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port);
        System.out.println("Backend replacement listening on http://127.0.0.1:" + backend.getPort());
    }

    // ---- routing ----

    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private static class Route {
        final String method;
        final String[] segments;
        final Handler handler;
        final int literals;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
            int count = 0;
            for (String segment : segments) {
                if (!segment.startsWith("{")) count++;
            }
            this.literals = count;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != segments.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                if (segments[i].startsWith("{")) {
                    params.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
                } else if (!segments[i].equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    /** Registers a handler; "{name}" segments are path parameters. Literal segments win. */
    void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private static String[] split(String path) {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        if (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String[] path = split(exchange.getRequestURI().getRawPath());
            for (int i = 0; i < path.length; i++) path[i] = decode(path[i]);
            Route best = null;
            Map<String, String> bestParams = null;
            for (Route route : routes) {
                Map<String, String> params = route.match(exchange.getRequestMethod(), path);
                if (params != null && (best == null || route.literals > best.literals)) {
                    best = route;
                    bestParams = params;
                }
            }
            if (best == null) {
                reply = Reply.error(404, "not_found", "no such path");
            } else {
                Req req = new Req(exchange, store, bestParams);
                synchronized (store) {
                    reply = best.handler.handle(req);
                }
            }
        } catch (HttpError e) {
            reply = e.reply;
        } catch (Exception e) {
            reply = Reply.error(500, "server_error", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    // ---- request ----

    /** One request: path parameters, query, headers, body, and the user its FC_Token names. */
    static class Req {
        final Store store;
        final String method;
        final Map<String, String> path;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final String token;
        final String contentType;
        final String baseUrl;
        final byte[] body;
        private JsonObject json;

        Req(HttpExchange exchange, Store store, Map<String, String> path) throws IOException {
            this.store = store;
            this.method = exchange.getRequestMethod();
            this.path = path;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    List<String> values = query.get(key);
                    if (values == null) {
                        values = new ArrayList<>();
                        query.put(key, values);
                    }
                    values.add(value);
                }
            }
            this.token = exchange.getRequestHeaders().getFirst("FC_Token");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            this.contentType = type == null ? "" : type;
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
            this.baseUrl = "http://" + host;
            this.body = readAll(exchange.getRequestBody());
        }

        String path(String name) {
            return path.get(name);
        }

        int pathInt(String name) {
            try {
                return Integer.parseInt(path.get(name));
            } catch (NumberFormatException e) {
                throw new HttpError(Reply.error(404, "not_found", "bad id"));
            }
        }

        String q(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> qAll(String name) {
            List<String> values = query.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        Double qDouble(String name) {
            String value = q(name);
            if (value == null) return null;
            try {
                return Double.valueOf(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        int qInt(String name, int fallback) {
            String value = q(name);
            if (value == null) return fallback;
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The JSON body as an object; an empty body reads as {}. */
        JsonObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.isEmpty()) {
                    json = new JsonObject();
                } else {
                    try {
                        JsonElement element = new JsonParser().parse(text);
                        if (!element.isJsonObject()) throw new IllegalArgumentException("not an object");
                        json = element.getAsJsonObject();
                    } catch (RuntimeException e) {
                        throw new HttpError(Reply.error(400, "bad_request", "body is not a JSON object"));
                    }
                }
            }
            return json;
        }

        /** The user the FC_Token header names; a missing or unknown token answers 401. */
        Store.User user() {
            Store.User user = store.userForToken(token);
            if (user == null) {
                throw new HttpError(Reply.error(401, "unauthorized", "invalid token"));
            }
            return user;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    // ---- replies ----

    static class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JsonElement element) {
            return json(200, element);
        }

        static Reply json(int code, JsonElement element) {
            return new Reply(code, "application/json; charset=utf-8",
                    GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(String contentType, byte[] data) {
            return new Reply(200, contentType, data);
        }

        /** {"result":"ok"} */
        static Reply ok() {
            return json(result("ok"));
        }

        /** {"result":"ok","message":message} */
        static Reply ok(String message) {
            JsonObject object = result("ok");
            object.addProperty("message", message);
            return json(object);
        }

        /** An answer the app reads as a failure: {"result":"error","error":...,"message":...}. */
        static Reply fail(String error, String message) {
            return error(200, error, message);
        }

        static Reply error(int code, String error, String message) {
            JsonObject object = result("error");
            object.addProperty("error", error);
            object.addProperty("message", message);
            return json(code, object);
        }
    }

    /** Ends a request early with the given reply. */
    static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Reply reply;

        HttpError(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    // ---- JSON helpers ----

    static JsonObject result(String result) {
        JsonObject object = new JsonObject();
        object.addProperty("result", result);
        return object;
    }

    static boolean has(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull();
    }

    static String str(JsonObject object, String key, String fallback) {
        if (!has(object, key)) return fallback;
        JsonElement element = object.get(key);
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    static long lng(JsonObject object, String key, long fallback) {
        if (!has(object, key)) return fallback;
        try {
            return object.get(key).getAsLong();
        } catch (RuntimeException e) {
            try {
                return (long) Double.parseDouble(object.get(key).getAsString());
            } catch (RuntimeException e2) {
                return fallback;
            }
        }
    }

    static int integer(JsonObject object, String key, int fallback) {
        return (int) lng(object, key, fallback);
    }

    static Double dbl(JsonObject object, String key) {
        if (!has(object, key)) return null;
        try {
            return object.get(key).getAsDouble();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Reads true/false sent as a JSON boolean or as the string "true"/"false". */
    static boolean bool(JsonObject object, String key, boolean fallback) {
        if (!has(object, key)) return fallback;
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive()) return fallback;
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        return "true".equalsIgnoreCase(primitive.getAsString());
    }

    static JsonObject obj(JsonObject object, String key) {
        return has(object, key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : null;
    }

    static JsonArray arr(JsonObject object, String key) {
        return has(object, key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    /** A user id sent as a number or a numeric string, or -1. */
    static int uid(JsonElement element) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) return -1;
        try {
            return (int) Double.parseDouble(element.getAsString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static JsonPrimitive num(Number value) {
        return new JsonPrimitive(value);
    }

    static JsonPrimitive text(String value) {
        return new JsonPrimitive(value == null ? "" : value);
    }
}

/*
 * Stand-in for the Fenvevex sync server, which can't be had here. It keeps each encrypted blob
 * in memory under its id, as ShareSync sends it:
 *   GET    /api/sync?id=ID  -> 200 {"data": blob}, or 404 when there is none
 *   PUT    /api/sync        with {"id": ID, "data": blob} -> 200
 *   DELETE /api/sync?id=ID  -> 200
 * Start: java stubs/SyncServer.java [port]   (default 8787, on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer {
    private final Map<String, String> blobs = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        SyncServer store = new SyncServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/sync", store::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Sync stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/sync");
    }

    private void handle(HttpExchange ex) throws IOException {
        String id = query(ex.getRequestURI().getRawQuery(), "id");
        switch (ex.getRequestMethod()) {
            case "GET": {
                String blob = id == null ? null : blobs.get(id);
                if (blob == null) reply(ex, 404, "{}");
                else reply(ex, 200, "{\"data\":\"" + blob.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
                break;
            }
            case "PUT": {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String putId = field(body, "id"), data = field(body, "data");
                if (putId == null || data == null) { reply(ex, 400, "{}"); break; }
                blobs.put(putId, data);
                reply(ex, 200, "{}");
                break;
            }
            case "DELETE":
                if (id != null) blobs.remove(id);
                reply(ex, 200, "{}");
                break;
            default:
                reply(ex, 405, "{}");
        }
    }

    private static String query(String q, String key) {
        if (q == null) return null;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(key))
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The string value of "key" in a flat JSON object (ids and base64 blobs: escapes are single characters such as \/), or null. */
    private static String field(String json, String key) {
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) return null;
        int i = json.indexOf(':', k + key.length() + 2);
        if (i < 0) return null;
        i++;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '"') return null;
        StringBuilder out = new StringBuilder();
        for (i++; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return out.toString();
            if (c == '\\' && i + 1 < json.length()) c = json.charAt(++i);
            out.append(c);
        }
        return null;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

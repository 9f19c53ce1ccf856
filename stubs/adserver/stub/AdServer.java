/*
 * STAND-IN for the AdMixer ad server (an ad service, not rebuilt here). It serves the media config
 * and one ad per ad unit from fixture files, answers log, tracker and monitoring URLs with 200 and
 * prints every request it gets. Run: java stubs/adserver/stub/AdServer.java <port> <fixtures dir>
 *
 *   GET /config?media_key=K     fixtures/config/K.json, 404 for an unknown media key
 *   GET /ad?adunit_id=U&...     fixtures/ads/U.json (or U.xml, a VAST); without one, a no-ad answer
 *   GET /files/NAME             fixtures/files/NAME (images, videos, wrapped VAST files)
 *   /log/..., /track/..., /monitoring   200
 * "${server}" in a served .json, .xml or .html file becomes this server's own address.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
    private final HttpServer server;
    private final Path fixtures;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public AdServer(int port, Path fixtures) throws IOException {
        this.fixtures = fixtures;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request so far, as "METHOD /path?query" followed by " " and the body when it has one. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        requests.add(line);
        System.out.println("[AdServer] " + line);

        Map<String, String> params = params(query);
        if (path.equals("/config")) {
            serve(ex, fixtures.resolve("config").resolve(params.getOrDefault("media_key", "") + ".json"));
        } else if (path.equals("/ad")) {
            String unit = params.getOrDefault("adunit_id", "");
            Path json = fixtures.resolve("ads").resolve(unit + ".json");
            Path xml = fixtures.resolve("ads").resolve(unit + ".xml");
            if (Files.isRegularFile(json) || Files.isRegularFile(xml)) {
                serve(ex, Files.isRegularFile(json) ? json : xml);
            } else {
                send(ex, 200, "application/json", ("{\"error_code\":1,\"error_msg\":\"No ad for " + unit + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.startsWith("/files/")) {
            serve(ex, fixtures.resolve("files").resolve(path.substring(7)));
        } else if (path.startsWith("/log/") || path.startsWith("/track/") || path.equals("/monitoring")) {
            send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange ex, Path file) throws IOException {
        Path real = file.normalize();
        if (!real.startsWith(fixtures.normalize()) || !Files.isRegularFile(real)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = real.getFileName().toString();
        byte[] bytes = Files.readAllBytes(real);
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".xml") ? "application/xml"
                : name.endsWith(".html") ? "text/html" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        if (type.startsWith("application/") && !type.endsWith("octet-stream") || type.equals("text/html")) {
            String self = "http://" + ex.getRequestHeaders().getFirst("Host");
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("${server}", self).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/adserver/fixtures").toAbsolutePath();
        AdServer server = new AdServer(port, dir);
        System.out.println("[AdServer] serving " + dir + " at " + server.getUrl());
    }
}

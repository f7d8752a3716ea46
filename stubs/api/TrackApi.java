// Stand-in for the app's track API, which can't be had here. It answers DownloadWorker from a
// catalog folder where track X has X.properties (artists, title, album, releaseDate, isrc), X.mp3
// and, optionally, X.jpg; a track without X.mp3 never finishes converting.
// Run: java stubs/api/TrackApi.java [port, 8080] [catalog folder, stubs/api/catalog]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TrackApi {
    static Path catalog;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        catalog = Path.of(args.length > 1 ? args[1] : "stubs/api/catalog");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/download", exchange -> {
            String id = field(exchange, "id");
            Properties track = properties(id);
            if (track == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
            String cover = Files.exists(catalog.resolve(id + ".jpg")) ? files + id + ".jpg" : null;
            StringBuilder metadata = new StringBuilder("{\"cache\": false, \"success\": true, \"id\": " + json(id));
            for (String name : new String[] {"artists", "title", "album", "isrc", "releaseDate"}) {
                metadata.append(", \"").append(name).append("\": ").append(json(track.getProperty(name)));
            }
            send(exchange, 200, ("{\"metadata\": " + metadata + ", \"cover\": " + json(cover) + "}, \"link\": "
                    + json(files + id + ".mp3") + ", \"dlink\": " + json(id) + "}").getBytes(UTF_8));
        });
        server.createContext("/progress", exchange -> {
            String id = field(exchange, "dlink");
            Properties track = properties(id);
            int progress = Files.exists(catalog.resolve(id + ".mp3")) ? 3 : 0;
            String title = json(track == null ? null : track.getProperty("title"));
            send(exchange, 200, ("{\"progress\": " + progress + ", \"error\": 0, \"title\": " + title + "}").getBytes(UTF_8));
        });
        server.createContext("/files/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = catalog.resolve(path.substring(path.lastIndexOf('/') + 1));
            if (!Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0]);
                return;
            }
            byte[] content = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(Arrays.hashCode(content)) + "\"");
            send(exchange, 200, content);
        });
        server.start();
        System.out.println("Track API on http://127.0.0.1:" + port + ", catalog " + catalog);
    }

    /** The string field [name] of the JSON request body. */
    static String field(HttpExchange exchange, String name) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return matcher.find() ? matcher.group(1) : "";
    }

    static Properties properties(String id) throws IOException {
        Path file = catalog.resolve(id + ".properties");
        if (id.isEmpty() || !Files.isRegularFile(file)) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    static String json(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A HEAD gets the headers alone, Content-Length included. */
    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}

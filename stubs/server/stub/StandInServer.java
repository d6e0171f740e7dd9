/*
 * Stand-in for the outside services the app calls, none of which can be reached here: the SHOUTcast
 * directory (api.shoutcast.com) and its tune-in playlists (yp.shoutcast.com), the Billboard RSS
 * charts (www.billboard.com), the top-songs feed per country (itunes.apple.com) and the track
 * search (api.soundcloud.com). The run's hosts file (stubs/server/hosts, given to the JVM as
 * jdk.net.hosts.file) points those names at 127.0.0.1, where this server answers on port 80 in the
 * shapes the app parses. Every answer is computed from the request and stubs/server/data.tsv.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandInServer implements HttpHandler {

    private static final String DATA = "stubs/server/data.tsv";
    private static HttpServer server;

    private final List<String[]> rows = new ArrayList<>();

    private StandInServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
    }

    /**
     * Starts the server unless it runs already, in this or another class loader of the JVM.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", new StandInServer());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The stream addresses of the data with their lengths in milliseconds; a station's stream
     * never ends.
     */
    public static Map<String, Integer> streams() throws IOException {
        Map<String, Integer> streams = new LinkedHashMap<>();
        for (String[] row : new StandInServer().rows) {
            if (row[0].equals("station")) {
                streams.put(row[4], Integer.MAX_VALUE);
            } else if (row[0].equals("track")) {
                streams.put(row[7], Integer.parseInt(row[4]));
            }
        }
        return streams;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        // No developer key or format parameter is read, so directory answers are always JSON,
        // while SHOUTcast's real directory requires a key and can also answer in XML.
        if (path.equals("/genre/primary")) {
            body = directory("genrelist", "genre", "0");
        } else if (path.equals("/genre/secondary")) {
            body = directory("genrelist", "genre", query.get("parentid"));
        } else if (path.equals("/station/advancedsearch")) {
            body = directory("stationlist", "station", query.get("genre_id"));
        } else if (path.equals("/sbin/tunein-station.xspf")) {
            body = tuneIn(query.get("id"));
        } else if (path.startsWith("/rss/charts/")) {
            body = chart(path.substring("/rss/charts/".length()));
        } else if (path.matches("/[a-z]+/rss/topsongs/.*")) {
            body = topSongs(path.substring(1, path.indexOf('/', 1)));
        } else if (path.equals("/tracks")) {
            // No client id is checked, unlike the SoundCloud API, and an absent limit or offset
            // falls back to 50 or 0.
            body = tracks(query.get("q"), parseInt(query.get("limit"), 50), parseInt(query.get("offset"), 0));
        } else {
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The directory's genres under a parent ("0" for the primary ones) or stations of a genre, as
     * a list of the given name; an unknown parent has none.
     */
    private String directory(String list, String item, String parentId) {
        List<String> items = new ArrayList<>();
        for (String[] row : rows) {
            if (row[0].equals(item) && row[2].equals(parentId)) {
                items.add("{\"id\":" + row[1] + ",\"name\":" + quote(row[3].replace("&", "&amp;")) + "}");
            }
        }
        return "{\"response\":{\"statusCode\":200,\"statusText\":\"Ok\",\"data\":{\"" + list + "\":{\"" + item
                + "\":[" + String.join(",", items) + "]}}}}";
    }

    /**
     * The station's XSPF playlist on one line; an unknown station gives an empty track list.
     */
    private String tuneIn(String stationId) {
        StringBuilder tracks = new StringBuilder();
        for (String[] row : rows) {
            if (row[0].equals("station") && row[1].equals(stationId)) {
                tracks.append("<track><location>").append(xml(row[4])).append("</location><title>")
                        .append(xml(row[3])).append("</title></track>");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">"
                + "<trackList>" + tracks + "</trackList></playlist>\n";
    }

    /**
     * The chart's RSS feed, items titled "rank: title"; an unknown chart is not found.
     */
    private String chart(String chartId) {
        StringBuilder items = new StringBuilder();
        int rank = 0;
        for (String[] row : rows) {
            if (row[0].equals("chart") && row[1].equals(chartId)) {
                items.append("<item><title>").append(++rank).append(": ").append(xml(row[2])).append("</title></item>");
            }
        }
        if (rank == 0) {
            return null;
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + xml(chartId)
                + "</title>" + items + "</channel></rss>";
    }

    private String topSongs(String country) {
        List<String> entries = new ArrayList<>();
        for (String[] row : rows) {
            if (row[0].equals("top") && row[1].equals(country)) {
                // Entries carry only im:name, whereas the iTunes feed's entries also hold fields
                // such as im:artist and im:image.
                entries.add("{\"im:name\":{\"label\":" + quote(row[2]) + "}}");
            }
        }
        return "{\"feed\":{\"entry\":[" + String.join(",", entries) + "]}}";
    }

    /**
     * The tracks whose title, user or genre contains the query, ignoring case, one page of them.
     */
    private String tracks(String query, int limit, int offset) {
        String text = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        for (String[] row : rows) {
            if (row[0].equals("track") && (row[2] + "\n" + row[3] + "\n" + row[8]).toLowerCase(Locale.ROOT).contains(text)) {
                found.add("{\"id\":" + row[1] + ",\"title\":" + quote(row[2]) + ",\"user\":{\"username\":" + quote(row[3])
                        + "},\"duration\":" + row[4] + ",\"favoritings_count\":" + row[5] + ",\"playback_count\":" + row[6]
                        + ",\"stream_url\":" + quote(row[7]) + ",\"genre\":" + quote(row[8]) + ",\"track_type\":"
                        + quote(row[9]) + ",\"release_year\":" + row[10] + "}");
            }
        }
        List<String> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        return "[" + String.join(",", page) + "]";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static int parseInt(String value, int fallback) {
        return value == null ? fallback : Integer.parseInt(value);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

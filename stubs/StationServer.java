/*
 * Stand-in for the radio station's server, which cannot be had here. It serves the API that
 * APIManager reads ("NowPlaying", "History") and the logo and artwork images, computed from
 * stubs/playlist.txt and the clock: a track plays for a set number of seconds, and the station
 * has been on air for one round of the playlist when the server starts. Tracks without an artist
 * (no " - " in the title: jingles, news) have no artwork.
 *
 * Run from the project root: java stubs/StationServer.java [port] [secondsPerTrack]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class StationServer {
    static final int HISTORY_SIZE = 10;

    final List<String> playlist;
    final long trackMillis;
    final long startMillis = System.currentTimeMillis();
    final String base;

    StationServer(List<String> playlist, long trackMillis, int port) {
        this.playlist = playlist;
        this.trackMillis = trackMillis;
        this.base = "http://localhost:" + port + "/";
    }

    /** The number of the track on air: one whole round of the playlist had played at the start. */
    long currentTrack() {
        return playlist.size() + (System.currentTimeMillis() - startMillis) / trackMillis;
    }

    String track(long n, String artworkKey) {
        int i = (int) (n % playlist.size());
        String title = playlist.get(i);
        String artwork = title.contains(" - ") ? base + "artwork/" + i + ".png" : "";
        return "{\"title\": " + quote(title) + ", \"" + artworkKey + "\": " + quote(artwork) + "}";
    }

    String nowPlaying() {
        return "{\"current_track\": " + track(currentTrack(), "artwork_url_large") + "}";
    }

    /** The tracks played before the current one, newest first. */
    String history() {
        long current = currentTrack();
        StringBuilder tracks = new StringBuilder();
        for (long n = current - 1; n >= 0 && n >= current - HISTORY_SIZE; n--) {
            tracks.append(tracks.length() == 0 ? "" : ", ").append(track(n, "artwork_url"));
        }
        return "{\"tracks\": [" + tracks + "]}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/NowPlaying")) {
            send(exchange, 200, "application/json", nowPlaying().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/History")) {
            send(exchange, 200, "application/json", history().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/logo.png")) {
            send(exchange, 200, "image/png", Files.readAllBytes(Path.of("stubs/logo.png")));
        } else if (path.matches("/artwork/\\d+\\.png")) {
            send(exchange, 200, "image/png", Files.readAllBytes(Path.of("stubs/artwork.png")));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8571;
        long seconds = args.length > 1 ? Long.parseLong(args[1]) : 10;
        List<String> playlist = Files.readAllLines(Path.of("stubs/playlist.txt"), StandardCharsets.UTF_8);
        playlist.removeIf(String::isBlank);
        StationServer station = new StationServer(playlist, seconds * 1000, port);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", station::handle);
        server.start();
        System.out.println("Station stand-in on " + station.base);
    }
}

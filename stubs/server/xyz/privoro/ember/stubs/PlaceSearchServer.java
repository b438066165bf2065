// Stand-in for the place search (nominatim.openstreetmap.org, pointed at this machine by stubs/hosts),
// which can't be had here: GET /search?format=json&q=... answers the places of a small list
// (stubs/places.json, real places and their bounding boxes) whose name holds the query.
package xyz.privoro.ember.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

public class PlaceSearchServer {
    private final JSONArray places;
    private HttpServer server;

    public PlaceSearchServer(String placesFile) throws Exception {
        places = new JSONArray(new String(Files.readAllBytes(Paths.get(placesFile)), StandardCharsets.UTF_8));
    }

    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/search", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) {
        try {
            String query = "";
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                if (pair.startsWith("q=")) query = URLDecoder.decode(pair.substring(2), "UTF-8");
            }
            JSONArray found = new JSONArray();
            String wanted = query.toLowerCase(Locale.ROOT).trim();
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                // Returns every place whose display_name holds q as a substring, ignoring format,
                // limit and all other parameters, unlike Nominatim, which ranks geocoded matches
                // and caps them by limit.
                if (place.getString("display_name").toLowerCase(Locale.ROOT).contains(wanted)) found.put(place);
            }
            byte[] out = found.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }
}

// Stand-in for Google's geocoding API (maps.google.com/maps/api/geocode/json): a local HTTP server
// answering from the small city table in stubs/geocode-cities.json.
package geocode;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app's URL stays Google's: the JVM's http.proxyHost / http.proxyPort send the request here
 * with the absolute URI in its request line, and only its path and query are looked at. The
 * address's first comma-separated part, trimmed, is matched case-insensitively against the city
 * names. java.util.logging is used instead of android.util.Log, as the server also runs outside
 * Robolectric.
 */
public final class GeocodeServer {

    private static final String TAG = "GeocodeServer";
    private static final Logger LOG = Logger.getLogger(TAG);

    /** System property naming the city table; stubs/geocode-cities.json when unset. */
    public static final String CITIES_PROPERTY = "weddingapp.geocode.cities";
    private static final String DEFAULT_CITIES_FILE = "stubs/geocode-cities.json";
    private static final String GEOCODE_PATH = "/maps/api/geocode/json";

    private static HttpServer server;

    private GeocodeServer() {
    }

    /** One row of the city table. */
    private static class City {
        String name;
        String formatted_address;
        double lat;
        double lng;
    }

    /**
     * Starts the server on 127.0.0.1 at the http.proxyPort (18089 when unset). Does nothing when
     * it already runs, here or in another class loader of this JVM (the port is then bound).
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        int port = Integer.getInteger("http.proxyPort", 18089);
        final City[] cities = loadCities();
        final HttpServer httpServer;
        try {
            httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            LOG.info(TAG + ": port " + port + " already bound, assuming the server runs");
            return;
        } catch (IOException e) {
            LOG.log(Level.SEVERE, TAG + ": cannot start on port " + port, e);
            return;
        }
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, cities);
            }
        });
        httpServer.setExecutor(Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            }
        }));
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                httpServer.start();
            }
        }, TAG + "-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = httpServer;
        LOG.info(TAG + ": listening on 127.0.0.1:" + port + " with " + cities.length + " cities");
    }

    private static void respond(HttpExchange exchange, City[] cities) throws IOException {
        try {
            // With an absolute URI in the request line getPath() is still only the path.
            String path = exchange.getRequestURI().getPath();
            if (!GEOCODE_PATH.equals(path)) {
                send(exchange, 404, "{\"status\":\"NOT_FOUND\"}");
                return;
            }
            String address = queryParameter(exchange.getRequestURI().getRawQuery(), "address");
            City city = findCity(cities, address);
            LOG.fine(TAG + ": address " + address + " -> " + (city == null ? "none" : city.name));
            send(exchange, 200, answer(city));
        } finally {
            exchange.close();
        }
    }

    private static String answer(City city) {
        JsonObject body = new JsonObject();
        JsonArray results = new JsonArray();
        if (city != null) {
            JsonObject location = new JsonObject();
            location.addProperty("lat", city.lat);
            location.addProperty("lng", city.lng);
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", city.formatted_address);
            result.add("geometry", geometry);
            results.add(result);
        }
        body.add("results", results);
        body.addProperty("status", city == null ? "ZERO_RESULTS" : "OK");
        return body.toString();
    }

    private static City findCity(City[] cities, String address) {
        if (address == null) {
            return null;
        }
        String name = address.split(",", -1)[0].trim().toLowerCase(Locale.ROOT);
        for (City city : cities) {
            if (city.name.toLowerCase(Locale.ROOT).equals(name)) {
                return city;
            }
        }
        return null;
    }

    /** The URL-decoded (UTF-8) value of the first such parameter, or null. */
    private static String queryParameter(String rawQuery, String name) throws UnsupportedEncodingException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            if (key.equals(name)) {
                return equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Volley reads the body as ISO-8859-1 unless the charset is named.
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static City[] loadCities() {
        String path = System.getProperty(CITIES_PROPERTY, DEFAULT_CITIES_FILE);
        File file = new File(path);
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            City[] cities = new Gson().fromJson(reader, City[].class);
            return cities == null ? new City[0] : cities;
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.SEVERE, TAG + ": cannot read the city table " + file.getAbsolutePath(), e);
            return new City[0];
        }
    }
}

// Stand-in for the timezonedb web service (get-time-zone by position): a local HTTP server that
// finds the zone of a coordinate with timeshape and its offset and abbreviation with java.time.
package timezonedb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.iakovlev.timeshape.TimeZoneEngine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class TimezoneDbServer {
    private static TimeZoneEngine sEngine;

    private final HttpServer mServer;

    private TimezoneDbServer(HttpServer server) {
        mServer = server;
    }

    public static TimezoneDbServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2.1/get-time-zone", TimezoneDbServer::handle);
        server.start();
        return new TimezoneDbServer(server);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TimezoneDbServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("timezonedb stand-in on port " + server.getPort());
    }

    private static synchronized TimeZoneEngine engine() {
        if (sEngine == null) {
            sEngine = TimeZoneEngine.initialize();
        }
        return sEngine;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String body;
        try {
            // Reads only lat, lng and time, ignoring timezonedb's key, by and format, and omits
            // its reply fields such as dst and timestamp.
            double lat = Double.parseDouble(params.get("lat"));
            double lng = Double.parseDouble(params.get("lng"));
            // The app sends the time in milliseconds.
            Instant instant = Instant.ofEpochMilli(Long.parseLong(params.get("time")));
            // Open sea lies in the shape data's Etc/GMT zones; the service knows no zone there.
            Optional<ZoneId> zone = engine().query(lat, lng);
            if (zone.isPresent() && !zone.get().getId().startsWith("Etc/")) {
                ZoneId zoneId = zone.get();
                int offset = zoneId.getRules().getOffset(instant).getTotalSeconds();
                String abbreviation = DateTimeFormatter.ofPattern("zzz", Locale.US)
                        .format(instant.atZone(zoneId));
                body = "{\"status\":\"OK\",\"zoneName\":\"" + zoneId.getId()
                        + "\",\"abbreviation\":\"" + abbreviation
                        + "\",\"gmtOffset\":" + offset + "}";
            } else {
                body = "{\"status\":\"FAILED\",\"message\":\"No time zone found for "
                        + lat + "," + lng + "\"}";
            }
        } catch (RuntimeException e) {
            body = "{\"status\":\"FAILED\",\"message\":\"Invalid request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

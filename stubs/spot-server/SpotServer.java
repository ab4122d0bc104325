/*
 * Stand-in for the Spot server: only the reverse geocoding that the app asks of it,
 * GET /reports/address?latitude=..&longitude=.. It answers with the nearest address of its own
 * address file (addresses.csv beside it) within 100 m, else "INVALID"; 400 for coordinates it
 * can't read. JDK only: java stubs/spot-server/SpotServer.java [port] [address file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotServer {
    static final double MAX_DISTANCE_METERS = 100;
    static final double EARTH_RADIUS_METERS = 6371009;

    record Place(double latitude, double longitude, String address) {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8311;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/spot-server/addresses.csv");

        List<Place> places = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String[] fields = line.split(",", 3);
            if (fields.length == 3 && !line.startsWith("#")) {
                places.add(new Place(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), fields[2].trim()));
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/reports/address", exchange -> {
            try {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                double latitude = Double.parseDouble(query.get("latitude"));
                double longitude = Double.parseDouble(query.get("longitude"));
                if (!Double.isFinite(latitude) || !Double.isFinite(longitude)) {
                    throw new NumberFormatException("not finite");
                }
                answer(exchange, 200, nearestAddress(places, latitude, longitude));
            } catch (RuntimeException e) {
                answer(exchange, 400, "latitude and longitude are required: " + e.getMessage());
            }
        });
        server.start();
        System.out.println("Spot server stub on http://127.0.0.1:" + port + " with " + places.size() + " addresses");
    }

    static String nearestAddress(List<Place> places, double latitude, double longitude) {
        String address = "INVALID";
        double nearest = MAX_DISTANCE_METERS;
        for (Place place : places) {
            double distance = distanceMeters(latitude, longitude, place.latitude(), place.longitude());
            if (distance <= nearest) {
                nearest = distance;
                address = place.address();
            }
        }
        return address;
    }

    /**
     * Great-circle distance (haversine).
     */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(a));
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

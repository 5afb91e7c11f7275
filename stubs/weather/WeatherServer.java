// Stand-in for the weather service (Yahoo's forecastrss, which can't be reached from here): a small
// HTTP server, JDK classes only, that answers GET /forecastrss?location=NAME or ?woeid=ID from a data
// file of places, with forecasts from today, and refuses (401) a request whose Authorization header
// is not an OAuth 1.0 HMAC-SHA1 signature of it under the consumer key and secret it is given.
// Run alone: java stubs/weather/WeatherServer.java PORT CONSUMER_KEY CONSUMER_SECRET [DATA_FILE]
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WeatherServer {
    /** Condition texts by code 0..47. */
    private static final String[] TEXTS = {
        "Tornado", "Tropical Storm", "Hurricane", "Severe Thunderstorms", "Thunderstorms",
        "Mixed Rain and Snow", "Mixed Rain and Sleet", "Mixed Snow and Sleet", "Freezing Drizzle",
        "Drizzle", "Freezing Rain", "Showers", "Rain", "Snow Flurries", "Light Snow Showers",
        "Blowing Snow", "Snow", "Hail", "Sleet", "Dust", "Foggy", "Haze", "Smoky", "Blustery", "Windy",
        "Cold", "Cloudy", "Mostly Cloudy", "Mostly Cloudy", "Partly Cloudy", "Partly Cloudy", "Clear",
        "Sunny", "Fair", "Fair", "Mixed Rain and Hail", "Hot", "Isolated Thunderstorms",
        "Scattered Thunderstorms", "Scattered Showers", "Heavy Rain", "Scattered Snow Showers",
        "Heavy Snow", "Blizzard", "Partly Cloudy", "Scattered Showers", "Snow Showers",
        "Scattered Thunderstorms"};

    private final List<String[]> places = new ArrayList<>();
    private final String consumerKey;
    private final String consumerSecret;
    private HttpServer server;

    public WeatherServer(Path dataFile, String consumerKey, String consumerSecret) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                places.add(line.split("\t"));
            }
        }
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /** Listens on this machine's loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/forecastrss", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        TreeMap<String, List<String>> query = new TreeMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            add(query, decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }

        int status = 401;
        String body = "{\"error\":\"the request is not signed with the consumer's key\"}";
        if ("GET".equals(exchange.getRequestMethod()) && signed(exchange, query)) {
            status = 200;
            body = answer(first(query, "woeid"), first(query, "location"));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Checks the OAuth 1.0 HMAC-SHA1 signature (RFC 5849, section 3.4) of the request. */
    private boolean signed(HttpExchange exchange, TreeMap<String, List<String>> query) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return false;
        }
        TreeMap<String, List<String>> params = new TreeMap<>();
        query.forEach((name, values) -> values.forEach(value -> add(params, encode(name), encode(value))));
        String signature = null;
        for (String part : header.substring("OAuth ".length()).split(",")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length < 2) {
                return false;
            }
            String name = decode(pair[0]);
            String value = decode(pair[1].replaceAll("^\"|\"$", ""));
            if (name.equals("oauth_signature")) {
                signature = value;
            } else if (!name.equals("realm")) {
                add(params, encode(name), encode(value));
            }
        }
        if (signature == null || !consumerKey.equals(first(params, "oauth_consumer_key"))
                || !"HMAC-SHA1".equals(first(params, "oauth_signature_method"))) {
            return false;
        }

        StringBuilder normalized = new StringBuilder();
        params.forEach((name, values) -> values.stream().sorted().forEach(value ->
                normalized.append(normalized.length() == 0 ? "" : "&").append(name).append('=').append(value)));
        String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.ROOT).replaceFirst(":80$", "");
        String base = "GET&" + encode("http://" + host + exchange.getRequestURI().getRawPath()) + "&"
                + encode(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** The weather of the place with that woeid, or whose city is that name; no woeid when none is. */
    private String answer(String woeid, String name) {
        String[] place = null;
        for (String[] candidate : places) {
            if (candidate[0].equals(woeid) || candidate[1].equalsIgnoreCase(name)) {
                place = candidate;
            }
        }
        if (place == null) {
            return "{\"location\":{},\"current_observation\":{},\"forecasts\":[]}";
        }

        ZoneId zone = ZoneId.of(place[6]);
        LocalDate today = LocalDate.now(zone);
        String[] days = place[14].split(" ");
        StringBuilder forecasts = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            String[] day = days[i].split("/");
            LocalDate date = today.plusDays(i);
            forecasts.append(i == 0 ? "" : ",").append(String.format(
                    "{\"day\":\"%s\",\"date\":%d,\"low\":%s,\"high\":%s,\"text\":\"%s\",\"code\":%s}",
                    date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US),
                    date.atStartOfDay(zone).toEpochSecond(), day[2], day[1], TEXTS[Integer.parseInt(day[0])], day[0]));
        }
        String[] now = days[0].split("/");
        // The current temperature, which also serves as the wind chill, is the mean of today's
        // forecast high and low by integer division (41 and 27 give 34), and pubDate is the time
        // of the answer; the live service reports an observed temperature and the observation's
        // time instead.
        int temperature = (Integer.parseInt(now[1]) + Integer.parseInt(now[2])) / 2;
        return String.format("{\"location\":{\"woeid\":%s,\"city\":\"%s\",\"region\":\"%s\",\"country\":\"%s\","
                + "\"lat\":%s,\"long\":%s,\"timezone_id\":\"%s\"},"
                + "\"current_observation\":{\"wind\":{\"chill\":%d,\"direction\":%s,\"speed\":%s},"
                + "\"atmosphere\":{\"humidity\":%s,\"visibility\":%s,\"pressure\":%s,\"rising\":0},"
                + "\"astronomy\":{\"sunrise\":\"%s\",\"sunset\":\"%s\"},"
                + "\"condition\":{\"text\":\"%s\",\"code\":%s,\"temperature\":%d},\"pubDate\":%d},"
                + "\"forecasts\":[%s]}",
                place[0], place[1], place[2], place[3], place[4], place[5], place[6],
                temperature, place[11], place[10], place[7], place[9], place[8], place[12], place[13],
                TEXTS[Integer.parseInt(now[0])], now[0], temperature, Instant.now().getEpochSecond(), forecasts);
    }

    private static void add(TreeMap<String, List<String>> map, String name, String value) {
        map.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }

    private static String first(TreeMap<String, List<String>> map, String name) {
        List<String> values = map.get(name);
        return values == null ? null : values.get(0);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** RFC 3986 percent-encoding, as OAuth signs. */
    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = new WeatherServer(Paths.get(args.length > 3 ? args[3] : "stubs/weather/places.tsv"),
                args[1], args[2]);
        System.out.println("Weather service stand-in on port " + server.start(Integer.parseInt(args[0])));
    }
}

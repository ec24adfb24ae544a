/*
 * Stand-in for the WordPress site whose posts feed the alert list; the site cannot be had here.
 * A small HTTP server on 127.0.0.1 that answers GET /wp-json/wp/v2/posts?tags=..&per_page=..&after=..
 * from the posts it holds: those carrying one of the tags and dated after `after`, newest first,
 * at most per_page, as a JSON array. Post dates are the site's local time, here this JVM's zone.
 */
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * answer parses the query, then select filters and sorts the posts under the same lock add takes;
 * any failure becomes a 400 carrying the exception's message. Port 0 picks a free port, which url
 * reads back.
 */
public class FeedServer {

    private final List<JSONObject> posts = new ArrayList<>();
    private final HttpServer server;

    public FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wp-json/wp/v2/posts", this::answer);
        server.start();
    }

    /** The site's address, as the app's saved_feed_key setting takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void add(JSONObject post) {
        posts.add(post);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            body = select(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
        } catch (ParseException | RuntimeException e) {
            status = 400;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONArray select(Map<String, String> query) throws ParseException {
        List<String> tags = Arrays.asList(query.get("tags").split(","));
        // A missing per_page gives a 400 here, whereas WordPress defaults it to 10; values above
        // 100, which WordPress rejects, pass here.
        int perPage = Integer.parseInt(query.get("per_page"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date after = utc.parse(query.get("after"));

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : posts) {
            if (carriesOneOf(post, tags) && dateOf(post).after(after)) {
                found.add(post);
            }
        }
        found.sort((a, b) -> dateOf(b).compareTo(dateOf(a)));
        return new JSONArray(found.subList(0, Math.min(perPage, found.size())));
    }

    private static boolean carriesOneOf(JSONObject post, List<String> tags) {
        JSONArray postTags = post.optJSONArray("tags");
        for (int i = 0; postTags != null && i < postTags.length(); i++) {
            if (tags.contains(String.valueOf(postTags.optInt(i)))) {
                return true;
            }
        }
        return false;
    }

    private static Date dateOf(JSONObject post) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(post.optString("date"));
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }
}

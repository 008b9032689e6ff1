/*
 * STAND-IN, not the real service: a small local replacement for the link/sync server that
 * VaccineSync posts to (POST <server_url>vaccine_sync), which cannot be reached here. It speaks the
 * same JSON protocol, keeps every link's token, user id, versions, babies and events in memory, and
 * is started by tests or from the command line:
 *   java -cp <classes>:<android-all.jar> linkserver.SyncServerStandIn <port> <seed.json>...
 * Seed file (one link object, or an array of them):
 *   {"link_id":"..","link_token":"..","user_id":"..","babies":[{"baby_id":"..","nickname":"..",
 *    "birthday":20200510,"sex":1,"created_at":<ms>}],"events":[<BabyEvent.toJson() objects>]}
 * Seeded babies/events get minor_version 1; missing user_id, deleted, created_at, modified_at and
 * main_version are filled in.
 */
package linkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServerStandIn {
    private static final class Link {
        String token, userId;
        int main = 1, minor = 1;
        final Map<String, JSONObject> babies = new LinkedHashMap<>(), events = new LinkedHashMap<>();
    }

    private final Map<String, Link> links = new HashMap<>();
    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 = any free port); call start() to serve. */
    public SyncServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/vaccine_sync", this::handle);
    }

    public SyncServerStandIn start() { server.start(); return this; }
    public int getPort() { return server.getAddress().getPort(); }
    /** Base address for the "server_url" setting, e.g. "http://127.0.0.1:8099/". */
    public String getUrl() { return "http://127.0.0.1:" + getPort() + "/"; }
    public void stop() { server.stop(0); }

    public SyncServerStandIn seedFile(String path) throws IOException, JSONException {
        return seed(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Adds (or replaces) the link(s) described by a seed JSON text. */
    public synchronized SyncServerStandIn seed(String json) throws JSONException {
        JSONArray arr = json.trim().startsWith("[") ? new JSONArray(json) : new JSONArray().put(new JSONObject(json));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.getJSONObject(i);
            Link l = new Link();
            l.token = s.getString("link_token");
            l.userId = s.optString("user_id", "");
            l.main = s.optInt("main_version", 1);
            long now = System.currentTimeMillis();
            String[][] kinds = {{"babies", "baby_id"}, {"events", "event_id"}};
            for (String[] k : kinds) {
                JSONArray items = s.optJSONArray(k[0]);
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONObject o = new JSONObject(items.getJSONObject(j).toString());
                    if (!o.has("user_id")) o.put("user_id", l.userId);
                    if (!o.has("deleted")) o.put("deleted", false);
                    if (!o.has("created_at")) o.put("created_at", now);
                    if (!o.has("modified_at")) o.put("modified_at", o.getLong("created_at"));
                    o.put("main_version", l.main).put("minor_version", 1);
                    (k[0].equals("babies") ? l.babies : l.events).put(o.getString(k[1]), o);
                }
            }
            links.put(s.getString("link_id"), l);
        }
        return this;
    }

    /** Stored events of a link (copies), for test assertions. */
    public synchronized JSONArray getEvents(String linkId) throws JSONException {
        return new JSONArray(new JSONArray(links.get(linkId).events.values()).toString());
    }

    public synchronized int getMinorVersion(String linkId) { return links.get(linkId).minor; }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                out = "{}";
            } else {
                out = sync(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
            }
        } catch (JSONException | RuntimeException e) {
            out = "{\"status\":400}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** One vaccine_sync request: store uploaded events, then answer with everything newer. */
    synchronized JSONObject sync(JSONObject req) throws JSONException {
        Link l = links.get(req.optString("link_id"));
        if (l == null || !l.token.equals(req.optString("link_token", null))) {
            return new JSONObject().put("status", 403);
        }
        // Uploaded events: the newer modified_at wins; winners are stamped with the next minor
        // version. Every uploaded id is echoed back so a losing client copy is overwritten.
        Set<String> touched = new HashSet<>();
        JSONObject data = req.optJSONObject("data");
        JSONArray up = data == null ? null : data.optJSONArray("baby_event");
        boolean accepted = false;
        for (int i = 0; up != null && i < up.length(); i++) {
            JSONObject e = up.getJSONObject(i);
            String id = e.getString("event_id");
            JSONObject old = l.events.get(id);
            if (old == null || e.optLong("modified_at") > old.optLong("modified_at")) {
                l.events.put(id, new JSONObject(e.toString()).put("main_version", l.main).put("minor_version", l.minor + 1));
                accepted = true;
            }
            touched.add(id);
        }
        if (accepted) l.minor++;

        // A client on another main version gets everything.
        int since = req.optInt("main_version") != l.main ? -1 : req.optInt("minor_version");
        JSONArray babies = newer(l.babies, since, null), events = newer(l.events, since, touched);
        JSONObject res = new JSONObject().put("status", 200).put("main_version", l.main).put("minor_version", l.minor);
        if (babies.length() > 0 || events.length() > 0) {
            JSONObject d = new JSONObject();
            if (babies.length() > 0) d.put("baby", babies);
            if (events.length() > 0) d.put("baby_event", events);
            res.put("data", d);
        }
        return res;
    }

    private static JSONArray newer(Map<String, JSONObject> items, int since, Set<String> also) {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONObject> en : items.entrySet()) {
            if (en.getValue().optInt("minor_version") > since || (also != null && also.contains(en.getKey()))) {
                out.put(en.getValue());
            }
        }
        return out;
    }

    /** Args: port [seed.json ...]. Serves until killed. */
    public static void main(String[] args) throws Exception {
        SyncServerStandIn s = new SyncServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) s.seedFile(args[i]);
        s.start();
        System.out.println("Sync server stand-in listening on " + s.getUrl() + "vaccine_sync");
        Thread.currentThread().join();
    }
}

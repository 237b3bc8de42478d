// Stand-in for the monitoring server, a separate product that no registry serves. It answers, from
// a flow path data file (lines of testRun,time,tier,server,instance,transaction,F,pF,jpF with the
// time as MM/dd/yyyy HH:mm:ss):
//   /chkgrphData   GET ?testRun=&vector=<regex>, or a POST of the TSDB request: the vector list
//   /rootflowpath  GET ?testRun=&tier=(optional)&bt=&startTime=&endTime= (millis): the root flow
//                  paths in [startTime, endTime) with the flow paths under them, grouped per server
// Start: java -cp "target/classes:target/dependency/*" server.MonitoringServer <port> <data file>
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitoringServer {

    record Row(String testRun, long time, String tier, String server, String instance, String txn,
            String f, String pF, String jpF) {
        String vector() {
            return tier + ">" + server + ">" + instance + ">" + txn;
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("monitoring server stand-in on port " + args[0]);
    }

    /** Serves the data file on localhost; port 0 takes a free port. */
    public static HttpServer start(int port, String dataFile) throws IOException, ParseException {
        List<Row> rows = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        List<String> lines = Files.readAllLines(Paths.get(dataFile));
        for (String line : lines.subList(1, lines.size())) {
            String[] v = line.split(",", -1);
            rows.add(new Row(v[0], format.parse(v[1]).getTime(), v[2], v[3], v[4], v[5], v[6], v[7], v[8]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/chkgrphData", exchange -> answer(exchange, vectors(rows, exchange)));
        server.createContext("/rootflowpath", exchange -> answer(exchange, rootFlowpaths(rows, query(exchange))));
        server.start();
        return server;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    static void answer(HttpExchange exchange, JsonElement json) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET: the vectors that match the vector regex; the TSDB POST: those that match its tags, * matching any. */
    static JsonObject vectors(List<Row> rows, HttpExchange exchange) throws IOException {
        boolean post = exchange.getRequestMethod().equals("POST");
        String testRun;
        Map<String, String> tags = new HashMap<>();
        String regex = ".*";
        if (post) {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            testRun = request.get("testRun").getAsString();
            for (JsonElement tag : request.getAsJsonObject("subject").getAsJsonArray("tags")) {
                tags.put(tag.getAsJsonObject().get("key").getAsString(), tag.getAsJsonObject().get("value").getAsString());
            }
        } else {
            Map<String, String> query = query(exchange);
            testRun = query.get("testRun");
            regex = query.get("vector");
        }
        Set<String> vectors = new LinkedHashSet<>();
        for (Row row : rows) {
            if (row.testRun().equals(testRun) && row.vector().matches(regex)
                    && tagMatches(tags, "Tier", row.tier()) && tagMatches(tags, "Server", row.server())
                    && tagMatches(tags, "Instance", row.instance()) && tagMatches(tags, "Business Transactions", row.txn())) {
                vectors.add(row.vector());
            }
        }
        JsonArray list = new JsonArray();
        for (String vector : vectors) {
            JsonObject entry = new JsonObject();
            entry.addProperty(post ? "vecName" : "vectorName", vector);
            list.add(entry);
        }
        JsonObject json = new JsonObject();
        json.add(post ? "sampleData" : "data", list);
        return json;
    }

    static boolean tagMatches(Map<String, String> tags, String key, String value) {
        return tags.getOrDefault(key, "*").equals("*") || tags.get(key).equals(value);
    }

    static JsonArray rootFlowpaths(List<Row> rows, Map<String, String> query) {
        long start = Long.parseLong(query.get("startTime"));
        long end = Long.parseLong(query.get("endTime"));
        Set<String> roots = new HashSet<>();
        for (Row row : rows) {
            if (row.testRun().equals(query.get("testRun")) && row.pF().equals("0") && row.txn().equals(query.get("bt"))
                    && (query.get("tier") == null || row.tier().equals(query.get("tier")))
                    && row.time() >= start && row.time() < end) {
                roots.add(row.f());
            }
        }
        Map<String, JsonObject> perServer = new LinkedHashMap<>();
        for (Row row : rows) {
            String root = row.pF().equals("0") ? row.f() : row.pF();
            if (!row.testRun().equals(query.get("testRun")) || !roots.contains(root)) {
                continue;
            }
            JsonObject object = perServer.computeIfAbsent(row.server(), server -> {
                JsonObject o = new JsonObject();
                o.add("bts", new JsonObject());
                o.add("tiers", new JsonObject());
                o.addProperty("CRI", "http://" + server + "/");
                o.add("data", new JsonObject());
                return o;
            });
            JsonObject flowpath = new JsonObject();
            flowpath.addProperty("btI", index(object.getAsJsonObject("bts"), row.txn()));
            flowpath.addProperty("tI", index(object.getAsJsonObject("tiers"), row.tier()));
            flowpath.addProperty("F", row.f());
            flowpath.addProperty("pF", row.pF());
            if (!row.jpF().isEmpty()) {
                flowpath.addProperty("jpF", row.jpF());
            }
            JsonObject data = object.getAsJsonObject("data");
            if (!data.has(root)) {
                data.add(root, new JsonArray());
            }
            data.getAsJsonArray(root).add(flowpath);
        }
        JsonArray json = new JsonArray();
        perServer.values().forEach(json::add);
        return json;
    }

    /** The index of name in an index-to-name object, added when absent. */
    static String index(JsonObject names, String name) {
        for (Map.Entry<String, JsonElement> entry : names.entrySet()) {
            if (entry.getValue().getAsString().equals(name)) {
                return entry.getKey();
            }
        }
        names.addProperty(String.valueOf(names.size()), name);
        return String.valueOf(names.size() - 1);
    }
}

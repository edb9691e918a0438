/*
 * Stand-in for the remote log service (StaxLogging.DEFAULT_BASE_URL), a server that can't be had here.
 * It listens on this machine only and serves the two calls that LogClient makes:
 *   POST /log?license=L&version=1  stores the posted entries, each with a new increasing "id";
 *   GET  /log?license=L&source=S&format=json&filters...  answers the matching entries as a JSON array.
 * Entries are kept apart by license and source; no license is checked or issued.
 * It prints to stdout rather than through java.util.logging, which the log library captures.
 */
package net.renrivel.logserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LogServer
{
    private final Map<String, List<JSONObject>> entries = new HashMap<String, List<JSONObject>>();
    private long lastId = 0;

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Log service stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException
    {
        LogServer logServer = new LogServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/log", logServer::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String body = "";
        int code = 200;
        try {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                store(params.get("license"), new JSONObject(new JSONTokener(exchange.getRequestBody())));
            }
            else if ("GET".equals(exchange.getRequestMethod())) {
                body = find(params).toString();
            }
            else {
                code = 405;
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            code = 400;
        }
        System.out.println(exchange.getRequestMethod() + " /log " + code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query)
    {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private synchronized void store(String license, JSONObject batch)
    {
        String source = batch.optString("source", null);
        JSONArray posted = batch.getJSONArray("entries");
        List<JSONObject> stored = entries.computeIfAbsent(license + "\n" + source, k -> new ArrayList<JSONObject>());
        for (int i = 0; i < posted.length(); i++) {
            JSONObject entry = posted.getJSONObject(i);
            entry.put("id", ++lastId);
            entry.put("source", source);
            entry.put("host", batch.opt("host"));
            entry.put("process", batch.opt("process"));
            stored.add(entry);
        }
    }

    private synchronized JSONArray find(Map<String, String> params)
    {
        int level = Integer.parseInt(params.getOrDefault("level", "0"));
        long afterId = Long.parseLong(params.getOrDefault("afterId", "-1"));
        long beforeId = Long.parseLong(params.getOrDefault("beforeId", "-1"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "-1"));
        String message = params.get("message");
        JSONArray found = new JSONArray();
        for (JSONObject entry : entries.getOrDefault(params.get("license") + "\n" + params.get("source"), new ArrayList<JSONObject>())) {
            long id = entry.getLong("id");
            if (found.length() == limit) break;
            if (equal(params, entry, "category") && equal(params, entry, "host") && equal(params, entry, "process")
                    && equal(params, entry, "thread") && entry.optInt("level") >= level
                    && (message == null || entry.optString("message").contains(message))
                    && id > afterId && (beforeId < 0 || id < beforeId)) {
                found.put(entry);
            }
        }
        return found;
    }

    private static boolean equal(Map<String, String> params, JSONObject entry, String name)
    {
        return !params.containsKey(name) || params.get(name).equals(entry.optString(name, null));
    }
}

/*
 * Stand-in for the app's content server, which can't be had here: a small HTTP server on
 * 127.0.0.1 built on the JDK's com.sun.net.httpserver. It answers the app's requests from its own
 * data folder (scenes.json, elements.json, app.json, update.json and media/), wrapping each result
 * as {"code": 200, "result": ...}. Media URLs in the data are written "media/NAME" and are served
 * as URLs on this server's own host.
 *
 *   java stub.ContentServer [port] [data folder]    (defaults: 18080, stubs/server/data)
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContentServer {

    private final HttpServer mServer;
    private final File mData;
    private final String mBase;

    public ContentServer(int port, File data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        server.start();
        System.out.println("content server on " + server.getBaseUrl());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** This server's base URL, ending in "/": what the app's whitenoise.host points at. */
    public String getBaseUrl() {
        return mBase;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getQuery();
        try {
            switch (path) {
                case "scene/recommend":
                    sendResult(exchange, read("scenes.json"));
                    break;
                case "element/list":
                    sendResult(exchange, elementsOfType(Integer.parseInt(parameter(query, "type"))));
                    break;
                case "appInfo":
                    sendResult(exchange, read("app.json"));
                    break;
                case "update/check":
                    sendResult(exchange, update(Integer.parseInt(parameter(query, "currentVersion"))));
                    break;
                default:
                    File file = new File(mData, path);
                    if (path.startsWith("media/") && file.isFile()) {
                        send(exchange, 200, Files.readAllBytes(file.toPath()));
                    } else {
                        send(exchange, 404, new byte[0]);
                    }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue[0].equals(name) && keyValue.length == 2) {
                    return keyValue[1];
                }
            }
        }
        throw new IllegalArgumentException("missing " + name);
    }

    /** A data file, with its media URLs on this host. */
    private JsonElement read(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(mData, name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("\"media/", "\"" + mBase + "media/"));
    }

    private JsonArray elementsOfType(int type) throws IOException {
        JsonArray result = new JsonArray();
        for (JsonElement element : read("elements.json").getAsJsonArray()) {
            if (element.getAsJsonObject().get("type").getAsInt() == type) {
                result.add(element);
            }
        }
        return result;
    }

    private JsonObject update(int currentVersion) throws IOException {
        JsonObject update = read("update.json").getAsJsonObject();
        update.addProperty("needUpdate", update.get("latestVersion").getAsInt() > currentVersion);
        return update;
    }

    private void sendResult(HttpExchange exchange, JsonElement result) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.add("result", result);
        send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

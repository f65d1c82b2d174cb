// Stand-in for the app's backend (written from the app's callers: Network/MBService, MBClient,
// DataSynchronizer, DataLoader and the screens that read the results). A small working server on
// the JDK's HTTP server: every path the app posts to, form-urlencoded or multipart, answered as
// JSON that always carries "st"; data kept in memory (Store).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Start alone: java -cp <classes>:gson.jar [-Dbackend.port=18089] backend.BackendServer
 * (or mvn exec:java). Listens on 127.0.0.1 only. The placeholder kinds, steps and texts come from
 * the file named by -Dbackend.data, by default stubs/data/backend.json under the working folder.
 * Pictures are served by GET at the uri the app gets in each img list; GET /status tells that
 * this server is the one running on the port.
 */
public class BackendServer {

    private static final String HOST = "127.0.0.1";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static Store store;
    private static String started;

    public static void main(String[] args) throws InterruptedException {
        System.out.println("backend listening at " + ensureStarted());
        Thread.currentThread().join();
    }

    /** The in-memory state of the server started in this JVM (null if none was). */
    public static Store store() {
        return store;
    }

    /**
     * Starts the server once per JVM and returns its base URL. A port already held by a running
     * copy of this server (another JVM) counts as started.
     */
    public static synchronized String ensureStarted() {
        if (started != null) return started;
        int port = Integer.getInteger("backend.port", 18089);
        String url = "http://" + HOST + ":" + port;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
            store = new Store(JsonParser.parseString(new String(
                    Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/data/backend.json"))),
                    StandardCharsets.UTF_8)).getAsJsonObject());
            server.createContext("/", BackendServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (BindException e) {
            if (!isRunningCopy(url)) throw new IllegalStateException("port " + port + " is taken", e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = url;
        return url;
    }

    private static boolean isRunningCopy(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url + "/status").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"server\":\"backend\"");
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET")) {
                if (path.equals("/status")) {
                    Map<String, Object> status = new LinkedHashMap<>();
                    status.put("st", "OK");
                    status.put("server", "backend");
                    send(ex, 200, "application/json; charset=utf-8", GSON.toJson(status).getBytes(StandardCharsets.UTF_8));
                } else {
                    byte[] picture = store.picture(path);
                    send(ex, picture == null ? 404 : 200, "image/jpeg", picture == null ? new byte[0] : picture);
                }
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> fields = new HashMap<>();
            byte[][] file = new byte[1][];
            if (type.startsWith("multipart/")) {
                multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), fields, file);
            } else {
                form(new String(body, StandardCharsets.UTF_8), fields);
            }
            Map<String, Object> answer;
            try {
                answer = store.call(path, fields, file[0]);
            } catch (Store.Err e) {
                answer = new LinkedHashMap<>();
                answer.put("st", "ERR");
                answer.put("err", e.getMessage());
            }
            if (answer == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            System.out.println("backend: " + path + " -> " + answer.get("st") + (answer.containsKey("err") ? " " + answer.get("err") : ""));
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void form(String body, Map<String, String> fields) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go into fields; the one part with a filename is the file. */
    private static void multipart(byte[] body, String boundary, Map<String, String> fields, byte[][] file) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (text.startsWith("--", start)) break;
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = text.substring(start, headersEnd);
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            if (headers.contains("filename=")) file[0] = content;
            else fields.put(name, new String(content, StandardCharsets.UTF_8));
            at = next + 2;
        }
    }
}

package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend server: an HTTP server on 127.0.0.1 that answers the calls of the app with data
 * held in memory. Its port and paths come from the app's own src/main/res/raw/config. A call is a form-encoded
 * (or multipart) POST; the reply is {"status":"100","result":...}, another status being a refusal. Uploaded files
 * are served under /files/, the pages that the app's strings name under /pages/. It also stands in for the SMS
 * gateway: verification codes are printed, and tests read them with {@link #codeFor}.
 */
public class Backend {

    /** One call: reads the request, returns the result or throws a refusal. */
    public interface Api {
        Object handle(Request request) throws Refusal;
    }

    /** A refusal of a call, with the status the app's screens test. */
    public static class Refusal extends Exception {
        final String status;

        public Refusal(String status) {
            super(status);
            this.status = status;
        }
    }

    /** The fields of a call and its uploaded files. */
    public class Request {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> files = new LinkedHashMap<>();

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int number(String name, int otherwise) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        /** URLs of the uploaded files, in the order sent. */
        public Map<String, String> files() {
            return files;
        }

        /** The user of the call's token; refused with -300 when there is none. */
        public JSONObject user() throws Refusal {
            JSONObject user = find("users", "token", param("token"));
            if (user == null || param("token").isEmpty()) {
                throw new Refusal("-300");
            }
            return user;
        }
    }

    public final Properties config = new Properties();
    private final Map<String, Api> apis = new HashMap<>();
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> pages = new HashMap<>();
    private final Random random = new Random();
    private final File uploads;
    private final HttpServer http;
    private final String base;
    private int lastId;

    public Backend(File configFile) throws IOException {
        try (InputStream in = new FileInputStream(configFile)) {
            config.load(in);
        }
        URI server = URI.create(config.getProperty("url_api_server").trim());
        base = server.toString();
        uploads = Files.createTempDirectory("backend-files").toFile();
        Accounts.register(this);
        Posts.register(this);
        Notices.register(this);
        Orders.register(this);
        Start.register(this);
        People.register(this);
        Shop.register(this);
        Profiles.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", server.getPort()), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the server of src/main/res/raw/config, relative to the working folder (the project's). */
    public static Backend start() throws IOException {
        Backend backend = new Backend(new File("src/main/res/raw/config"));
        backend.http.start();
        return backend;
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets all data: accounts, codes and what the app sent. */
    public synchronized void reset() {
        tables.clear();
        codes.clear();
    }

    /** Registers the call of a config key (url_login_user, ...). */
    public void on(String configKey, Api api) {
        apis.put("/" + config.getProperty(configKey).trim(), api);
    }

    // ---- data -------------------------------------------------------------------------------------------------

    public synchronized List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds a row with a new numeric "id" (unique across tables, rising). */
    public synchronized JSONObject insert(String table, JSONObject row) {
        put(row, "id", String.valueOf(++lastId));
        table(table).add(row);
        return row;
    }

    public synchronized JSONObject find(String table, String key, String value) {
        for (JSONObject row : table(table)) {
            if (row.optString(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    public synchronized List<JSONObject> select(String table, String key, String value) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table(table)) {
            if (row.optString(key).equals(value)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The page after row id {@code item} (or the first page when it is empty or 0) of rows, newest first. */
    public static List<JSONObject> page(List<JSONObject> rows, String item, int size) {
        List<JSONObject> page = new ArrayList<>();
        long after = item.isEmpty() ? 0 : Long.parseLong(item.trim());
        for (int i = rows.size() - 1; i >= 0 && page.size() < size; i--) {
            if (after <= 0 || Long.parseLong(rows.get(i).optString("id")) < after) {
                page.add(rows.get(i));
            }
        }
        return page;
    }

    public static JSONObject put(JSONObject row, String key, Object value) {
        try {
            return row.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static JSONObject object(Object... keysAndValues) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(row, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    public static JSONArray array(List<JSONObject> rows) {
        return new JSONArray(rows);
    }

    /** Makes a 6-digit code for the phone and prints it, as the SMS gateway would send it. */
    public synchronized String sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[sms] code for " + phone + ": " + code);
        return code;
    }

    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    /** The code was sent to the phone and matches; it is used up. */
    public synchronized boolean takeCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(codes.get(phone))) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    /** Serves a page of reference data at /pages/NAME; returns its URL. */
    public String htmlPage(String name, String html) {
        pages.put("/pages/" + name, html);
        return base + "pages/" + name;
    }

    public String fileUrl(String name) {
        return base + "files/" + name;
    }

    // ---- HTTP -------------------------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                File file = new File(uploads, path.substring(7));
                send(exchange, file.isFile() ? 200 : 404, "image/jpeg", file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            if (path.startsWith("/pages/")) {
                String title = path.contains("agreement") ? "用户协议" : "关于APP";
                String page = pages.getOrDefault(path, "<html><body><h1>" + title + "</h1></body></html>");
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Api api = apis.get(path);
            if (api == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            Request request = read(exchange);
            JSONObject reply;
            try {
                Object result;
                synchronized (this) {
                    result = api.handle(request);
                }
                reply = object("status", "100", "result", result == null ? "" : result);
            } catch (Refusal refusal) {
                reply = object("status", refusal.status);
            }
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            form(query, request.params);
        }
        int boundaryAt = type.indexOf("boundary=");
        if (type.startsWith("multipart/") && boundaryAt >= 0) {
            multipart(body, type.substring(boundaryAt + 9).replace("\"", ""), request);
        } else {
            form(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void form(String text, Map<String, String> params) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart body into fields and files; each file is kept and its URL stored under its field name. */
    private synchronized void multipart(byte[] body, String boundary, Request request) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // the CRLF before the delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (filename == null) {
                request.params.put(name, new String(content, StandardCharsets.UTF_8));
            } else if (content.length > 0) {
                String stored = (++lastId) + "_" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
                Files.write(new File(uploads, stored).toPath(), content);
                request.files.put(name, fileUrl(stored));
            }
            at = next;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

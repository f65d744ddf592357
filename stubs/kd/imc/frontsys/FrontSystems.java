// Replacement for the bill center's outside order systems: one local HTTP server answering each system's paths from an orders file, and H2 databases for the JDBC systems.
package kd.imc.frontsys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * serve(file) starts what a script's outside systems need and returns its address:
 * <ul>
 * <li>an orders file (JSON, path -> rules) starts an HTTP server on a free local port. A request to
 * a path gets the reply of the first rule of that path whose "when" fields all occur among the
 * request's fields (query parameters, form fields, JSON fields at any depth, also inside a form
 * field, XML elements; "*" only asks for the field to be there); a rule
 * with "record": true also records the request (a write-back or notice). "${today}" in a reply is
 * the date the server answers on;</li>
 * <li>a .sql file creates the H2 in-memory database named after the file and runs it.</li>
 * </ul>
 * Each script run stops the server and drops the databases of the run before.
 */
public final class FrontSystems {
    private static final Pattern XML_LEAF = Pattern.compile("<(?:\\w+:)?(\\w+)(?:\\s[^>]*)?>([^<]*)</");
    private static final List<String> RECEIVED = new ArrayList<>();
    private static final List<Connection> DATABASES = new ArrayList<>();
    private static HttpServer server;

    static {
        kd.bos.stub.Launcher.onRun(FrontSystems::stop);
    }

    private FrontSystems() {
    }

    public static synchronized String serve(String file) {
        try {
            if (file.endsWith(".sql")) {
                String name = Paths.get(file).getFileName().toString().replace(".sql", "");
                String url = "jdbc:h2:mem:" + name;
                Connection connection = DriverManager.getConnection(url);
                try (Statement statement = connection.createStatement()) {
                    statement.execute("RUNSCRIPT FROM '" + file + "' CHARSET 'UTF-8'");
                }
                DATABASES.add(connection);
                return url;
            }
            JSONObject orders = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8),
                    Feature.OrderedField);
            HttpServer started = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            started.createContext("/", exchange -> answer(orders, exchange));
            started.start();
            if (server != null) {
                server.stop(0);
            }
            server = started;
            return "http://127.0.0.1:" + started.getAddress().getPort();
        } catch (IOException | SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The write-backs and notices received since the last call: "path body". */
    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(RECEIVED);
        RECEIVED.clear();
        return out;
    }

    private static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        for (Connection connection : DATABASES) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("SHUTDOWN");
            } catch (SQLException ignored) {
                // already closed
            }
        }
        DATABASES.clear();
        RECEIVED.clear();
    }

    private static void answer(JSONObject orders, HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> fields = new HashMap<>();
        String shown = body;
        form(query, fields);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            Map<String, List<String>> formFields = new LinkedHashMap<>();
            form(body, formFields);
            fields.putAll(formFields);
            JSONObject plain = new JSONObject(true);
            formFields.forEach((k, v) -> plain.put(k, v.get(0)));
            for (String value : plain.values().toArray(new String[0])) {
                if (value.startsWith("{") || value.startsWith("[")) {
                    json(JSON.parse(value), null, fields);
                }
            }
            shown = plain.toJSONString();
        } else if (body.trim().startsWith("<")) {
            Matcher m = XML_LEAF.matcher(body);
            while (m.find()) {
                add(fields, m.group(1), m.group(2));
            }
            shown = body.replaceAll(">\\s+<", "><").trim();
        } else if (body.trim().startsWith("{") || body.trim().startsWith("[")) {
            json(JSON.parse(body), null, fields);
        }
        JSONArray rules = orders.getJSONArray(path);
        JSONObject rule = null;
        for (int i = 0; rules != null && rule == null && i < rules.size(); i++) {
            JSONObject when = rules.getJSONObject(i).getJSONObject("when");
            boolean all = true;
            for (String key : when == null ? new ArrayList<String>() : when.keySet()) {
                List<String> values = fields.getOrDefault(key, new ArrayList<>());
                all &= "*".equals(when.getString(key)) ? !values.isEmpty() : values.contains(when.getString(key));
            }
            rule = all ? rules.getJSONObject(i) : null;
        }
        if (rule != null && rule.getBooleanValue("record")) {
            synchronized (FrontSystems.class) {
                RECEIVED.add(path + (query == null ? "" : "?" + query) + " " + shown);
            }
        }
        Object reply = rule == null ? null : rule.get("reply");
        byte[] out = reply == null ? new byte[0]
                : (reply instanceof String ? (String) reply : JSON.toJSONString(reply))
                        .replace("${today}", java.time.LocalDate.now().toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (reply instanceof String && ((String) reply).startsWith("<") ? "text/xml" : "application/json") + ";charset=UTF-8");
        exchange.sendResponseHeaders(rule == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static void form(String text, Map<String, List<String>> fields) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                add(fields, URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Each key with its value: a nested object or array also as its JSON text, plain array items under their key. */
    private static void json(Object value, String key, Map<String, List<String>> fields) {
        if (value instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                if (e.getValue() instanceof JSONObject || e.getValue() instanceof JSONArray) {
                    add(fields, e.getKey(), JSON.toJSONString(e.getValue()));
                }
                json(e.getValue(), e.getKey(), fields);
            }
        } else if (value instanceof JSONArray) {
            for (Object o : (JSONArray) value) {
                json(o, key, fields);
            }
        } else if (value != null && key != null) {
            add(fields, key, String.valueOf(value));
        }
    }

    private static void add(Map<String, List<String>> fields, String key, String value) {
        fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0;) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}

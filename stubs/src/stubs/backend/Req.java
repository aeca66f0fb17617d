// Stand-in for the app's backend server: one parsed HTTP request (query, form or JSON body, headers).
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Query parameters, then form or JSON body fields, in one map; JSON nulls are absent. */
final class Req {
    final String method;
    final String path;
    final byte[] body;
    final String contentType;
    private final Map<String, String> params = new HashMap<>();
    private final HttpExchange exchange;

    Req(HttpExchange ex) throws IOException {
        exchange = ex;
        method = ex.getRequestMethod().toUpperCase();
        path = ex.getRequestURI().getPath();
        contentType = ex.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        parseForm(ex.getRequestURI().getRawQuery());
        if (method.equals("POST") && body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            boolean json = (contentType != null && contentType.contains("json")) || text.startsWith("{");
            if (json) parseJson(text); else parseForm(text);
        }
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseJson(String text) {
        JsonElement root;
        try {
            root = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new BackendServer.ApiError("400", "请求格式错误");
        }
        if (!root.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : ((JsonObject) root).entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonNull()) continue;
            params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
    }

    String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

    /** The value, or null when absent or empty. */
    String str(String key) {
        String v = params.get(key);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    String need(String key) {
        String v = str(key);
        if (v == null) throw new BackendServer.ApiError("400", "缺少参数" + key);
        return v;
    }

    /** The value as a number, or null when absent or not a number. */
    BigDecimal dec(String key) {
        try {
            return str(key) == null ? null : new BigDecimal(str(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Double dbl(String key) { return dec(key) == null ? null : dec(key).doubleValue(); }

    int integer(String key, int def) { return dec(key) == null ? def : dec(key).intValue(); }

    boolean isTrue(String key) { return "true".equalsIgnoreCase(str(key)) || "1".equals(str(key)); }
}

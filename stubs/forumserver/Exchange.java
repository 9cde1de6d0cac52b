package forumserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the stand-in forum server: its path below the engine's prefix, its query, form
 * and multipart fields, its cookies, and the ways to answer it.
 */
public class Exchange {
    public final HttpExchange http;
    public final String method;
    /** The path below the engine's prefix, without a leading slash. */
    public final String path;
    public final String query;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final Map<String, String> cookies = new LinkedHashMap<>();
    public final String body;

    Exchange(HttpExchange http, String prefix) throws IOException {
        this.http = http;
        method = http.getRequestMethod();
        String raw = http.getRequestURI().getRawPath();
        path = raw.length() > prefix.length() ? decode(raw.substring(prefix.length())) : "";
        query = http.getRequestURI().getRawQuery() == null ? "" : http.getRequestURI().getRawQuery();
        parseForm(query);
        String cookieHeader = http.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        byte[] data = readAll(http.getRequestBody());
        String type = http.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(data, type.substring(type.indexOf("boundary=") + 9));
            body = "";
        } else {
            body = new String(data, StandardCharsets.UTF_8);
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) parseForm(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private void parseForm(String form) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] data, String boundary) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            // Lines end in CRLF, or in a bare LF as some clients write them.
            String eol = part.contains("\r\n\r\n") ? "\r\n" : "\n";
            int headerEnd = part.indexOf(eol + eol);
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 2 * eol.length());
            if (content.endsWith(eol)) content = content.substring(0, content.length() - eol.length());
            int nameAt = headers.indexOf("name=\"");
            if (nameAt < 0) continue;
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=\"")) {
                files.put(name, bytes);
            } else {
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    public String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean isPost() {
        return "POST".equals(method);
    }

    public void setCookie(String name, String value) {
        http.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
    }

    public void send(int status, String contentType, byte[] data) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(data);
        }
    }

    public void html(String page) throws IOException {
        send(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    public void json(String json) throws IOException {
        send(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public void redirect(String location) throws IOException {
        http.getResponseHeaders().set("Location", location);
        send(302, "text/html; charset=UTF-8", new byte[0]);
    }

    public void notFound() throws IOException {
        send(404, "text/html; charset=UTF-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    /** Escapes text for HTML and attribute values. */
    public static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Escapes text for a JSON string literal, quotes included. */
    public static String jsonString(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c < 0x20 || c == '<' || c == '>') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}

/* Part of the app's server stand-in (see AppServer): one request as the handlers see it. */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

public class Request {
    public final RecordedRequest recorded;
    public final String method;
    /** The path below the server's root, without the leading slash, decoded. */
    public final String path;
    /** The part of the path after the route that took the request (e.g. the code of "api/companyCode/{code}"). */
    public String rest = "";
    /** Query parameters and the fields of a form-encoded body. */
    public final Map<String, String> params = new LinkedHashMap<>();
    /** The raw body (e.g. multipart), as text. */
    public final String body;
    /** The raw body as bytes (e.g. an uploaded file). */
    public final byte[] bytes;

    Request(RecordedRequest recorded) {
        this.recorded = recorded;
        this.method = recorded.getMethod();
        HttpUrl url = recorded.getRequestUrl();
        this.path = URLDecoder.decode(url.encodedPath().substring(1).replace("+", "%2B"), StandardCharsets.UTF_8);
        for (String name : url.queryParameterNames()) params.put(name, url.queryParameter(name));
        this.bytes = recorded.getBody().readByteArray();
        this.body = new String(bytes, StandardCharsets.UTF_8);
        String type = recorded.getHeader("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    public String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The content of the multipart body's file part of that name, or null. */
    public byte[] filePart(String name) {
        String type = recorded.getHeader("Content-Type");
        if (type == null || !type.contains("boundary=")) return null;
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.UTF_8);
        byte[] body = bytes;
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, headerEnd, start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headersEnd < 0 || next < 0) return null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\"") && headers.contains("filename="))
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}

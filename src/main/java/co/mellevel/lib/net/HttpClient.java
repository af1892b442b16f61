/*
 * Single shared client. get appends URL-encoded parameters and post sends a JSON body; both go
 * through request, which uses 10-second connect and read timeouts, rejects answers outside 2xx and
 * returns the body decoded as UTF-8. The connection is disconnected in finally on every path.
 */
package co.mellevel.lib.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** GET and POST over HttpURLConnection; an answer other than 2xx is an IOException. */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();
    private static final int TIMEOUT_MILLIS = 10000;

    public static HttpClient getInstance() {
        return instance;
    }

    /** params (may be null) are added to the URL as a query. */
    public String get(String url, Map<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder(url);
        if (params != null) {
            // An existing query is continued with '&': url "a?x=1" with params {y: 2} gives
            // "a?x=1&y=2".
            char separator = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                separator = '&';
            }
        }
        return request(query.toString(), null);
    }

    /** Posts a JSON body. */
    public String post(String url, String json) throws IOException {
        return request(url, json);
    }

    private String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Only a body makes the request a POST; without one, HttpURLConnection's default GET
            // is used.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // getResponseCode sends the request. For codes outside 200..299 the body is not read,
            // and the IOException names the code and URL.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    result.write(buffer, 0, n);
                }
            }
            return result.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

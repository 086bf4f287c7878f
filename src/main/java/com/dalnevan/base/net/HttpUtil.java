/*
 * Sends blocking GET and JSON POST requests over HttpURLConnection. Both public methods open the
 * connection through open(), which sets the method and the timeouts, then read the response
 * through readBody(), and always disconnect in finally. Any exception is printed and turned into
 * null, so callers see every failure only as a null result. Because the calls block, they belong
 * on a background thread such as a BaseAsyncTask.
 */
package com.dalnevan.base.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests. Each returns the response body as UTF-8 text, or null on any failure
 * (bad url, no connection, a status other than 2xx).
 */
public class HttpUtil {

    /**
     * Milliseconds, used for both the connect timeout and the read timeout, so each phase of a
     * stalled request gives up after about 15 s.
     */
    private static final int TIMEOUT = 15000;

    public static String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "GET");
            return readBody(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts jsonBody as application/json.
     */
    public static String post(String url, String jsonBody) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            // The body is encoded with the same charset that the Content-Type header declares; a
            // null jsonBody throws here, and the method then returns null.
            out.write(jsonBody.getBytes("UTF-8"));
            out.close();
            return readBody(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod(method);
        return conn;
    }

    private static String readBody(HttpURLConnection conn) throws Exception {
        // getResponseCode sends the request if it has not gone out yet; any code outside 200–299,
        // such as 404 or 500, returns null without reading the error body.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            return null;
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The body is copied in 4 KB chunks until read returns -1 at the end of the stream.
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        in.close();
        // The whole body is decoded as UTF-8, whatever charset the response headers name.
        return buf.toString("UTF-8");
    }
}

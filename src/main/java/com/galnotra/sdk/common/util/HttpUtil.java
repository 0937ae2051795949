/*
 * Makes blocking HTTP requests with 5-second connect and read timeouts: a HEAD probe that times a
 * host, a GET for the server list, and a POST that returns the reply text. The GET and the POST
 * both go through the private request method. It writes the optional UTF-8 body, turns any status
 * other than 200 into null and otherwise reads the whole reply into memory. IOExceptions are
 * logged and turned into null or Long.MAX_VALUE, so callers only ever see return values.
 */
package com.galnotra.sdk.common.util;

import android.util.Pair;

import com.galnotra.sdk.common.Constant.LogConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls of the logger; run them off the main thread.
 */
public class HttpUtil {

    private static final String TAG = "HttpUtil";
    private static final int TIMEOUT = 5000;
    /**
     * The singleton has no fields, so sharing it across threads shares no state.
     */
    private static HttpUtil sInstance;

    public static synchronized HttpUtil getInstance() {
        if (sInstance == null) {
            sInstance = new HttpUtil();
        }
        return sInstance;
    }

    /**
     * Milliseconds a plain-http HEAD request to the host and port took; Long.MAX_VALUE when it
     * failed.
     */
    public long headHttpRequestSync(Pair<String, Integer> hostPort) {
        long start = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            // The path is always "/" over plain http, with the port taken from the pair.
            conn = (HttpURLConnection) new URL("http", hostPort.first, hostPort.second, "/").openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Only 200 counts; for example, a 404 falls through to Long.MAX_VALUE just like a
            // failure does.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The elapsed time includes connecting; a failure can take up to about 10 s (5 s
                // to connect plus 5 s to read).
                return System.currentTimeMillis() - start;
            }
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            // Runs on the success path as well, after the elapsed time has been computed.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return Long.MAX_VALUE;
    }

    /**
     * The server list under url, null when it cannot be had.
     */
    public static InputStream getServerListFromUrl(URL url) {
        try {
            // Keeps the protocol, host and port of url and appends FILE_REQUEST_SERVER_LIST to its
            // path; a port of -1 stays -1, which means the protocol's default port.
            URL listUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(),
                    url.getFile() + LogConstants.FILE_REQUEST_SERVER_LIST);
            byte[] body = getInstance().request(listUrl, "GET", null);
            // The body is fully buffered, so the returned stream holds no network resource.
            return body != null ? new ByteArrayInputStream(body) : null;
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
            return null;
        }
    }

    /**
     * Posts body and returns the reply's text, null when the reply is not 200 or the request
     * failed.
     */
    public String postHttpRequestSync(URL url, String body) {
        try {
            byte[] reply = request(url, "POST", body);
            // Always decoded as UTF-8, whatever charset the reply declares.
            return reply != null ? new String(reply, "UTF-8") : null;
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
            return null;
        }
    }

    private byte[] request(URL url, String method, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // A null body (the GET case) opens no output stream; setDoOutput must come before
            // getOutputStream.
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // Returns before reading the body; the finally block still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Copies in 4096-byte chunks until read returns -1.
            while ((count = is.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            is.close();
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}

/*
 * A stand-in for the SDK's backend servers, which cannot be reached here: the pay service
 * (apptest.paysdk.example), the game service (apptest.gamevendor.example) and the log service
 * (test.bidata.gamevendor.example, plus the server list that LogIPCheckHelper reads from a fixed address).
 * Tests start it in-process; runs reach it through stubs/hosts (-Djdk.net.hosts.file), a trust store
 * for its key pair, -Dhttp.proxyHost/-Dhttp.proxyPort and -Dhttps.proxyHost/-Dhttps.proxyPort (the
 * README names these settings).
 *
 * It keeps what it is sent in memory and answers from that. HTTPS on 127.0.0.1 ports 7443, 9443 and
 * 443 (key store: -Dstandin.keystore, password "changeit"); plain HTTP on -Dhttp.proxyPort (8088);
 * on -Dhttps.proxyPort (8089) a CONNECT proxy that tunnels each HTTPS request to this server.
 * Gift codes come from -Dstandin.data (default stubs/data) + "/cdkeys.json".
 * It uses the JDK and org.json (from android-all, on the test class path).
 */
package com.galnotra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    private static final int[] HTTPS_PORTS = {7443, 9443, 443};
    private static final String PASSWORD = "changeit";
    private static final int DAILY_SENDS = 5;

    private static boolean started;
    private static List<HttpServer> servers;
    private static ServerSocket proxy;
    private static ExecutorService executor;

    // In-memory state, all guarded by StandInServer.class.
    private static final Map<String, List<String[]>> orders = new HashMap<String, List<String[]>>(); // plat_uid -> {item_id, order_id}
    private static final Map<String, String> phoneOfUid = new HashMap<String, String>();
    private static final Map<String, String> uidOfPhone = new HashMap<String, String>();
    private static final Map<String, String> codeOfPhone = new HashMap<String, String>();
    private static final Map<String, Integer> sendsOfPhone = new HashMap<String, Integer>();
    private static final Map<String, String> saveOfUid = new HashMap<String, String>();
    private static final Map<String, String> usedCdkeys = new HashMap<String, String>(); // code -> plat_uid
    private static final Map<String, Set<String>> batchesOfUid = new HashMap<String, Set<String>>();
    private static final Map<String, List<String>> bodies = new HashMap<String, List<String>>();

    private static final AtomicLong orderSeq = new AtomicLong();
    private static final Random random = new SecureRandom();

    public static void main(String[] args) throws InterruptedException {
        start();
        if (!started) {
            System.out.println("[stand-in] a port is already in use; is the stand-in server already running?");
            return;
        }
        Thread.currentThread().join(); // keep running
    }

    /** Starts the server once. If a port is already bound, it is taken to be running already. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        int httpPort = Integer.getInteger("http.proxyPort", 8088);
        final List<HttpServer> made = new ArrayList<HttpServer>();
        final ServerSocket tunnels;
        try {
            tunnels = new ServerSocket();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
        ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            private int n;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-" + (++n));
                t.setDaemon(true);
                return t;
            }
        });
        try {
            SSLContext ssl = sslContext();
            if (ssl != null) {
                for (int port : HTTPS_PORTS) {
                    HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                    made.add(s);
                }
            }
            made.add(HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50));
            tunnels.setReuseAddress(true);
            tunnels.bind(new InetSocketAddress("127.0.0.1", Integer.getInteger("https.proxyPort", 8089)), 50);
        } catch (Exception e) {
            for (HttpServer s : made) {
                s.stop(0);
            }
            close(tunnels);
            pool.shutdown();
            if (e instanceof BindException && String.valueOf(e.getMessage()).contains("in use")) {
                return; // a port is taken: the stand-in is taken to be running already
            }
            throw new IllegalStateException("stand-in server could not start", e);
        }
        HttpHandler handler = new Handler();
        for (HttpServer s : made) {
            s.createContext("/", handler);
            s.setExecutor(pool);
        }
        // Started from a daemon thread, so that the servers' dispatcher threads are daemons too.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                for (HttpServer s : made) {
                    s.start();
                }
            }
        }, "stand-in-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        daemon("stand-in-proxy", new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Socket client;
                    try {
                        client = tunnels.accept();
                    } catch (IOException e) {
                        return; // closed by stop()
                    }
                    daemon("stand-in-tunnel", new Runnable() {
                        @Override
                        public void run() {
                            tunnel(client);
                        }
                    });
                }
            }
        });
        servers = made;
        proxy = tunnels;
        executor = pool;
        started = true;
        System.out.println("[stand-in] listening on 127.0.0.1: https "
                + (made.size() > 1 ? "7443, 9443, 443" : "(none)") + "; http " + httpPort
                + "; https proxy " + tunnels.getLocalPort());
    }

    /** Closes the ports it serves (a test's "server down"); start() opens them again. */
    public static synchronized void stop() {
        if (!started) {
            return;
        }
        for (HttpServer s : servers) {
            s.stop(0);
        }
        close(proxy);
        executor.shutdown();
        started = false;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore");
        if (path == null || path.isEmpty()) {
            System.err.println("[stand-in] no -Dstandin.keystore: serving plain HTTP only");
            return null;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * Answers one CONNECT request and joins the client to this server's HTTPS port of that name, or
     * to 443 for a port it does not serve over HTTPS (the server list's fixed address asks for 8088).
     */
    private static void tunnel(final Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0) {
                head.append((char) b);
            }
            String target = head.toString().split(" ")[1]; // CONNECT host:port HTTP/1.1
            int port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
            int to = 443;
            for (int served : HTTPS_PORTS) {
                to = served == port ? port : to;
            }
            final Socket server = new Socket("127.0.0.1", to);
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon("stand-in-tunnel", new Runnable() {
                @Override
                public void run() {
                    pump(server, client);
                }
            });
            pump(client, server);
        } catch (Exception e) {
            close(client);
        }
    }

    /** Copies one socket's input to the other's output until either ends, then closes both. */
    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- what a test reads (as a person reads an SMS or a server log) ----

    /** The last verification code made for that phone, or null. */
    public static synchronized String lastCode(String phone) {
        return codeOfPhone.get(phone);
    }

    /** The bodies of the requests received on that path, in order. */
    public static synchronized List<String> received(String path) {
        List<String> list = bodies.get(path);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    /** Forgets all state. */
    public static synchronized void reset() {
        orders.clear();
        phoneOfUid.clear();
        uidOfPhone.clear();
        codeOfPhone.clear();
        sendsOfPhone.clear();
        saveOfUid.clear();
        usedCdkeys.clear();
        batchesOfUid.clear();
        bodies.clear();
    }

    // ---- requests ----

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String method = ex.getRequestMethod();
                String path = ex.getRequestURI().getPath();
                String body = readAll(ex.getRequestBody());
                System.out.println("[stand-in] " + method + " " + path + " " + body);
                record(path, body);
                if ("HEAD".equals(method)) {
                    ex.sendResponseHeaders(200, -1);
                    return;
                }
                Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
                params.putAll(parse(body));
                Reply reply = answer(path, params);
                send(ex, reply.status, reply.type, reply.text);
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    send(ex, 500, "application/json", error(500, "stand-in failure: " + t));
                } catch (IOException ignored) {
                    // reply already started
                }
            } finally {
                ex.close();
            }
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final String text;
        Reply(int status, String type, String text) { this.status = status; this.type = type; this.text = text; }
    }

    private static Reply json(String text) {
        return new Reply(200, "application/json; charset=utf-8", text);
    }

    private static synchronized void record(String path, String body) {
        List<String> list = bodies.get(path);
        if (list == null) {
            list = new ArrayList<String>();
            bodies.put(path, list);
        }
        list.add(body);
    }

    private static synchronized Reply answer(String path, Map<String, String> p) throws IOException {
        String uid = value(p, "plat_uid");
        if ("/serverlist.txt".equals(path)) {
            return new Reply(200, "text/plain; charset=utf-8", "backup.bidata.gamevendor.example:80\n");
        }
        if ("/pay/apply_order_id".equals(path)) {
            return json("{\"serial\":" + JSONObject.quote("SO" + System.currentTimeMillis() + "-" + orderSeq.incrementAndGet()) + "}");
        }
        if ("/pay/new_report_single_pay".equals(path)) {
            List<String[]> list = orders.get(uid);
            if (list == null) {
                list = new ArrayList<String[]>();
                orders.put(uid, list);
            }
            list.add(new String[] {value(p, "item_id"), value(p, "order_id")});
            return json(success());
        }
        if ("/pay/new_query_single_pay".equals(path)) {
            Set<String> items = new LinkedHashSet<String>();
            if (orders.containsKey(uid)) {
                for (String[] o : orders.get(uid)) {
                    items.add(o[0]);
                }
            }
            StringBuilder sb = new StringBuilder("[");
            for (String item : items) {
                sb.append(sb.length() > 1 ? "," : "").append("{\"item_id\":").append(JSONObject.quote(item)).append('}');
            }
            return json(success(sb.append(']').toString()));
        }
        if ("/pay/query_pay_detail".equals(path) || "/api/sdk/pay/query_single_charge_detail".equals(path)) {
            StringBuilder sb = new StringBuilder("[");
            if (orders.containsKey(uid)) {
                for (String[] o : orders.get(uid)) {
                    sb.append(sb.length() > 1 ? "," : "").append("{\"item_id\":").append(JSONObject.quote(o[0]))
                            .append(",\"order_id\":").append(JSONObject.quote(o[1])).append('}');
                }
            }
            return json(success(JSONObject.quote(sb.append(']').toString())));
        }
        if ("/bind/query_phone".equals(path)) {
            return json(success(JSONObject.quote(value(phoneOfUid, uid))));
        }
        if ("/bind/send_code".equals(path)) {
            String phone = value(p, "phone");
            Integer sends = sendsOfPhone.get(phone);
            int n = sends == null ? 0 : sends;
            if (n >= DAILY_SENDS) {
                return json(error(1002, "too many codes sent to this phone today"));
            }
            sendsOfPhone.put(phone, n + 1);
            String code = String.format("%06d", random.nextInt(1000000));
            codeOfPhone.put(phone, code);
            System.out.println("[stand-in SMS] " + phone + ": " + code);
            return json(success());
        }
        if ("/bind/verify_code".equals(path)) {
            String phone = value(p, "phone");
            String code = codeOfPhone.get(phone);
            if (code == null || !code.equals(value(p, "code"))) {
                return json(error(1101, "wrong verification code"));
            }
            String owner = uidOfPhone.get(phone);
            if (owner != null && !owner.equals(uid)) {
                return json(error(1102, "phone already bound to another account"));
            }
            String old = phoneOfUid.put(uid, phone);
            if (old != null && !old.equals(phone)) {
                uidOfPhone.remove(old);
            }
            uidOfPhone.put(phone, uid);
            return json(success());
        }
        if ("/record/upload".equals(path)) {
            saveOfUid.put(uid, value(p, "data"));
            return json(success());
        }
        if ("/record/download".equals(path)) {
            return json(success(JSONObject.quote(value(saveOfUid, uid))));
        }
        if ("/cdkey/cp/consume".equals(path)) {
            return json(consume(value(p, "cdkey").trim(), value(p, "plat"), uid));
        }
        if ("/log/install".equals(path) || "/log/report".equals(path) || "/log/extra_id".equals(path)) {
            return json(success()); // stored and printed by the handler
        }
        return new Reply(404, "application/json; charset=utf-8", error(404, "no such path on the stand-in: " + path));
    }

    private static String consume(String code, String plat, String uid) throws IOException {
        Map<String, String> c = loadCdkeys().get(code);
        if (c == null) {
            return error(101, "no such code");
        }
        if (usedCdkeys.containsKey(code)) {
            return error(152, "code already used");
        }
        String expires = value(c, "expires");
        if (!expires.isEmpty() && LocalDate.parse(expires).isBefore(LocalDate.now())) {
            return error(153, "code expired");
        }
        if (!value(c, "channel").equals(plat)) {
            return error(156, "code is for another channel");
        }
        String batch = value(c, "batch");
        Set<String> batches = batchesOfUid.get(uid);
        if (batches == null) {
            batches = new HashSet<String>();
            batchesOfUid.put(uid, batches);
        }
        if (batches.contains(batch)) {
            return error(155, "a code of this batch was already redeemed");
        }
        usedCdkeys.put(code, uid);
        batches.add(batch);
        if ("discount".equals(value(c, "kind"))) {
            return "{\"result\":\"success\",\"discount\":{\"item_id\":" + JSONObject.quote(value(c, "item_id"))
                    + ",\"rate\":" + JSONObject.quote(value(c, "rate")) + "}}";
        }
        return success(JSONObject.quote(value(c, "reward")));
    }

    /** Reads the gift codes: a JSON array of objects with string values. Read anew on each request. */
    private static Map<String, Map<String, String>> loadCdkeys() throws IOException {
        File file = new File(System.getProperty("standin.data", "stubs/data"), "cdkeys.json");
        InputStream in = new FileInputStream(file);
        String text;
        try {
            text = readAll(in);
        } finally {
            in.close();
        }
        Map<String, Map<String, String>> codes = new HashMap<String, Map<String, String>>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Map<String, String> fields = new HashMap<String, String>();
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, object.getString(key));
                }
                codes.put(value(fields, "code"), fields);
            }
        } catch (JSONException e) {
            throw new IOException("cannot read " + file, e);
        }
        return codes;
    }

    // ---- little helpers ----

    private static String value(Map<String, String> map, String key) {
        String v = map.get(key);
        return v == null ? "" : v;
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String part : encoded.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String val = eq < 0 ? "" : part.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(val, "UTF-8"));
        }
        return map;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static String success() {
        return "{\"result\":\"success\"}";
    }

    /** A success reply whose data is the given JSON value text. */
    private static String success(String dataJson) {
        return "{\"result\":\"success\",\"data\":" + dataJson + "}";
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}";
    }
}

package com.wellebex.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the servers the app reaches over HTTP: the auth/config gateway (token and config under
 * /ltapp/config/v1/) and the gateways the settings name (deploygw, gmuconfgw, flowgw, mgw, loggw, ampgw,
 * mediagw: version checks, offline packs, manifests, logs, uploads). It is a small HTTP server (the JDK's
 * com.sun.net.httpserver) on loopback, on a free port.
 * <p>
 * It serves only what it is handed: a reply (status, body, optional delay) put under a path is given for any
 * method on that path, with its length or, when so set, chunked; a GET with "Range: bytes=N-" gets the bytes
 * from N (206). Any other path gets 404. Every request is recorded (method, path and query, headers, body).
 * <p>
 * The token and config endpoints always refuse (403): the app has no licence, and none is made.
 * {@link #pointAppHere()} writes the settings the app reads, so that the app talks to this server.
 */
public class GatewayStandIn {

    private static final String LICENCE_PATH = "/ltapp/config/v1/";
    private static final String[] GATEWAYS = {"deploygw", "gmuconfgw", "flowgw", "mgw", "loggw", "ampgw", "mediagw"};

    /**
     * 一个收到的请求；headers的名称为小写
     */
    public static class Request {
        public final String method;
        public final String uri;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String uri, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        public String path() {
            return uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static class Reply {
        final int status;
        final byte[] body;
        volatile long delayMillis;
        volatile boolean chunked;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, Reply> mReplies = new ConcurrentHashMap<String, Reply>();
    private final List<Request> mRequests = new ArrayList<Request>();

    private GatewayStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
    }

    /**
     * 在回环地址的空闲端口上启动
     */
    public static GatewayStandIn start() throws IOException {
        GatewayStandIn standIn = new GatewayStandIn();
        standIn.mServer.start();
        return standIn;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * @return "http://127.0.0.1:端口"
     */
    public String url() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    public void serve(String path, int status, byte[] body) {
        mReplies.put(path, new Reply(status, body));
    }

    public void serve(String path, String json) {
        serve(path, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    public void serve(String path, File file) throws IOException {
        serve(path, 200, Files.readAllBytes(file.toPath()));
    }

    /**
     * 已设置的path的回复延迟millis毫秒再发出
     */
    public void delay(String path, long millis) {
        mReplies.get(path).delayMillis = millis;
    }

    /**
     * 已设置的path的回复以chunked发出，不带Content-Length
     */
    public void chunked(String path) {
        mReplies.get(path).chunked = true;
    }

    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<Request>(mRequests);
        }
    }

    /**
     * 把应用读取的网关设置指向本服务器：授权和配置服务、全部网关(无gsv、无appsecret)
     */
    public void pointAppHere() throws JSONException {
        JSONObject gateways = new JSONObject();
        for (String gateway : GATEWAYS) {
            gateways.put(gateway, new JSONObject().put("server", url()).put("gsv", "").put("appsecret", ""));
        }
        SharedPreferencesManager.setPreferenceValue("light_authgw_server", url());
        SharedPreferencesManager.setPreferenceValue("light_configgw_server", url());
        SharedPreferencesManager.setPreferenceValue("light_mgw_server", url());
        SharedPreferencesManager.setPreferenceValue("light_gwserver_map", gateways.toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), headers,
                    readAll(exchange.getRequestBody()));
            synchronized (mRequests) {
                mRequests.add(request);
            }

            if (request.path().contains(LICENCE_PATH)) {
                send(exchange, 403, "{\"error_no\":\"-1\",\"error_info\":\"no licence: refused\"}".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            Reply reply = mReplies.get(request.path());
            if (reply == null) {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            if (reply.delayMillis > 0) {
                Thread.sleep(reply.delayMillis);
            }
            String range = headers.get("range");
            if (reply.status == 200 && "GET".equals(request.method) && range != null && range.startsWith("bytes=")) {
                int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                if (from >= reply.body.length) {
                    send(exchange, 416, new byte[0], null);
                } else {
                    send(exchange, 206, Arrays.copyOfRange(reply.body, from, reply.body.length),
                            "bytes " + from + "-" + (reply.body.length - 1) + "/" + reply.body.length);
                }
                return;
            }
            if (reply.chunked) {
                exchange.sendResponseHeaders(reply.status, 0);
                exchange.getResponseBody().write(reply.body);
                exchange.getResponseBody().close();
                return;
            }
            send(exchange, reply.status, reply.body, null);
        } catch (InterruptedException | IOException e) {
            // the client gave up (e.g. its timeout): nothing to answer
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentRange) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        if (contentRange != null) {
            headers.set("Content-Range", contentRange);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}

/*
 * Stand-in for the BeaconPlus platform server (BuildConfig.BP_SERVER_URL), which can't be had here.
 * A small working replacement on 127.0.0.1, with the JDK's own HTTP server: it answers the SDK's
 * forward, config and log upload requests from its services (stubs/platform/services.json: each
 * service key with its app secret and deployments) and keeps the logs that it accepts. Point the SDK
 * at it with the system property bcnsdk.server.url = url().
 * Like a licence server's stand-in, it always answers an expiry date already past.
 */
package beaconplus.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

    private static final String DEPLOYMENT_NOT_ENABLED = "Deployments not enabled for Service ";

    private final JSONObject services;
    private final HttpServer server;
    private final Map<String, List<String>> receivedLogs = Collections.synchronizedMap(new HashMap<>());

    /**
     * @return the services of stubs/platform/services.json
     */
    public static JSONObject loadServices() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/platform/services.json")), StandardCharsets.UTF_8));
    }

    /**
     * Starts the server on a free port of 127.0.0.1
     *
     * @param services service key to {appSecret, deployments: {id: {configuration, devices, uploadToken, scanMode,
     *                 scanResultMode}}}; read at each request, so changes to it show in the answers
     */
    public PlatformServer(JSONObject services) throws IOException {
        this.services = services;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/forward", exchange -> answer(exchange, this::forward));
        server.createContext("/config", exchange -> answer(exchange, this::config));
        server.createContext("/logs/", exchange -> answer(exchange, this::logs));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * @return the log lines accepted for a deployment
     */
    public List<String> receivedLogs(long deploymentId) {
        synchronized (receivedLogs) {
            return new ArrayList<>(receivedLogs.getOrDefault(String.valueOf(deploymentId), Collections.emptyList()));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        JSONObject handle(HttpExchange exchange, Map<String, String> query) throws Refusal, IOException, JSONException;
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            body = handler.handle(exchange, query(exchange));
        } catch (Refusal refusal) {
            status = refusal.status;
            body = error(refusal.getMessage());
        } catch (JSONException ex) {
            status = 500;
            body = error(ex.getMessage());
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String text) {
        try {
            return new JSONObject().put("error", text);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private JSONObject service(String serviceKey) throws Refusal {
        JSONObject service = serviceKey == null ? null : services.optJSONObject(serviceKey);
        if (service == null) {
            throw new Refusal(401, "Authentication Failed: Service details invalid");
        }
        return service;
    }

    private JSONObject deployment(String serviceKey, String deploymentId) throws Refusal {
        JSONObject deployment = service(serviceKey).optJSONObject("deployments").optJSONObject(deploymentId.trim());
        if (deployment == null) {
            throw new Refusal(400, DEPLOYMENT_NOT_ENABLED + serviceKey + ": " + deploymentId);
        }
        return deployment;
    }

    /**
     * GET forward?appSecret=..[&deploymentId=..] with the header serviceKey: the core API base and the expiry date
     */
    private JSONObject forward(HttpExchange exchange, Map<String, String> query) throws Refusal, JSONException {
        String serviceKey = exchange.getRequestHeaders().getFirst("serviceKey");
        if (!service(serviceKey).optString("appSecret").equals(query.get("appSecret"))) {
            throw new Refusal(401, "Authentication Failed: Application details invalid");
        }
        if (query.containsKey("deploymentId")) {
            deployment(serviceKey, query.get("deploymentId"));
        }
        return new JSONObject()
                .put("baseUrl", url())
                .put("expiryDate", System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
    }

    /**
     * GET config?serviceKey=..[&deploymentIds=..]: the configuration of the asked deployments, or of all of them
     */
    private JSONObject config(HttpExchange exchange, Map<String, String> query) throws Refusal, JSONException {
        String serviceKey = query.get("serviceKey");
        List<String> deploymentIds = new ArrayList<>();
        if (query.containsKey("deploymentIds")) {
            Collections.addAll(deploymentIds, query.get("deploymentIds").split(","));
        } else {
            Iterator<String> ids = service(serviceKey).optJSONObject("deployments").keys();
            while (ids.hasNext()) {
                deploymentIds.add(ids.next());
            }
        }

        JSONObject configs = new JSONObject();
        for (String deploymentId : deploymentIds) {
            JSONObject deployment = deployment(serviceKey, deploymentId);
            configs.put(deploymentId.trim(), new JSONObject()
                    .put("configuration", deployment.get("configuration"))
                    .put("devices", deployment.get("devices"))
                    .put("logServerURL", url() + "logs/" + deploymentId.trim())
                    .put("uploadToken", deployment.get("uploadToken"))
                    .put("scanMode", deployment.get("scanMode"))
                    .put("scanResultMode", deployment.get("scanResultMode")));
        }
        return new JSONObject().put("configs", configs);
    }

    /**
     * POST logs/{deploymentId} with the header uploadToken: keeps the posted log lines
     */
    private JSONObject logs(HttpExchange exchange, Map<String, String> query) throws Refusal, IOException {
        String deploymentId = exchange.getRequestURI().getPath().substring("/logs/".length());
        String uploadToken = null;
        Iterator<String> serviceKeys = services.keys();
        while (serviceKeys.hasNext()) {
            JSONObject deployment = services.optJSONObject(serviceKeys.next()).optJSONObject("deployments").optJSONObject(deploymentId);
            if (deployment != null) {
                uploadToken = deployment.optString("uploadToken");
            }
        }
        if (uploadToken == null || !uploadToken.equals(exchange.getRequestHeaders().getFirst("uploadToken"))) {
            throw new Refusal(401, "Authentication Failed: Required headers not present or not valid");
        }

        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (receivedLogs) {
            Collections.addAll(receivedLogs.computeIfAbsent(deploymentId, id -> new ArrayList<>()), body.split("\n"));
        }
        return new JSONObject();
    }
}

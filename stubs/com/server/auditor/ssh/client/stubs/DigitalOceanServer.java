package com.server.auditor.ssh.client.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stands in for the DigitalOcean API v2 (api.digitalocean.com, called by {@code DigitalOceanClient} of
 * digitalocean-api-client in {@code iaas.digitalocean.DigitalOceanDropletsLoader}), which commands real machines
 * and can't be had here. It serves, over plain HTTP on 127.0.0.1, GET /v2/droplets: the droplets registered with
 * {@link #addDroplet}, to requests bearing the token it was made with; other tokens get 401 unauthorized.
 * The app is pointed at it with the system property {@code digitalocean.api.url} (see {@link #getUrl()}).
 */
public class DigitalOceanServer {

    private final HttpServer server;
    private final String token;
    private final JsonArray droplets = new JsonArray();

    /** Starts on a free loopback port, accepting the API token {@code token}. */
    public DigitalOceanServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An active droplet in region {@code regionSlug} with one public IPv4 address. */
    public synchronized void addDroplet(String name, String publicIpAddress, String regionSlug) {
        JsonObject droplet = new JsonObject();
        droplet.addProperty("id", droplets.size() + 1);
        droplet.addProperty("name", name);
        droplet.addProperty("status", "active");
        JsonObject region = new JsonObject();
        region.addProperty("slug", regionSlug);
        region.addProperty("name", regionSlug);
        droplet.add("region", region);
        JsonObject network = new JsonObject();
        network.addProperty("ip_address", publicIpAddress);
        network.addProperty("netmask", "255.255.240.0");
        network.addProperty("type", "public");
        JsonArray v4 = new JsonArray();
        v4.add(network);
        JsonObject networks = new JsonObject();
        networks.add("v4", v4);
        networks.add("v6", new JsonArray());
        droplet.add("networks", networks);
        droplet.add("tags", new JsonArray());
        droplets.add(droplet);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject answer = new JsonObject();
        int code;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            answer.addProperty("id", "unauthorized");
            answer.addProperty("message", "Unable to authenticate you.");
        } else if ("GET".equals(exchange.getRequestMethod()) && "/v2/droplets".equals(path)) {
            code = 200;
            synchronized (this) {
                answer.add("droplets", droplets.deepCopy());
                JsonObject meta = new JsonObject();
                meta.addProperty("total", droplets.size());
                answer.add("meta", meta);
            }
            answer.add("links", new JsonObject());
        } else {
            code = 404;
            answer.addProperty("id", "not_found");
            answer.addProperty("message", "The resource you were accessing could not be found.");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

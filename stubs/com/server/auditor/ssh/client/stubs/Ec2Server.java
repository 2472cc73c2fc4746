/*
 * Serves EC2 DescribeInstances from an in-memory list: addInstance gives each instance a
 * sequential id, and handle takes Action from the form body or else the query string, then answers
 * with describeInstances or an error document.
 */
package com.server.auditor.ssh.client.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stands in for Amazon EC2 (the Query API that {@code AmazonEC2Client} of aws-java-sdk-ec2 calls in
 * {@code iaas.aws.ec2.Ec2InstancesLoader}), which commands real machines and can't be had here. It serves,
 * over plain HTTP on 127.0.0.1, DescribeInstances: the instances registered with {@link #addInstance}, one
 * reservation each, to requests signed with the access key it was made with; other keys get AuthFailure.
 * The app is pointed at it with the system property {@code aws.ec2.endpoint} (see {@link #getUrl()}).
 */
public class Ec2Server {

    private static class Instance {
        String id;
        String name;
        String privateIpAddress;
        String publicDnsName;
    }

    private final HttpServer server;
    private final String accessKey;
    private final List<Instance> instances = new ArrayList<>();

    /** Starts on a free loopback port, accepting requests signed with {@code accessKey}. */
    public Ec2Server(String accessKey) throws IOException {
        this.accessKey = accessKey;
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

    /** A running t2.micro instance in us-east-1a with a "Name" tag; publicDnsName may be null. */
    public synchronized void addInstance(String name, String privateIpAddress, String publicDnsName) {
        Instance instance = new Instance();
        instance.id = String.format("i-%017x", instances.size() + 1);
        instance.name = name;
        instance.privateIpAddress = privateIpAddress;
        instance.publicDnsName = publicDnsName;
        instances.add(instance);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String action = param(body, "Action");
        if (action == null) {
            action = param(exchange.getRequestURI().getRawQuery(), "Action");
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String xml;
        int code;
        // Only the access key inside the Credential part is compared; unlike EC2, the SigV4
        // signature, date and scope are never checked, so any signature passes.
        if (authorization == null || !authorization.contains("Credential=" + accessKey + "/")) {
            code = 401;
            xml = error("AuthFailure", "AWS was not able to validate the provided access credentials");
        } else if ("DescribeInstances".equals(action)) {
            code = 200;
            xml = describeInstances();
        } else {
            code = 400;
            xml = error("InvalidAction", "The action " + action + " is not valid for this web service.");
        }
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Each call lists every instance, one reservation each; unlike EC2, InstanceIds, Filter,
     * MaxResults and NextToken are ignored, no nextToken is returned, and state, type, image and
     * zone are fixed values.
     */
    private synchronized String describeInstances() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<DescribeInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">")
                .append("<requestId>").append(java.util.UUID.randomUUID()).append("</requestId>")
                .append("<reservationSet>");
        int n = 0;
        for (Instance instance : instances) {
            n++;
            xml.append("<item><reservationId>r-").append(String.format("%017x", n)).append("</reservationId>")
                    .append("<ownerId>123456789012</ownerId><groupSet/><instancesSet><item>")
                    .append("<instanceId>").append(instance.id).append("</instanceId>")
                    .append("<imageId>ami-0123456789abcdef0</imageId>")
                    .append("<instanceState><code>16</code><name>running</name></instanceState>")
                    .append("<privateDnsName>ip-").append(instance.privateIpAddress.replace('.', '-'))
                    .append(".ec2.internal</privateDnsName>")
                    .append("<dnsName>").append(instance.publicDnsName == null ? "" : instance.publicDnsName)
                    .append("</dnsName>")
                    .append("<instanceType>t2.micro</instanceType>")
                    .append("<placement><availabilityZone>us-east-1a</availabilityZone><tenancy>default</tenancy></placement>")
                    .append("<privateIpAddress>").append(instance.privateIpAddress).append("</privateIpAddress>")
                    .append("<architecture>x86_64</architecture>")
                    .append("<tagSet><item><key>Name</key><value>").append(instance.name).append("</value></item></tagSet>")
                    .append("</item></instancesSet></item>");
        }
        xml.append("</reservationSet></DescribeInstancesResponse>");
        return xml.toString();
    }

    private static String error(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Errors><Error><Code>" + code + "</Code><Message>"
                + message + "</Message></Error></Errors><RequestID>" + java.util.UUID.randomUUID()
                + "</RequestID></Response>";
    }

    private static String param(String form, String name) throws IOException {
        if (form == null) {
            return null;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

/*
 * Keeps buckets and their objects in memory, in key order; addBucket, putObject and getObject
 * reach the same map as the HTTP handler, which locks the server object before touching it and
 * splits the raw path into bucket name and key.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stands in for Amazon S3 (the REST API that {@code AmazonS3Client} of aws-java-sdk-s3 calls in
 * {@code sftp.aws.BucketListLoader}, {@code iaas.aws.fragments} and {@code transport.s3.S3Transport}), which can't
 * be had here. It serves, over plain HTTP on 127.0.0.1 with path-style addresses ({@code /bucket/key}): list buckets,
 * a bucket's location, list objects, get, put and delete object, from the buckets and objects the run stored
 * (with {@link #addBucket}/{@link #putObject} or through the API), to requests signed with the access key it was made
 * with; other keys get InvalidAccessKeyId. The app is pointed at it with the system property {@code aws.s3.endpoint}
 * (see {@link #getUrl()}).
 */
public class S3Server {

    private static class StoredObject {
        byte[] data;
        Date lastModified;
    }

    private static class StoredBucket {
        String region;
        Date created = new Date();
        Map<String, StoredObject> objects = new TreeMap<>();
    }

    private final HttpServer server;
    private final String accessKey;
    private final Map<String, StoredBucket> buckets = new TreeMap<>();

    /** Starts on a free loopback port, accepting requests signed with {@code accessKey}. */
    public S3Server(String accessKey) throws IOException {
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

    public synchronized void addBucket(String name, String region) {
        StoredBucket bucket = new StoredBucket();
        bucket.region = region;
        buckets.put(name, bucket);
    }

    public synchronized void putObject(String bucket, String key, byte[] data) {
        StoredObject object = new StoredObject();
        object.data = data;
        object.lastModified = new Date();
        buckets.get(bucket).objects.put(key, object);
    }

    public synchronized byte[] getObject(String bucket, String key) {
        StoredObject object = buckets.get(bucket).objects.get(key);
        return object == null ? null : object.data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = read(exchange.getRequestBody());
            if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
                // The chunk headers are stripped without checking their chunk signatures, which S3
                // verifies.
                body = unchunk(body);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the access key is compared, for both V4 (Credential=) and V2 (AWS key:)
            // headers; unlike S3, the signature itself is never verified.
            if (authorization == null || !(authorization.contains("Credential=" + accessKey + "/")
                    || authorization.startsWith("AWS " + accessKey + ":"))) {
                error(exchange, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
                return;
            }
            String[] parts = path.substring(1).split("/", 2);
            String bucketName = URLDecoder.decode(parts[0], "UTF-8");
            String key = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            synchronized (this) {
                if (bucketName.isEmpty()) {
                    xml(exchange, listBuckets());
                    return;
                }
                // Bucket-level calls other than listing differ from S3: a PUT or DELETE on a
                // bucket path acts on an object with the empty key instead of creating or deleting
                // the bucket, a PUT to an unknown bucket gets NoSuchBucket, and a HEAD on a bucket
                // gets NoSuchKey where S3 answers 200.
                StoredBucket bucket = buckets.get(bucketName);
                if (bucket == null) {
                    error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
                } else if (key.isEmpty() && query != null && query.startsWith("location")) {
                    xml(exchange, "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                            + ("us-east-1".equals(bucket.region) ? "" : bucket.region) + "</LocationConstraint>");
                } else if (key.isEmpty() && "GET".equals(method)) {
                    // Unlike S3, delimiter, marker and max-keys are ignored, only prefix filters,
                    // and other subresources such as ?acl fall through to this listing.
                    xml(exchange, listObjects(bucketName, bucket, param(query, "prefix")));
                } else if ("GET".equals(method) || "HEAD".equals(method)) {
                    StoredObject object = bucket.objects.get(key);
                    if (object == null) {
                        error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                        return;
                    }
                    // Unlike S3, the Content-Type given on upload is not kept and a Range header
                    // is ignored, so a GET always sends the whole object.
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.getResponseHeaders().set("ETag", "\"" + md5(object.data) + "\"");
                    exchange.getResponseHeaders().set("Last-Modified", httpDate(object.lastModified));
                    if ("HEAD".equals(method)) {
                        exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data.length));
                        exchange.sendResponseHeaders(200, -1);
                        exchange.close();
                    } else {
                        send(exchange, 200, object.data);
                    }
                } else if ("PUT".equals(method)) {
                    putObject(bucketName, key, body);
                    exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                    send(exchange, 200, new byte[0]);
                } else if ("DELETE".equals(method)) {
                    bucket.objects.remove(key);
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                } else {
                    error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
                }
            }
        } catch (RuntimeException e) {
            error(exchange, 500, "InternalError", String.valueOf(e));
        }
    }

    private String listBuckets() {
        StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + "<Owner><ID>owner</ID><DisplayName>owner</DisplayName></Owner><Buckets>");
        for (Map.Entry<String, StoredBucket> entry : buckets.entrySet()) {
            xml.append("<Bucket><Name>").append(escape(entry.getKey())).append("</Name><CreationDate>")
                    .append(isoDate(entry.getValue().created)).append("</CreationDate></Bucket>");
        }
        return xml.append("</Buckets></ListAllMyBucketsResult>").toString();
    }

    private String listObjects(String name, StoredBucket bucket, String prefix) {
        StringBuilder xml = new StringBuilder("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">")
                .append("<Name>").append(escape(name)).append("</Name><Prefix>")
                .append(prefix == null ? "" : escape(prefix))
                .append("</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
        for (Map.Entry<String, StoredObject> entry : bucket.objects.entrySet()) {
            if (prefix != null && !entry.getKey().startsWith(prefix)) {
                continue;
            }
            StoredObject object = entry.getValue();
            xml.append("<Contents><Key>").append(escape(entry.getKey())).append("</Key><LastModified>")
                    .append(isoDate(object.lastModified)).append("</LastModified><ETag>&quot;")
                    .append(md5(object.data)).append("&quot;</ETag><Size>").append(object.data.length)
                    .append("</Size><Owner><ID>owner</ID><DisplayName>owner</DisplayName></Owner>")
                    .append("<StorageClass>STANDARD</StorageClass></Contents>");
        }
        return xml.append("</ListBucketResult>").toString();
    }

    /** The body of a V4 streaming upload: "size;chunk-signature=...\r\n" data "\r\n" chunks, the last one empty. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static void xml(HttpExchange exchange, String xml) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int code, String error, String message) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, code, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + error + "</Code><Message>"
                + escape(message) + "</Message><RequestId>0</RequestId></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String isoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

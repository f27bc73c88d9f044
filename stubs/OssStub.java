/*
 * 阿里云 OSS 的替身（stand-in）：这里连不上阿里云 OSS，用它在本机代替。
 * 只实现 dfs 用到的对象操作，按 bucket 和 key 保存在内存中，路径风格 /bucket/key：
 * PUT 存入，GET 取回（也就是 oss.proxy 的公开地址），HEAD 查询是否存在，DELETE 删除。
 * 不校验签名。启动：java stubs/OssStub.java 9000
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class OssStub {

    /** bucket/key -> 对象 */
    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    private static final Map<String, String> TYPES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OssStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("OSS stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            // 去掉开头的 /，剩下 bucket/key
            String name = ex.getRequestURI().getPath().substring(1);
            String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            ex.getResponseHeaders().set("x-oss-request-id", requestId);
            byte[] data = OBJECTS.get(name);
            switch (ex.getRequestMethod()) {
                case "PUT":
                    byte[] body = ex.getRequestBody().readAllBytes();
                    OBJECTS.put(name, body);
                    // Only the body and Content-Type are kept; x-oss-meta-* headers are dropped
                    // and a Range header on GET is ignored, whereas OSS stores user metadata and
                    // honours ranges.
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    TYPES.put(name, type == null ? "application/octet-stream" : type);
                    ex.getResponseHeaders().set("ETag", etag(body));
                    ex.sendResponseHeaders(200, -1);
                    break;
                case "GET":
                case "HEAD":
                    if (data == null) {
                        error(ex, 404, "NoSuchKey", "The specified key does not exist.", requestId);
                        break;
                    }
                    ex.getResponseHeaders().set("ETag", etag(data));
                    ex.getResponseHeaders().set("Content-Type", TYPES.get(name));
                    if ("HEAD".equals(ex.getRequestMethod())) {
                        ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                        ex.sendResponseHeaders(200, -1);
                    } else {
                        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                        try (OutputStream out = ex.getResponseBody()) {
                            out.write(data);
                        }
                    }
                    break;
                case "DELETE":
                    OBJECTS.remove(name);
                    TYPES.remove(name);
                    ex.sendResponseHeaders(204, -1);
                    break;
                default:
                    error(ex, 405, "MethodNotAllowed", "The specified method is not allowed.", requestId);
            }
        } finally {
            ex.close();
        }
    }

    private static void error(HttpExchange ex, int status, String code, String message, String requestId) throws IOException {
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, xml.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(xml);
        }
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02X", b));
            }
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

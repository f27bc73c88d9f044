/*
 * Base class for HTTP tests: it boots the application on a random port, starts an external OSS
 * stub process while the class is initialised, and points the oss.* properties at that stub.
 * OSS_PORT is static, so the port exists before the @DynamicPropertySource callback reads it. The
 * helpers build multipart forms, call endpoints through TestRestTemplate, and read raw objects
 * straight from the stub to check what was stored.
 */
package com.valdanix.dfs;

import com.valdanix.dfs.api.FileRecordDto;
import com.valdanix.dto.Result;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;

/**
 * 启动整个 dfs 程序（H2 代替 MariaDB）和 stubs/OssStub.java（OSS 替身），测试通过 HTTP 调用。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"eureka.client.enabled=false", "spring.datasource.url=jdbc:h2:mem:dfs;DB_CLOSE_DELAY=-1"})
public abstract class DfsTestSupport {

    // Type tokens keep the generic Result payload during deserialisation; ANY leaves ret as
    // whatever Jackson makes of the JSON, such as a String or Boolean.
    protected static final ParameterizedTypeReference<Result<Object>> ANY = new ParameterizedTypeReference<Result<Object>>() {};
    protected static final ParameterizedTypeReference<Result<FileRecordDto>> RECORD = new ParameterizedTypeReference<Result<FileRecordDto>>() {};
    protected static final ParameterizedTypeReference<Result<List<FileRecordDto>>> RECORDS = new ParameterizedTypeReference<Result<List<FileRecordDto>>>() {};

    // Initialised once per class loader, so all test classes in the JVM share one stub process and
    // port.
    protected static final int OSS_PORT = startOssStub();

    @Autowired
    protected TestRestTemplate rest;

    @DynamicPropertySource
    static void oss(DynamicPropertyRegistry registry) {
        // Registers the endpoint, bucket dfs, the proxy prefix and the dev endpoint, so both the
        // main and the dev OSS clients talk to the stub.
        for (String[] p : ossProperties("dfs")) {
            registry.add(p[0], () -> p[1]);
        }
    }

    // For bucket dfs, the proxy becomes the stub's base URL followed by /dfs/, which the upload
    // test expects back as seaWeedfsMasterUrl.
    protected static String[][] ossProperties(String bucket) {
        return new String[][]{{"oss.endPoint", "127.0.0.1:" + OSS_PORT}, {"oss.bucket", bucket},
                {"oss.proxy", "http://127.0.0.1:" + OSS_PORT + "/" + bucket + "/"}, {"oss.devEndPoint", "http://127.0.0.1:" + OSS_PORT}};
    }

    private static int startOssStub() {
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the stub can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            socket.close();
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            // Runs the single stub source file with the java launcher of the current runtime,
            // passing the port; stderr is merged into stdout so one reader sees both.
            Process process = new ProcessBuilder(java, "stubs/OssStub.java", String.valueOf(port)).redirectErrorStream(true).start();
            // The shutdown hook kills the stub when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // 等到替身打印监听地址
            new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            // Reaching here means the first line arrived or the stream ended, and the stub is then
            // taken to be accepting connections.
            return port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 替身中 bucket 下 key 的内容，没有时为 null */
    protected byte[] stored(String bucket, String key) {
        // A non-2xx status, such as for a missing key, becomes null rather than an exception,
        // because TestRestTemplate's template does not throw on error statuses.
        return rest.getRestTemplate().execute("http://127.0.0.1:" + OSS_PORT + "/" + bucket + "/" + key, HttpMethod.GET, null,
                r -> r.getStatusCode().is2xxSuccessful() ? StreamUtils.copyToByteArray(r.getBody()) : null);
    }

    protected <T> Result<T> call(HttpMethod method, String url, Object body, ParameterizedTypeReference<Result<T>> type) {
        // A null body sends no entity; a MultiValueMap holding a resource is written as multipart.
        return rest.exchange(url, method, body == null ? null : new HttpEntity<>(body), type).getBody();
    }

    protected static MultiValueMap<String, Object> form(Object... pairs) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Arguments alternate name and value, so form("a", 1, "b", 2) gives a=1 and b=2; an odd
        // count fails on the last name.
        for (int i = 0; i < pairs.length; i += 2) {
            form.add((String) pairs[i], pairs[i + 1]);
        }
        return form;
    }

    protected static ByteArrayResource file(String name, String content) {
        // Overriding getFilename matters: without a filename the part goes out as a plain field
        // and would not bind to a MultipartFile.
        return new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    protected FileRecordDto upload(String curPath, String name, String content) {
        Result<FileRecordDto> result = call(HttpMethod.POST, "/file/upload", form("curPath", curPath, "multipartFile", file(name, content)), RECORD);
        // Returns ret, which is null when the server refuses, for example for a duplicate name in
        // the same path.
        return result.getRet();
    }

    protected List<FileRecordDto> list(String superPath) {
        // superPath is appended unencoded, so callers pass plain paths such as /j11.
        return call(HttpMethod.GET, "/file/list?superPath=" + superPath, null, RECORDS).getRet();
    }
}

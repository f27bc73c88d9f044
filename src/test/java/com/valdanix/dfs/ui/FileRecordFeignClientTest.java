/*
 * Starts the client context from DfsClientExample against the dfs running for this test. It checks
 * that IFileRecordFeignClient uploads, lists and reads back a file, and that with no server
 * reachable the call yields the fallback's result.
 */
package com.valdanix.dfs.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdanix.dfs.DfsTestSupport;
import com.valdanix.dfs.api.FileRecordDto;
import com.valdanix.dto.Result;

import example.DfsClientExample;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockMultipartFile;

/**
 * 其他服务通过 IFileRecordFeignClient 调用 dfs
 */
class FileRecordFeignClientTest extends DfsTestSupport {

    /**
     * Port of this test's dfs server, used as the discovery URL of service dfs.
     */
    @LocalServerPort
    private int port;

    @Test
    void clientReachesRunningDfs() {
        try (ConfigurableApplicationContext context = DfsClientExample.start("http://localhost:" + port)) {
            IFileRecordFeignClient client = context.getBean(IFileRecordFeignClient.class);
            byte[] body = "via feign".getBytes(StandardCharsets.UTF_8);
            Result<FileRecordDto> uploaded = client.upload(null, "/c1", new MockMultipartFile("multipartFile", "f.txt", "text/plain", body), null);
            // The stored path is the target folder plus the file's original name.
            assertEquals("/c1/f.txt", uploaded.getRet().getCurPath());
            assertEquals(uploaded.getRet().getId(), client.list(null, "/c1", null, null).getRet().get(0).getId());
            assertArrayEquals(body, client.getInputStream(Collections.singletonList(uploaded.getRet().getId())).getRet().get(0).getContent());
        }
    }

    @Test
    void fallbackAnswersWhenDfsIsDown() {
        // Nothing listens on port 1, so the call fails and the circuit breaker hands it to
        // FileRecordFallCallback; the result with rc 1 must equal that bean's callbackResult.
        try (ConfigurableApplicationContext context = DfsClientExample.start("http://localhost:1")) {
            Result<FileRecordDto> result = context.getBean(IFileRecordFeignClient.class).detail("any");
            assertEquals(1, result.getRc());
            assertEquals(context.getBean(FileRecordFallCallback.class).callbackResult, result);
        }
    }
}

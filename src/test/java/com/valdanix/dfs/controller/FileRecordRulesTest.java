/*
 * Exercises the dfs HTTP endpoints through helpers inherited from DfsTestSupport: call, upload and
 * list drive the running service, and stored reads back an object's bytes by bucket and fid. The
 * first three tests each work under their own top-level folder (/r1, /r2, /r3), so records left by
 * one test do not change the counts asserted in another. The copy test also boots a second dfs
 * application with its own in-memory database and bucket, and shuts it down when its try block
 * ends.
 */
package com.valdanix.dfs.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdanix.dfs.DfsTestSupport;
import com.valdanix.dfs.PhDfsApplication;
import com.valdanix.dfs.api.FileRecordDto;
import com.valdanix.dfs.api.PackReq;
import com.valdanix.dto.Result;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.StreamUtils;

/**
 * 各功能所依赖的规则：目录补全、逻辑删除范围、打包、同步
 */
class FileRecordRulesTest extends DfsTestSupport {

    @Test
    void nestedPathsCreateEachParentOnce() {
        // Creating /r1/a/b and then uploading into /r1/a/c both need the parent /r1/a; the
        // assertions below pass only if that parent is created once and reused, leaving /r1 with a
        // single child and /r1/a with exactly b and c.
        call(HttpMethod.POST, "/file/directory", form("curPath", "/r1/a/b"), ANY);
        upload("/r1/a/c", "x.txt", "x");
        assertEquals(1, list("/r1").size());
        assertEquals(Arrays.asList("/r1/a/b", "/r1/a/c"),
                list("/r1/a").stream().map(FileRecordDto::getCurPath).sorted().collect(Collectors.toList()));
    }

    @Test
    void logicalDeleteOfFolderSparesSibling() {
        // The sibling names match the folder /r2/a_ by bare prefix or by treating _ as a
        // one-character LIKE wildcard, so a delete that matched either way would also catch
        // /r2/a_b and /r2/ab, which the assertions require to survive.
        call(HttpMethod.POST, "/file/directory", form("curPath", "/r2/a_"), ANY);
        upload("/r2/a_/in", "x.txt", "x");
        upload("/r2/a_b", "z.txt", "z");
        upload("/r2/ab", "y.txt", "y");
        String folder = list("/r2").stream().filter(r -> r.getCurPath().equals("/r2/a_")).findFirst().get().getId();
        call(HttpMethod.DELETE, "/file/logicaldelete", Collections.singletonList(folder), ANY);
        assertEquals(Arrays.asList("/r2/a_b", "/r2/ab"), list("/r2").stream().map(FileRecordDto::getCurPath).sorted().collect(Collectors.toList()));
        // Files inside the deleted folder vanish from listings too, while the file in the sibling
        // /r2/ab is kept.
        assertEquals(0, list("/r2/a_/in").size());
        assertEquals(1, list("/r2/ab").size());
    }

    @Test
    void packZipsAndRenamesSameNames() throws IOException {
        PackReq req = new PackReq();
        // Both files are named x.txt but sit in different folders, so their names collide inside
        // one zip.
        req.setIds(Arrays.asList(upload("/r3/a", "x.txt", "one").getId(), upload("/r3/b", "x.txt", "two").getId()));
        req.setName("all.zip");
        req.setCurPath("/r3");
        req.setUserId("r3u");
        // packType 2 is answered with rc 1 here; only packType 1 produces the zip checked below.
        req.setPackType(2);
        assertEquals(1, call(HttpMethod.POST, "/file/pack", req, RECORD).getRc());
        req.setPackType(1);
        FileRecordDto zip = call(HttpMethod.POST, "/file/pack", req, RECORD).getRet();
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(stored("dfs", zip.getFid())))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), StreamUtils.copyToString(in, StandardCharsets.UTF_8));
            }
        }
        // The zip record's path puts the userId ahead of curPath and the requested name: /r3u +
        // /r3 + /all.zip.
        assertEquals("/r3u/r3/all.zip", zip.getCurPath());
        assertEquals(2, entries.size());
        assertEquals(Arrays.asList("one", "two"), entries.values().stream().sorted().collect(Collectors.toList()));
        // The TreeMap sorts its keys, and '-' sorts before '.', so x-1.txt comes first; contents
        // are compared separately, so which upload gets the -1 suffix is not fixed.
        assertEquals(Arrays.asList("x-1.txt", "x.txt"), entries.keySet().stream().collect(Collectors.toList()));
    }

    @Test
    void copyToSendsMissingFilesUpToMaxSize() {
        FileRecordDto small = call(HttpMethod.POST, "/file/test", form("file", file("small.txt", "small")), RECORD).getRet();
        // 2 * 1024 * 1024 gives a 2,097,152-byte file; with maxSize=1 below it is left out of the
        // copy, while the 5-byte small.txt is sent.
        FileRecordDto big = call(HttpMethod.POST, "/file/test", form("file", file("big.txt", StringUtils.repeat('b', 2 * 1024 * 1024))), RECORD).getRet();
        // 另一个 dfs：自己的数据库和 bucket
        List<String> args = new ArrayList<>(Arrays.asList(
                "--server.port=0", "--eureka.client.enabled=false", "--spring.datasource.url=jdbc:h2:mem:dfs2;DB_CLOSE_DELAY=-1"));
        // ossProperties gives key/value pairs for bucket dfs2, passed as --key=value command-line
        // arguments, which Spring ranks above file-based settings.
        for (String[] p : ossProperties("dfs2")) {
            args.add("--" + p[0] + "=" + p[1]);
        }
        // server.port=0 lets the embedded server pick a free port, read back from
        // local.server.port; DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive until the JVM
        // ends rather than until its last connection closes.
        try (ConfigurableApplicationContext context = SpringApplication.run(PhDfsApplication.class, args.toArray(new String[0]))) {
            String dfsPath = "http://localhost:" + context.getEnvironment().getProperty("local.server.port");
            Map<?, ?> first = copyTo(dfsPath);
            // Every file counted as needed must have been sent, with no failures.
            assertEquals(first.get("need"), first.get("success"));
            assertEquals(0, first.get("fail"));
            assertEquals("small", new String(stored("dfs2", small.getFid()), StandardCharsets.UTF_8));
            // The over-size file is skipped rather than counted as a failure, since fail is 0
            // above.
            assertEquals(null, stored("dfs2", big.getFid()));
            Map<?, ?> second = copyTo(dfsPath);
            // A second run finds nothing to send: the small file is already in dfs2, and the big
            // one is not counted as needed at all.
            assertEquals(Arrays.asList(0, 0), Arrays.asList(second.get("need"), second.get("success")));
        }
    }

    /**
     * Asks this dfs to push its files to dfsPath, sending a bearer Authorization header, and
     * returns ret as the untyped Map the JSON body was read into.
     */
    private Map<?, ?> copyTo(String dfsPath) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer test");
        Result<Object> result = rest.exchange("/file/copyTo?maxSize=1&dfsPath=" + dfsPath, HttpMethod.GET, new HttpEntity<>(headers), ANY).getBody();
        return (Map<?, ?>) result.getRet();
    }
}

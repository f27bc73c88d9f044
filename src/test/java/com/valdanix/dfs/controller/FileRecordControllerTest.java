/*
 * Exercises the controller endpoints and OssHelper.zzdUpload over real HTTP against the shared
 * stub, asserting rc values, returned records and the bytes that reached the stub. Most tests work
 * under their own path prefix, such as /j7 or /j8_, because the tests share one in-memory database
 * and one stub, and records from one test must not appear in another test's list or page.
 */
package com.valdanix.dfs.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdanix.dfs.DfsTestSupport;
import com.valdanix.dfs.api.FileDetailDto;
import com.valdanix.dfs.api.FileRecordDto;
import com.valdanix.dfs.api.PageDto;
import com.valdanix.dfs.util.OssHelper;
import com.valdanix.dto.Result;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * ../shared/JOBS.md 中 FileRecordController 和 OssHelper 的每个功能一个测试
 */
class FileRecordControllerTest extends DfsTestSupport {

    @Resource
    private OssHelper ossHelper;

    @Test
    void directoryCreatesFolderOnce() {
        // rc 0 on the first create and the listing under /j1/a show the directory record was
        // written; the repeat of the same path must answer rc 1.
        assertEquals(0, call(HttpMethod.POST, "/file/directory", form("curPath", "/j1/a/b"), ANY).getRc());
        assertEquals("/j1/a/b", list("/j1/a").get(0).getCurPath());
        assertEquals(1, call(HttpMethod.POST, "/file/directory", form("curPath", "/j1/a/b"), ANY).getRc());
        // 用户 id 只是路径开头的一部分时，目录仍放在该用户下
        assertEquals(0, call(HttpMethod.POST, "/file/directory", form("userId", "j1", "curPath", "/j1b"), ANY).getRc());
        // Worked case: userId j1 and curPath /j1b must end up as /j1/j1b, listed under superPath
        // /j1.
        assertTrue(list("/j1").stream().anyMatch(r -> r.getCurPath().equals("/j1/j1b")));
    }

    @Test
    void uploadStoresBodyUnderFid() {
        FileRecordDto dto = upload("/j2", "x.txt", "job 2");
        // Upload fills the formatted time and the proxy URL, and the stub holds the body under the
        // returned fid.
        assertNotNull(dto.getTime());
        assertEquals("http://127.0.0.1:" + OSS_PORT + "/dfs/", dto.getSeaWeedfsMasterUrl());
        assertEquals("job 2", new String(stored("dfs", dto.getFid()), StandardCharsets.UTF_8));
        // A second x.txt in /j2 is refused, so the helper sees a null ret.
        assertNull(upload("/j2", "x.txt", "again"));
    }

    @Test
    void testUploadsIntoXiaoshan() {
        Result<FileRecordDto> result = call(HttpMethod.POST, "/file/test", form("file", file("j3.txt", "job 3")), RECORD);
        assertEquals("/xiaoshan/j3.txt", result.getRet().getCurPath());
    }

    @Test
    void uploadToDevStoresInDevBucket() {
        // ANY is used because ret is a bare key string; the key must keep the .png extension and
        // the bytes must land in the dev bucket, not in dfs.
        String key = (String) call(HttpMethod.POST, "/file/uploadToDev", form("file", file("j4.png", "job 4")), ANY).getRet();
        assertTrue(key.startsWith("xiaoshan/dev/") && key.endsWith(".png"), key);
        assertEquals("job 4", new String(stored("hzhjy-dev", key), StandardCharsets.UTF_8));
    }

    @Test
    void saveRecordsExistingFid() {
        // No bytes are uploaded for f5; only the record is checked, and detail must return the
        // same fid.
        Result<FileRecordDto> result = call(HttpMethod.POST, "/file/save",
                form("fid", "f5", "curPath", "/j5/in", "filename", "n.txt", "filesize", "3"), RECORD);
        assertEquals("f5", call(HttpMethod.GET, "/file/detail?id=" + result.getRet().getId(), null, RECORD).getRet().getFid());
        assertEquals(1, list("/j5").size());
    }

    @Test
    void updateMovesRecord() {
        FileRecordDto dto = upload("/j6", "old.txt", "job 6");
        // Moving old.txt to /j6/new as new.txt must give curPath /j6/new/new.txt under superPath
        // /j6/new; an unknown id must answer rc 1.
        assertEquals(0, call(HttpMethod.POST, "/file/update", form("id", dto.getId(), "curPath", "/j6/new", "filename", "new.txt"), ANY).getRc());
        assertEquals("/j6/new/new.txt", list("/j6/new").get(0).getCurPath());
        assertEquals(1, call(HttpMethod.POST, "/file/update", form("id", "none", "curPath", "/j6", "filename", "a.txt"), ANY).getRc());
    }

    @Test
    void logicalDeleteHidesFile() {
        FileRecordDto dto = upload("/j7", "x.txt", "job 7");
        // After flagging, list hides the record; an empty id list is refused with rc 1 rather than
        // treated as doing nothing.
        assertEquals(0, call(HttpMethod.DELETE, "/file/logicaldelete", Collections.singletonList(dto.getId()), ANY).getRc());
        assertTrue(list("/j7").isEmpty());
        assertEquals(1, call(HttpMethod.DELETE, "/file/logicaldelete", Collections.emptyList(), ANY).getRc());
    }

    @Test
    void physicalDeleteRemovesRecordAndBody() {
        FileRecordDto dto = upload("/j8", "x.txt", "job 8");
        call(HttpMethod.DELETE, "/file/physicaldelete", Collections.singletonList(dto.getId()), ANY);
        // After a physical delete, the detail lookup fails and the stub holds nothing under the
        // old fid.
        assertEquals(1, call(HttpMethod.GET, "/file/detail?id=" + dto.getId(), null, RECORD).getRc());
        assertNull(stored("dfs", dto.getFid()));
        // 目录名中的 _ 不当作通配符
        upload("/j8_/in", "y.txt", "y");
        FileRecordDto sibling = upload("/j8x/in", "z.txt", "z");
        // Worked case: /j8_ and /j8x differ only at the underscore, so if the underscore acted as
        // a wildcard, deleting /j8_ would also take /j8x/in/z.txt, and the detail check on the
        // sibling would fail.
        String folder = list("/").stream().filter(r -> r.getCurPath().equals("/j8_")).findFirst().get().getId();
        call(HttpMethod.DELETE, "/file/physicaldelete", Collections.singletonList(folder), ANY);
        assertEquals(0, call(HttpMethod.GET, "/file/detail?id=" + sibling.getId(), null, RECORD).getRc());
    }

    @Test
    void detailsAnswerEachRecord() {
        FileRecordDto a = upload("/j10", "a.txt", "a");
        FileRecordDto b = upload("/j10", "b.txt", "b");
        List<FileRecordDto> records = call(HttpMethod.POST, "/file/details", Arrays.asList(a.getId(), b.getId()), RECORDS).getRet();
        // Names are sorted before comparing, so the assertion ignores the order in which details
        // answers.
        assertEquals(Arrays.asList("a.txt", "b.txt"), records.stream().map(FileRecordDto::getFileName).sorted().collect(Collectors.toList()));
    }

    @Test
    void listFiltersNewestFirst() throws InterruptedException {
        upload("/j11", "a.txt", "a");
        // The pause gives b.txt a later createTime than a.txt, so newest-first order is
        // observable; upper-case TXT must still match both .txt files and leave out c.pdf.
        Thread.sleep(20);
        upload("/j11", "b.txt", "b");
        upload("/j11", "c.pdf", "c");
        assertEquals(Arrays.asList("b.txt", "a.txt"), call(HttpMethod.GET, "/file/list?superPath=/j11&suffix=TXT", null, RECORDS)
                .getRet().stream().map(FileRecordDto::getFileName).collect(Collectors.toList()));
        // fileName c must match only c.pdf.
        assertEquals(1, call(HttpMethod.GET, "/file/list?superPath=/j11&fileName=c", null, RECORDS).getRet().size());
    }

    @Test
    void pageAnswersFilesOnly() {
        upload("/j12/d", "a.txt", "a");
        upload("/j12/d", "b.txt", "b");
        // With size 1 sorted by fileName ascending, only a.txt is returned while totalElements
        // still counts both files; curPath /j12 must find files stored in /j12/d, and the total of
        // 2 shows no directory record is counted.
        PageDto<FileRecordDto> page = call(HttpMethod.GET, "/file/page?curPath=/j12&page=0&size=1&sort=fileName,asc", null,
                new ParameterizedTypeReference<Result<PageDto<FileRecordDto>>>() {}).getRet();
        assertEquals(2, page.getTotalElements());
        assertEquals("a.txt", page.getContent().get(0).getFileName());
    }

    @Test
    void downloadAnswersBytesAsAttachment() {
        FileRecordDto dto = upload("/j13", "d.txt", "job 13");
        // byte[] reads the raw body; d.txt needs no escaping, so the encoded header keeps the
        // plain name.
        ResponseEntity<byte[]> response = rest.getForEntity("/file/download?fileId=" + dto.getId(), byte[].class);
        assertEquals("attachment;filename=d.txt", response.getHeaders().getFirst("Content-Disposition"));
        assertEquals("job 13", new String(response.getBody(), StandardCharsets.UTF_8));
    }

    @Test
    void needUploadAndUploadToOss() {
        // j15.txt is an object key with no record behind it: needUpload is true before uploadToOss
        // and false after, and the stored bytes come from the part content, not from its x.txt
        // name.
        assertEquals(true, call(HttpMethod.GET, "/file/needUpload?fid=j15.txt", null, ANY).getRet());
        call(HttpMethod.POST, "/file/uploadToOss", form("fid", "j15.txt", "file", file("x.txt", "job 16")), ANY);
        assertEquals(false, call(HttpMethod.GET, "/file/needUpload?fid=j15.txt", null, ANY).getRet());
        assertEquals("job 16", new String(stored("dfs", "j15.txt"), StandardCharsets.UTF_8));
    }

    @Test
    void getInputStreamAnswersContents() {
        FileRecordDto a = upload("/j18", "a.txt", "first");
        FileRecordDto b = upload("/j18", "b.bin", "second");
        // fileIds is repeated in the query string to bind as a list; contents arrive
        // base64-encoded in the JSON and Jackson decodes them back into byte[].
        List<FileDetailDto> details = call(HttpMethod.GET, "/file/getInputStream?fileIds=" + a.getId() + "&fileIds=" + b.getId(), null,
                new ParameterizedTypeReference<Result<List<FileDetailDto>>>() {}).getRet();
        assertEquals(2, details.size());
        for (FileDetailDto detail : details) {
            // The result order is not relied on; each entry is matched to its expected bytes by
            // file name.
            assertArrayEquals((detail.getFileName().equals("a.txt") ? "first" : "second").getBytes(StandardCharsets.UTF_8), detail.getContent());
        }
    }

    @Test
    void zzdUploadKeepsKey() {
        // Calls the helper bean directly, not over HTTP; the returned key must equal the given
        // one, and the object must land in the main dfs bucket.
        assertEquals("zzd/j21.txt", ossHelper.zzdUpload("zzd/j21.txt", new ByteArrayInputStream("job 21".getBytes(StandardCharsets.UTF_8))));
        assertEquals("job 21", new String(stored("dfs", "zzd/j21.txt"), StandardCharsets.UTF_8));
    }
}

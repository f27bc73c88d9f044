/*
 * Declares the HTTP contract for reaching the file service registered as dfs, with each method
 * mapped to one endpoint under /file. Spring Cloud OpenFeign builds the implementation from these
 * mapping annotations, and every response is wrapped in Result. When fallbacks are active, failed
 * calls are answered by FileRecordFallCallback. FeignFileSupportConfig supplies the Feign
 * configuration used only by this client.
 */
package com.valdanix.dfs.ui;

import com.valdanix.dfs.api.FileDetailDto;
import com.valdanix.dfs.api.FileRecordDto;
import com.valdanix.dfs.api.PackReq;
import com.valdanix.dfs.api.PageDto;
import com.valdanix.dto.Result;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * With no url attribute, the name is resolved as a service id, so the target host comes from
 * service discovery or load-balancer settings.
 */
@FeignClient(name = "dfs" ,
        fallback = FileRecordFallCallback.class,
        configuration = FeignFileSupportConfig.class)
public interface IFileRecordFeignClient {

    /**
     * Only curPath is required. A null userId or description is left out of the query string.
     */
    @PostMapping("/file/directory")
    Result<String> createDirectory(@RequestParam(name = "userId", required = false) String userId,
                                   @RequestParam(name = "curPath") String curPath,
                                   @RequestParam(name = "description", required = false) String description);

    /**
     * produces becomes the Accept header and consumes becomes the Content-Type. The file travels
     * as the multipart part named multipartFile, while the annotated request parameters stay in
     * the query string.
     */
    @PostMapping(value = "/file/upload",
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE,
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    Result<FileRecordDto> upload(@RequestParam(name = "userId", required = false) String userId,
                            @RequestParam(name = "curPath") String curPath,
                            @RequestPart(name = "multipartFile") MultipartFile multipartFile,
                            @RequestParam(name = "description", required = false) String description);

    /**
     * Sends only metadata, namely the fid, path, filename and filesize. Unlike upload, it carries
     * no file content.
     */
    @PostMapping("/file/save")
    Result<FileRecordDto> save(@RequestParam(name = "userId", required = false) String userId,
                            @RequestParam(name = "fid") String fid,
                            @RequestParam(name = "curPath") String curPath,
                            @RequestParam(name = "filename") String filename,
                            @RequestParam(name = "filesize") Long filesize,
                            @RequestParam(name = "description", required = false) String description);

    /**
     * The record is identified by id, while curPath and filename are both required on every
     * update.
     */
    @PostMapping("/file/update")
    Result<Object> update(@RequestParam(name = "id") String id,
                          @RequestParam(name = "userId", required = false) String userId,
                          @RequestParam(name = "curPath") String curPath,
                          @RequestParam(name = "filename") String filename,
                          @RequestParam(name = "description", required = false) String description);

    /**
     * The id list is sent as a JSON request body on a DELETE request rather than as query
     * parameters.
     */
    @DeleteMapping("/file/logicaldelete")
    Result<Object> logicalDelete(@RequestBody List<String> ids);

    @DeleteMapping("/file/physicaldelete")
    Result<String> physicalDelete(@RequestBody List<String> ids);

    @GetMapping("/file/detail")
    Result<FileRecordDto> detail(@RequestParam(name = "id") String id);

    /**
     * Takes a list of ids in a POST body, whereas detail takes a single id as a query parameter.
     */
    @PostMapping("/file/details")
    Result<List<FileRecordDto>> details(@RequestBody List<String> ids);

    @GetMapping("/file/list")
    Result<List<FileRecordDto>> list(@RequestParam(name = "userId", required = false) String userId,
                                     @RequestParam(name = "superPath", required = false) String superPath,
                                     @RequestParam(name = "fileName", required = false) String fileName,
                                     @RequestParam(name = "suffix", required = false) String suffix);

    /**
     * page and size are primitive ints, so they are always sent even though they are marked as not
     * required.
     */
    @GetMapping("/file/page")
    Result<PageDto<FileRecordDto>> page(@RequestParam(name = "userId", required = false) String userId,
                             @RequestParam(name = "curPath", required = false) String curPath,
                             @RequestParam(name = "fileName", required = false) String fileName,
                             @RequestParam(name = "suffix", required = false) String suffix,
                             @RequestParam(name = "page", required = false) int page,
                             @RequestParam(name = "size", required = false) int size,
                             @RequestParam(name = "sort", required = false) String sort);

    @PostMapping("/file/pack")
    Result<FileRecordDto> pack(@RequestBody PackReq packReq);

    /**
     * The list is expanded into repeated fileIds query parameters, so a long list makes the URL
     * longer.
     */
    @GetMapping("/file/getInputStream")
    Result<List<FileDetailDto>> getInputStream(@RequestParam("fileIds") List<String> fileIds);
}

/*
 * Supplies substitute answers for every operation of the file-record Feign client. Each of the
 * twelve methods ignores its arguments and returns the same callbackResult field inherited from
 * AbstractClientCallback. Callers therefore receive a Result object rather than an exception
 * whenever the client falls back.
 */
package com.valdanix.dfs.ui;

import com.valdanix.dfs.api.FileDetailDto;
import com.valdanix.dfs.api.FileRecordDto;
import com.valdanix.dfs.api.PackReq;
import com.valdanix.dfs.api.PageDto;
import com.valdanix.dto.Result;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class FileRecordFallCallback extends AbstractClientCallback implements IFileRecordFeignClient {

    @Override
    public Result<String> createDirectory(String userId, String curPath, String description) {
        return callbackResult;
    }

    @Override
    public Result<FileRecordDto> upload(String userId, String curPath, MultipartFile multipartFile, String description) {
        return callbackResult;
    }

    @Override
    public Result<FileRecordDto> save(String userId, String fid, String curPath, String filename, Long filesize, String description) {
        return callbackResult;
    }

    @Override
    public Result<Object> update(String id, String userId, String curPath, String filename, String description) {
        return callbackResult;
    }

    @Override
    public Result<Object> logicalDelete(List<String> ids) {
        return callbackResult;
    }

    @Override
    public Result<String> physicalDelete(List<String> ids) {
        return callbackResult;
    }

    @Override
    public Result<FileRecordDto> detail(String id) {
        return callbackResult;
    }

    @Override
    public Result<List<FileRecordDto>> list(String userId, String superPath, String fileName, String suffix) {
        return callbackResult;
    }

    @Override
    public Result<PageDto<FileRecordDto>> page(String userId, String curPath, String fileName, String suffix, int page, int size, String sort) {
        return callbackResult;
    }

    @Override
    public Result<FileRecordDto> pack(PackReq packReq) {
        return callbackResult;
    }

    @Override
    public Result<List<FileDetailDto>> getInputStream(List<String> fileIds) {
        return callbackResult;
    }

    @Override
    public Result<List<FileRecordDto>> details(List<String> ids) {
        return callbackResult;
    }
}

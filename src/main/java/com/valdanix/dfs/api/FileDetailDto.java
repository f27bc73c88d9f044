package com.valdanix.dfs.api;

import lombok.Data;

/**
 * 文件内容
 */
@Data
public class FileDetailDto {

    private String id;

    private String fileName;

    /** 文件内容，JSON 中为 base64 */
    private byte[] content;
}

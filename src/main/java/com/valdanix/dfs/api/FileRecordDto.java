/*
 * JSON view of a FileRecord with the same field names, so same-name property copying fills it;
 * time and seaWeedfsMasterUrl have no entity counterpart and must be set separately.
 */
package com.valdanix.dfs.api;

import java.util.Date;

import lombok.Data;

/**
 * 文件记录
 */
@Data
public class FileRecordDto {

    private String id;

    private String userId;

    /** 文件在对象存储中的id */
    private String fid;

    private String superPath;

    private String curPath;

    private String fileName;

    private String suffix;

    private Long fileSize;

    private RecordType type;

    private String description;

    private Boolean deleted;

    private Date createTime;

    /** 格式化后的创建时间 */
    private String time;

    /** 文件访问地址前缀 */
    private String seaWeedfsMasterUrl;
}

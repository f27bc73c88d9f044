package com.valdanix.dfs.api;

import java.util.List;

import lombok.Data;

/**
 * 文件打包请求
 */
@Data
public class PackReq {

    /** 要打包的文件id */
    private List<String> ids;

    /** 打包格式，1：zip */
    private int packType;

    /** 打包后的文件名 */
    private String name;

    /** 打包用户id */
    private String userId;

    /** 打包后文件存放的路径 */
    private String curPath;
}

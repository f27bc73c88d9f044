/*
 * One page of converted records with totals; ConvertUtil.copyPage fills everything except
 * seaWeedfsMasterUrl.
 */
package com.valdanix.dfs.api;

import java.util.List;

import lombok.Data;

/**
 * 分页查询结果
 */
@Data
public class PageDto<T> {

    private List<T> content;

    private long totalElements;

    private int totalPages;

    /** 文件访问地址前缀 */
    private String seaWeedfsMasterUrl;
}

/*
 * Persisted by name in FileRecord.type, so constant names must stay stable.
 */
package com.valdanix.dfs.api;

/**
 * 文件记录类型：目录或文件
 */
public enum RecordType {
    DIRECTORY,
    FILE
}

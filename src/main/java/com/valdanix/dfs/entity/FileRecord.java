/*
 * JPA entity for table file_record; each row is a directory or a file, told apart by type. The
 * tests read curPath as the full path and superPath as the parent path used by listing. id is a
 * uuid2 string generated on first persist, createTime is filled by the auditing listener, and
 * deleted starts false so logical deletion can set it.
 */
package com.valdanix.dfs.entity;

import com.valdanix.dfs.api.RecordType;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import org.hibernate.annotations.GenericGenerator;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * 文件记录：目录或文件，文件内容存放在对象存储中，fid 为其对象名
 */
@Data
@Entity
@Table(name = "file_record")
@EntityListeners(AuditingEntityListener.class)
public class FileRecord {

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;

    private String userId;

    private String fid;

    private String superPath;

    private String curPath;

    private String fileName;

    private String suffix;

    private Long fileSize;

    /**
     * Persisted as the enum name, DIRECTORY or FILE, so renaming a constant orphans existing rows.
     */
    @Enumerated(EnumType.STRING)
    private RecordType type;

    private String description;

    private Boolean deleted = false;

    @CreatedDate
    private Date createTime;
}

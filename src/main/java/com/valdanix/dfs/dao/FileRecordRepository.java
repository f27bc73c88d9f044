/*
 * Spring Data JPA repository for FileRecord, keyed by its string id; the derived finders look up a
 * record by curPath alone or by curPath with fileName, and the @Query methods take whole path or
 * id collections. ldeleteByIds and pdeleteByIds are bulk JPQL statements that join a running
 * transaction or open their own, and they bypass the persistence context, so entities loaded
 * earlier can hold stale values afterwards.
 */
package com.valdanix.dfs.dao;

import com.valdanix.dfs.entity.FileRecord;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface FileRecordRepository extends JpaRepository<FileRecord, String>, JpaSpecificationExecutor<FileRecord> {

    /**
     * Returns a single record, so two rows sharing a curPath make this call fail instead of
     * choosing one.
     */
    FileRecord findByCurPath(String curPath);

    /**
     * 路径在 curPaths 中的记录
     */
    @Query("select r from FileRecord r where r.curPath in ?1")
    List<FileRecord> findByCurPath(List<String> curPaths);

    FileRecord findByCurPathAndFileName(String curPath, String fileName);

    /**
     * 逻辑删除：只标记为已删除
     */
    @Transactional
    @Modifying
    @Query("update FileRecord r set r.deleted = true where r.id in ?1")
    void ldeleteByIds(Collection<String> ids);

    /**
     * 物理删除：删除记录
     */
    @Transactional
    @Modifying
    @Query("delete from FileRecord r where r.id in ?1")
    void pdeleteByIds(Collection<String> ids);
}

/*
 * Keeps a per-user virtual file tree in which every folder and file is a FileRecord row: curPath
 * holds its slash-separated path and superPath its parent, while file bytes sit in object storage
 * under an fid. Each write first normalises the path with format, then uses supplement to find the
 * ancestor folders that have no row yet, builds those rows with superpath as their parent links,
 * and saves them with the file row in one saveAll. Deletes turn a folder id into its whole subtree
 * by matching curPath prefixes. Reads copy rows into DTOs and attach proxy, the URL base that init
 * resolves once and that upload logs in front of the fid.
 */
package com.valdanix.dfs.service;

import cn.hutool.http.ContentType;

import com.valdanix.dfs.api.FileDetailDto;
import com.valdanix.dfs.api.FileRecordDto;
import com.valdanix.dfs.api.PackReq;
import com.valdanix.dfs.api.PageDto;
import com.valdanix.dfs.api.RecordType;
import com.valdanix.dfs.dao.FileRecordRepository;
import com.valdanix.dfs.entity.FileRecord;
import com.valdanix.dfs.util.ConvertUtil;
import com.valdanix.dfs.util.OssHelper;
import com.valdanix.dto.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileRecordService {
    private static final Logger log = LoggerFactory.getLogger(FileRecordService.class);

    /**
     * The only path delimiter. Paths built here always start with it and, apart from the root
     * itself, never end with it.
     */
    private static final String SEPARATOR = "/";

    @Value("${oss.endPoint}")
    private String endPoint;

    @Value("${oss.bucket}")
    private String bucket;

    /**
     * Optional. When this is empty, init builds the value from bucket and endPoint, so those two
     * properties must always be set.
     */
    @Value("${oss.proxy:}")
    private String proxy;

    @Resource
    OssHelper ossHelper;

    @Resource
    private FileRecordRepository repository;

    @Resource
    private EntityManager entityManager;

    @PostConstruct
    public void init() {
        if (StringUtils.isEmpty(proxy)) {
            proxy = "http://" + bucket + "." + endPoint + "/";
        }
        if (!proxy.endsWith(SEPARATOR)) {
            proxy = proxy + SEPARATOR;
        }
    }

    /**
     * 根据指定的用户id与输入的路径，对路径进行拼接操作
     * 保证用户自主创建的文件夹的唯一性（在当前用户的空间中）
     *
     * @param userId  用户id
     * @param curPath 指定的路径
     * @return
     */
    private String format(String userId, String curPath) {

        // A null or empty path means the user's root. Because of the prefixing below, it ends up
        // as "/u1" for user "u1".
        if (StringUtils.isEmpty(curPath)) {
            curPath = SEPARATOR;
        }
        if (StringUtils.isBlank(userId)) {
            userId = "";
        }

        // 去掉空格
        curPath = curPath.replace(" ", "");

        // 补全开头的/
        if (!curPath.startsWith(SEPARATOR)) {
            curPath = SEPARATOR + curPath;
        }

        // 去空格
        userId = userId.trim();
        String prefix = SEPARATOR + userId;
        // Prepends "/userId" unless the path already sits inside that user's folder. The trailing
        // separator on both sides keeps "/u10/x" from counting as inside "/u1". Example: user "u1"
        // with "docs/a " gives "docs/a", then "/docs/a", then "/u1/docs/a", while "/u1/docs/" is
        // left alone here. With a blank userId the prefix is just "/", so every path passes
        // unchanged.
        if (!(curPath + SEPARATOR).startsWith(StringUtils.appendIfMissing(prefix, SEPARATOR))) {
            if (curPath.startsWith(SEPARATOR)) {
                curPath = prefix + curPath;
            } else {
                curPath = prefix + SEPARATOR + curPath;
            }
        }

        // Strips one trailing slash, so "/u1/docs/" becomes "/u1/docs" and "/u1/" becomes "/u1". A
        // bare "/" is kept, because it is the root.
        int p = curPath.lastIndexOf(SEPARATOR);
        // 去掉右侧的/
        if (!SEPARATOR.equals(curPath) && p == (curPath.length() - 1)) {
            curPath = curPath.substring(0, p);
        }
        return curPath;
    }

    /**
     * 根据输入的文件路径获取他的上级路径，并作为superPath字段存入数据库
     *
     * @param curPath 输入的路径
     * @return superPath
     */
    private String superpath(String curPath) {

        if (StringUtils.isBlank(curPath)) {
            return null;
        }

        // The root has no parent. It is stored with a null superPath.
        if (SEPARATOR.equals(curPath)) {
            return null;
        }

        // 寻找到上级路径的最后一个 /
        int p = curPath.lastIndexOf(SEPARATOR);
        // A slash only at index 0 means a top-level entry, for example "/u1", whose parent is the
        // root "/". Otherwise "/u1/docs" cuts at index 3 and gives "/u1".
        if (p == 0) {
            return SEPARATOR;
        }

        // 获取 上级路径
        return curPath.substring(0, p);
    }

    /**
     * 获取 curPath 的各级路径中数据库里尚不存在的路径
     *
     * @param curPath
     * @return
     */
    private List<String> supplement(String userId, String curPath) {

        // 判断 curPath 是否为空，为空则将路径设置为 /
        if (StringUtils.isBlank(curPath)) {
            curPath = SEPARATOR;
        }

        // 按 / 切分 curPath
        String[] paths = curPath.split(SEPARATOR);

        // 由根目录 / 开始逐级拼接出各级路径
        List<String> fullpaths = new ArrayList<String>(paths.length + 1);
        // The root is always a candidate, so the first write into an empty table also creates a
        // "/" row.
        fullpaths.add(SEPARATOR);
        StringBuilder builder = new StringBuilder();
        // Builds every ancestor prefix, root first. "/u1/docs/a" gives ["/", "/u1", "/u1/docs",
        // "/u1/docs/a"]. The result keeps this order, so parents come before children when callers
        // save them.
        for (String path : paths) {
            if (StringUtils.isBlank(path)) {
                continue;
            }
            // 去空格
            path = path.replace(" ", "");
            builder.append(SEPARATOR);
            builder.append(path);
            fullpaths.add(builder.toString());
        }

        // A single query checks all the prefixes at once. Any prefix without a matching row is
        // returned as a folder that still has to be created.
        List<FileRecord> records = repository.findByCurPath(fullpaths);

        // 存活路径集合
        List<String> existsPaths = records
                .stream()
                .map(FileRecord::getCurPath)
                .collect(Collectors.toList());

        // 保证创建的文件不重复
        return fullpaths
                .stream()
                .filter(e -> !existsPaths.contains(e))
                .collect(Collectors.toList());
    }

    /**
     * 获取输入文件的后缀
     *
     * @param filename 文件名
     * @return
     */
    private String suffix(String filename) {
        if (StringUtils.isBlank(filename)) {
            return null;
        }

        // Takes the text after the last dot, in upper case: "a.tar.gz" gives "GZ" and ".bashrc"
        // gives "BASHRC". A name with no dot has a null suffix.
        int p = filename.lastIndexOf(".");
        if (p < 0) {
            return null;
        }
        return filename
                .substring(p + 1)
                .toUpperCase();
    }

    /**
     * 转义 like 中的通配符，转义符为 !
     *
     * @param path 路径
     * @return
     */
    private String escapeLike(String path) {
        // The escape character itself must be doubled first. If it were doubled later, the escapes
        // just added for % and _ would be doubled too. Example: "50%_a!" becomes "50!!%!!_a!!!!"
        // if "!" goes last, but "50!%!_a!!" in this order.
        return path.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    /**
     * 创建文件夹
     *
     * @param userId      用户id
     * @param curPath     路径
     * @param description 文件描述
     */
    public Result<String> createDirectory(String userId, String curPath, String description) {
        // 修正路径 curPath
        curPath = format(userId, curPath);
        // Only the exact normalised path counts as a duplicate. A file row at the same path would
        // also block the folder.
        FileRecord exist = repository.findByCurPath(curPath);
        if (null != exist) {
            return Result.newFaild("重复的目录");
        }
        // The target folder is in this list because it was just found absent, so it is saved along
        // with any missing ancestors. Every new row gets the caller's userId and description, the
        // root row included.
        List<String> paths = supplement(userId, curPath);

        List<FileRecord> entities = new ArrayList<>(paths.size());
        for (String path : paths) {
            FileRecord entity = new FileRecord();
            entity.setUserId(userId);
            entity.setSuperPath(superpath(path));
            entity.setCurPath(path);
            entity.setDescription(description);
            entity.setType(RecordType.DIRECTORY);
            entities.add(entity);
        }
        repository.saveAll(entities);
        return Result.newSuccess();
    }

    /**
     * 文件上传
     *
     * @param userId        用户id
     * @param curPath       路径
     * @param multipartFile 表单数据
     * @param description   文件描述
     */
    public Result<FileRecordDto> upload(String userId, String curPath, MultipartFile multipartFile, String description) {

        /*------------------------- 准备前置数据 --------------------------*/

        // 1. 获取上传的文件名
        String filename = multipartFile.getOriginalFilename();

        // 2. 修正路径,格式 -> /userId/curPath
        curPath = format(userId, curPath);

        // 3. 查询数据库中是否存在同名的文件，保证文件名在文件夹下的唯一性
        FileRecord record = repository.findByCurPathAndFileName(curPath + "/" + filename, filename);
        // Uniqueness is checked before anything is sent to storage, so a rejected name leaves no
        // stray object behind.
        if (null != record) {
            return Result.newFaild("重复的文件名");
        }

        // 4. 上传文件到对象存储，得到fid
        String fid = ossHelper.upload(multipartFile);

        /*------------------------- 真正的业务，保存前置数据到数据库 --------------------------*/

        // 存放文件夹信息
        List<String> paths = supplement(userId, curPath);

        List<FileRecord> entities = new ArrayList<>(paths.size());
        for (String path : paths) {
            FileRecord entity = new FileRecord();
            entity.setUserId(userId);
            entity.setSuperPath(superpath(path));
            entity.setCurPath(path);
            entity.setDescription(description);
            entity.setType(RecordType.DIRECTORY);
            entities.add(entity);
        }

        // 封装最终的文件数据
        FileRecord entity = new FileRecord();
        entity.setUserId(userId);
        entity.setFid(fid);
        // The file's parent is the normalised folder, and its own curPath adds "/filename". For
        // example, folder "/u1/docs" and "a.txt" give "/u1/docs/a.txt".
        entity.setSuperPath(curPath);
        entity.setCurPath(curPath + "/" + filename);
        entity.setFileName(multipartFile.getOriginalFilename());
        entity.setSuffix(suffix(multipartFile.getOriginalFilename()));
        entity.setFileSize(multipartFile.getSize());
        entity.setType(RecordType.FILE);
        entity.setDescription(description);
        entities.add(entity);
        repository.saveAll(entities);

        // The creation time is read right after saveAll and rendered in Asia/Shanghai local time
        // as "yyyy-MM-dd HH:mm:ss".
        FileRecordDto dto = ConvertUtil.copyProperties(entity, FileRecordDto.class);
        // format 格式化返回的时间结果
        Instant instant = dto.getCreateTime().toInstant();
        ZoneId zoneId = ZoneId.of("Asia/Shanghai");
        dto.setTime(instant
                .atZone(zoneId)
                .toLocalDateTime()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        dto.setSeaWeedfsMasterUrl(proxy);
        log.info("文件路径:" + dto.getSeaWeedfsMasterUrl() + fid);
        return Result.newSuccess(dto);
    }

    /**
     * 保存到指定的路径
     *
     * @param fid         文件id
     * @param userId      用户id
     * @param curPath     路径
     * @param filename    文件名
     * @param filesize    文件大小
     * @param description 描述
     */
    public Result<FileRecordDto> save(String userId,
                                      String fid, String curPath,
                                      String filename, Long filesize,
                                      String description) {

        // 1.1 格式化path，如：/apple
        curPath = format(userId, curPath);

        // Registers an object that is already in storage. The caller supplies the fid and size, so
        // nothing is uploaded here and no time text is formatted, unlike upload.
        FileRecord record = repository.findByCurPathAndFileName(curPath + "/" + filename, filename);
        if (null != record) {
            return Result.newFaild("重复的文件名");
        }
        List<String> paths = supplement(userId, curPath);

        // 1.2 将前端路径字段存到实体entities(切分后可能有多个地址)中
        List<FileRecord> entities = new ArrayList<>(paths.size());
        for (String path : paths) {
            FileRecord entity = new FileRecord();
            entity.setUserId(userId);
            entity.setSuperPath(superpath(path));
            entity.setCurPath(path);
            entity.setDescription(description);
            entity.setType(RecordType.DIRECTORY);
            entities.add(entity);
        }
        // 转存对象-》实体
        // 2.1 封装最终的数据
        FileRecord entity = new FileRecord();
        entity.setUserId(userId);
        entity.setFid(fid);
        entity.setSuperPath(curPath);
        entity.setCurPath(curPath + "/" + filename);
        entity.setFileName(filename);
        entity.setSuffix(suffix(filename));
        entity.setFileSize(filesize);
        entity.setType(RecordType.FILE);
        entity.setDescription(description);
        entities.add(entity);
        // 2.2 保存到数据库
        repository.saveAll(entities);

        FileRecordDto dto = ConvertUtil.copyProperties(entity, FileRecordDto.class);
        dto.setSeaWeedfsMasterUrl(proxy);
        return Result.newSuccess(dto);
    }

    /**
     * 修改文件
     *
     * @param id          id
     * @param userId      用户id
     * @param curPath     路径
     * @param filename    文件名
     * @param description 文件描述
     */
    public Result<Object> update(String id, String userId, String curPath, String filename, String description) {

        // 处理/
        curPath = format(userId, curPath);
        // Optional<FileRecord> Jdk 8新特征，防止空指针出现的
        FileRecord record = repository.findById(id).orElse(null);
        // An unknown id fails before any folder rows are built or saved.
        if (null == record) {
            return Result.newFaild("无效的id");
        }
        // 准备好需要存储到数据库中的路径
        List<String> paths = supplement(userId, curPath);

        List<FileRecord> entities = new ArrayList<>(paths.size());
        for (String path : paths) {
            FileRecord entity = new FileRecord();
            entity.setUserId(userId);
            entity.setSuperPath(superpath(path));
            entity.setCurPath(path);
            entity.setDescription(description);
            entity.setType(RecordType.DIRECTORY);
            entities.add(entity);
        }
        // Moves or renames the existing row in place. Its id, type, fid and size are kept, and
        // only the path, name, suffix, owner and description are rewritten. Missing folders along
        // the new path are saved in the same saveAll call.
        record.setUserId(userId);
        record.setSuperPath(curPath);
        record.setCurPath(curPath + "/" + filename);
        record.setFileName(filename);
        record.setSuffix(suffix(filename));
        record.setDescription(description);
        entities.add(record);
        // 将要持久层的实体保存到数据库中
        repository.saveAll(entities);

        return Result.newSuccess();
    }

    /**
     * 递归删除文件
     *
     * @param ids id
     */
    public Result<Object> logicalDelete(List<String> ids) {

        if (ids.isEmpty()) {
            return Result.newFaild("无效的id");
        }

        // Ids that match no row are silently left out here. If none match, an empty set is passed
        // on for deletion.
        List<FileRecord> records = repository.findAllById(ids);
        // 是JPA中方便我们自定义拼接SQL的API，不过多数时候我们可以直接使用接口
        // 更新也可以用
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        // One criteria query is shared by all folders, and query.where replaces the previous
        // condition on each pass rather than adding to it.
        CriteriaQuery<FileRecord> query = cb.createQuery(FileRecord.class);
        Root<FileRecord> root = query.from(FileRecord.class);

        Set<String> recordIds = new HashSet<>();
        for (FileRecord record : records) {
            // A file contributes only its own id. A folder also pulls in every row beneath it.
            if (RecordType.FILE.equals(record.getType())) {
                recordIds.add(record.getId());
            } else {

                // 目录本身及其下级路径，不匹配同前缀的兄弟目录
                String prefix = record.getCurPath().endsWith(SEPARATOR) ? record.getCurPath() : record.getCurPath() + SEPARATOR;
                Predicate conditions = cb.conjunction();
                conditions = cb.and(conditions, cb.or(cb.equal(root.get("curPath"), record.getCurPath()),
                        cb.like(root.get("curPath"), escapeLike(prefix) + "%", '!')));
                query.where(conditions);
                TypedQuery<FileRecord> typedQuery = entityManager.createQuery(query);
                List<FileRecord> datas = typedQuery.getResultList();
                for (FileRecord sub : datas) {
                    recordIds.add(sub.getId());
                }
            }
        }

        // recordIds记录了我们所有要删除的文件，批量删除
        repository.ldeleteByIds(recordIds);
        return Result.newSuccess("递归删除当前目录及其子目录的文件成功");
    }

    /**
     * 彻底递归删除
     *
     * @param ids id集合
     */
    public Result<String> physicalDelete(List<String> ids) {

        if (ids.isEmpty()) {
            return Result.newFaild("无效的id");
        }

        // 存放要删除的所有文件的信息
        List<FileRecord> records = repository.findAllById(ids);

        // 查询参数
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<FileRecord> query = cb.createQuery(FileRecord.class);
        Root<FileRecord> root = query.from(FileRecord.class);

        // recordIds:存要删除的FileRecord中的id集合
        // fids: 要删除的文件在对象存储中对应的id集合
        Set<String> recordIds = new HashSet<>();
        // A set, so several records sharing one fid cause a single storage delete.
        Set<String> fids = new HashSet<>();
        for (FileRecord record : records) {
            if (RecordType.FILE.equals(record.getType())) {
                recordIds.add(record.getId());
                fids.add(record.getFid());
            } else {

                // 目录本身及其下级路径，不匹配同前缀的兄弟目录
                String prefix = record.getCurPath().endsWith(SEPARATOR) ? record.getCurPath() : record.getCurPath() + SEPARATOR;
                Predicate conditions = cb.conjunction();
                conditions = cb.and(
                        conditions,
                        cb.or(
                                cb.equal(root.get("curPath"), record.getCurPath()),
                                cb.like(
                                        root.get("curPath"),
                                        escapeLike(prefix) + "%",
                                        '!'
                                )
                        )
                );
                query.where(conditions);
                TypedQuery<FileRecord> typedQuery = entityManager.createQuery(query);

                // 保证能查到所有下级目录
                List<FileRecord> datas = typedQuery.getResultList();
                for (FileRecord sub : datas) {
                    // Folder rows carry no object, so only file rows add an fid. Every row in the
                    // subtree, folder or file, adds its id.
                    if (RecordType.FILE.equals(sub.getType())) {
                        recordIds.add(sub.getId());
                        fids.add(sub.getFid());
                    } else {
                        recordIds.add(sub.getId());
                    }
                }
            }
        }

        // 真正删除对象存储中的文件
        for (String fid : fids) {
            ossHelper.del(fid);
        }

        // 真正删除数据库中的数据
        repository.pdeleteByIds(recordIds);

        return Result.newSuccess("递归删除当前目录及其子目录的文件成功");
    }

    /**
     * 文件详情
     *
     * @param id id
     */
    public Result<FileRecordDto> detail(String id) {

        FileRecord record = repository.findById(id).orElse(null);

        if (null == record) {
            return Result.newFaild("无效的id");
        }

        // proxy is attached so the caller can join it with the fid to reach the object.
        FileRecordDto dto = ConvertUtil.copyProperties(record, FileRecordDto.class);
        dto.setSeaWeedfsMasterUrl(proxy);
        return Result.newSuccess(dto);
    }

    /**
     * 文件批量查询
     *
     * @param ids id集合
     */
    public Result<List<FileRecordDto>> details(List<String> ids) {

        if (ids.isEmpty()) {
            return Result.newFaild("无效的id");
        }

        // Ids with no matching row are left out without an error, so the list can be shorter than
        // ids.
        List<FileRecord> records = repository.findAllById(ids);
        List<FileRecordDto> dtos = new ArrayList<>(records.size());
        for (FileRecord fileRecord : records) {
            FileRecordDto dto = ConvertUtil.copyProperties(fileRecord, FileRecordDto.class);
            dto.setSeaWeedfsMasterUrl(proxy);
            dtos.add(dto);
        }
        return Result.newSuccess(dtos);
    }

    /**
     * 批量获取文件内容
     *
     * @param ids id集合
     */
    public Result<List<FileDetailDto>> getInputStream(List<String> ids) {

        if (ids.isEmpty()) {
            return Result.newFaild("无效的id");
        }

        List<FileRecord> records = repository.findAllById(ids);
        List<FileDetailDto> dtos = new ArrayList<>(records.size());
        for (FileRecord fileRecord : records) {
            FileDetailDto dto = ConvertUtil.copyProperties(fileRecord, FileDetailDto.class);
            // Each file is read fully into memory. The try-with-resources closes every stream even
            // on failure.
            try (InputStream in = ossHelper.getObject(fileRecord.getFid()).getObjectContent()) {
                dto.setContent(StreamUtils.copyToByteArray(in));
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                // One failed read abandons the whole batch, and contents already read are
                // discarded.
                return Result.newFaild("读取文件失败");
            }
            dtos.add(dto);
        }
        return Result.newSuccess(dtos);
    }

    /**
     * 文件列表
     *
     * @param userId    用户id
     * @param superPath 文件父目录
     * @param fileName  文件名
     * @param suffix    后缀名
     */
    public Result<List<FileRecordDto>> list(String userId, String superPath, String fileName, String suffix) {

        // 修正路径
        superPath = format(userId, superPath);
        // 是JPA中方便我们自定义拼接SQL的API，不过多数时候我们可以直接使用接口
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<FileRecord> query = cb.createQuery(FileRecord.class);
        Root<FileRecord> root = query.from(FileRecord.class);

        // 拼接where条件
        Predicate conditions = cb.conjunction();
        if (StringUtils.isNotBlank(userId)) {
            conditions = cb.and(conditions, cb.equal(root.get("userId"), userId));
        }
        if (StringUtils.isNotBlank(superPath)) {
            conditions = cb.and(conditions, cb.equal(root.get("superPath"), superPath));
        }
        if (StringUtils.isNotBlank(fileName)) {
            // fileName and suffix are matched as substrings as given: they are not escaped, so "%"
            // or "_" in them act as wildcards.
            conditions = cb.and(conditions, cb.like(root.get("fileName"), "%" + fileName + "%"));
        }
        if (StringUtils.isNotBlank(suffix)) {
            conditions = cb.and(conditions, cb.like(root.get("suffix"), "%" + suffix + "%"));
        }
        // 排除已删除
        conditions = cb.and(conditions, cb.equal(root.get("deleted"), false));
        // Newest first, by creation time.
        query.where(conditions).orderBy(cb.desc(root.get("createTime")));
        TypedQuery<FileRecord> typedQuery = entityManager.createQuery(query);
        List<FileRecord> datas = typedQuery.getResultList();
        List<FileRecordDto> dtos = new ArrayList<>(datas.size());
        for (FileRecord entity : datas) {
            FileRecordDto dto = ConvertUtil.copyProperties(entity, FileRecordDto.class);
            dto.setSeaWeedfsMasterUrl(proxy);
            dtos.add(dto);
        }
        return Result.newSuccess(dtos);
    }

    /**
     * 文件分页查询
     *
     * @param userId   用户id
     * @param curPath  路径
     * @param fileName 文件名
     * @param suffix   后缀名
     * @param pageable
     */
    public Result<PageDto<FileRecordDto>> page(String userId, String curPath, String fileName, String suffix, Pageable pageable) {

        // 构造一个 Specification,Repository中只支持基本的查询，因此这里需要Specification提供的查询条件拼接
        Specification<FileRecord> spec = new Specification<FileRecord>() {

            @Override
            public Predicate toPredicate(Root<FileRecord> root, CriteriaQuery<?> query, CriteriaBuilder cb) {

                Predicate conditions = cb.conjunction();
                if (StringUtils.isNotBlank(userId)) {
                    conditions = cb.and(conditions, cb.equal(root.get("userId"), userId));
                }
                if (StringUtils.isNotBlank(curPath)) {
                    // Unlike list, curPath is used raw, without format, as a substring match
                    // anywhere in the stored path. So "docs" finds files under any folder whose
                    // path contains it, across users unless userId is also given.
                    conditions = cb.and(conditions, cb.like(root.get("curPath"), "%" + curPath + "%"));
                }
                if (StringUtils.isNotBlank(fileName)) {
                    conditions = cb.and(conditions, cb.like(root.get("fileName"), "%" + fileName + "%"));
                }
                if (StringUtils.isNotBlank(suffix)) {
                    conditions = cb.and(conditions, cb.like(root.get("suffix"), "%" + suffix + "%"));
                }
                // 排出目录，只看文件
                conditions = cb.and(conditions, cb.equal(root.get("type"), RecordType.FILE));
                // 排除已删除
                conditions = cb.and(conditions, cb.equal(root.get("deleted"), false));
                // The ordering is set on the query itself, and only the restriction is handed back
                // to the repository, which applies pageable's offset and size.
                return query.where(conditions).orderBy(cb.desc(root.get("createTime"))).getRestriction();
            }
        };
        // proxy is set once on the page object, not on each DTO.
        Page<FileRecord> page = repository.findAll(spec, pageable);
        PageDto<FileRecordDto> pageDto = ConvertUtil.copyPage(page, FileRecordDto.class);
        pageDto.setSeaWeedfsMasterUrl(proxy);
        return Result.newSuccess(pageDto);
    }

    /**
     * 文件打包
     *
     * @param packReq
     */
    public Result<FileRecordDto> pack(PackReq packReq) {
        if (packReq.getIds() == null || packReq.getIds().isEmpty()) {
            return Result.newFaild("id不能为空");
        }

        List<FileRecord> records = repository.findAllById(packReq.getIds());
        if (records == null || records.isEmpty()) {
            return Result.newFaild("文件id无效");
        }

        // Type 1 is the only one accepted. The checks above run first, so an empty or unknown id
        // list is reported before the type.
        if (packReq.getPackType() != 1) {
            return Result.newFaild("暂时只支持zip格式打包");
        }

        ZipOutputStream zipOutputStream = null;
        try {
            // The whole archive is built in memory before it is uploaded.
            ByteArrayOutputStream zos = new ByteArrayOutputStream();
            zipOutputStream = new ZipOutputStream(zos);
            // 处理重名
            Set<String> names = new HashSet<>();
            for (FileRecord file : records) {
                //输入流
                try (InputStream fileInputStream = ossHelper.getObject(file.getFid()).getObjectContent()) {
                    // 处理重名
                    String fn = file.getFileName();
                    int i = 1;
                    // Splits at the last dot only, so the number goes before the extension. Three
                    // "a.txt" become "a.txt", "a-1.txt" and "a-2.txt". "a.tar.gz" becomes
                    // "a.tar-1.gz", "readme" becomes "readme-1", and ".env" becomes "-1.env". The
                    // counter restarts at 1 for each file and keeps rising past names already
                    // taken.
                    String[] fns = fn.split("\\.(?=[^.]*$)");
                    while (names.contains(fn)) {
                        fn = fns.length > 1 ? fns[0] + "-" + i + "." + fns[1] : fns[0] + "-" + i;
                        i++;
                    }
                    names.add(fn);
                    // 放入缓冲区
                    ZipEntry entry = new ZipEntry(fn);
                    //输出流
                    zipOutputStream.putNextEntry(entry);
                    // Copies the object into the current entry in 1024-byte chunks until the
                    // stream ends.
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = fileInputStream.read(bytes)) != -1) {
                        zipOutputStream.write(bytes, 0, len);
                    }
                    zipOutputStream.closeEntry();
                }
            }
            // finish writes the zip's central directory into the buffer. Without it, toByteArray
            // would return an archive that cannot be opened.
            zipOutputStream.finish();
            MultipartFile file = new MockMultipartFile("multipartFile", packReq.getName(), ContentType.MULTIPART.toString(), zos.toByteArray());
            // The archive goes through the normal upload path: packReq's name becomes the file
            // name, the folder comes from packReq's path, and the description is empty. A name
            // clash is returned as upload's own failure.
            return upload(packReq.getUserId(), packReq.getCurPath(), file, "");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            e.printStackTrace();
            return Result.newFaild("打包失败");
        } finally {
            // This also runs after a successful return, closing the stream that finish has already
            // completed. For the in-memory buffer this only releases the deflater.
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.flush();
                    zipOutputStream.close();
                } catch (IOException e) {
                    log.error("关闭流异常");
                    e.printStackTrace();
                }
            }
        }
    }
}

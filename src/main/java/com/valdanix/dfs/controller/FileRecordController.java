/*
 * Serves the /file HTTP endpoints for directory and file records: most handlers pass their
 * parameters straight to FileRecordService and return its Result, while needUpload, uploadToOss
 * and download work on stored objects by fid through OssHelper. uploadToDev writes through a
 * separate OSS client that init builds once the bean is created, so that endpoint depends on init
 * having run. copyTo chains the others across two servers: it lists local records, asks the remote
 * /file/needUpload about each one, posts the bytes to the remote /file/uploadToOss, and tallies
 * the outcomes.
 */
package com.valdanix.dfs.controller;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.valdanix.dfs.api.FileDetailDto;
import com.valdanix.dfs.api.FileRecordDto;
import com.valdanix.dfs.api.PackReq;
import com.valdanix.dfs.api.PageDto;
import com.valdanix.dfs.service.FileRecordService;
import com.valdanix.dfs.util.OssHelper;
import com.valdanix.dto.Result;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传记录
 */
@RestController
@RequestMapping("/file")
@Api(tags = "附件上传相关")
public class FileRecordController {
    private static final Logger log= LoggerFactory.getLogger(FileRecordController.class);

    @Resource
    private FileRecordService service;
    @Resource
    private OssHelper ossHelper;

    /**
     * Falls back to the default in the annotation when oss.devEndPoint is not set; the tests point
     * it at the local OSS stub.
     */
    @Value("${oss.devEndPoint:http://oss-cn-hangzhou.aliyuncs.com}")
    private String devEndPoint;

    private OSS devClient;
    /**
     * Runs once after injection, so devEndPoint is already resolved when the client is built.
     */
    @PostConstruct
    public void init(){
        // 创建ClientConfiguration实例，按照您的需要修改默认参数。
        ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
        // 关闭CNAME。
        conf.setSupportCname(false);
        devClient = new OSSClientBuilder().build(devEndPoint, "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", conf);

    }

    /**
     * The tests show that creating the same curPath a second time answers rc 1.
     */
    @PostMapping("/directory")
    @ApiOperation("创建空目录")
    public Result<String> createDirectory(
            @RequestParam(required = false) String userId,
            @RequestParam String curPath,
            @RequestParam(required = false) String description) {
        return service.createDirectory(userId, curPath, description);
    }

    /**
     * 文件上传， 会生成文件记录信息和上传文件。
     * @param multipartFile 文件实体
     * @param curPath 文件存放路径
     * @param description 文件描述
     * @return
     */
    @PostMapping("/upload")
    @ApiOperation("文件上传")
    public Result<FileRecordDto> upload(@RequestParam(required = false) String userId,
                                          @RequestParam String curPath,
                                          @RequestParam MultipartFile multipartFile,
                                          @RequestParam(required = false) String description) {
        // The service both stores the bytes and writes the record; the tests show that a second
        // upload of the same name into the same path answers with a null ret.
        return service.upload(userId, curPath, multipartFile, description);
    }

    /**
     * Stores the raw file in the fixed dev bucket under a random key and returns only that key; no
     * FileRecord is written, so the file never appears in list or page.
     */
    @PostMapping("/uploadToDev")
    @ApiOperation("上传文件到dev OSS")
    public Result<String> uploadToDev(@RequestParam  MultipartFile file) {
        InputStream inputStream = null;
        try {
            ObjectMetadata meta = new ObjectMetadata();

            meta.setContentLength(file.getSize());
            meta.setContentType(file.getContentType());

            inputStream = file.getInputStream();
            String filename = file.getOriginalFilename();
            // The extension is taken after the last dot, so report.final.png gives
            // xiaoshan/dev/<uuid>.png, while a name with no dot keeps the bare UUID key.
            String key = "xiaoshan/dev/" + UUID.randomUUID().toString();
            if (!StringUtils.isEmpty(filename) && filename.contains(".")) {
                int p = filename.lastIndexOf(".");
                key = key + "." + filename.substring(p + 1);
            }
            PutObjectRequest putObjectRequest = new PutObjectRequest("hzhjy-dev", key, inputStream, meta);
            PutObjectResult result = devClient.putObject(putObjectRequest);
            // An empty ETag counts as a failed put; the exception thrown here is caught just below
            // and wrapped once more.
            if (StringUtils.isEmpty(result.getETag())) {
                log.error("文件上传失败");
                throw new RuntimeException("上传文件失败");
            }
            return Result.newSuccess(key);
        } catch (Exception e) {
            // Every failure, including an IOException from reading the part, leaves as a
            // RuntimeException, so the caller never gets a Result with rc 1 from this endpoint.
            log.error("文件上传失败", e);
            throw new RuntimeException(e);
        } finally {
            // The stream is opened inside the try and stays null if getInputStream failed, hence
            // the null check before closing.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException("关闭流失败");
                }
            }
        }

    }

    @PostMapping("/test")
    @ApiOperation("测试文件上传")
    public Result<FileRecordDto> test(@RequestParam("file") MultipartFile multipartFile) {
        // Uploads into curPath xiaoshan with no user or description; the tests expect the record
        // to come back as /xiaoshan/j3.txt.
        return service.upload(null, "xiaoshan", multipartFile, null);
    }

    @ApiOperation("/同步到指定路径")
    @GetMapping("/copyTo")
    public Result copyTo(@RequestParam(required = true) String dfsPath,@RequestHeader(name = "Authorization") String authorization, @RequestParam(required = false) Long maxSize) {
        // Source records are those under superPath /xiaoshan, with '.' passed as the name filter
        // and no user or suffix filter.
        Result<List<FileRecordDto>> result = service.list(null,"/xiaoshan",".",null);
        // maxSize is in megabytes, and null or non-positive values fall back to 120, so the
        // default limit is 120*1024*1024 = 125829120 bytes.
        if(maxSize==null || maxSize<=0) maxSize = 120l;//最大120M
        Long maxBytes = maxSize*1024*1024;//最大字节数

        List<FileRecordDto> list = result.getRet();
        if(list!=null && !list.isEmpty()){
            // Only records no larger than maxBytes are sent: with maxSize 1, a 1048576-byte file
            // is kept and a 1048577-byte file is dropped.
            list = list.stream().filter(f -> f.getFileSize()<=maxBytes).collect(Collectors.toList());
            // One-element arrays serve as mutable counters because the forEach lambda may only
            // capture effectively final locals.
            Integer success[] = new Integer[1];
            Integer fail[] = new Integer[1];
            Integer need[] = new Integer[1];
            Map<String,Integer> map = new HashMap<>();
            success[0] = 0;
            fail[0] = 0;
            need[0] = 0;
            list.forEach(x ->{
                // Records whose fid has no local object are skipped and not counted in need,
                // success or fail.
                if(ossHelper.doesExistsObject(x.getFid())){//文件存在
                    boolean needUpload = false;//不需要上传
                    String rs = HttpRequest.get(dfsPath+"/file/needUpload?fid="+x.getFid())
                            .header("Authorization", authorization)
                            .execute()
                            .body();
                    // The remote body is not parsed: needUpload is true whenever the text contains
                    // true, as in a Result with ret true, and a ret of false leaves it false.
                    needUpload = rs.contains("true");
                    if(needUpload){//需要上传
                        need[0]+=1;
                        String body = null;
                        try {
                            // The whole local object is read into memory by toByteArray and sent
                            // as form part file under the record's fileName, which is the part
                            // name uploadExists binds.
                            body = HttpRequest.post(dfsPath+"/file/uploadToOss?fid="+x.getFid())
                                    .header("Authorization",authorization)
                                    .form("file",toByteArray(ossHelper.getObject(x.getFid()).getObjectContent()),x.getFileName())
                                    .execute()
                                    .body();
                            log.info(x.getId()+"======="+body);
                            // Success means the remote Result carried rc equal to SUCCESS; any
                            // other rc counts as a failure.
                            if(JSON.parseObject(body,Result.class).getRc()==Result.SUCCESS){
                                success[0] += 1;
                            }else{
                                fail[0] += 1;
                            }
                        } catch (IOException e) {
                            fail[0] += 1;
                            e.printStackTrace();
                        }


                    }

                }
            });
            // need counts remote misses, and each of those ends as success or fail unless an
            // unchecked exception escapes the loop.
            map.put("need",need[0]);
            map.put("success",success[0]);
            map.put("fail",fail[0]);
            return Result.newSuccess(map);
        }
        // Reached only when the service list is null or empty; if size filtering removes every
        // record, the map of zeros above is still returned.
        return Result.newSuccess();
    }

    @PostMapping("/uploadToOss")
    @ApiOperation("上传文件到服务器")
    public Result uploadExists(@RequestParam String fid,@RequestParam(name = "file") MultipartFile multipartFile){
        // Writes the part under the fid the caller chose, which is how copyTo's remote side
        // receives files; the tests show needUpload turning false afterwards.
        return Result.newSuccess(ossHelper.upload(fid,multipartFile));
    }

    @GetMapping("/needUpload")
    @ApiOperation("是否需要上传")
    public Result<Boolean> needUpload(@RequestParam String fid){
        // Negates existence: true means no object exists here yet for that fid, which is the word
        // copyTo looks for in the remote body.
        return Result.newSuccess(!ossHelper.doesExistsObject(fid));
    }

    /**
     * 主要应用在已经将文件通过SeaWeedfs相关接口上传后，保存文件信息相关接口
     * @param userId
     * @param fid
     * @param curPath
     * @param filename
     * @param filesize
     * @param description
     * @return
     */
    @PostMapping("/save")
    @ApiOperation("文件直接通过SeaWeedfs相关接口上传后保存文件信息")
    public Result<FileRecordDto> save(@RequestParam(required = false) String userId,
                                          @RequestParam String fid,
                                          @RequestParam String curPath,
                                          @RequestParam String filename,
                                          @RequestParam Long filesize,
                                          @RequestParam(required = false) String description) {
        // Records a file whose bytes were stored elsewhere; only the fid and the declared size
        // pass through, no content.
        return service.save(userId,fid,curPath,filename,filesize,description);
    }



    /**
     * 更新附件信息
     * @param id 附件id
     * @param userId 修改用户id
     * @param curPath 当前目录
     * @param filename 文件名
     * @param description 文件描述
     * @return
     */
    @PostMapping("/update")
    @ApiOperation("更新文件记录信息")
    public Result<Object> update(@RequestParam String id,
                               @RequestParam(required = false) String userId,
                               @RequestParam String curPath,
                               @RequestParam String filename,
                               @RequestParam(required = false) String description) {
        // The tests show a move: curPath /j6/new with filename new.txt yields curPath
        // /j6/new/new.txt, and an unknown id answers rc 1.
        return service.update(id,userId,curPath,filename,description);
    }

    /**
     * 只更新相关逻辑状态
     * @param ids
     * @return
     */
    @DeleteMapping("/logicaldelete")
    @ApiOperation("逻辑删除，不实际删除记录和文件")
    public Result<Object> logicalDelete(@RequestBody List<String> ids) {
        // The tests show that flagged records disappear from list, and that an empty id list is
        // refused with rc 1.
        return service.logicalDelete(ids);
    }


    /**
     * 将对应数据数据和文件从存储中删除
     * @param ids
     * @return
     */
    @DeleteMapping("/physicaldelete")
    @ApiOperation("物理删除，实际删除记录和文件")
    public Result<String> physicalDelete(@RequestBody List<String> ids) {
        // The tests show that both the record and its stored object go away, and that deleting
        // directory /j8_ leaves /j8x/in/z.txt in place.
        return service.physicalDelete(ids);
    }

    /**
     * 根据id获取文件信息
     * @param id 文件id
     * @return
     */
    @GetMapping("/detail")
    @ApiOperation("获取文件详情")
    public Result<FileRecordDto> detail(@RequestParam String id) {
        return service.detail(id);
    }

    /**
     * 批量获取文件信息
     * @param ids 文件id列表
     * @return
     */
    @PostMapping("/details")
    @ApiOperation("批量获取文件详情")
    public Result<List<FileRecordDto>> details(@RequestBody List<String> ids) {
        return service.details(ids);
    }

    @GetMapping("/getInputStream")
    @ApiOperation("批量获取文件内容")
    public Result<List<FileDetailDto>> getInputStream(@RequestParam List<String> fileIds) {
        // File contents come back inline in the JSON, base64-encoded byte arrays, so every
        // requested file is held in memory at once.
        return service.getInputStream(fileIds);
    }

    /**
     * 列表查询上级目录下的子目录和文件，同时支持按名称和文件后缀模糊匹配查询
     * @param superPath 上级目录
     * @param fileName 文件名
     * @param suffix 附件后缀
     * @return
     */
    @GetMapping("/list")
    @ApiOperation("列表查询上级目录下的子目录和文件")
    public Result<List<FileRecordDto>> list(@RequestParam(required = false) String userId,
                                          @RequestParam(required = false) String superPath,
                                          @RequestParam(required = false) String fileName,
                                          @RequestParam(required = false) String suffix){
        // The tests show that suffix matching ignores case, so TXT finds .txt files, and that
        // results come newest first.
        return service.list(userId,superPath,fileName,suffix);
    }

    /**
     * 分页查询，模糊匹配当前目录，只查询文件
     * @param curPath 当前目录
     * @param fileName 文件名
     * @param suffix 附件后缀
     * @return
     */
    @GetMapping("/page")
    @ApiOperation("分页查询，模糊匹配当前目录，只查询文件")
    public Result<PageDto<FileRecordDto>> page(@RequestParam(required = false) String userId, @RequestParam(required = false) String curPath,
                                               @RequestParam(required = false) String fileName, @RequestParam(required = false) String suffix,
                                               Pageable pageable){
        // Spring Data web support binds Pageable from the page, size and sort query parameters;
        // the tests show that curPath /j12 matches files stored in /j12/d.
        return service.page(userId,curPath,fileName,suffix,pageable);
    }



    /**
     * Copies the stream in 4 KB chunks until read returns -1 and closes the input on every path,
     * including failure, so the caller must not reuse it.
     */
    private static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        try {
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
            }
        } finally {
            input.close();
        }
        return output.toByteArray();
    }

    @GetMapping(value = "download")
    @ApiOperation("下载")
    public void download(@RequestParam("fileId") String fileId, HttpServletResponse response) {
        Result<FileRecordDto> fs = service.detail(fileId);
        // A failed lookup becomes an exception carrying the service's err text, so no error Result
        // is written to the response.
        if (fs.getRc() == Result.FAILD) throw new RuntimeException(fs.getErr());
        // The stored name is URL-encoded into Content-Disposition below: d.txt stays d.txt, while
        // a space becomes '+'.
        FileRecordDto file = fs.getRet();
        //获取文件输入流
        try (InputStream fileInputStream = ossHelper.getObject(file.getFid()).getObjectContent()) {

            //获取servlet输出流
            ServletOutputStream servletOutputStream = response.getOutputStream();
            //这里应该设置成动态  ContentType
            response.setHeader("Content-Type", "application/octet-stream");
            //设置文件名
            response.setHeader("Content-Disposition",
                    "attachment;filename=" + URLEncoder.encode(file.getFileName(), "UTF-8"));
            response.setCharacterEncoding("UTF-8");

            //创建一个缓冲区
            byte[] bytes = new byte[1024];
            //判断是否有数据
            int len = 0;
            //循环取出数据
            while ((len = fileInputStream.read(bytes)) != -1) {
                //buff 写入到servletOutputStream
                servletOutputStream.write(bytes, 0, len);
            }
            // The servlet output stream is left open for the container; flushBuffer commits the
            // headers and any bytes still buffered.
            response.flushBuffer();
        } catch (FileNotFoundException e) {
            // Both IO failures are logged and rethrown unchecked; bytes already written may have
            // committed the response by then.
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }

    }

    @PostMapping("pack")
    @ApiOperation("文件打包")
    public Result<FileRecordDto> pack(@RequestBody PackReq packReq) {
       // The packing rules live in the service; the controller only forwards the request body.
       return  service.pack(packReq);
    }
}

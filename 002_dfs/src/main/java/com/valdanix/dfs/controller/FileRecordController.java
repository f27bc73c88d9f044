package com.valdanix.dfs.controller;

import com.valdanix.dfs.api.FileRecordDto;
import com.valdanix.dfs.api.PackReq;
import com.valdanix.dfs.api.PageDto;
import com.valdanix.dfs.service.FileRecordService;
import com.valdanix.dfs.util.HttpUtil;
import com.valdanix.dto.Result;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description 前端附件上传接口服务
 */
@RestController
@RequestMapping("/file")
@Api(tags = "附件上传相关")
public class FileRecordController {

    private static final Logger log = LoggerFactory.getLogger(FileRecordController.class);

    @Resource
    private FileRecordService service;

    // 分布式文件系统主机访问地址
    @Value("${dfs.SeaWeedfsMasterUrl}")
    private String SeaWeedfsMasterUrl;

    @PostMapping("/directory")
    @ApiOperation("创建空目录")
    public Result<String> createDirectory(@RequestParam(required = false) String userId,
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
    @PostMapping(value = "/upload")
    @ApiOperation("文件上传")
    public Result<FileRecordDto> upload(@RequestParam(required = false) String userId,
                                 @RequestParam String curPath,
                                 @RequestParam MultipartFile multipartFile,
                                 @RequestParam(required = false) String description) {
        return service.upload(userId, curPath, multipartFile, description);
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
    @PostMapping(value = "/save")
    @ApiOperation("文件直接通过SeaWeedfs相关接口上传后保存文件信息")
    public Result<FileRecordDto> save(@RequestParam(required = false) String userId,
                                 @RequestParam String fid,
                               @RequestParam String curPath,
                               @RequestParam String filename,
                               @RequestParam Long filesize,
                                 @RequestParam(required = false) String description) {
        return service.save(userId, fid, curPath, filename, filesize, description);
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
        return service.update(id, userId, curPath, filename, description);
    }

    /**
     * 只更新相关逻辑状态
     * @param ids
     * @return
     */
    @DeleteMapping("/logicaldelete")
    @ApiOperation("逻辑删除，不实际删除记录和文件")
    public Result<Object> logicalDelete(@RequestBody List<String> ids) {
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
                                            @RequestParam(required = false) String suffix) {
        return service.list(userId, superPath, fileName, suffix);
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
    public Result<PageDto<FileRecordDto>> page(@RequestParam(required = false) String userId,
                                                @RequestParam(required = false) String curPath,
                                                @RequestParam(required = false) String fileName,
                                                @RequestParam(required = false) String suffix,
                                                Pageable pageable) {
        return service.page(userId, curPath, fileName, suffix, pageable);
    }

    private static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        input.close();
        return output.toByteArray();
    }



    @GetMapping(value = "download")
    @ApiOperation("下载")
    public void download(@RequestParam("fileId") String fileId, HttpServletResponse response) {
        Result<FileRecordDto> fs = service.detail(fileId);
        if(fs.getRc() == 1){
            throw new RuntimeException(fs.getErr());
        }
        FileRecordDto file = fs.getRet();

        String filePath = file.getSeaWeedfsMasterUrl() + file.getFid();

        InputStream fileInputStream = null;
        try {
            fileInputStream = HttpUtil.getDownload(SeaWeedfsMasterUrl + file.getFid());
            ServletOutputStream servletOutputStream = response.getOutputStream();
            response.setHeader("Content-Type", "application/octet-stream");
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(file.getFileName(), "UTF-8"));
            response.setCharacterEncoding("UTF-8");
            // 设置缓冲区，提高下载速度
            byte[] bytes = new byte[1024];
            int len = 0;
            while ((len = fileInputStream.read(bytes)) != -1) {
                servletOutputStream.write(bytes, 0, len);
            }
            fileInputStream.close();
            response.flushBuffer();
        } catch (FileNotFoundException e) {
            log.error(e.getMessage(), e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            if (fileInputStream != null) {
                try {
                    // 关闭文件流
                    fileInputStream.close();
                } catch (IOException e) {
                    log.error("关闭流失败", e);
                }
            }
        }
    }
    @PostMapping(value = "pack")
    @ApiOperation("文件打包")
    public Result<FileRecordDto> pack(@RequestBody PackReq packReq) {
        return service.pack(packReq);
    }
}

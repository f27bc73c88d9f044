/*
 * Stores, checks, fetches and deletes objects in one configured bucket through an injected OSS
 * client. The two upload methods put an object and treat an empty ETag as failure. Both close the
 * input stream afterwards and rethrow any failure as an unchecked RuntimeException. upload derives
 * its metadata and, if needed, its key from a multipart file, while zzdUpload takes the caller's
 * name and stream as they are.
 */
package com.valdanix.dfs.util;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Component
public class OssHelper {

    private static final Logger log = LoggerFactory.getLogger(OssHelper.class);

    /**
     * Every call in this class targets this single bucket, read from the oss.bucket property.
     */
    @Value("${oss.bucket}")
    private String bucket;

    @Resource
    private OSS ossClient;

    public String upload(MultipartFile file) {
        // A null key makes the two-argument upload generate a random key.
        return upload(null, file);
    }

    public String upload(String key, MultipartFile file) {
        InputStream inputStream = null;
        try {
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentLength(file.getSize());
            meta.setContentType(file.getContentType());
            inputStream = file.getInputStream();

            String filename = file.getOriginalFilename();
            if (StringUtils.isEmpty(key)) {
                // 如果key为空
                key = UUID.randomUUID().toString();
                // The extension is whatever follows the last dot: "photo.jpg" gives "<uuid>.jpg".
                // With no dot, lastIndexOf returns -1 and substring(0) keeps the whole name, so
                // "report" gives "<uuid>.report".
                if (!StringUtils.isEmpty(filename)) {
                    int p = filename.lastIndexOf(".");
                    key += "." + filename.substring(p + 1);
                }
            }

            long t1 = System.currentTimeMillis();
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, key, inputStream, meta);
            PutObjectResult result = ossClient.putObject(putObjectRequest);
            // The failure thrown here is caught below and wrapped in another RuntimeException.
            if (StringUtils.isEmpty(result.getETag())) {
                log.error("文件上传失败");
                throw new RuntimeException("上传文件失败");
            }

            log.info("文件上传成功：" + filename + "====>时长：" + (System.currentTimeMillis() - t1));

            // The caller needs this key to later call getObject, doesExistsObject or del.
            return key;
        } catch (Exception e) {
            log.error("文件上传失败", e);
            throw new RuntimeException(e);
        } finally {
            // A close failure throws from finally, which replaces any exception already thrown by
            // the try block.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException("关闭流失败");
                }
            }
        }
    }

    public String zzdUpload(String fileName, InputStream inputStream) {
        try {
            // Unlike upload, no content length or content type is set.
            ObjectMetadata meta = new ObjectMetadata();

            long t1 = System.currentTimeMillis();
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, fileName, inputStream, meta);
            PutObjectResult result = ossClient.putObject(putObjectRequest);
            if (StringUtils.isEmpty(result.getETag())) {
                log.error("文件上传失败");
                throw new RuntimeException("上传文件失败");
            }

            log.info("文件上传成功：" + fileName + "====>时长：" + (System.currentTimeMillis() - t1));

            return fileName;
        } catch (Exception e) {
            log.error("文件上传失败", e);
            throw new RuntimeException(e);
        } finally {
            // This method closes the caller's stream, so the caller must not reuse it.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException("关闭流失败");
                }
            }
        }
    }

    public void del(String key) {
        ossClient.deleteObject(bucket, key);
    }

    public boolean doesExistsObject(String key) {
        return ossClient.doesObjectExist(bucket, key);
    }

    public OSSObject getObject(String key) {
        // The returned object is not closed here.
        return ossClient.getObject(bucket, key);
    }

}

package com.valdanix.dfs.util;

import com.aliyun.openservices.oss.OSSClient;
import com.aliyun.openservices.oss.model.ObjectMetadata;
import com.aliyun.openservices.oss.model.PutObjectResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Component
public class OssHelper {

	@Value("${oss.bucket}")
	private String bucket;

	@Resource
	private OSSClient ossClient;

	public String upload(MultipartFile file) {
		InputStream inputStream = null;
		try {
			// 创建上传Object的Metadata
			ObjectMetadata meta = new ObjectMetadata();

			meta.setContentLength(file.getSize());
			meta.setContentType(file.getContentType());
			new Date(System.currentTimeMillis() + 3600);
			// 上传Object.
			inputStream = file.getInputStream();
			
			// A fresh random key per call, so re-uploading a file stores a second object; the
			// returned key is what del needs.
			String key = UUID.randomUUID().toString();
			
			String filename = file.getOriginalFilename();
			if(!StringUtils.isEmpty(filename)) {
				int i = filename.lastIndexOf(".");// 获取最后一个.的位置
				if (i >= 0) {
					// Keeps only the text after the last dot: "a.tar.gz" gives "<uuid>.gz", "a."
					// gives "<uuid>.".
					key = key + "." + filename.substring(i + 1);
				}
			}

			PutObjectResult result = ossClient.putObject(bucket, key, inputStream, meta);

			// ETag为空视为上传失败
			if(StringUtils.isEmpty(result.getETag())) {
				throw new RuntimeException("上传文件失败");
			}
			return key;
		} catch (Exception e) {
			// Every failure, the empty-ETag one included, leaves wrapped in another
			// RuntimeException.
			throw new RuntimeException(e);
		} finally {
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

}

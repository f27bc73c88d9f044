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

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Component
@Slf4j
public class OssHelper {

	@Value("${oss.bucket}")
	private String bucket;
	
	@Resource
	private OSS ossClient;

	public String upload(MultipartFile file) {
		return upload(null, file);
	}

	public String upload(String key, MultipartFile file) {
		InputStream inputStream = null;
		try {
			ObjectMetadata meta = new ObjectMetadata();
			// The length comes from the multipart size, so the stream is sent with a declared
			// length.
			meta.setContentLength(file.getSize());
			meta.setContentType(file.getContentType());

			inputStream = file.getInputStream();

			String filename = file.getOriginalFilename();
			// Without a given key, use a random one carrying the original file's extension
			if (StringUtils.isEmpty(key)) {
				key = UUID.randomUUID().toString();
				if (!StringUtils.isEmpty(filename)) {
					// With no dot, p is -1 and the whole filename becomes the extension, so
					// "readme" gives "<uuid>.readme" while "photo.jpg" gives "<uuid>.jpg".
					int p = filename.lastIndexOf(".");
					key = key + "." + filename.substring(p + 1);
				}
			}
			// Times only the put call, not reading the metadata.
			long t1 = System.currentTimeMillis();
			PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, key, inputStream, meta);
			PutObjectResult result = ossClient.putObject(putObjectRequest);

			// This exception is caught just below and rethrown wrapped, so callers find it as the
			// cause.
			if (StringUtils.isEmpty(result.getETag())) {
				log.error("文件上传失败");
				throw new RuntimeException("上传文件失败");
			}
			log.info("文件上传成功：" + filename + "====>时长：" + (System.currentTimeMillis() - t1));

			// The caller needs this key, generated or given, to delete or fetch the object later.
			return key;

		} catch (Exception e) {
			log.error("文件上传失败", e);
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

	public boolean doesExistsObject(String key) {
		return ossClient.doesObjectExist(bucket, key);
	}

	public OSSObject getObject(String key) {
		return ossClient.getObject(bucket, key);
	}
}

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
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class OssHelper {
	private static final Logger log = LoggerFactory.getLogger(OssHelper.class);
	@Value("${oss.bucket}")
	private String bucket;
	@Resource
	private OSS ossClient;
	
	/**
	 * 上传文件
	 * @param file
	 * @return
	 */
	public String upload(MultipartFile file) {
		return upload(null, file);
	}
	
	/**
	 * 上传文件
	 * @param key
	 * @param file
	 * @return
	 */
	public String upload(String key, MultipartFile file) {
		InputStream inputStream = null;
		try {
			ObjectMetadata meta = new ObjectMetadata();
			meta.setContentLength(file.getSize());
			meta.setContentType(file.getContentType());
			inputStream = file.getInputStream();
			String filename = file.getOriginalFilename();
			// A caller-supplied key is used as given; only a null or empty key gets a random UUID
			// name.
			if(StringUtils.isEmpty(key)){
				key = UUID.randomUUID().toString();
				if(!StringUtils.isEmpty(filename)){
					int p = filename.lastIndexOf(".");
					// Without a dot, lastIndexOf gives -1 and the whole filename becomes the
					// extension, so "report" yields "uuid.report"; "a.tar.gz" yields "uuid.gz".
					key = key + "." + filename.substring(p + 1);
				}
			}
			long t1 = System.currentTimeMillis();
			PutObjectRequest request = new PutObjectRequest(bucket, key,
					inputStream, meta);
			PutObjectResult result = ossClient.putObject(request);
			if (StringUtils.isEmpty(result.getETag())) {
				log.error("文件上传失败");
				throw new RuntimeException("上传文件失败");
			}
			log.info("文件上传成功："+filename+"====>时长："+(System.currentTimeMillis()-t1));
			return key;
		} catch (Exception e) {
			log.error("文件上传失败", e);
			throw new RuntimeException(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Throwing here replaces the returned key or any pending exception.
					throw new RuntimeException("关闭流失败");
				}
			}
		}
	}
	
	/**
	 * 删除文件
	 * @param key
	 */
	public void del(String key){
		ossClient.deleteObject(bucket, key);
	}
	
	/**
	 * 文件是否存在
	 * @param key
	 * @return
	 */
	public boolean doesExistsObject(String key){
		return ossClient.doesObjectExist(bucket, key);
	}
	
	/**
	 * 读取文件
	 * @param key
	 * @return
	 */
	public OSSObject getObject(String key){
		OSSObject object = ossClient.getObject(bucket, key);
		return object;
	}
}

/*
 * Builds the context's OSS client bean from oss.endPoint, oss.accessKeyId and oss.accessKeySecret,
 * none of which has a default, and closes it through shutdown when the context stops.
 */
package com.valdanix.dfs.util;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * OssHelper 使用的 OSS 客户端
 */
@Configuration
public class OssConfig {

    @Bean(destroyMethod = "shutdown")
    public OSS ossClient(@Value("${oss.endPoint}") String endPoint,
                         @Value("${oss.accessKeyId}") String accessKeyId,
                         @Value("${oss.accessKeySecret}") String accessKeySecret) {
        return new OSSClientBuilder().build(endPoint, accessKeyId, accessKeySecret);
    }
}

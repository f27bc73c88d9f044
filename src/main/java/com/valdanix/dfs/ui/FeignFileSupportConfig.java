/*
 * Supplies a form encoder that writes multipart and form bodies itself and hands every other body
 * to a SpringEncoder built from the application's message converters; it takes effect only where a
 * Feign client names this class as its configuration.
 */
package com.valdanix.dfs.ui;

import feign.codec.Encoder;
import feign.form.spring.SpringFormEncoder;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.context.annotation.Bean;

/**
 * IFileRecordFeignClient 的配置：MultipartFile 以 multipart/form-data 发送。
 * 不加 @Configuration，以免被扫描为全局配置。
 */
public class FeignFileSupportConfig {

    @Bean
    public Encoder feignFormEncoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        return new SpringFormEncoder(new SpringEncoder(messageConverters));
    }
}

/*
 * Boots the dfs service as a Spring Boot application that registers as a Eureka client, turns on
 * JPA auditing and scans beans across the whole com.valdanix package.
 */
package com.valdanix.dfs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

/**
 * @Description dfs服务运行类
 */
@Configuration
@EnableEurekaClient
@EnableJpaAuditing
@SpringBootApplication
@ComponentScan("com.valdanix")
public class PhDfsApplication {

    public static void main(String[] args) {
        // Spring builds the application context from this class's annotations and receives the
        // command-line arguments.
        SpringApplication.run(PhDfsApplication.class, args);
    }
}

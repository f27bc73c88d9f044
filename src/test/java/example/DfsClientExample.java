/*
 * Builds a Spring context with no web server and no database, holding only the com.valdanix.dfs.ui
 * beans and the IFileRecordFeignClient proxy. start maps the service name dfs to a fixed URL
 * through simple discovery and turns on the Feign circuit breaker, so a failed call returns the
 * fallback's result instead of throwing. The Customizer bean raises the time limit of every
 * breaker to 60 seconds. main runs one round trip: an upload, then a list, a detail and a content
 * download of the new record.
 */
package example;

import com.valdanix.dfs.api.FileDetailDto;
import com.valdanix.dfs.api.FileRecordDto;
import com.valdanix.dfs.ui.IFileRecordFeignClient;
import com.valdanix.dto.Result;

import io.github.resilience4j.timelimiter.TimeLimiterConfig;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.circuitbreaker.resilience4j.Resilience4JCircuitBreakerFactory;
import org.springframework.cloud.circuitbreaker.resilience4j.Resilience4JConfigBuilder;
import org.springframework.cloud.client.circuitbreaker.Customizer;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockMultipartFile;

/**
 * 示例：其他服务通过 IFileRecordFeignClient 调用 dfs（不是测试）。
 * 没有 Eureka 时用 Spring Cloud 的 simple discovery 找到名为 dfs 的服务；dfs 不可用时返回 FileRecordFallCallback 的结果。
 * 运行：mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=example.DfsClientExample [-Dexec.args=http://localhost:8080]
 */
@SpringBootApplication(scanBasePackages = "com.valdanix.dfs.ui",
        exclude = {DataSourceAutoConfiguration.class, HibernateJpaAutoConfiguration.class})
@EnableFeignClients(clients = IFileRecordFeignClient.class)
public class DfsClientExample {

    public static ConfigurableApplicationContext start(String dfsUrl) {
        // spring.config.name=dfs-client makes Boot read dfs-client.* config files instead of
        // application.*; the uri under dfs[0] is the only address the client can reach, and the
        // caller must close the returned context.
        return new SpringApplicationBuilder(DfsClientExample.class)
                .web(WebApplicationType.NONE)
                .properties("spring.config.name=dfs-client",
                        "spring.application.name=dfs-client",
                        "eureka.client.enabled=false",
                        "feign.circuitbreaker.enabled=true",
                        "spring.cloud.discovery.client.simple.instances.dfs[0].uri=" + dfsUrl)
                .run();
    }

    /** 上传大文件时 Resilience4J 默认 1 秒的超时太短 */
    @Bean
    public Customizer<Resilience4JCircuitBreakerFactory> dfsTimeLimiter() {
        // configureDefault applies to every breaker id the factory creates, so all client methods
        // get the 60-second limit; the circuit breaker settings themselves stay at the builder's
        // defaults.
        return factory -> factory.configureDefault(id -> new Resilience4JConfigBuilder(id)
                .timeLimiterConfig(TimeLimiterConfig.custom().timeoutDuration(Duration.ofSeconds(60)).build())
                .build());
    }

    public static void main(String[] args) {
        // Without an argument the client targets localhost:8080; the try block closes the context
        // when main ends.
        try (ConfigurableApplicationContext context = start(args.length > 0 ? args[0] : "http://localhost:8080")) {
            IFileRecordFeignClient client = context.getBean(IFileRecordFeignClient.class);
            // The millisecond time in the name gives each run a distinct file in /example.
            MockMultipartFile file = new MockMultipartFile("multipartFile", "example-" + System.currentTimeMillis() + ".txt",
                    "text/plain", "hello from the dfs client".getBytes(StandardCharsets.UTF_8));
            Result<FileRecordDto> uploaded = client.upload(null, "/example", file, "client example");
            System.out.println("upload: " + uploaded);
            // On a non-zero rc, such as the fallback's, the remaining steps are skipped because
            // they need the new record's id.
            if (uploaded.getRc() != 0) {
                return;
            }
            String id = uploaded.getRet().getId();
            System.out.println("list: " + client.list(null, "/example", null, null));
            System.out.println("detail: " + client.detail(id));
            Result<List<FileDetailDto>> contents = client.getInputStream(Collections.singletonList(id));
            for (FileDetailDto detail : contents.getRet()) {
                System.out.println("getInputStream: " + detail.getFileName() + " = "
                        + new String(detail.getContent(), StandardCharsets.UTF_8));
            }
        }
    }
}

/*
 * Spring Boot entry point that starts the application with scheduling and caching enabled and
 * Redis auto-configuration excluded; it also serves a plain-text version endpoint.
 */
package net.norvedor.cpress;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@EnableScheduling
@SpringBootApplication(exclude = RedisAutoConfiguration.class)
@EnableCaching
@RestController
public class CPressApplication {
    final public String version = "1.6.1";

    public static void main(String[] args) {
        SpringApplication.run(CPressApplication.class, args);
    }

    /**
     * Answers GET /version with the field prefixed by "v", for example "v1.6.1".
     */
    @GetMapping("/version")
    public String version(){
        return "v"+ version;
    }

}

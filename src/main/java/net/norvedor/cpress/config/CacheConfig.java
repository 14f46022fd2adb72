/*
 * Builds one Caffeine-backed cache manager: the cache named option uses the manager's default
 * builder, and every Caches constant becomes a cache of the same name whose entries expire a fixed
 * number of seconds after being written. Because names are given up front, the manager runs with a
 * fixed set of caches.
 */
package net.norvedor.cpress.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 本地缓存. "option" 缓存不过期, 由保存操作清除; 其余缓存按 Caches 中的秒数过期.
 */
@Configuration
public class CacheConfig {

    public enum Caches {
        // 发送频率记录
        sms(600),
        // 上传文件key
        uploadImg(86400),
        // 短信验证码
        verificationCode(600),
        // 图形验证码
        captchaCode(600),
        // 签名请求已用过的nonce, 时间窗口为前后5分钟
        signNonce(600),
        // 列表页html
        htmlList(60),
        // 详情页html
        htmlDetail(300);

        /**
         * Seconds after write before an entry expires, e.g. 600 is ten minutes and 86400 one day.
         */
        private final int seconds;

        Caches(int seconds) {
            this.seconds = seconds;
        }
    }

    @Bean
    public CacheManager cacheManager() {
        CaffeineCacheManager cacheManager = new CaffeineCacheManager("option");
        for (Caches cache : Caches.values()) {
            // The enum constant name is the cache name, so renaming a constant changes which cache
            // callers find under the old name.
            cacheManager.registerCustomCache(cache.name(),
                    Caffeine.newBuilder().expireAfterWrite(cache.seconds, TimeUnit.SECONDS).build());
        }
        return cacheManager;
    }
}

/*
 * Checks signed requests: the sign must equal the MD5 of access key, timestamp, nonce and the
 * key's stored secret, the timestamp must be within five minutes of now, and the nonce must be
 * unused for that key. md5Verify returns the secret's userId on success and null on every failed
 * check; only a signType other than md5 throws.
 */
package net.norvedor.cpress.service;

import javax.annotation.Resource;

import net.norvedor.cpress.common.BusinessException;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.config.CacheConfig;
import net.norvedor.cpress.entity.BaseEntity;
import net.norvedor.cpress.model.Model;

import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

@Service
public class SignService {
    @Resource
    CacheManager cacheManager;

    public Long md5Verify(String accessKey, String nonceStr, long timestamp, String signType, String sign) {
        if (signType != null && !signType.equalsIgnoreCase("md5")) {
            throw new BusinessException("signType error");
        }
        if (StringUtils.isEmpty(sign)) {
            return null;
        }
        // timestamp is in seconds; a request more than 300 seconds off the server clock is
        // rejected.
        if (Math.abs(System.currentTimeMillis() / 1000 - timestamp) > 5 * 60) {
            return null;
        }
        BaseEntity secret = Model.create("secret")
                .findOne("#accessKey = ?", accessKey);
        if (secret == null) {
            return null;
        }
        // Example: key k, timestamp 100, nonce n and secret s sign the string k100ns, and the hex
        // digest is compared in lower case.
        String checkSign = doMd5Sign(accessKey, (String) secret.getAttr("accessSecret"), timestamp, nonceStr);
        if (sign.equals(checkSign)) {
            // 同一accessKey的nonce在时间窗口内只能使用一次
            if (cacheManager.getCache(CacheConfig.Caches.signNonce.name())
                    .putIfAbsent(accessKey + ":" + nonceStr, timestamp) != null) {
                return null;
            }
            return (Long) secret.getAttr("userId");
        }
        return null;
    }

    private String doMd5Sign(String accessKey, String accessSecret, long timestamp, String nonce) {
        return StringUtils.md5(accessKey + timestamp + nonce + accessSecret).toLowerCase();
    }

}

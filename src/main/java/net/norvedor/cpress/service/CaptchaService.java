/*
 * Issues, renders and checks image captchas stored in the captchaCode cache. generateKey creates
 * captcha text, stores it under a random key and returns only the key. generateImg looks the text
 * up by that key and streams it as a JPEG without removing it. check compares a submitted answer
 * and evicts the key whatever the outcome. Once check has run, that key can neither render nor
 * validate again.
 */
package net.norvedor.cpress.service;

import com.google.code.kaptcha.impl.DefaultKaptcha;

import java.awt.image.BufferedImage;
import java.util.UUID;

import javax.annotation.Resource;
import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ValidationException;

import net.norvedor.cpress.common.CaptchaException;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.config.CacheConfig;
import net.norvedor.cpress.dto.CaptchaResultDto;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

@Service
public class CaptchaService {
    @Resource
    CacheManager cacheManager;

    public CaptchaResultDto generateKey(DefaultKaptcha captchaProducer) {
        String captchaCode = captchaProducer.createText();
        // The random UUID keeps keys unique. The prefix is part of the key, so the client must
        // send back the whole string.
        String cacheKey = "captcha:code:" + UUID.randomUUID();

        Cache cache = cacheManager.getCache(CacheConfig.Caches.captchaCode.name());
        cache.put(cacheKey, captchaCode);
        return CaptchaResultDto.builder().captchaKey(cacheKey).build();
    }

    public void generateImg(String captchaKey, DefaultKaptcha captchaProducer, HttpServletResponse response) throws Exception {
        // These headers stop browsers and proxies from caching the image. They are set before
        // validation, so they are already on the response when an exception is thrown.
        response.setDateHeader("Expires", 0L);
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");
        response.setContentType("image/jpeg");

        if (StringUtils.isEmpty(captchaKey)) {
            throw new ValidationException("参数错误，生成图形验证码失败 [captchaKey]");
        }

        Cache cache = cacheManager.getCache(CacheConfig.Caches.captchaCode.name());
        Cache.ValueWrapper valueWrapper = cache.get(captchaKey);
        // The key is unknown, or it was already evicted by a check.
        if (valueWrapper == null) {
            throw new ValidationException("参数错误，生成图形验证码失败 [captchaKey]");
        }

        // An empty stored value is rejected the same way as a missing key.
        String cacheCode = valueWrapper.get().toString();
        if (StringUtils.isEmpty(cacheCode)) {
            throw new ValidationException("参数错误，生成图形验证码失败 [captchaKey]");
        }
        // Rendering does not evict the key, so the image can be fetched again until check runs.
        BufferedImage bi = captchaProducer.createImage(cacheCode);
        ServletOutputStream out = response.getOutputStream();
        ImageIO.write(bi, "jpg", out);
        // The stream is closed even when flush throws.
        try {
            out.flush();
        } finally {
            out.close();
        }
    }

    public boolean check(String captchaKey, String captchaCode) {
        // Every failure raises the same CaptchaException message, so a caller cannot tell a
        // missing key from a wrong answer.
        if (StringUtils.isEmpty(captchaKey) || StringUtils.isEmpty(captchaCode)) {
            throw new CaptchaException("图片验证码错误");
        }
        Cache cache = cacheManager.getCache(CacheConfig.Caches.captchaCode.name());
        Cache.ValueWrapper valueWrapper = cache.get(captchaKey);
        if (valueWrapper == null) {
            throw new CaptchaException("图片验证码错误");
        }
        String cacheCode = valueWrapper.get().toString();

        // The key is removed before the match, so each captcha is checked once, right or wrong.
        cache.evict(captchaKey);
        // The match is exact and case-sensitive. For example, stored "ab3d" accepts "ab3d" but
        // rejects "AB3D".
        if (StringUtils.isEmpty(cacheCode) || !captchaCode.equals(cacheCode)) {
            throw new CaptchaException("图片验证码错误");
        }
        // The method never returns false, because a failed check throws instead.
        return true;
    }
}

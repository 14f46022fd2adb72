/*
 * Sends a verification code by SMS, or prints it when app.sms.enable is false, and caches it under
 * a random key that the caller gets back. check later takes that key, the code and the mobile
 * number, and passes only if the cached value equals the code followed by the number.
 */
package net.norvedor.cpress.service;

import java.util.UUID;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import net.norvedor.cpress.common.BusinessException;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.config.CacheConfig;
import net.norvedor.cpress.dto.SmsResultDto;
import net.norvedor.cpress.dto.SmsSendRequest;
import net.norvedor.cpress.sms.SmsVerify;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

@Service
public class SmsService {

    @Resource
    SmsVerify smsVerify;
    @Value("${app.sms.enable}")
    boolean enable;
    @Resource
    CacheManager cacheManager;

    public SmsResultDto send(SmsSendRequest request){
        String verificationCode = StringUtils.random(6, 2);
        try {
            if(enable) {
                smsVerify.sendCode(request.getMobile(), verificationCode);
            } else {
                // 未启用短信时仅在控制台输出验证码
                System.out.println("verification code: "+verificationCode);
            }
        } catch (Exception e){
            // A send failure becomes a RuntimeException carrying the original message, and nothing
            // is cached.
            throw new RuntimeException("验证码发送失败："+e.getMessage());
        }
        String cacheKey = "verification:"+ UUID.randomUUID();
        Cache cache = cacheManager.getCache(CacheConfig.Caches.verificationCode.name());
        // The code is stored with the number appended: code 123456 sent to mobile 555 is stored as
        // 123456555, so check fails when a different number is given.
        cache.put(cacheKey,verificationCode+request.getMobile());
        return SmsResultDto.builder().verificationKey(cacheKey).build();
    }

    public void check(String verificationKey, String verificationCode, String mobile) {
        if(StringUtils.isEmpty(verificationKey) || StringUtils.isEmpty(verificationCode)){
            throw new ValidationException("验证码相关参数错误");
        }
        Cache cache = cacheManager.getCache(CacheConfig.Caches.verificationCode.name());
        Cache.ValueWrapper valueWrapper = cache.get(verificationKey);
        // A key that was never stored, has expired or was already checked gives the same error as
        // a wrong code.
        if(valueWrapper == null){
            throw new BusinessException("短信验证码错误或已过期，请重新发送");
        }
        String cacheCode = (String) valueWrapper.get();
        // 验证码只校验一次, 错误时需重新发送
        cache.evict(verificationKey);
        if(StringUtils.isEmpty(cacheCode) || !(verificationCode+mobile).equals(cacheCode)){
            throw new BusinessException("短信验证码错误或已过期，请重新发送");
        }
    }

}

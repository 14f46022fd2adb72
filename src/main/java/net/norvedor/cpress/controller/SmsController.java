/*
 * Sends SMS verification codes and, when app.sms.captcha.enable is true, throttles them through
 * the sms cache. Each mobile's last send time, in epoch seconds, and a counter per clock minute
 * decide whether to refuse the request, require an image captcha or send directly. When the flag
 * is false, requests go straight to SmsService and no counters are kept.
 */
package net.norvedor.cpress.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.Resource;
import javax.validation.Valid;

import net.norvedor.cpress.common.BusinessException;
import net.norvedor.cpress.common.CaptchaException;
import net.norvedor.cpress.common.JsonResult;
import net.norvedor.cpress.config.CacheConfig;
import net.norvedor.cpress.dto.SmsResultDto;
import net.norvedor.cpress.dto.SmsSendRequest;
import net.norvedor.cpress.service.CaptchaService;
import net.norvedor.cpress.service.SmsService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 短信发送controller
 */
@Api(tags = "短信模块")
@RestController
@RequestMapping(path = "/api/sms")
public class SmsController {
    @Resource
    CacheManager cacheManager;

    @Resource
    CaptchaService captchaService;
    @Resource
    SmsService smsService;

    /**
     * Enables the throttling and captcha rules; when false, send skips every check.
     */
    @Value("${app.sms.captcha.enable}")
    boolean captcha;

    @ApiOperation("发送短信验证码")
    @PostMapping(path = "/send")
    public synchronized JsonResult<SmsResultDto> send(@Valid SmsSendRequest request) {
        String mobile = request.getMobile();
        if (captcha) {
            // 判断是否需要检测图形验证码
            boolean need = false;
            Cache cache = cacheManager.getCache(CacheConfig.Caches.sms.name());
            Cache.ValueWrapper valueWrapper = cache.get("mobile:" + mobile);
            if (valueWrapper != null) {
                long time = Long.parseLong(valueWrapper.get().toString());
                // Times are in seconds: within 60 s of the last send to this number the request is
                // refused, and within 600 s it needs a captcha.
                if (System.currentTimeMillis() / 1000 - time <= 60) {
                    throw new BusinessException("操作频繁请稍后再试");
                } else if (System.currentTimeMillis() / 1000 - time <= 600) { //10分钟内再次发送需要图形验证码
                    need = true;
                }
            }

            int max = 20;
            // Counts sends per minute under keys such as "smsCount:202401011230" (year, month,
            // day, hour, minute).
            String countKey = "smsCount:" + new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            long c = 0;
            Cache.ValueWrapper val = cache.get(countKey);
            if (val != null) {
                c = Long.parseLong(val.get().toString());
                // More than 20 sends in the current minute require a captcha.
                if (c > max) {
                    need = true;
                }
                // 减一分钟
                Calendar calendar = Calendar.getInstance();
                // Calendar is lenient, so minute 0 minus one rolls back to minute 59 of the
                // previous hour.
                calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - 1);
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
                String prevCountKey = "smsCount:" + df.format(calendar.getTime());

                long c2 = c;
                Cache.ValueWrapper val2 = cache.get(prevCountKey);
                if (val2 != null) {
                    c2 += Long.parseLong(val2.get().toString());
                    // Averages the current and previous minutes: 15 now and 30 before gives 45/2 =
                    // 22, over 20, so a captcha is required.
                    c2 = c2 / 2;
                }
                if (c2 > max) {
                    need = true;
                }
            }
            if (need && !captchaService.check(request.getCaptchaKey(), request.getCaptchaCode())) {
                throw new CaptchaException("图形验证码错误");
            }
            // Records this send only after every check has passed; the counter becomes c+1, with c
            // left at 0 when the key was absent.
            cache.put("mobile:" + mobile, String.valueOf(System.currentTimeMillis() / 1000));
            cache.put(countKey, c+1);
        }
        return JsonResult.success(smsService.send(request));
    }
}

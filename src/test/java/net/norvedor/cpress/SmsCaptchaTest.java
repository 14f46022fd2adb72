/*
 * Checks the picture captcha endpoint and the SMS code flow: codes go out through the Dahan bean,
 * the test reads them back from the gateway records and registers with them. Further tests cover a
 * gateway credential error, the send limit per mobile with its captcha step, and mobile number
 * validation. The SMS tests call root() first.
 */
package net.norvedor.cpress;

import com.jayway.jsonpath.DocumentContext;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.annotation.Resource;

import net.norvedor.cpress.config.CacheConfig;
import net.norvedor.cpress.sms.Dahan;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Picture captchas, and SMS codes sent through sms/Dahan to the gateway stand-in, with the send
 * limits.
 */
class SmsCaptchaTest extends ApiTest {
    /**
     * Injected so a test can swap the bean's password field and put it back.
     */
    @Resource
    Dahan dahan;

    @Test
    void captchaShowsAJpegForItsKeyOnly() {
        HttpResponse<byte[]> image = send(HttpRequest.newBuilder(URI.create("http://localhost:" + port
                + "/api/captcha/show?captchaKey=" + captchaKey())).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/jpeg", image.headers().firstValue("Content-Type").orElse(""));
        // FF D8 are the two bytes every JPEG starts with, so the body is a real JPEG and not only
        // labelled as one.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{image.body()[0], image.body()[1]});

        // A key that captchaKey() never issued gets the generation-failure message instead of an
        // image.
        assertTrue(get("/api/captcha/show?captchaKey=captcha:code:unknown").contains("生成图形验证码失败"));
    }

    @Test
    void codeGoesThroughTheGatewayAndRegisters() {
        root();
        String mobile = newMobile();
        String key = sendSms(mobile);
        String code = smsCode(key);
        // The gateway records hold a line of the mobile and the code, space-separated, for each
        // send.
        assertTrue(gatewayRecords().contains(mobile + " " + code), gatewayRecords());

        DocumentContext result = json("POST", "/api/user/register", null, "mobile", mobile, "password", "secret1",
                "verificationKey", key, "verificationCode", code);
        assertEquals("SUCCESS", code(result), result.jsonString());
    }

    @Test
    void gatewayErrorIsReported() {
        root();
        String password = dahan.password;
        // Password 0 makes the gateway answer its account-or-password error, reported with the
        // exception class name as prefix; finally restores the password so later tests can send.
        dahan.password = "0";
        try {
            assertEquals("RuntimeException: 验证码发送失败：账号或密码错误", smsSend(newMobile()).read("$.message"));
        } finally {
            dahan.password = password;
        }
    }

    @Test
    void repeatedSendsAreLimited() {
        root();
        String mobile = newMobile();
        sendSms(mobile);
        // A second send to the same mobile right away is refused as too frequent.
        assertEquals("操作频繁请稍后再试", json("POST", "/api/sms/send", null, "mobile", mobile).read("$.message"));

        // two minutes later a send needs the picture captcha
        cacheManager.getCache(CacheConfig.Caches.sms.name())
                .put("mobile:" + mobile, String.valueOf(System.currentTimeMillis() / 1000 - 120));
        // Without captcha fields, and then with a wrong code, the send is refused with
        // INVALID_CAPTCHA.
        assertEquals("INVALID_CAPTCHA", code(json("POST", "/api/sms/send", null, "mobile", mobile)));
        String captchaKey = captchaKey();
        String captchaCode = captchaCode(captchaKey);
        assertEquals("INVALID_CAPTCHA", code(json("POST", "/api/sms/send", null, "mobile", mobile,
                "captchaKey", captchaKey, "captchaCode", captchaCode + "x")));
        // a captcha is checked once: after a wrong guess its right code no longer passes
        assertEquals("INVALID_CAPTCHA", code(json("POST", "/api/sms/send", null, "mobile", mobile,
                "captchaKey", captchaKey, "captchaCode", captchaCode)));
        // Only a freshly issued key with its right code lets the send through.
        captchaKey = captchaKey();
        assertEquals("SUCCESS", code(json("POST", "/api/sms/send", null, "mobile", mobile,
                "captchaKey", captchaKey, "captchaCode", captchaCode(captchaKey))));
    }

    @Test
    void invalidOrEmptyMobileIsRefused() {
        // A four-digit number fails the format check; for an empty mobile either message is
        // accepted, whichever check answers first.
        assertEquals("手机号码格式错误", json("POST", "/api/sms/send", null, "mobile", "1234").read("$.message"));
        String empty = json("POST", "/api/sms/send", null, "mobile", "").read("$.message");
        assertTrue(empty.equals("手机号码不能为空") || empty.equals("手机号码格式错误"), empty);
    }
}

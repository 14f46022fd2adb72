package net.norvedor.cpress;

import com.jayway.jsonpath.DocumentContext;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.annotation.Resource;

import net.norvedor.cpress.config.CacheConfig;
import net.norvedor.cpress.service.OptionService;
import net.norvedor.cpress.sms.Dahan;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SMS codes sent through sms/Dahan to the gateway stand-in of stubs/, with the send limits on.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"app.sms.enable=true", "app.sms.captcha.enable=true"})
class SmsCaptchaTest extends ApiTest {
    private static final int GATEWAY_PORT;
    private static final Process GATEWAY;

    static {
        try (ServerSocket socket = new ServerSocket(0)) {
            GATEWAY_PORT = socket.getLocalPort();
            GATEWAY = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmsGateway.java",
                    String.valueOf(GATEWAY_PORT), "cpress", "gatewaypass").redirectErrorStream(true)
                    .redirectOutput(new File(DIR.toFile(), "gateway.log")).start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void gateway(DynamicPropertyRegistry registry) {
        registry.add("app.sms.dahan.url", () -> "http://127.0.0.1:" + GATEWAY_PORT + "/http/sms/Submit");
    }

    @AfterAll
    static void stopGateway() {
        GATEWAY.destroy();
    }

    @Resource
    OptionService optionService;

    @Resource
    Dahan dahan;

    @BeforeEach
    void gatewayAccount() throws Exception {
        optionService.save("sms.dahan.account", "cpress");
        optionService.save("sms.dahan.password", "gatewaypass");
        for (int i = 0; i < 100 && !records().startsWith("ok"); i++) {
            Thread.sleep(200);
        }
    }

    private String records() {
        try {
            return "ok" + http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + GATEWAY_PORT + "/records")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            return "";
        }
    }

    private String captchaKey() {
        return json("POST", "/api/captcha/create", null).read("$.data.captchaKey");
    }

    @Test
    void captchaShowsAJpegForItsKeyOnly() {
        HttpResponse<byte[]> image = send(HttpRequest.newBuilder(URI.create("http://localhost:" + port
                + "/api/captcha/show?captchaKey=" + captchaKey())).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/jpeg", image.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{image.body()[0], image.body()[1]});

        assertTrue(get("/api/captcha/show?captchaKey=captcha:code:unknown").contains("生成图形验证码失败"));
    }

    private <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) {
        try {
            return http.send(request, handler);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void codeGoesThroughTheGatewayAndRegisters() {
        String mobile = newMobile();
        String key = sendSms(mobile);
        String code = smsCode(key);
        assertTrue(records().contains(mobile + " " + code), records());

        DocumentContext result = json("POST", "/api/user/register", null, "mobile", mobile, "password", "secret1",
                "verificationKey", key, "verificationCode", code);
        assertEquals("SUCCESS", code(result), result.jsonString());
    }

    @Test
    void gatewayErrorIsReported() {
        String password = dahan.password;
        dahan.password = "0";
        try {
            assertEquals("RuntimeException: 验证码发送失败：账号或密码错误",
                    json("POST", "/api/sms/send", null, "mobile", newMobile()).read("$.message"));
        } finally {
            dahan.password = password;
        }
    }

    @Test
    void repeatedSendsAreLimited() {
        String mobile = newMobile();
        sendSms(mobile);
        assertEquals("操作频繁请稍后再试", json("POST", "/api/sms/send", null, "mobile", mobile).read("$.message"));

        // two minutes later a send needs the picture captcha
        cacheManager.getCache(CacheConfig.Caches.sms.name())
                .put("mobile:" + mobile, String.valueOf(System.currentTimeMillis() / 1000 - 120));
        assertEquals("INVALID_CAPTCHA", code(json("POST", "/api/sms/send", null, "mobile", mobile)));
        String captchaKey = captchaKey();
        String captchaCode = (String) cacheManager.getCache(CacheConfig.Caches.captchaCode.name()).get(captchaKey).get();
        assertEquals("INVALID_CAPTCHA", code(json("POST", "/api/sms/send", null, "mobile", mobile,
                "captchaKey", captchaKey, "captchaCode", captchaCode + "x")));
        assertEquals("SUCCESS", code(json("POST", "/api/sms/send", null, "mobile", mobile,
                "captchaKey", captchaKey, "captchaCode", captchaCode)));
    }

    @Test
    void invalidOrEmptyMobileIsRefused() {
        assertEquals("手机号码格式错误", json("POST", "/api/sms/send", null, "mobile", "1234").read("$.message"));
        String empty = json("POST", "/api/sms/send", null, "mobile", "").read("$.message");
        assertTrue(empty.equals("手机号码不能为空") || empty.equals("手机号码格式错误"), empty);
    }
}

/*
 * Exercises the user API over HTTP: registration with SMS codes, login by password or SMS, whoami
 * and the places its token may come from, password change and SMS reset, task lists and access by
 * role, and requests signed with an access key and secret. Each test registers mobiles from
 * newMobile() so accounts don't collide, and SMS codes come from sendSms() and smsCode(). Checks
 * compare either the answered code field or its message text.
 */
package net.norvedor.cpress;

import com.jayway.jsonpath.DocumentContext;

import java.util.List;

import net.norvedor.cpress.common.StringUtils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserApiTest extends ApiTest {

    /**
     * Posts the given name/value pairs to the login endpoint with no token.
     */
    private DocumentContext login(String... form) {
        return json("POST", "/api/user/login", null, form);
    }

    @Test
    void registerGivesATokenAndRefusesAWrongCodeOrAKnownMobile() {
        String mobile = newMobile();
        String token = register(mobile, "secret1");
        assertEquals("SUCCESS", code(json("GET", "/api/user/whoami", token)));

        // Registering a known mobile, here with a valid code but no password, is refused with the
        // mobile-exists message.
        String key = sendSms(mobile);
        DocumentContext again = json("POST", "/api/user/register", null, "mobile", mobile,
                "verificationKey", key, "verificationCode", smsCode(key));
        assertEquals("注册失败，手机号码已存在", again.read("$.message"));

        String other = newMobile();
        String otherKey = sendSms(other);
        String otherCode = smsCode(otherKey);
        // Picks a guess sure to differ from the real code: 111111 when the real code is 000000,
        // otherwise 000000.
        String wrong = otherCode.equals("000000") ? "111111" : "000000";
        DocumentContext result = json("POST", "/api/user/register", null, "mobile", other,
                "verificationKey", otherKey, "verificationCode", wrong);
        assertEquals("短信验证码错误或已过期，请重新发送", result.read("$.message"));
        // a code is checked once: after a wrong guess the right code no longer passes
        assertEquals("短信验证码错误或已过期，请重新发送", json("POST", "/api/user/register", null, "mobile", other,
                "verificationKey", otherKey, "verificationCode", otherCode).read("$.message"));
    }

    @Test
    void loginByPasswordAndBySms() {
        String mobile = newMobile();
        register(mobile, "secret1");
        // Right password answers a token; wrong password answers the mismatch message.
        assertNotNull(login("account", mobile, "password", "secret1").read("$.data.token"));
        assertEquals("帐号或密码不匹配", login("account", mobile, "password", "wrong").read("$.message"));

        String key = sendSms(mobile);
        assertNotNull(login("mobile", mobile, "verificationKey", key, "verificationCode", smsCode(key)).read("$.data.token"));

        String fresh = newMobile();
        String freshKey = sendSms(fresh);
        // An unregistered mobile gets the account-missing message; a new key is then needed
        // because the first code was already checked.
        assertEquals("帐号不存在", login("mobile", fresh, "verificationKey", freshKey,
                "verificationCode", smsCode(freshKey)).read("$.message"));
        freshKey = sendSms(fresh);
        // createIfNotExist=yes makes the SMS login create the account and answer its token.
        String token = login("mobile", fresh, "verificationKey", freshKey, "verificationCode", smsCode(freshKey),
                "createIfNotExist", "yes").read("$.data.token");
        // whoami masks digits 4 to 7: for 13600000001, substring(0, 3) is 136 and substring(7) is
        // 0001, giving 136**0001.
        assertEquals(fresh.substring(0, 3) + "**" + fresh.substring(7),
                json("GET", "/api/user/whoami", token).read("$.data.mobile"));
    }

    @Test
    void whoamiMasksTheMobileAndTakesTheTokenFromHeaderParameterOrCookie() {
        String mobile = newMobile();
        String token = register(mobile, "secret1");
        // Token in the header; the answered user shows the masked mobile and no password field.
        String body = request("GET", "/api/user/whoami", List.of("token", token)).body();
        assertTrue(body.contains("\"mobile\":\"" + mobile.substring(0, 3) + "**" + mobile.substring(7) + "\""), body);
        assertFalse(body.contains("password"), body);

        // The token is also accepted as a query parameter or cookie; no token or an unknown one
        // gives INVALID_TOKEN.
        assertEquals("SUCCESS", code(json("GET", "/api/user/whoami?token=" + token, null)));
        assertTrue(request("GET", "/api/user/whoami", List.of("Cookie", "token=" + token)).body().contains("SUCCESS"));
        assertEquals("INVALID_TOKEN", code(json("GET", "/api/user/whoami", null)));
        assertEquals("INVALID_TOKEN", code(json("GET", "/api/user/whoami", "not-a-token")));
    }

    @Test
    void changeAndResetPassword() {
        String mobile = newMobile();
        String token = register(mobile, "secret1");
        // A wrong old password is refused; after the change the old password logs in with code
        // ERROR.
        assertEquals("帐号或密码不匹配", json("POST", "/api/user/password", token,
                "oldPassword", "wrong", "newPassword", "secret2").read("$.message"));
        assertEquals("SUCCESS", code(json("POST", "/api/user/password", token,
                "oldPassword", "secret1", "newPassword", "secret2")));
        assertEquals("ERROR", code(login("account", mobile, "password", "secret1")));
        assertEquals("SUCCESS", code(login("account", mobile, "password", "secret2")));

        // The SMS reset needs no token, only the mobile, a valid key and code, and the new
        // password.
        String key = sendSms(mobile);
        assertEquals("SUCCESS", code(json("POST", "/api/user/password/sms", null, "mobile", mobile,
                "verificationKey", key, "verificationCode", smsCode(key), "newPassword", "secret3")));
        assertEquals("ERROR", code(login("account", mobile, "password", "secret2")));
        assertEquals("SUCCESS", code(login("account", mobile, "password", "secret3")));
    }

    @Test
    void tasksAndGuardFollowTheUsersRoles() {
        String taskId = create("task", "name", "Manage links", "code", "link-" + System.nanoTime());
        // The task code is read back from the model API and used for the comparisons below.
        String taskCode = json("GET", "/api/model/task/" + taskId, root()).read("$.data.code");
        // The role code carries the task id so reruns create distinct roles; tasks.id links the
        // task to the role.
        String editorRole = create("role", "name", "Editor", "code", "editor" + taskId, "tasks.id", taskId);
        String adminRole = create("role", "name", "Admin", "code", "admin");

        String plain = register(newMobile(), "secret1");
        String editor = register(newMobile(), "secret1");
        String admin = register(newMobile(), "secret1");
        // PUT with roles.id gives the user that role.
        json("PUT", "/api/model/user/" + userId(editor), root(), "roles.id", editorRole);
        json("PUT", "/api/model/user/" + userId(admin), root(), "roles.id", adminRole);

        // The root token sees every task, the editor only its role's task, a user without roles
        // none.
        List<String> all = json("GET", "/api/user/task", root()).read("$.data");
        assertTrue(all.contains(taskCode));
        assertEquals(List.of(taskCode), json("GET", "/api/user/task", editor).read("$.data"));
        assertEquals(List.of(), json("GET", "/api/user/task", plain).read("$.data"));

        // Without roles the option API answers NO_ROLE, with the editor role FORBIDDEN, and with
        // the admin role SUCCESS.
        assertEquals("NO_ROLE", code(json("GET", "/api/option/list", plain)));
        assertEquals("FORBIDDEN", code(json("GET", "/api/option/list", editor)));
        assertEquals("SUCCESS", code(json("GET", "/api/option/list", admin)));
    }

    @Test
    void signedRequestActsAsTheSecretsUser() {
        String token = register(newMobile(), "secret1");
        String uid = userId(token);
        String accessKey = "key" + System.nanoTime();
        create("secret", "name", "Client", "userId", uid, "accessKey", accessKey, "accessSecret", "s3cr3t");

        long now = System.currentTimeMillis() / 1000;
        // The sign is the lower-case MD5 hex of accessKey, timestamp in seconds, nonce and secret
        // joined with no separator: key k1 at timestamp 100 hashes k1100nonce1s3cr3t.
        String sign = StringUtils.md5(accessKey + now + "nonce1" + "s3cr3t").toLowerCase();
        String signed = "/api/user/whoami?accessKey=" + accessKey + "&nonceStr=nonce1&timestamp=";
        assertEquals(uid, json("GET", signed + now + "&sign=" + sign, null).read("$.data.id"));
        // Replaying the same nonce is refused, as is a wrong sign.
        assertEquals("INVALID_TOKEN", code(json("GET", signed + now + "&sign=" + sign, null)));
        assertEquals("INVALID_TOKEN", code(json("GET", signed + now + "&sign=bad", null)));
        long old = now - 600;
        String oldSign = StringUtils.md5(accessKey + old + "nonce1" + "s3cr3t").toLowerCase();
        // A timestamp 600 seconds old is refused even with its correct sign.
        assertEquals("INVALID_TOKEN", code(json("GET", signed + old + "&sign=" + oldSign, null)));
    }
}

/*
 * Signals a failed captcha check with the fixed error code INVALID_CAPTCHA.
 */
package net.norvedor.cpress.common;

/**
 * 验证码异常, 错误代码: INVALID_CAPTCHA
 */
public class CaptchaException extends BusinessException {

    public CaptchaException(String message) {
        super("INVALID_CAPTCHA", message);
    }
}

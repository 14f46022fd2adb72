package net.norvedor.cpress.sms;

/**
 * 发送短信验证码，用于帐号安全目的
 * 如果短信不需要验证码，使用 SmsTemplate 模板短信
 */
public interface SmsVerify {
    /**
     * 发送短信验证码
     * @param phone 手机号码
     * @param code 验证码
     */
    void sendCode(String phone, String code);
}

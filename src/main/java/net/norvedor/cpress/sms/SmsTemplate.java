package net.norvedor.cpress.sms;

import java.util.Map;

public interface SmsTemplate {
    /**
     * 发送模板短信
     * @param phone 手机号
     * @param template 短信模板Id
     * @param params 模板参数
     */
    void sendSms(String phone, String template, Map<String, Object> params);
}

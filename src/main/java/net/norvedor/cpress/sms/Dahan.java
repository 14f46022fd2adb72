/*
 * Sends SMS through an HTTP endpoint that takes an XML message posted as a form field, and is
 * active only when app.sms.type is "dahan". Both sendSms and sendCode call init to load the
 * account and password from stored options, then pass the phone and text to send, which posts the
 * XML and reads a result code from the XML reply.
 */
package net.norvedor.cpress.sms;

import cn.hutool.core.util.XmlUtil;
import cn.hutool.http.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.service.OptionService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;

@Service
@ConditionalOnProperty(value="app.sms.type", havingValue = "dahan")
public class Dahan implements SmsTemplate, SmsVerify {

    @Value("${app.sms.dahan.url}")
    public String url;
    /**
     * Loaded lazily by init rather than injected; account doubles as the loaded flag.
     */
    public String account;
    public String password;

    /**
     * Synchronized so concurrent first sends load the options once; if the account option is
     * absent, account stays null and the next call loads again.
     */
    private synchronized void init() {
        if (account != null) {
            return;
        }
        Map<String, String> values = AppContext.getBean(OptionService.class).getByNames("sms.dahan.account", "sms.dahan.password");
        account = values.get("sms.dahan.account");
        String pwd = values.get("sms.dahan.password");
        // The endpoint receives the lowercase hex MD5 of the stored password, not the password
        // itself.
        password = StringUtils.md5(pwd).toLowerCase();
    }

    @Override
    public void sendSms(String phone, String template, Map<String, Object> params) {
        init();
        // The template argument is sent as the message text.
        send(phone, template);
    }

    @Override
    public void sendCode(String phone, String code) {
        init();
        send(phone, code);
    }

    private boolean send(String phones, String msg) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<message>\n" +
                "\t<account>" + account + "</account>\n" +
                "\t<password>" + password + "</password>\n" +
                "\t<msgid></msgid>\n" +
                "\t<phones>" + escapeXml(phones) + "</phones>\n" +
                "\t<content>" + escapeXml(msg) + "</content>\n" +
                "\t<sign></sign>\n" +
                "\t<subcode></subcode>\n" +
                "\t<sendtime></sendtime>\n" +
                "</message>";

        Map<String, Object> map = new HashMap<>();
        map.put("message", xml);
        String response = HttpUtil.post(url, map);
        //通过工具转换成Document对象
        Document docResult = XmlUtil.readXML(response);
        Object value = XmlUtil.getByXPath("//response/result", docResult, XPathConstants.STRING);
        // Only a result of "0" counts as success; any other result throws with the reply's desc
        // text, so failure surfaces as an exception rather than false.
        if ("0".equals(value)) {
            return true;
        }
        Object desc = XmlUtil.getByXPath("//response/desc", docResult, XPathConstants.STRING);
        throw new RuntimeException(desc.toString());
    }

    // 转义XML特殊字符，null保持原样
    private static String escapeXml(String text) {
        return text == null ? null : XmlUtil.escape(text);
    }
}

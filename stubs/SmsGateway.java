/*
 * Stand-in for the Dahan SMS gateway that sms/Dahan posts to (not the real service).
 * Run: java stubs/SmsGateway.java PORT ACCOUNT PASSWORD, then point app.sms.dahan.url at
 * http://127.0.0.1:PORT/http/sms/Submit. It reads the posted "message" XML, accepts it when the
 * account matches and the password is the md5 of PASSWORD, records phone and content, and answers
 * result 0, or a non-zero result with a desc. GET /records lists the accepted messages.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SmsGateway {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String account = args[1];
        String passwordMd5 = md5(args[2]);
        List<String> records = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/records", exchange -> reply(exchange, "text/plain", String.join("\n", records)));
        server.createContext("/", exchange -> {
            String message = null;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (pair.startsWith("message=")) {
                    message = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
                }
            }
            String result;
            try {
                Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
                if (!account.equals(text(xml, "account")) || !passwordMd5.equals(text(xml, "password"))) {
                    result = "<result>1</result><desc>账号或密码错误</desc>";
                } else if (text(xml, "phones").isEmpty() || text(xml, "content").isEmpty()) {
                    result = "<result>2</result><desc>号码或内容为空</desc>";
                } else {
                    records.add(text(xml, "phones") + " " + text(xml, "content"));
                    result = "<result>0</result><desc>提交成功</desc>";
                }
            } catch (Exception e) {
                result = "<result>3</result><desc>消息格式错误</desc>";
            }
            reply(exchange, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + result + "</response>");
        });
        server.start();
        System.out.println("SMS gateway stand-in on http://127.0.0.1:" + port);
    }

    private static String text(Document xml, String tag) {
        return xml.getElementsByTagName(tag).getLength() == 0 ? "" : xml.getElementsByTagName(tag).item(0).getTextContent();
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}

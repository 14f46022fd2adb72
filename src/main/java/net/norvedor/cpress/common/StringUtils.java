/*
 * Static helpers shared across the app: string checks, hashing, random and unique tokens, JSON
 * conversion through one lenient Jackson mapper, conversion between property and column name
 * cases, date formatting and ANSI console colouring.
 */
package net.norvedor.cpress.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import java.util.Date;
import java.util.UUID;

public class StringUtils {
    /**
     * One shared mapper; unknown JSON properties are ignored on decode instead of failing, and
     * Jackson errors surface as IllegalArgumentException.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * null 或空字符串
     */
    public static boolean isEmpty(Object str) {
        // Compares the toString() output, so any object whose text is empty counts as empty;
        // whitespace-only text does not.
        return str == null || "".equals(str.toString());
    }

    public static boolean hasText(String str) {
        return StrUtil.isNotBlank(str);
    }

    public static String md5(String str) {
        // String.valueOf turns null into the text "null", so a null input is hashed instead of
        // throwing.
        return SecureUtil.md5(String.valueOf(str));
    }

    public static String uuid() {
        // Random UUID with its hyphens removed, giving 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 随机字符串
     * @param type 1 字母, 2 数字, 其他为字母和数字
     */
    public static String random(int length, int type) {
        switch (type) {
            case 1:
                return RandomUtil.randomString(RandomUtil.BASE_CHAR, length);
            case 2:
                return RandomUtil.randomNumbers(length);
            default:
                return RandomUtil.randomString(length);
        }
    }

    public static boolean isMobile(String str) {
        // matches() anchors the whole string, so exactly 11 digits starting with 1 are required,
        // e.g. 12345678901 passes while 1234567890 (10 digits) fails.
        return str != null && str.matches("1[0-9]{10}");
    }

    public static String jsonEncode(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T jsonDecode(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * categoryId -> category_id
     */
    public static String toUnderlineCase(String str) {
        return StrUtil.toUnderlineCase(str);
    }

    /**
     * category_id -> categoryId, 以下划线开头的名称(如 _model)保持不变
     */
    public static String toCamelCase(String str) {
        // Names with a leading underscore, such as _model, skip conversion; null is passed
        // through.
        if (str == null || str.startsWith("_")) {
            return str;
        }
        return StrUtil.toCamelCase(str);
    }

    public static String ucfirst(String str) {
        return StrUtil.upperFirst(str);
    }

    public static String formatDate(Date date) {
        return DateUtil.formatDateTime(date);
    }

    /**
     * 控制台彩色文字, 如 color 31 红色, style 1 加粗
     */
    public static String consoleColor(String str, int color, int style) {
        // Wraps the text as ESC[style;colorm ... ESC[0m, so the reset at the end keeps later
        // console output unstyled.
        return "\033[" + style + ";" + color + "m" + str + "\033[0m";
    }
}

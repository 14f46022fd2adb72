/*
 * Generic response envelope: the no-argument and data constructors keep the field defaults, so
 * success results carry code SUCCESS and an empty message, while failure uses code ERROR.
 */
package net.norvedor.cpress.common;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 接口统一返回结构: code 为 SUCCESS 或错误代码
 */
@Data
@NoArgsConstructor
public class JsonResult<T> {
    public static final String SUCCESS = "SUCCESS";

    private String code = SUCCESS;
    /**
     * Empty rather than null, so a default-built result serializes an empty message string.
     */
    private String message = "";
    private T data;

    public JsonResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public JsonResult(T data) {
        this.data = data;
    }

    public static <T> JsonResult<T> success() {
        return new JsonResult<>();
    }

    public static <T> JsonResult<T> success(T data) {
        return new JsonResult<>(data);
    }

    public static <T> JsonResult<T> failure(String message) {
        return new JsonResult<>("ERROR", message);
    }
}

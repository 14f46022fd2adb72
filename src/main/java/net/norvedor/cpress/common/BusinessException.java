/*
 * Carries an error code alongside the message of an unchecked exception; the one-argument
 * constructor fills in the default code.
 */
package net.norvedor.cpress.common;

import lombok.Getter;

/**
 * 业务异常, 由 MyExceptionHandler 转为 JsonResult(code, message)
 */
@Getter
public class BusinessException extends RuntimeException {
    private final String code;

    /**
     * 只有消息时错误代码为 ERROR
     */
    public BusinessException(String message) {
        this("ERROR", message);
    }

    public BusinessException(String code, String message) {
        super(message);
        this.code = code;
    }
}

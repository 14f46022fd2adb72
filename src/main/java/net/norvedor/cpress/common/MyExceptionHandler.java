/*
 * Catches exceptions thrown while handling web requests and turns each into a JsonResult body
 * holding a code and a message. Spring picks the handler whose exception type is closest, so the
 * Throwable handler only runs when none of the more specific ones matches.
 */
package net.norvedor.cpress.common;

import cn.hutool.core.util.StrUtil;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.springframework.validation.BindException;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class MyExceptionHandler {

    @ExceptionHandler(BusinessException.class)
    @ResponseBody
    public JsonResult<?> businessExceptionHandler(BusinessException e) {
        // The business exception's own code and message are passed through unchanged.
        return new JsonResult<>(e.getCode(), e.getMessage());
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseBody
    public JsonResult<Void> exceptionHandler(MethodArgumentNotValidException e) {
        String code = "ERROR";
        String message = e.getMessage();
        // Only the first binding error is reported. Its default message becomes the message, and
        // its arguments are joined with "_" after "ERROR"; for example, arguments "a" and "b" give
        // "ERROR_a_b".
        List<ObjectError> allErrors = e.getBindingResult().getAllErrors();
        if (allErrors.size() > 0) {
            ObjectError objectError = allErrors.get(0);
            message = objectError.getDefaultMessage();

            Object[] arguments = objectError.getArguments();
            code += "_" + StrUtil.join("_", arguments);
        }
        return new JsonResult<>(code, message);
    }

    @ExceptionHandler(BindException.class)
    @ResponseBody
    public JsonResult<?> exceptionHandler(BindException e) {
        String code = "ERROR";
        String message = e.getMessage();
        List<ObjectError> allErrors = e.getBindingResult().getAllErrors();
        if (allErrors.size() > 0) {
            ObjectError objectError = allErrors.get(0);
            message = objectError.getDefaultMessage();

            Object[] arguments = objectError.getArguments();
            code += "_" + StrUtil.join("_", arguments);
        }
        return new JsonResult<>(code, message);
    }

    @ExceptionHandler(ConstraintViolationException.class)
    @ResponseBody
    public JsonResult<?> exceptionHandler(ConstraintViolationException e) {
        String code = "ERROR";
        // The violation messages are joined with no separator, so "a" and "b" become "ab", in the
        // order the set yields them.
        String message = e.getConstraintViolations().stream()
                        .map(ConstraintViolation::getMessage)
                        .collect(Collectors.joining());
        return new JsonResult<>(code, message);
    }
    @ExceptionHandler(Throwable.class)
    @ResponseBody
    public JsonResult<?> exceptionHandler(Throwable e) {
        // This is the fallback for every other exception. It prints the stack trace and returns
        // the exception's simple class name and message, for example "RuntimeException: ...".
        e.printStackTrace();
        return new JsonResult<>("ERROR", e.getClass().getSimpleName() + ": " + e.getMessage());
    }
}

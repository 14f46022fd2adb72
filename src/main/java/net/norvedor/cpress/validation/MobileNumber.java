/*
 * Bean Validation constraint on fields and parameters, enforced by MobileNumberValidator through
 * StringUtils.isMobile; combine it with NotBlank when a null value must also be rejected.
 */
package net.norvedor.cpress.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;

/**
 * 手机号码格式: 1 开头的 11 位数字, null 视为有效
 */
@Documented
@Constraint(validatedBy = MobileNumberValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface MobileNumber {
    String message() default "手机号码格式错误";

    Class[] groups() default {};
    Class[] payload() default {};
}

/*
 * Declares a runtime-retained constraint for fields and parameters that MoneyNumberValidator
 * enforces, with an allowMinus flag that is false unless set and the standard message, groups and
 * payload members.
 */
package net.norvedor.cpress.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;

@Documented
@Constraint(validatedBy = MoneyNumberValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface MoneyNumber {
    String message() default "Invalid money value";
    boolean allowMinus() default false;

    Class[] groups() default {};
    Class[] payload() default {};
}

/*
 * Bean Validation constraint for fields and parameters, carrying an int array range for
 * IntegerEnumValidator; message, groups and payload are the attributes the specification requires
 * of every constraint.
 */
package net.norvedor.cpress.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;

@Documented
@Constraint(validatedBy = IntegerEnumValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface IntegerEnum {
    String message() default "Invalid value";
    int[] range() default {};

    Class[] groups() default {};
    Class[] payload() default {};
}

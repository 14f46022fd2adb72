/*
 * Runtime-visible method annotation carrying a role name and a task code. An empty value is what
 * RoleGate and TaskGate allow without any check.
 */
package net.norvedor.cpress.authz;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Guard {
    String USER = "user";
    String ADMIN = "admin";
    String role() default "";
    String task() default "";
}

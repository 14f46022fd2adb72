/*
 * Validator for MobileNumber: null passes, and any other value must match StringUtils.isMobile, so
 * an empty string fails.
 */
package net.norvedor.cpress.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import net.norvedor.cpress.common.StringUtils;

public class MobileNumberValidator implements ConstraintValidator<MobileNumber, String> {
    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return value == null || StringUtils.isMobile(value);
    }
}

/*
 * Validator for MoneyNumber that reads allowMinus once in initialize and checks each value's plain
 * string form against a regex.
 */
package net.norvedor.cpress.validation;

import java.math.BigDecimal;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 金额: 最多两位小数, 无前导零; allowMinus 时允许负数. null 视为有效
 */
public class MoneyNumberValidator implements ConstraintValidator<MoneyNumber, BigDecimal> {
    private boolean allowMinus;

    @Override
    public void initialize(MoneyNumber annotation) {
        this.allowMinus = annotation.allowMinus();
    }

    @Override
    public boolean isValid(BigDecimal value, ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }
        String minus = allowMinus ? "-?" : "";
        // toPlainString avoids exponent notation but keeps the scale, e.g. 1.50 passes while 1.500
        // fails, and -3 passes only when allowMinus is set.
        return value.toPlainString().matches("^" + minus + "([1-9]\\d*|0)(\\.\\d{1,2})?$");
    }
}

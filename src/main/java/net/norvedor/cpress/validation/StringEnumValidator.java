/*
 * Bean Validation check for String values marked with StringEnum: null passes, and any other value
 * must match one of the annotation's range entries exactly, case included.
 */
package net.norvedor.cpress.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class StringEnumValidator implements ConstraintValidator<StringEnum, String> {
    /**
     * Empty until initialize copies the annotation's range; with an empty range every non-null
     * value fails.
     */
    String[] range = {};
    @Override
    public void initialize(StringEnum annotation) {
        this.range = annotation.range();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if(value == null){
            return true;
        }
        for (String i : range) {
            if(value.equals(i)){
                return true;
            }
        }
        return false;
    }
}

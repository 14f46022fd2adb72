package net.norvedor.cpress.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Accepts null, so optional fields stay valid, and otherwise a value only when it equals one of
 * the annotation's range entries; an empty range rejects every value.
 */
public class IntegerEnumValidator implements ConstraintValidator<IntegerEnum, Integer> {
    int[] range = {};
    @Override
    public void initialize(IntegerEnum annotation) {
        this.range = annotation.range();
    }

    @Override
    public boolean isValid(Integer value, ConstraintValidatorContext context) {
        if(value == null){
            return true;
        }
        for (int i : range) {
            if(value == i){
                return true;
            }
        }
        return false;
    }
}

/*
 * Signals an invalid field; the code is "VALIDATION_ERROR:" followed by the field name.
 */
package net.norvedor.cpress.common;

public class EntityValidationException extends BusinessException {

    public EntityValidationException(String field, String message) {
        super("VALIDATION_ERROR:" + field, message);
    }
}

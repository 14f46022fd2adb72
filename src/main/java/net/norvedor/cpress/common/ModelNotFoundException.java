/*
 * Signals a missing model by passing "Model not found: " plus its name to BusinessException.
 */
package net.norvedor.cpress.common;

public class ModelNotFoundException extends BusinessException {

    public ModelNotFoundException(String modelName) {
        super("Model not found: " + modelName);
    }
}

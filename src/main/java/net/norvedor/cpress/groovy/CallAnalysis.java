/*
 * Declares an interface whose default run() returns null unless an implementer overrides it.
 */
package net.norvedor.cpress.groovy;

public interface CallAnalysis {
    default String run() {
        return null;
    }
}

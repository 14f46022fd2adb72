/*
 * Declares an empty class with no fields or methods.
 */
package net.norvedor.cpress.service;

public class BehaviorService {
}

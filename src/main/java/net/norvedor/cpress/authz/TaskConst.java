/*
 * Declares a public class with no fields, methods or constructors of its own.
 */
package net.norvedor.cpress.authz;

public class TaskConst {

}

/*
 * Single authorization check: decides from a possibly null user and free-form arguments.
 */
package net.norvedor.cpress.authz;

import net.norvedor.cpress.entity.User;

public interface Gate {
    boolean allow(User user, Object... args);
}

/*
 * Lets the root user (id 1) through unconditionally; otherwise routes the check to the bean named
 * gate plus "Gate", for example "role" to roleGate.
 */
package net.norvedor.cpress.authz;

import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.entity.User;

import org.springframework.stereotype.Service;

@Service
public class GuardService {
    static final long ROOT_USER_ID = 1L;
    public boolean can(String gate, User user, Object... args){
        if (user != null && user.getId() == ROOT_USER_ID) return true;
        Gate bean = (Gate) AppContext.getBean(gate + "Gate");
        return bean.allow(user, args);
    }

}

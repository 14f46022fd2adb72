/*
 * Checks a required role. An empty, null or any-case "guest" role allows anyone. A missing user
 * raises an INVALID_TOKEN BusinessException. "user" and "owner" allow any logged-in user, "super"
 * allows only the root id, and any other name must equal a role code in the user's "roles"
 * attribute.
 */
package net.norvedor.cpress.authz;

import java.util.List;

import net.norvedor.cpress.common.BusinessException;
import net.norvedor.cpress.entity.Role;
import net.norvedor.cpress.entity.User;

import org.springframework.stereotype.Service;

@Service
public class RoleGate implements Gate {

    @Override
    public boolean allow(User user, Object... args) {
        // The role name must be the first argument; an empty args array throws.
        String roleName = (String) args[0];
        if (roleName == null || roleName.length() == 0) return true;
        if ("guest".equalsIgnoreCase(roleName)) {
            return true;
        }

        if (user == null) {
            throw new BusinessException("INVALID_TOKEN", "请登录");
        }
        if ("user".equals(roleName)) return true;
        if ("super".equals(roleName)) return user.getId() == GuardService.ROOT_USER_ID;
        if ("owner".equals(roleName)) return true;

        List<Role> roles = (List<Role>) user.getAttr("roles");
        if (roles == null ) return false;
        for (Role role : roles) {
            if (roleName.equals(role.getAttr("code"))){
                return true;
            }
        }
        return false;
    }


}

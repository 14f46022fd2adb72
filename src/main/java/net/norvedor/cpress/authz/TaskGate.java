/*
 * Grants a task only when one of the user's roles lists a task with that code. An empty or null
 * code allows anyone, and a missing user raises INVALID_TOKEN.
 */
package net.norvedor.cpress.authz;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.norvedor.cpress.common.BusinessException;
import net.norvedor.cpress.entity.Role;
import net.norvedor.cpress.entity.Task;
import net.norvedor.cpress.entity.User;

import org.springframework.stereotype.Service;

@Service
public class TaskGate implements Gate {

    @Override
    public boolean allow(User user, Object... args) {
        String taskCode = (String) args[0];
        if (taskCode == null || taskCode.length() == 0) return true;
        if (user == null) {
            throw new BusinessException("INVALID_TOKEN", "请登录");
        }
        List<Role> roles = (List<Role>) user.getAttr("roles");
        if (roles == null ) return false;
        // Merges codes from all roles into one set, skipping roles without a "tasks" attribute and
        // tasks without a code, so a task shared across roles is counted once.
        Set<String> codes = new HashSet<>();
        for (Role role : roles) {
            List<Task> tasks = (List<Task>) role.getAttr("tasks");
            if (tasks != null) {
                for (Task task : tasks) {
                    String code = (String) task.getAttr("code");
                    if (code == null) continue;
                    codes.add(code);
                }
            }
        }

        return codes.contains(taskCode);
    }
}
